// Stand-in of Google Play services (a host program of the phone, not rebuilt here) for running under
// Robolectric. Written from its callers: this app and the other stand-ins in stubs/android.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class DataBufferUtils {

    private DataBufferUtils() {
    }

    /** Frozen copies of the buffer's items, in order; the buffer is closed. */
    public static <T, E extends Freezable<T>> ArrayList<T> freezeAndClose(DataBuffer<E> buffer) {
        ArrayList<T> items = new ArrayList<>(buffer.getCount());
        try {
            for (E item : buffer) {
                items.add(item.freeze());
            }
        } finally {
            buffer.close();
        }
        return items;
    }
}
