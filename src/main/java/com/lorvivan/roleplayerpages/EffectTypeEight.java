/*
 * Editor form for bonus type 8, whose key is one entry of AttacksPage's attack types. resetFields
 * fills the form from the current bonus, and refreshEffectsView sets which fields show.
 * validateBonus fills in a zero formula when parameters are missing, and syncBonusFromViews writes
 * the selections back into the bonus.
 */
package com.lorvivan.roleplayerpages;

class EffectTypeEight extends BaseFragment {
    @Override
    public int getBonusType() {
        return 8;
    }

    @Override
    public void resetFields() {
        super.resetFields();
        setHeaders(R.string.bonus_sheet_set, R.string.bonus_sheet_set_desc, R.string.bonus_sheet_set_hint);
        // Selection defaults to position 0 when there is no bonus or no key; a stored key is
        // mapped to its position in AttacksPage.getAttackTypes.
        int selectedIndex = 0;
        if (getBonus() != null) {
            if (getBonus().getBonusKey() != null) {
                selectedIndex = AttacksPage.getAttackTypes().indexOf(getBonus().getBonusKey());
            }
            PageData selectorData = getBonus().getStatusDiceSelector();
            // A saved dice selector takes precedence; the plain bonus value is used only when none
            // was saved.
            if (selectorData != null) {
                restoreDiceState(selectorData);
            } else if (getBonus().getBonusValue() != null) {
                setResolutionIndex(getBonus().getBonusValue());
            }
            setEffectModeOne(getBonus().getSettingDiff());
            setNotesText(getBonus().getNote());
        }
        setWhatItems(AttacksPage.getLocalizedAttackTypes(getContext()), selectedIndex);
    }

    @Override
    public void refreshEffectsView() {
        super.refreshEffectsView();
        setResolutionVisibility(true, false);
        setFieldsVisible(true, true, false, false, false, false, true, true, false, false, true, null, null);
        applyAllowed(false, true, true);
        setFormulaTexts(getStringRes(R.string.modifier));
    }

    @Override
    public boolean isTypeThreeSupported() {
        return false;
    }

    @Override
    public boolean isTypeFiveSupported() {
        return false;
    }

    @Override
    public boolean isTypeTwoSupported() {
        return true;
    }

    @Override
    public boolean validateBonus() {
        if (!super.validateBonus()) {
            return false;
        }
        if (!isContainerVisible()) {
            return true;
        }
        if (!hasValidParams()) {
            setSpellAndSync(new DiceFormula("0"), true, true);
        }
        return true;
    }

    @Override
    public void syncBonusFromViews() {
        super.syncBonusFromViews();
        // The spinner position indexes the same list that resetFields searched, so that list's
        // order must match the localized labels.
        getBonus().setBonusKey((String) AttacksPage.getAttackTypes().get(getSpinnerSelectedId()));
        Bonus2 bonus;
        int bonusValue;
        // A type five selection stores 0 as the setting diff; otherwise the resolution index is
        // stored.
        if (isTypeFiveSelected()) {
            bonus = getBonus();
            bonusValue = 0;
        } else {
            bonus = getBonus();
            bonusValue = getResolutionIndex();
        }
        bonus.setSettingDiff(bonusValue);
        getBonus().setStatusDiceSelector(getEffectsParamsBonus());
        getBonus().setNote(getNotesText());
    }

    EffectTypeEight(BonusEngineList effectList, Bonus2 bonus) {
        super(effectList, null, bonus);
    }
}
