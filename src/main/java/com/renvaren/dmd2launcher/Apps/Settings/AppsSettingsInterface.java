/*
 * Callback that AppsSettingsView calls after closing the settings screen.
 */
package com.renvaren.dmd2launcher.Apps.Settings;

public interface AppsSettingsInterface {
    void reloadList();
}
