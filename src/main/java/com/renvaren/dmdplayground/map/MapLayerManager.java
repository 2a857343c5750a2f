package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxMapLayers;
import com.renvaren.dmdplayground.map.offline.MapPreferences;
import com.renvaren.dmdplayground.map.offline.TileCacheManager;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.oscim.backend.CanvasAdapter;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.vector.PathLayer;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.renderer.GLViewport;
import org.oscim.scalebar.DefaultMapScaleBar;
import org.oscim.scalebar.ImperialUnitAdapter;
import org.oscim.scalebar.MapScaleBarLayer;
import org.oscim.scalebar.MetricUnitAdapter;
import org.oscim.tiling.source.OkHttpEngine;
import org.oscim.tiling.source.bitmap.BitmapTileSource;

import okhttp3.OkHttpClient;


/**
 * Manages map layers: satellite tile source, scale bar, attribution,
 * offline map manager lifecycle and layer ordering.
 */
public class MapLayerManager implements MapPreferences.Listener {

    /** Offline map manager, created lazily by ensureOfflineMaps(). */
    private volatile MapPreferences offlineMaps;

    private boolean satelliteEnabled = true;

    private Runnable onLayersReady;

    private DefaultMapScaleBar scaleBarRenderer;
    private MapScaleBarLayer scaleBarLayer;

    /** Extra overlay layers supplied by the caller. */
    private Supplier<List<Layer>> extraLayersSupplier;

    private String attribution = "";

    private GpxMapLayers layerProvider;
    private final Context context;
    private final org.oscim.map.Map mapModel;
    private final Handler mainHandler;

    /** Prevents re-creation after dispose(). */
    private volatile boolean destroyed = false;

    /**
     * Scale bar state requested before the scale bar layer exists; applied once it is added.
     */
    private Boolean pendingScaleBarEnabled = null;

    private MapLocationLayer layerChangeListener;
    private AttributionLayer attributionLayer;

    /** Copy-on-write lists so callbacks removed during iteration don't throw */
    private final List<Runnable> readyCallbacks = new CopyOnWriteArrayList<>();

    private final List<Runnable> changeCallbacks = new CopyOnWriteArrayList<>();

    public MapLayerManager(Context context, org.oscim.map.Map mapModel,
                           boolean hasOfflineMaps) {
        this.context  = context;
        this.mapModel = mapModel;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.hasOfflineMaps = hasOfflineMaps;
    }

    /** True when offline maps are available; the satellite source is then skipped. */
    private final boolean hasOfflineMaps;

    /** Attaches the GPX layer provider used for layer ordering. */
    public void setLayerProvider(GpxMapLayers layerProvider) {
        this.layerProvider = layerProvider;
    }

    /** Supplies extra overlay layers kept in order by orderLayers(). */
    public void setExtraLayers(Supplier<List<Layer>> extraLayersSupplier) {
        this.extraLayersSupplier = extraLayersSupplier;
    }

    /** Sets a callback run once the initial layers are configured. */
    public void setOnLayersReady(Runnable onLayersReady) {
        this.onLayersReady = onLayersReady;
    }

    /** Sets the layer brought to front after map events and layer reordering. */
    public void setLayerChangeListener(MapLocationLayer layer) {
        this.layerChangeListener = layer;
    }

    /** Sets the online overlay whose licensed layers are reordered on map events */
    public void setMapOverlay(OnlineLayerManager overlay) {
        this.mapOverlay = overlay;
    }

    private OnlineLayerManager mapOverlay;

    /** Shows/hides the scale bar. Defers if the scale bar layer isn't created yet. */
    public void setScaleBarEnabled(boolean enabled) {
        // Only the latest request is kept. addScaleBar applies it once the layer exists.
        if (scaleBarLayer == null) {
            pendingScaleBarEnabled = enabled;
            return;
        }

        scaleBarLayer.setEnabled(enabled);
        mapModel.updateMap(true);
    }

    /** Builds the satellite tile source, unless offline maps are available, then configures the layers. */
    public void setupTileSource() {
        // Skip the satellite tile source if the user has offline maps
        if (hasOfflineMaps) {
            satelliteEnabled = false;
            Log.d(TAG, "Skipping satellite tile source (offline maps available)");
            // Posted so configureLayers runs on the main thread. A null tile source means no
            // satellite layer is added.
            mainHandler.post(() -> configureLayers(null));
            return;
        }

        // Else we have no offline maps, so fetch the satellite layer
        try {
            // If building fails, configureLayers is never posted, so the scale bar, attribution
            // and onLayersReady are not set up.
            BitmapTileSource tileSource = buildSatelliteSource();

            // All layer operations must run on the main thread
            mainHandler.post(() -> configureLayers(tileSource));
        } catch (Exception e) {
            Log.e(TAG, "Failed to setup tile source: " + e.getMessage(), e);
        }
    }

    private BitmapTileLayer satelliteLayer;

    /** Creates the satellite tile layer if needed and enables it if it was hidden. */
    public void showSatelliteLayer() {
        // The layer is created once. If creation fails it stays null, and the next call tries
        // again.
        if (satelliteLayer == null) {
            try {
                satelliteLayer = new BucketLayer(mapModel, buildSatelliteSource());
                mapModel.layers().add(satelliteLayerIndex(), satelliteLayer);
                orderLayers();
            } catch (Exception e) {
                Log.e(TAG, "Failed to create satellite layer: " + e.getMessage(), e);
                return;
            }
        }

        // satelliteEnabled tracks whether the layer is visible. It starts true because a layer
        // added by configureLayers is visible.
        if (!satelliteEnabled) {
            satelliteLayer.setEnabled(true);
            satelliteEnabled = true;
            Log.d(TAG, "Satellite layer shown (no offline maps)");
        }
    }

    /** Bottom slot for the satellite layer: index 1, or 0 on an empty map. */
    private int satelliteLayerIndex() {
        return Math.min(1, mapModel.layers().size());
    }

    /** Re-applies the units after a units change (Settings OK). */
    public void applyMapTheme() {
        if (scaleBarRenderer != null && UnitUtils.isInitialized()) {
            boolean imperial = !UnitUtils.getInstance().isMetricDistance();
            scaleBarRenderer.setDistanceUnitAdapter(imperial ? ImperialUnitAdapter.INSTANCE : MetricUnitAdapter.INSTANCE);
        }
    }

    /** Positions the scale bar for the current orientation. */
    public void updateScaleBarOffset() {
        if (scaleBarLayer == null) return;
        float yPx;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // portrait — fixed offset
            yPx = DisplayUtils.getScaledPx(122);
        } else {
            // landscape — offset from the zoom buttons overlay
            yPx = ZoomButtonsOverlay.getEffectiveHeight(
                    context, Math.round(5 * CanvasAdapter.getScale()));
        }
        scaleBarLayer.getRenderer().setOffset(yPx, 0);
        mapModel.updateMap(true);
    }

    // ----------------------------------------------------------------
    //  MapPreferences.Listener (called on main thread)
    // ----------------------------------------------------------------

    /** The offline map manager's tile source is ready */
    @Override
    public void onTileSourceReady() {
        showSatelliteLayer();
        for (Runnable cb : changeCallbacks) cb.run();
    }

    /** Offline map manager event; a positive type hides the satellite layer */
    @Override
    public void onMapEvent(int eventType) {
        // Zero or negative event types leave the satellite layer as it is.
        if (eventType > 0) {
            hideSatelliteLayer();
        }
        if (layerChangeListener != null) {
            layerChangeListener.bringToFront();
        }
        // Reorder the online overlay's licensed layers.
        if (mapOverlay != null) {
            mapOverlay.reorderLicensedLayers();
        }
        for (Runnable cb : changeCallbacks) {
            cb.run();
        }
    }

    /** Hides the satellite imagery layer when offline maps are active. */
    public void hideSatelliteLayer() {
        if (satelliteLayer != null && satelliteEnabled) {
            satelliteLayer.setEnabled(false);
            satelliteEnabled = false;
            Log.d(TAG, "Satellite layer hidden (offline maps active)");
        }
    }

    /** @return true if the scale bar layer is currently enabled. */
    public boolean isScaleBarEnabled() {
        return scaleBarLayer != null && scaleBarLayer.isEnabled();
    }

    private void addScaleBar() {
        try {
            scaleBarRenderer = new DefaultMapScaleBar(mapModel);
            scaleBarRenderer.setScaleBarMode(DefaultMapScaleBar.ScaleBarMode.SINGLE);
            // Seed the units from the persisted setting.
            boolean imperial = UnitUtils.isInitialized()
                    && !UnitUtils.getInstance().isMetricDistance();
            scaleBarRenderer.setDistanceUnitAdapter(imperial ? ImperialUnitAdapter.INSTANCE : MetricUnitAdapter.INSTANCE);

            scaleBarLayer = new MapScaleBarLayer(mapModel, scaleBarRenderer);
            scaleBarLayer.getRenderer().setPosition(GLViewport.Position.BOTTOM_LEFT);
            // Called after scaleBarLayer is assigned, because updateScaleBarOffset returns early
            // while it is null.
            updateScaleBarOffset();

            mapModel.layers().add(scaleBarLayer);

            // Apply any setting that was deferred before this point
            if (pendingScaleBarEnabled != null) {
                // Applied after the layer is added, then cleared so it is applied only once.
                scaleBarLayer.setEnabled(pendingScaleBarEnabled);
                pendingScaleBarEnabled = null;
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to add scale bar: " + e.getMessage(), e);
        }
    }

    private static boolean containsLayer(List<Layer> layers, Layer target) {
        return indexOfLayer(layers, target) >= 0;
    }

    private static final String TAG = "MapLayerManager";

    /** @return the index of the layer by identity, or -1 if absent or null. */
    private static int indexOfLayer(List<Layer> layers, Layer target) {
        if (target == null) {
            return -1;
        }
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i) == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Layers already in desired order are left in place. The rest are removed and re-inserted at
     * their target index. Example: current [A, C, B], desired [A, B, C]. A and C are kept, B is
     * removed, giving [A, C], and B is inserted at index 1, giving [A, B, C].
     */
    private void reorderLayers(List<Layer> desired) {
        // Fast path: the same layers in the same order mean no change is made.
        if (mapModel.layers().size() == desired.size()) {
            boolean sameOrder = true;
            for (int i = 0; i < desired.size(); i++) {
                if (mapModel.layers().get(i) != desired.get(i)) {
                    sameOrder = false;
                    break;
                }
            }
            if (sameOrder) {
                return;
            }
        }

        // Keyed by identity so layers are matched by reference, like the != checks.
        Map<Layer, Integer> targetOrder = new IdentityHashMap<>();
        for (int i = 0; i < desired.size(); i++) {
            targetOrder.put(desired.get(i), i);
        }
        Set<Layer> keep = Collections.newSetFromMap(new IdentityHashMap<>());
        int lastIndex = -1;
        for (int i = 0; i < mapModel.layers().size(); i++) {
            Layer layer = mapModel.layers().get(i);
            Integer index = targetOrder.get(layer);
            // A layer is kept only if its target index is past the last kept one. Kept layers are
            // therefore already in relative order and never need to move.
            if (index != null && index > lastIndex) {
                keep.add(layer);
                lastIndex = index;
            }
        }

        // Remove the layers that are out of order, then insert them at their target index.
        for (int i = mapModel.layers().size() - 1; i >= 0; i--) {
            Layer layer = mapModel.layers().get(i);
            if (targetOrder.containsKey(layer) && !keep.contains(layer)) {
                mapModel.layers().remove(i);
            }
        }
        for (int targetIndex = 0; targetIndex < desired.size(); targetIndex++) {
            Layer layer = desired.get(targetIndex);
            // Inserts when the slot is past the end or holds another layer. This also adds desired
            // layers that were not on the map yet.
            if (targetIndex >= mapModel.layers().size() || mapModel.layers().get(targetIndex) != layer) {
                mapModel.layers().add(targetIndex, layer);
            }
        }
    }

    /**
     * Reorders the map layers: overlays, extras and GPX layers go below the labels and buildings,
     * item layers above them, and the scale bar and attribution on top.
     */
    public void orderLayers() {
        try {
            MapPreferences cm = offlineMaps;
            LabelLayer labelLayer = null;
            BuildingLayer buildingLayer = null;
            if (cm != null) {
                labelLayer = cm.getLabelLayer();
                buildingLayer = cm.getNfLayer();
            }
            List<Layer> extras   = extraLayersSupplier != null
                    ? extraLayersSupplier.get() : null;
            if (extras == null) {
                extras = Collections.emptyList();
            }

            PathLayer trackBitmapLayer = null;
            Layer basemapOverlay = null;
            List<Layer> basemapLayers = Collections.emptyList();
            if (layerProvider != null) {
                trackBitmapLayer = layerProvider.getSegmentCache();
                basemapOverlay = layerProvider.getOverlay();
                basemapLayers = layerProvider.getAllLayers();
            }

            // Snapshot of the current layers, so classification does not iterate the live list
            // while it changes.
            ArrayList<Layer> current = new ArrayList<>(mapModel.layers().size());
            for (int i = 0; i < mapModel.layers().size(); i++) {
                current.add(mapModel.layers().get(i));
            }

            // ItemLayers go to processedItems. Any VectorLayer or PathLayer not owned by the layer
            // provider or the extras becomes a protected overlay.
            ArrayList<Layer> protectedOverlays = new ArrayList<>();
            ArrayList<ItemizedLayer> processedItems = new ArrayList<>();
            for (Layer layer : current) {
                if (layer instanceof ItemizedLayer) {
                    processedItems.add((ItemizedLayer) layer);
                } else if ((layer instanceof VectorLayer || layer instanceof PathLayer)
                        && layer != trackBitmapLayer
                        && !containsLayer(basemapLayers, layer)
                        && !containsLayer(extras, layer)) {
                    protectedOverlays.add(layer);
                }
            }

            // Every layer in this set is removed from merged and placed again below.
            Set<Layer> protectedSet = Collections.newSetFromMap(new IdentityHashMap<>());
            protectedSet.addAll(protectedOverlays);
            protectedSet.addAll(processedItems);
            if (trackBitmapLayer != null) {
                protectedSet.add(trackBitmapLayer);
            }
            if (basemapOverlay != null) {
                protectedSet.add(basemapOverlay);
            }
            protectedSet.addAll(basemapLayers);
            for (Layer extra : extras) {
                // Extras not already on the map are never added by this method.
                if (containsLayer(current, extra)) {
                    protectedSet.add(extra);
                }
            }

            List<Layer> merged = new ArrayList<>(current.size());
            for (Layer layer : current) {
                if (!protectedSet.contains(layer)) {
                    merged.add(layer);
                }
            }
            // Insertion point: the lower of the building and label layers, or the end of the list
            // if neither is present.
            int targetIndex = merged.size();
            int buildingsIndex = indexOfLayer(merged, buildingLayer);
            int labelIndex = indexOfLayer(merged, labelLayer);
            if (buildingsIndex >= 0 && (labelIndex < 0 || buildingsIndex < labelIndex)) {
                targetIndex = buildingsIndex;
            } else if (labelIndex >= 0) {
                targetIndex = labelIndex;
            }

            Set<Layer> trackBitmaps = new HashSet<>();
            Set<Layer> pendingOverlays = new HashSet<>();
            if (layerProvider != null) {
                trackBitmaps.addAll(layerProvider.getTrackPoints());
                pendingOverlays.addAll(layerProvider.getPendingTracks());
            }
            ArrayList<Layer> launchIcons = new ArrayList<>(protectedOverlays.size());
            ArrayList<Layer> newTracks = new ArrayList<>();
            ArrayList<Layer> trackSegments = new ArrayList<>();
            for (Layer overlay : protectedOverlays) {
                if (trackBitmaps.contains(overlay)) {
                    trackSegments.add(overlay);
                } else if (pendingOverlays.contains(overlay)) {
                    newTracks.add(overlay);
                } else {
                    launchIcons.add(overlay);
                }
            }
            // Groups are inserted one after another from targetIndex. Launch icons get the lowest
            // indices, then extras, new tracks, track segments, the track bitmap layer and the
            // basemap layers.
            for (Layer overlay : launchIcons) {
                merged.add(targetIndex++, overlay);
            }
            for (Layer extra : extras) {
                if (protectedSet.contains(extra)) {
                    merged.add(targetIndex++, extra);
                }
            }
            for (Layer overlay : newTracks) {
                merged.add(targetIndex++, overlay);
            }
            for (Layer overlay : trackSegments) {
                merged.add(targetIndex++, overlay);
            }
            if (trackBitmapLayer != null) {
                merged.add(targetIndex++, trackBitmapLayer);
            }
            // All basemap layers are in protectedSet, so they are inserted even if they were not
            // on the map before.
            for (Layer layer : basemapLayers) {
                merged.add(targetIndex++, layer);
            }

            // Items go right after the label layer, or else right after the buildings, or else at
            // the end.
            int itemInsertIndex = indexOfLayer(merged, labelLayer);
            if (itemInsertIndex < 0) {
                itemInsertIndex = indexOfLayer(merged, buildingLayer);
                itemInsertIndex = itemInsertIndex >= 0 ? itemInsertIndex + 1 : merged.size();
            } else {
                itemInsertIndex++;
            }
            if (layerProvider != null) {
                ItemizedLayer poiLayer = layerProvider.getPoiLayer();
                // remove() returns true only if the layer was on the map. The POI layer, then the
                // track layer, are moved to the end of the item list.
                if (poiLayer != null && processedItems.remove(poiLayer)) {
                    processedItems.add(poiLayer);
                }
                ItemizedLayer blueDotLayer = layerProvider.getTrackLayer();
                if (blueDotLayer != null && processedItems.remove(blueDotLayer)) {
                    processedItems.add(blueDotLayer);
                }
            }
            for (ItemizedLayer item : processedItems) {
                merged.add(itemInsertIndex++, item);
            }
            if (basemapOverlay != null) {
                // Placed directly after the last item.
                merged.add(itemInsertIndex, basemapOverlay);
            }

            reorderLayers(merged);

            if (layerChangeListener != null) {
                layerChangeListener.bringToFront();
            }
            // Removing and re-adding moves the scale bar and then the attribution to the last
            // indices, after the reorder.
            if (scaleBarLayer != null) {
                mapModel.layers().remove(scaleBarLayer);
                mapModel.layers().add(scaleBarLayer);
            }
            if (attributionLayer != null) {
                mapModel.layers().remove(attributionLayer);
                mapModel.layers().add(attributionLayer);
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so callers of orderLayers never see a
            // failure.
            Log.e(TAG, "Error ordering layers: " + e.getMessage(), e);
        }
    }

    private BitmapTileSource buildSatelliteSource() {
        // 5 s and 20 s timeouts.
        OkHttpClient.Builder customClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .callTimeout(20, TimeUnit.SECONDS)
                // Sets the User-Agent header on every request.
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("User-Agent", "DMDPlayGround/1.0").build()))
                .addInterceptor(OnlineLayerManager.supersampleInterceptor(8, 19,
                        TileCacheManager.TileUrlFormat.ZYX));

        return BitmapTileSource.builder()
                .url("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile")
                .tilePath("/{Z}/{Y}/{X}")
                .zoomMin(2)
                .zoomMax(19)
                .httpFactory(new OkHttpEngine.OkHttpFactory(customClient))
                .build();
    }

    /** Adds the initial layers; runs on the main thread.*/
    private void configureLayers(BitmapTileSource tileSource) {
        try {
            if (tileSource != null) {
                // No offline maps: add the satellite imagery
                satelliteLayer = new BucketLayer(mapModel, tileSource);
                mapModel.layers().add(satelliteLayerIndex(), satelliteLayer);
            }

            // The scale bar is appended before the attribution, so the attribution ends up at the
            // last index.
            addScaleBar();

            // Attribution goes last
            addAttribution();

            Log.d(TAG, "Map layers configured successfully");

            // Notify caller that layers are ready
            if (onLayersReady != null) {
                onLayersReady.run();
            }
            for (Runnable cb : readyCallbacks) {
                cb.run();
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to configure layers: " + e.getMessage(), e);
        }
    }

    /**
     * Lazily creates the shared offline map manager. Returns null after dispose().
     */
    public MapPreferences ensureOfflineMaps() {
        // Fast path - already created (volatile read, no lock)
        MapPreferences cm = offlineMaps;
        // Returns null after dispose() or when there is no map, without taking the lock.
        if (cm != null || destroyed || mapModel == null) {
            return cm;
        }
        synchronized (this) {
            // Double-check after acquiring lock
            if (offlineMaps == null && !destroyed) {
                // The listener is attached before the instance is published through the volatile
                // field.
                MapPreferences created = new MapPreferences(context, mapModel);
                created.setListener(this);
                offlineMaps = created;
            }
            return offlineMaps;
        }
    }

    /** @return the offline map manager instance, or null if not yet initialized. */
    public MapPreferences getOfflineMaps() { return offlineMaps; }

    /** Shuts down the offline map manager and blocks its re-creation. Idempotent. */
    public void dispose() {
        MapPreferences cm;
        // destroyed is set under the same lock used for creation, so ensureOfflineMaps cannot
        // create a new instance after this point.
        synchronized (this) {
            destroyed = true;
            cm = offlineMaps;
            offlineMaps = null;
        }
        if (cm != null) {
            // shutdown() runs outside the lock.
            cm.shutdown();
        }
    }

    /** @return the satellite imagery layer, or null if not yet initialized. */
    public BitmapTileLayer getSatelliteLayer() {
        return satelliteLayer;
    }

    public void addReadyCallback(Runnable callback) {
        // Null and an already registered callback are ignored, so each callback is stored once.
        if (callback != null && !readyCallbacks.contains(callback)) {
            readyCallbacks.add(callback);
        }
    }

    public void removeReadyCallback(Runnable callback) {
        readyCallbacks.remove(callback);
    }

    /** Registers a callback run when the tile source is ready and on map events */
    public void addChangeCallback(Runnable callback) {
        if (callback != null && !changeCallbacks.contains(callback)) {
            changeCallbacks.add(callback);
        }
    }

    /** Removes a previously registered callback. */
    public void removeChangeCallback(Runnable callback) {
        changeCallbacks.remove(callback);
    }

    /** Adds the attribution layer with the current text */
    private void addAttribution() {
        try {
            attributionLayer = new AttributionLayer(context, mapModel);
            // Text set through setAttribution before this layer existed is applied here.
            attributionLayer.setSuffix(attribution);
            mapModel.layers().add(attributionLayer);
        } catch (Exception e) {
            Log.e(TAG, "Failed to add map attribution: " + e.getMessage(), e);
        }
    }

    /** Sets or updates the attribution text. */
    public void setAttribution(String extra) {
        // Null is stored as an empty string.
        if (extra == null) extra = "";
        this.attribution = extra;
        if (attributionLayer != null) {
            attributionLayer.setSuffix(extra);
        }
    }
}
