/*
 * Shows a dialog that turns a watch's pedometer on or off and sets one walk time window, next to a
 * chart whose markers show step counts, loaded through ChartDialog. The switches and time pickers
 * change only the pedometer switch and the local walkTime1 copy until Submit is pressed. Submit
 * sends a pedometer request, and its RESP_PEDO reply triggers a walk time request. The
 * RESP_WALKTIME reply writes the window into the device record, saves it to the friends cache,
 * optionally uploads the configuration and closes the dialog. closeDialog unregisters the
 * manager's receivers and restores the orientation locked in the constructor.
 */
package pl.tormedor.myfrap2.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.MyCommandServiceTaskResult;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsCache;
import pl.tormedor.myfrap2.common.MyFriendsHelper;
import pl.tormedor.myfrap2.common.WatchDeviceManager;
import pl.tormedor.myfrap2.common.WatchDeviceParser;
import pl.tormedor.myfrap2.common.WatchDeviceTCPIPManager;
import pl.tormedor.myfrap2.http.DeviceConfigurationSendToServerTask;

public class KidsWatchDeviceWalkTimeDialog extends ChartDialog
        implements WatchDeviceManager.WatchDeviceResponseListener, TimePickerFragment.TimePickerFragmentListener
{
    private final WatchDeviceTCPIPManager mDeviceManager;
    private final WatchDeviceParser mDeviceProtocolParser;
    private final MyFriend device_;
    private final Switch switchPedometer;
    private final Switch switch1;
    private final LinearLayout layoutSilenceTime1;

    private final TextView txtFrom1;
    private final TextView txtTo1;
    private final ImageView imgFromEdit1;
    private final ImageView imgToEdit1;

    private final Button btnSubmit;
    private final Button btnCancel;

    private final TextView txtTotalHours1;
    private final TextView txtTotalMinutes1;
    /**
     * Stays null when the device has no saved walk time and the user has not touched the switch or
     * a picker; each of those creates it on first use.
     */
    WatchDeviceParser.DisturbTime walkTime1;
    private final ProgressBar progressBarAdding;
    private final TextView txtProgressTracker;
    /**
     * Orientation requested before the dialog opened; closeDialog restores it.
     */
    private int previousOrientation_;
    private final ProgressBar progressBarChartLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs after the constructor, so device_ and progressBarChartLoading are already
        // assigned. The task loads chart data for this device's email and receives the chart's
        // loading bar.
        super.onCreate(savedInstanceState);

        String uniqueDeviceUID = LocalConfiguration.getUniqueDeviceUID(context_.getContentResolver(), context_);
        ChartDialog.DeviceValuesDataTask task = new ChartDialog.DeviceValuesDataTask(context_, uniqueDeviceUID, device_.user_email, 2, progressBarChartLoading);
        task.execute();
    }

    public KidsWatchDeviceWalkTimeDialog(FragmentActivity context, MyFriend device)
    {
        super(context);
        device_ = device;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_kids_watch_device_walk_time_dialog);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The back key and outside touches do not cancel the dialog. Cancel and a RESP_WALKTIME
        // reply are the paths to closeDialog in this class.
        setCancelable(false);

        previousOrientation_ = context_.getRequestedOrientation();
        context_.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // walkTime1 is a copy of device.walktime, so picker and switch edits reach the device
        // only when the watch confirms them (RESP_WALKTIME).
        if(device.walktime!=null)
            walkTime1 = WatchDeviceParser.DisturbTime.fromJson(device.walktime.toJson());

        // This dialog is the manager's listener. Receivers stay registered until closeDialog.
        mDeviceManager =  new WatchDeviceTCPIPManager(context_, context_, this);
        mDeviceManager.registerMessageReceivers();
        mDeviceProtocolParser = mDeviceManager.createParser();

        progressBarChartLoading = findViewById(R.id.progressBarChartLoading);

        progressBarAdding = findViewById(R.id.progressBarAdding);
        txtProgressTracker = findViewById(R.id.txtProgressTracker);
        switchPedometer = findViewById(R.id.switchPedometer);

        switch1 = findViewById(R.id.switch1);
        layoutSilenceTime1 = findViewById(R.id.layoutSilenceTime1);

        txtFrom1 = findViewById(R.id.txtFrom1);
        txtTo1 = findViewById(R.id.txtTo1);
        imgFromEdit1 = findViewById(R.id.imgFromEdit1);
        imgToEdit1 = findViewById(R.id.imgToEdit1);
        txtTotalHours1 = findViewById(R.id.txtTotalHours1);
        txtTotalMinutes1 = findViewById(R.id.txtTotalMinutes1);

        // The saved enabled flag is applied before the switch listener is attached below, so
        // restoring it does not run the listener. A null walkTime1 leaves the switch at its layout
        // default.
        checkSwitches(switch1, walkTime1);
        // Only PedoEnabled shows as on. Every other mode, including PedoRequested, shows as off.
        if(device_.pedometerMode == MyFriend.PedometerMode.PedoEnabled)
        {
            switchPedometer.setChecked(true);
        }
        else
        {
            switchPedometer.setChecked(false);
        }

        // The edit icons pass fixed field ids: 1 edits the start time and 2 the end time.
        imgFromEdit1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTimePickerDialog(txtFrom1, 1);
            }
        });
        imgToEdit1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTimePickerDialog(txtTo1, 2);
            }
        });
        View.OnClickListener timeSelectListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text views carry their field id in the view tag, which is parsed here. A tag
                // that is not a number throws. A number other than 1 or 2 opens a picker whose
                // result timePickerDialogTimeSelected ignores, apart from a redraw.
                int tag = Integer.parseInt(v.getTag().toString());
                openTimePickerDialog((TextView) v, tag);
            }
        };

        txtFrom1.setOnClickListener(timeSelectListener);
        txtTo1.setOnClickListener(timeSelectListener);

        // Fills the time labels and sets the layout visibility from the initial state before any
        // listener is attached.
        processVisibilityUpdate();


        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Turning the switch with no saved window creates an empty DisturbTime so the flag
                // can be stored. Its times keep their defaults until picked.
                if(walkTime1 == null)
                    walkTime1 = new WatchDeviceParser.DisturbTime();
                walkTime1.enabled = isChecked;
                processVisibilityUpdate();
            }
        });

        btnSubmit = findViewById(R.id.btnSubmit);
        btnCancel = findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int walkTime1Minutes = 0;

                if(walkTime1!=null)
                {
                    walkTime1Minutes = walkTime1.calcMinutesOffset();
                }

                // Submit is refused only when the switch is on and the window is missing or has a
                // zero or negative length. With the switch off, walkTime1 may still be null when
                // the requests are built.
                if(switch1.isChecked() && (walkTime1==null || ( walkTime1Minutes <=0)))
                {
                    AlertDialogHelper.showInformationMessage(context_, context_.getString(R.string.select_time_dont_disturb), context_.getString(R.string.select_time_walktime_message));
                    return;
                }

                processMessages();
            }
        });

        setupChart();
    }

    private void closeDialog()
    {
        // Receivers are detached and the orientation restored before dismissing, so nothing stays
        // registered once the dialog is gone.
        mDeviceManager.unregisterMessageReceivers();
        context_.setRequestedOrientation(previousOrientation_);

        showProgressInfo(null);
        dismiss();
    }

    private void processVisibilityUpdate()
    {
        processVisibilityUpdate(switch1, layoutSilenceTime1, walkTime1, txtFrom1, txtTo1, txtTotalHours1, txtTotalMinutes1);
    }

    /**
     * The layout is shown only while the switch is on. Totals borrow an hour when the minutes go
     * negative: 08:45 to 10:15 shows 1 hour and 30 minutes.
     */
    private void processVisibilityUpdate(Switch buttonView, LinearLayout layout, WatchDeviceParser.DisturbTime timeObj, TextView txtFromObj, TextView txtToObj, TextView txtTotalHoursObj, TextView txtTotalMinutesObj)
    {
        boolean isChecked = buttonView.isChecked();
        if(isChecked)
            layout.setVisibility(View.VISIBLE);
        else
            layout.setVisibility(View.GONE);

        if(timeObj!=null)
        {
            // %02d pads each part to two digits, so 7 and 5 show as 07:05.
            txtFromObj.setText(String.format("%02d", timeObj.hourFrom) + ":" + String.format("%02d", timeObj.minuteFrom));
            txtToObj.setText(String.format("%02d", timeObj.hourTo) + ":" + String.format("%02d", timeObj.minuteTo));
            int minutes = timeObj.calcMinutesOffset();
            // floorDiv and floorMod keep the minute part between 0 and 59 even for a negative
            // offset: -30 shows as -1 hours and 30 minutes.
            txtTotalHoursObj.setText(Math.floorDiv(minutes, 60) + " " + context_.getString(R.string.text_hours));
            txtTotalMinutesObj.setText(Math.floorMod(minutes, 60) + " " + context_.getString(R.string.text_minutes));
        }
    }

    private void checkSwitches(Switch buttonView, WatchDeviceParser.DisturbTime time)
    {
        // A null time leaves the switch as it is.
        if(time==null)
            return;

        boolean isChecked = time.enabled;
        if(isChecked)
            buttonView.setChecked(true);
        else
            buttonView.setChecked(false);
    }

    private void openTimePickerDialog(TextView textView, int fieldId)
    {
        TimePickerFragment timeFragment = new TimePickerFragment();
        timeFragment.setTargetListener(this, textView, fieldId);

        // The picker reports back through timePickerDialogTimeSelected with the text view and
        // field id set as its target here. It is shown on the activity's framework fragment
        // manager.
        timeFragment.show(context_.getFragmentManager(), "TimePicker");
    }

    private void showProgressInfo(String text)
    {
        // Only the tracker text is handled here. The spinner and Submit button are toggled
        // separately by showProgress.
        if(text==null)
        {
            txtProgressTracker.setVisibility(View.GONE);
        }
        else
        {
            txtProgressTracker.setVisibility(View.VISIBLE);
            txtProgressTracker.setText(text);
        }
    }

    @Override
    protected String createMarkerDescription(int steps) {
        // The chart marker label is the step count plus an approximate distance in meters from
        // MyFriendsHelper.getStepsAsMeters, using localized words.
        String description = steps + " " + context_.getString(R.string.text_steps) + " (" + context_.getString(R.string.text_about) + " " + MyFriendsHelper.getStepsAsMeters(steps) + "m)";
        return description;
    }

    @Override
    public void timePickerDialogTimeSelected(int hour, int minute, TextView caller, int fieldId)
    {
        // The caller text view is not written directly. Both labels are redrawn from walkTime1 by
        // processVisibilityUpdate at the end.
        if(fieldId==1)
        {
            if(walkTime1 == null)
                walkTime1 = new WatchDeviceParser.DisturbTime();

            walkTime1.hourFrom = hour;
            walkTime1.minuteFrom = minute;
        }
        else if(fieldId==2)
        {
            if(walkTime1 == null)
                walkTime1 = new WatchDeviceParser.DisturbTime();

            walkTime1.hourTo = hour;
            walkTime1.minuteTo = minute;
        }

        processVisibilityUpdate();
    }

    private void processMessages()
    {
        // The pedometer request goes out first. The walk time request is only built once its
        // RESP_PEDO reply arrives in responseReceived.
        showProgressInfo(context_.getString(R.string.preparing_request));

        String command = mDeviceProtocolParser.generateRequestPedo(
                device_.devicePassword,
                device_.user_email, switchPedometer.isChecked()
        );

        // pedometerMode is marked PedoRequested in memory before sending. It gets its final value
        // on RESP_PEDO and reaches the cache only on RESP_WALKTIME.
        device_.pedometerMode = MyFriend.PedometerMode.PedoRequested;
        mDeviceManager.sendCommand(device_.phone_number, device_.user_email, command, WatchDeviceParser.ReqType.REQ_PEDO);
    }

    @Override
    public void responseReceived(String sender, String sentMessage, MyCommandServiceTaskResult responseData, long receivedTime)
    {
        WatchDeviceParser.WatchDeviceParserResult result = mDeviceProtocolParser.parse(responseData.response);

        // A failed or unparsable reply at either step clears the tracker text and shows an alert.
        // device_ keeps whatever pedometerMode the earlier steps set.
        if(result==null || result.success==false)
        {
            showProgressInfo(null);
            AlertDialogHelper.showWatchResponseMessage(context_, responseData, context_.getString(R.string.walktime_cannot_be_set_message));
            return;
        }

        switch(result.responseType)
        {
            case RESP_PEDO: {
                // walkTime1 is sent as edited. It may be null when the switch is off and nothing
                // was picked.
                String command = mDeviceProtocolParser.generateRequestWalktime(
                        device_.devicePassword,
                        device_.user_email,
                        walkTime1,
                        null,
                        null);

                showProgressInfo(context_.getString(R.string.preparing_request));

                // The pedometer mode is settled from the switch once the watch confirms the
                // pedometer request, before the walk time request goes out.
                device_.pedometerMode = switchPedometer.isChecked()?MyFriend.PedometerMode.PedoEnabled:MyFriend.PedometerMode.PedoDisabledOrNotMoving;

                mDeviceManager.sendCommand(device_.phone_number, device_.user_email, command, WatchDeviceParser.ReqType.REQ_WALKTIME);

                break;
            }
            case RESP_WALKTIME:
            {
                // device_ now refers to the same DisturbTime object as walkTime1. The cache update
                // writes the whole device record, matched by its email.
                device_.walktime = walkTime1;

                MyFriendsCache cache = new MyFriendsCache(context_);
                cache.updateCacheByEmail(context_, device_);

                // The upload runs only when configuration sharing is enabled. It starts as a
                // separate task after the local cache has been updated.
                if(LocalConfiguration.SHARING_DEVICE_CONFIGURATION) {
                    String uniqueDeviceUID = LocalConfiguration.getUniqueDeviceUID(context_.getContentResolver(), context_);
                    DeviceConfigurationSendToServerTask task = new DeviceConfigurationSendToServerTask(context_, uniqueDeviceUID, device_);
                    task.execute();
                }

                AlertDialogHelper.showInformationMessage(context_, context_.getString(R.string.text_success), context_.getString(R.string.new_walktime_received_message));
                closeDialog();
                break;
            }
        }
    }

    @Override
    public void showProgress(boolean state)
    {
        // true hides Submit and shows the spinner, so no second submit can start while a request
        // is out. messageSent and messageDelivered call this with true.
        if(state)
        {
            progressBarAdding.setVisibility(View.VISIBLE);
            btnSubmit.setVisibility(View.GONE);
        }
        else
        {
            progressBarAdding.setVisibility(View.GONE);
            btnSubmit.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void messageDelivered(WatchDeviceParser.ReqType reqType, String message, String recipient)
    {
        // Send and delivery notices change the tracker text and keep the busy state.
        showProgressInfo(context_.getString(R.string.request_received));
        showProgress(true);
    }

    @Override
    public void messageSent(WatchDeviceParser.ReqType reqType, String message, String recipient)
    {
        showProgressInfo(context_.getString(R.string.request_sent));
        showProgress(true);
    }

}
