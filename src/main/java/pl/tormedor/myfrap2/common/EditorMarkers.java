/*
 * Tracks a circular area being edited on a Google map: a center marker, a radius marker and the
 * Circle. Moving keeps the radius marker at the same offset from the center, and redrawRadius sets
 * the circle radius to the distance between the markers. clear only drops the three references.
 */
package pl.tormedor.myfrap2.common;

import android.location.Location;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class EditorMarkers {

    public Marker mMarkerCenter;
    public Marker mMarkerRadius;
    public Circle circle;

    /**
     * Keeps the radius marker's latitude and longitude offset from the center, in degrees. For
     * example, a center at (10, 20) with the radius marker at (10.01, 20), moved to (11, 21), puts
     * the radius marker at (11.01, 21). Does nothing unless all three fields are set.
     */
    public void recalculateSelectionTo(LatLng latLng) {
        if (mMarkerCenter != null && mMarkerRadius != null && circle != null) {
            double latDistanceRadius = mMarkerRadius.getPosition().latitude - mMarkerCenter.getPosition().latitude;
            double lngDistanceRadius = mMarkerRadius.getPosition().longitude - mMarkerCenter.getPosition().longitude;

            mMarkerCenter.setPosition(latLng);
            mMarkerRadius.setPosition(new LatLng(latLng.latitude + latDistanceRadius, latLng.longitude + lngDistanceRadius));
        }
    }

    public void moveSelectionTo(LatLng latLng) {
        recalculateSelectionTo(latLng);
        // The circle center is moved even when the markers are null.
        if (circle != null) {
            circle.setCenter(latLng);
        }
    }

    /**
     * Location.distanceBetween writes the distance in metres into results[0], which matches the
     * unit of Circle.setRadius.
     */
    public void redrawRadius() {
        if (mMarkerCenter != null && mMarkerRadius != null && circle != null) {
            float[] results = new float[1];
            Location.distanceBetween(mMarkerRadius.getPosition().latitude, mMarkerRadius.getPosition().longitude,
                    mMarkerCenter.getPosition().latitude, mMarkerCenter.getPosition().longitude, results);
            circle.setRadius(results[0]);
        }
    }

    public void clear() {
        mMarkerCenter = null;
        mMarkerRadius = null;
        circle = null;
    }
}
