package app.pelvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** AnswerReceiver against a loopback server standing in for the relay. */
@RunWith(RobolectricTestRunner.class)
public class AnswerReceiverTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));
    private HttpServer relay;
    private volatile String sent;

    private void relayAnswers(int status) throws Exception {
        relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        relay.createContext("/api/push/answer", exchange -> {
            sent = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        relay.start();
        new Relay(app).set("http://127.0.0.1:" + relay.getAddress().getPort(), null);
    }

    @After
    public void stop() {
        if (relay != null) relay.stop(0);
    }

    /** Posts a permission prompt, then presses its Deny action. */
    private void answerDeny() throws Exception {
        Notifier.showPush(app, new JSONObject("{\"kind\":\"permission\",\"tag\":\"p\",\"agentName\":\"Ada\","
                + "\"device\":\"d1\",\"promptId\":\"q1\",\"answer\":\"tok\",\"href\":\"#/thread/1\"}"));
        Notification prompt = notifications.getNotification("p", "p".hashCode());
        prompt.actions[1].actionIntent.send();
    }

    private Notification awaitShown(boolean gone) {
        AppTest.await(() -> (notifications.getNotification("p", "p".hashCode()) == null) == gone
                && (gone || notifications.getNotification("p", "p".hashCode()).extras
                        .getCharSequence(Notification.EXTRA_TEXT).toString().equals(app.getString(R.string.answer_failed))));
        return notifications.getNotification("p", "p".hashCode());
    }

    @Test
    public void acceptedAnswerCancelsThePrompt() throws Exception {
        relayAnswers(200);
        answerDeny();
        awaitShown(true);
        JSONObject body = new JSONObject(sent);
        assertEquals("d1", body.getString("device"));
        assertEquals("q1", body.getString("promptId"));
        assertEquals("tok", body.getString("answer"));
        assertEquals("deny", body.getString("decision"));
    }

    @Test
    public void alreadyAnsweredPromptIsCancelledToo() throws Exception {
        relayAnswers(409);
        answerDeny();
        awaitShown(true);
    }

    @Test
    public void failedAnswerSaysSo() throws Exception {
        relayAnswers(500);
        answerDeny();
        Notification failed = awaitShown(false);
        assertNotNull(sent);
        assertEquals(app.getString(R.string.needs_permission, "Ada"), failed.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void answerWithoutRelaySaysItFailed() throws Exception {
        answerDeny();
        awaitShown(false);
        assertNull(sent);
    }
}
