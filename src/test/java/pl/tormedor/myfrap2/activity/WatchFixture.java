package pl.tormedor.myfrap2.activity;

import static org.robolectric.Shadows.shadowOf;
import static pl.tormedor.myfrap2.AppTestSupport.context;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import java.util.Collections;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import pl.tormedor.myfrap2.AppTestSupport;
import pl.tormedor.myfrap2.BackendReplacement;
import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsCache;
import pl.tormedor.myfrap2.common.PersonToImport;
import pl.tormedor.myfrap2.http.HttpConnectionResult;
import pl.tormedor.myfrap2.http.HttpHelper;
import pl.tormedor.myfrap2.http.MatchContactsTask;

/** A signed-in parent and watches as the app knows them after set-up; the watch side read back from the backend. */
final class WatchFixture {
    static final String PARENT = "parent@example.com";
    static final String IMEI = "358000000000001";
    static final String WATCH = IMEI + "@devices.tracker.example";

    static String uid() {
        return LocalConfiguration.getUniqueDeviceUID(context().getContentResolver(), context());
    }

    static JSONObject put(String path, JSONObject body) throws Exception {
        HttpConnectionResult r = HttpHelper.openHttpsConnection(LocalConfiguration.SAFE_SERVICE_URL + path, body, HttpHelper.DEFAULT_READ_TIMEOUT);
        return new JSONObject(HttpHelper.readFromHttpStandardOutput(r.is));
    }

    /** Fresh backend, the parent signed in, no cached friends and an empty map. */
    static void parentSignedIn() throws Exception {
        AppTestSupport.freshBackendAndPhone();
        context().deleteDatabase("friendscache.db");
        MapsActivityHelper.mAllFriendsMarkers.clear();
        AppTestSupport.signedIn("Parent", PARENT, "secret1");
    }

    /**
     * The watch reports a position, the parent adds it by its ID (MatchContactsTask) and the cache
     * holds its number and password, as RegisterNewDeviceService leaves them.
     */
    static void addWatch(String imei, String phone) throws Exception {
        String email = imei + "@devices.tracker.example";
        put("/stub/watchreport?email=" + email, new JSONObject().put("lat", 52.2297).put("lon", 21.0122)
                .put("accuracy", 40).put("loc_provider", "gsm").put("battery_level", 80));
        new MatchContactsTask(null, null, "Parent", PARENT, uid(), Collections.singletonList(new PersonToImport("", email, ""))).execute().get();
        MyFriend watch = new MyFriend(false);
        watch.user_email = email;
        watch.user_name = "Kid " + imei.substring(imei.length() - 1);
        watch.phone_number = phone;
        watch.devicePassword = "123456";
        new MyFriendsCache(context()).updateCacheByEmail(context(), watch);
    }

    /** The parent with one watch, on the map. */
    static MyFriend watchOnMap() throws Exception {
        parentSignedIn();
        addWatch(IMEI, "600100200");
        loadMap();
        return MapsActivityHelper.findMyFriendByNumberOrEmail(WATCH);
    }

    /** What MapsActivity does with GET /registerdevice: each friend merged into its cached record and put on the map. */
    static void loadMap() throws Exception {
        MyFriendsCache cache = new MyFriendsCache(context());
        JSONArray hits = BackendReplacement.get("/registerdevice/" + uid() + "?getconfig=1").getJSONArray("hits");
        for (int i = 0; i < hits.length(); i++) {
            MyFriend friend = MyFriend.fromJson(hits.getJSONObject(i), true, false);
            MyFriend cached = cache.getDisplayNameAndProfileUrl(friend.user_email);
            if (cached != null) {
                friend.user_name = cached.user_name;
                cached.updateByNewData(friend, false, false);
                friend = cached;
            }
            MapsActivityHelper.mAllFriendsMarkers.put(friend.uniqueStirngKey(), friend);
        }
    }

    /** The device menu, opened for a friend as the map opens it. */
    static DeviceContextMenuDialog menuFor(MyFriend friend) {
        Intent intent = new Intent(context(), DeviceContextMenuDialog.class);
        friend.toIntent(intent, false);
        return Robolectric.buildActivity(DeviceContextMenuDialog.class, intent).setup().get();
    }

    /** The frames the watch got, in order. */
    static JSONArray received(String watchEmail) throws Exception {
        return BackendReplacement.get("/stub/watchstate?email=" + watchEmail).getJSONArray("received");
    }

    /** The bodies of the frames the watch got, from the given one on, "A B". */
    static String bodies(String watchEmail, int from) throws Exception {
        JSONArray frames = received(watchEmail);
        StringBuilder bodies = new StringBuilder();
        for (int i = from; i < frames.length(); i++) {
            bodies.append(i > from ? " " : "").append(frames.getString(i).replaceAll("^\\[\\?\\?\\*[0-9]+\\*[0-9a-f]{4}\\*|\\]$", ""));
        }
        return bodies.toString();
    }

    /** The watch's settings as GET /registerdevice?getconfig=1 gives them back (null until sent). */
    static JSONObject config(String watchEmail) throws Exception {
        JSONArray hits = BackendReplacement.get("/registerdevice/" + uid() + "?getconfig=1").getJSONArray("hits");
        for (int i = 0; i < hits.length(); i++) {
            if (hits.getJSONObject(i).getString("user_email").equals(watchEmail)) {
                return hits.getJSONObject(i).optJSONObject("config_json");
            }
        }
        return null;
    }

    /** Waits for the watch's settings to be sent (DeviceConfigurationSendToServerTask runs in the background). */
    static JSONObject configWhen(String watchEmail, Predicate<JSONObject> condition) throws Exception {
        AppTestSupport.waitFor(() -> {
            try {
                JSONObject config = config(watchEmail);
                return config != null && condition.test(config);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return config(watchEmail);
    }

    /** Waits until the parent's friends on the backend include the e-mail. */
    static void waitForFriend(String email) throws Exception {
        AppTestSupport.waitFor(() -> {
            try {
                return BackendReplacement.get("/registerdevice/" + uid()).toString().contains(email);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The message of the dialog shown last (platform or AppCompat alert); null for other dialogs. */
    static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            return shadowOf((android.app.AlertDialog) dialog).getMessage().toString();
        }
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Waits for a dialog with this message (answers come back on background tasks). */
    static void waitForMessage(int message) throws Exception {
        AppTestSupport.waitFor(() -> context().getString(message).equals(shownMessage()));
    }

    static MyFriend cached(String watchEmail) {
        return new MyFriendsCache(context()).getDisplayNameAndProfileUrl(watchEmail);
    }

    private WatchFixture() {
    }
}
