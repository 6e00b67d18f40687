/*
 * Initializes Firebase and the ad SDK in onCreate, before any activity starts, and holds the unit
 * ids, slot ids and show frequency that every AdManager is built with. The AdManager is kept on
 * the application object rather than in an activity, so getAdManager keeps returning the same one
 * across activity recreation until createAdManager replaces it.
 */
package com.sytetor.noff.clashmini;

import android.app.Activity;
import android.app.Application;

import com.applovin.sdk.AppLovinSdk;
import com.google.firebase.FirebaseApp;
import com.sytetor.noff.clashmini.advertising.AdManager;

/**
 * Starts the ad SDK and Firebase once per process, and keeps the one AdManager, so that it
 * outlives the recreation of MainActivity.
 */
public class NoffClashMiniApplication extends Application {
    public static final String BANNER_UNIT_ID = "3f1c9a7e52b04d18";
    public static final String AMAZON_BANNER_SLOT_ID = "7c0e4b1a-2d95-4f63-a8e1-5b9d3c6f0a27";
    public static final String INTERSTITIAL_UNIT_ID = "a82d5e0f3c6b9147";
    public static final String AMAZON_INTERSTITIAL_SLOT_ID = "e4a91f6c-0b38-4d72-9c15-8f2e7a3d5b60";
    public static final String APP_OPEN_UNIT_ID = "5b7e2c9d14a0f863";
    public static final int AD_FREQUENCY = 3;

    private AdManager adManager;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        AppLovinSdk.initializeSdk(this);
    }

    /**
     * Null until createAdManager has run; each later call replaces the manager returned here.
     */
    public AdManager getAdManager() {
        return adManager;
    }

    public void createAdManager(Activity activity) {
        adManager = new AdManager(activity, BANNER_UNIT_ID, AMAZON_BANNER_SLOT_ID,
                INTERSTITIAL_UNIT_ID, AMAZON_INTERSTITIAL_SLOT_ID, APP_OPEN_UNIT_ID, AD_FREQUENCY);
    }
}
