/*
 * Robolectric tests that drive KidsWatchDeviceAddDialog through the watch set-up conversation. The
 * test creates RegisterNewDeviceService itself and hands it to the activity's bind request. Each
 * command the app texts to the watch is read back from ShadowSmsManager, and each watch reply is
 * injected as an SMS_RECEIVED broadcast, so every step can assert the next outgoing SMS. A test
 * signs the parent in, then opens the dialog with openAddDialog, fills and submits the form, and
 * answers the own-number prompt through confirmOwnNumber before any command goes out. The static
 * registration controller lets a test destroy that service in the middle of the conversation.
 */
package pl.tormedor.myfrap2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.tormedor.myfrap2.AppTestSupport.context;
import static pl.tormedor.myfrap2.activity.WatchFixture.*;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.MyFriend;

@RunWith(RobolectricTestRunner.class)
public class KidsWatchDeviceAddDialogTest {
    private static final String WATCH_PHONE = "600111222";
    private static final String WATCH_ID = "3580000001";

    /**
     * Returns the text of the latest outgoing SMS and fails unless it went to WATCH_PHONE, so a
     * number typed with spaces or a hyphen must reach the watch normalised.
     */
    private static String lastSms() {
        ShadowSmsManager sms = Shadow.extract(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams params = sms.getLastSentTextMessageParams();
        assertEquals(WATCH_PHONE, params.getDestinationAddress());
        return params.getText();
    }

    /**
     * An SMS from the watch's number, as the system broadcasts it to the manifest's SmsReceiver (UCS-2 PDUs of up to
     * 67 characters).
     */
    private static void smsFromWatch(String text) throws Exception {
        // Ceiling division into parts of 67 characters: a 150-character reply gives (150 + 66) /
        // 67 = 3 parts of 67, 67 and 16 characters, and an empty text gives no parts at all.
        int parts = (text.length() + 66) / 67;
        Object[] pdus = new Object[parts];
        for (int p = 0; p < parts; p++) {
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            // Every part gets the same fixed header; only the length byte and the UTF-16BE user
            // data after it vary, so the length byte is twice the part's character count, 134 for
            // a full part.
            pdu.write(new byte[]{0x00, 0x04, 11, (byte) 0x91, (byte) 0x84, 0x06, 0x10, 0x11, 0x22, (byte) 0xF2, 0x00, 0x08,
                    0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00});
            byte[] ud = text.substring(p * 67, Math.min(text.length(), p * 67 + 67)).getBytes(StandardCharsets.UTF_16BE);
            pdu.write(ud.length);
            pdu.write(ud);
            pdus[p] = pdu.toByteArray();
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", pdus);
        context().sendBroadcast(intent);
        // Broadcast delivery is queued on the main looper, so idling lets the receiver and the
        // service react before the caller asserts the next SMS.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reassigned by each openAddDialog call, so a test can destroy the service it bound.
     */
    private static ServiceController<RegisterNewDeviceService> registration;

    private static KidsWatchDeviceAddDialog openAddDialog() {
        registration = Robolectric.buildService(RegisterNewDeviceService.class).create();
        RegisterNewDeviceService service = registration.get();
        Intent intent = new Intent(context(), RegisterNewDeviceService.class);
        // Makes bindService for exactly this intent connect to the service created above, so the
        // dialog and the test share one service instance and its SMS handling.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(context(), RegisterNewDeviceService.class), service.onBind(intent));
        return Robolectric.buildActivity(KidsWatchDeviceAddDialog.class).setup().get();
    }

    /**
     * Fills and submits the latest dialog, which after a form submit is the own-number prompt; the
     * number is not checked here, so callers assert the outcome.
     */
    private static void confirmOwnNumber(String prefix, String number) {
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((EditText) confirm.findViewById(R.id.txtPhonePrefix)).setText(prefix);
        ((EditText) confirm.findViewById(R.id.txtPhoneNumber)).setText(number);
        confirm.findViewById(R.id.btnSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsSetUpConfiguresTheWatchAndAddsIt() throws Exception {
        parentSignedIn();
        KidsWatchDeviceAddDialog add = openAddDialog();
        ((EditText) add.findViewById(R.id.txtDevicePhoneNumber)).setText("600 111-222");
        ((EditText) add.findViewById(R.id.txtDevicePassword)).setText("123456");
        add.findViewById(R.id.btnSubmit).performClick();
        // The prefix and number are joined unchanged into the centre command further down: "0048"
        // + "600100200" gives 0048600100200.
        confirmOwnNumber("0048", "600100200");

        // The last value before '#' is not fixed by the test, so any integer with an optional ".5"
        // is accepted, e.g. "pw,123456,lz,0,1#" or "pw,123456,lz,0,-3.5#".
        assertTrue(lastSms(), lastSms().matches("pw,123456,lz,0,-?[0-9]+(\\.5)?#"));
        // Each acknowledgement triggers exactly the next command, in the order lz, center, ip, sos
        // and finally ts.
        smsFromWatch("[lang,0,zone,1#] ok!");
        assertEquals("pw,123456,center,0048600100200#", lastSms());
        smsFromWatch("center:0048600100200.ok!");
        assertEquals("pw,123456,ip,service.app.example,8001#", lastSms());
        smsFromWatch("[surl,service.app.example,port,8001#] ok!");
        assertEquals("pw,123456,sos,600100200#", lastSms());
        // An unrelated "cr." message between commands neither advances nor breaks the sequence;
        // the sos reply after it still leads to ts.
        smsFromWatch("cr.");
        smsFromWatch("[sos,600100200,,#] ok!");
        assertEquals("pw,123456,ts#", lastSms());
        // The ts status reply carries the ID, and the watch's account e-mail checked below is
        // built from it as WATCH_ID + "@devices.tracker.example".
        smsFromWatch("ver:G36_V1.0;ID:" + WATCH_ID + ";imei:358000000000009;ip_url:service.app.example;port:8001;center:0048600100200;"
                + "slave:;sos1:600100200;sos2:;sos3:;upload:300;bat level:90;language:0;zone:1.00;GPS:OK;GPRS:OK;");

        assertEquals(add.getString(R.string.watch_add_success_message), shownMessage());
        assertEquals(add.getString(R.string.watch_add_state_ok), ((TextView) add.findViewById(R.id.txtStage5State)).getText().toString());
        String watchEmail = WATCH_ID + "@devices.tracker.example";
        // The cached friend keeps the normalised number and the password used in every command.
        MyFriend cached = cached(watchEmail);
        assertEquals(WATCH_PHONE, cached.phone_number);
        assertEquals("123456", cached.devicePassword);
        waitForFriend(watchEmail);
    }

    @Test
    public void manualRegistrationShowsTheSmsAndInvitesTheWatchById() throws Exception {
        parentSignedIn();
        // With the own number already stored, the manual dialog fills its texts from it at once,
        // and the prompt that still appears can be cancelled.
        context().getSharedPreferences("confirmed_phone_number", 0).edit()
                .putString("myPhonePrefix", "0048").putString("myPhoneNumber", "600100200").commit();
        KidsWatchDeviceAddDialog add = openAddDialog();
        add.findViewById(R.id.btnManualRegistration).performClick();
        // The manual dialog is the first shown; the own-number prompt opened over it is the
        // latest.
        Dialog manual = ShadowDialog.getShownDialogs().get(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();   // own number already confirmed
        // No password was typed, so the command uses the form's preset 123456.
        assertEquals("pw,123456,center,0048600100200#", ((TextView) manual.findViewById(R.id.txtSMS1Content)).getText().toString());
        assertEquals("center:0048600100200.ok!", ((TextView) manual.findViewById(R.id.txtSMS1ContentResponse)).getText().toString());

        manual.findViewById(R.id.btnInviteDevice).performClick();
        // The invite AlertDialog's custom view is the EditText itself, so the watch is added by
        // its ID alone, without any SMS exchange.
        android.app.AlertDialog byId = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(byId).getView()).setText(WATCH_ID);
        byId.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String watchEmail = WATCH_ID + "@devices.tracker.example";
        waitForFriend(watchEmail);
        assertEquals(watchEmail, cached(watchEmail).user_email);

        add.findViewById(R.id.btnManualRegistration).performClick();
        // getShownDialogs also keeps earlier dialogs, so the newest ManualDeviceRegistrationDialog
        // is taken by reducing to the last match.
        Dialog again = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ManualDeviceRegistrationDialog).reduce((a, b) -> b).get();
        // Confirming a different number replaces the stored one in both texts: 0048 + 600100300.
        confirmOwnNumber("0048", "600100300");
        assertEquals("pw,123456,center,0048600100300#", ((TextView) again.findViewById(R.id.txtSMS1Content)).getText().toString());
        assertEquals("center:0048600100300.ok!", ((TextView) again.findViewById(R.id.txtSMS1ContentResponse)).getText().toString());
    }

    @Test
    public void wrongInputAndUnreadableRepliesAreRefused() throws Exception {
        parentSignedIn();
        KidsWatchDeviceAddDialog add = openAddDialog();
        EditText phone = add.findViewById(R.id.txtDevicePhoneNumber);
        EditText password = add.findViewById(R.id.txtDevicePassword);
        // Five digits are refused. The "+48600111222" below passes the number check, so the empty
        // password is the error reported next.
        phone.setText("60011");
        add.findViewById(R.id.btnSubmit).performClick();
        assertEquals(add.getString(R.string.phone_number_is_wrong_message), shownMessage());
        phone.setText("+48600111222");
        password.setText("");   // the form offers the watches' factory password
        add.findViewById(R.id.btnSubmit).performClick();
        assertEquals(add.getString(R.string.password_cannot_be_empty_message), shownMessage());

        password.setText("123456");
        add.findViewById(R.id.btnSubmit).performClick();
        // The prompt is kept so that after "600-100" is refused it can be corrected in place and
        // submitted again.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirmOwnNumber("0048", "600-100");
        assertEquals(add.getString(R.string.phone_number_is_wrong_message), shownMessage());
        ((EditText) confirm.findViewById(R.id.txtPhoneNumber)).setText("600100200");
        confirm.findViewById(R.id.btnSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A reply that is not an expected acknowledgement ends the set-up at stage 1 with the
        // configuration error.
        smsFromWatch("+CMS ERROR: 500");
        assertEquals(add.getString(R.string.watch_add_configuration_error_message), shownMessage());
        assertEquals(add.getString(R.string.watch_add_state_error), ((TextView) add.findViewById(R.id.txtStage1State)).getText().toString());

        // Tried again on the same service, the watch's replies are heard; once the service is gone they are not.
        phone.setText(WATCH_PHONE);
        // Submitting again restarts from the lz command, and its reply again produces the centre
        // command.
        add.findViewById(R.id.btnSubmit).performClick();
        confirmOwnNumber("0048", "600100200");
        smsFromWatch("[lang,0,zone,1#] ok!");
        assertEquals("pw,123456,center,0048600100200#", lastSms());
        // After destroy, the centre reply no longer produces the ip command, so the last SMS stays
        // the centre command.
        registration.destroy();
        smsFromWatch("center:0048600100200.ok!");
        assertEquals("pw,123456,center,0048600100200#", lastSms());
    }
}
