/*
 * Backs a boolean switch in the settings list, stored in a private preferences file under a fixed
 * key. Tapping the row flips the switch and saves it at once, and onCommit saves the switch's
 * current state. getBooleanValue reads the stored value back from the same file and key,
 * defaulting to false.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.content.SharedPreferences;

class NegativeHitDiceSetting extends BaseLoader
{
	public NegativeHitDiceSetting()
	{
		super(302);
	}
	
	@Override
	public Integer getIconAttr()
	{
		return R.attr.mio_attr_drawable_icon_sleep;
	}
	
	@Override
	public String getPreferenceKey()
	{
		return "valorinegativihitdice";
	}
	
	@Override
	public Boolean getBooleanValue(Context ctx)
	{
		SharedPreferences prefs=ctx.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE);
		boolean value=prefs.getBoolean(getPreferenceKey(),false);//false default
		return value;
	}
	
	@Override
	public void apply(SettingsActivity activity, SettingsListAdapter.SettingsViewHolder holder)
	{
		// The switch is flipped before saving, so the stored value is the new state, not the one
		// shown before the tap.
		holder.setSwitchChecked(!holder.isSwitchChecked());
		saveToPreferences(activity, holder);
	}

	@Override
	public void onCommit(SettingsActivity activity, SettingsListAdapter.SettingsViewHolder holder)
	{
		saveToPreferences(activity, holder);
	}

	public void saveToPreferences(SettingsActivity activity, SettingsListAdapter.SettingsViewHolder holder)
	{
		boolean checked=holder.isSwitchChecked();
		SharedPreferences.Editor editor=activity.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).edit();
		editor.putBoolean(getPreferenceKey(), checked);
		// apply() writes to disk in the background, but the in-memory preferences change at once,
		// so a following getBooleanValue already sees the new value.
		editor.apply();
	}
	
	@Override
	public String getHint(Context ctx)
	{
		return ctx.getString(R.string.settings_rest_negative_hitdice2);
	}
	
	@Override
	public String getTitle(Context ctx)
	{
		return ctx.getString(R.string.settings_rest_negative_hitdice);
	}
}
