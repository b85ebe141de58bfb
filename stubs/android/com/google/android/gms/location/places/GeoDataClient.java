/*
 * Stand-in for com.google.android.gms.location.places.GeoDataClient (the old Google Places API for
 * Android), which no package registry serves. Written from the app's calls for running under
 * Robolectric. This is a plain stand-in of a lookup service that is not rebuilt here.
 * There is no places backend: getAutocompletePredictions answers an already-successful Task with
 * an empty prediction buffer (getCount() == 0).
 */
package com.google.android.gms.location.places;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GeoDataClient {

    private final Context context;

    GeoDataClient(Context context) {
        this.context = context;
    }

    /** Always a completed task holding an empty buffer: no predictions. */
    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(
            String query, LatLngBounds bounds, AutocompleteFilter filter) {
        return Tasks.forResult(new AutocompletePredictionBufferResponse());
    }
}
