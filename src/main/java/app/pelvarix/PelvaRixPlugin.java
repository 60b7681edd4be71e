package app.pelvarix;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.view.WindowManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashSet;
import java.util.Set;

/**
 * JS bridge: relay setup, FCM push registration, local notifications,
 * text-to-speech, keep-awake, widgets and sharing.
 */
@CapacitorPlugin(
        name = "PelvaRix",
        permissions = @Permission(
                alias = "notifications",
                strings = {Manifest.permission.POST_NOTIFICATIONS}))
public class PelvaRixPlugin extends Plugin {

    private Speech speech;

    @PluginMethod
    public void info(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("relay", new Relay(getContext()).url());  // null = no relay set
        ret.put("version", BuildConfig.VERSION_NAME);
        ret.put("push", firebase() != null);
        // The page reads this list to detect capabilities, so it must match the methods below.
        ret.put("features", new JSArray()
                .put("speech").put("keepAwake").put("agentWidgets").put("agentActivity").put("agentIsland")
                .put("share"));
        call.resolve(ret);
    }

    /**
     * Stores the relay origin (and an optional '#/' start href), then recreates the activity.
     */
    @PluginMethod
    public void setRelay(PluginCall call) {
        String origin = Relay.origin(call.getString("url"));
        if (origin == null)
            call.reject("invalid relay address", "INVALID_URL");
        else {
            String href = call.getString("href");
            new Relay(getContext()).set(origin,
                    (href != null && href.startsWith("#/")) ? href : null);
            call.resolve();
            // Resolved before recreate() so the JS call completes before the page is torn down.
            // recreate() must run on the main thread.
            getActivity().runOnUiThread(() -> getActivity().recreate());
        }
    }

    /** Clears the relay and recreates the activity. */
    @PluginMethod
    public void resetRelay(PluginCall call) {
        new Relay(getContext()).clear();
        call.resolve();
        getActivity().runOnUiThread(() -> getActivity().recreate());
    }

    /**
     * Registers for FCM push and returns the token, project id and encryption keys.
     * Asks for the notification permission first on Android 13+.
     **/
    @PluginMethod
    public void registerPush(PluginCall call) {
        if (firebase() == null) {
            JSObject none = new JSObject();
            none.put("available", false);
            none.put("reason", "no-firebase");
            call.resolve(none);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            // The callback name must match the pushPermission method name exactly.
            requestPermissionForAlias("notifications", call, "pushPermission");
        } else register(call);
    }

    @PermissionCallback
    private void pushPermission(PluginCall call) {
        if (getPermissionState("notifications") != PermissionState.GRANTED)
            call.reject("notifications not allowed", "DENIED");
        else register(call);
    }

    /** Fetches the FCM token and resolves it together with the push keys. */
    private void register(PluginCall call) {
        FirebaseApp fa = firebase();
        // register() is only reached after firebase() returned non-null, so fa is set here.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                try {
                    PushKeys keys = PushKeys.get(getContext());
                    JSObject subKeys = new JSObject();
                    // Field names follow the Web Push subscription keys, with values
                    // base64url-encoded.
                    subKeys.put("p256dh", PushKeys.b64url(keys.uncompressed()));
                    subKeys.put("auth", PushKeys.b64url(keys.auth));
                    JSObject ret = new JSObject();
                    ret.put("available", true);
                    ret.put("token", task.getResult());
                    ret.put("projectId", fa.getOptions().getProjectId());
                    ret.put("keys", subKeys);
                    call.resolve(ret);
                } catch (Exception e) {
                    // Any failure while loading or encoding the keys rejects with KEYS instead of
                    // throwing from the listener.
                    call.reject("push keys unavailable", "KEYS");
                }
            } else call.reject("push registration failed", "FCM");
        });
    }

    /** Deletes the FCM token. */
    @PluginMethod
    public void unregisterPush(PluginCall call) {
        if (firebase() != null) FirebaseMessaging.getInstance().deleteToken();
        call.resolve();
    }

    /**
     * Posts a local notification: title / body / href ('#/' path) / tag / urgent.
     */
    @PluginMethod
    public void notify(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            // The callback name must match notifyPermission exactly.
            requestPermissionForAlias("notifications", call, "notifyPermission");
        } else show(call);
    }

    @PermissionCallback
    private void notifyPermission(PluginCall call) {
        if (getPermissionState("notifications") == PermissionState.GRANTED) show(call);
        else call.reject("notifications not allowed", "DENIED");
    }

    private void show(PluginCall call) {
        Notifier.show(getContext(), call.getString("title", "PelvaRix"),
                call.getString("body", ""), call.getString("href", "#/"),
                call.getString("tag"),
                Boolean.TRUE.equals(call.getBoolean("urgent", false)));
        call.resolve();
    }

    /**
     * Speaks text with the system TTS at the given rate; resolves when done,
     * with "interrupted" and an optional "error".
     */
    @PluginMethod
    public void speak(PluginCall call) {
        // Created on first use and reused. It is released and cleared in handleOnDestroy.
        if (speech == null) speech = new Speech(getContext());
        // The callback resolves the call even when speech is interrupted.
        speech.speak(call.getString("text", ""), call.getFloat("rate", 1f), (interrupted, error) -> {
            JSObject ret = new JSObject();
            ret.put("interrupted", interrupted);
            if (error != null) ret.put("error", error);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void stopSpeaking(PluginCall call) {
        if (speech != null) speech.stop();
        call.resolve();
    }

    /** Turns FLAG_KEEP_SCREEN_ON on or off. */
    @PluginMethod
    public void keepAwake(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // Window flags are changed on the UI thread. The call resolves without waiting for that.
        getActivity().runOnUiThread(() -> {
            if (on) getActivity().getWindow()
                    .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow()
                    .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
        call.resolve();
    }

    /**
     * Stores the agent list for the widgets and refreshes them.
     */
    @PluginMethod
    public void setAgents(PluginCall call) {
        JSArray agents = call.getArray("agents");
        if (agents == null) {
            call.reject("agents missing", "INVALID");
            return;
        }
        // Storage and widget updates run off the main thread
        new Thread(() -> {
            Agents.save(getContext(), agents);
            AgentWidget.refreshAll(getContext());
            IslandWidget.refreshAll(getContext());
            call.resolve();
        }).start();
    }

    /**
     * Marks which agents are working and refreshes the agent widgets.
     */
    @PluginMethod
    public void setWorking(PluginCall call) {
        JSArray ids = call.getArray("agentIds");
        if (ids == null) {
            call.reject("agentIds missing", "INVALID");
            return;
        }
        // Empty ids are skipped and duplicates collapse in the set.
        Set<String> working = new HashSet<>();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i, "");
            if (!id.isEmpty()) working.add(id);
        }
        new Thread(() -> {
            // Only the agent widgets are refreshed here, not the island.
            Agents.setWorking(getContext(), working);
            AgentWidget.refreshAll(getContext());
            call.resolve();
        }).start();
    }

    /** Stores agent activity and refreshes the agent and island widgets. */
    @PluginMethod
    public void setActivity(PluginCall call) {
        JSArray agents = call.getArray("agents");
        if (agents == null) {
            call.reject("agents missing", "INVALID");
            return;
        }
        new Thread(() -> {
            Agents.setActivity(getContext(), agents);
            AgentWidget.refreshAll(getContext());
            IslandWidget.refreshAll(getContext());
            call.resolve();
        }).start();
    }

    /**
     * Asks the launcher to pin a widget for the given agent; resolves with "requested".
     */
    @PluginMethod
    public void pinAgent(PluginCall call) {
        String id = call.getString("id");
        if (id == null || id.isEmpty()) {
            call.reject("agent id missing", "INVALID");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("requested", AgentWidget.requestPin(getContext(), id));
        call.resolve(ret);
    }

    /**
     * Opens the system share sheet for a URL, with an optional title.
     **/
    @PluginMethod
    public void shareLink(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("url missing", "INVALID");
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, url);
        String title = call.getString("title");
        if (title != null && !title.isEmpty())
            send.putExtra(Intent.EXTRA_TITLE, title)
                    .putExtra(Intent.EXTRA_SUBJECT, title);
        try {
            // The RuntimeException catch also covers ActivityNotFoundException.
            getActivity().startActivity(Intent
                    .createChooser(send, null));
            call.resolve();
        } catch (RuntimeException e) {
            call.reject("no app to share with", "UNAVAILABLE");
        }
    }

    @Override
    protected void handleOnDestroy() {
        if (speech != null) speech.shutdown();
        // Cleared so a later speak() creates a new instance.
        speech = null;
    }

    /** Sends shared content to the web page; retained until a listener is attached. **/
    void share(JSObject payload) {
        // With retain set, events fired before a listener exists are kept and delivered when one
        // attaches.
        notifyListeners("share", payload, true);
    }

    /** Asks the web page to navigate to the given href. **/
    void navigate(String href) {
        JSObject data = new JSObject();
        data.put("href", href);
        notifyListeners("navigate", data, true);
    }

    /** The default FirebaseApp, or null if Firebase is not configured. */
    private FirebaseApp firebase() {
        try {
            // An empty app list means Firebase was never configured. getInstance() throws
            // IllegalStateException when no default app exists.
            return FirebaseApp.getApps(getContext()).isEmpty() ? null : FirebaseApp.getInstance();
        } catch (IllegalStateException none) {
            return null;
        }
    }
}
