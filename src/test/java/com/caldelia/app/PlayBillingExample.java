/*
 * Replays a scripted session from the JSON file named by the example property, which defaults to
 * example.json. Its store array fills the static BillingClient catalogue. MainActivity is then
 * built under Robolectric to get the PlayBilling plugin. Each entry in calls names a plugin method
 * and its options, and every resolve or reject is printed as it arrives. For example,
 * {"store":[{"productId":"premium","title":"Premium","price":"$5"}],"calls":[{"method":"getProducts","options":"{ids:['premium']}"}]}
 * prints one getProducts answer.
 */
package com.caldelia.app;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Plays the web app and the store's console from a JSON file (-Dexample), and prints every answer. */
@RunWith(RobolectricTestRunner.class)
public class PlayBillingExample {
    @Test
    public void run() throws Exception {
        JSONObject in = new JSONObject(Files.readString(Path.of(System.getProperty("example", "example.json"))));
        JSONArray store = in.getJSONArray("store");
        for (int i = 0; i < store.length(); i++) {
            JSONObject p = store.getJSONObject(i);
            // A store entry without price gets a null price, so it has no one-time offer. The
            // catalogue is static and is never cleared here.
            BillingClient.catalogue.add(
                new ProductDetails(p.getString("productId"), p.getString("title"), p.optString("price", null)));
        }
        Plugin plugin = Robolectric.buildActivity(MainActivity.class).setup().get().getPlugin("PlayBilling");
        JSONArray calls = in.getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            JSONObject c = calls.getJSONObject(i);
            String method = c.getString("method");
            PluginCall call = new PluginCall(new JSObject(c.optString("options", "{}")),
                (data, error) -> System.out.println(method + (data != null ? " resolved " + data : " rejected " + error)));
            // The method is looked up by name with one PluginCall parameter, so an unknown method
            // name throws NoSuchMethodException and ends the run.
            plugin.getClass().getMethod(method, PluginCall.class).invoke(plugin, call);
            // Runs pending main-looper posts, such as the store's closed-sheet result, so each
            // call's late answer prints before the next call starts.
            ShadowLooper.idleMainLooper();
        }
    }
}
