package com.applovin.mediation.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for AppLovin MAX's banner view, an ad service that can't run here. A load while the
 * device is online fills the strip with a plain "Ad" label; without a network it stays empty.
 */
public class MaxAdView extends FrameLayout {
    private final Map<String, Object> localExtraParameters = new HashMap<>();

    /**
     * The ad unit ID is ignored in this stub; AppLovin's view loads ads for that unit.
     */
    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public void loadAd() {
        if (getChildCount() == 0 && FullscreenAd.isOnline(getContext())) {
            TextView label = new TextView(getContext());
            label.setText("Ad");
            label.setTextColor(Color.WHITE);
            label.setGravity(Gravity.CENTER);
            addView(label);
        }
    }
}
