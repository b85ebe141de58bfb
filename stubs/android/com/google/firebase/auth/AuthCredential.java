/*
 * Stand-in for com.google.firebase.auth.AuthCredential (Firebase Authentication), which no
 * package registry serves. Written from the app's calls for running under Robolectric.
 *
 * This is a plain stand-in of a sign-in service that is not rebuilt here: a credential only
 * records which provider made it; FirebaseAuth.signInWithCredential always fails.
 */
package com.google.firebase.auth;

public class AuthCredential {

    private final String provider;

    AuthCredential(String provider) {
        this.provider = provider;
    }

    @Override
    public String toString() {
        return "AuthCredential{provider=" + provider + "}";
    }
}
