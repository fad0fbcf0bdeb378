/*
 * Stand-in for Google Play Billing's BillingResult: the response code of a stand-in BillingClient
 * call.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
