/*
 * A boolean setting with id 702, stored in the private "MieImpostazioni" preferences under the key
 * returned by getPreferenceKey. When the key was never written, the value defaults to true. A tap
 * goes through apply, which flips the switch and saves it; onCommit saves the current switch state
 * without flipping it. The remaining getters supply the icon attribute, title and hint for the
 * settings list.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.content.SharedPreferences;

class SharePartyFeatsSetting extends BaseLoader {
    public SharePartyFeatsSetting() {
        super(702);
    }

    @Override
    public Integer getIconAttr() {
        return R.attr.mio_attr_drawable_icon_feats;
    }

    @Override
    public String getPreferenceKey() {
        return "party_share_rolls_feats";
    }

    @Override
    public Boolean getBooleanValue(Context context) {
        return context.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).getBoolean(getPreferenceKey(), true);
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.settings_party_share_rolls_feats2);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings_party_share_rolls_feats);
    }

    @Override
    public void apply(SettingsActivity settingsActivity, SettingsListAdapter.SettingsViewHolder callback) {
        // The switch is flipped before saving, so the stored value is the new state.
        callback.setSwitchChecked(!callback.isSwitchChecked());
        savePreference(settingsActivity, callback);
    }

    @Override
    public void onCommit(SettingsActivity settingsActivity, SettingsListAdapter.SettingsViewHolder callback) {
        savePreference(settingsActivity, callback);
    }

    public void savePreference(SettingsActivity settingsActivity, SettingsListAdapter.SettingsViewHolder callback) {
        boolean value = callback.isSwitchChecked();
        SharedPreferences settings = settingsActivity.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(getPreferenceKey(), value);
        // apply writes to disk asynchronously, but in-process reads of these preferences see the
        // new value at once.
        editor.apply();
    }
}
