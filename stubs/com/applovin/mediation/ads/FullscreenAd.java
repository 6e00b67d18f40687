package com.applovin.mediation.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for an AppLovin MAX full-screen ad, an ad service that can't run here. A load succeeds
 * while the device is online and fails without a network; a shown ad is displayed and, once the
 * user is back, hidden. Listeners hear of it on the main looper.
 */
abstract class FullscreenAd implements MaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    final Map<String, Object> localExtraParameters = new HashMap<>();
    private MaxAdListener listener;
    private boolean ready = false;

    FullscreenAd(String adUnitId, MaxAdFormat format, Context context) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.context = context;
    }

    static boolean isOnline(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    @Override
    public MaxAdFormat getFormat() {
        return format;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public void loadAd() {
        // Here the outcome depends only on the network state; AppLovin's ads load over the network
        // and can fail for other reasons.
        boolean online = isOnline(context);
        handler.post(() -> {
            if (online) {
                ready = true;
                listener.onAdLoaded(this);
            } else {
                listener.onAdLoadFailed(adUnitId, new MaxError(-1009, "No network"));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        if (!ready) {
            handler.post(() -> listener.onAdDisplayFailed(this, new MaxError(-24, "No ad is ready")));
            return;
        }
        ready = false;
        handler.post(() -> listener.onAdDisplayed(this));
        // Hidden follows right after displayed here; AppLovin reports it when the user closes the
        // ad.
        handler.post(() -> listener.onAdHidden(this));
    }
}
