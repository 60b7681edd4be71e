// Stands in for the Capacitor runtime (com.getcapacitor), which can't be built here: see README.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONObject;

/** One call from the page: its options, and the way its answer goes back. */
public class PluginCall {
    private final Bridge bridge;
    final String callbackId;
    final String pluginId;
    final String methodName;
    private final JSONObject options;

    PluginCall(Bridge bridge, String callbackId, String pluginId, String methodName,
               JSONObject options) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.options = options;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = options.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = options.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Float getFloat(String key, Float defaultValue) {
        Object value = options.opt(key);
        return value instanceof Number ? ((Number) value).floatValue() : defaultValue;
    }

    /** The array under key, or null when there is none. */
    public JSArray getArray(String key) {
        JSONArray value = options.optJSONArray(key);
        if (value == null) return null;
        JSArray array = new JSArray();
        for (int i = 0; i < value.length(); i++) array.put(value.opt(i));
        return array;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        bridge.answer(this, true, data);
    }

    public void reject(String message, String code) {
        JSObject error = new JSObject();
        error.put("message", message);
        error.put("code", code);
        bridge.answer(this, false, error);
    }
}
