package com.renvaren.dmdplayground.map.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.map.Map;
import org.oscim.theme.internal.VtmThemes;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MultiMapFileTileSource;

/**
 * Offline vector map manager: shows the downloaded .map files of the map storage root as the
 * base map, with its building and label layers.
 */
public class MapPreferences {

    private static final String TAG = "MapPreferences";

    /** Told on the main thread. */
    public interface Listener {
        /** The offline tile source has been set up (with or without map files). */
        void onTileSourceReady();

        /** The offline maps changed; the argument is the number of map files shown. */
        void onMapEvent(int eventType);
    }

    private final Context context;
    private final Map map;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile Listener listener;
    private volatile boolean shutDown;

    private MultiMapFileTileSource tileSource;
    private VectorTileLayer vectorLayer;
    private BuildingLayer buildingLayer;
    private LabelLayer labelLayer;
    private int loadedCount;
    private boolean buildingsEnabled = true;

    public MapPreferences(Context context, Map map) {
        this.context = context;
        this.map = map;
        // Posted so the caller can attach its listener first; layers change on the main thread.
        mainHandler.post(this::load);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public LabelLayer getLabelLayer() {
        return labelLayer;
    }

    public BuildingLayer getNfLayer() {
        return buildingLayer;
    }

    /** Number of map files shown. */
    public int getLoadedCount() {
        return loadedCount;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    /** Shows or hides the 3D buildings of the offline map. */
    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
        if (buildingLayer != null) {
            buildingLayer.setEnabled(enabled);
            map.updateMap(true);
        }
    }

    /** Opens every .map file of the storage root as one base map. */
    private void load() {
        if (shutDown) return;
        File root = MapStorageLocator.getRoot(context);
        File[] files = root.listFiles((d, n) -> n.endsWith(".map"));
        int count = 0;
        if (files != null && files.length > 0) {
            Arrays.sort(files);
            MultiMapFileTileSource source = new UnitConvertingMultiMapFileTileSource();
            for (File f : files) {
                MapFileTileSource s = new MapFileTileSource();
                if (s.setMapFile(f.getAbsolutePath()) && source.add(s)) {
                    count++;
                } else {
                    Log.w(TAG, "Skipping unreadable map file " + f.getName());
                }
            }
            if (count > 0) {
                tileSource = source;
                vectorLayer = map.setBaseMap(source);
                buildingLayer = new BuildingLayer(map, vectorLayer);
                buildingLayer.setEnabled(buildingsEnabled);
                labelLayer = new LabelLayer(map, vectorLayer);
                map.layers().add(buildingLayer);
                map.layers().add(labelLayer);
                map.setTheme(loadTheme());
                map.updateMap(true);
            }
        }
        loadedCount = count;
        Log.d(TAG, "Offline maps loaded: " + count + " file(s) from " + root);
        Listener l = listener;
        if (l != null) {
            l.onTileSourceReady();
            l.onMapEvent(count);
        }
    }

    /** The POI databases (.poi) beside the offline maps in the storage root, by name. */
    public static java.util.List<File> listPoiFiles(Context context) {
        File[] files = MapStorageLocator.getRoot(context).listFiles((d, n) -> n.endsWith(".poi"));
        if (files == null) return new java.util.ArrayList<>();
        Arrays.sort(files);
        return new java.util.ArrayList<>(Arrays.asList(files));
    }

    /** The offline search's address files (.geocode.db) beside the offline maps. */
    public static java.util.List<File> listGeocodeFiles(Context context) {
        File[] files = MapStorageLocator.getRoot(context).listFiles((d, n) -> n.endsWith(".geocode.db"));
        if (files == null) return new java.util.ArrayList<>();
        Arrays.sort(files);
        return new java.util.ArrayList<>(Arrays.asList(files));
    }

    /** Removes the offline layers and closes the map files. */
    public void shutdown() {
        shutDown = true;
        listener = null;
        mainHandler.post(this::unload);
    }

    /** Opens the map files again (the storage root or its files changed). */
    public void reload() {
        mainHandler.post(() -> {
            unload();
            load();
        });
    }

    private void unload() {
        if (labelLayer != null) map.layers().remove(labelLayer);
        if (buildingLayer != null) map.layers().remove(buildingLayer);
        if (vectorLayer != null) map.layers().remove(vectorLayer);
        if (tileSource != null) tileSource.close();
        labelLayer = null;
        buildingLayer = null;
        vectorLayer = null;
        tileSource = null;
        loadedCount = 0;
    }

    /** Names of maps whose downloaded file waits to be swapped in (the map list shows them as pending). */
    private static final Set<String> swapMarkers = ConcurrentHashMap.newKeySet();

    public static Set<String> getSwapMarkers() { return new HashSet<>(swapMarkers); }

    public static void clearSwapMarker(String name) { swapMarkers.remove(name); }

    // The map theme: its mode (light, dark, auto) and the render theme file of assets/ that the offline map is drawn with.
    public String themeMode, renderThemeFile;

    private android.content.SharedPreferences themePrefs() { return context.getSharedPreferences("map_theme", Context.MODE_PRIVATE); }

    public String getThemeMode() {
        if (themeMode == null) themeMode = themePrefs().getString("mode", "light");
        return themeMode;
    }

    public void setThemeMode(String mode) { themeMode = mode; themePrefs().edit().putString("mode", mode).apply(); }

    public String getRenderThemeFile() {
        if (renderThemeFile == null) renderThemeFile = themePrefs().getString("file", "topo_light.xml");
        return renderThemeFile;
    }

    public void setRenderThemeFile(String file) { renderThemeFile = file; themePrefs().edit().putString("file", file).apply(); }

    /** The render theme file read from assets; the built-in theme if it can't be read. */
    private org.oscim.theme.IRenderTheme loadTheme() {
        try {
            return org.oscim.theme.ThemeLoader.load(new org.oscim.android.theme.AssetsRenderTheme(context.getAssets(), "", getRenderThemeFile()));
        } catch (RuntimeException e) {
            Log.w(TAG, "render theme " + renderThemeFile + " unreadable: " + e.getMessage());
            return org.oscim.theme.ThemeLoader.load(VtmThemes.DEFAULT);
        }
    }

    /** Draws the offline map with the render theme file now set. */
    public void applyTheme() {
        mainHandler.post(() -> {
            if (vectorLayer == null) return;
            map.setTheme(loadTheme());
            map.updateMap(true);
        });
    }
}
