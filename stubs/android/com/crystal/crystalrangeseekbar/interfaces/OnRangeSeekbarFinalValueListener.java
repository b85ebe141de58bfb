/*
 * Stand-in for com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener (the Crystal Range Seekbar library), which no
 * package registry serves. Written from the app's calls for running under Robolectric.
 * Told the range seekbar's selected min and max when the touch is released (ACTION_UP).
 */
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarFinalValueListener {
    void finalValue(Number minValue, Number maxValue);
}
