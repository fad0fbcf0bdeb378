/*
 * Settings menu entry with a medal icon attribute and the info title and hint strings; it reports
 * kind 2 and passes 6 to the BaseLoader constructor.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

class InfoMenuItem extends BaseLoader {
    @Override
    public Integer getIconAttr() {
        return R.attr.mio_attr_drawable_icon_medal;
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.settings_info_text);
    }

    @Override
    public int getKind() {
        return 2;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings_info_title);
    }

    public InfoMenuItem() {
        super(6);
    }
}
