/*
 * Shows four SMS commands the user can send by hand to register a watch device, each with an icon
 * that copies it to the clipboard, plus a button that sends a device invitation. The phone number
 * embedded in the first command and its expected reply comes from the "confirmed_phone_number"
 * preferences, or from a sample value when none is stored. onCreate opens a phone-number
 * confirmation dialog on top of this one. When that dialog reports a confirmed number through
 * phoneNumberConfirmed, the first command and its reply text are rebuilt. Cancel only dismisses.
 */
package pl.tormedor.myfrap2.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsHelper;
import pl.tormedor.myfrap2.common.OwnerInfo;

/**
 * Receives the outcome of the confirmation dialog that onCreate opens.
 */
public class ManualDeviceRegistrationDialog extends Dialog implements KidsWatchDevicePhoneNumberConfirmDialog.PhoneNumberConfirmDialogResult {
    private final Activity context_;
    private final TextView txtSMS1ContentResponse;
    private Button btnInviteDevice;
    private Button btnCancel;
    /**
     * The prefix and number are joined with no separator wherever they are shown, so the prefix
     * must already include any leading digits the command needs.
     */
    private String myPhonePrefix;
    private String myPhoneNumber;

    TextView txtSMS1Content;
    TextView txtSMS2Content;
    TextView txtSMS3Content;
    TextView txtSMS4Content;

    public ManualDeviceRegistrationDialog(Activity context) {
        super(context);
        myPhonePrefix = "";
        myPhoneNumber = "";

        context_ = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_manual_device_registration_dialog);
        Window window = getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        btnInviteDevice = findViewById(R.id.btnInviteDevice);
        btnCancel = findViewById(R.id.btnCancel);

        // Both keys default to empty. Only an empty number triggers the sample, so a stored number
        // with an empty prefix is used as is.
        final SharedPreferences confirmed_phone_number = context_.getSharedPreferences("confirmed_phone_number", Context.MODE_PRIVATE);
        myPhonePrefix = confirmed_phone_number.getString("myPhonePrefix", "");
        myPhoneNumber = confirmed_phone_number.getString("myPhoneNumber", "");
        // Sample number shown when no number has been confirmed yet
        if (myPhoneNumber.isEmpty()) {
            myPhonePrefix="0048";
            myPhoneNumber="555666777";
        }

        txtSMS1Content = findViewById(R.id.txtSMS1Content);
        txtSMS2Content = findViewById(R.id.txtSMS2Content);
        txtSMS3Content = findViewById(R.id.txtSMS3Content);
        txtSMS4Content = findViewById(R.id.txtSMS4Content);
        txtSMS1ContentResponse = findViewById(R.id.txtSMS1ContentResponse);

        // The texts are built from the values read above. With the sample values the first SMS
        // reads "pw,123456,center,0048555666777#". A number confirmed later (phoneNumberConfirmed)
        // rewrites the first SMS and its reply.
        txtSMS1Content.setText("pw,123456,center,"+myPhonePrefix+myPhoneNumber+"#");
        txtSMS3Content.setText("pw,123456,cr#");
        txtSMS4Content.setText("pw,123456,ts#");
        txtSMS1ContentResponse.setText("center:"+myPhonePrefix+myPhoneNumber+".ok!");

        // Each icon copies the text its view holds at click time, not at setup time. After
        // phoneNumberConfirmed, the first icon therefore copies the rebuilt command.
        ImageView smsCopy1 = findViewById(R.id.imgSMS1ContentCopy);
        ImageView smsCopy2 = findViewById(R.id.imgSMS2ContentCopy);
        ImageView smsCopy3 = findViewById(R.id.imgSMS3ContentCopy);
        ImageView smsCopy4 = findViewById(R.id.imgSMS4ContentCopy);

        smsCopy1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The clip is labelled "sms" and holds plain text only. A short toast confirms the
                // copy.
                ClipboardManager clipboard = (ClipboardManager) context_.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("sms", txtSMS1Content.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context_,R.string.text_sms_copied, Toast.LENGTH_SHORT).show();
            }
        });

        smsCopy2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) context_.getSystemService(Context.CLIPBOARD_SERVICE);
                // This view is never set in this class, so the copy holds whatever text the layout
                // gives it.
                ClipData clip = ClipData.newPlainText("sms", txtSMS2Content.getText().toString());
                clipboard.setPrimaryClip(clip);

                Toast.makeText(context_,R.string.text_sms_copied, Toast.LENGTH_SHORT).show();
            }
        });

        smsCopy3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) context_.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("sms", txtSMS3Content.getText().toString());
                clipboard.setPrimaryClip(clip);

                Toast.makeText(context_,R.string.text_sms_copied, Toast.LENGTH_SHORT).show();
            }
        });

        smsCopy4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) context_.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("sms", txtSMS4Content.getText().toString());
                clipboard.setPrimaryClip(clip);

                Toast.makeText(context_,R.string.text_sms_copied, Toast.LENGTH_SHORT).show();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        // The invite uses the display name and email from the last sign-in preferences, which fall
        // back to empty strings, and passes an empty string as the last argument.
        btnInviteDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SharedPreferences preferences = context_.getSharedPreferences("last_signin_values", Context.MODE_PRIVATE);

                String displayName = preferences.getString("displayName", "");
                String displayEmail = preferences.getString("displayEmail", "");
                preferences.getString("urlProfileImg", "");

                MyFriendsHelper.inviteDeviceById(context_, displayName, displayEmail, "");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs when the dialog is first shown, so the confirmation dialog opens on top of
        // this one before the user acts.
        openPhoneNumberConfirmationDialog();
    }

    /**
     * Only dismisses. Nothing is registered that would need undoing.
     */
    private void closeDialog() {
        dismiss();
    }

    private void openPhoneNumberConfirmationDialog() {
        // The confirmation dialog is prefilled with the owner's country code and phone. It gets no
        // friend (null) and result ID 1, which comes back as onDialogResultId and is not checked
        // here.
        OwnerInfo mInfo = new OwnerInfo(context_, true);
        KidsWatchDevicePhoneNumberConfirmDialog phoneNumberConfirmDialog = new KidsWatchDevicePhoneNumberConfirmDialog(context_,
                mInfo.countryZipCode, mInfo.phone,
                null, this, 1);

        phoneNumberConfirmDialog.show();
    }

    @Override
    public void phoneNumberConfirmed(boolean phoneConfirmed, String countryPrefix, String phoneNumber, MyFriend userFriend, int onDialogResultId) {
        // A declined confirmation leaves the current texts as they are. A confirmed number only
        // updates the fields and views; it is not written back to the preferences here.
        if (phoneConfirmed) {
            myPhonePrefix = countryPrefix;
            myPhoneNumber = phoneNumber;
            txtSMS1Content.setText("pw,123456,center,"+myPhonePrefix+myPhoneNumber+"#");
            txtSMS1ContentResponse.setText("center:"+myPhonePrefix+myPhoneNumber+".ok!");
        }
    }
}
