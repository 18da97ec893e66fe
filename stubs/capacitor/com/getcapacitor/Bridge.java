/*
 * Stand-in for Capacitor's Bridge (Capacitor can't be built here). It owns the WebView, creates
 * the registered plugins, asks them about every navigation of the page, and runs the page's
 * plugin calls, handing each result back to the page.
 */
package com.getcapacitor;

import android.app.Activity;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Bridge {
    /** The name under which the page finds postMessage. */
    static final String INTERFACE_NAME = "androidBridge";

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.activity = activity;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + pluginClass, e);
            }
        }
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The first plugin with an answer decides; with none, the WebView loads the URL.
                for (Plugin plugin : plugins.values()) {
                    Boolean handled = plugin.shouldOverrideLoad(Uri.parse(url));
                    if (handled != null) return handled;
                }
                return false;
            }
        });
        webView.addJavascriptInterface(this, INTERFACE_NAME);
    }

    public WebView getWebView() {
        return webView;
    }

    /** Runs the @PluginMethod methodName of the plugin named pluginName with the JSON options. */
    @JavascriptInterface
    public void postMessage(String pluginName, String methodName, String options) {
        PluginCall call = new PluginCall(this, pluginName, methodName);
        try {
            call.data = new JSONObject(options);
            Plugin plugin = plugins.get(pluginName);
            if (plugin == null) throw new NoSuchMethodException(pluginName + " is not registered");
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException(methodName + " is not a plugin method");
            }
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (Exception e) {
            call.reject(e.toString());
        }
    }

    /** Hands a call's result to the page: success when error is null. */
    void sendResult(PluginCall call, String error) {
        Map<String, Object> message = new HashMap<>(Map.of("pluginId", call.pluginName,
                "methodName", call.methodName, "success", error == null));
        if (error != null) message.put("error", Map.of("message", error));
        String script = "window.Capacitor.fromNative(" + new JSONObject(message) + ")";
        activity.runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }
}
