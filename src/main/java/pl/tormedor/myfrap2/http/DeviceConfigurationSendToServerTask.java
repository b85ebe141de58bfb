package pl.tormedor.myfrap2.http;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.common.MyFriend;

/**
 * Stores a watch's settings on the backend (PUT /deviceconfig/<uid>?email=<watch>, body
 * MyFriend.toJson), so every phone that sees the watch gets them back as config_json from
 * GET /registerdevice/<uid>?getconfig=1. Fire and forget: the answer is only logged.
 */
public class DeviceConfigurationSendToServerTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "DeviceConfigSendTask";

    private final Activity activity;
    private final String uid;
    private final JSONObject configuration = new JSONObject();
    private final String deviceEmail;

    /**
     * The watch is serialised here, on the caller's thread, so later changes to it don't race
     * with the upload.
     */
    public DeviceConfigurationSendToServerTask(Activity activity, String uid, MyFriend device) {
        this.activity = activity;
        this.uid = uid;
        this.deviceEmail = device.user_email != null ? device.user_email : "";
        device.toJson(configuration);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            HttpConnectionResult result = HttpHelper.openHttpsConnection(
                    LocalConfiguration.SAFE_SERVICE_URL + "/deviceconfig/" + uid + "?email=" + Uri.encode(deviceEmail),
                    configuration, HttpHelper.DEFAULT_READ_TIMEOUT);
            result.processUnauthorized(activity);
            String response = HttpHelper.readFromHttpStandardOutput(result.is);
            if (response.isEmpty()) {
                Log.w(TAG, "no answer to the configuration upload, HTTP " + result.responseCode);
                return false;
            }
            boolean success = new JSONObject(response).optBoolean("success", false);
            if (!success) {
                Log.w(TAG, response);
            }
            return success;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
