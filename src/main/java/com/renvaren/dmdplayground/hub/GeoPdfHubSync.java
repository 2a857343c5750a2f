package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.util.Log;

import com.renvaren.dmdplayground.map.geopdf.GeoPdfLayers;
import com.renvaren.dmdplayground.map.geopdf.GeoPdfStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mirrors the hub's GeoPDF map list onto this device: downloads maps enabled
 * for dmd2, follows renames, and removes hub-linked entries that are no
 * longer enabled.
 */
public abstract class GeoPdfHubSync {

    private static final String TAG = "GeoPdfHubSync";

    /** Largest GeoPDF this app downloads. */
    private static final long MAX_IMPORT_BYTES = 100L * 1024 * 1024;

    /** Free space kept untouched for everything else on the device. */
    private static final long MIN_FREE_BYTES = 50L * 1024 * 1024;

    /**
     * Call from a background thread.
     */
    public static void syncMaps(Context context, com.renvaren.dmdplayground.hub.HubApiService hubService) {
        JSONObject response;
        try {
            // This fails before anything changes, so a list error never removes local maps.
            response = hubService.fetchGeopdfMaps();
        } catch (IOException e) {
            // Keep what's already there.
            Log.d(TAG, "list skipped: " + e.getMessage());
            return;
        }

        JSONArray maps = response.optJSONArray("maps");
        // Only a successful response with a maps array goes on. A successful empty array removes
        // every hub-linked entry below.
        if (!response.optBoolean("success", false) || maps == null) return;

        GeoPdfStore store = GeoPdfStore.getInstance(context);

        // syncIds holds every listed, non-deleted id, enabled or not. riderIds holds only those
        // enabled for dmd2.
        Set<String> syncIds = new HashSet<>();
        Set<String> riderIds = new HashSet<>();
        Set<String> dismissed = store.getDismissedHubs();

        List<String> importedPaths = new ArrayList<>();
        List<String> removedPaths = new ArrayList<>();
        boolean renamed = false;

        for (int i = 0; i < maps.length(); i++) {
            JSONObject map = maps.optJSONObject(i);
            if (map == null || map.optBoolean("deleted", false)) continue;

            String id = map.optString("id", "");
            // Ids must be exactly 24 lowercase hex characters. Others are skipped, and a local
            // entry with such a hub id is then removed below.
            if (!id.matches("[a-f0-9]{24}")) continue;

            // Maps switched off for dmd2 are not kept on this device.
            syncIds.add(id);
            JSONObject enabled = map.optJSONObject("enabled");
            // A missing enabled object or dmd2 flag counts as enabled.
            if (enabled != null && !enabled.optBoolean("dmd2", true)) continue;
            riderIds.add(id);

            String displayName = map.optString("name", "").trim();
            if (displayName.isEmpty()) displayName = "GeoPDF";

            GeoPdfStore.CatalogEntry existing = store.findEntryByHub(id);
            if (existing != null) {
                // Already here: only follow a rename.
                if (!existing.name.equals(displayName)) {
                    store.renameEntry(existing.id, displayName);
                    renamed = true;
                }
                continue;
            }

            // Dismissed on this device: don't download it again.
            if (dismissed.contains(id)) continue;

            long bytes = map.optLong("bytes", 0);
            // A missing size reads as 0 and passes. The download itself is still capped at
            // MAX_IMPORT_BYTES (100 MiB).
            if (bytes > MAX_IMPORT_BYTES) continue;

            File staged = new File(new File(context.getCacheDir(), "geopdf-hub"), id + ".pdf");
            // The download size plus MIN_FREE_BYTES must be free.
            if (context.getFilesDir().getUsableSpace() < bytes + MIN_FREE_BYTES) {
                Log.w(TAG, "not enough space for " + displayName);
                continue;
            }

            try {
                hubService.downloadGeoPdf(id, MAX_IMPORT_BYTES, staged);
            } catch (IOException e) {
                Log.w(TAG, "download of " + displayName + " failed: " + e.getMessage());
                staged.delete();
                continue;
            }

            GeoPdfStore.CatalogEntry entry =
                    GeoPdfLayers.importFromHub(context, staged, id, displayName);
            // A null import is skipped without stopping the loop.
            if (entry != null) importedPaths.add(entry.id);
        }

        // Hub-linked entries no longer enabled for dmd2 are removed.
        for (GeoPdfStore.CatalogEntry entry : store.getEntries()) {
            if (entry.hub != null && !riderIds.contains(entry.hub)) {
                removedPaths.add(entry.id);
            }
        }

        GeoPdfLayers layers = GeoPdfLayers.getInstance();
        if (!removedPaths.isEmpty()) {
            // With live layers, removal goes through syncLayers. Otherwise only the catalog
            // entries are deleted.
            if (layers != null) {
                layers.syncLayers(new ArrayList<>(), removedPaths);
            } else {
                for (String path : removedPaths) store.deleteEntry(path);
            }
        }

        // Called with every listed id, including those disabled for dmd2.
        store.pruneDismissedHubs(syncIds);

        // Refresh layers only for the maps that changed.
        if (layers != null && (!importedPaths.isEmpty() || renamed)) {
            // A rename alone also refreshes the layers, with an empty import list.
            layers.syncLayers(importedPaths, new ArrayList<>());
        }

        if (!importedPaths.isEmpty() || !removedPaths.isEmpty()) {
            Log.i(TAG, "HUB GeoPDF maps: +" + importedPaths.size() + " -" + removedPaths.size());
        }
    }

}
