// Stand-in of the Facebook SDK (a sign-in service, not rebuilt here), written from the app's calls
// for running under Robolectric.
package com.facebook;

/** A sign-in token made by LoginManager; it does not expire. The current one lives in memory only. */
public final class AccessToken {

    private static AccessToken current;
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return false;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
