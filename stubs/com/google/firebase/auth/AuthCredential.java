package com.google.firebase.auth;

/** Stand-in for Firebase's sign-in credential: the Google ID token that it carries. */
public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
