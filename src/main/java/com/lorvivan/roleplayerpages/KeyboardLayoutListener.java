/*
 * Tracks the soft keyboard by watching global layout on the activity's decor view and measuring,
 * in dp, how much of the root view's height the visible frame does not cover. The first
 * measurement is the baseline. A rise of more than 10 dp over it counts as the keyboard showing:
 * the listener gets index 1, a chosen view is padded by the extra height and the app bar
 * collapses. A drop back gives index 2, clears the padding and allows the app bar to collapse
 * again. The constructor registers the listener, and unregisterLayoutListener detaches it. The
 * static helpers hide the keyboard for dialogs and views and log any exception instead of
 * throwing.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.appbar.AppBarLayout;

public class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private IndexCallback listener;
    private AppBarLayout appBarLayout;
    /**
     * -1 means not yet measured. The baseline covers space the frame never includes (bars and
     * insets), so later heights are compared against it.
     */
    private float keyboardBaseHeight = -1f, lastKeyboardHeight = -1f;
    private View decorView, paddingView;
    private boolean keyboardVisible = false, appBarCollapsible = true, skipPadding = false;

    /**
     * ALWAYS_HIDDEN keeps the keyboard closed when the dialog window gains focus.
     */
    public static void setKeyboardAdjustMode(Dialog d_) {
        try {
            if (d_ != null && d_.getWindow() != null) {
                d_.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        } catch (Exception e_) {
            Utils.logDebug("Catch su RPPKeyboardUtil #3: " + e_);
        }
    }

    public static void hideDialogKeyboard(Dialog d_) {
        try {
            // With no focused view there is no window token to hide from, so nothing is done.
            if (d_ != null && d_.getContext().getApplicationContext() != null && d_.getCurrentFocus() != null) {
                InputMethodManager m_ = (InputMethodManager) d_.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                m_.hideSoftInputFromWindow(d_.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e_) {
            Utils.logDebug("Catch su RPPKeyboardUtil #2: " + e_);
        }
    }

    public static void hideKeyboard(Context c_, View v_) {
        hideKeyboardAndFocus(c_, v_, true);
    }

    /**
     * When focusClear is true, focus is also cleared from the view after the keyboard is hidden.
     */
    public static void hideKeyboardAndFocus(Context c_, View v_, boolean focusClear) {
        if (c_ != null && v_ != null) {
            try {
                ((InputMethodManager) c_.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v_.getWindowToken(), 0);
                if (focusClear) {
                    v_.clearFocus();
                }
            } catch (Exception e_) {
                Utils.logDebug("Catch su RPPKeyboardUtil #1: " + e_);
            }
        }
    }

    /**
     * Must be called before the activity goes away, because the constructor registered this object
     * on the decor view's observer.
     */
    public void unregisterLayoutListener() {
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    public void registerLayoutListener() {
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * With skip set to true, only the listener callbacks fire; the padding and the app bar are
     * left as they are.
     */
    public KeyboardLayoutListener configure(IndexCallback listener2, boolean skip) {
        listener = listener2;
        skipPadding = skip;
        return this;
    }

    public KeyboardLayoutListener(Activity activity, View paddingView2, AppBarLayout appBar) {
        decorView = activity.getWindow().getDecorView();
        paddingView = paddingView2;
        appBarLayout = appBar;
        listener = null;
        registerLayoutListener();
    }

    @Override
    public void onGlobalLayout() {
        Rect r_ = new Rect();
        decorView.getWindowVisibleDisplayFrame(r_);
        // Hidden height in px is the root height minus the visible frame height. For example, 2000
        // px root with a 1200 px frame gives 800 px, which is then converted to dp.
        int diff_ = decorView.getRootView().getHeight() - (r_.bottom - r_.top);
        float currentKeyboardHeight = DisplayUtils.Density.pxToDp(diff_, decorView.getContext());

        // The first layout pass sets both the baseline and the last height, so the check below
        // returns without acting.
        if (keyboardBaseHeight == -1f) {
            keyboardBaseHeight = lastKeyboardHeight = currentKeyboardHeight;
        }

        // Layout passes that keep the same height are ignored, which stops the callbacks from
        // repeating.
        if (lastKeyboardHeight == currentKeyboardHeight) {
            return;
        }
        lastKeyboardHeight = currentKeyboardHeight;
        // Example: a 48 dp baseline and a 320 dp reading give 272 dp above the baseline, which is
        // more than 10. The padding then becomes dpToPx(272).
        if (currentKeyboardHeight - keyboardBaseHeight > 10) {
            keyboardVisible = true;
            if (listener != null) {
                listener.onIndexSelected(1);
            }
            if (skipPadding) {
                return;
            }
            if (paddingView != null) {
                // The padding is set again whenever the height changes while the keyboard is
                // shown, so it follows the keyboard as it resizes.
                paddingView.setPadding(0, 0, 0, (int) DisplayUtils.Density.dpToPx(currentKeyboardHeight - keyboardBaseHeight, decorView.getContext()));
            }
            // The app bar collapses only once per show; appBarCollapsible stays false until the
            // keyboard hides.
            if (appBarLayout != null && appBarCollapsible) {
                appBarCollapsible = false;
                appBarLayout.setExpanded(false);
            }
        } else if (keyboardVisible) {
            keyboardVisible = false;
            if (listener != null) {
                listener.onIndexSelected(2);
            }
            if (skipPadding) {
                return;
            }
            // The hide branch runs only after a show was detected, so small changes while hidden
            // do nothing.
            if (paddingView != null && paddingView.getPaddingBottom() != 0) {
                paddingView.setPadding(0, 0, 0, 0);
            }
            if (appBarLayout != null) {
                appBarCollapsible = true;
            }
        }
    }
}
