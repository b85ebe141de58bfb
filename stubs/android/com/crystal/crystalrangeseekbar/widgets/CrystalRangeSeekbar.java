/*
 * Stand-in for com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar (the Crystal Range
 * Seekbar library), which no package registry serves. Written from the app's calls for running
 * under Robolectric.
 *
 * A two-thumb (range) seekbar View. Values are whole numbers from 0 to the max (setMaxValue;
 * default 100); at start the left thumb is at the min and the right one at the max. Geometry,
 * which the app's subclass relies on when it posts MotionEvents:
 *   thumb width  = getThumbWidth() = width of the left thumb bitmap (or a 24dp circle without one)
 *   bar padding  = getBarPadding() = the thumb width
 *   thumb centre = (int) (thumbWidth / 2) + fraction * (getWidth() - barPadding), x relative to
 *                  the view's left edge, fraction = (value - min) / (max - min)
 * ACTION_DOWN picks the thumb whose centre is nearest the touch x (when both thumbs sit at the
 * same place: the right one for a touch right of them, the left one for a touch left of them,
 * and for a touch right on them the first MOVE's direction decides). DOWN / MOVE / UP move the
 * picked thumb to the touch x (rounded to the nearest whole value; the left thumb never passes
 * the right one) and tell the change listener; ACTION_UP also tells the final-value listener.
 * The y of the touch is ignored. Thumbs keep their fraction of the bar when the max changes. A
 * disabled bar ignores touches.
 */
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

public class CrystalRangeSeekbar extends View {

    private static final int BAR_COLOR = 0xFFC1C1C1;
    private static final int BAR_HIGHLIGHT_COLOR = 0xFF0099CC;
    private static final int THUMB_COLOR = 0xFF0099CC;
    private static final int THUMB_PRESSED_COLOR = 0xFF006F94;

    private static final int NONE = 0;
    private static final int LEFT = 1;
    private static final int RIGHT = 2;
    /** Both thumbs at the touch: the first MOVE decides. */
    private static final int UNDECIDED = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;

    private float minValue = 0f;
    private float maxValue = 100f;
    /** Thumb positions as fractions of the bar, 0..1, left <= right. */
    private double leftFraction = 0d;
    private double rightFraction = 1d;
    private int pressedThumb = NONE;
    private float downX;

    private Bitmap leftThumbBitmap;
    private Bitmap rightThumbBitmap;
    private Bitmap leftThumbHighlightBitmap;
    private Bitmap rightThumbHighlightBitmap;

    private OnRangeSeekbarChangeListener changeListener;
    private OnRangeSeekbarFinalValueListener finalValueListener;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        setClickable(true);
    }

    // ---- values ----

    /** Sets the largest value; the thumbs keep their fractions of the bar. */
    public CrystalRangeSeekbar setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
        return this;
    }

    /** The left thumb's value (a whole number). */
    public Number getSelectedMinValue() {
        return valueAt(leftFraction);
    }

    /** The right thumb's value (a whole number). */
    public Number getSelectedMaxValue() {
        return valueAt(rightFraction);
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.changeListener = listener;
    }

    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
        this.finalValueListener = listener;
    }

    // ---- thumbs ----

    public CrystalRangeSeekbar setLeftThumbBitmap(Bitmap bitmap) {
        this.leftThumbBitmap = bitmap;
        requestLayout();
        invalidate();
        return this;
    }

    public CrystalRangeSeekbar setRightThumbBitmap(Bitmap bitmap) {
        this.rightThumbBitmap = bitmap;
        requestLayout();
        invalidate();
        return this;
    }

    public CrystalRangeSeekbar setLeftThumbHighlightBitmap(Bitmap bitmap) {
        this.leftThumbHighlightBitmap = bitmap;
        invalidate();
        return this;
    }

    public CrystalRangeSeekbar setRightThumbHighlightBitmap(Bitmap bitmap) {
        this.rightThumbHighlightBitmap = bitmap;
        invalidate();
        return this;
    }

    /** Width of a thumb in px: the left thumb bitmap's, or a 24dp circle's. */
    public float getThumbWidth() {
        return leftThumbBitmap != null ? leftThumbBitmap.getWidth() : defaultThumbSize();
    }

    /** Space the bar leaves for the thumbs, so they stay inside the view: the thumb width. */
    public float getBarPadding() {
        return getThumbWidth();
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = pickThumb(x);
                downX = x;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                moveThumbTo(x);
                notifyChanged();
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != NONE) {
                    resolveUndecided(x);
                    moveThumbTo(x);
                    notifyChanged();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != NONE) {
                    resolveUndecided(x);
                    moveThumbTo(x);
                    pressedThumb = NONE;
                    notifyChanged();
                    if (finalValueListener != null) {
                        finalValueListener.finalValue(getSelectedMinValue(), getSelectedMaxValue());
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = NONE;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private int pickThumb(float x) {
        float leftX = thumbCentreX(leftFraction);
        float rightX = thumbCentreX(rightFraction);
        float toLeft = Math.abs(x - leftX);
        float toRight = Math.abs(x - rightX);
        if (toLeft < toRight) {
            return LEFT;
        }
        if (toRight < toLeft) {
            return RIGHT;
        }
        // Both thumbs are equally near, so they sit at the same place.
        if (x > rightX) {
            return RIGHT;
        }
        if (x < leftX) {
            return LEFT;
        }
        return UNDECIDED;
    }

    private void resolveUndecided(float x) {
        if (pressedThumb == UNDECIDED && x != downX) {
            pressedThumb = x > downX ? RIGHT : LEFT;
        }
    }

    private void notifyChanged() {
        if (changeListener != null) {
            changeListener.valueChanged(getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    private void moveThumbTo(float x) {
        if (pressedThumb != LEFT && pressedThumb != RIGHT) {
            return;
        }
        float usable = getWidth() - getBarPadding();
        if (usable <= 0) {
            return; // not laid out: no geometry to map the touch to
        }
        double fraction = snap(clamp01((x - thumbCentreOffset()) / usable));
        if (pressedThumb == LEFT) {
            leftFraction = Math.min(fraction, rightFraction);
        } else {
            rightFraction = Math.max(fraction, leftFraction);
        }
    }

    // ---- geometry ----

    private int thumbCentreOffset() {
        return (int) (getThumbWidth() / 2);
    }

    private float thumbCentreX(double fraction) {
        return thumbCentreOffset() + (float) (fraction * (getWidth() - getBarPadding()));
    }

    private Integer valueAt(double fraction) {
        if (maxValue <= minValue) {
            return Math.round(minValue);
        }
        return (int) Math.round(minValue + fraction * (maxValue - minValue));
    }

    /** Moves a fraction onto the nearest whole value (kept as is while the range is empty). */
    private double snap(double fraction) {
        if (maxValue <= minValue) {
            return fraction;
        }
        double value = Math.round(minValue + fraction * (maxValue - minValue));
        return clamp01((value - minValue) / (maxValue - minValue));
    }

    private static double clamp01(double v) {
        if (Double.isNaN(v)) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, v));
    }

    private float defaultThumbSize() {
        return Math.round(24 * density);
    }

    private float thumbHeight() {
        float left = leftThumbBitmap != null ? leftThumbBitmap.getHeight() : defaultThumbSize();
        float right = rightThumbBitmap != null ? rightThumbBitmap.getHeight() : defaultThumbSize();
        return Math.max(left, right);
    }

    // ---- measure / draw ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wantedWidth = Math.round(200 * density) + getPaddingLeft() + getPaddingRight();
        int wantedHeight = Math.round(Math.max(thumbHeight(), 4 * density))
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec),
                resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        float barHalf = 2 * density;
        float leftX = thumbCentreX(leftFraction);
        float rightX = thumbCentreX(rightFraction);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BAR_COLOR);
        rect.set(thumbCentreX(0d), cy - barHalf, thumbCentreX(1d), cy + barHalf);
        canvas.drawRoundRect(rect, barHalf, barHalf, paint);

        paint.setColor(BAR_HIGHLIGHT_COLOR);
        rect.set(leftX, cy - barHalf, rightX, cy + barHalf);
        canvas.drawRect(rect, paint);

        drawThumb(canvas, leftX, cy, pressedThumb == LEFT || pressedThumb == UNDECIDED,
                leftThumbBitmap, leftThumbHighlightBitmap);
        drawThumb(canvas, rightX, cy, pressedThumb == RIGHT || pressedThumb == UNDECIDED,
                rightThumbBitmap, rightThumbHighlightBitmap);
    }

    private void drawThumb(Canvas canvas, float x, float cy, boolean pressed,
                           Bitmap normal, Bitmap highlight) {
        Bitmap bitmap = pressed && highlight != null ? highlight : normal;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, cy - bitmap.getHeight() / 2f, paint);
        } else {
            paint.setColor(pressed ? THUMB_PRESSED_COLOR : THUMB_COLOR);
            canvas.drawCircle(x, cy, defaultThumbSize() / 2f, paint);
        }
    }
}
