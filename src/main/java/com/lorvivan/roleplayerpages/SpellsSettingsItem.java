/*
 * Settings entry built with the value 4 that reports kind 2 and takes its spell title, hint and
 * icon from resources.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

class SpellsSettingsItem extends BaseLoader {
    @Override
    public String getHint(Context context) {
        return context.getString(R.string.settings_spells2);
    }

    @Override
    public int getKind() {
        return 2;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings_spells);
    }

    @Override
    public Integer getIconAttr() {
        return R.attr.mio_attr_drawable_icon_spell;
    }

    public SpellsSettingsItem() {
        super(4);
    }
}
