package com.amazon.device.ads;

/** Stand-in for the callback of an Amazon bid request. */
public interface DTBAdCallback {
    void onFailure(AdError error);

    void onSuccess(DTBAdResponse response);
}
