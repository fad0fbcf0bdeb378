/*
 * Settings list entry of kind 4 with a fixed title and preference key. Applying it hands the key
 * to SettingsActivity.onPreferenceClicked.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

class SettingsItem extends BaseLoader {
    
    private String titleText;
    private String settingsKey;
    private boolean visible;
    
    @Override
    public int getKind() {
        return 4;
    }

    /**
     * The Context is ignored because the title is fixed at construction.
     */
    @Override
    public String getTitle(Context c) {
        return titleText;
    }

    /**
     * Returns the checked flag given to the constructor.
     */
    @Override
    public boolean isSwitch() {
        return visible;
    }

    @Override
    public void apply(SettingsActivity parent, SettingsListAdapter.SettingsViewHolder session) {
        parent.onPreferenceClicked(settingsKey);
    }

    @Override
    public String getPreferenceKey() { return settingsKey; }

    public SettingsItem(int id, String title, boolean checked, String prefKey) {
        super(id);
        this.titleText = title;
        this.settingsKey = prefKey;
        this.visible = checked;
    }
}
