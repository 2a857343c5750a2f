/*
 * Declares three callbacks for closing the root box or navigating back.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers;

public interface MapLayersInterface {
    void closeRootBox();
    void returnToContinent();
    void returnToRootBox();
}
