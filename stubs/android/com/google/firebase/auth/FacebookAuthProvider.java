/*
 * Stand-in for com.google.firebase.auth.FacebookAuthProvider (Firebase Authentication), which no
 * package registry serves. Written from the app's calls for running under Robolectric.
 *
 * This is a plain stand-in of a sign-in service that is not rebuilt here. getCredential wraps a
 * Facebook access token; it answers null for a null or empty token (the app checks for null).
 */
package com.google.firebase.auth;

public class FacebookAuthProvider {

    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        if (accessToken == null || accessToken.isEmpty()) {
            return null;
        }
        return new AuthCredential(accessToken);
    }
}
