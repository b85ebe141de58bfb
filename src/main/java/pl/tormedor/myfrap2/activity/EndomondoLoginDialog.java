/*
 * Collects a login and password in a dialog, prefilled from a private shared-preferences file, and
 * reports them to the caller through a callback. Submit passes the typed values and the
 * remember-me state along with a flag: true, followed by dismissal, when both fields are
 * non-empty; otherwise false, with an information message, and the dialog stays open. Cancel
 * dismisses the dialog without calling the callback. The dialog only reads the preferences and
 * never writes them.
 */
package pl.tormedor.myfrap2.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.AlertDialogHelper;

public class EndomondoLoginDialog extends Dialog {

    /**
     * result tells the caller whether both fields were filled; remember_me carries the checkbox
     * state for the caller to act on.
     */
    public interface EndomondoLoginDialogResult{
        void endomondoPasswordsMatch(boolean result, String password, String login, boolean remember_me);
    }

    private final Context context_;

    private final CheckBox chkRememberMe;
    private final EditText txtPassword;
    private final EditText txtLogin;
    private final Button btnSubmit;
    private final Button btnCancel;

    private final EndomondoLoginDialogResult interf_;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public EndomondoLoginDialog(final Context context, EndomondoLoginDialogResult callingInterface) {
        super(context);

        context_ =context;

        interf_ = callingInterface;

        // Must be called before setContentView, and the views looked up below exist only after
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_endomondo_login_dialog);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // ADJUST_RESIZE lets the window shrink when the keyboard opens, so the fields and buttons
        // stay reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        chkRememberMe = findViewById(R.id.chkRememberMe);
        txtPassword = findViewById(R.id.txtPassword);
        txtLogin = findViewById(R.id.txtLogin);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnCancel = findViewById(R.id.btnCancel);

        // When the keys are absent, the defaults give an unchecked box and empty fields, so a
        // first opening shows a blank form.
        SharedPreferences sp = context_.getSharedPreferences("endomondo_settings", Context.MODE_PRIVATE);

        boolean rememberMe = sp.getBoolean("rememberMe", false);
        String password = sp.getString("password", "");
        String login = sp.getString("login", "");

        chkRememberMe.setChecked(rememberMe);
        txtPassword.setText(password);
        txtLogin.setText(login);

        // Cancel does not report anything, so the caller gets no callback at all in this case.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values are read at click time, so edits made after the prefill are the ones
                // reported.
                final String password = txtPassword.getText().toString();
                final String login = txtLogin.getText().toString();
                final boolean rememberMeFinal = chkRememberMe.isChecked();


                // Only empty strings are rejected; a login made of a single space counts as
                // filled.
                if(login.isEmpty() || password.isEmpty()) {
                    AlertDialogHelper.showInformationMessage(context, context_.getString(R.string.wrong_login_pass), context_.getString(R.string.wrong_login_pass_message));
                    // The caller is told about the failure even though the dialog stays open, so
                    // it may receive several false results before a true one.
                    interf_.endomondoPasswordsMatch(false, password, login, rememberMeFinal);
                    return;
                }

                interf_.endomondoPasswordsMatch(true, password, login, rememberMeFinal);

                closeDialog();
            }
        });


    }




    private void closeDialog(){
        this.dismiss();
    }

}
