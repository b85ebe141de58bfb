package pl.tormedor.myfrap2.activity;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.tormedor.myfrap2.AppTestSupport;
import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsCache;
import pl.tormedor.myfrap2.common.PersonToImport;
import pl.tormedor.myfrap2.common.RegisterAction;
import pl.tormedor.myfrap2.common.RegisterResult;
import pl.tormedor.myfrap2.http.HttpConnectionResult;
import pl.tormedor.myfrap2.http.HttpHelper;
import pl.tormedor.myfrap2.http.MatchContactsTask;
import pl.tormedor.myfrap2.http.RequestTask;

/**
 * What the list-screen tests share: accounts and relations made through the app's own tasks, the
 * map's friend load as MapsActivity stores it, and reading rows of a RecyclerView.
 */
final class ListScreensSupport {
    static final String PASSWORD = "secret";

    static Context ctx() {
        return AppTestSupport.context();
    }

    static String uid() {
        return LocalConfiguration.getUniqueDeviceUID(ctx().getContentResolver(), ctx());
    }

    /** Fresh backend, empty map state; nobody signed in. */
    static void fresh() throws Exception {
        AppTestSupport.freshBackendAndPhone();
        MapsActivityHelper.mAllFriendsMarkers.clear();
        MapsActivityHelper.myProfile.resetToMysteryPerson(null);
    }

    /** A new account, signed in on this phone (its session is the one requests go with). */
    static RegisterResult account(String name, String email) throws Exception {
        return AppTestSupport.signedIn(name, email, PASSWORD);
    }

    /** Signs in again with e-mail and password, as SignInActivity does. */
    static void signInAs(String email) throws Exception {
        RegisterResult r = AppTestSupport.register(RegisterAction.DO_LOGIN, "", email, PASSWORD, "");
        assertTrue(r.Message, r.Success);
        MapsActivityHelper.myProfile.ProcessLoginOk(ctx(), r);
    }

    /** The signed-in user adds contacts by e-mail (MatchContactsTask, as contacts sync and invites do). */
    static void adds(String... emails) throws Exception {
        List<PersonToImport> list = new ArrayList<>();
        for (String e : emails) list.add(new PersonToImport("", e, ""));
        SharedPreferences p = ctx().getSharedPreferences("last_signin_values", Context.MODE_PRIVATE);
        new MatchContactsTask(null, null, p.getString("displayName", ""), p.getString("displayEmail", ""), uid(), list).execute().get();
    }

    /** The signed-in user's phone reports a fix (RequestTask, as HttpHelper.processMyNewPositionUpdate builds it). */
    static void reportsPosition(double lat, double lon, float accuracy, long when) throws Exception {
        SharedPreferences p = ctx().getSharedPreferences("last_signin_values", Context.MODE_PRIVATE);
        assertTrue(new RequestTask(null, p.getString("displayName", ""), p.getString("displayEmail", ""), "",
                lat, lon, accuracy, 0f, 0d, "gps", when, uid()).execute().get());
    }

    /** A PUT through the app's HTTPS path (the backend's own and /stub/ paths). */
    static JSONObject put(String path, JSONObject body) throws Exception {
        HttpConnectionResult r = HttpHelper.openHttpsConnection(LocalConfiguration.SAFE_SERVICE_URL + path, body, 12000);
        return new JSONObject(HttpHelper.readFromHttpStandardOutput(r.is));
    }

    /**
     * The map's friend load: GET /registerdevice as InitialFriendsRequestTask sends it, each friend
     * stored as MapsActivity's position receiver stores a new one (markers map and friends cache).
     */
    static List<MyFriend> mapLoadsFriends() throws Exception {
        JSONArray hits = pl.tormedor.myfrap2.BackendReplacement.get("/registerdevice/" + uid() + "?getconfig=1").getJSONArray("hits");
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

    /** Presses a button of the latest AlertDialog and lets the click's message run. */
    static void press(int which) {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Picks the item with that id in the latest icon context menu (IconContextMenu and its subclasses). */
    static void choose(int itemId) {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListAdapter items = d.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (((android.view.MenuItem) items.getItem(i)).getItemId() == itemId) {
                org.robolectric.Shadows.shadowOf(d).clickOnItem(i);
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no menu item " + itemId);
    }

    /** The message of the latest AlertDialog. */
    static String lastMessage() {
        return org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Lays the list out and returns its row views. */
    static List<View> rows(ViewGroup list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** The row whose text views include the given text. */
    static View row(RecyclerView list, String text) {
        for (View r : rows(list)) if (contains(r, text)) return r;
        throw new AssertionError("no row with " + text);
    }

    private static boolean contains(View v, String text) {
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (contains(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private ListScreensSupport() {
    }
}
