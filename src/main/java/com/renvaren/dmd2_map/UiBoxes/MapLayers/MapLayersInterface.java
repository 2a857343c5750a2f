/*
 * Callback the map layers panel invokes after removing its view on close.
 */
package com.renvaren.dmd2_map.UiBoxes.MapLayers;

public interface MapLayersInterface {
    void closeBox();
}
