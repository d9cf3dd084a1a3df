// Stand-in for Google Play Billing: a store that answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class BillingClient {
    /** The store's catalogue, filled by whoever plays the store's console. */
    public static final List<ProductDetails> catalogue = new ArrayList<>();
    /** What the user owns: empty, as nothing is paid; only test code adds to it. */
    public static final List<Purchase> owned = new ArrayList<>();

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");
    private PurchasesUpdatedListener listener;
    private boolean ready;

    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases(PendingPurchasesParams params) {
        return this;
    }

    public BillingClient build() {
        return this;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Connects at once and reports OK on the caller's thread, unlike Play Billing, which finishes
     * setup later and can fail or disconnect.
     */
    public void startConnection(BillingClientStateListener state) {
        ready = true;
        state.onBillingSetupFinished(OK);
    }

    /**
     * Answers synchronously on the caller's thread, unlike Play Billing, which answers
     * asynchronously.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            BiConsumer<BillingResult, List<ProductDetails>> done) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product asked : params.products) {
            for (ProductDetails pd : catalogue) {
                if (pd.getProductId().equals(asked.productId)) {
                    found.add(pd);
                }
            }
        }
        done.accept(OK, found);
    }

    /** The sheet opens, then closes unpaid. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(
            new BillingResult(BillingResponseCode.USER_CANCELED, "sheet closed unpaid"), null));
        return OK;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params,
            BiConsumer<BillingResult, List<Purchase>> done) {
        done.accept(OK, new ArrayList<>(owned));
    }
}
