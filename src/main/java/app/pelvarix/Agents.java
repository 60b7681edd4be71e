package app.pelvarix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local mirror of the agents the desktop reports, their activity feed, and their cached icons.
 * {@link #find} reads the agent list back.
 *
 * <p>Agents without a cached icon get a drawn avatar: a gradient whose hue is derived from the id,
 * with the first letter of the name painted in white.
 */
final class Agents {

    /** Largest accepted agent icon. */
    private static final int MAX_ICON_BYTES = 512 * 1024;

    private static final String PREFS = "pelvarix.agents";

    private Agents() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Store the latest desktop-provided agent snapshot and prune unreferenced icon files.
     *
     * <p>Agents may carry one PNG icon as a base64 data-URL; it is cached if it fits the size cap.
     * Cached files for agents that are neither in the snapshot nor pinned in a widget are deleted.
     */
    static void save(Context ctx, JSONArray agents) {
        JSONArray flat = new JSONArray();
        Set<String> ids = new HashSet<>();
        File dir = iconDir(ctx);
        if (!dir.exists()) dir.mkdirs();
        for (int i = 0; i < agents.length(); i++) {
            JSONObject a = agents.optJSONObject(i);
            if (a == null) continue;
            String id = a.optString("id", "");
            String name = a.optString("name", "").trim();
            // Empty ids and repeats are skipped, so the first entry for an id wins. A later
            // duplicate neither lists again nor overwrites that agent's cached icon.
            if (id.isEmpty() || ids.contains(id)) continue;
            ids.add(id);
            try { flat.put(new JSONObject().put("id", id).put("name", name)); } catch (JSONException ignored) { continue; }
            // Only keep well-formed data-URLs; anything else just leaves the drawn fallback in place.
            String icon = a.optString("icon", "");
            int comma = icon.indexOf(',');
            // The required prefix already ends in a comma, so comma is its last index and the
            // payload is everything after the prefix.
            if (icon.startsWith("data:image/png;base64,") && comma > 0) {
                try {
                    // Malformed base64 throws here and is swallowed below. The agent's earlier
                    // cached file, if any, stays and keeps being used.
                    byte[] bytes = Base64.decode(icon.substring(comma + 1), Base64.DEFAULT);
                    // Bounded: empty or oversized icons are not written.
                    if (bytes.length == 0 || bytes.length > MAX_ICON_BYTES) continue;
                    try (FileOutputStream out = new FileOutputStream(iconFile(ctx, id))) {
                        out.write(bytes);
                    }
                } catch (Exception ignored) {}
            }
        }
        // Prune icons for agents that are gone.
        Set<String> keepIcons = new HashSet<>(ids);
        // A pinned widget points at its agent's icon, so it is kept while the widget exists.
        keepIcons.addAll(AgentWidget.agentIds(ctx));
        File[] files = dir.listFiles();
        // File names are decoded back to raw ids before comparing. Icons written above are kept,
        // and any file that doesn't decode to a kept id is deleted.
        if (files != null) for (File f : files) if (!keepIcons.contains(idOfFile(f.getName()))) f.delete();
        prefs(ctx).edit()
            .putString("list", flat.toString())
            .putLong("at", System.currentTimeMillis())
            .apply();
    }

    /** One known agent: the id the desktop routes it by, plus the name shown for it. */
    static final class Agent {
        final String id;
        final String name;
        Agent(String id, String name) { this.id = id; this.name = name; }
    }

    /** All agents in the last snapshot, in the order the desktop lists them. */
    static List<Agent> list(Context ctx) {
        List<Agent> out = new ArrayList<>();
        try {
            // A stored list that fails to parse partway returns the agents read before the bad
            // entry; an absent list reads as empty.
            JSONArray arr = new JSONArray(prefs(ctx).getString("list", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject a = arr.getJSONObject(i);
                out.add(new Agent(a.getString("id"), a.optString("name", "")));
            }
        } catch (JSONException ignored) {}
        return out;
    }

    /** Replace the set of agents currently working. */
    static void setWorking(Context ctx, Set<String> ids) {
        // Stores a copy, so later changes to the caller's set don't reach the stored value.
        prefs(ctx).edit().putStringSet("working", new HashSet<>(ids))
            .putLong("workingAt", System.currentTimeMillis()).apply();
    }

    /**
     * Whether this agent is still working, as far as the last report knows. The flag is only
     * trusted while it is fresh.
     */
    static boolean isWorking(Context ctx, String id) {
        SharedPreferences p = prefs(ctx);
        // A missing workingAt reads as 0, so an agent never reported as working counts as stale
        // and returns false.
        if (System.currentTimeMillis() - p.getLong("workingAt", 0) > WORKING_FRESH_MS) return false;
        Set<String> working = p.getStringSet("working", null);
        return working != null && working.contains(id);
    }

    /** How long a working report stays valid; anything older would keep an item saying "working" forever. */
    private static final long WORKING_FRESH_MS = 60 * 60 * 1000;

    /**
     * Report that an agent's turn has ended, without a fresh activity snapshot. Returns false if
     * the agent was not marked as working.
     *
     * <p>If the agent has an unfinished item it becomes the finish card, placed after the items
     * still in progress and before the already finished ones.
     */
    static boolean finished(Context ctx, String id, String label) {
        SharedPreferences p = prefs(ctx);
        Set<String> working = p.getStringSet("working", null);
        if (working == null || !working.contains(id)) return false;

        // The set returned by getStringSet is copied rather than edited in place. workingAt is not
        // touched, so the freshness window stays the one from the last report.
        Set<String> next = new HashSet<>(working);
        next.remove(id);
        SharedPreferences.Editor edit = p.edit().putStringSet("working", next);
        try {
            JSONArray kept = new JSONArray();
            JSONArray doneKept = new JSONArray();
            JSONArray feed = new JSONArray(p.getString("activity", "[]"));
            JSONObject finish = null;
            for (int i = 0; i < feed.length(); i++) {
                JSONObject a = feed.getJSONObject(i);
                // Every item for this agent is removed from the feed; only its first unfinished
                // one comes back, as the finish card.
                if (id.equals(a.optString("id"))) {
                    if (finish == null && !a.optBoolean("done")) finish = a;
                } else if (a.optBoolean("done")) {
                    doneKept.put(a);
                } else {
                    kept.put(a);
                }
            }
            // In progress first, finished last.
            if (finish != null) {
                // The finish card always shows a count of 1, whatever it had before.
                finish.put("done", true).put("waiting", false).put("count", 1);
                if (label != null && !label.isEmpty()) finish.put("text", clip(label, 200));
                kept.put(finish);
            }
            for (int i = 0; i < doneKept.length(); i++) kept.put(doneKept.get(i));
            edit.putString("activity", kept.toString());
        } catch (JSONException e) {
            // If the stored feed can't be read, it is dropped entirely, but the agent is still
            // taken out of the working set and true is returned.
            edit.remove("activity");
        }
        edit.apply();
        return true;
    }

    /**
     * Replace the agents' activity feed. Capped so the widget stays small; each item also
     * carries the agent's last text.
     */
    static void setActivity(Context ctx, JSONArray activity) {
        JSONArray out = new JSONArray();
        Set<String> working = new HashSet<>();
        Set<String> seen = new HashSet<>();
        // Bounded by item count.
        for (int i = 0; i < activity.length() && out.length() < MAX_ACTIVITY; i++) {
            JSONObject a = activity.optJSONObject(i);
            if (a == null || a.optString("id", "").isEmpty()) continue;
            // An agent shows one card; later duplicates are dropped.
            if (seen.contains(a.optString("id"))) continue;
            seen.add(a.optString("id"));
            // The working set is rebuilt from this feed alone and replaces the old one; every
            // unfinished item marks its agent as working.
            if (!a.optBoolean("done")) working.add(a.optString("id"));
            try {
                out.put(new JSONObject()
                    .put("id", a.optString("id"))
                    .put("name", clip(a.optString("name", ""), 80))
                    .put("text", clip(a.optString("text", ""), 200))
                    // Where this item should land when tapped.
                    .put("threadId", a.optString("threadId", ""))
                    .put("waiting", a.optBoolean("waiting"))
                    .put("count", a.optInt("count", 1))
                    .put("done", a.optBoolean("done")));
            } catch (JSONException ignored) {}
        }
        // Pushed means the feed was *checked* — an empty one included — so the time is recorded
        // either way.
        prefs(ctx).edit().putString("activity", out.toString())
            .putStringSet("working", working).putLong("workingAt", System.currentTimeMillis()).apply();
    }

    /** Cap on the activity feed. */
    private static final int MAX_ACTIVITY = 12;

    /** The latest activity the desktop pushed. */
    static List<Activity> activity(Context ctx) {
        List<Activity> out = new ArrayList<>();
        SharedPreferences p = prefs(ctx);
        // A missing workingAt makes the age huge, so only finished items come back.
        long age = System.currentTimeMillis() - p.getLong("workingAt", 0);
        try {
            // The same freshness bound isWorking uses: past it, only finished items are kept.
            boolean trusted = age <= WORKING_FRESH_MS;
            JSONArray arr = new JSONArray(p.getString("activity", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                Activity a = new Activity(arr.getJSONObject(i));
                // Keep completions past the freshness bound.
                if (trusted || a.done) out.add(a);
            }
        } catch (JSONException ignored) {}
        return out;
    }

    /** One agent's standing: working, needing the user, or finished. */
    static final class Activity {
        final String id;
        final String name;
        final String text;
        /** Where the item navigates; empty when it opens the agent rather than a conversation. */
        final String threadId;
        final boolean waiting;
        final int count;
        /** The agent's turn has finished. */
        final boolean done;

        Activity(JSONObject a) {
            id = a.optString("id", "");
            name = a.optString("name", "");
            text = a.optString("text", "");
            threadId = a.optString("threadId", "");
            waiting = a.optBoolean("waiting");
            // Missing or non-positive counts read as one.
            count = Math.max(1, a.optInt("count", 1));
            done = a.optBoolean("done");
        }
    }

    private static String clip(String s, int max) {
        // The result never exceeds max. For example, a 250-char text with max 200 becomes its
        // first 199 chars plus "…". max must be at least 1.
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }

    /** The agent with this id, or null if the last snapshot doesn't know it. */
    static Agent find(Context ctx, String id) {
        for (Agent a : list(ctx)) if (a.id.equals(id)) return a;
        return null;
    }

    /** Bitmap for an agent: the desktop-uploaded icon when present, otherwise a drawn fallback. */
    static Bitmap icon(Context ctx, String id, String name, int size) {
        File f = iconFile(ctx, id);
        if (f.exists()) {
            Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (bmp != null) {
                // Only the width is compared. An icon of a different width is scaled to size ×
                // size.
                if (bmp.getWidth() != size)
                    bmp = Bitmap.createScaledBitmap(bmp, size, size, true);
                return bmp;
            }
        }
        // Reached when there is no cached file or it doesn't decode.
        return drawn(id, name, size);
    }

    /** Square rounded gradient tile with the agent's initial. */
    static Bitmap drawn(String id, String name, int size) {
        // Stable hue + gradient partner, derived from an FNV-1a hash of the agent id.
        int h = 0x811c9dc5;
        // 32-bit FNV-1a over the id's UTF-16 chars; int overflow wraps, which the hash relies on.
        for (int i = 0; i < id.length(); i++) { h ^= id.charAt(i); h *= 0x01000193; }
        // Java's % keeps the sign, so h % 360 is in -359..359 and abs brings it to 0..359.
        int hue = Math.abs(h % 360);
        // The partner hue sits 32 to 61 degrees further on. For example, hue 340 with an offset of
        // 10 gives (340 + 32 + 10) % 360 = 22.
        int toHue = (hue + 32 + Math.abs((h >> 8) % 30)) % 360;

        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setShader(new LinearGradient(0, 0, size, size,
                hsl(hue, 0.85f, 0.66f), hsl(toHue, 0.8f, 0.48f), Shader.TileMode.CLAMP));
        RectF rect = new RectF(0, 0, size, size);
        // Corner radius is 30% of the side, e.g. 57.6 px on a 192 px tile.
        c.drawRoundRect(rect, size * 0.30f, size * 0.30f, bg);

        String trimmed = name != null ? name.trim() : "";
        String letter = trimmed.isEmpty()
            ? "?"
            : trimmed.substring(0, trimmed.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
        Paint fg = new Paint(Paint.ANTI_ALIAS_FLAG);
        fg.setColor(Color.WHITE);
        fg.setTextSize(size * 0.5f);
        fg.setTextAlign(Paint.Align.CENTER);
        fg.setFakeBoldText(true);
        // ascent is negative and descent positive, so subtracting their midpoint centres the glyph
        // box vertically on the tile.
        float baseline = size / 2f - (fg.descent() + fg.ascent()) / 2f;
        c.drawText(letter, size / 2f, baseline, fg);
        return bmp;
    }

    /** HSL to an ARGB int — Paint has no HSL shader helper, so compute per-channel. */
    private static int hsl(float h, float s, float l) {
        // Expects h in 0..360 and s, l in 0..1. For example, hsl(0, 1, 0.5) gives r = 1, g = 0, b
        // = 0, pure red.
        float kR = (0 + h / 30f) % 12, kG = (8 + h / 30f) % 12, kB = (4 + h / 30f) % 12;
        float a = s * Math.min(l, 1 - l);
        float r = l - a * Math.max(-1, Math.min(Math.min(kR - 3, 9 - kR), 1));
        float g = l - a * Math.max(-1, Math.min(Math.min(kG - 3, 9 - kG), 1));
        float b = l - a * Math.max(-1, Math.min(Math.min(kB - 3, 9 - kB), 1));
        return Color.rgb(Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
    }

    /** Per-agent icon directory, kept separate so it can be pruned on its own. */
    private static File iconDir(Context ctx) {
        return new File(ctx.getFilesDir(), "agent-icons");
    }

    /**
     * Agent ids are desktop-defined and must be treated as untrusted path elements.
     *
     * <p>Letters, digits, '_' and '-' pass through, other characters are escaped, so distinct ids map to distinct files.
     */
    private static File iconFile(Context ctx, String id) {
        return new File(iconDir(ctx), safe(id) + ".png");
    }

    /** Escapes every character other than letters, digits, '_' and '-' as '~' plus four hex digits. */
    private static String safe(String id) {
        StringBuilder sb = new StringBuilder();
        for (char ch : id.toCharArray()) {
            if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '-')
                sb.append(ch);
            else
                sb.append('~').append(String.format(Locale.ROOT, "%04x", (int) ch));
        }
        return sb.toString();
    }

    /** Inverse of {@link #safe}, used only when pruning the directory. */
    private static String idOfFile(String name) {
        // Strips the ".png" that iconFile appends before decoding.
        if (name.endsWith(".png")) name = name.substring(0, name.length() - 4);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // An escape needs four more chars; a shorter tail is copied literally.
            if (ch == '~' && i + 4 < name.length()) {
                try {
                    // Non-hex digits fall through and keep the '~' as a plain char.
                    sb.append((char) Integer.parseInt(name.substring(i + 1, i + 5), 16));
                    i += 4;
                    continue;
                } catch (NumberFormatException ignored) {}
            }
            sb.append(ch);
        }
        return sb.toString();
    }
}
