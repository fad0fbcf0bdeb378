/*
 * Keeps one dice formula selection, with its stored name and database id, and can show it in a
 * view with a title, subtitle and clear button. Built without a root view, it is headless: each
 * view-touching method returns early and only the data is kept. Tapping the view opens a
 * DiceRollFactory dialog that reports back through onValueSet. Code 13 adopts the returned formula
 * as an unsaved edit, and each code is passed on to the caller's listener. saveFormula writes to
 * CharacterDatabase, and getState and restoreState carry the selection as a PageData.
 */
package com.lorvivan.roleplayerpages;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

class DiceSelector implements ValueCallback {

    private ValueCallback listener;
    private AppCompatActivity activity;
    private DiceRollFactory dialogHelper;
    private TextView titleView;
    private TextView subtitleView;
    private View rootView;
    private View selectorButton;
    private ImageView cancelButton;
    private CharacterDatabase database;
    private String nameText;
    private String formulaText;
    private int singularTextRes = R.string.formula_singular;
    private int tapToConfigureRes = R.string.tap_to_configure;
    private int optionalRes = R.string.optional;
    private int sourceType;
    private boolean editing = false;
    /**
     * -1 means no stored row; getSelectedId reports -2 instead when a formula exists but has not
     * been saved.
     */
    private int selectedId = -1;
    private DiceFormula currentFormula = null;
    private String currentName = null;
    private boolean allowRoll = true;
    private boolean allowSave = true;
    private boolean allowDelete = true;

    /**
     * headless is set before init because init reads it to skip the view lookups. The field's
     * initializer at the end of the class runs before this body, so the assignment here is the one
     * that holds.
     */
    DiceSelector(AppCompatActivity activity, ValueCallback listener, int sourceType) {
        // without a root view the selector works only on its data
        headless = true;
        init(activity, listener, null, false, sourceType);
    }

    DiceSelector(AppCompatActivity activity, ValueCallback listener, View rootView, boolean optional, int sourceType) {
        headless = false;
        init(activity, listener, rootView, optional, sourceType);
    }

    private void init(AppCompatActivity activity, ValueCallback listener, View rootScreen, boolean optional, int sourceType) {
        this.activity = activity;
        setEditing(false);
        this.sourceType = sourceType;
        database = CharacterDatabase.getInstance(activity);
        this.listener = listener;
        rootView = rootScreen;
        // Passes itself as the callback, so the dialog's results arrive in onValueSet.
        dialogHelper = new DiceRollFactory(this.activity, this, sourceType);
        // The texts are only stored here, because the views are not looked up yet; reset at the
        // end shows them once the views exist.
        initTexts(optional, false);
        if (!headless) {
            selectorButton = rootView.findViewById(R.id.diceSelector);
            cancelButton = (ImageView) this.rootView.findViewById(R.id.imgCancel);
            titleView = (TextView) rootView.findViewById(R.id.txt1);
            subtitleView = (TextView) rootView.findViewById(R.id.txt2);
            selectorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDialog();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startNewFormula();
                }
            });
        }
        // Must stay after the view lookups, because reset calls updateCancelButton and showTexts,
        // which use those views when not headless.
        reset(true);
    }

    /**
     * Returns whatever id database.findIdByName gives for this name and formula; saveFormula keeps
     * it as selectedId.
     */
    private int insertFormula(String nome, String formula) {
        return database.findIdByName(nome, formula, false);
    }

    private void updateFormula(int index, String nome, String formula) {
        database.updateDice(index, nome, formula);
    }

    private void deleteFormula(int index) {
        database.deleteDice((index + ""), true);
    }

    private String getFormulaText() {
        if (currentFormula != null) {
            return currentFormula.toDisplayString(activity);
        }
        return "";
    }

    /**
     * Returns an empty string when no formula is set. The blank check on this value drives the
     * cancel button, getSelectedId and the delete branch of saveFormula.
     */
    private String getFormulaBody() {
        if (currentFormula != null) {
            return currentFormula.toFormulaString();
        }
        return "";
    }

    private void setFormula(DiceFormula formula) {
        currentFormula = formula;
        showTexts(null, getFormulaText());
    }

    /**
     * A null text leaves the current formula and the texts unchanged.
     */
    private void setFormulaText(String text) {
        if (text == null) {
            return;
        }
        setFormula(new DiceFormula(text));
    }

    /**
     * A null argument keeps that view's current text.
     */
    private void showTexts(String title, String subtitle) {
        if (headless) {
            return;
        }
        if (title != null) {
            titleView.setText(title);
        }
        if (subtitle != null) {
            subtitleView.setText(subtitle);
        }
    }

    private void updateCancelButton() {
        if (headless) {
            return;
        }
        if (AppUtils.hasNonBlankText(getFormulaBody())) {
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }
    }

    private void setEditing(boolean editing) {
        this.editing = editing;
    }

    private void clearEditing() {
        setEditing(false);
    }

    /**
     * Returns true when any of the three flags changes. Example: with all three true,
     * setAllowed(true, false, true) returns true, and a second identical call returns false.
     * openDialog reads the flags when it builds the dialog.
     */
    public boolean setAllowed(boolean allowRoll, boolean allowSave, boolean allowDelete) {
        boolean changed = ((this.allowRoll != allowRoll) || (this.allowSave != allowSave)) || this.allowDelete != allowDelete;
        this.allowRoll = allowRoll;
        this.allowSave = allowSave;
        this.allowDelete = allowDelete;
        return changed;
    }

    public boolean allowAll() {
        return setAllowed(true, true, true);
    }

    /**
     * true only makes the root VISIBLE; false hides it through setRootVisibleInternal.
     */
    public void setVisibleState(boolean visible, boolean smooth) {
        if (headless) {
            return;
        }
        if (!visible) {
            setRootVisibleInternal(smooth);
        } else {
            showRoot();
        }
    }

    private void showRoot() {
        if (headless) {
            return;
        }
        this.rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Only a found row replaces the state, and it is then marked as not edited because it matches
     * what is stored. The cursor is closed either way.
     */
    public void loadFormula(int id) {
        Cursor cursor = CharacterDatabase.getInstance(activity).getDiceFormula(id);
        if (cursor.moveToFirst()) {
            clearEditing();
            String formula = cursor.getString(cursor.getColumnIndex("Formula"));
            currentName = cursor.getString(cursor.getColumnIndex("Nome"));
            selectedId = id;
            setFormulaText(formula);
            updateCancelButton();
        }
        cursor.close();
    }

    private void openDialog() {
        dialogHelper.showDiceFragment(
                activity.getSupportFragmentManager(),
                currentFormula,
                database.getEdizioneByLivello(false, sourceType),
                allowRoll,
                allowSave,
                allowDelete);
    }

    /**
     * reset(false) clears the formula but keeps selectedId, so if no new formula is set before
     * saving, saveFormula takes its delete branch for that row. Code 14 then goes through
     * onValueSet to the listener.
     */
    private void startNewFormula() {
        setEditing(true);
        reset(false);
        onValueSet(14, null, null);
    }

    public void setFormulaAndEditing(DiceFormula formula, boolean editing) {
        setEditing(editing);
        setFormula(formula);
        updateCancelButton();
    }

    /**
     * A blank name fails at once. A name that differs from currentName counts as an edit; if
     * nothing is being edited, the call returns false without writing. With a stored row, a blank
     * formula deletes it (code 12, selectedId back to -1) and a non-blank one updates it (code
     * 11). Without a stored row, a non-blank formula goes to insertFormula and its id is kept
     * (code 10), while a blank one writes nothing. Each path past the edit check clears editing
     * and returns true.
     */
    public boolean saveFormula(String name) {
        String formula = getFormulaBody();

        if (!AppUtils.hasNonBlankText(name)) {
            AppUtils.logDebug("ERRORE DiceSelector: tentato salvataggio di una formula senza fornire un nome valido!");
            return false;
        }

        if (!name.equals(currentName)) {
            setEditing(true);
        }

        if (!isEditing()) {
            return false;
        }

        int id;
        if (selectedId != -1) {
            if (!AppUtils.hasNonBlankText(formula)) {
                deleteFormula(selectedId);
                if (listener != null) {
                    listener.onValueSet(12, selectedId, null);
                }
                selectedId = -1;
            } else {
                updateFormula(selectedId, name, formula);

                if (listener != null) {
                    listener.onValueSet(11, selectedId, null);
                }
            }
        } else {
            if (AppUtils.hasNonBlankText(formula)) {
                AppUtils.logDebug("Create nuova formula");
                id = insertFormula(name, formula);
                selectedId = id;
                if (listener != null) {
                    listener.onValueSet(10, id, null);
                }
            }
        }
        clearEditing();
        return true;
    }

    public void setTexts(String title, String subtitle, boolean optional) {
        applyTexts(title, subtitle, optional, true);
    }

    public void initTexts(boolean optional, boolean applyToViews) {
        applyTexts(activity.getString(singularTextRes), activity.getString(tapToConfigureRes), optional, applyToViews);
    }


    /**
     * A null title falls back to the last stored title, then to the singular-formula string; a
     * null subtitle falls back to the last stored subtitle, then to the tap-to-configure string.
     * With optional set, the optional string is appended after a space. The results are stored so
     * that reset can show them again.
     */
    private void applyTexts(String title, String subtitle, boolean optional, boolean applyToViews) {
        if (title == null) {
            title = formulaText;
            if (title == null) {
                title = activity.getString(singularTextRes);
            }
        }
        if (subtitle == null) {
            subtitle = nameText;
            if (subtitle == null) {
                subtitle = activity.getString(tapToConfigureRes);
            }
        }
        if (optional) {
            title = title + " " + activity.getString(optionalRes);
        }
        formulaText = title;
        nameText = subtitle;
        if (applyToViews) {
            showTexts(formulaText, nameText);
        }
    }

    public DiceFormula getFormula() {
        return currentFormula;
    }

    /**
     * Stores the raw selectedId, so -1 here means no stored row rather than no formula.
     */
    public PageData getState() {
        return new PageData(selectedId, getFormulaBody(), getFormulaText(), currentName, isEditing());
    }

    public View getView() {
        return rootView;
    }

    /**
     * filled true sets the root GONE, freeing its space; false sets it INVISIBLE, which keeps its
     * space in the layout.
     */
    private void setRootVisibleInternal(boolean filled) {
        if (headless) {
            return;
        }
        rootView.setVisibility(filled ? View.GONE : View.INVISIBLE);
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * clearFormula also drops selectedId; with false, the stored row id survives.
     */
    public void reset(boolean clearFormula) {
        currentFormula = null;
        if (clearFormula) {
            clearSelection();
        }
        updateCancelButton();
        showTexts(formulaText, nameText);
    }

    /**
     * Reads the formula text from getTitle, the editing flag from isRead and the name from getUrl.
     * An id of -2, the value getSelectedId gives for an unsaved formula, is turned back into -1.
     * With no formula body, only the subtitle view is refreshed.
     */
    public boolean restoreState(PageData data) {
        if (data == null) {
            return false;
        }

        setFormulaText(data.getTitle());
        setEditing(data.isRead());
        currentName = data.getUrl();

        selectedId = data.getId();
        if (selectedId == -2) {
            selectedId = -1;
        }

        if (!AppUtils.hasNonBlankText(getFormulaBody())) {
            showTexts(null, nameText);
        }
        updateCancelButton();
        return true;
    }

    public void clearSelection() {
        selectedId = -1;
    }

    /**
     * Returns the id after saving: the updated or newly kept id, or -1 after a delete.
     */
    public int onFormulaSaved(String name) {
        saveFormula(name);
        return selectedId;
    }

    /**
     * Returns -1 when there is no formula body, -2 when a formula exists but has no stored row,
     * and otherwise the stored id. Example: after loadFormula(5) and a new formula set through the
     * dialog, this still returns 5.
     */
    public int getSelectedId() {
        if (!AppUtils.hasNonBlankText(getFormulaBody())) {
            return -1;
        }
        if (selectedId == -1) {
            return -2;
        }
        return selectedId;
    }

    @Override
    public void onValueSet(int result, Integer formulaId, DiceFormula formula) {
        if (result == 13) {
            setEditing(true);
            setFormula(formula);
            updateCancelButton();
        }
        if (listener != null) {
            listener.onValueSet(result, formulaId, formula);
        }
    }


    private boolean headless = false;
}
