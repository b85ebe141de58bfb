/*
 * Static helpers for the friends and map screens. They convert a Bitmap to and from Base64 PNG
 * text, crop it to a circle (optionally with white padding), trim or flatten transparent pixels,
 * read the device's current UTC offset, check phone strings and estimate meters from steps. The
 * two invite dialogs share one flow: on OK the typed address becomes a single PersonToImport, a
 * MatchContactsTask is started with the caller's display name and email and the device UID, and
 * the same list is passed to MyFriendsCache.synchronizeCache. loadMyFriendIconTo fills an
 * ImageView from a bundled drawable or through Glide.
 */
package pl.tormedor.myfrap2.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.InputType;
import android.util.Base64;
import android.util.Pair;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.http.MatchContactsTask;
import pl.tormedor.myfrap2.other.CircleTransform;

public class MyFriendsHelper {
    /**
     * PNG is lossless, so the quality value 90 is ignored; Base64.DEFAULT adds line breaks, and
     * decodeBase64 uses the same flag to read the text back.
     */
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 90, baos);

        byte[] b = baos.toByteArray();
        String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);

        return imageEncoded;
    }

    public static Bitmap decodeBase64(String input) {

        // Base64.decode throws IllegalArgumentException on malformed text, and BitmapFactory
        // returns null when the bytes are not an image.
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);

        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    /**
     * Paints an opaque circle, then draws src with SRC_IN, so src colour is kept only where the
     * circle is and everything else stays transparent.
     */
    public static Bitmap getCroppedBitmap(Bitmap src) {
        Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
        paint.setAntiAlias(true);
        // Starting fully transparent is what leaves the corners outside the circle clear after
        // SRC_IN.
        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
        paint.setColor(0xff424242);
        // The radius is half the width, so a 100x60 image gets radius 50 around (50, 30), and its
        // top and bottom stay flat instead of round.
        canvas.drawCircle(src.getWidth() / 2, src.getHeight() / 2, src.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, rect, rect, paint);
        return dest;
    }

    /**
     * Adds defaultPadding on every side before cropping. A 100x100 image with padding 10 becomes
     * 120x120 with radius 60, so white shows between each edge midpoint and the circle, while the
     * image corners are cut away.
     */
    public static Bitmap getCroppedBitmapWithPadding(Bitmap imgSrc, int defaultPadding) {
        Bitmap bmOverlay = null;

        // Create a padding around the image
        int padder = defaultPadding;
        bmOverlay = Bitmap.createBitmap(imgSrc.getWidth() + padder * 2,
                imgSrc.getHeight() + padder * 2, imgSrc.getConfig());

        // The white fill is what the padding band shows, because drawBitmap only covers the inner
        // area.
        bmOverlay.eraseColor(Color.WHITE); // Fill the padder with color

        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(imgSrc, padder, padder, null);

        return getCroppedBitmap(bmOverlay);
    }

    public static Pair<Integer, Integer> getLocalDeviceTimeZone() {
        GregorianCalendar gcal = new GregorianCalendar();
        TimeZone tz = gcal.getTimeZone();
        // The offset in effect now: a zone at +1h with 1h DST gives 7200000 ms in summer and
        // 3600000 ms in winter.
        long x = tz.getOffset(System.currentTimeMillis());
        // Both values are truncated totals, not hours plus a remainder: 7200000 ms gives (2, 120),
        // and a +5:30 zone (19800000 ms) gives (5, 330).
        int tzhour = (int) TimeUnit.HOURS.convert(x, TimeUnit.MILLISECONDS);
        int tzmin = (int) TimeUnit.MINUTES.convert(x, TimeUnit.MILLISECONDS);
        Pair<Integer, Integer> res = new Pair<Integer, Integer>(tzhour, tzmin);
        return res;
    }

    /**
     * ****************************************************************************************************
     * *************** MyFriends import.
     */
    public static void inviteBySingleEmailDialog(Activity context, String displayName, String displayEmail, String mailTo) {
        // mailTo pre-fills the box and must be non-null, because isEmpty is called on it.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        final Activity mapsActivity = context;

        dialog.setMessage(R.string.enter_email);

        final EditText emailEditBox = new EditText(context);
        emailEditBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEditBox.setHint("Email...");
        if (!mailTo.isEmpty()) {
            emailEditBox.setText(mailTo);
        }
        dialog.setView(emailEditBox);

        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String email = emailEditBox.getText().toString();
                // Blank input and the exact address on the next branch end the click with no
                // action and no message; the dialog still closes.
                if (email.trim().isEmpty()) {

                } else if (email.equals("<deviceID>@devices.tracker.example")) {
                } else {
                    List<PersonToImport> toImport = new ArrayList<>();
                    toImport.add(new PersonToImport("", email, ""));

                    // The cache is synchronized in the same click as the match task, with the same
                    // one-entry list.
                    String accountID = LocalConfiguration.getUniqueDeviceUID(mapsActivity.getContentResolver(), mapsActivity);
                    new MatchContactsTask(mapsActivity, mapsActivity, displayName, displayEmail, accountID, toImport).execute();
                    MyFriendsCache mc = new MyFriendsCache(context);
                    mc.synchronizeCache(context, toImport);

                    // Only an address ending in neither of the two suffixes gets the email
                    // invitation dialog, with that single address.
                    if (!(email.endsWith("@devices.tracker.example") || email.endsWith("@campaigns.tracker.example"))) {
                        List<String> emails = new ArrayList<>();
                        emails.add(email);
                        EmailHelper.showEmailInvitationDialog(mapsActivity, emails);
                    }
                }
            }
        });

        dialog.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        dialog.show();
    }


    public static boolean isPhoneValid(String str) {
        String expression = "[0-9]+";
        // The input must be digits only and at least three characters long: "123" passes, "12" and
        // "+48 600" fail. Call normalizePhone first so that "+48 600" becomes "0048600" and
        // passes.
        return str.matches(expression) && str.length() > 2;
    }

    /**
     * Every plus sign, not only a leading one, becomes "00", and spaces and dashes are removed:
     * "+48 600-100" gives "0048600100". Other characters, such as parentheses, are kept.
     */
    public static String normalizePhone(String raw) {
        String out = raw;
        out = out.replace("+", "00");
        out = out.replace(" ", "");
        out = out.replace("-", "");
        return out;
    }

    /**
     * The numeric keyboard limits input to digits; on OK the digits get the devices suffix
     * appended and then go through the same match-and-cache steps as the email dialog, with no
     * invitation dialog.
     */
    public static void inviteDeviceById(Activity context, String displayName, String displayEmail, String mailTo) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        final Activity mapsActivity = context;

        dialog.setMessage(R.string.provide_device_id);

        final EditText emailEditBox = new EditText(context);
        emailEditBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        emailEditBox.setHint(R.string.text_device_id);
        if (!mailTo.isEmpty()) {
            emailEditBox.setText(mailTo);
        }
        dialog.setView(emailEditBox);

        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String email = emailEditBox.getText().toString();
                if (email.trim().isEmpty()) {
                } else {
                    String res = email + "@devices.tracker.example";
                    List<PersonToImport> toImport = new ArrayList<>();
                    toImport.add(new PersonToImport("", res, ""));

                    // send task to match with this sender email
                    String accountID = LocalConfiguration.getUniqueDeviceUID(mapsActivity.getContentResolver(), mapsActivity);
                    new MatchContactsTask(mapsActivity, mapsActivity, displayName, displayEmail, accountID, toImport).execute();
                    MyFriendsCache mc = new MyFriendsCache(context);
                    mc.synchronizeCache(context, toImport);
                }
            }
        });

        dialog.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        // Showing is skipped while the activity is finishing, so no dialog window is attached to
        // an activity that is being closed.
        if (!context.isFinishing()) {
            dialog.show();
        }
    }

    public static void loadMyFriendIconTo(Context context, MyFriend friend, ImageView iconView) {
        if (friend.fb_headicon.startsWith("resid://")) {
            String resid = friend.fb_headicon.substring(8);
            Integer resId = context.getResources().getIdentifier(resid, "drawable", "pl.tormedor.myfrap2");
            Bitmap img = BitmapFactory.decodeResource(context.getResources(), resId);
            // todo make it as circle like in glide
            friend.setBitmap(img);
            iconView.setImageBitmap(img);
        } else {
            try {
                // Glide shows the friend's default icon until the load finishes, shows a half-size
                // thumbnail first, rounds the image with CircleTransform and caches both source
                // and result on disk.
                Glide.with(context).load(friend.fb_headicon)
                        .crossFade()
                        .placeholder(friend.getDefaultIconResource())
                        .thumbnail(0.5f)
                        .bitmapTransform(new CircleTransform(context))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(iconView);
            } catch (IllegalArgumentException iae) {
                // A failure to start the load is only logged, and the view keeps whatever it
                // showed before.
                iae.printStackTrace();
            }

        }
    }

    /**
     * Reads every pixel with getPixel and records, for each edge, the smallest distance to a pixel
     * that is not exactly 0x00000000. A pixel with zero alpha but non-zero colour counts as
     * content. Example: in a 10x10 image with content only in columns 3..6 and rows 2..7, the
     * distances are left 3, right 3, top 2 and bottom 2, giving a 4x6 crop.
     */
    public static Bitmap removeTransparency2( Bitmap srcImage ) {

        int imgHeight = srcImage.getHeight();
        int imgWidth = srcImage.getWidth();

        int smallX=0, largeX=0, smallY=0, largeY=0;
        int left_space=imgWidth, right_space=imgWidth, top_space=imgHeight, bottom_space=imgHeight;

        for(int i=0;i<imgWidth;i++){
            for(int j=0;j<imgHeight;j++){
                if(srcImage.getPixel(i, j) != 0x00000000){      // 0x00000000 - is transparent in 32bit
                    if( (0+i)<left_space){
                        smallX=0+i;
                        left_space=smallX;
                    }
                    // right_space and bottom_space end as the number of empty columns and rows
                    // between the far edge and the content.
                    if((imgWidth-1-i)<right_space) {
                        largeX = imgWidth - 1 - i;
                        right_space=largeX;
                    }
                    if( (0+j)<top_space){
                        smallY=0+j;
                        top_space=smallY;
                    }
                    if((imgHeight-1-j)<bottom_space) {
                        largeY=imgHeight-1-j;
                        bottom_space=largeY;
                    }
                }
            }
        }

        // nothing found: keep the whole image
        if (left_space == imgWidth) left_space = right_space = top_space = bottom_space = 0;
        // assign boundaries of image without transparency
        int boundWidth= imgWidth - left_space - right_space;
        int boundHeight= imgHeight - top_space - bottom_space;

        // crop the image
        Bitmap trimmedBitmap = Bitmap.createBitmap(srcImage, left_space, top_space, boundWidth, boundHeight);

        return trimmedBitmap;
    }

    /**
     * Copies the pixels once into a row-major array (index x + y*width), then finds the edges in
     * turn: left, top, right, bottom. Each later search skips the area the earlier ones proved
     * empty, and for the 10x10 example it gives left 3, top 2, right 6, bottom 7.
     */
    public static Bitmap removeTransparency3(Bitmap originalBitmap)
    {
        int left,top,right,bottom;

        int w = originalBitmap.getWidth();
        int h = originalBitmap.getHeight();

        int[] pixels = new int[originalBitmap.getWidth() * originalBitmap.getHeight()];
        originalBitmap.getPixels(pixels, 0, originalBitmap.getWidth(), 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());

        //search left
        for (left=0;left<originalBitmap.getWidth();left++)
        {
            boolean found = false;
            for (int y=0;y<originalBitmap.getHeight();y++)
            {
                if (pixels[left + y*originalBitmap.getWidth()] != 0)
                {
                    found=true;
                    break;
                }
            }
            if (found) break;
        }
        // nothing found: keep the whole image
        if (left >= w) left = 0;

        for (top=0;top<originalBitmap.getHeight();top++)
        {
            boolean found = false;
            // The top search starts at column left, because the columns before it are already
            // known to be empty.
            for (int x=left;x<originalBitmap.getWidth();x++)
            {
                if (pixels[x + top*originalBitmap.getWidth()] != 0)
                {
                    found=true;
                    break;
                }
            }
            if (found) break;
        }
        if (top >= h) top = 0;

        for(right=originalBitmap.getWidth()-1;right>=left;right--)
        {
            boolean found = false;
            for(int y=originalBitmap.getHeight()-1;y >= top;y--)
            {
                if (pixels[right + y*originalBitmap.getWidth()] != 0)
                {
                    found=true;
                    break;
                }
            }
            if (found) break;
        }
        if (right < left) right = w - 1;


        for(bottom=originalBitmap.getHeight()-1;bottom>=top;bottom--)
        {
            boolean found = false;
            for(int x=originalBitmap.getWidth()-1;x >= left;x--)
            {
                if (pixels[x + bottom*originalBitmap.getWidth()] != 0)
                {
                    found=true;
                    break;
                }
            }
            if (found) break;
        }
        if (bottom < top) bottom = h - 1;

        // right and bottom are the last content column and row, so both are included.
        return Bitmap.createBitmap(originalBitmap,left,top,right-left+1,bottom-top+1);
    }

    public static Bitmap removeTransparency1(Bitmap srcImage)
    {
        // Nothing is cropped: the image is drawn over white, so transparent pixels become white,
        // partly transparent ones are blended with white, and the size stays the same.
        Bitmap blackBgroundBitmap = Bitmap.createBitmap(srcImage.getWidth(), srcImage.getHeight(), srcImage.getConfig());
        blackBgroundBitmap.eraseColor(Color.WHITE);

        Canvas c = new Canvas(blackBgroundBitmap);
        c.drawBitmap(srcImage, 0f, 0f, null);

        return blackBgroundBitmap;
    }

    public static int getStepsAsMeters(int number){
        int res;
        // Uses 0.35 m per step and truncates the result: 1000 steps give 350, and 3 steps give 1
        // (from 1.05).
        res = (int)(number*0.35);
        return res;
    }

}
