/*
 * Runs offline map downloads for catalog entries. Entries wait in a locked queue, and
 * processQueue, scheduled on a single background thread, takes the head entry, applies the
 * Wi-Fi-only rules and a free-space check, fetches the POI, geocode and speed-camera companions,
 * then the map file and its routing tiles, and finally swaps the map into place. Every transfer
 * goes through transferMap, which resumes `_temp` files by Range, checks size, MD5 and SQLite
 * headers, and returns integer codes. The queue turns those codes into the finish, abort, error,
 * Wi-Fi pause or connection-lost paths. Routing tiles still to fetch and tiles missing on the
 * server are kept as two comma-joined SharedPreferences lists. Listener callbacks are posted to
 * the main thread, free space is measured on its own executor, and start-up helpers reconcile
 * stored rows with the files on disk.
 */
package com.renvaren.dmdplayground.map.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.IntegrityChecker;
import com.renvaren.dmdplayground.utils.WifiOnlyPrefs;
import com.renvaren.dmdplayground.utils.NetworkMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.oscim.core.BoundingBox;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

/**
 * Manages map downloads with progress tracking, queue, retry, and persistence.
 */
public class MapDownloadManager {

    private static final String TAG = "MapDownloadManager";

    public final Context context;
    /**
     * Persistent store of OfflineMap rows; every revert, finish, adoption and reconcile step
     * writes through it.
     */
    public final MapDataStore store;
    /**
     * Only hasAnyEntitlement is consulted: when a checker exists and reports no entitlement,
     * processQueue asks MapUrlRewriter to rewrite the hosts of the map, POI and geocode URLs.
     */
    public final LicenseChecker settings;
    /**
     * Read again inside each posted runnable, so a listener cleared between posting and running is
     * not called.
     */
    public DownloadListener listener;
    /**
     * Invoked on the download thread just before the map swap; volatile so that thread sees the
     * latest listener set.
     */
    public volatile HandleReleaseListener handleReleaseListener;
    /**
     * Once true it stays true: every scheduling entry point returns early, and the transfer loops
     * return 4 on their next buffer.
     */
    public volatile boolean destroyed = false;

    /**
     * Carries every listener and free-space callback onto the main looper.
     */
    public final Handler mainHandler;
    /**
     * Single background thread that runs processQueue, the delayed network and Wi-Fi checks, temp
     * cleanup and routing work one task at a time. Because of that ordering, cancel and abort can
     * queue their temp deletion behind a running transfer.
     */
    public final ScheduledExecutorService scheduler;
    /**
     * Guarded by this object's monitor. The head entry is the one being processed and stays in the
     * list until finishDownload, onError or abortPending removes it.
     */
    public final List<MapCatalogEntry> queue = new ArrayList<>();
    /**
     * True from the first enqueue until processQueue finds the queue empty or a pause clears it;
     * scheduleQueueProcessing does nothing while it is false.
     */
    public volatile boolean queueRunning = false;
    /**
     * The queue head for the running pass. Cancel and abort use it to flag the in-flight entry,
     * and it is null whenever the queue is idle or paused.
     */
    public volatile MapCatalogEntry currentDownload = null;
    /**
     * In-memory copy of the persisted pending-routing list, null until the constructor's start-up
     * task loads it; it is replaced as a whole, never edited in place.
     */
    public volatile List<String> pendingRoutingTiles;

    // Connection loss retry
    public static final long[] RETRY_DELAYS_MS = {2000L, 5000L};
    /**
     * Set by pauseForWifi and onConnectionLost. resumeAfterNetwork only acts while it is true, and
     * the delayed checks stop rescheduling once it is false.
     */
    public volatile boolean networkPaused = false;
    /**
     * Makes onConnectionLost tell the listener only once. resumeAfterNetwork(true), finishDownload
     * and a cancelAll during a pause clear it; the automatic resume from scheduleNetworkCheck
     * passes false and leaves it set.
     */
    public volatile boolean connectionLostNotified = false;
    /** Wi-Fi-only mode deferred this download until Wi-Fi appears. */
    public volatile boolean waitingForWifi = false;
    /** This queue pass is a one-time "Wi-Fi only?" question to the rider. */
    public volatile boolean mobileDataPrompt      = false;
    /** A delayed connectivity re-check is pending, so it is scheduled once. */
    public volatile boolean wifiCheckScheduled    = false;
    /** Last free-space figure, maintained off the main thread. */
    public volatile String freeSpaceText;
    /**
     * SystemClock.elapsedRealtime() of the last measurement. getFreeSpaceText treats a value more
     * than 10 s old as stale, and the 0 written by invalidateFreeSpace counts as stale too.
     */
    public volatile long freeSpaceTimestamp;
    /** Single worker for the StatFs measurement, created on the first free-space read. */
    public volatile ExecutorService freeSpaceExecutor;
    /** At most one background free-space refresh is in flight; further requests are
     *  dropped while it runs. */
    public final AtomicBoolean freeSpaceRefreshing = new AtomicBoolean(false);
    /** Polled by the on-demand routing worker on every tile so it can stop early. */
    public volatile boolean onDemandAborted = false;
    /** Partial downloads older than this (24 hours) are deleted as abandoned. */
    public static final long ABANDONED_AGE_MS = 24L * 60 * 60 * 1000;

    /** Whether two catalog entries name the same download: by id, then path, then URL,
     *  then country name. */
    public static boolean isSameDownload(MapCatalogEntry a, MapCatalogEntry b) {
        // A null on either side never matches, and the same object always does.
        if (a == null || b == null) return false;
        if (a == b) return true;
        // Prefer the unique id
        String idA = a.getId();
        String idB = b.getId();
        // Each level decides only when both sides have a non-empty value, and then it decides
        // outright: ids "a" and "b" return false even when the paths are equal. If only one side
        // has an id, the comparison moves on to paths.
        if (idA != null && !idA.isEmpty() && idB != null && !idB.isEmpty()) {
            return idA.equals(idB);
        }
        // Fall back to path comparison
        String pathA = a.getPath();
        String pathB = b.getPath();
        if (pathA != null && !pathA.isEmpty() && pathB != null && !pathB.isEmpty()) {
            return pathA.equals(pathB);
        }
        // Fall back to URL comparison
        String urlA = a.getUrl();
        String urlB = b.getUrl();
        if (urlA != null && !urlA.isEmpty() && urlB != null && !urlB.isEmpty()) {
            return urlA.equals(urlB);
        }
        // Last resort: country-name match
        String countryA = a.getCountry();
        String countryB = b.getCountry();
        // A null or empty country on the first entry gives false; equals copes with a null second
        // country.
        return countryA != null && !countryA.isEmpty() && countryA.equals(countryB);
    }

    /** A file is usable if it is present and, for a database file name, is valid SQLite. */
    public static boolean isUsableFile(File f) {
        // Files with non-database names pass on existence alone; database names must also pass
        // SqliteHeaderChecker.isValidSqlite.
        if (!f.exists()) return false;
        if (!SqliteHeaderChecker.isDatabaseFileName(f.getName())) return true;
        return SqliteHeaderChecker.isValidSqlite(f);
    }

    /** Size the catalog gives for a file, or {@code fallback} when it gives none. */
    public static long expectedSize(MapCatalogEntry.MapFileInfo file, long fallback) {
        if (file != null) {
            long size = file.size;
            // A size of 0 or below counts as unknown, so a catalog size of 0 with fallback 5,000
            // returns 5,000. processQueue passes 0 as the fallback for companions, so a companion
            // of unknown size adds nothing to the space estimate.
            if (size > 0L) return size;
        }
        return fallback;
    }

    /** Finds the catalog entry for a stored map by id, then path, then URL. */
    public static MapCatalogEntry findMatchingEntry(List<MapCatalogEntry> catalog, OfflineMap map) {
        // Unlike isSameDownload, each key is searched across the whole catalog before the next key
        // is tried, so an id hit anywhere beats a path hit earlier in the list. Country names are
        // never used here.
        if (catalog == null || map == null) return null;
        String id = map.getId();
        String path = map.getPath();
        String url = map.getUrl();
        if (id != null && !id.isEmpty()) {
            for (MapCatalogEntry entry : catalog) {
                if (id.equals(entry.getId())) return entry;
            }
        }
        if (path != null && !path.isEmpty()) {
            for (MapCatalogEntry entry : catalog) {
                if (path.equals(entry.getPath())) return entry;
            }
        }
        if (url != null && !url.isEmpty()) {
            for (MapCatalogEntry entry : catalog) {
                if (url.equals(entry.getUrl())) return entry;
            }
        }
        return null;
    }

    /** Listener for download events. */
    public interface DownloadListener {
        /**
         * Also fired for every progress and status change through notifyProgress, not only at the
         * start; the entry's progress and source text carry the current state.
         */
        void onDownloadStarted(MapCatalogEntry entry);
        /**
         * wasUpdate is the isUpdate value processQueue took from the linked row's updating flag
         * before the transfer began.
         */
        void onDownloadComplete(MapCatalogEntry entry, boolean wasUpdate);
        /**
         * errorType is a transfer result code: 1 connection, 2 file or verification, 3 not enough
         * space, and others such as 5 for a map file not found. Codes 1 and 6 only arrive here
         * when the entry was aborted or the manager destroyed; otherwise they pause the queue
         * instead.
         */
        void onDownloadError(MapCatalogEntry entry, int errorType, String message);
        void onQueueChanged();
        /**
         * waitingCount is the queue size at the moment of the pause, including the paused entry,
         * which stays at the head.
         */
        void onConnectionLost(int waitingCount);
        /** On mobile data before the rider has said whether downloads should wait for
         *  Wi-Fi: ask once. */
        void onWifiPrompt();
    }

    /** Callback for on-demand routing download progress. */
    public interface RoutingCallback {
        /**
         * index is 1-based and total is the size of the filtered tile list. The call is posted on
         * the main thread before each tile, including tiles already on disk.
         */
        void onRoutingTile(int index, int total, String filename);
        /**
         * downloaded counts tiles fetched or already present, and failed counts tiles left
         * pending; tiles answered with 404 count in neither.
         */
        void onRoutingDone(int downloaded, int failed);
    }

    /**
     * Receives the formatted free space on the main thread, or an empty string when the
     * measurement failed; it is not called after destroy.
     */
    public interface FreeSpaceCallback {
        void onFreeSpace(String text);
    }

    /** Callback for releasing map handles before a file swap. */
    public interface HandleReleaseListener {
        /** Called before a map file is swapped. Implementor must close any open handles
         *  to the file at the given path so the file can be safely overwritten. */
        void onHandleRelease(File mapFile);
    }

    /**
     * The thread factory lowers the priority inside the new thread's body, because
     * Process.setThreadPriority(int) applies to the calling thread.
     */
    public MapDownloadManager(Context context, MapDataStore store, LicenseChecker settings) {
        this.context = context;
        this.store = store;
        this.settings = settings;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(() -> {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                r.run();
            }, "MapDownload");
            return t;
        });

        // Nothing here blocks the caller; the start-up work runs on the download thread.
        scheduler.execute(() -> {
            // The scheduler runs tasks in submission order, so any processQueue or routing task
            // queued after construction sees this list already loaded.
            try { pendingRoutingTiles = loadRoutingPending(); } catch (Throwable ignored) {}
            // With a null callback this only fills freeSpaceText, on the separate free-space
            // executor.
            try { refreshFreeSpace(null); } catch (Throwable ignored) {}
            DownloadSpeedReporter.init(context);
        });
    }

    /** Set the download listener. */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /** Set the handle-release listener (called before map file swaps). */
    public void setHandleReleaseListener(HandleReleaseListener listener) {
        this.handleReleaseListener = listener;
    }

    // ── Queue management ──

    /** Add a map to the download queue. Creates OfflineMap entry as pending (load=false). */
    public synchronized void enqueue(MapCatalogEntry entry) {
        // After destroy nothing is queued, and a null entry is ignored.
        if (destroyed) return;
        if (entry == null) return;

        // Check if already in queue
        for (MapCatalogEntry queued : queue) {
            // Duplicates are detected with isSameDownload, so a different object with the same id,
            // path, URL or country is dropped without notice.
            if (!isSameDownload(queued, entry)) continue;
            Log.d(TAG, "Already in queue: " + entry.getCountry() + " (path=" + entry.getPath() + ")");
            return;
        }

        // Clears any leftover stop flag. The download loops treat a true value on the entry as a
        // request to stop, so an entry cancelled earlier would otherwise stop at once.
        entry.setDownloading(false);
        entry.setProgress(0);
        entry.setSourceUrl("");
        queue.add(entry);

        // Decided before the record is touched: only an already linked map whose catalog entry
        // reports a change counts as an update.
        boolean isUpdate = entry.getLinkedMap() != null && entry.hasChanged();

        // Create or get linked OfflineMap record
        OfflineMap map = entry.getLinkedMap();
        if (map == null) {
            map = new OfflineMap(entry.getId(),
                    entry.getCountry(), entry.getContinent(),
                    entry.getPath(), entry.getDate(), entry.getFileSize(),
                    entry.getUrl());
            // New rows start flagged as downloading. A cancel, abort or failed download removes
            // them again, and finishDownload turns on load.
            map.setDownloading(true);
            store.saveMap(map);
            entry.setLinkedMap(map);
        } else {
            map.setDownloading(true);
            // The updating flag is what later makes cancel, abort and onError keep the row instead
            // of deleting it, and it is what processQueue reads as isUpdate.
            if (isUpdate) map.setUpdating(true);
            // Heal records that lost their path
            if (map.getPath() == null || map.getPath().isEmpty()) {
                map.setPath(entry.getPath());
            }
            store.upsertMap(map);
        }

        Log.d(TAG, "Added to queue: " + entry.getCountry() + " (queue size: " + queue.size() + ")");
        notifyChanged();

        // Only an enqueue into an idle queue schedules processing; later calls just extend the
        // list the running pass will reach.
        if (!queueRunning) {
            queueRunning = true;
            scheduleQueueProcessing(0);
        }
    }

    /** Add all entries in a list to the download queue. */
    public synchronized void enqueueAll(List<MapCatalogEntry> entries) {
        // Holding the monitor for the whole loop keeps the batch together; enqueue re-enters the
        // same lock.
        for (MapCatalogEntry entry : entries) {
            enqueue(entry);
        }
    }

    /** Cancel all downloads and clear the queue. */
    public synchronized int cancelAll() {
        // An empty queue returns 0 without touching any flags or files.
        if (queue.isEmpty()) return 0;

        // Snapshot queue (including the active entry) before clearing
        List<MapCatalogEntry> toRemove = new ArrayList<>(queue);
        // Ensure the current item is included even if it was already removed
        MapCatalogEntry current = currentDownload;
        // The in-flight entry is added at the front when no queued entry matches it, so it is
        // flagged and reverted like the rest.
        if (current != null) {
            boolean found = false;
            for (MapCatalogEntry e : toRemove) {
                if (isSameDownload(e, current)) { found = true; break; }
            }
            if (!found) toRemove.add(0, current);
        }

        // Signal abort to the download loop and mark all entries canceled
        for (MapCatalogEntry e : toRemove) {
            // On a catalog entry this flag is the stop signal: transferMap, the retry loop and the
            // checks between companions abort when it reads true.
            e.setDownloading(true); // triggers abort in download loop
            OfflineMap map = e.getLinkedMap();
            if (map != null) {
                map.setDownloading(false);
                boolean wasUpdating = map.isUpdating();
                map.setUpdating(false);
                // An update keeps its existing row with both flags cleared; a new download's row
                // is removed and unlinked, so the catalog shows the map as not installed.
                if (wasUpdating) {
                    // Update: preserve as load=true
                    store.upsertMap(map);
                } else {
                    // Download: remove entirely from map list
                    store.removeMap(map.getId());
                    e.setLinkedMap(null);
                }
            }
            e.setProgress(0);
            e.setSourceUrl("");
        }
        // The in-flight entry is put back so it stays the head until its own loop sees the stop
        // flag and abortPending removes it; until then hasActiveDownload stays true.
        queue.clear();
        // Re-add current if in-flight
        if (current != null) queue.add(current);

        // Clear connection-lost state
        if (networkPaused) {
            // Clearing the pause stops the pending network and Wi-Fi checks from resuming, because
            // both return once networkPaused is false.
            networkPaused = false;
            connectionLostNotified = false;
        }
        waitingForWifi = false;
        mobileDataPrompt = false;

        // Temp files are deleted on the download thread, not the caller's.
        scheduler.execute(() -> {
            // This runs after whatever task holds the download thread now, so a processQueue pass
            // still writing a `_temp` has returned before that file is deleted.
            for (MapCatalogEntry e : toRemove) {
                try { cleanupTempFiles(e); } catch (Throwable t) {
                    Log.w(TAG, "cancel-all temp cleanup failed", t);
                }
            }
        });
        Log.d(TAG, "Cancelled all downloads (" + toRemove.size() + " entries)");
        notifyChanged();

        // The count includes the in-flight entry, even when it was only added back from
        // currentDownload.
        return toRemove.size();
    }

    /** Abort an in-progress download and discard its partial temp files. */
    public void abortDownload(MapCatalogEntry entry) {
        // The whole abort runs under the monitor, so processQueue cannot pick the entry as the new
        // head while it is being removed.
        synchronized (this) {
            if (entry == null) return;

            // If this is the current in-progress download, signal the download loop to stop
            if (currentDownload != null && isSameDownload(currentDownload, entry)) {
                // Both objects are flagged because the caller's entry and the running one can be
                // different instances of the same download; the running loop polls its own
                // instance.
                currentDownload.setDownloading(true);
                entry.setDownloading(true);
                Log.d(TAG, "Aborting current download: " + entry.getCountry() + " (path=" + entry.getPath() + ")");
            }

            // Remove from queue
            Iterator<MapCatalogEntry> iterator = queue.iterator();
            while (iterator.hasNext()) {
                // Only the first match is removed; enqueue never admits a second one.
                if (isSameDownload(iterator.next(), entry)) {
                    iterator.remove();
                    break;
                }
            }

            // Revert linked OfflineMap back to stable state
            OfflineMap map = entry.getLinkedMap();
            if (map != null) {
                map.setDownloading(false);
                boolean wasUpdating = map.isUpdating();
                map.setUpdating(false);
                // Same rule as in cancelAll and onError: an update keeps its row, a new download
                // loses it.
                if (wasUpdating) {
                    store.upsertMap(map);
                } else {
                    // New map: remove entirely from map list
                    store.removeMap(map.getId());
                    entry.setLinkedMap(null);
                }
            }

            // Temp files are deleted on the download thread.
            scheduler.execute(() -> {
                // When the entry was not running, this simply deletes leftover `_temp` files from
                // an earlier attempt, so a later enqueue starts from zero instead of resuming.
                try { cleanupTempFiles(entry); } catch (Throwable t) {
                    Log.w(TAG, "abort temp cleanup failed", t);
                }
            });
            entry.setProgress(0);
            entry.setSourceUrl("");
            notifyChanged();
        }
    }

    /** Resume processing an existing queue (e.g. after restart). */
    public void resumeInterrupted(List<MapCatalogEntry> currentCatalog) {
        if (destroyed) return;
        // Each flagged stored map is matched back to the current catalog. Linking it first makes
        // enqueue reuse that row rather than create a new one, and maps with no catalog match are
        // left as they are.
        List<OfflineMap> flagged = store.getFlaggedMaps();
        if (flagged.isEmpty()) return;

        Log.d(TAG, "Resuming " + flagged.size() + " interrupted downloads");
        for (OfflineMap map : flagged) {
            MapCatalogEntry entry = findMatchingEntry(currentCatalog, map);
            if (entry != null) {
                entry.setLinkedMap(map);
                // An entry already in the queue is skipped by enqueue's duplicate check, so
                // calling this twice does not double the queue.
                enqueue(entry);
            }
        }
    }

    /**
     * Disables enabled maps whose file has gone missing, so the active list does not
     * show a map that cannot load. Only acts once at least one enabled map file is
     * present, i.e. the folder is known to be the real store.
     *
     * Returns the number of maps that were disabled.
     */
    public int disableUnloadableMaps() {
        if (context == null || store == null) return 0;
        try {
            File dir = getMapDirectory();
            // No usable root → nothing to verify.
            if (!MapStorageLocator.isUsableDir(dir)) return 0;
            // Only the rows returned by getPendingMaps are checked.
            List<OfflineMap> enabled = store.getPendingMaps();

            boolean anyPresent = false;
            List<OfflineMap> unloadable = new ArrayList<>();
            for (OfflineMap m : enabled) {
                if (isMapFilePresent(dir, m)) anyPresent = true;
                else                          unloadable.add(m);
            }
            // When none of the files is present, the folder is not taken to be the real store, so
            // nothing is disabled. For example, 0 of 3 present changes nothing, while 2 of 3
            // present disables the third.
            if (!anyPresent || unloadable.isEmpty()) return 0;

            for (OfflineMap m : unloadable) {
                // Only the load flag is cleared; the row stays, so the map can be downloaded
                // again.
                m.setLoad(false);
                store.upsertMap(m);
                Log.w(TAG, "Disabled unloadable enabled map (file gone, "
                        + "needs re-download): " + m.getCountry()
                        + " path=" + m.getPath()
                        + " expected=" + m.getFileName());
            }
            return unloadable.size();
        } catch (Exception e) {
            Log.e(TAG, "disableUnloadableEnabledMaps failed: " + e.getMessage(), e);
            return 0;
        }
    }

    /** Adds Classic map files found on disk that no stored row lists yet. */
    public int adoptUnlistedClassicMaps(File mapDir) {
        if (store == null || !MapStorageLocator.isUsableDir(mapDir)) return 0;
        // listUnreferencedMaps compares the folder with the stored rows, so a file that a row
        // already names is not adopted.
        List<File> found = MapFileUtils.listUnreferencedMaps(mapDir, store.getMaps());
        for (File file : found) {
            String name = file.getName();
            // Country name is the file name without its 12-character suffix
            String country = name.substring(0, name.length() - 12);
            // The id is built from the file name alone, and names within one folder are unique, so
            // two adopted files never share an id.
            OfflineMap map = new OfflineMap("classic-file:".concat(name), country, "", "", "",
                    file.length(), name);
            map.setDownloading(false);
            // Adopted maps are enabled at once but flagged as missing sidecars, which marks them
            // for repair the same way as a download whose companions failed.
            map.setLoad(true);
            map.setSidecarsMissing(true);
            store.saveMap(map);
            // Size is logged in whole MB by integer division, so 157,286,400 bytes logs as 150.
            Log.w(TAG, "Adopted unlisted Classic map " + name + " (" + file.length() / 1048576L + " MB)");
        }
        return found.size();
    }

    // ── Queue processing ──

    public final void processQueue() {
        if (destroyed) return;
        if (!queueRunning) return;

        // Only picking the head happens under the lock. The long download work below runs
        // unlocked, so enqueue, cancel and abort stay responsive and reach the pass through the
        // entry's stop flag.
        synchronized (this) {
            // An empty queue ends the run; with queueRunning false, the next enqueue schedules a
            // new pass.
            if (queue.isEmpty()) {
                queueRunning = false;
                currentDownload = null;
                Log.d(TAG, "Download queue empty, stopping");
                return;
            }
            currentDownload = queue.get(0);
        }

        MapCatalogEntry entry = currentDownload;

        // Network check: stop here while the queue has to wait for Wi-Fi
        if (checkConnectivity(entry)) return;

        // Read after the Wi-Fi check, so a held queue makes no catalog request; the value comes
        // from the updating flag set by enqueue and is fixed for the whole pass.
        boolean isUpdate = entry.getLinkedMap() != null && entry.getLinkedMap().isUpdating();
        // Re-fetch the catalog record before downloading
        MapCatalogEntry freshEntry = null;
        // Bundled entries never contact the catalog. For other entries a failed refresh falls back
        // to the cached fields, so the checksums and URLs used below may be the ones read earlier.
        if (!entry.isBundled()) freshEntry = MapCatalogClient.refreshEntry(entry);
        if (entry.isBundled()) {
            // Map-only entry: skip the catalog re-fetch entirely.
            Log.d(TAG, "Map-only entry, no catalog refresh: " + entry.getCountry());
        } else if (freshEntry != null) {
            // copyFrom overwrites this entry's catalog fields, so every checksum, size and URL
            // used below comes from the refreshed record.
            entry.copyFrom(freshEntry);
            Log.d(TAG, "Catalog refreshed before download: " + entry.getCountry()
                    + " (path=" + entry.getPath() + ") mapMd5=" + entry.getMapChecksum());
        } else {
            Log.w(TAG, "Catalog refresh failed for " + entry.getCountry()
                    + " (path=" + entry.getPath() + ") \u2014 proceeding with cached metadata");
        }

        Log.d(TAG, "Processing download: " + entry.getCountry() + " (update=" + isUpdate + ")");

        try {
            File mapDir = getMapDirectory();
            if (!mapDir.exists()) mapDir.mkdirs();

            // A file counts as complete only when the installed record's checksum matches
            // the catalog's and the file is intact.
            OfflineMap existingMap = entry.getLinkedMap();
            // Each flag needs a linked row with a recorded checksum equal to the catalog's and a
            // file of catalog size; a row without a recorded checksum leaves its flag false.
            boolean poiComplete = existingMap != null
                    && isCompanionValid(new File(mapDir, entry.poiName()),
                    entry.getPoiFile(), existingMap.getPoiChecksum());
            boolean geocodeComplete = existingMap != null
                    && isCompanionValid(new File(mapDir, entry.geocodeName()),
                    entry.getGeocodeFile(), existingMap.getGeocodeChecksum());
            boolean speedcamerasComplete = existingMap != null
                    && isCompanionValid(new File(mapDir, entry.speedCamerasName()),
                    entry.getSpeedCamerasFile(), existingMap.getSpeedcamerasChecksum());
            boolean mapComplete = existingMap != null
                    && isCompanionValid(new File(mapDir, entry.getBaseName()),
                    entry.getMapFile(), existingMap.getMapChecksum());

            // Partial-update logic
            if (isUpdate && mapComplete) {
                Log.i(TAG, "Partial update for " + entry.getCountry()
                        + ": map unchanged, fetching only"
                        + (poiComplete ? "" : " poi")
                        + (geocodeComplete ? "" : " geocode")
                        + (speedcamerasComplete ? "" : " speedcameras"));
            }

            // Check disk space: only files that still have to come down count, plus 100 MB.
            long requiredSpace = isAlreadyComplete(mapComplete, isUpdate,
                    new File(mapDir, entry.getBaseName()), entry.getMapFile())
                    ? 0 : expectedSize(entry.getMapFile(), entry.getFileSize());
            // Companions whose catalog info is null add nothing. For the rest, only files not
            // already complete count, at 0 when the catalog gives no size.
            if (entry.getPoiFile() != null && !isAlreadyComplete(poiComplete, isUpdate,
                    new File(mapDir, entry.poiName()), entry.getPoiFile())) {
                requiredSpace += expectedSize(entry.getPoiFile(), 0);
            }
            if (entry.getGeocodeFile() != null && !isAlreadyComplete(geocodeComplete, isUpdate,
                    new File(mapDir, entry.geocodeName()), entry.getGeocodeFile())) {
                requiredSpace += expectedSize(entry.getGeocodeFile(), 0);
            }
            if (entry.getSpeedCamerasFile() != null && !isAlreadyComplete(speedcamerasComplete, isUpdate,
                    new File(mapDir, entry.speedCamerasName()), entry.getSpeedCamerasFile())) {
                requiredSpace += expectedSize(entry.getSpeedCamerasFile(), 0);
            }
            if (requiredSpace <= 0) requiredSpace  = entry.getFileSize(); // nothing known → assume the whole set
            // Worked case: a map still needed at 500 MB plus a POI of 20 MB, with the geocode
            // complete, gives 520 MB; adding the 100 MB margin requires 620 MB.
            requiredSpace += 100L * 1024 * 1024;

            // getFreeSpace returns 0 when StatFs fails, and 0 is always below the requirement of
            // at least 100 MB, so a failed measurement reports not enough space.
            long freeSpace = getFreeSpace(mapDir);
            if (freeSpace < requiredSpace) {
                // Error type 3 goes straight to onError, which removes the entry and moves on to
                // the next one after 2 s.
                onError(entry, 3, context.getString(ResourceIds2.notEnoughSpace,
                        OfflineMap.formatSize(requiredSpace), OfflineMap.formatSize(freeSpace)));
                return;
            }

            LicenseChecker consumerLicense = settings;
            // Rewriting applies only when a checker exists and reports no entitlement; with a null
            // checker URLs are used unchanged. The speed-camera URL below is used as given.
            boolean rewriteHosts = consumerLicense != null && !consumerLicense.hasAnyEntitlement();

            // String id naming the companion that ran out of space, 0 if none
            int noSpaceMessage = 0;
            // Any companion ending with a non-zero result turns this false, and finishDownload
            // records that as missing sidecars; the map itself is still installed.
            boolean companionsOk = true;

            // POI download
            String poiUrl = MapUrlRewriter.rewriteHost(entry.getPoiUrl(), rewriteHosts);
            String poiName = entry.poiName();
            // A null or empty URL skips the companion entirely, so it cannot block the map.
            if (poiUrl != null && !poiUrl.isEmpty()) {
                entry.setProgress(0);
                entry.setSourceUrl(context.getString(ResourceIds2.downloadingPoi));
                notifyProgress(entry);

                int poiResult = 0;
                // Fetched only when not complete by checksum and, for a first download, not
                // already on disk at catalog size with a good header. An update refetches any file
                // whose checksum differs, even when its size matches.
                if (!poiComplete && (isUpdate || !isFileIntact(new File(mapDir, poiName), entry.getPoiFile()))) {
                    poiResult = downloadWithRetries(entry, poiUrl, new File(mapDir, poiName),
                            entry.getPoiChecksum(), "POI");
                }

                // 6 means Wi-Fi-only parked the transfer; the entry stays at the head with its
                // `_temp` kept, so the pass after the resume continues by Range.
                if (poiResult == 6) { pauseForWifi(entry, false); return; }
                // A failure only counts when the catalog lists the file. A 3 records which
                // companion ran out of space, and a later one overwrites it, so with POI and
                // geocode both short the geocode message is shown.
                if (poiResult != 0 && entry.getPoiFile() != null) {
                    if (poiResult == 3) noSpaceMessage = ResourceIds2.poiNoSpace;
                    companionsOk = false;
                }
            }

            // Checked after every step, because cancel and abort only set the entry's flag;
            // abortPending then removes the entry and moves on after 500 ms.
            if (entry.isDownloading()) { abortPending(entry); return; }

            // Geocode download
            String geocodeUrl = MapUrlRewriter.rewriteHost(entry.getGeocodeUrl(), rewriteHosts);
            String geocodeName = entry.geocodeName();
            if (geocodeUrl != null && !geocodeUrl.isEmpty()) {
                entry.setSourceUrl(context.getString(ResourceIds2.downloadingGeocode));
                notifyProgress(entry);

                int geocodeResult = 0;
                if (!geocodeComplete && (isUpdate || !isFileIntact(new File(mapDir, geocodeName), entry.getGeocodeFile()))) {
                    geocodeResult = downloadWithRetries(entry, geocodeUrl, new File(mapDir, geocodeName),
                            entry.getGeocodeChecksum(), "Geocode");
                }

                if (geocodeResult == 6) { pauseForWifi(entry, false); return; }
                if (geocodeResult != 0 && entry.getGeocodeFile() != null) {
                    if (geocodeResult == 3) noSpaceMessage = ResourceIds2.geocodeNoSpace;
                    companionsOk = false;
                }
            }

            if (entry.isDownloading()) { abortPending(entry); return; }

            // Speedcameras download
            String speedcamerasUrl = entry.getSpeedCamerasUrl();
            String speedcamerasName = entry.speedCamerasName();
            if (speedcamerasUrl != null && !speedcamerasUrl.isEmpty()) {
                entry.setSourceUrl(context.getString(ResourceIds2.downloadingSpeedcameras));
                notifyProgress(entry);

                int speedcamerasResult = 0;
                if (!speedcamerasComplete && (isUpdate || !isFileIntact(new File(mapDir, speedcamerasName), entry.getSpeedCamerasFile()))) {
                    speedcamerasResult = downloadWithRetries(entry, speedcamerasUrl,
                            new File(mapDir, speedcamerasName),
                            entry.getSpeedCamerasChecksum(), "Speedcameras");
                }

                if (speedcamerasResult == 6) { pauseForWifi(entry, false); return; }
                if (speedcamerasResult != 0 && entry.getSpeedCamerasFile() != null) {
                    if (speedcamerasResult == 3) noSpaceMessage = ResourceIds2.speedcamerasNoSpace;
                    companionsOk = false;
                }
            }

            if (entry.isDownloading()) { abortPending(entry); return; }

            // Any companion that ran out of space skips the map file entirely, and the error 3
            // below names that companion.
            if (noSpaceMessage == 0) {
                // Map file download with deferred swap: download to the temp file,
                // verify it, fetch routing, release the map handle, then swap.
                String mapFileName = entry.getBaseName();
                File destFile = new File(mapDir, mapFileName);
                // The map transfer writes here; with deferSwap the verified file stays under this
                // name until routing and the handle release are done.
                File tempFile = new File(destFile.getAbsolutePath() + "_temp");
                String freshMapUrl = MapUrlRewriter.rewriteHost(entry.getMapUrl(), rewriteHosts);

                boolean mapFileAlreadyComplete = isAlreadyComplete(mapComplete, isUpdate,
                        destFile, entry.getMapFile());
                int mapResult;
                // For an update this needs a matching checksum; for a first download a file of
                // catalog size with a good header is enough.
                if (mapFileAlreadyComplete) {
                    Log.i(TAG, "Map file already complete, repairing companions only: " + mapFileName);
                    mapResult = 0;
                } else {
                    // deferSwap=true: map file stays in temp until handle release.
                    mapResult = downloadWithRedirects(entry, freshMapUrl, destFile,
                            true, entry.getMapChecksum(), 0, true);
                }
                // Nothing was downloaded, so routing reads its bounding box from the installed
                // file and no swap is needed.
                if (mapResult == 0 && mapFileAlreadyComplete) {
                    downloadRoutingTiles(entry, destFile);
                    if (entry.isDownloading()) { abortPending(entry); return; }
                    finishDownload(entry, isUpdate, companionsOk);
                    return;
                }
                if (mapResult == 0) {
                    // Routing reads the bounding box from the verified temp file, because the
                    // destination may still hold the old version or nothing at all.
                    downloadRoutingTiles(entry, tempFile);
                    if (entry.isDownloading()) { abortPending(entry); return; }
                    // Handles are released only after routing, right before the swap, so an old
                    // map stays open as long as possible. A failing releaser is logged and the
                    // swap is still attempted.
                    HandleReleaseListener releaser = handleReleaseListener;
                    if (releaser != null) {
                        try {
                            releaser.onHandleRelease(destFile);
                        } catch (Exception e) {
                            Log.w(TAG, "Map handle release before swap failed: " + e.getMessage());
                        }
                    }

                    // Swap map file into place
                    if (!swapInFile(tempFile, destFile)) {
                        // onError removes the entry; the verified temp is not deleted here.
                        onError(entry, 2, "Failed to finalize map file");
                        return;
                    }
                    finishDownload(entry, isUpdate, companionsOk);
                    return;
                }

                // 4 means the stop flag or destroy ended the transfer.
                if (mapResult == 4) {
                    abortPending(entry);
                    return;
                }

                // Through onError, 1 becomes onConnectionLost and 6 becomes pauseForWifi unless
                // the entry was aborted; other codes such as 2 or 5 fail the entry.
                onError(entry, mapResult, mapResult == 1 ? "No internet connection" : "Download failed");
                return;
            }

            // Reached only when a companion returned 3; the message names that companion and shows
            // the current free space.
            onError(entry, 3, context.getString(ResourceIds2.companionNoSpace,
                    context.getString(noSpaceMessage), OfflineMap.formatSize(getFreeSpace(mapDir))));
        } catch (Exception e) {
            // Unexpected exceptions fail the entry with type 2, which removes it and schedules the
            // next pass, instead of ending this pass without a reschedule.
            Log.e(TAG, "Download exception: " + e.getMessage(), e);
            onError(entry, 2, e.getMessage());
        }
    }

    // ── Wi-Fi only / connectivity ──

    /**
     * Wi-Fi-only wait: either the one-time question to the rider, or a pause until
     * Wi-Fi appears.
     */
    public final void pauseForWifi(final MapCatalogEntry entry, final boolean firstPrompt) {
        final int waiting;
        // Under the lock the queue is marked stopped but the entry is not removed, so
        // resumeAfterNetwork restarts processQueue with the same head.
        synchronized (this) {
            currentDownload  = null;
            queueRunning     = false;
            networkPaused    = true;
            // Exactly one of the two is set: the first prompt waits for the rider's answer, the
            // other waits for Wi-Fi. The deferred check reads which one applies.
            mobileDataPrompt = firstPrompt;
            waitingForWifi   = !firstPrompt;
            waiting          = queue.size();
        }
        entry.setSourceUrl(context.getString(
                firstPrompt ? ResourceIds2.askWifiOnly : ResourceIds2.waitingForWifi));
        notifyProgress(entry);
        Log.i(TAG, (firstPrompt
                ? "On mobile data, asking the rider about Wi-Fi only"
                : "Wi-Fi only: waiting for Wi-Fi")
                + " (" + waiting + " queued): " + entry.getCountry());
        // Only the first prompt asks the listener; a plain Wi-Fi wait shows only through the
        // entry's status text.
        if (firstPrompt && listener != null) {
            mainHandler.post(() -> {
                DownloadListener l = listener;
                if (l != null) l.onWifiPrompt();
            });
        }
        notifyChanged();
        // Starts the 15 s polling that resumes the queue once downloading is allowed; a check
        // already pending is not scheduled again.
        resumeDeferredWifiCheck();
    }

    /** Called when the network comes back. */
    public void onNetworkRestored() {
        // Passes true, so a later connection loss is reported to the listener again.
        resumeAfterNetwork(true);
    }

    /** Resume a paused queue. */
    public final synchronized void resumeAfterNetwork(boolean clearConnectionLostNotice) {
        // Does nothing unless a pause is active, so repeated restore events after the first have
        // no effect.
        if (destroyed || !networkPaused) return;
        networkPaused    = false;
        waitingForWifi   = false;
        mobileDataPrompt = false;
        if (clearConnectionLostNotice) connectionLostNotified = false;
        // The flags are cleared even if the queue is empty or already running; processing is only
        // scheduled when there is work and no pass is active.
        if (queue.isEmpty() || queueRunning) return;
        Log.d(TAG, "Network restored \u2014 resuming download queue (" + queue.size() + " queued)");
        queueRunning = true;
        scheduleQueueProcessing(0);
    }

    /** Re-checks every 15 seconds while the queue waits for Wi-Fi or the rider's answer,
     *  and resumes once downloading is allowed. */
    public final void resumeDeferredWifiCheck() {
        // wifiCheckScheduled keeps at most one check pending. It is cleared at the start of the
        // task, so the task can schedule the next one.
        if (destroyed || wifiCheckScheduled) return;
        wifiCheckScheduled = true;
        try {
            scheduler.schedule(() -> {
                wifiCheckScheduled = false;
                if (destroyed || !networkPaused) return;
                // A connection-loss pause with neither Wi-Fi reason set is left to
                // scheduleNetworkCheck.
                if (!(waitingForWifi || mobileDataPrompt)) return;
                // Resumes when the cached connection is up and either isNetworkAllowed returns
                // false or, outside the first-prompt state, Wi-Fi only is off. While the prompt is
                // pending, only the first condition can release the queue.
                boolean cellularIsAccepted = WifiOnlyPrefs.isNetworkAllowed(context);
                if (NetworkMonitor.hasInternetCached(context)
                        && (!cellularIsAccepted
                            || (!mobileDataPrompt && !WifiOnlyPrefs.isEnabled(context)))) {
                    // Passing false leaves connectionLostNotified as it is.
                    resumeAfterNetwork(false);
                } else {
                    // Still not allowed — look again later.
                    resumeDeferredWifiCheck();
                }
            }, 15, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Scheduling fails once the executor is shut down; clearing the flag lets a later call
            // try again.
            wifiCheckScheduled = false;
        }
    }

    /**
     * Holds the queue while the Wi-Fi-only question is unanswered or Wi-Fi only is on.
     *
     * @return true if the queue must stop here (waiting); false to start the download.
     */
    public final boolean checkConnectivity(MapCatalogEntry entry) {
        // isNetworkAllowed gates both holds: when it returns false the download proceeds and both
        // wait flags are cleared.
        boolean cellularIsAccepted = WifiOnlyPrefs.isNetworkAllowed(context);

        // First hold: the rider has never been asked, so the queue stops with the one-time prompt
        // and starts again only through resumeAfterNetwork.
        if (cellularIsAccepted && !WifiOnlyPrefs.hasBeenAsked(context)) {
            pauseForWifi(entry, true);
            return true;
        }

        // Wi-Fi only: hold until Wi-Fi appears.
        if (cellularIsAccepted && WifiOnlyPrefs.isEnabled(context)) {
            pauseForWifi(entry, false);
            return true;
        }

        // Cleared here so a deferred check still pending from an earlier hold does not act on a
        // wait that no longer applies.
        waitingForWifi   = false;
        mobileDataPrompt = false;
        return false;
    }

    /** Mid-transfer connection loss pauses the queue. The `_temp` is kept on purpose:
     *  the next attempt resumes from it by Range. */
    public final void onConnectionLost(final MapCatalogEntry entry) {
        final int waiting;
        // Same stop as in pauseForWifi, but neither Wi-Fi wait flag is set, so resuming is left to
        // scheduleNetworkCheck rather than the 15 s Wi-Fi check.
        synchronized (this) {
            currentDownload      = null;
            queueRunning         = false;
            networkPaused        = true;
            waiting              = queue.size();
        }
        entry.setSourceUrl(context.getString(ResourceIds2.connectionLost));
        notifyProgress(entry);
        Log.w(TAG, "Connection lost \u2014 download queue paused (" + waiting
                + " queued), keeping temp files for resume: " + entry.getCountry());
        // The listener hears about a loss only once until connectionLostNotified is cleared; later
        // losses only update the status text.
        if (!connectionLostNotified) {
            connectionLostNotified = true;
            if (listener != null) {
                mainHandler.post(() -> {
                    DownloadListener l = listener;
                    if (l != null) l.onConnectionLost(waiting);
                });
            }
        }
        notifyChanged();
        // Starts the one-minute polling; the kept `_temp` lets the next pass continue by Range.
        scheduleNetworkCheck();
    }

    /** Re-check every minute until a network is back, then resume. */
    public final void scheduleNetworkCheck() {
        // Each call schedules one check, which reschedules itself every 60 s until a cached
        // connection is seen or the pause ends. There is no guard flag, so each call starts its
        // own chain.
        if (destroyed) return;
        try {
            scheduler.schedule(() -> {
                if (destroyed || !networkPaused) return;
                if (NetworkMonitor.hasInternetCached(context)) {
                    resumeAfterNetwork(false);
                } else {
                    scheduleNetworkCheck();
                }
            }, 60_000, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) { /* scheduler shut down */ }
    }

    public final void finishDownload(MapCatalogEntry entry, boolean isUpdate, boolean completeOk) {
        // The lock covers only the queue change; the row updates below run on the download thread
        // without it.
        synchronized (this) {
            queue.remove(entry);
            currentDownload = null;
        }

        // A finished transfer shows that the network works, so any connection-loss state is reset.
        networkPaused          = false;
        connectionLostNotified = false;

        // Clears the swap marker for the base file name; markMissingFiles reads these markers to
        // show a pending swap.
        MapPreferences.clearSwapMarker(entry.getBaseName());

        // Update linked OfflineMap
        OfflineMap map = entry.getLinkedMap();
        if (map != null) {
            map.setDownloading(false);
            map.setUpdating(false);
            map.setUpdateAvailable(false);

            // The map file is complete, but a missing companion leaves the install
            // flagged for repair.
            map.setSidecarsMissing(!completeOk);
            if (!completeOk) {
                Log.w(TAG, "Map complete but companion files missing for "
                        + map.getCountry() + " \u2014 flagged for repair");
            }

            // Store catalog date for future update checks
            map.setDate(entry.getDate());

            // Sync size from catalog entry
            map.setSize(entry.getFileSize());
            // The row takes the map file URL, not the catalog entry URL that enqueue used when
            // creating it.
            map.setUrl(entry.getMapUrl());

            // Checksums are only recorded when the whole set was installed
            if (completeOk) {
                // Without a full set the row keeps its earlier checksums, so the next pass does
                // not treat the new files as complete by checksum.
                map.setChecksums(entry.getMapChecksum(), entry.getPoiChecksum(),
                        entry.getGeocodeChecksum(), entry.getSpeedCamerasChecksum());
            }

            // Mark as loaded (enabled) after successful download
            map.setLoad(true);

            store.upsertMap(map);
        }

        // 100 is only ever set here; transferMap caps its progress at 99.
        entry.setProgress(100);
        entry.setSourceUrl("Complete");

        Log.d(TAG, "Download complete: " + entry.getCountry());

        // Refreshes the cached free space on this thread, so the next getFreeSpaceText shows the
        // space the new files took.
        try { measureFreeSpace(); } catch (Exception ignored) {}

        if (listener != null) {
            mainHandler.post(() -> {
                DownloadListener l = listener;
                if (l != null) l.onDownloadComplete(entry, isUpdate);
            });
        }
        notifyChanged();

        // Process next item after a short delay
        scheduleQueueProcessing(1000);
    }

    public final void onError(MapCatalogEntry entry, int errorType, String message) {
        // Codes 6 and 1 become pauses only while the entry is not aborted and the manager is
        // alive; an aborted entry falls through and is removed like any other failure.
        if (errorType == 6 && !destroyed && !entry.isDownloading()) {
            pauseForWifi(entry, false);
            return;
        }
        // A connection lost mid-transfer pauses the queue instead of failing the entry.
        if (errorType == 1 && !destroyed && !entry.isDownloading()) {
            onConnectionLost(entry);
            return;
        }
        // Removing the entry and rescheduling after 2 s lets processQueue move on to the next
        // entry; queueRunning stays true.
        synchronized (this) {
            queue.remove(entry);
            currentDownload = null;
        }

        // Revert linked OfflineMap: a failed update keeps the installed record,
        // a failed new download removes it.
        OfflineMap map = entry.getLinkedMap();
        if (map != null) {
            map.setDownloading(false);
            boolean wasUpdating = map.isUpdating();
            map.setUpdating(false);
            if (wasUpdating) {
                store.upsertMap(map);
            } else {
                store.removeMap(map.getId());
                entry.setLinkedMap(null);
            }
        }

        entry.setProgress(0);
        entry.setSourceUrl("");

        Log.e(TAG, "Download error for " + entry.getCountry() + ": " + message);

        if (listener != null) {
            mainHandler.post(() -> {
                DownloadListener l = listener;
                if (l != null) l.onDownloadError(entry, errorType, message);
            });
        }
        notifyChanged();
        scheduleQueueProcessing(2000);
    }

    public final void abortPending(MapCatalogEntry entry) {
        synchronized (this) {
            queue.remove(entry);
            currentDownload = null;
        }
        Log.d(TAG, "Download aborted: " + entry.getCountry());
        notifyChanged();
        // After 500 ms processQueue takes the next head. The in-flight entry that cancelAll put
        // back leaves the queue here.
        scheduleQueueProcessing(500);
    }

    // ── Routing companion downloads ──

    /** Download the routing tiles covering the map's bounding box. Single attempt per
     *  tile; failures are appended to the pending queue for a later retry via
     *  {@link #retryPendingRouting}. */
    public final void downloadRoutingTiles(MapCatalogEntry entry, File mapFile) {
        // Bundled entries have no routing step.
        if (entry.isBundled()) {
            Log.d(TAG, "Routing: skipped for map-only entry " + entry.getCountry());
            return;
        }
        // Derive the bounding box from the downloaded map file.
        BoundingBox bbox = null;
        MapFileTileSource rs = null;
        // The map file is opened with VTM's MapFileTileSource only to read its bounding box, and
        // closed again in finally.
        try {
            rs = new MapFileTileSource();
            rs.setMapFile(mapFile.getAbsolutePath());
            rs.open();
            if (rs.getMapInfo() != null) bbox = rs.getMapInfo().boundingBox;
        } catch (Exception e) {
            Log.w(TAG, "Failed to read bounding box for routing: " + e.getMessage());
        } finally {
            if (rs != null) {
                try { rs.close(); } catch (Exception ignored) {}
            }
        }
        if (bbox == null) {
            Log.w(TAG, "No bounding box available, skipping routing downloads");
            return;
        }

        // The tile list comes from the bounding box alone; tiles already on disk are not skipped
        // and are downloaded again.
        List<String> needed = OfflineMaps.tileNamesInBounds(bbox);
        Log.i("MapDownloadURL", "Routing for " + entry.getCountry() + ": " + needed.size()
                + " grid tile(s) after inventory filter " + needed
                + "  (base=" + OfflineMaps.getBaseUrl() + ")");
        if (needed.isEmpty()) {
            Log.d(TAG, "No routing grid files needed");
            return;
        }

        // Skip tiles already known to be absent on the server.
        int beforeFilter = needed.size();
        needed = filterKnownMissing(needed);
        if (needed.size() < beforeFilter) {
            Log.d(TAG, "Routing: skipped " + (beforeFilter - needed.size())
                    + " known-missing (ocean) tiles of " + beforeFilter);
        }
        if (needed.isEmpty()) {
            Log.d(TAG, "No routing grid files needed (all known-missing)");
            return;
        }

        File routingDir = OfflineMaps.getRoutingDir(getMapDirectory());
        Log.d(TAG, "Routing: " + needed.size() + " grid files needed for " + entry.getCountry());

        List<String> failed = new ArrayList<>();
        int downloaded = 0, skipped = 0, failedCount = 0, missingCount = 0;

        // downloaded counts tiles attempted, including failures and 404s. The final log subtracts
        // those, so 10 attempts with 2 failed and 1 missing log 7 downloaded.
        for (int i = 0; i < needed.size(); i++) {
            String filename = needed.get(i);

            // Wi-Fi only on mobile data: don't start a request. Persist the remaining
            // tiles so they can be fetched on Wi-Fi.
            if (WifiOnlyPrefs.isWifiOnlyBlocking(context)) {
                // The saved list holds the tiles already failed plus this tile and every one after
                // it, so a switch to mobile data mid-list loses none of them.
                failed.addAll(needed.subList(i, needed.size()));
                saveRoutingPending(failed);
                Log.i(TAG, "Routing: on mobile data with Wi-Fi only, "
                        + failed.size() + " tiles left pending for Wi-Fi");
                return;
            }
            // Polled before each tile; here only the tiles that already failed are saved.
            if (entry.isDownloading() || destroyed) {
                Log.d(TAG, "Routing downloads aborted");
                if (!failed.isEmpty()) {
                    saveRoutingPending(failed);
                    Log.d(TAG, "Routing: persisted " + failed.size()
                            + " failed tiles for retry (aborted)");
                }
                return;
            }

            File tileFile = new File(routingDir, filename);
            // Clear an orphaned temp from an interrupted prior session
            File orphanTemp = new File(tileFile.getAbsolutePath() + "_temp");
            // transferMap would otherwise resume from a stale `_temp` by Range, so each tile
            // starts clean.
            if (orphanTemp.exists() && !orphanTemp.delete()) {
                Log.w(TAG, "Routing: could not delete stale temp for " + filename);
            }
            downloaded++;
            // Progress stays at 99 during routing, and the status text carries the tile count.
            entry.setProgress(99);
            entry.setSourceUrl("Routing " + downloaded + "/" + needed.size() + " \u2014 " + filename);
            notifyProgress(entry);

            // downloadFile goes through transferMap with progress reporting off, so byte-level
            // status does not replace the Routing n/m text; the stop checks on the entry and on
            // destroy still apply.
            int result = downloadFile(entry, OfflineMaps.buildUrl(filename), tileFile, false);
            if (result == 0) {
                Log.d(TAG, "Routing: downloaded " + filename);
                // Each success rewrites the pending preference at once, one write per tile.
                removeRoutingPending(filename); // mark done
            } else if (result == 4) {
                // Aborted during the transfer — stop now.
                Log.d(TAG, "Routing: aborted during " + filename);
                // The tile cut off in the middle of its transfer is saved together with the
                // earlier failures.
                failed.add(filename);
                if (!failed.isEmpty()) {
                    saveRoutingPending(failed);
                    Log.d(TAG, "Routing: persisted " + failed.size()
                            + " failed tiles for retry (aborted in-flight)");
                }
                return;
            } else if (result == 5) {
                // 404 — the tile is not published, so it is not queued for retry but
                // remembered as missing.
                missingCount++;
                // Cached as missing, the tile is dropped by filterKnownMissing on later runs until
                // the cache expires.
                markTileMissing(filename);
                Log.d(TAG, "Routing: " + filename + " absent on server (404) \u2014 caching as missing");
                File orphan = new File(tileFile.getAbsolutePath() + "_temp");
                if (orphan.exists()) orphan.delete();
            } else {
                // Anything else, including 1, 2 and 6, is saved for a later retry and its partial
                // temp deleted, so the retry starts from zero.
                failedCount++;
                failed.add(filename);
                Log.w(TAG, "Routing: failed to download " + filename + " (result=" + result + ")");
                File orphan = new File(tileFile.getAbsolutePath() + "_temp");
                if (orphan.exists()) orphan.delete();
            }
        }

        // Queue whatever failed for persistent retry.
        if (!failed.isEmpty()) {
            saveRoutingPending(failed);
            Log.d(TAG, "Routing: persisted " + failed.size() + " failed tiles for retry");
        }

        Log.d(TAG, "Routing complete for " + entry.getCountry() + ": "
                + (downloaded - failedCount - missingCount) + " downloaded, "
                + skipped + " skipped, " + failedCount + " failed, "
                + missingCount + " missing (404)");
    }

    /** Drops tiles already known to be missing on the server. */
    public List<String> filterAvailableTiles(List<String> tileNames) {
        return filterKnownMissing(tileNames);
    }

    /** Removes the tiles cached as missing from a candidate list. */
    public final List<String> filterKnownMissing(List<String> tiles) {
        // Null or empty input is returned as is, and with no cached misses the same list object
        // comes back; otherwise a new list keeps the original order.
        if (tiles == null || tiles.isEmpty()) return tiles;
        Set<String> missing = loadMissingTiles();
        if (missing.isEmpty()) return tiles;
        List<String> result = new ArrayList<>(tiles.size());
        for (String tile : tiles) {
            if (!missing.contains(tile)) result.add(tile);
        }
        return result;
    }

    /** Tiles cached as missing on the server; the cache expires after 30 days. */
    public final synchronized Set<String> loadMissingTiles() {
        Context ctx = context;
        if (ctx == null) return new LinkedHashSet<>();
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = ctx.getSharedPreferences("routing_missing_tiles", 0);
        long stampedAt = prefs.getLong("stamped_at", 0L);
        // stamped_at is written only when the first tile is cached, so the whole list expires 30
        // days (2,592,000,000 ms) after that first entry, not tile by tile. The expiry removes
        // both keys, so the next markTileMissing stamps afresh.
        if (stampedAt > 0L && System.currentTimeMillis() - stampedAt > 2592000000L) {
            prefs.edit().remove("filenames").remove("stamped_at").apply();
            Log.d(TAG, "Routing known-missing cache expired \u2014 re-probing tiles");
            return new LinkedHashSet<>();
        }
        // Names are stored comma-joined; empty pieces from leading or doubled commas are dropped.
        String stored = prefs.getString("filenames", "");
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (!stored.isEmpty()) {
            for (String name : stored.split(",")) {
                if (!name.isEmpty()) result.add(name);
            }
        }
        return result;
    }

    /**
     * Read-modify-write of the comma list under this object's lock, so concurrent callers cannot
     * drop each other's entries.
     */
    public final synchronized void markTileMissing(String filename) {
        if (context == null || filename == null) return;
        Set<String> missing = loadMissingTiles();
        // A name already cached returns without writing.
        if (!missing.add(filename)) return;
        StringBuilder builder = new StringBuilder();
        for (String name : missing) {
            if (builder.length() > 0) builder.append(',');
            builder.append(name);
        }
        SharedPreferences prefs = context.getSharedPreferences("routing_missing_tiles", 0);
        SharedPreferences.Editor editor = prefs.edit().putString("filenames", builder.toString());
        // The stamp is kept from the first write, which fixes the 30-day expiry for the whole set.
        if (!prefs.contains("stamped_at")) {
            editor.putLong("stamped_at", System.currentTimeMillis());
        }
        // apply writes asynchronously, while the in-memory SharedPreferences already show the new
        // value to the next load.
        editor.apply();
    }

    /** Adds tiles to the persisted pending-routing list. */
    public final synchronized void saveRoutingPending(Collection<String> tiles) {
        if (context == null) return;
        // Merges with what is already stored: LinkedHashSet keeps the stored order first, drops
        // duplicates and appends new names, so stored a,b plus b,c becomes a,b,c.
        LinkedHashSet<String> merged = new LinkedHashSet<>(loadRoutingPending());
        merged.addAll(tiles);
        StringBuilder builder = new StringBuilder();
        for (String name : merged) {
            if (builder.length() > 0) builder.append(',');
            builder.append(name);
        }
        context.getSharedPreferences("routing_pending_queue", 0).edit()
                .putString("filenames", builder.toString()).apply();
        // The in-memory copy is replaced to match the stored list.
        pendingRoutingTiles = new ArrayList<>(merged);
    }

    /**
     * Reads the stored list from preferences on every call. An empty result is the immutable
     * Collections.emptyList, so callers copy it before changing it.
     */
    public final synchronized List<String> loadRoutingPending() {
        Context ctx = context;
        if (ctx == null) return Collections.emptyList();
        String stored = ctx.getSharedPreferences("routing_pending_queue", 0).getString("filenames", "");
        if (stored.isEmpty()) return Collections.emptyList();
        List<String> result = new ArrayList<>();
        for (String name : stored.split(",")) {
            if (!name.isEmpty()) result.add(name);
        }
        return result;
    }

    /** Removes one tile from the persisted pending-routing list. */
    public final synchronized void removeRoutingPending(String filename) {
        if (context == null || filename == null) return;
        LinkedHashSet<String> pending = new LinkedHashSet<>(loadRoutingPending());
        // A name not in the list returns without a write.
        if (!pending.remove(filename)) return;
        StringBuilder builder = new StringBuilder();
        for (String name : pending) {
            if (builder.length() > 0) builder.append(',');
            builder.append(name);
        }
        context.getSharedPreferences("routing_pending_queue", 0).edit()
                .putString("filenames", builder.toString()).apply();
        pendingRoutingTiles = new ArrayList<>(pending);
    }

    /** Removes a tile from the in-memory pending list; {@link #persistPending} writes it out. */
    public final synchronized void removePendingTile(String filename) {
        if (filename == null) return;
        List<String> pending = pendingRoutingTiles;
        // Copy then replace: the field may hold the immutable empty list, and readers such as
        // getPendingRoutingTiles read it without the lock.
        if (pending != null && pending.contains(filename)) {
            List<String> updated = new ArrayList<>(pending);
            updated.remove(filename);
            pendingRoutingTiles = updated;
        }
    }

    /** Writes the in-memory pending list to preferences. */
    public final synchronized void persistPending() {
        if (context == null) return;
        List<String> pending = pendingRoutingTiles;
        // Before the start-up load the field is null and nothing is written; an empty list writes
        // an empty string, which loads back as no tiles.
        if (pending == null) return;
        StringBuilder builder = new StringBuilder();
        for (String name : pending) {
            if (builder.length() > 0) builder.append(',');
            builder.append(name);
        }
        context.getSharedPreferences("routing_pending_queue", 0).edit()
                .putString("filenames", builder.toString()).apply();
    }

    public List<String> getPendingRoutingTiles() {
        List<String> pending = pendingRoutingTiles;
        // Callers get their own copy, so changes to it never reach the manager's list.
        if (pending != null) return new ArrayList<>(pending);
        return Collections.emptyList();
    }

    /**
     * Move a fully-downloaded temp into its destination, keeping the old file until the
     * move succeeds. Returns false when the move failed.
     */
    public final boolean swapInFile(File tempFile, File destFile) {
        // Returns replaceFile's result; the caller decides whether a failure fails the entry, as
        // in processQueue, or the transfer, where transferMap returns 2.
        if (MapFileUtils.replaceFile(tempFile, destFile)) return true;
        Log.e(TAG, "Failed to move temp file into place, old copy kept: " + destFile.getName());
        return false;
    }

    // ── File checks ──

    /** Whether the file on disk has the catalog's size and, for databases, is not damaged. */
    public final boolean isFileIntact(File file, MapCatalogEntry.MapFileInfo remote) {
        // Needs a positive catalog size and an exact byte match: a catalog size of 10,000,000
        // against a 9,999,999-byte file fails, and an unknown size always fails.
        if (remote != null && remote.size > 0L && file.exists() && file.length() == remote.size) {
            // Database names also need a header that checkHeader accepts; a null result means no
            // problem was found.
            if (SqliteHeaderChecker.isDatabaseFileName(file.getName())) {
                String problem = SqliteHeaderChecker.checkHeader(file);
                if (problem != null) {
                    Log.w(TAG, "Installed " + file.getName() + " is damaged (" + problem
                            + ") \u2014 fetching it again");
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /** A companion is valid when the installed checksum equals the catalog's and the
     *  file is intact. */
    public final boolean isCompanionValid(File file, MapCatalogEntry.MapFileInfo remote, String installedChecksum) {
        // Both checksums must be present and equal ignoring case, and then the file must be
        // intact; a missing checksum on either side always gives false.
        if (installedChecksum != null && !installedChecksum.isEmpty() && remote != null) {
            String checksum = remote.checksum;
            if (checksum != null && !checksum.isEmpty()) {
                if (!installedChecksum.equalsIgnoreCase(remote.checksum)) return false;
                return isFileIntact(file, remote);
            }
        }
        return false;
    }

    public final boolean isAlreadyComplete(boolean complete, boolean isUpdate, File file,
                                           MapCatalogEntry.MapFileInfo remote) {
        // && binds tighter than ||. For an update only the checksum result counts, so a file of
        // the right size with a stale checksum is refetched; for a first download a file of
        // catalog size with a good header also counts.
        return complete || !isUpdate && isFileIntact(file, remote);
    }

    /** Whether the map's file exists, also under its name without the path prefix.
     *  A map without a file name counts as present. */
    public final boolean isMapFilePresent(File dir, OfflineMap map) {
        String name = map.getFileName();
        // Rows without a file name are treated as present, so disableUnloadableMaps and
        // markMissingFiles never flag them.
        if (name == null || name.isEmpty()) return true;
        if (new File(dir, name).exists()) return true;
        // Second try: the same name with the path prefix stripped, for files stored without that
        // prefix.
        String prefix = MapFileNaming.pathPrefix(map.getPath());
        if (!prefix.isEmpty() && name.startsWith(prefix)) {
            String stripped = name.substring(prefix.length());
            if (!stripped.isEmpty() && new File(dir, stripped).exists()) return true;
        }
        return false;
    }

    /** Whether a sidecar is usable, also under its name without the path prefix.
     *  An empty name counts as present. */
    public final boolean isSidecarPresent(File dir, String name, String path) {
        if (name == null || name.isEmpty()) return true;
        // Unlike isMapFilePresent, existence is not enough for database names: the file must also
        // be valid SQLite.
        if (isUsableFile(new File(dir, name))) return true;
        String prefix = MapFileNaming.pathPrefix(path);
        if (!prefix.isEmpty() && name.startsWith(prefix)) {
            String stripped = name.substring(prefix.length());
            if (!stripped.isEmpty() && isUsableFile(new File(dir, stripped))) return true;
        }
        return false;
    }

    /** Whether a sidecar exists but is not a usable database. */
    public final boolean isSidecarDamaged(File dir, String name, String path) {
        if (name == null || name.isEmpty()) return false;
        File file = new File(dir, name);
        // When the full name is absent the stripped name is tried. A sidecar absent under both
        // names counts as missing, not damaged, and gives false.
        if (!file.exists()) {
            String prefix = MapFileNaming.pathPrefix(path);
            if (prefix.isEmpty() || !name.startsWith(prefix)) return false;
            String stripped = name.substring(prefix.length());
            if (stripped.isEmpty()) return false;
            file = new File(dir, stripped);
            if (!file.exists()) return false;
        }
        // checkHeader runs on any existing file whatever its name; a non-null problem string means
        // damaged.
        String problem = SqliteHeaderChecker.checkHeader(file);
        if (problem != null) {
            Log.w(TAG, "Sidecar damaged: " + file.getName() + " (" + problem + ")");
        }
        return problem != null;
    }

    // ── Free space ──

    public long getFreeSpace(File dir) {
        try {
            StatFs stat = new StatFs(dir.getAbsolutePath());
            // Bytes available to the app: the available block count times the block size.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            Log.e(TAG, "Failed to check free space: " + e.getMessage());
            return 0;
        }
    }

    /** Free space as a string. Callers get the last measured value; a missing or
     *  stale one triggers {@link #refreshFreeSpace}. */
    public String getFreeSpaceText() {
        // Returns at once without blocking. The first call gives an empty string, and a value
        // older than 10 s is still returned while a background refresh runs; 12 s after the last
        // measurement, the old text comes back and a refresh starts.
        String cached = freeSpaceText;
        if (cached == null ||
                SystemClock.elapsedRealtime() - freeSpaceTimestamp > 10_000)
            refreshFreeSpace(null);
        return cached != null ? cached : "";
    }

    public void requestFreeSpace(final FreeSpaceCallback callback) {
        refreshFreeSpace(callback);
    }

    /** Forces the next {@link #getFreeSpaceText} to refresh. */
    public void invalidateFreeSpace() {
        freeSpaceTimestamp = 0L;
    }

    /** Measure free space on the free-space executor (never the caller's thread) to
     *  maintain {@code freeSpaceText} / {@code freeSpaceTimestamp}. Background refreshes
     *  without a callback are skipped while one is in flight. */
    public final void refreshFreeSpace(final FreeSpaceCallback callback) {
        // Background refreshes claim freeSpaceRefreshing with compareAndSet and are dropped while
        // one is running; a call with a callback skips the claim and always queues its own
        // measurement.
        if (destroyed || (callback == null
                && !freeSpaceRefreshing.compareAndSet(false, true))) return;
        try {
            getFreeSpaceExecutor().execute(() -> {
                String measured = null;
                try {
                    measured = measureFreeSpace();
                } catch (Exception e) {
                    Log.w(TAG, "Free-space refresh failed: " + e.getMessage());
                } finally {
                    // Released in finally, so a failed measurement does not block later background
                    // refreshes.
                    if (callback == null) freeSpaceRefreshing.set(false);
                }
                if (callback == null) return;
                // A failed measurement reaches the callback as an empty string.
                final String result = measured == null ? "" : measured;
                mainHandler.post(() -> {
                    if (!destroyed) callback.onFreeSpace(result);
                });
            });
        } catch (Exception e) {
            // executor shut down
            if (callback == null) freeSpaceRefreshing.set(false);
        }
    }

    /** Created on first use and kept afterwards. */
    public final ExecutorService getFreeSpaceExecutor() {
        // Double-checked creation: the volatile field is read without the lock, and only a caller
        // that still finds it null under the lock creates the executor.
        ExecutorService executor = freeSpaceExecutor;
        if (executor == null) {
            synchronized (this) {
                executor = freeSpaceExecutor;
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor(r -> new Thread(() -> {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        r.run();
                    }, "MapFreeSpace"));
                    freeSpaceExecutor = executor;
                }
            }
        }
        return executor;
    }

    /** StatFs plus formatting; stores the result and its time. */
    public String measureFreeSpace() {
        // Runs on the caller's thread; finishDownload and cleanupStaleTemp call it directly on the
        // download thread.
        String text = freeSpaceText = OfflineMap.formatSize(getFreeSpace(getMapDirectory()));
        freeSpaceTimestamp = SystemClock.elapsedRealtime();
        return text;
    }

    // ── Download helpers ──

    public final int downloadFile(MapCatalogEntry entry, String url, File destFile, boolean reportProgress) {
        return downloadFileWithTag(entry, url, destFile, reportProgress, null);
    }

    public final int downloadFileWithTag(MapCatalogEntry entry, String url, File destFile,
                                         boolean reportProgress, String expectedChecksum) {
        // Starts at redirect depth 0 with deferSwap false, so a verified file is swapped into
        // place before this returns.
        return downloadWithRedirects(entry, url, destFile, reportProgress, expectedChecksum, 0, false);
    }

    /** Download with up to 3 attempts and a pause between them. */
    public final int downloadWithRetries(MapCatalogEntry entry, String url, File destFile,
                                         String expectedChecksum, String label) {
        int result = 2;
        for (int attempt = 1; attempt <= 3; attempt++) {
            result = downloadFileWithTag(entry, url, destFile, true, expectedChecksum);
            if (result == 0) {
                if (attempt > 1) {
                    Log.i(TAG, label + " recovered on attempt " + attempt + " for "
                            + entry.getCountry());
                }
                return 0;
            }
            // 404, abort, no space and Wi-Fi-only parking are final — retrying won't help.
            if (result == 5 || result == 4 || result == 3 || result == 6) return result;
            // Only 1 and 2 reach this point and get retried. The stop flag is checked before and
            // after the pause, so a cancel during the wait ends the loop with 4.
            if (attempt < 3) {
                if (entry.isDownloading()) return 4;
                // After attempt 1, index 0 gives a 2000 ms pause; after attempt 2, index 1 gives
                // 5000 ms; attempt 3 never sleeps.
                long delay = RETRY_DELAYS_MS[Math.min(attempt - 1, RETRY_DELAYS_MS.length - 1)];
                Log.w(TAG, label + " failed for " + entry.getCountry()
                        + " (result=" + result + "), resuming in " + delay + "ms \u2014 attempt "
                        + (attempt + 1) + " of 3");
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ignored) {
                    // destroy's shutdownNow interrupts this thread; the interrupt flag is restored
                    // and the download ends as aborted.
                    Thread.currentThread().interrupt();
                    return 4;
                }
                if (entry.isDownloading()) return 4;
            }
        }
        Log.e(TAG, label + " STILL failing after 3 attempts for " + entry.getCountry()
                + " \u2014 the map will be marked as needing repair");
        // Returns the last failure, 1 or 2. An incomplete file from that attempt stays on disk,
        // while a checksum or header failure has already deleted it.
        return result;
    }

    /** Runs one transfer and finishes its speed sample with the result. */
    public final int downloadWithRedirects(MapCatalogEntry entry, String urlStr, File destFile,
                                           boolean reportProgress, String expectedChecksum,
                                           int redirectCount, boolean deferSwap) {
        // transferMap creates its speed sample only after a 200 or 206 answer, so the one-element
        // array carries the sample back; a redirect or error before that leaves it null and
        // nothing is finished.
        DownloadSpeedReporter.DownloadSample[] sampleRef = new DownloadSpeedReporter.DownloadSample[1];
        int result = transferMap(entry, urlStr, destFile, reportProgress, expectedChecksum,
                redirectCount, deferSwap, sampleRef);
        DownloadSpeedReporter.DownloadSample mapSample = sampleRef[0];
        // Every redirect hop runs its own call of this method, so each hop that received a body
        // finishes its own sample.
        if (mapSample != null) mapSample.finish(result);
        return result;
    }

    /**
     * Download into {@code destFile} via its `_temp`, resuming by Range and following up
     * to 5 redirects. Returns 0 on success, 1=connection error, 2=file/verification error,
     * 4=aborted, 5=not found (404), 6=parked for Wi-Fi.
     */
    public final int transferMap(MapCatalogEntry entry, String url, File destFile,
                                 boolean reportProgress, String expectedChecksum,
                                 int redirectCount, boolean deferSwap,
                                 DownloadSpeedReporter.DownloadSample[] sampleRef) {
        Log.i("MapDownloadURL", (redirectCount > 0 ? "[redirect] " : "") + url + "  ->  "
                + destFile.getName());
        // Every attempt uses the same `_temp` name, which is what lets a later call resume from
        // it.
        File tempFile = new File(destFile.getAbsolutePath() + "_temp");
        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            // The token from MapUrlTokens is appended on every hop, redirect targets included.
            URL target = new URL(MapUrlTokens.appendToken(url));
            long downloaded;
            if (tempFile.exists()) {
                downloaded = tempFile.length();
                Log.d(TAG, "Resuming from " + downloaded + " bytes: " + tempFile.getName());
            } else {
                downloaded = 0L;
            }
            connection = (HttpURLConnection) target.openConnection();
            IntegrityChecker.addIntegrityHeaders(connection);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            // The connection follows ordinary redirects by itself; the 3xx codes handled below are
            // the ones it hands back, such as a switch between http and https.
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "DMDPlayGround/1.0");
            // A temp of 50,000,000 bytes sends Range bytes=50000000- and expects a 206 in reply.
            if (downloaded > 0L) {
                connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
            }
            connection.connect();
            int responseCode = connection.getResponseCode();
            // 200 means the server sent the whole body, so any partial temp is discarded and
            // counting starts again at 0.
            if (responseCode == 200) {
                // Full body: start over
                if (tempFile.exists()) tempFile.delete();
                downloaded = 0L;
            } else if (responseCode != 206) {
                if (responseCode == 302 || responseCode == 301
                        || responseCode == 307 || responseCode == 308) {
                    String location = connection.getHeaderField("Location");
                    // A 3xx answer without a Location header is treated as a connection error.
                    if (location == null) return 1;
                    // Up to five redirects are followed; another redirect answer at depth 5
                    // returns 1.
                    if (redirectCount >= 5) {
                        Log.e(TAG, "Too many redirects (" + redirectCount + ") for " + url);
                        return 1;
                    }
                    connection.disconnect();
                    // The recursion goes through downloadWithRedirects, so the hop gets and
                    // finishes its own speed sample; the finally below still closes this
                    // connection.
                    return downloadWithRedirects(entry, location, destFile, reportProgress,
                            expectedChecksum, redirectCount + 1, deferSwap);
                }
                if (responseCode == 404) {
                    Log.w(TAG, "File not found (404): " + url);
                    return 5;
                }
                // 416 means the requested start lies outside the resource. The temp is deleted and
                // the same URL is retried from zero at the same redirect depth.
                if (responseCode == 416) {
                    Log.w(TAG, "Range not satisfiable \u2014 discarding stale temp and restarting: " + url);
                    if (tempFile.exists()) tempFile.delete();
                    connection.disconnect();
                    return downloadWithRedirects(entry, url, destFile, reportProgress,
                            expectedChecksum, redirectCount, deferSwap);
                }
                Log.e(TAG, "HTTP error " + responseCode + " for " + url);
                // 403 clears the stored URL token before returning 1.
                if (responseCode == 403) MapUrlTokens.clearToken();
                return 1;
            }

            // total is the whole file, the remaining length plus what the temp already holds: 150
            // MB sent after 50 MB on disk gives 200 MB. Without a length header the sum stays
            // below the bytes held, so the completeness check cannot fail and the percent shows 0
            // or 99.
            long contentLength = connection.getContentLengthLong();
            long total = (contentLength < 0L ? connection.getContentLength() : contentLength) + downloaded;
            sampleRef[0] = DownloadSpeedReporter.createSample(connection, "map", downloaded, responseCode);
            input = connection.getInputStream();
            // Appends only when resuming; a 200 reset downloaded to 0, so the stream truncates the
            // temp.
            output = new FileOutputStream(tempFile, downloaded > 0L);

            byte[] buffer = new byte[8192];
            long lastWifiCheck = System.currentTimeMillis();
            long lastReportBytes = downloaded;
            long lastReportTime = lastWifiCheck;
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The stop checks run for every 8 KB read, so a cancel or destroy takes effect
                // within one buffer of arriving data.
                if (destroyed) return 4;
                if (entry.isDownloading()) return 4;
                long now = System.currentTimeMillis();
                // Every 2 s: park the download if Wi-Fi only now blocks mobile data
                if (now - lastWifiCheck >= 2000L) {
                    // Returning 6 leaves the partial temp in place, so the pass after Wi-Fi
                    // returns continues by Range; lastWifiCheck only advances when the check
                    // passes.
                    if (WifiOnlyPrefs.isWifiOnlyBlocking(context)) {
                        Log.i(TAG, "Wi-Fi only: on mobile data, parking " + destFile.getName());
                        return 6;
                    }
                    lastWifiCheck = now;
                }
                output.write(buffer, 0, read);
                downloaded += read;
                DownloadSpeedReporter.DownloadSample sample = sampleRef[0];
                if (sample != null) sample.addBytes(read, now);
                if (reportProgress) {
                    long reportTime = System.currentTimeMillis();
                    long elapsed = reportTime - lastReportTime;
                    // Progress is reported at most once per 2 s. For example, 4 MB in 2 s gives
                    // 4194304 / 1048576 / 2 = 2.0 MB/s, and 150 MB of 200 MB gives 75%, capped at
                    // 99 so that only finishDownload shows 100.
                    if (elapsed >= 2000L) {
                        long bytes = downloaded - lastReportBytes;
                        double seconds = elapsed / 1000.0;
                        double speed = 0.0;
                        if (seconds > 0.0) speed = bytes / 1.048576E06 / seconds;
                        int percent = Math.min(total > 0L ? (int) (100L * downloaded / total) : 0, 99);
                        String speedText = String.format("%.1f MB/s", speed);
                        String status = percent + "% \u2014 " + OfflineMap.formatSize(downloaded)
                                + " / " + OfflineMap.formatSize(total) + " @ " + speedText;
                        entry.setProgress(percent);
                        entry.setSourceUrl(status);
                        notifyProgress(entry);
                        lastReportBytes = downloaded;
                        lastReportTime = reportTime;
                    }
                }
            }
            output.flush();
            output.close();

            // Verify the temp file before installing it
            long fileLength = tempFile.length();
            // The temp is accepted only once it reaches the expected total, so with a total of
            // 200 MB anything short of 200 MB fails. A shorter file returns 2 but stays on disk,
            // and the next attempt resumes from it by Range.
            if (total > 0L && fileLength < total) {
                Log.e(TAG, "Incomplete download: " + fileLength + " / " + total);
                return 2;
            }
            // The checksum is only checked when one is given; routing tiles fetched through
            // downloadFile pass null and are checked by size alone.
            if (expectedChecksum != null && !expectedChecksum.isEmpty()) {
                String actual = computeMd5(tempFile);
                // An unreadable file keeps its temp. A mismatch deletes it, so the next attempt
                // downloads from zero rather than resuming bad bytes.
                if (actual == null) {
                    Log.e(TAG, "Checksum unreadable for " + destFile.getName()
                            + " \u2014 not installing it");
                    return 2;
                }
                if (!actual.equalsIgnoreCase(expectedChecksum)) {
                    Log.e(TAG, "Checksum mismatch for " + destFile.getName() + ": expected="
                            + expectedChecksum + " actual=" + actual);
                    tempFile.delete();
                    return 2;
                }
                Log.d(TAG, "Checksum verified: " + destFile.getName());
            }
            // Database files also need a good SQLite header; a bad one is deleted, as after a
            // checksum mismatch.
            if (SqliteHeaderChecker.isDatabaseFileName(destFile.getName())) {
                String problem = SqliteHeaderChecker.checkHeader(tempFile);
                if (problem != null) {
                    Log.e(TAG, "Downloaded " + destFile.getName()
                            + " is not a usable SQLite database (" + problem
                            + ") \u2014 not installing it");
                    tempFile.delete();
                    return 2;
                }
            }
            // With deferSwap the caller does the swap, and the file stays as the `_temp` beside
            // its destination.
            if (deferSwap) {
                Log.d(TAG, "Download verified, swap deferred: " + destFile.getName()
                        + " (" + OfflineMap.formatSize(fileLength) + ")");
                return 0;
            }
            if (!swapInFile(tempFile, destFile)) return 2;
            Log.d(TAG, "File downloaded: " + destFile.getName()
                    + " (" + OfflineMap.formatSize(fileLength) + ")");
            return 0;
        } catch (UnknownHostException | SocketException | SSLException e) {
            // Network-level failures map to 1, which callers turn into a queue pause or a retry;
            // the temp is kept for resuming.
            Log.e(TAG, "Connection error: " + e.getMessage());
            DownloadSpeedReporter.DownloadSample sample = sampleRef[0];
            if (sample != null) sample.recordError(e);
            return 1;
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "Timeout: " + e.getMessage());
            DownloadSpeedReporter.DownloadSample sample = sampleRef[0];
            if (sample != null) sample.recordError(e);
            return 1;
        } catch (Exception e) {
            // Any other exception, such as a failed write, maps to 2.
            Log.e(TAG, "Download exception: " + e.getMessage(), e);
            DownloadSpeedReporter.DownloadSample sample = sampleRef[0];
            if (sample != null) sample.recordError(e);
            return 2;
        } finally {
            // The streams and the connection are closed on every path, including the early returns
            // from inside the read loop.
            if (input != null) {
                try { input.close(); } catch (Exception ignored) {}
            }
            if (output != null) {
                try { output.close(); } catch (Exception ignored) {}
            }
            if (connection != null) {
                try { connection.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    /** Downloads one routing tile and finishes its speed sample with the result. */
    public final int downloadRoutingFile(String url, File destFile) {
        // Same sample hand-off as in downloadWithRedirects, for the on-demand routing path.
        DownloadSpeedReporter.DownloadSample[] sampleRef = new DownloadSpeedReporter.DownloadSample[1];
        int result = transferRoutingFile(url, destFile, sampleRef);
        DownloadSpeedReporter.DownloadSample sample = sampleRef[0];
        if (sample != null) sample.finish(result);
        return result;
    }

    /** Routing tile transfer: 0 on success, 2=error, 4=aborted, 5=not found (404). */
    public final int transferRoutingFile(String url, File destFile,
                                         DownloadSpeedReporter.DownloadSample[] sampleRef) {
        Log.i("MapDownloadURL", url + "  ->  " + destFile.getName());
        File tempFile = new File(destFile.getAbsolutePath() + "_temp");
        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;
        try {
            // A temp that survived from an earlier run is resumed by Range; runOnDemandRouting
            // deletes temps after failures.
            long existing = tempFile.exists() ? tempFile.length() : 0L;
            connection = (HttpURLConnection) new URL(MapUrlTokens.appendToken(url)).openConnection();
            IntegrityChecker.addIntegrityHeaders(connection);
            // HTTPS connections get the default SSLContext's socket factory set explicitly.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection)
                        .setSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (existing > 0L) {
                connection.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            connection.connect();
            int responseCode = connection.getResponseCode();
            // Unlike transferMap there is no manual redirect or 416 handling; any code other than
            // 200, 206 or 404 returns 2.
            if (responseCode == 404) {
                Log.w(TAG, "Routing file not found on server: " + url);
                return 5;
            }
            if (responseCode != 200 && responseCode != 206) {
                if (responseCode == 403) MapUrlTokens.clearToken();
                return 2;
            }
            // A 200 overwrites the temp, and a 206 appends to it.
            boolean append = responseCode == 206;
            sampleRef[0] = DownloadSpeedReporter.createSample(connection, "routing", append ? existing : 0L, responseCode);
            input = connection.getInputStream();
            output = new FileOutputStream(tempFile, append);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Stops on onDemandAborted or destroy, not on any entry flag.
                if (onDemandAborted || destroyed) return 4;
                output.write(buffer, 0, read);
                DownloadSpeedReporter.DownloadSample sample = sampleRef[0];
                if (sample != null) sample.addBytes(read, System.currentTimeMillis());
            }
            output.flush();
            output.close();
            // Setting the stream to null keeps finally from closing it a second time.
            output = null;
            // No size, checksum or header check is made here; a failed rename returns 2 and leaves
            // the temp in place.
            return tempFile.renameTo(destFile) ? 0 : 2;
        } catch (Exception e) {
            Log.e(TAG, "Routing download error: " + e.getMessage());
            DownloadSpeedReporter.DownloadSample sample = sampleRef[0];
            if (sample != null) sample.recordError(e);
            return 2;
        } finally {
            if (input != null) {
                try { input.close(); } catch (Exception ignored) {}
            }
            if (output != null) {
                try { output.close(); } catch (Exception ignored) {}
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** MD5 of a file as lowercase hex, or null when it cannot be read. */
    public final String computeMd5(File file) {
        try {
            // Reads in 8 KB chunks until read returns -1.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try (FileInputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two lowercase hex digits per byte turn the 16-byte digest into 32 characters;
                // callers compare them ignoring case.
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (Exception e) {
            Log.e(TAG, "MD5 computation failed: " + e.getMessage());
            return null;
        }
    }

    /** Deletes the entry's temp files and any routing temp files. */
    public final void cleanupTempFiles(MapCatalogEntry entry) {
        File mapDir = getMapDirectory();
        if (!mapDir.exists()) return;
        // The four temp names match what transferMap creates for the map and its three companions.
        String[] names = {entry.getBaseName() + "_temp", entry.poiName() + "_temp",
                entry.geocodeName() + "_temp", entry.speedCamerasName() + "_temp"};
        for (String name : names) {
            File temp = new File(mapDir, name);
            if (temp.exists()) {
                temp.delete();
                Log.d(TAG, "Deleted temp file: ".concat(name));
            }
        }
        // Every `_temp` in the Routing folder is deleted, not only those belonging to this entry's
        // tiles.
        File routingDir = new File(mapDir, "Routing");
        if (routingDir.exists() && routingDir.isDirectory()) {
            File[] files = routingDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith("_temp")) {
                        file.delete();
                        Log.d(TAG, "Deleted routing temp file: " + file.getName());
                    }
                }
            }
        }
    }

    /** Deletes old partial downloads when nothing is queued or flagged. */
    public final void cleanupStaleTemp(File mapDir) {
        if (!MapStorageLocator.isUsableDir(mapDir)) return;
        synchronized (this) {
            // Skipped while anything is queued or running, so a file an active pass may resume
            // from is not deleted.
            if (queueRunning || currentDownload != null || !queue.isEmpty()) return;
        }
        // Flagged maps can still be resumed through resumeInterrupted, so their presence also
        // skips the cleanup.
        if (store.getFlaggedMaps().isEmpty()) {
            // Deletes temps older than 24 hours relative to now and returns the bytes removed;
            // 52,428,800 bytes logs as 50 MB.
            long deleted = MapFileUtils.deleteStaleTempFiles(mapDir, ABANDONED_AGE_MS,
                    System.currentTimeMillis());
            if (deleted > 0L) {
                Log.i(TAG, "Deleted abandoned partial downloads: " + deleted / 1048576L + " MB");
                try { measureFreeSpace(); } catch (Exception ignored) {}
            }
        }
    }

    public final void scheduleQueueProcessing(long delayMs) {
        // Returns without scheduling once destroyed or after the queue stopped, so a pause or an
        // empty queue is not overridden by a late reschedule.
        if (destroyed) return;
        if (!queueRunning) return;
        scheduler.schedule(this::processQueue, delayMs, TimeUnit.MILLISECONDS);
    }

    public boolean hasActiveDownload() {
        // Reads the queue without the lock, and stays true while an aborted in-flight entry waits
        // for its loop to exit.
        return currentDownload != null || !queue.isEmpty();
    }

    public int getQueueSize() { return queue.size(); }

    public File getMapDirectory() {
        // Looked up on every call, so a change of storage root takes effect on the next use.
        return MapStorageLocator.getRoot(context);
    }

    public File getRoutingDirectory() {
        return OfflineMaps.getRoutingDir(getMapDirectory());
    }

    /**
     * Retries the persisted pending-routing tiles. Does nothing while Wi-Fi only
     * blocks mobile data.
     */
    public void retryPendingRouting(final RoutingCallback callback) {
        // Runs as a scheduler task queued behind any running download; runOnDemandRouting then
        // submits the actual work as a further task.
        scheduler.execute(() -> {
            // In this case the callback is not called at all.
            if (WifiOnlyPrefs.isWifiOnlyBlocking(context)) {
                Log.i(TAG, "Pending routing retry: on mobile data with Wi-Fi only, waiting");
                return;
            }
            // The stored list can hold tiles left by map downloads as well as by earlier on-demand
            // runs.
            List<String> tiles = loadRoutingPending();
            if (tiles.isEmpty()) {
                if (callback != null) mainHandler.post(() -> callback.onRoutingDone(0, 0));
                return;
            }
            Log.d(TAG, "Retrying " + tiles.size() + " pending routing downloads");
            runOnDemandRouting(tiles, callback);
        });
    }

    /**
     * Download a list of routing tile files on demand. Already-existing files are
     * skipped but still reported through {@code onRoutingTile} on the main thread.
     * Tiles stay in the pending list until downloaded; a 404 drops the tile and
     * caches it as missing.
     */
    public void runOnDemandRouting(final List<String> filenames,
                                   final RoutingCallback callback) {
        if (filenames == null || filenames.isEmpty()) {
            if (callback != null) mainHandler.post(() -> callback.onRoutingDone(0, 0));
            return;
        }

        // Drop known-missing tiles before persisting them.
        final List<String> tiles = filterKnownMissing(filenames);
        if (tiles.isEmpty()) {
            if (callback != null) mainHandler.post(() -> callback.onRoutingDone(0, 0));
            return;
        }
        // Persist immediately so a process kill mid-loop doesn't lose the list.
        saveRoutingPending(tiles);
        // Reset before the worker is submitted, so a stop request from an earlier run does not end
        // this one at once.
        onDemandAborted = false;

        // The loop runs on the download thread, after any task already queued there, such as a
        // running map download.
        scheduler.submit(() -> {
            File dir = getRoutingDirectory();

            int total = tiles.size();
            int downloaded = 0;
            int failed     = 0;

            for (int i = 0; i < total; i++) {
                if (onDemandAborted || destroyed) {
                    Log.d(TAG, "On-demand routing download aborted");
                    break;
                }
                String filename = tiles.get(i);
                File f = new File(dir, filename);
                // A non-empty file counts as done without a request; a zero-length file is
                // downloaded again.
                if (f.exists() && f.length() > 0) {
                    downloaded++;  // an existing tile counts as done
                    final int idx = i + 1;
                    if (callback != null) {
                        mainHandler.post(() -> callback.onRoutingTile(idx, total, filename));
                    }
                    // We already have it; nothing to keep in pending.
                    removePendingTile(filename);
                    continue;
                }

                final int idx = i + 1;
                if (callback != null) {
                    mainHandler.post(() -> callback.onRoutingTile(idx, total, filename));
                }

                // With three tiles where the second is on disk, the callbacks report 1/3, 2/3 and
                // 3/3, and the second adds to downloaded without a request.
                int result = downloadRoutingFile(
                        OfflineMaps.buildUrl(filename), f);
                if (result == 0) {
                    downloaded++;
                    Log.d(TAG, "On-demand routing: downloaded " + filename);
                    // Removal is in memory only, and persistPending rewrites the stored list once
                    // after the loop. A process kill mid-loop therefore leaves every tile stored,
                    // and the fetched ones are skipped as existing on the next run.
                    removePendingTile(filename);
                } else if (result == 5) {
                    // 404 is permanent: drop it from pending and cache it as missing.
                    Log.w(TAG, "On-demand routing: 404 (permanent) " + filename
                            + " \u2014 dropping from queue + caching as missing");
                    removePendingTile(filename);
                    markTileMissing(filename);
                    File orphan = new File(f.getAbsolutePath() + "_temp");
                    if (orphan.exists()) orphan.delete();
                } else {
                    // Failed tiles stay in the in-memory list, so persistPending writes them back
                    // as still pending.
                    failed++;
                    Log.w(TAG, "On-demand routing: failed " + filename
                            + " (result=" + result + ")");
                    // The tile stays pending; its partial temp is discarded.
                    File orphan = new File(f.getAbsolutePath() + "_temp");
                    if (orphan.exists()) orphan.delete();
                }
            }
            // Flush whatever is still listed so the pending file matches reality.
            persistPending();

            if (callback != null) {
                // Copied into effectively final locals for the posted lambda.
                final int d = downloaded; final int fl = failed;
                mainHandler.post(() -> callback.onRoutingDone(d, fl));
            }
        });
    }

    // ── Start-up reconciliation and flags ──

    /** Restores interrupted swaps, relocates files, reconciles Classic rows and adopts
     *  unlisted Classic maps, then deletes stale partial downloads. */
    public void reconcileOnStart() {
        if (context == null || store == null) return;
        try {
            File dir = getMapDirectory();
            // Interrupted swaps are undone first, so the later steps see the restored files.
            int restored = MapFileUtils.restoreOldFiles(dir);
            if (restored > 0) {
                Log.w(TAG, "Restored " + restored + " file(s) from an interrupted swap");
            }
            List<OfflineMap> maps = store.getMaps();
            int relocated = 0;
            // Files are moved before the Classic row pass, which then judges file presence on the
            // relocated layout.
            for (OfflineMap map : maps) {
                relocated += MapFileUtils.renameVariants(dir, map, MapFileUtils.collectFileNames(maps, map));
            }
            if (relocated > 0) {
                Log.d(TAG, "Path-namespace reconcile: " + relocated + " file(s) relocated");
            }
            // adoptUnlistedClassicMaps reads the store again, so it sees the rows this pass
            // removed.
            reconcileClassicRows(dir, maps);
            adoptUnlistedClassicMaps(dir);
        } catch (Exception e) {
            Log.e(TAG, "Path-namespace reconcile failed (will retry next launch): " + e.getMessage(), e);
        }
        // Stale-temp cleanup has its own try block, so a failed reconcile does not prevent it.
        try {
            cleanupStaleTemp(getMapDirectory());
        } catch (Exception e) {
            Log.w(TAG, "Stale temp cleanup failed: " + e.getMessage());
        }
    }

    /** Classic rows without a file: drop the row when exactly one other row is the same
     *  installed map, or give the file back when no other row matches. */
    public final void reconcileClassicRows(File dir, List<OfflineMap> maps) {
        for (OfflineMap map : maps) {
            // Only standalone rows that are not downloading and whose file is absent are
            // considered.
            if (!MapFileUtils.isStandalone(map) || map.isDownloading() || isMapFilePresent(dir, map)) continue;
            OfflineMap match = null;
            int matches = 0;
            // Counts the other rows with a non-empty path that isSameMap reports as the same map.
            for (OfflineMap other : maps) {
                if (other != map && other.getPath() != null && !other.getPath().isEmpty()
                        && MapFileUtils.isSameMap(map, other)) {
                    matches++;
                    match = other;
                }
            }
            // With exactly one match, the orphan row is dropped only when that match is idle, has
            // its file and has a different id; an enabled orphan passes its enabled state to the
            // match first.
            if (matches == 1) {
                if (!match.isDownloading() && isMapFilePresent(dir, match) && map.getId() != null
                        && !map.getId().equals(match.getId())) {
                    if (map.isLoad() && !match.isLoad()) {
                        match.setLoad(true);
                        store.upsertMap(match);
                    }
                    store.removeMap(map.getId());
                    Log.w(TAG, "Dropped orphaned Classic row " + map.getFileName() + " \u2014 "
                            + match.getFileName() + " is the same map"
                            + (map.isLoad() ? " (enabled it)" : ""));
                }
                // With one match no file is adopted, even when the row is kept.
                continue;
            }
            // No match: adoptMatchingFile may assign an existing file to the row. Two or more
            // matches leave the row untouched.
            if (matches == 0 && MapFileUtils.adoptMatchingFile(dir, map, MapFileUtils.collectFileNames(maps, map))) {
                Log.w(TAG, "Gave Classic row its file back: " + map.getFileName());
            }
        }
    }

    /** Sets the file-missing and swap-pending flags for display. Files are only
     *  reported missing once at least one installed map file is present. */
    public void markMissingFiles(List<OfflineMap> maps) {
        if (maps == null) return;
        File dir = getMapDirectory();
        boolean usable = MapStorageLocator.isUsableDir(dir);
        Set<String> swapMarkers = MapPreferences.getSwapMarkers();
        boolean anyPresent = false;
        for (OfflineMap map : maps) {
            if (map == null) continue;
            // Flags are reset on every row first, so a file that came back loses its missing mark.
            map.setFileMissing(false);
            // A swap is shown as pending only for idle rows whose file name has a swap marker.
            map.setSwapPending(!map.isDownloading() && swapMarkers.contains(map.getFileName()));
            if (usable && !map.isDownloading() && isMapFilePresent(dir, map)) {
                anyPresent = true;
            }
        }
        // The second pass runs only when a present file shows the folder is the real store; then
        // every idle row without its file is marked missing and its swap-pending flag cleared.
        if (usable && anyPresent) {
            for (OfflineMap map : maps) {
                if (map != null && !map.isDownloading() && !isMapFilePresent(dir, map)) {
                    map.setFileMissing(true);
                    map.setSwapPending(false);
                }
            }
        }
    }

    /** Updates the sidecars-missing flag of every installed map; returns how many
     *  changed. Runs only once at least one installed map file is present. */
    public int refreshSidecarFlags(List<MapCatalogEntry> entries) {
        if (entries == null || store == null) return 0;
        File dir = getMapDirectory();
        if (!MapStorageLocator.isUsableDir(dir)) return 0;
        // The outer loop only looks for the first entry with an idle, present installed map and
        // then returns the inner loop's count, so the inner pass runs at most once and not at all
        // when no installed file is present.
        for (MapCatalogEntry entry : entries) {
            OfflineMap map = entry == null ? null : entry.getLinkedMap();
            if (map == null || map.isDownloading() || !isMapFilePresent(dir, map)) continue;
            int changed = 0;
            for (MapCatalogEntry other : entries) {
                if (other == null) continue;
                OfflineMap otherMap = other.getLinkedMap();
                if (otherMap == null || otherMap.isDownloading() || !isMapFilePresent(dir, otherMap)) continue;
                // && binds tighter than ||. A gap is a geocode or speed-camera file unusable under
                // both the entry's and the row's names, or a POI file unusable under both names
                // and damaged under one; a POI with no file at all is not a gap.
                boolean gap = other.getGeocodeFile() != null
                        && !isSidecarPresent(dir, other.geocodeName(), other.getPath())
                        && !isSidecarPresent(dir, otherMap.geocodeName(), otherMap.getPath())
                        || other.getSpeedCamerasFile() != null
                        && !isSidecarPresent(dir, other.speedCamerasName(), other.getPath())
                        && !isSidecarPresent(dir, otherMap.speedCamerasName(), otherMap.getPath())
                        || other.getPoiFile() != null
                        && !isSidecarPresent(dir, other.poiName(), other.getPath())
                        && !isSidecarPresent(dir, otherMap.poiName(), otherMap.getPath())
                        && (isSidecarDamaged(dir, other.poiName(), other.getPath())
                            || isSidecarDamaged(dir, otherMap.poiName(), otherMap.getPath()));
                // Only rows whose flag changes are written and counted.
                if (otherMap.isSidecarsMissing() != gap) {
                    otherMap.setSidecarsMissing(gap);
                    store.upsertMap(otherMap);
                    changed++;
                    Log.d(TAG, (gap ? "Sidecar gap: " : "Sidecars complete: ")
                            + otherMap.getCountry() + " path=" + otherMap.getPath());
                }
            }
            return changed;
        }
        return 0;
    }

    // ── Notifications ──

    public final void notifyProgress(MapCatalogEntry entry) {
        // Progress reuses onDownloadStarted; nothing is posted when no listener is set at the time
        // of the call.
        if (listener != null) {
            mainHandler.post(() -> {
                DownloadListener l = listener;
                if (l != null) l.onDownloadStarted(entry);
            });
        }
    }

    public final void notifyChanged() {
        if (listener != null) {
            mainHandler.post(() -> {
                DownloadListener l = listener;
                if (l != null) l.onQueueChanged();
            });
        }
    }

    /** Stops the manager: signals the current download to abort and shuts down both
     *  executors. */
    public void destroy() {
        if (destroyed) return;
        // destroyed is set first, so the loops and scheduling entry points see it before the
        // executors stop.
        destroyed = true;
        queueRunning = false;
        // Flags the in-flight entry the same way a cancel does.
        if (currentDownload != null) currentDownload.setDownloading(true);
        try {
            // shutdownNow drops pending delayed tasks such as network checks and queue reschedules
            // and interrupts the running one, which a sleeping retry turns into 4.
            scheduler.shutdownNow();
        } catch (Exception ignored) {}
        try {
            ExecutorService executor = freeSpaceExecutor;
            // The free-space executor only exists if a measurement was requested.
            if (executor != null) executor.shutdownNow();
        } catch (Exception ignored) {}
        Log.d(TAG, "MapDownloadManager destroyed");
    }
}
