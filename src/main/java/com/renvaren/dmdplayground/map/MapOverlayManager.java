/*
 * Keeps the movable info cards over the map panel up to date and decides where cards without a
 * saved spot go. rebuildCards creates one MapOverlayCard for each enabled id in overlayCardSpecs,
 * plus any camera cards, and stores them in cardsById. Location, trip, recording, GPX,
 * sensor-receiver, OBD, TPMS, fuel and barometer inputs then write text into whichever of those
 * cards exist; the bursty inputs are throttled through main-looper handlers. All placement goes
 * through schedulePlacement. It waits for pending layouts, then either plans default spots on a
 * PlacementGrid when the per-orientation planner flag is on, or stacks cards in a left column and
 * a bottom row, and arms a 1.5 s check that pins or replans the result. rebuildCards must run
 * after any change to the enabled set, hide-all or suppression, and release unhooks every
 * listener, the barometer and the sensor receiver.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.devices.fuel.FuelSimulator;
import com.renvaren.dmdplayground.devices.remote.bmw.BmwSensorReceiver;
import com.renvaren.dmdplayground.devices.remote.obd.ObdClient;
import com.renvaren.dmdplayground.devices.remote.obd.ObdDataHub;
import com.renvaren.dmdplayground.devices.remote.obd.ObdReading;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidDefinition;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidTable;
import com.renvaren.dmdplayground.devices.tpms.SensorReading;
import com.renvaren.dmdplayground.devices.tpms.TpmsHub;
import com.renvaren.dmdplayground.devices.tpms.TpmsManager;
import com.renvaren.dmdplayground.devices.tpms.TpmsSensorStore;
import com.renvaren.dmdplayground.devices.tpms.TpmsStore;
import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.map.gpx.GpxGuidance;
import com.renvaren.dmdplayground.map.views.AutoPoiCard;
import com.renvaren.dmdplayground.map.views.FlightStripView;
import com.renvaren.dmdplayground.map.views.MapOverlayCard;
import com.renvaren.dmdplayground.map.views.OverlaySelectionPanel;
import com.renvaren.dmdplayground.map.views.MapOverlayPrefs;
import com.renvaren.dmdplayground.map.views.MapOverlayView;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.recording.GpxRecordingManager;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

public class MapOverlayManager implements Lifecycle {
    /**
     * Each row pairs a card id with the name of its string resource. rebuildCards looks the name
     * up at runtime and falls back to the raw id when the resource is missing. Row order is also
     * the order in which cards are created and in which both placement routines walk them, so
     * reordering rows changes default layouts. The "progress" row is never built as a card; it
     * only sets the map renderer's flag.
     */
    public static final String[][] overlayCardSpecs = {{"progress", "map_overlay_progress"},
            {"trip_distance", "map_overlay_trip_distance"}, {"trip_total_time", "map_overlay_total_time"},
            {"trip_travel_time", "map_overlay_travel_time"}, {"trip_stop_time", "map_overlay_stop_time"},
            {"speed", "map_overlay_speed"}, {"avg_speed", "map_overlay_avg_speed"},
            {"avg_speed_total", "map_overlay_avg_speed_total"}, {"altitude", "map_overlay_altitude"},
            {"air_pressure", "map_overlay_air_pressure"}, {"heading", "map_overlay_heading"},
            {"heading_cardinal", "map_overlay_heading_cardinal"}, {"clock", "map_overlay_clock"},
            {"road_name", "map_overlay_road_name"}, {"dest_distance", "map_overlay_dest_distance"},
            {"dest_eta", "map_overlay_dest_eta"}, {"recorder", "map_overlay_recorder"},
            {"rec_distance", "map_overlay_rec_distance"}, {"rec_time", "map_overlay_rec_time"},
            {"media_player", "map_overlay_media_player"}, {"bmw_rpm", "map_overlay_bmw_rpm"},
            {"bmw_gear", "map_overlay_bmw_gear"}, {"bmw_coolant", "map_overlay_bmw_coolant"},
            {"bmw_ambient", "map_overlay_bmw_ambient"}, {"bmw_throttle", "map_overlay_bmw_throttle"},
            {"bmw_tpms", "map_overlay_bmw_tpms"}, {"dmd_tpms", "map_overlay_dmd_tpms"},
            {"fuel_simulator", "map_overlay_fuel_simulator"}, {"obd_sensors", "map_overlay_obd_sensors"}};
    /**
     * Cards whose value text is set to grow to fit in rebuildCards. computePlacements also
     * reserves 16 scaled px of extra width for each of them, so a longer value does not run into a
     * neighbour.
     */
    public static final Set<String> growToFitIds = new HashSet<>(Arrays.asList("trip_distance", "trip_total_time",
            "trip_travel_time", "trip_stop_time", "speed", "avg_speed", "avg_speed_total", "altitude", "heading",
            "heading_cardinal", "clock", "air_pressure", "dest_distance", "dest_eta", "rec_distance", "rec_time",
            "bmw_rpm", "bmw_gear", "bmw_coolant", "bmw_ambient", "bmw_throttle", "bmw_tpms", "fuel_simulator"));
    /**
     * Cards whose tap is routed to OverlayActions.onPrimaryTap; fuel_simulator is wired on its own
     * to onSecondaryTap.
     */
    public static final Set<String> tapActionIds = new HashSet<>(Arrays.asList("trip_distance", "trip_total_time",
            "trip_travel_time", "trip_stop_time", "avg_speed", "avg_speed_total"));
    /**
     * Overlay names treated as map buttons. computePlacements places those without a stored
     * position on the grid in this order when in portrait, and checkPlannerStable saves the
     * current spot of each one when it switches the planner on.
     */
    public static final List<String> buttonIds = Arrays.asList("hub_root_button", "hub_gpx_button",
            "hub_locations_button", "sat_view_button", "planner_button", "improve_map_button", "rider_report_button",
            "second_map_button", "ride_photo_button", "active_group_shortcut", "direct_lines_shortcut",
            "trip_share_shortcut", "live_event_shortcut");
    /**
     * The same thirteen names with the four shortcuts moved to the front; computePlacements uses
     * this order in landscape.
     */
    public static final List<String> sortedButtonIds = Arrays.asList("active_group_shortcut", "direct_lines_shortcut",
            "trip_share_shortcut", "live_event_shortcut", "hub_root_button", "hub_gpx_button", "hub_locations_button",
            "sat_view_button", "planner_button", "improve_map_button", "rider_report_button", "second_map_button",
            "ride_photo_button");
    /**
     * Indexed by headingSector, so the entries must stay clockwise from north in 45° steps,
     * matching the abbreviations in cardinalDirection.
     */
    public static final int[] headingLabelRes = {ResourceIds2.cardinal_n, ResourceIds2.cardinal_ne,
            ResourceIds2.cardinal_e, ResourceIds2.cardinal_se, ResourceIds2.cardinal_s, ResourceIds2.cardinal_sw,
            ResourceIds2.cardinal_w, ResourceIds2.cardinal_nw};
    /**
     * Strip view above the progress card; addChromeShapes reserves its height in portrait, and
     * planAutoPoi reads its top and may shift it down.
     */
    public View flightStripView;
    /**
     * Supplies whether the POI card is currently shown; while null, canAutoPlan is false and the
     * POI card is set inactive when hide-all or suppression is turned off.
     */
    public BooleanSupplier panelShownCheck;
    public FuelSimulator fuelSimulator;
    public FuelSimulator.FuelListener fuelListener;
    /**
     * Uptime at construction; followButtonPresent stops waiting for the follow button once 10 s
     * have passed since this.
     */
    public final long startUptime = SystemClock.uptimeMillis();
    public final Context context;
    public TpmsHub tpmsSource;
    public TpmsStore.StoreListener tpmsListener;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Redraws the TPMS card every 60 s even when no reading arrives, so a sensor whose last
     * reading passes the 15-minute limit turns into a dash. It re-posts itself until setTpmsSource
     * or release removes it.
     */
    public final Runnable tpmsRefreshTask = new Runnable() {
        @Override
        public void run() {
            updateTpmsCard();
            mainHandler.postDelayed(this, 60000L);
        }
    };
    /**
     * POI card planned by computePlacements and planAutoPoi; its change listener (see setPanel)
     * triggers a new placement.
     */
    public AutoPoiCard mapPanel;
    public MapOverlayView mapRenderer;
    /**
     * Newest receiver sample. It is volatile so a write from any thread is seen when bmwUpdateTask
     * reads it on the main looper.
     */
    public volatile BmwSensorReceiver.SensorData bmwData;
    public long bmwLastUpdate = 0L;
    public final Handler bmwHandler = new Handler(Looper.getMainLooper());
    public boolean bmwScheduled = false;
    /**
     * Clears the scheduled flag first so the next sample can queue another run. It stamps the run
     * time that onBmwData uses to keep runs at least 500 ms apart.
     */
    public final Runnable bmwUpdateTask = () -> {
        this.bmwScheduled = false;
        this.bmwLastUpdate = System.currentTimeMillis();
        BmwSensorReceiver.SensorData currentData = this.bmwData;
        if (currentData != null) {
            updateBmwCards(currentData);
        }
    };
    /**
     * Views registered through addChromeView; addChromeShapes reserves their rectangles while they
     * are visible, laid-out children of the panel.
     */
    public final List<View> chromeViews = new ArrayList<>();
    public final BmwSensorReceiver bmwClient = new BmwSensorReceiver();
    public final Handler placementHandler = new Handler(Looper.getMainLooper());
    /**
     * Height of each card at the moment placeUnpositionedCards put it. hasLayoutDrift compares
     * against these to spot cards that changed height after placement; the map is cleared at the
     * start of each such placement.
     */
    public final Map<MapOverlayCard, Integer> placedHeights = new HashMap<>();
    /**
     * Plan from the last planDefaultPlacements. checkPlacementsSettled recomputes it without
     * applying and compares; it is emptied once the plan has held, so later checks skip the
     * comparison.
     */
    public List<DefaultPlacement> pendingPlacements = Collections.emptyList();
    /**
     * Settle check posted 1.5 s after every placement; each placement removes the previous one
     * first, so only the latest is pending.
     */
    public final Runnable placementExpiry = () -> checkPlacementsSettled();
    /**
     * Throttle state for OBD redraws, shared by scheduleLayout and layoutRunner.
     */
    public boolean layoutQueued = false;
    public long lastLayoutTime = 0L;
    public ObdDataHub.ObdDataListener obdObserver;
    public TapAction tpmsTapAction;
    public SetupAction setupAction;
    public OverlayActions overlayActions;
    public boolean mapFullSize = false;
    /**
     * LinkedHashMap so camera cards are created and placed in the order they were first added;
     * keys are the card ids with the "camera_" prefix.
     */
    public final LinkedHashMap<String, CameraCard> cameraCards = new LinkedHashMap<>();
    /**
     * Camera state is kept apart from the cards so it survives a card being removed and rebuilt.
     * rebuildCards applies it to each new camera card, treating a missing entry as false and a
     * missing slot as -1 (no badge).
     */
    public final HashMap<String, Boolean> cameraEnabled = new HashMap<>();
    public final HashMap<String, Boolean> cameraSecondary = new HashMap<>();
    public final HashMap<String, Integer> cameraSlot = new HashMap<>();
    /**
     * Every built card keyed by id. A missing key means the card is not enabled, and each update
     * method then returns without doing anything.
     */
    public final Map<String, MapOverlayCard> cardsById = new HashMap<>();
    /**
     * Recording distance in metres and elapsed time in milliseconds, cached so updateRecordCards
     * can fill a card that rebuildCards creates later.
     */
    public float recordDistance = 0.0F;
    public long recordElapsed = 0L;
    public boolean recordIdle = true;
    public RecorderControls recorderControls;
    /**
     * Last active GPX distance and ETA; both stay at -1 until the first active state and are kept
     * unchanged while guidance is inactive.
     */
    public double destDistance = -1.0;
    public long destEta = -1L;
    public boolean destActive = false;
    public ObdClient obdSource;
    /**
     * Map controls that cards must avoid. maxTrackedBottom reads their spots, and
     * bringChromeToFront keeps them above the cards and applies overlayTranslation to them.
     */
    public final List<View> trackedViews = new ArrayList<>();
    /**
     * True while a schedulePlacement runnable sits in the panel's queue; further calls are dropped
     * until it runs.
     */
    public boolean layoutPending = false;
    /**
     * Fallback for the layout wait in schedulePlacement: if no global layout arrives within 500
     * ms, the wait ends anyway.
     */
    public final Runnable placementTask = () -> cancelPlacementWait();
    /**
     * First global layout after a wait ends the wait; cancelPlacementWait also removes this
     * listener, so it fires at most once per wait.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            cancelPlacementWait();
        }
    };
    public final Handler layoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Clears the queued flag and stamps the run time before redrawing, so scheduleLayout can queue
     * the next run 500 ms after this one.
     */
    public final Runnable layoutRunner = () -> {
        this.layoutQueued = false;
        this.lastLayoutTime = System.currentTimeMillis();
        updateObdCard();
    };
    /**
     * The FrameLayout that holds every card; all placement coordinates are in its space.
     */
    public final FrameLayout panel;
    /**
     * Panel size used by the last placement. The value -1 means none has run yet, which keeps
     * panelSizeListener and checkPlacementsSettled idle.
     */
    public int panelWidth = -1;
    public int panelHeight = -1;
    public long placementTime = 0L;
    /**
     * Reacts only within 1 s of the last placement. If the panel settles in that window at a
     * different non-zero size, placement reruns for the new size. Example: cards placed for
     * 1080×1800 and the panel becomes 1080×1650 300 ms later, so placement runs again; the same
     * change 2 s later is ignored here.
     */
    public final View.OnLayoutChangeListener panelSizeListener = (view, left, top, right, bottom, oldLeft, oldTop,
            oldRight, oldBottom) -> {
        if (this.panelWidth >= 0 && SystemClock.uptimeMillis() - this.placementTime <= 1000L) {
            int width = right - left;
            int height = bottom - top;
            if (width > 0 && height > 0 && (width != this.panelWidth || height != this.panelHeight)) {
                schedulePlacement();
            }
        }
    };
    /**
     * Layout wait state for schedulePlacement. layoutRetries counts consecutive waits and is reset
     * once placement proceeds, so at most three waits happen in a row.
     */
    public boolean waitingForLayout = false;
    public int layoutRetries = 0;
    /**
     * Column start and zoom-button visibility recorded at the last fallback placement;
     * checkPlannerStable compares them to tell whether anything around the cards has moved.
     */
    public int placementTop = -1;
    public boolean placementZoomShown = false;
    /**
     * Vertical translation shared by every tracked view, re-applied whenever tracked views change.
     */
    public int overlayTranslation = 0;
    public BarometerSensor pressureSensor;
    public MediaControls mediaControls;
    /**
     * Mirrors the hide-all-overlays setting, read at construction and in reloadCards. While it is
     * true, rebuildCards removes every card and planAutoPoi and canAutoPlan return nothing.
     */
    public boolean plannerEnabled = false;
    public boolean overlaysSuppressed = false;
    /**
     * Time the ETA text was last written; 0 forces the next updateDestination to write it at once.
     */
    public long destEtaTime = 0L;
    /**
     * Last recorder state name, applied again to a recorder card created later.
     */
    public String recorderState = "IDLE";
    /**
     * Reused by formatDuration on every call, so each result must be turned into a String before
     * the next call.
     */
    public final StringBuilder timeBuilder = new StringBuilder(10);
    /**
     * Cached clock formatter and its pattern; updateClock rebuilds them only when the 12/24-hour
     * choice changes.
     */
    public SimpleDateFormat timeFormat;
    public String timeFormatPattern;
    public final Date clockDate = new Date();
    /**
     * Actions of the sync card. They are read at tap time, so setCameraSync can swap them without
     * rebuilding the card.
     */
    public Runnable cameraSyncAction;
    public Runnable cameraSyncAltAction;
    public boolean cameraSyncUseAlt;

    /**
     * Reads the hide-all flag before the first rebuild so the initial cards already honour it. The
     * install check also runs before rebuildCards, because the placement it schedules reads the
     * fresh-install flag. The sensor receiver is then started on the application context and feeds
     * onBmwData.
     */
    public MapOverlayManager(Context context, FrameLayout panel) {
        this.context = context;
        this.panel = panel;
        this.plannerEnabled = OverlaySelectionPanel.isHideAllOverlays(context);
        if (panel != null) {
            panel.addOnLayoutChangeListener(this.panelSizeListener);
        }
        checkInstall();
        rebuildCards();
        this.bmwClient.setListener(data -> onBmwData(data));
        this.bmwClient.start(context.getApplicationContext());
    }

    /**
     * Returns the eight-point compass abbreviation for a bearing in degrees. Example: 100 gives
     * sector 2, which is "E".
     */
    public static String cardinalDirection(int i) {
        return new String[]{"N", "NE", "E", "SE", "S", "SW", "W", "NW"}[headingSector(i)];
    }

    /**
     * Same sector lookup as cardinalDirection but returns the localized label from
     * headingLabelRes.
     */
    public static String cardinalLabel(Context context, int i) {
        return context.getString(headingLabelRes[headingSector(i)]);
    }

    /**
     * Computes a view's on-panel rectangle at its scaled size. A saved position is used directly.
     * Otherwise the position is derived from FrameLayout gravity and margins using the unscaled
     * size, as the framework would lay the view out. Returns null when the size is still zero or
     * the params are not FrameLayout ones.
     */
    public static Rect cardBounds(View view, MapOverlay overlay, int parentW, int parentH) {
        int[] sz = scaledSize(view, overlay);
        if (sz[0] <= 0 || sz[1] <= 0) return null;

        PointF pos = MapOverlay.getSavedPosition(view);
        int left, top;

        if (pos != null) {
            left = Math.round(pos.x);
            top = Math.round(pos.y);
        } else {
            android.view.ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (!(lp instanceof FrameLayout.LayoutParams)) return null;

            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
            int g = flp.gravity;
            // -1 is FrameLayout's unset gravity and is treated as top|start, FrameLayout's own
            // default.
            if (g == -1) g = 8388659;

            // Horizontal gravity is resolved for layout direction, so start/end become left/right.
            // 5 is right, 1 is centre-horizontal, and anything else counts as left. Example:
            // parent 1000 wide, right margin 20, unscaled width 200 gives left 780.
            int hg = Gravity.getAbsoluteGravity(g, view.getLayoutDirection()) & 7;
            int vg = g & 0x70;

            if (hg == 5) {
                left = parentW - flp.rightMargin - sz[2];
            } else if (hg == 1) {
                left = (parentW - sz[2]) / 2 + flp.leftMargin - flp.rightMargin;
            } else {
                left = flp.leftMargin;
            }

            // Vertical gravity: 80 is bottom, 16 is centre-vertical, and anything else is top.
            if (vg == 80) {
                top = parentH - flp.bottomMargin - sz[3];
            } else if (vg == 16) {
                top = (parentH - sz[3]) / 2 + flp.topMargin - flp.bottomMargin;
            } else {
                top = flp.topMargin;
            }
        }

        return new Rect(left, top, left + sz[0], top + sz[1]);
    }

    /**
     * Maps "grade1" to "grade5", in any letter case, to fixed ARGB colours. Null or any other
     * value gets the theme colour from ThemeManager.
     */
    public static int gradeColor(String grade) {
        if (grade == null) return ThemeManager.resolveColorAlt(-1, -15392725);
        switch (grade.toLowerCase(Locale.ROOT)) {
            case "grade1":
                return -11751600;
            case "grade2":
                return -7617718;
            case "grade3":
                return -5317;
            case "grade4":
                return -26624;
            case "grade5":
                return -769226;
            default:
                return ThemeManager.resolveColorAlt(-1, -15392725);
        }
    }

    /**
     * Adding 22 centres each 45° sector on its direction, and the double modulo keeps negative
     * bearings in 0..359. Examples: 350 becomes 372 % 360 = 12, sector 0; -30 becomes -8 then 352,
     * sector 7; 23 becomes 45, sector 1.
     */
    public static int headingSector(int i) {
        return ((i + 22) % 360 + 360) % 360 / 45;
    }

    /**
     * Scales a panel height to the rider arrow's eyeline: i × (base tilt + 1) / 2, rounded. A tilt
     * of 0 gives half the height; a tilt of 0.5 on 1600 px gives round(1600 × 1.5 / 2) = 1200.
     */
    public static int translateOverlayInt(int i) {
        return Math.round(i * (MapFollowManager.getBaseTilt() + 1.0F) / 2.0F);
    }

    /**
     * Returns {scaledW, scaledH, rawW, rawH}. A fixed size in the layout params wins, then the
     * current size; if either is still zero the view is measured unspecified. The scale comes from
     * the overlay. Example: 200×80 at scale 1.5 gives {300, 120, 200, 80}.
     */
    public static int[] scaledSize(View view, MapOverlay overlay) {
        android.view.ViewGroup.LayoutParams lp = view.getLayoutParams();
        int w = (lp != null && lp.width > 0) ? lp.width : view.getWidth();
        int h = (lp != null && lp.height > 0) ? lp.height : view.getHeight();

        if (w <= 0 || h <= 0) {
            int unspec = View.MeasureSpec.makeMeasureSpec(0, 0);
            view.measure(unspec, unspec);
            w = view.getMeasuredWidth();
            h = view.getMeasuredHeight();
        }

        float scale = overlay.getScale();
        return new int[]{Math.round(w * scale), Math.round(h * scale), w, h};
    }

    /**
     * Searches downwards, then column by column to the right, for a spot that overlaps none of the occupied
     * rectangles ({x, y, width, height}).
     */
    public static int[] findFreeSlot(List<int[]> occupied, int x, int y, int width, int height, int panelWidth,
                                     int panelHeight, int gap, int margin, int bottomBand) {
        // Largest top and left at which the item still fits above the bottom band and inside the
        // right margin.
        int maxY = panelHeight - bottomBand - height;
        int maxX = panelWidth - margin - width;
        int attempts = 0;
        // Bounded at 2000 passes so a crowded panel cannot loop forever; each pass either returns
        // or moves the candidate.
        while (attempts++ < 2000) {
            boolean overlapped = false;
            for (int[] rect : occupied) {
                // Rectangles that share no columns with the candidate cannot overlap it.
                if (x >= rect[0] + rect[2] || x + width <= rect[0]) {
                    continue;
                }
                if (y < rect[1] + rect[3] && y + height > rect[1]) {
                    // Jump to just below the overlapping rectangle and rescan the whole list,
                    // since the new top may hit another rectangle.
                    y = rect[1] + rect[3];
                    overlapped = true;
                    break;
                }
            }
            if (!overlapped) {
                return new int[]{x, y};
            }
            // While the candidate still fits vertically, keep searching this column.
            if (y <= maxY) {
                continue;
            }
            // Column exhausted: step right by one item width plus the gap and restart at the top
            // margin. Once x is clamped to maxX, that column's top is returned without another
            // overlap test. Example: panel 1000, width 200, gap and margin 8 gives maxX 792; x
            // runs 8, 216, 424, 632, then 792 and returns.
            x = Math.min(maxX, x + width + gap);
            if (x < maxX) {
                y = margin;
                continue;
            }
            return new int[]{Math.min(x, maxX), Math.min(margin, maxY)};
        }
        return new int[]{Math.min(x, maxX), Math.min(y, maxY)};
    }

    /**
     * Two plans match when they have the same length and, item by item in order, the same label
     * with left and top within 2 scaled px; sizes are not compared.
     */
    public static boolean samePlacements(List<DefaultPlacement> list, List<DefaultPlacement> list2) {
        if (list.size() != list2.size()) return false;
        int t = DisplayUtils.getScaledPx(2);
        for (int i = 0; i < list.size(); i++) {
            PlacementGrid.PlacedItem a = list.get(i).placement;
            PlacementGrid.PlacedItem b = list2.get(i).placement;
            if (!a.label.equals(b.label)) return false;
            if (Math.abs(a.left - b.left) > t || Math.abs(a.top - b.top) > t) return false;
        }
        return true;
    }

    /**
     * Chooses a unit-aware formatter from the PID's base unit, so pressure, temperature, speed and
     * distance follow the rider's unit settings. rpm, percent and counts are rounded to whole
     * numbers. Everything else, volts included, gets one decimal with Locale.US, so the decimal
     * mark is a dot.
     */
    public static String formatObdValue(PidDefinition pidDefinition, float f) {
        String unit = pidDefinition.unit;
        if (unit == null) unit = "";
        UnitUtils unitUtils = UnitUtils.getInstance();
        if ("kPa".equals(unit)) return unitUtils.formatPressureValue(f);
        if ("°C".equals(unit)) return unitUtils.formatTemperatureValue(f);
        if ("km/h".equals(unit)) return unitUtils.formatSpeedValue(f);
        if ("km".equals(unit)) return unitUtils.formatDistanceNumber(f);
        if ("bar".equals(unit)) {
            return unitUtils.formatPressureScaled(f);
        }
        if ("rpm".equals(unit) || "%".equals(unit) || "count".equals(unit)) {
            return Integer.toString(Math.round(f));
        }
        if ("V".equals(unit)) return String.format(Locale.US, "%.1f", f);
        return String.format(Locale.US, "%.1f", f);
    }

    /**
     * Formats milliseconds as H:MM:SS, or M:SS under an hour; minutes are zero-padded only when
     * hours are shown. Example: 3 725 000 ms is 3725 s, that is 1 h, 2 min, 5 s, giving "1:02:05";
     * 65 000 ms gives "1:05". Sub-second remainders are truncated.
     */
    private String formatDuration(long j) {
        long j2 = j / 1000;
        long j3 = j2 / 3600;
        long j4 = (j2 % 3600) / 60;
        long j5 = j2 % 60;
        this.timeBuilder.setLength(0);
        if (j3 > 0) {
            this.timeBuilder.append(j3).append(':');
            if (j4 < 10) this.timeBuilder.append('0');
            this.timeBuilder.append(j4).append(':');
        } else {
            this.timeBuilder.append(j4).append(':');
        }
        if (j5 < 10) this.timeBuilder.append('0');
        this.timeBuilder.append(j5);
        return this.timeBuilder.toString();
    }

    /**
     * The exact values -1.0 and 5.1 are shown as "--" and "ERR" instead of a pressure; any other
     * value is formatted as a scaled pressure in the rider's unit.
     */
    private static String formatTpmsValue(float f) {
        if (f == -1.0f) return "--";
        if (f == 5.1f) return "ERR";
        return UnitUtils.getInstance().formatPressureScaled(f);
    }

    /**
     * 1 is Configuration.ORIENTATION_PORTRAIT; any other orientation counts as landscape here and
     * in orientationName.
     */
    private boolean isPortrait() {
        return this.context.getResources().getConfiguration().orientation == 1;
    }

    /**
     * Measures a card and, when applying, lays it out at its current left/top so its real size
     * matches the measure before its children are relaid. Returns the larger of laid-out and
     * measured size, falling back to 160×80 scaled px when both are zero, so placement always gets
     * a non-empty box.
     */
    public static int[] measureCard(MapOverlayCard card, int wSpec, int hSpec, boolean applyLayout) {
        card.measure(wSpec, hSpec);
        if (applyLayout) {
            card.layout(card.getLeft(), card.getTop(),
                    card.getLeft() + card.getMeasuredWidth(),
                    card.getTop() + card.getMeasuredHeight());
            card.relayoutAll();
        }
        int w = Math.max(card.getWidth(), card.getMeasuredWidth());
        int h = Math.max(card.getHeight(), card.getMeasuredHeight());
        int finalWidth = (w > 0) ? w : DisplayUtils.getScaledPx(160);
        int finalHeight = (h > 0) ? h : DisplayUtils.getScaledPx(80);
        return new int[]{finalWidth, finalHeight};
    }

    /**
     * NaN means no usable altitude and shows an em dash without a unit.
     */
    private void showAltitude(double altitudeMetres) {
        MapOverlayCard altCard = this.cardsById.get("altitude");
        if (altCard == null) {
            return;
        }
        if (Double.isNaN(altitudeMetres)) {
            altCard.setValueAndUnit("\u2014", null);
            return;
        }
        UnitUtils units = UnitUtils.getInstance();
        altCard.setValueAndUnit(units.formatAltitudeValue(altitudeMetres), units.getAltitudeUnit());
    }

    /**
     * Distance is rewritten on every call, but the ETA only every 30 s, or at once after
     * destEtaTime is reset to 0, so the estimate does not flicker. onGpxState resets the timer
     * when guidance switches on or off, and rebuildCards resets it for a new card.
     */
    public final void updateDestination() {
        MapOverlayCard distCard = this.cardsById.get("dest_distance");
        if (distCard != null) {
            if (this.destActive) {
                String[] parts = UnitUtils.formatDistanceParts(this.destDistance);
                distCard.setValueAndUnit(parts[0], parts[1]);
            } else {
                distCard.setValueAndUnit("\u2014", null);
            }
        }
        MapOverlayCard etaCard = this.cardsById.get("dest_eta");
        if (etaCard != null) {
            long now = System.currentTimeMillis();
            if (!this.destActive) {
                etaCard.setValueAndUnit("\u2014", null);
            } else if (this.destEtaTime == 0 || now - this.destEtaTime >= 30000) {
                this.destEtaTime = now;
                etaCard.setValueAndUnit(MapOverlayPrefs.formatEta(this.context, this.destEta), null);
            }
        }
    }

    public void refreshObd() {
        updateObdCard();
    }

    public final void updateFuelCard() {
        MapOverlayCard card = this.cardsById.get("fuel_simulator");
        if (card == null) {
            return;
        }
        // Without a simulator or a tank capacity there is no range to show, so the card keeps a
        // dash.
        if (this.fuelSimulator == null || !this.fuelSimulator.hasCapacity()) {
            card.setValueAndUnit("\u2014", "");
            return;
        }
        String[] parts = UnitUtils.formatDistanceOrMilesParts(this.fuelSimulator.getRemainingKm());
        card.setValueAndUnit(parts[0], parts[1]);
    }

    /**
     * Ignores null and duplicates, so the same view is reserved only once in addChromeShapes.
     */
    public void addChromeView(View view) {
        if (view == null || this.chromeViews.contains(view)) return;
        this.chromeViews.add(view);
    }

    /**
     * Builds one line per enabled PID: the short label, two spaces, the formatted value and the
     * display unit. PIDs unknown to PidTable are skipped. The unit is dropped when there is no
     * value, or when it equals the label ignoring case. Example: a PID labelled "rpm" reading 3200
     * shows "rpm  3200", not "rpm  3200 rpm".
     */
    public final void updateObdCard() {
        MapOverlayCard card = this.cardsById.get("obd_sensors");
        if (card == null) {
            return;
        }
        List<String> pids = ObdOverlayPids.getEnabledPids(this.context);
        if (pids.isEmpty()) {
            // The empty-state text is looked up by resource name, with an English fallback when
            // the resource does not exist.
            int resId = this.context.getResources().getIdentifier("map_overlay_obd_empty", "string", this.context.getPackageName());
            card.setValueMultiLine(resId != 0 ? this.context.getString(resId) : "Tap SETUP in placement mode to choose sensors");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pids.size(); i++) {
            String pid = pids.get(i);
            PidDefinition def = PidTable.findDefinitionByName(pid);
            if (def == null) {
                continue;
            }
            if (i > 0) {
                sb.append('\n');
            }
            String shortLabel = ObdOverlayPids.getLabel(pid);
            sb.append(shortLabel).append("  ");
            String valueText = "\u2014";
            if (this.obdSource != null) {
                ObdReading reading = this.obdSource.getCapabilityStore().getReading(pid);
                if (reading != null && reading.isValid()) {
                    valueText = formatObdValue(def, reading.value);
                }
            }
            sb.append(valueText);
            String unit = def.unit;
            if (unit != null && !unit.isEmpty() && !"\u2014".equals(valueText)) {
                UnitUtils units = UnitUtils.getInstance();
                // The PID's base unit is swapped for the label of the rider's chosen unit,
                // matching the conversion formatObdValue applied; other units are shown as given.
                String displayUnit = "kPa".equals(def.unit) ? units.getPressureUnitLabel() : "bar".equals(def.unit) ? units.getPressureUnitLabel() : "°C".equals(def.unit) ? units.getTemperatureSymbol() : "km/h".equals(def.unit) ? units.getSpeedUnitLabel() : "km".equals(def.unit) ? units.getDistanceUnit() : def.unit;
                if (!displayUnit.equalsIgnoreCase(shortLabel)) {
                    sb.append(' ').append(displayUnit);
                }
            }
        }
        card.setValueMultiLine(sb.toString());
    }

    /**
     * Registers a map control that cards must avoid and reschedules placement whenever its overlay
     * reports becoming visible. Repeated calls for the same view add nothing but still bring
     * chrome to front and reapply the translation.
     */
    public void addTrackedView(View view) {
        if (view != null && !this.trackedViews.contains(view)) {
            this.trackedViews.add(view);
            MapOverlay overlay = MapOverlay.getOverlay(view);
            if (overlay != null) {
                overlay.setOnVisibleListener(new Runnable() {
                    @Override
                    public void run() {
                        MapOverlayManager.this.schedulePlacement();
                    }
                });
            }
            schedulePlacement();
        }
        bringChromeToFront();
    }

    /**
     * recordDistance is in metres and is divided by 1000 before formatting; while the recorder is
     * idle both cards show a dash.
     */
    public final void updateRecordCards() {
        MapOverlayCard distCard = this.cardsById.get("rec_distance");
        if (distCard != null) {
            if (this.recordIdle) {
                distCard.setValueAndUnit("\u2014", null);
            } else {
                String[] parts = UnitUtils.formatDistanceParts(this.recordDistance / 1000.0d);
                distCard.setValueAndUnit(parts[0], parts[1]);
            }
        }
        MapOverlayCard timeCard = this.cardsById.get("rec_time");
        if (timeCard != null) {
            timeCard.setValueAndUnit(this.recordIdle ? "\u2014" : formatDuration(this.recordElapsed), null);
        }
    }

    /**
     * Wires the media card's two navigation callbacks to the current MediaControls. rebuildCards
     * does the same for a newly built card; this is for controls supplied after the card exists.
     */
    public void attachMediaControls() {
        MapOverlayCard card = cardsById.get("media_player");
        if (card == null || mediaControls == null) return;
        card.setNavigationMode(true, new MapOverlayCard.NavigationListener() {
            @Override
            public void onPrevious() {
                mediaControls.onPlay();
            }

            @Override
            public void onNext() {
                mediaControls.onMediaPause();
            }
        });
    }

    /**
     * One line per paired sensor: its label (or id when the label is blank), then the pressure if
     * the stored reading is at most 900 000 ms (15 min) old, else a dash. A warning sign is
     * prefixed to sensors the manager reports as alarming.
     */
    public final void updateTpmsCard() {
        MapOverlayCard card = this.cardsById.get("dmd_tpms");
        if (card == null) {
            return;
        }
        if (this.tpmsSource == null) {
            card.setValueMultiLine("\u2014");
            return;
        }
        List<TpmsSensorStore.PairedSensor> sensors = this.tpmsSource.getPairedDevices();
        if (sensors == null || sensors.isEmpty()) {
            // Resource looked up by name, with an English fallback.
            int resId = this.context.getResources().getIdentifier("tpms_no_sensors_paired", "string", this.context.getPackageName());
            card.setValueMultiLine(resId != 0 ? this.context.getString(resId) : "No sensors paired");
            return;
        }
        UnitUtils units = UnitUtils.getInstance();
        String pressureUnit = units.getPressureUnitLabel();
        StringBuilder sb = new StringBuilder();
        long now = System.currentTimeMillis();
        TpmsManager tpmsManager = this.tpmsSource.getManager();
        for (int i = 0; i < sensors.size(); i++) {
            TpmsSensorStore.PairedSensor sensor = sensors.get(i);
            if (i > 0) {
                sb.append('\n');
            }
            String label = (sensor.label == null || sensor.label.isEmpty()) ? sensor.id : sensor.label;
            SensorReading reading = this.tpmsSource.getStore().get(sensor.id);
            String valueText = "\u2014";
            if (reading != null && now - reading.timestamp <= 900000) {
                valueText = units.formatPressureScaled(reading.pressure) + " " + pressureUnit;
            }
            if (tpmsManager != null && tpmsManager.isAlarming(sensor.id)) {
                sb.append("\u26a0 ");
            }
            sb.append(label).append(": ").append(valueText);
        }
        card.setValueMultiLine(sb.toString());
    }

    /**
     * Wires the recorder card's five callbacks and shows the cached state. rebuildCards applies
     * the same mapping to a new card, so both must change together.
     */
    public void attachRecorderControls() {
        MapOverlayCard card = cardsById.get("recorder");
        if (card == null || recorderControls == null) return;
        card.setRecordingMode(true, new MapOverlayCard.RecordingControlListener() {
            @Override
            public void onAddWaypoint() {
                recorderControls.onStart();
            }

            @Override
            public void onStartRecording() {
                recorderControls.onStop();
            }

            @Override
            public void onResumeRecording() {
                recorderControls.onPause();
            }

            @Override
            public void onPauseRecording() {
                recorderControls.onResume();
            }

            @Override
            public void onStopRecording() {
                recorderControls.onReset();
            }
        });
        card.setRecordingStatus(recorderState);
    }

    /**
     * Clears every saved card, POI and renderer position, turns the planner flag on for this
     * orientation and profile, and schedules placement, so computePlacements lays everything out
     * from scratch.
     */
    public void autoArrange() {
        if (this.panel == null) {
            return;
        }
        for (MapOverlayCard card : cardsById.values()) {
            if (card != null) {
                card.resetPlacement();
            }
        }
        AutoPoiCard poiCard = this.mapPanel;
        if (poiCard != null) {
            poiCard.resetPosition();
        }
        MapOverlayView renderer = this.mapRenderer;
        if (renderer != null) {
            renderer.resetPosition();
        }
        getPreferences().edit().putBoolean(plannerPrefKey(), true).apply();
        Log.i("MapOverlayManager", "autoArrange: default layout for " + orientationName());
        schedulePlacement();
    }

    /**
     * Re-reads the hide-all flag, rebuilds, then asks each card to refresh. It iterates over a
     * copy of the cards; a failing card is logged and the rest still refresh.
     */
    public void reloadCards() {
        this.plannerEnabled = OverlaySelectionPanel.isHideAllOverlays(this.context);
        rebuildCards();
        for (MapOverlayCard card : new ArrayList<>(cardsById.values())) {
            if (card == null) continue;
            try {
                card.requestRefresh();
            } catch (Throwable throwable) {
                Log.w("MapOverlayMgr", "reload on " + card.getCardId() + " failed: " + throwable.getMessage());
            }
        }
    }

    /**
     * Automatic POI placement needs a POI card, a shown-check that currently says true, and
     * overlays that are neither hidden by hide-all nor suppressed.
     */
    public final boolean canAutoPlan() {
        return this.mapPanel != null && this.panelShownCheck != null && this.panelShownCheck.getAsBoolean() && !this.plannerEnabled && !this.overlaysSuppressed;
    }

    /**
     * Drops the camera registration, its cached state and its card; the prefix must match the one
     * used by addCamera and setCameraState.
     */
    public void removeCamera(String cameraId) {
        if (cameraId == null || cameraId.isEmpty()) return;
        String cardId = "camera_" + cameraId;
        cameraCards.remove(cardId);
        cameraEnabled.remove(cardId);
        cameraSecondary.remove(cardId);
        cameraSlot.remove(cardId);
        MapOverlayCard card = cardsById.remove(cardId);
        if (card != null) {
            panel.removeView(card);
        }
    }

    /** A card or map button switched on or off (the overlay settings): kept in the rider's choice, the cards rebuilt. */
    public void setOverlayEnabled(String overlayId, boolean enabled) {
        OverlaySelectionPanel.setOverlayEnabled(this.context, overlayId, enabled);
        rebuildCards();
    }

    /**
     * Persists the card as disabled and rebuilds, which removes it from the panel; a null id is
     * ignored.
     */
    public void hideOverlay(String overlayId) {
        if (overlayId == null) {
            return;
        }
        OverlaySelectionPanel.setOverlayEnabled(this.context, overlayId, false);
        rebuildCards();
    }

    /**
     * Starts the off-screen rescue with a fresh retry count.
     */
    public void requestRescue() {
        rescueOffScreenCards(0);
    }

    /**
     * Moves cards lying mostly outside the panel back into free space and leaves on-screen cards
     * alone. The work is posted so the panel has been laid out, and it is skipped while the panel
     * has no size or the map is in a transient state.
     */
    public final void rescueOffScreenCards(int attempt) {
        View view = this.panel;
        if (view == null) {
            return;
        }
        view.post(() -> {
            int width = this.panel.getWidth();
            int height = this.panel.getHeight();
            if (width <= 0 || height <= 0 || MapPreferenceUtils.isTransientState(this.context)) {
                return;
            }
            View parent = this.panel.getParent() instanceof View ? (View) this.panel.getParent() : null;
            // A panel more than 4 scaled px shorter than its parent is treated as still growing;
            // up to 8 posted retries are made, each one frame later.
            if (parent != null && parent.getHeight() > 0 && height < parent.getHeight() - DisplayUtils.getScaledPx(4)) {
                // The panel is still growing; retry a few times before giving up.
                if (attempt < 8) {
                    rescueOffScreenCards(attempt + 1);
                    return;
                }
                Log.w("MapOverlayManager",
                        "rescueOffScreenCards: panel never reached full size (" + height + " vs "
                        + parent.getHeight() + ") \u2014 skipped");
                return;
            }
            int gap = DisplayUtils.getScaledPx(8);
            int margin = DisplayUtils.getScaledPx(8);
            int bottomBand = DisplayUtils.getScaledPx(80);
            // Reserved block {x, y, w, h} in the top-left for the map controls: 192 scaled px
            // wide, with its height set below from maxTrackedBottom so it reaches at least 100
            // scaled px.
            int[] reserved = new int[4];
            reserved[0] = 0;
            reserved[1] = 0;
            int reservedWidth = reserved[2] = DisplayUtils.getScaledPx(192);
            int minTop = DisplayUtils.getScaledPx(100);
            int wSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
            int hSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
            // Rescued cards are searched for starting at this height, below the tracked controls
            // in the top-left.
            int top = maxTrackedBottom(minTop, height, reservedWidth);
            reserved[3] = top;
            List<int[]> occupied = new ArrayList<>();
            occupied.add(reserved);
            // First pass measures every card and marks those still on screen as occupied, so
            // rescued cards avoid them; unmeasurable cards count as 160×72 scaled px.
            for (MapOverlayCard card : cardsById.values()) {
                card.measure(wSpec, hSpec);
                int w = card.getMeasuredWidth();
                int h = card.getMeasuredHeight();
                if (w <= 0) {
                    w = DisplayUtils.getScaledPx(160);
                }
                if (h <= 0) {
                    h = DisplayUtils.getScaledPx(72);
                }
                int x = (int) card.getX();
                int y = (int) card.getY();
                if (!isOffScreen(x, y, w, h, width, height)) {
                    occupied.add(new int[]{x, y, w, h});
                }
            }
            int moved = 0;
            // Second pass reuses the first pass's measurements and moves each off-screen card.
            // Each moved card is added to the occupied list, so the next one does not land on it.
            for (MapOverlayCard card : cardsById.values()) {
                int w = card.getMeasuredWidth();
                int h = card.getMeasuredHeight();
                if (w <= 0) {
                    w = DisplayUtils.getScaledPx(160);
                }
                if (h <= 0) {
                    h = DisplayUtils.getScaledPx(72);
                }
                int x = (int) card.getX();
                int y = (int) card.getY();
                if (!isOffScreen(x, y, w, h, width, height)) {
                    continue;
                }
                int[] spot = findFreeSlot(occupied, margin, top, w, h, width, height, gap, margin, bottomBand);
                card.moveTo(spot[0], spot[1]);
                occupied.add(new int[]{spot[0], spot[1], w, h});
                moved++;
                Log.i("MapOverlayManager",
                        "rescueOffScreenCards: moved card from (" + x + "," + y + ") to (" + spot[0] + "," + spot[1]
                        + ") panel=" + width + "x" + height);
            }
            if (moved > 0) {
                Log.i("MapOverlayManager", "rescueOffScreenCards: relocated " + moved + " off-screen indicator(s)");
            }
        });
    }

    /**
     * Reserves grid space for map elements that are not cards: the progress card and, in portrait,
     * the full-width strip above it; registered chrome views; the rider arrow at its eyeline; in
     * landscape a second arrow at mid-height; the scale bar; and in portrait a bottom-left bar.
     * Cards planned afterwards avoid all of them.
     */
    public final void addChromeShapes(PlacementGrid grid, int panelWidth, int panelHeight, boolean portrait) {
        Rect progress = mapRenderer != null ? mapRenderer.getCardBounds(panelWidth, panelHeight) : null;
        if (progress != null) {
            grid.addItem(new PlacementGrid.PlacedItem("progress", PlacementGrid.ElementType.CHROME,
                    progress.left, progress.top, progress.width(), progress.height()));
            if (portrait && flightStripView != null) {
                flightStripView.measure(
                        View.MeasureSpec.makeMeasureSpec(panelWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(panelHeight, View.MeasureSpec.AT_MOST));
                // The strip is at least 58 scaled px tall and grows by any downward translation,
                // so cards clear it after it slides down.
                int height = Math.max(flightStripView.getMeasuredHeight(),
                        DisplayUtils.getScaledPx(58)) + Math.round(Math.max(0f, flightStripView.getTranslationY()));
                grid.addItem(new PlacementGrid.PlacedItem("flight_strip", PlacementGrid.ElementType.CHROME,
                        0, 0, panelWidth, height));
            }
        }
        for (View chrome : chromeViews) {
            if (chrome.getParent() != this.panel || chrome.getVisibility() != View.VISIBLE
                    || chrome.getWidth() <= 0 || chrome.getHeight() <= 0) {
                continue;
            }
            grid.addItem(new PlacementGrid.PlacedItem("chrome", PlacementGrid.ElementType.CHROME,
                    chrome.getLeft(), chrome.getTop(), chrome.getWidth(), chrome.getHeight()));
        }
        // The arrow box is 80×64 scaled px and starts 40 px above the eyeline height from
        // translateOverlayInt. Example: panel 1600 tall at tilt 0 puts the eyeline at 800, so the
        // box starts at 760.
        final int markerWidth = DisplayUtils.getScaledPx(80);
        final int eyelineH = translateOverlayInt(panelHeight);
        grid.addItem(new PlacementGrid.PlacedItem("rider_arrow", PlacementGrid.ElementType.CHROME,
                panelWidth / 2 - markerWidth / 2, eyelineH - DisplayUtils.getScaledPx(40),
                markerWidth, DisplayUtils.getScaledPx(64)));
        if (!portrait) {
            grid.addItem(new PlacementGrid.PlacedItem("rider_arrow_north_up", PlacementGrid.ElementType.CHROME,
                    panelWidth / 2 - markerWidth / 2, panelHeight / 2 - DisplayUtils.getScaledPx(40),
                    markerWidth, DisplayUtils.getScaledPx(64)));
        }
        // The scale bar is 150×34 scaled px on the bottom edge. It starts at 122 scaled px in
        // portrait; in landscape its left edge comes from ZoomButtonsOverlay.getEffectiveHeight.
        grid.addItem(new PlacementGrid.PlacedItem("scale_bar", PlacementGrid.ElementType.CHROME,
                portrait ? DisplayUtils.getScaledPx(122) : ZoomButtonsOverlay.getEffectiveHeight(context, 0),
                panelHeight - DisplayUtils.getScaledPx(34), DisplayUtils.getScaledPx(150), DisplayUtils.getScaledPx(34)));
        if (portrait) {
            grid.addItem(new PlacementGrid.PlacedItem("bottom_bar_disk", PlacementGrid.ElementType.CHROME,
                    0, panelHeight - DisplayUtils.getScaledPx(32), DisplayUtils.getScaledPx(112), DisplayUtils.getScaledPx(32)));
        }
    }

    /**
     * Every spec id except "progress", then the camera ids in insertion order; an id is listed
     * whether or not its card is built.
     */
    public final List<String> orderedCardIds() {
        List<String> ids = new ArrayList<>();
        for (String[] row : overlayCardSpecs) {
            if (!"progress".equals(row[0])) {
                ids.add(row[0]);
            }
        }
        ids.addAll(cameraCards.keySet());
        return ids;
    }

    /**
     * Ends a wait started by schedulePlacement, from either the global-layout callback or the 500
     * ms timeout; the flag check turns whichever arrives second into a no-op. The flag must be
     * cleared before schedulePlacement, which does nothing while waiting.
     */
    public final void cancelPlacementWait() {
        if (!this.waitingForLayout) return;
        this.waitingForLayout = false;
        this.placementHandler.removeCallbacks(this.placementTask);
        View view = this.panel;
        if (view != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
        }
        schedulePlacement();
    }

    /**
     * Finds where the left card column may start: the lowest bottom, plus an 8 px gap, of tracked
     * controls in the top third and of cards whose saved left edge is within 128 scaled px, but
     * never above 100 scaled px. Example at scale 1: a control at y 20, height 60 gives 88, so 100
     * wins; a card saved at x 8, y 150, height 70 pushes it to 228.
     */
    public final int maxCardBottom(int baseline, int wSpec, int hSpec) {
        int gap = DisplayUtils.getScaledPx(8);
        int maxLeft = DisplayUtils.getScaledPx(8) + DisplayUtils.getScaledPx(120);
        int bottom = maxTrackedBottom(DisplayUtils.getScaledPx(100), baseline, maxLeft);
        for (MapOverlayCard card : cardsById.values()) {
            if (card == null) continue;
            PointF pos = card.getPlacementPosition();
            if (pos == null || pos.x > maxLeft) continue;
            card.measure(wSpec, hSpec);
            int h = card.getMeasuredHeight() > 0 ? card.getMeasuredHeight() : card.getHeight();
            int bot = Math.round(pos.y) + h + gap;
            if (bot > bottom) bottom = bot;
        }
        return bottom;
    }

    /**
     * Zoom buttons are hidden on devices the license checker's device test flags, and when the
     * rider turned them off in preferences.
     */
    public final boolean zoomButtonsVisible() {
        boolean hidden = LicenseChecker.isMdt781Device();
        boolean hideZoom = this.context.getSharedPreferences("DMDPlayground", 0).getBoolean("map_hide_zoom_buttons", false);
        return !hidden && !hideZoom;
    }

    /**
     * Fallback used when the planner is off. Cards whose hasFixedWidth is false are stacked in a
     * left column below the top controls, the rest go in a row along the bottom, and the road-name
     * card is centred at the bottom edge. It also records the panel size, zoom state, column start
     * and card heights that checkPlannerStable compares, and arms the 1.5 s settle check.
     */
    public final void placeUnpositionedCards(int panelWidth, int panelHeight, int widthP, int heightP) {
        int margin = DisplayUtils.getScaledPx(8);
        int gap = DisplayUtils.getScaledPx(8);
        int bandH = DisplayUtils.getScaledPx(8);
        boolean showZoom = zoomButtonsVisible();
        int zoomWidth = showZoom ? DisplayUtils.getScaledPx(84) : 0;
        // With zoom buttons shown, the column must end 192 scaled px above the bottom so it stays
        // clear of them; without them it may run to the bottom edge.
        int colBottomLimit = panelHeight - (showZoom ? DisplayUtils.getScaledPx(122) : 0) - (showZoom ? DisplayUtils.getScaledPx(70) : 0);
        int camStep = DisplayUtils.getScaledPx(50);
        ArrayList<MapOverlayCard> sized = new ArrayList<>();
        MapOverlayCard chip = null;
        // The road-name card is kept apart as the chip because it is centred rather than stacked.
        for (int ci = 0; ci < overlayCardSpecs.length; ci++) {
            String cid = overlayCardSpecs[ci][0];
            if (!"progress".equals(cid)) {
                MapOverlayCard card = cardsById.get(cid);
                if (card != null && !card.hasFixedWidth()) {
                    if ("road_name".equals(cid)) {
                        chip = card;
                    } else {
                        sized.add(card);
                    }
                }
            }
        }
        for (String cid : cameraCards.keySet()) {
            MapOverlayCard card = cardsById.get(cid);
            if (card != null && !card.hasFixedWidth()) {
                sized.add(card);
            }
        }
        // With nothing to place, only the snapshot and the settle check are refreshed, so the next
        // stability test still has a baseline.
        if (sized.isEmpty() && chip == null) {
            this.panelWidth = panelWidth;
            this.panelHeight = panelHeight;
            this.placementTime = SystemClock.uptimeMillis();
            this.placementZoomShown = showZoom;
            this.placementTop = maxCardBottom(panelHeight, widthP, heightP);
            this.placedHeights.clear();
            this.placementHandler.removeCallbacks(this.placementExpiry);
            this.placementHandler.postDelayed(this.placementExpiry, 1500L);
            return;
        }
        this.panelWidth = panelWidth;
        this.panelHeight = panelHeight;
        this.placementTime = SystemClock.uptimeMillis();
        this.placementZoomShown = showZoom;
        this.placedHeights.clear();
        this.placementHandler.removeCallbacks(this.placementExpiry);
        this.placementHandler.postDelayed(this.placementExpiry, 1500L);
        boolean isPort = isPortrait();
        StringBuilder pinState = new StringBuilder();
        for (MapOverlayCard card : sized) {
            pinState.append(card.getCardId()).append("[otherOrientSaved=").append(card.hasSavedPositionFor(!isPort)).append("] ");
        }
        if (chip != null) {
            pinState.append("road_name[otherOrientSaved=").append(chip.hasSavedPositionFor(!isPort)).append("] ");
        }
        Log.i("MapOverlayManager", "placeUnpositionedCards: orient=" + (isPort ? "port" : "land") + " panel=" + panelWidth + "x" + panelHeight + " default-placing " + (sized.size() + (chip != null ? 1 : 0)) + " card(s): " + pinState);
        // Each card is measured and laid out in place first so the heights used for stacking are
        // real.
        for (MapOverlayCard card : sized) {
            card.measure(widthP, heightP);
            card.layout(card.getLeft(), card.getTop(), card.getLeft() + card.getMeasuredWidth(), card.getTop() + card.getMeasuredHeight());
            card.relayoutAll();
        }
        if (chip != null) {
            chip.measure(widthP, heightP);
            chip.layout(chip.getLeft(), chip.getTop(), chip.getLeft() + chip.getMeasuredWidth(), chip.getTop() + chip.getMeasuredHeight());
            chip.relayoutAll();
        }
        int colStart = maxCardBottom(panelHeight, widthP, heightP);
        this.placementTop = colStart;
        StringBuilder placed = new StringBuilder();
        int colY = colStart;
        int i;
        // Left column first, below the top-left controls.
        for (i = 0; i < sized.size(); i++) {
            MapOverlayCard card = sized.get(i);
            int h = Math.max(card.getHeight(), card.getMeasuredHeight());
            if (h <= 0) {
                h = DisplayUtils.getScaledPx(80);
            }
            // Cards with a setup action get 50 scaled px of extra room above them.
            int extra = card.hasSetupAction() ? camStep : 0;
            int colTop = colY + extra;
            // The first card that would pass the column limit ends the column; it and every later
            // card fall through to the bottom row.
            if (colTop + h > colBottomLimit) break;
            card.setDefaultAnchorAlignment(0);
            card.placeAt(margin, colTop);
            this.placedHeights.put(card, h);
            placed.append(card.getCardId()).append('@').append(margin).append(',').append(colTop).append('(').append(h).append(") ");
            colY += extra + h + gap;
        }
        // The bottom row must end at the right margin, or 8 px before the centred road-name chip
        // when there is one.
        int rightEdge = panelWidth - margin;
        if (chip != null) {
            int rw = Math.max(chip.getWidth(), chip.getMeasuredWidth());
            // Example: panel 1000 wide and chip 300 gives (1000 - 300) / 2 - 8 = 342, so row cards
            // stop at 342. An unmeasured chip counts as 200 wide.
            int safeX = (panelWidth - (rw <= 0 ? DisplayUtils.getScaledPx(200) : rw)) / 2 - gap;
            if (safeX < rightEdge) {
                rightEdge = safeX;
            }
        }
        // The row starts right of the zoom buttons when they are shown (84 scaled px plus the
        // gap), else at the margin.
        int botX = showZoom ? zoomWidth + gap : margin;
        int colEnd = colY - gap;
        // Remaining cards go in a row along the bottom edge.
        for (; i < sized.size(); i++) {
            MapOverlayCard card = sized.get(i);
            int w = Math.max(card.getWidth(), card.getMeasuredWidth());
            int h = Math.max(card.getHeight(), card.getMeasuredHeight());
            if (w <= 0) {
                w = DisplayUtils.getScaledPx(160);
            }
            if (h <= 0) {
                h = DisplayUtils.getScaledPx(80);
            }
            // Row cards sit on the bottom band but never above the column's last card plus a gap,
            // so the row cannot overlap the column.
            int rbTop = Math.max(panelHeight - bandH - h, colEnd + gap);
            // Cards that do not fit in the row keep whatever position they had.
            if (botX + w > rightEdge) break;
            card.setDefaultAnchorAlignment(0);
            card.placeAt(botX, rbTop);
            this.placedHeights.put(card, h);
            placed.append(card.getCardId()).append('@').append(botX).append(',').append(rbTop).append('(').append(h).append(") ");
            botX += w + gap;
        }
        if (placed.length() > 0) {
            Log.i("MapOverlayManager", "placeUnpositionedCards: placed " + placed + "(colStart=" + colStart + ", colLimit=" + colBottomLimit + ")");
        }
        if (chip != null) {
            int cw = Math.max(chip.getWidth(), chip.getMeasuredWidth());
            int ch = Math.max(chip.getHeight(), chip.getMeasuredHeight());
            if (cw <= 0) {
                cw = DisplayUtils.getScaledPx(200);
            }
            if (ch <= 0) {
                ch = DisplayUtils.getScaledPx(56);
            }
            // Centred horizontally but never closer than the margin to the left edge, and anchored
            // by alignment 1.
            int cx = Math.max(margin, (panelWidth - cw) / 2);
            chip.setDefaultAnchorAlignment(1);
            chip.placeAt(cx, panelHeight - bandH - ch);
            chip.bringToFront();
        }
    }

    /**
     * Lets every card leave its idle state and lets the renderer and POI card settle once
     * placement is complete.
     */
    public void onPlacementsReady() {
        for (MapOverlayCard card : cardsById.values()) {
            card.detachIdle();
        }
        if (mapRenderer != null) {
            mapRenderer.onLayoutSettledHook();
        }
        if (mapPanel != null) {
            mapPanel.resetCard();
        }
    }

    /**
     * Computes and applies the planner layout, keeps it for verification and arms a 1.5 s settle
     * check. An empty plan leaves the check cancelled, so nothing is verified.
     */
    public final void planDefaultPlacements(int panelWidth, int panelHeight, int widthP, int heightP) {
        List<DefaultPlacement> plan = computePlacements(panelWidth, panelHeight, widthP, heightP, true);
        this.pendingPlacements = plan;
        this.panelWidth = panelWidth;
        this.panelHeight = panelHeight;
        this.placementTime = SystemClock.uptimeMillis();
        this.placementHandler.removeCallbacks(this.placementExpiry);
        if (plan.isEmpty()) return;
        this.placementHandler.postDelayed(this.placementExpiry, 1500L);
        StringBuilder listing = new StringBuilder();
        for (DefaultPlacement entry : plan) {
            listing.append(entry.placement).append(' ');
        }
        Log.i("MapOverlayManager", "planDefaults: " + orientationName() + " panel=" + panelWidth + "x" + panelHeight + " placed " + listing.toString().trim());
    }

    /**
     * Placement waits until the follow button is among the panel's children so it can be planned
     * around; after 10 s of uptime it goes ahead without it.
     */
    public final boolean followButtonPresent() {
        for (int i = 0; i < this.panel.getChildCount(); i++) {
            MapOverlay overlay = MapOverlay.getOverlay(this.panel.getChildAt(i));
            if (overlay != null && "follow_button".equals(overlay.getOverlayName())) {
                return true;
            }
        }
        return SystemClock.uptimeMillis() - this.startUptime > 10000;
    }

    /**
     * Throttles OBD redraws to one per 500 ms. While a run is queued further calls are dropped,
     * and a new run waits out the rest of 500 ms since the last one. Example: last run 200 ms ago
     * gives a 300 ms delay.
     */
    public final void scheduleLayout() {
        if (this.layoutQueued) return;
        long currentTime = System.currentTimeMillis();
        long waitTime = currentTime - this.lastLayoutTime;
        long idealDelay = waitTime >= 500 ? 0L : 500 - waitTime;
        this.layoutQueued = true;
        this.layoutHandler.postDelayed(this.layoutRunner, idealDelay);
    }

    /**
     * Each change reported by the POI card reschedules placement so other cards can make room.
     */
    public void setPanel(AutoPoiCard panel) {
        this.mapPanel = panel;
        if (panel != null) {
            panel.setOnChangeListener(new Runnable() {
                @Override
                public void run() {
                    MapOverlayManager.this.schedulePlacement();
                }
            });
        }
    }

    public void setPanelShown(BooleanSupplier check) {
        this.panelShownCheck = check;
    }

    /**
     * Copies id and label of each registered camera in insertion order; the tap actions are not
     * included.
     */
    public List<CameraSnapshot> getCameraSnapshots() {
        ArrayList<CameraSnapshot> arrayList = new ArrayList<>();
        for (CameraCard cameraCard : cameraCards.values()) {
            arrayList.add(new CameraSnapshot(cameraCard.cardId, cameraCard.label));
        }
        return arrayList;
    }

    /**
     * State is stored even when no card exists, so rebuildCards can restore it later. The badge
     * shows the index only while recording and is -1 otherwise.
     */
    public void setCameraState(String cameraId, boolean isRecording, boolean isSecondary, int index) {
        if (cameraId == null || cameraId.isEmpty()) return;
        final String cardId = "camera_" + cameraId;
        cameraEnabled.put(cardId, isRecording);
        cameraSecondary.put(cardId, isSecondary);
        cameraSlot.put(cardId, isRecording ? index : -1);
        final MapOverlayCard card = cardsById.get(cardId);
        if (card != null) {
            card.setRecordState(isRecording, isSecondary);
            card.setBadgeCount(isRecording ? index : -1);
        }
    }

    public boolean isPlannerEnabled() {
        return this.plannerEnabled;
    }

    /**
     * The renderer anchors to the strip; setMapRenderer applies the same link when the renderer
     * arrives later.
     */
    public void setFlightStrip(View view) {
        this.flightStripView = view;
        if (this.mapRenderer != null && view != null) {
            this.mapRenderer.setAnchorView(view);
        }
    }

    /**
     * True when less than 16 scaled px of the box would remain inside the panel on any side.
     * Example at scale 1 on a 1000 wide panel: x -190 with width 200 leaves 10 px, so it is
     * off-screen; x 985 is past 984, so it is too.
     */
    public final boolean isOffScreen(int x, int y, int width, int height, int panelWidth, int panelHeight) {
        int edge = DisplayUtils.getScaledPx(16);
        return width + x < edge || x > panelWidth - edge || height + y < edge || y > panelHeight - edge;
    }

    /**
     * Moves the single shared listener from the old simulator to the new one and redraws at once;
     * passing null only detaches.
     */
    public void setFuelSimulator(FuelSimulator simulator) {
        FuelSimulator previous = this.fuelSimulator;
        if (previous != null && this.fuelListener != null) {
            previous.removeListener(this.fuelListener);
        }
        this.fuelSimulator = simulator;
        if (simulator != null) {
            if (this.fuelListener == null) {
                this.fuelListener = () -> updateFuelCard();
            }
            simulator.addListener(this.fuelListener);
            updateFuelCard();
        }
    }

    /**
     * Persists the hide-all flag and rebuilds, which removes every card. The POI card is made
     * inactive while hiding and otherwise follows the shown-check.
     */
    public void setPlannerEnabled(boolean enabled) {
        if (this.plannerEnabled == enabled) return;
        this.plannerEnabled = enabled;
        OverlaySelectionPanel.setHideAllOverlays(this.context, enabled);
        rebuildCards();
        AutoPoiCard panel = this.mapPanel;
        if (panel != null) {
            panel.setActive(enabled ? false : this.panelShownCheck != null && this.panelShownCheck.getAsBoolean());
        }
    }

    /**
     * Passes the flag to each card, the renderer and the POI card; placement is rescheduled only
     * on the change into full size.
     */
    public void setMapFullSize(boolean fullSize) {
        boolean wasOff = !this.mapFullSize;
        this.mapFullSize = fullSize;
        for (MapOverlayCard card : cardsById.values()) {
            card.setMapFullSize(fullSize);
        }
        if (fullSize && wasOff) schedulePlacement();
        if (this.mapRenderer != null) {
            this.mapRenderer.setActive2(fullSize);
            this.mapRenderer.updateState();
        }
        if (this.mapPanel != null) {
            this.mapPanel.setAvailable(fullSize);
        }
    }

    /**
     * Runs once per "map_overlays" file. It records a fresh install when first-install and
     * last-update times are equal, which turns the planner on in both orientations through
     * isPlannerOn. A failed package lookup counts as not fresh, and the checked flag is set either
     * way, so the lookup is never retried.
     */
    public final void checkInstall() {
        SharedPreferences prefs = getPreferences();
        if (prefs.getBoolean("overlay_planner_install_checked", false)) return;
        boolean fresh = false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            fresh = packageInfo.firstInstallTime == packageInfo.lastUpdateTime;
        } catch (Exception exception) {
            Log.w("MapOverlayManager", "notePlannerInstall: " + exception.getMessage());
        }
        prefs.edit().putBoolean("overlay_planner_install_checked", true).putBoolean("overlay_planner_fresh_install", fresh).apply();
    }

    /**
     * The value is applied at once and again whenever tracked views are brought to front.
     */
    public void setTranslation(int translationY) {
        this.overlayTranslation = translationY;
        applyOverlayTranslation();
    }

    /**
     * Pressure arrives in hPa and is converted to the rider's unit.
     */
    public final void updateAirPressure(float hPa) {
        MapOverlayCard card = this.cardsById.get("air_pressure");
        if (card == null) {
            return;
        }
        UnitUtils units = UnitUtils.getInstance();
        card.setValueAndUnit(units.formatAtmosphericPressure(hPa), units.getPressureUnitName());
    }

    public void setMediaControls(MediaControls controls) {
        this.mediaControls = controls;
    }

    /**
     * Keeps only the newest sample and redraws at most every 500 ms. A sample arriving while a run
     * is queued just replaces bmwData and is shown by that run.
     */
    public final void onBmwData(BmwSensorReceiver.SensorData data) {
        this.bmwData = data;
        if (this.bmwScheduled) {
            return;
        }
        long sinceUpdate = System.currentTimeMillis() - this.bmwLastUpdate;
        long delay = sinceUpdate >= 500 ? 0L : 500 - sinceUpdate;
        this.bmwScheduled = true;
        this.bmwHandler.postDelayed(this.bmwUpdateTask, delay);
    }

    /**
     * Same as setPlannerEnabled but not persisted; while suppressed only "progress" may stay, so
     * every card is removed.
     */
    public void setOverlaysSuppressed(boolean suppressed) {
        if (this.overlaysSuppressed == suppressed) return;
        this.overlaysSuppressed = suppressed;
        rebuildCards();
        AutoPoiCard card = this.mapPanel;
        if (card != null) {
            card.setActive(suppressed ? false : this.panelShownCheck != null && this.panelShownCheck.getAsBoolean());
        }
    }

    /**
     * Clears each card's saved spot and reschedules, so every card goes back to default placement.
     */
    public void resetPlacements() {
        for (MapOverlayCard card : cardsById.values()) {
            if (card != null) {
                card.clearSavedPosition();
            }
        }
        schedulePlacement();
    }

    /**
     * Moves the single observer from the old client to the new one. Every store event only queues
     * a throttled redraw through scheduleLayout. The card is redrawn at once either way, showing
     * dashes when no client is set.
     */
    public void setObdSource(ObdClient client) {
        if (this.obdSource != null && this.obdObserver != null) {
            this.obdSource.getCapabilityStore().removeListener(this.obdObserver);
        }
        this.obdSource = client;
        if (client != null) {
            if (this.obdObserver == null) {
                this.obdObserver = new ObdDataHub.ObdDataListener() {
                    @Override
                    public void onCleared() {
                        scheduleLayout();
                    }

                    @Override
                    public void onNamesChanged(Set set) {
                        scheduleLayout();
                    }

                    @Override
                    public void onReading(ObdReading obdReading) {
                        scheduleLayout();
                    }
                };
            }
            client.getCapabilityStore().addListener(this.obdObserver);
            updateObdCard();
            return;
        }
        updateObdCard();
    }

    /**
     * Stops the sensor receiver and barometer, removes the panel listeners and pending placement
     * callbacks, and detaches from the OBD, TPMS and fuel sources. Errors while removing listeners
     * are swallowed so the rest of the teardown still runs.
     */
    public void release() {
        this.bmwClient.stop(this.context.getApplicationContext());
        BarometerSensor sensor = this.pressureSensor;
        if (sensor != null) {
            sensor.stop();
        }
        View view = this.panel;
        if (view != null) {
            view.removeOnLayoutChangeListener(this.panelSizeListener);
            this.panel.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
        }
        this.placementHandler.removeCallbacks(this.placementTask);
        this.placementHandler.removeCallbacks(this.placementExpiry);
        ObdClient client = this.obdSource;
        if (client != null && this.obdObserver != null) {
            try {
                client.getCapabilityStore().removeListener(this.obdObserver);
            } catch (Exception ignored) {
            }
        }
        this.obdSource = null;
        this.obdObserver = null;
        TpmsHub hub = this.tpmsSource;
        if (hub != null && this.tpmsListener != null) {
            try {
                hub.getStore().removeListener(this.tpmsListener);
            } catch (Exception ignored) {
            }
        }
        this.tpmsSource = null;
        this.tpmsListener = null;
        this.mainHandler.removeCallbacks(this.tpmsRefreshTask);
        FuelSimulator simulator = this.fuelSimulator;
        if (simulator != null && this.fuelListener != null) {
            try {
                simulator.removeListener(this.fuelListener);
            } catch (Exception ignored) {
            }
        }
        this.fuelSimulator = null;
        this.fuelListener = null;
    }

    /**
     * Updates a card that already exists; rebuildCards wires a later card from the stored action.
     */
    public void setSetupAction(SetupAction action) {
        this.setupAction = action;
        MapOverlayCard card = this.cardsById.get("obd_sensors");
        if (card != null) {
            card.setSetupAction(action == null ? null : () -> action.onSetup());
        }
    }

    /**
     * Altitude goes through GpsAltitudeFilter. Speed and heading are written only when the fix
     * carries them, so a fix without them leaves the last values. The clock is refreshed on every
     * fix.
     */
    public void onLocation(Location location) {
        if (location == null) {
            return;
        }
        showAltitude(GpsAltitudeFilter.getInstance().getAltitude(location));
        MapOverlayCard speedCard = this.cardsById.get("speed");
        if (speedCard != null && location.hasSpeed()) {
            float speedKmh = SpeedUtils.locationSpeedKmh(location);
            UnitUtils units = UnitUtils.getInstance();
            speedCard.setValueAndUnit(units.formatSpeedValue(speedKmh), units.getSpeedUnitLabel());
        }
        MapOverlayCard headingCard = this.cardsById.get("heading");
        if (headingCard != null && location.hasBearing()) {
            int heading = Math.round(location.getBearing());
            String cardinal = cardinalDirection(heading);
            headingCard.setValueAndUnit(heading + "°", cardinal);
        }
        MapOverlayCard headingCardinal = this.cardsById.get("heading_cardinal");
        if (headingCardinal != null && location.hasBearing()) {
            headingCardinal.setValueAndUnit(cardinalLabel(this.context, Math.round(location.getBearing())), null);
        }
        updateClock();
    }

    /**
     * Links the strip if it arrived first; setFlightStrip covers the opposite order.
     */
    public void setMapRenderer(MapOverlayView renderer) {
        this.mapRenderer = renderer;
        if (renderer != null) {
            View strip = this.flightStripView;
            if (strip != null) {
                renderer.setAnchorView(strip);
            }
        }
    }

    /**
     * Any preference change just rebuilds; key and value are not used.
     */
    public void onPreferenceChanged(String key, boolean value) {
        rebuildCards();
    }

    public void setRecorderControls(RecorderControls controls) {
        this.recorderControls = controls;
    }

    /**
     * Resets every built card; camera state, placement and sources are untouched.
     */
    @Override
    public void reset() {
        for (MapOverlayCard card : cardsById.values()) {
            if (card == null) continue;
            card.reset();
        }
    }

    /**
     * Guidance counts as active only when the state is valid, not rebuilding and has a
     * non-negative distance. A change between active and inactive resets the ETA timer so the next
     * redraw shows the ETA at once. Inactive states keep the old numbers but show dashes.
     */
    public void onGpxState(GpxGuidance.GpxState gpxState) {
        boolean active = gpxState != null && gpxState.valid && !gpxState.rebuilding && gpxState.distance >= 0.0d;
        if (active != this.destActive) {
            this.destEtaTime = 0L;
        }
        this.destActive = active;
        if (active) {
            this.destDistance = gpxState.distance;
            this.destEta = gpxState.etaMillis;
        }
        updateDestination();
    }

    /**
     * Maintains a single "camera_sync_control" card. Its tap runnable reads the action fields at
     * tap time, so later calls swap actions without a rebuild; while recording, the alternate
     * action runs. Passing inactive removes the card and clears both actions.
     */
    public void setCameraSync(final boolean active, final boolean recording, final Runnable syncAction, final Runnable syncAltAction) {

        if (!active) {
            cameraCards.remove("camera_sync_control");
            cameraEnabled.remove("camera_sync_control");
            cameraSecondary.remove("camera_sync_control");
            cameraSyncAction = null;
            cameraSyncAltAction = null;
            MapOverlayCard card = cardsById.remove("camera_sync_control");
            if (card != null) {
                panel.removeView(card);
            }
            return;
        }

        cameraSyncAction = syncAction;
        cameraSyncAltAction = syncAltAction;
        cameraSyncUseAlt = recording;

        // Only a new control needs a rebuild; an existing card just gets its record state updated
        // below.
        if (!cameraCards.containsKey("camera_sync_control")) {
            cameraCards.put(
                    "camera_sync_control",
                    new CameraCard(
                            "camera_sync_control",
                            context.getString(ResourceIds2.map_cameras_sync),
                            () -> {
                                if (cameraSyncUseAlt) {
                                    if (cameraSyncAltAction != null) {
                                        cameraSyncAltAction.run();
                                    }
                                } else if (cameraSyncAction != null) {
                                    cameraSyncAction.run();
                                }
                            }
                    )
            );
            rebuildCards();
        }

        cameraEnabled.put("camera_sync_control", true);
        cameraSecondary.put("camera_sync_control", recording);

        MapOverlayCard card = cardsById.get("camera_sync_control");
        if (card != null) {
            card.setRecordState(true, recording);
        }
    }

    /**
     * Any state other than IDLE counts as active, so the recording cards show values while
     * recording or paused.
     */
    public void onRecordingState(GpxRecordingManager.RecordingStats stats) {
        if (stats == null) {
            return;
        }
        this.recordIdle = stats.state == GpxRecordingManager.RecordingState.IDLE;
        this.recordDistance = stats.distance;
        this.recordElapsed = stats.elapsedTime;
        updateRecordCards();
    }

    /**
     * Updates a card that already exists; a later card gets the stored action from rebuildCards.
     */
    public void setTpmsTapAction(TapAction action) {
        this.tpmsTapAction = action;
        MapOverlayCard card = this.cardsById.get("dmd_tpms");
        if (card != null) {
            card.setOnTapAction(action == null ? null : () -> action.onTap());
        }
    }

    /**
     * Distance arrives in metres and is divided by 1000 before formatting; the three times use
     * formatDuration, and the two averages use the rider's speed unit.
     */
    public void onTripStats(LocationProvider.TripState tripData) {
        if (tripData == null) {
            return;
        }
        UnitUtils units = UnitUtils.getInstance();
        MapOverlayCard tripDist = this.cardsById.get("trip_distance");
        if (tripDist != null) {
            String[] dParts = UnitUtils.formatDistanceParts(tripData.distance / 1000.0d);
            tripDist.setValueAndUnit(dParts[0], dParts[1]);
        }
        MapOverlayCard totalTimeCard = this.cardsById.get("trip_total_time");
        if (totalTimeCard != null) {
            totalTimeCard.setValueAndUnit(formatDuration(tripData.totalTime), null);
        }
        MapOverlayCard travelCard = this.cardsById.get("trip_travel_time");
        if (travelCard != null) {
            travelCard.setValueAndUnit(formatDuration(tripData.travelTime), null);
        }
        MapOverlayCard stopCard = this.cardsById.get("trip_stop_time");
        if (stopCard != null) {
            stopCard.setValueAndUnit(formatDuration(tripData.stoppedTime), null);
        }
        MapOverlayCard avgSpeedTravel = this.cardsById.get("avg_speed");
        if (avgSpeedTravel != null) {
            avgSpeedTravel.setValueAndUnit(units.formatSpeedValue(tripData.movingAvgSpeed), units.getSpeedUnitLabel());
        }
        MapOverlayCard avgSpeedTotal = this.cardsById.get("avg_speed_total");
        if (avgSpeedTotal != null) {
            avgSpeedTotal.setValueAndUnit(units.formatSpeedValue(tripData.avgSpeed), units.getSpeedUnitLabel());
        }
    }

    /**
     * Moves the single listener to the new hub, restarts the 60 s refresh for it and redraws at
     * once; a null hub stops the refresh and leaves the card unchanged.
     */
    public void setTpmsSource(TpmsHub hub) {
        if (this.tpmsSource != null && this.tpmsListener != null) {
            this.tpmsSource.getStore().removeListener(this.tpmsListener);
        }
        this.tpmsSource = hub;
        this.mainHandler.removeCallbacks(this.tpmsRefreshTask);
        if (hub != null) {
            if (this.tpmsListener == null) {
                this.tpmsListener = new TpmsStore.StoreListener() {
                    @Override
                    public void onClear() {
                        updateTpmsCard();
                    }

                    @Override
                    public void onReading(SensorReading reading) {
                        updateTpmsCard();
                    }
                };
            }
            hub.getStore().addListener(this.tpmsListener);
            updateTpmsCard();
            this.mainHandler.postDelayed(this.tpmsRefreshTask, 60000L);
        }
    }

    /**
     * Used in log lines and in plannerPrefKey, so its two values must stay fixed or stored planner
     * flags are lost.
     */
    public final String orientationName() {
        if (isPortrait()) {
            return "port";
        }
        return "land";
    }

    public void setOverlayActions(OverlayActions overlayActions2) {
        this.overlayActions = overlayActions2;
    }

    /**
     * Holds the install flags and the per-orientation planner flags.
     */
    public final SharedPreferences getPreferences() {
        return this.context.getSharedPreferences("map_overlays", 0);
    }

    /**
     * True when any card placed by placeUnpositionedCards is visible and laid out and now differs
     * in height by more than 2 scaled px from when it was placed.
     */
    public final boolean hasLayoutDrift() {
        int tolerance = DisplayUtils.getScaledPx(2);
        for (Map.Entry<MapOverlayCard, Integer> entry : placedHeights.entrySet()) {
            MapOverlayCard card = entry.getKey();
            if (card.getVisibility() == View.VISIBLE && card.getHeight() > 0
                    && Math.abs(card.getHeight() - entry.getValue()) > tolerance) {
                return true;
            }
        }
        return false;
    }

    public final void clearAirPressure() {
        MapOverlayCard card = this.cardsById.get("air_pressure");
        if (card != null) {
            card.setValueAndUnit("\u2014", null);
        }
    }

    /**
     * Walks up from the panel through its parent views; true if any of them still has a layout
     * requested, meaning sizes read now may be stale.
     */
    public final boolean layoutChildrenPending() {
        View view = this.panel;
        while (view != null) {
            if (view.isLayoutRequested()) {
                return true;
            }
            if (view.getParent() instanceof View) {
                view = (View) view.getParent();
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Raises minBottom to the bottom, plus 8 scaled px, of each visible laid-out tracked control
     * whose left is at most maxLeft and whose top is within the top third of panelHeight. A saved
     * position wins over the current one.
     */
    public final int maxTrackedBottom(int minBottom, int panelHeight, int maxLeft) {
        for (View view : trackedViews) {
            if (view != null && view.getVisibility() == View.VISIBLE && view.getHeight() > 0) {
                PointF pos = MapOverlay.getSavedPosition(view);
                float x = pos != null ? pos.x : view.getX();
                float y = pos != null ? pos.y : view.getY();
                if (x > maxLeft || y > panelHeight / 3.0F) {
                    continue;
                }
                int bottom = Math.round(y) + view.getHeight() + DisplayUtils.getScaledPx(8);
                if (bottom > minBottom) {
                    minBottom = bottom;
                }
            }
        }
        return minBottom;
    }

    /**
     * Runs 1.5 s after a placement and skips while another placement or layout wait is pending.
     * With the planner off, checkPlannerStable decides whether to turn it on. With it on, the plan
     * is recomputed without applying; a changed panel size or a spot moved by more than 2 px
     * reruns placement, otherwise each default spot is pinned and the plan is cleared.
     */
    public final void checkPlacementsSettled() {
        if (panel != null && panelWidth >= 0 && !MapPreferenceUtils.isTransientState(context) && !layoutPending && !waitingForLayout) {
            int width = panel.getWidth();
            int height = panel.getHeight();
            if (!isPlannerOn()) {
                checkPlannerStable(width, height);
                return;
            }
            if (!pendingPlacements.isEmpty()) {
                if (width == panelWidth && height == panelHeight) {
                    if (!samePlacements(computePlacements(width, height,
                            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST), false), pendingPlacements)) {
                        schedulePlacement();
                        return;
                    }
                    int pinned = 0;
                    for (DefaultPlacement placement : pendingPlacements) {
                        // Each supplier either saves the spot (savePlacedPosition) or reports
                        // whether the card is pinned; the count only feeds the log line.
                        if (placement.pinned.getAsBoolean()) {
                            pinned++;
                        }
                    }
                    pendingPlacements = Collections.emptyList();
                    if (pinned > 0) {
                        Log.i("MapOverlayManager", "pinned " + pinned + " default placement(s) at panel=" + panelWidth + "x" + panelHeight);
                    }
                } else {
                    schedulePlacement();
                }
            }
        }
    }

    /**
     * When the fallback layout is exactly as placed (same panel size, column start, zoom buttons
     * and card heights), the current button spots are saved and the planner flag is turned on for
     * this orientation. Either way placement reruns, and with the flag on it goes through
     * planDefaultPlacements.
     */
    public final void checkPlannerStable(int panelWidth, int panelHeight) {
        if (plannerEnabled || overlaysSuppressed) return;
        int baseSpec = View.MeasureSpec.makeMeasureSpec(panelWidth, View.MeasureSpec.AT_MOST);
        int vSpec = View.MeasureSpec.makeMeasureSpec(panelHeight, View.MeasureSpec.AT_MOST);
        if (panelWidth == this.panelWidth
                && panelHeight == this.panelHeight
                && maxCardBottom(panelHeight, baseSpec, vSpec) == placementTop
                && zoomButtonsVisible() == placementZoomShown
                && !hasLayoutDrift()) {
            // Nothing moved since the last default placement, so the rider's current layout is kept.
            int activated = 0;
            for (MapOverlayCard card : cardsById.values()) {
                if (card != null && card.isPinned()) {
                    activated++;
                }
            }
            for (int i = 0; i < this.panel.getChildCount(); i++) {
                MapOverlay overlay = MapOverlay.getOverlay(this.panel.getChildAt(i));
                if (overlay != null && buttonIds.contains(overlay.getOverlayName()) && overlay.savePlacedPosition()) {
                    activated++;
                }
            }
            getPreferences().edit().putBoolean(plannerPrefKey(), true).apply();
            Log.i("MapOverlayManager", "layout planner now on for " + orientationName() + " — kept " + activated + " spot(s) as the rider sees them (panel=" + panelWidth + "x" + panelHeight + ")");
            schedulePlacement();
            return;
        }
        schedulePlacement();
    }

    /**
     * The barometer runs only while an air_pressure card exists. It is created once and reused; a
     * failed start or an unavailable report shows a dash.
     */
    public final void syncPressureSensor() {
        boolean wanted = this.cardsById.containsKey("air_pressure");
        BarometerSensor barometerSensor = this.pressureSensor;
        if (wanted) {
            if (barometerSensor == null) {
                this.pressureSensor = new BarometerSensor(this.context, hPa -> updateAirPressure(hPa), available -> {
                    if (!available) {
                        clearAirPressure();
                    }
                });
            }
            if (!this.pressureSensor.start()) {
                clearAirPressure();
            }
            return;
        }
        if (barometerSensor != null) {
            barometerSensor.stop();
        }
    }

    /**
     * Places the POI card in the grid's POI slot, moves it there when applying, and adds it to the
     * plan so it is pinned once the layout settles.
     */
    public final void addAutoPoi(PlacementGrid grid, int[] size, boolean apply, List<DefaultPlacement> out) {
        PlacementGrid.PlacedItem poi = grid.placePoi("auto_poi", size[0], size[1]);
        if (apply) mapPanel.setSavedPosition(poi.left, poi.top);
        out.add(new DefaultPlacement(poi, mapPanel::savePlacedPosition));
    }

    /**
     * Rebuilds the formatter only when the 12/24-hour setting changes, and reuses one Date to
     * avoid allocating per fix.
     */
    public void updateClock() {
        MapOverlayCard clockCard = this.cardsById.get("clock");
        if (clockCard == null) {
            return;
        }
        UnitUtils units = UnitUtils.getInstance();
        String pattern = units.isUse24hTime() ? "HH:mm" : "h:mm a";
        if (this.timeFormat == null || !pattern.equals(this.timeFormatPattern)) {
            this.timeFormatPattern = pattern;
            this.timeFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        }
        this.clockDate.setTime(System.currentTimeMillis());
        clockCard.setValueAndUnit(this.timeFormat.format(this.clockDate), null);
    }

    /**
     * Single entry point for placement, with at most one pending run. The run returns if the panel
     * has no size, and in a transient state it only marks it. While layout is still requested it
     * waits for a global layout or 500 ms, at most three times in a row. Once the follow button
     * exists, or 10 s have passed, it runs the planner when on, else the column fallback.
     */
    public void schedulePlacement() {
        View view = this.panel;
        if (view != null && !this.layoutPending && !this.waitingForLayout) {
            // post returns false when the message cannot be queued, which leaves layoutPending
            // false so a later call can try again.
            this.layoutPending = view.post(() -> {
                this.layoutPending = false;
                int width = this.panel.getWidth();
                int height = this.panel.getHeight();
                if (width > 0 && height > 0) {
                    if (MapPreferenceUtils.isTransientState(this.context)) {
                        MapPreferenceUtils.markTransient();
                        return;
                    }
                    if (layoutChildrenPending()) {
                        int retries = this.layoutRetries;
                        if (retries < 3) {
                            this.layoutRetries = retries + 1;
                            this.waitingForLayout = true;
                            this.panel.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
                            this.placementHandler.postDelayed(this.placementTask, 500L);
                            return;
                        }
                    }
                    this.layoutRetries = 0;
                    if (followButtonPresent()) {
                        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
                        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
                        if (isPlannerOn()) {
                            planDefaultPlacements(width, height, widthSpec, heightSpec);
                            return;
                        }
                        placeUnpositionedCards(width, height, widthSpec, heightSpec);
                    }
                }
            });
        }
    }

    public void setMediaPlaying(boolean playing) {
        MapOverlayCard card = this.cardsById.get("media_player");
        if (card != null) {
            card.setPlaying(playing);
        }
    }

    /**
     * Builds a PlacementGrid of everything that stays put: stored or visible overlays, chrome,
     * pinned cards and the POI. It then places unpinned buttons, the road name, the POI in
     * portrait, the other unpinned cards and the POI in landscape, in that order, so earlier items
     * get first choice. With apply false nothing moves and the list only describes the plan; each
     * entry's supplier pins it later.
     */
    public final List<DefaultPlacement> computePlacements(int panelWidth, int panelHeight, int widthSpec, int heightSpec, boolean apply) {
        boolean portrait = isPortrait();
        int buttonGap = DisplayUtils.getScaledPx(8);
        List<PlacementGrid.PlacedItem> fixed = new ArrayList<>();
        List<View> buttonViews = new ArrayList<>();
        PlacementGrid.PlacedItem followItem = null;
        MapOverlay followOverlay = null;
        int maxButtonHeight = 0;

        for (int i = 0; i < this.panel.getChildCount(); i++) {
            View view = this.panel.getChildAt(i);
            MapOverlay ov = MapOverlay.getOverlay(view);
            if (ov == null) continue;
            String overlayName = ov.getOverlayName();
            boolean pinned = ov.isPositionStored();
            boolean isButton = buttonIds.contains(overlayName);

            // The tallest button, pinned or not, is given to the grid as reserved space.
            if (isButton) {
                maxButtonHeight = Math.max(maxButtonHeight, scaledSize(view, ov)[1]);
            }

            // Unpinned buttons are placed later in button order; hidden ones are skipped entirely.
            if (isButton && !pinned) {
                if (view.getVisibility() == View.VISIBLE) {
                    buttonViews.add(view);
                }
                continue;
            }

            // A hidden overlay still blocks its area when it has a stored position.
            if (!pinned && view.getVisibility() != View.VISIBLE) continue;
            Rect r = cardBounds(view, ov, panelWidth, panelHeight);
            if (r == null) continue;
            boolean isFollowButton = "follow_button".equals(overlayName);
            PlacementGrid.PlacedItem item = new PlacementGrid.PlacedItem(
                    overlayName,
                    (isButton || isFollowButton) ? PlacementGrid.ElementType.BUTTON : PlacementGrid.ElementType.CHROME,
                    r.left, r.top, r.width(), r.height());
            // The follow button is given to the grid constructor instead of being added as a fixed
            // item, so the grid can treat it separately.
            if (isFollowButton) {
                followItem = item;
                followOverlay = ov;
            } else {
                fixed.add(item);
            }
        }

        // Only portrait tries the full-width POI slot at the top; planAutoPoi may also move the
        // follow button.
        PlannedAnchors plan = portrait ? planAutoPoi(panelWidth, panelHeight, followItem, followOverlay, fixed, widthSpec, heightSpec, apply) : null;
        PlacementGrid.PlacedItem followPos = (plan != null && plan.follow != null) ? plan.follow : followItem;

        PlacementGrid grid = new PlacementGrid(panelWidth, panelHeight, portrait, buttonGap, buttonGap, followPos);
        grid.setReserved(maxButtonHeight);

        for (PlacementGrid.PlacedItem it : fixed) {
            grid.addItem(it);
        }
        addChromeShapes(grid, panelWidth, panelHeight, portrait);

        ArrayList<MapOverlayCard> deferred = new ArrayList<>();
        MapOverlayCard deferredRoad = null;
        for (String id : orderedCardIds()) {
            MapOverlayCard card = cardsById.get(id);
            if (card == null) continue;
            PointF pos = card.getPlacementPosition();
            // Cards without a saved spot are placed later; the road name is kept apart because it
            // is centred at the eyeline.
            if (pos == null) {
                if ("road_name".equals(id)) {
                    deferredRoad = card;
                } else {
                    deferred.add(card);
                }
                continue;
            }
            card.measure(widthSpec, heightSpec);
            int lw = card.getMeasuredWidth() > 0 ? card.getMeasuredWidth() : card.getWidth();
            int lh = card.getMeasuredHeight() > 0 ? card.getMeasuredHeight() : card.getHeight();
            grid.addItem(new PlacementGrid.PlacedItem(id, PlacementGrid.ElementType.CARD,
                    Math.round(pos.x), Math.round(pos.y), lw, lh));
        }

        int[] plannerSize = null;
        boolean placePoi = false;
        if (plan != null) {
            grid.addItem(plan.poi);
        } else if (canAutoPlan()) {
            boolean pinned = mapPanel.hasSavedPosition();
            // When applying, a wide-design card with no saved spot is reset before its alternate
            // position is computed.
            if (apply && !pinned && mapPanel.isUseWideDesign()) {
                mapPanel.resetPosition();
            }
            boolean movePoi = !pinned && mapPanel.isUseWideDesign();
            if (apply && !pinned && !movePoi) {
                mapPanel.placeSpot();
            }
            plannerSize = mapPanel.searchPoiSize(panelWidth, panelHeight);
            if (pinned) {
                PointF poi = mapPanel.getSavedPosition();
                grid.addItem(new PlacementGrid.PlacedItem("auto_poi", PlacementGrid.ElementType.POI,
                        Math.round(poi.x), Math.round(poi.y), plannerSize[0], plannerSize[1]));
            } else if (!movePoi) {
                placePoi = true;
            } else {
                int[] edit = mapPanel.computeAltPosition(panelHeight, plannerSize[1]);
                grid.addItem(new PlacementGrid.PlacedItem("auto_poi", PlacementGrid.ElementType.POI,
                        edit[0], edit[1], plannerSize[0], plannerSize[1]));
            }
        }

        List<DefaultPlacement> out = new ArrayList<>();
        // The grid contents are logged only when something is about to be placed.
        if (apply && (!buttonViews.isEmpty() || deferredRoad != null || placePoi || !deferred.isEmpty())) {
            StringBuilder check = new StringBuilder();
            for (PlacementGrid.PlacedItem it : grid.getItems()) {
                check.append(it).append(' ');
            }
            Log.i("MapOverlayManager", "planDefaults: around " + check.toString().trim());
        }
        if (plan != null) {
            PlacementGrid.PlacedItem poi = plan.poi;
            if (apply) {
                mapPanel.setSavedPosition(poi.left, poi.top);
            }
            out.add(new DefaultPlacement(poi, mapPanel::savePlacedPosition));
            PlacementGrid.PlacedItem follow = plan.follow;
            if (follow != null) {
                MapOverlay followView = plan.followView;
                if (followView != null) {
                    if (apply) {
                        followView.placeAtOrientation(follow.left, follow.top);
                    }
                    out.add(new DefaultPlacement(plan.follow, plan.followView::savePlacedPosition));
                }
            }
        }

        List<String> btnOrder = portrait ? buttonIds : sortedButtonIds;
        // Buttons are sorted by the orientation's id list; every view in buttonViews has an
        // overlay, since only such views were added.
        Collections.sort(buttonViews, (a, b) -> Integer.compare(
                btnOrder.indexOf(MapOverlay.getOverlay(a).getOverlayName()),
                btnOrder.indexOf(MapOverlay.getOverlay(b).getOverlayName())));

        for (View button : buttonViews) {
            MapOverlay ov = MapOverlay.getOverlay(button);
            int[] sz = scaledSize(button, ov);
            if (sz[0] <= 0 || sz[1] <= 0) continue;
            final PlacementGrid.PlacedItem placed = grid.placeButton(ov.getOverlayName(), sz[0], sz[1]);
            if (apply) ov.placeAtOrientation(placed.left, placed.top);
            out.add(new DefaultPlacement(placed, () -> ov.savePlacedPosition()));
        }

        if (deferredRoad != null) {
            int[] sz = measureCard(deferredRoad, widthSpec, heightSpec, apply);
            // The road name gets a slot at least half the panel wide, capped at 240 scaled px, 40
            // px above the eyeline, and the card is centred in it. Example: panel 1000 at scale 2
            // reserves min(500, 480) = 480, and a 300 px card sits 90 px into the slot.
            int preferred = Math.min(panelWidth / 2, DisplayUtils.getScaledPx(240));
            PlacementGrid.PlacedItem placed = grid.placeCentered("road_name",
                    Math.max(sz[0], preferred), sz[1], translateOverlayInt(panelHeight) - DisplayUtils.getScaledPx(40));
            if (apply) {
                deferredRoad.setDefaultAnchorAlignment(1);
                deferredRoad.placeAt(placed.left + (placed.itemWidth - sz[0]) / 2f, placed.top);
                deferredRoad.bringToFront();
            }
            final MapOverlayCard roadCard = deferredRoad;
            out.add(new DefaultPlacement(placed, () -> roadCard.isPinned()));
        }
        if (placePoi && portrait) {
            addAutoPoi(grid, plannerSize, apply, out);
        }

        final int camStep = DisplayUtils.getScaledPx(50);
        for (MapOverlayCard card : deferred) {
            int[] sz = measureCard(card, widthSpec, heightSpec, apply);
            // Grow-to-fit cards reserve 16 scaled px more width, and cards with a setup action 50
            // px more height. The card is placed below that extra height, so the room is kept
            // above it.
            int lift = growToFitIds.contains(card.getCardId()) ? DisplayUtils.getScaledPx(16) : 0;
            int slack = card.hasSetupAction() ? camStep : 0;
            PlacementGrid.PlacedItem placed = grid.placeCard(card.getCardId(), sz[0] + lift, sz[1] + slack);
            if (apply) {
                // A card flush with the right edge in the right half is anchored right, so a wider
                // value grows leftwards; its x is then the slot's right edge minus its width.
                final boolean right = placed.right() >= panelWidth - buttonGap - 1 && placed.left > panelWidth / 2;
                card.setDefaultAnchorAlignment(right ? 2 : 0);
                card.placeAt(right ? (float) (placed.right() - sz[0]) : placed.left, placed.top + slack);
            }
            out.add(new DefaultPlacement(placed, () -> card.isPinned()));
        }
        if (placePoi && !portrait) {
            addAutoPoi(grid, plannerSize, apply, out);
        }
        return out;
    }

    public void setMediaInfo(String title, String artist, boolean playing) {
        MapOverlayCard card = this.cardsById.get("media_player");
        if (card != null) {
            card.setTrackInfo(title, artist, playing);
        }
    }

    /**
     * Portrait only: tries to put the POI card full-width along the top with 12 scaled px padding.
     * It gives up if the card would reach half the panel height, overlaps a fixed item or pinned
     * card, or clashes with the follow button, a pinned progress card or a set strip offset. When
     * applying, the renderer and strip are pushed below it.
     */
    public final PlannedAnchors planAutoPoi(int panelWidth, int panelHeight,
                                            PlacementGrid.PlacedItem anchorA, MapOverlay persistent,
                                            List<PlacementGrid.PlacedItem> fixed, int widthSpec, int heightSpec,
                                            boolean apply) {
        if (!canAutoPlan()) {
            return null;
        }
        // A POI card with a saved spot, or one that is refreshing, is left to the other branch of
        // computePlacements.
        if (mapPanel.hasSavedPosition() || mapPanel.isRefreshing()) {
            return null;
        }
        int pad = DisplayUtils.getScaledPx(12);
        int width = panelWidth - pad * 2;
        int height = AutoPoiCard.getBaseSize();
        if (width <= 0) return null;
        int bottom = pad + height;
        // Example at scale 1: base height 200 gives bottom 212, so the slot is used only on panels
        // taller than 424.
        if (bottom >= panelHeight / 2) return null;
        // Shift applied to the renderer: 6 scaled px below the POI card's bottom.
        int shift = DisplayUtils.getScaledPx(6) + bottom;
        Rect slot = new Rect(pad, pad, pad + width, bottom);
        List<Rect> occupied = new ArrayList<>();
        for (PlacementGrid.PlacedItem it : fixed) {
            occupied.add(new Rect(it.left, it.top, it.right(), it.bottom()));
        }
        for (String id : orderedCardIds()) {
            MapOverlayCard card = cardsById.get(id);
            if (card == null) continue;
            PointF pos = card.getPlacementPosition();
            if (pos == null) continue;
            card.measure(widthSpec, heightSpec);
            int lw = Math.max(card.getMeasuredWidth(), card.getWidth());
            int lh = Math.max(card.getMeasuredHeight(), card.getHeight());
            int x = Math.round(pos.x);
            int y = Math.round(pos.y);
            occupied.add(new Rect(x, y, x + lw, y + lh));
        }
        for (Rect r : occupied) {
            if (Rect.intersects(slot, r)) return null;
        }
        // On a fresh install, a follow button without a stored spot is moved 88 px plus the shift
        // down, at its default margin. If that spot leaves the panel or overlaps anything, the
        // move is dropped.
        boolean followStored = persistent != null && persistent.isPositionStored();
        PlacementGrid.PlacedItem follow = null;
        if (getPreferences().getBoolean("overlay_planner_fresh_install", false)
                && anchorA != null && persistent != null && !followStored) {
            follow = new PlacementGrid.PlacedItem("follow_button", PlacementGrid.ElementType.BUTTON,
                    CompassFollowButton.getDefaultMargin(), DisplayUtils.getScaledPx(88) + shift,
                    anchorA.itemWidth, anchorA.itemHeight);
            Rect placed = new Rect(follow.left, follow.top, follow.right(), follow.bottom());
            boolean ok = follow.bottom() <= panelHeight;
            for (Rect r : occupied) {
                if (Rect.intersects(placed, r)) ok = false;
            }
            if (!ok) follow = null;
        }
        // A follow button that stays where it is must start below the POI slot, or the slot cannot
        // be used.
        if (anchorA != null && follow == null && anchorA.top < bottom) return null;
        boolean progressPinned = mapRenderer != null && mapRenderer.hasSavedPosition();
        if (progressPinned) {
            Rect progress = mapRenderer.getCardBounds(panelWidth, panelHeight);
            if (progress != null && progress.top < bottom) return null;
        }
        int stripTop = flightStripView != null ? flightStripView.getTop() : 0;
        boolean stripOffsetSet = FlightStripView.isPortOffsetSet(this.context);
        if (stripOffsetSet && stripTop + FlightStripView.getPortOffsetY(this.context) + FlightStripView.getBaseSize() < bottom) {
            return null;
        }
        AutoPoiCard poiCard = mapPanel;
        if (apply) {
            poiCard.setSlotWidth(width);
            MapOverlayView renderer = mapRenderer;
            if (renderer != null && !progressPinned) {
                renderer.savePortShift(shift);
            }
            if (!stripOffsetSet) {
                // Sets the strip offset so the strip's bottom lands 3 scaled px below the POI
                // card.
                FlightStripView.setPortOffsetY(this.context, flightStripView, (bottom + DisplayUtils.getScaledPx(3)) - FlightStripView.getBaseSize() - stripTop);
            }
        } else if (!poiCard.canShowCard()) {
            return null;
        }

        PlacementGrid.PlacedItem poi = new PlacementGrid.PlacedItem("auto_poi", PlacementGrid.ElementType.POI,
                pad, pad, width, height);
        return new PlannedAnchors(poi, follow, follow != null ? persistent : null);
    }

    public void setRecorderState(String stateName) {
        this.recorderState = stateName;
        MapOverlayCard card = this.cardsById.get("recorder");
        if (card != null) {
            card.setRecordingStatus(stateName);
        }
    }

    /**
     * The planner is on for every orientation after a fresh install, otherwise per orientation and
     * profile.
     */
    public final boolean isPlannerOn() {
        SharedPreferences prefs = getPreferences();
        return prefs.getBoolean("overlay_planner_fresh_install", false) || prefs.getBoolean(plannerPrefKey(), false);
    }

    /**
     * A null or empty road name shows an em dash; the colour comes from gradeColor.
     */
    public void setRoadName(String roadName, String route, String gradeColor) {
        MapOverlayCard card = this.cardsById.get("road_name");
        if (card == null) {
            return;
        }
        int color = gradeColor(gradeColor);
        card.setRoadText((roadName == null || roadName.isEmpty()) ? "—" : roadName, route, color);
    }

    /**
     * The key depends on orientation and is scoped to the active profile, so each profile and
     * orientation keeps its own planner state.
     */
    public final String plannerPrefKey() {
        return ProfileManager.getInstance(this.context).scopedActiveKey("overlay_planner_" + orientationName() + "_v2");
    }

    public void onUpdate(LocationProvider.TripState tripData, Location location) {
        if (tripData != null) {
            onTripStats(tripData);
        }
        if (location != null) {
            onLocation(location);
        }
    }

    /**
     * Keeps tracked controls above any card added after them, then reapplies the shared
     * translation.
     */
    public final void bringChromeToFront() {
        for (View view : this.trackedViews) {
            if (view != null && view.getParent() == this.panel) {
                view.bringToFront();
            }
        }
        applyOverlayTranslation();
    }

    /**
     * Only views whose translation differs are touched, avoiding redundant invalidations.
     */
    public void applyOverlayTranslation() {
        Iterator<View> it = this.trackedViews.iterator();
        while (it.hasNext()) {
            View view = it.next();
            if (view != null && view.getTranslationY() != this.overlayTranslation) {
                view.setTranslationY(this.overlayTranslation);
            }
        }
    }

    /**
     * A new id triggers a rebuild. For a known id the entry is replaced and the existing card's
     * tap is rewired to look the entry up at tap time; the label is pushed only when it changed. A
     * blank label becomes "Camera".
     */
    public void addCamera(String cameraId, String label, Runnable tapAction) {
        if (cameraId == null || cameraId.isEmpty()) {
            return;
        }
        final String cardId = "camera_" + cameraId;
        boolean isNew = !cameraCards.containsKey(cardId);
        final String resolvedLabel = (label == null || label.isEmpty()) ? "Camera" : label;
        // Compared against the old entry before put replaces it.
        boolean labelChanged = !isNew && !resolvedLabel.equals(cameraCards.get(cardId).label);
        cameraCards.put(cardId, new CameraCard(cardId, resolvedLabel, tapAction));
        if (isNew) {
            rebuildCards();
            return;
        }
        MapOverlayCard card = this.cardsById.get(cardId);
        if (card != null) {
            card.setRecordMode(true, new Runnable() {
                @Override
                public void run() {
                    CameraCard entry = cameraCards.get(cardId);
                    Runnable cb = entry != null ? entry.onTap : null;
                    if (cb != null) {
                        cb.run();
                    }
                }
            });
            if (labelChanged) {
                card.setCardLabel(resolvedLabel);
            }
        }
    }

    /**
     * Reconciles the cards with the enabled set. Cards no longer enabled are removed, missing ones
     * are created in spec order with their callbacks and current values, then camera cards follow;
     * existing cards are left as they are. It then syncs the barometer, schedules placement and
     * brings chrome forward.
     */
    public void rebuildCards() {
        Set<String> selected = OverlaySelectionPanel.getEnabledOverlays(context);
        // With hide-all or suppression only "progress" can remain, and it is never a card, so
        // every card is removed.
        Set<String> effective = (plannerEnabled || overlaysSuppressed) ? (selected.contains("progress") ? Collections.singleton("progress") : Collections.<String>emptySet()) : selected;
        ArrayList<String> active = new ArrayList<>(cardsById.keySet());
        for (String id : active) {
            if (!effective.contains(id)) {
                MapOverlayCard card = cardsById.remove(id);
                if (card != null) panel.removeView(card);
            }
        }
        if (mapRenderer != null) {
            // The renderer flag follows the rider's selection even while cards are hidden.
            mapRenderer.setMapFullSizeFlag(selected.contains("progress"));
        }
        int resId;
        for (int i = 0; i < overlayCardSpecs.length; i++) {
            String id = overlayCardSpecs[i][0];
            if ("progress".equals(id)) continue;
            if (!effective.contains(id)) continue;
            // An existing card keeps its callbacks and values; attachMediaControls and the setters
            // update it instead.
            if (cardsById.containsKey(id)) continue;
            String labelResName = overlayCardSpecs[i][1];
            resId = context.getResources().getIdentifier(labelResName, "string", context.getPackageName());
            String label = (resId != 0) ? context.getString(resId) : id;
            MapOverlayCard card = new MapOverlayCard(context, id, label);
            card.setOnDefaultPlacementNeeded(new Runnable() {
                @Override
                public void run() {
                    schedulePlacement();
                }
            });
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            card.setLayoutParams(lp);
            card.setMapFullSize(this.mapFullSize);
            if ("media_player".equals(id) && this.mediaControls != null) {
                card.setNavigationMode(true, new MapOverlayCard.NavigationListener() {
                    @Override
                    public void onPrevious() {
                        MapOverlayManager.this.mediaControls.onPlay();
                    }

                    @Override
                    public void onNext() {
                        MapOverlayManager.this.mediaControls.onMediaPause();
                    }
                });
            }
            if ("recorder".equals(id) && this.recorderControls != null) {
                card.setRecordingMode(true, new MapOverlayCard.RecordingControlListener() {
                    @Override
                    public void onAddWaypoint() {
                        MapOverlayManager.this.recorderControls.onStart();
                    }

                    @Override
                    public void onStartRecording() {
                        MapOverlayManager.this.recorderControls.onStop();
                    }

                    @Override
                    public void onResumeRecording() {
                        MapOverlayManager.this.recorderControls.onPause();
                    }

                    @Override
                    public void onPauseRecording() {
                        MapOverlayManager.this.recorderControls.onResume();
                    }

                    @Override
                    public void onStopRecording() {
                        MapOverlayManager.this.recorderControls.onReset();
                    }
                });
                card.setRecordingStatus(this.recorderState);
            }
            if ("dmd_tpms".equals(id) && this.tpmsTapAction != null) {
                final TapAction action = this.tpmsTapAction;
                card.setOnTapAction(new Runnable() {
                    @Override
                    public void run() {
                        action.onTap();
                    }
                });
            }
            if ("obd_sensors".equals(id) && this.setupAction != null) {
                final SetupAction setup = this.setupAction;
                card.setSetupAction(new Runnable() {
                    @Override
                    public void run() {
                        setup.onSetup();
                    }
                });
            }
            if ("road_name".equals(id)) {
                card.setTextTruncation(true, 60);
            }
            if (growToFitIds.contains(id)) {
                card.setValueGrowToFit(true);
            }
            card.setAlignmentButtonsEnabled(true);
            if (tapActionIds.contains(id)) {
                card.setOnTapAction(new Runnable() {
                    @Override
                    public void run() {
                        if (overlayActions != null) overlayActions.onPrimaryTap();
                    }
                });
            } else if ("fuel_simulator".equals(id)) {
                card.setOnTapAction(new Runnable() {
                    @Override
                    public void run() {
                        if (overlayActions != null) overlayActions.onSecondaryTap();
                    }
                });
            }
            // Added to the panel and registered first, so the update calls below find it and fill
            // it at once instead of leaving it blank until the next source event.
            panel.addView(card);
            cardsById.put(id, card);
            if ("dmd_tpms".equals(id)) updateTpmsCard();
            if ("fuel_simulator".equals(id)) updateFuelCard();
            if ("obd_sensors".equals(id)) updateObdCard();
            if ("rec_distance".equals(id) || "rec_time".equals(id)) updateRecordCards();
            if ("dest_distance".equals(id) || "dest_eta".equals(id)) {
                // A new ETA card should show the estimate immediately instead of waiting out the
                // 30 s timer.
                destEtaTime = 0;
                updateDestination();
            }
        }
        syncPressureSensor();

        for (CameraCard camera : cameraCards.values()) {
            String id = camera.cardId;
            // Camera cards must also be in the enabled set; the tap looks up the current entry by
            // id at tap time.
            if (!effective.contains(id) || cardsById.containsKey(id)) continue;
            MapOverlayCard card = new MapOverlayCard(context, id, camera.label);
            card.setOnDefaultPlacementNeeded(new Runnable() {
                @Override
                public void run() {
                    schedulePlacement();
                }
            });
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            card.setLayoutParams(lp);
            card.setMapFullSize(mapFullSize);
            card.setRecordMode(true, new Runnable() {
                @Override
                public void run() {
                    CameraCard c = cameraCards.get(id);
                    if (c != null && c.onTap != null) c.onTap.run();
                }
            });
            card.setAlignmentButtonsEnabled(true);
            Boolean enabled = cameraEnabled.get(id);
            Boolean secondary = cameraSecondary.get(id);
            card.setRecordState(
                    enabled != null ? enabled : false,
                    secondary != null ? secondary : false);

            Integer slot = cameraSlot.get(id);
            card.setBadgeCount(slot != null ? slot : -1);
            panel.addView(card);
            cardsById.put(id, card);
        }
        schedulePlacement();
        bringChromeToFront();
    }

    /**
     * Writes one receiver sample into whichever bmw_* cards exist. Gear 0 shows as "N", and the
     * pressure card shows both tyre values joined by a slash with one unit.
     */
    public final void updateBmwCards(BmwSensorReceiver.SensorData data) {
        UnitUtils units = UnitUtils.getInstance();
        String tUnit = units.getTemperatureSymbol();
        MapOverlayCard card = this.cardsById.get("bmw_rpm");
        if (card != null) {
            card.setValueAndUnit(String.valueOf(data.rpm), "rpm");
        }
        MapOverlayCard card2 = this.cardsById.get("bmw_gear");
        if (card2 != null) {
            card2.setValueAndUnit(data.gear == 0 ? "N" : String.valueOf(data.gear), "");
        }
        MapOverlayCard card3 = this.cardsById.get("bmw_coolant");
        if (card3 != null) {
            card3.setValueAndUnit(units.formatTemperatureValue(data.engineTemp), tUnit);
        }
        MapOverlayCard card4 = this.cardsById.get("bmw_ambient");
        if (card4 != null) {
            card4.setValueAndUnit(units.formatTemperatureValue(data.ambTemp), tUnit);
        }
        MapOverlayCard card5 = this.cardsById.get("bmw_throttle");
        if (card5 != null) {
            card5.setValueAndUnit(String.valueOf(data.tbPosition) + "%", "");
        }
        MapOverlayCard card6 = this.cardsById.get("bmw_tpms");
        if (card6 != null) {
            String unit = UnitUtils.getInstance().getPressureUnitLabel();
            String fl = formatTpmsValue(data.tpmsFront);
            String fr = formatTpmsValue(data.tpmsRear);
            String dual = fl + " / " + fr;
            card6.setValueAndUnit(dual, unit);
        }
    }

    /**
     * Redraws the altitude card from the filter's current value without waiting for a new fix.
     */
    public void refreshAltitude() {
        showAltitude(GpsAltitudeFilter.getInstance().getCurrentAltitude());
    }

    /**
     * Tap callbacks: primary from the trip-statistic cards in tapActionIds, secondary from the
     * fuel card.
     */
    public interface OverlayActions {
        void onPrimaryTap();

        void onSecondaryTap();
    }

    /**
     * Callbacks the recorder card's buttons are wired to in attachRecorderControls and
     * rebuildCards.
     */
    public interface RecorderControls {
        void onPause();

        void onReset();

        void onResume();

        void onStart();

        void onStop();
    }

    /**
     * Callbacks the media card's two navigation buttons are wired to.
     */
    public interface MediaControls {
        void onMediaPause();

        void onPlay();
    }

    /**
     * Tap on the dmd_tpms card.
     */
    public interface TapAction {
        void onTap();
    }

    /**
     * Setup button on the obd_sensors card.
     */
    public interface SetupAction {
        void onSetup();
    }

    /**
     * Registration of one camera card. addCamera replaces the whole entry, so card taps look it up
     * by id instead of holding onto its runnable.
     */
    public static final class CameraCard {
        public final String cardId;
        public final String label;
        public final Runnable onTap;

        public CameraCard(String str, String str2, Runnable runnable) {
            this.cardId = str;
            this.label = str2;
            this.onTap = runnable;
        }
    }

    /**
     * Id and label of a camera card, returned by getCameraSnapshots without its tap action.
     */
    public static final class CameraSnapshot {
        public final String cardId;
        public final String label;

        public CameraSnapshot(String str, String str2) {
            this.cardId = str;
            this.label = str2;
        }
    }

    /**
     * Result of planAutoPoi: the POI slot plus an optional follow-button spot and its overlay;
     * followView is null whenever follow is.
     */
    public static final class PlannedAnchors {
        public final PlacementGrid.PlacedItem poi;
        public final PlacementGrid.PlacedItem follow;
        public final MapOverlay followView;

        public PlannedAnchors(PlacementGrid.PlacedItem poi, PlacementGrid.PlacedItem follow, MapOverlay followView) {
            this.poi = poi;
            this.follow = follow;
            this.followView = followView;
        }
    }

    /**
     * One planned spot plus a supplier that checkPlacementsSettled calls once the layout settles.
     * The supplier either saves the spot or reports whether the card is pinned.
     */
    public static final class DefaultPlacement {
        public final PlacementGrid.PlacedItem placement;
        public final BooleanSupplier pinned;

        public DefaultPlacement(PlacementGrid.PlacedItem item, BooleanSupplier bs) {
            this.placement = item;
            this.pinned = bs;
        }
    }
}
