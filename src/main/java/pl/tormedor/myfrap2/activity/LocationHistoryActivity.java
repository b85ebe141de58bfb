/*
 * Shows one person's location history on a Google map, read from the email and optional picture
 * passed in the launching intent. Once the map is ready, a background task fetches the history.
 * The list is then turned into clustered markers that are joined by blue lines labelled with
 * distance and speed. A range seekbar picks which part of the list is shown, and an accuracy
 * filter can narrow it further. A second seekbar moves an estimated-position marker between
 * neighbouring points. The points currently shown can be shared as a GPX file or uploaded through
 * a login dialog.
 */
package pl.tormedor.myfrap2.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.util.Pair;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarFinalValueListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.ui.IconGenerator;
import com.hs.gpxparser.GPXWriter;
import com.hs.gpxparser.modal.GPX;
import com.hs.gpxparser.modal.Track;
import com.hs.gpxparser.modal.TrackSegment;
import com.hs.gpxparser.modal.Waypoint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.CircleRenderer;
import pl.tormedor.myfrap2.CustomBubbleThumbRangeSeekbar;
import pl.tormedor.myfrap2.CustomBubbleThumbSeekbar;
import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.DatesContextMenu;
import pl.tormedor.myfrap2.common.EndomondoUploader;
import pl.tormedor.myfrap2.common.GeoHelper;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsHelper;
import pl.tormedor.myfrap2.http.HttpConnectionResult;
import pl.tormedor.myfrap2.http.HttpHelper;

/**
 * Acts as the map-ready callback, the cluster renderer's callback through
 * CircleRendererImageLoaderInterface, and the receiver of the login dialog result, so all of that
 * work runs through this one activity instance.
 */
public class LocationHistoryActivity extends AppCompatActivity implements OnMapReadyCallback,GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, CircleRenderer.CircleRendererImageLoaderInterface, EndomondoLoginDialog.EndomondoLoginDialogResult {

    private static final String TAG = "LocationHistoryActivity";
    /**
     * Read from the "email" intent extra; it is lowercased and URI-encoded into the history
     * request URL, so the activity must be started with this extra before the map becomes ready.
     */
    private String mRequestedEmail;
    private GoogleMap mMap;
    private GoogleApiClient mGoogleApiClient;
    private List<MyFriend> currentFriendsList;
    /**
     * Picture decoded from the optional "bitmap" extra; when it is null, the marker icons and
     * seekbar thumbs fall back to the default head drawable.
     */
    private Bitmap bitmap;
    private ClusterManager<MyFriend> mClusterManager;
    private IconGenerator mIconGenerator;
    private ImageView mImageView;
    private int mDimension;
    private ProgressBar progressBarWorking;
    private CircleRenderer mClusterPersonRenderer;
    private CustomBubbleThumbRangeSeekbar rangeSeekbar;
    private CustomBubbleThumbSeekbar seekbarEstimatedMarkerLocation;
    private TextView txtRangeFrom;
    private TextView txtRangeTo;
    private TextView txtFilterMarkers;
    private ImageView imgEndomondo;
    private ImageView imgFilterMarkers;
    private ImageView imgEndomondoUpload;
    private ImageView imgEndomondoShare;
    private LinearLayout layoutEndomondoOptions;
    private LinearLayout layoutMarkersAccuracyOptions;
    private TextView markersAccuracyAll;
    private TextView markersAccuracy1000;
    private TextView markersAccuracy500;
    private TextView markersAccuracy100;
    /**
     * Created on the first change of the estimate seekbar and then moved and re-iconed on later
     * changes, so there is only ever one estimate marker.
     */
    private Marker currentLocationEstimateMarker = null;
    /**
     * The estimate seekbar runs this many units per history position, so a list of 10 entries
     * gives a maximum of 9 * 1000 = 9000, and the value divided by this scale gives the whole
     * step.
     */
    private int EstimatedMarkerSeekBarScale = 1000;

    /**
     * One-shot overrides set from the date picker; the next final value of the range seekbar uses
     * them in place of the thumb values and then resets both to null.
     */
    private Integer forcedMinLocation;
    private Integer forcedMaxLocation;
    /**
     * Entries that passed both the range and the accuracy filter, kept in list-index order;
     * sharing and uploading use exactly this list.
     */
    private List<MyFriend> mVisibleFriends = new ArrayList<MyFriend>();
    Context mContext;
    /**
     * Counts positioned entries inside the selected range before the accuracy filter is applied;
     * the estimate seekbar divides by this count, not by the visible count.
     */
    private int mNotFilteredMarkersByAccuracyCount = 0;
    /**
     * Lines and distance labels drawn by redrawPolylines are held here, so each redraw can remove
     * the previous set before it draws a new one.
     */
    private List<Polyline> mAllPolyLines = new ArrayList<>();
    private List<Marker> mAllMarkerDescriptions = new ArrayList<>();

    Toolbar mToolbar;
    /**
     * Stay at -1 until the range seekbar reports a value; replaceMarkers sets only the maximum, so
     * the minimum can still be -1 when the filter or the estimate seekbar runs.
     */
    private int rangeSeekbarMinValue = -1;
    private int rangeSeekbarMaxValue = -1;
    /**
     * 0 means no accuracy filter; any other value keeps only entries whose getAccuracy() is at
     * most this value.
     */
    private int currentAccuracyFilter = 0;
    /**
     * When set, the next estimate-seekbar change leaves the marker hidden; that change then clears
     * the flag again.
     */
    private boolean currentLocationEstimateMarkerForceInvisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_history);

        mContext = this;
        // Without an "email" extra, mRequestedEmail stays null, and building the request URL in
        // onMapReady then fails on toLowerCase.
        Bundle ext = getIntent().getExtras();
        if(ext != null && ext.containsKey("email")) {
            mRequestedEmail = ext.getString("email");
            if(ext.containsKey("bitmap")) {
                bitmap = MyFriendsHelper.decodeBase64(ext.getString("bitmap"));
            }
        }

        imgEndomondoShare = findViewById(R.id.imgEndomondoShare);
        imgEndomondoUpload = findViewById(R.id.imgEndomondoUpload);
        layoutEndomondoOptions = findViewById(R.id.layoutEndomondoOptions);
        layoutMarkersAccuracyOptions = findViewById(R.id.layoutMarkersAccuracyOptions);
        markersAccuracyAll = findViewById(R.id.markersAccuracyAll);
        markersAccuracy1000 = findViewById(R.id.markersAccuracy1000);
        markersAccuracy500 = findViewById(R.id.markersAccuracy500);
        markersAccuracy100 = findViewById(R.id.markersAccuracy100);
        // Each accuracy option reapplies the filter and closes the options panel; "all" shows the
        // filter icon again, while the numbered options show their own label in place of the icon.
        markersAccuracyAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterPinsByAccuracy(0);
                layoutMarkersAccuracyOptions.setVisibility(View.GONE);
                imgFilterMarkers.setVisibility(View.VISIBLE);
                txtFilterMarkers.setVisibility(View.GONE);
            }
        });
        markersAccuracy1000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterPinsByAccuracy(1000);
                layoutMarkersAccuracyOptions.setVisibility(View.GONE);
                imgFilterMarkers.setVisibility(View.GONE);
                txtFilterMarkers.setVisibility(View.VISIBLE);
                txtFilterMarkers.setText(markersAccuracy1000.getText());
            }
        });
        markersAccuracy500.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterPinsByAccuracy(500);
                layoutMarkersAccuracyOptions.setVisibility(View.GONE);
                imgFilterMarkers.setVisibility(View.GONE);
                txtFilterMarkers.setVisibility(View.VISIBLE);
                txtFilterMarkers.setText(markersAccuracy500.getText());
            }
        });
        markersAccuracy100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterPinsByAccuracy(100);
                layoutMarkersAccuracyOptions.setVisibility(View.GONE);
                imgFilterMarkers.setVisibility(View.GONE);
                txtFilterMarkers.setVisibility(View.VISIBLE);
                txtFilterMarkers.setText(markersAccuracy100.getText());
            }
        });
        imgEndomondoUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadVisiblePoints();
            }
        });
        imgEndomondoShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareVisiblePoints();
            }
        });
        // IconGenerator renders mImageView as a marker bitmap, so createMarkerIconForFriend only
        // has to swap the image drawn inside this view.
        mIconGenerator = new IconGenerator(this);
        mImageView = new ImageView(this);
        mDimension = (int) getResources().getDimension(R.dimen.custom_profile_image);
        mImageView.setLayoutParams(new ViewGroup.LayoutParams(mDimension, mDimension));
        int padding = (int) getResources().getDimension(R.dimen.custom_profile_padding);
        mImageView.setPadding(padding, padding, padding, padding);
        mIconGenerator.setContentView(mImageView);

        progressBarWorking = findViewById(R.id.progressBarWorking);
        imgEndomondo = findViewById(R.id.imgEndomondo);
        imgEndomondo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of these toggles flips a panel between GONE and VISIBLE, so a second tap
                // closes it again.
                if(layoutEndomondoOptions.getVisibility() == View.GONE) layoutEndomondoOptions.setVisibility(View.VISIBLE);
                else layoutEndomondoOptions.setVisibility(View.GONE);
            }
        });
        txtFilterMarkers = findViewById(R.id.txtFilterMarkers);
        txtFilterMarkers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(layoutMarkersAccuracyOptions.getVisibility() == View.GONE) layoutMarkersAccuracyOptions.setVisibility(View.VISIBLE);
                else layoutMarkersAccuracyOptions.setVisibility(View.GONE);
            }
        });
        imgFilterMarkers = findViewById(R.id.imgFilterMarkers);
        imgFilterMarkers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(layoutMarkersAccuracyOptions.getVisibility() == View.GONE) layoutMarkersAccuracyOptions.setVisibility(View.VISIBLE);
                else layoutMarkersAccuracyOptions.setVisibility(View.GONE);
            }
        });
        rangeSeekbar = findViewById(R.id.rangeSeekbar5);
        seekbarEstimatedMarkerLocation = findViewById(R.id.seekbarEstimatedMarkerLocation);
        txtRangeFrom = findViewById(R.id.txtRangeFrom);
        txtRangeTo = findViewById(R.id.txtRangeTo);
        // Tapping either date label opens a picker; the boolean tells the picker whether to move
        // the left or the right thumb.
        txtRangeFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatesList(txtRangeFrom, true);
            }
        });
        txtRangeTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatesList(txtRangeTo, false);
            }
        });
        // Fires while a thumb is dragged and only updates the stored values and the two date
        // labels; the markers are rebuilt in the final-value listener.
        rangeSeekbar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                rangeSeekbarMinValue = minValue.intValue();
                rangeSeekbarMaxValue = maxValue.intValue();
                final Pair<MyFriend, Marker>minF = findFriendAndMarkerByPos(minValue.intValue());
                if(minF != null) {
                    txtRangeFrom.setText(minF.first.getFormattedLocationTimestamp());
                }
                final Pair<MyFriend, Marker>maxF = findFriendAndMarkerByPos(maxValue.intValue());
                if(maxF != null) {
                    txtRangeTo.setText(maxF.first.getFormattedLocationTimestamp());
                }
            }
        });

        rangeSeekbar.setOnRangeSeekbarFinalValueListener(new OnRangeSeekbarFinalValueListener() {
            @Override
            public void finalValue(Number minValue, Number maxValue) {
                if(currentFriendsList != null) {
                    // The cluster manager is cleared first, because rebuildCluster only adds items
                    // and would otherwise leave the old range on the map.
                    mClusterManager.clearItems();
                    int min, max;
                    min = minValue.intValue();
                    max = maxValue.intValue();
                    // Indices chosen in the date picker win over the thumb values, which the
                    // seekbar may have snapped; they are cleared so that later drags are not
                    // overridden.
                    if(forcedMinLocation != null) min = forcedMinLocation;
                    if(forcedMaxLocation != null)  max = forcedMaxLocation;
                    forcedMinLocation = null;
                    forcedMaxLocation = null;
                    rebuildCluster(min, max, currentAccuracyFilter,null);
                    mClusterManager.cluster();
                }
            }
        });

        seekbarEstimatedMarkerLocation.setOnSeekbarFinalValueListener(new OnSeekbarFinalValueListener() {
            @Override
            public void finalValue(Number value) {
                // Releasing the estimate thumb hides the marker, and the flag keeps it hidden
                // through one more change event.
                if(currentLocationEstimateMarker != null) currentLocationEstimateMarker.setVisible(false);
                currentLocationEstimateMarkerForceInvisible = true;
            }
        });

        seekbarEstimatedMarkerLocation.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
            @Override
            public void valueChanged(Number value) {
                // Since mVisibleFriends is a subset of the counted entries, more than one visible
                // entry means the counter is at least 2, so counter - 1 below is never zero.
                if (mVisibleFriends != null && mVisibleFriends.size()> 1 && currentFriendsList != null) {
                    final int counter = mNotFilteredMarkersByAccuracyCount;
                    // Because the counted entries come from the list, the counter is at most the
                    // list size, so this quotient is at least 1; for example, a list of 10 with 5
                    // counted entries gives 10 / 4 = 2.
                    final int stepsBetweenMarkers = currentFriendsList.size() / (counter - 1);
                    final int stepsCount = value.intValue() / EstimatedMarkerSeekBarScale;
                    // Integer division drops any sub-step part of the value; with a value of 3500
                    // and 2 steps between markers, stepsCount is 3 and the start marker is segment
                    // 1.
                    int startIndexForPolyline = (stepsCount) / stepsBetweenMarkers;

                    Pair<MyFriend, Marker> startMarker = null;
                    Pair<MyFriend, Marker> endMarker = null;
                    LatLng startPoint = null;
                    long startTime = 0;

                    // When the range seekbar has never moved, the marker jumps straight to the
                    // entry at that position, without interpolation.
                    if(rangeSeekbarMinValue == -1) {
                        startMarker = findFriendAndMarkerByPos(stepsCount);
                        startPoint = startMarker.first.getPosition();
                        startTime = startMarker.first.getLocationDate();
                    } else {
                        // The segment is offset by the range minimum and capped at the counter, so
                        // the start and end points are two neighbouring positions inside the
                        // selected range.
                        startMarker = findFriendAndMarkerByPos(rangeSeekbarMinValue + Math.min(startIndexForPolyline,counter));
                        endMarker = findFriendAndMarkerByPos(rangeSeekbarMinValue + Math.min(startIndexForPolyline + 1,counter));
                        if(startMarker == null) return;
                        startPoint = startMarker.first.getPosition();
                        startTime = startMarker.first.getLocationDate();
                        if(endMarker != null) {
                            // interpolate linearly between the two neighbouring markers
                            int currLine = stepsBetweenMarkers * EstimatedMarkerSeekBarScale;
                            // currPos is the distance into the current segment in seekbar units;
                            // with a step of 3 and 2 steps per marker, currLine is 2000 and
                            // currPos is 3000 % 2000 = 1000, which is halfway.
                            int currPos = stepsCount * EstimatedMarkerSeekBarScale % (stepsBetweenMarkers * EstimatedMarkerSeekBarScale);
                            double lngDifLow = endMarker.first.getPosition().longitude - startMarker.first.getPosition().longitude;
                            double latDifLow = endMarker.first.getPosition().latitude - startMarker.first.getPosition().latitude;
                            long timeDifLow = endMarker.first.getLocationDate() - startMarker.first.getLocationDate();
                            double lngStep = lngDifLow / (double)currLine;
                            double latStep = latDifLow / (double)currLine;
                            // long divided by int is integer division before the value is widened
                            // to double; a 60000 ms gap over 2000 units gives 30 ms per unit, so
                            // currPos 1000 adds 30000 ms.
                            double timeStep = timeDifLow / currLine;
                            startPoint = new LatLng(startMarker.first.getPosition().latitude + (latStep * (double)currPos),startMarker.first.getPosition().longitude + (lngStep * (double)currPos));
                            startTime = (long) (startMarker.first.getLocationDate() + ((long)(currPos) * (long)(timeStep)));
                        }
                    }
                    boolean markerInaccuracyVisible = false;
                    // The icon is faded only when a filter is active and the start entry's
                    // accuracy exceeds it, which marks an estimate built on a point the filter
                    // would hide.
                    if(currentAccuracyFilter > 0 && startMarker.first.getAccuracy() > currentAccuracyFilter) markerInaccuracyVisible = true;
                    String ago = GeoHelper.generateAgo(LocationHistoryActivity.this,startTime);
                    // The marker is added lazily on the first change and then only moved, so
                    // dragging does not add new markers.
                    if(currentLocationEstimateMarker == null) {
                        currentLocationEstimateMarker = mMap.addMarker(new MarkerOptions().position(startPoint));
                    } else {
                        currentLocationEstimateMarker.setPosition(startPoint);
                    }
                    // The flag is cleared after one check, so only the first change after a thumb
                    // release keeps the marker hidden.
                    if(!currentLocationEstimateMarkerForceInvisible && currentLocationEstimateMarker != null) {
                        currentLocationEstimateMarker.setVisible(true);
                    }
                    currentLocationEstimateMarkerForceInvisible = false;
                    Bitmap iconBitmap = createMarkerIconForFriend(markerInaccuracyVisible);
                    currentLocationEstimateMarker.setIcon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
                    Date dd = new Date(startTime);
                    currentLocationEstimateMarker.setTitle(MyFriend.df.format(dd));

                    String accuracyTxt = startMarker.first.getAccuracyFormatted();
                    String markerTxt = ago;
                    if(!accuracyTxt.isEmpty()) markerTxt = markerTxt + " ," + accuracyTxt;
                    currentLocationEstimateMarker.setSnippet(markerTxt);
                    // Hiding and then showing the info window makes it draw again with the new
                    // title and snippet set just above.
                    currentLocationEstimateMarker.hideInfoWindow();
                    currentLocationEstimateMarker.showInfoWindow();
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
        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Map setup, cluster creation and the history download all continue in onMapReady once the
        // map is available.
        mapFragment.getMapAsync(this);
    }

    private void filterPinsByAccuracy(int accuracy) {
        currentAccuracyFilter = accuracy;
        // Before the map is ready there is nothing to filter; loading the history applies the filter.
        if(mClusterManager == null) return;
        mClusterManager.clearItems();
        rebuildCluster(rangeSeekbarMinValue, rangeSeekbarMaxValue, currentAccuracyFilter,null);
        mClusterManager.cluster();
    }

    private void shareVisiblePoints() {
        // With nothing visible, an information message is shown in place of the confirmation
        // dialog.
        if(mVisibleFriends.size() == 0) {
            AlertDialogHelper.showInformationMessage(this,getString(R.string.no_data_upload),getString(R.string.no_data_upload_message));
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.endomondo_share);
        // The message names the timestamps of the last and the first visible entries, in that
        // order, which are the two ends of the visible list.
        builder.setMessage(getString(R.string.endomondo_share_msg1) + " " + mVisibleFriends.get(mVisibleFriends.size()-1).getFormattedLocationTimestamp() + " " + getString(R.string.text_and) +
                " " + mVisibleFriends.get(0).getFormattedLocationTimestamp() + " " + getString(R.string.endomondo_share_msg2))
                .setCancelable(false)
                .setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener () {
                    public void onClick(final DialogInterface dialog, final int id) {
                        processVisiblePointsShare();
                    }
                })
                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void processVisiblePointsShare() {
        String filesDir = mContext.getFilesDir().toString();
        // The description repeats the range shown in the confirmation dialog, using the last and
        // first visible timestamps.
        String description = "MyFrap! track points between:" + mVisibleFriends.get(mVisibleFriends.size()-1).getFormattedLocationTimestamp() + " and " + mVisibleFriends.get(0).getFormattedLocationTimestamp();

        GPX gpx = new GPX();
        Track track = new Track();
        track.setName("MyFrap! track");
        track.setComment(description);
        track.setDescription(description);
        TrackSegment trackSegment = new TrackSegment();
        // One track with one segment takes every visible entry that has a position, in
        // mVisibleFriends order; entries without a position are left out of the file.
        for (MyFriend friend : mVisibleFriends) {
            if(friend.getPosition() != null) {
                Waypoint point = new Waypoint(friend.getPosition().latitude, friend.getPosition().longitude);
                // Entries without a location date fall back to their report date for the waypoint
                // time.
                if (friend.getLocationDate() == null) {
                    point.setTime(new Date(friend.reportdate));
                } else {
                    point.setTime(new Date(friend.getLocationDate()));
                }
                point.setName("MyFrap! track");
                trackSegment.addWaypoint(point);
            }
        }
        track.addTrackSegment(trackSegment);
        gpx.addTrack(track);
        GPXWriter gpxWriter = new GPXWriter();
        FileOutputStream fos = null;
        try {
            // The file is written to app-private storage under a fixed name, so each share
            // replaces the previous file; write errors are only printed, and the share still goes
            // ahead.
            fos = mContext.openFileOutput("mytack.gpx", Context.MODE_PRIVATE);

            gpxWriter.writeGPX(gpx, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        File newFile = new File(mContext.getFilesDir(), "mytack.gpx");
        // FileProvider turns the private file into a content URI with the given authority, so the
        // receiving app can read it without direct file access.
        Uri uri = FileProvider.getUriForFile(mContext,
                        "pl.tormedor.myfrap2",
                        newFile);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The chooser lists apps that accept this MIME type and the EXTRA_STREAM attachment.
        sendIntent.setType("*/gpx+xml");
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        mContext.startActivity(Intent.createChooser(sendIntent, "Share GPX file"));
    }

    private void uploadVisiblePoints() {
        if(mVisibleFriends.size() == 0) {
            AlertDialogHelper.showInformationMessage(this,getString(R.string.no_data_upload),getString(R.string.no_data_upload_message));
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.endomondo_upload);
        builder.setMessage(getString(R.string.endomondo_upload_msg1) + " " + mVisibleFriends.get(mVisibleFriends.size()-1).getFormattedLocationTimestamp() + " " + getString(R.string.text_and) +
                    " " + mVisibleFriends.get(0).getFormattedLocationTimestamp() + " " + getString(R.string.endomondo_upload_msg2))
                .setCancelable(false)
                .setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener () {
                    public void onClick(final DialogInterface dialog, final int id) {
                        processVisiblePointsUpload();
                    }
                })
                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void processVisiblePointsUpload() {
        // The upload itself starts in endomondoPasswordsMatch, after the login dialog reports back
        // to this activity.
        new EndomondoLoginDialog(this,this).show();
    }

    private void showDatesList(TextView txtToChange, final boolean isLeft) {
        if(currentFriendsList == null) return;
        // The dates are added in reverse list order, so the menu item at index i stands for
        // seekbar position i, which is list entry size - 1 - i.
        List<Date> tmpListOfDates = new ArrayList<Date>(currentFriendsList.size());
        for(int i = currentFriendsList.size()-1;i>=0;i--) {
            tmpListOfDates.add(new Date(currentFriendsList.get(i).getLocationDate()));
        }
        final DatesContextMenu datesContextMenu = new DatesContextMenu(this,tmpListOfDates);
        datesContextMenu.setTitle(getString(R.string.select_date));
        datesContextMenu.setOnDatesContextItemSelectedListener(new DatesContextMenu.DatesContextItemSelectedListener() {
            @Override
            public void onIconContextItemSelected(final MenuItem item, final Object info) {
                // The item id is treated as the seekbar position; ids outside the list are
                // ignored.
                int index = item.getItemId();
                if(index < currentFriendsList.size()) {
                    if(isLeft) {
                        forcedMinLocation = index;
                        // Each thumb is moved only if its seekbar is enabled, which replaceMarkers
                        // allows only for lists of more than one entry; the estimate seekbar is
                        // scaled by the same factor as its range.
                        if(rangeSeekbar.isEnabled()) rangeSeekbar.setCurrentMinValue(index);
                        if(seekbarEstimatedMarkerLocation.isEnabled())  seekbarEstimatedMarkerLocation.setCurrentMinValue(index * EstimatedMarkerSeekBarScale);
                    } else {
                        forcedMaxLocation = index;
                        if(rangeSeekbar.isEnabled()) rangeSeekbar.setCurrentMaxValue(index);
                        if(seekbarEstimatedMarkerLocation.isEnabled()) seekbarEstimatedMarkerLocation.setCurrentMaxValue(index * EstimatedMarkerSeekBarScale);
                    }
                }
            }
        });
        datesContextMenu.show();
    }

    private Pair<MyFriend, Marker> findFriendAndMarkerByPos(int pos) {
        if(currentFriendsList != null && currentFriendsList.size() > pos) {
            // Positions are counted from the end of the list, so position 0 is the last entry; in
            // a list of 10, position 3 is index 6. The marker half of the pair is always null.
            MyFriend friend = currentFriendsList.get(currentFriendsList.size() - pos - 1);
            if (friend == null) {
                return null;
            }
            return new Pair<>(friend,null);
        }
        return null;
    }

    private Bitmap adjustOpacity(Bitmap bitmap, int opacity)
    {
        // Drawing needs a mutable bitmap, so an immutable source is copied as ARGB_8888 and left
        // unchanged.
        Bitmap mutableBitmap = bitmap.isMutable()
                ? bitmap
                : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);
        // Only the alpha byte is set; with DST_IN, each existing pixel's alpha is scaled by
        // opacity/255, so 10 keeps about 4% of the original alpha.
        int colour = (opacity & 0xFF) << 24;
        // DST_IN keeps the bitmap's colours and takes only the alpha from the drawn colour.
        canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
        return mutableBitmap;
    }

    public Bitmap createMarkerIconForFriend(boolean faded) {
        Bitmap markerIcon = null;
        // Without a picture, the default head drawable is placed in the icon view and the faded
        // flag has no effect.
        if(bitmap == null) {
            mImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_account_circle_head_36dp));
        } else {
            Bitmap croppedBitmap = MyFriendsHelper.getCroppedBitmap(bitmap);
            markerIcon = croppedBitmap;
            if(faded) {
                // The faded icon is the cropped picture with its alpha scaled down to 10 of 255.
                markerIcon = adjustOpacity(markerIcon, 10);
                mImageView.setImageBitmap(markerIcon);
            } else {
                mImageView.setImageBitmap(croppedBitmap);
            }
        }

        // makeIcon renders whatever image was just placed into mImageView, so the returned bitmap
        // follows the branch taken above.
        return mIconGenerator.makeIcon();
    }

    private Bitmap loadPersonIcon() {
        Bitmap personIcon = null;
        if(bitmap == null) {
            // Both branches scale to 96 by 96 before cropping, so the person icon has the same
            // size with or without a picture.
            personIcon = MyFriendsHelper.getCroppedBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_account_circle_head_24dp), 96, 96, true));
        } else {
            Bitmap tmp = Bitmap.createScaledBitmap(bitmap, 96, 96, true);
            personIcon = MyFriendsHelper.getCroppedBitmap(tmp);
        }

        return personIcon;
    }

    private void updateUI(boolean isWorking) {
        if(isWorking) progressBarWorking.setVisibility(View.VISIBLE);
        else progressBarWorking.setVisibility(View.GONE);
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Connection suspended");
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void peopleClusterChanged(Set<? extends Cluster<MyFriend>> clusters) {
        // Each new set of clusters from the renderer callback redraws the connecting lines and
        // labels.
        redrawPolylines(clusters);
    }

    @Override
    public void loadMarkerIcon(String url, final Cluster<MyFriend> cluster,boolean isAccured) {

    }

    private void redrawPolylines(Set<? extends Cluster<MyFriend>> clusters) {
        // The previous lines and labels are removed from the map before the lists are cleared, so
        // no stale overlays remain.
        for (Polyline poly : mAllPolyLines) {
            poly.remove();
        }
        for(Marker mark : mAllMarkerDescriptions) {
            mark.remove();
        }
        mAllPolyLines.clear();
        mAllMarkerDescriptions.clear();
        // The TreeMap orders clusters by their newest location date, ascending, so lines follow
        // time order; two clusters sharing a newest date keep only the last one put.
        Map<Long, Cluster<MyFriend>> clustersByLatestDate = new TreeMap<>();

        for (Cluster<MyFriend> cluster : clusters) {
            long latestDate = 0;
            for(MyFriend f : cluster.getItems()) {
                latestDate = Math.max(latestDate,f.getLocationDate());
            }
            // A cluster's key is the maximum location date among its items, starting from 0.
            clustersByLatestDate.put(latestDate,cluster);
        }
        GeoHelper.SpeedUnit prefferedSpeedUnit = GeoHelper.getPrefferedSpeedUnit(this);
        GeoHelper.DistanceUnit prefferedDistanceUnit = GeoHelper.getPrefferedDistanceUnit(this);
        Long lastDate = null;
        Cluster<MyFriend> lastCluster = null;
        for(Long dt : clustersByLatestDate.keySet()) {
            Cluster<MyFriend> cluster = clustersByLatestDate.get(dt);
            Log.d(TAG,dt + " cluster: " + cluster.getSize());

            // The first cluster in time order only sets lastCluster; each later cluster is joined
            // to the one before it.
            if(lastCluster != null) {
                PolylineOptions opt = new PolylineOptions().add(new LatLng(lastCluster.getPosition().latitude,lastCluster.getPosition().longitude),
                        new LatLng(cluster.getPosition().latitude,cluster.getPosition().longitude))
                        .width(3)
                        .color(Color.BLUE);

                Polyline line = mMap.addPolyline(opt);
                mAllPolyLines.add(line);
                float[] results = new float[1];
                Location.distanceBetween(lastCluster.getPosition().latitude,lastCluster.getPosition().longitude,
                        cluster.getPosition().latitude,cluster.getPosition().longitude,results);
                // Labels are added only for gaps longer than 50 metres, as measured by
                // Location.distanceBetween.
                if(results[0] > 50) {
                    // The label sits at the plain average of the two latitudes and the two
                    // longitudes.
                    double midLat = (lastCluster.getPosition().latitude + cluster.getPosition().latitude) / 2d;
                    double midLng = (lastCluster.getPosition().longitude + cluster.getPosition().longitude) / 2d;
                    // The speed uses the two clusters' newest dates as the time span, in the
                    // preferred speed unit.
                    double speed = GeoHelper.getSpeed(lastCluster.getPosition(),lastDate,cluster.getPosition(),dt,prefferedSpeedUnit);
                    BitmapDescriptor icon = GeoHelper.createPureTextIcon(this,(int)GeoHelper.convertMetersToUnit(results[0],prefferedDistanceUnit) + GeoHelper.getDistanceUnitText(prefferedDistanceUnit) + ", " + speed + " " + GeoHelper.getSpeedUnitText(prefferedSpeedUnit), true);
                    Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(midLat,midLng)).icon(icon));
                    mAllMarkerDescriptions.add(marker);
                }
            }
            lastCluster = clustersByLatestDate.get(dt);
            lastDate = dt;
        }
    }

    @Override
    public void endomondoPasswordsMatch(boolean isOK, String password, String login, boolean rememberCredentials) {
        // A false result from the dialog does nothing; otherwise the remember flag is stored, and
        // the stored login and password are blanked when remembering is off.
        if(isOK) {
            SharedPreferences.Editor settings = getSharedPreferences("endomondo_settings", Context.MODE_PRIVATE).edit();
            settings.putBoolean("rememberMe", rememberCredentials);
            if (rememberCredentials) {
                settings.putString("password", password);
                settings.putString("login", login);
            } else {
                settings.putString("password", "");
                settings.putString("login", "");
            }
            // commit writes synchronously on the main thread before the upload task starts.
            settings.commit();
            String uid = LocalConfiguration.getUniqueDeviceUIDWithoutControlSum(getContentResolver(),this);
            // The uploader gets the same visible entries that the confirmation dialog described,
            // together with a device UID without its check sum.
            new EndomondoUploader(this, uid, login, password,mVisibleFriends).execute();
        }
    }

    /**
     * Inner task that downloads the history list off the main thread and passes it to
     * replaceMarkers on the main thread.
     */
    class LocationHistoryRequestAsync extends AsyncTask<String, Void, List<MyFriend>> {
        private final String androidID;
        private final String urlStr;
        private Boolean showLastGPS;

        public LocationHistoryRequestAsync(String androidID) {
            super();
            this.androidID = androidID;
            // The email is lowercased and URI-encoded as a query parameter, after the device id in
            // the path.
            urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/lochistory/" + androidID + "?" + "email" + "=" + Uri.encode(mRequestedEmail.toLowerCase());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            updateUI(true);
            SharedPreferences settings = getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
            // Read on the main thread before the download starts; it is passed to
            // MyFriend.fromJson for every entry, and it defaults to true.
            showLastGPS = settings.getBoolean("showLastGPS", true);

        }

        @Override
        protected List<MyFriend> doInBackground(String... strings) {
            List<MyFriend> result = new ArrayList<MyFriend>();
            HttpConnectionResult connectionResult = HttpHelper.openHttpsConnection(urlStr);
            // A 401 response is handed to the connection result's own handling before the body is
            // read.
            connectionResult.processUnauthorized(LocationHistoryActivity.this);
            String strRes = HttpHelper.readFromHttpStandardOutput(connectionResult.is);
            try {
                JSONObject json = new JSONObject(strRes);
                // Each element of "hits" becomes a MyFriend; null results are skipped, and a JSON
                // error keeps the entries parsed up to that point.
                JSONArray jsonArray = json.getJSONArray("hits");
                if(jsonArray != null) {
                    for(int loop = 0; loop < jsonArray.length(); loop++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(loop);
                        MyFriend myFriend = MyFriend.fromJson(jsonObject, showLastGPS, false);
                        if (myFriend != null) result.add(myFriend);
                    }
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<MyFriend> result) {
            super.onPostExecute(result);
            updateUI(false);
            // Runs on the main thread, so the map and the seekbars can be changed directly.
            replaceMarkers(result);
        }
    }

    private void replaceMarkers(List<MyFriend> result) {
        // Clearing the map removes every marker and polyline, including the cluster markers and
        // line overlays from an earlier load.
        mMap.clear();
        // The old list object is emptied before the field is pointed at the new result.
        if(currentFriendsList != null && !currentFriendsList.isEmpty()) currentFriendsList.clear();
        currentFriendsList = result;

        // The range seekbar covers positions 0 to size - 1, with the maximum thumb at the end; the
        // estimate seekbar covers the same span times the scale, so 5 entries give 0 to 4000.
        if(result.size() > 1) {
            rangeSeekbar.setMaxValue(result.size() - 1);
            rangeSeekbar.setCurrentMaxValue(result.size() - 1);
            rangeSeekbar.setEnabled(true);
            rangeSeekbarMaxValue = result.size() - 1;
            seekbarEstimatedMarkerLocation.setMaxValue((result.size() - 1) * EstimatedMarkerSeekBarScale);
            seekbarEstimatedMarkerLocation.setEnabled(true);
        } else {
            // With zero or one entry, both seekbars are disabled with a maximum of 0, and the date
            // picker then leaves their thumbs untouched.
            rangeSeekbar.setMaxValue(0);
            rangeSeekbar.setEnabled(false);
            rangeSeekbarMaxValue = 0;
            seekbarEstimatedMarkerLocation.setMaxValue(0);
            seekbarEstimatedMarkerLocation.setEnabled(false);
        }

        // The same 79 by 79 person icon is used for every thumb state of both seekbars.
        Bitmap tmpThumb = Bitmap.createScaledBitmap(createMarkerIconForFriend(false), 79, 79, true);
        rangeSeekbar.setLeftThumbBitmap(tmpThumb);
        rangeSeekbar.setRightThumbBitmap(tmpThumb);
        rangeSeekbar.setLeftThumbHighlightBitmap(tmpThumb);
        rangeSeekbar.setRightThumbHighlightBitmap(tmpThumb);
        rangeSeekbar.invalidate();

        seekbarEstimatedMarkerLocation.setThumbBitmap(tmpThumb);
        seekbarEstimatedMarkerLocation.setThumbHighlightBitmap(tmpThumb);
        seekbarEstimatedMarkerLocation.invalidate();

        if(result.size() == 0) {
            // A dialog is shown only while the activity is not finishing; otherwise a toast
            // carries the message.
            if(!isFinishing())
                AlertDialogHelper.showInformationMessage(this,getString(R.string.no_history),getString(R.string.no_history_message));
            else {
                Toast.makeText(this, getString(R.string.no_history_message), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // The "from" label shows the last list entry and the "to" label the first, matching
        // position 0 and position size - 1.
        txtRangeFrom.setText(result.get(result.size()-1).getFormattedLocationTimestamp());
        txtRangeTo.setText(result.get(0).getFormattedLocationTimestamp());
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        try {
           // The builder collects every positioned entry in range, including those the accuracy
           // filter hides, so the camera frames the whole selected range.
           rebuildCluster(rangeSeekbar.getSelectedMinValue().intValue(), rangeSeekbar.getSelectedMaxValue().intValue(),currentAccuracyFilter,builder);
            // build throws IllegalStateException when no point was included, for example when no
            // entry has a position; the catch below then skips the camera move.
            LatLngBounds bounds = builder.build();

            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            // For a 1080 px wide screen, the padding is 216 px on each side.
            int padding = (int) (width * 0.20); // offset from edges of the map 20% of screen width

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
            mMap.animateCamera(cu);
        }
        catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    private void rebuildCluster(int currMin, int currMax, int desiredAccuracy, LatLngBounds.Builder builderForCamera) {
        // Nothing can be built before the history has loaded.
        if(currentFriendsList == null) return;

        Log.d(TAG,"rebuildCluster:" + currMin + " - " + currMax);
        // seekbar positions are counted from the end of the list
        int endIndex = currentFriendsList.size() - currMin;
        // For a list of 10 with min 2 and max 5, endIndex is 8 and startIndex is 5, and the loop
        // below covers indices 4 to 7, which are positions 5 to 2.
        int startIndex = currentFriendsList.size() - currMax;
        // A -1 minimum resets the start to 0, and a -1 maximum sets the end to the list size; loop
        // indices outside the list are dropped by the bounds check below.
        if(currMin < 0) startIndex = 0;
        if(currMax < 0) endIndex = currentFriendsList.size();
        mVisibleFriends.clear();
        mNotFilteredMarkersByAccuracyCount = 0;
        // Starting at startIndex - 1 makes the range include the entry at the maximum position, at
        // index size - max - 1.
        for(int loop = startIndex - 1; loop < endIndex; loop++) {
            if(loop >= 0 && loop < currentFriendsList.size()) {
                MyFriend f = currentFriendsList.get(loop);
                if (f.getPosition() != null) {
                    // Every entry in range gets the current picture, so the cluster renderer can
                    // draw it.
                    f.setBitmap(bitmap);
                    // A 0 filter accepts every entry; otherwise the entry's accuracy must be no
                    // greater than the filter value.
                    if (desiredAccuracy == 0 || desiredAccuracy > 0 && f.getAccuracy() <= desiredAccuracy) {
                        mClusterManager.addItem(f);
                        mVisibleFriends.add(f);
                    }
                    // The count includes entries that fail the accuracy check, so the estimate
                    // seekbar spacing depends on the range, not on the filter.
                    mNotFilteredMarkersByAccuracyCount++;
                    if(builderForCamera != null) builderForCamera.include(f.getPosition());
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG,"OnMapReady");
        mMap = googleMap;

        // The cluster manager and the renderer exist only from this point; filterPinsByAccuracy
        // and rebuildCluster depend on them.
        mClusterManager = new ClusterManager<MyFriend>(this, mMap);
        mClusterPersonRenderer = new CircleRenderer(this,mMap,mClusterManager,this);
        mClusterManager.setRenderer(mClusterPersonRenderer);
        mClusterManager.setOnClusterClickListener(
                new ClusterManager.OnClusterClickListener<MyFriend>() {

                    @Override
                    public boolean onClusterClick(Cluster<MyFriend> cluster) {
                        // Returning true consumes cluster clicks, so the map does nothing further
                        // on them.
                        return true;
                    }
                });
        mClusterManager.setOnClusterItemClickListener(
                new ClusterManager.OnClusterItemClickListener<MyFriend>() {

                    @Override
                    public boolean onClusterItemClick(MyFriend item) {
                        Toast.makeText(LocationHistoryActivity.this,item.generateMArkerTitle2(LocationHistoryActivity.this,true),Toast.LENGTH_SHORT).show();
                        // Returning false lets the map go on with its default marker-click
                        // handling after the toast.
                        return false;
                    }

                });

        // The map's camera-idle, marker and info-window events are handed to the cluster manager,
        // so it can recluster and dispatch item clicks.
        mMap.setOnCameraIdleListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setOnInfoWindowClickListener(mClusterManager);
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                Log.d("Camera position change" + "", cameraPosition + "");

            }
        });
        String uid = LocalConfiguration.getUniqueDeviceUID(getContentResolver(),this);
        // The history is requested only after the map and cluster manager exist, because
        // replaceMarkers uses both when the task finishes.
        new LocationHistoryRequestAsync(uid).execute();
    }
}
