package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.Choreographer;
import androidx.appcompat.content.res.AppCompatResources;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.HubLocation;
import com.renvaren.dmdplayground.hub.PoiStyles;
import com.renvaren.dmdplayground.hub.LocationImageCache;
import com.renvaren.dmdplayground.hub.groups.GroupDrawingHitTest;
import com.renvaren.dmdplayground.hub.groups.GroupDrawingShape;
import com.renvaren.dmdplayground.hub.groups.GroupDrawingStyle;
import com.renvaren.dmdplayground.hub.groups.GroupPreferences;
import com.renvaren.dmdplayground.hub.groups.Drawing;
import com.renvaren.dmdplayground.hub.groups.GroupMember;
import com.renvaren.dmdplayground.map.PoiManager;
import com.renvaren.dmdplayground.map.RouteFireService;
import com.renvaren.dmdplayground.map.RouteWeatherService;
import com.renvaren.dmdplayground.map.directline.StraightLineStyles;
import com.renvaren.dmdplayground.map.marker.AtlasItemizedLayer;
import com.renvaren.dmdplayground.map.marker.LabelPlacer;
import com.renvaren.dmdplayground.map.marker.MarkerClusterer;
import com.renvaren.dmdplayground.map.marker.PinDeclutter;
import com.renvaren.dmdplayground.map.views.CurveIconGenerator;
import com.renvaren.dmdplayground.map.views.InstructionIconGenerator;
import com.renvaren.dmdplayground.map.views.SpeedLimitIconGenerator;
import com.renvaren.dmdplayground.map.views.route_weather_view;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.riderreports.RiderReport;
import com.renvaren.dmdplayground.riderreports.RiderReportIcons;
import com.renvaren.dmdplayground.utils.AppIntegrity;
import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.UnitUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import org.json.JSONObject;
import org.locationtech.jts.geom.Geometry;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.Box;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Point;
import org.oscim.core.Tile;
import org.oscim.event.Event;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.layers.vector.geometries.PolygonDrawable;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.ViewController;
import org.oscim.map.Viewport;
import org.oscim.renderer.bucket.TextureItem;
import org.oscim.theme.styles.LineStyle;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

// Renders loaded GPX files and the related overlays (waypoints, markers,
// incidents, group members, measure lines) as layers on the vtm map.
public 
class GpxMapLayerManager {

    public interface RouteAlertMarkerTapListener {
        void onRouteAlertMarkerTap(String markerId);
    }

    public interface RiderReportTapListener {
        void onRiderReportTap(RiderReport report);
    }

    public interface RepairPinTapListener {
        void onRepairPinTap(int stopNumber);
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

    // ── Measure line tap mode ─────────────────────────────────────────────────

    /** Listener notified when the user taps on the currently-selected measure line. */
    public interface MeasureLineTapListener {
        void onMeasureLineTap(TappedLinePoint tapped);
    }

    // Map camera callback for tap handlers that want to recentre / re-zoom the map.
    public interface MapCameraMover {
        void moveTo(MapPosition position);
    }

    /** Callback for a tap on a line that has been captured by the host. */
    public interface LineTapCapture {
        /** Return true if the tap was consumed by the capture mode. */
        boolean onCapturedLineTap(TappedLinePoint point);
    }

    /**
     * Decides whether the group's GPX duplicates a course the user already
     * has in their library. Implemented by the owner of that library.
     */
    public interface LibraryDuplicateChecker {
        /** Return {@code true} when the supplied GPX is already in the user's library. */
        boolean isDuplicate(GpxFile incomingFromGroup);
    }

    /** Callback for tapping a last-position pin. */
    public interface LastPositionTapListener {
        void onLastPositionTapped(LastPositionPin pin);
    }

    public interface HubLocationTapListener {
        void onHubLocationTapped(HubLocation location);
    }

    /** Registry entry for a labeled pin on the Location-Hub layer. */
    private static final class HubLabelEntry {
        final org.oscim.layers.marker.MarkerItem item;
        final org.oscim.layers.marker.MarkerSymbol bare;
        final String pinKey;
        final android.graphics.Bitmap pin;
        final String name;

        HubLabelEntry(org.oscim.layers.marker.MarkerItem item,
                      org.oscim.layers.marker.MarkerSymbol bare,
                      String pinKey, android.graphics.Bitmap pin, String name) {
            this.item = item;
            this.bare = bare;
            this.pinKey = pinKey;
            this.pin = pin;
            this.name = name;
        }
    }

    public interface GroupMemberTapListener {
        void onGroupMemberTapped(com.renvaren.dmdplayground.hub.groups.GroupMember member);
    }

    public interface GroupDrawingTapListener {
        boolean onGroupDrawingTapped(com.renvaren.dmdplayground.hub.groups.Drawing drawing, boolean mine);
    }

    /** Callback fired when the group's GPX view changes. {@link
     *  #onGroupActiveGpxRemoved(String)} receives the file id of the
     *  just-removed overlay. */
    public interface GroupActiveGpxListener {
        void onGroupActiveGpxLoaded(GpxFile file);

        /**
         * Removal reports only the URL, not a GpxFile, so listeners must be able to match on the
         * URL alone.
         */
        void onGroupActiveGpxRemoved(String url);
    }

    /** Callback for tapping a GPX waypoint. */
    public interface GpxWaypointTapListener {
        void onWaypointTapped(GpxFile file, int waypointIndex);
    }

    // Track/route line tap listener
    public interface GpxLineTapListener {
        boolean onTrackRouteLineTapped(TappedLinePoint point);
    }

    public interface EventPinTapListener {
        void onEventPinTapped(String eventId);
    }

    public interface CatalunyaIncidentTapListener {
        void onIncidentTap(String incidentId);
    }

    /** Callback for tapping an auto-POI marker. */
    public interface AutoPoiMarkerTapListener {
        void onAutoPoiMarkerTap(com.renvaren.dmdplayground.map.PoiManager.PoiResult result);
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
     * Pin spacing choices, picked by clamped distancePinsIntervalIdx. A pin's label is the chosen
     * entry times the pin's 1-based index, followed by the distance unit.
     */
    public static final int[] DISTANCE_PIN_INTERVALS = {25, 50, 100, 250, 500};
    /**
     * DEFAULT_WAYPOINT_LABEL_HIDE_IDX (3) selects 5 km. Indexes are positions in this array, so
     * inserting a value shifts what every later index means.
     */
    public static final int[] WAYPOINT_LABEL_HIDE_DISTANCES_KM = {1, 2, 3, 5, 8, 10, 15, 20, 30, 50, 100};

    /* Map-scale thresholds (km) beyond which auto POI markers are hidden; indexed by
     * autoPoiHideIdx. */
    public static final int[] AUTO_POI_HIDE_DISTANCES_KM =
            new int[]{2, 5, 10};

    // One past the last hide distance: the "never hide" choice.
    public static final int AUTO_POI_HIDE_NEVER_IDX = GpxMapLayerManager.AUTO_POI_HIDE_DISTANCES_KM.length;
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

        // ------------------------------------------------------------------
        // Slope gradient colour stops
        // ------------------------------------------------------------------
        private static final double[]      SLOPE_GRADIENT_STOPS_PCT = {-30, -15, -5, 0, 5, 15, 25, 30};
    /**
     * This array must have the same length as SLOPE_GRADIENT_STOPS_PCT (8). Its literals repeat
     * the SLOPE_COLOR_* constants in order: DARK_BLUE, BLUE, CYAN, GREEN, YELLOW, ORANGE, RED,
     * DARK_RED. Editing a named constant does not update this array.
     */
    private static final int[] SLOPE_GRADIENT_STOPS_COLOR = {-16773008, -14326805, -16337196, -14498466, -10752, -26624,
            -1096636, -8446691};

    // Overlap segment colors (arm A / slot 0 red, arm B / slot 1 blue)
    private static final int[] OVERLAP_SLOT_COLORS = {
            0xFFFF1744,  // red-pink  (outer / slot 0)
            0xFF2979FF   // blue      (inner / slot 1)
    };
    /**
     * These values are TRACK_COLORS[2], TRACK_COLORS[7] and TRACK_COLORS[1], written as literals.
     */
    public static final int[] SLOPE_SAMPLE_COLORS = {-11751600, -5317, -43230};

    // AutoPOI dedicated marker layer
    private ItemizedLayer autoPoiMarkerLayer;
    private AutoPoiMarkerTapListener autoPoiMarkerTapListener;
    private ItemizedLayer autoPoiPreviewLayer;
    private PathLayer awayFromTrackBg;
    private PathLayer awayFromTrackMain;
    private PathLayer awayFromTrackText;
        /**
         * Chooses shared vector arrows over a separate path layer per track.
         */
        private boolean buildHasManySegments;
    private ItemizedLayer catalunyaClosureLayer;

    // ===================== Catalunya Incidents =====================

    private ItemizedLayer catalunyaIncidentLayer;
    private CatalunyaIncidentTapListener catalunyaIncidentTapListener;

    // Cached chevron texture for the arrow layer
    private TextureItem chevronTexture;
    private String currentRenderingFileId;
    private ItemizedLayer discoverPreviewPinLayer;
    private MarkerSymbol distancePinSymbol;
    private EventPinTapListener eventPinTapListener;

    // ── Exit bubble layer ─────────────────────────────────────────────────
    private ItemizedLayer exitBubbleLayer;
    // Executor for the off-main GPX geometry preparation.
    private ExecutorService gpxBuildExecutor;
    private GpxDataStore gpxDataStore;
    private GpxLineTapListener gpxLineTapListener;
    private GpxWaypointTapListener gpxWaypointTapListener;
    private ItemizedLayer graphPointLayer;

    /**
     * The active group's GPX, kept apart from the user's own overlays and
     * rendered through the same addFileToMap pipeline.
     */
    private GpxFile groupActiveGpxFile;
    /** Last URL we accepted as the group's GPX. Cleared by removeGroupActiveGpx(). */
    private String groupActiveGpxUrl;
    /** Optional listener notified when the group GPX is loaded or removed. */
    private GroupActiveGpxListener groupActiveListener;
    private AtlasItemizedLayer groupDrawingMarkerLayer;
    private GroupDrawingTapListener groupDrawingTapListener;
    private ItemizedLayer groupMemberMarkerLayer;
    private GroupMemberTapListener groupMemberTapListener;

    /** Label entries gathered while the marker chunks are built; null when labels are off. */
    private List<HubLabelEntry> hubLabelEntries;
    private HubLabelSet hubLabels;
    private LocationImageCache hubLocationImageCache;

    // ---- HUB locations ----
    private ItemizedLayer hubLocationMarkerLayer = null;
    private HubLocationTapListener hubLocationTapListener;

    // ── Instruction markers (turn-by-turn) ──
    private ItemizedLayer instructionMarkerLayer;

    // ===== Track navigation curve marker =====
    // One icon at the upcoming curve; rebuilt only when the curve id changes.
    private int instructionMarkerSize;
    /**
     * Each label pass field is volatile on its own. A reader on another thread can therefore see a
     * new value in one field alongside an old value in another; nothing makes the group update
     * atomically.
     */
    private volatile float labelPassBearing;

    /* Camera state at the last near-view label pass; labelPassX is NaN until the first pass. */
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

    // When set, taps on the measure line are captured for point selection
    // instead of toggling the measure panel
    private LineTapCapture lineTapCapture;

    // ── Live event markers ───────────────────────────────────────────────────
    private ItemizedLayer liveEventMarkerLayer;

    // Optional camera mover used by zoomIntoCluster instead of animating the map directly.
    private MapCameraMover mapCameraMover;

    // Measure control pins layer
    private ItemizedLayer measurePinsLayer;
    // Line rendered between measure pins (casing + orange line)
    private PathLayer measureSpanCasing;
    private PathLayer measureSpanLine;
    private String measureTapFileId;
    private int measureTapIndex;
    private boolean measureTapIsTrack;
    private MeasureLineTapListener measureTapListener;

    /** Selected file (navigation target). */
    private String navigationFileId = null;
    private ItemizedLayer nswIncidentLayer;
    private NswIncidentTapListener nswIncidentTapListener;
    private Runnable onLayersChangedCallback;
    private ItemizedLayer portugalIncidentLayer;
    private PortugalIncidentTapListener portugalIncidentTapListener;
    private ItemizedLayer portugalProhibitionLayer;

    // ===================== Quick-Save pin =====================

    private ItemizedLayer quickSavePinLayer;

    /** Current on-map recording trail. */
    private PathLayer recordingPathLayer = null;

    /** Recording waypoint markers. */
    private ItemizedLayer recordingWaypointLayer = null;
    private RecordingWaypointTapListener recordingWaypointTapListener;
    private RepairPinTapListener repairPinTapListener;
    private ItemizedLayer repairPinsLayer;

    // ===================== Rider position report markers =====================

    private AtlasItemizedLayer riderReportLayer;
    private RiderReportTapListener riderReportTapListener;

    // Route alert markers
    private ItemizedLayer routeAlertMarkerLayer;
    private RouteAlertMarkerTapListener routeAlertMarkerTapListener;
    private MarkerSymbol routePointBlueSymbol;
    private MarkerSymbol routePointGreenSymbol;
    private MarkerSymbol routePointGreySymbol;
    private ItemizedLayer searchMarkerLayer;

    // ── State ────────────────────────────────────────────────────────────────

    private final Context context;
    private final org.oscim.map.Map vtmMap;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * posts it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held as one instance so Handler.removeCallbacks can match it; a new method reference made at
     * each post would be a different object and could not be cancelled.
     */
    private final Runnable layerReorderRunnable = this::executeLayerReorder;

    // Per-file layer registry: every GPX currently on the map has its layers
    // tracked here so we can remove just one file if its visibility toggles off.
    private final Map<String, List<Layer>> fileLayers = new HashMap<>();
    // The layer list of each file's build in progress (read by the surface fetch threads).
    private final Map<String, List<Layer>> fileBuildLists = new ConcurrentHashMap<>();
    /* Waypoint marker layer per file id, tracked separately so it can be rebuilt on its own. */
    private final Map<String, Layer> waypointMarkerLayerByFile = new HashMap<>();
    // Source GPX for each mounted fileId, cleared in removeFileFromMapInternal.
    private final Map<String, GpxFile> mountedFilesById = new HashMap<>();
    // Per-file zoom-dependent waypoint pins: ItemizedLayer + clusterer +
    // per-zoom-bucket item cache.
    private final Map<String, WaypointClusterState> waypointClustersByFile = new HashMap<>();
    // Per-file distance pins, decluttered per zoom bucket. {@see #applyDistancePinBucket}.
    private final Map<String, DistancePinState> distancePinsByFile = new HashMap<>();
    /**
     * LinkedHashMap keeps iteration in the order files were first added, unlike the HashMaps
     * around it.
     */
    private final Map<String, WaypointLabelSet> waypointLabelsByFile = new LinkedHashMap<>();
    /**
     * NaN is used as "no pass recorded": any == comparison against it is false, even NaN == NaN,
     * so the first check always counts as a change.
     */
    private volatile double labelPassX = Double.NaN;
    /**
     * Same single-instance rule as layerReorderRunnable, so a queued pass can be removed before it
     * runs.
     */
    private final Runnable labelPassRunnable = this::refreshLabelsNearView;
    private final Runnable zoomLabelSettleRunnable = this::settleWaypointLabelZoom;
    /**
     * Starts at -1.0, which no positive map scale can equal, so the first scale read always
     * differs from it.
     */
    private volatile double lastInteractionScale = -1.0;

    /**
     * When null, the surface cache priming from pre-rendered data is skipped.
     */
    private SurfaceCacheStore surfaceCacheStore = null;

    // Reusable arrow layer + style
    private DmdVectorLayer sharedArrowLayer;
    private Style sharedArrowStyle;

    // Shared layers used while building one file; reset before and after each build.
    private DmdVectorLayer sharedCasingLayer;
    private DmdVectorLayer sharedColorLayer;
        /** Shared layer for slope and pair-colour lines. */
        private DmdVectorLayer sharedSlopeLayer;

    private final Map<String, DmdVectorLayer[]> sharedDashLayersByFile = new HashMap<>();
        /**
         * Holds the full points and the thinned drawing points for one segment.
         */
        private static final class PreparedSeg {
        final List<GeoPoint> geoPoints;    // all points of the segment
                final List<GeoPoint> renderGeoPoints;  // thinned copy used for drawing

                PreparedSeg(List<GeoPoint> geoPoints, List<GeoPoint> renderGeoPoints) {
                        this.geoPoints = geoPoints;
                        this.renderGeoPoints = renderGeoPoints;
                }
        }

    private final Map<String, PreparedSeg> preparedSegments = new ConcurrentHashMap<>();

    // Decimated line together with the signature it was built for
    private static final class DecimatedLine {
        /**
         * An entry is only reusable while sig equals the signature being rendered; on a mismatch
         * the line must be rebuilt.
         */
        final long sig; final List<GeoPoint> line;

        DecimatedLine(long sig, List<GeoPoint> line) {
            this.sig = sig;
            this.line = line;
        }
    }

    /** Polyline decimation cache: access-ordered LRU bounded to 512 entries. */
    private final Map<String, DecimatedLine> renderDecimationCache =
        java.util.Collections.synchronizedMap(
            new java.util.LinkedHashMap<String, DecimatedLine>(64, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, DecimatedLine> eldest) {
                    return size() > 512; }
            });
    /**
     * This is an index into TRACK_COLORS, shared by tracks and routes in per_track mode.
     */
    private int colorIndex = 0;
    /**
     * When true, addFileToMap mounts layers without forcing a map redraw.
     */
    private boolean suppressMapUpdate = false;
    // The single in-flight driveRefreshChunk post (each chunk re-posts the next).
    // Held so a superseding refreshAllLayersChunked can cancel it.
    // null = no chunked refresh is being driven.
    private Runnable pendingRefreshChunk = null;


    /** Active Choreographer callback for staggered hub markers, or null if not running. */
    private Choreographer.FrameCallback pendingHubMarkerChunk = null;

    /** Bumped per {@link #setHubLocationMarkers} call. */
    private int hubMarkerGeneration = 0;

    /** Consecutive Choreographer frames that saw heap >85% during hub-marker loading. */
    private int hubMarkerMemoryWaits = 0;
        /**
         * Build token. Each new render wave increments it and work for older waves bails out quietly. Read from
         * background workers, so volatile.
         */
        private volatile int renderGeneration = 0;

    // ── Last-position pins ────────────────────────────────────────────────
    private int waypointIconSize;

    // Symbol caches
    private final java.util.Map<Integer, MarkerSymbol> symbolCache = new ConcurrentHashMap<>();

    // Access-ordered cache of labeled waypoint symbols, capped at 200 entries
    private final Map<String, MarkerSymbol> labeledSymbolCache =
            Collections.synchronizedMap(new LinkedHashMap<String, MarkerSymbol>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, MarkerSymbol> eldest) {
                    // Checked after every put, so the map never holds more than 200 entries. With
                    // access order, a get also moves its entry to the end, so the entry evicted is
                    // the one least recently read or written. Because get changes the order, reads
                    // need the synchronized wrapper too.
                    return size() > 200;
                }
            });
    private final java.util.Map<Integer, Bitmap> scaledPinCache = new ConcurrentHashMap<>();

    // Size scaling
    private final float dpiScaled;
    private final int warningIconSize;
    private final int overlapMarkerIconSize;
    private final java.util.Map<Integer, MarkerSymbol> slopeWarningSymbolCache = new HashMap<>();
    private final java.util.Map<Integer, MarkerSymbol> unpavedWarningSymbolCache = new HashMap<>();
    private boolean chevronTextureLoaded = false;
    private ItemizedLayer warningMarkerLayer;

    private SearchResultPinTapListener searchResultPinTapListener;
    private ItemizedLayer searchResultPinsLayer;

    // Instruction, exit-bubble and speed-limit marker layers
    private ItemizedLayer speedLimitMarkerLayer;
    private int speedLimitMarkerSize;

    // Tapped-point pin layer
    private ItemizedLayer tappedPointPinLayer;
    private TileSourceProvider tileSourceProvider;
    private ItemizedLayer trackNavCurveMarkerLayer;
    private double[] trackNavRouteDevM;

    // ===== Track navigation route overlay =====
    private List<double[]> trackNavRoutePts;

    // ── Unridden-start pin ────────────────────────────────────────────────
    private MarkerSymbol unriddenStartSymbol;

    // ===================== VIC Incidents =====================

    private ItemizedLayer vicIncidentLayer;
    private VicIncidentTapListener vicIncidentTapListener;
    private org.oscim.map.Map.UpdateListener waypointLabelZoomListener;

    // ── Shared overlap marker symbol cache ──
    private final List<Layer> overlapLayers = new ArrayList<>();
    /**
     * Keyed by slot and quantized rotation, at most 144 entries.
     */
    private final Map<Integer, MarkerSymbol> overlapMarkerSymbolCache = new HashMap<>();

    // Direction arrow layers; removed along with their file's layers.
    private final List<Layer> directionArrowLayers = new ArrayList<>();

    // Bubble bitmaps are cached per label.
    private final java.util.Map<String, Bitmap> exitBubbleBitmapCache = new java.util.HashMap<>();

    /**
     * -1 means no speed-limit marker has been built yet.
     */
    private int lastSpeedLimitKmh = -1;
    private boolean lastSpeedLimitOverlap = false;

    // ---- Instruction Markers (turn-by-turn) ----

    /** Last instruction markers shown, null when there are none. */
    private List<InstructionPoint> lastInstructionMarkers = null;
    private final Map<String, MarkerSymbol> routeAlertSymbolCache = new HashMap<>();
    /**
     * Starts as an empty list rather than null.
     */
    private List<PoiManager.PoiResult> currentAutoPoiResults = java.util.Collections.emptyList();
    private long autoPoiMarkerSignature = 0L;
    // Points of the recorded trail shown by the recording path layer.
    private final List<GeoPoint> recordingPathPoints = new ArrayList<>();
    // Minimum ground spacing (m) between trail points; doubled each time the trail is halved.
    private double recTrailMinSpacingM = 3.0;

    /**
     * Personal-progress / coverage overlay polylines, kept apart from {@link #fileLayers}
     * so they can be cleared independently.
     */
    private final List<PathLayer> personalProgressOverlayLayers = new ArrayList<>();
    private List<HubLocation> hubLocationList = new ArrayList<>();
    private final List<LastPositionPin> lastPositionPins = new ArrayList<>();
    private long lastPositionSignature = 0L;
    /**
     * Last full request from {@link #updateLastPositionMarkers} — may include files that aren't
     * drawn yet. Kept so the pins can be re-applied later.
     */
    private final List<LastPositionPin> lastPositionRequested = new ArrayList<>();
    /**
     * Kept as one instance so a pending re-apply can be found and removed by identity.
     */
    private final Runnable lastPositionReapply = this::applyLastPositionPins;

    /** Pin bitmaps keyed by category drawable resource id; every location
     *  of the same category shares one bitmap. */
    private final Map<Integer, Bitmap> hubLocationPinBitmapCache = new ConcurrentHashMap<>();
    /**
     * Keyed by image URL only, and a bitmap is stored only once the photo has loaded, so a URL
     * still loading is looked up again on every call.
     */
    private final Map<String, Bitmap> hubLocationPhotoPinBitmapCache = new ConcurrentHashMap<>();
    private final Map<String, MarkerSymbol> hubLocationSymbolCache = new ConcurrentHashMap<>();

    // Access-ordered LRU cache of labeled hub symbols, capped at 200 entries.
    private final Map<String, MarkerSymbol> hubLabeledSymbolCache = Collections.synchronizedMap(
            new LinkedHashMap<String, MarkerSymbol>(64, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, MarkerSymbol> eldest) {
                    // This runs after each insertion, so the map can briefly reach 201 entries
                    // before the least recently accessed one is dropped. Because the map is
                    // access-ordered, get() also reorders entries, so plain reads change state too
                    // and must also go through the synchronized wrapper.
                    return size() > 200;
                }
            });
    /** Use photo pins where a thumbnail is available. */
    private boolean hubLocationUsePhoto = true;
    /** Whether HUB location labels are shown. */
    private boolean hubLocationShowLabels = false;

    private int     hubLocationPinSizeDp = 32;

    /** Label size override for the HUB-location layer. {@code 0} means no
     *  override: {@link #getHubLocationLabelSizePercent()} falls back to
     *  {@link #waypointLabelSizePercent}. */
    private int hubLocationLabelSizePercent = 0;

    private boolean showPavedUnpaved     = false;
    private boolean useSlopeColoring     = false;
    private boolean showSlopeWarnings    = false;
        /**
         * Fetch surface data even when the paved/unpaved dashes are hidden.
         */
        private boolean showUnpavedWarnings = false;
    private boolean showSpeedLimitPins   = true;

    // Whether intersection overlays are shown
    private boolean showOverlapArrows = false;

    // ===== Away-from-track navigation line + distance =====
    private boolean showAwayFromTrack = true;
    private String  gpxColorMode         = "original"; // "original", "per_file", "per_track"
    private float lineThickness = 5f;

    // Opacity (0-100) applied to colored GPX lines
    private int lineOpacity = 100;
    private int     waypointSizeDp       = 44;
    private int     arrowSizePercent     = 100;

    private boolean showRoutePoints    = true;
    private boolean showWaypointLabels = false;
    /** Index into WAYPOINT_LABEL_HIDE_DISTANCES_KM. */
    private int waypointLabelHideIdx = 3;
    /** Index into AUTO_POI_HIDE_DISTANCES_KM. */
    private int autoPoiHideIdx = 0;

    private int autoPoiScalePercent = 100;
    private boolean autoPoiMarkersHiddenByZoom = false;

    private int waypointLabelSizePercent = 100;
    /**
     * Declared volatile so that writes from one thread are seen by readers on other threads
     * without locking.
     */
    private volatile boolean waypointLabelsHiddenByZoom = false;
    private boolean distancePinsEnabled = false;

    private int     distancePinsIntervalIdx = 2;
    private boolean showTrackRouteEta = true;
    private boolean compactProgress = false;

    private boolean showNextWaypointEta = true;
    private boolean showNextThreeWaypoints = false;
    private int     trackNavigationMode              = 0;
    private boolean trackNavCurveAlertFlash       = false;
    private boolean trackNavCurveAlertVoice       = false;
    private boolean trackNavRouteLine             = true;
    private int     trackNavRouteLineMode         = 0;
    private float   trackNavRouteLineWidth        = 3.5f;
    private int     trackNavRouteLineColor        = 0xFF40C4FF;

    private final List<org.oscim.layers.PathLayer> roadbookTrackLayers = new ArrayList<>();
    private final List<org.oscim.layers.PathLayer> trackNavRouteLayers = new ArrayList<>();

    /** Last "away from track" state; NaN coordinates mean nothing computed yet. */
    private double awayLastUserLat = Double.NaN;
    private double awayLastUserLon = Double.NaN;
    private double awayLastSnapLat = Double.NaN;
    private double awayLastSnapLon = Double.NaN;
    private String awayLastDistText = null;
    private boolean awayLastInvert = false;
    private long awayLastUpdateMs = 0L;

    private boolean groupOverlayDisplayStale = false;

    private final Runnable autoPoiScalePersistRunnable = this::persistAutoPoiScale;
    private final Runnable autoPoiPrewarmRunnable = this::prewarmAutoPoiSymbols;

    /**
     * Long.MIN_VALUE is the starting value before any curve marker id has been stored.
     */
    private long trackNavCurveMarkerId = Long.MIN_VALUE;

    private final Map<Integer, org.oscim.layers.vector.geometries.Style> slopeStyleCache =
            new HashMap<>();
    private float slopeStyleCacheWidth = -1f;

    private List<RiderReport> riderReportList = new ArrayList<>();
    private String            riderReportSignature = "";

    private boolean measureTapSwallowsMisses = true;

    private final HashMap<String, MarkerSymbol> distancePinSymbols = new HashMap<>();

    private final Map<Integer, MarkerSymbol> clusterSymbols = new HashMap<>();

    private boolean allowGroupActiveRemoval = false;

    private final Map<Integer, MarkerSymbol> autoPoiSymbolCache = new ConcurrentHashMap<>();
    private volatile int autoPoiSymbolGen = 0;

    /**
     * Entries are keyed by Bitmap identity, not equals(). Two equal-looking bitmaps get separate
     * symbols, and a new Bitmap instance never finds an old entry.
     */
    private final Map<Bitmap, MarkerSymbol> instructionSymbols =
            new IdentityHashMap<>();

    /**
     * Live-position marker, cached per border-ring colour.
     */
    private final android.util.SparseArray<MarkerSymbol> lastPositionSymbols =
            new android.util.SparseArray<>();

    /** -1 == the marker size has never been set. */
    private int lastPositionSymbolSize = -1;

    private int unriddenStartSymbolSize = -1;

    /**
     * Collections.emptyList() is immutable, so this field must be replaced with a new list rather
     * than added to.
     */
    private List<String> currentRouteAlertKinds = java.util.Collections.emptyList();

    private final java.util.Map<String, MarkerSymbol> groupMemberSymbolCache        = new java.util.HashMap<>();

    private final java.util.Map<String, MarkerSymbol> groupMemberInitialsCache = new java.util.HashMap<>();

    private final java.util.Map<String, MarkerItem> groupMemberMarkersByKey = new java.util.HashMap<>();

    private final java.util.Map<String, String> groupMemberLastSymbolKey = new java.util.HashMap<>();

    private final java.util.Map<String, GroupMember> groupMemberByKey  = new java.util.HashMap<>();

    private final java.util.List<String>                    groupMemberKeysByIndex = new java.util.ArrayList<>();

    private String lastGroupRenderSig   = null;
    private long   lastGroupRenderAtMs  = 0L;

    private final java.util.Map<String, MarkerItem>         eventMarkersById   = new java.util.HashMap<>();

    private final java.util.Map<String, String>             eventLastSymbolKey = new java.util.HashMap<>();

    private final java.util.Map<String, MarkerSymbol>       eventSymbolCache   = new java.util.HashMap<>();

    private final java.util.List<String>                    eventIdsByIndex    = new java.util.ArrayList<>();

    private final java.util.List<org.oscim.layers.Layer> groupDrawingLayers = new java.util.ArrayList<>();

    private java.util.List<Drawing> groupDrawingList  = new java.util.ArrayList<>();
    // Renderable shapes of groupDrawingList.
    private List<GroupDrawingShape> groupDrawingShapes = new ArrayList<>();
    // Render signature plus waypoint-label size that the current layers were
    // built for; an equal signature skips the rebuild.
    private String groupDrawingRenderSig = "";

    private final java.util.List<String>                    groupDrawingMarkerIds = new java.util.ArrayList<>();

    private final java.util.List<org.oscim.layers.Layer>    drawingPreviewLayers     = new java.util.ArrayList<>();

    private final java.util.List<org.oscim.layers.Layer>    appearancePreviewLayers  = new java.util.ArrayList<>();

    private boolean groupActiveIsLibraryDuplicate = false;
    // Blocks retries and in-flight loads from re-adding a group GPX after it was
    // removed; cleared by the next loadGroupActiveGpx() call.
    private volatile boolean groupActiveRemoveLatched = false;

    private String groupActivePendingRetryUrl = null;

    private String groupActiveLastAttemptUrl = null;
    private int groupActiveRetryAttempt;
    private final Runnable groupActiveGpxRetryRunnable;
    // When set, a loaded group-active GPX is kept but not rendered.
    private boolean groupActiveUserHidden;
    private final Map<Integer, Bitmap> hubLocationPendingPinBitmapCache;
    private CrashReporter.StateSnapshotter crashStateSnapshotter;
    private GpxLineTapLayer lineTapLayer;

    // Waypoint clustering state of one file: its marker layer, all of its items and
    // a clusterer over their Mercator-projected positions.
    private static final class WaypointClusterState {
        final String fileId;
        final ItemizedLayer layer;
        final List<MarkerInterface> items;
        final MarkerClusterer clusterer;
        /**
         * MIN_VALUE stands for "no bucket applied yet", so the first real bucket compared against
         * it differs and gets applied.
         */
        int appliedBucket = Integer.MIN_VALUE;
        /** Cache of pre-built item lists keyed by zoom bucket. Each is computed
         *  once and reused. Only the CURRENT bucket is ever installed onto the layer. */
        final HashMap<Integer, List<MarkerInterface>> byBucket = new HashMap<>();

        WaypointClusterState(String fileId, ItemizedLayer layer, List<MarkerInterface> items) {
            this.fileId = fileId;
            this.layer = layer;
            this.items = items;
            // Projection runs once, here. The arrays are parallel to items by index, so items
            // added to the list later are not known to the clusterer.
            double[] projX = new double[items.size()];
            double[] projY = new double[items.size()];
            for (int i = 0; i < items.size(); i++) {
                GeoPoint p = items.get(i).getPoint();
                // Normalised Mercator x: longitude -180 maps to 0.0, 0 to 0.5 and 180 to 1.0.
                projX[i] = MercatorProjection.longitudeToX(p.getLongitude());
                // Normalised Mercator y: the equator maps to 0.5, and y grows toward the south.
                projY[i] = MercatorProjection.latitudeToY(p.getLatitude());
            }
            // The clusterer gets only the coordinates; cluster results refer back to items by the
            // same index.
            this.clusterer = new MarkerClusterer(projX, projY);
        }
    }

    public interface VicIncidentTapListener {
        void onIncidentTap(String incidentId);
    }

    // Supplies the currently active MapFileTileSources
    public interface TileSourceProvider {
        List<MapFileTileSource> getMapFileTileSources();
    }

    /**
     * index is the position in the list given to showSearchResultPins.
     */
    public interface SearchResultPinTapListener {
        void onSearchResultPinTap(int pinIndex);
    }

    public GpxMapLayerManager(Context context, org.oscim.map.Map vtmMap) {
        // The retry counter starts at zero for a new manager.
        groupActiveRetryAttempt = 0;
        groupActiveGpxRetryRunnable = new Runnable() {
            @Override public void run() {
                // The pending URL is read once into a local so the rest of the run works on one
                // value even if the field changes.
                final String url = groupActivePendingRetryUrl;
                if (url == null) return;
                // A removal latch wins over a pending retry. The URL stays pending but is not
                // loaded.
                if (groupActiveRemoveLatched) {
                    // Latched — do not retry
                    return;
                }
                // No download is needed when the same URL is already parsed and on the map.
                // Clearing the pending URL stops further retries.
                if (url.equals(groupActiveGpxUrl) && groupActiveGpxFile != null && isGroupActiveCurrentlyRendered()) {
                    // Already rendered — clear pending.
                    groupActivePendingRetryUrl = null;
                    return;
                }
                // The logged attempt number is the current counter. This runnable does not change
                // the counter.
                Log.d("GpxMapLayers", "Group GPX: retrying download (attempt " + groupActiveRetryAttempt + ")");
                // The pending URL is not cleared here, so the same URL stays eligible for a later
                // retry.
                loadGroupActiveGpx(url);
            }
        };
        groupActiveUserHidden = false;
        hubLocationPendingPinBitmapCache = new ConcurrentHashMap<>();
        this.context = context;
        this.vtmMap = vtmMap;
        // If DisplayUtils is not initialized yet, the app scale factor falls back to 1.0 and only
        // the screen density applies.
        float scaleFactor = DisplayUtils.isInitialized() ? DisplayUtils.getInstance().getScale() : 1.0F;
        // Pixel sizes below are dp times this value. For example, density 2.0 with scale 1.0 gives
        // 2.0: a 44 dp warning icon becomes 88 px and a 34 dp overlap marker becomes 68 px.
        dpiScaled = context.getResources().getDisplayMetrics().density * scaleFactor;
        warningIconSize = Math.round(44.0F * dpiScaled);
        overlapMarkerIconSize = Math.round(34.0F * dpiScaled);
        SharedPreferences prefs = context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
        showPavedUnpaved = readBoolP(prefs, "gpx_show_paved_unpaved", false);
        useSlopeColoring = readBoolP(prefs, "gpx_use_slope_coloring", false);
        showSlopeWarnings = readBoolP(prefs, "gpx_show_slope_warnings", false);
        showUnpavedWarnings = readBoolP(prefs, "gpx_show_unpaved_warnings", false);
        showSpeedLimitPins = readBoolP(prefs, "gpx_show_speed_limit_pins", true);
        showOverlapArrows = readBoolP(prefs, "gpx_show_overlap_arrows", false);
        showAwayFromTrack = readBoolP(prefs, "pref_show_away_from_track", true);
        gpxColorMode = readStringP(prefs, "gpx_color_mode", "original");
        lineThickness = readFloatP(prefs, "gpx_line_thickness", 5.0F);
        // Integer preferences are passed through their clamp helpers before use, so out-of-range
        // stored values do not reach rendering.
        lineOpacity = clampLineOpacity(readIntP(prefs, "gpx_line_opacity", 100));
        waypointSizeDp = readIntP(prefs, "gpx_waypoint_size", 44);
        // The waypoint size pref is in dp. The default 44 at a dpiScaled of 2.0 gives 88 px.
        waypointIconSize = Math.round(waypointSizeDp * dpiScaled);
        recomputeNavMarkerSizes();
        arrowSizePercent = clampArrowSize(readIntP(prefs, "gpx_arrow_size_percent", 100));
        showRoutePoints = readBoolP(prefs, "gpx_show_route_points", true);
        showWaypointLabels = readBoolP(prefs, "gpx_show_waypoint_labels", false);
        hubLocationUsePhoto = readBoolP(prefs, "hub_loc_use_photo", true);
        hubLocationShowLabels = readBoolP(prefs, "hub_loc_show_labels", false);
        hubLocationPinSizeDp = clampHubLocPinSize(readIntP(prefs, "hub_loc_pin_size", 32));
        hubLocationLabelSizePercent = readHubLocLabelSize(prefs);
        waypointLabelHideIdx = clampHideIdx(readIntP(prefs, "gpx_waypoint_label_hide_idx", 3));
        autoPoiHideIdx = clampAutoPoiHideIdx(readIntP(prefs, "auto_poi_marker_hide_idx", DEFAULT_AUTO_POI_HIDE_IDX));
        autoPoiScalePercent = clampAutoPoiScale(readIntP(prefs, "auto_poi_marker_scale", 100));
        waypointLabelSizePercent = clampLabelSize(readIntP(prefs, "gpx_waypoint_label_size_percent", 100));
        distancePinsEnabled = readBoolP(prefs, "gpx_distance_pins_enabled", false);
        showTrackRouteEta = readBoolP(prefs, "gpx_show_track_route_eta", true);
        compactProgress = readBoolP(prefs, "gpx_compact_progress", false);
        showNextWaypointEta = readBoolP(prefs, "gpx_show_next_waypoint_eta", true);
        showNextThreeWaypoints = readBoolP(prefs, "gpx_show_next_three_waypoints", false);
        distancePinsIntervalIdx = clampIntervalIdx(readIntP(prefs, "gpx_distance_pins_interval_idx", 2));
        trackNavigationMode = clampTrackNavMode(readIntP(prefs, "gpx_track_navigation_mode", 0));
        trackNavCurveAlertFlash = readBoolP(prefs, "gpx_track_nav_curve_alert_flash", false);
        trackNavCurveAlertVoice = readBoolP(prefs, "gpx_track_nav_curve_alert_voice", false);
        readTrackNavRouteLinePrefs(prefs);
        // Adds the GPX layer state to crash reports.
        crashStateSnapshotter = state -> {
            state.put("gpx_files_loaded", fileLayers.size());
            state.put("gpx_total_layers", countTotalGpxLayers());
            state.put("gpx_nav_file_id", navigationFileId);
            state.put("gpx_group_active_loaded", this.groupActiveGpxFile != null);
            GpxFile groupFile = this.groupActiveGpxFile;
            if (groupFile != null) {
                state.put("gpx_group_active_id", groupFile.getId());
            }
            state.put("gpx_color_mode", gpxColorMode);
            state.put("gpx_slope_coloring", useSlopeColoring);
            state.put("gpx_distance_pins", distancePinsEnabled);
            state.put("gpx_overlap_arrows", showOverlapArrows);
            PathLayer recordingLayer = this.recordingPathLayer;
            // Recording counts as active only when the recording layer exists and holds at least
            // one point.
            state.put("gpx_recording_active",
                    recordingLayer != null && recordingLayer.getPoints() != null
                    && !this.recordingPathLayer.getPoints().isEmpty());
            state.put("gpx_recording_points", recordingPathPoints.size());
            state.put("gpx_pathlayer_points_total", countTotalGpxPathPoints());
            appendLayerCensus(state);
        };
        // This registration is undone only in destroy().
        CrashReporter.registerSnapshotter(crashStateSnapshotter);
        registerWaypointLabelZoomListener();
        lineTapLayer = new GpxLineTapLayer(vtmMap, this::handleLineTap);
    }

    /**
     * The callback is read once into a local so that a concurrent set to null between the check
     * and run() cannot throw.
     */
    private void executeLayerReorder() {
        Runnable callback = this.onLayersChangedCallback;
        if (callback != null) {
            callback.run();
        }
    }

    public float getDpiScaled() {
        return dpiScaled;
    }

    /** Coalesces layer reorder requests into one pass on the main thread. */
    public void requestLayerReorder() {
        // Removing before posting collapses several requests made before the main loop runs into a
        // single reorder.
        mainHandler.removeCallbacks(layerReorderRunnable);
        mainHandler.post(layerReorderRunnable);
    }

    public void setRecordingWaypointTapListener(RecordingWaypointTapListener recordingWaypointTapListener) {
        this.recordingWaypointTapListener = recordingWaypointTapListener;
    }

    public void setHubLocationTapListener(HubLocationTapListener hubLocationTapListener) {
        this.hubLocationTapListener = hubLocationTapListener;
    }

    public void setGpxWaypointTapListener(GpxWaypointTapListener gpxWaypointTapListener) {
        this.gpxWaypointTapListener = gpxWaypointTapListener;
    }

    public void setMapCameraMover(MapCameraMover mapCameraMover) {
        this.mapCameraMover = mapCameraMover;
    }

    public void setLastPositionTapListener(LastPositionTapListener lastPositionTapListener) {
        this.lastPositionTapListener = lastPositionTapListener;
    }

    public void setLastPositionRequestStaleListener(Runnable lastPositionRequestStale) {
        this.lastPositionRequestStale = lastPositionRequestStale;
    }

    public void setGroupMemberTapListener(GroupMemberTapListener groupMemberTapListener) {
        this.groupMemberTapListener = groupMemberTapListener;
    }

    public void setHubLocationImageCache(LocationImageCache hubLocationImageCache) {
        this.hubLocationImageCache = hubLocationImageCache;
    }

    /** Starts async caching of every member avatar that is not cached yet. */
    public void prefetchMemberAvatars(List<GroupMember> members) {
        // This is a no-op when the list or the image cache is null. Null members and empty avatar
        // strings are skipped, and avatars already cached are not fetched again.
        if (members != null && hubLocationImageCache != null) {
            for (GroupMember member : members) {
                if (member == null) {
                    continue;
                }
                String avatar = member.getAvatar();
                if (avatar != null && !avatar.isEmpty() && !hubLocationImageCache.isCached(avatar)) {
                    hubLocationImageCache.prefetch(avatar);
                }
            }
        }
    }

    public void destroy() {
        CrashReporter.StateSnapshotter snapshotter = this.crashStateSnapshotter;
        if (snapshotter != null) {
            CrashReporter.unregisterSnapshotter(snapshotter);
            this.crashStateSnapshotter = null;
        }
        if (waypointLabelZoomListener != null) {
            org.oscim.map.Map map = this.vtmMap;
            if (map != null) {
                // Any failure while unbinding is swallowed so the rest of teardown still runs. The
                // listener is cleared only when a map was present.
                try {
                    map.events.unbind(waypointLabelZoomListener);
                } catch (Throwable ignored) {}
                waypointLabelZoomListener = null;
            }
        }
        // Pending zoom-settle and label passes are dropped so they cannot run after teardown.
        mainHandler.removeCallbacks(zoomLabelSettleRunnable);
        mainHandler.removeCallbacks(labelPassRunnable);
        portugalIncidentTapListener = null;
        nswIncidentTapListener = null;
        vicIncidentTapListener = null;
        catalunyaIncidentTapListener = null;
        mapCameraMover = null;
    }

    /** Adds a per-type count of all map layers and cache sizes to the crash state. */
    private void appendLayerCensus(JSONObject state) {
        // Everything is caught so a census failure never breaks crash reporting. The second try
        // block still records cache sizes if iterating the layers fails.
        try {
            Map<String, Integer> countsByType = new HashMap<>();
            Iterator<Layer> iterator = vtmMap.layers().iterator();
            int totalLayers = 0;
            int updateListenerLayers = 0;
            int vectorLayerPoints = 0;
            while (iterator.hasNext()) {
                Layer layer = iterator.next();
                if (layer == null) {
                    continue;
                }
                totalLayers++;
                String typeName = layer.getClass().getSimpleName();
                // getSimpleName() returns "" for anonymous classes, so the full class name is used
                // instead.
                if (typeName.isEmpty()) {
                    typeName = layer.getClass().getName();
                }
                Integer previous = countsByType.get(typeName);
                // This is a first-seen count of 1, otherwise the previous count plus one.
                int count = 1;
                if (previous != null) {
                    count = 1 + previous.intValue();
                }
                countsByType.put(typeName, count);
                if (layer instanceof org.oscim.map.Map.UpdateListener) {
                    updateListenerLayers++;
                }
                if (layer instanceof DmdVectorLayer) {
                    // Point totals include only DmdVectorLayer instances. Other layer types count
                    // toward the layer totals only.
                    vectorLayerPoints += ((DmdVectorLayer) layer).getPointCount();
                }
            }
            state.put("map_layers_total", totalLayers);
            state.put("map_layers_map_event_listeners", updateListenerLayers);
            state.put("map_layers_by_type", new JSONObject(countsByType));
            state.put("gpx_vectorlayer_points_total", vectorLayerPoints);
        } catch (Throwable ignored) {}
        try {
            state.put("gpx_prepared_segments", preparedSegments.size());
            state.put("gpx_render_decimation_cache", renderDecimationCache.size());
        } catch (Throwable ignored) {}
    }

    private boolean isCurrentBuild(String fileId, List<Layer> buildList) {
        // This is true only if this exact list instance is still the one stored for the file. Once
        // a newer list replaces it, the reference check fails, even for an equal list.
        return fileId != null && buildList != null && fileBuildLists.get(fileId) == buildList;
    }

    private int countTotalGpxLayers() {
        int total = 0;
        // Any Throwable, such as a ConcurrentModificationException, ends the loop early and
        // returns the partial total gathered so far.
        try {
            for (List<Layer> layers : fileLayers.values()) {
                if (layers != null) {
                    total += layers.size();
                }
            }
        } catch (Throwable ignored) {}
        return total;
    }

    private int countTotalGpxPathPoints() {
        int total = 0;
        // As above, a failure mid-iteration returns the partial point count.
        try {
            for (List<Layer> layers : fileLayers.values()) {
                if (layers == null) {
                    continue;
                }
                for (Layer layer : layers) {
                    if (layer instanceof PathLayer) {
                        List<GeoPoint> points = ((PathLayer) layer).getPoints();
                        if (points != null) {
                            total += points.size();
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        return total;
    }

    public void setOnLayersChangedCallback(Runnable onLayersChangedCallback) {
        this.onLayersChangedCallback = onLayersChangedCallback;
    }

    public void setTileSourceProvider(TileSourceProvider tileSourceProvider) {
        this.tileSourceProvider = tileSourceProvider;
    }

    public void setSurfaceCacheStore(SurfaceCacheStore surfaceCacheStore) {
        this.surfaceCacheStore = surfaceCacheStore;
    }

    // Settings from SharedPreferences
    public boolean isShowPavedUnpaved() { return showPavedUnpaved; }
    public boolean isUseSlopeColoring() { return useSlopeColoring; }

    /**
     * Reloads every setting for the active profile and invalidates only the caches whose inputs
     * changed.
     */
    public void reloadForActiveProfile() {
        // Marks group overlays stale so they redraw with the reloaded settings.
        groupOverlayDisplayStale = true;
        SharedPreferences p = context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
        showPavedUnpaved = readBoolP(p, "gpx_show_paved_unpaved", false);
        useSlopeColoring = readBoolP(p, "gpx_use_slope_coloring", false);
        showSlopeWarnings = readBoolP(p, "gpx_show_slope_warnings", false);
        showUnpavedWarnings = readBoolP(p, "gpx_show_unpaved_warnings", false);
        showSpeedLimitPins = readBoolP(p, "gpx_show_speed_limit_pins", true);
        showOverlapArrows = readBoolP(p, "gpx_show_overlap_arrows", false);
        showAwayFromTrack = readBoolP(p, "pref_show_away_from_track", true);
        gpxColorMode = readStringP(p, "gpx_color_mode", "original");
        lineThickness = readFloatP(p, "gpx_line_thickness", 5f);
        lineOpacity = clampLineOpacity(readIntP(p, "gpx_line_opacity", 100));
        int newDp = readIntP(p, "gpx_waypoint_size", 44);
        // Compared before overwriting, so the symbol caches are cleared only on a real size
        // change.
        boolean waypointSizeChanged = newDp != waypointSizeDp;
        waypointSizeDp = newDp;
        waypointIconSize = Math.round(newDp * dpiScaled);
        arrowSizePercent = clampArrowSize(readIntP(p, "gpx_arrow_size_percent", 100));
        showRoutePoints = readBoolP(p, "gpx_show_route_points", true);
        showWaypointLabels = readBoolP(p, "gpx_show_waypoint_labels", false);
        hubLocationUsePhoto = readBoolP(p, "hub_loc_use_photo", true);
        hubLocationShowLabels = readBoolP(p, "hub_loc_show_labels", false);
        hubLocationPinSizeDp = clampHubLocPinSize(readIntP(p, "hub_loc_pin_size", 32));
        hubLocationLabelSizePercent = readHubLocLabelSize(p);
        waypointLabelHideIdx = clampHideIdx(readIntP(p, "gpx_waypoint_label_hide_idx", 3));
        autoPoiHideIdx = clampAutoPoiHideIdx(readIntP(p, "auto_poi_marker_hide_idx", DEFAULT_AUTO_POI_HIDE_IDX));
        int newPct = clampAutoPoiScale(readIntP(p, "auto_poi_marker_scale", 100));
        boolean autoPoiScaleChanged = (newPct != autoPoiScalePercent);
        autoPoiScalePercent = newPct;
        // Re-evaluate auto-POI visibility for the current map position
        if (vtmMap != null) {
            MapPosition mp = new MapPosition();
            vtmMap.getMapPosition(mp);
            evaluateAutoPoiZoom(mp);
            applyAutoPoiZoomVisibility();
        }
        int newLabelPct = clampLabelSize(readIntP(p, "gpx_waypoint_label_size_percent", 100));
        boolean labelSizeChanged = (newLabelPct != waypointLabelSizePercent);
        waypointLabelSizePercent = newLabelPct;

        distancePinsEnabled = readBoolP(p, "gpx_distance_pins_enabled", false);
        showTrackRouteEta = readBoolP(p, "gpx_show_track_route_eta", true);
        compactProgress = readBoolP(p, "gpx_compact_progress", false);
        showNextWaypointEta = readBoolP(p, "gpx_show_next_waypoint_eta", true);
        showNextThreeWaypoints = readBoolP(p, "gpx_show_next_three_waypoints", false);
        distancePinsIntervalIdx = clampIntervalIdx(readIntP(p, "gpx_distance_pins_interval_idx", 2));
        trackNavigationMode = clampTrackNavMode(readIntP(p, "gpx_track_navigation_mode", 0));
        trackNavCurveAlertFlash = readBoolP(p, "gpx_track_nav_curve_alert_flash", false);
        trackNavCurveAlertVoice = readBoolP(p, "gpx_track_nav_curve_alert_voice", false);
        readTrackNavRouteLinePrefs(p);

        if (waypointSizeChanged) {
            recomputeNavMarkerSizes();
            symbolCache.clear();
            labeledSymbolCache.clear();
            scaledPinCache.clear();
        }
        // Auto-POI symbols depend on both their own scale and the waypoint size.
        if (autoPoiScaleChanged || waypointSizeChanged) {
            invalidateAutoPoiSymbols();
        }
        // A size change has already cleared labeledSymbolCache, so this covers only a label-size
        // change.
        if (labelSizeChanged && !waypointSizeChanged) {
            labeledSymbolCache.clear();
        }
        // Only removes the overlay. Enabling the setting does not re-add it here.
        if (!showAwayFromTrack) {
            removeAwayFromTrackOverlay();
        }
    }

    /** Returns a deterministic palette color for a GPX file based on its hub ID or file ID. */
    public static int filePaletteColor(GpxFile file) {
        // A null file gets the first palette color.
        if (file == null) return TRACK_COLORS[0];
        // The hub ID takes precedence, so files sharing a hub ID share a color. When both IDs are
        // null, the hash is 0 and the first color is used.
        String key = file.getHubGpxId() != null ? file.getHubGpxId() : file.getId();
        int hash = key != null ? key.hashCode() : 0;
        // For a hash of Integer.MIN_VALUE, Math.abs stays negative, yet the index is still 0. That
        // holds only because the palette length 8 divides 2^31, so keep the length a power of two.
        return TRACK_COLORS[Math.abs(hash) % TRACK_COLORS.length];
    }

    public int resolveTrackEffectiveColor(GpxFile file, int trackIndex, int fallbackColor) {
        // A missing track list or an out-of-range index returns the caller's fallback unchanged.
        if (file == null || file.getTracks() == null || trackIndex < 0 || trackIndex >= file.getTracks().size()) return fallbackColor;
        GpxTrack t = file.getTracks().get(trackIndex);
        // Previews always use the file's own colors, regardless of the chosen mode.
        String gcm = file.isPreview() ? "original" : gpxColorMode;
        // Cycles the palette by index: track 9 gets color 1.
        if ("per_track".equals(gcm)) return TRACK_COLORS[trackIndex % TRACK_COLORS.length];
        if ("per_file".equals(gcm)) return filePaletteColor(file);
        // original mode
        int fileColor = filePaletteColor(file);
        // A user-set color beats the GPX color. The file palette color is passed as getColorInt's
        // fallback.
        if (t.getTitle() != null && !t.getTitle().isEmpty()) return ColorParser.parseColorOrDefault(t.getTitle(), fileColor);
        if (t.getCreator() != null && !t.getCreator().isEmpty()) return ColorParser.parseColorOrDefault(t.getCreator(), fileColor);
        return fileColor;
    }

    public int resolveTrackRenderColor(GpxFile file, int trackIndex) {
        // For an invalid index, the file palette color is the result.
        return resolveTrackEffectiveColor(file, trackIndex, filePaletteColor(file));
    }

    public int resolveRouteEffectiveColor(GpxFile file, int routeIndex, int fallbackColor) {
        if (file == null || file.getRoutes() == null || routeIndex < 0 || routeIndex >= file.getRoutes().size()) return fallbackColor;
        GpxRoute r = file.getRoutes().get(routeIndex);
        // Navigation overlays use blue for their route line unless a custom color is set.
        if (file.isNavigation()) {
            if (r.getUserColor() != null && !r.getUserColor().isEmpty()) return ColorParser.parseColorOrDefault(r.getUserColor(), 0xFF64B5F6);
            return 0xFF64B5F6;
        }
        String gcm = file.isPreview() ? "original" : gpxColorMode;
        // Uses the route index, so route 0 and track 0 of a file share a color.
        if ("per_track".equals(gcm)) return TRACK_COLORS[routeIndex % TRACK_COLORS.length];
        if ("per_file".equals(gcm)) return filePaletteColor(file);
        // In original mode, routes fall back to orange rather than the file palette color used for
        // tracks.
        if (r.getUserColor() != null && !r.getUserColor().isEmpty()) return ColorParser.parseColorOrDefault(r.getUserColor(), 0xFFFF9800);
        if (r.getColor() != null && !r.getColor().isEmpty()) return ColorParser.parseColorOrDefault(r.getColor(), 0xFFFF9800);
        return 0xFFFF9800;
    }

    public int resolveRouteRenderColor(GpxFile file, int routeIndex) {
        // Orange is returned for an invalid route index.
        return resolveRouteEffectiveColor(file, routeIndex, 0xFFFF9800);
    }

    // --- Preference accessors ---

    private String pk(String key) {
        return ProfileManager
                .getInstance(context).scopedActiveKey(key);
    }

    private boolean isSlotZero() {
        return ProfileManager
                .getInstance(context).getActiveSlot() == 0;
    }

    /**
     * The profile-scoped key wins. The unscoped key is consulted only for slot 0, so other
     * profiles start from defaults instead of inheriting slot 0's values.
     */
    private boolean readBoolP(SharedPreferences p, String key, boolean def) {
        String pk = pk(key);
        if (p.contains(pk)) return p.getBoolean(pk, def);
        if (isSlotZero() && p.contains(key)) return p.getBoolean(key, def);
        return def;
    }
    private String readStringP(SharedPreferences p, String key, String def) {
        String pk = pk(key);
        if (p.contains(pk)) return p.getString(pk, def);
        if (isSlotZero() && p.contains(key)) return p.getString(key, def);
        return def;
    }
    private float readFloatP(SharedPreferences p, String key, float def) {
        String pk = pk(key);
        if (p.contains(pk)) return p.getFloat(pk, def);
        if (isSlotZero() && p.contains(key)) return p.getFloat(key, def);
        return def;
    }
    private int readIntP(SharedPreferences p, String key, int def) {
        String pk = pk(key);
        if (p.contains(pk)) return p.getInt(pk, def);
        if (isSlotZero() && p.contains(key)) return p.getInt(key, def);
        return def;
    }

    public void setShowPavedUnpaved(boolean show) {
        showPavedUnpaved = show;
        groupOverlayDisplayStale = true;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putBoolean(pk("gpx_show_paved_unpaved"), show).apply();
    }
    public void setUseSlopeColoring(boolean use) {
        useSlopeColoring = use;
        groupOverlayDisplayStale = true;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putBoolean(pk("gpx_use_slope_coloring"), use).apply();
    }
    public boolean isShowSlopeWarnings() { return showSlopeWarnings; }
    public boolean isShowUnpavedWarnings() { return showUnpavedWarnings; }
    public void setShowSlopeWarnings(boolean show) {
        showSlopeWarnings = show;
        groupOverlayDisplayStale = true;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putBoolean(pk("gpx_show_slope_warnings"), show).apply();
    }
    public void setShowUnpavedWarnings(boolean show) {
        showUnpavedWarnings = show;
        groupOverlayDisplayStale = true;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putBoolean(pk("gpx_show_unpaved_warnings"), show).apply();
    }
    public boolean isShowSpeedLimitPins() { return showSpeedLimitPins; }
    public void setShowSpeedLimitPins(boolean show) {
        showSpeedLimitPins = show;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putBoolean(pk("gpx_show_speed_limit_pins"), show).apply();
    }
    public boolean isShowOverlapArrows() { return showOverlapArrows; }
    public void setShowOverlapArrows(boolean show) {
        showOverlapArrows = show;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putBoolean(pk("gpx_show_overlap_arrows"), show).apply();
    }

    public boolean isShowAwayFromTrack() { return showAwayFromTrack; }
    public String getGpxColorMode() { return gpxColorMode; }
    public void setGpxColorMode(String mode) {
        // Null is stored as "original". Any unrecognised mode string also falls through to
        // original behaviour in the resolvers.
        if (mode == null) mode = "original";
        gpxColorMode = mode;
        groupOverlayDisplayStale = true;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putString(pk("gpx_color_mode"), mode).apply();
    }
    public float getLineThickness() { return lineThickness; }
    public void setLineThickness(float thickness) {
        // Clamped to 1..10, and the clamped value is what gets persisted.
        lineThickness = Math.max(1f, Math.min(10f, thickness));
        groupOverlayDisplayStale = true;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putFloat(pk("gpx_line_thickness"), lineThickness).apply();
    }

    public int getLineOpacity() { return lineOpacity; }
    /**
     * Keeps opacity within 10..100.
     */
    private static int clampLineOpacity(int v) { return Math.max(10, Math.min(100, v)); }
    public void setLineOpacity(int opacity) {
        lineOpacity = clampLineOpacity(opacity);
        groupOverlayDisplayStale = true;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putInt(pk("gpx_line_opacity"), lineOpacity).apply();
    }

    public int getWaypointSizeDp() { return waypointSizeDp; }
    public void setWaypointSizeDp(int sizeDp) {
        // Clamped to 24..64 dp before the pixel size is derived. For example, 44 dp at dpiScaled
        // 2.0 gives 88 px.
        waypointSizeDp = Math.max(24, Math.min(64, sizeDp));
        waypointIconSize = Math.round(waypointSizeDp * dpiScaled);
        recomputeNavMarkerSizes();
        symbolCache.clear();
        labeledSymbolCache.clear();
        scaledPinCache.clear();
        clusterSymbols.clear();
        autoPoiSymbolGen++;
        autoPoiSymbolCache.clear();
        scheduleLastPositionReapply();
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putInt(pk("gpx_waypoint_size"), waypointSizeDp).apply();
        prewarmAutoPoiSymbols();
    }

    private void recomputeNavMarkerSizes() {
        // Scaled relative to the 44 dp default. At 64 dp and dpiScaled 2.0: 2 × 40 × 64/44 ≈ 116
        // px.
        float scale = waypointSizeDp / 44f;
        instructionMarkerSize = Math.round(dpiScaled * 40f * scale);
        speedLimitMarkerSize = Math.round(dpiScaled * 40f * scale);
        // -1 matches no cached limit, so the next speed-limit marker is rebuilt at the new size.
        lastSpeedLimitKmh = -1;
        if (instructionSymbols != null) instructionSymbols.clear();
    }

    public int getArrowSizePercent() { return arrowSizePercent; }
    public void setArrowSizePercent(int percent) {
        arrowSizePercent = clampArrowSize(percent);
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putInt(pk("gpx_arrow_size_percent"), arrowSizePercent).apply();
    }
    /**
     * Arrow size stays within 50..200 percent.
     */
    private static int clampArrowSize(int v) { return Math.max(50, Math.min(200, v)); }

    public boolean isShowRoutePoints() { return showRoutePoints; }
    public void setShowRoutePoints(boolean v) {
        showRoutePoints = v;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putBoolean(pk("gpx_show_route_points"), v).apply();
    }
    public boolean isShowWaypointLabels() { return showWaypointLabels; }
    public void setShowWaypointLabels(boolean v) {
        showWaypointLabels = v;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putBoolean(pk("gpx_show_waypoint_labels"), v).apply();
    }
    public int getWaypointLabelHideIdx() { return waypointLabelHideIdx; }
    public void setWaypointLabelHideIdx(int idx) {
        waypointLabelHideIdx = clampHideIdx(idx);
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit()
                .putInt(pk("gpx_waypoint_label_hide_idx"), waypointLabelHideIdx).apply();
        // Re-evaluates label visibility at once for the current map position, without waiting for
        // a map move.
        if (vtmMap != null) {
            MapPosition mp = new MapPosition();
            vtmMap.getMapPosition(mp);
            evaluateWaypointLabelZoom(mp);
        }
    }
    /**
     * Clamps to a valid index into WAYPOINT_LABEL_HIDE_DISTANCES_KM, 0..10. The default index 3
     * means 5 km.
     */
    private static int clampHideIdx(int idx) {
        if (idx < 0) return 0;
        if (idx >= WAYPOINT_LABEL_HIDE_DISTANCES_KM.length) return WAYPOINT_LABEL_HIDE_DISTANCES_KM.length - 1;
        return idx;
    }

    public int getAutoPoiHideIdx() { return autoPoiHideIdx; }
    public void setAutoPoiHideIdx(int idx) {
        autoPoiHideIdx = clampAutoPoiHideIdx(idx);
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putInt(pk("auto_poi_marker_hide_idx"), autoPoiHideIdx).apply();
        // Applies the new hide distance to the current position right away.
        if (vtmMap != null) {
            MapPosition mp = new MapPosition();
            vtmMap.getMapPosition(mp);
            evaluateAutoPoiZoom(mp);
            applyAutoPoiZoomVisibility();
        }
    }

    public int getAutoPoiScalePercent() { return autoPoiScalePercent; }
    public void setAutoPoiScalePercent(int percent) {
        // Update percent immediately
        int clamped = clampAutoPoiScale(percent);
        // Unchanged values return early, so repeated slider events neither restart the debounce
        // nor rebuild symbols.
        if (clamped == autoPoiScalePercent) return;
        autoPoiScalePercent = clamped;
        // Debounced persist.
        mainHandler.removeCallbacks(autoPoiScalePersistRunnable);
        mainHandler.postDelayed(autoPoiScalePersistRunnable, 300);
        // Invalidate symbol cache so icons regenerate with the new percent
        invalidateAutoPoiSymbols();
    }
    private void persistAutoPoiScale() {
        // The key and value are captured on the calling thread. A profile switch while the thread
        // starts does not redirect the write.
        final String key = pk("auto_poi_marker_scale");
        final int pct = autoPoiScalePercent;
        final Context ctx = context;
        // commit() blocks until written, so it runs on its own thread rather than the main looper.
        new Thread(() -> {
            ctx.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                    .edit().putInt(key, pct).commit();
        }, "AutoPoiScalePersist").start();
    }
    private static int clampAutoPoiScale(int v) { return Math.max(50, Math.min(200, v)); }

    /**
     * The generation is bumped and the cache emptied together. The signature is zeroed so current
     * markers are rebuilt with the new symbols.
     */
    private void invalidateAutoPoiSymbols() {
        autoPoiSymbolGen++;
        autoPoiSymbolCache.clear();
        autoPoiMarkerSignature = 0;
        // Rebuilds immediately only when a layer exists and there are results to show.
        if (vtmMap != null && autoPoiMarkerLayer != null && currentAutoPoiResults != null && !currentAutoPoiResults.isEmpty()) {
            updateAutoPoiMarkers(currentAutoPoiResults);
        }
        // Prewarm is debounced like the persist, 400 ms after the last invalidation.
        mainHandler.removeCallbacks(autoPoiPrewarmRunnable);
        mainHandler.postDelayed(autoPoiPrewarmRunnable, 400);
    }

    private static int clampAutoPoiHideIdx(int idx) {
        if (idx < 0) return 0;
        // AUTO_POI_HIDE_NEVER_IDX, one past the last distance, is a valid value here. Code that
        // indexes AUTO_POI_HIDE_DISTANCES_KM must first check isAutoPoiZoomHideActive.
        if (idx > AUTO_POI_HIDE_NEVER_IDX) return AUTO_POI_HIDE_NEVER_IDX;
        return idx;
    }

    private boolean isAutoPoiZoomHideActive() {
        return autoPoiHideIdx != AUTO_POI_HIDE_NEVER_IDX;
    }

    /** Waypoint label size in percent. */
    public int getWaypointLabelSizePercent() {
        return waypointLabelSizePercent;
    }

    public void setWaypointLabelSizePercent(int percent) {
        // Sizes clamp to 100..200 percent before being stored, saved and used to rebake labels.
        waypointLabelSizePercent = clampLabelSize(percent);
        labeledSymbolCache.clear(); // cached labeled markers are baked at the old size
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putInt(pk("gpx_waypoint_label_size_percent"), waypointLabelSizePercent).apply();
        // hub places without a size of their own follow the waypoint size; rebake them too
        if (hubLocationLabelSizePercent == 0) relabelHubPlaces();
        // group drawing labels are baked at the old size as well
        relabelGroupDrawings();
    }

    private static int clampLabelSize(int p) {
        if (p < 100) return 100;
        if (p > 200) return 200;
        return p;
    }

    public boolean isDistancePinsEnabled() {
        return distancePinsEnabled;
    }

    public void setDistancePinsEnabled(boolean enabled) {
        this.distancePinsEnabled = enabled;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putBoolean(pk("gpx_distance_pins_enabled"), enabled).apply();
    }

    public int getDistancePinsIntervalIdx() {
        return distancePinsIntervalIdx;
    }

    public void setDistancePinsIntervalIdx(int idx) {
        this.distancePinsIntervalIdx = clampIntervalIdx(idx);
        distancePinSymbols.clear(); // interval change = every pin label changes
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putInt(pk("gpx_distance_pins_interval_idx"), distancePinsIntervalIdx).apply();
    }

    public boolean isShowTrackRouteEta() {
        return showTrackRouteEta;
    }

    public void setShowTrackRouteEta(boolean enabled) {
        this.showTrackRouteEta = enabled;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putBoolean(pk("gpx_show_track_route_eta"), enabled).apply();

    }

    public boolean isCompactProgress() {
        return compactProgress;
    }

    public void setCompactProgress(boolean enabled) {
        this.compactProgress = enabled;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putBoolean(pk("gpx_compact_progress"), enabled).apply();

    }

    public boolean isShowNextWaypointEta() {
        return showNextWaypointEta;
    }

    public void setShowNextWaypointEta(boolean enabled) {
        this.showNextWaypointEta = enabled;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putBoolean(pk("gpx_show_next_waypoint_eta"), enabled).apply();

    }

    public boolean isShowNextThreeWaypoints() {
        return showNextThreeWaypoints;
    }

    public void setShowNextThreeWaypoints(boolean enabled) {
        this.showNextThreeWaypoints = enabled;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putBoolean(pk("gpx_show_next_three_waypoints"), enabled).apply();

    }

    public int getTrackNavigationMode() {
        return trackNavigationMode;
    }

    public void setTrackNavigationMode(int mode) {
        this.trackNavigationMode = clampTrackNavMode(mode);
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putInt(pk("gpx_track_navigation_mode"), trackNavigationMode).apply();

    }

    public boolean isTrackNavCurveAlertFlash() {
        return trackNavCurveAlertFlash;
    }
    public void setTrackNavCurveAlertFlash(boolean enabled) {
        this.trackNavCurveAlertFlash = enabled;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putBoolean(pk("gpx_track_nav_curve_alert_flash"), enabled).apply();
    }
    public boolean isTrackNavCurveAlertVoice() {
        return trackNavCurveAlertVoice;
    }
    public void setTrackNavCurveAlertVoice(boolean enabled) {
        this.trackNavCurveAlertVoice = enabled;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putBoolean(pk("gpx_track_nav_curve_alert_voice"), enabled).apply();
    }

    /**
     * Defaults when nothing is saved: route line on, mode 0, width 3.5, which is also the fallback
     * for a NaN width.
     */
    private void readTrackNavRouteLinePrefs(SharedPreferences sp) {
        this.trackNavRouteLine =
                readBoolP(sp, "gpx_track_nav_route_line", true);
        this.trackNavRouteLineMode = clampTrackNavRouteLineMode(
                readIntP(sp, "gpx_track_nav_route_line_mode", 0));
        this.trackNavRouteLineWidth = clampTrackNavRouteLineWidth(
                readFloatP(sp, "gpx_track_nav_route_line_width", 3.5f));
        this.trackNavRouteLineColor = ColorOverrides.parseColorOrDefault(
                readStringP(sp, "gpx_track_nav_route_line_color", ""), 0xFF40C4FF);
    }

    public boolean isTrackNavRouteLine() {
        return trackNavRouteLine;
    }

    public void setTrackNavRouteLine(boolean enabled) {
        this.trackNavRouteLine = enabled;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putBoolean(pk("gpx_track_nav_route_line"), enabled).apply();
        redrawTrackNavRoute();
    }

    public int getTrackNavRouteLineMode() {
        return trackNavRouteLineMode;
    }

    public void setTrackNavRouteLineMode(int mode) {
        this.trackNavRouteLineMode = clampTrackNavRouteLineMode(mode);
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putInt(pk("gpx_track_nav_route_line_mode"), trackNavRouteLineMode).apply();
        redrawTrackNavRoute();
    }

    public float getTrackNavRouteLineWidth() {
        return trackNavRouteLineWidth;
    }

    public void setTrackNavRouteLineWidth(float width) {
        this.trackNavRouteLineWidth = clampTrackNavRouteLineWidth(width);
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putFloat(pk("gpx_track_nav_route_line_width"), trackNavRouteLineWidth).apply();
        redrawTrackNavRoute();
    }

    public int getTrackNavRouteLineColor() {
        return trackNavRouteLineColor;
    }

    public void setTrackNavRouteLineColor(int color) {
        // OR-ing in 0xFF000000 forces full opacity, so any alpha in the argument is dropped before
        // the color is stored, saved and drawn.
        this.trackNavRouteLineColor = color | 0xFF000000;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putString(pk("gpx_track_nav_route_line_color"),
                        ColorMarkers.formatHexColor(trackNavRouteLineColor)).apply();
        redrawTrackNavRoute();
    }

    private static float clampTrackNavRouteLineWidth(float w) {
        // Every comparison with NaN is false, so without this check NaN would pass both bounds and
        // be stored as the width.
        if (Float.isNaN(w)) return 3.5f;
        if (w < 1f) return 1f;
        if (w > 10f) return 10f;
        return w;
    }

    private static int clampIntervalIdx(int i) {
        if (i < 0) return 0;
        // Out-of-range indices clamp to the nearest end, so
        // DISTANCE_PIN_INTERVALS[distancePinsIntervalIdx] stays in bounds.
        if (i >= DISTANCE_PIN_INTERVALS.length) return DISTANCE_PIN_INTERVALS.length - 1;
        return i;
    }

    private double distancePinIntervalMeters() {
        int n = DISTANCE_PIN_INTERVALS[distancePinsIntervalIdx];
        // Miles are used only when UnitUtils is initialized and not metric. Otherwise the value is
        // read as kilometres. Example: 25 miles = 40233.6 m, 25 km = 25000 m.
        return UnitUtils.isInitialized() && !UnitUtils.getInstance().isMetricDistance()
                ? n * 1609.344
                : n * 1000.0;
    }

    public void updateAwayFromTrackLine(
            double userLat, double userLon,
            double snapLat, double snapLon,
            double distanceMeters
    ) {
        // Below 15 m, or when disabled, the overlay is removed. The next call above that distance
        // creates the layers again from scratch.
        if (!showAwayFromTrack || distanceMeters < 15.0) {
            removeAwayFromTrackOverlay();
            return;
        }
        long now = SystemClock.uptimeMillis();
        // The 750 ms throttle applies only while the layers exist, so the first draw after a
        // removal is never delayed.
        if (awayFromTrackMain != null && now - awayLastUpdateMs < 750L) return;
        String distText = UnitUtils.formatDistance(distanceMeters / 1000.0);
        boolean invert = computeAwayInvert(userLat, userLon, snapLat, snapLon);
        String prevText = this.awayLastDistText;
        boolean prevInvert = this.awayLastInvert;
        // The movement test needs a recorded previous position (latitude not NaN) and existing
        // layers. Otherwise the line is always redrawn.
        if (!Double.isNaN(this.awayLastUserLat) && awayFromTrackMain != null) {
            float[] results = new float[1];
            Location.distanceBetween(this.awayLastUserLat, this.awayLastUserLon, userLat, userLon, results);
            float userMoved = results[0];
            Location.distanceBetween(this.awayLastSnapLat, this.awayLastSnapLon, snapLat, snapLon, results);
            float snapMoved = results[0];
            // Skip only when both ends moved less than 2 m and neither the label nor its
            // orientation changed.
            if (userMoved < 2.0 && snapMoved < 2.0 && distText.equals(prevText) && invert == prevInvert) return;
        }
        this.awayLastUserLat = userLat;
        this.awayLastUserLon = userLon;
        this.awayLastSnapLat = snapLat;
        this.awayLastSnapLon = snapLon;
        this.awayLastDistText = distText;
        this.awayLastInvert = invert;
        this.awayLastUpdateMs = now;
        List<GeoPoint> pts = new ArrayList<>(2);
        pts.add(new GeoPoint(userLat, userLon));
        pts.add(new GeoPoint(snapLat, snapLon));
        if (awayFromTrackMain == null) {
            // The layers are added bottom to top: black background, red line, then text.
            // requestLayerReorder then places them among the other overlays.
            awayFromTrackBg = new PathLayer(vtmMap, buildAwayCurveStyle(7.7000003f, 0xFF000000, 0, false));
            awayFromTrackMain = new PathLayer(vtmMap, buildAwayCurveStyle(5.6f, 0xFFFF0000, 0xFFC00000, true));
            awayFromTrackText = new PathLayer(vtmMap, buildAwayTextStyle(distText, invert));
            vtmMap.layers().add(awayFromTrackBg);
            vtmMap.layers().add(awayFromTrackMain);
            vtmMap.layers().add(awayFromTrackText);
            requestLayerReorder();
        } else if (!distText.equals(prevText) || invert != prevInvert) {
            awayFromTrackText.setStyle(buildAwayTextStyle(distText, invert));
        }
        awayFromTrackBg.setPoints(pts);
        awayFromTrackMain.setPoints(pts);
        awayFromTrackText.setPoints(pts);
        vtmMap.updateMap(true);
    }

    private boolean computeAwayInvert(double userLat, double userLon, double snapLat, double snapLon) {
        // distanceBetween writes the initial bearing into results[1] only when the array has at
        // least two elements.
        float[] results = new float[2];
        Location.distanceBetween(userLat, userLon, snapLat, snapLon, results);
        return StraightLineStyles.readsUpright(results[1]);
    }

    private LineStyle buildAwayCurveStyle(float widthDp, int color, int maskColor, boolean randomOffset) {
        return StraightLineStyles.curve(widthDp, color, maskColor, randomOffset, dpiScaled);
    }

    private LineStyle buildAwayTextStyle(String text, boolean invert) {
        return StraightLineStyles.text(context, text, invert, dpiScaled, 0xFFFF0000);
    }

    public void showRoadbookTrack(List<double[]> latLon, List<Integer> editEnds) {
        // The old track is cleared first, so a null or one-point input leaves no track on the map.
        clearRoadbookTrack();
        if (vtmMap == null || latLon == null || latLon.size() < 2) return;
        // Break the line at excerpt boundaries instead of drawing a straight chord
        // across the excluded section.
        // editEnds = exclusive end indices of the kept runs (null = keep whole).
        List<int[]> runs = new ArrayList<>();
        // editEnds must ascend. An entry is used only if it lies past the current start and not
        // beyond the list size. Null, zero, duplicate and out-of-range ends are skipped. Example:
        // size 10 and editEnds [4, 4, 12, 7] give runs [0,4), [4,7) and [7,10).
        int start = 0;
        if (editEnds != null) {
            for (Integer e : editEnds) {
                int end = e == null ? 0 : e;
                if (end > start && end <= latLon.size()) {
                    runs.add(new int[]{start, end});
                    start = end;
                }
            }
        }
        runs.add(new int[]{start, latLon.size()});
        LineStyle casing = buildRoadbookTrackStyle(6.8999996f, 0xFF101010);   // dark casing
        LineStyle fill = buildRoadbookTrackStyle(4.5f, 0xFF7C4DFF);          // violet fill
        for (int[] run : runs) {
            // A run shorter than two indices cannot form a line. This includes the empty final run
            // when the last edit end equals the size.
            if (run[1] - run[0] < 2) continue;
            List<GeoPoint> pts = new ArrayList<>(run[1] - run[0]);
            for (int i = run[0]; i < run[1]; i++) {
                double[] ll = latLon.get(i);
                if (ll == null || ll.length < 2) continue;
                pts.add(new GeoPoint(ll[0], ll[1]));
            }
            // Null or short entries are dropped above, so a run of two or more indices can still
            // end up with fewer than two points.
            if (pts.size() < 2) continue;
            PathLayer casingLayer = new PathLayer(vtmMap, casing);
            casingLayer.setPoints(pts);
            PathLayer fillLayer = new PathLayer(vtmMap, fill);
            fillLayer.setPoints(pts);
            vtmMap.layers().add(casingLayer);
            roadbookTrackLayers.add(casingLayer);
            vtmMap.layers().add(fillLayer);
            roadbookTrackLayers.add(fillLayer);
        }
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    public void clearRoadbookTrack() {
        // With nothing drawn, this returns early and skips the map refresh.
        if (roadbookTrackLayers.isEmpty()) return;
        for (PathLayer l : roadbookTrackLayers) {
            // Each removal is guarded on its own, so one failure does not keep the remaining
            // layers on the map. The list is always emptied afterwards.
            try { if (vtmMap != null) vtmMap.layers().remove(l); } catch (Exception ignored) {}
        }
        roadbookTrackLayers.clear();
        if (vtmMap != null) vtmMap.updateMap(true);
    }

    private LineStyle buildRoadbookTrackStyle(float width, int color) {
        return LineStyle.builder()
                .strokeWidth(width * dpiScaled)
                .color(color)
                .fixed(true)
                // plain centred stroke, no random offset
                .randomOffset(false)
                .cap(Paint.Cap.ROUND)
                .build();
    }

    /** Replaces the drawn track navigation route with the given points. */
    public void showTrackNavRoute(List<double[]> latLon, double[] devM) {
        // The old layers go first, so a draw that produces nothing (line off, empty detour runs)
        // never leaves the previous route visible.
        removeTrackNavRouteLayers();
        this.trackNavRoutePts = latLon;
        this.trackNavRouteDevM = devM;
        drawTrackNavRoute();
    }
    public void clearTrackNavRoute() {
        this.trackNavRoutePts = null;
        this.trackNavRouteDevM = null;
        removeTrackNavRouteLayers();
    }
    /** Repaints the route with the current line settings. */
    private void redrawTrackNavRoute() {
        // With no stored route there is nothing to repaint. A settings change then only takes
        // effect on the next showTrackNavRoute.
        if (this.trackNavRoutePts == null) return;
        removeTrackNavRouteLayers();
        drawTrackNavRoute();
    }

    private void drawTrackNavRoute() {
        List<double[]> pts = this.trackNavRoutePts;
        if (vtmMap == null || pts == null || pts.size() < 2) return;
        // When the line is off, the points stay stored, so turning it back on
        // (setTrackNavRouteLine -> redrawTrackNavRoute) can draw them again without new data.
        if (!this.trackNavRouteLine) return;
        // Mode 1 draws only the detour runs; otherwise the whole route as one run.
        List<int[]> runs;
        if (this.trackNavRouteLineMode == 1) {
            runs = TrackNavRouteLine.detourRuns(pts, this.trackNavRouteDevM);
        } else {
            runs = new ArrayList<>(1);
            // The runs here use inclusive end indices, so the whole route is {0, size - 1} and the
            // loop below uses <=. showRoadbookTrack uses exclusive ends instead.
            runs.add(new int[]{0, pts.size() - 1});
        }
        if (runs.isEmpty()) return;

        float w = this.trackNavRouteLineWidth;
        int mainColor = this.trackNavRouteLineColor;
        // The casing is 1.6 wider than the fill, which leaves a 0.8 rim on each side before dpi
        // scaling. Example: width 3.5 gives a casing of 5.1.
        LineStyle casing = buildRoadbookTrackStyle(w + 1.6f, trackNavRouteCasingColor(mainColor));
        LineStyle fill = buildRoadbookTrackStyle(w, mainColor);
        for (int[] run : runs) {
            List<GeoPoint> runPts = new ArrayList<>(run[1] - run[0] + 1);
            for (int i = run[0]; i <= run[1]; i++) {
                double[] ll = pts.get(i);
                if (ll == null || ll.length < 2) continue;
                runPts.add(new GeoPoint(ll[0], ll[1]));
            }
            if (runPts.size() < 2) continue;
            PathLayer casingLayer = new PathLayer(vtmMap, casing);
            casingLayer.setPoints(runPts);
            PathLayer fillLayer = new PathLayer(vtmMap, fill);
            fillLayer.setPoints(runPts);
            vtmMap.layers().add(casingLayer);
            trackNavRouteLayers.add(casingLayer);
            vtmMap.layers().add(fillLayer);
            trackNavRouteLayers.add(fillLayer);
        }
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    private void removeTrackNavRouteLayers() {
        if (trackNavRouteLayers.isEmpty()) return;
        for (PathLayer l : trackNavRouteLayers) {
            try { if (vtmMap != null) vtmMap.layers().remove(l); } catch (Exception ignored) {}
        }
        trackNavRouteLayers.clear();
        if (vtmMap != null) vtmMap.updateMap(true);
    }

    public void updateTrackNavCurveMarker(long curveId, double lat, double lon, float[] curveShape, int curveStyle) {
        // && binds tighter than ||. The method returns when there is no map, or when a marker is
        // already shown for this same curve id. A new id, or no current marker, always rebuilds.
        if (vtmMap == null || trackNavCurveMarkerLayer != null && curveId == this.trackNavCurveMarkerId) return;
        Bitmap icon = CurveIconGenerator.getIconBitmapPx(curveId, curveShape, curveStyle, instructionMarkerSize);
        // With no icon, any marker from the previous curve is removed, so a stale icon never stays
        // at an old position.
        if (icon == null) {
            clearTrackNavCurveMarker();
            return;
        }
        // The old marker is removed before the new layer is built, so at most one curve marker is
        // on the map at a time.
        clearTrackNavCurveMarker();
        MarkerSymbol symbol = new MarkerSymbol(new AndroidBitmap(icon), MarkerSymbol.HotspotPlace.CENTER, true);
        trackNavCurveMarkerLayer = new ItemizedLayer(vtmMap, symbol);
        MarkerItem item = new MarkerItem("track_nav_curve", "", new GeoPoint(lat, lon));
        item.setMarker(symbol);
        trackNavCurveMarkerLayer.addItems(Collections.singletonList(item));
        trackNavCurveMarkerLayer.update();
        vtmMap.layers().add(trackNavCurveMarkerLayer);
        this.trackNavCurveMarkerId = curveId;
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    public void clearTrackNavCurveMarker() {
        if (trackNavCurveMarkerLayer == null) return;
        try { if (vtmMap != null) vtmMap.layers().remove(trackNavCurveMarkerLayer); } catch (Exception ignored) {}
        trackNavCurveMarkerLayer = null;
        // Long.MIN_VALUE marks "no marker". The guard above also needs a non-null layer, so an id
        // that happens to match after a clear still rebuilds.
        trackNavCurveMarkerId = Long.MIN_VALUE;
        if (vtmMap != null) vtmMap.updateMap(true);
    }
    private static final String PREF_SHOW_AWAY_FROM_TRACK = "pref_show_away_from_track";

    // -------------------------------------------------------------------------
    // Away-from-track overlay
    // -------------------------------------------------------------------------

    public void removeAwayFromTrackOverlay() {
        // Each layer is removed only if present, so a call with nothing shown just resets the
        // cached render state.
        if (awayFromTrackBg != null) {
            vtmMap.layers().remove(awayFromTrackBg);
            awayFromTrackBg = null;
        }
        if (awayFromTrackMain != null) {
            vtmMap.layers().remove(awayFromTrackMain);
            awayFromTrackMain = null;
        }
        if (awayFromTrackText != null) {
            vtmMap.layers().remove(awayFromTrackText);
            awayFromTrackText = null;
        }
        // NaN compares unequal to every value, including itself, so any equality test against
        // these fields fails until a new position is stored.
        awayLastUserLat = Double.NaN;
        awayLastUserLon = Double.NaN;
        awayLastSnapLat = Double.NaN;
        awayLastSnapLon = Double.NaN;
        awayLastDistText = null;
        awayLastInvert = false;
    }

    public void setShowAwayFromTrack(boolean show) {
        showAwayFromTrack = show;
        // The field is set before the asynchronous apply(), so readers in this object see the new
        // value immediately.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(pk(PREF_SHOW_AWAY_FROM_TRACK), show).apply();
        // Hiding removes the overlay at once. Showing only sets the flag, and nothing is drawn
        // here.
        if (!show) {
            removeAwayFromTrackOverlay();
        }
    }

    // -------------------------------------------------------------------------
    // Search-result marker
    // -------------------------------------------------------------------------

    public void showSearchMarker(double lat, double lon, String label) {
        // Removing first keeps at most one search marker layer in the map.
        removeSearchMarker();

        // The marker is 32 dp. At dpiScaled 2.625 that gives 84 px after truncation.
        int sizePx = (int) (32f * dpiScaled);
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        // Semi-transparent red fill circle
        paint.setColor(0x40E53935);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        // The bitmap is square, so cx serves as both coordinates. A radius of cx makes the halo
        // touch the bitmap edges.
        float cx = sizePx / 2f;
        canvas.drawCircle(cx, cx, cx, paint);

        // Solid red center dot
        paint.setColor(0xFFE53935);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        canvas.drawCircle(cx, cx, sizePx * 0.25f, paint);

        // White ring around the center dot
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(2f * dpiScaled);
        canvas.drawCircle(cx, cx, sizePx * 0.25f, paint);

        MarkerSymbol symbol = new MarkerSymbol(new AndroidBitmap(bmp), MarkerSymbol.HotspotPlace.CENTER);
        searchMarkerLayer = new ItemizedLayer(vtmMap, symbol);
        // A null label is stored as an empty title.
        searchMarkerLayer.addItem(new MarkerItem(label != null ? label : "", "", new GeoPoint(lat, lon)));
        vtmMap.layers().add(searchMarkerLayer);
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    public void removeSearchMarker() {
        if (searchMarkerLayer != null) {
            vtmMap.layers().remove(searchMarkerLayer);
            searchMarkerLayer = null;
            requestLayerReorder();
            vtmMap.updateMap(true);
        }
    }

    public void showGraphPointMarker(double lat, double lon) {
        if (vtmMap == null) return;
        // Later calls reuse the layer and its bitmap and only swap the single item, so moving the
        // point does not redraw the symbol.
        if (graphPointLayer == null) {
            int markerSizePx = (int) (28f * dpiScaled);
            Bitmap bmp = Bitmap.createBitmap(markerSizePx, markerSizePx, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

            float cx = markerSizePx / 2f;
            float outerRadius = markerSizePx / 2f;
            float innerRadius = markerSizePx * 0.26f;

            // A new Paint fills by default, so the halo and dot need no style call before the ring
            // switches to STROKE.
            paint.setColor(0x55667EEA);
            canvas.drawCircle(cx, cx, outerRadius, paint);

            paint.setColor(0xFF667EEA);
            canvas.drawCircle(cx, cx, innerRadius, paint);

            paint.setColor(0xFFFFFFFF);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(2f * dpiScaled);
            canvas.drawCircle(cx, cx, innerRadius, paint);

            MarkerSymbol symbol = new MarkerSymbol(new AndroidBitmap(bmp), MarkerSymbol.HotspotPlace.CENTER);
            graphPointLayer = new ItemizedLayer(vtmMap, symbol);
            graphPointLayer.addItem(new MarkerItem("", "", new GeoPoint(lat, lon)));
            vtmMap.layers().add(graphPointLayer);
            requestLayerReorder();
        } else {
            graphPointLayer.removeAllItems();
            graphPointLayer.addItem(new MarkerItem("", "", new GeoPoint(lat, lon)));
        }
        vtmMap.updateMap(true);
    }

    public void removeGraphPointMarker() {
        if (graphPointLayer == null) return;
        vtmMap.layers().remove(graphPointLayer);
        graphPointLayer = null;
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    public void showSearchResultPins(List<double[]> points, SearchResultPinTapListener listener) {
        // Removal also clears the previous listener. An empty or null list therefore returns with
        // no pins and no listener.
        removeSearchResultPins();
        if (points == null || points.isEmpty() || vtmMap == null) return;
        searchResultPinTapListener = listener;

        int markerSizePx = (int) (30f * dpiScaled);
        Bitmap bmp = Bitmap.createBitmap(markerSizePx, markerSizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        float cx = markerSizePx / 2f;
        float radius = markerSizePx * 0.28f;

        paint.setColor(0x55000000);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        canvas.drawCircle(cx, cx + (1.2f * dpiScaled), radius, paint);

        paint.setColor(0xFF00B4FF);
        canvas.drawCircle(cx, cx, radius, paint);

        paint.setColor(0xFFFFFFFF);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(2f * dpiScaled);
        canvas.drawCircle(cx, cx, radius, paint);

        MarkerSymbol symbol = new MarkerSymbol(new AndroidBitmap(bmp), MarkerSymbol.HotspotPlace.CENTER);
        searchResultPinsLayer = new ItemizedLayer(vtmMap, symbol);
        searchResultPinsLayer.setOnItemGestureListener(new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
            @Override public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                // The uid is the position in the caller's list, not the layer index, because null
                // or short entries are skipped. For points [A, null, C], C sits at layer index 1
                // but reports 2.
                Object uid = markerUid(item);
                if (searchResultPinTapListener != null && uid instanceof Integer) {
                    searchResultPinTapListener.onSearchResultPinTap((int) uid);
                    return true;
                }
                return false;
            }
            @Override public boolean onItemLongPress(int index, MarkerInterface item) { return false; }
        });

        for (int i = 0; i < points.size(); i++) {
            double[] point = points.get(i);
            // Entries that are null or shorter than two values are skipped. point[0] is latitude
            // and point[1] is longitude.
            if (point == null || point.length < 2) continue;
            searchResultPinsLayer.addItem(new MarkerItem(i, "", "", new GeoPoint(point[0], point[1])));
        }

        vtmMap.layers().add(searchResultPinsLayer);
        // Removing and re-adding the search marker moves it after the pins in the layer list, so
        // it draws above them.
        if (searchMarkerLayer != null) {
            vtmMap.layers().remove(searchMarkerLayer);
            vtmMap.layers().add(searchMarkerLayer);
        }
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    public void removeSearchResultPins() {
        // The listener is cleared even when no layer exists.
        searchResultPinTapListener = null;
        if (searchResultPinsLayer == null) return;
        vtmMap.layers().remove(searchResultPinsLayer);
        searchResultPinsLayer = null;
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    public void showRepairPins(List<double[]> points, RepairPinTapListener listener) {
        removeRepairPins();
        if (points == null || points.isEmpty() || vtmMap == null) return;
        repairPinTapListener = listener;

        // This symbol is only the layer default, since every item gets its own numbered symbol
        // below.
        MarkerSymbol defaultSymbol = buildRepairPinSymbol(1);
        repairPinsLayer = new ItemizedLayer(vtmMap, defaultSymbol);
        repairPinsLayer.setOnItemGestureListener(new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
            @Override public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                Object uid = markerUid(item);
                if (repairPinTapListener != null && uid instanceof Integer) {
                    // The listener receives the zero-based uid, while the pin shows uid + 1. The
                    // third point is drawn as "3" and reports 2 on tap.
                    repairPinTapListener.onRepairPinTap((int) uid);
                    return true;
                }
                return false;
            }
            @Override public boolean onItemLongPress(int index, MarkerInterface item) { return false; }
        });

        for (int i = 0; i < points.size(); i++) {
            double[] point = points.get(i);
            if (point == null || point.length < 2) continue;
            MarkerItem item = new MarkerItem(i, "", "", new GeoPoint(point[0], point[1]));
            // Every pin gets its own bitmap carrying its number. Skipped entries still use up a
            // number, so labels follow positions in the caller's list.
            item.setMarker(buildRepairPinSymbol(i + 1));
            repairPinsLayer.addItem(item);
        }

        vtmMap.layers().add(repairPinsLayer);
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    private MarkerSymbol buildRepairPinSymbol(int number) {
        int sizePx = (int) (34f * dpiScaled);
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        float cx = sizePx / 2f;
        float radius = sizePx * 0.32f;

        // Soft drop shadow under the pin.
        paint.setColor(0x55000000);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        canvas.drawCircle(cx, cx + (1.2f * dpiScaled), radius, paint);

        paint.setColor(0xFFFFB300);
        canvas.drawCircle(cx, cx, radius, paint);

        paint.setColor(0xFFFFFFFF);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(2f * dpiScaled);
        canvas.drawCircle(cx, cx, radius, paint);

        paint.setStyle(android.graphics.Paint.Style.FILL);
        paint.setColor(0xFF1A1A1A);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        // Text size follows the pin radius. At dpiScaled 2, sizePx is 68, the radius 21.76 and the
        // text about 25 px.
        paint.setTextSize(radius * 1.15f);
        paint.setFakeBoldText(true);
        // ascent is negative and descent positive, so their mean is the offset from baseline to
        // glyph centre. With ascent -20 and descent 5, the baseline lands at cx + 7.5 and the
        // digits are vertically centred.
        float baselineY = cx - ((paint.descent() + paint.ascent()) / 2f);
        canvas.drawText(String.valueOf(number), cx, baselineY, paint);

        return new MarkerSymbol(new AndroidBitmap(bmp), MarkerSymbol.HotspotPlace.CENTER);
    }

    public void removeRepairPins() {
        repairPinTapListener = null;
        if (repairPinsLayer == null) return;
        vtmMap.layers().remove(repairPinsLayer);
        repairPinsLayer = null;
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    public void updatePortugalProhibitionMarkers(List<double[]> points) {
        if (portugalProhibitionLayer != null) {
            vtmMap.layers().remove(portugalProhibitionLayer);
            portugalProhibitionLayer = null;
        }

        // An empty or null list leaves the layer removed. The map is still reordered and redrawn
        // so the old markers disappear.
        if (points == null || points.isEmpty() || vtmMap == null) {
            requestLayerReorder();
            vtmMap.updateMap(true);
            return;
        }

        portugalProhibitionLayer = buildNoEntryMarkers(points);
        // A null result means no bitmap could be built, and the layer stays unset.
        if (portugalProhibitionLayer != null) {
            vtmMap.layers().add(portugalProhibitionLayer);
        }

        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    /**
     * Renders Catalunya closure points as red no-entry markers.
     * Mirrors {@link #updatePortugalProhibitionMarkers} but uses its own layer.
     */
    public void updateCatalunyaClosureMarkers(List<double[]> points) {
        if (catalunyaClosureLayer != null) {
            vtmMap.layers().remove(catalunyaClosureLayer);
            catalunyaClosureLayer = null;
        }

        if (points == null || points.isEmpty() || vtmMap == null) {
            requestLayerReorder();
            vtmMap.updateMap(true);
            return;
        }

        catalunyaClosureLayer = buildNoEntryMarkers(points);
        if (catalunyaClosureLayer != null) {
            vtmMap.layers().add(catalunyaClosureLayer);
        }

        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    private ItemizedLayer buildNoEntryMarkers(List<double[]> points) {
        int sizePx = (int) (34f * dpiScaled);
        // Bitmap.createBitmap throws for a zero width. That happens once dpiScaled drops below
        // 1/34, so the method returns null instead.
        if (sizePx < 1) return null;
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        float cx = sizePx / 2f;
        float cy = sizePx / 2f;
        // A radius of 0.42 of 34 dp is 14.28 dp. With the 1.5 dp shadow offset, that reaches 15.78
        // dp and stays within the 17 dp half-size.
        float radius = sizePx * 0.42f;

        paint.setColor(0x55000000);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        canvas.drawCircle(cx, cy + (1.5f * dpiScaled), radius, paint);

        paint.setColor(0xFFD2352A);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setColor(0xFFFFFFFF);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(2.2f * dpiScaled);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setStyle(android.graphics.Paint.Style.FILL);
        // The corner radius is half the bar height, so the ends are fully round. At sizePx 68 the
        // bar is 31.28 by 10.2 px with 5.1 px corners.
        float barWidth = sizePx * 0.46f;
        float barHeight = sizePx * 0.15f;
        canvas.drawRoundRect(
            cx - (barWidth / 2f),
            cy - (barHeight / 2f),
            cx + (barWidth / 2f),
            cy + (barHeight / 2f),
            barHeight / 2f,
            barHeight / 2f,
            paint
        );

        MarkerSymbol symbol = new MarkerSymbol(new AndroidBitmap(bmp), MarkerSymbol.HotspotPlace.CENTER);
        ItemizedLayer layer = new ItemizedLayer(vtmMap, symbol);
        for (double[] point : points) {
            if (point == null || point.length < 2) continue;
            layer.addItem(new MarkerItem("", "", new GeoPoint(point[0], point[1])));
        }
        return layer;
    }

    public void setPortugalIncidentTapListener(PortugalIncidentTapListener listener) {
        portugalIncidentTapListener = listener;
    }

    public void updatePortugalIncidentMarkers(List<double[]> points, List<String> labels) {
        if (vtmMap == null) return;
        // An empty or null list drops the layer entirely. The next non-empty call builds a fresh
        // one with a new gesture listener.
        if (points == null || points.isEmpty()) {
            if (portugalIncidentLayer != null) {
                vtmMap.layers().remove(portugalIncidentLayer);
                portugalIncidentLayer = null;
                vtmMap.updateMap(true);
            }
            return;
        }

        final MarkerSymbol incidentSymbol = getRouteAlertSymbol("fire");
        // The layer and its gesture listener are created once and then reused. The tap handler
        // reads the listener field at tap time, so a listener set later still takes effect.
        boolean justCreated = (portugalIncidentLayer == null);
        if (justCreated) {
            portugalIncidentLayer = new ItemizedLayer(vtmMap, incidentSymbol);
            portugalIncidentLayer.setOnItemGestureListener(new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                    Object uid = markerUid(item);
                    // The uid is the label passed as the first MarkerItem argument. A marker whose
                    // label is null fails the instanceof check, so its tap is not consumed.
                    if (portugalIncidentTapListener != null && uid instanceof String) {
                        portugalIncidentTapListener.onIncidentTap((String) uid);
                        return true;
                    }
                    return false;
                }
                @Override public boolean onItemLongPress(int index, MarkerInterface item) { return false; }
            });
        }

        List<MarkerInterface> items = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            double[] point = points.get(i);
            if (point == null || point.length < 2) continue;
            // If labels is null or shorter than points, the extra markers get a null uid and
            // cannot be tapped.
            String title = (labels != null && i < labels.size()) ? labels.get(i) : null;
            MarkerItem item = new MarkerItem(title, "", "", new GeoPoint(point[0], point[1]));
            item.setMarker(incidentSymbol);
            items.add(item);
        }
        // The new items are built before the old ones are cleared, so the layer is emptied and
        // refilled in consecutive calls.
        portugalIncidentLayer.removeAllItems();
        portugalIncidentLayer.addItems(items);
        portugalIncidentLayer.update();
        // The layer is added to the map only when it is new, so repeated updates never put it in
        // the layer list twice.
        if (justCreated) {
            vtmMap.layers().add(portugalIncidentLayer);
            requestLayerReorder();
        }
        vtmMap.updateMap(true);
    }

    // -------------------------------------------------------------------------
    // NSW fire-incident markers — tappable
    // -------------------------------------------------------------------------

    public void setNswIncidentTapListener(NswIncidentTapListener l) {
        nswIncidentTapListener = l;
    }

    public void updateNswIncidentMarkers(List<double[]> points, List<String> descriptions) {
        if (vtmMap == null) return;
        if (points == null || points.isEmpty()) {
            if (nswIncidentLayer != null) {
                vtmMap.layers().remove(nswIncidentLayer);
                nswIncidentLayer = null;
                vtmMap.updateMap(true);
            }
            return;
        }
        final MarkerSymbol incidentSymbol = getRouteAlertSymbol("fire");
        boolean justCreated = (nswIncidentLayer == null);
        if (justCreated) {
            nswIncidentLayer = new ItemizedLayer(vtmMap, incidentSymbol);
            nswIncidentLayer.setOnItemGestureListener(new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                    Object uid = markerUid(item);
                    if (nswIncidentTapListener != null && uid instanceof String) {
                        nswIncidentTapListener.onIncidentTap((String) uid);
                        return true;
                    }
                    return false;
                }
                @Override public boolean onItemLongPress(int index, MarkerInterface item) { return false; }
            });
        }
        List<MarkerInterface> items = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            double[] point = points.get(i);
            if (point == null || point.length < 2) continue;
            String desc = (descriptions != null && i < descriptions.size()) ? descriptions.get(i) : null;
            MarkerItem item = new MarkerItem(desc, "", "", new GeoPoint(point[0], point[1]));
            item.setMarker(incidentSymbol);
            items.add(item);
        }
        nswIncidentLayer.removeAllItems();
        nswIncidentLayer.addItems(items);
        nswIncidentLayer.update();
        if (justCreated) {
            vtmMap.layers().add(nswIncidentLayer);
            requestLayerReorder();
        }
        vtmMap.updateMap(true);
    }

    // -------------------------------------------------------------------------
    // VIC fire-incident markers
    // -------------------------------------------------------------------------

    public void setVicIncidentTapListener(VicIncidentTapListener l) {
        vicIncidentTapListener = l;
    }

    public void updateVicIncidentMarkers(List<double[]> positions, List<String> eventIds) {
        if (vtmMap == null) return;

        // An empty or null list removes the layer entirely. The next non-empty call recreates it
        // with its listener.
        if (positions == null || positions.isEmpty()) {
            if (vicIncidentLayer != null) {
                vtmMap.layers().remove(vicIncidentLayer);
                vicIncidentLayer = null;
                vtmMap.updateMap(true);
            }
            return;
        }

        MarkerSymbol marker = getRouteAlertSymbol("fire");
        // The gesture listener is attached only when the layer is created. Later calls just swap
        // items.
        boolean first = vicIncidentLayer == null;
        if (first) {
            vicIncidentLayer = new ItemizedLayer(vtmMap, marker);
            vicIncidentLayer.setOnItemGestureListener(new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override
                public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                    Object id = markerUid(item);
                    if (vicIncidentTapListener != null && id instanceof String) {
                        vicIncidentTapListener.onIncidentTap((String) id);
                        return true;
                    }
                    return false;
                }
                @Override public boolean onItemLongPress(int index, MarkerInterface item) {
                    return false;
                }
            });
        }

        List<MarkerInterface> items = new ArrayList<>();
        for (int i = 0; i < positions.size(); i++) {
            double[] pos = positions.get(i);
            // Entries shorter than two values are skipped. Index 0 is latitude and index 1 is
            // longitude.
            if (pos == null || pos.length < 2) continue;
            // A missing id leaves the uid null, and a tap on that marker is then not handled
            // (returns false).
            String uid = (eventIds != null && i < eventIds.size()) ? eventIds.get(i) : null;
            MarkerItem item = new MarkerItem(uid, "", "", new GeoPoint(pos[0], pos[1]));
            item.setMarker(marker);
            items.add(item);
        }

        // Items are replaced in place. If every position was skipped, the layer stays on the map
        // with no markers.
        vicIncidentLayer.removeAllItems();
        vicIncidentLayer.addItems(items);
        vicIncidentLayer.update();

        // The layer is added and reordered only when it is new. Updates to an existing layer keep
        // its place in the stack.
        if (first) {
            vtmMap.layers().add(vicIncidentLayer);
            requestLayerReorder();
        }
        vtmMap.updateMap(true);
    }

    public void setCatalunyaIncidentTapListener(CatalunyaIncidentTapListener listener) {
        this.catalunyaIncidentTapListener = listener;
    }

    public void updateCatalunyaIncidentMarkers(List<double[]> positions, List<String> incidentIds) {
        if (vtmMap == null) return;

        // An empty or null list drops this layer. As with the VIC layer, ids that are absent leave
        // taps unhandled.
        if (positions == null || positions.isEmpty()) {
            if (catalunyaIncidentLayer != null) {
                vtmMap.layers().remove(catalunyaIncidentLayer);
                catalunyaIncidentLayer = null;
                vtmMap.updateMap(true);
            }
            return;
        }

        MarkerSymbol marker = getRouteAlertSymbol("fire");
        boolean first = catalunyaIncidentLayer == null;
        if (first) {
            catalunyaIncidentLayer = new ItemizedLayer(vtmMap, marker);
            catalunyaIncidentLayer.setOnItemGestureListener(new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override
                public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                    Object id = markerUid(item);
                    if (catalunyaIncidentTapListener != null && id instanceof String) {
                        catalunyaIncidentTapListener.onIncidentTap((String) id);
                        return true;
                    }
                    return false;
                }
                @Override public boolean onItemLongPress(int index, MarkerInterface item) {
                    return false;
                }
            });
        }

        List<MarkerInterface> items = new ArrayList<>();
        for (int i = 0; i < positions.size(); i++) {
            double[] pos = positions.get(i);
            if (pos == null || pos.length < 2) continue;
            String id = (incidentIds != null && i < incidentIds.size()) ? incidentIds.get(i) : null;
            MarkerItem item = new MarkerItem(id, "", "", new GeoPoint(pos[0], pos[1]));
            item.setMarker(marker);
            items.add(item);
        }

        catalunyaIncidentLayer.removeAllItems();
        catalunyaIncidentLayer.addItems(items);
        catalunyaIncidentLayer.update();

        if (first) {
            vtmMap.layers().add(catalunyaIncidentLayer);
            requestLayerReorder();
        }
        vtmMap.updateMap(true);
    }

    // ===================== Tapped-point pin =====================

    /**
     * Show a pin at a tapped map location.
     */
    public void showTappedPointPin(double lat, double lon) {
        // Clears any earlier pin first, so at most one tapped-point pin exists.
        removeTappedPointPin();
        if (vtmMap == null) return;
        int dp = 28;
        // For example, dpiScaled 2 gives 56px. The halo radius is 28, the white ring 16.8 and the
        // blue dot about 12.3.
        int size = (int) (dpiScaled * dp);
        // On a scale that rounds below one pixel, no pin is shown, and the old one has already
        // been removed.
        if (size < 1) return;

        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(size, size,
                android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        float center = size / 2f;
        float radius = size / 2f;

        // Translucent halo, white ring, blue dot
        paint.setColor(0x3300B4FF); // semi-transparent blue
        paint.setStyle(android.graphics.Paint.Style.FILL);
        canvas.drawCircle(center, center, radius, paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(center, center, radius * 0.6f, paint);
        paint.setColor(0xFF00B4FF);
        canvas.drawCircle(center, center, radius * 0.44f, paint);

        org.oscim.android.canvas.AndroidBitmap androidBmp = new org.oscim.android.canvas.AndroidBitmap(bmp);
        MarkerSymbol symbol = new MarkerSymbol(androidBmp, MarkerSymbol.HotspotPlace.CENTER);
        tappedPointPinLayer = new ItemizedLayer(vtmMap, symbol);
        tappedPointPinLayer.addItem(new MarkerItem("", "", new GeoPoint(lat, lon)));
        vtmMap.layers().add(tappedPointPinLayer);
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    /**
     * Remove the tapped-point pin from the map.
     */
    public void removeTappedPointPin() {
        if (tappedPointPinLayer != null && vtmMap != null) {
            vtmMap.layers().remove(tappedPointPinLayer);
            tappedPointPinLayer = null;
            requestLayerReorder();
            vtmMap.updateMap(true);
        }
    }

    public void showQuickSavePin(double lat, double lon, String category) {
        // The previous pin is removed first. If the bitmap below comes back null, no pin remains
        // afterwards.
        if (quickSavePinLayer != null) {
            vtmMap.layers().remove(quickSavePinLayer);
            quickSavePinLayer = null;
        }
        // A null category falls back to "Other".
        android.graphics.Bitmap bmp = PoiStyles.createIcon(context, category != null ? category : "Other", 40, dpiScaled);
        if (bmp == null) return;
        org.oscim.android.canvas.AndroidBitmap androidBmp = new org.oscim.android.canvas.AndroidBitmap(bmp);
        MarkerSymbol symbol = new MarkerSymbol(androidBmp, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
        quickSavePinLayer = new ItemizedLayer(vtmMap, symbol);
        quickSavePinLayer.addItem(new MarkerItem("", "", new GeoPoint(lat, lon)));
        vtmMap.layers().add(quickSavePinLayer);
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    public void updateQuickSavePinPosition(double lat, double lon) {
        // Only moves an existing pin. Without a prior showQuickSavePin this does nothing.
        if (quickSavePinLayer == null) return;
        quickSavePinLayer.removeAllItems();
        quickSavePinLayer.addItem(new MarkerItem("", "", new GeoPoint(lat, lon)));
        vtmMap.updateMap(true);
    }

    public void removeQuickSavePin() {
        if (quickSavePinLayer != null) {
            vtmMap.layers().remove(quickSavePinLayer);
            quickSavePinLayer = null;
            requestLayerReorder();
            vtmMap.updateMap(true);
        }
    }

    public void showDiscoverPreviewPin(double lat, double lon, String category) {
        // Replaces any earlier preview pin. A null bitmap leaves no preview pin shown.
        if (discoverPreviewPinLayer != null) {
            vtmMap.layers().remove(discoverPreviewPinLayer);
            discoverPreviewPinLayer = null;
        }
        android.graphics.Bitmap bmp = PoiStyles.createIcon(context, category != null ? category : "Other", 40, dpiScaled);
        if (bmp == null) return;
        org.oscim.android.canvas.AndroidBitmap androidBmp = new org.oscim.android.canvas.AndroidBitmap(bmp);
        MarkerSymbol symbol = new MarkerSymbol(androidBmp, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
        discoverPreviewPinLayer = new ItemizedLayer(vtmMap, symbol);
        discoverPreviewPinLayer.addItem(new MarkerItem("", "", new GeoPoint(lat, lon)));
        vtmMap.layers().add(discoverPreviewPinLayer);
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    public void removeDiscoverPreviewPin() {
        if (discoverPreviewPinLayer != null) {
            vtmMap.layers().remove(discoverPreviewPinLayer);
            discoverPreviewPinLayer = null;
            requestLayerReorder();
            vtmMap.updateMap(true);
        }
    }

    // ===================== Helpers =====================

    private Style buildCasingStyle(float lineWidth) {
        return buildCasingStyle(lineWidth, Color.BLACK);
    }

    private Style buildCasingStyle(float lineWidth, int colorArgb) {
        // The casing is 1.6 wider than the colored line, so it shows as an outline. For example,
        // width 4 at dpiScaled 2 gives 11.2px against 8px, which is 1.6px per side. The casing
        // color also gets the line opacity.
        return Style.builder()
                .strokeWidth((lineWidth + 1.6f) * dpiScaled)
                .strokeColor(applyOpacity(colorArgb))
                .fixed(true)
                .generalization(1)
                .cap(org.oscim.backend.canvas.Paint.Cap.ROUND)
                .build();
    }

    private Style buildColorStyle(int colorArgb, float lineWidth) {
        return Style.builder()
                .strokeWidth(lineWidth * dpiScaled)
                .strokeColor(applyOpacity(colorArgb))
                .fixed(true)
                .generalization(1)
                .cap(org.oscim.backend.canvas.Paint.Cap.ROUND)
                .build();
    }

    /**
     * Apply the user-configured line opacity to a color.
     * When opacity < 100, the alpha channel is replaced by that percentage of full opacity.
     */
    private int applyOpacity(int colorArgb) {
        if (lineOpacity >= 100) return colorArgb;
        // With opacity 50, alpha becomes (int)(50*255/100.0) = 127 (0x7F). The color's own alpha
        // is discarded. At 100 or above, the color is returned untouched, including its alpha.
        int newAlpha = (int)(lineOpacity * 255 / 100.0);
        return (newAlpha << 24) | (colorArgb & 0x00FFFFFF);
    }

    private TextureItem getChevronTexture() {
        if (chevronTextureLoaded) return chevronTexture;
        // Set before the load attempt, so a failed load is never retried and null stays cached.
        // Callers fall back to the untextured style.
        chevronTextureLoaded = true;
        try {
            chevronTexture = new TextureItem(
                    CanvasAdapter.getBitmapAsset("", "chevron_white.png"));
        } catch (Exception e) {
            Log.w("GpxMapLayers", "Failed to load chevron_white.png: " + e.getMessage());
            chevronTexture = null;
        }
        return chevronTexture;
    }

    /**
     * Vector style for the arrow direction layer.
     * Uses the chevron texture when it is available.
     */
    private Style buildArrowVectorStyle() {
        TextureItem tex = getChevronTexture();
        float scale = arrowSizePercent / 100f;
        // For example, dpiScaled 2 at 100% gives a margin of 480. The vector style stipples at 60%
        // of it (288), while the PathLayer variant uses the full 480.
        float stippleMargin = 240f * dpiScaled * scale;
        float stippleWidth = 1.0f;
        float lineWidth = 12f * dpiScaled * scale;

        Style.Builder builder = Style.builder()
                .stippleColor(Color.WHITE)
                .stipple((int) (stippleMargin * 0.6f))
                .stippleWidth(stippleWidth);

        // Both branches set the same stroke and differ only in the texture.
        if (tex != null) {
            builder.strokeWidth(lineWidth)
                    .strokeColor(Color.BLACK)
                    .fixed(true)
                    .texture(tex)
                    .randomOffset(false);
        } else {
            builder.strokeWidth(lineWidth)
                    .strokeColor(Color.BLACK)
                    .fixed(true)
                    .randomOffset(false);
        }
        return builder.build();
    }

    /**
     * PathLayer for the arrow direction layer.
     * Uses chevron texture if available, falls back to the plain stipple pattern.
     */
    private org.oscim.layers.PathLayer createArrowLayer() {
        TextureItem tex = getChevronTexture();
        float scale = arrowSizePercent / 100f;
        float stippleMargin = 240f * dpiScaled * scale;
        float lineWidth = 12f * dpiScaled * scale;

        LineStyle.LineBuilder<?> builder = LineStyle.builder()
                .stippleColor(Color.WHITE)
                .stipple((int) stippleMargin)
                .strokeWidth(lineWidth)
                .fixed(true);

        if (tex != null) {
            builder.texture(tex).randomOffset(false);
        } else {
            builder.randomOffset(false);
        }
        return new org.oscim.layers.PathLayer(vtmMap, builder.build());
    }

    /**
     * Solid-color style for slope heatmap item groups (no stipple).
     * Cached per color to avoid re-allocation on every style rebuild.
     */
    private Style buildSlopeSegmentStyle(int colorArgb, float lineWidth) {
        // The cache key is color only, so it is flushed whenever the width changes. dpiScaled is
        // final and needs no key. These styles skip applyOpacity.
        if (lineWidth != slopeStyleCacheWidth) {
            slopeStyleCache.clear();
            slopeStyleCacheWidth = lineWidth;
        }
        Style cached = slopeStyleCache.get(colorArgb);
        if (cached != null) return cached;

        Style style = Style.builder()
                .strokeWidth(lineWidth * 1.0f * dpiScaled)
                .strokeColor(colorArgb)
                .fixed(true)
                .generalization(1)
                .cap(org.oscim.backend.canvas.Paint.Cap.ROUND)
                .build();
        slopeStyleCache.put(colorArgb, style);
        return style;
    }

    /**
     * Colored dash style for the dash overlay.
     * Uses the opaque route color or a contrast-adapted color; the stipple pattern creates the dash effect.
     */
    private Style buildColoredDashStyle(float baseLineWidth, int colorArgb, int trackColor, boolean useRouteColor) {
        // The route color is forced fully opaque here, so the line opacity setting never affects
        // these dashes.
        int strokeColor = useRouteColor ? (colorArgb & 0x00FFFFFF) | 0xFF000000
                : adaptDashColor(colorArgb, trackColor);
        // Dash widths scale from the base width: 0.65 for colored dashes and 0.95 for the white
        // caution dashes. Both use a period of 24 with half the period drawn.
        float w = baseLineWidth * 0.65f * dpiScaled;
        int stipplePeriod = 24;
        float stippleFg = 0.5f;
        return Style.builder()
                .strokeWidth(w)
                .strokeColor(strokeColor)
                .stipple(stipplePeriod)
                .stippleColor(Color.TRANSPARENT)
                .stippleWidth(stippleFg)
                .fixed(true)
                .generalization(1)
                .randomOffset(false)
                .cap(org.oscim.backend.canvas.Paint.Cap.BUTT)
                .build();
    }

    /**
     * Caution line style — white dashes with transparent gaps over the colored track.
     */
    private Style buildDashOutlineStyle(float baseLineWidth) {
        // Gap color is transparent so the map background shows through.
        int dashColor = 0xFFFFFFFF;
        int gapColor = Color.TRANSPARENT;
        float w = baseLineWidth * 0.95f * dpiScaled;
        int stipplePeriod = 24;
        float stippleFg = 0.5f;
        return Style.builder()
                .strokeWidth(w)
                .strokeColor(dashColor)
                .stipple(stipplePeriod)
                .stippleColor(gapColor)
                .stippleWidth(stippleFg)
                .fixed(true)
                .generalization(1)
                .randomOffset(false)
                .cap(org.oscim.backend.canvas.Paint.Cap.BUTT)
                .build();
    }

    /**
     * Adapt route color dashes for contrast against the track color.
     * Light tracks → darken the dash color. Dark tracks → lighten it.
     */
    private static int adaptDashColor(int routeColor, int trackColor) {
        boolean trackLight = isLightTrackColor(trackColor);
        int r = (routeColor >> 16) & 0xFF;
        int g = (routeColor >> 8) & 0xFF;
        int b = routeColor & 0xFF;
        int a = (routeColor >> 24) & 0xFF;
        // A fully transparent route color is treated as opaque, so the dash never disappears.
        if (a == 0) a = 255;

        if (trackLight) {
            // Light track → darken dashes by 30%
            r = (int)(r * 0.7f);
            g = (int)(g * 0.7f);
            b = (int)(b * 0.7f);
        } else {
            // Dark track → lighten dashes by 40%
            r = r + (int)((255 - r) * 0.4f);
            g = g + (int)((255 - g) * 0.4f);
            b = b + (int)((255 - b) * 0.4f);
        }
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    // ===================== Tap handlers =====================

    public void setGpxLineTapListener(GpxLineTapListener listener) {
        this.gpxLineTapListener = listener;
    }

    public Layer getLineTapLayer() {
        return lineTapLayer;
    }

    private boolean handleLineTap(float x, float y) {
        // When measure or capture mode is active, only the measure line is hit-tested.
        if (measureTapListener != null || lineTapCapture != null) {
            TappedLinePoint point = findTappedPointOnMeasureLine(x, y, DisplayUtils.getScaledPx(26));
            if (point != null) {
                if (lineTapCapture != null) {
                    return lineTapCapture.onCapturedLineTap(point);
                }
                measureTapListener.onMeasureLineTap(point);
                return true;
            }
            // A miss is either swallowed or passed on to the map's other gesture handling,
            // depending on this flag.
            return measureTapSwallowsMisses;
        }
        if (gpxLineTapListener == null) return false;

        // Priority 1: waypoint markers (let ItemizedLayer handle them first).
        if (tapHitsWaypointMarker(x, y)) {
            // Returning false leaves the tap unconsumed so the marker layer can handle it. The
            // same applies to the next two checks.
            return false;
        }

        // Priority 2: rider report markers
        if (tapHitsRiderReport(x, y)) {
            return false;
        }

        // Priority 3: last-position pin
        if (tapHitsLastPositionPin(x, y)) {
            return false;
        }

        // Track lines use a 20dp tolerance, narrower than the 26dp used for the measure line.
        float thresholdPx = DisplayUtils.getScaledPx(20);

        // Priority 4: group drawings
        if (tapHitsGroupDrawingMarker(x, y)) return false;
        if (groupDrawingTapListener != null) {
            GroupDrawingHitTest.Hit dhit = groupDrawingHit(x, y, false, false);
            if (dhit != null) {
                // any map marker present? give it priority
                if (tapHitsAnyMarkerItem(x, y)) return false;
                if (groupDrawingTapListener.onGroupDrawingTapped(dhit.drawing(), false)) return true;
            }
        }

        // Priority 5: route/line tap
        TappedLinePoint tappedLinePoint = findTappedLinePoint(x, y, thresholdPx);

        if (tappedLinePoint == null) return false;

        return gpxLineTapListener.onTrackRouteLineTapped(tappedLinePoint);
    }

    private boolean tapHitsWaypointMarker(float x, float y) {
        if (vtmMap == null || waypointMarkerLayerByFile.isEmpty()) return false;

        // The tap is shifted to centre-relative coordinates so it lies in the same frame as the
        // marker points from toScreenPoint. isInside then gets the tap's offset from each marker's
        // hotspot.
        float mapCX = vtmMap.getWidth() / 2f;
        float mapCY = vtmMap.getHeight() / 2f;
        float relX = x - mapCX;
        float relY = y - mapCY;

        Point pt = new Point();
        for (Layer layer : waypointMarkerLayerByFile.values()) {
            // Hidden or non-itemized waypoint layers never block a line tap.
            if (!(layer instanceof ItemizedLayer) || !layer.isEnabled()) continue;

            ItemizedLayer markerLayer = (ItemizedLayer) layer;
            // Iterates while holding the layer's monitor, so code that edits items under the same
            // lock cannot change the list mid-loop.
            synchronized (markerLayer) {
                var items = markerLayer.getItemList();
                for (MarkerInterface item : items) {
                    MarkerSymbol symbol = item.getMarker();
                    if (symbol == null) continue;
                    if (item.getPoint() == null) continue;

                    vtmMap.viewport().toScreenPoint(item.getPoint(), pt);
                    if (symbol.isInside(
                            (float) (relX - pt.x),
                            (float) (relY - pt.y))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public void setRiderReportTapListener(RiderReportTapListener listener) {
        this.riderReportTapListener = listener;
    }

    public void setRiderReportMarkers(List<RiderReport> reports) {
        if (vtmMap == null) return;

        // Skip if data hasn't changed
        StringBuilder sig = new StringBuilder();
        if (reports != null) {
            for (RiderReport r : reports) {
                sig.append(r.id).append(':').append(r.conf).append(':').append(r.sub).append(';');
            }
        }
        String newSig = sig.toString();
        // Skips the rebuild only when the data is unchanged and the layer's presence already
        // matches it: a layer must exist for a non-empty signature and must not exist for an empty
        // one. Only id, conf and sub feed the signature, so a change in any other field alone does
        // not redraw the markers.
        if (newSig.equals(riderReportSignature) && (riderReportLayer != null) == !newSig.isEmpty()) {
            return;
        }
        riderReportSignature = newSig;

        if (riderReportLayer != null) {
            vtmMap.layers().remove(riderReportLayer);
            riderReportLayer = null;
        }

        // The tap handler resolves taps by index into this copy. Items are built from it in the
        // same order with nothing skipped, so marker index i always maps to report i, even if the
        // caller later mutates its own list.
        this.riderReportList = reports != null ? new ArrayList<>(reports) : new ArrayList<>();
        if (riderReportList.isEmpty()) {
            requestLayerReorder();
            vtmMap.updateMap(true);
            return;
        }

        int dp = DisplayUtils.getScaledPx(30);
        MarkerSymbol defaultSymbol = null;
        List<MarkerInterface> mItems = new ArrayList<>(riderReportList.size());
        for (RiderReport r : riderReportList) {
            boolean unconfirmed = "unconfirmed".equals(r.conf);
            android.graphics.Bitmap bmp = RiderReportIcons.badge(r.type, r.sub, dp, unconfirmed);
            org.oscim.android.canvas.AndroidBitmap aBmp = new org.oscim.android.canvas.AndroidBitmap(bmp);
            MarkerSymbol sym = new MarkerSymbol(aBmp, MarkerSymbol.HotspotPlace.CENTER, true);
            // The first report's badge becomes the layer default. Every item still carries its own
            // symbol.
            if (defaultSymbol == null) defaultSymbol = sym;

            MarkerItem mi = new MarkerItem(r.id, "", "", new GeoPoint(r.lat, r.lon));
            mi.setMarker(sym);
            mItems.add(mi);
        }

        riderReportLayer = new AtlasItemizedLayer(vtmMap, mItems, defaultSymbol,
                new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                    @Override
                    public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                        if (riderReportTapListener != null && index >= 0 && index < riderReportList.size()) {
                            riderReportTapListener.onRiderReportTap(riderReportList.get(index));
                        }
                        // A single tap always counts as consumed, even when no listener is set or
                        // the index is out of range.
                        return true;
                    }
                    @Override public boolean onItemLongPress(int index, MarkerInterface item) { return false; }
                });

        vtmMap.layers().add(riderReportLayer);
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    /**
     * This holds the result of one polyline scan: the nearest segment's end indices, the clamped
     * fraction t along it, and the squared pixel distance. The distance is Double.MAX_VALUE when
     * no segment was measured.
     */
    private static final class SegProj {
        int aIdx, bIdx;
        double t;
        double distSq;
    }

    private boolean tapHitsLastPositionPin(float tapX, float tapY) {
        org.oscim.map.Map map = vtmMap;
        ItemizedLayer layer = lastPositionMarkerLayer;
        if (map == null || layer == null || !layer.isEnabled()) {
            return false;
        }
        float cx = map.getWidth() / 2f;
        float cy = map.getHeight() / 2f;
        // Viewport screen points are relative to the map center, so the tap is shifted the same
        // way. isInside then takes the tap offset from the marker's own point.
        float xTap = tapX - cx;
        float yTap = tapY - cy;
        Point p = new Point();
        boolean[] hit = { false };
        // The layer's monitor is held while iterating, so item-list edits made under the same lock
        // cannot interleave with the scan.
        synchronized (layer) {
            for (MarkerInterface item : layer.getItemList()) {
                MarkerSymbol sym = item.getMarker();
                if (sym == null || item.getPoint() == null) continue;
                map.viewport().toScreenPoint(item.getPoint(), p);
                float mx = (float) (xTap - p.x);
                float my = (float) (yTap - p.y);
                if (sym.isInside(mx, my)) {
                    hit[0] = true;
                    break;
                }
            }
        }
        return hit[0];
    }

    private boolean tapHitsRiderReport(float tapX, float tapY) {
        org.oscim.map.Map map = vtmMap;
        AtlasItemizedLayer layer = riderReportLayer;
        if (map == null || layer == null || !layer.isEnabled()) {
            return false;
        }
        float cx = map.getWidth() / 2f;
        float cy = map.getHeight() / 2f;
        float xTap = tapX - cx;
        float yTap = tapY - cy;
        Point p = new Point();
        boolean[] hit = { false };
        synchronized (layer) {
            for (MarkerInterface item : layer.getItemList()) {
                MarkerSymbol sym = item.getMarker();
                if (sym == null || item.getPoint() == null) continue;
                map.viewport().toScreenPoint(item.getPoint(), p);
                float mx = (float) (xTap - p.x);
                float my = (float) (yTap - p.y);
                if (sym.isInside(mx, my)) {
                    hit[0] = true;
                    break;
                }
            }
        }
        return hit[0];
    }

    /**
     * Arms a tap listener on the GPX line identified by (fileId, isTrack, index).
     * Call again to re-arm (the previous arming is replaced).
     */
    public void armMeasureLineTap(String fileId, boolean isTrack, int index,
                                  MeasureLineTapListener listener) {
        this.measureTapFileId = fileId;
        this.measureTapIsTrack = isTrack;
        this.measureTapIndex = index;
        this.measureTapListener = listener;
        // Only one listener is active at a time. Arming measure mode clears any line-tap capture.
        this.lineTapCapture = null;
        // In measure mode, taps that miss the line are swallowed. armLineTapCapture turns this
        // off, and disarm restores it as the default.
        this.measureTapSwallowsMisses = true;
    }

    /**
     * Arms line tap capture, replacing any measure-line listener. Misses are not swallowed.
     *
     * @param currentFileId     file the caller considers "currently selected" (may be null).
     * @param currentIsTrack    whether the caller's current selection is a track.
     * @param currentIndex      index of the caller's current selection.
     * @param listener          invoked for captured taps.
     */
    public void armLineTapCapture(String currentFileId, boolean currentIsTrack,
                                  int currentIndex, LineTapCapture listener) {
        this.measureTapFileId = currentFileId;
        this.measureTapIsTrack = currentIsTrack;
        this.measureTapIndex = currentIndex;
        // Clearing the measure listener here keeps the two tap modes exclusive.
        this.measureTapListener = null;
        this.lineTapCapture = listener;
        this.measureTapSwallowsMisses = false;
    }

    /** Disarms the measure line tap listeners. */
    public void disarmMeasureLineTap() {
        this.measureTapFileId = null;
        this.measureTapListener = null;
        this.lineTapCapture = null;
        this.measureTapSwallowsMisses = true;
    }

    /**
     * Only the single armed track or route is tested, with tracks searched across all their
     * segments. This returns null when nothing is armed, the index is out of range, or no segment
     * lies within tolerance.
     */
    private TappedLinePoint findTappedPointOnMeasureLine(float tapScreenX, float tapScreenY, float tolerancePx) {
        org.oscim.map.Map map = vtmMap;
        if (map == null || measureTapFileId == null) return null;
        GpxFile file = mountedFilesById.get(measureTapFileId);
        if (file == null) return null;

        int w = map.getWidth();
        int h = map.getHeight();
        if (w <= 0 || h <= 0) return null;

        Point screen = new Point();
        SegProj sp = new SegProj();
        List<GpxPoint> bestPoints = null;
        int bestA = -1, bestB = -1;
        double bestT = 0;

        double[] bbox = tapGeoToleranceBox(tapScreenX, tapScreenY, tolerancePx);
        double tolPx = tolerancePx;
        double earlySq = tolPx * tolPx;
        // Seeding the best distance with the tolerance squared means a line counts only when it is
        // strictly closer than the tolerance. For example, 12 px gives 144.
        double bestDistSq = earlySq;

        if (measureTapIsTrack) {
            List<GpxTrack> tracks = file.getTracks();
            if (tracks == null || measureTapIndex < 0 || measureTapIndex >= tracks.size()) return null;
            GpxTrack track = tracks.get(measureTapIndex);
            if (track == null) return null;
            List<List<GpxPoint>> segments = track.getSegments();
            if (segments == null) return null;
            int bestSegIdx = -1;
            for (int s = 0; s < segments.size(); s++) {
                List<GpxPoint> segPts = segments.get(s);
                minScreenDistSqToPolyline(segPts, tapScreenX, tapScreenY, w, h, screen, sp, bbox);
                if (sp.distSq < bestDistSq) {
                    bestDistSq = sp.distSq;
                    bestPoints = segPts;
                    bestSegIdx = s;
                    bestA = sp.aIdx;
                    bestB = sp.bIdx;
                    bestT = sp.t;
                }
            }
            if (bestPoints == null) return null;
            return buildTappedLinePoint(file, true, measureTapIndex, bestPoints, track, bestSegIdx,
                    bestA, bestB, bestT);
        } else {
            List<GpxRoute> routes = file.getRoutes();
            if (routes == null || measureTapIndex < 0 || measureTapIndex >= routes.size()) return null;
            GpxRoute route = routes.get(measureTapIndex);
            if (route == null) return null;
            // A route is measured along its calculated geometry when one exists, otherwise along
            // its raw points. findTappedLinePoint makes the same choice.
            bestPoints = route.hasCalculatedRoute() ? route.getCalculatedPoints() : route.getPoints();
            minScreenDistSqToPolyline(bestPoints, tapScreenX, tapScreenY, w, h, screen, sp, bbox);
            // The route branch tests the tolerance directly, because it evaluates one polyline
            // instead of keeping a running best.
            if (sp.distSq >= earlySq) return null;
            bestA = sp.aIdx;
            bestB = sp.bIdx;
            bestT = sp.t;
            return buildTappedLinePoint(file, false, measureTapIndex, bestPoints, null, -1,
                    bestA, bestB, bestT);
        }
    }

    /**
     * Draws numbered vector pins.
     *
     * @param geoPoints null/empty = remove; each entry is {@code {latitude, longitude}} in degrees.
     */
    public void showMeasurePins(List<double[]> geoPoints) {
        // The old pin layer is always removed first, so each call replaces the full set of pins
        // rather than adding to it.
        if (measurePinsLayer != null) {
            vtmMap.layers().remove(measurePinsLayer);
            measurePinsLayer = null;
        }
        if (geoPoints == null || geoPoints.isEmpty() || vtmMap == null) {
            requestLayerReorder();
            vtmMap.updateMap(true);
            return;
        }
        // Create the layer with a placeholder symbol (required by the constructor).
        measurePinsLayer = new ItemizedLayer(vtmMap, createMeasurePinSymbol(1));
        for (int i = 0; i < geoPoints.size(); i++) {
            double[] ll = geoPoints.get(i);
            if (ll == null || ll.length < 2) continue;
            // ll[0] is latitude and ll[1] is longitude. Numbers follow the list position, so a
            // skipped malformed entry leaves a gap in the numbering.
            MarkerItem mi = new MarkerItem("", "", new GeoPoint(ll[0], ll[1]));
            mi.setMarker(createMeasurePinSymbol(i + 1));
            measurePinsLayer.addItem(mi);
        }
        vtmMap.layers().add(measurePinsLayer);
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    /** Removes all measure pin markers. */
    public void removeMeasurePins() {
        showMeasurePins(null);
    }

    private MarkerSymbol createMeasurePinSymbol(int indexOneBased) {
        // The pin is 30 dp square. For example, dpiScaled 2 gives 60 px with a 24 px radius and 30
        // px text.
        int sz = (int) (dpiScaled * 30f);
        Bitmap bmp = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        float cx = sz / 2f;
        float cy = sz / 2f;
        float r = sz * 0.40f;

        // Soft shadow halo
        p.setColor(0x55000000);
        p.setStyle(android.graphics.Paint.Style.FILL);
        c.drawCircle(cx, cy + 1.2f * dpiScaled, r, p);

        // Orange bubble
        p.setColor(0xFFFF9800);
        c.drawCircle(cx, cy, r, p);

        // White outline
        p.setColor(0xFFFFFFFF);
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(2f * dpiScaled);
        c.drawCircle(cx, cy, r, p);

        // Number
        p.setStyle(android.graphics.Paint.Style.FILL);
        p.setColor(0xFFFFFFFF);
        p.setTextAlign(android.graphics.Paint.Align.CENTER);
        p.setTextSize(sz * 0.50f);
        p.setTypeface(FontCache.getBold(context));
        // Ascent is negative, so subtracting the average of descent and ascent moves the baseline
        // down until the digits are centered vertically on cy.
        float ty = cy - ((p.descent() + p.ascent()) / 2f);
        c.drawText(String.valueOf(indexOneBased), cx, ty, p);

        Bitmap argb = bmp;
        org.oscim.backend.canvas.Bitmap vtmBmp = new AndroidBitmap(argb);
        return new MarkerSymbol(vtmBmp, MarkerSymbol.HotspotPlace.CENTER);
    }

    /**
     * Draws a black casing + solid orange line.
     *
     * @param geoPoints null or empty = remove; needs at least 2 points otherwise.
     */
    public void showMeasureSpan(List<GeoPoint> geoPoints) {
        if (geoPoints == null || geoPoints.size() < 2) {
            removeMeasureSpan();
            return;
        }
        if (vtmMap == null) return;

        // Both path layers are created together on first use and then reused. Later calls only
        // replace their points.
        if (measureSpanLine == null) {
            LineStyle casingStyle = LineStyle.builder()
                    .strokeWidth(dpiScaled * 7f)
                    .color(0xFF000000)
                    .fixed(true)
                    .randomOffset(false)
                    .cap(Paint.Cap.ROUND)
                    .build();
            LineStyle lineStyle = LineStyle.builder()
                    .strokeWidth(dpiScaled * 4.5f)
                    .color(0xFFFF9800)
                    .fixed(true)
                    .randomOffset(false)
                    .cap(Paint.Cap.ROUND)
                    .build();
            measureSpanCasing = new PathLayer(vtmMap, casingStyle);
            measureSpanLine = new PathLayer(vtmMap, lineStyle);
            // The casing is added before the line so the orange line draws on top. The 7 dp
            // against 4.5 dp widths leave a 1.25 dp black border on each side.
            vtmMap.layers().add(measureSpanCasing);
            vtmMap.layers().add(measureSpanLine);
            requestLayerReorder();
        }
        measureSpanCasing.setPoints(geoPoints);
        measureSpanLine.setPoints(geoPoints);
        vtmMap.updateMap(true);
    }

    /** Removes the two-pin connecting line (casing + orange line). */
    public void removeMeasureSpan() {
        if (measureSpanCasing != null) {
            vtmMap.layers().remove(measureSpanCasing);
            measureSpanCasing = null;
        }
        if (measureSpanLine != null) {
            vtmMap.layers().remove(measureSpanLine);
            measureSpanLine = null;
        }
        requestLayerReorder();
        if (vtmMap != null) vtmMap.updateMap(true);
    }

    /** Returns the measure-span layers, or empty. */
    public List<Layer> getMeasureOverlayLayers() {
        // An empty list is returned unless both layers exist. When they do, the casing always
        // comes before the line.
        if (measureSpanCasing == null || measureSpanLine == null) return Collections.emptyList();
        List<Layer> out = new ArrayList<>(2);
        out.add(measureSpanCasing);
        out.add(measureSpanLine);
        return out;
    }

    private TappedLinePoint findTappedLinePoint(float tapScreenX, float tapScreenY, float tolerancePx) {
        org.oscim.map.Map map = vtmMap;
        if (map == null) return null;
        int w = map.getWidth();
        int h = map.getHeight();
        if (w <= 0 || h <= 0) return null;

        Point screen = new Point();
        SegProj sp = new SegProj();

        GpxFile bestFile = null;
        List<GpxPoint> bestPoints = null;
        int bestIndex = -1;
        boolean bestIsTrack = false;
        GpxTrack bestTrack = null;
        int bestSegIdx = -1;
        int bestA = -1, bestB = -1;
        double bestT = 0;

        double[] bbox = tapGeoToleranceBox(tapScreenX, tapScreenY, tolerancePx);
        double tolPx = tolerancePx;
        double earlySq = tolPx * tolPx;
        // Only strict improvements replace the best match. On a tie the first candidate wins:
        // tracks before routes within a file. The order of files follows HashMap iteration.
        double bestDistSq = earlySq;

        for (GpxFile file : mountedFilesById.values()) {
            // Hidden files and navigation files are never tappable. Hidden tracks and routes are
            // skipped below.
            if (file == null || !file.isVisible() || file.isNavigation()) continue;
            List<GpxTrack> trks = file.getTracks();
            for (int i = 0; trks != null && i < trks.size(); i++) {
                GpxTrack trk = trks.get(i);
                if (trk == null || !trk.isVisible()) continue;
                List<List<GpxPoint>> segments = trk.getSegments();
                if (segments == null) continue;
                for (int s = 0; s < segments.size(); s++) {
                    List<GpxPoint> segPts = segments.get(s);
                    minScreenDistSqToPolyline(segPts, tapScreenX, tapScreenY, w, h, screen, sp, bbox);
                    if (sp.distSq < bestDistSq) {
                        bestDistSq = sp.distSq;
                        bestFile = file; bestPoints = segPts;
                        bestIndex = i; bestIsTrack = true;
                        bestTrack = trk; bestSegIdx = s;
                        bestA = sp.aIdx; bestB = sp.bIdx; bestT = sp.t;
                    }
                }
            }
            List<GpxRoute> routes = file.getRoutes();
            for (int i = 0; routes != null && i < routes.size(); i++) {
                GpxRoute rte = routes.get(i);
                if (rte == null || !rte.isVisible()) continue;
                List<GpxPoint> routePts = rte.hasCalculatedRoute() ? rte.getCalculatedPoints() : rte.getPoints();
                minScreenDistSqToPolyline(routePts, tapScreenX, tapScreenY, w, h, screen, sp, bbox);
                if (sp.distSq < bestDistSq) {
                    bestDistSq = sp.distSq;
                    bestFile = file; bestPoints = routePts;
                    bestIndex = i; bestIsTrack = false;
                    bestTrack = null; bestSegIdx = -1;
                    bestA = sp.aIdx; bestB = sp.bIdx; bestT = sp.t;
                }
            }
        }
        if (bestFile == null || bestPoints == null) return null;
        return buildTappedLinePoint(bestFile, bestIsTrack, bestIndex, bestPoints, bestTrack, bestSegIdx,
                bestA, bestB, bestT);
    }

    private TappedLinePoint buildTappedLinePoint(GpxFile file, boolean isTrack, int index,
                                                 List<GpxPoint> points, GpxTrack track,
                                                 int bestSegIdx, int bestA, int bestB, double bestT) {
        if (points == null || bestA < 0 || bestB < 0
                || bestA >= points.size() || bestB >= points.size()) return null;

        GpxPoint ptA = points.get(bestA), ptB = points.get(bestB);
        if (ptA == null || ptB == null) return null;
        // The tapped position is interpolated linearly in degrees using the fraction t from screen
        // space. For example, A at lon 20, B at lon 21 and t = 0.25 give lon 20.25.
        double lat = ptA.getLat() + bestT * (ptB.getLat() - ptA.getLat());
        double lon = ptA.getLon() + bestT * (ptB.getLon() - ptA.getLon());

        double toCursorM = partialLengthM(points, bestA, bestB, bestT);
        double travelled;
        double remaining;

        // For a track, the full length of earlier segments is added to the partialLengthM result,
        // and reversal swaps the two sides. For example, segments of 1000 m and 500 m with a tap
        // 200 m into the second give 1200 m travelled and 300 m remaining. Reversed, they give 300
        // m and 1200 m. Gaps between segments add no distance.
        if (isTrack && track != null) {
            List<List<GpxPoint>> segs = track.getSegments();
            double totalAll = 0.0;
            double segsBefore = 0.0;
            for (int s = 0; s < segs.size(); s++) {
                double segLen = polylineLengthM(segs.get(s));
                if (s < bestSegIdx) segsBefore += segLen;
                totalAll += segLen;
            }
            double travelledBase = segsBefore + toCursorM;
            travelled = track.isHighlighted() ? (totalAll - travelledBase) : travelledBase;
            remaining = totalAll - travelled;
        } else {
            double totalMeters = polylineLengthM(points);
            remaining = Math.max(0.0, totalMeters - toCursorM);
            travelled = Math.max(0.0, toCursorM);
        }
        // These clamps keep both values at zero or above when rounding makes the track arithmetic
        // come out slightly negative.
        if (travelled < 0.0) travelled = 0.0;
        if (remaining < 0.0) remaining = 0.0;
        return new TappedLinePoint(file.getId(), isTrack, index, lat, lon, travelled, remaining);
    }

    /**
     * Minimum squared screen distance from (tapXPx, tapYPx) to any segment of {@code geom}.
     * Viewport screen points are relative to the map center and are shifted by half the map size.
     *
     * <p>Pass the result of {@link #tapGeoToleranceBox} as {@code geoBox} to skip
     * coordinate-projection for segments whose bounding box is clearly outside the tap
     * tolerance.
     */
    private void minScreenDistSqToPolyline(List<GpxPoint> geom,
                                          float tapXPx, float tapYPx,
                                          int mapW, int mapH,
                                          Point screen, SegProj out,
                                          double[] geoBox) {
        // The result is reset on every call, so a null or one-point polyline reports
        // Double.MAX_VALUE and indices of -1. Callers compare against tolerance squared and never
        // accept that.
        out.distSq = Double.MAX_VALUE;
        out.aIdx = -1;
        out.bIdx = -1;
        out.t = 0;
        if (geom == null || geom.size() < 2) return;

        // geoBox = {minLat, maxLat, minLon, maxLon} degrees.
        // Segments entirely outside this box cannot contain a tap within tolerance.
        double minLat = geoBox[0], maxLat = geoBox[1];
        double minLon = geoBox[2], maxLon = geoBox[3];

        double cx = mapW / 2.0;
        double cy = mapH / 2.0;
        float prevX = 0, prevY = 0;
        double prevLat = 0, prevLon = 0;
        boolean havePrev = false, prevScreenOk = false;

        for (int i = 0; i < geom.size(); i++) {
            GpxPoint gp = geom.get(i);
            // A null vertex breaks the polyline: the next real point starts a new run, so no
            // segment is ever measured across the gap. Because of this, the previous point is
            // always index i - 1 when a segment is measured.
            if (gp == null) { havePrev = false; prevScreenOk = false; continue; }

            double lat = gp.getLat(), lon = gp.getLon();

            if (!havePrev) {
                havePrev = true;
                prevScreenOk = false;
                prevLat = lat;
                prevLon = lon;
                continue;
            }

            // Skip the full projection if the segment's bounding box is entirely
            // outside the tap tolerance window — no need to project its corners.
            if ((prevLat < minLat && lat < minLat) ||
                (prevLat > maxLat && lat > maxLat) ||
                (prevLon < minLon && lon < minLon) ||
                (prevLon > maxLon && lon > maxLon)) {
                havePrev = true;
                prevScreenOk = false;
                prevLat = lat;
                prevLon = lon;
                continue;
            }

            try {
                float sx0, sy0, sx1, sy1;
                // This reuses the end point projected in the last iteration, so a run of visible
                // segments projects each vertex once rather than twice.
                if (prevScreenOk) {
                    sx0 = prevX; sy0 = prevY;
                } else {
                    double px0 = MercatorProjection.longitudeToX(prevLon);
                    double py0 = MercatorProjection.latitudeToY(prevLat);
                    vtmMap.viewport().toScreenPoint(px0, py0, screen);
                    // Viewport screen points are relative to the map center, so half the map size
                    // is added to get the same top-left pixel space as the tap.
                    sx0 = (float) (cx + screen.x);
                    sy0 = (float) (cy + screen.y);
                }
                double px1 = MercatorProjection.longitudeToX(lon);
                double py1 = MercatorProjection.latitudeToY(lat);
                vtmMap.viewport().toScreenPoint(px1, py1, screen);
                sx1 = (float) (cx + screen.x);
                sy1 = (float) (cy + screen.y);

                double ddx = sx1 - sx0, ddy = sy1 - sy0;
                double segLenSq = ddx * ddx + ddy * ddy;
                // t is the tap's projection onto the segment as a fraction from A to B. Clamping
                // it to [0, 1] gives the nearest point on the segment, not on the infinite line.
                // For example, a tap at (100, 50) and a segment from (0, 0) to (200, 0) give t =
                // 0.5, a projection of (100, 0) and distSq = 2500. A zero-length segment uses t =
                // 0.
                double t = segLenSq <= 0 ? 0 : ((tapXPx - sx0) * ddx + (tapYPx - sy0) * ddy) / segLenSq;
                if (t < 0) t = 0; else if (t > 1) t = 1;
                double projX = sx0 + t * ddx, projY = sy0 + t * ddy;
                double distSq = (projX - tapXPx) * (projX - tapXPx) + (projY - tapYPx) * (projY - tapYPx);
                if (distSq < out.distSq) {
                    out.distSq = distSq;
                    out.aIdx = i - 1; out.bIdx = i; out.t = t;
                }
                prevX = sx1; prevY = sy1; prevScreenOk = true;
            } catch (Throwable ignored) {
                prevScreenOk = false;
            }
            prevLat = lat; prevLon = lon;
        }
    }

    /**
     * Build tap-tolerance bounds in geographic degrees from a fixed ±halfExtentPx screen box around
     * (screenX, screenY), converting each of the 4 corners via viewport().fromScreenPoint().
     *
     * On rotated maps the bounds span the min/max of all four corners' projected coordinates.
     */
    private double[] tapGeoToleranceBox(float screenX, float screenY, float halfExtentPx) {
        double latMin, latMax, lonMin, lonMax;
        try {
            ViewController viewport = vtmMap.viewport();
            GeoPoint tl = viewport.fromScreenPoint(screenX - halfExtentPx, screenY - halfExtentPx);
            GeoPoint tr = vtmMap.viewport().fromScreenPoint(screenX + halfExtentPx, screenY - halfExtentPx);
            GeoPoint bl = vtmMap.viewport().fromScreenPoint(screenX - halfExtentPx, screenY + halfExtentPx);
            GeoPoint br = vtmMap.viewport().fromScreenPoint(screenX + halfExtentPx, screenY + halfExtentPx);
            if (tl == null || tr == null || bl == null || br == null) {
                // If any corner cannot be projected, the box is unbounded, so nothing is excluded
                // by it. The order is always latMin, latMax, lonMin, lonMax.
                return new double[]{-Double.MAX_VALUE, Double.MAX_VALUE,
                                    -Double.MAX_VALUE, Double.MAX_VALUE};
            }
            // Min and max are taken over all four corners because on a rotated map the top-left
            // screen corner is not the geographic north-west.
            double latTl = tl.getLatitude(), latTr = tr.getLatitude();
            double latBl = bl.getLatitude(), latBr = br.getLatitude();
            double lonTl = tl.getLongitude(), lonTr = tr.getLongitude();
            double lonBl = bl.getLongitude(), lonBr = br.getLongitude();
            // Padding each side by 1e-7 degrees, about 1 cm of latitude, keeps a box non-empty
            // when all corners project to the same point.
            latMin = Math.min(Math.min(latTl, latTr), Math.min(latBl, latBr)) - 1e-7;
            latMax = Math.max(Math.max(latTl, latTr), Math.max(latBl, latBr)) + 1e-7;
            lonMin = Math.min(Math.min(lonTl, lonTr), Math.min(lonBl, lonBr)) - 1e-7;
            lonMax = Math.max(Math.max(lonTl, lonTr), Math.max(lonBl, lonBr)) + 1e-7;
        } catch (Throwable ignored) {
            // The viewport could not convert the corners; fall back to an unbounded box.
            return new double[]{-Double.MAX_VALUE, Double.MAX_VALUE,
                                -Double.MAX_VALUE, Double.MAX_VALUE};
        }
        return new double[]{latMin, latMax, lonMin, lonMax};
    }

    /** Total polyline length in metres (haversine); null/short → 0. */
    private static double polylineLengthM(List<GpxPoint> pts) {
        double len = 0;
        if (pts == null) return 0;
        GpxPoint prev = null;
        for (int i = 0; i < pts.size(); i++) {
            GpxPoint p = pts.get(i);
            if (p == null) continue;
            // Null points are skipped, and the distance bridges from the last non-null point to
            // the next one. Fewer than two non-null points gives 0.
            if (prev != null) len += haversineM(prev.getLat(), prev.getLon(), p.getLat(), p.getLon());
            prev = p;
        }
        return len;
    }

    /**
     * Distance (m) from vertex 0 to a position `frac` of the way along segment (i → i1).
     */
    private static double partialLengthM(List<GpxPoint> pts, int i, int i1, double frac) {
        // Any index outside the list returns 0 instead of throwing.
        if (pts == null || i < 0 || i1 < 0 || i >= pts.size() || i1 >= pts.size()) return 0;
        double len = 0;
        GpxPoint prev = null;
        for (int k = 0; k <= i; k++) {
            GpxPoint p = pts.get(k);
            if (p == null) continue;
            if (prev != null) len += haversineM(prev.getLat(), prev.getLon(), p.getLat(), p.getLon());
            prev = p;
        }
        GpxPoint a = pts.get(i), b = pts.get(i1);
        if (a != null && b != null) {
            // Only the straight distance a→b is scaled, even when i1 is not i + 1. frac is not
            // clamped. For example, with a→b = 100 m and frac = 0.25, 25 m is added.
            len += haversineM(a.getLat(), a.getLon(), b.getLat(), b.getLon()) * frac;
        }
        return len;
    }

    /**
     * Build and mount the VTM layers for a GPX file, replacing any layers it already has.
     * Skipped entirely while memory is critical.
     */
    public void addFileToMap(GpxFile gpxFile) {
        if (gpxFile == null || vtmMap == null) return;

        // Breadcrumb for crash reports
        try {
            // Every count is null-checked, and the whole breadcrumb is wrapped in a try, so it
            // never stops the add.
            int t = gpxFile.getTracks() != null ? gpxFile.getTracks().size() : 0;
            int r = gpxFile.getRoutes() != null ? gpxFile.getRoutes().size() : 0;
            int w = gpxFile.getWaypoints() != null ? gpxFile.getWaypoints().size() : 0;
            CrashReporter.breadcrumb(
                    "gpx", "add " + gpxFile.getId() + " name=" + gpxFile.getName()
                    + " nav=" + gpxFile.isNavigation() + " tracks=" + t + " routes=" + r + " wpts=" + w);
        } catch (Throwable ignored) {
        }

        // The check comes before removeFileFromMapInternal, so a skipped add leaves the file's
        // current layers mounted rather than removing them.
        if (isMemoryCritical()) {
            Runtime rt = Runtime.getRuntime();
            long used = rt.totalMemory() - rt.freeMemory();
            long max = rt.maxMemory();
            // For example, 900 MB used of a 1000 MB max logs 90%; dividing by 1048576 turns bytes
            // into MB.
            Log.w("GpxMapLayers", "Memory critical (" + used * 100 / max + "% of " + max / 1048576 + "MB) — skipping addFileToMap for: " + gpxFile.getName() + " (existing layers preserved)");
            return;
        }
        // Clean up existing layers for this file before re-adding
        removeFileFromMapInternal(gpxFile.getId());

        if (gpxFile.isVisible()) {
            // Layers built during this call are collected in a list registered in fileBuildLists.
            List<Layer> buildList = new ArrayList<>();
            // The list is registered before any layer is built, so the partial build can be seen
            // by file id.
            fileBuildLists.put(gpxFile.getId(), buildList);
            currentRenderingFileId = gpxFile.getId();

            // Reset shared layers for this file
            sharedCasingLayer = null;
            sharedColorLayer = null;
            sharedSlopeLayer = null;
            sharedArrowLayer = null;
            sharedArrowStyle = null;
            // Debug share mode 1 forces the shared-layer path, 2 disables it; otherwise files with
            // more than 48 drawn lines use shared layers.
            int shareMode = debugShareMode();
            // For example, three visible tracks of 20 segments each count as 60 lines, which is
            // over 48, so the shared layers are used.
            buildHasManySegments = (shareMode == 1)
                    || (shareMode != 2 && drawnLineCount(gpxFile) > 48);
            int baseColor = filePaletteColor(gpxFile);

            // Preview files always use their original colours.
            String effectiveColorMode = gpxFile.isPreview() ? "original" : gpxColorMode;

            // ── Tracks ──
            // Colours are resolved in index order; layers are then built in descending index
            // order so track[0] is built last.
            List<int[]> trackOrder = new ArrayList<>();
            for (int ti = 0; ti < gpxFile.getTracks().size(); ti++) {
                GpxTrack t = gpxFile.getTracks().get(ti);
                if (!t.isVisible()) {
                    Log.d("GpxMapLayers", "Track[" + ti + "] '" + t.getName() + "' hidden — skipping");
                    continue;
                }
                int color;
                if ("per_track".equals(effectiveColorMode)) {
                    // colorIndex is a field that is never reset per file, so the palette keeps
                    // advancing across files, rebuilds and routes; with 8 colours, the ninth track
                    // drawn gets the first colour again.
                    color = TRACK_COLORS[colorIndex % TRACK_COLORS.length];
                    colorIndex++;
                } else if ("per_file".equals(effectiveColorMode)) {
                    color = baseColor;
                } else {
                    // "original" — track.userColor > track.color > file color
                    if (t.getTitle() != null && !t.getTitle().isEmpty()) {
                        color = ColorParser.parseColorOrDefault(t.getTitle(), baseColor);
                    } else if (t.getCreator() != null && !t.getCreator().isEmpty()) {
                        color = ColorParser.parseColorOrDefault(t.getCreator(), baseColor);
                    } else {
                        color = baseColor;
                    }
                }
                Log.d("GpxMapLayers", "  track[" + ti + "] '" + t.getName() + "' mode=" + effectiveColorMode + " gpxColor=" + t.getCreator()
                        + " userColor=" + t.getTitle() + " fileColor=#" + Integer.toHexString(baseColor)
                        + " → resolved=#" + Integer.toHexString(color));
                trackOrder.add(new int[]{ti, color});
            }
            // Building in descending index order adds track[0] last, the same order used for
            // routes below, where the lowest index ends on top.
            for (int ti = trackOrder.size() - 1; ti >= 0; ti--) {
                int trackIdx = trackOrder.get(ti)[0];
                int trackColor = trackOrder.get(ti)[1];
                GpxTrack track = gpxFile.getTracks().get(trackIdx);

                    List<List<GpxPoint>> trackSegments = track.getSegments();
                    for (int si = 0; si < trackSegments.size(); si++) {
                        List<GpxPoint> segPts = trackSegments.get(si);
                        // A skipped segment keeps its index si, so the line ids of later segments
                        // stay in step with prepareFileGeometryOffMain, which skips the same
                        // segments.
                        if (segPts.size() < 2)
                            continue; // Skip segments that can't draw a line

                        // Use pre-computed geometry from the worker thread cache if available.
                        // lineId encodes reversed state so a reverse-toggle creates a fresh key (no stale hit).
                        String lineId = gpxFile.getId() + ":t:" + trackIdx + ":" + si + ":"
                                + (track.isHighlighted() ? 1 : 0);
                        String stableKey = SurfaceCacheStore.trackKey(
                                gpxFile.getId(), trackIdx, si, segPts);
                        // Prime the surface cache from baked pre-rendered surface data when the
                        // track has a single segment that the pre-rendered data fits.
                        var preRendered = track.getStyle();
                        // Priming happens only for single-segment tracks and never overwrites an
                        // existing cache entry.
                        if (surfaceCacheStore != null
                                && trackSegments.size() == 1
                                && preRendered != null
                                && preRendered.getSegments() != null
                                && !preRendered.getSegments().isEmpty()
                                && surfaceCacheStore.get(stableKey) == null
                                && preRendered.matchesSegments(segPts)) {
                            surfaceCacheStore.put(gpxFile.getId(), stableKey,
                                    SurfaceRules.fromBaked(preRendered.getSegments()));
                            Log.d("GpxMapLayers", "Surface cache PRE-POPULATED from pre-rendered data: " + stableKey);
                        }
                        PreparedSeg prep = preparedSegments.get(lineId);
                        // Prepared geometry is already reversed for reversed tracks, so only the
                        // freshly converted list is reversed below.
                        List<GeoPoint> geoPoints = (prep != null) ? prep.geoPoints : pointsToGeoPoints(segPts);
                        int[] perSegPairColors = null;
                        if (track.getPairColors() != null && si < track.getPairColors().size())
                            perSegPairColors = track.getPairColors().get(si);
                        if (track.isHighlighted()) {
                            // Prepared geometry is already reversed; fresh geometry is copied and reversed
                            if (prep == null) {
                                // Reversing is done on a copy, so the list the points came from
                                // keeps its order.
                                geoPoints = new ArrayList<>(geoPoints);
                                Collections.reverse(geoPoints);
                            }
                            // Reverse points for ghost arrows direction
                            List<GpxPoint> reversedPts = new ArrayList<>(segPts);
                            Collections.reverse(reversedPts);
                            // Reverse per-pair colors so they keep their original associations
                            int[] reversedPairColors = null;
                            if (perSegPairColors != null) {
                                // Pair colours are mirrored to follow the reversed points. For
                                // example, [a, b, c] becomes [c, b, a].
                                reversedPairColors = new int[perSegPairColors.length];
                                for (int rk = 0; rk < perSegPairColors.length; rk++)
                                    reversedPairColors[rk] = perSegPairColors[perSegPairColors.length - 1 - rk];
                            }
                            // 0xFF000000 is the black casing colour used for tracks.
                            addTrackRouteLayers(buildList, geoPoints, reversedPts,
                                    trackColor, lineThickness, lineId, stableKey, true, 0xFF000000, reversedPairColors, track.isOwnColorOnly());
                        } else {
                            addTrackRouteLayers(buildList, geoPoints, segPts,
                                    trackColor, lineThickness, lineId, stableKey, false, 0xFF000000, perSegPairColors, track.isOwnColorOnly());
                        }
                    }

            }

            // ── Routes (two-pass: resolve colours ascending, build descending) ──
            List<Object[]> routeOrder = new ArrayList<>();
            for (int ri = 0; ri < gpxFile.getRoutes().size(); ri++) {
                GpxRoute r = gpxFile.getRoutes().get(ri);
                if (!r.isVisible()) {
                    Log.d("GpxMapLayers", "Route[" + ri + "] '" + r.getName() + "' hidden — skipping");
                    continue;
                }
                List<GpxPoint> routePoints;
                // A calculated path is preferred. A navigation route without one is not drawn at
                // all.
                if (r.hasCalculatedRoute()) {
                    routePoints = r.getCalculatedPoints();
                } else {
                    // Navigation route without calculated path — skip rendering
                    if (gpxFile.isNavigation()) {
                        Log.d("GpxMapLayers", "Navigation route '" + r.getName() + "' has no calculated path — skipping render");
                        continue;
                    }
                    routePoints = r.getPoints();
                }
                if (routePoints.size() < 2)
                    continue;
                int color;
                int routeStroke = 0xFF000000;
                if (gpxFile.isNavigation()) {
                    // Navigation routes: light blue with a dark blue casing unless the user picked a colour
                    color = (r.getUserColor() != null && !r.getUserColor().isEmpty())
                            ? ColorParser.parseColorOrDefault(r.getUserColor(), 0xFF64B5F6)
                            : 0xFF64B5F6;
                    // The dark blue casing goes only with the default colour. A user-chosen colour
                    // keeps the black casing.
                    if (r.getUserColor() == null || r.getUserColor().isEmpty())
                        routeStroke = 0xFF1565C0;
                } else if ("per_track".equals(effectiveColorMode)) {
                    color = TRACK_COLORS[colorIndex % TRACK_COLORS.length];
                    colorIndex++;
                } else if ("per_file".equals(effectiveColorMode)) {
                    color = baseColor;
                } else {
                    // Orange is both the default and the fallback passed to the colour parser.
                    color = 0xFFFF9800; // default fallback
                    if (r.getUserColor() != null && !r.getUserColor().isEmpty()) {
                        color = ColorParser.parseColorOrDefault(r.getUserColor(), 0xFFFF9800);
                    } else if (r.getColor() != null && !r.getColor().isEmpty()) {
                        color = ColorParser.parseColorOrDefault(r.getColor(), 0xFFFF9800);
                    }
                }
                Log.d("GpxMapLayers", "  route[" + ri + "] '" + r.getName() + "' mode=" + effectiveColorMode + " gpxColor=" + r.getColor()
                        + " userColor=" + r.getUserColor() + " isNav=" + gpxFile.isNavigation()
                        + " → resolved=#" + Integer.toHexString(color));
                // The entry layout is {index, points, colour, stroke}; the casts below depend on
                // this order.
                routeOrder.add(new Object[] { ri, routePoints, color, routeStroke });
            }
            // Build routes in DESCENDING order (highest index first → lowest index last)
            // so route[0] renders on top of route[N] when overlapping
            for (int oi = routeOrder.size() - 1; oi >= 0; oi--) {
                Object[] entry = routeOrder.get(oi);
                int ri = (int) entry[0];
                List<GpxPoint> routePoints = (List<GpxPoint>) entry[1];
                int color = (int) entry[2];
                int routeStroke = (int) entry[3];
                GpxRoute r = gpxFile.getRoutes().get(ri);
                // This must match the route key in prepareFileGeometryOffMain, e.g. "f1:r:3".
                String lineId = gpxFile.getId() + ":r:" + ri;
                // Only calculated routes get a surface cache key.
                String stableKey = r.hasCalculatedRoute()
                        ? SurfaceCacheStore.routeKey(
                                gpxFile.getId(), ri, routePoints)
                        : null;
                // Prime the surface cache from baked pre-rendered surface data that fits the route line.
                var routePreRendered = r.getPreRendered();
                if (surfaceCacheStore != null && stableKey != null
                        && routePreRendered != null
                        && routePreRendered.surfaceFitsLine(routePoints)
                        && surfaceCacheStore.get(stableKey) == null) {
                    surfaceCacheStore.put(gpxFile.getId(), stableKey,
                            SurfaceRules.fromBaked(routePreRendered.getSurface()));
                    Log.d("GpxMapLayers", "Surface cache PRE-POPULATED from pre-rendered data: " + stableKey);
                }
                PreparedSeg prep = preparedSegments.get(lineId);
                List<GeoPoint> routeGeoPoints = (prep != null) ? prep.geoPoints
                        : pointsToGeoPoints(routePoints);
                addTrackRouteLayers(buildList, routeGeoPoints, routePoints,
                        color, lineThickness, lineId, stableKey, false, routeStroke);
            }
            // ── Route point markers (skipped for oversized routes) ──
            for (int ri = 0; ri < gpxFile.getRoutes().size(); ri++) {
                GpxRoute rt = gpxFile.getRoutes().get(ri);
                // Markers use the raw route points, even when a calculated path is drawn.
                if (!rt.isVisible() || rt.getPoints().isEmpty()) continue;
                if (isOversizedRoute(rt)) continue;
                addRoutePointMarkers(rt, buildList);
            }

            // ── Distance pins ──
            if (distancePinsEnabled) {
                addDistancePinMarkers(gpxFile, buildList);
            }

            // ── Waypoints ──
            if (!gpxFile.getWaypoints().isEmpty()) {
                addWaypointLayers(gpxFile, buildList);
            }

            // Flush the shared layers once all lines have been added.
            if (sharedCasingLayer != null) sharedCasingLayer.update();
            if (sharedColorLayer != null) sharedColorLayer.update();
            if (sharedSlopeLayer != null) sharedSlopeLayer.update();
            if (sharedArrowLayer != null) sharedArrowLayer.update();
            if (drawnLineCount(gpxFile) > 48) {
                Log.i("GpxMapLayers", "Many-segment file '" + gpxFile.getName() + "': " + drawnLineCount(gpxFile)
                        + " lines in " + buildList.size() + " layers"
                        + (buildHasManySegments ? " (shared slope/arrow/dash)" : " (per-segment arrows)"));
            }
            // The references are dropped so that later calls do not append to this file's layers.
            sharedCasingLayer = null;
            sharedColorLayer = null;
            sharedSlopeLayer = null;
            sharedArrowLayer = null;
            sharedArrowStyle = null;

            // The file is recorded as mounted only after all its layers are built.
            fileLayers.put(gpxFile.getId(), buildList);
            mountedFilesById.put(gpxFile.getId(), gpxFile);

            scheduleLastPositionReapply();

            // Request the last position for hub files that have not requested it yet.
            if (lastPositionRequestStale != null
                    && gpxFile.getHubGpxId() != null && !gpxFile.getHubGpxId().isEmpty()
                    && !isLastPositionRequested(gpxFile.getId())) {
                lastPositionRequestStale.run();
            }

            // Drop the temporary prepared geometry once the mount is committed.
            clearPreparedGeometry(gpxFile.getId());

            // navigationFileId is only set here, never cleared.
            if (gpxFile.isNavigation())
                navigationFileId = gpxFile.getId();
            requestLayerReorder();
            // suppressMapUpdate lets callers mounting several files redraw once at the end.
            if (!suppressMapUpdate)
                vtmMap.updateMap(true);
            Log.d("GpxMapLayers", "Added " + buildList.size() + " layers for file: " + gpxFile.getName());
        }

    }

    /** Number of polylines drawn for a file: segments of visible tracks plus visible routes. */
    private static int drawnLineCount(GpxFile gpxFile) {
        List<GpxTrack> tracks = gpxFile.getTracks();
        int count = 0;
        if (tracks != null) {
            for (GpxTrack track : gpxFile.getTracks()) {
                if (track != null && track.isVisible() && track.getSegments() != null) {
                    count += track.getSegments().size();
                }
            }
        }
        if (gpxFile.getRoutes() != null) {
            for (GpxRoute route : gpxFile.getRoutes()) {
                if (route != null && route.isVisible()) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Lazily created single daemon thread for GPX layer builds. */
    private ExecutorService gpxBuildExecutor() {
        if (gpxBuildExecutor == null) {
            // A single thread runs builds one after another; as a daemon it does not keep the
            // process alive.
            gpxBuildExecutor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "GpxLayerBuild");
                t.setDaemon(true);
                return t;
            });
        }
        return gpxBuildExecutor;
    }

    /**
     * Pre-compute polyline geometry (GeoPoint lists + render-decimated copies) for all visible
     * segments in gpxFile, meant to run off the main thread.
     *
     * addFileToMap then reuses this geometry instead of converting the points again.
     */
    public void prepareFileGeometryOffMain(GpxFile gpxFile) {
        if (gpxFile == null || !gpxFile.isVisible()) return;

        try {
            String fileId = gpxFile.getId();

            // Tracks
            List<GpxTrack> tracks = gpxFile.getTracks();
            for (int ti = 0; tracks != null && ti < tracks.size(); ti++) {
                GpxTrack t = tracks.get(ti);
                if (!t.isVisible()) continue;
                List<List<GpxPoint>> segs = t.getSegments();
                for (int si = 0; segs != null && si < segs.size(); si++) {
                    List<GpxPoint> pts = segs.get(si);
                    if (pts == null || pts.size() < 2) continue;
                    String lineId = fileId + ":t:" + ti + ":" + si + ":" + (t.isHighlighted() ? 1 : 0);
                    List<GeoPoint> geo = pointsToGeoPoints(pts);
                    if (t.isHighlighted()) {
                        ArrayList<GeoPoint> rev = new ArrayList<>(geo);
                        Collections.reverse(rev);
                        geo = rev;
                    }
                    preparedSegments.put(lineId, new PreparedSeg(geo, renderDecimateCached(lineId, geo)));
                }
            }

            // Routes
            List<GpxRoute> routes = gpxFile.getRoutes();
            for (int ri = 0; routes != null && ri < routes.size(); ri++) {
                GpxRoute r = routes.get(ri);
                if (!r.isVisible()) continue;
                List<GpxPoint> pts = r.hasCalculatedRoute() ? r.getCalculatedPoints()
                                   : (gpxFile.isNavigation() ? null : r.getPoints());
                if (pts == null || pts.size() < 2) continue;
                String lineId = fileId + ":r:" + ri;
                List<GeoPoint> geo = pointsToGeoPoints(pts);
                preparedSegments.put(lineId, new PreparedSeg(geo, renderDecimateCached(lineId, geo)));
            }
        } catch (Exception e) {
            Log.w("GpxMapLayers", "prepareFileGeometryOffMain failed (on-thread fallback): " + e.getMessage());
        }
    }

    /** Remove all prepared segments (decimated arrays included) for a file after mounting completes. */
    private void clearPreparedGeometry(String fileId) {
        // The prefix includes the colon so that clearing "f1" never removes entries of "f10",
        // whose keys start "f10:".
        if (fileId == null || preparedSegments.isEmpty()) return;
        String prefix = fileId + ":";
        preparedSegments.keySet().removeIf(k -> k.startsWith(prefix));
    }

    private void clearDecimationCache(String fileId) {
        if (fileId == null) return;
        String prefix = fileId + ":";
        synchronized (renderDecimationCache) {
            renderDecimationCache.keySet().removeIf(k -> k.startsWith(prefix));
        }
    }

    /** Returns a DP-decimated copy of geoPoints for render; same ref if already small. Cached per lineId and geometry signature. */
    private List<GeoPoint> renderDecimateCached(String lineId, List<GeoPoint> geoPoints) {
        // Lists of up to 2000 points are returned as the same reference and are not cached.
        if (geoPoints.size() <= 2000) return geoPoints;
        // The signature lets a line id whose geometry changed get a new decimation instead of a
        // stale one.
        long sig = geometrySignature(geoPoints);
        if (lineId != null) {
            DecimatedLine cached = renderDecimationCache.get(lineId);
            if (cached != null && cached.sig == sig) return cached.line;
        }
        List<GeoPoint> decimated = GpxDecimator.dpDecimateGeo(geoPoints, 2.0);
        // A log line is written only when decimation actually removed points.
        if (decimated.size() != geoPoints.size()) {
            Log.d("GpxMapLayers", "Render-decimated polyline " + geoPoints.size() + " → " + decimated.size()
                    + " pts (" + lineId + ")");
        }
        if (lineId != null) renderDecimationCache.put(lineId, new DecimatedLine(sig, decimated));
        return decimated;
    }


    /**
     * Result of one dash build. It holds either ready-made layers, one outline/dash pair per run,
     * or loose drawables for a shared layer. Which one depends on collectShared.
     */
    private static final class DashBuild {
        final List<org.oscim.layers.Layer> layers = new ArrayList<>();
                final List<LineDrawable> outlines = new ArrayList<>();
                final List<LineDrawable> dashes = new ArrayList<>();
    }

    /**
     * A cheap signature built from the point count and the first, middle and last points. For
     * example, 7 points sample indices 0, 3 and 6. Tracks that agree on these values collide, and
     * the list must not be empty.
     */
    private static long geometrySignature(List<GeoPoint> pts) {
        int size = pts.size();
        GeoPoint first = pts.get(0);
        GeoPoint middle = pts.get(size >> 1);
        GeoPoint last = pts.get(size - 1);
        long result = size * 1000003L + ((long) first.latitudeE6 * 31L + first.longitudeE6);
        result = result * 1000003L + ((long) middle.latitudeE6 * 31L + middle.longitudeE6);
        result = result * 1000003L + ((long) last.latitudeE6 * 31L + last.longitudeE6);
        return result;
    }

    /** Convenience overload with a black casing. */
    private void addTrackRouteLayers(List<Layer> layers,
            List<GeoPoint> geoPoints,
            List<GpxPoint> gpxPoints,
            int routeColor,
            float strokeWidth,
            String geometryKey,
            String fileId,
            boolean reversePoints) {
        addTrackRouteLayers(layers, geoPoints, gpxPoints, routeColor, strokeWidth,
                geometryKey, fileId, reversePoints, 0xFF000000);
    }

    /** Overload with a casing colour and no pair colours. */
    private void addTrackRouteLayers(List<Layer> layers,
            List<GeoPoint> geoPoints,
            List<GpxPoint> gpxPoints,
            int routeColor,
            float strokeWidth,
            String geometryKey,
            String fileId,
            boolean reversePoints,
            int casingColor) {
        addTrackRouteLayers(layers, geoPoints, gpxPoints, routeColor, strokeWidth,
                geometryKey, fileId, reversePoints, casingColor, null, false);
    }

    /**
     * Adds vector layers for one GPX track. Draws a casing line first, then one centre overlay:
     * <ol>
     * <li><b>Paired colours</b>: per-pair colours from {@code pairColors}, used when there is one colour per point
     *     pair.</li>
     * <li><b>Slope gradient</b>: used when slope colouring is on, {@code coloredCasing} is false and there are no
     *     paired colours.</li>
     * <li><b>Coloured fill</b>: a single fill in {@code routeColor} otherwise.</li>
     * </ol>
     * <p>
     * Surface dash overlays are fetched in the background when paved/unpaved display or unpaved warnings are on.
     * Direction arrows go into a shared vector layer when the build has many segments, otherwise into a path layer
     * per track.
     */
    private void addTrackRouteLayers(List<Layer> layers,
            List<GeoPoint> geoPoints,
            List<GpxPoint> gpxPoints,
            int routeColor,
            float strokeWidth,
            String geometryKey,
            String fileId,
            boolean reversePoints,
            int casingColor,
            int[] pairColors,
            boolean coloredCasing) {

        // Use pre-computed thinned points when prepared; otherwise thin on demand.
        List<GeoPoint> renderPts;
        PreparedSeg prepared = preparedSegments.get(geometryKey);
        if (prepared != null) {
            renderPts = prepared.renderGeoPoints;
        } else {
            renderPts = renderDecimateCached(geometryKey, geoPoints);
        }

        // Casing line under everything else.
        if (sharedCasingLayer == null) {
            // The shared layer is created on first use and goes into the list of the track that
            // created it. Later tracks only add drawables to it.
            sharedCasingLayer = new DmdVectorLayer(vtmMap);
            vtmMap.layers().add(sharedCasingLayer);
            layers.add(sharedCasingLayer);
        }
        LineDrawable casing = new LineDrawable(renderPts, buildCasingStyle(strokeWidth, casingColor));
        sharedCasingLayer.add(casing);

        // Reuse the casing's geometry for the overlays.
        Geometry renderGeom = casing.getGeometry();

        // Pair colours need exactly one colour per consecutive point pair, for example 5 points
        // and 4 colours. Any other length falls back to slope or plain colour.
        boolean usePairedColors = pairColors != null && gpxPoints != null && gpxPoints.size() >= 2
                && pairColors.length == gpxPoints.size() - 1;
        // Slope colouring yields to pair colours and to a coloured casing.
        boolean doSlopeRender = useSlopeColoring && !coloredCasing && !usePairedColors
                && gpxPoints != null && gpxPoints.size() >= 2;

        // Fill colour when slope and paired colours are off.
        boolean usePlainColor = !doSlopeRender && !usePairedColors;
        if (usePlainColor) {
                if (sharedColorLayer == null) {
                        sharedColorLayer = new DmdVectorLayer(vtmMap);
                        vtmMap.layers().add(sharedColorLayer);
                        layers.add(sharedColorLayer);
                }
                LineDrawable color = new LineDrawable(renderGeom, buildColorStyle(routeColor, strokeWidth));
                sharedColorLayer.add(color);
        }

        // Surface data is fetched only when paved/unpaved display or unpaved warnings are on.
        if (geoPoints.size() >= 2 && tileSourceProvider != null && fileId != null && (showPavedUnpaved || showUnpavedWarnings)) {

            // The fetch belongs to the file being built when it was queued, and that id keys the
            // build checks and the dash layers. fileId is the surface cache key.
            String trackFileId = currentRenderingFileId; // file being built when the fetch was queued
            List<GeoPoint> routePointsCopy = new ArrayList<>(geoPoints); // Copy to prevent modification
            // These are snapshots of the current settings, so later toggles do not change what
            // this queued fetch does.
            boolean showPavedUnpaved = this.showPavedUnpaved;
            boolean hadSlopeOverlay = doSlopeRender || usePairedColors;
            boolean wasMultiFile = buildHasManySegments;
            int snapshotGen = renderGeneration;

            // The counter lives in an array so the lambdas can change it. It starts at 1 and a
            // retry is queued only while it is below 10, so a track gets at most 10 fetch runs (9
            // waits of 3 s, about 27 s) before giving up.
            final int[] fetchRetryCount = {1};
            // Holds the fetch runnable itself so the delayed retry can run it again, because a
            // lambda cannot refer to itself by name.
            final Runnable[] fetchRef = new Runnable[1];

            fetchRef[0] = () -> {
                // Move all work off the UI thread.
                SurfaceDataExtractor.execute(() -> {
                    try {
                        // Bail out if a newer render has started or this build was replaced.
                        if (snapshotGen != renderGeneration || !isCurrentBuild(trackFileId, layers)) {
                            return;
                        }

                        SurfaceCacheStore cacheStore = surfaceCacheStore;
                        List<SurfaceSegment> segments = null;
                        if (cacheStore != null && fileId != null) {
                            segments = cacheStore.get(fileId);
                            if (segments != null) {
                                Log.d("GpxMapLayers", "Surface cache HIT: " + fileId);
                            }
                        }

                        if (segments == null) {
                            // Cache miss: extract surface data from the offline map sources. If none are loaded yet,
                            // retry every 3 s until the attempt counter reaches 10.
                            List<MapFileTileSource> sources = tileSourceProvider.getMapFileTileSources();
                            if (sources == null || sources.isEmpty()) {
                                int attempt = fetchRetryCount[0];
                                if (attempt < 10) {
                                    Log.d("GpxMapLayers",
                                            "No offline map sources yet (attempt " + attempt + "/10) — retrying in 3000ms");
                                    fetchRetryCount[0]++;
                                    // The retry comes from the main thread after 3 s. The check
                                    // runs again there, so a superseded build stops retrying.
                                    mainHandler.postDelayed(() -> {
                                        if (snapshotGen != renderGeneration || !isCurrentBuild(trackFileId, layers)) {
                                            return;
                                        }
                                        fetchRef[0].run();
                                    }, 3000);
                                } else {
                                    Log.w("GpxMapLayers",
                                            "No offline map sources after 10 attempts — no surface overlays for this render");
                                }
                                return;
                            }

                            // Prepare reversed points if needed.
                            List<GeoPoint> pointsToExtract = reversePoints ? new ArrayList<>(routePointsCopy) : routePointsCopy;
                            // Only a separate copy is reversed. routePointsCopy keeps its original
                            // order for the segment reversal and the dash builder below.
                            if (reversePoints) {
                                Collections.reverse(pointsToExtract);
                            }

                            // Filter to relevant sources only.
                            List<MapFileTileSource> filteredSources = SurfaceDataExtractor.filterRelevantSources(
                                    sources, pointsToExtract);
                            if (filteredSources.isEmpty()) {
                                Log.d("GpxMapLayers", "No relevant map sources for surface extraction");
                                return;
                            }

                            // Extract surface segments
                            segments = SurfaceDataExtractor.extractSurfaceSegments(pointsToExtract, filteredSources);
                            if (segments == null || segments.isEmpty()) {
                                return; // Nothing to render
                            }

                            // Store in cache for the next render.
                            SurfaceCacheStore storeForPut = surfaceCacheStore;
                            if (storeForPut != null && fileId != null) {
                                // Segments are cached in extraction order, which is reversed when
                                // reversePoints is set. The reversal below therefore lines up
                                // cache hits and fresh results with routePointsCopy in the same
                                // way.
                                storeForPut.put(trackFileId, fileId, segments);
                                Log.d("GpxMapLayers", "Surface cache MISS — stored: " + fileId);
                            }
                        }

                        // Reverse segments to match the geometry if needed.
                        List<SurfaceSegment> renderSegments = reversePoints
                                ? SurfaceRules.reversed(segments, routePointsCopy.size())
                                : segments;

                        // Count known unpaved segments; without any, no overlays are drawn.
                        int unpavedCount = 0;
                        for (SurfaceSegment seg : renderSegments) {
                            if (seg.isUnpavedKnown()) {
                                unpavedCount++;
                            }
                        }
                        if (unpavedCount == 0) {
                            Log.d("GpxMapLayers", "All segments paved — no unpaved overlays needed");
                            return;
                        }
                        Log.d("GpxMapLayers", "Surface extraction: " + segments.size() + " segments, " + unpavedCount
                                + " unpaved");

                        // Build the dash overlay layers on the background thread.
                        DashBuild work = showPavedUnpaved
                                ? buildDashOverlayLayers(routePointsCopy, renderSegments, strokeWidth, routeColor,
                                        hadSlopeOverlay, wasMultiFile)
                                : new DashBuild();
                        // With dashes hidden, no dash layers are built. The fetch above still
                        // fills the surface cache used by the unpaved warnings.
                        List<Layer> dashLayers = work.layers;
                        // Building takes time, so this checks again that the build is still
                        // current before queuing UI work.
                        if (snapshotGen != renderGeneration || !isCurrentBuild(trackFileId, layers)) {
                            return; // superseded while we were building
                        }

                        // Hop onto the UI thread to touch the map.
                        mainHandler.post(() -> {
                            // The generation may have moved on while this post waited in the
                            // queue.
                            if (snapshotGen != renderGeneration)
                                return;
                            // Only add to the file's layer list if it is still the one this build started with.
                            List<Layer> liveLayers = fileLayers.get(trackFileId);
                            // This compares identity, not contents. A rebuild or removal of the
                            // file replaces or drops its list, so dashes queued for an older build
                            // of the same file are thrown away.
                            if (liveLayers == null || liveLayers != layers) {
                                Log.d("GpxMapLayers", "Surface dashes dropped — " + trackFileId
                                        + " was rebuilt or removed since they were queued");
                                return;
                            }

                            for (Layer l : dashLayers) {
                                vtmMap.layers().add(l);
                                liveLayers.add(l);
                                if (l instanceof VectorLayer) {
                                    ((VectorLayer) l).update();
                                }
                            }

                            if (!work.dashes.isEmpty()) {
                                // Outlines and dashes go into one shared pair of layers per file.
                                DmdVectorLayer[] overlay = sharedDashLayersByFile.get(trackFileId);
                                // The first dash batch for a file creates its layer pair. Index 0
                                // holds outlines and is added first, so it draws under index 1,
                                // which holds dashes. Outlines are added only when that first
                                // batch created index 0.
                                if (overlay == null) {
                                    overlay = new DmdVectorLayer[2];
                                    if (!work.outlines.isEmpty()) {
                                        overlay[0] = new DmdVectorLayer(vtmMap);
                                        vtmMap.layers().add(overlay[0]);
                                        liveLayers.add(overlay[0]);
                                    }
                                    overlay[1] = new DmdVectorLayer(vtmMap);
                                    vtmMap.layers().add(overlay[1]);
                                    liveLayers.add(overlay[1]);
                                    sharedDashLayersByFile.put(trackFileId, overlay);
                                }
                                if (overlay[0] != null) {
                                    for (LineDrawable outline : work.outlines) {
                                        overlay[0].add(outline);
                                    }
                                    overlay[0].update();
                                }
                                for (LineDrawable dash : work.dashes) {
                                    overlay[1].add(dash);
                                }
                                overlay[1].update();
                            }

                            // Restore the layer order now that new layers were added.
                            requestLayerReorder();

                            // Redraw right away.
                            vtmMap.updateMap(true);
                        });
                    } catch (Exception e) {
                        // Don't crash app if surface extraction fails
                        Log.w("GpxMapLayers", "Surface extraction error: " + e.getMessage());
                    }
                });
            };

            // The first run happens here on the calling thread, and it only hands the work to the
            // extractor.
            fetchRef[0].run();
        }

        // Slope or pair-colour layers are added after the casing and plain colour, so they sit
        // above them. Dash layers arrive later and are reordered.
        if (doSlopeRender) {
            addSlopeOverlayLayers(layers, gpxPoints, strokeWidth);
        } else if (usePairedColors) {
            addPairColorLayers(layers, gpxPoints, pairColors, strokeWidth);
        }

        // With many segments, all arrows share one vector layer; otherwise each track gets its own
        // path layer.
        if (buildHasManySegments) {
            if (sharedArrowLayer == null) {
                sharedArrowLayer = new DmdVectorLayer(vtmMap);
                sharedArrowStyle = buildArrowVectorStyle();
                vtmMap.layers().add(sharedArrowLayer);
                layers.add(sharedArrowLayer);
                directionArrowLayers.add(sharedArrowLayer);
            }
            // Arrows need at least two points, so a shorter thinned line adds no arrow.
            if (renderPts != null && renderPts.size() >= 2) {
                sharedArrowLayer.add(new LineDrawable(renderGeom, sharedArrowStyle));
            }
        } else {
            PathLayer arrow = createArrowLayer();
            arrow.setPoints(renderPts);
            vtmMap.layers().add(arrow);
            layers.add(arrow);
            directionArrowLayers.add(arrow);
        }
    }

    /**
     * Draws the route coloured by its smoothed elevation grade.
     */
    private void addSlopeOverlayLayers(List<Layer> layers, List<GpxPoint> gpxPoints, float strokeWidth) {
        // Fewer than two points give no pair to colour.
        if (gpxPoints.size() < 2)
            return;

        // Per-pair grade in percent, clamped to +/-50; pairs shorter than 5 m keep a grade of 0.
        int n = gpxPoints.size();
        int segments = n - 1;
        double[] pairGrades = new double[segments];
        double[] pairLen = new double[segments];
        for (int i = 0; i < segments; i++) {
            GpxPoint a = gpxPoints.get(i), b = gpxPoints.get(i + 1);
            double len = haversineM(a.getLat(), a.getLon(), b.getLat(), b.getLon());
            pairLen[i] = len;
            // Pairs under 5 m keep a grade of 0, so GPS jitter on short steps cannot produce huge
            // grades. They still count in the moving average.
            if (len < 5.0)
                continue;
            // Grade is rise over run in percent, clamped to ±50. For example, 3 m up over 20 m
            // gives 15.
            pairGrades[i] = Math.max(-50.0, Math.min(50.0, 100.0 * ((b.getEle() - a.getEle()) / len)));
        }
        // Centred moving average over up to five pairs.
        double[] smoothedGrade = new double[segments];
        int smoothWindow = 2;

        for (int i = 0; i < segments; i++) {
            double sum = 0;
            int count = 0;
            // The window shrinks at the ends, so pair 0 averages pairs 0 to 2. It always includes
            // pair i, so count is never zero.
            for (int j = Math.max(0, i - smoothWindow); j <= Math.min(segments - 1, i + smoothWindow); j++) {
                sum += pairGrades[j];
                count++;
            }
            smoothedGrade[i] = sum / count;
        }

        // Debug share mode 2 gives each file its own slope layer instead of the shared one.
        boolean useDebugLayer = debugShareMode() == 2;
        // A debug layer is filled first and added to the map only after update(). The shared layer
        // is not updated here.
        if (!useDebugLayer && sharedSlopeLayer == null) {
            sharedSlopeLayer = new DmdVectorLayer(vtmMap);
            vtmMap.layers().add(sharedSlopeLayer);
            layers.add(sharedSlopeLayer);
        }
        VectorLayer targetLayer = useDebugLayer ? new DmdVectorLayer(vtmMap) : sharedSlopeLayer;

        List<GeoPoint> reusablePts = new ArrayList<>(2);

        // With a chunk length set, one colour per chunk of that many metres.
        double chunkMeters = slopeChunkMeters();
        if (chunkMeters > 0.0) {
            int piecesDrawn = addSlopeChunks(targetLayer, gpxPoints, smoothedGrade, pairLen, chunkMeters, strokeWidth);
            if (useDebugLayer) {
                targetLayer.update();
                vtmMap.layers().add(targetLayer);
                layers.add(targetLayer);
            }
            Log.d("GpxMapLayers", "Slope gradient: " + segments + " point pairs drawn as " + piecesDrawn
                    + " lines (one colour per " + (int) chunkMeters + " m)");
            return;
        }

        // Otherwise one line per point pair.
        int drawn = 0;
        for (int i = 0; i < segments; i++) {
            GpxPoint a = gpxPoints.get(i), b = gpxPoints.get(i + 1);
            int col = slopeToGradientColor(smoothedGrade[i]);
            Style st = buildSlopeSegmentStyle(col, strokeWidth);
            reusablePts.clear();
            reusablePts.add(new GeoPoint(a.getLat(), a.getLon()));
            reusablePts.add(new GeoPoint(b.getLat(), b.getLon()));
            targetLayer.add(new LineDrawable(reusablePts, st));
            drawn++;
        }

        if (useDebugLayer) {
            targetLayer.update();
            vtmMap.layers().add(targetLayer);
            layers.add(targetLayer);
        }

        Log.d("GpxMapLayers", "Slope gradient: " + drawn
                + " pieces added to the file's slope layer");
    }

    /**
     * Draws one coloured line per stretch of the route that shares a colour, using the per-pair colours from
     * {@code pairColors}. Each stretch is its own {@link LineDrawable} with a full {@link Style}.
     */
    private void addPairColorLayers(List<Layer> layers, List<GpxPoint> gpxPoints, int[] pairColors, float strokeWidth) {
        // Debug share mode 2 gives each file its own layer instead of the shared slope layer.
        boolean useDebugLayer = debugShareMode() == 2;
        if (!useDebugLayer && sharedSlopeLayer == null) {
            sharedSlopeLayer = new DmdVectorLayer(vtmMap);
            vtmMap.layers().add(sharedSlopeLayer);
            layers.add(sharedSlopeLayer);
        }
        VectorLayer targetLayer = useDebugLayer ? new DmdVectorLayer(vtmMap) : sharedSlopeLayer;

        List<GeoPoint> pieceBuffer = new ArrayList<>();
        // The caller guarantees at least two points and exactly one colour per pair.
        GpxPoint first = gpxPoints.get(0);
        pieceBuffer.add(new GeoPoint(first.getLat(), first.getLon()));
        int currentColor = pairColors[0];
        int piecesDrawn = 0;

        for (int i = 0; i < pairColors.length; i++) {
            // A colour change closes the current line. For example, colours A, A, B draw points
            // 0–2 in A and 2–3 in B.
            if (pairColors[i] != currentColor) {
                // Colour changed — flush the current piece.
                targetLayer.add(new LineDrawable(pieceBuffer, buildSlopeSegmentStyle(currentColor, strokeWidth)));
                piecesDrawn++;
                // Start a new piece seeded with the shared endpoint so there is no gap.
                GeoPoint sharedPt = pieceBuffer.get(pieceBuffer.size() - 1);
                pieceBuffer = new ArrayList<>();
                pieceBuffer.add(sharedPt);
                currentColor = pairColors[i];
            }
            GpxPoint next = gpxPoints.get(i + 1);
            pieceBuffer.add(new GeoPoint(next.getLat(), next.getLon()));
        }
        // Flush the last piece.
        if (pieceBuffer.size() >= 2) {
            // The buffer always holds at least two points here, since every pair appends a point
            // after any flush.
            targetLayer.add(new LineDrawable(pieceBuffer, buildSlopeSegmentStyle(currentColor, strokeWidth)));
            piecesDrawn++;
        }

        if (useDebugLayer) {
            targetLayer.update();
            vtmMap.layers().add(targetLayer);
            layers.add(targetLayer);
        }

        Log.d("GpxMapLayers", "Pair colours: " + pairColors.length + " point pairs drawn as " + piecesDrawn
                + " lines");
    }

    /**
     * Pools the smoothed grade over chunks of at least {@code chunkMeters} and draws one line per run of chunks
     * with the same rounded grade. Returns the number of lines drawn.
     */
    private int addSlopeChunks(VectorLayer targetLayer,
            List<GpxPoint> gpxPoints,
            double[] smoothedGrade,
            double[] pairLen,
            double chunkMeters,
            float strokeWidth) {
        List<GeoPoint> pieceBuffer = new ArrayList<>();
        int chunkPairStart = 0;
        // Holds the last grade bucket, not a colour. MIN_VALUE never matches a bucket, but the
        // first chunk finds the buffer empty, so nothing is flushed for it.
        int lastColor = Integer.MIN_VALUE;
        int piecesDrawn = 0;

        while (chunkPairStart < smoothedGrade.length) {
            double gradeDistanceSum = 0;
            double distance = 0;
            int chunkPairEnd = chunkPairStart;
            // A chunk closes on the first pair that brings it to chunkMeters, so it can run past
            // that length. The last chunk may be shorter.
            while (chunkPairEnd < smoothedGrade.length && distance < chunkMeters) {
                // The 0.01 m floor keeps distance above zero, so the division below never divides
                // by zero. It also lets runs of duplicate points still move the chunk forward.
                double len = Math.max(pairLen[chunkPairEnd], 0.01);
                gradeDistanceSum += smoothedGrade[chunkPairEnd] * len;
                distance += len;
                chunkPairEnd++;
            }

            double pooledGrade = gradeDistanceSum / distance;
            // Grades are bucketed to whole percent within ±30, and a new line starts only when the
            // bucket changes. For example, pooled grades of 7.4 and 6.6 both round to 7 and share
            // one line.
            int displayGradeBucket = (int) Math.round(Math.max(-30.0, Math.min(30.0, pooledGrade)));

            if (displayGradeBucket != lastColor && !pieceBuffer.isEmpty()) {
                targetLayer.add(new LineDrawable(pieceBuffer, buildSlopeSegmentStyle(slopeToGradientColor(lastColor), strokeWidth)));
                piecesDrawn++;
                // The next line is seeded with the last point so that adjacent colours meet
                // without a gap.
                GeoPoint sharedPt = pieceBuffer.get(pieceBuffer.size() - 1);
                pieceBuffer = new ArrayList<>();
                pieceBuffer.add(sharedPt);
            }

            if (pieceBuffer.isEmpty()) {
                GpxPoint start = gpxPoints.get(chunkPairStart);
                pieceBuffer.add(new GeoPoint(start.getLat(), start.getLon()));
            }
            for (int i = chunkPairStart; i < chunkPairEnd; i++) {
                GpxPoint next = gpxPoints.get(i + 1);
                pieceBuffer.add(new GeoPoint(next.getLat(), next.getLon()));
            }

            lastColor = displayGradeBucket;
            chunkPairStart = chunkPairEnd;
        }

        if (pieceBuffer.size() >= 2) {
            targetLayer.add(new LineDrawable(pieceBuffer, buildSlopeSegmentStyle(slopeToGradientColor(lastColor), strokeWidth)));
            piecesDrawn++;
        }
        return piecesDrawn;
    }

    /**
     * The grade is clamped to the stop range and blended linearly between the two stops around it.
     * For example, 10 % lies halfway between the 5 and 15 stops, so fraction is 0.5.
     */
    private static int slopeToGradientColor(double grade) {
        double g = Math.max(-30.0, Math.min(30.0, grade));

        if (g <= SLOPE_GRADIENT_STOPS_PCT[0]) {
            return SLOPE_GRADIENT_STOPS_COLOR[0];
        }
        if (g >= SLOPE_GRADIENT_STOPS_PCT[SLOPE_GRADIENT_STOPS_PCT.length - 1]) {
            return SLOPE_GRADIENT_STOPS_COLOR[SLOPE_GRADIENT_STOPS_COLOR.length - 1];
        }

        for (int i = 0; i < SLOPE_GRADIENT_STOPS_PCT.length - 1; i++) {
            double start = SLOPE_GRADIENT_STOPS_PCT[i];
            double end = SLOPE_GRADIENT_STOPS_PCT[i + 1];
            if (g >= start && g <= end) {
                float fraction = (float) ((g - start) / (end - start));
                return lerpColor(SLOPE_GRADIENT_STOPS_COLOR[i], SLOPE_GRADIENT_STOPS_COLOR[i + 1], fraction);
            }
        }
        // Reached only for a NaN grade, because NaN fails every comparison above. It gets the
        // colour of the 0 % stop.
        return 0xFF22C55E;
    }

    /**
     * Maps a surface segment to a quality colour, using its tracktype first, then its surface, then its smoothness.
     *
     * @param seg Surface segment with tracktype, surface and smoothness info
     * @return ARGB color int for quality classification
     */
    private static int surfaceQualityColor(SurfaceSegment seg) {
        // The first field holding a listed value decides, in the order tracktype, surface,
        // smoothness. An unlisted value falls through to the next field.
        if (seg.tracktype != null) {
            switch (seg.tracktype) {
                case "grade5":
                    return 0xFFFF2400;
                case "grade4":
                    return 0xFFFF9000;
                case "grade3":
                    return 0xFFFFFC00;
                case "grade2":
                    return 0xFF58EC54;
                case "grade1":
                    return 0xFF00FF24;
            }
        }
        if (seg.surface != null) {
            switch (seg.surface) {
                case "mud":
                case "sand":
                case "rock":
                case "rocky":
                case "bare_rock":
                case "stepping_stones":
                    return 0xFFFF2400;
                case "ground":
                case "earth":
                case "dirt":
                    return 0xFF58EC54;
                case "grass_paver":
                case "clay":
                case "soil":
                case "grass":
                    return 0xFFFFFC00;
                case "compacted":
                case "fine_gravel":
                case "gravel":
                case "pebblestone":
                case "unpaved":
                case "shells":
                    return 0xFF00FF24;
                case "salt":
                case "ice":
                case "snow":
                case "woodchips":
                    return 0xFFFF9000;
            }
        }

        if (seg.smoothness != null) {
            switch (seg.smoothness) {
                case "excellent":
                case "good":
                    return 0xFF00FF24;
                case "bad":
                    return 0xFFFFFC00;
                case "intermediate":
                    return 0xFF58EC54;
                case "horrible":
                    return 0xFFFF9000;
                case "very_bad":
                    return 0xFFFF9000;
                case "very_horrible":
                    return 0xFFFF2400;
                case "impassable":
                    return 0xFFFF2400;
            }
        }

        // Default: a neutral light tone if we don't know enough about the surface.
        return 0xFFE0D1BA;
    }

    /** Great-circle distance in metres between two coordinates. */
    private static double haversineM(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double halfLat = dLat / 2.0;
        double sinLat = Math.sin(halfLat) * Math.sin(halfLat);
        double cosProduct = Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double halfLon = dLon / 2.0;
        double h = sinLat + cosProduct * Math.sin(halfLon) * Math.sin(halfLon);
        // 1.2742E07 m is twice the mean Earth radius of 6371 km, as the haversine distance is
        // 2R·atan2(√h, √(1−h)).
        return 1.2742E07 * Math.atan2(Math.sqrt(h), Math.sqrt(1.0 - h));
    }

    /**
     * Null surface data, or a null or empty track, yields an empty DashBuild. In shared mode no
     * layers are created and only the drawable lists are filled.
     */
    private DashBuild buildDashOverlayLayers(List<GeoPoint> full,
                                             List<SurfaceSegment> surf,
                                             float width,
                                             int hueSeed,
                                             boolean wantOutline,
                                             boolean collectShared) {
        DashBuild out = new DashBuild();
        List<org.oscim.layers.Layer> layers = out.layers;
        if (surf == null || full == null || full.isEmpty()) return out;

        Style outlineStyle = wantOutline ? buildDashOutlineStyle(width) : null;

        int n = full.size();
        // Cumulative haversine distance in metres up to each point, with cum[0] = 0. For example,
        // three points 100 m apart give {0, 100, 200}.
        double[] cum = new double[n];
        for (int k = 1; k < n; k++) {
            GeoPoint a = full.get(k - 1);
            GeoPoint b = full.get(k);
            cum[k] = cum[k - 1] + SurfaceRules.haversineM(a.getLatitude(), a.getLongitude(),
                    b.getLatitude(), b.getLongitude());
        }
        // One outline/dash layer pair per unpaved run, unless drawables are collected for sharing.
        for (SurfaceRules.Run run : SurfaceRules.unpavedRuns(surf, cum)) {
            VectorLayer outlines = (!collectShared && outlineStyle != null) ? new DmdVectorLayer(vtmMap) : null;
            VectorLayer dashes = collectShared ? null : new DmdVectorLayer(vtmMap);
            boolean any = false;
            for (int s = run.firstSeg; s <= run.lastSeg; s++) {
                SurfaceSegment seg = surf.get(s);
                // Segment indices are clamped to the track. A segment that collapses to a single
                // point is skipped.
                int start = Math.max(0, seg.startIdx);
                int end = Math.min(full.size() - 1, seg.endIdx);
                if (start >= end) continue;
                List<GeoPoint> sub = new ArrayList<>(end - start + 1);
                for (int k = start; k <= end; k++) sub.add(full.get(k));
                if (sub.size() < 2) continue;
                Style dashStyle = buildColoredDashStyle(width, surfaceQualityColor(seg), hueSeed,
                        wantOutline);
                if (collectShared) {
                    if (outlineStyle != null) out.outlines.add(new LineDrawable(sub, outlineStyle));
                    out.dashes.add(new LineDrawable(sub, dashStyle));
                } else {
                    if (outlines != null) outlines.add(new LineDrawable(sub, outlineStyle));
                    dashes.add(new LineDrawable(sub, dashStyle));
                    any = true;
                }
            }
            // any is only set in per-run mode, so shared mode never adds layers here. Runs that
            // produced no line add no empty layers.
            if (any) {
                // Outline layer added first so it draws below the dashes.
                if (outlines != null) layers.add(outlines);
                layers.add(dashes);
            }
        }

        Log.d("GpxMapLayers", "Built " + layers.size() + " unpaved dash overlay layers, "
                + out.dashes.size() + " shared dash drawables");
        return out;
    }

    /**
     * Square bitmap 32 dp wide. It has a translucent outer disc at full radius, a solid centre
     * disc at a quarter of the size, and a white ring around that centre.
     */
    private MarkerSymbol createRoutePointSymbol(int centerColor, int outerColor) {
        int size = (int)(dpiScaled * 32);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        paint.setColor(outerColor);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);

        paint.setColor(centerColor);
        canvas.drawCircle(size / 2f, size / 2f, size / 4f, paint);

        paint.setColor(0xFFFFFFFF);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(2 * dpiScaled);
        canvas.drawCircle(size / 2f, size / 2f, size / 4f, paint);

        AndroidBitmap androidBitmap = new AndroidBitmap(bitmap);
        return new MarkerSymbol(androidBitmap, MarkerSymbol.HotspotPlace.CENTER);
    }

    /**
     * Symbols are built lazily and cached. A disabled point shows grey even if it was user-added.
     */
    private MarkerSymbol getRoutePointSymbol(GpxPoint point) {
        if (!point.isEnabled()) {
            if (routePointGreySymbol == null) {
                routePointGreySymbol = createRoutePointSymbol(0xFF888888, 0x40888888);
            }
            return routePointGreySymbol;
        } else if (point.isUserAdded()) {
            if (routePointBlueSymbol == null) {
                routePointBlueSymbol = createRoutePointSymbol(0xFF00B4FF, 0x4000B4FF);
            }
            return routePointBlueSymbol;
        } else {
            if (routePointGreenSymbol == null) {
                routePointGreenSymbol = createRoutePointSymbol(0xFF4CAF50, 0x404CAF50);
            }
            return routePointGreenSymbol;
        }
    }

    /**
     * True only for a non-null route with a point list of more than 500 entries.
     */
    public static boolean isOversizedRoute(GpxRoute route) {
        return route != null && route.getPoints() != null
                && route.getPoints().size() > 500;
    }

    private void addRoutePointMarkers(GpxRoute route, List<Layer> layers) {
        if (!showRoutePoints) return;
        if (routePointGreenSymbol == null) {
            routePointGreenSymbol = createRoutePointSymbol(0xFF4CAF50, 0x404CAF50);
        }
        ItemizedLayer markerLayer =
                new AtlasItemizedLayer(vtmMap, routePointGreenSymbol);

        List<GpxPoint> pts = route.getPoints();
        int total = pts.size();

        // Above the budget, start/end, user-added and disabled points are always kept
        // and the remaining points are thinned to every N-th one.
        boolean capped = total > 600;
        int keepEveryN = 1;
        if (capped) {
            int mandatory = 0;
            for (int i = 0; i < total; i++) {
                GpxPoint p = pts.get(i);
                if (i == 0 || i == total - 1 || p.isUserAdded() || !p.isEnabled()) mandatory++;
            }
            // Kept at least 1 so the division below never divides by zero when mandatory points
            // alone reach 600.
            int budgetForNonMandatory = Math.max(1, 600 - mandatory);
            int eligible = total - mandatory;
            // Ceiling division. For example, 1500 points with 3 mandatory give eligible 1497 and
            // budget 597, so N = 3. That keeps 499 eligible points, 502 markers in all.
            keepEveryN = (eligible + budgetForNonMandatory - 1) / budgetForNonMandatory;
            if (keepEveryN < 1) keepEveryN = 1;
        }
        // Only a presize hint. The list can still grow past 601 when mandatory points exceed the
        // budget.
        int capacity = capped ? Math.min(total, 600 + 1) : total;
        List<MarkerInterface> markers = new ArrayList<>(capacity);
        int eligibleIdx = 0;

        for (int i = 0; i < total; i++) {
            GpxPoint point = pts.get(i);

            boolean isStartEnd = (i == 0 || i == total - 1);
            boolean isSpecial = point.isUserAdded() || !point.isEnabled();
            boolean mandatory = isStartEnd || isSpecial;

            if (capped && !mandatory) {
                // eligibleIdx counts non-mandatory points only, so the first eligible point is
                // always kept.
                if (eligibleIdx++ % keepEveryN != 0) continue;
            }

            MarkerSymbol symbol = getRoutePointSymbol(point);
            // The fallback title uses a 1-based position.
            String title = point.getName() != null ? point.getName() : "Point " + (i + 1);

            MarkerItem markerItem = new MarkerItem(title, "",
                    new GeoPoint(point.getLat(), point.getLon()));
            markerItem.setMarker(symbol);
            markers.add(markerItem);
        }

        markerLayer.addItems(markers);
        if (capped) {
            Log.d("GpxMapLayers", "Route points decimated " + total + " → " + markers.size()
                    + " markers (budget 600)");
        }

        markerLayer.update();
        vtmMap.layers().add(markerLayer);
        layers.add(markerLayer);
    }

    private MarkerSymbol getDistancePinSymbol() {
        if (distancePinSymbol == null) {
            distancePinSymbol = createRoutePointSymbol(0xFFFFB300, 0x40FFB300);
        }
        return distancePinSymbol;
    }

    /**
     * One symbol is cached per label text. Pins with the same label on different tracks or routes
     * share a bitmap.
     */
    private MarkerSymbol getDistancePinSymbol(String label) {
        MarkerSymbol cached = distancePinSymbols.get(label);
        if (cached != null) return cached;
        Bitmap bmp = createDistancePinBitmap(label);
        MarkerSymbol sym = new MarkerSymbol(new AndroidBitmap(bmp), MarkerSymbol.HotspotPlace.CENTER);
        distancePinSymbols.put(label, sym);
        return sym;
    }

    private String distancePinLabel(int pinIndex) {
        // Example: with entry 50 and pin index 3, the label is "150" plus the unit. The unit falls
        // back to "km" when UnitUtils is not initialized.
        int intervalM = DISTANCE_PIN_INTERVALS[clampIntervalIdx(distancePinsIntervalIdx)] * pinIndex;
        String unit = UnitUtils.isInitialized() ? UnitUtils.getInstance().getDistanceUnit() : "km";
        return intervalM + " " + unit;
    }

    /**
     * Pill-shaped label. The width is text width plus 2 × padding plus 2 × stroke, at least 1 px.
     * At density 2 the padding is 18/8 px and the stroke is 3 px.
     */
    private Bitmap createDistancePinBitmap(String text) {

        float density = dpiScaled;
        final float textSp = 14f;
        final int fillColor = 0xFFFFB300;
        final int textColor = 0xFF1A1A2A;
        final int strokeColor = 0xFFFFFFFF;

        android.graphics.Paint textPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSp * density);
        textPaint.setTypeface(FontCache.getBold(context));
        textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);

        float textWidth = textPaint.measureText(text);
        android.graphics.Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;

        int paddingH = Math.round(9 * density);
        int paddingV = Math.round(4 * density);
        int strokeW = Math.max(1, Math.round(1.5f * density));
        int w = Math.max(1, Math.round(textWidth) + paddingH * 2 + strokeW * 2);
        int h = Math.max(1, Math.round(textHeight) + paddingV * 2 + strokeW * 2);

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        android.graphics.Paint bgPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        float radius = h / 2f;
        bgPaint.setStyle(android.graphics.Paint.Style.FILL);

        // The white full-size round rect is drawn first. The fill inset by strokeW then leaves
        // only a white border of that width.
        bgPaint.setColor(strokeColor);
        canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, bgPaint);

        bgPaint.setColor(fillColor);
        canvas.drawRoundRect(new RectF(strokeW, strokeW, w - strokeW, h - strokeW),
                radius - strokeW, radius - strokeW, bgPaint);

        // ascent is negative, so this baseline puts the text top just inside the stroke and
        // vertical padding.
        canvas.drawText(text, w / 2f, strokeW + paddingV - fm.ascent, textPaint);

        return bitmap;
    }

    private void addDistancePinMarkers(GpxFile file, List<Layer> layers) {
        double intervalM = distancePinIntervalMeters();
        // A non-positive interval turns distance pins off for this file.
        if (intervalM <= 0) return;

        ItemizedLayer pinLayer = new AtlasItemizedLayer(vtmMap, getDistancePinSymbol());
        List<MarkerItem> pinMarkers = new ArrayList<>();

        if (file.getTracks() != null) {
            for (GpxTrack track : file.getTracks()) {
                if (!track.isVisible()) continue;
                List<List<GpxPoint>> segments = track.getSegments();
                if (segments == null) continue;
                for (List<GpxPoint> segment : segments) {
                    if (segment == null || segment.size() < 2) continue;
                    List<GpxPoint> pts = segment;
                    // A reversed track is measured on a reversed copy, so pins count from the
                    // displayed start. The segment list itself is left in its order.
                    if (track.isHighlighted()) {
                        pts = new ArrayList<>(segment);
                        Collections.reverse(pts);
                    }
                    addDistancePinsAlong(pts, pinMarkers, intervalM);
                }
            }
        }

        if (file.getRoutes() != null) {
            for (GpxRoute route : file.getRoutes()) {
                if (!route.isVisible()) continue;

                // A calculated route, when present, is measured instead of the raw route points.
                List<GpxPoint> pts = route.hasCalculatedRoute()
                        ? route.getCalculatedPoints() : route.getPoints();
                if (pts == null || pts.size() < 2) continue;

                addDistancePinsAlong(pts, pinMarkers, intervalM);
            }
        }

        // With no pins, the layer is neither registered nor added to the map.
        if (pinMarkers.isEmpty()) return;

        DistancePinState state = new DistancePinState(pinLayer, pinMarkers,
                Math.max(1, Math.round(dpiScaled * 4f)));
        // The state is registered before the bucket is applied, so later zoom changes find it.
        distancePinsByFile.put(file.getId(), state);
        applyDistancePinBucket(state, currentZoomBucket());

        pinLayer.update();
        vtmMap.layers().add(pinLayer);
        layers.add(pinLayer);
    }

    /**
     * Each call restarts at distance 0 and pin index 1, so every segment and route is numbered on
     * its own.
     */
    private void addDistancePinsAlong(List<GpxPoint> points, List<MarkerItem> out, double intervalM) {
        double nextAtM = intervalM;
        double accumulated = 0.0;
        int pinIndex = 0;

        for (int i = 0; i < points.size() - 1; i++) {
            GpxPoint a = points.get(i);
            GpxPoint b = points.get(i + 1);
            double segLen = haversineM(a.getLat(), a.getLon(), b.getLat(), b.getLon());
            // Zero-length steps are skipped to avoid dividing by zero below.
            if (segLen <= 0) continue;

            // One step can hold several pins. For example, with a 100 m interval and a 250 m first
            // step, pins fall at t = 0.4 and 0.8, and the next target becomes 300 m.
            while (accumulated + segLen >= nextAtM) {

                double t = (nextAtM - accumulated) / segLen;
                // The clamp keeps rounding from placing a pin outside the step. Position is
                // interpolated linearly in latitude/longitude.
                if (t < 0) t = 0;
                if (t > 1) t = 1;
                double lat = a.getLat() + (b.getLat() - a.getLat()) * t;
                double lon = a.getLon() + (b.getLon() - a.getLon()) * t;
                pinIndex++;
                String label = distancePinLabel(pinIndex);

                MarkerItem pin = new MarkerItem(pinIndex, label, "", new GeoPoint(lat, lon));
                pin.setMarker(getDistancePinSymbol(label));
                out.add(pin);
                nextAtM += intervalM;
            }
            accumulated += segLen;
        }
    }

    /**
     * Cluster markers carry a WaypointCluster as uid and waypoint markers carry their Integer
     * index. Anything else yields null.
     */
    private static Object markerUid(MarkerInterface item) {
        if (item instanceof MarkerItem) {
            return ((MarkerItem) item).getUid();
        }
        return null;
    }

    private void addWaypointLayers(GpxFile file, List<Layer> layers) {
        // Re-evaluated first so waypointLabelsHiddenByZoom is current before wantLabels is
        // computed below.
        if (showWaypointLabels && vtmMap != null) {
            MapPosition mp = new MapPosition();
            vtmMap.getMapPosition(mp);
            evaluateWaypointLabelZoom(mp);
        }

        int fallbackDrawable = R.drawable.gpx_pin_other;
        MarkerSymbol fallbackSymbol = getSymbolForDrawable(fallbackDrawable);
        org.oscim.map.Map map = vtmMap;
        ItemizedLayer waypointLayer = new AtlasItemizedLayer(map, new ArrayList<MarkerInterface>(), fallbackSymbol, new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
            @Override
            public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                Object uid = markerUid(item);
                if (uid instanceof WaypointCluster) {
                    // A tap on a cluster zooms in and is consumed without notifying the waypoint
                    // listener.
                    zoomIntoCluster((WaypointCluster) uid);
                    return true;
                }
                if (gpxWaypointTapListener != null && uid instanceof Integer) {
                    int wIndex = (Integer) uid;
                    // The index is checked against the file's current waypoint list before it is
                    // reported.
                    if (wIndex >= 0 && wIndex < file.getWaypoints().size()) {
                        gpxWaypointTapListener.onWaypointTapped(file, wIndex);
                    }
                }
                return true;
            }

            @Override
            public boolean onItemLongPress(int index, MarkerInterface item) {
                return false;
            }
        });
        // The marker uid is the index into the full waypoint list, hidden ones included, so a tap
        // maps back to the right waypoint.
        List<MarkerInterface> waypoints = new ArrayList<>(file.getWaypoints().size());
        boolean wantLabels = showWaypointLabels && !waypointLabelsHiddenByZoom;
        List<MarkerItem> labelItems = wantLabels ? new ArrayList<>() : null;
        List<MarkerSymbol> labelSymbols = wantLabels ? new ArrayList<>() : null;
        List<Integer> labelSymbolIds = wantLabels ? new ArrayList<>() : null;
        List<String> labelTexts = wantLabels ? new ArrayList<>() : null;
        List<Boolean> labelPriorities = wantLabels ? new ArrayList<>() : null;

        List<TrackWaypoint> gwpts = file.getWaypoints();
        for (int i = 0; i < gwpts.size(); i++) {
            TrackWaypoint wpt = gwpts.get(i);
            if (!wpt.isEnabled()) continue;
            int drawable = GpxSymbolUtils.getDrawableForSym(wpt.getDescription());
            // The label is trimmed. A blank or missing name still gets a marker but no label.
            String label = wpt.getName() != null ? wpt.getName().trim() : "";
            String title = wpt.getName() != null ? wpt.getName() : "";
            String desc = wpt.getCategory() != null ? wpt.getCategory() : "";
            MarkerItem markerItem = new MarkerItem(i, title, desc, new GeoPoint(wpt.getLatitude(), wpt.getLongitude()));
            MarkerSymbol markerSymbol = getSymbolForDrawable(drawable);
            markerItem.setMarker(markerSymbol);
            if (wantLabels && !label.isEmpty()) {
                labelItems.add(markerItem);
                labelSymbols.add(markerSymbol);
                labelSymbolIds.add(drawable);
                labelTexts.add(label);
                labelPriorities.add(wpt.isSelected());
            }
            waypoints.add(markerItem);
        }

        // Old cluster state is dropped first. 100 or more waypoints are clustered per zoom bucket,
        // while fewer are added as plain items.
        waypointClustersByFile.remove(file.getId());
        if (waypoints.size() >= 100) {

            WaypointClusterState state = new WaypointClusterState(file.getId(), waypointLayer, waypoints);
            waypointClustersByFile.put(file.getId(), state);
            applyWaypointBucket(state, currentZoomBucket());
        } else {

            waypointLayer.addItems(waypoints);
        }
        waypointLayer.update();
        vtmMap.layers().add(waypointLayer);
        layers.add(waypointLayer);
        waypointMarkerLayerByFile.put(file.getId(), waypointLayer);

        // The previous label set is always dropped. A new one is stored only when labels are
        // wanted and at least one waypoint has a name.
        waypointLabelsByFile.remove(file.getId());
        if (labelItems != null && !labelItems.isEmpty()) {
            waypointLabelsByFile.put(file.getId(),
                    new WaypointLabelSet(file.getId(), waypointLayer, labelItems, labelSymbols,
                            labelSymbolIds, labelTexts, labelPriorities));
        }

        // The map is redrawn only if labels near the view were placed and updates are not
        // suppressed.
        if (vtmMap != null && hasNearViewLabels()
                && placeLabels(labelPassBox()) && !suppressMapUpdate) {
            vtmMap.updateMap(true);
        }
    }

    /** Data of a waypoint cluster marker: its file, member count and world bounds. */
    static final class WaypointCluster {
        final String fileId;
        final int count;
        /**
         * The bounds come from clusterer.x/y of the members, and zoomIntoCluster turns them back
         * into lat/lon with MercatorProjection.
         */
        final double minX;
        final double minY;
        final double maxX;
        final double maxY;

        WaypointCluster(String fileId, int count, double minX, double minY, double maxX, double maxY) {
            this.fileId = fileId;
            this.count = count;
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
        }
    }

    private static final class TooltipLayout {
        String label;
        int w, h;
        float cornerR;
        int pillW, pillH;
        int pointerHalfW, pointerH;
        int padH, padV;
        int border;
        android.graphics.Paint.FontMetrics fm;
    }

    private static final class PinBoxes {
        int count;
        /**
         * The initial 256 floats equal 64 boxes of four, matching anchorX.
         */
        float[] rects = new float[256];   // 4 floats per box: left,top,right,bottom
        float[] anchorX = new float[64];

        int add(float ax, float left, float top, float right, float bottom) {
            // rects holds four floats per box and must stay exactly four times the length of
            // anchorX; both arrays start at 64 boxes. When they grow, anchorX doubles to count * 2
            // and rects to count * 8, so the ratio holds. The returned index addresses both
            // arrays.
            if (count == anchorX.length) {
                anchorX = java.util.Arrays.copyOf(anchorX, count * 2);
                rects = java.util.Arrays.copyOf(rects, count * 8);
            }
            int i = count;
            anchorX[i] = ax;
            int o = i * 4;
            rects[o] = left; rects[o + 1] = top; rects[o + 2] = right; rects[o + 3] = bottom;
            count = count + 1;
            return i;
        }
    }

    private static List<org.oscim.layers.marker.MarkerItem> hubEntryItems(List<HubLabelEntry> src) {
        List<org.oscim.layers.marker.MarkerItem> out = new ArrayList<>(src.size());
        for (HubLabelEntry entry : src) out.add(entry.item);
        return out;
    }
    private static List<org.oscim.layers.marker.MarkerSymbol> hubEntryBare(List<HubLabelEntry> src) {
        List<org.oscim.layers.marker.MarkerSymbol> out = new ArrayList<>(src.size());
        for (HubLabelEntry entry : src) out.add(entry.bare);
        return out;
    }
    private static List<String> hubEntryNames(List<HubLabelEntry> src) {
        List<String> out = new ArrayList<>(src.size());
        for (HubLabelEntry entry : src) out.add(entry.name);
        return out;
    }

    private boolean hasNearViewLabels() {
        return !waypointLabelsByFile.isEmpty() || hubLabels != null;
    }

    /**
     * This compares by identity, so a set that has been replaced by a newer one for the same file
     * does not count as current.
     */
    private boolean isCurrentLabelSet(NearViewLabels set) {
        if (set == hubLabels) return true;
        return set instanceof WaypointLabelSet
                && waypointLabelsByFile.get(((WaypointLabelSet) set).fileId) == set;
    }

    /** Mercator box {xmin, ymin, xmax, ymax} of the view extended by half the larger screen side,
     *  or null when the map has no size or the box is not valid yet. */
    private double[] nearViewBox(MapPosition pos) {
        if (vtmMap == null) return null;
        int width = vtmMap.getWidth();
        int height = vtmMap.getHeight();
        if (width <= 0 || height <= 0) return null;
        // The margin is half the larger screen side in pixels, for example 960 on a 1080x1920 map.
        Box bBox = vtmMap.viewport().getBBox(null, (int) Math.round(Math.max(width, height) * 0.5));
        // Any NaN coordinate makes the sum NaN, so one check covers all four.
        if (Double.isNaN(bBox.xmin + bBox.xmax + bBox.ymin + bBox.ymax)) return null;
        return new double[]{bBox.xmin, bBox.ymin, bBox.xmax, bBox.ymax};
    }

    /** Records the current camera as the last label pass position and returns its near-view box. */
    private double[] labelPassBox() {
        MapPosition pos = new MapPosition();
        vtmMap.getMapPosition(pos);
        labelPassY = pos.y;
        labelPassScale = pos.scale;
        labelPassBearing = pos.bearing;
        labelPassTilt = pos.tilt;
        // labelPassX is written last because NaN in it means no pass has run yet.
        // maybeQueueLabelPass reads it first, so a non-NaN value guarantees that the other
        // volatile fields already hold this pass's camera.
        labelPassX = pos.x;
        return nearViewBox(pos);
    }

    private void refreshLabelsNearView() {
        // The flag is cleared before the pass so that a move during this pass can queue another
        // one.
        labelPassPending = false;
        if (vtmMap != null && hasNearViewLabels() && placeLabels(labelPassBox()) && !suppressMapUpdate) {
            vtmMap.updateMap(true);
        }
    }

    private void queueLabelPass() {
        if (labelPassPending || !hasNearViewLabels() || vtmMap == null) return;
        labelPassPending = true;
        // The 200 ms delay merges bursts of requests into one pass. While a pass is pending,
        // further requests are ignored.
        mainHandler.postDelayed(labelPassRunnable, 200L);
    }

    /** Adds the screen boxes of a layer's bitmap pins inside the given Mercator box. For pins of
     *  the label set, the box index is stored in pinOfLabel at the label's index. */
    private static void addPinBoxes(PinBoxes boxes, ItemizedLayer layer, NearViewLabels set, int[] pinOfLabel,
            double[] box, Viewport viewport, Point point) {
        if (!layer.isEnabled()) return;
        List<MarkerInterface> markers;
        // The item list is copied while holding the layer's lock so that iteration works on a
        // snapshot.
        synchronized (layer) {
            markers = new ArrayList<>(layer.getItemList());
        }
        for (MarkerInterface marker : markers) {
            if (!(marker instanceof MarkerItem)) continue;
            MarkerItem item = (MarkerItem) marker;
            // Labelled items are measured with their cached Mercator position and bare symbol, so
            // the obstacle box is the pin alone, not the pin plus its current label.
            Integer labelIdx = set != null ? set.indexOf.get(item) : null;
            double x;
            double y;
            MarkerSymbol symbol;
            if (labelIdx != null) {
                x = set.xs[labelIdx];
                y = set.ys[labelIdx];
                symbol = set.bare[labelIdx];
            } else {
                GeoPoint geoPoint = item.getPoint();
                x = MercatorProjection.longitudeToX(geoPoint.getLongitude());
                y = MercatorProjection.latitudeToY(geoPoint.getLatitude());
                symbol = item.getMarker();
            }
            if (x < box[0] || x > box[2] || y < box[1] || y > box[3]
                    || symbol == null || !symbol.isBitmap()) continue;
            viewport.toScreenPoint(x, y, false, point);
            float w = symbol.getBitmap().getWidth();
            float h = symbol.getBitmap().getHeight();
            // The hotspot is a fraction of the bitmap size. For a 40x60 pin with hotspot (0.5, 1)
            // at screen (100, 200), the box is left 80, top 140, right 120, bottom 200.
            float left = (float) point.x - symbol.getHotspot().x * w;
            float top = (float) point.y - symbol.getHotspot().y * h;
            int pin = boxes.add((float) point.x, left, top, left + w, top + h);
            if (labelIdx != null) {
                pinOfLabel[labelIdx] = pin;
            }
        }
    }

    /** Chooses which labels of all label sets fit above their pins without overlapping pins or
     *  each other (priority labels first) and applies the result. Returns whether any marker changed. */
    private boolean placeLabels(double[] box) {
        List<NearViewLabels> sets = new ArrayList<>(waypointLabelsByFile.values());
        HubLabelSet hubLabels = this.hubLabels;
        if (hubLabels != null) sets.add(hubLabels);
        if (sets.isEmpty() || vtmMap == null) return false;
        int setCount = sets.size();
        int[][] pinOfLabel = new int[setCount][];
        for (int s = 0; s < setCount; s++) {
            // A value of -1 means the label's pin is outside the near-view box or not a bitmap.
            // Only labels whose pin got a box become candidates.
            pinOfLabel[s] = new int[sets.get(s).items.length];
            Arrays.fill(pinOfLabel[s], -1);
        }
        PinBoxes boxes = new PinBoxes();
        // With a null box no pins are collected, so there are no candidates and every label
        // reverts to its bare symbol.
        if (box != null) {
            ViewController viewport = vtmMap.viewport();
            Point point = new Point();
            for (Map.Entry<String, Layer> entry : waypointMarkerLayerByFile.entrySet()) {
                if (!(entry.getValue() instanceof ItemizedLayer)) continue;
                WaypointLabelSet set = waypointLabelsByFile.get(entry.getKey());
                addPinBoxes(boxes, (ItemizedLayer) entry.getValue(), set,
                        set != null ? pinOfLabel[sets.indexOf(set)] : null, box, viewport, point);
            }
            ItemizedLayer hubLayer = this.hubLocationMarkerLayer;
            if (hubLayer != null) {
                HubLabelSet currentHub = this.hubLabels;
                addPinBoxes(boxes, hubLayer, currentHub,
                        currentHub != null ? pinOfLabel[setCount - 1] : null, box, viewport, point);
            }
            // Distance pins and auto POI markers are obstacles only: labels must avoid them, but
            // they get no labels themselves.
            for (DistancePinState state : distancePinsByFile.values()) {
                addPinBoxes(boxes, state.layer, null, null, box, viewport, point);
            }
            ItemizedLayer autoPoiLayer = this.autoPoiMarkerLayer;
            if (autoPoiLayer != null) {
                addPinBoxes(boxes, autoPoiLayer, null, null, box, viewport, point);
            }
        }
        int candidateCount = 0;
        for (int[] pins : pinOfLabel) {
            for (int pin : pins) {
                if (pin >= 0) candidateCount++;
            }
        }
        int[] candidateSet = new int[candidateCount];
        int[] candidateLabel = new int[candidateCount];
        int c = 0;
        for (int s = 0; s < setCount; s++) {
            for (int l = 0; l < pinOfLabel[s].length; l++) {
                if (pinOfLabel[s][l] >= 0) {
                    candidateSet[c] = s;
                    candidateLabel[c] = l;
                    c++;
                }
            }
        }
        Integer[] order = new Integer[candidateCount];
        for (int k = 0; k < candidateCount; k++) order[k] = k;
        // Priority labels sort first, because !priority is false for them. Arrays.sort on objects
        // is stable, so within each group the order stays set order, then label index. Earlier
        // ranks get placed first.
        Arrays.sort(order, (a, b) -> Boolean.compare(
                !sets.get(candidateSet[a]).priority[candidateLabel[a]],
                !sets.get(candidateSet[b]).priority[candidateLabel[b]]));
        android.graphics.Paint[] paints = new android.graphics.Paint[setCount];
        for (NearViewLabels set : sets) {
            int sizePercent = set.labelSizePercent();
            // A changed label size percent invalidates every measured width and height. Zero marks
            // a label as unmeasured.
            if (set.measuredAt != sizePercent) {
                Arrays.fill(set.tipW, 0);
                Arrays.fill(set.tipH, 0);
                set.measuredAt = sizePercent;
            }
        }
        // gap is whole pixels, while halfGap is not rounded. At dpiScaled 2.625, gap is 5 and
        // halfGap is 2.625.
        float gap = Math.round(dpiScaled * 2.0F);
        float halfGap = dpiScaled * 2.0F / 2.0F;
        float[] labelRects = new float[candidateCount * 4];
        int[] anchorPin = new int[candidateCount];
        for (int rank = 0; rank < candidateCount; rank++) {
            int s = candidateSet[order[rank]];
            int l = candidateLabel[order[rank]];
            NearViewLabels set = sets.get(s);
            if (set.tipW[l] == 0) {
                // One paint is created per set per pass, and only if some label in that set needs
                // measuring.
                if (paints[s] == null) paints[s] = tooltipTextPaint(set.measuredAt);
                TooltipLayout layout = layoutTooltip(set.names[l], paints[s], set.measuredAt);
                set.tipW[l] = layout.w;
                set.tipH[l] = layout.h;
            }
            int pin = pinOfLabel[s][l];
            float anchorX = boxes.anchorX[pin];
            // The label's bottom sits gap pixels above the top of its pin box.
            float labelBottom = boxes.rects[pin * 4 + 1] - gap;
            int o = rank * 4;
            // Each side is padded by halfGap, so two touching padded rects keep a full 2 dp gap
            // between the labels.
            labelRects[o] = anchorX - set.tipW[l] / 2.0F - halfGap;
            labelRects[o + 1] = labelBottom - set.tipH[l] - halfGap;
            labelRects[o + 2] = anchorX + set.tipW[l] / 2.0F + halfGap;
            labelRects[o + 3] = labelBottom + halfGap;
            anchorPin[rank] = pin;
        }
        boolean[] placed = LabelPlacer.place(boxes.rects, boxes.count, labelRects, candidateCount, anchorPin,
                dpiScaled * 48.0F);
        boolean changed = false;
        for (int s = 0; s < setCount; s++) {
            boolean[] show = new boolean[sets.get(s).items.length];
            for (int rank = 0; rank < candidateCount; rank++) {
                if (placed[rank] && candidateSet[order[rank]] == s) {
                    show[candidateLabel[order[rank]]] = true;
                }
            }
            changed |= applyLabels(sets.get(s), show);
        }
        return changed;
    }

    /** Swaps markers between bare and labelled symbols; labels not cached yet (at most 150 per
     *  pass) are built in the background. Returns whether any marker changed. */
    private boolean applyLabels(NearViewLabels set, boolean[] place) {
        // wanted is rebuilt on every pass. A background build applies only labels that are still
        // wanted when it finishes.
        set.wanted.clear();
        int[] need = null;
        int nNeed = 0;
        boolean ch = false;
        for (int i = 0; i < set.items.length; i++) {
            org.oscim.layers.marker.MarkerItem item = set.items[i];
            if (!place[i]) {
                if (set.labelled.remove(item)) {
                    item.setMarker(set.bare[i]);
                    ch = true;
                }
            } else {
                set.wanted.add(item);
                if (!set.labelled.contains(item)) {
                    org.oscim.layers.marker.MarkerSymbol cached = set.cachedLabel(i);
                    if (cached == null) {
                        // At most 150 missing labels are requested per pass. The rest stay bare
                        // until a later pass asks for them again.
                        if (nNeed < 150) {
                            if (need == null) need = new int[Math.min(set.items.length, 150)];
                            need[nNeed++] = i;
                        }
                    } else {
                        item.setMarker(cached);
                        set.labelled.add(item);
                        ch = true;
                    }
                }
            }
        }
        if (ch) set.layer.update();
        if (nNeed > 0) scheduleLabelBuild(set, Arrays.copyOf(need, nNeed));
        return ch;
    }

    private void scheduleLabelBuild(NearViewLabels set, int[] need) {
        final org.oscim.layers.marker.MarkerSymbol[] built = new org.oscim.layers.marker.MarkerSymbol[need.length];
        gpxBuildExecutor().execute(() -> {
            try {
                for (int i = 0; i < need.length; i++) built[i] = set.buildLabel(need[i]);
            } catch (Throwable t) {
                android.util.Log.w("GpxMapLayers", "Name label rasterisation failed (pins stay unlabeled): " + t.getMessage());
                return;
            }
            mainHandler.post(() -> {
                // The set may have been replaced or removed while its labels were built. Results
                // for a stale set are dropped.
                if (vtmMap == null || !isCurrentLabelSet(set)) return;
                boolean changed = false;
                for (int i = 0; i < need.length; i++) {
                    org.oscim.layers.marker.MarkerItem item = set.items[need[i]];
                    // An item is skipped if its build failed, it is no longer wanted, or a label
                    // was already applied from the cache in the meantime.
                    if (built[i] == null || !set.wanted.contains(item) || set.labelled.contains(item)) continue;
                    item.setMarker(built[i]);
                    set.labelled.add(item);
                    changed = true;
                }
                if (!changed) return;
                set.layer.update();
                if (!suppressMapUpdate) {
                    vtmMap.updateMap(true);
                }
            });
        });
    }

    /** Queues a label pass when no pass ran yet or the camera moved, zoomed, rotated or tilted
     *  noticeably since the last one. */
    private void maybeQueueLabelPass(MapPosition pos) {
        if (labelPassPending || !hasNearViewLabels() || vtmMap == null) return;
        double labelX = labelPassX;
        if (!Double.isNaN(labelX)) {
            // Positions are in Mercator units of 0 to 1, and Tile.SIZE * scale is the world width
            // in pixels, so drift is measured in screen pixels.
            double pixels = Tile.SIZE * pos.scale;
            double driftX = Math.abs(pos.x - labelX) * pixels;
            double driftY = Math.abs(pos.y - labelPassY) * pixels;
            // A stored scale of zero forces a ratio of 2.0, which counts as moved.
            double scaleRatio = labelPassScale > 0.0 ? pos.scale / labelPassScale : 2.0;
            // This is the shortest angle between the bearings. For 350 and 5 degrees the raw
            // difference is 345, which becomes 15.
            float bearingDelta = Math.abs(pos.bearing - labelPassBearing) % 360f;
            bearingDelta = Math.min(bearingDelta, 360f - bearingDelta);
            // A pass is due after a pan of more than a quarter of the screen (270 px on a 1080 px
            // wide map), a zoom of more than 10%, or a rotation or tilt of more than 10 degrees.
            boolean moved = driftX > vtmMap.getWidth() * 0.25
                    || driftY > vtmMap.getHeight() * 0.25
                    || scaleRatio > 1.1
                    || scaleRatio < 1.0 / 1.1
                    || bearingDelta > 10f
                    || Math.abs(pos.tilt - labelPassTilt) > 10f;
            if (!moved) return;
        }
        // This is also reached when labelPassX is NaN, so the first pass is always queued.
        labelPassPending = true;
        mainHandler.postDelayed(labelPassRunnable, 200L);
    }

    /** Rebuilds the waypoint marker layer of a loaded file. */
    public void refreshFileWaypointMarkers(GpxFile gpxFile) {
        if (gpxFile == null || vtmMap == null) return;
        List<Layer> layers = fileLayers.get(gpxFile.getId());
        if (layers == null) return;
        // The old layer is removed from the map and from the file's list, so a rebuild never
        // leaves two waypoint layers.
        Layer existing = waypointMarkerLayerByFile.remove(gpxFile.getId());
        if (existing != null) {
            existing.setEnabled(false);
            vtmMap.layers().remove(existing);
            layers.remove(existing);
        }
        // A file without waypoints ends up with no waypoint layer.
        if (!gpxFile.getWaypoints().isEmpty()) {
            addWaypointLayers(gpxFile, layers);
        }
        requestLayerReorder();
        if (!suppressMapUpdate) {
            vtmMap.updateMap(true);
        }
    }

    /** Binds a map listener that forwards every map event to onMapInteraction(). */
    private void registerWaypointLabelZoomListener() {
        // The listener is bound only once. Repeated calls do nothing.
        if (vtmMap == null || waypointLabelZoomListener != null) return;
        waypointLabelZoomListener = new org.oscim.map.Map.UpdateListener() {
            @Override
            public void onMapEvent(Event e, MapPosition pos) {
                onMapInteraction();
            }
        };
        vtmMap.events.bind(waypointLabelZoomListener);
    }

    /** Queues a label pass if needed and, when the scale changed, restarts the 250 ms zoom settle. */
    public void onMapInteraction() {
        // When no labels, clusters, distance pins or zoom hiding are active, nothing depends on
        // map movement.
        if (vtmMap == null
                || (!showWaypointLabels && !isAutoPoiZoomHideActive()
                && waypointClustersByFile.isEmpty() && distancePinsByFile.isEmpty()
                && hubLabels == null)) return;
        MapPosition pos = new MapPosition();
        vtmMap.getMapPosition(pos);
        maybeQueueLabelPass(pos);
        double scale = pos.scale;
        // Scale changes within 0.01% (0.1 at scale 1000) count as no zoom and do not restart the
        // settle timer.
        if (lastInteractionScale > 0
                && Math.abs(scale - lastInteractionScale) <= lastInteractionScale * 0.0001) return;
        lastInteractionScale = scale;
        // Removing the callback before posting debounces the settle, so it runs 250 ms after the
        // last scale change.
        mainHandler.removeCallbacks(zoomLabelSettleRunnable);
        mainHandler.postDelayed(zoomLabelSettleRunnable, 250L);
    }

    private void settleWaypointLabelZoom() {
        if (vtmMap == null) return;
        MapPosition pos = new MapPosition();
        vtmMap.getMapPosition(pos);
        if (showWaypointLabels) {
            boolean before = waypointLabelsHiddenByZoom;
            evaluateWaypointLabelZoom(pos);
            if (waypointLabelsHiddenByZoom != before) applyWaypointLabelZoomVisibility();
        }
        if (isAutoPoiZoomHideActive()) {
            boolean before = autoPoiMarkersHiddenByZoom;
            evaluateAutoPoiZoom(pos);
            if (autoPoiMarkersHiddenByZoom != before) applyAutoPoiZoomVisibility();
        }
        applyZoomDependentMarkers(pos);
        // This runs the label pass directly instead of queueing it, so labels match the settled
        // zoom at once.
        refreshLabelsNearView();
    }

    private void evaluateAutoPoiZoom(MapPosition pos) {
        if (pos == null || vtmMap == null) return;
        if (!isAutoPoiZoomHideActive()) {
            autoPoiMarkersHiddenByZoom = false;
            return;
        }
        double groundResolution = org.oscim.core.MercatorProjection.groundResolution(pos);
        // With no valid resolution, the previous hidden state is kept.
        if (groundResolution <= 0) return;
        // Hide when 110 scaled pixels span more than the configured distance.
        double spanMeters = groundResolution * (org.oscim.backend.CanvasAdapter.getScale() * 110.0F);
        int idx = clampAutoPoiHideIdx(autoPoiHideIdx);
        // The hide threshold is the configured distance. At index 1 (5 km), a resolution of 20
        // m/px and scale 2 gives 20 * 220 = 4400 m, so markers stay shown.
        autoPoiMarkersHiddenByZoom = spanMeters
                > AUTO_POI_HIDE_DISTANCES_KM[Math.min(idx,
                AUTO_POI_HIDE_DISTANCES_KM.length - 1)] * 1000.0;
    }

    private void applyAutoPoiZoomVisibility() {
        if (vtmMap == null || autoPoiMarkerLayer == null) return;
        boolean shouldEnable = !autoPoiMarkersHiddenByZoom;
        // Returning early when nothing changes avoids a needless map redraw.
        if (autoPoiMarkerLayer.isEnabled() == shouldEnable) return;
        autoPoiMarkerLayer.setEnabled(shouldEnable);
        vtmMap.updateMap(true);
    }

    private void evaluateWaypointLabelZoom(MapPosition pos) {
        if (pos == null || vtmMap == null) return;
        double groundResolution = org.oscim.core.MercatorProjection.groundResolution(pos);
        if (groundResolution <= 0) return;
        // Hide when 110 scaled pixels span more than the configured distance.
        double spanMeters = groundResolution * (org.oscim.backend.CanvasAdapter.getScale() * 110.0F);
        int idx = clampHideIdx(waypointLabelHideIdx);
        waypointLabelsHiddenByZoom = spanMeters
                > WAYPOINT_LABEL_HIDE_DISTANCES_KM[idx] * 1000.0;
    }

    /**
     * Rebuilds the waypoint markers of every mounted file with map updates held
     * back, then either re-shows the appearance preview or updates the map once.
     */
    private void applyWaypointLabelZoomVisibility() {
        if (vtmMap == null) return;
        // The previous value is restored, not reset to false, so a caller that was already
        // suppressing updates keeps that suppression.
        boolean prev = suppressMapUpdate;
        suppressMapUpdate = true;
        try {
            // Iterate over a copy, so changes to mountedFilesById made while markers are refreshed
            // cannot break the loop.
            for (GpxFile f : new ArrayList<>(mountedFilesById.values()))
                refreshFileWaypointMarkers(f);
        } finally {
            suppressMapUpdate = prev;
        }
        // This runs after the flag is restored, so the map update happens only when no outer
        // caller is suppressing updates.
        if (!appearancePreviewLayers.isEmpty()) showAppearancePreview();
        else if (!suppressMapUpdate) vtmMap.updateMap(true);
    }

    /**
     * Quantizes a map scale into half-octave zoom buckets, so re-decluttering
     * only happens when the zoom moves far enough. Non-positive scales map to
     * {@link Integer#MIN_VALUE}.
     */
    static int zoomBucket(double scale) {
        // Written as !(scale > 0) so that NaN is rejected along with zero and negative scales.
        if (!(scale > 0)) return Integer.MIN_VALUE;
        // Twice log2 of the scale, floored, gives half-octave buckets: scale 1000 has log2 about
        // 9.97 and lands in bucket 19, while scale 2^14 gives exactly 28. The 1e-9 keeps exact
        // powers of two from flooring one bucket low through rounding error.
        return (int) Math.floor(2.0 * Math.log(scale) / Math.log(2.0) + 1e-9);
    }

    static double bucketScale(int bucket) {
        // This is the inverse of zoomBucket: bucket 28 gives 2^14 = 16384, and bucket 19 gives
        // 2^9.5, about 724.
        return Math.pow(2.0, bucket / 2.0);
    }

    /** Importance tier of a distance pin by its value: 0 for multiples of 10,
     *  1 for multiples of 5, 2 for even values, 3 otherwise. */
    static int distancePinTier(int m) {
        // The checks run from coarsest to finest, so 20 is tier 0, 15 is tier 1, 4 is tier 2 and 3
        // is tier 3; 0 is tier 0.
        if (m % 10 == 0) return 0;
        if (m % 5 == 0) return 1;
        if (m % 2 == 0) return 2;
        return 3;
    }

    /** Current quantized zoom bucket, or {@link Integer#MAX_VALUE} (show-everything)
     *  before the map is ready. */
    private int currentZoomBucket() {
        // MAX_VALUE is at least 28, so before the map is ready no waypoints are clustered.
        if (vtmMap == null) return Integer.MAX_VALUE;
        MapPosition pos = new MapPosition();
        vtmMap.getMapPosition(pos);
        return zoomBucket(pos.scale);
    }

    /**
     * Installs the waypoint item list for the given zoom bucket on the state's
     * layer, building and caching it on first use.
     *
     * @return {@code false} when that bucket is already applied.
     */
    private boolean applyWaypointBucket(WaypointClusterState state, int bucket) {
        if (state.appliedBucket == bucket) return false;
        state.appliedBucket = bucket;
        List<MarkerInterface> items = state.byBucket.get(bucket);
        if (items == null) {
            items = buildWaypointBucket(state, bucket);
            state.byBucket.put(bucket, items);
        }
        // Clear without repopulating, so the layer is refilled once by addItems.
        state.layer.removeAllItems(false);
        state.layer.addItems(items);
        return true;
    }

    /** Builds one zoom bucket's waypoint item list (the clustering pass). Only
     *  called on a bucket cache miss; from bucket 28 on nothing is clustered. */
    private List<MarkerInterface> buildWaypointBucket(WaypointClusterState state, int bucket) {
        // Bucket 28 is scale 2^14, which is also the cap in zoomIntoCluster. A cluster zoom that
        // reaches the cap therefore shows every waypoint on its own.
        if (bucket >= 28) return new ArrayList<>(state.items);
        // The world size in pixels at this bucket's scale; for example, bucket 20 gives Tile.SIZE
        // * 1024.
        double cluster = Tile.SIZE * bucketScale(bucket);
        // The value is at least 1 px, even when waypointIconSize is 0 or unset.
        double minPixelDist = Math.max(1f, waypointIconSize * 1.0f);
        int[][] clusters = state.clusterer.cluster(cluster, minPixelDist);
        List<MarkerInterface> next = new ArrayList<>(clusters.length);
        for (int[] indices : clusters) {
            // A cluster with a single member shows the original waypoint item, not a count marker.
            if (indices.length == 1) {
                next.add(state.items.get(indices[0]));
            } else {
                double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
                // These start at -Double.MAX_VALUE, because Double.MIN_VALUE is the smallest
                // positive double and not the most negative one.
                double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
                for (int idx : indices) {
                    double x = state.clusterer.x(idx);
                    double y = state.clusterer.y(idx);
                    if (x < minX) minX = x;
                    if (y < minY) minY = y;
                    if (x > maxX) maxX = x;
                    if (y > maxY) maxY = y;
                }
                WaypointCluster data = new WaypointCluster(state.fileId, indices.length,
                        minX, minY, maxX, maxY);
                String label = String.valueOf(indices.length);
                // The cluster marker is placed at its first member's point. The bounds in
                // WaypointCluster are what zoomIntoCluster centers on.
                MarkerItem cm = new MarkerItem(data, label, "",
                        state.items.get(indices[0]).getPoint());
                cm.setMarker(getClusterSymbol(indices.length));
                next.add(cm);
            }
        }
        return next;
    }

    /**
     * Declutters a file's distance pins for the given zoom bucket with
     * {@link PinDeclutter} and installs the surviving pins on the state's layer,
     * caching the result per bucket. No-op when the bucket is already applied.
     *
     * @return {@code true} if the marker layer was updated (caller decides whether
     *         to push {@code vtmMap.updateMap}).
     */
    private boolean applyDistancePinBucket(DistancePinState state, int bucket) {
        if (state.appliedBucket == bucket) return false;
        state.appliedBucket = bucket;
        List<MarkerInterface> kept = state.byBucket.get(bucket);
        if (kept == null) {
            int[] survive = PinDeclutter.declutter(state.xs, state.ys, state.halfW, state.halfH,
                    state.priority, Tile.SIZE * bucketScale(bucket));
            kept = new ArrayList<>(survive.length);
            // The surviving indices point into state.pins, so pins and the coordinate arrays must
            // stay in the same order.
            for (int idx : survive) kept.add(state.pins.get(idx));
            state.byBucket.put(bucket, kept);
        }
        state.layer.removeAllItems(false);
        state.layer.addItems(kept);
        return true;
    }

    /**
     * Re-applies every zoom-dependent marker layer (waypoint clusters and distance
     * pins) for the given camera position and updates the map if anything changed.
     */
    private void applyZoomDependentMarkers(MapPosition target) {
        if (vtmMap == null || target == null) return;
        if (waypointClustersByFile.isEmpty() && distancePinsByFile.isEmpty()) return;
        int bucket = zoomBucket(target.scale);
        boolean changed = false;
        for (WaypointClusterState state : waypointClustersByFile.values())
            changed |= applyWaypointBucket(state, bucket);
        for (DistancePinState state : distancePinsByFile.values())
            changed |= applyDistancePinBucket(state, bucket);
        // All files share one map update per zoom change.
        if (changed && !suppressMapUpdate) vtmMap.updateMap(true);
    }

    private void zoomIntoCluster(WaypointCluster data) {
        if (vtmMap == null) return;
        MapPosition pos = new MapPosition();
        vtmMap.getMapPosition(pos);
        // The 1e-12 floor avoids division by zero when all members share an x or y. The resulting
        // huge fit scale is then limited by the 2^14 cap.
        double clusterWidthPx = Math.max(data.maxX - data.minX, 1e-12) * Tile.SIZE;
        double clusterHeightPx = Math.max(data.maxY - data.minY, 1e-12) * Tile.SIZE;
        // The 0.6 factor fits the cluster bounds into 60% of the view, leaving a margin of about
        // 20% on each side.
        double fitScale = Math.min(vtmMap.getWidth() * 0.6 / clusterWidthPx,
                vtmMap.getHeight() * 0.6 / clusterHeightPx);
        double targetScale = Math.min(fitScale, Math.pow(2.0, 14.0));
        // Doubling the current scale wins over the cap, so every tap on a cluster zooms in at
        // least one level, even when the map is already past 2^14.
        targetScale = Math.max(targetScale, pos.scale * 2.0);
        pos.setPosition(
                MercatorProjection.toLatitude((data.minY + data.maxY) / 2),
                MercatorProjection.toLongitude((data.minX + data.maxX) / 2));
        pos.setScale(targetScale);
        if (mapCameraMover != null) {
            mapCameraMover.moveTo(pos);
        } else {
            // Without a camera mover, the map animates to the target over 500 ms.
            vtmMap.animator().animateTo(500L, pos);
        }
    }

    private MarkerSymbol getClusterSymbol(int count) {
        // Symbols are cached per count, so each distinct count builds one bitmap.
        MarkerSymbol s = clusterSymbols.get(count);
        if (s != null) return s;
        MarkerSymbol symbol = new MarkerSymbol(
                new AndroidBitmap(createClusterBitmap(count)),
                MarkerSymbol.HotspotPlace.CENTER, true);
        clusterSymbols.put(count, symbol);
        return symbol;
    }

    private Bitmap createClusterBitmap(int count) {
        float dpiScaled = this.dpiScaled;
        String text = String.valueOf(count);
        android.graphics.Paint textPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(android.graphics.Color.WHITE);
        textPaint.setTextSize(14 * dpiScaled);
        textPaint.setTypeface(FontCache.getBold(context));
        textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        android.graphics.Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // The stroke is at least 2 px at any density.
        int stroke = Math.max(2, Math.round(2 * dpiScaled));
        int padding = Math.round(7 * dpiScaled);
        int pin = Math.round(waypointIconSize * 0.9f);
        // The bitmap is square and at least the pin size, wide enough for the text plus padding
        // and stroke, and tall enough for the text height plus stroke and 6 dp.
        int size = Math.max(pin, Math.round(textPaint.measureText(text)) + padding * 2 + stroke * 2);
        size = Math.max(size, Math.round(metrics.descent - metrics.ascent) + stroke * 2
                + Math.round(6 * dpiScaled));

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        float cx = size / 2f;
        float cy = size / 2f;
        paint.setColor(android.graphics.Color.WHITE);
        // A white disc with a blue disc inset by the stroke leaves a white ring that is stroke px
        // wide.
        canvas.drawCircle(cx, cy, cx, paint);
        paint.setColor(0xFF0F4C81);
        canvas.drawCircle(cx, cy, cx - stroke, paint);
        // The ascent is negative, so this offset puts the text's vertical middle on cy.
        canvas.drawText(text, cx, cy - (metrics.ascent + metrics.descent) / 2f, textPaint);
        return bitmap;
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Geometry helpers
    // ═══════════════════════════════════════════════════════════════════════

    private List<GeoPoint> pointsToGeoPoints(List<GpxPoint> points) {
        List<GeoPoint> geoPoints = new ArrayList<>(points.size());
        for (GpxPoint p : points) geoPoints.add(new GeoPoint(p.getLat(), p.getLon()));
        return geoPoints;
    }

    /**
     * Great-circle distance between two lat/lon points, in metres.
     * Standard Haversine formula on a spherical Earth.
     */
    private static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6371000.0; // mean Earth radius, metres
        double φ1 = Math.toRadians(lat1);
        double φ2 = Math.toRadians(lat2);
        double Δφ = Math.toRadians(lat2 - lat1);
        double Δλ = Math.toRadians(lon2 - lon1);
        double a = Math.sin(Δφ / 2) * Math.sin(Δφ / 2)
                + Math.cos(φ1) * Math.cos(φ2) * Math.sin(Δλ / 2) * Math.sin(Δλ / 2);
        // This is the atan2 form of the central angle; for example, 1 degree of latitude comes out
        // at about 111,195 m.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Mounting / refresh
    // ═══════════════════════════════════════════════════════════════════════

    public void removeFileFromMap(String fileId) {
        if (fileId == null || vtmMap == null) return;
        // The group-active file is kept unless allowGroupActiveRemoval is set.
        if (!allowGroupActiveRemoval) {
            GpxFile groupActive = groupActiveGpxFile;
            if (groupActive != null && fileId.equals(groupActive.getId())) {
                Log.d("GpxMapLayers",
                        "removeFileFromMap rejected for group-active id " + fileId
                        + " \u2014 only removeGroupActiveGpx + addFileToMap may remove these layers");
                return;
            }
        }
        removeFileFromMapInternal(fileId);
    }

    private void removeFileFromMapInternal(String fileId) {
        if (fileId == null || vtmMap == null) return;
        fileBuildLists.remove(fileId);
        if (fileId.equals(currentRenderingFileId)) {
            currentRenderingFileId = null;
        }
        clearDecimationCache(fileId);
        // The breadcrumb is wrapped so that its failure can never stop the removal below.
        try {
            GpxFile groupActive = groupActiveGpxFile;
            String crumb = "remove " + fileId
                    + (fileId.equals(navigationFileId) ? " (nav)" : "")
                    + (groupActive != null && fileId.equals(groupActive.getId()) ? " (group-active)" : "");
            CrashReporter.breadcrumb("gpx", crumb);
        } catch (Throwable ignored) {
            // breadcrumbs are best effort
        }
        if (fileId.equals(navigationFileId)) {
            navigationFileId = null;
        }
        List<Layer> layers = fileLayers.remove(fileId);
        waypointMarkerLayerByFile.remove(fileId);
        mountedFilesById.remove(fileId);
        scheduleLastPositionReapply();
        sharedDashLayersByFile.remove(fileId);
        waypointClustersByFile.remove(fileId);
        distancePinsByFile.remove(fileId);
        waypointLabelsByFile.remove(fileId);
        queueLabelPass();
        // The map is updated only if the file actually had layers.
        if (layers != null) {
            for (Layer layer : layers) {
                // Each layer is disabled before it is taken off the map and out of
                // directionArrowLayers.
                layer.setEnabled(false);
                vtmMap.layers().remove(layer);
                directionArrowLayers.remove(layer);
            }
            updateInstructionMarkers(null);
            if (!suppressMapUpdate) {
                vtmMap.updateMap(true);
            }
        }
    }

    public void updateFileVisibility(GpxFile file) {
        if (file == null) return;
        if (file.isVisible()) {
            addFileToMap(file);
        } else {
            removeFileFromMap(file.getId());
        }
        // The group-active overlay is reconciled after every visibility change, whether the file
        // was added or removed.
        reconcileGroupActiveOverlay();
    }

    /**
     * Removes every mounted file except the group-active one and re-adds the
     * visible files in one pass, skipping files while memory is critical.
     */
    public void refreshAllLayers(List<GpxFile> files) {
        // Bumping the generation also stops any chunked refresh still pending on the handler.
        renderGeneration++;
        suppressMapUpdate = true;
        int skipped = 0;
        try {
            GpxFile groupActive = groupActiveGpxFile;
            String groupActiveId = groupActive != null ? groupActive.getId() : null;
            // Iterate over a copy of the keys, because removeFileFromMap removes entries from
            // fileLayers.
            for (String fileId : new ArrayList<>(fileLayers.keySet())) {
                if (groupActiveId != null && groupActiveId.equals(fileId)) continue;
                removeFileFromMap(fileId);
            }
            // Reset before re-adding, so the re-added files start from color index 0 again.
            colorIndex = 0;
            if (files != null) {
                // Files are added last to first, so the first file in the list is the last one
                // added.
                for (int i = files.size() - 1; i >= 0; i--) {
                    GpxFile file = files.get(i);
                    if (!file.isVisible()) continue;
                    if (isMemoryCritical()) {
                        skipped++;
                    } else {
                        addFileToMap(file);
                    }
                }
                recalculateOverlapArrows(files);
            }
            reapplyGroupActiveOverlayAfterRefresh();
        } finally {
            // The flag always ends false here, not at its earlier value as in
            // applyWaypointLabelZoomVisibility.
            suppressMapUpdate = false;
        }
        if (skipped > 0) {
            Log.w("GpxMapLayers",
                    "refreshAllLayers: skipped " + skipped
                    + " file(s) due to memory pressure \u2014 heap was above 85% during the batch.");
        }
        vtmMap.updateMap(true);
    }

    /** Prepares every file's geometry on the build executor, then runs a chunked refresh on the main thread. */
    public void refreshAllLayersPreparedAsync(List<GpxFile> files) {
        if (vtmMap == null) return;
        // Snapshot the list, since the caller may change it while the worker runs.
        List<GpxFile> snapshot = files != null ? new ArrayList<>(files) : new ArrayList<>();
        gpxBuildExecutor().execute(() -> {
            for (GpxFile file : snapshot) {
                try {
                    prepareFileGeometryOffMain(file);
                } catch (Throwable ignored) {
                    // preparation is best effort; the refresh still mounts the file
                }
            }
            // The refresh is posted back to the main thread only after every file has been
            // prepared.
            mainHandler.post(() -> refreshAllLayersChunked(snapshot));
        });
    }

    /**
     * Cancels any pending chunked refresh, removes files that are no longer
     * visible (keeping the group-active one) and re-adds the visible files
     * spread over several main-thread posts.
     */
    public void refreshAllLayersChunked(List<GpxFile> files) {
        if (vtmMap == null) return;
        // Only the single pending chunk needs cancelling, because each chunk posts the next one
        // itself.
        Runnable pending = pendingRefreshChunk;
        if (pending != null) {
            mainHandler.removeCallbacks(pending);
            pendingRefreshChunk = null;
        }
        renderGeneration++;
        int generation = renderGeneration;
        List<GpxFile> visible = new ArrayList<>();
        if (files != null) {
            // The list is walked in reverse, in the same order as refreshAllLayers, so visible
            // holds the files last to first.
            for (int i = files.size() - 1; i >= 0; i--) {
                GpxFile file = files.get(i);
                if (file != null && file.isVisible()) {
                    visible.add(file);
                }
            }
        }
        // Mounted files in keep are not removed here, but driveRefreshChunk still calls
        // addFileToMap for every visible one.
        Set<String> keep = new HashSet<>();
        for (GpxFile file : visible) {
            keep.add(file.getId());
        }
        GpxFile groupActive = groupActiveGpxFile;
        if (groupActive != null) {
            keep.add(groupActive.getId());
        }
        suppressMapUpdate = true;
        try {
            for (String fileId : new ArrayList<>(fileLayers.keySet())) {
                if (keep.contains(fileId)) continue;
                removeFileFromMap(fileId);
            }
            colorIndex = 0;
        } finally {
            suppressMapUpdate = false;
        }
        // The full list is copied and passed along so finishChunkedRefresh can recalculate overlap
        // arrows once, after the last chunk.
        driveRefreshChunk(visible, 0, files != null ? new ArrayList<>(files) : new ArrayList<>(), generation, 0);
    }

    /**
     * Adds files from {@code startIndex} until the chunk's cost budget (40) is
     * used up, then re-posts itself for the rest. Stops when a newer refresh
     * has started.
     */
    private void driveRefreshChunk(List<GpxFile> visibleFiles, int startIndex, List<GpxFile> allFiles,
                                   int generation, int skipped) {
        // This post has now run, so the field is cleared; it is set again only if another chunk is
        // posted below.
        pendingRefreshChunk = null;
        // A refresh started after this chain bumped renderGeneration, so this superseded chain
        // stops here.
        if (vtmMap == null || generation != renderGeneration) return;
        int index = startIndex;
        int skippedSoFar = skipped;
        int cost = 0;
        suppressMapUpdate = true;
        try {
            while (index < visibleFiles.size()) {
                GpxFile file = visibleFiles.get(index);
                // The index advances before the memory check, so a skipped file is never retried
                // in a later chunk.
                index++;
                if (isMemoryCritical()) {
                    skippedSoFar++;
                    continue;
                }
                addFileToMap(file);
                cost += chunkCost(file);
                // The budget is counted after adding, so a single file costing 100 is still added
                // alone. With costs 25, 10 and 8, the third file brings the total to 43 and ends
                // the chunk. Skipped files add no cost.
                if (cost >= 40) break;
            }
        } finally {
            suppressMapUpdate = false;
        }
        // The map is updated after every chunk so that progress shows between posts.
        vtmMap.updateMap(true);
        if (index < visibleFiles.size()) {
            final int nextIndex = index;
            final int nextSkipped = skippedSoFar;
            Runnable next = () -> driveRefreshChunk(visibleFiles, nextIndex, allFiles, generation, nextSkipped);
            pendingRefreshChunk = next;
            mainHandler.post(next);
            return;
        }
        finishChunkedRefresh(allFiles, generation, skippedSoFar);
    }

    private void finishChunkedRefresh(List<GpxFile> allFiles, int generation, int skipped) {
        // The generation is checked again because a newer refresh may have started since the last
        // chunk was posted.
        if (vtmMap == null || generation != renderGeneration) return;
        suppressMapUpdate = true;
        try {
            recalculateOverlapArrows(allFiles);
            reapplyGroupActiveOverlayAfterRefresh();
        } finally {
            suppressMapUpdate = false;
        }
        if (skipped > 0) {
            Log.w("GpxMapLayers",
                    "refreshAllLayersChunked: skipped " + skipped
                    + " file(s) due to memory pressure \u2014 heap was above 85% during the batch.");
        }
        vtmMap.updateMap(true);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Utility
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * True once more than 85 % of the maximum Java heap is used. Refreshes stop
     * adding new layers while this holds.
     */
    private static boolean isMemoryCritical() {
        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();
        // A non-positive maximum heap is treated as no memory pressure.
        if (max <= 0) return false;
        long used = rt.totalMemory() - rt.freeMemory();
        // For example, with a maximum of 200,000,000 bytes the heap becomes critical above
        // 170,000,000 used. The long arithmetic keeps max * 85 from overflowing.
        return used > max * 85L / 100L;
    }

    /**
     * Relative render work for one file: its number of tracks, routes and
     * waypoints, at least 1. Drives how many files each refresh chunk adds.
     */
    private static int chunkCost(GpxFile f) {
        if (f == null) return 1;
        int n = (f.getTracks() != null ? f.getTracks().size() : 0)
            + (f.getRoutes() != null ? f.getRoutes().size() : 0)
            + (f.getWaypoints() != null ? f.getWaypoints().size() : 0);
        // Even an empty file costs 1, so every chunk makes progress toward the budget.
        return Math.max(1, n);
    }

    public void clearAll() {
        if (pendingRefreshChunk != null) {
            mainHandler.removeCallbacks(pendingRefreshChunk);
            pendingRefreshChunk = null;
        }
        cancelPendingHubMarkerChunk();
        renderGeneration++;

        for (String key : new ArrayList<>(fileLayers.keySet())) {
            removeFileFromMapInternal(key);
        }
        renderDecimationCache.clear();

        removeOverlapLayers();
        overlapMarkerSymbolCache.clear();
        directionArrowLayers.clear();

        if (instructionMarkerLayer != null) {
            vtmMap.layers().remove(instructionMarkerLayer);
            instructionMarkerLayer = null;
        }
        if (exitBubbleLayer != null) {
            vtmMap.layers().remove(exitBubbleLayer);
            exitBubbleLayer = null;
        }

        if (speedLimitMarkerLayer != null) {
            vtmMap.layers().remove(speedLimitMarkerLayer);
            speedLimitMarkerLayer = null;
            lastSpeedLimitKmh = -1;
        }

        colorIndex = 0;
    }

    // Symbol helpers

    private MarkerSymbol getSymbolForDrawable(int drawableRes) {
        MarkerSymbol cached = symbolCache.get(drawableRes);
        if (cached != null) return cached;
        try {
            Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);
            if (drawable != null) {
                Bitmap bitmap = drawableToBitmap(drawable);
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, waypointIconSize, waypointIconSize, true);
                AndroidBitmap androidBitmap = new AndroidBitmap(scaled);
                MarkerSymbol symbol = new MarkerSymbol(androidBitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
                symbolCache.put(drawableRes, symbol);
                return symbol;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load drawable " + drawableRes + ": " + e.getMessage());
        }
        MarkerSymbol fallback = createFallbackSymbol();
        symbolCache.put(drawableRes, fallback);
        return fallback;
    }

    private Bitmap getScaledPinBitmap(int drawableRes) {
        Bitmap cached = scaledPinCache.get(drawableRes);
        if (cached != null) return cached;
        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);
        if (drawable == null) return null;
        Bitmap scaled = Bitmap.createScaledBitmap(drawableToBitmap(drawable),
                waypointIconSize, waypointIconSize, true);
        scaledPinCache.put(drawableRes, scaled);
        return scaled;
    }

    private static String labeledSymbolKey(int drawableRes, String label) {
        return drawableRes + "\u0001" + label;
    }

    private MarkerSymbol peekLabeledSymbol(int drawableRes, String label) {
        return labeledSymbolCache.get(labeledSymbolKey(drawableRes, label));
    }

    private MarkerSymbol getLabeledSymbolForWaypoint(int drawableRes, String label) {
        String key = labeledSymbolKey(drawableRes, label);
        MarkerSymbol cached = labeledSymbolCache.get(key);
        if (cached != null) return cached;
        try {
            Bitmap pin = getScaledPinBitmap(drawableRes);
            if (pin == null) return getSymbolForDrawable(drawableRes);
            Bitmap tooltip = createWaypointTooltipBitmap(label);
            int gap = Math.round(2 * dpiScaled);
            int pinW = pin.getWidth();
            int pinH = pin.getHeight();
            int tipW = tooltip.getWidth();
            int tipH = tooltip.getHeight();
            int canvasW = Math.max(pinW, tipW);
            int canvasH = tipH + gap + pinH;
            Bitmap combined = Bitmap.createBitmap(canvasW, canvasH, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(combined);
            c.drawBitmap(tooltip, (canvasW - tipW) / 2f, 0, null);
            c.drawBitmap(pin, (canvasW - pinW) / 2f, tipH + gap, null);
            MarkerSymbol symbol = new MarkerSymbol(new AndroidBitmap(combined),
                    MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            labeledSymbolCache.put(key, symbol);
            return symbol;
        } catch (Exception e) {
            Log.e(TAG, "Failed to build labeled waypoint symbol: " + e.getMessage());
            return getSymbolForDrawable(drawableRes);
        }
    }

    private Bitmap createWaypointTooltipBitmap(String label) {
        return createWaypointTooltipBitmap(label, 0xFF0F4C81, waypointLabelSizePercent);
    }

    private Bitmap createWaypointTooltipBitmap(String label, int fillColor, int textSizePercent) {
        android.graphics.Paint textPaint = tooltipTextPaint(textSizePercent);
        TooltipLayout layout = layoutTooltip(label, textPaint, textSizePercent);
        int pillW = layout.pillW;
        int pillH = layout.pillH;
        int b = layout.border;
        int arrowH = layout.pointerH;
        int arrowHalfW = layout.pointerHalfW;
        float r = layout.cornerR;
        int w = layout.w, h = layout.h;

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float cx = pillW / 2f;

        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setStyle(android.graphics.Paint.Style.FILL);

        // White outline (pill + pointer).
        p.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(new RectF(0, 0, pillW, pillH), r, r, p);
        Path ap = new Path();
        ap.moveTo(cx - arrowHalfW, pillH - 1);
        ap.lineTo(cx + arrowHalfW, pillH - 1);
        ap.lineTo(cx, pillH + arrowH);
        ap.close();
        canvas.drawPath(ap, p);

        // Colored fill.
        p.setColor(fillColor);
        float ri = Math.max(0, r - b);
        canvas.drawRoundRect(new RectF(b, b, pillW - b, pillH - b), ri, ri, p);
        Path ai = new Path();
        ai.moveTo(cx - arrowHalfW + b, pillH - b);
        ai.lineTo(cx + arrowHalfW - b, pillH - b);
        ai.lineTo(cx, pillH + arrowH - b);
        ai.close();
        canvas.drawPath(ai, p);

        float tx = b + layout.padH;
        float ty = b + layout.padV - layout.fm.ascent;
        canvas.drawText(layout.label, tx, ty, textPaint);
        return bitmap;
    }

    private android.graphics.Paint tooltipTextPaint(int textSizePercent) {
        android.graphics.Paint tp = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        tp.setColor(0xFFFFFFFF);
        tp.setTextSize(dpiScaled * 14f * clampLabelSize(textSizePercent) / 100f);
        tp.setTypeface(FontCache.getBold(context));
        tp.setTextAlign(android.graphics.Paint.Align.LEFT);
        return tp;
    }

    private TooltipLayout layoutTooltip(String label, android.graphics.Paint tp,
                                       int textSizePercent) {
        float s = dpiScaled;
        float z = (float) clampLabelSize(textSizePercent) / 100f;
        TooltipLayout layout = new TooltipLayout();
        layout.label = ellipsizeToWidth(label, tp, 150f * s * z);
        float textW = tp.measureText(layout.label);
        layout.fm = tp.getFontMetrics();
        float textH = layout.fm.descent - layout.fm.ascent;
        layout.padH = Math.round(9 * s);
        layout.padV = Math.round(5 * s);
        layout.border = Math.max(1, Math.round(0.75f * s));
        layout.pointerH = Math.round(6 * s);
        layout.pointerHalfW = Math.round(5 * s);
        layout.cornerR = 8 * s;
        layout.pillW = Math.round(textW) + layout.padH * 2 + layout.border * 2;
        layout.pillH = Math.round(textH) + layout.padV * 2 + layout.border * 2;
        layout.w = Math.max(1, layout.pillW);
        layout.h = Math.max(1, layout.pillH + layout.pointerH);
        return layout;
    }

    // Truncates with "…" if wider than maxWidthPx; labels are first capped at 80 characters.
    private String ellipsizeToWidth(String label, android.graphics.Paint tp, float maxWidthPx) {
        if (label == null) return "";
        if (tp.measureText(label) <= maxWidthPx) return label;
        String s = label.length() > 80 ? label.substring(0, 80) : label;
        final String ellipsis = "\u2026";
        float ellW = tp.measureText(ellipsis);
        int length = s.length();
        while (length > 0 && tp.measureText(s, 0, length) + ellW > maxWidthPx) {
            length--;
        }
        return s.substring(0, length).trim() + ellipsis;
    }

    private MarkerSymbol getAutoPoiSymbol(int drawableRes) {
        MarkerSymbol cached = autoPoiSymbolCache.get(drawableRes);
        if (cached != null) return cached;
        int genOnEntry = autoPoiSymbolGen;
        int size = Math.round(waypointIconSize * 0.8f
                * autoPoiScalePercent / 100f);
        if (size < 1) size = 1;
        try {
            Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);
            if (drawable != null) {
                Bitmap scaled = Bitmap.createScaledBitmap(
                        drawableToBitmap(drawable), size, size, true);
                AndroidBitmap ab = new AndroidBitmap(scaled);
                MarkerSymbol sym = new MarkerSymbol(ab,
                        MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
                if (genOnEntry == autoPoiSymbolGen) {
                    autoPoiSymbolCache.put(drawableRes, sym);
                }
                return sym;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load auto POI drawable " + drawableRes + ": " + e.getMessage());
        }
        return createFallbackSymbol();
    }

    /**
     * Pre-generates all auto POI symbols on a background thread.
     */
    public void prewarmAutoPoiSymbols() {
        if (waypointIconSize <= 0) return;
        new Thread(() -> {
            try {
                for (String key : PoiManager.getSlotCategories()) {
                    int iconRes = PoiManager.getSlotIcon(key);
                    if (!autoPoiSymbolCache.containsKey(iconRes)) {
                        getAutoPoiSymbol(iconRes);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Auto POI symbol prewarm failed: " + e.getMessage());
            }
        }, "AutoPoiSymbolPrewarm").start();
    }

    private MarkerSymbol getSlopeWarningSymbol(int bgColor, boolean uphill) {
        int cacheKey = uphill ? bgColor : bgColor ^ 1;
        MarkerSymbol cached = slopeWarningSymbolCache.get(cacheKey);
        if (cached != null) return cached;
        int darkerColor = darkenColor(bgColor, 0.6f);
        Bitmap pin = createSlopeWarningPinBitmap(bgColor, darkerColor, uphill);
        AndroidBitmap ab = new AndroidBitmap(pin);
        MarkerSymbol symbol = new MarkerSymbol(ab, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
        slopeWarningSymbolCache.put(cacheKey, symbol);
        return symbol;
    }

    private MarkerSymbol getUnpavedWarningSymbol(int bgColor) {
        MarkerSymbol cached = unpavedWarningSymbolCache.get(bgColor);
        if (cached != null) return cached;
        int darkerColor = darkenColor(bgColor, 0.6f);
        Bitmap pin = createUnpavedWarningPinBitmap(bgColor, darkerColor);
        AndroidBitmap ab = new AndroidBitmap(pin);
        MarkerSymbol symbol = new MarkerSymbol(ab, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
        unpavedWarningSymbolCache.put(bgColor, symbol);
        return symbol;
    }

    // Pin with a white up (uphill) or down (downhill) arrow on a colored disc.
    private Bitmap createSlopeWarningPinBitmap(int bgColor, int circleColor, boolean uphill) {
        int sz = warningIconSize;
        Bitmap bitmap = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        float cx = sz / 2f;
        float circleY = sz * 0.37f;
        float circleR = sz * 0.37f;
        float innerR = sz * 0.29f;

        p.setColor(0xFF7A7977);
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(sz * 0.065f);
        p.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        canvas.drawLine(cx, circleY + circleR * 0.8f, cx, sz * 0.96f, p);

        p.setColor(bgColor);
        p.setStyle(android.graphics.Paint.Style.FILL);
        canvas.drawCircle(cx, circleY, circleR, p);

        p.setColor(circleColor);
        canvas.drawCircle(cx, circleY, innerR, p);

        // White arrow: pointing up for uphill, down for downhill.
        p.setColor(0xFFFFFFFF);
        p.setStyle(android.graphics.Paint.Style.FILL);
        float arrowHalfWidth = innerR * 0.45f;
        float stemHalfWidth = innerR * 0.18f;
        float arrowTipY = circleY - innerR * (uphill ? 0.60f : -0.60f);
        float arrowBaseY = circleY - innerR * (uphill ? 0.10f : -0.10f);
        Path arrow = new Path();
        if (uphill) {
            // Up-pointing geometry (triangle → stem → base corners).
            arrow.moveTo(cx, arrowTipY);
            arrow.lineTo(cx - arrowHalfWidth, arrowBaseY);
            arrow.lineTo(cx - stemHalfWidth, arrowBaseY);
            arrow.lineTo(cx - stemHalfWidth, arrowTipY + innerR * 1.20f);
            arrow.lineTo(cx + stemHalfWidth, arrowTipY + innerR * 1.20f);
            arrow.lineTo(cx + stemHalfWidth, arrowBaseY);
            arrow.lineTo(cx + arrowHalfWidth, arrowBaseY);
            arrow.close();
        } else {
            // Mirror of the up-pointing path — same vertex order, signs flipped.
            arrow.moveTo(cx, arrowTipY);
            arrow.lineTo(cx - arrowHalfWidth, arrowBaseY);
            arrow.lineTo(cx - stemHalfWidth, arrowBaseY);
            arrow.lineTo(cx - stemHalfWidth, arrowTipY - innerR * 1.20f);
            arrow.lineTo(cx + stemHalfWidth, arrowTipY - innerR * 1.20f);
            arrow.lineTo(cx + stemHalfWidth, arrowBaseY);
            arrow.lineTo(cx + arrowHalfWidth, arrowBaseY);
            arrow.close();
        }
        canvas.drawPath(arrow, p);

        return bitmap;
    }

    // Pin with a wavy "uneven road" bend — white on the same colored disc.
    private Bitmap createUnpavedWarningPinBitmap(int bgColor, int circleColor) {
        int sz = warningIconSize;
        Bitmap bitmap = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        float cx = sz / 2f;
        float circleY = sz * 0.37f;
        float circleR = sz * 0.37f;
        float innerR = sz * 0.29f;

        p.setColor(0xFF7A7977);
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(sz * 0.065f);
        p.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        canvas.drawLine(cx, circleY + circleR * 0.8f, cx, sz * 0.96f, p);

        p.setColor(bgColor);
        p.setStyle(android.graphics.Paint.Style.FILL);
        canvas.drawCircle(cx, circleY, circleR, p);

        p.setColor(circleColor);
        canvas.drawCircle(cx, circleY, innerR, p);

        p.setColor(0xFFFFFFFF);
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(sz * 0.045f);
        p.setStrokeCap(android.graphics.Paint.Cap.ROUND);

        // Road: one wavy line across the inner disc.
        float roadY = circleY - innerR * 0.1f;
        float roadHalfW = innerR * 0.65f;
        float roadLeft = cx - roadHalfW;
        float roadRight = cx + roadHalfW;
        float amp = innerR * 0.25f;
        float seg = (roadRight - roadLeft) / 4f;

        Path path = new Path();
        path.moveTo(roadLeft, roadY);
        path.quadTo(roadLeft + seg * 0.5f, roadY - amp, roadLeft + seg, roadY);
        path.quadTo(roadLeft + seg * 1.5f, roadY + amp, roadLeft + seg * 2, roadY);
        path.quadTo(roadLeft + seg * 2.5f, roadY - amp, roadLeft + seg * 3, roadY);
        path.quadTo(roadLeft + seg * 3.5f, roadY + amp, roadRight, roadY);
        canvas.drawPath(path, p);

        // Dots below the road — uneven/rough surface.
        p.setStyle(android.graphics.Paint.Style.FILL);
        float dotR = sz * 0.028f;
        float dotY = circleY + innerR * 0.3f;
        canvas.drawCircle(cx - innerR * 0.35f, dotY, dotR, p);
        canvas.drawCircle(cx, dotY - innerR * 0.05f, dotR, p);
        canvas.drawCircle(cx + innerR * 0.3f, dotY, dotR, p);
        canvas.drawCircle(cx - innerR * 0.15f, circleY + innerR * 0.5f, dotR, p);
        canvas.drawCircle(cx + innerR * 0.2f, circleY + innerR * 0.53f, dotR, p);

        return bitmap;
    }

    // Utility

    private static Bitmap drawableToBitmap(Drawable drawable) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        if (w <= 0) w = 1;
        if (h <= 0) h = 1;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /** Holds a raw track geometry for background processing (no Layer objects). */
    private static final class RawTrackGeometry {
        final String fileId, trackId;
        final List<GpxPoint> pts;
        final boolean reversed;
        final int color;

        RawTrackGeometry(String fileId, String trackId, List<GpxPoint> pts, boolean reversed, int color) {
            this.fileId = fileId;
            this.trackId = trackId;
            this.pts = pts;
            this.reversed = reversed;
            this.color = color;
        }
    }

    private static class OverlapMarkerPair {
        final OverlapMarkerCandidate outside, inside;

        OverlapMarkerPair(OverlapMarkerCandidate outside, OverlapMarkerCandidate inside) {
            this.outside = outside;
            this.inside = inside;
        }
    }

    private static class OverlapMarkerCandidate {
        final GeoPoint position;
        final int colorSlot;
        /**
         * Multiple of 5 in 0..355.
         */
        final int quantizedBearing;
        /** Display label for this overlap marker; may be null. */
        final String label;

        OverlapMarkerCandidate(GeoPoint position, int colorSlot, int quantizedBearing, String label) {
            this.position = position;
            this.colorSlot = colorSlot;
            this.quantizedBearing = quantizedBearing;
            this.label = label;
        }
    }

    /**
     * Detect self- and cross-intersections of all visible tracks in the background
     * and rebuild the intersection overlays on the main thread.
     */
    public void recalculateOverlapArrows(List<GpxFile> files) {
        // Old overlays are removed first, so turning the feature off or passing no files leaves
        // none behind.
        removeOverlapLayers();

        if (!showOverlapArrows || files == null || files.isEmpty()) return;

        // Collect raw geometry (lightweight — no Layer objects)
        List<RawTrackGeometry> rawGeoms = new ArrayList<>();
        for (GpxFile file : files) {
            if (!file.isVisible()) continue;
            collectRawTrackGeometries(file, rawGeoms);
        }
        if (rawGeoms.isEmpty()) return;

        // Captured before dispatch; every later check compares against this snapshot.
        final int gen = renderGeneration;
        SurfaceDataExtractor.execute(() -> {
            try {
                if (gen != renderGeneration) return;

                // Convert raw points to GeoPoints (background thread)
                List<OverlapDetector.TrackGeometry> geometries = new ArrayList<>(rawGeoms.size());
                for (RawTrackGeometry raw : rawGeoms) {
                    if (gen != renderGeneration) return;
                    List<GeoPoint> pts = pointsToGeoPoints(raw.pts);
                    // Reversal happens before bearings are computed from point order, so marker
                    // arrows follow the reversed direction.
                    if (raw.reversed) Collections.reverse(pts);
                    geometries.add(new OverlapDetector.TrackGeometry(
                            raw.fileId, raw.trackId, pts, raw.color));
                }
                if (geometries.isEmpty()) return;

                // Self-intersections
                List<OverlapDetector.IntersectionPoint> intersections = new ArrayList<>();
                for (OverlapDetector.TrackGeometry g : geometries) {
                    if (gen != renderGeneration) return;
                    intersections.addAll(OverlapDetector.detectSelfIntersections(g, 25.0, 200.0));
                }

                // Cross-intersections (per-file)
                Map<String, List<OverlapDetector.TrackGeometry>> byFile = new HashMap<>();
                for (OverlapDetector.TrackGeometry g : geometries) {
                    // Grouping by file means cross-intersections are only searched between tracks
                    // and routes of the same file, never across files.
                    byFile.computeIfAbsent(g.fileId, k -> new ArrayList<>()).add(g);
                }
                for (List<OverlapDetector.TrackGeometry> fg : byFile.values()) {
                    // A file with a single geometry has nothing to cross; its self-intersections
                    // were already collected.
                    if (fg.size() >= 2) {
                        if (gen != renderGeneration) return;
                        intersections.addAll(OverlapDetector.detectCrossIntersections(fg, 30.0));
                    }
                }

                if (intersections.isEmpty()) return;

                // Build TrackGeometry lookup for the draw phase
                Map<String, OverlapDetector.TrackGeometry> geomLookup = new HashMap<>();
                for (OverlapDetector.TrackGeometry g : geometries) {
                    // The key format fileId:trackId must match the lookups in
                    // buildIntersectionLayers, or arms are silently skipped.
                    geomLookup.put(g.fileId + ":" + g.trackId, g);
                }

                // Layers and the map are only touched on the main thread.
                mainHandler.post(() -> {
                    // Checked again on the main thread because the value can change between
                    // posting and running.
                    if (gen != renderGeneration) return;
                    buildIntersectionLayers(intersections, geomLookup);
                });

            } catch (Exception e) {
                // Any failure is logged and swallowed; the map then keeps no overlays, since they
                // were removed up front.
                Log.w("GpxMapLayers", "Overlap detection error: " + e.getMessage());
            }
        });
    }

    /**
     * Collect lightweight raw track geometry (no Layer objects or GeoPoint conversion).
     * Called on main thread before dispatching to background.
     */
    private void collectRawTrackGeometries(GpxFile file, List<RawTrackGeometry> out) {
        int defaultColor = TRACK_COLORS[0];

        int i = 0;
        for (GpxTrack track : file.getTracks()) {
            // The index advances for hidden tracks too, so a track's id stays tied to its position
            // in the file.
            if (!track.isVisible()) { i++; continue; }
            int color = defaultColor;
            // A user-chosen color overrides the file color; both fall back to the first palette
            // entry.
            if (track.getTitle() != null && !track.getTitle().isEmpty()) {
                color = ColorParser.parseColorOrDefault(track.getTitle(), defaultColor);
            } else if (track.getCreator() != null && !track.getCreator().isEmpty()) {
                color = ColorParser.parseColorOrDefault(track.getCreator(), defaultColor);
            }

            int sIdx = 0;
            for (List<GpxPoint> seg : track.getSegments()) {
                // Segments under 2 points are skipped but still consume an index, keeping t:i:s
                // ids stable.
                if (seg.size() < 2) { sIdx++; continue; }
                // One geometry per segment. The list is copied so the background pass does not
                // iterate the track's own list.
                out.add(new RawTrackGeometry(file.getId(), "t:" + i + ":" + sIdx,
                        new ArrayList<>(seg), track.isHighlighted(), color));
                sIdx++;
            }
            i++;
        }

        int routeIdx = 0;
        for (GpxRoute route : file.getRoutes()) {
            if (!route.isVisible()) { routeIdx++; continue; }
            // Routes use 0xFFFF9800 when no color is set, independent of the track default.
            int routeColor = route.getColor() != null && !route.getColor().isEmpty()
                    ? ColorParser.parseColorOrDefault(route.getColor(), 0xFFFF9800)
                    : 0xFFFF9800;

            List<GpxPoint> rPoints;
            // A calculated route replaces the raw route points when present.
            if (route.hasCalculatedRoute()) {
                rPoints = route.getCalculatedPoints();
            } else {
                rPoints = route.getPoints();
            }
            if (rPoints != null && rPoints.size() >= 2) {
                // Routes are never reversed here and get ids r:index.
                out.add(new RawTrackGeometry(file.getId(), "r:" + routeIdx,
                        new ArrayList<>(rPoints), false, routeColor));
            }
            routeIdx++;
        }
    }

    /**
     * Build intersection overlay layers from pre-computed intersection points.
     * Each overlapping arm is drawn with a perpendicular offset as a dark casing
     * plus a slot color (red for arm A, blue for arm B), with arrow markers at its ends.
     */
    private void buildIntersectionLayers(List<OverlapDetector.IntersectionPoint> intersections,
                                          Map<String, OverlapDetector.TrackGeometry> geomMap) {
        if (intersections == null || intersections.isEmpty()) return;

        // Collect marker candidates (before dedup)
        List<OverlapMarkerPair> markerPairs = new ArrayList<>();

        // Two layers: dark casing first, then color on top
        DmdVectorLayer redLayer = new DmdVectorLayer(vtmMap);
        DmdVectorLayer blueLayer = new DmdVectorLayer(vtmMap);

        int segmentCount = 0;

        for (OverlapDetector.IntersectionPoint ip : intersections) {
            // Arm A segment
            OverlapDetector.TrackGeometry geomA = geomMap.get(ip.armAFileId + ":" + ip.armATrackId);
            if (geomA != null) {
                List<GeoPoint> pts = geomA.points;
                int color = OVERLAP_SLOT_COLORS[0]; // always red
                List<GeoPoint> seg = new ArrayList<>();
                // The segment stops at the list end even if the end index runs past it.
                for (int k = ip.armAStartIdx; k <= ip.armAEndIdx && k < pts.size(); k++) {
                    seg.add(pts.get(k));
                }

                // An arm with fewer than 2 points draws no line but still gets its markers.
                if (seg.size() >= 2) {
                    addOffsetOverlapSegment(redLayer, blueLayer, seg, color, 4.0);
                    segmentCount++;
                }

                // Arm A markers: both endpoints
                List<GeoPoint> startEnd = Arrays.asList(pts.get(ip.armAStartIdx), pts.get(ip.armAEndIdx));
                // Markers sit 18 m to the side, farther out than the 4 m line offset, so they do
                // not cover it.
                List<GeoPoint> offsetPair = OverlapDetector.computeOffsetPoints(startEnd, 18.0);
                float bearingStart = OverlapDetector.computeBearingAtIndex(pts, ip.armAStartIdx);
                float bearingEnd = OverlapDetector.computeBearingAtIndex(pts, ip.armAEndIdx);
                // The start marker becomes outside and the end marker inside; dedup keys on
                // outside only.
                OverlapMarkerCandidate mA1 = new OverlapMarkerCandidate(offsetPair.get(0), 0, quantizeBearing(bearingStart), "Intersection A");
                OverlapMarkerCandidate mA2 = new OverlapMarkerCandidate(offsetPair.get(1), 0, quantizeBearing(bearingEnd), "Intersection A");
                markerPairs.add(new OverlapMarkerPair(mA1, mA2));
            }

            // Arm B segment
            OverlapDetector.TrackGeometry geomB = geomMap.get(ip.armBFileId + ":" + ip.armBTrackId);
            if (geomB != null) {
                List<GeoPoint> pts = geomB.points;
                int color = OVERLAP_SLOT_COLORS[1]; // always blue
                List<GeoPoint> seg = new ArrayList<>();
                for (int k = ip.armBStartIdx; k <= ip.armBEndIdx && k < pts.size(); k++) {
                    seg.add(pts.get(k));
                }

                if (seg.size() >= 2) {
                    addOffsetOverlapSegment(redLayer, blueLayer, seg, color, 4.0);
                    segmentCount++;
                }

                // Arm B markers: both endpoints
                List<GeoPoint> startEnd = Arrays.asList(pts.get(ip.armBStartIdx), pts.get(ip.armBEndIdx));
                List<GeoPoint> offsetPair = OverlapDetector.computeOffsetPoints(startEnd, 18.0);
                float bearingStart = OverlapDetector.computeBearingAtIndex(pts, ip.armBStartIdx);
                float bearingEnd = OverlapDetector.computeBearingAtIndex(pts, ip.armBEndIdx);
                OverlapMarkerCandidate mB1 = new OverlapMarkerCandidate(offsetPair.get(0), 1, quantizeBearing(bearingStart), "Intersection B");
                OverlapMarkerCandidate mB2 = new OverlapMarkerCandidate(offsetPair.get(1), 1, quantizeBearing(bearingEnd), "Intersection B");
                markerPairs.add(new OverlapMarkerPair(mB1, mB2));
            }
        }

        // Casing layer goes in before color layer so casings draw underneath. Both are skipped
        // when no arm had at least 2 points, but the marker layer below is added anyway.
        if (segmentCount > 0) {
            redLayer.update();
            vtmMap.layers().add(redLayer);
            overlapLayers.add(redLayer);

            blueLayer.update();
            vtmMap.layers().add(blueLayer);
            overlapLayers.add(blueLayer);
        }

        // Deduplicate markers: same slot within 20m
        List<OverlapMarkerPair> dedupPairs = new ArrayList<>();
        for (OverlapMarkerPair pair : markerPairs) {
            boolean tooClose = false;
            for (OverlapMarkerPair existing : dedupPairs) {
                // Only the start marker of each pair is compared, and only within the same slot. A
                // pair whose start lies under 20 m from a kept one is dropped whole, end marker
                // included. For example, two arm-A starts 15 m apart keep only the first pair.
                if (pair.outside.colorSlot == existing.outside.colorSlot) {
                    double d = OverlapDetector.haversineM(
                            pair.outside.position.getLatitude(), pair.outside.position.getLongitude(),
                            existing.outside.position.getLatitude(), existing.outside.position.getLongitude());
                    if (d < 20.0) {
                        tooClose = true;
                        break;
                    }
                }
            }
            if (!tooClose) dedupPairs.add(pair);
        }

        // Create markers from dedup pairs
        MarkerSymbol defaultSymbol = getOverlapMarkerSymbol(0, 0);
        ItemizedLayer markerLayer = new AtlasItemizedLayer(vtmMap, defaultSymbol);
        int totalMarkers = 0;
        for (OverlapMarkerPair pair : dedupPairs) {
            MarkerSymbol sym = getOverlapMarkerSymbol(pair.outside.colorSlot, pair.outside.quantizedBearing);
            MarkerItem item = new MarkerItem(pair.outside.label, "", pair.outside.position);
            item.setMarker(sym);
            markerLayer.addItem(item);
            totalMarkers++;
            // The end marker is shown only with its start marker, since both were kept or dropped
            // together.
            if (pair.inside != null) {
                sym = getOverlapMarkerSymbol(pair.inside.colorSlot, pair.inside.quantizedBearing);
                item = new MarkerItem(pair.inside.label, "", pair.inside.position);
                item.setMarker(sym);
                markerLayer.addItem(item);
                totalMarkers++;
            }
        }
        markerLayer.update();
        vtmMap.layers().add(markerLayer);
        overlapLayers.add(markerLayer);

        int pairCount = markerPairs.size();
        int dedupedCount = pairCount - dedupPairs.size();

        // Move existing direction arrows ABOVE new overlap layers
        bringArrowLayersAboveOverlaps();

        // Restore the overall layer order
        requestLayerReorder();

        vtmMap.updateMap(true);

        Log.d("GpxMapLayers", "Intersections: " + intersections.size() + " points, "
                + totalMarkers + " markers (" + dedupedCount + " pairs deduplicated), "
                + segmentCount + " colored segments");
    }

    /** Build a Style for an overlap color layer (full opacity, no glow). */
    private Style buildOverlapColorStyle(int color) {
        // Color is 4 and casing 5.6 times dpiScaled, leaving a black border of 0.8 each side. At
        // dpiScaled 2 that gives an 8 px line in 11.2 px casing.
        return Style.builder()
                .strokeWidth(4f * dpiScaled)
                .strokeColor(color)
                .fixed(true)
                .generalization(1)
                .cap(Paint.Cap.ROUND)
                .build();
    }

    /** Build a Style for the dark casing under color lines. */
    private Style buildOverlapCasingStyle() {
        return Style.builder()
                .strokeWidth(5.6f * dpiScaled)
                .strokeColor(0xFF000000)
                .fixed(true)
                .generalization(1)
                .cap(Paint.Cap.ROUND)
                .build();
    }

    /**
     * Add an offset overlap segment to casing + color layers.
     */
    private void addOffsetOverlapSegment(VectorLayer casingLayer,
                                         VectorLayer colorLayer,
                                         List<GeoPoint> basePts, int color,
                                         double offsetM) {
        // Casing and color share the same offset points so they stay aligned.
        List<GeoPoint> offsetPts = OverlapDetector.computeOffsetPoints(basePts, offsetM);
        casingLayer.add(new LineDrawable(offsetPts, buildOverlapCasingStyle()));
        colorLayer.add(new LineDrawable(offsetPts, buildOverlapColorStyle(color)));
    }

    /** Remove all intersection overlay layers from the map. */
    private void removeOverlapLayers() {
        for (Layer layer : overlapLayers) {
            // Disabled before removal so the layer stops drawing even if still referenced.
            layer.setEnabled(false);
            vtmMap.layers().remove(layer);
        }
        // Cleared so the next call does not try to remove layers already gone.
        overlapLayers.clear();
    }

    /**
     * After overlap layers are added, move existing direction arrow layers
     * back to the top so they render above the overlap segments.
     */
    private void bringArrowLayersAboveOverlaps() {
        // All are removed, then re-added in the same order, keeping their relative order while
        // moving them to the top.
        if (directionArrowLayers.isEmpty()) return;
        // Remove and re-add each arrow layer — moves it to the top of the layer stack
        for (Layer layer : directionArrowLayers) {
            vtmMap.layers().remove(layer);
        }
        for (Layer layer : directionArrowLayers) {
            vtmMap.layers().add(layer);
        }
    }

    /**
     * Get a cached MarkerSymbol for the given slot color and arrow rotation.
     * Creates the symbol on first call per slot and rotation; subsequent calls return the cached result.
     *
     * @param colorSlot       0=outer (red), 1=inner (blue)
     * @param rotationDegrees 0-359, bearing to rotate the arrow
     */
    private MarkerSymbol getOverlapMarkerSymbol(int colorSlot, int rotationDegrees) {
        // Packs slot into the high bits and rotation into the low 16 bits. Slot 1 with rotation 45
        // gives 0x1002D. Rotations from quantizeBearing stay within 0..355, so keys never collide.
        int cacheKey = (colorSlot << 16) | (rotationDegrees & 0xFFFF);
        MarkerSymbol cached = overlapMarkerSymbolCache.get(cacheKey);
        if (cached != null) return cached;

        // Modulo keeps any slot inside the two-color table.
        int color = OVERLAP_SLOT_COLORS[colorSlot % OVERLAP_SLOT_COLORS.length];
        Bitmap bitmap = createOverlapMarkerBitmap(color);
        AndroidBitmap androidBitmap = new AndroidBitmap(bitmap);
        MarkerSymbol symbol = new MarkerSymbol(androidBitmap, MarkerSymbol.HotspotPlace.CENTER, false);
        // Rotation lives on the symbol, so each slot and rotation gets its own symbol and bitmap.
        symbol.setRotation(rotationDegrees);
        overlapMarkerSymbolCache.put(cacheKey, symbol);
        return symbol;
    }

    /**
     * Create a bitmap for overlap markers: a bold white up-pointing arrow
     * inside a filled colored circle. The symbol is rotated to match bearing.
     */
    private Bitmap createOverlapMarkerBitmap(int color) {
        int size = overlapMarkerIconSize;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float cx = size / 2f;
        float cy = size / 2f;

        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        // Dark outer ring
        paint.setColor(0xFF222222);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        // Radii 0.48 and 0.42 of size leave a dark ring of 0.06 size. At size 48 that is about 2.9
        // px.
        canvas.drawCircle(cx, cy, size * 0.48f, paint);

        // Colored inner circle
        paint.setColor(color);
        canvas.drawCircle(cx, cy, size * 0.42f, paint);

        // White bold up-pointing arrow
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        Path arrow = new Path();
        // The arrow points up, so rotation 0 means north-facing.
        float tipY = cy - size * 0.28f;      // arrow tip top
        float notchY = cy + size * 0.02f;    // where head meets shaft
        float baseY = cy + size * 0.22f;     // shaft bottom
        float headHW = size * 0.18f;         // half-width of arrowhead
        float shaftHW = size * 0.07f;        // half-width of shaft (thicker)
        arrow.moveTo(cx, tipY);              // tip
        arrow.lineTo(cx + headHW, notchY);   // right wing
        arrow.lineTo(cx + shaftHW, notchY);  // right shoulder
        arrow.lineTo(cx + shaftHW, baseY);   // right base
        arrow.lineTo(cx - shaftHW, baseY);   // left base
        arrow.lineTo(cx - shaftHW, notchY);  // left shoulder
        arrow.lineTo(cx - headHW, notchY);   // left wing
        arrow.close();
        canvas.drawPath(arrow, paint);

        return bitmap;
    }

    /** Quantize bearing to nearest 5 degrees to increase cache hit rate. */
    private static int quantizeBearing(float bearingDegrees) {
        // Rounds to a multiple of 5 and folds into 0..355. 357.6 becomes 360, then 0; -7 becomes
        // -5, then 355. This caps the symbol cache at 72 rotations per slot.
        return ((Math.round(bearingDegrees / 5f) * 5) % 360 + 360) % 360;
    }

    /**
     * Show the given turn instructions as markers; a null or empty list removes the marker layer.
     */
    public void updateInstructionMarkers(List<InstructionPoint> points) {
        // A null or empty list clears the layer and forgets the last markers.
        boolean empty = points == null || points.isEmpty();
        // Keeps the caller's list itself, not a copy.
        lastInstructionMarkers = empty ? null : points;
        if (empty) {
            if (instructionMarkerLayer != null) {
                vtmMap.layers().remove(instructionMarkerLayer);
                instructionMarkerLayer = null;
                vtmMap.updateMap(true);
            }
            return;
        }

        // The layer is created lazily and added to the map and reordered only on creation.
        boolean created = instructionMarkerLayer == null;
        if (created) {
            Bitmap defaultIcon = InstructionIconGenerator.getIconBitmap(instructionMarkerSize,
                    InstructionPoint.InstructionType.UNKNOWN, 0);
            instructionMarkerLayer = new AtlasItemizedLayer(vtmMap, instructionSymbol(defaultIcon));
        }
        // Each call replaces all items rather than merging.
        instructionMarkerLayer.removeAllItems();

        List<MarkerInterface> items = new ArrayList<>(points.size());
        for (InstructionPoint ip : points) {
            InstructionPoint.InstructionType type = ip.getType();
            // Exit numbers are parsed only for roundabouts with instruction text; others use 0.
            int exitNumber = type == InstructionPoint.InstructionType.ROUNDABOUT && ip.getInstruction() != null
                    ? parseExitNumber(ip.getInstruction()) : 0;
            // NaN tells the icon generator there is no turn angle.
            double turnAngle = ip.hasRoundaboutTurnAngle() ? ip.getRoundaboutTurnAngleDeg() : Double.NaN;
            MarkerSymbol symbol = instructionSymbol(InstructionIconGenerator.getIconBitmap(instructionMarkerSize, type,
                    exitNumber, turnAngle));
            GeoPoint position = new GeoPoint(ip.getLat(), ip.getLon());
            MarkerItem item = new MarkerItem(ip.getInstruction(), "", position);
            item.setMarker(symbol);
            items.add(item);
        }
        // Items are added in one batch, then the layer is updated once.
        instructionMarkerLayer.addItems(items);
        instructionMarkerLayer.update();

        if (created) {
            vtmMap.layers().add(instructionMarkerLayer);
            requestLayerReorder();
        }
        vtmMap.updateMap(true);
    }

    /** Get a cached MarkerSymbol for an instruction icon bitmap; the cache is reset at 256 entries. */
    private MarkerSymbol instructionSymbol(Bitmap bitmap) {
        // Android Bitmap does not override equals, so a hit needs the very same Bitmap instance
        // from the icon generator.
        MarkerSymbol symbol = instructionSymbols.get(bitmap);
        if (symbol == null) {
            // The whole cache is dropped at 256 entries instead of evicting one. Markers already
            // created keep their symbols.
            if (instructionSymbols.size() >= 256) {
                instructionSymbols.clear();
            }
            symbol = new MarkerSymbol(new AndroidBitmap(bitmap), MarkerSymbol.HotspotPlace.CENTER, true);
            instructionSymbols.put(bitmap, symbol);
        }
        return symbol;
    }

    /** An exit bubble: a map position plus the label to show there. */
    public static class ExitBubble {
        public final double lat;
        public final double lon;
        public final String label;

        public ExitBubble(double lat, double lon, String label) {
            this.lat = lat;
            this.lon = lon;
            this.label = label;
        }
    }

    public void updateSpeedLimitMarkers(GpxProgressTracker.SpeedLimitAhead limit) {
        if (limit == null || limit.limit <= 0) {
            if (speedLimitMarkerLayer != null) {
                vtmMap.layers().remove(speedLimitMarkerLayer);
                speedLimitMarkerLayer = null;
                vtmMap.updateMap(true);
            }
            // Resetting the value means a later limit can never match the last-rendered state.
            lastSpeedLimitKmh = -1;
            return;
        }

        // Detect whether this limit overlaps an active instruction marker.
        // If it does, shift its hotspot down so the two don't stack on top of each other.
        boolean overlap = false;
        if (lastInstructionMarkers != null) {
            for (InstructionPoint m : lastInstructionMarkers) {
                // A limit within 20 m of any instruction marker counts as overlapping.
                if (m != null && GpxProgressTracker.haversine(
                        limit.lat, limit.lon, m.getLat(), m.getLon()) <= 20.0) {
                    overlap = true;
                    break;
                }
            }
        }

        // If the limit value, position, AND overlap state are identical to what we last
        // rendered, skip all work.
        if (speedLimitMarkerLayer != null
                && limit.limit == lastSpeedLimitKmh
                && limit.lat == lastSpeedLimitLat
                && limit.lon == lastSpeedLimitLon
                && overlap == lastSpeedLimitOverlap) {
            return;
        }

        Bitmap bmp = SpeedLimitIconGenerator.getIconBitmap(context, speedLimitMarkerSize, limit.limit);

        // With no icon for this value, the marker is removed rather than left showing an older
        // limit.
        if (bmp == null) {
            if (speedLimitMarkerLayer != null) {
                vtmMap.layers().remove(speedLimitMarkerLayer);
                speedLimitMarkerLayer = null;
                vtmMap.updateMap(true);
            }
            lastSpeedLimitKmh = -1;
            return;
        }

        boolean layerIsNew = (speedLimitMarkerLayer == null);
        if (layerIsNew) {
            MarkerSymbol dummy = new MarkerSymbol(
                    new AndroidBitmap(bmp), MarkerSymbol.HotspotPlace.CENTER, true);
            speedLimitMarkerLayer = new ItemizedLayer(vtmMap, dummy);
        }

        // The layer holds a single item, which is replaced on every change.
        speedLimitMarkerLayer.removeAllItems();

        MarkerSymbol sym;
        if (overlap) {
            float iconRadius = instructionMarkerSize / 2f;
            float gapPx = 6f;
            // The hotspot's vertical fraction goes past 1.0, so the geo point sits below the
            // bitmap and the icon is lifted clear of the instruction icon centred there. For
            // example, instructionMarkerSize 48 and speedLimitMarkerSize 40 give (24 + 6) / 40 + 1
            // = 1.75, so the point lies 30 px below the icon's bottom edge. Math.max keeps a zero
            // size from dividing by zero.
            float anchorV = (iconRadius + gapPx) / Math.max(1, speedLimitMarkerSize) + 1.0f;
            sym = new MarkerSymbol(new AndroidBitmap(bmp), 0.5f, anchorV, true);
        } else {
            sym = new MarkerSymbol(new AndroidBitmap(bmp),
                    MarkerSymbol.HotspotPlace.CENTER, true);
        }

        MarkerItem item = new MarkerItem("", "", new GeoPoint(limit.lat, limit.lon));
        item.setMarker(sym);
        speedLimitMarkerLayer.addItem(item);
        speedLimitMarkerLayer.update();

        // The layer is added to the map only after it holds its item. Adding a layer requires a
        // reorder so it lands in the right stacking position.
        if (layerIsNew) {
            vtmMap.layers().add(speedLimitMarkerLayer);
            requestLayerReorder();
        }
        vtmMap.updateMap(true);

        lastSpeedLimitKmh     = limit.limit;
        lastSpeedLimitLat     = limit.lat;
        lastSpeedLimitLon     = limit.lon;
        lastSpeedLimitOverlap = overlap;
    }


    public void updateLastPositionMarkers(List<LastPositionPin> pins) {
        // The request is kept in full, including pins whose file isn't drawn yet, so a later
        // reapply can show them once the file is drawn.
        lastPositionRequested.clear();
        if (pins != null) {
            lastPositionRequested.addAll(pins);
        }
        // Cancel any pending deferred reapply before applying the new request directly.
        mainHandler.removeCallbacks(lastPositionReapply);
        applyLastPositionPins();
    }

    /**
     * Returns true once the GPX file has layers on the map and more than one drawn point.
     * Used to gate resume-marker drawing so the pin only appears after the route is visible.
     */
    public boolean isFileDrawn(String fileId) {
        if (fileId == null) return false;
        List<Layer> layers = fileLayers.get(fileId);
        if (layers == null || layers.isEmpty()) return false;
        GpxFile file = mountedFilesById.get(fileId);
        return file != null && file.countAllPoints() > 1;
    }

    private boolean isLastPositionRequested(String fileId) {
        for (LastPositionPin p : lastPositionRequested) {
            if (fileId.equals(p.fileId)) return true;
        }
        return false;
    }

    /**
     * Nothing needs doing when no pins are requested and there is no layer to remove. Removing
     * before posting collapses repeated calls into a single deferred apply on the main thread.
     */
    private void scheduleLastPositionReapply() {
        if (lastPositionRequested.isEmpty() && lastPositionMarkerLayer == null) return;
        mainHandler.removeCallbacks(lastPositionReapply);
        mainHandler.post(lastPositionReapply);
    }

    private void applyLastPositionPins() {
        // Only pins whose file is already drawn are shown.
        List<LastPositionPin> visible = new ArrayList<>(lastPositionRequested.size());
        for (LastPositionPin pin : lastPositionRequested) {
            if (isFileDrawn(pin.fileId)) {
                visible.add(pin);
            }
        }

        if (visible.isEmpty()) {
            if (lastPositionMarkerLayer != null) {
                vtmMap.layers().remove(lastPositionMarkerLayer);
                lastPositionMarkerLayer = null;
                lastPositionPins.clear();
                // Resetting the signature ensures the next non-empty request rebuilds the layer
                // instead of matching a stale signature.
                lastPositionSignature = 0L;
                vtmMap.updateMap(true);
            }
            return;
        }

        // The icon size is part of the signature, so a size change alone forces a rebuild. The
        // unridden coordinates count only for pins that actually draw that second marker.
        long signature = 31L + waypointIconSize;
        for (LastPositionPin pin : visible) {
            signature = signature * 31 + pin.fileKey.hashCode();
            signature = signature * 31 + Double.hashCode(pin.lat);
            signature = signature * 31 + Double.hashCode(pin.lon);
            signature = signature * 31 + pin.displayPct();
            if (pin.drawsUnriddenStart()) {
                signature = signature * 31 + Double.hashCode(pin.unriddenLat);
                signature = signature * 31 + Double.hashCode(pin.unriddenLon);
            }
        }
        // The layer is rebuilt only when the signature changes. lastPositionPins must still hold
        // one entry per marker, in marker order, because tap indices are looked up in it.
        if (signature == lastPositionSignature && lastPositionMarkerLayer != null) {
            // No draw changes — just keep pins[] in sync with the marker indices.
            lastPositionPins.clear();
            for (LastPositionPin pin : visible) {
                lastPositionPins.add(pin);
                // A pin that draws an unridden start owns two markers, so it appears twice here.
                // This keeps marker index and pin index aligned.
                if (pin.drawsUnriddenStart()) lastPositionPins.add(pin);
            }
            return;
        }
        lastPositionSignature = signature;

        // Used only as the layer's default symbol; every item sets its own symbol below.
        MarkerSymbol sym = getLastPositionSymbol(visible.get(0).displayPct());
        boolean layerIsNew = (lastPositionMarkerLayer == null);
        if (layerIsNew) {
            lastPositionMarkerLayer = new ItemizedLayer(vtmMap, new ArrayList<>(), sym,
                    new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                        @Override
                        public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                            // The index is bounds-checked because the pin list is cleared and
                            // refilled on each apply. A tap is consumed only when a listener
                            // exists and the index maps to a pin.
                            if (lastPositionTapListener != null
                                    && index >= 0 && index < lastPositionPins.size()) {
                                lastPositionTapListener.onLastPositionTapped(lastPositionPins.get(index));
                                return true;
                            }
                            return false;
                        }
                        @Override
                        public boolean onItemLongPress(int index, MarkerInterface item) {
                            return false;
                        }
                    });
        }
        lastPositionMarkerLayer.removeAllItems();
        lastPositionPins.clear();

        // The capacity allows for up to two markers per pin.
        List<MarkerInterface> markers = new ArrayList<>(visible.size() * 2);
        for (LastPositionPin pin : visible) {
            // A null file name becomes an empty marker title.
            String markerTitle = pin.fileName != null ? pin.fileName : "";
            MarkerItem item = new MarkerItem(markerTitle, "", new GeoPoint(pin.lat, pin.lon));
            item.setMarker(getLastPositionSymbol(pin.displayPct()));
            markers.add(item);
            // This list must be appended in step with markers below, one entry per MarkerItem. The
            // tap listener maps the tapped index straight into it.
            lastPositionPins.add(pin);
            if (pin.drawsUnriddenStart()) {
                MarkerItem startItem = new MarkerItem(markerTitle, "",
                        new GeoPoint(pin.unriddenLat, pin.unriddenLon));
                startItem.setMarker(getUnriddenStartSymbol());
                markers.add(startItem);
                lastPositionPins.add(pin);
            }
        }
        lastPositionMarkerLayer.addItems(markers);
        lastPositionMarkerLayer.update();

        if (layerIsNew) {
            vtmMap.layers().add(lastPositionMarkerLayer);
            requestLayerReorder();
        }
        vtmMap.updateMap(true);
    }

    private MarkerSymbol getLastPositionSymbol(int pct) {
        // Cached symbols are keyed by percentage and valid for a single icon size only. A size
        // change drops them all.
        if (lastPositionSymbolSize != waypointIconSize) {
            lastPositionSymbols.clear();
            lastPositionSymbolSize = waypointIconSize;
        }
        MarkerSymbol cached = lastPositionSymbols.get(pct);
        if (cached != null) return cached;
        MarkerSymbol sym;
        try {
            Bitmap bmp = ResumePinIcon.draw(waypointIconSize, pct, FontCache.getBold(context));
            sym = new MarkerSymbol(new AndroidBitmap(bmp),
                    MarkerSymbol.HotspotPlace.CENTER, true);
        } catch (Exception e) {
            Log.e("GpxMapLayers", "Failed to draw last-position pin: " + e.getMessage());
            sym = createFallbackSymbol();
        }
        // A fallback symbol is cached as well, so a failed draw isn't retried for this percentage
        // until the icon size changes.
        lastPositionSymbols.put(pct, sym);
        return sym;
    }

    private MarkerSymbol getUnriddenStartSymbol() {
        if (unriddenStartSymbol != null && unriddenStartSymbolSize == waypointIconSize) {
            return unriddenStartSymbol;
        }
        // The size is recorded before drawing, so a fallback produced by a failure is also reused
        // until the size changes.
        unriddenStartSymbolSize = waypointIconSize;
        MarkerSymbol sym;
        try {
            Bitmap bmp = ResumePinIcon.drawUnriddenStart(waypointIconSize);
            sym = new MarkerSymbol(new AndroidBitmap(bmp),
                    MarkerSymbol.HotspotPlace.CENTER, true);
        } catch (Exception e) {
            Log.e("GpxMapLayers", "Failed to draw unridden-start pin: " + e.getMessage());
            sym = createFallbackSymbol();
        }
        unriddenStartSymbol = sym;
        return sym;
    }

    /**
     * Renders all exit-bubble labels as individual flat markers, each anchored at its
     * {@code lat/lon} by the lower-left corner of its bitmap.
     *
     * Bubbles whose anchor falls inside {@code routeScreenRect} (screen pixels) are skipped.
     * If no bubble remains, the layer is removed.
     *
     * Pass an empty/null list to remove all bubbles.
     */
    public void updateExitBubbles(List<ExitBubble> bubbles, Rect routeScreenRect) {
        if (bubbles == null || bubbles.isEmpty()) {
            if (exitBubbleLayer != null) {
                vtmMap.layers().remove(exitBubbleLayer);
                exitBubbleLayer = null;
                vtmMap.updateMap(true);
            }
            return;
        }

        boolean layerIsNew = (exitBubbleLayer == null);
        if (layerIsNew) {
            // The 1x1 bitmap is only the layer default; each bubble sets its own symbol.
            Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            MarkerSymbol dummy = new MarkerSymbol(new AndroidBitmap(placeholder),
                    MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            exitBubbleLayer = new ItemizedLayer(vtmMap, dummy);
        }

        exitBubbleLayer.removeAllItems();
        int drawn = 0;
        // Re-use a scratch Point to avoid a per-bubble allocation.
        int mapW = vtmMap.getWidth();
        int mapH = vtmMap.getHeight();
        org.oscim.core.Point screenPt = new org.oscim.core.Point();
        for (ExitBubble b : bubbles) {
            if (b == null || b.label == null || b.label.isEmpty()) continue;
            // Skip bubbles whose anchor is inside the route's on-screen bounding box.
            if (routeScreenRect != null && !routeScreenRect.isEmpty()) {
                try {
                    double mx = MercatorProjection.longitudeToX(b.lon);
                    double my = MercatorProjection.latitudeToY(b.lat);
                    vtmMap.viewport().toScreenPoint(mx, my, screenPt);
                    // toScreenPoint is relative to the map centre; convert to pixel coords.
                    int px = (int) (float) (screenPt.x + mapW / 2.0);
                    int py = (int) (float) (screenPt.y + mapH / 2.0);
                    if (routeScreenRect.contains(px, py)) continue;
                } catch (Throwable ignored) {
                    // Map not ready — fall through and draw the bubble.
                }
            }
            Bitmap bmp = getOrCreateExitBubbleBitmap(b.label);
            MarkerSymbol sym = new MarkerSymbol(new AndroidBitmap(bmp),
                    MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER, true);
            MarkerItem item = new MarkerItem(b.label, "", new GeoPoint(b.lat, b.lon));
            item.setMarker(sym);
            exitBubbleLayer.addItem(item);
            drawn++;
        }

        // When every bubble was filtered out, the layer is dropped rather than left on the map
        // with no items.
        if (drawn == 0) {
            vtmMap.layers().remove(exitBubbleLayer);
            exitBubbleLayer = null;
            vtmMap.updateMap(true);
            return;
        }

        exitBubbleLayer.update();
        if (layerIsNew) {
            vtmMap.layers().add(exitBubbleLayer);
            requestLayerReorder();
        }
        vtmMap.updateMap(true);
    }

    /**
     * The cache is keyed by label only. That holds because dpiScaled is final and the styling is
     * fixed.
     */
    private Bitmap getOrCreateExitBubbleBitmap(String label) {
        Bitmap cached = exitBubbleBitmapCache.get(label);
        if (cached != null) return cached;

        float textSizePx = 14f * dpiScaled;

        android.graphics.Paint textPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSizePx);
        textPaint.setTypeface(FontCache.systemBold());
        textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);

        float textWidth = textPaint.measureText(label);
        android.graphics.Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;

        int hPad = Math.round(10f * dpiScaled);
        int vPad = Math.round(5f * dpiScaled);
        // The bitmap is widened on the left and extended at the bottom by this margin, and the
        // pill is drawn at x = shadowRadius, y = 0. The LOWER_LEFT_CORNER hotspot therefore sits
        // shadowRadius px left of and below the pill. With dpiScaled 2 this gives a text size of
        // 28, hPad 20, vPad 10, stroke 3 and a margin of 28. A 100 px label becomes a 146 px wide
        // pill in a 174 px wide bitmap.
        int shadowRadius = Math.round(textSizePx);
        int strokeWidth = Math.round(1.5f * dpiScaled);

        int bubbleWidth = Math.round(textWidth) + hPad * 2 + strokeWidth * 2;
        int bubbleHeight = Math.round(textHeight) + vPad * 2 + strokeWidth * 2;

        float centerX = shadowRadius + bubbleWidth / 2f;

        int bmpWidth = bubbleWidth + shadowRadius;
        int bmpHeight = bubbleHeight + shadowRadius;

        Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        android.graphics.Paint fillPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(android.graphics.Paint.Style.FILL);

        // Outer white pill
        fillPaint.setColor(Color.WHITE);
        RectF outerRect = new RectF(shadowRadius, 0f, shadowRadius + bubbleWidth, bubbleHeight);
        float outerRadius = bubbleHeight / 2f;
        canvas.drawRoundRect(outerRect, outerRadius, outerRadius, fillPaint);

        // Inner blue pill
        fillPaint.setColor(0xFF0F4C81);
        float innerLeft = shadowRadius + strokeWidth;
        float innerTop = strokeWidth;
        float innerRight = shadowRadius + bubbleWidth - strokeWidth;
        float innerBottom = bubbleHeight - strokeWidth;
        RectF innerRect = new RectF(innerLeft, innerTop, innerRight, innerBottom);
        // The radius is half the inner height, so the inner pill stays fully rounded inside the
        // white outline.
        float innerRadius = (bubbleHeight - strokeWidth * 2) / 2f;
        canvas.drawRoundRect(innerRect, innerRadius, innerRadius, fillPaint);

        // The font ascent is negative, so subtracting it puts the top of the text vPad below the
        // inner pill's top edge.
        float textY = innerTop + vPad - fm.ascent;
        canvas.drawText(label, centerX, textY, textPaint);

        exitBubbleBitmapCache.put(label, bitmap);
        return bitmap;
    }

    /**
     * Shows the given warning markers along the route.
     * Pass null or empty list to remove markers.
     */
    public void updateWarningMarkers(List<GpxProgressTracker.NearbyEvent> warnings) {
        if (warnings == null || warnings.isEmpty()) {
            if (warningMarkerLayer != null) {
                vtmMap.layers().remove(warningMarkerLayer);
                warningMarkerLayer = null;
                vtmMap.updateMap(true);
            }
            return;
        }

        boolean layerIsNew = (warningMarkerLayer == null);
        if (layerIsNew) {
            // This colour only seeds the layer's default symbol; each warning sets its own symbol.
            MarkerSymbol dummy = getUnpavedWarningSymbol(0xFFE0D1BA);
            warningMarkerLayer = new ItemizedLayer(vtmMap, dummy);
        }

        warningMarkerLayer.removeAllItems();

        List<MarkerInterface> markers = new ArrayList<>(warnings.size());
        for (GpxProgressTracker.NearbyEvent w : warnings) {
            MarkerSymbol sym;
            String label;
            if (w.type == GpxProgressTracker.EventType.SLOPE) {
                sym = getSlopeWarningSymbol(w.color, w.rising);
                // Slope labels carry an arrow for direction, while unpaved labels use the
                // description as is.
                label = w.label + (w.rising ? " ↑" : " ↓");
            } else {
                sym = getUnpavedWarningSymbol(w.color);
                label = w.label;
            }
            MarkerItem item = new MarkerItem(label, "", new GeoPoint(w.lat, w.lon));
            item.setMarker(sym);
            markers.add(item);
        }

        warningMarkerLayer.addItems(markers);
        warningMarkerLayer.update();

        if (layerIsNew) {
            vtmMap.layers().add(warningMarkerLayer);
            requestLayerReorder();
        }
        vtmMap.updateMap(true);
    }

    public void setRouteAlertMarkerTapListener(RouteAlertMarkerTapListener listener) {
        this.routeAlertMarkerTapListener = listener;
    }

    public void updateRouteAlertMarkers(List<RouteWeatherService.RouteWeatherCheckpoint> warnings,
                                        List<RouteFireService.FireDetection> fires) {
        if (vtmMap == null) return;

        // Null and empty are treated alike. With no alerts of either type, the layer is detached
        // and dropped.
        if ((warnings == null || warnings.isEmpty()) && (fires == null || fires.isEmpty())) {
            if (routeAlertMarkerLayer != null) {
                vtmMap.layers().remove(routeAlertMarkerLayer);
                routeAlertMarkerLayer = null;
                vtmMap.updateMap(true);
            }
            return;
        }

        List<MarkerInterface> markers = new ArrayList<>();
        List<String> kinds = new ArrayList<>();

        if (warnings != null) {
            for (RouteWeatherService.RouteWeatherCheckpoint wp : warnings) {
                if (wp == null) continue;
                String kind = wp.getCondition();
                if (kind == null) continue;
                String badge = wp.warningText != null ? wp.warningText : "";
                MarkerItem item = new MarkerItem(badge, "", new GeoPoint(wp.lat, wp.lon));
                item.setMarker(getRouteAlertSymbol(kind));
                markers.add(item);
                kinds.add(kind);
            }
        }

        if (fires != null) {
            for (RouteFireService.FireDetection d : fires) {
                if (d == null) continue;
                MarkerItem item = new MarkerItem("fire", "", new GeoPoint(d.lat, d.lon));
                item.setMarker(getRouteAlertSymbol("fire"));
                markers.add(item);
                kinds.add("fire");
            }
        }

        if (markers.isEmpty()) {
            // Every entry was null or had no pin kind, so this is handled like empty input and
            // removes the layer.
            updateRouteAlertMarkers(null, null);
            return;
        }

        boolean layerCreated = routeAlertMarkerLayer == null;
        if (layerCreated) {
            // The fire pin is only the layer's default. Every item sets its own symbol.
            routeAlertMarkerLayer = new ItemizedLayer(vtmMap, getRouteAlertSymbol("fire"));
            routeAlertMarkerLayer.setOnItemGestureListener(new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override
                public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                    // The tap index is the item's position in the layer. It matches
                    // currentRouteAlertKinds because markers and kinds are appended together for
                    // every accepted entry.
                    if (routeAlertMarkerTapListener != null && index >= 0 && index < currentRouteAlertKinds.size()) {
                        routeAlertMarkerTapListener.onRouteAlertMarkerTap(currentRouteAlertKinds.get(index));
                        return true;
                    }
                    return false;
                }
                @Override public boolean onItemLongPress(int index, MarkerInterface item) { return false; }
            });
        }

        // The kinds are swapped in before the items are replaced, so indices delivered by later
        // taps line up with the new markers.
        currentRouteAlertKinds = kinds;

        routeAlertMarkerLayer.removeAllItems();
        routeAlertMarkerLayer.addItems(markers);
        routeAlertMarkerLayer.update();

        // The layer is added to the map only once, after its items are loaded, and reordering is
        // requested only then.
        if (layerCreated) {
            vtmMap.layers().add(routeAlertMarkerLayer);
            requestLayerReorder();
        }
        vtmMap.updateMap(true);
    }

    private MarkerSymbol getRouteAlertSymbol(String kind) {
        MarkerSymbol cached = routeAlertSymbolCache.get(kind);
        if (cached != null) return cached;

        Bitmap bmp = createRouteAlertPinBitmap(kind);
        // Symbols are cached per kind for the life of this manager, so the pin color for a kind is
        // fixed at its first use.
        MarkerSymbol symbol = new MarkerSymbol(new AndroidBitmap(bmp), MarkerSymbol.HotspotPlace.CENTER, true);
        routeAlertSymbolCache.put(kind, symbol);
        return symbol;
    }

    private Bitmap createRouteAlertPinBitmap(String kind) {
        boolean isFire = "fire".equals(kind);

        int sizePx = DisplayUtils.getScaledPx(isFire ? 40 : 38);
        int color = isFire ? 0xFFEF4444 : RouteWeatherService.colorForCondition(kind);

        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        float cx = sizePx / 2f;
        float cy = sizePx / 2f;
        // The pin radius is 0.42 of the bitmap. For sizePx 100 it is 42, and the shadow drawn at
        // offset (3, 5) reaches 95 and 97, inside the bitmap.
        float pinRadius = sizePx * 0.42f;

        p.setStyle(android.graphics.Paint.Style.FILL);
        p.setColor(0x55000000);
        canvas.drawCircle(cx + sizePx * 0.03f, cy + sizePx * 0.05f, pinRadius, p);

        p.setColor(0xEB14161C);
        canvas.drawCircle(cx, cy, pinRadius, p);

        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(DisplayUtils.getScaledPx(2));
        p.setColor(color);
        canvas.drawCircle(cx, cy, pinRadius, p);

        // The glyph radius is 0.62 of the pin radius, for example 42 * 0.62 = 26.04 px.
        drawRouteAlertGlyph(canvas, kind, cx, cy, pinRadius * 0.62f, color);

        return bitmap;
    }

    private void drawRouteAlertGlyph(Canvas canvas, String kind, float cx, float cy, float r, int color) {
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        p.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        // Strokes are at least 2 px. For r = 26, 0.18 * r is about 4.7.
        float sw = Math.max(2f, r * 0.18f);

        // Switching on a null kind would throw. Callers here pass only non-null pin kinds or
        // "fire".
        switch (kind) {
            case "wind":
                p.setStyle(android.graphics.Paint.Style.STROKE);
                p.setStrokeWidth(sw);
                p.setColor(color);
                canvas.drawLine(cx - r * 0.8f, cy - r * 0.45f, cx + r * 0.55f, cy - r * 0.45f, p);
                canvas.drawLine(cx - r * 0.8f, cy, cx + r * 0.8f, cy, p);
                canvas.drawLine(cx - r * 0.8f, cy + r * 0.45f, cx + r * 0.3f, cy + r * 0.45f, p);
                break;

            case "storm":
                p.setStyle(android.graphics.Paint.Style.FILL);
                p.setColor(0xFF9CA3AF);
                canvas.drawCircle(cx - r * 0.25f, cy - r * 0.45f, r * 0.4f, p);
                canvas.drawCircle(cx + r * 0.3f, cy - r * 0.35f, r * 0.32f, p);
                p.setColor(0xFFFFD700);
                p.setStyle(android.graphics.Paint.Style.STROKE);
                p.setStrokeWidth(sw);
                canvas.drawLine(cx + r * 0.1f, cy - r * 0.2f, cx - r * 0.2f, cy + r * 0.25f, p);
                canvas.drawLine(cx - r * 0.2f, cy + r * 0.25f, cx + r * 0.15f, cy + r * 0.25f, p);
                canvas.drawLine(cx + r * 0.15f, cy + r * 0.25f, cx - r * 0.1f, cy + r * 0.8f, p);
                break;

            case "heavy_rain":
            case "freezing_rain":
                p.setStyle(android.graphics.Paint.Style.FILL);
                p.setColor(color);
                canvas.drawCircle(cx - r * 0.25f, cy - r * 0.35f, r * 0.42f, p);
                canvas.drawCircle(cx + r * 0.3f, cy - r * 0.25f, r * 0.34f, p);
                p.setStyle(android.graphics.Paint.Style.STROKE);
                p.setStrokeWidth(sw);
                canvas.drawLine(cx - r * 0.35f, cy + r * 0.15f, cx - r * 0.5f, cy + r * 0.7f, p);
                canvas.drawLine(cx, cy + r * 0.2f, cx - r * 0.15f, cy + r * 0.75f, p);
                canvas.drawLine(cx + r * 0.35f, cy + r * 0.15f, cx + r * 0.2f, cy + r * 0.7f, p);
                break;

            case "heat":
                p.setStyle(android.graphics.Paint.Style.FILL);
                p.setColor(color);
                canvas.drawCircle(cx, cy, r * 0.45f, p);
                p.setStyle(android.graphics.Paint.Style.STROKE);
                p.setStrokeWidth(sw);
                // There are eight rays 45 degrees apart, running from 0.6r to 0.9r and clear of
                // the 0.45r disc.
                for (int i = 0; i < 8; i++) {
                    double angle = Math.toRadians(i * 45);
                    float x1 = cx + (float) (Math.cos(angle) * r * 0.6f);
                    float y1 = cy + (float) (Math.sin(angle) * r * 0.6f);
                    float x2 = cx + (float) (Math.cos(angle) * r * 0.9f);
                    float y2 = cy + (float) (Math.sin(angle) * r * 0.9f);
                    canvas.drawLine(x1, y1, x2, y2, p);
                }
                break;

            case "fire":
                route_weather_view.drawFlame(canvas, cx, cy, r, 0xFFF87171, 0xFFFBBF24);
                break;

            case "ice":
            case "snow":
                p.setStyle(android.graphics.Paint.Style.STROKE);
                p.setStrokeWidth(sw);
                p.setColor(color);
                // Three lines through the centre at 0, 60 and 120 degrees form a six-armed star.
                for (int i = 0; i < 3; i++) {
                    double angle = Math.toRadians(i * 60);
                    float dx = (float) (Math.cos(angle) * r * 0.85f);
                    float dy = (float) (Math.sin(angle) * r * 0.85f);
                    canvas.drawLine(cx - dx, cy - dy, cx + dx, cy + dy, p);
                }
                break;

            // Fog lines, also used for any unknown kind
            case "fog":
            default:
                p.setStyle(android.graphics.Paint.Style.STROKE);
                p.setStrokeWidth(sw);
                p.setColor(color);
                canvas.drawLine(cx - r * 0.8f, cy - r * 0.4f, cx + r * 0.8f, cy - r * 0.4f, p);
                canvas.drawLine(cx - r * 0.6f, cy, cx + r * 0.6f, cy, p);
                canvas.drawLine(cx - r * 0.4f, cy + r * 0.4f, cx + r * 0.4f, cy + r * 0.4f, p);
                break;
        }
    }

    public void setAutoPoiMarkerTapListener(AutoPoiMarkerTapListener listener) {
        this.autoPoiMarkerTapListener = listener;
    }

    public void updateAutoPoiMarkers(List<PoiManager.PoiResult> pois) {
        if (vtmMap == null) return;

        // The signature is reset so the next non-empty list builds a fresh layer.
        if (pois == null || pois.isEmpty()) {
            if (autoPoiMarkerLayer != null) {
                vtmMap.layers().remove(autoPoiMarkerLayer);
                autoPoiMarkerLayer = null;
                vtmMap.updateMap(true);
                queueLabelPass();
            }
            currentAutoPoiResults = Collections.emptyList();
            autoPoiMarkerSignature = 0;
            return;
        }

        // Signature over position and category icon; an unchanged set reuses the existing layer
        // without rebuilding its markers.
        long sig = 1469598103934665603L;
        for (PoiManager.PoiResult p : pois) {
            int iconRes = PoiManager.getSlotIcon(p.slot);
            // The raw bits of each coordinate are hashed in list order, so a reordered list, or
            // 0.0 versus -0.0, gives a different signature and forces a rebuild.
            sig = (sig ^ Double.doubleToRawLongBits(p.lat)) * 1099511628211L;
            sig = (sig ^ Double.doubleToRawLongBits(p.lon)) * 1099511628211L;
            sig = (sig ^ iconRes) * 1099511628211L;
        }

        // This is stored before the reuse check, because tap handling resolves marker uids against
        // this list at tap time.
        currentAutoPoiResults = pois;

        // Reuse needs the layer to still be attached to the map, so a layer removed elsewhere is
        // rebuilt and re-added.
        if (autoPoiMarkerLayer != null && autoPoiMarkerSignature == sig
                && vtmMap.layers().contains(autoPoiMarkerLayer)) {
            // Unchanged set: only re-apply the zoom-hide visibility.
            boolean wantEnabled = !autoPoiMarkersHiddenByZoom;
            if (autoPoiMarkerLayer.isEnabled() != wantEnabled) {
                autoPoiMarkerLayer.setEnabled(wantEnabled);
                vtmMap.updateMap(true);
            }
            return;
        }

        MarkerSymbol singleSymbol = getSymbolForDrawable(R.drawable.ic_poi_attraction);
        if (autoPoiMarkerLayer == null) {
            autoPoiMarkerLayer = new AtlasItemizedLayer(vtmMap, new ArrayList<MarkerInterface>(), singleSymbol, new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override
                public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                    // The bounds check guards against a uid that no longer fits
                    // currentAutoPoiResults. The tap is consumed even when no listener is set.
                    Object uid = markerUid(item);
                    if (autoPoiMarkerTapListener != null && uid instanceof Integer) {
                        int uidInt = (Integer) uid;
                        List<PoiManager.PoiResult> listNow = currentAutoPoiResults;
                        if (uidInt >= 0 && uidInt < listNow.size()) {
                            autoPoiMarkerTapListener.onAutoPoiMarkerTap(listNow.get(uidInt));
                        }
                    }
                    return true;
                }

                @Override
                public boolean onItemLongPress(int index, MarkerInterface item) {
                    return false;
                }
            });
        } else {
            autoPoiMarkerLayer.removeAllItems();
        }

        int failed = 0;
        for (int i = 0; i < pois.size(); i++) {
            PoiManager.PoiResult p = pois.get(i);
            try {
                MarkerSymbol m = getAutoPoiSymbol(PoiManager.getSlotIcon(p.slot));
                // The uid is the index in pois, not the item's position in the layer, so it still
                // maps to the right result when earlier entries failed and were skipped.
                MarkerItem item = new MarkerItem(i, p.name != null ? p.name : "", "", new GeoPoint(p.lat, p.lon));
                item.setMarker(m);
                autoPoiMarkerLayer.addItem(item);
            } catch (Exception e) {
                failed++;
                Log.w("GpxMapLayers", "Failed to add auto POI marker: " + e.getMessage());
            }
        }
        autoPoiMarkerLayer.update();
        // A failed marker leaves the signature at 0, so the next call with the same list will
        // normally not match and will rebuild, retrying the markers that failed.
        autoPoiMarkerSignature = (failed == 0) ? sig : 0;

        // Re-apply the zoom-hide visibility to the rebuilt layer.
        if (isAutoPoiZoomHideActive()) {
            MapPosition pos = new MapPosition();
            vtmMap.getMapPosition(pos);
            evaluateAutoPoiZoom(pos);
        } else {
            autoPoiMarkersHiddenByZoom = false;
        }
        autoPoiMarkerLayer.setEnabled(!autoPoiMarkersHiddenByZoom);

        // This also re-attaches a reused layer that had been removed from the map.
        if (!vtmMap.layers().contains(autoPoiMarkerLayer)) {
            vtmMap.layers().add(autoPoiMarkerLayer);
            requestLayerReorder();
        }
        vtmMap.updateMap(true);
        queueLabelPass();
    }

    // Number from the digits of an exit ref; 1 when there is none.
    private static int parseExitNumber(String ref) {
        if (ref == null) return 1;
        try {
            String digits = ref.replaceAll("[^0-9]", "");
            if (!digits.isEmpty()) {
                int num = Integer.parseInt(digits);
                return num >= 1 ? num : 1;
            }
        } catch (NumberFormatException ignored) {}
        return 1;
    }

    private MarkerSymbol createFallbackSymbol() {
        // This is a fixed 24 px bitmap, not scaled by display density.
        Bitmap bmp = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFFFF);
        p.setStyle(android.graphics.Paint.Style.FILL);
        c.drawCircle(12, 12, 12, p);
        p.setColor(0xFF00B4FF);
        c.drawCircle(12, 12, 9, p);
        return new MarkerSymbol(new AndroidBitmap(bmp), MarkerSymbol.HotspotPlace.CENTER);
    }

    public void showRecordingPath(List<GeoPoint> existingPoints, int color, int opacityPct, boolean dotted) {
        // Any previous recording layer is removed first, so at most one is shown.
        removeRecordingPath();
        // Opacity is clamped to 0..100 and scaled to 0..255. For example, 50 gives 127 after
        // truncation.
        int alpha = (int) (Math.min(100, Math.max(0, opacityPct)) * 255f / 100f);
        // The color's own alpha is discarded and replaced by the opacity-derived alpha.
        int argb = (alpha << 24) | (color & 0x00FFFFFF);
        LineStyle.LineBuilder sb = LineStyle.builder().strokeWidth(4f * dpiScaled).fixed(true)
                .cap(org.oscim.backend.canvas.Paint.Cap.ROUND);
        if (dotted) {
            // Dotted line: only the stipple is drawn, the base line is transparent.
            sb.stipple(12).stippleColor(argb).stippleWidth(4f * dpiScaled);
            // A fully transparent base line leaves only the stipple dashes visible.
            sb.color(0x00000000);
        } else {
            sb.color(argb);
        }
        LineStyle style = sb.build();
        recordingPathLayer = new PathLayer(vtmMap, style);
        recordingPathPoints.clear();
        // Spacing restarts at 3 m for each new path and doubles once per halving pass. After two
        // passes it is 12 m.
        recTrailMinSpacingM = 3.0;
        if (existingPoints != null && !existingPoints.isEmpty()) {
            recordingPathPoints.addAll(existingPoints);
            // Keep the trail within the point cap by halving it, doubling the spacing each time.
            while (recordingPathPoints.size() > 20000) { halveRecordingTrail(); recTrailMinSpacingM *= 2; }
            recordingPathLayer.setPoints(recordingPathPoints);
        }
        vtmMap.layers().add(recordingPathLayer);
        requestLayerReorder();
        vtmMap.updateMap(true);
        // This logs the number of points passed in, not the number kept after halving.
        Log.d("GpxMapLayers", "Recording path layer created with " + (existingPoints != null ? existingPoints.size() : 0) + " initial points");
    }

    public void addRecordingPoint(GeoPoint pt) {
        if (recordingPathLayer == null) {
            Log.w("GpxMapLayers", "addRecordingPoint: recordingPathLayer is null — ignoring");
            return;
        }
        // Distance-based throttle (minimum ground spacing between trail samples).
        if (!recordingPathPoints.isEmpty()) {
            GeoPoint last = recordingPathPoints.get(recordingPathPoints.size() - 1);
            // A sample closer than the current spacing to the last kept point is dropped. The
            // first point is always kept.
            if (metersBetween(last, pt) < recTrailMinSpacingM) return;
        }
        // The cap is checked before adding, and the spacing doubles together with each halving.
        if (recordingPathPoints.size() >= 20000) {
            // At the point cap, halve the trail and double the spacing.
            halveRecordingTrail();
            recTrailMinSpacingM *= 2;
        }
        recordingPathPoints.add(pt);
        recordingPathLayer.setPoints(recordingPathPoints);
        vtmMap.updateMap(true);
    }

    /**
     * Halves the recording trail, keeping every other point plus the last one so the
     * visible path shape is preserved at lower resolution.
     */
    private void halveRecordingTrail() {
        int size = recordingPathPoints.size();
        // Fewer than 4 points are left alone. For example, 3 points would only halve to 2 plus the
        // last.
        if (size < 4) {
            return;
        }
        List<GeoPoint> halved = new ArrayList<>(size / 2 + 2);
        for (int i = 0; i < size; i += 2) {
            halved.add(recordingPathPoints.get(i));
        }
        GeoPoint last = recordingPathPoints.get(size - 1);
        // This compares by reference. When the size is odd, the last index (size - 1) is even and
        // already kept. For example, 5 points give 0, 2, 4, while 6 points give 0, 2, 4, 5.
        if (halved.get(halved.size() - 1) != last) {
            halved.add(last);
        }
        recordingPathPoints.clear();
        recordingPathPoints.addAll(halved);
        // This expects the recording layer to exist. It is only valid while a recording trail is
        // on the map.
        recordingPathLayer.setPoints(recordingPathPoints);
        Log.d("GpxMapLayers", "Recording trail decimated " + size + " → " + recordingPathPoints.size() + " pts");
    }

    /** Equirectangular approximation of the distance in metres between two GeoPoints. */
    private static double metersBetween(GeoPoint a, GeoPoint b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude())
                * Math.cos(Math.toRadians((a.getLatitude() + b.getLatitude()) * 0.5));
        // Mean Earth radius in metres.
        final double r = 6_371_000.0;
        return r * Math.sqrt(dLat * dLat + dLon * dLon);
    }

    /** Remove the current recording trail overlay. */
    public void removeRecordingPath() {
        if (recordingPathLayer != null) {
            vtmMap.layers().remove(recordingPathLayer);
            recordingPathLayer = null;
            recordingPathPoints.clear();
            vtmMap.updateMap(true);
        }
    }

    /** The live {@link PathLayer} for the current recording. */
    public PathLayer getRecordingPathLayer() {
        return recordingPathLayer;
    }

    /**
     * Coverage overlay — replaces any previous personal-progress polylines.
     *
     * @return WGS84 bounds {@code [south, west, north, east]} for the union of the drawn runs,
     *         or {@code null} when no run was drawn.
     */
    public double[] showCoverageSegmentsOverlay(
        List<List<double[]>> unsurfacedRuns,
        List<List<double[]>> routedRuns) {
        clearPersonalProgressOverlay();

        float density = Resources.getSystem().getDisplayMetrics().density;
        LineStyle unsurfacedStyle = LineStyle.builder()
            .color(0xFF22C55E)
            .strokeWidth(5f * density)
            .cap(Paint.Cap.ROUND)
            .build();
        LineStyle routedStyle = LineStyle.builder()
            .color(0xFFEF4444)
            .strokeWidth(5f * density)
            .cap(Paint.Cap.ROUND)
            .build();

        // Track run bounds while adding layers.
        double[] bounds = new double[]{
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};

        // Routed layers first, unsurfaced on top.
        addCoverageRuns(routedRuns, routedStyle, bounds);
        addCoverageRuns(unsurfacedRuns, unsurfacedStyle, bounds);

        // The overlay was cleared on entry, so an empty list means no run had 2 or more points.
        // The bounds would still be infinite, hence null.
        if (personalProgressOverlayLayers.isEmpty()) {
            return null;
        }
        requestLayerReorder();
        vtmMap.updateMap(true);
        return bounds;
    }

    /** Appends one coverage render pool as individual {@link PathLayer}s; expands {@code bounds}. */
    private void addCoverageRuns(
        List<List<double[]>> runs, LineStyle style, double[] bounds) {
        if (runs == null) {
            return;
        }
        for (List<double[]> run : runs) {
            // Runs with fewer than 2 points can't form a line. They are skipped and do not widen
            // the bounds.
            if (run == null || run.size() < 2) {
                continue;
            }
            List<GeoPoint> points = new ArrayList<>(run.size());
            for (double[] p : run) {
                points.add(new GeoPoint(p[0], p[1]));
                // Points are [lat, lon], so index 0/2 hold south/north and index 1/3 hold
                // west/east.
                bounds[0] = Math.min(bounds[0], p[0]);
                bounds[1] = Math.min(bounds[1], p[1]);
                bounds[2] = Math.max(bounds[2], p[0]);
                bounds[3] = Math.max(bounds[3], p[1]);
            }
            PathLayer layer = new PathLayer(vtmMap, style);
            layer.setPoints(points);
            vtmMap.layers().add(layer);
            personalProgressOverlayLayers.add(layer);
        }
    }

    /**
     * Draws GPS samples as PathLayers: green where the sample's bit is set, red otherwise.
     * No-op when fewer than 2 samples.
     *
     * @param samples     {@code [lat, lon]} per sample
     * @param citiedBits  bit `i` set = sample `i` is drawn green. Each contiguous same-bit run
     *                    draws as its own {@link PathLayer}.
     * @return WGS84 bounds {@code [south, west, north, east]} of the drawn runs, or {@code null}
     */
    public double[] showPersonalProgressOverlay(List<double[]> samples, byte[] citiedBits) {
        // Always clear first, even on an empty early return.
        clearPersonalProgressOverlay();
        if (samples == null || samples.size() < 2) {
            return null;
        }
        final int n = samples.size();
        float density = Resources.getSystem().getDisplayMetrics().density;
        LineStyle unrouted = LineStyle.builder()
            .color(0xFFEF4444)
            .strokeWidth(5f * density)
            .cap(Paint.Cap.ROUND)
            .build();
        LineStyle routed = LineStyle.builder()
            .color(0xFF22C55E)
            .strokeWidth(5f * density)
            .cap(Paint.Cap.ROUND)
            .build();

        // Samples in long collinear runs (bridges across multi-track gaps) are dropped, not drawn.
        boolean[] isBase = markBridgeSamples(samples);

        int runColor = isBitSet(citiedBits, 0) ? 1 : 0;
        int runStart = 0;
        int droppedBases = 0;
        double minLat = Double.POSITIVE_INFINITY, minLon = Double.POSITIVE_INFINITY;
        double maxLat = Double.NEGATIVE_INFINITY, maxLon = Double.NEGATIVE_INFINITY;

        for (int i = 1; i <= n; i++) {
            // A null or too-short bit array reads as 0, so those samples draw red.
            int color = i < n && isBitSet(citiedBits, i) ? 1 : 0;
            boolean base = i < n && isBase[i];
            // i == n acts as a sentinel that flushes the final run. A run also ends when the
            // colour or the bridge flag changes. For example, bits 0b00111 over 5 samples with no
            // bridges give green 0–2 and red 3–4.
            if (i == n || color != runColor || base != isBase[runStart]) {
                int runLen = i - runStart;
                boolean drop = isBase[runStart];
                if (drop) {
                    droppedBases += runLen;
                } else if (runLen >= 2) {
                    List<GeoPoint> pts = new ArrayList<>(runLen);
                    for (int j = runStart; j < i; j++) {
                        double[] s = samples.get(j);
                        pts.add(new GeoPoint(s[0], s[1]));
                        if (s[0] < minLat) minLat = s[0];
                        if (s[0] > maxLat) maxLat = s[0];
                        if (s[1] < minLon) minLon = s[1];
                        if (s[1] > maxLon) maxLon = s[1];
                    }
                    PathLayer layer = new PathLayer(vtmMap, runColor == 1 ? routed : unrouted);
                    layer.setPoints(pts);
                    vtmMap.layers().add(layer);
                    personalProgressOverlayLayers.add(layer);
                }
                runStart = i;
                runColor = color;
            }
        }
        if (droppedBases > 0) {
            Log.d("GpxMapLayerManager", "personalProgressOverlay: dropped " + droppedBases
                + " bridge sample(s) (collinear runs across multi-track gaps in source GPX)");
        }
        requestLayerReorder();
        vtmMap.updateMap(true);
        // If every run was dropped or a single sample, the bounds stay infinite and null is
        // returned. The map is still refreshed, because the old overlay was cleared.
        if (Double.isFinite(minLat)) {
            return new double[] { minLat, minLon, maxLat, maxLon };
        }
        return null;
    }

    /**
     * Flags samples inside long collinear runs: at least 10 samples whose consecutive segments
     * change bearing by less than 0.5°. Needs at least 12 samples; otherwise nothing is flagged.
     */
    private boolean[] markBridgeSamples(List<double[]> samples) {
        int n = samples.size();
        boolean[] isBase = new boolean[n];
        if (n < 12) {
            return isBase;
        }
        int runStart = -1;
        int last = n - 1;
        for (int i = 1; i < last; i++) {
            // The turn at vertex i compares the bearing into i with the bearing out of i. A
            // straight run therefore starts at i - 1, the start of the incoming segment.
            double turn = Math.abs(bearingDeg(samples.get(i - 1), samples.get(i))
                    - bearingDeg(samples.get(i), samples.get(i + 1)));
            // Bearings lie in (-180, 180], so their difference can reach 360. Folding keeps the
            // turn in [0, 180]; for example, 179° and -179° fold to a 2° turn.
            if (turn > 180.0) {
                turn = 360.0 - turn;
            }
            if (turn < 0.5) {
                if (runStart == -1) {
                    runStart = i - 1;
                }
            } else if (runStart != -1) {
                // The run covers samples runStart..i inclusive, since i is still the end of a
                // straight segment. For example, straight vertices 1–9 with a turn at 10 flag
                // samples 0–10, which is 11 samples.
                if (i - runStart + 1 >= 10) {
                    for (int j = runStart; j <= i; j++) {
                        isBase[j] = true;
                    }
                }
                runStart = -1;
            }
        }
        // A straight run that reaches the end of the list is closed here, because no turning
        // vertex follows it.
        if (runStart != -1 && last - runStart + 1 >= 10) {
            for (int j = runStart; j <= last; j++) {
                isBase[j] = true;
            }
        }
        return isBase;
    }

    /**
     * Initial great-circle bearing from a to b, in degrees from north. Inputs are [lat, lon].
     */
    private static double bearingDeg(double[] a, double[] b) {
        double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]);
        double dlo = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dlo) * Math.cos(la2);
        double x = Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dlo);
        return Math.toDegrees(Math.atan2(y, x));
    }

    public void clearPersonalProgressOverlay() {
        if (personalProgressOverlayLayers.isEmpty()) {
            return;
        }
        for (PathLayer p : personalProgressOverlayLayers) {
            // A failed removal is ignored so the list is always cleared and later calls do not try
            // to remove stale layers again.
            try {
                vtmMap.layers().remove(p);
            } catch (Throwable ignored) {
                // already gone / map torn down
            }
        }
        personalProgressOverlayLayers.clear();
        vtmMap.updateMap(true);
    }

    public boolean hasPersonalProgressOverlay() {
        return !personalProgressOverlayLayers.isEmpty();
    }

    private static boolean isBitSet(byte[] bits, int i) {
        if (bits == null || i < 0) return false;
        // Bits are LSB-first within each byte. For example, i = 10 reads byte 1, bit 2. Indices
        // past the array read as unset.
        int byteIdx = i >>> 3;
        if (byteIdx >= bits.length) return false;
        return (bits[byteIdx] & (1 << (i & 7))) != 0;
    }

    /**
     * Returns a copy of the map layers belonging to the navigation file. Empty list if no
     * navigation file is set.
     */
    public List<Layer> getNavigationLayers() {
        if (navigationFileId == null) return Collections.emptyList();
        List<Layer> layers = fileLayers.get(navigationFileId);
        if (layers == null || layers.isEmpty()) return Collections.emptyList();
        // A copy is returned, so callers can't change the per-file layer list.
        return new ArrayList<>(layers);
    }

    /**
     * Line layers for the highlighted TrackNav route. Empty when there are none.
     */
    public List<Layer> getTrackNavRouteLayers() {
        if (trackNavRouteLayers.isEmpty()) return Collections.emptyList();
        // A copy is returned, so callers can't change the route layer list.
        return new ArrayList<>(trackNavRouteLayers);
    }


    /**
     * Creates the {@link ItemizedLayer} used to render recording waypoints. A tap on a marker
     * fires {@code onRecordingWaypointTapped} on the registered
     * {@link RecordingWaypointTapListener} with the item's index.
     */
    private ItemizedLayer createRecordingWaypointLayer() {
        MarkerSymbol symbol = getSymbolForDrawable(R.drawable.gpx_pin_other);
        return new ItemizedLayer(vtmMap, new ArrayList<>(), symbol,
                new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                    @Override
                    public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                        if (recordingWaypointTapListener != null) {
                            recordingWaypointTapListener.onRecordingWaypointTapped(index);
                        }
                        // Returning true consumes the tap, so layers below do not get it as well.
                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(int index, MarkerInterface item) {
                        // Long presses are not consumed and pass on to other handlers.
                        return false;
                    }
                });
    }

    /**
     * Adds one recording waypoint pin, creating the layer on first use.
     */
    public void addRecordingWaypoint(double lat, double lon, String name, String sym) {
        // The layer is created lazily, so no empty marker layer sits on the map before the first
        // waypoint.
        if (recordingWaypointLayer == null) {
            recordingWaypointLayer = createRecordingWaypointLayer();
            vtmMap.layers().add(recordingWaypointLayer);
        }
        int recordingDrawable = GpxSymbolUtils.getDrawableForSym(sym);
        MarkerSymbol recordingSymbol = getSymbolForDrawable(recordingDrawable);
        MarkerItem item = new MarkerItem(name != null ? name : "", "", new GeoPoint(lat, lon));
        item.setMarker(recordingSymbol);
        recordingWaypointLayer.addItem(item);
        recordingWaypointLayer.update();
        requestLayerReorder();
        vtmMap.updateMap(true);
        Log.d("GpxMapLayers", "Added recording waypoint marker: " + name + " sym=" + sym);
    }

    /** Remove and detach the recording waypoint pin layer. */
    public void removeRecordingWaypoints() {
        if (recordingWaypointLayer != null) {
            vtmMap.layers().remove(recordingWaypointLayer);
            recordingWaypointLayer = null;
            vtmMap.updateMap(true);
        }
    }

    /**
     * Replaces the whole recording waypoint pin layer from an in-memory list.
     */
    public void rebuildRecordingWaypoints(List<TrackWaypoint> waypoints) {
        // Removing first means a null or empty list leaves no waypoint layer at all.
        removeRecordingWaypoints();
        if (waypoints == null || waypoints.isEmpty()) {
            return;
        }
        recordingWaypointLayer = createRecordingWaypointLayer();
        vtmMap.layers().add(recordingWaypointLayer);
        List<MarkerInterface> items = new ArrayList<>(waypoints.size());
        for (TrackWaypoint wp : waypoints) {
            int recordingDrawable = GpxSymbolUtils.getDrawableForSym(wp.getDescription());
            MarkerSymbol recordingSymbol = getSymbolForDrawable(recordingDrawable);
            MarkerItem item = new MarkerItem(wp.getName() != null ? wp.getName() : "",
                    "", new GeoPoint(wp.getLatitude(), wp.getLongitude()));
            item.setMarker(recordingSymbol);
            items.add(item);
        }
        // Items are added in one batch, followed by a single update, rather than one update per
        // item.
        recordingWaypointLayer.addItems(items);
        recordingWaypointLayer.update();
        requestLayerReorder();
        vtmMap.updateMap(true);
        Log.d("GpxMapLayers", "Rebuilt recording waypoint markers: " + waypoints.size() + " waypoints");
    }

    // ===== HUB Locations =====

    /**
     * Sets all visible HUB location markers on the map from a list of HubLocation objects.
     * Clears existing HUB markers first.
     *
     * @param hubLocations     the locations to display (caller is responsible for any dedup)
     */
    public void setHubLocationMarkers(List<HubLocation> hubLocations) {
        if (vtmMap == null) return;

        // Removing the frame callback only stops work that has not started. Worker tasks already
        // running are stopped by the generation check instead.
        cancelPendingHubMarkerChunk();
        // Incrementing before anything else makes every callback, worker task and main-thread post
        // from earlier calls compare unequal and stop.
        final int generation = ++hubMarkerGeneration;

        removeHubLocationMarkers();
        // Collect label entries only when labels are shown (or forced for debugging).
        hubLabelEntries = (hubLocationShowLabels || debugForceHubLabels()) ? new ArrayList<>() : null;
        // The tap listener looks up taps by item index in this list. That only holds because the
        // chunks add items in this same order. For a null or empty input it ends up empty, and no
        // layer is created.
        hubLocationList = hubLocations != null ? new ArrayList<>(hubLocations) : new ArrayList<>();
        // Any previous markers have already been removed, so a null or empty list clears the map's
        // HUB markers.
        if (hubLocations == null || hubLocations.isEmpty()) return;

        // Default symbol; each item gets its own pin symbol in the chunks.
        MarkerSymbol symbol = getHubLocationSymbol("Other");

        hubLocationMarkerLayer = new AtlasItemizedLayer(vtmMap, new ArrayList<>(), symbol,
                new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                    @Override
                    public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                        // The bounds check guards against a tap index that falls outside the
                        // location list.
                        if (hubLocationTapListener != null && index >= 0 && index < hubLocationList.size()) {
                            hubLocationTapListener.onHubLocationTapped(hubLocationList.get(index));
                        }
                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(int index, MarkerInterface item) {
                        return false;
                    }
                });

        vtmMap.layers().add(hubLocationMarkerLayer);
        requestLayerReorder();

        // Stagger item creation into frame-sized chunks (Choreographer) so a large list isn't
        // built synchronously. Snapshot the list — caller may mutate.
        scheduleHubMarkerChunk(new ArrayList<>(hubLocations), 0, generation, 0, 0);
    }

    private void cancelPendingHubMarkerChunk() {
        if (pendingHubMarkerChunk != null) {
            Choreographer.getInstance().removeFrameCallback(pendingHubMarkerChunk);
            pendingHubMarkerChunk = null;
        }
    }

    private void scheduleHubMarkerChunk(final List<HubLocation> locations,
                                          final int startIndex, final int generation,
                                          final int photoCount, final int categoryCount) {
        cancelPendingHubMarkerChunk();
        pendingHubMarkerChunk = (frameTimeNanos) ->
                driveHubMarkerChunk(locations, startIndex, generation, photoCount, categoryCount);
        Choreographer.getInstance().postFrameCallback(pendingHubMarkerChunk);
    }

    /**
     * Stagger HUB marker construction: defers while memory is critical, prepares photo bitmaps
     * via {@link SurfaceDataExtractor}, then builds a chunk of items on the main looper.
     */
    private void driveHubMarkerChunk(final List<HubLocation> locations,
                                       final int startIndex, final int generation,
                                       final int photoCount, final int categoryCount) {
        // The callback has fired, so it is no longer pending. Clearing it stops a later cancel
        // from removing a callback that has already run.
        pendingHubMarkerChunk = null;
        if (vtmMap == null || hubLocationMarkerLayer == null) return;
        // A frame callback may already be in flight when a newer call bumps the generation.
        // Returning here drops the stale list without touching the new layer.
        if (generation != hubMarkerGeneration) return; // superseded by a newer setHubLocationMarkers
        if (isMemoryCritical()) {
            hubMarkerMemoryWaits++;
            // After about 120 frames of memory pressure (about two seconds at 60 Hz), the
            // remaining markers are dropped and not retried. The counter is reset so the next load
            // starts fresh.
            if (hubMarkerMemoryWaits > 120) {
                Log.w("GpxMapLayers", "HUB markers: heap still >85% after " + hubMarkerMemoryWaits + " frames — dropping "
                        + (locations.size() - startIndex) + " remaining marker(s)");
                hubMarkerMemoryWaits = 0;
                return;
            }
            // Only the first deferred frame is logged, so a long wait does not log once per frame.
            if (hubMarkerMemoryWaits == 1) {
                Log.w("GpxMapLayers", "HUB markers: heap >85% — deferring marker chunk " + startIndex + "/"
                        + locations.size() + " until memory eases");
            }
            scheduleHubMarkerChunk(locations, startIndex, generation, photoCount, categoryCount);
            return;
        }
        hubMarkerMemoryWaits = 0;
        // Each chunk builds at most 12 markers. For example, 30 locations load in three frames:
        // indices 0–11, 12–23 and 24–29.
        final int end = Math.min(startIndex + 12, locations.size());
        SurfaceDataExtractor.execute(() -> {
            // This is checked again on the worker because the generation can change between
            // posting and running. Skipping the thumbnail work saves loading bitmaps that would be
            // thrown away.
            if (generation != hubMarkerGeneration) return;
            for (int i = startIndex; i < end; i++) {
                HubLocation location = locations.get(i);
                String thumbUrl = location.getThumbnailUrl();
                // This pre-warms the photo pin cache off the main thread. Locations without a
                // thumbnail, or already cached, are skipped so the main-thread build mostly hits
                // the cache.
                if (thumbUrl == null || thumbUrl.isEmpty() || hubLocationImageCache == null
                        || hubLocationPhotoPinBitmapCache.containsKey(thumbUrl)) {
                    continue;
                }
                getHubLocationPhotoPinBitmap(thumbUrl, location.getFirstCategory());
            }
            mainHandler.post(() -> buildHubMarkerChunkOnMain(
                    locations, startIndex, end, generation, photoCount, categoryCount));
        });
    }

    private void buildHubMarkerChunkOnMain(final List<HubLocation> locations,
                                             final int startIndex, final int end,
                                             final int generation,
                                             int photoCount, int categoryCount) {
        if (vtmMap == null || hubLocationMarkerLayer == null) return;
        // The posted main-thread build can also be stale, so it needs its own generation check.
        // Otherwise stale items would be added to the layer that replaced the old one.
        if (generation != hubMarkerGeneration) return;

        for (int i = startIndex; i < end; i++) {
            HubLocation location = locations.get(i);
            String primaryCategory = location.getFirstCategory();
            String photoUrl = location.getThumbnailUrl();

            String pinKey = null;
            Bitmap pinBitmap = null;
            if (hubLocationUsePhoto && photoUrl != null && !photoUrl.isEmpty() && hubLocationImageCache != null) {
                pinBitmap = getHubLocationPhotoPinBitmap(photoUrl, primaryCategory);
                if (pinBitmap != null) {
                    pinKey = "photo:" + photoUrl;
                }
            }
            if (pinBitmap == null) {
                pinKey = "cat:" + PoiStyles.iconFor(primaryCategory);
                pinBitmap = getHubLocationPinBitmap(primaryCategory);
                // The counters are updated before the local-only override below. A local-only
                // location is therefore still counted as a photo or category pin in the summary
                // log.
                categoryCount++;
            } else {
                photoCount++;
            }
            // Local-only locations get the pending pin, overriding the photo/category pin.
            if (location.isLocalOnly()) {
                int categoryDrawableRes = PoiStyles.iconFor(primaryCategory);
                pinKey = "pending:" + categoryDrawableRes;
                pinBitmap = getHubLocationPendingPinBitmap(primaryCategory, categoryDrawableRes);
            }
            MarkerSymbol symbol = hubPinSymbol(pinKey, pinBitmap);

            String title = location.getTitle() != null ? location.getTitle() : "";
            String description = primaryCategory != null ? primaryCategory : "";

            MarkerItem item = new MarkerItem(title, description,
                    new GeoPoint(location.getLatitude(), location.getLongitude()));
            item.setMarker(symbol);
            hubLocationMarkerLayer.addItem(item);

            String labelName = location.getTitle() != null ? location.getTitle().trim() : "";
            // Locations with blank or whitespace-only titles, or with no symbol, get a marker but
            // no label.
            if (hubLabelEntries != null && !labelName.isEmpty() && symbol != null) {
                hubLabelEntries.add(new HubLabelEntry(item, symbol, pinKey, pinBitmap, labelName));
            }
        }

        hubLocationMarkerLayer.update();
        vtmMap.updateMap(true);

        int nextIndex = end;
        // photoCount and categoryCount travel through the parameters so the final log covers every
        // chunk, not just the last one.
        if (nextIndex < locations.size()) {
            scheduleHubMarkerChunk(locations, nextIndex, generation, photoCount, categoryCount);
            return;
        }

        requestLayerReorder();
        Log.d("GpxMapLayers", "Set HUB location markers: " + locations.size() + " locations ("
                + photoCount + " photo-pin, " + categoryCount + " category-pin)");

        // Build the label set from the entries gathered across all chunks.
        if (hubLabelEntries != null && !hubLabelEntries.isEmpty()) {
            // Labels are built only once, after the last chunk. Then the set sees every marker
            // that was added.
            hubLabels = new HubLabelSet(hubLocationMarkerLayer, hubLabelEntries);
        }
        // The entries are released after the final chunk. A new call reallocates them only when
        // labels are on.
        hubLabelEntries = null;
        // Place labels for the current view once all markers exist.
        if (hasNearViewLabels() && placeLabels(labelPassBox()) && !suppressMapUpdate) {
            vtmMap.updateMap(true);
        }
    }

    // Returns null while the photo is not yet in the image cache.
    private Bitmap getHubLocationPhotoPinBitmap(String imageUrl, String category) {
        Bitmap cached = hubLocationPhotoPinBitmapCache.get(imageUrl);
        if (cached != null) {
            return cached;
        }
        // Photo diameter is 1.125 times the pin size, rounded to whole dp before scaling; for
        // example 32 dp gives 36, which is 72 px at dpiScaled 2.
        int photoPx = (int) (Math.round(hubLocationPinSizeDp * 1.125f) * dpiScaled);
        Bitmap photo = hubLocationImageCache.loadCircleBitmap(imageUrl, photoPx);
        if (photo == null) {
            return null;
        }
        Bitmap pin = buildPhotoPinBitmap(photo, category);
        hubLocationPhotoPinBitmapCache.put(imageUrl, pin);
        return pin;
    }

    /**
     * Width is the photo plus a border on each side, and the tail adds height below; for example a
     * 72 px photo with a 6 px border gives 84 px wide and, with a 24 px tail, 108 px high.
     */
    private Bitmap buildPhotoPinBitmap(Bitmap circularPhoto, String category) {
        int photoPx = circularPhoto.getWidth();
        int borderPx = (int) (3 * dpiScaled);
        int totalW = photoPx + borderPx * 2;
        int tailH = (int) (12 * dpiScaled);
        int totalH = totalW + tailH;

        Bitmap result = Bitmap.createBitmap(totalW, totalH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        int borderColor = PoiStyles.colorFor(category);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(android.graphics.Paint.Style.FILL);

        float cx = totalW / 2f;
        // cy equals cx so the circle sits in the square top part and the tail space stays below
        // it.
        float cy = cx;
        float r = totalW / 2f;

        // The tail is drawn first and starts inside the circle (0.6 r below centre), so the circle
        // painted next covers the joint.
        paint.setColor(borderColor);
        Path tail = new Path();
        float tailY = cy + r * 0.6f;
        float tailHalf = r * 0.45f;
        tail.moveTo(cx - tailHalf, tailY);
        tail.lineTo(cx + tailHalf, tailY);
        tail.lineTo(cx, totalH - 1);
        tail.close();
        canvas.drawPath(tail, paint);

        paint.setColor(borderColor);
        canvas.drawCircle(cx, cy, r, paint);

        paint.setColor(Color.WHITE);
        // The white disc is inset by half the border, leaving a coloured ring; the photo drawn at
        // borderPx offset covers the rest of the disc.
        canvas.drawCircle(cx, cy, r - borderPx * 0.5f, paint);

        canvas.drawBitmap(circularPhoto, borderPx, borderPx, null);

        return result;
    }

    /**
     * All three caches are cleared together so no symbol built from a dropped bitmap survives.
     */
    public void clearHubLocationPhotoCache() {
        hubLocationPhotoPinBitmapCache.clear();
        hubLocationSymbolCache.clear();
        hubLabeledSymbolCache.clear();
    }
    public void removeHubLocationMarkers() {
        // Pending chunk work is cancelled before the layer and label state are dropped.
        cancelPendingHubMarkerChunk();
        hubLabels = null;
        hubLabelEntries = null;
        if (hubLocationMarkerLayer != null) {
            vtmMap.layers().remove(hubLocationMarkerLayer);
            hubLocationMarkerLayer = null;
            vtmMap.updateMap(true);
            queueLabelPass();
        }
        hubLocationList.clear();
    }
    public ItemizedLayer getHubLocationMarkerLayer() { return hubLocationMarkerLayer; }

    public void setGroupMemberMarkers(List<GroupMember> members) {
        if (members == null || members.isEmpty()) {
            removeGroupMemberMarkers();
            return;
        }

        StringBuilder sb = new StringBuilder();
        // The image cache generation is part of the signature, so a newly cached avatar forces a
        // redraw even when member data is unchanged.
        sb.append(groupRenderSignature(members));
        sb.append("|av");
        sb.append(com.renvaren.dmdplayground.hub.LocationImageCache.getCachedCount());
        String sig = sb.toString();
        long now = System.currentTimeMillis();
        // An identical signature is skipped only within 5 s; after that the markers are rebuilt
        // anyway so that age-based colours can change.
        if (groupMemberMarkerLayer != null
                && sig.equals(lastGroupRenderSig)
                && now - lastGroupRenderAtMs < 5000L) {
            return;
        }
        lastGroupRenderSig = sig;
        lastGroupRenderAtMs = now;

        if (groupMemberMarkerLayer == null) {
            // The layer's default symbol is used only by items without their own marker; each
            // member item below always gets one.
            int pinSize = com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(24);
            Bitmap bitmap = Bitmap.createBitmap(pinSize, pinSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xFF00B4FF);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            canvas.drawCircle(pinSize / 2f, pinSize / 2f, pinSize / 2f, paint);
            MarkerSymbol defaultSymbol = new MarkerSymbol(new AndroidBitmap(bitmap), MarkerSymbol.HotspotPlace.CENTER);
            groupMemberMarkerLayer = new ItemizedLayer(vtmMap, new ArrayList<>(), defaultSymbol,
                    new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                        @Override
                        public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                            // Taps are resolved through groupMemberKeysByIndex, which is rebuilt
                            // after each update so that layer indices line up with member keys.
                            // The tap is consumed even when no listener is set.
                            if (groupMemberTapListener != null
                                    && index >= 0
                                    && index < groupMemberKeysByIndex.size()) {
                                String key = groupMemberKeysByIndex.get(index);
                                GroupMember m = groupMemberByKey.get(key);
                                if (m != null) {
                                    groupMemberTapListener.onGroupMemberTapped(m);
                                }
                            }
                            return true;
                        }

                        @Override
                        public boolean onItemLongPress(int index, MarkerInterface item) {
                            return false;
                        }
                    });
            vtmMap.layers().add(groupMemberMarkerLayer);
            requestLayerReorder();
        }

        int memberPinDp = com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(50);
        int avatarBorderPx = (int) (3 * dpiScaled);

        Set<String> activeKeys = new HashSet<>();
        boolean positionsChanged = false;
        boolean avatarRequested = false;
        int pinCount = 0;
        // Rebuilt on every pass so taps only resolve to members from the latest list.
        groupMemberByKey.clear();

        for (GroupMember member : members) {
            if (member.getLatitude() == null || member.getLongitude() == null) continue;

            String key = memberKey(member);
            // Members with no usable identifier get no pin at all.
            if (key == null) continue;
            activeKeys.add(key);
            groupMemberByKey.put(key, member);

            long nowMs = System.currentTimeMillis();
            long ageMs = member.getAgeMs(nowMs);

            int bgColor;
            if (member.isNeedsHelp()) {
                bgColor = 0xFFE53935; // needs help: red
            } else if (ageMs < 0 || ageMs <= 240000L) {
                if (member.isFromLora()
                        && member.getLastUpdateMillis() > 0
                        && nowMs - member.getLastUpdateMillis() < 240000L) {
                    bgColor = 0xFF00D331; // fresh LoRa fix
                } else if (!member.isOffline(nowMs, 240000L, 240000L) || member.getBorderColor() != null) {
                    if (member.getBorderColor() != null) {
                        try {
                            bgColor = Color.parseColor(member.getBorderColor());
                        } catch (Exception e) {
                            bgColor = 0xFF00B4FF;
                        }
                    } else {
                        bgColor = 0xFF00B4FF;
                    }
                } else {
                    bgColor = 0xFF9E9E9E; // offline grey
                }
            } else {
                bgColor = 0xFF9E9E9E; // stale position grey
            }

            boolean isPhoto = member.getAvatar() != null && !member.getAvatar().isEmpty()
                    && hubLocationImageCache != null;
            MarkerSymbol memberSymbol = null;
            String symbolKey = null;

            if (isPhoto) {
                // The colour is part of the key, so a status change gives a distinct symbol and
                // does not recolour a cached one.
                symbolKey = "avatar|" + member.getAvatar() + "|" + Integer.toHexString(bgColor);
                memberSymbol = groupMemberSymbolCache.get(symbolKey);
                if (memberSymbol == null) {
                    Bitmap photo = hubLocationImageCache.loadCircleBitmap(
                            member.getAvatar(), memberPinDp - avatarBorderPx * 2);
                    if (photo != null) {
                        Bitmap pinBitmap = buildMemberAvatarPin(
                                photo, bgColor, memberPinDp, avatarBorderPx);
                        memberSymbol = new MarkerSymbol(new AndroidBitmap(pinBitmap),
                                MarkerSymbol.HotspotPlace.CENTER);
                        groupMemberSymbolCache.put(symbolKey, memberSymbol);
                    } else {
                        // While the avatar downloads, the name-based pin below is shown. The flag
                        // makes the map redraw, and the cache generation in the signature lets a
                        // later call swap in the photo.
                        hubLocationImageCache.prefetch(member.getAvatar());
                        avatarRequested = true;
                    }
                }
            }
            if (memberSymbol == null) {
                String initials = member.getName() != null ? member.getName() : "";
                symbolKey = "initials|" + initials + "|" + Integer.toHexString(bgColor);
                memberSymbol = groupMemberInitialsCache.get(symbolKey);
                if (memberSymbol == null) {
                    Bitmap pinBitmap = createMemberPinBitmap(initials, bgColor, memberPinDp);
                    memberSymbol = new MarkerSymbol(new AndroidBitmap(pinBitmap),
                            MarkerSymbol.HotspotPlace.CENTER);
                    groupMemberInitialsCache.put(symbolKey, memberSymbol);
                }
            }

            GeoPoint geo = new GeoPoint(member.getLatitude(), member.getLongitude());
            MarkerItem existing = groupMemberMarkersByKey.get(key);
            if (existing != null) {
                GeoPoint old = existing.geoPoint;
                if (old == null
                        || old.getLatitude() != geo.getLatitude()
                        || old.getLongitude() != geo.getLongitude()) {
                    existing.geoPoint = geo;
                    positionsChanged = true;
                }
                // The marker is reassigned only when the symbol key changes, so unchanged pins are
                // not re-rendered.
                if (!symbolKey.equals(groupMemberLastSymbolKey.get(key))) {
                    existing.setMarker(memberSymbol);
                    groupMemberLastSymbolKey.put(key, symbolKey);
                }
            } else {
                MarkerItem item = new MarkerItem(
                        member.getName() != null ? member.getName() : "",
                        member.getRole() != null ? member.getRole() : "", geo);
                item.setMarker(memberSymbol);
                groupMemberMarkerLayer.addItem(item);
                groupMemberMarkersByKey.put(key, item);
                groupMemberLastSymbolKey.put(key, symbolKey);
            }
            pinCount++;
        }

        boolean itemsRemoved = false;
        // Pins whose key was not seen in this pass are removed, along with their symbol-key
        // entries.
        for (java.util.Iterator<Map.Entry<String, MarkerItem>> it = groupMemberMarkersByKey.entrySet().iterator();
             it.hasNext(); ) {
            Map.Entry<String, MarkerItem> e = it.next();
            if (!activeKeys.contains(e.getKey())) {
                groupMemberMarkerLayer.removeItem(e.getValue());
                groupMemberLastSymbolKey.remove(e.getKey());
                it.remove();
                itemsRemoved = true;
            }
        }
        // populate is called only when positions moved and nothing was removed in this pass.
        if (positionsChanged && !itemsRemoved) {
            groupMemberMarkerLayer.populate();
        }
        groupMemberMarkerLayer.update();
        vtmMap.updateMap(avatarRequested);
        groupMemberKeysByIndex.clear();
        if (groupMemberMarkerLayer.getItemList() != null) {
            // Identity lookup over all entries, so this costs members × members per call. An item
            // with no matching key adds null, which keeps later indices aligned.
            for (MarkerInterface marker : groupMemberMarkerLayer.getItemList()) {
                String foundKey = null;
                for (java.util.Map.Entry<String, MarkerItem> e : groupMemberMarkersByKey.entrySet()) {
                    if (e.getValue() == marker) {
                        foundKey = e.getKey();
                        break;
                    }
                }
                groupMemberKeysByIndex.add(foundKey);
            }
        }
        Log.d("GpxMapLayers", "Set group member markers: " + pinCount + " / " + members.size()
                + " pins (skipped = no lat/lon)"
                + (avatarRequested ? ", avatar downloads queued" : "")
                + (positionsChanged ? ", positions re-projected" : ""));
    }

    private static String groupRenderSignature(List<GroupMember> members) {
        StringBuilder sb = new StringBuilder(members.size() * 40);
        for (GroupMember m : members) {
            if (m == null || m.getLatitude() == null || m.getLongitude() == null) continue;

            // Coordinates are bucketed at 1/30000 degree so tiny jitter does not change the
            // signature; for example latitude 48.00001 gives 1440000.3, which rounds to 1440000.
            double latBucket = m.getLatitude() / 3.3333333333333335e-05;
            double lonBucket = m.getLongitude() / 3.3333333333333335e-05;
            sb.append(memberKey(m)).append('@')
                    .append(Math.round(latBucket)).append(',')
                    .append(Math.round(lonBucket)).append('|')
                    .append(m.isNeedsHelp() ? '1' : '0').append('|')
                    .append(m.getBorderColor()).append('|')
                    .append(m.getAvatar()).append('|')
                    .append(m.getName()).append(';');
        }
        return sb.toString();
    }

    /**
     * Identifiers are tried in a fixed order, and each kind gets its own prefix so, for example, a
     * user id and a membership id with the same text never collide. Returns null when all are null
     * or empty.
     */
    private static String memberKey(GroupMember member) {
        if (member == null) return null;
        if (member.getUserId() != null && !member.getUserId().isEmpty()) {
            return "u:" + member.getUserId();
        }
        if (member.getMembershipId() != null && !member.getMembershipId().isEmpty()) {
            return "m:" + member.getMembershipId();
        }
        if (member.getId() != null && !member.getId().isEmpty()) {
            return "i:" + member.getId();
        }
        if (member.getName() != null && !member.getName().isEmpty()) {
            return "n:" + member.getName();
        }
        return null;
    }
    public void removeGroupMemberMarkers() {
        if (groupMemberMarkerLayer != null) {
            vtmMap.layers().remove(groupMemberMarkerLayer);
            groupMemberMarkerLayer = null;
            vtmMap.updateMap(true);
        }
        groupMemberMarkersByKey.clear();
        groupMemberLastSymbolKey.clear();
        groupMemberByKey.clear();
        groupMemberKeysByIndex.clear();
        // Clearing the signature stops the next setGroupMemberMarkers call from being skipped as
        // unchanged.
        lastGroupRenderSig = null;
    }

    public ItemizedLayer getGroupMemberMarkerLayer() { return groupMemberMarkerLayer; }

    public ItemizedLayer getLiveEventMarkerLayer() { return liveEventMarkerLayer; }

    public void setEventPinTapListener(EventPinTapListener listener) {
        this.eventPinTapListener = listener;
    }

    /**
     * Shows the given event pins as map markers. Markers are keyed by user id:
     * existing ones are moved or get a new symbol, new ones are added and ones
     * no longer listed are removed. A null or empty list removes the layer.
     */
    public void setLiveEventMarkers(List<EventPin> pins) {
        // A null or empty list tears the layer down rather than leaving an empty layer on the map.
        if (pins == null || pins.isEmpty()) {
            removeLiveEventMarkers();
            return;
        }
        if (liveEventMarkerLayer == null) {
            // The layer's default symbol is a blank transparent square; every item gets its own
            // symbol through setMarker(), so this one is never meant to be seen.
            int blank = DisplayUtils.getScaledPx(24);
            Bitmap empty = Bitmap.createBitmap(blank, blank, Bitmap.Config.ARGB_8888);
            MarkerSymbol defaultSymbol = new MarkerSymbol(new AndroidBitmap(empty), MarkerSymbol.HotspotPlace.CENTER);
            liveEventMarkerLayer = new ItemizedLayer(vtmMap, new ArrayList<>(), defaultSymbol,
                    new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                        @Override
                        public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                            // Indices come from the layer's item list, and eventIdsByIndex is
                            // rebuilt in the same order after every refresh; a null entry is a
                            // marker with no known owner and is ignored.
                            if (eventPinTapListener != null && index >= 0 && index < eventIdsByIndex.size()) {
                                String userId = eventIdsByIndex.get(index);
                                if (userId != null) eventPinTapListener.onEventPinTapped(userId);
                            }
                            // The tap is consumed even when no listener is set or the index is out
                            // of range.
                            return true;
                        }

                        @Override
                        public boolean onItemLongPress(int index, MarkerInterface item) {
                            return false;
                        }
                    });
            vtmMap.layers().add(liveEventMarkerLayer);
            requestLayerReorder();
        }
        int sizePx = DisplayUtils.getScaledPx(46);
        // Ring width scales with density; the avatar fills the rest, e.g. sizePx 92 and ring 6
        // give an avatar fetched and drawn at 80 px.
        int ring = (int) (dpiScaled * 3f);
        Set<String> seen = new HashSet<>();
        boolean moved = false;
        // Set while an avatar is still loading.
        boolean avatarPending = false;
        for (EventPin pin : pins) {
            // Pins without a user id are neither drawn nor added to seen, so an existing marker
            // for them is removed below.
            if (pin == null || pin.userId == null || pin.userId.isEmpty()) continue;
            seen.add(pin.userId);
            String badge = pin.badge != null ? pin.badge : "";
            MarkerSymbol symbol = null;
            String key;
            // Symbol choice in priority order: drawable icon, finish pin, cached avatar, then
            // initial letter. Colour and badge are part of every key, so changing either produces
            // a new symbol.
            if (pin.iconRes != 0) {
                key = "ev|p|" + pin.iconRes + "|" + Integer.toHexString(pin.color) + "|" + badge;
                symbol = eventSymbolCache.get(key);
                if (symbol == null) {
                    symbol = eventPlaceSymbol(pin.iconRes, badge, pin.color);
                    eventSymbolCache.put(key, symbol);
                }
            } else if (pin.finish) {
                key = "ev|f|" + Integer.toHexString(pin.color) + "|" + badge;
                symbol = eventSymbolCache.get(key);
                if (symbol == null) {
                    symbol = eventSymbol(createFinishPinBitmap(sizePx), pin.color, badge, false);
                    eventSymbolCache.put(key, symbol);
                }
            } else if (pin.avatar != null && !pin.avatar.isEmpty() && hubLocationImageCache != null) {
                key = "ev|a|" + pin.avatar + "|" + Integer.toHexString(pin.color) + "|" + badge;
                symbol = eventSymbolCache.get(key);
                if (symbol == null) {
                    Bitmap avatar = hubLocationImageCache.loadCircleBitmap(pin.avatar, sizePx - ring * 2);
                    if (avatar != null) {
                        symbol = eventSymbol(buildMemberAvatarPin(avatar, pin.color, sizePx, ring), pin.color, badge);
                        eventSymbolCache.put(key, symbol);
                    } else {
                        // Avatar not cached yet: start the load and fall through to the letter
                        // pin. On a later refresh the avatar key differs from the letter key, so
                        // the marker is switched over.
                        hubLocationImageCache.prefetch(pin.avatar);
                        avatarPending = true;
                    }
                }
            } else {
                // A null key always comes with a null symbol, so the fallback below sets the key;
                // key is never null by the time it is compared.
                key = null;
            }
            // Fallback: initial-letter pin.
            if (symbol == null) {
                String name = pin.name != null ? pin.name : "";
                // The key holds the whole name although only its first letter is drawn, so names
                // sharing an initial still get separate cache entries.
                key = "ev|i|" + name + "|" + Integer.toHexString(pin.color) + "|" + badge;
                symbol = eventSymbolCache.get(key);
                if (symbol == null) {
                    symbol = eventSymbol(createMemberPinBitmap(name, pin.color, sizePx), pin.color, badge);
                    eventSymbolCache.put(key, symbol);
                }
            }
            GeoPoint point = new GeoPoint(pin.lat, pin.lon);
            MarkerItem existing = eventMarkersById.get(pin.userId);
            if (existing != null) {
                GeoPoint old = existing.geoPoint;
                // Exact comparison: any change in latitude or longitude counts as a move.
                if (old == null || old.getLatitude() != point.getLatitude()
                        || old.getLongitude() != point.getLongitude()) {
                    existing.geoPoint = point;
                    moved = true;
                }
                // setMarker() runs only when the appearance key changed, so a pure position update
                // keeps the same symbol instance.
                if (!key.equals(eventLastSymbolKey.get(pin.userId))) {
                    existing.setMarker(symbol);
                    eventLastSymbolKey.put(pin.userId, key);
                }
            } else {
                MarkerItem item = new MarkerItem(pin.name != null ? pin.name : "", "", point);
                item.setMarker(symbol);
                liveEventMarkerLayer.addItem(item);
                eventMarkersById.put(pin.userId, item);
                eventLastSymbolKey.put(pin.userId, key);
            }
        }
        // Markers whose user id was not in this pin list are dropped; removal goes through the
        // iterator so the map can be changed while it is walked.
        Iterator<Map.Entry<String, MarkerItem>> it = eventMarkersById.entrySet().iterator();
        boolean removed = false;
        while (it.hasNext()) {
            Map.Entry<String, MarkerItem> entry = it.next();
            if (!seen.contains(entry.getKey())) {
                liveEventMarkerLayer.removeItem(entry.getValue());
                eventLastSymbolKey.remove(entry.getKey());
                it.remove();
                removed = true;
            }
        }
        // Only moves of existing markers set moved; populate() is not called here when markers
        // were removed in the same pass.
        if (moved && !removed) liveEventMarkerLayer.populate();
        liveEventMarkerLayer.update();
        // Passes whether an avatar is still loading on to the map update.
        vtmMap.updateMap(avatarPending);

        // Rebuilt only after all adds and removes, so index i always matches item i of the layer.
        // Owners are found by identity with a linear search per item.
        eventIdsByIndex.clear();
        List<MarkerInterface> items = liveEventMarkerLayer.getItemList();
        if (items != null) {
            for (MarkerInterface marker : items) {
                String owner = null;
                for (Map.Entry<String, MarkerItem> entry : eventMarkersById.entrySet()) {
                    if (entry.getValue() == marker) {
                        owner = entry.getKey();
                        break;
                    }
                }
                eventIdsByIndex.add(owner);
            }
        }
    }

    /** Removes the event marker layer and forgets all event markers. */
    public void removeLiveEventMarkers() {
        if (liveEventMarkerLayer != null) {
            vtmMap.layers().remove(liveEventMarkerLayer);
            liveEventMarkerLayer = null;
            vtmMap.updateMap(true);
        }
        eventMarkersById.clear();
        eventLastSymbolKey.clear();
        eventIdsByIndex.clear();
        // The symbol cache survives the layer being removed and is cleared wholesale only once it
        // holds more than 400 entries.
        if (eventSymbolCache.size() > 400) {
            eventSymbolCache.clear();
        }
    }

    /** Event symbol with the pennant drawn over the body. */
    private MarkerSymbol eventSymbol(Bitmap body, int color, String label) {
        return eventSymbol(body, color, label, true);
    }

    /** Event symbol from a drawable resource, with the label chip below it. */
    private MarkerSymbol eventPlaceSymbol(int iconRes, String label, int color) {
        int s = DisplayUtils.getScaledPx(34);
        float dp = DisplayUtils.getScaledPx(1f);
        Bitmap icon = null;
        try {
            Drawable drawable = AppCompatResources.getDrawable(context, iconRes);
            if (drawable != null) {
                Bitmap original = drawableToBitmap(drawable);
                icon = Bitmap.createScaledBitmap(original, s, s, true);
            }
        } catch (RuntimeException e) {
            Log.w("GpxMapLayers", "event point icon failed: " + e.getMessage());
        }
        android.graphics.Paint text = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        float tw = 0;
        int th = 0;
        if (label != null && !label.isEmpty()) {
            text.setTextSize(11 * dp);
            text.setTypeface(FontCache.systemBold());
            tw = text.measureText(label);
            th = (int) (16 * dp);
        }
        // The 2 dp gap only exists when there is a label chip.
        int gap = th > 0 ? (int) (2 * dp) : 0;
        // Wide enough for the icon or the text plus 12 dp; the chip is text plus 10 dp, leaving 1
        // dp spare on each side.
        int bw = Math.max(s, (int) (tw + 12 * dp));
        Bitmap bmp = Bitmap.createBitmap(bw, s + gap + th, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        if (icon != null) canvas.drawBitmap(icon, (bw - s) / 2f, 0, null);
        if (th > 0) {
            float chipW = tw + 10 * dp;
            float chipLeft = (bw - chipW) / 2f;
            RectF chip = new RectF(chipLeft, s + gap, chipLeft + chipW, s + gap + th);
            android.graphics.Paint fill = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            fill.setColor(color);
            canvas.drawRoundRect(chip, th / 2f, th / 2f, fill);
            text.setColor(0xFFFFFFFF);
            text.setTextAlign(android.graphics.Paint.Align.CENTER);
            // Ascent is negative, so this puts the text's vertical centre on the chip's centre
            // line.
            float baseline = chip.centerY() - (text.descent() + text.ascent()) / 2f;
            canvas.drawText(label, bw / 2f, baseline, text);
        }
        // Anchored at the bottom of the icon.
        return new MarkerSymbol(new AndroidBitmap(bmp), 0.5f, s / (float) bmp.getHeight());
    }

    private MarkerSymbol eventSymbol(Bitmap body, int color, String label, boolean flag) {
        int bw = body.getWidth();
        int bh = body.getHeight();
        float dp = DisplayUtils.getScaledPx(1f);
        android.graphics.Paint text = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        float tw = 0;
        int th = 0;
        if (label != null && !label.isEmpty()) {
            text.setTextSize(11 * dp);
            text.setTypeface(FontCache.systemBold());
            tw = text.measureText(label);
            th = (int) (16 * dp);
        }
        int w = Math.max(bw, (int) (tw + 12 * dp));
        // th is added above and below the body, keeping the body in the vertical middle so the
        // CENTER hotspot sits on the body's centre. With th 32 and bh 92 the bitmap is 156 high
        // and the body spans 32 to 124, centred on 78.
        Bitmap bmp = Bitmap.createBitmap(w, bh + th * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        float left = (w - bw) / 2f;
        canvas.drawBitmap(body, left, th, null);

        // The finish pin already carries its own flag and skips the pennant.
        if (flag) drawPennant(canvas, left, th, bw, bh, color, dp);

        if (th > 0) {
            float chipW = tw + 10 * dp;
            float chipLeft = (w - chipW) / 2f;
            // The chip starts 2 dp above the body's bottom edge so it overlaps the body slightly;
            // it still ends inside the bottom padding.
            float cTop = th + bh - 2 * dp;
            RectF chip = new RectF(chipLeft, cTop, chipLeft + chipW, cTop + th);
            android.graphics.Paint fill = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            fill.setColor(color);
            canvas.drawRoundRect(chip, th / 2f, th / 2f, fill);
            text.setColor(0xFFFFFFFF);
            text.setTextAlign(android.graphics.Paint.Align.CENTER);
            float baseline = chip.centerY() - (text.descent() + text.ascent()) / 2f;
            canvas.drawText(label, w / 2f, baseline, text);
        }
        return new MarkerSymbol(new AndroidBitmap(bmp), MarkerSymbol.HotspotPlace.CENTER);
    }

    /** Slim white pole with a small triangular flag in the event colour. */
    private static void drawPennant(Canvas canvas, float left, float desiredTop,
                                    int bitmapWidth, int bitmapHeight, int color, float dp) {
        // Pole and flag are sized as fractions of the body height and placed at 80% of its width.
        float poleTop = desiredTop + bitmapHeight * 0.02f;
        float x = left + bitmapWidth * 0.80f;
        android.graphics.Paint pole = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        pole.setColor(0xFFFFFFFF);
        pole.setStrokeWidth(2.2f * dp);
        pole.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        canvas.drawLine(x, poleTop, x, poleTop + bitmapHeight * 0.30f, pole);

        float relativeFlagWidth = bitmapHeight * 0.22f;
        float flagHeight = bitmapHeight * 0.14f;
        Path flag = new Path();
        flag.moveTo(x, poleTop);
        // The tip sits at half the flag height (0.07 of 0.14), giving a symmetric triangle.
        flag.lineTo(x + relativeFlagWidth, poleTop + bitmapHeight * 0.07f);
        flag.lineTo(x, poleTop + flagHeight);
        flag.close();
        android.graphics.Paint fill = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        fill.setColor(color);
        canvas.drawPath(flag, fill);
        android.graphics.Paint outline = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        outline.setStyle(android.graphics.Paint.Style.STROKE);
        outline.setStrokeWidth(1.2f * dp);
        outline.setColor(0xFFFFFFFF);
        canvas.drawPath(flag, outline);
    }

    /** Event FINISH pin: dark disc with a white pole and a small chequered flag (3 rows × 4 columns). */
    private Bitmap createFinishPinBitmap(int sizePx) {
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setStyle(android.graphics.Paint.Style.FILL);
        p.setColor(0xFF1F2937);
        // Inset by 1 px so the anti-aliased edge stays inside the bitmap; the 2 px ring at radius
        // - 1 reaches out to the disc edge.
        float cx = sizePx / 2f, cy = sizePx / 2f, radius = sizePx / 2f - 1;
        canvas.drawCircle(cx, cy, radius, p);
        p.setColor(0xFFFFFFFF);
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(2f);
        canvas.drawCircle(cx, cy, radius - 1f, p);

        // The chequered flag hangs from the top of the pole, its left edge on the pole line.
        float pointedX = sizePx * 0.33f;
        float pointedTop = sizePx * 0.25f;
        android.graphics.Paint pole = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        pole.setColor(0xFFFFFFFF);
        pole.setStrokeWidth(Math.max(2f, sizePx * 0.05f));
        pole.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        canvas.drawLine(pointedX, pointedTop, pointedX, sizePx * 0.78f, pole);

        float chequeredWidth = sizePx * 0.40f;
        float chequeredHeight = sizePx * 0.30f;
        int cols = 4;
        int rows = 3;
        float cellWidth = chequeredWidth / cols;
        float cellHeight = chequeredHeight / rows;
        android.graphics.Paint cell = new android.graphics.Paint();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Cells alternate by row plus column, so the top-left cell is white.
                boolean light = ((row + col) % 2 == 0);
                cell.setColor(light ? 0xFFFFFFFF : 0xFF111111);
                canvas.drawRect(pointedX + col * cellWidth, pointedTop + row * cellHeight,
                        pointedX + (col + 1) * cellWidth, pointedTop + (row + 1) * cellHeight, cell);
            }
        }
        android.graphics.Paint edge = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        edge.setStyle(android.graphics.Paint.Style.STROKE);
        edge.setStrokeWidth(1.2f);
        edge.setColor(0xFFFFFFFF);
        canvas.drawRect(pointedX, pointedTop, pointedX + chequeredWidth,
                pointedTop + chequeredHeight, edge);
        return bmp;
    }

    /** Member marker with the rider's own image inside the coloured ring. */
    private Bitmap buildMemberAvatarPin(Bitmap avatar, int color, int sizePx, int ring) {
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(android.graphics.Paint.Style.FILL);
        float cx = sizePx / 2f, radius = sizePx / 2f;
        canvas.drawCircle(cx, cx, radius, p);
        p.setColor(0xFFFFFFFF);
        // The white disc is 1 px larger than the avatar circle and shows as a thin white line
        // between avatar and coloured ring.
        canvas.drawCircle(cx, cx, radius - ring + 1f, p);
        int inner = sizePx - ring * 2;
        // createScaledBitmap can hand back the avatar itself when no scaling is needed; only a new
        // copy is recycled, so the cached avatar bitmap stays usable.
        Bitmap clipped = Bitmap.createScaledBitmap(avatar, inner, inner, true);
        canvas.drawBitmap(clipped, ring, ring, null);
        if (clipped != avatar) clipped.recycle();
        return bmp;
    }

    private Bitmap createMemberPinBitmap(String letter, int color, int sizePx) {
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(android.graphics.Paint.Style.FILL);
        float cx = sizePx / 2f, cy = sizePx / 2f, r = sizePx / 2f - 1;
        canvas.drawCircle(cx, cy, r, p);
        p.setColor(0xFFFFFFFF);
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(2f);
        canvas.drawCircle(cx, cy, r - 1f, p);
        // Only the first character is drawn, upper-cased; a null or empty name shows "?".
        String ch = (letter != null && !letter.isEmpty()) ? letter.substring(0, 1).toUpperCase() : "?";
        p.setColor(0xFFFFFFFF);
        p.setStyle(android.graphics.Paint.Style.FILL);
        p.setTextSize(sizePx * 0.42f);
        p.setTextAlign(android.graphics.Paint.Align.CENTER);
        p.setTypeface(FontCache.systemBold());
        float textY = cy - (p.descent() + p.ascent()) / 2f;
        canvas.drawText(ch, cx, textY, p);
        return bmp;
    }

    public void setGroupDrawingTapListener(GroupDrawingTapListener l) {
        groupDrawingTapListener = l;
    }

    /** Returns a copy of the current group drawings. */
    public List<Drawing> getGroupDrawings() {
        // Returns a copy, so callers cannot change the internal list.
        return new ArrayList<>(groupDrawingList);
    }

    /** Looks up a group drawing by id. */
    public Drawing getGroupDrawing(String id) {
        if (id == null) return null;
        for (Drawing d : groupDrawingList) {
            if (d != null && id.equals(d.getId())) return d;
        }
        return null;
    }

    /**
     * Replaces the group drawings. Drawings without usable geometry are skipped;
     * the layers are only rebuilt when the render signature changes.
     */
    public void setGroupDrawings(List<Drawing> list) {
        // One deterministic order, so the rendered shapes and the cached signature agree.
        List<Drawing> ordered = Drawing.sortedByCreated(list);
        List<GroupDrawingShape> flattened = new ArrayList<>();
        for (Drawing d : ordered) {
            GroupDrawingShape shape = GroupDrawingShape.of(d);
            if (shape != null) {
                flattened.add(shape);
            } else {
                Log.w("GpxMapLayers", "Group drawing " + d.getId()
                        + " (" + d.getDrawingType() + ") has no usable geometry \u2014 skipped");
            }
        }
        // The full ordered list is kept even when some drawings had no geometry, so lookups and
        // getGroupDrawings() still see them.
        groupDrawingList = ordered;
        groupDrawingShapes = flattened;
        // Nothing to render: the signature is reset, so the next non-empty list always rebuilds.
        if (flattened.isEmpty()) {
            groupDrawingRenderSig = "";
            if (!groupDrawingLayers.isEmpty()) removeGroupDrawingLayers();
            return;
        }

        // The waypoint label size is part of the signature, so changing it forces a rebuild even
        // with identical drawings.
        String sig = Drawing.revisionWithoutTimes(ordered) + "|" + waypointLabelSizePercent;
        // A matching signature is not enough once the layers are gone; an empty layer list always
        // rebuilds.
        if (sig.equals(groupDrawingRenderSig) && !groupDrawingLayers.isEmpty()) {
            // The layers already match this signature; no rebuild needed.
            return;
        }
        groupDrawingRenderSig = sig;
        rebuildGroupDrawingLayers();
    }

    /** Clear all group drawing layers. */
    public void removeGroupDrawings() {
        groupDrawingList = new ArrayList<>();
        groupDrawingShapes = new ArrayList<>();
        groupDrawingRenderSig = "";
        removeGroupDrawingLayers();
    }

    private void removeGroupDrawingLayers() {
        if (vtmMap == null) return;
        for (Layer layer : groupDrawingLayers) {
            vtmMap.layers().remove(layer);
        }
        groupDrawingLayers.clear();
        // The marker layer reference and its ids are dropped together with the layers.
        groupDrawingMarkerLayer = null;
        groupDrawingMarkerIds.clear();
        vtmMap.updateMap(true);
    }

    /** Forces the current group drawings to be rebuilt. */
    private void relabelGroupDrawings() {
        if (groupDrawingList.isEmpty()) return;
        // Clearing the signature makes the following call rebuild even though the drawings are
        // unchanged.
        groupDrawingRenderSig = "";
        setGroupDrawings(groupDrawingList);
    }

    /** Rebuilds the group drawing layers: areas, lines and pins. */
    private void rebuildGroupDrawingLayers() {
        // Old layers are removed first, so repeated rebuilds never stack copies. An empty shape
        // list still clears the map.
        removeGroupDrawingLayers();
        if (vtmMap == null || groupDrawingShapes.isEmpty()) return;

        // All areas share one tappable vector layer.
        MarkerSymbol defaultSymbol = null;
        GroupDrawingAreaLayer areaLayer = null;
        for (GroupDrawingShape shape : groupDrawingShapes) {
            if (!shape.isArea()) continue;
            try {
                double[][] ring = shape.ring(48);
                // Row 0 holds latitudes and row 1 longitudes. Fewer than three vertices cannot
                // make a polygon, so the shape is skipped.
                if (ring == null || ring[0].length < 3) continue;
                List<GeoPoint> pts = new ArrayList<>(ring[0].length);
                for (int i = 0; i < ring[0].length; i++) {
                    // If row 1 is shorter than row 0, the exception is caught and only this area
                    // is dropped.
                    pts.add(new GeoPoint(ring[0][i], ring[1][i]));
                }
                // The layer is created lazily, so no empty area layer is added when every area
                // fails or none exist.
                if (areaLayer == null) {
                    areaLayer = new GroupDrawingAreaLayer(vtmMap, this::handleGroupDrawingAreaTap);
                }
                areaLayer.add(new PolygonDrawable(pts,
                        groupDrawingAreaStyle(GroupDrawingStyle.parseColor(shape.drawing.getColor()))));
            } catch (Exception e) {
                // A failing shape is logged and skipped, and the remaining shapes are still drawn.
                Log.w("GpxMapLayers", "Failed to draw group area " + shape.drawing.getId() + ": " + e.getMessage());
            }
        }
        if (areaLayer != null) {
            areaLayer.update();
            vtmMap.layers().add(areaLayer);
            groupDrawingLayers.add(areaLayer);
        }

        // One PathLayer per line.
        for (GroupDrawingShape shape : groupDrawingShapes) {
            if (!shape.isLine()) continue;
            try {
                // If lons is shorter than lats, the exception is caught and only this line is
                // skipped.
                List<GeoPoint> pts = new ArrayList<>(shape.lats.length);
                for (int i = 0; i < shape.lats.length; i++) {
                    pts.add(new GeoPoint(shape.lats[i], shape.lons[i]));
                }
                LineStyle s = new LineStyle.LineBuilder<>()
                        .color(GroupDrawingStyle.parseColor(shape.drawing.getColor()))
                        .strokeWidth(dpiScaled * 4f)
                        .fixed(true)
                        .cap(Paint.Cap.ROUND)
                        .build();
                PathLayer path = new PathLayer(vtmMap, s);
                path.setPoints(pts);
                vtmMap.layers().add(path);
                groupDrawingLayers.add(path);
            } catch (Exception e) {
                Log.w("GpxMapLayers", "Failed to draw group line " + shape.drawing.getId() + ": " + e.getMessage());
            }
        }

        // Pins share one marker layer; groupDrawingMarkerIds maps item index -> drawing id.
        List<MarkerInterface> items = new ArrayList<>();
        // Ids are added in the same order as items and only after the item is added, so the
        // gesture index maps directly to a drawing id. A pin whose build throws adds neither.
        groupDrawingMarkerIds.clear();
        for (GroupDrawingShape shape : groupDrawingShapes) {
            if (!shape.isMarker()) continue;
            try {
                Drawing d = shape.drawing;
                Bitmap bmp = buildGroupMarkerBitmap(d.getTitle(),
                        GroupDrawingStyle.parseColor(d.getColor()), d.getIcon());
                MarkerSymbol sym = new MarkerSymbol(new AndroidBitmap(bmp),
                        MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
                // The first built pin's symbol becomes the layer default; every item still sets
                // its own marker.
                if (defaultSymbol == null) defaultSymbol = sym;
                // A null title becomes an empty string for the marker item.
                String title = d.getTitle() != null ? d.getTitle() : "";
                MarkerItem item = new MarkerItem(d.getId(), title, "",
                        new GeoPoint(shape.lats[0], shape.lons[0]));
                item.setMarker(sym);
                items.add(item);
                groupDrawingMarkerIds.add(d.getId());
            } catch (Exception e) {
                Log.w("GpxMapLayers", "Failed to draw group pin " + shape.drawing.getId() + ": " + e.getMessage());
            }
        }
        if (!items.isEmpty()) {
            groupDrawingMarkerLayer = new AtlasItemizedLayer(vtmMap, items, defaultSymbol,
                    new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                        @Override public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                            // The index can point past the id list if the layer outlives a
                            // rebuild; out-of-range taps are ignored.
                            if (groupDrawingTapListener == null || index < 0
                                    || index >= groupDrawingMarkerIds.size()) return false;
                            Drawing d = getGroupDrawing(groupDrawingMarkerIds.get(index));
                            return d != null && groupDrawingTapListener.onGroupDrawingTapped(d, true);
                        }
                        @Override public boolean onItemLongPress(int index, MarkerInterface item) {
                            return false;
                        }
                    });
            vtmMap.layers().add(groupDrawingMarkerLayer);
            groupDrawingLayers.add(groupDrawingMarkerLayer);
        }
        // Runs after all group layers are added, so their stacking is settled against the other
        // overlays.
        requestLayerReorder();
        vtmMap.updateMap(true);
        Log.d("GpxMapLayers", "Group drawings: " + groupDrawingShapes.size() + " elements, "
                + groupDrawingLayers.size() + " layers");
    }

    private Style groupDrawingAreaStyle(int color) {
        return Style.builder()
                .fillAlpha(0.3f)
                .fillColor(color)
                .strokeColor(color)
                .strokeWidth(dpiScaled * 1.5f)
                .fixed(true)
                .build();
    }

    /**
     * 40 dp pin height, used to hit-test the body of a pin above its anchor point.
     */
    private int groupDrawingPinHeightPx() {
        return DisplayUtils.getScaledPx(40);
    }

    /** Hit-tests the group drawings at a screen position (px from the top-left corner). */
    private GroupDrawingHitTest.Hit groupDrawingHit(float px, float py, boolean includePins, boolean includeAreas) {
        if (vtmMap == null || groupDrawingShapes.isEmpty()) return null;
        int mapW = vtmMap.getWidth();
        int mapH = vtmMap.getHeight();
        if (mapW <= 0 || mapH <= 0) return null;
        double halfH = mapH / 2.0;
        double halfW = mapW / 2.0;
        Point screen = new Point();
        // Projects lat/lon to top-left based screen coordinates.
        GroupDrawingHitTest.Projector projector = (lat, lon, out) -> {
            vtmMap.viewport().toScreenPoint(MercatorProjection.longitudeToX(lon),
                    MercatorProjection.latitudeToY(lat), screen);
            // toScreenPoint gives pixels relative to the map centre, so adding half the width and
            // height moves them to the top-left origin that px and py use.
            out[0] = (float) (screen.x + halfW);
            out[1] = (float) (screen.y + halfH);
            return true;
        };
        // Pin height counts only when pins are included, so an area-only test never matches the
        // space above a pin.
        return GroupDrawingHitTest.hitTest(groupDrawingShapes, projector, px, py, DisplayUtils.getScaledPx(20),
                includePins ? groupDrawingPinHeightPx() : 0f, includePins, includeAreas);
    }

    public Drawing findGroupDrawingAt(GeoPoint point) {
        if (vtmMap == null || point == null) return null;
        Point screen = new Point();
        vtmMap.viewport().toScreenPoint(point, screen);
        // Converts the geo point to top-left pixels, the form groupDrawingHit expects.
        GroupDrawingHitTest.Hit h = groupDrawingHit((float) (screen.x + vtmMap.getWidth() / 2.0),
                (float) (screen.y + vtmMap.getHeight() / 2.0), true, true);
        return h != null ? h.drawing() : null;
    }

    private boolean handleGroupDrawingAreaTap(float px, float py) {
        // Area taps are ignored while a measurement or line capture is running, so those tools get
        // the tap.
        if (groupDrawingTapListener == null || groupDrawingShapes.isEmpty()
                || measureTapListener != null || lineTapCapture != null) {
            return false;
        }
        // Only areas are tested here, because pins already have a tap handler on their marker
        // layer.
        GroupDrawingHitTest.Hit h = groupDrawingHit(px, py, false, true);
        return h != null && groupDrawingTapListener.onGroupDrawingTapped(h.drawing(), false);
    }

    /** True when the tap (screen px) hits a pin of the group drawing marker layer. */
    private boolean tapHitsGroupDrawingMarker(float px, float py) {
        AtlasItemizedLayer layer = groupDrawingMarkerLayer;
        if (vtmMap == null || layer == null || !layer.isEnabled()) return false;
        // The reverse of the projector in groupDrawingHit: the top-left tap position becomes
        // centre-relative, to match toScreenPoint output in tapHitsMarkerItems.
        float x = px - vtmMap.getWidth() / 2f;
        float y = py - vtmMap.getHeight() / 2f;
        return tapHitsMarkerItems(layer, x, y);
    }

    /** True when the tap lands on any marker of an enabled ItemizedLayer. */
    private boolean tapHitsAnyMarkerItem(float px, float py) {
        if (vtmMap == null) return false;
        float x = px - vtmMap.getWidth() / 2f;
        float y = py - vtmMap.getHeight() / 2f;
        for (Layer l : vtmMap.layers()) {
            if (l instanceof ItemizedLayer il && l.isEnabled()
                    && tapHitsMarkerItems(il, x, y)) return true;
        }
        return false;
    }

    /** Hit-tests the markers of one ItemizedLayer against center-relative tap coords. */
    private boolean tapHitsMarkerItems(ItemizedLayer layer, float x, float y) {
        Point screen = new Point();
        // Holds the layer's lock while walking its item list, so a change made under the same lock
        // cannot alter the list mid-loop.
        synchronized (layer) {
            for (MarkerInterface item : layer.getItemList()) {
                MarkerSymbol sym = item.getMarker();
                if (sym == null || item.getPoint() == null) continue;
                vtmMap.viewport().toScreenPoint(item.getPoint(), screen);
                // isInside expects the tap's offset from the marker's anchor, so both values are
                // centre-relative and subtracted.
                if (sym.isInside((float) (x - screen.x), (float) (y - screen.y))) return true;
            }
        }
        return false;
    }

    /** Remove the in-progress drawing preview (polyline/shape/marker). */
    public void clearDrawingPreview() {
        for (Layer l : drawingPreviewLayers) vtmMap.layers().remove(l);
        drawingPreviewLayers.clear();
        vtmMap.updateMap(true);
    }

    /**
     * Line preview for the in-progress drawing; closed shapes with at least
     * three points are previewed as a polygon instead.
     */
    public void setDrawingPreviewPolyline(List<GeoPoint> pts, int color, boolean closedShape) {
        clearDrawingPreview();
        // With fewer than two points the old preview is still cleared, and nothing new is drawn.
        if (pts == null || pts.size() < 2) return;
        // A closed shape with only two points is still drawn as a line.
        if (closedShape && pts.size() >= 3) {
            setDrawingPreviewPolygonInternal(pts, color);
            return;
        }
        LineStyle s = new LineStyle.LineBuilder<>()
                .color(color)
                .strokeWidth(dpiScaled * 4f)
                .fixed(true)
                .cap(Paint.Cap.ROUND)
                .build();
        PathLayer path = new PathLayer(vtmMap, s);
        path.setPoints(pts);
        vtmMap.layers().add(path);
        drawingPreviewLayers.add(path);
        vtmMap.updateMap(true);
    }

    /** Semi-transparent rectangle preview between two corners. */
    public void setDrawingPreviewRectangle(GeoPoint corner1, GeoPoint corner2, int color) {
        clearDrawingPreview();
        if (corner1 == null || corner2 == null) return;
        // Sorting the corners lets any two opposite corners be given in any order.
        double top = Math.max(corner1.getLatitude(), corner2.getLatitude());
        double bottom = Math.min(corner1.getLatitude(), corner2.getLatitude());
        double right = Math.max(corner1.getLongitude(), corner2.getLongitude());
        double left = Math.min(corner1.getLongitude(), corner2.getLongitude());
        List<GeoPoint> ring = new ArrayList<>();
        ring.add(new GeoPoint(top, left));
        ring.add(new GeoPoint(top, right));
        ring.add(new GeoPoint(bottom, right));
        ring.add(new GeoPoint(bottom, left));
        setDrawingPreviewPolygonInternal(ring, color);
    }

    /** Semi-transparent circle preview around a centre, radius in metres. */
    public void setDrawingPreviewCircle(GeoPoint center, double radiusM, int color) {
        clearDrawingPreview();
        if (center == null || radiusM <= 0) return;
        double lat = center.getLatitude();
        double lon = center.getLongitude();
        // About 111320 m per degree of latitude. A longitude degree shrinks by cos(lat). For
        // example, 1000 m at lat 60° gives dLat ≈ 0.00898° and dLon ≈ 0.01797°.
        double dLat = radiusM / 111320.0;
        double dLon = radiusM / (111320.0 * Math.cos(Math.toRadians(lat)));
        // 36 segments give one vertex every 10°.
        int segments = 36;
        List<GeoPoint> ring = new ArrayList<>();
        for (int i = 0; i < segments; i++) {
            double a = Math.toRadians(360.0 * i / segments);
            // sin drives latitude and cos drives longitude, so the ring starts due east of the
            // centre.
            ring.add(new GeoPoint(lat + dLat * Math.sin(a), lon + dLon * Math.cos(a)));
        }
        setDrawingPreviewPolygonInternal(ring, color);
    }

    private void setDrawingPreviewPolygonInternal(List<GeoPoint> ring, int color) {
        // Fewer than three points cannot form a polygon, so nothing is drawn.
        if (ring == null || ring.size() < 3) return;
        VectorLayer vl = new DmdVectorLayer(vtmMap);
        // Mostly transparent fill while drawing.
        Style fill = Style.builder()
                .fillAlpha(0.20f)
                .fillColor(color)
                .strokeColor(color)
                .strokeWidth(2.5f)
                .build();
        vl.add(new PolygonDrawable(ring, fill));
        vtmMap.layers().add(vl);
        drawingPreviewLayers.add(vl);
        vtmMap.updateMap(true);
    }

    /** Circle marker preview at a drawing point. */
    public void setDrawingPreviewMarker(GeoPoint point, int color) {
        clearDrawingPreview();
        if (point == null) return;
        int size = DisplayUtils.getScaledPx(28);
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(
                size, size, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(bmp);
        android.graphics.Paint p = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(android.graphics.Paint.Style.FILL);
        // A radius of half minus one pixel keeps the anti-aliased edge inside the bitmap.
        c.drawCircle(size / 2f, size / 2f, size / 2f - 1f, p);
        p.setColor(0xFFFFFFFF);
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(2f);
        // The 2 px stroke is centred on half minus two, so it spans from half minus three to half
        // minus one and lines up with the fill edge.
        c.drawCircle(size / 2f, size / 2f, size / 2f - 2f, p);
        MarkerSymbol sym = new MarkerSymbol(new AndroidBitmap(bmp),
                MarkerSymbol.HotspotPlace.CENTER);
        ItemizedLayer layer = new ItemizedLayer(
                vtmMap, new ArrayList<>(), sym,
                new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                    @Override public boolean onItemSingleTapUp(int index,
                            MarkerInterface item) { return true; }
                    @Override public boolean onItemLongPress(int index,
                            MarkerInterface item) { return false; }
                });
        MarkerItem m = new MarkerItem("", "", point);
        m.setMarker(sym);
        layer.addItem(m);
        layer.update();
        vtmMap.layers().add(layer);
        drawingPreviewLayers.add(layer);
        vtmMap.updateMap(true);
    }

    // ── Appearance preview ───────────────────────────────────────────────
    //
    // Synthetic GPX-like overlay (track line, arrows and one waypoint) so the
    // current line thickness and waypoint-label setting can be seen without
    // loading a real file.
    public void showAppearancePreview() {
        clearAppearancePreview();
        if (vtmMap == null) return;

        MapPosition pos = new MapPosition();
        vtmMap.getMapPosition(pos);
        int mapW = vtmMap.getWidth();
        int mapH = vtmMap.getHeight();
        if (mapW <= 0 || mapH <= 0) return; // not laid out yet

        float cx = mapW / 2f;
        float cy = mapH / 2f;

        // Layout around the map centre:
        //   - horizontal half-extent ≈ 30 % of min(mapW,mapH), at least
        //     80 % of dpiScaled * 480, but never more than 45 % of mapW.
        //   - vertical zigzag amplitude ≈ 6 % of min(mapW,mapH).
        //   - waypoint marker lifted 4× the amplitude above the centre.
        float targetHalf = Math.min(mapW, mapH) * 0.30f;
        // The floor works out to dpiScaled * 384. For example, with mapW 1080, mapH 2000 and
        // dpiScaled 2: target 324, floor 768, cap 486, so halfSpan is 486 and amp is 64.8.
        float halfSpan = Math.max(targetHalf, dpiScaled * 240f * 2f * 0.8f);
        halfSpan = Math.min(halfSpan, mapW * 0.45f); // never go off-screen
        float amp = Math.min(mapW, mapH) * 0.06f;

        // The four points alternate below and above the centre at -1, -0.33, +0.33 and +1
        // halfSpan, forming a zigzag.
        GeoPoint startPt = vtmMap.viewport().fromScreenPoint(cx - halfSpan, cy + amp);
        GeoPoint midPt   = vtmMap.viewport().fromScreenPoint(cx - halfSpan * 0.33f, cy - amp);
        GeoPoint commaPt = vtmMap.viewport().fromScreenPoint(cx + halfSpan * 0.33f, cy + amp);
        GeoPoint endPt   = vtmMap.viewport().fromScreenPoint(cx + halfSpan, cy - amp);

        List<GeoPoint> trackPreview = new ArrayList<>();
        trackPreview.add(startPt); trackPreview.add(midPt);
        trackPreview.add(commaPt); trackPreview.add(endPt);

        // The preview always uses the first palette colour.
        int seg = TRACK_COLORS[0];
        // Black casing underneath the coloured line.
        {
            // The casing is added before the colour line, so it is drawn underneath it.
            VectorLayer underlay = new DmdVectorLayer(vtmMap);
            underlay.add(new LineDrawable(trackPreview,
                    buildCasingStyle(lineThickness, 0xFF000000)));
            underlay.update();
            vtmMap.layers().add(underlay);
            appearancePreviewLayers.add(underlay);
        }
        // Coloured track line.
        {
            VectorLayer line = new DmdVectorLayer(vtmMap);
            line.add(new LineDrawable(trackPreview,
                    buildColorStyle(seg, lineThickness)));
            line.update();
            vtmMap.layers().add(line);
            appearancePreviewLayers.add(line);
        }
        // Direction arrows on top of the colour line.
        {
            // The arrows are added after the colour line, so they are drawn on top of it.
            PathLayer arrow = createArrowLayer();
            arrow.setPoints(trackPreview);
            vtmMap.layers().add(arrow);
            appearancePreviewLayers.add(arrow);
        }

        // One synthetic waypoint pin above the centre, labelled when waypoint
        // labels are on and not hidden at the current zoom.
        GeoPoint labelPt = vtmMap.viewport().fromScreenPoint(cx, cy - (amp * 4f));
        if (showWaypointLabels) {
            // The zoom check runs before the symbol is chosen, so the hidden flag reflects the
            // current zoom.
            evaluateWaypointLabelZoom(pos);
        }
        MarkerSymbol markerSym;
        if (showWaypointLabels && !waypointLabelsHiddenByZoom) {
            markerSym = getLabeledSymbolForWaypoint(R.drawable.gpx_pin_other, context.getString(R.string.gpx_waypoint_label_preview));
        } else {
            markerSym = getSymbolForDrawable(R.drawable.gpx_pin_other);
        }
        // If no symbol is available, the preview has no waypoint and the track is still shown.
        if (markerSym != null) {
            ItemizedLayer labelLayer = new ItemizedLayer(vtmMap,
                    new ArrayList<>(), markerSym,
                    new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                        @Override public boolean onItemSingleTapUp(int i, MarkerInterface it) { return true; }
                        @Override public boolean onItemLongPress(int i, MarkerInterface it) { return false; }
                    });
            MarkerItem m = new MarkerItem("", "", labelPt);
            m.setMarker(markerSym);
            labelLayer.addItem(m);
            labelLayer.update();
            vtmMap.layers().add(labelLayer);
            appearancePreviewLayers.add(labelLayer);
        }

        vtmMap.updateMap(true);
    }

    public void clearAppearancePreview() {
        // Returns early so that nothing is redrawn when no preview is shown.
        if (appearancePreviewLayers.isEmpty()) return;
        for (Layer l : appearancePreviewLayers) vtmMap.layers().remove(l);
        appearancePreviewLayers.clear();
        vtmMap.updateMap(true);
    }

    private void scheduleGroupActiveGpxRetry(String url) {
        if (url == null || url.isEmpty()) return;
        // No retries once the overlay has been removed.
        if (groupActiveRemoveLatched) return;
        groupActivePendingRetryUrl = url;
        // Exponential backoff: 30s, 60s, 120s, 240s, 300s (cap 5min)
        long delayMs = Math.min(300_000L, 30_000L * (1L << Math.min(4, groupActiveRetryAttempt++)));
        android.util.Log.d(TAG, "Group GPX: scheduling retry " + (groupActiveRetryAttempt) + " in " + (delayMs / 1000) + "s");
        mainHandler.removeCallbacks(groupActiveGpxRetryRunnable);
        mainHandler.postDelayed(groupActiveGpxRetryRunnable, delayMs);
    }

    /**
     * Restarts the backoff and runs the pending retry immediately, replacing any delayed one.
     */
    public void retryPendingGroupActiveGpx() {
        if (groupActivePendingRetryUrl == null || groupActiveRemoveLatched) return;
        groupActiveRetryAttempt = 0;
        mainHandler.removeCallbacks(groupActiveGpxRetryRunnable);
        mainHandler.post(groupActiveGpxRetryRunnable);
    }

    public void setLibraryDuplicateChecker(LibraryDuplicateChecker checker) {
        this.libraryDuplicateChecker = checker;
    }

    public void setGpxDataStore(GpxDataStore store) {
        this.gpxDataStore = store;
    }

    // ════════════════════════════════════════════════════════════
    //  AUTO-POI SIZE PREVIEW
    // ════════════════════════════════════════════════════════════

    public void showAutoPoiSizePreview(int[] poiSymbols) {
        if (vtmMap == null) return;
        // Clearing comes first so repeated calls never stack preview layers. An empty or null list
        // still removes an old preview.
        clearAutoPoiSizePreview();
        if (poiSymbols == null || poiSymbols.length == 0) return;

        int mapW = vtmMap.getWidth();
        int mapH = vtmMap.getHeight();
        if (mapW <= 0 || mapH <= 0) return;

        float centerX = mapW / 2f;
        // The row sits a quarter of the map height above centre.
        float centerY = mapH / 2f - mapH * 0.25f;

        // Example: waypointIconSize 48 at 100% gives round(38.4) = 38 px, with a spacing of 57 px.
        // The max keeps the size at least 1 px at 0%.
        int effectiveSize = Math.max(1, Math.round(waypointIconSize * 0.8f * autoPoiScalePercent / 100f));
        float spacing = effectiveSize * 1.5f;

        ItemizedLayer previewLayer = new ItemizedLayer(vtmMap, new ArrayList<>(),
                getAutoPoiSymbol(poiSymbols[0]),
                new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                    // Taps are consumed, so tapping a preview marker does nothing further. Long
                    // presses are passed on.
                    @Override public boolean onItemSingleTapUp(int i, MarkerInterface item) { return true; }
                    @Override public boolean onItemLongPress(int i, MarkerInterface item) { return false; }
                });

        for (int i = 0; i < poiSymbols.length; i++) {
            MarkerSymbol symbol = getAutoPoiSymbol(poiSymbols[i]);
            if (symbol == null) continue;

            // Markers are centred on centerX. Three symbols sit at -1, 0 and +1 spacing. A null
            // symbol still keeps its slot, so the gap stays.
            float px = centerX + (i - (poiSymbols.length - 1) / 2f) * spacing;
            float py = centerY + effectiveSize / 2f;
            GeoPoint geoPoint = vtmMap.viewport().fromScreenPoint(px, py);

            MarkerItem item = new MarkerItem("", "", geoPoint);
            item.setMarker(symbol);
            previewLayer.addItem(item);
        }

        previewLayer.update();
        vtmMap.layers().add(previewLayer);
        autoPoiPreviewLayer = previewLayer;
        vtmMap.updateMap(true);
    }

    public void clearAutoPoiSizePreview() {
        if (autoPoiPreviewLayer != null && vtmMap != null) {
            vtmMap.layers().remove(autoPoiPreviewLayer);
            autoPoiPreviewLayer = null;
            vtmMap.updateMap(true);
        }
    }

    /**
     * Haversine great-circle distance on a sphere with a mean radius of 6,371 km. A null point
     * gives 0.
     */
    public static double distanceMeters(GeoPoint p1, GeoPoint p2) {
        if (p1 == null || p2 == null) return 0;
        double R = 6371000;
        double lat1 = Math.toRadians(p1.getLatitude());
        double lat2 = Math.toRadians(p2.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(p2.getLongitude() - p1.getLongitude());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Clamping to 1.0 keeps rounding error from pushing asin outside its domain, which would
        // give NaN.
        double c = 2 * Math.asin(Math.min(1.0, Math.sqrt(a)));
        return R * c;
    }

    private Bitmap buildGroupMarkerBitmap(String name, int color, String sym) {
        // Layout, top to bottom: the optional tooltip, a 2*dpiScaled gap, then the icon square.
        // The width is the wider of the two. For example, a 120×30 tooltip with an 80 px icon at
        // 2x scale gives a 120×114 bitmap.
        int size = DisplayUtils.getScaledPx(40); // Drawable / circle diameter
        Bitmap tooltip = (name != null && !name.isEmpty()) ? createWaypointTooltipBitmap(name) : null;
        int tooltipW = tooltip != null ? tooltip.getWidth() : 0;
        int tooltipH = tooltip != null ? tooltip.getHeight() : 0;
        int gap = tooltip != null ? Math.round(dpiScaled * 2) : 0;
        int width = Math.max(size, tooltipW);
        int height = tooltipH + gap + size;

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        if (tooltip != null) {
            canvas.drawBitmap(tooltip, (width - tooltipW) / 2f, 0, null);
        }

        Drawable drawable = null;
        // Any failure looking up the symbol or its resource leaves drawable null and falls back to
        // the circle.
        try {
            int resId = GpxSymbolUtils.getDrawableForSym(sym);
            drawable = AppCompatResources.getDrawable(context, resId);
        } catch (Exception ignored) {}

        if (drawable != null) {
            // Symbol icon: draw centered below the tooltip, no color background
            int left = (width - size) / 2;
            int top = tooltipH + gap;
            drawable.setBounds(left, top, left + size, top + size);
            drawable.draw(canvas);
        } else {
            // No matching icon: colored circle fallback
            android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            float cx = width / 2f;
            float cy = tooltipH + gap + size / 2f;
            float radius = size / 2f;
            // The fill is inset by 2 px, and the 2 px stroke centred at radius-3 spans radius-4 to
            // radius-2, so neither is clipped at the bitmap edge.
            canvas.drawCircle(cx, cy, radius - 2, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            canvas.drawCircle(cx, cy, radius - 3, paint);
        }

        return result;
    }

    public void loadGroupActiveGpx(String url) {
        // A null or empty URL is treated as a request to remove the overlay.
        if (url == null || url.isEmpty()) {
            removeGroupActiveGpx();
            return;
        }
        // A new load clears the remove latch and drops any pending retry.
        groupActiveRemoveLatched = false;
        mainHandler.removeCallbacks(groupActiveGpxRetryRunnable);
        groupActivePendingRetryUrl = null;
        // The backoff counter resets only when the URL changes, so repeated loads of the same
        // failing URL keep the longer delays.
        if (!url.equals(groupActiveLastAttemptUrl)) {
            groupActiveLastAttemptUrl = url;
            groupActiveRetryAttempt = 0;
        }
        // A reload is skipped only when this URL's file is loaded and still shown, either as its
        // own layers or as a match for a library file. A hidden or removed overlay is fetched
        // again.
        if (url.equals(groupActiveGpxUrl) && groupActiveGpxFile != null && isGroupActiveCurrentlyRendered()) {
            return;
        }
        // Download, cache I/O and parsing run off the main thread. Only the final attach is posted
        // back to it.
        new Thread(() -> {
            byte[] gpxBytes = downloadGroupActiveGpxBytes(url);
            String source;
            if (gpxBytes == null) {
                byte[] cached = readCachedGroupActiveGpxBytes(url);
                if (cached == null) {
                    android.util.Log.w(TAG, "Group GPX: download failed and no cache available for url=" + url);
                    mainHandler.post(() -> scheduleGroupActiveGpxRetry(url));
                    return;
                }
                gpxBytes = cached;
                source = "cache-after-failed-download";
                android.util.Log.d(TAG, "Group GPX: download failed, using cached bytes (" + gpxBytes.length + " B)");
            } else {
                // Only bytes fresh from the network are cached. A cache replay is never written
                // back.
                writeCachedGroupActiveGpxBytes(url, gpxBytes);
                source = "network";
            }
            handleParsedGroupActiveGpxBytes(url, gpxBytes, source);
        }).start();
    }

    private byte[] downloadGroupActiveGpxBytes(String url) {
        try {
            URL u = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            AppIntegrity.prepare(conn);
            conn.setRequestProperty("User-Agent", "DMD-HUB-Android/1.0");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.connect();
            int code = conn.getResponseCode();
            if (code == 200) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                InputStream in = conn.getInputStream();
                byte[] buf = new byte[8192];
                int len;
                int total = 0;
                while ((len = in.read(buf)) != -1) {
                    total += len;
                    // The running total is checked before the chunk is buffered, so an oversized
                    // body is never held beyond the 24 MB limit plus one 8 KB read.
                    if (total > 24 * 1024 * 1024) {
                        android.util.Log.w(TAG, "Group GPX: refusing a download over 24 MB");
                        in.close();
                        conn.disconnect();
                        return null;
                    }
                    baos.write(buf, 0, len);
                }
                in.close();
                conn.disconnect();
                byte[] data = baos.toByteArray();
                // Plain GPX XML is returned as is; anything else is taken as base64,
                // either in the "data" field of a JSON body or as the raw body.
                String head = new String(data, 0, Math.min(64, data.length),
                    java.nio.charset.StandardCharsets.UTF_8).trim();
                // Only the first 64 bytes are sniffed. Trimming lets leading whitespace through
                // before the XML declaration or the gpx tag.
                if (head.startsWith("<?xml") || head.startsWith("<gpx")) return data;
                String body = new String(data, java.nio.charset.StandardCharsets.UTF_8).trim();
                try {
                    // A body that is not a JSON object throws here and falls through to decoding
                    // the whole body as base64.
                    return Base64.decode(new org.json.JSONObject(body).optString("data", ""), Base64.DEFAULT);
                } catch (Exception ignored) {}
                try {
                    return Base64.decode(body, Base64.DEFAULT);
                } catch (Exception ignored) {}
                android.util.Log.w(TAG, "Group GPX: could not decode response: "
                    + body.substring(0, Math.min(200, body.length())));
                return null;
            }
            conn.disconnect();
            android.util.Log.w(TAG, "Group GPX download failed: HTTP " + code);
            return null;
        } catch (Throwable e) {
            android.util.Log.w(TAG, "Group GPX download error: " + e);
            return null;
        }
    }

    private void handleParsedGroupActiveGpxBytes(String url, byte[] gpxBytes, String source) {
        try {
            InputStream in = new ByteArrayInputStream(gpxBytes);
            GpxFile file = GpxParser.parseStream(in, "group_active.gpx");
            in.close();
            if (file == null) {
                android.util.Log.w(TAG, "Group GPX parse returned null for url=" + url);
                mainHandler.post(() -> scheduleGroupActiveGpxRetry(url));
                return;
            }
            stripMergedGroupElements(file);
            file.setDirty(true);
            file.setVisible(true);
            applyPreRenderedToRoutes(file);

            String groupId = extractGroupIdFromActiveGpxUrl(url);
            // This id is the key into fileLayers that isGroupActiveCurrentlyRendered looks up. For
            // example "...?id=abc" gives "group_active:abc". With no id, the URL's hash in hex is
            // used.
            file.setId(groupId != null && !groupId.isEmpty()
                ? "group_active:" + groupId
                : "group_active:" + Integer.toHexString(url.hashCode()));

            // Store the GPX's display title as the group's active GPX name.
            String fileName = file.getDisplayName();
            // The name is saved only when the URL carries a group id to key it by.
            if (fileName != null && groupId != null && !groupId.isEmpty()) {
                new GroupPreferences(context).setGpxName(groupId, fileName);
            }

            if (gpxDataStore != null) gpxDataStore.applyGroupOverrides(file);

            boolean dup = libraryDuplicateChecker != null && libraryDuplicateChecker.isDuplicate(file);
            // Prepare geometry on this worker thread so the posted callback only
            // has to attach layers. Skipped for library duplicates, which are
            // never rendered as an overlay.
            if (!dup) prepareFileGeometryOffMain(file);

            Handler h = new Handler(Looper.getMainLooper());
            h.post(() -> {
                // A removal landed while the bytes were in flight (or before the
                // main-thread handoff). Don't let this stale load re-introduce
                // the overlay.
                if (groupActiveRemoveLatched) {
                    android.util.Log.d(TAG, "Group active GPX add skipped (" + source
                        + ") — removed while load was in flight");
                    // Dropping the cache as well stops restoreCachedGroupActiveGpx from bringing
                    // back an overlay the user removed.
                    clearCachedGroupActiveGpx();
                    return;
                }
                // Runs before the fields below are overwritten, so it still acts on the previously
                // loaded file.
                removeGroupActiveGpxInternal(false);
                groupActiveGpxUrl = url;
                groupActiveGpxFile = file;
                groupActiveIsLibraryDuplicate = dup;
                // Carry the user's hide flag onto the freshly-parsed file.
                file.setVisible(!groupActiveUserHidden);
                if (dup) {
                    android.util.Log.d(TAG, "Group active GPX matches a library file — skipping duplicate overlay");
                } else if (groupActiveUserHidden) {
                    android.util.Log.d(TAG, "Group active GPX loaded + cached but user-hidden — not rendered");
                } else {
                    GpxMapLayerManager.this.addFileToMap(file);
                }
                if (groupActiveListener != null) {
                    groupActiveListener.onGroupActiveGpxLoaded(file);
                }
                // Only a load that got this far resets the backoff. Parse and download failures
                // keep increasing it.
                groupActiveRetryAttempt = 0;
                groupActivePendingRetryUrl = null;
                android.util.Log.d(TAG, "Group active GPX loaded from " + source + ": " + url + (dup ? " (deduped against library)" : ""));
            });
        } catch (Exception e) {
            android.util.Log.w(TAG, "Group GPX parse error: " + e.getMessage());
            mainHandler.post(() -> scheduleGroupActiveGpxRetry(url));
        }
    }

    private java.io.File groupActiveCacheFile() {
        return new java.io.File(context.getCacheDir(), "group_active_gpx.bytes");
    }

    /**
     * There is a single cache file, so only the most recent group's GPX is ever kept.
     */
    private void writeCachedGroupActiveGpxBytes(String url, byte[] bytes) {
        if (bytes == null || bytes.length == 0) return;
        try {
            java.io.File f = groupActiveCacheFile();
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(bytes);
            }
            String groupId = extractGroupIdFromActiveGpxUrl(url);
            // The group id is stored next to the bytes so a read for another group can reject
            // them. It is stored as "" when the URL has none.
            context.getSharedPreferences("map_overlays", Context.MODE_PRIVATE)
                .edit()
                .putString("group_active_gpx_url", url)
                .putString("group_active_gpx_gid", groupId != null ? groupId : "")
                .apply();
        } catch (Exception e) {
            android.util.Log.w(TAG, "writeCachedGroupActiveGpxBytes failed: " + e.getMessage());
        }
    }

    private byte[] readCachedGroupActiveGpxBytes(String url) {
        String cachedGroupId = context.getSharedPreferences("map_overlays", Context.MODE_PRIVATE)
            .getString("group_active_gpx_gid", "");
        String groupId = extractGroupIdFromActiveGpxUrl(url);
        // A URL without an id parameter never uses the cache.
        if (groupId == null || groupId.isEmpty()) return null;
        // Cache was written for a different group — don't replay it (would render a
        // stale route under another group).
        if (!groupId.equals(cachedGroupId)) return null;
        java.io.File f = groupActiveCacheFile();
        // An empty cache file is treated the same as a missing one.
        if (!f.exists() || f.length() == 0) return null;
        try (FileInputStream fis = new FileInputStream(f);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = fis.read(buf)) != -1) baos.write(buf, 0, len);
            return baos.toByteArray();
        } catch (Exception e) {
            android.util.Log.w(TAG, "readCachedGroupActiveGpxBytes failed: " + e.getMessage());
            return null;
        }
    }

    public void restoreCachedGroupActiveGpx() {
        // Checked on the calling thread before the worker starts. A load that finishes first is
        // not overwritten by this replay.
        if (groupActiveGpxFile != null) return;
        new Thread(() -> {
            // Bail if the group GPX was removed before the worker ran.
            if (groupActiveRemoveLatched) return;
            String url = context.getSharedPreferences("map_overlays", Context.MODE_PRIVATE)
                .getString("group_active_gpx_url", null);
            if (url == null || url.isEmpty()) return;
            byte[] bytes = readCachedGroupActiveGpxBytes(url);
            if (bytes == null) return;
            android.util.Log.d(TAG, "restoreCachedGroupActiveGpx: replaying " + bytes.length + " B for url=" + url);
            handleParsedGroupActiveGpxBytes(url, bytes, "cache");
        }).start();
    }

    private void clearCachedGroupActiveGpx() {
        try {
            java.io.File f = groupActiveCacheFile();
            if (f.exists()) f.delete();
        } catch (Exception ignored) {}
        context.getSharedPreferences("map_overlays", Context.MODE_PRIVATE)
            .edit()
            .remove("group_active_gpx_url")
            .remove("group_active_gpx_gid")
            .commit();
    }

    private static String extractGroupIdFromActiveGpxUrl(String url) {
        if (url == null || url.isEmpty()) return null;
        try {
            int q = url.indexOf('?');
            if (q < 0 || q == url.length() - 1) return null;
            String query = url.substring(q + 1);
            for (String part : query.split("&")) {
                int eq = part.indexOf('=');
                if (eq <= 0) continue;
                String key = part.substring(0, eq);
                if (!"id".equals(key)) continue;
                String value = part.substring(eq + 1);
                return java.net.URLDecoder.decode(value, "UTF-8");
            }
        } catch (Exception ignored) {}
        return null;
    }

    private boolean isGroupActiveCurrentlyRendered() {
        if (groupActiveGpxFile == null) return false;
        if (groupActiveIsLibraryDuplicate) {
            // A duplicate counts as shown only while the library still holds a matching file. Once
            // it is gone, a reload goes on to render it as an overlay.
            return libraryDuplicateChecker != null && libraryDuplicateChecker.isDuplicate(groupActiveGpxFile);
        }
        return fileLayers.containsKey(groupActiveGpxFile.getId());
    }

    /**
     * Re-apply (or re-render) the active group GPX overlay from the
     * in-memory {@link #groupActiveGpxFile}, honouring the library
     * duplicate check and the user's hidden flag.
     */
    private void reapplyGroupActiveOverlayAfterRefresh() {
        if (groupActiveGpxFile == null || groupActiveUserHidden) return;

        // Re-run the duplicate check rather than trusting the stored flag.
        boolean isDuplicate = libraryDuplicateChecker != null
                && libraryDuplicateChecker.isDuplicate(groupActiveGpxFile);

        if (isDuplicate) {
            boolean hasLayer = fileLayers.containsKey(groupActiveGpxFile.getId());
            if (hasLayer && !isMemoryCritical()) {
                // Suppress the group layer to avoid double-render.
                groupActiveIsLibraryDuplicate = true;
                removeFileFromMapInternal(groupActiveGpxFile.getId());
                return;
            }
            if (!hasLayer) {
                groupActiveIsLibraryDuplicate = true;
                return;
            }
            // Memory-critical with the layer present: leave it in place
            // and don't claim duplicate.
            groupActiveIsLibraryDuplicate = false;
            return;
        }

        groupActiveIsLibraryDuplicate = false;

        if (fileLayers.containsKey(groupActiveGpxFile.getId())) {
            // Layer already present and up to date: nothing to redo.
            if (!groupOverlayDisplayStale) return;
            // Stale display: drop it and render fresh from groupActiveGpxFile.
            removeFileFromMapInternal(groupActiveGpxFile.getId());
        }
        // The stale flag is reset here, before the asynchronous add has finished.
        groupOverlayDisplayStale = false;
        // Prepare geometry off the main thread, then add on main.
        final GpxFile fileToRender = groupActiveGpxFile;
        // The generation is captured before the background work starts. If renderGeneration moves
        // on before the posted runnable runs, the result is discarded rather than drawn over newer
        // state.
        final int gen = renderGeneration;
        gpxBuildExecutor().execute(() -> {
            prepareFileGeometryOffMain(fileToRender);
            mainHandler.post(() -> {
                // Re-check that nothing changed while geometry was prepared.
                boolean dupNow = libraryDuplicateChecker != null
                        && libraryDuplicateChecker.isDuplicate(fileToRender);
                // The flag is set without adding a layer, so a later teardown skips
                // removeFileFromMapInternal for this file.
                if (dupNow) groupActiveIsLibraryDuplicate = true;
                // Any change while the geometry was being built drops this result: a new file, a
                // bumped generation, a duplicate, memory pressure, or a layer added meanwhile. The
                // prepared geometry is then cleared, so abandoned work leaves nothing behind.
                if (groupActiveGpxFile != fileToRender || gen != renderGeneration || dupNow
                        || isMemoryCritical()
                        || fileLayers.containsKey(fileToRender.getId())) {
                    clearPreparedGeometry(fileToRender.getId());
                    return;
                }
                addFileToMap(fileToRender);
                if (vtmMap != null) vtmMap.updateMap(true);
            });
        });
    }

    /**
     * Wipe the currently-displayed group GPX overlay and its cached copy.
     * Safe to call when nothing is loaded.
     */
    public void removeGroupActiveGpx() {
        // Latch the removal and cancel any pending retry.
        groupActiveRemoveLatched = true;
        // The pending retry is cancelled so it cannot reload the overlay after removal.
        mainHandler.removeCallbacks(groupActiveGpxRetryRunnable);
        groupActivePendingRetryUrl = null;
        groupActiveRetryAttempt = 0;
        removeGroupActiveGpxInternal(true);
    }

    /**
     * Shared teardown for the group-active GPX overlay. When
     * {@code clearCache} is true the cached copy is also wiped.
     */
    private void removeGroupActiveGpxInternal(boolean clearCache) {
        if (clearCache) {
            clearCachedGroupActiveGpx();
        }
        // When nothing is loaded, there is no map update and no listener call. The cache is still
        // cleared if requested.
        if (groupActiveGpxFile != null) {
            String id = groupActiveGpxFile.getId();
            // A suppressed library duplicate has no layer on the map to remove.
            if (!groupActiveIsLibraryDuplicate) {
                removeFileFromMapInternal(id);
            }
            // Also drop any overlap layers.
            removeOverlapLayers();
            // The id was read before the fields are nulled, so the listener still receives the
            // removed file's id.
            groupActiveGpxFile = null;
            groupActiveGpxUrl = null;
            groupActiveIsLibraryDuplicate = false;
            // suppressMapUpdate lets a caller batch several changes and redraw once.
            if (!suppressMapUpdate && vtmMap != null) vtmMap.updateMap(true);
            // The listener is copied to a local so a concurrent setGroupActiveGpxListener cannot
            // null it between the check and the call.
            GroupActiveGpxListener l = groupActiveListener;
            if (l != null) l.onGroupActiveGpxRemoved(id);
        }
    }

    /**
     * Return the in-memory active-group GPX, or null when nothing is loaded.
     */
    public GpxFile getGroupActiveGpxFile() {
        return groupActiveGpxFile;
    }

    /**
     * Read the cached active-group GPX bytes, parse them and strip merged
     * map elements and group locations so only the route/track data
     * remains. {@code onResult} receives {@code null} when no overlay is
     * active or parsing fails; after a parse it is called on the main thread.
     */
    public void loadGroupActiveGpxForEditing(Consumer<GpxFile> onResult) {
        if (onResult == null) return;
        // The URL is copied now, so a removal that nulls the field cannot change what the worker
        // reads.
        String url = groupActiveGpxUrl;
        // In this case the null result is delivered at once on the calling thread, not posted to
        // main.
        if (url == null || url.isEmpty() || groupActiveGpxFile == null) {
            onResult.accept(null);
            return;
        }
        // Each call starts its own thread instead of using gpxBuildExecutor.
        new Thread(() -> {
            GpxFile parsed = null;
            try {
                byte[] bytes = readCachedGroupActiveGpxBytes(url);
                if (bytes != null) {
                    try (InputStream in = new ByteArrayInputStream(bytes)) {
                        parsed = GpxParser.parseStream(in, "group_active.gpx");
                    }
                    if (parsed != null) {
                        stripMergedGroupElements(parsed);
                        // Copy pre-rendered route data onto the freshly parsed routes.
                        applyPreRenderedToRoutes(parsed);
                    }
                }
            } catch (Throwable t) {
                Log.w("GpxMapLayers", "Group GPX: no copy to edit: " + t);
            }
            final GpxFile finalParsed = parsed;
            // After the read is attempted, the result always arrives on the main thread, even when
            // it is null.
            mainHandler.post(() -> onResult.accept(finalParsed));
        }, "GroupGpxEditCopy").start();
    }

    public void setGroupActiveGpxUserHiddenFlag(boolean hidden) {
        groupActiveUserHidden = hidden;
    }

    public boolean isGroupActiveGpxUserHidden() {
        return groupActiveUserHidden;
    }

    /**
     * Returns the group ID to which the cached group GPX belongs, or
     * {@code null} if none is stored.
     */
    public String getCachedGroupActiveGroupId() {
        SharedPreferences prefs = context.getSharedPreferences("map_overlays", Context.MODE_PRIVATE);
        String gid = prefs.getString("group_active_gpx_gid", "");
        // A missing key and a stored empty string both read as null.
        return (gid == null || gid.isEmpty()) ? null : gid;
    }

    /**
     * Show or hide the group GPX overlay at the user's request. Showing
     * prepares the geometry off the main thread and adds it on main.
     */
    public void setGroupActiveGpxUserVisible(boolean visible) {
        // The hidden flag is stored even when no file is loaded, so
        // reapplyGroupActiveOverlayAfterRefresh honours it for a later load.
        groupActiveUserHidden = !visible;
        final GpxFile file = groupActiveGpxFile;
        if (file == null) return;
        file.setVisible(visible);
        // A library duplicate has no layer here, so neither hiding nor showing touches the map.
        boolean isDuplicate = groupActiveIsLibraryDuplicate;
        if (!visible) {
            if (!isDuplicate && fileLayers.containsKey(file.getId())) {
                removeFileFromMapInternal(file.getId());
                removeOverlapLayers();
                if (vtmMap != null) vtmMap.updateMap(true);
            }
        } else if (!isDuplicate && !fileLayers.containsKey(file.getId())) {
            final int gen = renderGeneration;
            gpxBuildExecutor().execute(() -> {
                prepareFileGeometryOffMain(file);
                mainHandler.post(() -> {
                    // These are the same guards as the refresh path, plus the hidden flag. A hide
                    // that arrives while geometry is being prepared wins over this pending show.
                    if (groupActiveGpxFile != file || groupActiveUserHidden || gen != renderGeneration
                            || groupActiveIsLibraryDuplicate || isMemoryCritical()
                            || fileLayers.containsKey(file.getId())) {
                        clearPreparedGeometry(file.getId());
                        return;
                    }
                    addFileToMap(file);
                    if (vtmMap != null) vtmMap.updateMap(true);
                });
            });
        }
    }

    public boolean isGroupActiveLibraryDuplicate() {
        return groupActiveIsLibraryDuplicate;
    }

    public void reconcileGroupActiveOverlay() {
        if (groupActiveGpxFile == null) return;
        reapplyGroupActiveOverlayAfterRefresh();
        // The map is redrawn even when the reapply changed nothing.
        if (vtmMap != null) vtmMap.updateMap(true);
    }

    public void setGroupActiveGpxListener(GroupActiveGpxListener listener) {
        groupActiveListener = listener;
    }

    /** Fill missing calculated points and instructions of each route from its pre-rendered data. */
    private void applyPreRenderedToRoutes(GpxFile file) {
        if (file == null || file.getRoutes() == null) return;
        for (GpxRoute route : file.getRoutes()) {
            if (route == null) continue;
            PreRenderedData preRendered = route.getPreRendered();
            if (preRendered == null) continue;
            // Existing calculated points win; pre-rendered points only fill a route that has none.
            if (!route.hasCalculatedRoute() && preRendered.getCalculatedPoints() != null
                    && !preRendered.getCalculatedPoints().isEmpty()) {
                route.setCalculatedPoints(preRendered.getCalculatedPoints());
            }
            // Likewise, instructions are copied only when the route has none of its own.
            if ((route.getInstructionPoints() == null || route.getInstructionPoints().isEmpty())
                    && preRendered.getInstructions() != null && !preRendered.getInstructions().isEmpty()) {
                route.setInstructionPoints(preRendered.getInstructions());
            }
        }
    }

    /** Remove waypoints and tracks that were merged into the group GPX as map elements or group locations. */
    private void stripMergedGroupElements(GpxFile file) {
        if (file == null) return;
        if (file.getWaypoints() != null && !file.getWaypoints().isEmpty()) {
            int before = file.getWaypoints().size();
            file.getWaypoints().removeIf(waypoint -> {
                // A null waypoint or a null description is kept. The match is case-sensitive and
                // only at the start of the description.
                String desc = waypoint == null ? null : waypoint.getCategory();
                return desc != null && (desc.startsWith("[MAP-ELEMENT]") || desc.startsWith("[GROUP-LOCATION]"));
            });
            int removed = before - file.getWaypoints().size();
            if (removed > 0) {
                Log.d("GpxMapLayers", "stripped " + removed + " merged waypoints from group GPX");
            }
        }
        if (file.getTracks() != null && !file.getTracks().isEmpty()) {
            int before = file.getTracks().size();
            file.getTracks().removeIf(track -> {
                // Null tracks are kept.
                if (track == null) return false;
                String description = track.getDescription();
                return description != null
                        && (description.startsWith("[MAP-ELEMENT]") || description.startsWith("[GROUP-LOCATION]"));
            });
            int removed = before - file.getTracks().size();
            if (removed > 0) {
                Log.d("GpxMapLayers", "stripped " + removed + " merged tracks from group GPX");
            }
        }
    }

    // ============================================================================
    // HUB Location Map Rendering
    // ============================================================================

    public static GeoPoint[] getLocationBounds(List<HubLocation> locations) {
        if (locations == null || locations.isEmpty()) return null;
        // The maxima start at -Double.MAX_VALUE, not Double.MIN_VALUE, which is the smallest
        // positive double and would break all-negative coordinates.
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE,
                minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        for (HubLocation loc : locations) {
            double lat = loc.getLatitude();
            double lng = loc.getLongitude();
            // A point at exactly (0, 0) is treated as unset and left out of the bounds.
            if (lat == 0 && lng == 0) continue;
            if (lat < minLat) minLat = lat;
            if (lat > maxLat) maxLat = lat;
            if (lng < minLon) minLon = lng;
            if (lng > maxLon) maxLon = lng;
        }
        // When every point was skipped, the minimum is still above the maximum, so the result is
        // null. Otherwise it is {south-west, north-east}. For example, (10, 20) and (12, 18) give
        // (10, 18) and (12, 20).
        if (minLat > maxLat) return null;
        return new GeoPoint[]{new GeoPoint(minLat, minLon), new GeoPoint(maxLat, maxLon)};
    }

    private Bitmap getHubLocationPendingPinBitmap(String category, int cacheKey) {
        Bitmap cached = hubLocationPendingPinBitmapCache.get(cacheKey);
        if (cached != null) return cached;

        // For example, 32 dp at dpiScaled 2.0 gives size 64 px and pad 6, so the bitmap is 76 px.
        // The ring radius is 35 with a 5 px stroke, so its outer edge at 37.5 stays inside the 38
        // px half-width.
        int size = (int) (hubLocationPinSizeDp * this.dpiScaled);
        int pad = (int) (3 * this.dpiScaled);
        int padded = size + (pad * 2);
        Bitmap out = Bitmap.createBitmap(padded, padded, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFF9800);
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(2.5f * this.dpiScaled);
        float center = padded / 2f;
        c.drawCircle(center, center, (size / 2f) + (0.5f * pad), p);
        Bitmap pin = PoiStyles.createIcon(context, category, hubLocationPinSizeDp, this.dpiScaled);
        c.drawBitmap(pin, pad, pad, null);
        hubLocationPendingPinBitmapCache.put(cacheKey, out);
        return out;
    }

    private Bitmap getHubLocationPinBitmap(String category) {
        // The key is the drawable id, so categories that share a drawable also share one bitmap.
        int resId = PoiStyles.iconFor(category);
        Bitmap cached = hubLocationPinBitmapCache.get(resId);
        if (cached != null) return cached;
        Bitmap bitmap = PoiStyles.createIcon(context, category, hubLocationPinSizeDp, this.dpiScaled);
        hubLocationPinBitmapCache.put(resId, bitmap);
        return bitmap;
    }

    private MarkerSymbol getHubLocationSymbol(String category) {
        // Every location of a category shares one bitmap; namespace the key
        // by the category drawable id to keep it distinct from other symbols.
        int resId = PoiStyles.iconFor(category);
        return hubPinSymbol("cat:" + resId, getHubLocationPinBitmap(category));
    }


    /**
     * The pin size is kept between 24 and 64 dp.
     */
    private static int clampHubLocPinSize(int v) { return Math.max(24, Math.min(64, v)); }

    public boolean isHubLocationUsePhoto() { return hubLocationUsePhoto; }
    public boolean isHubLocationShowLabels() { return hubLocationShowLabels; }
    public int getHubLocationPinSizeDp() { return hubLocationPinSizeDp; }
    /** Effective size used for HUB-location labels. If no override is set
     *  (0), fall through to the waypoint label size. */
    public int getHubLocationLabelSizePercent() {
        return hubLocationLabelSizePercent > 0 ? hubLocationLabelSizePercent : waypointLabelSizePercent;
    }

    /** Update and persist the HUB-location label size override. */
    public void setHubLocationLabelSizePercent(int percent) {
        // The comparison uses the clamped value, so a request that clamps to the current size
        // changes nothing and writes nothing.
        int clamped = clampLabelSize(percent);
        if (hubLocationLabelSizePercent == clamped) return;
        hubLocationLabelSizePercent = clamped;
        // Composites built at the old size are dropped rather than left to age out of the LRU.
        hubLabeledSymbolCache.clear();
        SharedPreferences p = context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
        p.edit().putInt(pk("hub_loc_label_size_percent"), clamped).apply();
    }

    /** Read the hub-location label size override. Returns 0 when none is
     *  stored, meaning "fall back to waypoint". */
    private int readHubLocLabelSize(SharedPreferences prefs) {
        int v = readIntP(prefs, "hub_loc_label_size_percent", 0);
        // A stored value of zero or less means no override. Positive values are clamped on read.
        return v > 0 ? clampLabelSize(v) : 0;
    }

    /**
     * Rebuild hub-place labels after a label size change: reset labelled
     * items to their bare pins, then place labels for the current view.
     */
    private void relabelHubPlaces() {
        final HubLabelSet hubLabels = this.hubLabels;
        if (hubLabels == null || vtmMap == null) return;
        hubLabeledSymbolCache.clear();
        for (int index = 0; index < hubLabels.items.length; index++) {
            // Only items currently labelled revert to their bare pin, and they leave the labelled
            // set, so placeLabels can label them again.
            if (hubLabels.labelled.remove(hubLabels.items[index])) {
                hubLabels.items[index].setMarker(hubLabels.bare[index]);
            }
        }
        hubLabels.layer.update();
        placeLabels(labelPassBox());
        if (!suppressMapUpdate) vtmMap.updateMap(true);
    }

    public void setHubLocationUsePhoto(boolean value) {
        if (hubLocationUsePhoto == value) return;
        hubLocationUsePhoto = value;
        // Cached symbols depend on this setting, so both symbol caches are rebuilt lazily.
        hubLocationSymbolCache.clear();
        hubLabeledSymbolCache.clear();
        persistHubLocationPref("hub_loc_use_photo", value);
    }

    public void setHubLocationShowLabels(boolean value) {
        if (hubLocationShowLabels == value) return;
        hubLocationShowLabels = value;
        hubLocationSymbolCache.clear();
        hubLabeledSymbolCache.clear();
        persistHubLocationPref("hub_loc_show_labels", value);
    }

    public void setHubLocationPinSizeDp(int pinSizeDp) {
        int next = clampHubLocPinSize(pinSizeDp);
        if (hubLocationPinSizeDp == next) return;
        hubLocationPinSizeDp = next;
        // Every bitmap and symbol built at the old size is invalidated.
        hubLocationPinBitmapCache.clear();
        hubLocationPhotoPinBitmapCache.clear();
        hubLocationSymbolCache.clear();
        hubLabeledSymbolCache.clear();
        SharedPreferences p = context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
        p.edit().putInt(pk("hub_loc_pin_size"), next).apply();
    }

    private void persistHubLocationPref(String key, boolean value) {
        SharedPreferences p = context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
        p.edit().putBoolean(pk(key), value).apply();
    }

    /**
     * A cache hit ignores the bitmap argument, so each distinct bitmap needs its own key.
     */
    private MarkerSymbol hubPinSymbol(String cacheKey, Bitmap bitmap) {
        if (bitmap == null) return null;
        MarkerSymbol cached = hubLocationSymbolCache.get(cacheKey);
        if (cached != null) return cached;
        MarkerSymbol symbol = new MarkerSymbol(
                new AndroidBitmap(bitmap),
                MarkerSymbol.HotspotPlace.BOTTOM_CENTER,
                true);
        hubLocationSymbolCache.put(cacheKey, symbol);
        return symbol;
    }

    /** Cache key for a labeled composite: pin key, label size and label text. */
    private static String hubLabelKey(String pinKey, String labelText, int percent) {
        // Example: pin key "p", percent 120 and text "Camp" give "p\n120\nCamp". A label size
        // change therefore produces new keys.
        return pinKey + "\n" + percent + "\n" + labelText;
    }

    /** Pin symbol with its label text composited above the pin. Falls back
     *  to the bare pin when drawing the label fails. */
    private MarkerSymbol hubLabeledSymbol(String pinKey, Bitmap pinBitmap, String labelText) {
        if (pinBitmap == null) return null;
        int percent = getHubLocationLabelSizePercent();
        String cacheKey = hubLabelKey(pinKey, labelText, percent);
        MarkerSymbol cached = hubLabeledSymbolCache.get(cacheKey);
        if (cached != null) return cached;
        Bitmap composite;
        try {
            Bitmap tag = createWaypointTooltipBitmap(labelText, 0xFF1B5E20, percent);
            // Example: at dpiScaled 2.0 the gap is 4 px. An 80x30 tag over a 64x76 pin gives an
            // 80x110 composite.
            int gap = Math.round(2 * dpiScaled);
            int w = Math.max(pinBitmap.getWidth(), tag.getWidth());
            composite = Bitmap.createBitmap(w, tag.getHeight() + gap + pinBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(composite);
            c.drawBitmap(tag, (w - tag.getWidth()) / 2f, 0, null);
            // The symbol's hotspot is the composite's bottom centre, right
            // under the pin tip.
            c.drawBitmap(pinBitmap, (w - pinBitmap.getWidth()) / 2f, tag.getHeight() + gap, null);
        } catch (Exception e) {
            // The fallback is not stored in the labeled cache, so the next call tries the label
            // again.
            Log.w("GpxMapLayers", "HUB location label failed, using bare pin: " + e.getMessage());
            return hubPinSymbol(pinKey, pinBitmap);
        }
        MarkerSymbol symbol = new MarkerSymbol(
                new AndroidBitmap(composite),
                MarkerSymbol.HotspotPlace.BOTTOM_CENTER,
                true);
        hubLabeledSymbolCache.put(cacheKey, symbol);
        return symbol;
    }

    private static int clampTrackNavMode(int mode) {
        // Modes 0 to 3 are kept; anything else becomes 0.
        return mode >= 0 && mode <= 3 ? mode : 0;
    }

    private static int clampTrackNavRouteLineMode(int mode) {
        // Only mode 1 is kept; every other value becomes 0.
        return mode == 1 ? 1 : 0;
    }

    /**
     * Alpha is kept and each colour channel is scaled and truncated. Factor should stay within
     * 0..1: above 1 a channel can pass 255 and spill into the next channel's bits. Example:
     * 0xFF8040C0 at 0.5 gives 0xFF402060.
     */
    private static int darkenColor(int argb, float factor) {
        int a = (argb >> 24) & 0xFF;
        int r = (int) (((argb >> 16) & 0xFF) * factor);
        int g = (int) (((argb >> 8)  & 0xFF) * factor);
        int b = (int) (( argb        & 0xFF) * factor);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static boolean debugForceHubLabels() {
        return false;
    }

    private static int debugShareMode() {
        return 0;
    }

    private static double slopeChunkMeters() {
        return 40.0;
    }

    private static int trackNavRouteCasingColor(int color) {
        // The stock navigation-route blue gets a fixed dark casing; any other colour is darkened to 35 %, fully opaque.
        if ((color & 0xFFFFFF) == 0x40C4FF) {
            return 0xFF0D3C61;
        }
        // The input alpha is ignored and the result is always opaque. Channels are truncated, not
        // rounded: 0xFF808080 gives 128 * 0.35 = 44.8, so 0x2C per channel and 0xFF2C2C2C.
        int r = (int) (((color >> 16) & 0xFF) * 0.35F);
        int g = (int) (((color >> 8)  & 0xFF) * 0.35F);
        int b = (int) (( color        & 0xFF) * 0.35F);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable, checked ones included, leaves this
        // method without being wrapped or declared by the caller. It never returns normally; the
        // RuntimeException return type only lets callers write "throw rethrow$(e)" so the compiler
        // sees the branch end.
        throw (T) thrown;
    }

    private static boolean isLightTrackColor(int color) {
        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        // Alpha is ignored. The weights sum to 1, so lum / 255 stays within 0..1. Pure green
        // (0x00FF00) scores 0.7152 and counts as light; pure red scores 0.2126 and counts as dark.
        double lum = 0.2126 * r + 0.7152 * g + 0.0722 * b;
        return lum / 255.0 > 0.5;
    }

    private static int lerpColor(int c0, int c1, float t) {
        int a0 = (c0 >> 24) & 0xFF, r0 = (c0 >> 16) & 0xFF, g0 = (c0 >> 8) & 0xFF, b0 = c0 & 0xFF;
        int a1 = (c1 >> 24) & 0xFF, r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        // The cast binds tighter than the shift and the shift tighter than the OR, so each channel
        // is truncated before it is placed. t should stay within 0..1; t = 0 returns c0 and t = 1
        // returns c1. Example: 0xFF000000 to 0xFFFFFFFF at t = 0.5 gives 127.5, truncated to 0x7F,
        // so 0xFF7F7F7F.
        return (int) (a0 + (a1 - a0) * t) << 24
                | (int) (r0 + (r1 - r0) * t) << 16
                | (int) (g0 + (g1 - g0) * t) << 8
                | (int) (b0 + (b1 - b0) * t);
    }

    /** One last-known-position pin of a GPX file, with its ridden coverage. */
    public static class LastPositionPin {
        public final double unriddenLat;
        public final double unriddenLon;
        public final double unriddenPct;
        public final String fileKey;
        public final String fileId;
        public final String fileName;
        public final double lat;
        public final double lon;
        public final long tsSec;
        public final double coveragePct;
        public final double coveredKm;
        public final double totalKm;

        public LastPositionPin(String fileKey, String fileId, String fileName, double lat, double lon,
                               long tsSec, double coveragePct, double coveredKm, double totalKm) {
            // No unridden start known.
            this(fileKey, fileId, fileName, lat, lon, tsSec, coveragePct, coveredKm, totalKm,
                    Double.NaN, Double.NaN, Double.NaN);
        }

        public LastPositionPin(String fileKey, String fileId, String fileName, double lat, double lon,
                               long tsSec, double coveragePct, double coveredKm, double totalKm,
                               double unriddenLat, double unriddenLon, double unriddenPct) {
            // All three NaN values together mean the pin has no unridden start; hasUnriddenStart
            // checks only latitude and longitude.
            this.unriddenLat = unriddenLat;
            this.unriddenLon = unriddenLon;
            this.unriddenPct = unriddenPct;
            this.fileKey = fileKey;
            this.fileId = fileId;
            this.fileName = fileName;
            this.lat = lat;
            this.lon = lon;
            this.tsSec = tsSec;
            this.coveragePct = coveragePct;
            this.coveredKm = coveredKm;
            this.totalKm = totalKm;
        }

        /** Coverage clamped to 0..100 and rounded; any non-zero coverage shows at least 1. */
        public int displayPct() {
            // A NaN coverage passes through min and max as NaN, and Math.round(NaN) is 0. The
            // check below is false for NaN, so NaN shows as 0. Example: 0.3 rounds to 0 but is
            // lifted to 1; 99.6 shows 100; 130 shows 100.
            int pct = (int) Math.round(Math.max(0.0, Math.min(100.0, coveragePct)));
            if (pct == 0 && coveragePct > 0.0) {
                return 1;
            }
            return pct;
        }

        public boolean hasUnriddenStart() {
            // NaN never compares equal to itself, so isNaN is the only reliable test for the "no
            // unridden start" marker. unriddenPct is not checked here.
            return !Double.isNaN(unriddenLat) && !Double.isNaN(unriddenLon);
        }

        /** The unridden start is only drawn when it lies more than 200 m from the pin. */
        public boolean drawsUnriddenStart() {
            // The && short-circuits, so the distance is never computed from NaN coordinates.
            return hasUnriddenStart() && GpxProgressTracker.haversine(lat, lon, unriddenLat, unriddenLon) > 200.0;
        }
    }

    /** A tappable event rider. */
    public static final class EventPin {
        public final String userId, name;
        /** null = no avatar. */
        public final String avatar;
        public final double lat, lon;
        public final int color;
        public final String badge;
        public final boolean finish; // true = finish pin
        public final int iconRes;    // 0 = no icon; otherwise an icon resource

        public EventPin(String userId, String name, String avatar,
                        double lat, double lon, int color, String badge) {
            // Public construction always yields a plain pin, with finish false and no icon.
            this(userId, name, avatar, lat, lon, color, badge, false, 0);
        }

        private EventPin(String userId, String name, String avatar,
                         double lat, double lon, int color, String badge, boolean finish, int iconRes) {
            this.userId = userId; this.name = name; this.avatar = avatar;
            this.lat = lat; this.lon = lon; this.color = color; this.badge = badge; this.finish = finish;
            this.iconRes = iconRes;
        }

        /** Finish pin without avatar. */
        public static EventPin finish(String userId, String name, double lat, double lon, int color, String badge) {
            // Finish pins always have a null avatar and iconRes 0.
            return new EventPin(userId, name, null, lat, lon, color, badge, true, 0);
        }

        /** Pin drawn with the given icon, without avatar. */
        public static EventPin place(String userId, String name, double lat, double lon,
                                     int iconRes, int color, String badge) {
            // Place pins always have a null avatar and are never finish pins.
            return new EventPin(userId, name, null, lat, lon, color, badge, false, iconRes);
        }
    }

    /** Near-view label set for the waypoints of one GPX file. */
    private final class WaypointLabelSet extends NearViewLabels {
        final String fileId;
        final int[] resIds;

        WaypointLabelSet(String fileId, ItemizedLayer layer, List<MarkerItem> items, List<MarkerSymbol> bareSymbols,
                         List<Integer> resIdList, List<String> nameList, List<Boolean> priorityList) {
            super(layer, items, bareSymbols, nameList, priorityList);
            this.fileId = fileId;
            this.resIds = new int[resIdList.size()];
            for (int i = 0; i < resIds.length; i++) {
                // Unboxing throws on a null entry. resIdList must match the item list in length
                // and order because index lookups share positions.
                resIds[i] = resIdList.get(i).intValue();
            }
        }

        @Override
        int labelSizePercent() {
            // This reads the outer field on every call, so a changed size is seen without
            // rebuilding the set.
            return GpxMapLayerManager.this.waypointLabelSizePercent;
        }

        @Override
        MarkerSymbol cachedLabel(int index) {
            return GpxMapLayerManager.this.peekLabeledSymbol(resIds[index], names[index]);
        }

        @Override
        MarkerSymbol buildLabel(int index) {
            return GpxMapLayerManager.this.getLabeledSymbolForWaypoint(resIds[index], names[index]);
        }
    }

    /** Markers whose labels are shown near the view; subclasses supply and cache the labeled symbols. */
    private abstract static class NearViewLabels {
        /**
         * Markers are keyed by reference, not by equals(), so two items at the same point with the
         * same data still stay separate entries. The wanted and labelled sets follow the same
         * rule.
         */
        final IdentityHashMap<MarkerItem, Integer> indexOf = new IdentityHashMap<>();
        int measuredAt = -1;
        final Set<MarkerItem> wanted = Collections.newSetFromMap(new IdentityHashMap<>());
        final Set<MarkerItem> labelled = Collections.newSetFromMap(new IdentityHashMap<>());
        final ItemizedLayer layer;
        final MarkerItem[] items;
        final MarkerSymbol[] bare;
        final String[] names;
        final boolean[] priority;
        final double[] xs;
        final double[] ys;
        final int[] tipW;
        final int[] tipH;

        NearViewLabels(ItemizedLayer layer, List<MarkerItem> itemList, List<MarkerSymbol> bareList,
                       List<String> nameList, List<Boolean> priorityList) {
            this.layer = layer;
            int size = itemList.size();
            // These arrays are index-aligned with itemList, so every list passed in must have the
            // same length and order. A null priorityList leaves every priority false; a null
            // element in it throws on unboxing.
            items = itemList.toArray(new MarkerItem[0]);
            bare = bareList.toArray(new MarkerSymbol[0]);
            names = nameList.toArray(new String[0]);
            priority = new boolean[size];
            xs = new double[size];
            ys = new double[size];
            tipW = new int[size];
            tipH = new int[size];
            for (int i = 0; i < size; i++) {
                GeoPoint point = itemList.get(i).getPoint();
                // Stored as mercator x/y so view tests can compare them directly with projected
                // map coordinates.
                xs[i] = MercatorProjection.longitudeToX(point.getLongitude());
                ys[i] = MercatorProjection.latitudeToY(point.getLatitude());
                indexOf.put(items[i], i);
                // Without a priority list every entry keeps the default false.
                if (priorityList != null) {
                    priority[i] = priorityList.get(i).booleanValue();
                }
            }
        }

        abstract MarkerSymbol buildLabel(int index);

        abstract MarkerSymbol cachedLabel(int index);

        abstract int labelSizePercent();
    }

    /** Near-view label set for hub locations. */
    private final class HubLabelSet extends NearViewLabels {
        final String[] pinKeys;
        final Bitmap[] pins;

        HubLabelSet(ItemizedLayer layer, List<HubLabelEntry> entries) {
            // Hub labels pass no priority list, so none of them is marked as priority.
            super(layer, GpxMapLayerManager.hubEntryItems(entries), GpxMapLayerManager.hubEntryBare(entries),
                    GpxMapLayerManager.hubEntryNames(entries), null);
            // pinKeys and pins follow the entry order, matching the arrays built by the
            // superclass.
            int size = entries.size();
            pinKeys = new String[size];
            pins = new Bitmap[size];
            for (int i = 0; i < size; i++) {
                HubLabelEntry entry = entries.get(i);
                pinKeys[i] = entry.pinKey;
                pins[i] = entry.pin;
            }
        }

        @Override
        int labelSizePercent() {
            return GpxMapLayerManager.this.getHubLocationLabelSizePercent();
        }

        @Override
        MarkerSymbol cachedLabel(int index) {
            // The key includes the current label size percent, so after a size change lookups miss
            // rather than return a label rendered at the old size.
            return GpxMapLayerManager.this.hubLabeledSymbolCache.get(GpxMapLayerManager.hubLabelKey(pinKeys[index],
                    names[index], GpxMapLayerManager.this.getHubLocationLabelSizePercent()));
        }

        @Override
        MarkerSymbol buildLabel(int index) {
            return GpxMapLayerManager.this.hubLabeledSymbol(pinKeys[index], pins[index], names[index]);
        }
    }

    private static final class DistancePinState {
        /**
         * Same sentinel: MIN_VALUE ensures the first bucket is always applied.
         */
        int appliedBucket = Integer.MIN_VALUE;
        final HashMap<Integer, List<MarkerInterface>> byBucket = new HashMap<>();
        final ItemizedLayer layer;
        final List<MarkerItem> pins;
        final double[] xs;
        final double[] ys;
        final int[] halfW;
        final int[] halfH;
        final int[] priority;

        DistancePinState(ItemizedLayer layer, List<MarkerItem> pins, int padPx) {
            this.layer = layer;
            this.pins = pins;
            int size = pins.size();
            xs = new double[size];
            ys = new double[size];
            halfW = new int[size];
            halfH = new int[size];
            priority = new int[size];
            for (int i = 0; i < size; i++) {
                MarkerItem item = pins.get(i);
                GeoPoint point = item.getPoint();
                xs[i] = MercatorProjection.longitudeToX(point.getLongitude());
                ys[i] = MercatorProjection.latitudeToY(point.getLatitude());
                MarkerSymbol marker = item.getMarker();
                int width;
                int height;
                // A missing or non-bitmap marker is treated as 1x1. 1 / 2 is 0 in integer
                // division, so its half-size is just padPx. Example: a 48x32 bitmap with padPx 4
                // gives halfW 28 and halfH 20.
                if (marker != null && marker.isBitmap()) {
                    width = marker.getBitmap().getWidth();
                    height = marker.getBitmap().getHeight();
                } else {
                    width = 1;
                    height = 1;
                }
                // The half extents include the padding on each side, so boxes built from them are
                // padPx wider than the bitmap on every edge.
                halfW[i] = width / 2 + padPx;
                halfH[i] = height / 2 + padPx;
                // Pins without an Integer uid get the lowest tier.
                Object uid = item.getUid();
                priority[i] = uid instanceof Integer ? GpxMapLayerManager.distancePinTier(((Integer) uid).intValue())
                        : 3;
            }
        }
    }
}
