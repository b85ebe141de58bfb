// Stand-in of Google Play services (a host program of the phone, not rebuilt here) for running under
// Robolectric. Written from its callers: this app and the other stand-ins in stubs/android.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Google sign-in. The sign-in intent opens the stand-in's GoogleSignInScreen, where the user types
 * the account's e-mail and name; the account last signed in there is kept on the phone (shared
 * preferences "com.google.android.gms.signin") for silentSignIn until signOut or revokeAccess.
 */
public class GoogleSignInApi {

    static final String EXTRA_EMAIL = "googleSignInEmail";
    static final String EXTRA_NAME = "googleSignInName";
    static final String EXTRA_STATUS = "googleSignInStatus";
    /** The status of a sign-in that failed: no account was typed (GoogleSignInStatusCodes). */
    static final int SIGN_IN_FAILED = 12500;

    private static final String PREFS = "com.google.android.gms.signin";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), GoogleSignInScreen.class);
    }

    /** The sign-in screen's answer, or null for an Intent that carries none. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data != null && data.hasExtra(EXTRA_EMAIL)) {
            return succeeded(data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_NAME));
        }
        if (data != null && data.hasExtra(EXTRA_STATUS)) {
            return new GoogleSignInResult(null, new Status(data.getIntExtra(EXTRA_STATUS, SIGN_IN_FAILED)));
        }
        return null;
    }

    /** The account last signed in on this phone, else "sign-in required". */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        SharedPreferences kept = prefs(client.getContext());
        String email = kept.getString("email", null);
        return new OptionalPendingResult<>(email != null ? succeeded(email, kept.getString("name", ""))
                : new GoogleSignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        prefs(client.getContext()).edit().clear().apply();
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    /** The stand-in grants no more than sign-in, so revoking is signing out. */
    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        return signOut(client);
    }

    static void keep(Context context, String email, String name) {
        prefs(context).edit().putString("email", email).putString("name", name).apply();
    }

    private static GoogleSignInResult succeeded(String email, String name) {
        return new GoogleSignInResult(new GoogleSignInAccount(email, name), new Status(CommonStatusCodes.SUCCESS));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
