// Stand-in of Google Play services (a host program of the phone, not rebuilt here) for running under
// Robolectric. Written from its callers: this app and the other stand-ins in stubs/android.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.StandInScreen;

/**
 * The stand-in's Google sign-in screen: the user types the account's e-mail and name. With an
 * e-mail it answers RESULT_OK and keeps the account for silent sign-in; without one the sign-in
 * failed.
 */
public class GoogleSignInScreen extends StandInScreen {

    public GoogleSignInScreen() {
        super("E-mail of your Google account", "Your name");
    }

    @Override
    protected void onOk() {
        String email = text(0);
        if (email.isEmpty()) {
            setResult(RESULT_CANCELED, new Intent().putExtra(GoogleSignInApi.EXTRA_STATUS, GoogleSignInApi.SIGN_IN_FAILED));
        } else {
            GoogleSignInApi.keep(this, email, text(1));
            setResult(RESULT_OK, new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, email).putExtra(GoogleSignInApi.EXTRA_NAME, text(1)));
        }
        finish();
    }
}
