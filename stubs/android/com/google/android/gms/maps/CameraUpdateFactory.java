// Stand-in of the Google Maps Android API for running under Robolectric (the real one needs
// Google Play services). Written from its callers: this app and android-maps-utils 0.4.4.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes CameraUpdates. The newLatLngBounds ones centre the bounds (in Web-Mercator space) and pick
 * the largest zoom at which they fit in the map size minus the padding on every side, with tilt
 * and bearing 0. GoogleMap then clamps the zoom to its range.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate("newCameraPosition " + cameraPosition, new CameraUpdate.Transform() {
            @Override
            public CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight) {
                return cameraPosition;
            }
        });
    }

    /** Fits the bounds into the map's own size. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate("newLatLngBounds " + bounds + " padding " + padding,
                new CameraUpdate.Transform() {
                    @Override
                    public CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight) {
                        return fit(bounds, mapWidth, mapHeight, padding);
                    }
                });
    }

    /** Fits the bounds into a width x height pixel area. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width,
                                               final int height, final int padding) {
        return new CameraUpdate("newLatLngBounds " + bounds + " " + width + "x" + height
                + " padding " + padding, new CameraUpdate.Transform() {
            @Override
            public CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight) {
                return fit(bounds, width, height, padding);
            }
        });
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double west = bounds.southwest.longitude;
        double lngSpan = bounds.northeast.longitude - west;
        if (lngSpan < 0) {
            lngSpan += 360.0;
        }
        double yNorth = Projection.mercatorY(bounds.northeast.latitude);
        double ySouth = Projection.mercatorY(bounds.southwest.latitude);
        double xFraction = lngSpan / 360.0;
        double yFraction = ySouth - yNorth;
        double availableWidth = Math.max(1, width - 2 * padding);
        double availableHeight = Math.max(1, height - 2 * padding);

        double zoom = GoogleMap.MAX_ZOOM;
        if (xFraction > 0) {
            zoom = Math.min(zoom, log2(availableWidth / (Projection.TILE_SIZE * xFraction)));
        }
        if (yFraction > 0) {
            zoom = Math.min(zoom, log2(availableHeight / (Projection.TILE_SIZE * yFraction)));
        }
        LatLng target = new LatLng(Projection.latitudeOf((yNorth + ySouth) / 2.0),
                west + lngSpan / 2.0);
        return new CameraPosition(target, (float) zoom, 0f, 0f);
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2.0);
    }
}
