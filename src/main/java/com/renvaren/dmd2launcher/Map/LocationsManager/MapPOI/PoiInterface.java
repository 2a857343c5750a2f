/*
 * Declares five callbacks whose behavior lies wholly with implementers; only closeMyLocation takes
 * an argument, a boolean flag.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager.MapPOI;

public interface PoiInterface {
     void showMyLocations();
    void closeMyLocation(boolean selected);
    void backToRoot();
    void closeRoot();
    void nullifyRoot();

}
