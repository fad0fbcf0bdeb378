/*
 * Sets up a radio-button list of bonus charge options for the parent adapter. There are six fixed
 * row ids, and each row gets a title only when its show flag is set. Rows 1, 2 and 6 can also
 * carry a value text built from the nullable charge counts. The constructor and setAllBonuses
 * write the flags and counts together, while setCharges changes only the counts and the selection.
 * Each of them ends with initMaps(true), called after every field has been written.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

import java.util.HashMap;

/** Radio picker for bonus charge options; the total, daily and exclude rows carry a value. */
class BonusPickerItem extends RadioButtonRecyclerAdapter {
    /**
     * Nullable counts; null means the matching row shows empty value text.
     */
    private Integer totalCharges;
    private Integer dailyCharges;
    private Integer howManyCharges;
    /**
     * Show flags that decide which row ids get a title and, for rows 1, 2 and 6, a value entry.
     */
    private boolean showPassive;
    private boolean showDaily;
    private boolean showAll;
    private boolean showInfinite;
    private boolean showTotal;
    private boolean showExclude;

    @Override
    protected boolean shouldAnimateEntry() {
        return false;
    }

    @Override
    protected HashMap createRowValuesMap() {
        HashMap<Integer, String[]> values = new HashMap<>();
        // A null count yields an empty string, so a shown row displays no number rather than
        // "null". For example, totalCharges 3 gives "3".
        String totalText = this.totalCharges != null ? "" + this.totalCharges : "";
        String dailyText = this.dailyCharges != null ? "" + this.dailyCharges : "";
        String excludeText = this.howManyCharges != null ? "" + this.howManyCharges : "";
        if (this.showTotal) {
            // The second array slot is left null; only the first carries the row's value text.
            values.put(1, new String[]{totalText, null});
        }
        if (this.showDaily) {
            values.put(2, new String[]{dailyText, null});
        }
        if (this.showExclude) {
            values.put(6, new String[]{excludeText, null});
        }
        return values;
    }

    @Override
    protected int[] getItemIds() {
        // All six ids are returned whatever the show flags say; the title map decides which ids
        // have a label.
        return new int[]{1, 2, 3, 4, 5, 6};
    }

    @Override
    protected HashMap createTitleResMap() {
        // Ids 3, 4 and 5 only ever get a title here, never a value entry in createRowValuesMap.
        HashMap<Integer, Integer> labels = new HashMap<>();
        if (this.showTotal) {
            labels.put(1, Integer.valueOf(R.string.bonus_charges_tot));
        }
        if (this.showDaily) {
            labels.put(2, Integer.valueOf(R.string.bonus_charges_daily));
        }
        if (this.showInfinite) {
            labels.put(3, Integer.valueOf(R.string.bonus_charges_infinite));
        }
        if (this.showPassive) {
            labels.put(4, Integer.valueOf(R.string.bonus_passive));
        }
        if (this.showAll) {
            labels.put(5, Integer.valueOf(R.string.bonus_howmany_all));
        }
        if (this.showExclude) {
            labels.put(6, Integer.valueOf(R.string.bonus_howmany_exlude));
        }
        return labels;
    }

    @Override
    protected boolean usesMinLayout() {
        return true;
    }

    /**
     * Keeps the current show flags and replaces only the selection and the three counts before
     * initMaps(true) runs.
     */
    public void setCharges(int selectedId, Integer totalCharges, Integer dailyCharges, Integer howManyCharges) {
        setSelectedId(selectedId);
        this.totalCharges = totalCharges;
        this.dailyCharges = dailyCharges;
        this.howManyCharges = howManyCharges;
        initMaps(true);
    }

    /**
     * Writes all flags and counts before the single initMaps call, so both create methods read one
     * consistent state.
     */
    public void setAllBonuses(int selectedId, Integer totalCharges, Integer dailyCharges, Integer howManyCharges, boolean showTotal, boolean showDaily, boolean showInfinite, boolean showPassive, boolean showAll, boolean showExclude) {
        setSelectedId(selectedId);
        this.showTotal = showTotal;
        this.showDaily = showDaily;
        this.showInfinite = showInfinite;
        this.showPassive = showPassive;
        this.showAll = showAll;
        this.showExclude = showExclude;
        this.totalCharges = totalCharges;
        this.dailyCharges = dailyCharges;
        this.howManyCharges = howManyCharges;
        initMaps(true);
    }

    public BonusPickerItem(Context context, int selectedId, Integer totalCharges, Integer dailyCharges, Integer howManyCharges, boolean showTotal, boolean showDaily, boolean showInfinite, boolean showPassive, boolean showAll, boolean showExclude, int... visibleColumns) {
        super(context, selectedId, visibleColumns);
        // These defaults are set after super returns and are then overwritten by setAllBonuses
        // with the caller's arguments.
        this.totalCharges = null;
        this.dailyCharges = null;
        this.howManyCharges = null;
        this.showTotal = true;
        this.showDaily = true;
        this.showInfinite = true;
        this.showPassive = true;
        this.showAll = true;
        this.showExclude = true;
        setAllBonuses(selectedId, totalCharges, dailyCharges, howManyCharges, showTotal, showDaily, showInfinite, showPassive, showAll, showExclude);
    }
}
