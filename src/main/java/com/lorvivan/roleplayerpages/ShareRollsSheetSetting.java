/*
 * Stores a boolean preference, party_share_rolls_sheet, in the MieImpostazioni preferences file
 * and keeps it in step with a settings switch.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.content.SharedPreferences;

class ShareRollsSheetSetting extends BaseLoader {

	@Override
	public Boolean getBooleanValue(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE);
		// Returns true when the preference has never been saved.
		return preferences.getBoolean(getPreferenceKey(), true);
	}

	@Override
	public String getPreferenceKey() {
		return "party_share_rolls_sheet";
	}

	@Override
	public Integer getIconAttr() {
		return R.attr.mio_attr_drawable_icon_sheet;
	}

	@Override
	public String getHint(Context context) {
		return context.getString(R.string.settings_party_share_rolls_sheet2);
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.settings_party_share_rolls_sheet);
	}

	@Override
	public void apply(SettingsActivity activity, SettingsListAdapter.SettingsViewHolder callback) {
		// Flips the switch first, so the saved value is the new state.
		callback.setSwitchChecked(!callback.isSwitchChecked());
		saveShareRolls(activity, callback);
	}

	@Override
	public void onCommit(SettingsActivity activity, SettingsListAdapter.SettingsViewHolder callback) {
		// Saves whatever the switch shows, without flipping it.
		saveShareRolls(activity, callback);
	}

	public void saveShareRolls(SettingsActivity activity, SettingsListAdapter.SettingsViewHolder callback) {
		boolean p = callback.isSwitchChecked();
		SharedPreferences.Editor editor = activity.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).edit();
		editor.putBoolean(getPreferenceKey(), p);
		// apply() writes in the background; the in-memory value changes at once.
		editor.apply();
	}

	public ShareRollsSheetSetting() {
		super(701);
	}

}
