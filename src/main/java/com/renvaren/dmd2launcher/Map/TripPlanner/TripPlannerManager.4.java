package com.renvaren.dmd2launcher.Map.TripPlanner;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Dialogs.types.auto_planner;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Point;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.RoutedPart;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Section;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import java.util.ArrayList;
import java.util.List;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.PolygonDrawable;
import org.oscim.layers.vector.geometries.Style;

/**
 * Drives the trip planner UI on the map: quick mode, the add-point choice and the auto-planner
 * dialog, with its saved settings and radius overlay.
 */
public class TripPlannerManager {

    private final MapInstance mapInstance;

    private List<Section> sections;

    private boolean suppressUndoRecording = false;

    private ConstraintLayout center_center;
    private ConstraintLayout center_right;
    private ConstraintLayout auto_undo;
    private ConstraintLayout bottom;
    private ConstraintLayout quick_mode_container;
    private ConstraintLayout buttons_right_container;
    private ConstraintLayout save_profile_button;
    private ConstraintLayout right_panel_button_search;
    private ConstraintLayout right_panel_button_profile;
    private ConstraintLayout right_panel_button_recommend;

    private TextView save_profile_button_text;
    private TextView instructionText;
    private ConstraintLayout instructions_container;

    private DMDDialog addPointDialog = null;
    private DMDDialog autoPlannerDialog = null;
    private double autoPlanRadiusMeters = 0.0;
    private GeoPoint autoPlanRadiusCenter = null;
    private GeoPoint autoPlanDialogAppendCenter = null;
    private GeoPoint autoPlanDialogPointsCenter = null;
    private GeoPoint autoPlanDialogFirstPoint = null;
    private org.oscim.layers.vector.VectorLayer autoPlanRadiusLayer = null;


    public boolean quickMode = false;
    private boolean avoidTolls = false;
    private boolean avoidMotorways = false;

    public RoutedPart selectedPart = null;

    private void initPointsAndAnimate(List<GeoPoint> geoPoints) {
        if (geoPoints != null) {
            // The flag stays raised while every point is replayed through screenLongPress, and the
            // finally block lowers it again even if a replay throws. Without the finally, a single
            // failure would leave undo recording suppressed for the rest of the session.
            suppressUndoRecording = true;
            try {
                for (GeoPoint g : geoPoints) {
                    screenLongPress(g);
                }
                // A single point is only placed. Quick mode, and the bounding box it needs, start
                // only with two or more points.
                if (geoPoints.size() > 1) {
                    if (auto_undo != null) auto_undo.setVisibility(View.GONE);
                    center_center.setVisibility(View.INVISIBLE);
                    // In portrait, the center panel is removed entirely and the spacer weights of
                    // 1 to 98 push the profile selection up. In landscape it stays INVISIBLE and
                    // keeps its space.
                    if (!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        center_center.setVisibility(View.GONE);
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(center_right);
                        constraintSet.setVerticalWeight(R.id.profile_selection_top_space, 1);
                        constraintSet.setVerticalWeight(R.id.profile_selection_bottom_space, 98);
                        constraintSet.applyTo(center_right);
                    }
                    instructionText.setText("Select profile and go or enter full planner!");
                    Animate.viewPulse2(instructions_container);
                    bottom.setVisibility(View.INVISIBLE);
                    quick_mode_container.setVisibility(View.VISIBLE);
                    buttons_right_container.setVisibility(View.INVISIBLE);
                    save_profile_button_text.setText("Go!");
                    save_profile_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_green_border);
                    showRoutingProfile();
                    // The selected part is taken only when the first section already has a routed
                    // part. Otherwise the previous value is kept.
                    if (sections != null && !sections.isEmpty() && !sections.get(0).getRoutedParts().isEmpty()) {
                        selectedPart = sections.get(0).getRoutedParts().get(0);
                    }
                    quickMode = true;

                    BoundingBox boundingBox = new BoundingBox(geoPoints);
                    mapInstance.getMapAnimator().animateToBoundingBoxAndPause(boundingBox, false, true);
                }
            } finally {
                // This must run on every exit path, including an exception from the map animator
                // or the UI calls above.
                suppressUndoRecording = false;
            }
        }
    }

    public void addNewPlannerPoint(GeoPoint geoPoint, String prefilledName) {
        if (right_panel_button_search != null && right_panel_button_search.getVisibility() != View.VISIBLE) {
            Animate.viewSlideInRightCallback(right_panel_button_search);
        }

        if (addPointDialog != null) {
            addPointDialog.close();
            addPointDialog = null;
        }

        // With no sections yet there is nothing to insert between, so the point is added directly
        // and no dialog is shown.
        if (sections == null || sections.isEmpty()) {
            screenLongPress(geoPoint);
            return;
        }

        dialogOutput result = button -> {
            if (addPointDialog != null) {
                addPointDialog.close();
                addPointDialog = null;
            }
            // These labels must match the button texts passed below exactly. Any other result,
            // such as a dismissal, does nothing.
            if (button.equals("End")) {
                screenLongPress(geoPoint);
            } else if (button.equals("Tap Line")) {
                enableTapLineMode(geoPoint);
            } else if (button.equals("Automatic")) {
                insertPointAutomatic(geoPoint);
            }
        };

        // With no name, the dialog shows an empty message.
        String msg = prefilledName != null ? prefilledName + "\nWhere do you want to add this point?" : "";

        addPointDialog = mapInstance.getUiManager().getDialogManager().threeButtonDialog(
                result,
                null,
                "Add Point",
                msg,
                "End",
                "Tap Line",
                "Automatic",
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_map_button_trip_planner),
                true
        );

    }

    private void captureAutoPlanDialogSnapshot() {
        // All three values are cleared first, so a plan with no usable points never shows values
        // left over from an earlier dialog.
        autoPlanDialogAppendCenter = null;
        autoPlanDialogPointsCenter = null;
        autoPlanDialogFirstPoint = null;

        Section plannerSection = resolveAutoPlannerSection();
        if (plannerSection != null && plannerSection.getPoints() != null && !plannerSection.getPoints().isEmpty()) {
            Point firstPoint = plannerSection.getPoints().get(0);
            if (firstPoint != null && firstPoint.getLocation() != null) {
                autoPlanDialogFirstPoint = firstPoint.getLocation();
            }
            Point p = plannerSection.getPoints().get(plannerSection.getPoints().size() - 1);
            if (p != null && p.getLocation() != null) {
                autoPlanDialogAppendCenter = p.getLocation();
            }
        }

        // The center is the plain average of latitudes and longitudes. For example, (10, 20) and
        // (12, 24) give (11, 22). Points with null entries are skipped.
        double sumLat = 0.0;
        double sumLon = 0.0;
        int count = 0;
        if (plannerSection != null && plannerSection.getPoints() != null) {
            for (Point point : plannerSection.getPoints()) {
                if (point == null || point.getLocation() == null) continue;
                GeoPoint location = point.getLocation();
                sumLat += location.getLatitude();
                sumLon += location.getLongitude();
                count++;
            }
        }
        // Falls back to the points of all sections only when the planner section has no usable
        // point.
        if (count == 0 && sections != null && !sections.isEmpty()) {
            for (Section section : sections) {
                if (section == null || section.getPoints() == null) continue;
                for (Point point : section.getPoints()) {
                    if (point == null || point.getLocation() == null) continue;
                    GeoPoint location = point.getLocation();
                    sumLat += location.getLatitude();
                    sumLon += location.getLongitude();
                    count++;
                }
            }
        }
        // If no point has a location, the center stays null.
        if (count > 0) {
            autoPlanDialogPointsCenter = new GeoPoint(sumLat / count, sumLon / count);
        }
    }

    private void updateAutoPlanRadiusOverlay() {
        if (mapInstance == null) {
            autoPlanRadiusLayer = null;
            return;
        }
        // The radius and center are read inside the posted runnable, so it draws whatever values
        // are current when it runs, not when it was posted.
        mapInstance.getMainThreadHandler().post(() -> {
            if (mapInstance.getSourceManager() == null) {
                autoPlanRadiusLayer = null;
                return;
            }
            if (autoPlanRadiusLayer != null) {
                try {
                    mapInstance.getSourceManager().removeLayer(autoPlanRadiusLayer);
                } catch (Exception ignored) {
                }
                autoPlanRadiusLayer = null;
            }

            double radiusMeters = autoPlanRadiusMeters;
            GeoPoint radiusCenter = autoPlanRadiusCenter;
            // A radius of zero or less, or a null center, leaves the map with no overlay. The old
            // layer has already been removed at this point.
            if (radiusMeters <= 0.0 || radiusCenter == null) {
                return;
            }

            List<GeoPoint> ring = buildAutoPlanRadiusCirclePoints(radiusCenter, radiusMeters, 72);
            if (ring.isEmpty() || mapInstance.getMapView() == null) {
                return;
            }

            org.oscim.layers.vector.VectorLayer layer = new org.oscim.layers.vector.VectorLayer(mapInstance.getMapView().map());
            // The fill is barely visible (alpha 0.08) under an opaque blue 2 px outline.
            PolygonDrawable polygonDrawable = new PolygonDrawable(
                    ring,
                    Style.builder()
                            .fillAlpha(0.08f)
                            .fillColor(0xFF0000FF)
                            .strokeColor(0xFF0000FF)
                            .strokeWidth(2.0f)
                            .build()
            );
            layer.add(polygonDrawable);
            // The field is set before addLayer, so the layer is still tracked and removed on the
            // next update even if adding it throws.
            autoPlanRadiusLayer = layer;
            try {
                mapInstance.getSourceManager().addLayer(layer);
            } catch (Exception ignored) {
            }
        });
    }

    private List<GeoPoint> buildAutoPlanRadiusCirclePoints(GeoPoint center, double radiusMeters, int points) {
        List<GeoPoint> output = new ArrayList<>();
        if (center == null || radiusMeters <= 0.0) {
            return output;
        }
        // Uses at least 12 vertices. With 72 the step is 5°. Null results are skipped, so the ring
        // can have fewer points.
        int safePoints = Math.max(12, points);
        double step = 360.0 / safePoints;
        for (int i = 0; i < safePoints; i++) {
            GeoPoint p = computePointByBearing(center, i * step, radiusMeters);
            if (p != null) {
                output.add(p);
            }
        }
        return output;
    }

    private void showAutoPlannerDialog() {
        // The snapshot is taken before the defaults and the dialog are built.
        captureAutoPlanDialogSnapshot();
        if (autoPlannerDialog != null) {
            autoPlannerDialog.close();
            autoPlannerDialog = null;
        }

        auto_planner.AutoPlanConfig defaults = buildAutoPlannerDefaults();
        String buttonStart = mapInstance.getContext().getString(R.string.trip_planner_auto_apply);
        String buttonCancel = mapInstance.getContext().getString(R.string.trip_planner_auto_cancel);
        autoPlannerDialog = mapInstance.getUiManager().getDialogManager().autoPlannerDialog(
                new auto_planner.AutoPlannerOutput() {
                    @Override
                    public void pressedButton(String button, auto_planner.AutoPlanConfig config) {
                        // Apply is detected by comparing against the same localized string passed
                        // as the start button. Any other label, such as cancel, still saves the
                        // config but does not plan.
                        boolean applyRequested = button != null && button.equals(buttonStart);
                        closeAutoPlannerDialogThen(() -> {
                            saveAutoPlannerConfig(config);
                            if (applyRequested) {
                                startAutoPlanning(config);
                            }
                        });
                        // The spinner appears at once, while startAutoPlanning only runs after the
                        // delayed callback.
                        if (applyRequested) {
                            setAutoPlanSpinnerVisible(true);
                        }
                    }

                    @Override
                    public void changeProfileRequested(auto_planner.AutoPlanConfig config) {
                        closeAutoPlannerDialogThen(() -> {
                            saveAutoPlannerConfig(config);
                            // A visible profile button slides out first, and the profile view
                            // opens only when that animation calls back.
                            if (right_panel_button_profile != null && right_panel_button_profile.getVisibility() == View.VISIBLE) {
                                Animate.viewSlideOutRightCallback(right_panel_button_profile, () -> showRoutingProfile());
                            } else {
                                showRoutingProfile();
                            }
                        });
                    }

                    @Override
                    public void changePoiRequested(auto_planner.AutoPlanConfig config) {
                        closeAutoPlannerDialogThen(() -> {
                            saveAutoPlannerConfig(config);
                            if (right_panel_button_recommend != null && right_panel_button_recommend.getVisibility() == View.VISIBLE) {
                                Animate.viewSlideOutRightCallback(right_panel_button_recommend, () -> showPOIfavorite());
                            } else {
                                showPOIfavorite();
                            }
                        });
                    }
                },
                mapInstance.getContext().getString(R.string.trip_planner_auto_dialog_title),
                "",
                buttonStart,
                buttonCancel,
                defaults,
                true
        );
    }

    private void closeAutoPlannerDialogThen(Runnable runnable) {
        if (autoPlannerDialog != null) {
            autoPlannerDialog.close();
            autoPlannerDialog = null;
        }
        if (runnable != null && mapInstance != null) {
            // The runnable always runs 170 ms after the dialog is closed, never inline. If
            // mapInstance is null, it is dropped silently.
            mapInstance.getMainThreadHandler().postDelayed(runnable, 170);
        }
    }

    private auto_planner.AutoPlanConfig buildAutoPlannerDefaults() {
        // Rounds the current route time up to whole hours, with at least 1 hour. For example, 5400
        // s gives 1.5 and becomes 2.
        int defaultHours = clampHours(Math.max(1, (int) Math.ceil(getTotalTimeSeconds() / 3600.0)));
        int defaultPreference = resolveDefaultAutoPlanPreference();
        auto_planner.ApplyMode defaultApplyMode = hasAnyPlannerPoints()
                ? auto_planner.ApplyMode.APPEND
                : auto_planner.ApplyMode.USE_POINTS;
        auto_planner.AutoPlanConfig defaults = new auto_planner.AutoPlanConfig(
                defaultHours,
                false,
                0,
                defaultPreference,
                defaultApplyMode,
                avoidTolls,
                avoidMotorways,
                0,
                -1
        );

        SharedPreferences preferences = mapInstance.getPreferencesManagerMap().getMapPreferences();
        // The time-hours key marks that a whole config has been saved, so every stored field is
        // used only when it exists. Otherwise the computed defaults are returned untouched, even
        // if some other keys are present.
        if (preferences == null || !preferences.contains("trip_planner_auto_time_hours")) {
            return defaults;
        }

        int timeHours = clampHours(preferences.getInt("trip_planner_auto_time_hours", defaults.getTimeHours()));
        boolean loop = preferences.getBoolean("trip_planner_auto_loop", defaults.isLoop());
        int fuelIntervalKm = clampInt(preferences.getInt("trip_planner_auto_fuel_km", defaults.getFuelIntervalKm()), 0, 800);
        int preference = normalizeAutoPlanPreference(preferences.getInt("trip_planner_auto_road_pref", defaults.getRoadOffroadPreference()));
        // Loop plans allow a radius of at most 300 km, others 600 km. saveAutoPlannerConfig uses
        // the same limits.
        int maxRadiusKmForLoopState = loop ? 300 : 600;
        int pointRadiusKm = clampInt(preferences.getInt("trip_planner_auto_radius_km", defaults.getPointRadiusKm()), 0, maxRadiusKmForLoopState);
        // A missing flag reads as false and is passed on as such. Saving always writes true, so
        // any config saved from here is read back as degrees.
        boolean storedDirectionIndexIsDegrees = preferences.getBoolean("trip_planner_auto_direction_is_degrees", false);
        int directionIndex = resolveAutoPlanDirectionIndex(
                preferences.getInt("trip_planner_auto_direction_index", defaults.getDirectionIndex()),
                storedDirectionIndexIsDegrees
        );
        boolean avoidPreferenceTolls = preferences.getBoolean("trip_planner_auto_avoid_tolls", defaults.isAvoidTolls());
        boolean avoidPreferenceMotorways = preferences.getBoolean("trip_planner_auto_avoid_motorways", defaults.isAvoidMotorways());
        boolean considerTown = preferences.getBoolean("trip_planner_auto_consider_town", defaults.isConsiderTown());
        boolean considerForest = preferences.getBoolean("trip_planner_auto_consider_forest", defaults.isConsiderForest());
        boolean considerRiver = preferences.getBoolean("trip_planner_auto_consider_river", defaults.isConsiderRiver());
        boolean considerNoise = preferences.getBoolean("trip_planner_auto_consider_noise", defaults.isConsiderNoise());
        boolean considerTraffic = preferences.getBoolean("trip_planner_auto_consider_traffic", defaults.isConsiderTraffic());
        boolean avoidPrimary = preferences.getBoolean("trip_planner_auto_avoid_primary", defaults.isAvoidPrimary());
        boolean avoidSecondary = preferences.getBoolean("trip_planner_auto_avoid_secondary", defaults.isAvoidSecondary());
        boolean avoidTertiary = preferences.getBoolean("trip_planner_auto_avoid_tertiary", defaults.isAvoidTertiary());
        boolean avoidUrban = preferences.getBoolean("trip_planner_auto_avoid_urban", defaults.isAvoidUrban());
        auto_planner.ApplyMode applyMode = parseAutoPlanApplyMode(
                preferences.getString("trip_planner_auto_apply_mode", null),
                defaults.getApplyMode()
        );
        // APPEND needs an existing point to append to, so a stored APPEND falls back to USE_POINTS
        // on an empty plan. The defaults apply the same rule.
        if (!hasAnyPlannerPoints() && applyMode == auto_planner.ApplyMode.APPEND) {
            applyMode = auto_planner.ApplyMode.USE_POINTS;
        }
        return new auto_planner.AutoPlanConfig(
                timeHours,
                loop,
                fuelIntervalKm,
                preference,
                applyMode,
                avoidPreferenceTolls,
                avoidPreferenceMotorways,
                pointRadiusKm,
                directionIndex,
                considerTown,
                considerForest,
                considerRiver,
                considerNoise,
                considerTraffic,
                avoidPrimary,
                avoidSecondary,
                avoidTertiary,
                avoidUrban
        );
    }

    private void saveAutoPlannerConfig(auto_planner.AutoPlanConfig config) {
        if (config == null || mapInstance == null || mapInstance.getPreferencesManagerMap() == null) {
            return;
        }
        SharedPreferences preferences = mapInstance.getPreferencesManagerMap().getMapPreferences();
        if (preferences == null) {
            return;
        }
        // A null mode is stored as USE_POINTS, so the saved string always parses back to a valid
        // constant.
        auto_planner.ApplyMode safeMode = config.getApplyMode() != null ? config.getApplyMode() : auto_planner.ApplyMode.USE_POINTS;
        // Clamps match those applied when loading, so stored values are already in range. apply()
        // writes asynchronously.
        preferences.edit()
                .putInt("trip_planner_auto_time_hours", clampHours(config.getTimeHours()))
                .putBoolean("trip_planner_auto_loop", config.isLoop())
                .putInt("trip_planner_auto_fuel_km", clampInt(config.getFuelIntervalKm(), 0, 800))
                .putInt("trip_planner_auto_road_pref", clampAutoPlanPreference(config.getRoadOffroadPreference()))
                .putString("trip_planner_auto_apply_mode", safeMode.name())
                .putBoolean("trip_planner_auto_avoid_tolls", config.isAvoidTolls())
                .putBoolean("trip_planner_auto_avoid_motorways", config.isAvoidMotorways())
                .putInt("trip_planner_auto_radius_km", clampInt(config.getPointRadiusKm(), 0, config.isLoop() ? 300 : 600))
                .putInt("trip_planner_auto_direction_index", normalizeAutoPlanDirectionIndex(config.getDirectionIndex()))
                .putBoolean("trip_planner_auto_direction_is_degrees", true)
                .putBoolean("trip_planner_auto_consider_town", config.isConsiderTown())
                .putBoolean("trip_planner_auto_consider_forest", config.isConsiderForest())
                .putBoolean("trip_planner_auto_consider_river", config.isConsiderRiver())
                .putBoolean("trip_planner_auto_consider_noise", config.isConsiderNoise())
                .putBoolean("trip_planner_auto_consider_traffic", config.isConsiderTraffic())
                .putBoolean("trip_planner_auto_avoid_primary", config.isAvoidPrimary())
                .putBoolean("trip_planner_auto_avoid_secondary", config.isAvoidSecondary())
                .putBoolean("trip_planner_auto_avoid_tertiary", config.isAvoidTertiary())
                .putBoolean("trip_planner_auto_avoid_urban", config.isAvoidUrban())
                .apply();
    }

    private auto_planner.ApplyMode parseAutoPlanApplyMode(String raw, auto_planner.ApplyMode fallback) {
        if (raw == null || raw.trim().isEmpty()) {
            return fallback;
        }
        try {
            // valueOf needs the exact enum name, which is what name() writes when saving. Unknown
            // or mistyped values fall back instead of throwing.
            return auto_planner.ApplyMode.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

}
