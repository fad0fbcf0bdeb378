/*
 * Bonus2 of type 11 with a yellow default color. On save it stores the formula and keeps the
 * returned id as the bonus value unless the id is -1.
 */
package com.lorvivan.roleplayerpages;

class PaletteYellowItem extends Bonus2 {

    @Override
    public void onSave(androidx.appcompat.app.AppCompatActivity f, int resultCode, String resultToken) {
        int id = saveFormula(f, resultCode, resultToken);
        if (id != -1) {
            setBonusValue(id);
        }
    }

    @Override
    public Integer getDefaultColor() {
        return R.color.md_yellow_200;
    }

    PaletteYellowItem() {
        super();
        setBonusType(11);
    }
}
