/*
 * Provides the distance, projection and splitting maths used when editing a plan. findNearestItem
 * hit-tests the visible routes and tracks through distanceToPath, using zoom as a radius in
 * metres. projectToRoute and distancesAlong map positions to metres along a polyline. They need a
 * cumulative distance array parallel to the points, and segmentFraction places the point on a
 * segment in a flat local projection. splitTrackAt cuts a GpxRoute by dividing its points, path
 * and instructions at the projected position. splitRouteAt cuts a GpxTrack by rebuilding it in a
 * RoutePlanner and splitting it there. Both return null when the cut lies within 20 m of either
 * end or cannot be made.
 */
package com.renvaren.dmdplayground.planner;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.RouteInstruction;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;

/**
 * Projection and distance maths used by the planner features.
 */
public abstract class PlannerGeometry {

    /** Result of projecting a geographic point onto a route polyline. */
    public static final class Projection {
        /**
         * index is the start point of the matched segment; along is metres from the polyline
         * start; offset is the distance from the query point to the polyline.
         */
        public final int index;
        public final double lat;
        public final double lon;
        public final double along;
        public final double offset;

        public Projection(int index, double lat, double lon, double along, double offset) {
            this.index = index; this.lat = lat; this.lon = lon; this.along = along; this.offset = offset;
        }
    }

    /** The nearest route or track found near a point. */
    public static final class HitResult {
        /**
         * isTrack is true for the tracks list and false for the routes list; index points into
         * that list.
         */
        public final boolean isTrack;
        public final int index;
        public final double distance;
        public HitResult(boolean isTrack, int index, double distance) {
            this.isTrack = isTrack; this.index = index; this.distance = distance;
        }
    }

    /** Minimum distance from a point to a polyline, skipping segments outside the search radius. */
    public static double distanceToPath(GpxPoint point, List<GpxPoint> path, double zoom) {
        // Returns Double.MAX_VALUE for a null or empty path, or when every segment is filtered out
        // by the box test below.
        double best = Double.MAX_VALUE;
        if (path == null || path.isEmpty()) return best;
        if (path.size() == 1) return RouteGeometry.distanceMeters(point, path.get(0));

        // The radius in metres is turned into degrees at 111,320 m per degree of latitude.
        // Longitude degrees widen by 1/cos(lat), with the cosine floored at 0.01 near the poles.
        // For example, zoom 50 at latitude 60 gives about 0.00045° of latitude and 0.0009° of
        // longitude.
        double lodeg = zoom / 111_320.0;
        double coslat = Math.cos(Math.toRadians(point.getLatitude()));
        double lndeg = lodeg / Math.max(0.01, coslat);

        for (int i = 0; i + 1 < path.size(); i++) {
            GpxPoint a = path.get(i), b = path.get(i + 1);
            // Segments whose bounding box, padded by the radius, excludes the point are skipped
            // before the exact distance is computed.
            if (Math.min(a.getLatitude(), b.getLatitude()) - lodeg > point.getLatitude()) continue;
            if (Math.max(a.getLatitude(), b.getLatitude()) + lodeg < point.getLatitude()) continue;
            if (Math.min(a.getLongitude(), b.getLongitude()) - lndeg > point.getLongitude()) continue;
            if (Math.max(a.getLongitude(), b.getLongitude()) + lndeg < point.getLongitude()) continue;
            double d = RouteGeometry.pointToSegmentDistance(point, a, b);
            if (d < best) best = d;
        }
        return best;
    }

    /** Nearest GPX object near the given point across visible routes then tracks. */
    public static HitResult findNearestItem(GpxFile gpx, double tlat, double tlon, double zoom) {
        GpxPoint target = new GpxPoint(tlat, tlon, 0, 0);
        HitResult best = null;

        List<GpxRoute> routes = gpx.getRoutes();
        for (int i = 0; i < routes.size(); i++) {
            GpxRoute route = routes.get(i);
            if (route == null || !route.isVisible()) continue;
            double d = distanceToPath(target, activePoints(route), zoom);
            // Only hits within zoom metres count. The strict comparison means equal distances keep
            // the earlier item, so a route, scanned first, wins a tie with a track.
            if (d <= zoom && (best == null || d < best.distance)) {
                best = new HitResult(false, i, d);
            }
        }

        List<GpxTrack> tracks = gpx.getTracks();
        for (int i = 0; i < tracks.size(); i++) {
            GpxTrack track = tracks.get(i);
            if (track == null || !track.isVisible() || track.getSegments() == null) continue;
            // Each track segment is tested on its own, but the hit records only the track index.
            for (List<GpxPoint> segment : track.getSegments()) {
                double d = distanceToPath(target, segment, zoom);
                if (d <= zoom && (best == null || d < best.distance)) {
                    best = new HitResult(true, i, d);
                }
            }
        }

        return best;
    }

    /**
     * Distance along the polyline for each query point; with clampEnds the first and last
     * query points map to the start and end. The segment search for each point resumes at the
     * segment found for the previous one.
     */
    public static double[] distancesAlong(List<GpxPoint> pts, double[] cum, List<GpxPoint> query, boolean clampEnds) {
        double[] out = new double[query.size()];
        // cum must hold one cumulative distance per point of pts, with the last element being the
        // total length.
        double end = cum[cum.length - 1];
        int start = 0;
        for (int k = 0; k < query.size(); k++) {
            if (clampEnds && k == 0) { out[k] = 0; continue; }
            if (clampEnds && k == query.size() - 1) { out[k] = end; continue; }
            GpxPoint point = query.get(k);
            double bestDist = Double.MAX_VALUE;
            int bestSeg = start;
            boolean inRange = false;
            // The search only moves forward from the previous query's segment, so the query points
            // must come in path order.
            for (int i = start; i + 1 < pts.size(); i++) {
                double d = RouteGeometry.pointToSegmentDistance(point, pts.get(i), pts.get(i + 1));
                // Within 30 m the nearest in-range segment wins, and the scan stops at the first
                // segment beyond 30 m after a run of in-range ones. This keeps the match on the
                // earliest pass where a path crosses the same place twice. When no segment is
                // within 30 m, the nearest segment from start onward is used.
                if (d <= 30.0) {
                    inRange = true;
                    if (d < bestDist) { bestDist = d; bestSeg = i; }
                } else if (inRange) {
                    break;
                } else if (d < bestDist) {
                    bestDist = d; bestSeg = i;
                }
            }
            start = bestSeg;
            out[k] = projectOntoSegment(pts, cum, bestSeg, point, bestDist).along;
        }
        return out;
    }

    /** Projects a point onto the polyline, finding the nearest segment. */
    public static Projection projectToRoute(List<GpxPoint> pts, double[] cum, double lat, double lon) {
        GpxPoint target = new GpxPoint(lat, lon, 0, 0);
        double bestDist = Double.MAX_VALUE;
        int bestSeg = 0;
        // Full scan of every segment; on equal distances the first segment is kept.
        for (int i = 0; i + 1 < pts.size(); i++) {
            double d = RouteGeometry.pointToSegmentDistance(target, pts.get(i), pts.get(i + 1));
            if (d < bestDist) { bestDist = d; bestSeg = i; }
        }
        return projectOntoSegment(pts, cum, bestSeg, target, bestDist);
    }

    public static Projection projectOntoSegment(List<GpxPoint> pts, double[] cum,
                                                 int segIndex, GpxPoint point, double offset) {
        GpxPoint a = pts.get(segIndex);
        // Clamps the index so a segIndex on the last point projects onto that point, with along
        // equal to that point's cumulative distance.
        GpxPoint b = pts.get(Math.min(segIndex + 1, pts.size() - 1));
        double fraction = segmentFraction(point, a, b);
        double lat = a.getLatitude() + (b.getLatitude() - a.getLatitude()) * fraction;
        double lon = a.getLongitude() + (b.getLongitude() - a.getLongitude()) * fraction;
        double d1 = cum[Math.min(segIndex + 1, cum.length - 1)];
        double d0 = cum[segIndex];
        // Interpolates linearly between cumulative distances: with cum values 100 and 160 and a
        // fraction of 0.25, along is 115.
        return new Projection(segIndex, lat, lon, d0 + fraction * (d1 - d0), offset);
    }

    /** Position of the point's projection along segment a-b, clamped to 0..1. */
    public static double segmentFraction(GpxPoint point, GpxPoint a, GpxPoint b) {
        // Uses a flat projection in metres, scaled at the query point's latitude: x is longitude ×
        // cos(lat) × 111,320 and y is latitude × 111,320.
        double coslat = Math.cos(Math.toRadians(point.getLatitude())) * 111_320.0;
        double ax = a.getLongitude() * coslat, ay = a.getLatitude() * 111_320.0;
        double bx = b.getLongitude() * coslat, by = b.getLatitude() * 111_320.0;
        double px = point.getLongitude() * coslat, py = point.getLatitude() * 111_320.0;
        double dx = bx - ax, dy = by - ay;
        double len2 = dx * dx + dy * dy;
        // A zero-length segment returns 0, so the projection falls on its start point.
        if (len2 < 1e-9) return 0;
        // For a at longitude 0 and b at 0.001 on the same latitude, a point at 0.0005 gives 0.5.
        // Points past b clamp to 1.
        return Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / len2));
    }

    /** Midpoint elevation of the projected segment. */
    public static double midElevation(List<GpxPoint> pts, Projection projection) {
        GpxPoint a = pts.get(projection.index);
        GpxPoint b = pts.get(Math.min(projection.index + 1, pts.size() - 1));
        return (a.getElevation() + b.getElevation()) / 2.0;
    }

    /** Copies a route point. */
    public static GpxPoint copyPoint(GpxPoint point) {
        // Builds a new point carrying over position, elevation, time, name, description and the
        // inserted flag.
        GpxPoint copy = new GpxPoint(point.getLatitude(), point.getLongitude(), point.getElevation(),
                point.getTime(), point.getName());
        copy.setDescription(point.getDescription());
        copy.setInserted(point.isInserted());
        return copy;
    }

    /** Splits a route at the given position into two routes, or returns null when the split is invalid. */
    public static GpxRoute[] splitTrackAt(GpxRoute route, double lat, double lon, String suffix) {
        List<GpxPoint> pairs = route.getPoints();
        if (pairs == null || pairs.size() < 2) return null;
        boolean hasPath = route.hasPath();
        // Distances are measured on the calculated path when there is one, otherwise on the route
        // points themselves.
        List<GpxPoint> path = hasPath ? route.getPath() : pairs;
        if (path.size() < 2) return null;
        double[] cum = RouteGeometry.cumulativeDistances(path);
        double totalLen = cum[cum.length - 1];
        Projection projection = projectToRoute(path, cum, lat, lon);
        // Refuses a cut less than 20 m from either end of the measured line.
        if (projection.along < 20 || totalLen - projection.along < 20) return null;

        // clampEnds pins the first route point to 0 and the last to the total length, so they
        // always land in head and tail.
        double[] along = distancesAlong(path, cum, pairs, true);

        List<GpxPoint> headPairs = new ArrayList<>();
        List<GpxPoint> tailPairs = new ArrayList<>();
        for (int i = 0; i < pairs.size(); i++) {
            // Points within 1 m of the cut are dropped, and the projected point takes their place
            // as the shared end and start. With a cut at 500 m, a point at 499.5 is dropped, one
            // at 498 goes to head and one at 502 goes to tail.
            if (along[i] < projection.along - 1) headPairs.add(copyPoint(pairs.get(i)));
            else if (along[i] > projection.along + 1) tailPairs.add(copyPoint(pairs.get(i)));
        }
        headPairs.add(projectedPoint(projection));
        tailPairs.add(0, projectedPoint(projection));
        // Fails when either side has no original point besides the cut point.
        if (headPairs.size() < 2 || tailPairs.size() < 2) return null;

        List<GpxPoint> headPath = new ArrayList<>();
        List<GpxPoint> tailPath = new ArrayList<>();
        List<RouteInstruction> headInstructions = new ArrayList<>();
        List<RouteInstruction> tailInstructions = new ArrayList<>();
        // Without a path, both path lists and both instruction lists stay empty.
        if (hasPath) {
            double elevation = midElevation(path, projection);
            // The head path holds points 0 to index plus the cut point. The tail path holds the
            // cut point followed by the points after index. The cut's elevation is the average of
            // the segment's two ends.
            headPath.addAll(path.subList(0, projection.index + 1));
            headPath.add(new GpxPoint(projection.lat, projection.lon, elevation, 0));
            tailPath.add(new GpxPoint(projection.lat, projection.lon, elevation, 0));
            tailPath.addAll(path.subList(projection.index + 1, path.size()));
            List<RouteInstruction> instructions = route.getInstructions();
            if (instructions != null && !instructions.isEmpty()) {
                List<GpxPoint> instructionPoints = new ArrayList<>(instructions.size());
                for (RouteInstruction instruction : instructions) {
                    instructionPoints.add(new GpxPoint(instruction.getLatitude(), instruction.getLongitude(), 0, 0));
                }
                // Instruction positions are mapped without clamping; an instruction at or before
                // the cut goes to head.
                double[] instructionAlong = distancesAlong(path, cum, instructionPoints, false);
                for (int i = 0; i < instructions.size(); i++) {
                    (instructionAlong[i] <= projection.along ? headInstructions : tailInstructions)
                            .add(instructions.get(i));
                }
            }
        }

        // The head keeps the route's name and the tail is named with suffix.
        GpxRoute head = PlannerUtils.copyRouteFiltered(
                route, route.getName(), headPairs, headPath, headInstructions, true);
        GpxRoute tail = PlannerUtils.copyRouteFiltered(
                route, suffix, tailPairs, tailPath, tailInstructions, false);
        double totalDistance = route.getDistance();
        // The route's stored distance is split in proportion to the cut. A 12 km distance on a 10
        // km path cut at 4 km gives 4.8 km and 7.2 km.
        if (hasPath && totalDistance > 0 && totalLen > 0) {
            double fraction = projection.along / totalLen;
            head.setDistanceWithType(totalDistance * fraction, route.getDistanceType());
            tail.setDistanceWithType(totalDistance * (1 - fraction), route.getDistanceType());
        }
        return new GpxRoute[]{ head, tail };
    }

    public static GpxPoint projectedPoint(Projection projection) {
        GpxPoint point = new GpxPoint(projection.lat, projection.lon, 0, 0);
        point.setInserted(true);
        return point;
    }

    /** Splits a track at the given position through its route planner; returns null when invalid. */
    public static GpxTrack[] splitRouteAt(GpxTrack track, double lat, double lon, String newName) {
        // The track is loaded into a planner so that the path and the split come from the
        // planner's own waypoints.
        RoutePlanner original = new RoutePlanner();
        PlannerUtils.writeTrack(original, track);
        List<GpxPoint> path = original.buildPath();
        if (path.size() < 2) return null;
        double[] cum = RouteGeometry.cumulativeDistances(path);
        double totalHaul = cum[cum.length - 1];
        Projection projection = projectToRoute(path, cum, lat, lon);
        if (projection.along < 20 || totalHaul - projection.along < 20) return null;
        List<Waypoint> waypoints = original.getPoints();
        int index = -1;
        // Only inner waypoints are checked, never the first or last. One within 5 m of the cut is
        // reused as the split point instead of adding a new one.
        for (int i = 1; i + 1 < waypoints.size(); i++) {
            GeoPoint geoPoint = waypoints.get(i).getGeoPoint();
            if (RouteGeometry.haversineMeters(
                    geoPoint.getLatitude(), geoPoint.getLongitude(), projection.lat, projection.lon) <= 5) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            // Otherwise a waypoint is inserted near the nearest segment; a negative segment or a
            // null insertion abandons the split.
            int insertAfter = original.nearestSegment(projection.lat, projection.lon);
            if (insertAfter < 0) return null;
            Waypoint insertedAt = original.insertPointNear(insertAfter, projection.lat, projection.lon);
            if (insertedAt == null) return null;
            index = original.indexOfPoint(insertedAt.getId());
        }

        RoutePlanner tail = original.splitAt(index);
        if (tail == null) return null;
        // The original planner, after splitAt has returned the tail, supplies the head, which
        // keeps the track's name.
        GpxTrack head = PlannerUtils.createTrackFromOptions(
                track, track.getName(), original, true);
        GpxTrack tailTrack = PlannerUtils.createTrackFromOptions(
                track, newName, tail, false);
        return new GpxTrack[]{ head, tailTrack };
    }

    /** Calculated path of the route when it has one, otherwise its route points. */
    public static List<GpxPoint> activePoints(GpxRoute route) {
        // Prefers the calculated path and falls back to the route points when there is none.
        if (route.hasPath()) {
            return route.getPath();
        }
        return route.getPoints();
    }
}
