/*
 * Robolectric tests that follow a location fix from LocationListenerService to the backend
 * replacement, and check that the stored entry can be read back in a friend's session. setUp
 * creates Bob and Alice, makes Alice Bob's friend, and leaves the phone signed in as Alice with
 * location permission. Each test feeds a position through the shadow LocationManager or a local
 * broadcast. aliceAsBobSeesHer then polls until the upload has arrived and reads it as Bob. The
 * session lives in the static myProfile and is switched by ProcessLoginOk, so the order of those
 * calls decides whose account each request uses.
 */
package pl.tormedor.myfrap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.TimerTask;

import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.common.RegisterResult;
import pl.tormedor.myfrap2.http.HttpHelper;

@RunWith(RobolectricTestRunner.class)
public class LocationListenerServiceTest {
    /**
     * Login results of the two accounts; setUp and aliceAsBobSeesHer pass them to ProcessLoginOk
     * to switch the session.
     */
    private RegisterResult alice;
    private RegisterResult bob;
    /**
     * Alice's Uid, used in the /matchfriends body and in the backend paths that read her entries.
     */
    private String uid;

    /** Bob sees Alice; the phone is signed in as Alice and may read its location. */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshBackendAndPhone();
        MapsActivityHelper.myProfile.resetToMysteryPerson(null);
        bob = AppTestSupport.signedIn("Bob", "bob@example.com", "bobpw");
        alice = AppTestSupport.signedIn("Alice", "alice@example.com", "alicepw");
        uid = alice.Uid;
        // The session is switched to Bob before /matchfriends is posted, so Alice, listed in
        // items, becomes his friend; the answer is not read.
        MapsActivityHelper.myProfile.ProcessLoginOk(AppTestSupport.context(), bob);
        JSONObject match = new JSONObject().put("uid", uid).put("items",
                new JSONArray().put(new JSONObject().put("displayname", "Alice").put("email", "alice@example.com")));
        HttpHelper.openHttpsConnection(LocalConfiguration.SAFE_SERVICE_URL + "/matchfriends", match, HttpHelper.DEFAULT_READ_TIMEOUT);
        // Alice's session is restored, so the service uploads the positions as hers.
        MapsActivityHelper.myProfile.ProcessLoginOk(AppTestSupport.context(), alice);
        // Both location permissions are granted so the service can register for updates.
        shadowOf((Application) AppTestSupport.context()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * The time is set to now, so the fix counts as current.
     */
    static Location fix(String provider, double lat, double lon, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * The shadow manager delivers the fix to every listener registered with it.
     */
    static void simulate(Location location) {
        LocationManager manager = (LocationManager) AppTestSupport.context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    /** Waits until the backend has Alice's upload, then returns her entry as Bob, her friend, reads it. */
    private JSONObject aliceAsBobSeesHer() throws Exception {
        // The upload happens off the main thread, so this polls Alice's history until it has a
        // hit; a failed request becomes an AssertionError, which stops the wait at once.
        AppTestSupport.waitFor(() -> {
            try {
                return BackendReplacement.get("/lochistory/" + uid + "?email=alice@example.com").getJSONArray("hits").length() > 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The history is read as Alice first, then the session switches to Bob to read her entry
        // as a friend.
        MapsActivityHelper.myProfile.ProcessLoginOk(AppTestSupport.context(), bob);
        JSONArray hits = BackendReplacement.get("/registerdevice/" + uid).getJSONArray("hits");
        assertEquals(1, hits.length());
        assertEquals("alice@example.com", hits.getJSONObject(0).getString("user_email"));
        return hits.getJSONObject(0);
    }

    @Test
    public void positionFromTheServiceStartedByTheMapReachesAFriend() throws Exception {
        Robolectric.buildActivity(MapsActivity.class).setup();
        // Robolectric only records the service the map asked to start, so the test builds and
        // starts that service itself from the same intent.
        Intent started = shadowOf((Application) AppTestSupport.context()).getNextStartedService();
        assertEquals(LocationListenerService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LocationListenerService.class, started).create().startCommand(0, 1);

        simulate(fix(LocationManager.GPS_PROVIDER, 52.2297, 21.0122, 12f));

        JSONObject friend = aliceAsBobSeesHer();
        // The backend stores latitude as position.x and longitude as position.y.
        assertEquals(52.2297, friend.getJSONObject("position").getDouble("x"), 1e-9);
        assertEquals(21.0122, friend.getJSONObject("position").getDouble("y"), 1e-9);
        assertEquals(12, friend.getDouble("accuracy"), 1e-6);
        assertEquals("gps", friend.getString("loc_provider"));
        assertEquals("Alice", friend.getString("user_name"));
    }

    @Test
    public void freshLocationFromTheMapIsSentInsteadOfTheProvidersFix() throws Exception {
        Robolectric.buildService(LocationListenerService.class).create().startCommand(0, 1);
        // The map sends its own fresh fix in this broadcast.
        Intent fromMap = new Intent("activity-location-changed").putExtra("lat", 50.0614).putExtra("lon", 19.9366)
                .putExtra("accuracy", 5f).putExtra("speed", 1.5f).putExtra("altitude", 220d)
                .putExtra("loc_provider", "fused").putExtra("locationdate", System.currentTimeMillis());
        LocalBroadcastManager.getInstance(AppTestSupport.context()).sendBroadcast(fromMap);

        // This network fix, 800 m accurate, arrives later, yet the assertions expect the map's
        // 50.0614, 19.9366 and "fused".
        simulate(fix(LocationManager.NETWORK_PROVIDER, 52.2297, 21.0122, 800f));

        JSONObject friend = aliceAsBobSeesHer();
        assertEquals(50.0614, friend.getJSONObject("position").getDouble("x"), 1e-9);
        assertEquals(19.9366, friend.getJSONObject("position").getDouble("y"), 1e-9);
        assertEquals("fused", friend.getString("loc_provider"));
    }

    @Test
    public void serviceStartedTwiceStopsListeningAndItsTimerWhenDestroyed() throws Exception {
        LocationManager manager = (LocationManager) AppTestSupport.context().getSystemService(Context.LOCATION_SERVICE);
        ServiceController<LocationListenerService> service = Robolectric.buildService(LocationListenerService.class)
                .create().startCommand(0, 1).startCommand(0, 2);
        // Two start commands (ids 1 and 2) leave two listeners registered, and destroying the
        // service must remove them all.
        assertEquals(2, shadowOf(manager).getLocationUpdateListeners().size());
        LocationListenerService gone = service.destroy().get();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        // java.util.Timer throws IllegalStateException when scheduling on a cancelled timer, so
        // this proves that destroy cancelled timer1.
        assertThrows(IllegalStateException.class, () -> gone.timer1.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1));
    }
}
