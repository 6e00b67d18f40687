package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's app registry, which can't run here: it keeps the application context
 * that the other Firebase stand-ins read the app's resources through.
 */
public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context);
        return instance;
    }

    public static FirebaseApp getInstance() {
        // Gives null before initializeApp here, unlike Firebase, which throws
        // IllegalStateException.
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
