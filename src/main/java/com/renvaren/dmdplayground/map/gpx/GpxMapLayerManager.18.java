package com.renvaren.dmdplayground.map.gpx;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.HubLocation;
import com.renvaren.dmdplayground.hub.HubLocationIcons;
import com.renvaren.dmdplayground.hub.LocationImageCache;
import com.renvaren.dmdplayground.map.marker.AtlasItemizedLayer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.theme.styles.LineStyle;

/**
 * Renders GPX file data as VTM map layers.
 */
public class GpxMapLayerManager {

    private final org.oscim.map.Map vtmMap;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Layers per file, keyed by file ID. */
    private final Map<String, List<Layer>> fileLayers = new HashMap<>();

    /** When true, the caller issues the map update itself. */
    private boolean suppressMapUpdate = false;


    /** Active Choreographer callback for staggered hub markers, or null if not running. */
    private Choreographer.FrameCallback pendingHubMarkerChunk = null;

    /** Bumped per {@link #setHubLocationMarkers} call. */
    private int hubMarkerGeneration = 0;

    /** Consecutive Choreographer frames that saw heap >85% during hub-marker loading. */
    private int hubMarkerMemoryWaits = 0;

    /** Selected file (navigation target). */
    private String navigationFileId = null;

    /** Current on-map recording trail. */
    private PathLayer recordingPathLayer = null;
    private final List<GeoPoint> recordingPathPoints = new ArrayList<>();

    /**
     * Personal-progress / coverage overlay polylines, kept apart from {@link #fileLayers}
     * so they can be cleared independently.
     */
    private final List<PathLayer> personalProgressOverlayLayers = new ArrayList<>();

    /** Recording waypoint markers. */
    private ItemizedLayer recordingWaypointLayer = null;
    private RecordingWaypointTapListener recordingWaypointTapListener;

    // ---- HUB locations ----
    private ItemizedLayer hubLocationMarkerLayer = null;
    private HubLocationTapListener hubLocationTapListener;
    private LocationImageCache hubLocationImageCache;

    /** Label entries gathered while the marker chunks are built; null when labels are off. */
    private List<HubLabelEntry> hubLabelEntries;
    private HubLabelSet hubLabels;

    /** Line layers of the highlighted TrackNav route. */
    private final List<PathLayer> trackNavRouteLayers;
    private List<HubLocation> hubLocationList = new ArrayList<>();

    private final Map<String, Bitmap> hubLocationPhotoPinBitmapCache = new ConcurrentHashMap<>();
    /** Use photo pins where a thumbnail is available. */
    private boolean hubLocationUsePhoto = true;
    /** Whether HUB location labels are shown. */
    private boolean hubLocationShowLabels = false;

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
    public void rebuildRecordingWaypoints(List<GpxWaypoint> waypoints) {
        // Removing first means a null or empty list leaves no waypoint layer at all.
        removeRecordingWaypoints();
        if (waypoints == null || waypoints.isEmpty()) {
            return;
        }
        recordingWaypointLayer = createRecordingWaypointLayer();
        vtmMap.layers().add(recordingWaypointLayer);
        List<MarkerInterface> items = new ArrayList<>(waypoints.size());
        for (GpxWaypoint wp : waypoints) {
            int recordingDrawable = GpxSymbolUtils.getDrawableForSym(wp.getSym());
            MarkerSymbol recordingSymbol = getSymbolForDrawable(recordingDrawable);
            MarkerItem item = new MarkerItem(wp.getName() != null ? wp.getName() : "",
                    "", new GeoPoint(wp.getLat(), wp.getLon()));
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
                pinKey = "cat:" + HubLocationIcons.getCategoryDrawableRes(primaryCategory);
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
                int categoryDrawableRes = HubLocationIcons.getCategoryDrawableRes(primaryCategory);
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

    /** One labeled hub location, deferred until the layer is built. */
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
}
