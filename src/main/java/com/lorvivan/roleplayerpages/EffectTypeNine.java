/*
 * Edits a type 9 bonus stored under the key "AllStats". resetFields loads headers, then the
 * bonus's dice state or plain value, and its note into the views. syncBonusFromViews writes the
 * dice parameters and note back. validateBonus lets a hidden container pass and replaces invalid
 * parameters with a zero formula instead of failing.
 */
package com.lorvivan.roleplayerpages;

class EffectTypeNine extends BaseFragment {

    @Override
    public void resetFields() {
        super.resetFields();
        setHeaders(R.string.bonus_sheet_allstats, R.string.bonus_sheet_allstats_desc, R.string.bonus_sheet_allstats_hint);
        if (getBonus() != null) {
            PageData pageData = getBonus().getStatusDiceSelector();
            if (pageData != null) {
                // Saved dice data takes precedence. The plain bonus value is used only when no
                // dice data exists.
                restoreDiceState(pageData);
            } else if (getBonus().getBonusValue() != null) {
                setResolutionIndex(getBonus().getBonusValue());
            }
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
    public boolean isTypeTwoSupported() {
        return true;
    }
    @Override
    public boolean validateBonus() {
        if (!super.validateBonus()) return false;
        // When the parameter container is hidden, its fields are not checked at all.
        if (!isContainerVisible()) return true;
        if (!hasValidParams()) {
            // Invalid parameters become the formula "0" and validation still succeeds.
            setSpellAndSync(new DiceFormula("0"), true, true);
        }
        return true;
    }
    @Override
    public void syncBonusFromViews() {
        super.syncBonusFromViews();
        // The key is set on every sync, whatever the views hold.
        getBonus().setBonusKey("AllStats");
        getBonus().setStatusDiceSelector(getEffectsParamsBonus());
        getBonus().setNote(getNotesText());
    }
    @Override
    public int getBonusType() {
        return 9;
    }

    EffectTypeNine(BonusEngineList bonusEngine, Bonus2 actionItem) {
        super(bonusEngine, null, actionItem);
    }
}
