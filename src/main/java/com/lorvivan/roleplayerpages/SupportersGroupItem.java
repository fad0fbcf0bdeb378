/*
 * A settings group header with id 6001 that supplies the medal icon attribute and the supporters
 * title from string resources.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

class SupportersGroupItem extends SettingsGroupItem {
    public SupportersGroupItem() {
        super(6001);
    }

    @Override
    public Integer getIconAttr() {
        return R.attr.mio_attr_drawable_icon_medal;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings_info_group_supporters);
    }
}
