/*
 * Stand-in for the offline routing engine's result track (engine that no package registry serves): the track points,
 * its length in metres and travel time in seconds.
 */
package com.renvaren.dmdplayground.map.router.core;

import com.renvaren.dmd2launcher.Map.Router.core.OsmPathElement;
import com.renvaren.dmd2launcher.Map.Router.core.OsmTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RouteResultData {
    public final List<OsmPathElement> nodes;
    public final int distance;
    public final int timeSeconds;

    RouteResultData(OsmTrack track) {
        nodes = new ArrayList<>(track.nodes);
        distance = track.distance;
        timeSeconds = track.messageList.isEmpty() ? 0 : Integer.parseInt(track.messageList.get(track.messageList.size() - 1));
    }

    /**
     * One row per track point after the first, in the engine's message columns (lon, lat, elevation, distance in metres,
     * four cost columns, initial cost, way tags). The stand-in knows no way tags, so that column stays empty.
     */
    public List<String> getStatsTsv() {
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < nodes.size(); i++) {
            OsmPathElement a = nodes.get(i - 1);
            OsmPathElement b = nodes.get(i);
            rows.add(String.format(Locale.US, "%d\t%d\t0\t%d\t0\t0\t0\t0\t0\t", b.getILon(), b.getILat(),
                    Math.round(metres(a, b))));
        }
        return rows;
    }

    static double metres(OsmPathElement a, OsmPathElement b) {
        double lat1 = Math.toRadians(a.getILat() / 1e6 - 90.0);
        double lat2 = Math.toRadians(b.getILat() / 1e6 - 90.0);
        double dLon = Math.toRadians((b.getILon() - a.getILon()) / 1e6);
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
