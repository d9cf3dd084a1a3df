/*
 * Bridges Google Play one-time in-app purchases to the Capacitor web layer through a single
 * BillingClient that this plugin also registers as its own purchase listener. Each plugin method
 * goes through withClient, which connects on demand and only then runs the billing request.
 * getProducts caches ProductDetails by id, and purchase works only for ids in that cache, so
 * products must be fetched before they can be bought. purchase parks its call in pendingBuy, and
 * onPurchasesUpdated later settles that call or, when none is waiting, emits a purchaseUpdated
 * event.
 */
package com.caldelia.app;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Google Play one-time in-app purchase bridge.
 *
 * JS contract:
 *   isAvailable()          -> { available }
 *   getProducts(ids[])     -> { products: [{ productId, title, price }] }
 *   purchase(productId, accountId?) -> resolves on user completion:
 *       { productId, purchaseToken, orderId, state }
 *       (state 'pending' when the payment will settle later)
 *   queryPurchases()       -> { purchases: [{ productId, purchaseToken, orderId, state }] }
 *
 * `purchaseUpdated` fires event-style for purchase updates that arrive without
 * an awaited purchase() call.
 */
@CapacitorPlugin(name = "PlayBilling")
public class PlayBillingPlugin extends Plugin implements PurchasesUpdatedListener {
    private static final String TAG = "BunaPlayBilling";

    /**
     * Created in load; every plugin method dereferences it, so load must have run first.
     */
    private BillingClient client;
    /**
     * Filled only by getProducts, keyed by product id; a refetch overwrites an entry and nothing
     * removes one.
     */
    private final Map<String, ProductDetails> details = new HashMap<>();
    /**
     * The one in-flight purchase call, non-null from just before launch until the launch fails or
     * onPurchasesUpdated runs; while it is set, further purchases are rejected as busy.
     */
    private PluginCall pendingBuy;

    @Override
    public void load() {
        // Enabling pending one-time purchases lets Play report purchases that settle later, which
        // toJs maps to state "pending".
        client = BillingClient.newBuilder(getContext())
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build();
    }

    /** Connects if needed, then runs action; otherwise rejects the call. */
    private void withClient(PluginCall call, Runnable action) {
        // When already connected the action runs at once on the caller's thread; otherwise it runs
        // later inside the setup callback.
        if (client.isReady()) {
            action.run();
            return;
        }
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult res) {
                if (res.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    action.run();
                } else {
                    Log.w(TAG, "billing unavailable: " + res.getDebugMessage());
                    // The action never runs on this path, so the rejection here is the only way
                    // the call is settled.
                    call.reject("billing_unavailable");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged; a later call that finds the client not ready starts a new
                // connection.
                Log.w(TAG, "billing disconnected");
            }
        });
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        // Reaching this action means setup succeeded; a failed setup rejects the call rather than
        // resolving available as false.
        withClient(call, () -> {
            JSObject out = new JSObject();
            out.put("available", true);
            call.resolve(out);
        });
    }

    @PluginMethod
    public void getProducts(PluginCall call) {
        JSArray ids = call.getArray("ids");
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        try {
            // A non-string entry fails the loop's cast to String, and the call is rejected as bad_ids.
            for (String id : ids.<String>toList()) {
                products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
            }
        } catch (JSONException | ClassCastException e) {
            call.reject("bad_ids");
            return;
        }
        // An empty id list resolves straight away without contacting Play, so ids [] gives {
        // products: [] }.
        if (products.isEmpty()) {
            call.resolve(new JSObject().put("products", new JSArray()));
            return;
        }

        // All ids go out as INAPP products in one request.
        withClient(call, () -> client.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(products).build(),
            (BillingResult res, List<ProductDetails> found) -> {
                if (res.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    call.reject("products_failed");
                    return;
                }
                JSArray out = new JSArray();
                // found can be shorter than the request; ids Play does not know are simply absent
                // from the result.
                for (ProductDetails pd : found) {
                    // Caching here is what later lets purchase accept this id.
                    details.put(pd.getProductId(), pd);
                    ProductDetails.OneTimePurchaseOfferDetails offer =
                        pd.getOneTimePurchaseOfferDetails();
                    JSObject item = new JSObject();
                    item.put("productId", pd.getProductId());
                    item.put("title", pd.getName());
                    // price is null when the product has no one-time offer.
                    item.put("price", offer != null ? offer.getFormattedPrice() : null);
                    out.put(item);
                }
                // For example "products found: 2/3" when one of three requested ids is unknown.
                Log.i(TAG, "products found: " + found.size() + "/" + products.size());
                call.resolve(new JSObject().put("products", out));
            }));
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        String productId = call.getString("productId");
        String accountId = call.getString("accountId");
        // A missing productId and an id never returned by getProducts are both rejected as
        // product_unavailable.
        ProductDetails pd = productId == null ? null : details.get(productId);
        if (pd == null) {
            call.reject("product_unavailable");
            return;
        }
        // Checked before connecting, so a second purchase is refused while the first is still
        // open.
        if (pendingBuy != null) {
            call.reject("busy");
            return;
        }

        withClient(call, () -> {
            List<BillingFlowParams.ProductDetailsParams> params = new ArrayList<>();
            params.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(pd)
                .build());
            BillingFlowParams.Builder flow = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(params);
            // The account id is passed to Play only when the caller supplies one.
            if (accountId != null) {
                flow.setObfuscatedAccountId(accountId);
            }
            // Set before launching so that onPurchasesUpdated can find the call whenever the
            // result arrives.
            pendingBuy = call;
            getActivity().runOnUiThread(() -> {
                BillingResult launched = client.launchBillingFlow(getActivity(), flow.build());
                // OK only means the purchase screen was shown; the outcome then comes through
                // onPurchasesUpdated. Any other code clears pendingBuy so later purchases are not
                // blocked.
                if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    pendingBuy = null;
                    call.reject(launched.getResponseCode()
                        == BillingClient.BillingResponseCode.USER_CANCELED
                        ? "cancelled" : "failed");
                }
            });
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult res, List<Purchase> purchases) {
        // The slot is taken and cleared first, so every outcome frees it for the next purchase.
        PluginCall call = pendingBuy;
        pendingBuy = null;
        int code = res.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && purchases != null
                && !purchases.isEmpty()) {
            // Only the first purchase in the list is converted and reported.
            JSObject out = toJs(purchases.get(0));
            Log.i(TAG, "purchase update: " + out.getString("state"));
            if (call != null) {
                call.resolve(out);
            } else {
                // Update arrived without an awaited purchase(); deliver it as an event.
                notifyListeners("purchaseUpdated", out);
            }
        } else if (call != null) {
            // Maps the code to a reason: USER_CANCELED gives "cancelled", ITEM_ALREADY_OWNED gives
            // "already_owned", and anything else gives "failed", including OK with no purchases.
            // When no call is waiting, a failure is only dropped.
            String reason = code == BillingClient.BillingResponseCode.USER_CANCELED
                ? "cancelled"
                : (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
                    ? "already_owned" : "failed");
            Log.w(TAG, "purchase " + reason + ": " + res.getDebugMessage());
            call.reject(reason);
        }
    }

    @PluginMethod
    public void queryPurchases(PluginCall call) {
        withClient(call, () -> client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
            (BillingResult res, List<Purchase> found) -> {
                JSArray out = new JSArray();
                // Each owned INAPP purchase is converted with toJs.
                for (Purchase p : found) {
                    out.put(toJs(p));
                }
                call.resolve(new JSObject().put("purchases", out));
            }));
    }

    /**
     * Builds the shape shared by purchase results, events and queryPurchases.
     */
    private JSObject toJs(Purchase p) {
        JSObject out = new JSObject();
        // Only the first product id is reported, or null when the purchase lists none.
        out.put("productId", p.getProducts().isEmpty() ? null : p.getProducts().get(0));
        out.put("purchaseToken", p.getPurchaseToken());
        out.put("orderId", p.getOrderId());
        // Any state other than purchased or pending comes out as "unknown".
        out.put("state", p.getPurchaseState() == Purchase.PurchaseState.PURCHASED
            ? "purchased"
            : (p.getPurchaseState() == Purchase.PurchaseState.PENDING ? "pending" : "unknown"));
        return out;
    }
}
