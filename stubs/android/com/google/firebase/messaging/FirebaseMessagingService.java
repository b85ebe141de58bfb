/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging),
 * which no package registry serves. Written from the app's calls for running under Robolectric.
 *
 * This is a plain stand-in of a push service that is not rebuilt here: nothing ever delivers a
 * push. The app's subclass overrides onMessageReceived; a test hands it a message directly, e.g.
 *   Robolectric.setupService(MyFirebaseMessagingService.class)
 *       .onMessageReceived(new RemoteMessage("sender", data, new RemoteMessage.Notification(t, b)));
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called with each received push. Does nothing unless overridden. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** The service is not bindable. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
