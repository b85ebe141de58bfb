/*
 * Robolectric tests that drive the map screen's navigation drawer through its menu and check what
 * each entry leads to: dialogs, started activities, services, map markers and backend state. Each
 * test starts from AppTestSupport.freshBackendAndPhone and seeds users with helpers statically
 * imported from MapsActivityTest (friend, me, put). It then launches MapsActivity and taps entries
 * with drawer(), which performs the menu action and waits once. answer fills and confirms the
 * newest text dialog, friendAsSeen reads the friend list the backend returns for this device, and
 * PhoneContacts serves a fixed address book so contact sync finds exactly one match.
 */
package pl.tormedor.myfrap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.tormedor.myfrap2.MapsActivityTest.drawer;
import static pl.tormedor.myfrap2.MapsActivityTest.drawerMenu;
import static pl.tormedor.myfrap2.MapsActivityTest.friend;
import static pl.tormedor.myfrap2.MapsActivityTest.launch;
import static pl.tormedor.myfrap2.MapsActivityTest.mapOf;
import static pl.tormedor.myfrap2.MapsActivityTest.me;
import static pl.tormedor.myfrap2.MapsActivityTest.put;
import static pl.tormedor.myfrap2.MapsActivityTest.startedActivity;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookStandInActivity;
import com.google.android.gms.maps.GoogleMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import pl.tormedor.myfrap2.activity.AboutWindow;
import pl.tormedor.myfrap2.activity.CampaignListActivity;
import pl.tormedor.myfrap2.activity.DeviceContextMenuDialog;
import pl.tormedor.myfrap2.activity.GoPremiumWindow;
import pl.tormedor.myfrap2.activity.KidsWatchDeviceAddDialog;
import pl.tormedor.myfrap2.activity.MyAlertsListActivity;
import pl.tormedor.myfrap2.activity.MyAudioMessagesActivity;
import pl.tormedor.myfrap2.activity.MyFriendsListActivity;
import pl.tormedor.myfrap2.activity.MyImageMessagesActivity;
import pl.tormedor.myfrap2.activity.MyPlacesListActivity;
import pl.tormedor.myfrap2.activity.MyPreferencesActivity;
import pl.tormedor.myfrap2.activity.NotificationsActivity;
import pl.tormedor.myfrap2.activity.PrivacyPolicyActivity;
import pl.tormedor.myfrap2.activity.WhoSeeMe;
import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.common.RegisterResult;
import pl.tormedor.myfrap2.fragment.HomeFragment;
import pl.tormedor.myfrap2.helpers.SettingsHelper;

/** The drawer of the map screen (jobs B4, B6, B7, B9). */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityDrawerTest {

    /**
     * Used both as the friend address given to me() and as the key of the stubbed watch report,
     * and the device options dialog must hand back exactly this value.
     */
    private static final String WATCH = "123456789@devices.tracker.example";

    @Before
    public void setUp() throws Exception {
        // Each test begins with an empty backend and phone, so users, sessions and stubs from an
        // earlier test cannot change its result.
        AppTestSupport.freshBackendAndPhone();
    }

    @Test
    public void privateModeEndsSharingAndTheNotificationActionSwitchesItOn() throws Exception {
        RegisterResult bob = friend("Bob Builder", "bob@example.com", 52.23, 21.01);
        RegisterResult alice = friend("Alice", "alice@example.com", 50.06, 19.94);
        MapsActivityHelper.myProfile.ProcessLoginOk(AppTestSupport.context(), bob);
        MapsActivityTest.me("Bob Builder", "bob@example.com", "alice@example.com");
        MapsActivityHelper.myProfile.ProcessLoginOk(AppTestSupport.context(), alice);
        MapsActivity activity = launch();

        // The first tap turns private mode on: the setting is stored, a dialog titled
        // private_mode_enabled opens, and the menu item gains an action view as its indicator.
        drawer(activity, R.id.nav_private_mode);
        assertTrue(SettingsHelper.isPrivateModeEnabled(activity));
        assertEquals(activity.getString(R.string.private_mode_enabled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNotNull(drawerMenu(activity).findItem(R.id.nav_private_mode).getActionView());
        // what Bob's app gets: Alice's position is hidden since she went private
        MapsActivityHelper.myProfile.ProcessLoginOk(AppTestSupport.context(), bob);
        // Polled because the backend update happens asynchronously; friendAsSeen is called while
        // Bob's profile is active, and Alice's profile is restored before the screen is used
        // again.
        AppTestSupport.waitFor(() -> friendAsSeen("alice@example.com").has("private_mode_date"));
        assertFalse(friendAsSeen("alice@example.com").has("position"));
        MapsActivityHelper.myProfile.ProcessLoginOk(AppTestSupport.context(), alice);

        // Clears the services recorded so far, so the next started service read below is the one
        // started by switching private mode off, not one started at launch.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The second tap turns private mode off, removes the indicator and starts
        // LocationListenerService again.
        drawer(activity, R.id.nav_private_mode);
        assertFalse(SettingsHelper.isPrivateModeEnabled(activity));
        assertNull(drawerMenu(activity).findItem(R.id.nav_private_mode).getActionView());
        assertEquals(LocationListenerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // "close" on the location service's notification, delivered by the host to the manifest's ActionReceiver
        LocationListenerService service = Robolectric.buildService(LocationListenerService.class).create().get();
        // The second action of the service's foreground notification; the test relies on it being
        // titled closeapp.
        Notification.Action close = shadowOf(service).getLastForegroundNotification().actions[1];
        assertEquals(activity.getString(R.string.closeapp), close.title.toString());
        close.actionIntent.send();
        // Runs the main looper so the broadcast from the PendingIntent is delivered before the
        // checks: private mode is on again and the service is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SettingsHelper.isPrivateModeEnabled(activity));
        assertEquals(LocationListenerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void contactsSyncMatchesAContactAndItsMarkerAppears() throws Exception {
        friend("Bob Builder", "bob@example.com", 52.23, 21.01);
        me("Alice", "alice@example.com");
        // Registers PhoneContacts under the contacts authority, so the app's ContactsContract
        // queries reach it instead of an empty provider.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        MapsActivity activity = launch();
        GoogleMap map = mapOf(activity);
        // Waiting on a condition that is already true only lets pending work finish once; Alice
        // has no matched friends yet, so the map must still be empty.
        AppTestSupport.waitFor(() -> true);
        assertTrue(map.getMarkers().isEmpty());

        // Sync reads the contacts, matches Bob's e-mail with his account and adds his marker; the
        // result dialog's message starts with the count of friends found, here "1 ".
        drawer(activity, R.id.nav_synchronize);
        AppTestSupport.waitFor(() -> map.getMarkers().size() == 1);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.finding_your_friends), shadowOf(result).getTitle().toString());
        assertTrue(shadowOf(result).getMessage().toString(), shadowOf(result).getMessage().toString().startsWith("1 "));
        assertNotNull(drawerMenu(activity).getItem(1).getActionView());
        assertEquals("bob@example.com", MapsActivityHelper.findMyFriendByNumberOrEmail("bob@example.com").user_email);
        // the photo lookup for his e-mail left no cursor open
        assertEquals(1, PhoneContacts.photoQueries.size());
        assertTrue(PhoneContacts.photoQueries.get(0).isClosed());
    }

    @Test
    public void invitationsMatchAnEmailOrAWatchGoToFacebookAndShareTheApp() throws Exception {
        friend("Bob Builder", "bob@example.com", 52.23, 21.01);
        me("Alice", "alice@example.com");
        MapsActivity activity = launch();
        GoogleMap map = mapOf(activity);

        drawer(activity, R.id.nav_invite_by_email);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.invite_more_friends), shadowOf(menu).getTitle().toString());
        // The invitation dialog offers five entries; the test uses items 1 to 4 and relies on that
        // order.
        assertEquals(5, menu.getListView().getAdapter().getCount());
        // Item 1 asks for an e-mail; answering with Bob's address matches him, so his marker
        // appears.
        shadowOf(menu).clickOnItem(1);
        answer("bob@example.com");
        AppTestSupport.waitFor(() -> map.getMarkers().size() == 1);

        drawer(activity, R.id.nav_invite_by_email);
        // Item 3 takes a number; adding the device finishes asynchronously, so the result dialog's
        // title is polled before its message is checked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        answer("123456789");
        AppTestSupport.waitFor(() -> activity.getString(R.string.device_adding_result).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals(activity.getString(R.string.device_adding_result_msg_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Facebook asks for the account first, then shows the invitation; sent, the app says so
        drawer(activity, R.id.nav_invite_by_email);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Item 2 opens the account screen first; answerScreen answers it with the account name and
        // e-mail, then answers the invitation screen and returns it.
        AppTestSupport.answerScreen(activity, FacebookStandInActivity.LOGIN, false, "alice@example.com", "Alice");
        ViewGroup invitation = (ViewGroup) ((ViewGroup) AppTestSupport.answerScreen(activity, FacebookStandInActivity.INVITE, false).findViewById(android.R.id.content)).getChildAt(0);
        List<String> shown = new ArrayList<>();
        // Collects the text of every child of the invitation's root view; each child is cast to
        // TextView, so any other kind of view there fails the test.
        for (int i = 0; i < invitation.getChildCount(); i++) shown.add(((TextView) invitation.getChildAt(i)).getText().toString());
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.facebook_invitation_message)));
        assertEquals(activity.getString(R.string.facebook_invitiation_sent), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        drawer(activity, R.id.nav_invite_by_email);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        // Item 4 starts an intent with no component, whose EXTRA_INTENT carries the share text.
        Intent share = startedActivity(activity, null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.invite_myfrap_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void everyDrawerEntryOpensItsScreen() throws Exception {
        // The campaign's dates run from the past into the far future; the test then waits until
        // the campaigns entry is visible before it is tapped.
        put("/stub/campaign", new JSONObject().put("title", "Run").put("dateStart", "2020-01-01 00:00").put("dateEnd", "2099-01-01 00:00")
                .put("lat", 52.0).put("lon", 21.0));
        me("Alice", "alice@example.com", WATCH);
        // The stubbed watch report gives WATCH a position, which yields the single marker awaited
        // below.
        put("/stub/watchreport?email=" + WATCH, new JSONObject().put("lat", 52.1).put("lon", 21.1).put("accuracy", 30).put("loc_provider", "gps"));
        MapsActivity activity = launch();
        GoogleMap map = mapOf(activity);
        AppTestSupport.waitFor(() -> map.getMarkers().size() == 1 && drawerMenu(activity).findItem(R.id.nav_campaigns).isVisible());

        // Pairs of drawer entry id and the activity class its tap must start; startedActivity
        // skips other intents started meanwhile.
        Object[][] screens = {{R.id.nav_my_friends, MyFriendsListActivity.class}, {R.id.nav_my_alerts, MyAlertsListActivity.class},
                {R.id.nav_my_places, MyPlacesListActivity.class}, {R.id.nav_preferences, MyPreferencesActivity.class},
                {R.id.nav_who_see_me, WhoSeeMe.class}, {R.id.nav_campaigns, CampaignListActivity.class},
                {R.id.nav_privacy_policy, PrivacyPolicyActivity.class}, {R.id.nav_notifications, NotificationsActivity.class},
                {R.id.nav_audio_messages, MyAudioMessagesActivity.class}, {R.id.nav_my_photos, MyImageMessagesActivity.class}};
        for (Object[] screen : screens) {
            drawer(activity, (Integer) screen[0]);
            assertNotNull(startedActivity(activity, (Class<?>) screen[1]));
        }
        // These two entries show dialogs of their own types rather than starting activities.
        drawer(activity, R.id.nav_about_us);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AboutWindow);
        drawer(activity, R.id.nav_go_premium);
        assertTrue(ShadowDialog.getLatestDialog() instanceof GoPremiumWindow);

        drawer(activity, R.id.nav_add_device);
        // The title is compared with a literal, not a string resource, so a change to that text or
        // a translation breaks this check.
        assertEquals("Automatic registration", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> true);
        // The registration is confirmed with the positive button; the add-device screen starts
        // only after the pending work has run.
        assertNotNull(startedActivity(activity, KidsWatchDeviceAddDialog.class));

        drawer(activity, R.id.nav_device_options);
        AlertDialog devices = ShadowAlertDialog.getLatestAlertDialog();
        // The device options list holds one entry, the single watch, and choosing it passes its
        // address as user_email.
        assertEquals(1, devices.getListView().getAdapter().getCount());
        shadowOf(devices).clickOnItem(0);
        assertEquals(WATCH, startedActivity(activity, DeviceContextMenuDialog.class).getStringExtra("user_email"));

        drawer(activity, R.id.nav_home);
        // Home replaces the content of R.id.frame with a HomeFragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof HomeFragment);
    }

    /** Types into the open text dialog and presses its OK. */
    private static void answer(String text) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText box = findEditText(dialog.getWindow().getDecorView());
        box.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> true);
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null if the tree
     * has none.
     */
    private static EditText findEditText(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The entry for that e-mail in GET /registerdevice, as the signed-in user's app receives it. */
    private static JSONObject friendAsSeen(String email) {
        try {
            JSONArray hits = BackendReplacement.get("/registerdevice/" + MapsActivityTest.uid()).getJSONArray("hits");
            for (int i = 0; i < hits.length(); i++) {
                if (email.equals(hits.getJSONObject(i).getString("user_email"))) return hits.getJSONObject(i);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError(email + " not seen");
    }

    /** The phone's address book: one contact, Bob, with his e-mail. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Static so the test can inspect the cursors after the app has queried; each cursor
         * returned for Data.CONTENT_URI is added here.
         */
        static final List<Cursor> photoQueries = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded, so the resolver will route queries to
            // it.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID});
                contacts.addRow(new Object[]{"1"});
                return contacts;
            }
            MatrixCursor rows = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA1});
            if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) rows.addRow(new Object[]{"Bob Builder", "bob@example.com"});
            if (uri.equals(ContactsContract.Data.CONTENT_URI)) photoQueries.add(rows);
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
