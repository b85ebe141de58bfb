/*
 * A text view that, after passing each selection change on to the base class, removes all four
 * compound drawables, whether selected is true or false.
 */
package pl.tormedor.myfrap2;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TokenTextView extends AppCompatTextView {
    public TokenTextView(Context context, AttributeSet attrs)
    {
        super(context,attrs);
    }
    public TokenTextView(Context context){
        super(context);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }
}
