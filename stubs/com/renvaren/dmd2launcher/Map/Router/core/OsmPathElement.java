/*
 * Stand-in for the routing engine's track point (offline router that no package registry serves).
 */
package com.renvaren.dmd2launcher.Map.Router.core;

public class OsmPathElement {
    private final int ilon;
    private final int ilat;

    public OsmPathElement(int ilon, int ilat) {
        this.ilon = ilon;
        this.ilat = ilat;
    }

    public int getILon() {
        return ilon;
    }

    public int getILat() {
        return ilat;
    }
}
