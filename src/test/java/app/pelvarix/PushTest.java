package app.pelvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));

    /** Encrypts a payload to the app's PushKeys as a push server does (RFC 8291, aes128gcm). */
    static byte[] encrypt(String json) throws Exception {
        PushKeys keys = PushKeys.get(RuntimeEnvironment.getApplication());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair sender = generator.generateKeyPair();
        byte[] senderPoint = new PushKeys((ECPublicKey) sender.getPublic(), null, null).uncompressed();
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(sender.getPrivate());
        agreement.doPhase(keys.publicKey, true);
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        ByteBuffer info = ByteBuffer.allocate(14 + 65 + 65)
                .put("WebPush: info\0".getBytes(StandardCharsets.US_ASCII)).put(keys.uncompressed()).put(senderPoint);
        byte[] ikm = hkdf(keys.auth, agreement.generateSecret(), info.array(), 32);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(hkdf(salt, ikm, "Content-Encoding: aes128gcm\0".getBytes(StandardCharsets.US_ASCII), 16), "AES"),
                new GCMParameterSpec(128, hkdf(salt, ikm, "Content-Encoding: nonce\0".getBytes(StandardCharsets.US_ASCII), 12)));
        byte[] plain = Arrays.copyOf(json.getBytes(StandardCharsets.UTF_8), json.length() + 1);
        plain[json.length()] = 2;
        byte[] sealed = cipher.doFinal(plain);
        return ByteBuffer.allocate(16 + 4 + 1 + 65 + sealed.length)
                .put(salt).putInt(4096).put((byte) 65).put(senderPoint).put(sealed).array();
    }

    private static byte[] hkdf(byte[] salt, byte[] ikm, byte[] info, int length) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        mac.init(new SecretKeySpec(mac.doFinal(ikm), "HmacSHA256"));
        mac.update(info);
        mac.update((byte) 1);
        return Arrays.copyOf(mac.doFinal(), length);
    }

    private void deliver(byte[] blob) {
        Robolectric.buildService(PushService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("wp", PushKeys.b64url(blob))).create().startCommand(0, 1);
    }

    private Notification push(String json, String tag) throws Exception {
        deliver(encrypt(json));
        return notifications.getNotification(tag, tag.hashCode());
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    private static String body(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void statusPushUpdatesActivitySilently() throws Exception {
        deliver(encrypt("{\"kind\":\"status\",\"agents\":[{\"id\":\"a\",\"name\":\"Ada\"}]}"));
        assertEquals("Ada", Agents.activity(app).get(0).name);
        assertTrue(Agents.isWorking(app, "a"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void turnPushFinishesTheAgentAndDismissPushRemovesIt() throws Exception {
        Agents.setActivity(app, new JSONArray("[{\"id\":\"a\",\"name\":\"Ada\"}]"));
        Notification n = push("{\"kind\":\"turn\",\"agentId\":\"a\",\"agentName\":\"Ada\",\"threadTitle\":\"Fix\","
                + "\"text\":\"All done\",\"preview\":true,\"tag\":\"t\"}", "t");
        assertEquals("Ada: Fix", title(n));
        assertEquals("All done", body(n));
        assertFalse(Agents.isWorking(app, "a"));
        assertTrue(Agents.activity(app).get(0).done);

        deliver(encrypt("{\"kind\":\"dismiss\",\"tag\":\"t\"}"));
        assertNull(notifications.getNotification("t", "t".hashCode()));
    }

    @Test
    public void permissionPushOffersAnswers() throws Exception {
        Notification n = push("{\"kind\":\"permission\",\"agentName\":\"Ada\",\"tool\":\"Bash\",\"text\":\"ls\","
                + "\"preview\":true,\"answer\":\"tok\",\"canAlwaysAllow\":true,\"urgent\":true,\"tag\":\"p\"}", "p");
        assertEquals(app.getString(R.string.needs_permission, "Ada"), title(n));
        assertEquals("Bash: ls", body(n));
        assertEquals(Notifier.CHANNEL_URGENT, n.getChannelId());
        assertEquals(3, n.actions.length);
        assertEquals(app.getString(R.string.action_always), n.actions[2].title.toString());
        assertNull(push("{\"kind\":\"permission\",\"tag\":\"q\"}", "q").actions);
    }

    @Test
    public void reminderWorkflowAndUnknownPushesNotify() throws Exception {
        Notification reminder = push("{\"kind\":\"reminder\",\"threadTitle\":\"Fix\",\"agentName\":\"Ada\","
                + "\"text\":\"look\",\"preview\":true}", "reminder");
        assertEquals(app.getString(R.string.reminder_title, "Fix"), title(reminder));
        assertEquals("Ada: look", body(reminder));
        Notification workflow = push("{\"kind\":\"workflow\",\"title\":\"Nightly\",\"text\":\"secret\"}", "workflow");
        assertEquals("Nightly", title(workflow));
        assertEquals(app.getString(R.string.open_to_see), body(workflow));
        Notification test = push("{\"tag\":\"x\"}", "x");
        assertEquals("PelvaRix", title(test));
        assertEquals(app.getString(R.string.test_body), body(test));
    }

    @Test
    public void tamperedPushIsIgnored() throws Exception {
        byte[] blob = encrypt("{\"tag\":\"x\"}");
        blob[blob.length - 1] ^= 1;
        deliver(blob);
        assertEquals(0, notifications.size());
    }

    @Test
    public void notifierBodyFollowsPreviewAndUrgency() throws Exception {
        String hint = app.getString(R.string.open_to_see);
        String[][] cases = {
            {"{\"kind\":\"permission\",\"text\":\"ls\"}", hint},
            {"{\"kind\":\"permission\",\"text\":\"ls\",\"preview\":true}", "ls"},
            {"{\"kind\":\"turn\",\"text\":\"ok\"}", hint},
            {"{\"kind\":\"turn\",\"preview\":true}", app.getString(R.string.turn_finished)},
            {"{\"kind\":\"turn\",\"urgent\":true,\"error\":\"boom\"}", app.getString(R.string.turn_failed)},
            {"{\"kind\":\"turn\",\"urgent\":true,\"error\":\"boom\",\"preview\":true}", app.getString(R.string.failed, "boom")},
            {"{\"kind\":\"reminder\",\"text\":\"t\"}", hint},
            {"{\"kind\":\"reminder\",\"text\":\"t\",\"preview\":true}", "t"},
            {"{\"kind\":\"workflow\",\"preview\":true}", hint},
        };
        for (String[] c : cases) {
            Notifier.showPush(app, new JSONObject(c[0]).put("tag", "n"));
            assertEquals(c[0], c[1], body(notifications.getNotification("n", "n".hashCode())));
        }
        Notifier.showPush(app, new JSONObject("{\"kind\":\"turn\",\"tag\":\"n\"}"));
        assertEquals(app.getString(R.string.agent) + ": " + app.getString(R.string.thread),
                title(notifications.getNotification("n", "n".hashCode())));
    }

    @Test
    public void finishedMovesTheAgentsCardBetweenLiveAndDoneOnce() throws Exception {
        assertFalse(Agents.finished(app, "a", "x"));
        Agents.setActivity(app, new JSONArray("[{\"id\":\"a\",\"text\":\"w\",\"count\":4},{\"id\":\"b\"},"
                + "{\"id\":\"c\",\"done\":true}]"));
        String label = new String(new char[250]).replace('\0', 'y');
        assertTrue(Agents.finished(app, "a", label));
        assertFalse(Agents.finished(app, "a", "again"));
        assertEquals(Arrays.asList("b", "a", "c"), Arrays.asList(Agents.activity(app).stream().map(x -> x.id).toArray()));
        Agents.Activity a = Agents.activity(app).get(1);
        assertTrue(a.done);
        assertEquals(1, a.count);
        assertEquals(200, a.text.length());
        assertTrue(Agents.isWorking(app, "b"));
        assertFalse(Agents.isWorking(app, "a"));
        Agents.setWorking(app, Collections.singleton("z"));
        assertTrue(Agents.finished(app, "z", ""));
    }
}
