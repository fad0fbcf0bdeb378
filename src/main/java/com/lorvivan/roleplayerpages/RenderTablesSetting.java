/*
 * Backs an on/off settings row stored as the boolean ListsRenderTables in the MieImpostazioni
 * preferences, true when unset. A tap through apply flips the switch and saves it, while onCommit
 * saves the switch as it stands. Both end in savePreference, which writes the value and asks the
 * activity to refresh.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.content.SharedPreferences;

class RenderTablesSetting extends BaseLoader {

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings_app_lists_render_tables);
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.settings_app_lists_render_tables2);
    }

    @Override
    public Integer getIconAttr() {
        return R.attr.mio_attr_drawable_icon_format_table;
    }

    @Override
    public String getPreferenceKey() {
        return "ListsRenderTables";
    }

    @Override
    public Boolean getBooleanValue(Context context) {
        return context.getSharedPreferences("MieImpostazioni", 0).getBoolean(getPreferenceKey(), true);
    }

    public void savePreference(SettingsActivity activity, SettingsListAdapter.SettingsViewHolder holder) {
        boolean new_value = holder.isSwitchChecked();

        SharedPreferences.Editor editor = activity.getSharedPreferences("MieImpostazioni", 0).edit();

        editor.putBoolean(getPreferenceKey(), new_value);

        // apply() writes to disk in the background, but the in-memory value changes at once, so a
        // read right after, such as getBooleanValue, already returns the new value.
        editor.apply();

        activity.refreshSettings(false);
    }

    @Override
    public void apply(SettingsActivity activity, SettingsListAdapter.SettingsViewHolder holder) {
        holder.setSwitchChecked(!holder.isSwitchChecked());

        savePreference(activity, holder);
    }

    @Override
    public void onCommit(SettingsActivity activity, SettingsListAdapter.SettingsViewHolder holder) {
        savePreference(activity, holder);
    }

    public RenderTablesSetting() {
        super(110);
    }
}
