/*
 * Edits a spell-charge bonus (type 4) through the form that BaseFragment provides. resetFields
 * loads the stored bonus into the widgets, validateBonus checks them, and syncBonusFromViews
 * writes them back into the same bonus object. The bonus key holds the spell id as text. The bonus
 * value holds either 0 or a selected item id, and the daily flag tells which of the two item-based
 * choices was made. Spells are looked up with CharacterDatabase.searchSpellsByName, filtered by
 * style id and tag.
 */
package com.lorvivan.roleplayerpages;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;

class BonusSpellFragment extends BaseFragment
{
    @Override
    public int getBonusType()
    {
        // Fixed type code that this fragment reports to the base class.
        return 4;
    }

    @Override
    public void resetFields()
    {
        super.resetFields();
        setHeaders(R.string.bonus_spell_charges,
                R.string.bonus_spell_charges_desc,
                R.string.bonus_spell_charges_hint);
        Integer spellId = null;
        int resolutionType = 0;
        boolean perCharge = false;
        if(getBonus() != null)
        {
            // parseIntOr gets -1 as its fallback, and a -1 result is turned into null, so a key
            // that does not parse leaves no spell preselected.
            spellId = AppUtils.parseIntOr(-1, getBonus().getBonusKey());
            if(spellId == -1) spellId = null;
            // A null bonus value keeps resolutionType at 0, the same value syncBonusFromViews
            // stores for the resolution choice.
            if(getBonus().getBonusValue() != null) resolutionType = getBonus().getBonusValue();
            // The daily flag tells the two item choices apart: syncBonusFromViews sets it true
            // only for type two.
            perCharge = getBonus().isDaily();
            setClassLevelText(getBonus().getClassLevel());
            setCircleText(getBonus().getCircle());
        }
        setWhatItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id)
            {
                // The clicked row's id is passed on as the spell id.
                setSpellAvailability((int)id);
            }
        });
        setWhatCursorItems(new FilterQueryProvider(){

            @Override
            public Cursor runQuery(CharSequence constraint)
            {
                // A null constraint is passed on as a null name rather than converted to text.
                if(constraint != null) return CharacterDatabase.getInstance(getContext())
                    .searchSpellsByName(getStyleId(), constraint.toString(), getTag());
                else return CharacterDatabase.getInstance(getContext())
                    .searchSpellsByName(getStyleId(), null, getTag());
            }
        }, "nome", (Integer) spellId);
        // Runs last, after the click listener and the cursor provider are in place.
        applyEffectChoice(resolutionType, perCharge);
    }

    @Override
    public void refreshEffectsView()
    {
        super.refreshEffectsView();
        setResolutionVisibility(true, false);
        setFieldsVisible(true, false, true,
                true, true, false, false,
                false, true, true,
                false, null, null);
    }

    @Override
    public boolean isTypeThreeSupported()
    {
        return false;
    }

    @Override
    public boolean isTypeTwoSupported()
    {
        return true;
    }

    @Override
    public boolean isTypeFiveSupported()
    {
        return false;
    }

    @Override
    public boolean validateBonus()
    {
        // The base checks run first, and a hidden container skips every spell-specific check.
        if(!super.validateBonus()) return false;
        if(!isContainerVisible()) return true;
        // Both item-based choices need a selected item, and the failing choice is reactivated so
        // the user lands on it.
        if(isTypeTwoSelected() && getSelectedItemIdOrNull() == null)
        {
            getListener().onFilter(getStringRes(R.string.inventory_create_error_nocharge));
            activateTypeTwo();
            return false;
        }
        else if(isActivationTypeSelected() && getSelectedItemIdOrNull() == null)
        {
            getListener().onFilter(getStringRes(R.string.inventory_create_error_nocharge));
            activateTypeOne();
            return false;
        }
        // Accepts circles 0 through 9 inclusive; for example 10 fails and opens the circle dialog.
        if(getCircleValue() < 0 || getCircleValue() > 9)
        {
            getListener().onFilter(getStringRes(R.string.error_circle_range));
            openCircleDialog();
            return false;
        }
        return true;
    }

    @Override
    public void syncBonusFromViews()
    {
        super.syncBonusFromViews();
        // Stored as text so that resetFields can read it back with parseIntOr.
        getBonus().setBonusKey(getSpinnerSelectedId() + "");
        getBonus().setClassLevel(getClassLevel());
        getBonus().setCircle(getCircleValue());
        // The mapping is resolution to (0, false), type two to (item id, true) and activation to
        // (item id, false). When none is selected, the value and the daily flag keep their earlier
        // contents.
        if(isResolutionTypeSelected())
        {
            getBonus().setBonusValue(0);
            getBonus().setDaily(false);
        }
        else if(isTypeTwoSelected())
        {
            getBonus().setBonusValue(getSelectedItemIdOrNull());
            getBonus().setDaily(true);
        }
        else if(isActivationTypeSelected())
        {
            getBonus().setBonusValue(getSelectedItemIdOrNull());
            getBonus().setDaily(false);
        }
    }

    BonusSpellFragment(BonusEngineList listener, String spellTable, Bonus2 bonus)
    {
        super(listener, spellTable, bonus);
	 /* se il cursore della risoluzione è vuoto il bonus non è salvabile */
        if(getResolutionCursor() == null || getResolutionCursor().getCount() == 0)
            setSavingFlag(true, getStringRes(R.string.bonus_creation_nospells));
    }
}
