// Stand-in of Google Play services (a host program of the phone, not rebuilt here) for running under
// Robolectric. Written from its callers: this app and the other stand-ins in stubs/android.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/** A sign-in's outcome: the account, or none with the status telling why. */
public class GoogleSignInResult {

    private final GoogleSignInAccount account;
    private final Status status;

    GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    public boolean isSuccess() {
        return status.isSuccess();
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
