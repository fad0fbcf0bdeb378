package com.lorvivan.roleplayerpages;

class EffectTypeFive extends BaseFragment {

	@Override
	public int getDefaultType() {
		return 3;
	}

	@Override
	public int getBonusType() {
		return 5;
	}

	@Override
	public void populateView() {
		super.populateView();
		setHeaders(R.string.bonus_sheet_regen,R.string.bonus_sheet_regen_desc,R.string.bonus_sheet_regen_hint);
		int defaultKey = 0;
		PageData statusDice = null;
		Integer bonusValue=null;
		if (getBonus() != null) {
			if (getBonus().getBonusKey() != null)
				defaultKey = RegenBonus.getResourceKeys().indexOf(getBonus().getBonusKey());
			statusDice = getBonus().getStatusDiceSelector();
			bonusValue = getBonus().getBonusValue();
			// A non-positive value is shown as a malus with its sign flipped, so -3 becomes 3 and
			// 0 stays 0.
			if (bonusValue != null && bonusValue <= 0) {
				setMalusValue(0 - bonusValue);
			}
			setStatusDice(statusDice);
		}
		if (statusDice == null) {
			// A positive value is listed only when no status dice are set.
			if (bonusValue != null && bonusValue>0) addBonusMalus(new BonusMalus(bonusValue + ""), true, false);
		}
		setSpinnerOptions(RegenBonus.getResourceLabels(getContext()),defaultKey);
	}

	@Override
	public void configureInputs() {
		super.configureInputs();
		setResolutionVisibility(true,false);
		// Only resolution and the first two fields are shown.
		setFieldVisibility(true,true,false,false,false, false,false,false, false, false,false,null,null);
		setupValueInput();
		setValueInputEnabled(true);
	}

	@Override
	public boolean allowsDuplicates() {
		// This bonus type cannot be duplicated, copied, edited, deleted or sorted.
		return false;
	}

	@Override
	public boolean allowsCopy() {
		return false;
	}

	@Override
	public boolean allowsEdit() {
		return false;
	}

	@Override
	public boolean allowsDelete() {
		return false;
	}

	@Override
	public boolean allowsSort() {
		return false;
	}

	@Override
	public boolean validateBonus() {
		if (!super.validateBonus()) return false;
		// Dice are required only when this bonus uses them.
		if (!usesDice()) return true;
		if (!hasDice()){
			getListener().showError(getStringRes(R.string.inventory_create_error_nodice));
			highlightInvalidInput();
			return false;
		}
		return true;
	}


	@Override
	public void syncBonusFromViews() {
		super.syncBonusFromViews();
		// The spinner position is used as an index into the keys, so labels and keys must keep the
		// same order.
		getBonus().setBonusKey(RegenBonus.getResourceKeys().get(getSpinnerSelectedId()));
		if (AppUtils.isSignedMatch(getBonus().getBonusValue(),false,false)) getBonus().setBonusValue(null);
		getBonus().setDefaultVisibility(getEffectsParamsBonus());
	}

	EffectTypeFive(BonusEngineList bonuses, ActionItem item) {
		super(bonuses, null,item);
	}
}
