package pl.tormedor.myfrap2.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.MyFrapMessageBox;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsHelper;
import pl.tormedor.myfrap2.common.OwnerInfo;

/**
 * Adds a watch by SMS. Asks the watch's phone number and password, confirms the user's own number
 * (it becomes the watch's centre and SOS number) and lets RegisterNewDeviceService run the five
 * set-up steps, showing each step's state from the service's broadcasts. Manual registration is
 * offered as the alternative.
 *
 * The service is started as well as bound, so a run survives this activity being recreated; it is
 * interrupted and stopped when the activity finishes. A service instance that finished a run has
 * released its SMS receivers, so the next run gets a fresh instance.
 */
public class KidsWatchDeviceAddDialog extends AppCompatActivity implements KidsWatchDevicePhoneNumberConfirmDialog.PhoneNumberConfirmDialogResult {

    private static final int STAGES_COUNT = 5;

    /**
     * Default texts of stages 1 to 5, shown until the service reports its own.
     */
    private static final int[] STAGE_LABELS = {
            R.string.setting_language_timezone,
            R.string.setting_device_number,
            R.string.setting_upload_information,
            R.string.setting_sos_number,
            R.string.testing_configuration
    };

    private EditText txtDevicePhoneNumber;
    private EditText txtDevicePassword;
    private TextView txtProgressInfo;
    private TextView txtEventsLog;
    private ProgressBar progressBarRegistration;
    private Button btnSubmit;
    private Button btnCancel;
    private Button btnManualRegistration;

    // indexed by stage id, index 0 (STAGE_STARTING) unused
    private final TextView[] txtStages = new TextView[STAGES_COUNT + 1];
    private final TextView[] txtStageStates = new TextView[STAGES_COUNT + 1];
    private final int[] stageStates = new int[STAGES_COUNT + 1];

    private Intent serviceIntent_;
    private RegisterNewDeviceService mService;
    private boolean mBound = false;

    /**
     * Set once the bound service instance has ended a run (success or failure): it must not be
     * used for another one.
     */
    private boolean serviceRunFinished = false;

    /**
     * Device phone, own prefix, own number and device password of a run waiting for the service
     * connection.
     */
    private String[] pendingRegistration;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (!(service instanceof RegisterNewDeviceService.LocalBinder)) {
                return;
            }
            mService = ((RegisterNewDeviceService.LocalBinder) service).getService();

            if (pendingRegistration != null) {
                String[] params = pendingRegistration;
                pendingRegistration = null;
                startRegistration(params[0], params[1], params[2], params[3]);
            } else {
                restoreFromService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private final BroadcastReceiver mRegistrationMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The message may be empty or missing (stage resets); the stage extras may be missing.
            String message = MyFrapMessageBox.fromIntent(intent).message;
            if (message != null && !message.isEmpty()) {
                appendToEventsLog(message);
            }
            if (intent.hasExtra("stageId")) {
                int stageId = intent.getIntExtra("stageId", -1);
                int stageState = intent.getIntExtra("stageState", RegisterNewDeviceService.STAGE_STATE_PENDING);
                updateStage(stageId, stageState, message);
            }
        }
    };

    private final BroadcastReceiver mRegistrationDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            processRegistrationDialog(intent.getStringExtra("dialogid"), intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_kids_watch_device_add_dialog);

        if (savedInstanceState != null) {
            serviceRunFinished = savedInstanceState.getBoolean("serviceRunFinished", false);
        }

        txtDevicePhoneNumber = findViewById(R.id.txtDevicePhoneNumber);
        txtDevicePassword = findViewById(R.id.txtDevicePassword);
        txtProgressInfo = findViewById(R.id.txtProgressInfo);
        txtEventsLog = findViewById(R.id.txtEventsLog);
        progressBarRegistration = findViewById(R.id.progressBarRegistration);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnCancel = findViewById(R.id.btnCancel);
        btnManualRegistration = findViewById(R.id.btnManualRegistration);

        txtStages[1] = findViewById(R.id.txtStage1);
        txtStages[2] = findViewById(R.id.txtStage2);
        txtStages[3] = findViewById(R.id.txtStage3);
        txtStages[4] = findViewById(R.id.txtStage4);
        txtStages[5] = findViewById(R.id.txtStage5);
        txtStageStates[1] = findViewById(R.id.txtStage1State);
        txtStageStates[2] = findViewById(R.id.txtStage2State);
        txtStageStates[3] = findViewById(R.id.txtStage3State);
        txtStageStates[4] = findViewById(R.id.txtStage4State);
        txtStageStates[5] = findViewById(R.id.txtStage5State);
        for (int stageId = 1; stageId <= STAGES_COUNT; stageId++) {
            updateStage(stageId, RegisterNewDeviceService.STAGE_STATE_PENDING, null);
        }

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSubmitProcess();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        btnManualRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openManualRegistrationDialog();
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationMessageReceiver,
                new IntentFilter(LocalConfiguration.BROADCAST_ACTION_WATCH_REGISTRATION_MESSAGE));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationDialogReceiver,
                new IntentFilter(LocalConfiguration.BROADCAST_ACTION_WATCH_REGISTRATION_DIALOG_SHOW));

        serviceIntent_ = new Intent(this, RegisterNewDeviceService.class);
        connectService();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("serviceRunFinished", serviceRunFinished);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationDialogReceiver);

        // Recreated (e.g. rotated), the activity finds the running service again; finished, it
        // ends the run and the service with it.
        if (isFinishing()) {
            if (mService != null) {
                mService.interruptServiceWork();
            }
            disconnectService();
            stopService(serviceIntent_);
        } else {
            disconnectService();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        closeDialog();
    }

    private void closeDialog() {
        finish();
    }

    private void connectService() {
        startService(serviceIntent_);
        mBound = bindService(serviceIntent_, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void disconnectService() {
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        mService = null;
    }

    /**
     * Replaces a service instance that already ended a run with a new one.
     */
    private void restartService() {
        disconnectService();
        stopService(serviceIntent_);
        serviceRunFinished = false;
        connectService();
    }

    /**
     * After the activity is recreated: shows the running service's state again.
     */
    private void restoreFromService() {
        List<String> eventsLog = mService.getEventsLog();
        txtEventsLog.setText("");
        txtEventsLog.setVisibility(View.GONE);
        for (String event : eventsLog) {
            if (event != null && !event.isEmpty()) {
                appendToEventsLog(event);
            }
        }
        showRegistrationProgress(mService.isRegistrationInProgress());
    }

    private void btnSubmitProcess() {
        // Spaces and hyphens are dropped. The service matches the watch's replies by the end of
        // the sender's number, so the number is kept otherwise as typed.
        String phone = txtDevicePhoneNumber.getText().toString().replace(" ", "").replace("-", "");
        txtDevicePhoneNumber.setText(phone);
        String digits = phone.startsWith("+") ? phone.substring(1) : phone;
        String password = txtDevicePassword.getText().toString();

        if (phone.isEmpty()) {
            AlertDialogHelper.showInformationMessage(this, getString(R.string.phone_cannot_be_empty), getString(R.string.phone_cannot_be_empty_message));
        } else if (digits.length() < LocalConfiguration.MIN_PHONE_NUMBER_LENGTH || !MyFriendsHelper.isPhoneValid(digits)) {
            AlertDialogHelper.showInformationMessage(this, getString(R.string.phone_number_is_wrong), getString(R.string.phone_number_is_wrong_message));
        } else if (password.isEmpty()) {
            AlertDialogHelper.showInformationMessage(this, getString(R.string.password_cannot_be_empty), getString(R.string.password_cannot_be_empty_message));
        } else {
            openPhoneNumberConfirmationDialog();
        }
    }

    private void openPhoneNumberConfirmationDialog() {
        // OwnerInfo offers the number confirmed before, else the SIM's.
        OwnerInfo mInfo = new OwnerInfo(this, true);
        KidsWatchDevicePhoneNumberConfirmDialog phoneNumberConfirmDialog = new KidsWatchDevicePhoneNumberConfirmDialog(this,
                mInfo.countryZipCode, mInfo.phone,
                null, this, 1);
        phoneNumberConfirmDialog.show();
    }

    @Override
    public void phoneNumberConfirmed(boolean confirmed, String countryPrefix, String phoneNumber, MyFriend myFriend, int clientData) {
        if (!confirmed) {
            return;
        }

        // Kept for the next time the own number is asked (here, remote monitor, manual
        // registration).
        SharedPreferences preferences = getSharedPreferences(LocalConfiguration.PREFS_LAST_CONFIRMED_PHONE_NUMBER, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("myPhonePrefix", countryPrefix);
        editor.putString("myPhoneNumber", phoneNumber);
        editor.commit();

        startRegistration(txtDevicePhoneNumber.getText().toString(), countryPrefix, phoneNumber, txtDevicePassword.getText().toString());
    }

    private void startRegistration(String devicePhone, String myPhonePrefix, String myPhoneNumber, String devicePassword) {
        if (serviceRunFinished || mService == null) {
            pendingRegistration = new String[]{devicePhone, myPhonePrefix, myPhoneNumber, devicePassword};
            if (serviceRunFinished) {
                restartService();
            }
            return;
        }

        for (int stageId = 1; stageId <= STAGES_COUNT; stageId++) {
            updateStage(stageId, RegisterNewDeviceService.STAGE_STATE_PENDING, null);
        }
        txtEventsLog.setText("");
        txtEventsLog.setVisibility(View.GONE);
        txtProgressInfo.setVisibility(View.GONE);

        mService.configurationDeviceProcessStart(devicePhone, myPhonePrefix, myPhoneNumber, devicePassword);
    }

    private void openManualRegistrationDialog() {
        new ManualDeviceRegistrationDialog(this).show();
    }

    private void appendToEventsLog(String message) {
        txtEventsLog.setVisibility(View.VISIBLE);
        if (txtEventsLog.getText().length() > 0) {
            txtEventsLog.append("\n");
        }
        txtEventsLog.append(message);
    }

    /**
     * Stage 0 (STAGE_STARTING) fills the progress line; stages 1 to 5 their rows. A row keeps the
     * last non-empty message, and goes back to its default text when reset to pending.
     */
    private void updateStage(int stageId, int stageState, String message) {
        if (stageId == RegisterNewDeviceService.STAGE_STARTING) {
            if (message != null && !message.isEmpty()) {
                txtProgressInfo.setVisibility(View.VISIBLE);
                txtProgressInfo.setText(message);
            }
            return;
        }
        if (stageId < 1 || stageId > STAGES_COUNT) {
            return;
        }

        stageStates[stageId] = stageState;
        TextView txtState = txtStageStates[stageId];
        switch (stageState) {
            case RegisterNewDeviceService.STAGE_STATE_INPROGRESS:
                txtState.setText(R.string.watch_add_state_in_progress);
                txtState.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                break;
            case RegisterNewDeviceService.STAGE_STATE_OK:
                txtState.setText(R.string.watch_add_state_ok);
                txtState.setTextColor(ContextCompat.getColor(this, R.color.watch_add_state_ok_colour));
                break;
            case RegisterNewDeviceService.STAGE_STATE_ERROR:
                txtState.setText(R.string.watch_add_state_error);
                txtState.setTextColor(ContextCompat.getColor(this, R.color.watch_add_state_error_colour));
                break;
            default:
                txtState.setText(R.string.watch_add_state_pending);
                txtState.setTextColor(ContextCompat.getColor(this, R.color.gray));
                txtStages[stageId].setText(STAGE_LABELS[stageId - 1]);
                break;
        }

        if (stageState != RegisterNewDeviceService.STAGE_STATE_PENDING && message != null && !message.isEmpty()) {
            txtStages[stageId].setText(message);
        }
    }

    /**
     * A run that ended in failure leaves the stage it was at marked as failed.
     */
    private void markStagesInProgressFailed() {
        for (int stageId = 1; stageId <= STAGES_COUNT; stageId++) {
            if (stageStates[stageId] == RegisterNewDeviceService.STAGE_STATE_INPROGRESS) {
                updateStage(stageId, RegisterNewDeviceService.STAGE_STATE_ERROR, null);
            }
        }
    }

    /**
     * While a step waits for the watch, the form is locked and Start hidden.
     */
    private void showRegistrationProgress(boolean inProgress) {
        progressBarRegistration.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        btnSubmit.setVisibility(inProgress ? View.GONE : View.VISIBLE);
        txtDevicePhoneNumber.setEnabled(!inProgress);
        txtDevicePassword.setEnabled(!inProgress);
    }

    /**
     * dialogId is the key RegisterNewDeviceService puts in "dialogid". Every key but the two
     * visibility ones comes after the service ended its run.
     */
    private void processRegistrationDialog(String dialogId, Intent intent) {
        if (dialogId == null) {
            return;
        }
        switch (dialogId) {
            case "updateSubmitRegistrationVisibility=false":
                showRegistrationProgress(true);
                break;
            case "updateSubmitRegistrationVisibility=true":
                showRegistrationProgress(false);
                break;
            case "success":
                serviceRunFinished = true;
                showRegistrationProgress(false);
                showFinalMessage(getString(R.string.text_success), getString(R.string.watch_add_success_message));
                break;
            case "configuration_warning_message":
                serviceRunFinished = true;
                showRegistrationProgress(false);
                showFinalMessage(getString(R.string.watch_add_warning_title), getString(R.string.watch_add_warning_message));
                break;
            case "something_went_wrong1":
                runFailed(getString(R.string.watch_add_no_answer_title), getString(R.string.watch_add_no_answer_message1));
                break;
            case "something_went_wrong2":
                runFailed(getString(R.string.watch_add_no_answer_title), getString(R.string.watch_add_no_answer_message2));
                break;
            case "configuration_error":
                runFailed(getString(R.string.watch_add_configuration_error_title), getString(R.string.watch_add_configuration_error_message));
                break;
            case "sms_send_error_dialog": {
                MyFrapMessageBox messageBox = MyFrapMessageBox.fromIntent(intent);
                runFailed(messageBox.title, messageBox.message);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The service ended its run without adding the watch: the steps still waiting are marked failed.
     */
    private void runFailed(String title, String message) {
        serviceRunFinished = true;
        showRegistrationProgress(false);
        markStagesInProgressFailed();
        showFailureMessage(title, message);
    }

    /**
     * The watch is added: OK closes this screen.
     */
    private void showFinalMessage(String title, String message) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        closeDialog();
                    }
                });
        builder.create().show();
    }

    /**
     * The run failed: the user may start again or switch to manual registration.
     */
    private void showFailureMessage(String title, String message) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.watch_add_manual_registration, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        openManualRegistrationDialog();
                    }
                })
                .setNegativeButton(R.string.text_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }
}
