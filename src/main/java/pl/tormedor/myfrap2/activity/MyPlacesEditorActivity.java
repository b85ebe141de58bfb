package pl.tormedor.myfrap2.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.EditorMarkers;
import pl.tormedor.myfrap2.common.GeoHelper;
import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.common.MyPlace;

/**
 * Edits one place: name, centre and radius. The place comes in as MyPlace.toIntent("") extras (id,
 * lat, lon, radius, placename, snapshot); without them a new place starts at the profile location.
 * Save returns RESULT_OK with the edited place as MyPlace.toIntent("") extras; the caller stores it
 * in MyPlacesCache (request 2000). Cancel returns no data.
 */
public class MyPlacesEditorActivity extends AppCompatActivity implements OnMapReadyCallback {
    private static String TAG = "MyPlacesEditorActivity";
    private GoogleMap mMap;

    private EditText txtPlaceName;
    private EditText txtPlaceRadius;

    private EditorMarkers editorMarkers = new EditorMarkers();

    MyPlace placeToEdit;

    /**
     * Set while the radius field is written from the map, so its watcher does not redraw the map.
     */
    private boolean updatingRadiusText = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_places_editor);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Bundle extras = this.getIntent().getExtras();
        if (extras != null && extras.containsKey("lat") && extras.containsKey("lon")) {
            this.placeToEdit = MyPlace.fromIntent("", extras);
        } else {
            this.placeToEdit = new MyPlace();
            if (MapsActivityHelper.myProfile != null &&
                    MapsActivityHelper.myProfile.location != null) {
                placeToEdit.setLat(MapsActivityHelper.myProfile.location.getLatitude());
                placeToEdit.setLon(MapsActivityHelper.myProfile.location.getLongitude());
            }
        }

        txtPlaceName = findViewById(R.id.txtPlaceName);
        txtPlaceName.setText(placeToEdit.placename == null ? "" : placeToEdit.placename);

        txtPlaceRadius = findViewById(R.id.txtPlaceRadius);
        txtPlaceRadius.setText(placeToEdit.getFormattedRadius());
        txtPlaceRadius.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (updatingRadiusText) return;
                double radius = parseRadius(s.toString());
                // An unreadable or non-positive radius leaves the map as it is; save rejects it.
                if (radius > 0) {
                    readSelectionIntoPlace();
                    placeToEdit.setRadius(radius);
                    drawPlace(placeToEdit);
                }
            }
        });

        Button btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txtPlaceName.getText().toString().trim().isEmpty()) {
                    AlertDialogHelper.showInformationMessage(MyPlacesEditorActivity.this,
                            getString(R.string.place_validation_empty_name),
                            getString(R.string.place_validation_empty_name_message));
                } else if (parseRadius(txtPlaceRadius.getText().toString()) <= 0) {
                    AlertDialogHelper.showInformationMessage(MyPlacesEditorActivity.this,
                            getString(R.string.place_validation_radius),
                            getString(R.string.place_validation_radius_message));
                } else {
                    saveChangesAndCloseActivity();
                }
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Radius in km as typed; a comma is taken as the decimal separator. Returns -1 when unreadable.
     */
    private static double parseRadius(String text) {
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Copies centre and radius from the editor markers into the place. The circle radius is in
     * metres and the place radius in km.
     */
    private void readSelectionIntoPlace() {
        if (editorMarkers.mMarkerCenter != null && editorMarkers.circle != null) {
            placeToEdit.setLat(editorMarkers.mMarkerCenter.getPosition().latitude);
            placeToEdit.setLon(editorMarkers.mMarkerCenter.getPosition().longitude);
            placeToEdit.setRadius(editorMarkers.circle.getRadius() / 1000);
        }
    }

    private void updateRadiusText() {
        if (editorMarkers.circle != null) {
            updatingRadiusText = true;
            MyPlace shown = new MyPlace();
            shown.setRadius(editorMarkers.circle.getRadius() / 1000);
            txtPlaceRadius.setText(shown.getFormattedRadius());
            updatingRadiusText = false;
        }
    }

    private void saveChangesAndCloseActivity() {
        // Without a map (not ready yet) the place is returned as typed, without a new snapshot.
        if (mMap == null) {
            placeToEdit.setRadius(parseRadius(txtPlaceRadius.getText().toString()));
            returnPlace();
            return;
        }

        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {

            @Override
            public void onSnapshotReady(Bitmap bitmap) {

                if (bitmap != null) {
                    // Scaled to 200 px wide like the alert editor's place snapshot.
                    int width = bitmap.getWidth();
                    int sh = bitmap.getHeight() * 200 / width;
                    placeToEdit.snapshot = Bitmap.createScaledBitmap(bitmap, 200, sh, false);
                }

                readSelectionIntoPlace();
                returnPlace();
            }
        };
        mMap.snapshot(callback);
    }

    private void returnPlace() {
        placeToEdit.placename = txtPlaceName.getText().toString().trim();

        Intent resultIntent = new Intent();
        placeToEdit.toIntent("", resultIntent);

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "OnMapReady");
        mMap = googleMap;
        showPlaceOnTheMap(placeToEdit);

        // A long press moves the centre, as in the alert editor; the radius handle keeps its offset.
        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                moveSelectionTo(latLng);
            }
        });
        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                onMarkerMoved(marker);
            }

            @Override
            public void onMarkerDrag(Marker marker) {
                onMarkerMoved(marker);
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                onMarkerMoved(marker);
            }
        });
    }

    /**
     * The marker tagged "radius" only resizes the circle; the centre marker moves the selection.
     */
    private void onMarkerMoved(Marker marker) {
        if (marker.getTag() != null && marker.getTag().toString().equals("radius")) {
            editorMarkers.redrawRadius();
        } else {
            editorMarkers.moveSelectionTo(marker.getPosition());
            editorMarkers.redrawRadius();
        }
        updateRadiusText();
    }

    private void moveSelectionTo(LatLng latLng) {
        editorMarkers.moveSelectionTo(latLng);
        editorMarkers.redrawRadius();
        updateRadiusText();
    }

    /**
     * Redraws centre marker, radius handle and circle for the place.
     */
    private void drawPlace(MyPlace place) {
        if (mMap == null) return;
        mMap.clear();
        editorMarkers.clear();
        GeoHelper.createEditorMarkers(this, mMap, place, editorMarkers);
    }

    private void showPlaceOnTheMap(MyPlace place) {
        if (mMap == null) return;

        drawPlace(place);

        LatLng ll = new LatLng(place.getCenterLat(), place.getCenterLon());

        // Bounds over the centre and two points 2.4 radii away, as in the alert editor.
        Location northEastCorner = GeoHelper.GetDestinationPoint(ll.latitude, ll.longitude, 45, place.getCircleRadius() * 2.4);
        Location southWestCorner = GeoHelper.GetDestinationPoint(ll.latitude, ll.longitude, 225, place.getCircleRadius() * 2.4);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(ll);
        builder.include(new LatLng(northEastCorner.getLatitude(), northEastCorner.getLongitude()));
        builder.include(new LatLng(southWestCorner.getLatitude(), southWestCorner.getLongitude()));
        LatLngBounds bounds = builder.build();

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        int padding = (int) (width * 0.1);

        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

        try {
            mMap.animateCamera(cu);
        } catch (IllegalStateException ise) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(ll).zoom(12).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }
}
