/*
 * Stand-in for Google Play Billing (not served here). It lists the app's coin packs and answers
 * unpaid: a purchase is completed only by a test's own call to StandInStore.completePurchase.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
