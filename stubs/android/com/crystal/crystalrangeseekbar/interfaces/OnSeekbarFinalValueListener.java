/*
 * Stand-in for com.crystal.crystalrangeseekbar.interfaces.OnSeekbarFinalValueListener (the Crystal Range Seekbar library), which no
 * package registry serves. Written from the app's calls for running under Robolectric.
 * Told the single seekbar's value when the touch is released (ACTION_UP).
 */
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarFinalValueListener {
    void finalValue(Number value);
}
