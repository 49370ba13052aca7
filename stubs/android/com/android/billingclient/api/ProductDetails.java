/*
 * Stand-in for Google Play Billing (not served here). It lists the app's coin packs and answers
 * unpaid: a purchase is completed only by a test's own call to StandInStore.completePurchase.
 */
package com.android.billingclient.api;

public class ProductDetails {
    public static class OneTimePurchaseOfferDetails {
        private final String price;

        OneTimePurchaseOfferDetails(String price) {
            this.price = price;
        }

        /**
         * Returns the fixed text from StandInStore's list, while Play Billing formats the price
         * for the user's locale and currency.
         */
        public String getFormattedPrice() {
            return price;
        }
    }

    private final String productId, title;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String title, String price) {
        this.productId = productId;
        this.title = title;
        this.offer = new OneTimePurchaseOfferDetails(price);
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }
}
