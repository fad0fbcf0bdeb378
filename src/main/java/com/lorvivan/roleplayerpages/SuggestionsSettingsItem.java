/*
 * Settings list entry of kind 3 with id 601, the feedback icon attribute, and a title and hint
 * read from string resources. Applying it calls SettingsActivity.openSuggestions.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

class SuggestionsSettingsItem extends BaseLoader {

    @Override
    public Integer getIconAttr() {
        return R.attr.mio_attr_drawable_icon_feedback;
    }

    @Override
    public int getKind() {
        return 3;
    }

    @Override
    public String getTitle(Context c) {
        return c.getString(R.string.settings_info_suggestions);
    }

    @Override
    public String getHint(Context c) {
        return c.getString(R.string.settings_info_suggestions_text);
    }

    @Override
    public void apply(SettingsActivity parent, SettingsListAdapter.SettingsViewHolder session) {
        parent.openSuggestions();
    }

    public SuggestionsSettingsItem() {
        // The id 601 is fixed here, so every instance shares it.
        super(601);
    }
}
