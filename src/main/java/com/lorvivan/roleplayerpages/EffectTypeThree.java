/*
 * Editor fragment for bonus type 3, which ties a bonus to a feat picked from a searchable list.
 * resetFields loads an existing bonus into the views: the feat id from the bonus key, the spinner
 * position from the bonus value, the daily flag and the class level. syncBonusFromViews writes the
 * views back to the bonus. validateBonus rejects a charge-based activation that has no selected
 * item. The constructor marks the editor as unable to save when the feat cursor is empty.
 */
package com.lorvivan.roleplayerpages;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

//Bonus di tipo 3: richiede di scegliere una feat.
class EffectTypeThree extends BaseFragment{
	//Popola view, assegna a bonus se esiste
	@Override
	public void resetFields(){
		Bonus2 act;
		boolean daily;
		int spinnerPos;
		Integer feat;
		Integer classLevel;
		super.resetFields();
		setHeaders(R.string.bonus_feat,R.string.bonus_feat_desc,R.string.bonus_feat_hint);
		act=getBonus();
		feat=null;
		daily=false;
		spinnerPos=-1;
		if(act!=null){
			// The bonus key holds the feat id as text; a key that doesn't parse becomes -1 and
			// then null, so no feat is preselected.
			feat=AppUtils.parseIntOr(-1,getBonus().getBonusKey());
			if(feat==-1){
				feat=null;
			}
			if(getBonus().getBonusValue()!=null){
				spinnerPos=getBonus().getBonusValue();
			}
			daily=getBonus().isDaily();
			classLevel=getBonus().getClassLevel();
			setClassLevelText(classLevel);
		}
		setWhatCursorItems(new FilterQueryProvider(){
				@Override
				public Cursor runQuery(CharSequence p1){
					if(p1!=null){
						// Each filter change reruns the feat search for getStyleId() and getTag(),
						// with the typed text or with null when there is none.
						return CharacterDatabase.getInstance(getContext()).searchTalenti(getStyleId(),p1.toString(),getTag());
					}
					return CharacterDatabase.getInstance(getContext()).searchTalenti(getStyleId(),null,getTag());
				}
			},"nome",feat);
		applyEffectChoice(spinnerPos,daily);
	}

	@Override
	public void refreshEffectsView(){
		super.refreshEffectsView();
		setResolutionVisibility(true,false);
		setFieldsVisible(true,false,true,true,true,true,false,false,false,true,false,null,null);
	}

	@Override
	public boolean isTypeThreeSupported(){
		return false;
	}

	@Override
	public int getBonusType(){
		return 3;
	}

	@Override
	public boolean isTypeTwoSupported(){
		return true;
	}

	@Override
	public boolean isTypeFiveSupported(){
		return false;
	}

	@Override
    public boolean validateBonus()
    {
		if(!super.validateBonus()){
			return false;
		}
		if(!isContainerVisible()){
			//Elementi specifici non sono visibili, non si verifica nulla
			return true;
		}
		//Se attivazione è di tipo 2 o 1 questi richiedono cariche, quindi è necessario almeno un'elemento
		//da consumare
		if(isTypeTwoSelected()){
			if(getSelectedItemIdOrNull()==null){
				getListener().onFilter(getStringRes(R.string.inventory_create_error_nocharge));
				activateTypeTwo();
				return false;
			}
		}
		if(isActivationTypeSelected()){
			if(getSelectedItemIdOrNull()==null){
				getListener().onFilter(getStringRes(R.string.inventory_create_error_nocharge));
				activateTypeOne();
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void syncBonusFromViews(){
		super.syncBonusFromViews();
		// The chosen feat id is stored as text in the bonus key, the reverse of the parse in
		// resetFields.
		getBonus().setBonusKey(""+getSpinnerSelectedId());
		getBonus().setClassLevel(getClassLevel());
		// The bonus value encodes the mode: 0 for the resolution type, -1 for type four, and the
		// selected item id for type two (daily) or the activation type (not daily).
		if(isResolutionTypeSelected()){
			getBonus().setBonusValue(0);
			getBonus().setDaily(false);
		}else if(isTypeFourSelected()){
			getBonus().setBonusValue(-1);
			getBonus().setDaily(false);
		}else if(isTypeTwoSelected()){
			getBonus().setBonusValue(getSelectedItemIdOrNull());
			getBonus().setDaily(true);
		}else if(isActivationTypeSelected()){
			getBonus().setBonusValue(getSelectedItemIdOrNull());
			getBonus().setDaily(false);
		}
	}
	
	EffectTypeThree(BonusEngineList listener,String statId,Bonus2 bonusOverride){
		super(listener,statId,bonusOverride);
		//Se non ci sono feat disponibili lo si segnala
		if(getResolutionCursorRaw()==null||getResolutionCursorRaw().getCount()==0){
			setSavingFlag(true,getStringRes(R.string.bonus_creation_nofeats));
		}
	}
	
}
