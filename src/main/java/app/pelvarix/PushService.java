package app.pelvarix;

import android.util.Base64;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class PushService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {}

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // `wp` is the encrypted Web Push message, base64url. Decrypt it here, on the device.
        String wp = msg.getData().get("wp");
        // Data messages without a "wp" field are ignored.
        if (wp == null) return;
        try {
            byte[] blob = Base64.decode(wp, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            // If no keys were stored, get() makes a fresh pair here, which cannot decrypt this
            // message, so the push ends in the catch.
            String json = WebPush.decrypt(blob, PushKeys.get(this));
            Notifier.showPush(this, new JSONObject(json));
        } catch (Exception e) {
            // Tampering, a stale key, or a malformed push all land here.
            Log.w("PelvaRix", "push could not be decrypted");
        }
    }
}
