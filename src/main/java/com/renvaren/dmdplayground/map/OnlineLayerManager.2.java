package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import com.renvaren.dmdplayground.map.community.CommunityWaysLayer;
import com.renvaren.dmdplayground.map.community.CommunityWaysOptions;
import com.renvaren.dmdplayground.map.offline.TileCacheManager;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.CheckInternetStatus;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.tiling.source.OkHttpEngine;
import org.oscim.tiling.source.bitmap.BitmapTileSource;

public class OnlineLayerManager {

    // Shared on-disk cache for the Community Ways tile client.
    private static Cache communityWaysHttpCache;
    /**
     * Static, so one overlay tile cache serves every manager instance in the process.
     */
    private static final OverlayTileCache overlayTileCache = new OverlayTileCache();

    private final org.oscim.map.Map vtmMap;
    private final MapLayerManager mapLayerManager;
    private final Context context;

    private TileCacheManager tileCacheManager;

    // Layer states
    private boolean hillshadingEnabled = false;
    private boolean gpsTracesEnabled = false;
    private boolean communityWaysEnabled = false;
    // Weather layer enabled states
    private boolean weatherPrecipEnabled = false;
    private boolean weatherWindEnabled = false;
    private boolean weatherTempEnabled = false;

    // Layer alphas
    private float rasterAlpha = 1.0f;
    private float hillshadingAlpha = 0.1f;
    private float gpsTracesAlpha = 1.0f;
    // Community Ways alpha, clamped to 0.1..1.
    private float communityWaysAlpha = 1.0f;

    // Layer instances
    private BitmapTileLayer hillshadingLayer;
    private BitmapTileLayer gpsTracesLayer;
    private BitmapTileLayer weatherPrecipLayer;
    private BitmapTileLayer weatherWindLayer;
    private BitmapTileLayer weatherTempLayer;
    // Wrapper that owns the Community Ways layer's lifecycle.
    private CommunityWaysLayer communityWaysLayer;
    // Options and active dark/light look, kept so a theme flip can restyle the layer.
    private CommunityWaysOptions communityWaysOptions = CommunityWaysOptions.DEFAULTS;
    private boolean communityWaysDark = false;

    // User-added raster entries; several can be enabled at once.
    private final List<CustomRasterEntry> customRasters = new ArrayList<>();
    /**
     * Keyed by entry id. An id is present only while its layer is on the map, so containsKey
     * doubles as the enabled check, and iteration follows enable order.
     */
    private final LinkedHashMap<String, BitmapTileLayer> customRasterLayers = new LinkedHashMap<>();

    /**
     * Uses SystemClock.elapsedRealtime(), which is monotonic and unaffected by wall-clock changes.
     */
    private long lastWeatherRefreshMs = 0L;

    private final Runnable onMapLayersRebuilt = this::onMapLayersRebuilt;
    /**
     * Main-looper handler, so debounced restyles run on the main thread.
     */
    private final Handler communityWaysHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance because Handler.removeCallbacks matches by identity. A fresh method
     * reference per call would never be removed.
     */
    private final Runnable communityWaysRestyle = this::restyleCommunityWays;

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

    // authUser/authPass blank → no auth. layers blank → taken from ?LAYERS= in the
    // URL. version blank → taken from ?VERSION= or defaulted to "1.1.1".
    // keyName/apiKey are dropped to null when blank.
    public CustomRasterEntry addCustomRaster(String name, String url,
                                             String authUser, String authPass,
                                             String layers, String version,
                                             String keyName, String apiKey) {
        try {
            // parsed[0] becomes the entry's base url and parsed[1] its tile path. Any exception
            // here or below, including a null url or name, is logged and yields null.
            String[] parsed = parseCustomUrl(url.trim());
            String entryId = UUID.randomUUID().toString();
            String cleanUser = (authUser != null && !authUser.trim().isEmpty()) ? authUser.trim() : null;
            String cleanPass = (authPass != null && !authPass.trim().isEmpty()) ? authPass.trim() : null;
            String cleanKeyName = (keyName != null && !keyName.trim().isEmpty()) ? keyName.trim() : null;
            // The API key is kept exactly as given. Only an empty string becomes null, while user,
            // password and key name are trimmed.
            String cleanApiKey = (apiKey != null && !apiKey.isEmpty()) ? apiKey : null;

            // Default LAYERS / VERSION from the URL when the caller didn't supply
            // them, then normalise blanks back to null.
            boolean isWms = parsed[1].contains("{BBOX}");
            String finalLayers = (layers != null && !layers.trim().isEmpty())
                    ? layers : extractQueryParam(url, "LAYERS");
            String finalVersion = (version != null && !version.isEmpty())
                    ? version : extractQueryParam(url, "VERSION");
            String cleanLayers = (finalLayers != null && !finalLayers.trim().isEmpty())
                    ? finalLayers.trim() : null;
            String cleanVersion = (finalVersion != null && !finalVersion.isEmpty())
                    ? finalVersion : "1.1.1";

            CustomRasterEntry entry = new CustomRasterEntry(
                    entryId, name.trim(), parsed[0], parsed[1], cleanUser, cleanPass,
                    isWms, cleanLayers, cleanVersion, cleanKeyName, cleanApiKey);
            customRasters.add(entry);
            saveState();

            Log.d("OnlineLayerManager", "Added custom raster: " + entry.name + " -> " + entry.url + entry.tilePath
                    + (isWms ? " [WMS " + cleanVersion + "]" : ""));
            notifyCustomLayersChanged();
            return entry;
        } catch (Exception e) {
            Log.e("OnlineLayerManager", "Failed to add custom raster: " + e.getMessage(), e);
            return null;
        }
    }

    public boolean addCustomRasterDirect(CustomRasterEntry entry) {
        // A duplicate id leaves the list unchanged and returns false. Unlike addCustomRaster, no
        // listener is notified.
        if (entry == null || entry.id == null) return false;
        for (CustomRasterEntry e : customRasters) {
            if (entry.id.equals(e.id)) return false;
        }
        customRasters.add(entry);
        saveState();
        return true;
    }

    public void replaceCustomRasters(List<CustomRasterEntry> entries) {
        // A null list acts as empty, so every live custom layer is detached and all entries are
        // cleared.
        if (entries == null) entries = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (CustomRasterEntry entry : entries) {
            if (entry.id != null) ids.add(entry.id);
        }

        // Only layers whose id is absent from the new list are detached. Retained ids keep their
        // existing layer, which is not rebuilt from the new entry.
        for (CustomRasterEntry existing : new ArrayList<>(customRasters)) {
            if (!ids.contains(existing.id) && customRasterLayers.containsKey(existing.id)) {
                BitmapTileLayer layer = customRasterLayers.remove(existing.id);
                if (layer != null) detachAndRemove(layer);
            }
        }

        customRasters.clear();
        customRasters.addAll(entries);
        saveState();
        if (vtmMap != null) vtmMap.updateMap(true);
    }

    public interface CustomLayersChangedListener {
        void onCustomLayersChanged();
    }

    private CustomLayersChangedListener customLayersChangedListener;

    public void setCustomLayersChangedListener(CustomLayersChangedListener listener) {
        this.customLayersChangedListener = listener;
    }

    private void notifyCustomLayersChanged() {
        CustomLayersChangedListener l = customLayersChangedListener;
        if (l != null) l.onCustomLayersChanged();
    }

    public void removeCustomRaster(String id) {
        if (id == null) return;

        // The layer comes off the map before its entry, saved state and cache are removed.
        if (customRasterLayers.containsKey(id)) {
            BitmapTileLayer layer = customRasterLayers.remove(id);
            if (layer != null) detachAndRemove(layer);
            mapLayerManager.bringOverlaysToFront();
            vtmMap.updateMap(true);
        }

        // Runs even when no online layer was enabled for this id.
        removeOfflineContentLayer(id);
        for (int i = 0; i < customRasters.size(); i++) {
            if (customRasters.get(i).id.equals(id)) {
                customRasters.remove(i);
                break;
            }
        }
        saveState();
        if (tileCacheManager != null) {
            // The cache is deleted only after the shortened list has been saved.
            tileCacheManager.deleteLayerCache(id);
        }
        notifyCustomLayersChanged();
    }

    public void setCustomRasterEnabled(String id, boolean enabled) {
        if (id == null) return;
        // Gate ENABLING on a live license; DISABLING always passes so a lapsed
        // user isn't left with an active layer they can't switch off.
        if (enabled && !licenseAllowed()) {
            Log.d("OnlineLayerManager", "setCustomRasterEnabled blocked — not licensed");
            return;
        }

        if (enabled) {
            // Already on: returns before any reordering, saving or redraw.
            if (customRasterLayers.containsKey(id)) return;

            CustomRasterEntry entry = findCustomRasterById(id);
            if (entry == null) {
                Log.w("OnlineLayerManager", "Custom raster not found: " + id);
                return;
            }

            BitmapTileLayer layer = createCustomRasterLayer(entry);
            if (layer != null) {
                customRasterLayers.put(id, layer);
                // Layer slots used by this class: custom rasters 2, hillshading 3, GPS traces 4,
                // Community Ways 5, weather 7.
                int index = computeTileLayerInsertIndex(2);
                vtmMap.layers().add(index, layer);
                dropOfflineDuplicateOf(id);
            }
        } else {
            BitmapTileLayer layer = customRasterLayers.remove(id);
            if (layer != null) detachAndRemove(layer);
        }

        mapLayerManager.bringOverlaysToFront();
        saveState();
        if (enabled) {
            // Runs after overlays are reordered and state is saved. If creation failed, get
            // returns null here.
            forceLayerRefresh(customRasterLayers.get(id));
        }
        vtmMap.updateMap(true);
    }

    public boolean isCustomRasterEnabled(String id) {
        return id != null && customRasterLayers.containsKey(id);
    }

    public List<String> getEnabledCustomRasterIds() {
        return new ArrayList<>(customRasterLayers.keySet());
    }

    public LinkedHashMap<String, BitmapTileLayer> getCustomRasterLayers() {
        return new LinkedHashMap<>(customRasterLayers);
    }

    private CustomRasterEntry findCustomRasterById(String id) {
        for (CustomRasterEntry e : customRasters) {
            if (e.id.equals(id)) return e;
        }
        return null;
    }

    private BitmapTileLayer createCustomRasterLayer(CustomRasterEntry entry) {
        try {
            TileCacheManager.TilePathFormat fmt = entry.isWms
                    ? TileCacheManager.TilePathFormat.WMS : TileCacheManager.TilePathFormat.ZXY;
            OkHttpClient.Builder client = buildHttpClientBuilder(entry.id, false, fmt);

            // Basic HTTP auth header when credentials are set.
            String authHeader = basicAuthHeader(entry.authUser, entry.authPass);
            if (authHeader != null) {
                // The header value is fixed when the layer is built, so changed credentials need a
                // new layer.
                client.addInterceptor(chain -> chain.proceed(
                        chain.request().newBuilder()
                                .header("Authorization", authHeader)
                                .build()));
            }

            BitmapTileSource.Builder<?> builder =
                    BitmapTileSource.builder()
                            .url(entry.url)
                            .tilePath(entry.isWms ? "" : entry.tilePath)
                            .zoomMin(1)
                            .zoomMax(19)
                            .httpFactory(new OkHttpEngine.OkHttpFactory(client));

            // API key: sent as a query parameter when both name and value are set.
            if (entry.hasApiKey()) {
                builder.keyName(entry.keyName).apiKey(entry.apiKey);
            }

            final BitmapTileSource tileSource = builder.build();

            if (entry.isWms) {
                tileSource.setUrlFormatter(new WmsTileUrlFormatter(entry.tilePath, entry.wmsVersion));
            }

            BitmapTileLayer layer = new BitmapTileLayer(vtmMap, tileSource);
            // Every custom raster starts at the shared rasterAlpha.
            layer.setBitmapAlpha(rasterAlpha, false);
            return layer;
        } catch (Exception e) {
            Log.e("OnlineLayerManager", "Failed to create custom raster layer: " + e.getMessage(), e);
            return null;
        }
    }
    public List<CustomRasterEntry> getCustomRasters() {
        return new ArrayList<>(customRasters);
    }

    public String getActiveCustomRasterId() {
        // Return the first currently-enabled custom raster.
        if (customRasterLayers.isEmpty()) return null;
        // The first key is the earliest-enabled raster that is still on.
        return customRasterLayers.keySet().iterator().next();
    }
    public void setHillshadingEnabled(boolean enabled) {
        if (hillshadingEnabled == enabled) return;
        if (enabled && !licenseAllowed()) {
            Log.d("OnlineLayerManager", "setHillshadingEnabled blocked — not licensed");
            return;
        }
        hillshadingEnabled = enabled;

        if (enabled) {
            // Built with the current alpha, so alpha changes made while the layer is off apply at
            // the next enable.
            hillshadingLayer = createTileLayer(OnlineLayerId.HILLSHADING, hillshadingAlpha);
            if (hillshadingLayer != null) {
                int index = computeTileLayerInsertIndex(3);
                vtmMap.layers().add(index, hillshadingLayer);
            }
            dropOfflineDuplicateOf(layerIdToString(OnlineLayerId.HILLSHADING));
        } else if (hillshadingLayer != null) {
            detachAndRemove(hillshadingLayer);
            hillshadingLayer = null;
        }

        mapLayerManager.bringOverlaysToFront();
        saveState();
        if (enabled) {
            forceLayerRefresh(hillshadingLayer);
        }
        vtmMap.updateMap(true);
    }

    public void setHillshadingAlpha(float alpha) {
        // Clamped to 0..1, unlike Community Ways, whose floor is 0.1.
        hillshadingAlpha = Math.max(0f, Math.min(1f, alpha));
        if (hillshadingLayer != null) {
            hillshadingLayer.setBitmapAlpha(hillshadingAlpha, true);
        }
        // Offline content layers follow the alpha even when the online layer is off.
        applyOfflineContentAlpha();
        saveState();
        vtmMap.updateMap(true);
    }

    public void setGpsTracesEnabled(boolean enabled) {
        if (gpsTracesEnabled == enabled) return;
        if (enabled && !licenseAllowed()) {
            Log.d("OnlineLayerManager", "setGpsTracesEnabled blocked — not licensed");
            return;
        }
        gpsTracesEnabled = enabled;

        if (enabled) {
            gpsTracesLayer = createTileLayer(OnlineLayerId.GPS_TRACES, gpsTracesAlpha);
            if (gpsTracesLayer != null) {
                int index = computeTileLayerInsertIndex(4);
                vtmMap.layers().add(index, gpsTracesLayer);
            }
            dropOfflineDuplicateOf(layerIdToString(OnlineLayerId.GPS_TRACES));
        } else if (gpsTracesLayer != null) {
            detachAndRemove(gpsTracesLayer);
            gpsTracesLayer = null;
        }

        mapLayerManager.bringOverlaysToFront();
        saveState();
        if (enabled) {
            forceLayerRefresh(gpsTracesLayer);
        }
        vtmMap.updateMap(true);
    }

    public void setGpsTracesAlpha(float alpha) {
        gpsTracesAlpha = Math.max(0f, Math.min(1f, alpha));
        if (gpsTracesLayer != null) {
            gpsTracesLayer.setBitmapAlpha(gpsTracesAlpha, true);
        }
        applyOfflineContentAlpha();
        saveState();
        vtmMap.updateMap(true);
    }

    // Community Ways overlay: created through its own wrapper layer at its slot,
    // honoring the live license, then overlays are brought to front, state is
    // persisted and the map redrawn.
    public void setCommunityWaysEnabled(boolean enabled) {
        if (communityWaysEnabled == enabled) return;
        if (enabled && !licenseAllowed()) {
            Log.d("OnlineLayerManager", "setCommunityWaysEnabled blocked — not licensed");
            return;
        }
        communityWaysEnabled = enabled;
        // Drops a restyle queued before the toggle so it cannot run against the new or removed
        // state.
        communityWaysHandler.removeCallbacks(communityWaysRestyle);

        if (enabled) {
            // The theme is captured at creation. onMapLayersRebuilt compares against it to detect
            // a dark/light flip.
            communityWaysDark = AppTheme.isMapRenderDark();
            try {
                communityWaysLayer = new CommunityWaysLayer(vtmMap,
                        new OkHttpEngine.OkHttpFactory(communityWaysHttpBuilder()),
                        communityWaysOptions, communityWaysAlpha, communityWaysDark);
                int index = computeTileLayerInsertIndex(5);
                vtmMap.layers().add(index, communityWaysLayer.getLayer());
            } catch (Exception e) {
                Log.e("OnlineLayerManager", "Failed to create the Community Ways layer: " + e.getMessage(), e);
                communityWaysLayer = null;
            }
        } else if (communityWaysLayer != null) {
            communityWaysLayer.detach();
            communityWaysLayer = null;
        }

        mapLayerManager.bringOverlaysToFront();
        saveState();
        // Reload happens only after the layer is inserted and overlays are reordered.
        if (communityWaysLayer != null) communityWaysLayer.reload();
        vtmMap.updateMap(true);
    }

    public void setCommunityWaysAlpha(float alpha) {
        // For example, 0.05 becomes 0.1 and 1.5 becomes 1.0.
        communityWaysAlpha = Math.max(0.1f, Math.min(1f, alpha));
        // Debounced to 250 ms, so a burst of slider moves produces a single restyle.
        scheduleCommunityWaysRestyle();
        saveState();
    }

    /** Applies new Community Ways options and schedules a restyle when they changed. */
    public void setCommunityWaysOptions(CommunityWaysOptions options) {
        // A null or equal options object changes nothing and skips the save.
        if (options == null || options.equals(communityWaysOptions)) return;
        communityWaysOptions = options;
        scheduleCommunityWaysRestyle();
        saveState();
    }

    public boolean isCommunityWaysEnabled() { return communityWaysEnabled; }

    public float getCommunityWaysAlpha() { return communityWaysAlpha; }

    public CommunityWaysOptions getCommunityWaysOptions() { return communityWaysOptions; }

    /**
     * Restyles the Community Ways layer when the map render look flipped between
     * dark and light since it was last styled.
     */
    public void onMapLayersRebuilt() {
        if (communityWaysLayer == null) return;
        if (communityWaysDark != AppTheme.isMapRenderDark()) restyleCommunityWays();
    }

    private void scheduleCommunityWaysRestyle() {
        // With no layer, nothing is queued. The stored values are passed to the constructor at the
        // next enable.
        if (communityWaysLayer == null) return;
        communityWaysHandler.removeCallbacks(communityWaysRestyle);
        communityWaysHandler.postDelayed(communityWaysRestyle, 250L);
    }

    private void restyleCommunityWays() {
        if (communityWaysLayer == null) return;
        communityWaysDark = AppTheme.isMapRenderDark();
        communityWaysLayer.update(communityWaysOptions, communityWaysAlpha, communityWaysDark);
    }

    private OkHttpClient.Builder communityWaysHttpBuilder() {
        return communityTilesHttpBuilder(context);
    }

    // Community tile client: 64 MB disk cache, short timeouts, own User-Agent,
    // and cache-only requests while offline.
    public static OkHttpClient.Builder communityTilesHttpBuilder(Context ctx) {
        final Context appCtx = ctx.getApplicationContext();
        // The lock keeps this to one Cache per process. OkHttp does not allow two Cache instances
        // on the same directory at once.
        synchronized (OnlineLayerManager.class) {
            if (communityWaysHttpCache == null) {
                communityWaysHttpCache = new Cache(
                        new File(appCtx.getCacheDir(), "community_ways_tiles"),
                        64L * 1024L * 1024L); // 64 MB
            }
        }
        return sharedTileHttpBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .callTimeout(20, TimeUnit.SECONDS)
                .cache(communityWaysHttpCache)
                .addInterceptor(chain -> {
                    Request.Builder rb = chain.request().newBuilder()
                            .header("User-Agent", "DMDPlayGround/1.0");
                    boolean online;
                    try { online = CheckInternetStatus.isConnected(appCtx); }
                    catch (Throwable t) { online = true; }
                    // FORCE_CACHE with no cached copy makes OkHttp answer 504 without touching the
                    // network.
                    if (!online) rb.cacheControl(CacheControl.FORCE_CACHE);
                    return chain.proceed(rb.build());
                });
    }


    private OkHttpClient.Builder overlayHttpBuilder() {
        // Shared client setup plus the overlay tile cache interceptor.
        return buildHttpClientBuilder(null, true, TileCacheManager.TilePathFormat.WMS)
                .addInterceptor(overlayTileCache.interceptor());
    }



    public void setWeatherLayerEnabled(OnlineLayerId layerId, boolean enabled) {
        if (!isWeatherLayerId(layerId)) return;
        if (enabled && !licenseAllowed()) {
            Log.d("OnlineLayerManager", "setWeatherLayerEnabled blocked — not licensed");
            return;
        }

        // Read before the switch so the first-on transition can be detected after it.
        boolean wasAnyEnabled = anyWeatherLayerEnabled();
        switch (layerId) {
            case WEATHER_PRECIPITATION:
                // No change: returns before save, timer or redraw. The same applies to the other
                // two cases.
                if (weatherPrecipEnabled == enabled) return;
                weatherPrecipEnabled = enabled;
                if (enabled) {
                    weatherPrecipLayer = createTileLayer(layerId, effectiveWeatherAlpha(layerId));
                    if (weatherPrecipLayer != null) {
                        // All three weather layers share slot 7.
                        int index = computeTileLayerInsertIndex(7);
                        vtmMap.layers().add(index, weatherPrecipLayer);
                    }
                } else if (weatherPrecipLayer != null) {
                    detachAndRemove(weatherPrecipLayer);
                    weatherPrecipLayer = null;
                }
                break;
            case WEATHER_WIND:
                if (weatherWindEnabled == enabled) return;
                weatherWindEnabled = enabled;
                if (enabled) {
                    weatherWindLayer = createTileLayer(layerId, effectiveWeatherAlpha(layerId));
                    if (weatherWindLayer != null) {
                        int index = computeTileLayerInsertIndex(7);
                        vtmMap.layers().add(index, weatherWindLayer);
                    }
                } else if (weatherWindLayer != null) {
                    detachAndRemove(weatherWindLayer);
                    weatherWindLayer = null;
                }
                break;
            case WEATHER_TEMPERATURE:
                if (weatherTempEnabled == enabled) return;
                weatherTempEnabled = enabled;
                if (enabled) {
                    weatherTempLayer = createTileLayer(layerId, effectiveWeatherAlpha(layerId));
                    if (weatherTempLayer != null) {
                        int index = computeTileLayerInsertIndex(7);
                        vtmMap.layers().add(index, weatherTempLayer);
                    }
                } else if (weatherTempLayer != null) {
                    detachAndRemove(weatherTempLayer);
                    weatherTempLayer = null;
                }
                break;
            default:
                break;
        }

        mapLayerManager.bringOverlaysToFront();
        saveState();
        if (enabled) {
            switch (layerId) {
                case WEATHER_PRECIPITATION: forceLayerRefresh(weatherPrecipLayer); break;
                case WEATHER_WIND:          forceLayerRefresh(weatherWindLayer);   break;
                case WEATHER_TEMPERATURE:   forceLayerRefresh(weatherTempLayer);   break;
                default: break;
            }
        }
        // First weather layer switched on: restart the refresh clock.
        if (enabled && !wasAnyEnabled) {
            lastWeatherRefreshMs = SystemClock.elapsedRealtime();
        }
        // Re-armed on both enable and disable so the timer reflects the new set of weather layers.
        armWeatherRefreshTimer();
        vtmMap.updateMap(true);
    }
}
