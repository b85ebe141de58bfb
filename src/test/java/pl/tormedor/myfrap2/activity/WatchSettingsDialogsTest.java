/*
 * Drives the watch settings dialogs opened from a device menu and checks each submission twice: as
 * the command text the watch received, and as the config the backend later returns for it. submit
 * counts the watch's received frames before clicking and passes that count to bodies, so each
 * assertion sees only the frames caused by that dialog. Time windows are set either by turning a
 * TimePicker's wheels or through a TimePickerDialog opened from an edit icon. The last test checks
 * that missing times block sending and that an offline watch is reported.
 */
package pl.tormedor.myfrap2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.tormedor.myfrap2.AppTestSupport.waitFor;
import static pl.tormedor.myfrap2.activity.WatchFixture.*;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pl.tormedor.myfrap2.BackendReplacement;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.common.MyFriend;

@RunWith(RobolectricTestRunner.class)
public class WatchSettingsDialogsTest {
    /**
     * Each test sets this from menuFor before any open call, and open clicks rows on this menu.
     */
    private DeviceContextMenuDialog menu;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a menu row and runs queued main-thread work so the dialog appears. It returns the
     * latest dialog, taken to be the one that row opened.
     */
    private Dialog open(int row) {
        menu.findViewById(row).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void check(Dialog dialog, int id) {
        ((CompoundButton) dialog.findViewById(id)).setChecked(true);
    }

    /**
     * Opens the time picker behind an edit icon, sets the hour and minute, and accepts. It then
     * idles so the parent dialog updates its time fields before the next step.
     */
    private static void pickTime(Dialog dialog, int opener, int hour, int minute) {
        dialog.findViewById(opener).performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** As the user turns the wheels (changing the hour at least once, so the picker reports). */
    private static void setTime(TimePicker picker, int hour, int minute) {
        // For hour 7 this sets 8 and then 7. For 23 it sets 0 and then 23, because the modulo
        // keeps the first value within 0 to 23.
        picker.setHour((hour + 1) % 24);
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    /** Submits and waits for the watch's answer; the frames it got since the last call. */
    private String submit(Dialog dialog, int successMessage) throws Exception {
        // Frames received before this click are skipped: if 3 were already present, bodies starts
        // at index 3.
        int before = received(WATCH).length();
        dialog.findViewById(R.id.btnSubmit).performClick();
        waitForMessage(successMessage);
        return bodies(WATCH, before);
    }

    private static String chartMarker(Dialog dialog) throws Exception {
        ChartDialog.BarChartView chart = dialog.findViewById(R.id.chartDeviceValues);
        // Bar 0 is selected only after the loading spinner is gone, so the marker text comes from
        // the loaded values.
        waitFor(() -> dialog.findViewById(R.id.progressBarChartLoading).getVisibility() == View.GONE);
        chart.selectBar(0);
        return ((TextView) dialog.findViewById(R.id.txtChartMarker)).getText().toString();
    }

    @Test
    public void timeWindowsAndChartsReachTheWatchAndAreShared() throws Exception {
        menu = menuFor(watchOnMap());
        // Today's 1200 steps and 7 turnovers feed the sleep and pedometer charts. Their first bar
        // is labelled with today's day and month.
        put("/stub/watchreport?email=" + WATCH, new JSONObject().put("steps", 1200).put("turnovers", 7));
        String today = new SimpleDateFormat("dd.MM", Locale.getDefault()).format(new Date());

        Dialog alarms = open(R.id.action_marker_contextmenu_buzzer);
        check(alarms, R.id.switch1);
        setTime(alarms.findViewById(R.id.timePicker1), 7, 30);
        check(alarms, R.id.radioButton12);
        check(alarms, R.id.switch2);
        setTime(alarms.findViewById(R.id.timePicker2), 19, 0);
        check(alarms, R.id.radioButton23);
        check(alarms, R.id.weekBtn22);
        check(alarms, R.id.weekBtn26);
        // The REMIND frame carries 07:30 and 19:00 from the two setTime calls, and the third slot,
        // left off, stays at 00:00.
        assertEquals("REMIND,07:30-1-2,19:00-1-3-0100010,00:00-0", submit(alarms, R.string.new_alarm_received_message));

        Dialog silence = open(R.id.action_marker_contextmenu_donotdisturb);
        check(silence, R.id.switch1);
        pickTime(silence, R.id.imgFromEdit1, 8, 0);
        pickTime(silence, R.id.imgToEdit1, 12, 30);
        // Only the first silence window is set, so the other two go out as 00:00-00:00.
        assertEquals("SILENCETIME,08:00-12:30,00:00-00:00,00:00-00:00", submit(silence, R.string.new_silencetime_received_message));

        Dialog sleep = open(R.id.action_marker_contextmenu_sleeptime);
        assertEquals(today + ": 7 " + menu.getString(R.string.text_turnover), chartMarker(sleep));
        check(sleep, R.id.switch1);
        pickTime(sleep, R.id.imgFromEdit1, 20, 30);
        pickTime(sleep, R.id.imgToEdit1, 23, 45);
        assertEquals("SLEEPTIME,20:30-23:45", submit(sleep, R.string.new_sleeptime_received_message));

        Dialog walk = open(R.id.action_marker_contextmenu_pedometer);
        assertTrue(chartMarker(walk).startsWith(today + ": 1200 " + menu.getString(R.string.text_steps)));
        check(walk, R.id.switchPedometer);
        check(walk, R.id.switch1);
        pickTime(walk, R.id.imgFromEdit1, 16, 0);
        pickTime(walk, R.id.imgToEdit1, 18, 0);
        // Switching the pedometer on adds a PEDO,1 frame ahead of the WALKTIME frame.
        assertEquals("PEDO,1 WALKTIME,16:00-18:00,00:00-00:00,00:00-00:00", submit(walk, R.string.new_walktime_received_message));

        // The config is saved in the background. The test therefore waits until walktime, the last
        // setting submitted, appears before reading all four settings.
        JSONObject config = configWhen(WATCH, c -> c.has("walktime"));
        assertEquals(19, config.getJSONArray("alarms").getJSONObject(1).getInt("hour"));
        assertEquals(12, config.getJSONArray("dontdisturb").getJSONObject(0).getInt("hourTo"));
        assertEquals(20, config.getJSONObject("sleeptime").getInt("hourFrom"));
        assertEquals(1, config.getInt("pedometer_active"));
        assertEquals(16, cached(WATCH).walktime.hourFrom);
        // The pedometer flag also reaches the parent's friend list on the backend, where the watch
        // is the first and only hit.
        assertEquals(1, BackendReplacement.get("/registerdevice/" + uid()).getJSONArray("hits").getJSONObject(0).getInt("pedometer_active"));

        // Edits then cancelled leave the watch's stored windows as the watch has them.
        for (int row : new int[]{R.id.action_marker_contextmenu_donotdisturb, R.id.action_marker_contextmenu_sleeptime,
                R.id.action_marker_contextmenu_pedometer}) {
            // Each dialog gets 9:15 as a new start time and is then cancelled without submitting.
            Dialog edited = open(row);
            pickTime(edited, R.id.imgFromEdit1, 9, 15);
            edited.findViewById(R.id.btnCancel).performClick();
        }
        MyFriend watch = MapsActivityHelper.findMyFriendByNumberOrEmail(WATCH);
        // The stored start hours stay at 8, 20 and 16 from the submitted windows, not 9 from the
        // cancelled edits.
        assertEquals("8 20 16", watch.dontdisturb.get(0).hourFrom + " " + watch.sleeptime.hourFrom + " " + watch.walktime.hourFrom);
    }

    @Test
    public void smsAlertsWhitelistAndHeartsReachTheWatchAndAreShared() throws Exception {
        menu = menuFor(watchOnMap());
        Dialog alerts = open(R.id.action_marker_contextmenu_smsalerts);
        check(alerts, R.id.switchBatteryLow);
        check(alerts, R.id.switchSOS);
        // Only battery-low and SOS were switched on, so the frames send LOWBAT,1 and SOSSMS,1 with
        // REMOVESMS,0.
        assertEquals("LOWBAT,1 SOSSMS,1 REMOVESMS,0", submit(alerts, R.string.sms_alert_configuration_received));

        Dialog whitelist = open(R.id.action_marker_contextmenu_whitelist);
        ((EditText) whitelist.findViewById(R.id.txtNumber1)).setText("+48 600 100 200");
        ((EditText) whitelist.findViewById(R.id.txtNumber3)).setText("600300400");
        // The entered numbers appear in the first whitelist frame, with +48 600 100 200 sent as
        // 0048600100200. The second frame is left empty.
        assertEquals("WHITELIST1,0048600100200,600300400,,, WHITELIST2,,,,,", submit(whitelist, R.string.whitelist_received_by_device));

        Dialog hearts = open(R.id.action_marker_contextmenu_love);
        ((NumberPicker) hearts.findViewById(R.id.numberPickerHearts)).setValue(12);
        assertEquals("FLOWER,12", submit(hearts, R.string.love_hearts_delivered));

        // Waits for hearts, the last setting sent, before checking the stored config.
        JSONObject config = configWhen(WATCH, c -> c.has("hearts"));
        assertTrue(config.getBoolean("smsAlertSos"));
        assertEquals("[\"0048600100200\",\"600300400\"]", config.getJSONArray("whitelist").toString());
        assertEquals(12, config.getInt("hearts"));
        assertEquals(Integer.valueOf(12), cached(WATCH).hearts);
    }

    @Test
    public void timeWindowsMustBeChosenAndAnOfflineWatchIsReported() throws Exception {
        menu = menuFor(watchOnMap());
        Dialog silence = open(R.id.action_marker_contextmenu_donotdisturb);
        // Enabling the second window without picking its times must be refused with the
        // don't-disturb message.
        check(silence, R.id.switch2);
        silence.findViewById(R.id.btnSubmit).performClick();
        assertEquals(menu.getString(R.string.select_time_dont_disturb_message), shownMessage());
        pickTime(silence, R.id.imgFromEdit2, 22, 0);
        pickTime(silence, R.id.imgToEdit2, 6, 0);
        // The window from 22:00 to 6:00 crosses midnight: 24 - 22 + 6 gives the 8 hours shown.
        assertEquals("8 " + menu.getString(R.string.text_hours), ((TextView) silence.findViewById(R.id.txtTotalHours2)).getText().toString());
        silence.findViewById(R.id.btnSubmit).performClick();
        // Submitting again still shows the same message, so this window is not sent.
        assertEquals(menu.getString(R.string.select_time_dont_disturb_message), shownMessage());
        silence.findViewById(R.id.btnCancel).performClick();

        Dialog sleep = open(R.id.action_marker_contextmenu_sleeptime);
        check(sleep, R.id.switch1);
        // Only a start time is picked, which leaves the sleep window incomplete.
        pickTime(sleep, R.id.imgFromEdit1, 23, 0);
        sleep.findViewById(R.id.btnSubmit).performClick();
        assertEquals(menu.getString(R.string.select_time_sleeptime_message), shownMessage());
        sleep.findViewById(R.id.btnCancel).performClick();

        Dialog walk = open(R.id.action_marker_contextmenu_pedometer);
        check(walk, R.id.switch1);
        walk.findViewById(R.id.btnSubmit).performClick();
        assertEquals(menu.getString(R.string.select_time_walktime_message), shownMessage());
        walk.findViewById(R.id.btnCancel).performClick();
        // None of the refused dialogs sent a frame to the watch.
        assertEquals(0, received(WATCH).length());

        // The stub marks the watch offline, so a hearts send is answered with the cannot-send
        // message under an offline title.
        BackendReplacement.get("/stub/watchstate?email=" + WATCH + "&online=0");
        Dialog hearts = open(R.id.action_marker_contextmenu_love);
        hearts.findViewById(R.id.btnSubmit).performClick();
        waitForMessage(R.string.hearts_cannot_be_sent_message);
        assertEquals(menu.getString(R.string.text_offline), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The failed send leaves the cached hearts value unset.
        assertEquals(null, cached(WATCH).hearts);
    }
}
