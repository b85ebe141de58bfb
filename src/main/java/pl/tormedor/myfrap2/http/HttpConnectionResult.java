package pl.tormedor.myfrap2.http;

import android.app.Activity;
import android.content.Intent;

import java.io.InputStream;
import java.net.HttpURLConnection;

import pl.tormedor.myfrap2.MapsActivity;
import pl.tormedor.myfrap2.MyApplication;
import pl.tormedor.myfrap2.SignInActivity;
import pl.tormedor.myfrap2.common.MapsActivityHelper;

/**
 * What HttpHelper hands back for one request: the HTTP status (-1 when no answer came) and the
 * body stream, which is null unless the server answered with a body HttpHelper passes on.
 */
public class HttpConnectionResult {
    /**
     * Request code MapsActivity uses for the sign-in screen; its onActivityResult then reloads
     * the friends.
     */
    private static final int SIGN_IN_REQUEST_CODE = 9022;

    public final int responseCode;
    public final InputStream is;

    public HttpConnectionResult(int responseCode, InputStream is) {
        this.responseCode = responseCode;
        this.is = is;
    }

    /**
     * Called from worker threads right after the request. On 401 the backend session is no
     * longer valid: the profile's session is reset and the user is sent to the sign-in screen on
     * the UI thread. Any other answer is left to the caller. The map screen opens sign-in only
     * while it is visible; otherwise its onResume does it once it shows again.
     */
    public void processUnauthorized(final Activity activity) {
        if (responseCode != HttpURLConnection.HTTP_UNAUTHORIZED || activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MapsActivityHelper.myProfile.resetToMysteryPerson(activity);
                if (activity.isFinishing()) {
                    return;
                }
                if (activity instanceof MapsActivity && !MyApplication.isMainMapActivityVisible()) {
                    return;
                }
                Intent intent = new Intent(activity, SignInActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivityForResult(intent, SIGN_IN_REQUEST_CODE);
            }
        });
    }
}
