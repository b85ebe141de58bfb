/*
 * Drives the friends list screen: its rows, the show-on-map button, relation removal with a
 * confirm dialog, and search filtering. setUp creates a friend account with a position and then
 * the acting account. Each test adds friends and opens the list through open, which waits for
 * loading to end. Checks go through visible rows, the local friends cache, registerdevice hits on
 * the backend and zoom-to-location-event broadcasts.
 */
package pl.tormedor.myfrap2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.tormedor.myfrap2.activity.ListScreensSupport.*;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.tormedor.myfrap2.AppTestSupport;
import pl.tormedor.myfrap2.BackendReplacement;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.MyFriendsCache;

/** C1: the drawer's "my friends" list. */
@RunWith(RobolectricTestRunner.class)
public class MyFriendsListActivityTest {
    static final String WATCH = "123456789012345@devices.tracker.example";

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshBackendAndPhone();
        account("Bob", "bob@example.com");
        reportsPosition(52.2, 21.0, 10f, 0);
        account("Alice", "alice@example.com");
    }

    /**
     * setup() can return before loading ends. Waiting for main_progress to be GONE lets callers
     * read rows straight away.
     */
    private static MyFriendsListActivity open() throws Exception {
        MyFriendsListActivity a = Robolectric.buildActivity(MyFriendsListActivity.class).setup().get();
        AppTestSupport.waitFor(() -> a.findViewById(R.id.main_progress).getVisibility() == View.GONE);
        return a;
    }

    @Test
    public void listsFriendsShowsOneOnTheMapAgainRemovesARelationAndZoomsToAFriend() throws Exception {
        adds("bob@example.com", WATCH);
        mapLoadsFriends();
        MyFriendsCache cache = new MyFriendsCache(ctx());
        cache.setRemoveFromTheMap(ctx(), "bob@example.com", true); // as "remove from map" in Bob's menu does

        MyFriendsListActivity a = open();
        RecyclerView list = a.findViewById(R.id.main_recycler);
        assertEquals("(2/2)", ((TextView) a.findViewById(R.id.txtTotalNumber)).getText().toString());
        // For a friend flagged off the map, the tap asks whether to show them again, and
        // confirming clears the cache flag instead of zooming.
        row(list, "Bob").findViewById(R.id.imageViewShowOnTheMap).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(cache.getRemoveFromTheMapFlag(ctx(), "bob@example.com"));

        // Removing the watch leaves one row and one registerdevice hit for the current uid.
        row(list, "123456789012345").findViewById(R.id.imageRemoveRelationWithPerson).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, BackendReplacement.get("/registerdevice/" + uid()).getJSONArray("hits").length());

        // The receiver is registered after the removal, so it collects only the zoom broadcast.
        // Its lat and lon are the 52.2, 21.0 position from setUp, and the list then finishes.
        List<Intent> zooms = new ArrayList<>();
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                zooms.add(intent);
            }
        }, new IntentFilter("zoom-to-location-event"));
        row(list, "Bob").findViewById(R.id.imageViewShowOnTheMap).performClick();
        AppTestSupport.waitFor(() -> !zooms.isEmpty());
        assertEquals(52.2, zooms.get(0).getDoubleExtra("lat", 0), 1e-6);
        assertEquals(21.0, zooms.get(0).getDoubleExtra("lon", 0), 1e-6);
        assertTrue(a.isFinishing());
    }

    /**
     * With sharing ended, Bob's row shows the private-mode badge. His removal request is held back
     * by overriding the AsyncTask executor, and the search filters the list down to the watch
     * before the request runs. The row now bound to the watch must hide the badge, and the reply
     * must drop Bob rather than the row now shown.
     */
    @Test
    public void aRowReusedAfterFilteringShowsItsOwnFriendAndTheRemovalDropsTheConfirmedOne() throws Exception {
        signInAs("bob@example.com");
        put("/position/" + uid(), new JSONObject().put("user_email", "bob@example.com").put("sharing_ended", true)); // Bob goes private
        signInAs("alice@example.com");
        adds("bob@example.com", WATCH);
        MyFriendsListActivity a = open();
        RecyclerView list = a.findViewById(R.id.main_recycler);
        View bob = row(list, "Bob");
        assertEquals(View.VISIBLE, bob.findViewById(R.id.list_item_has_private_mode).getVisibility());

        // Bob's removal is confirmed; before the reply the search shows only the watch
        List<Runnable> request = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(request::add); // the request waits until the list is filtered
        bob.findViewById(R.id.imageRemoveRelationWithPerson).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // Resetting the executor to null lets later tasks run as usual. Only the request queued
        // above stays held until it is run by hand.
        ShadowPausedAsyncTask.overrideExecutor(null);
        ((EditText) a.findViewById(R.id.txtSearchFriendName)).setText("123456789012345");
        assertEquals(View.GONE, row(list, "123456789012345").findViewById(R.id.list_item_has_private_mode).getVisibility());
        request.forEach(Runnable::run);
        // The blocking progress on Bob's former view hides once the held request has finished.
        AppTestSupport.waitFor(() -> bob.findViewById(R.id.progressBarBlocking).getVisibility() == View.GONE);
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, "123456789012345");
        assertEquals(1, BackendReplacement.get("/registerdevice/" + uid()).getJSONArray("hits").length());
    }

    /**
     * A block Bob sets on the acting email keeps him out of the list: no rows, (0/0), and the
     * empty text shown. A watch with no reported position is listed, but tapping show-on-map only
     * shows a message and keeps the list open.
     */
    @Test
    public void leavesOutAPersonWhoBlockedMeAndCannotZoomToAFriendWithoutPosition() throws Exception {
        adds("bob@example.com");
        signInAs("bob@example.com");
        assertTrue(put("/block/", new JSONObject().put("uid", uid()).put("user_email", "alice@example.com")).getBoolean("success"));
        signInAs("alice@example.com");
        MyFriendsListActivity a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtNoContactsFound).getVisibility());
        assertEquals("(0/0)", ((TextView) a.findViewById(R.id.txtTotalNumber)).getText().toString());

        adds(WATCH);
        // The list is reopened so that it picks up the watch added after the first open.
        a = open();
        RecyclerView list = a.findViewById(R.id.main_recycler);
        assertEquals(1, rows(list).size());
        row(list, "123456789012345").findViewById(R.id.imageViewShowOnTheMap).performClick();
        assertEquals(a.getString(R.string.contact_has_no_location_information_message), lastMessage());
        assertFalse(a.isFinishing());
    }
}
