/*
 * Sends watch commands as SMS text and reports what happens to them. sendCommand records the
 * request type, recipient and text in fields inherited from WatchDeviceManager, hands the text to
 * SmsManager and returns at once. The sent and delivered outcomes arrive later as SENT and
 * DELIVERED broadcasts, which the two result receivers turn into toasts, dialogs and listener
 * calls using those recorded fields. Replies from the watch arrive as a local
 * "device-sms-received" broadcast and go to the listener with the last text sent. The constructor
 * registers the reply receiver and Dispose removes it; registerMessageReceivers must run before
 * sending for the outcome receivers to fire.
 */
package pl.tormedor.myfrap2.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import pl.tormedor.myfrap2.R;

public class WatchDeviceSMSManager extends WatchDeviceManager {

    /**
     * These action strings are used both for the PendingIntents in sendSMSCommand and for the
     * IntentFilters in registerMessageReceivers, so the two uses must stay equal.
     */
    private static final String SENT = "SMS_SENT";
    private static final String DELIVERED = "SMS_DELIVERED";

    public WatchDeviceSMSManager(Activity parent, Context context, WatchDeviceResponseListener listener)
    {
        super(parent, context, listener);

        // Stays registered for the life of the object; Dispose is the only place it is removed.
        LocalBroadcastManager.getInstance(context_).registerReceiver(mDeviceSmsReceivedMessageReceiver, new IntentFilter("device-sms-received"));
    }

    @Override
    public void Dispose()
    {
        LocalBroadcastManager.getInstance(context_).unregisterReceiver(mDeviceSmsReceivedMessageReceiver);
    }

    @Override
    public WatchDeviceParser createParser()
    {
        return new WatchDeviceSMSParser();
    }

    /**
     * Reads the extras "num" as the sender, "msg" as the text and "time", which is 0 when absent.
     * The reply is paired with reqMessageSent, the most recent text sent, not matched by sender,
     * so a late answer to an earlier command is reported against the newer one.
     */
    private BroadcastReceiver mDeviceSmsReceivedMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            MyCommandServiceTaskResult rxResult = new MyCommandServiceTaskResult();

            String sender = intent.getStringExtra("num");
            rxResult.response = intent.getStringExtra("msg");
            long receivedTime = intent.getLongExtra("time", 0);

            listener_.responseReceived(sender, reqMessageSent, rxResult, receivedTime);


        }
    };

    /**
     * Gives the string resource for the "sent" toast. Only five request types have their own text;
     * every other type, REQ_UNKNOWN included, maps to text_unknown.
     */
    public int getToastMessageForSMSRequestSent(WatchDeviceParser.ReqType reqSend)
    {
        switch (reqSend)
        {
            case REQ_TS:
                return R.string.check_configuration_sms_sent;
            case REQ_SOS:
                return R.string.sms_configuration_sos_sent;
            case REQ_SURL:
                return R.string.sms_configuration_sent;
            case REQ_LZ:
                return R.string.sms_configuration_tz_lang_sent;
            case REQ_CENTER:
                return R.string.sms_configuration_sent0;
            default:
                return R.string.text_unknown;
        }
    }

    /**
     * Same mapping for the "delivered" toast, with the same five types and the same fallback.
     */
    public int getToastMessageForSMSRequestDelivered(WatchDeviceParser.ReqType reqSend)
    {
        switch (reqSend)
        {
            case REQ_TS:
                return R.string.check_configuration_sms_delivered;
            case REQ_SOS:
                return R.string.sms_configuration_sos_delivered;
            case REQ_SURL:
                return R.string.sms_configuration_delivered;
            case REQ_LZ:
                return R.string.sms_configuration_lang_timezone_delivered;
            case REQ_CENTER:
                return R.string.sms_configuration_delivered0;
            default:
                return R.string.text_unknown;
        }
    }

    @Override
    public boolean isSMSChannel()
    {
        return true;
    }

    @Override
    public boolean isPHBReturningResponse()
    {
        return true;
    }

    /**
     * On the SMS channel, email is ignored.
     */
    @Override
    public MyFrapMessageBox sendCommand(String destinationNumber, String email, String msg, WatchDeviceParser.ReqType requestType)
    {
        return sendSMSCommand(destinationNumber, msg, requestType);
    }

    @Override
    public MyFrapMessageBox sendCommand(String destinationNumber, String email, String msg, String data, WatchDeviceParser.ReqType requestType)
    {
        // The extra data argument is dropped as well; only the text goes out.
        return sendSMSCommand(destinationNumber, msg, requestType);
    }

    /**
     * Returns null once the text is handed to SmsManager and a message box describing the error
     * otherwise. null does not mean the SMS was sent or delivered.
     */
    private MyFrapMessageBox sendSMSCommand(String destinationNumber, String msg, WatchDeviceParser.ReqType requestType)
    {

        // Set before sending because the result receivers read these fields when the broadcasts
        // arrive. A second send before then overwrites them, so the outcome is reported for the
        // later request.
        reqTypeSent = requestType;
        reqRecipientSent = destinationNumber;
        reqMessageSent = msg;

        try
        {

            SmsManager sm = SmsManager.getDefault();
            // divideMessage splits the text into SMS-sized parts, and the count decides between
            // single and multipart sending below.
            int messagecount = sm.divideMessage(msg).size();
            Log.i("Message Count", "Message Count: " + messagecount);
            ArrayList<PendingIntent> messageIntents = new ArrayList<>();
            ArrayList<PendingIntent> deliverIntents = new ArrayList<>();

            // Both intents use request code 0 and no flags, and the same PendingIntent is added
            // once per part below. Each part fires its own broadcast, so the receivers can run
            // once per part.
            PendingIntent sentIntent = PendingIntent.getBroadcast(context_, 0, new Intent(SENT), 0);
            PendingIntent deliveryIntent = PendingIntent.getBroadcast(context_, 0, new Intent(DELIVERED), 0);

            for (int i = 0; i < messagecount; i++) {
                messageIntents.add(sentIntent);
                deliverIntents.add(deliveryIntent);
            }
            // The outcome arrives later as SENT and DELIVERED broadcasts. These are only handled
            // after registerMessageReceivers has been called.
            // A text longer than one SMS goes out in parts, which the watch gets joined.
            if (messagecount > 1)
                sm.sendMultipartTextMessage(destinationNumber, null, sm.divideMessage(msg), messageIntents, deliverIntents);
            else
                sm.sendTextMessage(destinationNumber, null, msg, sentIntent, deliveryIntent);

            return null;


        }
        catch (IllegalArgumentException e) {

            // SmsManager throws IllegalArgumentException for an empty destination or text. The
            // message names the number, or "(null)" when it is null.
            e.printStackTrace();
            return new MyFrapMessageBox(context_.getString(R.string.text_error), context_.getString(R.string.cannot_sent_configuration_message) + ((destinationNumber == null) ? "(null)" : destinationNumber));
        }
        catch (SecurityException ex)
        {
            // Thrown when the app may not send SMS, so the message asks the user to allow it
            // before repeating the error.
            ex.printStackTrace();
            return new MyFrapMessageBox(context_.getString(R.string.text_error), context_.getString(R.string.allow_myfrap_sending_sms) + " " + context_.getString(R.string.cannot_sent_configuration_message) + ((destinationNumber == null) ? "(null)" : destinationNumber));
        }
        catch (Exception e)
        {
            // Any other failure is shown with the exception's own message, which may be null.
            e.printStackTrace();
            return new MyFrapMessageBox(context_.getString(R.string.text_error), e.getMessage());
        }


    }

    BroadcastReceiver mSMSSentReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context arg0, Intent arg1) {

            // Reads the result code SmsManager attaches to the SENT broadcast. Each handled
            // failure code shows an error and calls showProgress(false). Codes not listed do
            // nothing, so the progress indicator stays up.
            switch(getResultCode())
            {
                case Activity.RESULT_OK:

                    Toast.makeText(context_, getToastMessageForSMSRequestSent(reqTypeSent), Toast.LENGTH_SHORT).show();
                    listener_.messageSent(reqTypeSent, reqMessageSent, reqRecipientSent);
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:

                    Toast.makeText(context_, R.string.sms_error_generic_failure, Toast.LENGTH_SHORT).show();
                    {
                        // Posts the error as a "message-box-show-event" local broadcast with the
                        // box packed in by toIntent, for whatever receiver displays it.
                        MyFrapMessageBox mfmb = new MyFrapMessageBox(context_.getString(R.string.sms_error_cannot_send_configuration_sms), context_.getString(R.string.sms_error_cannot_send_configuration_sms_message) + context_.getString(R.string.sms_error_generic_failure));
                        Intent i = new Intent("message-box-show-event");
                        mfmb.toIntent(i);
                        LocalBroadcastManager.getInstance(context_).sendBroadcast(i);
                    }
                    // The direct dialog can throw from this context, so it is caught to make sure
                    // showProgress(false) below still runs. The null PDU and radio-off branches
                    // call it without this guard.
                    try {
                        AlertDialogHelper.showInformationMessage(context_, context_.getString(R.string.sms_error_cannot_send_configuration_sms), context_.getString(R.string.sms_error_cannot_send_configuration_sms_message) + context_.getString(R.string.sms_error_generic_failure));
                    }
                    catch (RuntimeException e)
                    {
                        e.printStackTrace();
                    }
                    listener_.showProgress(false);
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    // No service is reported through the broadcast message box only, with a long
                    // toast.
                    Toast.makeText(context_, context_.getString(R.string.sms_error_cannot_send_configuration_sms_message) + context_.getString(R.string.no_sms_service), Toast.LENGTH_LONG).show();
                    {
                        MyFrapMessageBox mfmb = new MyFrapMessageBox(context_.getString(R.string.sms_error_cannot_send_configuration_sms), context_.getString(R.string.sms_error_cannot_send_configuration_sms_message) + context_.getString(R.string.no_sms_service));
                        Intent i = new Intent("message-box-show-event");
                        mfmb.toIntent(i);
                        LocalBroadcastManager.getInstance(context_).sendBroadcast(i);
                    }
                    listener_.showProgress(false);

                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Toast.makeText(context_, "Null PDU", Toast.LENGTH_SHORT).show();

                    AlertDialogHelper.showInformationMessage(context_, context_.getString(R.string.sms_error_cannot_send_configuration_sms), context_.getString(R.string.sms_error_cannot_send_configuration_sms_message) + "Null PDU");

                    listener_.showProgress(false);
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Toast.makeText(context_, "Radio off", Toast.LENGTH_SHORT).show();

                    AlertDialogHelper.showInformationMessage(context_, context_.getString(R.string.sms_error_cannot_send_configuration_sms), context_.getString(R.string.sms_error_cannot_send_configuration_sms_message) + "Radio off");

                    listener_.showProgress(false);
                    break;
            }
        }
    };

    BroadcastReceiver mSMSDeliveredReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context arg0, Intent arg1) {

            // Neither branch touches the progress indicator, and codes other than these two are
            // ignored.
            switch (getResultCode())
            {
                case Activity.RESULT_OK:
                    Toast.makeText(context_, getToastMessageForSMSRequestDelivered(reqTypeSent), Toast.LENGTH_SHORT).show();
                    listener_.messageDelivered(reqTypeSent, reqMessageSent, reqRecipientSent);
                    break;
                case Activity.RESULT_CANCELED:
                    Toast.makeText(context_, R.string.sms_configuration_not_delivered, Toast.LENGTH_SHORT).show();

                    // The dialog names the recipient recorded at send time.
                    AlertDialogHelper.showInformationMessage(context_, context_.getString(R.string.cannot_deliver_configuration_sms), context_.getString(R.string.cannot_deliver_configuration_sms_message1) + " " + reqRecipientSent + context_.getString(R.string.cannot_deliver_configuration_sms_message2));

                    break;
            }
        }
    };

    @Override
    public void unregisterMessageReceivers() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // flag guards the calls and the catch covers any mismatch. The flag is cleared either way.
        if (receiversRegistered) {
            try {
                context_.unregisterReceiver(mSMSSentReceiver);
                context_.unregisterReceiver(mSMSDeliveredReceiver);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }
        receiversRegistered = false;
    }

    @Override
    public void registerMessageReceivers()
    {
        // The flag keeps a second call from registering the same receivers again. They go on
        // context_ itself rather than the local manager because the system sends the
        // PendingIntents.
        if (receiversRegistered == false) {
            context_.registerReceiver(mSMSSentReceiver, new IntentFilter(SENT));
            context_.registerReceiver(mSMSDeliveredReceiver, new IntentFilter(DELIVERED));
        }
        receiversRegistered = true;
    }
}
