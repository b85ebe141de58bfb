// Stand-in of the Facebook SDK (a sign-in service, not rebuilt here), written from the app's calls
// for running under Robolectric.
package com.facebook.login;

import android.app.Activity;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookStandInActivity;
import com.facebook.Profile;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/**
 * Signs in through the stand-in screen: the e-mail and name typed there become an unsigned
 * JWT-like token (payload {email, name}, as the backend replacement reads sign-in tokens) and a
 * Profile with that e-mail as id, both made current.
 */
public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** The screen's OK reaches callback.onSuccess, Back callback.onCancel. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(FacebookStandInActivity.LOGIN, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
                return;
            }
            String email = data.getStringExtra(FacebookStandInActivity.EMAIL);
            String name = data.getStringExtra(FacebookStandInActivity.NAME);
            AccessToken token = new AccessToken(part("{\"alg\":\"none\"}") + "."
                    + part(new JSONObject(Map.of("email", email, "name", name)).toString()) + ".");
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(new Profile(email, name));
            callback.onSuccess(new LoginResult(token));
        });
    }

    /** No permission is asked for: the account gives its e-mail and name. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookStandInActivity.start(activity, FacebookStandInActivity.LOGIN);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
