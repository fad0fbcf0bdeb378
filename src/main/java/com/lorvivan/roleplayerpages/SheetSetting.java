/*
 * Describes a sheet settings entry of kind 2, with its title, hint and icon taken from resources
 * and 3 passed to BaseLoader.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

class SheetSetting extends BaseLoader {
    @Override
    public int getKind() {return 2;}
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings_sheet);
    }
    @Override
    public String getHint(Context context) {
        return context.getString(R.string.settings_sheet2);
    }
    @Override
    public Integer getIconAttr() {
        return R.attr.mio_attr_drawable_icon_sheet;
    }

    public SheetSetting() {
        super(3);
    }
}
