/*
 * Settings row 501 stores a grams-or-ounces choice as a boolean under "weightunitpounds" in the
 * "MieImpostazioni" preferences. The stored boolean maps to choice index 1 when true and 0 when
 * false. getKind is not overridden, so the inherited apply never calls onSettingToggled.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.content.SharedPreferences;

class WeightUnitSetting extends BaseLoader {

    public WeightUnitSetting() {
        super(501);
    }

    @Override
    public Integer getIconAttr() {
        return R.attr.mio_attr_drawable_icon_scale_balance;
    }

    @Override
    public String getPreferenceKey() {
        return "weightunitpounds";
    }

    @Override
    public int getValueIndex(Context ctx) {
        boolean answer = ctx.getSharedPreferences("MieImpostazioni", ctx.MODE_PRIVATE).getBoolean(getPreferenceKey(), false);
        if(answer) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public String getSummaryText(Context ctx) {
        // The grams label comes first so it lines up with index 0, and ounces lines up with index
        // 1.
        return joinValues(
                ctx.getString(R.string.settings_inventory_weightMeasureGrams),
                ctx.getString(R.string.settings_inventory_weightMeasureOunce)
        );
    }

    @Override
    public String getHint(Context ctx) {
        return ctx.getString(R.string.settings_inventory_weightMeasure2);
    }

    @Override
    public String getTitle(Context ctx) {
        return ctx.getString(R.string.settings_inventory_weightMeasure);
    }

    @Override
    public void onPrepare(SettingsActivity settingsActivity, SettingsListAdapter.SettingsViewHolder callback) {
        savePreference(settingsActivity,callback);
    }

    public void savePreference(SettingsActivity settingsContext, SettingsListAdapter.SettingsViewHolder callback) {
        // Only a checked index of 1 stores true; any other index, such as 0 or -1, stores false.
        // The editor's apply writes asynchronously.
        boolean res = (callback.getCheckedIndex()==1);
        SharedPreferences.Editor editor = settingsContext.getSharedPreferences("MieImpostazioni", settingsContext.MODE_PRIVATE).edit();
        editor.putBoolean(this.getPreferenceKey(), res);
        editor.apply();
    }
}
