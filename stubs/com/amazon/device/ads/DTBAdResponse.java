package com.amazon.device.ads;

/** Stand-in for an Amazon bid: the sizes that it answers. */
public class DTBAdResponse {
    public final DTBAdSize[] sizes;

    DTBAdResponse(DTBAdSize[] sizes) {
        this.sizes = sizes;
    }
}
