/*
 * Stand-in for com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener (the Crystal Range Seekbar library), which no
 * package registry serves. Written from the app's calls for running under Robolectric.
 * Told the single seekbar's value on every touch event that moves or holds the thumb.
 */
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarChangeListener {
    void valueChanged(Number value);
}
