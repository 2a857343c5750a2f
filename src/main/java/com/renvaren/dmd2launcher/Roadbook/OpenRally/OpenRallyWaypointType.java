package com.renvaren.dmd2launcher.Roadbook.OpenRally;

/**
 * Waypoint types for OpenRally GPX waypoints.
 */
public enum OpenRallyWaypointType {
    /**
     * The default for entries without a type tag; getWaypointTypeLabel() returns null for it.
     */
    NONE,
    DSS,
    ASS,
    WPS,
    WPN,
    WPC,
    WPV,
    WPP,
    WPE,
    WPM,
    FUEL,
    CHECKPOINT,
    DZ,
    FZ
}
