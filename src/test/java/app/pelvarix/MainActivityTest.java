package app.pelvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startWithoutRelayLoadsBundledPage() throws Exception {
        start();
        assertEquals("file:///android_asset/public/index.html", loadedUrl());
        String page = new String(app.getAssets().open("public/index.html").readAllBytes());
        assertTrue(page.contains("setRelay"));
        assertEquals("PelvaRix", app.getString(R.string.app_name));
    }

    @Test
    public void startWithRelayTakesIntentHrefThenStoredHrefOnceAndOpensDownloads() {
        new Relay(app).set("https://relay.test", "#/stored");
        MainActivity activity = start(new Intent(app, MainActivity.class)
                .putExtra(Notifier.EXTRA_HREF, "#/thread/1"));
        assertEquals("https://relay.test/#/thread/1", loadedUrl());
        assertNull(activity.getIntent().getStringExtra(Notifier.EXTRA_HREF));
        start();
        assertEquals("https://relay.test/#/stored", loadedUrl());
        start();
        assertEquals("https://relay.test", loadedUrl());

        shadowOf(webView()).getDownloadListener().onDownloadStart("https://relay.test/f.pdf", "", "", "application/pdf", 1);
        Intent view = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://relay.test/f.pdf", view.getDataString());
    }

    @Test
    public void shareAndNavigateReachThePageAsRetainedEvents() {
        new Relay(app).set("https://relay.test", null);
        start();
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "shared words"));
        controller.newIntent(new Intent(app, MainActivity.class).putExtra(Notifier.EXTRA_HREF, "#/agent/a"));
        assertTrue(call("addListener", "{\"eventName\":\"navigate\"}").contains("\"href\":\"#\\/agent\\/a\""));
        String id = post("addListener", "{\"eventName\":\"share\"}");
        await(() -> {
            String js = shadowOf(webView()).getLastEvaluatedJavascript();
            return js != null && js.contains("\"callbackId\":\"" + id + "\"") && js.contains("shared words");
        });
    }

    @Test
    public void shareWithoutRelayIsIgnored() {
        start();
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "shared words"));
        post("addListener", "{\"eventName\":\"share\"}");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(webView()).getLastEvaluatedJavascript());
    }

    @Test
    public void hrefFromTakesOnlyHashRoutes() {
        assertNull(MainActivity.hrefFrom(null));
        assertNull(MainActivity.hrefFrom(new Intent()));
        assertNull(MainActivity.hrefFrom(new Intent().putExtra(Notifier.EXTRA_HREF, "/thread/1")));
        assertNull(MainActivity.hrefFrom(new Intent().putExtra(Notifier.EXTRA_HREF, "https://x/#/a")));
        assertEquals("#/a", MainActivity.hrefFrom(new Intent().putExtra(Notifier.EXTRA_HREF, "#/a")));
    }

    @Test
    public void relayOriginKeepsSchemeHostAndPortOnly() {
        assertEquals("https://relay.test", Relay.origin("  Relay.TEST/path?q=1 "));
        assertEquals("https://relay.test:8443", Relay.origin("HTTPS://relay.test:8443/x"));
        assertEquals("http://127.0.0.1:8080", Relay.origin("http://127.0.0.1:8080"));
        assertNull(Relay.origin(null));
        assertNull(Relay.origin("   "));
        assertEquals("https://relay.test:8443", Relay.origin("relay.test:8443"));
        assertNull(Relay.origin("https://user:secret@relay.test"));
        assertNull(Relay.origin("https://"));
    }
}
