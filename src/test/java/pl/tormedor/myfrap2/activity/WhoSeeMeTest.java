package pl.tormedor.myfrap2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.tormedor.myfrap2.activity.ListScreensSupport.*;

import android.app.AlertDialog;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;


import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.tormedor.myfrap2.AppTestSupport;
import pl.tormedor.myfrap2.BackendReplacement;
import pl.tormedor.myfrap2.R;

/** C2: who sees me and my watches; block, unblock, invite back. */
@RunWith(RobolectricTestRunner.class)
public class WhoSeeMeTest {
    static final String WATCH = "123456789012345@devices.tracker.example";

    private static WhoSeeMe.PlaceholderFragment tab(WhoSeeMe a, String email) throws Exception {
        rows(a.findViewById(R.id.container)); // lays the pager out, which adds its pages
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (email.equals(f.getArguments().getString("user_email"))) {
                WhoSeeMe.PlaceholderFragment p = (WhoSeeMe.PlaceholderFragment) f;
                AppTestSupport.waitFor(() -> p.recyclerView.getAdapter() != null);
                return p;
            }
        throw new AssertionError("no tab for " + email);
    }

    private static boolean seenBy(String viewer, String email) throws Exception {
        signInAs(viewer);
        JSONArray hits = BackendReplacement.get("/registerdevice/" + uid()).getJSONArray("hits");
        signInAs("alice@example.com");
        for (int i = 0; i < hits.length(); i++) if (hits.getJSONObject(i).getString("user_email").equals(email)) return true;
        return false;
    }

    @Test
    public void showsATabPerOwnDeviceAndBlocksUnblocksAndInvitesTheViewers() throws Exception {
        fresh();
        account("Alice", "alice@example.com");
        account("Bob", "bob@example.com");
        adds("alice@example.com");
        account("Carol", "carol@example.com");
        adds(WATCH);
        signInAs("alice@example.com");
        adds(WATCH);
        mapLoadsFriends();

        WhoSeeMe a = Robolectric.buildActivity(WhoSeeMe.class).setup().get();
        WhoSeeMe.PlaceholderFragment mine = tab(a, "");
        RecyclerView people = mine.recyclerView;
        assertEquals(1, rows(people).size());
        row(people, "bob@example.com").findViewById(R.id.imageViewBlockUser).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.waitFor(() -> ((TextView) row(people, "bob@example.com").findViewById(R.id.list_item_text))
                .getText().toString().endsWith("(" + a.getString(R.string.text_blocked) + ")"));
        assertTrue(!seenBy("bob@example.com", "alice@example.com"));

        row(people, "bob@example.com").findViewById(R.id.imageViewBlockUser).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.waitFor(() -> ((TextView) row(people, "bob@example.com").findViewById(R.id.list_item_text))
                .getText().toString().equals("Bob"));
        assertTrue(seenBy("bob@example.com", "alice@example.com"));

        row(people, "bob@example.com").findViewById(R.id.imageViewInviteUser).performClick();
        AppTestSupport.waitFor(() -> {
            try {
                return BackendReplacement.get("/registerdevice/" + uid()).getJSONArray("hits").length() == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        RecyclerView watchViewers = tab(a, WATCH).recyclerView;
        assertEquals(1, rows(watchViewers).size());
        row(watchViewers, "carol@example.com").findViewById(R.id.imageViewBlockUser).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.waitFor(() -> ((TextView) row(watchViewers, "carol@example.com").findViewById(R.id.list_item_text))
                .getText().toString().contains(a.getString(R.string.text_blocked)));
        assertTrue(!seenBy("carol@example.com", WATCH));
    }
}
