/*
 * Implements OnlineLayersMenu.Listener by routing every panel event to a MapScreen helper or
 * component, keeping no state beyond mapScreen. Each getter is therefore re-read on every call.
 * Toggles and opacity changes go to layerManager. Cache deletions go through tileCache with a
 * runnable that afterwards rebuilds offline layers, the menu and offline state. Broader resets
 * re-derive layer, hub and sync views.
 */
package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.MapScreen.*;

import android.util.Log;

import com.renvaren.dmdplayground.hub.LayerSync;
import com.renvaren.dmdplayground.map.OnlineLayerManager;
import com.renvaren.dmdplayground.map.layers.Credentials;
import com.renvaren.dmdplayground.map.layers.LayerSpec;
import com.renvaren.dmdplayground.map.offline.MapPreferences;
import com.renvaren.dmdplayground.map.offline.TileCacheManager;
import com.renvaren.dmdplayground.map.views.OnlineLayersMenu;
import com.renvaren.dmdplayground.osm.ImproveMapController;

import org.json.JSONObject;

/**
 * Forwards map settings panel events to MapScreen's layer, cache and sync state. Each call on
 * layerManager, tileCache or layersMenu is skipped while that object is null, so the event is
 * dropped rather than queued.
 */
public class MapControlListener implements OnlineLayersMenu.Listener {
    public final MapScreen mapScreen;

    public MapControlListener(MapScreen mapScreen) {
        this.mapScreen = mapScreen;
    }

    @Override
    public String getCurrentMapId() {
        // Null when there is no selection state; otherwise the selected name, which
        // onDownloadedAreaDeleted also compares against area names.
        return selectionState(mapScreen) != null ? selectionState(mapScreen).getSelectedName() : null;
    }

    @Override
    public void onRasterLayerSelected(OnlineLayerManager.OnlineLayerId layerId) {
        if (layerManager(mapScreen) != null) {
            layerManager(mapScreen).setRasterLayer(layerId);
        }
    }

    @Override
    public void onTraceOpacityChanged(float opacity) {
        if (layerManager(mapScreen) != null) {
            layerManager(mapScreen).setRasterAlpha(opacity);
        }
    }

    @Override
    public void onRoadsOverRasterChanged(boolean enabled) {
        if (layerManager(mapScreen) != null) {
            layerManager(mapScreen).setRoadsOverRaster(enabled);
        }
    }

    @Override
    public void onWeatherLayerToggled(OnlineLayerManager.OnlineLayerId layerId, boolean enabled) {
        if (layerManager(mapScreen) != null) {
            layerManager(mapScreen).setWeatherLayerEnabled(layerId, enabled);
        }
    }

    @Override
    public void onWeatherAlphaChanged(float opacity) {
        if (layerManager(mapScreen) != null) {
            layerManager(mapScreen).setWeatherAlpha(opacity);
        }
    }

    @Override
    public void onFireDangerToggled(boolean enabled) {
        if (layerManager(mapScreen) != null) {
            layerManager(mapScreen).setFireDangerEnabled(enabled);
        }
    }

    @Override
    public void onAirQualityToggled(boolean enabled) {
        if (layerManager(mapScreen) != null) {
            layerManager(mapScreen).setAirQualityEnabled(enabled);
        }
    }

    @Override
    public void onActiveFiresToggled(boolean enabled) {
        if (layerManager(mapScreen) != null) {
            layerManager(mapScreen).setActiveFiresEnabled(enabled);
        }
    }

    @Override
    public void onCustomRasterToggled(String layerId, boolean enabled) {
        if (layerManager(mapScreen) != null) {
            layerManager(mapScreen).setCustomRasterEnabled(layerId, enabled);
        }
    }

    @Override
    public void onCustomRasterOpacityChanged(String layerId, float opacity) {
        if (layerManager(mapScreen) != null) {
            layerManager(mapScreen).setCustomRasterOpacity(layerId, opacity);
        }
    }

    @Override
    public void onAccountLayerAdded(LayerSpec spec, Credentials credentials) {
        if (layerManager(mapScreen) == null) {
            return;
        }
        // addAccountLayer may return null, and then neither the menu nor the hub is told about the
        // layer. With an entry, the menu gets it through addOfflineMap with false, and keepOnHub
        // runs even when layersMenu is null.
        OnlineLayerManager.CustomRasterEntry entry = layerManager(mapScreen).addAccountLayer(spec, credentials);
        if (entry != null && layersMenu(mapScreen) != null) {
            layersMenu(mapScreen).addOfflineMap(entry, false);
        }
        if (entry != null) keepOnHub(mapScreen, entry);
    }

    @Override
    public void onAccountLayerDeleted(String layerId) {
        if (layerManager(mapScreen) != null) {
            layerManager(mapScreen).deleteAccountLayer(layerId);
            // Hub sync hears of the deletion, and a sync is scheduled, only when syncHost exists;
            // this branch expects layerSync to be set whenever syncHost is.
            if (mapScreen.syncHost != null) { mapScreen.syncHost.layerDeleted(layerId); mapScreen.layerSync.scheduleSync(); }
            if (layersMenu(mapScreen) != null) {
                layersMenu(mapScreen).removeOfflineMap(layerId);
            }
        }
    }

    @Override
    public void onLayerImported(String imported, String selectedArea, String fileName) {
        importLayerSource(mapScreen, imported, selectedArea, fileName);
    }

    @Override
    public void onLayersRefreshed() {
        refreshLayerState(mapScreen);
    }

    @Override
    public void onDownloadedAreaToggled(String layerId, String areaName, boolean enabled) {
        Log.i("ModulesManager", "[OFFLINE] onToggleDownloadedArea (fromQuickActions) layer=" + layerId + " area=" + areaName + " enabled=" + enabled);
        setDownloadedAreaEnabled(mapScreen, layerId, areaName, enabled);
    }

    @Override
    public void onDownloadedAreaChanged(String layerId, TileCacheManager.DownloadedArea downloadedArea) {
        setDownloadedArea(mapScreen, layerId, downloadedArea);
    }

    @Override
    public void onDownloadedAreaDeleted(String layerId, String areaName) {
        // Without a tile cache the deletion is ignored entirely, including the selection clearing
        // below.
        if (tileCache(mapScreen) == null) {
            return;
        }
        // A selection naming the deleted area is cleared before its tiles are removed.
        if (selectionState(mapScreen) != null && java.util.Objects.equals(areaName, selectionState(mapScreen).getSelectedName())) {
            // Objects.equals also matches a null areaName against a null selected name, in which
            // case setting null changes nothing.
            selectionState(mapScreen).setSelectedName(null);
        }
        tileCache(mapScreen).deleteDownloadedAreaAndTiles(layerId, areaName,
                () -> {
                    if (layerManager(mapScreen) != null && layerManager(mapScreen).hasOfflineContentLayer(layerId)) {
                        // The offline content layer stays only while at least one remaining area
                        // of that layer is enabled. For example, areas [A disabled, B enabled]
                        // keep and refresh it, while [A disabled] or an empty list removes it.
                        boolean hasEnabled = false;
                        for (TileCacheManager.DownloadedArea area : tileCache(mapScreen).getDownloadedAreas(layerId)) {
                            if (area.enabled) {
                                hasEnabled = true;
                                break;
                            }
                        }
                        if (!hasEnabled) {
                            layerManager(mapScreen).removeOfflineContentLayer(layerId);
                        } else {
                            layerManager(mapScreen).refreshOfflineContentLayer();
                        }
                    }
                    // The menu's offline list is restarted and refreshOfflineState runs whether or
                    // not the layer manager had an offline content layer for this id.
                    if (layersMenu(mapScreen) != null) {
                        layersMenu(mapScreen).startOfflineUpdate(tileCache(mapScreen));
                    }
                    refreshOfflineState(mapScreen);
                });
    }

    @Override
    public void onLayerCacheDeleted(String layerId) {
        if (tileCache(mapScreen) == null) {
            return;
        }
        // Unlike deleting one area, dropping a whole layer cache removes its offline content layer
        // unconditionally and restarts both the offline list and the size display.
        tileCache(mapScreen).deleteLayerCache(layerId,
                () -> {
                    if (layerManager(mapScreen) != null) {
                        layerManager(mapScreen).removeOfflineContentLayer(layerId);
                    }
                    if (layersMenu(mapScreen) != null) {
                        layersMenu(mapScreen).startOfflineUpdate(tileCache(mapScreen));
                        layersMenu(mapScreen).startSizeUpdate(tileCache(mapScreen));
                    }
                    refreshOfflineState(mapScreen);
                });
    }

    @Override
    public void onAutoCacheCleared() {
        if (tileCache(mapScreen) == null) {
            return;
        }
        // Clearing the auto cache touches no layers; only the menu's size display is restarted
        // once clearAllAutoCache calls back.
        tileCache(mapScreen).clearAllAutoCache(() -> {
            if (layersMenu(mapScreen) != null) {
                layersMenu(mapScreen).startSizeUpdate(tileCache(mapScreen));
            }
        });
    }

    @Override
    public void onMapStyleChanged() {
        resetMapStyle(mapScreen);
        refreshRouteOverlays(mapScreen);
    }

    @Override
    public void onDismissRequested() {
        closeLayerPanel(mapScreen);
    }

    @Override
    public void onPanelReset() {
        // Besides layer and hub views, the panel's sync switch is re-derived from whether a
        // layerSync object exists, not from a stored preference.
        refreshLayerState(mapScreen);
        refreshHubViews(mapScreen);
        setSyncEnabled(mapScreen, layerSync(mapScreen) != null);
    }

    @Override
    public void onNotesLayerToggled(boolean enabled) {
        // Notes and My Places visibility are set on the ImproveMapController instance for this
        // context, not on layerManager, so the layerManager null check used by the other toggles
        // does not apply.
        ImproveMapController.getInstance(contextOf(mapScreen)).setNotesLayerVisible(enabled);
    }

    @Override
    public void onMyPlacesToggled(boolean enabled) {
        ImproveMapController.getInstance(contextOf(mapScreen)).setMyPlacesLayerVisible(enabled);
    }

    @Override
    public void onMapPrefToggled(boolean enabled) {
        // The only preference this event sets is buildings; with no MapPreferences the event is
        // dropped.
        MapPreferences prefs = mapPrefs(mapScreen);
        if (prefs != null) prefs.setBuildingsEnabled(enabled);
    }

    @Override
    public void onSyncEnabledChanged(boolean enabled) {
        applySyncFlag(mapScreen, enabled);
    }

    @Override
    public void onHillshadingToggled(boolean enabled) {
        if (layerManager(mapScreen) != null) {
            layerManager(mapScreen).setHillshadingEnabled(enabled);
        }
    }

    @Override
    public void onGpsTracesToggled(boolean enabled) {
        if (layerManager(mapScreen) != null) {
            layerManager(mapScreen).setGpsTracesEnabled(enabled);
        }
    }

    @Override
    public void onHillshadingAlphaChanged(float opacity) {
        if (layerManager(mapScreen) != null) {
            layerManager(mapScreen).setHillshadingAlpha(opacity);
        }
    }

    @Override
    public void onGpsTracesAlphaChanged(float opacity) {
        if (layerManager(mapScreen) != null) {
            layerManager(mapScreen).setGpsTracesAlpha(opacity);
        }
    }

    @Override
    public void onLayersReset() {
        // Like onPanelReset, this refreshes layer state first, but it then restores layer defaults
        // instead of refreshing hub and sync views.
        refreshLayerState(mapScreen);
        resetLayerDefaults(mapScreen);
    }

    @Override
    public void onDetectLayer(String link, JSONObject auth, LayerSync.DetectCallback cb) {
        // The caller's callback is handed on unchanged, so the result reaches cb from
        // detectHubLayer, not from this class.
        detectHubLayer(mapScreen, link, auth, cb);
    }
}
