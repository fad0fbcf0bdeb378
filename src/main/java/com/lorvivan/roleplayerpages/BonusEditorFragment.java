/*
 * Drives a radio-button list of bonus activation choices. getItemIds fixes the six rows and their
 * order. The title and icon maps carry only the ids whose enabled flag is set, while the subtitle
 * map carries all six. Ids 6 and 7 also get two text fields holding the current minimum and
 * maximum. setBonusOptions and setRange update the selection, flags and range, then call
 * initMaps(true) so the maps are rebuilt from the new state. The constructor ends with
 * setBonusOptions, so every flag and the range come from its arguments.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

import java.util.HashMap;

class BonusEditorFragment extends RadioButtonRecyclerAdapter {

    /**
     * Range bounds; null means no bound and shows as an empty field.
     */
    private Integer minValue = null;
    private Integer maxValue = null;

    /**
     * Each flag decides whether its row id gets a title and an icon; the last two also decide
     * whether ids 6 and 7 get range fields.
     */
    private boolean equipEnabled = true;
    private boolean activeEnabled = true;
    private boolean usedEnabled = true;
    private boolean alwaysEnabled = true;
    private boolean pgLevelEnabled = true;
    private boolean classLevelEnabled = true;

    @Override
    protected boolean shouldAnimateEntry() {return false;}

    @Override
    protected HashMap createRowValuesMap() {
        HashMap map = new HashMap();

        // Appending to an empty string turns a bound into text: a bound of 3 becomes "3", and a
        // null bound stays empty.
        String minValueString = "";
        if (minValue != null) {
            minValueString += minValue;
        }

        String maxValueString = "";
        if (maxValue != null) {
            maxValueString += maxValue;
        }

        // Ids 6 and 7 receive the same pair, so both level rows show one shared range.
        if (pgLevelEnabled)
            map.put(6, new String[] {minValueString, maxValueString});

        if (classLevelEnabled)
            map.put(7, new String[] {minValueString, maxValueString});

        return map;
    }
    @Override
    protected int[] getItemIds() {
        // Rows are listed in this order whatever the flags are, with id 5 first.
        return new int[] {5, 1, 2, 3, 6, 7};
    }

    @Override
    protected HashMap createIconResMap() {
        HashMap map = new HashMap();

        if (equipEnabled)
            map.put(1, R.attr.mio_attr_drawable_icon_inventory_paperdoll);

        if (activeEnabled)
            map.put(2, R.attr.mio_attr_drawable_icon_toggle_off);

        if (usedEnabled)
            map.put(3, R.attr.mio_attr_drawable_icon_flash);

        if (alwaysEnabled)
            map.put(5, R.attr.mio_attr_drawable_icon_infinite);

        if (pgLevelEnabled)
            map.put(6, R.attr.mio_attr_drawable_icon_account_circle);

        if (classLevelEnabled)
            map.put(7, R.attr.mio_attr_drawable_icon_classes);

        return map;
    }

    @Override
    protected HashMap createSubtitleResMap() {
        HashMap map = new HashMap();

        // Subtitles are added without checking the flags, unlike titles and icons.
        map.put(1, R.string.bonus_hints_activation_equip);
        map.put(2, R.string.bonus_hints_activation_toggle);
        map.put(3, R.string.bonus_hints_activation_increment);
        map.put(5, R.string.bonus_hints_activation_always);
        map.put(6, R.string.bonus_hints_activation_lvl_pg);
        map.put(7, R.string.bonus_hints_activation_lvl_class);

        return map;
    }

    @Override
    protected HashMap createTitleResMap() {
        HashMap map = new HashMap();

        if (equipEnabled)
            map.put(1, R.string.bonus_when_equip);

        if (activeEnabled)
            map.put(2, R.string.bonus_when_active);

        if (usedEnabled)
            map.put(3, R.string.bonus_when_used);

        if (alwaysEnabled)
            map.put(5, R.string.bonus_when_always);

        if (pgLevelEnabled)
            map.put(6, R.string.bonus_when_lvl_pg);

        if (classLevelEnabled)
            map.put(7, R.string.bonus_when_lvl_class);

        return map;
    }

    @Override
    protected String getFirstHint(int position) {
        // The same minimum and maximum hints are used for every position.
        return context.getString(R.string.minimum_short_capitalized);
    }

    @Override
    protected String getSecondHint(int position) {
        return context.getString(R.string.maximum_short_capitalized);
    }

    @Override
    protected boolean usesMinLayout() {
        return true;
    }

    /**
     * Changes only the selection and range; the enabled flags keep their last values.
     */
    public void setRange(int activationId, Integer min, Integer max) {
        setSelectedId(activationId);

        this.minValue = min;
        this.maxValue = max;

        initMaps(true);
    }

    public void setBonusOptions(int activationId, boolean equipEnabled, boolean activeEnabled, boolean usedEnabled, boolean alwaysEnabled, boolean lvlPgEnabled, boolean lvlClassEnabled, Integer min, Integer max) {
        setSelectedId(activationId);

        this.equipEnabled = equipEnabled;
        this.activeEnabled = activeEnabled;
        this.usedEnabled = usedEnabled;
        this.alwaysEnabled = alwaysEnabled;
        this.pgLevelEnabled = lvlPgEnabled;
        this.classLevelEnabled = lvlClassEnabled;

        this.minValue = min;
        this.maxValue = max;

        initMaps(true);
    }

    public BonusEditorFragment(Context context, int activationId, Integer min, Integer max, boolean equipEnabled, boolean activeEnabled, boolean usedEnabled, boolean alwaysEnabled, boolean lvlPgEnabled, boolean lvlClassEnabled, int... keptTypes) {
        super(context, activationId, keptTypes);

        setBonusOptions(activationId, equipEnabled, activeEnabled, usedEnabled, alwaysEnabled, lvlPgEnabled, lvlClassEnabled, min, max);

    }
}
