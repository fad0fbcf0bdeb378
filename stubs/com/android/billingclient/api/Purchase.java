/*
 * Stand-in for Google Play Billing's Purchase: one item that a test recorded with
 * BillingClient.addTestPurchase.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String sku;
    private final String purchaseToken;
    boolean acknowledged;

    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    /**
     * Always PURCHASED in this stub; Play Billing can also report PENDING purchases.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(sku));
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
