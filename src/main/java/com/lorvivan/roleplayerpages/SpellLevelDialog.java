/*
 * Sets up a bonus-engine list for one spell level that is detailed, non-selectable, non-editable
 * and of list type 6. Its bonus cache is a LevelBonusCache built from the stored level and slot.
 * The constructor passes 53 and the shared arguments to BonusEngineList, then records the level,
 * the reset flag and the optional slot, which the getters expose.
 */
package com.lorvivan.roleplayerpages;

import android.app.Dialog;
import android.view.View;

class SpellLevelDialog extends BonusEngineList
{

	private int level;
	private boolean readOnly;
	/**
	 * Stays -1 when the constructor gets a null slot, and createBonusEngine passes that value on.
	 */
	private int slot = -1;

	public int getLevel()
	{
		return this.level;
	}
	public int getSlot()
	{
		return this.slot;
	}
	public boolean isReadOnly()
	{
		return this.readOnly;
	}

	@Override
	public boolean isSelectable()
	{
		return false;
	}
	@Override
	public boolean canShowDialog()
	{
		return (!this.readOnly);
	}
	@Override
	public boolean isEditable()
	{
		return false;
	}
	@Override
	public boolean isDetailed()
	{
		return true;
	}
	@Override
	public boolean isEnabled()
	{
		return false;
	}
	@Override
	public boolean isTrue()
	{
		return false;
	}
	@Override
	public boolean isSlotPageEnabled()
	{
		return false;
	}

	@Override
	public int getListType()
	{
		return 6;
	}
	@Override
	public CacheBonuses createBonusEngine()
	{
		return new LevelBonusCache(this.getActivity(), this.level, this.slot);
	}

	/**
	 * The level and slot are stored after the superclass constructor returns, so only code that
	 * runs later sees them.
	 */
	SpellLevelDialog(RolePlayerActivity activity, View engine, Dialog dialog, ValueCallback onCompletion, BonusListener listener, int level, Integer slot, boolean reset, boolean autoClose)
	{
		super(activity, engine, dialog, onCompletion, listener, autoClose, 53);

		this.level = level;
		// A reset dialog is read-only, which makes canShowDialog return false.
		this.readOnly = reset;
		if (slot != null) {
			this.slot = slot;
		}
	}
}
