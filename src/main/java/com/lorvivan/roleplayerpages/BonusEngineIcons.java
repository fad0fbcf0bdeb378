package com.lorvivan.roleplayerpages;

/**
 * Bonus types whose value is the key of a formula in Dadi (see Bonus2.createFormula).
 */
class BonusEngineIcons {

    /** Types that store the formula key as it is (the subclasses that save a formula). */
    public static final int[] BONUS_TYPES_A = {1, 2, 6, 8, 9, 10, 11};

    /** Types that store the formula key negated (RegenBonus). */
    public static final int[] BONUS_TYPES_B = {5};

    private BonusEngineIcons() {
    }
}
