/*
 * Stand-in for the offline routing engine's GPX writer (engine that no package registry serves): the track as GPX 1.1
 * with the travel time in the leading comment ("time=1h 2m 3s"), as the engine writes it.
 */
package com.renvaren.dmdplayground.map.router.core;

import com.renvaren.dmd2launcher.Map.Router.core.Formatter;
import com.renvaren.dmd2launcher.Map.Router.core.OsmPathElement;

public class RouteResultConverter {

    public RouteResultConverter(RoutingParams params) {
    }

    public String toGpx(RouteResultData result) {
        int t = result.timeSeconds;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<!-- time=").append(t / 3600).append("h ")
                .append(t / 60 % 60).append("m ").append(t % 60).append("s -->\n");
        sb.append("<gpx version=\"1.1\" creator=\"RoutingEngine\">\n <trk>\n  <name>route</name>\n  <trkseg>\n");
        for (OsmPathElement node : result.nodes) {
            sb.append("   <trkpt lon=\"").append(Formatter.formatILon(node.getILon())).append("\" lat=\"")
                    .append(Formatter.formatILat(node.getILat())).append("\"></trkpt>\n");
        }
        return sb.append("  </trkseg>\n </trk>\n</gpx>\n").toString();
    }
}
