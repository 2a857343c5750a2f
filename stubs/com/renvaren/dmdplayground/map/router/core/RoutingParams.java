/*
 * Stand-in for the offline routing engine's request settings (engine that no package registry serves).
 */
package com.renvaren.dmdplayground.map.router.core;

import java.util.List;
import java.util.Map;

public class RoutingParams {
    /** Path of the routing profile (.brf). */
    public String profilePath;
    public Map<String, String> keyValues;
    public int turnInstructionMode;
    public Integer startDirection;
    public boolean forceUseStartDirection;
    public boolean searchForward;
    public boolean searchFromEnd;
    /** RouteWaypoint circles and PolygonNoGoArea polygons the route must not enter. */
    public List nogoPoints;
}
