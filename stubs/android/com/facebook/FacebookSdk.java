// Stand-in of the Facebook SDK (a sign-in service, not rebuilt here), written from the app's calls
// for running under Robolectric.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    /** Nothing to set up: the stand-in talks to no server. */
    public static void sdkInitialize(Context applicationContext) {
    }

    private FacebookSdk() {
    }
}
