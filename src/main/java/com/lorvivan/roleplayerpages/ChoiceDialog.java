/*
 * Runs a two-option purchase dialog. The OK button reports choice 1 or 2 through notifyHost, and
 * dismissing the dialog reports 3. The class registers itself as its own
 * BaseDialog2.DialogListener and passes every lifecycle callback on to an optional outer listener.
 * The expected order is: showDialog stores that listener and shows the dialog, then onOverlayShown
 * binds the views before anything reads them. If the host activity reports a full purchase, option
 * one is locked; otherwise the message shows the product price.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

public class ChoiceDialog extends BaseDialog2 implements BaseDialog2.DialogListener {

    private RadioButton firstRadio;
    private RadioButton secondRadio;
    private TextView titleText;
    private TextView messageText;
    private View okButton;
    private View option1Container;
    private View option2Container;
    private View doneIcon;
    private DialogListener listener;

    /**
     * The second radio is tested first, so if both were somehow checked the result is 2. If
     * neither is checked, a snackbar asks for a choice and no result is sent.
     */
    private void confirmSelection() {
        int choice = 0;
        if (secondRadio.isChecked()) choice = 2;
        else if (firstRadio.isChecked()) choice = 1;
        else {
            showSnackbar(getString(R.string.error_choose_before_proceeding));
            return;
        }

        //return status
        notifyHost(choice, null);
    }

    /**
     * Each radio is unchecked by hand when the other is selected, so exactly one stays checked
     * after a tap on either container.
     */
    private void selectSecond() {
        secondRadio.setChecked(true);
        firstRadio.setChecked(false);
    }

    private void selectFirst() {
        firstRadio.setChecked(true);
        secondRadio.setChecked(false);
    }

    /**
     * Locks option one. Both radios are cleared, the done icon is shown where the first radio was,
     * and the first container is disabled and dimmed to 60% opacity. A disabled view does not run
     * its click listener, so selectFirst can no longer be reached by tapping.
     */
    private void showLockedState() {
        clearSelection();
        doneIcon.setVisibility(View.VISIBLE);
        firstRadio.setVisibility(View.INVISIBLE);
        option1Container.setEnabled(false);
        option1Container.setAlpha(0.6f);
    }

    /**
     * The host activity must be a BillingBaseActivity, or the cast throws ClassCastException. A
     * null or blank price is shown as empty text.
     */
    private void updateMessage() {
        if (((BillingBaseActivity) getActivity()).hasFullPurchase())
            showLockedState();
        else {
            String x = ((BillingBaseActivity) getActivity()).getProductPrice();
            if (!Utils.hasNonBlankText(x)) x = "";
            messageText.setText(x);
        }
    }

    /**
     * Must run before any method that touches the view fields; onOverlayShown calls it first.
     */
    private void bindViews(View view) {
        this.okButton = view.findViewById(R.id.btn_ok);
        this.option1Container = view.findViewById(R.id.rel_1);
        this.option2Container = view.findViewById(R.id.rel_2);
        this.firstRadio = (RadioButton) view.findViewById(R.id.rb1);
        this.secondRadio = (RadioButton) view.findViewById(R.id.rb2);
        this.titleText = (TextView) view.findViewById(R.id.txt1);
        this.messageText = (TextView) view.findViewById(R.id.txt2);
        this.doneIcon = view.findViewById(R.id.img1_1);

        //events
        option1Container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFirst();
            }
        });

        option2Container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSecond();
            }
        });


        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });
    }

    private void clearSelection() {
        firstRadio.setChecked(false);
        secondRadio.setChecked(false);
    }

    private void restoreState(Bundle old) {
    }

    @Override
    public void onOverlayShown(BaseDialog2 dialogFragment, Bundle old) {
        bindViews(dialogFragment.getView());
        updateMessage();

        //restore state
        if (old != null) restoreState(old);

        //attach listener
        if (this.listener != null)
            this.listener.onOverlayShown(dialogFragment, old);
    }

    @Override
    public void onResult(int result, Bundle extras, BaseDialog2 dialogFragment, Activity host) {
        //receives results, pass to listener
        if (this.listener != null)
            this.listener.onResult(result, extras, dialogFragment, host);
    }

    @Override
    public void onOverlayAttached(Activity context, BaseDialog2 dialogFragment) {
        if (this.listener != null)
            this.listener.onOverlayAttached(context, dialogFragment);
    }

    @Override
    public BaseDialog2 getOverlay() {
        // Returns null when no outer listener is set.
        return this.listener == null ? null : listener.getOverlay();
    }

    @Override
    public boolean onBackPressed() {
        // Without a listener this returns false, so the back press is not consumed here.
        return this.listener != null && listener.onBackPressed();
    }

    @Override
    public void onOverlayRestored(BaseDialog2 dialogFragment, Bundle x) {
        if (this.listener != null)
            listener.onOverlayRestored(dialogFragment, x);
    }

    @Override
    public Bundle getOverlayState() {
        Bundle state = this.listener == null ? null : listener.getOverlayState();
        // Never returns null: an empty Bundle replaces a missing listener or a null state.
        return state == null ? new Bundle() : state;
    }

    @Override
    public void onOverlayDismissed() {
        if (this.listener != null)
            listener.onOverlayDismissed();

        //call on result
        notifyHost(3, null);
    }

    /**
     * Retain-on-restore is turned off, and the fragment tag is the simple class name. The method
     * returns this so callers can keep a reference.
     */
    public ChoiceDialog showDialog(DialogListener listener, androidx.fragment.app.FragmentManager fm) {
        this.setRetainOnRestore(false);
        this.listener = listener;
        ChoiceDialog dialog = this;
        super.showDialog(dialog, R.style.MioDialog, R.layout.popup_purchase_handler,
                fm, this.getClass().getSimpleName(), false);
        return this;
    }
}
