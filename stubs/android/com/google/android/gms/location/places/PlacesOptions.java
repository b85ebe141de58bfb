/*
 * Stand-in for com.google.android.gms.location.places.PlacesOptions (the old Google Places API for
 * Android), which no package registry serves. Written from the app's calls for running under
 * Robolectric. This is a plain stand-in of a lookup service that is not rebuilt here.
 * Options for Places.getGeoDataClient; the app passes null, and nothing here reads them.
 */
package com.google.android.gms.location.places;

public final class PlacesOptions {

    private PlacesOptions() {
    }
}
