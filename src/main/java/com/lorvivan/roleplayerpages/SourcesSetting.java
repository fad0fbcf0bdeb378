/*
 * Settings entry with id 206 whose action opens the activity's template picker with false, titled
 * and hinted with the sources strings.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

class SourcesSetting extends BaseLoader {
    public SourcesSetting() {
        super(206);
    }
    
    @Override
    public Integer getIconAttr() {
        return R.attr.mio_attr_drawable_icon_sources;
    }
    
    @Override
    public void apply(final SettingsActivity settingsActivity, final SettingsListAdapter.SettingsViewHolder SettingsCallback) {
        // Nothing is stored here; the picker handles the choice.
        settingsActivity.openTemplatePicker(false);
    }
    
    @Override
    public String getHint(final Context context) {
        return context.getString(R.string.sources_editor_all_text);
    }
    
    @Override
    public String getTitle(final Context context) {
        return context.getString(R.string.sources_title);
    }
}
