/*
 * Holds app-wide constants: preference file and key names, service endpoints, broadcast action
 * strings and timing values in milliseconds, plus helpers that produce a device identifier.
 * getUniqueDeviceUID prefers a UID saved at last sign-in and otherwise derives one from
 * ANDROID_ID, reporting failure through a dialog and a null result.
 */
package pl.tormedor.myfrap2;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.provider.Settings;

public class LocalConfiguration {
	
	public static final String PREFS_HOWTOSTART = "howtostart_settings";
	public static final String PREFS_ENDOMONDO = "endomondo_settings";
	
	public static final String PREFS_LAST_SIGNIN_VALUES = "last_signin_values";
	public static final String PREFS_LAST_CONFIRMED_PHONE_NUMBER = "confirmed_phone_number";
	
	/**
	 * 10 * 60 * 60 * 1000 = 36,000,000 ms, that is ten hours.
	 */
	public static final long ENABLE_GPS_DIALOG_WAITTIME = 10 * 60 * 60 * 1000;
	
	public static final String PREFS_CONTACTS_SYNC_ENABLED = "contacts_sync_enabled";
	public static final String PREFS_DEVICE_HIDDENMODE_ENABLED = "devices_mode_enabled";
	public static final String PREFS_PRIVMODE_ENABLED = "priv_mode_enabled";
	public static final String PREFS_USER_PREFERENCES = "user_local_preferences";
	
	public static final String PREFS_GPLUS_IMPORTED_CONTACTS = "gplus_imported_contacts";
	
	public static final String SERVICE_URL = "service.app.example";
	
	public static final int SERVICE_PORT = 8001;
	public static final String SAFE_SERVICE_URL = "https://service.app.example:3001";
	
	public static final Integer DEFAULT_HEARTS_NUMBER = 5;
	
	public static final String BROADCAST_ACTION_CLEAR_THE_MAP = "action-clear-the-map-components";
	public static final String BROADCAST_ACTION_WATCH_REGISTRATION_MESSAGE = "service-action-watch-registration-message";
	public static final String BROADCAST_ACTION_WATCH_REGISTRATION_DIALOG_SHOW = "service-action-watch-registration-dialog-show";
	
	public static final String BROADCAST_ACTION_CHANGE_LOCATION_LISTENER_DELAY = "change-location-listener-delay";
	
	public static final String BROADCAST_ACTION_ACTIVITY_LOCATION_CHANGED = "activity-location-changed";
	
	/**
	 * Three location-listener delays from slowest to fastest: 120 s, 45 s and 7 s.
	 */
	public static final long CURRENT_LOCATION_LISTENER_DELAY0 = 120 * 1000;
	public static final long CURRENT_LOCATION_LISTENER_DELAY1 = 45 * 1000; 
	public static final long CURRENT_LOCATION_LISTENER_DELAY2 = 7 * 1000;
	
	/**
	 * Marker reload periods per operating mode: 180 s, 60 s and 15 s.
	 */
	public static final long OPERATING_MODE_MARKERS_RELOADER_MODE0 = 180 * 1000;
	public static final long OPERATING_MODE_MARKERS_RELOADER_MODE1 = 60 * 1000;
	public static final long OPERATING_MODE_MARKERS_RELOADER_MODE2 = 15 * 1000;
	
	/**
	 * Evaluated during class initialisation: calcServerDelay(120000) doubles it to 240,000 ms,
	 * four minutes.
	 */
	public static final long SERVER_REQUEST_DELAY0 = calcServerDelay(120 * 1000);
	
	public static long calcServerDelay(long value) {
		return value*2;
	}
	
	public static final String PREFS_MESSAGE_ON_STARTUP = "message_on_startup";
	
	public static final Integer VOICE_CHAT_LIMIT = 30;
	
	/**
	 * Not final, so any code can change this flag at runtime and every reader sees the shared
	 * value.
	 */
	public static boolean SHARING_DEVICE_CONFIGURATION = true;
	
	public static final int DEFAULT_HEADICON_W = 96;
	public static final int DEFAULT_HEADICON_H = 96;
	
	public static final int MIN_PHONE_NUMBER_LENGTH = 6;
	
	public static final int SEARCH_VIEW_ITEM_ICON_PADDING = 20;
	
	public static String getUniqueDeviceUIDWithoutControlSum(ContentResolver contentResolver, Context context) {
		// Returns the raw ANDROID_ID, without the saved sign-in value or the suffix added by
		// getUniqueDeviceUID.
		return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
	}
	
	public static String getUniqueDeviceUID(ContentResolver contentResolver, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_LAST_SIGNIN_VALUES, Context.MODE_PRIVATE);
        // A non-empty UID saved under LOGGED_DEVICE_UID wins; this method does not save the value
        // it derives, so each call without a saved UID computes it again.
        String loggedDeviceUIDFromPreferences = prefs.getString("LOGGED_DEVICE_UID", "");
        if (!loggedDeviceUIDFromPreferences.isEmpty()) {
        	return loggedDeviceUIDFromPreferences;
        }
		
		String android_id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID); 
		// On a null or empty ANDROID_ID a non-cancelable alert is shown and null is returned, so
		// callers must handle null and the context must be able to show a dialog, such as an
		// Activity.
		if (android_id == null || android_id.isEmpty()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle("Cannot determine device UID");
			alert
				.setMessage("Cannot determine device UID. MyFrap! service may not work properly.")
				.setCancelable(false)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});
			alert.create().show();
			return null;
		}
		// Otherwise a fixed eight-character suffix is appended to ANDROID_ID.
		return android_id+"AABBCCDD";
	}
	
	/**
	 * Public and non-final, so any caller can replace its entries; all but the first start with a
	 * dot.
	 */
	public static String[] AllowedSSLHostSuffixes = {
		"app.example",
		".app.example",
		".vendor.example",
		".google.com",
		".facebook.com",
		".fbsbx.com",
		".accountkit.com",
		".fbcdn.net",
		".googleapis.com",
		".gstatic.com",
		".googleusercontent.com",
		".crashlytics.com"
	};
}
