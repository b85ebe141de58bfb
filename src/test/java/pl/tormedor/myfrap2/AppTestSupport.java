package pl.tormedor.myfrap2;

import android.app.Activity;
import android.content.Context;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.common.RegisterAction;
import pl.tormedor.myfrap2.common.RegisterResult;
import pl.tormedor.myfrap2.http.RegisterUserTask;

/** What tests share: the phone's id, and an account on the backend replacement made the app's way. */
public final class AppTestSupport {
    public static final String DEVICE_ID = "test-android-id";

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the backend replacement with empty state and gives the phone an ANDROID_ID (Robolectric
     * has none). Also drops what a previous test left in the process: the profile, markers and
     * premium flag the app keeps in statics, the Facebook and Firebase sign-in (FacebookHelper signs out), the
     * receivers earlier activities left registered in LocalBroadcastManager's instance (MapsActivity
     * unregisters them only when destroyed) and FileProvider's cached files folder (each test gets a new one).
     */
    public static void freshBackendAndPhone() throws Exception {
        BackendReplacement.start();
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        MapsActivityHelper.myProfile.resetToMysteryPerson(null);
        MapsActivityHelper.myProfile.location = null;
        MapsActivityHelper.mAllFriendsMarkers.clear();
        MapsActivityHelper.mClusterIndex.clear();
        MyApplication.setPremiumSubscriptionPurchased(false);
        FacebookHelper.signOutFacebook();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** One RegisterUserTask run, as SignInActivity and SignUpActivity start it. */
    public static RegisterResult register(RegisterAction action, String name, String email, String password, String code) throws Exception {
        String uid = LocalConfiguration.getUniqueDeviceUID(context().getContentResolver(), context());
        return new RegisterUserTask(name, email, password, "", code, uid, BuildConfig.VERSION_NAME, null, action).execute().get();
    }

    /** The activation code the backend replacement sent to that e-mail. */
    public static String lastCode(String email) throws Exception {
        return BackendReplacement.get("/stub/lastcode?email=" + Uri.encode(email)).getString("code");
    }

    /** Signs up (activation code included) and keeps the session as MyProfile does after "loginok". */
    public static RegisterResult signedIn(String name, String email, String password) throws Exception {
        register(RegisterAction.DO_REGISTER, name, email, password, "");
        RegisterResult result = register(RegisterAction.DO_LOGIN, name, email, password, lastCode(email));
        MapsActivityHelper.myProfile.ProcessLoginOk(context(), result);
        return result;
    }

    /**
     * Runs the main looper until the condition holds: AsyncTasks work on real threads and post their
     * results back to it. Fails after 20 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > until) throw new AssertionError("condition not met in 20 s");
            Thread.sleep(50);
        }
    }

    /**
     * The user answers a stand-in screen (stubs/android) that the activity opened for that request
     * code: types the values into its text fields in order and taps its button, or leaves with Back;
     * its result goes back to the activity. Returns the screen.
     */
    @SuppressWarnings("unchecked")
    public static Activity answerScreen(Activity activity, int requestCode, boolean back, String... typed) throws Exception {
        waitFor(() -> true);
        ShadowActivity.IntentForResult opened;
        do {
            opened = shadowOf(activity).getNextStartedActivityForResult();
        } while (opened.requestCode != requestCode);
        Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(opened.intent.getComponent().getClassName()), opened.intent).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0, field = 0; field < typed.length; i++)
            if (form.getChildAt(i) instanceof EditText) ((EditText) form.getChildAt(i)).setText(typed[field++]);
        if (back) screen.onBackPressed();
        else form.getChildAt(form.getChildCount() - 1).performClick();
        shadowOf(activity).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitFor(() -> true);
        return screen;
    }

    private AppTestSupport() {
    }
}
