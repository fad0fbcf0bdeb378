/*
 * A settings action with a help icon, a title string and a hint string. Applying it calls
 * SettingsActivity.resetTips, and the item keeps no state or preference of its own.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

/** Settings action item that resets the tips. */
class SettingsResetTipsItem extends BaseLoader {
    public SettingsResetTipsItem() {
        super(103);
    }

    @Override
    public Integer getIconAttr() {
        return R.attr.mio_attr_drawable_icon_help;
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.settings_app_resetTips2);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings_app_resetTips);
    }

    @Override
    public void apply(SettingsActivity settingsActivity, SettingsListAdapter.SettingsViewHolder settingsViewHolder) {
        // Every tap resets the tips again; nothing here checks whether they were already reset.
        settingsActivity.resetTips();
    }
}
