/*
 * Exercises SignInActivity against a fresh backend and phone: password sign-in started from the
 * map, a wrong password and an empty e-mail, automatic sign-in from saved values, a device without
 * an id, password reset, and Facebook and Google sign-in followed by sign-out.
 * MapsActivityHelper.myProfile is a static field shared by every activity, so it is reset before
 * each test and again wherever a test pretends the app starts in a new process. Helpers create
 * accounts through AppTestSupport.register and read the "last_signin_values" preferences, where
 * the tests expect displayEmail, displayName, savedPassword and LOGGED_SESSION_KEY. Flows that
 * start from the map take the SignInActivity intent the map started for result, build the activity
 * from it and pass its result back with receiveResult.
 */
package pl.tormedor.myfrap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookStandInActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.common.RegisterAction;
import pl.tormedor.myfrap2.common.RegisterResult;
import pl.tormedor.myfrap2.http.HttpHelper;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshBackendAndPhone();
        // The profile is static, so without this reset a session left by an earlier test would
        // carry into the next one.
        MapsActivityHelper.myProfile.resetToMysteryPerson(null);
    }

    private static SharedPreferences signinValues() {
        // The same preferences file is read after sign-in, sign-out and failures, so every test
        // checks what the app keeps for its next start.
        return AppTestSupport.context().getSharedPreferences("last_signin_values", Context.MODE_PRIVATE);
    }

    /** An activated account that is not signed in on the phone. */
    private static void account(String name, String email, String password) throws Exception {
        AppTestSupport.register(RegisterAction.DO_REGISTER, name, email, password, "");
        // The login step needs the code the backend issued for the registration, so it must follow
        // the register call; lastCode reads the latest code for that e-mail.
        AppTestSupport.register(RegisterAction.DO_LOGIN, "", email, password, AppTestSupport.lastCode(email));
    }

    private static SignInActivity signIn(String email, String password) {
        // setup() runs the create, start and resume steps, so the input views exist before text is
        // typed into them.
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.input_email)).setText(email);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        return activity;
    }

    @Test
    public void signInFromTheMapStoresTheSessionAndLoadsFriends() throws Exception {
        // Alice sees Bob; then the phone forgets everything (a fresh install).
        account("Bob", "bob@example.com", "bobpw");
        RegisterResult alice = AppTestSupport.signedIn("Alice", "alice@example.com", "secret");
        JSONObject match = new JSONObject().put("uid", alice.Uid).put("items",
                new JSONArray().put(new JSONObject().put("displayname", "Bob").put("email", "bob@example.com")));
        // Alice's matchfriends request with Bob's e-mail is what makes Bob appear among her
        // friends after she signs in later.
        HttpHelper.openHttpsConnection(LocalConfiguration.SAFE_SERVICE_URL + "/matchfriends", match, HttpHelper.DEFAULT_READ_TIMEOUT);
        signinValues().edit().clear().commit();
        // Clearing the preferences and resetting the profile leaves the backend accounts in place
        // but the phone with no session, as after a fresh install.
        MapsActivityHelper.myProfile.resetToMysteryPerson(null);

        ActivityController<MapsActivity> maps = Robolectric.buildActivity(MapsActivity.class).setup();
        ShadowActivity.IntentForResult started = shadowOf(maps.get()).getNextStartedActivityForResult();
        // With no session the map opens SignInActivity for result with request code 9022, the code
        // every sign-in flow from the map is expected to use.
        assertEquals(9022, started.requestCode);
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, started.intent).setup().get();
        ((EditText) activity.findViewById(R.id.input_email)).setText("alice@example.com");
        ((EditText) activity.findViewById(R.id.input_password)).setText("secret");
        activity.findViewById(R.id.btnSignIn).performClick();

        // Sign-in runs asynchronously, so the test waits for the activity to finish before reading
        // what it stored.
        AppTestSupport.waitFor(activity::isFinishing);
        assertEquals("alice@example.com", signinValues().getString("displayEmail", ""));
        // The password is expected to be kept as typed in the preferences, which the automatic
        // sign-in on the next start relies on.
        assertEquals("secret", signinValues().getString("savedPassword", ""));
        assertNotEquals("", signinValues().getString("LOGGED_SESSION_KEY", ""));
        // Passing the sign-in result back to the map is what makes it load friends; the wait ends
        // once a marker with Bob's e-mail exists.
        shadowOf(maps.get()).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        AppTestSupport.waitFor(() -> MapsActivityHelper.mAllFriendsMarkers.values().stream()
                .anyMatch(friend -> "bob@example.com".equals(friend.user_email)));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndEmptyEmailIsRefused() throws Exception {
        account("Alice", "alice@example.com", "secret");

        SignInActivity activity = signIn("", "secret");
        activity.findViewById(R.id.btnSignIn).performClick();
        // The empty e-mail is refused at once: the toast is checked without waiting and the button
        // stays enabled.
        assertEquals(activity.getString(R.string.text_login_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btnSignIn).isEnabled());

        ((EditText) activity.findViewById(R.id.input_email)).setText("alice@example.com");
        ((EditText) activity.findViewById(R.id.input_password)).setText("wrong");
        activity.findViewById(R.id.btnSignIn).performClick();
        // The button becomes enabled again when the server's answer has been handled, so this wait
        // marks the end of the request.
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.btnSignIn).isEnabled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog text is the server's message followed by a newline and the sign-up hint
        // string.
        assertEquals("Wrong e-mail or password\n" + activity.getString(R.string.no_account_yet_create_one2),
                shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        assertFalse(MapsActivityHelper.myProfile.backedSessionValid());
        // nothing is kept for the automatic sign-in on the next start
        assertEquals("", signinValues().getString("savedPassword", ""));
        assertEquals("", signinValues().getString("displayEmail", ""));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the dialog click posted, so the started
        // SignUpActivity can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SignUpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedValuesSignInAutomaticallyOnStart() throws Exception {
        account("Alice", "alice@example.com", "secret");
        MapsActivityHelper.myProfile.setDisplayEmail(AppTestSupport.context(), "alice@example.com");
        // The stored e-mail and password stand for the values an earlier successful sign-in would
        // have left.
        MapsActivityHelper.myProfile.setSavedPassword(AppTestSupport.context(), "secret");

        // The first start makes the one-time silent account creation; the account exists already.
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class).setup();
        AppTestSupport.waitFor(() -> MapsActivityHelper.myProfile.isAttemptToSilentAccountCreationMade(AppTestSupport.context()));
        shadowOf(Looper.getMainLooper()).idle();
        // The first start only makes the silent account creation attempt; even with saved values
        // it must not finish yet.
        assertFalse(controller.get().isFinishing());

        // Taking the activity through a restart reaches the automatic sign-in with the saved
        // values, after which it finishes and the saved session key matches the profile's.
        controller.pause().stop().restart().start().resume();
        AppTestSupport.waitFor(controller.get()::isFinishing);
        assertTrue(MapsActivityHelper.myProfile.backedSessionValid());
        assertEquals(MapsActivityHelper.myProfile.getBackendSessionKey(), signinValues().getString("LOGGED_SESSION_KEY", ""));
    }

    @Test
    public void phoneWithoutAnIdWarnsAndStillSignsIn() throws Exception {
        account("Alice", "alice@example.com", "secret");
        // Clearing ANDROID_ID makes the device id unavailable; sign-in must still finish and leave
        // a valid session, with a dialog titled "Cannot determine device UID".
        android.provider.Settings.Secure.putString(AppTestSupport.context().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, null);
        SignInActivity activity = signIn("alice@example.com", "secret");
        activity.findViewById(R.id.btnSignIn).performClick();
        AppTestSupport.waitFor(activity::isFinishing);
        assertEquals("Cannot determine device UID", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(MapsActivityHelper.myProfile.backedSessionValid());
    }

    @Test
    public void passwordResetSendsTheResetCode() throws Exception {
        account("Alice", "alice@example.com", "secret");
        SignInActivity activity = signIn("not-an-email", "");
        activity.findViewById(R.id.txtPasswordReset).performClick();
        // A malformed e-mail is refused without waiting, and the empty password does not block a
        // reset.
        assertEquals(activity.getString(R.string.text_passreset_failed), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.input_email)).setText("alice@example.com");
        activity.findViewById(R.id.txtPasswordReset).performClick();
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.btnSignIn).isEnabled());
        assertEquals(activity.getString(R.string.password_reset_sent, "alice@example.com"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The reset code is read after the request, to check later that a failed reset for another
        // address sends Alice nothing new.
        String resetCode = AppTestSupport.lastCode("alice@example.com");

        ((EditText) activity.findViewById(R.id.input_email)).setText("nobody@example.com");
        activity.findViewById(R.id.txtPasswordReset).performClick();
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.btnSignIn).isEnabled()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("No account for nobody@example.com"));
        assertEquals(resetCode, AppTestSupport.lastCode("alice@example.com"));
    }

    @Test
    public void facebookSignInFromTheMapLoadsFriendsFillsTheHeaderOnTheNextStartAndSignOutForgetsIt() throws Exception {
        MapsActivityTest.friend("Bob Builder", "bob@example.com", 52.23, 21.01);
        MapsActivityTest.me("Carol", "carol@example.com", "bob@example.com");
        signinValues().edit().clear().commit();
        MapsActivityHelper.myProfile.resetToMysteryPerson(null);
        ActivityController<MapsActivity> maps = Robolectric.buildActivity(MapsActivity.class).setup();
        // The map is expected to start SignInActivity for result after the preferences and profile
        // were cleared.
        ShadowActivity.IntentForResult started = MapsActivityTest.startedForResult(maps.get(), SignInActivity.class);
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, started.intent).setup().get();

        activity.findViewById(R.id.btnSignInFacebook).performClick();
        AppTestSupport.answerScreen(activity, FacebookStandInActivity.LOGIN, true);
        // Answering the login screen with true and no account ends in the failure toast and leaves
        // the sign-in screen open.
        assertEquals(activity.getString(R.string.text_login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btnSignInFacebook).performClick();
        AppTestSupport.answerScreen(activity, FacebookStandInActivity.LOGIN, false, "carol@example.com", "Carol");
        AppTestSupport.waitFor(activity::isFinishing);
        assertEquals("carol@example.com", signinValues().getString("displayEmail", ""));
        // A Facebook sign-in stores the e-mail and display name from the login answer, not from
        // the input fields.
        assertEquals("Carol", signinValues().getString("displayName", ""));
        shadowOf(maps.get()).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        AppTestSupport.waitFor(() -> MapsActivityHelper.mAllFriendsMarkers.values().stream()
                .anyMatch(friend -> "bob@example.com".equals(friend.user_email)));

        // Opened again (a new process: the profile starts as nobody), the map signs the Facebook
        // token in to Firebase, whose user fills the drawer header.
        MapsActivityHelper.myProfile.resetToMysteryPerson(null);
        // Resetting the profile before launching the map again makes it behave as a new process
        // that still holds the Facebook token.
        MapsActivity again = MapsActivityTest.launch();
        AppTestSupport.waitFor(() -> "Carol".equals(((TextView) again.findViewById(R.id.name)).getText().toString()));
        assertEquals("carol@example.com", ((TextView) again.findViewById(R.id.website)).getText().toString());
        // "Authentication failed." would mean the Firebase sign-in with the Facebook token was
        // refused.
        assertNotEquals("Authentication failed.", ShadowToast.getTextOfLatestToast());

        // sign-out offers login/password and Facebook
        MapsActivityTest.drawer(maps.get(), R.id.nav_general_signout);
        // Item 1 of the sign-out dialog is the Facebook choice; it must clear the Facebook token,
        // the Firebase user and the backend session.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(MapsActivityHelper.myProfile.backedSessionValid());
        // The default "x" makes the check pass only when the key is present and stored as "", not
        // when it is missing.
        assertEquals("", signinValues().getString("LOGGED_SESSION_KEY", "x"));
        // After sign-out the map asks for a sign-in again with the same request code 9022.
        assertEquals(9022, MapsActivityTest.startedForResult(maps.get(), SignInActivity.class).requestCode);
    }

    @Test
    public void googleSignInSignsInAgainOnTheNextStartAndGoogleSignOutForgetsTheAccount() throws Exception {
        SignInActivity activity = signIn("", "");
        // On Google's sign-in screen the user first types no e-mail: that sign-in failed.
        activity.findViewById(R.id.btnSignInGooglePlus).performClick();
        // Request code 9001 identifies the Google sign-in screen; an answer with an empty e-mail
        // is treated as a failed sign-in.
        AppTestSupport.answerScreen(activity, 9001, false, "", "");
        // The failure toast joins the login failure text and the communication error text with a
        // ".".
        assertEquals(activity.getString(R.string.text_login_failed) + "." + activity.getString(R.string.unknown_comminication_error),
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btnSignInGooglePlus).performClick();
        AppTestSupport.answerScreen(activity, 9001, false, "dave@example.com", "Dave");
        AppTestSupport.waitFor(activity::isFinishing);
        assertEquals("dave@example.com", signinValues().getString("displayEmail", ""));
        assertEquals("Dave", signinValues().getString("displayName", ""));
        assertTrue(MapsActivityHelper.myProfile.backedSessionValid());

        // The next start of the app (a new process): Google's silent sign-in makes him a Google user again.
        MapsActivityHelper.myProfile.signedInByGooglePlus = false;
        MapsActivity maps = MapsActivityTest.launch();
        AppTestSupport.waitFor(() -> MapsActivityHelper.myProfile.signedInByGooglePlus);

        // Drawer sign-out offers login/password and Google; he leaves Google.
        MapsActivityTest.drawer(maps, R.id.nav_general_signout);
        // Item 1 here is the Google choice; its sign-out is confirmed by the toast, after which
        // the session is invalid and the map asks for sign-in again.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppTestSupport.waitFor(() -> maps.getString(R.string.googleplus_signout_message).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(MapsActivityHelper.myProfile.backedSessionValid());
        assertEquals(9022, MapsActivityTest.startedForResult(maps, SignInActivity.class).requestCode);

        // Google no longer signs him in silently on the sign-in screen.
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class).setup();
        AppTestSupport.waitFor(() -> MapsActivityHelper.myProfile.isAttemptToSilentAccountCreationMade(AppTestSupport.context()));
        // Unlike the saved-values test, the restart must not sign in through Google, because
        // sign-out made Google forget the account.
        controller.pause().stop().restart().start().resume();
        assertFalse(MapsActivityHelper.myProfile.signedInByGooglePlus);
        assertFalse(controller.get().isFinishing());
    }
}
