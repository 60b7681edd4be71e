package app.pelvarix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Starts MainActivity as the app does and talks to it the way its page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    private int callbackId;

    MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    MainActivity start() {
        return start(new Intent(app, MainActivity.class));
    }

    WebView webView() {
        return (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** Posts a call as the page does; returns the callbackId. */
    String post(String method, String options) {
        String id = String.valueOf(++callbackId);
        ((Bridge) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"" + id + "\",\"pluginId\":\"PelvaRix\",\"methodName\":\"" + method
                        + "\",\"options\":" + options + "}");
        return id;
    }

    String call(String method, String options) {
        return answer(post(method, options));
    }

    /** Waits for the answer to a call: the JavaScript the bridge ran in the page. */
    String answer(String id) {
        WebView webView = webView();
        String[] js = new String[1];
        await(() -> (js[0] = shadowOf(webView).getLastEvaluatedJavascript()) != null
                && js[0].contains("\"callbackId\":\"" + id + "\""));
        return js[0];
    }

    /** The message that answer JavaScript hands to window.Capacitor.fromNative. */
    static JSONObject data(String js) throws Exception {
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
