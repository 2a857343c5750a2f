/*
 * Builds map overlay layers from georeferenced PDFs and keeps them in step with the GeoPdfStore
 * catalog, which holds each entry's shown flag and opacity. layersByKey maps a catalog id to the
 * bitmap tile layer on the map, so add, remove and opacity calls find their layer by id. An import
 * reads the georeference, copies the PDF into the store and records a shown entry on the executor
 * thread, then posts to the handler to add the layer, zoom to it and notify listeners. Removals
 * detach the layer at once but delete catalog data on the executor, which posts the listener
 * notification back.
 */
package com.renvaren.dmdplayground.map.geopdf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.map.BucketLayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.oscim.core.BoundingBox;
import org.oscim.core.MapPosition;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.map.Map;

/**
 * Owns the GeoPDF overlay layers on the map: the persisted catalog, the PDF import,
 * layer add/remove/opacity, zoom-to, and lifecycle.
 *
 * <p>Threading: layer changes run on the main thread; imports and file removal run on a
 * single-thread pool and post their results back to the main thread.
 */
public final class GeoPdfLayers {

    /** Single-thread pool for imports and catalog file removal. */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(
            runnable -> {
                Thread thread = new Thread(runnable, "geopdf-import");
                // Named so the thread can be told apart, and run one step below normal priority.
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            });

    /** The most recently created instance. */
    public static volatile GeoPdfLayers instance;

    /**
     * Returns null before any constructor has run, and after the current instance is disposed.
     */
    public static GeoPdfLayers getInstance() {
        return instance;
    }

    /**
     * importFile posts every one of these through the main-looper handler, so each one runs on the
     * main thread.
     */
    public interface GeoPdfImportCallback {
        /** New entry in the catalog, already marked as shown. */
        void onImported(GeoPdfStore.CatalogEntry entry);

        /** Readable PDF that carries no georeference this reader knows. */
        void onNotGeoreferenced();

        /** Reading or copying the PDF failed. */
        void onReadFailed();
    }

    public final Context context;
    public final Map mapView;
    public final Handler handler;
    // Layers on the map, keyed by catalog id.
    public final LinkedHashMap layersByKey;
    public final GeoPdfStore store;
    /**
     * Checked before any layer is added; when it is false, layers are left off the map but the
     * shown flags in the store are kept.
     */
    public final BooleanSupplier enabledSupplier;
    /**
     * Gives the wanted position in the map's layer list; addLayer clamps it.
     */
    public final IntSupplier insertIndexSupplier;
    /**
     * Run after map layers are added or removed, so other code can react to the new layer order.
     */
    public final Runnable onLayersChanged;
    public final List listeners;

    public GeoPdfLayers(Context context, Map mapView,
                                        BooleanSupplier enabledSupplier,
                                        IntSupplier insertIndexSupplier, Runnable onLayersChanged) {
        this.handler = new Handler(Looper.getMainLooper());
        this.layersByKey = new LinkedHashMap();
        this.listeners = new ArrayList();
        // Keeps the application context because this instance stays reachable through the static
        // field.
        this.context = context.getApplicationContext();
        this.mapView = mapView;
        this.store = GeoPdfStore.getInstance(context);
        this.enabledSupplier = enabledSupplier;
        this.insertIndexSupplier = insertIndexSupplier;
        this.onLayersChanged = onLayersChanged;
        // The newest instance replaces the earlier one; an earlier instance still works, but
        // getInstance no longer returns it.
        instance = this;
    }

    public final void addLayer(final GeoPdfStore.CatalogEntry entry) {
        // Makes repeated adds for one id harmless, so addVisibleLayers, syncLayers and
        // setLayerVisible can overlap without stacking duplicate layers.
        if (layersByKey.containsKey(entry.id)) {
            return;
        }
        GeoPdfTileSource source = new GeoPdfTileSource(entry.name,
                store.getPdfFile(entry.id), store.getCacheFile(entry.id), entry.georef);
        BitmapTileLayer layer = new BucketLayer(mapView, source);
        layer.setBitmapAlpha(store.getOpacity(entry.id), false);
        layersByKey.put(entry.id, layer);
        // The index is clamped to the current size of the layer list.
        int teamCount = mapView.layers().size();
        // Example: with 5 layers on the map and a supplier value of 9, the index becomes min(5, 9)
        // = 5 and the layer is appended; a value of -1 becomes 0.
        int index = Math.max(0, Math.min(teamCount, insertIndexSupplier.getAsInt()));
        mapView.layers().add(index, layer);
        onLayersChanged.run();
        // Feed the current map position to the new layer so it starts filling right away.
        MapPosition sector = new MapPosition();
        mapView.getMapPosition(sector);
        layer.onMapEvent(Map.POSITION_EVENT, sector);
        // Forces a redraw so the first tiles appear without waiting for the user to move the map.
        mapView.updateMap(true);
        Log.i("GeoPdfLayers", "GeoPDF layer added: " + entry.name + " at " + index);
    }

    public void addListener(Runnable listener) {
        // A listener that is already registered is not added again, so it runs once per
        // notification.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addVisibleLayers() {
        if (!enabledSupplier.getAsBoolean()) {
            return;
        }
        // Walks the whole catalog and adds only the entries flagged as shown.
        for (GeoPdfStore.CatalogEntry entry : store.getEntries()) {
            if (store.isShown(entry.id)) {
                addLayer(entry);
            }
        }
    }

    public void zoomToLayer(String id) {
        GeoPdfStore.CatalogEntry entry = store.findEntryById(id);
        if (entry == null) {
            return;
        }
        // Order is {minLat, minLon, maxLat, maxLon}, the same order the BoundingBox constructor
        // takes.
        double[] bounds = entry.georef.getLatLonBounds();
        try {
            // Animate to the layer's bounds over 800 ms.
            mapView.animator().animateTo(800L, new BoundingBox(bounds[0], bounds[1], bounds[2], bounds[3]));
        } catch (RuntimeException error) {
            // On failure the map stays where it is; the error is only logged.
            Log.w("GeoPdfLayers", "zoomTo failed: " + error.getMessage());
        }
    }

    public GeoPdfStore getStore() {
        return store;
    }

    public boolean hasLayer(String id) {
        return layersByKey.containsKey(id);
    }

    /**
     * On the main thread: removes the layers and catalog entries of {@code toRemove}, then adds
     * the shown layers of {@code toAdd} while GeoPDF layers are enabled.
     */
    public void syncLayers(final Collection toAdd, final Collection toRemove) {
        handler.post(() -> {
            // Each id queues its own store deletion on the executor, and each of those posts its
            // own listener notification once it finishes.
            for (String id : (Collection<String>) toRemove) {
                BitmapTileLayer layer = (BitmapTileLayer) layersByKey.remove(id);
                if (layer != null) {
                    detachLayer(layer);
                }
                executor.execute(() -> {
                    store.deleteEntry(id);
                    handler.post(GeoPdfLayers.this::notifyListeners);
                });
            }
            // Read once, so every add in this batch sees the same enabled state.
            boolean enabled = enabledSupplier.getAsBoolean();
            for (String id : (Collection<String>) toAdd) {
                GeoPdfStore.CatalogEntry entry = store.findEntryById(id);
                if (entry != null && enabled && store.isShown(id)) {
                    addLayer(entry);
                }
            }
            // addLayer already ran onLayersChanged and a redraw for each add, so only removals
            // need them here.
            if (!toRemove.isEmpty()) {
                onLayersChanged.run();
                mapView.updateMap(true);
            }
            // Listeners are notified even when both collections are empty.
            notifyListeners();
        });
    }

    public void clearLayers() {
        // Only the map layers go; store entries and shown flags stay, so addVisibleLayers can
        // bring back the same set.
        for (BitmapTileLayer layer : (Collection<BitmapTileLayer>) layersByKey.values()) {
            detachLayer(layer);
        }
        layersByKey.clear();
        mapView.updateMap(true);
    }

    public void dispose() {
        clearLayers();
        listeners.clear();
        // Clears the static reference only if no newer instance has replaced this one.
        if (instance == this) {
            instance = null;
        }
    }

    public final void detachLayer(BitmapTileLayer layer) {
        // Any Throwable from onDetach is caught, so the layer is still taken out of the map's
        // list.
        try {
            layer.onDetach();
        } catch (Throwable error) {
            Log.w("GeoPdfLayers", "onDetach failed: " + error.getMessage());
        }
        mapView.layers().remove(layer);
    }

    /**
     * Does blocking file work (importAsync runs it on the executor); the outcome reaches the
     * callback only through handler posts.
     */
    public final void importFile(File pdf, String displayName, GeoPdfImportCallback callback) {
        GeoPdfReader.GeoPdfResult result;
        try {
            result = GeoPdfReader.loadGeoPdf(pdf);
        } catch (IOException | RuntimeException error) {
            Log.w("GeoPdfLayers", "read failed: " + error.getMessage());
            handler.post(callback::onReadFailed);
            return;
        }
        // A null result means the PDF was read but carries no georeference the reader knows.
        if (result == null) {
            handler.post(callback::onNotGeoreferenced);
            return;
        }
        // A fresh random id names both the catalog entry and the stored PDF file.
        String id = store.createRandomId();
        File target = store.getPdfFile(id);
        try {
            copyFile(pdf, target);
        } catch (IOException error) {
            Log.w("GeoPdfLayers", "copy failed: " + error.getMessage());
            // Deletes a partial copy so the store is not left with a file that has no catalog
            // entry.
            target.delete();
            handler.post(callback::onReadFailed);
            return;
        }
        String name = layerName(result.title, displayName);
        GeoPdfStore.CatalogEntry entry = store.importPdf(id, name, result.source, result.georef);
        // Marked shown here, so later calls to addVisibleLayers include the entry even when layers
        // are disabled right now.
        store.setShown(id, true);
        Log.i("GeoPdfLayers", "imported " + name + " (" + result.source
                + ") bounds=" + Arrays.toString(result.georef.getLatLonBounds()));
        handler.post(() -> {
            // When layers are disabled, the entry stays in the catalog as shown, but it is neither
            // added to the map nor zoomed to.
            if (enabledSupplier.getAsBoolean()) {
                addLayer(entry);
                zoomToLayer(entry.id);
            }
            notifyListeners();
            callback.onImported(entry);
        });
    }

    public void importAsync(final File pdf, final String displayName,
                                             final boolean deleteAfter,
                                             final GeoPdfImportCallback callback) {
        executor.execute(() -> {
            try {
                importFile(pdf, displayName, callback);
            } finally {
                // The finally block deletes the staged source whether the import succeeded or
                // failed, as long as deleteAfter is set.
                if (deleteAfter && !pdf.delete()) {
                    Log.w("GeoPdfLayers", "staged copy not deleted");
                }
            }
        });
    }

    public boolean isGeoLayer(Layer layer) {
        // containsValue scans every layer, so the cost grows with the number of GeoPDF layers.
        return layer instanceof BitmapTileLayer && layersByKey.containsValue(layer);
    }

    public final void notifyListeners() {
        // Iterates over a copy, so a listener can add or remove listeners while it runs.
        ArrayList snapshot = new ArrayList(listeners);
        for (Object runnable : snapshot) {
            ((Runnable) runnable).run();
        }
    }

    public boolean isVisible() {
        return enabledSupplier.getAsBoolean();
    }

    public void removeLayer(final String id) {
        // The catalog entry is removed even when no layer was on the map for this id.
        BitmapTileLayer layer = (BitmapTileLayer) layersByKey.remove(id);
        if (layer != null) {
            detachLayer(layer);
            onLayersChanged.run();
            mapView.updateMap(true);
        }
        // The catalog entry and its files are removed on the import thread.
        executor.execute(() -> {
            store.removeEntry(id);
            handler.post(GeoPdfLayers.this::notifyListeners);
        });
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    public void setLayerVisible(String id, boolean visible) {
        // The flag is stored even when layers are disabled or the id has no catalog entry.
        store.setShown(id, visible);
        if (visible) {
            GeoPdfStore.CatalogEntry entry = store.findEntryById(id);
            if (entry != null && enabledSupplier.getAsBoolean()) {
                addLayer(entry);
            }
        } else {
            BitmapTileLayer layer = (BitmapTileLayer) layersByKey.remove(id);
            if (layer != null) {
                detachLayer(layer);
                onLayersChanged.run();
                mapView.updateMap(true);
            }
        }
        notifyListeners();
    }

    public void setOpacity(String id, float opacity) {
        // The value is read back from the store, so the layer uses whatever value the store kept.
        store.setOpacity(id, opacity);
        BitmapTileLayer layer = (BitmapTileLayer) layersByKey.get(id);
        if (layer != null) {
            layer.setBitmapAlpha(store.getOpacity(id), true);
            mapView.updateMap(true);
        }
    }

    /** Stream-to-stream file copy in 64 KiB chunks. */
    public static void copyFile(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    /** Does this file carry a georeference that {@link #importFile} would accept? */
    public static boolean isGeoPdf(File pdf) {
        try {
            // Runs the full reader, so it costs as much as the read step of an import.
            return GeoPdfReader.loadGeoPdf(pdf) != null;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Example: display name " Trail.PDF " gives "Trail"; ".pdf" trims to empty and falls back to
     * the title; if both are null or blank, the result is "GeoPDF".
     */
    public static String layerName(String metadataTitle, String displayName) {
        if (displayName != null) {
            String trimmed = displayName.trim();
            if (trimmed.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                trimmed = trimmed.substring(0, trimmed.length() - 4);
            }
            if (!trimmed.isEmpty()) {
                return trimmed;
            }
        }
        if (metadataTitle != null && !metadataTitle.trim().isEmpty()) {
            return metadataTitle.trim();
        }
        return "GeoPDF";
    }

    /**
     * Turn a downloaded HUB map into a shown GeoPDF catalog entry, without a zoom-to.
     *
     * <p>Returns {@code null} for anything that can't be read, doesn't carry a georeference
     * this reader knows, or can't be stored. The staged file is always consumed, kept or not.
     */
    public static GeoPdfStore.CatalogEntry importFromHub(Context context, File staged,
                                                         String mapmeta, String displayName) {
        // Runs on the caller's thread and adds no map layer, sends no listener notification and
        // does not zoom to the layer.
        GeoPdfStore store = GeoPdfStore.getInstance(context);
        try {
            GeoPdfReader.GeoPdfResult result;
            try {
                result = GeoPdfReader.loadGeoPdf(staged);
            } catch (IOException | RuntimeException error) {
                Log.w("GeoPdfLayers", "HUB map unreadable: " + error.getMessage());
                return null;
            }
            if (result == null) {
                Log.w("GeoPdfLayers", "HUB map " + mapmeta
                        + " carries no georeference this reader knows");
                return null;
            }
            String id = store.createRandomId();
            File target = store.getPdfFile(id);
            // A rename moves the file without copying it, but it can fail, for example across file
            // systems; the copy below then takes over.
            if (!staged.renameTo(target)) {
                // Rename failed: copy instead; the finally deletes the staged source.
                try {
                    copyFile(staged, target);
                } catch (IOException error) {
                    target.delete();
                    return null;
                }
            }
            // Unlike importFile, this stores the HUB metadata string with the entry and keeps the
            // display name as given.
            GeoPdfStore.CatalogEntry entry =
                    store.addEntry(id, displayName, result.source, result.georef, mapmeta);
            store.setShown(id, true);
            Log.i("GeoPdfLayers", "from the HUB: " + displayName + " (" + result.source + ")");
            return entry;
        } finally {
            // After a successful rename the staged file no longer exists, so this only deletes it
            // when it is still there.
            if (staged.exists() && !staged.delete()) {
                Log.w("GeoPdfLayers", "staged HUB copy not deleted");
            }
        }
    }
}
