package com.renvaren.dmd2launcher.Map.TripPlanner;

import android.util.Log;
import android.view.View;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;
import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs.WaypointTypes;
import com.renvaren.dmd2launcher.Map.MapControls;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Point;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.RoutedPart;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Section;
import com.renvaren.dmd2launcher.R;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Set;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;

/**
 * Drives the trip planner: the panel's views and state, plus the auto-planning run that adds
 * generated points one at a time, retries failed legs and keeps points inside the downloaded map
 * bounds.
 */
public class TripPlannerManager {

    private ConstraintLayout auto_undo;
    private ConstraintLayout bottom;
    private ConstraintLayout buttons_right_container;
    private ConstraintLayout center_center;
    private ConstraintLayout center_right;
    private View inflatedView;
    private POIfavAdapter poIfavAdapter;
    private RecyclerView poi_fav_list;
    private ConstraintLayout point_options_buttons;
    private ConstraintLayout quick_mode_container;
    private ConstraintLayout save_profile_button;
    private TextView save_profile_button_text;
    private List<Section> sections;
    private WaypointTypes selectedWaypointType;
    private TripAutoPOI tripAutoPOI;
    private WaypointIconsAdapter waypointIconsAdapter;
    private RecyclerView waypoint_icon_list;
    private WaypointsManager waypointsManager;
    private boolean state = false;
    private GpxFile editFile = null;
    public MapControls.followLocationState previousFollow = null;
    public boolean active = false;
    private DMDDialog autoPlannerDialog = null;
    private boolean autoPlanningInProgress = false;
    private List<BoundingBox> autoPlanMapBounds = null;
    private BoundingBox autoPlanActiveBounds = null;
    private boolean autoPlanAddingPoints = false;
    private int autoPlanRetriesRemaining = 0;
    private int autoPlanRetryAttempt = 0;
    private double autoPlanBaseDistanceMeters = 0;
    private float autoPlanBaseBearing = 0;
    /**
     * NaN means no preferred bearing is set; stopAutoPlanning puts it back to NaN.
     */
    private float autoPlanPreferredBearing = Float.NaN;
    private double autoPlanRadiusMeters = 0;
    private GeoPoint autoPlanRadiusCenter = null;
    private ArrayDeque<AutoPlanQueueItem> autoPlanQueue = null;
    private Section autoPlanQueueSection = null;
    private Runnable autoPlanOnComplete = null;
    private Runnable autoPlanAddNext = null;
    private boolean autoPlanQueueRunning = false;
    private int autoPlanFuelIntervalKm = 0;
    public boolean quickMode = false;
    public boolean isCalculating = false;
    private int profileSelectionTop = 1;
    private boolean avoidTolls = false;
    private boolean avoidMotorways = false;
    private int offMode = 1;
    private Section activeSection = null;
    private int pointOptionMode = 0;
    private int tools_mode = 1;
    private Point selectedPoint = null;
    public RoutedPart selectedPart = null;
    private final MapInstance mapInstance;

    /**
     * One pending auto-plan point and the routing profile its leg is added with.
     */
    private static class AutoPlanQueueItem {
        final GeoPoint point;
        final RoutedPart.routingProfiles profile;

        AutoPlanQueueItem(GeoPoint point, RoutedPart.routingProfiles profile) {
            this.point = point;
            this.profile = profile;
        }
    }

    private boolean isDisallowedAutoPlanHighway(String highway) {
        if (highway == null) {
            return false;
        }
        // A null tag is allowed. A value that starts with ';' is not split. For "footway;path",
        // "footway" is the value checked.
        String value = highway.trim().toLowerCase();
        // Only the first entry of a ';'-separated tag value is checked
        int separator = value.indexOf(';');
        if (separator > 0) {
            value = value.substring(0, separator).trim();
        }
        return value.equals("bridleway") || value.equals("footpath") || value.equals("footway") || value.equals("path");
    }

    /**
     * Each value is also allowed with a "_link" suffix: "primary" adds "primary" and
     * "primary_link". Null and empty values are skipped.
     */
    private void addHighways(Set<String> allowed, String... values) {
        if (allowed == null || values == null) {
            return;
        }
        for (String value : values) {
            if (value == null || value.isEmpty()) {
                continue;
            }
            allowed.add(value);
            if (!value.endsWith("_link")) {
                allowed.add(value + "_link");
            }
        }
    }

    /**
     * Applies the profile to one part per 250 ms tick and waits while a calculation is running.
     * Parts already on the profile are skipped but still use a tick. An empty list runs onComplete
     * at once.
     */
    private void enqueueProfileUpdates(List<RoutedPart> parts, RoutedPart.routingProfiles profile, Runnable onComplete) {
        if (parts == null || parts.isEmpty()) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }

        android.util.Log.v("TripPlannerAuto", "Queue profile updates: count=" + parts.size() + " profile=" + profile);
        ArrayDeque<RoutedPart> queue = new ArrayDeque<>(parts);
        Runnable updater = new Runnable() {
            @Override
            public void run() {
                if (queue.isEmpty()) {
                    android.util.Log.v("TripPlannerAuto", "Profile update queue complete.");
                    if (onComplete != null) {
                        onComplete.run();
                    }
                    return;
                }
                if (isCalculating) {
                    mapInstance.getMainThreadHandler().postDelayed(this, 250);
                    return;
                }
                RoutedPart part = queue.pollFirst();
                if (part != null && part.getProfile() != profile) {
                    android.util.Log.v("TripPlannerAuto", "Profile update: start=" + formatPoint(part.getStartPoint() != null ? part.getStartPoint().getLocation() : null)
                            + " end=" + formatPoint(part.getEndPoint() != null ? part.getEndPoint().getLocation() : null)
                            + " mode=" + part.getMode()
                            + " from=" + part.getProfile()
                            + " to=" + profile);
                    part.setProfile(profile);
                }
                mapInstance.getMainThreadHandler().postDelayed(this, 250);
            }
        };
        mapInstance.getMainThreadHandler().post(updater);
    }

    /**
     * Replaces any earlier queue and its callback. The runner ends by itself once auto-planning is
     * stopped.
     */
    private void enqueueAutoPoints(Section section, List<AutoPlanQueueItem> points, Runnable onComplete) {
        if (section == null || points == null || points.isEmpty()) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }

        android.util.Log.v("TripPlannerAuto", "Enqueue auto points: count=" + points.size());
        autoPlanQueue = new ArrayDeque<>(points);
        autoPlanQueueSection = section;
        autoPlanOnComplete = onComplete;
        autoPlanAddingPoints = true;
        autoPlanQueueRunning = true;

        autoPlanAddNext = new Runnable() {
            @Override
            public void run() {
                if (!autoPlanningInProgress || autoPlanQueue == null || autoPlanQueueSection == null) {
                    finishAutoPlanQueue();
                    return;
                }
                if (autoPlanQueue.isEmpty()) {
                    // When the queue is empty, it waits for the last route to finish. Until then
                    // autoPlanAddingPoints stays set, so a failure on the last leg can still queue
                    // a retry.
                    if (isCalculating) {
                        mapInstance.getMainThreadHandler().postDelayed(this, 250);
                        return;
                    }
                    android.util.Log.v("TripPlannerAuto", "Auto point queue complete.");
                    finishAutoPlanQueue();
                    return;
                }
                if (isCalculating) {
                    mapInstance.getMainThreadHandler().postDelayed(this, 250);
                    return;
                }
                AutoPlanQueueItem item = autoPlanQueue.pollFirst();
                if (item != null && item.point != null) {
                    android.util.Log.v("TripPlannerAuto", "Add auto point: " + formatPoint(item.point) + " remaining=" + autoPlanQueue.size());
                    autoPlanQueueSection.addPoint(item.point, 1, item.profile);
                    autoPlanQueueSection.setPointsVisible(true);
                }
                mapInstance.getMainThreadHandler().postDelayed(this, 250);
            }
        };

        mapInstance.getMainThreadHandler().post(autoPlanAddNext);
    }

    private int getTotalTimeSeconds() {
        if (sections == null || sections.isEmpty()) {
            return 0;
        }
        int total = 0;
        for (Section section : sections) {
            total += section.getTime();
        }
        return total;
    }

    private int clampHours(int hours) {
        // Hours are kept in 1..8.
        return Math.max(1, Math.min(8, hours));
    }

    private int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private String formatPoint(GeoPoint point) {
        if (point == null) {
            return "null";
        }
        return point.getLatitude() + "," + point.getLongitude();
    }

    private boolean isSameLocation(GeoPoint left, GeoPoint right) {
        // Points under 1 m apart count as the same. A null point never matches.
        return left != null && right != null && left.sphericalDistance(right) < 1.0;
    }

    private void finishAutoPlanQueue() {
        autoPlanQueueRunning = false;
        autoPlanAddingPoints = false;
        if (autoPlanQueue != null) {
            autoPlanQueue.clear();
        }
        autoPlanQueue = null;
        autoPlanQueueSection = null;
        // With a fuel interval set, the run state is not reset here and onComplete runs with it
        // still in place; otherwise it is reset before onComplete runs.
        boolean handoffToCallback = autoPlanFuelIntervalKm > 0;
        // The queue fields are cleared before onComplete runs, so a callback that starts a new
        // queue is not wiped afterwards.
        Runnable onComplete = autoPlanOnComplete;
        autoPlanOnComplete = null;
        autoPlanAddNext = null;
        if (!handoffToCallback) {
            resetAutoPlanRunState();
        }
        if (onComplete != null) {
            onComplete.run();
        }
    }

    private void stopAutoPlanning() {
        autoPlanningInProgress = false;
        autoPlanRetriesRemaining = 0;
        autoPlanRetryAttempt = 0;
        autoPlanBaseDistanceMeters = 0.0;
        autoPlanBaseBearing = 0;
        autoPlanPreferredBearing = Float.NaN;
        // Zeroed before finishAutoPlanQueue so that a stop always resets the run state instead of
        // handing off to the fuel callback.
        autoPlanFuelIntervalKm = 0;
        finishAutoPlanQueue();
    }

    private GeoPoint buildAutoRetryPoint(GeoPoint origin, double baseDistanceMeters, float baseBearing, int attempt) {
        if (origin == null) {
            return null;
        }
        double distance = baseDistanceMeters > 0.0 ? baseDistanceMeters : autoPlanBaseDistanceMeters;
        if (distance <= 0.0) {
            return null;
        }
        // Each attempt turns the bearing one step further from the failed leg and cycles after
        // seven tries. Shrinking stops at the last factor, and no retry is shorter than 500 m. For
        // a 10 km leg at bearing 0, attempt 0 gives 45° and 8 km, and attempt 9 gives 90° and 2
        // km.
        float[] offsets = new float[]{45, -45, 90, -90, 135, -135, 180};
        float bearing = baseBearing + offsets[attempt % offsets.length];
        double[] shrink = new double[]{0.80, 0.65, 0.50, 0.40, 0.30, 0.25, 0.20};
        double shrinkFactor = shrink[Math.min(attempt, shrink.length - 1)];
        double newDistance = Math.max(500, distance * shrinkFactor);
        GeoPoint candidate = computePointByBearing(origin, bearing, newDistance);
        return clampAutoPlanPoint(origin, candidate);
    }

    /**
     * Returns true when an auto-plan run owns the failure. The recovery runs later on the main
     * thread, so planning may have stopped by then, and the state is checked again there.
     */
    public boolean handleAutoPlanRouteFailure(RoutedPart part, String reason) {
        if (!autoPlanningInProgress || !autoPlanAddingPoints) {
            return false;
        }
        android.util.Log.v("TripPlannerAuto", "Auto plan route failed (" + reason + "), retries left: " + autoPlanRetriesRemaining);
        mapInstance.getMainThreadHandler().post(() -> {
            // Cleared first so the queue runner, which waits while isCalculating is set, can move
            // on.
            setCalculating(false);
            if (!autoPlanningInProgress || !autoPlanAddingPoints) {
                return;
            }
            if (part == null || part.getEndPoint() == null) {
                stopAutoPlanning();
                return;
            }
            Point failedPoint = part.getEndPoint();
            Section section = failedPoint.getSection();
            if (section == null) {
                stopAutoPlanning();
                return;
            }
            GeoPoint previous = part.getStartPoint() != null ? part.getStartPoint().getLocation() : null;
            GeoPoint candidatePoint = failedPoint.getLocation();
            // The failed point is removed before a replacement is looked for, so the section never
            // holds both.
            section.deletePoint(failedPoint);

            GeoPoint retryCandidate = null;
            // Every pass uses up one retry, even when it finds no usable point, so the loop always
            // ends.
            while (retryCandidate == null && autoPlanRetriesRemaining > 0) {
                int attemptIndex = autoPlanRetryAttempt;
                autoPlanRetryAttempt++;
                autoPlanRetriesRemaining--;
                double remainingDistance = autoPlanBaseDistanceMeters;
                float remainingBearing = autoPlanBaseBearing;
                // Retries aim from the leg's start along the failed leg's own length and bearing.
                // The base values are used only when either end is missing.
                if (previous != null && candidatePoint != null) {
                    remainingDistance = previous.sphericalDistance(candidatePoint);
                    remainingBearing = (float) previous.bearingTo(candidatePoint);
                }
                GeoPoint retryPoint = buildAutoRetryPoint(previous, remainingDistance, remainingBearing, attemptIndex);
                retryCandidate = resolveAutoPlanPoint(retryPoint, part.getProfile());
            }

            if (retryCandidate == null) {
                android.util.Log.v("TripPlannerAuto", "Auto plan retries exhausted, stopping.");
                stopAutoPlanning();
                return;
            }

            if (autoPlanQueue == null) {
                autoPlanQueue = new ArrayDeque<>();
            }
            // Put at the front so the replacement is added before any points still waiting in the
            // queue.
            autoPlanQueue.addFirst(new AutoPlanQueueItem(retryCandidate, part.getProfile()));
            if (!autoPlanQueueRunning && autoPlanAddNext != null) {
                autoPlanQueueRunning = true;
                mapInstance.getMainThreadHandler().post(autoPlanAddNext);
            }
        });
        return true;
    }

    public void handleAutoPlanRouteSuccess(RoutedPart part, List<GeoPoint> pathPoints) {
        if (!autoPlanningInProgress || !autoPlanAddingPoints) {
            return;
        }
        if (pathPoints == null || pathPoints.isEmpty()) {
            return;
        }
        // Stops at the first path point outside the downloaded maps and treats the whole leg as
        // failed.
        for (GeoPoint point : pathPoints) {
            if (point == null) {
                continue;
            }
            if (!isInsideDownloadedMapBounds(point)) {
                android.util.Log.v("TripPlannerAuto", "Auto plan route left downloaded maps, resetting point.");
                handleAutoPlanRouteFailure(part, "route_out_of_bounds");
                return;
            }
        }
    }

    private boolean isInsideDownloadedMapBounds(GeoPoint point) {
        // With no bounds loaded every point counts as outside, so a successful route would then
        // always be handled as a failure.
        if (point == null || autoPlanMapBounds == null || autoPlanMapBounds.isEmpty()) {
            return false;
        }
        for (BoundingBox bounds : autoPlanMapBounds) {
            if (bounds != null && bounds.contains(point)) {
                return true;
            }
        }
        return false;
    }

    private boolean isInsideAutoPlanBounds(GeoPoint point) {
        if (point == null) {
            return false;
        }
        if (autoPlanActiveBounds != null) {
            return autoPlanActiveBounds.contains(point);
        }
        return isInsideDownloadedMapBounds(point);
    }

    private boolean isInsideAutoPlanRadius(GeoPoint point) {
        if (point == null) {
            return false;
        }
        // A radius of zero or less, or no centre, means no radius limit.
        if (autoPlanRadiusMeters <= 0.0 || autoPlanRadiusCenter == null) {
            return true;
        }
        return autoPlanRadiusCenter.sphericalDistance(point) <= autoPlanRadiusMeters;
    }

    /**
     * Returns null when the point must be dropped. Points already inside a downloaded map are kept
     * as they are. Other points are pulled back toward from, inside the active bounds.
     */
    private GeoPoint clampAutoPlanPoint(GeoPoint from, GeoPoint to) {
        if (from == null || to == null) {
            return to;
        }
        if (autoPlanMapBounds == null || autoPlanMapBounds.isEmpty()) {
            return to;
        }
        if (isInsideDownloadedMapBounds(to)) {
            return to;
        }
        if (autoPlanActiveBounds == null) {
            android.util.Log.v("TripPlannerAuto", "Auto plan bounds missing, dropping point.");
            return null;
        }
        if (!autoPlanActiveBounds.contains(from)) {
            android.util.Log.v("TripPlannerAuto", "Auto plan origin outside bounds, skipping clamp.");
            return null;
        }
        // Binary search along the segment for the farthest point still inside the active bounds
        double low = 0.0;
        double high = 1.0;
        GeoPoint best = null;
        // Eight halvings locate the edge to 1/256 of the segment, about 39 m on a 10 km segment.
        for (int i = 0; i < 8; i++) {
            double mid = (low + high) / 2.0;
            GeoPoint candidate = interpolateGeoPoint(from, to, mid);
            if (candidate != null && autoPlanActiveBounds.contains(candidate)) {
                best = candidate;
                low = mid;
            } else {
                high = mid;
            }
        }
        if (best == null) {
            android.util.Log.v("TripPlannerAuto", "Auto plan point outside bounds, dropping point.");
            return null;
        }
        // A clamped point under 100 m from the origin would give a uselessly short leg.
        if (from.sphericalDistance(best) < 100.0) {
            android.util.Log.v("TripPlannerAuto", "Auto plan point too close after clamp, dropping point.");
            return null;
        }
        android.util.Log.v("TripPlannerAuto", "Auto plan point clamped to bounds.");
        return best;
    }

    /**
     * Linear in degrees, not along a great circle: t = 0 gives from and t = 1 gives to.
     */
    private GeoPoint interpolateGeoPoint(GeoPoint from, GeoPoint to, double t) {
        if (from == null || to == null) {
            return null;
        }
        double lat = from.getLatitude() + (to.getLatitude() - from.getLatitude()) * t;
        double lon = from.getLongitude() + (to.getLongitude() - from.getLongitude()) * t;
        return new GeoPoint(lat, lon);
    }

    /**
     * Spherical destination formula using the WGS84 equatorial radius. Moving 111,319 m at bearing
     * 90 from 0,0 ends near 0,1.
     */
    private static GeoPoint computePointByBearing(GeoPoint start, double bearingDegrees, double distanceMeters) {
        if (start == null) {
            return null;
        }
        final double EARTH_RADIUS_METERS = 6378137.0;
        double lat1 = Math.toRadians(start.getLatitude());
        double lon1 = Math.toRadians(start.getLongitude());
        double bearing = Math.toRadians(bearingDegrees);
        double angularDistance = distanceMeters / EARTH_RADIUS_METERS;
        double sinLat1 = Math.sin(lat1);
        double cosLat1 = Math.cos(lat1);
        double sinLat2 = sinLat1 * Math.cos(angularDistance) + cosLat1 * Math.sin(angularDistance) * Math.cos(bearing);
        double lat2 = Math.asin(sinLat2);
        double y = Math.sin(bearing) * Math.sin(angularDistance) * cosLat1;
        double x = Math.cos(angularDistance) - sinLat1 * sinLat2;
        double lon2 = lon1 + Math.atan2(y, x);
        // Brings the longitude back into [-π, π) after crossing the antimeridian.
        lon2 = (lon2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI;
        return new GeoPoint(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }

    public void cancelQuickMode() {
        // The space weights are changed only in portrait.
        if (!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
            ConstraintSet c = new ConstraintSet();
            c.clone(center_right);
            c.setVerticalWeight(R.id.profile_selection_top_space,5);
            c.setVerticalWeight(R.id.profile_selection_bottom_space,45);
            c.applyTo(center_right);
        }

        // auto_undo may not exist in every layout.
        if (auto_undo!=null) {auto_undo.setVisibility(View.VISIBLE);}
        center_center.setVisibility(View.VISIBLE);
        buttons_right_container.setVisibility(View.VISIBLE);
        bottom.setVisibility(View.VISIBLE);
        quick_mode_container.setVisibility(View.GONE);
        save_profile_button_text.setText(R.string.close);
        save_profile_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_dark);
        quickMode = false;

        if (selectedPoint != null) {
            if (selectedPoint.getSection() != null) {
                selectedPoint.getSection().resetSelectedPoint();
            }
        }
        if (activeSection != null) {
            activeSection.resetSelectedPoint();
        }
        selectedPoint = null;
        setActiveRoutedPart(null);
        selectedPart = null;
        point_options_buttons.setVisibility(View.INVISIBLE);
        pointOptionMode = 0;
        getTripAutoPOI().dialogApplyPressed();
    }

    public void close() {
        active = false;
        // Auto-planning is stopped before the bounds are cleared, so the queue shuts down while
        // its state is still consistent.
        stopAutoPlanning();
        autoPlanMapBounds = null;
        autoPlanActiveBounds = null;
        if (autoPlannerDialog != null) {
            autoPlannerDialog.close();
            autoPlannerDialog = null;
        }

        editFile = null;
        profileSelectionTop = 1;
        offMode = 1;
        avoidTolls = false;
        avoidMotorways = false;
        tools_mode = 1 ;
        pointOptionMode = 0;
        selectedWaypointType = null;
        if (selectedPoint != null) {selectedPoint.clearPoint(); }
        if (sections != null && !sections.isEmpty()) {
            for (Section section:sections ) {
                section.clearSection();
            }
        }
        if (waypointsManager != null) {
            waypointsManager.clearAll();
            waypointsManager = null;
        }
        if (tripAutoPOI != null) {
            tripAutoPOI.cleanAll();
            tripAutoPOI = null;
        }
        waypoint_icon_list.setAdapter(null);
        waypointIconsAdapter = null;
        poi_fav_list.setAdapter(null);
        poIfavAdapter = null;
        state = false;
        // The view is removed from the container before the reference is dropped at the end.
        if (inflatedView != null) {
            mapInstance.getDialogsContainer().removeView(inflatedView);
        }
        // The map's earlier follow mode is restored only when one was saved.
        if (previousFollow != null) {
            mapInstance.getMapControls().OverWritePreviousFollowState(previousFollow);
            mapInstance.getMapControls().resumeFollowLocationStateOnly();
        }
        if (mapInstance.getPreferencesManagerMap().getShowMapWidgets()) {
            mapInstance.getCallbacksInterface().setWidgetsVisibilityForSettings(false);
        } else {
            mapInstance.getModulesController().getMap().setMaximized();
        }
        mapInstance.getUiManager().setZoomButtonsVisibility(true);
        mapInstance.getCallbacksInterface().setBottomMenuVisible(true);
        sections = null;
        selectedPart = null;
        selectedPoint = null;
        inflatedView = null;
        resetUndoRedo();
    }
}
