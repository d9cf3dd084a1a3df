// Stand-in for Google Play Billing.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String productId;
    private final String purchaseToken;
    private final String orderId;
    private final int purchaseState;

    public Purchase(String productId, String purchaseToken, String orderId, int purchaseState) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.purchaseState = purchaseState;
    }

    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    /**
     * Always one product here, while a real Purchase can list several product IDs.
     */
    public List<String> getProducts() {
        return List.of(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
