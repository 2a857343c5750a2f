package com.renvaren.dmd2launcher.Map.TripPlanner;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxRoute;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxTrack;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs.WaypointTypes;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.RoutePoint;
import com.renvaren.dmd2launcher.Map.MapControls;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Point;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.RoutedPart;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Section;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.WaypointTrip;
import com.renvaren.dmd2launcher.R;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.VectorLayer;

public class TripPlannerManager {

    private static final String AUTO_PLAN_TAG = "TripPlannerAuto";
    private static final double AUTO_PLAN_DISTANCE_SCALE_LOOP = 0.85;
    private static final double AUTO_PLAN_DISTANCE_SCALE_LONG = 0.55;
    private static final double AUTO_PLAN_DISTANCE_SCALE_SHORT = 0.7;
    private static final double AUTO_PLAN_DISTANCE_SCALE_OFFROAD_BIAS = 0.05;
    private static final int AUTO_PLAN_POINT_COUNT_SHORT = 6;
    private static final int AUTO_PLAN_POINT_COUNT_LONG = 12;
    private static final int AUTO_PLAN_POINT_COUNT_MAX = 36;
    /**
     * Shared by every instance because it is static. A value of 1.0 leaves icons at their normal
     * size.
     */
    public static double tripPlannerIconScale = 1.0;
    /**
     * 8 directions split the compass into 45-degree steps. This pairs with the direction index
     * preference, while the is-degrees preference selects a 0 to 359 bearing instead.
     */
    private static final int AUTO_PLAN_LEGACY_DIRECTION_COUNT = 8;
    /**
     * 72 points around the radius circle gives one point every 5 degrees (360 / 72).
     */
    private static final int AUTO_PLAN_RADIUS_CIRCLE_POINTS = 72;
    /**
     * Bearings in degrees run from 0 to 359.
     */
    private static final int AUTO_PLAN_DIRECTION_MAX_DEGREES = 359;
    private static final int AUTO_PLAN_PREF_MIN = 1;
    /**
     * Preference levels are kept within 1 to 5 inclusive.
     */
    private static final int AUTO_PLAN_PREF_MAX = 5;
    private static final int AUTO_PLAN_TIME_TOLERANCE_MIN_SECONDS = 300;
    /**
     * For example, 5% of a two-hour trip is 360 seconds.
     */
    private static final double AUTO_PLAN_TIME_TOLERANCE_RATIO = 0.05;
    private static final int FOCUS_BG = R.drawable.global_button_round_fill_dark;
    private static final int MAX_UNDO_STATES = 30;
    /**
     * Preference keys are stored on the device. Changing a key string orphans values already saved
     * under the old one.
     */
    private static final String PREF_AUTO_PLAN_RADIUS_KM = "trip_planner_auto_radius_km";
    private static final String PREF_AUTO_PLAN_FUEL_KM = "trip_planner_auto_fuel_km";
    private static final String PREF_AUTO_PLAN_TIME_HOURS = "trip_planner_auto_time_hours";
    private static final String PREF_AUTO_PLAN_DIRECTION_INDEX = "trip_planner_auto_direction_index";
    private static final String PREF_AUTO_PLAN_DIRECTION_IS_DEGREES = "trip_planner_auto_direction_is_degrees";
    private static final String PREF_AUTO_PLAN_CONSIDER_TOWN = "trip_planner_auto_consider_town";
    private static final String PREF_AUTO_PLAN_CONSIDER_FOREST = "trip_planner_auto_consider_forest";
    private static final String PREF_AUTO_PLAN_CONSIDER_RIVER = "trip_planner_auto_consider_river";
    private static final String PREF_AUTO_PLAN_CONSIDER_NOISE = "trip_planner_auto_consider_noise";
    private static final String PREF_AUTO_PLAN_CONSIDER_TRAFFIC = "trip_planner_auto_consider_traffic";
    private static final String PREF_AUTO_PLAN_ROAD_PREF = "trip_planner_auto_road_pref";
    private static final String PREF_AUTO_PLAN_AVOID_URBAN = "trip_planner_auto_avoid_urban";
    private static final String PREF_AUTO_PLAN_AVOID_TOLLS = "trip_planner_auto_avoid_tolls";
    private static final String PREF_AUTO_PLAN_AVOID_MOTORWAYS = "trip_planner_auto_avoid_motorways";
    private static final String PREF_AUTO_PLAN_AVOID_PRIMARY = "trip_planner_auto_avoid_primary";
    private static final String PREF_AUTO_PLAN_AVOID_SECONDARY = "trip_planner_auto_avoid_secondary";
    private static final String PREF_AUTO_PLAN_AVOID_TERTIARY = "trip_planner_auto_avoid_tertiary";
    private static final String PREF_AUTO_PLAN_APPLY_MODE = "trip_planner_auto_apply_mode";
    private static final String PREF_PROFILE_SELECTION_TOP = "trip_planner_profile_selection_top";
    private static final String PREF_PROFILE_AVOID_TOLLS = "trip_planner_profile_avoid_tolls";
    private static final String PREF_PROFILE_AVOID_MOTORWAYS = "trip_planner_profile_avoid_motorways";
    private static final String PREF_PROFILE_OFF_MODE = "trip_planner_profile_off_mode";
    private static final String PREF_AUTO_PLAN_LOOP = "trip_planner_auto_loop";
    private static final String PREF_PROFILE_CONSIDER_TOWN = "trip_planner_profile_consider_town";
    private static final String PREF_PROFILE_CONSIDER_FOREST = "trip_planner_profile_consider_forest";
    private static final String PREF_PROFILE_CONSIDER_RIVER = "trip_planner_profile_consider_river";
    private static final String PREF_PROFILE_CONSIDER_NOISE = "trip_planner_profile_consider_noise";
    private static final String PREF_PROFILE_CONSIDER_TRAFFIC = "trip_planner_profile_consider_traffic";
    private static final String PREF_PROFILE_AVOID_URBAN = "trip_planner_profile_avoid_urban";
    private static final String PREF_PROFILE_AVOID_PRIMARY = "trip_planner_profile_avoid_primary";
    private static final String PREF_PROFILE_AVOID_SECONDARY = "trip_planner_profile_avoid_secondary";
    private static final String PREF_PROFILE_AVOID_TERTIARY = "trip_planner_profile_avoid_tertiary";
    /**
     * Road search radii widen in steps of 200 m, 1 km and 5 km.
     */
    private static final int AUTO_PLAN_ROAD_SEARCH_NEAR_METERS = 200;
    private static final int AUTO_PLAN_ROAD_SEARCH_MEDIUM_METERS = 1000;
    private static final int AUTO_PLAN_ROAD_SEARCH_FAR_METERS = 5000;
    /**
     * POI search starts at 10 km with up to 8 results. The fallback widens to 50 km with up to 16.
     */
    private static final int AUTO_PLAN_POI_SEARCH_DEFAULT_METERS = 10000;
    private static final int AUTO_PLAN_POI_SEARCH_FALLBACK_METERS = 50000;
    private static final int AUTO_PLAN_POI_SEARCH_LIMIT = 8;
    private static final int AUTO_PLAN_POI_SEARCH_FALLBACK_LIMIT = 16;
    private static final int AUTO_PLAN_MAX_RETRIES = 6;
    private static final int AUTO_PLAN_FUEL_SEARCH_EXTENDED_METERS = 100000;
    private static final int AUTO_PLAN_FUEL_OFFSET_KM = 50;
    private static final String AUTO_PLAN_FUEL_POI_CATEGORY = "Fuel Stations / Tankstellen";
    /**
     * List.of returns an immutable list, so this single-category list cannot be changed at
     * runtime.
     */
    private static final List<String> AUTO_PLAN_FUEL_POI_CATEGORIES = List.of(AUTO_PLAN_FUEL_POI_CATEGORY);
    /**
     * A loop radius below 50 meters falls under this minimum.
     */
    private static final double AUTO_PLAN_LOOP_MIN_RADIUS_METERS = 50.0;
    private final MapInstance mapInstance;
    public RoutedPart selectedPart;
    public boolean quickMode;
    public boolean isCalculating;
    private boolean state;
    /**
     * Undo and redo hold TripPlannerState snapshots. ArrayDeque rejects null elements, so a
     * snapshot pushed here must never be null.
     */
    private final Deque<TripPlannerState> undoStack = new ArrayDeque<>();
    private final Deque<TripPlannerState> redoStack = new ArrayDeque<>();
    /**
     * True while startEditFile loads a file, so the additions made there are not recorded.
     */
    private boolean suppressUndoRecording;
    private boolean restoringState;
    private int controllerFocusIndex;
    private boolean controllerActive;
    private GpxFile editFile;
    /**
     * Defaults to true until startEditFile stores the edited file's real state.
     */
    private boolean editFileInitState = true;
    public MapControls.followLocationState previousFollow;
    public boolean active;
    private boolean controllerOnCancel;
    private ConstraintLayout center_center;
    private ConstraintLayout bottom;
    private ConstraintLayout quick_mode_container;
    private ConstraintLayout quick_mode_full_router_button;
    private ConstraintLayout quick_mode_abort_button;
    private View inflatedView;
    private ConstraintLayout instructions_container;
    private ConstraintLayout right_panel_button_auto;
    private ConstraintLayout right_panel_button_profile;
    private ConstraintLayout right_panel_button_recommend;
    private ConstraintLayout right_panel_button_undo;
    private ConstraintLayout right_panel_button_redo;
    private ConstraintLayout right_panel_button_search;
    private ConstraintLayout right_panel_button_finish;
    private AppCompatImageView right_panel_button_profile_icon;
    private AppCompatImageView tracks_panel_position2_button_icon;
    private ConstraintLayout buttons_right_container;
    private DMDDialog saveMode;
    private ConstraintLayout save_profile_button;
    private TextView save_profile_button_text;
    private ConstraintLayout profile_selection_container;
    private ConstraintLayout road_profile_selection;
    private ConstraintLayout offroad_profile_selection;
    private ConstraintLayout poi_fav_selection;
    private ConstraintLayout road_fun_profile_selection;
    private ConstraintLayout waypoint_selection;
    private ConstraintLayout points_tools_button_1;
    private ConstraintLayout points_tools_buttons_2;
    private ConstraintLayout points_tools_buttons_3;
    private ConstraintLayout waypoint_tools_button_1;
    private ConstraintLayout waypoint_tools_buttons_2;
    private ConstraintLayout waypoint_tools_buttons_3;
    private ConstraintLayout waypoint_tools_buttons_4;
    private AppCompatImageView profile_settings_button;
    private ConstraintLayout profile_settings_menu_overlay;
    private ConstraintLayout profile_settings_road_tuning_button;
    private ConstraintLayout profile_settings_special_button;
    private ConstraintLayout profile_option1;
    private ConstraintLayout profile_option2;
    private ConstraintLayout profile_option3;
    private AppCompatTextView profile_option1_label;
    private AppCompatTextView profile_option2_label;
    private ConstraintLayout profile_road_tuning_overlay;
    private MaterialSwitch profile_road_tuning_avoid_urban;
    private MaterialSwitch profile_road_tuning_avoid_primary;
    private MaterialSwitch profile_road_tuning_avoid_secondary;
    private MaterialSwitch profile_road_tuning_avoid_tertiary;
    private ConstraintLayout profile_special_overlay;
    private MaterialSwitch profile_special_consider_town;
    private MaterialSwitch profile_special_consider_forest;
    private MaterialSwitch profile_special_consider_river;
    private MaterialSwitch profile_special_consider_noise;
    private MaterialSwitch profile_special_consider_traffic;
    private TextView instructionText;
    private ConstraintLayout center_right;
    private TextView length;
    private TextView time;
    private ConstraintLayout tracks_options_buttons;
    private ConstraintLayout tracks_tools_button_1;
    private ConstraintLayout tracks_tools_buttons_2;
    private ConstraintLayout tracks_tools_buttons_3;
    private ConstraintLayout tools_right_panel_position1_button;
    private ConstraintLayout tools_right_panel_position2_button;
    private ConstraintLayout tools_right_panel_position3_button;
    private ConstraintLayout waypoint_options_buttons;
    private ConstraintLayout point_options_buttons;
    private RecyclerView poi_fav_list;
    private RecyclerView waypoint_icon_list;
    private POIfavAdapter poIfavAdapter;
    private TripAutoPOI tripAutoPOI;
    private WaypointIconsAdapter waypointIconsAdapter;
    private ProgressBar loading_spinner;
    private ConstraintLayout auto_undo;
    private WaypointsManager waypointsManager;
    private DMDDialog addPointDialog;
    private DMDDialog autoPlannerDialog;
    private boolean autoPlanningInProgress;
    private List<BoundingBox> autoPlanMapBounds;
    private BoundingBox autoPlanActiveBounds;
    private boolean autoPlanAddingPoints;
    private int autoPlanRetriesRemaining;
    private int autoPlanRetryAttempt;
    private double autoPlanBaseDistanceMeters;
    private float autoPlanBaseBearing;
    /**
     * NaN means no preferred bearing. Comparisons with NaN are always false, so it has to be
     * tested with Float.isNaN.
     */
    private float autoPlanPreferredBearing = Float.NaN;
    private double autoPlanRadiusMeters;
    private GeoPoint autoPlanRadiusCenter;
    private GeoPoint autoPlanDialogAppendCenter;
    private GeoPoint autoPlanDialogPointsCenter;
    private GeoPoint autoPlanDialogFirstPoint;
    private VectorLayer autoPlanRadiusLayer;
    private ArrayDeque<AutoPlanQueueItem> autoPlanQueue;
    private Section autoPlanQueueSection;
    private Runnable autoPlanOnComplete;
    private Runnable autoPlanAddNext;
    private boolean autoPlanQueueRunning;
    private WaypointTypes selectedWaypointType;
    private DMDDialog setTripName;
    private DMDDialog finishRoutingDialog;
    /**
     * Profile defaults used until values are read from preferences or from an edited file: town
     * considered, urban and tertiary roads avoided, and everything else off.
     */
    private int profileSelectionTop = 1;
    private boolean avoidTolls;
    private boolean avoidMotorways;
    private int offMode = 1;
    private boolean profileConsiderTown = true;
    private boolean profileConsiderForest;
    private boolean profileConsiderRiver;
    private boolean profileConsiderNoise;
    private boolean profileConsiderTraffic;
    private boolean profileAvoidPrimary;
    private boolean profileAvoidSecondary;
    private boolean profileAvoidTertiary = true;
    private boolean profileAvoidUrban = true;

    public TripPlannerManager(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
    }

    /**
     * Becomes true in miniResume.
     */
    public boolean getTripPlannerState() {
        return state;
    }

    /**
     * A snapshot of sections and waypoints used for undo and redo.
     */
    private static class TripPlannerState {
        private final List<SectionState> sections = new ArrayList<>();
        private final List<WaypointState> waypoints = new ArrayList<>();
    }

    /**
     * Pairs a point with the routing profile to use when it is added from the auto-plan queue.
     */
    private static class AutoPlanQueueItem {
        final GeoPoint point;
        final RoutedPart.routingProfiles profile;

        AutoPlanQueueItem(GeoPoint point, RoutedPart.routingProfiles profile) {
            this.point = point;
            this.profile = profile;
        }
    }

    /**
     * A fuel stop candidate: the routed part it belongs to, its location and its distance in
     * meters.
     */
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
    private List<String> autoPlanPoiCategoryIds;
    private List<File> autoPlanPoiFiles;
    private List<File> autoPlanFuelPoiFiles;
    private final Set<String> autoPlanUsedPoiKeys = new HashSet<>();
    private boolean autoPlanUsePoi;
    private boolean autoPlanSuppressTripAutoPoi;
    private int autoPlanFuelIntervalKm;
    private ArrayDeque<AutoPlanFuelStop> autoPlanFuelQueue;
    private Section autoPlanFuelQueueSection;
    private Runnable autoPlanFuelAddNext;
    private List<GeoPoint> autoPlanFuelWaypointPoints;
    private List<Section> sections;
    private Section activeSection;
    private int instruction;
    private int waypointOptionMode;
    private int pointOptionMode;
    private int track_edit_mode;
    private int tools_mode = 1;
    private WaypointTrip selectedWaypointTrip;
    private Point selectedPoint;
    private int activeSelectionTop = 1;
    private boolean activeSelectionAvoidTolls;
    private boolean activeSelectionAvoidMotorways;
    private int activeSelectionOffMode = 1;
    private GeoPoint pendingPointForTapLine;

    /**
     * Marks the planner as active and switches the map to minimized mode. Follow-location is
     * paused and the bottom menu and zoom buttons are hidden.
     */
    public void miniResume() {
        state = true;

        mapInstance.getMapControls().pauseFollowLocation(true);
        mapInstance.getUiManager().setMinimizedMapMode();
        mapInstance.getCallbacksInterface().setWidgetsVisibilityForSettings(true);
        mapInstance.getCallbacksInterface().setBottomMenuVisible(false);
        mapInstance.getUiManager().setZoomButtonsVisibility(false);
    }

    /**
     * Loads a GPX file for editing: routes become routed parts, tracks become track parts, and
     * waypoints are handed to the waypoints manager. Everything is added with undo recording
     * suppressed.
     */
    public void startEditFile(GpxFile editFile) {

        // Undo recording stays off for the whole bulk load, so the routes, tracks and waypoints of
        // the file do not arrive as individual undo steps.
        suppressUndoRecording = true;
        try {
            this.editFile = editFile;
            // The file's own state is kept in editFileInitState before being forced to false, so
            // the value the file had before editing is not lost.
            editFileInitState = editFile.getState();
            editFile.setState(false);
            start(null);

            // The counter runs across routes and then tracks, so numbering continues from the last
            // route.
            int part_id = 0;
            if (!editFile.getRoutes().isEmpty()) {
                for (GpxRoute route : editFile.getRoutes()) {
                    part_id++;
                    // Only the first part creates a section, so every route and track in the file
                    // is appended to that one section. Its name uses the counter at that moment,
                    // which is 1 whether the first part is a route or a track.
                    if (sections == null) {
                        sections = new ArrayList<>();
                        activeSection = new Section(mapInstance, "Section " + part_id);
                        sections.add(activeSection);
                    }

                    // Only latitude and longitude are carried over from each route point.
                    List<GeoPoint> geoPoints = new ArrayList<>();
                    for (RoutePoint rp : route.getRoutePoints()) {
                        geoPoints.add(new GeoPoint(rp.getLatitude(), rp.getLongitude()));
                    }
                    ProfileParameters.ProfileConfig config = ProfileParameters.parseProfileString(route.getProfile());
                    RoutedPart.routingProfiles profile;
                    switch (config.profileType) {
                        case ROAD_FAST:
                            // The two avoid flags combine into four variants. Both set takes
                            // precedence over either one alone.
                            if (config.avoidTolls && config.avoidMotorways) {
                                profile = RoutedPart.routingProfiles.road_fast_avoid_both;
                            } else if (config.avoidTolls) {
                                profile = RoutedPart.routingProfiles.road_fast_avoid_tolls;
                            } else if (config.avoidMotorways) {
                                profile = RoutedPart.routingProfiles.road_fast_avoid_motorways;
                            } else {
                                profile = RoutedPart.routingProfiles.road_fast_all;
                            }
                            break;
                        case ROAD_FUN:
                            if (config.avoidTolls && config.avoidMotorways) {
                                profile = RoutedPart.routingProfiles.road_fun_avoid_both;
                            } else if (config.avoidTolls) {
                                profile = RoutedPart.routingProfiles.road_fun_avoid_tolls;
                            } else if (config.avoidMotorways) {
                                profile = RoutedPart.routingProfiles.road_fun_avoid_motorways;
                            } else {
                                profile = RoutedPart.routingProfiles.road_fun_all;
                            }
                            break;
                        case OFFROAD:
                            if (config.difficulty == ProfileParameters.OffroadDifficulty.EASY) {
                                profile = RoutedPart.routingProfiles.off_road_easy;
                            } else if (config.difficulty == ProfileParameters.OffroadDifficulty.MEDIUM) {
                                profile = RoutedPart.routingProfiles.off_road_medium;
                            } else {
                                profile = RoutedPart.routingProfiles.off_road_hard;
                            }
                            break;
                        // Profile types not handled above fall back to road_fast_all.
                        default:
                            profile = RoutedPart.routingProfiles.road_fast_all;
                            break;
                    }

                    // These profile flags are overwritten for every route, so with several routes
                    // the last route's settings win. Tracks never change them.
                    profileConsiderTown = config.considerTown;
                    profileConsiderForest = config.considerForest;
                    profileConsiderRiver = config.considerRiver;
                    profileConsiderNoise = config.considerNoise;
                    profileConsiderTraffic = config.considerTraffic;
                    profileAvoidPrimary = config.avoidPrimary;
                    profileAvoidSecondary = config.avoidSecondary;
                    profileAvoidTertiary = config.avoidTertiary;
                    profileAvoidUrban = config.avoidUrban;

                    // Routes are added as routed parts (type 1)
                    activeSection.addPoints(geoPoints, 1, profile);
                }
            }

            if (!editFile.getTracks().isEmpty()) {
                for (GpxTrack track : editFile.getTracks()) {
                    part_id++;
                    if (sections == null) {
                        sections = new ArrayList<>();
                        activeSection = new Section(mapInstance, "Section " + part_id);
                        sections.add(activeSection);
                    }

                    // Tracks are added as type 2 parts
                    activeSection.addPoints(track.getTrackPoints(), 2, RoutedPart.routingProfiles.road_fast_all);
                }
            }

            if (!editFile.getWaypoints().isEmpty()) {
                // Waypoints go to the waypoints manager rather than into a section.
                getWaypointsManager().addWaypointsFromGPX(editFile.getWaypoints());
            }
        } finally {
            suppressUndoRecording = false;
        }
    }

}
