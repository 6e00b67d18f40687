package com.applovin.mediation;

/** Stand-in for an AppLovin MAX error: a code and a message. */
public class MaxError {
    public final int code;
    public final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
