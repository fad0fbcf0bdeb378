/*
 * Dialog that hosts a DicePanel for composing a dice formula, with save and clear buttons shown
 * only while the formula text is non-blank. showQuickCreate stores the settings and listener, then
 * shows the dialog and passes itself to showDialog. onOverlayShown then binds the buttons, builds
 * the panel from those settings, loads the initial formula and finally forwards to the listener.
 * The other listener methods forward to that listener when it is set, and saving reports result
 * code 1 before dismissing.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class DiceQuickCreateDialog extends BaseDialog2 implements BaseDialog2.DialogListener {
    /**
     * Host listener. When it is null, getOverlay returns null, onBackPressed returns false and
     * getOverlayState returns an empty Bundle.
     */
    private DialogListener callback;

    private DicePanel dicePanel;
    private int maxValue;
    private boolean showHistory;
    private boolean allowZero;
    private boolean hideHint;

    /**
     * Formula loaded when the panel is built; null makes the panel start a new formula instead.
     */
    private DiceFormula initialSet = null;

    private View saveButton;
    private View clearButton;

    /**
     * Notifies the host with code 1 and no data, hides the dialog, and clears the dirty flag
     * before dismissing.
     */
    private void onSaveClicked() {
        notifyHost(1, null);
        AppUtils.hideDialog(getDialog());
        setDirty(false);
        dismiss();
    }

    /**
     * A true argument hides both buttons whatever the text; false shows both only when the panel's
     * formula text is non-blank. Clear uses INVISIBLE rather than GONE, so it keeps its layout
     * space while save collapses.
     */
    private void updateButtons(boolean showAlways) {
        if (showAlways) {
            saveButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.INVISIBLE);
        } else if (AppUtils.hasNonBlankText(dicePanel.getFormulaText(false))) {
            saveButton.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.VISIBLE);
        } else {
            saveButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.INVISIBLE);
        }
    }

    static void handleClearClick(DiceQuickCreateDialog f) {
        f.clearDice();
    }

    static void handleSaveClick(DiceQuickCreateDialog f) {
        f.onSaveClicked();
    }

    static void handleVisibility(DiceQuickCreateDialog f, boolean hide) {
        f.updateButtons(hide);
    }

    private void bindButtons(View targetView) {
        saveButton = targetView.findViewById(R.id.btn_save);
        clearButton = targetView.findViewById(R.id.btn_clear);
    }

    private void initHooks() {
    }

    private void restoreState(Bundle b) {
    }


    private void clearDice() {
        dicePanel.resetPanel();
        setDirty(false);
    }

    @Override
    public void onOverlayShown(BaseDialog2 f, Bundle savedInstanceState) {
        // Buttons must be bound before the click listeners below are attached, or those calls
        // would hit null fields.
        bindButtons(f.getView());
        initHooks();
        createOverlay();
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        // Panel event codes: 21 hides both buttons, and 22 and 24 refresh them from the formula
        // text. 23 first marks the dialog dirty and, having no break, falls through to the same
        // refresh.
        dicePanel = new DicePanel(getAppCompatActivity(), maxValue, new ValueCallback() {
            @Override
            public void onValueSet(int pc, Integer id, DiceFormula dicePack) {
                switch (pc) {
                    case 21:
                        handleVisibility(DiceQuickCreateDialog.this, true);
                        break;

                    case 23:
                        markDirty();
                    case 22:
                    case 24:
                        handleVisibility(DiceQuickCreateDialog.this, false);
                        break;
                }
            }
        },
        getDialog(), false, getString(R.string.dice_hint_quick), true, showHistory, allowZero, hideHint, true);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSaveClick(DiceQuickCreateDialog.this);
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClearClick(DiceQuickCreateDialog.this);
            }
        });
        // With no initial formula, newFormula(null) starts an empty one.
        if (initialSet != null) {
            dicePanel.setFormula(initialSet, true);
        } else {
            dicePanel.newFormula(null);
        }
        // Syncs the buttons with whatever formula was just loaded.
        updateButtons(false);
        AppUtils.closeDialog(getDialog());
        // The listener is told last, after the panel and buttons are ready.
        if (callback != null) {
            callback.onOverlayShown(f, savedInstanceState);
        }
    }

    @Override
    public void onResult(int resultCode, Bundle data, BaseDialog2 dialog, Activity activity) {
        if (callback != null) {
            callback.onResult(resultCode, data, dialog, activity);
        }
    }

    @Override
    public void onOverlayAttached(Activity activity, BaseDialog2 f) {
        if (callback != null) {
            callback.onOverlayAttached(activity, f);
        }
    }

    @Override
    public BaseDialog2 getOverlay() {
        if (callback != null) {
            return callback.getOverlay();
        }
        return null;
    }

    @Override
    public boolean onBackPressed() {
        if (callback != null) {
            return callback.onBackPressed();
        }
        return false;
    }

    @Override
    public void onOverlayRestored(BaseDialog2 f, Bundle data) {
        if (callback != null) {
            callback.onOverlayRestored(f, data);
        }
    }

    /**
     * Never returns null: falls back to a new empty Bundle when there is no listener or the
     * listener returns null.
     */
    @Override
    public Bundle getOverlayState() {
        Bundle b = null;
        if (callback != null) {
            b = callback.getOverlayState();
        }
        if (b == null) {
            b = new Bundle();
        }
        return b;
    }

    @Override
    public void onOverlayDismissed() {
        if (callback != null) {
            callback.onOverlayDismissed();
        }
    }

    /**
     * Valid only after onOverlayShown has built the panel; before that dicePanel is null.
     */
    public DiceFormula getDiceSet() {
        return dicePanel.getFormula(true);
    }

    /**
     * All settings are stored before showDialog because onOverlayShown reads them when it builds
     * the panel. Returns this for chaining.
     */
    public DiceQuickCreateDialog showQuickCreate(DialogListener callback, androidx.fragment.app.FragmentManager fm, DiceFormula initial, int maxValue, boolean showHistory, boolean allowZero, boolean hideHint) {
        setRetainOnRestore(true);
        this.callback = callback;
        this.maxValue = maxValue;
        this.showHistory = showHistory;
        this.allowZero = allowZero;
        this.hideHint = hideHint;

        this.initialSet = initial;
        super.showDialog(this, R.style.MioDialog, R.layout.popup_dice_quick_create_set, fm, getClass().getSimpleName(), false);
        return this;
    }

}
