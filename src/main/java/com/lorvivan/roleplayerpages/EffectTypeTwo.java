/*
 * Editor page for bonus type 2, a skill modifier. It fills the form from an existing Bonus2,
 * offers a filterable list of abilities to target, and writes the selection, the dice selector and
 * the note back. resetFields loads the state and syncBonusFromViews stores it, so the bonus key
 * makes a round trip: the spinner's row id is turned into a string and later parsed back.
 * validateBonus runs after the base checks and puts in a zero modifier when the parameters are not
 * valid.
 */
package com.lorvivan.roleplayerpages;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

class EffectTypeTwo extends BaseFragment {
    @Override
    public int getBonusType() {
        return 2;
    }

    @Override
    public void resetFields() {
        super.resetFields();
        setHeaders(R.string.bonus_skill_modifier, R.string.bonus_skill_modifier_desc, R.string.bonus_skill_modifier_hint);
        Integer selection = null;

        Bonus2 bonus = getBonus();
        if (bonus != null) {
            // A saved dice selector takes precedence; the plain bonus value only sets the
            // resolution index when no selector exists.
            PageData selector = getBonus().getStatusDiceSelector();
            if (selector != null) {
                restoreDiceState(selector);
            } else {
                if (getBonus().getBonusValue() != null) setResolutionIndex(getBonus().getBonusValue());
            }

            // The key is stored as text; -1 is the fallback when it does not parse, and in that
            // case no row is preselected.
            int savedKey = AppUtils.parseIntOr(-1, getBonus().getBonusKey());
            if (savedKey != -1) selection = Integer.valueOf(savedKey);

            setNotesText(getBonus().getNote());
        }

        setWhatCursorItems(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // A null constraint is forwarded as null rather than converted with toString,
                // which would throw on null.
                if (constraint != null) {
                    return CharacterDatabase.getInstance(getContext()).getAbilityCursorByEdition(getStyleId(), constraint.toString(), getTag());
                } else {
                    return CharacterDatabase.getInstance(getContext()).getAbilityCursorByEdition(getStyleId(), null, getTag());
                }
            }
        }, "nome", selection);
    }

    @Override
    public void refreshEffectsView() {
        super.refreshEffectsView();
        setResolutionVisibility(true, false);
        setFieldsVisible(true, true, false, false, false, false, false, false, false, false, true, null, null);
        applyAllowed(false, true, true);
        setFormulaTexts(getStringRes(R.string.modifier));
    }

    @Override
    public boolean isTypeTwoSupported() {
        return true;
    }

    @Override
    public boolean validateBonus() {
        if (!super.validateBonus()) return false;
        // When the effect container is hidden, the parameters are not checked and the bonus is
        // accepted as it is.
        if (!isContainerVisible()) return true;
        if (!hasValidParams()) {
            // Invalid parameters are replaced by the formula "0", so validation still succeeds.
            DiceFormula modifier = new DiceFormula("0");
            setSpellAndSync(modifier, true, true);
        }
        return true;
    }

    @Override
    public void syncBonusFromViews() {
        super.syncBonusFromViews();
        // Concatenation turns the selected id into the text form that resetFields parses back; for
        // example, id 14 is stored as "14".
        getBonus().setBonusKey(getSpinnerSelectedId()+"");
        Bonus2 bonus = getBonus();
        bonus.setStatusDiceSelector(getEffectsParamsBonus());
        bonus.setNote(getNotesText());
    }

    EffectTypeTwo(BonusEngineList engine, String editionString, Bonus2 bonus) {
        super(engine, editionString, bonus);
        // With no rows in the activation cursor there is nothing to pick, so the saving flag is
        // set together with the bonus_creation_noskills message.
        if (getActivationCursor() == null || getActivationCursor().getCount() == 0) {
            setSavingFlag(true, getStringRes(R.string.bonus_creation_noskills));
        }
    }
}
