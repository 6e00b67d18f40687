package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Amazon's bid request, an ad service that can't be reached here. It answers on the
 * main looper: a bid for sizes that all name a slot, else an error.
 */
public class DTBAdRequest {
    private DTBAdSize[] sizes = new DTBAdSize[0];

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    public void loadAd(DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (DTBAdSize size : sizes) {
                if (size.slotUuid == null || size.slotUuid.isEmpty()) {
                    callback.onFailure(new AdError("An ad size names no slot"));
                    return;
                }
            }
            if (sizes.length == 0) {
                callback.onFailure(new AdError("No ad size was set"));
            } else {
                callback.onSuccess(new DTBAdResponse(sizes));
            }
        });
    }
}
