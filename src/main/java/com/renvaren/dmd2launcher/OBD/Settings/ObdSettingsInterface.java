package com.renvaren.dmd2launcher.OBD.Settings;

/**
 * Lets ObdSettingsView tell its owner that the settings view closed.
 */
public interface ObdSettingsInterface {
    void closeSettings();
}
