// Stand-in of the Facebook SDK (a sign-in service, not rebuilt here), written from the app's calls
// for running under Robolectric.
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {

    /** No app events are recorded or sent. */
    public static void activateApp(Context context) {
    }

    private AppEventsLogger() {
    }
}
