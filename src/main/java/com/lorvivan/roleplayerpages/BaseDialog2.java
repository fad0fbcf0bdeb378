/*
 * A dialog fragment base class that shows a layout for a host listener and manages three extra
 * pieces: a discard-changes overlay, an info banner, and an action mode drawn on the dialog's
 * toolbar. showDialogInternal stores the host and layout, commits the fragment, runs the
 * transaction at once, looks up the toolbar and info views, and reports attach and show to the
 * host. The dirty flag is kept only in the overlay's locked state: the watch helpers lock it on
 * the first edit, and back presses and window touches go through handleBack. startMode holds the
 * action-mode state, and retainOnRestore decides whether a recreated dialog is rebuilt from saved
 * state or dismissed.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class BaseDialog2 extends androidx.fragment.app.DialogFragment {
    /**
     * Set by showDialogInternal. It receives every life-cycle callback and is consulted first on
     * back presses.
     */
    private DialogListener host;
    /**
     * The layout that onCreateView inflates. showDialogInternal sets it before adding the
     * fragment, so it must be set before the view is created.
     */
    private int contentLayoutId;

    /**
     * When true, onActivityCreated rebuilds a recreated dialog from saved state. When false, it
     * dismisses the dialog. onDestroyView also reads it.
     */
    private boolean retainOnRestore = false;
    /**
     * Passed to setRetainInstance in showDialogInternal. A retained instance keeps fields such as
     * overlay across recreation.
     */
    private boolean cancelable = true;
    /**
     * When true, showDialogInternal shows this dialog even if the host's current dialog is already
     * showing.
     */
    private boolean allowReshow = false;
    /**
     * Decides whether AchievementsEngine popups are reconfigured on show and on dismiss.
     */
    private boolean manageWindow = true;
    /**
     * The discard-changes panel. It stays null until one of the createOverlay methods runs, and
     * its locked state is the dialog's dirty flag.
     */
    public OverlayPanel overlay = null;
    /**
     * Action-mode state: 0 is closed, 1 is opening or closing, and 2 is fully shown.
     */
    private byte startMode = 0;

    /**
     * Found by initViews and null when the layout has no info_container. In that case
     * showInfoMessage does nothing.
     */
    private View infoContainer;
    /**
     * The toolbar's navigation icon from before action mode, put back when action mode closes.
     */
    private Drawable savedNavIcon;

    private TextView infoText;
    private Button fullButton, emptyButton;

    /**
     * The toolbar's visibility from before action mode. VISIBLE means it is restyled on close; any
     * other value means it is hidden again through closeActionMode.
     */
    private int savedVisibility = View.VISIBLE;
    /**
     * True while the banner animates in or out. It makes hideInfoAnimated return false instead of
     * starting a second animation.
     */
    private boolean infoAnimating = false;

    public FabController extraOverlay = null;

    /**
     * Found by initViews. While it is null, startActionMode refuses to start.
     */
    private ToolbarCustom toolbar;
    public interface ActionMarker {}
    /**
     * The styling wrapper that startActionMode builds around the caller's callback. It is cleared
     * at the start of onDestroyActionMode.
     */
    private ActionModeCallback actionModeCallback;


    /* Custom Button click listener */
    interface ButtonListener {
        /**
         * showInfoMessage sends action 1 for the second (empty) button and 2 for the first (full)
         * button, with null extras.
         */
        void onButtonClick(int action, Bundle extras);
    }

    /**
     * Receives a dialog's life cycle: its content set up, results, attach, restore, dismissal,
     * the state to save and back presses.
     */
    public interface DialogListener {
        BaseDialog2 getOverlay();
        boolean onBackPressed();
        void onOverlayAttached(Activity activity, BaseDialog2 dialog);
        void onOverlayRestored(BaseDialog2 dialog, Bundle savedContent);
        void onOverlayDismissed();
        Bundle getOverlayState();
        void onOverlayShown(BaseDialog2 dialog, Bundle savedContent);
        void onResult(int id, Bundle args, BaseDialog2 dialog, Activity activity);
    }

    /** The same listener under the name some dialogs use for the one that shows them. */
    public interface Host extends DialogListener {}

    /**
     * startActionMode wraps an implementation of this interface, so the caller only fills and
     * handles the menu while this class styles the toolbar.
     */
    public interface ActionModeCallback {
        void onDestroyActionMode(ToolbarCustom toolbar, boolean animate);
        boolean onCreateActionMode(ToolbarCustom toolbar, Menu menu);
        boolean onPrepareActionMode(ToolbarCustom toolbar, Menu menu);
        boolean onActionItemClicked(ToolbarCustom toolbar, MenuItem item);
    }

    /* Actions */
    public BaseDialog2 clearOverlay() {
        if(overlay != null) overlay.hide(true);
        // Runs while overlay is still set, so the lock is released before the reference is
        // dropped.
        setDirty(false);
        overlay = null;
        return this;
    }

    public BaseDialog2 createOverlay() { return createOverlayWithListener(null); }

    public BaseDialog2 createOverlayWithListener(View.OnClickListener listener) {
        return createOverlayFull(null,null, null, null, listener);
    }

    /**
     * The panel is built over getView(), so this must run after the view exists. The durations are
     * passed on even when null, and the method returns this for chaining.
     */
    public BaseDialog2 createOverlayFull(String title, String text, Integer speedIn, Integer speedOut, View.OnClickListener listener) {
        // With no listener, a click on the overlay calls dismiss().
        if(listener == null) listener = view -> dismiss();
        overlay = new OverlayPanel(getContext(), getView(), listener);
        if(title!=null) overlay.setTitleText(title);
        if(text!=null) overlay.setBodyText(text);
        overlay.setDurations(speedIn, speedOut);
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Styles the dialog window before the content is inflated. Any failure is only logged.
        configureWindow();
        return inflater.inflate(contentLayoutId, container);
    }

    public AppCompatActivity getAppCompatActivity() {
        return (AppCompatActivity)getActivity();
    }

    @Override
    public void onDestroyView() {
        //Tolgo i listeners
        if(getDialog() != null && getRetainInstance() && retainOnRestore) getDialog().setOnDismissListener(null);

        super.onDestroyView();
    }

    public BaseDialog2 self() { return this; }
    public RolePlayerActivity getDialogActivity() {
        return (RolePlayerActivity)getActivity();
    }

    /**
     * Returns true when a hide starts. The view turns GONE only after the delay returned by
     * animateView, and errors at that point are ignored.
     */
    public boolean hideInfoAnimated() {
        if(!infoAnimating && infoContainer.getVisibility()!=View.GONE) {
            int delay;
            infoAnimating = true;
            delay = AppUtils.animateView(getContext(), infoContainer, R.anim.exit_disappear_to_bottom_half);
            new Handler().postDelayed(() -> {
                try {
                    infoAnimating = false;
                    infoContainer.setVisibility(View.GONE);
                } catch (Exception e) { /*no-op*/}
            }, delay);
            return true;
        }
        return false;
    }

    /**
     * Runs only in state 2, re-running the prepare step on the toolbar's current menu.
     */
    public void refreshActionMenu() {
        if(isActionModeShown()) actionModeCallback.onPrepareActionMode(toolbar, toolbar.getMenu());
    }

    public boolean isActionModeShown() { return startMode == 2; }  //attualmente action mode è sicuramente aperta ed in esecuzione
    public boolean isActionModeOpen() { return startMode != 0; }    //action mode è attualmente aperta (o quasi) nel caso se ne parli

    /* Create and launch convenience actions */
    public boolean isShowing2() { return getDialog()!= null && getDialog().isShowing(); }
    public void showSnackbarFull(View.OnClickListener actionListener, String message, String actionLabel, int resTtsLabel, int resTtsButton, int duration) {
        //crea snackbar se il fragment non è killato
        if(getDialog()!= null && getDialog().isShowing()) AppUtils.showDialogSnackbar(getDialog(), message, resTtsLabel, resTtsButton, actionLabel, duration, actionListener, true);
    }

    /**
     * Passes zero for both announcement resources and for the duration, and no action.
     */
    public void showSnackbar(String message) { showSnackbarFull(null, message, null,0,0,0); }
    public void showSnackbarWithOptions(String message, int resTtsLabel, int resTtsButton) { showSnackbarFull(null, message, null, resTtsLabel, resTtsButton,0); }

    /**
     * Forwards the result together with this dialog and its activity. Without a host it does
     * nothing.
     */
    public void notifyHost(int id, Bundle extras) {
        if(host!=null) host.onResult(id, extras, this, getActivity());
    }

    //CUSTOM METHODS
    public BaseDialog2 showDialog(DialogListener host, int theme, int layoutId, androidx.fragment.app.FragmentManager fragmentManager, String tag, boolean show) {
        // This entry point always lets the dialog manage AchievementsEngine popups.
        return showDialogInternal(host, theme, layoutId, fragmentManager, tag, show, true);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // saveContent may return null. A Bundle is created only when the overlay has state to add.
        // These keys must match the ones read back in onActivityCreated.
        Bundle customContainers = host.getOverlayState();
        if(overlay != null) {
            if(customContainers==null) customContainers = new Bundle();
            // Saves the dirty flag. onActivityCreated restores it through setDirty.
            customContainers.putBoolean("overlay_leave_without_saving_changes", overlay.isBlocked());
            customContainers.putString("overlay_leave_without_saving_title", overlay.getTitleText());
            customContainers.putString("overlay_leave_without_saving_text", overlay.getBodyText());
            // onActivityCreated reads this list as index 0 (in) and index 1 (out).
            customContainers.putIntegerArrayList("overlay_leave_without_saving_anim", overlay.getDurations());
        }

        //Dopo aggiungo il bundle
        outState.putBundle("contenuti_custom", customContainers);
        super.onSaveInstanceState(outState);
    }

    public BaseDialog2 showDialogInternal(DialogListener host, int theme, int layoutId, androidx.fragment.app.FragmentManager fragmentManager, String tag, boolean show, boolean manageWindow) {
        // Returns this without showing when the host's current dialog is already showing, unless
        // allowReshow is set or there is no host.
        if(allowReshow || host==null || host.getOverlay() == null || !host.getOverlay().isShowing2()) {
            contentLayoutId = layoutId;
            this.host = host;

            // Style 0 is the normal dialog style, with the caller's theme.
            setStyle(0, theme);
            setRetainInstance(cancelable);
            setShowsDialog(true);

            // showFragment commits asynchronously and allows state loss, while showNow commits
            // synchronously.
            if(show) showFragment(fragmentManager, tag); else showNow(fragmentManager, tag);
            // executePendingTransactions() is called before attach and initViews, and initViews returns early while getDialog()
            // is null.
            fragmentManager.executePendingTransactions();
            if(host != null) host.onOverlayAttached(getActivity(), this);
            initViews();
            // Stored only after the show, and read later by onDismiss.
            this.manageWindow =  manageWindow;
            if(manageWindow) AchievementsEngine.configurePopups(getActivity(), getView());
            // A fresh show passes no saved content; onActivityCreated passes the restored bundle instead.
            if(host != null) host.onOverlayShown(this, null);
        }
        return this;
    }



    /**
     * Must be set before the activity is recreated to have an effect. Returns this for chaining.
     */
    public BaseDialog2 setRetainOnRestore(boolean retainOnRestore) {
        this.retainOnRestore = retainOnRestore;
        return this;
    }

    /**
     * Only the first change marks the dialog dirty, because the listener removes itself. It also
     * replaces any listener already on the box.
     */
    public void watchCheckBox(CompoundButton checkBox) { checkBox.setOnCheckedChangeListener((compoundButton, b) -> {setDirty(true); checkBox.setOnCheckedChangeListener(null);}); }
    public void watchEditText(final EditText editText) { editText.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {/*no-op*/}
        // The watcher removes itself after the first change, so later edits and programmatic
        // setText calls do not call setDirty again.
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {setDirty(true); editText.removeTextChangedListener(this);}
        @Override public void afterTextChanged(Editable s) {/*no-op*/}
    });}
    public void watchSpinner(AutoCompleteSpinner spinner) {watchSpinnerDelayed(spinner, true);}

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back handling order: the host may consume the press first, then an open action mode is
        // closed, and otherwise handleBack decides. Returning true means the press is consumed.
        return new BackAwareDialog(getActivity(), getTheme(), () -> {
            if(host.onBackPressed()) return true;
            if(isActionModeOpen()) {finishActionMode(false); return true; }
            return handleBack();
        });
    }

    public void watchSpinnerDelayed(AutoCompleteSpinner spinner, boolean delayed) {
        int delay = 0;
        // With the delay, the listener is attached after 400 ms, so item clicks before then do not
        // mark the dialog dirty.
        if(delayed) delay = 400;

        new Handler().postDelayed(() -> {
                try {
                    spinner.setOnItemClickListener((adapterView, view, position, id) -> {
                        setDirty(true);
                        spinner.setOnItemClickListener(null);
                    });
                } catch(Exception e) { /*no-op*/}
        }, delay);
    }

    public void markDirty() { setDirty(true); }
    /**
     * Without an overlay there is nowhere to store the flag, so the call has no effect.
     */
    public void setDirty(boolean isDirty) { if(overlay != null) overlay.setLocked(isDirty); }

    public BaseDialog2 setRetainState(boolean retain) {
        // Despite its name, this method sets only whether the dialog can be cancelled.
        setCancelable(retain);
        return this;
    }

    /**
     * Shows the banner, sets its text, calls AppUtils.hideDialog, and makes a tap anywhere on the
     * banner hide it. Each button appears only when its text is non-null. For example,
     * showInfoWithOk(text, true) shows only the empty button, which reports action 1 to a null
     * listener.
     */
    public void showInfoMessage(String text, String buttonText, String buttonText2, final ButtonListener listener) {
        if(infoContainer == null) return;
        infoContainer.setVisibility(View.VISIBLE);
        infoText.setText(text);
        int delay;
        AppUtils.hideDialog(getDialog());

        //Set up: Info message con click listener per rimuoverla
        infoContainer.setOnClickListener(view -> hideInfoAnimated());

        //Set up bottoniera, click listeners disabilitati di default per visibility gone

        if(buttonText2 != null) {
            emptyButton.setVisibility(View.VISIBLE);
            emptyButton.setText(buttonText2);
            emptyButton.setOnClickListener(view -> {
                hideInfoAnimated();
                if (listener != null) listener.onButtonClick(1, null);
            });
        } else emptyButton.setVisibility(View.GONE);

        if(buttonText != null) {
            fullButton.setVisibility(View.VISIBLE);
            fullButton.setText(buttonText);
            fullButton.setOnClickListener(view -> {
                hideInfoAnimated();
                if (listener != null) listener.onButtonClick(2, null);
            });
        } else fullButton.setVisibility(View.GONE);

        //parte effettiva di comparsa view
        infoAnimating = true;
        delay = AppUtils.animateView(getContext(), infoContainer, R.anim.enter_appear_from_bottom_half);
        new Handler().postDelayed(() -> {
            infoAnimating = false;
        }, delay);
    }


    /* Menu item click listener */

    /* Info container methods */
    public void showInfoWithOk(String text, boolean hasOk) {
        // The OK label goes in the second (empty) button slot.
        if (hasOk) {
            showInfoMessage(text, null, getString(R.string.ok_got_it), null);
        } else {
            showInfoMessage(text, null, null, null);
        }
    }

    /**
     * Show and set listeners for custom actionMode.
     *
     */
    public void startActionMode(final ActionModeCallback callback) {
        // Refuses, with a log, while any state other than 0 is set or when there is no toolbar.
        if(isActionModeOpen()) {
            AppUtils.logDebug("Action mode già aperta");
            return;
        }
        if(toolbar == null) {
            AppUtils.logDebug("Nessuna toolbar nel dialog");
            return;
        }
        actionModeCallback = new ActionModeCallback() {
            @Override
            public void onDestroyActionMode(ToolbarCustom toolbar, boolean animate) {
                // Moves to state 1 and clears the field before calling the caller's callback, so a
                // nested finishActionMode call does nothing.
                startMode = 1;
                actionModeCallback = null;
                callback.onDestroyActionMode(toolbar, animate);

                try {
                    // A toolbar that was visible before is only restyled back, with theme colours
                    // and the saved icon. A hidden one is faded out by closeActionMode.
                    if(savedVisibility == View.VISIBLE) {
                        startMode = 0;
                        toolbar.setNavigationIcon(savedNavIcon);
                        toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), AppUtils.getAttrResourceId(getContext(), R.attr.cardBackgroundColor, 0)));
                        toolbar.setTitleTextColor(ContextCompat.getColor(getContext(), AppUtils.getAttrResourceId(getContext(), R.attr.mio_attr_text_color_disabilitabile, 0)));
                        toolbar.setSubtitleTextColor(ContextCompat.getColor(getContext(), AppUtils.getAttrResourceId(getContext(), R.attr.mio_attr_text_color_disabilitabile, 0)));
                        refreshActionMenu();
                    } else closeActionMode(animate);
                } catch (Exception e) {
                    AppUtils.logDebug("actionMode closed dentro a catch");
                    // Forcing state 0 lets action mode open again after a failed restore.
                    startMode = 0;
                }
            }

            @Override
            public boolean onCreateActionMode(ToolbarCustom toolbar, Menu menu) {
                startMode = 1;
                // The visibility and icon must be read before the restyle below changes them.
                savedVisibility = toolbar.getVisibility();
                savedNavIcon = toolbar.getNavigationIcon();
                if (menu != null) menu.clear();
                callback.onCreateActionMode(toolbar, menu);

                //esecuzione stile
                toolbar.setCustomIconMode(true);
                toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.miocol_chiarissimo_nero));
                toolbar.setNavigationIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_back_white_48dp));
                toolbar.setTitleTextColor(ContextCompat.getColor(getContext(), R.color.miocol_scritteBianche));
                toolbar.setSubtitleTextColor(ContextCompat.getColor(getContext(), R.color.miocol_scritteBianche));
                toolbar.setVisibility(View.VISIBLE);

                //later
                int delay = 0;
                // A hidden toolbar fades in and state 2 waits for the animation. Otherwise the
                // delay is 0 and state 2 is set on the next handler run, so isActionModeShown is
                // still false right after startActionMode returns.
                if(savedVisibility!=View.VISIBLE) delay = AppUtils.animateView(getContext(), toolbar, R.anim.enter_alpha);
                new Handler().postDelayed(() -> startMode = 2, delay);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ToolbarCustom toolbar, Menu menu) {
                return callback.onPrepareActionMode(toolbar, menu);
            }
            @Override
            public boolean onActionItemClicked(ToolbarCustom toolbar, MenuItem item) {
                return callback.onActionItemClicked(toolbar, item);
            }
        };

        //action all'apertura della action mode
        actionModeCallback.onCreateActionMode(toolbar, toolbar.getMenu());
        actionModeCallback.onPrepareActionMode(toolbar, toolbar.getMenu());
        toolbar.setOnMenuItemClickListener(createMenuItemListener());
        toolbar.setNavigationOnClickListener(createNavigationListener());
    }

    /**
     * Closes current CAB (Custom Action Bar).
     *
     * @param animate True if to animate the functionality.
     */
    public void finishActionMode(boolean animate) {
        // Acts only in state 2, so calls made while opening or closing are ignored.
        if(isActionModeShown() && actionModeCallback != null) {
            actionModeCallback.onDestroyActionMode(toolbar, animate);
        }
    }

    public boolean hideOverlayIfVisible() {
        // A blocked overlay means unsaved changes. Toggling it consumes the event instead of
        // letting the dialog close.
        if(overlay != null && overlay.isBlocked()) {
            overlay.toggle();
            return true;
        }
        return false;
    }


    //BASE EVENTS

    private void initViews() {
        // Returns early until the dialog exists. It is called after the transaction has run and
        // again on restore.
        if(getDialog() == null) return;
        toolbar = getDialog().findViewById(R.id.toolbar);
        infoContainer = getDialog().findViewById(R.id.info_container);
        if(infoContainer != null) {
            infoText = infoContainer.findViewById(R.id.info_text);
            fullButton = infoContainer.findViewById(R.id.info_btn_red_full);
            emptyButton = infoContainer.findViewById(R.id.info_btn_blue_empty);
        }
    }

    @Override
    public void onActivityCreated(Bundle inState) {
        // setShowsDialog gets false only when the dialog is recreated from saved state without
        // retainOnRestore, the case handled by dismiss() below.
        setShowsDialog(inState == null || this.retainOnRestore);
        super.onActivityCreated(inState);

        // Restore order: views, action mode, attach, show with the saved bundle, overlay rebuild,
        // and then onOverlayRestored.
        if(retainOnRestore && inState != null && host != null ) {
            initViews();
            finishActionMode(false);

            host.onOverlayAttached(getActivity(), this);

            //Da adesso in poi gestisco i bundle e gli eventuali overlays
            Bundle customContainers = inState.getBundle("contenuti_custom");
            host.onOverlayShown(this, customContainers);
            // overlay is non-null here only when the retained instance kept the field. The panel
            // is then rebuilt over the new view. For example, saved durations [300, 200] give 300
            // for speedIn and 200 for speedOut.
            if(overlay!=null) {
                ArrayList<Integer> durations = customContainers.getIntegerArrayList("overlay_leave_without_saving_anim");
                createOverlayFull(customContainers.getString("overlay_leave_without_saving_title"), customContainers.getString("overlay_leave_without_saving_text"), durations.get(0), durations.get(1), null);
                setDirty(customContainers.getBoolean("overlay_leave_without_saving_changes", false));
            }
            host.onOverlayRestored(this, customContainers);
        } else if(!retainOnRestore && inState != null) {
            try {
                // Without retention, a recreated dialog calls dismiss(). Errors are ignored.
                dismiss();
            } catch (Exception e) {/*no-op*/}
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // After the base dismiss, action mode is closed without animation, popups are reset for
        // the activity, and the host is told.
        super.onDismiss(dialog);
        finishActionMode(false);
        if(manageWindow) AchievementsEngine.configurePopupsForActivity(getActivity());
        host.onOverlayDismissed();
    }

    private void configureWindow() {
        try{
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Any ACTION_DOWN that reaches the decor view goes through handleBack and is consumed.
            // Together with the line below, this makes an outside tap act like back.
            getDialog().getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        handleBack();
                        return true;
                    }
                    return false;
                }
            });
            getDialog().setCanceledOnTouchOutside(false);
        } catch(Exception e) {
            AppUtils.logDebug("DialogEngineFragment CATCH su OnCreateView getWindow() eccetera: " + e.getMessage());
        }
    }

    private Toolbar.OnMenuItemClickListener createMenuItemListener() {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every item click is reported as handled, even when no action mode is open.
                if(isActionModeOpen() && actionModeCallback != null) actionModeCallback.onActionItemClicked(toolbar, item);
                return true;
            }
        };
    }

    private View.OnClickListener createNavigationListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finishActionMode also requires state 2, so a tap while the mode is opening does
                // nothing.
                if(isActionModeOpen()) finishActionMode(true);
            }
        };
    }

    private void showFragment(androidx.fragment.app.FragmentManager fragmentManager, String tag) {
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, tag);
        // The commit runs later, which is why showDialogInternal calls executePendingTransactions.
        transaction.commitAllowingStateLoss();
    }

    //DISMISS + BACKGROUND CLICK + BACKBUTTON CLICK:
    //chiude l'overlay se bloccato, altrimenti chiude la dialog
    private boolean handleBack() {
        // Returns true only when the overlay consumed the event. After calling dismiss() it returns
        // false.
        if(!hideOverlayIfVisible()) dismiss(); else return true;
        return false;
    }








    private void closeActionMode(boolean animate) {
        int delay = 0;

        // State 1 lasts until the fade ends. When animate is false or the delay is 0, the toolbar
        // is reset immediately.
        if(animate) delay = AppUtils.animateView(getContext(), toolbar, R.anim.exit_alpha);
        if(delay > 0) new Handler().postDelayed(() -> {
            AppUtils.logDebug("actionMode closed dopo animazione");
            startMode = 0;
            toolbar.setVisibility(savedVisibility);
        }, delay);
        else {
            AppUtils.logDebug("actionMode closed senza animazione");
            startMode = 0;
            toolbar.setVisibility(savedVisibility);
        }


    }



}
