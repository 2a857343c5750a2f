/*
 * Callback the dialog uses to ask its owner to close it.
 */
package com.renvaren.dmd2_map.UiBoxes.MyLocations;

public interface SaveLocationInterface {
    void closeSaveLocationDialog();
}
