/*
 * Tests the device context menu for a tracked watch and for a bare map point. The watch tests use
 * WatchFixture to put a watch on the map and open the menu for it, then click rows, answer the
 * dialogs those rows open and wait for the confirmation message. They then check the commands sent
 * to the watch, the values cached on the phone and the configuration stored on the backend. The
 * other tests collect local broadcasts to the map and the activities the menu starts, in the order
 * they happen.
 */
package pl.tormedor.myfrap2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.tormedor.myfrap2.AppTestSupport.context;
import static pl.tormedor.myfrap2.AppTestSupport.waitFor;
import static pl.tormedor.myfrap2.activity.WatchFixture.*;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.tormedor.myfrap2.BackendReplacement;
import pl.tormedor.myfrap2.MyApplication;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsCache;

@RunWith(RobolectricTestRunner.class)
public class DeviceContextMenuDialogTest {
    /**
     * Set by each test, and reassigned when a row closes the menu, so the helpers below always act
     * on the current menu.
     */
    private DeviceContextMenuDialog menu;

    /**
     * Idles the main looper after the click so that dialogs and work posted by the click exist
     * before the test goes on.
     */
    private void click(int row) {
        menu.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    @Test
    public void watchCommandsAreAnsweredShownAndStored() throws Exception {
        menu = menuFor(watchOnMap());
        click(R.id.action_marker_contextmenu_find_device);
        waitForMessage(R.string.device_beeping_message);

        click(R.id.action_sound_profile);
        // The fourth item is the silent profile; it is sent to the watch as PROFILE,4 and cached
        // as sound profile 4.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitForMessage(R.string.change_sound_profile_received);
        assertEquals(menu.getString(R.string.profile_silent), text(R.id.txtSoundProfile));

        click(R.id.action_marker_contextmenu_operating_mode);
        // The one-minute mode is sent as UPLOAD,60 and cached as upload time 60.
        ShadowDialog.getLatestDialog().findViewById(R.id.layout1min).performClick();
        waitForMessage(R.string.operation_mode_changed);
        click(R.id.action_marker_contextmenu_operating_mode);
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutFast20s).performClick();
        // The fast 20 s mode is sent as CR; it is confirmed through the mode label, not a message,
        // and leaves the cached upload time at 60.
        waitFor(() -> text(R.id.txtOperatingMode).endsWith(menu.getString(R.string.fast_20s_tracking)));

        click(R.id.action_marker_contextmenu_remotemonitor);
        Dialog ownNumber = ShadowDialog.getLatestDialog();
        ((EditText) ownNumber.findViewById(R.id.txtPhonePrefix)).setText("0048");
        ((EditText) ownNumber.findViewById(R.id.txtPhoneNumber)).setText("600100200");
        // The prefix and number are joined, so "0048" and "600100200" become
        // MONITOR,0048600100200.
        ownNumber.findViewById(R.id.btnSubmit).performClick();
        waitForMessage(R.string.incomming_voice_in_progress);

        click(R.id.action_marker_power_off);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMessage(R.string.device_powered_off);

        // Every command body the watch received, in order and separated by spaces, one per
        // confirmed menu action.
        assertEquals("FIND PROFILE,4 UPLOAD,60 CR MONITOR,0048600100200 POWEROFF", bodies(WATCH, 0));
        assertEquals(Integer.valueOf(4), cached(WATCH).soundProfile);
        assertEquals(Integer.valueOf(60), cached(WATCH).uploadTime);
        // The backend configuration that has upload time 60 must also carry sound profile 4, so
        // both changes were stored together.
        assertEquals(4, configWhen(WATCH, c -> c.optInt("uploadTime") == 60).getInt("soundProfile"));
        // After POWEROFF the backend reports the watch as offline.
        assertFalse(BackendReplacement.get("/stub/watchstate?email=" + WATCH).getBoolean("online"));
    }

    @Test
    public void anOfflineWatchQueuesCommandsForPremiumUsersOnly() throws Exception {
        menu = menuFor(watchOnMap());
        BackendReplacement.get("/stub/watchstate?email=" + WATCH + "&online=0");
        click(R.id.action_marker_contextmenu_find_device);
        // Without premium, a command to an offline watch is refused with a toast.
        waitFor(() -> menu.getString(R.string.request_cannot_be_processed_by_offline_device).equals(ShadowToast.getTextOfLatestToast()));

        MyApplication.setPremiumSubscriptionPurchased(true);
        // With premium, each command is queued: clicks 1 to 10 report the queue count, and the
        // 11th reports that the queue is full at 10.
        for (int queued = 1; queued <= 11; queued++) {
            String expected = queued <= 10 ? menu.getString(R.string.device_offline_queued_message, queued)
                    : menu.getString(R.string.device_offline_queue_full_message, 10);
            click(R.id.action_marker_contextmenu_find_device);
            waitFor(() -> {
                // The offline dialog is a fragment tagged "dialog"; its view can be null until it
                // is created, hence the null checks.
                DialogFragment offline = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("dialog");
                return offline != null && offline.getView() != null
                        && expected.equals(((TextView) offline.getView().findViewById(R.id.txtOfflineMessage)).getText().toString());
            });
        }
        // Bringing the watch online delivers exactly 10 commands, so neither the refused first
        // click nor the 11th was queued.
        assertEquals(10, BackendReplacement.get("/stub/watchstate?email=" + WATCH + "&online=1").getInt("delivered"));
    }

    @Test
    public void unpairingIsAnsweredStoredAndShared() throws Exception {
        parentSignedIn();
        addWatch(IMEI, "600100200");
        addWatch("358000000000002", "600100201");
        // Pairs both watches with this account on the backend before the map loads, so the menu
        // shows the first one as paired.
        BackendReplacement.get("/pairdevice/" + uid() + "?email0=" + WATCH + "&email1=358000000000002@devices.tracker.example");
        loadMap();
        MyFriend watch = MapsActivityHelper.findMyFriendByNumberOrEmail(WATCH);
        menu = menuFor(watch);
        assertTrue(text(R.id.txtMakeFriend).endsWith(menu.getString(R.string.text_paired)));

        click(R.id.action_marker_paired_device);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMessage(R.string.device_unpaired_message);
        // Unpairing sets paired to 0 in the phone's cache, in the backend registry entry at index
        // 1 and in the stored configuration.
        assertEquals(Integer.valueOf(0), cached(WATCH).paired);
        assertEquals(0, BackendReplacement.get("/registerdevice/" + uid()).getJSONArray("hits").getJSONObject(1).getInt("paired"));
        // The default of -1 keeps a configuration without a paired key from matching.
        configWhen(WATCH, c -> c.optInt("paired", -1) == 0);
    }

    @Test
    public void menuActionsOpenTheirScreensAndAskTheMapToDraw() throws Exception {
        MyFriend watch = watchOnMap();
        List<Intent> mapActions = new ArrayList<>();
        // Records every "gmap-action-event" broadcast, in order, so the test can check what the
        // menu asked the map to do.
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                mapActions.add(intent);
            }
        }, new IntentFilter("gmap-action-event"));
        menu = menuFor(watch);
        // Each of these rows starts one activity, so taking the next started intent after each
        // click keeps started in the same order as rows.
        int[] rows = {R.id.action_marker_contextmenu_call_device, R.id.action_marker_contextmenu_share_gps,
                R.id.action_marker_contextmenu_notifications, R.id.action_marker_contextmenu_location_history,
                R.id.action_marker_contextmenu_audio_messages, R.id.action_marker_contextmenu_image_messages};
        List<Intent> started = new ArrayList<>();
        for (int row : rows) {
            click(row);
            started.add(shadowOf(menu).getNextStartedActivity());
        }
        assertEquals("tel:600100200", started.get(0).getDataString());
        // Sharing goes through a chooser: the real share intent sits in EXTRA_INTENT, and its text
        // ends with the watch's name and a maps link to its position.
        assertTrue(started.get(1).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("(Kid 1) http://maps.google.com/maps?q=52.2297,21.0122"));
        assertEquals(WATCH, started.get(2).getStringExtra("user_email"));
        assertEquals(WATCH, started.get(3).getStringExtra("email"));
        assertEquals(MyAudioMessagesActivity.class.getName(), started.get(4).getComponent().getClassName());
        assertEquals(WATCH, started.get(5).getStringExtra("user_email"));

        click(R.id.action_marker_contextmenu_remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming removal sets the remove-from-map flag in the friends cache.
        assertTrue(new MyFriendsCache(context()).getRemoveFromTheMapFlag(context(), WATCH));

        int[] finishing = {R.id.action_marker_contextmenu_draw_distance_lie, R.id.action_marker_contextmenu_draw_accuracy,
                R.id.action_marker_contextmenu_zoom_in, R.id.action_marker_contextmenu_navigate_to};
        // Each of these rows closes the menu, so a new menu is opened for every click.
        for (int row : finishing) {
            menu = menuFor(watch);
            click(row);
            assertTrue(menu.isFinishing());
        }
        // Only navigate_to starts an activity, a navigation intent to the watch's coordinates.
        assertEquals("google.navigation:q=52.2297,21.0122", shadowOf(menu).getNextStartedActivity().getDataString());
        StringBuilder actions = new StringBuilder();
        for (Intent action : mapActions) {
            actions.append(action.getSerializableExtra("gmapaction")).append(' ').append(action.getStringExtra("user_email")).append(' ');
        }
        // The removal broadcasts REFRESH_MARKERS with no email, the distance line and accuracy
        // rows name the watch, and zoom sends none; navigation broadcasts nothing.
        assertEquals("REFRESH_MARKERS null REDRAW_DISTANCE_LINE " + WATCH + " REMOVE_ACCURACY " + WATCH + " ZOOM_TO null ", actions.toString());
        // The fourth broadcast, ZOOM_TO, carries the latitude to zoom to.
        assertEquals(52.2297, mapActions.get(3).getDoubleExtra("lat", 0), 1e-9);
    }

    @Test
    public void aMapPointCanBeSharedAndNavigatedTo() {
        // A menu opened with map coordinates and no friend describes a point on the map.
        Intent intent = new Intent(context(), DeviceContextMenuDialog.class)
                .putExtra("map_position_lat", 52.123401).putExtra("map_position_lon", -21.000011);
        ActivityController<DeviceContextMenuDialog> controller = Robolectric.buildActivity(DeviceContextMenuDialog.class, intent).setup();
        menu = controller.get();
        // The label shortens the coordinates (52.123401 shows as 52.1235, -21.000011 as -21),
        // while sharing and navigation below use the full values.
        assertEquals("52.1235 , -21", text(R.id.txtLastGPSLocation));
        menu.findViewById(R.id.action_marker_contextmenu_share_gps).performClick();
        assertTrue(shadowOf(menu).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT).endsWith(" http://maps.google.com/maps?q=52.123401,-21.000011"));
        menu.findViewById(R.id.action_marker_contextmenu_navigate_to).performClick();
        assertEquals("google.navigation:q=52.123401,-21.000011", shadowOf(menu).getNextStartedActivity().getDataString());

        // A closed menu no longer answers the label refresh.
        controller.pause().stop().destroy();
        ((TextView) menu.findViewById(R.id.txtLastGPSLocation)).setText("");
        // The broadcast is delivered synchronously, so an empty label afterwards means the
        // destroyed menu no longer receives it.
        LocalBroadcastManager.getInstance(context()).sendBroadcastSync(new Intent("context-menu-fill-btn-names-event"));
        assertEquals("", text(R.id.txtLastGPSLocation));
    }
}
