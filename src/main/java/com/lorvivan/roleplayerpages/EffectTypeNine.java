package com.lorvivan.roleplayerpages;

class EffectTypeNine extends BaseFragment {

    @Override
    public void setupTitleAndHints() {
        super.setupTitleAndHints();
        setHeaders(R.string.bonus_sheet_allstats, R.string.bonus_sheet_allstats_desc, R.string.bonus_sheet_allstats_hint);
        if (getBonus() != null) {
            PageData pageData = getBonus().getStatusDiceSelector();
            if (pageData != null) {
                // Page data takes precedence over a plain bonus value, and the note is applied
                // either way.
                applyPageData(pageData);
            } else if (getBonus().getBonusValue() != null) {
                applyBonusValue(getBonus().getBonusValue());
            }
            applyNote(getBonus().getNote());
        }
    }
    @Override
    public void setupOptions() {
        super.setupOptions();
        setResolutionVisibility(false, false);
        setFieldVisibility(true, true, false, false, false, false, false, false, false, false, true, null, null);
        setRowVisibility(false, true, true);
        setModifierLabel(getStringRes(R.string.modifier));
    }
    @Override
    public boolean isSearchable() {
        return true;
    }
    @Override
    public boolean validateBonus() {
        if (!super.validateBonus()) return false;
        // A hidden container skips the remaining checks.
        if (!isContainerVisible()) return true;
        // With invalid params a zero formula is added and the bonus is accepted, not rejected.
        if (!hasValidParams()) {
            addFormula(new BonusMalus("0"), true, true);
        }
        return true;
    }
    @Override
    public void syncBonusFromViews() {
        super.syncBonusFromViews();
        // The key is fixed, since this effect always targets every stat.
        getBonus().setBonusKey("AllStats");
        getBonus().setBonusType(getEffectsParamsBonus());
        getBonus().setNote(getNotesText());
    }
    @Override
    public int getBonusType() {
        return 9;
    }

    EffectTypeNine(BonusEngineList bonusEngine, ActionItem actionItem) {
        super(bonusEngine, null, actionItem);
    }
}
