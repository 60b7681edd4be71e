// Stands in for the Capacitor runtime (com.getcapacitor), which can't be built here: see README.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/** Base of a native plugin that the page calls through the bridge. */
public class Plugin {
    Bridge bridge;

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Bridge getBridge() {
        return bridge;
    }

    /** Called once the bridge has made the plugin. */
    public void load() {
    }

    /** Called when the activity is destroyed. */
    protected void handleOnDestroy() {
    }

    /**
     * Sends an event to the page's listeners. With retainUntilConsumed, an event nobody listens to
     * yet is kept and delivered when the page adds a listener.
     */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        bridge.sendEvent(this, eventName, data, retainUntilConsumed);
    }

    /** GRANTED when every permission of the alias is held, DENIED once refused, else PROMPT. */
    public PermissionState getPermissionState(String alias) {
        boolean refused = false;
        for (String permission : permissions(alias)) {
            if (getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
                continue;
            if (!getActivity().shouldShowRequestPermissionRationale(permission))
                return PermissionState.PROMPT;
            refused = true;
        }
        return refused ? PermissionState.DENIED : PermissionState.GRANTED;
    }

    /** Asks for the alias's permissions; the answer goes to the @PermissionCallback method named. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        int requestCode = bridge.savePermissionCall(this, call, callbackName);
        getActivity().requestPermissions(permissions(alias), requestCode);
    }

    private String[] permissions(String alias) {
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions())
            if (p.alias().equals(alias)) return p.strings();
        throw new IllegalArgumentException("no permission alias " + alias);
    }
}
