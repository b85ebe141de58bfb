/*
 * Listens for incoming SMS broadcasts and rebuilds the messages from the "pdus" extra. It joins
 * the parts into one text and rebroadcasts it inside the app through LocalBroadcastManager as
 * "device-sms-received", with the sender in "num", the text in "msg" and the time in "time".
 */
package pl.tormedor.myfrap2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts with any other action are ignored.
        if(!action.equals("android.provider.Telephony.SMS_RECEIVED"))
            return;

        Bundle bundle = intent.getExtras();
        if (bundle == null)
            return;

        if(bundle.containsKey("pdus") == false)
            return;

        Object[] pdus = (Object[]) bundle.get("pdus");
        final SmsMessage[] messages = new SmsMessage[pdus.length];
        for (int i = 0; i < pdus.length; i++) {
            messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
        }

        String sender = "";
        String data = "";
        long timestamp = 0L;

        // Sender and timestamp come from the first part, and bodies are joined in PDU order, so a
        // message split into three parts arrives as one string.
        for (SmsMessage message : messages) {
            if(sender.isEmpty()){
                sender = message.getOriginatingAddress();
                Log.i("SMS sender", sender);
            }

            if(timestamp == 0L)
                timestamp = message.getTimestampMillis();

            data += message.getMessageBody();
        }

        Intent smsIntent = new Intent("device-sms-received");
        smsIntent.putExtra("num", sender);
        smsIntent.putExtra("msg", data);
        smsIntent.putExtra("time", timestamp);
        LocalBroadcastManager.getInstance(context).sendBroadcast(smsIntent);
    }
}
