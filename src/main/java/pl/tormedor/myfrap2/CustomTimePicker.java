/*
 * Keeps the time picker usable inside a swipeable layout: a touch that starts in the middle band
 * of the display width stays with the picker, while one that starts near either side is claimed
 * here and not passed to the picker's children.
 */
package pl.tormedor.myfrap2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.TimePicker;

public class CustomTimePicker extends TimePicker {
    public CustomTimePicker(Context context) { super(context); }

    public CustomTimePicker(Context context, AttributeSet attrs) { super(context, attrs); }

    public CustomTimePicker(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	//handle layout swiping outside timepicker area
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            ViewParent p = getParent();
            if (p != null) {
                int layoutwidth = getResources().getDisplayMetrics().widthPixels;
                // Example: on a 1000 px wide display, x from 300 to 700 stops the parent from
                // intercepting, while x of 200 returns true.
                if (event.getX() >= 0.3 * layoutwidth && event.getX() <= layoutwidth - 0.3 * layoutwidth) p.requestDisallowInterceptTouchEvent(true);
                else return true;
            }   
            break;
        }
        // Other actions, and a down with no parent, fall through to false.
        return false;
    }
}
