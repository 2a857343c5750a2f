package com.renvaren.dmd2launcher.Map.TripPlanner;
import android.util.Log;
import com.renvaren.dmd2launcher.Dialogs.types.auto_planner;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs.WaypointTypes;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.GpxManager.RealTimeOperations.GpxCalculations;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Point;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.RoutedPart;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Section;
import com.renvaren.dmd2launcher.R;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.oscim.core.GeoPoint;

public class TripPlannerManager {
    private static final List<String> AUTO_PLAN_FUEL_POI_CATEGORIES = List.of("Fuel Stations / Tankstellen");
    private final MapInstance mapInstance;

    /**
     * Polled by the fuel-stop queue. No split is made while this is true.
     */
    public boolean isCalculating=false;
    private List<Section> sections;
    private GeoPoint autoPlanDialogAppendCenter = null;
    private GeoPoint autoPlanDialogPointsCenter = null;
    private GeoPoint autoPlanDialogFirstPoint = null;
    private List<File> autoPlanFuelPoiFiles = null;
    private boolean autoPlanUsePoi = false;
    /**
     * A value of 0 or less means no fuel stops are scheduled along the route.
     */
    private int autoPlanFuelIntervalKm = 0;
    private ArrayDeque<AutoPlanFuelStop> autoPlanFuelQueue = null;
    private Section autoPlanFuelQueueSection = null;
    private Runnable autoPlanFuelAddNext = null;
    private List<GeoPoint> autoPlanFuelWaypointPoints = null;

    private static class ResolvedAutoPlanPoints {
        final List<AutoPlanQueueItem> routeItems;
        final List<GeoPoint> fuelStops;

        ResolvedAutoPlanPoints(List<AutoPlanQueueItem> routeItems, List<GeoPoint> fuelStops) {
            this.routeItems = routeItems;
            this.fuelStops = fuelStops;
        }
    }

    private static class PoiCandidate {
        final String key;
        final GeoPoint point;
        final double distanceMeters;

        PoiCandidate(String key, GeoPoint point, double distanceMeters) {
            this.key = key;
            this.point = point;
            this.distanceMeters = distanceMeters;
        }
    }

    private static class AutoPlanRouteSegment {
        final RoutedPart part;
        final List<GeoPoint> pathPoints;

        AutoPlanRouteSegment(RoutedPart part, List<GeoPoint> pathPoints) {
            this.part = part;
            this.pathPoints = pathPoints;
        }
    }

    private static class AutoPlanRouteLocation {
        final RoutedPart part;
        final GeoPoint point;
        final double distanceMeters;

        AutoPlanRouteLocation(RoutedPart part, GeoPoint point, double distanceMeters) {
            this.part = part;
            this.point = point;
            this.distanceMeters = distanceMeters;
        }
    }

    private static class AutoPlanQueueItem {
        final GeoPoint point;
        final RoutedPart.routingProfiles profile;

        AutoPlanQueueItem(GeoPoint point, RoutedPart.routingProfiles profile) {
            this.point = point;
            this.profile = profile;
        }
    }

    private static class AutoPlanFuelStop {
        final RoutedPart part;
        final GeoPoint point;
        final double distanceMeters;

        AutoPlanFuelStop(RoutedPart part, GeoPoint point, double distanceMeters) {
            this.part = part;
            this.point = point;
            this.distanceMeters = distanceMeters;
        }
    }

    private static class AutoPlanFuelPlan {
        final List<AutoPlanFuelStop> stops = new ArrayList<>();
        final List<GeoPoint> waypoints = new ArrayList<>();
    }

    private GeoPoint resolveAutoPlanRadiusCenter(Section section, GeoPoint fallback, auto_planner.ApplyMode applyMode) {
        if (fallback == null) {
            return null;
        }
        // Priority order: a null fallback gives null, then the dialog center stored for this mode,
        // then the average of planner points when using points, and otherwise the fallback.
        if (applyMode == auto_planner.ApplyMode.APPEND && autoPlanDialogAppendCenter != null) {
            return autoPlanDialogAppendCenter;
        }
        if (applyMode == auto_planner.ApplyMode.USE_POINTS && autoPlanDialogPointsCenter != null) {
            return autoPlanDialogPointsCenter;
        }
        if (applyMode == auto_planner.ApplyMode.USE_POINTS) {
            double latSum = 0.0;
            double lonSum = 0.0;
            int count = 0;
            if (sections != null && !sections.isEmpty()) {
                for (Section src : sections) {
                    if (src == null || src.getPoints() == null) {
                        continue;
                    }
                    for (Point point : src.getPoints()) {
                        if (point == null || point.getLocation() == null) {
                            continue;
                        }
                        GeoPoint loc = point.getLocation();
                        latSum += loc.getLatitude();
                        lonSum += loc.getLongitude();
                        count++;
                    }
                }
            }
            // No planner points in any section: average the given section instead
            if (count == 0 && section != null && section.getPoints() != null) {
                for (Point point : section.getPoints()) {
                    if (point == null || point.getLocation() == null) {
                        continue;
                    }
                    GeoPoint loc = point.getLocation();
                    latSum += loc.getLatitude();
                    lonSum += loc.getLongitude();
                    count++;
                }
            }
            if (count != 0) {
                return new GeoPoint(latSum / (double) count, lonSum / (double) count);
            }
        }
        return fallback;
    }

    private GeoPoint resolveAutoPlanLoopEndPoint(GeoPoint fallback, auto_planner.ApplyMode applyMode) {
        // When looping while using points, the route closes at the first dialog point if one was
        // stored, otherwise at the fallback.
        if (applyMode == auto_planner.ApplyMode.USE_POINTS && autoPlanDialogFirstPoint != null) {
            return autoPlanDialogFirstPoint;
        }
        return fallback;
    }

    private ResolvedAutoPlanPoints resolveAutoPlanPoints(List<GeoPoint> points,
                                                         List<RoutedPart.routingProfiles> profiles,
                                                         Set<Integer> fuelPointIndexes,
                                                         GeoPoint snapCenter,
                                                         boolean loopToFirst,
                                                         auto_planner.ApplyMode applyMode) {
        if (points == null || points.isEmpty() || profiles == null || profiles.isEmpty()) {
            return new ResolvedAutoPlanPoints(new ArrayList<>(), new ArrayList<>());
        }
        // Extra points or profiles beyond the shorter list are ignored.
        int limit = Math.min(points.size(), profiles.size());
        if (limit == 0) {
            return new ResolvedAutoPlanPoints(new ArrayList<>(), new ArrayList<>());
        }
        GeoPoint loopEndPoint = loopToFirst ? resolveAutoPlanLoopEndPoint(snapCenter, applyMode) : null;
        List<AutoPlanQueueItem> resolved = new ArrayList<>();
        List<GeoPoint> fuelStops = new ArrayList<>();
        for (int i = 0; i < limit; i++) {
            GeoPoint point = points.get(i);
            RoutedPart.routingProfiles profile = profiles.get(i);
            // The last input point is kept unsnapped only when looping and when it already equals
            // the loop end. Every other point goes through POI or road snapping.
            boolean useLoopEnd = loopToFirst && i == (limit - 1) && loopEndPoint != null && isSameLocation(point, loopEndPoint);
            GeoPoint resolvedPoint = useLoopEnd ? loopEndPoint : resolveAutoPlanPoint(point, profile);
            // A point that cannot be resolved is dropped, and its fuel index is dropped with it.
            if (resolvedPoint == null) {
                continue;
            }
            boolean duplicate = false;
            for (AutoPlanQueueItem item : resolved) {
                if (item != null && isSameLocation(item.point, resolvedPoint)) {
                    duplicate = true;
                    break;
                }
            }
            // A duplicate location is left out of the route, but its fuel lookup below still runs.
            if (!duplicate) {
                resolved.add(new AutoPlanQueueItem(resolvedPoint, profile));
            }
            // Fuel indexes refer to positions in the input lists, not in the resolved list.
            if (fuelPointIndexes != null && fuelPointIndexes.contains(i)) {
                GeoPoint fuelStop = resolveAutoPlanFuelStop(resolvedPoint);
                if (fuelStop == null) {
                    Log.v("TripPlannerAuto", "Auto plan: no fuel POI near " + formatPoint(resolvedPoint));
                } else {
                    boolean duplicateFuel = false;
                    for (GeoPoint existing : fuelStops) {
                        if (isSameLocation(existing, fuelStop)) {
                            duplicateFuel = true;
                            break;
                        }
                    }
                    if (!duplicateFuel) {
                        fuelStops.add(fuelStop);
                    }
                }
            }
        }
        // When looping, the loop end is appended if the route does not already finish there. It
        // reuses the last item's profile and must pass the same bounds and radius checks.
        if (loopToFirst && loopEndPoint != null && !resolved.isEmpty()) {
            AutoPlanQueueItem lastItem = resolved.get(resolved.size() - 1);
            if (lastItem != null && !isSameLocation(lastItem.point, loopEndPoint) && isInsideAutoPlanBounds(loopEndPoint)
                    && isInsideAutoPlanRadius(loopEndPoint)) {
                RoutedPart.routingProfiles profile = lastItem.profile;
                resolved.add(new AutoPlanQueueItem(loopEndPoint, profile));
            }
        }
        return new ResolvedAutoPlanPoints(resolved, fuelStops);
    }

    private void addAutoPlanFuelWaypoints(List<GeoPoint> fuelStops) {
        if (fuelStops == null || fuelStops.isEmpty()) {
            return;
        }
        String baseName = mapInstance.getContext().getString(R.string.map_poi_cat_fuel);
        WaypointTypes type = GpxUtils.getWaypointTypeBySymbolText("Gas Station");
        for (int i = 0; i < fuelStops.size(); i++) {
            GeoPoint stop = fuelStops.get(i);
            if (stop == null) {
                continue;
            }
            String name = baseName;
            // A single fuel stop keeps the bare category name. With several stops the number comes
            // from the list index, so a null entry still uses up a number.
            if (fuelStops.size() > 1) {
                name = baseName + " " + (i + 1);
            }
            getWaypointsManager().addWaypointDirect(type, stop, name, "");
        }
    }

    private void scheduleAutoPlanFuelStops(Section section) {
        // An interval of 0 or less turns fuel stops off. The run state is reset on every early
        // exit, as well as in finishAutoPlanFuelQueue.
        if (autoPlanFuelIntervalKm <= 0) {
            resetAutoPlanRunState();
            return;
        }
        if (section == null || mapInstance == null) {
            resetAutoPlanRunState();
            return;
        }
        List<AutoPlanRouteSegment> snapshot = buildAutoPlanRouteSnapshot(section);
        if (snapshot.isEmpty()) {
            resetAutoPlanRunState();
            return;
        }
        // The fuel plan is computed through runInSingleThread_1 and handed back through the
        // main-thread handler. All queue fields are only touched in that posted step.
        mapInstance.runInSingleThread_1(() -> {
            AutoPlanFuelPlan plan = computeAutoPlanFuelStops(snapshot, autoPlanFuelIntervalKm);
            mapInstance.getMainThreadHandler().post(() -> enqueueAutoPlanFuelStops(section, plan));
        });
    }

    private List<AutoPlanRouteSegment> buildAutoPlanRouteSnapshot(Section section) {
        List<AutoPlanRouteSegment> segments = new ArrayList<>();
        if (section == null || section.getRoutedParts() == null) {
            return segments;
        }
        for (RoutedPart part : section.getRoutedParts()) {
            if (part == null) {
                continue;
            }
            List<GeoPoint> points = part.getPathLayerPoints();
            if (points == null || points.size() < 2) {
                continue;
            }
            // The path points are copied into new GeoPoints, so the distance walk reads its own
            // list rather than the part's live path list. Null points are dropped. A part left
            // with fewer than 2 points has no leg and is skipped.
            List<GeoPoint> copy = new ArrayList<>(points.size());
            for (GeoPoint point : points) {
                if (point != null) {
                    copy.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                }
            }
            if (copy.size() < 2) {
                continue;
            }
            segments.add(new AutoPlanRouteSegment(part, copy));
        }
        return segments;
    }

    private AutoPlanFuelPlan computeAutoPlanFuelStops(List<AutoPlanRouteSegment> segments, int fuelIntervalKm) {
        AutoPlanFuelPlan plan = new AutoPlanFuelPlan();
        if (segments == null || segments.isEmpty() || fuelIntervalKm <= 0) {
            return plan;
        }
        double intervalMeters = fuelIntervalKm * 1000.0;
        // The first stop is aimed 50 km short of one full interval, and later ones follow every
        // interval after it. For example, 200 km gives targets at 150, 350, 550 km and so on. An
        // interval of 50 km or less makes the start 0, so no stops are planned.
        double startTargetMeters = Math.max(0.0, (fuelIntervalKm - 50) * 1000.0);
        if (intervalMeters <= 0.0 || startTargetMeters <= 0.0) {
            return plan;
        }
        double totalDistance = computeRouteDistanceMeters(segments);
        // A route no longer than the first target gets no fuel stops.
        if (totalDistance <= startTargetMeters) {
            return plan;
        }
        double targetMeters = startTargetMeters;
        while (targetMeters < totalDistance) {
            AutoPlanRouteLocation location = findRouteLocationAtDistance(segments, targetMeters);
            if (location == null || location.point == null || location.part == null) {
                targetMeters += intervalMeters;
                continue;
            }
            GeoPoint fuelPoint = resolveAutoPlanFuelStopNear(location.point);
            if (fuelPoint == null) {
                Log.v("TripPlannerAuto", "Auto plan: no fuel POI near " + formatPoint(location.point));
                targetMeters += intervalMeters;
                continue;
            }
            boolean duplicate = false;
            // A fuel POI already chosen for an earlier target is not added twice. The target still
            // advances by one interval.
            for (GeoPoint existing : plan.waypoints) {
                if (isSameLocation(existing, fuelPoint)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                plan.waypoints.add(fuelPoint);
                plan.stops.add(new AutoPlanFuelStop(location.part, fuelPoint, targetMeters));
            }
            targetMeters += intervalMeters;
        }
        // Farthest stops first, nulls last
        Collections.sort(plan.stops, new Comparator<AutoPlanFuelStop>() {
            @Override
            public int compare(AutoPlanFuelStop left, AutoPlanFuelStop right) {
                if (left == null && right == null) {
                    return 0;
                }
                if (left == null) {
                    return 1;
                }
                if (right == null) {
                    return -1;
                }
                return Double.compare(right.distanceMeters, left.distanceMeters);
            }
        });
        return plan;
    }

    private double computeRouteDistanceMeters(List<AutoPlanRouteSegment> segments) {
        double total = 0.0;
        if (segments == null || segments.isEmpty()) {
            return total;
        }
        for (AutoPlanRouteSegment segment : segments) {
            if (segment == null || segment.pathPoints == null || segment.pathPoints.size() < 2) {
                continue;
            }
            GeoPoint prev = segment.pathPoints.get(0);
            for (int i = 1; i < segment.pathPoints.size(); i++) {
                GeoPoint next = segment.pathPoints.get(i);
                if (prev != null && next != null) {
                    total += prev.sphericalDistance(next);
                }
                prev = next;
            }
        }
        return total;
    }

    private AutoPlanRouteLocation findRouteLocationAtDistance(List<AutoPlanRouteSegment> segments,
                                                              double targetMeters) {
        // A target of 0 or less has no location. The route's first point is never returned.
        if (segments == null || segments.isEmpty() || targetMeters <= 0.0) {
            return null;
        }
        double accumulated = 0.0;
        for (AutoPlanRouteSegment segment : segments) {
            if (segment == null || segment.pathPoints == null || segment.pathPoints.size() < 2) {
                continue;
            }
            GeoPoint prev = segment.pathPoints.get(0);
            for (int i = 1; i < segment.pathPoints.size(); i++) {
                GeoPoint next = segment.pathPoints.get(i);
                // A null point breaks the chain. The legs on both sides of it are skipped and add
                // no distance, the same as in computeRouteDistanceMeters, so both walks measure
                // the same total.
                if (prev == null || next == null) {
                    prev = next;
                    continue;
                }
                double segmentLength = prev.sphericalDistance(next);
                if (segmentLength <= 0.0) {
                    prev = next;
                    continue;
                }
                if (accumulated + segmentLength >= targetMeters) {
                    // remaining is the distance still to go inside this leg. For example, with
                    // 1200 m accumulated, a 500 m leg and a 1500 m target, remaining is 300 m.
                    float remaining = (float) (targetMeters - accumulated);
                    GeoPoint point = GpxCalculations.computePoint(prev, next, remaining);
                    if (point == null) {
                        return null;
                    }
                    return new AutoPlanRouteLocation(segment.part, point, targetMeters);
                }
                accumulated += segmentLength;
                prev = next;
            }
        }
        return null;
    }

    private GeoPoint resolveAutoPlanFuelStopNear(GeoPoint center) {
        if (center == null) {
            return null;
        }
        List<File> poiFiles = getAutoPlanFuelPoiFiles();
        if (poiFiles == null || poiFiles.isEmpty()) {
            return null;
        }
        // The search widens from 10 km to 50 km to 100 km. The nearest candidate that is inside
        // both the plan bounds and the plan radius wins. Wider rings may return up to 16
        // candidates instead of 8.
        int[] searchRadiiMeters = {10000, 50000, 100000};
        for (int radius : searchRadiiMeters) {
            // Candidates are keyed, so a POI found in more than one file is counted once.
            Map<String, PoiCandidate> candidates = new HashMap<>();
            int limit = radius > 10000 ? 16 : 8;
            if (!collectAutoPlanPoiCandidates(center, AUTO_PLAN_FUEL_POI_CATEGORIES, poiFiles,
                    candidates, radius, limit)) {
                continue;
            }
            if (candidates.isEmpty()) {
                continue;
            }
            List<PoiCandidate> ordered = new ArrayList<>(candidates.values());
            ordered.sort(Comparator.comparingDouble(a -> a.distanceMeters));
            for (PoiCandidate candidate : ordered) {
                if (candidate == null || candidate.point == null) {
                    continue;
                }
                if (!isInsideAutoPlanBounds(candidate.point) || !isInsideAutoPlanRadius(candidate.point)) {
                    continue;
                }
                return candidate.point;
            }
        }
        return null;
    }

    private void enqueueAutoPlanFuelStops(Section section, AutoPlanFuelPlan plan) {
        // With no section to split, any waypoints found are still added, and the run state is
        // reset.
        if (section == null || plan == null || plan.stops.isEmpty()) {
            // Stops and waypoints are filled together in computeAutoPlanFuelStops, so an empty
            // stop list normally means there are no waypoints either.
            if (plan != null && plan.waypoints != null && !plan.waypoints.isEmpty()) {
                addAutoPlanFuelWaypoints(plan.waypoints);
            }
            resetAutoPlanRunState();
            return;
        }
        autoPlanFuelQueue = new ArrayDeque<>(plan.stops);
        autoPlanFuelQueueSection = section;
        autoPlanFuelWaypointPoints = plan.waypoints;
        // This runs only on the main-thread handler. It waits while isCalculating is set,
        // rechecking every 250 ms. It splits one part per pass and reposts itself, then finishes
        // once the queue is empty and no calculation is running.
        autoPlanFuelAddNext = new Runnable() {
            @Override
            public void run() {
                if (autoPlanFuelQueue == null || autoPlanFuelQueueSection == null) {
                    finishAutoPlanFuelQueue();
                    return;
                }
                if (autoPlanFuelQueue.isEmpty()) {
                    if (isCalculating) {
                        mapInstance.getMainThreadHandler().postDelayed(this, 250L);
                        return;
                    }
                    finishAutoPlanFuelQueue();
                    return;
                }
                if (isCalculating) {
                    mapInstance.getMainThreadHandler().postDelayed(this, 250L);
                    return;
                }
                AutoPlanFuelStop stop = autoPlanFuelQueue.pollFirst();
                // If a planner point already sits at this spot, no split is made, so a fuel stop
                // never adds a second point at the same location.
                if (stop != null && stop.point != null && !hasPlannerPointAtLocation(autoPlanFuelQueueSection, stop.point)) {
                    RoutedPart part = stop.part;
                    // An earlier split can remove the recorded part from the section. When that
                    // happens, the part whose start or end lies closest to the stop is used
                    // instead.
                    if (part == null || !autoPlanFuelQueueSection.getRoutedParts().contains(part)) {
                        part = findClosestRoutedPart(autoPlanFuelQueueSection, stop.point);
                    }
                    if (part != null) {
                        autoPlanFuelQueueSection.SplitPart(part, stop.point);
                    }
                }
                mapInstance.getMainThreadHandler().postDelayed(this, 250L);
            }
        };
        mapInstance.getMainThreadHandler().post(autoPlanFuelAddNext);
    }

    private void finishAutoPlanFuelQueue() {
        if (autoPlanFuelQueue != null) {
            autoPlanFuelQueue.clear();
        }
        autoPlanFuelQueue = null;
        autoPlanFuelQueueSection = null;
        autoPlanFuelAddNext = null;
        // The field is cleared before the waypoints are added, so a second finish call cannot add
        // them again. Waypoints are only added after every split has run.
        List<GeoPoint> fuelWaypointPoints = autoPlanFuelWaypointPoints;
        autoPlanFuelWaypointPoints = null;
        if (fuelWaypointPoints != null && !fuelWaypointPoints.isEmpty()) {
            addAutoPlanFuelWaypoints(fuelWaypointPoints);
        }
        resetAutoPlanRunState();
    }

    private boolean hasPlannerPointAtLocation(Section section, GeoPoint location) {
        if (section == null || location == null || section.getPoints() == null) {
            return false;
        }
        for (Point point : section.getPoints()) {
            if (point == null || point.getLocation() == null) {
                continue;
            }
            if (isSameLocation(point.getLocation(), location)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the endpoints of each part are compared, not its path. Parts with neither endpoint
     * never win, and the result is null if none have one.
     */
    private RoutedPart findClosestRoutedPart(Section section, GeoPoint location) {
        if (section == null || location == null || section.getRoutedParts() == null) {
            return null;
        }
        RoutedPart best = null;
        double bestDistance = Double.MAX_VALUE;
        for (RoutedPart part : section.getRoutedParts()) {
            if (part == null) {
                continue;
            }
            GeoPoint startPoint = part.getStartPoint() != null ? part.getStartPoint().getLocation() : null;
            GeoPoint endPoint = part.getEndPoint() != null ? part.getEndPoint().getLocation() : null;
            double distance = Double.MAX_VALUE;
            if (startPoint != null) {
                distance = Math.min(distance, startPoint.sphericalDistance(location));
            }
            if (endPoint != null) {
                distance = Math.min(distance, endPoint.sphericalDistance(location));
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                best = part;
            }
        }
        return best;
    }

    private GeoPoint resolveAutoPlanPoint(GeoPoint source, RoutedPart.routingProfiles profile) {
        if (source == null) {
            return null;
        }
        GeoPoint resolved;
        // In POI mode a point with no nearby POI is dropped rather than snapped to the road.
        if (autoPlanUsePoi) {
            resolved = snapAutoPlanPointToPoi(source);
            if (resolved == null) {
                return null;
            }
        } else {
            resolved = snapAutoPlanPointToRoad(source, profile);
        }
        if (resolved == null) {
            return null;
        }
        // Any snapped point must lie inside both the plan bounds and the plan radius, or it is
        // discarded.
        if (!isInsideAutoPlanBounds(resolved) || !isInsideAutoPlanRadius(resolved)) {
            return null;
        }
        return resolved;
    }
}
