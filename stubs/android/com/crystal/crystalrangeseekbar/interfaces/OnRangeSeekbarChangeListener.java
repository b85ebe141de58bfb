/*
 * Stand-in for com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener (the Crystal Range Seekbar library), which no
 * package registry serves. Written from the app's calls for running under Robolectric.
 * Told the range seekbar's selected min and max on every touch event.
 */
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
