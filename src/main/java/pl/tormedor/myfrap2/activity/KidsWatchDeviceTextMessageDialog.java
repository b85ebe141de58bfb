/*
 * Shows a dialog where the user types a text message for a watch device and sends it through the
 * TCP/IP device manager, with the screen orientation locked while it is open. The send button
 * builds a request with the parser and hands it to the manager. The manager then calls
 * messageSent, messageDelivered and responseReceived on this dialog, which update the progress
 * text. A RESP_MESSAGE reply stores the text in the audio message cache as the user's own entry
 * and closes the dialog through closeDialog, which unregisters the manager's receivers and
 * restores the saved orientation.
 */
package pl.tormedor.myfrap2.activity;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.MyAudioMessage;
import pl.tormedor.myfrap2.common.MyAudioMessagesCache;
import pl.tormedor.myfrap2.common.MyCommandServiceTaskResult;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.WatchDeviceManager;
import pl.tormedor.myfrap2.common.WatchDeviceParser;
import pl.tormedor.myfrap2.common.WatchDeviceTCPIPManager;

public class KidsWatchDeviceTextMessageDialog extends Dialog implements WatchDeviceManager.WatchDeviceResponseListener
{
    private final FragmentActivity context_;
    private final WatchDeviceTCPIPManager mDeviceManager;
    private final WatchDeviceParser mDeviceProtocolParser;
    private final MyFriend device_;
    private final ProgressBar progressBarAdding;
    private final TextView txtProgressTracker;
    private final ImageView imgMic;
    private final EditText txtMessage;
    private final Button btnSendMessage;
    private final Button btnCancel;
    /**
     * Orientation the activity requested before this dialog opened; closeDialog puts it back.
     */
    private int previousOrientation_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public KidsWatchDeviceTextMessageDialog(FragmentActivity context, MyFriend device)
    {
        super(context);

        context_ = context;
        device_ = device;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_kids_watch_device_text_message_dialog);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The back key and outside touches do not cancel the dialog, so within this class Cancel
        // and a RESP_MESSAGE reply are the only ways to reach closeDialog.
        setCancelable(false);

        previousOrientation_ = context.getRequestedOrientation();
        // NOSENSOR keeps the screen from rotating while the dialog and any request are active.
        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // The dialog is the manager's response listener. The receivers registered here stay
        // registered until closeDialog unregisters them.
        mDeviceManager =  new WatchDeviceTCPIPManager(context, context, this);
        mDeviceManager.registerMessageReceivers();
        mDeviceProtocolParser = mDeviceManager.createParser();

        imgMic = findViewById(R.id.imgMic);

        progressBarAdding = findViewById(R.id.progressBarAdding);
        txtProgressTracker = findViewById(R.id.txtProgressTracker);
        txtMessage = findViewById(R.id.txtMessage);
        btnSendMessage = findViewById(R.id.btnSendMessage);
        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        btnSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSendMessage();
            }
        });
    }

    private void doSendMessage()
    {
        String message = txtMessage.getText().toString();
        // An empty message is ignored: no request is built and the form stays editable.
        if(message.isEmpty())
            return;

        // Busy state disables the text field. This means the text read back in responseReceived is
        // the text that was sent.
        showProgressInfo(context_.getString(R.string.preparing_request));

        String command = mDeviceProtocolParser.generateRequestMessage(
                device_.devicePassword,
                device_.user_email, message
        );

        // A null command means the parser built no request. The form returns to its editable state
        // with the send button shown again.
        if(command!=null)
        {
            showProgressInfo(context_.getString(R.string.preparing_request));
            mDeviceManager.sendCommand(device_.phone_number, device_.user_email, command, WatchDeviceParser.ReqType.REQ_MESSAGE);
        }
        else
            showProgressInfo(null);
    }

    private void closeDialog()
    {
        // The receivers are detached and the orientation restored before the dialog is dismissed,
        // so nothing is left registered on the manager once it is gone.
        mDeviceManager.unregisterMessageReceivers();
        context_.setRequestedOrientation(previousOrientation_);

        showProgressInfo(null);
        dismiss();
    }

    private void showProgressInfo(String text)
    {
        // Null resets the form by hiding the tracker and spinner, showing Send and enabling the
        // field. Any other text enters the busy state and shows that text.
        if(text==null)
        {
            txtProgressTracker.setVisibility(View.GONE);
            progressBarAdding.setVisibility(View.GONE);

            btnSendMessage.setVisibility(View.VISIBLE);
            txtMessage.setEnabled(true);
        }
        else
        {
            txtProgressTracker.setVisibility(View.VISIBLE);
            txtProgressTracker.setText(text);
            txtMessage.setEnabled(false);
            btnSendMessage.setVisibility(View.GONE);
            progressBarAdding.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void responseReceived(String sender, String sentMessage, MyCommandServiceTaskResult responseData, long receivedTime)
    {
        // A reply that does not parse or reports failure resets the form so the user can retry,
        // and shows an alert built from the raw response data.
        WatchDeviceParser.WatchDeviceParserResult result = mDeviceProtocolParser.parse(responseData.response);

        if(result==null || result.success==false)
        {
            showProgressInfo(null);
            AlertDialogHelper.showWatchResponseMessage(context_, responseData, context_.getString(R.string.text_message_cannot_be_set_message));
            return;
        }

        // Only RESP_MESSAGE is handled. Any other response type leaves the dialog in its busy
        // state.
        switch(result.responseType)
        {
            case RESP_MESSAGE: {
                Toast.makeText(getContext(), R.string.text_message_successfully_delivered, Toast.LENGTH_LONG).show();

                MyAudioMessage msg = new MyAudioMessage();
                // reportdate uses the local clock when the reply is handled, not the receivedTime
                // passed in.
                msg.reportdate = System.currentTimeMillis();
                msg.email = device_.user_email;
                // The text is stored with a "txt:" prefix in fnameOrText. mine = true records the
                // entry as sent by this user.
                msg.fnameOrText = ("txt:" + txtMessage.getText().toString());
                msg.mine = true;

                MyAudioMessagesCache cache = new MyAudioMessagesCache(context_);
                cache.addMyAudioMessage(msg);

                closeDialog();
                break;
            }
        }
    }

    @Override
    public void messageDelivered(WatchDeviceParser.ReqType reqType, String message, String recipient)
    {
        // Only the tracker text changes. showProgress is empty in this class, so the call has no
        // visible effect.
        showProgressInfo(context_.getString(R.string.request_received));
        showProgress(true);
    }

    @Override
    public void messageSent(WatchDeviceParser.ReqType reqType, String message, String recipient)
    {
        showProgressInfo(context_.getString(R.string.request_sent));
        showProgress(true);
    }

    /**
     * The listener interface requires this method. This dialog shows progress through
     * showProgressInfo instead.
     */
    @Override
    public void showProgress(boolean state)
    {
    }

}
