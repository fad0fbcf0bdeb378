/*
 * Settings list entry with an info icon, a privacy title and hint text; applying it opens the
 * privacy info screen through SettingsActivity.openPrivacyInfo. The constructor passes 608 to
 * BaseLoader.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

class PrivacySettingsItem extends BaseLoader {
    private boolean highlighted;

    @Override // com.lorvivan.roleplayerpages.BaseLoader
    public Integer getIconAttr() {
        return Integer.valueOf(R.attr.mio_attr_drawable_icon_info);
    }

    @Override // com.lorvivan.roleplayerpages.BaseLoader
    public String getHint(Context c_) {
        return c_.getString(R.string.settings_info_privacy_text);
    }

    /**
     * When highlighted, returns kind 3 in place of the base kind.
     */
    @Override // com.lorvivan.roleplayerpages.BaseLoader
    public int getKind() {
        if (highlighted) {
            return 3;
        }
        return super.getKind();
    }

    @Override // com.lorvivan.roleplayerpages.BaseLoader
    public String getTitle(Context c_) {
        return c_.getString(R.string.settings_info_privacy);
    }

    @Override // com.lorvivan.roleplayerpages.BaseLoader
    public void apply(SettingsActivity activity, SettingsListAdapter.SettingsViewHolder svh_) {
        SettingsActivity.openPrivacyInfo(activity);
    }

    /**
     * highlight_ only affects the value returned by getKind.
     */
    public PrivacySettingsItem(boolean highlight_) {
        super(608);
        highlighted = highlight_;
    }
}
