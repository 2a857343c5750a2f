/*
 * Stand-in for the routing engine's result track (offline router that no package registry serves).
 * nodes are the track points, distance is in metres, and the last entry of messageList is the travel time in seconds.
 */
package com.renvaren.dmd2launcher.Map.Router.core;

import java.util.ArrayList;
import java.util.List;

public class OsmTrack {
    public final List<OsmPathElement> nodes = new ArrayList<>();
    public int distance;
    public final List<String> messageList = new ArrayList<>();
}
