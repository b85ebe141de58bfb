// Stand-in of the Google Maps Android API for running under Robolectric (the real one needs
// Google Play services). Written from its callers: this app and android-maps-utils 0.4.4.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Converts between LatLng and screen pixels for the camera at the time GoogleMap.getProjection()
 * was called. It is a flat, north-up Web-Mercator view (tilt and bearing are ignored): the world
 * is 256 * 2^zoom pixels wide and the camera target sits in the middle of the map size (the
 * nominal 1080x1920 viewport of GoogleMap).
 */
public final class Projection {

    static final double TILE_SIZE = 256.0;
    /** The latitude at which the Web-Mercator square ends (about 85.05). */
    static final double MAX_LATITUDE = Math.toDegrees(Math.atan(Math.sinh(Math.PI)));

    private final int width;
    private final int height;
    private final double worldSize;
    private final double centerX;
    private final double centerY;

    Projection(CameraPosition camera, int width, int height) {
        this.width = width;
        this.height = height;
        this.worldSize = TILE_SIZE * Math.pow(2.0, camera.zoom);
        this.centerX = mercatorX(camera.target.longitude) * worldSize;
        this.centerY = mercatorY(camera.target.latitude) * worldSize;
    }

    public VisibleRegion getVisibleRegion() {
        double north = latitudeOf((centerY - height / 2.0) / worldSize);
        double south = latitudeOf((centerY + height / 2.0) / worldSize);
        double west;
        double east;
        if (width >= worldSize) {
            // The whole world fits across the screen.
            west = -180.0;
            east = Math.nextDown(180.0);
        } else {
            west = longitudeOf((centerX - width / 2.0) / worldSize);
            east = longitudeOf((centerX + width / 2.0) / worldSize);
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    /** Pixel position on the map view; of the world's copies, the one nearest the centre is used. */
    public Point toScreenLocation(LatLng location) {
        double dx = mercatorX(location.longitude) * worldSize - centerX;
        dx -= worldSize * Math.floor((dx + worldSize / 2.0) / worldSize);
        double dy = mercatorY(location.latitude) * worldSize - centerY;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centerX + (point.x - width / 2.0);
        double y = centerY + (point.y - height / 2.0);
        return new LatLng(latitudeOf(y / worldSize), longitudeOf(x / worldSize));
    }

    /** Longitude to a world fraction, 0 at -180 and 1 at 180. */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to a world fraction, 0 at the north edge and 1 at the south edge. */
    static double mercatorY(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** Inverse of mercatorX; the result is wrapped by LatLng. */
    static double longitudeOf(double x) {
        return x * 360.0 - 180.0;
    }

    /** Inverse of mercatorY; fractions outside [0, 1] give the edge latitude. */
    static double latitudeOf(double y) {
        double clamped = Math.max(0.0, Math.min(1.0, y));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * clamped))));
    }
}
