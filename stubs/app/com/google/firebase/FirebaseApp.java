/*
 * Stand-in for the Firebase app of Google's FCM client, which needs Google Play services and
 * Google's servers and so can't run here. Only what the app calls: the default app exists when the
 * app's Firebase config strings (google_app_id, google_api_key, project_id, gcm_defaultSenderId)
 * are set in its resources, as the real client's start-up reads them; none otherwise.
 */
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private static final String[] CONFIG = {"google_app_id", "google_api_key", "project_id", "gcm_defaultSenderId"};
    private static FirebaseApp defaultApp;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** The initialized apps: the default one when the config is there, else none. */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        if (defaultApp == null && configured(context)) defaultApp = new FirebaseApp(context.getApplicationContext());
        return defaultApp == null ? Collections.emptyList() : Collections.singletonList(defaultApp);
    }

    /** The default app; throws as the real one does when it was never initialized. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        return defaultApp;
    }

    public Context getApplicationContext() {
        return context;
    }

    private static boolean configured(Context context) {
        for (String name : CONFIG) {
            int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
            if (id == 0 || context.getString(id).isEmpty()) return false;
        }
        return true;
    }
}
