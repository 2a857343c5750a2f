/*
 * Declares six callbacks, all without results, about stored locations and a root.
 */
package com.renvaren.dmd2_map.UiBoxes.PoiSearch;

public interface PoiInterface {

    void showMyLocations();

    void closeMyLocation(boolean goToRoot);

    void saveMyLocation();

    void closeRoot();
    void nullifyRoot();
    void backToRoot();
}
