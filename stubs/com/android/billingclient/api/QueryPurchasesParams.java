// Stand-in for Google Play Billing.
package com.android.billingclient.api;

public class QueryPurchasesParams {
    public static QueryPurchasesParams newBuilder() {
        return new QueryPurchasesParams();
    }

    /**
     * Ignored here; the library stores the type.
     */
    public QueryPurchasesParams setProductType(String type) {
        return this;
    }

    public QueryPurchasesParams build() {
        return this;
    }
}
