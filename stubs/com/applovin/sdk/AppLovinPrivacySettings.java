package com.applovin.sdk;

import android.content.Context;

/** Stand-in for AppLovin's privacy settings: whether the user consented to personalized ads. */
public class AppLovinPrivacySettings {
    private static boolean hasUserConsent = false;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    public static boolean hasUserConsent(Context context) {
        return hasUserConsent;
    }
}
