/*
 * Lets code move a range thumb to a value by simulating a touch drag. The setters find the thumb's
 * current position and call processMovement. That dispatches a down event at once, a move to the
 * target 100 ms later and an up 100 ms after that, through a Timer whose tasks switch to the UI
 * thread. Values are scaled to pixels with currentMaxValue, so setMaxValue must be called first.
 * The view's context must be an Activity.
 */
package pl.tormedor.myfrap2;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.crystal.crystalrangeseekbar.widgets.BubbleThumbRangeSeekbar;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

import java.util.Timer;
import java.util.TimerTask;

public class CustomBubbleThumbRangeSeekbar extends BubbleThumbRangeSeekbar {
    private static final String TAG = "CustomBTRangeSeekbar";

    private float currentMaxValue;

    public CustomBubbleThumbRangeSeekbar(Context context) {
        super(context);
    }

    public CustomBubbleThumbRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomBubbleThumbRangeSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Maps a value to a pixel x as value * (width - padding) / max. For example, value 50, width
     * 520, padding 20 and max 100 give 250.
     */
    private int customNormalizedToScreen(double normalized) {
        float padding = getBarPadding();
        return (int)(normalized * (getWidth()-padding) / currentMaxValue );
    }

    @Override
    public CrystalRangeSeekbar setMaxValue(float maxValue) {
        super.setMaxValue(maxValue);
        // Kept so customNormalizedToScreen can scale values without querying the base class.
        this.currentMaxValue = maxValue;
        return this;
    }

    /**
     * One timer is shared by every simulated drag. Its tasks run on the timer's background thread,
     * which is why they post to the UI thread.
     */
    private Timer timer1 = new Timer();

    public void setCurrentMinValue(int currentMinValue){
        int selectedMinValue = getSelectedMinValue().intValue();
        int[] screenLocation = new int[2];
        getLocationOnScreen(screenLocation);
        // y is the bar's vertical centre in screen coordinates. The drag starts from the selected
        // min thumb.
        processMovement(selectedMinValue, screenLocation[1] + (getHeight() / 2), currentMinValue);
    }

    public void setCurrentMaxValue(int currentMaxValue){
        // The drag starts from the selected max thumb.
        int selectedMaxValue = getSelectedMaxValue().intValue();
        int[] screenLocation = new int[2];
        getLocationOnScreen(screenLocation);
        processMovement(selectedMaxValue, screenLocation[1] + (getHeight() / 2), currentMaxValue);
    }

    // Simulates a drag of a thumb: touch down now, move after 100 ms, release after another 100 ms.
    private void processMovement(
            int fromValue,
            int y, int toValue
    ) {
        // All three events share one down time and event time.
        final long downTime = SystemClock.uptimeMillis();
        final long eventTime = SystemClock.uptimeMillis() ;
        int x1 = customNormalizedToScreen(fromValue);
        // Adding half the thumb width aims each event at the thumb's centre rather than its left
        // edge.
        x1 += (int)(getThumbWidth() / 2);
        int x2 = customNormalizedToScreen(toValue);
        x2 += (int)(getThumbWidth() / 2);
        // Release happens at the same x as the move, so the thumb is let go at the target.
        int x3 = customNormalizedToScreen(toValue);
        x3 += (int)(getThumbWidth() / 2);

        MotionEvent motionEventDown = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x1, y, 0);
        final MotionEvent motionEventMove = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, x2, y, 0);
        final MotionEvent motionEventUp = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x3, y, 0);

        class SecondTask extends TimerTask {
            public void run() {
                ((Activity) getContext()).runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                onTouchEvent(motionEventUp);
                            }
                        }
                );
            }
        }

        class FirstTask extends TimerTask {
            public void run() {
                ((Activity) getContext()).runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                onTouchEvent(motionEventMove);
                                // The release is scheduled only after the move has been
                                // dispatched, so up always follows move.
                                timer1.schedule(new SecondTask(), 100);
                            }
                        }
                );
            }
        }

        timer1.schedule(new FirstTask(), 100);
        // The down is dispatched synchronously just after scheduling, so the 100 ms delay lets it
        // reach the bar before the move.
        onTouchEvent(motionEventDown);
    }
}
