/*
 * Drives the app's background handling of Firebase pushes and of SMS replies from a watch under
 * Robolectric, starting each test from AppTestSupport.freshBackendAndPhone(). push() flattens a
 * JSON object into the string map a RemoteMessage carries and hands it to a newly created
 * MyFirebaseMessagingService, while pdu() builds the raw bytes an incoming SMS broadcast carries.
 * The push test records local broadcasts and reads posted notifications through Robolectric
 * shadows. The SMS test reads the commands the registration service sent through the SmsManager
 * shadow. After each delivery, waitFor(() -> true) is called before anything is asserted.
 */
package pl.tormedor.myfrap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pl.tormedor.myfrap2.activity.RegisterNewDeviceService;

/** Background jobs: push messages (E1) and SMS from a watch (E2). */
@RunWith(RobolectricTestRunner.class)
public class PushAndSmsTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshBackendAndPhone();
    }

    @Test
    public void pushesNotifyAndBroadcastAndTheTokenRefreshIsLogged() throws Exception {
        List<String> events = new ArrayList<>();
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction() + (intent.hasExtra("user_email") ? ":" + intent.getStringExtra("user_email") : ""));
            }
        };
        IntentFilter filter = new IntentFilter("friend-new-pos-event");
        filter.addAction("new-image-arrived");
        filter.addAction("new-audio-arrived");
        // The receiver is registered with LocalBroadcastManager, so it sees only broadcasts sent
        // through that same local manager, not system-wide ones.
        LocalBroadcastManager.getInstance(AppTestSupport.context()).registerReceiver(recorder, filter);
        NotificationManager notifications = (NotificationManager) AppTestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);

        push(new JSONObject().put("alert_id", "7"), new RemoteMessage.Notification("Alert", "Bob entered Home"));
        // Every push here is read back under notification id 0, so a newer shown push replaces the
        // older one, and the assertion after the data-only push shows the old text survives.
        Notification alert = shadowOf(notifications).getNotification(0);
        assertEquals("Alert", shadowOf(alert).getContentTitle().toString());
        assertEquals("Bob entered Home", shadowOf(alert).getContentText().toString());
        // Tapping the alert must open MapsActivity; the saved intent of the PendingIntent is
        // checked rather than firing it.
        assertEquals(MapsActivity.class.getName(), shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
        // a data-only alert push has nothing to show and leaves the last notification
        push(new JSONObject().put("alert_id", "8"), null);
        assertEquals("Bob entered Home", shadowOf(shadowOf(notifications).getNotification(0)).getContentText().toString());

        // The position is a nested JSON object, but the whole payload is turned into one string
        // because push() passes every data value as a string.
        String watch = new JSONObject().put("user_id", 5).put("user_email", "123456789@devices.tracker.example")
                .put("position", new JSONObject().put("x", 52.0).put("y", 21.0)).toString();
        // Per the expected list below, type "3" gives a position event then "new-image-arrived",
        // and type "4" gives a position event then "new-audio-arrived".
        push(new JSONObject().put("myfriendpos", watch).put("notificationType", "3"), null);
        push(new JSONObject().put("myfriendpos", watch).put("notificationType", "4"), new RemoteMessage.Notification("Voice", "New voice message"));
        assertEquals(List.of("friend-new-pos-event:123456789@devices.tracker.example", "new-image-arrived",
                "friend-new-pos-event:123456789@devices.tracker.example", "new-audio-arrived"), events);
        assertEquals("New voice message", shadowOf(shadowOf(notifications).getNotification(0)).getContentText().toString());

        // a position the parser cannot read is shown raw, after the parser's message
        push(new JSONObject().put("myfriendpos", "{broken"), null);
        // The unreadable payload sends no broadcast, so the count stays at the four from the two
        // watch pushes.
        assertEquals(4, events.size());
        assertTrue(shadowOf(shadowOf(notifications).getNotification(0)).getContentText().toString().endsWith(":{broken"));

        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        // The token refresh is checked only through its log line under the "MyFirebaseIIDService"
        // tag.
        assertTrue(ShadowLog.getLogsForTag("MyFirebaseIIDService").stream().anyMatch(l -> l.msg.startsWith("Refreshed token: ")));
    }

    @Test
    public void watchSmsRepliesDriveTheRegistrationToItsNextStep() throws Exception {
        RegisterNewDeviceService service = Robolectric.buildService(RegisterNewDeviceService.class).create().get();
        // The first argument is the watch's number that receives the commands; the country prefix
        // and the third argument are later joined into "+48500600700" in the second command.
        service.configurationDeviceProcessStart("600100200", "+48", "500600700", "123456");
        // PhoneWithSms.getDefault() caches one SmsManager, so this shadow belongs to the same
        // manager the service sent through.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertEquals("600100200", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(sms.getLastSentTextMessageParams().getText().startsWith("pw,123456,lz,"));

        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu("+48600100200", "[lang,0,zone,1#] ok!")});
        AppTestSupport.context().sendBroadcast(received);
        AppTestSupport.waitFor(() -> true);

        assertEquals("[lang,0,zone,1#] ok!", service.getLastSMSMessage());
        // A recognised reply makes the service send its next step, the center command, to the same
        // number.
        assertEquals("pw,123456,center,+48500600700#", sms.getLastSentTextMessageParams().getText());
        assertEquals("600100200", sms.getLastSentTextMessageParams().getDestinationAddress());
    }

    /** A push as Firebase hands it to the app's messaging service. */
    static void push(JSONObject data, RemoteMessage.Notification notification) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // getString turns non-string values such as the nested position object into their JSON
            // text, matching Firebase's string-only data map.
            map.put(key, data.getString(key));
        }
        // A new service instance is created for each push, so no state is kept in the service
        // object between pushes.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage("sender", map, notification));
        AppTestSupport.waitFor(() -> true);
    }

    /** A GSM SMS-DELIVER PDU in UCS2, as the radio hands an incoming SMS to the SMS_RECEIVED broadcast. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        out.write(0x00); // no SMSC address
        out.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes: "+48600100200" gives 11.
        out.write(digits.length());
        // A leading "+" selects 0x91, anything else 0x81, written before the digits.
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            // Digits are packed two per byte with the second digit in the high nibble; an odd
            // count pads the last high nibble with 0xF, so "48600100200" becomes 84 06 10 00 02
            // F0.
            out.write(high << 4 | digits.charAt(i) - '0');
        }
        out.write(0x00); // protocol
        out.write(0x08); // UCS2
        out.writeBytes(new byte[]{0x42, 0x10, 0x71, 0x21, 0x43, 0x05, 0x00}); // 2024-01-17 12:34:50
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // For UCS2 the length octet counts bytes, so the 20-character reply writes 40; the length
        // is a single byte.
        out.write(body.length);
        out.writeBytes(body);
        return out.toByteArray();
    }
}
