/*
 * Stand-in for Google Play Billing (not served here). It lists the app's coin packs and answers
 * unpaid: a purchase is completed only by a test's own call to StandInStore.completePurchase.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StandInStore {
    static final String[][] PRODUCTS = {
            {"coin_pack_1", "cPro 100 coins", "$0.99"},
            {"coin_pack_2", "cPro 350 coins", "$2.99"},
            {"coin_pack_3", "cPro 1500 coins", "$9.99"}};
    static final List<Purchase> purchases = new ArrayList<>();
    static final List<String> consumedTokens = new ArrayList<>();
    static String pendingProductId = null;
    static PurchasesUpdatedListener listener;

    /** Completes the purchase that the last billing flow started, as the store's payment page would. */
    public static synchronized Purchase completePurchase() {
        if (pendingProductId == null) return null;
        Purchase p = new Purchase(pendingProductId, "GPA." + UUID.randomUUID(), UUID.randomUUID().toString(), System.currentTimeMillis());
        pendingProductId = null;
        purchases.add(p);
        List<Purchase> list = new ArrayList<>();
        list.add(p);
        if (listener != null) listener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), list);
        return p;
    }

    /** True while the token belongs to a purchase that was paid and not yet consumed. */
    public static synchronized boolean isOwned(String token) {
        for (Purchase p : purchases) if (p.getPurchaseToken().equals(token)) return !consumedTokens.contains(token);
        return false;
    }

    public static synchronized void reset() {
        purchases.clear();
        consumedTokens.clear();
        pendingProductId = null;
    }
}
