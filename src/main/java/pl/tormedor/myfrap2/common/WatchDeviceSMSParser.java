/*
 * Reads the watch's SMS replies and writes the SMS command strings for it. parse tries a fixed
 * list of regular expressions and then a few literal replies. The first one that fits decides the
 * response type and which fields of a fresh WatchDeviceParserResult get filled. A reply that fits
 * none comes back with that result untouched. The request builders only join their arguments into
 * text, while generateRequestPhb2 and the requests after the NOT SUPPORTED BY SMS marker throw a
 * RuntimeException, so callers have to avoid them on this channel.
 */
package pl.tormedor.myfrap2.common;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the watch's SMS replies into a WatchDeviceParserResult and builds the SMS command strings
 * sent to it. Each command starts with "pw,<password>," and ends with "#". The email
 * arguments never appear in the text.
 */
public class WatchDeviceSMSParser extends WatchDeviceParser {
    /**
     * Reply to a ts query; its sixteen groups go into result fields in order, from ver to GPRS. It
     * is used with DOTALL so the .* parts can cross line breaks. Each (.*) is greedy, so a value
     * runs up to the last ';' that still lets the following labels match, and the trailing ;.*
     * demands at least one ';' after the GPRS value.
     */
    private static final String PATTERN_response_ts = "ver:(.*);.*ID:(.*);.*imei:(.*);.*ip_url:(.*);.*port:(.*);.*center:(.*);.*slave:(.*);.*sos1:(.*);.*sos2:(.*);.*sos3:(.*);.*upload:(.*);.*bat level:(.*);.*language:(.*);.*zone:(.*);.*GPS:(.*);.*GPRS:(.*);.*";
    /**
     * Same reply without a GPS: field; it is tried only after PATTERN_response_ts fails, and here
     * group 15 is GPRS, so the last group number differs from the full pattern.
     */
    private static final String PATTERN_response_ts_wighout_GPS = "ver:(.*);.*ID:(.*);.*imei:(.*);.*ip_url:(.*);.*port:(.*);.*center:(.*);.*slave:(.*);.*sos1:(.*);.*sos2:(.*);.*sos3:(.*);.*upload:(.*);.*bat level:(.*);.*language:(.*);.*zone:(.*);.*GPRS:(.*);.*";
    /**
     * Expects "[lang,<language>,zone,<zone>#] <status>!" as the whole message; without DOTALL a
     * line break anywhere stops it from matching.
     */
    private static final String PATTERN_response_lz = "\\[lang,(.*),zone,(.*)#\\] (.*)!";
    /**
     * Needs at least two commas before "#", so a reply listing only one or two numbers does not
     * match; extra commas go into the first group because it is greedy. Example:
     * "[sos,111,222,333#] ok!" gives sos1 "111", sos2 "222", sos3 "333" and status "ok".
     */
    private static final String PATTERN_response_sos3 = "\\[sos,(.*),(.*),(.*)#\\] (.*)!";
    /**
     * The port part accepts only digits, so "[surl,host,port,80a#] ok!" falls through to the later
     * checks.
     */
    private static final String PATTERN_response_surl = "\\[surl,(.*),port,(\\d+)#\\] (.*)!";
    /**
     * Group 1 runs to the last '.' before the closing '!', so "center:123456789.ok!" gives center
     * "123456789" and status "ok", and a number that itself holds a dot keeps it.
     */
    private static final String PATTERN_response_center = "center:(.*)\\.(.*)!";
    /**
     * Expects "[upload,<value>#] <status>!"; the value is kept as text.
     */
    private static final String PATTERN_response_upload = "\\[upload,(.*)#\\] (.*)!";

    public WatchDeviceSMSParser() {
        super();
    }

    /**
     * Returns a new result on each call and does not change the parser. A null message throws
     * NullPointerException from the first matcher.
     */
    @Override
    public WatchDeviceParserResult parse(String message) {
        // The patterns are compiled again on every call; only the two ts patterns take DOTALL, so
        // only they can match a message that contains line breaks.
        final Pattern pattern_response_surl = Pattern.compile(PATTERN_response_surl);
        final Pattern pattern_response_sos3 = Pattern.compile(PATTERN_response_sos3);
        final Pattern pattern_response_lz = Pattern.compile(PATTERN_response_lz);
        final Pattern pattern_response_ts = Pattern.compile(PATTERN_response_ts, Pattern.DOTALL);
        final Pattern pattern_response_ts_wighout_GPS = Pattern.compile(PATTERN_response_ts_wighout_GPS, Pattern.DOTALL);
        final Pattern pattern_response_center = Pattern.compile(PATTERN_response_center);
        final Pattern pattern_response_upload = Pattern.compile(PATTERN_response_upload);
        // Once a branch sets found, every later branch is skipped, so the order of the checks
        // below sets the priority when a message could fit two forms.
        boolean found = false;

        WatchDeviceParserResult result = new WatchDeviceParserResult();

        {
            Matcher m = pattern_response_surl.matcher(message);
            // matches() demands that the whole message fit, not just a part of it.
            if (m.matches()) {
                found = true;
                final String result2 = m.group(3);
                result.responseType = ReponseType.RESP_SURL;
                // success becomes true only for a status equal to "ok" in any case, such as "OK"
                // or "Ok"; any other status leaves success as the new result had it, while
                // responseType is already set.
                if (result2.toLowerCase().equals("ok")) {
                    result.success = true;
                }
            }
        }

        if (!found) {
            Matcher m = pattern_response_ts.matcher(message);
            if (m.matches()) {
                found = true;
                result.ver = m.group(1);
                result.ID = m.group(2);
                result.imei = m.group(3);
                result.ip_url = m.group(4);
                result.port = m.group(5);
                result.center = m.group(6);
                result.slave = m.group(7);
                result.sos1 = m.group(8);
                result.sos2 = m.group(9);
                result.sos3 = m.group(10);
                result.upload = m.group(11);
                result.bat_level = m.group(12);
                result.language = m.group(13);
                result.zone = m.group(14);
                result.GPS = m.group(15);
                result.GPRS = m.group(16);
                // A ts reply carries no status word, so matching it counts as success by itself.
                result.success = true;
                result.responseType = ReponseType.RESP_TS;
            }
        }

        if (!found) {
            Matcher m = pattern_response_ts_wighout_GPS.matcher(message);
            if (m.matches()) {
                found = true;
                result.ver = m.group(1);
                result.ID = m.group(2);
                result.imei = m.group(3);
                result.ip_url = m.group(4);
                result.port = m.group(5);
                result.center = m.group(6);
                result.slave = m.group(7);
                result.sos1 = m.group(8);
                result.sos2 = m.group(9);
                result.sos3 = m.group(10);
                result.upload = m.group(11);
                result.bat_level = m.group(12);
                result.language = m.group(13);
                result.zone = m.group(14);
                // With no GPS group, result.GPS is left unset on this path.
                result.GPRS = m.group(15);
                result.success = true;
                result.responseType = ReponseType.RESP_TS;
            }
        }

        // The remaining regex branches fill only the fields their reply echoes; all other fields
        // keep the values of the new result.
        if (!found) {
            Matcher m = pattern_response_sos3.matcher(message);
            if (m.matches()) {
                found = true;
                result.sos1 = m.group(1);
                result.sos2 = m.group(2);
                result.sos3 = m.group(3);
                final String result2 = m.group(4);
                if (result2.toLowerCase().equals("ok")) {
                    result.success = true;
                }
                result.responseType = ReponseType.RESP_SOS;
            }
        }

        if (!found) {
            Matcher m = pattern_response_lz.matcher(message);
            if (m.matches()) {
                found = true;
                result.language = m.group(1);
                result.zone = m.group(2);
                final String result2 = m.group(3);
                if (result2.toLowerCase().equals("ok")) {
                    result.success = true;
                }
                result.responseType = ReponseType.RESP_LZ;
            }
        }

        if (!found) {
            Matcher m = pattern_response_center.matcher(message);
            if (m.matches()) {
                found = true;
                result.center = m.group(1);
                final String result2 = m.group(2);
                if (result2.toLowerCase().equals("ok")) {
                    result.success = true;
                }
                result.responseType = ReponseType.RESP_CENTER;
            }
        }

        if (!found) {
            Matcher m = pattern_response_upload.matcher(message);
            if (m.matches()) {
                found = true;
                result.upload = m.group(1);
                final String result2 = m.group(2);
                if (result2.toLowerCase().equals("ok")) {
                    result.success = true;
                }
                result.responseType = ReponseType.RESP_UPLOAD;
            }
        }

        // The literal replies are compared case-sensitively and only after every pattern has
        // failed.
        if (!found && message.equals("find")) {
            found = true;
            result.success = true;
            result.responseType = ReponseType.RESP_FIND;
        }

        // Example: "pedo:1" sets pedoenabled true, while "pedo:0" and "pedo:11" set it false,
        // since only text ending in ":1" counts.
        if (!found && message.startsWith("pedo:")) {
            found = true;
            result.success = true;
            if (message.endsWith(":1")) {
                result.pedoenabled = true;
            } else {
                result.pedoenabled = false;
            }
            result.responseType = ReponseType.RESP_PEDO;
        }

        if (!found && message.equals("cr.")) {
            found = true;
            result.success = true;
            result.responseType = ReponseType.RESP_CR;
        }

        // If no branch matched, responseType and success keep whatever the new result starts with.
        return result;
    }

    @Override
    public String generateRequestSurl(String password, String email, String ip, int port) {
        return "pw," + password + ",ip," + ip + "," + port + "#";
    }

    @Override
    public String generateRequestTs(String password, String email) {
        return "pw," + password + ",ts#";
    }

    @Override
    public String generateRequestPhb(String password, String email, List<Pair<String, String>> contacts) {
        // Builds "pw,<password>,phb" and then, for at most the first five contacts, appends the
        // pair's second value followed by the first value encoded as UTF-16LE bytes and turned
        // into text by bytesToHex. An empty list gives "pw,<password>,phb#", and a null list
        // throws NullPointerException.
        String result = "pw," + password + ",phb";
        try {
            for (int i = 0; i < Math.min(5, contacts.size()); i++) {
                String phb = contacts.get(i).first;
                // UTF-16LE stores most characters in two bytes, low byte first, so "A" becomes the
                // bytes 0x41 then 0x00 before bytesToHex sees them.
                result += "," + contacts.get(i).second + "," + bytesToHex(phb.getBytes("UTF-16LE"));
            }
        } catch (UnsupportedEncodingException e) {
            // If the encoding were refused, the loop would stop at that contact, the earlier ones
            // would stay, and "#" would still be appended below.
            e.printStackTrace();
        }
        result += "#";
        return result;
    }

    @Override
    public String generateRequestPhb2(String password, String email, List<Pair<String, String>> contacts) {
        // Throws on every call, so a caller using this parser cannot build the second phone book
        // request.
        throw new RuntimeException("Cannot use SMS for that");
    }

    @Override
    public String generateRequestPhbOnOff(String password, String email, boolean onOff) {
        // Example: onOff true gives "pw,<password>,phbonoff,1#" and false gives
        // "pw,<password>,phbonoff,0#".
        String result = "pw," + password + ",phbonoff,";
        if (onOff)
            result += "1";
        else
            result += "0";
        result += "#";

        return result;
    }

    @Override
    public String generateRequestSos(String password, String email, String number1, String number2, String number3) {
        // Numbers are inserted as given, so a null number becomes the text "null" in the command.
        return "pw," + password + ",sos," + number1 + "," + number2 + "," + number3 + "#";
    }

    @Override
    public String generateRequestSos(String password, String email, String number1, String number2) {
        return "pw," + password + ",sos," + number1 + "," + number2 + "#";
    }

    @Override
    public String generateRequestSos(String password, String email, String number1) {
        return "pw," + password + ",sos," + number1 + "#";
    }

    @Override
    public String generateRequestFind(String password, String email) {
        return "pw," + password + ",find#";
    }

    @Override
    public String generateRequestPedo(String password, String email, boolean enabled) {
        // enabled true gives "pw,<password>,pedo,1#" and false gives "pw,<password>,pedo,0#".
        return "pw," + password + ",pedo," + (enabled ? 1 : 0) + "#";
    }

    /**
     * timezoneMinutes adds half an hour only when it is exactly 30; any other minutes value is dropped.
     * Example: language 1, timezoneHours 2 and timezoneMinutes 30 give "pw,<password>,lz,1,2.5#".
     */
    @Override
    public String generateRequestLz(String password, String email, long timezoneHours, long timezoneMinutes, int language) {
        //pw,123456,lz,2,0.5#
        if (timezoneMinutes == 30)
            return "pw," + password + ",lz," + language + "," + timezoneHours + ".5" + "#";
        else
            return "pw," + password + ",lz," + language + "," + timezoneHours + "#";
    }

    @Override
    public String generateRequestCr(String password, String email) {
        return "pw," + password + ",cr#";
    }

    @Override
    public String generateRequestCenter(String password, String email, String number) {
        return "pw," + password + ",center," + number + "#";
    }

    @Override
    public String generateRequestUpload(String password, String email, Integer value) {
        // A null value is joined in as the text "null".
        return "pw," + password + ",upload," + value + "#";
    }

    @Override
    public String generateRequestPassword(String password, String newPassword, String email) {
        // An empty current password yields "pw,<new>#" with no second "pw" keyword; a null
        // password throws NullPointerException from isEmpty().
        if (password.isEmpty())
            return "pw," + newPassword + "#";
        else
            return "pw," + password + ",pw," + newPassword + "#";
    }

    //
    //  NOT SUPPORTED BY SMS
    //

    @Override
    public String generateRequestFlower(String password, String email, int hearts) {
        // Each request builder from here to the end of the class throws this RuntimeException on
        // every call, whatever the arguments.
        throw new RuntimeException("Cannot use SMS for that");
    }

    @Override
    public String generateRequestRemind(String password, String email) {
        throw new RuntimeException("Cannot use SMS for that");
    }

    @Override
    public String generateRequestRemind(String password, String email, WatchDeviceBuzzer buzzer1) {
        throw new RuntimeException("Cannot use SMS for that");
    }

    @Override
    public String generateRequestRemind(String password, String email, WatchDeviceBuzzer buzzer1, WatchDeviceBuzzer buzzer2) {
        throw new RuntimeException("Cannot use SMS for that");
    }

    @Override
    public String generateRequestRemind(String password, String email, WatchDeviceBuzzer buzzer1, WatchDeviceBuzzer buzzer2, WatchDeviceBuzzer buzzer3) {
        throw new RuntimeException("Cannot use SMS for that");
    }

    @Override
    public String generateRequestDontDisturb(String password, String email) {
        throw new RuntimeException("Cannot use SMS for that");
    }

    @Override
    public String generateRequestDontDisturb(String password, String email, DisturbTime disturb1) {
        throw new RuntimeException("Cannot use SMS for that");
    }

    @Override
    public String generateRequestDontDisturb(String password, String email, DisturbTime disturb1, DisturbTime disturb2) {
        throw new RuntimeException("Cannot use SMS for that");
    }

    @Override
    public String generateRequestDontDisturb(String password, String email, DisturbTime disturb1, DisturbTime disturb2, DisturbTime disturb3) {
        throw new RuntimeException("Cannot use SMS for that");
    }

    @Override
    public String generateRequestSleepTime(String password, String email, DisturbTime sleepTime) {
        throw new RuntimeException("Cannot use SMS for that");
    }

    @Override
    public String generateRequestWalktime(String password, String email, DisturbTime walkTime1, DisturbTime walkTime2, DisturbTime walkTime3) {
        throw new RuntimeException("Cannot use SMS for that");
    }

    @Override
    public String generateRequestRemotePicture(String password, String email) {
        throw new RuntimeException("Cannot use SMS for that");
    }

    @Override
    public String generateRequestPPR(String password, String email) {
        throw new RuntimeException("Cannot use SMS for that");
    }

    @Override
    public String generateRequestPowerOff(String password, String email) {
        throw new RuntimeException("Cannot use SMS for that");
    }

    @Override
    public String generateRequestMessage(String password, String email, String message) {
        throw new RuntimeException("Cannot use SMS for that");
    }

    @Override
    public String generateRequestProfile(String password, String email, int profileID) {
        throw new RuntimeException("Cannot use SMS for that");
    }

    @Override
    public String generateRequestWhitelist1(String password, String email, List<String> numbers) {
        throw new RuntimeException("Cannot use SMS for that");
    }

    @Override
    public String generateRequestWhitelist2(String password, String email, List<String> numbers) {
        throw new RuntimeException("Cannot use SMS for that");
    }

    @Override
    public String generateRequestLowbat(String password, String email, boolean enabled) {
        throw new RuntimeException("Cannot use SMS for that");
    }

    @Override
    public String generateRequestRemoveSensor(String password, String email, boolean enabled) {
        throw new RuntimeException("Cannot use SMS for that");
    }

    @Override
    public String generateRequestSosSensor(String password, String email, boolean enabled) {
        throw new RuntimeException("Cannot use SMS for that");
    }

    @Override
    public String generateRequestMonitor(String password, String email, String number) {
        throw new RuntimeException("Cannot use SMS for that");
    }

    @Override
    public String generateRequestAudioFile(String password, String email) {
        throw new RuntimeException("Cannot use SMS for that");
    }
}
