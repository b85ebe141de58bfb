/*
 * Sends watch commands through an HTTPS service instead of SMS. sendCommand records the request in
 * shared fields and starts a MyCommandServiceTaskAsync. Its doInBackground posts to mHandler,
 * which reports messageSent, then sends the command as JSON and reads the JSON answer into a
 * MyCommandServiceTaskResult. onPostExecute then reports delivery and that result to the listener
 * and hides the progress shown in onPreExecute. No SMS receivers exist here, so registering only
 * flips a flag.
 */
package pl.tormedor.myfrap2.common;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.MyApplication;
import pl.tormedor.myfrap2.http.HttpConnectionResult;
import pl.tormedor.myfrap2.http.HttpHelper;

public class WatchDeviceTCPIPManager extends WatchDeviceManager {
    public WatchDeviceTCPIPManager(Activity activity, Context context, WatchDeviceResponseListener listener) {
        super(activity, context, listener);
    }

    @Override
    public WatchDeviceParser createParser() {
        return new WatchDeviceTCPIPParser();
    }

    /**
     * The request is kept in fields that mHandler and onPostExecute read later. A second command
     * sent before the first finishes overwrites them, so both callbacks then describe the newer
     * one. The phone number is not sent.
     */
    @Override
    public MyFrapMessageBox sendCommand(String phoneNumber, String email, String message, WatchDeviceParser.ReqType reqType) {
        this.reqTypeSent = reqType;
        this.reqRecipientSent = email;
        this.reqMessageSent = message;
        return sendTCPIPCommand(email, message, null, reqType);
    }

    @Override
    public MyFrapMessageBox sendCommand(String phoneNumber, String email, String message, String data, WatchDeviceParser.ReqType reqType) {
        this.reqTypeSent = reqType;
        this.reqRecipientSent = email;
        this.reqMessageSent = message;
        return sendTCPIPCommand(email, message, data, reqType);
    }

    /**
     * The device UID goes into the URL path and the premium flag into the query; the method always
     * returns null, so callers get no message box from this channel.
     */
    private MyFrapMessageBox sendTCPIPCommand(String email, String message, String data, WatchDeviceParser.ReqType reqType) {
        String uid = LocalConfiguration.getUniqueDeviceUID(context_.getContentResolver(), context_);
        boolean isPremium = MyApplication.isPremiumSubscriptionPurchased();

        new MyCommandServiceTaskAsync(uid, email, message, data, isPremium).execute();
        return null;
    }

    @Override
    public void unregisterMessageReceivers() {
        // Only the flag changes here and in registerMessageReceivers; nothing is registered or
        // removed.
        receiversRegistered = false;
    }

    @Override
    public void registerMessageReceivers() {
        receiversRegistered = true;
    }

    /**
     * Built with the no-argument Handler constructor, it delivers to the Looper of the thread that
     * created the manager, so messageSent runs on that thread rather than on the worker, and
     * building the manager on a thread without a Looper throws.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            listener_.messageSent(reqTypeSent, reqMessageSent, reqRecipientSent);
        }
    };

    class MyCommandServiceTaskAsync extends AsyncTask<String, Void, MyCommandServiceTaskResult> {
        private final String androidID;
        private final String cmd;
        private final String base64data;
        private String urlStr;

        /**
         * aEmail is sent lowercased as the email query parameter.
         */
        public MyCommandServiceTaskAsync(String aAndroidID,String aEmail, String aCmd, String aData, boolean isPremium) {
            androidID = aAndroidID;
            cmd = aCmd;
            base64data = aData;

            // A null email throws NullPointerException here, before the task is started.
            urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/devicecmd/"+androidID+"?email="+aEmail.toLowerCase();
            if (isPremium) {
                urlStr += "&premium=true";
            }
        }

        // Runs on the UI thread before doInBackground
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Paired with showProgress(false) in onPostExecute, which runs for every task that
            // finishes.
            listener_.showProgress(true);
        }

        @Override
        protected MyCommandServiceTaskResult doInBackground(String... params) {
            MyCommandServiceTaskResult result = new MyCommandServiceTaskResult();

            // "ERROR" stays as the response when the service answer lacks a response field or
            // cannot be parsed.
            result.response="ERROR";
            try {
                JSONObject schedule = new JSONObject();
                schedule.put("cmd", cmd);

                if (base64data != null)
                    schedule.put("binarydata", base64data);

                // messageSent is signalled before the HTTP call starts, so it marks the hand-off,
                // not a delivery.
                Message m = mHandler.obtainMessage();
                mHandler.sendMessage(m);

                HttpConnectionResult retVal = HttpHelper.openHttpsConnection(urlStr, schedule, 12000);
                // The unauthorized check runs only when an activity was supplied.
                if (activity_ != null) retVal.processUnauthorized(activity_);

                String resultStr = HttpHelper.readFromHttpStandardOutput(retVal.is);
                // Text that is not a JSON object throws JSONException, which is caught below and
                // leaves result at its defaults.
                final JSONObject sql = new JSONObject(resultStr);
                // When success is true the fields come from "hits", and when it is false they come
                // from "message". If "success" is missing, neither block runs. A missing "message"
                // object throws JSONException, which is caught below.
                if (sql.has("success") && sql.has("hits") && sql.getBoolean("success") == true) {
                    JSONObject d = sql.getJSONObject("hits");
                    if (d.has("response"))
                        result.response = d.getString("response");
                    if (d.has("qsize"))
                        result.qsize = d.getInt("qsize");
                    if (d.has("queuefull"))
                        result.queuefull = d.getBoolean("queuefull");
                    if (d.has("queued"))
                        result.queued = d.getBoolean("queued");
                }
                if (sql.has("success") && sql.getBoolean("success")==false) {
                    JSONObject d = sql.getJSONObject("message");
                    if (d.has("response"))
                        result.response = d.getString("response");
                    if (d.has("qsize"))
                        result.qsize = d.getInt("qsize");
                    if (d.has("queuefull"))
                        result.queuefull = d.getBoolean("queuefull");
                    if (d.has("queued"))
                        result.queued = d.getBoolean("queued");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        // Runs on the UI thread after doInBackground
        // The specified result is the value returned by doInBackground
        @Override
        protected void onPostExecute(MyCommandServiceTaskResult s) {
            super.onPostExecute(s);

            // All three calls run for every finished task, even when the response is still
            // "ERROR", so listeners must check s to learn the outcome.
            listener_.messageDelivered(reqTypeSent, reqMessageSent, reqRecipientSent);
            listener_.responseReceived(reqRecipientSent, reqMessageSent, s, System.currentTimeMillis());
            listener_.showProgress(false);
        }

    }

    @Override
    public boolean isPHBReturningResponse() {
        return true;
    }

    @Override
    public boolean isSMSChannel()
    {
        return false;
    }

    /**
     * Nothing is cancelled here, so a running task still calls the listener after Dispose.
     */
    @Override
    public void Dispose() {

    }
}
