/*
 * Robolectric tests for the watch edit dialog, opened from the watch marker's context menu.
 * Submitting with a changed password first opens a password-change dialog, and only that dialog's
 * submit sends frames to the watch and stores the result. The tests compare the frames the watch
 * received, the cached MyFriend and the stored configuration. They also check that empty fields,
 * mismatched passwords or an offline watch leave all three unchanged.
 */
package pl.tormedor.myfrap2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static pl.tormedor.myfrap2.activity.WatchFixture.*;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.tormedor.myfrap2.BackendReplacement;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.KeyValueItem;
import pl.tormedor.myfrap2.common.MyFriend;

@RunWith(RobolectricTestRunner.class)
public class KidsWatchDeviceEditDialogTest {

    /**
     * Opens the editor the way a user does, through the edit action of the marker menu, and
     * returns the dialog shown.
     */
    private static Dialog openEditor() throws Exception {
        DeviceContextMenuDialog menu = menuFor(watchOnMap());
        menu.findViewById(R.id.action_marker_contextmenu_edit_device).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Selects by displayed name; every matching item is selected in turn, so the last match wins,
     * and with no match the spinner keeps its selection.
     */
    private static void select(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (((KeyValueItem) spinner.getAdapter().getItem(i)).getName().equals(name)) {
                spinner.setSelection(i);
            }
        }
    }

    @Test
    public void editedSettingsAndNewPasswordReachTheWatchAndAreStored() throws Exception {
        Dialog editor = openEditor();
        type(editor, R.id.txtDeviceName, "Ala");
        type(editor, R.id.txtWatchPassword, "654321");
        for (int i = 1; i <= 6; i++) {   // five go in PHB, the sixth in PHB2
            // Names are '@' + i, so "A" to "F". In the PHB frames a name appears as its hex code,
            // 0041 for 'A', and "+48 600100201" appears as 0048600100201, with "+" turned into 00
            // and the space dropped.
            type(editor, editor.getContext().getResources().getIdentifier("txtPersonName" + i, "id", editor.getContext().getPackageName()), "" + (char) ('@' + i));
            type(editor, editor.getContext().getResources().getIdentifier("txtPersonNumber" + i, "id", editor.getContext().getPackageName()), "+48 60010020" + i);
        }
        type(editor, R.id.txtSOSNumber1, "600100200");
        ((Spinner) editor.findViewById(R.id.spinnerUploadTime)).setSelection(1);
        // Upload index 1 is sent as UPLOAD,60. "Polish" goes out as 12 and "UTC+1:00" as +1 in the
        // LZ frame, and lang 12 is stored in the config.
        select(editor.findViewById(R.id.spinnerLanguage), "Polish");
        select(editor.findViewById(R.id.spinnerTimeZone), "UTC+1:00");
        editor.findViewById(R.id.imgHeader).performClick();
        GridView icons = ShadowDialog.getLatestDialog().findViewById(R.id.gridDeviceIcons);
        icons.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.btnSubmit).performClick();

        Dialog passwordChange = ShadowDialog.getLatestDialog();
        // The old-password field is preset with the watch's current password, so only the repeat
        // needs typing.
        assertEquals("123456", ((EditText) passwordChange.findViewById(R.id.txtOldPassword)).getText().toString());
        type(passwordChange, R.id.txtRepeatPassword, "654321");
        passwordChange.findViewById(R.id.btnSubmit).performClick();
        waitForMessage(R.string.device_edit_success_message);

        JSONArray frames = received(WATCH);
        // Each frame is "??*" + IMEI + "*" + four hex digits + "*" + payload, and the digits give
        // the payload length: "PW,123456,PW,654321" has 19 characters (0x13) and the PHB payload
        // has 98 (0x62). The password frame comes first.
        assertEquals("[[??*" + IMEI + "*0013*PW,123456,PW,654321],"
                + "[??*" + IMEI + "*0062*PHB,0048600100201,0041,0048600100202,0042,0048600100203,0043,0048600100204,0044,0048600100205,0045],"
                + "[??*" + IMEI + "*001b*PHB2,0048600100206,0046,,,,],"
                + "[??*" + IMEI + "*0009*UPLOAD,60],"
                + "[??*" + IMEI + "*0008*LZ,12,+1],"
                + "[??*" + IMEI + "*000f*SOS,600100200,,]]", frames.toString().replace("\"", "").replace("\\/", "/"));
        MyFriend stored = cached(WATCH);
        assertEquals("654321", stored.devicePassword);
        assertEquals("Ala", stored.user_name);
        assertEquals(Integer.valueOf(60), stored.uploadTime);
        assertEquals("resid://watch_icon_3", stored.fb_headicon);
        // The config is looked up by the new password, so an entry still holding 123456 cannot
        // satisfy it.
        JSONObject config = configWhen(WATCH, c -> "654321".equals(c.optString("devicePassword")));
        assertEquals("Ala", config.getString("user_name"));
        // Index 5 is the sixth person, "F", the one sent in PHB2.
        assertEquals("F", config.getJSONArray("phonebook").getJSONObject(5).getString("name"));
        assertEquals(12, config.getInt("lang"));
        assertEquals("resid://watch_icon_3", config.getString("fb_headicon"));
    }

    @Test
    public void emptyFieldsMismatchedPasswordsAndAnOfflineWatchStopTheChange() throws Exception {
        Dialog editor = openEditor();
        // A single space counts as an empty number.
        type(editor, R.id.txtGSMNumber, " ");
        editor.findViewById(R.id.btnSubmit).performClick();
        assertEquals(editor.getContext().getString(R.string.phone_cannot_be_empty_message), shownMessage());
        type(editor, R.id.txtGSMNumber, "600100200");
        type(editor, R.id.txtWatchPassword, "");
        editor.findViewById(R.id.btnSubmit).performClick();
        assertEquals(editor.getContext().getString(R.string.password_cannot_be_empty_message), shownMessage());

        type(editor, R.id.txtWatchPassword, "654321");
        editor.findViewById(R.id.btnSubmit).performClick();
        Dialog passwordChange = ShadowDialog.getLatestDialog();
        type(passwordChange, R.id.txtRepeatPassword, "654320");
        passwordChange.findViewById(R.id.btnSubmit).performClick();
        assertEquals(editor.getContext().getString(R.string.passwords_dont_match_message), shownMessage());

        // Marks the watch offline in the backend replacement before matching passwords are
        // confirmed.
        BackendReplacement.get("/stub/watchstate?email=" + WATCH + "&online=0");
        type(passwordChange, R.id.txtRepeatPassword, "654321");
        passwordChange.findViewById(R.id.btnSubmit).performClick();
        waitForMessage(R.string.request_cannot_be_processed_by_device);
        // With the watch offline, no frame is sent, the cached password stays the old one and no
        // config is stored.
        assertEquals(0, received(WATCH).length());
        assertEquals("123456", cached(WATCH).devicePassword);
        assertNull(config(WATCH));
    }
}
