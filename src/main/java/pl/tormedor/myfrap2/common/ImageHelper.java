package pl.tormedor.myfrap2.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Bitmap helpers for the map markers: a drawable as a bitmap, and a label drawn in the middle of
 * a bitmap (the cluster size on the marker circle).
 */
public class ImageHelper {

    /**
     * A BitmapDrawable gives its own bitmap; anything else is drawn at its intrinsic size (1x1
     * when it has none, as a colour or shape does).
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns a mutable copy of the bitmap with the text centred on it in bold black, its size
     * scaled with the screen density. The source bitmap is left unchanged.
     */
    public static Bitmap drawTextToBitmap(Context context, Bitmap bitmap, String text) {
        float scale = context.getResources().getDisplayMetrics().density;

        Bitmap.Config bitmapConfig = bitmap.getConfig();
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        Bitmap result = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize((int) (14 * scale));
        paint.setFakeBoldText(true);

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int x = (result.getWidth() - bounds.width()) / 2;
        int y = (result.getHeight() + bounds.height()) / 2;

        canvas.drawText(text, x, y, paint);
        return result;
    }
}
