package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics' collection switch, which can't run here: it only holds
 * whether collection is on.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    /**
     * Off by default, unlike Crashlytics, where collection starts on.
     */
    public boolean collectionEnabled = false;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
