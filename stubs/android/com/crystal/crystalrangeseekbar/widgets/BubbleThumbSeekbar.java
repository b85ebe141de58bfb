/*
 * Stand-in for com.crystal.crystalrangeseekbar.widgets.BubbleThumbSeekbar (the Crystal Range Seekbar library), which no
 * package registry serves. Written from the app's calls for running under Robolectric.
 * The single-thumb seekbar with the bubble-style thumb: behaves as CrystalSeekbar.
 */
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class BubbleThumbSeekbar extends CrystalSeekbar {

    public BubbleThumbSeekbar(Context context) {
        super(context);
    }

    public BubbleThumbSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleThumbSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
