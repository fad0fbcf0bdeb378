/*
 * Settings list entry, built on BaseLoader with code 203, that supplies the data-restore title,
 * description and icon, and when applied calls restoreData on the hosting SettingsActivity.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

class RestoreDataSettingsItem extends BaseLoader {

    public RestoreDataSettingsItem() {
        super(203);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(
                R.string.settings_data_restore_title);
    }

    @Override
    public String getHint(Context context) {
        return context.getString(
                R.string.settings_data_restore_desc);
    }

    @Override
    public Integer getIconAttr() {
        return R.attr.mio_attr_drawable_icon_restore;
    }

    @Override
    public void apply(SettingsActivity host, SettingsListAdapter.SettingsViewHolder callback) {
        host.restoreData();
    }
}
