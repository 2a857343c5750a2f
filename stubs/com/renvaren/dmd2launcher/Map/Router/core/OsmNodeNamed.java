/*
 * Stand-in for the routing engine's named node (an offline BRouter-style router that no package registry serves).
 * Coordinates are fixed-point micro-degrees offset to be positive: ilon = (lon + 180) * 1e6, ilat = (lat + 90) * 1e6.
 */
package com.renvaren.dmd2launcher.Map.Router.core;

public class OsmNodeNamed {
    public int ilon;
    public int ilat;
    public String name;
    /** Radius in metres when the node is a no-go area. */
    public double radius;
    /** True for a no-go node; nogoWeight is its routing cost (NaN: never pass). */
    public boolean isNogo;
    public double nogoWeight;

    public double getLongitude() {
        return ilon / 1e6 - 180.0;
    }

    public double getLatitude() {
        return ilat / 1e6 - 90.0;
    }
}
