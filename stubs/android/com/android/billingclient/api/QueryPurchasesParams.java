/*
 * Stand-in for Google Play Billing (not served here). It lists the app's coin packs and answers
 * unpaid: a purchase is completed only by a test's own call to StandInStore.completePurchase.
 */
package com.android.billingclient.api;

public class QueryPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The type is ignored: queries return every owned purchase.
         */
        public Builder setProductType(String type) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
