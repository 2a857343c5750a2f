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

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads community tiles around the rider and keeps the suggestions in memory only.
 *
 * Threading: fetch and parse run on a single worker thread, results are applied on the main thread;
 * the snapshot is read through a volatile reference.
 */
public final class SuggestionTiles {

    private static final String TAG = "SuggestionTiles";
    static final int ZOOM = 13;
    /** Tiles loaded on each side of the rider's tile. */
    static final int SPAN = 2;
    /** Snapshot age after which it is reloaded. */
    static final long REFRESH_MS = 30L * 60_000L;
    /** Distance moved after which the snapshot is reloaded, metres. */
    static final double MOVE_M = 2000;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs every load in submission order. Being a daemon, it does not keep the
     * process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ImproveMapSuggest");
        t.setDaemon(true);
        return t;
    });
    private final Context app;

    /**
     * This is volatile because the worker reads it in nearby() while the main thread replaces it.
     */
    private volatile Suggestions current = new Suggestions();
    private double centerLat = Double.NaN, centerLon = Double.NaN;
    private long loadedMs;
    /**
     * Cleared only in the posted main-thread callback, so around() starts no second load until the
     * first is applied.
     */
    private boolean loading;

    public SuggestionTiles(Context context) {
        this.app = context.getApplicationContext();
    }

    /** Snapshot for the notifier — reads never block and never see a half-built set. */
    public Suggestions current() {
        return current;
    }

    /** Refresh the snapshot when the rider has moved far enough or the data is old enough. */
    public void around(double lat, double lon) {
        if (loading || !due(lat, lon, System.currentTimeMillis())) return;
        // The centre is moved before the load so that due() immediately measures from the new
        // centre.
        loading = true;
        centerLat = lat;
        centerLon = lon;
        final double lat0 = lat, lon0 = lon;
        worker.execute(() -> {
            Suggestions next = load(lat0, lon0);
            main.post(() -> {
                current = next;
                // Stamped on completion, so REFRESH_MS counts from when the snapshot was applied,
                // not requested.
                loadedMs = System.currentTimeMillis();
                loading = false;
            });
        });
    }

    private boolean due(double lat, double lon, long now) {
        // A NaN centre means nothing has been requested yet.
        return Double.isNaN(centerLat)
                || now - loadedMs >= REFRESH_MS
                || OsmGeoMath.distanceMeters(centerLat, centerLon, lat, lon) >= MOVE_M;
    }

    /**
     * Suggestions within {@code radiusM} of the rider, nearest first, at most {@code max}. Reuses the
     * loaded snapshot while it is not due; otherwise loads on the worker. The result is delivered on
     * the main thread.
     */
    public void nearby(double lat, double lon, double radiusM, int max,
            Consumer<List<Suggestions.Near>> result) {
        // nearby() ignores the loading flag. Its load and one from around() queue on the same
        // worker and run one after another.
        boolean fresh = due(lat, lon, System.currentTimeMillis());
        if (fresh) {
            // Mark before the work leaves so a burst of calls does not queue one download per call.
            centerLat = lat;
            centerLon = lon;
        }
        worker.execute(() -> {
            // Without a reload, the worker reads whichever snapshot is current when the task runs.
            Suggestions set = fresh ? load(lat, lon) : current;
            List<Suggestions.Near> roads = set.nearby(lat, lon, radiusM, max);
            main.post(() -> {
                if (fresh) {
                    current = set;
                    loadedMs = System.currentTimeMillis();
                }
                result.accept(roads);
            });
        });
    }

    private Suggestions load(double lat, double lon) {
        Suggestions set = new Suggestions();

        // Standard web-mercator tile indices. Zoom 13 has 8192 tiles per axis, and longitude 0
        // gives tx = 4096.
        int tx = (int) Math.floor((lon + 180.0) / 360.0 * (1 << ZOOM));
        double lr = Math.toRadians(lat);
        int ty = (int) Math.floor((1.0 - Math.log(Math.tan(lr) + 1.0 / Math.cos(lr)) / Math.PI) / 2.0 * (1 << ZOOM));

        int loaded = 0;
        // SPAN 2 covers a 5×5 block, so up to 25 requests per load.
        for (int dx = -SPAN; dx <= SPAN; dx++) {
            for (int dy = -SPAN; dy <= SPAN; dy++) {
                int x = tx + dx, y = ty + dy;
                // Indices outside 0..8191 are skipped, not wrapped, so fewer tiles load at the
                // grid edges.
                if (x < 0 || y < 0 || x >= (1 << ZOOM) || y >= (1 << ZOOM)) continue;
                byte[] tile = fetch(x, y);
                if (tile == null) continue;
                loaded++;
                try {
                    for (CommunityTile.Feature feature : CommunityTile.decode(tile, ZOOM, x, y)) {
                        for (double[][] line : feature.lines) {
                            // Suggestion.of returns null for features that don't qualify, and
                            // add() ignores null.
                            set.add(Suggestion.of(feature.props, line[0], line[1]));
                        }
                    }
                } catch (Exception e) {
                    // One bad tile must not take the snapshot offline; skip, keep the rest.
                    Log.w(TAG, "Tile " + ZOOM + "/" + x + "/" + y + " unreadable: " + e.getMessage());
                }
            }
        }
        // The grouping is built here, before the set is published, so readers on other threads
        // never compute it.
        set.prepare();
        Log.d(TAG, "Suggestions around " + lat + "," + lon + ": " + set.size()
                + " from " + loaded + " tiles");
        return set;
    }

    private byte[] fetch(int x, int y) {
        Request request = new Request.Builder()
                .url("https://community-tiles.example/planner/xyz/community/" + ZOOM + "/" + x + "/" + y + ".mvt")
                .get()
                .build();
        // try-with-resources closes the response and frees the connection, even on the early
        // return.
        try (Response response = client(app).newCall(request).execute()) {
            ResponseBody body = response.body();
            // 204 (empty tile) and error responses alike mean "nothing here".
            if (!response.isSuccessful() || body == null || response.code() == 204) return null;
            return body.bytes();
        } catch (Exception e) {
            // Network failure: the tile is skipped.
            return null;
        }
    }

    /**
     * Volatile is required for the double-checked locking in client().
     */
    private static volatile OkHttpClient http;

    /** Lazily built shared client for community tile requests. */
    private static OkHttpClient client(Context context) {
        OkHttpClient client = http;
        if (client == null) {
            synchronized (SuggestionTiles.class) {
                client = http;
                if (client == null) {
                    client = OnlineLayerManager.communityTilesHttpBuilder(context).build();
                    http = client;
                }
            }
        }
        return client;
    }
}
