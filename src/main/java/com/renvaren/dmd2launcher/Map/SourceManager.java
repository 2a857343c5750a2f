package com.renvaren.dmd2launcher.Map;

import android.content.res.Configuration;
import android.location.Location;
import android.util.Log;

import com.renvaren.dmd2launcher.Map.RoomDB.EntityDownloadedMaps;

import org.oscim.backend.CanvasAdapter;
import org.oscim.core.BoundingBox;
import org.oscim.layers.Layer;
import org.oscim.layers.LocationLayer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.map.Map;
import org.oscim.scalebar.DefaultMapScaleBar;
import org.oscim.scalebar.MapScaleBarLayer;
import org.oscim.theme.IRenderTheme;
import org.oscim.theme.ThemeFile;
import org.oscim.theme.XmlRenderThemeStyleLayer;
import org.oscim.theme.XmlRenderThemeStyleMenu;
import org.oscim.theme.internal.VtmThemes;
import org.oscim.tiling.source.bitmap.DefaultSources;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MultiMapFileTileSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The map's sources and layers: the offline .map files (one multi-file vector source), the
 * buildings, labels, hillshading and location layers, the scale bar, the theme with its style
 * options, and the order of the overlays the other managers add.
 */
public class SourceManager {

    /** POI kinds whose theme categories the POI priority switches turn on and off. */
    public enum poiToChange {atm, attraction, bank, border_control, cafe, camping, fuel, gates, hospital, hostel, hotel, monument, parking, peaks, picnic, pub, restaurant, supermarket, swimming, toilets, view_point, water}

    /** The topo theme's options. */
    public enum topoOption {contour_lines, motorway, unpaved_highlight}

    private final MapInstance mapInstance;
    private final ExecutorService mapSourceThread = Executors.newSingleThreadExecutor();
    /** The loaded map files and their sources, in load order. */
    private final java.util.Map<File, MapFileTileSource> loadedMaps = new LinkedHashMap<>();
    /** Theme categories switched off by the POI, label and topo switches. */
    private final Set<String> hiddenCategories = new HashSet<>();

    private VectorTileLayer baseLayer;
    private BuildingLayer buildingLayer;
    private LabelLayer labelLayer;
    private BitmapTileLayer hillShadeLayer;
    private LocationLayer locationLayer;
    private MapScaleBarLayer scaleBarLayer;
    private volatile boolean mapsAreReady = false;
    private boolean lightSensorDark = false;

    public SourceManager(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
    }

    private Map map() {
        return mapInstance.getMapView().map();
    }

    // ---------------- Files ----------------

    /** Folder of the offline .map (and .poi) files; ends with a separator, null without storage. */
    public String getMapPath() {
        return folder("/Maps/");
    }

    /** Folder of the router's .rd5 segment files; ends with a separator. */
    public String getMapRoutingPath() {
        return folder("/Router/Segments/");
    }

    private String folder(String name) {
        if (mapInstance.getStorageDir() == null) return null;
        File dir = new File(mapInstance.getStorageDir() + name);
        if (!dir.exists() && !dir.mkdirs()) Log.v("DMD2", "Map source folder not created: " + dir);
        return dir.getAbsolutePath() + "/";
    }

    public Collection<File> getLoadedMaps() {
        synchronized (loadedMaps) {
            return new ArrayList<>(loadedMaps.keySet());
        }
    }

    public List<MapFileTileSource> getMapFileTileSources() {
        synchronized (loadedMaps) {
            return new ArrayList<>(loadedMaps.values());
        }
    }

    public List<BoundingBox> getActiveMapBoundingBoxes() {
        List<BoundingBox> boxes = new ArrayList<>();
        for (MapFileTileSource source : getMapFileTileSources()) {
            if (source.getMapInfo() != null) boxes.add(source.getMapInfo().boundingBox);
        }
        return boxes;
    }

    public boolean getMapsAreReady() {
        return mapsAreReady;
    }

    public void runInMapSourceThread(Runnable runnable) {
        if (!mapSourceThread.isShutdown()) mapSourceThread.execute(runnable);
    }

    /**
     * Builds the map: the .map files of the map folder are opened off the main thread (those the
     * download list marks as not to load are skipped), then the layers are set up on it.
     */
    public void initMapLayers() {
        runInMapSourceThread(() -> {
            Set<String> skipped = new HashSet<>();
            java.util.Map<String, String> urls = new java.util.HashMap<>();
            for (EntityDownloadedMaps entity : mapInstance.getDatabase().daoDownloadedMaps().getAllDownloadedMaps()) {
                if (entity.getUrl() != null) {
                    String name = entity.getUrl().substring(entity.getUrl().lastIndexOf('/') + 1);
                    if (!entity.getLoad()) skipped.add(name); else urls.put(name, entity.getUrl());
                }
            }
            String path = getMapPath();
            File[] files = path == null ? null : new File(path).listFiles((dir, name) -> name.endsWith(".map"));
            if (files != null) {
                java.util.Arrays.sort(files);
                for (File file : files) {
                    if (!skipped.contains(file.getName()) && openMap(file)) loadSpeedCameras(file, urls.get(file.getName()));
                }
            }
            mapInstance.getMainThreadHandler().post(this::setupLayers);
        });
    }

    /** Opens one map file; a file VTM can't open is left out. */
    private boolean openMap(File file) {
        MapFileTileSource source = new MapFileTileSource();
        if (!source.setMapFile(file.getAbsolutePath()) || !source.open().isSuccess()) {
            Log.v("DMD2", "Map file can't be opened: " + file);
            return false;
        }
        source.setPreferredLanguage(getLatinLanguage(file.getName(), mapInstance.getPreferencesManagerMap().getMapLanguageMode()));
        synchronized (loadedMaps) {
            loadedMaps.put(file, source);
        }
        return true;
    }

    private MultiMapFileTileSource multiSource() {
        MultiMapFileTileSource multi = new MultiMapFileTileSource();
        for (MapFileTileSource source : getMapFileTileSources()) {
            multi.add(source);
        }
        return multi;
    }

    private void setupLayers() {
        if (MapInstance.DESTROYED) return;
        Map map = map();
        baseLayer = map.setBaseMap(multiSource());
        buildingLayer = new BuildingLayer(map, baseLayer, false, mapInstance.getPreferencesManagerMap().get3dBuildingsLayerShadows());
        buildingLayer.setEnabled(mapInstance.getPreferencesManagerMap().get3dBuildingsLayer());
        labelLayer = new LabelLayer(map, baseLayer);
        labelLayer.setEnabled(mapInstance.getPreferencesManagerMap().getLabelsLayers());
        map.layers().add(buildingLayer);
        map.layers().add(labelLayer);
        if (!mapInstance.getPreferencesManagerMap().getPoiLayers()) hiddenCategories.add("poi");
        setHillShade(mapInstance.getPreferencesManagerMap().getHillShading());
        setLocationIconScale(mapInstance.getPreferencesManagerMap().getLocationIconScale());
        scaleBarLayer = new MapScaleBarLayer(map, new DefaultMapScaleBar(map));
        map.layers().add(scaleBarLayer);
        setScaleBar(mapInstance.getPreferencesManagerMap().getScaleBarLayer());
        setTheme(mapInstance.getPreferencesManagerMap().getMapTheme(), mapInstance.getPreferencesManagerMap().getMapStyle());
        mapsAreReady = true;
        map.updateMap(true);
    }

    /** Puts the vector source back together after the set of files changed. */
    private void reloadSource() {
        mapInstance.getMainThreadHandler().post(() -> {
            if (baseLayer == null) return;
            baseLayer.setTileSource(multiSource());
            map().clearMap();
        });
    }

    public void loadAdditionalMap(File file, String url) {
        runInMapSourceThread(() -> {
            Log.v("DMD2", "Loading map " + file + " from " + url);
            if (openMap(file)) {
                reloadSource();
                loadSpeedCameras(file, url);
            }
        });
    }

    /** The speed cameras of a downloaded map (kept beside it) follow the map in and out. */
    private void loadSpeedCameras(File file, String url) {
        MapFileTileSource source;
        synchronized (loadedMaps) {
            source = loadedMaps.get(file);
        }
        if (url != null && source != null && source.getMapInfo() != null) {
            mapInstance.getSpeedCameraManager().loadSpeedCameraForMap(file, source.getMapInfo().boundingBox, url);
        }
    }

    public void unloadFromMap(File file) {
        MapFileTileSource source;
        synchronized (loadedMaps) {
            source = loadedMaps.remove(file);
        }
        if (source != null) {
            reloadSource();
            mapInstance.getMainThreadHandler().post(source::close);
            mapInstance.getSpeedCameraManager().removeSpeedCameraForMap(file);
        }
    }

    /** An updated map was downloaded to file: it replaces fileDestination. */
    public void updateMapFile(File file, String fileDestination, String url) {
        File destination = new File(fileDestination);
        unloadFromMap(destination);
        if (destination.delete() || !destination.exists()) {
            if (file.renameTo(destination)) loadAdditionalMap(destination, url);
        }
    }

    public void deleteMapFile(File file, EntityDownloadedMaps entity) {
        unloadFromMap(file);
        if (!file.delete()) Log.v("DMD2", "Map file not deleted: " + file);
        new File(file.getAbsolutePath().replace("osm.map", "osm.poi")).delete();
        if (entity != null) {
            mapInstance.getDatabase().databaseWriteExecutor.execute(() -> mapInstance.getDatabase().daoDownloadedMaps().deleteById(entity.getId()));
        }
    }

    /**
     * The label language for a map: mode 1 English (Latin script), 2 the device language, else the
     * map's own names (null).
     */
    public static String getLatinLanguage(String mapFileName, int mode) {
        if (mode == 1) return "en";
        if (mode == 2) return Locale.getDefault().getLanguage();
        return null;
    }

    public void reloadLanguage() {
        String mode;
        List<java.util.Map.Entry<File, MapFileTileSource>> entries;
        synchronized (loadedMaps) {
            entries = new ArrayList<>(loadedMaps.entrySet());
        }
        for (java.util.Map.Entry<File, MapFileTileSource> entry : entries) {
            mode = getLatinLanguage(entry.getKey().getName(), mapInstance.getPreferencesManagerMap().getMapLanguageMode());
            entry.getValue().setPreferredLanguage(mode);
        }
        reloadSource();
    }

    // ---------------- Theme ----------------

    /**
     * Applies the theme: "vtm..." is VTM's default theme, anything else the topo (motorcycle)
     * theme, each in its night variant when the style asks for dark (0 light, 1 dark, 2 the app's
     * night mode, 3 the light sensor).
     */
    public void setTheme(String theme, int style) {
        if (baseLayer == null) return;
        boolean dark;
        if (style == 1) dark = true;
        else if (style == 2) dark = (mapInstance.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        else if (style == 3) dark = lightSensorDark;
        else dark = false;
        ThemeFile themeFile;
        if (theme != null && theme.startsWith("vtm")) themeFile = dark ? VtmThemes.TRONRENDER : VtmThemes.DEFAULT;
        else themeFile = dark ? VtmThemes.MOTORIDER_DARK : VtmThemes.MOTORIDER;
        themeFile.setMenuCallback(this::categories);
        try {
            map().setTheme(themeFile, true);
        } catch (IRenderTheme.ThemeException e) {
            // The theme is read from the app's assets; without it the map keeps its last theme.
            Log.v("DMD2", "Map theme not loaded: " + e.getMessage());
        }
    }

    /** The theme's default style with its enabled overlays, less the hidden categories. */
    private Set<String> categories(XmlRenderThemeStyleMenu menu) {
        Set<String> categories = new HashSet<>();
        XmlRenderThemeStyleLayer layer = menu.getLayer(menu.getDefaultValue());
        if (layer == null) return categories;
        categories.addAll(layer.getCategories());
        for (XmlRenderThemeStyleLayer overlay : layer.getOverlays()) {
            if (overlay.isEnabled()) categories.addAll(overlay.getCategories());
        }
        categories.removeIf(category -> {
            for (String hidden : hiddenCategories) {
                if (category.contains(hidden)) return true;
            }
            return false;
        });
        return categories;
    }

    private void setCategory(String category, boolean visible) {
        if (visible) hiddenCategories.remove(category);
        else hiddenCategories.add(category);
    }

    public void setThemePoiHighlight(String theme, poiToChange poi, boolean state) {
        setCategory(poi.name(), state);
        setTheme(theme, mapInstance.getPreferencesManagerMap().getMapStyle());
    }

    public void setTopoOption(String theme, topoOption option, boolean state) {
        setCategory(option.name(), state);
        setTheme(theme, mapInstance.getPreferencesManagerMap().getMapStyle());
    }

    /** The light sensor decided: a theme that follows it switches. */
    public void setLightSensorMode(boolean dark) {
        lightSensorDark = dark;
        if (mapInstance.getPreferencesManagerMap().getMapStyle() == 3) {
            setTheme(mapInstance.getPreferencesManagerMap().getMapTheme(), 3);
        }
    }

    // ---------------- Layer switches ----------------

    public void setPoiState(boolean state) {
        setCategory("poi", state);
        setTheme(mapInstance.getPreferencesManagerMap().getMapTheme(), mapInstance.getPreferencesManagerMap().getMapStyle());
    }

    public void setLabelsState(boolean state) {
        if (labelLayer != null) {
            labelLayer.setEnabled(state);
            map().updateMap(true);
        }
    }

    public void setBuildingsState(boolean state) {
        if (buildingLayer != null) {
            buildingLayer.setEnabled(state);
            map().updateMap(true);
        }
    }

    public void setBuildingsShadow(boolean shadow) {
        if (buildingLayer == null) return;
        boolean enabled = buildingLayer.isEnabled();
        map().layers().remove(buildingLayer);
        buildingLayer = new BuildingLayer(map(), baseLayer, false, shadow);
        buildingLayer.setEnabled(enabled);
        map().layers().add(map().layers().indexOf(labelLayer), buildingLayer);
        map().clearMap();
    }

    /** Hillshading comes from VTM's hillshade tile source, drawn with the saved transparency. */
    public void setHillShade(boolean state) {
        if (hillShadeLayer != null) {
            map().layers().remove(hillShadeLayer);
            hillShadeLayer = null;
        }
        if (state && baseLayer != null) {
            hillShadeLayer = new BitmapTileLayer(map(), DefaultSources.HIKEBIKE_HILLSHADE.build(), mapInstance.getPreferencesManagerMap().getHillShadingTransparency());
            map().layers().add(map().layers().indexOf(baseLayer) + 1, hillShadeLayer);
        }
        map().updateMap(true);
    }

    public void setHillShadeTransparency(float alpha) {
        if (hillShadeLayer != null) hillShadeLayer.setBitmapAlpha(alpha, true);
    }

    /** Scales change the theme's drawing, so the theme is applied again. */
    public void setPoiScale(float scale) {
        CanvasAdapter.symbolScale = scale;
        setTheme(mapInstance.getPreferencesManagerMap().getMapTheme(), mapInstance.getPreferencesManagerMap().getMapStyle());
    }

    public void setLabelsScale(float scale) {
        CanvasAdapter.textScale = scale;
        setTheme(mapInstance.getPreferencesManagerMap().getMapTheme(), mapInstance.getPreferencesManagerMap().getMapStyle());
    }

    public void setMapScale(float scale) {
        CanvasAdapter.userScale = scale;
        setTheme(mapInstance.getPreferencesManagerMap().getMapTheme(), mapInstance.getPreferencesManagerMap().getMapStyle());
    }

    public void setScaleBar(boolean visible) {
        if (scaleBarLayer != null) {
            scaleBarLayer.setEnabled(visible);
            map().updateMap(true);
        }
    }

    /**
     * The online overlay follows the selected online layer. The tree names no tile server for the
     * satellite, OS and weather layers, so the selection only clears the map for now.
     */
    public void setOnlineTile() {
        if (baseLayer != null) map().clearMap();
    }

    // ---------------- Location ----------------

    public void setLocationIconScale(float scale) {
        if (baseLayer == null) return;
        boolean hadLocation = locationLayer != null;
        if (hadLocation) map().layers().remove(locationLayer);
        locationLayer = new LocationLayer(map(), scale);
        locationLayer.locationRenderer.setCallback(mapInstance.getLocationCallBack());
        locationLayer.setEnabled(mapInstance.location != null);
        if (mapInstance.location != null) updateLocationLayer(mapInstance.location);
        map().layers().add(locationLayer);
    }

    public void updateLocationLayer(Location location) {
        if (locationLayer == null || location == null) return;
        locationLayer.setEnabled(true);
        locationLayer.setPosition(location.getLatitude(), location.getLongitude(), location.getAccuracy());
        locationLayer.locationRenderer.setCenter(false);
        map().updateMap(true);
    }

    /** The location marker is drawn where the fix is, not kept in the screen centre. */
    public void unCenterLocationLayer() {
        if (locationLayer != null) locationLayer.locationRenderer.setCenter(false);
    }

    // ---------------- Overlays ----------------

    public void addLayer(Layer layer) {
        addLayerNoReorder(layer);
        setLayersOrder3();
    }

    public void addLayerNoReorder(Layer layer) {
        if (layer != null && !map().layers().contains(layer)) map().layers().add(layer);
    }

    public void removeLayer(Layer layer) {
        if (layer != null && map().layers().remove(layer)) map().updateMap(true);
    }

    public void moveLayerToTop(Layer layer) {
        if (layer == null) return;
        map().layers().remove(layer);
        map().layers().add(layer);
        setLayersOrder3();
    }

    /** Moves the layer up only when it isn't already just below the location and scale bar. */
    public void moveLayerToTopCheck(Layer layer) {
        if (layer == null) return;
        int index = map().layers().indexOf(layer);
        int top = map().layers().size() - 1;
        while (top > 0 && (map().layers().get(top) == locationLayer || map().layers().get(top) == scaleBarLayer)) top--;
        if (index != top) moveLayerToTop(layer);
    }

    /** Full overlay order: GPX tracks, then GPX waypoints, then the location and scale bar. */
    public void setLayersOrder() {
        if (mapInstance.isGpxManagerInitiated()) mapInstance.getGpxManager().setAllTracksOrder();
        else setLayersOrder2();
    }

    /** Order after the tracks: the waypoints, then the top layers. */
    public void setLayersOrder2() {
        if (mapInstance.isGpxManagerInitiated()) mapInstance.getGpxManager().setAllWayPointsOrder();
        else setLayersOrder3();
    }

    /** The location marker and then the scale bar stay above every overlay. */
    public void setLayersOrder3() {
        for (Layer top : new Layer[]{locationLayer, scaleBarLayer}) {
            if (top != null && map().layers().remove(top)) map().layers().add(top);
        }
        map().updateMap(true);
    }
}
