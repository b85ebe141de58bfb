package pl.tormedor.myfrap2.activity;

import static org.junit.Assert.assertEquals;
import static pl.tormedor.myfrap2.AppTestSupport.waitFor;
import static pl.tormedor.myfrap2.activity.WatchFixture.*;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.MyFriend;

@RunWith(RobolectricTestRunner.class)
public class DeviceContextMenuDialogTest {

    @Test
    public void findMakesTheWatchBeep() throws Exception {
        MyFriend watch = watchOnMap();
        DeviceContextMenuDialog menu = menuFor(watch);
        menu.findViewById(R.id.action_marker_contextmenu_find_device).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.device_beeping), org.robolectric.Shadows.shadowOf(shown).getTitle().toString());
        assertEquals("[??*" + IMEI + "*0004*FIND]", received(WATCH).getString(0));
    }
}
