package com.renvaren.dmdplayground.map.hybrid;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.SafeMapFileReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.oscim.core.GeoPoint;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapReadResult;
import org.oscim.tiling.source.mapfile.Way;

// Finds the road near the fix directly from the offline map files' way data. Reads run on one worker
// thread through SafeMapFileReader; an IdentityHashMap keyed by MapFileTileSource instance reuses open
// readers and closes those whose source is no longer supplied.
public final class RoadSnapProvider implements RoadLineSource {

    private static final String TAG = "RoadSnap";

    // Zoom level of the tiles read around the car.
    static final byte READ_ZOOM = 16;
    /**
     * Radius of the area read around the fix. With REFRESH_EDGE_M at 300, a re-read is asked for
     * after about 150 m of travel from the read point. Snapping then continues until about 420 m.
     */
    static final double READ_RADIUS_M = 450.0;
    static final int TILE_CACHE_SIZE = 40; // LRU limit of parsed tiles.
    // Re-read once the car is no longer this far inside the read area.
    static final double REFRESH_EDGE_M = 300.0;
    // Stop snapping once the car is no longer this far inside the read area.
    static final double USE_EDGE_M = 30.0;

    private final Supplier<List<MapFileTileSource>> sourcesSupplier;
    // Keyed by source object identity, so two distinct sources are never conflated.
    private final Map<MapFileTileSource, SafeMapFileReader> readers = new IdentityHashMap<>();
    /**
     * Access-ordered, so get() also counts as use. Once more than 40 tiles are held, the least
     * recently used one is dropped. It is touched only on the worker thread.
     */
    private final Map<Long, List<RoadNetwork.Piece>> tileCache = new LinkedHashMap<Long, List<RoadNetwork.Piece>>(
            64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, List<RoadNetwork.Piece>> eldest) {
            return size() > TILE_CACHE_SIZE;
        }
    };

    // Covering readers the cached tiles were read from; touched only on the worker thread.
    private List<SafeMapFileReader> cachedReaders = Collections.emptyList();

    // Readers are only used on the worker thread; the latest network is published through a volatile field.
    private HandlerThread thread;
    private Handler handler;
    private volatile RoadNetwork network;
    private volatile boolean readPending;
    private volatile boolean released;
    /**
     * Cleared whenever no line is returned, so hysteresis never carries over into a freshly read
     * network.
     */
    private SnapLine lastLine; // previous result, passed back to lineFor for hysteresis

    public RoadSnapProvider(Supplier<List<MapFileTileSource>> sourcesSupplier) {
        this.sourcesSupplier = sourcesSupplier;
    }

    @Override
    public SnapLine roadFor(double carLat, double carLng, float bearingDeg, float speedMps, boolean moving) {
        if (released) return null;
        RoadNetwork net = network;
        // Kick off a (re)read when absent or nearing the edge of the read area, unless one is in flight.
        if ((net == null || !net.covers(carLat, carLng, REFRESH_EDGE_M)) && !readPending) {
            requestRead(carLat, carLng);
        }
        // The older network keeps serving while a re-read runs, as long as the car is still at
        // least 30 m inside it.
        if (net == null || !net.covers(carLat, carLng, USE_EDGE_M)) {
            lastLine = null;
            return null;
        }
        lastLine = net.lineFor(carLat, carLng, speedMps, moving, bearingDeg, lastLine);
        return lastLine;
    }

    @Override
    public double distanceToRoad(double carLat, double carLng, float bearingDeg, double maxM) {
        if (released) return Double.NaN;
        RoadNetwork net = network;
        // NaN when the search radius could reach past the data that was read, rather than a
        // distance that might miss a road.
        if (net == null || !net.covers(carLat, carLng, maxM)) return Double.NaN;
        return net.distanceToRoad(carLat, carLng, bearingDeg, maxM);
    }

    public void release() {
        released = true;
        network = null;
        lastLine = null;
        HandlerThread t = thread;
        if (t != null) {
            // Close natives on the worker thread, then stop it, so no handle is torn down mid-read.
            handler.post(() -> {
                for (SafeMapFileReader r : readers.values()) {
                    try { r.close(); } catch (Exception ignored) {}
                }
                readers.clear();
            });
            t.quitSafely();
            thread = null;
            handler = null;
        }
    }

    private void requestRead(final double carLat, final double carLng) {
        if (thread == null) {
            thread = new HandlerThread("SnapRoadReader");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        readPending = true;
        handler.post(() -> {
            try {
                // release may have run between posting and running this.
                if (released) return;
                long t0 = SystemClock.elapsedRealtime();
                List<RoadNetwork.Piece> pieces = readRoads(carLat, carLng);
                // Centered on the fix that asked for the read, not on where the car is once the
                // read completes.
                RoadNetwork fresh = new RoadNetwork(carLat, carLng, READ_RADIUS_M, pieces);
                // Keeps a read that finishes late from publishing after release.
                if (!released) network = fresh;
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "read " + fresh.pieceCount() + " road pieces around "
                            + String.format(Locale.ROOT, "%.5f,%.5f", carLat, carLng)
                            + " in " + (SystemClock.elapsedRealtime() - t0) + " ms");
                }
            } catch (Exception e) {
                Log.w(TAG, "road read failed: " + e.getMessage());
            } finally {
                readPending = false;
            }
        });
    }

    // Collects parsed pieces for the tiles overlapping the read radius; runs on the worker thread. Serves
    // repeat reads from the LRU tile cache and opens readers only for files that actually cover the area.
    private List<RoadNetwork.Piece> readRoads(double carLat, double carLng) {
        List<SafeMapFileReader> coveringReaders = readersFor(carLat, carLng);
        List<RoadNetwork.Piece> pieces = new ArrayList<>();
        if (coveringReaders.isEmpty()) return pieces;
        // Cached tiles hold only the ways of the readers they were read from.
        if (!coveringReaders.equals(cachedReaders)) {
            tileCache.clear();
            cachedReaders = coveringReaders;
        }

        int[] r = tileRange(carLat, carLng, READ_RADIUS_M);
        // A way crossing several tiles is returned by each of them; keep it once.
        Set<String> seenWays = new HashSet<>();
        for (int tx = r[0]; tx <= r[2]; tx++) {
            for (int ty = r[1]; ty <= r[3]; ty++) {
                // tx fills the high 32 bits and ty the low 32. Masking ty keeps its sign bits out
                // of tx. Zoom-16 indices run 0..65535, so e.g. (34000, 22000) gives 34000 * 2^32 +
                // 22000.
                long id = ((long) tx << 32) | (ty & 0xffffffffL);
                List<RoadNetwork.Piece> tilePieces = tileCache.get(id);
                if (tilePieces == null) {
                    // Empty results are cached as well. A tile whose read threw for one reader is
                    // cached with only the other readers' pieces.
                    tilePieces = readTile(coveringReaders, tx, ty);
                    tileCache.put(id, tilePieces);
                }
                addNew(pieces, seenWays, tilePieces);
            }
        }
        return pieces;
    }

    // Reads the road pieces within the given radius from the given readers, without using the tile cache.
    static List<RoadNetwork.Piece> readRoads(List<SafeMapFileReader> coveringReaders, double lat,
                                             double lon, double radiusM) {
        List<RoadNetwork.Piece> pieces = new ArrayList<>();
        if (coveringReaders.isEmpty()) return pieces;
        int[] r = tileRange(lat, lon, radiusM);
        Set<String> seen = new HashSet<>();
        for (int tx = r[0]; tx <= r[2]; tx++) {
            for (int ty = r[1]; ty <= r[3]; ty++) {
                List<RoadNetwork.Piece> tilePieces = readTile(coveringReaders, tx, ty);
                addNew(pieces, seen, tilePieces);
            }
        }
        return pieces;
    }

    // The zoom-16 tile range (x0,y0,x1,y1) covering the square radius around a lat/lon.
    static int[] tileRange(double carLat, double carLng, double radiusM) {
        int[] r = new int[4];
        final long mapSize = MercatorProjection.getMapSize(READ_ZOOM);
        double px = MercatorProjection.longitudeToPixelX(carLng, mapSize);
        double py = MercatorProjection.latitudeToPixelY(carLat, mapSize);
        // Converts meters to pixels at this latitude. A zoom-16 tile is about 611 m wide at the
        // equator, so the 900 m span covers 2–3 tiles per axis. At 60° tiles are about 306 m wide,
        // giving 3–4 tiles per axis.
        double pr = radiusM / MercatorProjection.groundResolution(carLat, mapSize);
        r[0] = MercatorProjection.pixelXToTileX(px - pr, READ_ZOOM);
        r[1] = MercatorProjection.pixelYToTileY(py - pr, READ_ZOOM);
        r[2] = MercatorProjection.pixelXToTileX(px + pr, READ_ZOOM);
        r[3] = MercatorProjection.pixelYToTileY(py + pr, READ_ZOOM);
        return r;
    }

    // Reads one zoom-16 tile from every reader and converts its road ways; a failing reader is skipped.
    static List<RoadNetwork.Piece> readTile(List<SafeMapFileReader> readers, int tx, int ty) {
        List<RoadNetwork.Piece> pieces = new ArrayList<>();
        Tile tile = new Tile(tx, ty, READ_ZOOM);
        for (SafeMapFileReader reader : readers) {
            MapReadResult mrr;
            try {
                mrr = reader.readMapData(tile, tile);
            } catch (Exception e) {
                Log.v(TAG, "map read error: " + e.getMessage());
                continue;
            }

            if (mrr == null || mrr.ways == null) continue;
            for (Way way : mrr.ways) {
                RoadNetwork.Piece piece = toPiece(way);
                if (piece != null) pieces.add(piece);
            }
        }
        return pieces;
    }

    private static void addNew(List<RoadNetwork.Piece> pieces, Set<String> seenWays,
                               List<RoadNetwork.Piece> tilePieces) {
        for (RoadNetwork.Piece piece : tilePieces) {
            int last = piece.lats.length - 1;
            // Key is point count plus first and last coordinates. Two distinct ways that share
            // both ends and the point count are kept only once. toPiece guarantees at least two
            // points.
            String way = piece.lats.length + ":" + piece.lats[0] + "," + piece.lons[0]
                    + ":" + piece.lats[last] + "," + piece.lons[last];
            if (seenWays.add(way)) pieces.add(piece);
        }
    }

    // Converts a way into a road piece, or returns null when it has no usable line, its highway value has
    // no rank, or it is tagged as an area.
    static RoadNetwork.Piece toPiece(Way way) {
        if (way == null || way.geoPoints == null || way.geoPoints.length == 0 || way.tags == null
                || way.geoPoints[0] == null || way.geoPoints[0].length < 2) {
            return null;
        }
        // Only the first point array is used; any further arrays of the way are ignored.
        GeoPoint[] points = way.geoPoints[0];

        String highwayType = null;
        String oneway = null;
        String junction = null;
        String ref = null;
        String name = null;
        String area = null;
        for (Tag tag : way.tags) {
            // A key that repeats keeps its last value.
            if (tag == null || tag.key == null) continue;
            switch (tag.key) {
                case "oneway":
                    oneway = tag.value;
                    break;
                case "junction":
                    junction = tag.value;
                    break;
                case "highway":
                    highwayType = tag.value;
                    break;
                case "ref":
                    ref = tag.value;
                    break;
                case "name":
                    name = tag.value;
                    break;
                case "area":
                    area = tag.value;
                    break;
                default:
                    break;
            }
        }
        int highway = RoadNetwork.rankOf(highwayType);
        // A negative rank means the highway value is not a road this provider snaps to.
        if (highway < 0) return null;
        if ("yes".equals(area)) return null;

        double[] lats = new double[points.length];
        double[] lons = new double[points.length];
        for (int i = 0; i < points.length; i++) {
            lats[i] = points[i].getLatitude();
            lons[i] = points[i].getLongitude();
        }

        // The road key comes from ref, else name; the low bit is set so a named road never gets 0.
        if (ref == null) ref = name;
        // Forcing the low bit makes every key odd, e.g. "A1" hashes to 2064 and becomes 2065.
        // Distinct strings can still share a key.
        int refKey = (ref != null ? ref.hashCode() | 1 : 0);
        int oneWay = onewayOf(oneway, junction, highwayType);
        return new RoadNetwork.Piece(lats, lons, oneWay, highway, refKey, way.layer);
    }

    // One-way rules: explicit oneway wins (1/yes/true → forward, -1/reverse → reverse, anything else →
    // none); untagged roundabout/circular junctions and motorway/motorway_link are implied forward.
    static int onewayOf(String oneway, String junction, String highway) {
        // An explicit value beats the implied rules, so oneway=no on a motorway or roundabout
        // gives 0.
        if (oneway != null) {
            switch (oneway) {
                case "1":
                case "yes":
                case "true":
                    return 1;
                case "-1":
                case "reverse":
                    return -1;
                default:
                    return 0;
            }
        }
        if ("roundabout".equals(junction) || "circular".equals(junction)) return 1;
        if ("motorway".equals(highway) || "motorway_link".equals(highway)) return 1;
        return 0;
    }

    // ---- reader ownership ----

    // Returns cached readers for all files covering this point. When the supplier stops returning a source,
    // its reader is closed and the tile cache is cleared; opening a new reader clears it as well.
    private List<SafeMapFileReader> readersFor(double carLat, double carLng) {
        // A null supplier or result counts as no sources, which closes every open reader.
        List<MapFileTileSource> openSources = sourcesSupplier != null ? sourcesSupplier.get() : null;
        if (openSources == null) openSources = Collections.emptyList();

        if (!readers.isEmpty()) {
            // Identity containment, matching the identity-keyed reader map.
            Set<MapFileTileSource> live = Collections.newSetFromMap(new IdentityHashMap<>());
            live.addAll(openSources);
            Iterator<Map.Entry<MapFileTileSource, SafeMapFileReader>> it = readers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<MapFileTileSource, SafeMapFileReader> entry = it.next();
                if (!live.contains(entry.getKey())) {
                    try { entry.getValue().close(); } catch (Exception ignored) {}
                    it.remove();
                    // The removed file's ways must not stay in the cached tiles.
                    tileCache.clear();
                }
            }
        }

        List<SafeMapFileReader> out = new ArrayList<>(2);
        GeoPoint at = new GeoPoint(carLat, carLng);
        for (MapFileTileSource source : openSources) {
            if (source == null || source.getMapInfo() == null || source.getMapInfo().boundingBox == null) {
                continue;
            }
            // Coverage is judged at the car point only. Near a file's edge, tiles that reach past
            // it are read from the files containing the car.
            if (!source.getMapInfo().boundingBox.contains(at)) continue;
            SafeMapFileReader reader = readers.get(source);
            if (reader == null) {
                reader = SafeMapFileReader.open(source);
                // A file that fails to open is skipped this time and tried again on the next read.
                if (reader == null) continue;
                readers.put(source, reader);
                // Tiles cached before this file opened lack its ways.
                tileCache.clear();
            }
            out.add(reader);
        }
        return out;
    }

}
