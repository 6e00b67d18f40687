package com.google.firebase.auth;

/** Stand-in for Firebase's Google provider: makes a credential from a Google ID token. */
public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        // Drops the access token, which Firebase keeps.
        return new AuthCredential(idToken);
    }
}
