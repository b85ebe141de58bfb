/*
 * Tests the screen that lists who can see the user and each of her watches, with one tab per own
 * device. Rows are blocked and unblocked through a confirmation dialog. Each result is checked by
 * the row text and by the viewer's own friend list on the backend, read by briefly signing in as
 * that viewer. The second test holds back the block request until a search filter has changed the
 * rows, and checks that the block still lands on the viewer whose row was clicked.
 */
package pl.tormedor.myfrap2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.tormedor.myfrap2.activity.ListScreensSupport.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.tormedor.myfrap2.AppTestSupport;
import pl.tormedor.myfrap2.BackendReplacement;
import pl.tormedor.myfrap2.R;

/** C2: who sees me and my watches (drawer); block, unblock, invite back. */
@RunWith(RobolectricTestRunner.class)
public class WhoSeeMeTest {
    static final String WATCH = "123456789012345@devices.tracker.example";

    /**
     * Signs in as the viewer to read that viewer's friend list, then signs back in as Alice so
     * later calls act for her. The e-mail is matched together with its quotes, so only a whole
     * JSON string value counts.
     */
    private static boolean seenBy(String viewer, String email) throws Exception {
        signInAs(viewer);
        String hits = BackendReplacement.get("/registerdevice/" + uid()).getJSONArray("hits").toString();
        signInAs("alice@example.com");
        return hits.contains("\"" + email + "\"");
    }

    /**
     * Clicks the block icon on the row and confirms. It then waits until the row's name becomes
     * nameAfter, with or without the blocked suffix.
     */
    private static void toggleBlock(RecyclerView people, String email, String nameAfter) throws Exception {
        row(people, email).findViewById(R.id.imageViewBlockUser).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.waitFor(() -> ((TextView) row(people, email).findViewById(R.id.list_item_text)).getText().toString().equals(nameAfter));
    }

    @Test
    public void showsATabPerOwnDeviceAndBlocksUnblocksAndInvitesTheViewers() throws Exception {
        AppTestSupport.freshBackendAndPhone();
        account("Alice", "alice@example.com");
        account("Bob", "bob@example.com");
        adds("alice@example.com");
        account("Carol", "carol@example.com");
        // Bob adds Alice and Carol adds the watch, so Alice's own tab and the watch's tab each
        // list one viewer.
        adds(WATCH);
        signInAs("alice@example.com");
        adds(WATCH);
        mapLoadsFriends();

        WhoSeeMe a = Robolectric.buildActivity(WhoSeeMe.class).setup().get();
        String blocked = " (" + a.getString(R.string.text_blocked) + ")";
        RecyclerView people = page(a, "").findViewById(R.id.main_recycler);
        assertEquals(1, rows(people).size());
        toggleBlock(people, "bob@example.com", "Bob" + blocked);
        // Blocking Bob removes Alice from Bob's list, and unblocking him restores her.
        assertFalse(seenBy("bob@example.com", "alice@example.com"));
        toggleBlock(people, "bob@example.com", "Bob");
        assertTrue(seenBy("bob@example.com", "alice@example.com"));

        // Alice already has the watch, so inviting Bob back is complete once her list reaches two
        // entries.
        row(people, "bob@example.com").findViewById(R.id.imageViewInviteUser).performClick();
        AppTestSupport.waitFor(() -> {
            try {
                return BackendReplacement.get("/registerdevice/" + uid()).getJSONArray("hits").length() == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        RecyclerView watchViewers = page(a, WATCH).findViewById(R.id.main_recycler);
        assertEquals(1, rows(watchViewers).size());
        toggleBlock(watchViewers, "carol@example.com", "Carol" + blocked);
        // Blocking Carol on the watch's tab removes the watch from Carol's list.
        assertFalse(seenBy("carol@example.com", WATCH));
    }

    @Test
    public void aTabRebuiltWhileLoadingGetsItsListAndABlockLandsOnTheConfirmedViewer() throws Exception {
        AppTestSupport.freshBackendAndPhone();
        account("Alice", "alice@example.com");
        account("Bob", "bob@example.com");
        adds("alice@example.com");
        account("Carol", "carol@example.com");
        adds("alice@example.com");
        signInAs("alice@example.com");
        adds(WATCH, "123456789012346@devices.tracker.example");
        mapLoadsFriends();

        // Bob and Carol both add Alice, so her own tab has two viewers, and searching for carol
        // must narrow it to one.
        WhoSeeMe a = firstTabRebuiltWhileItsRequestRuns(WhoSeeMe.class);
        View mine = page(a, "");
        RecyclerView people = mine.findViewById(R.id.main_recycler);
        EditText search = mine.findViewById(R.id.txtSearchFriendName);
        search.setText("carol");
        assertEquals(1, rows(people).size());
        search.setText("");

        // the first viewer is blocked; before the reply the search shows only the other one
        View first = rows(people).get(0);
        // Whichever viewer is listed first is the one blocked. The other one is worked out from
        // it, so the test does not depend on list order.
        String blocked = ((TextView) first.findViewById(R.id.list_item_email)).getText().toString();
        String other = blocked.equals("bob@example.com") ? "carol@example.com" : "bob@example.com";
        List<Runnable> requests = new ArrayList<>();
        // Queued task runnables are collected instead of run, so the block request only runs after
        // the search below changes the rows. The override is cleared right after the confirmation
        // so later tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(requests::add); // the request waits until the list is filtered
        first.findViewById(R.id.imageViewBlockUser).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowPausedAsyncTask.overrideExecutor(null);
        search.setText(other);
        rows(people);
        // Running the held request now completes the block while the filtered list shows only the
        // other viewer.
        requests.forEach(Runnable::run);
        // The block is complete once the progress bar on the clicked row's view is gone.
        AppTestSupport.waitFor(() -> first.findViewById(R.id.progressBarBlocking).getVisibility() == View.GONE);
        // The other viewer, the only row at this point, must not be marked blocked. Once the
        // search is cleared, the viewer whose row was clicked must be.
        assertFalse(((TextView) row(people, other).findViewById(R.id.list_item_text)).getText().toString()
                .contains(a.getString(R.string.text_blocked)));
        search.setText("");
        assertTrue(((TextView) row(people, blocked).findViewById(R.id.list_item_text)).getText().toString()
                .contains(a.getString(R.string.text_blocked)));
    }
}
