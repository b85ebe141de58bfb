/*
 * Defines the contract for a watch command protocol. A subclass turns an incoming reply text into
 * a WatchDeviceParserResult through parse, and builds the outgoing command text for each request
 * type through the generateRequest methods. The two enums name the same commands: one for what is
 * sent, one for what a reply was recognised as. DisturbTime and WatchDeviceBuzzer are value
 * holders that round-trip through JSON with matching key names and render themselves as the
 * fragments that time-window and alarm commands embed.
 */
package pl.tormedor.myfrap2.common;

import android.util.Pair;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WatchDeviceParser {

    /**
     * Declared without static, so it can only be created through an instance of a concrete parser.
     * success stays false and responseType stays RESP_UNKNOWN until the parser sets them, so a
     * caller can test those two first.
     */
    public class WatchDeviceParserResult {
        public boolean success = false;
        public ReponseType responseType = ReponseType.RESP_UNKNOWN;
        public String ID;
        public String imei;
        public String id;
        public String sos1;
        public String sos2;
        public String sos3;
        public String center;
        public String ip_url;
        public String port;
        public String language;
        public String zone;
        public String slave;
        public String type;
        public String GPS;
        public String GPRS;
        public String bat_level;
        public String ver;
        public String upload;
        /**
         * A boxed Boolean, unlike success, so it stays null until a parser sets it; unboxing it
         * unchecked throws NullPointerException.
         */
        public Boolean pedoenabled;
        public String manufacturer;
    }

    /**
     * Lists the same commands in the same order as ReponseType, so REQ_X and RESP_X share an
     * ordinal; an entry added to one enum without the other breaks that pairing.
     */
    public enum ReqType
    {
        REQ_UNKNOWN,

        REQ_TS,
        REQ_SURL,
        REQ_PHB,
        REQ_SOS,
        REQ_PASSWORD,
        REQ_FIND,
        REQ_LZ,
        REQ_CR,
        REQ_CENTER,
        REQ_UPLOAD,
        REQ_PEDO,
        REQ_REMIND,
        REQ_FLOWER,
        REQ_WALKTIME,
        REQ_WHITELIST1,
        REQ_WHITELIST2,
        REQ_PHB2,
        REQ_LOWBAT,
        REQ_REMOVESMS,
        REQ_SOSSMS,
        REQ_SILENCETIME,
        REQ_MONITOR,
        REQ_SLEEPTIME,
        REQ_rcapture,
        REQ_ppr,
        REQ_AUDIOUPLOAD,
        REQ_POWER_OFF,
        REQ_PROFILE,
        REQ_MESSAGE,
    }
    /**
     * RESP_UNKNOWN is the default responseType of every new result.
     */
    public enum ReponseType
    {
        RESP_UNKNOWN,

        RESP_TS,
        RESP_SURL,
        RESP_PHB,
        RESP_SOS,
        RESP_PASSWORD,
        RESP_FIND,
        RESP_LZ,
        RESP_CR,
        RESP_CENTER,
        RESP_UPLOAD,
        RESP_PEDO,
        RESP_REMIND,
        RESP_FLOWER,
        RESP_WALKTIME,
        RESP_WHITELIST1,
        RESP_WHITELIST2,
        RESP_PHB2,
        RESP_LOWBAT,
        RESP_REMOVESMS,
        RESP_SOSSMS,
        RESP_SILENCETIME,
        RESP_MONITOR,
        RESP_SLEEPTIME,
        RESP_rcapture,
        RESP_ppr,
        RESP_AUDIOUPLOAD,
        RESP_POWER_OFF,
        RESP_PROFILE,
        RESP_MESSAGE,
    }

    /**
     * Indexed by a nibble value from 0 to 15 to give its uppercase hex digit.
     */
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    // Converts to hex, swapping the bytes of each pair
    protected String bytesToHex(byte[] bytes)
    {
        // Each two input bytes give four output characters, so the buffer is twice the byte count.
        // Example: {0x12, 0xAB} becomes "AB12", and an empty array gives an empty string.
        char[] hexChars = new char[bytes.length * 2];
        // Steps two bytes at a time and reads bytes[j+1], so the input length must be even; an odd
        // length throws ArrayIndexOutOfBoundsException on the last byte.
        for ( int j = 0; j < bytes.length; j+=2 ) {
            int v1 = bytes[j] & 0xFF;
            int v2 = bytes[j+1] & 0xFF;
            // The first byte of the pair fills the second pair of characters and the second byte,
            // below, fills the first; within each byte the high nibble still comes first.
            hexChars[(j+1)*2] = hexArray[v1 >>> 4];
            hexChars[(j+1)*2 + 1] = hexArray[v1 & 0x0F];
            hexChars[j*2] = hexArray[v2 >>> 4];
            hexChars[j*2 + 1] = hexArray[v2 & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Takes one raw reply text and returns the filled result; what counts as a match is up to the
     * subclass.
     */
    public abstract WatchDeviceParserResult parse(String message);

    /**
     * Each generator returns the text for one request. Password and email are passed to every one,
     * though a channel may ignore the email, as the SMS manager does.
     */
    public abstract String generateRequestTs(String password, String email);
    public abstract String generateRequestSurl(String password, String email, String serverUrl, int serverPort);
    public abstract String generateRequestPhb(String password, String email, List<Pair<String,String>> phonebook);
    public abstract String generateRequestPhbOnOff(String password, String email, boolean onoff);
    public abstract String generateRequestSos(String password, String email, String sos1Number);
    /**
     * The SOS, DontDisturb and Remind families are overloaded by how many numbers, time windows or
     * alarms are given, up to three.
     */
    public abstract String generateRequestSos(String password, String email, String sos1Number, String sos2Number);
    public abstract String generateRequestSos(String password, String email, String sos1Number, String sos2Number, String sos3Number);
    public abstract String generateRequestPassword(String oldPassword, String newPassword, String email);
    public abstract String generateRequestFind(String password, String email);
    public abstract String generateRequestLz(String password, String email, long timezoneHours, long timezoneMinutes, int language);
    public abstract String generateRequestCr(String password, String email);
    public abstract String generateRequestCenter(String password, String email, String newCenterNumber);
    public abstract String generateRequestUpload(String password, String email, Integer upload);
    public abstract String generateRequestMessage(String password, String email, String message);
    public abstract String generateRequestProfile(String password, String email, int profile);
    public abstract String generateRequestPowerOff(String password, String email);
    public abstract String generateRequestAudioFile(String password, String email);
    public abstract String generateRequestPPR(String password, String email);
    public abstract String generateRequestRemotePicture(String password, String email);
    public abstract String generateRequestSleepTime(String password, String email, DisturbTime sleepTime);
    public abstract String generateRequestWalktime(String password, String email, DisturbTime time1, DisturbTime time2, DisturbTime time3);
    public abstract String generateRequestPedo(String password, String email, boolean enabled);
    public abstract String generateRequestLowbat(String password, String email, boolean enabled);
    public abstract String generateRequestDontDisturb(String password, String email);
    public abstract String generateRequestDontDisturb(String password, String email, DisturbTime time);
    public abstract String generateRequestDontDisturb(String password, String email, DisturbTime time1, DisturbTime time2);
    public abstract String generateRequestDontDisturb(String password, String email, DisturbTime time1, DisturbTime time2, DisturbTime time3);
    public abstract String generateRequestSosSensor(String password, String email, boolean enabled);
    public abstract String generateRequestWhitelist1(String password, String email, List<String> whitelistNumbers);
    public abstract String generateRequestWhitelist2(String password, String email, List<String> whitelistNumbers);
    public abstract String generateRequestRemind(String password, String email);
    public abstract String generateRequestRemind(String password, String email, WatchDeviceBuzzer b1);
    public abstract String generateRequestRemind(String password, String email, WatchDeviceBuzzer b1, WatchDeviceBuzzer b2);
    public abstract String generateRequestRemind(String password, String email, WatchDeviceBuzzer b1, WatchDeviceBuzzer b2, WatchDeviceBuzzer b3);
    public abstract String generateRequestRemoveSensor(String password, String email, boolean removeSensor);
    public abstract String generateRequestMonitor(String password, String email, String number);
    public abstract String generateRequestPhb2(String password, String email, List<Pair<String,String>> phonebook);
    public abstract String generateRequestFlower(String password, String email, int hearts);

    /**
     * A daily window from hourFrom:minuteFrom to hourTo:minuteTo. The ints start at 0 and enabled
     * at false, so a fresh instance renders as disabled.
     */
    public static class DisturbTime
    {
        public int hourFrom;
        public int minuteFrom;
        public int hourTo;
        public int minuteTo;
        public boolean enabled = false;

        /**
         * Returns end minus start in minutes, with no wrap at midnight. Example: 08:15 to 09:00
         * gives 540 - 495 = 45, while 22:30 to 07:00 gives 420 - 1350 = -930.
         */
        public int calcMinutesOffset()
        {
            return hourTo * 60 + minuteTo - (hourFrom * 60 + minuteFrom);
        }

        /**
         * A missing or JSON-null key leaves that field at its default of 0 or false. A value of
         * the wrong type makes getInt or getBoolean throw, and the method then returns null rather
         * than a partial object, so callers must check for null.
         */
        public static DisturbTime fromJson(JSONObject jObject)
        {
            DisturbTime r = new DisturbTime();
            try {
                if (jObject.has("hourFrom") && !jObject.isNull("hourFrom"))
                    r.hourFrom = jObject.getInt("hourFrom");

                if (jObject.has("minuteFrom") && !jObject.isNull("minuteFrom"))
                    r.minuteFrom = jObject.getInt("minuteFrom");

                if (jObject.has("hourTo") && !jObject.isNull("hourTo"))
                    r.hourTo = jObject.getInt("hourTo");

                if (jObject.has("minuteTo") && !jObject.isNull("minuteTo"))
                    r.minuteTo = jObject.getInt("minuteTo");

                if (jObject.has("enabled") && !jObject.isNull("enabled"))
                    r.enabled = jObject.getBoolean("enabled");

                return r;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Writes all five fields under the names fromJson reads, so toJson followed by fromJson
         * gives back equal values.
         */
        public JSONObject toJson()
        {
            JSONObject r = new JSONObject();
            try {
                r.put("hourFrom", hourFrom);
                r.put("minuteFrom", minuteFrom);
                r.put("hourTo", hourTo);
                r.put("minuteTo", minuteTo);
                r.put("enabled", enabled);
                return r;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * When disabled, the stored times are ignored and "00:00-00:00" is sent. Example: enabled
         * from 7:05 to 9:30 gives "07:05-09:30". %02d pads but does not clamp, so hour 100 gives
         * "100".
         */
        public String toWatchCommand()
        {
            if (enabled == false)
                return "00:00-00:00";
            else
                return String.format("%02d", hourFrom) + ":" + String.format("%02d", minuteFrom) + "-" +
                       String.format("%02d", hourTo) + ":" + String.format("%02d", minuteTo);
        }
    }

    public static class WatchDeviceBuzzer
    {
        public boolean sun, mon, tue, wed, thu, fri, sat;
        public int hour;
        public int minute;
        public boolean repeat_once;
        public boolean repeat_everyday;
        public boolean repeat_userdefined;

        /**
         * A new alarm repeats once with no weekdays set; hour and minute start at 0.
         */
        public WatchDeviceBuzzer()
        {
            sun = mon = tue = wed = thu = fri = sat = false;
            repeat_once = true;
            repeat_everyday = false;
            repeat_userdefined = false;
        }

        public String toWatchCommand()
        {
            String part1 = String.format("%02d", hour) + ":" + String.format("%02d", minute);

            String part2 = "";
            // The flags are tested in the order once, everyday, userdefined, so when more than one
            // is true the first wins. When none is true the method returns null, and callers must
            // handle that.
            if (repeat_once == true)
                part2 = "1";
            else if (repeat_everyday == true)
                part2 = "2";
            else if (repeat_userdefined == true)
                part2 = "3";
            else
                return null;

            // Example: 06:30 everyday gives "06:30-1-2". User-defined with mon and fri gives
            // "06:30-1-3-0100010", with the seven digits running from Sunday to Saturday. The
            // middle "1" is the same in every form.
            if ("1".equals(part2))
                return part1 + "-1-1";
            else if ("2".equals(part2))
                return part1 + "-1-2";
            else if ("3".equals(part2))
                return part1 + "-1-3-" + (sun ? "1" : "0") + (mon ? "1" : "0") + (tue ? "1" : "0") + (wed ? "1" : "0") + (thu ? "1" : "0") + (fri ? "1" : "0") + (sat ? "1" : "0");
            else
                return null;
        }

        /**
         * Starts from the constructor defaults. JSON that sets repeat_everyday true but omits
         * repeat_once therefore keeps repeat_once true, and toWatchCommand then renders the once
         * form. A wrongly typed value makes the method return null.
         */
        public static WatchDeviceBuzzer fromJson(JSONObject jObject)
        {
            WatchDeviceBuzzer r = new WatchDeviceBuzzer();
            try {
                if (jObject.has("sun") && !jObject.isNull("sun"))
                    r.sun = jObject.getBoolean("sun");
                if (jObject.has("mon") && !jObject.isNull("mon"))
                    r.mon = jObject.getBoolean("mon");
                if (jObject.has("tue") && !jObject.isNull("tue"))
                    r.tue = jObject.getBoolean("tue");
                if (jObject.has("wed") && !jObject.isNull("wed"))
                    r.wed = jObject.getBoolean("wed");
                if (jObject.has("thu") && !jObject.isNull("thu"))
                    r.thu = jObject.getBoolean("thu");
                if (jObject.has("fri") && !jObject.isNull("fri"))
                    r.fri = jObject.getBoolean("fri");
                if (jObject.has("sat") && !jObject.isNull("sat"))
                    r.sat = jObject.getBoolean("sat");

                if (jObject.has("hour") && !jObject.isNull("hour"))
                    r.hour = jObject.getInt("hour");
                if (jObject.has("minute") && !jObject.isNull("minute"))
                    r.minute = jObject.getInt("minute");

                if (jObject.has("repeat_once") && !jObject.isNull("repeat_once"))
                    r.repeat_once = jObject.getBoolean("repeat_once");
                if (jObject.has("repeat_everyday") && !jObject.isNull("repeat_everyday"))
                    r.repeat_everyday = jObject.getBoolean("repeat_everyday");
                if (jObject.has("repeat_userdefined") && !jObject.isNull("repeat_userdefined"))
                    r.repeat_userdefined = jObject.getBoolean("repeat_userdefined");

                return r;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Uses the same keys fromJson reads, so an alarm survives the round trip unchanged.
         */
        public JSONObject toJson()
        {
            JSONObject r = new JSONObject();
            try {
                r.put("sun", sun);
                r.put("mon", mon);
                r.put("tue", tue);
                r.put("wed", wed);
                r.put("thu", thu);
                r.put("fri", fri);
                r.put("sat", sat);

                r.put("hour", hour);
                r.put("minute", minute);

                r.put("repeat_once", repeat_once);
                r.put("repeat_everyday", repeat_everyday);
                r.put("repeat_userdefined", repeat_userdefined);

                return r;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return null;
            }
        }
    }
}
