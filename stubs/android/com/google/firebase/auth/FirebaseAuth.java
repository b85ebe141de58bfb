/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication), which no package
 * registry serves. Written from the app's calls for running under Robolectric.
 *
 * This is a plain stand-in of a sign-in service that is not rebuilt here: there is no
 * authentication backend. signInWithCredential answers an already-failed
 * com.google.android.gms.tasks.Task (its exception says sign-in is unsupported), nobody is ever
 * signed in (getCurrentUser() is null) and signOut() does nothing.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Always a failed task: Firebase sign-in is not available in this build. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Tasks.forException(new UnsupportedOperationException(
                "Firebase sign-in is not available in this build (credential: " + credential + ")"));
    }

    /** Always null: nobody can be signed in. */
    public FirebaseUser getCurrentUser() {
        return null;
    }

    /** Nothing to sign out of. */
    public void signOut() {
    }
}
