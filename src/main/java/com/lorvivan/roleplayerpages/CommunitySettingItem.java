/*
 * Describes a settings entry that opens the community screen when it is applied, and takes its
 * title, hint and icon attribute from resources. The highlighted flag fixed at construction makes
 * getKind report 3; otherwise the base kind is kept.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

class CommunitySettingItem extends BaseLoader {
    boolean highlighted;

    @Override
    public void apply(SettingsActivity fragment, SettingsListAdapter.SettingsViewHolder holder) {
        SettingsActivity.openCommunity(fragment);
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.settings_community_text);
    }

    @Override
    public Integer getIconAttr() {
        return Integer.valueOf(R.attr.mio_attr_drawable_icon_messages_qa);
    }

    @Override
    public int getKind() {
        // Only the kind changes with highlighting; the title, hint, icon and action stay the same.
        return highlighted ? 3 : super.getKind();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings_community);
    }

    public CommunitySettingItem(boolean highlighted) {
        // 604 is handed to BaseLoader as it stands.
        super(604);
        this.highlighted = highlighted;
    }
}
