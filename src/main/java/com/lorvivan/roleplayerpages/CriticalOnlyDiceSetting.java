/*
 * Handles an on/off setting stored as a boolean under "mostra_solo_dado_se_critico" in
 * "MieImpostazioni", which reads as true while no value has been saved. apply flips the switch and
 * then saves, while onCommit saves the switch as it already stands.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.content.SharedPreferences;

class CriticalOnlyDiceSetting extends BaseLoader
{

  
  
  @Override
    public Integer getIconAttr ()
    {
      return R.attr.mio_attr_drawable_icon_dice;
    }

  @Override
    public String getPreferenceKey ()
    {
      return "mostra_solo_dado_se_critico";
    }

  @Override
    public Boolean getBooleanValue(Context c)
    {
      SharedPreferences sp = c.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE);
      return sp.getBoolean (getPreferenceKey (), true);
    }

  @Override
    public String getHint(Context C)
    {
      return C.getString (R.string.settings_dice_critical_only2);
    }

  @Override
    public String getTitle(Context C)
    {
      return C.getString (R.string.settings_dice_critical_only);
    }

  @Override
    public void apply(SettingsActivity setA, SettingsListAdapter.SettingsViewHolder cb)
    {
      // The switch is flipped first, so saveValue stores the new state rather than the old one.
      cb.setSwitchChecked (!cb.isSwitchChecked ());
      saveValue (setA, cb);
    }

  @Override
    public void onCommit(SettingsActivity setA, SettingsListAdapter.SettingsViewHolder cb)
    {
      saveValue (setA, cb);
    }

  public void saveValue(SettingsActivity setA, SettingsListAdapter.SettingsViewHolder cb)
  { 
    boolean pref = cb.isSwitchChecked ();
    Context C = setA;
    // The write is asynchronous through apply(), so the new value is in memory at once but may
    // reach disk later.
    SharedPreferences.Editor sp = C.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).edit();
    sp.putBoolean (getPreferenceKey (), pref);
    sp.apply ();
  }

  public CriticalOnlyDiceSetting()
  {
    super (304);
  }

  
  
}
