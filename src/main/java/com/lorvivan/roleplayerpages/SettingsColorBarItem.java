/*
 * A settings entry whose switch state is stored as a boolean under "colorbarscheda" in the
 * "MieImpostazioni" preferences, defaulting to true when unset. apply flips the switch before
 * writing, while onCommit writes the current switch state unchanged. Both go through
 * applyColorBar, which saves the value and then refreshes the settings screen.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.content.SharedPreferences;

/** Toggle for the character sheet color bar. */
class SettingsColorBarItem extends BaseLoader {
    public SettingsColorBarItem() {
        super(303);
    }

    @Override
    public Integer getIconAttr() {
        return R.attr.mio_attr_drawable_icon_sheet_main;
    }

    @Override
    public String getPreferenceKey() {
        return "colorbarscheda";
    }

    @Override
    public Boolean getBooleanValue(Context context) {
        // Mode 0 is MODE_PRIVATE; the default true applies only when the key was never written.
        return Boolean.valueOf(context.getSharedPreferences("MieImpostazioni", 0).getBoolean(getPreferenceKey(), true));
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.settings_sheet_colorBar2);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings_sheet_colorBar);
    }

    @Override
    public void apply(SettingsActivity settingsActivity, SettingsListAdapter.SettingsViewHolder settingsViewHolder) {
        // The switch is toggled first, so applyColorBar stores the new state.
        settingsViewHolder.setSwitchChecked(!settingsViewHolder.isSwitchChecked());
        applyColorBar(settingsActivity, settingsViewHolder);
    }

    @Override
    public void onCommit(SettingsActivity settingsActivity, SettingsListAdapter.SettingsViewHolder settingsViewHolder) {
        applyColorBar(settingsActivity, settingsViewHolder);
    }

    public void applyColorBar(SettingsActivity settingsActivity, SettingsListAdapter.SettingsViewHolder settingsViewHolder) {
        boolean isChecked = settingsViewHolder.isSwitchChecked();
        SharedPreferences.Editor edit = settingsActivity.getSharedPreferences("MieImpostazioni", 0).edit();
        edit.putBoolean(getPreferenceKey(), isChecked);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so refreshSettings already sees the new value.
        edit.apply();
        settingsActivity.refreshSettings(false);
    }
}
