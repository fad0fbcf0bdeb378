/*
 * Bonus supplies the stat-name tables a bonus can target and stores the result of a saved formula
 * as its value. statNamesFor picks one of two fixed lists by type. localizedStatNames turns that
 * list into display labels through CharacterStat. onSave passes the formula text to the parent's
 * saveFormula and keeps the number it returns.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

import java.util.ArrayList;

class Bonus extends Bonus2 {

    /**
     * Type 1 selects the 19-entry extended list; every other value, including 0 and negatives,
     * falls back to the 16-entry base list.
     */
    public static ArrayList statNamesFor(int type) {
        switch (type) {
            case 1: return extendedStatNames;
            default: return baseStatNames;
        }
    }

    public static ArrayList localizedStatNames(int type, Context context) {
        return CharacterStat.getStatLabels(context, statNamesFor(type));
    }

    /**
     * Each add(index, ...) appends in order, so the position equals the index shown. Here slots 11
     * to 13 hold fortitude, reflex and will, while the extended list uses the same slots for
     * ability saves.
     */
    private static final ArrayList<String> baseStatNames = new ArrayList<String>() {{
        add(0, "strength");
        add(1, "dexterity");
        add(2, "constitution");
        add(3, "intelligence");
        add(4, "wisdom");
        add(5, "charisma");
        add(6, "life");
        add(7, "power");
        add(8, "initiative");
        add(9, "attacks");
        add(10, "damage");
        add(11, "fortitude");
        add(12, "reflex");
        add(13, "will");
        add(14, "spell_resist");
        add(15, "armor_class");
    }};

    private static final ArrayList<String> extendedStatNames = new ArrayList<String>() {{
        add(0, "strength");
        add(1, "dexterity");
        add(2, "constitution");
        add(3, "intelligence");
        add(4, "wisdom");
        add(5, "charisma");
        add(6, "life");
        add(7, "power");
        add(8, "initiative");
        add(9, "attacks");
        add(10, "damage");
        add(11, "strength_save");
        add(12, "dexterity_save");
        add(13, "constitution_save");
        add(14, "intelligence_save");
        add(15, "wisdom_save");
        add(16, "charisma_save");
        add(17, "passive_wisdom");
        add(18, "armor_class");
    }};

    @Override public void onSave(final androidx.appcompat.app.AppCompatActivity mDialog, int context, String text) {
        // saveFormula reports no usable result with -1, and in that case the bonus value is left
        // unchanged.
        int result = super.saveFormula(mDialog, context, text);
        if (result != -1) {
            setBonusValue(result);
        }
    }

    @Override public Integer getDefaultColor() {return R.color.md_brown_400;}

    Bonus() {
        super();
        setBonusType(6);
    }

}
