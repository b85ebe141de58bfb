/*
 * Walks the pairing flow from a watch's device menu to the backend. Two watches are added for a
 * signed-in parent, and the menu's pair action leads through confirmations to PairDevicesActivity.
 * The pairing screen is then driven through list dialogs. Identical picks are rejected first, and
 * two different ones are then accepted; the paired flag must land in both the local cache and the
 * parent's device list on the backend.
 */
package pl.tormedor.myfrap2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.tormedor.myfrap2.activity.WatchFixture.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.tormedor.myfrap2.BackendReplacement;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.MapsActivityHelper;

@RunWith(RobolectricTestRunner.class)
public class PairDevicesActivityTest {
    private static final String SECOND = "358000000000002@devices.tracker.example";

    /**
     * Presses the positive button of the latest alert and runs the main looper, so whatever that
     * click posts is shown before the caller asserts.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a pair button, then clicks the list item at the given index in the chooser it opens.
     * Picking index 0 for both buttons selects the same device twice.
     */
    private static void pick(PairDevicesActivity pairing, int button, int device) {
        pairing.findViewById(button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(device);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twoWatchesPickedFromTheMenuArePaired() throws Exception {
        parentSignedIn();
        addWatch(IMEI, "600100200");
        addWatch("358000000000002", "600100201");
        loadMap();
        DeviceContextMenuDialog menu = menuFor(MapsActivityHelper.findMyFriendByNumberOrEmail(WATCH));
        menu.findViewById(R.id.action_marker_paired_device).performClick();
        // The first confirmation brings up the pairing question, and the second accepts it, which
        // starts the pairing screen.
        confirm();
        assertEquals(menu.getString(R.string.question_pair_devices_together), shownMessage());
        confirm();
        Intent opened = shadowOf(menu).getNextStartedActivity();
        assertEquals(PairDevicesActivity.class.getName(), opened.getComponent().getClassName());

        PairDevicesActivity pairing = Robolectric.buildActivity(PairDevicesActivity.class, opened).setup().get();
        // Submit is disabled until devices have been picked.
        assertFalse(pairing.findViewById(R.id.btnSubmit).isEnabled());
        pick(pairing, R.id.btnPair1, 0);
        pick(pairing, R.id.btnPair2, 0);
        pairing.findViewById(R.id.btnSubmit).performClick();
        assertEquals(pairing.getString(R.string.select_two_different_devices), shownMessage());

        // Changing only the second slot to index 1 makes the two picks differ, so submit now goes
        // to the backend and the test waits for the success dialog.
        pick(pairing, R.id.btnPair2, 1);
        pairing.findViewById(R.id.btnSubmit).performClick();
        waitForMessage(R.string.pairing_success_message);
        assertEquals(Integer.valueOf(1), cached(WATCH).paired);
        assertEquals(Integer.valueOf(1), cached(SECOND).paired);
        // The backend list holds both watches, each now with paired set to 1.
        JSONArray hits = BackendReplacement.get("/registerdevice/" + uid()).getJSONArray("hits");
        assertEquals(1, hits.getJSONObject(0).getInt("paired"));
        assertEquals(1, hits.getJSONObject(1).getInt("paired"));
        // Dismissing the success dialog finishes the pairing screen.
        confirm();
        assertTrue(pairing.isFinishing());
    }
}
