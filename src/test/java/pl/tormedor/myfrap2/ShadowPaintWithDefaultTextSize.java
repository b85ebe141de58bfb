package pl.tormedor.myfrap2;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativePaint;
import org.robolectric.shadows.ShadowPaint;

/**
 * Android's Paint starts with text size 12 px; Robolectric's legacy Paint with 0, which makes
 * GeoHelper.createPureTextIcon (distance labels: location history, distance line) create a 0-high bitmap.
 */
@Implements(value = Paint.class, shadowPicker = ShadowPaintWithDefaultTextSize.Picker.class)
public class ShadowPaintWithDefaultTextSize extends ShadowPaint {
    /** Native graphics (LaunchApp) keeps Robolectric's native Paint, which starts at 12 px already. */
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowPaintWithDefaultTextSize.class, ShadowNativePaint.class);
        }
    }

    private Float size;

    @Implementation
    @Override
    protected float getTextSize() {
        return size == null ? 12f : size;
    }

    @Implementation
    @Override
    protected void setTextSize(float textSize) {
        size = textSize;
        super.setTextSize(textSize);
    }
}
