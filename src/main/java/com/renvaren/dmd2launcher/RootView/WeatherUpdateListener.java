/*
 * Callback that receives a weather text and its icon drawable.
 */
package com.renvaren.dmd2launcher.RootView;

import android.graphics.drawable.Drawable;

public interface WeatherUpdateListener {

    void notifyWeather(String weatherText, Drawable weatherIcon);
}
