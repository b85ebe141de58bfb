/*
 * Stand-in for com.google.android.gms.location.places.AutocompletePredictionBufferResponse (the old Google Places API for
 * Android), which no package registry serves. Written from the app's calls for running under
 * Robolectric. This is a plain stand-in of a lookup service that is not rebuilt here.
 * The buffer of predictions answered by GeoDataClient. In this stand-in it is always empty. It
 * is a DataBuffer, so DataBufferUtils.freezeAndClose (real play-services-basement) accepts it.
 */
package com.google.android.gms.location.places;

import android.os.Bundle;

import com.google.android.gms.common.data.DataBuffer;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AutocompletePredictionBufferResponse implements DataBuffer<AutocompletePrediction> {

    private final List<AutocompletePrediction> predictions =
            Collections.<AutocompletePrediction>emptyList();
    private boolean closed;

    AutocompletePredictionBufferResponse() {
    }

    @Override
    public int getCount() {
        return predictions.size();
    }

    @Override
    public AutocompletePrediction get(int position) {
        return predictions.get(position);
    }

    @Override
    public Bundle getMetadata() {
        return null;
    }

    @Override
    public void close() {
        release();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return predictions.iterator();
    }

    @Override
    public Iterator<AutocompletePrediction> singleRefIterator() {
        return predictions.iterator();
    }

    @Override
    public void release() {
        closed = true;
    }
}
