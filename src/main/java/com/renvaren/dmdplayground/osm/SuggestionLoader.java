package com.renvaren.dmdplayground.osm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.map.OnlineLayerManager;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import unnamed.h81;
import unnamed.tn1;
import unnamed.un1;
import unnamed.ym1;

/**
 * Fetches community-layer routes from the vector tiles around a location and indexes them as
 * suggestions.
 *
 * <p>Re-fetches only when the fix has moved past a radius or an interval has passed since the
 * last fetch.
 */
public final class SuggestionLoader {

    /** Re-fetch once the current fix is more than this far from the last fetch point. */
    private static final double REFETCH_DISTANCE_M = 2_000;
    /** Or once this much time has passed since the last fetch. */
    private static final long REFETCH_INTERVAL_MS = 30 * 60_000;

    /**
     * Posts here put each new result in place on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so fetches and matches run one at a time in submission order. Daemon, so
     * it never keeps the process alive.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(
            r -> {
                Thread t = new Thread(r, "ImproveMapSuggest");
                t.setDaemon(true);
                return t;
            });

    public final Context appContext;
    /**
     * Volatile because the worker reads it in findNearby while the main thread replaces it.
     */
    public volatile WayIndex suggestions = new WayIndex();

    /** Where the last fetch was taken, and when, to decide whether to take another. */
    public double lastLat = Double.NaN;
    public double lastLon = Double.NaN;
    public long lastFetchMillis;
    /**
     * Keeps refresh from starting a fetch while one runs. The task posted to the main thread
     * clears it when a result lands.
     */
    public boolean fetching;

    public SuggestionLoader(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Fetch suggestions around {@code (lat, lon)} when the last fetch is too old or too far
     * away. Safe to call often: it does nothing while a fetch runs or when a fetch is not
     * warranted. The result replaces the current set wholesale once it arrives.
     */
    public void refresh(double lat, double lon) {
        if (fetching) return;
        long now = System.currentTimeMillis();
        if (!shouldRefresh(lat, lon, now)) return;
        fetching = true;
        // The position is recorded when the fetch starts. lastFetchMillis is set only when the
        // result lands, so the interval counts from arrival.
        lastLat = lat;
        lastLon = lon;
        executor.execute(() -> {
            WayIndex loaded = buildSuggestions(lat, lon);
            mainHandler.post(() -> {
                suggestions = loaded;
                lastFetchMillis = System.currentTimeMillis();
                fetching = false;
            });
        });
    }

    /** The current set of community suggestions, possibly empty. */
    public WayIndex getSuggestions() {
        return suggestions;
    }

    /** Whether a fetch is warranted at this point, given how far and how recently the last one was. */
    public final boolean shouldRefresh(double lat, double lon, long now) {
        // lastLat is NaN only before any fetch, so the first call always fetches.
        if (Double.isNaN(lastLat)) return true;
        if (now - lastFetchMillis >= REFETCH_INTERVAL_MS) return true;
        return GeoMath.distanceMeters(lastLat, lastLon, lat, lon) >= REFETCH_DISTANCE_M;
    }

    /**
     * Fetch the community tiles around a point and index their ways as suggestions.
     * Runs on the worker thread.
     */
    public final WayIndex buildSuggestions(double lat, double lon) {
        WayIndex index = new WayIndex();
        final int zoom = 13;
        long n = 1L << zoom;
        // Standard slippy-map tile numbering. At zoom 13, n = 8192; lon 0 and lat 0 both give
        // 4096, so the center tile is 13/4096/4096.
        int centerX = (int) Math.floor((lon + 180.0) / 360.0 * n);
        double rad = Math.toRadians(lat);
        int centerY = (int) Math.floor((1.0
                - Math.log(Math.tan(rad) + 1.0 / Math.cos(rad)) / Math.PI) / 2.0 * n);

        final int radius = 2; // 5x5 block of tiles around the center
        int loaded = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                int x = centerX + dx;
                int y = centerY + dy;
                // Skips tiles outside the 0..n-1 grid. This happens when the center is within two
                // tiles of an edge.
                if (x < 0 || y < 0 || x >= n || y >= n) continue;
                byte[] tile = fetchTile(x, y);
                if (tile == null) continue;
                loaded++;
                // A tile that fails to decode is logged and skipped, and the other tiles still
                // load. Ways already added from it before the failure stay in the index.
                try {
                    for (TileDecoder.TaggedPaths way : TileDecoder.decodeTile(tile, zoom, x, y)) {
                        for (double[][] path : way.paths) {
                            index.addWay(TrackSegment.fromTags(way.tags, path[0], path[1]));
                        }
                    }
                } catch (Exception e) {
                    Log.w("SuggestionTiles", "Tile " + zoom + "/" + x + "/" + y
                            + " unreadable: " + e.getMessage());
                }
            }
        }
        // Called once, after every tile's ways have been added.
        index.refreshGroups();
        Log.d("SuggestionTiles", "Suggestions around " + lat + "," + lon + ": "
                + index.size() + " from " + loaded + " tiles");
        return index;
    }

    /**
     * The nearest community-layer routes to {@code (lat, lon)} within {@code radiusMeters}, at
     * most {@code limit}. The tiles are fetched again only when a refresh is warranted.
     * Matching runs off the UI thread; {@code onResult} is delivered on the main thread.
     */
    public void findNearby(double lat, double lon, double radiusMeters, int limit,
                    Consumer onResult) {
        // Rebuild only when warranted, else match against the candidates already here.
        boolean rebuild = shouldRefresh(lat, lon, System.currentTimeMillis());
        if (rebuild) {
            lastLat = lat;
            lastLon = lon;
        }
        executor.execute(() -> {
            // Without a rebuild, this matches against whatever set is current, which may be empty.
            WayIndex index = rebuild ? buildSuggestions(lat, lon) : suggestions;
            List result = index.findMatches(lat, lon, radiusMeters, limit);
            // A rebuilt index becomes the current set on the main thread, then the matches are handed over.
            mainHandler.post(() -> {
                if (rebuild) {
                    suggestions = index;
                    lastFetchMillis = System.currentTimeMillis();
                }
                onResult.accept(result);
            });
        });
    }

    /** One community tile's bytes, or null when unavailable. */
    public final byte[] fetchTile(int x, int y) {
        // The zoom in this path must stay equal to the zoom buildSuggestions uses to compute x and
        // y.
        ym1 request = new ym1.a()
                .y("https://free-maps.advhub.net/planner/xyz/community/13/" + x + "/" + y + ".mvt")
                .i()
                .b();
        try (tn1 response = getClient(appContext).B(request).f()) {
            un1 body = response.d();
            // A 204 counts as no tile. Any exception also yields null, so one bad tile loses only
            // itself.
            if (!response.E() || body == null || response.i() == 204) return null;
            return body.d();
        } catch (Exception e) {
            return null;
        }
    }

    /** The shared client for suggestion tiles, built once from the map's tile client. */
    public static volatile h81 client;

    public static h81 getClient(Context context) {
        h81 c = client;
        if (c == null) {
            synchronized (SuggestionLoader.class) {
                c = client;
                if (c == null) {
                    // Built from OnlineLayerManager's tile client on first use. The volatile field
                    // and the second check under the lock keep it to one instance.
                    c = OnlineLayerManager.buildTileClient(context).c();
                    client = c;
                }
            }
        }
        return c;
    }
}
