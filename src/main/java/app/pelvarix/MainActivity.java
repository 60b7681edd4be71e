package app.pelvarix;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.getcapacitor.PluginHandle;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        // Register plugin before super.onCreate() (calls load()).
        registerPlugin(PelvaRixPlugin.class);

        // If a relay is set, load the web app from it; otherwise use the bundled pages.
        Relay relay = new Relay(this);
        String origin = relay.url();
        if (origin != null) {
            // Start page: the intent's href first, else the one stored with the relay.
            String href = hrefFrom(getIntent());
            // Only consulted when the intent carries no href.
            if (href == null) href = relay.takeStartHref();
            // Must be set before super.onCreate() so the bridge loads from the relay. Without a
            // relay the default config loads the bundled pages. A start path like "/#/x" keeps the
            // hash route.
            config = new CapConfig.Builder(this)
                    .setServerUrl(origin)
                    .setStartPath(href != null ? ("/" + href) : null)
                    .setBackgroundColor("#0d0d0d")
                    .setPluginsConfiguration(pluginsConfig())
                    .create();
            // Consume the extra so a recreate() does not reuse it.
            if (href != null) getIntent().removeExtra(Notifier.EXTRA_HREF);
        }
        super.onCreate(savedInstanceState);
        // The bridge may be null, so every use of it is guarded.
        if (bridge != null) enablePasskeys();

        // Hand downloads to whatever app can view the URL.
        if (bridge != null) {
            bridge.getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType,
                                                     contentLength) -> {
                try {
                    // Downloads open as ACTION_VIEW. If no app can handle it, the download is
                    // silently dropped.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException ignored) {}
            });
        }
    }

    /**
     * Turns on WebAuthn support in the WebView when the installed WebView offers it.
     */
    private void enablePasskeys() {
        // Support has to be checked before the setter is used, since older WebViews lack the
        // feature.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
            Log.i("PelvaRix", "This WebView can't do passkeys (update Android System WebView).");
            return;
        }
        WebSettingsCompat.setWebAuthenticationSupport(
                bridge.getWebView().getSettings(), WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
        Log.i("PelvaRix", "WebView passkeys: " + WebSettingsCompat.getWebAuthenticationSupport(
                bridge.getWebView().getSettings()));
    }

    /**
     * Delivers shares and in-app links that arrive while the activity is running.
     **/
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Shares are only handled when a relay is set.
        if (Share.is(intent) && new Relay(this).url() != null) {
            deliverShare(intent);
            return;
        }
        String href = hrefFrom(intent);
        if (href == null || bridge == null) return;
        PluginHandle handle = bridge.getPlugin("PelvaRix");
        // navigate() keeps the event until the page attaches a listener.
        if (handle != null) ((PelvaRixPlugin) handle.getInstance()).navigate(href);
    }

    /**
     * Reads the shared content and passes it to the web page.
     */
    private void deliverShare(Intent intent) {
        if (bridge == null) return;
        PluginHandle handle = bridge.getPlugin("PelvaRix");
        if (handle == null) return;
        // Reading the share may do I/O, so it runs off the main thread.
        new Thread(() -> ((PelvaRixPlugin) handle.getInstance()).share(
                Share.read(getApplicationContext(), intent))).start();
    }

    /**
     * The '#/...' href from the intent extra, or null if missing or not of that form.
     */
    static String hrefFrom(Intent intent) {
        String href = intent == null ? null : intent.getStringExtra(Notifier.EXTRA_HREF);
        // Only hash routes pass. Any other value is treated as absent.
        return (href != null && href.startsWith("#/")) ? href : null;
    }

    private static JSONObject pluginsConfig() {
        try {
            // SystemBars / Keyboard config for the remotely loaded app.
            return new JSONObject()
                    .put("SystemBars", new JSONObject()
                            .put("insetsHandling", "css")
                            .put("style", "DARK"))
                    .put("Keyboard", new JSONObject()
                            .put("resize", "native")
                            .put("resizeOnFullScreen", true));
        } catch (JSONException e) {
            // Falls back to an empty plugins config rather than failing onCreate.
            return new JSONObject();
        }
    }
}
