// Stand-in of the Google Maps Android API for running under Robolectric (the real one needs
// Google Play services). Written from its callers: this app and android-maps-utils 0.4.4.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment showing a plain coloured View in place of the map. getMapAsync hands its one
 * GoogleMap to the callback from a Runnable posted to the main looper once the fragment's view
 * exists (right away if it already does, else after onViewCreated), never synchronously.
 */
public class SupportMapFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private boolean deliveryPosted;
    private GoogleMap map;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(GoogleMap.BACKGROUND_COLOR);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getOrCreateMap().hostView = view;
        map.updateMyLocationSource();
        if (!pendingCallbacks.isEmpty()) {
            postDelivery();
        }
    }

    @Override
    public void onDestroyView() {
        if (map != null) {
            map.hostView = null;
            map.updateMyLocationSource();
        }
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback must not be null");
        }
        pendingCallbacks.add(callback);
        if (getView() != null) {
            postDelivery();
        }
    }

    private void postDelivery() {
        if (deliveryPosted) {
            return;
        }
        deliveryPosted = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliveryPosted = false;
                deliverPending();
            }
        });
    }

    private void deliverPending() {
        if (getView() == null) {
            return; // onViewCreated posts again
        }
        GoogleMap googleMap = getOrCreateMap();
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(googleMap);
        }
        googleMap.onMapLoaded();
    }

    private GoogleMap getOrCreateMap() {
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }
}
