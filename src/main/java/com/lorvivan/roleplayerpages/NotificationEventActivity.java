/*
 * Handles a notification tap. The intent built by createIntent carries a serialized
 * NotificationEvent, which onCreate reads and dispatches. A required version above 180 shows an
 * update dialog that opens the store. Otherwise the event string picks the updater, the community
 * page, the store or the full purchase flow. Purchase outcomes come back through the
 * PurchaseListener callbacks, which close the activity.
 */
package com.lorvivan.roleplayerpages;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotificationEventActivity extends BillingBaseActivity implements BillingBaseActivity.PurchaseListener {

    private void showUpdateRequiredDialog() {
        // Mostra messaggio che c'e' un aggiornamento dell'app, vuoi aggiornare
        ConfirmDialog.showConfirmDialog(new ConfirmDialog.DialogListener() {
            @Override
            public boolean onDialogResult(int requestCode, int which, Bundle extra, Dialog dialog) {
                // Apri lo store
                openStoreSettings();
                return true;
            }
        }, this, getString(R.string.error_app_needs_update_title),
                getString(R.string.error_app_needs_update_store), getString(
                R.string.check_updates), R.style.Tasto_blu_pieno);
    }

    private void openUpdater() {
        RolePlayerActivity.openSettings(this, true);
        finish();
    }

    private void openStoreSettings() {
        SettingsActivity.openStore(this);
        finish();
    }

    /**
     * Null params or params without an event do nothing and leave the activity open; an unknown
     * event string falls out of the switch and finishes.
     */
    private void handleEvent(NotificationEvent notificationEventParams) {
        if (notificationEventParams != null) {
            if (notificationEventParams.hasEvent()) {
                // Check min version
                if (notificationEventParams.getMinVersion() > 180) {
                    // Mostra messaggio che c'e' un aggiornamento dell'app, vuoi aggiornare
                    showUpdateRequiredDialog();
                } else { // Controlla l'evento
                    switch (notificationEventParams.getEvent()) {
                        case "evento_notifica_settings_updater":
                            // Apri l'updater nelle impostazioni
                            openUpdater();
                            break;
                        case "evento_notifica_community":
                            // Apri la pagina della community
                            SettingsActivity.openCommunity(this);
                            break;
                        case "evento_notifica_store":
                            // Apri lo store
                            openStoreSettings();
                            // Returns instead of breaking because openStoreSettings already
                            // finishes; the purchase case also returns, staying open until a
                            // purchase callback closes it.
                            return;
                        case "evento_notifica_purchase_full":
                            // Apri la pagina del'acquisto
                            initFragment();
                            return;
                    }
                    // Chiudi l'attivity
                    finish();
                }
            }
        }
    }

    /**
     * Any failure, such as missing extras or an object of another type, yields null, which
     * handleEvent ignores.
     */
    private NotificationEvent readParams() {
        try {
            NotificationEvent params = (NotificationEvent) getIntent().getExtras().getSerializable("NotificationEventParams");
            return params;
        } catch (Exception e) {
            return null;
        }

    }

    public static Intent createIntent(Context context, NotificationEvent notificationEventParams) {
        Intent intent = new Intent(context, NotificationEventActivity.class);
        // Consente di aprire un activity con un task separato
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("NotificationEventParams", notificationEventParams);
        return intent;
    }

    @Override
    public void onRestoreFinished() {

    }

    @Override
    public void onSetupFailed() {

    }

    @Override
    public void onFullPurchaseChanged(boolean fullPurchaseDone) {
        // Only a completed full purchase closes; false leaves the screen open.
        if (fullPurchaseDone) {
            // Purchase done, exit.
            finish();
        }
    }

    @Override
    public void onPurchaseFailed() {
        // Purchase failed, exit.
        finish();
    }

    @Override
    public void onBillingReady() {

    }

    @Override
    public void onPurchaseSuccess() {
        // Purchase done, exit.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register as listener
        setListener(this);
        // Legge l'intent
        super.onCreate(savedInstanceState);
        // Runs on every creation, so a recreated activity dispatches the same event again.
        handleEvent(readParams());
    }
}
