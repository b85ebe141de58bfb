/*
 * Runs the sign-up screen: validate() checks the name, e-mail and both password fields, then
 * signup() sends a RegisterUserTask that either registers a new account or, when an activation
 * code has been typed, logs in with that code. While the request runs, the sign-up button is
 * disabled and a progress dialog is shown. registerUserTaskResponseReceived dismisses the dialog
 * and branches on result.Action. The e-mail typed here travels to SignInActivity as the
 * "user_email" extra, and a "loginok" answer updates the shared profile and finishes the activity
 * with RESULT_OK.
 */
package pl.tormedor.myfrap2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.common.RegisterAction;
import pl.tormedor.myfrap2.common.RegisterResult;
import pl.tormedor.myfrap2.common.VersionInformation;
import pl.tormedor.myfrap2.http.RegisterUserTask;

public class SignUpActivity  extends AppCompatActivity implements RegisterUserTask.RegisterUserTaskResponseListener {
    private EditText input_name;
    private EditText input_email;
    private EditText input_password;
    private EditText input_reEnterPassword;
    /**
     * Its layout is made visible by the "have a code" link and after a "sendregcode" answer. Any
     * non-empty text in it makes signup() send a login with that code instead of a registration.
     */
    private EditText txtActivationCode;
    private TextInputLayout txtActivationCodeLayout;
    private AppCompatButton btnSignUp;
    private TextView txtSignIn;
    private TextView txtHaveActivationCodeAlready;
    /**
     * Created anew in each signup() call and dismissed in registerUserTaskResponseReceived, so
     * that callback expects signup() to have run first.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        input_name = (EditText)findViewById(R.id.input_name);
        input_email = (EditText)findViewById(R.id.input_email);
        input_password = (EditText)findViewById(R.id.input_password);
        input_reEnterPassword = (EditText)findViewById(R.id.input_reEnterPassword);
        txtActivationCode = (EditText)findViewById(R.id.txtActivationCode);
        txtActivationCodeLayout = (TextInputLayout)findViewById(R.id.txtActivationCodeLayout);
        // SignInActivity hands on the e-mail typed there
        input_email.setText(getIntent().getStringExtra("user_email"));

        txtSignIn = (TextView)findViewById(R.id.txtSignIn);
        txtSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switch to the sign-in screen and finish this activity
                Intent intent = new Intent(SignUpActivity.this, SignInActivity.class);
                // Carries the current e-mail over so the sign-in form starts filled in.
                intent.putExtra("user_email", input_email.getText().toString());
                startActivity(intent);
                finish();
            }
        });

        txtHaveActivationCodeAlready = (TextView)findViewById(R.id.txtHaveActivationCodeAlready);
        txtHaveActivationCodeAlready.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // Reveals the activation code field so a code received earlier can be typed before
               // pressing sign up.
               txtActivationCodeLayout.setVisibility(View.VISIBLE);
               txtActivationCode.requestFocus();
           }
        });

        btnSignUp = (AppCompatButton)findViewById(R.id.btnSignUp);
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signup();
            }
        });
    }

    /**
     * Invalid input returns before the button is disabled or any request starts, so nothing is
     * stored in the profile.
     */
    public void signup() {
        if (!validate()) {
            onSignupFailed();
            return;
        }

        // Disabled here and re-enabled by the response callback, so a second tap cannot start a
        // second request while one is running.
        btnSignUp.setEnabled(false);
        progressDialog = new ProgressDialog(SignUpActivity.this,R.style.AppTheme_Dark_Dialog);

        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.creating_account));
        progressDialog.show();

        String name = input_name.getText().toString();
        String email = input_email.getText().toString();
        String password = input_password.getText().toString();

        // validate() already rejects an empty password, so on this path the e-mail and password
        // are always stored in the profile before the server answers.
        if(password.isEmpty() == false){
            MapsActivityHelper.myProfile.setDisplayEmail(SignUpActivity.this, email);
            MapsActivityHelper.myProfile.setSavedPassword(SignUpActivity.this, password);
        }

        String unique_device_id = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), SignUpActivity.this);
        String app_version = VersionInformation.GetAppVersion(SignUpActivity.this);

        // A typed activation code sends DO_LOGIN with the device id and no name. Otherwise
        // DO_REGISTER sends the name, with an empty code and an empty device id.
        if(txtActivationCode.getText().toString().isEmpty() == false) {
            //log in with the activation code
            RegisterUserTask task = new RegisterUserTask("", email, password, "", txtActivationCode.getText().toString(), unique_device_id, app_version, SignUpActivity.this, RegisterAction.DO_LOGIN);
            task.execute();
        }else{
            RegisterUserTask task = new RegisterUserTask(name, email, password, "", "", "", app_version, SignUpActivity.this, RegisterAction.DO_REGISTER);
            task.execute();
        }
    }

    /**
     * In this code it is called only for a "loginok" answer. RESULT_OK tells an activity that
     * started this one for a result that the account is ready.
     */
    public void onSignupSuccess() {
        btnSignUp.setEnabled(true);
        setResult(RESULT_OK, null);
        finish();
    }

    /**
     * Used when validate() fails. The per-field errors set there explain the problem, and the
     * toast only signals that something failed.
     */
    public void onSignupFailed() {
        Toast.makeText(getBaseContext(), "Login failed", Toast.LENGTH_LONG).show();

        btnSignUp.setEnabled(true);
    }

    /**
     * Called with the task's outcome. A null result means the request itself failed. A result
     * without Action gets a generic error, with the server message appended when there is one.
     */
    @Override
    public void registerUserTaskResponseReceived(RegisterResult result){
        progressDialog.dismiss();
        if(result == null){
            AlertDialogHelper.showInformationMessage(SignUpActivity.this, getString(R.string.text_error), getString(R.string.unknown_comminication_error));
            btnSignUp.setEnabled(true);
            return;
        }

        if(result.Action == null){
            AlertDialogHelper.showInformationMessage(SignUpActivity.this, getString(R.string.text_error), getString(R.string.unknown_error_try_again) + (result.Message != null ? result.Message : ""));
            btnSignUp.setEnabled(true);
            return;
        }

        switch (result.Action) {
            case "alreadyregistered":
                // user already exists, offer to sign in instead
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.text_information);
                alertDialogBuilder.setMessage(R.string.already_registered_sign_in);
                // Opens sign-in with both e-mail and password filled in. Unlike the txtSignIn
                // link, this does not finish the current activity.
                alertDialogBuilder.setPositiveButton(R.string.text_yes_signin, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent(SignUpActivity.this, SignInActivity.class);
                        i.putExtra("user_email", input_email.getText().toString());
                        i.putExtra("user_password", input_password.getText().toString());
                        startActivity(i);
                    }
                });
                alertDialogBuilder.setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                alertDialogBuilder.show();
                btnSignUp.setEnabled(true);
                break;

            // Nothing is done here: the progress dialog is already dismissed and the button keeps
            // the disabled state set in signup().
            case "selectuser":
                break;

            case "sendregcode":
                //server sent a registration code and waits for verification
                AlertDialogHelper.showInformationMessage(
                        SignUpActivity.this,
                        getString(R.string.text_success),
                        getString(R.string.verification_code_sent, input_email.getText().toString())
                );
                // With the code field visible the user can type the received code, and the next
                // signup() then takes the DO_LOGIN path.
                txtActivationCodeLayout.setVisibility(View.VISIBLE);
                txtActivationCode.requestFocus();
                btnSignUp.setEnabled(true);
                break;

            case "sendpassreset":
                //server sent a password reset
                AlertDialogHelper.showInformationMessage(
                    SignUpActivity.this,
                    getString(R.string.text_success),
                    getString(R.string.password_reset_sent, input_email.getText().toString())
                );
                break;

            case "loginok":
                //login is correct
                MapsActivityHelper.myProfile.ProcessLoginOk(SignUpActivity.this, result);
                // The profile processes the login result before onSignupSuccess finishes the
                // activity.
                onSignupSuccess();
                break;

            default:
                // Any unrecognised Action shows the server's message if present, otherwise a
                // generic unknown-action text.
                if(result.Message != null){
                    AlertDialogHelper.showInformationMessage(SignUpActivity.this, getString(R.string.text_error), result.Message);
                }else {
                    AlertDialogHelper.showInformationMessage(SignUpActivity.this, getString(R.string.text_error), getString(R.string.unknown_action_received));
                }
                btnSignUp.setEnabled(true);
                break;
        }
    }

    /**
     * Checks every field without stopping at the first failure, so all error hints appear at once,
     * and each field's error is cleared when it passes. Returns true only if all four checks pass.
     */
    public boolean validate(){
        boolean isValid = true;

        String name = input_name.getText().toString();
        String email = input_email.getText().toString();
        String password = input_password.getText().toString();
        String reEnterPassword = input_reEnterPassword.getText().toString();

        // Names need at least 3 characters: "Al" fails and "Ala" passes.
        if (name.isEmpty() || name.length() < 3) {
            input_name.setError("at least 3 characters");
            isValid = false;
        } else {
            input_name.setError(null);
        }

        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            input_email.setError("enter a valid email address");
            isValid = false;
        } else {
            input_email.setError(null);
        }

        // Passwords must be 4 to 10 characters long: "abc" (3) and "abcdefghijk" (11) fail, while
        // "abcd" passes.
        if (password.isEmpty() || password.length() < 4 || password.length() > 10) {
            input_password.setError(getString(R.string.please_enter_password));
            isValid = false;
        } else {
            input_password.setError(null);
        }

        // The repeated password must meet the same length rule and equal the password exactly.
        // Every failure here shows the mismatch message.
        if (reEnterPassword.isEmpty() || reEnterPassword.length() < 4 || reEnterPassword.length() > 10 || !(reEnterPassword.equals(password))) {
            input_reEnterPassword.setError(getString(R.string.passwords_dont_match));
            isValid = false;
        }
        else {
            input_reEnterPassword.setError(null);
        }

        return isValid;
    }
}
