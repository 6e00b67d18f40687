package com.google.android.gms.auth.api.identity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Google Identity Services' sign-in client, which needs Play services on a device.
 * The account choice is Android's own account picker, and the ID token is made here from the
 * chosen account and the server client ID.
 */
public class SignInClient {
    private final Activity activity;
    private BeginSignInRequest request;

    SignInClient(Activity activity) {
        this.activity = activity;
    }

    public Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
        if (!request.options.supported) {
            return Tasks.forException(new ApiException(Status.RESULT_INTERNAL_ERROR));
        }
        this.request = request;
        Intent chooseAccount = AccountManager.newChooseAccountIntent(
                null, null, new String[]{"com.google"}, null, null, null, null);
        return Tasks.forResult(new BeginSignInResult(
                PendingIntent.getActivity(activity, 0, chooseAccount, PendingIntent.FLAG_IMMUTABLE)));
    }

    /** Reads the credential from the account choice's result. */
    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
        String account = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (account == null || request == null) {
            throw new ApiException(Status.RESULT_CANCELED);
        }
        // This token is only the client ID and account joined by a bar and Base64-encoded, not the
        // signed JWT that Google issues.
        String claims = request.options.serverClientId + "|" + account;
        return new SignInCredential(Base64.encodeToString(
                claims.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE));
    }
}
