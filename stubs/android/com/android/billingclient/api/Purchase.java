/*
 * Stand-in for Google Play Billing (not served here). It lists the app's coin packs and answers
 * unpaid: a purchase is completed only by a test's own call to StandInStore.completePurchase.
 */
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {
    public static class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String productId, orderId, token;
    private final long time;
    boolean acknowledged = false;

    Purchase(String productId, String orderId, String token, long time) {
        this.productId = productId;
        this.orderId = orderId;
        this.token = token;
        this.time = time;
    }

    public ArrayList<String> getProducts() {
        ArrayList<String> list = new ArrayList<>();
        list.add(productId);
        return list;
    }

    public long getPurchaseTime() {
        return time;
    }

    public String getPurchaseToken() {
        return token;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * Always PURCHASED, as there are no pending payments here; Play Billing can also report
     * PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
