/*
 * Keep-awake switch for the settings list. getBooleanValue reads the stored flag, false when it
 * was never saved. apply flips the view holder's switch and onCommit keeps its current state, both
 * persisting through saveValue.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Switch setting stored as a boolean in "MieImpostazioni" under getPreferenceKey(). Changing the key loses
 * stored values.
 */
class KeepAwakeSetting extends BaseLoader {

    public KeepAwakeSetting() {
        super(107);
    }

    @Override
    public Integer getIconAttr() {
        return R.attr.mio_attr_drawable_icon_screen_lock;
    }

    @Override
    public String getPreferenceKey() {
        return "MantieniSveglio";
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings_app_keepawake);
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.settings_app_keepawake2);
    }

    /**
     * Default false leaves keep-awake off until the user turns it on; mode 0 is
     * Context.MODE_PRIVATE.
     */
    @Override
    public Boolean getBooleanValue(Context context) {
        SharedPreferences preferenze = context.getSharedPreferences("MieImpostazioni", 0);
        return preferenze.getBoolean(getPreferenceKey(), false);
    }

    @Override
    public void onCommit(SettingsActivity context, SettingsListAdapter.SettingsViewHolder viewHolder) {
        saveValue(context, viewHolder);
    }

    /**
     * The switch is flipped before saving, so the stored value is the new state; onCommit saves
     * the state as is.
     */
    @Override
    public void apply(SettingsActivity context, SettingsListAdapter.SettingsViewHolder viewHolder) {
        boolean value = !viewHolder.isSwitchChecked();
        viewHolder.setSwitchChecked(value);
        saveValue(context, viewHolder);
    }

    /**
     * editor.apply updates the in-memory preferences at once and writes to disk in the background.
     */
    public void saveValue(SettingsActivity context, SettingsListAdapter.SettingsViewHolder viewHolder) {
        boolean value = viewHolder.isSwitchChecked();
        SharedPreferences.Editor editor = context.getSharedPreferences("MieImpostazioni", 0).edit();
        editor.putBoolean(getPreferenceKey(), value);
        editor.apply();
    }

}
