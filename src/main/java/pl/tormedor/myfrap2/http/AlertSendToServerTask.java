package pl.tormedor.myfrap2.http;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.AlertSendToServerTaskReceiverInterface;
import pl.tormedor.myfrap2.common.MyAlert;
import pl.tormedor.myfrap2.common.MyAlertsCache;

/**
 * Sends an alert that is already stored in the local cache (alert.id set) to the backend
 * (PUT /alert/<uid>). The server's id comes back and is stored with
 * MyAlertsCache.updateMyAlertGlobalId, so later edits replace the same alert and deleting it
 * works. The receiver shows progress while the request runs and reloads its alerts afterwards.
 */
public class AlertSendToServerTask extends AsyncTask<Void, Void, Long> {
    private static final String TAG = "AlertSendToServerTask";

    private final Activity activity;
    private final AlertSendToServerTaskReceiverInterface receiver;
    private final Context context;
    private final String uid;
    private final String displayName;
    private final String displayEmail;
    private final MyAlert alert;

    /**
     * activity may be null; it is where a 401 sends the user to sign in and where a failure is
     * shown. The local cache is reached through activity, or through the receiver when that is a
     * Context.
     */
    public AlertSendToServerTask(Activity activity, AlertSendToServerTaskReceiverInterface receiver,
                                 String uid, String displayName, String displayEmail, MyAlert alert) {
        this.activity = activity;
        this.receiver = receiver;
        this.uid = uid;
        this.displayName = displayName;
        this.displayEmail = displayEmail;
        this.alert = alert;
        if (activity != null) {
            this.context = activity.getApplicationContext();
        } else if (receiver instanceof Context) {
            this.context = ((Context) receiver).getApplicationContext();
        } else {
            this.context = null;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (receiver != null) {
            receiver.showProgress(true);
        }
    }

    /**
     * Returns the server's alert id, or null when the alert was not stored there.
     */
    @Override
    protected Long doInBackground(Void... params) {
        try {
            JSONObject owner = new JSONObject();
            owner.put("email", displayEmail != null ? displayEmail.toLowerCase() : "");
            owner.put("displayname", displayName);

            JSONObject geoRadius = new JSONObject();
            geoRadius.put("lat", alert.place.getCenterLat());
            geoRadius.put("lng", alert.place.getCenterLon());
            geoRadius.put("radius", alert.place.getCircleRadius());

            JSONObject alertJson = new JSONObject();
            alertJson.put("name", alert.alertname);
            alertJson.put("userids", alert.userids != null ? alert.userids : "");
            alertJson.put("gpsCriteriaOption", alert.geoaction);
            alertJson.put("geoRadius", geoRadius);

            JSONObject request = new JSONObject();
            request.put("owner", owner);
            request.put("alert_id", alert.alertGlobalId);
            request.put("alert_json", alertJson);

            HttpConnectionResult result = HttpHelper.openHttpsConnection(
                    LocalConfiguration.SAFE_SERVICE_URL + "/alert/" + uid, request, HttpHelper.DEFAULT_READ_TIMEOUT);
            result.processUnauthorized(activity);
            String response = HttpHelper.readFromHttpStandardOutput(result.is);
            if (response.isEmpty()) {
                return null;
            }
            JSONObject json = new JSONObject(response);
            if (json.optBoolean("success", false) && json.has("alert_id") && !json.isNull("alert_id")) {
                return json.getLong("alert_id");
            }
            Log.d(TAG, response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Long alertGlobalId) {
        super.onPostExecute(alertGlobalId);
        if (alertGlobalId != null) {
            alert.alertGlobalId = alertGlobalId;
            if (context != null && alert.id > 0) {
                new MyAlertsCache(context).updateMyAlertGlobalId(alert.id, alertGlobalId);
            }
            if (receiver != null) {
                receiver.reloadMyAlerts();
            }
        } else {
            if (receiver != null) {
                receiver.showProgress(false);
            }
            if (activity != null && !activity.isFinishing()) {
                AlertDialogHelper.showInformationMessage(activity,
                        activity.getString(R.string.communication_error),
                        activity.getString(R.string.communication_error_message));
            }
        }
    }
}
