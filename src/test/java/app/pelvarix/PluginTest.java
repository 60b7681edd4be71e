package app.pelvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

public class PluginTest extends AppTest {

    @Test
    public void infoAnswersRelayVersionAndFeatures() throws Exception {
        new Relay(app).set("https://relay.test", null);
        start();
        JSONObject info = data(call("info", "{}")).getJSONObject("data");
        assertEquals("https://relay.test", info.getString("relay"));
        assertEquals(BuildConfig.VERSION_NAME, info.getString("version"));
        assertTrue(info.getBoolean("push"));
        assertEquals(6, info.getJSONArray("features").length());
    }

    @Test
    public void setRelayStoresOriginAndReloadsFromItAndResetRelayForgetsIt() throws Exception {
        start();
        JSONObject bad = data(call("setRelay", "{\"url\":\"https://\"}"));
        assertFalse(bad.getBoolean("success"));
        assertEquals("INVALID_URL", bad.getJSONObject("error").getString("code"));
        assertNull(new Relay(app).url());

        assertTrue(data(call("setRelay", "{\"url\":\"Relay.TEST/app\",\"href\":\"#/welcome\"}")).getBoolean("success"));
        idle();
        assertEquals("https://relay.test", new Relay(app).url());
        assertEquals("https://relay.test/#/welcome", loadedUrl());

        assertTrue(data(call("resetRelay", "{}")).getBoolean("success"));
        idle();
        assertNull(new Relay(app).url());
        assertEquals("file:///android_asset/public/index.html", loadedUrl());
    }

    @Test
    public void registerPushGrantedAnswersTokenProjectAndKeysAndUnregisterDropsToken() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start();
        JSONObject push = data(call("registerPush", "{}")).getJSONObject("data");
        assertTrue(push.getBoolean("available"));
        assertEquals("pelvarix-local", push.getString("projectId"));
        PushKeys keys = PushKeys.get(app);
        assertEquals(PushKeys.b64url(keys.uncompressed()), push.getJSONObject("keys").getString("p256dh"));
        assertEquals(PushKeys.b64url(keys.auth), push.getJSONObject("keys").getString("auth"));
        String token = push.getString("token");
        assertEquals(token, data(call("registerPush", "{}")).getJSONObject("data").getString("token"));

        assertTrue(data(call("unregisterPush", "{}")).getBoolean("success"));
        assertNotEquals(token, data(call("registerPush", "{}")).getJSONObject("data").getString("token"));
    }

    @Test
    public void registerPushAsksForNotificationsAndRejectsWhenDenied() throws Exception {
        MainActivity activity = start();
        String id = post("registerPush", "{}");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("DENIED", data(answer(id)).getJSONObject("error").getString("code"));
    }

    /** An app whose google-services strings can't be found: Firebase is not configured. */
    public static class NoFirebaseApp extends android.app.Application {
        @Override
        public String getPackageName() {
            return "app.pelvarix.none";
        }
    }

    @Test
    @Config(application = NoFirebaseApp.class)
    public void registerPushWithoutFirebaseAnswersUnavailable() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start();
        JSONObject none = data(call("registerPush", "{}")).getJSONObject("data");
        assertFalse(none.getBoolean("available"));
        assertEquals("no-firebase", none.getString("reason"));
    }

    @Test
    public void notifyAfterPermissionPostsTheNotification() throws Exception {
        MainActivity activity = start();
        post("notify", "{\"title\":\"Hi\",\"body\":\"there\",\"tag\":\"t1\",\"urgent\":true}");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("t1", "t1".hashCode());
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("there", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notifier.CHANNEL_URGENT, n.getChannelId());
    }

    @Test
    public void speakResolvesWhenDoneAndStopSpeakingStops() throws Exception {
        start();
        post("speak", "{\"text\":\"Hello there.\",\"rate\":1.5}");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Hello there.", shadowOf(tts).getLastSpokenText());
        assertTrue(data(call("stopSpeaking", "{}")).getBoolean("success"));
        assertTrue(shadowOf(tts).isStopped());

        String second = post("speak", "{\"text\":\"Again.\"}");
        shadowOf(tts).getUtteranceProgressListener().onDone("pb-2-0");
        assertFalse(data(answer(second)).getJSONObject("data").getBoolean("interrupted"));
    }

    @Test
    public void keepAwakeSetsAndClearsTheScreenFlag() {
        MainActivity activity = start();
        call("keepAwake", "{\"on\":true}");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call("keepAwake", "{}");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void agentCallsStoreTheirArraysAndRejectWithoutThem() throws Exception {
        start();
        assertTrue(data(call("setAgents", "{\"agents\":[{\"id\":\"a\",\"name\":\"Ada\"}]}")).getBoolean("success"));
        assertEquals("Ada", Agents.find(app, "a").name);
        assertTrue(data(call("setWorking", "{\"agentIds\":[\"a\",\"\"]}")).getBoolean("success"));
        assertTrue(Agents.isWorking(app, "a"));
        assertTrue(data(call("setActivity", "{\"agents\":[{\"id\":\"a\",\"text\":\"reading\"}]}")).getBoolean("success"));
        assertEquals("reading", Agents.activity(app).get(0).text);
        for (String method : new String[] {"setAgents", "setWorking", "setActivity", "pinAgent", "shareLink"})
            assertEquals("INVALID", data(call(method, "{}")).getJSONObject("error").getString("code"));
    }

    @Test
    public void pinAgentAsksTheLauncher() throws Exception {
        start();
        assertFalse(data(call("pinAgent", "{\"id\":\"a\"}")).getJSONObject("data").getBoolean("requested"));
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        assertTrue(data(call("pinAgent", "{\"id\":\"a\"}")).getJSONObject("data").getBoolean("requested"));
        assertEquals("a", AgentWidget.takePendingPin(app));
    }

    @Test
    public void shareLinkOpensTheChooserOrAnswersUnavailable() throws Exception {
        MainActivity activity = start();
        assertTrue(data(call("shareLink", "{\"url\":\"https://relay.test/x\",\"title\":\"X\"}")).getBoolean("success"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://relay.test/x", send.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(app).checkActivities(true);
        assertEquals("UNAVAILABLE", data(call("shareLink", "{\"url\":\"https://relay.test/x\"}")).getJSONObject("error").getString("code"));
    }

    @Test
    public void unknownPluginOrMethodIsRejected() throws Exception {
        start();
        assertEquals("UNIMPLEMENTED", data(call("share", "{}")).getJSONObject("error").getString("code"));
    }
}
