// Stand-in of Google Play services (a host program of the phone, not rebuilt here) for running under
// Robolectric. Written from its callers: this app and the other stand-ins in stubs/android.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A Google account signed in on the stand-in's sign-in screen: the e-mail and name the user typed
 * there. The stand-in knows accounts by their e-mail (getId) and has no photo and no server auth
 * code for them.
 */
public class GoogleSignInAccount {

    private final String email;
    private final String displayName;

    GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    public String getId() {
        return email;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public String getServerAuthCode() {
        return null;
    }

    /**
     * The account's ID token for the app's backend: an unsigned JWT (header, payload with "email"
     * and "name", empty signature), as there is no Google key to sign it with.
     */
    public String getIdToken() {
        try {
            JSONObject payload = new JSONObject().put("email", email).put("name", displayName);
            return base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(payload.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
