package com.renvaren.dmdplayground.roadbook.generator;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.RouteCandidate;
import com.renvaren.dmdplayground.map.gpx.RouteInstruction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable descriptor of one logical page group in a roadbook.
 *
 * <p>An item is built from a single {@link GpxRoute} or {@link GpxTrack} (plus
 * its owning {@link GpxFile}) and carries:</p>
 * <ul>
 *   <li>The point list (already reversed for round-trips and highlighted
 *       tracks).</li>
 *   <li>The kind (active navigation / saved route / visible track).</li>
 *   <li>Optional route instructions (waypoints).</li>
 *   <li>The route candidate's segments, landmarks, hazards and total
 *       distance, when available.</li>
 *   <li>The owning file's waypoints as markers.</li>
 * </ul>
 */
public final class RoadbookItem {

    /** Discriminator used for labels. */
    public enum ItemKind {
        ACTIVE_NAV,
        ROUTE,
        TRACK
    }

    public final ItemKind kind;
    public final String name;
    public final List<GpxPoint> points;
    public final List<RouteInstruction> waypoints;
    public final List<GpxPoint> markers;
    public final List sections;
    public final double totalDistance;
    public final List cues;
    public final List hazards;

    public RoadbookItem(ItemKind kind, String name, List<GpxPoint> points,
                        List<RouteInstruction> waypoints, List<GpxPoint> markers,
                        List sections, double totalDistance,
                        List cues, List hazards) {
        this.kind = kind;
        this.name = name;
        // Null lists become empty lists, so the getters and hasWaypoints never see null. Non-null
        // lists are kept as passed, not copied.
        this.points = points == null ? Collections.<GpxPoint>emptyList() : points;
        this.waypoints = waypoints == null ? Collections.<RouteInstruction>emptyList() : waypoints;
        this.markers = markers == null ? Collections.<GpxPoint>emptyList() : markers;
        this.sections = sections == null ? Collections.emptyList() : sections;
        this.totalDistance = totalDistance;
        this.cues = cues == null ? Collections.emptyList() : cues;
        this.hazards = hazards == null ? Collections.emptyList() : hazards;
    }

    public ItemKind getKind()                    { return kind; }
    public String   getName()                    { return name; }
    public List<GpxPoint> getPoints()            { return points; }
    public List<RouteInstruction> getWaypoints() { return waypoints; }

    /** POI markers (GPX waypoints) of this item's file. */
    public List<GpxPoint> getMarkers()           { return markers; }

    /** Route candidate segments. */
    public List getSections()                    { return sections; }

    /** Total distance from the route candidate's stats, 0 when there is none. */
    public double getTotalDistance()             { return totalDistance; }

    /** Route candidate landmarks. */
    public List getCues()                        { return cues; }

    /** Route candidate hazards, set only when the candidate matches the route points. */
    public List getHazards()                     { return hazards; }

    public boolean hasWaypoints() { return !waypoints.isEmpty(); }

    // ------------------------------------------------------------------
    // Builders: one per source shape
    // ------------------------------------------------------------------

    /** Build the active navigation item, or null if the active file has no routes. */
    public static RoadbookItem activeNavItem(GpxFile activeFile) {
        if (activeFile == null || activeFile.getRoutes().isEmpty()) return null;
        GpxRoute route = activeFile.getRoutes().get(0);
        // Only the first route of the file is used. The name falls back to "active" when the
        // file's name is null or empty.
        String navName = activeFile.getName2() != null && !activeFile.getName2().isEmpty()
                ? activeFile.getName2()
                : "active";
        return build(ItemKind.ACTIVE_NAV, navName, route, activeFile);
    }

    /** Build a saved-route item from a route on a visible file. */
    public static RoadbookItem routeItem(GpxFile file, GpxRoute route) {
        if (route == null) return null;
        // Without a file the parent is empty, so the label becomes the route key, or "route" if
        // that is empty too.
        String parent = file != null ? file.getName2() : "";
        String label = joinNames(parent, route.getRouteKey(), "route");
        return build(ItemKind.ROUTE, label, route, file);
    }

    /** Build a visible-track item; highlighted tracks are reversed. Null below 2 points. */
    public static RoadbookItem trackItem(GpxFile file, GpxTrack track) {
        if (track == null) return null;
        // collectSegmentPoints returns a fresh list, so the reversal below leaves the track's
        // segments untouched. Segments are joined with no break between them.
        List<GpxPoint> points = collectSegmentPoints(track);
        if (points.size() < 2) return null;
        if (track.isHighlighted()) Collections.reverse(points);
        String parent = file != null ? file.getName2() : "";
        String label = joinNames(parent, track.getName(), "track");
        return new RoadbookItem(ItemKind.TRACK, label, points,
                Collections.<RouteInstruction>emptyList(),
                file != null ? file.getWaypoints() : null,
                Collections.emptyList(),
                0.0,
                Collections.emptyList(),
                Collections.emptyList());
    }

    /**
     * Common route-builder. Picks routePoints when present, falls back to
     * {@link GpxRoute#getPoints()}, applies round-trip reversal, and pulls in
     * the route candidate's sections, landmarks and hazards.
     */
    public static RoadbookItem build(ItemKind kind, String name, GpxRoute route, GpxFile file) {
        // route is dereferenced here, so callers must pass a non-null route. hasPoints() selects
        // getRoutePoints(), otherwise getPoints() is used. Both are copied into new lists, so the
        // round-trip reversal doesn't change the route.
        List<GpxPoint> points = route.hasPoints()
                ? new ArrayList<>(route.getRoutePoints())
                : new ArrayList<>(route.getPoints());
        if (route.isRoundTrip()) Collections.reverse(points);

        List<RouteInstruction> waypoints = Collections.emptyList();
        if (route.hasWaypoints()) {
            waypoints = new ArrayList<>();
            for (RouteInstruction w : route.getWaypoints()) {
                // Null waypoints and those with an alternate are dropped.
                if (w != null && !w.hasAlternate()) waypoints.add(w);
            }
        }
        // Reversed together with the points, so the waypoints keep the same order along the
        // reversed list.
        if (route.isRoundTrip() && !waypoints.isEmpty()) Collections.reverse(waypoints);

        List<GpxPoint> markers = file != null ? file.getWaypoints() : null;
        List sections = Collections.emptyList();
        List cues = Collections.emptyList();
        List hazards = Collections.emptyList();
        double totalDistance = 0.0;

        RouteCandidate trackInfo = route.getTrackInfo();
        if (trackInfo != null) {
            // Candidate sections, cues and hazards are only used for forward
            // routes with route points; the total distance is kept either way.
            if (!route.isRoundTrip() && route.hasPoints()) {
                sections = trackInfo.getSegments() != null
                        ? trackInfo.getSegments() : Collections.emptyList();
                cues = trackInfo.getLandmarks() != null
                        ? trackInfo.getLandmarks() : Collections.emptyList();
                // Hazards also need the candidate's key to match the route points. Sections and
                // cues have no such check.
                if (trackInfo.getMatchPoints() != null && trackInfo.matchesKey(route.getRoutePoints())) {
                    hazards = trackInfo.getMatchPoints();
                }
            }
            // The stats distance is taken even for round trips and for routes without route
            // points.
            if (trackInfo.getStats() != null) totalDistance = trackInfo.getStats().totalDistance;
        }

        return new RoadbookItem(kind, name, points, waypoints, markers, sections, totalDistance, cues, hazards);
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    public static String joinNames(String parent, String child, String fallback) {
        boolean hasParent = parent != null && !parent.isEmpty();
        boolean hasChild = child != null && !child.isEmpty();
        // Example: "Alps" and "Day 1" give the two names joined by an em dash. A null or empty
        // child gives just "Alps".
        if (hasParent && hasChild) return parent + " \u2014 " + child;
        if (hasParent) return parent;
        if (hasChild) return child;
        return fallback;
    }

    public static List<GpxPoint> collectSegmentPoints(GpxTrack track) {
        List<GpxPoint> out = new ArrayList<>();
        for (List<GpxPoint> seg : track.getSegments()) out.addAll(seg);
        return out;
    }
}
