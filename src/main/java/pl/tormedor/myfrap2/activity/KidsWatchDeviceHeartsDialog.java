/*
 * Runs one request-and-reply exchange with a watch. The user picks a count, doSendHearts builds a
 * FLOWER request with the parser, and the TCP/IP manager sends it. The manager then calls back
 * through the WatchDeviceResponseListener methods. messageSent and messageDelivered update the
 * status line and hide Submit. responseReceived either reports a failure and leaves the dialog
 * open, or saves the count and closes. The constructor locks the activity's orientation and
 * registers the manager's receivers; closeDialog is the only place that undoes both, and
 * requestedHearts carries the count from the send to the reply.
 */
package pl.tormedor.myfrap2.activity;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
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

/**
 * Sends a number of love hearts to the watch (FLOWER command); the watch shows them on its screen.
 * The number last delivered is kept on the friend, stored in the cache and shared with the server,
 * and offered again next time.
 */
public class KidsWatchDeviceHeartsDialog extends Dialog implements WatchDeviceManager.WatchDeviceResponseListener {

    private static final int MIN_HEARTS = 1;
    private static final int MAX_HEARTS = 99;

    private final FragmentActivity context_;
    private final MyFriend device_;

    private final WatchDeviceTCPIPManager mDeviceManager;
    private final WatchDeviceParser mDeviceProtocolParser;

    private final NumberPicker numberPickerHearts;
    private final ProgressBar progressBarAdding;
    private final TextView txtProgressTracker;
    private final Button btnSubmit;
    private final Button btnCancel;

    /**
     * The orientation the activity asked for before the dialog opened; closeDialog puts it back.
     */
    private int previousOrientation_;

    /**
     * The number in the request sent last; stored on the friend once the watch confirms it.
     */
    private int requestedHearts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public KidsWatchDeviceHeartsDialog(FragmentActivity context, MyFriend device) {
        super(context);

        context_ = context;
        device_ = device;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_kids_watch_device_hearts_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Not cancelable: every exit goes through closeDialog, which restores the orientation.
        setCancelable(false);

        previousOrientation_ = context.getRequestedOrientation();
        // Ignores the rotation sensor, so turning the phone does not rotate the activity under the
        // open dialog.
        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        mDeviceManager = new WatchDeviceTCPIPManager(context, context, this);
        // Registered here and unregistered only in closeDialog, so every way out of the dialog
        // must pass through closeDialog.
        mDeviceManager.registerMessageReceivers();
        // The parser comes from the same manager that sends, so requests and replies use one
        // protocol.
        mDeviceProtocolParser = mDeviceManager.createParser();

        numberPickerHearts = findViewById(R.id.numberPickerHearts);
        progressBarAdding = findViewById(R.id.progressBarAdding);
        txtProgressTracker = findViewById(R.id.txtProgressTracker);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnCancel = findViewById(R.id.btnCancel);

        numberPickerHearts.setMinValue(MIN_HEARTS);
        numberPickerHearts.setMaxValue(MAX_HEARTS);
        numberPickerHearts.setWrapSelectorWheel(false);
        // The picker clamps a stored number outside its range.
        numberPickerHearts.setValue(device.hearts != null ? device.hearts : LocalConfiguration.DEFAULT_HEARTS_NUMBER);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSendHearts();
            }
        });
    }

    private void doSendHearts() {
        // Kept in a field because the reply arrives later in responseReceived, which receives only
        // the response.
        requestedHearts = numberPickerHearts.getValue();

        String command = mDeviceProtocolParser.generateRequestFlower(device_.devicePassword, device_.user_email, requestedHearts);
        // No request can be built for an address that is not a watch's; nothing is sent then.
        if (command != null) {
            showProgressInfo(context_.getString(R.string.preparing_request));
            // phone_number addresses the watch, and the ReqType tells the manager which kind of
            // request this is.
            mDeviceManager.sendCommand(device_.phone_number, device_.user_email, command, WatchDeviceParser.ReqType.REQ_FLOWER);
        }
    }

    private void closeDialog() {
        mDeviceManager.unregisterMessageReceivers();
        context_.setRequestedOrientation(previousOrientation_);

        // Hides the status line before dismissing, so no stale text remains.
        showProgressInfo(null);
        dismiss();
    }

    private void showProgressInfo(String text) {
        if (text == null) {
            txtProgressTracker.setVisibility(View.GONE);
        } else {
            txtProgressTracker.setVisibility(View.VISIBLE);
            txtProgressTracker.setText(text);
        }
    }

    @Override
    public void responseReceived(String sender, String sentMessage, MyCommandServiceTaskResult responseData, long receivedTime) {
        // A null result is handled the same way as an unsuccessful one.
        WatchDeviceParser.WatchDeviceParserResult result = mDeviceProtocolParser.parse(responseData.response);

        // On failure the dialog stays open so the user can send again.
        if (result == null || !result.success) {
            showProgressInfo(null);
            AlertDialogHelper.showWatchResponseMessage(context_, responseData, context_.getString(R.string.hearts_cannot_be_sent_message));
            return;
        }

        // Only a FLOWER reply is acted on; any other successful reply type leaves the dialog open
        // and its progress as it was.
        switch (result.responseType) {
            case RESP_FLOWER: {
                // Stored only after the watch confirms, so the picker next time offers the
                // delivered count rather than one that was only requested.
                device_.hearts = requestedHearts;

                MyFriendsCache cache = new MyFriendsCache(context_);
                // The friend is written back to the cache, matched by email.
                cache.updateCacheByEmail(context_, device_);

                if (LocalConfiguration.SHARING_DEVICE_CONFIGURATION) {
                    String uniqueDeviceUID = LocalConfiguration.getUniqueDeviceUID(context_.getContentResolver(), context_);
                    // Shares the updated friend, including the new count, with the server under
                    // this phone's UID.
                    new DeviceConfigurationSendToServerTask(context_, uniqueDeviceUID, device_).execute();
                }

                AlertDialogHelper.showInformationMessage(context_, context_.getString(R.string.text_success), context_.getString(R.string.love_hearts_delivered));
                // Closes after the cache update, releasing the receivers once no further reply is
                // awaited.
                closeDialog();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void showProgress(boolean show) {
        // Submit is hidden while a request is pending, so it cannot be sent twice.
        if (show) {
            progressBarAdding.setVisibility(View.VISIBLE);
            btnSubmit.setVisibility(View.GONE);
        } else {
            progressBarAdding.setVisibility(View.GONE);
            btnSubmit.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void messageSent(WatchDeviceParser.ReqType reqType, String message, String recipient) {
        // Nothing in this class calls showProgress(false), so Submit comes back only if the
        // manager calls it.
        showProgressInfo(context_.getString(R.string.request_sent));
        showProgress(true);
    }

    @Override
    public void messageDelivered(WatchDeviceParser.ReqType reqType, String message, String recipient) {
        showProgressInfo(context_.getString(R.string.request_received));
        showProgress(true);
    }
}
