/*
 * Edits bonus type 1, a modifier on an attribute. resetFields loads the bonus into the views, and
 * syncBonusFromViews writes the chosen attribute, dice selector and note back. refreshEffectsView
 * sets which fields are visible and how the formula is labelled.
 */
package com.lorvivan.roleplayerpages;

class EffectTypeOne extends BaseFragment {
    EffectTypeOne(BonusEngineList effectInfo, Bonus2 bonus) {
        super(effectInfo, null, bonus);
    }

    @Override
    public boolean isTypeTwoSupported() {
        return true;
    }

    @Override
    public int getBonusType() {
        return 1;
    }

    @Override
    public boolean validateBonus() {
        if (!super.validateBonus()) return false;

        // With the container hidden nothing else is checked. Otherwise missing params are replaced
        // by a "0" formula, so validation still passes.
        if (!isContainerVisible())
            return true;

        if (!hasValidParams())
            setSpellAndSync(new DiceFormula("0"), true, true);

        return true;
    }


    @Override
    public void syncBonusFromViews() {
        super.syncBonusFromViews();
        // Stores the attribute name, not the index, by looking up the spinner position in the
        // current style's list.
        getBonus().setBonusKey((String) ActiveEffect.getAttributeNames(getStyleId()).get(getSpinnerSelectedId()));
        getBonus().setStatusDiceSelector(getEffectsParamsBonus());
        getBonus().setNote(getNotesText());
    }

    @Override
    public void resetFields() {
        super.resetFields();

        setHeaders(R.string.bonus_sheet_modifier, R.string.bonus_sheet_modifier_desc, R.string.bonus_sheet_modifier_hint);

        int selectedIndex = 0;

        if (getBonus() != null) {
            PageData statusDice = getBonus().getStatusDiceSelector();

            // A stored dice selector takes precedence over the linked formula.
            if (statusDice != null) {
                restoreDiceState(statusDice);
            } else if (getBonus().getLinkedFormula() != null) {
                setSpellAndSync(getBonus().getLinkedFormula(), true, false);
            }

            if (getBonus().getBonusKey() != null)
                selectedIndex = ActiveEffect.getAttributeNames(getStyleId()).indexOf(getBonus().getBonusKey());

            setNotesText(getBonus().getNote());
        }

        setWhatItems(ActiveEffect.getLocalizedAttributeNames(getStyleId(), getContext()), selectedIndex);
    }

    @Override
    public void refreshEffectsView() {
        super.refreshEffectsView();
        setResolutionVisibility(true, false);
        setFieldsVisible(true, true, false, false, false, false, false, false, false, false, true, null, null );
        applyAllowed(false, true, true);
        setFormulaTexts(getStringRes(R.string.modifier));
    }
}
