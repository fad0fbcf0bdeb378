/*
 * Bonus editor fragment for bonus type 10, headed with the all-saves strings. It stores the key
 * "AllSaves", a dice selector built from the effect parameters, and a note. resetFields restores
 * these fields into the views, and syncBonusFromViews writes them back.
 */
package com.lorvivan.roleplayerpages;

class EffectTypeTen extends BaseFragment {

    EffectTypeTen(BonusEngineList engine, Bonus2 bonus) {
        super(engine, null, bonus);
    }

    @Override
    public boolean isTypeTwoSupported() {
        return true;
    }

    @Override
    public int getBonusType() {
        return 10;
    }

    @Override
    public boolean validateBonus() {
        if (!super.validateBonus())
            return false;

        if (!isContainerVisible())
            return true;

        // When the container is shown but the parameters are invalid, validation still passes
        // after a formula of "0" is filled in.
        if (!hasValidParams())
            setSpellAndSync(new DiceFormula("0"), true, true);

        return true;
    }

    @Override
    public void resetFields() {
        super.resetFields();

        setHeaders(R.string.bonus_sheet_allsaves, R.string.bonus_sheet_allsaves_desc, R.string.bonus_sheet_allsaves_hint);

        if (getBonus() != null) {
            PageData data = getBonus().getStatusDiceSelector();
            // A saved dice selector takes priority; the plain bonus value is used only when no
            // selector exists.
            if (data != null)
                restoreDiceState(data);
            else if (getBonus().getBonusValue() != null)
                setResolutionIndex(getBonus().getBonusValue());

            setNotesText(getBonus().getNote());
        }
    }

    @Override
    public void refreshEffectsView() {
        super.refreshEffectsView();

        setResolutionVisibility(false, false);
        setFieldsVisible(true, true, false, false, false, false, false, false, false, false, true, null, null);
        applyAllowed(false, true, true);

        setFormulaTexts(getStringRes(R.string.modifier));
    }

    @Override
    public void syncBonusFromViews() {
        super.syncBonusFromViews();

        getBonus().setBonusKey("AllSaves");
        getBonus().setStatusDiceSelector(getEffectsParamsBonus());
        getBonus().setNote(getNotesText());
    }

}
