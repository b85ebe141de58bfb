// Stand-in of Google Play services (a host program of the phone, not rebuilt here) for running under
// Robolectric. Written from its callers: this app and the other stand-ins in stubs/android.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The fused location provider. It has no position of its own: it hands on to the GPS and network
 * providers of the platform LocationManager (which Robolectric hosts; fixes come from the phone's
 * receivers, that is the test or the start command). The map stand-in's my-location layer takes its
 * fixes from the same source (the static methods).
 */
public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, android.location.LocationListener> relays = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        return lastLocation(client.getContext());
    }

    /**
     * Fixes reach the listener on the main looper while the client is connected. Asking again for
     * the same listener replaces its earlier request.
     */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener relay = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                }
            }
        };
        relays.put(listener, relay);
        listen(client.getContext(), request.getInterval(), relay);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener relay = relays.remove(listener);
        if (relay != null) {
            stop(client.getContext(), relay);
        }
    }

    /** The newer of the GPS and network providers' last fixes, or null when neither has one. */
    public static Location lastLocation(Context context) {
        Location best = null;
        for (String provider : PROVIDERS) {
            Location last = manager(context).getLastKnownLocation(provider);
            if (last != null && (best == null || last.getTime() > best.getTime())) {
                best = last;
            }
        }
        return best;
    }

    /** The fixes of both providers, at most one per interval from each, reach the listener on the main looper. */
    public static void listen(Context context, long interval, android.location.LocationListener listener) {
        for (String provider : PROVIDERS) {
            manager(context).requestLocationUpdates(provider, interval, 0, listener, Looper.getMainLooper());
        }
    }

    public static void stop(Context context, android.location.LocationListener listener) {
        manager(context).removeUpdates(listener);
    }

    private static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
