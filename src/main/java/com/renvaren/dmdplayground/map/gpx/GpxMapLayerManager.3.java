package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;
import com.renvaren.dmdplayground.hub.LocationImageCache;
import com.renvaren.dmdplayground.hub.groups.GroupDrawingShape;
import com.renvaren.dmdplayground.hub.groups.HubGroupDrawing;
import com.renvaren.dmdplayground.hub.groups.HubGroupMember;
import com.renvaren.dmdplayground.riderreports.RiderReport;
import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.vector.geometries.Style;

/**
 * Manages GPX-loaded layers on the VTM map.
 */
public class GpxMapLayerManager {

    /**
     * The default for the automatic POI marker hide index is the "never" index.
     */
    public static final int DEFAULT_AUTO_POI_HIDE_IDX = GpxMapLayerManager.AUTO_POI_HIDE_NEVER_IDX;

    /** Group-received active track: the parsed file and the URL it was downloaded from. */
    private GpxFile groupActiveGpxFile;
    private String groupActiveGpxUrl;

    private String navigationFileId;
    private PathLayer recordingPathLayer;
    private final Map<String, List<Layer>> fileLayers = new HashMap<>();

    private final List<GeoPoint> recordingPathPoints = new ArrayList<>();

    private boolean hubLocationUsePhoto  = true;

    private boolean hubLocationShowLabels = false;

    private int     hubLocationPinSizeDp = 32;

    private int     hubLocationLabelSizePercent = 0;

    private boolean showPavedUnpaved     = false;
    private boolean useSlopeColoring     = false;
    private boolean showSlopeWarnings    = false;
    private boolean showUnpavedWarnings  = false;
    private boolean showSpeedLimitPins   = true;
    private boolean showOverlapArrows    = false;
    private boolean showAwayFromTrack    = true;
    private String  gpxColorMode         = "original";
    private float   lineThickness        = 5.0f;
    private int     lineOpacity          = 100;
    private int     waypointSizeDp       = 44;
    private int     arrowSizePercent     = 100;

    private boolean showRoutePoints    = true;
    private boolean showWaypointLabels = false;

    private int waypointLabelHideIdx = 3;

    private int autoPoiHideIdx = DEFAULT_AUTO_POI_HIDE_IDX;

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

    private final Map<String, DmdVectorLayer[]> sharedDashLayersByFile = new HashMap<>();

    private final Map<String, PreparedSeg> preparedSegments = new ConcurrentHashMap<>();

    /** Polyline decimation cache: access-ordered LRU bounded to 512 entries. */
    private final Map<String, DecimatedLine> renderDecimationCache =
        java.util.Collections.synchronizedMap(
            new java.util.LinkedHashMap<String, DecimatedLine>(64, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, DecimatedLine> eldest) {
                    return size() > 512; }
            });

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

    private final java.util.Map<String, HubGroupMember> groupMemberByKey  = new java.util.HashMap<>();

    private final java.util.List<String>                    groupMemberKeysByIndex = new java.util.ArrayList<>();

    private String lastGroupRenderSig   = null;
    private long   lastGroupRenderAtMs  = 0L;

    private final java.util.Map<String, MarkerItem>         eventMarkersById   = new java.util.HashMap<>();

    private final java.util.Map<String, String>             eventLastSymbolKey = new java.util.HashMap<>();

    private final java.util.Map<String, MarkerSymbol>       eventSymbolCache   = new java.util.HashMap<>();

    private final java.util.List<String>                    eventIdsByIndex    = new java.util.ArrayList<>();

    private final java.util.List<org.oscim.layers.Layer> groupDrawingLayers = new java.util.ArrayList<>();

    private java.util.List<HubGroupDrawing> groupDrawingList  = new java.util.ArrayList<>();

    private java.util.List<GroupDrawingShape> groupDrawingShapes = new java.util.ArrayList<>();

    /** Signature of the last-rendered drawing set; "" = not yet rendered. */
    private String groupDrawingRenderSig = "";

    private final java.util.List<String>                    groupDrawingMarkerIds = new java.util.ArrayList<>();

    private final java.util.List<org.oscim.layers.Layer>    drawingPreviewLayers     = new java.util.ArrayList<>();

    private final java.util.List<org.oscim.layers.Layer>    appearancePreviewLayers  = new java.util.ArrayList<>();

    private boolean groupActiveIsLibraryDuplicate = false;

    /** While set, the group active track is not reloaded by the retry path. */
    private volatile boolean groupActiveRemoveLatched = false;

    private String groupActivePendingRetryUrl = null;

    private String groupActiveLastAttemptUrl = null;

    private final Context context;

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
        float scaleFactor = DisplayUtils.isInitialized() ? DisplayUtils.getInstance().getScaleFactor() : 1.0F;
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
    public void prefetchMemberAvatars(List<HubGroupMember> members) {
        // This is a no-op when the list or the image cache is null. Null members and empty avatar
        // strings are skipped, and avatars already cached are not fetched again.
        if (members != null && hubLocationImageCache != null) {
            for (HubGroupMember member : members) {
                if (member == null) {
                    continue;
                }
                String avatar = member.getAvatar();
                if (avatar != null && !avatar.isEmpty() && !hubLocationImageCache.isCached(avatar)) {
                    hubLocationImageCache.cacheImageAsync(avatar);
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
}
