/*
 * Builds and posts the app's notifications. showPush dispatches a push payload on its "kind":
 * "status" stores agent activity and redraws the widgets, "dismiss" cancels a notification by tag,
 * and any other kind gets a title and body, goes through builder and is shown by post. show is the
 * same path for local notifications from the plugin. Every notification is keyed by its tag, whose
 * hashCode serves as both the notification id and the tap intent's request code, so a later post
 * with the same tag replaces the earlier one.
 */
package app.pelvarix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/** Notification channels and posting for pushes and local notifications. */
final class Notifier {

    static final String CHANNEL_URGENT = "needs-you";
    static final String CHANNEL_UPDATES = "updates";
    /**
     * MainActivity.hrefFrom reads this extra and accepts it only if it starts with "#/".
     */
    static final String EXTRA_HREF = "pelvarix.href";

    private Notifier() {}

    /** Creates the urgent (high importance) and updates (default importance) channels. */
    static void channels(Context context) {
        // Creating a channel whose id already exists keeps its importance and user settings, so
        // builder can safely call this before every post.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel needsYou = new NotificationChannel(CHANNEL_URGENT,
                context.getString(R.string.channel_urgent),
                NotificationManager.IMPORTANCE_HIGH);
        needsYou.setDescription(context.getString(R.string.channel_urgent_desc));
        NotificationChannel updates = new NotificationChannel(CHANNEL_UPDATES,
                context.getString(R.string.channel_updates),
                NotificationManager.IMPORTANCE_DEFAULT);
        updates.setDescription(context.getString(R.string.channel_updates_desc));
        manager.createNotificationChannel(needsYou);
        manager.createNotificationChannel(updates);
    }

    /** Handles a push payload: silent status / dismiss messages, or a visible notification. */
    static void showPush(Context context, JSONObject data) {
        String kind = data.optString("kind");
        // A status push never shows anything; if "agents" is missing, it stores nothing and leaves
        // the widgets alone.
        if (kind.equals("status")) {
            // Silent activity update: refresh widgets, no notification.
            JSONArray active = data.optJSONArray("agents");
            if (active != null) {
                Agents.setActivity(context, active);
                AgentWidget.refreshAll(context);
                IslandWidget.refreshAll(context);
            }
            return;
        }
        if (kind.equals("dismiss")) {
            // Silent: cancel the notification with this tag.
            String tag = data.optString("tag", "");
            // The id is tag.hashCode(), the same id post uses for this tag, so this removes the
            // notification posted under it.
            NotificationManagerCompat.from(context).cancel(tag, tag.hashCode());
            return;
        }
        // Agents.finished gets an empty text for urgent turns, otherwise "text" falling back to
        // "threadTitle". The widgets are redrawn only when it returns true, and the notification
        // below is posted either way.
        if (kind.equals("turn")
                && Agents.finished(context, data.optString("agentId", ""),
                data.optBoolean("urgent") ? "" : data.optString("text",
                        data.optString("threadTitle", "")))) {
            AgentWidget.refreshAll(context);
            IslandWidget.refreshAll(context);
        }
        boolean urgent = data.optBoolean("urgent");
        // Without "preview" the body only says to open the app.
        boolean showPreview = data.optBoolean("preview");
        String agentName = data.optString("agentName", "");
        String text = data.optString("text", "");
        String openHint = context.getString(R.string.open_to_see);
        String title;
        String body;
        switch (kind) {
            case "permission":
                title = context.getString(R.string.needs_permission,
                        agentName.isEmpty() ? context.getString(R.string.an_agent) : agentName);
                String tool = data.optString("tool", "");
                // With preview on, tool "Bash" and text "ls" give "Bash: ls"; an empty tool gives
                // just the text; an empty text or preview off gives the open hint.
                body = !showPreview || text.isEmpty() ? openHint
                        : tool.isEmpty() ? text : tool + ": " + text;
                break;
            case "reminder":
                String thread = data.optString("threadTitle", context.getString(R.string.thread));
                title = context.getString(R.string.reminder_title, thread);
                // The agent name is shown even without preview; the text needs both preview and a
                // non-empty value.
                if (!showPreview || text.isEmpty()) body = agentName.isEmpty() ? openHint : agentName;
                else body = agentName.isEmpty() ? text : agentName + ": " + text;
                break;
            case "turn":
                title = (agentName.isEmpty() ? context.getString(R.string.agent) : agentName)
                        + ": " + data.optString("threadTitle", context.getString(R.string.thread));
                if (!urgent) {
                    body = !showPreview ? openHint
                            : text.isEmpty() ? context.getString(R.string.turn_finished) : text;
                } else {
                    String error = data.optString("error", "");
                    body = !showPreview || error.isEmpty() ? context.getString(R.string.turn_failed)
                            : context.getString(R.string.failed, error);
                }
                break;
            case "workflow":
                title = data.optString("title", "PelvaRix");
                body = !showPreview || text.isEmpty() ? openHint : text;
                break;
            // Unknown kinds, including a missing kind, get the fixed title and the test body.
            default:
                title = "PelvaRix";
                body = context.getString(R.string.test_body);
        }
        // The tag keys the notification so later pushes can replace or dismiss it
        String tag = data.optString("tag", kind);
        NotificationCompat.Builder b = builder(context, title, body,
                data.optString("href", "#/"), tag, urgent);
        // Permission requests with an answer token get Allow / Deny (/ Always) actions.
        String token = data.optString("answer", "");
        // Actions are added only for a permission push carrying a non-empty "answer" token; the
        // third one also needs "canAlwaysAllow".
        if (kind.equals("permission") && !token.isEmpty()) {
            b.addAction(0, context.getString(R.string.action_allow),
                    AnswerReceiver.intent(context, data, "allow"));
            b.addAction(0, context.getString(R.string.action_deny),
                    AnswerReceiver.intent(context, data, "deny"));
            if (data.optBoolean("canAlwaysAllow"))
                b.addAction(0, context.getString(R.string.action_always),
                        AnswerReceiver.intent(context, data, "always"));
        }
        post(context, tag, b);
    }

    /** Local notification requested by the plugin. */
    static void show(Context context, String title, String body, String href, String tag,
                     boolean urgent) {
        post(context, tag, builder(context, title, body, href, tag, urgent));
    }

    /** Posts the notification; a null tag uses id 0. Ignores a revoked permission. */
    static void post(Context context, String tag, NotificationCompat.Builder builder) {
        try {
            // A null tag maps to id 0, the same request code builder uses for the tap intent.
            NotificationManagerCompat.from(context).notify(tag, tag == null ? 0 : tag.hashCode(),
                    builder.build());
        } catch (SecurityException ignored) {
        }
    }

    static NotificationCompat.Builder builder(Context context, String title, String body, String href,
                                               String tag, boolean urgent) {
        channels(context); // Make sure the channels exist
        Intent tap = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_HREF, (href != null && href.startsWith("#/")) ? href : "#/");
        // FLAG_UPDATE_CURRENT means a later notification with the same tag overwrites this
        // intent's href extra instead of keeping the old one.
        PendingIntent open = PendingIntent.getActivity(context,
                tag == null ? 0 : tag.hashCode(), tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // On Android 8+ urgency is set by the channel; priority and category carry the same choice
        // for older versions, which ignore channels.
        return new NotificationCompat.Builder(context,
                urgent ? CHANNEL_URGENT : CHANNEL_UPDATES)
                .setSmallIcon(R.drawable.ic_stat_pelvarix)
                .setColor(0xFF9D8CFF)
                .setContentTitle(title).setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(urgent ? NotificationCompat.PRIORITY_HIGH
                        : NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(urgent ? NotificationCompat.CATEGORY_MESSAGE
                        : NotificationCompat.CATEGORY_STATUS)
                .setAutoCancel(true).setContentIntent(open);
    }
}
