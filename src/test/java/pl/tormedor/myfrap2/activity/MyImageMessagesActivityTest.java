/*
 * Drives the watch photos grid. The backend stub reports one image for a watch, and the screen
 * downloads it into the files directory, shows its details, shares it and deletes it. picture()
 * builds a real 4x4 RGB PNG so that the downloaded bytes can be compared exactly.
 */
package pl.tormedor.myfrap2.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.tormedor.myfrap2.activity.ListScreensSupport.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.tormedor.myfrap2.AppTestSupport;
import pl.tormedor.myfrap2.R;

/** C8: pictures from watches (drawer "photos"): download, details, share, delete. */
@RunWith(RobolectricTestRunner.class)
public class MyImageMessagesActivityTest {
    static final String WATCH = "123456789012345@devices.tracker.example";

    /**
     * Encodes the image with the desktop ImageIO of the JVM running the tests. The byte check
     * below compares raw bytes, so the ".jpg" file name does not have to match the PNG format.
     */
    private static byte[] picture() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    @Test
    public void downloadsShowsSharesAndDeletesAPicture() throws Exception {
        AppTestSupport.freshBackendAndPhone();
        account("Alice", "alice@example.com");
        adds(WATCH);
        mapLoadsFriends();
        byte[] png = picture();
        put("/stub/watchreport?email=" + WATCH, new JSONObject().put("image",
                new JSONObject().put("fname", "pic1.jpg").put("data", Base64.encodeToString(png, Base64.NO_WRAP))));

        MyImageMessagesActivity a = Robolectric.buildActivity(MyImageMessagesActivity.class).setup().get();
        RecyclerView grid = a.findViewById(R.id.main_recycler);
        File file = new File(a.getFilesDir(), "pic1.jpg");
        // The wait needs both the adapter count and a bound row with a visible share button. The
        // test takes that visible button as the sign that the file is written before it reads it.
        AppTestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 1 && !rows(grid).isEmpty()
                && rows(grid).get(0).findViewById(R.id.imageViewShareImage).getVisibility() == View.VISIBLE);
        assertArrayEquals(png, Files.readAllBytes(file.toPath()));
        assertEquals(View.GONE, a.findViewById(R.id.txtNoImagesFound).getVisibility());
        View picture = rows(grid).get(0);

        picture.findViewById(R.id.imageThumb).performClick();
        // Tapping the thumbnail shows a message ending in text_device followed by the device id.
        assertTrue(lastMessage().endsWith(a.getString(R.string.text_device) + " 123456789012345"));

        picture.findViewById(R.id.imageViewShareImage).performClick();
        Intent shared = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", shared.getType());
        assertTrue(((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).toString().startsWith("content://pl.tormedor.myfrap2/"));

        picture.findViewById(R.id.imageViewDeleteImage).performClick();
        // Confirming removes the item, shows the empty text again and deletes the file.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtNoImagesFound).getVisibility());
        assertFalse(file.exists());
    }
}
