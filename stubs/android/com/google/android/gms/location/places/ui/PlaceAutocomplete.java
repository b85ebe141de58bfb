/*
 * Stand-in for com.google.android.gms.location.places.ui.PlaceAutocomplete (the old Google Places
 * API for Android), which no package registry serves. Written from the app's calls for running
 * under Robolectric. This is a plain stand-in of a lookup service that is not rebuilt here.
 *
 * IntentBuilder.build(activity) makes the Intent of the stand-in's own screen, PlaceAutocompleteScreen.
 * Its result Intent carries the typed place in these extras:
 *   "place_lat"  (double, required)  latitude
 *   "place_lng"  (double, required)  longitude
 *   "place_name" (String, optional)  name
 * getPlace(context, intent) reads them; it answers null when the Intent or either coordinate is
 * missing. The screen never fails, so getStatus only has the generic error to give.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlaceAutocomplete {

    /** Result code of the autocomplete screen when it failed. */
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER;

    /** Full-screen autocomplete screen. */
    public static final int MODE_FULLSCREEN = 1;

    static final String EXTRA_LAT = "place_lat";
    static final String EXTRA_LNG = "place_lng";
    static final String EXTRA_NAME = "place_name";

    private PlaceAutocomplete() {
    }

    /** The place carried by a result Intent, or null (see the file comment for the extras). */
    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_LAT) || !intent.hasExtra(EXTRA_LNG)) {
            return null;
        }
        double lat = intent.getDoubleExtra(EXTRA_LAT, Double.NaN);
        double lng = intent.getDoubleExtra(EXTRA_LNG, Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            return null;
        }
        return new PickedPlace(intent.getStringExtra(EXTRA_NAME), new LatLng(lat, lng));
    }

    /** The status of a RESULT_ERROR Intent, which the stand-in's screen never gives. */
    public static Status getStatus(Context context, Intent intent) {
        return new Status(CommonStatusCodes.ERROR);
    }

    /** Builds the Intent of the stand-in's screen, which is always full-screen and takes any place. */
    public static class IntentBuilder {

        public IntentBuilder(int mode) {
        }

        public IntentBuilder setFilter(AutocompleteFilter filter) {
            return this;
        }

        /** Never throws: the stand-in's screen is always there (the exceptions are declared because callers catch them). */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(activity, PlaceAutocompleteScreen.class);
        }
    }

    private static final class PickedPlace implements Place {
        private final String name;
        private final LatLng latLng;

        PickedPlace(String name, LatLng latLng) {
            this.name = name;
            this.latLng = latLng;
        }

        @Override
        public LatLng getLatLng() {
            return latLng;
        }

        @Override
        public String toString() {
            return "Place{name=" + name + ", latLng=" + latLng + "}";
        }
    }
}
