package com.renvaren.dmd2launcher.Map.TripPlanner;

import android.util.Log;
import android.widget.Toast;
import com.renvaren.dmd2launcher.Dialogs.types.auto_planner;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Point;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.RoutedPart;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Section;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import org.mapsforge.poi.android.storage.AndroidPoiPersistenceManagerFactory;
import org.mapsforge.poi.storage.PoiFileInfo;
import org.mapsforge.poi.storage.PoiPersistenceManager;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;

public class TripPlannerManager {

    private final MapInstance mapInstance;


    private List<Section> sections;
    private boolean autoPlanningInProgress = false;
    private List<BoundingBox> autoPlanMapBounds = null;
    private BoundingBox autoPlanActiveBounds = null;
    private int autoPlanRetriesRemaining = 0;
    private int autoPlanRetryAttempt = 0;
    private double autoPlanBaseDistanceMeters = 0.0;
    private float autoPlanBaseBearing = 0f;
    private float autoPlanPreferredBearing = Float.NaN;
    private double autoPlanRadiusMeters = 0.0;
    private GeoPoint autoPlanRadiusCenter = null;
    private boolean autoPlanUsePoi = false;
    private boolean autoPlanSuppressTripAutoPoi = false;
    private int autoPlanFuelIntervalKm = 0;

    public boolean quickMode = false;
    public boolean isCalculating = false;

    private Section activeSection = null;



    private static class ResolvedAutoPlanPoints {
        final List<AutoPlanQueueItem> routeItems;
        final List<GeoPoint> fuelStops;

        ResolvedAutoPlanPoints(List<AutoPlanQueueItem> routeItems, List<GeoPoint> fuelStops) {
            this.routeItems = routeItems;
            this.fuelStops = fuelStops;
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
            this.profiles = profiles != null ? profiles : new ArrayList<>();
            this.primaryProfile = primaryProfile;
        }
    }

    /**
     * Every early exit hides the spinner, and autoPlanningInProgress is set only after all checks
     * pass, so a rejected request never leaves the planner locked. The order matters: the undo
     * snapshot is taken before existing routed parts or points change, and new points are added
     * only after the profile updates finish.
     */
    private void startAutoPlanning(auto_planner.AutoPlanConfig config) {
        if (config == null) {
            setAutoPlanSpinnerVisible(false);
            return;
        }
        // Loops get NaN here, so getAutoBearing falls back to the last segment or the device
        // heading. This is set before the guards, so it holds even when planning is rejected.
        autoPlanPreferredBearing = config.isLoop() ? Float.NaN : resolveAutoPlanPreferredBearing(config);
        Log.v("TripPlannerAuto",
                "Start auto planning: timeHours=" + config.getTimeHours() +
                        " loop=" + config.isLoop() +
                        " fuelKm=" + config.getFuelIntervalKm() +
                        " roadOffroad=" + config.getRoadOffroadPreference() +
                        " radiusKm=" + config.getPointRadiusKm() +
                        " applyMode=" + config.getApplyMode());
        if (quickMode) {
            Toast.makeText(mapInstance.getContext(), "Exit quick mode to use automatic planning.", Toast.LENGTH_SHORT).show();
            setAutoPlanSpinnerVisible(false);
            return;
        }
        if (isCalculating || autoPlanningInProgress) {
            Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show();
            setAutoPlanSpinnerVisible(false);
            return;
        }

        Section targetSection = resolveAutoPlannerSection();
        if (targetSection == null) {
            Log.v("TripPlannerAuto", "No section available for auto planning.");
            setAutoPlanSpinnerVisible(false);
            return;
        }
        Log.v("TripPlannerAuto",
                "Resolved section: points=" + targetSection.getPoints().size() +
                        " totalSections=" + (sections == null ? 0 : sections.size()));

        auto_planner.ApplyMode applyMode = config.getApplyMode() != null
                ? config.getApplyMode()
                : auto_planner.ApplyMode.USE_POINTS;
        if (applyMode == auto_planner.ApplyMode.APPEND && !hasAnyPlannerPoints()) {
            Log.v("TripPlannerAuto", "Append mode selected but no planner points available.");
            Toast.makeText(mapInstance.getContext(), "Add at least one point to append auto planning.", Toast.LENGTH_SHORT).show();
            setAutoPlanSpinnerVisible(false);
            return;
        }
        // This is cleared before any exit that calls resetAutoPlanRunState. The real interval is
        // set only once continueAutoPlanning knows there is time left to fill.
        autoPlanFuelIntervalKm = 0;
        GeoPoint startPoint = resolveAutoStartPoint(targetSection);
        if (startPoint == null) {
            Log.v("TripPlannerAuto", "Start point is null.");
            Toast.makeText(mapInstance.getContext(), "No location available yet...", Toast.LENGTH_SHORT).show();
            resetAutoPlanRunState();
            setAutoPlanSpinnerVisible(false);
            return;
        }
        Log.v("TripPlannerAuto", "Start point: " + formatPoint(startPoint));

        AutoPlanProfilePlan plan = buildAutoPlanProfilePlan(config);
        if (plan == null || plan.profiles.isEmpty()) {
            Log.v("TripPlannerAuto", "Auto plan: no profiles available.");
            resetAutoPlanRunState();
            setAutoPlanSpinnerVisible(false);
            return;
        }
        if (shouldSkipAutoPlan(config, targetSection, applyMode)) {
            Toast.makeText(mapInstance.getContext(), "Route already matches auto plan settings.", Toast.LENGTH_SHORT).show();
            setAutoPlanSpinnerVisible(false);
            return;
        }
        autoPlanningInProgress = true;
        // Suppression is switched on before the trip POIs are cleared and before new points
        // arrive.
        autoPlanSuppressTripAutoPoi = true;
        getTripAutoPOI().cleanAll();
        Log.v("TripPlannerAuto",
                "Selected auto plan: preference=" + plan.preference +
                        " points=" + plan.pointCount +
                        " primaryProfile=" + plan.primaryProfile);
        applyAutoProfileSelection(plan.primaryProfile, config);
        // This snapshot is taken after the profile selection but before routed parts are switched
        // and auto points are added, so one undo removes the whole run.
        recordUndoState();
        if (applyMode == auto_planner.ApplyMode.USE_POINTS) {
            // Existing routed parts are switched to the new profile before new points are added
            List<RoutedPart> parts = collectRoutedPartsForProfileUpdate();
            Log.v("TripPlannerAuto", "Updating existing routed parts: " + parts.size());
            if (!parts.isEmpty()) {
                enqueueProfileUpdates(parts, plan.primaryProfile, () -> continueAutoPlanning(config, targetSection, plan, applyMode));
                return;
            }
        }
        continueAutoPlanning(config, targetSection, plan, applyMode);
    }

    /**
     * Returns true only in USE_POINTS mode with existing points and a positive target. The route
     * time must be within tolerance, every point must lie inside the radius (when set), and a loop
     * must already be closed. Any missing data means "plan again".
     */
    private boolean shouldSkipAutoPlan(auto_planner.AutoPlanConfig config, Section section,
                                       auto_planner.ApplyMode applyMode) {
        if (config == null || section == null) {
            return false;
        }
        if (applyMode != auto_planner.ApplyMode.USE_POINTS) {
            return false;
        }
        if (section.getPoints() == null || section.getPoints().isEmpty()) {
            return false;
        }
        // A negative hour value is clamped to 0, which turns off the skip check.
        int targetTimeSeconds = Math.max(0, config.getTimeHours() * 3600);
        if (targetTimeSeconds <= 0) {
            return false;
        }
        int currentTimeSeconds = getTotalTimeSeconds();
        // Tolerance: 5% of the target time, at least five minutes
        int timeToleranceSeconds = Math.max(300, (int) Math.round(targetTimeSeconds * 0.05));
        if (Math.abs(currentTimeSeconds - targetTimeSeconds) > timeToleranceSeconds) {
            return false;
        }
        int radiusKm = config.getPointRadiusKm();
        if (radiusKm > 0) {
            GeoPoint startPoint = resolveAutoStartPoint(section);
            GeoPoint radiusCenter = resolveAutoPlanRadiusCenter(section, startPoint, applyMode);
            if (radiusCenter == null) {
                return false;
            }
            double radiusMeters = radiusKm * 1000.0;
            for (Point point : section.getPoints()) {
                GeoPoint location = point != null ? point.getLocation() : null;
                if (location == null) {
                    continue;
                }
                // Points with no location are ignored, so they never block a skip.
                if (radiusCenter.sphericalDistance(location) > radiusMeters) {
                    return false;
                }
            }
        }
        if (config.isLoop()) {
            // A loop is closed only if its first and last points match, which needs at least two
            // points.
            if (section.getPoints().size() < 2) {
                return false;
            }
            GeoPoint startLocation = section.getPoints().get(0).getLocation();
            GeoPoint endLocation = section.getPoints().get(section.getPoints().size() - 1).getLocation();
            if (startLocation == null || endLocation == null || !isSameLocation(startLocation, endLocation)) {
                return false;
            }
        }
        return true;
    }

    /**
     * This may run from the profile-update callback after an async delay, so the start point is
     * resolved again instead of reusing the earlier one.
     */
    private void continueAutoPlanning(auto_planner.AutoPlanConfig config, Section targetSection,
                                      AutoPlanProfilePlan plan, auto_planner.ApplyMode applyMode) {
        GeoPoint startPoint = resolveAutoStartPoint(targetSection);
        if (startPoint == null) {
            Log.v("TripPlannerAuto", "Continue auto planning: start point is null.");
            Toast.makeText(mapInstance.getContext(), "No location available yet...", Toast.LENGTH_SHORT).show();
            resetAutoPlanRunState();
            autoPlanningInProgress = false;
            return;
        }
        Log.v("TripPlannerAuto",
                "Continue auto planning: start=" + formatPoint(startPoint) +
                        " applyMode=" + applyMode +
                        " preference=" + (plan != null ? plan.preference : "n/a") +
                        " points=" + (plan != null ? plan.pointCount : 0));

        // This is captured before the start point is added. An empty section gets the start point
        // (the GPS position in that case) as its first point.
        boolean appendPointsAfterPlan = targetSection.getPoints().isEmpty();
        // For example, a 3 h target with a 2 h route gives 10800 − 7200 = 3600 s. If the route is
        // already longer, the result is 0 and the run ends.
        int remainingSeconds = Math.max(0, (config.getTimeHours() * 3600) - getTotalTimeSeconds());
        if (remainingSeconds <= 0) {
            Log.v("TripPlannerAuto", "Remaining time <= 0. Nothing to add.");
            Toast.makeText(mapInstance.getContext(), "Route already meets selected time.", Toast.LENGTH_SHORT).show();
            resetAutoPlanRunState();
            autoPlanningInProgress = false;
            setAutoPlanSpinnerVisible(false);
            return;
        }
        // The fuel interval is limited to 0–800 km. A value of 0 is passed through unchanged.
        autoPlanFuelIntervalKm = clampInt(config.getFuelIntervalKm(), 0, 800);
        if (appendPointsAfterPlan) {
            Log.v("TripPlannerAuto", "Add start point: " + formatPoint(startPoint));
            targetSection.addPoint(startPoint, 1, plan != null ? plan.primaryProfile : null);
            targetSection.setPointsVisible(true);
        }

        final int autoRemainingSeconds = remainingSeconds;
        final GeoPoint autoStartPoint = startPoint;
        if (mapInstance != null) {
            mapInstance.runInSingleThread_1(() ->
                    continueAutoPlanningAsync(config, targetSection, plan, applyMode,
                            autoStartPoint, autoRemainingSeconds)
            );
        }
    }

    /**
     * Runs on the map's single worker thread. If the run was cancelled (autoPlanningInProgress
     * cleared) before this starts, it returns without side effects.
     */
    private void continueAutoPlanningAsync(auto_planner.AutoPlanConfig config, Section targetSection,
                                           AutoPlanProfilePlan plan, auto_planner.ApplyMode applyMode,
                                           GeoPoint startPoint, int remainingSeconds) {
        if (!autoPlanningInProgress || config == null || targetSection == null || plan == null || startPoint == null) {
            return;
        }
        // Bounds come only from loaded maps that have a readable POI file. Without any, no point
        // could be placed, so the run fails.
        autoPlanMapBounds = resolveAutoPlanMapBounds();
        if (autoPlanMapBounds == null || autoPlanMapBounds.isEmpty()) {
            postAutoPlanFailure("Auto plan bounds missing, aborting.",
                    "Download maps for this area before auto planning.");
            return;
        }
        autoPlanActiveBounds = resolveAutoPlanActiveBounds(startPoint, autoPlanMapBounds);
        if (autoPlanActiveBounds == null) {
            postAutoPlanFailure("Auto plan bounds missing for start point, aborting.",
                    "Start point is outside downloaded maps.");
            return;
        }

        double speedKmh = getEstimatedSpeedKmh(plan.profiles);
        // For example, 7200 s at 60 km/h gives 2 h × 60 × 1000 = 120000 m. After scaling, the
        // target is never below 2000 m.
        double targetDistanceMeters = (remainingSeconds / 3600.0) * speedKmh * 1000.0;
        targetDistanceMeters = applyAutoPlanDistanceScale(targetDistanceMeters,
                plan,
                config.isLoop());
        targetDistanceMeters = Math.max(2000.0, targetDistanceMeters);

        int pointRadiusKm = config.getPointRadiusKm();
        double maxDistanceMeters = 0.0;
        if (pointRadiusKm > 0) {
            maxDistanceMeters = pointRadiusKm * 1000.0;
        }
        int pointCount = plan.pointCount;
        List<RoutedPart.routingProfiles> autoPlanProfiles = new ArrayList<>(plan.profiles);
        // Profiles are stretched to one per point, so each generated point gets its own profile.
        if (!autoPlanProfiles.isEmpty() && autoPlanProfiles.size() != pointCount) {
            autoPlanProfiles = expandAutoPlanProfiles(autoPlanProfiles, pointCount);
        }
        if (maxDistanceMeters > 0) {
            GeoPoint radiusCenter = resolveAutoPlanRadiusCenter(targetSection, startPoint, applyMode);
            double maxDistanceForPoints = maxDistanceMeters;
            autoPlanRadiusCenter = radiusCenter;
            autoPlanRadiusMeters = maxDistanceMeters;
            if (config.isLoop() && !Float.isNaN(autoPlanPreferredBearing)) {
                autoPlanRadiusCenter = resolveDirectionalLoopCenter(radiusCenter, maxDistanceMeters);
            }
            updateAutoPlanRadiusOverlay();
            GeoPoint effectiveCenter = autoPlanRadiusCenter;
            if (effectiveCenter == null) {
                effectiveCenter = startPoint;
            }
            if (config.isLoop()) {
                maxDistanceForPoints = resolveLoopMaxDistance(maxDistanceMeters, effectiveCenter, startPoint);
            }
            // The radius caps the distance, so more points are used to cover the remaining time
            if (targetDistanceMeters > maxDistanceForPoints) {
                int baseCount = pointCount;
                pointCount = boostAutoPlanPointCount(baseCount, targetDistanceMeters, maxDistanceForPoints);
                // The count only ever grows. If boosting gives no more points, the base count is
                // kept.
                if (pointCount > baseCount) {
                    Log.v("TripPlannerAuto",
                            "Auto plan radius limit: boosting points " + baseCount + " -> " + pointCount);
                    if (!autoPlanProfiles.isEmpty()) {
                        autoPlanProfiles = expandAutoPlanProfiles(autoPlanProfiles, pointCount);
                    }
                } else {
                    pointCount = baseCount;
                }
            }
            // The route distance never exceeds what the radius allows. For a loop, that limit also
            // depends on the start point's offset from the center.
            targetDistanceMeters = Math.min(targetDistanceMeters, maxDistanceForPoints);
        } else {
            // With no radius, the stored center and radius are cleared so the overlay disappears.
            autoPlanRadiusCenter = null;
            autoPlanRadiusMeters = 0.0;
            updateAutoPlanRadiusOverlay();
        }

        float bearing = getAutoBearing(targetSection, startPoint);
        GeoPoint resolvedLoopStart = resolveAutoLoopStart(targetSection, startPoint, applyMode);
        // For a loop, the route returns to the current start point. Otherwise, loopStart is the
        // section's first point, except in APPEND mode, where it stays the start point.
        GeoPoint loopStart = startPoint;
        if (!config.isLoop()) {
            loopStart = resolvedLoopStart;
        }
        if (config.isLoop()) {
            double adjustedLoop = adjustLoopDistance(startPoint, loopStart, targetDistanceMeters, bearing, pointCount);
            // The adjustment is only accepted when it shortens the distance. A zero or negative
            // result is ignored.
            if (adjustedLoop > 0 && adjustedLoop < targetDistanceMeters) {
                Log.v("TripPlannerAuto",
                        "Auto plan loop distance adjusted: target=" + targetDistanceMeters +
                                " adjusted=" + adjustedLoop);
                targetDistanceMeters = adjustedLoop;
            }
        }

        Log.v("TripPlannerAuto",
                "Auto plan params: remainingSeconds=" + remainingSeconds +
                        " speedKmh=" + speedKmh +
                        " distanceMeters=" + targetDistanceMeters +
                        " bearing=" + bearing +
                        " loopStart=" + formatPoint(loopStart));
        // Retries start from this base distance and bearing, with up to 6 attempts.
        autoPlanBaseDistanceMeters = targetDistanceMeters;
        autoPlanBaseBearing = bearing;
        autoPlanRetriesRemaining = 6;
        autoPlanRetryAttempt = 0;

        prepareAutoPlanPoiState();
        List<GeoPoint> routePoints = buildAutoRoutePoints(startPoint,
                loopStart,
                targetDistanceMeters,
                config.isLoop(),
                bearing,
                pointCount);
        if (routePoints.isEmpty()) {
            postAutoPlanFailure("No route points generated.",
                    "No valid road points found for auto planning.");
            return;
        }
        Log.v("TripPlannerAuto",
                "Route points generated: count=" + routePoints.size() +
                        " first=" + formatPoint(routePoints.get(0)) +
                        " last=" + formatPoint(routePoints.get(routePoints.size() - 1)));

        ResolvedAutoPlanPoints resolved = resolveAutoPlanPoints(routePoints,
                autoPlanProfiles,
                new HashSet<>(),
                startPoint,
                config.isLoop(),
                applyMode);
        if (resolved.routeItems.isEmpty()) {
            postAutoPlanFailure("No auto plan points after POI/road snap.",
                    autoPlanUsePoi ? "No POIs found for selected types." : "No valid road points found for auto planning.");
            return;
        }

        final List<AutoPlanQueueItem> routeItems = resolved.routeItems;
        // Points are added on the main thread. The flag is checked again because the run may have
        // been cancelled after the worker thread finished.
        mapInstance.getMainThreadHandler().post(() -> {
            if (!autoPlanningInProgress) {
                return;
            }
            enqueueAutoPoints(targetSection, routeItems, () -> {
                // The flag is cleared before fuel stops are scheduled, so fuel-stop handling does
                // not see an active run.
                autoPlanningInProgress = false;
                scheduleAutoPlanFuelStops(targetSection);
            });
        });
    }

    /**
     * State is reset on the main thread together with the toast. Without a map instance, it is
     * reset directly on the calling thread and no toast is shown.
     */
    private void postAutoPlanFailure(String logMessage, String toastMessage) {
        Log.v("TripPlannerAuto", logMessage);
        if (mapInstance == null) {
            resetAutoPlanRunState();
            autoPlanningInProgress = false;
            autoPlanFuelIntervalKm = 0;
            setAutoPlanSpinnerVisible(false);
            return;
        }
        mapInstance.getMainThreadHandler().post(() -> {
            // Null or blank messages reset state without showing a toast.
            if (toastMessage != null && !toastMessage.trim().isEmpty()) {
                if (mapInstance.getContext() != null) {
                    Toast.makeText(mapInstance.getContext(), toastMessage, Toast.LENGTH_SHORT).show();
                }
            }
            resetAutoPlanRunState();
            autoPlanningInProgress = false;
            autoPlanFuelIntervalKm = 0;
            setAutoPlanSpinnerVisible(false);
        });
    }

    /**
     * Priority: the active section, then a new "Section 1" (which also becomes active) if none
     * exist, then the last section with points, then the last section. This never returns null.
     */
    private Section resolveAutoPlannerSection() {
        if (activeSection != null) {
            return activeSection;
        }
        if (sections == null || sections.isEmpty()) {
            Section created = new Section(mapInstance, "Section 1");
            if (sections == null) {
                sections = new ArrayList<>();
            }
            sections.add(created);
            activeSection = created;
            return created;
        }
        for (int i = sections.size() - 1; i >= 0; i--) {
            Section section = sections.get(i);
            if (section != null && !section.getPoints().isEmpty()) {
                return section;
            }
        }
        return sections.get(sections.size() - 1);
    }

    private boolean hasAnyPlannerPoints() {
        if (sections == null || sections.isEmpty()) {
            return false;
        }
        for (Section section : sections) {
            if (section != null && !section.getPoints().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private List<RoutedPart> collectRoutedPartsForProfileUpdate() {
        List<RoutedPart> parts = new ArrayList<>();
        if (sections == null || sections.isEmpty()) {
            return parts;
        }
        for (Section section : sections) {
            if (section == null || section.getRoutedParts().isEmpty()) {
                continue;
            }
            for (RoutedPart part : section.getRoutedParts()) {
                if (part == null) {
                    continue;
                }
                // Only parts in mode 1 are switched to the new profile.
                if (part.getMode() == 1) {
                    parts.add(part);
                }
            }
        }
        return parts;
    }

    /**
     * The section's last point has priority over the GPS fix. Returns null if neither is
     * available.
     */
    private GeoPoint resolveAutoStartPoint(Section targetSection) {
        if (targetSection != null && !targetSection.getPoints().isEmpty()) {
            Point point = targetSection.getPoints().get(targetSection.getPoints().size() - 1);
            if (point != null && point.getLocation() != null) {
                return point.getLocation();
            }
        }
        if (mapInstance.location != null) {
            return new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude());
        }
        return null;
    }

    private List<BoundingBox> resolveAutoPlanMapBounds() {
        List<BoundingBox> result = new ArrayList<>();
        if (mapInstance == null || mapInstance.getSourceManager() == null) {
            return result;
        }
        Collection<File> maps = mapInstance.getSourceManager().getLoadedMaps();
        if (maps == null || maps.isEmpty()) {
            return result;
        }
        for (File mapFile : maps) {
            if (mapFile == null) {
                continue;
            }
            String mapPath = mapFile.getAbsolutePath();
            // World overview maps are skipped, so their global bounds cannot become the active
            // area.
            if (mapPath.contains("world")) {
                continue;
            }
            // The POI file is expected next to the map, with "osm.map" replaced by "osm.poi" in
            // the path.
            File poiFile = new File(mapPath.replace("osm.map", "osm.poi"));
            if (!poiFile.exists()) {
                Log.v("TripPlannerAuto", "Auto plan: missing POI file for " + mapPath);
                continue;
            }
            PoiPersistenceManager pm = AndroidPoiPersistenceManagerFactory
                    .getPoiPersistenceManager(poiFile.getAbsolutePath(), true);
            // A failing file is logged and skipped. The manager is closed in every case.
            try {
                if (pm.isValidDataBase()) {
                    PoiFileInfo info = pm.getPoiFileInfo();
                    if (info != null && info.bounds != null) {
                        org.mapsforge.core.model.BoundingBox bounds = info.bounds;
                        result.add(new BoundingBox(bounds.minLatitude, bounds.minLongitude,
                                bounds.maxLatitude, bounds.maxLongitude));
                    }
                }
            } catch (Exception e) {
                Log.v("TripPlannerAuto", "Auto plan: failed to read POI bounds: " + e.getMessage());
            } finally {
                try {
                    pm.close();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    private BoundingBox resolveAutoPlanActiveBounds(GeoPoint startPoint, List<BoundingBox> mapBounds) {
        if (startPoint == null || mapBounds == null || mapBounds.isEmpty()) {
            return null;
        }
        // Smallest non-empty box that contains the start point
        BoundingBox best = null;
        double bestArea = Double.MAX_VALUE;
        for (BoundingBox box : mapBounds) {
            if (box == null) {
                continue;
            }
            if (!box.contains(startPoint)) {
                continue;
            }
            double area = Math.abs(box.getLatitudeSpan() * box.getLongitudeSpan());
            // Zero-area boxes are skipped. When areas are equal, the earlier box is kept.
            if (area > 0 && area < bestArea) {
                bestArea = area;
                best = box;
            }
        }
        return best;
    }

    private GeoPoint resolveAutoLoopStart(Section targetSection, GeoPoint startPoint, auto_planner.ApplyMode applyMode) {
        // APPEND continues from the section's end. Other modes anchor at the first point.
        if (applyMode == auto_planner.ApplyMode.APPEND) {
            return startPoint;
        }
        if (targetSection != null && !targetSection.getPoints().isEmpty()) {
            Point point = targetSection.getPoints().get(0);
            if (point != null && point.getLocation() != null) {
                return point.getLocation();
            }
        }
        return startPoint;
    }

    /**
     * Priority: the preferred bearing, then the direction of the last segment into the start
     * point, then the device heading, then 0.
     */
    private float getAutoBearing(Section targetSection, GeoPoint startPoint) {
        if (!Float.isNaN(autoPlanPreferredBearing)) {
            return autoPlanPreferredBearing;
        }
        if (targetSection != null && targetSection.getPoints().size() >= 2) {
            Point prev = targetSection.getPoints().get(targetSection.getPoints().size() - 2);
            if (prev != null && prev.getLocation() != null && startPoint != null) {
                return (float) prev.getLocation().bearingTo(startPoint);
            }
        }
        if (mapInstance.location != null) {
            return mapInstance.location.getBearing();
        }
        return 0f;
    }

}
