/*
 * Checks that the SMS parser builds the exact text commands sent to the watch and reads the
 * watch's text replies into result objects. The first test covers command generation, including
 * one command that must refuse SMS, and the second covers reply parsing.
 */
package pl.tormedor.myfrap2.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.tormedor.myfrap2.common.WatchDeviceParser.ReponseType;
import pl.tormedor.myfrap2.common.WatchDeviceParser.WatchDeviceParserResult;

@RunWith(RobolectricTestRunner.class)
public class WatchDeviceSMSParserTest {
    private final WatchDeviceSMSParser parser = new WatchDeviceSMSParser();

    @Test
    public void smsCommandsCarryThePasswordAndEndWithHash() {
        // The last number is written first, and hour 1 with 30 minutes becomes 1.5; hour -3 with 0
        // minutes stays whole as -3.
        assertEquals("pw,123456,lz,12,1.5#", parser.generateRequestLz("123456", "", 1, 30, 12));
        assertEquals("pw,123456,lz,0,-3#", parser.generateRequestLz("123456", "", -3, 0, 0));
        // With an empty old password, only the new one is sent; given both, the old one leads.
        assertEquals("pw,654321#", parser.generateRequestPassword("", "654321", ""));
        assertEquals("pw,123456,pw,654321#", parser.generateRequestPassword("123456", "654321", ""));
        assertEquals("pw,1,phb,600100200,004D0075006D#", parser.generateRequestPhb("1", "", Arrays.asList(new Pair<>("Mum", "600100200"))));
        // AssertionError is an Error rather than a RuntimeException, so if nothing is thrown the
        // catch lets it through and the test fails.
        try {
            parser.generateRequestRemind("1", "");
            throw new AssertionError("REMIND cannot go by SMS");
        } catch (RuntimeException expected) {
            assertEquals("Cannot use SMS for that", expected.getMessage());
        }
    }

    @Test
    public void smsRepliesAreRecognisedWithTheirValues() {
        WatchDeviceParserResult ts = parser.parse("ver:G36;ID:3580000001;imei:358;ip_url:service.app.example;port:8001;center:0048600;"
                + "slave:;sos1:600;sos2:;sos3:;upload:300;bat level:90;language:12;zone:1.00;GPRS:NO;");
        assertEquals(ReponseType.RESP_TS, ts.responseType);
        assertEquals("3580000001", ts.ID);
        assertEquals("8001", ts.port);
        // No GPS key appears in the reply text, so that field stays null.
        assertNull(ts.GPS);
        assertEquals("NO", ts.GPRS);

        WatchDeviceParserResult sos = parser.parse("[sos,1,11,222,333#] ok!");
        assertTrue(sos.success);
        assertEquals("1,11", sos.sos1);
        // The fail! suffix keeps the recognised type but clears success, while ok! above sets it.
        WatchDeviceParserResult surl = parser.parse("[surl,service.app.example,port,8001#] fail!");
        assertEquals(ReponseType.RESP_SURL, surl.responseType);
        assertFalse(surl.success);

        // Text that matches no known reply gives RESP_UNKNOWN and not null.
        WatchDeviceParserResult unknown = parser.parse("+CMS ERROR: 500");
        assertFalse(unknown.success);
        assertEquals(ReponseType.RESP_UNKNOWN, unknown.responseType);
    }
}
