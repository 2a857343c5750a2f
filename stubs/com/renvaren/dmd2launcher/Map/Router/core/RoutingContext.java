/*
 * Stand-in for the routing engine's settings (offline router that no package registry serves).
 */
package com.renvaren.dmd2launcher.Map.Router.core;

import java.util.List;
import java.util.Map;

public class RoutingContext {
    /** Path of the routing profile (.brf). */
    public String localFunction;
    public Map<String, String> keyValues;
    public int turnInstructionMode;
    public boolean continueStraight;
    public int memoryclass;
    public String rawTrackPath;
    /** Circles the route must not enter. */
    public List<OsmNodeNamed> nogopoints;
}
