package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.renvaren.dmdplayground.map.offline.MapFileManager;
import com.renvaren.dmdplayground.map.offline.TileCacheManager;
import com.renvaren.dmdplayground.utils.CheckInternetStatus;

import java.io.ByteArrayOutputStream;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.tiling.source.bitmap.BitmapTileSource;

/**
 * Manages the online raster tile overlay layers on the map.
 */
public class OnlineLayerManager {

    private BitmapTileLayer activeFiresLayer;
    private BitmapTileLayer fireDangerLayer;
    private BitmapTileLayer weatherPrecipLayer;
    private BitmapTileLayer weatherTempLayer;
    private BitmapTileLayer weatherWindLayer;
    private boolean weatherPrecipEnabled = false;
    private boolean weatherWindEnabled = false;
    private boolean weatherTempEnabled = false;
    private boolean activeFiresEnabled = false;
    private boolean fireDangerEnabled = false;
    private boolean foregrounded = false;
    private String fireBuildDayStamp = null;
    private final Handler weatherRefreshHandler = new Handler(Looper.getMainLooper());
    private long lastWeatherRefreshMs = 0L;
    private boolean buildingsWereEnabled = true;
    private boolean buildingsAutoDisabled = false;
    private final Context context;
    private final org.oscim.map.Map vtmMap;
    private final MapLayerManager mapLayerManager;

    /**
     * Raster tile overlay layers available.
     */
    public enum OnlineLayerId {
        ESRI_SATELLITE,
        US_TOPO,
        SWEDEN_LANTMATERIET,
        AUSTRALIA_GEOSCIENCE,
        NORWAY_KARTVERKET,
        CZECH_ZM50,
        FRANCE_IGN,
        HILLSHADING,
        GPS_TRACES,
        COMMUNITY_WAYS,
        WEATHER_PRECIPITATION,
        WEATHER_WIND,
        WEATHER_TEMPERATURE,
        ACTIVE_FIRES,
        FIRE_DANGER,
        APPS_PT,
        APPS_NORIDE_PT
    }

    // ---- Fire layer refresh (ACTIVE_FIRES every check, FIRE_DANGER daily) ----

    /**
     * Checks whether the fire layers need a rebuild, based on whether the
     * UTC day changed since the last build.
     */
    private void maybeRefreshFireLayers(boolean forceRefresh) {
        String currentDay = utcDateToday();
        // The stamp compares only the day string, so the first call after construction (null
        // stamp) always counts as a new day.
        boolean newDay = !currentDay.equals(fireBuildDayStamp);

        // ACTIVE_FIRES: rebuild whenever enabled
        if (activeFiresEnabled) {
            rebuildFireLayer(OnlineLayerId.ACTIVE_FIRES);
        }

        // FIRE_DANGER: rebuild if day changed or forced
        if (fireDangerEnabled && (newDay || forceRefresh)) {
            rebuildFireLayer(OnlineLayerId.FIRE_DANGER);
        }

        // The stamp advances on every call, even when FIRE_DANGER is off. A day change seen while
        // it is disabled does not cause a rebuild on a later call.
        fireBuildDayStamp = currentDay;
    }

    /**
     * Removes the current fire layer instance (if any) and builds a fresh
     * one from the current tile source. Re-inserts at the correct z-order.
     */
    private void rebuildFireLayer(OnlineLayerId layerId) {
        if (layerId == OnlineLayerId.ACTIVE_FIRES) {
            if (!activeFiresEnabled) return;
            if (activeFiresLayer != null) {
                // The old instance is removed before the new one is created, so the layer list
                // never holds two copies of the same fire layer.
                detachAndRemove(activeFiresLayer);
            }
            // If creation fails, the field becomes null and the layer stays absent until the next
            // rebuild.
            activeFiresLayer = createTileLayer(OnlineLayerId.ACTIVE_FIRES, 1.0f);
            if (activeFiresLayer != null) {
                vtmMap.layers().add(computeTileLayerInsertIndex(9), activeFiresLayer);
                forceLayerRefresh(activeFiresLayer);
            }
        } else if (layerId == OnlineLayerId.FIRE_DANGER) {
            if (!fireDangerEnabled) return;
            if (fireDangerLayer != null) {
                detachAndRemove(fireDangerLayer);
            }
            fireDangerLayer = createTileLayer(OnlineLayerId.FIRE_DANGER, 0.5f);
            if (fireDangerLayer != null) {
                vtmMap.layers().add(computeTileLayerInsertIndex(8), fireDangerLayer);
                forceLayerRefresh(fireDangerLayer);
            }
        }
        // The new layer was inserted by index, so overlays are raised again to keep them above it.
        mapLayerManager.bringOverlaysToFront();
        vtmMap.updateMap(true);
    }

    // ---- Weather layer refresh (10-min timer) ----

    private boolean anyWeatherLayerEnabled() {
        return weatherPrecipEnabled || weatherWindEnabled || weatherTempEnabled;
    }

    private void armWeatherRefreshTimer() {
        // Any pending run is removed first, so repeated calls never queue more than one refresh.
        // The delay is 10 × 60 × 1000 = 600,000 ms.
        weatherRefreshHandler.removeCallbacks(weatherRefreshRunnable);
        if (foregrounded && anyWeatherLayerEnabled()) {
            weatherRefreshHandler.postDelayed(weatherRefreshRunnable, 10L * 60L * 1000L);
        }
    }

    /**
     * Reloads the weather layers so their tiles stay near-current.
     * No-op if offline; assumed online if the check itself fails.
     */
    private void refreshWeatherLayers() {
        // If the connectivity check itself throws, the device is assumed online and the refresh
        // goes ahead.
        boolean connected = true;
        try {
            connected = CheckInternetStatus.isConnected(context);
        } catch (Throwable ignored) {
        }
        if (!connected) return;

        refreshWeatherLayer(weatherPrecipLayer);
        refreshWeatherLayer(weatherWindLayer);
        refreshWeatherLayer(weatherTempLayer);

        // elapsedRealtime is monotonic and unaffected by wall-clock changes. It is only updated
        // when the refresh actually ran.
        lastWeatherRefreshMs = android.os.SystemClock.elapsedRealtime();
        vtmMap.updateMap(true);
    }

    private void refreshWeatherLayer(BitmapTileLayer layer) {
        if (layer == null) return;
        // Reinitialising the tile manager makes the layer request its tiles anew instead of
        // keeping the loaded ones. The position event then loads tiles for the current view.
        layer.getManager().init();
        forceLayerRefresh(layer);
    }

    // ---- Buildings auto-dismiss ----

    private void autoDismissBuildings(boolean enable) {
        MapFileManager mgr = mapLayerManager.getMapFileManager();
        if (mgr == null) return;
        // The flag keeps this idempotent. A second enable does not overwrite the remembered state
        // with the already-disabled value, and restore only re-enables buildings if they were on
        // before.
        if (enable && !buildingsAutoDisabled) {
            buildingsWereEnabled = mgr.isBuildingsEnabled();
            if (buildingsWereEnabled) mgr.setBuildingsEnabled(false);
            buildingsAutoDisabled = true;
            Log.d("OnlineLayerManager", "Buildings auto-disabled for online raster layer");
        } else if (!enable && buildingsAutoDisabled) {
            if (buildingsWereEnabled) mgr.setBuildingsEnabled(true);
            buildingsAutoDisabled = false;
            Log.d("OnlineLayerManager", "Buildings restored (online raster layer removed)");
        }
    }

    private BitmapTileLayer createTileLayer(OnlineLayerId id, float alpha) {
        try {
            BitmapTileSource source = buildTileSource(id);
            // Returns null for an unsupported id, and also for any exception during construction.
            // Callers must check for null before adding the layer.
            if (source == null) return null;

            // ESRI satellite uses an unpooled layer.
            // All other layers use the standard pooled layer.
            BitmapTileLayer layer;
            if (id == OnlineLayerId.ESRI_SATELLITE) {
                layer = new UnpooledBitmapTileLayer(vtmMap, source);
            } else {
                layer = new BitmapTileLayer(vtmMap, source);
            }
            // The false argument sets the alpha without requesting a redraw. Callers trigger the
            // refresh themselves.
            layer.setBitmapAlpha(alpha, false);
            return layer;
        } catch (Exception e) {
            Log.e("OnlineLayerManager", "Failed to create tile layer for " + id + ": " + e.getMessage(), e);
            return null;
        }
    }

    // ── Precipitation enhancer ───────────────────────────────────────────────

    /**
     * 256-entry lookup table: alpha is used as intensity level (0–255),
     * mapped to app precipitation color. Palette interpolated between stops.
     */
    private static final int[] PRECIP_LUT = buildPrecipLut();

    private static int[] buildPrecipLut() {
        int[] lut = new int[256];
        // Index 0 is never filled and stays 0, so fully transparent source pixels stay fully
        // transparent. A level above the last stop's level matches no segment and also stays 0.
        for (int i = 1; i < 256; i++) {
            for (int j = 0; j < PRECIP_PALETTE.length - 1; j++) {
                int[] lo = PRECIP_PALETTE[j];
                int[] hi = PRECIP_PALETTE[j + 1];
                // Stops are read as {level, r, g, b, a} in ascending level order, and the first
                // segment whose upper level reaches i is used. For example, with stops at levels 0
                // and 100, i = 50 gives t = 0.5, so each channel is the midpoint.
                if (i <= hi[0]) {
                    float t = (float)(i - lo[0]) / (hi[0] - lo[0]);
                    int r = Math.round(lo[1] + (hi[1] - lo[1]) * t);
                    int g = Math.round(lo[2] + (hi[2] - lo[2]) * t);
                    int b = Math.round(lo[3] + (hi[3] - lo[3]) * t);
                    int a = Math.round(lo[4] + (hi[4] - lo[4]) * t);
                    // Packs ARGB as one int. Each channel must be 0–255, or it spills into the
                    // neighbouring byte.
                    lut[i] = (a << 24) | (r << 16) | (g << 8) | b;
                    break;
                }
            }
        }
        return lut;
    }

    /**
     * OkHttp interceptor that remaps precipitation tile colors.
     * Keeps intensity from the tile's alpha channel; replaces color with app palette.
     */
    private static okhttp3.Interceptor createPrecipEnhanceInterceptor() {
        return chain -> {
            okhttp3.Request request = chain.request();
            okhttp3.Response response = chain.proceed(request);
            if (!response.isSuccessful() || response.body() == null) return response;

            byte[] tileBytes = response.body().bytes();
            // The body has been fully read into memory, so the upstream response is closed here.
            response.close();

            // A null result (undecodable PNG or remap error) falls back to the original bytes, so
            // the tile is still shown, just in its source colours.
            byte[] enhanced = remapPrecipTile(tileBytes);
            if (enhanced == null) enhanced = tileBytes;

            // The rebuilt response is always 200 with image/png. Headers from the server response
            // are not carried over.
            return new okhttp3.Response.Builder()
                    .request(request)
                    .protocol(okhttp3.Protocol.HTTP_1_1)
                    .code(200)
                    .message("OK")
                    .body(okhttp3.ResponseBody.create(
                            okhttp3.MediaType.parse("image/png"), enhanced))
                    .build();
        };
    }

    /** Decodes PNG, remaps pixel colors to app palette, re-encodes as PNG. */
    private static byte[] remapPrecipTile(byte[] pngBytes) {
        try {
            Bitmap bmp = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length);
            if (bmp == null) return null;

            int w = bmp.getWidth();
            int h = bmp.getHeight();
            int[] pixels = new int[w * h];
            bmp.getPixels(pixels, 0, w, 0, 0, w, h);
            // The pixels were copied into the array, so the decoded bitmap can be freed before the
            // output is built.
            bmp.recycle();

            // Remap each pixel: use alpha as intensity index into LUT
            for (int i = 0; i < pixels.length; i++) {
                // Only the source alpha is read. The source RGB is discarded, so two tiles that
                // differ only in hue come out identical.
                int level = pixels[i] >>> 24; // 0x00–0xFF from source alpha
                pixels[i] = PRECIP_LUT[level];
            }

            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            out.setPixels(pixels, 0, w, 0, 0, w, h);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            out.compress(Bitmap.CompressFormat.PNG, 100, baos);
            out.recycle();
            return baos.toByteArray();
        } catch (Exception e) {
            Log.w("OnlineLayerManager", "Precip remap failed: " + e.getMessage());
            return null;
        }
    }

    // ── Over-Zoom Interceptor ────────────────────────────────────────────────

    /**
     * Serves tiles beyond {@code maxZoom} from an ancestor tile:
     * <ol>
     *   <li>Tiles at or below {@code maxZoom} are fetched directly first</li>
     *   <li>Otherwise fetches the nearest available ancestor tile (up to 6 levels up)</li>
     *   <li>Crops to the correct 1/2^N quadrant and upscales to the parent's size</li>
     *   <li>Returns the enlarged PNG to the renderer</li>
     * </ol>
     *
     * <p>An {@link OverZoomMemo} holds upscaled tiles and decoded parent
     * bitmaps so panning/zooming doesn't re-fetch or re-decode repeatedly.</p>
     *
     * @param maxZoom  The maximum tile zoom the server actually serves
     * @param fmt      The current URL format (ZXY or ZYX) of the template
     */
    private static okhttp3.Interceptor createOverZoomInterceptor(int maxZoom,
            TileCacheManager.TilePathFormat fmt) {
        return createOverZoomInterceptor(maxZoom, fmt, new OverZoomMemo<>());
    }

    /**
     * Variant of {@link #createOverZoomInterceptor(int, TileCacheManager.TilePathFormat)}
     * that accepts the {@link OverZoomMemo} to use.
     */
    static okhttp3.Interceptor createOverZoomInterceptor(int maxZoom,
            TileCacheManager.TilePathFormat fmt,
            OverZoomMemo<Bitmap> memo) {
        return chain -> {
            okhttp3.Request request = chain.request();
            String origUrl = request.url().toString();

            // 1. Parse the requested tile coordinates
            int[] zxy = parseZXY(origUrl, fmt);
            if (zxy == null) return chain.proceed(request);
            int tz = zxy[0], tx = zxy[1], ty = zxy[2];

            if (tz <= maxZoom) {
                // Tile exists server-side — fetch it.
                okhttp3.Response response = chain.proceed(request);
                if (response.isSuccessful()
                        && response.body() != null) {
                    byte[] body = response.body().bytes();
                    // Bodies under 200 bytes are treated as empty placeholder tiles.
                    response.close();
                    // A direct fetch that is unsuccessful or under 200 bytes does not return. It
                    // falls through to the memo and the ancestor walk, so empty placeholders
                    // inside the served range are also filled from a parent.
                    if (body.length >= 200) {
                        return new okhttp3.Response.Builder()
                                .request(request)
                                .protocol(okhttp3.Protocol.HTTP_1_1)
                                .code(200).message("OK")
                                .body(okhttp3.ResponseBody.create(
                                        okhttp3.MediaType.parse("image/png"), body))
                                .build();
                    }
                } else {
                    response.close();
                }
            }

            // 2. Memo hit — upscaled PNG bytes already computed
            byte[] cached = memo.tile(origUrl);
            if (cached != null) {
                return new okhttp3.Response.Builder()
                        .request(request)
                        .protocol(okhttp3.Protocol.HTTP_1_1)
                        .code(200).message("OK")
                        .body(okhttp3.ResponseBody.create(
                                okhttp3.MediaType.parse("image/png"), cached))
                        .build();
            }

            // 3. Walk up the pyramid — try the nearest ancestor first,
            //    falling through to the next level up if it fails or comes back empty.
            //    Decoded parent bitmaps held by the memo are reused.
            int minTz = Math.max(0, maxZoom - 6);
            // The walk starts one level above the request, but never above maxZoom. For example,
            // with maxZoom 16 and tz 18, it tries 16, 15, … down to 10 (minTz = 16 - 6). If tz - 1
            // is already below minTz, the loop never runs and the result is 204.
            int tryZoom = Math.min(tz - 1, maxZoom);
            int shift = 0;
            String parentUrl = null;
            Bitmap parentBitmap = null;
            byte[] parentBytes = null;
            while (tryZoom >= minTz) {
                shift = tz - tryZoom;
                // The parent coordinates are the child coordinates shifted right by the level
                // difference. For example, tx = 13 with shift 2 gives parent x 3.
                parentUrl = replaceZXY(origUrl, fmt, tryZoom, tx >> shift, ty >> shift);
                Bitmap cachedBitmap = memo.parent(parentUrl);
                // A held decoded parent wins over a network fetch. In that case parentBytes stays
                // null, and the log shows "held".
                if (cachedBitmap != null) {
                    parentBitmap = cachedBitmap;
                    break;
                }
                okhttp3.Response parentResponse = chain.proceed(
                        request.newBuilder().url(parentUrl).build());
                if (parentResponse.isSuccessful() && parentResponse.body() != null) {
                    byte[] p = parentResponse.body().bytes();
                    parentResponse.close();
                    if (p.length >= 200) {
                        parentBytes = p;
                        break;
                    }
                } else {
                    parentResponse.close();
                }
                tryZoom--;
            }

            // 4. No ancestor tile found at any level — return a 204 No Content.
            if (parentBytes == null && parentBitmap == null) {
                return new okhttp3.Response.Builder()
                        .request(request)
                        .protocol(okhttp3.Protocol.HTTP_1_1)
                        .code(204).message("No Content")
                        .body(okhttp3.ResponseBody.create(
                                okhttp3.MediaType.parse("image/png"), new byte[0]))
                        .build();
            }

            try {
                // 5. Decode the parent if we fetched raw bytes (cache miss)
                if (parentBytes != null && parentBitmap == null) {
                    parentBitmap = memo.parent(parentUrl, parentBytes,
                            bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                }
                // A null from the memo's decode means the parent bytes could not be turned into a
                // bitmap, so the result is No Content.
                if (parentBitmap == null) {
                    return new okhttp3.Response.Builder()
                            .request(request)
                            .protocol(okhttp3.Protocol.HTTP_1_1)
                            .code(204).message("No Content")
                            .body(okhttp3.ResponseBody.create(
                                    okhttp3.MediaType.parse("image/png"), new byte[0]))
                            .build();
                }

                // 6. Bitmap crop — extract the correct quadrant and upscale
                int parentSize = parentBitmap.getWidth();
                int scale = 1 << shift; // e.g. shift=1 → 2, shift=2 → 4
                // For example, with a 256 px parent and shift 2, scale is 4 and cellSize is 64. tx
                // = 13 then gives offsetX = (13 % 4) * 64 = 64. The max(1, …) keeps the source
                // rect non-empty when scale exceeds the tile size.
                int cellSize = Math.max(1, parentSize / scale);
                int offsetX = (tx % scale) * cellSize;
                int offsetY = (ty % scale) * cellSize;

                // The output keeps the parent's pixel size, so the renderer gets a normal-sized
                // tile that covers 1/scale of the parent's width.
                int size = parentSize;
                Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                android.graphics.Canvas canvas = new android.graphics.Canvas(output);
                // Bitmap filtering smooths the enlarged pixels instead of producing hard blocks.
                android.graphics.Paint paint = new android.graphics.Paint(
                        android.graphics.Paint.FILTER_BITMAP_FLAG);

                android.graphics.Rect src = new android.graphics.Rect(
                        offsetX, offsetY,
                        Math.min(offsetX + cellSize, parentBitmap.getWidth()),
                        Math.min(offsetY + cellSize, parentBitmap.getHeight()));
                android.graphics.Rect dst = new android.graphics.Rect(0, 0, size, size);
                canvas.drawBitmap(parentBitmap, src, dst, paint);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless on Android, so the quality value 90 has no effect.
                output.compress(Bitmap.CompressFormat.PNG, 90, baos);
                // Only the output is recycled. The parent bitmap is left alone because the memo
                // holds it for later tiles under the same ancestor.
                output.recycle();
                byte[] upscaled = baos.toByteArray();

                // 7. Memo the final upscaled result
                memo.putTile(origUrl, upscaled);

                Log.d("OnlineLayerManager", "OverZoom: z=" + tz + " → used z=" + tryZoom
                        + " (" + (parentBytes != null ? parentBytes.length + "B" : "held")
                        + " → " + upscaled.length + "B)");

                return new okhttp3.Response.Builder()
                        .request(request)
                        .protocol(okhttp3.Protocol.HTTP_1_1)
                        .code(200).message("OK")
                        .body(okhttp3.ResponseBody.create(
                                okhttp3.MediaType.parse("image/png"), upscaled))
                        .build();
            } catch (Exception e) {
                Log.w("OnlineLayerManager", "OverZoom crop failed: " + e.getMessage());
                // Any crop or encode failure yields an empty 204 rather than an error, so the
                // request never throws out of the interceptor here.
                return new okhttp3.Response.Builder()
                        .request(request)
                        .protocol(okhttp3.Protocol.HTTP_1_1)
                        .code(204).message("No Content")
                        .body(okhttp3.ResponseBody.create(
                                okhttp3.MediaType.parse("image/png"), new byte[0]))
                        .build();
            }
        };
    }

    // ── Supersampling Interceptor ────────────────────────────────────────────

    /**
     * When a tile at zoom {@code minZoom..maxZoom-1} is requested, fetches
     * the 4 child tiles at {@code z+1} one after another, stitches them into
     * a single bitmap of twice the size, and returns it as a JPEG (quality 88).
     *
     * <p>Only activates for zooms in [minZoom, maxZoom). Outside that range
     * the original request is passed through unchanged.</p>
     */
    static okhttp3.Interceptor createSupersampleInterceptor(int minZoom, int maxZoom,
                                                                   TileCacheManager.TilePathFormat fmt) {
        return chain -> {
            okhttp3.Request request = chain.request();
            String origUrl = request.url().toString();

            int[] zxy = parseZXY(origUrl, fmt);
            if (zxy == null) return chain.proceed(request);

            int z = zxy[0], x = zxy[1], y = zxy[2];

            // Only supersample zooms in [minZoom, maxZoom)
            if (z < minZoom || z >= maxZoom) return chain.proceed(request);

            android.graphics.Bitmap[] quads = new android.graphics.Bitmap[4];
            try {
                // 2x2 grid: (x*2+i, y*2+j) at z+1
                for (int j = 0; j < 2; j++) {
                    for (int i = 0; i < 2; i++) {
                        int childX = x * 2 + i;
                        int childY = y * 2 + j;
                        // For example, z = 10, x = 5, y = 7 fetches z 11 tiles (10,14), (11,14),
                        // (10,15), (11,15). They are stored row-major at index j * 2 + i.
                        String childUrl = replaceZXY(origUrl, fmt, z + 1, childX, childY);
                        okhttp3.Request childReq = request.newBuilder().url(childUrl).build();
                        okhttp3.Response resp = chain.proceed(childReq);
                        byte[] data = (resp.isSuccessful() && resp.body() != null)
                                ? resp.body().bytes() : null;
                        resp.close();

                        // A child body under 200 bytes counts as missing, the same threshold the
                        // over-zoom path uses.
                        android.graphics.Bitmap bmp = (data != null && data.length >= 200)
                                ? android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length)
                                : null;
                        if (bmp == null) {
                            // Any missing child == fallback to the single parent request,
                            // so the stitch never has unpainted gaps.
                            return chain.proceed(request);
                        }
                        quads[j * 2 + i] = bmp;
                    }
                }

                // Compose the 2x2 stitch
                int w = quads[0].getWidth();
                int h = quads[0].getHeight();
                android.graphics.Bitmap stitched = android.graphics.Bitmap.createBitmap(
                        w * 2, h * 2, android.graphics.Bitmap.Config.ARGB_8888);
                android.graphics.Canvas canvas = new android.graphics.Canvas(stitched);
                for (int i = 0; i < 4; i++) {
                    int col = i % 2;
                    int row = i / 2;
                    canvas.drawBitmap(quads[i], col * w, row * h, null);
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG drops the alpha channel, so transparent areas in the children come out
                // opaque in the stitched tile.
                stitched.compress(android.graphics.Bitmap.CompressFormat.JPEG, 88, baos);
                stitched.recycle();
                byte[] result = baos.toByteArray();
                Log.d("OnlineLayerManager", "Supersample: z=" + (z) + " ← 4×z" + (z+1)
                        + " (" + result.length + "B)");

                return new okhttp3.Response.Builder()
                        .request(request)
                        .protocol(okhttp3.Protocol.HTTP_1_1)
                        .code(200).message("OK")
                        .body(okhttp3.ResponseBody.create(
                                okhttp3.MediaType.parse("image/jpeg"), result))
                        .build();
            } catch (Exception e) {
                Log.w("OnlineLayerManager", "Supersample failed, falling back: " + e.getMessage());
                return chain.proceed(request);
            } finally {
                for (android.graphics.Bitmap b : quads) {
                    if (b != null) b.recycle();
                }
            }
        };
    }

    // ── Shared URL helpers ──────────────────────────────────────────────────

    /**
     * Parses z/x/y from a tile URL given the expected format.
     * Returns [z, x, y] or null if the URL doesn't end in 3 integer
     * segments. Query string and file extension are ignored.
     */
    private static int[] parseZXY(String urlStr, TileCacheManager.TilePathFormat fmt) {
        try {
            // Strip query string, then the file extension so
            // split() lands on pure coordinate integers.
            String clean = urlStr.contains("?") ? urlStr.substring(0, urlStr.indexOf('?')) : urlStr;
            int lastDot = clean.lastIndexOf('.');
            int lastSlash = clean.lastIndexOf('/');
            // A dot is treated as an extension only after the last slash, so dots in the host or
            // earlier path segments are kept.
            if (lastDot > lastSlash) clean = clean.substring(0, lastDot);
            String[] parts = clean.split("/");
            if (parts.length < 3) return null;
            int a, b, c;
            if (fmt == TileCacheManager.TilePathFormat.ZYX) {
                c = Integer.parseInt(parts[parts.length - 1]);
                b = Integer.parseInt(parts[parts.length - 2]);
                a = Integer.parseInt(parts[parts.length - 3]);
                // The result is always ordered [z, x, y] whatever the URL order. For example,
                // ".../12/345/678.png?k=v" gives {12, 345, 678} for ZXY and {12, 678, 345} for
                // ZYX. Any non-integer segment returns null.
                return new int[]{a, c, b};
            }
            c = Integer.parseInt(parts[parts.length - 1]);
            b = Integer.parseInt(parts[parts.length - 2]);
            a = Integer.parseInt(parts[parts.length - 3]);
            return new int[]{a, b, c};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rebuilds a tile URL with the given z/x/y coordinates. Preserves scheme,
     * host, query string, and file extension. Writes coords in {@code fmt}
     * order.
     */
    private static String replaceZXY(String origUrl, TileCacheManager.TilePathFormat fmt,
                                     int z, int x, int y) {
        try {
            int qIdx = origUrl.indexOf('?');
            String query = qIdx >= 0 ? origUrl.substring(qIdx) : "";
            String clean = qIdx >= 0 ? origUrl.substring(0, qIdx) : origUrl;
            int lastDot = clean.lastIndexOf('.');
            int lastSlash = clean.lastIndexOf('/');
            String ext = "";
            if (lastDot > lastSlash) {
                ext = clean.substring(lastDot);
                clean = clean.substring(0, lastDot);
            }
            // split keeps the empty segment from "//" after the scheme, so the join below restores
            // it. Only trailing empty segments are dropped.
            String[] parts = clean.split("/");
            // If parsing fails, the URL comes back unchanged. The caller would then request the
            // original tile in place of the ancestor or child.
            if (parts.length < 3) return origUrl;
            if (fmt == TileCacheManager.TilePathFormat.ZYX) {
                parts[parts.length - 3] = String.valueOf(z);
                parts[parts.length - 2] = String.valueOf(y);
                parts[parts.length - 1] = String.valueOf(x);
            } else {
                parts[parts.length - 3] = String.valueOf(z);
                parts[parts.length - 2] = String.valueOf(x);
                parts[parts.length - 1] = String.valueOf(y);
            }
            String base = String.join("/", parts);
            return base + ext + query;
        } catch (Exception e) {
            return origUrl;
        }
    }

    /** Force-trigger a re-render of the specific layer. */
    private void forceLayerRefresh(BitmapTileLayer layer) {
        if (layer == null) return;
        // A fresh MapPosition receives a copy of the current view, so the event reflects where the
        // map is now.
        org.oscim.core.MapPosition pos = new org.oscim.core.MapPosition();
        vtmMap.getMapPosition(pos);
        // onMapEvent with POSITION_EVENT makes the layer update its tiles
        // for the current map position.
        layer.onMapEvent(org.oscim.map.Map.POSITION_EVENT, pos);
    }
}
