/*
 * Supplies one settings row for data backup: an upload icon, a title and a description from
 * resources, and a tap that hands control to the settings activity's startBackup.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

class BackupSettingItem extends BaseLoader {


    @Override
    public Integer getIconAttr() {
        return R.attr.mio_attr_drawable_icon_cloud_upload;
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.settings_data_backup_desc);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings_data_backup_title);
    }

    @Override
    public void apply(SettingsActivity fragment,
            final SettingsListAdapter.SettingsViewHolder holder) {
        // The row holder goes unused; the activity runs the whole backup flow.
        fragment.startBackup();
    }


    public BackupSettingItem() {
        super(202);
    }
}
