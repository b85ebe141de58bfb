/*
 * Reverse-geocodes one location per intent on the IntentService worker thread and reports back
 * through a ResultReceiver supplied by the caller. onHandleIntent checks its inputs in order:
 * intent, receiver, location, then whether a geocoder exists. It then asks the Geocoder for at
 * most one address and passes the outcome to one of the two deliver methods. Those methods read
 * the receiver that onHandleIntent stored in mReceiver, so they can only run after that field is
 * set for the current intent. Every path sends exactly one result, except a missing intent or
 * receiver, where nothing is sent.
 */
package pl.tormedor.myfrap2;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns the location passed in LOCATION_DATA_EXTRA into an address with the platform Geocoder and
 * sends it to the ResultReceiver passed in RECEIVER. On success the bundle holds the address lines
 * joined by new lines (RESULT_DATA_KEY) and the area, city and street; on failure RESULT_DATA_KEY
 * holds the error message and the other keys are absent.
 */
public class FetchAddressIntentService extends IntentService {
    private static final String TAG = "FetchAddressIS";

    /**
     * Result codes for ResultReceiver.send: deliverResultToReceiver sends SUCCESS_RESULT and
     * deliverFailureToReceiver sends FAILURE_RESULT.
     */
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;

    /**
     * Every extra and bundle key below carries the package name as a prefix, which keeps them
     * apart from keys without it in the same intent or bundle.
     */
    public static final String PACKAGE_NAME = "pl.tormedor.myfrap2";
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";
    public static final String LOCATION_DATA_AREA = PACKAGE_NAME + ".LOCATION_DATA_AREA";
    public static final String LOCATION_DATA_CITY = PACKAGE_NAME + ".LOCATION_DATA_CITY";
    public static final String LOCATION_DATA_STREET = PACKAGE_NAME + ".LOCATION_DATA_STREET";

    /**
     * Overwritten at the start of each handled intent; both deliver methods send to whatever this
     * holds, so they must only run after it is assigned.
     */
    protected ResultReceiver mReceiver;

    public FetchAddressIntentService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // This check comes before the location and geocoder checks because those report their
        // failures through this receiver.
        mReceiver = intent.getParcelableExtra(RECEIVER);
        // Nobody to answer to.
        if (mReceiver == null) {
            Log.w(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
        if (location == null) {
            deliverFailureToReceiver(getString(R.string.no_location_data_provided));
            return;
        }

        // Without a geocoding backend the lookup is skipped and the failure is reported at once.
        if (!Geocoder.isPresent()) {
            deliverFailureToReceiver(getString(R.string.no_geocoder_available));
            return;
        }

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = null;
        // Staying empty means no exception was caught; the check below uses this to tell a lookup
        // that found nothing from one that threw.
        String errorMessage = "";

        try {
            // Only the best match is needed.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException ioException) {
            // Network or other I/O problems.
            errorMessage = getString(R.string.service_not_available);
            Log.e(TAG, errorMessage, ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            // Latitude or longitude out of range.
            errorMessage = getString(R.string.invalid_lat_long_used);
            Log.e(TAG, errorMessage + ". Latitude = " + location.getLatitude() + ", Longitude = " + location.getLongitude(), illegalArgumentException);
        }

        // An exception leaves addresses null and errorMessage set, so the caught error's message
        // is sent; a lookup that returned null or an empty list gets the no-address message
        // instead.
        if (addresses == null || addresses.isEmpty()) {
            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.no_address_found);
                Log.e(TAG, errorMessage);
            }
            deliverFailureToReceiver(errorMessage);
        } else {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<>();
            // getMaxAddressLineIndex is the last valid index, hence <=; it is -1 for an address
            // without lines, which gives an empty list and an empty joined string.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressFragments.add(address.getAddressLine(i));
            }
            // Lines are joined with the platform line separator, e.g. lines "A" and "B" become
            // "A\nB" on Android.
            deliverResultToReceiver(address, TextUtils.join(System.getProperty("line.separator"), addressFragments));
        }
    }

    private void deliverFailureToReceiver(String message) {
        Bundle bundle = new Bundle();
        bundle.putString(RESULT_DATA_KEY, message);
        mReceiver.send(FAILURE_RESULT, bundle);
    }

    private void deliverResultToReceiver(Address address, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(RESULT_DATA_KEY, message);
        // Any of these three parts can be null when the geocoder did not supply it; the bundle
        // then holds null under that key.
        bundle.putString(LOCATION_DATA_AREA, address.getSubLocality());
        bundle.putString(LOCATION_DATA_CITY, address.getLocality());
        bundle.putString(LOCATION_DATA_STREET, address.getThoroughfare());
        mReceiver.send(SUCCESS_RESULT, bundle);
    }
}
