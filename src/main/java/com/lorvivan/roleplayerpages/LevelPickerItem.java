/*
 * List entry of type 5 that tracks a level, is read-only and detailed, and has no slot. Its bonus
 * engine is a ChargeBonusCache built from the current level and the minimum level. setLevel writes
 * each new level through that engine under the selector title.
 */
package com.lorvivan.roleplayerpages;

import android.app.Dialog;
import android.view.View;

class LevelPickerItem extends BonusEngineList {

    @Override
    public CacheBonuses createBonusEngine() {
        return new ChargeBonusCache(getActivity(), level, minLevel);
    }

    private int level;
    private int minLevel = -1;
    private int maxLevel = -1;

    @Override
    public int getListType() {
        return 5;
    }

    @Override
    public boolean isEditable() {
        return false;
    }
    @Override
    public boolean isDetailed() {
        return true;
    }

    @Override
    public boolean isSlotEnabled() {
        return false;
    }

    /**
     * The default id is maxLevel, which stays -1 when no standard level was given.
     */
    @Override
    public int getDefaultId() {
        return maxLevel;
    }

    public int getLevel() {
        return level;
    }

    public int getMinLevel() {
        return minLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public void setLevel(int i) {
        this.level = i;
        if (getBonusEngine() != null) getBonusEngine().saveToDb(getActivity(), level, getSelectorTitle());
    }

    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    /**
     * The maxLevel argument fills minLevel and standardLevel fills maxLevel; a null argument
     * leaves the matching field at -1.
     */
    LevelPickerItem(RolePlayerActivity activity, View infoPanel, Dialog unlockPopup, ValueCallback resultBucket, BonusListener parent, int initialLevel, Integer maxLevel, Integer standardLevel, boolean locked) {
        super(activity, infoPanel, unlockPopup, resultBucket, parent, locked, 50);
        this.level = initialLevel;
        if (maxLevel != null) this.minLevel = maxLevel;
        if (standardLevel != null) this.maxLevel = standardLevel;
    }
}
