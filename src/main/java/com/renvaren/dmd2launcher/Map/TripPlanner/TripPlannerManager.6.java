package com.renvaren.dmd2launcher.Map.TripPlanner;

import android.util.Log;
import com.renvaren.dmd2launcher.Dialogs.types.auto_planner;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.RoutedPart;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Section;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.oscim.core.GeoPoint;

public class TripPlannerManager {

    /**
     * NaN means no preferred direction. Every reader checks Float.isNaN before using this value.
     */
    private float autoPlanPreferredBearing = Float.NaN;
    /**
     * 0 means no radius limit. A positive value limits loop size and makes autoPlanRadiusCenter
     * the origin.
     */
    private double autoPlanRadiusMeters = 0;
    private GeoPoint autoPlanRadiusCenter = null;
    private GeoPoint autoPlanDialogAppendCenter = null;
    private GeoPoint autoPlanDialogPointsCenter = null;
    private GeoPoint autoPlanDialogFirstPoint = null;

    private boolean profileConsiderTown = true;
    private boolean profileConsiderForest = false;
    private boolean profileConsiderRiver = false;
    private boolean profileConsiderNoise = false;
    private boolean profileConsiderTraffic = false;
    private boolean profileAvoidPrimary = false;
    private boolean profileAvoidSecondary = false;
    private boolean profileAvoidTertiary = true;
    private boolean profileAvoidUrban = true;
    private List<String> autoPlanPoiCategoryIds = null;
    private List<File> autoPlanPoiFiles = null;
    private List<File> autoPlanFuelPoiFiles = null;
    /**
     * This set is final. It is cleared rather than replaced, so it starts empty for each run.
     */
    private final Set<String> autoPlanUsedPoiKeys = new HashSet<>();
    private boolean autoPlanUsePoi = false;
    private boolean autoPlanSuppressTripAutoPoi = false;

    private int autoPlanFuelIntervalKm = 0;
    private ArrayDeque<AutoPlanFuelStop> autoPlanFuelQueue = null;
    private Section autoPlanFuelQueueSection = null;
    private Runnable autoPlanFuelAddNext = null;
    private List<GeoPoint> autoPlanFuelWaypointPoints = null;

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

    private static class AutoPlanProfilePlan {
        final int preference;
        final int pointCount;
        final List<RoutedPart.routingProfiles> profiles;
        final RoutedPart.routingProfiles primaryProfile;

        AutoPlanProfilePlan(int preference, int pointCount, List<RoutedPart.routingProfiles> profiles,
                RoutedPart.routingProfiles primaryProfile) {
            this.preference = preference;
            this.pointCount = pointCount;
            // profiles is never null. Callers can iterate it without checking.
            this.profiles = profiles != null ? profiles : new ArrayList<RoutedPart.routingProfiles>();
            this.primaryProfile = primaryProfile;
        }
    }

    private int profileSelectionTop=1;
    private boolean avoidTolls=false;
    private boolean avoidMotorways=false;
    private int offMode=1;

    private AutoPlanProfilePlan buildAutoPlanProfilePlan(auto_planner.AutoPlanConfig config) {
        if (config == null) {
            return null;
        }
        int preference = normalizeAutoPlanPreference(config.getRoadOffroadPreference());
        RoutedPart.routingProfiles roadFun = resolveRoadFunProfile(config.isAvoidTolls(), config.isAvoidMotorways());
        List<RoutedPart.routingProfiles> profiles = new ArrayList<>();
        int pointCount;
        RoutedPart.routingProfiles primary = roadFun;
        // The profiles list always ends up with exactly pointCount entries. Preference 2 cycles
        // road, road, easy, giving 8 road and 4 easy legs. Preference 3 alternates them. Any value
        // outside 1–4 behaves like 5.
        switch (preference) {
            case 1:
                pointCount = 6;
                appendProfilePattern(profiles, pointCount, roadFun);
                break;
            case 2:
                pointCount = 12;
                appendProfilePattern(profiles, pointCount, roadFun, roadFun, RoutedPart.routingProfiles.off_road_easy);
                break;
            case 3:
                pointCount = 12;
                appendProfilePattern(profiles, pointCount, roadFun, RoutedPart.routingProfiles.off_road_easy);
                break;
            case 4:
                pointCount = 6;
                primary = RoutedPart.routingProfiles.off_road_easy;
                appendProfilePattern(profiles, pointCount, RoutedPart.routingProfiles.off_road_easy);
                break;
            case 5:
            default:
                pointCount = 12;
                primary = RoutedPart.routingProfiles.off_road_medium;
                appendProfilePattern(profiles, pointCount, RoutedPart.routingProfiles.off_road_easy, RoutedPart.routingProfiles.off_road_medium);
                break;
        }
        return new AutoPlanProfilePlan(preference, pointCount, profiles, primary);
    }

    private RoutedPart.routingProfiles resolveRoadFunProfile(boolean avoidTolls, boolean avoidMotorways) {
        if (!avoidTolls && !avoidMotorways) {
            return RoutedPart.routingProfiles.road_fun_all;
        }
        if (avoidTolls && avoidMotorways) {
            return RoutedPart.routingProfiles.road_fun_avoid_both;
        }
        if (avoidTolls) {
            return RoutedPart.routingProfiles.road_fun_avoid_tolls;
        }
        return RoutedPart.routingProfiles.road_fun_avoid_motorways;
    }

    private void appendProfilePattern(List<RoutedPart.routingProfiles> profiles, int pointCount,
            RoutedPart.routingProfiles... pattern) {
        if (profiles == null || pattern == null || pattern.length == 0) {
            return;
        }
        int total = Math.max(0, pointCount);
        int index = 0;
        // This only tops the list up to pointCount, and the pattern always restarts at index 0. A
        // list that is already full, or a negative count, adds nothing.
        while (profiles.size() < total) {
            profiles.add(pattern[index % pattern.length]);
            index++;
        }
    }

    private List<RoutedPart.routingProfiles> expandAutoPlanProfiles(List<RoutedPart.routingProfiles> base,
            int pointCount) {
        List<RoutedPart.routingProfiles> expanded = new ArrayList<>();
        if (base == null || base.isEmpty() || pointCount <= 0) {
            return expanded;
        }
        // Cycles the base list. For example, [A, B] with 5 points gives A, B, A, B, A.
        for (int i = 0; i < pointCount; i++) {
            expanded.add(base.get(i % base.size()));
        }
        return expanded;
    }

    private int resolveDefaultAutoPlanPreference() {
        // Off-road selections map to preference 5 when offMode is 2 or higher, otherwise to 4.
        // Road selections map to 1.
        if (profileSelectionTop == 3) {
            return offMode >= 2 ? 5 : 4;
        }
        return 1;
    }

    private int clampAutoPlanPreference(int preference) {
        return Math.max(1, Math.min(5, preference));
    }

    private int resolveAutoPlanDirectionIndex(int directionIndex, boolean preferAbsolute) {
        if (directionIndex < 0) {
            return -1;
        }
        // Values 0–7 are compass octants unless preferAbsolute is set. For example, 3 becomes
        // 135°. Other values are taken as degrees.
        if (!preferAbsolute && directionIndex < 8) {
            int degrees = Math.round(directionIndex * 45f);
            return normalizeAutoPlanDirectionIndex(degrees);
        }
        return normalizeAutoPlanDirectionIndex(directionIndex);
    }

    private int normalizeAutoPlanDirectionIndex(int directionIndex) {
        if (directionIndex < 0) {
            return -1;
        }
        if (directionIndex <= 359) {
            return directionIndex;
        }
        // Wraps degrees above 359. For example, 450 becomes 90.
        int normalized = directionIndex % 360;
        if (normalized < 0) {
            normalized += 360;
        }
        return normalized;
    }

    private float resolveAutoPlanPreferredBearing(auto_planner.AutoPlanConfig config) {
        if (config == null) {
            return Float.NaN;
        }
        // The config index is read directly as degrees here, without the octant conversion. A
        // negative index yields NaN, which means no preferred direction.
        int directionIndex = normalizeAutoPlanDirectionIndex(config.getDirectionIndex());
        if (directionIndex < 0) {
            return Float.NaN;
        }
        return normalizeAutoPlanBearing(directionIndex);
    }

    private double applyAutoPlanDistanceScale(double requestedMeters, AutoPlanProfilePlan plan, boolean loopMode) {
        if (requestedMeters <= 0) {
            return requestedMeters;
        }
        // A missing plan is scaled as a 6-point plan.
        int pointCount = plan != null ? plan.pointCount : 6;
        // Routes with more points wind more, so they get a smaller straight-line share. For 12
        // points, all off-road, in loop mode: (0.55 − 0.05) × 0.85 = 0.425, so 10 km becomes 4250
        // m.
        double factor = pointCount <= 6 ? 0.7 : 0.55;
        if (plan != null && plan.profiles != null && !plan.profiles.isEmpty()) {
            double offroadRatio = countOffroadProfiles(plan.profiles) / (double) plan.profiles.size();
            factor -= offroadRatio * 0.05;
        }
        if (loopMode) {
            factor *= 0.85;
        }
        factor = Math.max(0.35, Math.min(1.0, factor));
        return requestedMeters * factor;
    }

    private int countOffroadProfiles(List<RoutedPart.routingProfiles> profiles) {
        if (profiles == null || profiles.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (RoutedPart.routingProfiles profile : profiles) {
            if (isProfileOffroad(profile)) {
                count++;
            }
        }
        return count;
    }

    private int boostAutoPlanPointCount(int basePoints, double adjustedMeters, double requestedMeters) {
        // This only ever raises the count, and only when the adjusted distance exceeds the
        // request.
        if (basePoints <= 0 || requestedMeters <= 0 || adjustedMeters <= 0 || adjustedMeters <= requestedMeters) {
            return basePoints;
        }
        double ratio = adjustedMeters / requestedMeters;
        // For example, 12 points with 15000 m adjusted against 10000 m requested gives ceil(18) =
        // 18. The count is capped at 36.
        int adjusted = (int) Math.ceil(basePoints * ratio);
        adjusted = Math.max(basePoints, adjusted);
        return Math.min(36, adjusted);
    }

    private void applyAutoProfileSelection(RoutedPart.routingProfiles profile) {
        applyAutoProfileSelection(profile, null);
    }

    private void applyAutoProfileSelection(RoutedPart.routingProfiles profile, auto_planner.AutoPlanConfig config) {
        if(profile==null){
            return;
        }

        switch(profile){
            case road_fast_all:
                profileSelectionTop=1;
                avoidTolls=false;
                avoidMotorways=false;
                break;
            case road_fast_avoid_tolls:
                profileSelectionTop=1;
                avoidTolls=true;
                avoidMotorways=false;
                break;
            case road_fast_avoid_motorways:
                profileSelectionTop=1;
                avoidTolls=false;
                avoidMotorways=true;
                break;
            case road_fast_avoid_both:
                profileSelectionTop=1;
                avoidTolls=true;
                avoidMotorways=true;
                break;
            case road_fun_all:
                profileSelectionTop=2;
                avoidTolls=false;
                avoidMotorways=false;
                break;
            case road_fun_avoid_tolls:
                profileSelectionTop=2;
                avoidTolls=true;
                avoidMotorways=false;
                break;
            case road_fun_avoid_motorways:
                profileSelectionTop=2;
                avoidTolls=false;
                avoidMotorways=true;
                break;
            case road_fun_avoid_both:
                profileSelectionTop=2;
                avoidTolls=true;
                avoidMotorways=true;
                break;
            // The off-road cases leave avoidTolls and avoidMotorways as they were, and the road
            // cases leave offMode unchanged.
            case off_road_medium:
                profileSelectionTop=3;
                offMode=2;
                break;
            case off_road_hard:
                profileSelectionTop=3;
                offMode=3;
                break;
            // This branch covers off_road_easy and any profile not listed above.
            default:
                profileSelectionTop=3;
                offMode=1;
                break;
        }

        // Without a config, the previous consider and avoid flags remain in effect.
        if (config != null) {
            profileConsiderTown = config.isConsiderTown();
            profileConsiderForest = config.isConsiderForest();
            profileConsiderRiver = config.isConsiderRiver();
            profileConsiderNoise = config.isConsiderNoise();
            profileConsiderTraffic = config.isConsiderTraffic();
            profileAvoidPrimary = config.isAvoidPrimary();
            profileAvoidSecondary = config.isAvoidSecondary();
            profileAvoidTertiary = config.isAvoidTertiary();
            profileAvoidUrban = config.isAvoidUrban();
            Log.v("TripPlannerAuto", "Applied auto plan special options: town=" + profileConsiderTown
                    + " forest=" + profileConsiderForest + " river=" + profileConsiderRiver
                    + " noise=" + profileConsiderNoise + " traffic=" + profileConsiderTraffic);
            Log.v("TripPlannerAuto", "Applied auto plan road tuning: avoidPrimary=" + profileAvoidPrimary
                    + " avoidSecondary=" + profileAvoidSecondary + " avoidTertiary=" + profileAvoidTertiary
                    + " avoidUrban=" + profileAvoidUrban);
        }
        // Runs last, so the routing profile is built from the fields just updated.
        setRoutingProfile();
    }

    private double getEstimatedSpeedKmh(RoutedPart.routingProfiles profile) {
        double speed = 50.0;
        if(profile==null){
            return speed;
        }
        switch(profile){
            case road_fast_all:
            case road_fast_avoid_tolls:
            case road_fast_avoid_motorways:
            case road_fast_avoid_both:
                speed = 80.0;
                break;
            case road_fun_all:
            case road_fun_avoid_tolls:
            case road_fun_avoid_motorways:
            case road_fun_avoid_both:
                speed = 60.0;
                break;
            case off_road_easy:
                speed = 40.0;
                break;
            case off_road_medium:
                speed = 30.0;
                break;
            case off_road_hard:
                speed = 20.0;
                break;
            default:
                speed = 50.0;
                break;
        }
        return speed;
    }

    private double getEstimatedSpeedKmh(List<RoutedPart.routingProfiles> profiles) {
        if (profiles == null || profiles.isEmpty()) {
            return 50.0;
        }
        double sum = 0.0;
        int count = 0;
        for (RoutedPart.routingProfiles profile : profiles) {
            sum += getEstimatedSpeedKmh(profile);
            count++;
        }
        if (count == 0) {
            return 50.0;
        }
        // This is the plain mean of the per-leg speeds. For example, road_fun plus off_road_easy
        // gives (60 + 40) / 2 = 50 km/h.
        return sum / (double) count;
    }

    private List<GeoPoint> buildAutoRoutePoints(GeoPoint start, GeoPoint end, double targetMeters, boolean circle,
            float bearingDeg, int pointCount) {
        List<GeoPoint> points = new ArrayList<>();
        if (start == null || targetMeters <= 0) {
            return points;
        }
        int resolvedPointCount = Math.max(1, pointCount);
        if (circle) {
            GeoPoint center = resolveLoopCenterForDistance(start, targetMeters);
            double radius = resolveLoopRadiusMeters(targetMeters, center, start);
            points.addAll(buildAutoLoopCirclePoints(center, start, radius, bearingDeg, resolvedPointCount));
            return points;
        }
        GeoPoint origin = autoPlanRadiusMeters > 0 && autoPlanRadiusCenter != null ? autoPlanRadiusCenter : start;
        // Points are spaced evenly out to the full target. For example, 12000 m with 6 points
        // places them at 2000, 4000 … 12000 m from the origin.
        double spacing = targetMeters / resolvedPointCount;
        float baseBearing = bearingDeg;
        // When a radius center is in use, points extend along the line from that center through
        // the start. They are not spread along the requested bearing.
        if (origin != null && start != null && !isSameLocation(origin, start)) {
            baseBearing = (float) origin.bearingTo(start);
        }
        for (int i = 1; i <= resolvedPointCount; i++) {
            double dist = spacing * i;
            GeoPoint point = computePointByBearing(origin, baseBearing, dist);
            point = clampAutoPlanPoint(origin, point);
            // Points that are null or fall on the start are dropped, so the list can be shorter
            // than pointCount or empty.
            if (point == null || isSameLocation(start, point)) {
                continue;
            }
            points.add(point);
        }
        return points;
    }

    private GeoPoint resolveAutoLoopCenter(GeoPoint start) {
        if (autoPlanRadiusCenter != null) {
            return autoPlanRadiusCenter;
        }
        return start;
    }

    private GeoPoint resolveLoopCenterForDistance(GeoPoint start, double targetMeters) {
        GeoPoint baseCenter = resolveAutoLoopCenter(start);
        if (baseCenter == null) {
            return null;
        }
        // The directional shift is used only when there is no radius limit and a bearing is set.
        // With a limit, the loop must stay centered inside the radius circle.
        if (autoPlanRadiusMeters > 0 || Float.isNaN(autoPlanPreferredBearing)) {
            return baseCenter;
        }
        double radiusMeters = resolveLoopRadiusMeters(targetMeters, baseCenter, start);
        return resolveDirectionalLoopCenter(baseCenter, radiusMeters);
    }

    private GeoPoint resolveDirectionalLoopCenter(GeoPoint anchor, double radiusMeters) {
        if (anchor == null || radiusMeters <= 0 || Float.isNaN(autoPlanPreferredBearing)) {
            return anchor;
        }
        // The center moves radiusMeters away from the anchor, opposite the preferred bearing. The
        // anchor then lies on the circle, and the loop lies on the side away from that bearing.
        float oppositeBearing = normalizeAutoPlanBearing(autoPlanPreferredBearing + 180f);
        GeoPoint shifted = computePointByBearing(anchor, oppositeBearing, radiusMeters);
        return shifted != null ? shifted : anchor;
    }

    private double resolveLoopRadiusMeters(double targetMeters, GeoPoint center, GeoPoint start) {
        if (center == null || targetMeters <= 0) {
            return 0;
        }
        double minRadiusMeters = 50.0;
        double offsetMeters = start != null ? center.sphericalDistance(start) : 0.0;
        // Circumference plus the legs between start and circle should add up to the target distance
        double denom = (2.0 * Math.PI) + 2.0;
        // With the start inside the circle, each leg is r minus the offset, so 2πr + 2(r − offset)
        // = target. For a 10000 m target and zero offset, r ≈ 10000 / 8.283 ≈ 1207 m.
        double radius = (targetMeters + 2.0 * offsetMeters) / denom;
        // A radius smaller than the offset means the start lies outside the circle. The legs then
        // become offset minus r, which gives r = (target − 2·offset) / (2π − 2). A target shorter
        // than twice the offset makes this negative, and the 50 m floor below catches it.
        if (offsetMeters > 0 && radius < offsetMeters) {
            double altDenom = (2.0 * Math.PI) - 2.0;
            if (altDenom > 0) {
                radius = (targetMeters - 2.0 * offsetMeters) / altDenom;
            }
        }
        // As a last resort, use the bare circumference formula with no legs.
        if (Double.isNaN(radius) || Double.isInfinite(radius)) {
            radius = targetMeters / (2.0 * Math.PI);
        }
        if (radius < minRadiusMeters) {
            radius = minRadiusMeters;
        }
        // A user-set radius limit wins over the distance target, so the loop can come out shorter
        // than requested.
        if (autoPlanRadiusMeters > 0) {
            double maxRadius = autoPlanRadiusMeters;
            if (radius > maxRadius) {
                radius = maxRadius;
            }
        }
        return radius;
    }

    private double resolveLoopMaxDistance(double radiusMeters, GeoPoint center, GeoPoint start) {
        if (radiusMeters <= 0) {
            return 0;
        }
        GeoPoint anchor = center != null ? center : start;
        double offsetMeters = (anchor != null && start != null) ? anchor.sphericalDistance(start) : 0.0;
        // Uses the same geometry as resolveLoopRadiusMeters: the circumference plus two legs of
        // |offset − r|.
        return (2.0 * Math.PI * radiusMeters) + ((Math.abs(offsetMeters - radiusMeters)) * 2.0);
    }

    private float resolveLoopStartBearing(GeoPoint center, GeoPoint start, float fallbackBearing) {
        if (center != null && start != null && !isSameLocation(center, start)) {
            return (float) center.bearingTo(start);
        }
        return fallbackBearing;
    }

    private List<GeoPoint> buildAutoLoopCirclePoints(GeoPoint center, GeoPoint start, double radiusMeters,
            float fallbackBearing, int pointCount) {
        List<GeoPoint> result = new ArrayList<>();
        if (center == null || radiusMeters <= 0) {
            return result;
        }
        int points = Math.max(1, pointCount);
        double step = 360.0 / points;
        // The first point sits on the same side of the center as the start. This keeps the first
        // and last legs short.
        float startBearing = resolveLoopStartBearing(center, start, fallbackBearing);
        // Points are clamped toward the center only when it lies inside the bounds. Otherwise they
        // are clamped toward the start.
        GeoPoint fallbackAnchor = isInsideAutoPlanBounds(center) ? center : start;
        for (int i = 0; i < points; i++) {
            double bearing = startBearing + step * i;
            GeoPoint point = computePointByBearing(center, bearing, radiusMeters);
            if (fallbackAnchor != null) {
                point = clampAutoPlanPoint(fallbackAnchor, point);
            }
            if (point == null) {
                continue;
            }
            if (start != null && isSameLocation(start, point)) {
                continue;
            }
            // Clamping can collapse several circle points onto one location, so the result may
            // hold fewer than pointCount points.
            boolean duplicate = false;
            for (GeoPoint existing : result) {
                if (isSameLocation(existing, point)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                result.add(point);
            }
        }
        return result;
    }

    private double adjustLoopDistance(GeoPoint start, GeoPoint end, double targetMeters, float bearingDeg, int pointCount) {
        if (start == null || targetMeters <= 0) {
            return targetMeters;
        }
        GeoPoint center = resolveLoopCenterForDistance(start, targetMeters);
        double radius = resolveLoopRadiusMeters(targetMeters, center, start);
        List<GeoPoint> points = buildAutoLoopCirclePoints(center, start, radius, bearingDeg, pointCount);
        // Adds the start to close the loop, so the return leg counts toward the path length.
        if (start != null && !points.isEmpty()) {
            points.add(start);
        }
        double pathDistance = estimatePathDistance(start, points);
        if (pathDistance <= 0) {
            return targetMeters;
        }
        // The result is never above the target. A loop whose straight-line path is 12500 m for a
        // 10000 m target gives ratio 0.8 and returns 8000 m.
        double ratio = targetMeters / pathDistance;
        if (ratio >= 1.0) {
            return targetMeters;
        }
        return targetMeters * ratio;
    }

    private double estimatePathDistance(GeoPoint start, List<GeoPoint> points) {
        if (start == null || points == null || points.isEmpty()) {
            return 0.0;
        }
        double sum = 0.0;
        GeoPoint previous = start;
        for (GeoPoint point : points) {
            // Null points are skipped, and the distance runs from the last non-null point.
            if (point == null) {
                continue;
            }
            sum += previous.sphericalDistance(point);
            previous = point;
        }
        return sum;
    }

    private void prepareAutoPlanPoiState() {
        autoPlanPoiCategoryIds = resolveAutoPlanPoiCategoryIds();
        autoPlanUsePoi = autoPlanPoiCategoryIds != null && !autoPlanPoiCategoryIds.isEmpty();
        autoPlanPoiFiles = autoPlanUsePoi ? resolveAutoPlanPoiFiles() : null;
        autoPlanFuelPoiFiles = null;
        // Clearing here stops POIs picked in an earlier run from being excluded from this one.
        autoPlanUsedPoiKeys.clear();

        // If categories are selected but no POI files exist, POI mode is turned off, so points are
        // snapped to roads instead.
        if (autoPlanUsePoi && (autoPlanPoiFiles == null || autoPlanPoiFiles.isEmpty())) {
            Log.v("TripPlannerAuto", "Auto plan: no POI files available, falling back to road snapping.");
            autoPlanUsePoi = false;
            autoPlanPoiFiles = null;
        }
    }

    private void resetAutoPlanPoiState() {
        autoPlanPoiCategoryIds = null;
        autoPlanPoiFiles = null;
        autoPlanFuelPoiFiles = null;
        autoPlanUsedPoiKeys.clear();
        autoPlanUsePoi = false;
    }

    private void resetAutoPlanRunState() {
        resetAutoPlanPoiState();
        autoPlanRadiusMeters = 0;
        autoPlanRadiusCenter = null;
        autoPlanDialogFirstPoint = null;
        autoPlanDialogAppendCenter = null;
        autoPlanDialogPointsCenter = null;
        autoPlanPreferredBearing = Float.NaN;
        // Runs after the radius and center are cleared, so the overlay shows the cleared state.
        updateAutoPlanRadiusOverlay();
        autoPlanSuppressTripAutoPoi = false;
        resetAutoPlanFuelState();
    }

    private void resetAutoPlanFuelState() {
        autoPlanFuelIntervalKm = 0;
        if (autoPlanFuelQueue != null) {
            autoPlanFuelQueue.clear();
        }
        autoPlanFuelQueue = null;
        autoPlanFuelQueueSection = null;
        autoPlanFuelAddNext = null;
        autoPlanFuelWaypointPoints = null;
    }

}
