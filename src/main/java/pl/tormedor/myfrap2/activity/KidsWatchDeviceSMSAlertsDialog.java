/*
 * Lets the user turn three SMS alerts on a watch device on or off: low battery, SOS and device
 * removal. Submit starts a chain that sends one command per switch through the TCP/IP device
 * manager and waits for the watch's reply before sending the next. mProcessingSwitchNb records the
 * step, and responseReceived advances it by calling processCommands again. After the third reply,
 * the switch states are written into the friend, saved to the local cache and, if configured, sent
 * to the server. While the dialog is open the screen orientation is locked and message receivers
 * are registered; closeDialog undoes both.
 */
package pl.tormedor.myfrap2.activity;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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
import pl.tormedor.myfrap2.common.WatchDeviceManager;
import pl.tormedor.myfrap2.common.WatchDeviceParser;
import pl.tormedor.myfrap2.common.WatchDeviceTCPIPManager;
import pl.tormedor.myfrap2.http.DeviceConfigurationSendToServerTask;

public class KidsWatchDeviceSMSAlertsDialog
        extends Dialog
        implements WatchDeviceManager.WatchDeviceResponseListener {

    private final FragmentActivity context_;

    /**
     * Created in the constructor with this dialog as listener, so replies arrive in
     * responseReceived, messageSent and messageDelivered.
     */
    private final WatchDeviceTCPIPManager mDeviceManager;
    private final WatchDeviceParser mDeviceProtocolParser;

    private final ProgressBar progressBarAdding;
    private final TextView txtProgressTracker;

    private final Switch switchBatteryLow;
    private final Switch switchSOS;
    private final Switch switchDeviceRemoved;

    private final MyFriend friend_;

    /**
     * Step of the send chain: -1 before Submit, 1 to 3 for the three commands, and 4 to save and
     * close.
     */
    private int mProcessingSwitchNb = -1;

    private final Button btnSubmit;
    private final Button btnCancel;

    private int previousOrientation_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public KidsWatchDeviceSMSAlertsDialog(FragmentActivity context,
                                          MyFriend friend) {
        super(context);

        this.context_ = context;
        this.friend_ = friend;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_kids_watch_device_smsalerts_dialog);

        // full width, height wraps the content
        this.getWindow().setLayout((int) WindowManager.LayoutParams.MATCH_PARENT, (int) WindowManager.LayoutParams.WRAP_CONTENT);
        // Not cancelable, so the dialog can only be left through closeDialog, which restores
        // orientation and unregisters the receivers.
        this.setCancelable(false);

        // The previous orientation is kept so closeDialog can restore it; NOSENSOR stops the
        // screen rotating during the exchange.
        previousOrientation_ = context.getRequestedOrientation();
        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // Receivers are registered here and must be unregistered in closeDialog.
        mDeviceManager = new WatchDeviceTCPIPManager(context, context, this);
        mDeviceManager.registerMessageReceivers();

        mDeviceProtocolParser = mDeviceManager.createParser();

        progressBarAdding = findViewById(R.id.progressBarAdding);
        txtProgressTracker = findViewById(R.id.txtProgressTracker);

        switchBatteryLow = findViewById(R.id.switchBatteryLow);
        switchSOS = findViewById(R.id.switchSOS);
        switchDeviceRemoved = findViewById(R.id.switchDeviceRemoved);

        // The stored flags are nullable Booleans, so an unset flag leaves the switch at its layout
        // default.
        if(friend.smsAlertLowBat != null) {
            switchBatteryLow.setChecked(friend.smsAlertLowBat);
        }

        if(friend.smsAlertSos != null) {
            switchSOS.setChecked(friend.smsAlertSos);
        }

        if(friend.smsAlertRemove != null) {
            switchDeviceRemoved.setChecked(friend.smsAlertRemove);
        }

        btnSubmit = findViewById(R.id.btnSubmit);
        btnCancel = findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Restarts the chain at step 1 each time; the button is hidden while progress is
                // shown.
                mProcessingSwitchNb = 1;
                showProgressInfo(context_.getString(R.string.preparing_request));
                processCommands();

            }
        });
    }

    private void showProgressInfo(String text) {
        if(text == null) {
            txtProgressTracker.setVisibility(View.GONE);
        }
        else {
            txtProgressTracker.setVisibility(View.VISIBLE);
            txtProgressTracker.setText(text);
        }
    }

    /**
     * Sends one command per call and advances the step. Trace: Submit sends low battery and sets
     * 2; its reply sends SOS and sets 3; the next sends removal and sets 4; the last reply reaches
     * the save branch.
     */
    private void processCommands() {

        if(mProcessingSwitchNb == 1) {
            String reqLowBat = mDeviceProtocolParser.generateRequestLowbat(friend_.devicePassword,
                    friend_.user_email,
                    switchBatteryLow.isChecked());

            // A null request sends nothing, yet the step still advances.
            if (reqLowBat != null) {
                mDeviceManager.sendCommand(friend_.phone_number,
                        friend_.user_email,
                        reqLowBat,
                        WatchDeviceParser.ReqType.REQ_LOWBAT);
            }

            mProcessingSwitchNb ++;
        }
        else if(mProcessingSwitchNb == 2) {
            String reqSos = mDeviceProtocolParser.generateRequestSosSensor(friend_.devicePassword,
                    friend_.user_email,
                    switchSOS.isChecked());

            if (reqSos != null) {
                mDeviceManager.sendCommand(friend_.phone_number,
                        friend_.user_email,
                        reqSos,
                        WatchDeviceParser.ReqType.REQ_SOSSMS);
            }

            mProcessingSwitchNb ++;
        }
        else if(mProcessingSwitchNb == 3) {

            String reqRemove = mDeviceProtocolParser.generateRequestRemoveSensor(friend_.devicePassword,
                    friend_.user_email,
                    switchDeviceRemoved.isChecked());

            if(reqRemove != null) {
                mDeviceManager.sendCommand(friend_.phone_number,
                        friend_.user_email,
                        reqRemove,
                        WatchDeviceParser.ReqType.REQ_REMOVESMS);
            }

            mProcessingSwitchNb ++;
        }
        else {
            // The switch states are copied into the friend only after all three replies, so a
            // failed chain leaves the stored values unchanged.
            friend_.smsAlertLowBat = switchBatteryLow.isChecked();
            friend_.smsAlertSos = switchSOS.isChecked();
            friend_.smsAlertRemove = switchDeviceRemoved.isChecked();

            // Updates the cached entry that matches the friend's email with the new flags.
            MyFriendsCache cache = new MyFriendsCache(context_);
            cache.updateCacheByEmail(context_, friend_);

            // The upload runs only when the configuration flag is on, and the dialog does not wait
            // for it.
            if(LocalConfiguration.SHARING_DEVICE_CONFIGURATION) {
                String deviceId = LocalConfiguration.getUniqueDeviceUID(context_.getContentResolver(), context_);

                DeviceConfigurationSendToServerTask taskService = new DeviceConfigurationSendToServerTask(context_, deviceId, friend_);
                taskService.execute();
            }

            AlertDialogHelper.showInformationMessage(context_,
                    context_.getString(R.string.text_success),
                    context_.getString(R.string.sms_alert_configuration_received));

            closeDialog();
        }
    }


    private void closeDialog() {
        // Unregistering comes first, so no later reply calls processCommands on a dismissed
        // dialog.
        mDeviceManager.unregisterMessageReceivers();
        context_.setRequestedOrientation(previousOrientation_);
        showProgressInfo(null);
        dismiss();
    }

    @Override
    public void showProgress(boolean show) {

        if(show) {
            progressBarAdding.setVisibility(View.VISIBLE);
            btnSubmit.setVisibility(View.GONE);
        }
        else {
            progressBarAdding.setVisibility(View.GONE);
            btnSubmit.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void responseReceived(String sender, String sentMessage, MyCommandServiceTaskResult msTaskResult, long receivedTime) {
        // Any successful reply of the three alert types moves to the next step; the code does not
        // check that it matches the command just sent.
        WatchDeviceParser.WatchDeviceParserResult result = mDeviceProtocolParser.parse(msTaskResult.response);

        if (result != null && result.success) {

            switch (result.responseType) {
                case RESP_LOWBAT:
                case RESP_SOSSMS:
                case RESP_REMOVESMS:
                {
                    processCommands();
                }
                break;

                default:
                    break;
            }
        }
        else {
            // On failure the step is not advanced or reset, and the dialog stays open so the user
            // can press Submit again, which restarts from step 1.
            showProgressInfo(null);
            AlertDialogHelper.showWatchResponseMessage(context_,
                    msTaskResult,
                    context_.getString(R.string.sms_alert_configuration_failure));
        }
    }

    @Override
    public void messageSent(WatchDeviceParser.ReqType reqType, String message, String recipient) {
        showProgressInfo(context_.getString(R.string.request_sent));
        showProgress(true);
    }

    @Override
    public void messageDelivered(WatchDeviceParser.ReqType reqType, String message, String recipient) {
        showProgressInfo(context_.getString(R.string.request_received));
        showProgress(true);
    }
}
