/*
 * Settings entry with id 402 that stores one boolean under listcontentsummary in the
 * MieImpostazioni preferences, mapping option index 1 to true and 0 to false.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.content.SharedPreferences;

class ListContentSetting extends BaseLoader {
    public ListContentSetting() {
        super(402);
    }
    
    @Override
    public Integer getIconAttr() {
        return R.attr.mio_attr_drawable_icon_quotes;
    }
    
    @Override
    public String getPreferenceKey() {
        return "listcontentsummary";
    }
    
    @Override
    public int getValueIndex(final Context context) {
        // Mode 0 is Context.MODE_PRIVATE; a missing key reads as false, so index 0.
        return context.getSharedPreferences("MieImpostazioni", 0).getBoolean(this.getPreferenceKey(), false) ? 1 : 0;
    }
    
    @Override
    public String getSummaryText(final Context context) {
        return this.joinValues(context.getString(R.string.settings_spell_listContentDescription), context.getString(R.string.settings_spell_listContentProperties));
    }
    
    @Override
    public void onPrepare(final SettingsActivity settingsActivity, final SettingsListAdapter.SettingsViewHolder SettingsCallback) {
        // The choice is saved as soon as the entry is prepared.
        this.saveSetting(settingsActivity, SettingsCallback);
    }
    
    public void saveSetting(final SettingsActivity settingsActivity, final SettingsListAdapter.SettingsViewHolder SettingsCallback) {
        // Any checked index other than 1 stores false; apply writes asynchronously.
        final boolean b = SettingsCallback.getCheckedIndex() == 1;
        final SharedPreferences.Editor edit = settingsActivity.getSharedPreferences("MieImpostazioni", 0).edit();
        edit.putBoolean(this.getPreferenceKey(), b);
        edit.apply();
    }
    
    @Override
    public String getHint(final Context context) {
        return context.getString(R.string.settings_spell_listContent2);
    }
    
    @Override
    public String getTitle(final Context context) {
        return context.getString(R.string.settings_spell_listContent);
    }
}
