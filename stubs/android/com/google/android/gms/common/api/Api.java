// Stand-in of Google Play services (a host program of the phone, not rebuilt here) for running under
// Robolectric. Written from its callers: this app and the other stand-ins in stubs/android.
package com.google.android.gms.common.api;

/**
 * Names a Play services API for GoogleApiClient.Builder.addApi; O is the type of its options. The
 * stand-in's APIs need no set-up, so this is a bare key.
 */
public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
