package com.lorvivan.roleplayerpages;

/**
 * Bonus editor for type 10, saved under the key "AllSaves" and using the all-saves header strings.
 */
class EffectTypeTen extends BaseFragment {

    EffectTypeTen(BonusEngineList engine, ActionItem bonus) {
        super(engine, null, bonus);
    }

    @Override
    public boolean allowsEditing() {
        return true;
    }

    @Override
    public int getBonusType() {
        return 10;
    }

    @Override
    public boolean validateBonus() {
        // A hidden container passes without further checks. Invalid params add a "0" formula
        // instead of failing, so a visible editor always saves some value.
        if (!super.validateBonus())
            return false;

        if (!isContainerVisible())
            return true;

        if (!hasValidParams())
            addFormula(new BonusMalus("0"), true, true);

        return true;
    }

    @Override
    public void onSetupSheet() {
        super.onSetupSheet();

        setHeaders(R.string.bonus_sheet_allsaves, R.string.bonus_sheet_allsaves_desc, R.string.bonus_sheet_allsaves_hint);

        if (getBonus() != null) {
            // Page data from getStatusDiceSelector takes priority over the plain bonus value; the
            // note is applied in either case.
            PageData data = getBonus().getStatusDiceSelector();
            if (data != null)
                applyPageData(data);
            else if (getBonus().getBonusValue() != null)
                applyBonusValue(getBonus().getBonusValue());

            applyNote(getBonus().getNote());
        }
    }

    @Override
    public void onSetupOptions() {
        super.onSetupOptions();

        setResolutionVisibility(false, false);
        configureEffects(true, true, false, false, false, false, false, false, false, false, true, null, null);
        setPanelVisibility(false, true, true);

        setHostTitle(getString(R.string.modifier));
    }

    @Override
    public void syncBonusFromViews() {
        super.syncBonusFromViews();

        getBonus().setBonusKey("AllSaves");
        getBonus().setBonusValue(getEffectsParamsBonus());
        getBonus().setNote(getNotesText());
    }

}
