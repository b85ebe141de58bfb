/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID), which no
 * package registry serves. Written from the app's calls for running under Robolectric.
 *
 * This is a plain stand-in of a token service that is not rebuilt here: there is no server to
 * issue a registration token, so getToken() answers null (no token available yet).
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The registration token, or null when none has been issued (always, in this stand-in). */
    public String getToken() {
        return null;
    }
}
