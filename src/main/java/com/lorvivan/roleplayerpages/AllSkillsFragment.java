package com.lorvivan.roleplayerpages;

class AllSkillsFragment extends BaseFragment {
    AllSkillsFragment(BonusEngineList bonusEngineList, Bonus2 bonus) {
        super(bonusEngineList, null, bonus);
    }

    @Override
    public int getBonusType() {
        return 11;
    }

    @Override
    public void resetFields() {
        super.resetFields();
        // AllSkillsFragment Specifics

        // headers
        setHeaders(R.string.bonus_skill_all, R.string.bonus_skill_all_desc, R.string.bonus_skill_all_hint);

        // load values from the bonus, if any
        Bonus2 bonus = getBonus();
        // With no bonus, only the headers change; the other views keep what
        // super.syncViewsFromBonus set.
        if (bonus != null) {
            // se esiste una selezione dal valore del modificatore, non importa se esiste anche un valore numerico la selezione sovrascrive tutto
            PageData statusDiceSelector = bonus.getStatusDiceSelector();
            if (statusDiceSelector != null) {
                restoreDiceState(statusDiceSelector);
            } else {
                // imposta il valore del modificatore solo se é presente
                if (bonus.getBonusValue() != null) {
                    setResolutionIndex(bonus.getBonusValue());
                }
            }
            // note
            setNotesText(bonus.getNote());
        }
    }

    @Override
    public void refreshEffectsView() {
        // chiama la setupContainer della classe BaseFragment
        super.refreshEffectsView();
        // AllSkillsFragment Specifics
        // nasconde resolve
        setResolutionVisibility(false, false);
        // sets the container with the visibility of each section
        setFieldsVisible(true, true, false, false, false, false, false, false, false, false, true, null, null);
        // bonus type
        applyAllowed(false, true, true);
        // overrides the main label, now: modifier
        setFormulaTexts(getStringRes(R.string.modifier));
        //  *** end of specific setup for container
    }

    @Override
    public boolean isTypeTwoSupported() {
        return true;
    }

    @Override
    public boolean validateBonus() {
        boolean validation = super.validateBonus();
        // AllSkillsFragment Specifics
        // if validation NOT passed return false
        if (!validation) {
            return false;
        }
        // Invalid params never fail validation. When the container is shown they only reset the
        // formula to 0, and the method still returns true. When it is hidden the params are not
        // checked at all.
        if (isContainerVisible()) {
            if (!hasValidParams()) {
                // params non validi: formula a zero
                setSpellAndSync(new DiceFormula("0"), true, true);
            }
        }
        //  *** end of specific setup
        return true;
    }

    // override to set current data or custom into bonus
    @Override // AllSkillsFragment Specifics
    public void syncBonusFromViews() {
        // Fields are written after the super call, so they take precedence over any value it set
        // on the same bonus.
        super.syncBonusFromViews();
        // now set your class params
        getBonus().setBonusKey("AllSkills");

        // parametri del container
        getBonus().setStatusDiceSelector(getEffectsParamsBonus());
        // from notes
        getBonus().setNote(getNotesText());
    }
}
