/*
 * A settings list entry with the updates icon, title and hint that opens the updater settings when
 * applied.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

class UpdatesSettingsItem extends BaseLoader
  {
  public UpdatesSettingsItem()
    { super(207); }

  @Override
  public Integer getIconAttr()
    { return R.attr.mio_attr_drawable_icon_updates; }

  @Override
  public String getHint(Context context)
    { return context.getString(R.string.settings_updater_text); }

  @Override
  public String getTitle(Context context)
    { return context.getString(R.string.settings_updater_title); }

  /**
   * All work is passed on to the SettingsActivity given.
   */
  @Override
  public void apply(SettingsActivity activity, SettingsListAdapter.SettingsViewHolder holder)
    { activity.openUpdaterSettings(); }
  }
