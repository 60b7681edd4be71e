/*
 * Speaks text through a lazily created Android TextToSpeech engine and reports each request's end
 * through its Done callback. speak bumps a request counter, arms a main-thread watchdog and starts
 * the engine if needed; until onInit arrives, the start step waits in pending. start splits the
 * text into chunks and queues them under utterance ids, and only the last chunk's id can end the
 * request. Every path (completion, stop, error, timeout, a newer speak) goes through finish, which
 * clears the callback so it fires at most once.
 */
package app.pelvarix;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.List;

/** Speaks text through the device's TextToSpeech engine. */
final class Speech {

    interface Done {
        void done(boolean interrupted, String error);
    }

    /**
     * Posts to the main looper, so the watchdog runs on the main thread and takes the object lock
     * itself.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Context context;

    private TextToSpeech tts;
    /**
     * Three states: null while there is no engine or onInit has not arrived, then true or false
     * from the init status.
     */
    private Boolean ready;
    /**
     * Only the latest start waits for init; an earlier one is overwritten.
     */
    private Runnable pending;
    private Runnable watchdog;
    private String lastId;
    private Done current;
    /**
     * Each speak gets a new id, so stale starts and watchdogs see id != request and do nothing.
     */
    private int request;

    /**
     * Keeps the application context, so the engine is not bound to a shorter-lived component.
     */
    Speech(Context context) { this.context = context.getApplicationContext(); }

    synchronized void speak(String text, float rate, Done done) {
        // A new request first ends the previous one, whose callback gets interrupted=true.
        finish(true, null);
        current = done;
        int id = ++request;
        // Timeout is 120 ms per character scaled by rate plus 5 s; e.g. 100 characters at rate 1.0
        // gives 12000 + 5000 = 17000 ms, and rates below 0.5 count as 0.5.
        arm(id, (long) (text.length() * 120 / Math.max(0.5f, rate)) + 5000L);
        begin(id, text, rate, true);
    }

    private void begin(int id, String text, float rate, boolean retry) {
        Runnable next = () -> start(id, text, rate, retry);
        if (tts == null) {
            pending = next;
            tts = new TextToSpeech(context, this::onInit);
        } else if (ready == null) pending = next;
        else next.run();
    }

    synchronized void stop() {
        pending = null;
        // stop is only called on an engine that finished initialising successfully.
        if (tts != null && Boolean.TRUE.equals(ready)) tts.stop();
        finish(true, null);
    }

    synchronized void shutdown() {
        stop();
        if (tts != null) tts.shutdown();
        tts = null;
        ready = null;
    }

    private synchronized void onInit(int status) {
        // A failed init still runs pending, so start reports "no text-to-speech engine" to the
        // waiting caller.
        ready = status == TextToSpeech.SUCCESS;
        if (ready) {
            tts.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                @Override public void onDone(String id) {
                    // Earlier chunks' ids and ids of requests already finished never match lastId,
                    // so their events are ignored.
                    synchronized (Speech.this) { if (id.equals(lastId)) finish(false, null); }
                }
                @Override public void onStop(String id, boolean interrupted) {
                    synchronized (Speech.this) { if (id.equals(lastId)) finish(true, null); }
                }
                @Override public void onError(String id) {
                    synchronized (Speech.this) { if (id.equals(lastId)) finish(false, "speech failed"); }
                }
            });
        }
        Runnable next = pending;
        pending = null;
        if (next != null) next.run();
    }

    private synchronized void start(int id, String text, float rate, boolean retry) {
        if (id != request) return;
        if (!Boolean.TRUE.equals(ready)) { finish(false, "no text-to-speech engine"); return; }
        tts.setSpeechRate(Math.max(0.5f, Math.min(2.0f, rate)));
        // Chunk size is one below the engine's input limit, clamped to 200..3000 characters.
        int max = Math.max(200, Math.min(3000, TextToSpeech.getMaxSpeechInputLength() - 1));
        List<String> parts = split(text, max);
        // Blank text completes with interrupted=false and no error.
        if (parts.isEmpty()) { finish(false, null); return; }
        for (int i = 0; i < parts.size(); i++) {
            // Ids look like "pb-3-0" for request 3, first chunk.
            String uid = "pb-" + id + "-" + i;
            if (i == parts.size() - 1) lastId = uid;
            // The first chunk flushes anything still queued; later chunks are appended behind it.
            int result = tts.speak(parts.get(i),
                    i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, new Bundle(), uid);
            if (result == TextToSpeech.ERROR && i == 0) {
                // The engine rejected the first chunk: recreate it once, then give up.
                lastId = null;
                tts.shutdown();
                tts = null;
                ready = null;
                // retry is false on the second attempt, so the engine is recreated at most once
                // per request.
                if (retry) begin(id, text, rate, false);
                else finish(false, "speech failed");
                return;
            }
        }
    }

    private void arm(int id, long delay) {
        if (watchdog != null) timer.removeCallbacks(watchdog);
        watchdog = () -> {
            synchronized (Speech.this) {
                // A watchdog left from an older request, or one that fires after the request
                // ended, does nothing.
                if (id != request || current == null) return;
                if (tts != null && Boolean.TRUE.equals(ready)) tts.stop();
                finish(false, "text-to-speech did not respond");
            }
        };
        timer.postDelayed(watchdog, delay);
    }

    /**
     * State is cleared before the callback runs, so a callback that calls speak again starts from
     * a clean state.
     */
    private void finish(boolean interrupted, String error) {
        if (watchdog != null) timer.removeCallbacks(watchdog);
        watchdog = null;
        Done done = current;
        current = null;
        lastId = null;
        if (done != null) done.done(interrupted, error);
    }

    /** Splits text into chunks of at most max characters, preferring sentence ends, then spaces. */
    static List<String> split(String text, int max) {
        List<String> parts = new ArrayList<>();
        String value = text.trim();
        // With max 10, "Hi there. How are you?" cuts after the '.' at 9 to give "Hi there.", then
        // "How are you?" has no sentence end in its last half and cuts at the space at 7, giving
        // "How are" and "you?".
        while (value.length() > max) {
            int cut = -1;
            for (int i = max; i > max / 2; i--) {
                char c = value.charAt(i - 1);
                if (c == '.' || c == '!' || c == '?' || c == '\n') { cut = i; break; }
            }
            if (cut < 0) cut = value.lastIndexOf(' ', max);
            // No usable space inside the limit means a hard cut at max characters.
            if (cut <= 0) cut = max;
            parts.add(value.substring(0, cut).trim());
            value = value.substring(cut).trim();
        }
        if (!value.isEmpty()) parts.add(value);
        return parts;
    }
}
