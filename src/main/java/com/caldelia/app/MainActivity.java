/*
 * Registers PlayBillingPlugin before super.onCreate, because the bridge creates and loads only
 * plugins already registered.
 */
package com.caldelia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PlayBillingPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
