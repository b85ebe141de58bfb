/*
 * Drives the alert list screen and the alert editor it starts for request 3000 under Robolectric,
 * against the replaced backend. setUp builds a shared world: a friend account with a reported
 * position, then the acting account that adds that friend and loads friends, and a fixed fix on
 * the static profile, which forgetLocation clears after each test. Each test opens the list
 * through openList, builds the editor by hand from the intent the list started, and hands the
 * editor's result back with receiveResult. Rows on screen are then checked against what
 * serverAlerts reads back from the backend.
 */
package pl.tormedor.myfrap2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.tormedor.myfrap2.activity.ListScreensSupport.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import pl.tormedor.myfrap2.AppTestSupport;
import pl.tormedor.myfrap2.BackendReplacement;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.common.MyAlert;
import pl.tormedor.myfrap2.common.MyPlace;
import pl.tormedor.myfrap2.http.AlertSendToServerTask;

/** C4: my alerts, the list (drawer) and the editor its button opens (request 3000). */
@RunWith(RobolectricTestRunner.class)
public class MyAlertsListActivityTest {

    /**
     * Order matters: the position at 52.2, 21.0 is reported before the second account is set up,
     * and the second account adds the first and loads friends. That gives the editor exactly one
     * friend to choose. The fix at 52.23, 21.01 is what the first test later finds as the sent
     * alert's geoRadius latitude.
     */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshBackendAndPhone();
        account("Bob", "bob@example.com");
        reportsPosition(52.2, 21.0, 10f, 0);
        account("Alice", "alice@example.com");
        adds("bob@example.com");
        mapLoadsFriends();
        MapsActivityHelper.myProfile.location = new Location("gps");
        MapsActivityHelper.myProfile.location.setLatitude(52.23);
        MapsActivityHelper.myProfile.location.setLongitude(21.01);
    }

    @After
    public void forgetLocation() {
        MapsActivityHelper.myProfile.location = null; // the profile is static: other tests start without a fix
    }

    /**
     * Stores a nonzero lastcheck in the imported-contacts preferences. The fab opens the editor
     * only after this is set, as the validation test shows by clicking before and after. commit
     * writes synchronously, so the very next click sees the value.
     */
    private static void contactsSynced() {
        ctx().getSharedPreferences("gplus_imported_contacts", Context.MODE_PRIVATE).edit().putLong("lastcheck", 1).commit();
    }

    /**
     * The static profile is written into the start intent with toIntent, and setup() runs the
     * activity from create through resume.
     */
    private static MyAlertsListActivity openList() {
        Intent intent = new Intent(ctx(), MyAlertsListActivity.class);
        MapsActivityHelper.myProfile.toIntent(intent);
        return Robolectric.buildActivity(MyAlertsListActivity.class, intent).setup().get();
    }

    /**
     * Reads the alerts the backend holds for the current uid and the acting email, with
     * get_config=1. The tests read hits[i].alert_json from the result, and an empty hits array
     * after a delete.
     */
    private static JSONArray serverAlerts() throws Exception {
        return BackendReplacement.get("/alerts/" + uid() + "?email=alice@example.com&get_config=1").getJSONArray("hits");
    }

    /**
     * The list starts with txtNoAlertsFound visible, and the fab asks for the editor with request
     * 3000. The alert gets a name and the one friend, and the list learns of the save only through
     * the receiveResult call below, since the two activities are built separately.
     */
    @Test
    public void createsAnAlertInTheEditorSendsItAndDeletesIt() throws Exception {
        contactsSynced();
        MyAlertsListActivity list = openList();
        assertEquals(View.VISIBLE, list.findViewById(R.id.txtNoAlertsFound).getVisibility());
        list.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(3000, started.requestCode);
        MyAlertsEditorActivity editor = Robolectric.buildActivity(MyAlertsEditorActivity.class, started.intent).setup().get();
        // Lets work the editor posted during setup run before its fields are typed into.
        idle();
        ((EditText) editor.findViewById(R.id.txtAlertName)).setText("School");
        editor.findViewById(R.id.btnAddPerson).performClick();
        // Picks entry 0 of the person chooser that btnAddPerson opened, which is the friend loaded
        // in setUp.
        choose(0);
        editor.findViewById(R.id.btnSave).performClick();
        // The result intent is read only after the editor is finishing, so it holds what the save
        // produced.
        AppTestSupport.waitFor(editor::isFinishing);
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        RecyclerView alerts = list.findViewById(R.id.main_recycler);
        // The row appears asynchronously. The second wait is for its execution info to settle on
        // text_never_triggered, which is filled in later than the row itself.
        AppTestSupport.waitFor(() -> alerts.getAdapter().getItemCount() == 1);
        AppTestSupport.waitFor(() -> ((TextView) row(alerts, "School").findViewById(R.id.txtExecutionInfo)).getText()
                .toString().equals(list.getString(R.string.text_never_triggered)));
        assertEquals("Bob", ((TextView) row(alerts, "School").findViewById(R.id.list_item_email)).getText().toString());
        // The alert the backend stored carries the friend's email in userids and gpsCriteriaOption
        // 1. Its geoRadius latitude is the 52.23 fix from setUp.
        JSONObject sent = serverAlerts().getJSONObject(0).getJSONObject("alert_json");
        assertEquals("bob@example.com", sent.getString("userids"));
        assertEquals(1, sent.getInt("gpsCriteriaOption"));
        assertEquals(52.23, sent.getJSONObject("geoRadius").getDouble("lat"), 1e-9);

        // Clicking the card opens the context menu. Delete must empty both the list, so
        // txtNoAlertsFound shows again, and the server's hits.
        row(alerts, "School").findViewById(R.id.cardViewHolder).performClick();
        choose(R.id.action_places_contextmenu_delete);
        AppTestSupport.waitFor(() -> list.findViewById(R.id.txtNoAlertsFound).getVisibility() == View.VISIBLE);
        assertEquals(0, serverAlerts().length());
    }

    /**
     * The alert is sent straight through AlertSendToServerTask and is never stored locally, so the
     * list can show it only by reading the server. execute().get() blocks until the task has
     * returned.
     */
    @Test
    public void listTakesInAlertsKnownOnlyToTheServer() throws Exception {
        MyAlert alert = MyAlert.fromAlertDef(0, "bob@example.com", "Park", 1, MyPlace.fromPlaceDef(0, "Park", 52.1, 21.1, 0.5, null), 0);
        new AlertSendToServerTask(null, null, uid(), "Alice", "alice@example.com", alert).execute().get();

        MyAlertsListActivity list = openList();
        RecyclerView alerts = list.findViewById(R.id.main_recycler);
        AppTestSupport.waitFor(() -> alerts.getAdapter().getItemCount() == 1);
        // The GPS line is text_place_for, ": ", then lat " , " lon, a space, text_in_radius and
        // the radius in km. For Park that gives ": 52.1 , 21.1 " followed by "0.5 km".
        assertEquals(list.getString(R.string.text_place_for) + ": 52.1 , 21.1 " + list.getString(R.string.text_in_radius) + "0.5 km",
                ((TextView) row(alerts, "Park").findViewById(R.id.list_item_gps_conditions)).getText().toString());

        // editing it, the user saves before the editor's map has loaded (setup() would idle until it has):
        // the save waits for the map
        row(alerts, "Park").findViewById(R.id.cardViewHolder).performClick();
        choose(R.id.action_places_contextmenu_edit);
        MyAlertsEditorActivity editor = Robolectric.buildActivity(MyAlertsEditorActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).create().start().postCreate(null).resume().get();
        editor.findViewById(R.id.btnSave).performClick();
        AppTestSupport.waitFor(editor::isFinishing);
        // The result extras alertname and place.lat show that the server-only alert's name and
        // place reached the editor and came back on save.
        assertEquals("Park", shadowOf(editor).getResultIntent().getStringExtra("alertname"));
        assertEquals(52.1, shadowOf(editor).getResultIntent().getDoubleExtra("place.lat", 0), 1e-9);
    }

    /**
     * Park goes to the server and also into the local cache, while Home goes only into the local
     * cache. After Park is deleted, the row it left is used for Home, which must then show empty
     * execution info rather than Park's text.
     */
    @Test
    public void aRowLeftByADeletedServerAlertShowsNoExecutionInfoForALocalOnlyAlert() throws Exception {
        MyAlert park = MyAlert.fromAlertDef(0, "bob@example.com", "Park", 1, MyPlace.fromPlaceDef(0, "Park", 52.1, 21.1, 0.5, null), 0);
        new AlertSendToServerTask(null, null, uid(), "Alice", "alice@example.com", park).execute().get();
        idle(); // the task keeps the server's id
        park.storeInLocalCache(ctx(), "alice@example.com");
        MyAlert.fromAlertDef(0, "bob@example.com", "Home", 1, MyPlace.fromPlaceDef(0, "Home", 52.3, 21.2, 0.5, null), 0)
                .storeInLocalCache(ctx(), "alice@example.com"); // never sent

        MyAlertsListActivity list = openList();
        RecyclerView alerts = list.findViewById(R.id.main_recycler);
        AppTestSupport.waitFor(() -> ((TextView) row(alerts, "Park").findViewById(R.id.txtExecutionInfo)).getText()
                .toString().equals(list.getString(R.string.text_never_triggered)));
        row(alerts, "Park").findViewById(R.id.cardViewHolder).performClick();
        choose(R.id.action_places_contextmenu_delete);
        AppTestSupport.waitFor(() -> alerts.getAdapter().getItemCount() == 1);
        // An alert that was never sent has no execution info, so its row shows the empty string.
        assertEquals("", ((TextView) row(alerts, "Home").findViewById(R.id.txtExecutionInfo)).getText().toString());
    }

    /**
     * Validation runs in a fixed order: contacts sync, empty name, invalid place, then no friend.
     * Each failure sets the last message and leaves the editor open.
     */
    @Test
    public void newAlertNeedsSyncedContactsANameAPlaceAndAFriend() throws Exception {
        MyAlertsListActivity list = openList();
        list.findViewById(R.id.fab).performClick();
        assertEquals(list.getString(R.string.contacts_sync_needed_message), lastMessage());

        contactsSynced();
        list.findViewById(R.id.fab).performClick();
        MyAlertsEditorActivity editor = Robolectric.buildActivity(MyAlertsEditorActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        View save = editor.findViewById(R.id.btnSave);
        save.performClick();
        assertEquals(editor.getString(R.string.alert_validation_emmpty_name_text), lastMessage());
        ((EditText) editor.findViewById(R.id.txtAlertName)).setText("School");
        Spinner places = editor.findViewById(R.id.spinnerPlacesList);
        // Index 0 of the places spinner is rejected as a place while index 1 passes. The third
        // save therefore reaches the friend check.
        places.setSelection(0);
        save.performClick();
        assertEquals(editor.getString(R.string.select_valid_place_message), lastMessage());
        places.setSelection(1);
        save.performClick();
        assertEquals(editor.getString(R.string.alert_validation_select_palce_friends_message), lastMessage());
        assertFalse(editor.isFinishing());
        assertTrue(new MyAlert().getUsersAsList().isEmpty()); // a new alert's users, none yet
    }
}
