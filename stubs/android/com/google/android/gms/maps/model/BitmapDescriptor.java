// Stand-in of the Google Maps Android API for running under Robolectric (the real one needs
// Google Play services). Written from its callers: this app and android-maps-utils 0.4.4.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker or overlay image. Made only by BitmapDescriptorFactory; it keeps what it was made from
 * (the bitmap, or the hue of a default marker) so tests can read it back.
 */
public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** The bitmap given to fromBitmap, or null for a default marker. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The hue given to defaultMarker, or NaN for a bitmap descriptor. */
    public float getHue() {
        return hue;
    }

    public boolean isDefaultMarker() {
        return bitmap == null;
    }

    @Override
    public String toString() {
        return isDefaultMarker() ? "BitmapDescriptor{defaultMarker hue=" + hue + "}"
                : "BitmapDescriptor{bitmap=" + bitmap + "}";
    }
}
