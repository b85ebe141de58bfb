/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication), which no package
 * registry serves. Written from the app's calls for running under Robolectric.
 *
 * This is a plain stand-in of a sign-in service that is not rebuilt here: there is no
 * authentication backend. signInWithCredential reads the Facebook account from the credential's
 * token (the Facebook stand-in's unsigned JWT-like token, payload {email, name}) and makes it the
 * current user until signOut(); a token it cannot read gives an already-failed
 * com.google.android.gms.tasks.Task and leaves the current user as it was.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            String[] parts = credential.accessToken.split("\\.");
            JSONObject account = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            currentUser = new FirebaseUser(account.getString("name"), account.getString("email"));
            return Tasks.forResult(new AuthResult() {
            });
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** The user of the last successful sign-in, or null. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
