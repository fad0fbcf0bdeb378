/*
 * Defines an attack bonus page with bonus type 8, a one-entry stat-key list with its localized
 * labels, and a range value read from the upper bound.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

import java.util.ArrayList;

class AttacksPage extends Bonus2
{
	private static final ArrayList attackTypes =new ArrayList()
	{
		{
			add(0,"attacks");
		}
	};
	public static ArrayList getAttackTypes()
	{
		return attackTypes;
	}
	public static ArrayList getLocalizedAttackTypes(Context ctx)
	{
		return CharacterStat.getStatLabels(ctx, attackTypes);
	}
	
	@Override
	public Integer getRangeValue()
	{
		return getRangeBounds()[1];
	}
	
	@Override
	public void onSave(androidx.appcompat.app.AppCompatActivity dialog, int options, String label)
	{
		int s;
		// A result of -1 is treated as a failed save, and the stored bonus is left unchanged.
		if((s = saveFormula(dialog, options, label)) != -1)
		setBonusValue(s);
	}
	
	@Override
	public Integer getDefaultColor()
	{
		return com.lorvivan.roleplayerpages.R.color.md_brown_400;
	}
	
	
	AttacksPage()
	{
		super();
		setBonusType(8);
	}
}
