/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (Firebase Instance ID), which no
 * package registry serves. Written from the app's calls for running under Robolectric.
 *
 * This is a plain stand-in of a token service that is not rebuilt here: no token is ever issued,
 * so nothing calls onTokenRefresh by itself. A test may call it on a service made with
 * Robolectric.setupService(...).
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** Called when the instance ID token changes. Does nothing unless overridden. */
    public void onTokenRefresh() {
    }

    /** The service is not bindable. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
