/*
 * Drives the places list screen and its editor, started for request 2000. setUp signs in one
 * account and puts a fix at 52.23, 21.01 on the static profile, which forgetLocation clears; the
 * new place's row shows that fix. edit runs whichever editor the list just started and hands its
 * result back, so it must follow the click that opened the editor. The tests add, edit and delete
 * a place, check that a place used by an alert cannot be deleted, and check the editor's name and
 * radius rules.
 */
package pl.tormedor.myfrap2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.tormedor.myfrap2.activity.ListScreensSupport.*;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import pl.tormedor.myfrap2.AppTestSupport;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.common.MyAlert;
import pl.tormedor.myfrap2.common.MyPlace;
import pl.tormedor.myfrap2.common.MyPlacesCache;

/** C5: my places, the list (drawer) and its editor (request 2000). */
@RunWith(RobolectricTestRunner.class)
public class MyPlacesListActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshBackendAndPhone();
        account("Alice", "alice@example.com");
        MapsActivityHelper.myProfile.location = new Location("gps");
        MapsActivityHelper.myProfile.location.setLatitude(52.23);
        MapsActivityHelper.myProfile.location.setLongitude(21.01);
    }

    @After
    public void forgetLocation() {
        MapsActivityHelper.myProfile.location = null; // the profile is static: other tests start without a fix
    }

    /** Runs the editor the list started: types name and radius, saves, hands the result back. */
    private static void edit(MyPlacesListActivity list, String name, String radius) throws Exception {
        // getNextStartedActivityForResult takes the started intent off the queue, so each call
        // needs a fresh start from the list.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(2000, started.requestCode);
        MyPlacesEditorActivity editor = Robolectric.buildActivity(MyPlacesEditorActivity.class, started.intent).setup().get();
        // Lets work the editor posted during setup finish before the fields are typed into.
        idle();
        ((EditText) editor.findViewById(R.id.txtPlaceName)).setText(name);
        ((EditText) editor.findViewById(R.id.txtPlaceRadius)).setText(radius);
        editor.findViewById(R.id.btnSave).performClick();
        AppTestSupport.waitFor(editor::isFinishing);
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    }

    @Test
    public void addsEditsAndDeletesAPlace() throws Exception {
        MyPlacesListActivity list = Robolectric.buildActivity(MyPlacesListActivity.class).setup().get();
        RecyclerView places = list.findViewById(R.id.main_recycler);
        assertEquals(View.VISIBLE, list.findViewById(R.id.txtNoPlacesFound).getVisibility());

        list.findViewById(R.id.fab).performClick();
        edit(list, "Home", "0.3");
        // The row shows the fix from setUp as "52.23 , 21.01 " followed by text_in_radius.
        assertTrue(((TextView) row(places, "Home").findViewById(R.id.list_item_gps_conditions)).getText().toString()
                .startsWith("52.23 , 21.01 " + list.getString(R.string.text_in_radius)));
        MyPlace stored = new MyPlacesCache(list).getAllPlaces("alice@example.com").get(0);
        assertEquals(0.3, stored.getCircleRadius(), 0.01); // read back from the circle drawn on the map
        assertEquals(View.GONE, list.findViewById(R.id.txtNoPlacesFound).getVisibility());

        row(places, "Home").findViewById(R.id.cardViewHolder).performClick();
        choose(R.id.action_places_contextmenu_edit);
        // Editing replaces the place rather than adding one: a single row remains under the new
        // name, with the same stored id.
        edit(list, "Grandma", "1");
        assertEquals(1, rows(places).size());
        row(places, "Grandma");
        assertEquals(stored.id, new MyPlacesCache(list).getAllPlaces("alice@example.com").get(0).id);

        row(places, "Grandma").findViewById(R.id.cardViewHolder).performClick();
        choose(R.id.action_places_contextmenu_delete);
        assertEquals(0, rows(places).size());
        assertEquals(View.VISIBLE, list.findViewById(R.id.txtNoPlacesFound).getVisibility());
    }

    @Test
    public void aPlaceUsedByAnAlertStaysAndTheEditorChecksNameAndRadius() throws Exception {
        // A locally cached alert refers to the place School, which the list shows. That link makes
        // the delete below fail.
        MyAlert.fromAlertDef(0, "bob@example.com", "School", 1, MyPlace.fromPlaceDef(0, "School", 52.1, 21.1, 0.5, null), 0)
                .storeInLocalCache(ctx(), "alice@example.com");
        MyPlacesListActivity list = Robolectric.buildActivity(MyPlacesListActivity.class).setup().get();
        RecyclerView places = list.findViewById(R.id.main_recycler);
        row(places, "School").findViewById(R.id.cardViewHolder).performClick();
        choose(R.id.action_places_contextmenu_delete);
        // The delete is refused with cannot_delete_place_message, and the row stays.
        assertEquals(list.getString(R.string.cannot_delete_place_message), lastMessage());
        assertEquals(1, rows(places).size());

        list.findViewById(R.id.fab).performClick();
        MyPlacesEditorActivity editor = Robolectric.buildActivity(MyPlacesEditorActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        // The empty name is reported first, and a radius of 0 is rejected next. Neither save
        // finishes the editor.
        editor.findViewById(R.id.btnSave).performClick();
        assertEquals(editor.getString(R.string.place_validation_empty_name_message), lastMessage());
        ((EditText) editor.findViewById(R.id.txtPlaceName)).setText("Park");
        ((EditText) editor.findViewById(R.id.txtPlaceRadius)).setText("0");
        editor.findViewById(R.id.btnSave).performClick();
        assertEquals(editor.getString(R.string.place_validation_radius_message), lastMessage());
        assertFalse(editor.isFinishing());
    }
}
