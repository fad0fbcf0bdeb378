/*
 * Bonus variant that sets bonus type 4 and reads its bonus value as a charge count, with null, -1
 * and 0 treated as separate cases. Locking, warnings, the stack label and the default limit all
 * come from comparing that value with the remaining charges. Whether a character id is attached
 * decides between its own automatic rule and the base class behavior.
 */
package com.lorvivan.roleplayerpages;

class ChargedFeatItem extends Bonus2
{

	ChargedFeatItem()
	{
		super();
		setBonusType(4);
	}

	@Override
	public boolean canStack()
	{
		return true;
	}

	@Override
	public boolean isLocked()
	{
		if(getBonusValue()==null){
			return false;
		}
        // Locked once some charges are spent: value 3 with 2 remaining is locked, while 3 of 3 is
        // not.
        return getBonusValue()!=-1&&getBonusValue()!=0&&getRemainingCharges()!=getBonusValue();
    }

	@Override
	public boolean isModeThree()
	{
		//Con attivazione 1 serve l'equipaggiamento
		if(getActivationMode()==1){
			if(!isEquipped()){
				return false;
			}
		}
		//Senza attivazioni non ha nulla da gestire
		if(!hasActivations()){
			return false;
		}
		//Senza valore non ha nulla da gestire
		if(getBonusValue()==null){
			return false;
		}
		//Se ha cariche consumabili
		return canSpendCharges();
	}

	@Override
	public boolean isAutomatic()
	{
		if(hasBonusPgId()){
			return getValueOr(-1)>0&&!canSpendCharges();
		}
		return super.isAutomatic();
	}

	@Override
	public Integer getWarningResource(boolean calculate)
	{
		if(getBonusValue()==null||getBonusValue()==-1){
			return null;
		}
		if(getBonusValue()==0){
			return super.getWarningResource(true);
		}
		if(!canSpendCharges()){
			return R.string.bonus_warning_nocharges;
		}
		return super.getWarningResource(true);
	}

	@Override
	public String getStackLabel()
	{
		int base;
		base = getValueOr(-1);
		if(base>0){
			// With value 3 and 1 charge remaining this gives "1/3" when a character id is set,
			// otherwise just "3".
			return (hasBonusPgId()?getRemainingCharges()+"/":"")+base;
		}
		return null;
	}

	@Override
	public Integer getDefaultColor()
	{
		return R.color.miocol_desaturato_blu;
	}

	
	@Override
	public Integer getExtraWarning()
	{
		if(isDaily()){
			return R.string.bonus_riassunto_each_day;
		}
		return null;
	}

	@Override
	public boolean isReadOnly()
	{
		return true;
	}

	@Override
	public int getDefaultLimit()
	{
		return getRemainingCharges();
	}

	
	
	
}
