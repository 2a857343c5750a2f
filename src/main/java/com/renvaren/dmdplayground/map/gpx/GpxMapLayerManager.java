package com.renvaren.dmdplayground.map.gpx;

import android.graphics.Bitmap;
import com.renvaren.dmdplayground.hub.HubLocation;
import com.renvaren.dmdplayground.hub.LocationImageCache;
import com.renvaren.dmdplayground.hub.groups.HubGroupDrawing;
import com.renvaren.dmdplayground.hub.groups.HubGroupMember;
import com.renvaren.dmdplayground.map.AutoPoiManager;
import com.renvaren.dmdplayground.map.marker.AtlasItemizedLayer;
import com.renvaren.dmdplayground.riderreports.RiderReport;
import java.util.List;
import java.util.concurrent.ExecutorService;
import org.oscim.core.MapPosition;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.renderer.bucket.TextureItem;

// Renders loaded GPX files and the related overlays (waypoints, markers,
// incidents, group members, measure lines) as layers on the vtm map.
public class GpxMapLayerManager {

    public interface RouteAlertMarkerTapListener {
        void onRouteAlertMarkerTap(String alertId);
    }

    public interface RiderReportTapListener {
        void onRiderReportTap(RiderReport report);
    }

    public interface RepairPinTapListener {
        void onRepairPinTap(int index);
    }

    public interface RecordingWaypointTapListener {
        void onRecordingWaypointTapped(int index);
    }

    /**
     * This has the same signature as NswIncidentTapListener and CatalunyaIncidentTapListener. They
     * are kept as separate types so a listener written for one incident feed cannot be registered
     * for another.
     */
    public interface PortugalIncidentTapListener {
        void onIncidentTap(String incidentId);
    }

    public interface NswIncidentTapListener {
        void onIncidentTap(String incidentId);
    }

    public interface MeasureLineTapListener {
        void onMeasureLineTap(TappedLinePoint point);
    }

    // Map camera callback for tap handlers that want to recentre / re-zoom the map.
    public interface MapCameraMover {
        void moveTo(MapPosition position);
    }

    public interface LineTapCapture {
        boolean onCapturedLineTap(TappedLinePoint point);
    }

    public interface LibraryDuplicateChecker {
        boolean isDuplicate(GpxFile file);
    }

    public interface LastPositionTapListener {
        void onLastPositionTapped(LastPositionPin pin);
    }

    public interface HubLocationTapListener {
        void onHubLocationTapped(HubLocation location);
    }

    /**
     * Every field is final, so an entry cannot be edited in place; changing a hub label's marker,
     * symbol, pin or name means building a new entry.
     */
    private static final class HubLabelEntry {
        final MarkerItem item;
        final MarkerSymbol bare;
        final String pinKey;
        final Bitmap pin;
        final String name;

        HubLabelEntry(MarkerItem item, MarkerSymbol bare, String pinKey, Bitmap pin, String name) {
            this.item = item;
            this.bare = bare;
            this.pinKey = pinKey;
            this.pin = pin;
            this.name = name;
        }
    }

    public interface GroupMemberTapListener {
        void onGroupMemberTapped(HubGroupMember member);
    }

    public interface GroupDrawingTapListener {
        boolean onGroupDrawingTapped(HubGroupDrawing drawing, boolean longPress);
    }

    public interface GroupActiveGpxListener {
        void onGroupActiveGpxLoaded(GpxFile file);

        /**
         * Removal reports only the URL, not a GpxFile, so listeners must be able to match on the
         * URL alone.
         */
        void onGroupActiveGpxRemoved(String url);
    }

    public interface GpxWaypointTapListener {
        void onWaypointTapped(GpxFile file, int waypointIndex);
    }

    public interface GpxLineTapListener {
        boolean onTrackRouteLineTapped(TappedLinePoint point);
    }

    public interface EventPinTapListener {
        void onEventPinTapped(String eventId);
    }

    public interface CatalunyaIncidentTapListener {
        void onIncidentTap(String incidentId);
    }

    public interface AutoPoiMarkerTapListener {
        void onAutoPoiMarkerTap(AutoPoiManager.AutoPoiResult result);
    }

    private static final float ARROW_STIPPLE_SCALE = 240f;
    private static final float ARROW_STROKE_SCALE = 12f;
    /**
     * The auto POI scale runs from 50 to 200 percent, and DEFAULT_AUTO_POI_SCALE_PERCENT (100)
     * sits inside that range.
     */
    public static final int AUTO_POI_SCALE_MAX = 200;
    public static final int AUTO_POI_SCALE_MIN = 50;
    private static final int AWAY_COLOR_BLACK = 0xFF000000;
    private static final int AWAY_COLOR_RED = 0xFFFF0000;
    private static final int AWAY_COLOR_RED_STRIPE = 0xFFC00000;
    private static final double AWAY_MIN_DIST_M = 15.0;
    private static final float AWAY_TRACK_ARROW_SIZE = 4f;
    private static final float AWAY_TRACK_WIDTH = 7f;
    private static final long AWAY_UPDATE_MIN_INTERVAL_MS = 750L;
    private static final double AWAY_UPDATE_MIN_MOVE_M = 2.0;
    /**
     * A 5 degree step gives 72 distinct bearing buckets per full turn.
     */
    private static final int BEARING_QUANTIZE_STEP = 5;
    private static final int CASING_COLOR = 0xFF000000;
    private static final float CASING_EXTRA = 0.8f;
    static final int CLUSTER_MAX_ZOOM = 14;
    static final int CLUSTER_MIN_WAYPOINTS = 100;
    private static final float CLUSTER_RADIUS_OF_PIN = 1.0f;
    private static final double CLUSTER_TAP_FILL = 0.6;
    /**
     * These color mode values are plain strings compared by content, so renaming one stops older
     * values from matching.
     */
    public static final String COLOR_MODE_ORIGINAL = "original";
    public static final String COLOR_MODE_PER_FILE = "per_file";
    public static final String COLOR_MODE_PER_TRACK = "per_track";
    private static final float DASH_FILL_WIDTH_FACTOR = 0.65f;
    private static final int DASH_OUTLINE_COLOR = -1;
    private static final float DASH_OUTLINE_WIDTH_FACTOR = 0.95f;
    private static final int DEFAULT_ARROW_SIZE_PERCENT = 100;
    public static final int DEFAULT_AUTO_POI_SCALE_PERCENT = 100;
    public static final int DEFAULT_DISTANCE_PIN_INTERVAL_IDX = 2;
    private static final int DEFAULT_LINE_OPACITY = 100;
    private static final float DEFAULT_LINE_THICKNESS = 5f;
    /**
     * The default is 0, the same value as TRACK_NAV_OFF.
     */
    public static final int DEFAULT_TRACK_NAV_MODE = 0;
    /**
     * The default width of 3.5 lies within MIN_TRACK_NAV_ROUTE_LINE_WIDTH (1) and
     * MAX_TRACK_NAV_ROUTE_LINE_WIDTH (10).
     */
    public static final int DEFAULT_TRACK_NAV_ROUTE_LINE_COLOR = -12532481;
    public static final float DEFAULT_TRACK_NAV_ROUTE_LINE_WIDTH = 3.5f;
    public static final int DEFAULT_WAYPOINT_LABEL_HIDE_IDX = 3;
    public static final int DEFAULT_WAYPOINT_LABEL_SIZE_PERCENT = 100;
    private static final int DEFAULT_WAYPOINT_SIZE_DP = 44;
    private static final int DISTANCE_PIN_COLOR = -19712;
    private static final float DISTANCE_PIN_GAP_DP = 4f;
    /**
     * Read as ARGB this is 0x40FFB300: the same RGB as DISTANCE_PIN_COLOR (-19712 = 0xFFFFB300),
     * with alpha 0x40, about a quarter opacity.
     */
    private static final int DISTANCE_PIN_GLOW = 1090499328;
    private static final String GROUP_ACTIVE_CACHE_FILE = "group_active_gpx.bytes";
    private static final String GROUP_ACTIVE_CACHE_PREFS = "map_overlays";
    /**
     * The base delay is 30 s and the cap is 300 s, ten times the base.
     */
    private static final long GROUP_GPX_RETRY_BASE_MS = 30000L;
    private static final long GROUP_GPX_RETRY_MAX_MS = 300000L;
    /**
     * 4 × 60 000 ms = 240 000 ms, the same value as GROUP_STALE_POSITION_MS. The two are separate
     * constants, so changing one leaves the other unchanged.
     */
    private static final long GROUP_LORA_FRESH_MS = 4 * 60_000L;
    private static final long GROUP_RENDER_FORCE_REFRESH_MS = 5000L;
    /**
     * This equals 1/30000, so values closer together than this fall into the same quantum.
     */
    private static final double GROUP_RENDER_POS_QUANTUM = 3.3333333333333335e-05;
    private static final int GROUP_STALE_PIN_COLOR = -6381922;
    private static final long GROUP_STALE_POSITION_MS = 240000L;
    private static final float HUB_LOC_PHOTO_SIZE_RATIO = 1.125f;
    /**
     * Pin sizes run from 24 to 64, and the default of 32 lies within that range.
     */
    public static final int HUB_LOC_PIN_SIZE_DEFAULT = 32;
    public static final int HUB_LOC_PIN_SIZE_MAX = 64;
    public static final int HUB_LOC_PIN_SIZE_MIN = 24;
    private static final int HUB_MARKER_CHUNK = 12;
    private static final int HUB_MARKER_MEMORY_MAX_WAITS = 120;
    private static final int INSTRUCTION_MARKER_DP = 40;
    /**
     * These key names, like GROUP_ACTIVE_CACHE_FILE and the PREF_* keys, identify stored data. If
     * one is renamed, anything saved under the old name is no longer found.
     */
    private static final String K_GROUP_ACTIVE_GID = "group_active_gpx_gid";
    private static final String K_GROUP_ACTIVE_URL = "group_active_gpx_url";
    private static final int LABELED_SYMBOL_CACHE_MAX = 200;
    private static final int LABEL_BUILD_MAX_PER_PASS = 150;
    private static final float LABEL_CLEARANCE_DP = 2f;
    private static final double LABEL_MARGIN_SCREENS = 0.50;
    private static final float LABEL_REPASS_DEGREES = 10f;
    private static final long LABEL_REPASS_DELAY_MS = 200L;
    private static final double LABEL_REPASS_SCREENS = 0.25;
    private static final int LINE_TAP_TOLERANCE_DP = 20;
    private static final int MANY_SEGMENTS = 48;
    /**
     * 25165824 = 24 × 1024 × 1024 bytes, that is 24 MiB.
     */
    private static final int MAX_GROUP_GPX_BYTES = 25165824;
    /**
     * The 50 percent ceiling is above SLOPE_GRADIENT_MAX (30), the top of the slope color scale.
     */
    private static final double MAX_REALISTIC_SLOPE_PCT = 50.0;
    public static final float MAX_TRACK_NAV_ROUTE_LINE_WIDTH = 10f;
    private static final int MEASURE_COLOR = -26624;
    private static final int MEASURE_TAP_TOLERANCE_DP = 26;
    private static final long MEMORY_CRITICAL_PERCENT = 85L;
    /**
     * This is the international mile, defined as exactly 1609.344 m.
     */
    private static final double MILES_TO_METERS = 1609.344;
    private static final double MIN_SEGMENT_DIST_FOR_SLOPE_M = 5.0;
    public static final float MIN_TRACK_NAV_ROUTE_LINE_WIDTH = 1f;
    private static final int NAV_CASING_COLOR = -15374912;
    private static final int NAV_ROUTE_COLOR = -10177034;
    private static final double OVERLAP_CROSS_PROXIMITY_M = 30.0;
    private static final double OVERLAP_LATERAL_OFFSET_M = 4.0;
    private static final int OVERLAP_MARKER_DP = 34;
    private static final double OVERLAP_MARKER_MIN_SPACING_M = 20.0;
    private static final double OVERLAP_MARKER_OFFSET_M = 18.0;
    private static final double OVERLAP_MIN_PATH_SEPARATION_M = 200.0;
    private static final double OVERLAP_PROXIMITY_M = 25.0;
    private static final float OVERLAP_SEGMENT_WIDTH = 4f;
    private static final String PREFS_NAME = "DMDPlayground";
    private static final String PREF_ARROW_SIZE_PERCENT = "gpx_arrow_size_percent";
    private static final String PREF_AUTO_POI_HIDE_IDX = "auto_poi_marker_hide_idx";
    private static final String PREF_AUTO_POI_SCALE = "auto_poi_marker_scale";
    private static final String PREF_COMPACT_PROGRESS = "gpx_compact_progress";
    private static final String PREF_DISTANCE_PINS_ENABLED = "gpx_distance_pins_enabled";
    private static final String PREF_DISTANCE_PINS_INTERVAL_IDX = "gpx_distance_pins_interval_idx";
    private static final String PREF_GPX_COLOR_MODE = "gpx_color_mode";
    private static final String PREF_HUB_LOC_LABEL_SIZE = "hub_loc_label_size_percent";
    private static final String PREF_HUB_LOC_PIN_SIZE = "hub_loc_pin_size";
    private static final String PREF_HUB_LOC_SHOW_LABELS = "hub_loc_show_labels";
    private static final String PREF_HUB_LOC_USE_PHOTO = "hub_loc_use_photo";
    private static final String PREF_LINE_OPACITY = "gpx_line_opacity";
    private static final String PREF_LINE_THICKNESS = "gpx_line_thickness";
    private static final String PREF_SHOW_NEXT_THREE_WAYPOINTS = "gpx_show_next_three_waypoints";
    private static final String PREF_SHOW_NEXT_WAYPOINT_ETA = "gpx_show_next_waypoint_eta";
    private static final String PREF_SHOW_OVERLAP_ARROWS = "gpx_show_overlap_arrows";
    private static final String PREF_SHOW_PAVED_UNPAVED = "gpx_show_paved_unpaved";
    private static final String PREF_SHOW_ROUTE_POINTS = "gpx_show_route_points";
    private static final String PREF_SHOW_SLOPE_WARNINGS = "gpx_show_slope_warnings";
    private static final String PREF_SHOW_SPEED_LIMIT_PINS = "gpx_show_speed_limit_pins";
    private static final String PREF_SHOW_TRACK_ROUTE_ETA = "gpx_show_track_route_eta";
    private static final String PREF_SHOW_UNPAVED_WARNINGS = "gpx_show_unpaved_warnings";
    private static final String PREF_SHOW_WAYPOINT_LABELS = "gpx_show_waypoint_labels";
    private static final String PREF_TRACK_NAVIGATION_MODE = "gpx_track_navigation_mode";
    private static final String PREF_TRACK_NAV_CURVE_FLASH = "gpx_track_nav_curve_alert_flash";
    private static final String PREF_TRACK_NAV_CURVE_VOICE = "gpx_track_nav_curve_alert_voice";
    private static final String PREF_TRACK_NAV_ROUTE_LINE = "gpx_track_nav_route_line";
    private static final String PREF_TRACK_NAV_ROUTE_LINE_COLOR = "gpx_track_nav_route_line_color";
    private static final String PREF_TRACK_NAV_ROUTE_LINE_MODE = "gpx_track_nav_route_line_mode";
    private static final String PREF_TRACK_NAV_ROUTE_LINE_WIDTH = "gpx_track_nav_route_line_width";
    private static final String PREF_USE_SLOPE_COLORING = "gpx_use_slope_coloring";
    private static final String PREF_WAYPOINT_LABEL_HIDE_IDX = "gpx_waypoint_label_hide_idx";
    private static final String PREF_WAYPOINT_LABEL_SIZE_PERCENT = "gpx_waypoint_label_size_percent";
    private static final String PREF_WAYPOINT_SIZE = "gpx_waypoint_size";
    private static final float RECORDING_PATH_WIDTH = 4f;
    /**
     * If successive points are at least REC_TRAIL_MIN_SPACING_M (3 m) apart, 20000 points cover at
     * least 60 km.
     */
    private static final int REC_TRAIL_MAX_POINTS = 20000;
    private static final double REC_TRAIL_MIN_SPACING_M = 3.0;
    private static final int REFRESH_CHUNK_BUDGET = 40;
    private static final int RENDER_DECIMATION_CACHE_MAX = 512;
    private static final double RENDER_DP_TOLERANCE_M = 2.0;
    private static final int RENDER_POLYLINE_BUDGET = 2000;
    private static final int ROADBOOK_TRACK_CASING = -15724528;
    private static final int ROADBOOK_TRACK_COLOR = -8630785;
    private static final float ROADBOOK_TRACK_WIDTH = 6f;
    public static final int ROUTE_AS_TRACK_THRESHOLD = 500;
    public static final int ROUTE_COLOR = 0xFFFF9800;
    private static final int ROUTE_POINT_MARKER_BUDGET = 600;
    private static final float ROUTE_WIDTH = 5f;
    private static final float SCALE_BAR_REF_PX = 110f;
    private static final double SLOPE_CHUNK_M = 40.0;
    private static final int SLOPE_COLOR_BLUE = -14326805;
    private static final int SLOPE_COLOR_CYAN = -16337196;
    private static final int SLOPE_COLOR_DARK_BLUE = -16773008;
    private static final int SLOPE_COLOR_DARK_RED = -8446691;
    private static final int SLOPE_COLOR_GREEN = -14498466;
    /**
     * This value is also MEASURE_COLOR and TRACK_COLORS[3]. Changing it here does not change
     * those.
     */
    private static final int SLOPE_COLOR_ORANGE = -26624;
    private static final int SLOPE_COLOR_RED = -1096636;
    private static final int SLOPE_COLOR_YELLOW = -10752;
    private static final double SLOPE_GRADIENT_MAX = 30.0;
    private static final float SLOPE_OVERLAY_WIDTH_FACTOR = 1.0f;
    private static final int SLOPE_SMOOTH_WINDOW = 5;
    private static final int SPEED_LIMIT_MARKER_DP = 40;
    private static final int SURFACE_COLOR_GRADE1 = -16711900;
    private static final int SURFACE_COLOR_GRADE2 = -10949548;
    private static final int SURFACE_COLOR_GRADE3 = -1024;
    private static final int SURFACE_COLOR_GRADE4 = -28672;
    private static final int SURFACE_COLOR_GRADE5 = -56320;
    private static final int SURFACE_COLOR_UNCLASSIFIED = -2043462;
    private static final long SURFACE_RETRY_DELAY_MS = 3000L;
    private static final int SURFACE_RETRY_MAX_ATTEMPTS = 10;
    private static final String TAG = "GpxMapLayers";
    private static final int TOOLTIP_FILL_LOCATION = -14983648;
    private static final int TOOLTIP_FILL_WAYPOINT = -15774591;
    /**
     * TRACK_NAV_* modes take the values 0 to 3: OFF 0, TURN_BY_TURN 1, CURVES 2, HYBRID 3.
     */
    public static final int TRACK_NAV_CURVES = 2;
    public static final int TRACK_NAV_HYBRID = 3;
    public static final int TRACK_NAV_OFF = 0;
    private static final int TRACK_NAV_ROUTE_DEFAULT_CASING = -15909791;
    /**
     * The route line modes reuse 0 and 1, but they are a separate setting from the TRACK_NAV_*
     * modes, so the numbers must not be mixed.
     */
    public static final int TRACK_NAV_ROUTE_LINE_DETOURS = 1;
    public static final int TRACK_NAV_ROUTE_LINE_WHOLE = 0;
    public static final int TRACK_NAV_TURN_BY_TURN = 1;
    private static final float TRACK_WIDTH = 5f;
    public static final double UNRIDDEN_PIN_MIN_SEPARATION_M = 200.0;
    private static final float VECTOR_ARROW_PERIOD_FIX = 0.6f;
    private static final int WARNING_ICON_DP = 44;
    private static final int WAYPOINT_ICON_DP = 44;
    /**
     * The label size range is 100 to 200 percent. DEFAULT_WAYPOINT_LABEL_SIZE_PERCENT (100) is the
     * minimum, so labels can only be enlarged.
     */
    public static final int WAYPOINT_LABEL_SIZE_MAX = 200;
    public static final int WAYPOINT_LABEL_SIZE_MIN = 100;
    private static final long ZOOM_LABEL_DEBOUNCE_MS = 250L;
    /**
     * DEFAULT_DISTANCE_PIN_INTERVAL_IDX (2) selects 100 here. Reordering or shortening this array
     * changes or invalidates that default.
     */
    public static final int[] DISTANCE_PIN_INTERVALS = {25, 50, 100, 250, 500};
    /**
     * DEFAULT_WAYPOINT_LABEL_HIDE_IDX (3) selects 5 km. Indexes are positions in this array, so
     * inserting a value shifts what every later index means.
     */
    public static final int[] WAYPOINT_LABEL_HIDE_DISTANCES_KM = {1, 2, 3, 5, 8, 10, 15, 20, 30, 50, 100};
    public static final int[] AUTO_POI_HIDE_DISTANCES_KM = {2, 5, 10};
    // One past the last distance index: auto POI markers are never hidden.
    public static final int AUTO_POI_HIDE_NEVER_IDX = AUTO_POI_HIDE_DISTANCES_KM.length;
    /**
     * The default is index 3, one past the end of AUTO_POI_HIDE_DISTANCES_KM. Any lookup must
     * check for AUTO_POI_HIDE_NEVER_IDX before indexing the array, or it will go out of bounds.
     */
    public static final int DEFAULT_AUTO_POI_HIDE_IDX = AUTO_POI_HIDE_NEVER_IDX;
    /**
     * The palette has eight entries. Several of them are reused elsewhere: index 3 equals
     * MEASURE_COLOR, and indexes 2, 7 and 1 appear in SLOPE_SAMPLE_COLORS.
     */
    private static final int[] TRACK_COLORS = {
            -16730881,
            -43230,
            -11751600,
            -26624,
            -6543440,
            -1499549,
            -16728876,
            -5317,
    };
    // Slope percentages paired index-by-index with SLOPE_GRADIENT_STOPS_COLOR.
    private static final double[] SLOPE_GRADIENT_STOPS_PCT = {-30.0, -15.0, -5.0, 0.0, 5.0, 15.0, 25.0, 30.0};
    /**
     * This array must have the same length as SLOPE_GRADIENT_STOPS_PCT (8). Its literals repeat
     * the SLOPE_COLOR_* constants in order: DARK_BLUE, BLUE, CYAN, GREEN, YELLOW, ORANGE, RED,
     * DARK_RED. Editing a named constant does not update this array.
     */
    private static final int[] SLOPE_GRADIENT_STOPS_COLOR = {-16773008, -14326805, -16337196, -14498466, -10752, -26624,
            -1096636, -8446691};
    private static final int[] OVERLAP_SLOT_COLORS = {-59580, -14059009};
    /**
     * These values are TRACK_COLORS[2], TRACK_COLORS[7] and TRACK_COLORS[1], written as literals.
     */
    public static final int[] SLOPE_SAMPLE_COLORS = {-11751600, -5317, -43230};

    private ItemizedLayer autoPoiMarkerLayer;
    private AutoPoiMarkerTapListener autoPoiMarkerTapListener;
    private ItemizedLayer autoPoiPreviewLayer;
    private PathLayer awayFromTrackBg;
    private PathLayer awayFromTrackMain;
    private PathLayer awayFromTrackText;
    private boolean buildHasManySegments;
    private ItemizedLayer catalunyaClosureLayer;
    private ItemizedLayer catalunyaIncidentLayer;
    private CatalunyaIncidentTapListener catalunyaIncidentTapListener;
    private TextureItem chevronTexture;
    private String currentRenderingFileId;
    private ItemizedLayer discoverPreviewPinLayer;
    private MarkerSymbol distancePinSymbol;
    private EventPinTapListener eventPinTapListener;
    private ItemizedLayer exitBubbleLayer;
    private ExecutorService gpxBuildExecutor;
    private GpxDataStore gpxDataStore;
    private GpxLineTapListener gpxLineTapListener;
    private GpxWaypointTapListener gpxWaypointTapListener;
    private ItemizedLayer graphPointLayer;
    private GpxFile groupActiveGpxFile;
    private String groupActiveGpxUrl;
    private GroupActiveGpxListener groupActiveListener;
    private AtlasItemizedLayer groupDrawingMarkerLayer;
    private GroupDrawingTapListener groupDrawingTapListener;
    private ItemizedLayer groupMemberMarkerLayer;
    private GroupMemberTapListener groupMemberTapListener;
    private List<HubLabelEntry> hubLabelEntries;
    private HubLabelSet hubLabels;
    private LocationImageCache hubLocationImageCache;
    private ItemizedLayer hubLocationMarkerLayer;
    private HubLocationTapListener hubLocationTapListener;
    private ItemizedLayer instructionMarkerLayer;
    private int instructionMarkerSize;
    /**
     * Each label pass field is volatile on its own. A reader on another thread can therefore see a
     * new value in one field alongside an old value in another; nothing makes the group update
     * atomically.
     */
    private volatile float labelPassBearing;
    private volatile boolean labelPassPending;
    private volatile double labelPassScale;
    private volatile float labelPassTilt;
    private volatile double labelPassY;
    private ItemizedLayer lastPositionMarkerLayer;
    private Runnable lastPositionRequestStale;
    private LastPositionTapListener lastPositionTapListener;
    private double lastSpeedLimitLat;
    private double lastSpeedLimitLon;
    private LibraryDuplicateChecker libraryDuplicateChecker;
    private LineTapCapture lineTapCapture;
    private ItemizedLayer liveEventMarkerLayer;
    private MapCameraMover mapCameraMover;
    private ItemizedLayer measurePinsLayer;
    private PathLayer measureSpanCasing;
    private PathLayer measureSpanLine;
    private String measureTapFileId;
    private int measureTapIndex;
    private boolean measureTapIsTrack;
    private MeasureLineTapListener measureTapListener;
    private String navigationFileId;
    private ItemizedLayer nswIncidentLayer;
    private NswIncidentTapListener nswIncidentTapListener;
    private Runnable onLayersChangedCallback;
    private ItemizedLayer portugalIncidentLayer;
    private PortugalIncidentTapListener portugalIncidentTapListener;
    private ItemizedLayer portugalProhibitionLayer;
    private ItemizedLayer quickSavePinLayer;
    private PathLayer recordingPathLayer;
    private ItemizedLayer recordingWaypointLayer;
    private RecordingWaypointTapListener recordingWaypointTapListener;
    private RepairPinTapListener repairPinTapListener;
    private ItemizedLayer repairPinsLayer;
    private AtlasItemizedLayer riderReportLayer;
    private RiderReportTapListener riderReportTapListener;
    private ItemizedLayer routeAlertMarkerLayer;
    private RouteAlertMarkerTapListener routeAlertMarkerTapListener;
    private MarkerSymbol routePointBlueSymbol;
    private MarkerSymbol routePointGreenSymbol;
    private MarkerSymbol routePointGreySymbol;
    private ItemizedLayer searchMarkerLayer;
}
