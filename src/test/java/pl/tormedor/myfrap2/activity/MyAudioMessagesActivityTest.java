/*
 * Drives the watch message screen under Robolectric. The backend stub returns a watch report with
 * an audio entry, and the screen lists, downloads, plays, shares and deletes messages, reloading
 * on the new-audio-arrived local broadcast. watchRecords sets the stub's audio to a given file
 * name with VOICE as its data. rowWithIcon finds a row by the drawable its play button was created
 * from. The first test also pre-creates the message cache database at version 5 before the screen
 * opens. The second checks that a search typed during a download starts no other message.
 */
package pl.tormedor.myfrap2.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.tormedor.myfrap2.activity.ListScreensSupport.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import pl.tormedor.myfrap2.AppTestSupport;
import pl.tormedor.myfrap2.BackendReplacement;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.MyFriend;

/** C7: voice and text messages of a watch, opened from the watch's menu. */
@RunWith(RobolectricTestRunner.class)
public class MyAudioMessagesActivityTest {
    /**
     * A 15-digit device id. WATCH is this id as an address on the tracker domain, and rows are
     * found by the id's text.
     */
    static final String IMEI = "123456789012345";
    static final String WATCH = IMEI + "@devices.tracker.example";
    /**
     * The bytes each stubbed recording carries, compared byte for byte with the downloaded file.
     */
    static final byte[] VOICE = {1, 2, 3, 4, 5};

    /**
     * Replaces the stubbed watch report for WATCH with one audio entry. NO_WRAP keeps the Base64
     * on one line inside the JSON. Calling it again with a new name is what lets a later reload
     * find another message.
     */
    private static void watchRecords(String fname) throws Exception {
        put("/stub/watchreport?email=" + WATCH, new JSONObject().put("audio",
                new JSONObject().put("fname", fname).put("data", Base64.encodeToString(VOICE, Base64.NO_WRAP))));
    }

    /**
     * Voice rows show a play icon and text rows a text icon, so the resource id the drawable was
     * created from tells them apart. Only rows currently bound are searched, and AssertionError is
     * thrown when none matches.
     */
    private static View rowWithIcon(RecyclerView list, int icon) {
        for (View r : rows(list))
            if (shadowOf(((ImageView) r.findViewById(R.id.imageViewPlayStopAudioFile)).getDrawable()).getCreatedFromResId() == icon) return r;
        throw new AssertionError("no row with that icon");
    }

    /**
     * The count reads shown/total, so "(1/1)" means the one recording is listed. A text sent from
     * the dialog is then stored on the backend as a message for the watch.
     */
    @Test
    public void listsPlaysSharesDeletesAndReloadsOnNewAudio() throws Exception {
        AppTestSupport.freshBackendAndPhone();
        account("Alice", "alice@example.com");
        adds(WATCH);
        MyFriend watch = mapLoadsFriends().get(0);
        watchRecords("rec1.amr");
        // the message cache was left by an earlier version whose table already has the mine column
        File db = ctx().getDatabasePath("auiomsgcache.db");
        db.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(db, null);
        old.execSQL("CREATE TABLE auiomsgcache(_id integer primary key autoincrement, fname text not null, reportdate integer not null,"
                + " email text not null, deleted integer not null, mine integer not null)");
        old.setVersion(5);
        old.close();

        Intent intent = new Intent(ctx(), MyAudioMessagesActivity.class);
        watch.toIntent(intent, true); // DialogActionProcessor.openShowAudioMessagesDialog
        MyAudioMessagesActivity a = Robolectric.buildActivity(MyAudioMessagesActivity.class, intent).setup().get();
        TextView total = a.findViewById(R.id.txtTotalNumber);
        AppTestSupport.waitFor(() -> total.getText().toString().equals("(1/1)"));
        // the parent sends a text through the text message dialog; the server keeps it as the watch got it
        a.findViewById(R.id.btnTextMessage).performClick();
        Dialog text = ShadowDialog.getLatestDialog();
        ((EditText) text.findViewById(R.id.txtMessage)).setText("Wracaj na obiad");
        text.findViewById(R.id.btnSendMessage).performClick();
        AppTestSupport.waitFor(() -> !text.isShowing());
        // The text is kept under the fname "txt:" plus the message, URI-encoded in the query.
        // success true means the backend holds it.
        assertTrue(BackendReplacement.get("/downloadaudiomsg/" + uid() + "?email=" + WATCH + "&fname=" + Uri.encode("txt:Wracaj na obiad"))
                .getBoolean("success"));
        // a reload lists the watch's voice and the parent's own text once each
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("new-audio-arrived"));
        // The reload after the broadcast lists the voice message and the text each once, giving
        // (2/2).
        AppTestSupport.waitFor(() -> total.getText().toString().equals("(2/2)"));
        RecyclerView list = a.findViewById(R.id.main_recycler);

        View voice = rowWithIcon(list, R.drawable.ic_play_arrow_black_24dp);
        File file = new File(a.getFilesDir(), "rec1.amr");
        // ShadowMediaPlayer can prepare a data source only after media info is registered for it.
        // Here that is a 1000 ms duration with no preparation delay, for the path the download
        // writes to.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        voice.findViewById(R.id.imageViewPlayStopAudioFile).performClick();
        // The click downloads the file before playing it. The icon switches to stop once playback
        // has started.
        AppTestSupport.waitFor(file::exists);
        AppTestSupport.waitFor(() -> shadowOf(((ImageView) voice.findViewById(R.id.imageViewPlayStopAudioFile)).getDrawable())
                .getCreatedFromResId() == R.drawable.ic_stop_black_24dp);
        assertArrayEquals(VOICE, Files.readAllBytes(file.toPath()));
        // playing it again releases the first player
        Field player = list.getChildViewHolder(voice).getClass().getDeclaredField("mPlayer");
        player.setAccessible(true);
        MediaPlayer first = (MediaPlayer) player.get(list.getChildViewHolder(voice));
        voice.findViewById(R.id.imageViewPlayStopAudioFile).performClick();
        // END is the shadow player's state after release(), so the second click freed the first
        // player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        voice.findViewById(R.id.imageViewShareAudio).performClick();
        // Sharing starts a chooser, and the real share intent is its EXTRA_INTENT. A voice message
        // is shared as a content Uri under the app's authority, and a text message as EXTRA_TEXT.
        Intent shared = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).toString().startsWith("content://pl.tormedor.myfrap2/"));
        rowWithIcon(list, R.drawable.ic_text_fields_black_24dp).findViewById(R.id.imageViewShareAudio).performClick();
        assertEquals("Wracaj na obiad", shadowOf(a).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT));

        voice.findViewById(R.id.imageViewDeleteAudio).performClick();
        // Confirming removes the row and the downloaded file. The count is asserted at once, so it
        // is updated without waiting.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("(1/1)", total.getText().toString());
        assertFalse(file.exists());

        // A new file name on the server plus a broadcast brings the count back to (2/2): the text
        // and rec2.amr, without the deleted rec1.amr.
        watchRecords("rec2.amr");
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("new-audio-arrived"));
        AppTestSupport.waitFor(() -> total.getText().toString().equals("(2/2)"));
    }

    /**
     * Two watches each report a recording, and building the activity without an intent lists every
     * sender. After playing the second watch's message, the first IMEI is typed into the search
     * while rec2.amr downloads.
     */
    @Test
    public void aSearchWhileAVoiceDownloadsPlaysNoOtherMessage() throws Exception {
        AppTestSupport.freshBackendAndPhone();
        account("Alice", "alice@example.com");
        String other = "223456789012345@devices.tracker.example";
        adds(WATCH, other);
        mapLoadsFriends();
        watchRecords("rec1.amr");
        put("/stub/watchreport?email=" + other, new JSONObject().put("audio",
                new JSONObject().put("fname", "rec2.amr").put("data", Base64.encodeToString(VOICE, Base64.NO_WRAP))));
        MyAudioMessagesActivity a = Robolectric.buildActivity(MyAudioMessagesActivity.class).setup().get(); // every sender
        TextView total = a.findViewById(R.id.txtTotalNumber);
        AppTestSupport.waitFor(() -> total.getText().toString().equals("(2/2)"));
        // Rows are found by text, and "2234567890" is a prefix of the second device id only.
        View second = row(a.findViewById(R.id.main_recycler), "2234567890");
        second.findViewById(R.id.imageViewPlayStopAudioFile).performClick();
        ((EditText) a.findViewById(R.id.txtSearchFriendName)).setText(IMEI); // while rec2.amr downloads
        AppTestSupport.waitFor(() -> new File(a.getFilesDir(), "rec2.amr").exists()
                && second.findViewById(R.id.progressPlayStopAudioFileProgress).getVisibility() == View.GONE);
        // rec1.amr belongs to the message the search leaves visible, and it must not have been
        // downloaded.
        assertFalse(new File(a.getFilesDir(), "rec1.amr").exists());
    }
}
