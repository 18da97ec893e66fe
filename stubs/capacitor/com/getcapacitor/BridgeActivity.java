/*
 * Stand-in for Capacitor's BridgeActivity (Capacitor can't be built here). It makes the Bridge,
 * shows the Bridge's WebView as the screen and loads the URL the activity was started with, or
 * else the start URL, server.url in assets/capacitor.config.json.
 */
package com.getcapacitor;

import android.net.Uri;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeActivity extends ComponentActivity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, pluginClasses);
        setContentView(bridge.getWebView());
        Uri data = getIntent().getData();
        bridge.getWebView().loadUrl(data != null ? data.toString() : startUrl());
    }

    private String startUrl() {
        try (InputStream is = getAssets().open("capacitor.config.json")) {
            String config = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(config).getJSONObject("server").getString("url");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("capacitor.config.json gives no server.url", e);
        }
    }
}
