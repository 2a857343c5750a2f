/*
 * Receives navigation progress updates: whether navigation is visible, the next instruction's icon
 * and texts, track progress, and the remaining time and distance as strings.
 */
package com.renvaren.dmd2_map.Router;

import android.graphics.drawable.Drawable;

public interface ProgressInterface {
    void setNavVisibility(boolean visible, boolean instruction_animate);
    void nextInstruction(Drawable resId, String distance2Instruction, String fullInstruction, int rotationOverrideValue, int value360);
    void trackProgress(int value360);
    void timeToEnd(String endTime);
    void distanceToEnd(String value);
}
