/*
 * Returns the newer of the last known GPS and network locations, or the only one present, or null
 * when neither provider is enabled or has a stored fix.
 */
package pl.tormedor.myfrap2.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationHelper {

    public static Location getLastLocation(Context context) { // get last location from GPS or Network
        Location lastLocation = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            // An exception from the provider check is ignored and leaves that provider treated as
            // disabled.
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception e){ }
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception e){ }
        Location gps_location = null;
        if(gps_enabled)
            gps_location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network_location = null;
        if(network_enabled)
            network_location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if(gps_location != null && network_location != null){
            // When both fixes have the same time, the network location is chosen.
            if(gps_location.getTime() > network_location.getTime())
                lastLocation = gps_location;
            else
                lastLocation = network_location;
        } else {
            if(gps_location != null) {
                lastLocation = gps_location;
            }else if(network_location != null) {
                lastLocation = network_location;
            }
        }
        return lastLocation;
    }

}
