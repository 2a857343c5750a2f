/*
 * Callbacks that the browser adapters use to report actions back to the map screen;
 * LocationsBrowser calls ReloadUserLocation after each toggle.
 */
package com.renvaren.dmd2launcher.Map.FilesBrowser.Interfaces;

import com.renvaren.dmd2launcher.Database.entity.EntityLocations;

import java.io.File;

public interface FileBrowserInterface {

    void LoadGPXFile(File file);
    void RestorePreviousLocationMode();
    void ViewLocation(EntityLocations item);
    void ReloadUserLocation();

}
