/*
 * Lets the user edit up to five whitelist phone numbers for a watch device and pushes them to the
 * device in a two-step request exchange. The constructor fills the fields from the device's saved
 * whitelist, registers the TCP/IP manager's message receivers and locks the screen orientation.
 * Submit collects the non-empty numbers and sends the first request. The manager then calls back
 * into messageSent, messageDelivered, showProgress and responseReceived. A successful first-step
 * reply triggers the second request, and a successful second-step reply stores the list on the
 * device, updates the cache and closes the dialog through closeDialog, which undoes the
 * registration and the orientation lock.
 */
package pl.tormedor.myfrap2.activity;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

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

public class KidsWatchDeviceWhitelistDialog extends Dialog implements WatchDeviceManager.WatchDeviceResponseListener {
    private final FragmentActivity context_;
    private final MyFriend device_;

    private final ImageView imgHeader;
    private final ProgressBar progressBarAdding;
    private final TextView txtProgressTracker;
    private final Button btnSubmit;
    private final Button btnCancel;
    private final WatchDeviceParser mDeviceProtocolParser;
    private final WatchDeviceTCPIPManager mDeviceManager;
    /**
     * Captured before the orientation is locked in the constructor and put back by closeDialog.
     */
    private int previousOrientation_;

    private final EditText txtNumber1;
    private final EditText txtNumber2;
    private final EditText txtNumber3;
    private final EditText txtNumber4;
    private final EditText txtNumber5;
    /**
     * Numbers gathered by the latest submit. They are assigned to the device's whitelist only when
     * the second-step reply arrives.
     */
    private List<String> mPhonesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public KidsWatchDeviceWhitelistDialog(FragmentActivity context, MyFriend device) {
        super(context);
        context_ = context;
        device_ = device;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_kids_watch_device_whitelist_dialog);
        Window window = getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Back and outside touches cannot dismiss the dialog, so it only closes through
        // closeDialog, which also unregisters the receivers and restores orientation.
        this.setCancelable(false);

        previousOrientation_ = context.getRequestedOrientation();
        // NOSENSOR stops the activity from rotating with the sensor while the dialog is open.
        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        imgHeader = findViewById(R.id.imgHeader);
        Drawable drawable = device.generateDrawableForDialog(context);
        if (drawable != null) {
            imgHeader.setImageDrawable(drawable);
        }

        // The activity is passed for both context arguments and this dialog as the response
        // listener. Its receivers stay registered until closeDialog runs.
        mDeviceManager = new WatchDeviceTCPIPManager(context, context, this);
        mDeviceManager.registerMessageReceivers();
        // This one parser both builds the outgoing requests and parses every reply in
        // responseReceived.
        mDeviceProtocolParser = mDeviceManager.createParser();

        txtNumber1 = findViewById(R.id.txtNumber1);
        txtNumber2 = findViewById(R.id.txtNumber2);
        txtNumber3 = findViewById(R.id.txtNumber3);
        txtNumber4 = findViewById(R.id.txtNumber4);
        txtNumber5 = findViewById(R.id.txtNumber5);

        // Fill the first empty field with each saved whitelist number
        if (device.whitelist != null) {
            // Each saved number goes into the first field that is still empty, in list order. For
            // example, [A, B] fills fields 1 and 2 and leaves 3 to 5 blank. A sixth or later
            // number matches no branch and is not shown. An empty saved string leaves its field
            // empty, so the next number lands in that same field.
            for (String number : device.whitelist) {

                if (txtNumber1.getText().toString().isEmpty()) {
                    txtNumber1.setText(number);
                } else if (txtNumber2.getText().toString().isEmpty()) {
                    txtNumber2.setText(number);
                } else if (txtNumber3.getText().toString().isEmpty()) {
                    txtNumber3.setText(number);
                } else if (txtNumber4.getText().toString().isEmpty()) {
                    txtNumber4.setText(number);
                } else if (txtNumber5.getText().toString().isEmpty()) {
                    txtNumber5.setText(number);
                }
            }
        }

        progressBarAdding = findViewById(R.id.progressBarAdding);
        txtProgressTracker = findViewById(R.id.txtProgressTracker);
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
                // The status text changes later in messageSent and messageDelivered, and it is
                // hidden if a reply fails.
                showProgressInfo(context_.getString(R.string.preparing_request));

                if (mPhonesList != null) {
                    mPhonesList.clear();
                }
                mPhonesList = new ArrayList<String>();

                // Blank fields are skipped, so the list holds zero to five normalized numbers in
                // field order. With only fields 2 and 4 filled, the list has two entries; with all
                // fields blank, an empty list is sent.
                if (!txtNumber1.getText().toString().isEmpty()) {
                    String num = MyFriendsHelper.normalizePhone(txtNumber1.getText().toString());
                    mPhonesList.add(num);
                }

                if (!txtNumber2.getText().toString().isEmpty()) {
                    String num = MyFriendsHelper.normalizePhone(txtNumber2.getText().toString());
                    mPhonesList.add(num);
                }

                if (!txtNumber3.getText().toString().isEmpty()) {
                    String num = MyFriendsHelper.normalizePhone(txtNumber3.getText().toString());
                    mPhonesList.add(num);
                }

                if (!txtNumber4.getText().toString().isEmpty()) {
                    String num = MyFriendsHelper.normalizePhone(txtNumber4.getText().toString());
                    mPhonesList.add(num);
                }

                if (!txtNumber5.getText().toString().isEmpty()) {
                    String num = MyFriendsHelper.normalizePhone(txtNumber5.getText().toString());
                    mPhonesList.add(num);
                }

                // The first request carries the device password, the user email and the numbers.
                // If the parser returns null, nothing is sent and the status stays at the
                // preparing text.
                String request = mDeviceProtocolParser.generateRequestWhitelist1(device_.devicePassword, device_.user_email, mPhonesList);
                if (request != null) {
                    mDeviceManager.sendCommand(
                            device_.phone_number,
                            device_.user_email,
                            request,
                            WatchDeviceParser.ReqType.REQ_WHITELIST1);
                }
            }
        });
    }

    /**
     * Unregistering the receivers first means no reply can reach this listener once the dialog is
     * gone.
     */
    private void closeDialog() {
        mDeviceManager.unregisterMessageReceivers();
        context_.setRequestedOrientation(previousOrientation_);
        showProgressInfo(null);
        this.dismiss();
    }

    @Override
    public void responseReceived(String sender, String sentMessage, MyCommandServiceTaskResult response, long receivedTime) {
        // Any reply that does not parse, or parses without success, goes to the else branch.
        // Successful replies of other types match no case and are ignored.
        WatchDeviceParser.WatchDeviceParserResult parseResult = mDeviceProtocolParser.parse(response.response);
        if (parseResult != null && parseResult.success) {
            switch (parseResult.responseType) {
                case RESP_WHITELIST1: {
                    // The second step is sent only after the device answers the first, and it
                    // carries a new empty list rather than the numbers.
                    String request = mDeviceProtocolParser.generateRequestWhitelist2(device_.devicePassword, device_.user_email, new ArrayList<String>());
                    mDeviceManager.sendCommand(
                            device_.phone_number,
                            device_.user_email,
                            request,
                            WatchDeviceParser.ReqType.REQ_WHITELIST2);
                    }
                break;
                case RESP_WHITELIST2: {
                    if (device_.alarms == null) {
                        device_.alarms = new ArrayList<>();
                    }
                    // The device object gets the submitted list only after both steps succeed. The
                    // cache entry is then updated by email so the saved whitelist matches the
                    // device.
                    device_.whitelist = mPhonesList;

                    MyFriendsCache cache = new MyFriendsCache(context_);
                    cache.updateCacheByEmail(context_, device_);

                    // The configuration is uploaded only when sharing is enabled, using this
                    // phone's unique ID.
                    if (LocalConfiguration.SHARING_DEVICE_CONFIGURATION) {
                        String deviceId = LocalConfiguration.getUniqueDeviceUID(context_.getContentResolver(), context_);
                        DeviceConfigurationSendToServerTask saveDeviceConfigurationTask = new DeviceConfigurationSendToServerTask(context_, deviceId, device_);
                        saveDeviceConfigurationTask.execute();
                    }
                    AlertDialogHelper.showInformationMessage(context_, context_.getString(R.string.text_success), context_.getString(R.string.whitelist_received_by_device));
                    closeDialog();
                }
                break;
            }
        } else {
            // The dialog stays open after a failure, so the user can submit again or cancel.
            showProgressInfo(null);
            AlertDialogHelper.showWatchResponseMessage(context_, response, context_.getString(R.string.whitelist_cannot_be_set_message));
        }
    }

    /**
     * A null message hides the status line, and any other value shows it with that text.
     */
    private void showProgressInfo(String message) {
        if (message == null) {
            txtProgressTracker.setVisibility(View.GONE);
        } else {
            txtProgressTracker.setVisibility(View.VISIBLE);
            txtProgressTracker.setText(message);
        }
    }

    @Override
    public void showProgress(boolean partialProgress) {
        if (partialProgress) {
            progressBarAdding.setVisibility(View.VISIBLE);
            btnSubmit.setVisibility(View.GONE);
        } else {
            progressBarAdding.setVisibility(View.GONE);
            btnSubmit.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void messageDelivered(WatchDeviceParser.ReqType reqType, String message, String recipient) {
        showProgressInfo(context_.getString(R.string.request_received));
        showProgress(true);
    }

    @Override
    public void messageSent(WatchDeviceParser.ReqType reqType, String message, String recipient) {
        showProgressInfo(context_.getString(R.string.request_sent));
        showProgress(true);
    }
}
