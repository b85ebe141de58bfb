/*
 * Robolectric tests that drive MapsActivity from launch onward and check what the user would see:
 * map markers, circles, polygons, polylines and camera, the drawer and toolbar effects, dialogs
 * and started activities. They seed users, friend links and positions through the app's own HTTP
 * helper and push positions through PushAndSmsTest. The static helpers at the end are shared with
 * MapsActivityDrawerTest: friend and me sign users in and link them, put sends a PUT with the
 * current session and requires success, launch and mapOf build the screen and obtain its
 * GoogleMap, drawer and toolbar tap menu entries and wait once, and startedActivity and
 * startedForResult consume Robolectric's queue of started intents. Most tests seed the backend
 * before launch, so the screen's first load finds the data.
 */
package pl.tormedor.myfrap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import pl.tormedor.myfrap2.activity.DeviceContextMenuDialog;
import pl.tormedor.myfrap2.activity.HowToStartActivity;
import pl.tormedor.myfrap2.activity.RideWithMeNotificationWindow;
import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.GeoHelper;
import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.common.MyCommandServiceTaskResult;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsHelper;
import pl.tormedor.myfrap2.common.MyPlace;
import pl.tormedor.myfrap2.common.RegisterResult;
import pl.tormedor.myfrap2.helpers.SettingsHelper;
import pl.tormedor.myfrap2.http.HttpHelper;

/** The map screen as it starts (jobs A1, A6, B1, B2, B5, B8, B10), against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @Before
    public void setUp() throws Exception {
        // Each test begins with an empty backend and phone state.
        AppTestSupport.freshBackendAndPhone();
    }

    @Test
    public void launchWithoutSessionOpensSignInAndTheSignedInAccountGetsItsFriends() throws Exception {
        friend("Bob Builder", "bob@example.com", 52.23, 21.01);
        // Leaves the phone without a signed-in account; permissions are granted directly because
        // me() is not called before launch here.
        MapsActivityHelper.myProfile.resetToMysteryPerson(AppTestSupport.context());
        grantPermissions();
        MapsActivity activity = launch();
        GoogleMap map = mapOf(activity);
        ShadowActivity.IntentForResult signIn = startedForResult(activity, SignInActivity.class);
        // Without a session the screen starts SignInActivity for a result, and the test expects
        // request code 9022.
        assertEquals(9022, signIn.requestCode);

        // the user signs in there; the sign-in screen finishes
        me("Alice", "alice@example.com", "bob@example.com");
        // Delivering RESULT_OK after me() has signed Alice in makes the screen load her friends,
        // so Bob's marker appears.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        AppTestSupport.waitFor(() -> map.getMarkers().size() == 1);
    }

    @Test
    public void aSessionTheBackendNoLongerKnowsSendsTheUserToSignIn() throws Exception {
        me("Alice", "alice@example.com");
        // Clears the backend, so the session the phone still holds is no longer known; the screen
        // must notice this and start sign-in.
        BackendReplacement.get("/stub/reset");
        MapsActivity activity = launch();
        AppTestSupport.waitFor(() -> !MapsActivityHelper.myProfile.backedSessionValid());
        assertEquals(9022, startedForResult(activity, SignInActivity.class).requestCode);
    }

    @Test
    public void myPlacesAreDrawnOnTheMapWithTheirNames() throws Exception {
        me("Alice", "alice@example.com");
        // The place's radius is given as 0.5 and drawn as a circle of 500 (0.5 × 1000), with a
        // marker at its centre.
        new MyPlace(52.23, 21.01, 0.5, "Home", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).storeInLocalCache(AppTestSupport.context(), "");
        GoogleMap map = mapOf(launch());
        AppTestSupport.waitFor(() -> map.getCircles().size() == 1);
        assertEquals(500, map.getCircles().get(0).getRadius(), 0.001);
        assertTrue(map.getMarkers().stream().anyMatch(m -> m.getPosition().equals(new LatLng(52.23, 21.01))));
    }

    @Test
    public void friendsAreMarkersCountedAndFilteredBySearch() throws Exception {
        // Two friends on different continents, so each gets its own marker instead of a cluster.
        friend("Bob Builder", "bob@example.com", 52.23, 21.01);
        friend("Carol Singer", "carol@example.com", -33.87, 151.21);
        me("Alice", "alice@example.com", "bob@example.com", "carol@example.com");

        MapsActivity activity = launch();
        GoogleMap map = mapOf(activity);
        AppTestSupport.waitFor(() -> map.getMarkers().size() == 2);
        TextView counter = activity.findViewById(R.id.txtTotalNumber);
        // The counter reads "(shown/total)": here both friends are shown.
        assertEquals("(2/2)", counter.getText().toString());

        ((EditText) activity.findViewById(R.id.txtSearchFriendName)).setText("xyzzy");
        // A search text that matches no name hides every marker, while the total stays 2.
        AppTestSupport.waitFor(() -> map.getMarkers().isEmpty());
        assertEquals("(0/2)", counter.getText().toString());
        // typed as the name is shown, with a capital; then cleared: every marker is back
        ((EditText) activity.findViewById(R.id.txtSearchFriendName)).setText("Bob");
        AppTestSupport.waitFor(() -> map.getMarkers().size() == 1);
        // The marker left is Bob's, at latitude 52.23.
        assertEquals(52.23, map.getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals("(1/2)", counter.getText().toString());
        ((EditText) activity.findViewById(R.id.txtSearchFriendName)).setText("");
        AppTestSupport.waitFor(() -> map.getMarkers().size() == 2);
        assertEquals("(2/2)", counter.getText().toString());

        ((EditText) activity.findViewById(R.id.txtSearchFriendName)).setText("myfrap!");
        // Typing this literal into the search field turns on devices mode in its preferences file
        // and makes the add-device drawer entry visible.
        assertTrue(activity.getSharedPreferences("devices_mode_enabled", Context.MODE_PRIVATE).getBoolean("enabled", false));
        assertTrue(drawerMenu(activity).findItem(R.id.nav_add_device).isVisible());
    }

    @Test
    public void theUsersOwnMarkerFollowsTheBlueDotAndAFriendRemovedFromTheMapLeavesIt() throws Exception {
        friend("Bob Builder", "bob@example.com", 52.23, 21.01);
        me("Alice", "alice@example.com", "bob@example.com");
        // Alice's own position is uploaded too, so the map shows two markers: Bob's and her own.
        put("/position/" + uid(), new JSONObject().put("user_name", "Alice").put("user_email", "alice@example.com").put("fb_headicon", "")
                .put("lat", -33.87).put("lon", 151.21).put("accuracy", 20).put("loc_provider", "gps").put("sharing_ended", false));
        MapsActivity activity = launch();
        GoogleMap map = mapOf(activity);
        TextView counter = activity.findViewById(R.id.txtTotalNumber);
        AppTestSupport.waitFor(() -> map.getMarkers().size() == 2);
        assertEquals("(2/2)", counter.getText().toString());

        // A new GPS fix moves her own marker to that point.
        gps(-34.0, 151.0);
        AppTestSupport.waitFor(() -> map.getMarkers().stream().anyMatch(m -> m.getPosition().equals(new LatLng(-34.0, 151.0))));

        // Bob is the only marker with a positive latitude, since Alice's lies at -34. The context
        // menu is built from the intent the click started, and removal is confirmed in its dialog.
        map.performMarkerClick(map.getMarkers().stream().filter(m -> m.getPosition().latitude > 0).findFirst().get());
        DeviceContextMenuDialog menu = Robolectric.buildActivity(DeviceContextMenuDialog.class,
                startedActivity(activity, DeviceContextMenuDialog.class)).setup().get();
        menu.findViewById(R.id.action_marker_contextmenu_remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> map.getMarkers().size() == 1);
        assertEquals(-34.0, map.getMarkers().get(0).getPosition().latitude, 1e-6);
        // Bob is gone from the map but is still counted in the total, so the counter reads
        // "(1/2)".
        assertEquals("(1/2)", counter.getText().toString());
    }

    @Test
    public void nearbyFriendsClusterAndATapOnTheClusterListsThem() throws Exception {
        friend("Bob Builder", "bob@example.com", 52.23, 21.01);
        // Carol is about 0.01 degrees from Bob, close enough for both to share one cluster marker.
        friend("Carol Singer", "carol@example.com", 52.24, 21.02);
        me("Alice", "alice@example.com", "bob@example.com", "carol@example.com");

        MapsActivity activity = launch();
        GoogleMap map = mapOf(activity);
        // Two friend markers are known but only one marker is on the map, and its title starts
        // with the member count.
        AppTestSupport.waitFor(() -> MapsActivityHelper.mAllFriendsMarkers.size() == 2 && map.getMarkers().size() == 1);
        assertTrue(map.getMarkers().get(0).getTitle(), map.getMarkers().get(0).getTitle().startsWith("2 "));

        map.performMarkerClick(map.getMarkers().get(0));
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, list.getListView().getAdapter().getCount());
        // The cluster's list has one row per friend; choosing a row opens the context menu for
        // that friend's address.
        shadowOf(list).clickOnItem(0);
        Intent menu = startedActivity(activity, DeviceContextMenuDialog.class);
        assertTrue(menu.getStringExtra("user_email").endsWith("@example.com"));
    }

    @Test
    public void pushedPositionMovesTheMarker() throws Exception {
        RegisterResult bob = friend("Bob Builder", "bob@example.com", 52.23, 21.01);
        me("Alice", "alice@example.com", "bob@example.com");
        MapsActivity activity = launch();
        GoogleMap map = mapOf(activity);
        AppTestSupport.waitFor(() -> map.getMarkers().size() == 1);

        // The pushed position is an object with x as latitude and y as longitude: x = 50.06
        // becomes the marker's latitude.
        JSONObject pos = new JSONObject().put("user_id", bob.UserId).put("user_email", "bob@example.com").put("user_name", "Bob Builder")
                .put("position", new JSONObject().put("x", 50.06).put("y", 19.94)).put("loc_provider", "gps").put("accuracy", 15);
        PushAndSmsTest.push(new JSONObject().put("myfriendpos", pos.toString()), null);
        AppTestSupport.waitFor(() -> map.getMarkers().size() == 1 && map.getMarkers().get(0).getPosition().latitude == 50.06);
        assertEquals(19.94, map.getMarkers().get(0).getPosition().longitude, 1e-6);
        // Moving a friend leaves the counts as they were: one shown of one.
        assertEquals("(1/1)", ((TextView) activity.findViewById(R.id.txtTotalNumber)).getText().toString());
    }

    @Test
    public void signOutResetsTheProfileAndOpensSignIn() throws Exception {
        friend("Bob Builder", "bob@example.com", 52.23, 21.01);
        me("Alice", "alice@example.com", "bob@example.com");
        MapsActivity activity = launch();
        GoogleMap map = mapOf(activity);
        AppTestSupport.waitFor(() -> map.getMarkers().size() == 1);

        // Signing out must start sign-in, invalidate the session, store an empty session key,
        // clear the friend markers and finally empty the map.
        drawer(activity, R.id.nav_general_signout);
        assertEquals(9022, startedForResult(activity, SignInActivity.class).requestCode);
        assertFalse(MapsActivityHelper.myProfile.backedSessionValid());
        assertEquals("", activity.getSharedPreferences("last_signin_values", Context.MODE_PRIVATE).getString("LOGGED_SESSION_KEY", "x"));
        assertTrue(MapsActivityHelper.mAllFriendsMarkers.isEmpty());
        AppTestSupport.waitFor(() -> map.getMarkers().isEmpty());
    }

    @Test
    public void toolbarMenuCyclesModesLocksScreenZoomsAndFindsAnAddress() throws Exception {
        friend("Bob Builder", "bob@example.com", 52.23, 21.01);
        friend("Carol Singer", "carol@example.com", 52.40, 16.92);
        me("Alice", "alice@example.com", "bob@example.com", "carol@example.com");
        MapsActivity activity = launch();
        GoogleMap map = mapOf(activity);
        AppTestSupport.waitFor(() -> MapsActivityHelper.mAllFriendsMarkers.size() == 2);
        // A one-element array so the anonymous receiver can store the last delay it was sent; a
        // broadcast without the extra stores -1.
        long[] delay = {0};
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                delay[0] = intent.getLongExtra("delay", -1);
            }
        }, new IntentFilter("change-location-listener-delay"));

        // Each tap moves to the next operating mode and broadcasts its delay: 45000, then 7000,
        // then 120000. The first tap's toast names operating_mode1.
        toolbar(activity, R.id.action_map_operating_mode);
        assertEquals(45000, delay[0]);
        assertEquals(activity.getString(R.string.operating_mode1), ShadowToast.getTextOfLatestToast());
        toolbar(activity, R.id.action_map_operating_mode);
        assertEquals(7000, delay[0]);
        toolbar(activity, R.id.action_map_operating_mode);
        assertEquals(120000, delay[0]);

        // The lock-screen entry toggles a wake lock: held after the first tap, released after the
        // second.
        toolbar(activity, R.id.action_lock_screen);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        toolbar(activity, R.id.action_lock_screen);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        toolbar(activity, R.id.action_zoom_show_all);
        LatLng center = map.getCameraPosition().target;
        // The camera centres between the two friends: (52.23 + 52.40) / 2 = 52.315 and (21.01 +
        // 16.92) / 2 = 18.965, within 0.1 degree.
        assertEquals((52.23 + 52.40) / 2, center.latitude, 0.1);
        assertEquals((21.01 + 16.92) / 2, center.longitude, 0.1);

        // the address search: the user types the place on Play services' search screen
        toolbar(activity, R.id.action_find_by_address);
        // The search screen started with request code 1 is answered with a place and its
        // coordinates; the camera then goes there at zoom 19.
        AppTestSupport.answerScreen(activity, 1, false, "Eiffel Tower", "48.8584", "2.2945");
        assertEquals(new LatLng(48.8584, 2.2945), map.getCameraPosition().target);
        assertEquals(19f, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void mapLongPressMarkerAndAccuracyTapsOpenTheContextMenuDialogAndMyLocationIsShared() throws Exception {
        friend("Bob Builder", "bob@example.com", 52.23, 21.01);
        me("Alice", "alice@example.com", "bob@example.com");
        MapsActivity activity = launch();
        GoogleMap map = mapOf(activity);
        AppTestSupport.waitFor(() -> map.getMarkers().size() == 1);

        // A long press on the map opens the context menu with the pressed point as
        // map_position_lat and map_position_lon.
        map.performMapLongClick(new LatLng(50.0, 20.0));
        Intent point = startedActivity(activity, DeviceContextMenuDialog.class);
        assertEquals(50.0, point.getDoubleExtra("map_position_lat", 0), 0);
        assertEquals(20.0, point.getDoubleExtra("map_position_lon", 0), 0);

        map.performMarkerClick(map.getMarkers().get(0));
        assertEquals("bob@example.com", startedActivity(activity, DeviceContextMenuDialog.class).getStringExtra("user_email"));

        // a watch located by its cell towers: its accuracy is drawn as their hull
        JSONArray cells = new JSONArray().put(cell(52.0, 21.0)).put(cell(52.02, 21.0)).put(cell(52.01, 21.03));
        // A position pushed with three cell positions in gsmlocations is drawn as one polygon, and
        // tapping the polygon opens the menu for that device's address.
        PushAndSmsTest.push(new JSONObject().put("myfriendpos", new JSONObject().put("user_id", 999).put("user_email", "123456789@devices.tracker.example")
                .put("position", new JSONObject().put("x", 52.01).put("y", 21.01)).put("loc_provider", "network").put("accuracy", 900)
                .put("gsmlocations", cells).toString()), null);
        AppTestSupport.waitFor(() -> map.getPolygons().size() == 1);
        map.performPolygonClick(map.getPolygons().get(0));
        assertEquals("123456789@devices.tracker.example", startedActivity(activity, DeviceContextMenuDialog.class).getStringExtra("user_email"));
        // towers a few hundred metres apart: the hull leaves out the one inside the others
        cells = new JSONArray().put(cell(52.0, 21.0)).put(cell(52.0015, 21.001)).put(cell(52.003, 21.0)).put(cell(52.0015, 21.003));
        PushAndSmsTest.push(new JSONObject().put("myfriendpos", new JSONObject().put("user_id", 999).put("user_email", "123456789@devices.tracker.example")
                .put("position", new JSONObject().put("x", 52.0015).put("y", 21.0015)).put("loc_provider", "network").put("accuracy", 300)
                .put("gsmlocations", cells).toString()), null);
        // The point at 21.001 lies inside the triangle formed by the other three (at latitude
        // 52.0015 that triangle spans 21.0 to 21.003), so the hull must contain 21.003 and leave
        // 21.001 out. The hull is polled until the new push has been drawn.
        AppTestSupport.waitFor(() -> map.getPolygons().get(0).getPoints().contains(new LatLng(52.0015, 21.003)));
        assertFalse(map.getPolygons().get(0).getPoints().toString(), map.getPolygons().get(0).getPoints().contains(new LatLng(52.0015, 21.001)));

        drawer(activity, R.id.nav_share);
        // Before any fix the share entry can only report an unknown location.
        assertEquals(activity.getString(R.string.unknown_location), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        gps(51.1, 17.03);
        AppTestSupport.waitFor(() -> MapsActivityHelper.myProfile.location != null);
        drawer(activity, R.id.nav_share);
        Intent chooser = startedActivity(activity, null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // With a fix, sharing opens a chooser whose text ends with a maps query of that latitude
        // and longitude.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).endsWith("maps?q=51.1,17.03"));
    }

    @Test
    public void theCameraGoesToMyFixOrTheFirstWatchAndTheDistanceLineToAFriendFollowsMyFixes() throws Exception {
        friend("Bob Builder", "bob@example.com", 52.23, 21.01);
        String watch = "358000000000001@devices.tracker.example";
        put("/stub/watchreport?email=" + watch, new JSONObject().put("lat", 50.06).put("lon", 19.94).put("accuracy", 40).put("loc_provider", "gsm"));
        me("Alice", "alice@example.com", "bob@example.com", watch);
        // The fix arrives before launch, so the first camera target is this point.
        gps(51.1, 17.03);
        MapsActivity activity = launch();
        GoogleMap map = mapOf(activity);
        AppTestSupport.waitFor(() -> map.getMarkers().size() == 2);
        assertEquals(new LatLng(51.1, 17.03), map.getCameraPosition().target);

        // Bob's menu: draw the distance line, from my fix to him
        LatLng bob = new LatLng(52.23, 21.01);
        // Bob's marker is found by its exact position; his menu's distance button draws a line
        // from my fix to him.
        map.performMarkerClick(map.getMarkers().stream().filter(m -> m.getPosition().equals(bob)).findFirst().get());
        Robolectric.buildActivity(DeviceContextMenuDialog.class, startedActivity(activity, DeviceContextMenuDialog.class)).setup().get()
                .findViewById(R.id.action_marker_contextmenu_draw_distance_lie).performClick();
        AppTestSupport.waitFor(() -> map.getPolylines().size() == 1);
        assertEquals(Arrays.asList(new LatLng(51.1, 17.03), bob), map.getPolylines().get(0).getPoints());

        // with zoom-to-me off a new fix takes the camera to the first watch; the line starts at the fix
        activity.getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE).edit().putBoolean("zoomToMeWhenMapIsShowing", false).commit();
        gps(51.2, 17.1);
        // The line's start follows the new fix, while the camera goes to the watch's reported
        // position (50.06, 19.94) instead of the fix.
        AppTestSupport.waitFor(() -> map.getPolylines().get(0).getPoints().get(0).equals(new LatLng(51.2, 17.1)));
        assertEquals(new LatLng(50.06, 19.94), map.getCameraPosition().target);
    }

    @Test
    public void firstRunOpensTheGuideAndRideWithMeOnceAndAQueuedWatchMessageShowsOnTheNextStart() throws Exception {
        // A first run with no stored profile starts the guide, and building the guide shows the
        // ride-with-me window, which is dismissed with its later button.
        ActivityController<MapsActivity> first = Robolectric.buildActivity(MapsActivity.class).setup();
        Intent guide = startedActivity(first.get(), HowToStartActivity.class);
        Robolectric.buildActivity(HowToStartActivity.class, guide).setup();
        Dialog rideWithMe = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof RideWithMeNotificationWindow).findFirst().get();
        rideWithMe.findViewById(R.id.btnLater).performClick();

        // a watch answered "queued" while the map was in the background
        first.pause().saveInstanceState(new Bundle()).stop();
        MyCommandServiceTaskResult queued = new MyCommandServiceTaskResult();
        queued.response = "OFFLINE";
        queued.queued = true;
        queued.qsize = 3;
        AlertDialogHelper.showWatchResponseMessage(first.get(), queued, "watch");
        assertNotNull(SettingsHelper.getShowWatchOfflineMessageOnStartup(first.get()));
        // On return the stored message is shown as a DialogFragment tagged "dialog" that reads
        // device_offline_queued_message formatted with 3, and the stored value is cleared.
        first.restart().resume();
        AppTestSupport.waitFor(() -> first.get().getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment offline = (DialogFragment) first.get().getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(first.get().getString(R.string.device_offline_queued_message, 3),
                ((TextView) offline.getDialog().findViewById(R.id.txtOfflineMessage)).getText().toString());
        assertNull(SettingsHelper.getShowWatchOfflineMessageOnStartup(first.get()));
        first.pause().stop().destroy();

        // Clears the dialogs and started activities recorded so far, so the second launch is
        // judged only by what it shows: neither the ride-with-me window nor the guide may appear
        // again.
        ShadowDialog.reset();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        MapsActivity second = Robolectric.buildActivity(MapsActivity.class).setup().get();
        AppTestSupport.waitFor(() -> true);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof RideWithMeNotificationWindow));
        Intent next;
        while ((next = shadowOf(second).getNextStartedActivity()) != null) {
            assertFalse(next.toString(), next.getComponent() != null && HowToStartActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void aScreenRecreatedOnRotationLeavesTheEventsToItsSuccessor() throws Exception {
        me("Alice", "alice@example.com");
        ActivityController<MapsActivity> screen = Robolectric.buildActivity(MapsActivity.class).setup();
        // recreate replaces the screen with a new instance, as a rotation does.
        screen.recreate();
        AppTestSupport.waitFor(() -> true);
        ShadowDialog.reset();
        // sendBroadcastSync delivers at once; exactly one dialog must follow, so only the new
        // instance reacts to the event.
        LocalBroadcastManager.getInstance(screen.get()).sendBroadcastSync(new Intent("action-register-new-device"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void permissionsGrantedOnTheFirstLaunchStartTheLocationService() throws Exception {
        me("Alice", "alice@example.com");
        // Location permissions are denied so that launch has to request them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MapsActivity activity = launch();
        // Clears the services started at launch, so the next one recorded comes from the
        // permission answer.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        grantPermissions();
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission counts as granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertEquals(LocationListenerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    /** Pure calculations behind the map and the watch settings, which no screen here shows. */
    @Test
    public void speedsTimeZonesCropsAndMergedRecordsComeOutRight() throws Exception {
        // two fixes half a second apart, within the same second
        LatLng a = new LatLng(52.0, 21.0), b = new LatLng(52.001, 21.0);
        float[] metres = new float[1];
        android.location.Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, metres);
        // The fixes are 500 ms apart, so the expected speed in metres per second is the distance
        // divided by 0.5.
        assertEquals(metres[0] / 0.5, GeoHelper.getSpeed(a, 1000L, b, 1500L, GeoHelper.SpeedUnit.mps), 0.01);

        // a zone with daylight saving, at a time of year when it is not in effect
        TimeZone given = TimeZone.getDefault();
        TimeZone zone = TimeZone.getTimeZone("Europe/Warsaw");
        // If Warsaw is in daylight time now, Sydney is used instead, since the two observe it in
        // opposite halves of the year.
        if (zone.inDaylightTime(new Date())) zone = TimeZone.getTimeZone("Australia/Sydney");
        try {
            TimeZone.setDefault(zone);
            // The offset in milliseconds divided by 60000 gives minutes, which must equal the
            // second value the helper returns.
            assertEquals(zone.getOffset(System.currentTimeMillis()) / 60000, (int) MyFriendsHelper.getLocalDeviceTimeZone().second);
        } finally {
            // The default zone is restored in finally, so later tests do not run in the changed
            // zone.
            TimeZone.setDefault(given);
        }

        // a 2x2 photo in a 4x4 transparent square, and a square with no photo at all
        Bitmap square = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Bitmap trimmed = MyFriendsHelper.removeTransparency2(square);
        // A fully transparent bitmap is returned at its full width of 4.
        assertEquals(4, trimmed.getWidth());
        for (int x = 1; x <= 2; x++) for (int y = 1; y <= 2; y++) square.setPixel(x, y, 0xff00ff00);
        trimmed = MyFriendsHelper.removeTransparency2(square);
        // With an opaque 2x2 block at x and y 1 to 2, cropping keeps just that block.
        assertEquals(Arrays.asList(2, 2), Arrays.asList(trimmed.getWidth(), trimmed.getHeight()));

        // a watch's settings record carries no position: the known one stays; no date: a title all the same
        MyFriend watch = MyFriend.fromJson(new JSONObject().put("user_name", "Watch").put("position", new JSONObject().put("x", 52.1).put("y", 21.1)), false, false);
        // The record is merged with its third flag set; it carries no position, so the earlier
        // position stays.
        watch.updateByNewData(MyFriend.fromJson(new JSONObject().put("lang", 1), false, true), false, false);
        assertEquals(new LatLng(52.1, 21.1), watch.getPosition());
        // With no date the marker title is still produced, as the name followed by " @".
        assertEquals("Watch @", watch.generateMArkerTitle2(AppTestSupport.context(), true));
    }

    // ---- driving the screen ----

    /** MapsActivity as the launcher starts it, with the permissions the user granted. */
    static MapsActivity launch() {
        // setup runs create, start, resume and makes the activity visible.
        return Robolectric.buildActivity(MapsActivity.class).setup().get();
    }

    static GoogleMap mapOf(MapsActivity activity) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppTestSupport.waitFor(() -> map[0] != null);
        return map[0];
    }

    static Menu drawerMenu(Activity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    /** A tap on a drawer entry. */
    static void drawer(Activity activity, int id) throws Exception {
        // performIdentifierAction returns true only when the entry exists and was handled, so a
        // missing id fails here. The wait runs whatever the tap queued.
        assertTrue(drawerMenu(activity).performIdentifierAction(id, 0));
        AppTestSupport.waitFor(() -> true);
    }

    /** A tap on a toolbar menu entry (shown or in the overflow). */
    static void toolbar(Activity activity, int id) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar menu may be filled after launch, so the test waits until the entry exists.
        AppTestSupport.waitFor(() -> toolbar.getMenu().findItem(id) != null);
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        AppTestSupport.waitFor(() -> true);
    }

    /** The activity started from the app (its class, or any for null), skipping the others started meanwhile. */
    static Intent startedActivity(Activity activity, Class<?> cls) {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (cls == null ? next.getComponent() == null : next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) return next;
        }
        throw new AssertionError("not started: " + cls);
    }

    /**
     * Same scan over the intents started for a result, matching only by component class name.
     */
    static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<?> cls) {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(cls.getName())) return next;
        }
        throw new AssertionError("not started for result: " + cls);
    }

    // ---- seeding the backend the app's way ----

    /** Another user: signs up, signs in and uploads a position with the session. */
    static RegisterResult friend(String name, String email, double lat, double lon) throws Exception {
        // All test users share this password; after signing in, the position is uploaded with that
        // user's session.
        RegisterResult result = AppTestSupport.signedIn(name, email, "pw12");
        JSONObject fix = new JSONObject().put("user_name", name).put("user_email", email).put("fb_headicon", "")
                .put("lat", lat).put("lon", lon).put("accuracy", 20).put("loc_provider", "gps").put("sharing_ended", false);
        // uid() is read from the local configuration for the test context, not from the account.
        put("/position/" + uid(), fix);
        return result;
    }

    /** The phone's user: signs up, signs in (session kept as the app keeps it) and sees the friends. */
    static RegisterResult me(String name, String email, String... friends) throws Exception {
        RegisterResult result = AppTestSupport.signedIn(name, email, "pw12");
        JSONArray items = new JSONArray();
        // Each friend address is sent as both its display name and its e-mail.
        for (String f : friends) items.put(new JSONObject().put("displayname", f).put("email", f));
        // Matching is sent only when friends are given; with none, /matchfriends is not called.
        if (friends.length > 0) {
            put("/matchfriends", new JSONObject().put("uid", uid()).put("owner", new JSONObject().put("email", email).put("displayname", name))
                    .put("matchtype", "email").put("items", items));
        }
        // Permissions are granted here so that a later launch does not ask for them.
        grantPermissions();
        return result;
    }

    /** The phone's GPS receiver gets a fix. */
    static void gps(double lat, double lon) {
        // Feeds a GPS fix with 10 m accuracy through the location service's test helper.
        LocationListenerServiceTest.simulate(LocationListenerServiceTest.fix(LocationManager.GPS_PROVIDER, lat, lon, 10f));
    }

    /** INTERNET is granted at install; the others as the user answers the start-up request. */
    static void grantPermissions() {
        // Grants the permissions directly in the shadow application, so no permission dialog is
        // involved.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS);
    }

    static JSONObject cell(double lat, double lon) throws Exception {
        return new JSONObject().put("lat", lat).put("lon", lon);
    }

    static String uid() {
        return LocalConfiguration.getUniqueDeviceUID(AppTestSupport.context().getContentResolver(), AppTestSupport.context());
    }

    /** A PUT with the current session; the answer must be a success. */
    static JSONObject put(String path, JSONObject body) throws Exception {
        // The URL is SAFE_SERVICE_URL followed by the path, and the response body is parsed as
        // JSON.
        JSONObject answer = new JSONObject(HttpHelper.readFromHttpStandardOutput(
                HttpHelper.openHttpsConnection(LocalConfiguration.SAFE_SERVICE_URL + path, body, HttpHelper.DEFAULT_READ_TIMEOUT).is));
        // The whole answer is the failure message, so a rejected PUT shows the backend's reply.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer;
    }
}
