package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads, an ad service that can't run here: it keeps the configuration. */
public class MobileAds {
    private static RequestConfiguration requestConfiguration;

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
