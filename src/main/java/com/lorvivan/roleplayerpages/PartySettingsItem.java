/*
 * A settings entry of kind 2 with the circles icon attribute and the party title and hint strings,
 * built on BaseLoader with item id 7.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

class PartySettingsItem extends BaseLoader {
    @Override
    public Integer getIconAttr() {
        return R.attr.mio_attr_drawable_icon_circles;
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.settings_party2);
    }

    @Override
    public int getKind() {
        return 2;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings_party);
    }

    public PartySettingsItem() {
        super(7);
    }
}
