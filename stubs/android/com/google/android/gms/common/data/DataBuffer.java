// Stand-in of Google Play services (a host program of the phone, not rebuilt here) for running under
// Robolectric. Written from its callers: this app and the other stand-ins in stubs/android.
package com.google.android.gms.common.data;

/** Items a Play services call answered, valid until the buffer is closed. */
public interface DataBuffer<T> extends Iterable<T> {
    int getCount();

    void close();
}
