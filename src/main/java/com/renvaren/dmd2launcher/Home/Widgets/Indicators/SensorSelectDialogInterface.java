/*
 * Callback the sensor dialog invokes after a save, passing true.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators;

public interface SensorSelectDialogInterface {
    void needsReload(boolean needsReload);
}
