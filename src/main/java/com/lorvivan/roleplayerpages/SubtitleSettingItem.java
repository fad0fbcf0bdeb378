/*
 * Provides a switch row for a boolean sheet setting stored in the private "MieImpostazioni"
 * preferences under getPreferenceKey, defaulting to true. A tap flips the switch and saves it, a
 * commit saves the switch as it stands, and each save asks the settings activity to refresh.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.content.SharedPreferences;

class SubtitleSettingItem extends BaseLoader {

    @Override
    public Integer getIconAttr() {
        return R.attr.mio_attr_drawable_icon_edit;
    }

    @Override
    public String getPreferenceKey() {
        return "sottotitolischeda";
    }

    @Override
    public Boolean getBooleanValue(Context context) {
        SharedPreferences settings = context.getSharedPreferences("MieImpostazioni", 0);
        return settings.getBoolean(getPreferenceKey(), true);
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.settings_sheet_secondLine2);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings_sheet_secondLine);
    }

    @Override
    public void apply(SettingsActivity fragment,
            final SettingsListAdapter.SettingsViewHolder holder) {
        // The flip must come first, so persist reads and saves the new state rather than the old
        // one.
        holder.setSwitchChecked(!holder.isSwitchChecked());
        persist(fragment, holder);
    }

    @Override
    public void onCommit(SettingsActivity fragment,
            final SettingsListAdapter.SettingsViewHolder holder) {
        persist(fragment, holder);
    }

    public void persist(SettingsActivity fragment,
            final SettingsListAdapter.SettingsViewHolder holder) {
        boolean isChecked = holder.isSwitchChecked();
        SharedPreferences settings = fragment.getSharedPreferences("MieImpostazioni", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(getPreferenceKey(), isChecked);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so refreshSettings already sees the new value.
        editor.apply();
        fragment.refreshSettings(false);
    }

    public SubtitleSettingItem() {
        super(301);
    }
}
