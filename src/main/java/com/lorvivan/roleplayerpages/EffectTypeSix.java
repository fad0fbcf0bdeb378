/*
 * Edits a bonus of type 6 that pairs a stat, picked from a list, with a dice formula and a note.
 * resetFields loads the stored key, dice state and note into the views, syncBonusFromViews writes
 * them back to the bonus, and validateBonus fills in a missing formula. Each reset re-arms
 * ignoreFirstChange, so the first selection afterwards leaves the hidden flag untouched.
 */
package com.lorvivan.roleplayerpages;

import android.view.View;
import android.widget.AdapterView;

class EffectTypeSix extends BaseFragment {
    @Override
    public void refreshEffectsView() {
        super.refreshEffectsView();
        setResolutionVisibility(true, false);
        setFieldsVisible(true, true, false,
                false, false, false, false,
                false, false, false, true, null, null);
        setDiceExpanded(true);
    }

    @Override
    public boolean isTypeTwoSupported() {
        return true;
    }

    @Override
    public boolean isTypeThreeSupported() {
        return false;
    }

    @Override
    public boolean isEffectEnabled() {
        return false;
    }

    @Override
    public boolean validateBonus() {
        if (!super.validateBonus()) {
            return false;
        }
        if (isContainerVisible()&&!hasValidParams()) {
            // A shown dice container with invalid parameters gets the formula "0" so the bonus
            // still validates; a failing base check has already returned false.
            setSpellAndSync(new DiceFormula("0"), true, true);
        }
        return true;
    }

    @Override
    public void resetFields() {
        super.resetFields();
        setHeaders(R.string.bonus_sheet_entry, R.string.bonus_sheet_entry_desc, R.string.bonus_sheet_entry_hint);
        ignoreFirstChange = true;
        int sel = 0;
        if (getBonus() != null) {
            // A stored dice selector wins over the plain bonus value, which only sets the
            // resolution index when no selector exists.
            PageData pg = getBonus().getStatusDiceSelector();
            if (pg != null) {
                restoreDiceState(pg);
            } else if (getBonus().getBonusValue() != null) {
                setResolutionIndex(getBonus().getBonusValue());
            }
            if (getBonus().getBonusKey() != null) {
                // indexOf gives -1 when the stored key is not among this style's stat names; with
                // no key at all, index 0 stays selected.
                sel = Bonus.statNamesFor(getStyleId()).indexOf(getBonus().getBonusKey());
            }
            setNotesText(getBonus().getNote());
        }
        setWhatItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemSelected(position);
            }
        });
        setWhatItems(Bonus.localizedStatNames(getStyleId(), getContext()), sel);

    }

    @Override
    public int getBonusType() {
        return 6;
    }

    @Override
    public void syncBonusFromViews() {
        super.syncBonusFromViews();
        // The spinner position indexes the same statNamesFor list that resetFields searched, so
        // both need the same style id for the key to round-trip.
        getBonus().setBonusKey((String) Bonus.statNamesFor(getStyleId()).get(getSpinnerSelectedId()));
        getBonus().setStatusDiceSelector(getEffectsParamsBonus());
        getBonus().setNote(getNotesText());
    }

    private void onItemSelected(int position) {
        boolean show;
        String key = (String) Bonus.statNamesFor(getStyleId()).get(position);
        switch (key) {
            case "damage":
                // "damage" is decided by isAllAllowed; every other key asks applyAllowed(false,
                // true, true).
                show = isAllAllowed();
                break;
            default:
                show = applyAllowed(false, true, true);
        }
        if (!ignoreFirstChange && show) {
            setHiddenFlag(false);
        }
        ignoreFirstChange = false;
    }

    private boolean ignoreFirstChange = true;

    EffectTypeSix(BonusEngineList engine, Bonus2 bonus) {
        super(engine, null, bonus);
    }

}
