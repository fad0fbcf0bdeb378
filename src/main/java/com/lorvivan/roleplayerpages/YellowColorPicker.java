/*
 * A Bonus2 with bonus type 2 and a yellow default color. On save it keeps the id returned by
 * saveFormula as its bonus value.
 */
package com.lorvivan.roleplayerpages;

import androidx.appcompat.app.AppCompatActivity;

class YellowColorPicker extends Bonus2 {
    @Override
    public Integer getDefaultColor() {
        return Integer.valueOf(R.color.md_yellow_200);
    }

    @Override
    public void onSave(AppCompatActivity activity, int i, String str) {
        int saveFormula = saveFormula(activity, i, str);
        // A result of -1 leaves the previous bonus value unchanged.
        if (saveFormula != -1) {
            setBonusValue(saveFormula);
        }
    }

    YellowColorPicker() {
        setBonusType(2);
    }
}
