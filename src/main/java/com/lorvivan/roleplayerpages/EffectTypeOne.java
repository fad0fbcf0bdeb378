package com.lorvivan.roleplayerpages;

/**
 * Bonus editor for bonus type 1, a modifier on a chosen attribute.
 */
class EffectTypeOne extends BaseFragment {
    EffectTypeOne(EffectContext effectInfo, ActionItem bonus) {
        super(effectInfo, null, bonus);
    }

    @Override
    public boolean hasSaveButton() {
        return true;
    }

    @Override
    public int getBonusType() {
        return 1;
    }

    @Override
    public boolean validateBonus() {
        if (!super.validateBonus()) return false;

        // While the container is hidden, validation passes without checking the parameters.
        if (!isContainerVisible())
            return true;

        // Parameters that fail the check are replaced by a "0" modifier, so the bonus is still
        // saved with a value.
        if (!hasValidParams())
            setBonusMalus(new BonusMalus("0"), true, true);

        return true;
    }


    @Override
    public void syncBonusFromViews() {
        super.syncBonusFromViews();
        // The spinner index is used on the unlocalized name list of the same style, so both lists
        // must keep the same order.
        getBonus().setBonusKey((String) AttributePicker.getAttributeNames(getStyleId()).get(getSpinnerSelectedId()));
        getBonus().setEffectsParams(getEffectsParamsBonus());
        getBonus().setNote(getNotesText());
    }

    @Override
    public void onCreateContent() {
        super.onCreateContent();

        setHeaders(R.string.bonus_sheet_modifier, R.string.bonus_sheet_modifier_desc, R.string.bonus_sheet_modifier_hint);

        int selectedIndex = 0;

        if (getBonus() != null) {
            PageData statusDice = getBonus().getStatusDiceSelector();

            // A dice selector takes precedence, and the linked formula is used only when there is
            // none.
            if (statusDice != null) {
                setDiceSelector(statusDice);
            } else if (getBonus().getLinkedFormula() != null) {
                setLinkedFormula(getBonus().getLinkedFormula());
            }

            // indexOf gives -1 for a key missing from the list, and that value reaches
            // setSpinnerItems unchanged.
            if (getBonus().getBonusKey() != null)
                selectedIndex = AttributePicker.getAttributeNames(getStyleId()).indexOf(getBonus().getBonusKey());

            setNotesText(getBonus().getNote());
        }

        setSpinnerItems(AttributePicker.getLocalizedAttributeNames(getStyleId(), getContext()), selectedIndex);
    }

    @Override
    public void onCreateOptions() {
        super.onCreateOptions();
        setResolutionVisibility(true, false);
        setFieldVisibility(true, true, false, false, false, false, false, false, false, false, true, null, null );
        setButtonsVisibility(false, true, true);
        setValueLabel(getStringRes(R.string.modifier));
    }
}
