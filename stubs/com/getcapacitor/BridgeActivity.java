// Stand-in for Capacitor.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> registered = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();

    public void registerPlugin(Class<? extends Plugin> type) {
        registered.add(type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only creates and loads the registered plugins; unlike Capacitor, no WebView or bridge is
        // built.
        for (Class<? extends Plugin> type : registered) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.activity = this;
                plugin.load();
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }
}
