/*
 * Settings entry that opens the app-rating flow through SettingsActivity.openRateApp when applied,
 * showing a star icon plus rate title and hint strings. The rated flag, fixed at construction,
 * changes only the kind reported.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

class RateAppSettingsItem extends BaseLoader {
    private boolean rated;
    @Override
    public Integer getIconAttr() {
        return R.attr.mio_attr_drawable_icon_star_full;
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.settings_info_rate_text);
    }

    @Override
    public int getKind() {
        // A rated item reports kind 3; otherwise the base class decides the kind.
        if (this.rated)
            return 3;

        return super.getKind();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings_info_rate);
    }

    @Override
    public void apply(SettingsActivity activity, SettingsListAdapter.SettingsViewHolder callback) {
        SettingsActivity.openRateApp(activity);
    }

    public RateAppSettingsItem(boolean rated){
        super(603);
        this.rated = rated;
    }
}
