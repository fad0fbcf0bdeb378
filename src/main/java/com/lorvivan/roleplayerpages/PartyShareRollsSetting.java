/*
 * Boolean setting stored in the "MieImpostazioni" shared preferences under
 * "party_share_rolls_custom", shown with a dice icon and its own title and hint strings.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.content.SharedPreferences;

class PartyShareRollsSetting extends BaseLoader {
    @Override
    public Integer getIconAttr() {
        return R.attr.mio_attr_drawable_icon_dice;
    }

    @Override
    public String getPreferenceKey() {
        return "party_share_rolls_custom";
    }

    @Override
    public Boolean getBooleanValue(Context context) {
        // Reads true when the key has never been written.
        return context.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).getBoolean(getPreferenceKey(), true);
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.settings_party_share_rolls_custom2);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings_party_share_rolls_custom);
    }

    @Override
    public void apply(SettingsActivity mainActivity, SettingsListAdapter.SettingsViewHolder callbacks) {
        // Tapping the row flips the switch first and then stores the new state, so the saved value
        // matches what is shown.
        callbacks.setSwitchChecked(!callbacks.isSwitchChecked());
        saveValue(mainActivity, callbacks);
    }

    @Override
    public void onCommit(SettingsActivity mainActivity, SettingsListAdapter.SettingsViewHolder callbacks) {
        // Stores the switch as it currently stands, without toggling it.
        saveValue(mainActivity, callbacks);
    }

    public void saveValue(SettingsActivity mainActivity, SettingsListAdapter.SettingsViewHolder callbacks) {
        boolean newValue = callbacks.isSwitchChecked();
        SharedPreferences.Editor editor = mainActivity.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).edit();
        editor.putBoolean(getPreferenceKey(), newValue);
        // apply() writes to disk in the background, but the in-memory value updates at once, so a
        // later getBooleanValue already sees it.
        editor.apply();
    }

    public PartyShareRollsSetting() {
        super(706);
    }
}
