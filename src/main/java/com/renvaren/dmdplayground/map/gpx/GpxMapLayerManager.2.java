package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Choreographer;
import com.renvaren.dmdplayground.hub.HubLocation;
import com.renvaren.dmdplayground.hub.groups.GroupDrawingShape;
import com.renvaren.dmdplayground.hub.groups.HubGroupDrawing;
import com.renvaren.dmdplayground.hub.groups.HubGroupMember;
import com.renvaren.dmdplayground.map.AutoPoiManager;
import com.renvaren.dmdplayground.map.marker.MarkerClusterer;
import com.renvaren.dmdplayground.riderreports.RiderReport;
import com.renvaren.dmdplayground.utils.CrashReporter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.oscim.core.GeoPoint;
import org.oscim.core.MercatorProjection;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

public class GpxMapLayerManager {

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

    /**
     * Plain HashMap, unlike fileBuildLists below; only the build lists use a concurrent map.
     */
    private final Map<String, List<Layer>> fileLayers = new HashMap<>();

    // Layers of files that are still being built
    private final Map<String, List<Layer>> fileBuildLists = new ConcurrentHashMap<>();

    // Waypoint marker layer per file
    private final Map<String, Layer> waypointMarkerLayerByFile = new HashMap<>();

    // Currently mounted GPX files, keyed by id
    private final Map<String, GpxFile> mountedFilesById = new HashMap<>();

    private final Map<String, WaypointClusterState> waypointClustersByFile = new HashMap<>();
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

    private SurfaceCacheStore surfaceCacheStore;

    // Reusable arrow layer + style
    private DmdVectorLayer sharedArrowLayer;
    private Style sharedArrowStyle;
    private DmdVectorLayer sharedCasingLayer;
    private DmdVectorLayer sharedColorLayer;
    private DmdVectorLayer sharedSlopeLayer;
    // Per-file dash layers
    private final Map<String, DmdVectorLayer[]> sharedDashLayersByFile;

    // Segment points prepared for building and for rendering
    private static final class PreparedSeg {
        final List<GeoPoint> geoPoints;
        final List<GeoPoint> renderGeoPoints;
        PreparedSeg(List<GeoPoint> g, List<GeoPoint> r) { geoPoints = g; renderGeoPoints = r; }
    }
    private final Map<String, PreparedSeg> preparedSegments;

    // Decimated line together with the signature it was built for
    private static final class DecimatedLine {
        /**
         * An entry is only reusable while sig equals the signature being rendered; on a mismatch
         * the line must be rebuilt.
         */
        final long sig; final List<GeoPoint> line;
        DecimatedLine(long sig, List<GeoPoint> line) { this.sig = sig; this.line = line; }
    }
    private final Map<String, DecimatedLine> renderDecimationCache;

    private int colorIndex = 0;

    private boolean suppressMapUpdate = false;

    // Pending incremental refresh cycle
    private Runnable pendingRefreshChunk = null;
    // Pending incremental hub-marker build
    private Choreographer.FrameCallback pendingHubMarkerChunk = null;
    private int hubMarkerGeneration = 0;
    private int hubMarkerMemoryWaits = 0;

    /**
     * volatile gives cross-thread visibility only; ++ on it is still a separate read and write and
     * is not atomic.
     */
    private volatile int renderGeneration = 0;

    private int waypointIconSize;

    private final Map<Integer, MarkerSymbol> symbolCache = new ConcurrentHashMap<>();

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

    private final Map<Integer, Bitmap> scaledPinCache = new ConcurrentHashMap<>();

    private final float dpiScaled;
    private final int warningIconSize;
    private final int overlapMarkerIconSize;
    private final Map<Integer, MarkerSymbol> slopeWarningSymbolCache = new HashMap<>();
    private final Map<Integer, MarkerSymbol> unpavedWarningSymbolCache = new HashMap<>();
    private boolean chevronTextureLoaded = false;
    private ItemizedLayer warningMarkerLayer;

    private SearchResultPinTapListener searchResultPinTapListener;
    private ItemizedLayer searchResultPinsLayer;
    private ItemizedLayer speedLimitMarkerLayer;
    private int speedLimitMarkerSize;
    private ItemizedLayer tappedPointPinLayer;
    private TileSourceProvider tileSourceProvider;
    private ItemizedLayer trackNavCurveMarkerLayer;
    private double[] trackNavRouteDevM;
    private List<double[]> trackNavRoutePts;
    private MarkerSymbol unriddenStartSymbol;
    private ItemizedLayer vicIncidentLayer;
    private VicIncidentTapListener vicIncidentTapListener;
    private org.oscim.map.Map.UpdateListener waypointLabelZoomListener;

    private final List<Layer> overlapLayers = new ArrayList<>();
    private final Map<Integer, MarkerSymbol> overlapMarkerSymbolCache = new HashMap<>();
    private final List<Layer> directionArrowLayers = new ArrayList<>();
    private final Map<String, Bitmap> exitBubbleBitmapCache = new HashMap<>();
    private int lastSpeedLimitKmh = -1;
    private boolean lastSpeedLimitOverlap = false;
    private List<InstructionPoint> lastInstructionMarkers = null;
    private final Map<String, MarkerSymbol> routeAlertSymbolCache = new HashMap<>();
    private List<AutoPoiManager.AutoPoiResult> currentAutoPoiResults = Collections.emptyList();
    private long autoPoiMarkerSignature = 0L;
    private final List<GeoPoint> recordingPathPoints = new ArrayList<>();
    private double recTrailMinSpacingM = 3.0;
    private final List<PathLayer> personalProgressOverlayLayers = new ArrayList<>();
    private List<HubLocation> hubLocationList = new ArrayList<>();
    private final List<LastPositionPin> lastPositionPins = new ArrayList<>();
    private long lastPositionSignature = 0L;
    private final List<LastPositionPin> lastPositionRequested = new ArrayList<>();
    /**
     * Kept as one instance so a pending re-apply can be found and removed by identity.
     */
    private final Runnable lastPositionReapply = this::applyLastPositionPins;
    private final Map<Integer, Bitmap> hubLocationPinBitmapCache = new ConcurrentHashMap<>();
    private final Map<String, Bitmap> hubLocationPhotoPinBitmapCache = new ConcurrentHashMap<>();
    private final Map<String, MarkerSymbol> hubLocationSymbolCache = new ConcurrentHashMap<>();
    // Access-ordered cache of labeled hub symbols, capped at 200 entries
    private final Map<String, MarkerSymbol> hubLabeledSymbolCache =
            Collections.synchronizedMap(new LinkedHashMap<String, MarkerSymbol>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, MarkerSymbol> eldest) {
                    // Same 200-entry LRU rule as labeledSymbolCache; reads reorder entries, so
                    // they also go through the synchronized wrapper.
                    return size() > 200;
                }
            });
    private boolean hubLocationUsePhoto = true;
    private boolean hubLocationShowLabels = false;
    private int hubLocationPinSizeDp = 32;
    private int hubLocationLabelSizePercent = 0;
    private boolean showPavedUnpaved = false;
    private boolean useSlopeColoring = false;
    private boolean showSlopeWarnings = false;
    private boolean showUnpavedWarnings = false;
    private boolean showSpeedLimitPins = true;
    private boolean showOverlapArrows = false;
    private boolean showAwayFromTrack = true;
    private String gpxColorMode = "original";
    private float lineThickness = 5.0F;
    private int lineOpacity = 100;
    private int waypointSizeDp = 44;
    private int arrowSizePercent = 100;
    private boolean showRoutePoints = true;
    private boolean showWaypointLabels = false;
    private int waypointLabelHideIdx = 3;
    private int autoPoiHideIdx;
    private int autoPoiScalePercent;
    private boolean autoPoiMarkersHiddenByZoom;
    private int waypointLabelSizePercent;
    private volatile boolean waypointLabelsHiddenByZoom;
    private boolean distancePinsEnabled;
    private int distancePinsIntervalIdx;
    private boolean showTrackRouteEta;
    private boolean compactProgress;
    private boolean showNextWaypointEta;
    private boolean showNextThreeWaypoints;
    private int trackNavigationMode;
    private boolean trackNavCurveAlertFlash;
    private boolean trackNavCurveAlertVoice;
    private boolean trackNavRouteLine;
    private int trackNavRouteLineMode;
    private float trackNavRouteLineWidth;
    private int trackNavRouteLineColor;
    private final List<PathLayer> roadbookTrackLayers;
    private final List<PathLayer> trackNavRouteLayers;
    private double awayLastUserLat;
    private double awayLastUserLon;
    private double awayLastSnapLat;
    private double awayLastSnapLon;
    private String awayLastDistText;
    private boolean awayLastInvert;
    private long awayLastUpdateMs;
    private boolean groupOverlayDisplayStale;
    private final Runnable autoPoiScalePersistRunnable;
    private final Runnable autoPoiPrewarmRunnable;
    private long trackNavCurveMarkerId;
    private final Map<Integer, Style> slopeStyleCache;
    private float slopeStyleCacheWidth;
    private List<RiderReport> riderReportList;
    private String riderReportSignature;
    private boolean measureTapSwallowsMisses;
    private final HashMap<String, MarkerSymbol> distancePinSymbols;
    private final Map<Integer, MarkerSymbol> clusterSymbols;
    private boolean allowGroupActiveRemoval;
    private final Map<Integer, MarkerSymbol> autoPoiSymbolCache;
    private volatile int autoPoiSymbolGen;
    private final Map<Bitmap, MarkerSymbol> instructionSymbols;
    /**
     * SparseArray maps int keys to symbols without boxing them to Integer.
     */
    private final SparseArray<MarkerSymbol> lastPositionSymbols;
    private int lastPositionSymbolSize;
    private int unriddenStartSymbolSize;
    private List<String> currentRouteAlertKinds;
    private final Map<String, MarkerSymbol> groupMemberSymbolCache;
    private final Map<String, MarkerSymbol> groupMemberInitialsCache;
    private final Map<String, MarkerItem> groupMemberMarkersByKey;
    private final Map<String, String> groupMemberLastSymbolKey;
    private final Map<String, HubGroupMember> groupMemberByKey;
    private final List<String> groupMemberKeysByIndex;
    private String lastGroupRenderSig;
    private long lastGroupRenderAtMs;
    private final Map<String, MarkerItem> eventMarkersById;
    private final Map<String, String> eventLastSymbolKey;
    private final Map<String, MarkerSymbol> eventSymbolCache;
    private final List<String> eventIdsByIndex;
    private final List<Layer> groupDrawingLayers;
    private List<HubGroupDrawing> groupDrawingList;
    private List<GroupDrawingShape> groupDrawingShapes;
    private String groupDrawingRenderSig;
    private final List<String> groupDrawingMarkerIds;
    private final List<Layer> drawingPreviewLayers;
    private final List<Layer> appearancePreviewLayers;
    private boolean groupActiveIsLibraryDuplicate;
    private volatile boolean groupActiveRemoveLatched;
    private String groupActivePendingRetryUrl;
    private String groupActiveLastAttemptUrl;
    private int groupActiveRetryAttempt;
    private final Runnable groupActiveGpxRetryRunnable;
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
        /**
         * Item lists per bucket, held so a bucket seen before does not have to be recomputed.
         */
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

    public interface SearchResultPinTapListener {
        void onSearchResultPinTap(int pinIndex);
    }

}
