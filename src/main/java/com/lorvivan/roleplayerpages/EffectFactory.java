/*
 * Creates the effect fragment for a numeric type. Each one receives the list context and the
 * Bonus2, and only types 2, 3 and 4 also receive the source string.
 */
package com.lorvivan.roleplayerpages;

class EffectFactory {

    public EffectFactory() {}
    public BaseFragment create(BonusEngineList context, int type, String source, Bonus2 items) {
        switch (type) {
            case 1: return new EffectTypeOne(context, items);
            case 2: return new EffectTypeTwo(context, source, items);
            case 3: return new EffectTypeThree(context, source, items);
            case 4: return new BonusSpellFragment(context, source, items);
            case 5: return new EffectTypeFive(context, items);
            case 6: return new EffectTypeSix(context, items);
            case 8: return new EffectTypeEight(context, items);
            case 9: return new EffectTypeNine(context, items);
            case 10: return new EffectTypeTen(context, items);
            case 11: return new AllSkillsFragment(context, items);
        }
        // Type 7 and any value outside 1 to 11 fall through to null.
        return null;
    }
}
