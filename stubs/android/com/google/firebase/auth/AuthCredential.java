/*
 * Stand-in for com.google.firebase.auth.AuthCredential (Firebase Authentication), which no
 * package registry serves. Written from the app's calls for running under Robolectric.
 *
 * This is a plain stand-in of a sign-in service that is not rebuilt here: a credential holds the
 * Facebook access token that FacebookAuthProvider made it from, for FirebaseAuth to sign in.
 */
package com.google.firebase.auth;

public class AuthCredential {

    final String accessToken;

    AuthCredential(String accessToken) {
        this.accessToken = accessToken;
    }
}
