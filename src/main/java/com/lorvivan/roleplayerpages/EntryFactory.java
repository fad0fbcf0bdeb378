/*
 * Builds CharacterStat objects for a character sheet. create picks the subclass from the key. The
 * three helpers resolve the labels from the sheet's context and forward to create, each with
 * position -1, the system flag set, no sub or ref lists, type 0 and an empty note. They differ
 * only in keyStat, the used flag and the byte content.
 */
package com.lorvivan.roleplayerpages;

import java.util.ArrayList;

class EntryFactory {
    /**
     * Creates a typed {@link CharacterStat} subclass for the given statistic key.
     * Returns a {@link SavingThrowItem} for saving-throw keys, a {@link SpecialItemRecord} for
     * damage or hit-die fields, a {@link VitalStatRow} for vital statistics, a
     * {@link TypeItemAdapter} for death-save rows, or a plain {@link CharacterStat} otherwise.
     */
    public CharacterStat create(int pgPk, String key, int pos, String statInfo, String baseInfo, String usedInfo, String statBonusInfo,
                                String keyStat, ArrayList<CharacterStat> sub, int type, String nota, ArrayList<CharacterStat> ref, boolean used, boolean system, byte[] cont, CharacterSheet c) {
        // Switching on a String throws NullPointerException for a null key; any key not listed
        // here falls to the default plain CharacterStat.
        switch (key) {
            case "strength_save":
            case "constitution_save":
            case "dexterity_save":
            case "charisma_save":
            case "wisdom_save":
            case "intelligence_save":
                return new SavingThrowItem(pgPk, key, pos, statInfo, baseInfo, usedInfo, statBonusInfo, keyStat, sub, type, nota, ref, used, system, cont);
            case "damage":
            case "hit_dice":
                return new SpecialItemRecord(pgPk, key, pos, statInfo, baseInfo, usedInfo, statBonusInfo, keyStat, sub, type, nota, ref, used, system, cont);
            case "life":
            case "power":
            case "exp_max":
                return new VitalStatRow(pgPk, key, pos, statInfo, baseInfo, usedInfo, statBonusInfo, keyStat, sub, type, nota, ref, used, system, cont);
            case "death_saves":
                return new TypeItemAdapter(pgPk, key, pos, statInfo, baseInfo, usedInfo, statBonusInfo, keyStat, sub, type, nota, ref, used, system, cont);
            default:
                return new CharacterStat(pgPk, key, pos, statInfo, baseInfo, usedInfo, statBonusInfo, keyStat, sub, type, nota, ref, used, system, cont);
        }
    }

    /**
     * Only this helper passes a caller-supplied keyStat; used is false and there is no byte
     * content.
     */
    public CharacterStat createDefault(CharacterSheet c, String key, String keyStat) {
        // The stat label depends on the sheet's advanced mode; the other three labels depend only
        // on the key.
        return create(c.getCharacterId(), key, -1, CharacterStat.getStatLabel(c.getContext(), key, c.isAdvancedMode()), CharacterStat.getBaseValueLabel(c.getContext(), key), CharacterStat.getConsumedLabel(c.getContext(), key), CharacterStat.getModifierLabel(c.getContext(), key), keyStat, null, 0, "", null, false, true, null, c);
    }

    /**
     * keyStat is empty and the caller's used flag is kept.
     */
    public CharacterStat createWithFlag(CharacterSheet c, String key, boolean used) {
        return create(c.getCharacterId(), key, -1, CharacterStat.getStatLabel(c.getContext(), key, c.isAdvancedMode()), CharacterStat.getBaseValueLabel(c.getContext(), key), CharacterStat.getConsumedLabel(c.getContext(), key), CharacterStat.getModifierLabel(c.getContext(), key), "", null, 0, "", null, used, true, null, c);
    }

    /**
     * keyStat is empty and the byte content is passed through as cont.
     */
    public CharacterStat createWithBytes(CharacterSheet c, String key, byte[] cont) {
        return create(c.getCharacterId(), key, -1, CharacterStat.getStatLabel(c.getContext(), key, c.isAdvancedMode()), CharacterStat.getBaseValueLabel(c.getContext(), key), CharacterStat.getConsumedLabel(c.getContext(), key), CharacterStat.getModifierLabel(c.getContext(), key), "", null, 0, "", null, false, true, cont, c);
    }
}
