/*
 * Callback contract for navigation updates: the next instruction with an icon and bearing,
 * remaining time and distance as text, track progress, and visibility with a preview flag.
 */
package com.renvaren.dmd2launcher.Map.Router;

import android.graphics.drawable.Drawable;

public interface ProgressInterface {
    void nextInstruction(Drawable drawable, String instruction1, String instruction2, int bearing, int extraValue);
    void timeToEnd(String string);
    void distanceToEnd(String string);
    void trackProgress(int progress);
    void setNavVisibility(boolean navDisplayed,boolean preview);
}
