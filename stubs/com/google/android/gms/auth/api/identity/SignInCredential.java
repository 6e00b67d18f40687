package com.google.android.gms.auth.api.identity;

/** Stand-in for the credential of a finished Google sign-in. */
public class SignInCredential {
    private final String idToken;

    SignInCredential(String idToken) {
        this.idToken = idToken;
    }

    /** The Google ID token. */
    public String getGoogleIdToken() {
        return idToken;
    }
}
