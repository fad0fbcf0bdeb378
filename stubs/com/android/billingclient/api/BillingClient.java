/*
 * Stand-in for Google Play Billing's BillingClient (the Play Store billing service exists only on
 * a device). It connects at once and describes every product asked for, but sells nothing: a
 * purchase flow ends as if the buyer closed the store's sheet, so it always answers unpaid and a
 * purchase exists only after a test's own call to addTestPurchase. Answers are posted to the main
 * looper, as the real client delivers them.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final List<Purchase> purchases = new ArrayList<>();

    private boolean connected;
    private final PurchasesUpdatedListener purchasesListener;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /** Test hook: records an unacknowledged, purchased item; nothing in the app calls this. */
    public static synchronized Purchase addTestPurchase(String sku) {
        Purchase purchase = new Purchase(sku, "test-token-" + (purchases.size() + 1));
        purchases.add(purchase);
        return purchase;
    }

    /** Test hook: forgets every purchase, back to unpaid. */
    public static synchronized void clearTestPurchases() {
        purchases.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        connected = false;
    }

    /** The stand-in store describes each product asked for, at one sample price. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        BillingResult result = result(BillingResponseCode.OK);
        List<SkuDetails> details = new ArrayList<>();
        if (connected) {
            for (String sku : params.getSkus()) details.add(new SkuDetails(sku, "\u20ac4.99"));
        }
        post(() -> listener.onSkuDetailsResponse(result, details));
    }

    /** The flow starts, and the buyer leaves it without paying: no purchase is made. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = result(BillingResponseCode.OK);
        if (result.getResponseCode() == BillingResponseCode.OK && purchasesListener != null) {
            post(() -> purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        }
        return result;
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        BillingResult result = result(BillingResponseCode.OK);
        List<Purchase> owned;
        synchronized (BillingClient.class) {
            owned = new ArrayList<>(connected ? purchases : new ArrayList<>());
        }
        post(() -> listener.onQueryPurchasesResponse(result, owned));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = find(params.getPurchaseToken());
        if (purchase != null) purchase.acknowledged = true;
        BillingResult result = result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = find(params.getPurchaseToken());
        synchronized (BillingClient.class) {
            purchases.remove(purchase);
        }
        BillingResult result = result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        post(() -> listener.onConsumeResponse(result, params.getPurchaseToken()));
    }

    private BillingResult result(int code) {
        return new BillingResult(connected ? code : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private Purchase find(String token) {
        synchronized (BillingClient.class) {
            for (Purchase purchase : purchases) {
                if (connected && purchase.getPurchaseToken().equals(token)) return purchase;
            }
        }
        return null;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /** Told how each purchase flow ended. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
