package pl.tormedor.myfrap2.http;

import android.os.AsyncTask;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.common.RegisterAccount;
import pl.tormedor.myfrap2.common.RegisterAction;
import pl.tormedor.myfrap2.common.RegisterResult;

/**
 * Sign-in, sign-up, activation and password reset against the backend: one PUT /registeruser
 * whose answer is handed to the listener as a RegisterResult on the UI thread. The server's
 * "action" tells the screen what to do next ("loginok", "sendregcode", "sendpassreset",
 * "alreadyregistered", "selectuser").
 */
public class RegisterUserTask extends AsyncTask<Void, Void, RegisterResult> {

    /**
     * Gets the result, or null when no usable answer came (no connection, or a body that is not
     * JSON).
     */
    public interface RegisterUserTaskResponseListener {
        void registerUserTaskResponseReceived(@Nullable RegisterResult result);
    }

    private final String urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/registeruser";

    private final String name;
    private final String email;
    private final String password;
    private final String token;
    private final String code;
    private final String deviceUid;
    private final String appVersion;
    private final RegisterUserTaskResponseListener listener;
    private final RegisterAction action;

    /**
     * token is the Facebook or Google sign-in token (DO_FB_LOGIN / DO_GPLUS_LOGIN); code is the
     * activation code sent by e-mail (DO_LOGIN after "sendregcode" or "sendpassreset"); deviceUid
     * is this phone's UID. Unused values are passed as "".
     */
    public RegisterUserTask(String name, String email, String password, String token, String code,
                            String deviceUid, String appVersion,
                            RegisterUserTaskResponseListener listener, RegisterAction action) {
        this.name = name;
        this.email = email;
        this.password = password;
        this.token = token;
        this.code = code;
        this.deviceUid = deviceUid;
        this.appVersion = appVersion;
        this.listener = listener;
        this.action = action;
    }

    @Override
    protected RegisterResult doInBackground(Void... params) {
        try {
            JSONObject request = new JSONObject();
            request.put("action", action.name());
            request.put("name", name != null ? name : "");
            request.put("email", email != null ? email : "");
            request.put("password", password != null ? password : "");
            request.put("token", token != null ? token : "");
            request.put("code", code != null ? code : "");
            request.put("uid", deviceUid != null ? deviceUid : "");
            request.put("appver", appVersion != null ? appVersion : "");

            HttpConnectionResult result = HttpHelper.openHttpsConnection(urlStr, request, HttpHelper.DEFAULT_READ_TIMEOUT);
            String response = HttpHelper.readFromHttpStandardOutput(result.is);
            if (response.isEmpty()) {
                return null;
            }
            return fromJson(new JSONObject(response));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private RegisterResult fromJson(JSONObject json) throws JSONException {
        RegisterResult registerResult = new RegisterResult(action);
        registerResult.Success = json.optBoolean("success", false);
        if (json.has("action") && !json.isNull("action")) {
            registerResult.Action = json.getString("action");
        }
        if (json.has("message") && !json.isNull("message")) {
            registerResult.Message = json.getString("message");
        }
        if (json.has("sessionkey") && !json.isNull("sessionkey")) {
            registerResult.Sessionkey = json.getString("sessionkey");
        }
        if (json.has("user_id") && !json.isNull("user_id")) {
            registerResult.UserId = json.getLong("user_id");
        }
        if (json.has("user_name") && !json.isNull("user_name")) {
            registerResult.UserName = json.getString("user_name");
        }
        if (json.has("user_email") && !json.isNull("user_email")) {
            registerResult.UserEmail = json.getString("user_email");
        }
        if (json.has("fb_headicon") && !json.isNull("fb_headicon")) {
            registerResult.FbHeadicon = json.getString("fb_headicon");
        }
        if (json.has("uid") && !json.isNull("uid")) {
            registerResult.Uid = json.getString("uid");
        }
        if (json.has("users") && !json.isNull("users")) {
            JSONArray users = json.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                registerResult.Users.add(new RegisterAccount(user.optLong("user_id", 0), user.optString("user_name", "")));
            }
        }
        // Kept so that a successful sign-in can store it for the next automatic one.
        registerResult.Password = password;
        return registerResult;
    }

    @Override
    protected void onPostExecute(RegisterResult result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.registerUserTaskResponseReceived(result);
        }
    }
}
