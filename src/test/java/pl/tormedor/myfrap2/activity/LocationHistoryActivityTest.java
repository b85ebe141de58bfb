/*
 * Robolectric tests for LocationHistoryActivity, showing Bob's track to Alice after she has added
 * him. setUp creates both accounts on a fresh backend with Bob signed in last, so fixes reported
 * before open are Bob's. open then signs Alice in, starts the activity with the "email" extra and
 * waits until the map is ready and the progress bar is gone. The tests expect one polyline per
 * pair of consecutive shown fixes, and use that count to check the accuracy filter and the range
 * choice. They then check the GPX file, the share intent and the Endomondo upload sent to the
 * backend replacement.
 */
package pl.tormedor.myfrap2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.tormedor.myfrap2.activity.ListScreensSupport.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pl.tormedor.myfrap2.AppTestSupport;
import pl.tormedor.myfrap2.BackendReplacement;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.MyFriend;

/** C9: a friend's location history, opened from the friend's menu with the "email" extra. */
@RunWith(RobolectricTestRunner.class)
public class LocationHistoryActivityTest {
    /**
     * Base time in epoch milliseconds; the fixes are 600 000 ms (ten minutes) apart.
     */
    static final long T0 = 1_700_000_000_000L;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshBackendAndPhone();
        account("Alice", "alice@example.com");
        account("Bob", "bob@example.com");
    }

    private static LocationHistoryActivity open(GoogleMap[] map) throws Exception {
        signInAs("alice@example.com");
        adds("bob@example.com");
        Intent intent = new Intent(ctx(), LocationHistoryActivity.class).putExtra("email", "bob@example.com");
        LocationHistoryActivity a = Robolectric.buildActivity(LocationHistoryActivity.class, intent).setup().get();
        // Asserts that setup() laid the range bar out before the test relies on it.
        assertTrue("range bar laid out", a.findViewById(R.id.rangeSeekbar5).getWidth() > 0);
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Loading runs asynchronously; the progress bar turning GONE marks the end of the history
        // load.
        AppTestSupport.waitFor(() -> map[0] != null && a.findViewById(R.id.progressBarWorking).getVisibility() == View.GONE);
        return a;
    }

    private static String text(LocationHistoryActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void drawsTheTrackFiltersItAndSharesItAsGpx() throws Exception {
        // fixes 13 m apart: wider gaps get distance labels, which Robolectric's Paint (text size 0) cannot draw
        reportsPosition(52.2000, 21.0000, 10f, T0);
        // The middle fix has 800 m accuracy, so the 100 m filter hides it.
        reportsPosition(52.2001, 21.0001, 800f, T0 + 600_000);
        reportsPosition(52.2002, 21.0002, 10f, T0 + 1_200_000);
        GoogleMap[] map = new GoogleMap[1];
        LocationHistoryActivity a = open(map);
        // Three fixes are drawn as two polylines, and the range labels show the times of the first
        // and last fix.
        AppTestSupport.waitFor(() -> map[0].getPolylines().size() == 2);
        assertEquals(MyFriend.df.format(T0), text(a, R.id.txtRangeFrom));
        assertEquals(MyFriend.df.format(T0 + 1_200_000), text(a, R.id.txtRangeTo));

        a.findViewById(R.id.imgFilterMarkers).performClick();
        a.findViewById(R.id.markersAccuracy100).performClick();
        // With the 800 m fix hidden, only the first and last fixes remain, giving one polyline;
        // choosing all brings back two.
        AppTestSupport.waitFor(() -> map[0].getPolylines().size() == 1);
        assertEquals(text(a, R.id.markersAccuracy100), text(a, R.id.txtFilterMarkers));
        a.findViewById(R.id.txtFilterMarkers).performClick();
        a.findViewById(R.id.markersAccuracyAll).performClick();
        AppTestSupport.waitFor(() -> map[0].getPolylines().size() == 2);

        long dragged = System.currentTimeMillis() + 400; // loading set the range bar by a drag of timed touches (200 ms)
        AppTestSupport.waitFor(() -> System.currentTimeMillis() > dragged);
        a.findViewById(R.id.txtRangeFrom).performClick();
        // Index 1 is the second fix's date, so the range starts at T0 + 600 000 and only the last
        // two fixes, one polyline, remain.
        choose(1); // DatesContextMenu lists the dates oldest first
        AppTestSupport.waitFor(() -> map[0].getPolylines().size() == 1);
        assertEquals(MyFriend.df.format(T0 + 600_000), text(a, R.id.txtRangeFrom));

        a.findViewById(R.id.imgEndomondo).performClick();
        a.findViewById(R.id.imgEndomondoShare).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // The share goes out as a chooser whose EXTRA_INTENT holds a stream URI from the app's own
        // provider.
        Intent shared = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).toString().startsWith("content://pl.tormedor.myfrap2/"));
        String gpx = new String(Files.readAllBytes(new File(a.getFilesDir(), "mytack.gpx").toPath()), "UTF-8");
        // The file holds only the shown range: two "<trkpt" occurrences split the text into three
        // pieces, so the count is 2.
        assertEquals(2, gpx.split("<trkpt").length - 1);
        assertTrue(gpx.contains("lat=\"52.2001\""));

        // Endomondo upload (the backend replacement stands in for Endomondo): a wrong password is refused, the credentials are kept
        put("/stub/endomondo-user", new JSONObject().put("email", "bob@example.com").put("password", "pw&1"));
        // The account put to /stub/endomondo-user above is what both logins are checked against.
        a.findViewById(R.id.imgEndomondoUpload).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.txtLogin)).setText("bob@example.com");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("wrong");
        login.findViewById(R.id.chkRememberMe).performClick();
        login.findViewById(R.id.btnSubmit).performClick();
        // Remember-me stores the login even though that password is then refused.
        assertEquals("bob@example.com", a.getSharedPreferences("endomondo_settings", Context.MODE_PRIVATE).getString("login", ""));
        AppTestSupport.waitFor(() -> a.getString(R.string.wrong_login_password_message).equals(lastMessage()));
        // the right password: the visible track (oldest first, start/stop marked) becomes a workout
        a.findViewById(R.id.imgEndomondoUpload).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.txtPassword)).setText("pw&1");
        login.findViewById(R.id.btnSubmit).performClick();
        AppTestSupport.waitFor(() -> a.getString(R.string.endomondo_success_message).equals(lastMessage()));
        JSONArray workouts = BackendReplacement.get("/stub/endomondo-workouts").getJSONArray("hits");
        assertEquals(1, workouts.length());
        // The two points span T0 + 600 000 to T0 + 1 200 000, the first marked "2" and the last
        // "3", and both timediff and duration are 1 200 000 − 600 000 = 600 000 ms.
        JSONArray points = workouts.getJSONObject(0).getJSONArray("points");
        assertEquals(2, points.length());
        assertEquals(52.2001, points.getJSONObject(0).getDouble("lat"), 1e-9);
        assertEquals("2", points.getJSONObject(0).getString("instruction"));
        assertEquals(21.0002, points.getJSONObject(1).getDouble("lon"), 1e-9);
        assertEquals("3", points.getJSONObject(1).getString("instruction"));
        assertEquals(600000, points.getJSONObject(1).getLong("timediff"));
        assertEquals("600000", workouts.getJSONObject(0).getString("duration"));
    }

    @Test
    public void aFilterTappedBeforeTheMapIsReadyAppliesOnceTheTrackLoadsInPhotoMarkers() throws Exception {
        reportsPosition(52.2000, 21.0000, 10f, T0);
        reportsPosition(52.2001, 21.0001, 800f, T0 + 600_000);
        reportsPosition(52.2002, 21.0002, 10f, T0 + 1_200_000);
        signInAs("alice@example.com");
        adds("bob@example.com");
        // Only create() has run, so the filter is chosen before the map exists; start, resume and
        // visible follow.
        ActivityController<LocationHistoryActivity> c = Robolectric.buildActivity(LocationHistoryActivity.class,
                new Intent(ctx(), LocationHistoryActivity.class).putExtra("email", "bob@example.com")).create();
        c.get().findViewById(R.id.imgFilterMarkers).performClick();
        c.get().findViewById(R.id.markersAccuracy100).performClick(); // the map is not ready yet
        LocationHistoryActivity a = c.start().resume().visible().get();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // One polyline shows the 100 m filter was applied to the loaded track, and the wait also
        // covers the markers being drawn.
        AppTestSupport.waitFor(() -> map[0] != null && map[0].getPolylines().size() == 1 && !map[0].getMarkers().isEmpty());
        assertEquals(text(a, R.id.markersAccuracy100), text(a, R.id.txtFilterMarkers));
        // each fix is drawn as the friend's photo with the badge of its provider (gps)
        for (Marker m : map[0].getMarkers())
            assertTrue(shadowOf(m.getIcon().getBitmap()).getDescription().contains("gps_satelite_top_right"));
    }

    @Test
    public void aFriendWithoutHistoryShowsNoHistoryAndHasNothingToShare() throws Exception {
        // No fixes were reported for Bob, so loading ends with the no-history message, and both
        // share and upload are refused with the no-data message.
        LocationHistoryActivity a = open(new GoogleMap[1]);
        assertEquals(a.getString(R.string.no_history_message), lastMessage());
        a.findViewById(R.id.imgEndomondoShare).performClick();
        assertEquals(a.getString(R.string.no_data_upload_message), lastMessage());
        a.findViewById(R.id.imgEndomondoUpload).performClick();
        assertEquals(a.getString(R.string.no_data_upload_message), lastMessage());
    }
}
