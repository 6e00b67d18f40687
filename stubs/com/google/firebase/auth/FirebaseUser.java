package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for a signed-in Firebase user, whose ID token is made on this device. */
public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // Not the signed JWT that Firebase gives.
        return Tasks.forResult(new GetTokenResult(uid + "." + System.currentTimeMillis()));
    }
}
