package com.renvaren.dmdplayground.planner;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.TrackWaypoint;
import com.renvaren.dmdplayground.map.gpx.InstructionPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.oscim.core.GeoPoint;

public final class PlannerGpxBridge {

    private static final String ROUTE_NAME_PREFIX = "Planned Route";
    private static final String TRACK_NAME_PREFIX = "Planned Track";

    /**
     * Maximum via-points a route converted from a track's anchors may carry.
     */
    public static final int MAX_VIA_FROM_ANCHORS = 40;

    private PlannerGpxBridge() {
    }

    /**
     * This is the planner state rebuilt by fromGpxFile. It also points back to the file and route
     * it came from, so the edit can be written back.
     */
    public static final class Restored {
        public final List<PlannerWaypoint> waypoints;
        public final RoutingProfile profile;
        public final Route leg;
        /** The GpxFile the planner loaded. */
        public final GpxFile sourceFile;
        /** Route index in {@link #sourceFile}'s routes. */
        public final int routeIndex;

        Restored(List<PlannerWaypoint> waypoints, RoutingProfile profile, Route leg,
                 GpxFile sourceFile, int routeIndex) {
            this.waypoints = waypoints;
            this.profile = profile;
            this.leg = leg;
            this.sourceFile = sourceFile;
            this.routeIndex = routeIndex;
        }
    }

    /**
     * Each waypoint becomes a route point marked as user-added, with zero elevation and time. A
     * null profile means the default profile is used.
     */
    static GpxRoute buildRoute(String name,
                               List<PlannerWaypoint> waypoints,
                               Route leg,
                               RoutingProfile profile) {
        List<GpxPoint> routePoints = new ArrayList<>(waypoints.size());
        for (int i = 0; i < waypoints.size(); i++) {
            PlannerWaypoint waypoint = waypoints.get(i);
            GpxPoint point = new GpxPoint(waypoint.getGeoPoint().getLatitude(),
                    waypoint.getGeoPoint().getLongitude(),
                    0.0,
                    0L,
                    waypointLabel(waypoint, i, waypoints.size()));
            // Planned waypoints are the user's own placements — persist as such.
            point.setUserAdded(true);
            routePoints.add(point);
        }

        RoutingProfile resolvedProfile = profile != null ? profile : RoutingProfile.defaultProfile();
        String profileKey = resolvedProfile.getProfile();
        // Masking drops the alpha byte so the colour is always six hex digits. For example,
        // 0xFF3366CC becomes "#3366CC". Locale.US keeps the digits ASCII.
        String hexColor = String.format(Locale.US, "#%06X", resolvedProfile.getColor() & 0xFFFFFF);
        GpxRoute route = new GpxRoute(name, routePoints, hexColor, profileKey);
        route.setUserColor(hexColor);
        route.setOriginalRoutingProfile(profileKey);

        if (resolvedProfile.getOptions() != null) {
            route.setAdventureSettings(resolvedProfile.getOptions());
        }

        if (leg != null && leg.hasPoints()) {
            // Geometry and instructions are copied into new lists, so later changes to the leg do
            // not reach the stored route.
            route.setCalculatedPoints(new ArrayList<>(leg.getPoints()));
            // A router time of zero or less is treated as unknown and left unset.
            if (leg.getClimb() > 0) {
                route.setRouterTotalTimeSec(leg.getClimb());
            }
            List<InstructionPoint> instructions = leg.getWaypoints();
            if (instructions != null && !instructions.isEmpty()) {
                route.setInstructionPoints(new ArrayList<>(instructions));
            }
        }

        return route;
    }

    /**
     * Replace the editable route at {@code routeIndex} inside {@code sourceFile}
     * with a freshly-built route for {@code (waypoints, leg, profile)}. If
     * {@code routeIndex < 0} or out of range, the new route is added instead.
     */
    public static void applyToSource(GpxFile sourceFile,
                                     int routeIndex,
                                     List<PlannerWaypoint> waypoints,
                                     Route leg,
                                     RoutingProfile profile) {
        applyToSource(sourceFile, routeIndex, null, waypoints, leg, profile);
    }

    /**
     * Variant {@link #applyToSource(GpxFile, int, List, Route,
     * RoutingProfile)} that lets the caller override the route name. When
     * {@code routeNameOverride} is {@code null} or empty AND no existing
     * route is being replaced, a default name is used. When
     * {@code routeIndex} points at an existing route, its name always wins
     * over the override — the planner is editing in place, not renaming.
     */
    public static void applyToSource(GpxFile sourceFile,
                                     int routeIndex,
                                     String routeNameOverride,
                                     List<PlannerWaypoint> waypoints,
                                     Route leg,
                                     RoutingProfile profile) {
        if (sourceFile == null) return;

        GpxRoute previous = null;
        List<GpxRoute> routes = sourceFile.getRoutes();
        if (routeIndex >= 0 && routeIndex < routes.size()) {
            previous = routes.get(routeIndex);
        }

        String routeName;
        if (previous != null) {
            // When a route is replaced in place, its existing name wins over the override, so
            // editing never renames it.
            routeName = previous.getName();
        } else if (routeNameOverride != null && !routeNameOverride.isEmpty()) {
            routeName = routeNameOverride;
        } else {
            routeName = ROUTE_NAME_PREFIX;
        }

        GpxRoute next = buildRoute(routeName, waypoints, leg, profile);
        if (previous != null) {
            // A user colour is carried together with the stored colour. A file colour with no user
            // colour clears the user colour that buildRoute set from the profile, so the profile
            // colour does not replace the file's own colour.
            if (previous.getUserColor() != null) {
                next.setUserColor(previous.getUserColor());
                if (previous.getColor() != null) {
                    next.setColor(previous.getColor());
                }
            } else if (previous.getColor() != null) {
                next.setColor(previous.getColor());
                next.setUserColor(null);
            }
            next.setDescription(previous.getDescription());
            next.setVisible(previous.isVisible());
            next.setReversed(previous.isReversed());
            if (previous.getOriginalRoutingProfile() != null) {
                next.setOriginalRoutingProfile(previous.getOriginalRoutingProfile());
            }
            // The user's "stay fixed on the map" choice survives the edit.
            next.setProgressLocked(previous.isProgressLocked());
            // The route is replaced at the same index, so stored route indices, including
            // Restored.routeIndex, stay valid.
            routes.set(routeIndex, next);
        } else {
            routes.add(next);
        }
    }

    // ------------------------------------------------------------------
    // Track ↔ route conversion.
    // ------------------------------------------------------------------

    /**
     * Convert a track into a routable plan.
     *
     * <p>The track's stored {@code anchorIndices} become the via-points when
     * valid; otherwise anchors are derived with
     * {@link PlannerTrackMath#deriveAnchorIndices(List)}. The via-points are
     * thinned to at most {@link #MAX_VIA_FROM_ANCHORS}, keeping start and end.
     *
     * <p>Returns the index of the new route in {@code file.getRoutes()},
     * or {@code -1} if conversion failed (null file, index out of range,
     * fewer than 2 vertices).
     */
    public static int convertTrackToRoute(GpxFile file, int trackIndex) {
        if (file == null) return -1;
        if (trackIndex < 0 || trackIndex >= file.getTracks().size()) return -1;
        GpxTrack track = file.getTracks().get(trackIndex);
        // All segments are joined into one list, so anchor indices count across segment
        // boundaries.
        List<GpxPoint> points = flattenSegments(track);
        if (points.size() < 2) return -1;

        int[] anchor;
        // Stored anchors are used only when they fit this flattened polyline. Otherwise they are
        // derived again from the geometry.
        if (PlannerTrack.validIndices(track.getRanges(), points.size())) {
            anchor = track.getRanges();
        } else {
            anchor = PlannerTrackMath.deriveAnchorIndices(points);
        }
        anchor = thinIndices(anchor, MAX_VIA_FROM_ANCHORS);

        List<GpxPoint> via = new ArrayList<>(anchor.length);
        for (int idx : anchor) {
            GpxPoint src = points.get(idx);
            // Via-points keep only their position. Elevation is zeroed, time is zeroed and no
            // label is set.
            via.add(new GpxPoint(src.getLat(), src.getLon(), 0.0, 0L));
        }

        String name = (track.getName() != null && !track.getName().isEmpty())
                ? track.getName() : ROUTE_NAME_PREFIX;
        String color = track.getTitle() != null ? track.getTitle() : track.getCreator();
        // A track has no routing profile, so the converted route always uses the default profile.
        String brouter = RoutingProfile.defaultProfile().getProfile();

        GpxRoute route = new GpxRoute(name, via, color, brouter);
        if (track.getTitle() != null) route.setUserColor(track.getTitle());
        route.setVisible(track.isVisible());

        // The track is removed before the route is appended. The returned index is therefore
        // always the last route.
        file.getTracks().remove(trackIndex);
        file.getRoutes().add(route);
        return file.getRoutes().size() - 1;
    }

    /**
     * Convert an editable route into a track — the inverse of
     * {@link #convertTrackToRoute}. Does nothing for a null file or an
     * out-of-range index.
     */
    public static void convertRouteToTrack(GpxFile file, int routeIndex) {
        if (file == null) return;
        if (routeIndex < 0 || routeIndex >= file.getRoutes().size()) return;
        GpxRoute route = file.getRoutes().get(routeIndex);

        // Follow the calculated road geometry when available. No calculated
        // geometry yet means the waypoints themselves are the whole line.
        List<GpxPoint> points = route.hasCalculatedRoute()
                ? new ArrayList<>(route.getCalculatedPoints()) : new ArrayList<>();
        if (points.isEmpty() && route.getPoints() != null) {
            for (GpxPoint p : route.getPoints()) {
                // In the fallback, waypoint labels are dropped because new points are built from
                // position, elevation and time only.
                points.add(new GpxPoint(p.getLat(), p.getLon(), p.getEle(), p.getTime()));
            }
        }

        List<List<GpxPoint>> segments = new ArrayList<>();
        segments.add(points);
        String name = (route.getName() != null && !route.getName().isEmpty())
                ? route.getName() : TRACK_NAME_PREFIX;
        String color = route.getUserColor() != null ? route.getUserColor() : route.getColor();
        GpxTrack track = new GpxTrack(name, segments, color);
        if (route.getUserColor() != null) track.setTitle(route.getUserColor());
        track.setVisible(route.isVisible());
        // Anchors sit on the polyline vertices nearest to the route's via-points.
        track.setRanges(anchorsAtViaPoints(points, route.getPoints()));
        track.setLabel(PlannerTrack.Mode.SNAP_CONNECT.key);

        file.getRoutes().remove(routeIndex);
        file.getTracks().add(track);
    }

    /**
     * Map the route's inner via-points onto indices in the flattened polyline
     * by greedy nearest-index walk: vias visited in order, searching only past
     * the previous anchor. A via whose nearest vertex would not advance the
     * anchor spine is skipped. The first and last polyline vertices are always
     * anchors.
     */
    static int[] anchorsAtViaPoints(List<GpxPoint> polyline, List<GpxPoint> viaPoints) {
        int n = polyline.size();
        // One vertex gives the single anchor [0], and an empty polyline gives no anchors, so the
        // start and end are never duplicated.
        if (n < 2) return n == 1 ? new int[]{0} : new int[0];

        List<Integer> indices = new ArrayList<>();
        indices.add(0);
        int cursor = 1;
        if (viaPoints != null) {
            // The first and last via-points are skipped because they already map to vertices 0 and
            // n - 1. Example: 5 vertices with 4 via-points checks only the two inner vias and can
            // yield [0, 2, 3, 4].
            for (int i = 1; i + 1 < viaPoints.size(); i++) {
                GpxPoint via = viaPoints.get(i);
                double bestMeters = Double.MAX_VALUE;
                int bestIdx = -1;
                // The search stops before the last vertex because n - 1 is appended once after the
                // loop. Starting at cursor keeps the indices strictly increasing. When cursor has
                // already reached n - 1, bestIdx stays -1 and the next check skips the via.
                for (int k = cursor; k < n - 1; k++) {
                    double m = PlannerTrackMath.haversineMeters(polyline.get(k).getLat(),
                            polyline.get(k).getLon(), via.getLat(), via.getLon());
                    if (m < bestMeters) {
                        bestMeters = m;
                        bestIdx = k;
                    }
                }
                if (bestIdx <= indices.get(indices.size() - 1))  continue;
                if (bestIdx >= n - 1) continue;
                indices.add(bestIdx);
                cursor = bestIdx + 1;
            }
        }
        indices.add(n - 1);
        int[] out = new int[indices.size()];
        for (int i = 0; i < out.length; i++) out[i] = indices.get(i);
        return out;
    }

    /**
     * Pick up to {@code max} indices from {@code indices}. Keeps
     * {@code indices[0]} and {@code indices[length - 1]} (start/end
     * anchors) and even-strides the middle.
     *
     * <p>Returns {@code indices} unchanged when the input is already
     * within the cap.
     */
    static int[] thinIndices(int[] indices, int max) {
        // The input array itself is returned, not a copy, so a caller must not change the result
        // and expect the source to stay intact. The start and end are only both kept when max is
        // at least 2.
        if (indices.length <= max) return indices;
        int[] out = new int[max];
        out[0] = indices[0];
        int available = indices.length - 2;
        int slots = max - 2;
        for (int i = 0; i < slots; i++) {
            // Worked example with 50 indices and max 40: available is 48 and slots is 38. Slot 0
            // takes source 1 + floor(0.5 * 48 / 38) = 1, and slot 37 takes 1 + floor(37.5 * 48 /
            // 38) = 48, the last inner index. Sampling the middle of each stride spreads picks
            // evenly and never reaches either end.
            int src = 1 + (int) Math.floor((i + 0.5) * available / slots);
            // The clamps keep floating-point rounding from reaching the first or last entry, which
            // are written separately. That keeps start and end from being duplicated.
            if (src < 1) src = 1;
            if (src > indices.length - 2) src = indices.length - 2;
            out[1 + i] = indices[src];
        }
        out[max - 1] = indices[indices.length - 1];
        return out;
    }

    // ------------------------------------------------------------------
    // Raw track ↔ PlannerTrack.
    // ------------------------------------------------------------------

    /** Flatten a GpxTrack's segments into one polyline list. */
    public static List<GpxPoint> flattenSegments(GpxTrack track) {
        List<GpxPoint> out = new ArrayList<>();
        if (track == null || track.getSegments() == null) return out;
        for (List<GpxPoint> seg : track.getSegments()) {
            if (seg != null) out.addAll(seg);
        }
        return out;
    }

    /**
     * Load a {@link GpxTrack} into a {@link PlannerTrack}, passing along the
     * source's stored anchor indices and mode.
     */
    public static void loadTrack(PlannerTrack target, GpxTrack source) {
        List<GpxPoint> polyline = flattenSegments(source);
        target.load(polyline, source.getRanges(),
                PlannerTrack.Mode.fromKey(source.getLabel()));
    }

    /**
     * Replace the editable track at {@code trackIndex} inside {@code file}
     * with a single-segment {@link GpxTrack} carrying {@code track.flatten()},
     * its anchor indices, and its mode key. Preserves display name, colour,
     * user-color, visibility, description, comment, reversal and progress-lock
     * from the previous track when present.
     *
     * <p>If {@code trackIndex < 0} or out of range, appends a new track.
     */
    public static void applyTrack(GpxFile file, int trackIndex,
                                  String trackNameFallback,
                                  PlannerTrack track) {
        GpxTrack previous = null;
        // Unlike applyToSource, this method does not check file for null. A non-null file is
        // required.
        if (trackIndex >= 0 && trackIndex < file.getTracks().size()) {
            previous = file.getTracks().get(trackIndex);
        }
        // A previous track with a null or empty name falls back to trackNameFallback.
        String name = previous != null && previous.getName() != null
                && !previous.getName().isEmpty()
                ? previous.getName()
                : trackNameFallback;
        GpxTrack next = trackPart(previous, name, track, /*keepProgressLock*/ true);
        if (previous != null) {
            file.getTracks().set(trackIndex, next);
        } else {
            file.getTracks().add(next);
        }
    }

    /**
     * Builds a single-segment track from the planner track's flattened points, keeping the
     * previous track's display fields. With previous null, it has no colour and default flags.
     * Progress-lock is kept only when both keepProgressLock and the previous lock are set.
     */
    static GpxTrack trackPart(GpxTrack previous,
                              String partName,
                              PlannerTrack pt,
                              boolean keepProgressLock) {
        // The flattened points are copied into a new list so the track does not share the
        // planner's list.
        List<GpxPoint> flat = new ArrayList<>(pt.flatten());
        List<List<GpxPoint>> segments = new ArrayList<>();
        segments.add(flat);
        GpxTrack next = new GpxTrack(partName, segments,
                previous != null ? previous.getCreator() : null);
        if (previous != null) {
            next.setTitle(previous.getTitle());
            next.setVisible(previous.isVisible());
            next.setDescription(previous.getDescription());
            next.setUrl(previous.getUrl());
            next.setLocked(keepProgressLock
                    && previous.isLocked());
            next.setHighlighted(previous.isHighlighted());
        }
        next.setRanges(pt.anchorIndices());
        next.setLabel(pt.getMode().key);
        return next;
    }

    /**
     * Build a route carrying {@code previous}'s display and routing fields
     * with the given name, waypoints, calculated geometry and instructions.
     * Progress-lock is carried only when {@code keepProgressLock} is set.
     */
    static GpxRoute routePart(GpxRoute previous,
                              String partName,
                              List<GpxPoint> points,
                              List<GpxPoint> calculatedPoints,
                              List<InstructionPoint> instructions,
                              boolean keepProgressLock) {
        GpxRoute next = new GpxRoute(partName, new ArrayList<>(points),
                previous.getColor(), previous.getRoutingProfile());
        next.setAdventureSettings(previous.getAdventureSettings());
        next.setCalculatedPoints(new ArrayList<>(calculatedPoints));
        next.setInstructionPoints(new ArrayList<>(instructions));
        next.setUserColor(previous.getUserColor());
        next.setOriginalRoutingProfile(previous.getOriginalRoutingProfile());
        next.setForeignRoutingProfile(previous.getForeignRoutingProfile());
        next.setVisible(previous.isVisible());
        next.setReversed(previous.isReversed());
        next.setProgressLocked(keepProgressLock && previous.isProgressLocked());
        next.setDescription(previous.getDescription());
        return next;
    }

    // ------------------------------------------------------------------
    // Route and track mutators.
    //
    // Each helper returns a NEW instance instead of changing the original,
    // so callers can detect a change by identity.
    // ------------------------------------------------------------------

    /**
     * Rename the editable route. Carries every other field forward
     * (waypoints, calculated geometry, instructions, profile, adventure
     * settings, color, progress-lock) onto a new instance.
     */
    public static GpxRoute renameRoute(GpxRoute original, String newName) {
        return copyRoute(original,
                newName,
                original.getPoints(),
                original.getCalculatedPoints(),
                original.getInstructionPoints());
    }

    /**
     * Invert the editable route — reverse the waypoint order, drop any
     * programmatic Start / End / Stop N labels, and clear the calculated
     * polyline + instructions (the router result was for the OLD direction).
     * Name, color, profile, advanced settings carry forward.
     */
    public static GpxRoute invertRoute(GpxRoute original) {
        List<GpxPoint> reversed = new ArrayList<>(original.getPoints());
        Collections.reverse(reversed);
        // Generated labels no longer match their positions after the reverse,
        // so they are cleared; user labels are kept.
        List<GpxPoint> relabeled = new ArrayList<>(reversed.size());
        for (int i = 0; i < reversed.size(); i++) {
            GpxPoint src = reversed.get(i);
            String label = src.getName();
            // Positions change after the reverse, so a kept "Start" would now mark the end. Only
            // generated labels are cleared.
            if (label != null && isAutoLabel(label)) label = null;
            relabeled.add(new GpxPoint(src.getLat(), src.getLon(), src.getEle(),
                    src.getTime(), label));
        }
        return copyRoute(original,
                original.getName(),
                relabeled,
                new ArrayList<GpxPoint>(),
                new ArrayList<InstructionPoint>());
    }

    /**
     * Build a fresh {@link GpxRoute} carrying every field of {@code src},
     * with the given {@code newName}, {@code newPoints},
     * {@code newCalculatedPoints}, and {@code newInstructionPoints}.
     * Used by the route mutators so the field-carry list stays in one place.
     */
    private static GpxRoute copyRoute(GpxRoute src,
                                      String newName,
                                      List<GpxPoint> newPoints,
                                      List<GpxPoint> newCalculatedPoints,
                                      List<InstructionPoint> newInstructionPoints) {
        GpxRoute next = new GpxRoute(newName, new ArrayList<>(newPoints),
                src.getColor(), src.getRoutingProfile());
        next.setAdventureSettings(src.getAdventureSettings());
        next.setCalculatedPoints(new ArrayList<>(newCalculatedPoints));
        next.setInstructionPoints(new ArrayList<>(newInstructionPoints));
        next.setUserColor(src.getUserColor());
        next.setOriginalRoutingProfile(src.getOriginalRoutingProfile());
        next.setForeignRoutingProfile(src.getForeignRoutingProfile());
        next.setVisible(src.isVisible());
        next.setReversed(src.isReversed());
        next.setProgressLocked(src.isProgressLocked());
        next.setDescription(src.getDescription());
        // Router time and pre-rendered data belong to the calculated
        // geometry, so they are carried only when that geometry is kept.
        if (!newCalculatedPoints.isEmpty()) {
            next.setRouterTotalTimeSec(src.getRouterTotalTimeSec());
            next.setPreRendered(src.getPreRendered());
            next.setServerBakedHash(src.getServerBakedHash());
        }
        return next;
    }

    /**
     * Return a copy of {@code original} carrying the new name and
     * description. Preserves every other field via {@link #renameRoute}.
     */
    public static GpxRoute withDetails(GpxRoute original, String newName, String newDescription) {
        GpxRoute copy = renameRoute(original, newName);
        copy.setDescription(newDescription);
        return copy;
    }

    /**
     * Track analogue of {@link #withDetails(GpxRoute, String, String)}.
     * A blank description is stored as {@code null}; otherwise it is trimmed.
     */
    public static GpxTrack withDetails(GpxTrack original, String newName, String newDescription) {
        GpxTrack copy = renameTrack(original, newName);
        // Whitespace-only input is stored as null rather than as an empty string.
        copy.setDescription(newDescription == null || newDescription.trim().isEmpty()
                ? null : newDescription.trim());
        return copy;
    }

    /**
     * Return a copy of {@code original} whose {@code isVisible()} is
     * {@code make}. The full field carry-list is delegated to
     * {@code renameRoute} with the unchanged name.
     */
    public static GpxRoute withVisibility(GpxRoute original, boolean make) {
        GpxRoute copy = renameRoute(original, original.getName());
        copy.setVisible(make);
        return copy;
    }

    /** Track analogue of {@link #withVisibility(GpxRoute, boolean)}. */
    public static GpxTrack withVisibility(GpxTrack original, boolean make) {
        GpxTrack copy = renameTrack(original, original.getName());
        copy.setVisible(make);
        return copy;
    }

    /**
     * Return a copy of {@code original} carrying a new {@code userColor}.
     * The colour string is the caller's concern.
     */
    public static GpxRoute recolourRoute(GpxRoute original, String newUserColor) {
        GpxRoute copy = renameRoute(original, original.getName());
        copy.setUserColor(newUserColor);
        return copy;
    }

    /** Track analogue of {@link #recolourRoute(GpxRoute, String)}. */
    public static GpxTrack recolourTrack(GpxTrack original, String newUserColor) {
        GpxTrack copy = renameTrack(original, original.getName());
        copy.setTitle(newUserColor);
        return copy;
    }

    /** Track analogue of renameRoute — same field carry-list, new name. */
    public static GpxTrack renameTrack(GpxTrack src, String newName) {
        GpxTrack next = new GpxTrack(newName, src.getSegments(), src.getCreator());
        next.setTitle(src.getTitle());
        next.setVisible(src.isVisible());
        next.setDescription(src.getDescription());
        next.setUrl(src.getUrl());
        next.setLocked(src.isLocked());
        next.setHighlighted(src.isHighlighted());
        next.setClosed(src.isClosed());
        next.setTrackRender(src.getStyle());
        next.setRanges(src.getRanges());
        next.setLabel(src.getLabel());
        return next;
    }

    /**
     * Return the index of the first route with at least two points,
     * or {@code -1}.
     */
    public static int editableRouteIndex(GpxFile file) {
        if (file == null || file.getRoutes() == null) return -1;
        for (int i = 0; i < file.getRoutes().size(); i++) {
            GpxRoute r = file.getRoutes().get(i);
            // Routes with null points or fewer than two points are skipped, because at least a
            // start and an end are needed to plan.
            if (r.getPoints() == null || r.getPoints().size() < 2) continue;
            return i;
        }
        return -1;
    }

    /**
     * Return a copy of {@code src} with new position and / or label.
     * Always constructs a new instance (identity-detectable). Elevation,
     * visibility, priority, navigation-card and warning settings carry
     * over from {@code src} when present.
     */
    public static TrackWaypoint copyWaypoint(TrackWaypoint src, String newName,
                                           String newDesc, double newLat, double newLon,
                                           String newSym) {
        // Unlabelled stops arrive with name == null; store them as empty.
        if (newName == null) newName = "";
        TrackWaypoint next = new TrackWaypoint(newName,
                newDesc != null ? newDesc : "",
                newLat, newLon,
                src != null ? src.getElevation() : 0.0,
                newSym);
        if (src != null) {
            next.setEnabled(src.isEnabled());
            next.setSelected(src.isSelected());
            next.setHighlighted(src.isHighlighted());
            next.setThreshold(src.getThreshold());
            next.setLabel(src.getLabel());
        }
        return next;
    }

    /**
     * Return a copy of {@code src} whose {@link TrackWaypoint#isEnabled()}
     * flag is {@code make}. Preserves every other field through
     * {@link #copyWaypoint}.
     */
    public static TrackWaypoint withVisibility(TrackWaypoint src, boolean make) {
        TrackWaypoint copy = copyWaypoint(src,
                src.getName(), src.getCategory(),
                src.getLatitude(), src.getLongitude(),
                src.getDescription());
        copy.setEnabled(make);
        return copy;
    }

    public static Restored fromGpxFile(GpxFile gpxFile) {
        return fromGpxFile(gpxFile, 0);
    }

    /**
     * Rebuild planner state from the route at {@code routeIndex}. Returns
     * {@code null} when the file, index or route is unusable (fewer than two
     * points). The single-argument wrapper above uses the first route.
     */
    public static Restored fromGpxFile(GpxFile gpxFile, int routeIndex) {
        if (gpxFile == null) return null;
        List<GpxRoute> routes = gpxFile.getRoutes();
        if (routes == null || routes.isEmpty()) return null;
        if (routeIndex < 0 || routeIndex >= routes.size()) return null;
        GpxRoute route = routes.get(routeIndex);
        // The same two-point minimum as editableRouteIndex applies, so any index that method
        // returns is accepted here.
        if (route.getPoints() == null || route.getPoints().size() < 2) return null;

        List<PlannerWaypoint> waypoints = new ArrayList<>(route.getPoints().size());
        for (GpxPoint point : route.getPoints()) {
            // Null and generated labels become empty — an unlabelled stop.
            String name = point.getName();
            if (name == null || isAutoLabel(name)) name = "";
            waypoints.add(new PlannerWaypoint(new GeoPoint(point.getLat(), point.getLon()), name));
        }

        RoutingProfile profile = RoutingProfile.create(
                route.getRoutingProfile(), route.getAdventureSettings());

        Route leg = null;
        if (route.hasCalculatedRoute()) {
            List<GpxPoint> calcPoints = route.getCalculatedPoints();
            // A non-positive stored router time becomes 0.0 before the profile adjusts it. The leg
            // keeps both the adjusted time and the raw time.
            double rawSec = route.getRouterTotalTimeSec() > 0
                    ? route.getRouterTotalTimeSec()
                    : 0.0;
            // Distance is computed from the calculated geometry, not from the waypoints.
            double distanceM = Route.pathLength(calcPoints);
            double adjustedSec = profile.estimateCost(rawSec, distanceM);
            leg = new Route(calcPoints,
                    route.getInstructionPoints(),
                    distanceM,
                    adjustedSec,
                    rawSec);
        }
        // The source file and index are kept so applyToSource can write the edit back in place.
        return new Restored(waypoints, profile, leg, gpxFile, routeIndex);
    }

    /**
     * True when a point label is one of the generated markers
     * {@code Start}, {@code End} or {@code Stop N}. Such labels are kept
     * out of built routes ({@link #waypointLabel}) and cleared on restore
     * ({@link #fromGpxFile}).
     */
    static boolean isAutoLabel(String name) {
        if (name.equals("Start") || name.equals("End")) return true;
        // "Stop 3" matches. "Stop", "Stop " and "Stop 3a" do not. Character.isDigit also accepts
        // non-ASCII Unicode digits. The name must not be null.
        return name.startsWith("Stop ") && name.length() > 5
                && digitsOnly(name.substring(5));
    }

    private static boolean digitsOnly(String value) {
        if (value.isEmpty()) return false;
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) return false;
        }
        return true;
    }

    /** The user's own label for a waypoint, or {@code null} if it has none. */
    private static String waypointLabel(PlannerWaypoint wp, int index, int total) {
        String user = wp.getName();
        // Generated labels are never stored, so a restore followed by a build does not carry stale
        // numbering.
        if (user != null && !user.isEmpty() && !isAutoLabel(user)) {
            return user;
        }
        return null;
    }

    public static String generateFilename() {
        // The file name uses the device's local time with one-second resolution, so two calls in
        // the same second return the same name. Locale.US keeps the digits ASCII.
        return "Planned_" + new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(new Date()) + ".gpx";
    }
}
