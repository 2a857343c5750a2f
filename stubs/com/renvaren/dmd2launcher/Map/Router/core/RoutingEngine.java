/*
 * Stand-in for the offline routing engine (a BRouter-style router over .rd5 segment files, which no package registry
 * serves). It does not route on roads: it checks that the segment files covering the waypoints are present, then joins
 * the waypoints with straight legs (a point every 100 m and at each waypoint; a leg that would enter a no-go area, taken
 * as the circle of its centre and radius, goes round it by a point beside the circle), and reports the track
 * the way the engine does: an "<outfileBase>0.gpx" file, then getInstructions and trackReady on the callback.
 */
package com.renvaren.dmd2launcher.Map.Router.core;

import com.renvaren.dmd2launcher.Map.Router.CalculatorInterface;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RoutingEngine extends Thread {

    /** Speed assumed for the travel time, in metres per second (60 km/h). */
    private static final double SPEED = 60 / 3.6;
    private static final double STEP_METRES = 100;

    private final String outfileBase;
    private final File segmentDir;
    private final List<OsmNodeNamed> waypoints;
    private final CalculatorInterface callback;
    private final List<OsmNodeNamed> nogos;
    private final boolean showPreview;
    private volatile boolean terminated;
    private long maxRunningTime;

    public RoutingEngine(String outfileBase, String logfileBase, File segmentDir, List<OsmNodeNamed> waypoints,
                         RoutingContext rc, CalculatorInterface callback, int engineMode, boolean showPreview, boolean verbose) {
        this.outfileBase = outfileBase;
        this.segmentDir = segmentDir;
        this.waypoints = waypoints;
        this.callback = callback;
        this.nogos = rc != null && rc.nogopoints != null ? rc.nogopoints : new ArrayList<>();
        this.showPreview = showPreview;
    }

    public void setMaxRunningTime(long millis) {
        maxRunningTime = millis;
    }

    public void terminate() {
        terminated = true;
    }

    public void cleanOnOOM() {
        terminate();
    }

    /** Name of the 5x5 degree segment file holding a point, e.g. "E5_N45.rd5". */
    public static String segmentName(double lon, double lat) {
        int lonBase = (int) Math.floor(lon / 5) * 5;
        int latBase = (int) Math.floor(lat / 5) * 5;
        return (lonBase < 0 ? "W" + -lonBase : "E" + lonBase) + "_" + (latBase < 0 ? "S" + -latBase : "N" + latBase) + ".rd5";
    }

    @Override
    public void run() {
        if (waypoints == null || waypoints.size() < 2) {
            callback.calculationError("at least two waypoints are needed");
            return;
        }
        for (OsmNodeNamed point : waypoints) {
            if (segmentDir == null || !new File(segmentDir, segmentName(point.getLongitude(), point.getLatitude())).exists()) {
                callback.missingSegments();
                return;
            }
        }
        long deadline = maxRunningTime > 0 ? System.currentTimeMillis() + maxRunningTime : Long.MAX_VALUE;
        OsmTrack track = new OsmTrack();
        double distance = 0;
        track.nodes.add(new OsmPathElement(waypoints.get(0).ilon, waypoints.get(0).ilat));
        List<OsmNodeNamed> legs = new ArrayList<>();
        legs.add(waypoints.get(0));
        for (int i = 1; i < waypoints.size(); i++) {
            addAround(legs, legs.get(legs.size() - 1), waypoints.get(i), 3);
        }
        for (int i = 1; i < legs.size(); i++) {
            if (terminated) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                callback.calculationError("operation timed out");
                return;
            }
            OsmNodeNamed from = legs.get(i - 1);
            OsmNodeNamed to = legs.get(i);
            double leg = distance(from, to);
            int steps = Math.max(1, (int) Math.ceil(leg / STEP_METRES));
            for (int s = 1; s <= steps; s++) {
                track.nodes.add(new OsmPathElement(from.ilon + (int) Math.round((to.ilon - from.ilon) * (double) s / steps),
                        from.ilat + (int) Math.round((to.ilat - from.ilat) * (double) s / steps)));
            }
            distance += leg;
        }
        track.distance = (int) Math.round(distance);
        track.messageList.add(String.valueOf((int) Math.round(distance / SPEED)));
        if (outfileBase != null) {
            try {
                writeGpx(new File(outfileBase + "0.gpx"), track);
            } catch (IOException e) {
                callback.calculationError(e.getMessage());
                return;
            }
        }
        if (terminated) {
            return;
        }
        callback.getInstructions(track, new ArrayList<>());
        callback.trackReady(showPreview);
    }

    /**
     * Adds the leg's end to the path, with a point beside the first no-go circle the straight leg would enter (at 1.5
     * radii from its centre, on the side the leg passes), each part checked again up to depth times.
     */
    private void addAround(List<OsmNodeNamed> path, OsmNodeNamed from, OsmNodeNamed to, int depth) {
        for (OsmNodeNamed nogo : depth > 0 ? nogos : new ArrayList<OsmNodeNamed>()) {
            double cos = Math.cos(Math.toRadians(nogo.getLatitude()));
            // metres east/north of the no-go centre
            double ax = (from.ilon - nogo.ilon) * 0.111319 * cos, ay = (from.ilat - nogo.ilat) * 0.111319;
            double bx = (to.ilon - nogo.ilon) * 0.111319 * cos, by = (to.ilat - nogo.ilat) * 0.111319;
            double dx = bx - ax, dy = by - ay, len2 = dx * dx + dy * dy;
            double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2));
            double px = ax + t * dx, py = ay + t * dy, d = Math.hypot(px, py);
            if (nogo.radius <= 0 || d >= nogo.radius) {
                continue;
            }
            // beside the circle, away from the leg's nearest point (or to its left when the leg runs through the centre)
            double ux = d > 1 ? px / d : -dy / Math.sqrt(len2), uy = d > 1 ? py / d : dx / Math.sqrt(len2);
            OsmNodeNamed via = new OsmNodeNamed();
            via.ilon = nogo.ilon + (int) Math.round(ux * nogo.radius * 1.5 / (0.111319 * cos));
            via.ilat = nogo.ilat + (int) Math.round(uy * nogo.radius * 1.5 / 0.111319);
            addAround(path, from, via, depth - 1);
            addAround(path, via, to, depth - 1);
            return;
        }
        path.add(to);
    }

    private static double distance(OsmNodeNamed a, OsmNodeNamed b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static void writeGpx(File file, OsmTrack track) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        try (Writer out = new FileWriter(file)) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"RoutingEngine\">\n <trk>\n");
            out.write("  <name>route</name>\n  <extensions><time>" + track.messageList.get(track.messageList.size() - 1) + "</time></extensions>\n  <trkseg>\n");
            for (OsmPathElement node : track.nodes) {
                out.write(String.format(Locale.US, "   <trkpt lon=\"%s\" lat=\"%s\"/>\n",
                        Formatter.formatILon(node.getILon()), Formatter.formatILat(node.getILat())));
            }
            out.write("  </trkseg>\n </trk>\n</gpx>\n");
        }
    }
}
