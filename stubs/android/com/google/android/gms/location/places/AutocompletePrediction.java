/*
 * Stand-in for com.google.android.gms.location.places.AutocompletePrediction (the old Google Places API for
 * Android), which no package registry serves. Written from the app's calls for running under
 * Robolectric. This is a plain stand-in of a lookup service that is not rebuilt here.
 * One autocomplete prediction. The stand-in never makes any; the app only uses the type.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.data.Freezable;

public interface AutocompletePrediction extends Freezable<AutocompletePrediction> {
}
