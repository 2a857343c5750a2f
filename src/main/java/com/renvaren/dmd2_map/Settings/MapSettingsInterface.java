/*
 * One callback, which MapSettingsView calls from unloadView when the overlay closes.
 */
package com.renvaren.dmd2_map.Settings;

public interface MapSettingsInterface {
    void closeSettings();
}
