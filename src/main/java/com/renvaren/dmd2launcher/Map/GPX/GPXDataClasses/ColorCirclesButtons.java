/*
 * Holds an ImageView paired with a color name as two public fields.
 */
package com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses;

import android.widget.ImageView;

public class ColorCirclesButtons {
    public ImageView image;
    public String color;
}
