package com.lorvivan.roleplayerpages;

import java.io.Serializable;

/**
 * Roll values plus an optional selected index.
 * Holds parameters of single roll result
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
        return AppUtils.joinIntsWithComma(values);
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

    /**
     * Enabled/disabled actions
     */
    public boolean enabled;
    /**
     * Which set this sheet belongs to
     */
    public String title;
    /**
     * Roll index result
     */
    public int index;
    /**
     * Roll count result
     */
    public int count;
    /**
     * Roll description result
     */
    public String description;
    /**
     * Hidden
     */
    public boolean hidden;

    /**
     * Constructor (sets fields to default values)
     */
    RollResult(CharacterStat entry, CharacterSheet sheet) {
        // Only enabled is derived; title and description are left null.
        enabled=entry.isUsed(sheet);
        count = 0;
        index = 0;
        hidden = false;
    }
}
