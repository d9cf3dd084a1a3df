// Stand-in for Capacitor.
// One call from the web code: its options, and the callback that takes each answer.
package com.getcapacitor;

import java.util.function.BiConsumer;

import org.json.JSONException;

public class PluginCall {
    private final JSObject data;
    private final BiConsumer<JSObject, String> answer;

    public PluginCall(JSObject data, BiConsumer<JSObject, String> answer) {
        this.data = data;
        this.answer = answer;
    }

    public String getString(String name) {
        return data.getString(name);
    }

    public JSArray getArray(String name) {
        try {
            return new JSArray(data.getJSONArray(name).toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve(JSObject out) {
        answer.accept(out, null);
    }

    public void reject(String message) {
        answer.accept(null, message);
    }
}
