// Stands in for Firebase (com.google.firebase), Google's cloud service, unreachable here: see README.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * The default Firebase app, set up from the app's string resources google_app_id and project_id,
 * as the real library does at start; none when either is missing or empty.
 */
public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context context;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, FirebaseOptions options) {
        this.context = context;
        this.options = options;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        Context app = context.getApplicationContext();
        String projectId = string(app, "project_id");
        defaultApp = string(app, "google_app_id").isEmpty() || projectId.isEmpty() ? null
                : new FirebaseApp(app, new FirebaseOptions(projectId));
        return defaultApp == null ? Collections.emptyList() : Collections.singletonList(defaultApp);
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null)
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        return defaultApp;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    public Context getApplicationContext() {
        return context;
    }

    private static String string(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
