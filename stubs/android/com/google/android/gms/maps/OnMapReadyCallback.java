// Stand-in of the Google Maps Android API for running under Robolectric (the real one needs
// Google Play services). Written from its callers: this app and android-maps-utils 0.4.4.
package com.google.android.gms.maps;

/** Receives the GoogleMap from SupportMapFragment.getMapAsync. */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
