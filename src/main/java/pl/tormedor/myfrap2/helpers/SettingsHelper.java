package pl.tormedor.myfrap2.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import pl.tormedor.myfrap2.common.MyCommandServiceTaskResult;

/**
 * Small values kept in SharedPreferences: "once in a while" timestamps, the private mode flag,
 * the one-time 10-day premium purchase and a watch response queued to be shown on the next
 * start.
 */
public class SettingsHelper {

    private static final String PREFS_USER_PREFERENCES = "user_local_preferences";
    private static final String PREFS_PRIVMODE_ENABLED = "priv_mode_enabled";
    private static final String KEY_PRIVMODE_ENABLED = "privmodeenabled";
    private static final String PREFS_PREMIUM_10D = "premium_10d";
    private static final String KEY_PREMIUM_10D_PURCHASED = "purchased";
    private static final String KEY_PREMIUM_10D_CONSUMED = "consumed";
    private static final String PREFS_MESSAGE_ON_STARTUP = "message_on_startup";
    private static final String KEY_MESSAGE_PRESENT = "present";
    private static final String KEY_MESSAGE_TAG = "tag";

    /**
     * Returns the time stored under prefix + "Timestamp" (the key RideWithMeNotificationWindow
     * writes), or 0 when it was never stored.
     */
    public static long readLastTimestamp(Context ctx, String prefix) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_USER_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getLong(prefix + "Timestamp", 0);
    }

    public static void storeLastTimestamp(Context ctx, String prefix) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS_USER_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putLong(prefix + "Timestamp", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * The same flag LocationListenerService reads; off unless it was switched on.
     */
    public static boolean isPrivateModeEnabled(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_PRIVMODE_ENABLED, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_PRIVMODE_ENABLED, false);
    }

    public static void setPrivateModeEnabled(Context ctx, boolean enabled) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS_PRIVMODE_ENABLED, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_PRIVMODE_ENABLED, enabled);
        editor.commit();
    }

    /**
     * Time of the last 10-day purchase, 0 when none was ever made.
     */
    public static long getPremium10Dpurchased(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_PREMIUM_10D, Context.MODE_PRIVATE);
        return prefs.getLong(KEY_PREMIUM_10D_PURCHASED, 0);
    }

    /**
     * Records the purchase time. While a stored purchase has not been consumed yet, finding the
     * same purchase again keeps its original time, so the 10 days are counted from the purchase.
     */
    public static void setPremium10Dpurchased(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_PREMIUM_10D, Context.MODE_PRIVATE);
        long purchased = prefs.getLong(KEY_PREMIUM_10D_PURCHASED, 0);
        boolean consumed = prefs.getBoolean(KEY_PREMIUM_10D_CONSUMED, false);
        if (purchased == 0 || consumed) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(KEY_PREMIUM_10D_PURCHASED, System.currentTimeMillis());
            editor.putBoolean(KEY_PREMIUM_10D_CONSUMED, false);
            editor.commit();
        }
    }

    /**
     * Marks the stored purchase as consumed; the time stays, so the 10 days run on.
     */
    public static void setPremium10Dconsumed(Context ctx) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS_PREMIUM_10D, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_PREMIUM_10D_CONSUMED, true);
        editor.commit();
    }

    /**
     * Keeps one watch response (the last one saved) with its message text until the next start.
     */
    public static void saveShowWatchOfflineMessageOnStartup(Context ctx, MyCommandServiceTaskResult res, String tag) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS_MESSAGE_ON_STARTUP, Context.MODE_PRIVATE).edit();
        res.toEditor(editor);
        editor.putString(KEY_MESSAGE_TAG, tag);
        editor.putBoolean(KEY_MESSAGE_PRESENT, true);
        editor.commit();
    }

    /**
     * Returns (response, message text), or null when nothing is queued.
     */
    public static Pair<MyCommandServiceTaskResult, String> getShowWatchOfflineMessageOnStartup(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_MESSAGE_ON_STARTUP, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(KEY_MESSAGE_PRESENT, false)) {
            return null;
        }
        return new Pair<>(MyCommandServiceTaskResult.fromSettings(prefs), prefs.getString(KEY_MESSAGE_TAG, ""));
    }

    public static void removeShowWatchOfflineMessageOnStartup(Context ctx) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS_MESSAGE_ON_STARTUP, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }
}
