/*
 * Shows a dialog for editing up to three alarms on a watch device and sends them to the device.
 * The constructor binds the three alarm slots, loads the device's stored alarms into them and
 * wires the listeners; onCreate sets the pickers and loads the form again. Submit checks each
 * enabled slot, builds a list of alarm definitions from the enabled slots, has the parser turn it
 * into one remind request and sends it through the TCP/IP manager. The manager reports progress
 * and the reply through the listener methods at the end of the class; a successful remind reply
 * stores the submitted list on the device, updates the cache and closes the dialog. The
 * orientation lock and message receivers set up in the constructor last until closeDialog releases
 * them.
 */
package pl.tormedor.myfrap2.activity;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.MyCommandServiceTaskResult;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsCache;
import pl.tormedor.myfrap2.common.WatchDeviceManager;
import pl.tormedor.myfrap2.common.WatchDeviceParser;
import pl.tormedor.myfrap2.common.WatchDeviceTCPIPManager;
import pl.tormedor.myfrap2.http.DeviceConfigurationSendToServerTask;

/**
 * Implements the watch-device listener so the manager created in the constructor can report send
 * progress, delivery and the device's reply back to this dialog.
 */
public class KidsWatchDeviceAlarmSetDialog extends Dialog implements WatchDeviceManager.WatchDeviceResponseListener {
    /**
     * The edited device: its password, email and phone number address the request, and its alarms
     * list fills the form and is replaced after a successful reply.
     */
    private MyFriend device_;
    /**
     * The hosting activity; used for strings, alert dialogs, the orientation lock and the friends
     * cache.
     */
    private final FragmentActivity context_;

    /**
     * Created with this dialog as its listener; its receivers are registered in the constructor
     * and unregistered only in closeDialog.
     */
    private final WatchDeviceTCPIPManager mDeviceManager;
    private final WatchDeviceParser mDeviceProtocolParser;
    /**
     * Rebuilt on every submit and read again in responseReceived, where it becomes the device's
     * alarm list; null until the first submit.
     */
    private List<WatchDeviceParser.WatchDeviceBuzzer> mGeneratedAlarms;

    /**
     * Text line for the request's stage; hidden by passing null to showProgressInfo.
     */
    private final TextView txtProgressTracker;
    private final ProgressBar progressBarAdding;

    private final Button btnCancel;
    private final Button btnSubmit;

    // alarm 1
    final TimePicker timePicker1;
    /**
     * Turns slot 1 on or off; only checked slots go into the request, and unchecking hides the
     * slot's picker, repeat options and days.
     */
    private final Switch switch1;
    /**
     * Repeat mode of slot 1, read by getAlarmDef as once, every day and user-defined in this
     * order.
     */
    private final RadioButton radioButton11;
    private final RadioButton radioButton12;
    private final RadioButton radioButton13;
    /**
     * Day toggles of slot 1, read by getAlarmDef as Sunday through Saturday in this order.
     */
    private final ToggleButton weekBtn11;
    private final ToggleButton weekBtn12;
    private final ToggleButton weekBtn13;
    private final ToggleButton weekBtn14;
    private final ToggleButton weekBtn15;
    private final ToggleButton weekBtn16;
    private final ToggleButton weekBtn17;
    /**
     * Row of day toggles, shown only while the slot is on and its user-defined repeat option is
     * checked.
     */
    private final LinearLayout layoutDays1;
    private final LinearLayout layoutRepeatOptions1;
    /**
     * Time last reported by the slot's picker listener; stays 0:00 until the listener runs, and
     * this is the time submit sends.
     */
    private int hourOfDay1 = 0;
    private int minute1 = 0;
    /**
     * Set by the picker listener so submit can tell a chosen 00:00 from the untouched default.
     */
    private boolean timer1Changed = false;


    /**
     * Slot 2 mirrors slot 1 field by field.
     */
    final TimePicker timePicker2;
    private final Switch switch2;
    private final RadioButton radioButton21;
    private final RadioButton radioButton22;
    private final RadioButton radioButton23;
    private final ToggleButton weekBtn21;
    private final ToggleButton weekBtn22;
    private final ToggleButton weekBtn23;
    private final ToggleButton weekBtn24;
    private final ToggleButton weekBtn25;
    private final ToggleButton weekBtn26;
    private final ToggleButton weekBtn27;
    private final LinearLayout layoutDays2;
    private final LinearLayout layoutRepeatOptions2;
    private int hourOfDay2 = 0;
    private int minute2 = 0;
    private boolean timer2Changed = false;


    /**
     * Slot 3 mirrors slot 1 field by field.
     */
    final TimePicker timePicker3;
    private final Switch switch3;
    private final RadioButton radioButton31;
    private final RadioButton radioButton32;
    private final RadioButton radioButton33;
    private final ToggleButton weekBtn31;
    private final ToggleButton weekBtn32;
    private final ToggleButton weekBtn33;
    private final ToggleButton weekBtn34;
    private final ToggleButton weekBtn35;
    private final ToggleButton weekBtn36;
    private final ToggleButton weekBtn37;

    private int hourOfDay3 = 0;
    private int minute3 = 0;
    private boolean timer3Changed = false;

    /**
     * Orientation the activity requested before this dialog locked it; closeDialog restores it.
     */
    private int previousOrientation_;
    private final LinearLayout layoutDays3;
    private final LinearLayout layoutRepeatOptions3;

    /**
     * Builds the dialog for the given device; the order of steps matters because fillForm and
     * processVisibilityUpdate read widgets that must already be found, and the submit handler uses
     * the parser created just before it.
     */
    public KidsWatchDeviceAlarmSetDialog(FragmentActivity context, MyFriend friend) {
        super(context);

        this.context_ = context;
        this.device_ = friend;

        // Android requires window features to be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_kids_watch_device_alarm_set_dialog);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // The back key cannot dismiss the dialog, so it closes only through closeDialog, which
        // also releases the receivers and orientation lock.
        setCancelable(false);

        previousOrientation_ = context.getRequestedOrientation();
        // Locks rotation while the dialog is open; without it a rotation could recreate the
        // activity under the open request.
        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        progressBarAdding = findViewById(R.id.progressBarAdding);
        txtProgressTracker = findViewById(R.id.txtProgressTracker);

        // alarm 1
        switch1 = findViewById(R.id.switch1);

        timePicker1 = findViewById(R.id.timePicker1);
        radioButton11 = findViewById(R.id.radioButton11);
        radioButton12 = findViewById(R.id.radioButton12);
        radioButton13 = findViewById(R.id.radioButton13);

        layoutRepeatOptions1 = findViewById(R.id.layoutRepeatOptions1);
        layoutDays1 = findViewById(R.id.layoutDays1);

        weekBtn11 = findViewById(R.id.weekBtn11);
        weekBtn12 = findViewById(R.id.weekBtn12);
        weekBtn13 = findViewById(R.id.weekBtn13);
        weekBtn14 = findViewById(R.id.weekBtn14);
        weekBtn15 = findViewById(R.id.weekBtn15);
        weekBtn16 = findViewById(R.id.weekBtn16);
        weekBtn17 = findViewById(R.id.weekBtn17);

        // alarm 2
        switch2 = findViewById(R.id.switch2);

        timePicker2 = findViewById(R.id.timePicker2);
        radioButton21 = findViewById(R.id.radioButton21);
        radioButton22 = findViewById(R.id.radioButton22);
        radioButton23 = findViewById(R.id.radioButton23);

        layoutRepeatOptions2 = findViewById(R.id.layoutRepeatOptions2);
        layoutDays2 = findViewById(R.id.layoutDays2);

        weekBtn21 = findViewById(R.id.weekBtn21);
        weekBtn22 = findViewById(R.id.weekBtn22);
        weekBtn23 = findViewById(R.id.weekBtn23);
        weekBtn24 = findViewById(R.id.weekBtn24);
        weekBtn25 = findViewById(R.id.weekBtn25);
        weekBtn26 = findViewById(R.id.weekBtn26);
        weekBtn27 = findViewById(R.id.weekBtn27);

        // alarm 3
        switch3 = findViewById(R.id.switch3);

        timePicker3 = findViewById(R.id.timePicker3);
        radioButton31 = findViewById(R.id.radioButton31);
        radioButton32 = findViewById(R.id.radioButton32);
        radioButton33 = findViewById(R.id.radioButton33);

        layoutRepeatOptions3 = findViewById(R.id.layoutRepeatOptions3);
        layoutDays3 = findViewById(R.id.layoutDays3);

        weekBtn31 = findViewById(R.id.weekBtn31);
        weekBtn32 = findViewById(R.id.weekBtn32);
        weekBtn33 = findViewById(R.id.weekBtn33);
        weekBtn34 = findViewById(R.id.weekBtn34);
        weekBtn35 = findViewById(R.id.weekBtn35);
        weekBtn36 = findViewById(R.id.weekBtn36);
        weekBtn37 = findViewById(R.id.weekBtn37);

        // All three pickers work in 24-hour form, matching the 0-23 hours stored in each alarm.
        timePicker1.setIs24HourView(true);
        timePicker2.setIs24HourView(true);
        timePicker3.setIs24HourView(true);

        // Runs before the picker listeners are attached, so the times it puts into the pickers are
        // not copied into the hour and minute fields here; onCreate loads the form again once the
        // listeners exist.
        fillForm();

        // Copies each picker change into the slot's fields and marks the time as chosen; the other
        // two pickers do the same for their slots.
        timePicker1.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                hourOfDay1 = hour;
                minute1 = minute;
                timer1Changed = true;
            }
        });

        timePicker2.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                hourOfDay2 = hour;
                minute2 = minute;
                timer2Changed = true;
            }
        });

        timePicker3.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                hourOfDay3 = hour;
                minute3 = minute;
                timer3Changed = true;
            }
        });

        //visibility
        processVisibilityUpdate();

        // One listener for every switch and repeat radio button; any change recomputes visibility
        // for all three slots. The day toggles do not have it, as they change no visibility.
        CompoundButton.OnCheckedChangeListener checkerListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                processVisibilityUpdate();
            }
        };

        radioButton11.setOnCheckedChangeListener(checkerListener);
        radioButton12.setOnCheckedChangeListener(checkerListener);
        radioButton13.setOnCheckedChangeListener(checkerListener);

        radioButton21.setOnCheckedChangeListener(checkerListener);
        radioButton22.setOnCheckedChangeListener(checkerListener);
        radioButton23.setOnCheckedChangeListener(checkerListener);

        radioButton31.setOnCheckedChangeListener(checkerListener);
        radioButton32.setOnCheckedChangeListener(checkerListener);
        radioButton33.setOnCheckedChangeListener(checkerListener);

        switch1.setOnCheckedChangeListener(checkerListener);
        switch2.setOnCheckedChangeListener(checkerListener);
        switch3.setOnCheckedChangeListener(checkerListener);

        btnSubmit = findViewById(R.id.btnSubmit);
        btnCancel = findViewById(R.id.btnCancel);

        // Cancel sends nothing and closes through closeDialog so receivers and orientation are
        // restored.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });

        // The manager is given the activity twice and this dialog as listener; registering its
        // receivers here is what lets replies reach responseReceived.
        mDeviceManager = new WatchDeviceTCPIPManager(context, context, this);
        mDeviceManager.registerMessageReceivers();
        mDeviceProtocolParser = mDeviceManager.createParser();

        // Validates the enabled slots, builds the alarm list and sends one remind request to the
        // device's phone number.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // an enabled alarm must have its time chosen
                if (switch1.isChecked() && minute1 == 0 && hourOfDay1 == 0 && !timer1Changed) {
                    // An enabled slot still at 0:00 with its picker never touched shows a message
                    // and returns before anything is built or sent; a 00:00 picked by hand passes
                    // because the flag is set.
                    AlertDialogHelper.showInformationMessage(context_,
                            context_.getString(R.string.select_time_alarm),
                            context_.getString(R.string.select_time_alarm_message));
                    return;
                }

                if (switch2.isChecked() && minute2 == 0 && hourOfDay2 == 0 && !timer2Changed) {
                    AlertDialogHelper.showInformationMessage(context_,
                            context_.getString(R.string.select_time_alarm),
                            context_.getString(R.string.select_time_alarm_message));
                    return;
                }

                if (switch3.isChecked() && minute3 == 0 && hourOfDay3 == 0 && !timer3Changed) {
                    AlertDialogHelper.showInformationMessage(context_,
                            context_.getString(R.string.select_time_alarm),
                            context_.getString(R.string.select_time_alarm_message));
                    return;
                }

                // A new list is built on every submit from the enabled slots in order 1, 2, 3, so
                // list positions do not match slot numbers: with slots 1 and 3 on, the list has
                // two entries and slot 3 is at index 1.
                if (mGeneratedAlarms != null)
                    mGeneratedAlarms.clear();
                mGeneratedAlarms = new ArrayList<WatchDeviceParser.WatchDeviceBuzzer>();
                if (switch1.isChecked())
                    mGeneratedAlarms.add(getAlarmDef(hourOfDay1, minute1, radioButton11, radioButton12,
                            radioButton13, weekBtn11, weekBtn12, weekBtn13, weekBtn14,
                            weekBtn15, weekBtn16, weekBtn17));
                if (switch2.isChecked())
                    mGeneratedAlarms.add(getAlarmDef(hourOfDay2, minute2, radioButton21, radioButton22,
                            radioButton23, weekBtn21, weekBtn22, weekBtn23, weekBtn24,
                            weekBtn25, weekBtn26, weekBtn27));
                if (switch3.isChecked())
                    mGeneratedAlarms.add(getAlarmDef(hourOfDay3, minute3, radioButton31, radioButton32,
                            radioButton33, weekBtn31, weekBtn32, weekBtn33, weekBtn34,
                            weekBtn35, weekBtn36, weekBtn37));

                String request = null;
                // The request builder is chosen by the number of enabled slots; with every switch
                // off the request is built with no alarms at all.
                if (mGeneratedAlarms.size() == 3) {
                    request = mDeviceProtocolParser.generateRequestRemind(device_.devicePassword, device_.user_email,
                            mGeneratedAlarms.get(0), mGeneratedAlarms.get(1), mGeneratedAlarms.get(2)
                    );
                } else if (mGeneratedAlarms.size() == 2) {
                    request = mDeviceProtocolParser.generateRequestRemind(device_.devicePassword, device_.user_email,
                            mGeneratedAlarms.get(0), mGeneratedAlarms.get(1)
                    );
                } else if (mGeneratedAlarms.size() == 1) {
                    request = mDeviceProtocolParser.generateRequestRemind(device_.devicePassword, device_.user_email,
                            mGeneratedAlarms.get(0)
                    );
                } else {
                    request = mDeviceProtocolParser.generateRequestRemind(device_.devicePassword, device_.user_email);
                }

                // Sends only when the parser produced a request; the progress text starts at the
                // preparing stage and later sent and delivered callbacks move it on.
                if (request != null) {
                    showProgressInfo(context_.getString(R.string.preparing_request));
                    mDeviceManager.sendCommand(device_.phone_number, device_.user_email, request,
                            WatchDeviceParser.ReqType.REQ_REMIND);
                }
            }
        });

    }

    /**
     * Puts the stored hour and minute fields into the pickers, clears the chosen-time flags that
     * this setting may have raised, then loads the form again now that the picker listeners are
     * attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setHour and setMinute exist from API 23; older versions use setCurrentHour and
        // setCurrentMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker1.setHour(hourOfDay1);
            timePicker2.setHour(hourOfDay2);
            timePicker3.setHour(hourOfDay3);

            timePicker1.setMinute(minute1);
            timePicker2.setMinute(minute2);
            timePicker3.setMinute(minute3);
        } else {
            timePicker1.setCurrentHour(hourOfDay1);
            timePicker2.setCurrentHour(hourOfDay2);
            timePicker3.setCurrentHour(hourOfDay3);

            timePicker1.setCurrentMinute(minute1);
            timePicker2.setCurrentMinute(minute2);
            timePicker3.setCurrentMinute(minute3);
        }
        // Setting the pickers runs their listeners; no time is chosen by it.
        timer1Changed = timer2Changed = timer3Changed = false;
        fillForm();
    }

    /**
     * Loads stored alarms into slots in list order: the first into slot 1, the second into slot 2,
     * the third into slot 3; further entries are ignored, and a null list leaves the form at its
     * defaults.
     */
    private void fillForm() {
        if (device_.alarms == null)
            return;

        int i = 0;
        for (WatchDeviceParser.WatchDeviceBuzzer b : this.device_.alarms) {
            if (i == 0)
                fillForm(b, switch1, timePicker1, radioButton11, radioButton12, radioButton13,
                        weekBtn11, weekBtn12, weekBtn13, weekBtn14, weekBtn15, weekBtn16, weekBtn17);

            if (i == 1)
                fillForm(b, switch2, timePicker2, radioButton21, radioButton22, radioButton23,
                        weekBtn21, weekBtn22, weekBtn23, weekBtn24, weekBtn25, weekBtn26, weekBtn27);

            if (i == 2)
                fillForm(b, switch3, timePicker3, radioButton31, radioButton32, radioButton33,
                        weekBtn31, weekBtn32, weekBtn33, weekBtn34, weekBtn35, weekBtn36, weekBtn37);
            i++;
        }
    }


    /**
     * Loads one stored alarm into one slot's widgets, turning the slot on, setting its time,
     * repeat mode and days.
     */
    private void fillForm(WatchDeviceParser.WatchDeviceBuzzer b,
                          Switch s11,
                          TimePicker p,
                          RadioButton b11,
                          RadioButton b12,
                          RadioButton b13,
                          ToggleButton bt11,
                          ToggleButton bt12,
                          ToggleButton bt13,
                          ToggleButton bt14,
                          ToggleButton bt15,
                          ToggleButton bt16,
                          ToggleButton bt17) {
        // Once the switches have their listener, checking one here also refreshes the slot's
        // visibility.
        s11.setChecked(true);

        //SETTING TIMER

        if (Build.VERSION.SDK_INT >=23) {
            p.setHour(b.hour);
            p.setMinute(b.minute);
        }
        else{
            p.setCurrentHour(b.hour);
            p.setCurrentMinute(b.minute);
        }

        // Only one radio button is checked, by precedence: once, then every day, then
        // user-defined; if none of the flags is set no radio button changes.
        if (b.repeat_once)
            b11.setChecked(true);
        else if (b.repeat_everyday)
            b12.setChecked(true);
        else if (b.repeat_userdefined)
            b13.setChecked(true);

        // Days are only ever checked here; a day not set in the stored alarm leaves its toggle as
        // it was.
        if (b.sun)
            bt11.setChecked(true);
        if (b.mon)
            bt12.setChecked(true);
        if (b.tue)
            bt13.setChecked(true);
        if (b.wed)
            bt14.setChecked(true);
        if (b.thu)
            bt15.setChecked(true);
        if (b.fri)
            bt16.setChecked(true);
        if (b.sat)
            bt17.setChecked(true);
        p.invalidate();
    }

    /**
     * Builds one alarm definition from a time and a slot's widgets. The day flags are copied
     * whatever the repeat mode, so a once or every-day alarm still carries the toggles' states.
     */
    private WatchDeviceParser.WatchDeviceBuzzer getAlarmDef(int hour_of_day, int minute,
                                                            RadioButton b11, RadioButton b12, RadioButton b13,
                                                            ToggleButton bt11, ToggleButton bt12, ToggleButton bt13,
                                                            ToggleButton bt14, ToggleButton bt15, ToggleButton bt16,
                                                            ToggleButton bt17) {
        WatchDeviceParser.WatchDeviceBuzzer d = new WatchDeviceParser.WatchDeviceBuzzer();
        d.hour = hour_of_day;
        d.minute = minute;

        d.sun = bt11.isChecked();
        d.mon = bt12.isChecked();
        d.tue = bt13.isChecked();
        d.wed = bt14.isChecked();
        d.thu = bt15.isChecked();
        d.fri = bt16.isChecked();
        d.sat = bt17.isChecked();

        // Each flag copies its own radio button, so the definition carries exactly the combination
        // that is checked, including none.
        d.repeat_once = b11.isChecked();
        d.repeat_everyday = b12.isChecked();
        d.repeat_userdefined = b13.isChecked();
        return d;
    }

    /**
     * Closing steps for both cancel and success: stop receiving device messages, give the activity
     * back its former orientation, hide the progress text, then dismiss.
     */
    private void closeDialog() {
        //unregister receivers
        mDeviceManager.unregisterMessageReceivers();

        //turn auto-orientation back
        context_.setRequestedOrientation(previousOrientation_);

        //hide progress info
        showProgressInfo(null);
        this.dismiss();
    }

    /**
     * Recomputes visibility for all three slots; each slot passes its user-defined radio button as
     * the one that reveals the days.
     */
    private void processVisibilityUpdate() {
        processVisibilityUpdate(switch1, timePicker1, layoutRepeatOptions1, radioButton13, layoutDays1);
        processVisibilityUpdate(switch2, timePicker2, layoutRepeatOptions2, radioButton23, layoutDays2);
        processVisibilityUpdate(switch3, timePicker3, layoutRepeatOptions3, radioButton33, layoutDays3);
    }

    /**
     * The days row follows the user-defined option first, then a switched-off slot hides the
     * picker, options and days regardless; for example, switch off with user-defined checked
     * leaves the days hidden.
     */
    private void processVisibilityUpdate(Switch s, TimePicker tp,
                                         LinearLayout l1, RadioButton b3, LinearLayout l2) {

        if (b3.isChecked()) {
            l2.setVisibility(View.VISIBLE);
        } else {
            l2.setVisibility(View.GONE);
        }


        if (s.isChecked()) {
            tp.setVisibility(View.VISIBLE);
            l1.setVisibility(View.VISIBLE);
        } else
        {
            tp.setVisibility(View.GONE);
            l1.setVisibility(View.GONE);
            l2.setVisibility(View.GONE);
        }


    }

    /**
     * Handles the device's reply to a sent command by parsing the raw response.
     */
    @Override
    public void responseReceived(String sender, String sentMessage, MyCommandServiceTaskResult result, long receivedTime) {
        WatchDeviceParser.WatchDeviceParserResult res = mDeviceProtocolParser.parse(result.response);

        // A reply that fails to parse or reports failure hides the progress text and shows an
        // error; the dialog stays open so the user can submit again.
        if (res == null || !res.success) {
            showProgressInfo(null);
            AlertDialogHelper.showWatchResponseMessage(context_, result, context_.getString(R.string.alarm_cannot_be_set_message));
            return;
        }

        // Only a remind reply changes anything; other reply types leave the dialog as it is.
        switch (res.responseType) {
            case RESP_REMIND: {
                if (device_.alarms == null)
                    device_.alarms = new ArrayList<>();
                // The device's alarms become the list built at the last submit, and the cache
                // entry for the device's email is updated with it.
                device_.alarms = mGeneratedAlarms;
                new MyFriendsCache(context_).updateCacheByEmail(context_, device_);

                // When sharing is enabled, the updated configuration is also sent to the server
                // with this install's unique ID, in a background task.
                if (LocalConfiguration.SHARING_DEVICE_CONFIGURATION) {
                    String uniqueDeviceUID = LocalConfiguration.getUniqueDeviceUID(context_.getContentResolver(), context_);
                    DeviceConfigurationSendToServerTask task = new DeviceConfigurationSendToServerTask(context_, uniqueDeviceUID, device_);
                    task.execute();
                }

                // The success message is shown before the dialog closes.
                AlertDialogHelper.showInformationMessage(context_,
                        context_.getString(R.string.text_success),
                        context_.getString(R.string.new_alarm_received_message));
                closeDialog();
                break;
            }
            default:
                break;
        }
    }

    /**
     * A null text hides the progress line; any other text shows it and replaces the previous
     * stage.
     */
    private void showProgressInfo(String info) {
        if (info == null) {
            txtProgressTracker.setVisibility(View.GONE);
        } else {
            txtProgressTracker.setVisibility(View.VISIBLE);
            txtProgressTracker.setText(info);
        }
    }

    /**
     * While a request is in flight the progress bar takes the submit button's place, so submit
     * cannot be pressed again until progress is turned off.
     */
    @Override
    public void showProgress(boolean show) {
        if (show) {
            progressBarAdding.setVisibility(View.VISIBLE);
            btnSubmit.setVisibility(View.GONE);
        } else {
            progressBarAdding.setVisibility(View.GONE);
            btnSubmit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Delivery stage: updates the text and keeps the progress bar shown while the reply is
     * awaited.
     */
    @Override
    public void messageDelivered(WatchDeviceParser.ReqType mType, String message, String recipient) {
        showProgressInfo(context_.getString(R.string.request_received));
        showProgress(true);
    }

    /**
     * Sent stage: updates the text and shows the progress bar in place of submit.
     */
    @Override
    public void messageSent(WatchDeviceParser.ReqType mType, String message, String recipient) {
        showProgressInfo(context_.getString(R.string.request_sent));
        showProgress(true);
    }

}
