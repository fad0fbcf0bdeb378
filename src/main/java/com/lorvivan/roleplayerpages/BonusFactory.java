/*
 * Builds Bonus2 instances from an integer type code. createBonusFromBundle reads that code from
 * the Bundle's "tipoBonus" entry, picks the class with createBonus, and then lets the new instance
 * restore its own state from the same Bundle.
 */
package com.lorvivan.roleplayerpages;

import android.os.Bundle;

class BonusFactory {

    public Bonus2 createBonusFromBundle(Bundle bundle) {
        // A null Bundle yields null rather than a default bonus, so callers must check the result.
        if (bundle == null) {
            return null;
        }
        // A Bundle with no "tipoBonus" entry gives 0, which falls to the default branch.
        int type = bundle.getInt("tipoBonus");
        Bonus2 bonus = createBonus(type);
        bonus.restoreFromBundle(bundle);
        return bonus;
    }

    public Bonus2 createBonus(int type) {
        switch (type) {
            case 1:
                return new ActiveEffect();
            case 2:
                return new YellowColorPicker();
            case 3:
                return new DailyChargeBonus();
            case 4:
                return new ChargedFeatItem();
            case 5:
                return new RegenBonus();
            case 6:
                return new Bonus();
            case 8:
                return new AttacksPage();
            case 9:
                return new AbilityStatPicker();
            case 10:
                return new PowerCostMatcher();
            case 11:
                return new PaletteYellowItem();

            // Codes 0, 7 and any other unlisted value end here and give a plain Bonus2 after a
            // debug log.
            default:
                AppUtils.logDebug("Classe BonusFactory crea un bonus generico senza tipo???");
                return new Bonus2();
        }
    }

    public BonusFactory() {
    }
}
