/*
 * Sets up a read-only bonus editor list for bonuses enabled by casting a spell. It shows a warning
 * title, offers no dialog, uses span 2 and no line spacing, and builds an ActivationBonusCache
 * from the stored value and spell id. The constructor records the value, an optional spell id, the
 * cast level and whether the host is CreateSpellActivity. applySpell later replaces the spell and
 * level and reinitializes the list.
 */
package com.lorvivan.roleplayerpages;

import android.app.Dialog;
import android.view.View;

/** Bonus editor for bonuses that are enabled by casting a spell. */
class SpellBonusEditor extends BonusEngineList {
    private boolean fromSpellActivity;
    private int bonusValue;
    /**
     * -1 means no spell; it stays -1 when the constructor gets a null spellId.
     */
    private int spellId = -1;
    /**
     * getDefaultId returns this, so the cast level serves as the list's default id.
     */
    private int castLevel = -1;

    @Override
    public CacheBonuses createBonusEngine() {
        return new ActivationBonusCache(getActivity(), this.bonusValue, this.spellId);
    }

    @Override
    public int getListType() {
        return 2;
    }

    @Override
    public String getTitleText() {
        return getActivity().getString(R.string.bonus_warning_cast_spell_to_enable);
    }

    @Override
    public boolean canShowDialog() {
        return false;
    }

    @Override
    public int getDefaultSpan() {
        return 2;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isLineSpacingEnabled() {
        return false;
    }

    @Override
    public int getDefaultId() {
        return this.castLevel;
    }

    @Override
    public int getColumnCount() {
        // Columns are reduced only when all three hold: the spell creation screen, a tablet, and
        // landscape.
        return (this.fromSpellActivity && Utils.isTablet(getActivity()) && Utils.isLandscape(getActivity())) ? getReducedColumnCount() : super.getColumnCount();
    }

    public int getBonusValue() {
        return this.bonusValue;
    }

    public int getSpellId() {
        return this.spellId;
    }

    public int getCastLevel() {
        return this.castLevel;
    }

    public void setBonusValue(int value) {
        this.bonusValue = value;
        CacheBonuses cache = getBonusEngine();
        if (cache != null) {
            // When getBonusEngine returns null, only the field changes and nothing is saved.
            cache.saveToDb(getActivity(), value, getSelectorTitle());
        }
    }

    public void applySpell(boolean canEdit, int spellId, int castLevel) {
        this.spellId = spellId;
        this.castLevel = castLevel;
        // Both fields are stored before initWith, so the rebuilt list sees the new spell id and
        // cast level; refreshToggle runs afterwards.
        initWith(getPgKey(), getPgEdition(), false, canEdit);
        refreshToggle();
    }

    SpellBonusEditor(RolePlayerActivity activity, View view, Dialog dialog, ValueCallback valueCallback, BonusListener bonusListener, int value, Integer spellId, int castLevel, boolean allowRows) {
        // Unlike the item editor, the slot id here is the fixed 52 with no row filter.
        super(activity, view, dialog, valueCallback, bonusListener, allowRows, 52);
        this.bonusValue = value;
        if (spellId != null) {
            this.spellId = spellId.intValue();
        }
        this.castLevel = castLevel;
        this.fromSpellActivity = activity instanceof CreateSpellActivity;
    }
}
