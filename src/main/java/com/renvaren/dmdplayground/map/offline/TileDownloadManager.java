/*
 * Downloads map tiles for a lat/lon box or a buffered polyline corridor over a zoom range on one
 * background thread, stores them through TileCacheManager, and reports progress on the main
 * thread. The start and resume methods reset the shared cancel flags, mark the manager busy and
 * queue runDownload. runDownload builds one TilePlan per zoom, then walks every tile: it skips
 * cached ones, fetches the rest with OkHttp, and handles cancellation, Wi-Fi-only waits, low
 * storage and repeated failures. Progress is saved from time to time as a partial DownloadedArea,
 * so a later resumeDownload can continue under the same area id. Each terminal path clears the
 * downloading flag and posts one listener callback.
 */
package com.renvaren.dmdplayground.map.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;

import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.offline.TileCacheManager.DownloadedArea;
import com.renvaren.dmdplayground.utils.NetworkMonitor;
import com.renvaren.dmdplayground.utils.WifiOnlyPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Only one download runs at a time: the volatile downloading flag turns away new start calls, and
 * the single-thread executor runs each queued walk in order.
 */
public class TileDownloadManager {

    private static final String TAG = "TileDownloadManager";

    /** Maximum number of consecutive network failures before aborting the
     *  download. */
    private static final int MAX_CONSECUTIVE_NETWORK_FAILURES = 25;
    /** Maximum consecutive HTTP failures on one zoom plan without any success
     *  before the worker moves to the next zoom. */
    private static final int MAX_CONSECUTIVE_HTTP_FAILURES_PER_ZOOM = 50;
    /** Absolute consecutive HTTP-failure ceiling for a zoom, even when it
     *  already delivered some tiles. */
    private static final int MAX_TOTAL_HTTP_FAILURES_PER_ZOOM = 500;

    /** Download composition hint, used for tile size estimates. */
    public enum MapType {
        /**
         * These constants matter only to estimateTileBytes, which picks a per-tile average size
         * from them.
         */
        SATELLITE,
        TOPO,
        GENERIC;

        /**
         * Returns a new array on every call, in declaration order, so a caller can change it
         * without affecting other callers.
         */
        public static MapType[] getAll() {
            return new MapType[]{SATELLITE, TOPO, GENERIC};
        }
    }

    /**
     * All callbacks are posted to the main looper by the notify helpers, so implementations may
     * touch UI directly.
     */
    public interface DownloadListener {
        /**
         * runDownload passes its processed-tile count here, which counts cached, fetched, failed
         * and skipped tiles alike.
         */
        void onProgress(int downloaded, int total, String status);
        /**
         * Terminal: download stopped early with an error.
         * @param areaOrNull the partial record that was persisted when tiles
         *   had been fetched for this run; otherwise null.
         */
        void onError(String layerName, int downloaded, String error, DownloadedArea areaOrNull);
        /** Terminal: download finished successfully. */
        void onComplete(String layerName, DownloadedArea area, int failedCount);
        /**
         * Terminal: worker exited without an error OR completion (user-cancelled
         * partial run). Listeners should treat this as "UI refresh now".
         * @param areaOrNull non-null when tiles were persisted for this run.
         */
        void onFinished(String layerName, DownloadedArea areaOrNull);
    }

    /** Builds the HTTP request for one tile. */
    public interface TileRequestFactory {
        /**
         * A null result is allowed: runDownload then counts the tile as processed, neither fetched
         * nor failed.
         */
        Request createRequest(int z, int x, int y);
    }

    /**
     * Only the application context is kept, so a manager that outlives a screen does not hold on
     * to it. It is used for the storage stat path, the Wi-Fi preferences and string lookups.
     */
    public final Context context;
    public final TileCacheManager tileCache;
    /**
     * Every runDownload blocks this single thread for the whole walk, including Wi-Fi waits, so
     * later tasks queue behind it.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so listener callbacks are delivered on the UI thread.
     */
    public final Handler handler;
    /**
     * The worker polls this flag before each corridor zoom plan, before each tile, after each HTTP
     * response, after each fetch exception and during Wi-Fi waits.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    /** Set to true when the SPECIFIC active layer is cancelled. Does NOT affect
     *  other layers' entries persisted during a shared download pass. */
    public final AtomicBoolean abortLayer = new AtomicBoolean(false);

    /**
     * Each notify helper reads this field once and posts to that listener. Replacing the listener
     * later does not redirect callbacks already posted.
     */
    @Nullable public DownloadListener listener;
    /**
     * Set to the session's area id by runDownload, or to the resumed area's id by resumeDownload.
     * cancelLayer compares its argument against this value through getActiveLayer.
     */
    @Nullable public volatile String activeLayer;
    /**
     * Set to true on the caller's thread before the task is queued, and cleared by the worker on
     * every terminal path. The start methods read it to refuse overlapping runs.
     */
    public volatile boolean downloading = false;

    public TileDownloadManager(Context context, TileCacheManager tileCache) {
        // getApplicationContext keeps the stored context tied to the application's lifetime rather
        // than the caller's.
        this.context = context.getApplicationContext();
        this.tileCache = tileCache;
        // The handler is built on the main looper, so the constructor can be called from any
        // thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void setListener(@Nullable DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Walks the full rectangular tile range of the box at every zoom from minZoom to maxZoom
     * inclusive.
     */
    public void startDownload(String layerName, String areaName,
                             double minLat, double maxLat, double minLon, double maxLon,
                             int minZoom, int maxZoom,
                             TileRequestFactory requestFactory,
                             OkHttpClient client) {
        // A refused call posts no callback, so the caller gets no signal that the request was
        // dropped.
        if (downloading) {
            Log.w(TAG, "Download already in progress — ignoring startDownload");
            return;
        }
        // Both flags are reset before queuing, so a cancel left over from an earlier run cannot
        // stop this one.
        cancelled.set(false);
        abortLayer.set(false);
        // Stays null until the worker creates its session, so cancelLayer cannot match during that
        // short gap.
        activeLayer = null;
        downloading = true;
        // The bbox array is packed as minLat, maxLat, minLon, maxLon, the positional order
        // runDownload and DownloadSession read. A null corridor selects the bbox walk, and a null
        // resume area makes the session mint a fresh UUID.
        executor.execute(() -> runDownload(layerName, areaName, new double[]{minLat, maxLat, minLon, maxLon},
                minZoom, maxZoom, null, 0.0, requestFactory, client, null));
    }

    /**
     * Same as startDownload, with the request factory built from a URL template by
     * tileRequestFactory.
     */
    public void startDownloadWithLayer(String layerName, String areaName,
                                       double minLat, double maxLat, double minLon, double maxLon,
                                       int minZoom, int maxZoom,
                                       String tileUrlTemplate,
                                       OkHttpClient client) {
        startDownload(layerName, areaName, minLat, maxLat, minLon, maxLon,
                minZoom, maxZoom, tileRequestFactory(tileUrlTemplate), client);
    }

    /**
     * Fetches only the tiles that TileMath.coverTiles reports for the buffered geometry at each
     * zoom. The buffered bounding box is stored with the saved record and logged.
     */
    public void startCorridorDownload(String layerName, String areaName,
                                      List<double[]> geometry, double bufferMeters,
                                      int minZoom, int maxZoom,
                                      TileRequestFactory requestFactory,
                                      OkHttpClient client) {
        if (downloading) {
            Log.w(TAG, "Download already in progress — ignoring startCorridorDownload");
            return;
        }
        // Null bbox == empty geometry → nothing to download.
        double[] plannedBbox = TileMath.boundingBox(geometry, bufferMeters);
        // The early return happens before the busy flag is set and posts no callback.
        if (plannedBbox == null) {
            Log.w(TAG, "startCorridorDownload: empty geometry — nothing to download");
            return;
        }
        cancelled.set(false);
        abortLayer.set(false);
        activeLayer = null;
        downloading = true;
        // The worker receives a new four-element copy of the computed bounding box in the same
        // positional order.
        executor.execute(() -> runDownload(layerName, areaName,
                new double[]{plannedBbox[0], plannedBbox[1], plannedBbox[2], plannedBbox[3]},
                minZoom, maxZoom, geometry, bufferMeters, requestFactory, client, null));
    }

    public void startCorridorDownloadWithLayer(String layerName, String areaName,
                                               List<double[]> geometry, double bufferMeters,
                                               int minZoom, int maxZoom,
                                               String tileUrlTemplate,
                                               OkHttpClient client) {
        // Same as startCorridorDownload, with the request factory built from a URL template.
        startCorridorDownload(layerName, areaName, geometry, bufferMeters, minZoom, maxZoom,
                tileRequestFactory(tileUrlTemplate), client);
    }

    /**
     * Resume a previously-interrupted download of {@code area}. Walks the
     * buffered corridor when a non-empty corridor is given, otherwise the
     * area's bbox, and skips tiles already on disk.
     */
    public boolean resumeDownload(String layerName, TileCacheManager.DownloadedArea area,
                                  List<double[]> corridorGeometry, double bufferMeters,
                                  TileRequestFactory requestFactory,
                                  OkHttpClient client) {
        // A null area is refused the same way as a busy manager, and both return false without a
        // callback.
        if (downloading || area == null) {
            Log.w(TAG, "Download already in progress — ignoring resumeDownload");
            return false;
        }

        cancelled.set(false);
        abortLayer.set(false);
        // activeLayer is set here, before the worker starts, so cancelLayer can match the resumed
        // area at once. runDownload later sets the same id again through the session.
        activeLayer = area.areaId;
        downloading = true;
        // An empty corridor list falls back to the bbox walk, and its buffer is forced to 0.
        final boolean useCorridor = corridorGeometry != null && !corridorGeometry.isEmpty();
        // Passing the area as the resume record makes the session reuse its id, name, creation
        // date and enabled state. The zoom range also comes from the record.
        executor.execute(() -> runDownload(layerName, area.name,
                new double[]{area.minLat, area.maxLat, area.minLon, area.maxLon},
                area.zoomMin, area.zoomMax,
                useCorridor ? corridorGeometry : null,
                useCorridor ? bufferMeters : 0.0,
                requestFactory, client, area));
        // true only means the walk was queued. The outcome arrives through the listener.
        return true;
    }

    public boolean resumeDownloadWithLayer(String layerName, TileCacheManager.DownloadedArea area,
                                           List<double[]> corridorGeometry, double bufferMeters,
                                           String tileUrlTemplate,
                                           OkHttpClient client) {
        return resumeDownload(layerName, area, corridorGeometry, bufferMeters,
                tileRequestFactory(tileUrlTemplate), client);
    }

    /**
     * The template is checked for a bbox token once, when the factory is built. With a bbox token
     * present, any XYZ tokens in the template are left unreplaced.
     */
    public static TileRequestFactory tileRequestFactory(String tileUrlTemplate) {
        boolean needsBbox = tileUrlTemplate.contains("{BBOX}") || tileUrlTemplate.contains("{bbox}");
        return (z, x, y) -> {
            if (needsBbox) {
                String bbox = replaceBboxTokens(tileUrlTemplate, x, y, z);
                // Only bbox requests carry the TileTag tag, because their URL no longer contains
                // z/x/y.
                return new Request.Builder()
                        .url(bbox)
                        .tag(TileCacheManager.TileTag.class, new TileCacheManager.TileTag(z, x, y))
                        .build();
            }
            // Example: the template "{z}/{x}/{y}.png" with z=3, x=4, y=2 gives "3/4/2.png".
            String url = replaceXyzTokens(tileUrlTemplate, z, x, y);
            return new Request.Builder().url(url).build();
        };
    }

    /**
     * Converts a slippy-map tile to its Web Mercator extent in metres, ordered
     * west,south,east,north. Example: zoom 0, x=0, y=0 gives n=1, so lonWest=-π and lonEast=π. The
     * latitudes come back to ±π in Mercator units, and the result is
     * "-20037508.342789,-20037508.342789,20037508.342789,20037508.342789".
     */
    public static String replaceBboxTokens(String template, int x, int y, int zoom) {
        // n is the number of tiles along each axis at this zoom.
        double n = Math.pow(2, zoom);
        // These values are the Mercator y of the tile's top and bottom edges in radians. Tile rows
        // count downward from the north, so row y+1 gives the southern edge.
        double yNorth = (1.0 - (2.0 * y) / n) * Math.PI;
        double yNorthMax = (1.0 - (2.0 * (y + 1)) / n) * Math.PI;
        // atan(sinh(v)) turns Mercator y back into latitude in radians.
        double latNorth = Math.atan(Math.sinh(yNorth));
        double latSouth = Math.atan(Math.sinh(yNorthMax));
        double lonWest = Math.toRadians((x / n) * 360.0 - 180.0);
        double lonEast = Math.toRadians(((x + 1) / n) * 360.0 - 180.0);
        // Web Mercator uses the WGS84 equatorial radius as its sphere radius.
        double R = 6378137.0;
        double westX = lonWest * R;
        double eastX = lonEast * R;
        // The forward Mercator formula turns latitude back into metres. It round-trips the radian
        // values above, scaled by R.
        double southY = R * Math.log(Math.tan(Math.PI / 4.0 + latSouth / 2.0));
        double northY = R * Math.log(Math.tan(Math.PI / 4.0 + latNorth / 2.0));
        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        String bbox = String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f",
                westX, southY, eastX, northY);
        return template.replace("{BBOX}", bbox).replace("{bbox}", bbox);
    }

    /**
     * Upper- and lower-case tokens are both replaced, so templates may use either case.
     */
    public static String replaceXyzTokens(String template, int z, int x, int y) {
        return template
                .replace("{Z}", String.valueOf(z))
                .replace("{X}", String.valueOf(x))
                .replace("{Y}", String.valueOf(y))
                .replace("{z}", String.valueOf(z))
                .replace("{x}", String.valueOf(x))
                .replace("{y}", String.valueOf(y));
    }

    /**
     * Ranges are inclusive at both ends. The northern edge (maxLat) gives the smallest tile y,
     * because rows grow southward. Example: lat -10..10 and lon -10..10 at z=1 give x 0..1 and y
     * 0..1, so 4 tiles.
     */
    public static long countTiles(double minLat, double maxLat, double minLon, double maxLon,
                                  int minZoom, int maxZoom) {
        long total = 0;
        for (int z = minZoom; z <= maxZoom; z++) {
            int xMin = lonToTileX(minLon, z);
            int xMax = lonToTileX(maxLon, z);
            int yMin = latToTileY(maxLat, z);
            int yMax = latToTileY(minLat, z);
            // The long cast keeps the product of the two side lengths from overflowing int on
            // large areas at high zoom.
            total += (long) (xMax - xMin + 1) * (yMax - yMin + 1);
        }
        return total;
    }

    /** Abstract tile plan for one zoom level — either a rectangular bbox walk
     *  or a cover-tiles range walk. */
    public interface TilePlan {
        int zoom();
        long total();
        /** Writes the next (x, y) pair into {@code out} array and advances; returns
         *  false once the plan is exhausted. */
        boolean next(int[] out);
        /** Tiles remaining in this plan. */
        long remaining();
    }

    /**
     * Walks down each column first and then steps east. Example: x 0..1 and y 0..1 yield (0,0),
     * (0,1), (1,0), (1,1).
     */
    public static final class BboxPlan implements TilePlan {
        public final int z;
        public final int xMin, xMax, yMin, yMax;
        /**
         * x and y point at the next tile to hand out. Once x passes xMax the plan is exhausted.
         */
        public int x, y;
        public long done = 0;
        public BboxPlan(int z, int xMin, int xMax, int yMin, int yMax) {
            this.z = z; this.xMin = xMin; this.xMax = xMax; this.yMin = yMin; this.yMax = yMax;
            this.x = xMin; this.y = yMin;
        }
        @Override public int zoom() { return z; }
        @Override public long total() { return (long) (xMax - xMin + 1) * (yMax - yMin + 1); }
        /**
         * runDownload calls this when skipping a failing zoom, to count the tiles it never
         * fetched.
         */
        @Override public long remaining() { return total() - done; }
        @Override public boolean next(int[] out) {
            // After the last tile, x stays at xMax+1, so every later call also returns false.
            if (x > xMax) return false;
            out[0] = x; out[1] = y;
            done++;
            y++;
            if (y > yMax) { y = yMin; x++; }
            return true;
        }
    }

    /**
     * ranges holds flat triplets of x, first y and last y, one vertical run of tiles per triplet.
     * Example: {5,10,12, 6,11,11} yields (5,10), (5,11), (5,12), (6,11).
     */
    public static final class CorridorPlan implements TilePlan {
        public final int z;
        public final int[] ranges;
        /**
         * The total is taken from the TileRanges count rather than summed from the triplets.
         * Progress and remaining() depend on the two agreeing.
         */
        public final long total;
        public int rangeIdx = 0;
        public int y;
        /**
         * This tells whether y has been loaded from the current triplet's first y.
         */
        public boolean rowStarted = false;
        public long done = 0;
        public CorridorPlan(TileMath.TileRanges ranges) {
            this.z = ranges.zoom;
            this.ranges = ranges.ranges;
            this.total = ranges.count;
        }
        @Override public int zoom() { return z; }
        @Override public long total() { return total; }
        @Override public long remaining() { return total - done; }
        @Override public boolean next(int[] out) {
            // The loop moves past exhausted triplets. A triplet whose first y is above its last y
            // yields no tiles.
            for (;;) {
                if (!rowStarted) {
                    if (rangeIdx * 3 >= ranges.length) return false;
                    y = ranges[rangeIdx * 3 + 1];
                    rowStarted = true;
                }
                int x = ranges[rangeIdx * 3];
                int yMax = ranges[rangeIdx * 3 + 2];
                if (y > yMax) {
                    rowStarted = false;
                    rangeIdx++;
                    continue;
                }
                out[0] = x; out[1] = y;
                y++;
                done++;
                return true;
            }
        }
    }

    // ------------------------------------------------------------------
    // Single entry point that does the actual tile walk.
    // ------------------------------------------------------------------

    public final void runDownload(String layerName, String areaName,
                                  double[] plannedBbox, int minZoomPlanned, int maxZoomPlanned,
                                  List<double[]> corridorGeometry, double bufferMeters,
                                  TileRequestFactory requestFactory,
                                  OkHttpClient client,
                                  DownloadedArea resumeArea) {
        // plannedBbox is read positionally as minLat, maxLat, minLon, maxLon, the order packed by
        // the start and resume methods.
        double minLat = plannedBbox[0];
        double maxLat = plannedBbox[1];
        double minLon = plannedBbox[2];
        double maxLon = plannedBbox[3];

        // The session fixes the area id for every record saved by this run: the resumed area's id,
        // or a new UUID. Publishing it in activeLayer lets cancelLayer target it.
        DownloadSession session = new DownloadSession(layerName, areaName, plannedBbox,
                minZoomPlanned, maxZoomPlanned, corridorGeometry, bufferMeters, resumeArea);
        activeLayer = session.areaId;

        // Storage preflight — bail before we even open a single connection
        // if there's less than ~100 MB free. Cheap (single statfs) and gives a
        // precise error before we've burned any bandwidth. A continuously filling
        // disk is handled separately below with a periodic check.
        final long MIN_FREE_BYTES = 100L * 1024 * 1024;
        // availableBytes returns 0 when the stat fails, so a failed stat also stops the run here.
        // The integer 3 is passed as onError's second argument, as it is for the later storage
        // abort.
        if (availableBytes(context.getFilesDir()) < MIN_FREE_BYTES) {
            downloading = false;
            notifyError(layerName, 3, "Not enough storage", null);
            return;
        }

        // A non-null corridor always selects the corridor walk. resumeDownload already turns an
        // empty list into null, and startCorridorDownload never queues an empty geometry.
        boolean hasCorridor = corridorGeometry != null;
        Log.i(TAG, String.format(Locale.US,
                "[AREA] startDownload layer=%s mode=%s bbox=[minLat=%.6f maxLat=%.6f minLon=%.6f maxLon=%.6f] z=%d..%d",
                layerName, hasCorridor ? "corridor" : "bbox",
                minLat, maxLat, minLon, maxLon, minZoomPlanned, maxZoomPlanned));

        // Build the per-zoom tile plans up front. Each zoom is materialized
        // either as a rectangular bbox walk or a per-row cover-tiles range walk,
        // and totals are summed so the progress total is correct.
        List<TilePlan> plans = new ArrayList<>(maxZoomPlanned - minZoomPlanned + 1);
        long plannedTotalLong = 0;
        for (int z = minZoomPlanned; z <= maxZoomPlanned; z++) {
            TilePlan plan;
            if (hasCorridor) {
                // Corridor plans are computed here, one coverTiles call per zoom, so a cancel can
                // end the run before any tile is fetched. It then posts onFinished with no record.
                if (cancelled.get()) {
                    downloading = false;
                    notifyFinished(layerName, null);
                    return;
                }
                TileMath.TileRanges ranges = TileMath.coverTiles(corridorGeometry, z, bufferMeters);
                plan = new CorridorPlan(ranges);
            } else {
                // The same inclusive tile-range rules as countTiles apply: maxLat maps to the
                // smallest y.
                int xMin = lonToTileX(minLon, z);
                int xMax = lonToTileX(maxLon, z);
                int yMin = latToTileY(maxLat, z);
                int yMax = latToTileY(minLat, z);
                plan = new BboxPlan(z, xMin, xMax, yMin, yMax);
            }
            Log.i(TAG, String.format(Locale.US, "[AREA]   z=%d plan=%d tiles", z, plan.total()));
            plans.add(plan);
            plannedTotalLong += plan.total();
        }
        // The total is clamped for the int-based progress and record fields. Example:
        // 3,000,000,000 planned tiles are reported as 2,147,483,647.
        int totalTiles = (int) Math.min(plannedTotalLong, Integer.MAX_VALUE);

        // This counts only tiles fetched and written during this run. Cache hits are counted
        // separately.
        long downloaded = 0;
        long cachedHits = 0;
        // This includes tiles that were never requested because the rest of their zoom was
        // skipped.
        int failed = 0;
        // Tiles processed so far (downloaded, cached, failed or skipped).
        int done = 0;
        // This adds up the byte sizes of both cached tiles and newly written tiles, and is saved
        // as the record's storage size.
        long skippedExistingBytes = 0;
        // This holds the stored-tile count at the last periodic save.
        long lastPersistedTick = 0;
        long downloadStartMs = System.currentTimeMillis();
        int consecutiveNetworkFailures = 0;
        // Counts failed responses per HTTP status code, so the all-failed error can report the
        // most frequent one.
        Map<Integer, Integer> httpFailureCounts = new HashMap<>();

        notifyProgress(0, totalTiles, "Starting\u2026");

        // One buffer is reused for every next() call, so no array is allocated per tile.
        int[] xy = new int[2];
        outer:
        for (TilePlan plan : plans) {
            int z = plan.zoom();
            // Both counters are reset for each zoom, so the skip thresholds apply to each zoom
            // separately.
            int consecutiveHttpFailures = 0;
            int successesThisZoom = 0;
            while (plan.next(xy)) {
                int x = xy[0], y = xy[1];
                if (cancelled.get()) {
                    finishDownload(session, totalTiles, downloaded + cachedHits, skippedExistingBytes);
                    return;
                }
                // Periodic lightweight persist — cheap row update for resume.
                long donePeriodic = downloaded + cachedHits;
                // A partial record is saved every 250 stored tiles, counting fetched plus cached
                // tiles but not failures. Example: saves happen at 250, then 500. No save happens
                // once the layer is aborted.
                if (donePeriodic - lastPersistedTick >= 250 && !abortLayer.get()) {
                    session.toRecord(tileCache, totalTiles, donePeriodic,
                            skippedExistingBytes, true);
                    lastPersistedTick = donePeriodic;
                }

                // If the device is on a metered-only network and the user has
                // opted into Wi-Fi-only, block here until Wi-Fi returns. A
                // user-initiated stop returns false so we persist a resume point
                // and exit cleanly.
                if (!waitForWifi(done, totalTiles, downloadStartMs)) {
                    finishDownload(session, totalTiles, donePeriodic, skippedExistingBytes);
                    return;
                }

                // Free space is checked again after every 100 processed tiles. The done>0 test
                // skips the check at the very start, which the preflight already covered.
                if (done > 0 && done % 100 == 0) {
                    long free = availableBytes(context.getFilesDir());
                    if (free < MIN_FREE_BYTES) {
                        abortDownload(session, totalTiles, donePeriodic,
                                skippedExistingBytes, 3, "Ran out of storage");
                        return;
                    }
                }

                // A non-negative result means the tile is already stored, and its value is added
                // to the byte total as that tile's size.
                int existing = tileCache.promoteOrGetCachedTile(layerName, z, x, y);
                if (existing >= 0) {
                    skippedExistingBytes += existing;
                    cachedHits++;
                    done++;
                    if (done % 50 == 0) {
                        notifyProgress(done, totalTiles,
                                formatProgress(done, totalTiles, downloadStartMs));
                    }
                    // A cache hit counts as a success, so it breaks an HTTP failure streak and
                    // raises this zoom's skip limit.
                    successesThisZoom++;
                    consecutiveHttpFailures = 0;
                    continue;
                }
                Request request = requestFactory.createRequest(z, x, y);
                // A tile without a request counts as processed but not failed, and it posts no
                // progress update.
                if (request == null) {
                    done++;
                    continue;
                }
                boolean httpFailure = false;
                try {
                    // This is a blocking call on the worker thread. cancel() does not interrupt
                    // it, so a cancel takes effect only after it returns or throws.
                    Response response = client.newCall(request).execute();
                    // A cancel noticed after the response arrives drops this tile unsaved and ends
                    // the run through the user-stop path.
                    if (cancelled.get()) {
                        response.close();
                        finishDownload(session, totalTiles, downloaded + cachedHits, skippedExistingBytes);
                        return;
                    }
                    byte[] tileData = null;
                    boolean httpOk = response.isSuccessful() && response.body() != null;
                    if (httpOk) {
                        tileData = response.body().bytes();
                    }
                    // A successful response still counts as an HTTP failure when its body is empty
                    // or does not pass isImageBytes. In that case its status code, for example
                    // 200, is what gets tallied.
                    if (tileData != null && tileData.length > 0 && TileCacheManager.isImageBytes(tileData)) {
                        tileCache.writeTile(layerName, z, x, y, tileData, true);
                        downloaded++;
                        skippedExistingBytes += tileData.length;
                        successesThisZoom++;
                        consecutiveHttpFailures = 0;
                    } else {
                        failed++;
                        consecutiveHttpFailures++;
                        {
                            int code = response.code();
                            Integer prev = httpFailureCounts.get(code);
                            httpFailureCounts.put(code, prev != null ? prev + 1 : 1);
                            Log.w(TAG, "Tile fetch failed z=" + z + " x=" + x + " y=" + y + ": HTTP " + code);
                        }
                        httpFailure = true;
                    }
                    response.close();
                    // Any response, even an error status, shows the server answered, so the
                    // network-failure streak is reset.
                    consecutiveNetworkFailures = 0;
                } catch (Exception e) {
                    // A failure seen after a cancel ends the run as a user stop instead of being
                    // counted.
                    if (cancelled.get()) {
                        finishDownload(session, totalTiles, downloaded + cachedHits, skippedExistingBytes);
                        return;
                    }
                    failed++;
                    consecutiveNetworkFailures++;
                    Log.w(TAG, "Tile fetch failed z=" + z + " x=" + x + " y=" + y + ": " + e.getMessage());
                }

                // Server-unreachable guard: bail out early with a clear error instead
                // of waiting out a timeout on every remaining tile.
                if (consecutiveNetworkFailures >= MAX_CONSECUTIVE_NETWORK_FAILURES) {
                    boolean deviceOnline = isDeviceOnline();
                    Log.w(TAG, "Aborting download after " + consecutiveNetworkFailures
                            + " consecutive network failures ("
                            + failed + "/" + totalTiles + " failed, deviceOnline=" + deviceOnline + ")");
                    // Code 5 means the device reports a connection but the server keeps failing.
                    // Code 1 means the device looks offline. Because isDeviceOnline assumes online
                    // when its check throws, an unclear state picks code 5.
                    if (deviceOnline) {
                        abortDownload(session, totalTiles, downloaded + cachedHits,
                                skippedExistingBytes, 5, "Tile server unreachable");
                    } else {
                        abortDownload(session, totalTiles, downloaded + cachedHits,
                                skippedExistingBytes, 1, "Network unreachable");
                    }
                    return;
                }

                done++;
                // Progress is posted every 50 processed tiles and at the final tile, which keeps
                // main-thread posts infrequent.
                if (done % 50 == 0 || done == totalTiles) {
                    notifyProgress(done, totalTiles, formatProgress(done, totalTiles, downloadStartMs));
                }

                // Move past zooms that keep failing over HTTP. A zoom with
                // successful tiles gets a much higher limit before it is skipped.
                if (httpFailure
                        && (consecutiveHttpFailures >= MAX_CONSECUTIVE_HTTP_FAILURES_PER_ZOOM
                        && successesThisZoom == 0
                        || consecutiveHttpFailures >= MAX_TOTAL_HTTP_FAILURES_PER_ZOOM)) {
                    long skipped = plan.remaining();
                    Log.w(TAG, "Skipping rest of z=" + z + " (" + skipped
                            + " tiles) after " + consecutiveHttpFailures
                            + " consecutive HTTP failures"
                            + (successesThisZoom == 0 ? " with no successes in this zoom" : ""));
                    // The unfetched tiles are counted as both failed and done, so the progress
                    // count still reaches the total.
                    failed += (int) Math.min(skipped, Integer.MAX_VALUE);
                    done += (int) Math.min(skipped, Integer.MAX_VALUE);
                    notifyProgress(done, totalTiles, formatProgress(done, totalTiles, downloadStartMs));
                    // The next zoom starts with its own failure and success counters reset.
                    continue outer;
                }
            }
        }

        // This runs only when nothing was stored and at least one tile failed. Runs where every
        // tile had a null request, so nothing was stored and nothing failed, go on to save a
        // completed record.
        if (downloaded == 0 && cachedHits == 0 && failed > 0) {
            // If only network exceptions occurred, the map is empty, topCode stays 0, and the
            // message is "". Ties go to whichever code HashMap iteration visits first.
            int topCode = 0, topCount = 0;
            for (Map.Entry<Integer, Integer> e : httpFailureCounts.entrySet()) {
                if (e.getValue() > topCount) { topCode = e.getKey(); topCount = e.getValue(); }
            }
            Log.w(TAG, "Download produced no tiles (failed=" + failed + ", dominant HTTP "
                    + topCode + ")");
            downloading = false;
            String body = topCode > 0 ? String.valueOf(topCode) : "";
            // Code 5 is sent again here, with the dominant status code as text in the message.
            notifyError(layerName, 5, body, null);
            return;
        }

        // The final record is saved as complete, with downloadedTiles set to totalTiles even when
        // some tiles failed. If the layer was aborted, no record is saved and onFinished gets
        // null.
        DownloadedArea result = abortLayer.get() ? null
                : session.toRecord(tileCache, totalTiles, totalTiles,
                        skippedExistingBytes, false);
        downloading = false;
        if (result == null) {
            notifyFinished(layerName, null);
        } else {
            notifyComplete(layerName, result, failed);
        }
    }

    /**
     * Example: done=150 and total=1200 give "150 / 1200 tiles".
     */
    public final String formatProgress(int done, int total, long startMs) {
        return String.format(Locale.US, "%d / %d tiles", done, total);
    }

    /**
     * Holds the fixed identity and parameters of one run. Every save during the run goes through
     * toRecord with the same area id.
     */
    public static final class DownloadSession {
        public final String layerName, areaId, areaName;
        public final double[] bbox;
        public final int minZoom, maxZoom;
        @Nullable public final List<double[]> corridor;
        public final double bufferMeters;
        public final long createdAt;
        public final boolean enabled;

        public DownloadSession(String layerName, String areaName, double[] bbox,
                               int minZoom, int maxZoom,
                               @Nullable List<double[]> corridor, double bufferMeters,
                               @Nullable DownloadedArea resume) {
            this.layerName = layerName;
            // Reusing the resumed id keeps the resumed area's id on every record this run saves,
            // rather than a new one.
            this.areaId = resume != null ? resume.areaId : UUID.randomUUID().toString();
            this.areaName = resume != null ? resume.name : areaName;
            this.bbox = bbox;
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;
            this.corridor = corridor;
            this.bufferMeters = bufferMeters;
            // A resumed run keeps the original download date, and a new run stamps the current
            // time.
            this.createdAt = resume != null ? resume.downloadDate : System.currentTimeMillis();
            // New areas start enabled, and resumed areas keep their saved flag.
            this.enabled = resume == null || resume.enabled;
        }

        /**
         * Builds a DownloadedArea from the session plus the given counts and hands it to the cache
         * together with the encoded corridor and buffer. The stored-tile count is clamped to int.
         */
        public DownloadedArea toRecord(TileCacheManager cache, int totalTiles,
                                       long downloadedTiles, long storageBytes,
                                       boolean isPartial) {
            DownloadedArea out = new DownloadedArea(
                    areaId, areaName,
                    bbox[0], bbox[1], bbox[2], bbox[3],
                    minZoom, maxZoom, totalTiles, storageBytes, createdAt, enabled, isPartial,
                    (int) Math.min(downloadedTiles, Integer.MAX_VALUE));
            cache.saveDownloadedArea(layerName, out,
                    DoubleArrayCodec.encodeDoubleArrays(corridor), bufferMeters);
            return out;
        }
    }

    /**
     * This only sets the flag. The worker stops at its next check, which can be after an in-flight
     * request finishes or up to two seconds into a Wi-Fi wait.
     */
    public void cancel() {
        cancelled.set(true);
    }

    /**
     * getActiveLayer is null when idle, so this does nothing unless a run with a matching id is
     * active.
     */
    public void cancelLayer(String layerName) {
        if (layerName == null) return;
        if (layerName.equals(getActiveLayer())) {
            // abortLayer is set before cancelled, so by the time the worker sees the cancel,
            // persistSnapshot already skips saving this area.
            abortLayer.set(true);
            cancel();
        }
    }

    public boolean isDownloading() {
        return downloading;
    }

    @Nullable
    public String getActiveLayer() {
        // activeLayer keeps the last id after a run ends, so this method hides it while idle.
        return downloading ? activeLayer : null;
    }

    /**
     * shutdown lets a running walk reach its next cancel check and finish. Tasks submitted after
     * shutdown are rejected by the executor.
     */
    public void destroy() {
        cancel();
        executor.shutdown();
    }

    /**
     * Example: lon 0 at zoom 2 gives floor(0.5 × 4) = 2.
     */
    public static int lonToTileX(double lon, int zoom) {
        return (int) Math.floor((lon + 180.0) / 360.0 * (1 << zoom));
    }

    /**
     * This is the standard Web Mercator row formula. Example: lat 0 at zoom 2 gives floor(0.5 × 4)
     * = 2.
     */
    public static int latToTileY(double lat, int zoom) {
        double latRad = Math.toRadians(lat);
        return (int) Math.floor((1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * (1 << zoom));
    }

    /**
     * Example: 1,000 SATELLITE tiles are estimated at 15,000,000 bytes.
     */
    public static long estimateTileBytes(long tileCount, MapType mapType) {
        long avgSize;
        switch (mapType) {
            case SATELLITE: avgSize = 15000; break;  // ~15KB avg
            case TOPO:      avgSize = 5000;  break;  // ~5KB avg
            case GENERIC:
            default:        avgSize = 10000; break;
        }
        return tileCount * avgSize;
    }

    /**
     * Any failure reports 0 bytes, which makes the storage checks in runDownload stop the run.
     */
    public static long availableBytes(File location) {
        try {
            StatFs stat = new StatFs(location.getAbsolutePath());
            // Both factors are longs, so the product does not overflow on large volumes.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Best-effort check for a usable internet connection; assumes online
     *  when the check itself fails. */
    public final boolean isDeviceOnline() {
        try {
            // Catching Throwable means any failure of the check, not only exceptions, makes the
            // method return true.
            return NetworkMonitor.hasInternetCached(context);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Called once per tile iteration, before the tile is looked up or fetched.
     * If the user opted into Wi-Fi-only and the active network is metered,
     * blocks here — polling every two seconds and reporting a waiting status —
     * until either Wi-Fi returns or the worker gets cancelled.
     *
     * @return {@code true} to continue fetching, {@code false} if the user
     *         stopped the worker while it was waiting.
     */
    public final boolean waitForWifi(int done, int total, long startMs) {
        // The common case returns at once, with no logging or progress update.
        if (!WifiOnlyPrefs.isWifiOnlyBlocking(context)) return true;
        Log.i(TAG, "Wi-Fi only: on mobile data, waiting for Wi-Fi at "
                + done + "/" + total);
        notifyProgress(done, total,
                context.getString(ResourceIds2.map_offline_progress_waiting_wifi));
        // The preference is checked again every two seconds. The status message posted above stays
        // on screen until the wait ends.
        while (WifiOnlyPrefs.isWifiOnlyBlocking(context)) {
            if (cancelled.get()) return false;
            try { Thread.sleep(2000L); }
            catch (InterruptedException ie) {
                // The interrupt flag is restored, and the wait ends as a user stop.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        Log.i(TAG, "Wi-Fi back, resuming tile download");
        // Restore a normal progress message now that we're back on unmetered.
        notifyProgress(done, total, formatProgress(done, total, startMs));
        return true;
    }

    // ------------------------------------------------------------------
    // Terminal paths — all share the same shape: persist (best-effort),
    // clear downloading flag, fire exactly one listener callback.
    // ------------------------------------------------------------------

    public final void finishDownload(DownloadSession session, int totalTiles,
                                     long downloadedTiles, long skippedExistingBytes) {
        // A user stop reports onFinished, with a partial record only when persistSnapshot saved
        // one.
        DownloadedArea area = persistSnapshot(session, totalTiles, downloadedTiles,
                skippedExistingBytes);
        downloading = false;
        notifyFinished(session.layerName, area);
    }

    public final void abortDownload(DownloadSession session, int totalTiles,
                                    long downloadedTiles,
                                    long skippedExistingBytes,
                                    int code, String message) {
        // A failure stop reports onError, with the partial record if one was saved, so the
        // listener can offer a resume.
        DownloadedArea record = persistSnapshot(session, totalTiles, downloadedTiles,
                skippedExistingBytes);
        downloading = false;
        notifyError(session.layerName, code, message, record);
    }

    @Nullable
    public final DownloadedArea persistSnapshot(DownloadSession session, int totalTiles,
                                                long downloadedTiles,
                                                long skippedExistingBytes) {
        // Nothing is saved when the layer was aborted or when no tile was stored. Here
        // downloadedTiles counts fetched plus cached tiles.
        if (abortLayer.get() || downloadedTiles <= 0) return null;
        Log.i(TAG, "[AREA] stopped layer=" + session.layerName
                + " area=" + session.areaId
                + " at " + downloadedTiles + "/" + totalTiles
                + " tiles, " + skippedExistingBytes + " B kept");
        return session.toRecord(tileCache, totalTiles,
                downloadedTiles, skippedExistingBytes, true);
    }

    // ------------------------------------------------------------------
    // Pop notifications onto the main thread.
    // ------------------------------------------------------------------

    public final void notifyProgress(int downloaded, int total, String label) {
        // Copying the field into a local first means a concurrent setListener(null) cannot null
        // the listener between the check and the post.
        DownloadListener l = listener;
        if (l != null) handler.post(() -> l.onProgress(downloaded, total, label));
    }

    public final void notifyError(String layerName, int downloaded, String error,
                                  @Nullable DownloadedArea areaOrNull) {
        DownloadListener l = listener;
        if (l != null) handler.post(() -> l.onError(layerName, downloaded, error, areaOrNull));
    }

    /**
     * failed includes tiles counted as failed when a zoom's remaining tiles were skipped.
     */
    public final void notifyComplete(String layerName, DownloadedArea area, int failed) {
        DownloadListener l = listener;
        if (l != null) handler.post(() -> l.onComplete(layerName, area, failed));
    }

    public final void notifyFinished(String layerName, @Nullable DownloadedArea areaOrNull) {
        DownloadListener l = listener;
        if (l != null) handler.post(() -> l.onFinished(layerName, areaOrNull));
    }
}
