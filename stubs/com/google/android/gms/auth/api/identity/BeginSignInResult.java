package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

/** Stand-in for the answer to a sign-in request: the intent that starts the account choice. */
public class BeginSignInResult {
    private final PendingIntent pendingIntent;

    BeginSignInResult(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }
}
