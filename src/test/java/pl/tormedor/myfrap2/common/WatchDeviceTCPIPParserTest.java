package pl.tormedor.myfrap2.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchDeviceTCPIPParserTest {
    private final WatchDeviceTCPIPParser parser = new WatchDeviceTCPIPParser();

    @Test
    public void passwordFrameCarriesIdLengthAndBody() {
        assertEquals("[??*1234*000d*PW,111,PW,222]", parser.generateRequestPassword("111", "222", "1234@devices.tracker.example"));
        assertEquals("[??*1234*0006*PW,222]", parser.generateRequestPassword("", "222", "1234@devices.tracker.example"));
        assertNull(parser.generateRequestPassword("111", "222", "no-at-sign"));
    }

    @Test
    public void replyFrameIsParsedIntoItsType() {
        WatchDeviceParser.WatchDeviceParserResult result = parser.parse("[3G*1234*0002*PW]");
        assertTrue(result.success);
        assertEquals("1234", result.id);
        assertEquals(WatchDeviceParser.ReponseType.RESP_PASSWORD, result.responseType);
        assertFalse(parser.parse("[3G*1234*0004*NOPE]").success);
        assertNull(parser.parse("[3G*1234]"));
        assertNull(parser.parse("3G*1234*0002*PW"));
    }
}
