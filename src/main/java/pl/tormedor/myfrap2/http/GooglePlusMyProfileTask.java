package pl.tormedor.myfrap2.http;

import android.net.Uri;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.MapsActivity;
import pl.tormedor.myfrap2.common.MapsActivityHelper;

/**
 * Reads the cover photo of the signed-in Google user's profile (People API) and shows it as the
 * drawer header background. Without an answer the current background stays.
 */
public class GooglePlusMyProfileTask extends AsyncTask<Void, Void, String> {
    private static final String PEOPLE_URL = "https://people.googleapis.com/v1/people/";

    private final MapsActivity context;
    private final String personId;

    public GooglePlusMyProfileTask(MapsActivity context, String personId) {
        this.context = context;
        this.personId = personId;
    }

    /**
     * Returns the cover photo URL, or "" when there is none or the request failed.
     */
    @Override
    protected String doInBackground(Void... params) {
        if (personId == null || personId.isEmpty()) {
            return "";
        }
        try {
            HttpConnectionResult result = HttpHelper.openHttpsConnection(PEOPLE_URL + Uri.encode(personId) + "?personFields=coverPhotos");
            String response = HttpHelper.readFromHttpStandardOutput(result.is);
            if (response.isEmpty()) {
                return "";
            }
            JSONObject json = new JSONObject(response);
            if (json.has("coverPhotos")) {
                JSONArray covers = json.getJSONArray("coverPhotos");
                if (covers.length() > 0) {
                    return covers.getJSONObject(0).optString("url", "");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onPostExecute(String coverUrl) {
        super.onPostExecute(coverUrl);
        if (!coverUrl.isEmpty() && !context.isFinishing()) {
            MapsActivityHelper.myProfile.urlNavHeaderBg = coverUrl;
            context.loadNavHeaderIcons();
        }
    }
}
