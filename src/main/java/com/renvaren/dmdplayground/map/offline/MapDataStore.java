package com.renvaren.dmdplayground.map.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Thread-safe persistence layer for {@link OfflineMap} entries.
 *
 * <p>Stores maps as a JSON array in SharedPreferences. All public methods
 * run under a shared lock to prevent lost updates between concurrent callers.
 *
 * <p>Before modifying SharedPreferences, every mutation first re-reads the
 * current state from prefs via {@link #loadMaps()}.
 */
public class MapDataStore {

    public final SharedPreferences prefs;
    /**
     * Guards every read-modify-write. loadMaps and persistMaps do not lock themselves, so callers
     * must hold this lock.
     */
    public final Object lock = new Object();

    public MapDataStore(Context context) {
        this.prefs = context.getSharedPreferences("DMDPlayground_Maps", Context.MODE_PRIVATE);
    }

    /**
     * Persist {@code map}, replacing any existing entry with the same {@link OfflineMap#getId()}.
     * The re-read inside the lock prevents a lost-update if two threads call concurrently.
     */
    public void saveMap(OfflineMap map){
        synchronized (lock) {
            List<OfflineMap> maps = loadMaps();
            // Entries with a null id are never removed, so a map whose id is null is always
            // appended.
            maps.removeIf(m -> m.getId() != null && m.getId().equals(map.getId()));
            maps.add(map);
            persistMaps(maps);
        }
    }

    /**
     * Collapse downloaded catalog rows that share the same source URL.
     * Keeps one row per URL, merges the flags and path of the removed
     * duplicates into it, and returns the number of removed rows.
     */
    public int removeDuplicates() {
        synchronized (lock) {
            List<OfflineMap> maps = loadMaps();

            LinkedHashMap<String, OfflineMap> byUrl = new LinkedHashMap<>();
            List<OfflineMap> withoutUrl = new ArrayList<>();
            int removed = 0;

            for (OfflineMap current : maps) {
                String url = current.getUrl();
                // Rows without a URL are never merged. They are placed after all URL rows when
                // saved.
                if (url == null || url.isEmpty()) {
                    withoutUrl.add(current);
                    continue;
                }

                OfflineMap existing = byUrl.get(url);
                if (existing == null) {
                    byUrl.put(url, current);
                    continue;
                }

                removed++;
                OfflineMap best = existing;

                // Keep the existing row if it is downloading, or loaded while the current row
                // isn't downloading; otherwise take the current row.
                if (!existing.isDownloading() && current.isDownloading()) {
                    best = current;
                } else if (!existing.isDownloading() && !existing.isLoad()) {
                    best = current;
                }

                // Flags are OR-merged. The kept row ends up load, downloading or update-available
                // if either row was.
                OfflineMap discarded = (best == existing) ? current : existing;

                if (discarded.isLoad()) {
                    best.setLoad(true);
                }
                if (discarded.isDownloading()) {
                    best.setDownloading(true);
                }
                if (discarded.isUpdateAvailable()) {
                    best.setUpdateAvailable(true);
                }
                // The discarded row's path is used only when the kept row has none.
                if (best.getPath() == null || best.getPath().isEmpty()) {
                    best.setPath(discarded.getPath());
                }

                // put keeps the URL's first-seen position in the LinkedHashMap, so surviving rows
                // keep their original order.
                byUrl.put(url, best);
            }

            // Nothing is written when there are no duplicates.
            if (removed == 0) return 0;

            List<OfflineMap> compacted = new ArrayList<>(byUrl.values());
            compacted.addAll(withoutUrl);
            persistMaps(compacted);
            Log.d("MapDataStore", "De-duplicated downloaded maps: removed "
                    + removed + " duplicate row(s), " + maps.size() + " -> " + compacted.size());
            return removed;
        }
    }

    /** Remove a map by its catalogue ID, deleting its metadata from prefs. */
    /**
     * Called before a catalog comparison. Every getter re-reads the prefs under the lock, so there
     * is no copy to drop.
     */
    public void refresh() {
    }

    public void removeMap(String mapId){
        synchronized (lock) {
            List<OfflineMap> maps = loadMaps();
            maps.removeIf(m -> m.getId() != null && m.getId().equals(mapId));
            persistMaps(maps);
        }
    }

    public List<OfflineMap> getMaps(){
        synchronized (lock) {
            // The result is a fresh list. Changing it does not affect storage.
            return loadMaps();
        }
    }



    /** Return all maps currently flagged as downloading. */
    public List<OfflineMap> getFlaggedMaps(){
        synchronized (lock) {
            List<OfflineMap> allMaps = loadMaps();
            List<OfflineMap> flaggedMaps = new ArrayList<>();
            for (OfflineMap current : allMaps) {
                if (current.isDownloading()) {
                    flaggedMaps.add(current);
                }
            }
            return flaggedMaps;
        }
    }

    public int countPendingMaps(){
        synchronized (lock) {
            int pending = 0;
            for (OfflineMap current : loadMaps()) {
                // Uses the same filter as getPendingMaps.
                if (current.isLoad() && !current.isDownloading()) {
                    pending++;
                }
            }
            return pending;
        }
    }

    /**
     * Return maps whose data is on-disk ({@link OfflineMap#isLoad()}) and
     * not currently mid-download.
     */
    public List<OfflineMap> getPendingMaps() {
        synchronized (lock) {
            List<OfflineMap> allMaps = loadMaps();
            List<OfflineMap> pendingMaps = new ArrayList<>();
            for (OfflineMap current : allMaps) {
                if (current.isLoad() && !current.isDownloading()) {
                    pendingMaps.add(current);
                }
            }
            return pendingMaps;
        }
    }

    /**
     * Get a map by its country field (catalog key).
     *
     * @param key the country field identifier from the catalog
     * @return the matching OfflineMap, or null if not found
     */
    public OfflineMap findMapByKey(String key) {
        synchronized (lock) {
            // If several rows share a country, the first in stored order is returned.
            return loadMaps().stream()
                    .filter(m -> m.getCountry() != null && m.getCountry().equals(key))
                    .findFirst()
                    .orElse(null);
        }
    }

    public OfflineMap findMapById(String id) {
        synchronized (lock) {
            return loadMaps().stream()
                    .filter(m -> m.getId() != null && m.getId().equals(id))
                    .findFirst()
                    .orElse(null);
        }
    }

    public int countActiveMaps(){
        synchronized (lock) {
            int active = 0;
            for (OfflineMap current : loadMaps()) {
                if (current.needsAttention()) {
                    active++;
                }
            }
            return active;
        }
    }

    public final List<OfflineMap> loadMaps(){
        List<OfflineMap> maps = new ArrayList<>();
        // A missing key gives an empty list. An entry that fails to parse is skipped and the
        // other entries are returned.
        String json = prefs.getString("downloaded_maps", "[]");
        try {
            org.json.JSONArray array = new org.json.JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                try {
                    maps.add(OfflineMap.fromJson(array.getJSONObject(i)));
                } catch (JSONException e) {
                    android.util.Log.e("MapDataStore", "Failed to read map entry " + i + ": " + e.getMessage());
                }
            }
        } catch (JSONException e) {
            android.util.Log.e("MapDataStore", "Failed to read maps from prefs: " + e.getMessage());
        }
        return maps;
    }

    /**
     * Replace an existing entry (looked up by {@code oldId}) with {@code updated}.
     * Entries matching either {@code oldId} or {@code updated.getId()} are
     * removed before {@code updated} is added.
     */
    public void replaceMapById(String oldId, OfflineMap updated) {
        // A null update is ignored.
        if (updated == null) return;
        synchronized (lock) {
            List<OfflineMap> maps = loadMaps();
            String newId = updated.getId();
            maps.removeIf(m -> {
                String id = m.getId();
                // Rows with a null id are always kept.
                if (id == null) return false;
                if (id.equals(oldId)) return true;
                return newId != null && id.equals(newId);
            });
            maps.add(updated);
            persistMaps(maps);
        }
    }

    public void upsertMap(OfflineMap updated) {
        synchronized (lock) {
            List<OfflineMap> maps = loadMaps();
            // Only the first row with a matching id is replaced, in place, keeping its position.
            // saveMap moves the row to the end instead.
            for (int i = 0; i < maps.size(); i++) {
                if (maps.get(i).getId() != null && maps.get(i).getId().equals(updated.getId())) {
                    maps.set(i, updated);
                    persistMaps(maps);
                    return;
                }
            }
            maps.add(updated);
            persistMaps(maps);
        }
    }

    public final void persistMaps(List<OfflineMap> maps){
        try {
            org.json.JSONArray array = new org.json.JSONArray();
            for (OfflineMap m : maps) {
                array.put(m.toJson());
            }
            // apply() updates the in-memory prefs at once, so the next loadMaps sees the change
            // even before the disk write.
            prefs.edit().putString("downloaded_maps", array.toString()).apply();
        } catch (JSONException e) {
            android.util.Log.e("MapDataStore", "Failed to write maps to prefs: " + e.getMessage());
        }
    }
}
