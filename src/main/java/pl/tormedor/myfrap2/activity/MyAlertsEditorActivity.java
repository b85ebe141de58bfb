/*
 * Lets the user create or edit a geofence alert: a name, a place chosen from a spinner or placed
 * on a map, the friends to notify and whether to fire on entering or leaving. onCreate builds the
 * place list and the widgets and then calls fillForm to load the alert being edited, while the map
 * arrives later through onMapReady, which draws the place and wires up marker dragging. The alert
 * object is shared state that every listener changes in place. Saving waits for a map snapshot, so
 * the result intent is built only inside that callback and is returned to the caller with
 * RESULT_OK.
 */
package pl.tormedor.myfrap2.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.EditorMarkers;
import pl.tormedor.myfrap2.common.GeoHelper;
import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.common.MyAlert;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsCache;
import pl.tormedor.myfrap2.common.MyFriendsContextMenu;
import pl.tormedor.myfrap2.common.MyFriendsHelper;
import pl.tormedor.myfrap2.common.MyPlace;
import pl.tormedor.myfrap2.common.MyPlacesCache;

public class MyAlertsEditorActivity extends AppCompatActivity implements OnMapReadyCallback {
    private static String TAG = "MyAlertsEditorActivity";
    private GoogleMap mMap;
    /**
     * Set when Save is pressed before the map exists, so onMapReady can run the save that had to
     * wait.
     */
    private boolean saveWhenMapReady;

    private LinearLayout layoutPeopleList;
    private Button btnAddPerson;
    private Spinner spinnerPlacesList;
    private EditText txtAlertName;
    private Spinner spinnerWhenNotify;

    /**
     * Holds the center marker, the radius marker and the circle drawn for the selected place; the
     * save callback reads the final position and radius from here.
     */
    private EditorMarkers editorMarkers = new EditorMarkers();

    private Circle circle;
    private ArrayAdapter<String> spinnerPlacesListAdapter;
    private ArrayList<String> spinnerPlacesListList;

    MyFriendsCache friendscache;
    MyPlacesCache placescache;
    /**
     * Places in spinner order, offset by one because spinner position 0 is the prompt, so position
     * p maps to mPlist.get(p - 1).
     */
    List<MyPlace> mPlist;


    MyAlert alertToEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_alerts_editor);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        Bundle extras = this.getIntent().getExtras();
        // An existing alert is loaded only when both keys are present; otherwise the editor starts
        // with an empty alert.
        if (extras != null && extras.containsKey("alertGlobalId") && extras.containsKey("id")) {
            this.alertToEdit = MyAlert.fromIntent(extras);
        } else {
            this.alertToEdit = new MyAlert();
        }

        friendscache = new MyFriendsCache(this);
        placescache = new MyPlacesCache(this);

        spinnerWhenNotify = findViewById(R.id.spinnerWhenNotify);

        txtAlertName = findViewById(R.id.txtAlertName);
        txtAlertName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a place with id 0 or less, meaning one not yet saved, is renamed as the
                // alert name is typed.
                if (alertToEdit != null && alertToEdit.place != null && (alertToEdit.place.id <=0)) {

                    alertToEdit.place.placename = getString(R.string.my_new_place) + " " + s;
                    // The label at the current spinner position is swapped for the new name, and
                    // the adapter is notified so the dropdown shows it.
                    int selectedIndex = spinnerPlacesList.getSelectedItemPosition();
                    spinnerPlacesListList.remove(selectedIndex);
                    spinnerPlacesListList.add(selectedIndex, alertToEdit.place.placename);
                    spinnerPlacesListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        List<MyFriend> flist = friendscache.getAllFriends(true);

        layoutPeopleList = findViewById(R.id.layoutPeopleList);

        btnAddPerson = findViewById(R.id.btnAddPerson);
        btnAddPerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MyFriendsContextMenu menu = new MyFriendsContextMenu(MyAlertsEditorActivity.this, flist);
                menu.setTitle(getString(R.string.text_select_person));
                menu.setOnMyFriendContextItemSelectedListener(new MyFriendsContextMenu.MyFriendsContextItemSelectedListener() {
                    @Override
                    public void onIconContextItemSelected(MenuItem item, Object info) {

                        // The menu item id is used as an index into flist, and ids past the end of
                        // the list are ignored.
                        int friendIndex = item.getItemId();

                        if (friendIndex < flist.size()) {

                            if (personAlreadyAdded(flist.get(friendIndex))) {
                                AlertDialogHelper.showInformationMessage(MyAlertsEditorActivity.this,
                                        getString(R.string.user_alredy_selected),
                                        getString(R.string.user_alredy_selected_message));
                            } else {
                                // Both the icon row and the alert's friend list are updated, so
                                // the Save check on userids sees the new friend.
                                addPerson(flist.get(friendIndex));
                                alertToEdit.addFriend(flist.get(friendIndex));
                            }

                        }
                    }
                });

                menu.show();

            }
        });

        // Called with the same display email just before the places for that email are read.
        placescache.takeOwnershipOverEmptyRecords(MapsActivityHelper.myProfile.getDisplayEmail());

        mPlist = placescache.getAllPlaces(MapsActivityHelper.myProfile.getDisplayEmail());

        // first entry is the "select place" prompt, last one the new/unsaved place
        String plist[] = new String[mPlist.size() + 1 + 1];
        plist[0] = getString(R.string.text_select_palce);

        int counterPos = 1;

        for (MyPlace place : mPlist) {

            plist[counterPos] = place.placename;
            counterPos++;

        }

        // A new place that already has a name keeps that name as the last spinner entry. Any other
        // case gets the "create new place" entry, and a place that was missing is started at the
        // user's last known location when there is one.
        if ((alertToEdit.place != null) && alertToEdit.place.id == 0 && !alertToEdit.place.placename.isEmpty()) {

            plist[counterPos] = alertToEdit.place.placename;
            // The extra place is appended so mPlist lines up with the spinner. For example, with 3
            // saved places plist has 5 entries: the prompt, positions 1 to 3 for the saved places,
            // and position 4 for the new one.
            mPlist.add(alertToEdit.place);
        } else {

            if (alertToEdit.place == null) {
                alertToEdit.place = new MyPlace();
                if (MapsActivityHelper.myProfile != null &&
                        MapsActivityHelper.myProfile.location != null) {
                    alertToEdit.place.setLat(MapsActivityHelper.myProfile.location.getLatitude());
                    alertToEdit.place.setLon(MapsActivityHelper.myProfile.location.getLongitude());
                }

            }

            alertToEdit.place.placename = getString(R.string.create_new_place);
            plist[counterPos] = alertToEdit.place.placename;
            mPlist.add(alertToEdit.place);
        }

        spinnerPlacesList = findViewById(R.id.spinnerPlacesList);
        spinnerPlacesListList = new ArrayList<>(Arrays.asList(plist));
        spinnerPlacesListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, spinnerPlacesListList);
        spinnerPlacesList.setAdapter(spinnerPlacesListAdapter);
        spinnerPlacesList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position > 0) {
                    // Choosing an entry makes it the alert's place and redraws it; choosing the
                    // prompt clears the place.
                    alertToEdit.place = mPlist.get(position - 1);
                    showPlaceOnTheMap(alertToEdit.place);
                } else alertToEdit.place = null;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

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

                // Checks run in this order: the name must not be empty, a real place must be
                // picked, and at least one friend must be chosen.
                if (txtAlertName.getText().toString().isEmpty()) {


                    AlertDialogHelper.showInformationMessage(MyAlertsEditorActivity.this,
                            getString(R.string.alert_validation_empty_name),
                            getString(R.string.alert_validation_emmpty_name_text));

                } else if (spinnerPlacesList.getSelectedItemId() == 0) {

                    AlertDialogHelper.showInformationMessage(MyAlertsEditorActivity.this,
                            getString(R.string.select_valid_place),
                            getString(R.string.select_valid_place_message));

                } else if (alertToEdit.userids != null && !alertToEdit.userids.isEmpty()) {
                    saveChangesAndCloseActivity();
                } else {
                    AlertDialogHelper.showInformationMessage(MyAlertsEditorActivity.this,
                            getString(R.string.alert_validation_select_palce_friends),
                            getString(R.string.alert_validation_select_palce_friends_message));
                }
            }
        });


        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map is delivered later through onMapReady, after fillForm has already run below.
        mapFragment.getMapAsync(this);

        // Runs after every listener is set, so selections made here go through onItemSelected, and
        // setting the name text fires the text watcher.
        fillForm();
    }


    /**
     * A friend with no email counts as already added, so such a friend is refused with the
     * "already selected" message.
     */
    private boolean personAlreadyAdded(MyFriend friend) {
        if (friend.user_email != null) {
            return alertToEdit.containsEmail(friend.user_email);
        } else return true;
    }

    private void removePerson(MyFriend friend) {

        this.alertToEdit.removeFriend(friend);

        // the last child is the add button, so it is skipped
        for (int i = 0; i < layoutPeopleList.getChildCount() - 1; i++) {

            if (layoutPeopleList.getChildAt(i).getTag(R.string.key_user_email) != null) {
                // Rows are matched by the email stored in the view tag by addPerson, and only the
                // first match is removed.
                if (layoutPeopleList.getChildAt(i).getTag(R.string.key_user_email).toString().equals(friend.user_email)) {
                    layoutPeopleList.removeViewAt(i);
                    break;
                }
            }
        }
    }


    /**
     * Does nothing for a null friend or a friend with no email, which can happen with lookups made
     * in fillForm.
     */
    private void addPerson(final MyFriend myFriend) {

        if (myFriend != null && myFriend.user_email!= null) {

            ImageView iv = new ImageView(this);
            iv.setTag(R.string.key_user_email, myFriend.user_email);
            Drawable d = myFriend.generateDrawableForDialog(this);
            iv.setImageDrawable(d);

            Resources r = this.getResources();
            // 30 dp is converted to pixels; on a screen with density 2.0 the icon is 60 by 60 px.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics());
            iv.setLayoutParams(new LinearLayout.LayoutParams(px, px));

            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(MyAlertsEditorActivity.this);
                    builder.setTitle(R.string.remove_from_alert_question);
                    String message = getString(R.string.text_removing) + " ";
                    // The "from geofence alert" suffix is added only when a user name is present;
                    // otherwise the message ends with the email.
                    message += myFriend.user_name.isEmpty() ? myFriend.user_email : myFriend.user_name + " " + getString(R.string.from_geofence_alert);

                    builder.setMessage(message)
                            .setCancelable(false)
                            .setNegativeButton(getText(R.string.text_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // Removes both the alert's friend entry and the icon row.
                                    removePerson(myFriend);

                                    dialog.cancel();

                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
            // insert before the add button, which is the last child
            int pos = layoutPeopleList.getChildCount() - 1;
            // A remote head icon replaces the generated drawable only when the friend has one;
            // otherwise the generated drawable stays.
            if ((myFriend.fb_headicon != null) && (!myFriend.fb_headicon.isEmpty())) {

                MyFriendsHelper.loadMyFriendIconTo(this, myFriend, iv);

            }
            layoutPeopleList.addView(iv, pos);
        }

    }

    private void saveChangesAndCloseActivity() {

        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {

            @Override
            public void onSnapshotReady(Bitmap bitmap) {

                if (bitmap != null) {
                    int width = bitmap.getWidth();
                    // The snapshot is scaled to 200 px wide and keeps its aspect ratio; an 800 by
                    // 600 image becomes 200 by 150.
                    int sh = bitmap.getHeight() * 200 / width;
                    alertToEdit.place.snapshot = Bitmap.createScaledBitmap(bitmap, 200, sh, false);
                }

                // The place takes its center from the center marker, as the user may have dragged
                // it away from where it started.
                alertToEdit.place.setLat(editorMarkers.mMarkerCenter.getPosition().latitude);
                alertToEdit.place.setLon(editorMarkers.mMarkerCenter.getPosition().longitude);
                // The circle radius, which the maps library gives in meters, is divided by 1000,
                // so 1500 m is stored as 1.5.
                alertToEdit.place.setRadius(editorMarkers.circle.getRadius() / 1000);
                // A place still carrying the "create new place" label gets a name built from the
                // alert name and id 0, which marks it as new.
                if (alertToEdit.place.placename.equals(getString(R.string.create_new_place))) {

                    alertToEdit.place.placename = getString(R.string.my_new_place) + " " + txtAlertName.getText().toString();
                    alertToEdit.place.id = 0;

                }

                Intent resultIntent = new Intent();

                alertToEdit.alertname = txtAlertName.getText().toString();

                // Spinner position 0 maps to geoaction 1 and any other position maps to 2;
                // fillForm uses triggerOnEnter to map the value back.
                alertToEdit.geoaction = spinnerWhenNotify.getSelectedItemPosition() == 0 ? 1 : 2;

                alertToEdit.toIntent(resultIntent);

                setResult(RESULT_OK, resultIntent);
                finish();

            }
        };
        // Saving is asynchronous. The result is set and the activity finishes only inside the
        // snapshot callback. Before onMapReady there is no map nor markers yet, so the save is
        // kept and onMapReady runs it.
        if (mMap == null) {
            saveWhenMapReady = true;
            return;
        }
        // The snapshot also captures the drawn markers and circle, and the activity closes only
        // once the callback has run.
        mMap.snapshot(callback);


    }

    private void fillForm() {

        if (alertToEdit.place != null) {
            // A new named place is the last spinner entry, at position mPlist.size() because of
            // the prompt offset.
            if (alertToEdit.place.id == 0 && !alertToEdit.place.placename.isEmpty()) {
                spinnerPlacesList.setSelection(mPlist.size());
            } else {
                int placeCount = 0;
                for (MyPlace place : mPlist) {

                    // A saved place is found by id, and its spinner position is its list index
                    // plus one.
                    if (place.id == alertToEdit.place.id) {

                        spinnerPlacesList.setSelection(placeCount + 1);
                        break;
                    }

                    placeCount++;
                }

            }
        }


        if (alertToEdit.userids != null) {
            // The stored friend ids are separated by semicolons, and each is looked up in the
            // friends cache before its icon is added.
            for (String friendid : alertToEdit.userids.split(";")) {

                MyFriend friend = friendscache.getDisplayNameAndProfileUrl(friendid);
                addPerson(friend);

            }
        }


        if (alertToEdit.triggerOnEnter()) {
            spinnerWhenNotify.setSelection(0);
        } else {
            spinnerWhenNotify.setSelection(1);
        }

        // Setting the text fires the watcher, so a place with id 0 or less gets its label rebuilt
        // from this name here.
        txtAlertName.setText(alertToEdit.alertname == null ? "" : alertToEdit.alertname);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "OnMapReady");
        mMap = googleMap;
        // The current place is drawn before the deferred save below, so the markers that the save
        // reads already exist.
        if (alertToEdit.place != null) {
            showPlaceOnTheMap(alertToEdit.place);
        }

        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                moveSelectionTo(latLng);
            }
        });
        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                // The marker tagged "radius" only resizes the circle; dragging any other marker
                // moves the selection center first and then redraws the radius.
                if (marker.getTag().toString().equals("radius")) {
                    redrawRadius();
                } else {
                    moveSelectionTo(marker.getPosition());
                    redrawRadius();
                }

            }

            @Override
            public void onMarkerDrag(Marker marker) {
                if (marker.getTag().toString().equals("radius")) {
                    redrawRadius();
                } else {
                    moveSelectionTo(marker.getPosition());
                    redrawRadius();
                }
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                if (marker.getTag().toString().equals("radius")) {
                    redrawRadius();
                } else {
                    moveSelectionTo(marker.getPosition());
                    redrawRadius();
                }

            }
        });

        // Runs a save that was requested before the map was ready.
        if (saveWhenMapReady) {
            saveChangesAndCloseActivity();
        }
    }


    private void moveSelectionTo(LatLng latLng) {
        editorMarkers.moveSelectionTo(latLng);
    }

    private void redrawRadius() {
        editorMarkers.redrawRadius();
    }

    private void createMarkers(MyPlace place) {
        if (place == null) return;

        // New markers are made only when one of the three map objects is missing.
        if (editorMarkers.circle == null || editorMarkers.mMarkerCenter == null || editorMarkers.mMarkerRadius == null) {
            GeoHelper.createEditorMarkers(this, mMap, place, editorMarkers);
        }
    }

    private void showPlaceOnTheMap(MyPlace place) {
        if (mMap != null) {
            // Clearing the map and the marker holder first makes createMarkers build a fresh set
            // for this place.
            mMap.clear();
            editorMarkers.clear();

            createMarkers(place);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            LatLng ll = new LatLng(place.getCenterLat(), place.getCenterLon());

            // The corners lie at bearings 45 and 225 degrees, 2.4 times the circle radius from the
            // center, so the bounds frame the whole circle with margin.
            Location northEastCorner = GeoHelper.GetDestinationPoint(ll.latitude, ll.longitude, 45, place.getCircleRadius() * 2.4);
            Location southWestCorner = GeoHelper.GetDestinationPoint(ll.latitude, ll.longitude, 225, place.getCircleRadius() * 2.4);


            builder.include(ll);
            builder.include(new LatLng(northEastCorner.getLatitude(), northEastCorner.getLongitude()));
            builder.include(new LatLng(southWestCorner.getLatitude(), southWestCorner.getLongitude()));


            LatLngBounds bounds = builder.build();

            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;

            // Padding is a tenth of the screen width, so 108 px on a 1080 px wide display.
            int padding = (int) (width * 0.1);


            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
                    bounds,
                    width,
                    height,
                    padding);


            try {
                mMap.animateCamera(cu);
            } catch (IllegalStateException ise) {

                // If the bounds update throws IllegalStateException, the camera instead centers on
                // the place at zoom 12 with a 70 degree tilt.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(ll).zoom(12).tilt(70).build();

                mMap.getUiSettings().setMyLocationButtonEnabled(true);
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            }

        }
    }
}
