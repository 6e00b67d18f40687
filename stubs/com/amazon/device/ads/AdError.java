package com.amazon.device.ads;

/** Stand-in for an Amazon bid request's error. */
public class AdError {
    public final String message;

    AdError(String message) {
        this.message = message;
    }
}
