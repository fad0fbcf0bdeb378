package com.lorvivan.roleplayerpages;

import java.io.Serializable;

/**
 * Roll values plus an optional selected index.
 */
class RollResult implements Serializable {
    private int[] values;
    private Integer selectedIndex;
    private boolean hasSelection;

    public Integer getSelectedIndex() {
        return selectedIndex;
    }

    public int[] getValues() {
        return values;
    }

    public String getValuesText() {
        return AppUtils.joinIntsComma(values);
    }

    /**
     * The index is unboxed here, so a null selection throws. Check hasSelectionFlag first.
     */
    public int getSelectedValue() {
        return values[getSelectedIndex()];
    }

    public boolean hasSelectionFlag() {
        return hasSelection;
    }

    RollResult(int[] values, Integer selection) {
        this.values = values;
        this.selectedIndex = selection;
        this.hasSelection = selection != null;
    }
}
