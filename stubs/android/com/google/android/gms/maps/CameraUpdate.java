// Stand-in of the Google Maps Android API for running under Robolectric (the real one needs
// Google Play services). Written from its callers: this app and android-maps-utils 0.4.4.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera change made by CameraUpdateFactory and applied by GoogleMap.animateCamera. It is
 * worked out against the camera and map size at the time it is applied.
 */
public final class CameraUpdate {

    interface Transform {
        CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight);
    }

    private final String description;
    private final Transform transform;

    CameraUpdate(String description, Transform transform) {
        this.description = description;
        this.transform = transform;
    }

    CameraPosition applyTo(CameraPosition current, int mapWidth, int mapHeight) {
        return transform.apply(current, mapWidth, mapHeight);
    }

    @Override
    public String toString() {
        return "CameraUpdate{" + description + "}";
    }
}
