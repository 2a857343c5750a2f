/*
 * Keeps local GPX files, a local mirror of server metadata, an on-disk byte cache and collected
 * shares in step with the HUB server. A sync pass is guarded in startSync and then runs on the
 * single worker thread. It crawls the folder tree breadth-first and fetches the community
 * collection, then updates the mirror. Next it builds and applies a RowMatcher plan, reconciles
 * local rows, and queues downloads through a gate of three concurrent slots. Completions count
 * down pendingDownloads through finishDownload, and finishSync clears the syncing flag and reports
 * to listeners on the main thread. show_on_map changes go through PendingToggleStore so failed
 * pushes are retried on the next pass.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.ColorOverrides;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxParser;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.ResourceMath;
import com.renvaren.dmdplayground.map.gpx.RouteSimplifier;
import com.renvaren.dmdplayground.migration.MigrationChecker;
import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.NetworkMonitor;
import com.renvaren.dmdplayground.utils.TrustedClock;
import com.renvaren.dmdplayground.utils.UrlDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * Most state is public and is touched from the main thread, the worker thread and network
 * callbacks. That is why the flags are atomics or volatile, the sets and maps are concurrent, and
 * the download gate is guarded by queueLock.
 */
public class HubGpxSync {

    private static final String TAG = "HubGpxSync";
    /**
     * Window in isRecentlyLoaded during which a switched-on id is kept even if the server still
     * reports it hidden. The show_on_map push may not have landed yet.
     */
    private static final long RECENTLY_LOADED_MS = 30_000;

    private static final String PREFS_NAME = "hub_gpx_sync";
    private static final String KEY_LAST_SYNC_TIME = "hub_last_sync_time";
    /**
     * Appears only in the log text. The two-pass rule itself comes from membership in
     * missingStrikes: the first missing pass adds the id, and the second removes it and lets the
     * delete go ahead.
     */
    private static final int MAX_404_STRIKES = 2;
    /**
     * Upper bound on tasks drainDownloadQueue has started and not yet released through
     * releaseDownloadSlot.
     */
    private static final int DOWNLOAD_CONCURRENCY = 3;

    /**
     * Epoch-millisecond time of the last HUB access check actually sent. HubAccessUtils.isCheckDue
     * compares against it to throttle checks.
     */
    private static final String KEY_ACCESS_CHECKED_AT = "hub_copy_access_checked_at";

    /**
     * Combined with the user id, so each signed-in user keeps a separate set of community ids seen
     * listed in earlier passes.
     */
    private static final String COMMUNITY_LISTED_IDS_PREFIX = "community_listed_ids:";

    public ScheduledExecutorService syncScheduler;

    /**
     * Posted to the main looper by the scheduler thread. It starts a non-forced pass, then queues
     * a local tick of collected shares on the worker. It is a named field so stopPeriodicSync can
     * remove a tick that was posted but has not yet run.
     */
    public final Runnable periodicTick = () -> {
        runPeriodicSync();
        enforceCollectedShares();
    };
    /**
     * Handle of the fixed-rate schedule. stopPeriodicSync cancels and nulls it.
     */
    public ScheduledFuture<?> periodicSyncTask;

    public final Context appContext;
    public final HubApiService hubClient;
    public final HubSessionStore session;
    public final GpxDataStore gpxDataStore;
    public final Handler mainHandler;
    /**
     * Single-pass guard: startSync sets it with compareAndSet and finishSync clears it the same
     * way. A second pass can therefore never overlap a running one.
     */
    public final AtomicBoolean syncing = new AtomicBoolean(false);
    /**
     * Set when a forced sync is asked for while a non-forced pass runs. finishSync consumes it and
     * posts requestForcedSync.
     */
    public final AtomicBoolean resyncRequested = new AtomicBoolean(false);
    /**
     * Whether the running pass was forced. A forced request during a forced pass is simply
     * dropped.
     */
    public volatile boolean forceSync = false;
    public volatile boolean syncEnabled = true;
    public volatile boolean stopped = false;
    /**
     * Server ids hidden from reconcileLocalFiles. Each pass drops the ids the server no longer
     * lists and keeps the rest.
     */
    public final Set<String> pendingRefreshIds = ConcurrentHashMap.newKeySet();
    public final SharedPreferences prefs;
    public final File gpxCacheDir;
    public final File roadbookDir;
    /**
     * Hub id to the wall-clock time the rider switched it on. isRecentlyLoaded removes entries
     * older than RECENTLY_LOADED_MS when it reads them.
     */
    public final Map<String, Long> loadedAt = new ConcurrentHashMap<>();
    /**
     * Switch-on times read once by isValidDeadline, which removes the entry it reads.
     */
    public final Map<String, Long> switchOnAt = new ConcurrentHashMap<>();
    /**
     * Share token or hub id to the time it was switched on, read by wasRecentlyToggledOn with a
     * 30-second window.
     */
    public final Map<String, Long> recentlyToggledAt = new ConcurrentHashMap<>();
    /**
     * Per-file count of auto-load posts in tickCollectedShares. It is reset when the file shows up
     * in the data store or when precacheGpxShare stores fresh bytes.
     */
    public final Map<String, Integer> autoLoadAttempts = new ConcurrentHashMap<>();
    /**
     * Completions still expected in the current pass, set in reconcileLocalFiles and decremented
     * by finishDownload. When it reaches zero the pass finishes.
     */
    public final AtomicInteger pendingDownloads = new AtomicInteger(0);
    public final Object queueLock = new Object();
    /**
     * Download tasks waiting for a slot. Both this queue and inFlightDownloads are only read or
     * changed while holding queueLock.
     */
    public final ArrayDeque<Runnable> downloadQueue = new ArrayDeque<>();
    public int inFlightDownloads = 0;
    /**
     * downloadGpx skips ids in this set and counts them as finished straight away.
     */
    public final Set<String> missingOnServer = ConcurrentHashMap.newKeySet();

    /**
     * Hub id to the data store's weighted point total at the moment the file was refused for lack
     * of room. The skip stays in force until the total drops below that value.
     */
    public final Map<String, Long> budgetSkipped = new ConcurrentHashMap<>();
    /**
     * Server modified time recorded when a replace was queued. needsDownload uses it so a count
     * mismatch does not queue the same server version again.
     */
    public final Map<String, Long> serverMods = new ConcurrentHashMap<>();
    /**
     * Hub ids of recordings that were missing from the previous complete crawl.
     */
    public final Set<String> missingStrikes = ConcurrentHashMap.newKeySet();
    /**
     * Run of consecutive auth failures from download errors, together with a once-per-pass latch.
     * startSync resets both.
     */
    public final AtomicInteger consecutive403s = new AtomicInteger(0);
    public boolean authBurstFired = false;
    /**
     * Names collected during a pass and handed over in one onFilesImported call by finishSync,
     * which copies and clears the list under its lock.
     */
    public final List<String> pendingSyncResults = Collections.synchronizedList(new ArrayList<>());

    public HubGpxFileStore gpxMirror;
    public CollectedShareStore shareStore;
    public volatile SyncListener syncListener;
    public volatile CollectionFilter collectionFilter;
    public volatile RoadbookListener roadbookListener;
    public volatile CollectedShareListener collectedListener;

    public volatile Runnable onSyncDone;

    public volatile Supplier<Set<String>> eventFileIdsSupplier;

    public volatile Supplier<Integer> folderIdSupplier;

    /**
     * Record of moves the server refused permanently, checked before each stray-recording move so
     * a refused move is not sent again.
     */
    public final UploadRefusals shareMoveLog;
    /**
     * Hub ids whose stray-recording move has already been sent during this instance's life. The
     * add call doubles as the duplicate check.
     */
    public final Set<String> pendingMoves = new HashSet<>();
    /**
     * Lets only one refreshCollectedShares task be queued or running at a time.
     */
    public final AtomicBoolean collectedRefreshRunning = new AtomicBoolean(false);

    /**
     * One thread, so sync passes, cache imports and writes, access checks and share ticks run one
     * at a time in submission order. The blocking waits in the crawl helpers also occupy this
     * thread.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Tests a local row id for an edit that has not reached the HUB yet. hasPendingLocalEdit reads
     * it.
     */
    public volatile Predicate<String> recordingFilter;

    public HubGpxSync(Context context, HubApiService hubClient, HubSessionStore session,
                      GpxDataStore gpxDataStore) {
        // Keeps the application context so the object never pins an Activity.
        this.appContext = context.getApplicationContext();
        this.hubClient = hubClient;
        this.session = session;
        this.gpxDataStore = gpxDataStore;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.gpxCacheDir = new File(context.getFilesDir(), "hub_gpx_cache");
        // Both cache directories are created up front. The file helpers build paths inside them
        // without checking.
        if (!gpxCacheDir.exists()) gpxCacheDir.mkdirs();
        this.roadbookDir = new File(context.getFilesDir(), "roadbook_hub");
        if (!roadbookDir.exists()) roadbookDir.mkdirs();
        this.shareMoveLog = UploadRefusals.getInstance(context);
    }

    /**
     * A zero-length file counts as absent, so an interrupted empty write never passes as a cached
     * copy.
     */
    public boolean hasCachedBytes(String hubGpxId) {
        if (hubGpxId == null) return false;
        File file = cacheFile(hubGpxId);
        return file.exists() && file.length() > 0;
    }

    /**
     * Returns true when the bytes would change the cached copy. It checks existence and length
     * first, then streams the file in 32 KB chunks and compares byte by byte. Any read error
     * answers true. With null bytes and a non-empty file, the lengths 0 and N differ, so the array
     * is never indexed.
     */
    public final boolean bytesDifferFromCacheInternal(String hubGpxId, byte[] bytes) {
        File file = cacheFile(hubGpxId);
        if (!file.exists() || file.length() == 0) return true;
        long length = bytes != null ? bytes.length : 0L;
        if (file.length() != length) return true;
        byte[] chunk = new byte[32768];
        try (InputStream in = new BufferedInputStream(new FileInputStream(file), 32768)) {
            int offset = 0;
            while (true) {
                int read = in.read(chunk);
                if (read == -1) break;
                // Guards against the file growing between the length check and the read. Without
                // it the index into bytes could run past its end.
                if (offset + read > length) return true;
                for (int i = 0; i < read; i++) {
                    if (chunk[i] != bytes[offset + i]) return true;
                }
                offset += read;
            }
            // Catches a file that shrank after the length check.
            return offset != length;
        } catch (Exception e) {
            Log.w(TAG, "bytesDifferFromCache failed for " + hubGpxId + ": " + e.getMessage());
            return true;
        }
    }

    public long getLastSyncTime() {
        return prefs.getLong(KEY_LAST_SYNC_TIME, 0);
    }

    public final void recordSyncTime() {
        // Uses the device wall clock, unlike the share-expiry checks that use TrustedClock.
        prefs.edit().putLong(KEY_LAST_SYNC_TIME, System.currentTimeMillis()).apply();
    }

    public void markPendingRefresh(String hubGpxFileId) {
        if (hubGpxFileId != null && !hubGpxFileId.isEmpty()) {
            pendingRefreshIds.add(hubGpxFileId);
        }
    }

    public boolean isSyncing() {
        return syncing.get();
    }

    public void setSyncEnabled(boolean enabled) {
        this.syncEnabled = enabled;
    }

    public void setGpxMirror(HubGpxFileStore gpxMirror) {
        this.gpxMirror = gpxMirror;
    }

    public void setShareStore(CollectedShareStore shareStore) {
        this.shareStore = shareStore;
    }

    public void setCollectionFilter(CollectionFilter listener) {
        this.collectionFilter = listener;
    }

    public void setRoadbookListener(RoadbookListener listener) {
        this.roadbookListener = listener;
    }

    public void setCollectedListener(CollectedShareListener listener) {
        this.collectedListener = listener;
    }

    public void setOnSyncDone(Runnable onSyncDone) {
        this.onSyncDone = onSyncDone;
    }

    public void setEventFileIdsSupplier(Supplier<Set<String>> supplier) {
        this.eventFileIdsSupplier = supplier;
    }

    public void setFolderIdSupplier(Supplier<Integer> supplier) {
        this.folderIdSupplier = supplier;
    }

    public void setRecordingFilter(Predicate<String> filter) {
        this.recordingFilter = filter;
    }

    public void setSyncListener(SyncListener listener) {
        this.syncListener = listener;
    }

    /**
     * Delegates to recordingFilter by local id. A missing filter or file, or any RuntimeException
     * the filter throws, counts as no pending edit.
     */
    public final boolean hasPendingLocalEdit(GpxFile file) {
        Predicate<String> filter = recordingFilter;
        if (filter == null || file == null) return false;
        try {
            String id = file.getLocalId();
            return id != null && filter.test(id);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Union of every GPX collected-share file id and the ids from eventFileIdsSupplier.
     * buildSyncPlan passes it to RowMatcher as protectedIds. A supplier failure is logged, and the
     * share ids are still returned.
     */
    public final Set<String> collectEventFileIds() {
        Set<String> protectedIds = new HashSet<>();
        CollectedShareStore store = shareStore;
        if (store != null) {
            for (CollectedShareStore.CollectedShare share : store.getShares()) {
                if (share != null && share.isGpx()
                        && share.fileId != null && !share.fileId.isEmpty()) {
                    protectedIds.add(share.fileId);
                }
            }
        }
        Supplier<Set<String>> supplier = eventFileIdsSupplier;
        if (supplier != null) {
            try {
                Set<String> event = supplier.get();
                if (event != null) protectedIds.addAll(event);
            } catch (RuntimeException e) {
                Log.w(TAG, "Event day file ids unavailable: " + e.getMessage());
            }
        }
        return protectedIds;
    }

    public void setShareShowOnMap(String shareToken, boolean show) {
        CollectedShareStore store = shareStore;
        if (store != null) {
            store.setWantLoaded(shareToken, show);
        }
    }

    /**
     * Ids that fail HubIds.isContentId are ignored entirely. The local loaded marks change first.
     * The toggle is queued before the request, so a lost or failed request is retried by
     * drainOfflineShowOnMap. Without a valid token or with sync disabled, the queued toggle is all
     * that happens.
     */
    public void setShowOnMap(String hubGpxId, boolean show) {
        if (!HubIds.isContentId(hubGpxId)) return;
        if (show) markLoaded(hubGpxId); else forgetLoaded(hubGpxId);

        PendingToggleStore.putToggle(appContext, hubGpxId, show);
        if (session.hasValidToken() && syncEnabled) {
            hubClient.setFlag(hubGpxId, show, new HubApiService.StringCallback() {
                @Override
                public void onSuccess(String body) {
                    Log.d(TAG, "CommunitySync: show_on_map=" + show
                            + " sent for " + hubGpxId);

                    // A newer toggle queued meanwhile stays queued.
                    Boolean current = PendingToggleStore.getToggle(appContext, hubGpxId);
                    // Example: the rider switches on, then off, before the "on" answer returns.
                    // The store then holds false, the "on" success sees false != true, and the
                    // newer toggle stays queued.
                    if (current != null && current != show) return;
                    PendingToggleStore.removeToggle(appContext, hubGpxId);
                }

                @Override
                public void onHttpError(int statusCode, String error) {
                    // A forbidden status drops the queued toggle and schedules an access check.
                    // Any other status falls through to onError, which keeps the toggle queued.
                    if (!HubAccessUtils.isForbiddenStatus(statusCode)) {
                        onError(error);
                        return;
                    }
                    Log.w(TAG, "CommunitySync: show_on_map=" + show
                            + " refused (HTTP " + statusCode + "), not queued: " + hubGpxId);
                    PendingToggleStore.removeToggle(appContext, hubGpxId);
                    scheduleAccessCheck("show_on_map " + statusCode);
                }

                @Override
                public void onError(String error) {
                    Log.w(TAG, "CommunitySync: show_on_map=" + show
                            + " not sent for " + hubGpxId + " (queued for the next sync): "
                            + error);
                }
            });
        }
    }

    /**
     * Handles three cases. A row not marked as a collected share is switched off through
     * markUnloadedOnServer. A collected share has every matching store entry switched off by
     * token, locally and on the server. If no share entry matched, the server is only told when
     * the row is a collection copy not owned by the rider or appears in the mirror's community
     * list.
     */
    public void unloadRecording(GpxFile file) {
        if (file == null) return;

        String hubGpxId = file.getHubId();
        if (!HubIds.isContentId(hubGpxId)) {
            return;
        }

        if (!file.isCollectedShare()) {
            markUnloadedOnServer(hubGpxId);
            return;
        }

        boolean isCollected = false;
        CollectedShareStore store = shareStore;
        if (store != null) {
            for (CollectedShareStore.CollectedShare s : store.getShares()) {
                if (s != null && s.isGpx() && hubGpxId.equals(s.fileId)
                        && s.shareToken != null && !s.shareToken.isEmpty()) {
                    final String token = s.shareToken;
                    setShareShowOnMap(token, false);
                    // Drops the 30-second switch-on memory. Otherwise syncCollectedShares could
                    // set wantLoaded back to true from a listing taken before the server saw this
                    // change.
                    forgetRecentToggle(token);

                    if (session.hasValidToken() && syncEnabled) {
                        hubClient.setCollectedShowOnMap(token, false, new HubApiService.StringCallback() {
                            @Override
                            public void onSuccess(String body) {
                                Log.d(TAG, "Collected share unloaded on the server: token=" + token);
                            }

                            @Override
                            public void onError(String error) {
                                Log.w(TAG, "setCollectedShowOnMap(false) failed (will reconcile): " + error);
                            }
                        });
                    }
                    isCollected = true;
                }
            }
        }
        if (!isCollected) {

            // Owned rows are left alone here because their show_on_map is not changed by unloading
            // a copy.
            boolean isInFolder = file.isCollectionCopy() && !file.isOwnedByRider();
            if (!isInFolder && gpxMirror != null) {
                for (HubGpxFile hf : gpxMirror.getCommunityFiles()) {
                    if (hubGpxId.equals(hf.getId())) {
                        isInFolder = true;
                        break;
                    }
                }
            }
            if (isInFolder) {
                PendingToggleStore.putToggle(appContext, hubGpxId, false);
                markUnloadedOnServer(hubGpxId);
            } else {
                Log.d(TAG, "Unloaded a HUB copy with no show_on_map of the rider's: " + hubGpxId);
            }
        }
    }

    /**
     * The mirror row is switched off first so the list reflects the change at once. Without a
     * valid token the change is only queued. A non-forbidden failure re-queues it for
     * drainOfflineShowOnMap.
     */
    public void markUnloadedOnServer(String hubGpxId) {
        if (hubGpxId == null) return;
        Log.d(TAG, "Marking unloaded on server: hubGpxId=".concat(hubGpxId));
        if (gpxMirror != null) {
            HubGpxFile mirrored = findMirrorFile(hubGpxId);
            if (mirrored != null && mirrored.isShowOnMap()) {
                mirrored.setShowOnMap(false);
                gpxMirror.upsert(mirrored);
            }
        }
        if (!session.hasValidToken()) {
            PendingToggleStore.putToggle(appContext, hubGpxId, false);
            return;
        }
        hubClient.setFlag(hubGpxId, false, new HubApiService.StringCallback() {
            @Override
            public void onSuccess(String body) {
                Log.d(TAG, "show_on_map set to false for: " + hubGpxId);
                PendingToggleStore.removeToggle(appContext, hubGpxId);
            }

            @Override
            public void onHttpError(int statusCode, String error) {
                if (!HubAccessUtils.isForbiddenStatus(statusCode)) {
                    onError(error);
                    return;
                }
                Log.w(TAG, "show_on_map=false refused (HTTP " + statusCode + "), not queued: " + hubGpxId);
                PendingToggleStore.removeToggle(appContext, hubGpxId);
                scheduleAccessCheck("show_on_map " + statusCode);
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Failed to set show_on_map=false for " + hubGpxId + ": " + error);
                PendingToggleStore.putToggle(appContext, hubGpxId, false);
            }
        });
    }

    /**
     * Linear scan of the whole mirror. Returns null when no mirror is set, the id is null or
     * nothing matches.
     */
    public final HubGpxFile findMirrorFile(String hubGpxId) {
        HubGpxFileStore mirror = gpxMirror;
        if (mirror != null && hubGpxId != null) {
            for (HubGpxFile file : mirror.getAllFiles()) {
                if (hubGpxId.equals(file.getId())) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Any earlier scheduler is shut down first, so only one schedule exists. The first tick comes
     * after one full interval: with intervalMs 300000 it arrives at five minutes, not at once. The
     * scheduler thread only posts, so the tick itself runs on the main looper.
     */
    public void startPeriodicSync(long intervalMs) {
        stopPeriodicSync();
        this.syncScheduler = Executors.newSingleThreadScheduledExecutor();
        this.periodicSyncTask = syncScheduler.scheduleAtFixedRate(
                () -> mainHandler.post(periodicTick),
                intervalMs, intervalMs, TimeUnit.MILLISECONDS);
        Log.d(TAG, "Periodic sync started: every " + intervalMs + "ms");
    }

    public void stopPeriodicSync() {
        if (periodicSyncTask != null) {
            // A false argument lets a post already in progress complete. removeCallbacks below
            // then drops any tick that was posted but has not run.
            periodicSyncTask.cancel(false);
            periodicSyncTask = null;
        }
        if (syncScheduler != null) {
            syncScheduler.shutdownNow();
            syncScheduler = null;
        }

        mainHandler.removeCallbacks(periodicTick);
        Log.d(TAG, "Periodic sync stopped");
    }

    public void runPeriodicSync() {
        startSync(false);
    }

    public void requestForcedSync() {
        startSync(true);
    }

    /**
     * Null or empty data is ignored. The write runs on the worker, so it follows any earlier
     * worker task, such as an import reading the same file.
     */
    public void writeCachedBytesAsync(String hubGpxId, byte[] bytes, long serverUpdatedAtSeconds) {
        if (hubGpxId == null || bytes == null || bytes.length == 0) return;
        submitMetadataTask(() -> writeCachedBytes(hubGpxId, bytes, serverUpdatedAtSeconds));
    }

    public void importCachedGpx(HubGpxFile hubFile, ImportCallback callback) {
        importCachedGpx(hubFile, callback, false);
    }

    /**
     * Without an id, or when the worker refuses the task, a non-null callback is answered with
     * null on the main thread. Otherwise importFromCache answers it.
     */
    public void importCachedGpx(HubGpxFile hubFile, ImportCallback callback, boolean loadNow) {
        if (hubFile == null || hubFile.getId() == null) {
            if (callback != null) mainHandler.post(() -> callback.onImported(null));
            return;
        }
        if (!submitMetadataTask(() -> importFromCache(hubFile, callback, loadNow)) && callback != null) {
            mainHandler.post(() -> callback.onImported(null));
        }
    }

    /**
     * Streams the cache file in 16 KB chunks. On failure a partly written outFile is deleted and
     * false is returned.
     */
    public boolean copyCachedBytesTo(String hubGpxId, File outFile) {
        if (hubGpxId == null || outFile == null || !hasCachedBytes(hubGpxId)) return false;
        File src = cacheFile(hubGpxId);
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(outFile)) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "copyCachedBytesTo failed for " + hubGpxId + ": " + e.getMessage());
            if (outFile.exists()) outFile.delete();
            return false;
        }
    }

    /**
     * The stopped flag is set first, so submitMetadataTask refuses new work from then on.
     * shutdownNow interrupts a running worker task, and the crawl helpers treat an interrupt as
     * failure. Listeners are cleared so late callbacks reach nothing. No method here clears
     * stopped, so the instance stays stopped.
     */
    public void stop() {
        stopped = true;
        stopPeriodicSync();
        syncing.set(false);
        worker.shutdownNow();

        syncListener = null;
        collectedListener = null;
        roadbookListener = null;
        recordingFilter = null;
        onSyncDone = null;
        folderIdSupplier = null;
        collectionFilter = null;
    }

    /**
     * Returns false when stopped, shut down or rejected. startSync and refreshCollectedShares use
     * false to undo flags they already set. importCachedGpx uses it to answer its callback.
     */
    public final boolean submitMetadataTask(Runnable task) {
        if (stopped) return false;
        if (worker.isShutdown()) return false;
        try {
            worker.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            Log.d(TAG, "submitMetadata: rejected post-shutdown (benign during teardown)");
            return false;
        }
    }

    /**
     * Every call on this interface made by the shown code is posted to the main thread.
     */
    public interface SyncListener {

        void onFilesImported(List<String> names);

        void onSyncFinished();

        void onRecordingStateChanged(String rowId, String hubId, boolean dropped);

        void onRecordingRemoved(String recordId);

        void onLocalRecordingUpdated(GpxFile record, String id, boolean localWins);

        void onSyncStarted();

        void onCountsChanged(int fileCount, int folderCount);

        void onLoadBlocked(HubGpxFile file, String name, boolean askedByRider);

        void onFileImported(GpxFile file);
    }

    /**
     * Does nothing when stopped, signed out or disabled. The compareAndSet lets exactly one pass
     * run at a time. A forced request during a non-forced pass is remembered in resyncRequested
     * and run after finishSync. A non-forced request during any pass, or a forced one during a
     * forced pass, is dropped.
     */
    public void startSync(boolean force) {
        if (stopped || !session.hasValidToken() || !syncEnabled) return;
        if (!syncing.compareAndSet(false, true)) {

            Log.i(TAG, "sync(): in-flight, short-circuit (syncing=true)"
                    + " force=" + force + " currentIsForce=" + forceSync);

            if (force && !forceSync) {
                resyncRequested.set(true);
            }
            return;
        }
        forceSync = force;

        // The auth-burst detector starts fresh each pass, so errors from an earlier pass never add
        // up with this one.
        consecutive403s.set(0);
        authBurstFired = false;
        Log.d(TAG, "sync(): start force=" + force);

        // Snapshot taken before the drain. Success answers can remove toggles from the store
        // before buildSyncPlan reads it, and this copy keeps them visible to the plan.
        Map<String, Boolean> offlineFlags = PendingToggleStore.getAllToggles(appContext);
        drainOfflineShowOnMap();

        SyncListener listener = syncListener;
        if (listener != null) listener.onSyncStarted();

        // Order on the worker: crawl own folders, fetch the community collection, update the
        // mirror, plan, apply the plan, reconcile local rows, then queue community replaces and
        // loads.
        if (!submitMetadataTask(() -> {
            try {

                List<HubGpxFile> serverFiles = new ArrayList<>();
                List<HubFolder> allFolders = new ArrayList<>();
                boolean crawlComplete = crawlMetadata(serverFiles, allFolders);
                // Holds only the crawled files, copied before the community groups are appended.
                // It serves as ownFiles for the plan and as the server list for
                // reconcileLocalFiles.
                List<HubGpxFile> communityAll = new ArrayList<>(serverFiles);
                List<HubGpxFile> communityGroups = new ArrayList<>();
                boolean communityComplete = fetchCommunityCollection(communityGroups);
                if (!communityGroups.isEmpty()) {
                    for (HubGpxFile group : communityGroups) {
                        group.setCommunity(true);
                    }
                    serverFiles.addAll(communityGroups);
                }

                if (gpxMirror != null) {
                    // An empty result from a failed listing does not reach the mirror. An empty
                    // result from complete listings does, so the mirror can be emptied.
                    if (!serverFiles.isEmpty() || (crawlComplete && communityComplete)) {

                        syncMirror(serverFiles, allFolders, crawlComplete, communityComplete);
                    }

                }

                RowMatcher.MatchPlan plan = buildSyncPlan(communityGroups, communityComplete, communityAll,
                        force, offlineFlags);

                applySyncDiff(plan);

                // The plan's download count is added to pendingDownloads here, so the community
                // downloads queued next are part of the same countdown.
                reconcileLocalFiles(communityAll, crawlComplete, force, plan.downloadCount());

                // Queued after reconcileLocalFiles because it calls clearDownloadQueue. Anything
                // queued earlier would be thrown away.
                replaceCommunityFiles(plan.toReplace);
                loadCommunityFiles(plan.toDownload, plan.toImportFromCache);

                if (crawlComplete && communityComplete) {
                    scheduleAccessCheck("sync");
                }
            } catch (Exception e) {
                Log.e(TAG, "Metadata crawl error: " + e.getMessage(), e);
                // Releases the single-pass guard so a later pass can start after an unexpected
                // error.
                finishSync();
            }
        })) {

            // The worker refused the task, so the guard and force flag are undone here. Otherwise
            // syncing would stay true and block every later pass.
            syncing.set(false);
            forceSync = false;
        }
    }

    /**
     * Breadth-first walk from the root, whose id is null. Each folder request blocks the calling
     * thread for up to 10 seconds, so this must not run on the main thread. Files without a folder
     * id take the listed folder's id, or null at the root. Returns false if any folder failed or
     * timed out. An interrupt returns false at once with whatever was gathered so far.
     */
    public final boolean crawlMetadata(List<HubGpxFile> files, List<HubFolder> folders) {
        LinkedList<Integer> pendingFolders = new LinkedList<>();
        // The root folder has no id.
        pendingFolders.add(null);
        boolean complete = true;
        while (!pendingFolders.isEmpty()) {
            Integer folderId = pendingFolders.poll();
            final Object lock = new Object();
            final boolean[] done = {false};
            final boolean[] succeeded = {false};
            final List<HubGpxFile>[] folderFiles = new List[]{null};
            final List<HubFolder>[] subfolders = new List[]{null};
            hubClient.listFolder(folderId, null, true, new HubApiService.FolderListCallback() {
                @Override
                public void onSuccess(List folderList, List fileList, List extras, Integer userId) {
                    folderFiles[0] = fileList;
                    subfolders[0] = folderList;
                    succeeded[0] = true;
                    // The results are written before this block. Releasing the lock here and
                    // acquiring it in the waiter makes them visible once done is seen.
                    synchronized (lock) {
                        done[0] = true;
                        lock.notify();
                    }
                }

                @Override
                public void onError(String error) {
                    Log.w(TAG, "Crawl folder " + String.valueOf(folderId) + " error: " + error);
                    synchronized (lock) {
                        done[0] = true;
                        lock.notify();
                    }
                }
            });
            synchronized (lock) {
                while (!done[0]) {
                    try {
                        lock.wait(10000);
                    } catch (InterruptedException e) {
                        return false;
                    }
                    // Only one timed wait. If it ends without done, the folder is treated as
                    // failed and the walk moves on. A late answer then writes into arrays nobody
                    // reads.
                    if (!done[0]) break;
                }
            }
            if (!succeeded[0]) {
                complete = false;
            }
            if (folderFiles[0] != null) {
                String folderKey = folderId != null ? String.valueOf(folderId) : null;
                for (HubGpxFile file : folderFiles[0]) {
                    if (file.getFolderId() == null) {
                        file.setFolderId(folderKey);
                    }
                }
                files.addAll(folderFiles[0]);
            }
            List<HubFolder> found = subfolders[0];
            if (found != null) {
                folders.addAll(found);
                // Each subfolder goes to the back of the queue, which makes the walk
                // breadth-first. A folder listed twice would be visited twice.
                for (HubFolder folder : subfolders[0]) {
                    pendingFolders.add(folder.getId());
                }
            }
        }
        return complete;
    }

    /**
     * Same blocking pattern for a single request. Returns whether the listing succeeded, so
     * callers can tell an empty list from a failed one.
     */
    public final boolean listCollectedGpx(List<HubGpxFile> out) {
        final Object lock = new Object();
        final boolean[] done = {false};
        final boolean[] succeeded = {false};
        final List<HubGpxFile>[] result = new List[]{null};
        hubClient.listCollectedGpx(true, new HubApiService.ListCallback() {
            @Override
            public void onSuccess(List files) {
                result[0] = files;
                succeeded[0] = true;
                synchronized (lock) {
                    done[0] = true;
                    lock.notify();
                }
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "listCollectedGpx (window tick) error: " + error);
                synchronized (lock) {
                    done[0] = true;
                    lock.notify();
                }
            }
        });
        synchronized (lock) {
            while (!done[0]) {
                try {
                    lock.wait(10000);
                } catch (InterruptedException e) {
                    return false;
                }
                if (!done[0]) break;
            }
        }
        if (result[0] != null) out.addAll(result[0]);
        return succeeded[0];
    }

    /**
     * Roadbook counterpart of listCollectedGpx. Same 10-second single wait, and interrupt answers
     * false.
     */
    public final boolean listCollectedRoadbooks(List<Roadbook> out) {
        final Object lock = new Object();
        final boolean[] done = {false};
        final boolean[] succeeded = {false};
        final List<Roadbook>[] result = new List[]{null};
        hubClient.fetchCollectedRoadbooksOn(true,
                new HubApiService.ListWithExtrasCallback() {
            @Override
            public void onSuccess(List roadbooks) {
                result[0] = roadbooks;
                succeeded[0] = true;
                synchronized (lock) {
                    done[0] = true;
                    lock.notify();
                }
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "listCollectedRoadbooks (window tick) error: " + error);
                synchronized (lock) {
                    done[0] = true;
                    lock.notify();
                }
            }
        });
        synchronized (lock) {
            while (!done[0]) {
                try {
                    lock.wait(10000);
                } catch (InterruptedException e) {
                    return false;
                }
                if (!done[0]) break;
            }
        }
        if (result[0] != null) out.addAll(result[0]);
        return succeeded[0];
    }

    /**
     * Local pass over collected shares using TrustedClock seconds. A share the collection filter
     * reports as current leaves the store, and its bytes are deleted only if no other share still
     * uses the file. An expired share loses bytes and entry and is reported as ended or expired. A
     * wanted, available, cached GPX share not yet in the data store gets an auto-load request.
     */
    public final void tickCollectedShares() {
        if (shareStore == null) return;
        long nowSec = TrustedClock.now() / 1000;
        boolean changed = false;
        for (CollectedShareStore.CollectedShare share : shareStore.getShares()) {
            if (share == null || share.shareToken == null) continue;

            if (isCollectedShareCurrent(share.shareToken, share.fileId)) {
                // Removing the entry first lets findByFileId reveal whether another share still
                // needs the same bytes.
                shareStore.remove(share.shareToken);

                if (shareStore.findByFileId(share.fileId) == null) {
                    deleteShareFile(share);
                }
                changed = true;
                continue;
            }
            if (share.isExpiredAt(nowSec)) {

                deleteShareFile(share);
                shareStore.remove(share.shareToken);
                mainHandler.post(() -> {
                    CollectedShareListener cl = collectedListener;
                    if (cl == null) return;

                    if (share.isRoadbook()) {
                        cl.onShareEnded(share);
                    } else {
                        cl.onShareExpired(share);
                    }
                });
                Log.d(TAG, "Collected share EXPIRED (local clock): token="
                        + share.shareToken + " type=" + share.fileType);
                changed = true;
            } else if (share.isGpx() && share.wantLoaded
                    && share.isAvailableAt(nowSec)
                    && hasCachedBytes(share.fileId)) {

                GpxDataStore store = gpxDataStore;
                if (store != null && store.findByHubId(share.fileId) != null) {

                    autoLoadAttempts.remove(share.fileId);
                    continue;
                }
                // Attempts 0, 1 and 2 each post an auto-load and count up. At 3 the counter moves
                // to 4 and one warning is logged. From 4 on the share is skipped silently until
                // the counter is reset.
                int attempts = autoLoadAttempts.getOrDefault(share.fileId, 0);
                if (attempts >= 3) {
                    if (attempts == 3) {
                        autoLoadAttempts.put(share.fileId, attempts + 1);
                        Log.w(TAG, "Collected GPX share auto-load gave up"
                                + " after 3 failed attempts (likely corrupt"
                                + " cache): id=" + share.fileId
                                + " — will retry after a re-download or restart");
                    }
                    continue;
                }
                autoLoadAttempts.put(share.fileId, attempts + 1);

                mainHandler.post(() -> {

                    CollectedShareListener readyCl = collectedListener;
                    // Checked again on the main thread because the filter can change between the
                    // post and its run.
                    if (readyCl != null && !isCollectedShareCurrent(share.shareToken, share.fileId)) {
                        readyCl.onShareAutoLoad(share);
                    }
                });
            }
        }

        if (changed) notifyUiRefresh();
    }

    /**
     * Network refresh of collected shares. It needs a store, a running instance and a valid token,
     * and allows only one task at a time. The running flag is cleared in finally, or straight away
     * when the worker refuses the task.
     */
    public void refreshCollectedShares() {
        if (shareStore == null || stopped || !session.hasValidToken()) return;

        if (!collectedRefreshRunning.compareAndSet(false, true)) return;
        if (!submitMetadataTask(() -> {
            try {
                // Uses the cached connectivity state. When offline or disabled the task just ends
                // without ticking.
                if (syncEnabled && NetworkMonitor.hasInternetCached(appContext)) {
                    boolean gpxOk = syncCollectedShares();
                    tickCollectedShares();

                    // Only a successful GPX share listing leads to an access check.
                    if (gpxOk) scheduleAccessCheck("collected shares");
                }
            } catch (Throwable e) {
                Log.w(TAG, "refreshCollectedShares failed: " + e.getMessage());
            } finally {
                collectedRefreshRunning.set(false);
            }
        })) {

            collectedRefreshRunning.set(false);
        }
    }

    /**
     * Ticks shares locally with no network traffic. periodicTick calls it after each periodic sync
     * request so expiry is enforced offline too.
     */
    public void enforceCollectedShares() {
        if (shareStore == null || stopped) return;
        submitMetadataTask(() -> {
            try {

                tickCollectedShares();
            } catch (Throwable e) {
                Log.w(TAG, "tickCollectedShares (enforce) failed: " + e.getMessage());
            }
        });
    }

    /**
     * Deletes the share's bytes without checking other shares of the same file, then removes the
     * entry and its recent toggle. It returns the removed entry, or null when none was stored.
     */
    public CollectedShareStore.CollectedShare removeCollectedShare(String shareToken) {
        if (shareStore == null || shareToken == null || shareToken.isEmpty()) return null;

        CollectedShareStore.CollectedShare share = shareStore.getByToken(shareToken);
        if (share != null) deleteShareFile(share);
        shareStore.remove(shareToken);
        forgetRecentToggle(shareToken);
        Log.d(TAG, "Collected share removed locally: token=" + shareToken
                + (share != null ? " type=" + share.fileType + " fileId=" + share.fileId
                : " (no entry)"));
        return share;
    }

    /**
     * Like removeCollectedShare, except the bytes are kept while another share still points at the
     * same file id.
     */
    public void unregisterCollectedShare(String shareToken) {
        if (shareStore == null || shareToken == null || shareToken.isEmpty()) return;
        CollectedShareStore.CollectedShare removed = shareStore.getByToken(shareToken);
        shareStore.remove(shareToken);
        forgetRecentToggle(shareToken);
        if (removed != null && shareStore.findByFileId(removed.fileId) == null) {
            deleteShareFile(removed);
        }
    }

    /**
     * Roadbook bytes live in roadbookDir. GPX bytes and their version file are removed through
     * deleteCachedFiles.
     */
    public final void deleteShareFile(CollectedShareStore.CollectedShare share) {
        if (share == null) return;
        if (share.isRoadbook()) {
            File file = roadbookFile(share.fileId);
            if (file.exists()) file.delete();
        } else {
            deleteCachedFiles(share.fileId);
        }
    }

    /**
     * Lists collected GPX and roadbook shares one after the other. Each listed share the filter
     * does not already report as current is merged into the store; expired ones stop there.
     * Missing bytes are pre-cached, and a higher owner version triggers a re-download. Revoked
     * shares are purged only when at least one listing succeeded. Returns whether the GPX listing
     * succeeded.
     */
    public final boolean syncCollectedShares() {
        boolean eventsSeen = false;
        long nowSec = TrustedClock.now() / 1000;
        Set<String> activeTokens = new HashSet<>();

        List<HubGpxFile> collectedFiles = new ArrayList<>();
        boolean gpxOk = listCollectedGpx(collectedFiles);
        if (gpxOk) {
            for (HubGpxFile hf : collectedFiles) {
                if (hf == null || !hf.isCollectedShare()) continue;
                activeTokens.add(hf.getShareToken());
                if (isCollectedShareCurrent(hf.getShareToken(), hf.getId())) continue;
                long serverV = hf.getOwnerVersion();
                CollectedShareStore.CollectedShare entry = new CollectedShareStore.CollectedShare();
                entry.fileType = "gpx";
                entry.fileId = hf.getId();
                entry.shareToken = hf.getShareToken();
                entry.title = hf.getTitle();
                entry.availableFrom = hf.getAvailableFrom();
                entry.accessExpires = hf.getAccessExpires();

                entry.wantLoaded = hf.isShowOnMap();

                // A switch-on the server may not have seen yet still counts.
                if (!entry.wantLoaded && wasRecentlyToggledOn(entry.shareToken)) {
                    entry.wantLoaded = true;
                }
                entry.cachedBytesPath = cacheFile(hf.getId()).getAbsolutePath();
                entry.ownerVersion = serverV;
                CollectedShareStore.CollectedShare existing = shareStore.merge(entry);
                // The entry is merged even when expired, so the next tick can delete it and report
                // the expiry.
                if (entry.isExpiredAt(nowSec)) continue;
                if (!hasCachedBytes(hf.getId())) {

                    precacheGpxShare(hf, serverV);
                } else if (serverV > 0 && existing != null
                        && serverV > HubGpxFile.toEpochSeconds(existing.ownerVersion)) {

                    Log.d(TAG, "Collected GPX share owner-edited"
                            + " (server v=" + serverV + " > cached v="
                            + existing.ownerVersion + "), re-downloading: id=" + hf.getId());
                    redownloadCollectedGpx(hf, serverV);
                }
            }
            eventsSeen = true;
        }

        List<Roadbook> shared = new ArrayList<>();
        boolean roadbooksOk = listCollectedRoadbooks(shared);
        if (roadbooksOk) {
            for (Roadbook rb : shared) {
                if (rb == null || rb.getShareToken() == null || rb.getShareToken().isEmpty()) continue;
                activeTokens.add(rb.getShareToken());
                if (isCollectedShareCurrent(rb.getShareToken(), rb.getId())) continue;
                long serverV = rb.getOwnerVersion();
                CollectedShareStore.CollectedShare entry = new CollectedShareStore.CollectedShare();
                entry.fileType = "roadbook";
                entry.fileId = rb.getId();
                entry.shareToken = rb.getShareToken();
                entry.title = rb.getTitle();
                entry.availableFrom = rb.getAvailableFrom();
                entry.accessExpires = rb.getAccessExpires();
                entry.cachedBytesPath = roadbookFile(rb.getId()).getAbsolutePath();
                entry.ownerVersion = serverV;
                CollectedShareStore.CollectedShare existing = shareStore.merge(entry);
                if (entry.isExpiredAt(nowSec)) continue;
                if (!roadbookFile(rb.getId()).isFile()) {

                    precacheRoadbook(rb, serverV);
                } else if (serverV > 0 && existing != null
                        && serverV > existing.ownerVersion) {

                    Log.d(TAG, "Collected roadbook share owner-edited"
                            + " (server v=" + serverV + " > cached v="
                            + existing.ownerVersion + "), re-downloading: id=" + rb.getId());
                    redownloadRoadbook(rb, serverV);
                }
            }
            eventsSeen = true;
        }

        if (eventsSeen) {
            // drainShares receives both success flags and the current time, and returns the
            // entries no longer listed.
            for (CollectedShareStore.CollectedShare gone
                    : shareStore.drainShares(activeTokens, gpxOk, roadbooksOk, nowSec)) {
                Log.d(TAG, "Collected share revoked server-side, purged: token="
                        + gone.shareToken + " type=" + gone.fileType);

                // Bytes are deleted and the revocation reported only when no remaining share uses
                // the same file.
                if (gone.fileId != null
                        && shareStore.findByFileId(gone.fileId) == null) {
                    deleteShareFile(gone);
                    mainHandler.post(() -> {
                        CollectedShareListener l = collectedListener;
                        if (l != null) l.onShareRevoked(gone);
                    });
                }
            }
        }

        CollectionFilter filter = collectionFilter;
        // The filter only gets the full token set when both listings succeeded.
        if (gpxOk && roadbooksOk && filter != null) {
            filter.onIdsUpdated(activeTokens);
        }
        notifyUiRefresh();

        return gpxOk;
    }

    /**
     * Queued on the worker. The check itself decides through isCheckDue whether it is due.
     */
    public void scheduleAccessCheck(String reason) {
        submitMetadataTask(() -> {
            try {
                checkCopyAccess(reason);
            } catch (Throwable e) {
                Log.w(TAG, "HUB copy access check failed to start: " + e.getMessage());
            }
        });
    }

    /**
     * Returns early when stopped, disabled, signed out or not due. A first othersCopies call
     * without ownIds exits cheaply when there are no such copies at all. The second call excludes
     * the rider's own listed ids from the mirror.
     */
    public final void checkCopyAccess(String reason) {
        if (stopped || !syncEnabled || !session.hasValidToken()) return;
        String userId = session.getUserId();
        if (userId == null || userId.isEmpty()) return;
        long now = System.currentTimeMillis();
        if (!HubAccessUtils.isCheckDue(prefs.getLong(KEY_ACCESS_CHECKED_AT, 0L), now)) return;
        List<GpxFile> files = gpxDataStore.getAllFiles();
        if (HubAccessUtils.othersCopies(files, userId, null).isEmpty()) return;
        HubGpxFileStore mirror = gpxMirror;
        Set<String> ownIds = HubAccessUtils.ownListedIds(mirror != null ? mirror.getAllFiles() : null, userId);
        List<String> copies = HubAccessUtils.othersCopies(files, userId, ownIds);
        if (!copies.isEmpty() && NetworkMonitor.hasInternetCached(appContext)) {
            // Written synchronously before any request, and only when something will be checked
            // online. A check that finds nothing, or runs offline, leaves the throttle untouched.
            prefs.edit().putLong(KEY_ACCESS_CHECKED_AT, now).commit();
            Log.i(TAG, "Checking HUB access of " + copies.size() + " copy(ies) of other riders' files ("
                    + reason + ")");
            // Example: 250 copies become batches of 100, 100 and 50, each sent as its own request
            // with its own callback.
            for (List<String> batch : HubAccessUtils.partition(copies, 100)) {
                hubClient.checkAccess(batch, new AccessCheckCallback(this, userId, ownIds, batch));
            }
        }
    }

    /**
     * Ignores answers after stop or after the signed-in user changed. For each id that lost
     * access, a local row that is not someone else's copy is left alone. Otherwise matching GPX
     * shares are removed, cached bytes and any queued toggle are dropped, and onShareRemoved is
     * posted. The local row itself is not removed here.
     */
    public final void applyAccessCheck(String userId, Set<String> ownIds, List<String> batch,
                                       HubAccessUtils.AccessResult result) {
        if (stopped || !userId.equals(session.getUserId())) return;
        List<String> lost = HubAccessUtils.lostAccessIds(batch, result);
        if (lost.isEmpty()) {
            Log.d(TAG, "HUB copy access check: all " + batch.size() + " still allowed or unknown");
            return;
        }
        boolean changed = false;
        for (String hubId : lost) {
            GpxFile local = gpxDataStore.findByHubId(hubId);
            if (local != null && !HubAccessUtils.isOthersCopy(local, userId, ownIds)) {
                continue;
            }
            CollectedShareStore store = shareStore;
            if (store != null) {
                for (CollectedShareStore.CollectedShare share : store.getShares()) {
                    // Share file ids are matched ignoring case, unlike the exact match used for
                    // the data store lookup above.
                    if (share != null && share.isGpx() && hubId.equalsIgnoreCase(share.fileId)) {
                        removeCollectedShare(share.shareToken);
                        changed = true;
                    }
                }
            }
            deleteCachedFiles(hubId);
            PendingToggleStore.removeToggle(appContext, hubId);
            Log.i(TAG, "HUB copy no longer the rider's to see, removed: " + hubId
                    + (local != null ? " '" + local.getName() + "'" : " (not on the map)"));
            mainHandler.post(() -> {
                CollectedShareListener cl = collectedListener;
                if (cl != null) cl.onShareRemoved(hubId);
            });
        }
        if (changed) notifyUiRefresh();
    }

    /**
     * Pushes every queued show_on_map toggle. Ids that fail HubIds.isContentId are dropped without a
     * request. A forbidden answer drops the toggle and schedules an access check. Any other
     * failure leaves the toggle queued for the next pass.
     */
    public final void drainOfflineShowOnMap() {
        Map<String, Boolean> queued = PendingToggleStore.getAllToggles(appContext);
        if (queued.isEmpty()) return;
        Log.i(TAG, "Draining " + queued.size() + " queued offline show_on_map push(es)");
        for (Map.Entry<String, Boolean> entry : queued.entrySet()) {
            final String id = entry.getKey();
            final boolean show = entry.getValue();
            if (!HubIds.isContentId(id)) {
                Log.i(TAG, "Queued show_on_map push for a non-HUB id, dropped: id=" + id);
                PendingToggleStore.removeToggle(appContext, id);
                continue;
            }
            // All requests go out without waiting for answers. Those answers can come after the
            // sync pass has read the store, which is why startSync keeps its own snapshot.
            hubClient.setFlag(id, show, new HubApiService.StringCallback() {
                @Override
                public void onSuccess(String body) {
                    Log.d(TAG, "Queued show_on_map push landed: id=" + id
                            + " state=" + show);
                    // A newer toggle queued meanwhile stays queued.
                    Boolean current = PendingToggleStore.getToggle(appContext, id);
                    if (current != null && current != show) return;
                    PendingToggleStore.removeToggle(appContext, id);
                }

                @Override
                public void onHttpError(int statusCode, String error) {
                    if (!HubAccessUtils.isForbiddenStatus(statusCode)) {
                        onError(error);
                        return;
                    }
                    Log.i(TAG, "Queued show_on_map push refused (HTTP " + statusCode
                            + "), dropped: id=" + id);
                    PendingToggleStore.removeToggle(appContext, id);
                    scheduleAccessCheck("show_on_map " + statusCode);
                }

                @Override
                public void onError(String error) {

                    Log.w(TAG, "Queued show_on_map push failed (kept): id=" + id
                            + " → " + error);
                }
            });
        }
    }

    /**
     * Gathers inputs for RowMatcher.plan. These are the loaded rows with a hub id, own ids,
     * protected and previously listed ids, the community ids with cached bytes, those loaded but
     * cached without a version, and those recently switched on. Returns an empty plan once
     * stopped.
     */
    public final RowMatcher.MatchPlan buildSyncPlan(List<HubGpxFile> communityFiles, boolean communityComplete,
                                                     List<HubGpxFile> ownFiles, boolean force,
                                                     Map<String, Boolean> offlineFlags) {
        if (stopped || gpxDataStore == null) return new RowMatcher.MatchPlan();
        String userId = session.getUserId();
        RowMatcher.Input input = new RowMatcher.Input();
        input.userId = userId;
        input.communityFiles = communityFiles;
        input.communityComplete = communityComplete;
        input.force = force;
        Map<String, Boolean> toggles = new HashMap<>();
        if (offlineFlags != null) {
            toggles.putAll(offlineFlags);
        }
        // Current toggles overwrite the snapshot. Example: the snapshot holds id true and the
        // store now holds id false, so the plan sees false.
        toggles.putAll(PendingToggleStore.getAllToggles(appContext));
        input.pendingToggles = toggles;
        input.loadedRows = new ArrayList<>();
        Set<String> loadedHubIds = new HashSet<>();
        Set<String> recentlyLoaded = new HashSet<>();
        for (GpxFile rec : gpxDataStore.getAllFiles()) {
            if (rec != null && rec.getHubId() != null) {
                input.loadedRows.add(RowMatcher.RowEntry.of(rec));
                loadedHubIds.add(rec.getHubId());
                if (isRecentlyLoaded(rec.getHubId())) {
                    recentlyLoaded.add(rec.getHubId());
                }
            }
        }
        Set<String> ownIds = new HashSet<>();
        if (ownFiles != null) {
            for (HubGpxFile hf : ownFiles) {
                if (hf != null && hf.getId() != null) {
                    ownIds.add(hf.getId());
                }
            }
        }
        input.ownIds = ownIds;
        input.protectedIds = collectEventFileIds();
        input.previouslyListed = getCommunityListedIds(userId);
        Set<String> cachedIds = new HashSet<>();
        Set<String> unknownVintageIds = new HashSet<>();
        if (communityFiles != null) {
            for (HubGpxFile hf : communityFiles) {
                String hubId = hf != null ? hf.getId() : null;
                if (hubId == null) continue;
                if (hasCachedBytes(hubId)) {
                    cachedIds.add(hubId);
                    // Only rows both loaded and cached without a version count as of unknown
                    // vintage.
                    if (loadedHubIds.contains(hubId) && readCachedBytesVersion(hubId) <= 0L) {
                        unknownVintageIds.add(hubId);
                    }
                }
                if (isRecentlyLoaded(hubId)) {
                    recentlyLoaded.add(hubId);
                }
            }
        }
        input.cachedIds = cachedIds;
        input.unknownVintageIds = unknownVintageIds;
        input.recentlyLoaded = recentlyLoaded;
        RowMatcher.MatchPlan plan = RowMatcher.plan(input);
        if (!plan.isEmpty()) {
            Log.i(TAG, "CommunitySync: listed=" + (communityFiles != null ? communityFiles.size() : 0)
                    + " complete=" + communityComplete
                    + " load=" + plan.toDownload.size() + "+" + plan.toImportFromCache.size()
                    + " cached replace=" + plan.toReplace.size()
                    + " unload=" + plan.toUnload.size()
                    + " drop=" + plan.toDrop.size()
                    + " marked=" + plan.toMark.size());
        }
        return plan;
    }

    /**
     * Applies the plan's row-level actions. Marks collection copies on rows that still exist with
     * the same hub id, and reports unloads with bytes kept. Drops delete the bytes and queued
     * toggle and are reported as dropped. Finally it saves the listed ids for the user.
     */
    public final void applySyncDiff(RowMatcher.MatchPlan plan) {
        if (stopped || plan == null || gpxDataStore == null) return;

        for (RowMatcher.RowEntry entry : plan.toMark) {
            GpxFile row = gpxDataStore.findById(entry.rowId);
            // The row may have changed since planning. A vanished row, one already marked, or one
            // relinked to another hub id is skipped.
            if (row == null || row.isCollectionCopy()) continue;
            String hubId = entry.hubId;
            if (hubId == null || !hubId.equals(row.getHubId())) continue;

            row.setCollectionCopy(true);
            gpxDataStore.upsertFile(row);
            Log.i(TAG, "CommunitySync: marked as a collection copy"
                    + " (loaded before the mark) " + entry);
        }

        for (RowMatcher.RowEntry entry : plan.toUnload) {
            Log.i(TAG, "CommunitySync: unload (switched off on the HUB, bytes kept) " + entry);
            notifyRecordingState(entry, false);
        }
        for (RowMatcher.RowEntry entry : plan.toDrop) {
            Log.i(TAG, "CommunitySync: drop (removed from the collection, bytes deleted) " + entry);
            deleteCachedFiles(entry.hubId);
            PendingToggleStore.removeToggle(appContext, entry.hubId);
            notifyRecordingState(entry, true);
        }

        if (plan.listedIds != null) {
            persistCommunityListedIds(session.getUserId(), plan.listedIds);
        }
    }

    /**
     * Reads the ids now and reads the listener only when the post runs, so a listener cleared by
     * stop is respected.
     */
    public final void notifyRecordingState(RowMatcher.RowEntry entry, boolean dropped) {
        String rowId = entry.rowId;
        String hubId = entry.hubId;
        mainHandler.post(() -> {
            SyncListener listener = syncListener;
            if (listener != null) listener.onRecordingStateChanged(rowId, hubId, dropped);
        });
    }

    /**
     * Queues re-downloads for matched community rows. A target that vanished or was relinked still
     * counts as one finished download, because the plan's download count already includes it.
     */
    public final void replaceCommunityFiles(List<RowMatcher.MatchedRow> rows) {
        if (rows == null || rows.isEmpty() || stopped) return;
        for (RowMatcher.MatchedRow mr : rows) {
            GpxFile local = gpxDataStore.findById(mr.row.rowId);
            if (local == null || !mr.file.getId().equals(local.getHubId())) {
                Log.w(TAG, "CommunitySync: replace target gone mid-pass, skipped "
                        + mr.row);
                mainHandler.post(this::finishDownload);
                continue;
            }
            Log.i(TAG, "CommunitySync: replace "
                    + (mr.forced ? "(forced) " : "(updated on the HUB) ")
                    + mr.row + " server=" + mr.file.getModified()
                    + " local=" + local.getHubModified());
            // Set before queuing so the replaced file arrives switched on.
            mr.file.setShowOnMap(true);
            HubGpxFile file = mr.file;
            enqueueDownload(() -> redownloadUpdated(file, local));
        }
    }

    /**
     * Downloads go through the gate with loadNow true. Cache imports go straight to the worker
     * with loadNow true.
     */
    public final void loadCommunityFiles(List<HubGpxFile> loadAll, List<HubGpxFile> cacheAll) {
        if (stopped) return;
        for (HubGpxFile file : loadAll) {
            Log.i(TAG, "CommunitySync: load (download) '" + file.getTitle() + "' id=" + file.getId());
            file.setShowOnMap(true);
            enqueueDownload(() -> downloadGpx(file, true));
        }
        for (HubGpxFile file : cacheAll) {
            Log.i(TAG, "CommunitySync: load (cache) '" + file.getTitle() + "' id=" + file.getId());
            importCachedGpx(file, null, true);
        }
    }

    /**
     * Compares each server file with its mirror row. A row missing its modified time (0) or older
     * than the server gets a full upsert. Otherwise finer checks collect show_on_map flips, folder
     * moves, surface, attachment and photo changes, and off-road pre-fills, applied in batches
     * afterwards. Mirror lookups are built lazily, at most once per call.
     */
    public final void syncMirror(List<HubGpxFile> files, List<HubFolder> folders,
                                 boolean crawlComplete, boolean communityComplete) {
        Set<String> serverIds = new HashSet<>();
        Set<String> folderIds = new HashSet<>();
        Set<String> switchedOn = new HashSet<>();
        Set<String> switchedOff = new HashSet<>();
        Map<String, String> folderMoves = new HashMap<>();
        List<HubGpxFile> unpavedChanged = new ArrayList<>();
        Map offRoadPrefill = new HashMap<>();
        List<HubGpxFile> attachmentsChanged = new ArrayList<>();
        List<HubGpxFile> photosChanged = new ArrayList<>();
        if (files != null) {
            Map<String, Boolean> mirrorShowOnMap = null;
            Map<String, HubGpxFileStore.MirrorRow> mirrorRows = null;
            for (HubGpxFile file : files) {
                serverIds.add(file.getId());
                long serverMod = file.getModified();
                long mirrorMod = gpxMirror.getModified(file.getId());
                // Example: mirror 100, server 150 means changed. Mirror 150, server 150 is
                // unchanged and moves on to the finer checks.
                boolean changed = mirrorMod == 0L || serverMod > mirrorMod;
                if (!changed && file.isCommunity() && file.getId() != null) {
                    if (mirrorShowOnMap == null) {
                        mirrorShowOnMap = new HashMap<>();
                        for (HubGpxFile mirrored : gpxMirror.getCommunityFiles()) {
                            if (mirrored != null && mirrored.getId() != null) {
                                mirrorShowOnMap.put(mirrored.getId(), mirrored.isShowOnMap());
                            }
                        }
                    }
                    Boolean mirroredShow = mirrorShowOnMap.get(file.getId());
                    // A queued toggle is the rider's intent not yet on the server. Copying the
                    // server value would undo it.
                    changed = mirroredShow != null && mirroredShow != file.isShowOnMap()
                            && PendingToggleStore.getToggle(appContext, file.getId()) == null;
                }
                if (!changed && !file.isCommunity() && file.getId() != null) {
                    if (mirrorRows == null) {
                        mirrorRows = gpxMirror.getMirrorRows();
                    }
                    HubGpxFileStore.MirrorRow row = mirrorRows.get(file.getId());
                    if (row != null) {
                        if (row.showOnMap != file.isShowOnMap()
                                && PendingToggleStore.getToggle(appContext, file.getId()) == null) {
                            (file.isShowOnMap() ? switchedOn : switchedOff).add(file.getId());
                        }
                        if (!Objects.equals(row.folderId, file.getFolderId())) {
                            folderMoves.put(file.getId(), file.getFolderId());
                        }
                        if (row.unpavedDiffers(file)) {
                            unpavedChanged.add(file);
                        }
                        // Only rows whose offRoad is -1 take the server's value, so a value
                        // already in the mirror is never overwritten.
                        if (row.offRoad == -1 && file.hasOffRoadValue()) {
                            offRoadPrefill.put(file.getId(), file.getOffRoadValue());
                        }
                    }
                }
                if (!changed && file.getId() != null && file.hasAttachments()) {
                    if (mirrorRows == null) {
                        mirrorRows = gpxMirror.getMirrorRows();
                    }
                    HubGpxFileStore.MirrorRow row = mirrorRows.get(file.getId());
                    if (row != null && row.attachmentsDiffer(file)) {
                        attachmentsChanged.add(file);
                    }
                }
                if (!changed && file.getId() != null) {
                    if (mirrorRows == null) {
                        mirrorRows = gpxMirror.getMirrorRows();
                    }
                    HubGpxFileStore.MirrorRow row = mirrorRows.get(file.getId());
                    if (row != null && row.photosDiffer(file)) {
                        photosChanged.add(file);
                    }
                }
                if (changed) {
                    gpxMirror.upsert(file);
                }
            }
        }
        if (!switchedOn.isEmpty() || !switchedOff.isEmpty() || !folderMoves.isEmpty()) {
            gpxMirror.setShowOnMap(switchedOn, true);
            gpxMirror.setShowOnMap(switchedOff, false);
            gpxMirror.moveToFolders(folderMoves);
            Log.i(TAG, "Mirror caught up: " + (switchedOn.size() + switchedOff.size())
                    + " Load to Map switch(es), " + folderMoves.size() + " folder move(s)");
        }
        if (!unpavedChanged.isEmpty() || !offRoadPrefill.isEmpty()) {
            gpxMirror.updateSurfaces(unpavedChanged, offRoadPrefill);
            Log.i(TAG, "Mirror caught up: " + unpavedChanged.size() + " unpaved share(s), "
                    + offRoadPrefill.size() + " off-road pre-fill(s)");
        }
        if (!attachmentsChanged.isEmpty()) {
            gpxMirror.updateAttachmentCounts(attachmentsChanged);
            Log.i(TAG, "Mirror caught up: " + attachmentsChanged.size() + " attachment count(s)");
        }
        if (!photosChanged.isEmpty()) {
            gpxMirror.updatePhotos(photosChanged);
            Log.i(TAG, "Mirror caught up: " + photosChanged.size() + " file(s) with changed photos");
        }
        if (folders != null) {
            for (HubFolder folder : folders) {
                folderIds.add(String.valueOf(folder.getId()));
                gpxMirror.upsertFolder(folder);
            }
        }
        // Moving strays needs the full own-file list; a partial crawl could miss folder ids.
        if (crawlComplete) {
            moveStrayRecordings(files);
        }
        // serverIds mixes own and community files, so stale rows are removed only when both
        // listings completed.
        if (crawlComplete && communityComplete) {
            int removed = gpxMirror.removeStaleFiles(serverIds);
            if (removed > 0) {
                Log.d(TAG, "Removed " + removed + " stale files");
            }
        } else {
            Log.w(TAG, "Skipping stale-file removal — listing incomplete (crawlComplete=" + crawlComplete
                    + " communityComplete=" + communityComplete
                    + "); cached rows preserved, next full sync will reconcile.");
        }
        if (crawlComplete) {
            int removed = gpxMirror.removeStaleFolders(folderIds);
            if (removed > 0) {
                Log.d(TAG, "Removed " + removed + " stale folders");
            }
        } else {
            Log.w(TAG, "Skipping stale-folder removal — crawl was partial; cached folders preserved,"
                    + " next full sync will reconcile.");
        }
        // The counts include community groups, since files was extended with them before this
        // call.
        final int fileCount = files != null ? files.size() : 0;
        final int folderCount = folders != null ? folders.size() : 0;
        mainHandler.post(() -> {
            if (syncListener != null) syncListener.onCountsChanged(fileCount, folderCount);
        });
    }

    /**
     * Moves root-level server files whose local row is a recording into the folder from
     * folderIdSupplier. Nothing happens without that folder id. An id refused before or already
     * sent is skipped. Success records the new folder in the mirror. A permanent refusal is logged
     * in shareMoveLog so it is never sent again.
     */
    public final void moveStrayRecordings(List<HubGpxFile> files) {
        if (files == null || files.isEmpty() || hubClient == null) return;
        Supplier<Integer> supplier = folderIdSupplier;
        Integer folderId = supplier != null ? supplier.get() : null;
        if (folderId == null) return;
        for (HubGpxFile file : files) {
            String hubId = file.getId();
            if (hubId == null || hubId.isEmpty()) continue;
            String currentFolder = file.getFolderId();
            if (currentFolder != null && !currentFolder.isEmpty()) continue;
            GpxFile local = gpxDataStore.findByHubId(hubId);
            if (local == null || !local.isRecording()) continue;
            String target = String.valueOf(folderId);
            if (shareMoveLog.isRefused("move", hubId, target) || !pendingMoves.add(hubId)) continue;
            Log.i(TAG, "Stray root recording '" + file.getTitle()
                    + "' → moving into My Recordings (folder " + folderId + ")");
            hubClient.moveItem("file", hubId, folderId, new HubApiService.StringCallback() {
                @Override
                public void onSuccess(String body) {
                    file.setFolderId(String.valueOf(folderId));
                    if (gpxMirror != null) {
                        gpxMirror.upsert(file);
                    }
                }

                @Override
                public void onHttpError(int statusCode, String error) {
                    if (UploadRefusals.isPermanent(statusCode)) {
                        shareMoveLog.record("move", hubId, target, "refused", statusCode, 0L,
                                System.currentTimeMillis());
                        Log.w(TAG, "Stray recording move refused (" + statusCode + ") for " + hubId
                                + ", not re-sent: " + error);
                        return;
                    }
                    onError(error);
                }

                @Override
                public void onError(String error) {
                    Log.w(TAG, "Stray recording move failed for " + hubId + ": " + error);
                }
            });
        }
    }

    /**
     * Runs only while MigrationChecker holds a timestamp, and clears it at the end, so it runs
     * once per migration. It links older local recordings that have no hub id to a server file
     * with the same normalized title. The counts must not contradict, and no other local row may
     * already hold that hub id. Afterwards onSyncDone is posted.
     */
    public final void reconcileMigratedRecordings(List<HubGpxFile> serverFiles) {
        long migratedAt = MigrationChecker.getRecordingReconcileTimestamp(appContext);
        if (migratedAt <= 0L) return;
        Map<String, HubGpxFile> byName = new HashMap<>();
        if (serverFiles != null) {
            for (HubGpxFile hf : serverFiles) {
                if (hf == null || hf.getId() == null) continue;
                String title = hf.getTitle();
                if (title == null || title.isEmpty()) continue;
                String key = normalizeFileKey(title);
                // The first server file for a title wins when several share it.
                if (!byName.containsKey(key)) {
                    byName.put(key, hf);
                }
            }
        }
        int linked = 0;
        int keptLocal = 0;
        for (GpxFile rec : gpxDataStore.getAllFiles()) {
            if (rec == null || !rec.isRecording() || rec.getHubId() != null
                    || rec.isImported() || rec.isDraft()) {
                continue;
            }
            long createdAt = rec.getCreatedAt();
            // Only recordings created at or before the migration time qualify. A created time of 0
            // or less is skipped.
            if (createdAt <= 0L || createdAt > migratedAt) continue;
            String name = rec.getName();
            if (name == null || name.isEmpty()) {
                keptLocal++;
                continue;
            }
            HubGpxFile match = byName.get(normalizeFileKey(name));
            if (match != null) {
                if (hasCountMismatch(match, rec)) {
                    Log.i(TAG, "Migrated recording '" + name + "' name-matches server file " + match.getId()
                            + " but the server's counts contradict the local content — NOT linking;"
                            + " it will upload as its own file");
                } else if (gpxDataStore.findByHubId(match.getId()) == null) {
                    long serverMod = match.getModified();
                    if (serverMod > 0L) {
                        rec.setHubModified(serverMod);
                    }
                    rec.setHubId(match.getId());
                    HubSessionStore currentSession = session;
                    if (currentSession != null) {
                        rec.setHubOwnerId(currentSession.getUserId());
                    }
                    String folderId = match.getFolderId();
                    if (folderId != null && !folderId.isEmpty()) {
                        rec.setFolderId(folderId);
                    }
                    gpxDataStore.upsertFile(rec);
                    linked++;
                    Log.i(TAG, "Migrated recording '" + name + "' linked to existing server file "
                            + match.getId() + " (serverMod=" + serverMod + ") — no re-upload");
                    continue;
                }
            }
            keptLocal++;
        }
        MigrationChecker.clearRecordingReconcileTimestamp(appContext);
        Log.i(TAG, "Classic recordings reconcile done: linked=" + linked + " keptLocal=" + keptLocal
                + " — bulk upload hold released");
        Runnable runnable = onSyncDone;
        if (runnable != null) {
            mainHandler.post(runnable);
        }
    }

    /**
     * Hides pending-refresh ids and works out which listed files are shown, using queued toggles
     * first. With a full crawl it removes rows deleted or hidden on the server and clears stale
     * local duplicates. Each server file is then sorted into download, replace, cache refill or
     * cache import. It sets the pass's download countdown and queues the work.
     */
    public final void reconcileLocalFiles(List<HubGpxFile> serverFiles, boolean crawlComplete,
                                          boolean force, int communityQueued) {

        if (stopped) return;

        if (gpxDataStore == null) {
            Log.w(TAG, "gpxDataStore is null, skipping sync");
            finishSync();
            return;
        }

        // A pending id hides its server file from this pass while the server still lists it. Ids
        // the server dropped leave the set.
        if (!pendingRefreshIds.isEmpty() && serverFiles != null) {
            List<HubGpxFile> masked = new ArrayList<>(serverFiles.size());
            Set<String> maskedIds = new HashSet<>();
            for (HubGpxFile hf : serverFiles) {
                if (hf == null) continue;
                String hid = hf.getId();
                if (hid != null && pendingRefreshIds.contains(hid)) {

                    maskedIds.add(hid);
                } else {
                    masked.add(hf);
                }
            }

            Iterator<String> it = pendingRefreshIds.iterator();
            while (it.hasNext()) {
                if (!maskedIds.contains(it.next())) it.remove();
            }
            serverFiles = masked;
        }

        Set<String> serverHubGpxIds = new HashSet<>();

        Set<String> shownOnMap = new HashSet<>();
        if (serverFiles != null) {
            for (HubGpxFile hf : serverFiles) {
                serverHubGpxIds.add(hf.getId());

                // A queued toggle outranks the server's flag when deciding what counts as shown.
                if (lookupShowOnMapOverride(hf)) shownOnMap.add(hf.getId());
            }
        }

        if (crawlComplete) {
            reconcileMigratedRecordings(serverFiles);
        }

        List<GpxFile> localFiles = gpxDataStore.listNamed();
        Set<String> localHubIds = new HashSet<>();
        for (GpxFile rec : localFiles) {
            localHubIds.add(rec.getHubId());
        }

        if (crawlComplete) {
            for (GpxFile rec : localFiles) {

                // Collected shares are purged through the share logic, not here.
                if (rec.isCollectedShare()) continue;

                String hubId = rec.getHubId();
                boolean inList = serverHubGpxIds.contains(hubId);
                boolean hiddenOnServer = inList && !shownOnMap.contains(hubId);
                // Example: pass 1 misses the recording, so it is added and deferred. Pass 2 misses
                // it again, so it is removed from the set and deleted below. If it is listed in
                // between, its strike is cleared.
                if (rec.isRecording()) {
                    if (inList) {
                        missingStrikes.remove(hubId);
                        continue;
                    }
                    // A recording must be missing on two passes in a row before it is deleted.
                    if (missingStrikes.add(hubId)) {
                        Log.d(TAG, "Recording missing on server (strike 1/"
                                + MAX_404_STRIKES + "), deferring delete: "
                                + rec.getName() + " (hubId=" + hubId + ")");
                        continue;
                    }
                    missingStrikes.remove(hubId);
                }

                // Listed and shown keeps the row. Hidden removes the row but keeps the bytes. Not
                // listed also deletes the bytes.
                if (inList && !hiddenOnServer) continue;

                if (isRecentlyLoaded(hubId)) {
                    Log.d(TAG, "Reconcile: keeping recently toggled-on " + rec.getName()
                            + " (hubId=" + hubId + ") — show_on_map server"
                            + " push may not have committed yet");
                    continue;
                }
                Log.d(TAG, (inList ? "Removing show_on_map=false file: "
                        : "Removing deleted file: ")
                        + rec.getName() + " (hubId=" + hubId + ")");
                String recordId = rec.getLocalId();
                gpxDataStore.removeFile(recordId);
                if (!inList) {
                    deleteCachedFiles(hubId);
                }
                mainHandler.post(() -> {
                    if (syncListener != null) syncListener.onRecordingRemoved(recordId);
                });
            }
        } else {

            Log.w(TAG, "Skipping local-file reconcile — crawl was partial (offline /"
                    + " network error). Cached files preserved; next full sync will reconcile.");
        }

        if (crawlComplete && serverFiles != null && !serverFiles.isEmpty()) {
            Map<String, HubGpxFile> byName = new HashMap<>();
            for (HubGpxFile hf : serverFiles) {
                String k = hf.getTitle();
                if (k == null || k.isEmpty()) continue;
                byName.put(normalizeFileKey(k), hf);
            }
            long nowMs = System.currentTimeMillis();
            for (GpxFile rec : gpxDataStore.getAllFiles()) {
                if (rec == null) continue;

                if (rec.getHubId() != null) continue;

                if (rec.isRecording()) continue;

                if (rec.isDraft()) continue;
                long ageMs = nowMs - rec.getCreatedAt();
                // Rows younger than one hour are left alone. A negative age, from a clock set
                // back, does not count as young.
                if (ageMs >= 0 && ageMs < 60 * 60_000L) continue;
                String k = rec.getName();
                if (k == null || k.isEmpty()) continue;
                HubGpxFile sameName = byName.get(normalizeFileKey(k));
                if (sameName == null) continue;

                // The name match only counts when the section and waypoint counts also match.
                if (!isLocalCopyOfServer(rec, sameName)) {
                    Log.d(TAG, "Keeping local-only file with a server name: " + k
                            + " — different content (local "
                            + (rec.getTracks().size() + rec.getRoutes().size()) + " sections, "
                            + rec.getWaypoints().size() + " waypoints)");
                    continue;
                }
                Log.w(TAG, "Removing stale local-only duplicate: " + k
                        + " (localId=" + rec.getLocalId() + ", ageMs=" + ageMs + ") — server already has"
                        + " a synced row for this name");
                String recordId = rec.getLocalId();
                gpxDataStore.removeFile(recordId);
                mainHandler.post(() -> {
                    if (syncListener != null) syncListener.onRecordingRemoved(recordId);
                });
            }
        }

        Set<String> uniqueReplace = new LinkedHashSet<>();
        Set<String> uniqueRefresh = new LinkedHashSet<>();
        Set<String> uniqueMissing = new LinkedHashSet<>();
        Set<String> uniqueStatusOnly = new LinkedHashSet<>();
        int processedCount = 0, nullIdCount = 0, duplicateCount = 0, alreadyCachedCount = 0;
        if (serverFiles != null) {
            Set<String> seen = new HashSet<>();
            for (HubGpxFile hf : serverFiles) {
                String hubId = hf.getId();
                if (hubId == null) {
                    nullIdCount++;
                    continue;
                }
                if (!seen.add(hubId)) {
                    duplicateCount++;
                    continue;
                }
                processedCount++;
                // Files without a local row: no bytes means download. Bytes for a shown file that
                // is newer on the server also means download. Otherwise the file counts as cached
                // and, if shown, is imported from cache.
                if (!localHubIds.contains(hubId)) {

                    if (!hasCachedBytes(hubId)) {
                        uniqueMissing.add(hubId);
                    } else if (lookupShowOnMapOverride(hf) && needsRefresh(hf)) {
                        uniqueMissing.add(hubId);
                    } else {
                        if (lookupShowOnMapOverride(hf)) uniqueStatusOnly.add(hubId);
                        alreadyCachedCount++;
                    }
                } else {
                    GpxFile rec = gpxDataStore.findByHubId(hubId);
                    if (hasPendingLocalEdit(rec)) {
                        Log.d(TAG, "  keep '" + hf.getTitle()
                                + "' — local edit not on the HUB yet");
                        continue;
                    }
                    boolean hasLocal = rec != null;
                    boolean localEdited = hasLocal && rec.hasLocalEdit();
                    long serverMs = hf.getModified();
                    long localHubMs = hasLocal ? rec.getHubModified() : 0L;
                    // A recording with no baseline adopts the server time instead of downloading
                    // again. That makes serverNewer false for it in this pass.
                    if (hasLocal && rec.isRecording()
                            && localHubMs == 0L && serverMs > 0) {
                        rec.setHubModified(serverMs);
                        gpxDataStore.upsertFile(rec);
                        Log.d(TAG, "Recording baseline adopted (no re-download): "
                                + hf.getTitle() + " serverMod=" + serverMs);
                        localHubMs = serverMs;
                    }
                    boolean serverNewer = hasLocal
                            ? (serverMs > 0 && serverMs > localHubMs)
                            : false;

                    boolean uncertainVintage = hasLocal
                            ? isCachedWithUnknownVintage(hubId)
                            : false;

                    // Example: force with server 200 and local 200, and a known cache version,
                    // matches. No forced replace happens. Local edits block forced and count-based
                    // replaces, but not serverNewer.
                    boolean timestampsMatch = serverMs > 0 && localHubMs > 0
                            && serverMs == localHubMs && !uncertainVintage;

                    boolean forceRefresh = force && hasLocal
                            && !timestampsMatch && !localEdited;

                    boolean countsDiffer = hasLocal
                            && !rec.isRecording() && !localEdited
                            && needsDownload(hf, rec);
                    Log.d(TAG, "  cmp '" + hf.getTitle()
                            + "' serverMod=" + serverMs
                            + " localMod=" + localHubMs
                            + " importable=" + hasLocal
                            + " serverNewer=" + serverNewer
                            + " forceRefresh=" + forceRefresh
                            + (force && timestampsMatch
                            ? " (force-skipped: timestamps match)" : "")
                            + (uncertainVintage ? " (cache provenance unknown)" : "")
                            + (countsDiffer ? " (counts mismatch)" : "")
                            + (localEdited ? " (local edit kept"
                            + (serverNewer ? ", HUB copy changed — comparing points)" : ")") : "")
                            + " hasCache=" + hasCachedBytes(hubId));

                    if (serverNewer || countsDiffer || forceRefresh) {
                        uniqueReplace.add(hubId);
                        // Recorded so needsDownload does not queue this server version again on a
                        // later pass.
                        serverMods.put(hubId, serverMs);
                    } else if (hasLocal && !hasCachedBytes(hubId)) {
                        uniqueRefresh.add(hubId);
                    }
                }
            }
        }

        final int total = uniqueReplace.size() + uniqueRefresh.size()
                + uniqueMissing.size();

        // Cache imports are not counted. clearDownloadQueue also drops tasks left from an earlier
        // pass and resets the in-flight count.
        pendingDownloads.set(total + communityQueued);
        clearDownloadQueue();
        Log.d(TAG, "processSyncResult: serverFiles="
                + (serverFiles != null ? serverFiles.size() : 0)
                + " localSynced=" + localFiles.size()
                + " pendingDownloads=" + total
                + " communityDownloads=" + communityQueued
                + " cacheImports=" + uniqueStatusOnly.size()
                + " crawlComplete=" + crawlComplete
                + " [nullId=" + nullIdCount + " dupId=" + duplicateCount
                + " notLocal=" + processedCount
                + " alreadyCached=" + alreadyCachedCount + "]");
        if (total == 0 && uniqueStatusOnly.isEmpty()) {
            // When community downloads are pending, the last finishDownload ends the pass instead.
            if (communityQueued == 0) finishSync();
        } else {

            if (serverFiles != null) {
                Set<String> queued = new HashSet<>();
                for (HubGpxFile hf : serverFiles) {
                    String hubId = hf.getId();
                    if (hubId == null || !uniqueReplace.contains(hubId)) continue;
                    if (!queued.add(hubId)) continue;
                    GpxFile local = gpxDataStore.findByHubId(hubId);
                    if (local == null) {

                        Log.w(TAG, "Replace target vanished mid-pass, skipping: "
                                + hf.getTitle());
                        // Counts as one finished download so the countdown still reaches zero.
                        mainHandler.post(this::finishDownload);
                        continue;
                    }
                    Log.d(TAG, "Re-downloading (replace) " + hf.getTitle()
                            + " (server=" + hf.getModified() + ", local=" + local.getHubModified() + ")");
                    enqueueDownload(() -> redownloadUpdated(hf, local));
                }
            }
            if (serverFiles != null) {
                Set<String> queued = new HashSet<>();
                for (HubGpxFile hf : serverFiles) {
                    String hubId = hf.getId();
                    if (hubId == null || !queued.add(hubId)) continue;
                    if (uniqueMissing.contains(hubId)) {
                        enqueueDownload(() -> downloadGpx(hf, false));
                    } else if (uniqueStatusOnly.contains(hubId)) {
                        importCachedGpx(hf, null);
                    }
                }
            }
            if (serverFiles != null) {
                Set<String> queued = new HashSet<>();
                for (HubGpxFile hf : serverFiles) {
                    String hubId = hf.getId();
                    if (hubId == null || !uniqueRefresh.contains(hubId)) continue;
                    if (!queued.add(hubId)) continue;
                    enqueueDownload(() -> refillCache(hf));
                }
            }

            // Covers the case where downloads already finished synchronously, or where there were
            // only cache imports. Example: total 0, two imports, no community work sets the count
            // to 0, so the pass finishes here.
            if (pendingDownloads.get() == 0) finishSync();
        }
    }

    /**
     * The compareAndSet makes repeat calls harmless: only the first call after a start reports.
     * Imported names are copied and cleared under the list's lock. A remembered forced request is
     * posted last.
     */
    public final void finishSync() {
        if (!syncing.compareAndSet(true, false)) return;
        forceSync = false;
        recordSyncTime();
        SyncListener listener = syncListener;
        List<String> imported;
        synchronized (pendingSyncResults) {
            if (!pendingSyncResults.isEmpty()) {
                imported = new ArrayList<>(pendingSyncResults);
                pendingSyncResults.clear();
            } else {
                imported = null;
            }
        }
        if (listener != null && imported != null) {
            mainHandler.post(() -> listener.onFilesImported(imported));
        }
        if (listener != null) {
            mainHandler.post(() -> listener.onSyncFinished());
        }
        if (resyncRequested.compareAndSet(true, false)) {
            mainHandler.post(this::requestForcedSync);
        }
    }

    /**
     * True when cached bytes exist, the server gives a positive time, and the cached version is
     * unknown or older. Example: cached 100 against server 150 answers true.
     */
    public boolean needsRefresh(HubGpxFile hubGpxFile) {
        if (hubGpxFile == null || !hasCachedBytes(hubGpxFile.getId())) return false;
        long serverMod = hubGpxFile.getModified();
        if (serverMod <= 0) return false;
        long cachedMod = readCachedBytesVersion(hubGpxFile.getId());
        return cachedMod <= 0 || cachedMod < serverMod;
    }

    /**
     * Downloads and overwrites the cache without importing. Success, caught errors, running out of
     * memory and network errors all end with finishDownload on the main thread.
     */
    public final void refillCache(HubGpxFile hubFile) {
        Log.d(TAG, "Refilling cache for: " + hubFile.getTitle() + " (id=" + hubFile.getId() + ")");
        hubClient.downloadGpxContent(hubFile.getId(), true, new HubApiService.StreamCallback() {
            @Override
            public void onSuccess(InputStream body, String serverModificationTime) {
                try {
                    byte[] bytes = readStreamBytes(body);
                    writeCachedBytes(hubFile.getId(), bytes, hubFile.getModified());
                    Log.d(TAG, "Refilled cache: " + hubFile.getTitle() + " (" + bytes.length + " bytes)");
                } catch (Exception e) {
                    Log.e(TAG, "Cache refill error for " + hubFile.getTitle() + ": " + e.getMessage(), e);
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "Cache refill skipped, not enough memory for " + hubFile.getTitle(), e);
                }
                mainHandler.post(() -> finishDownload());
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Cache refill download error for " + hubFile.getTitle() + ": " + error);
                trackSync403(error);
                mainHandler.post(() -> finishDownload());
            }
        });
    }

    /**
     * Matches the substrings 403 or 401 anywhere in the message.
     */
    public static boolean isAuthError(String errorMessage) {
        if (errorMessage == null) return false;

        boolean hit = errorMessage.contains("403") || errorMessage.contains("401");
        return hit;
    }

    /**
     * Counts consecutive auth errors; any other error resets the run. On the third in a row it
     * reports breadcrumb and event, where failures are ignored, and declares the session dead once
     * per pass. Example: 403, 401, 403 fires; 403, 403, timeout resets to 0.
     */
    public final void trackSync403(String errorMessage) {

        if (authBurstFired) return;
        if (!isAuthError(errorMessage)) {
            consecutive403s.set(0);
            return;
        }
        int n = consecutive403s.incrementAndGet();
        if (n >= 3) {
            authBurstFired = true;
            Log.w(TAG, "Saw " + n + " consecutive 403s during sync — session"
                    + " is server-side-degraded, firing SessionExpiredBus to prompt re-login");
            try {
                CrashReporter.addBreadcrumb("hubauth",
                        "gpx_sync_403_burst: " + n + " consecutive 403s");
                JSONObject ctx = new JSONObject();
                ctx.put("path", "gpx_download");
                ctx.put("http_code", 403);
                ctx.put("error_code", "consecutive_403_burst");
                ctx.put("fired_session_expired", true);
                CrashReporter.logEvent("gpx_sync_403_burst", ctx);
            } catch (Throwable ignored) {

            }
            HubSessionStore.declareSessionDead("gpx_sync_auth_burst");
        }
    }

    /**
     * Entries older than 30 seconds are removed as they are read.
     */
    public final boolean wasRecentlyToggledOn(String hubId) {
        if (hubId == null) return false;
        Long t = recentlyToggledAt.get(hubId);
        if (t == null) return false;
        if (System.currentTimeMillis() - t < 30_000) return true;
        recentlyToggledAt.remove(hubId);
        return false;
    }

    public void markRecentlyToggledOn(String hubId) {
        if (hubId != null && !hubId.isEmpty()) {
            recentlyToggledAt.put(hubId, System.currentTimeMillis());
        }
    }

    public void forgetRecentToggle(String hubGpxId) {
        if (hubGpxId != null) recentlyToggledAt.remove(hubGpxId);
    }

    /**
     * Both maps get the same time: loadedAt for the 30-second recency check, switchOnAt for the
     * 10-minute deadline.
     */
    public void markLoaded(String hubGpxId) {
        if (hubGpxId == null || hubGpxId.isEmpty()) return;
        loadedAt.put(hubGpxId, System.currentTimeMillis());
        switchOnAt.put(hubGpxId, System.currentTimeMillis());
    }

    public void forgetLoaded(String hubGpxId) {
        if (hubGpxId == null) return;
        loadedAt.remove(hubGpxId);
        switchOnAt.remove(hubGpxId);
    }

    public final boolean isRecentlyLoaded(String hubGpxId) {
        if (hubGpxId == null) return false;
        Long t = loadedAt.get(hubGpxId);
        if (t == null) return false;
        if (System.currentTimeMillis() - t < RECENTLY_LOADED_MS) return true;
        loadedAt.remove(hubGpxId);
        return false;
    }

    /**
     * Removes the entry it reads, so only the first call after a switch-on can answer true, within
     * 600000 ms.
     */
    public final boolean isValidDeadline(String hubGpxId) {
        if (hubGpxId == null) return false;
        Long t = switchOnAt.remove(hubGpxId);
        return t != null && System.currentTimeMillis() - t < 600_000L;
    }

    /**
     * False when the server reports no counts, or when tracks plus routes and waypoints match
     * locally. Example: server 2 tracks and 1 route against local 3 sections matches. A mismatch
     * answers true unless serverMods already holds this exact server time.
     */
    public final boolean needsDownload(HubGpxFile serverFile, GpxFile local) {
        if (serverFile == null || serverFile.getId() == null) return false;
        if (local == null) return false;

        int serverTracks = serverFile.getTrackCount();
        int serverRoutes = serverFile.getRouteCount();
        int serverWps = serverFile.getWaypointCount();

        if (serverTracks <= 0 && serverRoutes <= 0 && serverWps <= 0) return false;

        if (serverTracks + serverRoutes == local.getTracks().size() + local.getRoutes().size()
                && serverWps == local.getWaypoints().size()) {
            return false;
        }

        Long known = serverMods.get(serverFile.getId());
        return known == null || known != serverFile.getModified();
    }

    /**
     * Writes the bytes, then the ASCII decimal version file. A failed data write removes both
     * files. A failed version write removes only the version, leaving bytes of unknown vintage
     * that later passes treat as needing a refresh.
     */
    public final void writeCachedBytes(String hubGpxId, byte[] bytes, long serverUpdatedAtSeconds) {
        File outFile = cacheFile(hubGpxId);
        File verFile = versionFile(hubGpxId);
        try (FileOutputStream out = new FileOutputStream(outFile)) {
            out.write(bytes);
        } catch (Exception e) {
            Log.w(TAG, "writeCachedBytes failed for " + hubGpxId + ": " + e.getMessage());
            if (outFile.exists()) outFile.delete();
            if (verFile.exists()) verFile.delete();
            return;
        }

        try (FileOutputStream out = new FileOutputStream(verFile)) {
            out.write(Long.toString(serverUpdatedAtSeconds)
                    .getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            Log.w(TAG, "writeCachedBytes: version sidecar failed for " + hubGpxId
                    + ": " + e.getMessage());
            if (verFile.exists()) verFile.delete();
        }
    }

    /**
     * Returns 0 for a missing, empty or unreadable version file. The parsed value goes through
     * HubGpxFile.normalizeMillis before callers compare it.
     */
    public final long readCachedBytesVersion(String hubGpxId) {
        if (hubGpxId == null) return 0;
        File verFile = versionFile(hubGpxId);
        if (!verFile.exists() || verFile.length() == 0) return 0;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(verFile)))) {
            String line = reader.readLine();

            return line != null ? HubGpxFile.normalizeMillis(Long.parseLong(line.trim())) : 0;
        } catch (Exception e) {
            Log.w(TAG, "readCachedBytesVersion failed for " + hubGpxId + ": " + e.getMessage());
            return 0;
        }
    }

    public final boolean isCachedWithUnknownVintage(String hubGpxId) {
        return hasCachedBytes(hubGpxId) && readCachedBytesVersion(hubGpxId) <= 0;
    }

    /**
     * Parses the cached bytes and returns PointsFingerprint's value, or null when there are no
     * bytes or anything fails.
     */
    public final String cachedPointsFingerprint(String hubGpxId) {
        File file = cacheFile(hubGpxId);
        if (!file.exists() || file.length() == 0) return null;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            GpxFile parsed = GpxParser.parseStream(in, hubGpxId);
            return parsed != null ? PointsFingerprint.compute(parsed) : null;
        } catch (Throwable e) {
            Log.w(TAG, "cachedPointsFingerprint failed for " + hubGpxId + ": " + e.getMessage());
            return null;
        }
    }

    public void deleteCachedFiles(String hubGpxId) {
        if (hubGpxId == null) return;
        File file = cacheFile(hubGpxId);
        if (file.exists()) file.delete();
        File version = versionFile(hubGpxId);
        if (version.exists()) version.delete();
    }

    /**
     * Tasks already running still call finishDownload later. releaseDownloadSlot's positive check
     * keeps the count from going below zero.
     */
    public final void clearDownloadQueue() {
        synchronized (queueLock) {
            downloadQueue.clear();
            inFlightDownloads = 0;
        }
    }

    /**
     * Drains at once, so a free slot starts the task on the calling thread.
     */
    public final void enqueueDownload(Runnable task) {
        synchronized (queueLock) {
            downloadQueue.add(task);
        }
        drainDownloadQueue();
    }

    /**
     * Tasks run on the calling thread outside the lock, so a task that finishes synchronously can
     * re-enter through finishDownload. The loop stops at three in flight or an empty queue.
     * Example: five tasks queued, each starting an async download, start three now and two wait
     * for releases.
     */
    public final void drainDownloadQueue() {
        while (true) {
            final Runnable task;
            final int inFlight;
            final int waiting;
            synchronized (queueLock) {
                if (inFlightDownloads >= DOWNLOAD_CONCURRENCY) return;
                task = downloadQueue.poll();
                if (task == null) return;
                inFlight = ++inFlightDownloads;
                waiting = downloadQueue.size();
            }
            Log.d(TAG, "Sync download gate: starting (" + inFlight
                    + " in flight, " + waiting + " waiting)");
            task.run();
        }
    }

    /**
     * The slot is freed before the countdown, so waiting tasks can start even when this was the
     * last download. A count at or below zero finishes the pass, which finishSync guards against
     * repeats.
     */
    public final void finishDownload() {
        releaseDownloadSlot();
        if (pendingDownloads.decrementAndGet() <= 0) {
            finishSync();
        }
    }

    public final void releaseDownloadSlot() {
        synchronized (queueLock) {
            if (inFlightDownloads > 0) inFlightDownloads--;
        }
        drainDownloadQueue();
    }

    /**
     * Example: refused when the store weighed 80000 points. Once it weighs 70000 the skip is
     * cleared and loading is tried again.
     */
    public final boolean isBudgetSkipped(String hubGpxId) {
        if (hubGpxId == null) return false;
        Long watermark = budgetSkipped.get(hubGpxId);
        if (watermark == null) return false;

        // Points were freed since the skip, so the file may fit now.
        if (gpxDataStore.totalWeightedPoints() < watermark) {
            budgetSkipped.remove(hubGpxId);
            return false;
        }
        return true;
    }

    /**
     * Returns true when the file does not fit. Each refusal records the store's weighted total as
     * the watermark. The rider is told only on the first refusal or when the rider asked for the
     * load. A rider request also clears the loaded marks so the refused file is not held back by
     * them.
     */
    public final boolean rejectIfFull(GpxFile prospective, HubGpxFile serverFile) {
        String hubGpxId = serverFile != null ? serverFile.getId() : null;
        if (gpxDataStore.hasRoomFor(prospective)) {
            if (hubGpxId != null) budgetSkipped.remove(hubGpxId);
            return false;
        }
        boolean askedByRider = isRecentlyLoaded(hubGpxId);
        boolean newlySkipped = hubGpxId == null
                || budgetSkipped.put(hubGpxId, gpxDataStore.totalWeightedPoints()) == null;
        Log.w(TAG, "Not loaded, Loaded GPX Files is full: "
                + prospective.getName() + " points=" + GpxDataStore.pointCount(prospective)
                + " held=" + gpxDataStore.totalPoints()
                + " weighs=" + gpxDataStore.totalWeightedPoints()
                + " budget=" + ResourceMath.defaultCacheSize()
                + (askedByRider ? " (rider asked)" : " (arrived switched on)"));
        if (askedByRider) forgetLoaded(hubGpxId);
        if (newlySkipped || askedByRider) {
            String name = resolveDisplayName(prospective, serverFile);
            mainHandler.post(() -> {
                if (syncListener != null) syncListener.onLoadBlocked(serverFile, name, askedByRider);
            });
        }
        return true;
    }

    /**
     * Runs on the worker. Reads and parses the cached bytes and stamps the hub id, owner and
     * cached version. It decimates oversized files, applies flags, colour and category, checks
     * room, removes local-only rows with the same name, saves the file and posts delivery. Each
     * failure answers a non-null callback with null on the main thread.
     */
    public void importFromCache(HubGpxFile hubFile, ImportCallback callback, boolean loadNow) {
        File inFile = cacheFile(hubFile.getId());
        if (!inFile.exists() || inFile.length() == 0) {
            Log.w(TAG, "importFromCache: no cached bytes for " + hubFile.getId());
            if (callback != null) mainHandler.post(() -> callback.onImported(null));
            return;
        }
        // A budget skip is bypassed when the rider just asked for this file.
        if (isBudgetSkipped(hubFile.getId()) && !isRecentlyLoaded(hubFile.getId())) {
            if (callback != null) mainHandler.post(() -> callback.onImported(null));
            return;
        }
        // Capped at Integer.MAX_VALUE so a very large file cannot overflow the int.
        final int byteCount =
                (int) Math.min(inFile.length(), Integer.MAX_VALUE);
        GpxFile gpxFile;
        try (InputStream in =
                     new BufferedInputStream(new FileInputStream(inFile),
                             32 * 1024)) {
            gpxFile = GpxParser.parseStream(in, hubFile.getTitle());
        } catch (Exception e) {
            Log.w(TAG, "importFromCache: read failed for " + hubFile.getId() + ": " + e.getMessage());
            if (callback != null) mainHandler.post(() -> callback.onImported(null));
            return;
        }
        if (gpxFile == null) {
            Log.e(TAG, "importFromCache: parse failed for " + hubFile.getId());
            if (callback != null) mainHandler.post(() -> callback.onImported(null));
            return;
        }
        gpxFile.setHubId(hubFile.getId());
        gpxFile.setHubOwnerId(session.getUserId());
        long cachedBytesVersion = readCachedBytesVersion(hubFile.getId());
        // Uses the cached version, not the server time. A stale or unknown copy then looks older
        // on the next pass and gets downloaded again.
        gpxFile.setHubModified(cachedBytesVersion);
        if (cachedBytesVersion <= 0
                || cachedBytesVersion < hubFile.getModified()) {
            Log.d(TAG, "importFromCache: cached bytes for '" + hubFile.getTitle()
                    + "' are " + (cachedBytesVersion <= 0 ? "of unknown vintage" : "stale")
                    + " (bytesVersion=" + cachedBytesVersion + ", serverMod="
                    + hubFile.getModified() + ") — next sync pass will re-download");
        }
        gpxFile.setFromHub(true);

        if (shouldDecimate(byteCount, gpxFile)) {
            int before = gpxFile.getPointCount();
            int after = RouteSimplifier.simplify(gpxFile);
            Log.w(TAG, "importFromCache: decimated oversized " + gpxFile.getName()
                    + " bytes=" + byteCount + " points=" + before + " → " + after);
        }
        applyImportFlags(gpxFile, hubFile, loadNow);
        if (hubFile.hasColor()) {
            gpxFile.setColor(hubFile.getColor());
        }
        applyServerCategory(gpxFile, hubFile);
        ColorOverrides.apply(appContext, gpxFile);
        if (rejectIfFull(gpxFile, hubFile)) {
            if (callback != null) mainHandler.post(() -> callback.onImported(null));
            return;
        }
        claimStaleLocalRows(gpxFile, hubFile);
        gpxDataStore.saveFile(gpxFile);
        Log.d(TAG, "importFromCache: imported " + gpxFile.getName());
        mainHandler.post(() -> deliverImport(this, false, gpxFile, hubFile, callback));
    }

    /**
     * Static and given the instance explicitly. announce adds a single-name onFilesImported before
     * onFileImported. The callback, if any, comes last.
     */
    public static void deliverImport(HubGpxSync sync, boolean announce, GpxFile gpxFile,
                                     HubGpxFile hubFile, ImportCallback callback) {
        if (sync.syncListener != null) {
            if (announce) {
                sync.syncListener.onFilesImported(
                        Collections.singletonList(resolveDisplayName(gpxFile, hubFile)));
            }
            sync.syncListener.onFileImported(gpxFile);
        }
        if (callback != null) {
            callback.onImported(gpxFile);
        }
    }

    /**
     * Removes local-only, non-recording rows whose normalized name equals the imported file's. No
     * count check is done here, unlike the duplicate pass in reconcileLocalFiles.
     */
    public final void claimStaleLocalRows(GpxFile gpxFile, HubGpxFile hubFile) {
        if (gpxDataStore == null || gpxFile == null) return;
        String name = gpxFile.getName();
        if (name == null || name.isEmpty()) return;
        String key = normalizeFileKey(name);
        List<String> staleIds = new ArrayList<>();
        for (GpxFile rec : gpxDataStore.getAllFiles()) {
            if (rec == null || rec.getHubId() != null || rec.isRecording()) continue;
            String other = rec.getName();
            if (other != null && !other.isEmpty() && key.equals(normalizeFileKey(other))) {
                staleIds.add(rec.getLocalId());
            }
        }
        for (String localId : staleIds) {
            Log.d(TAG, "Claimed stale local-only row '" + name + "' (localId=" + localId
                    + ") — superseded by synced HUB file " + hubFile.getId());
            gpxDataStore.removeFile(localId);
        }
    }

    /**
     * The replace itself and its completion accounting happen in UpdateReplaceCallback.
     */
    public final void redownloadUpdated(HubGpxFile hubFile, GpxFile local) {
        Log.d(TAG, "Re-downloading updated file: " + hubFile.getTitle()
                + " (id=" + hubFile.getId() + ")");
        hubClient.downloadGpxContent(hubFile.getId(), true, new UpdateReplaceCallback(this, hubFile, local));
    }

    /**
     * Ids that are null or empty are skipped without a request.
     */
    public final void redownloadCollectedGpx(HubGpxFile hf, long serverV) {
        final String hubId = hf.getId();
        final String token = hf.getShareToken();
        final String title = hf.getTitle();
        long modSeconds = hf.getModified();
        if (hubId == null || hubId.isEmpty()) return;
        hubClient.downloadGpxContent(hubId, true,
                new CollectedGpxRedownloadCallback(this, hubId, modSeconds, token, serverV, title, hf));
    }

    /**
     * Known-missing and budget-skipped files (unless the rider just asked) count as finished at
     * once, so the pass countdown still moves.
     */
    public final void downloadGpx(HubGpxFile hubFile, boolean loadNow) {
        if (hubFile != null && hubFile.getId() != null
                && missingOnServer.contains(hubFile.getId())) {
            Log.d(TAG, "Skipping known-missing GPX (server 404): " + hubFile.getTitle());
            mainHandler.post(this::finishDownload);
            return;
        }
        if (hubFile != null && isBudgetSkipped(hubFile.getId())
                && !isRecentlyLoaded(hubFile.getId())) {
            mainHandler.post(this::finishDownload);
            return;
        }
        Log.d(TAG, "Downloading: " + hubFile.getTitle() + " (id=" + hubFile.getId() + ")");
        hubClient.downloadGpxContent(hubFile.getId(), true, new DownloadImportCallback(this, hubFile, loadNow));
    }

    /**
     * Streams the roadbook to disk and syncs it to storage before recording the owner version, so
     * a recorded version always has bytes behind it. A failed write deletes the partial file and
     * leaves the version untouched. The next refresh then finds no file and pre-caches again.
     */
    public final void precacheRoadbook(Roadbook rb, long serverV) {
        final String id = rb.getId();
        final String token = rb.getShareToken();
        if (id == null || id.isEmpty()) return;
        File outFile = roadbookFile(id);
        hubClient.downloadRoadbookContent(id, true, new HubApiService.StreamCallback() {
            @Override
            public void onSuccess(InputStream body, String serverModificationTime) {
                try (InputStream in = body;
                     FileOutputStream out = new FileOutputStream(outFile)) {
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                    out.flush();
                    out.getFD().sync();
                    if (token != null && !token.isEmpty()) {
                        shareStore.setOwnerVersion(token, serverV);
                    }
                    Log.d(TAG, "Pre-cached collected roadbook share bytes: id=" + id
                            + " (ownerV=" + serverV + ")");
                    notifyUiRefresh();
                } catch (Exception e) {
                    Log.w(TAG, "precacheRoadbookShareBytes write failed for "
                            + id + ": " + e.getMessage());
                    if (outFile.exists()) outFile.delete();
                }
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "precacheRoadbookShareBytes failed for " + id + ": "
                        + error + " (will retry next online REFRESH)");
            }
        });
    }

    /**
     * Like precacheRoadbook, but also tells roadbookListener on the main thread once the new file
     * is written.
     */
    public final void redownloadRoadbook(Roadbook rb, long serverV) {
        final String id = rb.getId();
        final String token = rb.getShareToken();
        if (id == null || id.isEmpty()) return;
        final File outFile = roadbookFile(id);
        hubClient.downloadRoadbookContent(id, true, new HubApiService.StreamCallback() {
            @Override
            public void onSuccess(InputStream body, String serverModificationTime) {
                boolean ok = false;
                try (InputStream in = body;
                     FileOutputStream out = new FileOutputStream(outFile)) {
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                    out.flush();
                    out.getFD().sync();
                    ok = true;
                } catch (Exception e) {
                    Log.w(TAG, "redownloadRoadbookShareBytes write failed for "
                            + id + ": " + e.getMessage());
                    if (outFile.exists()) outFile.delete();
                }
                if (!ok) return;
                if (token != null && !token.isEmpty()) {
                    shareStore.setOwnerVersion(token, serverV);
                }
                Log.d(TAG, "Re-downloaded collected roadbook share:"
                        + " id=" + id + " (ownerV=" + serverV + ")");
                RoadbookListener cl = roadbookListener;
                if (cl != null) {
                    mainHandler.post(() -> cl.onRoadbookReady(id, outFile));
                }
                notifyUiRefresh();
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "redownloadRoadbookShareBytes net error for "
                        + id + ": " + error + " (will retry next online REFRESH)");
            }
        });
    }

    /**
     * The .gpx and .ver files share one sanitized stem in gpxCacheDir, so deleting by id removes
     * both.
     */
    public final File cacheFile(String hubGpxId) {
        return new File(gpxCacheDir, sanitizeFileName(hubGpxId) + ".gpx");
    }

    public final File versionFile(String hubGpxId) {
        return new File(gpxCacheDir, sanitizeFileName(hubGpxId) + ".ver");
    }

    /**
     * Looks in roadbookDir and returns the file only when it exists and is non-empty, otherwise
     * null.
     */
    public File cachedGpxFile(String hubFileId) {
        if (hubFileId == null || hubFileId.isEmpty()) return null;
        File f = roadbookFile(hubFileId);
        return (f.exists() && f.length() > 0) ? f : null;
    }

    public final File roadbookFile(String hubGpxId) {
        return new File(roadbookDir, sanitizeFileName(hubGpxId) + ".gpx");
    }

    /**
     * Every character outside letters, digits, underscore and hyphen becomes an underscore, so
     * "a/b:c" gives "a_b_c". A null id throws NullPointerException, and the callers shown check
     * for null first.
     */
    public static String sanitizeFileName(String id) {
        return id.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    /**
     * Same blocking pattern as listCollectedGpx. Only the file list is kept; subfolders and extras
     * are ignored.
     */
    public final boolean fetchCommunityCollection(List<HubGpxFile> out) {
        final Object lock = new Object();
        final boolean[] done = {false};
        final boolean[] succeeded = {false};
        final List<HubGpxFile>[] result = new List[]{null};
        hubClient.loadCommunityCollection(true, new HubApiService.FolderListCallback() {
            @Override
            public void onSuccess(List subfolders, List files, List extras, Integer userId) {
                result[0] = files;
                succeeded[0] = true;
                synchronized (lock) {
                    done[0] = true;
                    lock.notify();
                }
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "Community collection sync error: " + error);
                synchronized (lock) {
                    done[0] = true;
                    lock.notify();
                }
            }
        });
        synchronized (lock) {
            while (!done[0]) {
                try {
                    lock.wait(10000);
                } catch (InterruptedException e) {
                    return false;
                }
                if (!done[0]) break;
            }
        }
        if (result[0] != null) out.addAll(result[0]);
        return succeeded[0];
    }

    public final Set<String> getCommunityListedIds(String userId) {
        if (userId == null || userId.isEmpty()) return new HashSet<>();
        Set<String> stored = prefs.getStringSet(COMMUNITY_LISTED_IDS_PREFIX.concat(userId), null);
        // Returns a copy, because a set handed out by SharedPreferences must not be modified.
        return stored != null ? new HashSet<>(stored) : new HashSet<>();
    }

    public final void persistCommunityListedIds(String userId, Set<String> ids) {
        if (userId == null || userId.isEmpty() || ids == null) return;
        // Skips the write when nothing changed. commit writes synchronously, which is acceptable
        // on the worker.
        if (ids.equals(getCommunityListedIds(userId))) return;
        prefs.edit()
                .putStringSet(COMMUNITY_LISTED_IDS_PREFIX.concat(userId), new HashSet<>(ids))
                .commit();
    }

    /**
     * A queued toggle wins over the server's flag.
     */
    public final boolean lookupShowOnMapOverride(HubGpxFile hubFile) {
        Boolean queuedFlag = PendingToggleStore.getToggle(appContext, hubFile.getId());
        if (queuedFlag != null) return queuedFlag;
        return hubFile.isShowOnMap();
    }

    /**
     * False without a filter or with an empty token. Otherwise the filter decides.
     */
    public final boolean isCollectedShareCurrent(String shareToken, String fileId) {
        CollectionFilter filter = collectionFilter;
        return filter != null && shareToken != null && !shareToken.isEmpty()
                && filter.matchesShare(shareToken, fileId);
    }

    /**
     * The shown code delivers onImported on the main thread, with null when nothing was imported.
     */
    public interface ImportCallback {
        void onImported(GpxFile gpxFile);
    }

    /**
     * Calls from the shown code are posted to the main thread and read the listener field only
     * when they run.
     */
    public interface CollectedShareListener {

        void onShareEnded(CollectedShareStore.CollectedShare share);

        void onShareRevoked(CollectedShareStore.CollectedShare share);

        void onSharesChanged();

        void onShareAutoLoad(CollectedShareStore.CollectedShare share);

        void onShareExpired(CollectedShareStore.CollectedShare share);

        void onShareRemoved(String hubId);
    }

    public interface CollectionFilter {

        void onIdsUpdated(Set<String> shareTokens);

        boolean matchesShare(String token, String hubId);
    }

    public interface RoadbookListener {

        void onRoadbookReady(String arrangeId, File file);
    }

    public static String normalizeFileKey(String fileName) {
        // Sanitize, trim, lowercase with Locale.US, then drop a trailing .gpx. If sanitizing
        // leaves " Ride.GPX " as is, the key becomes "ride".
        String key = UrlDecoder.sanitizeUrlText(fileName).trim().toLowerCase(Locale.US);
        if (key.endsWith(".gpx")) {
            key = key.substring(0, key.length() - 4);
        }
        return key;
    }

    /**
     * Tries the parsed name, then the server title, then the id, ignoring blank names and titles,
     * and falls back to a fixed label.
     */
    public static String resolveDisplayName(GpxFile gpxFile, HubGpxFile hubFile) {
        if (gpxFile != null) {
            String name = gpxFile.getName();
            if (name != null && !name.trim().isEmpty()) {
                return name;
            }
        }
        if (hubFile != null) {
            String title = hubFile.getTitle();
            if (title != null && !title.trim().isEmpty()) {
                return title;
            }
            String id = hubFile.getId();
            if (id != null && !id.isEmpty()) {
                return id;
            }
        }
        return "(unnamed)";
    }

    public static byte[] readStreamBytes(InputStream stream) throws IOException {
        // Closes the given stream as well, since it is one of the try resources.
        try (InputStream in = stream;
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16384];
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
            }
            return out.toByteArray();
        }
    }

    public static boolean shouldDecimate(int inputBytes, GpxFile parsed) {
        // Decimates when the input exceeds 5242880 bytes (5 × 1024 × 1024) or the parsed file
        // holds more than 50000 points.
        return inputBytes > 5242880
                || (parsed != null && parsed.getPointCount() > 50000);
    }

    public static void applyImportFlags(GpxFile gpx, HubGpxFile serverFile, boolean loadNow) {
        gpx.setCommunity(serverFile.isCommunity());

        // A collection copy only when loaded now and the server file is a community file.
        gpx.setCollectionCopy(loadNow && serverFile.isCommunity());
    }

    public static boolean hasCountMismatch(HubGpxFile hubFile, GpxFile local) {
        int serverTracks = hubFile.getTrackCount();
        int serverRoutes = hubFile.getRouteCount();
        int serverWps = hubFile.getWaypointCount();

        // A server that reports no counts never counts as a mismatch.
        if (serverTracks <= 0 && serverRoutes <= 0 && serverWps <= 0) return false;
        int localTracksRoutes = local.getTracks().size() + local.getRoutes().size();
        int localWps = local.getWaypoints().size();
        return serverTracks + serverRoutes != localTracksRoutes || serverWps != localWps;
    }

    /**
     * Needs counts from the server and an exact match of tracks plus routes and of waypoints.
     * Detached rows never qualify, and a server with no counts answers false.
     */
    public static boolean isLocalCopyOfServer(GpxFile local, HubGpxFile server) {
        if (local == null || server == null) return false;

        if (local.isDetached()) return false;

        int serverTracksRoutes = server.getTrackCount()
                + server.getRouteCount();
        int serverWps = server.getWaypointCount();

        if (serverTracksRoutes == 0 && serverWps == 0) return false;
        return serverTracksRoutes == local.getTracks().size() + local.getRoutes().size()
                && serverWps == local.getWaypoints().size();
    }

    public static void applyServerCategory(GpxFile gpx, HubGpxFile serverFile) {
        if (gpx == null || serverFile == null) return;
        String server = serverFile.getCategory();
        // An empty or "none" category changes nothing.
        if (server == null || server.isEmpty() || "none".equals(server)) return;

        // Only sections without their own tag take the server's category.
        for (GpxTrack t : gpx.getTracks()) {
            boolean ypTagged = (t.getCategory() != null && !t.getCategory().isEmpty())
                    || (t.getActivity() != null && !t.getActivity().isEmpty());
            if (!ypTagged) t.setCategory(server);
        }

        for (GpxRoute r : gpx.getRoutes()) {
            boolean ypTagged = (r.getCategory() != null && !r.getCategory().isEmpty())
                    || (r.getActivity() != null && !r.getActivity().isEmpty());
            if (!ypTagged) r.setCategory(server);
        }

    }

    /**
     * Pairs routes by index and carries over disabled vias only when both routes have the same
     * number of points. Every point must also sit within 1e-6 degrees in latitude and longitude.
     * Matching routes copy the disabled flags and clear the routed track and routing summary. Any
     * error is logged and stops the carry-over.
     */
    public static void preserveDisabledVias(GpxFile local, GpxFile fresh) {
        if (local == null || fresh == null) return;
        try {
            List<GpxRoute> oldRoutes = local.getRoutes();
            List<GpxRoute> newRoutes = fresh.getRoutes();
            if (oldRoutes == null || newRoutes == null) return;
            int count = Math.min(oldRoutes.size(), newRoutes.size());
            routes:
            for (int r = 0; r < count; r++) {
                GpxRoute oldRoute = oldRoutes.get(r);
                GpxRoute newRoute = newRoutes.get(r);
                if (oldRoute == null || newRoute == null) continue;
                List<GpxPoint> oldPoints = oldRoute.getPoints();
                List<GpxPoint> newPoints = newRoute.getPoints();
                if (oldPoints == null || newPoints == null || oldPoints.isEmpty()
                        || oldPoints.size() != newPoints.size()) {
                    continue;
                }
                int disabled = 0;
                for (int i = 0; i < oldPoints.size(); i++) {
                    GpxPoint oldPoint = oldPoints.get(i);
                    GpxPoint newPoint = newPoints.get(i);
                    // Only carried over when every via is still at the same spot.
                    if (oldPoint == null || newPoint == null
                            || Math.abs(oldPoint.getLat() - newPoint.getLat()) > 1e-06
                            || Math.abs(oldPoint.getLon() - newPoint.getLon()) > 1e-06) {
                        continue routes;
                    }
                    if (!oldPoint.isEnabled()) {
                        disabled++;
                    }
                }
                if (disabled == 0) continue;
                for (int i = 0; i < oldPoints.size(); i++) {
                    if (!oldPoints.get(i).isEnabled()) {
                        newPoints.get(i).setEnabled(false);
                    }
                }
                newRoute.setRoutedTrack(null);
                newRoute.setRoutingSummary(null);
                Log.d(TAG, "Preserved " + disabled + " disabled via(s) across replace: '"
                        + fresh.getName() + "' route " + r);
            }
        } catch (Throwable e) {
            Log.w(TAG, "preserveLocalRouteCustomizations failed: " + e.getMessage());
        }
    }

    /**
     * Posted so the listener is read on the main thread when the post runs.
     */
    public final void notifyUiRefresh() {
        mainHandler.post(() -> {
            CollectedShareListener cl = collectedListener;
            if (cl != null) cl.onSharesChanged();
        });
    }

    /**
     * Downloads a collected GPX share's bytes into the cache, stamped with the file's modified
     * time. An empty body changes nothing. On success it records the owner version and resets the
     * auto-load attempts, so tickCollectedShares can try loading again.
     */
    public final void precacheGpxShare(HubGpxFile hf, long serverV) {
        final String hubId = hf.getId();
        final String token = hf.getShareToken();
        long modSeconds = hf.getModified();
        if (hubId == null || hubId.isEmpty()) return;
        hubClient.downloadGpxContent(hubId, true, new HubApiService.StreamCallback() {
            @Override
            public void onSuccess(InputStream body, String serverModificationTime) {
                try {
                    byte[] bytes = readStreamBytes(body);
                    if (bytes.length > 0) {
                        writeCachedBytes(hubId, bytes, modSeconds);
                        if (token != null && !token.isEmpty()) {
                            shareStore.setOwnerVersion(token, serverV);
                        }
                        autoLoadAttempts.remove(hubId);
                        Log.d(TAG, "Pre-cached collected GPX share bytes: id="
                                + hubId + " (" + bytes.length + " bytes,"
                                + " ownerV=" + serverV + ")");
                        notifyUiRefresh();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "precacheGpxShareBytes drain failed for " + hubId + ": " + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "precacheGpxShareBytes failed for " + hubId
                        + ": " + error + " (will retry next online REFRESH)");
            }
        });
    }
}
