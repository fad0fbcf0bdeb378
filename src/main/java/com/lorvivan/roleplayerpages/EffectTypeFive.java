/*
 * Form fragment for bonus type 5 that sets the regen header strings. resetFields loads a bonus's
 * resource key, dice selector and value into the views. refreshEffectsView shows only the
 * resolution row and the first two field groups. validateBonus requires dice params while the
 * container is visible, and syncBonusFromViews writes the views back into the bonus.
 */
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
	public void resetFields() {
		super.resetFields();
		setHeaders(R.string.bonus_sheet_regen,R.string.bonus_sheet_regen_desc,R.string.bonus_sheet_regen_hint);
		int defaultKey = 0;
		PageData statusDice = null;
		Integer bonusValue=null;
		if (getBonus() != null) {
			if (getBonus().getBonusKey() != null)
				defaultKey = RegenBonus.getResourceKeys().indexOf(getBonus().getBonusKey());
			statusDice = getBonus().getStatusDiceSelector();
			bonusValue = getBonus().getBonusValue();
			// A non-positive value is stored by flipping its sign, so -2 selects resolution index
			// 2 and 0 selects index 0.
			if (bonusValue != null && bonusValue <= 0) {
				setResolutionIndex(0 - bonusValue);
			}
			restoreDiceState(statusDice);
		}
		if (statusDice == null) {
			// With no saved dice selector, a positive value becomes a constant formula, e.g. 4
			// becomes "4".
			if (bonusValue != null && bonusValue>0) setSpellAndSync(new DiceFormula(bonusValue + ""), true, false);
		}
		setWhatItems(RegenBonus.getResourceLabels(getContext()),defaultKey);
	}

	@Override
	public void refreshEffectsView() {
		super.refreshEffectsView();
		setResolutionVisibility(true,false);
		setFieldsVisible(true,true,false,false,false, false,false,false, false, false,false,null,null);
		refreshEffects();
		setDiceExpanded(true);
	}

	@Override
	public boolean isTypeOneSupported() {
		// Types one, two, five, six and seven are unsupported here; the remaining type checks keep
		// the base answers.
		return false;
	}

	@Override
	public boolean isTypeTwoSupported() {
		return false;
	}

	@Override
	public boolean isTypeFiveSupported() {
		return false;
	}

	@Override
	public boolean isTypeSixSupported() {
		return false;
	}

	@Override
	public boolean isTypeSevenSupported() {
		return false;
	}

	@Override
	public boolean validateBonus() {
		if (!super.validateBonus()) return false;
		if (!isContainerVisible()) return true;
		if (!hasValidParams()){
			getListener().onFilter(getStringRes(R.string.inventory_create_error_nodice));
			openParamsDialog();
			return false;
		}
		return true;
	}


	@Override
	public void syncBonusFromViews() {
		super.syncBonusFromViews();
		// The spinner position indexes the key list, so it must stay aligned with the label list
		// given to setWhatItems.
		getBonus().setBonusKey((String) RegenBonus.getResourceKeys().get(getSpinnerSelectedId()));
		if (AppUtils.isSignedMatch(getBonus().getBonusValue(),false,false)) getBonus().setBonusValue(null);
		getBonus().setStatusDiceSelector(getEffectsParamsBonus());
	}

	EffectTypeFive(BonusEngineList bonuses, Bonus2 item) {
		super(bonuses, null,item);
	}
}
