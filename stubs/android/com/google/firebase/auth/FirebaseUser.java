/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication), which no package
 * registry serves. Written from the app's calls for running under Robolectric.
 *
 * This is a plain stand-in of a sign-in service that is not rebuilt here: sign-in never
 * succeeds, so FirebaseAuth.getCurrentUser() is always null and no user object exists.
 */
package com.google.firebase.auth;

import android.net.Uri;

public abstract class FirebaseUser {

    public abstract String getDisplayName();

    public abstract String getEmail();

    public abstract Uri getPhotoUrl();
}
