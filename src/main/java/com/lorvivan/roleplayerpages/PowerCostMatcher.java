/*
 * A Bonus2 with a fixed bonus type that also offers a static saving-throw key lookup; saving keeps
 * the value from saveFormula, and the range value is the upper bound of the parent's range.
 */
package com.lorvivan.roleplayerpages;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

class PowerCostMatcher extends Bonus2 {
    private static final ArrayList SAVE_KEYS = new ArrayList() {{
        add(0, "strength_save");
        add(1, "dexterity_save");
        add(2, "constitution_save");
        add(3, "intelligence_save");
        add(4, "wisdom_save");
        add(5, "charisma_save");
        add(6, "fortitude");
        add(7, "reflex");
        add(8, "will");
    }};

    /**
     * Controlla se una chiave è un tiro salvezza.
     *
     * @param key Chiave da controllare.
     * @return Se è un tiro salvezza, secondo la lista.
     */
    public static boolean isSavingThrow(String key) {
        // Exact, case-sensitive match against the nine keys, e.g. "will" gives true and "Will"
        // false.
        return SAVE_KEYS.contains(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSave(AppCompatActivity activity, int level, String formula) {
        int bonus = saveFormula(activity, level, formula);

        // A result of -1 from saveFormula leaves the previous bonus value untouched.
        if (bonus != -1) {
            setBonusValue(bonus);
        }
    }

    @Override
    public Integer getDefaultColor() {
        return R.color.md_green_200;
    }

    @Override
    public Integer getRangeValue() {
        return super.getRangeBounds()[1];
    }

    PowerCostMatcher() {
        setBonusType(10);
    }
}
