// Stand-in of the Google Maps Android API for running under Robolectric (the real one needs
// Google Play services). Written from its callers: this app and android-maps-utils 0.4.4.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A map without tiles. It keeps the markers, circles, polygons, polylines and ground overlays it
 * adds (read them back with getMarkers() and friends), keeps the camera, and keeps every listener.
 *
 * <p>Camera: it starts at (0, 0), zoom 2. animateCamera applies the update at once (no animation)
 * and the zoom is clamped to [2, 21]. After a change, OnCameraChangeListener and then
 * OnCameraIdleListener are called from a Runnable posted to the main looper; changes made before
 * it runs are reported once. SupportMapFragment also posts one such report after the first
 * onMapReady, as a freshly loaded map does. getProjection() uses a nominal 1080x1920 pixel map.
 *
 * <p>My-location layer: while setMyLocationEnabled(true) is in force and the map has its fragment's
 * view, the fixes of the fused location provider (the Play services stand-in, which hands on to the
 * platform's GPS and network providers) reach the OnMyLocationChangeListener on the main looper,
 * starting with the last known one.
 *
 * <p>Gestures are driven by tests through the perform* methods, which call the listeners the way a
 * user's touch would.
 */
public final class GoogleMap {

    static final int NOMINAL_WIDTH = 1080;
    static final int NOMINAL_HEIGHT = 1920;
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    static final int BACKGROUND_COLOR = 0xFFE8E4DC;

    // Ids are unique in the process, so objects of two maps never compare equal.
    private static final AtomicInteger nextMarkerId = new AtomicInteger();
    private static final AtomicInteger nextCircleId = new AtomicInteger();
    private static final AtomicInteger nextPolygonId = new AtomicInteger();
    private static final AtomicInteger nextPolylineId = new AtomicInteger();
    private static final AtomicInteger nextGroundOverlayId = new AtomicInteger();

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** Returns true when the click is handled and the default behaviour must not run. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private boolean cameraReportPending;
    private boolean loaded;
    private boolean myLocationEnabled;
    private Context myLocationContext;
    private android.location.LocationListener myLocationSource;

    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnPolygonClickListener onPolygonClickListener;
    private OnPolylineClickListener onPolylineClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private InfoWindowAdapter infoWindowAdapter;

    /** The fragment's view while it exists; snapshot() takes its size from it. */
    View hostView;

    /** SupportMapFragment makes the map; tests may also make one without a fragment. */
    public GoogleMap() {
    }

    // ---- Objects on the map ----

    /** Throws IllegalArgumentException when the options have no position. */
    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("a marker needs a position");
        }
        purgeRemoved();
        Marker marker = new Marker("m" + nextMarkerId.getAndIncrement(), options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        purgeRemoved();
        Circle circle = new Circle("ci" + nextCircleId.getAndIncrement(), options);
        circles.add(circle);
        return circle;
    }

    public Polygon addPolygon(PolygonOptions options) {
        purgeRemoved();
        Polygon polygon = new Polygon("pg" + nextPolygonId.getAndIncrement(), options);
        polygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        purgeRemoved();
        Polyline polyline = new Polyline("pl" + nextPolylineId.getAndIncrement(), options);
        polylines.add(polyline);
        return polyline;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        purgeRemoved();
        GroundOverlay overlay = new GroundOverlay("go" + nextGroundOverlayId.getAndIncrement(), options);
        groundOverlays.add(overlay);
        return overlay;
    }

    /** Removes every marker, circle, polygon, polyline and ground overlay. Listeners stay. */
    public void clear() {
        for (Marker marker : markers) {
            marker.remove();
        }
        for (Circle circle : circles) {
            circle.remove();
        }
        for (Polygon polygon : polygons) {
            polygon.remove();
        }
        for (Polyline polyline : polylines) {
            polyline.remove();
        }
        for (GroundOverlay overlay : groundOverlays) {
            overlay.remove();
        }
        purgeRemoved();
    }

    /** The markers on the map now (visible or not), oldest first. The list is a copy. */
    public List<Marker> getMarkers() {
        purgeRemoved();
        return new ArrayList<>(markers);
    }

    public List<Circle> getCircles() {
        purgeRemoved();
        return new ArrayList<>(circles);
    }

    public List<Polygon> getPolygons() {
        purgeRemoved();
        return new ArrayList<>(polygons);
    }

    public List<Polyline> getPolylines() {
        purgeRemoved();
        return new ArrayList<>(polylines);
    }

    private void purgeRemoved() {
        for (int i = markers.size() - 1; i >= 0; i--) {
            if (markers.get(i).isRemoved()) {
                markers.remove(i);
            }
        }
        for (int i = circles.size() - 1; i >= 0; i--) {
            if (circles.get(i).isRemoved()) {
                circles.remove(i);
            }
        }
        for (int i = polygons.size() - 1; i >= 0; i--) {
            if (polygons.get(i).isRemoved()) {
                polygons.remove(i);
            }
        }
        for (int i = polylines.size() - 1; i >= 0; i--) {
            if (polylines.get(i).isRemoved()) {
                polylines.remove(i);
            }
        }
        for (int i = groundOverlays.size() - 1; i >= 0; i--) {
            if (groundOverlays.get(i).isRemoved()) {
                groundOverlays.remove(i);
            }
        }
    }

    // ---- Camera ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Applies the update at once; the camera listeners are called later (see the class comment). */
    public void animateCamera(CameraUpdate update) {
        setCamera(update.applyTo(camera, NOMINAL_WIDTH, NOMINAL_HEIGHT));
    }

    public Projection getProjection() {
        return new Projection(camera, NOMINAL_WIDTH, NOMINAL_HEIGHT);
    }

    private void setCamera(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        camera = zoom == position.zoom ? position
                : new CameraPosition(position.target, zoom, position.tilt, position.bearing);
        postCameraReport();
    }

    private void postCameraReport() {
        if (cameraReportPending) {
            return;
        }
        cameraReportPending = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraReportPending = false;
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(camera);
                }
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    /** Called by SupportMapFragment after the first onMapReady: a loaded map reports its camera. */
    void onMapLoaded() {
        if (!loaded) {
            loaded = true;
            postCameraReport();
        }
    }

    // ---- Settings ----

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateMyLocationSource();
    }

    /** Starts or stops taking fixes for the my-location layer (see the class comment). */
    void updateMyLocationSource() {
        boolean wanted = myLocationEnabled && hostView != null;
        if (wanted == (myLocationSource != null)) {
            return;
        }
        if (!wanted) {
            FusedLocationProviderApi.stop(myLocationContext, myLocationSource);
            myLocationSource = null;
            return;
        }
        myLocationContext = hostView.getContext();
        final android.location.LocationListener source = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (myLocationSource == this && onMyLocationChangeListener != null) {
                    onMyLocationChangeListener.onMyLocationChange(location);
                }
            }
        };
        myLocationSource = source;
        FusedLocationProviderApi.listen(myLocationContext, 0, source);
        final Location last = FusedLocationProviderApi.lastLocation(myLocationContext);
        if (last != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    source.onLocationChanged(last);
                }
            });
        }
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * Hands a plain ARGB_8888 bitmap, sized like the fragment's view (or 1080x1920 before layout
     * or without a fragment), to the callback from a Runnable posted to the main looper.
     */
    public void snapshot(final SnapshotReadyCallback callback) {
        final int width = hostView != null && hostView.getWidth() > 0 ? hostView.getWidth() : NOMINAL_WIDTH;
        final int height = hostView != null && hostView.getHeight() > 0 ? hostView.getHeight() : NOMINAL_HEIGHT;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(BACKGROUND_COLOR);
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    // ---- Listeners ----

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        onPolygonClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        onPolylineClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // ---- Gestures, driven by tests ----

    /** A long press on the map at point. */
    public void performMapLongClick(LatLng point) {
        if (onMapLongClickListener != null) {
            onMapLongClickListener.onMapLongClick(point);
        }
    }

    /**
     * A tap on a marker of this map. Returns what OnMarkerClickListener returned (false without
     * one). When that is false the default behaviour runs: the info window opens if the marker
     * has a title or snippet or an InfoWindowAdapter is set, and the camera centres on the marker
     * keeping its zoom.
     */
    public boolean performMarkerClick(Marker marker) {
        checkOnMap(marker);
        boolean handled = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!handled && !marker.isRemoved()) {
            if (marker.getTitle() != null || marker.getSnippet() != null || infoWindowAdapter != null) {
                marker.showInfoWindow();
            }
            setCamera(new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing));
        }
        return handled;
    }

    /** A tap on the info window of a marker of this map. */
    public void performInfoWindowClick(Marker marker) {
        checkOnMap(marker);
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /**
     * Drags a marker of this map to newPosition: onMarkerDragStart, the move, onMarkerDrag, then
     * onMarkerDragEnd. Returns false, doing nothing, when the marker is not draggable.
     */
    public boolean performMarkerDrag(Marker marker, LatLng newPosition) {
        checkOnMap(marker);
        if (!marker.isDraggable()) {
            return false;
        }
        if (onMarkerDragListener != null) {
            onMarkerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(newPosition);
        if (onMarkerDragListener != null) {
            onMarkerDragListener.onMarkerDrag(marker);
            onMarkerDragListener.onMarkerDragEnd(marker);
        }
        return true;
    }

    /**
     * A tap on a polygon of this map. Only clickable polygons get it; returns whether the
     * OnPolygonClickListener was called.
     */
    public boolean performPolygonClick(Polygon polygon) {
        if (polygon.isRemoved() || !polygons.contains(polygon)) {
            throw new IllegalArgumentException(polygon + " is not on this map");
        }
        if (!polygon.isClickable() || onPolygonClickListener == null) {
            return false;
        }
        onPolygonClickListener.onPolygonClick(polygon);
        return true;
    }

    private void checkOnMap(Marker marker) {
        if (marker.isRemoved() || !markers.contains(marker)) {
            throw new IllegalArgumentException(marker + " is not on this map");
        }
    }
}
