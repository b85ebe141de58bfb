// Stand-in of Google Play services (a host program of the phone, not rebuilt here) for running under
// Robolectric. Written from its callers: this app and the other stand-ins in stubs/android.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * The answer of a Play services call. The stand-in answers every call at once, so the result is
 * always there; a callback gets it from a Runnable posted to the main looper.
 */
public class PendingResult<R> {

    final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
