/*
 * Static helpers that move data between the routes and tracks of a GpxFile, the planner and copies
 * of GPX entries. buildPlanContext reads a route into waypoints, a profile and any routed path;
 * createRoute and applyRoute write a plan back as a route. writeTrack loads a RoutePlaner2 from a
 * track, and createTrackFromOptions or applyTrack store its path, split indices and snap mode as a
 * track. routeToTrack and trackToRoute move an entry between the document's two lists. The split
 * indices travel in the track's ranges, and the snap mode travels in its label. The class holds no
 * state, but applyRoute, applyTrack, routeToTrack and trackToRoute change the document's lists in
 * place.
 */
package com.renvaren.dmdplayground.planner;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.TrackWaypoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.oscim.core.GeoPoint;

/**
 * Stateless helpers for the planner and {@link RoutePlaner2}: converting between routes and
 * tracks, building planner input, and copying GPX entries.
 */
public abstract class PlannerUtils {

    /**
     * Selects track indices for the start, the point nearest each intermediate route point, and the end.
     */
    public static int[] selectNearestIndices(List<GpxPoint> flatList, List<GpxPoint> normalizedPoints) {
        // With fewer than two points, start and end cannot be distinct, so a single point gives
        // {0} and an empty track gives an empty array.
        int trackSize = flatList.size();
        if (trackSize < 2) return trackSize == 1 ? new int[]{0} : new int[0];

        List<Integer> indices = new ArrayList<>();
        indices.add(0);

        if (normalizedPoints != null) {
            // The search for each route point starts after the last accepted index, so the result
            // stays strictly increasing and follows the track's direction.
            int searchStart = 1;
            // The first and last route points are skipped because they are pinned to index 0 and
            // to the track's last index.
            for (int i = 1; i + 1 < normalizedPoints.size(); i++) {
                GpxPoint gp = normalizedPoints.get(i);
                int bestIdx = -1;
                double bestDist = Double.MAX_VALUE;
                // The scan stops before the last index, which is reserved for the end.
                for (int j = searchStart; j < trackSize - 1; j++) {
                    double dist = RouteGeometry.haversineMeters(
                            flatList.get(j).getLatitude(), flatList.get(j).getLongitude(),
                            gp.getLatitude(), gp.getLongitude());
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestIdx = j;
                    }
                }
                // When the search range is empty, bestIdx stays -1 and that route point is
                // dropped. For example, with a 5-point track and 4 route points, a first match at
                // 3 leaves no candidates for the second, giving {0, 3, 4}.
                if (bestIdx > indices.get(indices.size() - 1) && bestIdx < trackSize - 1) {
                    indices.add(bestIdx);
                    searchStart = bestIdx + 1;
                }
            }
        }

        // This index is always above every accepted one, because accepted indices are below
        // trackSize - 1 and trackSize is at least 2.
        indices.add(trackSize - 1);

        int[] result = new int[indices.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = indices.get(i);
        }
        return result;
    }

    public static GpxRoute copyRouteWithName(GpxRoute route, String newName) {
        // The copy keeps the route's own point, routed-point and waypoint lists as its contents,
        // so only the name differs.
        return copyRoute(route, newName, route.getPoints(), route.getRoutePoints(), route.getWaypoints());
    }

    public static GpxRoute copyRoute(GpxRoute base, String name,
                                      List<GpxPoint> points, List<GpxPoint> routePoints, List<PlannerWaypoint> waypoints) {
        // Each list is wrapped in a new ArrayList, so adding to or removing from the copy's lists
        // leaves the caller's lists unchanged, though the elements are shared.
        GpxRoute copy = new GpxRoute(name, new ArrayList<GpxPoint>(points), base.getFileName(), base.getDetail());
        copy.setDescription(base.getDescription());

        copy.setRoutePoints(new ArrayList<GpxPoint>(routePoints));
        copy.setWaypoints(new ArrayList<PlannerWaypoint>(waypoints));

        copy.setNote(base.getNote());
        copy.setSourceName(base.getSourceName());
        copy.setTitle(base.getTitle());
        copy.setEnabled(base.isEnabled());
        copy.setRoundTrip(base.isRoundTrip());
        copy.setLocked(base.isLocked());
        copy.setDisplayName(base.getDisplayName());

        // Distance, track info and summary are copied only when a routed path is passed. A copy
        // built with empty routed points, as reverseRoute makes, therefore gets none of them.
        if (!routePoints.isEmpty()) {
            copy.setDistance(base.getDistance());
            copy.setTrackInfo(base.getTrackInfo());
            copy.setSummary(base.getSummary());
        }
        return copy;
    }

    /**
     * Like {@link #copyRoute}, but without distance, track info and summary; the lock is kept only
     * when {@code keepLocked} is set.
     */
    public static GpxRoute copyRouteKeepingLock(GpxRoute base, String name, List<GpxPoint> points,
                                                List<GpxPoint> routePoints, List<PlannerWaypoint> waypoints, boolean keepLocked) {
        GpxRoute copy = new GpxRoute(name, new ArrayList<GpxPoint>(points), base.getFileName(), base.getDetail());
        copy.setDescription(base.getDescription());

        copy.setRoutePoints(new ArrayList<GpxPoint>(routePoints));
        copy.setWaypoints(new ArrayList<PlannerWaypoint>(waypoints));

        copy.setNote(base.getNote());
        copy.setSourceName(base.getSourceName());
        copy.setTitle(base.getTitle());
        copy.setEnabled(base.isEnabled());
        copy.setRoundTrip(base.isRoundTrip());
        // With keepLocked false, the copy is always unlocked, whatever base says.
        copy.setLocked(keepLocked && base.isLocked());
        copy.setDisplayName(base.getDisplayName());
        return copy;
    }

    /**
     * Returns a copy of the route with only the enabled flag changed.
     */
    public static GpxRoute copyRouteWithFlag(GpxRoute route, boolean enabled) {
        // The copy takes the route key as its name, so only the enabled flag differs from the
        // source.
        GpxRoute updated = copyRouteWithName(route, route.getRouteKey());
        updated.setEnabled(enabled);
        return updated;
    }

    public static GpxRoute renameRoute(GpxRoute route, String newKey) {
        // The name stays the route key, and newKey is stored in the note field instead.
        GpxRoute updated = copyRouteWithName(route, route.getRouteKey());
        updated.setNote(newKey);
        return updated;
    }

    public static GpxTrack copyTrackWithName(GpxTrack track, String newName) {
        // Segments and ranges are handed over exactly as the getters return them, without the new
        // ArrayList wrapping that the route copies use.
        GpxTrack copy = new GpxTrack(newName, track.getSegments(), track.getCreator());
        copy.setTitle(track.getTitle());
        copy.setVisible(track.isVisible());
        copy.setDescription(track.getDescription());
        copy.setUrl(track.getUrl());
        copy.setLocked(track.isLocked());
        copy.setHighlighted(track.isHighlighted());
        copy.setClosed(track.isClosed());
        copy.setStyle(track.getStyle());
        copy.setRanges(track.getRanges());
        copy.setLabel(track.getLabel());
        return copy;
    }

    public static GpxTrack copyTrackWithFlag(GpxTrack track, boolean visible) {
        // The track keeps its name, and only visibility changes.
        GpxTrack updated = copyTrackWithName(track, track.getName());
        updated.setVisible(visible);
        return updated;
    }

    public static GpxTrack renameTrack(GpxTrack track, String newTitle) {
        // The name is kept, and newTitle goes into the title field.
        GpxTrack updated = copyTrackWithName(track, track.getName());
        updated.setTitle(newTitle);
        return updated;
    }

    /**
     * Copies a waypoint with the given name, category, position and description, keeping the
     * remaining settings of {@code base} when present. A null name or category becomes empty.
     */
    public static TrackWaypoint cloneWaypoint(TrackWaypoint base, String name, String category,
                                               double latitude, double longitude, String description) {
        // Null name and category become empty strings before construction.
        if (name == null) {
            name = "";
        }
        if (category == null) {
            category = "";
        }
        TrackWaypoint copy = new TrackWaypoint(name, category, latitude, longitude,
                base != null ? base.getElevation() : 0.0, description);
        if (base != null) {
            copy.setEnabled(base.isEnabled());
            copy.setSelected(base.isSelected());
            copy.setTimeOfDay(base.getTimeOfDay());
            copy.setDurationMinutes(base.getDurationMinutes());
            copy.setHighlighted(base.isHighlighted());
            copy.setThreshold(base.getThreshold());
            copy.setLabel(base.getLabel());
        }
        return copy;
    }

    public static TrackWaypoint cloneWaypointWithFlag(TrackWaypoint base, boolean enabled) {
        // base is dereferenced here, so it must not be null.
        TrackWaypoint copy = cloneWaypoint(base, base.getName(), base.getCategory(),
                base.getLatitude(), base.getLongitude(), base.getDescription());
        copy.setEnabled(enabled);
        return copy;
    }

    public static GpxRoute copyRouteWithDescription(GpxRoute route, String name, String description) {
        GpxRoute updated = copyRouteWithName(route, name);
        // The description argument goes to the display name, and the description field keeps the
        // copied value.
        updated.setDisplayName(description);
        return updated;
    }

    public static GpxTrack copyTrackWithDescription(GpxTrack track, String name, String description) {
        GpxTrack updated = copyTrackWithName(track, name);
        // The text is trimmed, and a null or blank value clears the field, so "  hill loop "
        // becomes "hill loop" and "   " becomes null.
        updated.setDescription(description == null || description.trim().isEmpty() ? null : description.trim());
        return updated;
    }

    public static List<GpxPoint> flattenTrackPoints(GpxTrack track) {
        List<GpxPoint> flat = new ArrayList<>();
        // A null track or segment list gives an empty list.
        if (track == null || track.getSegments() == null) return flat;
        for (List<GpxPoint> segment : track.getSegments()) {
            if (segment != null) {
                // Segments are joined in order with no marker between them, and null segments are
                // skipped, so indices into the result run across segment boundaries.
                flat.addAll(segment);
            }
        }
        return flat;
    }

    /** Loads the planner from a track, using any saved {@code ranges} as the split. */
    public static void writeTrack(RoutePlaner2 planner, GpxTrack track) {
        List<GpxPoint> path = flattenTrackPoints(track);
        // The ranges are taken as indices into this flattened path, and the label is turned back
        // into a snap mode. These are the values that createTrackFromOptions writes.
        planner.setRoute(path, track.getRanges(), RoutePlaner2.SnapMode.fromKey(track.getLabel()));
    }

    /**
     * Builds the track to save from the planner's path, its split indices and mode, keeping the
     * metadata of {@code current} when present.
     */
    public static GpxTrack createTrackFromOptions(GpxTrack current, String key, RoutePlaner2 planner, boolean lockPlainRoutes) {
        List<List<GpxPoint>> segments = new ArrayList<>();
        // The planner's path is saved as one segment in a fresh list.
        segments.add(new ArrayList<>(planner.buildPath()));

        GpxTrack base = new GpxTrack(key, segments, current != null ? current.getCreator() : null);
        if (current != null) {
            base.setTitle(current.getTitle());
            base.setVisible(current.isVisible());
            base.setDescription(current.getDescription());
            base.setUrl(current.getUrl());
            // The lock carries over only when lockPlainRoutes is set and current was locked.
            base.setLocked(lockPlainRoutes && current.isLocked());
            base.setHighlighted(current.isHighlighted());
        }
        // Ranges, label and pinned flag are set even without current, so writeTrack can later
        // restore the split and the mode.
        base.setRanges(planner.getPointIndices());
        base.setLabel(planner.getMode().key);
        base.setPinned(planner.isPlainFreeRoute());
        return base;
    }

    public static void applyRoute(GpxFile gpx, int selectedRouteIndex, String key, List<PlannerWaypoint> waypoints, Route planned, RoutingProfile profile) {
        if (gpx == null) {
            return;
        }
        List<GpxRoute> routes = gpx.getRoutes();
        // A negative or out-of-range index means no route is replaced, and the new route is
        // appended instead.
        GpxRoute selected = selectedRouteIndex >= 0 && selectedRouteIndex < routes.size() ? routes.get(selectedRouteIndex) : null;

        // The name comes from the selected route's key. Without a selection it comes from key, or
        // from "Planned Route" when key is null or empty.
        String sourceKey = selected != null
                ? selected.getRouteKey()
                : (key == null || key.isEmpty() ? "Planned Route" : key);

        // createRoute puts the colour in the note and the profile name in the source name. The
        // block below overrides these from the selected route.
        GpxRoute route = createRoute(sourceKey, waypoints, planned, profile);
        if (selected != null) {
            // A selected note is kept along with any file name. Without a note but with a file
            // name, the file name is kept and the note is cleared, which also drops the colour
            // note. With neither, createRoute's values remain.
            if (selected.getNote() != null) {
                route.setNote(selected.getNote());
                if (selected.getFileName() != null) {
                    route.setFileName(selected.getFileName());
                }
            } else if (selected.getFileName() != null) {
                route.setFileName(selected.getFileName());
                route.setNote(null);
            }
            route.setDisplayName(selected.getDisplayName());
            route.setEnabled(selected.isEnabled());
            route.setRoundTrip(selected.isRoundTrip());
            // The source name is overridden only when the selected route has one; otherwise the
            // profile name from createRoute stays.
            if (selected.getSourceName() != null) {
                route.setSourceName(selected.getSourceName());
            }
            route.setLocked(selected.isLocked());
            // The new route takes the old one's place, so selectedRouteIndex still points at it.
            routes.set(selectedRouteIndex, route);
        } else {
            routes.add(route);
        }
    }

    /**
     * Stores the planner's path as a track: replaces the selected track (keeping its name when it
     * has one) or appends a new one named {@code key}.
     */
    public static void applyTrack(GpxFile gpx, int selectedTrackIndex, String key, RoutePlaner2 planner) {
        // gpx is dereferenced without a check, so callers must pass a document.
        GpxTrack selected = selectedTrackIndex >= 0 && selectedTrackIndex < gpx.getTracks().size()
                ? gpx.getTracks().get(selectedTrackIndex) : null;

        // The selected track's name wins when it is non-empty; otherwise key names the track.
        String name = selected != null && selected.getName() != null && !selected.getName().isEmpty()
                ? selected.getName() : key;

        // true is passed so a locked selected track stays locked.
        GpxTrack track = createTrackFromOptions(selected, name, planner, true);
        if (selected != null) {
            gpx.getTracks().set(selectedTrackIndex, track);
        } else {
            gpx.getTracks().add(track);
        }
    }

    /**
     * Builds a route from the planner's waypoints, taking colour and profile from {@code profile}
     * (or the default profile) and the routed path from {@code planned} when it has one.
     */
    public static GpxRoute createRoute(String name, List<PlannerWaypoint> waypoints, Route planned, RoutingProfile profile) {
        List<GpxPoint> points = new ArrayList<>(waypoints.size());
        for (int i = 0; i < waypoints.size(); i++) {
            PlannerWaypoint waypoint = waypoints.get(i);
            // Each planner waypoint becomes a marked route point with elevation 0 and time 0.
            // Generated names such as "Stop 3" are left off through pointLabel.
            GpxPoint point = new GpxPoint(waypoint.getLocation().getLatitude(), waypoint.getLocation().getLongitude(),
                    0.0, 0L, pointLabel(waypoint, i, waypoints.size()));
            point.setRoutePoint(true);
            points.add(point);
        }

        RoutingProfile effective = profile != null ? profile : RoutingProfile.defaultProfile();
        String profileName = effective.getProfile();
        // Masking keeps the low 24 bits, dropping any alpha, and formats them as six upper-case
        // hex digits. For example, 0xFF3366CC becomes "#3366CC". Locale.US keeps the digits ASCII.
        String color = String.format(Locale.US, "#%06X", effective.getColor() & 0xffffff);

        GpxRoute route = new GpxRoute(name, points, color, profileName);
        // The colour and profile name are passed to the constructor and also stored in the note
        // and source name.
        route.setNote(color);
        route.setSourceName(profileName);
        if (effective.getDescription() != null) {
            route.setDescription(effective.getDescription());
        }
        // The routed path is stored only when planned has points. Its distance is stored only when
        // positive, and its waypoints only when the list is non-empty.
        if (planned != null && planned.hasPoints()) {
            route.setRoutePoints(new ArrayList<>(planned.getPoints()));
            if (planned.getDistance() > 0.0) {
                route.setDistance(planned.getDistance());
            }
            List<PlannerWaypoint> plannedWaypoints = planned.getWaypoints();
            if (plannedWaypoints != null && !plannedWaypoints.isEmpty()) {
                route.setWaypoints(new ArrayList<>(plannedWaypoints));
            }
        }
        return route;
    }

    /**
     * Converts the route at the given index into a {@link GpxTrack}, replacing it. No-op when the
     * document is missing or the index is out of range.
     */
    public static void routeToTrack(GpxFile gpx, int index) {
        // A missing document or an index outside the routes list leaves everything unchanged.
        if (gpx == null || index < 0 || index >= gpx.getRoutes().size()) {
            return;
        }
        GpxRoute route = gpx.getRoutes().get(index);

        List<GpxPoint> pathPoints;
        // The routed path is preferred when hasPoints reports one, and it is copied into a new
        // list.
        if (route.hasPoints()) {
            pathPoints = new ArrayList<>(route.getRoutePoints());
        } else {
            pathPoints = new ArrayList<>();
        }

        // Otherwise the route's own points are used, rebuilt with the four-argument constructor so
        // no names are passed along.
        if (pathPoints.isEmpty() && route.getPoints() != null) {
            for (GpxPoint point : route.getPoints()) {
                pathPoints.add(new GpxPoint(point.getLatitude(), point.getLongitude(), point.getElevation(), point.getTime()));
            }
        }

        List<List<GpxPoint>> segments = new ArrayList<>();
        segments.add(pathPoints);

        // The name falls back to "Planned Track" when the route key is null or empty. The creator
        // is the note when set, otherwise the file name.
        String name = (route.getRouteKey() != null && !route.getRouteKey().isEmpty()) ? route.getRouteKey() : "Planned Track";
        String creator = (route.getNote() != null) ? route.getNote() : route.getFileName();
        GpxTrack track = new GpxTrack(name, segments, creator);

        if (route.getNote() != null) {
            track.setTitle(route.getNote());
        }
        track.setVisible(route.isEnabled());

        // The split maps each route point to its nearest index along the path, so the planner can
        // rebuild the original stops from this track.
        track.setRanges(selectNearestIndices(pathPoints, route.getPoints()));
        // The SNAP_CONNECT label makes writeTrack load the track in that mode.
        track.setLabel(RoutePlaner2.SnapMode.SNAP_CONNECT.key);

        // The route is removed and the track appended, so later routes shift down by one and the
        // track ends up at the last tracks index.
        gpx.getRoutes().remove(index);
        gpx.getTracks().add(track);
    }

    /**
     * Converts the track at the given index into a {@link GpxRoute}, moving it to the routes.
     * Returns the new route's index, or -1 when nothing was converted.
     */
    public static int trackToRoute(GpxFile gpx, int index) {
        // Returns -1 and changes nothing for a missing document or an out-of-range index.
        if (gpx == null || index < 0 || index >= gpx.getTracks().size()) {
            return -1;
        }
        GpxTrack track = gpx.getTracks().get(index);

        List<GpxPoint> flat = flattenTrackPoints(track);
        // A track with fewer than two points is left in place and reported as -1.
        if (flat.size() < 2) return -1;

        // Saved ranges are reused only when isValidSplit accepts them for this path length;
        // otherwise sampleIndices picks the points.
        int[] selected = RoutePlaner2.isValidSplit(track.getRanges(), flat.size())
                ? track.getRanges() : RouteGeometry.sampleIndices(flat);

        // At most 40 route points are kept, with the first and last among them.
        final int maxPoints = 40;
        int[] sampled = downsampleIndices(selected, maxPoints);

        List<GpxPoint> routePoints = new ArrayList<>(sampled.length);
        for (int i = 0; i < sampled.length; i++) {
            GpxPoint p = flat.get(sampled[i]);
            // Elevation and time are reset to 0 on each new route point.
            routePoints.add(new GpxPoint(p.getLatitude(), p.getLongitude(), 0.0, 0L));
        }

        // The name falls back to "Planned Route", the creator prefers the title over the track's
        // creator, and the route gets the default profile.
        String routeName = (track.getName() != null && !track.getName().isEmpty()) ? track.getName() : "Planned Route";
        String creator = (track.getTitle() != null) ? track.getTitle() : track.getCreator();
        GpxRoute route = new GpxRoute(routeName, routePoints, creator, RoutingProfile.defaultProfile().getProfile());

        if (track.getTitle() != null) {
            route.setNote(track.getTitle());
        }
        route.setEnabled(track.isVisible());

        // The route is appended, so its index is the last one in the routes list, and later tracks
        // shift down by one.
        gpx.getTracks().remove(index);
        gpx.getRoutes().add(route);
        return gpx.getRoutes().size() - 1;
    }

    public static int[] downsampleIndices(int[] indices, int maxSize) {
        // When nothing needs dropping, the same array is returned, not a copy.
        if (indices.length <= maxSize) return indices;

        int[] sampled = new int[maxSize];
        // First and last entries are always kept. The inner slots take the midpoint of equal
        // shares of the inner entries. For example, with 10 entries and maxSize 5, innerCount 8
        // and innerSize 3 give sources 2, 5 and 7, so positions 0, 2, 5, 7 and 9 survive.
        sampled[0] = indices[0];
        int innerCount = indices.length - 2;
        int innerSize = maxSize - 2;
        for (int i = 0; i < innerSize; i++) {
            int source = (int) Math.floor(((i + 0.5) * innerCount) / innerSize) + 1;
            // The clamp keeps each source within the inner range 1 to length - 2, so the first and
            // last entries are not repeated.
            sampled[i + 1] = indices[Math.min(indices.length - 2, Math.max(1, source))];
        }
        sampled[maxSize - 1] = indices[indices.length - 1];
        return sampled;
    }

    /**
     * Collects the planner input for the route at the given index: its points as waypoints, its
     * routing profile and, when it has a routed path, that path with its length and cost. Null when
     * the index is out of range or the route has fewer than two points.
     */
    public static PlanContext buildPlanContext(GpxFile gpx, int selectedRouteIndex) {
        GpxRoute route = null;
        RoutingProfile profile = null;
        Route canonical = null;
        // A null document, an empty routes list or an out-of-range index yields null.
        if (gpx != null && gpx.getRoutes() != null && !gpx.getRoutes().isEmpty()
                && selectedRouteIndex >= 0 && selectedRouteIndex < gpx.getRoutes().size()) {
            route = gpx.getRoutes().get(selectedRouteIndex);
        } else {
            return null;
        }
        List<GpxPoint> routePoints = route.getPoints();
        if (routePoints != null && routePoints.size() >= 2) {
            List<PlannerWaypoint> waypoints = new ArrayList<>(routePoints.size());
            for (GpxPoint location : routePoints) {
                String name = location.getName();
                // Null and generated names such as "Start" or "Stop 2" become empty, so only
                // user-given names reach the planner.
                if (name == null || isSpecialName(name)) {
                    name = "";
                }
                waypoints.add(new PlannerWaypoint(new GeoPoint(location.getLatitude(), location.getLongitude()), name));
            }

            // The profile is rebuilt from the route's detail and description, the same fields the
            // copy methods pass along.
            profile = RoutingProfile.create(route.getDetail(), route.getDescription());

            // Statistics exist only when the route has a routed path. The stored distance is used
            // when positive, otherwise 0. The cost is the profile's estimate from that distance
            // and the measured path length.
            if (route.hasPoints()) {
                List<GpxPoint> points = route.getRoutePoints();
                double length = Route.pathLength(points);
                double distance = route.getDistance() > 0 ? route.getDistance() : 0;
                double cost = profile.estimateCost(distance, length);
                canonical = new Route(points, route.getWaypoints(), length, cost, distance);
            }

            return new PlanContext(waypoints, profile, canonical, gpx, selectedRouteIndex);
        }

        return null;
    }

    /** File name for a newly saved planned track. */
    public static String newPlannedFileName() {
        // The name is built from the current local time to the second, using Locale.US so the
        // digits stay ASCII.
        return "Planned_" + new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(new Date()) + ".gpx";
    }

    public static GpxRoute reverseRoute(GpxRoute route) {
        // The route points are reversed in a new list, leaving the route's own list untouched.
        List<GpxPoint> waypoints = new ArrayList<>(route.getPoints());
        Collections.reverse(waypoints);

        List<GpxPoint> normalizedPoints = new ArrayList<>(waypoints.size());
        for (int i = 0; i < waypoints.size(); i++) {
            GpxPoint loc = waypoints.get(i);
            String label = loc.getName();
            // Generated labels are cleared so that "Start" and "End" do not stay on the swapped
            // ends. User names are kept.
            if (label != null && isSpecialName(label)) {
                label = null;
            }
            normalizedPoints.add(new GpxPoint(loc.getLatitude(), loc.getLongitude(), loc.getElevation(), loc.getTime(), label));
        }

        // Empty routed-point and waypoint lists are passed, so the reversed copy carries no routed
        // path, distance, track info or summary.
        return copyRoute(route, route.getRouteKey(), normalizedPoints, new ArrayList<GpxPoint>(), new ArrayList<PlannerWaypoint>());
    }

    public static boolean isSpecialName(String name) {
        // Matching is case-sensitive: only "Start", "End" or "Stop " followed by one or more
        // digits count. So "Stop 12" matches, while "Stop ", "Stop 1a" and "start" do not. name
        // must not be null.
        if (name.equals("Start") || name.equals("End")) return true;
        if (!name.startsWith("Stop ")) return false;

        String remaining = name.substring(5);
        if (remaining.isEmpty()) return false;

        for (int i = 0; i < remaining.length(); i++) {
            if (!Character.isDigit(remaining.charAt(i))) return false;
        }
        return true;
    }

    /** The waypoint's own name, or null when it is empty or a generated one. */
    public static String pointLabel(PlannerWaypoint waypoint, int index, int count) {
        // Returns null for a null or empty name as well as for a generated one.
        String name = waypoint.getName();
        if (name != null && !name.isEmpty() && !isSpecialName(name)) {
            return name;
        }
        return null;
    }

    /** One planning pass's input, captured by {@link #buildPlanContext}. */
    public static final class PlanContext {
        public final List<PlannerWaypoint> points;
        public final RoutingProfile profile;
        /**
         * The route's routed path with its length, cost and distance, or null when the route had
         * no routed path.
         */
        public final Route stats;
        /**
         * The document and route index the context was read from.
         */
        public final GpxFile document;
        public final int index;

        public PlanContext(List<PlannerWaypoint> points, RoutingProfile profile, Route canonical, GpxFile document, int index) {
            this.points = points;
            this.profile = profile;
            this.stats = canonical;
            this.document = document;
            this.index = index;
        }
    }
}
