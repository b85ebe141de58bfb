/*
 * Holds one contact shown on the map, which may be a person, a tracked device or a campaign, and
 * carries its position, device telemetry and device settings. Instances are built from a JSON
 * string or object (fromJson) or from Intent extras (fromIntent), and leave through the matching
 * toJson and toIntent writers. An existing instance absorbs a fresh copy through updateByNewData,
 * which keeps current values wherever the update carries nothing meaningful. The showLastGPS flag,
 * fixed at construction, makes the position, date, provider and accuracy getters prefer the last
 * GPS fix in gpsloc over the plain fields. As a ClusterItem it feeds map clustering through
 * getPosition, and the suggestion getters feed the search view.
 */
package pl.tormedor.myfrap2.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import br.com.mauker.materialsearchview.MaterialSearchView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.R;

public class MyFriend implements ClusterItem, MaterialSearchView.MaterialSearchViewSuggestionItem {
    /**
     * Broadcast action names shared with other components through Intents; nothing in this class
     * reads them.
     */
    public static final String BROADCAST_ACTION_DEVICE_CONTEXT_MENU_FILL_BTN_NAMES = "context-menu-fill-btn-names-event";
    public static final String BROADCAST_ACTION_DEVICE_SMS_RECEIVED = "device-sms-received";
    public static final String BROADCAST_ACTION_FRIEND_NEW_POS = "friend-new-pos-event";
    public static final String BROADCAST_ACTION_INVITE_CONTACT = "action-invite-single-contact";
    public static final String BROADCAST_ACTION_INVITE_DEVICE = "action-invite-device-by-id";
    public static final String BROADCAST_ACTION_MATCHED_NEW_FREINDS = "matched-new-friends-event";
    public static final String BROADCAST_ACTION_NEW_AUDIO_ARRIVED = "new-audio-arrived";
    public static final String BROADCAST_ACTION_NEW_IMAGE_ARRIVED = "new-image-arrived";
    public static final String BROADCAST_ACTION_REGISTER_DEVICE = "action-register-new-device";
    public static final String BROADCAST_ACTION_SIGNIN_GOOGLE_PLUS = "signin-google-plus-event";
    public static final String BROADCAST_ACTION_SYNCHRONIZE_CONTACTS = "synchronize-contacts-event";
    public static final String BROADCAST_ACTION_ZOOM_TO_LOCATION = "zoom-to-location-event";
    public static final String BROADCAST_GMAP_ACTION_EXECUTE = "gmap-action-event";
    public static final String BROADCAST_SHOW_MESSAGEBOX = "message-box-show-event";

    /**
     * Formats coordinates with up to four fraction digits; getFormattedGPSPositions sets CEILING
     * before each use, so 52.12341 prints as 52.1235 and -1.23456 as -1.2345.
     */
    static final DecimalFormat decimalFormatter = new DecimalFormat("#.####");
    /**
     * Integer formatter for accuracy; with the CEILING mode set in getAccuracyFormatted, 7.2
     * becomes "8".
     */
    static final DecimalFormat decimalFormatter0 = new DecimalFormat("#");

    /**
     * Shared formatter behind every timestamp string here; SimpleDateFormat renders in the
     * device's default time zone.
     */
    public static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static final Integer DEFAULT_WATCH_UPLOAD_TIME = 300;

    /**
     * Chosen in getContactType from the e-mail suffix alone, never stored.
     */
    public enum FriendContactType {
        PERSON,
        DEVICE,
        CAMPAIGN
    }

    /**
     * PedoUnknown means no pedometer data: updateByNewData, toIntent and toJson all skip it.
     * fromJson maps 1 to PedoEnabled and any other number to PedoDisabledOrNotMoving, while
     * fromIntent only ever sets PedoEnabled. PedoRequested is not assigned anywhere in this class.
     */
    public enum PedometerMode {
        PedoUnknown, PedoDisabledOrNotMoving, PedoEnabled, PedoRequested
    }

    /**
     * Set through activateCrModeFlag; only CrRUNNING can be reset to CrNONE by
     * validateCrModeStillActive.
     */
    public enum CrMode {
        CrNONE, CrPREPARING, CrRUNNING
    }

    /**
     * Raw reported position; getPosition returns it unless showLastGPS is on and gpsloc holds a
     * non-empty fix.
     */
    private LatLng latlon;

    public CampaignDef campaign;
    public LastGPSPosition gpsloc;
    public List<LatLng> gsmlocations;

    /**
     * Milliseconds of the last activateCrModeFlag call; 0 means the flag was never set, and
     * validateCrModeStillActive then never expires it.
     */
    public Long crModeActiveTimestamp = 0L;


    /**
     * Epoch milliseconds of the last report; fromJson skips it on partial updates and
     * updateByNewData only accepts values above 0.
     */
    public long reportdate;
    public long private_mode_date = 0;
    /**
     * Written only through setBitmap, so bitmapTimestamp moves with every change.
     */
    private Bitmap bitmap_ = null;
    public long heartbeat_date;

    /**
     * Stamped by setBitmap with the current time; nothing in this class reads it.
     */
    private long bitmapTimestamp = 0;
    public String fb_headicon = "";
    public String fb_background = "";
    public String user_name = "";
    public String user_email = "";
    /**
     * 0 stands for an unknown id; updateByNewData only replaces it with a positive id.
     */
    public Long user_id = new Long(0);
    /**
     * Stored as 0 or 1; fromJson accepts the JSON value either as an integer or as a boolean.
     */
    public int blocked = 0;

    /**
     * Null means not reported, so updateByNewData leaves the current value alone; the same holds
     * for removedfrommap.
     */
    public Boolean showonmap;
    public Boolean removedfrommap;

    public String phone_number;
    /**
     * Each Pair holds the name in first and the phone number in second, matching both fromJson and
     * toJson.
     */
    public List<Pair<String,String>> phonebook;
    public List<String> whitelist;
    public List<WatchDeviceParser.WatchDeviceBuzzer> alarms;
    public List<WatchDeviceParser.DisturbTime> dontdisturb;
    public WatchDeviceParser.DisturbTime sleeptime;
    public WatchDeviceParser.DisturbTime walktime;

    public Boolean smsAlertLowBat;
    public Boolean smsAlertSos;
    public Boolean smsAlertRemove;

    public boolean drawingDistanceTo;


    /**
     * Steps are kept private and read through getStepsAll, getSteps24 and their metre conversions.
     */
    private int steps = 0;
    private int steps24 = 0;
    public int sleepturns24 = 0;
    public PedometerMode pedometerMode = PedometerMode.PedoUnknown;
    public int battery_level = 0;
    public int heart_pulse = 0;
    /**
     * Null means not reported; toIntent and toJson write it only when set, and updateByNewData
     * lets even 0 overwrite.
     */
    public Integer paired;

    /**
     * Read through getAccuracy, which may substitute the GPS fix accuracy; getAccuracyFormatted
     * shows it in metres.
     */
    private Float accuracy;
    /**
     * Treated as metres per second by speedAsKmph.
     */
    public Float speed;
    public String sosNumber1;
    public String sosNumber2;
    public String sosNumber3;
    public String devicePassword;
    public String adminNumber1;
    public String adminNumber2;
    public Integer hearts;
    public Integer uploadTime;
    public Integer soundProfile;
    public Integer lang;
    public Integer timezoneHour;
    /**
     * Defaults to 0, unlike timezoneHour, so every new instance carries a non-null minute.
     */
    public Integer timezoneMin = 0;

    /**
     * Builds a fresh 96x96 drawable on every call, scaling either the stored bitmap or the decoded
     * default icon for the contact type and then cropping through
     * MyFriendsHelper.getCroppedBitmap. Nothing is cached, and the stored bitmap itself is left
     * untouched.
     */
    public Drawable generateDrawableForDialog(Context ctx) {
        BitmapDrawable bdSmallBMPCreated;

        if (bitmap_ == null) {
            Bitmap b1 = BitmapFactory.decodeResource(ctx.getResources(), this.getDefaultIconResource());

            Bitmap b2 = Bitmap.createScaledBitmap(b1, 96, 96, true);

            Bitmap outsideSmallBitmap = MyFriendsHelper.getCroppedBitmap(b2);

            bdSmallBMPCreated = new BitmapDrawable(ctx.getResources(), outsideSmallBitmap);
        } else {
            Bitmap b2 = Bitmap.createScaledBitmap(bitmap_, 96, 96, true);

            Bitmap outsideSmallBitmap = MyFriendsHelper.getCroppedBitmap(b2);

            bdSmallBMPCreated = new BitmapDrawable(ctx.getResources(), outsideSmallBitmap);
        }

        return bdSmallBMPCreated;
    }

    /**
     * Converts metres per second by dividing by 1000 and multiplying by 3600, so 5.0 becomes 18.0
     * km/h. Returns null for a missing, zero or negative speed, so callers can hide the value.
     */
    public Float speedAsKmph() {
        if (speed != null && speed > 0) {
            return (speed * 1.0f / 1000.0f * 3600.0f / 1.0f);
        }
        return null;
    }

    /**
     * Falls back to the local part of the e-mail when the name is null or empty: name "" and
     * "ann@host" give "ann". If the e-mail has no '@' or starts with one, the original null or
     * empty name is returned. user_email must be non-null on that path, since indexOf is called on
     * it.
     */
    public String generateTitle() {
        String title = this.user_name;

        if (title == null || title.isEmpty()) {
            int atIndex = user_email.indexOf('@');
            if (atIndex > 0) {
                title = user_email.substring(0, atIndex);
            }
        }

        return title;
    }

    /**
     * With a name the e-mail local part is appended in brackets, so "Ann" and "ann@host" give
     * "Ann(ann)"; without one it defers to generateTitle. indexOf is called on user_email in both
     * cases, so it is expected non-null.
     */
    public String generateNiceName() {
        String name = this.user_name;
        String niceName;

        if (name != null && !name.isEmpty()) {
            niceName = name;
            int atIndex = user_email.indexOf('@');
            if (atIndex > 0) {
                niceName = niceName + "(" + user_email.substring(0, atIndex) + ")";
            }
        } else {
            niceName = generateTitle();
        }

        return niceName;
    }


    /**
     * Goes through getAccuracy, so it honours showLastGPS. The rounding mode is set on the shared
     * formatter on every call, and an accuracy of 12.1 yields "13 m"; no accuracy yields an empty
     * string.
     */
    public String getAccuracyFormatted() {
        if (getAccuracy() != null) {
            decimalFormatter0.setRoundingMode(RoundingMode.CEILING);
            return decimalFormatter0.format(getAccuracy()) + " m";
        }

        return "";
    }

    public void loadWatchDefaultIcon(Context ctx) {
        if (this.fb_headicon != null) {
            if (this.fb_headicon.startsWith("resid://")) {
                if (this.bitmap_ == null) {
                    String resName = this.fb_headicon.substring(8);

                    Integer resId = ctx.getResources().getIdentifier(resName, "drawable", "pl.tormedor.myfrap2");

                    Bitmap srcBitmap = BitmapFactory.decodeResource(ctx.getResources(), resId);

                    this.setBitmap(srcBitmap);
                }
            }
        }

    }

    /**
     * Short relative age of the location date, which follows showLastGPS; an empty string when no
     * date is known.
     */
    public String bottomText(Context ctx) {
        if (getLocationDate() != null) {
            return GeoHelper.generateShortAgo(ctx, getLocationDate());
        }

        return "";
    }

    /**
     * Changes only the raw position; with showLastGPS on and a non-empty gpsloc, getPosition keeps
     * returning the GPS fix.
     */
    public void setLatlon(LatLng p) {
        latlon = p;
    }

    /**
     * Also moves a non-empty GPS fix, so getPosition reflects the new point whichever source it
     * reads.
     */
    public void setLatlonAndGpsLoc(LatLng p) {
        latlon = p;
        if (gpsloc != null && !gpsloc.isempty) {
            gpsloc.position = p;
        }
    }

    /**
     * The three suggestion getters give the search view the name, the e-mail and the stored
     * bitmap, which may be null.
     */
    public String getSuggestionText() {
        return user_name;
    }

    public String getSuggestionSubText() {
        return user_email;
    }

    public Bitmap getSuggestionIcon() {
        return bitmap_;
    }

    public String getSuggestionIconResource()
    {
        return fb_headicon;
    }

    /**
     * Null means no location date; fromJson skips it on partial updates.
     */
    private Long locationdate_;

    /**
     * Null defers to the contact-type default in isDrawingAccuracy.
     */
    private Boolean drawingAccuracy;

    /**
     * Compared against "gps" in isGPSPosition; null makes that method return false.
     */
    private String loc_provider;

    /**
     * Carried unchanged through intents and JSON; updateByNewData only accepts a non-empty value.
     */
    private String alarm;

    public void setDrawingAccuracy(boolean setval) {
        drawingAccuracy = setval;
    }

    /**
     * Same rule as the other location getters: with showLastGPS on and a non-empty gpsloc the
     * fix's date wins, otherwise the raw locationdate_ is returned, possibly null.
     */
    public Long getLocationDate() {
        if (showLastGPS) {
            if (gpsloc != null && !gpsloc.isempty) {
                return gpsloc.locationdate;
            }
        }

        return locationdate_;
    }

    public LatLng getPosition() {
        if (showLastGPS) {
            if (gpsloc != null && !gpsloc.isempty) {
                return gpsloc.position;
            }
        }
        return latlon;
    }

    /**
     * A null loc_provider returns false before the GPS fix is considered. Otherwise a non-empty
     * fix under showLastGPS counts as GPS; for example provider "network" with such a fix gives
     * true. Without one, only the literal provider "gps" does.
     */
    public boolean isGPSPosition() {
        if (loc_provider == null) {
            return false;
        }

        if (showLastGPS) {
            if (gpsloc != null && !gpsloc.isempty) {
                return true;
            }
        }

        return loc_provider.equals("gps");
    }

    /**
     * Reports "gps" whenever the GPS fix stands in for the raw position, keeping it consistent
     * with getPosition.
     */
    public String getLocProvider() {
        if (showLastGPS) {
            if (gpsloc != null && !gpsloc.isempty) {
                return "gps";
            }
        }

        return loc_provider;
    }

    /**
     * The GPS fix's accuracy is cast to float so both branches return a Float.
     */
    public Float getAccuracy() {
        if (showLastGPS) {
            if (gpsloc != null && !gpsloc.isempty) {
                return (float) gpsloc.accuracy;
            }
        }

        return accuracy;
    }

    /**
     * Set once by the constructors; every location getter branches on it.
     */
    public Boolean showLastGPS;

    /**
     * All other fields keep their initialisers; user_email stays "", so getContactType gives
     * PERSON until it is set.
     */
    public MyFriend(boolean showLastGps) {
        this.showLastGPS = showLastGps;
    }


    public MyFriend(String userName, String userEmail, boolean showLastGps) {


        user_name = userName;
        user_email = userEmail;
        this.showLastGPS = showLastGps;
    }

    /**
     * Every bitmap change goes through here so the timestamp is refreshed; passing null clears the
     * bitmap but still stamps the time.
     */
    public void setBitmap(Bitmap bmp) {
        bitmap_ = bmp;
        bitmapTimestamp = System.currentTimeMillis();
    }

    public Bitmap getBitmap() {
        return bitmap_;
    }

    public String toString() {
        return user_name + " (" + user_email + ")";
    }

    /**
     * An explicit setDrawingAccuracy value wins; otherwise devices draw their accuracy circle and
     * persons and campaigns do not.
     */
    public Boolean isDrawingAccuracy() {
        if (drawingAccuracy != null) {
            return drawingAccuracy;
        } else {
            if (this.getContactType() == FriendContactType.DEVICE) return true;
        }

        return false;
    }


    /**
     * Reads the extras written by toIntent. lat and lon are always read and default to 0.0, so
     * latlon is never null afterwards. Most other fields change only when their extra is present,
     * so the field initialisers survive otherwise. Phone book, SOS and admin numbers and the other
     * device settings are not read here, since toIntent does not write them.
     */
    public static MyFriend fromIntent(Intent src, boolean showLastGps) {


        MyFriend p = new MyFriend(showLastGps);

        p.user_id = src.getLongExtra("user_id", 0);
        p.reportdate = src.getLongExtra("reportdate", 0);
        double v1 = src.getDoubleExtra("lat", 0.0);
        double v2 = src.getDoubleExtra("lon", 0.0);
        p.latlon = new LatLng(v1, v2);

        if (src.hasExtra("private_mode_date"))
            p.private_mode_date = src.getLongExtra("private_mode_date", 0);

        if (src.hasExtra("fb_headicon")) {
            p.fb_headicon = src.getStringExtra("fb_headicon");
        }
        if (src.hasExtra("fb_background")) {
            p.fb_background = src.getStringExtra("fb_background");
        }
        if (src.hasExtra("user_name")) {
            p.user_name = src.getStringExtra("user_name");
        }
        if (src.hasExtra("user_email")) {
            p.user_email = src.getStringExtra("user_email");
        }
        if (src.hasExtra("heartbeat_date")) {
            p.heartbeat_date = src.getLongExtra("heartbeat_date", 0);
        }
        if (src.hasExtra("battery_level")) {
            p.battery_level = src.getIntExtra("battery_level", 0);
        }
        if (src.hasExtra("heart_pulse")) {
            p.heart_pulse = src.getIntExtra("heart_pulse", 0);
        }
        if (src.hasExtra("steps")) {
            p.steps = src.getIntExtra("steps", 0);
        }
        if (src.hasExtra("steps24")) {
            p.steps24 = src.getIntExtra("steps24", 0);
        }
        if (src.hasExtra("sleepturns24")) {
            p.sleepturns24 = src.getIntExtra("sleepturns24", 0);
        }
        if (src.hasExtra("paired")) {
            p.paired = src.getIntExtra("paired", 0);
        }
        if (src.hasExtra("loc_provider")) {
            p.loc_provider = src.getStringExtra("loc_provider");
        }
        if (src.hasExtra("locationdate")) {
            p.locationdate_ = src.getLongExtra("locationdate", 0);
        }
        if (src.hasExtra("alarm")) {
            p.alarm = src.getStringExtra("alarm");
        }
        if (src.hasExtra("accuracy")) {
            p.accuracy = src.getFloatExtra("accuracy", 0);
        }
        if (src.hasExtra("speed")) {
            p.speed = src.getFloatExtra("speed", 0);
        }
        if (src.hasExtra("hearts")) {
            p.hearts = src.getIntExtra("hearts", 0);
        }
        // Only a value of 1 changes the mode; any other value leaves PedoUnknown, unlike fromJson,
        // which maps it to PedoDisabledOrNotMoving.
        if (src.hasExtra("pedometer_active")) {
            int pedomActive = src.getIntExtra("pedometer_active", 0);

            if (pedomActive == 1) {
                p.pedometerMode = PedometerMode.PedoEnabled;
            }
        }
        // The bitmap travels as a Base64 string and is decoded back through MyFriendsHelper;
        // setBitmap also stamps its time.
        if (src.getExtras().containsKey("bitmap")) {
            Bitmap incomingBitmap = MyFriendsHelper.decodeBase64(src.getExtras().getString("bitmap"));

            p.setBitmap(incomingBitmap);
        }

        // Both helpers read extras under the given key prefix; a null result leaves the field
        // null.
        CampaignDef campaign = CampaignDef.fromIntent("campaign", src);
        if (campaign != null) {
            p.campaign = campaign;
        }

        LastGPSPosition gpsposition = LastGPSPosition.fromIntent("gpsloc", src);
        if (gpsposition != null) {
            p.gpsloc = gpsposition;
        }

        // Points are stored as a count plus indexed keys, for example count 2 with
        // gsmlocations_lat_0, gsmlocations_lon_0, gsmlocations_lat_1 and gsmlocations_lon_1. A
        // count of 0 leaves the list null.
        if (src.hasExtra("gsmlocationscount")) {
            int count = src.getIntExtra("gsmlocationscount", 0);

            if (count > 0) {
                p.gsmlocations = new ArrayList<LatLng>();
            }

            for (int i = 0; i < count; i++) {
                double lat = src.getDoubleExtra("gsmlocations_lat_" + i, Double.MAX_VALUE);
                double lon = src.getDoubleExtra("gsmlocations_lon_" + i, Double.MAX_VALUE);

                // Double.MAX_VALUE marks a missing extra, so a point whose latitude or longitude
                // is absent is skipped rather than stored.
                if (lat != Double.MAX_VALUE && lon != Double.MAX_VALUE) {
                    p.gsmlocations.add(new LatLng(lat, lon));
                }
            }
        }

        return p;
    }

    /**
     * Merges a freshly parsed copy into this instance field by field. Most fields are taken only
     * when the update carries something meaningful, meaning non-null, non-empty or positive, so a
     * sparse update cannot erase known values. Lists and nested objects are assigned by reference,
     * so both instances share them afterwards.
     */
    public void updateByNewData(MyFriend newDevice, boolean settingsOnly, boolean fillZerosAsWell) {
        // tu mozna napisac wspolna wersje logiki, ktora skleja nowosci z wersja obecna

        if (newDevice.user_id != null && newDevice.user_id.longValue() > 0) {
            // A null or zero id in the update means unknown, so the current id is kept.
            this.user_id = newDevice.user_id;
        }
        // Campaign, GPS fix, GSM points and map flags are replaced whenever present, even when
        // settingsOnly is set.
        if (newDevice.campaign != null) {
            this.campaign = newDevice.campaign;
        }

        if (newDevice.gpsloc != null) {
            this.gpsloc = newDevice.gpsloc;
        }

        if (newDevice.gsmlocations != null) {
            this.gsmlocations = newDevice.gsmlocations;
        }

        if (newDevice.showonmap != null) {
            this.showonmap = newDevice.showonmap;
        }

        if (newDevice.removedfrommap != null) {
            this.removedfrommap = newDevice.removedfrommap;
        }

        // With settingsOnly set, location, telemetry, icons and names keep their current values.
        // The id, campaign, gpsloc, map flags and the phone and settings merges below still run.
        if (!settingsOnly) {
            // stare warunki - zeby nie klepac wartosciami zerowymi
            if (newDevice.latlon != null) {
                // fromIntent always sets latlon, to (0, 0) when lat and lon extras were absent, so
                // merging an intent-built copy always replaces the position.
                this.latlon = newDevice.latlon;
            }

            if (newDevice.reportdate > 0) {
                this.reportdate = newDevice.reportdate;
            }

            if (newDevice.heartbeat_date > 0) {
                this.heartbeat_date = newDevice.heartbeat_date;
            }
            // Zero counts as no reading: an existing battery level of 80 stays 80 when the update
            // reports 0. The same rule covers pulse, steps and sleep turns.
            if (newDevice.battery_level > 0) {
                this.battery_level = newDevice.battery_level;
            }
            if (newDevice.heart_pulse > 0) {
                this.heart_pulse = newDevice.heart_pulse;
            }
            if (newDevice.steps > 0) {
                this.steps = newDevice.steps;
            }
            if (newDevice.steps24 > 0) {
                this.steps24 = newDevice.steps24;
            }
            if (newDevice.sleepturns24 > 0) {
                this.sleepturns24 = newDevice.sleepturns24;
            }
            // Only null is skipped here, so a reported 0 does overwrite.
            if (newDevice.paired != null) {
                this.paired = newDevice.paired;
            }
            if (newDevice.loc_provider != null && !newDevice.loc_provider.isEmpty()) {
                this.loc_provider = newDevice.loc_provider;
            }
            if (newDevice.locationdate_ != null && newDevice.locationdate_ > 0) {
                this.locationdate_ = newDevice.locationdate_;
            }
            if (newDevice.alarm != null && !newDevice.alarm.isEmpty()) {
                this.alarm = newDevice.alarm;
            }

            if (newDevice.accuracy != null) {
                this.accuracy = newDevice.accuracy;
            }

            if (newDevice.speed != null) {
                this.speed = newDevice.speed;
            }

            // An update without pedometer data keeps the current mode.
            if (newDevice.pedometerMode != PedometerMode.PedoUnknown) {
                this.pedometerMode = newDevice.pedometerMode;
            }

            // Goes through setBitmap so the bitmap timestamp follows the new image.
            if (newDevice.getBitmap() != null) {
                this.setBitmap(newDevice.getBitmap());
            }
            if (newDevice.fb_headicon != null && !newDevice.fb_headicon.isEmpty()) {
                this.fb_headicon = newDevice.fb_headicon;
            }
            if (newDevice.fb_background != null && !newDevice.fb_background.isEmpty()) {
                this.fb_background = newDevice.fb_background;
            }
            if (newDevice.user_name != null && !newDevice.user_name.isEmpty()) {
                this.user_name = newDevice.user_name;
            }
            if (newDevice.user_email != null && !newDevice.user_email.isEmpty()) {
                this.user_email = newDevice.user_email;
            }

        }


        // Phone and device settings merge regardless of settingsOnly. Null or empty strings and
        // lists never clear existing values, so an empty phone book in the update leaves the old
        // one in place.
        if (newDevice.phone_number != null && !newDevice.phone_number.isEmpty()) {
            this.phone_number = newDevice.phone_number;
        }

        if (newDevice.phonebook != null && !newDevice.phonebook.isEmpty()) {
            this.phonebook = newDevice.phonebook;
        }

        if (newDevice.alarms != null && !newDevice.alarms.isEmpty()) {
            this.alarms = newDevice.alarms;
        }

        if (newDevice.whitelist != null && !newDevice.whitelist.isEmpty()) {
            this.whitelist = newDevice.whitelist;
        }

        if (newDevice.dontdisturb != null && !newDevice.dontdisturb.isEmpty()) {
            this.dontdisturb = newDevice.dontdisturb;
        }

        if (newDevice.sleeptime != null) {
            this.sleeptime = newDevice.sleeptime;
        }

        if (newDevice.walktime != null) {
            this.walktime = newDevice.walktime;
        }

        if (newDevice.smsAlertLowBat != null) {
            this.smsAlertLowBat = newDevice.smsAlertLowBat;
        }

        if (newDevice.smsAlertSos != null) {
            this.smsAlertSos = newDevice.smsAlertSos;
        }

        if (newDevice.smsAlertRemove != null) {
            this.smsAlertRemove = newDevice.smsAlertRemove;
        }

        if (newDevice.sosNumber1 != null && !newDevice.sosNumber1.isEmpty()) {
            this.sosNumber1 = newDevice.sosNumber1;
        }

        if (newDevice.sosNumber2 != null && !newDevice.sosNumber2.isEmpty()) {
            this.sosNumber2 = newDevice.sosNumber2;
        }

        if (newDevice.sosNumber3 != null && !newDevice.sosNumber3.isEmpty()) {
            this.sosNumber3 = newDevice.sosNumber3;
        }

        if (newDevice.devicePassword != null && !newDevice.devicePassword.isEmpty()) {
            this.devicePassword = newDevice.devicePassword;
        }

        if (newDevice.adminNumber1 != null && !newDevice.adminNumber1.isEmpty()) {
            this.adminNumber1 = newDevice.adminNumber1;
        }

        if (newDevice.adminNumber2 != null && !newDevice.adminNumber2.isEmpty()) {
            this.adminNumber2 = newDevice.adminNumber2;
        }

        // hearts, lang and the time zone fields only skip null, so 0 is accepted; uploadTime and
        // soundProfile require a value above 0.
        if (newDevice.hearts != null) {
            this.hearts = newDevice.hearts;
        }

        if (newDevice.uploadTime != null && newDevice.uploadTime > 0) {
            this.uploadTime = newDevice.uploadTime;
        }

        if (newDevice.soundProfile != null && newDevice.soundProfile > 0) {
            this.soundProfile = newDevice.soundProfile;
        }

        if (newDevice.lang != null) {
            this.lang = newDevice.lang;
        }

        if (newDevice.timezoneHour != null) {
            this.timezoneHour = newDevice.timezoneHour;
        }

        // Every new instance starts with timezoneMin 0, so an update object that never set it
        // still replaces the current minute with 0.
        if (newDevice.timezoneMin != null) {
            this.timezoneMin = newDevice.timezoneMin;
        }


    }

    /**
     * Parses one contact from JSON. With partialUpdate set, report and heartbeat dates, provider,
     * location date, accuracy, speed and the GPS fix are skipped and stay at their defaults. Any
     * JSONException outside the campaign block is logged and makes the whole method return null; a
     * campaign failure is only logged.
     */
    public static MyFriend fromJson(JSONObject src, Boolean showLastGPS, Boolean partialUpdate) {

        MyFriend p = new MyFriend(showLastGPS);

        try {
            double v1 = 0.0;
            double v2 = 0.0;

            if (src.has("user_id")) {
                p.user_id = src.getLong("user_id");
            }
            if (src.has("reportdate") && !src.isNull("reportdate") && !partialUpdate) {
                p.reportdate = src.getLong("reportdate");
            }
            if (src.has("heartbeat_date") && !src.isNull("heartbeat_date") && !partialUpdate) {
                p.heartbeat_date = src.getLong("heartbeat_date");
            }
            if (src.has("battery_level") && !src.isNull("battery_level")) {
                p.battery_level = src.getInt("battery_level");
            }
            if (src.has("heart_pulse") && !src.isNull("heart_pulse")) {
                p.heart_pulse = src.getInt("heart_pulse");
            }
            if (src.has("steps") && !src.isNull("steps")) {
                p.steps = src.getInt("steps");
            }
            if (src.has("steps24") && !src.isNull("steps24")) {
                p.steps24 = src.getInt("steps24");
            }
            if (src.has("sleepturns24") && !src.isNull("sleepturns24")) {
                p.sleepturns24 = src.getInt("sleepturns24");
            }
            if (src.has("paired") && !src.isNull("paired")) {
                p.paired = src.getInt("paired");
            }
            if (src.has("loc_provider") && !src.isNull("loc_provider") && !partialUpdate) {
                p.loc_provider = src.getString("loc_provider");
            }
            if (src.has("locationdate") && !src.isNull("locationdate") && !partialUpdate) {
                p.locationdate_ = src.getLong("locationdate");
            }
            if (src.has("alarm") && !src.isNull("alarm")) {
                p.alarm = src.getString("alarm");
            }
            if (src.has("accuracy") && !src.isNull("accuracy") && !partialUpdate) {
                p.accuracy = (float) src.getDouble("accuracy");
            }
            if (src.has("speed") && !src.isNull("speed") && !partialUpdate) {
                p.speed = (float) src.getDouble("speed");
            }
            if (src.has("pedometer_active") && !src.isNull("pedometer_active")) {
                int pedomActive = src.getInt("pedometer_active");

                // Any present value other than 1 means disabled or not moving, so the mode is
                // never left unknown once the key exists.
                p.pedometerMode = pedomActive == 1 ? PedometerMode.PedoEnabled : PedometerMode.PedoDisabledOrNotMoving;
            }
            if (src.has("private_mode_date") && !src.isNull("private_mode_date")) {
                p.private_mode_date = src.getLong("private_mode_date");
            }
            // The position object stores latitude in x and longitude in y, mirroring toJson. A
            // missing x or y throws and makes the whole parse return null.
            if (src.has("position") && !src.isNull("position")) {
                JSONObject position = src.getJSONObject("position");
                v1 = position.getDouble("x");
                v2 = position.getDouble("y");
                p.latlon = new LatLng(v1, v2);
            }
            if (src.has("fb_headicon") && !src.isNull("fb_headicon")) {
                p.fb_headicon = src.getString("fb_headicon");
            }
            if (src.has("fb_background") && !src.isNull("fb_background")) {
                p.fb_background = src.getString("fb_background");
            }
            if (src.has("user_name") && !src.isNull("user_name")) {
                p.user_name = src.getString("user_name");
            }
            if (src.has("user_email") && !src.isNull("user_email")) {
                p.user_email = src.getString("user_email");
            }


            // Integer and Boolean JSON values both map to 0 or 1; a value of any other type leaves
            // blocked at 0.
            if (src.has("blocked") && !src.isNull("blocked")) {
                Object val = src.get("blocked");

                if (val instanceof Integer) {
                    p.blocked = src.getInt("blocked");
                }

                if (val instanceof Boolean) {
                    Boolean val2 = src.getBoolean("blocked");

                    p.blocked = val2 ? 1 : 0;
                }
            }


            if (src.has("phone_number") && !src.isNull("phone_number")) {
                p.phone_number = src.getString("phone_number");
            }
            if (src.has("sosNumber1") && !src.isNull("sosNumber1")) {
                p.sosNumber1 = src.getString("sosNumber1");
            }
            if (src.has("sosNumber2") && !src.isNull("sosNumber2")) {
                p.sosNumber2 = src.getString("sosNumber2");
            }
            if (src.has("sosNumber3") && !src.isNull("sosNumber3")) {
                p.sosNumber3 = src.getString("sosNumber3");
            }
            if (src.has("devicePassword") && !src.isNull("devicePassword")) {
                p.devicePassword = src.getString("devicePassword");
            }

            if (src.has("adminNumber1") && !src.isNull("adminNumber1")) {
                p.adminNumber1 = src.getString("adminNumber1");
            }
            if (src.has("adminNumber2") && !src.isNull("adminNumber2")) {
                p.adminNumber2 = src.getString("adminNumber2");
            }
            if (src.has("hearts") && !src.isNull("hearts")) {
                p.hearts = src.getInt("hearts");
            }
            if (src.has("uploadTime") && !src.isNull("uploadTime")) {
                p.uploadTime = src.getInt("uploadTime");
            }
            if (src.has("soundProfile") && !src.isNull("soundProfile")) {
                p.soundProfile = src.getInt("soundProfile");
            }
            if (src.has("lang") && !src.isNull("lang")) {
                p.lang = src.getInt("lang");
            }
            // The JSON key "timezone" carries the hour part of the offset.
            if (src.has("timezone") && !src.isNull("timezone")) {
                p.timezoneHour = src.getInt("timezone");
            }
            if (src.has("timezoneminute") && !src.isNull("timezoneminute")) {
                p.timezoneMin = src.getInt("timezoneminute");
            }

            // Entries lacking a non-null name or phone are skipped. A non-object element throws
            // and voids the whole parse.
            if (src.has("phonebook") && !src.isNull("phonebook")) {
                if (p.phonebook == null) {
                    p.phonebook = new ArrayList<>();
                }

                JSONArray array1 = src.getJSONArray("phonebook");
                for(int i=0;i<array1.length();i++)
                {
                    JSONObject jsonObject2 = array1.getJSONObject(i);

                    if(jsonObject2.has("name") && !jsonObject2.isNull("name") && jsonObject2.has("phone") && !jsonObject2.isNull("phone")) {
                        String name = jsonObject2.getString("name");
                        String phone = jsonObject2.getString("phone");

                        Pair<String, String> phoneAndName = new Pair<>(name, phone);

                        p.phonebook.add(phoneAndName);
                    }
                }
            }

            // Each element is parsed by WatchDeviceBuzzer.fromJson, and null results are dropped
            // rather than stored.
            if (src.has("alarms") && !src.isNull("alarms")) {
                if (p.alarms == null) {
                    p.alarms = new ArrayList<>();
                }

                JSONArray array1 = src.getJSONArray("alarms");
                for(int i=0;i<array1.length();i++)
                {
                    JSONObject jsonObject2 = array1.getJSONObject(i);

                    WatchDeviceParser.WatchDeviceBuzzer b1 = WatchDeviceParser.WatchDeviceBuzzer.fromJson(jsonObject2);

                    if (b1 != null) {
                        p.alarms.add(b1);
                    }
                }
            }

            // Every element is stored through toString, so a numeric JSON entry 123 becomes the
            // string "123".
            if (src.has("whitelist") && !src.isNull("whitelist")) {
                if (p.whitelist == null) {
                    p.whitelist = new ArrayList<>();
                }

                JSONArray array1 = src.getJSONArray("whitelist");
                for(int i=0;i<array1.length();i++)
                {
                    String phone = array1.get(i).toString();

                    p.whitelist.add(phone);

                }
            }

            // Same pattern as alarms: null results from DisturbTime.fromJson are dropped.
            if (src.has("dontdisturb") && !src.isNull("dontdisturb")) {
                if (p.dontdisturb == null) {
                    p.dontdisturb = new ArrayList<>();
                }

                JSONArray array1 = src.getJSONArray("dontdisturb");
                for(int i=0;i<array1.length();i++)
                {
                    JSONObject jsonObject2 = array1.getJSONObject(i);

                    WatchDeviceParser.DisturbTime b1 = WatchDeviceParser.DisturbTime.fromJson(jsonObject2);

                    if (b1 != null) {
                        p.dontdisturb.add(b1);
                    }
                }
            }


            // sleeptime and walktime are single objects; a null parse result leaves the field
            // null.
            if (src.has("sleeptime") && !src.isNull("sleeptime")) {
                JSONObject innerObj = src.getJSONObject("sleeptime");
                WatchDeviceParser.DisturbTime b1 = WatchDeviceParser.DisturbTime.fromJson(innerObj);

                if (b1 != null) {
                    p.sleeptime = b1;
                }
            }

            if (src.has("walktime") && !src.isNull("walktime")) {
                JSONObject innerObj = src.getJSONObject("walktime");
                WatchDeviceParser.DisturbTime b1 = WatchDeviceParser.DisturbTime.fromJson(innerObj);

                if (b1 != null) {
                    p.walktime = b1;
                }
            }

            if (src.has("smsAlertLowBat") && !src.isNull("smsAlertLowBat")) {
                p.smsAlertLowBat = src.getBoolean("smsAlertLowBat");
            }
            if (src.has("smsAlertSos") && !src.isNull("smsAlertSos")) {
                p.smsAlertSos = src.getBoolean("smsAlertSos");
            }
            if (src.has("smsAlertRemove") && !src.isNull("smsAlertRemove")) {
                p.smsAlertRemove = src.getBoolean("smsAlertRemove");
            }

            // The campaign is read from config_json when that object exists, otherwise from the
            // top level. A failure here is only logged, and the contact is still returned without
            // a campaign.
            try {
                if (src.has("config_json") && !src.isNull("config_json")) {
                    JSONObject configJsonObject = src.getJSONObject("config_json");

                    fillCampaign(p, configJsonObject);
                } else {
                    fillCampaign(p, src);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A partial update never carries a GPS fix, so updateByNewData keeps the current one.
            if (!partialUpdate) {
                if (src.has("gpsloc") && !src.isNull("gpsloc")) {
                    JSONObject gpsLocObject = src.getJSONObject("gpsloc");

                    LastGPSPosition gpsposition = LastGPSPosition.fromJson(gpsLocObject);
                    if (gpsposition != null) {
                        p.gpsloc = gpsposition;
                    }
                }
            }

            // Replaces the list with a new one; each element needs both lat and lon, otherwise the
            // whole parse returns null.
            if (src.has("gsmlocations") && !src.isNull("gsmlocations")) {
                p.gsmlocations = new ArrayList<LatLng>();

                JSONArray array1 = src.getJSONArray("gsmlocations");
                for(int i=0;i<array1.length();i++)
                {
                    double v1lat = array1.getJSONObject(i).getDouble("lat");
                    double v2lon = array1.getJSONObject(i).getDouble("lon");
                    p.gsmlocations.add(new LatLng(v1lat, v2lon));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();

            return null;
        }

        return p;

    }

    /**
     * Sets the campaign only when the object parses to a non-null definition; errors are logged
     * and swallowed, so the caller continues.
     */
    private static void fillCampaign(MyFriend p, JSONObject src) {
        try {
            if (src.has("campaign") && !src.isNull("campaign")) {
                JSONObject campaignObject = src.getJSONObject("campaign");

                CampaignDef def = CampaignDef.fromJson(campaignObject);

                if (def != null) {
                    p.campaign = def;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the object parser for raw text. Malformed JSON gives a null friend with the exception
     * message in second. An inner parse failure also gives a null friend, but with an empty
     * message, because the object parser handles its own exceptions. On success second is "".
     */
    public static Pair<MyFriend, String> fromJson(String src, Boolean showLastGPS, Boolean partialload) {
        String retStr = "";
        MyFriend retFriend = null;

        try {
            JSONObject jsonObject = new JSONObject(src);
            retFriend = MyFriend.fromJson(jsonObject, showLastGPS, partialload);
        } catch (JSONException e1) {
            e1.printStackTrace();

            retStr = e1.getMessage();
            retFriend = null;
        }

        return new Pair<MyFriend, String>(retFriend, retStr);
    }

    /**
     * Writes the extras that fromIntent reads. Primitive fields are always written, while nullable
     * ones only when set, so they come back null after a round trip. Device settings such as phone
     * book, SOS numbers and upload time are not written. The bitmap is included only when saveBmp
     * is true and one is held.
     */
    public void toIntent(Intent dest, boolean saveBmp) {
        dest.putExtra("user_id", user_id);
        dest.putExtra("reportdate", reportdate);

        dest.putExtra("heartbeat_date", heartbeat_date);

        dest.putExtra("battery_level", battery_level);
        dest.putExtra("heart_pulse", heart_pulse);
        dest.putExtra("steps", steps);
        dest.putExtra("steps24", steps24);
        dest.putExtra("sleepturns24", sleepturns24);
        if (paired != null) {
            dest.putExtra("paired", paired);
        }
        if (loc_provider != null) {
            dest.putExtra("loc_provider", loc_provider);
        }
        if (locationdate_ != null) {
            dest.putExtra("locationdate", locationdate_);
        }
        if (alarm != null) {
            dest.putExtra("alarm", alarm);
        }
        if (accuracy != null) {
            dest.putExtra("accuracy", accuracy);
        }
        if (speed != null) {
            dest.putExtra("speed", speed);
        }
        if (hearts != null) {
            dest.putExtra("hearts", hearts);
        }
        if (pedometerMode != PedometerMode.PedoUnknown) {
            dest.putExtra("pedometer_active", pedometerMode == PedometerMode.PedoEnabled ? 1 : 0);
        }
        dest.putExtra("private_mode_date", private_mode_date);
        if (latlon != null) {
            dest.putExtra("lat", latlon.latitude);
            dest.putExtra("lon", latlon.longitude);
        }

        dest.putExtra("fb_headicon", fb_headicon);
        dest.putExtra("fb_background", fb_background);
        dest.putExtra("user_name", user_name);
        dest.putExtra("user_email", user_email);

        if (saveBmp) {
            if (bitmap_ != null) {
                dest.putExtra("bitmap", MyFriendsHelper.encodeTobase64(bitmap_));
            }
        }

        if (campaign != null) {
            campaign.toIntent("campaign", dest);
        }

        if (gpsloc != null) {
            gpsloc.toIntent("gpsloc", dest);
        }

        // The count goes first, then one indexed latitude and longitude pair per point, the layout
        // fromIntent walks.
        if (gsmlocations != null) {
            int i = 0;

            dest.putExtra("gsmlocationscount", gsmlocations.size());

            for (LatLng gsm : gsmlocations) {
                dest.putExtra("gsmlocations_lat_" + i, gsm.latitude);
                dest.putExtra("gsmlocations_lon_" + i, gsm.longitude);

                i++;
            }
        }
    }

    /**
     * Writes the keys fromJson reads. Some string settings are put without a null check;
     * org.json's put removes the key for a null value, so such fields are simply absent. Errors
     * are logged and leave dest partly filled.
     */
    public void toJson(JSONObject dest) {
        try {
            dest.put("user_id", user_id);
            dest.put("reportdate", reportdate);

            dest.put("heartbeat_date", heartbeat_date);

            dest.put("battery_level", battery_level);
            dest.put("heart_pulse", heart_pulse);
            dest.put("steps", steps);
            dest.put("steps24", steps24);
            dest.put("sleepturns24", sleepturns24);
            if (paired != null) {
                dest.put("paired", paired);
            }
            if (loc_provider != null) {
                dest.put("loc_provider", loc_provider);
            }
            if (locationdate_ != null) {
                dest.put("locationdate", locationdate_);
            }
            if (alarm != null) {
                dest.put("alarm", alarm);
            }
            if (accuracy != null) {
                dest.put("accuracy", accuracy);
            }
            if (speed != null) {
                dest.put("speed", speed);
            }
            if (pedometerMode != PedometerMode.PedoUnknown) {
                dest.put("pedometer_active", pedometerMode == PedometerMode.PedoEnabled ? 1 : 0);
            }
            dest.put("private_mode_date", private_mode_date);
            if (latlon != null) {
                // Latitude goes in x and longitude in y, as fromJson expects.
                dest.put("position", new JSONObject().put("x", latlon.latitude).put("y", latlon.longitude));
            }

            dest.put("fb_headicon", fb_headicon);
            dest.put("fb_background", fb_background);
            dest.put("user_name", user_name);
            dest.put("user_email", user_email);

            dest.put("phone_number", phone_number);
            dest.put("sosNumber1", sosNumber1);
            dest.put("sosNumber2", sosNumber2);
            dest.put("sosNumber3", sosNumber3);
            dest.put("adminNumber1", adminNumber1);
            dest.put("adminNumber2", adminNumber2);
            if(hearts!=null) {
                dest.put("hearts", hearts);
            }
            dest.put("uploadTime", uploadTime);
            if (soundProfile != null) {
                dest.put("soundProfile", soundProfile);
            }
            if (lang != null) {
                dest.put("lang", lang);
            }
            if (timezoneHour != null) {
                dest.put("timezone", timezoneHour);
            }
            if (timezoneMin != null) {
                dest.put("timezoneminute", timezoneMin);
            }
            dest.put("devicePassword", devicePassword);

            if (phonebook != null) {
                JSONArray array1 = new JSONArray();

                for (Pair<String, String> p : phonebook) {
                    JSONObject jsonObject2 = new JSONObject();

                    jsonObject2.put("name", p.first);
                    jsonObject2.put("phone", p.second);
                    array1.put(jsonObject2);
                }
                dest.put("phonebook", array1);
            }

            // Alarm and quiet-time entries whose toJson returns null are left out of the array.
            if (alarms != null) {
                JSONArray array1 = new JSONArray();
                for (WatchDeviceParser.WatchDeviceBuzzer b1 : alarms) {
                    JSONObject jsonObject2 = b1.toJson();
                    if (jsonObject2 != null) {
                        array1.put(jsonObject2);
                    }
                }
                dest.put("alarms", array1);
            }

            if (whitelist != null) {
                JSONArray array1 = new JSONArray();
                for(String w : whitelist)
                {
                    array1.put(w);
                }
                dest.put("whitelist", array1);
            }
            if (dontdisturb != null) {
                JSONArray array1 = new JSONArray();
                for(WatchDeviceParser.DisturbTime d1 : dontdisturb)
                {
                    JSONObject jsonObject2 = d1.toJson();
                    if (jsonObject2 != null) {
                        array1.put(jsonObject2);
                    }
                }
                dest.put("dontdisturb", array1);
            }

            if (sleeptime != null) {
                JSONObject jsonObject2 = sleeptime.toJson();
                if (jsonObject2 != null) {
                    dest.put("sleeptime", jsonObject2);
                }
            }

            if (walktime != null) {
                JSONObject jsonObject2 = walktime.toJson();
                if (jsonObject2 != null) {
                    dest.put("walktime", jsonObject2);
                }
            }

            if (smsAlertLowBat != null) {
                dest.put("smsAlertLowBat", smsAlertLowBat);
            }

            if (smsAlertSos != null) {
                dest.put("smsAlertSos", smsAlertSos);
            }

            if (smsAlertRemove != null) {
                dest.put("smsAlertRemove", smsAlertRemove);
            }

            // The campaign and the GPS fix write themselves under the given key.
            if (campaign != null) {
                campaign.toJson("campaign", dest);
            }

            if (gpsloc != null) {
                gpsloc.toJson("gpsloc", dest);
            }

            if (gsmlocations != null) {
                JSONArray array1 = new JSONArray();

                for (LatLng gsm : gsmlocations) {
                    JSONObject jsonObject2 = new JSONObject();
                    jsonObject2.put("lat", gsm.latitude);
                    jsonObject2.put("lon", gsm.longitude);
                    array1.put(jsonObject2);
                }

                dest.put("gsmlocations", array1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The decimal form of user_id; every contact with an unknown id yields "0".
     */
    public String uniqueStirngKey() {
        return user_id.toString();
    }

    /**
     * Classified purely by e-mail suffix: one domain marks devices and another campaigns, and
     * everything else is a person. user_email must be non-null.
     */
    public FriendContactType getContactType() {
        if (user_email.endsWith("@devices.tracker.example")) {
            return FriendContactType.DEVICE;
        }

        if (user_email.endsWith("@campaigns.tracker.example")) {
            return FriendContactType.CAMPAIGN;
        }

        return FriendContactType.PERSON;
    }

    /**
     * Uses reportdate, not the location date, so it ignores showLastGPS.
     */
    public String generateMArkerTitle() {
        return user_name + " @" + this.getFormattedGPSTimestamp();
    }

    /**
     * Without a user name the title is just the location timestamp. The "ago" text is appended
     * only when drawingTimeDiff is set and a location date is known.
     */
    public String generateMArkerTitle2(Context context, boolean drawingTimeDiff) {
        String name = user_name.isEmpty() ? this.getFormattedLocationTimestamp() : (user_name + " @" + this.getFormattedLocationTimestamp());

        return drawingTimeDiff && this.getLocationDate() != null ? name + " " + GeoHelper.generateAgo(context, this.getLocationDate()) : name;
    }

    /**
     * A reportdate of 0 formats as the epoch start in the device time zone rather than as an empty
     * string.
     */
    public String getFormattedGPSTimestamp() {
        Date date = new Date(reportdate);
        return df.format(date); //"yyyy-MM-dd HH:mm:ss"
    }

    /**
     * Empty when no location date is known.
     */
    public String getFormattedLocationTimestamp() {
        if (getLocationDate() == null) {
            return "";
        }
        Date date = new Date(getLocationDate());
        return df.format(date); //"yyyy-MM-dd HH:mm:ss"
    }

    /**
     * Reads the raw latlon and ignores showLastGPS; 52.12341 and 21.00001 print as "52.1235 ,
     * 21.0001".
     */
    public String getFormattedGPSPositions() {
        if (latlon == null) {
            return "";
        }

        decimalFormatter.setRoundingMode(RoundingMode.CEILING);
        return decimalFormatter.format(latlon.latitude) + " , " + decimalFormatter.format(latlon.longitude);
    }

    /**
     * Both the private mode and heartbeat dates format 0 as the epoch start, like the report date.
     */
    public String getFormattedPrivateMode() {
        Date date = new Date(private_mode_date);
        return df.format(date); //"yyyy-MM-dd HH:mm:ss"
    }

    public String getFormattedHeartbeat() {
        Date date = new Date(heartbeat_date);
        return df.format(date); //"yyyy-MM-dd HH:mm:ss"
    }

    /**
     * Returns 36dp drawables for the contact type; getDefaultIconResource picks 24dp variants for
     * persons and devices.
     */
    public Drawable getDefaultIcon(Context ctx) {
        Drawable icon;
        switch (this.getContactType()) {
            case DEVICE:
                icon = ctx.getResources().getDrawable(R.drawable.ic_watch_black_36dp);
                break;
            case CAMPAIGN:
                icon = ctx.getResources().getDrawable(R.drawable.ic_event_available_black_36dp);
                break;
            default:
                icon = ctx.getResources().getDrawable(R.drawable.ic_account_circle_head_36dp);
        }

        return icon;
    }

    /**
     * Used by generateDrawableForDialog when no bitmap is held; campaigns get the 36dp icon here
     * as well.
     */
    public int getDefaultIconResource() {
        int icon;

        switch (this.getContactType()) {
            case DEVICE:
                icon = R.drawable.ic_watch_black_24dp;
                break;
            case CAMPAIGN:
                icon = R.drawable.ic_event_available_black_36dp;
                break;
            default:
                icon = R.drawable.ic_account_circle_head_24dp;
        }

        return icon;
    }

    /**
     * Always reports that no reload is needed.
     */
    public boolean iconReloadNeeded() {
        return false;
    }

    /**
     * Expires only a running flag, and only when both the last report and the activation are more
     * than 40 seconds old. Activated 50 seconds ago with the last report 45 seconds ago, the flag
     * drops to CrNONE; a report 10 seconds ago keeps it running. Nothing here calls this
     * automatically.
     */
    public void validateCrModeStillActive() {

        if (crModeActive == CrMode.CrRUNNING) {

            long diff = System.currentTimeMillis() - reportdate;
            long firstDiff = System.currentTimeMillis() - crModeActiveTimestamp;

            // jesli ostatni report > 40 sekund i od czasu ustawienia flagi > 40 sekund, to flaga chyba juz nieaktualna

            if (crModeActiveTimestamp > 0 && diff > 40 * 1000 && firstDiff > 40 * 1000) {
                crModeActive = CrMode.CrNONE;
            }
        }

    }

    /**
     * Also restarts the 40-second window that validateCrModeStillActive checks.
     */
    public void activateCrModeFlag(CrMode mode) {
        crModeActive = mode;
        crModeActiveTimestamp = System.currentTimeMillis();
    }

    public CrMode crModeActive() {
        return crModeActive;
    }

    /**
     * An empty or null filter matches everything. The name and e-mail are lower-cased but the
     * filter is not, so "ann" matches "Ann" while "Ann" does not.
     */
    public boolean matchesFilter(String filter) {
        if(filter == null || filter.isEmpty()) {
            return true;
        }

        if(user_name != null) {
            if(user_name.toLowerCase().contains(filter)) {
                return true;
            }
        }

        if(user_email != null) {
            if(user_email.toLowerCase().contains(filter)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts as CrNONE; read through crModeActive() and changed by activateCrModeFlag and
     * validateCrModeStillActive.
     */
    private CrMode crModeActive = CrMode.CrNONE;


    public int getStepsAll() {
        return steps;
    }

    public int getSteps24() {
        return steps24;
    }

    /**
     * Both metre conversions delegate to MyFriendsHelper.getStepsAsMeters, one for the
     * last-24-hour count and one for the total.
     */
    public int getSteps24AsMeters() {
        return MyFriendsHelper.getStepsAsMeters(steps24);
    }

    public int getStepsAllAsMeters() {
        return MyFriendsHelper.getStepsAsMeters(steps);
    }

    public void tryToLoadDefaultHeadIcon(Context ctx) {
        if (!fb_headicon.isEmpty()) {
            if (fb_headicon.startsWith("resid://")) {
                {
                    String resName = fb_headicon.substring(8);

                    Integer resId = ctx.getResources().getIdentifier(resName, "drawable", "pl.tormedor.myfrap2");

                    Bitmap srcBitmap = BitmapFactory.decodeResource(ctx.getResources(), resId);

                    this.setBitmap(srcBitmap);
                }
            }
        }

    }
}
