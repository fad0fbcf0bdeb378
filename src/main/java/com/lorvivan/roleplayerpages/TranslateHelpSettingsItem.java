/*
 * Settings list entry, built on BaseLoader with code 802, that supplies the translation-help
 * title, subtitle and icon, and when applied calls openTranslateHelp on the hosting
 * SettingsActivity.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

class TranslateHelpSettingsItem extends BaseLoader {

    private boolean translatorMode;

    public TranslateHelpSettingsItem(boolean translatorMode) {
        super(802);
        this.translatorMode = translatorMode;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(
                R.string.settings_support_help_translate_title);
    }

    @Override
    public String getHint(Context context) {
        return context.getString(
                R.string.settings_support_help_translate_subtitle);
    }

    /**
     * In translator mode the kind is fixed at 3; otherwise the base class decides.
     */
    @Override
    public int getKind() {
        if (this.translatorMode) {
            return 3;
        }
        return super.getKind();
    }

    @Override
    public Integer getIconAttr() {
        return R.attr.mio_attr_drawable_icon_translate;
    }

    @Override
    public void apply(SettingsActivity host, SettingsListAdapter.SettingsViewHolder callback) {
        host.openTranslateHelp();
    }
}
