/*
 * Stand-in for com.google.android.gms.location.places.Places (the old Google Places API for
 * Android), which no package registry serves. Written from the app's calls for running under
 * Robolectric. This is a plain stand-in of a lookup service that is not rebuilt here.
 * Places.getGeoDataClient hands out a GeoDataClient whose autocomplete answers no predictions.
 */
package com.google.android.gms.location.places;

import android.content.Context;

public class Places {

    private Places() {
    }

    /** A client that finds nothing; options may be null. */
    public static GeoDataClient getGeoDataClient(Context context, PlacesOptions options) {
        return new GeoDataClient(context);
    }
}
