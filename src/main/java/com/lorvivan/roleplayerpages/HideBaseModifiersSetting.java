/*
 * Holds one on/off setting in the "MieImpostazioni" shared preferences file under the key
 * "hide_modificatori_base_10"; it is off unless stored otherwise. It follows the same flow as the
 * other switch settings: apply flips the holder's switch and saves it, and onCommit saves the
 * switch unchanged. After each save it also asks SettingsActivity to refresh its list, so the rows
 * redraw with the new value.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.content.SharedPreferences;

//Impostazione booleana: nasconde i modificatori base
class HideBaseModifiersSetting extends BaseLoader
{
    @Override
    public Integer getIconAttr()
    {
        return R.attr.mio_attr_drawable_icon_sheet_stats;
    }
    @Override
    public String getPreferenceKey()
    {
        return "hide_modificatori_base_10";
    }
    @Override
    public Boolean getBooleanValue(Context context)
    {
        SharedPreferences  preferences=context.getSharedPreferences("MieImpostazioni",Context.MODE_PRIVATE);
        // A key that was never written reads as false, so base modifiers are shown by default.
        return preferences.getBoolean(getPreferenceKey(),false);
    }
    @Override
    public String getHint(Context context)
    {
        return context.getString(R.string.settings_sheet_showNominal2);
    }
    @Override
    public String getTitle(Context context)
    {
        return context.getString(R.string.settings_sheet_showNominal);
    }
    @Override
    public void apply(SettingsActivity managerActivity, SettingsListAdapter.SettingsViewHolder holder)
    {
        // Flip first, then save: persistSetting stores whatever the switch shows at that moment.
        holder.setSwitchChecked(!holder.isSwitchChecked());
        persistSetting(managerActivity,holder);
    }
    @Override
    public void onCommit(SettingsActivity managerActivity, SettingsListAdapter.SettingsViewHolder holder)
    {
        persistSetting(managerActivity,holder);
    }

    public void persistSetting(SettingsActivity managerActivity, SettingsListAdapter.SettingsViewHolder holder)
    {
        boolean activated=holder.isSwitchChecked();
        SharedPreferences prefs=managerActivity.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        editor.putBoolean(getPreferenceKey(),activated);
        // apply updates the in-memory preferences before refreshSettings runs, so rows rebuilt by
        // the refresh read the value just chosen.
        editor.apply();
        //Aggiorna recycling-view
        managerActivity.refreshSettings(false);
    }

    public HideBaseModifiersSetting()
    {
        super(305);
    }
}
