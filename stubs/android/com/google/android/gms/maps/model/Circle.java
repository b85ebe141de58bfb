// Stand-in of the Google Maps Android API for running under Robolectric (the real one needs
// Google Play services). Written from its callers: this app and android-maps-utils 0.4.4.
package com.google.android.gms.maps.model;

/**
 * A circle made by GoogleMap.addCircle. Equality follows the id ("ci0", "ci1", ...). remove() takes
 * it off its map.
 */
public final class Circle {

    private final String id;
    private LatLng center;
    private double radius;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;
    private boolean removed;

    /** Called by GoogleMap.addCircle; the app gets circles from there. */
    public Circle(String id, CircleOptions options) {
        this.id = id;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.strokeWidth = options.getStrokeWidth();
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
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

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    /** Radius in metres. */
    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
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

    @Override
    public boolean equals(Object o) {
        return o instanceof Circle && id.equals(((Circle) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Circle{" + id + " center=" + center + " radius=" + radius + "}";
    }
}
