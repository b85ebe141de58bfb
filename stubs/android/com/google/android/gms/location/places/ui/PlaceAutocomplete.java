/*
 * Stand-in for com.google.android.gms.location.places.ui.PlaceAutocomplete (the old Google Places
 * API for Android), which no package registry serves. Written from the app's calls for running
 * under Robolectric. This is a plain stand-in of a lookup service that is not rebuilt here.
 *
 * IntentBuilder.build(activity) makes an Intent with action ACTION_PICK_PLACE
 * ("com.google.android.gms.location.places.ui.PICK_PLACE") for package "com.google.android.gms".
 * No such screen ships with the app: if nothing on the device resolves that Intent, build throws
 * GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING), as the real builder
 * does when Play services are missing. (Under Robolectric a test can make it resolve by
 * registering an activity for that action with ShadowPackageManager; then the Intent is returned
 * and started for result.)
 *
 * A result Intent handed back to onActivityResult carries the picked place in these extras:
 *   "place_lat"  (double, required)  latitude
 *   "place_lng"  (double, required)  longitude
 *   "place_name" (String, optional)  name
 * getPlace(context, intent) reads them; it answers null when the Intent or either coordinate is
 * missing. For resultCode RESULT_ERROR, getStatus(context, intent) reads
 *   "place_status_code"    (int, optional, default CommonStatusCodes.ERROR)
 *   "place_status_message" (String, optional)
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
    private static final String EXTRA_STATUS_CODE = "place_status_code";
    private static final String EXTRA_STATUS_MESSAGE = "place_status_message";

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

    /** The error status carried by a RESULT_ERROR Intent (see the file comment for the extras). */
    public static Status getStatus(Context context, Intent intent) {
        if (intent == null) {
            return new Status(CommonStatusCodes.ERROR);
        }
        return new Status(intent.getIntExtra(EXTRA_STATUS_CODE, CommonStatusCodes.ERROR),
                intent.getStringExtra(EXTRA_STATUS_MESSAGE));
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
