package app.pelvarix;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Incoming shares: read a share intent (Android ACTION_SEND / SEND_MULTIPLE),
 * copy every shared item into the app cache, and describe it as a
 * {text, subject, files[]} object.
 *
 * Files are copied (not referenced by content:// URI) so they survive the share
 * sheet closing.
 */
final class Share {

    /** Largest single shared file the app will take, in bytes. */
    static final long MAX_BYTES = 100L * 1024 * 1024;
    /** Most files carried over from one share. */
    static final int MAX_FILES = 10;

    private Share() {}

    /** True when this intent is one of the two share actions. */
    static boolean is(Intent intent) {
        if (intent == null) return false;
        String action = intent.getAction();
        return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
    }

    /**
     * The share as a {text, subject, files[]} object. Files that could not be
     * copied, that lie in this app's own storage, or that are over
     * {@link #MAX_BYTES}, or beyond {@link #MAX_FILES}, are dropped; "skipped" counts them.
     */
    static JSObject read(Context ctx, Intent intent) {
        JSObject out = new JSObject();

        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (text != null) out.put("text", text.toString());
        if (subject != null) out.put("subject", subject);

        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (many != null) uris.addAll(many);
        } else {
            Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (one != null) uris.add(one);
        }

        // Old folders are pruned before this share's folder is named. Each share gets its own UUID
        // folder, so names from different shares never collide.
        cleanOld(ctx);
        File dir = new File(new File(ctx.getCacheDir(), "shared"), UUID.randomUUID().toString());
        JSArray files = new JSArray();
        // Items past MAX_FILES count as skipped up front, and failed copies add to that. With 13
        // URIs and one failed copy, 9 files are returned and skipped is 4.
        int skipped = Math.max(0, uris.size() - MAX_FILES);
        for (Uri uri : uris.subList(0, Math.min(uris.size(), MAX_FILES))) {
            JSObject f = copy(ctx, uri, dir);
            if (f != null) files.put(f); else skipped++;
        }
        out.put("files", files);
        if (skipped > 0) out.put("skipped", skipped);
        return out;
    }

    /** Copy one shared stream into {@code dir}, skipping anything unreadable or over the cap. */
    private static JSObject copy(Context ctx, Uri uri, File dir) {
        String name = "file", mime;
        long size = -1;
        ContentResolver cr = ctx.getContentResolver();
        try (Cursor c = cr.query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int iName = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int iSize = c.getColumnIndex(OpenableColumns.SIZE);
                if (iName >= 0 && !c.isNull(iName)) name = c.getString(iName);
                if (iSize >= 0 && !c.isNull(iSize)) size = c.getLong(iSize);
            }
        } catch (Exception ignored) { /* fall back to the URI's last path segment */ }
        if (name.equals("file") && uri.getLastPathSegment() != null) name = uri.getLastPathSegment();
        // The provider may report no size, leaving it at -1. The copy loop enforces the cap on the
        // bytes actually read either way.
        if (size > MAX_BYTES) return null;

        // Keep the name a name: replace path separators and control characters,
        // drop leading dots, and keep only the last 120 characters.
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").replaceFirst("^\\.+", "");
        if (name.isEmpty()) name = "file";
        // The end is kept rather than the start, so the extension survives for the mime lookup.
        if (name.length() > 120) name = name.substring(name.length() - 120);
        mime = cr.getType(uri);
        if (mime == null) {
            int dot = name.lastIndexOf('.');
            if (dot > 0) {
                String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
        }

        try {
            // A file:// URI into this app's own storage would hand its private files to the page.
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && new File(uri.getPath()).getCanonicalPath()
                    .startsWith(ctx.getDataDir().getCanonicalPath() + File.separator)) return null;
            // The folder is only created once a file reaches this point, so a share with no
            // copyable files leaves nothing behind.
            if (!dir.exists()) if (!dir.mkdirs()) return null;
            File dst = new File(dir, name);
            // Duplicate names get a counter prefix: "a.txt" becomes "1-a.txt", then "2-a.txt".
            for (int i = 1; dst.exists(); i++) dst = new File(dir, i + "-" + name);

            long copied = 0;
            try (InputStream in = cr.openInputStream(uri);
                 OutputStream os = Files.newOutputStream(dst.toPath())) {
                if (in == null) return null;
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    copied += n;
                    // The stream is closed before delete so the partial file is removed. The
                    // try-with-resources closes it a second time.
                    if (copied > MAX_BYTES) { os.close(); dst.delete(); return null; }
                    os.write(buf, 0, n);
                }
            }
            // Empty streams are dropped and count as skipped.
            if (copied == 0) { dst.delete(); return null; }

            JSObject f = new JSObject();
            f.put("path", dst.getAbsolutePath());
            f.put("name", dst.getName());
            f.put("mime", mime != null ? mime : "application/octet-stream");
            f.put("size", copied);
            return f;
        } catch (Exception e) {
            // A share that loses a file should still deliver the rest.
            Log.w("PelvaRix", "a shared file could not be copied");
            return null;
        }
    }

    /** Drop share folders older than a day. */
    private static void cleanOld(Context ctx) {
        File root = new File(ctx.getCacheDir(), "shared");
        File[] kids = root.listFiles();
        if (kids == null) return;
        // The cutoff is 24 hours (86,400,000 ms), judged by each folder's own last-modified time.
        long cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        for (File kid : kids) if (kid.lastModified() < cutoff) deleteTree(kid);
    }

    /**
     * Children are removed first because a directory only deletes once it is empty.
     */
    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File kid : kids) deleteTree(kid);
        f.delete();
    }
}
