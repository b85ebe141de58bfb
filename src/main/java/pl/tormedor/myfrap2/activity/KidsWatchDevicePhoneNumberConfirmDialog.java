/*
 * Shows a dialog in which the user checks a country prefix and phone number for a watch contact,
 * prefilled from the values passed to the constructor. The constructor inflates the layout,
 * normalizes the prefix and wires the two buttons. Every outcome is reported through the
 * PhoneNumberConfirmDialogResult listener together with the friend and client value the caller
 * supplied. Only Cancel or a valid Submit dismiss the dialog; an invalid Submit reports a negative
 * result and leaves it open for correction.
 */
package pl.tormedor.myfrap2.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsHelper;

public class KidsWatchDevicePhoneNumberConfirmDialog extends Dialog {

    /**
     * Opaque value from the caller, handed back unchanged in every callback so the caller can tell
     * which request a result belongs to.
     */
    private final int clientData_;
    private final Context context_;
    private final PhoneNumberConfirmDialogResult interf_;

    private MyFriend friend_ = null;

    /**
     * Receives confirmed=true with the entered prefix and number, or confirmed=false with empty
     * strings.
     */
    public interface PhoneNumberConfirmDialogResult {
        void phoneNumberConfirmed(boolean confirmed,
                                  String countryPrefix,
                                  String phoneNumber,
                                  MyFriend myFriend,
                                  int clientData);
    }

    private Button btnSubmit;
    private Button btnCancel;
    private final EditText txtPhonePrefix;
    private final EditText txtPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * All views are looked up and filled here, right after setContentView, so they exist before
     * the dialog is shown.
     */
    public KidsWatchDevicePhoneNumberConfirmDialog(Context context,
                                                   String phonePrefix,
                                                   String phoneNumber,
                                                   MyFriend friend,
                                                   PhoneNumberConfirmDialogResult interf,
                                                   int clientData) {
        super(context);

        this.context_ = context;
        this.interf_ = interf;
        this.friend_ = friend;
        this.clientData_ = clientData;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_kids_watch_device_phone_number_confirm_dialog);

        btnSubmit = findViewById(R.id.btnSubmit);
        btnCancel = findViewById(R.id.btnCancel);

        txtPhonePrefix = findViewById(R.id.txtPhonePrefix);
        txtPhoneNumber = findViewById(R.id.txtPhoneNumber);

        // A leading "+" becomes the international "00" form, so "+48" turns into "0048" and then
        // parses as 48.
        String sanitizedPrefix = phonePrefix.replace("+","00");
        // Stays "0" when the prefix is empty, which the Submit check later rejects because it is
        // shorter than 3 characters.
        String normalizedPrefix = "0";

        if(sanitizedPrefix != null && !sanitizedPrefix.isEmpty()) {
            try {
                int nb = Integer.parseInt(sanitizedPrefix);
                // Zero-pads to at least four digits: 48 gives "0048" and 1 gives "0001"; longer
                // values keep all their digits.
                normalizedPrefix = String.format("%04d", nb);
            }
            catch (NumberFormatException nfe) {
                nfe.printStackTrace();

                AlertDialogHelper.showInformationMessage(context_,
                        context_.getString(R.string.text_prefix),
                        sanitizedPrefix + " " + context_.getString(R.string.is_not_valid_country_prefix));

                // When no number was given, the unparsable prefix text is moved into the number
                // field so the user can edit it there.
                if(phoneNumber.isEmpty()) {
                    phoneNumber = sanitizedPrefix;
                }
            }
        }

        txtPhonePrefix.setText(normalizedPrefix);
        txtPhoneNumber.setText(phoneNumber);


        // Cancel always reports a negative result before dismissing.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                interf_.phoneNumberConfirmed(false,
                        "",
                        "",
                        friend_,
                        clientData_);
                closeDialog();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phonePrefix = txtPhonePrefix.getText().toString();
                String phoneNumber = txtPhoneNumber.getText().toString();

                // The prefix must have at least 3 characters, so the bare "0" fallback fails here.
                if( phonePrefix.isEmpty() || phoneNumber.isEmpty() || (phonePrefix.length() < 3)) {
                    AlertDialogHelper.showInformationMessage(context_,
                            context_.getString(R.string.prefix_phone_cannot_be_empty),
                            context_.getString(R.string.prefix_phone_cannot_be_empty_message));

                    // The dialog stays open, so the listener may get several negative results
                    // before a final one.
                    interf_.phoneNumberConfirmed(false,
                            "",
                            "",
                            friend_,
                            clientData_);
                }
                else {
                    // Only the number is checked in detail; the prefix is passed on as typed.
                    if(!MyFriendsHelper.isPhoneValid(phoneNumber)) {
                        AlertDialogHelper.showInformationMessage(context_,
                                context_.getString(R.string.phone_number_is_wrong),
                                context_.getString(R.string.phone_number_is_wrong_message));

                        interf_.phoneNumberConfirmed(false,
                                "",
                                "",
                                friend_,
                                clientData_);
                    }
                    else {
                        // Only this path reports confirmed=true and closes the dialog.
                        interf_.phoneNumberConfirmed(true,
                                phonePrefix,
                                phoneNumber,
                                friend_,
                                clientData_);

                        closeDialog();
                    }

                }
            }
        });
    }

    private void closeDialog() {
        dismiss();
    }
}
