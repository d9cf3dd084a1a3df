// Stand-in for Capacitor.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Plugin {
    Activity activity;
    private final List<PluginCall> listeners = new ArrayList<>();

    public void load() {
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Keeps the call open: every later event of its eventName resolves it again. */
    @PluginMethod
    public void addListener(PluginCall call) {
        listeners.add(call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (PluginCall call : listeners) {
            if (eventName.equals(call.getString("eventName"))) {
                call.resolve(data);
            }
        }
    }
}
