// Stand-in of the Google Maps Android API for running under Robolectric (the real one needs
// Google Play services). Written from its callers: this app and android-maps-utils 0.4.4.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygon made by GoogleMap.addPolygon. Equality follows the id ("pg0", "pg1", ...). remove()
 * takes it off its map. Only clickable polygons get GoogleMap.performPolygonClick.
 */
public final class Polygon {

    private final String id;
    private List<LatLng> points;
    private final List<List<LatLng>> holes;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;
    private float zIndex;
    private final boolean geodesic;
    private boolean visible;
    private boolean clickable;
    private boolean removed;

    /** Called by GoogleMap.addPolygon; the app gets polygons from there. */
    public Polygon(String id, PolygonOptions options) {
        this.id = id;
        this.points = new ArrayList<>(options.getPoints());
        this.holes = new ArrayList<>();
        for (List<LatLng> hole : options.getHoles()) {
            this.holes.add(new ArrayList<>(hole));
        }
        this.strokeWidth = options.getStrokeWidth();
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
        this.zIndex = options.getZIndex();
        this.geodesic = options.isGeodesic();
        this.visible = options.isVisible();
        this.clickable = options.isClickable();
    }

    public String getId() {
        return id;
    }

    public void remove() {
        removed = true;
    }

    /** True after remove() or GoogleMap.clear(). */
    public boolean isRemoved() {
        return removed;
    }

    /** A copy of the outline. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public List<List<LatLng>> getHoles() {
        return holes;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Polygon && id.equals(((Polygon) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Polygon{" + id + " points=" + points + "}";
    }
}
