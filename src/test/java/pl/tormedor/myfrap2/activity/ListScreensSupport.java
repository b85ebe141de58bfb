package pl.tormedor.myfrap2.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.tormedor.myfrap2.AppTestSupport;
import pl.tormedor.myfrap2.BackendReplacement;
import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsCache;
import pl.tormedor.myfrap2.common.PersonToImport;
import pl.tormedor.myfrap2.common.RegisterAction;
import pl.tormedor.myfrap2.common.RegisterResult;
import pl.tormedor.myfrap2.http.HttpHelper;
import pl.tormedor.myfrap2.http.MatchContactsTask;
import pl.tormedor.myfrap2.http.RequestTask;

/** Shared by the list-screen tests: accounts and relations made by the app's own tasks, the map's friend load, dialogs and rows. */
final class ListScreensSupport {

    static Context ctx() {
        return AppTestSupport.context();
    }

    static String uid() {
        return LocalConfiguration.getUniqueDeviceUID(ctx().getContentResolver(), ctx());
    }

    static SharedPreferences signIn() {
        return ctx().getSharedPreferences("last_signin_values", Context.MODE_PRIVATE);
    }

    /** A new account, signed in on this phone. */
    static void account(String name, String email) throws Exception {
        AppTestSupport.signedIn(name, email, "secret");
    }

    static void signInAs(String email) throws Exception {
        RegisterResult r = AppTestSupport.register(RegisterAction.DO_LOGIN, "", email, "secret", "");
        assertTrue(r.Message, r.Success);
        MapsActivityHelper.myProfile.ProcessLoginOk(ctx(), r);
    }

    /** The signed-in user adds contacts by e-mail (MatchContactsTask, as contacts sync and invites do). */
    static void adds(String... emails) throws Exception {
        List<PersonToImport> list = new ArrayList<>();
        for (String e : emails) list.add(new PersonToImport("", e, ""));
        new MatchContactsTask(null, null, signIn().getString("displayName", ""), signIn().getString("displayEmail", ""), uid(), list).execute().get();
    }

    /** The signed-in user's phone reports a fix, as HttpHelper.processMyNewPositionUpdate sends it. */
    static void reportsPosition(double lat, double lon, float accuracy, long when) throws Exception {
        assertTrue(new RequestTask(null, signIn().getString("displayName", ""), signIn().getString("displayEmail", ""), "",
                lat, lon, accuracy, 0f, 0d, "gps", when, uid()).execute().get());
    }

    /** A PUT through the app's HTTPS path (backend and /stub/ paths). */
    static JSONObject put(String path, JSONObject body) throws Exception {
        return new JSONObject(HttpHelper.readFromHttpStandardOutput(
                HttpHelper.openHttpsConnection(LocalConfiguration.SAFE_SERVICE_URL + path, body, 12000).is));
    }

    /** The map's friend load (GET /registerdevice), each friend kept as MapsActivity's position receiver keeps a new one. */
    static List<MyFriend> mapLoadsFriends() throws Exception {
        JSONArray hits = BackendReplacement.get("/registerdevice/" + uid() + "?getconfig=1").getJSONArray("hits");
        MyFriendsCache cache = new MyFriendsCache(ctx());
        List<MyFriend> friends = new ArrayList<>();
        for (int i = 0; i < hits.length(); i++) {
            MyFriend f = MyFriend.fromJson(hits.getJSONObject(i), true, false);
            MapsActivityHelper.mAllFriendsMarkers.put(f.uniqueStirngKey(), f);
            cache.updateCacheByEmail(ctx(), f);
            cache.updateOnMapFlag(ctx(), f, true);
            friends.add(f);
        }
        return friends;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the latest AlertDialog. */
    static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** Picks the item with that id in the latest IconContextMenu (or subclass). */
    static void choose(int itemId) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = d.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(d).clickOnItem(i);
                idle();
                return;
            }
        throw new AssertionError("no menu item " + itemId);
    }

    static String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Lays the view group out and returns its children (the rows of a list). */
    static List<View> rows(ViewGroup list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** The row showing that text. */
    static View row(ViewGroup list, String text) {
        for (View r : rows(list)) if (contains(r, text)) return r;
        throw new AssertionError("no row with " + text);
    }

    /** Opens a tabbed screen and drops and rebuilds its first tab's view before the tabs' requests run. */
    static <T extends FragmentActivity> T firstTabRebuiltWhileItsRequestRuns(Class<T> screen) {
        List<Runnable> requests = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(requests::add); // the tabs' requests wait for the swipes
        T a = Robolectric.buildActivity(screen).setup().get();
        ViewPager pager = a.findViewById(R.id.container);
        rows(pager); // the first two tabs are built and send their requests
        pager.setCurrentItem(2, false); // the first tab's view is dropped, then rebuilt before its reply
        pager.setCurrentItem(0, false);
        ShadowPausedAsyncTask.overrideExecutor(null);
        requests.forEach(Runnable::run);
        return a;
    }

    /** The page (tab) of a ViewPager activity for that user_email argument, once its list has loaded. */
    static View page(FragmentActivity a, String email) throws Exception {
        rows(a.findViewById(R.id.container)); // laying the pager out adds its pages
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (email.equals(f.getArguments().getString("user_email"))) {
                AppTestSupport.waitFor(() -> ((RecyclerView) f.getView().findViewById(R.id.main_recycler)).getAdapter() != null);
                return f.getView();
            }
        throw new AssertionError("no page for " + email);
    }

    private static boolean contains(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (contains(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private ListScreensSupport() {
    }
}
