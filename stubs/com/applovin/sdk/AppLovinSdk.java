package com.applovin.sdk;

import android.content.Context;

/** Stand-in for the AppLovin MAX SDK, an ad service that can't run here: its start-up state. */
public class AppLovinSdk {
    private static AppLovinSdk instance;
    private boolean initialized = false;

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public static void initializeSdk(Context context) {
        // Set at once here; AppLovin's SDK initializes asynchronously.
        getInstance(context).initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
