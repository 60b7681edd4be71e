// Stands in for the Capacitor runtime (com.getcapacitor), which can't be built here: see README.
package com.getcapacitor;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins the page and the plugins. The page posts {callbackId, pluginId, methodName, options} to
 * window.androidBridge.postMessage; answers and events come back through
 * window.Capacitor.fromNative({callbackId, pluginId, methodName, success, save, data | error}).
 */
public class Bridge {
    private final BridgeActivity activity;
    private final WebView webView;
    private final Map<String, PluginHandle> plugins = new LinkedHashMap<>();
    /** "pluginId/event" to the callbackId of the page's listener. */
    private final Map<String, String> listeners = new HashMap<>();
    /** "pluginId/event" to the events kept until a listener is added. */
    private final Map<String, List<JSObject>> retained = new HashMap<>();
    private final Map<Integer, SavedCall> permissionCalls = new HashMap<>();
    private int nextRequestCode = 1;

    private static final class SavedCall {
        final Plugin plugin;
        final PluginCall call;
        final String callbackName;

        SavedCall(Plugin plugin, PluginCall call, String callbackName) {
            this.plugin = plugin;
            this.call = call;
            this.callbackName = callbackName;
        }
    }

    Bridge(BridgeActivity activity, WebView webView, List<Class<? extends Plugin>> classes) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> cls : classes) {
            try {
                Plugin plugin = cls.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(idOf(plugin), new PluginHandle(plugin));
                plugin.load();
            } catch (ReflectiveOperationException e) {
                Log.e("Capacitor", "plugin " + cls.getName() + " could not be made", e);
            }
        }
        webView.addJavascriptInterface(this, "androidBridge");
    }

    public WebView getWebView() {
        return webView;
    }

    /** The plugin the page knows by this name, or null. */
    public PluginHandle getPlugin(String name) {
        return plugins.get(name);
    }

    BridgeActivity getActivity() {
        return activity;
    }

    /** A call from the page, run on the thread that delivers it. */
    @JavascriptInterface
    public void postMessage(String json) {
        PluginCall call;
        try {
            JSONObject message = new JSONObject(json);
            JSONObject options = message.optJSONObject("options");
            call = new PluginCall(this, message.getString("callbackId"),
                    message.getString("pluginId"), message.getString("methodName"),
                    options != null ? options : new JSONObject());
        } catch (JSONException e) {
            Log.w("Capacitor", "malformed message from the page");
            return;
        }
        PluginHandle handle = plugins.get(call.pluginId);
        if (handle == null) {
            call.reject(call.pluginId + " plugin is not implemented", "UNIMPLEMENTED");
            return;
        }
        // Unlike Capacitor, where an event may have several listeners and removeListener is
        // handled by the runtime, this stub keeps one listener per plugin and event. A later
        // addListener replaces the earlier one, and removeListener is rejected as not implemented
        // unless the plugin itself declares such a method.
        if (call.methodName.equals("addListener")) {
            addListener(call);
            return;
        }
        Method method;
        try {
            method = handle.getInstance().getClass().getMethod(call.methodName, PluginCall.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject(call.methodName + " is not implemented", "UNIMPLEMENTED");
            return;
        }
        try {
            // Unlike Capacitor, which queues plugin methods on its own background thread, this
            // stub invokes them directly on the thread that runs the WebView's JavaScript
            // interface. A slow plugin method therefore holds up any later messages from the page.
            method.invoke(handle.getInstance(), call);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.e("Capacitor", "plugin method failed", e);
            call.reject(call.methodName + " failed", "EXCEPTION");
        }
    }

    private void addListener(PluginCall call) {
        String key = call.pluginId + "/" + call.getString("eventName");
        List<JSObject> kept;
        synchronized (this) {
            listeners.put(key, call.callbackId);
            kept = retained.remove(key);
        }
        if (kept != null) for (JSObject data : kept) send(call.callbackId, call.pluginId, "addListener", true, true, data);
    }

    void sendEvent(Plugin plugin, String eventName, JSObject data, boolean retain) {
        String pluginId = idOf(plugin);
        String key = pluginId + "/" + eventName;
        String callbackId;
        synchronized (this) {
            callbackId = listeners.get(key);
            if (callbackId == null) {
                if (retain) retained.computeIfAbsent(key, k -> new ArrayList<>()).add(data);
                return;
            }
        }
        send(callbackId, pluginId, "addListener", true, true, data);
    }

    void answer(PluginCall call, boolean success, JSObject data) {
        send(call.callbackId, call.pluginId, call.methodName, success, false, data);
    }

    private void send(String callbackId, String pluginId, String methodName, boolean success,
                      boolean save, JSObject data) {
        JSObject message = new JSObject();
        message.put("callbackId", callbackId);
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        message.put("success", success);
        message.put("save", save);
        message.put(success ? "data" : "error", data);
        String js = "window.Capacitor.fromNative(" + message + ")";
        activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    synchronized int savePermissionCall(Plugin plugin, PluginCall call, String callbackName) {
        permissionCalls.put(nextRequestCode, new SavedCall(plugin, call, callbackName));
        return nextRequestCode++;
    }

    /** Runs the @PermissionCallback method that the request named, with its saved call. */
    void onPermissionResult(int requestCode) {
        SavedCall saved;
        synchronized (this) {
            saved = permissionCalls.remove(requestCode);
        }
        if (saved == null) return;
        try {
            Method method = saved.plugin.getClass().getDeclaredMethod(saved.callbackName, PluginCall.class);
            if (!method.isAnnotationPresent(PermissionCallback.class))
                throw new NoSuchMethodException(saved.callbackName);
            method.setAccessible(true);
            method.invoke(saved.plugin, saved.call);
        } catch (ReflectiveOperationException e) {
            Log.e("Capacitor", "permission callback failed", e);
            saved.call.reject(saved.callbackName + " failed", "EXCEPTION");
        }
    }

    void destroy() {
        for (PluginHandle handle : plugins.values()) handle.getInstance().handleOnDestroy();
    }

    private static String idOf(Plugin plugin) {
        return plugin.getClass().getAnnotation(CapacitorPlugin.class).name();
    }
}
