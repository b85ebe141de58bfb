/*
 * Draws five dots in a row and enlarges one at a time while a repeating ValueAnimator runs
 * progress from 0 to 1. The animator is created on attach, or when the view becomes shown, and
 * torn down on detach or hide. Each update stores progress and calls invalidate, and onDraw then
 * works out from that one value which dot is active and how large it is.
 */
package pl.tormedor.myfrap2.dotprogressbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A row of dots where one dot after the other grows and lights up, to show that work is in
 * progress. It animates only while attached and visible.
 */
public class DotProgressBar extends View {

    private static final int DOTS_AMOUNT = 5;
    /**
     * One full sweep over all dots, in milliseconds, so each dot is active for 240 ms.
     */
    private static final long ANIMATION_DURATION = 1200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Null whenever no animation runs; startAnimation checks this so that it never builds a second
     * animator.
     */
    private ValueAnimator animator;
    private float progress = 0f;

    public DotProgressBar(Context context) {
        super(context);
        init();
    }

    public DotProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DotProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setColor(Color.LTGRAY);
        activePaint.setColor(Color.DKGRAY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Each dot gets a 16 dp square cell; at density 2 the requested size is 160 by 32 px,
        // which resolveSize may shrink to fit the parent's spec.
        int desiredWidth = (int) (DOTS_AMOUNT * 16 * density);
        int desiredHeight = (int) (16 * density);
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = (float) getWidth() / DOTS_AMOUNT;
        // Half of the cell's smaller side keeps the fully grown dot inside its cell; dots at rest
        // are half that size.
        float maxRadius = Math.min(cellWidth, getHeight()) / 2f;
        float baseRadius = maxRadius * 0.5f;
        float cy = getHeight() / 2f;
        // For example, progress 0.5 gives 2.5, so dot 2 is active with phase 0.5 and grow 1 and is
        // drawn at maxRadius; the modulo maps progress 1.0 back to dot 0.
        int active = (int) (progress * DOTS_AMOUNT) % DOTS_AMOUNT;
        // 0 at the start of the active dot's slot, 1 at its middle, back to 0 at its end
        float phase = progress * DOTS_AMOUNT - (int) (progress * DOTS_AMOUNT);
        float grow = 1f - Math.abs(phase * 2f - 1f);

        for (int i = 0; i < DOTS_AMOUNT; i++) {
            float cx = cellWidth * i + cellWidth / 2f;
            if (i == active) {
                canvas.drawCircle(cx, cy, baseRadius + (maxRadius - baseRadius) * grow, activePaint);
            } else {
                canvas.drawCircle(cx, cy, baseRadius, paint);
            }
        }
    }

    private void startAnimation() {
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            // Cleared so that a later startAnimation builds a new animator.
            animator = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE) {
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The callback also fires when an ancestor changes visibility, so isShown checks the whole
        // chain; a hidden or detached view stops animating.
        if (isAttachedToWindow() && getVisibility() == VISIBLE && isShown()) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }
}
