/*
 * Tests PlayBillingPlugin under Robolectric against the stub store. Each test fills the static
 * catalogue and builds MainActivity to get the registered plugin. It then makes web calls and
 * compares the ordered list of their resolves and rejects with expected JSON or reject codes.
 * Store results are fed in by calling onPurchasesUpdated directly. Main-looper posts run only
 * where a test idles the looper, and the expected orders depend on that.
 */
package com.caldelia.app;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;
import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayBillingPluginTest {
    private static final Purchase BOUGHT = new Purchase("premium", "t1", "o1", Purchase.PurchaseState.PURCHASED);
    /**
     * The answer expected for BOUGHT, written with single quotes as call() records it.
     */
    private static final String BOUGHT_JS = "{'productId':'premium','purchaseToken':'t1','orderId':'o1','state':'purchased'}";
    /**
     * Collects every answer in arrival order, across all calls and listeners of one test.
     */
    private final List<String> answers = new ArrayList<>();
    private PlayBillingPlugin plugin;

    @Before
    public void start() {
        BillingClient.catalogue.add(new ProductDetails("premium", "Premium", "$5"));
        // A null price gives no one-time offer, so gift is listed without a price.
        BillingClient.catalogue.add(new ProductDetails("gift", "Gift", null));
        plugin = (PlayBillingPlugin) Robolectric.buildActivity(MainActivity.class).setup().get().getPlugin("PlayBilling");
    }

    /**
     * The store lists are static and outlive a test, so without this the catalogue would gain
     * duplicate entries with each test.
     */
    @After
    public void clearStore() {
        BillingClient.catalogue.clear();
        BillingClient.owned.clear();
    }

    /** A web call; answers keeps what it resolved (' for ") or its reject message. */
    private PluginCall call(String options) throws Exception {
        return new PluginCall(new JSObject(options),
            (data, error) -> answers.add(data != null ? data.toString().replace('"', '\'') : error));
    }

    @Test
    public void isAvailable() throws Exception {
        plugin.isAvailable(call("{}"));
        assertEquals(List.of("{'available':true}"), answers);
    }

    @Test
    public void getProducts() throws Exception {
        // The expected answer simply omits retired, which the catalogue lacks. An empty list gives
        // an empty products array, and a non-string id such as 7 gives bad_ids.
        plugin.getProducts(call("{ids:['premium','gift','retired']}"));
        plugin.getProducts(call("{ids:[]}"));
        plugin.getProducts(call("{ids:['premium',7]}"));
        assertEquals(List.of("{'products':[{'productId':'premium','title':'Premium','price':'$5'},"
            + "{'productId':'gift','title':'Gift'}]}", "{'products':[]}", "bad_ids"), answers);
    }

    @Test
    public void purchase() throws Exception {
        plugin.getProducts(call("{ids:['premium']}"));
        // Drops the getProducts answer so that only purchase answers are compared.
        answers.clear();
        plugin.purchase(call("{productId:'gift'}"));
        plugin.purchase(call("{productId:'premium',accountId:'a1'}"));
        // The a1 purchase is still open, because its cancel is posted but not yet run, so this
        // call is expected to be rejected with busy.
        plugin.purchase(call("{productId:'premium'}"));
        // Delivers the stub's USER_CANCELED, so the a1 purchase answers cancelled.
        ShadowLooper.idleMainLooper();
        plugin.purchase(call("{productId:'premium'}"));
        // Plays the store's success before that purchase's posted cancel runs. The cancels posted
        // by this purchase and the next one never run in this test.
        plugin.onPurchasesUpdated(new BillingResult(OK, ""), List.of(BOUGHT));
        plugin.purchase(call("{productId:'premium'}"));
        plugin.onPurchasesUpdated(new BillingResult(ITEM_ALREADY_OWNED, ""), null);
        assertEquals(List.of("product_unavailable", "busy", "cancelled", BOUGHT_JS, "already_owned"), answers);
    }

    @Test
    public void queryPurchases() throws Exception {
        // A pending purchase is expected to be reported with state pending.
        BillingClient.owned.add(new Purchase("premium", "t1", "o1", Purchase.PurchaseState.PENDING));
        plugin.queryPurchases(call("{}"));
        assertEquals(List.of("{'purchases':[" + BOUGHT_JS.replace("purchased", "pending") + "]}"), answers);
    }

    @Test
    public void purchaseUpdated() throws Exception {
        // The listener call stays open, so a store update that arrives with no purchase under way
        // resolves it.
        plugin.addListener(call("{eventName:'purchaseUpdated'}"));
        plugin.onPurchasesUpdated(new BillingResult(OK, ""), List.of(BOUGHT));
        assertEquals(List.of(BOUGHT_JS), answers);
    }
}
