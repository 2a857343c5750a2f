package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.util.Log;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.offline.TileCacheManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import okhttp3.OkHttpClient;
import org.oscim.core.MapPosition;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.tiling.source.OkHttpEngine;
import org.oscim.tiling.source.bitmap.BitmapTileSource;

public class OnlineLayerManager {

    // ========== Layer ID Enumeration ==========

    /**
     * Identifies which online layer is active.
     * HILLSHADING and GPS_TRACES are overlay layers; the others share the base map slot.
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

    // ========== State ==========

    private final org.oscim.map.Map vtmMap;
    private final Context context;
    private final MapLayerManager mapLayerManager;

    // Offline tile cache
    private TileCacheManager tileCacheManager;

    private BitmapTileLayer rasterLayer;       // Base map slot
    private BitmapTileLayer hillshadingLayer;  // Overlay: hillshading
    private BitmapTileLayer gpsTracesLayer;    // Overlay: GPS traces

    /**
     * Null means no base layer is on.
     */
    private OnlineLayerId activeRasterLayer = null;
    private boolean hillshadingEnabled = false;
    private boolean gpsTracesEnabled = false;

    // Per-layer opacity (0.0–1.0)
    private float rasterAlpha = 1.0f;
    /**
     * Hillshading starts at 0.1 so the layers beneath it stay readable. The other layers start
     * fully opaque.
     */
    private float hillshadingAlpha = 0.1f;
    private float gpsTracesAlpha = 1.0f;
    private float weatherAlpha = 1.0f;

    // Custom raster layers, keyed by their entry id.
    private final LinkedHashMap<String, BitmapTileLayer> customRasterLayers = new LinkedHashMap<>();

    // ── Offline content (downloaded) standalone layers ──────────
    // Keyed by the cache layer id.
    private final LinkedHashMap<String, BitmapTileLayer> offlineContentLayers = new LinkedHashMap<>();

    // ========== Forced Refresh ==========

    /**
     * Force a complete refresh of all active tile layers (base map, overlays and custom rasters):
     * re-initializes tile managers, pulses the map position and redraws the map.
     */
    public void forceAllActiveLayersRefresh() {
        // The position is read once and fed to every layer below, so each tile manager works out
        // its tiles for the current view without waiting for the user to move the map.
        MapPosition pos = new MapPosition();
        vtmMap.getMapPosition(pos);

        // The three fixed slots may be unset when that layer was never created, so nulls are
        // skipped. Offline-content copies are not part of this loop; refreshOfflineContentLayer
        // handles them.
        for (BitmapTileLayer layer : new BitmapTileLayer[]{ rasterLayer, hillshadingLayer, gpsTracesLayer }) {
            if (layer == null) continue;
            layer.getManager().init();
            layer.onMapEvent(org.oscim.map.Map.POSITION_EVENT, pos);
        }
        for (BitmapTileLayer layer : customRasterLayers.values()) {
            if (layer == null) continue;
            layer.getManager().init();
            layer.onMapEvent(org.oscim.map.Map.POSITION_EVENT, pos);
        }

        vtmMap.updateMap(true);
    }

    // ── Offline content (downloaded) ───────────

    /**
     * Adds the downloaded-offline counterpart of layer {@code layerId} as a
     * standalone layer. Calling again for one already shown is a no-op. Nothing
     * is added when the layer is already on as an online layer. A null id, or a
     * missing tile cache, removes all offline content layers instead.
     */
    public void showOfflineContentLayer(String layerId) {
        Log.i("OnlineLayerManager", "[OFFLINE] showOfflineContentLayer layerId=" + layerId);
        // Offline content is only shown on a licensed build.
        if (layerId != null && !licenseAllowed()) {
            Log.d("OnlineLayerManager", "[OFFLINE] showOfflineContentLayer blocked — not licensed");
            return;
        }
        if (layerId == null || tileCacheManager == null) {
            removeAllOfflineContentLayers();
            return;
        }
        if (offlineContentLayers.containsKey(layerId)) {
            Log.i("OnlineLayerManager", "[OFFLINE] " + layerId + " already has a standalone copy");
            return;
        }
        // The online layer already draws the downloaded tiles; a second copy would double up.
        if (isLayerEnabledOnline(layerId)) {
            Log.i("OnlineLayerManager", "[OFFLINE] " + layerId + " is on as an online layer — it already draws the downloaded tiles at its own opacity; no standalone copy");
            vtmMap.updateMap(true);
            notifyLayerStateChanged();
            return;
        }

        BitmapTileSource source;
        // Custom entries are looked up before built-in ids. offlineLayerLabel and offlineGroupFor
        // test built-in ids first.
        CustomRasterEntry customEntry = findCustomRasterById(layerId);
        if (customEntry != null) {
            Log.i("OnlineLayerManager", "[OFFLINE] matched custom raster entry name=" + customEntry.name + " isWms=" + customEntry.isWms);
            source = buildOfflineCustomRasterTileSource(customEntry);
        } else {
            OnlineLayerId onlinePeer = stringToLayerId(layerId);
            if (onlinePeer == null) {
                Log.w("OnlineLayerManager", "[OFFLINE] showOfflineContentLayer: unknown layerId=" + layerId);
                return;
            }
            Log.i("OnlineLayerManager", "[OFFLINE] matched built-in layer enum=" + onlinePeer);
            source = buildOfflineTileSource(onlinePeer, layerId);
        }
        if (source == null) {
            Log.w("OnlineLayerManager", "[OFFLINE] showOfflineContentLayer: could not build tile source for " + layerId);
            return;
        }

        BitmapTileLayer layer = new BitmapTileLayer(vtmMap, source);
        layer.setBitmapAlpha(alphaForLayerId(layerId), false);
        // The layer is recorded before it is attached, so the lookups by id used while inserting
        // already see it.
        offlineContentLayers.put(layerId, layer);

        // Insert in the Z-group matching the layer kind.
        int index = computeTileLayerInsertIndex(offlineGroupFor(layerId));
        vtmMap.layers().add(index, layer);
        // Overlays are raised again after the insert, so the new tile layer never ends up above
        // them.
        if (mapLayerManager != null) mapLayerManager.bringOverlaysToFront();

        // Tiles load straight away instead of on the next map move.
        forceLayerRefresh(layer);
        vtmMap.updateMap(true);
        Log.i("OnlineLayerManager", "[OFFLINE] offline content layer ADDED layer=" + layerId
                + " atIndex=" + index + " showing=" + offlineContentLayers.keySet()
                + " totalLayers=" + vtmMap.layers().size());
        notifyLayerStateChanged();
    }

    /** Removes the offline-content standalone layer, if present. */
    public void removeOfflineContentLayer(String layerId) {
        // A null or unknown id returns with no redraw and no notification.
        BitmapTileLayer removed = (layerId != null) ? offlineContentLayers.remove(layerId) : null;
        if (removed == null) return;
        detachAndRemove(removed);
        Log.i("OnlineLayerManager", "[OFFLINE] offline content layer REMOVED layer=" + layerId
                + " showing=" + offlineContentLayers.keySet());
        vtmMap.updateMap(true);
        notifyLayerStateChanged();
    }

    /** Removes every currently-shown offline-content layer. */
    public void removeAllOfflineContentLayers() {
        // An empty set returns early, so callers get no redraw or change notification.
        if (offlineContentLayers.isEmpty()) return;
        for (BitmapTileLayer l : offlineContentLayers.values()) {
            if (l != null) detachAndRemove(l);
        }
        // The log runs before clear(), so the count is the number of layers removed.
        Log.i("OnlineLayerManager", "[OFFLINE] all offline content layers removed ("
                + offlineContentLayers.size() + ")");
        // The map is cleared once after the loop rather than entry by entry, so it is never
        // changed while its values are being iterated.
        offlineContentLayers.clear();
        vtmMap.updateMap(true);
        notifyLayerStateChanged();
    }

    /**
     * Resolves a cache layer id to a user-facing label: built-in layers use their
     * localized name, custom rasters their entry name, anything else the generic
     * "offline content" string.
     */
    private String offlineLayerLabel(String layerId) {
        // Ids that match a built-in layer win. Built-in layers with no case below, such as the
        // weather and fire layers, fall back to the generic label.
        OnlineLayerId onlineId = stringToLayerId(layerId);
        if (onlineId == null) {
            CustomRasterEntry custom = findCustomRasterById(layerId);
            if (custom != null) return custom.name;
            return context.getString(R.string.quick_actions_offline_content);
        }
        switch (onlineId) {
            case ESRI_SATELLITE:        return context.getString(R.string.online_layers_esri_satellite);
            case US_TOPO:               return context.getString(R.string.online_layers_us_topo);
            case SWEDEN_LANTMATERIET:   return context.getString(R.string.online_layers_sweden);
            case AUSTRALIA_GEOSCIENCE:  return context.getString(R.string.online_layers_australia);
            case NORWAY_KARTVERKET:     return context.getString(R.string.online_layers_norway);
            case CZECH_ZM50:            return context.getString(R.string.online_layers_czech);
            case FRANCE_IGN:            return context.getString(R.string.online_layers_france_ign);
            case HILLSHADING:           return context.getString(R.string.online_layers_hillshading);
            case GPS_TRACES:            return context.getString(R.string.online_layers_gps_traces);
            default:                    return context.getString(R.string.quick_actions_offline_content);
        }
    }

    /** Z-group of an existing offline standalone copy, by looking up its layer id. */
    private int groupOfOfflineCopy(Layer layer) {
        // Returns 0 for null or for a layer that is not an offline copy.
        if (layer == null || offlineContentLayers.isEmpty()) return 0;
        for (java.util.Map.Entry<String, BitmapTileLayer> en : offlineContentLayers.entrySet()) {
            if (en.getValue() == layer) return offlineGroupFor(en.getKey());
        }
        return 0;
    }

    /**
     * Z-group for an offline standalone copy: custom rasters → 2, hillshading → 3,
     * GPS traces → 4, other built-in layers → 1.
     */
    private int offlineGroupFor(String layerId) {
        OnlineLayerId onlineId = stringToLayerId(layerId);
        // Any id that is not a built-in layer counts as custom (group 2), unknown ids included.
        if (onlineId == null) return 2;
        switch (onlineId) {
            case HILLSHADING: return 3;
            case GPS_TRACES:  return 4;
            default:          return 1;
        }
    }

    /** Configured opacity for a layer id (overlays have their own sliders, base uses rasterAlpha). */
    private float alphaForLayerId(String layerId) {
        return alphaForLayerId(layerId, rasterAlpha, hillshadingAlpha, gpsTracesAlpha, weatherAlpha);
    }

    /**
     * All opacities come in as parameters and no instance state is read. With the defaults,
     * "HILLSHADING" gives 0.1 and an unknown id gives rasterAlpha, 1.0.
     */
    static float alphaForLayerId(String layerId, float rasterAlpha,
            float hillshadingAlpha, float gpsTracesAlpha, float weatherAlpha) {
        OnlineLayerId onlineId = stringToLayerId(layerId);
        if (onlineId != null) {
            switch (onlineId) {
                case HILLSHADING: return hillshadingAlpha;
                case GPS_TRACES:  return gpsTracesAlpha;
                // Built-in layers that are neither overlays nor weather layers leave the switch
                // and take rasterAlpha.
                default:
                    if (isWeatherLayerId(onlineId)) {
                        return effectiveWeatherAlpha(onlineId, weatherAlpha);
                    }
            }
        }
        return rasterAlpha;
    }

    /** True when a layer id corresponds to an online layer that is currently ON. */
    private boolean isLayerEnabledOnline(String layerId) {
        if (layerId == null) return false;
        OnlineLayerId onlineId = stringToLayerId(layerId);
        if (onlineId == null) {
            // Custom raster — on if it has a live online layer object.
            return customRasterLayers.containsKey(layerId);
        }
        switch (onlineId) {
            case HILLSHADING: return hillshadingEnabled;
            case GPS_TRACES:  return gpsTracesEnabled;
            // Layers in the base slot replace each other, so only the one in activeRasterLayer
            // counts as on.
            default:          return onlineId == activeRasterLayer; // base map slot
        }
    }

    /** Drops the standalone copy for one layer when that layer is switched on online. */
    private void dropOfflineDuplicateOf(String layerId) {
        // Acts only when a copy exists. removeOfflineContentLayer then handles the redraw and the
        // notification.
        if (layerId != null && offlineContentLayers.containsKey(layerId)) {
            Log.i("OnlineLayerManager", "[OFFLINE] " + layerId + " switched on online — dropping the standalone copy");
            removeOfflineContentLayer(layerId);
        }
    }

    /** Re-applies the configured opacity to every live offline-content copy. */
    private void applyOfflineContentAlpha() {
        for (java.util.Map.Entry<String, BitmapTileLayer> en : offlineContentLayers.entrySet()) {
            if (en.getValue() != null) {
                en.getValue().setBitmapAlpha(alphaForLayerId(en.getKey()), true);
            }
        }
    }

    /**
     * Force-refresh every live offline-content layer: re-initializes its tile
     * manager and reloads its tiles.
     */
    public void refreshOfflineContentLayer() {
        if (offlineContentLayers.isEmpty()) return;
        for (BitmapTileLayer layer : offlineContentLayers.values()) {
            if (layer == null) continue;
            // The manager is re-initialised before the forced refresh, so the reload starts from a
            // fresh tile state.
            layer.getManager().init();
            forceLayerRefresh(layer);
        }
        vtmMap.updateMap(true);
    }

    /** Whether a standalone copy for this layer is currently shown. */
    public boolean hasOfflineContentLayer(String layerId) {
        return layerId != null && offlineContentLayers.containsKey(layerId);
    }

    /** Cache ids of every standalone offline copy currently attached to the map. */
    public List<String> getOfflineContentLayerIds() {
        // This is a copy in insertion order, so callers cannot change the internal map through it.
        return new ArrayList<>(offlineContentLayers.keySet());
    }

    /**
     * Build a standalone offline-only tile source for a cache layer id, reusing
     * the layer URL/format of its online peer. The offline-only interceptor
     * serves the tiles cached under the given id.
     */
    private BitmapTileSource buildOfflineTileSource(OnlineLayerId peer, String layerId) {
        // Without a tile cache there is nothing to read, and the caller logs and adds no layer.
        if (tileCacheManager == null) return null;
        // Each cache path format follows its tilePath order: ZYX with {Z}/{Y}/{X} paths and ZXY
        // with {Z}/{X}/{Y} paths. FRANCE_IGN uses ZXY with its WMTS query.
        switch (peer) {
            case ESRI_SATELLITE:
                return BitmapTileSource.builder()
                        .url("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile")
                        .tilePath("/{Z}/{Y}/{X}").zoomMin(2).zoomMax(19)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                sharedTileHttpBuilder().addInterceptor(
                                        tileCacheManager.createOfflineOnlyInterceptor(layerId, TileCacheManager.TilePathFormat.ZYX))))
                        .build();
            case US_TOPO:
                return BitmapTileSource.builder()
                        .url("https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile")
                        .tilePath("/{Z}/{Y}/{X}").zoomMin(0).zoomMax(16)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                sharedTileHttpBuilder().addInterceptor(
                                        tileCacheManager.createOfflineOnlyInterceptor(layerId, TileCacheManager.TilePathFormat.ZYX))))
                        .build();
            // This source serves zooms 8 to 14 only, a narrower range than the others.
            case SWEDEN_LANTMATERIET:
                return BitmapTileSource.builder()
                        .url("https://free-maps.advhub.net/tileserver/karta")
                        .tilePath("/{Z}/{X}/{Y}.png").zoomMin(8).zoomMax(14)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                sharedTileHttpBuilder().addInterceptor(
                                        tileCacheManager.createOfflineOnlyInterceptor(layerId, TileCacheManager.TilePathFormat.ZXY))))
                        .build();
            case AUSTRALIA_GEOSCIENCE:
                return BitmapTileSource.builder()
                        .url("https://services.ga.gov.au/gis/rest/services/Topographic_Base_Map/MapServer/tile")
                        .tilePath("/{Z}/{Y}/{X}").zoomMin(2).zoomMax(12)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                sharedTileHttpBuilder().addInterceptor(
                                        tileCacheManager.createOfflineOnlyInterceptor(layerId, TileCacheManager.TilePathFormat.ZYX))))
                        .build();
            case NORWAY_KARTVERKET:
                return BitmapTileSource.builder()
                        .url("https://cache.kartverket.no/v1/wmts/1.0.0/toporaster/default/webmercator")
                        .tilePath("/{Z}/{Y}/{X}.png").zoomMin(2).zoomMax(18)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                sharedTileHttpBuilder().addInterceptor(
                                        tileCacheManager.createOfflineOnlyInterceptor(layerId, TileCacheManager.TilePathFormat.ZYX))))
                        .build();
            case CZECH_ZM50:
                return BitmapTileSource.builder()
                        .url("https://ags.cuzk.cz/arcgis1/rest/services/ZTM_WM/MapServer/tile")
                        .tilePath("/{Z}/{Y}/{X}").zoomMin(6).zoomMax(18)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                sharedTileHttpBuilder().addInterceptor(
                                        tileCacheManager.createOfflineOnlyInterceptor(layerId, TileCacheManager.TilePathFormat.ZYX))))
                        .build();
            case FRANCE_IGN:
                return BitmapTileSource.builder()
                        .url("https://data.geopf.fr/wmts")
                        .tilePath("?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=GEOGRAPHICALGRIDSYSTEMS.PLANIGNV2"
                                + "&STYLE=normal&FORMAT=image/png&TILEMATRIXSET=PM&TILEMATRIX={Z}&TILEROW={Y}&TILECOL={X}")
                        .zoomMin(2).zoomMax(18)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                sharedTileHttpBuilder().addInterceptor(
                                        tileCacheManager.createOfflineOnlyInterceptor(layerId, TileCacheManager.TilePathFormat.ZXY))))
                        .build();
            case HILLSHADING: {
                // OkHttp runs application interceptors in the order they are added. The over-zoom
                // interceptor sees each request before the offline-only interceptor does, even
                // though zoomMax of 19 may exceed the native maximum.
                OkHttpClient.Builder hillshadeHttp = sharedTileHttpBuilder()
                        // Over-zoom interceptor goes first, ahead of the offline-only interceptor.
                        .addInterceptor(createOverZoomInterceptor(
                                nativeMaxZoom(OnlineLayerId.HILLSHADING),
                                TileCacheManager.TilePathFormat.ZXY))
                        .addInterceptor(tileCacheManager.createOfflineOnlyInterceptor(layerId, TileCacheManager.TilePathFormat.ZXY));
                return BitmapTileSource.builder()
                        // Terrarium RGB elevation tiles.
                        .url("https://s3.amazonaws.com/elevation-tiles-prod/terrarium")
                        .tilePath("/{Z}/{X}/{Y}.png").zoomMin(2).zoomMax(19)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(hillshadeHttp))
                        .build();
            }
            case GPS_TRACES:
                return BitmapTileSource.builder()
                        .url("https://gps.tile.openstreetmap.org/lines")
                        .tilePath("/{Z}/{X}/{Y}.png").zoomMin(2).zoomMax(18)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                sharedTileHttpBuilder().addInterceptor(
                                        tileCacheManager.createOfflineOnlyInterceptor(layerId, TileCacheManager.TilePathFormat.ZXY))))
                        .build();
            // Community ways, weather, fire and the APPS layers get no offline source.
            // showOfflineContentLayer then logs and adds nothing.
            default:
                Log.w("OnlineLayerManager", "buildOfflineTileSource: no offline support for " + peer);
                return null;
        }
    }

    /**
     * Build a standalone offline-only tile source for a downloaded CUSTOM raster
     * (XYZ or WMS) from its descriptor, reading the cache entry {@code entry.id}
     * through the offline-only interceptor. Returns null when there is no tile
     * cache or entry, or when building fails.
     */
    private BitmapTileSource buildOfflineCustomRasterTileSource(CustomRasterEntry entry) {
        // A null result sends showOfflineContentLayer down its "could not build tile source" path.
        if (tileCacheManager == null || entry == null) return null;
        try {
            // WMS sources use the WMS cache path format, XYZ sources ZXY.
            TileCacheManager.TilePathFormat pathFormat = entry.isWms
                    ? TileCacheManager.TilePathFormat.WMS
                    : TileCacheManager.TilePathFormat.ZXY;
            OkHttpClient.Builder httpBuilder = sharedTileHttpBuilder()
                    .addInterceptor(tileCacheManager.createOfflineOnlyInterceptor(entry.id, pathFormat));
            BitmapTileSource.Builder srcBuilder = BitmapTileSource.builder()
                    .url(entry.url)
                    .tilePath(entry.isWms ? "" : entry.tilePath) // WMS composes the path via its URL formatter
                    .zoomMin(1)
                    .zoomMax(19)
                    .httpFactory(new OkHttpEngine.OkHttpFactory(httpBuilder));
            // The key is set only when the entry has one. Otherwise requests carry no key
            // parameter.
            if (entry.hasApiKey()) {
                srcBuilder.keyName(entry.keyName).apiKey(entry.apiKey);
            }
            BitmapTileSource source = srcBuilder.build();
            if (entry.isWms) {
                source.setUrlFormatter(new WmsTileUrlFormatter(entry.tilePath, entry.wmsVersion));
            }
            return source;
        } catch (Exception e) {
            android.util.Log.e("OnlineLayerManager", "Failed to build offline custom raster source: " + e.getMessage(), e);
            return null;
        }
    }
}
