/*
 * Declares one no-argument callback, closeSettings, that implementing classes must provide.
 */
package com.renvaren.dmd2launcher.Map.Settings;

public interface MapSettingsInterface {
    void closeSettings();
}
