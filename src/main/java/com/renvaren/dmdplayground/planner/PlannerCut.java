package com.renvaren.dmdplayground.planner;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.InstructionPoint;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;

/**
 * Geometry that turns one picked leg into two legs that share an end.
 * Nothing in this class touches map layers: it returns the two replacement
 * legs and the caller swaps them in place.
 */
final class PlannerCut {

    /** Smallest section end we accept. */
    static final double MIN_END_M = 20;
    /**
     * Band around a target point. Within it the nearest segment wins, and the
     * scan stops once the line leaves the band again.
     */
    private static final double CLOSE_PASS_M = 30;

    private PlannerCut() {
    }

    /** Nearest visible leg within touchM, or null. routes win ties (stored first). */
    static final class Hit {
        final boolean isTrack;
        /**
         * Index into getRoutes() or getTracks(), as isTrack says.
         */
        final int index;
        final double distM;

        Hit(boolean isTrack, int index, double distM) {
            this.isTrack = isTrack;
            this.index = index;
            this.distM = distM;
        }
    }

    static Hit nearest(GpxFile file, double lat, double lon, double touchM) {
        GpxPoint touch = new GpxPoint(lat, lon, 0, 0);
        Hit best = null;
        List<GpxRoute> routes = file.getRoutes();
        for (int i = 0; i < routes.size(); i++) {
            GpxRoute route = routes.get(i);
            if (route == null || !route.isVisible()) {
                continue;
            }
            // A route is measured along its drawn line, so a calculated route is hit along the
            // computed path, not along straight hops between waypoints.
            double d = distanceToLine(touch, routeLine(route), touchM);
            if (d <= touchM && (best == null || d < best.distM)) {
                best = new Hit(false, i, d);
            }
        }
        List<GpxTrack> tracks = file.getTracks();
        for (int i = 0; i < tracks.size(); i++) {
            GpxTrack track = tracks.get(i);
            if (track == null || !track.isVisible() || track.getSegments() == null) {
                continue;
            }
            // Each segment is tested on its own, so the gap between segments never counts as a
            // hit. The stored index is the track's, not the segment's.
            for (List<GpxPoint> segment : track.getSegments()) {
                double d = distanceToLine(touch, segment, touchM);
                if (d <= touchM && (best == null || d < best.distM)) {
                    best = new Hit(true, i, d);
                }
            }
        }
        return best;
    }

    /** The line a route is drawn along: the calculated points when present. */
    static List<GpxPoint> routeLine(GpxRoute route) {
        return route.hasCalculatedRoute() ? route.getCalculatedPoints() : route.getPoints();
    }

    private static double distanceToLine(GpxPoint touch, List<GpxPoint> line, double touchM) {
        if (line == null || line.isEmpty()) {
            // An empty line returns MAX_VALUE and so never passes the touchM test.
            return Double.MAX_VALUE;
        }
        if (line.size() == 1) {
            return PlannerTrackMath.haversineMeters(touch, line.get(0));
        }
        // Flat-earth boxing skips most segments without the exact distance
        // computation.
        double latPad = touchM / 111320.0;
        // A degree of longitude shrinks with cos(lat), so at 60° lonPad is twice latPad. The 0.01
        // floor caps lonPad at 100 × latPad, keeping it finite near the poles.
        double lonPad = latPad / Math.max(0.01, Math.cos(Math.toRadians(touch.getLat())));
        double best = Double.MAX_VALUE;
        for (int i = 0; i + 1 < line.size(); i++) {
            GpxPoint a = line.get(i);
            GpxPoint b = line.get(i + 1);
            if (Math.min(a.getLat(), b.getLat()) - latPad > touch.getLat()
                    || Math.max(a.getLat(), b.getLat()) + latPad < touch.getLat()
                    || Math.min(a.getLon(), b.getLon()) - lonPad > touch.getLon()
                    || Math.max(a.getLon(), b.getLon()) + lonPad < touch.getLon()) {
                // A segment whose padded box excludes the touch lies roughly farther than touchM
                // away, so the exact distance is skipped.
                continue;
            }
            best = Math.min(best, PlannerTrackMath.distanceToSegmentMeters(touch, a, b));
        }
        return best;
    }

    /** Where the cut point sits on a line. */
    static final class Along {
        final int segment;        // a-point of the closest piece
        final double lat;
        final double lon;
        final double atM;         // distance from the start
        final double offM;        // how far the touch was from the line

        Along(int segment, double lat, double lon, double atM, double offM) {
            this.segment = segment;
            this.lat = lat;
            this.lon = lon;
            this.atM = atM;
            this.offM = offM;
        }
    }

    /** Nearest point on the line to the cut point. */
    static Along project(List<GpxPoint> line, double[] cumulativeM, double lat, double lon) {
        GpxPoint touch = new GpxPoint(lat, lon, 0, 0);
        int best = 0;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i + 1 < line.size(); i++) {
            double d = PlannerTrackMath.distanceToSegmentMeters(touch, line.get(i), line.get(i + 1));
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return along(line, cumulativeM, best, touch, bestDist);
    }

    private static Along along(List<GpxPoint> line, double[] cumulativeM, int segment, GpxPoint touch, double offM) {
        GpxPoint a = line.get(segment);
        // The min keeps a one-point line in range; then b equals a and t is 0.
        GpxPoint b = line.get(Math.min(segment + 1, line.size() - 1));
        double t = fraction(touch, a, b);
        double lat = a.getLat() + (b.getLat() - a.getLat()) * t;
        double lon = a.getLon() + (b.getLon() - a.getLon()) * t;
        double segLen = cumulativeM[Math.min(segment + 1, cumulativeM.length - 1)] - cumulativeM[segment];
        // t comes from the flat projection, while segLen comes from cumulativeM. Example:
        // cumulative values of 400 and 500 at the segment ends with t of 0.3 give 430 m.
        return new Along(segment, lat, lon, cumulativeM[segment] + t * segLen, offM);
    }

    private static double fraction(GpxPoint touch, GpxPoint a, GpxPoint b) {
        double metersPerLon = 111320.0 * Math.cos(Math.toRadians(touch.getLat()));
        double ax = a.getLon() * metersPerLon;
        double ay = a.getLat() * 111320.0;
        double bx = b.getLon() * metersPerLon;
        double by = b.getLat() * 111320.0;
        double tx = touch.getLon() * metersPerLon;
        double ty = touch.getLat() * 111320.0;
        double dx = bx - ax;
        double dy = by - ay;
        double len2 = dx * dx + dy * dy;
        // A zero-length segment (a repeated point) would divide by zero, so the a end is used.
        if (len2 < 1e-9) {
            return 0;
        }
        // Clamped to [0, 1] so the point stays on the segment. Example: a at lon 0, b at lon 0.001
        // and the touch at lon 0.00025 on the same latitude give t = 0.25.
        return Math.max(0, Math.min(1, ((tx - ax) * dx + (ty - ay) * dy) / len2));
    }

    /**
     * Distance along the leg of each target point, in stored order.
     *
     * pinEnds forces the FIRST target to distance 0 and the LAST to the leg
     * total, so the first point stays first and the last stays last.
     */
    static double[] positionsAlong(List<GpxPoint> line, double[] cumulativeM, List<GpxPoint> targets, boolean pinEnds) {
        double[] out = new double[targets.size()];
        double limit = cumulativeM[cumulativeM.length - 1];
        int scan = 0;
        for (int i = 0; i < targets.size(); i++) {
            if (pinEnds && i == 0) {
                out[i] = 0;
                continue;
            }
            if (pinEnds && i == targets.size() - 1) {
                out[i] = limit;
                continue;
            }
            GpxPoint target = targets.get(i);

            // Scan forward from where the previous target landed. Within
            // CLOSE_PASS_M the nearest segment wins and the scan ends once the
            // line leaves the band; failing that, the nearest segment anywhere
            // further on.
            double best = Double.MAX_VALUE;
            int chosen = scan;
            boolean within = false;
            // The scan starts at the previous target's segment and never moves back, so targets
            // keep their stored order even where the line crosses itself. Once a segment comes
            // within CLOSE_PASS_M, the first segment outside that band ends the scan. A later pass
            // of the line near the same spot is therefore never picked.
            for (int segment = scan; segment + 1 < line.size(); segment++) {
                double d = PlannerTrackMath.distanceToSegmentMeters(
                        target, line.get(segment), line.get(segment + 1));
                if (d <= CLOSE_PASS_M) {
                    if (d < best) {
                        best = d;
                        chosen = segment;
                    }
                    within = true;
                    continue;
                }
                if (within) {
                    break;
                }
                if (d < best) {
                    best = d;
                    chosen = segment;
                }
            }
            scan = chosen;
            out[i] = along(line, cumulativeM, chosen, target, best).atM;
        }
        return out;
    }

    /** A fresh, user-added stop at the cut point. */
    private static GpxPoint cutStop(Along where) {
        GpxPoint stop = new GpxPoint(where.lat, where.lon, 0, 0);
        stop.setUserAdded(true);
        return stop;
    }

    /** Rough elevation at the cut point, the average of the neighbours. */
    private static double elevationAt(List<GpxPoint> line, Along where) {
        GpxPoint a = line.get(where.segment);
        GpxPoint b = line.get(Math.min(where.segment + 1, line.size() - 1));
        return (a.getEle() + b.getEle()) / 2.0;
    }

    /** Two replacement legs for a GpxRoute. */
    static GpxRoute[] cutRoute(GpxRoute route, double lat, double lon, String secondName) {
        List<GpxPoint> waypoints = route.getPoints();
        // A route needs at least two waypoints to be cut.
        if (waypoints == null || waypoints.size() < 2) {
            return null;
        }
        boolean calculated = route.hasCalculatedRoute();
        List<GpxPoint> line = calculated ? route.getCalculatedPoints() : waypoints;
        if (line.size() < 2) {
            return null;
        }
        double[] cumulative = PlannerTrackMath.cumulativeMeters(line);
        double total = cumulative[cumulative.length - 1];
        Along where = project(line, cumulative, lat, lon);
        // Example: a 100 m leg touched 15 m from its start returns null. No part shorter than
        // MIN_END_M is produced.
        if (where.atM < MIN_END_M || total - where.atM < MIN_END_M) {
            return null;
        }

        // Pinning keeps the original first waypoint on the first leg and the last on the second.
        // The cut is at least MIN_END_M (20 m) from both ends, so 0 and the total always fall
        // outside the 1 m band.
        double[] wpPositions = positionsAlong(line, cumulative, waypoints, true);

        List<GpxPoint> firstPoints = new ArrayList<>();
        List<GpxPoint> secondPoints = new ArrayList<>();
        for (int i = 0; i < waypoints.size(); i++) {
            // Position decides the side; a point within 1 m of the cut is
            // dropped, the cut stop takes its place.
            if (wpPositions[i] < where.atM - 1.0) {
                firstPoints.add(copyPoint(waypoints.get(i)));
            } else if (wpPositions[i] > where.atM + 1.0) {
                secondPoints.add(copyPoint(waypoints.get(i)));
            }
        }
        // The cut stop ends the first leg and, as a separate object, starts the second, so moving
        // one does not move the other.
        firstPoints.add(cutStop(where));
        secondPoints.add(0, cutStop(where));
        if (firstPoints.size() < 2 || secondPoints.size() < 2) {
            return null;
        }

        List<GpxPoint> firstLine = new ArrayList<>();
        List<GpxPoint> secondLine = new ArrayList<>();
        List<InstructionPoint> firstInstr = new ArrayList<>();
        List<InstructionPoint> secondInstr = new ArrayList<>();
        if (calculated) {
            double ele = elevationAt(line, where);
            // Line points up to the segment's a end are the original objects. The interpolated
            // point closes the first leg and opens the second, as two separate objects.
            firstLine.addAll(line.subList(0, where.segment + 1));
            firstLine.add(new GpxPoint(where.lat, where.lon, ele, 0));
            secondLine.add(new GpxPoint(where.lat, where.lon, ele, 0));
            secondLine.addAll(line.subList(where.segment + 1, line.size()));

            List<InstructionPoint> instructions = route.getInstructionPoints();
            if (instructions != null && !instructions.isEmpty()) {
                List<GpxPoint> instrPoints = new ArrayList<>(instructions.size());
                for (InstructionPoint ip : instructions) {
                    instrPoints.add(new GpxPoint(ip.getLat(), ip.getLon(), 0, 0));
                }
                double[] instrPositions = positionsAlong(line, cumulative, instrPoints, false);
                // An instruction lying exactly at the cut stays with the first leg.
                for (int i = 0; i < instructions.size(); i++) {
                    (instrPositions[i] <= where.atM ? firstInstr : secondInstr).add(instructions.get(i));
                }
            }
        }

        GpxRoute first = PlannerGpxBridge.routePart(route, route.getName(), firstPoints, firstLine, firstInstr, true);
        GpxRoute second = PlannerGpxBridge.routePart(route, secondName, secondPoints, secondLine, secondInstr, false);

        // Split the router time pro rata by distance.
        double ete = route.getRouterTotalTimeSec();
        // Only a calculated route has a router time to split. Example: 3600 s over 50 km, cut at
        // 20 km, gives 1440 s and 2160 s.
        if (calculated && ete > 0 && total > 0) {
            double firstShare = where.atM / total;
            first.setRouterTotalTimeSec(ete * firstShare, route.getRouterTimeModel());
            second.setRouterTotalTimeSec(ete * (1.0 - firstShare), route.getRouterTimeModel());
        }
        return new GpxRoute[]{first, second};
    }

    /** Two replacement legs for a GpxTrack, cut through a PlannerTrack. */
    static GpxTrack[] cutTrack(GpxTrack source, double lat, double lon, String secondName) {
        PlannerTrack track = new PlannerTrack();
        PlannerGpxBridge.loadTrack(track, source);
        // The cut is measured along the flattened track, across all its segments.
        List<GpxPoint> line = track.flatten();
        if (line.size() < 2) {
            return null;
        }
        double[] cumulative = PlannerTrackMath.cumulativeMeters(line);
        double total = cumulative[cumulative.length - 1];
        Along where = project(line, cumulative, lat, lon);
        if (where.atM < MIN_END_M || total - where.atM < MIN_END_M) {
            return null;
        }

        // An inner anchor already sitting on the cut point is reused.
        int anchorIndex = -1;
        List<PlannerWaypoint> anchors = track.getAnchors();
        // Only inner anchors count; the first and last are skipped. An anchor within 5 m is split
        // on directly instead of adding a new one.
        for (int i = 1; i + 1 < anchors.size(); i++) {
            GeoPoint gp = anchors.get(i).getGeoPoint();
            if (PlannerTrackMath.haversineMeters(gp.getLatitude(), gp.getLongitude(), where.lat, where.lon) <= 5) {
                anchorIndex = i;
                break;
            }
        }
        if (anchorIndex < 0) {
            int interval = track.nearestInterval(where.lat, where.lon);
            if (interval < 0) {
                return null;
            }
            PlannerWaypoint cut = track.splitIntervalNear(interval, where.lat, where.lon);
            if (cut == null) {
                return null;
            }
            anchorIndex = track.indexOfAnchor(cut.getId());
        }
        // splitAt leaves the first part in track and returns the second; both are converted below.
        PlannerTrack second = track.splitAt(anchorIndex);
        if (second == null) {
            return null;
        }
        return new GpxTrack[]{
                PlannerGpxBridge.trackPart(source, source.getName(), track, true),
                PlannerGpxBridge.trackPart(source, secondName, second, false)};
    }

    private static GpxPoint copyPoint(GpxPoint point) {
        // A new point with the same fields, so the cut legs do not share waypoint objects with the
        // source route.
        GpxPoint copy = new GpxPoint(point.getLat(), point.getLon(), point.getEle(), point.getTime(), point.getName());
        copy.setEnabled(point.isEnabled());
        copy.setUserAdded(point.isUserAdded());
        return copy;
    }
}
