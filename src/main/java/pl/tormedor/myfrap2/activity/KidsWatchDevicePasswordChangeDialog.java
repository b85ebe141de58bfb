package pl.tormedor.myfrap2.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.MyFriend;

/**
 * Confirms a watch password change before it is sent: the current password (prefilled with the
 * one stored for the watch), the new one (prefilled with the one typed in the edit form) and its
 * repetition. Sends nothing itself; the outcome goes to the listener.
 */
public class KidsWatchDevicePasswordChangeDialog extends Dialog {

    /**
     * match is true only when the new password and its repetition are equal and not empty; only
     * then are the passwords meaningful. A false result carries empty strings; it comes on Cancel
     * and on every rejected submit, so it may arrive several times before a true.
     */
    public interface PasswordChangeDialogResult {
        void watchDevicePAsswordsMatch(boolean match, String oldPassword, String newPassword);
    }

    private final Context context_;
    private final PasswordChangeDialogResult interf_;

    private final EditText txtOldPassword;
    private final EditText txtNewPassword;
    private final EditText txtRepeatPassword;
    private final Button btnSubmit;
    private final Button btnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public KidsWatchDevicePasswordChangeDialog(Context context, MyFriend friend, String newPassword, PasswordChangeDialogResult interf) {
        super(context);

        context_ = context;
        interf_ = interf;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_kids_watch_device_password_change_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Closed only through its buttons, so the listener always hears the outcome.
        setCancelable(false);

        txtOldPassword = findViewById(R.id.txtOldPassword);
        txtNewPassword = findViewById(R.id.txtNewPassword);
        txtRepeatPassword = findViewById(R.id.txtRepeatPassword);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnCancel = findViewById(R.id.btnCancel);

        // A watch with no stored password starts with an empty field; the command then carries
        // only the new password.
        txtOldPassword.setText(friend.devicePassword != null ? friend.devicePassword : "");
        txtNewPassword.setText(newPassword != null ? newPassword : "");

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interf_.watchDevicePAsswordsMatch(false, "", "");
                dismiss();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPassword = txtOldPassword.getText().toString();
                String newPassword = txtNewPassword.getText().toString();
                String repeatPassword = txtRepeatPassword.getText().toString();

                // A rejected submit keeps the dialog open for another try.
                if (newPassword.isEmpty()) {
                    AlertDialogHelper.showInformationMessage(context_,
                            context_.getString(R.string.password_cannot_be_empty),
                            context_.getString(R.string.password_cannot_be_empty_message));
                    interf_.watchDevicePAsswordsMatch(false, "", "");
                } else if (!newPassword.equals(repeatPassword)) {
                    AlertDialogHelper.showInformationMessage(context_,
                            context_.getString(R.string.passwords_dont_match),
                            context_.getString(R.string.passwords_dont_match_message));
                    interf_.watchDevicePAsswordsMatch(false, "", "");
                } else {
                    interf_.watchDevicePAsswordsMatch(true, oldPassword, newPassword);
                    dismiss();
                }
            }
        });
    }
}
