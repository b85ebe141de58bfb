/*
 * Tests the campaign list: showing a campaign with its description, subscribing and unsubscribing,
 * a failed subscribe, the empty list and a campaign that has not started yet. Campaigns are seeded
 * on the backend with put, the screen is opened and the test waits for its progress bar to
 * disappear, and rows are then found by title. Subscriptions are checked both on screen and
 * through the device registry on the backend, whose hit count rises to 1 after subscribing and
 * falls back to 0 after unsubscribing.
 */
package pl.tormedor.myfrap2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.tormedor.myfrap2.activity.ListScreensSupport.*;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.tormedor.myfrap2.AppTestSupport;
import pl.tormedor.myfrap2.BackendReplacement;
import pl.tormedor.myfrap2.R;

/** C6: campaigns (drawer), subscribe and unsubscribe, description from desc_url. */
@RunWith(RobolectricTestRunner.class)
public class CampaignListActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshBackendAndPhone();
        // Every test runs signed in as this account, which the subscribe requests need.
        account("Alice", "alice@example.com");
    }

    /**
     * Opens the screen and waits until the progress bar is gone, which marks the list as loaded.
     */
    private static CampaignListActivity open() throws Exception {
        CampaignListActivity a = Robolectric.buildActivity(CampaignListActivity.class).setup().get();
        AppTestSupport.waitFor(() -> a.findViewById(R.id.main_progress).getVisibility() == View.GONE);
        return a;
    }

    /**
     * Counts the hits stored for this device's id; the tests expect it to equal the number of
     * subscribed campaigns.
     */
    private static int seenCampaigns() throws Exception {
        JSONArray hits = BackendReplacement.get("/registerdevice/" + uid()).getJSONArray("hits");
        return hits.length();
    }

    @Test
    public void showsACampaignWithItsDescriptionAndSubscribesAndUnsubscribes() throws Exception {
        put("/stub/campaign", new JSONObject().put("title", "Clean the park").put("description", "Bring gloves"));

        CampaignListActivity a = open();
        RecyclerView list = a.findViewById(R.id.main_recycler);
        View row = row(list, "Clean the park");
        // The description arrives in a separate request after the row is shown, so the test waits
        // for the text rather than reading it at once.
        AppTestSupport.waitFor(() -> ((TextView) row.findViewById(R.id.txtHtmlDescription)).getText().toString().contains("Bring gloves"));
        Button button = row.findViewById(R.id.btnSubscribeUnsubscribe);
        assertEquals(a.getString(R.string.text_subscribe), button.getText().toString());
        // Subscribing is blocked until the terms checkbox is ticked.
        assertFalse(button.isEnabled());
        row.findViewById(R.id.chkAgreeTerms).performClick();
        assertTrue(button.isEnabled());

        button.performClick();
        // Success is reported by a toast, and only after the server answers.
        AppTestSupport.waitFor(() -> a.getString(R.string.campaign_subscribe_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(a.getString(R.string.text_unsubscribe), ((Button) row(list, "Clean the park")
                .findViewById(R.id.btnSubscribeUnsubscribe)).getText().toString());
        assertEquals(1, seenCampaigns());

        mapLoadsFriends(); // the map reloads its markers after "matched-new-friends-event"
        // A freshly opened screen reads the subscription back from the server and shows the button
        // as unsubscribe, enabled without ticking the terms.
        Button reopened = row(open().findViewById(R.id.main_recycler), "Clean the park").findViewById(R.id.btnSubscribeUnsubscribe);
        assertEquals(a.getString(R.string.text_unsubscribe), reopened.getText().toString());
        assertTrue(reopened.isEnabled());
        // The unsubscribe is clicked in the first screen's list, which still works after the
        // second screen has been opened.
        row(list, "Clean the park").findViewById(R.id.btnSubscribeUnsubscribe).performClick();
        AppTestSupport.waitFor(() -> a.getString(R.string.campaign_unsubscribe_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(a.getString(R.string.text_subscribe), ((Button) row(list, "Clean the park")
                .findViewById(R.id.btnSubscribeUnsubscribe)).getText().toString());
        assertEquals(0, seenCampaigns());
    }

    @Test
    public void aSubscribeThatFailsGivesTheButtonBack() throws Exception {
        put("/stub/campaign", new JSONObject().put("title", "Clean the park"));
        View row = row(open().findViewById(R.id.main_recycler), "Clean the park");
        row.findViewById(R.id.chkAgreeTerms).performClick();
        BackendReplacement.get("/stub/reset"); // the server forgets the session
        row.findViewById(R.id.btnSubscribeUnsubscribe).performClick();
        // While a request runs, the button is hidden and the progress bar shown; a failed
        // subscribe must swap them back so the user can retry.
        AppTestSupport.waitFor(() -> row.findViewById(R.id.btnSubscribeUnsubscribe).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row.findViewById(R.id.progressBarSubscribing).getVisibility());
    }

    @Test
    public void noCampaignsShowsTheEmptyTextAndANotStartedOneCannotBeJoined() throws Exception {
        // With no campaigns seeded, the empty-list text is shown.
        assertEquals(View.VISIBLE, open().findViewById(R.id.txtNoAlertsFound).getVisibility());

        // Start and end dates far in the future make the campaign not started yet.
        put("/stub/campaign", new JSONObject().put("title", "Winter run")
                .put("dateStart", "2100-01-01 10:00").put("dateEnd", "2100-01-02 10:00"));
        CampaignListActivity a = open();
        View row = row(a.findViewById(R.id.main_recycler), "Winter run");
        row.findViewById(R.id.chkAgreeTerms).performClick();
        // Even with the terms agreed, a campaign that has not started cannot be joined.
        assertFalse(row.findViewById(R.id.btnSubscribeUnsubscribe).isEnabled());
        assertTrue(((TextView) row.findViewById(R.id.txtStartEndTime)).getText().toString()
                .startsWith(a.getString(R.string.text_starting) + " 2100-01-01 10:00"));
    }
}
