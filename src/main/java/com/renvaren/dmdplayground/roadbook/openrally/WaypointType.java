/*
 * Kinds of waypoint. WAYPOINT is the default for a plain wpt, and each other constant is set by
 * the OpenRally element with the same lower-case name.
 */
package com.renvaren.dmdplayground.roadbook.openrally;

public enum WaypointType {
    WAYPOINT,
    DSS,
    ASS,
    WPS,
    WPN,
    WPC,
    WPV,
    WPP,
    WPE,
    WPM,
    DZ,
    FZ;

    WaypointType() {}

    /**
     * Returns a new array in declaration order on each call.
     */
    public static WaypointType[] allTypes(){
        return new WaypointType[]{
                WAYPOINT,
                DSS,
                ASS,
                WPS,
                WPN,
                WPC,
                WPV,
                WPP,
                WPE,
                WPM,
                DZ,
                FZ};
    }
}
