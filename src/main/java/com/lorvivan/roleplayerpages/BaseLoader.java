/*
 * Describes one settings row. Subclasses override only the getters and hooks they need, and the
 * defaults (null, -1, 0, false or an empty body) mean "not provided". toRow flattens the getters
 * into one string array, and apply is the only hook with built-in behaviour. Lists of text travel
 * as one string, packed by joinValues and unpacked by splitValues, which share the same separator.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

abstract class BaseLoader {
    private int id;

    public BaseLoader(int loaderId) {
        id = loaderId;
    }

    public int getId() {
        return id;
    }

    public String getTitle(Context ctx) {
        //override me
        return null;
    }

    public String getHint(Context ctx) {
        //override me
        return null;
    }

    public int getKind() {
        //override me
        return 0;
    }

    public Integer getIconAttr() {
        //override me
        return null;
    }

    public String getPreferenceKey() {
        //override me
        return null;
    }

    public int getValueIndex(Context ctx) {
        //override me
        return -1;
    }

    public int getColorAttr(Context ctx) {
        //override me
        return -1;
    }

    public String getSummaryText(Context ctx) {
        //override me
        return null;
    }

    public Boolean getBooleanValue(Context ctx) {
        //override me
        return null;
    }

    public int getDefaultValue() {
        //override me
        return -1;
    }

    public boolean isSwitch() {
        //override me
        return false;
    }

    public void onPrepare(SettingsActivity settingsActivity, SettingsListAdapter.SettingsViewHolder callback) {
        //override me
    }

    /**
     * Only a loader whose getKind returns 2 reports its id to onSettingToggled. With the default
     * kind of 0, nothing happens.
     */
    public void apply(SettingsActivity ctx, SettingsListAdapter.SettingsViewHolder callback) {
        if(hasToggle())
            ctx.onSettingToggled(getId());
    }

    public void onReset(SettingsActivity activity, SettingsListAdapter.SettingsViewHolder callback) {
        //override me
    }

    public void onCommit(SettingsActivity settingsActivity, SettingsListAdapter.SettingsViewHolder callback) {
        //override me
    }

    /**
     * The twelve values go in a fixed order that readers of the row depend on. Numbers and flags
     * become text by concatenation, so a null getBooleanValue becomes the text "null". Null
     * titles, hints and keys are passed on as null.
     */
    public String[] toRow(Context ctx) {
        return SettingsListAdapter.columnsOf(
                getId() + "",
                getTitle(ctx),
                getHint(ctx),
                getIconSummary(ctx),
                getPreferenceKey(),
                getSummaryText(ctx),
                getValueIndex(ctx) + "",
                getBooleanValue(ctx) + "",
                getDefaultValue() + "",
                getColorAttr(ctx) + "",
                isSwitch() + "",
                getKind()+""
        );
    }

    /**
     * Resolves the icon attribute to a resource id and returns it as decimal text, or returns null
     * when there is no icon attribute.
     */
    private String getIconSummary(Context ctx) {
        final Integer iconAttrResource = getIconAttr();
        if(iconAttrResource !=null)
            return ""+AppUtils.getAttrResourceId(ctx, iconAttrResource, R.drawable.ic_clear_black_48dp);
        else
            return null;
    }

    private boolean hasToggle() {
        return getKind()==2;
    }

    /**
     * Null in gives null out. String.split also drops trailing empty pieces.
     */
    public static String[] splitValues (String inlineFeatureCsv) {
        if(inlineFeatureCsv==null)
            return null;
        return inlineFeatureCsv.split("%!<:concat:!>%");
    }

    /**
     * Folds each value onto the running result, starting from an empty string. Zero values give ""
     * and a null array gives null.
     */
    public String joinValues(String ... values) {
        if(values==null)
            return null;
        String out = "";
        for (String value:values) {
            out = AppUtils.joinNonEmpty(out,value,"%!<:concat:!>%");
        }
        return out;
    }

}
