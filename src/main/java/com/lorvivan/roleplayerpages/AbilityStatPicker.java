/*
 * Bonus2 subclass fixed to bonus type 9. It reports the second entry of its range bounds as its
 * value and, on save, stores the formula result as the bonus value unless saveFormula returns -1.
 * A static list of six lowercase ability names backs isAbility.
 */
package com.lorvivan.roleplayerpages;

import java.util.ArrayList;

/** Da una lista dei nomi delle abilità, è in grado di riconoscerle
 * tramite il loro nome.
 */

class AbilityStatPicker extends Bonus2 {
    private static final ArrayList ABILITY_NAMES;

    public static boolean isAbility(String value) {
        // contains compares with equals, so only exact lowercase names match: "Strength" or "
        // strength" is not recognised, and null returns false.
        return ABILITY_NAMES.contains(value);
    }

    @Override
    public Integer getRangeValue() {
        return super.getRangeBounds()[1];
    }

    AbilityStatPicker() {
        setBonusType(9);
    }

    @Override
    public void onSave(androidx.appcompat.app.AppCompatActivity dialog, int requestCode, String newName) {
        int optResult = saveFormula(dialog, requestCode, newName);
        if(optResult != -1) setBonusValue(optResult);
    }

    @Override
    public Integer getDefaultColor() {
        return R.color.md_green_200;
    }

    static {
       ABILITY_NAMES = new ArrayList() {
            {
                add(0, "strength");
                add(1, "dexterity");
                add(2, "constitution");
                add(3, "intelligence");
                add(4, "wisdom");
                add(5, "charisma");
            }
        };
    }
}
