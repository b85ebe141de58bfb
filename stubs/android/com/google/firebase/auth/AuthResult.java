/*
 * Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication), which no package
 * registry serves. Written from the app's calls for running under Robolectric.
 *
 * This is a plain stand-in of a sign-in service that is not rebuilt here. The app only uses it as
 * the Task result type of a sign-in; the user is read from FirebaseAuth.getCurrentUser().
 */
package com.google.firebase.auth;

public interface AuthResult {
}
