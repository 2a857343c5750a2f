/*
 * Downloads the server's map catalog as a JSON array, reconciles each entry with the maps held in
 * a MapDataStore, and provides static helpers that group and filter the resulting entries.
 * fetchMapList runs the request on a single background thread. It writes id, path and update-flag
 * changes back into the store, then posts the sorted list or an error message to the main thread
 * through the callback. refreshEntry sends the same request synchronously on the caller's thread
 * to look up one entry. Local matching tries id, then path, then url, then a unique
 * country-and-continent pair; the grouping helpers key on getContinent() and on the region segment
 * of the path.
 */
package com.renvaren.dmdplayground.map.offline;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.utils.HttpClientHolder;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Client for fetching the map list from the server catalog.
 */
public class MapCatalogClient {
    /**
     * Both fetchMapList and refreshEntry request this endpoint, each time with no-cache headers so
     * intermediaries do not store or reuse the response.
     */
    private static final String CATALOG_URL = "https://catalog.example/api/maps_catalog.php";

    /**
     * A single worker thread, so fetches submitted through runAsync run one at a time in
     * submission order; after shutdown, runAsync drops new work.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Callback results are posted through this handler, so MapListCallback methods run on the
     * Android main thread rather than on the executor thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * For every fetch task that actually starts on the executor, exactly one of these methods is
     * posted: onSuccess after a parsed 2xx response, onError otherwise.
     */
    public interface MapListCallback {
        /**
         * The list covers every catalog entry, sorted by formatted country name; entries that
         * matched a local map carry it as their linked map.
         */
        void onSuccess(List<MapCatalogEntry> maps);
        /**
         * The message can be null when the caught exception carried no message.
         */
        void onError(String message);
    }

    /**
     * Fetch map list from server, compare with local store,
     * and set needsUpdate flag on matching maps having differences.
     */
    public void fetchMapList(MapDataStore store, MapListCallback callback) {
        // Request, parsing and store updates all run on the executor thread; if the executor is
        // already shut down the task is dropped and the callback is never invoked.
        runAsync(() -> {
            try {
                Request request = new Request.Builder()
                    .url(CATALOG_URL)
                    .get()
                        .header("Cache-Control", "no-cache, no-store, must-revalidate")
                        .header("Pragma", "no-cache")
                    .build();

                // A fresh client is built per fetch, with 20-second connect, read and write limits
                // and a 45-second cap on the whole call.
                OkHttpClient client = HttpClientHolder.newClientBuilder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .callTimeout(45, TimeUnit.SECONDS)
                    .build();

                // execute() blocks the worker thread; network failures throw and are reported
                // through onError by the catch below.
                Response response = client.newCall(request).execute();

                // A non-2xx status or a missing body takes the error branch, which reports only
                // the status code.
                if (response.isSuccessful() && response.body() != null) {
                    String json = response.body().string();
                    // The body must be a top-level JSON array; an object or malformed text throws
                    // before the store is touched and ends in onError.
                    JSONArray arr = new JSONArray(json);

                    // Load the local maps from the store
                    store.refresh();
                    List<OfflineMap> localMaps = store.getMaps();

                    List<MapCatalogEntry> result = new ArrayList<>();
                    // Local maps matched by a catalog entry (compared by identity).
                    java.util.Set<OfflineMap> matched =
                            java.util.Collections.newSetFromMap(new IdentityHashMap<OfflineMap, Boolean>());
                    // Country of every folder path the server lists.
                    Map<String, String> serverFolderCountry = new HashMap<>();

                    // For each catalog entry, in server order: record its folder's country, find
                    // and update its local map, then append the entry to the result whether or not
                    // it matched.
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        MapCatalogEntry entry = MapCatalogEntry.fromJson(obj);

                        // Entries without a path are left out of the folder map; if two entries
                        // share a path, the later entry's country wins.
                        if (entry.getPath() != null && !entry.getPath().isEmpty()) {
                            serverFolderCountry.put(entry.getPath(), entry.getCountry());
                        }

                        // Example: server id "b", path "de/x.map"; local map id "a", same path.
                        // There is no id match, so the path match returns the local map, and the
                        // id-rewrite branch below runs because "b" differs from "a".
                        OfflineMap match = findLocalMatch(localMaps, entry);
                        if (match != null) {
                            matched.add(match);
                            String serverId = entry.getId();
                            // When the server id is non-empty and differs, the local map takes
                            // over the server's id, url and path. replaceMapById receives the old
                            // id, which is captured before setId overwrites it.
                            if (serverId != null && !serverId.isEmpty() && !serverId.equals(match.getId())) {
                                String oldId = match.getId();
                                match.setId(serverId);
                                match.setUrl(entry.getUrl());
                                match.setPath(entry.getPath());
                                store.replaceMapById(oldId, match);
                            } else if (match.getPath() == null || match.getPath().isEmpty()) {
                                match.setPath(entry.getPath());
                                store.upsertMap(match);
                            }
                            // The link must be set before hasChanged, which compares this entry's
                            // date with the linked map's date and returns false while no map is
                            // linked.
                            entry.setLinkedMap(match);
                            // Flag an update only when the local map is not being downloaded.
                            if (entry.hasChanged() && !match.isDownloading()) {
                                // This method only ever sets the flag; it does not clear it for
                                // maps whose dates match again.
                                match.setUpdateAvailable(true);
                                store.upsertMap(match);
                            }
                        }
                        // Unmatched entries are kept as well, with no linked map.
                        result.add(entry);
                    }

                    // Persist local maps that were retired or are back in the catalog.
                    for (OfflineMap orphan : RegionNames.collectRegionUpdates(localMaps, matched, serverFolderCountry)) {
                        // Each map returned by RegionNames.collectRegionUpdates is logged with its
                        // retired state and written back through upsertMap.
                        Log.i("MapServerApi", "Map " + orphan.getPath()
                                + (orphan.isRetired()
                                        ? " retired, replaced by [" + orphan.getReplacedBy() + "]"
                                        : " back in the catalog"));
                        store.upsertMap(orphan);
                    }

                    // The UK collator orders formatted country names by locale rules rather than
                    // raw character codes; Collections.sort is stable, so entries with equal names
                    // keep catalog order.
                    java.text.Collator collator = java.text.Collator.getInstance(java.util.Locale.UK);
                    Collections.sort(result, (a, b) -> collator.compare(
                            RegionDisplayNames.formatRegionName(a.getCountry()),
                            RegionDisplayNames.formatRegionName(b.getCountry())));

                    Log.d("MapServerApi", "Fetched " + result.size() + " maps from server");
                    // The list is posted only after every store write above has finished, so the
                    // callback runs against an already updated store.
                    mainHandler.post(() -> callback.onSuccess(result));
                } else {
                    // This branch never reads the body, so the response is closed here before the
                    // error is reported.
                    String error = "Server returned " + response.code();
                    response.close();
                    Log.e("MapServerApi", error);
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                // I/O, JSON and store failures all land here; store changes made before the
                // failure are not undone.
                Log.e("MapServerApi", "Failed to fetch map list: " + e.getMessage(), e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * shutdownNow interrupts a running fetch and discards queued ones; the executor field is
     * final, so a client cannot be restarted afterwards.
     */
    public void shutdown() {
        executor.shutdownNow();
    }

    /**
     * Both the isShutdown check and the catch turn submission after shutdown into a silent no-op;
     * the catch covers a shutdown that happens between the check and execute.
     */
    public final void runAsync(Runnable r) {
        if (!executor.isShutdown()) {
            try { executor.execute(r); } catch (RejectedExecutionException ignored) { }
        }
    }

    /**
     * Mutable tally for one group: count is the number of entries in the group and changedCount is
     * how many of them have a date that differs from their linked map.
     */
    public static class CountryCount {
        public final String name;
        public int count;
        public int changedCount;

        public CountryCount(String name) {
            this.name = name;
            count = 0;
            changedCount = 0;
        }
    }

    /**
     * Same tally shape as CountryCount, keyed by the region segment of an entry's path.
     */
    public static class RegionCount {
        public final String name;
        public int count;
        public int changedCount;

        public RegionCount(String name) {
            this.name = name;
            count = 0;
            changedCount = 0;
        }
    }

    /**
     * Groups by getContinent(), not getCountry(), skipping null or empty values, and finds each
     * group by a linear scan. Example: continents "Europe", "Asia", "Europe", with one Europe
     * entry changed, give Asia(1, 0) and Europe(2, 1).
     */
    public static List<CountryCount> countByCountry(List<MapCatalogEntry> maps) {
        List<CountryCount> list = new ArrayList<>();
        for (MapCatalogEntry m : maps) {
            String country = m.getContinent();
            if (country != null && !country.isEmpty()) {
                CountryCount found = null;
                for (CountryCount cc : list) {
                    if (cc.name.equals(country)) { found = cc; break; }
                }
                if (found == null) { found = new CountryCount(country); list.add(found); }
                found.count++;
                if (m.hasChanged()) found.changedCount++;
            }
        }
        Collator collator = Collator.getInstance(java.util.Locale.UK);
        Collections.sort(list, (a, b) -> collator.compare(a.name, b.name));
        return list;
    }

    /**
     * country is compared with getContinent() and must be non-null, or equals throws. Region is
     * the second segment of a path with at least three parts, so "europe/bavaria/x.map" counts
     * under "bavaria"; region-less entries are skipped.
     */
    public static List<RegionCount> countByRegion(List<MapCatalogEntry> maps, String country) {
        List<RegionCount> list = new ArrayList<>();
        for (MapCatalogEntry m : maps) {
            if (!country.equals(m.getContinent())) continue;
            String region = m.getRegion();
            if (region == null || region.isEmpty()) continue;
            RegionCount found = null;
            for (RegionCount cc : list) {
                if (cc.name.equals(region)) { found = cc; break; }
            }
            if (found == null) { found = new RegionCount(region); list.add(found); }
            found.count++;
            if (m.hasChanged()) found.changedCount++;
        }
        Collator collator = Collator.getInstance(java.util.Locale.UK);
        Collections.sort(list, (a, b) -> collator.compare(a.name, b.name));
        return list;
    }

    /**
     * Keeps catalog order; country is compared with getContinent() and must be non-null.
     */
    public static List<MapCatalogEntry> filterByCountry(List<MapCatalogEntry> maps, String country) {
        List<MapCatalogEntry> result = new ArrayList<>();
        for (MapCatalogEntry m : maps) {
            if (country.equals(m.getContinent())) {
                result.add(m);
            }
        }
        return result;
    }

    /**
     * Both arguments must be non-null; entries without a region never match, because
     * region.equals(null) is false.
     */
    public static List<MapCatalogEntry> filterByCountryAndRegion(List<MapCatalogEntry> maps, String country, String region) {
        List<MapCatalogEntry> result = new ArrayList<>();
        for (MapCatalogEntry m : maps) {
            if (!country.equals(m.getContinent())) continue;
            if (!region.equals(m.getRegion())) continue;
            result.add(m);
        }
        return result;
    }

    /**
     * Returns the continent's entries that countByRegion skips, namely those whose path yields no
     * region.
     */
    public static List<MapCatalogEntry> filterCountryWithoutRegion(List<MapCatalogEntry> maps, String country) {
        List<MapCatalogEntry> result = new ArrayList<>();
        for (MapCatalogEntry m : maps) {
            if (!country.equals(m.getContinent())) continue;
            String region = m.getRegion();
            if (region == null || region.isEmpty()) {
                result.add(m);
            }
        }
        return result;
    }

    /**
     * Re-fetch the catalog and return the entry for the given map.
     * Matches by id first, then by path, then by country. Returns a new MapCatalogEntry
     * or null if the entry is not found or the request fails.
     */
    public static MapCatalogEntry refreshEntry(MapCatalogEntry old) {
        if (old == null) return null;
        String oldId = old.getId();
        String oldPath = old.getPath();
        String oldCountry = old.getCountry();
        boolean hasId = oldId != null && !oldId.isEmpty();
        boolean hasPath = oldPath != null && !oldPath.isEmpty();
        boolean hasCountry = oldCountry != null && !oldCountry.isEmpty();
        // With no id, path or country there is nothing to search by, so no request is sent.
        if (!hasId && !hasPath && !hasCountry) return null;

        String identifier;
        // The identifier appears only in log messages and follows the same priority as the search
        // passes below.
        if (hasId) identifier = "id=" + oldId;
        else if (hasPath) identifier = "path=" + oldPath;
        else identifier = "country=" + oldCountry;

        try {
            Request request = new Request.Builder()
                .url(CATALOG_URL)
                .get()
                    .header("Cache-Control", "no-cache, no-store, must-revalidate")
                    .header("Pragma", "no-cache")
                .build();

            // A separate client with 15-second connect and read limits and a 45-second cap; the
            // write timeout is whatever the shared builder carries.
            OkHttpClient client = HttpClientHolder.newClientBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .callTimeout(45, TimeUnit.SECONDS)
                .build();

            // try-with-resources closes the response on every path out, including the early
            // returns inside the loops.
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    Log.w("MapServerApi", "Catalog refresh HTTP " + response.code() + " for " + identifier);
                    return null;
                }
                JSONArray arr = new JSONArray(response.body().string());

                // Pass 1 — exact match by id
                if (hasId) {
                    // Pass 1 parses every object through fromJson so ids stored under "_id" are
                    // also found. Passes 2 and 3 compare raw JSON fields and parse only the hit.
                    // Example: no id and path "de/x.map" skips pass 1 and returns the first
                    // element whose "path" is exactly "de/x.map".
                    for (int i = 0; i < arr.length(); i++) {
                        MapCatalogEntry e = MapCatalogEntry.fromJson(arr.getJSONObject(i));
                        if (oldId.equals(e.getId())) {
                            return e;
                        }
                    }
                }
                // Pass 2 — fallback by path
                if (hasPath) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        if (oldPath.equals(obj.optString("path", ""))) {
                            return MapCatalogEntry.fromJson(obj);
                        }
                    }
                }
                // Pass 3 — fallback by country (case-insensitive)
                if (hasCountry) {
                    // The first case-insensitive country match in array order wins, even when
                    // several entries share that country.
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        if (oldCountry.equalsIgnoreCase(obj.optString("country", ""))) {
                            return MapCatalogEntry.fromJson(obj);
                        }
                    }
                }
                Log.w("MapServerApi", "Catalog refresh: entry not found for " + identifier);
            }
        } catch (Exception e) {
            // The call blocks the calling thread; failures are only logged, and the method returns
            // null.
            Log.w("MapServerApi", "Catalog refresh failed for " + identifier + ": " + e.getMessage());
        }
        return null;
    }

    // ══════════════════════════════════════════════════════════════
    //  Matching helpers
    // ══════════════════════════════════════════════════════════════

    public static OfflineMap findLocalMatch(List<OfflineMap> local, MapCatalogEntry entry) {
        // A null list or entry yields no match instead of an exception.
        if (local == null || entry == null) {
            return null;
        }

        String serverId = entry.getId();
        String serverPath = entry.getPath();
        String serverUrl = entry.getUrl();

        // 1) Best: exact id match.
        if (serverId != null && !serverId.isEmpty()) {
            // Within each stage the first list match wins, and later stages run only when the
            // earlier ones found nothing.
            for (OfflineMap item : local) {
                if (serverId.equals(item.getId())) {
                    return item;
                }
            }
        }

        // 2) Path match.
        if (serverPath != null && !serverPath.isEmpty()) {
            for (OfflineMap item : local) {
                if (serverPath.equals(item.getPath())) {
                    return item;
                }
            }
        }

        // 3) Fallback: url match.
        if (serverUrl != null && !serverUrl.isEmpty()) {
            for (OfflineMap item : local) {
                if (serverUrl.equals(item.getUrl())) {
                    return item;
                }
            }
        }

        // 4) Last fallback: unique country+continent where local path is missing.
        return findByNames(local, entry);
    }

    /**
     * Example: an entry with country "United Kingdom" and continent "Europe" normalizes to
     * "united-kingdom" and "europe". A path-less local map with "united_kingdom" and " Europe "
     * matches it. If two such maps exist, the result is null.
     */
    public static OfflineMap findByNames(List<OfflineMap> local, MapCatalogEntry entry) {
        // Matches a path-less local map by country and continent; only a unique candidate is returned.
        String country = normalizeKey(entry.getCountry());
        String continent = normalizeKey(entry.getContinent());
        if (country.isEmpty() || continent.isEmpty()) {
            return null;
        }

        OfflineMap found = null;
        for (OfflineMap item : local) {
            if (item == null) {
                continue;
            }
            if (item.getPath() != null && !item.getPath().isEmpty()) {
                continue; // path-carriers are never matched by name
            }
            if (!country.equals(normalizeKey(item.getCountry()))) {
                continue;
            }
            if (!continent.equals(normalizeKey(item.getContinent()))) {
                continue;
            }
            if (found != null) {
                return null; // ambiguous: two candidates
            }
            found = item;
        }
        return found;
    }

    /**
     * Trims, lowercases with the root locale, and turns underscores and spaces into hyphens, so
     * "New_York Area" becomes "new-york-area"; null becomes "".
     */
    public static String normalizeKey(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toLowerCase(Locale.ROOT).replace('_', '-').replace(' ', '-');
    }
}
