// Stand-in for Google Play Billing.
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId;
    private final String name;
    private final String formattedPrice;

    /** A formattedPrice of null means the product has no one-time offer. */
    public ProductDetails(String productId, String name, String formattedPrice) {
        this.productId = productId;
        this.name = name;
        this.formattedPrice = formattedPrice;
    }

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        // Builds a fresh offer per call; the library parses one from product JSON.
        return formattedPrice == null ? null : new OneTimePurchaseOfferDetails();
    }

    public class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
