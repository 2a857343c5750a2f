package com.renvaren.dmdplayground.hub;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Location Sync Manager
 *
 * Handles all synchronization logic between the Hub server and the local store.
 *
 * Behaviour:
 * - Server-wins on conflict (server updatedAt > local remote_updated_at → overwrite)
 * - Excluded keys (recently deleted locations) are not re-added on sync
 * - Stale server locations are removed from the local store after each sync
 *
 * Threading:
 * - Sync results and folder updates are written on a single background executor (syncExecutor)
 * - Listener callbacks from background work are dispatched on the main thread via mainHandler
 * - Periodic sync is driven by a ScheduledExecutorService
 */
public class HubLocationSync {

    /**
     * HubFolderListener reuses this tag, so folder-only syncs log under the same name as full
     * syncs.
     */
    static final String TAG = "HubLocSync";

    // ── Listener ─────────────────────────────────────────────────────────────

    public interface SyncListener {
        /**
         * Always receives a full read of the local store, not a delta. Sync paths call it on the
         * main thread, but loadCachedLocations calls it on the caller's thread.
         */
        void onLocationsUpdated(List<Place> locations);
        /**
         * Only a failed personal-locations fetch reaches this. A favorites failure is logged and
         * the sync carries on.
         */
        void onSyncError(String error);
    }

    // ── Dependencies ──────────────────────────────────────────────────────────

    public final HubApiService      server;
    public final HubLocationStore   localStore;
    public final HubSessionStore    preferences;
    /**
     * May stay null. Every thumbnail check and download is then skipped.
     */
    public LocationImageCache thumbnailCache;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Guard: prevents a second sync from starting while one is already in progress.
    public final AtomicBoolean syncInProgress = new AtomicBoolean(false);

    // Kill switch — when false, sync requests are ignored
    public volatile boolean enabled = true;

    // Single background thread for thumbnail downloads
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    // Single background thread for processing sync results and folder updates (DB writes).
    // Kept separate from the thumbnail downloads on backgroundExecutor.
    public final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();

    // Scheduled executor for periodic sync
    public ScheduledExecutorService scheduler;

    /**
     * Posted callbacks read this again when they run, so a listener cleared after the post is not
     * called.
     */
    public SyncListener syncListener;

    // Excluded keys: locations deleted locally that should not be re-added on next sync.
    // Concurrent set, safe to modify from any thread.
    public final Set<String> excludedKeys = ConcurrentHashMap.newKeySet();

    // ── Constructor ───────────────────────────────────────────────────────────

    public HubLocationSync(HubApiService server,
                           HubLocationStore localStore,
                           HubSessionStore preferences) {
        this.server      = server;
        this.localStore  = localStore;
        this.preferences = preferences;
    }

    // ── Accessors used by HubFolderListener ──────────────────────────────────

    public static SyncListener getSyncListener(HubLocationSync sync) {
        return sync.syncListener;
    }

    public static HubLocationStore getLocalStore(HubLocationSync sync) {
        return sync.localStore;
    }

    public static Handler getMainHandler(HubLocationSync sync) {
        return sync.mainHandler;
    }

    public static ExecutorService getSyncExecutor(HubLocationSync sync) {
        return sync.syncExecutor;
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /**
     * Stops all background work.
     */
    public void stop() {
        // The scheduler stops first so no new runSync gets posted. The executors are final and
        // shutdownNow is permanent, so this instance never applies sync results or fetches
        // thumbnails again.
        stopPeriodicSync();
        syncInProgress.set(false);
        backgroundExecutor.shutdownNow();
        syncExecutor.shutdownNow();
    }

    // ╔═══════════════════════════════════════════════════╗
    // ║              Configuration                        ║
    // ╚═══════════════════════════════════════════════════╝

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setThumbnailCache(LocationImageCache cache) {
        this.thumbnailCache = cache;
    }

    public void setSyncListener(SyncListener listener) {
        this.syncListener = listener;
    }

    // ╔═══════════════════════════════════════════════════╗
    // ║           Periodic Sync Scheduling                ║
    // ╚═══════════════════════════════════════════════════╝

    public void startPeriodicSync(long intervalMs) {
        // Cancels any earlier schedule, so only one timer is ever active.
        stopPeriodicSync();

        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first run comes one full interval after the call, not at once. The delay counts from
        // the post, not from the end of the sync, so runSync itself must skip overlapping runs.
        scheduler.scheduleWithFixedDelay(
                () -> mainHandler.post(this::runSync),
                intervalMs,
                intervalMs,
                TimeUnit.MILLISECONDS
        );
    }

    public void stopPeriodicSync() {
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    // ╔═══════════════════════════════════════════════════╗
    // ║                  Sync Operation                   ║
    // ╚═══════════════════════════════════════════════════╝

    /**
     * Fetches fresh locations from the server, then processes them on
     * syncExecutor (off the main thread).
     *
     * Skips immediately if a sync is already in progress (syncInProgress flag).
     * The flag is cleared once the result has been processed or the fetch failed.
     */
    public void runSync() {
        // Both checks come before the flag is taken, so an ignored request never leaves
        // syncInProgress set.
        if (!preferences.hasValidToken()) return;
        if (!enabled) return;

        // Prevent overlapping syncs — the scheduler fires every interval
        // regardless of whether the previous sync is still running.
        if (!syncInProgress.compareAndSet(false, true)) {
            Log.d(TAG, "Sync already in progress, skipping");
            return;
        }

        // Fetch my personal locations, then my favorite locations, then merge both lists.
        server.syncMyLocations(new HubApiService.LocationSyncCallback() {
            @Override
            public void onSuccess(List<Place> myLocations, List<HubCategory> folders) {

                // Favorites are fetched only after personal locations succeed. The flag stays set
                // across both calls and is released only by queueSyncResult.
                server.syncMyFavoriteLocations(new HubApiService.LocationListCallback() {
                    @Override
                    public void onSuccess(List<Place> favoriteLocations) {
                        List<Place> all = new ArrayList<>(myLocations);
                        all.addAll(favoriteLocations);
                        queueSyncResult(all, folders);
                    }

                    @Override
                    public void onError(String error) {
                        // Non-fatal: log and proceed with personal locations only
                        Log.w(TAG, "Favorites sync error (non-fatal): " + error);
                        queueSyncResult(myLocations, folders);
                    }
                });
            }

            @Override
            public void onError(String error) {
                // The flag is cleared before the listener runs, so the listener may start a new
                // sync straight away.
                syncInProgress.set(false);
                Log.e(TAG, "Sync error: " + error);
                if (syncListener != null) syncListener.onSyncError(error);
            }
        });
    }

    /**
     * Submits the sync result to syncExecutor for DB processing.
     * Guarded against RejectedExecutionException because the executor may be shut
     * down between the shutdown check and execute(); syncInProgress is reset in every path.
     */
    public final void queueSyncResult(List<Place> locations, List<HubCategory> folders) {
        // Every exit clears the flag. A path that missed it would make each later runSync skip
        // forever.
        if (syncExecutor.isShutdown()) {
            syncInProgress.set(false);
            return;
        }
        try {
            syncExecutor.execute(() -> {
                try {
                    // Any Throwable is caught, so the finally block always releases the flag.
                    applySyncResult(locations, folders);
                } catch (Throwable t) {
                    Log.e(TAG, "processSyncResult error: " + t.getMessage(), t);
                } finally {
                    syncInProgress.set(false);
                }
            });
        } catch (RejectedExecutionException ignored) {
            syncInProgress.set(false);
        }
    }

    /**
     * Core sync logic — runs on syncExecutor (never on main thread).
     */
    public final void applySyncResult(List<Place> remote, List<HubCategory> folders) {

        // Build the set of server IDs we received
        Set<String> serverIds = new HashSet<>();
        for (Place l : remote) {
            // Null or empty IDs are left out here and again in step 3, so they never reach the
            // store.
            if (l.getId() != null && !l.getId().isEmpty()) {
                serverIds.add(l.getId());
            }
        }

        // ── Step 0: Merge orphan local rows into their matching server rows ──────
        // A pending local row with the same title and nearly the same coordinates
        // as a server location is deleted, so the server copy takes its place.
        {
            // This runs before stale deletion and upserts, so the server copy is upserted as new
            // in step 3.
            List<Place> pendingUploads = localStore.getPendingUploads();
            if (pendingUploads != null && !pendingUploads.isEmpty()) {
                int merged = 0;
                for (Place local : pendingUploads) {
                    if (local == null) continue;
                    String localTitle = local.getTitle();
                    for (Place srv : remote) {
                        if (srv == null) continue;
                        double latDelta = Math.abs(srv.getLatitude() - local.getLatitude());
                        double lngDelta = Math.abs(srv.getLongitude() - local.getLongitude());
                        // 1e-6 degrees is about 0.11 m of latitude, and both axes must be within
                        // it.
                        if (latDelta > 1e-6 || lngDelta > 1e-6) continue;
                        // Compare titles — treat two nulls as equal
                        String srvTitle = srv.getTitle();
                        boolean sameTitle = (localTitle == null) ? (srvTitle == null)
                                : localTitle.equals(srvTitle);
                        if (!sameTitle) continue;
                        // Match found — remove the orphan local copy; server row takes its place
                        localStore.deleteByServerId(local.getId());
                        merged++;
                        break;
                    }
                }
                if (merged > 0) {
                    Log.i(TAG, "Merged " + merged + " orphan local row(s) into matching server rows");
                }
            }
        }

        // ── Step 1: Prune stale excluded keys ────────────────────────────────
        // Drop exclusions for keys the server no longer returns.
        if (!excludedKeys.isEmpty()) {
            // The concurrent set iterates weakly consistently. A key added from another thread
            // during this loop is dropped now if its ID is not in this response.
            Iterator<String> it = excludedKeys.iterator();
            while (it.hasNext()) {
                if (!serverIds.contains(it.next())) {
                    it.remove();
                }
            }
        }

        // ── Step 2: Remove stale server locations ────────────────────────────
        // Locations that were synced before but are no longer in the server response.
        int removed = localStore.deleteStaleServerLocations(serverIds).size();

        // ── Step 3: Upsert server locations ──────────────────────────────────
        // Collect thumbnail URLs that still need to be downloaded; they are fetched
        // after the upserts.
        int inserted = 0;
        int updated  = 0;
        List<String> thumbUrlsNeedingFetch = new ArrayList<>();

        for (Place loc : remote) {
            if (loc.getId() == null || loc.getId().isEmpty()) continue;
            // Excluded IDs stay in serverIds, so step 2 does not treat their rows as stale. They
            // are only skipped for upsert.
            if (excludedKeys.contains(loc.getId())) continue;

            long localRemoteUpdatedAt = localStore.getRemoteUpdatedAt(loc.getId());
            long serverUpdatedAt      = loc.getUpdatedAtMillis();

            // Zero means there is no local row. Equal timestamps skip the write. Example: local
            // 1000, server 1000 → kept; server 1001 → overwritten.
            if (localRemoteUpdatedAt == 0 || serverUpdatedAt > localRemoteUpdatedAt) {
                boolean isNew = (localRemoteUpdatedAt == 0);
                if (preferences != null) {
                    loc.setNote(preferences.getUserId());

               }
                localStore.upsertFromServer(loc);
                if (isNew) inserted++;
                else       updated++;
            }

            // Only queue the fetch if the thumbnail isn't already cached.
            if (thumbnailCache != null) {
                // Rows that were not rewritten are checked too, so a missing thumbnail is fetched
                // even when the location is unchanged.
                String thumbUrl = loc.getThumbnailUrl();
                if (thumbUrl != null && !thumbUrl.isEmpty()
                        && !thumbnailCache.isCached(thumbUrl)) {
                    thumbUrlsNeedingFetch.add(thumbUrl);
                }
            }
        }

        // ── Step 4: Update folders ────────────────────────────────────────────
        boolean foldersChanged = (folders != null) &&
                localStore.setFolderPlacements(folders, buildLocationMap(remote));

        // ── Step 5: Notify listener ───────────────────────────────────────────
        boolean locationListChanged = (removed + inserted + updated) > 0;
        // Thumbnail-only work does not count as a change, so step 5 stays silent and step 6 alone
        // may notify.
        boolean anyChange = locationListChanged || foldersChanged;

        // Whether the listener was already notified in this step; only used for the log in step 6.
        boolean notifiedListener = false;

        if (anyChange) {
            Log.d(TAG, "Sync complete — "
                    + inserted + " inserted, "
                    + updated  + " updated, "
                    + removed  + " removed"
                    + (foldersChanged ? ", folders changed" : ""));
            if (syncListener != null) {
                // The store is read here on syncExecutor, so the main thread does no DB work. The
                // snapshot may be older by the time it is delivered.
                final List<Place> syncedList = localStore.getAllLocations();
                mainHandler.post(() -> {
                    SyncListener listener = syncListener;
                    if (listener != null) listener.onLocationsUpdated(syncedList);
                });
                notifiedListener = true;
            }
        } else {
            String suffix = thumbUrlsNeedingFetch.isEmpty()
                    ? ""
                    : ", but " + thumbUrlsNeedingFetch.size() + " thumbnail(s) still to cache";
            Log.d(TAG, "Sync complete — no changes (server: " + remote.size() + " locations, all already up to date)" + suffix);
        }

        // ── Step 6: Fetch missing thumbnails and refresh UI ──────────────────
        // Downloads the uncached thumbnails on backgroundExecutor and, if any were
        // cached, notifies the listener again with a fresh read from the store.
        if (!thumbUrlsNeedingFetch.isEmpty() && thumbnailCache != null) {
            final int    total     = thumbUrlsNeedingFetch.size();
            // The copy is handed to another thread once this method returns.
            final List<String> thumbUrlsCopy = new ArrayList<>(thumbUrlsNeedingFetch);
            final boolean      firedAfterStep5 = notifiedListener;

            // If stop() already shut this executor down, execute throws
            // RejectedExecutionException. The catch around applySyncResult logs it.
            backgroundExecutor.execute(() -> {
                int completed = 0;

                for (String thumbUrl : thumbUrlsCopy) {
                    try {
                        thumbnailCache.download(thumbUrl);
                        // Only URLs cached after the download count. A failed or empty download
                        // leaves completed unchanged.
                        if (thumbnailCache.isCached(thumbUrl)) completed++;
                    } catch (Throwable t) {
                        Log.w(TAG, "Thumbnail fetch failed for " + thumbUrl + ": " + t.getMessage());
                    }
                }

                Log.d(TAG, "Thumbnail fetch batch complete — " + completed + "/" + total + " cached");

                // There is no second refresh when nothing new was cached.
                if (completed > 0 && syncListener != null) {
                    // Re-read from the store on the main thread and notify the listener.
                    mainHandler.post(() -> {
                        if (syncListener == null) return;
                        // Unlike step 5, this store read runs on the main thread.
                        final List<Place> updatedList = localStore.getAllLocations();
                        Log.d(TAG, "Firing listener after thumbnail fetch ("
                                + (firedAfterStep5 ? "2nd" : "1st") + " call this sync)");
                        syncListener.onLocationsUpdated(updatedList);
                    });
                }
            });
        }
    }

    /**
     * Builds a map of serverId → folderId for all regular (non-favorite) locations
     * where a placement exists. Used by setFolderPlacements.
     */
    public static Map<String, String> buildLocationMap(List<Place> locations) {
        // Never returns null. A null input gives an empty map.
        Map<String, String> map = new HashMap<>();
        if (locations == null) return map;
        for (Place loc : locations) {
            if (loc == null) continue;
            // Favorite locations are not placed in folders.
            if (loc.isFavorite()) continue;
            String id = loc.getId();
            String folderId = loc.getFolderId();
            // A null folderId adds no entry rather than mapping the ID to null.
            if (id != null && !id.isEmpty() && folderId != null) {
                map.put(id, folderId);
            }
        }
        return map;
    }

    // ╔═══════════════════════════════════════════════════╗
    // ║           Excluded Keys (Tombstone)               ║
    // ╚═══════════════════════════════════════════════════╝

    /**
     * Registers a key for a recently-deleted location so the next sync
     * does not re-add it even if the server still returns it.
     */
    public void addExcludedKey(String key) {
        // Null or empty keys are ignored. An exclusion lives in memory only and is pruned by step
        // 1 once the server stops returning the key.
        if (key != null && !key.isEmpty()) {
            excludedKeys.add(key);
        }
    }

    // ╔═══════════════════════════════════════════════════╗
    // ║                Fast Startup Load                  ║
    // ╚═══════════════════════════════════════════════════╝

    /**
     * Reads the local location store and immediately delivers it
     * to the syncListener — no network call.
     */
    public void loadCachedLocations() {
        // Runs synchronously. The store read and the callback both happen on the caller's thread.
        if (syncListener == null) return;
        final List<Place> locations = localStore.getAllLocations();
        // A null result from the store is passed to the listener unchanged.
        Log.d(TAG, "loadCachedLocations — " + (locations != null ? locations.size() : 0) + " locations from local store");
        syncListener.onLocationsUpdated(locations);
    }

    // ╔═══════════════════════════════════════════════════╗
    // ║           Folder Watcher Helpers                  ║
    // ╚═══════════════════════════════════════════════════╝

    /**
     * Runs a lightweight folder-only sync.
     * Updates local folders only if they have changed.
     */
    public void watchFolders() {
        if (!preferences.hasValidToken()) return;
        if (!enabled) return;
        // This is skipped while a full sync runs, because that sync writes folders too. The check
        // is a snapshot, so a sync may still start right after it.
        if (syncInProgress.get()) return;

        server.fetchLocationFolders(new HubFolderListener(this));
    }
}
