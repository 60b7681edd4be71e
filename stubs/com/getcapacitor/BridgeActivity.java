// Stands in for the Capacitor runtime (com.getcapacitor), which can't be built here: see README.
package com.getcapacitor;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that shows one WebView: serverUrl + startPath when the config names a server, else
 * the bundled pages in assets/public. Plugins registered before onCreate are made and loaded there.
 */
public class BridgeActivity extends Activity {
    protected Bridge bridge;
    protected CapConfig config;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (config == null) config = new CapConfig.Builder(this).create();
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        if (config.getBackgroundColor() != null)
            webView.setBackgroundColor(Color.parseColor(config.getBackgroundColor()));
        setContentView(webView);
        bridge = new Bridge(this, webView, initialPlugins);
        String startPath = config.getStartPath() != null ? config.getStartPath() : "";
        webView.loadUrl(config.getServerUrl() != null ? config.getServerUrl() + startPath
                : "file:///android_asset/public/index.html");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bridge.onPermissionResult(requestCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bridge != null) bridge.destroy();
    }
}
