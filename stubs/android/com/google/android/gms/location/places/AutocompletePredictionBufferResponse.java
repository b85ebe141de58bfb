/*
 * Stand-in for com.google.android.gms.location.places.AutocompletePredictionBufferResponse (the old Google Places API for
 * Android), which no package registry serves. Written from the app's calls for running under
 * Robolectric. This is a plain stand-in of a lookup service that is not rebuilt here.
 * The buffer of predictions answered by GeoDataClient. In this stand-in it is always empty. It
 * is a DataBuffer, so DataBufferUtils.freezeAndClose accepts it.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.data.DataBuffer;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AutocompletePredictionBufferResponse implements DataBuffer<AutocompletePrediction> {

    private final List<AutocompletePrediction> predictions =
            Collections.<AutocompletePrediction>emptyList();

    AutocompletePredictionBufferResponse() {
    }

    @Override
    public int getCount() {
        return predictions.size();
    }

    /** Nothing is held open. */
    @Override
    public void close() {
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return predictions.iterator();
    }
}
