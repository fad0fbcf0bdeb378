/*
 * Sets up the item variant of the bonus editor list. The constructor stores the starting value, an
 * optional selected id and flag, and whether the host activity is CreateItemActivity.
 * createBonusEngine later passes the value, id and flag into a new ItemBonusState. setValue
 * updates the field and also saves the value through the current bonus engine when one is
 * returned.
 */
package com.lorvivan.roleplayerpages;

import android.app.Dialog;
import android.view.View;

/** Bonus editor used for items; uses fewer columns in landscape on the item creation screen. */
class ItemBonusEditor extends BonusEngineList implements PageListener {
    private int selectedId = -1;
    private int value;
    private boolean flagValue = false;
    private boolean fromItemActivity;

    @Override
    public CacheBonuses createBonusEngine() {
        return new ItemBonusState(getActivity(), this.value, this.selectedId, this.flagValue);
    }

    @Override
    public int getListType() {
        return 1;
    }

    @Override
    public int getColumnCount() {
        // Columns are reduced only when both conditions hold; a landscape screen from any other
        // activity keeps the parent's count.
        return (this.fromItemActivity && Utils.isLandscape(getActivity())) ? getReducedColumnCount() : super.getColumnCount();
    }

    public int getSelectedId() {
        return this.selectedId;
    }

    public int getValue() {
        return this.value;
    }

    @Override
    public void setValue(int value) {
        this.value = value;
        CacheBonuses cache = getBonusEngine();
        // When getBonusEngine returns null, only the field changes and nothing is saved.
        if (cache != null) {
            cache.saveToDb(getActivity(), value, getSelectorTitle());
        }
    }

    /** Restores the selected id and the flag when they are given. */
    ItemBonusEditor(RolePlayerActivity activity, View view, Dialog dialog, ValueCallback valueCallback, BonusListener bonusListener, int value, Integer selectedId, Boolean flagValue, int rowFilter, boolean allowRows) {
        // The slot id passed to the parent is built by SourcesLoader.buildSlotId from the fixed 55
        // and rowFilter.
        super(activity, view, dialog, valueCallback, bonusListener, allowRows, SourcesLoader.buildSlotId(55, rowFilter));
        this.value = value;
        // Null arguments keep the defaults, -1 for the id and false for the flag.
        if (selectedId != null) {
            this.selectedId = selectedId.intValue();
        }
        if (flagValue != null) {
            this.flagValue = flagValue.booleanValue();
        }
        this.fromItemActivity = activity instanceof CreateItemActivity;
    }
}
