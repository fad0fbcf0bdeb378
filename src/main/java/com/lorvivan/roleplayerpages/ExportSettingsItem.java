/*
 * Settings entry built with the value 204 that takes its title, hint and package icon from
 * resources; applying it hands control to SettingsActivity.startDataExport.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

class ExportSettingsItem extends BaseLoader {
    @Override
    public void apply(SettingsActivity settingsActivity, SettingsListAdapter.SettingsViewHolder settingsCallback) {
        settingsActivity.startDataExport();
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.settings_data_export2);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings_data_export);
    }

    @Override
    public Integer getIconAttr() {
        return R.attr.mio_attr_drawable_icon_package_closed;
    }

    public ExportSettingsItem() {
        super(204);
    }
}
