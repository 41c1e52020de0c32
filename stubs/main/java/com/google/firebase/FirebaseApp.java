package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's FirebaseApp (no registry serves the client that fits this app, and no
 * push server can be had): it only keeps the application context for FirebaseInstanceId.
 */
public class FirebaseApp {

    private static FirebaseApp instance;
    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        // No FirebaseOptions are read from resources, so this never returns null. Firebase returns
        // null when those options are missing.
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp non inizializzata");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
