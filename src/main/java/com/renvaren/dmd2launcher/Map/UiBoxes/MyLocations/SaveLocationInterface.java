/*
 * Callback the save dialog uses to ask its owner to close it.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MyLocations;

public interface SaveLocationInterface {
    void closeSaveLocationDialog();
}
