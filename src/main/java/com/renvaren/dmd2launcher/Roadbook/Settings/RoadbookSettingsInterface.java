/*
 * Callback through which RoadbookSettingsView reports that its overlay was removed.
 */
package com.renvaren.dmd2launcher.Roadbook.Settings;

public interface RoadbookSettingsInterface {
    void closeSettings();
}
