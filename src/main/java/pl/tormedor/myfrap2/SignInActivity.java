/*
 * Runs the sign-in screen, which signs a user in by e-mail and password, Facebook or Google, or
 * silently from credentials saved earlier. Every route ends by starting a RegisterUserTask with a
 * RegisterAction and this activity as its response listener, so each server answer arrives in
 * registerUserTaskResponseReceived. That method chooses the outcome from the result's Success,
 * Message and Action fields. On "loginok" it saves the profile and finishes the activity; on
 * failure it re-enables the sign-in button. The Google client is connected in onStart and
 * disconnected in onStop, and each onStart may retry silent sign-in, limited by two guard fields.
 */
package pl.tormedor.myfrap2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;

import pl.tormedor.myfrap2.common.RegisterAction;
import pl.tormedor.myfrap2.common.RegisterResult;
import pl.tormedor.myfrap2.common.VersionInformation;
import pl.tormedor.myfrap2.http.RegisterUserTask;

import static pl.tormedor.myfrap2.common.AlertDialogHelper.showInformationMessage;
import static pl.tormedor.myfrap2.common.MapsActivityHelper.myProfile;

/**
 * Acts as its own RegisterUserTask listener and Google API client listener, so server answers,
 * connection failures and suspensions all return to this instance.
 */
public class SignInActivity extends AppCompatActivity implements RegisterUserTask.RegisterUserTaskResponseListener,
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * Request code for the sign-up screen, matched in onActivityResult to tell its result apart
     * from the Facebook and Google results.
     */
    private static final int REQUEST_SIGNUP = 9023;
    /**
     * Collects Facebook login results; onActivityResult must forward every result to it, or the
     * callback registered in facebookRegisterCallbackManager never fires.
     */
    CallbackManager callbackManager = CallbackManager.Factory.create();
    /**
     * The dialog from the latest startProcessingRequest call, set back to null by
     * hideProgressDialog.
     */
    ProgressDialog progressDialog;

    private EditText input_email;
    private EditText input_password;
    private AppCompatButton btnSignIn;
    private TextView txtPasswordReset;
    private TextView txtCreateAccount;
    private Button btnSignInFacebook;
    private Button btnSignInGooglePlus;

    /**
     * The saved e-mail last used for an automatic password sign-in; stays empty until that path
     * runs.
     */
    private String triedOnceWithEmail = "";
    /**
     * Set when silent Google sign-in is attempted, so it runs at most once until a Google result
     * with an account resets it.
     */
    private boolean triedOnceWithGplus = false;
    private FirebaseAuth mAuth;
    /**
     * Stays null when Play services are unavailable; the Google button is then disabled, so its
     * handler is never reached.
     */
    private GoogleApiClient mGoogleApiClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_in);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        input_email = findViewById(R.id.input_email);
        input_password = findViewById(R.id.input_password);
        txtPasswordReset = findViewById(R.id.txtPasswordReset);
        txtCreateAccount = findViewById(R.id.txtCreateAccount);
        btnSignInFacebook = findViewById(R.id.btnSignInFacebook);
        btnSignInGooglePlus = findViewById(R.id.btnSignInGooglePlus);
        btnSignIn = findViewById(R.id.btnSignIn);
        // SignUpActivity hands on what was typed there
        if (getIntent().hasExtra("user_email")) input_email.setText(getIntent().getStringExtra("user_email"));
        // Both extras are optional and are applied independently, so an intent may prefill only
        // the e-mail.
        if (getIntent().hasExtra("user_password")) input_password.setText(getIntent().getStringExtra("user_password"));

        txtCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignUpActivity();
            }
        });

        txtPasswordReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a well-formed e-mail is needed here; the task is sent with empty strings
                // for everything except the e-mail and app version.
                if (!validateForm4Passreset()) {
                    onPassresetFailed();
                    return;
                }
                startProcessingRequest(getString(R.string.resetting_password));
                String displayEmail = input_email.getText().toString();
                String appVer = VersionInformation.GetAppVersion(SignInActivity.this);

                // A successful answer has Action "sendpassreset", handled in
                // registerUserTaskResponseReceived.
                new RegisterUserTask("", displayEmail, "", "", "", "", appVer, SignInActivity.this, RegisterAction.PASSWORD_RESET).execute();
            }
        });

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the e-mail field is validated, so an empty password still reaches the
                // server request.
                if (!validateForm()) {
                    onLoginFailed(true);
                    return;
                }

                String login = input_email.getText().toString();
                String password = input_password.getText().toString();

                // The e-mail and password are saved by ProcessLoginOk once the server answers "loginok".
                processSignInByLoginAndPassword(login, password);
            }
        });

        btnSignInFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is registered before the login starts, so the result has somewhere
                // to go when it comes back through onActivityResult.
                facebookRegisterCallbackManager();
                try {
                    // Signing out first forces a fresh Facebook login. A NoSuchMethodError from
                    // the Facebook library is caught and reported instead of crashing the
                    // activity.
                    FacebookHelper.signOutFacebook();
                    FacebookHelper.signInFacebook(SignInActivity.this);
                } catch (NoSuchMethodError e) {
                    e.printStackTrace();
                    showInformationMessage(SignInActivity.this, getString(R.string.text_error),
                            "Cannot use SignIn via Facebook on this device.");
                }
            }
        });

        btnSignInGooglePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signing out first makes Google show account choice again. The call throws
                // IllegalStateException while the client is not yet connected, which is reported
                // as not connected.
                try {
                    // First we need to SignOut Google before starting login procedure
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status pStatus) {
                            GoogleApiHelper.signInGooglePlus(mGoogleApiClient, SignInActivity.this);
                        }
                    });
                } catch (IllegalStateException e) {
                    showInformationMessage(SignInActivity.this, getString(R.string.text_error),
                            getString(R.string.signin_not_connected_yet));
                    e.printStackTrace();
                }
            }
        });

        // Without Play services no client is built, so onStart and
        // tryToSignInUsingPreviousCredentials see a null mGoogleApiClient.
        if(GoogleApiHelper.checkPlayServices(SignInActivity.this)) {
            mGoogleApiClient = GoogleApiHelper.buildGoogleApiClient(SignInActivity.this, SignInActivity.this, SignInActivity.this, SignInActivity.this);
        } else {
            Toast.makeText(SignInActivity.this, R.string.gplay_services_are_not_available, Toast.LENGTH_LONG).show();
            btnSignInGooglePlus.setEnabled(false);
        }
    }

    private void startSignUpActivity() {
        // Passes the typed e-mail forward so the sign-up form is prefilled.
        Intent toSignUpActivity = new Intent(this, SignUpActivity.class);
        toSignUpActivity.putExtra("user_email", input_email.getText().toString());
        // Started for a result: RESULT_OK from sign-up ends this screen through onLoginSuccess.
        startActivityForResult(toSignUpActivity, REQUEST_SIGNUP);
    }

    private void processSignInByLoginAndPassword(String pLogin, String pPassword) {
        // Disables the sign-in button and shows the progress dialog until
        // registerUserTaskResponseReceived hides it.
        startProcessingRequest(getString(R.string.text_authenticating));
        String appVer = VersionInformation.GetAppVersion(this);
        // Unlike the password reset request, a login carries the device UID.
        String deviceLocalUID = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), SignInActivity.this);
        new RegisterUserTask("", pLogin, pPassword, "", "", deviceLocalUID, appVer, this, RegisterAction.DO_LOGIN).execute();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Lets Play services show its own resolution dialog for the error code; request code 0 is
        // not handled in onActivityResult.
        GoogleApiAvailability.getInstance().getErrorDialog(this, connectionResult.getErrorCode(), 0).show();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects straight away after a suspension, with no retry limit.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleApiHelper.connectApiClient(mGoogleApiClient);
        // Retries silent sign-in unless Google was already tried and the same saved e-mail was
        // already tried. For example, once Google has been tried and triedOnceWithEmail equals the
        // saved e-mail, nothing runs. If the saved e-mail then changes, the method runs again.
        // While triedOnceWithGplus is false, the method runs on every start.
        if (!triedOnceWithGplus || triedOnceWithEmail.isEmpty() || !triedOnceWithEmail.equals(myProfile.getSavedDisplayEmail(this))) {
            tryToSignInUsingPreviousCredentials();
        }
    }

    private void tryToSignInUsingPreviousCredentials() {
        // Should account be created ?
        Boolean splashSilentAccCreate = myProfile.isAttemptToSilentAccountCreationMade(this);
        // Read once and used both to decide on account creation and as the login for a
        // saved-password sign-in.
        String splashScrEmail = myProfile.getSavedDisplayEmail(this);
        // Account creation is sent once per saved e-mail, with an empty password.
        // registerUserTaskResponseReceived records the attempt whatever the outcome, so later
        // starts fall through to the sign-in branches.
        if (!splashSilentAccCreate && !splashScrEmail.isEmpty()) {
            // Send to backend --> Create account
            String deviceLocalUID = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), SignInActivity.this);
            String appVer = VersionInformation.GetAppVersion(this);
            String fakePassword = "";
            new RegisterUserTask("", splashScrEmail, fakePassword, "", "", deviceLocalUID, appVer, this,
                    RegisterAction.DO_AUTO_ACCOUNT_CREATE).execute();
        } else {
            // Try to sign in with previous credentials
            if (!splashScrEmail.isEmpty() && !myProfile.getSavedPassword(this).isEmpty()) {
                // Recorded before the request so the onStart guard can compare it with the saved
                // e-mail next time.
                triedOnceWithEmail = splashScrEmail;
                processSignInByLoginAndPassword(splashScrEmail, myProfile.getSavedPassword(this));
            } else {
                // Sign in with Google ?
                if(!triedOnceWithGplus) { // needed to ensure we will try only once
                    // Set before the client check, so a null client still counts as one attempt.
                    triedOnceWithGplus = true;
                    if (mGoogleApiClient != null) {
                        // Google may already hold a cached answer. When isDone is true it is
                        // handled at once without a dialog; otherwise a progress dialog is shown
                        // and the callback handles the answer later.
                        OptionalPendingResult<GoogleSignInResult> optionalPendingResult =
                                Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
                        if (optionalPendingResult.isDone()) {
                            GoogleSignInResult result = optionalPendingResult.get();
                            if (!handleGoogleSilentSignInResult(result)) {
                                // Maybe the FB, then ?
                                tryToSignSilentlyByFB();
                            }
                        } else {
                            startProcessingRequest(getString(R.string.text_authenticating));
                            optionalPendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                                @Override
                                public void onResult(@NonNull GoogleSignInResult pResult) {
                                    if (!handleGoogleSilentSignInResult(pResult)) {
                                        // Maybe the FB, then ?
                                        tryToSignSilentlyByFB();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    private void tryToSignSilentlyByFB() {
        // Silent sign-in by Facebook account is not implemented
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the connect in onStart, so the client is connected only while the activity
        // is visible.
        GoogleApiHelper.disconnectApiClient(mGoogleApiClient);
    }

    private void facebookRegisterCallbackManager() {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Only the access token string goes to the server; the e-mail and push UID are
                // sent empty and the task uses DO_FB_LOGIN.
                AccessToken fbAccessToken = loginResult.getAccessToken();
                String deviceLocalUID = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), SignInActivity.this);
                String appVer = VersionInformation.GetAppVersion(SignInActivity.this);
                String displayEmail = "";
                String devicesPushUID = "";
                new RegisterUserTask("", displayEmail, "", fbAccessToken.getToken(), devicesPushUID, deviceLocalUID,
                        appVer, SignInActivity.this, RegisterAction.DO_FB_LOGIN).execute();
            }

            @Override
            public void onCancel() {
                // A cancelled login counts as a failure and shows a toast, like an error.
                onLoginFailed(true);
            }

            @Override
            public void onError(FacebookException exception) {
                onLoginFailed(true);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Done before the request code checks because the Facebook SDK result uses its own request
        // code.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // SignUpActivity reports RESULT_OK once its account is signed in
        if (requestCode == REQUEST_SIGNUP && resultCode == RESULT_OK) {
            onLoginSuccess();
        }
        // Request code of the Google sign-in intent
        if (requestCode == GoogleApiHelper.RC_SIGN_IN) {
            GoogleSignInResult result = GoogleApiHelper.getSignInResult(data);
            // An interactive sign-in passes true so that failures show a toast.
            handleGooglesignInResult(result, true);
        }
    }

    private boolean handleGoogleSilentSignInResult(GoogleSignInResult pGoogleSignInResult) {
        // The silent path passes false, so failures only hide the dialog and re-enable the button
        // with no toast.
        return handleGooglesignInResult(pGoogleSignInResult, false);
    }

    private boolean handleGooglesignInResult(GoogleSignInResult pGoogleSignInResult, boolean showErrorMessage) {
        // Register Google+ acc. in MyFrap
        if (pGoogleSignInResult != null && pGoogleSignInResult.getSignInAccount() != null) {
            // Cleared so a later onStart may try silent Google sign-in again.
            triedOnceWithGplus = false;
            GoogleSignInAccount acct = pGoogleSignInResult.getSignInAccount();
            String gToken = acct.getIdToken();
            myProfile.signedInByGooglePlus = true;
            // Clearing the saved password stops a later start from taking the saved-password
            // branch instead of Google.
            myProfile.setSavedPassword(this, "");
            String appVer = VersionInformation.GetAppVersion(SignInActivity.this);
            String deviceLocalUID = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), SignInActivity.this);
            new RegisterUserTask("", "", "", gToken, "", deviceLocalUID,
                    appVer, SignInActivity.this, RegisterAction.DO_GPLUS_LOGIN).execute();
            return true;
        } else {
            // Hides any dialog started while waiting for the silent result. A null result and a
            // result without an account lead to different messages.
            hideProgressDialog();
            if (pGoogleSignInResult == null) {
                onLoginFailed(showErrorMessage);
            } else {
                onLoginFailedWithMessage(showErrorMessage, getString(R.string.unknown_comminication_error));
            }
        }
        return false;
    }

    private void startProcessingRequest(String pText) {
        // The button stays disabled until one of the failure or success handlers re-enables it.
        btnSignIn.setEnabled(false);

        // A new dialog is created on every call and replaces the field's reference.
        progressDialog = new ProgressDialog(SignInActivity.this,
                R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(pText);
        progressDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing, so Back never reveals the
        // screen beneath.
        moveTaskToBack(true);
    }

    public void onPassresetFailed() {
        Toast.makeText(getBaseContext(), R.string.text_passreset_failed, Toast.LENGTH_LONG).show();
        btnSignIn.setEnabled(true);
    }

    public void onLoginFailed(boolean showToast) {
        if (showToast) {
            Toast.makeText(getBaseContext(), R.string.text_login_failed, Toast.LENGTH_LONG).show();
        }
        btnSignIn.setEnabled(true);
    }

    public void onLoginFailedWithMessage(boolean showToast, String errMessage) {
        if (showToast) {
            // The error text is joined straight after the standard failure text with a period
            // between them.
            Toast.makeText(getBaseContext(), getString(R.string.text_login_failed) + "." + errMessage, Toast.LENGTH_LONG).show();
        }
        btnSignIn.setEnabled(true);
    }

    public void onLoginSuccess() {
        btnSignIn.setEnabled(true);
        // Finishing returns to the activity that opened sign-in.
        finish();
    }

    private boolean validateForm4Passreset() {
        boolean isValid = true;
        // Check for a valid email address.
        String displayEmail = input_email.getText().toString();
        // An empty field fails here before the address pattern is tried.
        if (displayEmail.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(displayEmail).matches()) {
            input_email.setError("enter a valid email address");
            isValid = false;
        } else {
            input_email.setError(null);
        }
        return isValid;
    }

    private boolean validateForm() {
        boolean isValid = true;
        // Check for a valid email address.
        String displayEmail = input_email.getText().toString();
        if (displayEmail.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(displayEmail).matches()) {
            input_email.setError("enter a valid email address");
            isValid = false;
        } else {
            input_email.setError(null);
        }
        return isValid;
    }

    @Override
    public void registerUserTaskResponseReceived(@Nullable RegisterResult result) {
        // The dialog is hidden first, since every branch below ends the request.
        hideProgressDialog();
        // Recorded for any non-null auto-create answer, success or failure, so creation is not
        // retried.
        if (result != null && result.ActionCode == RegisterAction.DO_AUTO_ACCOUNT_CREATE) {
            myProfile.setAttemptToSilentAccountCreationMade(this);
        }
        if (result == null) {
            onLoginFailed(true);
            // A dialog cannot be shown on a finishing activity, so a toast carries the message
            // instead.
            if (!this.isFinishing()) {
                showInformationMessage(SignInActivity.this, getString(R.string.text_error),
                        getString(R.string.unknown_comminication_error));
            } else {
                Toast.makeText(this, getString(R.string.unknown_comminication_error), Toast.LENGTH_LONG).show();
            }
        } else {
            // A failure with no Message falls through to the Action checks below.
            if ((!result.Success) && (result.Message != null)) {
                if (result.ActionCode == RegisterAction.DO_AUTO_ACCOUNT_CREATE) {
                    // Auto-create failures stay quiet and only re-enable the button.
                    onLoginFailed(false);
                } else {
                    onLoginFailed(true);
                    // Appends a question on creating an account; Yes opens sign-up with the typed
                    // e-mail.
                    String messageString = result.Message + "\n" + getString(R.string.no_account_yet_create_one2);
                    if (!this.isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.text_error);
                        builder.setMessage(messageString).setCancelable(false)
                            .setPositiveButton(R.string.text_yes, new
                                    DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            startSignUpActivity();
                                        }
                                    })
                            .setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alertDlg = builder.create();
                        alertDlg.show();
                    }
                }
                return;
            }

            // Checked before the switch, which needs a non-null string.
            if (result.Action == null) {
                // show message about unknown error
                onLoginFailed(true);
                showInformationMessage(SignInActivity.this, getString(R.string.text_error),
                        getString(R.string.unknown_error_try_again) + (result.Message != null ? result.Message : ""));
                return;
            }
            switch(result.Action) {
                case "loginok": {
                    // Saves the result's credentials and profile before finishing, so saved values
                    // are ready for the next start.
                    myProfile.ProcessLoginOk(this, result);
                    this.onLoginSuccess();
                    break;
                }
                case "sendpassreset": {
                    showInformationMessage(SignInActivity.this, getString(R.string.text_success),
                            getString(R.string.password_reset_sent, input_email.getText().toString()));
                    btnSignIn.setEnabled(true);
                    break;
                }
                default: {
                    this.onLoginFailed(true);
                    // Show message, if there is one
                    if (result.ActionCode != RegisterAction.DO_AUTO_ACCOUNT_CREATE) {
                        if (result.Message != null) {
                            showInformationMessage(SignInActivity.this, getString(R.string.text_error), result.Message);
                        } else {
                            showInformationMessage(SignInActivity.this, getString(R.string.text_error),
                                    getString(R.string.unknown_action_received));
                        }
                    }
                    break;
                }
            }
        }
    }

    private void hideProgressDialog() {
        try {
            // Dismiss is skipped while finishing. An IllegalArgumentException from dismiss is
            // printed and ignored.
            if (progressDialog != null && !this.isFinishing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException pEx) {
            pEx.printStackTrace();
        }
        // Always cleared, so a second call does nothing.
        progressDialog = null;
    }
}
