/*
 * Checks the TCP/IP frames that the parser builds for the watch and how it reads reply frames.
 * Each frame is [??*id*length*body]: the id is the part of the watch address before '@', and the
 * length is the body's character count as four hex digits. The last test shows that some replies
 * take their values from the request the same parser instance generated earlier.
 */
package pl.tormedor.myfrap2.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchDeviceTCPIPParserTest {
    private final WatchDeviceTCPIPParser parser = new WatchDeviceTCPIPParser();

    @Test
    public void passwordFrameCarriesIdLengthAndBody() {
        // "PW,111,PW,222" has 13 characters, which is 000d; without an old password the body
        // "PW,222" has 6.
        assertEquals("[??*1234*000d*PW,111,PW,222]", parser.generateRequestPassword("111", "222", "1234@devices.tracker.example"));
        assertEquals("[??*1234*0006*PW,222]", parser.generateRequestPassword("", "222", "1234@devices.tracker.example"));
        // With no '@' in the address there is no id, and the frame is null.
        assertNull(parser.generateRequestPassword("111", "222", "no-at-sign"));
    }

    @Test
    public void replyFrameIsParsedIntoItsType() {
        WatchDeviceParser.WatchDeviceParserResult result = parser.parse("[3G*1234*0002*PW]");
        assertTrue(result.success);
        assertEquals("1234", result.id);
        assertEquals(WatchDeviceParser.ReponseType.RESP_PASSWORD, result.responseType);
        assertFalse(parser.parse("[3G*1234*0004*NOPE]").success);
        // A frame with too few '*' fields or without brackets gives null rather than a failed
        // result.
        assertNull(parser.parse("[3G*1234]"));
        assertNull(parser.parse("3G*1234*0002*PW"));
    }

    @Test
    public void framesFollowTheWatchRules() {
        String watch = "1234@devices.tracker.example";
        // Hour 5 with 30 minutes is written +5.5, with a plus sign the SMS form lacks;
        // "LZ,12,+5.5" is 10 characters, or 000a.
        assertEquals("[??*1234*000a*LZ,12,+5.5]", parser.generateRequestLz("", watch, 5, 30, 12));
        assertEquals("[??*1234*0007*LZ,0,-3]", parser.generateRequestLz("", watch, -3, 0, 0));
        List<Pair<String, String>> book = new ArrayList<>();
        for (int i = 1; i <= 6; i++) book.add(new Pair<>(String.valueOf((char) ('@' + i)), "60010020" + i));
        // Only the first five of the six entries are sent. "PHB" plus five ",number,name" parts of
        // 15 characters each makes 78, which is 004e.
        assertEquals("[??*1234*004e*PHB,600100201,0041,600100202,0042,600100203,0043,600100204,0044,600100205,0045]",
                parser.generateRequestPhb("", watch, book));

        WatchDeviceParser.DisturbTime window = new WatchDeviceParser.DisturbTime();
        window.hourFrom = 22;
        window.hourTo = 6;
        // -960 equals (6 − 22) × 60.
        assertEquals(-960, window.calcMinutesOffset());
        // While the window is not enabled it is sent as 00:00-00:00; after enabled is set, the
        // real hours appear.
        assertEquals("[??*1234*0015*SLEEPTIME,00:00-00:00]", parser.generateRequestSleepTime("", watch, window));
        window.enabled = true;
        assertEquals("[??*1234*0015*SLEEPTIME,22:00-06:00]", parser.generateRequestSleepTime("", watch, window));
        // "WALKTIME," (9) plus three 11-character windows and two commas gives 44, which is 002c.
        assertEquals("[??*1234*002c*WALKTIME,22:00-06:00,22:00-06:00,22:00-06:00]", parser.generateRequestWalktime("", watch, window, window, window));

        WatchDeviceParser.WatchDeviceBuzzer alarm = new WatchDeviceParser.WatchDeviceBuzzer();
        alarm.repeat_everyday = true;
        assertEquals("00:00-1-1", alarm.toWatchCommand());
        alarm.repeat_once = false;
        alarm.repeat_everyday = false;
        assertNull(alarm.toWatchCommand());
    }

    @Test
    public void sosAndPedometerRepliesCarryWhatWasAsked() {
        // The requests set the expected values that the bare SOS and PEDO replies below report.
        // JUnit makes a fresh test object per method, so this state does not leak into other
        // tests.
        parser.generateRequestSos("", "1234@devices.tracker.example", "111", "222");
        parser.generateRequestPedo("", "1234@devices.tracker.example", true);
        WatchDeviceParser.WatchDeviceParserResult sos = parser.parse("[SG*1234*0003*SOS]");
        assertEquals("222", sos.sos2);
        // Only two numbers were sent, so the third is empty rather than null.
        assertEquals("", sos.sos3);
        assertEquals(Boolean.TRUE, parser.parse("[SG*1234*0004*PEDO]").pedoenabled);
        assertFalse(parser.parse("[SG*1234*0009*UPLOAD,60]").success);
    }
}
