package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.appcompat.content.res.AppCompatResources;
import com.renvaren.dmdplayground.hub.groups.GroupPreferences;
import com.renvaren.dmdplayground.utils.AppIntegrity;
import com.renvaren.dmdplayground.utils.DisplayUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class GpxMapLayerManager {

    private static final String TAG = "GpxMapLayers";

    private final Context context;
    private final org.oscim.map.Map vtmMap;

    private final float dpiScaled;
    private int autoPoiScalePercent;
    private int waypointIconSize;

    private GroupActiveGpxListener groupActiveListener;
    private String groupActiveGpxUrl;
    private GpxFile groupActiveGpxFile;

    // True when the loaded group-active GPX matched a library file and was not
    // rendered as its own overlay; isGroupActiveCurrentlyRendered then asks the
    // duplicate checker instead of looking for the overlay's layers.
    private boolean groupActiveIsLibraryDuplicate;

    // Asks whether an incoming downloaded GPX is a duplicate of a file the
    // user has in their library.
    public interface LibraryDuplicateChecker {
        boolean isDuplicate(GpxFile gpxFile);
    }

    private LibraryDuplicateChecker libraryDuplicateChecker;

    private ItemizedLayer autoPoiPreviewLayer;

    public interface GroupActiveGpxListener {
        void onGroupActiveGpxLoaded(GpxFile file);
        void onGroupActiveGpxRemoved(String url);
    }

    private GpxDataStore gpxDataStore;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, List<Layer>> fileLayers = new HashMap<>();

    private String groupActivePendingRetryUrl;
    private String groupActiveLastAttemptUrl;
    // Blocks retries and in-flight loads from re-adding a group GPX after it was
    // removed; cleared by the next loadGroupActiveGpx() call.
    private volatile boolean groupActiveRemoveLatched = false;
    private int groupActiveRetryAttempt;
    // When set, a loaded group-active GPX is kept but not rendered.
    private boolean groupActiveUserHidden;

    private final Runnable groupActiveGpxRetryRunnable;

    private void scheduleGroupActiveGpxRetry(String url) {
        if (url == null || url.isEmpty()) return;
        // No retries once the overlay has been removed.
        if (groupActiveRemoveLatched) return;
        groupActivePendingRetryUrl = url;
        // Exponential backoff: 30s, 60s, 120s, 240s, 300s (cap 5min)
        long delayMs = Math.min(300_000L, 30_000L * (1L << Math.min(4, groupActiveRetryAttempt++)));
        android.util.Log.d(TAG, "Group GPX: scheduling retry " + (groupActiveRetryAttempt) + " in " + (delayMs / 1000) + "s");
        mainHandler.removeCallbacks(groupActiveGpxRetryRunnable);
        mainHandler.postDelayed(groupActiveGpxRetryRunnable, delayMs);
    }

    /**
     * Restarts the backoff and runs the pending retry immediately, replacing any delayed one.
     */
    public void retryPendingGroupActiveGpx() {
        if (groupActivePendingRetryUrl == null || groupActiveRemoveLatched) return;
        groupActiveRetryAttempt = 0;
        mainHandler.removeCallbacks(groupActiveGpxRetryRunnable);
        mainHandler.post(groupActiveGpxRetryRunnable);
    }

    public void setLibraryDuplicateChecker(LibraryDuplicateChecker checker) {
        this.libraryDuplicateChecker = checker;
    }

    public void setGpxDataStore(GpxDataStore store) {
        this.gpxDataStore = store;
    }

    // ════════════════════════════════════════════════════════════
    //  AUTO-POI SIZE PREVIEW
    // ════════════════════════════════════════════════════════════

    public void showAutoPoiSizePreview(int[] poiSymbols) {
        if (vtmMap == null) return;
        // Clearing comes first so repeated calls never stack preview layers. An empty or null list
        // still removes an old preview.
        clearAutoPoiSizePreview();
        if (poiSymbols == null || poiSymbols.length == 0) return;

        int mapW = vtmMap.getWidth();
        int mapH = vtmMap.getHeight();
        if (mapW <= 0 || mapH <= 0) return;

        float centerX = mapW / 2f;
        // The row sits a quarter of the map height above centre.
        float centerY = mapH / 2f - mapH * 0.25f;

        // Example: waypointIconSize 48 at 100% gives round(38.4) = 38 px, with a spacing of 57 px.
        // The max keeps the size at least 1 px at 0%.
        int effectiveSize = Math.max(1, Math.round(waypointIconSize * 0.8f * autoPoiScalePercent / 100f));
        float spacing = effectiveSize * 1.5f;

        ItemizedLayer previewLayer = new ItemizedLayer(vtmMap, new ArrayList<>(),
                getAutoPoiSymbol(poiSymbols[0]),
                new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                    // Taps are consumed, so tapping a preview marker does nothing further. Long
                    // presses are passed on.
                    @Override public boolean onItemSingleTapUp(int i, MarkerInterface item) { return true; }
                    @Override public boolean onItemLongPress(int i, MarkerInterface item) { return false; }
                });

        for (int i = 0; i < poiSymbols.length; i++) {
            MarkerSymbol symbol = getAutoPoiSymbol(poiSymbols[i]);
            if (symbol == null) continue;

            // Markers are centred on centerX. Three symbols sit at -1, 0 and +1 spacing. A null
            // symbol still keeps its slot, so the gap stays.
            float px = centerX + (i - (poiSymbols.length - 1) / 2f) * spacing;
            float py = centerY + effectiveSize / 2f;
            GeoPoint geoPoint = vtmMap.viewport().fromScreenPoint(px, py);

            MarkerItem item = new MarkerItem("", "", geoPoint);
            item.setMarker(symbol);
            previewLayer.addItem(item);
        }

        previewLayer.update();
        vtmMap.layers().add(previewLayer);
        autoPoiPreviewLayer = previewLayer;
        vtmMap.updateMap(true);
    }

    public void clearAutoPoiSizePreview() {
        if (autoPoiPreviewLayer != null && vtmMap != null) {
            vtmMap.layers().remove(autoPoiPreviewLayer);
            autoPoiPreviewLayer = null;
            vtmMap.updateMap(true);
        }
    }

    /**
     * Haversine great-circle distance on a sphere with a mean radius of 6,371 km. A null point
     * gives 0.
     */
    public static double distanceMeters(GeoPoint p1, GeoPoint p2) {
        if (p1 == null || p2 == null) return 0;
        double R = 6371000;
        double lat1 = Math.toRadians(p1.getLatitude());
        double lat2 = Math.toRadians(p2.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(p2.getLongitude() - p1.getLongitude());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Clamping to 1.0 keeps rounding error from pushing asin outside its domain, which would
        // give NaN.
        double c = 2 * Math.asin(Math.min(1.0, Math.sqrt(a)));
        return R * c;
    }

    private Bitmap buildGroupMarkerBitmap(String name, int color, String sym) {
        // Layout, top to bottom: the optional tooltip, a 2*dpiScaled gap, then the icon square.
        // The width is the wider of the two. For example, a 120×30 tooltip with an 80 px icon at
        // 2x scale gives a 120×114 bitmap.
        int size = DisplayUtils.getScaledPx(40); // Drawable / circle diameter
        Bitmap tooltip = (name != null && !name.isEmpty()) ? createWaypointTooltipBitmap(name) : null;
        int tooltipW = tooltip != null ? tooltip.getWidth() : 0;
        int tooltipH = tooltip != null ? tooltip.getHeight() : 0;
        int gap = tooltip != null ? Math.round(dpiScaled * 2) : 0;
        int width = Math.max(size, tooltipW);
        int height = tooltipH + gap + size;

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        if (tooltip != null) {
            canvas.drawBitmap(tooltip, (width - tooltipW) / 2f, 0, null);
        }

        Drawable drawable = null;
        // Any failure looking up the symbol or its resource leaves drawable null and falls back to
        // the circle.
        try {
            int resId = GpxSymbolUtils.getDrawableForSym(sym);
            drawable = AppCompatResources.getDrawable(context, resId);
        } catch (Exception ignored) {}

        if (drawable != null) {
            // Symbol icon: draw centered below the tooltip, no color background
            int left = (width - size) / 2;
            int top = tooltipH + gap;
            drawable.setBounds(left, top, left + size, top + size);
            drawable.draw(canvas);
        } else {
            // No matching icon: colored circle fallback
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            float cx = width / 2f;
            float cy = tooltipH + gap + size / 2f;
            float radius = size / 2f;
            // The fill is inset by 2 px, and the 2 px stroke centred at radius-3 spans radius-4 to
            // radius-2, so neither is clipped at the bitmap edge.
            canvas.drawCircle(cx, cy, radius - 2, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            canvas.drawCircle(cx, cy, radius - 3, paint);
        }

        return result;
    }

    public void loadGroupActiveGpx(String url) {
        // A null or empty URL is treated as a request to remove the overlay.
        if (url == null || url.isEmpty()) {
            removeGroupActiveGpx();
            return;
        }
        // A new load clears the remove latch and drops any pending retry.
        groupActiveRemoveLatched = false;
        mainHandler.removeCallbacks(groupActiveGpxRetryRunnable);
        groupActivePendingRetryUrl = null;
        // The backoff counter resets only when the URL changes, so repeated loads of the same
        // failing URL keep the longer delays.
        if (!url.equals(groupActiveLastAttemptUrl)) {
            groupActiveLastAttemptUrl = url;
            groupActiveRetryAttempt = 0;
        }
        // A reload is skipped only when this URL's file is loaded and still shown, either as its
        // own layers or as a match for a library file. A hidden or removed overlay is fetched
        // again.
        if (url.equals(groupActiveGpxUrl) && groupActiveGpxFile != null && isGroupActiveCurrentlyRendered()) {
            return;
        }
        // Download, cache I/O and parsing run off the main thread. Only the final attach is posted
        // back to it.
        new Thread(() -> {
            byte[] gpxBytes = downloadGroupActiveGpxBytes(url);
            String source;
            if (gpxBytes == null) {
                byte[] cached = readCachedGroupActiveGpxBytes(url);
                if (cached == null) {
                    android.util.Log.w(TAG, "Group GPX: download failed and no cache available for url=" + url);
                    mainHandler.post(() -> scheduleGroupActiveGpxRetry(url));
                    return;
                }
                gpxBytes = cached;
                source = "cache-after-failed-download";
                android.util.Log.d(TAG, "Group GPX: download failed, using cached bytes (" + gpxBytes.length + " B)");
            } else {
                // Only bytes fresh from the network are cached. A cache replay is never written
                // back.
                writeCachedGroupActiveGpxBytes(url, gpxBytes);
                source = "network";
            }
            handleParsedGroupActiveGpxBytes(url, gpxBytes, source);
        }).start();
    }

    private byte[] downloadGroupActiveGpxBytes(String url) {
        try {
            URL u = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            AppIntegrity.prepare(conn);
            conn.setRequestProperty("User-Agent", "DMD-HUB-Android/1.0");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.connect();
            int code = conn.getResponseCode();
            if (code == 200) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                InputStream in = conn.getInputStream();
                byte[] buf = new byte[8192];
                int len;
                int total = 0;
                while ((len = in.read(buf)) != -1) {
                    total += len;
                    // The running total is checked before the chunk is buffered, so an oversized
                    // body is never held beyond the 24 MB limit plus one 8 KB read.
                    if (total > 24 * 1024 * 1024) {
                        android.util.Log.w(TAG, "Group GPX: refusing a download over 24 MB");
                        in.close();
                        conn.disconnect();
                        return null;
                    }
                    baos.write(buf, 0, len);
                }
                in.close();
                conn.disconnect();
                byte[] data = baos.toByteArray();
                // Plain GPX XML is returned as is; anything else is taken as base64,
                // either in the "data" field of a JSON body or as the raw body.
                String head = new String(data, 0, Math.min(64, data.length),
                    java.nio.charset.StandardCharsets.UTF_8).trim();
                // Only the first 64 bytes are sniffed. Trimming lets leading whitespace through
                // before the XML declaration or the gpx tag.
                if (head.startsWith("<?xml") || head.startsWith("<gpx")) return data;
                String body = new String(data, java.nio.charset.StandardCharsets.UTF_8).trim();
                try {
                    // A body that is not a JSON object throws here and falls through to decoding
                    // the whole body as base64.
                    return Base64.decode(new org.json.JSONObject(body).optString("data", ""), Base64.DEFAULT);
                } catch (Exception ignored) {}
                try {
                    return Base64.decode(body, Base64.DEFAULT);
                } catch (Exception ignored) {}
                android.util.Log.w(TAG, "Group GPX: could not decode response: "
                    + body.substring(0, Math.min(200, body.length())));
                return null;
            }
            conn.disconnect();
            android.util.Log.w(TAG, "Group GPX download failed: HTTP " + code);
            return null;
        } catch (Throwable e) {
            android.util.Log.w(TAG, "Group GPX download error: " + e);
            return null;
        }
    }

    private void handleParsedGroupActiveGpxBytes(String url, byte[] gpxBytes, String source) {
        try {
            InputStream in = new ByteArrayInputStream(gpxBytes);
            GpxFile file = GpxParser.parseStream(in, "group_active.gpx");
            in.close();
            if (file == null) {
                android.util.Log.w(TAG, "Group GPX parse returned null for url=" + url);
                mainHandler.post(() -> scheduleGroupActiveGpxRetry(url));
                return;
            }
            stripMergedGroupElements(file);
            file.setGroupActive(true);
            file.setVisible(true);
            applyPreRenderedToRoutes(file);

            String groupId = extractGroupIdFromActiveGpxUrl(url);
            // This id is the key into fileLayers that isGroupActiveCurrentlyRendered looks up. For
            // example "...?id=abc" gives "group_active:abc". With no id, the URL's hash in hex is
            // used.
            file.setId(groupId != null && !groupId.isEmpty()
                ? "group_active:" + groupId
                : "group_active:" + Integer.toHexString(url.hashCode()));

            // Store the GPX's display title as the group's active GPX name.
            String fileName = file.getDisplayTitle();
            // The name is saved only when the URL carries a group id to key it by.
            if (fileName != null && groupId != null && !groupId.isEmpty()) {
                new GroupPreferences(context).setActiveGpxName(groupId, fileName);
            }

            if (gpxDataStore != null) gpxDataStore.applyGroupActiveOverrides(file);

            boolean dup = libraryDuplicateChecker != null && libraryDuplicateChecker.isDuplicate(file);
            // Prepare geometry on this worker thread so the posted callback only
            // has to attach layers. Skipped for library duplicates, which are
            // never rendered as an overlay.
            if (!dup) prepareFileGeometryOffMain(file);

            Handler h = new Handler(Looper.getMainLooper());
            h.post(() -> {
                // A removal landed while the bytes were in flight (or before the
                // main-thread handoff). Don't let this stale load re-introduce
                // the overlay.
                if (groupActiveRemoveLatched) {
                    android.util.Log.d(TAG, "Group active GPX add skipped (" + source
                        + ") — removed while load was in flight");
                    // Dropping the cache as well stops restoreCachedGroupActiveGpx from bringing
                    // back an overlay the user removed.
                    clearCachedGroupActiveGpx();
                    return;
                }
                // Runs before the fields below are overwritten, so it still acts on the previously
                // loaded file.
                removeGroupActiveGpxInternal(false);
                groupActiveGpxUrl = url;
                groupActiveGpxFile = file;
                groupActiveIsLibraryDuplicate = dup;
                // Carry the user's hide flag onto the freshly-parsed file.
                file.setVisible(!groupActiveUserHidden);
                if (dup) {
                    android.util.Log.d(TAG, "Group active GPX matches a library file — skipping duplicate overlay");
                } else if (groupActiveUserHidden) {
                    android.util.Log.d(TAG, "Group active GPX loaded + cached but user-hidden — not rendered");
                } else {
                    GpxMapLayerManager.this.addFileToMap(file);
                }
                if (groupActiveListener != null) {
                    groupActiveListener.onGroupActiveGpxLoaded(file);
                }
                // Only a load that got this far resets the backoff. Parse and download failures
                // keep increasing it.
                groupActiveRetryAttempt = 0;
                groupActivePendingRetryUrl = null;
                android.util.Log.d(TAG, "Group active GPX loaded from " + source + ": " + url + (dup ? " (deduped against library)" : ""));
            });
        } catch (Exception e) {
            android.util.Log.w(TAG, "Group GPX parse error: " + e.getMessage());
            mainHandler.post(() -> scheduleGroupActiveGpxRetry(url));
        }
    }

    private java.io.File groupActiveCacheFile() {
        return new java.io.File(context.getCacheDir(), "group_active_gpx.bytes");
    }

    /**
     * There is a single cache file, so only the most recent group's GPX is ever kept.
     */
    private void writeCachedGroupActiveGpxBytes(String url, byte[] bytes) {
        if (bytes == null || bytes.length == 0) return;
        try {
            java.io.File f = groupActiveCacheFile();
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(bytes);
            }
            String groupId = extractGroupIdFromActiveGpxUrl(url);
            // The group id is stored next to the bytes so a read for another group can reject
            // them. It is stored as "" when the URL has none.
            context.getSharedPreferences("map_overlays", Context.MODE_PRIVATE)
                .edit()
                .putString("group_active_gpx_url", url)
                .putString("group_active_gpx_gid", groupId != null ? groupId : "")
                .apply();
        } catch (Exception e) {
            android.util.Log.w(TAG, "writeCachedGroupActiveGpxBytes failed: " + e.getMessage());
        }
    }

    private byte[] readCachedGroupActiveGpxBytes(String url) {
        String cachedGroupId = context.getSharedPreferences("map_overlays", Context.MODE_PRIVATE)
            .getString("group_active_gpx_gid", "");
        String groupId = extractGroupIdFromActiveGpxUrl(url);
        // A URL without an id parameter never uses the cache.
        if (groupId == null || groupId.isEmpty()) return null;
        // Cache was written for a different group — don't replay it (would render a
        // stale route under another group).
        if (!groupId.equals(cachedGroupId)) return null;
        java.io.File f = groupActiveCacheFile();
        // An empty cache file is treated the same as a missing one.
        if (!f.exists() || f.length() == 0) return null;
        try (FileInputStream fis = new FileInputStream(f);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = fis.read(buf)) != -1) baos.write(buf, 0, len);
            return baos.toByteArray();
        } catch (Exception e) {
            android.util.Log.w(TAG, "readCachedGroupActiveGpxBytes failed: " + e.getMessage());
            return null;
        }
    }

    public void restoreCachedGroupActiveGpx() {
        // Checked on the calling thread before the worker starts. A load that finishes first is
        // not overwritten by this replay.
        if (groupActiveGpxFile != null) return;
        new Thread(() -> {
            // Bail if the group GPX was removed before the worker ran.
            if (groupActiveRemoveLatched) return;
            String url = context.getSharedPreferences("map_overlays", Context.MODE_PRIVATE)
                .getString("group_active_gpx_url", null);
            if (url == null || url.isEmpty()) return;
            byte[] bytes = readCachedGroupActiveGpxBytes(url);
            if (bytes == null) return;
            android.util.Log.d(TAG, "restoreCachedGroupActiveGpx: replaying " + bytes.length + " B for url=" + url);
            handleParsedGroupActiveGpxBytes(url, bytes, "cache");
        }).start();
    }

    private void clearCachedGroupActiveGpx() {
        try {
            java.io.File f = groupActiveCacheFile();
            if (f.exists()) f.delete();
        } catch (Exception ignored) {}
        context.getSharedPreferences("map_overlays", Context.MODE_PRIVATE)
            .edit()
            .remove("group_active_gpx_url")
            .remove("group_active_gpx_gid")
            .commit();
    }

    private static String extractGroupIdFromActiveGpxUrl(String url) {
        if (url == null || url.isEmpty()) return null;
        try {
            int q = url.indexOf('?');
            if (q < 0 || q == url.length() - 1) return null;
            String query = url.substring(q + 1);
            for (String part : query.split("&")) {
                int eq = part.indexOf('=');
                if (eq <= 0) continue;
                String key = part.substring(0, eq);
                if (!"id".equals(key)) continue;
                String value = part.substring(eq + 1);
                return java.net.URLDecoder.decode(value, "UTF-8");
            }
        } catch (Exception ignored) {}
        return null;
    }

    private boolean isGroupActiveCurrentlyRendered() {
        if (groupActiveGpxFile == null) return false;
        if (groupActiveIsLibraryDuplicate) {
            // A duplicate counts as shown only while the library still holds a matching file. Once
            // it is gone, a reload goes on to render it as an overlay.
            return libraryDuplicateChecker != null && libraryDuplicateChecker.isDuplicate(groupActiveGpxFile);
        }
        return fileLayers.containsKey(groupActiveGpxFile.getId());
    }
}
