/*
 * Runs the map's trip planner overlay. It wires the planner views, turns long presses into points
 * of sections joined by routed parts, and keeps waypoints and the routing profile in step with the
 * current selection. Edits that call recordUndoState push a snapshot onto a capped undo stack, and
 * restoreState rebuilds sections and waypoints from one. The automatic planner lays out a line or
 * loop of candidate points, snaps them to POIs or roads inside the downloaded maps, feeds them
 * through main-thread queues that wait while isCalculating is set, then adds fuel stops. Finishing
 * writes a GPX file, and close tears all state down.
 */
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
import android.util.Log;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;
import android.content.SharedPreferences;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintSet;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Dialogs.types.auto_planner;
import org.oscim.layers.vector.geometries.PolygonDrawable;
import org.oscim.layers.vector.geometries.Style;
import java.util.Collection;
import org.mapsforge.poi.android.storage.AndroidPoiPersistenceManagerFactory;
import org.mapsforge.poi.storage.PoiFileInfo;
import org.mapsforge.poi.storage.PoiPersistenceManager;
import com.renvaren.dmd2launcher.Map.GpxManager.RealTimeOperations.GpxCalculations;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews.POIsTypes;
import com.renvaren.dmd2launcher.Map.utils.RoadNameReverse;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.poi.storage.PoiCategory;
import org.mapsforge.poi.storage.PoiCategoryFilter;
import org.mapsforge.poi.storage.PoiCategoryManager;
import org.mapsforge.poi.storage.PointOfInterest;
import org.mapsforge.poi.storage.WhitelistPoiCategoryFilter;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import com.renvaren.dmd2launcher.Map.Router.core.Formatter;
import com.renvaren.dmd2launcher.Utils.Conversions;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.RoutedPart.routingProfiles;
import java.util.Iterator;


/**
 * There is one manager per MapInstance. start inflates the overlay once, and close drops
 * inflatedView so the next start inflates it again. Public entry points such as screenLongPress
 * and the selection setters use instructionText and the tool buttons without null checks, so they
 * expect start to have run first.
 */
public class TripPlannerManager {

    /**
     * Value of the log tag under which the auto planner steps write their verbose messages; the
     * same text appears in each Log.v call of the auto planning code.
     */
    private static final String AUTO_PLAN_TAG = "TripPlannerAuto";
    /**
     * Distance factor applied on top of the short or long factor when a loop is planned. For
     * example, a six-point loop keeps 0.7 × 0.85 = 0.595 of the requested straight-line distance
     * before clamping.
     */
    private static final double AUTO_PLAN_DISTANCE_SCALE_LOOP = 0.85;
    /**
     * Distance factor that applyAutoPlanDistanceScale starts from when the plan has more than six
     * points. For example, 100 km requested for twelve points becomes 55 km before the off-road
     * bias and the loop factor are applied.
     */
    private static final double AUTO_PLAN_DISTANCE_SCALE_LONG = 0.55;
    /**
     * Distance factor for plans with six or fewer points. For example, 100 km requested becomes 70
     * km before the off-road bias and the loop factor are applied.
     */
    private static final double AUTO_PLAN_DISTANCE_SCALE_SHORT = 0.7;
    /**
     * Weight of the off-road share: the distance factor drops by this value times the fraction of
     * off-road profiles. For example, a plan that is one third off-road loses 0.05 / 3 ≈ 0.017.
     */
    private static final double AUTO_PLAN_DISTANCE_SCALE_OFFROAD_BIAS = 0.05;
    /**
     * Point count that buildAutoPlanProfilePlan uses for preferences 1 and 4, the single-profile
     * plans.
     */
    private static final int AUTO_PLAN_POINT_COUNT_SHORT = 6;
    /**
     * Point count that buildAutoPlanProfilePlan uses for preferences 2, 3 and 5, the mixed plans.
     */
    private static final int AUTO_PLAN_POINT_COUNT_LONG = 12;
    /**
     * Upper limit that boostAutoPlanPointCount applies when a radius cap forces more points to
     * spread the distance.
     */
    private static final int AUTO_PLAN_POINT_COUNT_MAX = 36;
    /**
     * Public and static, so a single value is shared by every planner instance and any code that
     * reads it; it starts at 1.0.
     */
    public static double tripPlannerIconScale = 1.0;
    /**
     * Stored direction values below this count, saved without the degrees flag, are read as
     * eighths of the compass and multiplied by 45 degrees in resolveAutoPlanDirectionIndex.
     */
    private static final int AUTO_PLAN_LEGACY_DIRECTION_COUNT = 8;
    /**
     * Number of vertices of the radius ring overlay; 72 vertices give one vertex every 5 degrees
     * around the center.
     */
    private static final int AUTO_PLAN_RADIUS_CIRCLE_POINTS = 72;
    /**
     * Largest direction value kept unchanged; normalizeAutoPlanDirectionIndex wraps larger values
     * modulo 360.
     */
    private static final int AUTO_PLAN_DIRECTION_MAX_DEGREES = 359;
    /**
     * Bounds of the road/off-road preference scale enforced by clampAutoPlanPreference: 1 is fun
     * road only, 5 the off-road easy/medium mix.
     */
    private static final int AUTO_PLAN_PREF_MIN = 1;
    private static final int AUTO_PLAN_PREF_MAX = 5;
    /**
     * Floor of the time tolerance in shouldSkipAutoPlan: five minutes, or 5% of the target time
     * when that is larger.
     */
    private static final int AUTO_PLAN_TIME_TOLERANCE_MIN_SECONDS = 300;
    /**
     * Ratio of the target time used as tolerance; for an 8-hour target that is 1440 s, which beats
     * the 300 s floor.
     */
    private static final double AUTO_PLAN_TIME_TOLERANCE_RATIO = 0.05;
    /**
     * Drawable that marks the element holding controller focus; updateControllerFocus and the
     * abort button highlight set the same resource.
     */
    private static final int FOCUS_BG = R.drawable.global_button_round_fill_dark;
    /**
     * Cap on the undo history; recordUndoState removes the oldest entries from the head once more
     * than 30 are stored.
     */
    private static final int MAX_UNDO_STATES = 30;
    /**
     * Keys of the auto planner dialog settings in the map preferences. buildAutoPlannerDefaults
     * reads and saveAutoPlannerConfig writes the same key strings, so renaming one side alone
     * loses the stored value.
     */
    private static final String PREF_AUTO_PLAN_RADIUS_KM = "trip_planner_auto_radius_km";
    private static final String PREF_AUTO_PLAN_FUEL_KM = "trip_planner_auto_fuel_km";
    /**
     * The time key doubles as the marker that settings were ever saved; buildAutoPlannerDefaults
     * uses derived defaults when it is absent.
     */
    private static final String PREF_AUTO_PLAN_TIME_HOURS = "trip_planner_auto_time_hours";
    private static final String PREF_AUTO_PLAN_DIRECTION_INDEX = "trip_planner_auto_direction_index";
    /**
     * Marks that the stored direction is already in degrees. saveAutoPlannerConfig always writes
     * true; a value stored without it and below 8 is read as a legacy eighth of the compass.
     */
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
    /**
     * Stored as the ApplyMode enum name and parsed back by parseAutoPlanApplyMode, which falls
     * back to the default on unknown names.
     */
    private static final String PREF_AUTO_PLAN_APPLY_MODE = "trip_planner_auto_apply_mode";
    /**
     * Keys of the manual profile choice and its tuning switches, kept in the private 'DMD2' shared
     * preferences by loadProfileSettings, saveProfileSettings and saveProfileSelection rather than
     * in the map preferences.
     */
    private static final String PREF_PROFILE_SELECTION_TOP = "trip_planner_profile_selection_top";
    private static final String PREF_PROFILE_AVOID_TOLLS = "trip_planner_profile_avoid_tolls";
    private static final String PREF_PROFILE_AVOID_MOTORWAYS = "trip_planner_profile_avoid_motorways";
    private static final String PREF_PROFILE_OFF_MODE = "trip_planner_profile_off_mode";
    /**
     * Loop flag of the auto planner dialog; it also decides the radius cap of 300 km instead of
     * 600 km when reading and saving.
     */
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
     * Radii that snapAutoPlanPointToRoad tries in order until a usable road is found: 200 m, then
     * 1 km, then 5 km.
     */
    private static final int AUTO_PLAN_ROAD_SEARCH_NEAR_METERS = 200;
    private static final int AUTO_PLAN_ROAD_SEARCH_MEDIUM_METERS = 1000;
    private static final int AUTO_PLAN_ROAD_SEARCH_FAR_METERS = 5000;
    /**
     * Default POI search radius of the candidate collectors and the wider fallback; categories may
     * override the default in getAutoPlanPoiSearchRadius.
     */
    private static final int AUTO_PLAN_POI_SEARCH_DEFAULT_METERS = 10000;
    private static final int AUTO_PLAN_POI_SEARCH_FALLBACK_METERS = 50000;
    /**
     * Result limits per category and POI file: 8 in the default search, 16 in the fallback and in
     * the wider fuel searches.
     */
    private static final int AUTO_PLAN_POI_SEARCH_LIMIT = 8;
    private static final int AUTO_PLAN_POI_SEARCH_FALLBACK_LIMIT = 16;
    /**
     * Retry budget per auto planning run; handleAutoPlanRouteFailure consumes one for each
     * replacement point it tries.
     */
    private static final int AUTO_PLAN_MAX_RETRIES = 6;
    /**
     * Widest radius that resolveAutoPlanFuelStopNear tries, after 10 km and 50 km.
     */
    private static final int AUTO_PLAN_FUEL_SEARCH_EXTENDED_METERS = 100000;
    /**
     * The first fuel stop is searched this many kilometres before the chosen interval: an interval
     * of 200 km checks at 150 km, then 350 km, 550 km and so on.
     */
    private static final int AUTO_PLAN_FUEL_OFFSET_KM = 50;
    /**
     * POI category title searched for fuel stops; it has to match a category title in the POI
     * files' category manager.
     */
    private static final String AUTO_PLAN_FUEL_POI_CATEGORY = "Fuel Stations / Tankstellen";
    private static final List<String> AUTO_PLAN_FUEL_POI_CATEGORIES = List.of(AUTO_PLAN_FUEL_POI_CATEGORY);
    /**
     * Smallest radius resolveLoopRadiusMeters returns, so even very short loops get a visible
     * circle.
     */
    private static final double AUTO_PLAN_LOOP_MIN_RADIUS_METERS = 50.0;
    /**
     * Source of views, handlers, preferences, layers, map files and the device location; fixed for
     * the lifetime of the manager.
     */
    private final MapInstance mapInstance;

    // Selected routed part
    public RoutedPart selectedPart = null;

    /**
     * Set by initPointsAndAnimate when start receives more than one point. While true, the edit
     * actions only show a hint, the save button reads 'Go!' and finishing writes the active route;
     * cancelQuickMode clears it.
     */
    public boolean quickMode = false;
    /**
     * Mirror of the routing state set through setCalculating. Editing actions, undo, redo and
     * profile changes refuse while it is true, and the auto planner queues wait 250 ms and check
     * again.
     */
    public boolean isCalculating = false;
    /**
     * Returned by getTripPlannerState; true from start or miniResume until close.
     */
    private boolean state = false;
    /**
     * Undo history of full snapshots; the newest entry is at the tail, and recordUndoState trims
     * from the head.
     */
    private final Deque<TripPlannerState> undoStack = new ArrayDeque<>();
    /**
     * Redo history, filled by undo and cleared by every new recorded edit.
     */
    private final java.util.Deque<TripPlannerState> redoStack = new java.util.ArrayDeque<>();
    /**
     * While true, recordUndoState ignores calls, so bulk loads in startEditFile and
     * initPointsAndAnimate do not flood the history with one entry per point.
     */
    private boolean suppressUndoRecording = false;
    /**
     * Set during restoreState, so any recordUndoState call made while rebuilding sections does not
     * add entries.
     */
    private boolean restoringState = false;

    // Controller navigation for profile selection
    private int controllerFocusIndex = 0;
    /**
     * Becomes true on the first controller key press while the profile panel is visible; until
     * then keys only turn on the focus highlight.
     */
    private boolean controllerActive = false;
    /**
     * GPX file being edited, or null for a new plan. Its visibility state is kept in
     * editFileInitState and written back when the user discards the session.
     */
    private GpxFile editFile = null;
    private boolean editFileInitState = true;

    /**
     * Follow-location state to restore in close; start records the state that was in effect before
     * the planner paused following.
     */
    public MapControls.followLocationState previousFollow = null;
    /**
     * True between start and close.
     */
    public boolean active = false;
    /**
     * True when controller focus sits on the quick mode abort button instead of the profile panel
     * elements.
     */
    private boolean controllerOnCancel = false;
    private ConstraintLayout center_center;
    private ConstraintLayout bottom;
    //Quick mode
    private ConstraintLayout quick_mode_container;
    private ConstraintLayout quick_mode_full_router_button;
    private ConstraintLayout quick_mode_abort_button;
    private View inflatedView;

    //Instructions
    private ConstraintLayout instructions_container;
    private ConstraintLayout right_panel_button_auto;
    private ConstraintLayout right_panel_button_profile;
    private ConstraintLayout right_panel_button_recommend;
    private ConstraintLayout right_panel_button_undo;
    private ConstraintLayout right_panel_button_redo;

    //Vertical toggles
    private ConstraintLayout right_panel_button_search;
    private ConstraintLayout right_panel_button_finish;
    private AppCompatImageView right_panel_button_profile_icon;
    private AppCompatImageView tracks_panel_position2_button_icon;
    private ConstraintLayout buttons_right_container;
    /**
     * Dialog that asks whether to save routes or a track; generateGPXfile closes any previous
     * instance first.
     */
    private DMDDialog saveMode;

    //Save
    private ConstraintLayout save_profile_button;
    private TextView save_profile_button_text;

    // Profile Selection
    private ConstraintLayout profile_selection_container;

    //Profiles
    private ConstraintLayout road_profile_selection;
    private ConstraintLayout offroad_profile_selection;

    //POIfav Selection
    private ConstraintLayout poi_fav_selection;
    private ConstraintLayout road_fun_profile_selection;

    //WayPoint Types Selection
    private ConstraintLayout waypoint_selection;

    //Point tools
    private ConstraintLayout points_tools_button_1;
    private ConstraintLayout points_tools_buttons_2;
    private ConstraintLayout points_tools_buttons_3;
    private ConstraintLayout waypoint_tools_button_1;
    private ConstraintLayout waypoint_tools_buttons_2;
    private ConstraintLayout waypoint_tools_buttons_3;
    private ConstraintLayout waypoint_tools_buttons_4;

    // Profile settings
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

    // Profile road tuning switches
    private MaterialSwitch profile_road_tuning_avoid_primary;
    private MaterialSwitch profile_road_tuning_avoid_secondary;
    private MaterialSwitch profile_road_tuning_avoid_tertiary;
    private ConstraintLayout profile_special_overlay;

    // Profile special switches
    private MaterialSwitch profile_special_consider_town;
    private MaterialSwitch profile_special_consider_forest;
    private MaterialSwitch profile_special_consider_river;
    private MaterialSwitch profile_special_consider_noise;
    private MaterialSwitch profile_special_consider_traffic;
    private TextView instructionText;

    //center_right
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
    /**
     * Adapters of the POI recommendation list and the waypoint icon list; close detaches both
     * lists and drops them.
     */
    private POIfavAdapter poIfavAdapter;
    /**
     * Created on demand by getTripAutoPOI and dropped on close and in clearPlannerData.
     */
    private TripAutoPOI tripAutoPOI;
    private WaypointIconsAdapter waypointIconsAdapter;
    //Progress spinner
    private ProgressBar loading_spinner;
    //Auto-undo panel
    private ConstraintLayout auto_undo;
    /**
     * Created on demand by getWaypointsManager; close and clearPlannerData clear it and set it to
     * null.
     */
    private WaypointsManager waypointsManager;

    /**
     * Open add-point dialog; addNewPlannerPoint closes it before showing a new one and when a
     * button is pressed.
     */
    private DMDDialog addPointDialog = null;
    /**
     * Open auto planner dialog; closed before reopening, on any of its buttons and on close.
     */
    private DMDDialog autoPlannerDialog = null;
    /**
     * True for an auto planning run from setup until the point queue completes, the run fails or
     * it is stopped. Volatile because continueAutoPlanningAsync, handed to runInSingleThread_1,
     * reads it while main-thread callbacks change it.
     */
    private volatile boolean autoPlanningInProgress = false;
    /**
     * Bounds of all loaded non-world maps that have readable POI data; isInsideDownloadedMapBounds
     * and clampAutoPlanPoint check against them.
     */
    private List<BoundingBox> autoPlanMapBounds = null;
    /**
     * Smallest of those bounds containing the start point; candidate points must lie inside it.
     */
    private BoundingBox autoPlanActiveBounds = null;
    /**
     * True only while enqueueAutoPoints feeds points, so the route success and failure callbacks
     * ignore parts routed outside that window.
     */
    private boolean autoPlanAddingPoints = false;
    /**
     * Retries left in the current run; handleAutoPlanRouteFailure decrements it for each
     * replacement attempt.
     */
    private int autoPlanRetriesRemaining = 0;
    /**
     * Attempt counter that selects the angle offset and shrink factor in buildAutoRetryPoint.
     */
    private int autoPlanRetryAttempt = 0;
    /**
     * Distance of the last laid-out plan, used by retries when the failed part has no start point.
     */
    private double autoPlanBaseDistanceMeters = 0.0;
    /**
     * Bearing of the last laid-out plan, the retry fallback like the distance above.
     */
    private float autoPlanBaseBearing = 0f;
    /**
     * Bearing from the dialog direction; NaN means no preferred direction, and loops always start
     * with NaN.
     */
    private float autoPlanPreferredBearing = Float.NaN;
    /**
     * Radius limit of the current run in metres; zero or less turns the limit and its overlay off.
     */
    private double autoPlanRadiusMeters = 0;
    /**
     * Center of the radius limit, possibly shifted for directional loops.
     */
    private GeoPoint autoPlanRadiusCenter = null;
    /**
     * Taken by captureAutoPlanDialogSnapshot when the dialog opens: the last point of the planner
     * section, used as radius center in append mode.
     */
    private GeoPoint autoPlanDialogAppendCenter = null;
    /**
     * Mean of the planner points at dialog time, used as radius center in use-points mode.
     */
    private GeoPoint autoPlanDialogPointsCenter = null;
    /**
     * First planner point at dialog time, used as loop end in use-points mode.
     */
    private GeoPoint autoPlanDialogFirstPoint = null;
    /**
     * Map layer that draws the radius ring; each overlay update removes it and may add a fresh
     * one.
     */
    private org.oscim.layers.vector.VectorLayer autoPlanRadiusLayer = null;
    /**
     * Point queue drained by autoPlanAddNext, one item per 250 ms tick; handleAutoPlanRouteFailure
     * pushes replacements to its front.
     */
    private ArrayDeque<AutoPlanQueueItem> autoPlanQueue = null;
    /**
     * Section the queued points are added to; cleared by finishAutoPlanQueue.
     */
    private Section autoPlanQueueSection = null;
    /**
     * Callback run once the point queue has drained and the last calculation has finished.
     */
    private Runnable autoPlanOnComplete = null;
    /**
     * The queue runnable, kept so a failure handler can restart it after the queue stopped.
     */
    private Runnable autoPlanAddNext = null;
    /**
     * True while the point queue runnable is scheduled; false after finishAutoPlanQueue.
     */
    private boolean autoPlanQueueRunning = false;
 //1=easy 2=medium 3=hard

    //Waypoints and sections
    private WaypointTypes selectedWaypointType;
    /**
     * Naming dialog opened by finishRoutingSetName outside quick mode.
     */
    private DMDDialog setTripName = null;

    /**
     * Save, discard or cancel dialog of finishRouting.
     */
    private DMDDialog finishRoutingDialog = null;
    /**
     * Global profile family used for new points and shown when no part is selected.
     */
    private int profileSelectionTop = 1;
 // 1: ROAD, 2: FUN, 3: OFF-ROAD
    private boolean avoidTolls = false;
    /**
     * Global option of the road families; toggled by profile option 2 when no part is selected.
     */
    private boolean avoidMotorways = false;
    /**
     * Off-road difficulty of the global profile: 1, 2 and 3 select easy, medium and hard, matching
     * getActiveProfile.
     */
    private int offMode = 1;

    // Advanced profile settings
    private boolean profileConsiderTown = true;
       // default: true
    private boolean profileConsiderForest = false;
    // default: false
    private boolean profileConsiderRiver = false;
     // default: false
    private boolean profileConsiderNoise = false;
      // default: false
    private boolean profileConsiderTraffic = false;
   // default: false
    private boolean profileAvoidPrimary = false;
      // default: false
    private boolean profileAvoidSecondary = false;
     // default: false
    private boolean profileAvoidTertiary = true;
      // default: true
    private boolean profileAvoidUrban = true;

    /**
     * Only stores the map instance; the overlay views are created later by start.
     */
    public TripPlannerManager(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
    }

    /**
     * Reports whether the planner UI is in use, as set by start and miniResume and cleared by
     * close.
     */
    public boolean getTripPlannerState() {
        return state;
    }

    /**
     * Snapshot of the planner sections and waypoints used for undo/redo.
     */
    private static class TripPlannerState {
        /**
         * Per-section snapshots in planner order; captureState fills them with new GeoPoint
         * objects, not shared references.
         */
        private final List<SectionState> sections = new ArrayList<>();
        /**
         * Waypoint snapshots in the order the waypoint manager returns them.
         */
        private final List<WaypointState> waypoints = new ArrayList<>();
    }

    /**
     * A point waiting in the auto point queue together with the profile of the part that is routed
     * to it.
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
     * A fuel stop found along the routed path: the part to split, the fuel POI location and the
     * distance along the route where it was searched.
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
    /**
     * POI category titles used for snapping in the current run; null when POI snapping is off.
     */
    private List<String> autoPlanPoiCategoryIds = null;
    /**
     * POI files used for snapping in the current run; null when POI snapping is off.
     */
    private List<File> autoPlanPoiFiles = null;
    /**
     * Fuel search files, resolved lazily by getAutoPlanFuelPoiFiles and cleared with the POI
     * state.
     */
    private List<File> autoPlanFuelPoiFiles = null;
    /**
     * Keys of POIs already used as auto points, so snapAutoPlanPointToPoi prefers a different POI
     * for each candidate.
     */
    private final Set<String> autoPlanUsedPoiKeys = new HashSet<>();
    /**
     * Whether candidates are snapped to POIs instead of roads; prepareAutoPlanPoiState decides it
     * once per run.
     */
    private boolean autoPlanUsePoi = false;
    /**
     * Returned by shouldSuppressTripAutoPoi; set when a run starts and cleared by
     * resetAutoPlanRunState.
     */
    private boolean autoPlanSuppressTripAutoPoi = false;
    /**
     * Fuel interval of the current run in kilometres. Zero means no fuel stops, and
     * finishAutoPlanQueue uses a positive value to leave the reset to the fuel step.
     */
    private int autoPlanFuelIntervalKm = 0;
    /**
     * Fuel stops waiting to be split into the route, farthest first.
     */
    private ArrayDeque<AutoPlanFuelStop> autoPlanFuelQueue = null;
    /**
     * Section the fuel stops are split into.
     */
    private Section autoPlanFuelQueueSection = null;
    /**
     * Fuel queue runnable; it ends itself once the queue or section field is null.
     */
    private Runnable autoPlanFuelAddNext = null;
    /**
     * Fuel points that become gas station waypoints when the fuel queue finishes.
     */
    private List<GeoPoint> autoPlanFuelWaypointPoints = null;
    /**
     * Null until the first point or loaded route creates a section; close and clearPlannerData set
     * it back to null.
     */
    private List<Section> sections;

    //Current selected section
    private Section activeSection = null;

    //This to track the instructions
    private int instruction = 0;
    /**
     * Waypoint edit mode: 0 none, 1 move the selected waypoint on the next long press.
     */
    private int waypointOptionMode = 0;
    /**
     * Point edit mode: 0 none, 1 move the selected point on the next long press.
     */
    private int pointOptionMode = 0;
    /**
     * Track tool mode set by the track buttons: 1 split, 2 routed/straight toggle, 0 none.
     */
    private int track_edit_mode = 0;

    /**
     * Tool mode: 1 routing, 2 straight line, 3 waypoint. Modes 1 and 2 are also passed to
     * Section.addPoint as the mode of the new point.
     */
    private int tools_mode = 1;
    /**
     * Waypoint selected for editing; the selection setters clear the point and part selections
     * before setting it.
     */
    private WaypointTrip selectedWaypointTrip = null;
    /**
     * Section point selected for editing; cleared whenever a part or waypoint gets selected.
     */
    private Point selectedPoint = null;

    //This is to track which profile (road_fast 1, road_fun 2, offroad 3) the selected item "belongs" to
    private int activeSelectionTop = 1;
 // 1: ROAD, 2: FUN, 3: OFF-ROAD
    private boolean activeSelectionAvoidTolls = false;
    private boolean activeSelectionAvoidMotorways = false;
    /**
     * Off-road difficulty of the selected part, 1 to 3 like offMode.
     */
    private int activeSelectionOffMode = 1;

    // Point waiting to be inserted into a tapped route line
    private GeoPoint pendingPointForTapLine = null;

    /**
     * Brings the planner back to the minimized map layout without touching sections, history or
     * views, unlike start.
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
     * Loads a GPX file into the planner for editing. Undo recording is off for the whole load, and
     * the finally block turns it back on even when loading throws.
     */
    public void startEditFile(GpxFile editFile) {

        suppressUndoRecording = true;
        try {
            this.editFile = editFile;
            // The file's own state is saved and then switched off while it is edited;
            // finishRouting writes it back only when the user discards.
            editFileInitState = editFile.getState();
            editFile.setState(false);
            // Called before the sections are filled, so the overlay exists and the undo history is
            // empty when parts arrive.
            start(null);

            // Counter over routes, then tracks. Only the first iteration that finds sections null
            // uses it, so all parts go into one section, for example 'Section 1' when the file has
            // routes.
            int part_id = 0;
            if (!editFile.getRoutes().isEmpty()) {
                for (GpxRoute route : editFile.getRoutes()) {
                    part_id++;
                    if (sections == null) {
                        sections = new ArrayList<>();
                        activeSection = new Section(mapInstance, "Section " + part_id);
                        sections.add(activeSection);
                    }

                    List<GeoPoint> geoPoints = new ArrayList<>();
                    // Route points become plain GeoPoints; elevation and time are not carried
                    // over.
                    for (RoutePoint rp : route.getRoutePoints()) {
                        geoPoints.add(new GeoPoint(rp.getLatitude(), rp.getLongitude()));
                    }
                    // The stored profile string chooses the routing profile. Road families combine
                    // both avoid flags, so tolls and motorways avoided gives avoid_both; off-road
                    // maps EASY and MEDIUM and treats anything else as hard; unknown types fall
                    // back to road_fast_all.
                    ProfileParameters.ProfileConfig config = ProfileParameters.parseProfileString(route.getProfile());
                    RoutedPart.routingProfiles profile;
                    switch (config.profileType) {
                        case ROAD_FAST:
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
                        default:
                            profile = RoutedPart.routingProfiles.road_fast_all;
                            break;
                    }

                    // The tuning switches are global, so with several routes the settings of the
                    // last route remain in effect.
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

            // Tracks join the same section after the routes and are added in mode 2 with
            // road_fast_all as a placeholder profile.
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

            // Waypoints go to the waypoint manager, which is created on first use.
            if (!editFile.getWaypoints().isEmpty()) {
                getWaypointsManager().addWaypointsFromGPX(editFile.getWaypoints());
            }
        } finally {
            suppressUndoRecording = false;
        }
    }


    /**
     * Opens the planner: resets the history, remembers the follow state, minimizes the map, builds
     * the views once and attaches the overlay. A non-null point list is then added, and two or
     * more points switch into quick mode.
     */
    public void start(List<GeoPoint> points){

        active = true;
        state = true;
        // A fresh session starts with empty undo and redo stacks.
        resetUndoRedo();
        // If following was already paused, the state saved before that pause is kept; otherwise
        // the current follow state. close restores whichever was chosen.
        if(mapInstance.getMapControls().getIsFollowLocationPaused() && mapInstance.getMapControls().getPrevFollowState()!=null){
            previousFollow = mapInstance.getMapControls().getPrevFollowState();
        }else{
            previousFollow = mapInstance.getMapControls().getFollowLocation();
        }
        mapInstance.getMapControls().pauseFollowLocation(true);
        mapInstance.getUiManager().setMinimizedMapMode();

        mapInstance.getCallbacksInterface().setWidgetsVisibilityForSettings(true);
        mapInstance.getCallbacksInterface().setBottomMenuVisible(false);
        mapInstance.getUiManager().setZoomButtonsVisibility(false);

        // Views are built only once per inflation; close drops inflatedView so the next start
        // builds them again.
        if(inflatedView==null){
            initTripPlannerViews();
            // Inflation failed: the widgets, bottom menu and zoom buttons hidden above are shown
            // again and the planner stays without views.
            if(inflatedView==null){
                mapInstance.getCallbacksInterface().setWidgetsVisibilityForSettings(false);
                mapInstance.getCallbacksInterface().setBottomMenuVisible(true);
                mapInstance.getUiManager().setZoomButtonsVisibility(true);
                return;
            }

            // The init methods look up views in inflatedView, so they must run after inflation and
            // before the visibility changes below.
            initPointAndTrackTools();
            initRoutingModeButtons();
            initProfileButtons();
            initSearchAndUndoButtons();
            initProfileSettings();
            initFinishAndQuickMode();
            // The undo and redo buttons get their disabled look from the now empty history.
            updateUndoRedoButtons();
        }
        center_center.setVisibility(View.VISIBLE);
        bottom.setVisibility(View.VISIBLE);
        buttons_right_container.setVisibility(View.VISIBLE);

        // Every start begins in full mode; initPointsAndAnimate may switch to quick mode
        // afterwards.
        quick_mode_container.setVisibility(View.GONE);
        save_profile_button_text.setText(R.string.close);
        quickMode = false;
        save_profile_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_dark);


        // Removing first keeps addView from throwing when the overlay still has a parent from an
        // earlier start.
        mapInstance.getDialogsContainer().removeView(inflatedView);
        mapInstance.getDialogsContainer().addView(inflatedView);
        // Runs last, because adding points needs the views and section handling set up above.
        initPointsAndAnimate(points);
    }

    /**
     * Inflates the overlay without attaching it and binds the shared views, the POI recommendation
     * list and the waypoint icon list. On an inflation error inflatedView stays null and start
     * backs out.
     */
    private void initTripPlannerViews() {
        try{
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_trip_planner_map_overlay, mapInstance.getDialogsContainer(), false);
        }catch (Exception e){
            Log.e("TripPlanner","Failed to inflate trip planner layout: "+e.getMessage());
            return;
        }

        center_center = inflatedView.findViewById(R.id.center_center);
        bottom = inflatedView.findViewById(R.id.bottom);
        save_profile_button_text = inflatedView.findViewById(R.id.save_profile_button_text);
        quick_mode_container = inflatedView.findViewById(R.id.quick_mode_container);
        auto_undo = inflatedView.findViewById(R.id.auto_undo);
        quick_mode_full_router_button = inflatedView.findViewById(R.id.quick_mode_full_router_button);
        quick_mode_abort_button =inflatedView.findViewById(R.id.quick_mode_abort_button);

        instructions_container = inflatedView.findViewById(R.id.instructions_container);
        instructionText = inflatedView.findViewById(R.id.instructions_text);

        time = inflatedView.findViewById(R.id.time);
        length = inflatedView.findViewById(R.id.length);

        point_options_buttons = inflatedView.findViewById(R.id.point_options_buttons);
        // Point tools stay hidden until a point is selected.
        point_options_buttons.setVisibility(View.INVISIBLE);

        buttons_right_container = inflatedView.findViewById(R.id.buttons_right_container);
        center_right = inflatedView.findViewById(R.id.center_right);

        //Progress Indicator
        loading_spinner = inflatedView.findViewById(R.id.loading_spinner);

        //POIfav Selection
        poi_fav_selection = inflatedView.findViewById(R.id.poi_fav_selection);
        poi_fav_list = inflatedView.findViewById(R.id.poi_fav_list);
        poi_fav_list.setLayoutManager(new LinearLayoutManager(mapInstance.getContext()));

        // The adapter gets the POI types from the POI search manager's auto-load list, the same
        // list resolveAutoPlanPoiCategoryIds reads.
        poIfavAdapter = new POIfavAdapter(mapInstance.getContext(), R.layout.list_line_icon_text_switch, mapInstance.getLocationsManager().getPoiSearchManager().getAutoLoadPOIs(), mapInstance);
        poi_fav_list.setAdapter(poIfavAdapter);
        ConstraintLayout POI_apply_button = inflatedView.findViewById(R.id.POI_apply_button);

        right_panel_button_recommend = inflatedView.findViewById(R.id.right_panel_button_recommend);
        // The recommend button slides out and then reveals the POI selection panel.
        right_panel_button_recommend.setOnClickListener(view -> {
            Animate.viewSlideOutRightCallback(right_panel_button_recommend, this::showPOIfavorite);
        });

        // Applying the POI choice hides the panel; hidePOIfavorite brings back the button and
        // applies the choice to the trip POI layer.
        POI_apply_button.setOnClickListener(view -> {
            instructionText.setText("You can tap on POI icons to add them to your route.");
            Animate.viewPulse2(instructions_container);
            Animate.viewSlideOutRightCallback(poi_fav_selection, () -> mapInstance.getMainThreadHandler().post(this::hidePOIfavorite));
        });


        //Waypoint Selection
        waypoint_selection = inflatedView.findViewById(R.id.waypoint_selection);
        // The waypoint icon panel starts hidden and is slid in by waypoint mode or by selecting a
        // waypoint.
        waypoint_selection.setVisibility(View.GONE);
        waypoint_icon_list = inflatedView.findViewById(R.id.waypoint_icon_list);
        waypoint_options_buttons = inflatedView.findViewById(R.id.waypoints_options_buttons);
        waypoint_tools_button_1 = inflatedView.findViewById(R.id.right_panel_position1_button_waypoints);
        waypoint_tools_buttons_2 = inflatedView.findViewById(R.id.right_panel_position2_button_waypoints);
        waypoint_tools_buttons_3 = inflatedView.findViewById(R.id.right_panel_position3_button_waypoints);
        waypoint_tools_buttons_4 = inflatedView.findViewById(R.id.right_panel_position4_button_waypoints);

        waypoint_options_buttons.setVisibility(View.GONE);

        waypoint_icon_list.setLayoutManager(new LinearLayoutManager(mapInstance.getContext()));
        waypointIconsAdapter = new WaypointIconsAdapter(mapInstance.getContext(), R.layout.list_line_icon_text, GpxUtils.getWaypointTypeList(), mapInstance);
        // Picking an icon sets the type for new waypoints and also retypes the selected waypoint,
        // when there is one.
        waypointIconsAdapter.setClickListener((view, position) -> {
            selectedWaypointType = waypointIconsAdapter.getItem(position);
            instructionText.setText("Long press anywhere on the map to add the Waypoint!");
            Animate.viewPulse2(instructions_container);
            if(selectedWaypointTrip!=null) {
                getWaypointsManager().setNewType(selectedWaypointTrip, selectedWaypointType);
            }
        });
        waypoint_icon_list.setAdapter(waypointIconsAdapter);

        // Each waypoint tool runs after its press animation, posted to the main-thread handler.
        waypoint_tools_button_1.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::button1WaypointTap), waypoint_tools_button_1));
        waypoint_tools_buttons_2.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::button2WaypointTap), waypoint_tools_buttons_2));
        waypoint_tools_buttons_3.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::button3WaypointTap), waypoint_tools_buttons_3));
        waypoint_tools_buttons_4.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::button4WaypointTap), waypoint_tools_buttons_4));
    }

    /**
     * Binds the point tools (move, delete, deselect) and the track tools (split, routed/straight
     * toggle, close). Each press paints the segmented button backgrounds and then calls the
     * matching tap handler.
     */
    private void initPointAndTrackTools() {
        points_tools_button_1 = inflatedView.findViewById(R.id.right_panel_position1_button);
        // Button 1 paints its own backgrounds inside button1Tap, because it toggles move mode on
        // and off.
        points_tools_button_1.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::button1Tap), points_tools_button_1));

        points_tools_buttons_2 = inflatedView.findViewById(R.id.right_panel_position2_button);
        points_tools_buttons_2.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
            points_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
            points_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_selected);
            points_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);

            button2Tap();

        }), points_tools_buttons_2));

        points_tools_buttons_3 = inflatedView.findViewById(R.id.right_panel_position3_button);
        points_tools_buttons_3.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
            points_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
            points_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            points_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_selected);

            button3Tap();

        }), points_tools_buttons_3));

        //Tracks Tools
        tracks_options_buttons = inflatedView.findViewById(R.id.tracks_options_buttons);
        // Track tools stay hidden until a part is selected.
        tracks_options_buttons.setVisibility(View.GONE);
        tracks_tools_button_1 = inflatedView.findViewById(R.id.tracks_panel_position1_button);
        tracks_tools_button_1.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {

            tracks_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_selected);
            tracks_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            tracks_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);

            TrackButton1Tap();

        }), tracks_tools_button_1));

        tracks_tools_buttons_2 = inflatedView.findViewById(R.id.tracks_panel_position2_button);

        // This icon shows whether the selected part is routed or straight; setActiveRoutedPart and
        // TrackButton2Tap switch it.
        tracks_panel_position2_button_icon = inflatedView.findViewById(R.id.tracks_panel_position2_button_icon);

        tracks_tools_buttons_2.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
            tracks_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
            tracks_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_selected);
            tracks_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);

            TrackButton2Tap();

        }), tracks_tools_buttons_2));

        tracks_tools_buttons_3 = inflatedView.findViewById(R.id.tracks_panel_position3_button);
        tracks_tools_buttons_3.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
            tracks_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
            tracks_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            tracks_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_selected);

            TrackButton3Tap();

        }), tracks_tools_buttons_3));
    }

    /**
     * Binds the three tool mode buttons that switch between routing, line and waypoint modes; each
     * paints the segment backgrounds first.
     */
    private void initRoutingModeButtons() {
        tools_right_panel_position1_button = inflatedView.findViewById(R.id.tools_right_panel_position1_button);
        tools_right_panel_position1_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {

            tools_right_panel_position1_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_selected);
            tools_right_panel_position2_button.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            tools_right_panel_position3_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);

            tools_routing_mode();
        }), tools_right_panel_position1_button));

        tools_right_panel_position2_button = inflatedView.findViewById(R.id.tools_right_panel_position2_button);
        tools_right_panel_position2_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {

            tools_right_panel_position1_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
            tools_right_panel_position2_button.setBackgroundResource(R.drawable.home_widgets_settings_button_center_selected);
            tools_right_panel_position3_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);

            tools_line_mode();
        }), tools_right_panel_position2_button));

        tools_right_panel_position3_button = inflatedView.findViewById(R.id.tools_right_panel_position3_button);
        tools_right_panel_position3_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
            tools_right_panel_position1_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
            tools_right_panel_position2_button.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            tools_right_panel_position3_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_selected);

            tools_waypoint_mode();
        }), tools_right_panel_position3_button));
    }

    /**
     * Binds the profile button, which slides out to reveal the profile panel.
     */
    private void initProfileButtons() {
        //Profile
        right_panel_button_profile_icon = inflatedView.findViewById(R.id.right_panel_button_profile_icon);

        right_panel_button_profile = inflatedView.findViewById(R.id.right_panel_button_profile);
        right_panel_button_profile.setOnClickListener(view -> Animate.viewSlideOutRightCallback(right_panel_button_profile, this::showRoutingProfile));
    }

    /**
     * Binds search, auto planning, undo and redo.
     */
    private void initSearchAndUndoButtons() {
        right_panel_button_search = inflatedView.findViewById(R.id.right_panel_button_search);
        right_panel_button_search.setOnClickListener(view -> Animate.viewSlideOutRightCallback(right_panel_button_search, () -> {
            // Search opens the location manager centred on the end point of the last part of the
            // last section, or on the device location when no part exists.
            if(sections!=null && !sections.isEmpty() && sections.get(sections.size()-1).getRoutedParts()!=null && !sections.get(sections.size()-1).getRoutedParts().isEmpty()){
                mapInstance.getLocationsManager().showLocationManagerRootForPlanner(sections.get(sections.size()-1).getRoutedParts().get(sections.get(sections.size()-1).getRoutedParts().size()-1).getEndPoint().getLocation());
            }else{
                if(mapInstance.location!=null){
                    mapInstance.getLocationsManager().showLocationManagerRootForPlanner(new GeoPoint(mapInstance.location.getLatitude(),mapInstance.location.getLongitude()));
                }else{
                    // Without any part or location fix there is no center, so only a toast
                    // appears.
                    Toast.makeText(mapInstance.getContext(),"No location available yet...",Toast.LENGTH_SHORT).show();
                }
            }

        }));


        //Auto
        right_panel_button_auto = inflatedView.findViewById(R.id.right_panel_button_auto);
        // The auto button is optional in the layout, so it is wired only when present.
        if(right_panel_button_auto!=null){
            right_panel_button_auto.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::showAutoPlannerDialog), right_panel_button_auto));
        }


        //Undo
        right_panel_button_undo = inflatedView.findViewById(R.id.right_panel_button_undo);
        right_panel_button_redo = inflatedView.findViewById(R.id.right_panel_button_redo);

        // Undo and redo are posted after the press animation; both refuse while a calculation
        // runs.
        right_panel_button_undo.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::undo), right_panel_button_undo));
        right_panel_button_redo.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::redo), right_panel_button_redo));
    }

    /**
     * Binds the profile panel: three profile families, three option buttons, the save/go button
     * and the tuning overlays. Each handler edits the selected part's profile when a part is
     * selected, otherwise the global profile used for new points.
     */
    private void initProfileSettings() {
        // Find profile selection container
        profile_selection_container = inflatedView.findViewById(R.id.profile_selection_container);
        profile_selection_container.setVisibility(View.INVISIBLE);

        // Save Profile Button
        save_profile_button = inflatedView.findViewById(R.id.save_profile_button);
        // In quick mode the save button reads 'Go!' and finishes routing; otherwise it only hides
        // the panel.
        save_profile_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
            if (profile_settings_button != null) {
                profile_settings_button.setVisibility(View.GONE);
            }
            Animate.viewSlideOutRightCallback(profile_selection_container, () -> {
                if (quickMode) {
                    // In quick mode, finish routing
                    mapInstance.getMainThreadHandler().post(this::finishRouting);
                } else {
                    // In normal mode, just hide selection
                    mapInstance.getMainThreadHandler().post(this::hideRoutingProfileSelection);
                }
            });
        }), save_profile_button));

        // Road profile selection
        road_profile_selection = inflatedView.findViewById(R.id.road_profile_selection);
        // With a part selected and no routing running, the family change goes to that part;
        // without a selection it changes the global profile and saves it.
        road_profile_selection.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
            mapInstance.getMainThreadHandler().post(() -> {
                if (selectedPart != null) {
                    // Update the selected part's profile
                    if (!isCalculating) {
                        activeSelectionTop = 1;
                        updateActiveSectionProfile();
                    } else {
                        Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    profileSelectionTop = 1;
                    setRoutingProfile();
                }
            });
        }, road_profile_selection));

        // Fun Road profile selection
        road_fun_profile_selection = inflatedView.findViewById(R.id.road_fun_profile_selection);
        road_fun_profile_selection.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
            mapInstance.getMainThreadHandler().post(() -> {
                if (selectedPart != null) {
                    // Update the selected part's profile
                    if (!isCalculating) {
                        activeSelectionTop = 2;
                        updateActiveSectionProfile();
                    } else {
                        Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    profileSelectionTop = 2;
                    setRoutingProfile();
                }
            });
        }, road_fun_profile_selection));

        // Off-Road profile selection
        offroad_profile_selection = inflatedView.findViewById(R.id.offroad_profile_selection);
        offroad_profile_selection.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
            mapInstance.getMainThreadHandler().post(() -> {
                if (selectedPart != null) {
                    // Update the selected part's profile
                    if (!isCalculating) {
                        activeSelectionTop = 3;
                        updateActiveSectionProfile();
                    } else {
                        Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    profileSelectionTop = 3;
                    setRoutingProfile();
                }
            });
        }, offroad_profile_selection));

        // Profile options
        profile_option1 = inflatedView.findViewById(R.id.profile_option1);
        // Option 1 toggles avoid tolls for the road families or picks easy off-road. For example,
        // off-road selected and option 1 pressed gives off_road_easy.
        profile_option1.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
            mapInstance.getMainThreadHandler().post(() -> {
                if (selectedPart != null) {
                    // Update the selected part's profile
                    if (!isCalculating) {
                        if (activeSelectionTop == 1 || activeSelectionTop == 2) {
                            // ROAD or FUN: toggle avoid tolls
                            activeSelectionAvoidTolls = !activeSelectionAvoidTolls;
                        } else if (activeSelectionTop == 3) {
                            // Off-road: mode 1
                            activeSelectionOffMode = 1;
                        }
                        updateActiveSectionProfile();
                    } else {
                        Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (profileSelectionTop == 1 || profileSelectionTop == 2) {
                        // ROAD or FUN: toggle avoid tolls
                        avoidTolls = !avoidTolls;
                        setRoutingProfile();
                    } else if (profileSelectionTop == 3) {
                        // Off-road: mode 1
                        offMode = 1;
                        setRoutingProfile();
                    }
                }
            });
        }, profile_option1));

        profile_option2 = inflatedView.findViewById(R.id.profile_option2);
        // Option 2 toggles avoid motorways for the road families or picks medium off-road.
        profile_option2.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
            mapInstance.getMainThreadHandler().post(() -> {
                if (selectedPart != null) {
                    // Update the selected part's profile
                    if (!isCalculating) {
                        if (activeSelectionTop == 1 || activeSelectionTop == 2) {
                            // ROAD or FUN: toggle no motorways
                            activeSelectionAvoidMotorways = !activeSelectionAvoidMotorways;
                        } else if (activeSelectionTop == 3) {
                            // Off-road: mode 2
                            activeSelectionOffMode = 2;
                        }
                        updateActiveSectionProfile();
                    } else {
                        Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (profileSelectionTop == 1 || profileSelectionTop == 2) {
                        // ROAD or FUN: toggle no motorways
                        avoidMotorways = !avoidMotorways;
                        setRoutingProfile();
                    } else if (profileSelectionTop == 3) {
                        // Off-road: mode 2
                        offMode = 2;
                        setRoutingProfile();
                    }
                }
            });
        }, profile_option2));

        // Third option: off-road only
        profile_option3 = inflatedView.findViewById(R.id.profile_option3);
        // Option 3 is visible only for off-road and picks the hard mode; for a selected road part
        // it only reapplies the unchanged profile.
        profile_option3.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
            mapInstance.getMainThreadHandler().post(() -> {
                if (selectedPart != null) {
                    // Update the selected part's profile
                    if (!isCalculating) {
                        if (activeSelectionTop == 3) {
                            // Off-road: mode 3
                            activeSelectionOffMode = 3;
                        }
                        updateActiveSectionProfile();
                    } else {
                        Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (profileSelectionTop == 3) {
                        // Off-road: mode 3
                        offMode = 3;
                        setRoutingProfile();
                    }
                }
            });
        }, profile_option3));

        // Label TextViews
        profile_option1_label = inflatedView.findViewById(R.id.profile_option1_label);
        profile_option2_label = inflatedView.findViewById(R.id.profile_option2_label);

        // Profile settings button
        profile_settings_button = inflatedView.findViewById(R.id.profile_settings_button);
        profile_settings_menu_overlay = inflatedView.findViewById(R.id.profile_settings_menu_overlay);
        profile_settings_special_button = inflatedView.findViewById(R.id.profile_settings_special_button);
        profile_settings_road_tuning_button = inflatedView.findViewById(R.id.profile_settings_road_tuning_button);
        profile_special_overlay = inflatedView.findViewById(R.id.profile_special_overlay);
        profile_road_tuning_overlay = inflatedView.findViewById(R.id.profile_road_tuning_overlay);

        // Profile special switches
        profile_special_consider_town = inflatedView.findViewById(R.id.profile_special_consider_town);
        profile_special_consider_forest = inflatedView.findViewById(R.id.profile_special_consider_forest);
        profile_special_consider_river = inflatedView.findViewById(R.id.profile_special_consider_river);
        profile_special_consider_noise = inflatedView.findViewById(R.id.profile_special_consider_noise);
        profile_special_consider_traffic = inflatedView.findViewById(R.id.profile_special_consider_traffic);

        // Profile road tuning switches
        profile_road_tuning_avoid_primary = inflatedView.findViewById(R.id.profile_road_tuning_avoid_primary);
        profile_road_tuning_avoid_secondary = inflatedView.findViewById(R.id.profile_road_tuning_avoid_secondary);
        profile_road_tuning_avoid_tertiary = inflatedView.findViewById(R.id.profile_road_tuning_avoid_tertiary);
        profile_road_tuning_avoid_urban = inflatedView.findViewById(R.id.profile_road_tuning_avoid_urban);

        // Load profile settings
        loadProfileSettings();

        // Initialize switch states from loaded values
        if (profile_special_consider_town != null) {
            // Switches start from the values loadProfileSettings just read.
            profile_special_consider_town.setChecked(profileConsiderTown);
            profile_special_consider_forest.setChecked(profileConsiderForest);
            profile_special_consider_river.setChecked(profileConsiderRiver);
            profile_special_consider_noise.setChecked(profileConsiderNoise);
            profile_special_consider_traffic.setChecked(profileConsiderTraffic);
        }

        if (profile_road_tuning_avoid_primary != null) {
            profile_road_tuning_avoid_primary.setChecked(profileAvoidPrimary);
            profile_road_tuning_avoid_secondary.setChecked(profileAvoidSecondary);
            profile_road_tuning_avoid_tertiary.setChecked(profileAvoidTertiary);
            profile_road_tuning_avoid_urban.setChecked(profileAvoidUrban);
        }

        // Draws the loaded global profile on the panel and writes it back to the preferences.
        setRoutingProfile();

        if (profile_settings_button != null) {
            // The cog opens a small menu that leads to the Special and Road Setting overlays.
            profile_settings_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::showProfileSettingsMenu), profile_settings_button));
        }

        if (profile_settings_menu_overlay != null) {
            // Tapping the dimmed overlay area closes it; closing a settings overlay saves its
            // switches.
            profile_settings_menu_overlay.setOnClickListener(v -> hideProfileSettingsMenu());
        }

        if (profile_settings_special_button != null) {
            profile_settings_special_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                hideProfileSettingsMenu();
                showProfileSpecialOverlay();
            }), profile_settings_special_button));
        }

        if (profile_settings_road_tuning_button != null) {
            profile_settings_road_tuning_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                hideProfileSettingsMenu();
                showProfileRoadTuningOverlay();
            }), profile_settings_road_tuning_button));
        }

        if (profile_special_overlay != null) {
            profile_special_overlay.setOnClickListener(v -> hideProfileSpecialOverlay());
        }

        if (profile_road_tuning_overlay != null) {
            profile_road_tuning_overlay.setOnClickListener(v -> hideProfileRoadTuningOverlay());
        }
    }

    /**
     * Binds finish, the full router button that leaves quick mode, and abort, which closes the
     * planner.
     */
    private void initFinishAndQuickMode() {
        // Finish button
        right_panel_button_finish = inflatedView.findViewById(R.id.right_panel_button_finish);
        right_panel_button_finish.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::finishRouting), right_panel_button_finish));

        // Full Router button
        quick_mode_full_router_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::cancelQuickMode), quick_mode_full_router_button));

        // Abort button
        quick_mode_abort_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::close), quick_mode_abort_button));
    }

    /**
     * Handles remote controller keys. While the profile panel is visible they move and activate
     * focus over its seven elements; otherwise only button 2 does anything, closing the planner.
     */
    public void doControllerAction(RemoteControllerKeys.controllerKeyTypes key) {
        // Handle profile selection panel navigation
        if (profile_selection_container != null && profile_selection_container.getVisibility() == View.VISIBLE) {
            if (!controllerActive) {
                // First press — just activate visual focus
                controllerActive = true;
                controllerOnCancel = false;
                updateControllerFocus();
                return;
            }

            // Up and down move focus among the panel elements, left and right toggle focus onto
            // the abort button, but only in quick mode.
            switch (key) {
                case up:
                    if (!controllerOnCancel) moveFocus(-1);
                    return;
                case down:
                    if (!controllerOnCancel) moveFocus(1);
                    return;
                case left:
                case right:
                    if (quickMode && quick_mode_abort_button != null) {
                        controllerOnCancel = !controllerOnCancel;
                        updateControllerFocus();
                    }
                    return;
                // Button 1 clicks the focused element, or aborts when the abort button has focus.
                case button_1:
                    if (controllerOnCancel) {
                        clearControllerFocus();
                        if (quick_mode_abort_button != null) quick_mode_abort_button.callOnClick();
                        return;
                    }
                    activateFocusedElement();
                    return;
                // Button 2 aborts quick mode through its button or closes the planner directly.
                case button_2:
                    clearControllerFocus();
                    if (quickMode && quick_mode_abort_button != null) {
                        quick_mode_abort_button.callOnClick();
                    } else {
                        close();
                    }
                    return;
            }
        } else if (key == RemoteControllerKeys.controllerKeyTypes.button_2) {
            close();
            return;
        }
    }

    /**
     * Steps focus in the given direction, skipping hidden elements, and stays put at either end.
     * Example: from option 2 (index 4) downward while option 3 is invisible, index 5 is skipped
     * and focus lands on the save button (6).
     */
    private void moveFocus(int direction) {
        int maxIndex = 6; // 0-2: main profiles, 3-5: sub-options, 6: save button
        int newIndex = controllerFocusIndex;

        // Eight tries are enough to cross the whole 0..6 range.
        for (int i = 0; i < 8; i++) {
            newIndex += direction;
            if (newIndex < 0 || newIndex > maxIndex) return;

            View el = getFocusableElement(newIndex);
            if (el != null && el.getVisibility() == View.VISIBLE) {
                controllerFocusIndex = newIndex;
                updateControllerFocus();
                return;
            }
        }
    }

    /**
     * Clicks the focused element; its handler repaints backgrounds, so the focus highlight is
     * reapplied 200 ms later.
     */
    private void activateFocusedElement() {
        View el = getFocusableElement(controllerFocusIndex);
        if (el != null) {
            el.callOnClick();
            // Re-apply focus after the click handler has updated colors/visibility
            mapInstance.getMainThreadHandler().postDelayed(this::updateControllerFocus, 200);
        }
    }

    /**
     * Maps focus indexes to views: 0 to 2 the families, 3 to 5 the options, 6 the save button;
     * anything else gives null.
     */
    private View getFocusableElement(int index) {
        switch (index) {
            case 0: return road_profile_selection;
            case 1: return road_fun_profile_selection;
            case 2: return offroad_profile_selection;
            case 3: return profile_option1;
            case 4: return profile_option2;
            case 5: return profile_option3;
            case 6: return save_profile_button;
            default: return null;
        }
    }

    /**
     * Get the default background drawable for a profile panel based on current selection state
     */
    private int getDefaultBackground(int index) {
        // With a selected part, use active selection state; otherwise use profile defaults
        int effProfile = selectedPart != null ? activeSelectionTop : profileSelectionTop;
        // The selection flags follow the same rule as the family above: the part's options when a
        // part is selected, the global ones otherwise.
        boolean effAvoidTolls = selectedPart != null ? activeSelectionAvoidTolls : avoidTolls;
        boolean effAvoidMotorways = selectedPart != null ? activeSelectionAvoidMotorways : avoidMotorways;
        int effOffMode = selectedPart != null ? activeSelectionOffMode : offMode;

        // Example: off-road with difficulty 2 fills option 2 and draws options 1 and 3 as
        // outlines; road families never fill option 3.
        switch (index) {
            case 0: // road_profile_selection
                return effProfile == 1 ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker;
            case 1: // road_fun_profile_selection
                return effProfile == 2 ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker;
            case 2: // offroad_profile_selection
                return effProfile == 3 ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker;
            case 3: // profile_option1
                if (effProfile == 3) return effOffMode == 1 ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker;
                else return effAvoidTolls ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker;
            case 4: // profile_option2
                if (effProfile == 3) return effOffMode == 2 ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker;
                else return effAvoidMotorways ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker;
            case 5: // profile_option3
                if (effProfile == 3) return effOffMode == 3 ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker;
                else return R.drawable.global_box_contour_thin_accent_darker;
            case 6: // save_profile_button
                return R.drawable.global_button_round_fill_gradient_dark;
            default: return R.drawable.global_box_contour_thin_accent_darker;
        }
    }

    /**
     * Repaints all seven elements, the focused one with the focus drawable and the rest with their
     * normal selection background; nothing happens before the first key press.
     */
    private void updateControllerFocus() {
        if (!controllerActive) return;
        for (int i = 0; i <= 6; i++) {
            View el = getFocusableElement(i);
            if (el != null) {
                if (i == controllerFocusIndex && !controllerOnCancel) {
                    el.setBackgroundResource(R.drawable.global_button_round_fill_dark);
                } else {
                    el.setBackgroundResource(getDefaultBackground(i));
                }
            }
        }
        // Apply focus to quick mode abort button
        if (quickMode && quick_mode_abort_button != null) {
            if (controllerOnCancel) {
                quick_mode_abort_button.setBackgroundResource(R.drawable.global_button_round_fill_dark);
            } else {
                quick_mode_abort_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_dark);
            }
        }
    }

    /**
     * Ends controller navigation and restores normal backgrounds, including the abort button in
     * quick mode.
     */
    private void clearControllerFocus() {
        controllerActive = false;
        controllerOnCancel = false;
        for (int i = 0; i <= 6; i++) {
            View el = getFocusableElement(i);
            if (el != null) {
                el.setBackgroundResource(getDefaultBackground(i));
            }
        }
        if (quickMode && quick_mode_abort_button != null) {
            quick_mode_abort_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_dark);
        }
    }

    /**
     * Starts the next controller session on the displayed family; for example off-road (3) puts
     * focus on index 2.
     */
    public void resetControllerSelection() {
        controllerActive = false;
        controllerOnCancel = false;
        int profile = (selectedPart != null) ? activeSelectionTop : profileSelectionTop;
        controllerFocusIndex = Math.max(0, profile - 1);
    }

    /**
     * Adds the given points through screenLongPress without recording undo. With two or more it
     * switches into quick mode, shows the profile panel, selects the first routed part and
     * animates the map to the points.
     */
    private void initPointsAndAnimate(List<GeoPoint> geoPoints) {
        if (geoPoints != null) {
            suppressUndoRecording = true;
            try {
                for (GeoPoint g : geoPoints) {
                    // Each point is added as if long-pressed, so the current tool mode and the
                    // active global profile apply.
                    screenLongPress(g);
                }
                // A single point stays in normal mode, because quick mode needs a route to go.
                if (geoPoints.size() > 1) {
                    if (auto_undo != null) auto_undo.setVisibility(View.GONE);
                    center_center.setVisibility(View.INVISIBLE);
                    // In portrait the centre panel is removed and the profile panel weights change
                    // to 1 and 98 so it sits near the top; cancelQuickMode restores 5 and 45.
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
                    // The first part is assigned directly, so the profile buttons act on that part
                    // while in quick mode.
                    if (sections != null && !sections.isEmpty() && !sections.get(0).getRoutedParts().isEmpty()) {
                        selectedPart = sections.get(0).getRoutedParts().get(0);
                    }
                    // Set only here, after the loop, because screenLongPress refuses points while
                    // quickMode is true.
                    quickMode = true;

                    // Box spanning the given points, animated to and then paused.
                    BoundingBox boundingBox = new BoundingBox(geoPoints);
                    mapInstance.getMapAnimator().animateToBoundingBoxAndPause(boundingBox, false, true);
                }
            } finally {
                suppressUndoRecording = false;
            }
        }
    }

    /**
     * Adds a point picked elsewhere, such as a search result. With no sections it is added at once
     * as a long press; otherwise a dialog asks whether to append it, insert it into a tapped line
     * or insert it automatically.
     */
    public void addNewPlannerPoint(GeoPoint geoPoint, String prefilledName) {
        // The search button may have slid out, so it is brought back in.
        if (right_panel_button_search != null && right_panel_button_search.getVisibility() != View.VISIBLE) {
            Animate.viewSlideInRightCallback(right_panel_button_search);
        }

        // Only one add-point dialog exists at a time.
        if (addPointDialog != null) {
            addPointDialog.close();
            addPointDialog = null;
        }

        if (sections == null || sections.isEmpty()) {
            screenLongPress(geoPoint);
            return;
        }

        // The answer is matched on the three button labels passed below; any other answer only
        // closes the dialog.
        dialogOutput result = button -> {
            if (addPointDialog != null) {
                addPointDialog.close();
                addPointDialog = null;
            }
            if (button.equals("End")) {
                screenLongPress(geoPoint);
            } else if (button.equals("Tap Line")) {
                enableTapLineMode(geoPoint);
            } else if (button.equals("Automatic")) {
                insertPointAutomatic(geoPoint);
            }
        };

        // Without a name the dialog shows no message.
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

    /**
     * Records the first point, last point and mean position of the planner section when the auto
     * dialog opens; resolveAutoPlanRadiusCenter and resolveAutoPlanLoopEndPoint read them later in
     * the run.
     */
    private void captureAutoPlanDialogSnapshot() {
        autoPlanDialogAppendCenter = null;
        autoPlanDialogPointsCenter = null;
        autoPlanDialogFirstPoint = null;

        // This can create 'Section 1' when no section exists yet.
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

        // Plain mean of latitudes and longitudes; for example points at (48.0, 11.0) and (48.2,
        // 11.4) give (48.1, 11.2).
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
        // When the chosen section has no usable points, the mean over all sections is tried
        // instead.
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
        if (count > 0) {
            autoPlanDialogPointsCenter = new GeoPoint(sumLat / count, sumLon / count);
        }
    }

    /**
     * Redraws the radius ring on the main-thread handler. The old layer is always removed first,
     * and a new one is drawn only while a run is active with a positive radius and a center.
     */
    private void updateAutoPlanRadiusOverlay() {
        if (mapInstance == null) {
            autoPlanRadiusLayer = null;
            return;
        }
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
            // A radius of zero or less, a null center, or no run in progress leaves the map with
            // no overlay. The old layer has already been removed at this point.
            if (radiusMeters <= 0.0 || radiusCenter == null || !autoPlanningInProgress) {
                return;
            }

            // 72 vertices, one every 5 degrees.
            List<GeoPoint> ring = buildAutoPlanRadiusCirclePoints(radiusCenter, radiusMeters, 72);
            if (ring.isEmpty() || mapInstance.getMapView() == null) {
                return;
            }

            org.oscim.layers.vector.VectorLayer layer = new org.oscim.layers.vector.VectorLayer(mapInstance.getMapView().map());
            // A translucent fill with alpha 0.08 and a 2 px outline in the same color.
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
            autoPlanRadiusLayer = layer;
            try {
                mapInstance.getSourceManager().addLayer(layer);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Builds a ring of vertices at equal bearings around the center, at least 12 of them, so 72
     * gives one every 5 degrees. A null center or non-positive radius gives an empty list.
     */
    private List<GeoPoint> buildAutoPlanRadiusCirclePoints(GeoPoint center, double radiusMeters, int points) {
        List<GeoPoint> output = new ArrayList<>();
        if (center == null || radiusMeters <= 0.0) {
            return output;
        }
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

    /**
     * Opens the auto planner dialog with defaults built from preferences and the current plan.
     * Every button closes the dialog, saves the config and runs its follow-up after a short delay;
     * only the apply button starts planning.
     */
    private void showAutoPlannerDialog() {
        // Taken before the dialog opens, so the radius center and loop end refer to the points as
        // they were at that time.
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
                        // Apply is recognized by comparing the pressed label with the apply
                        // string.
                        boolean applyRequested = button != null && button.equals(buttonStart);
                        closeAutoPlannerDialogThen(() -> {
                            saveAutoPlannerConfig(config);
                            if (applyRequested) {
                                startAutoPlanning(config);
                            }
                        });
                        // The spinner shows at once; startAutoPlanning hides it again on each
                        // early exit.
                        if (applyRequested) {
                            setAutoPlanSpinnerVisible(true);
                        }
                    }

                    // The profile and POI buttons close the dialog and open the matching panel,
                    // sliding the side button out first when it is visible.
                    @Override
                    public void changeProfileRequested(auto_planner.AutoPlanConfig config) {
                        closeAutoPlannerDialogThen(() -> {
                            saveAutoPlannerConfig(config);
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

    /**
     * Closes the dialog and runs the follow-up 170 ms later on the main-thread handler.
     */
    private void closeAutoPlannerDialogThen(Runnable runnable) {
        if (autoPlannerDialog != null) {
            autoPlannerDialog.close();
            autoPlannerDialog = null;
        }
        if (runnable != null && mapInstance != null) {
            mapInstance.getMainThreadHandler().postDelayed(runnable, 170);
        }
    }

    /**
     * Builds the dialog defaults. Without a stored time key it derives them from the plan: hours
     * from the current trip time, preference from the global profile, append mode when any point
     * exists. With stored settings each value is read and clamped.
     */
    private auto_planner.AutoPlanConfig buildAutoPlannerDefaults() {
        // Example: 5400 s of routes is 1.5 h, rounded up to 2; an empty trip gives 1. The result
        // is clamped to 1..8 hours.
        int defaultHours = clampHours(Math.max(1, (int) Math.ceil(getTotalTimeSeconds() / 3600.0)));
        int defaultPreference = resolveDefaultAutoPlanPreference();
        auto_planner.ApplyMode defaultApplyMode = hasAnyPlannerPoints()
                ? auto_planner.ApplyMode.APPEND
                : auto_planner.ApplyMode.USE_POINTS;
        // Positional values: hours, loop off, no fuel stops, preference, apply mode, the two
        // global avoid flags, no radius, and -1 for no preferred direction.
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
        if (preferences == null || !preferences.contains("trip_planner_auto_time_hours")) {
            return defaults;
        }

        int timeHours = clampHours(preferences.getInt("trip_planner_auto_time_hours", defaults.getTimeHours()));
        boolean loop = preferences.getBoolean("trip_planner_auto_loop", defaults.isLoop());
        // Fuel intervals are kept within 0..800 km.
        int fuelIntervalKm = clampInt(preferences.getInt("trip_planner_auto_fuel_km", defaults.getFuelIntervalKm()), 0, 800);
        int preference = normalizeAutoPlanPreference(preferences.getInt("trip_planner_auto_road_pref", defaults.getRoadOffroadPreference()));
        // Loops allow at most a 300 km radius, other plans 600 km.
        int maxRadiusKmForLoopState = loop ? 300 : 600;
        int pointRadiusKm = clampInt(preferences.getInt("trip_planner_auto_radius_km", defaults.getPointRadiusKm()), 0, maxRadiusKmForLoopState);
        // Values saved without the degrees flag are read as legacy direction indexes.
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
        // Append needs existing points, so a stored append mode becomes use-points on an empty
        // plan.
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

    /**
     * Persists the dialog config with the same clamps applied when reading it back; for example a
     * fuel interval of 900 km is stored as 800.
     */
    private void saveAutoPlannerConfig(auto_planner.AutoPlanConfig config) {
        if (config == null || mapInstance == null || mapInstance.getPreferencesManagerMap() == null) {
            return;
        }
        SharedPreferences preferences = mapInstance.getPreferencesManagerMap().getMapPreferences();
        if (preferences == null) {
            return;
        }
        // A null apply mode is stored as USE_POINTS.
        auto_planner.ApplyMode safeMode = config.getApplyMode() != null ? config.getApplyMode() : auto_planner.ApplyMode.USE_POINTS;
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

    /**
     * Parses the stored enum name; null, blank or unknown names give the fallback.
     */
    private auto_planner.ApplyMode parseAutoPlanApplyMode(String raw, auto_planner.ApplyMode fallback) {
        if (raw == null || raw.trim().isEmpty()) {
            return fallback;
        }
        try {
            return auto_planner.ApplyMode.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }



    /**
     * Snapped route points with their profiles, plus fuel stops found beside them.
     */
    private static class ResolvedAutoPlanPoints {
        final List<AutoPlanQueueItem> routeItems;
        final List<GeoPoint> fuelStops;

        ResolvedAutoPlanPoints(List<AutoPlanQueueItem> routeItems, List<GeoPoint> fuelStops) {
            this.routeItems = routeItems;
            this.fuelStops = fuelStops;
        }
    }

    /**
     * Result of buildAutoPlanProfilePlan: normalized preference, number of points, the per-point
     * profile list and the profile applied to the planner globally.
     */
    private static class AutoPlanProfilePlan {
        final int preference;
        final int pointCount;
        final List<RoutedPart.routingProfiles> profiles;
        final RoutedPart.routingProfiles primaryProfile;

        AutoPlanProfilePlan(int preference, int pointCount, List<RoutedPart.routingProfiles> profiles,
                RoutedPart.routingProfiles primaryProfile) {
            this.preference = preference;
            this.pointCount = pointCount;
            // A null list becomes empty, so callers only need to test isEmpty.
            this.profiles = profiles != null ? profiles : new ArrayList<RoutedPart.routingProfiles>();
            this.primaryProfile = primaryProfile;
        }
    }

    /**
     * Entry point of an auto planning run on the main thread. It checks the preconditions,
     * resolves section and start, builds the profile plan and may skip when the route already
     * matches. Then it applies the primary profile, records one undo entry and, in use-points
     * mode, re-profiles existing routed parts before continueAutoPlanning adds points.
     */
    private void startAutoPlanning(auto_planner.AutoPlanConfig config) {
        if (config == null) {
            setAutoPlanSpinnerVisible(false);
            return;
        }
        // Loops ignore the dialog direction; other plans take it as the preferred bearing, or NaN
        // when none is set.
        autoPlanPreferredBearing = config.isLoop() ? Float.NaN : resolveAutoPlanPreferredBearing(config);
        Log.v("TripPlannerAuto",
                "Start auto planning: timeHours=" + config.getTimeHours() +
                        " loop=" + config.isLoop() +
                        " fuelKm=" + config.getFuelIntervalKm() +
                        " roadOffroad=" + config.getRoadOffroadPreference() +
                        " radiusKm=" + config.getPointRadiusKm() +
                        " applyMode=" + config.getApplyMode());
        // Quick mode, a running calculation and a running plan all block a new run; each early
        // exit hides the spinner the dialog showed.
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

        // This can create the first section when none exists.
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
        // Append mode needs at least one existing point to append to.
        if (applyMode == auto_planner.ApplyMode.APPEND && !hasAnyPlannerPoints()) {
            Log.v("TripPlannerAuto", "Append mode selected but no planner points available.");
            Toast.makeText(mapInstance.getContext(), "Add at least one point to append auto planning.", Toast.LENGTH_SHORT).show();
            setAutoPlanSpinnerVisible(false);
            return;
        }
        // Cleared before any exit below, so an interval from an earlier run cannot trigger fuel
        // stops.
        autoPlanFuelIntervalKm = 0;
        // The start is the last point of the section, otherwise the device location.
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
        // The skip check runs before any state is changed, so skipping leaves profiles and history
        // untouched.
        if (shouldSkipAutoPlan(config, targetSection, applyMode)) {
            Toast.makeText(mapInstance.getContext(), "Route already matches auto plan settings.", Toast.LENGTH_SHORT).show();
            setAutoPlanSpinnerVisible(false);
            return;
        }
        // From here the run counts as active, the trip POI layer is suppressed and cleared, and
        // the global profile follows the plan.
        autoPlanningInProgress = true;
        autoPlanSuppressTripAutoPoi = true;
        getTripAutoPOI().cleanAll();
        Log.v("TripPlannerAuto",
                "Selected auto plan: preference=" + plan.preference +
                        " points=" + plan.pointCount +
                        " primaryProfile=" + plan.primaryProfile);
        applyAutoProfileSelection(plan.primaryProfile, config);
        // One undo entry is taken here, before the run changes any part.
        recordUndoState();
        if (applyMode == auto_planner.ApplyMode.USE_POINTS) {
            // Existing routed parts are switched to the new profile before new points are added
            List<RoutedPart> parts = collectRoutedPartsForProfileUpdate();
            Log.v("TripPlannerAuto", "Updating existing routed parts: " + parts.size());
            if (!parts.isEmpty()) {
                // Profile updates run first through their own queue, and planning continues in its
                // completion callback.
                enqueueProfileUpdates(parts, plan.primaryProfile, () -> continueAutoPlanning(config, targetSection, plan, applyMode));
                return;
            }
        }
        continueAutoPlanning(config, targetSection, plan, applyMode);
    }

    /**
     * Decides that nothing needs to be planned. That holds only in use-points mode with existing
     * points, when the trip time lies within tolerance of the target, every point lies inside the
     * radius around its center, and for loops the first and last points coincide within 1 m.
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
        // With a radius set, a single point outside it means the plan must run.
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
                if (radiusCenter.sphericalDistance(location) > radiusMeters) {
                    return false;
                }
            }
        }
        // A loop needs at least two points with matching ends to count as done.
        if (config.isLoop()) {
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
     * Second stage on the main thread: computes the remaining time, adds the start point to an
     * empty section and hands the heavy work to runInSingleThread_1.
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

        // An empty section gets the start point itself, so new parts grow from it.
        boolean appendPointsAfterPlan = targetSection.getPoints().isEmpty();
        // Example: a 3 h target with 1 h already planned leaves 7200 s; a plan already at or over
        // the target stops here.
        int remainingSeconds = Math.max(0, (config.getTimeHours() * 3600) - getTotalTimeSeconds());
        if (remainingSeconds <= 0) {
            Log.v("TripPlannerAuto", "Remaining time <= 0. Nothing to add.");
            Toast.makeText(mapInstance.getContext(), "Route already meets selected time.", Toast.LENGTH_SHORT).show();
            resetAutoPlanRunState();
            autoPlanningInProgress = false;
            setAutoPlanSpinnerVisible(false);
            return;
        }
        // The fuel interval takes effect from here, clamped to 0..800 km.
        autoPlanFuelIntervalKm = clampInt(config.getFuelIntervalKm(), 0, 800);
        if (appendPointsAfterPlan) {
            Log.v("TripPlannerAuto", "Add start point: " + formatPoint(startPoint));
            targetSection.addPoint(startPoint, 1, plan != null ? plan.primaryProfile : null);
            targetSection.setPointsVisible(true);
        }

        // Final copies for the task lambda.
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
     * Computes the plan away from the main-thread handler: map bounds, target distance, radius and
     * loop adjustments, candidate points and their snapping. It posts the resulting queue back to
     * the main-thread handler, and every failure goes through postAutoPlanFailure.
     */
    private void continueAutoPlanningAsync(auto_planner.AutoPlanConfig config, Section targetSection,
                                           AutoPlanProfilePlan plan, auto_planner.ApplyMode applyMode,
                                           GeoPoint startPoint, int remainingSeconds) {
        // The run may have been stopped while this task waited.
        if (!autoPlanningInProgress || config == null || targetSection == null || plan == null || startPoint == null) {
            return;
        }
        // Bounds come from the POI files of the loaded maps; without them there is no area to plan
        // within.
        autoPlanMapBounds = resolveAutoPlanMapBounds();
        if (autoPlanMapBounds == null || autoPlanMapBounds.isEmpty()) {
            postAutoPlanFailure("Auto plan bounds missing, aborting.",
                    "Download maps for this area before auto planning.");
            return;
        }
        // The active bounds is the smallest map area containing the start.
        autoPlanActiveBounds = resolveAutoPlanActiveBounds(startPoint, autoPlanMapBounds);
        if (autoPlanActiveBounds == null) {
            postAutoPlanFailure("Auto plan bounds missing for start point, aborting.",
                    "Start point is outside downloaded maps.");
            return;
        }

        double speedKmh = getEstimatedSpeedKmh(plan.profiles);
        // Example: 7200 s remaining at an average 60 km/h gives 120 km; a six-point road plan
        // scales it by 0.7 to 84 km, and a loop by a further 0.85 to 71.4 km.
        double targetDistanceMeters = (remainingSeconds / 3600.0) * speedKmh * 1000.0;
        targetDistanceMeters = applyAutoPlanDistanceScale(targetDistanceMeters,
                plan,
                config.isLoop());
        // Plans never go below 2 km.
        targetDistanceMeters = Math.max(2000.0, targetDistanceMeters);

        int pointRadiusKm = config.getPointRadiusKm();
        double maxDistanceMeters = 0.0;
        if (pointRadiusKm > 0) {
            maxDistanceMeters = pointRadiusKm * 1000.0;
        }
        int pointCount = plan.pointCount;
        List<RoutedPart.routingProfiles> autoPlanProfiles = new ArrayList<>(plan.profiles);
        // Profiles are repeated cyclically so there is one per point.
        if (!autoPlanProfiles.isEmpty() && autoPlanProfiles.size() != pointCount) {
            autoPlanProfiles = expandAutoPlanProfiles(autoPlanProfiles, pointCount);
        }
        // Checked again because the bounds reads above can take long.
        if (!autoPlanningInProgress) {
            return;
        }
        // With a radius the distance is capped: loops by the loop length that fits the radius,
        // other plans by the radius itself, and the point count grows to spread what is left.
        if (maxDistanceMeters > 0) {
            GeoPoint radiusCenter = resolveAutoPlanRadiusCenter(targetSection, startPoint, applyMode);
            double maxDistanceForPoints = maxDistanceMeters;
            autoPlanRadiusCenter = radiusCenter;
            autoPlanRadiusMeters = maxDistanceMeters;
            // A loop with a preferred bearing moves the radius center by the radius, opposite to
            // that bearing, before the ring is drawn.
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
            // Example: 150 km wanted with a 60 km radius leaves 60 km, spread over the boosted
            // point count.
            targetDistanceMeters = Math.min(targetDistanceMeters, maxDistanceForPoints);
        } else {
            // Without a radius any previous ring is removed.
            autoPlanRadiusCenter = null;
            autoPlanRadiusMeters = 0.0;
            updateAutoPlanRadiusOverlay();
        }

        // Bearing order: preferred direction, then the direction between the last two points, then
        // the device bearing, else 0.
        float bearing = getAutoBearing(targetSection, startPoint);
        // Non-loop plans use the resolved loop start; loops always anchor at the start point.
        GeoPoint resolvedLoopStart = resolveAutoLoopStart(targetSection, startPoint, applyMode);
        GeoPoint loopStart = startPoint;
        if (!config.isLoop()) {
            loopStart = resolvedLoopStart;
        }
        if (config.isLoop()) {
            // For loops the distance may only shrink, to the value adjustLoopDistance gives for
            // the actual circle points.
            double adjustedLoop = adjustLoopDistance(startPoint, loopStart, targetDistanceMeters, bearing, pointCount);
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
        // Base values for retries, with a fresh budget of six retries.
        autoPlanBaseDistanceMeters = targetDistanceMeters;
        autoPlanBaseBearing = bearing;
        autoPlanRetriesRemaining = 6;
        autoPlanRetryAttempt = 0;

        // Must run before snapping, because resolveAutoPlanPoint reads the POI state.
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

        // An empty fuel index set is passed; fuel stops are found later along the routed path
        // instead.
        ResolvedAutoPlanPoints resolved = resolveAutoPlanPoints(routePoints,
                autoPlanProfiles,
                new HashSet<>(),
                startPoint,
                config.isLoop(),
                applyMode);
        // The toast names POIs or roads, depending on which snapping was in use.
        if (resolved.routeItems.isEmpty()) {
            postAutoPlanFailure("No auto plan points after POI/road snap.",
                    autoPlanUsePoi ? "No POIs found for selected types." : "No valid road points found for auto planning.");
            return;
        }

        final List<AutoPlanQueueItem> routeItems = resolved.routeItems;
        // Queueing happens on the main-thread handler; on completion the run is marked finished
        // and the fuel step is scheduled.
        mapInstance.getMainThreadHandler().post(() -> {
            if (!autoPlanningInProgress) {
                return;
            }
            enqueueAutoPoints(targetSection, routeItems, () -> {
                autoPlanningInProgress = false;
                scheduleAutoPlanFuelStops(targetSection);
            });
        });
    }

    /**
     * Logs the reason, then on the main-thread handler shows the toast when one is given, resets
     * all run state and hides the spinner.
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
     * Section for auto planning: the active section, else a new 'Section 1' when none exists, else
     * the last section with points, else the last section.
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

    /**
     * True when any section holds at least one point.
     */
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

    /**
     * Collects every routed part (mode 1) of all sections; straight-line parts keep their shape
     * and profile.
     */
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
                if (part.getMode() == 1) {
                    parts.add(part);
                }
            }
        }
        return parts;
    }

    /**
     * Start of new parts: the last point of the section, else the device location, else null.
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

    /**
     * Reads the bounds of each loaded map through its matching POI file. Maps whose path contains
     * 'world' or that lack a POI file are skipped, and each database is closed afterwards even on
     * errors.
     */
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
            if (mapPath.contains("world")) {
                continue;
            }
            // The POI file sits next to the map, with 'osm.poi' in place of 'osm.map' in the path.
            File poiFile = new File(mapPath.replace("osm.map", "osm.poi"));
            if (!poiFile.exists()) {
                Log.v("TripPlannerAuto", "Auto plan: missing POI file for " + mapPath);
                continue;
            }
            PoiPersistenceManager pm = AndroidPoiPersistenceManagerFactory
                    .getPoiPersistenceManager(poiFile.getAbsolutePath(), true);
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

    /**
     * Among boxes that hold the start, the one with the smallest latitude by longitude span wins,
     * so a small regional map beats a large overlapping one; boxes of zero area never win.
     */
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
            if (area > 0 && area < bestArea) {
                bestArea = area;
                best = box;
            }
        }
        return best;
    }

    /**
     * Loop anchor: in append mode the start point, otherwise the first point of the section.
     */
    private GeoPoint resolveAutoLoopStart(Section targetSection, GeoPoint startPoint, auto_planner.ApplyMode applyMode) {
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
     * Returns the preferred bearing when set; otherwise the direction from the second-to-last
     * point to the start, then the device bearing, then 0.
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

    /**
     * Turns the preference 1..5 into a point count and a repeating profile pattern. For example,
     * preference 2 gives 12 profiles cycling fun, fun, off-road easy, with the fun road profile as
     * primary.
     */
    private AutoPlanProfilePlan buildAutoPlanProfilePlan(auto_planner.AutoPlanConfig config) {
        if (config == null) {
            return null;
        }
        int preference = normalizeAutoPlanPreference(config.getRoadOffroadPreference());
        RoutedPart.routingProfiles roadFun = resolveRoadFunProfile(config.isAvoidTolls(), config.isAvoidMotorways());
        List<RoutedPart.routingProfiles> profiles = new ArrayList<>();
        int pointCount;
        RoutedPart.routingProfiles primary = roadFun;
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

    /**
     * Fun road profile for the avoid flags; for example tolls avoided and motorways allowed gives
     * road_fun_avoid_tolls.
     */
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

    /**
     * Fills the list up to pointCount by cycling the pattern; pattern (A, B) and 5 points gives A,
     * B, A, B, A. It only appends, so entries already present count toward the total.
     */
    private void appendProfilePattern(List<RoutedPart.routingProfiles> profiles, int pointCount,
            RoutedPart.routingProfiles... pattern) {
        if (profiles == null || pattern == null || pattern.length == 0) {
            return;
        }
        int total = Math.max(0, pointCount);
        int index = 0;
        while (profiles.size() < total) {
            profiles.add(pattern[index % pattern.length]);
            index++;
        }
    }

    /**
     * Builds a new list of pointCount entries by cycling the base list; 3 entries stretched to 7
     * use indexes 0, 1, 2, 0, 1, 2, 0.
     */
    private List<RoutedPart.routingProfiles> expandAutoPlanProfiles(List<RoutedPart.routingProfiles> base,
            int pointCount) {
        List<RoutedPart.routingProfiles> expanded = new ArrayList<>();
        if (base == null || base.isEmpty() || pointCount <= 0) {
            return expanded;
        }
        for (int i = 0; i < pointCount; i++) {
            expanded.add(base.get(i % base.size()));
        }
        return expanded;
    }

    /**
     * Default preference from the global profile: off-road medium or hard gives 5, easy off-road
     * 4, the road families 1.
     */
    private int resolveDefaultAutoPlanPreference() {
        if (profileSelectionTop == 3) {
            return offMode >= 2 ? 5 : 4;
        }
        return 1;
    }

    private int clampAutoPlanPreference(int preference) {
        return Math.max(1, Math.min(5, preference));
    }

    /**
     * Turns a stored direction into degrees: negative means none (-1), and legacy values below 8
     * count in eighths, so 3 becomes 135.
     */
    private int resolveAutoPlanDirectionIndex(int directionIndex, boolean preferAbsolute) {
        if (directionIndex < 0) {
            return -1;
        }
        if (!preferAbsolute && directionIndex < 8) {
            int degrees = Math.round(directionIndex * 45f);
            return normalizeAutoPlanDirectionIndex(degrees);
        }
        return normalizeAutoPlanDirectionIndex(directionIndex);
    }

    /**
     * Keeps 0..359 unchanged, wraps larger values (370 becomes 10) and maps negatives to -1.
     */
    private int normalizeAutoPlanDirectionIndex(int directionIndex) {
        if (directionIndex < 0) {
            return -1;
        }
        if (directionIndex <= 359) {
            return directionIndex;
        }
        int normalized = directionIndex % 360;
        if (normalized < 0) {
            normalized += 360;
        }
        return normalized;
    }

    /**
     * Bearing in degrees from the config direction, or NaN when none is set.
     */
    private float resolveAutoPlanPreferredBearing(auto_planner.AutoPlanConfig config) {
        if (config == null) {
            return Float.NaN;
        }
        int directionIndex = normalizeAutoPlanDirectionIndex(config.getDirectionIndex());
        if (directionIndex < 0) {
            return Float.NaN;
        }
        return normalizeAutoPlanBearing(directionIndex);
    }

    /**
     * Shrinks the straight-line target: 0.7 for up to six points or 0.55 for more, minus 0.05
     * times the off-road share, times 0.85 for loops, clamped to 0.35..1.0. Example: 12 points,
     * half off-road, loop gives (0.55 − 0.025) × 0.85 ≈ 0.446.
     */
    private double applyAutoPlanDistanceScale(double requestedMeters, AutoPlanProfilePlan plan, boolean loopMode) {
        if (requestedMeters <= 0) {
            return requestedMeters;
        }
        int pointCount = plan != null ? plan.pointCount : 6;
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

    /**
     * Counts the off-road entries behind the off-road share.
     */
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

    /**
     * Raises the point count by the ratio of wanted to allowed distance, capped at 36. Example: 6
     * points, 150 km wanted, 60 km allowed gives ceil(6 × 2.5) = 15.
     */
    private int boostAutoPlanPointCount(int basePoints, double adjustedMeters, double requestedMeters) {
        if (basePoints <= 0 || requestedMeters <= 0 || adjustedMeters <= 0 || adjustedMeters <= requestedMeters) {
            return basePoints;
        }
        double ratio = adjustedMeters / requestedMeters;
        int adjusted = (int) Math.ceil(basePoints * ratio);
        adjusted = Math.max(basePoints, adjusted);
        return Math.min(36, adjusted);
    }

    /**
     * Applies a profile to the global selection without copying tuning switches.
     */
    private void applyAutoProfileSelection(RoutedPart.routingProfiles profile) {
        applyAutoProfileSelection(profile, null);
    }

    /**
     * Sets the global family and options from one routing profile and, with a config, copies its
     * tuning switches; setRoutingProfile then redraws the panel and saves the choice.
     * off_road_easy falls to the default case.
     */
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
            case off_road_medium:
                profileSelectionTop=3;
                offMode=2;
                break;
            case off_road_hard:
                profileSelectionTop=3;
                offMode=3;
                break;
            default:
                profileSelectionTop=3;
                offMode=1;
                break;
        }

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
        setRoutingProfile();
    }

    /**
     * Assumed average speed per profile: fast road 80, fun road 60, off-road easy 40, medium 30,
     * hard 20 km/h; null or unknown gives 50.
     */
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

    /**
     * Mean of the per-profile speeds; fun, fun, off-road easy averages (60 + 60 + 40) / 3 ≈ 53.3
     * km/h.
     */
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
        return sum / (double) count;
    }

    /**
     * Lays out candidate points before snapping. Loops place them on a circle; other plans place
     * them at equal spacing along one bearing from the origin. A null start or a non-positive
     * distance gives an empty list.
     */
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
        // With a radius limit the line starts at the radius center, else at the start point.
        GeoPoint origin = autoPlanRadiusMeters > 0 && autoPlanRadiusCenter != null ? autoPlanRadiusCenter : start;
        // Example: 60 km over 6 points puts candidates at 10, 20, … 60 km from the origin.
        double spacing = targetMeters / resolvedPointCount;
        float baseBearing = bearingDeg;
        // When the origin differs from the start, the line follows the direction from origin
        // through the start.
        if (origin != null && start != null && !isSameLocation(origin, start)) {
            baseBearing = (float) origin.bearingTo(start);
        }
        for (int i = 1; i <= resolvedPointCount; i++) {
            double dist = spacing * i;
            GeoPoint point = computePointByBearing(origin, baseBearing, dist);
            // Points past the map edge are pulled back or dropped, and a point on the start itself
            // is skipped.
            point = clampAutoPlanPoint(origin, point);
            if (point == null || isSameLocation(start, point)) {
                continue;
            }
            points.add(point);
        }
        return points;
    }

    /**
     * Radius center when one is set, else the start.
     */
    private GeoPoint resolveAutoLoopCenter(GeoPoint start) {
        if (autoPlanRadiusCenter != null) {
            return autoPlanRadiusCenter;
        }
        return start;
    }

    /**
     * Circle center for a loop: with a radius limit or no preferred bearing, the base center;
     * otherwise the base center shifted by the loop radius against the preferred bearing.
     */
    private GeoPoint resolveLoopCenterForDistance(GeoPoint start, double targetMeters) {
        GeoPoint baseCenter = resolveAutoLoopCenter(start);
        if (baseCenter == null) {
            return null;
        }
        if (autoPlanRadiusMeters > 0 || Float.isNaN(autoPlanPreferredBearing)) {
            return baseCenter;
        }
        double radiusMeters = resolveLoopRadiusMeters(targetMeters, baseCenter, start);
        return resolveDirectionalLoopCenter(baseCenter, radiusMeters);
    }

    /**
     * Moves the anchor by radiusMeters toward the bearing opposite the preferred one; a preferred
     * bearing of 90 degrees shifts it toward 270. Without a bearing or positive radius the anchor
     * is returned unchanged.
     */
    private GeoPoint resolveDirectionalLoopCenter(GeoPoint anchor, double radiusMeters) {
        if (anchor == null || radiusMeters <= 0 || Float.isNaN(autoPlanPreferredBearing)) {
            return anchor;
        }
        float oppositeBearing = normalizeAutoPlanBearing(autoPlanPreferredBearing + 180f);
        GeoPoint shifted = computePointByBearing(anchor, oppositeBearing, radiusMeters);
        return shifted != null ? shifted : anchor;
    }

    /**
     * Radius so circle plus legs to and from the start match the target. With the start inside,
     * 2πr + 2(r − d) = target gives r = (target + 2d)/(2π + 2); outside, r = (target − 2d)/(2π −
     * 2). Example: d = 0 and 60 km gives about 7.24 km.
     */
    private double resolveLoopRadiusMeters(double targetMeters, GeoPoint center, GeoPoint start) {
        if (center == null || targetMeters <= 0) {
            return 0;
        }
        double minRadiusMeters = 50.0;
        double offsetMeters = start != null ? center.sphericalDistance(start) : 0.0;
        // Circumference plus the legs between start and circle should add up to the target distance
        double denom = (2.0 * Math.PI) + 2.0;
        double radius = (targetMeters + 2.0 * offsetMeters) / denom;
        if (offsetMeters > 0 && radius < offsetMeters) {
            double altDenom = (2.0 * Math.PI) - 2.0;
            if (altDenom > 0) {
                radius = (targetMeters - 2.0 * offsetMeters) / altDenom;
            }
        }
        // Bad arithmetic falls back to a plain circle; the radius is then kept at least 50 m and
        // at most the radius limit.
        if (Double.isNaN(radius) || Double.isInfinite(radius)) {
            radius = targetMeters / (2.0 * Math.PI);
        }
        if (radius < minRadiusMeters) {
            radius = minRadiusMeters;
        }
        if (autoPlanRadiusMeters > 0) {
            double maxRadius = autoPlanRadiusMeters;
            if (radius > maxRadius) {
                radius = maxRadius;
            }
        }
        return radius;
    }

    /**
     * Largest loop length that fits a radius: circumference plus twice the gap between start and
     * circle. Example: a 20 km radius with the start at the center gives 125.7 + 40 ≈ 165.7 km.
     */
    private double resolveLoopMaxDistance(double radiusMeters, GeoPoint center, GeoPoint start) {
        if (radiusMeters <= 0) {
            return 0;
        }
        GeoPoint anchor = center != null ? center : start;
        double offsetMeters = (anchor != null && start != null) ? anchor.sphericalDistance(start) : 0.0;
        return (2.0 * Math.PI * radiusMeters) + ((Math.abs(offsetMeters - radiusMeters)) * 2.0);
    }

    /**
     * Bearing from center to start, so the first circle point lies on the start's side.
     */
    private float resolveLoopStartBearing(GeoPoint center, GeoPoint start, float fallbackBearing) {
        if (center != null && start != null && !isSameLocation(center, start)) {
            return (float) center.bearingTo(start);
        }
        return fallbackBearing;
    }

    /**
     * Places up to pointCount points at equal bearing steps on the circle, starting on the start's
     * side; 6 points step 60 degrees. Points are clamped to the maps, and points on the start or
     * within 1 m of an earlier one are dropped.
     */
    private List<GeoPoint> buildAutoLoopCirclePoints(GeoPoint center, GeoPoint start, double radiusMeters,
            float fallbackBearing, int pointCount) {
        List<GeoPoint> result = new ArrayList<>();
        if (center == null || radiusMeters <= 0) {
            return result;
        }
        int points = Math.max(1, pointCount);
        double step = 360.0 / points;
        float startBearing = resolveLoopStartBearing(center, start, fallbackBearing);
        // Clamping needs an origin inside the bounds, so the start replaces a center outside them.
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

    /**
     * Builds the circle for the target, measures the path start, circle points, start, and scales
     * the target by target/path when the path is longer. Example: target 60 km and path 75 km
     * gives 48 km; a path at or under the target keeps it.
     */
    private double adjustLoopDistance(GeoPoint start, GeoPoint end, double targetMeters, float bearingDeg, int pointCount) {
        if (start == null || targetMeters <= 0) {
            return targetMeters;
        }
        GeoPoint center = resolveLoopCenterForDistance(start, targetMeters);
        double radius = resolveLoopRadiusMeters(targetMeters, center, start);
        List<GeoPoint> points = buildAutoLoopCirclePoints(center, start, radius, bearingDeg, pointCount);
        if (start != null && !points.isEmpty()) {
            points.add(start);
        }
        double pathDistance = estimatePathDistance(start, points);
        if (pathDistance <= 0) {
            return targetMeters;
        }
        double ratio = targetMeters / pathDistance;
        if (ratio >= 1.0) {
            return targetMeters;
        }
        return targetMeters * ratio;
    }

    /**
     * Sum of great-circle distances from start through the points in order, skipping nulls.
     */
    private double estimatePathDistance(GeoPoint start, List<GeoPoint> points) {
        if (start == null || points == null || points.isEmpty()) {
            return 0.0;
        }
        double sum = 0.0;
        GeoPoint previous = start;
        for (GeoPoint point : points) {
            if (point == null) {
                continue;
            }
            sum += previous.sphericalDistance(point);
            previous = point;
        }
        return sum;
    }

    /**
     * Turns POI snapping on when category ids exist and POI files are found; otherwise points snap
     * to roads. Clears the used POI keys for the new run.
     */
    private void prepareAutoPlanPoiState() {
        autoPlanPoiCategoryIds = resolveAutoPlanPoiCategoryIds();
        autoPlanUsePoi = autoPlanPoiCategoryIds != null && !autoPlanPoiCategoryIds.isEmpty();
        autoPlanPoiFiles = autoPlanUsePoi ? resolveAutoPlanPoiFiles() : null;
        autoPlanFuelPoiFiles = null;
        autoPlanUsedPoiKeys.clear();

        if (autoPlanUsePoi && (autoPlanPoiFiles == null || autoPlanPoiFiles.isEmpty())) {
            Log.v("TripPlannerAuto", "Auto plan: no POI files available, falling back to road snapping.");
            autoPlanUsePoi = false;
            autoPlanPoiFiles = null;
        }
    }

    /**
     * Drops all POI run state.
     */
    private void resetAutoPlanPoiState() {
        autoPlanPoiCategoryIds = null;
        autoPlanPoiFiles = null;
        autoPlanFuelPoiFiles = null;
        autoPlanUsedPoiKeys.clear();
        autoPlanUsePoi = false;
    }

    /**
     * Clears everything a run sets: POI state, radius and its overlay, dialog snapshots, preferred
     * bearing, trip POI suppression and fuel state. Every path that ends a run reaches it.
     */
    private void resetAutoPlanRunState() {
        resetAutoPlanPoiState();
        autoPlanRadiusMeters = 0;
        autoPlanRadiusCenter = null;
        autoPlanDialogFirstPoint = null;
        autoPlanDialogAppendCenter = null;
        autoPlanDialogPointsCenter = null;
        autoPlanPreferredBearing = Float.NaN;
        updateAutoPlanRadiusOverlay();
        autoPlanSuppressTripAutoPoi = false;
        resetAutoPlanFuelState();
    }

    /**
     * Clears the fuel interval and queue; the fuel runnable ends itself when it next sees the null
     * queue.
     */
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

    /**
     * A POI near a target, keyed for de-duplication, with its distance to the target.
     */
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

    // #################################POI PATHFINDING###################################

    private static class AutoPlanRouteSegment {
        /**
         * The part and a copy of its path points, so the fuel computation reads lists that later
         * edits cannot change.
         */
        final RoutedPart part;
        final List<GeoPoint> pathPoints;

        AutoPlanRouteSegment(RoutedPart part, List<GeoPoint> pathPoints) {
            this.part = part;
            this.pathPoints = pathPoints;
        }
    }

    /**
     * Point at a given distance along the route, with the part that contains it.
     */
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

    /**
     * Fuel stops to split into parts and the same points to add as waypoints.
     */
    private static class AutoPlanFuelPlan {
        final List<AutoPlanFuelStop> stops = new ArrayList<>();
        final List<GeoPoint> waypoints = new ArrayList<>();
    }

    /**
     * Center of the radius limit: the dialog's last point in append mode, the dialog's mean in
     * use-points mode, else the current mean of all points or of the section, else the fallback. A
     * null fallback gives null.
     */
    private GeoPoint resolveAutoPlanRadiusCenter(Section section, GeoPoint fallback, auto_planner.ApplyMode applyMode) {
        if (fallback == null) {
            return null;
        }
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

    /**
     * Loop end: the first point captured with the dialog in use-points mode, else the fallback.
     */
    private GeoPoint resolveAutoPlanLoopEndPoint(GeoPoint fallback, auto_planner.ApplyMode applyMode) {
        if (applyMode == auto_planner.ApplyMode.USE_POINTS && autoPlanDialogFirstPoint != null) {
            return autoPlanDialogFirstPoint;
        }
        return fallback;
    }

    /**
     * Snaps each candidate to a POI or road and pairs it with its profile, dropping failures and
     * duplicates within 1 m; listed indexes also get a nearby fuel POI. For loops the end point is
     * appended when the last resolved point lies elsewhere and the end is inside bounds and
     * radius.
     */
    private ResolvedAutoPlanPoints resolveAutoPlanPoints(List<GeoPoint> points,
                                                         List<RoutedPart.routingProfiles> profiles,
                                                         Set<Integer> fuelPointIndexes,
                                                         GeoPoint snapCenter,
                                                         boolean loopToFirst,
                                                         auto_planner.ApplyMode applyMode) {
        if (points == null || points.isEmpty() || profiles == null || profiles.isEmpty()) {
            return new ResolvedAutoPlanPoints(new ArrayList<>(), new ArrayList<>());
        }
        // Only as many points as both lists cover are used; 8 points with 6 profiles use 6.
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
            // A final candidate on the loop end itself is kept unsnapped, so the loop closes
            // exactly.
            boolean useLoopEnd = loopToFirst && i == (limit - 1) && loopEndPoint != null && isSameLocation(point, loopEndPoint);
            GeoPoint resolvedPoint = useLoopEnd ? loopEndPoint : resolveAutoPlanPoint(point, profile);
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
            if (!duplicate) {
                resolved.add(new AutoPlanQueueItem(resolvedPoint, profile));
            }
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

    /**
     * Adds each fuel point as a gas station waypoint; with several stops the names get a 1-based
     * number suffix.
     */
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
            if (fuelStops.size() > 1) {
                name = baseName + " " + (i + 1);
            }
            getWaypointsManager().addWaypointDirect(type, stop, name, "");
        }
    }

    /**
     * Starts the fuel step after points are routed. Without an interval, section or path it just
     * resets the run; otherwise it copies the path, computes stops through runInSingleThread_1 and
     * posts the result to the main-thread handler.
     */
    private void scheduleAutoPlanFuelStops(Section section) {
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
        mapInstance.runInSingleThread_1(() -> {
            AutoPlanFuelPlan plan = computeAutoPlanFuelStops(snapshot, autoPlanFuelIntervalKm);
            mapInstance.getMainThreadHandler().post(() -> enqueueAutoPlanFuelStops(section, plan));
        });
    }

    /**
     * Copies each part's path; parts with fewer than two usable points are skipped.
     */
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

    /**
     * Searches a fuel POI at the first target and every interval after it. Example: a 200 km
     * interval on a 500 km route checks 150 and 350 km. Intervals of 50 km or less yield no stops,
     * and a route no longer than the first target none either.
     */
    private AutoPlanFuelPlan computeAutoPlanFuelStops(List<AutoPlanRouteSegment> segments, int fuelIntervalKm) {
        AutoPlanFuelPlan plan = new AutoPlanFuelPlan();
        if (segments == null || segments.isEmpty() || fuelIntervalKm <= 0) {
            return plan;
        }
        double intervalMeters = fuelIntervalKm * 1000.0;
        double startTargetMeters = Math.max(0.0, (fuelIntervalKm - 50) * 1000.0);
        if (intervalMeters <= 0.0 || startTargetMeters <= 0.0) {
            return plan;
        }
        double totalDistance = computeRouteDistanceMeters(segments);
        if (totalDistance <= startTargetMeters) {
            return plan;
        }
        double targetMeters = startTargetMeters;
        // Misses, whether no location or no fuel POI, move on to the next target.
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

    /**
     * Total great-circle length of all segment paths.
     */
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

    /**
     * Finds the point targetMeters along the joined segments, interpolating within the segment
     * where the running total passes it. Example: segments of 3 km and 4 km with a 5 km target
     * give a point 2 km into the second. Past the end or for a non-positive target it returns
     * null.
     */
    private AutoPlanRouteLocation findRouteLocationAtDistance(List<AutoPlanRouteSegment> segments,
                                                              double targetMeters) {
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

    /**
     * Nearest fuel POI inside bounds and radius, trying 10 km with 8 results, then 50 km and 100
     * km with 16; the first radius with a usable candidate wins.
     */
    private GeoPoint resolveAutoPlanFuelStopNear(GeoPoint center) {
        if (center == null) {
            return null;
        }
        List<File> poiFiles = getAutoPlanFuelPoiFiles();
        if (poiFiles == null || poiFiles.isEmpty()) {
            return null;
        }
        int[] searchRadiiMeters = {10000, 50000, 100000};
        for (int radius : searchRadiiMeters) {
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

    /**
     * Splits the route at each fuel stop, one per 250 ms tick and only while no calculation runs;
     * stops already on a planner point are skipped. With nothing to split, the fuel waypoints are
     * added at once and the run is reset.
     */
    private void enqueueAutoPlanFuelStops(Section section, AutoPlanFuelPlan plan) {
        if (section == null || plan == null || plan.stops.isEmpty()) {
            if (plan != null && plan.waypoints != null && !plan.waypoints.isEmpty()) {
                addAutoPlanFuelWaypoints(plan.waypoints);
            }
            resetAutoPlanRunState();
            return;
        }
        autoPlanFuelQueue = new ArrayDeque<>(plan.stops);
        autoPlanFuelQueueSection = section;
        autoPlanFuelWaypointPoints = plan.waypoints;
        autoPlanFuelAddNext = new Runnable() {
            @Override
            public void run() {
                if (autoPlanFuelQueue == null || autoPlanFuelQueueSection == null) {
                    finishAutoPlanFuelQueue();
                    return;
                }
                // An empty queue still waits for the last calculation before finishing.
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
                if (stop != null && stop.point != null && !hasPlannerPointAtLocation(autoPlanFuelQueueSection, stop.point)) {
                    RoutedPart part = stop.part;
                    // When the recorded part is no longer in the section, the part with the
                    // nearest endpoint is used.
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

    /**
     * Ends the fuel step, adds the collected fuel points as waypoints and resets the run.
     */
    private void finishAutoPlanFuelQueue() {
        if (autoPlanFuelQueue != null) {
            autoPlanFuelQueue.clear();
        }
        autoPlanFuelQueue = null;
        autoPlanFuelQueueSection = null;
        autoPlanFuelAddNext = null;
        List<GeoPoint> fuelWaypointPoints = autoPlanFuelWaypointPoints;
        autoPlanFuelWaypointPoints = null;
        if (fuelWaypointPoints != null && !fuelWaypointPoints.isEmpty()) {
            addAutoPlanFuelWaypoints(fuelWaypointPoints);
        }
        resetAutoPlanRunState();
    }

    /**
     * True when a section point lies within 1 m of the location.
     */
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
     * Part whose start or end point is closest to the location; parts without endpoints count as
     * infinitely far.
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

    /**
     * Snaps one candidate: to a POI when POI snapping is on, giving null on no match rather than
     * trying roads, otherwise to a road for the profile. The result must lie inside the active
     * bounds and the radius.
     */
    private GeoPoint resolveAutoPlanPoint(GeoPoint source, RoutedPart.routingProfiles profile) {
        if (source == null) {
            return null;
        }
        GeoPoint resolved;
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
        if (!isInsideAutoPlanBounds(resolved) || !isInsideAutoPlanRadius(resolved)) {
            return null;
        }
        return resolved;
    }

    /**
     * Nearest fuel POI to a point: default search first, the 50 km fallback only when nothing was
     * found, then filtered by bounds and radius.
     */
    private GeoPoint resolveAutoPlanFuelStop(GeoPoint fallbackPoint) {
        if (fallbackPoint == null) {
            return null;
        }

        List<File> fuelFiles = getAutoPlanFuelPoiFiles();
        if (fuelFiles == null || fuelFiles.isEmpty()) {
            return null;
        }

        Map<String, PoiCandidate> fuelCandidates = new HashMap<>();
        boolean found = collectAutoPlanPoiCandidates(fallbackPoint, AUTO_PLAN_FUEL_POI_CATEGORIES, fuelFiles, fuelCandidates, false);
        if (!found) {
            collectAutoPlanPoiCandidates(fallbackPoint, AUTO_PLAN_FUEL_POI_CATEGORIES, fuelFiles, fuelCandidates, true);
        }

        if (fuelCandidates.isEmpty()) {
            return null;
        }

        List<PoiCandidate> sorted = new ArrayList<>(fuelCandidates.values());
        sorted.sort(Comparator.comparingDouble(c -> c.distanceMeters));
        for (PoiCandidate candidate : sorted) {
            if (candidate == null || candidate.point == null) {
                continue;
            }
            if (!isInsideAutoPlanBounds(candidate.point) || !isInsideAutoPlanRadius(candidate.point)) {
                continue;
            }
            return candidate.point;
        }
        return null;
    }

    /**
     * Fuel files are the run's POI files when set, else all POI files beside loaded maps; an empty
     * result is stored as null so the next call looks again.
     */
    private List<File> getAutoPlanFuelPoiFiles() {
        if (autoPlanFuelPoiFiles == null) {
            // Fuel stops use all POI files, independent of the selected POI categories.
            autoPlanFuelPoiFiles = autoPlanPoiFiles != null
                    ? autoPlanPoiFiles
                    : resolveAutoPlanPoiFiles();
            if (autoPlanFuelPoiFiles == null || autoPlanFuelPoiFiles.isEmpty()) {
                autoPlanFuelPoiFiles = null;
            }
        }
        return autoPlanFuelPoiFiles;
    }



    /**
     * Snaps to the nearest POI of the chosen categories inside bounds and radius, preferring one
     * not used yet in this run; when all are used, the closest is reused. Example: POIs A at 2 km
     * and B at 4 km with A used returns B.
     */
    private GeoPoint snapAutoPlanPointToPoi(GeoPoint target) {
        if (target == null || autoPlanPoiCategoryIds == null || autoPlanPoiCategoryIds.isEmpty()) {
            return null;
        }
        if (autoPlanPoiFiles == null || autoPlanPoiFiles.isEmpty()) {
            return null;
        }

        Map<String, PoiCandidate> candidates = new HashMap<>();
        boolean found = collectAutoPlanPoiCandidates(target, autoPlanPoiCategoryIds, autoPlanPoiFiles, candidates, false);
        if (!found) {
            collectAutoPlanPoiCandidates(target, autoPlanPoiCategoryIds, autoPlanPoiFiles, candidates, true);
        }

        if (candidates.isEmpty()) {
            return null;
        }

        List<PoiCandidate> sorted = new ArrayList<>(candidates.values());
        sorted.sort(Comparator.comparingDouble(c -> c.distanceMeters));
        PoiCandidate closest = null;
        for (PoiCandidate candidate : sorted) {
            if (candidate == null || candidate.point == null) {
                continue;
            }
            if (!isInsideAutoPlanBounds(candidate.point)) {
                continue;
            }
            if (!isInsideAutoPlanRadius(candidate.point)) {
                continue;
            }
            if (closest == null) {
                closest = candidate;
            }
            if (autoPlanUsedPoiKeys.contains(candidate.key)) {
                continue;
            }
            autoPlanUsedPoiKeys.add(candidate.key);
            return candidate.point;
        }
        return closest != null ? closest.point : null;
    }

    /**
     * Collects POIs of the given categories near the target from every valid POI file whose bounds
     * contain it, keeping per key the closest distance. Returns whether any POI was found; errors
     * per file are logged and the file is closed.
     */
    private boolean collectAutoPlanPoiCandidates(GeoPoint target,
                                                 List<String> categoryIds,
                                                 List<File> poiFiles,
                                                 Map<String, PoiCandidate> outCandidates,
                                                 boolean fallbackRadius) {
        if (target == null || categoryIds == null || categoryIds.isEmpty() || poiFiles == null || poiFiles.isEmpty()) {
            return false;
        }

        double targetLat = target.getLatitude();
        double targetLon = target.getLongitude();
        LatLong center = new LatLong(targetLat, targetLon);
        // Fallback searches use 50 km and 16 results; normal ones the category radius and 8
        // results.
        int maxResults = fallbackRadius ? 16 : 8;
        boolean foundAny = false;

        for (File poiFile : poiFiles) {
            if (poiFile == null) {
                continue;
            }
            PoiPersistenceManager pm = AndroidPoiPersistenceManagerFactory
                    .getPoiPersistenceManager(poiFile.getAbsolutePath(), true);
            try {
                if (!pm.isValidDataBase()) {
                    continue;
                }
                PoiFileInfo info = pm.getPoiFileInfo();
                // Files that do not cover the target are skipped without searching.
                if (info == null || info.bounds == null || !info.bounds.contains(targetLat, targetLon)) {
                    continue;
                }

                PoiCategoryManager catManager = pm.getCategoryManager();
                for (String categoryId : categoryIds) {
                    if (categoryId == null || catManager == null) {
                        continue;
                    }
                    // Category ids are category titles, looked up in each file's category manager.
                    PoiCategory category = catManager.getPoiCategoryByTitle(categoryId);
                    if (category == null) {
                        continue;
                    }
                    PoiCategoryFilter filter = new WhitelistPoiCategoryFilter();
                    filter.addCategory(category);
                    int searchRadius = fallbackRadius ? 50000 : getAutoPlanPoiSearchRadius(categoryId);
                    Collection<PointOfInterest> pois = pm.findNearPosition(center, searchRadius, filter, null, center, maxResults, true);
                    if (pois == null || pois.isEmpty()) {
                        continue;
                    }
                    for (PointOfInterest poi : pois) {
                        if (poi == null) {
                            continue;
                        }
                        double lat = poi.getLatitude();
                        double lon = poi.getLongitude();
                        GeoPoint candidate = new GeoPoint(lat, lon);
                        double distance = target.sphericalDistance(candidate);
                        String key = buildPoiKey(poi);
                        PoiCandidate existing = outCandidates.get(key);
                        if (existing == null || distance < existing.distanceMeters) {
                            outCandidates.put(key, new PoiCandidate(key, candidate, distance));
                        }
                        foundAny = true;
                    }
                }
            } catch (Exception e) {
                Log.v("TripPlannerAuto", "Auto plan POI search failed: " + e.getMessage());
            } finally {
                try {
                    pm.close();
                } catch (Exception ignored) {
                }
            }
        }
        return foundAny;
    }

    /**
     * Same collection with explicit radius and limit; the radius is at least 1 km and the limit at
     * least 1.
     */
    private boolean collectAutoPlanPoiCandidates(GeoPoint target,
                                                 List<String> categoryIds,
                                                 List<File> poiFiles,
                                                 Map<String, PoiCandidate> outCandidates,
                                                 int radiusMeters,
                                                 int maxResults) {
        if (target == null || categoryIds == null || categoryIds.isEmpty() || poiFiles == null || poiFiles.isEmpty()) {
            return false;
        }

        double targetLat = target.getLatitude();
        double targetLon = target.getLongitude();
        LatLong center = new LatLong(targetLat, targetLon);
        int resultLimit = Math.max(1, maxResults);
        int radius = Math.max(1000, radiusMeters);
        boolean foundAny = false;

        for (File poiFile : poiFiles) {
            if (poiFile == null) {
                continue;
            }
            PoiPersistenceManager pm = AndroidPoiPersistenceManagerFactory
                    .getPoiPersistenceManager(poiFile.getAbsolutePath(), true);
            try {
                if (!pm.isValidDataBase()) {
                    continue;
                }
                PoiFileInfo info = pm.getPoiFileInfo();
                if (info == null || info.bounds == null || !info.bounds.contains(targetLat, targetLon)) {
                    continue;
                }

                PoiCategoryManager catManager = pm.getCategoryManager();
                for (String categoryId : categoryIds) {
                    if (categoryId == null || catManager == null) {
                        continue;
                    }
                    PoiCategory category = catManager.getPoiCategoryByTitle(categoryId);
                    if (category == null) {
                        continue;
                    }
                    PoiCategoryFilter filter = new WhitelistPoiCategoryFilter();
                    filter.addCategory(category);
                    Collection<PointOfInterest> pois = pm.findNearPosition(center, radius, filter, null, center, resultLimit, true);
                    if (pois == null || pois.isEmpty()) {
                        continue;
                    }
                    for (PointOfInterest poi : pois) {
                        if (poi == null) {
                            continue;
                        }
                        double lat = poi.getLatitude();
                        double lon = poi.getLongitude();
                        GeoPoint candidate = new GeoPoint(lat, lon);
                        double distance = target.sphericalDistance(candidate);
                        String key = buildPoiKey(poi);
                        PoiCandidate existing = outCandidates.get(key);
                        if (existing == null || distance < existing.distanceMeters) {
                            outCandidates.put(key, new PoiCandidate(key, candidate, distance));
                        }
                        foundAny = true;
                    }
                }
            } catch (Exception e) {
                Log.v("TripPlannerAuto", "Auto plan POI search failed: " + e.getMessage());
            } finally {
                try {
                    pm.close();
                } catch (Exception ignored) {
                }
            }
        }
        return foundAny;
    }

    /**
     * De-duplication key: the POI id when positive, else its coordinates.
     */
    private String buildPoiKey(PointOfInterest poi) {
        if (poi == null) {
            return "poi:unknown";
        }
        long id = poi.getId();
        if (id > 0) {
            return "id:" + id;
        }
        return "loc:" + poi.getLatitude() + "," + poi.getLongitude();
    }

    /**
     * Search radius per category title: border controls and hospitals 25 km, camping and caravan
     * sites 15 km, repair shops 20 km, drinking water 5 km, others 10 km.
     */
    private int getAutoPlanPoiSearchRadius(String poiCategory) {
        if (poiCategory == null) {
            return 10000;
        }
        switch (poiCategory) {
            case "Border Controls / Grenzposten":
            case "Hospital / Krankenh\u00e4user":
                return 25000;
            case "Camping Sites / Campingpl\u00e4tze":
            case "Caravan Sites / WOMO Stellpl\u00e4tze":
                return 15000;
            case "Motorcycle Repair / Motorradwerkst.":
                return 20000;
            case "Car Repair / Autowerkst.":
                return 20000;
            case "Drinking water / Trinkwasser":
                return 5000;
            default:
                return 10000;
        }
    }

    /**
     * Category titles for POI snapping: a fixed base set plus the categories of each POI type
     * enabled in the preferences, merged without duplicates. With no auto-load POI types at all it
     * returns an empty list, leaving snapping on roads.
     */
    private List<String> resolveAutoPlanPoiCategoryIds() {
        List<String> ids = new ArrayList<>();
        if (mapInstance == null || mapInstance.getLocationsManager() == null) {
            return ids;
        }
        List<POIsTypes> poiList = mapInstance.getLocationsManager().getPoiSearchManager().getAutoLoadPOIs();
        if (poiList == null || poiList.isEmpty()) {
            return ids;
        }
        // Base POI categories are always included for auto planning.
        Set<String> merged = new HashSet<>();
        merged.add("Viewpoint / Aussichtspunkt");
        merged.add("Nature Reserves / Naturschutzgebiete");
        merged.add("Springs / Quellen");
        merged.add("NaturalSwimmingArea/Naturbadeplatz");
        merged.add("Ruins / Ruinen");
        merged.add("Attractions / Sehensw\u00fcrdigkeiten");
        for (POIsTypes type : poiList) {
            if (type == null || type.getName() == null) {
                continue;
            }
            // Each POI type's enabled state is read under its name with a 'trip_planner_poi_'
            // prefix, defaulting to off.
            boolean enabled = mapInstance.getPreferencesManagerMap()
                    .getMapPreferences()
                    .getBoolean("trip_planner_poi_" + type.getName(), false);
            if (!enabled) {
                continue;
            }
            List<String> catIds = type.getPOICatIds();
            if (catIds == null || catIds.isEmpty()) {
                continue;
            }
            merged.addAll(catIds);
        }
        ids.addAll(merged);
        return ids;
    }

    /**
     * POI files beside the loaded maps, found by replacing 'osm.map' with 'osm.poi'; world maps
     * and absent files are left out.
     */
    private List<File> resolveAutoPlanPoiFiles() {
        List<File> files = new ArrayList<>();
        if (mapInstance == null || mapInstance.getSourceManager() == null) {
            return files;
        }
        Collection<File> mapFiles = mapInstance.getSourceManager().getLoadedMaps();
        if (mapFiles == null || mapFiles.isEmpty()) {
            return files;
        }
        for (File mapFile : mapFiles) {
            if (mapFile == null) {
                continue;
            }
            String mapPath = mapFile.getAbsolutePath();
            if (mapPath.contains("world")) {
                continue;
            }
            String poiPath = mapPath.replace("osm.map", "osm.poi");
            File poiFile = new File(poiPath);
            if (poiFile.exists()) {
                files.add(poiFile);
            }
        }
        return files;
    }

    /**
     * Snaps to the closest road allowed for the profile, trying 200 m, 1 km and 5 km; a hit on a
     * footway, footpath, path or bridleway is discarded and the next radius tried. Null without
     * map sources or when nothing fits.
     */
    private GeoPoint snapAutoPlanPointToRoad(GeoPoint target, RoutedPart.routingProfiles profile) {
        if (target == null || mapInstance == null || mapInstance.getSourceManager() == null) {
            return null;
        }
        List<MapFileTileSource> sources = mapInstance.getSourceManager().getMapFileTileSources();
        if (sources == null || sources.isEmpty()) {
            return null;
        }
        Set<String> allowed = getAllowedHighwayTypes(profile);
        boolean used = profile != null && !isProfileOffroad(profile);
        int[] radii = new int[] {200, 1000, 5000};
        RoadNameReverse.RoadData roadData = null;
        for (int radius : radii) {
            roadData = RoadNameReverse.findClosestRoad(sources,
                    target.getLatitude(),
                    target.getLongitude(),
                    radius,
                    allowed,
                    used);
            if (roadData != null && isDisallowedAutoPlanHighway(roadData.highway)) {
                roadData = null;
                continue;
            }
            if (roadData != null) {
                break;
            }
        }
        if (roadData == null) {
            return null;
        }
        return roadData.point;
    }

    /**
     * Road types accepted for snapping, each with its _link variant; off-road profiles add tracks,
     * cycleways, steps and pedestrian ways. A null profile gives null.
     */
    private Set<String> getAllowedHighwayTypes(RoutedPart.routingProfiles profile) {
        if (profile == null) {
            return null;
        }
        Set<String> allowed = new HashSet<>();
        if (isProfileOffroad(profile)) {
            // Off-road profiles also allow tracks and other minor ways besides roads
            addHighways(allowed, "track", "cycleway", "steps", "pedestrian", "service",
                    "unclassified", "residential", "living_street", "road", "tertiary",
                    "secondary", "primary", "trunk", "motorway");
            return allowed;
        }
        addHighways(allowed,
                "motorway",
                "trunk",
                "primary",
                "secondary",
                "tertiary",
                "unclassified",
                "residential",
                "service",
                "living_street",
                "road");
        return allowed;
    }

    private boolean isProfileOffroad(RoutedPart.routingProfiles profile) {
        return profile == RoutedPart.routingProfiles.off_road_easy
                || profile == RoutedPart.routingProfiles.off_road_medium
                || profile == RoutedPart.routingProfiles.off_road_hard;
    }

    /**
     * Checks the first value of a possibly ';'-separated tag, so 'footway;path' is rejected and
     * 'track;path' accepted.
     */
    private boolean isDisallowedAutoPlanHighway(String highway) {
        if (highway == null) {
            return false;
        }
        String value = highway.trim().toLowerCase();
        // Only the first entry of a ';'-separated tag value is checked
        int separator = value.indexOf(';');
        if (separator > 0) {
            value = value.substring(0, separator).trim();
        }
        return value.equals("bridleway") || value.equals("footpath") || value.equals("footway") || value.equals("path");
    }

    /**
     * Adds each non-empty value and its '_link' form; 'primary' adds 'primary' and 'primary_link'.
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
     * Sets a profile on each part, one per 250 ms tick, waiting while a calculation runs, and
     * calls onComplete when the queue is empty; parts already on the profile are skipped. An empty
     * list calls onComplete at once.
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
     * Adds the queued points to the section, one per 250 ms tick, waiting while a calculation
     * runs, and runs onComplete after the last calculation. The queue lives in fields, so
     * handleAutoPlanRouteFailure can push a replacement to its front.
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
                // A stopped run or cleared queue ends the feed through finishAutoPlanQueue.
                if (!autoPlanningInProgress || autoPlanQueue == null || autoPlanQueueSection == null) {
                    finishAutoPlanQueue();
                    return;
                }
                if (autoPlanQueue.isEmpty()) {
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

    /**
     * Sum of the time each section reports, in seconds.
     */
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

    /**
     * Limits planning time to 1..8 hours.
     */
    private int clampHours(int hours) {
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

    /**
     * Two points count as the same location when less than 1 m apart; null never matches.
     */
    private boolean isSameLocation(GeoPoint left, GeoPoint right) {
        return left != null && right != null && left.sphericalDistance(right) < 1.0;
    }

    /**
     * Ends the point queue. Run state is reset here only when no fuel step follows; with a fuel
     * interval the completion callback schedules it and the reset happens at its end.
     */
    private void finishAutoPlanQueue() {
        autoPlanQueueRunning = false;
        autoPlanAddingPoints = false;
        if (autoPlanQueue != null) {
            autoPlanQueue.clear();
        }
        autoPlanQueue = null;
        autoPlanQueueSection = null;
        boolean handoffToCallback = autoPlanFuelIntervalKm > 0;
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

    /**
     * Aborts a run: clears retry and fuel fields so finishAutoPlanQueue resets everything, and
     * runs the pending completion callback.
     */
    private void stopAutoPlanning() {
        autoPlanningInProgress = false;
        autoPlanRetriesRemaining = 0;
        autoPlanRetryAttempt = 0;
        autoPlanBaseDistanceMeters = 0.0;
        autoPlanBaseBearing = 0;
        autoPlanPreferredBearing = Float.NaN;
        autoPlanFuelIntervalKm = 0;
        finishAutoPlanQueue();
    }

    /**
     * Retry candidate from the last good point: the bearing turns +45, −45, +90, −90, +135, −135,
     * 180 degrees for attempts 0..6, and the distance shrinks from 80% to 20%, at least 500 m.
     * Example: attempt 2 at 10 km turns 90 degrees at 5 km.
     */
    private GeoPoint buildAutoRetryPoint(GeoPoint origin, double baseDistanceMeters, float baseBearing, int attempt) {
        if (origin == null) {
            return null;
        }
        double distance = baseDistanceMeters > 0.0 ? baseDistanceMeters : autoPlanBaseDistanceMeters;
        if (distance <= 0.0) {
            return null;
        }
        float[] offsets = new float[]{45, -45, 90, -90, 135, -135, 180};
        float bearing = baseBearing + offsets[attempt % offsets.length];
        double[] shrink = new double[]{0.80, 0.65, 0.50, 0.40, 0.30, 0.25, 0.20};
        double shrinkFactor = shrink[Math.min(attempt, shrink.length - 1)];
        double newDistance = Math.max(500, distance * shrinkFactor);
        GeoPoint candidate = computePointByBearing(origin, bearing, newDistance);
        return clampAutoPlanPoint(origin, candidate);
    }

    /**
     * Called when routing to an auto point fails. It deletes the failed end point and queues a
     * replacement at the front, spending retries until one snaps; with none left the run stops.
     * Returns false outside a run, leaving the failure to the caller.
     */
    public boolean handleAutoPlanRouteFailure(RoutedPart part, String reason) {
        if (!autoPlanningInProgress || !autoPlanAddingPoints) {
            return false;
        }
        android.util.Log.v("TripPlannerAuto", "Auto plan route failed (" + reason + "), retries left: " + autoPlanRetriesRemaining);
        mapInstance.getMainThreadHandler().post(() -> {
            // The failed calculation is over, so the queue may continue.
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
            section.deletePoint(failedPoint);

            GeoPoint retryCandidate = null;
            while (retryCandidate == null && autoPlanRetriesRemaining > 0) {
                int attemptIndex = autoPlanRetryAttempt;
                autoPlanRetryAttempt++;
                autoPlanRetriesRemaining--;
                double remainingDistance = autoPlanBaseDistanceMeters;
                float remainingBearing = autoPlanBaseBearing;
                // Retries aim along the failed leg when both ends are known, else use the base
                // plan values.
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
            autoPlanQueue.addFirst(new AutoPlanQueueItem(retryCandidate, part.getProfile()));
            // Restarts the feed when it is no longer running.
            if (!autoPlanQueueRunning && autoPlanAddNext != null) {
                autoPlanQueueRunning = true;
                mapInstance.getMainThreadHandler().post(autoPlanAddNext);
            }
        });
        return true;
    }

    /**
     * Checks a finished auto part: any path point outside the downloaded maps is handled as a
     * failure.
     */
    public void handleAutoPlanRouteSuccess(RoutedPart part, List<GeoPoint> pathPoints) {
        if (!autoPlanningInProgress || !autoPlanAddingPoints) {
            return;
        }
        if (pathPoints == null || pathPoints.isEmpty()) {
            return;
        }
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

    /**
     * True when any map's bounds contain the point; false without bounds.
     */
    private boolean isInsideDownloadedMapBounds(GeoPoint point) {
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

    /**
     * Inside the active bounds when known, else inside any map.
     */
    private boolean isInsideAutoPlanBounds(GeoPoint point) {
        if (point == null) {
            return false;
        }
        if (autoPlanActiveBounds != null) {
            return autoPlanActiveBounds.contains(point);
        }
        return isInsideDownloadedMapBounds(point);
    }

    /**
     * Inside the radius limit, or true when no limit is set.
     */
    private boolean isInsideAutoPlanRadius(GeoPoint point) {
        if (point == null) {
            return false;
        }
        if (autoPlanRadiusMeters <= 0.0 || autoPlanRadiusCenter == null) {
            return true;
        }
        return autoPlanRadiusCenter.sphericalDistance(point) <= autoPlanRadiusMeters;
    }

    /**
     * Keeps a point within the maps: points in any map pass unchanged, others move back along the
     * line from the origin to the last position inside the active bounds. Nulls pass through, and
     * points without usable bounds are dropped.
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
        // Eight halvings find the edge within 1/256 of the segment length.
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
        // A clamped point within 100 m of the origin is dropped.
        if (from.sphericalDistance(best) < 100.0) {
            android.util.Log.v("TripPlannerAuto", "Auto plan point too close after clamp, dropping point.");
            return null;
        }
        android.util.Log.v("TripPlannerAuto", "Auto plan point clamped to bounds.");
        return best;
    }

    /**
     * Linear interpolation in latitude and longitude; t = 0 gives from and t = 1 gives to.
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
     * Destination point on a sphere of radius 6378137 m from a start, bearing and distance, using
     * the great-circle formula.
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
        // Wraps the longitude into −π..π, so 190 degrees becomes −170.
        lon2 = (lon2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI;
        return new GeoPoint(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }

    /**
     * Leaves quick mode for the full planner: restores the portrait panel weights, shows the full
     * controls, clears point and part selection and applies the trip POI choice.
     */
    public void cancelQuickMode() {
        if (!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
            ConstraintSet c = new ConstraintSet();
            c.clone(center_right);
            c.setVerticalWeight(R.id.profile_selection_top_space,5);
            c.setVerticalWeight(R.id.profile_selection_bottom_space,45);
            c.applyTo(center_right);
        }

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

    /**
     * Ends the session: stops auto planning, resets the global profile to road without avoids,
     * clears sections, waypoints and trip POIs, detaches the overlay, restores following and
     * widgets and empties the history.
     */
    public void close() {
        active = false;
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
        // Lists drop their adapters so the next start creates fresh ones.
        waypoint_icon_list.setAdapter(null);
        waypointIconsAdapter = null;
        poi_fav_list.setAdapter(null);
        poIfavAdapter = null;
        state = false;
        if (inflatedView != null) {
            mapInstance.getDialogsContainer().removeView(inflatedView);
        }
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

    /**
     * Snapshot of one section: its title, point locations and one entry per routed part.
     */
    private static class SectionState {
        private String title;
        private final List<GeoPoint> points = new ArrayList<>();
        private final List<SegmentState> segments = new ArrayList<>();
    }

    /**
     * Snapshot of one part: mode, profile, cached length and time, and a copy of the drawn path.
     */
    private static class SegmentState {
        private final int mode;
        private final RoutedPart.routingProfiles profile;
        private final double length;
        private final int time;
        private final List<GeoPoint> pathPoints = new ArrayList<>();

        private SegmentState(int mode, RoutedPart.routingProfiles profile, double length, int time) {
            this.mode = mode;
            this.profile = profile;
            this.length = length;
            this.time = time;
        }
    }

    /**
     * Snapshot of one waypoint; a null location skips it on restore.
     */
    private static class WaypointState {
        private final WaypointTypes type;
        private final GeoPoint location;
        private final String title;
        private final String description;

        private WaypointState(WaypointTypes type, GeoPoint location, String title, String description) {
            this.type = type;
            this.location = location;
            this.title = title;
            this.description = description;
        }
    }




    // Finish the route and either close the planner or prompt the user to save it.
    private void finishRouting() {
        // Don't allow finishing a trip while routing is still running
        if (isCalculating || autoPlanningInProgress) {
            Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show();
            return;
        }

        // An empty plan or a first section with a single point has nothing to save, so the planner
        // just closes.
        if (sections == null || sections.isEmpty() || sections.get(0).getPoints().size() <= 1) {
            close();
            return;
        }

        if (finishRoutingDialog != null) {
            finishRoutingDialog.close();
            finishRoutingDialog = null;
        }

        // Quick mode goes straight to saving the planned trip
        if (quickMode) {
            finishRoutingSetName(mapInstance.getContext().getString(R.string.trip_planner_finish_dialog_choose_file_name), mapInstance.getContext().getString(R.string.trip_planner_finish_dialog_choose_file_name_planned));
            return;
        }

        // Regular trip mode asks whether the user wants to save, discard, or cancel the session
        dialogOutput myOutput = res -> {
            if (finishRoutingDialog != null) {
                finishRoutingDialog.close();
                finishRoutingDialog = null;
            }

            // Cancel only closes the dialog and keeps the session.
            if (res.equals(mapInstance.getContext().getString(R.string.save))) {
                finishRoutingSetName(mapInstance.getContext().getString(R.string.trip_planner_finish_dialog_choose_file_name), mapInstance.getContext().getString(R.string.trip_planner_finish_dialog_choose_file_name_planned));
                return;
            } else if (res.equals(mapInstance.getContext().getString(R.string.trip_planner_finish_dialog_discard))) {
                // Restore the edited file state before leaving the planner
                if (editFile != null) {
                    editFile.setState(editFileInitState);
                }
                close();
            }
        };

        finishRoutingDialog = mapInstance.getUiManager().getDialogManager().threeButtonDialog(
                myOutput,
                null,
                mapInstance.getContext().getResources().getString(R.string.trip_planner_finish_dialog_title),
                mapInstance.getContext().getResources().getString(R.string.trip_planner_finish_dialog_message),
                mapInstance.getContext().getResources().getString(R.string.save),
                mapInstance.getContext().getResources().getString(R.string.trip_planner_finish_dialog_discard),
                mapInstance.getContext().getResources().getString(R.string.cancel),
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_map_button_trip_planner),
                true);
    }

    /**
     * Builds a unique default file name and, outside quick mode, asks for a name. Quick mode
     * writes straight into the active route folder.
     */
    private void finishRoutingSetName(String message, String message2) {
        String parentFolder;

        // Quick mode saves into the active route folder, regular trips go to Imported
        if (quickMode){
             parentFolder = mapInstance.getStorageDir() + "/User/GPX/ActiveRoute/";
        }else{
             parentFolder = mapInstance.getStorageDir() + "/User/GPX/Imported/";
        }

        File dir = new File(parentFolder);
        if (!dir.exists()){
            dir.mkdirs();
        }

        // The default name is the given prefix plus a timestamp of year, month, day, hour and
        // minute.
        String baseName = message2 + "_" + new SimpleDateFormat("yyyy_MM_dd--HH'h'_mm'm'", Locale.getDefault()).format(new Date());
        String finalName = baseName;
        File file = new File(parentFolder + finalName + ".gpx");

        // Keep filenames unique so newly planned trips never overwrite older ones
        if (file.exists()){
            // The counter is increased before use, so the first alternative ends in '_02', then
            // '_03'.
            int count = 1;

            while (file.exists()) {
                count++;
                finalName = baseName + "_" + String.format("%02d", count);
                file = new File(parentFolder + finalName + ".gpx");
            }
        }


        if (setTripName != null) {
            setTripName.close();
            setTripName = null;
        }

        // Quick mode skips the naming dialog and writes the routed files immediately
        if (quickMode){
            generateGPXfile(file);
            return;
        }

        dialogOutput myOutput = res -> {
            if (setTripName != null) {
                setTripName.close();
                setTripName = null;
            }

            if (res.equals(mapInstance.getContext().getResources().getString(R.string.cancel))) {
                return;
            }

            // The chosen name always goes to the Imported folder; a taken name reopens the dialog
            // with the exists message and that name preset.
            File actualFile = new File(mapInstance.getStorageDir() + "/User/GPX/Imported/" + res + ".gpx");
            // If the chosen name already exists, re-open the dialog with the already-exists message
            if (actualFile.exists()) {
                finishRoutingSetName(mapInstance.getContext().getString(R.string.trip_planner_finish_dialog_choose_file_name_already_exists), res);
                return;
            }

            generateGPXfile(actualFile);
        };

        setTripName = mapInstance.getUiManager().getDialogManager().inputTwoButtonDialog(myOutput, message, "", mapInstance.getContext().getResources().getString(R.string.save), mapInstance.getContext().getResources().getString(R.string.cancel), finalName,
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_map_button_trip_planner), false, true, true);

    }

    /**
     * Writes the plan as GPX. Outside quick mode with all parts in mode 2 it writes tracks
     * directly; quick mode writes routes and makes the file the active go route; otherwise the
     * user picks routes or track. Each success loads the file and closes the planner.
     */
    private void generateGPXfile(File gpxFile) {
        
        // Generate the GPX file, either with routes or tracks depending on the routing parts
        Log.v("TripPlanner", "generateGPXfile called!");
        if (saveMode != null) {
            saveMode.close();
            saveMode = null;
        }
        // Plans whose parts all use mode 2 skip the save mode dialog and are written as tracks
        boolean allRoutes = true;
        if (sections != null) {
            for (Section section : sections) {
                for (RoutedPart routedPart : section.getRoutedParts()) {
                    if (routedPart.getMode() != 2) {
                        allRoutes = false;
                        break;
                    }
                }
                if (!allRoutes) {
                    break;
                }
            }
        }

        boolean success = false;

        // A failed direct write leaves the session open without a message.
        if (allRoutes && !quickMode) {
            success = GpxGenerator.generateFileTracks(gpxFile, sections, getWaypointsManager().getWaypoints());
            if (success) {
                mapInstance.getGpxManager().loadGpx(gpxFile, GpxFile.gpxType.userFile, true, true);
                close();
                return;
            }
        } else {
            if (quickMode){
                success = GpxGenerator.generateFileRoutes(gpxFile, sections, getWaypointsManager().getWaypoints(), false, this);


                if (success) {
                    // The previous active route file is deleted before the new one is loaded and
                    // stored as active and locked for progress.
                    String activeRouteFileName = mapInstance.getPreferencesManagerMap().getActiveGoRoute();
                    if (!activeRouteFileName.isEmpty()) {
                        mapInstance.getGpxManager().deleteGpxByFileName(activeRouteFileName);
                    }
                    mapInstance.getGpxManager().loadGpx(gpxFile, GpxFile.gpxType.userFile, true, true);

                    mapInstance.getPreferencesManagerMap().setActiveGoRoute(gpxFile.getAbsolutePath());
                    mapInstance.getPreferencesManagerMap().setLockedProgressGPXfile(gpxFile.getAbsolutePath());
                    mapInstance.getMainThreadHandler().post(()-> {
                        mapInstance.getUiManager().showGoRouteIndicator();
                    });
                    close();
                }
                return;
            }



            // Otherwise let the user choose between saving routes or a track
            dialogOutput myOutput = res -> {
                if (saveMode != null) {
                    saveMode.close();
                    saveMode = null;
                }

                boolean generated = false;

                if (res.equals(mapInstance.getContext().getResources().getString(R.string.trip_planner_save_trip_routes))) {
                    generated = GpxGenerator.generateFileRoutes(gpxFile, sections, getWaypointsManager().getWaypoints(), false, this);

                    if (generated) {
                        mapInstance.getGpxManager().loadGpx(gpxFile, GpxFile.gpxType.userFile, true, true);
                        close();
                    }
                } else if (res.equals(mapInstance.getContext().getResources().getString(R.string.trip_planner_save_trip_track))) {
                    generated = GpxGenerator.generateFileTracks(gpxFile, sections, getWaypointsManager().getWaypoints());
                    if (generated) {
                        mapInstance.getGpxManager().loadGpx(gpxFile, GpxFile.gpxType.userFile, true, true);
                        close();
                    }
                }
            };
            saveMode = mapInstance.getUiManager().getDialogManager().twoButtonDialog(myOutput, mapInstance.getContext().getString(R.string.trip_planner_save_trip_mode_title), mapInstance.getContext().getString(R.string.trip_planner_save_trip_mode_message),
                    mapInstance.getContext().getResources().getString(R.string.trip_planner_save_trip_routes), mapInstance.getContext().getResources().getString(R.string.trip_planner_save_trip_track), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_map_button_trip_planner), true);
        }
    }

    public void setLayerOrder(){
        // Sections first, then the auto POIs and waypoints on top of them
        if (sections != null && !sections.isEmpty()){
            for (Section section : sections) {
                section.moveToTop();
            }
        }


        if (tripAutoPOI != null){
            tripAutoPOI.moveToTop();
        }

        if (waypointsManager != null){
            waypointsManager.moveToTop();
        }


    }

    /**
     * Sets the time label to the total of all sections, formatted on the main-thread handler; with
     * no sections the label is left unchanged.
     */
    public void updateTime() {
        // Aggregate the trip time from the current section model
        if (time == null) {
            return;
        }

        if (sections == null || sections.isEmpty()) {
            return;
        }
        int totaltime = 0;
        for (Section section : sections) {
            totaltime = totaltime + section.getTime();
        }
        final int totalTimeInt = totaltime;

        mapInstance.getMainThreadHandler().post(() -> {
            if (time != null) {
                time.setText(Formatter.getFormattedTime2(totalTimeInt));
            }
        });
    }

    /**
     * Sets the length label to the summed section lengths in km or miles; no sections or a
     * negative total show '-'.
     */
    public void updateLength() {
        // Aggregate the total distance of all sections
        if (length == null){
            return;
        }

        if (sections == null || sections.isEmpty()) {
            mapInstance.getMainThreadHandler().post(() -> {
                if (length != null) {
                    length.setText("-");
                }
            });


            return;
        }


        double lengthd = 0;
        for (Section section : sections) {
            lengthd = lengthd + section.getLength();
        }


        if (lengthd < 0){
            mapInstance.getMainThreadHandler().post(() -> {
                if (length != null) {
                    length.setText("-");
                }
            });

            return;
        }

        final String lengthString = Conversions.distanceFromMetersToString(lengthd, mapInstance.getPreferencesManagerMap().getUseMiles(), true);
        mapInstance.getMainThreadHandler().post(() -> {
            if (length != null) {
                length.setText(lengthString);
            }
        });
    }




    /**
     * Hides the spinner only when no calculation runs, so a running route keeps it visible.
     */
    private void setAutoPlanSpinnerVisible(boolean visible) {
        if (loading_spinner == null) {
            return;
        }
        if (!visible && isCalculating) {
            return;
        }
        loading_spinner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCalculating(boolean calculating) {
        // A simple mirror of the loading state stored directly on this manager
        this.isCalculating = calculating;
        if (calculating) {
            loading_spinner.setVisibility(View.VISIBLE);
        } else {
            loading_spinner.setVisibility(View.GONE);
        }
        // Undo and redo are disabled while calculating, so their buttons refresh with every
        // change.
        updateUndoRedoButtons();
    }

    public void recordUndoState() {
        // Save the current planner state before a mutation
        if (suppressUndoRecording || restoringState) {
            return;
        }
        undoStack.addLast(captureState());
        // Cap the history to avoid unbounded memory growth
        while (undoStack.size() > 30) {
            undoStack.removeFirst();
        }
        // A new recorded edit discards the redo history.
        redoStack.clear();
        updateUndoRedoButtons();
    }

    private void undo() {
        // Undo reuses the capture/restore model so sections and waypoints restore together
        if (isCalculating || autoPlanningInProgress) {
            Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show();
            return;
        }
        if (undoStack.isEmpty()) {
            return;
        }
        // The current state goes to redo before the previous one is restored.
        TripPlannerState current = captureState();
        redoStack.addLast(current);
        TripPlannerState previous = undoStack.removeLast();
        restoreState(previous);
    }

    private void redo() {
        // Redo simply replays the next stored state and pushes the current one back onto undo
        if (isCalculating) {
            Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show();
            return;
        }
        if (redoStack.isEmpty()) {
            return;
        }
        TripPlannerState current = captureState();
        undoStack.addLast(current);
        TripPlannerState next = redoStack.removeLast();
        restoreState(next);
    }

    /**
     * Clears both histories and dims their buttons.
     */
    private void resetUndoRedo() {
        undoStack.clear();
        redoStack.clear();
        updateUndoRedoButtons();
    }

    /**
     * Enabled only with history and no running calculation; disabled buttons are dimmed to 40%
     * alpha.
     */
    private void updateUndoRedoButtons() {
        if (right_panel_button_undo == null || right_panel_button_redo == null) {
            return;
        }
        boolean undoEnabled = !undoStack.isEmpty() && !isCalculating;
        boolean redoEnabled = !redoStack.isEmpty() && !isCalculating;
        right_panel_button_undo.setEnabled(undoEnabled);
        right_panel_button_redo.setEnabled(redoEnabled);
        right_panel_button_undo.setAlpha(undoEnabled ? 1.0f : 0.4f);
        right_panel_button_redo.setAlpha(redoEnabled ? 1.0f : 0.4f);
    }

    private TripPlannerState captureState() {
        // Clone the mutable parts of the planner so restoring one stack entry cannot affect another
        TripPlannerState state = new TripPlannerState();
        if (sections != null) {
            for (Section section : sections) {
                SectionState sectionState = new SectionState();
                sectionState.title = section.getTitle();
                for (Point point : section.getPoints()) {
                    GeoPoint location = point.getLocation();
                    if (location != null) {
                        sectionState.points.add(new GeoPoint(location.getLatitude(), location.getLongitude()));
                    }
                }
                for (RoutedPart routedPart : section.getRoutedParts()) {
                    // Length and time are copied with the path, so restoring needs no new routing
                    // for that part.
                    SegmentState segmentState = new SegmentState(routedPart.getMode(), routedPart.getProfile(), routedPart.getLength(), routedPart.getTime());
                    List<GeoPoint> layerPoints = routedPart.getPathLayerPoints();
                    if (layerPoints != null && !layerPoints.isEmpty()) {
                        for (GeoPoint point : layerPoints) {
                            if (point != null) {
                                segmentState.pathPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                            }
                        }
                    }
                    sectionState.segments.add(segmentState);
                }
                state.sections.add(sectionState);
            }
        }
        if (waypointsManager != null) {
            for (WaypointTrip waypoint : waypointsManager.getWaypoints()) {
                GeoPoint location = waypoint.getLocation();
                GeoPoint copied = location != null ? new GeoPoint(location.getLatitude(), location.getLongitude()) : null;
                state.waypoints.add(new WaypointState(waypoint.getType(), copied, waypoint.getTitle(), waypoint.getDescription()));
            }
        }
        return state;
    }

    private void restoreState(TripPlannerState state) {
        // Rebuild the planner models from the snapshot instead of trying to patch individual layers
        restoringState = true;
        suppressUndoRecording = true;
        try {
            // Everything is torn down first, even when the snapshot is null.
            clearPlannerData();
            if (state == null) {
                return;
            }
            if (state.sections != null && !state.sections.isEmpty()) {
                sections = new ArrayList<>();
                int index = 0;
                for (SectionState sectionState : state.sections) {
                    index++;
                    String title = sectionState.title != null ? sectionState.title : "Section " + index;
                    Section section = new Section(mapInstance, title);
                    sections.add(section);
                    // The last restored section becomes the active one.
                    activeSection = section;
                    if (sectionState.points != null && !sectionState.points.isEmpty()) {
                        for (GeoPoint point : sectionState.points) {
                            if (point == null) {
                                continue;
                            }
                            section.addPointForRestore(new GeoPoint(point.getLatitude(), point.getLongitude()));
                        }
                        if (sectionState.segments != null && !sectionState.segments.isEmpty()) {
                            List<Point> points = section.getPoints();
                            // Parts join consecutive points, so at most points − 1 are rebuilt; 4
                            // points allow 3 parts even if more were saved.
                            int maxSegments = Math.min(sectionState.segments.size(), Math.max(points.size() - 1, 0));
                            for (int segIndex = 0; segIndex < maxSegments; segIndex++) {
                                SegmentState segmentState = sectionState.segments.get(segIndex);
                                Point startPoint = points.get(segIndex);
                                Point endPoint = points.get(segIndex + 1);
                                RoutedPart routedPart;
                                if (segmentState.pathPoints != null && !segmentState.pathPoints.isEmpty()) {
                                    List<GeoPoint> layerPoints = new ArrayList<>();
                                    for (GeoPoint point : segmentState.pathPoints) {
                                        if (point != null) {
                                            layerPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                                        }
                                    }
                                    // A saved path rebuilds the part from cache; without one a new
                                    // part is created between the two points.
                                    routedPart = RoutedPart.createFromCache(mapInstance, section, startPoint, endPoint, segmentState.mode, segmentState.profile, layerPoints, segmentState.length, segmentState.time);
                                } else {
                                    routedPart = new RoutedPart(mapInstance, section, startPoint, endPoint, segmentState.mode, segmentState.profile);
                                }
                                section.getRoutedParts().add(routedPart);
                            }
                        }
                        section.setPointsVisible(true);
                    }
                }
            }
            if (state.waypoints != null && !state.waypoints.isEmpty()) {
                WaypointsManager manager = getWaypointsManager();
                for (WaypointState waypointState : state.waypoints) {
                    if (waypointState.location == null) {
                        continue;
                    }
                    manager.addWaypointDirect(waypointState.type, waypointState.location, waypointState.title, waypointState.description);
                }
            }
            updateTime();
            updateLength();
            setLayerOrder();
        } finally {
            suppressUndoRecording = false;
            restoringState = false;
            updateUndoRedoButtons();
        }
    }

    private void clearPlannerData() {
        // Fully tear down the current planner models before applying a snapshot
        pendingPointForTapLine = null;
        // Selections are unmarked before their objects are cleared.
        if (selectedPoint != null) {
            selectedPoint.setNotSelected();
        }
        if (activeSection != null) {
            activeSection.resetSelectedPoint();
        }
        if (selectedWaypointTrip != null && waypointsManager != null) {
            waypointsManager.setNotSelected(selectedWaypointTrip);
        }
        if (selectedPart != null) {
            selectedPart.setPartNotSelected();
        }
        selectedPoint = null;
        selectedWaypointTrip = null;
        selectedPart = null;
        pointOptionMode = 0;
        waypointOptionMode = 0;
        track_edit_mode = 0;
        if (point_options_buttons != null) {
            point_options_buttons.setVisibility(View.INVISIBLE);
        }
        if (waypoint_options_buttons != null) {
            waypoint_options_buttons.setVisibility(View.GONE);
        }
        if (tracks_options_buttons != null) {
            tracks_options_buttons.setVisibility(View.GONE);
        }
        if (sections != null && !sections.isEmpty()) {
            for (Section section : sections) {
                section.clearSection();
            }
        }
        sections = null;
        activeSection = null;
        if (waypointsManager != null) {
            waypointsManager.clearAll();
            waypointsManager = null;
        }
        if (tripAutoPOI != null) {
            tripAutoPOI.cleanAll();
            tripAutoPOI = null;
        }
        if (time != null) {
            time.setText("-");
        }
        if (length != null) {
            length.setText("-");
        }
    }

    /**
     * Returns the RoutedPart.routingProfiles enum value that matches the current profile selection state
     */
    public RoutedPart.routingProfiles getActiveProfile() {
        // Family 1 is fast road, 2 fun road, anything else off-road, where offMode 1 and 2 give
        // easy and medium and any other value hard.
        if (profileSelectionTop == 1) {
            if (avoidTolls && avoidMotorways) return RoutedPart.routingProfiles.road_fast_avoid_both;
            if (avoidTolls) return RoutedPart.routingProfiles.road_fast_avoid_tolls;
            if (avoidMotorways) return RoutedPart.routingProfiles.road_fast_avoid_motorways;
            return RoutedPart.routingProfiles.road_fast_all;
        } else if (profileSelectionTop == 2) {
            if (avoidTolls && avoidMotorways) return RoutedPart.routingProfiles.road_fun_avoid_both;
            if (avoidTolls) return RoutedPart.routingProfiles.road_fun_avoid_tolls;
            if (avoidMotorways) return RoutedPart.routingProfiles.road_fun_avoid_motorways;
            return RoutedPart.routingProfiles.road_fun_all;
        } else {
            if (offMode == 1) return RoutedPart.routingProfiles.off_road_easy;
            if (offMode == 2) return RoutedPart.routingProfiles.off_road_medium;
            return RoutedPart.routingProfiles.off_road_hard;
        }
    }

    /**
     * Updates the profile selection UI elements for the given mode and state
     */
    private void updateProfileSelectionUI(int profileMode, boolean tollsSelected, boolean motorwaysSelected, int offMode) {
        // Road family: option 3 hidden, labels for tolls and motorways, and the settings cog
        // hidden.
        if (profileMode == 1) {
            right_panel_button_profile_icon.setImageResource(R.drawable.icon_button_road_profile);
            road_profile_selection.setBackgroundResource(R.drawable.global_box_fill_accent);
            road_fun_profile_selection.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_profile_selection.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            
            // Update option labels and visibility
            profile_option3.setVisibility(View.INVISIBLE);
            profile_option1_label.setText(R.string.map_route_planner_avoid_tolls);
            profile_option2_label.setText(R.string.map_route_planner_avoid_motorways);
            
            // Update individual backgrounds based on selection
            profile_option1.setBackgroundResource(tollsSelected ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker);
            profile_option2.setBackgroundResource(motorwaysSelected ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker);
            if (profile_settings_button != null) profile_settings_button.setVisibility(View.GONE);
            
        } else if (profileMode == 2) {
            right_panel_button_profile_icon.setImageResource(R.drawable.icon_button_road_fun);
            road_profile_selection.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            road_fun_profile_selection.setBackgroundResource(R.drawable.global_box_fill_accent);
            offroad_profile_selection.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            
            // Update option labels and visibility
            profile_option3.setVisibility(View.INVISIBLE);
            profile_option1_label.setText(R.string.map_route_planner_avoid_tolls);
            profile_option2_label.setText(R.string.map_route_planner_avoid_motorways);
            
            // Update individual backgrounds based on selection
            profile_option1.setBackgroundResource(tollsSelected ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker);
            profile_option2.setBackgroundResource(motorwaysSelected ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker);
            // Fun road shows the cog only while the panel itself is visible.
            if (profile_settings_button != null && profile_selection_container != null) profile_settings_button.setVisibility(profile_selection_container.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            
        } else if (profileMode == 3) {
            right_panel_button_profile_icon.setImageResource(R.drawable.icon_button_offroad_profile);
            road_profile_selection.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            road_fun_profile_selection.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_profile_selection.setBackgroundResource(R.drawable.global_box_fill_accent);
            
            // Update option labels and visibility
            profile_option1_label.setText(R.string.map_route_planner_offroad_easy);
            profile_option2_label.setText(R.string.map_route_planner_offroad_medium);
            profile_option3.setVisibility(View.VISIBLE);
            
            // Update individual backgrounds based on selection
            profile_option1.setBackgroundResource(offMode == 1 ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker);
            profile_option2.setBackgroundResource(offMode == 2 ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker);
            profile_option3.setBackgroundResource(offMode == 3 ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker);
            // Off-road shows the cog only in easy mode and only while the panel is visible.
            if (profile_settings_button != null && profile_selection_container != null) profile_settings_button.setVisibility((offMode == 1 && profile_selection_container.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Applies the current profile selection to the user interface and saves it
     */
    private void setRoutingProfile(){
        // The panel shows the global values, never the selected part's.
        updateProfileSelectionUI(profileSelectionTop, avoidTolls, avoidMotorways, offMode);
        saveProfileSelection();
    }

    /**
     * Shows the routing profile selection interface. The settings button visibility follows the profile of the selected part, otherwise the global profile selection.
     */
    private void showRoutingProfile() {
        // The panel slides in and controller focus restarts on the displayed family.
        if (profile_selection_container != null) {
            Animate.viewSlideInRightCallback(profile_selection_container);
            resetControllerSelection();

            //Decide which profile to display
            int displayedProfile = (selectedPart != null) ? activeSelectionTop : profileSelectionTop;

            //Selected part - Special Settings Cog Visibility
            if (profile_settings_button != null) {
                if (displayedProfile == 2 || displayedProfile == 3) {
                    profile_settings_button.setVisibility(View.VISIBLE);
                } else {
                    profile_settings_button.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Hides the routing profile selection interface and returns to the combined profile button view
     */
    private void hideRoutingProfileSelection() {
        if (right_panel_button_profile != null) {
            Animate.viewSlideInRightCallback(right_panel_button_profile);
        }
        if (profile_settings_button != null) profile_settings_button.setVisibility(View.GONE);
    }

    /**
     * Opens the settings cog menu overlay showing Special and Road Settings
     */
    private void showProfileSettingsMenu() {
        // The Special entry is offered only for the fun road family.
        if (profile_settings_menu_overlay != null) {
            int displayedProfile = (selectedPart != null) ? activeSelectionTop : profileSelectionTop;
            if (profile_settings_special_button != null)
                profile_settings_special_button.setVisibility(displayedProfile == 2 ? View.VISIBLE : View.GONE);
            profile_settings_menu_overlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes the settings cog menu overlay
     */
    private void hideProfileSettingsMenu() {
        if (profile_settings_menu_overlay != null) profile_settings_menu_overlay.setVisibility(View.GONE);
    }

    /**
     * Opens the Special settings overlay
     */
    private void showProfileSpecialOverlay() {
        if (profile_special_overlay != null) {
            if (profile_special_consider_town != null) {
                profile_special_consider_town.setChecked(profileConsiderTown);
                profile_special_consider_forest.setChecked(profileConsiderForest);
                profile_special_consider_river.setChecked(profileConsiderRiver);
                profile_special_consider_noise.setChecked(profileConsiderNoise);
                profile_special_consider_traffic.setChecked(profileConsiderTraffic);
            }
            profile_special_overlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes the Special settings overlay, stores and saves the switch values and reapplies the profile of the selected part
     */
    private void hideProfileSpecialOverlay() {
        if (profile_special_overlay != null) {
            if (profile_special_consider_town != null) {
                profileConsiderTown = profile_special_consider_town.isChecked();
                profileConsiderForest = profile_special_consider_forest.isChecked();
                profileConsiderRiver = profile_special_consider_river.isChecked();
                profileConsiderNoise = profile_special_consider_noise.isChecked();
                profileConsiderTraffic = profile_special_consider_traffic.isChecked();
            }
            saveProfileSettings();
            profile_special_overlay.setVisibility(View.GONE);
            if (selectedPart != null && !isCalculating) {
                // The part's own profile is set again so it picks up the new switches; skipped
                // while a calculation runs.
                selectedPart.setProfile(selectedPart.getProfile());
            }
        }
    }

    /**
     * Opens the Road Setting overlay
     */
    private void showProfileRoadTuningOverlay() {
        if (profile_road_tuning_overlay != null) {
            if (profile_road_tuning_avoid_primary != null) {
                profile_road_tuning_avoid_primary.setChecked(profileAvoidPrimary);
                profile_road_tuning_avoid_secondary.setChecked(profileAvoidSecondary);
                profile_road_tuning_avoid_tertiary.setChecked(profileAvoidTertiary);
                profile_road_tuning_avoid_urban.setChecked(profileAvoidUrban);
            }
            profile_road_tuning_overlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes the Road Setting overlay, stores and saves the switch values and reapplies the profile of the selected part
     */
    private void hideProfileRoadTuningOverlay() {
        if (profile_road_tuning_overlay != null) {
            if (profile_road_tuning_avoid_primary != null) {
                profileAvoidPrimary = profile_road_tuning_avoid_primary.isChecked();
                profileAvoidSecondary = profile_road_tuning_avoid_secondary.isChecked();
                profileAvoidTertiary = profile_road_tuning_avoid_tertiary.isChecked();
                profileAvoidUrban = profile_road_tuning_avoid_urban.isChecked();
            }
            saveProfileSettings();
            profile_road_tuning_overlay.setVisibility(View.GONE);
            if (selectedPart != null && !isCalculating) {
                // Same as the Special overlay: the part's profile is set again unless a
                // calculation runs.
                selectedPart.setProfile(selectedPart.getProfile());
            }
        }
    }

    /**
     * Loads profile settings from SharedPreferences
     */
    private void loadProfileSettings() {
        // Defaults match the field initializers: road family, no avoids, easy off-road, town
        // considered, tertiary and urban avoided.
        SharedPreferences prefs = mapInstance.getContext().getSharedPreferences("DMD2", android.content.Context.MODE_PRIVATE);
        profileSelectionTop = prefs.getInt("trip_planner_profile_selection_top", 1);
        avoidTolls = prefs.getBoolean("trip_planner_profile_avoid_tolls", false);
        avoidMotorways = prefs.getBoolean("trip_planner_profile_avoid_motorways", false);
        offMode = prefs.getInt("trip_planner_profile_off_mode", 1);
        profileConsiderTown = prefs.getBoolean("trip_planner_profile_consider_town", true);
        profileConsiderForest = prefs.getBoolean("trip_planner_profile_consider_forest", false);
        profileConsiderRiver = prefs.getBoolean("trip_planner_profile_consider_river", false);
        profileConsiderNoise = prefs.getBoolean("trip_planner_profile_consider_noise", false);
        profileConsiderTraffic = prefs.getBoolean("trip_planner_profile_consider_traffic", false);
        profileAvoidPrimary = prefs.getBoolean("trip_planner_profile_avoid_primary", false);
        profileAvoidSecondary = prefs.getBoolean("trip_planner_profile_avoid_secondary", false);
        profileAvoidTertiary = prefs.getBoolean("trip_planner_profile_avoid_tertiary", true);
        profileAvoidUrban = prefs.getBoolean("trip_planner_profile_avoid_urban", true);
    }

    /**
     * Saves profile settings to SharedPreferences
     */
    private void saveProfileSettings() {
        SharedPreferences prefs = mapInstance.getContext().getSharedPreferences("DMD2", android.content.Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean("trip_planner_profile_consider_town", profileConsiderTown)
                .putBoolean("trip_planner_profile_consider_forest", profileConsiderForest)
                .putBoolean("trip_planner_profile_consider_river", profileConsiderRiver)
                .putBoolean("trip_planner_profile_consider_noise", profileConsiderNoise)
                .putBoolean("trip_planner_profile_consider_traffic", profileConsiderTraffic)
                .putBoolean("trip_planner_profile_avoid_primary", profileAvoidPrimary)
                .putBoolean("trip_planner_profile_avoid_secondary", profileAvoidSecondary)
                .putBoolean("trip_planner_profile_avoid_tertiary", profileAvoidTertiary)
                .putBoolean("trip_planner_profile_avoid_urban", profileAvoidUrban)
                .apply();
    }

    /**
     * Saves the global profile selection
     */
    private void saveProfileSelection() {
        // Stores only the family and its options; the tuning switches are written by
        // saveProfileSettings.
        SharedPreferences prefs = mapInstance.getContext().getSharedPreferences("DMD2", android.content.Context.MODE_PRIVATE);
        prefs.edit()
                .putInt("trip_planner_profile_selection_top", profileSelectionTop)
                .putBoolean("trip_planner_profile_avoid_tolls", avoidTolls)
                .putBoolean("trip_planner_profile_avoid_motorways", avoidMotorways)
                .putInt("trip_planner_profile_off_mode", offMode)
                .apply();
    }

    // Getters for the routing profile settings
    public boolean getProfileConsiderTown() { return profileConsiderTown; }
    /**
     * Read by routing code to build profile parameters; they return the global switches, not
     * per-part values.
     */
    public boolean getProfileConsiderForest() { return profileConsiderForest; }
    public boolean getProfileConsiderRiver() { return profileConsiderRiver; }
    public boolean getProfileConsiderNoise() { return profileConsiderNoise; }
    public boolean getProfileConsiderTraffic() { return profileConsiderTraffic; }
    public boolean getProfileAvoidPrimary() { return profileAvoidPrimary; }
    public boolean getProfileAvoidSecondary() { return profileAvoidSecondary; }
    public boolean getProfileAvoidTertiary() { return profileAvoidTertiary; }
    public boolean getProfileAvoidUrban() { return profileAvoidUrban; }

    /**
     * Get the WaypointsManager instance, creating it on first use
     */
    public WaypointsManager getWaypointsManager() {
        if (waypointsManager == null) {
            waypointsManager = new WaypointsManager(mapInstance);
        }
        return waypointsManager;
    }

    /**
     * Handles a long press on the map. Waypoint mode places or moves a waypoint; otherwise it
     * advances the hints, moves the selected point in move mode, or records undo and appends the
     * point to the active section with the tool mode and active profile.
     */
    public void screenLongPress(GeoPoint screenPressPoint) {
        //If quick mode show message "To edit you need to start full planner"
        if(quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }
        //If right panel is not visible show it
        if (right_panel_button_search != null && right_panel_button_search.getVisibility() != View.VISIBLE) {
            Animate.viewSlideInRightCallback(right_panel_button_search);
        }
        //If no point is pressed, Do nothing
        if(screenPressPoint==null){return;}
        
        // Handle waypoint mode
        if(tools_mode==3) {
            // Waypoint placement needs an icon type chosen first.
            if(selectedWaypointType==null){
                instructionText.setText("Select the Waypoint type first!");
                Animate.viewPulse2(instructions_container);
                return;
            }
            // If there's a selected waypoint and we're in move mode, move it
            if (selectedWaypointTrip != null && waypointOptionMode==1) { 
                if(isCalculating){ Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show(); return; }
                instructionText.setText("Waypoint moved to a new location!");
                Animate.viewPulse2(instructions_container);
                getWaypointsManager().onPointMove(selectedWaypointTrip, screenPressPoint);
            } else {
                // Deselect any previously selected point
                if(selectedPoint!=null){
                    selectedPoint.setNotSelected();
                    selectedPoint.getSection().resetSelectedPoint();
                    selectedPoint=null;
                }
                //De select any selected part
                if(selectedPart!=null){
                    setActiveRoutedPart(null);
                }
                // Add new waypoint
                getWaypointsManager().addWaypoint(selectedWaypointType, screenPressPoint);
            }
            return;
        }

        // Deselect any previously selected waypoint trip
        if(selectedWaypointTrip!=null){
            getWaypointsManager().setNotSelected(selectedWaypointTrip);
            selectedWaypointTrip = null;
        }

        //Show instructions
        if(instruction==0){
            // Hints advance one step per press through four messages and then stop.
            instruction=1;
            instructionText.setText("Add a second point to start routing");
            Animate.viewPulse2(instructions_container);

        }else if(instruction==1) {
            instruction=2;
            instructionText.setText("Continue adding more points to your trip");
            Animate.viewPulse2(instructions_container);
        }else if(instruction==2){
            instruction=3;
            instructionText.setText("You can tap on any point to edit it");
            Animate.viewPulse2(instructions_container);
        }else if(instruction==3){
            instruction=4;
            instructionText.setText("You can tap on a line to edit it");
            Animate.viewPulse2(instructions_container);
        }

        // Handle point editing mode
        if(selectedPoint!=null){
            // Without move mode the press deselects the point and continues to add a new point; in
            // move mode the point moves and the method returns.
            if(pointOptionMode==0){
                if(selectedPoint!=null){
                    selectedPoint.setNotSelected();
                    selectedPoint.getSection().resetSelectedPoint();
                    point_options_buttons.setVisibility(View.INVISIBLE);
                    pointOptionMode=0;
                    selectedPoint=null;
                }
            } else {
                if(pointOptionMode==1){
                    if(isCalculating){ Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show(); return; }
                    instructionText.setText("Point moved, notice it recalculates section!");
                    Animate.viewPulse2(instructions_container);

                    recordUndoState();
                    selectedPoint.onPointMove(screenPressPoint);
                }
                return;
            }
        }

        //If there's a selected waypoint, deselect it
        if(selectedWaypointTrip!=null){
            getWaypointsManager().setNotSelected(selectedWaypointTrip);
            waypoint_options_buttons.setVisibility(View.INVISIBLE);
            waypointOptionMode=0;
            selectedWaypointTrip=null;
        }

        if(selectedPart!=null){
            setActiveRoutedPart(null);
        }
        // Adding waits for idle routing, and the undo entry is taken before the point is added.
        if(isCalculating){ Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show(); return; }
        recordUndoState();
        //If section is null we need to create first one
        if(sections==null){
            sections = new ArrayList<>();
            activeSection = new Section(mapInstance,"Section 1");
            sections.add(activeSection);
        }
        
        //Add the point to the active section
        activeSection.addPoint(screenPressPoint,tools_mode,getActiveProfile());
        activeSection.setPointsVisible(true);

    }

    /**
     * Get the current waypoint option mode
     * @return Waypoint option mode: 0 = No mode, 1 = Move mode
     */
    public int getWaypointOptionMode() {
        return waypointOptionMode;
    }

    /**
     * Get the current point option mode
     * @return Point option mode: 0 = No mode, 1 = Move mode
     */
    public int getPointOptionMode() {
        return pointOptionMode;
    }


    /**
     * Toggles move mode for the selected point and paints the move button selected or not.
     */
    private void button1Tap(){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }

        if(!isCalculating) {

            if (pointOptionMode == 1) {
                pointOptionMode = 0;
                points_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
                points_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);
                points_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);

            } else {
                if (instructions_container != null) {
                    instructionText.setText("Long press anywhere on the map to move the point");
                    Animate.viewPulse2(instructions_container);
                }

                pointOptionMode = 1;
                points_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_selected);
                points_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);
                points_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);


            }


        }else{

            Toast.makeText(mapInstance.getContext(),"Calculating, please wait...",Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Delete tool: leaves move mode, hides the point tools and deletes the selected point from the
     * active section with an undo entry.
     */
    private void button2Tap(){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }


        if(!isCalculating) {

            pointOptionMode = 0;
            point_options_buttons.setVisibility(View.INVISIBLE);
            points_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
            points_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);
            points_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);



            if (selectedPoint != null && activeSection != null)
            {
                recordUndoState();
                activeSection.deletePoint(selectedPoint);
                selectedPoint=null;
            }


            // The waypoint icon panel closes unless waypoint mode is active.
            if(tools_mode!=3 && waypoint_selection.getVisibility()== View.VISIBLE) {
                if (waypoint_selection != null) {
                    Animate.viewSlideAwayLeftCallback(waypoint_selection);
                }
            }



        }else{

            Toast.makeText(mapInstance.getContext(),"Calculating, please wait...",Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Deselect tool: leaves move mode, hides the point tools and clears the point selection.
     */
    private void button3Tap(){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }


        if(tools_mode!=3 && waypoint_selection.getVisibility()== View.VISIBLE) {
            if (waypoint_selection != null) {
                Animate.viewSlideAwayLeftCallback(waypoint_selection);
            }
        }



        pointOptionMode =0 ;
        point_options_buttons.setVisibility(View.INVISIBLE);
        points_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
        points_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);
        points_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);

        if(selectedPoint!=null){
            selectedPoint.setNotSelected();
        }

        if(activeSection!=null){
            activeSection.resetSelectedPoint();
        }


        selectedPoint = null;




    }

    /**
     * Toggles move mode for the selected waypoint.
     */
    private void button1WaypointTap(){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }

        if(!isCalculating) {

            if (waypointOptionMode == 1) {
                waypointOptionMode = 0;
                waypoint_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);


            } else {

                if (instructions_container != null) {
                    instructionText.setText("Long press anywhere on the map to move the waypoint");
                    Animate.viewPulse2(instructions_container);
                }

                waypointOptionMode = 1;
                waypoint_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_selected);






            }

            waypoint_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            waypoint_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            waypoint_tools_buttons_4.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);




        }else{

            Toast.makeText(mapInstance.getContext(),"Calculating, please wait...",Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Rename tool: asks the waypoint manager to rename the selected waypoint, then deselects it.
     */
    private void button2WaypointTap(){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }

        if(!isCalculating) {

            waypoint_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_selected);

            waypointOptionMode =0 ;

            if(tools_mode!=3 && waypoint_selection.getVisibility()== View.VISIBLE) {
                if (waypoint_selection != null) {
                    Animate.viewSlideAwayLeftCallback(waypoint_selection);
                }
            }


            waypoint_options_buttons.setVisibility(View.GONE);

            getWaypointsManager().renameWaypoint(selectedWaypointTrip);


            waypoint_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);


            waypoint_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            waypoint_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            waypoint_tools_buttons_4.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);



            if(selectedWaypointTrip !=null){
                getWaypointsManager().setNotSelected(selectedWaypointTrip);
                selectedWaypointTrip =null;
            }


        }else{

            Toast.makeText(mapInstance.getContext(),"Calculating, please wait...",Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Delete tool for waypoints: removes the selected waypoint through the waypoint manager.
     */
    private void button3WaypointTap(){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }


        if(!isCalculating) {

            waypoint_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_center_selected);

            waypointOptionMode =0 ;

            waypoint_options_buttons.setVisibility(View.INVISIBLE);





            waypoint_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);


            waypoint_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            waypoint_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            waypoint_tools_buttons_4.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);



            if(selectedWaypointTrip !=null){
                getWaypointsManager().clearPoint(selectedWaypointTrip);
                selectedWaypointTrip =null;
            }


            if(tools_mode!=3 && waypoint_selection.getVisibility()== View.VISIBLE) {
                if (waypoint_selection != null) {
                    Animate.viewSlideAwayLeftCallback(waypoint_selection);
                }
            }



        }else{

            Toast.makeText(mapInstance.getContext(),"Calculating, please wait...",Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Close tool for waypoints: leaves move mode, hides the tools and deselects.
     */
    private void button4WaypointTap(){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }

        waypoint_tools_buttons_4.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_selected);

        if(tools_mode!=3 && waypoint_selection.getVisibility()== View.VISIBLE) {
            if (waypoint_selection != null) {
                Animate.viewSlideAwayLeftCallback(waypoint_selection);
            }
        }

        waypointOptionMode =0 ;

        waypoint_options_buttons.setVisibility(View.GONE);

        waypoint_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
        waypoint_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
        waypoint_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
        waypoint_tools_buttons_4.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);


        if(selectedWaypointTrip !=null){
            getWaypointsManager().setNotSelected(selectedWaypointTrip);
            selectedWaypointTrip =null;
        }


    }

    /**
     * Track tool mode for a tapped part; tapping a part other than the selected one resets the
     * mode to 0 and the track buttons.
     */
    public int getTrackEditMode(RoutedPart part){
        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return track_edit_mode;
        }

        if(selectedPart!=part){
            tracks_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
            tracks_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            tracks_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);
            track_edit_mode =0;
        }

        return track_edit_mode;
    }

    /**
     * Split tool: later taps on the active track split it.
     */
    private void TrackButton1Tap(){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }
        if(!isCalculating) {

            track_edit_mode = 1;

            if (instructionText != null) {
                instructionText.setText("Tap anywhere on the active track to split it");
                Animate.viewPulse2(instructions_container);
            }


        }else{

            Toast.makeText(mapInstance.getContext(),"Calculating, please wait...",Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Toggles the selected part between routed (1) and straight (2) with an undo entry. Going
     * straight hides the profile controls; going routed brings back the profile button and loads
     * the part's profile.
     */
    private void TrackButton2Tap(){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }
        if(!isCalculating) {

            track_edit_mode = 2;
            recordUndoState();


            if(selectedPart.getMode()==1) {

                if(profile_selection_container.getVisibility()== View.VISIBLE){
                    profile_selection_container.setVisibility(View.INVISIBLE);

                    if (profile_settings_button != null) {
                        profile_settings_button.setVisibility(View.GONE);
                    }
                }


                right_panel_button_profile.setVisibility(View.INVISIBLE);

                if(profile_selection_container.getVisibility()== View.VISIBLE){
                    profile_selection_container.setVisibility(View.INVISIBLE);

                    if (profile_settings_button != null) {
                        profile_settings_button.setVisibility(View.GONE);
                    }
                }

                selectedPart.setModeAndCalculate(2);
                if (instructionText != null) {
                    instructionText.setText("Section part changed to straight lines");
                    Animate.viewPulse2(instructions_container);
                }

                tracks_panel_position2_button_icon.setImageResource(R.drawable.icon_button_line);

            }else if(selectedPart.getMode()==2){

                selectedPart.setModeAndCalculate(1);
                if(right_panel_button_profile.getVisibility()!= View.VISIBLE){
                    Animate.viewSlideInRightCallback(right_panel_button_profile);
                }
                right_panel_button_profile.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_selected);
                setSectionProfile(selectedPart);
                if (instructionText != null) {
                    instructionText.setText("Section part changed to calculated");
                    Animate.viewPulse2(instructions_container);
                }
                tracks_panel_position2_button_icon.setImageResource(R.drawable.icon_button_route);
            }




        }else{

            Toast.makeText(mapInstance.getContext(),"Calculating, please wait...",Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Closes the track tools and deselects the part.
     */
    private void TrackButton3Tap(){
        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }


        track_edit_mode = 0;

        tracks_options_buttons.setVisibility(View.GONE);

        if(right_panel_button_profile.getVisibility()!= View.VISIBLE){
            Animate.viewSlideInRightCallback(right_panel_button_profile);
        }

        tracks_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
        tracks_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
        tracks_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);




        setActiveRoutedPart(null);




    }

    //----------------------------------------------------------------------------------------------------------------------
    // TOOLS
    //----------------------------------------------------------------------------------------------------------------------


    private void tools_routing_mode(){
        // Routing mode: clears all selections and panels; new points become routed (mode 1).
        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }


        // Clear tool-mode selections
        if(selectedWaypointTrip!=null){
            getWaypointsManager().setNotSelected(selectedWaypointTrip);
            selectedWaypointTrip = null;
            waypoint_options_buttons.setVisibility(View.GONE);
            waypointOptionMode=0;

        }

        if(selectedPoint!=null){
            selectedPoint.setNotSelected();
            pointOptionMode =0;
            point_options_buttons.setVisibility(View.GONE);
            selectedPoint=null;
        }

        if(waypoint_selection.getVisibility()== View.VISIBLE){
            if (waypoint_selection!=null){
                Animate.viewSlideAwayLeftCallback(waypoint_selection);
            }
        }

        if(activeSection!=null) {
            activeSection.resetSelectedPoint();
        }

        if(selectedPart!=null) {
            selectedPart.setPartNotSelected();
            selectedPart = null;

            track_edit_mode = 0;

            tracks_options_buttons.setVisibility(View.GONE);

        }

        tools_mode =1;

        if (instructionText != null) {
            instructionText.setText("Routing Mode Enabled: Calculating route between points");
            Animate.viewPulse2(instructions_container);
        }
    }

    /**
     * Line mode: the same clearing, and new points join with straight lines (mode 2).
     */
    private void tools_line_mode(){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }

        if(waypoint_selection.getVisibility()== View.VISIBLE){
            if (waypoint_selection!=null){
                Animate.viewSlideAwayLeftCallback(waypoint_selection);
            }
        }

        tools_mode=2;

        if(selectedWaypointTrip!=null){
            getWaypointsManager().setNotSelected(selectedWaypointTrip);
            selectedWaypointTrip = null;
            waypoint_options_buttons.setVisibility(View.GONE);
            waypointOptionMode=0;

        }

        if(selectedPoint!=null){
            selectedPoint.setNotSelected();
            pointOptionMode =0;
            point_options_buttons.setVisibility(View.GONE);
            selectedPoint=null;
        }

        if(activeSection!=null) {
            activeSection.resetSelectedPoint();
        }
        if(selectedPart!=null) {
            selectedPart.setPartNotSelected();
            selectedPart = null;

            track_edit_mode = 0;

            tracks_options_buttons.setVisibility(View.GONE);

        }

        selectedPoint=null;

        if (instructionText != null) {
            instructionText.setText("Line Mode Enabled: Straight lines between points");
            Animate.viewPulse2(instructions_container);
        }
    }

    /**
     * Waypoint mode: clears selections and slides in the icon panel; long presses then place
     * waypoints.
     */
    private void tools_waypoint_mode(){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }


        tools_mode=3;

        if(selectedWaypointTrip!=null){
            getWaypointsManager().setNotSelected(selectedWaypointTrip);
            selectedWaypointTrip = null;
            waypoint_options_buttons.setVisibility(View.GONE);
            waypointOptionMode=0;

        }
        if(selectedPoint!=null){
            selectedPoint.setNotSelected();
            pointOptionMode =0;
            point_options_buttons.setVisibility(View.GONE);
            selectedPoint=null;
        }

        if(activeSection!=null) {
            activeSection.resetSelectedPoint();
        }
        if(selectedPart!=null){
            selectedPart.setPartNotSelected();
            selectedPart=null;

            track_edit_mode = 0;

            tracks_options_buttons.setVisibility(View.GONE);

        }



        instructionText.setText("Waypoint Mode: Select a waypoint icon first");

        Animate.viewPulse2(instructions_container);





        if(waypoint_selection!=null){
            Animate.viewSlideInLeftCallback(waypoint_selection);
        }

    }

    /**
     * Selects a waypoint for editing, or deselects it when tapped again; selecting shows the
     * waypoint tools and clears point and part selection.
     */
    public void setActiveEditWaypoint(WaypointTrip waypointTrip){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }

        if(!isCalculating) {


            instructionText.setText("Edit Waypoint - change the icon, move it or edit text!");

            if(selectedPoint !=null){
                selectedPoint.setNotSelected();
                selectedPoint.getSection().resetSelectedPoint();
                point_options_buttons.setVisibility(View.GONE);
                pointOptionMode =0;
                selectedPoint=null;
            }



            if (selectedWaypointTrip != null && waypointTrip==selectedWaypointTrip) {
            getWaypointsManager().setNotSelected(selectedWaypointTrip);

                waypoint_options_buttons.setVisibility(View.GONE);



                waypointOptionMode=0;


                selectedWaypointTrip = null;



                if(tools_mode!=3 && waypoint_selection!=null){
                    Animate.viewSlideAwayLeftCallback(waypoint_selection);
                }


            }else {
                if (selectedWaypointTrip != null) {
                getWaypointsManager().setNotSelected(selectedWaypointTrip);
            }
                selectedWaypointTrip = waypointTrip;



                if(selectedPart!=null){
                    setActiveRoutedPart(null);
                }

                if(selectedPoint!=null){
                    selectedPoint.getSection().resetSelectedPoint();
                }




                waypoint_options_buttons.setVisibility(View.VISIBLE);

                waypointOptionMode=0;
                points_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);

                points_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);

                points_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);


                getWaypointsManager().setSelected(waypointTrip);


                if(tools_mode!=3 && waypoint_selection!=null){

                    Animate.viewSlideInLeftCallback(waypoint_selection);

                }

            }

        }else{

            Toast.makeText(mapInstance.getContext(),"Calculating, please wait...",Toast.LENGTH_SHORT).show();

        }


    }

    /**
     * Selects a point for editing or deselects it; tapping the selected point again, or passing
     * null, deselects unless move mode is on.
     */
    public void setActiveEditPoint(Point point) {
        if (quickMode) {
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }
        if (isCalculating) {
            Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show();
            return;
        }
        // If a section is selected close it
        if (selectedPart != null) {
            setActiveRoutedPart(null);
        }

        // If a waypoint is selected close it
        if (selectedWaypointTrip != null) {
            getWaypointsManager().setNotSelected(selectedWaypointTrip);
            selectedWaypointTrip = null;
            waypoint_options_buttons.setVisibility(View.GONE);
            waypointOptionMode = 0;
        }

        // If settings panel is open close it
        if (tools_mode != 3 && waypoint_selection.getVisibility() == View.VISIBLE && waypoint_selection != null) {
            Animate.viewSlideAwayLeftCallback(waypoint_selection);

        }

        // Deselect cases: null with a selection, or the same point again outside move mode.
        if ((selectedPoint != null && point == null) || (selectedPoint == point && getPointOptionMode() != 1)) {
            if (selectedPoint != null && selectedPoint.getSection() != null)
                selectedPoint.getSection().resetSelectedPoint();
            point_options_buttons.setVisibility(View.INVISIBLE);
            pointOptionMode = 0;
        } else {
            if (selectedPoint != null) {
                instructionText.setText("You can move the point to another location or delete it!");
                Animate.viewPulse2(instructions_container);
                point_options_buttons.setVisibility(View.VISIBLE);
                if (getPointOptionMode() != 1) {
                    pointOptionMode = 0;
                    points_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
                    points_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);
                    points_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
                }
            } else {
                point_options_buttons.setVisibility(View.VISIBLE);
                pointOptionMode = 0;
            }
        }
        selectedPoint = point;

    }

    // #################PART EDITING################
    // Called when a part is selected or deselected
    public void setActiveRoutedPart(RoutedPart part) {
        // Selects or deselects a routed part. A pending tap-line point is inserted into the tapped
        // part instead. Nothing happens in quick mode, while calculating, or while a point is in
        // an edit mode.
        if (pendingPointForTapLine != null && part != null) {
            handleTapLineSelection(part);
            return;
        }
        if (quickMode) {
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }
        if (isCalculating) {
            Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show();
            return;
        }
        if (selectedPoint != null && pointOptionMode != 0) {
            return;
        }
        // Tapping the selected part again or passing null deselects it and returns the panel to
        // the global profile.
        if ((selectedPart != null && part == null) || selectedPart == part) {
            if (selectedPart != null) selectedPart.setPartNotSelected();
            selectedPart = null;
            setSectionProfile(null);
            if (tracks_options_buttons != null) {
                track_edit_mode = 0;
                tracks_options_buttons.setVisibility(View.GONE);
                tracks_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
                tracks_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
                tracks_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);
            }

            return;
        }

        instructionText.setText("Section Selected - edit it or change profile!");
        Animate.viewPulse2(instructions_container);
        // If settings panel is open close it
        if (tools_mode != 3 && waypoint_selection.getVisibility() == View.VISIBLE) {
            if (waypoint_selection != null)
                Animate.viewSlideAwayLeftCallback(waypoint_selection);
        }


        // If a point is selected close it
        if (selectedPoint != null) {
            selectedPoint.setNotSelected();
            selectedPoint.getSection().resetSelectedPoint();
            point_options_buttons.setVisibility(View.INVISIBLE);
            pointOptionMode = 0;
            selectedPoint = null;
        }

        if (selectedWaypointTrip != null) {
            getWaypointsManager().setNotSelected(selectedWaypointTrip);
            waypoint_options_buttons.setVisibility(View.GONE);
            waypointOptionMode = 0;
            selectedWaypointTrip = null;
        }


        if (selectedPart != null) selectedPart.setPartNotSelected();

        selectedPart = part;
        selectedPart.setPartSelected();

        if (tracks_options_buttons != null) {
            tracks_options_buttons.setVisibility(View.VISIBLE);
        }
        if (selectedPart.getMode() == 1) {
            tracks_panel_position2_button_icon.setImageResource(R.drawable.icon_button_route);

        } else {
            tracks_panel_position2_button_icon.setImageResource(R.drawable.icon_button_line);
        }
        setSectionProfile(selectedPart);
    }

    /**
     * Maps the active selection fields to a profile and sets it on the selected part after an undo
     * entry; fun family with tolls avoided gives road_fun_avoid_tolls.
     */
    private void updateActiveSectionProfile() {
        if (selectedPart == null) return;
        recordUndoState();
        if (activeSelectionTop == 1) {
            // Fast routing
            if (activeSelectionAvoidTolls && activeSelectionAvoidMotorways) {
                selectedPart.setProfile(routingProfiles.road_fast_avoid_both);
            } else if (activeSelectionAvoidTolls) {
                selectedPart.setProfile(routingProfiles.road_fast_avoid_tolls);
            } else if (activeSelectionAvoidMotorways) {
                selectedPart.setProfile(routingProfiles.road_fast_avoid_motorways);
            } else {
                selectedPart.setProfile(routingProfiles.road_fast_all);
            }
        } else if (activeSelectionTop == 2) {
            // Fun routing
            if (activeSelectionAvoidTolls && activeSelectionAvoidMotorways) {
                selectedPart.setProfile(routingProfiles.road_fun_avoid_both);
            } else if (activeSelectionAvoidTolls) {
                selectedPart.setProfile(routingProfiles.road_fun_avoid_tolls);
            } else if (activeSelectionAvoidMotorways) {
                selectedPart.setProfile(routingProfiles.road_fun_avoid_motorways);
            } else {
                selectedPart.setProfile(routingProfiles.road_fun_all);
            }
        } else {
            // Off-road mode
            if (activeSelectionOffMode == 1) {
                selectedPart.setProfile(routingProfiles.off_road_easy);
            } else if (activeSelectionOffMode == 2) {
                selectedPart.setProfile(routingProfiles.off_road_medium);
            } else {
                selectedPart.setProfile(routingProfiles.off_road_hard);
            }
        }
        setSectionProfile(selectedPart);
    }

    /**
     * Shows a part's profile: routed parts load family and options into the active selection
     * fields, straight parts hide the profile controls. With null the global profile is shown and
     * a visible panel closes through the save button.
     */
    private void setSectionProfile(RoutedPart part) {
        if (part != null) {
            if (part.getMode() == 1) {
                right_panel_button_profile.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_selected_darker);
                if (right_panel_button_profile.getVisibility() != View.VISIBLE)
                    Animate.viewSlideInRightCallback(right_panel_button_profile);

                switch (part.getProfile()) {
                    case road_fast_all:
                    case road_fast_avoid_tolls:
                    case road_fast_avoid_motorways:
                    case road_fast_avoid_both:
                        activeSelectionTop = 1;
                        activeSelectionAvoidTolls = ((part.getProfile() == routingProfiles.road_fast_avoid_both) || (part.getProfile() == routingProfiles.road_fast_avoid_tolls));
                        activeSelectionAvoidMotorways = (part.getProfile() == routingProfiles.road_fast_avoid_both) || (part.getProfile() == routingProfiles.road_fast_avoid_motorways);
                        updateProfileSelectionUI(activeSelectionTop, activeSelectionAvoidTolls, activeSelectionAvoidMotorways, 0);
                        break;
                    case road_fun_all:
                    case road_fun_avoid_tolls:
                    case road_fun_avoid_motorways:
                    case road_fun_avoid_both:
                        activeSelectionTop = 2;
                        activeSelectionAvoidTolls = ((part.getProfile() == routingProfiles.road_fun_avoid_both) || (part.getProfile() == routingProfiles.road_fun_avoid_tolls));
                        activeSelectionAvoidMotorways = (part.getProfile() == routingProfiles.road_fun_avoid_both) || (part.getProfile() == routingProfiles.road_fun_avoid_motorways);
                        updateProfileSelectionUI(activeSelectionTop, activeSelectionAvoidTolls, activeSelectionAvoidMotorways, 0);
                        break;
                    case off_road_easy:
                    case off_road_medium:
                    case off_road_hard:
                        activeSelectionTop = 3;
                        // Example: off_road_medium gives difficulty 2.
                        activeSelectionOffMode = (part.getProfile() == routingProfiles.off_road_easy) ? 1 : (part.getProfile() == routingProfiles.off_road_medium ? 2 : 3);
                        updateProfileSelectionUI(activeSelectionTop, false, false, activeSelectionOffMode);
                        break;

                }
            } else {
                if (profile_selection_container.getVisibility() == View.VISIBLE) {
                    profile_selection_container.setVisibility(View.INVISIBLE);
                    if (profile_settings_button != null)
                        profile_settings_button.setVisibility(View.GONE);
                } else if (right_panel_button_profile.getVisibility() == View.VISIBLE) {
                    right_panel_button_profile.setVisibility(View.INVISIBLE);
                }
            }


        } else {
            right_panel_button_profile.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_selected);
            if (profile_selection_container.getVisibility() == View.VISIBLE) {
                save_profile_button.callOnClick();
            } else if (right_panel_button_profile.getVisibility() != View.VISIBLE)
                Animate.viewSlideInRightCallback(right_panel_button_profile);

            setRoutingProfile();
        }
    }

    /**
     * Shows the POI recommendation panel with a hint.
     */
    private void showPOIfavorite() {
        if (poi_fav_selection != null) {
            instructionText.setText("Select POI types to display as recommendations.");
            Animate.viewPulse2(instructions_container);
            Animate.viewSlideInRightCallback(poi_fav_selection);
        }
    }

    /**
     * Brings back the recommend button and applies the POI choice to the trip POI layer.
     */
    private void hidePOIfavorite() {
        if (poi_fav_selection != null) {
            Animate.viewSlideInRightCallback(right_panel_button_recommend);
            getTripAutoPOI().dialogApplyPressed();
        }
    }

    /**
     * Trip POI manager, created on first use and again after close or restore.
     */
    public TripAutoPOI getTripAutoPOI() {
        if (tripAutoPOI == null) {
            tripAutoPOI = new TripAutoPOI(mapInstance);
        }
        return tripAutoPOI;
    }

    /**
     * True while an auto planning run is set up or running, until resetAutoPlanRunState.
     */
    public boolean shouldSuppressTripAutoPoi() {
        return autoPlanSuppressTripAutoPoi;
    }

    // ================= Utility methods ================
    public void addPartSplit(GeoPoint point) {
        // Splits the last part of the last section at the point with an undo entry, then clears
        // any part selection.
        if (sections == null || sections.isEmpty()) return;
        if (sections.get(sections.size() - 1).getRoutedParts().isEmpty()) return;
        RoutedPart lastPart = sections.get(sections.size() - 1).getRoutedParts().get(
                sections.get(sections.size() - 1).getRoutedParts().size() - 1
        );
        recordUndoState();
        sections.get(sections.size() - 1).SplitPart(lastPart, point);
        mapInstance.getTripPlannerManager().setActiveRoutedPart(null);
    }

    /**
     * Stores the point; the next part tap reaches handleTapLineSelection through
     * setActiveRoutedPart.
     */
    private void enableTapLineMode(GeoPoint pointToAdd) {
        pendingPointForTapLine = pointToAdd;
        Toast.makeText(mapInstance.getContext(),
                "Tap on a route line to insert the point there",
                Toast.LENGTH_LONG).show();
        instructionText.setText("Tap on a route line to insert the new point");
        Animate.viewPulse2(instructions_container);
    }

    // Inserts the pending point into the tapped route line
    public void handleTapLineSelection(RoutedPart tappedPart) {
        // Inserts the pending point by splitting the tapped part in its section; a part in no
        // section leaves the point pending.
        if (pendingPointForTapLine == null) return;
        Section targetSection = null;
        if (sections != null) {
            for (Section section : sections) {
                if (section.getRoutedParts().contains(tappedPart)) {
                    targetSection = section;
                    break;
                }
            }
        }
        if (targetSection != null) {
            recordUndoState();
            targetSection.SplitPart(tappedPart, pendingPointForTapLine);
            pendingPointForTapLine = null;
        }
    }

    // ===== Tap screen to edit =======
    public void screenTap(GeoPoint screenPressPoint) {
    }

    /**
     * Inserts a point into the part whose start or end point is closest, with an undo entry.
     * Example: a point 2 km from one part's end and 5 km from every other endpoint splits that
     * part.
     */
    private void insertPointAutomatic(GeoPoint pointToAdd) {
        if (sections == null || sections.isEmpty() || pointToAdd == null) return;
        RoutedPart closestPart = null;
        Section closestSection = null;
        double minDistance = Double.MAX_VALUE;
        for (Section section : sections) {
            for (RoutedPart part : section.getRoutedParts()) {
                if (part.getStartPoint() == null || part.getEndPoint() == null) continue;
                double distanceToStart = part.getStartPoint().getLocation().sphericalDistance(pointToAdd);
                double distanceToEnd = part.getEndPoint().getLocation().sphericalDistance(pointToAdd);
                double minPartDistance = Math.min(distanceToStart, distanceToEnd);
                if (minPartDistance < minDistance) {
                    minDistance = minPartDistance;
                    closestPart = part;
                    closestSection = section;
                }
            }
        }
        if (closestPart != null && closestSection != null) {
            recordUndoState();
            closestSection.SplitPart(closestPart, pointToAdd);
        }
    }

    /**
     * Wraps a bearing into 0..360; −90 becomes 270 and 450 becomes 90.
     */
    private float normalizeAutoPlanBearing(float bearing) {
        float normalized = bearing % 360f;
        if (normalized < 0f) normalized += 360f;
        return normalized;
    }

    /**
     * Maps a preference to 1..5: up to 5 is kept, 0 or less gives 1, and larger values fall into
     * bands of 20, so 6..20 gives 1, 35 gives 2 and 90 gives 5.
     */
    private int normalizeAutoPlanPreference(int preference) {
        if (preference <= 0) return 1;
        if (preference <= 5) return preference;
        if (preference <= 20) return 1;
        if (preference <= 40) return 2;
        if (preference <= 60) return 3;
        if (preference <= 80) return 4;
        return 5;
    }
}
