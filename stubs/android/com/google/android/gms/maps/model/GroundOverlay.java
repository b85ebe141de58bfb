// Stand-in of the Google Maps Android API for running under Robolectric (the real one needs
// Google Play services). Written from its callers: this app and android-maps-utils 0.4.4.
package com.google.android.gms.maps.model;

/**
 * A ground overlay made by GoogleMap.addGroundOverlay. Equality follows the id ("go0", "go1",
 * ...). remove() takes it off its map.
 */
public final class GroundOverlay {

    private final String id;
    private final BitmapDescriptor image;
    private final LatLngBounds bounds;
    private final float bearing;
    private final float zIndex;
    private boolean visible;
    private boolean removed;

    /** Called by GoogleMap.addGroundOverlay. */
    public GroundOverlay(String id, GroundOverlayOptions options) {
        this.id = id;
        this.image = options.getImage();
        this.bounds = options.getBounds();
        this.bearing = options.getBearing();
        this.zIndex = options.getZIndex();
        this.visible = options.isVisible();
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

    public BitmapDescriptor getImage() {
        return image;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public float getBearing() {
        return bearing;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GroundOverlay && id.equals(((GroundOverlay) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
