package app.pelvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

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
        assertTrue(call("addListener", "{\"eventName\":\"share\"}").contains("shared words"));
    }

    @Test
    public void sharedFilesAreCopiedAndEmptyOrPrivateOnesSkipped() throws Exception {
        new Relay(app).set("https://relay.test", null);
        start();
        File dir = app.getExternalFilesDir(null);
        Files.writeString(new File(dir, "notes.txt").toPath(), "hello");
        Files.writeString(new File(dir, "empty.txt").toPath(), "");
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(new File(dir, "notes.txt")));
        uris.add(Uri.fromFile(new File(dir, "empty.txt")));
        Files.writeString(new File(app.getFilesDir(), "private.txt").toPath(), "private");
        uris.add(Uri.fromFile(new File(app.getFilesDir(), "private.txt")));
        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        JSONObject share = data(call("addListener", "{\"eventName\":\"share\"}")).getJSONObject("data");
        assertEquals(2, share.getInt("skipped"));
        JSONObject file = share.getJSONArray("files").getJSONObject(0);
        assertEquals("notes.txt", file.getString("name"));
        assertEquals("text/plain", file.getString("mime"));
        assertEquals("hello", new String(Files.readAllBytes(Paths.get(file.getString("path")))));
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
