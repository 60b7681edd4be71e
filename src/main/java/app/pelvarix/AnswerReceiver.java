package app.pelvarix;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Answers a prompt straight from a notification action, without opening the app.
 *
 * <p>It posts the answer to the relay itself; on success the notification is cancelled, on
 * failure a follow-up notification says the answer failed.
 */
public class AnswerReceiver extends BroadcastReceiver {

    private static final String ACTION = "app.pelvarix.ANSWER";

    /** A PendingIntent carrying everything needed to answer without opening the app. */
    static PendingIntent intent(Context ctx, JSONObject o, String decision) {
        String tag = o.optString("tag");
        // Each tag and decision pair gets its own request code, so the actions of one notification
        // don't share a PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when the same pair
        // is issued again.
        int code = (tag + decision).hashCode();
        Intent i = new Intent(ctx, AnswerReceiver.class)
            .setAction(ACTION)
            .putExtra("device", o.optString("device"))
            .putExtra("promptId", o.optString("promptId"))
            .putExtra("answer", o.optString("answer"))
            .putExtra("decision", decision)
            .putExtra("tag", tag)
            .putExtra("href", o.optString("href", "#/"))
            .putExtra("title", o.optString("agentName", ""));
        return PendingIntent.getBroadcast(ctx, code, i,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override public void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction())) return;
        // The POST runs off the main thread; keep the process alive past onReceive.
        // Hand the PendingResult to the worker so it can finish when the work is done.
        PendingResult pr = goAsync();
        Context app = context.getApplicationContext();
        new Thread(() -> { try { handle(app, intent); } finally { pr.finish(); } }).start();
    }

    private static void handle(Context ctx, Intent intent) {
        String tag = intent.getStringExtra("tag");
        int status = post(ctx, intent);
        // 409 is handled like 200, so the notification is cancelled either way.
        boolean ok = status == 200 || status == 409;

        if (ok) {
            // Must match the tag and id the prompt was posted with; a null tag maps to id 0.
            NotificationManagerCompat.from(ctx).cancel(tag, tag == null ? 0 : tag.hashCode());
        } else {
            String title = intent.getStringExtra("title");
            Notifier.show(ctx,
                ctx.getString(R.string.needs_permission,
                    title == null || title.isEmpty() ? ctx.getString(R.string.an_agent) : title),
                ctx.getString(R.string.answer_failed),
                intent.getStringExtra("href"), tag, true);
        }
    }

    /** POST the answer; returns the HTTP status, or -1 if the request couldn't be built/sent. */
    private static int post(Context ctx, Intent i) {
        String url = new Relay(ctx).url();
        // With no relay configured, this counts as a failure and the user gets the failure
        // notification.
        if (url == null) return -1;
        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject()
                .put("device", i.getStringExtra("device"))
                .put("promptId", i.getStringExtra("promptId"))
                .put("answer", i.getStringExtra("answer"))
                .put("decision", i.getStringExtra("decision"));
            conn = (HttpURLConnection) new URL(url + "/api/push/answer").openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            // Redirects are not followed, so a 3xx comes back as the status and is treated as a
            // failure.
            conn.setInstanceFollowRedirects(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("content-type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return conn.getResponseCode();
        } catch (Exception e) {
            Log.w("PelvaRix", "answer could not be sent");
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
