/*
 * Holds one route or track, ready for the roadbook generator: a polyline plus instructions,
 * waypoints and optional pre-rendered extras. Instances come only from the static factories.
 * fromActiveNav and fromRoute both go through fromRouteInternal, which picks calculated or raw
 * points, applies reversal, filters instructions and gates the pre-rendered data. fromTrack
 * flattens the segments and leaves all routed data empty. Each factory returns null when its input
 * is missing or unusable, and the getters hand out the stored lists without copying them.
 */
package com.renvaren.dmdplayground.roadbook.generator;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.GpxWaypoint;
import com.renvaren.dmdplayground.map.gpx.InstructionPoint;
import com.renvaren.dmdplayground.map.gpx.PreRenderedData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RoadbookSource {

    /** Where the roadbook's route came from. */
    public enum Kind { ACTIVE_NAV, ROUTE, TRACK }

    private final Kind kind;
    private final String displayLabel;
    private final List<GpxPoint> polyline;
    private final List<InstructionPoint> instructions;
    private final List<GpxWaypoint> waypoints;
    private final List<PreRenderedData.SurfaceSegment> surface;
    /**
     * Routed distance from the pre-rendered stats; stays 0 for tracks and for routes without
     * stats.
     */
    private final double statsDistanceMeters;
    private final List<PreRenderedData.Warning> warnings;
    private final List<PreRenderedData.Regulation> regulations;

    private RoadbookSource(Kind kind,
                           String displayLabel,
                           List<GpxPoint> polyline,
                           List<InstructionPoint> instructions,
                           List<GpxWaypoint> waypoints,
                           List<PreRenderedData.SurfaceSegment> surface,
                           double statsDistanceMeters,
                           List<PreRenderedData.Warning> warnings,
                           List<PreRenderedData.Regulation> regulations) {
        this.kind = kind;
        this.displayLabel = displayLabel;
        // Null lists become empty ones here, so getters and hasInstructions never have to deal
        // with null.
        this.polyline = polyline == null ? Collections.<GpxPoint>emptyList() : polyline;
        this.instructions = instructions == null ? Collections.<InstructionPoint>emptyList() : instructions;
        this.waypoints = waypoints == null ? Collections.<GpxWaypoint>emptyList() : waypoints;
        this.surface = surface == null ? Collections.<PreRenderedData.SurfaceSegment>emptyList() : surface;
        this.statsDistanceMeters = statsDistanceMeters;
        this.warnings = warnings == null ? Collections.<PreRenderedData.Warning>emptyList() : warnings;
        this.regulations = regulations == null ? Collections.<PreRenderedData.Regulation>emptyList() : regulations;
    }

    public Kind getKind() { return kind; }
    public String getDisplayLabel() { return displayLabel; }
    public List<GpxPoint> getPolyline() { return polyline; }
    public List<InstructionPoint> getInstructions() { return instructions; }
    public List<GpxWaypoint> getWaypoints() { return waypoints; }
    public boolean hasInstructions() { return !instructions.isEmpty(); }
    public List<PreRenderedData.SurfaceSegment> getSurface() { return surface; }
    public double getStatsDistanceMeters() { return statsDistanceMeters; }
    public List<PreRenderedData.Warning> getWarnings() { return warnings; }
    public List<PreRenderedData.Regulation> getRegulations() { return regulations; }

    /**
     * The first route of the actively navigated file, or {@code null} when the file is
     * missing or has no routes.
     */
    public static RoadbookSource fromActiveNav(GpxFile file) {
        if (file == null || file.getRoutes().isEmpty()) return null;

        GpxRoute ar = file.getRoutes().get(0);
        // A null or empty file name falls back to the fixed label "active".
        String label = file.getName() != null && !file.getName().isEmpty() ? file.getName() : "active";
        return fromRouteInternal(Kind.ACTIVE_NAV, label, ar, file);
    }

    public static RoadbookSource fromRoute(GpxFile file, GpxRoute route) {
        if (route == null) return null;
        // For example, file "Alps" and route "Day 2" give "Alps — Day 2"; with both names empty
        // the label is "route".
        String label = combineLabel(file != null ? file.getName() : "", route.getName(), "route");
        return fromRouteInternal(Kind.ROUTE, label, route, file);
    }

    /**
     * Tracks carry no instructions, surface or routed distance; the polyline is the
     * flattened track segments.
     */
    public static RoadbookSource fromTrack(GpxFile file, GpxTrack track) {
        if (track == null) return null;

        // flattenSegments builds a new list, so the reverse below does not touch the track's own
        // segment lists.
        List<GpxPoint> points = flattenSegments(track);
        // Fewer than two points cannot form a line; for example, a track whose only segment holds
        // one point yields null.
        if (points.size() < 2) {
            return null;
        }

        if (track.isReversed()) {
            Collections.reverse(points);
        }

        String label = combineLabel(file != null ? file.getName() : "", track.getName(), "track");
        // The file's waypoint list is shared as is, not copied.
        List<GpxWaypoint> waypoints = file != null ? file.getWaypoints() : null;

        // Tracks get empty instruction, surface, warning and regulation lists and a distance of 0.
        return new RoadbookSource(
                Kind.TRACK,
                label,
                points,
                Collections.<InstructionPoint>emptyList(),
                waypoints,
                Collections.<PreRenderedData.SurfaceSegment>emptyList(),
                0d,
                Collections.<PreRenderedData.Warning>emptyList(),
                Collections.<PreRenderedData.Regulation>emptyList());
    }

    private static RoadbookSource fromRouteInternal(Kind kind, String displayLabel, GpxRoute route, GpxFile file) {
        // Copying into a new list keeps the reverse below from mutating the route's own point
        // lists.
        List<GpxPoint> polyline = route.hasCalculatedRoute()
                ? new ArrayList<>(route.getCalculatedPoints())
                : new ArrayList<>(route.getPoints());
        if (route.isReversed()) {
            Collections.reverse(polyline);
        }

        List<InstructionPoint> instructions = Collections.emptyList();
        if (route.hasInstructions()) {
            // Slight-turn noise is left out.
            instructions = new ArrayList<>();
            for (InstructionPoint p : route.getInstructionPoints()) {
                // Null entries are dropped together with slight-turn noise.
                if (p != null && !p.isSlightTurnNoise()) {
                    instructions.add(p);
                }
            }
        }
        // Only the order is reversed; each InstructionPoint is kept unchanged.
        if (route.isReversed() && !instructions.isEmpty()) {
            Collections.reverse(instructions);
        }

        List<GpxWaypoint> waypoints = file != null ? file.getWaypoints() : null;
        List<PreRenderedData.SurfaceSegment> surface = Collections.emptyList();
        List<PreRenderedData.Warning> warnings = Collections.emptyList();
        List<PreRenderedData.Regulation> regulations = Collections.emptyList();
        double statsDistance = 0d;
        PreRenderedData preRendered = route.getPreRendered();
        if (preRendered != null) {
            // Surface, warnings and regulations belong to the forward calculated route,
            // so they are only used when the route is calculated and not reversed.
            // Regulations additionally have to fit the calculated point list.
            if (!route.isReversed() && route.hasCalculatedRoute()) {
                if (preRendered.getSurface() != null) {
                    surface = preRendered.getSurface();
                }
                if (preRendered.getWarnings() != null) {
                    warnings = preRendered.getWarnings();
                }
                if (preRendered.getRegulations() != null
                        && preRendered.regulationsFitLine(route.getCalculatedPoints())) {
                    regulations = preRendered.getRegulations();
                }
            }
            // Unlike the lists above, the stats distance is taken whether or not the route is
            // reversed or calculated.
            if (preRendered.getStats() != null) {
                statsDistance = preRendered.getStats().dist;
            }
        }

        return new RoadbookSource(kind, displayLabel, polyline, instructions, waypoints,
                surface, statsDistance, warnings, regulations);
    }

    private static List<GpxPoint> flattenSegments(GpxTrack track) {
        List<GpxPoint> points = new ArrayList<>();
        // Segments are concatenated in order, so the last point of one segment is joined directly
        // to the first point of the next.
        for (List<GpxPoint> segment : track.getSegments()) {
            points.addAll(segment);
        }
        return points;
    }

    /**
     * Uses the em dash as separator; an empty or null name counts as absent, and itemKind is the
     * last fallback.
     */
    private static String combineLabel(String fileName, String itemName, String itemKind) {
        boolean hasFile = fileName != null && !fileName.isEmpty();
        boolean hasItem = itemName != null && !itemName.isEmpty();
        if (hasFile && hasItem) {
            return fileName + " \u2014 " + itemName;
        }
        if (hasFile) {
            return fileName;
        }
        if (hasItem) {
            return itemName;
        }
        return itemKind;
    }
}
