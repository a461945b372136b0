// Stand-in for Play services' GoogleSignInApi (the type of Auth.GoogleSignInApi): a sign-in service
// that signs in without asking. getSignInIntent makes an intent (action ACTION_SIGN_IN, no activity
// ships with the stand-in) that already carries a fresh server auth code "google-auth-code-<n>" in
// EXTRA_SERVER_AUTH_CODE; handing that intent back as the activity result signs in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";

    private static int issuedCodes;

    public GoogleSignInApi() {
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        int n;
        synchronized (GoogleSignInApi.class) {
            n = ++issuedCodes;
        }
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_SERVER_AUTH_CODE, "google-auth-code-" + n);
    }

    /** A successful result when the intent carries a server auth code; otherwise (cancel, no intent) an unsuccessful one. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String code = data == null ? null : data.getStringExtra(EXTRA_SERVER_AUTH_CODE);
        return new GoogleSignInResult(code == null ? null : new GoogleSignInAccount(code));
    }

    /** Nothing is kept signed in, so signing out always succeeds. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status("SUCCESS"));
    }
}
