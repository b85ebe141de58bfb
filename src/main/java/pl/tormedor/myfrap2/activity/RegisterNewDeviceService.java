/*
 * Runs a watch registration as a chain of SMS commands, and each one is sent only after the
 * watch's reply to the previous one parses. The chain is language and time zone, center number,
 * server address and port, then CR and the SOS number together, then a test whose reply must echo
 * the configured server. Clients bind through LocalBinder and call
 * configurationDeviceProcessStart. WatchDeviceSMSManager, created with this service as its
 * listener, calls back responseReceived, messageSent and messageDelivered. Progress goes out as
 * in-process broadcasts carrying a stage id and state, and commands and replies are reported
 * through SendErrorToServerTask with the password masked. One Timer serves as both the per-step
 * three-minute timeout and the in-progress flag.
 */
package pl.tormedor.myfrap2.activity;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.MyCommandServiceTaskResult;
import pl.tormedor.myfrap2.common.MyFrapMessageBox;
import pl.tormedor.myfrap2.common.MyFrapServerError;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsCache;
import pl.tormedor.myfrap2.common.MyFriendsHelper;
import pl.tormedor.myfrap2.common.PersonToImport;
import pl.tormedor.myfrap2.common.VersionInformation;
import pl.tormedor.myfrap2.common.WatchDeviceManager;
import pl.tormedor.myfrap2.common.WatchDeviceParser;
import pl.tormedor.myfrap2.common.WatchDeviceSMSManager;
import pl.tormedor.myfrap2.http.MatchContactsTask;
import pl.tormedor.myfrap2.http.SendErrorToServerTask;

/**
 * Passed as the listener to every WatchDeviceSMSManager it creates, so replies and send or
 * delivery events for its commands arrive in the callbacks below.
 */
public class RegisterNewDeviceService extends Service implements WatchDeviceManager.WatchDeviceResponseListener
{
    /**
     * The same binder instance is returned for every bind. Its getService hands clients this
     * service object, so bound clients call its methods directly.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Text of the last reply that reached the counting step, reset to "" at each start. Replies
     * from other numbers, and the "pw,", "OFFLINE" and "ERROR" replies, never land here.
     */
    private String lastSMSMessage;

    private final Random mGenerator = new Random();

    public String getLastSMSMessage()
    {
        return lastSMSMessage;
    }

    /**
     * Returns the list itself, so a caller sees entries as they are appended and loses older ones
     * when the next run clears it.
     */
    public List<String> getEventsLog()
    {
        return currentEventsLog;
    }

    /**
     * Every showProgressInfo call appends its message here, including the empty and null messages
     * that only move a stage's state.
     */
    private List<String> currentEventsLog = new ArrayList<>();

    /**
     * getService is package-private, so only classes in this package can reach the service through
     * the binder.
     */
    public class LocalBinder extends Binder
    {
        RegisterNewDeviceService getService() {
            return RegisterNewDeviceService.this;
        }
    }

    /**
     * Public way to stop a run early. The timeout and a failed first send also end the run through
     * it.
     */
    public void interruptServiceWork()
    {
        finalizeServiceWork();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The manager exists from creation, so finalizeServiceWork always has one to release. Each
        // run then replaces it with a newly registered instance.
        mDeviceSMSManager = new WatchDeviceSMSManager(null, this, this);
        mDeviceSMSManager.registerMessageReceivers();
    }

    /**
     * A client that unbinds mid-run destroys the service: the run ends here as on an interrupt.
     */
    @Override
    public void onDestroy() {
        finalizeServiceWork();
        super.onDestroy();
    }

    /**
     * Undoes onCreate (or a run's start): the receivers registered there are unregistered here.
     * The timeout is also dropped, so isRegistrationInProgress() turns false.
     */
    public void finalizeServiceWork()
    {
        mDeviceSMSManager.unregisterMessageReceivers();
        mDeviceSMSManager.Dispose();


        // Cancelling and clearing the timer keeps a pending timeout from firing after the run has
        // ended, and makes isRegistrationInProgress() report false.
        if (timer1 != null)
        {
            timer1.cancel();
            timer1 = null;
        }

        // The cleanup hook runs for both sent and received messages of the watch's number, with
        // empty message text. Before the first run, taskParams is null and this is skipped.
        if (taskParams != null) {
            processSMSDelete(true, "", taskParams.phone);
            processSMSDelete(false, "", taskParams.phone);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** method for clients */
    public int getRandomNumber() {
        return mGenerator.nextInt(100);
    }


    /**
     * Non-null exactly while a step's timeout is armed. It is armed by showProgress(true) and
     * cleared by showProgress(false) or finalizeServiceWork.
     */
    private Timer timer1;

    /**
     * Every call first cancels any pending timeout, so show=true restarts the 180000 ms window for
     * the current step rather than timing the whole run. For example, a reply at 2:30 that leads
     * to the next command gives that command a fresh three minutes.
     */
    @Override
    public void showProgress(boolean show) {

        if (timer1 != null)
        {
            timer1.cancel();
            timer1 = null;
        }

        if (show) {
            timer1 = new Timer();
            timer1.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread. It reports the timeout, clears the
                    // timer through showProgress(false) so the submit control is shown again, then
                    // ends the run.
                    String deviceUid = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), RegisterNewDeviceService.this);
                    new SendErrorToServerTask(deviceUid, "na",new MyFrapServerError("No reponse after 3 minutes", "Android_"+VersionInformation.GetAppVersion(RegisterNewDeviceService.this), "RegisterDevice")).execute();

                    showProgress(false);

                    // The dialog id separates the two timeout cases: something_went_wrong1 when
                    // any reply from the watch's number arrived during this run,
                    // something_went_wrong2 when none did.
                    if (atLeastOnceSMSReceived) {
                        showRegistrationMessageDialog("something_went_wrong1", null);
                        interruptServiceWork();
                    } else {
                        showRegistrationMessageDialog("something_went_wrong2", null);
                        interruptServiceWork();
                    }
                }
            }, 180000); //180 seconds = 3 minutes

            // These two dialog ids are commands to the receiver rather than dialogs: hide the
            // submit control while a step waits, and show it again once waiting stops.
            showRegistrationMessageDialog("updateSubmitRegistrationVisibility=false", null);
        }
        else
        {
            showRegistrationMessageDialog("updateSubmitRegistrationVisibility=true", null);
        }

    }

    /**
     * STAGE_1 to STAGE_5 match the requests LZ, CENTER, SURL, SOS and TS, as mapped in
     * calculateStageBasingOnReqType. STAGE_STARTING tags only the start message, and the CR
     * request has no stage.
     */
    public static final int STAGE_STARTING = 0;//basic preparation
    public static final int STAGE_1 = 1;
    public static final int STAGE_2 = 2;
    public static final int STAGE_3 = 3;
    public static final int STAGE_4 = 4;
    public static final int STAGE_5 = 5;

    /**
     * Sent as the "stageState" extra. A stage goes from PENDING at start to INPROGRESS when its
     * command is prepared, sent or delivered, then to OK; stage 5 becomes ERROR on an unknown
     * reply type.
     */
    public static final int STAGE_STATE_PENDING = 0;
    public static final int STAGE_STATE_INPROGRESS = 1;
    public static final int STAGE_STATE_OK = 2;
    public static final int STAGE_STATE_ERROR = 3;

    /**
     * Logs the message, then broadcasts it in-process under
     * "service-action-watch-registration-message". A null stageId or stageState leaves that extra
     * out, and the text may be "" or null when only a state changes.
     */
    private void showProgressInfo(String progressMessage, Integer stageId, Integer stageState)
    {
        currentEventsLog.add(progressMessage);

        MyFrapMessageBox messageBox = new MyFrapMessageBox("", progressMessage);
        Intent intent = new Intent("service-action-watch-registration-message");
        messageBox.toIntent(intent);

        if (stageId != null)
            intent.putExtra("stageId", stageId);

        if (stageState != null)
            intent.putExtra("stageState", stageState);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * actionToPerform travels as the "dialogid" extra. The optional message box adds its own
     * fields to the same intent, as for sms_send_error_dialog.
     */
    private void showRegistrationMessageDialog(String actionToPerform, MyFrapMessageBox messageBox)
    {
        Intent intent = new Intent("service-action-watch-registration-dialog-show");
        intent.putExtra("dialogid", actionToPerform);
        if (messageBox != null)
            messageBox.toIntent(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * One run's inputs. phone is the watch's number, used as the send target and the sender
     * filter. Prefix and number joined without a separator are sent as the center number, and the
     * number alone is sent as the SOS number. password goes into each command and is masked in
     * reports.
     */
    class RegistrationTaskParams
    {
        public RegistrationTaskParams(String phone, String myPhonePrefix, String myPhoneNumber, String password) {
            this.phone = phone;
            this.myPhonePrefix = myPhonePrefix;
            this.myPhoneNumber = myPhoneNumber;
            this.password = password;
        }

        public final String phone;
        public final String myPhonePrefix;
        public final String myPhoneNumber;
        public final String password;
    }

    /**
     * Set by any reply from the watch's number, including replies ignored later, and reset at each
     * start. Only the timeout reads it.
     */
    private boolean atLeastOnceSMSReceived = false;

    private WatchDeviceSMSManager mDeviceSMSManager;

    private RegistrationTaskParams taskParams;

    /**
     * Counts replies that pass the sender filters and the three special replies in the current
     * run; reset at each start.
     */
    private int SMSCounter = 0;

    /**
     * True only while a step's timeout is armed. It is false between parsing a reply and arming
     * the next step, and after a run ends.
     */
    public boolean isRegistrationInProgress()
    {
        return timer1 != null;
    }

    public void configurationDeviceProcessStart(String phone, String myPhonePrefix, String myPhoneNumber, String password)
    {
        // A run that ended (finalizeServiceWork) left the manager disposed; each run takes a
        // fresh one, so the watch's replies reach it again.
        mDeviceSMSManager.unregisterMessageReceivers();
        mDeviceSMSManager.Dispose();
        mDeviceSMSManager = new WatchDeviceSMSManager(null, this, this);
        mDeviceSMSManager.registerMessageReceivers();

        //clear all at start
        showProgressInfo("", STAGE_1, STAGE_STATE_PENDING);
        showProgressInfo("", STAGE_2, STAGE_STATE_PENDING);
        showProgressInfo("", STAGE_3, STAGE_STATE_PENDING);
        showProgressInfo("", STAGE_4, STAGE_STATE_PENDING);
        showProgressInfo("", STAGE_5, STAGE_STATE_PENDING);


        // The params must be in place before the first report and send, because maskPassword and
        // responseReceived both read them.
        this.taskParams = new RegistrationTaskParams(phone, myPhonePrefix, myPhoneNumber, password);

        // The five reset messages above were appended to the log and are dropped here, so a run's
        // log starts with the starting message. Their broadcasts were already sent.
        currentEventsLog.clear();

        showProgressInfo(getString(R.string.starting_watch_registration) + " " + phone + " ...", STAGE_STARTING, STAGE_STATE_OK);

        // Arms the first timeout and hides the submit control before the first command goes out.
        showProgress(true);

        // Reset per run, so the timeout dialog choice, the 20-reply limit and the cannot-parse
        // report reflect only this run.
        atLeastOnceSMSReceived = false;
        SMSCounter = 0;
        lastSMSMessage = "";

        WatchDeviceParser watchDeviceParser = mDeviceSMSManager.createParser();
        Pair<Integer, Integer> timeZoneInfo = MyFriendsHelper.getLocalDeviceTimeZone();
        String smsLzCommand = watchDeviceParser.generateRequestLz(taskParams.password, "", timeZoneInfo.first, timeZoneInfo.second, 0);


        showProgressInfo(getString(R.string.setting_language_timezone), STAGE_1, STAGE_STATE_INPROGRESS);


        String deviceUid = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), this);
        new SendErrorToServerTask(deviceUid, "na",new MyFrapServerError("Sending: "+maskPassword(smsLzCommand), "Android_"+VersionInformation.GetAppVersion(this), "RegisterDevice")).execute();

        // A non-null message box means the first send failed. It is shown through
        // sms_send_error_dialog and the run ends at once.
        MyFrapMessageBox messageBox = mDeviceSMSManager.sendCommand(taskParams.phone, "", smsLzCommand, WatchDeviceParser.ReqType.REQ_LZ);
        if (messageBox != null)
        {
            showRegistrationMessageDialog("sms_send_error_dialog", messageBox);
            interruptServiceWork();
        }


    }

    @Override
    public void responseReceived(String sender, String sentMessage, MyCommandServiceTaskResult commandResponse, long receivedTime) {
        // Filters run in order: missing run params, an empty watch number, or a sender not ending
        // in the watch's number each drop the reply before anything is recorded.
        if (taskParams == null) {
            //something went wrong, internally managed task was canceled
            return;
        }


        if (taskParams != null &&  taskParams.phone.isEmpty()) {
            //ignore messages not initiated by my own ui
            return;
        }

        // endsWith lets a sender in international form match a number stored without its country
        // code, e.g. "+48600100200" ends with "600100200".
        if (!sender.endsWith(taskParams.phone) ) {
            //ignore messages not coming from interested destination number
            return;
        }

        String text = commandResponse.response;

        // Set before the special replies below return, so even a "pw,", "OFFLINE" or "ERROR" reply
        // makes a later timeout show something_went_wrong1.
        atLeastOnceSMSReceived = true;

        Log.d("gotSMS",  sender + "=>" + text);


        String deviceUid = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), this);
        new SendErrorToServerTask(deviceUid, "na",new MyFrapServerError("Debug:"+maskPassword(text), "Android_"+VersionInformation.GetAppVersion(this), "RegisterDevice")).execute();



        // These three replies are reported and otherwise ignored: the timeout keeps running, the
        // counter does not move and lastSMSMessage keeps its earlier value.
        if (text.startsWith("pw,"))
        {
            String deviceUid1 = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), this);
            new SendErrorToServerTask(deviceUid1, "na",new MyFrapServerError("Received: "+maskPassword(text), "Android_"+VersionInformation.GetAppVersion(this), "RegisterDevice")).execute();
            return;
        }

        if (text.equals("OFFLINE"))
        {
            String deviceUid1 = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), this);
            new SendErrorToServerTask(deviceUid1, "na",new MyFrapServerError("Received: OFFLINE", "Android_"+VersionInformation.GetAppVersion(this), "RegisterDevice")).execute();
            return;
        }

        if (text.equals("ERROR"))
        {
            String deviceUid1 = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), this);
            new SendErrorToServerTask(deviceUid1, "na",new MyFrapServerError("Received: ERROR", "Android_"+VersionInformation.GetAppVersion(this), "RegisterDevice")).execute();
            return;
        }


        lastSMSMessage = text;

        SMSCounter++;

        // The counter rises before the check, so replies 1 to 20 are parsed. The 21st and every
        // later reply is only reported, and the armed timeout then ends the run.
        if (SMSCounter > 20)
        {
            String deviceUid1 = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), this);
            new SendErrorToServerTask(deviceUid1, "na",new MyFrapServerError("Received 20 SMSes, something is wrong", "Android_"+VersionInformation.GetAppVersion(this), "RegisterDevice")).execute();
            return;
        }

        //Else handle it
        WatchDeviceParser watchDeviceParser = mDeviceSMSManager.createParser();
        WatchDeviceParser.WatchDeviceParserResult parseResult = watchDeviceParser.parse(text);

        // The timeout stops before handling. Each branch that expects a further reply arms it
        // again, while RESP_TS, an unknown type and a parse failure leave it off.
        showProgress(false);

        if (parseResult.success) {

            String smsCommand;

            String deviceUid1 = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), this);

            switch (parseResult.responseType) {
                // LZ is confirmed, so CENTER goes out with prefix and number joined, e.g. "48" and
                // "600100200" become "48600100200".
                case RESP_LZ:
                    //Step 2

                    smsCommand = watchDeviceParser.generateRequestCenter(taskParams.password, "", taskParams.myPhonePrefix + taskParams.myPhoneNumber);

                    showProgress(true);

                    showProgressInfo(getString(R.string.setting_language_timezone_ok), STAGE_1, STAGE_STATE_OK);
                    showProgressInfo(getString(R.string.setting_device_number) +" " + taskParams.myPhonePrefix + taskParams.myPhoneNumber + " ...", STAGE_2, STAGE_STATE_INPROGRESS);


                    new SendErrorToServerTask(deviceUid1, "na",new MyFrapServerError("Sending: "+maskPassword(smsCommand), "Android_"+VersionInformation.GetAppVersion(this), "RegisterDevice")).execute();
                    mDeviceSMSManager.sendCommand(taskParams.phone, "", smsCommand, WatchDeviceParser.ReqType.REQ_CENTER);


                    break;
                // CENTER is confirmed, so SURL goes out with the address and port from
                // LocalConfiguration. The TS reply is later checked against this same pair.
                case RESP_CENTER: {
                    //Step 3

                    smsCommand = watchDeviceParser.generateRequestSurl(taskParams.password, "", LocalConfiguration.SERVICE_URL, LocalConfiguration.SERVICE_PORT);

                    showProgress(true);
                    showProgressInfo(getString(R.string.setting_device_number_ok), STAGE_2, STAGE_STATE_OK);
                    showProgressInfo(getString(R.string.setting_upload_information), STAGE_3, STAGE_STATE_INPROGRESS);

                    new SendErrorToServerTask(deviceUid1, "na",new MyFrapServerError("Sending: "+maskPassword(smsCommand), "Android_"+VersionInformation.GetAppVersion(this), "RegisterDevice")).execute();
                    mDeviceSMSManager.sendCommand(taskParams.phone, "", smsCommand, WatchDeviceParser.ReqType.REQ_SURL);

                }
                break;
                case RESP_SURL:
                    //Step 4
                    String smsCRCommand = watchDeviceParser.generateRequestCr(taskParams.password, "");

                    // SURL is confirmed, so CR and SOS go out back to back and both replies return
                    // to this method. The SOS command carries myPhoneNumber without the prefix.
                    new SendErrorToServerTask(deviceUid1, "na", new MyFrapServerError("Sending: "+maskPassword(smsCRCommand), "Android_"+VersionInformation.GetAppVersion(this), "RegisterDevice")).execute();

                    mDeviceSMSManager.sendCommand(taskParams.phone, "", smsCRCommand, WatchDeviceParser.ReqType.REQ_CR);

                    smsCommand = watchDeviceParser.generateRequestSos(taskParams.password, "", taskParams.myPhoneNumber);


                    showProgress(true);
                    showProgressInfo(getString(R.string.setting_upload_information_ok), STAGE_3, STAGE_STATE_OK);
                    showProgressInfo(getString(R.string.setting_sos_number) + " " + taskParams.myPhoneNumber, STAGE_4, STAGE_STATE_INPROGRESS);

                    new SendErrorToServerTask(deviceUid1, "na", new MyFrapServerError("Sending: "+maskPassword(smsCommand), "Android_"+VersionInformation.GetAppVersion(this), "RegisterDevice")).execute();

                    mDeviceSMSManager.sendCommand(taskParams.phone, "", smsCommand, WatchDeviceParser.ReqType.REQ_SOS);

                    break;
                // The CR reply only re-arms the timeout and leaves every stage state as it was.
                // The SOS reply continues the chain.
                case RESP_CR:

                        //not a last command, so don't finalize it!

                        showProgress(true);

                    break;
                case RESP_SOS: {
                    //Step 5
                    smsCommand = watchDeviceParser.generateRequestTs(taskParams.password, "");

                    // SOS is confirmed, so TS goes out as the last command, and its reply decides
                    // the outcome.
                    showProgress(true);
                    showProgressInfo(getString(R.string.setting_sos_number_ok), STAGE_4, STAGE_STATE_OK);
                    showProgressInfo(getString(R.string.testing_configuration), STAGE_5, STAGE_STATE_INPROGRESS);

                    new SendErrorToServerTask(deviceUid1, "na",new MyFrapServerError("Sending: "+maskPassword(smsCommand), "Android_"+VersionInformation.GetAppVersion(this), "RegisterDevice")).execute();

                    mDeviceSMSManager.sendCommand(taskParams.phone, "", smsCommand, WatchDeviceParser.ReqType.REQ_TS);


                }
                break;
                case RESP_TS:

                    // Sign-in values are read with "" as the default, so a missing key counts as
                    // not signed in below.
                    SharedPreferences lastSignInStoredDataSng = getSharedPreferences("last_signin_values", 0);
                    String displayName = lastSignInStoredDataSng.getString("displayName", "");
                    String displayEmail = lastSignInStoredDataSng.getString("displayEmail", "");
                    String urlProfileImg = lastSignInStoredDataSng.getString("urlProfileImg", "");


                    showProgressInfo(null, STAGE_5, STAGE_STATE_OK);

                    // Without a stored display name and email, the branch stops here: stage 5 is
                    // already OK, but no friend entry is stored and no success dialog is sent.
                    if (displayName == null || displayEmail == null || displayName.isEmpty() || displayEmail.isEmpty()) {
                        AlertDialogHelper.showDialogCannotContinueUntilSignIn(this, null, this.getString(R.string.text_create_alerts));
                        break;
                    }

                    // The TS reply must echo the configured server. A missing URL or port, a
                    // different URL, or a port whose integer value differs (e.g. "8081" against
                    // 8080) gives the not-updated message box, and nothing is stored.
                    if (parseResult.ip_url == null || !parseResult.ip_url.equals(LocalConfiguration.SERVICE_URL) || parseResult.port == null || Integer.parseInt(parseResult.port) != LocalConfiguration.SERVICE_PORT)
                    {

                        MyFrapMessageBox mfo = new MyFrapMessageBox(getString(R.string.device_configuration_not_updated), getString(R.string.device_configuration_not_updated_message) + " " + getString(R.string.app_support_email));
                        Intent intent = new Intent("message-box-show-event");
                        mfo.toIntent(intent);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        break;

                    }

                    // The watch becomes a friend entry keyed by an email built from its reported
                    // ID. The one-item list is synchronized into the cache first, then the entry
                    // with that email is updated with phone, password and SOS number.
                    MyFriendsCache myFriendsCache = new MyFriendsCache(this);

                    String user_email = parseResult.ID + "@devices.tracker.example";
                    List<PersonToImport> list = new ArrayList<>();
                    list.add(new PersonToImport( parseResult.ID, user_email, ""));
                    myFriendsCache.synchronizeCache(this, list);


                    MyFriend person = new MyFriend(false);
                    person.user_email = user_email;
                    person.user_name = parseResult.ID;
                    person.phone_number = taskParams.phone;
                    person.devicePassword = taskParams.password;
                    person.sosNumber1 = taskParams.myPhoneNumber;
                    myFriendsCache.updateCacheByEmail(this, person);

                    // The same one-item list goes to MatchContactsTask together with the signed-in
                    // name and email and this device's UID.
                    MatchContactsTask matchContactsTask = new MatchContactsTask(null, this, displayName, displayEmail,
                            deviceUid1, list);


                    matchContactsTask.execute();


                    // A GPRS value starting with "no", in any letter case, replaces the success
                    // dialog with configuration_warning_message. Both paths mark stage 5 OK and
                    // end the run.
                    if (parseResult.GPRS != null && parseResult.GPRS.toLowerCase().startsWith("no")) {



                        new SendErrorToServerTask(deviceUid1, "na",new MyFrapServerError("Showing warning about NO GPRS", "Android_"+VersionInformation.GetAppVersion(this), "RegisterDevice")).execute();
                        this.showRegistrationMessageDialog("configuration_warning_message", null);

                        showProgressInfo(getString(R.string.configuration_success_message), STAGE_5, STAGE_STATE_OK);

                    }else
                    {
                        showRegistrationMessageDialog("success", null);
                        this.showProgressInfo(getString(R.string.configuration_success_message), STAGE_5, STAGE_STATE_OK);
                    }


                    finalizeServiceWork();
                    break;
                default:
                    // A reply that parsed but has a type not handled above shows a message box
                    // with the type and text. It marks stage 5 as ERROR whichever stage was
                    // running.
                    showProgress(false);
                    MyFrapMessageBox mfo = new MyFrapMessageBox("Unknown response", "Received unknown response from device: "+parseResult.responseType+"("+text+"). Please contact support@devicehub.example");

                    Intent intent = new Intent("message-box-show-event");
                    mfo.toIntent(intent);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                    showProgressInfo(null, STAGE_5, STAGE_STATE_ERROR);

                    break;
            }

            // Runs after every parsed reply, including those whose branch stopped early.
            processSMSDelete(false, text, sender);

        } else
        {
            // A reply the parser rejects ends the run and shows configuration_error. The report
            // uses lastSMSMessage, which here equals the current text.
            String deviceUid2 = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), this);
            new SendErrorToServerTask(deviceUid2, "na",new MyFrapServerError("Cannot parse: "+maskPassword(lastSMSMessage), "Android_"+VersionInformation.GetAppVersion(this), "RegisterDevice")).execute();
            showRegistrationMessageDialog("configuration_error", null);
            finalizeServiceWork();
        }

    }

    /**
     * Returns -1 for REQ_CR and for any type not listed; callers treat -1 as no stage.
     */
    private int calculateStageBasingOnReqType(WatchDeviceParser.ReqType reqType) {

        int requestStage = -1;

        switch (reqType) {
            case REQ_LZ:
                requestStage = STAGE_1; break;
            case REQ_CENTER:
                requestStage = STAGE_2;break;
            case REQ_CR:
                break;//no stage
            case REQ_SURL:
                requestStage = STAGE_3; break;
            case REQ_SOS:
                requestStage = STAGE_4; break;
            case REQ_TS:
                requestStage = STAGE_5; break;
            default:
                break;
        }

        return requestStage;
    }

    /**
     * Called once a command has been handed over for sending. For LZ, CENTER, SURL and SOS it
     * marks the matching stage in progress with the manager's sent text; CR and TS broadcast
     * nothing.
     */
    @Override
    public void messageSent(WatchDeviceParser.ReqType reqType, String message, String recipient) {
        //when message was sent to gateway, ok

        int requestStage = calculateStageBasingOnReqType(reqType);

        //ignore REQ_CR that have no stage and REQ_TS one and those with no Android texts
        if (reqType != WatchDeviceParser.ReqType.REQ_CR && reqType != WatchDeviceParser.ReqType.REQ_TS && requestStage >= 0)
        {
            int androidStringInfo = mDeviceSMSManager.getToastMessageForSMSRequestSent(reqType);
            showProgressInfo(getString(androidStringInfo), requestStage, STAGE_STATE_INPROGRESS);
        }
    }

    /**
     * Filters the same way as messageSent but uses the delivered text, then runs the cleanup hook
     * for that message and recipient.
     */
    @Override
    public void messageDelivered(WatchDeviceParser.ReqType reqType, String message, String recipient) {
        //when message was delivered to destination number, great too
        int requestStage = calculateStageBasingOnReqType(reqType);
        //ignore REQ_CR that have no stage and REQ_TS one and those with no Android texts
        if (reqType != WatchDeviceParser.ReqType.REQ_CR && reqType != WatchDeviceParser.ReqType.REQ_TS && requestStage >= 0)
        {
            int androidStringInfo = mDeviceSMSManager.getToastMessageForSMSRequestDelivered(reqType);
            showProgressInfo(getString(androidStringInfo), requestStage, STAGE_STATE_INPROGRESS);
        }

        processSMSDelete(true, message, recipient);
    }

    /**
     * Replaces every occurrence of the run's password with six asterisks, e.g. password "123456"
     * turns "abc123456xyz" into "abc******xyz". With no run params, or an empty password, the text
     * passes through unchanged.
     */
    private String maskPassword(String message)
    {
        if (message == null || taskParams == null || taskParams.password == null || taskParams.password.isEmpty())
            return message;
        return message.replace(taskParams.password, "******");
    }

    private void processSMSDelete(boolean isSent, String message, String number)
    {
        // SMS cleanup is disabled
    }


}
