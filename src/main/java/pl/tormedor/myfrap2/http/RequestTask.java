/*
 * Builds one JSON body from the caller's profile and, for a fix, its coordinates, then sends it
 * once and turns the answer into a Boolean. The sharing_ended flag, fixed by whichever constructor
 * was used, decides whether the location keys are added. Any 401 answer goes to
 * HttpConnectionResult before the body is read, and an empty answer, a refusal and a body that is
 * not JSON all give false.
 */
package pl.tormedor.myfrap2.http;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.LocalConfiguration;

/**
 * Uploads this phone's own position (PUT /position/<uid>) so friends see it, or, with the short
 * constructor, tells the backend that sharing ended (private mode): the position is then hidden
 * until the next fix. Built by HttpHelper.processMyNewPositionUpdate.
 */
public class RequestTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "RequestTask";

    private final Activity activity;
    private final String displayName;
    private final String displayEmail;
    private final String urlProfileImg;
    /**
     * True only from the short constructor, and it alone decides whether any location key goes
     * into the body.
     */
    private final boolean sharingEnded;
    /**
     * Boxed so the sharing-ended constructor can leave them null; they are read only when
     * sharingEnded is false.
     */
    private final Double lat;
    private final Double lng;
    private final float accuracy;
    private final float speed;
    private final double altitude;
    private final String locProvider;
    private final Long locationDate;
    private final String uid;

    /**
     * Sharing ended. activity (may be null) is where a 401 sends the user to sign in.
     */
    public RequestTask(Activity activity, String displayName, String displayEmail, String urlProfileImg, String uid) {
        this.activity = activity;
        this.displayName = displayName;
        this.displayEmail = displayEmail;
        this.urlProfileImg = urlProfileImg;
        this.uid = uid;
        this.sharingEnded = true;
        this.lat = null;
        this.lng = null;
        this.accuracy = 0f;
        this.speed = 0f;
        this.altitude = 0d;
        this.locProvider = null;
        this.locationDate = null;
    }

    /**
     * A new fix: accuracy in metres, speed in m/s, altitude in metres, the location provider
     * ("gps", "network", ...) and the fix time in ms (0 means now).
     */
    public RequestTask(Activity activity, String displayName, String displayEmail, String urlProfileImg,
                       Double lat, Double lng, float accuracy, float speed, double altitude,
                       String locProvider, Long locationDate, String uid) {
        this.activity = activity;
        this.displayName = displayName;
        this.displayEmail = displayEmail;
        this.urlProfileImg = urlProfileImg;
        this.uid = uid;
        this.sharingEnded = false;
        this.lat = lat;
        this.lng = lng;
        this.accuracy = accuracy;
        this.speed = speed;
        this.altitude = altitude;
        this.locProvider = locProvider;
        this.locationDate = locationDate;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Without a uid the URL would end in /position/ with nothing after it, so nothing is sent
        // and the task reports false.
        if (uid == null || uid.isEmpty()) {
            return false;
        }
        try {
            JSONObject request = new JSONObject();
            request.put("user_name", displayName);
            request.put("user_email", displayEmail);
            request.put("fb_headicon", urlProfileImg);
            // Sent in both cases; the location keys below follow only for a fix.
            request.put("sharing_ended", sharingEnded);
            if (!sharingEnded) {
                request.put("lat", lat);
                request.put("lon", lng);
                request.put("accuracy", accuracy);
                request.put("speed", speed);
                request.put("altitude", altitude);
                request.put("loc_provider", locProvider != null ? locProvider : "");
                // A null fix time is sent as 0L, the same value a caller passes to mean now.
                request.put("locationdate", locationDate != null ? locationDate : 0L);
            }

            HttpConnectionResult result = HttpHelper.openHttpsConnection(
                    LocalConfiguration.SAFE_SERVICE_URL + "/position/" + uid, request, HttpHelper.DEFAULT_READ_TIMEOUT);
            // Runs before the body is read, so a 401 sends the user to sign in whatever the body
            // turns out to be.
            result.processUnauthorized(activity);
            String response = HttpHelper.readFromHttpStandardOutput(result.is);
            // The logged status is -1 when no answer came at all, so a dropped connection can be
            // told from a server reply without a body.
            if (response.isEmpty()) {
                Log.w(TAG, "no answer to the position upload, HTTP " + result.responseCode);
                return false;
            }
            JSONObject json = new JSONObject(response);
            // A body with no success key counts as refused, the same as success set to false.
            boolean success = json.optBoolean("success", false);
            if (!success) {
                Log.w(TAG, "position upload refused: " + json.optString("message"));
            }
            return success;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
