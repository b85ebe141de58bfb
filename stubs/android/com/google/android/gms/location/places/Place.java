/*
 * Stand-in for com.google.android.gms.location.places.Place (the old Google Places API for
 * Android), which no package registry serves. Written from the app's calls for running under
 * Robolectric. This is a plain stand-in of a lookup service that is not rebuilt here.
 * A place picked in the autocomplete screen; see ui/PlaceAutocomplete.getPlace for how one is
 * read back from a result Intent.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    LatLng getLatLng();
}
