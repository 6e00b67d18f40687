package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics, which can't run here. Collection is off until it is enabled;
 * events logged while it is on are kept on the device instead of being sent.
 */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    /**
     * Off by default here, unlike Firebase Analytics, where collection is on unless the manifest
     * turns it off.
     */
    private boolean collectionEnabled = false;
    private final List<String> events = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            events.add(name + " " + params);
        }
    }

    /** The events kept so far, as name and parameters. */
    public List<String> getEvents() {
        return events;
    }
}
