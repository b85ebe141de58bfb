/*
 * Stand-in for com.crystal.crystalrangeseekbar.widgets.BubbleThumbRangeSeekbar (the Crystal Range Seekbar library), which no
 * package registry serves. Written from the app's calls for running under Robolectric.
 * The two-thumb seekbar with bubble-style thumbs: behaves as CrystalRangeSeekbar.
 */
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class BubbleThumbRangeSeekbar extends CrystalRangeSeekbar {

    public BubbleThumbRangeSeekbar(Context context) {
        super(context);
    }

    public BubbleThumbRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleThumbRangeSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
