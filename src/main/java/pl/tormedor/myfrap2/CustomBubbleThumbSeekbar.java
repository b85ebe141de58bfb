/*
 * Extends the crystal range seekbar's bubble-thumb widget so code can move a thumb to a new value
 * as if the user dragged it. The maximum stored by setMaxValue feeds customNormalizedToScreen,
 * which turns seekbar values into pixel x positions. The two public setters pick the starting
 * value and a vertical screen position. processMovement then replays a down, move and up sequence,
 * using one shared Timer to space the later events 100 ms apart on the UI thread.
 */
package pl.tormedor.myfrap2;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.crystal.crystalrangeseekbar.widgets.BubbleThumbSeekbar;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;

import java.util.Timer;
import java.util.TimerTask;

public class CustomBubbleThumbSeekbar extends BubbleThumbSeekbar {
	private static final String TAG = "CustomBTSeekbar";
	/**
	 * Shared by every simulated drag; its single background thread only waits out the delays, and
	 * each task hands its touch event back to the UI thread.
	 */
	private Timer timer1 = new Timer();
	/**
	 * Copy of the value given to setMaxValue, kept here because the position mapping divides by
	 * it; it stays 0 until setMaxValue runs.
	 */
	private float currentMaxValue;

	public CustomBubbleThumbSeekbar(Context context) {
		super(context);
	}
	
	// maps a value in the range 0..currentMaxValue to a horizontal screen position
	private int customNormalizedToScreen(double normalizedCoord) {
		final float mBarPadding = getBarPadding();

		// Example: width 500, bar padding 20, max 100 and value 50 give 50 * 480 / 100 = 240; the
		// result is truncated to an int.
		return (int) (normalizedCoord * (getWidth() - mBarPadding) / currentMaxValue);
	}
    	
    public CustomBubbleThumbSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

     public CustomBubbleThumbSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
	
	@Override
	 public CrystalSeekbar setMaxValue(float maxValue) {
		 super.setMaxValue(maxValue);
		 
		 // Stored after the base call; returning this keeps the chaining style of the
		 // CrystalSeekbar setter.
		 currentMaxValue = maxValue;
		 return this;
	 }

	
	public void setCurrentMinValue(int value) { 
		// Starts the drag from the currently selected minimum; the argument is a seekbar value,
		// not a pixel.
		int current = getSelectedMinValue().intValue();
		
		int[] loc = new int[2];
		getLocationOnScreen(loc);
		
		// The y passed is the view's vertical centre in screen coordinates, from
		// getLocationOnScreen plus half the height.
		processMovement(current, loc[1]+getHeight()/2, value);
	}
	
	public void setCurrentMaxValue(int value) { 
		// Same as setCurrentMinValue but starting from the selected maximum; this is unrelated to
		// the currentMaxValue field.
		int current = getSelectedMaxValue().intValue();
		
		int[] loc = new int[2];
		getLocationOnScreen(loc);
		
		processMovement(current, loc[1]+getHeight()/2, value);
	}
      
	// simulates dragging the thumb from the current value to the next value (down, move, up)
	private void processMovement(int currentValue, int y, int nextX) {

		final long downTime = SystemClock.uptimeMillis();
        final long eventTime = SystemClock.uptimeMillis();
        
        // Adding half the thumb width aims each event at the thumb's centre rather than its left
        // edge.
        int halfThumbWidth = (int) (getThumbWidth()/2);
        
        final int x = customNormalizedToScreen(currentValue) + halfThumbWidth;
        final int endX = customNormalizedToScreen(nextX) + halfThumbWidth;
        // endX and upX are computed the same way, so the move and the release land on the same
        // point.
        final int upX = customNormalizedToScreen(nextX) + halfThumbWidth;
        
        MotionEvent motionEvent =  MotionEvent.obtain(downTime, eventTime,
                     MotionEvent.ACTION_DOWN, x, y, 0);
        
        
        
        // Timeline: the DOWN event below is dispatched at once, MOVE about 100 ms later, and UP
        // about 100 ms after that, because each later step is scheduled only once the previous one
        // has run. Casting getContext() to Activity requires the view's context to be an Activity.
        timer1.schedule(new TimerTask() {

            @Override
            public void run() {
                ((Activity) getContext()).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    	// All three events reuse the same downTime and eventTime, so their
                    	// timestamps do not advance.
                    	MotionEvent motionEvent =  MotionEvent.obtain(downTime, eventTime,
                                MotionEvent.ACTION_MOVE, endX, y, 0);
                        onTouchEvent(motionEvent);
                        
                        timer1.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                ((Activity) getContext()).runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                    	MotionEvent motionEvent =  MotionEvent.obtain(downTime, eventTime,
                                                MotionEvent.ACTION_UP, upX, y, 0);
                                        onTouchEvent(motionEvent);
                                    }
                                });
                            }
                        }, 100);
                    }
                });
            }
        }, 100);
        // Dispatched after the timer is scheduled, but it runs synchronously on the calling
        // thread, so it reaches the widget before the delayed MOVE.
        onTouchEvent(motionEvent);
	}	
}
