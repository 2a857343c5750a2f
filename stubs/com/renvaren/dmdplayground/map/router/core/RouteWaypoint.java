/*
 * Stand-in for the offline routing engine's waypoint / circular no-go point (an engine over .rd5 segment files that
 * no package registry serves). It is the launcher's engine stand-in node under the name this client uses.
 */
package com.renvaren.dmdplayground.map.router.core;

import com.renvaren.dmd2launcher.Map.Router.core.OsmNodeNamed;

public class RouteWaypoint extends OsmNodeNamed {
}
