/*
 * A switch setting stored as a boolean under "ListsRenderImages" in the "MieImpostazioni"
 * preferences, opened with mode 0 (private), and read as false when unset. A tap flips the switch
 * and saves, while a commit saves the switch state as it is. Every save then calls
 * refreshSettings(false) on the activity.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.content.SharedPreferences;

class ListsRenderImagesSetting extends BaseLoader {
        public ListsRenderImagesSetting() {
            super(109);
        }

        @Override
        public Integer getIconAttr() {
            return R.attr.mio_attr_drawable_icon_format_image;
        }

        @Override
        public String getPreferenceKey() {
            return "ListsRenderImages";
        }

        @Override
        public Boolean getBooleanValue(Context context) {
            SharedPreferences settings = context.getSharedPreferences("MieImpostazioni", 0);
            return settings.getBoolean(getPreferenceKey(), false);
        }

        @Override
        public String getHint(Context context) {
            return context.getString(R.string.settings_app_lists_render_images2);
        }

        @Override
        public String getTitle(Context context) {
            return context.getString(R.string.settings_app_lists_render_images);
        }

        @Override
        public void apply(SettingsActivity activity, SettingsListAdapter.SettingsViewHolder callback) {
            // Flipped before saveSetting so the stored value matches the new switch state; a
            // switch showing off is saved as on.
            callback.setSwitchChecked(!callback.isSwitchChecked());
            saveSetting(activity, callback);
        }

        @Override
        public void onCommit(SettingsActivity activity, SettingsListAdapter.SettingsViewHolder callback) {
            saveSetting(activity, callback);
        }

        /**
         * Writes whatever the switch shows. apply() updates the in-memory preferences at once and
         * writes to disk in the background, and refreshSettings runs after that.
         */
        public void saveSetting(SettingsActivity settingsActivity, SettingsListAdapter.SettingsViewHolder callback) {
            boolean isEnabled = callback.isSwitchChecked();
            SharedPreferences settings = settingsActivity.getSharedPreferences("MieImpostazioni", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(getPreferenceKey(), isEnabled);
            // Applica i cambiamenti
            editor.apply();
            // Applica le modifiche alla configurazione
            settingsActivity.refreshSettings(false);
        }
    }
