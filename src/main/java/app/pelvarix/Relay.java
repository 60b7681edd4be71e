package app.pelvarix;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The relay this install talks to, and the page it boots into, kept across
 * launches in SharedPreferences.
 */
final class Relay {

    private static final String PREFS = "pelvarix";
    private final SharedPreferences prefs;

    Relay(Context ctx) {
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The saved relay URL, or null if none is saved. */
    String url() {
        return prefs.getString("relayUrl", null);
    }

    /** Remember the relay and start page. */
    void set(String relayUrl, String startHref) {
        prefs.edit().putString("relayUrl", relayUrl).putString("startHref", startHref).apply();
    }

    /** Forget the relay (unpair). */
    void clear() {
        prefs.edit().remove("relayUrl").remove("startHref").apply();
    }

    /**
     * The page to open first on this launch. It is consumed once, so the next
     * launch does not get it again.
     */
    String takeStartHref() {
        String href = prefs.getString("startHref", null);
        // Removed on read, so the start page applies to exactly one launch.
        if (href != null) prefs.edit().remove("startHref").apply();
        return href;
    }

    /** scheme://host[:port] for an https/http URL, or null. */
    static String origin(String url) {
        if (url == null) return null;
        url = url.trim();
        if (url.isEmpty()) return null;
        // Input without an http or https scheme, in any letter case, is treated as https.
        Uri u = Uri.parse(url.matches("(?i)^https?://.*") ? url : "https://" + url);
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
        String host = u.getHost();
        if (host == null || host.isEmpty()) return null;
        if (!(scheme.equals("https") || scheme.equals("http"))) return null;
        // URLs carrying user info are refused, so credentials never end up inside an origin.
        if (u.getUserInfo() != null) return null;
        int port = u.getPort();
        return scheme + "://" + host.toLowerCase() + (port > 0 ? ":" + port : "");
    }
}
