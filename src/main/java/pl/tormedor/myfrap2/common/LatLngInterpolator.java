/*
 * Defines how to find a point between two coordinates at a given fraction, where 0 gives the first
 * point and 1 the second. There are three implementations: straight linear interpolation in
 * degrees, linear interpolation whose longitude takes the short way over the antimeridian, and
 * great-circle interpolation on a sphere.
 */
package pl.tormedor.myfrap2.common;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    class LinearFixed implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lngDelta = b.longitude - a.longitude;
            // Take the shortest path across the 180th meridian.
            if (Math.abs(lngDelta) > 180) {
                // Example: from 170 to -170 the delta is -340, which becomes 20, so fraction 0.5
                // gives 180; a result past 180 is wrapped back into range by the LatLng
                // constructor.
                lngDelta -= Math.signum(lngDelta) * 360;
            }
            double lng = lngDelta * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }
    class Linear implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            // No wrapping here, so 170 to -170 goes the long way through 0 degrees of longitude.
            double lng = (b.longitude - a.longitude) * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }
    // Basic spherical interpolation
    class Spherical implements LatLngInterpolator {

        @Override
         public LatLng interpolate(float fraction, LatLng start, LatLng end) {

            double startLat = Math.toRadians(start.latitude);
             double startLng = Math.toRadians(start.longitude);
            double endLat = Math.toRadians(end.latitude);
            double endLng = Math.toRadians(end.longitude);

            double cosStartLat = Math.cos(startLat);
             double cosEndLat = Math.cos(endLat);

             double angle = computeAngleBetween(startLat, startLng, endLat, endLng);
             double sinAngle = Math.sin(angle);
             // sin(angle) is near zero both for the same point and for points on opposite sides of
             // the globe, and in both cases the start is returned rather than dividing by almost
             // zero.
             if (sinAngle < 1e-6)
                 return start;

             // At fraction 0 these weights are a = 1 and b = 0, giving start, and at fraction 1
             // they are 0 and 1, giving end.
             double a = Math.sin((1 - fraction) * angle) / sinAngle;
             double b = Math.sin(fraction * angle) / sinAngle;

            // Cartesian vector in space
             double x = a * cosStartLat * Math.cos(startLng) + b * cosEndLat * Math.cos(endLng);
             double y = a * cosStartLat * Math.sin(startLng) + b * cosEndLat * Math.sin(endLng);
             double z = a * Math.sin(startLat) + b * Math.sin(endLat);

            // Spherical coordinates
             double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
             double lng = Math.atan2(y, x);

            return new LatLng(Math.toDegrees(lat), Math.toDegrees(lng));
         }

         /**
          * Takes radians and returns the central angle in radians, from 0 to pi.
          */
         private double computeAngleBetween(double fromLat, double fromLng, double toLat, double toLng)  {
            // Haversine's formula
            double dLat = fromLat - toLat;
             double dLng = fromLng - toLng;
             return 2 * Math.asin(
                     Math.sqrt(Math.pow(Math.sin(dLat / 2), 2) + Math.cos(fromLat) * Math.cos(toLat) * Math.pow(Math.sin(dLng / 2), 2)));
        }
     }

}
