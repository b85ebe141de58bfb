/*
 * Tests the sign-up screen as the sign-in screen opens it, checking the form rules, the
 * activation-code step and what a successful registration saves. Each test builds the sign-in
 * activity, types an email, clicks the create-account link and builds the sign-up activity from
 * the intent that click started, so the email travels through that intent. Requests run
 * asynchronously, so the tests wait for the button to be re-enabled or for a layout to appear
 * before they assert. The profile in MapsActivityHelper is static and shared, so it is reset
 * before each test and again mid-test before a step that must start signed out.
 */
package pl.tormedor.myfrap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.tormedor.myfrap2.common.MapsActivityHelper;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from the backend and phone state this helper prepares, so accounts and
        // preferences from one test do not reach the next.
        AppTestSupport.freshBackendAndPhone();
        MapsActivityHelper.myProfile.resetToMysteryPerson(null);
    }

    /**
     * Kept so the sign-up result can be delivered back to this same sign-in instance at the end of
     * a test.
     */
    private SignInActivity signIn;
    /**
     * The intent the sign-in screen started; it is reused to deliver the result back to the
     * sign-in screen.
     */
    private Intent signUpIntent;

    /** The sign-up screen opened as the sign-in screen opens it (txtCreateAccount). */
    private SignUpActivity openFromSignIn(String typedEmail) {
        signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.input_email)).setText(typedEmail);
        signIn.findViewById(R.id.txtCreateAccount).performClick();
        // Robolectric records started activities instead of launching them, so the next started
        // intent is taken and checked to target SignUpActivity.
        signUpIntent = shadowOf(signIn).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), signUpIntent.getComponent().getClassName());
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, signUpIntent).setup().get();
        // Confirms the typed email was carried over through the intent into the sign-up form.
        assertEquals(typedEmail, ((EditText) signUp.findViewById(R.id.input_email)).getText().toString());
        return signUp;
    }

    /**
     * Sets all four form fields at once; each call overwrites every field, so consecutive calls in
     * one test never keep stale input.
     */
    private static void fill(Activity activity, String name, String email, String password, String repeat) {
        ((EditText) activity.findViewById(R.id.input_name)).setText(name);
        ((EditText) activity.findViewById(R.id.input_email)).setText(email);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        ((EditText) activity.findViewById(R.id.input_reEnterPassword)).setText(repeat);
    }

    /**
     * Reads the message of the most recent AlertDialog, which is how this screen reports the
     * server's answers.
     */
    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void signUpWithTheActivationCodeSignsIn() throws Exception {
        SignUpActivity activity = openFromSignIn("erin@example.com");
        fill(activity, "Erin", "erin@example.com", "pass1234", "pass1234");
        activity.findViewById(R.id.btnSignUp).performClick();

        // The first click registers the account; the activation-code field only becomes visible
        // once the server has answered.
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.txtActivationCodeLayout).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.verification_code_sent, "erin@example.com"), latestMessage());
        // The button stays enabled so the same button can submit the activation code.
        assertTrue(activity.findViewById(R.id.btnSignUp).isEnabled());

        ((EditText) activity.findViewById(R.id.txtActivationCode)).setText(AppTestSupport.lastCode("erin@example.com"));
        // The second click, with the code from the verification message filled in, completes the
        // registration.
        activity.findViewById(R.id.btnSignUp).performClick();
        // The screen finishes itself on success, so the test waits for that before reading the
        // result.
        AppTestSupport.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // A successful sign-up stores the name, email, password and session key under
        // "last_signin_values", the same values a later sign-in reads.
        SharedPreferences prefs = AppTestSupport.context().getSharedPreferences("last_signin_values", Context.MODE_PRIVATE);
        assertEquals("Erin", prefs.getString("displayName", ""));
        assertEquals("erin@example.com", prefs.getString("displayEmail", ""));
        assertEquals("pass1234", prefs.getString("savedPassword", ""));
        assertNotEquals("", prefs.getString("LOGGED_SESSION_KEY", ""));
        assertTrue(MapsActivityHelper.myProfile.backedSessionValid());
        // the sign-in screen that opened it closes too, back to the map
        shadowOf(signIn).receiveResult(signUpIntent, Activity.RESULT_OK, null);
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void formChecksStopTheRequest() throws Exception {
        // An empty email is passed, so the form starts blank.
        SignUpActivity activity = openFromSignIn("");
        EditText name = activity.findViewById(R.id.input_name);
        EditText email = activity.findViewById(R.id.input_email);
        EditText password = activity.findViewById(R.id.input_password);
        EditText repeat = activity.findViewById(R.id.input_reEnterPassword);

        // Every field is invalid here: a two-letter name, an email without a domain and a
        // three-character password, so all four fields get an error and no request is sent.
        fill(activity, "Al", "erin@", "abc", "abc");
        activity.findViewById(R.id.btnSignUp).performClick();
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        assertNotNull(name.getError());
        assertNotNull(email.getError());
        assertNotNull(password.getError());
        assertNotNull(repeat.getError());

        // A three-letter name and a full email pass, but an 11-character password is rejected, so
        // the accepted length tops out at 10.
        fill(activity, "Ala", "erin@example.com", "abcdefghijk", "abcdefghijk");
        activity.findViewById(R.id.btnSignUp).performClick();
        assertNull(name.getError());
        assertNull(email.getError());
        assertNotNull(password.getError());

        // The repeat differs only in the case of its last letter, so the comparison is
        // case-sensitive; the button stays enabled because nothing was sent.
        fill(activity, "Ala", "erin@example.com", "abcdefghij", "abcdefghiJ");
        activity.findViewById(R.id.btnSignUp).performClick();
        assertNull(password.getError());
        assertNotNull(repeat.getError());
        assertTrue(activity.findViewById(R.id.btnSignUp).isEnabled());
        // No password was saved, which shows the failed checks never reached the server.
        assertFalse(AppTestSupport.context().getSharedPreferences("last_signin_values", Context.MODE_PRIVATE).contains("savedPassword"));

        // A four-character password is accepted, so valid lengths run from 4 to 10; the button is
        // disabled while the request is in flight and enabled again once it is answered.
        fill(activity, "Ala", "erin@example.com", "abcd", "abcd");
        activity.findViewById(R.id.btnSignUp).performClick();
        assertFalse(activity.findViewById(R.id.btnSignUp).isEnabled());
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.btnSignUp).isEnabled());
        assertEquals(activity.getString(R.string.verification_code_sent, "erin@example.com"), latestMessage());
    }

    @Test
    public void alreadyRegisteredOffersSignIn() throws Exception {
        // Registers and signs in Erin first, so the later sign-up with the same email hits an
        // existing account.
        AppTestSupport.signedIn("Erin", "erin@example.com", "pass1234");
        SignUpActivity activity = openFromSignIn("erin@example.com");
        fill(activity, "Erin", "erin@example.com", "pass1234", "pass1234");
        activity.findViewById(R.id.btnSignUp).performClick();
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.btnSignUp).isEnabled());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.already_registered_sign_in), shadowOf(dialog).getMessage().toString());
        // The positive button offers to sign in instead; the main looper is idled so the click's
        // posted work runs before the started intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        SignInActivity signInAgain = Robolectric.buildActivity(SignInActivity.class, signIn).create().get(); // onStart would sign in with the saved values
        // The sign-in screen receives the email and password typed into the sign-up form.
        assertEquals("erin@example.com", ((EditText) signInAgain.findViewById(R.id.input_email)).getText().toString());
        assertEquals("pass1234", ((EditText) signInAgain.findViewById(R.id.input_password)).getText().toString());

        // A wrong activation code: the server's message is shown and nothing is signed in.
        MapsActivityHelper.myProfile.resetToMysteryPerson(null);
        // Shows the activation-code field directly, without a new registration request.
        activity.findViewById(R.id.txtHaveActivationCodeAlready).performClick();
        ((EditText) activity.findViewById(R.id.txtActivationCode)).setText("000000x");
        activity.findViewById(R.id.btnSignUp).performClick();
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.btnSignUp).isEnabled());
        // A wrong code shows the generic error text followed by the server's own message, and no
        // session is created.
        assertEquals(activity.getString(R.string.unknown_error_try_again) + "Wrong activation code", latestMessage());
        assertFalse(MapsActivityHelper.myProfile.backedSessionValid());
    }
}
