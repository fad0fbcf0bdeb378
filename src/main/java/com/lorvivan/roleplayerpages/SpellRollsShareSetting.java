/*
 * A switch setting stored as a boolean under "party_share_rolls_spells" in the "MieImpostazioni"
 * preferences, opened with mode 0 (private). It reads as true when unset, so sharing counts as on
 * until the user turns it off. A tap flips the switch and saves; a commit saves the switch state
 * as it is.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.content.SharedPreferences;

class SpellRollsShareSetting extends BaseLoader {
        public SpellRollsShareSetting() {
            super(704);
        }

        @Override
        public Integer getIconAttr() {
            return R.attr.mio_attr_drawable_icon_spell;
        }

        @Override
        public String getPreferenceKey() {
            return "party_share_rolls_spells";
        }

        @Override
        public Boolean getBooleanValue(Context context) {
            SharedPreferences settings = context.getSharedPreferences("MieImpostazioni", 0);
            return settings.getBoolean(getPreferenceKey(), true);
        }

        @Override
        public String getHint(Context context) {
            return context.getString(R.string.settings_party_share_rolls_spells2);
        }

        @Override
        public String getTitle(Context context) {
            return context.getString(R.string.settings_party_share_rolls_spells);
        }

        @Override
        public void apply(SettingsActivity activity, SettingsListAdapter.SettingsViewHolder callback) {
            // Flipping first means the saved value is the new state, so a switch showing on is
            // stored as off.
            callback.setSwitchChecked(!callback.isSwitchChecked());
            saveSetting(activity, callback);
        }

        @Override
        public void onCommit(SettingsActivity activity, SettingsListAdapter.SettingsViewHolder callback) {
            saveSetting(activity, callback);
        }

        /**
         * Writes the preference through apply() and does not ask the activity to refresh its
         * settings.
         */
        public void saveSetting(SettingsActivity settingsActivity, SettingsListAdapter.SettingsViewHolder callback) {
            boolean isEnabled = callback.isSwitchChecked();
            SharedPreferences settings = settingsActivity.getSharedPreferences("MieImpostazioni", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(getPreferenceKey(), isEnabled);
            // Applica i cambiamenti
            editor.apply();
        }
    }
