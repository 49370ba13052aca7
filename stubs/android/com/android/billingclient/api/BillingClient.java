/*
 * Stand-in for Google Play Billing (not served here). It lists the app's coin packs and answers
 * unpaid: a purchase is completed only by a test's own call to StandInStore.completePurchase.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class ProductType {
        public static final String INAPP = "inapp";
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    BillingClient(PurchasesUpdatedListener listener) {
        StandInStore.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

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

    public boolean isReady() {
        return ready;
    }

    /**
     * Always connects with OK and never calls onBillingServiceDisconnected, while Play Billing can
     * fail or drop the connection.
     */
    public void startConnection(BillingClientStateListener listener) {
        main.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    /**
     * The product type is ignored; every paid, unconsumed purchase is returned.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned = new ArrayList<>();
        synchronized (StandInStore.class) {
            for (Purchase p : StandInStore.purchases) if (StandInStore.isOwned(p.getPurchaseToken())) owned.add(p);
        }
        main.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : params.products)
            for (String[] p : StandInStore.PRODUCTS)
                if (p[0].equals(wanted.productId)) list.add(new ProductDetails(p[0], p[1], p[2]));
        main.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    /** Opens the payment step; nothing is paid until the test completes it (StandInStore.completePurchase). */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        synchronized (StandInStore.class) {
            StandInStore.pendingProductId = params.list.get(0).details.getProductId();
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (StandInStore.class) {
            for (Purchase p : StandInStore.purchases)
                if (p.getPurchaseToken().equals(params.token) && StandInStore.isOwned(params.token)) {
                    p.acknowledged = true;
                    code = BillingResponseCode.OK;
                }
        }
        final int result = code;
        main.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(result)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (StandInStore.class) {
            if (StandInStore.isOwned(params.token)) {
                StandInStore.consumedTokens.add(params.token);
                code = BillingResponseCode.OK;
            }
        }
        final int result = code;
        main.post(() -> listener.onConsumeResponse(new BillingResult(result), params.token));
    }
}
