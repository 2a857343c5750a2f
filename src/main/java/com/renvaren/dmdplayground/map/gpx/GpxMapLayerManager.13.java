package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.renvaren.dmdplayground.map.marker.MarkerClusterer;
import com.renvaren.dmdplayground.map.marker.PinDeclutter;
import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.FontCache;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tile;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Manages the VTM map layers for the app's GPX files: per-file track, route and
 * waypoint layers, zoom-dependent waypoint clusters and distance pins, and the
 * (chunked) refresh of all visible files.
 */
public class GpxMapLayerManager {

    private final Context       context;
    private final org.oscim.map.Map vtmMap;
    private final float         dpiScaled;
    private final Handler       mainHandler     = new Handler(Looper.getMainLooper());
    // Executor for the off-main GPX geometry preparation.
    private ExecutorService gpxBuildExecutor;

    // Per-file layer registry: every GPX currently on the map has its layers
    // tracked here so we can remove just one file if its visibility toggles off.
    private final Map<String, List<Layer>> fileLayers = new HashMap<>();
    // Per-file layer build lists; cleared when the file is removed from the map.
    private final Map<String, List<Layer>> fileBuildLists = new java.util.concurrent.ConcurrentHashMap<>();
    // Waypoint marker layer per file.
    private final Map<String, Layer> waypointMarkerLayerByFile = new HashMap<>();
    // Source GPX for each mounted fileId, cleared in removeFileFromMapInternal.
    private final Map<String, GpxFile> mountedFilesById = new HashMap<>();
    // Per-file zoom-dependent waypoint pins: ItemizedLayer + clusterer +
    // per-zoom-bucket item cache.
    private final Map<String, WaypointClusterState> waypointClustersByFile = new HashMap<>();
    // Per-file distance pins, decluttered per zoom bucket. {@see #applyDistancePinBucket}.
    private final Map<String, DistancePinState> distancePinsByFile = new HashMap<>();
    // Per-file waypoint labels.
    private final Map<String, WaypointLabelSet> waypointLabelsByFile = new LinkedHashMap<>();
    private String currentRenderingFileId;
    private String navigationFileId;
    private int colorIndex = 0;
    private boolean suppressMapUpdate = false;
    // The single in-flight driveRefreshChunk post (each chunk re-posts the next).
    // Held so a superseding refreshAllLayersChunked can cancel it.
    // null = no chunked refresh is being driven.
    private Runnable pendingRefreshChunk = null;
    // Bumped at the start of every refresh; a pending chunk whose generation no
    // longer matches stops instead of continuing a superseded refresh.
    private volatile int renderGeneration = 0;

    // Direction arrow layers; removed along with their file's layers.
    private final List<Layer> directionArrowLayers = new ArrayList<>();

    // Waypoint icon size in px; also the minimum cluster distance.
    private int waypointIconSize;

    private final Map<String, DmdVectorLayer[]> sharedDashLayersByFile;

    private final Map<Integer, MarkerSymbol> clusterSymbols;
    private GpxFile groupActiveGpxFile;
    private boolean allowGroupActiveRemoval = false;
    private final List<Layer> appearancePreviewLayers;

    // Optional camera mover used by zoomIntoCluster instead of animating the map directly.
    private MapCameraMover mapCameraMover;

    public interface MapCameraMover {
        void moveTo(MapPosition pos);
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

    private static final class WaypointClusterState {
        final String fileId;
        final ItemizedLayer layer;
        final List<MarkerInterface> items;
        final MarkerClusterer clusterer;
        /** Cache of pre-built item lists keyed by zoom bucket. Each is computed
         *  once and reused. Only the CURRENT bucket is ever installed onto the layer. */
        final HashMap<Integer, List<MarkerInterface>> byBucket = new HashMap<>();
        /**
         * MIN_VALUE never equals a real bucket from a positive scale, so the first apply always
         * builds.
         */
        int appliedBucket = Integer.MIN_VALUE;          // sentinel forces first apply

        WaypointClusterState(String fileId, ItemizedLayer layer, List<MarkerInterface> items) {
            this.fileId = fileId;
            this.layer = layer;
            this.items = items;
            // Coordinates are stored in item order, so the clusterer's indices refer straight back
            // to items.
            double[] xs = new double[items.size()];
            double[] ys = new double[items.size()];
            for (int i = 0; i < items.size(); i++) {
                GeoPoint g = items.get(i).getPoint();
                xs[i] = MercatorProjection.longitudeToX(g.getLongitude());
                ys[i] = MercatorProjection.latitudeToY(g.getLatitude());
            }
            this.clusterer = new MarkerClusterer(xs, ys);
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
}
