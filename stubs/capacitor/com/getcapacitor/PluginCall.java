/* Stand-in for Capacitor's PluginCall (Capacitor can't be built here): one call from the page. */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {
    private final Bridge bridge;
    final String pluginName;
    final String methodName;
    /** The call's options. */
    JSONObject data = new JSONObject();

    /**
     * Unlike Capacitor's PluginCall, which carries a callback id that routes its result to the
     * page, a call here has only its plugin and method names.
     */
    PluginCall(Bridge bridge, String pluginName, String methodName) {
        this.bridge = bridge;
        this.pluginName = pluginName;
        this.methodName = methodName;
    }

    public JSArray getArray(String name, JSArray defaultValue) {
        JSONArray array = data.optJSONArray(name);
        if (array == null) return defaultValue;
        try {
            return new JSArray(array.toString());
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public void resolve() {
        bridge.sendResult(this, null);
    }

    public void reject(String message) {
        bridge.sendResult(this, message);
    }
}
