// Stand-in of the Facebook SDK (a sign-in service, not rebuilt here), written from the app's calls
// for running under Robolectric.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Map;

/**
 * Answers from the signed-in account only: "me" asked with the current token gives its id and
 * name whatever fields are asked for (the stand-in account has no cover, picture or friends);
 * any other path or token gives no JSON object. The answer is posted to the main looper.
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public void executeAsync() {
        Profile me = Profile.getCurrentProfile();
        JSONObject json = "me".equals(graphPath) && me != null && accessToken != null && accessToken == AccessToken.getCurrentAccessToken()
                ? new JSONObject(Map.of("id", me.getId(), "name", me.getName())) : null;
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(new GraphResponse(json)));
    }
}
