package com.renvaren.dmd2launcher.Map.GpxManager.RealTimeOperations;

import android.util.Log;

import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxRoute;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Point;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.RoutedPart;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Section;
import com.renvaren.dmd2launcher.Map.TripPlanner.GpxGenerator;
import com.renvaren.dmd2launcher.Map.TripPlanner.ProfileParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;

/**
 * When the user is at least 100 m off the route, routes from the current location to a point about
 * 3 km further along it. The result is loaded as ReroutedSection.gpx and dropped once the user is
 * back within 85 m.
 */
public class RecalculationManager {
    private static final String TAG = "RecalculationManager";
    private final MapInstance mapInstance;

    /**
     * clearRecalculation does not reset this field, so the route to return to stays known after
     * clearing.
     */
    private volatile GpxRoute ReRoutingOriginalRoute;

    private ClosestGeoPoint lastPoint = null;
    private volatile boolean working = false;
    private volatile long lastRerouteTime = 0;

    // Minimum time between reroute attempts (in milliseconds)
    private static final long REROUTE_COOLDOWN_MS = 6000; // 6 seconds

    // Distance along the route from the off-route point to the reroute target (in meters)
    private static final double TARGET_REROUTE_DISTANCE = 3000; // 3km

    // Minimum distance from route to trigger recalculation (meters)
    private static final double MIN_REROUTE_DISTANCE = 100;

    // Cancellation support
    private volatile Thread currentRoutingThread = null;

    // Rate limiting - increase cooldown after repeated failures
    private volatile int consecutiveFailures = 0;
    private static final int MAX_FAILURES_BEFORE_BACKOFF = 3;
    private static final long REROUTE_BACKOFF_COOLDOWN_MS = 30000; // 30 seconds

    // Indices for the reroute section start and target
    private volatile int rerouteStartIdx = -1;
    private volatile int rerouteTargetIdx = -1;

    public RecalculationManager(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
    }

    /**
     * Zeroing lastRerouteTime and consecutiveFailures lets the next off-route check reroute at
     * once, with no cooldown or backoff.
     */
    public void clearRecalculation() {
        cancelCurrentRouting();
        mapInstance.getGpxManager().deleteGpxByFileName(mapInstance.getStorageDir() + "/User/GPX/Recalc/ReroutedSection.gpx");
        lastPoint = null;
        consecutiveFailures = 0;
        lastRerouteTime = 0;
        rerouteStartIdx = -1;
        rerouteTargetIdx = -1;
    }

    /**
     * Clears recalculation and immediately reroutes back to the original route.
     */
    public void clearAndRerouteToOriginal() {
        // Local copy, because the background task in checkRecalculation reassigns the field.
        GpxRoute originalRoute = ReRoutingOriginalRoute;
        clearRecalculation();

        if (originalRoute != null && mapInstance.location != null) {
            List<GeoPoint> routePoints = originalRoute.getTrackPoints();
            if (routePoints != null && !routePoints.isEmpty()) {
                double userLat = mapInstance.location.getLatitude();
                double userLon = mapInstance.location.getLongitude();

                // Find nearest point on the original route to the user's current position
                int nearestIdx = 0;
                double minDist = Double.MAX_VALUE;
                for (int i = 0; i < routePoints.size(); i++) {
                    GeoPoint gp = routePoints.get(i);
                    double dist = GpxUtils.Distance(gp.getLatitude(), gp.getLongitude(), 0, userLat, userLon, 0);
                    if (dist < minDist) {
                        minDist = dist;
                        nearestIdx = i;
                    }
                }

                // Trigger recalculation back to original route at target distance
                ClosestGeoPoint closestPoint = new ClosestGeoPoint(
                        null, originalRoute, routePoints.get(nearestIdx),
                        minDist, 0, nearestIdx);
                // Goes through the normal gates: nothing happens if the nearest point is under 100
                // m away. The cooldown was just reset to 0, so it does not block.
                checkRecalculation(closestPoint);
            }
        }
    }

    /**
     * Checks if the user is back on the original route during a re-routed section.
     * If so, automatically clears the re-routed section.
     */
    public void areWeBackOnRoute() {
        if (mapInstance.location == null) return;

        GpxRoute originalRoute = ReRoutingOriginalRoute;
        if (originalRoute == null || originalRoute.getTrackPoints().isEmpty()) return;

        List<GeoPoint> routePoints = originalRoute.getTrackPoints();
        int routeSize = routePoints.size();

        // Only check in section between rerouteStartIdx and rerouteTargetIdx
        int checkStart = 0;
        int checkEnd = routeSize;
        if (rerouteStartIdx >= 0 && rerouteTargetIdx >= 0) {
            // Buffer 50 points around the reroute section
            checkStart = Math.max(0, rerouteStartIdx - 50);
            checkEnd = Math.min(routeSize, rerouteTargetIdx + 50);
        }

        double userLat = mapInstance.location.getLatitude();
        double userLon = mapInstance.location.getLongitude();

        // Check if user is within 85m of any point in the check range
        for (int i = checkStart; i < checkEnd; i++) {
            GeoPoint gp = routePoints.get(i);
            double dist = GpxUtils.Distance(gp.getLatitude(), gp.getLongitude(), 0, userLat, userLon, 0);
            // 85 m is below the 100 m trigger. Between the two, the user neither counts as back
            // nor starts a new reroute.
            if (dist < 85) {
                // User is back on the original route — clear reroute section
                clearRecalculation();
                mapInstance.getGpxManager().getAnalysisManager().resetOffRerouteCounts();
                return;
            }
        }
    }

    public GpxRoute getReRoutingOriginalRoute() {
        return ReRoutingOriginalRoute;
    }

    // Cancels the ongoing routing calculation
    private void cancelCurrentRouting() {
        if (currentRoutingThread != null && currentRoutingThread.isAlive()) {
            currentRoutingThread.interrupt();
            currentRoutingThread = null;
        }
        working = false;
    }

    /**
     * Find a point on the route approximately targetDistance meters from startIdx.
     */
    private GeoPoint findTargetPointByDistance(List<GeoPoint> routePoints, int startIdx, double targetDistance, int[] targetIdxOut) {
        int routeSize = routePoints.size();
        if (startIdx < 0) startIdx = 0;
        if (startIdx >= routeSize) {
            targetIdxOut[0] = routeSize - 1;
            return routePoints.get(routeSize - 1);
        }

        GeoPoint currentPoint = routePoints.get(startIdx);
        double distanceSoFar = 0;

        for (int i = startIdx + 1; i < routeSize; i++) {
            GeoPoint nextPoint = routePoints.get(i);
            double segmentDist = GpxUtils.Distance(
                    currentPoint.getLatitude(), currentPoint.getLongitude(), 0,
                    nextPoint.getLatitude(), nextPoint.getLongitude(), 0);
            distanceSoFar += segmentDist;

            if (distanceSoFar >= targetDistance) {
                targetIdxOut[0] = i;
                return nextPoint;
            }

            currentPoint = nextPoint;
        }

        // Route is shorter than target distance - use last point
        targetIdxOut[0] = routeSize - 1;
        return routePoints.get(routeSize - 1);
    }

    /**
     * Skips when under 100 m off the route, or within the cooldown: 6 s, or 30 s after 3
     * consecutive failures.
     */
    public void checkRecalculation(ClosestGeoPoint newPoint) {
        if (newPoint.getDistanceToLine() < MIN_REROUTE_DISTANCE) {
            return; // User is on route, no need to recalculate
        }

        // Apply a longer cooldown after repeated failures
        long effectiveCooldown = REROUTE_COOLDOWN_MS;
        if (consecutiveFailures >= MAX_FAILURES_BEFORE_BACKOFF) {
            effectiveCooldown = REROUTE_BACKOFF_COOLDOWN_MS;
        }

        // Throttle concurrent/frequent recalculations
        if (System.currentTimeMillis() - lastRerouteTime < effectiveCooldown) {
            return;
        }

        // Check if already working
        if (working) {
            // Cancel the previous routing before starting new one
            cancelCurrentRouting();
        }

        working = true;
        lastRerouteTime = System.currentTimeMillis();

        // Runs on a background thread; the fields written inside are also read by callers on other
        // threads.
        mapInstance.runInBackgroundSlowMulti(() -> {
            try {
                currentRoutingThread = Thread.currentThread();
                // Set before any check, so even an attempt that fails or returns early changes the
                // route areWeBackOnRoute watches.
                ReRoutingOriginalRoute = newPoint.getGpxRoute();

                String recalcFolderPath = mapInstance.getStorageDir() + "/User/GPX/Recalc/";
                File folder = new File(recalcFolderPath);

                if (!folder.exists()) {
                    folder.mkdirs();
                }

                List<GeoPoint> routePoints = newPoint.getGpxRoute().getTrackPoints();
                if (routePoints == null || routePoints.isEmpty()) {
                    return;
                }

                // Start from where the user got off track and find a point ~TARGET_REROUTE_DISTANCE ahead
                int startIdx = newPoint.getPointIndex();

                int[] targetIdxHolder = new int[1];
                GeoPoint targetPoint = findTargetPointByDistance(routePoints, startIdx, TARGET_REROUTE_DISTANCE, targetIdxHolder);
                // Recorded before the location check, so the watched section moves even when no
                // reroute is built.
                rerouteStartIdx = startIdx;
                rerouteTargetIdx = targetIdxHolder[0];

                // A target point and the user's location are both needed
                if (targetPoint == null || mapInstance.location == null) {
                    return;
                }

                // Build the reroute from user's current position to the target point
                List<GeoPoint> pointsToRoute = new ArrayList<>();
                double startLat = mapInstance.location.getLatitude();
                double startLon = mapInstance.location.getLongitude();
                pointsToRoute.add(new GeoPoint(startLat, startLon)); // User's current location
                pointsToRoute.add(targetPoint); // Target point on route

                List<Section> sections = new ArrayList<>();
                Section section = new Section(mapInstance, "ReRouted Section");
                sections.add(section);

                Point startPoint = new Point(mapInstance, section, null, null, null, "", new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
                Point endPoint = new Point(mapInstance, section, null, null, null, "", targetPoint);

                RoutedPart part = new RoutedPart(mapInstance, section, startPoint, endPoint, 3, RoutedPart.routingProfiles.not_set);
                ProfileParameters.ProfileConfig routeProfile = ProfileParameters.parseProfileString(newPoint.getGpxRoute().getProfile());
                part.setRoutingProfile(routeProfile);
                section.getRoutedParts().add(part);

                File newGpxFile = new File(recalcFolderPath + "ReroutedSection.gpx");

                // Generate the GPX file for the re-routed section
                if (GpxGenerator.generateFileRoutes(newGpxFile, sections, null, true, routeProfile)) {
                    mapInstance.getGpxManager().deleteGpxByFileName(mapInstance.getStorageDir() + "/User/GPX/Recalc/ReroutedSection.gpx");
                    currentRoutingThread = Thread.currentThread();
                    mapInstance.getGpxManager().loadGpx(newGpxFile, GpxFile.gpxType.userFile, false, true);
                    lastPoint = newPoint;
                    // Success resets the failure count. A generation failure or an exception adds
                    // one, and the third in a row switches to the 30 s cooldown.
                    consecutiveFailures = 0;
                } else {
                    Log.e(TAG, "Failed to generate reroute GPX file");
                    consecutiveFailures++;
                }
            } catch (Exception e) {
                Log.e(TAG, "Reroute calculation error: " + e.getMessage(), e);
                consecutiveFailures++;
            } finally {
                working = false;
                // Restarting the cooldown here counts it from the end of the attempt, not its
                // start.
                lastRerouteTime = System.currentTimeMillis();
                currentRoutingThread = null;
            }
        });
    }
}
