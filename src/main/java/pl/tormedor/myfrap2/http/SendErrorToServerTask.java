package pl.tormedor.myfrap2.http;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.common.MyFrapServerError;

/**
 * Reports an error or a diagnostic line to the backend (PUT /errorreport/<uid>); works without a
 * session. The answer is not used.
 */
public class SendErrorToServerTask extends AsyncTask<Void, Void, Boolean> {
    private final String uid;
    private final String email;
    private final MyFrapServerError error;

    /**
     * email is the reporting user's e-mail, "na" when not known.
     */
    public SendErrorToServerTask(String uid, String email, MyFrapServerError error) {
        this.uid = uid;
        this.email = email;
        this.error = error;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            JSONObject request = new JSONObject();
            request.put("email", email != null ? email : "na");
            request.put("error_message", error.error_message);
            request.put("error_app", error.error_app);
            request.put("error_tag", error.error_tag);

            HttpConnectionResult result = HttpHelper.openHttpsConnection(
                    LocalConfiguration.SAFE_SERVICE_URL + "/errorreport/" + (uid != null ? uid : ""), request, HttpHelper.DEFAULT_READ_TIMEOUT);
            String response = HttpHelper.readFromHttpStandardOutput(result.is);
            return !response.isEmpty() && new JSONObject(response).optBoolean("success", false);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
