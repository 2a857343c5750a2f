/*
 * Callback that delivers a weather text and its icon for display.
 */
package com.renvaren.dmd2launcher.Utility.NotificationListener;

import android.graphics.drawable.Drawable;

public interface WeatherUpdateListener {
    void notifyWeather(String text, Drawable icon);
}
