/*
 * Holds one on/off setting in the "MieImpostazioni" shared preferences file under the key
 * "WarningUrlEsterni", for the external-link warning. getBooleanValue reads the stored value, and
 * the title, hint and icon describe the row. A tap (apply) flips the holder's switch and then
 * saves it, while onCommit saves the switch as it already stands. In both paths the value written
 * always comes from the holder's switch, not from what was stored before.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.content.SharedPreferences;

//Impostazione booleana: avviso all'apertura di url esterni
class ExternalUrlWarningSetting extends BaseLoader
{
    @Override
    public Integer getIconAttr()
    {
        return R.attr.mio_attr_drawable_icon_link;
    }
    @Override
    public String getPreferenceKey()
    {
        return "WarningUrlEsterni";
    }
    @Override
    public Boolean getBooleanValue(Context context)
    {
        SharedPreferences  preferences=context.getSharedPreferences("MieImpostazioni",Context.MODE_PRIVATE);
        // A key that was never written reads as true, so the setting starts switched on.
        return preferences.getBoolean(getPreferenceKey(),true);
    }
    @Override
    public String getHint(Context context)
    {
        return context.getString(R.string.settings_app_warning_url2);
    }
    @Override
    public String getTitle(Context context)
    {
        return context.getString(R.string.settings_app_warning_url);
    }
    @Override
    public void apply(SettingsActivity managerActivity, SettingsListAdapter.SettingsViewHolder holder)
    {
        // The switch is flipped before persistSetting runs, because persistSetting reads the
        // switch; in the other order the old state would be written back.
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
        // SharedPreferences.apply updates the in-memory values at once and writes to disk in the
        // background, so a later getBooleanValue already sees the new value.
        editor.apply();
    }

    public ExternalUrlWarningSetting()
    {
        super(104);
    }
}
