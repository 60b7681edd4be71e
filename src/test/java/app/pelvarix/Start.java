package app.pelvarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.getcapacitor.Bridge;

/**
 * Starts the app as a launcher would, with Robolectric as its host, and prints what the WebView
 * loaded and what the plugin's info call answered. With -Drelay=URL the relay is stored first.
 * Run: mvn -q test -Dtest=Start [-Drelay=http://127.0.0.1:8080]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        String relay = System.getProperty("relay");
        if (relay != null && !relay.isEmpty()) new Relay(app).set(Relay.origin(relay), null);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher activity: " + launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        WebView webView = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());

        ((Bridge) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"1\",\"pluginId\":\"PelvaRix\",\"methodName\":\"info\",\"options\":{}}");
        System.out.println("info: " + shadowOf(webView).getLastEvaluatedJavascript());
    }
}
