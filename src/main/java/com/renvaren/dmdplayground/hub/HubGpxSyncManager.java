/*
 * Keeps the device's GPX library in step with the rider's files on the HUB server. A sync pass
 * runs on one background executor: it crawls the folder tree and the community collection, updates
 * the metadata mirror, and plans removals, replacements, imports and cache refills. Downloads pass
 * through a gate of three concurrent slots, and each one ends in onDownloadFinished on the main
 * thread. When pendingDownloads reaches zero, checkSyncComplete clears the syncing flag and
 * notifies the listener. Raw bytes are cached per hub id beside a version sidecar, while collected
 * shares and queued show-on-map switches follow their own refresh and replay paths.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxDecimator;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.ColorOverrides;
import com.renvaren.dmdplayground.map.gpx.GpxLoadBudget;
import com.renvaren.dmdplayground.map.gpx.GpxParser;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmd2_utils.CheckInternetStatus;
import com.renvaren.dmdplayground.utils.TrustedClock;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Metadata crawls, mirror writes, cache imports and collected-share work all run on the single
 * metadataExecutor, so they never overlap each other. Most listener callbacks are posted to the
 * main looper. The exception is onSyncStarted, which runs on whichever thread called sync() or
 * syncForceRefreshLoaded().
 */
@SuppressWarnings({"DataFlowIssue", "deprecation"})
public class HubGpxSyncManager {
    private static final boolean DEBUG_VERBOSE = false;
    // When true, importFromCache reports every cache import to onLargeFilesAutoHidden as if it
    // were oversized, so the listener's notice can be exercised without a large file.
    private static final boolean DEBUG_FORCE_AUTO_HIDE_SIMULATION = false;
    // Window of 30 seconds after the rider switches a file on. During it, reconcile will not
    // remove the file even if the listing still shows it hidden, and a download may go ahead even
    // though the library was recently refused as full.
    private static final long RECENT_TOGGLE_ON_GUARD_MS = 30_000L;
    // An explicit load intent older than ten minutes (600,000 ms) no longer keeps an oversized
    // download visible; consumeExplicitLoadIntent treats it as absent.
    private static final long EXPLICIT_LOAD_INTENT_TTL_MS = 10 * 60 * 1000L;
    // 5 MiB, that is 5,242,880 bytes. A download above this size counts as oversized whatever its
    // point count.
    private static final int LARGE_GPX_BYTE_THRESHOLD = 5 * 1024 * 1024;
    // A parsed file with more than 50,000 points counts as oversized even when its byte size is
    // small, for example 60,000 points in 3 MB.
    private static final int LARGE_GPX_POINT_THRESHOLD = 50_000;
    // Local-only files imported less than one hour ago are never removed as stale duplicates of a
    // server file with the same name.
    private static final long STALE_DUPLICATE_AGE_GUARD_MS = 60 * 60 * 1000L;

    // Receives the imported file, or null when the cache import could not start, had no bytes,
    // failed to parse or was refused because the library is full.
    public interface ImportCallback { void onImported(GpxFile gpxFile); }

    public interface SyncListener {
        default void onSyncStarted() {}
        default void onMetadataSyncComplete(int fileCount, int folderCount) {}
        void onFileImported(GpxFile gpxFile);
        /**
         * hubFile may be null, and askedInTheApp is true when the rider switched the file on
         * within the guard window rather than it arriving already switched on.
         */
        default void onFileNotLoadedFull(@androidx.annotation.Nullable HubGpxFile hubFile,
                                         String displayName,
                                         boolean askedInTheApp) {}
        /**
         * oldId is the replaced local row's id. bytesChanged is false when the fresh download is
         * byte-for-byte equal to the cached copy, so the caller can skip a visual refresh.
         */
        void onFileUpdated(GpxFile gpxFile, String oldId, boolean bytesChanged);
        void onFileRemoved(String fileId);
        void onSyncComplete();
        default void onLargeFilesAutoHidden(List<String> displayNames) {}
        default void onLocalStateReconciled() {}
        default void onCollectionCopyRemoved(String localId, String hubId, boolean deleted) {}
    }

    // Observer for shares granted by other riders. Every callback is posted to the main thread and
    // all have empty defaults.
    public interface CollectedShareListener {
        default void onCollectedSharesChanged() {}
        default void onCollectedGpxAvailable(CollectedShareStore.CollectedShare entry) {}
        default void onCollectedGpxExpired(CollectedShareStore.CollectedShare entry) {}
        default void onCollectedRoadbookExpired(CollectedShareStore.CollectedShare entry) {}
        default void onCollectedShareRevoked(CollectedShareStore.CollectedShare entry) {}
        default void onHubCopyAccessLost(String gpxId) {}
    }

    // Lets another component say which shared files belong to events that are over. isEnded drops
    // a share from merge, enforcement and auto-load, and onListed receives every granted token
    // once both collected listings succeed.
    public interface EndedEventShares {
        boolean isEnded(String shareToken, String lastKnownFileId);
        void onListed(Set<String> grantedTokens);
    }

    // Called on the main thread after a collected roadbook's cached file has been rewritten with a
    // newer owner version, so an open roadbook can be reloaded from the same path.
    public interface RoadbookHotSwapHook {
        void onCollectedRoadbookUpdated(String roadbookId, java.io.File cachedFile);
    }

    private static final String TAG = "HubGpxSync";
    private static final String PREFS_NAME = "hub_gpx_sync";
    private static final String KEY_LAST_SYNC = "hub_last_sync_time";
    // Epoch millis of the last HUB copy access check that actually sent requests;
    // HubCopyAccess.due compares it with now to space the checks out.
    private static final String KEY_LAST_COPY_ACCESS_CHECK = "hub_copy_access_checked_at";
    // The rider's user id is appended, so each account keeps its own remembered set of community
    // collection ids in the preferences file.
    private static final String KEY_COMMUNITY_LISTED_PREFIX = "community_listed_ids:";

    // A collected GPX share that fails to auto-load this many times is no longer offered to the
    // listener until its bytes are downloaded again or the process restarts.
    private static final int COLLECTED_AUTOLOAD_MAX_FAILS = 3;

    // Number of consecutive 403 answers during one sync after which the session is treated as
    // expired.
    private static final int FORBIDDEN_BURST_THRESHOLD = 3;

    private final Context appContext;
    private final HubApiService apiService;
    private final HubSessionStore sessionManager;
    private final GpxDataStore gpxDataStore;
    private final android.os.Handler mainHandler;
    private final SharedPreferences prefs;
    // True from the start of a sync pass until checkSyncComplete, a failed submission or destroy
    // clears it; it lets only one pass run at a time.
    private final AtomicBoolean syncing = new AtomicBoolean(false);
    private volatile boolean licensed = true;
    private volatile boolean destroyed = false;

    private volatile SyncListener listener;
    // Hub ids the rider deleted locally whose deletion may not yet show in the server listing;
    // processSyncResult skips them while the listing still echoes them.
    private final Set<String> recentlyDeletedIds = ConcurrentHashMap.newKeySet();
    // Hub id to the millis when the rider switched it on; entries expire lazily in
    // isRecentlyToggledOn after the 30 s guard.
    private final Map<String, Long> recentlyToggledOnAt = new ConcurrentHashMap<>();
    // Returns true for a local file id whose edits have not reached the server yet; such files are
    // neither replaced nor refetched. Null means no file is guarded.
    private volatile Predicate<String> localEditGuard;
    // Hub id to the millis of an explicit load request; it is read once by
    // consumeExplicitLoadIntent and decides whether an oversized download stays visible.
    private final Map<String, Long> explicitLoadIntentAt = new ConcurrentHashMap<>();
    private final Map<String, Long> recentlyToggledShareOnAt = new ConcurrentHashMap<>();
    // Holds one <id>.gpx byte file and one <id>.ver version sidecar for each cached hub file.
    private final File bytesCacheDir;

    private final File roadbookCacheDir;

    private volatile CollectedShareListener collectedShareListener;
    private volatile EndedEventShares endedEventShares;
    private volatile Supplier<Set<String>> eventDayFileIds;

    private volatile RoadbookHotSwapHook roadbookHotSwapHook;
    // Share file id to the number of times onCollectedGpxAvailable was posted without the file
    // appearing in the library.
    private final Map<String, Integer> collectedGpxAutoLoadFails = new ConcurrentHashMap<>();
    // Downloads still owed by the current pass, set once by processSyncResult to the owned and
    // community download total and decremented by onDownloadFinished.
    private final AtomicInteger pendingDownloads = new AtomicInteger(0);
    // Guards downloadGate and downloadsInFlight, which are touched from the metadata worker,
    // network callbacks and the main thread.
    private final Object downloadGateLock = new Object();
    private final ArrayDeque<Runnable> downloadGate = new ArrayDeque<>();
    private int downloadsInFlight = 0;

    // Hub ids that answered 404 or "path not found" this session; they are not downloaded again
    // until the process restarts.
    private final Set<String> missingOnServerIds = ConcurrentHashMap.newKeySet();

    // Hub id to the library's weighted point total at the moment the file was refused as too large
    // to fit, used by stillNoRoomFor.
    private final Map<String, Long> refusedFullAt = new ConcurrentHashMap<>();
    // Hub id to the server modified time of the file when it was last queued for refetch, so a
    // counts mismatch causes at most one refetch per server version.
    private final Map<String, Long> countsRefetchAttempted = new ConcurrentHashMap<>();

    // Recordings that were missing from one complete listing; a second consecutive miss lets
    // reconcile delete them.
    private final Set<String> recordingMissingOnceIds = ConcurrentHashMap.newKeySet();

    private final HubUploadRefusals moveRefusals;

    // Counts 403 download errors in a row within one sync; reset at the start of each pass and by
    // any other error.
    private final java.util.concurrent.atomic.AtomicInteger consecutive403s = new java.util.concurrent.atomic.AtomicInteger(0);
    // Set once the 403 burst has fired SessionExpiredBus, so a pass fires it no more than once.
    private boolean forbiddenBurstHandled = false;

    // Display names of large downloads hidden this pass, handed to onLargeFilesAutoHidden by
    // checkSyncComplete and then cleared.
    private final List<String> autoHiddenLargeFileNames = java.util.Collections.synchronizedList(new ArrayList<>());

    private HubGpxFileStore gpxFileStore;

    private CollectedShareStore collectedShareStore;
    // Posted to the main thread by the poll scheduler, so each periodic sync and share tick starts
    // from the main looper.
    private final Runnable periodicSyncRunnable = () -> { sync(); tickCollectedShares(); };
    private ScheduledExecutorService pollExecutor;
    private ScheduledFuture<?> pollFuture;
    // Set when a forced refresh is asked for while a plain sync is running; checkSyncComplete
    // posts the forced sync once that pass ends.
    private final AtomicBoolean pendingForceRefresh = new AtomicBoolean(false);
    private volatile boolean currentSyncIsForce = false;
    // Single worker thread, so crawls, mirror writes and cache imports run in submission order and
    // never concurrently with one another.
    private final ExecutorService metadataExecutor = Executors.newSingleThreadExecutor();
    // Hub ids of root recordings already sent a move request this session. It is only touched on
    // the metadata worker, so a plain HashSet suffices.
    private final Set<String> recordingsMoveAttempted = new HashSet<>();
    // Keeps refreshCollectedShares to one run at a time; a second call while one is queued or
    // running returns at once.
    private final AtomicBoolean collectedRefreshing = new AtomicBoolean(false);
    // Reports whether a previously refused file should still be skipped. Once the library's
    // weighted total drops below the total recorded at refusal, the entry is cleared and loading
    // may be tried again. For example, if a file was refused at 900,000 weighted points, a total
    // of 850,000 clears the entry and returns false, while 900,000 keeps returning true. Files
    // never refused, and a null id, return false.
    private boolean stillNoRoomFor(@androidx.annotation.Nullable String hubId) {
        if (hubId == null) return false;
        Long deniedAt = refusedFullAt.get(hubId);
        if (deniedAt == null) return false;
        if (gpxDataStore.totalWeightedPoints() < deniedAt) {
            refusedFullAt.remove(hubId);
            return false;
        }
        return true;
    }

    // Returns true and notifies the listener when the parsed file would overflow the library
    // budget, and clears any refusal entry when it fits. Recording the weighted total lets
    // stillNoRoomFor skip later downloads of the same file until space is freed. Only the first
    // refusal for an id, or one the rider just asked for, reaches onFileNotLoadedFull, so
    // background syncs do not repeat the notice each pass.
    private boolean refuseIfFull(GpxFile gpxFile,
                                 @androidx.annotation.Nullable HubGpxFile hubFile) {
        String hubId = hubFile != null ? hubFile.getId() : null;
        if (gpxDataStore.canFit(gpxFile)) {
            if (hubId != null) refusedFullAt.remove(hubId);
            return false;
        }
        boolean choseIt = isRecentlyToggledOn(hubId);
        boolean firstLouder = hubId == null
                || refusedFullAt.put(hubId, gpxDataStore.totalWeightedPoints()) == null;
        Log.w(TAG, "Not loaded, Loaded GPX Files is full: " + gpxFile.getName()
                + " points=" + GpxDataStore.pointCount(gpxFile)
                + " held=" + gpxDataStore.totalResidentPoints()
                + " weighs=" + gpxDataStore.totalWeightedPoints()
                + " budget=" + GpxLoadBudget.maxPoints()
                + (choseIt ? " (rider asked)" : " (arrived switched on)"));

        // The rider's switch-on is consumed, so the next pass no longer bypasses stillNoRoomFor
        // for this file on the strength of the same tap.
        if (choseIt) clearRecentlyToggledOn(hubId);
        if (firstLouder || choseIt) {
            String name = displayNameFor(gpxFile, hubFile);
            mainHandler.post(() -> {
                if (listener != null) listener.onFileNotLoadedFull(hubFile, name, choseIt);
            });
        }
        return true;
    }
    // Maps a hub id to a file name by replacing every character outside letters, digits,
    // underscore and hyphen with an underscore; for example "ab:12/x" becomes "ab_12_x".
    private static String safeCacheName(String hubId) {
        return hubId.replaceAll("[^A-Za-z0-9_-]", "_");
    }
    private File cachedBytesFile(String hubId) {
        return new File(bytesCacheDir, safeCacheName(hubId) + ".gpx");
    }
    private File cachedBytesVersionFile(String hubId) {
        return new File(bytesCacheDir, safeCacheName(hubId) + ".ver");
    }
    // Reads the server modified time stored beside the cached bytes. A missing or empty sidecar,
    // an unparsable first line or a read error all give 0, which callers read as "provenance
    // unknown".
    private long readCachedBytesVersion(@androidx.annotation.Nullable String hubId) {
        if (hubId == null) return 0L;
        File sidecar = cachedBytesVersionFile(hubId);
        if (!sidecar.exists() || sidecar.length() == 0) return 0L;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(sidecar)))) {
            String line = reader.readLine();
            return line != null ? HubGpxFile.repairFutureMillis(Long.parseLong(line.trim())) : 0L;
        } catch (Exception e) {
            Log.w(TAG, "readCachedBytesVersion failed for " + hubId + ": " + e.getMessage());
            return 0L;
        }
    }
    // True only for a cache file that exists and is not empty, so a zero-length leftover counts as
    // no cache.
    public boolean hasCachedBytes(@androidx.annotation.Nullable String hubId) {
        if (hubId == null) return false;
        File f = cachedBytesFile(hubId);
        return f.exists() && f.length() > 0;
    }
    // Bytes present without a positive version sidecar. processSyncResult then does not trust
    // matching timestamps, and a forced sync will refetch such a file.
    private boolean cacheProvenanceUnknown(@androidx.annotation.Nullable String hubId) {
        return hasCachedBytes(hubId) && readCachedBytesVersion(hubId) <= 0L;
    }
    // Example: a 2 MB file with 70,000 points is oversized by points, and a 6 MB file is oversized
    // by bytes even when parsed is null; a 2 MB file with 40,000 points is not.
    private static boolean isOversizedForAutoVisible(int byteCount,
                                                     @androidx.annotation.Nullable GpxFile parsed) {
        if (byteCount > LARGE_GPX_BYTE_THRESHOLD) return true;
        return parsed != null && parsed.countPoints() > LARGE_GPX_POINT_THRESHOLD;
    }
    // Falls back from the parsed name to the server title, then to the hub id, skipping blank
    // values, and ends at "(unnamed)".
    private static String displayNameFor(@androidx.annotation.Nullable GpxFile gpxFile,
                                         @androidx.annotation.Nullable HubGpxFile hubFile) {
        if (gpxFile != null) {
            String name = gpxFile.getName();
            if (name != null && !name.trim().isEmpty()) return name;
        }
        if (hubFile != null) {
            String title = hubFile.getTitle();
            if (title != null && !title.trim().isEmpty()) return title;
            String id = hubFile.getId();
            if (id != null && !id.isEmpty()) return id;
        }
        return "(unnamed)";
    }
    // Tells whether freshly downloaded bytes differ from the cache file. A missing or empty cache
    // or a different length answers true at once. Otherwise the file is streamed in 32 KiB chunks
    // and compared byte by byte, stopping at the first mismatch. A read failure also answers true,
    // so callers err on treating the content as changed. A null array gets length 0, which never
    // equals a non-empty cache file's length, so it is never indexed.
    private boolean bytesDifferFromCache(String hubId, @androidx.annotation.Nullable byte[] freshBytes) {
        File cached = cachedBytesFile(hubId);
        if (!cached.exists() || cached.length() == 0) return true;
        long fresh = freshBytes != null ? freshBytes.length : 0;
        if (cached.length() != fresh) return true;
        byte[] a = new byte[32768];
        try (InputStream in = new BufferedInputStream(new FileInputStream(cached), 32768)) {
            int o = 0; int n;
            while ((n = in.read(a)) != -1) {
                // Guards against the file growing while being read beyond the length checked
                // above.
                if (o + n > fresh) return true;
                for (int i = 0; i < n; i++) if (a[i] != freshBytes[o + i]) return true;
                o += n;
            }
            return o != fresh;
        } catch (Exception e) {
            Log.w(TAG, "bytesDifferFromCache failed for " + hubId + ": " + e.getMessage());
            return true;
        }
    }
    // Writes the bytes first and the version sidecar second. If the bytes cannot be written, both
    // files are removed so no sidecar is left vouching for a partial file. If only the sidecar
    // fails, the bytes stay but read back as version 0, so cacheProvenanceUnknown flags them and
    // later passes do not trust their timestamp.
    private void writeCachedBytes(String hubId, byte[] bytes, long serverModifiedAtMillis) {
        File f = cachedBytesFile(hubId);
        File sidecar = cachedBytesVersionFile(hubId);
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(bytes);
        } catch (Exception e) {
            Log.w(TAG, "writeCachedBytes failed for " + hubId + ": " + e.getMessage());
            if (f.exists()) f.delete();
            if (sidecar.exists()) sidecar.delete();
            return;
        }
        try (FileOutputStream fos = new FileOutputStream(sidecar)) {
            fos.write(Long.toString(serverModifiedAtMillis).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        } catch (Exception e) {
            Log.w(TAG, "writeCachedBytes: version sidecar failed for " + hubId + ": " + e.getMessage());
            if (sidecar.exists()) sidecar.delete();
        }
    }
    // True when the server's advertised track, route and waypoint counts disagree with the loaded
    // file and no refetch has been tried for this server version. Tracks and routes are compared
    // as one sum. For example, server 2 tracks + 1 route and 4 waypoints against local 3 sections
    // and 5 waypoints is a mismatch. If countsRefetchAttempted already holds the same updated-at
    // value, the answer is false, so a mismatch that survives one refetch does not loop. All-zero
    // server counts give false.
    private boolean countsBackstopUnhealed(@androidx.annotation.Nullable HubGpxFile hubFile,
                                           @androidx.annotation.Nullable GpxFile localFile) {
        if (hubFile == null || hubFile.getId() == null || localFile == null) return false;
        int hubTracks = hubFile.getTracksCount();
        int hubRoutes = hubFile.getRoutesCount();
        int hubWaypoints = hubFile.getWaypointsCount();
        if (hubTracks <= 0 && hubRoutes <= 0 && hubWaypoints <= 0) return false;
        if (hubTracks + hubRoutes == localFile.getTracks().size() + localFile.getRoutes().size()
                && hubWaypoints == localFile.getWaypoints().size()) return false;
        Long alreadyTriedAt = countsRefetchAttempted.get(hubFile.getId());
        return alreadyTriedAt == null || alreadyTriedAt != hubFile.getUpdatedAtMillis();
    }

    // Writes the cache asynchronously on the metadata worker, after any task already queued there.
    // Null or empty input is ignored, so an empty download can never overwrite a good cache.
    public void cacheBytes(String hubId, byte[] bytes, long serverModifiedAtMillis) {
        if (hubId == null || bytes == null || bytes.length == 0) return;
        submitMetadata(() -> writeCachedBytes(hubId, bytes, serverModifiedAtMillis));
    }

    // Runs synchronously on the caller's thread and removes the bytes and the sidecar
    // independently, so a leftover of either is also cleared.
    public void deleteCachedBytes(String hubId) {
        if (hubId == null) return;
        File f = cachedBytesFile(hubId);
        if (f.exists()) f.delete();
        File sidecar = cachedBytesVersionFile(hubId);
        if (sidecar.exists()) sidecar.delete();
    }

    public void markLocallyDeleted(String hubId) {
        if (hubId == null || hubId.isEmpty()) return;
        recentlyDeletedIds.add(hubId);
    }

    public void setLocalEditGuard(Predicate<String> guard) {
        this.localEditGuard = guard;
    }

    private boolean isLocalEditGuarded(@androidx.annotation.Nullable GpxFile localFile) {
        Predicate<String> guard = localEditGuard;
        if (guard == null || localFile == null) return false;
        try {
            return localFile.getId() != null && guard.test(localFile.getId());
        } catch (RuntimeException e) {
            return false;
        }
    }

    // Records one timestamp in both maps. The 30 s reconcile guard and the 10-minute explicit-load
    // intent start together but expire separately.
    public void markRecentlyToggledOn(String hubId) {
        if (hubId == null || hubId.isEmpty()) return;
        long now = System.currentTimeMillis();
        recentlyToggledOnAt.put(hubId, now);
        explicitLoadIntentAt.put(hubId, now);
    }

    public void clearRecentlyToggledOn(String hubId) {
        if (hubId != null) {
            recentlyToggledOnAt.remove(hubId);
            explicitLoadIntentAt.remove(hubId);
        }
    }

    // One-shot: the entry is removed whether or not it is still fresh, so one tap makes at most
    // one oversized download visible.
    private boolean consumeExplicitLoadIntent(String hubId) {
        if (hubId == null) return false;
        Long at = explicitLoadIntentAt.remove(hubId);
        return at != null && System.currentTimeMillis() - at < EXPLICIT_LOAD_INTENT_TTL_MS;
    }

    // Expired entries are removed when read, so the map only shrinks when it is queried.
    private boolean isRecentlyToggledOn(String hubId) {
        if (hubId == null) return false;
        Long at = recentlyToggledOnAt.get(hubId);
        if (at == null) return false;
        if (System.currentTimeMillis() - at < RECENT_TOGGLE_ON_GUARD_MS) return true;
        recentlyToggledOnAt.remove(hubId);
        return false;
    }

    public void markCollectedShareToggledOn(String shareToken) {
        if (shareToken != null && !shareToken.isEmpty()) {
            recentlyToggledShareOnAt.put(shareToken, System.currentTimeMillis());
        }
    }

    public void clearCollectedShareToggledOn(String shareToken) {
        if (shareToken != null) recentlyToggledShareOnAt.remove(shareToken);
    }

    // Same 30 s rule as isRecentlyToggledOn, keyed by share token. It keeps a just-tapped share
    // wanted while the server still reports it off.
    private boolean isCollectedShareRecentlyToggledOn(String shareToken) {
        if (shareToken == null) return false;
        Long at = recentlyToggledShareOnAt.get(shareToken);
        if (at == null) return false;
        if (System.currentTimeMillis() - at < RECENT_TOGGLE_ON_GUARD_MS) return true;
        recentlyToggledShareOnAt.remove(shareToken);
        return false;
    }

    // The application context is kept so the manager can outlive an activity. Both cache
    // directories are created up front, and all posted callbacks go to the main looper.
    public HubGpxSyncManager(Context context, HubApiService apiService, HubSessionStore sessionManager, GpxDataStore gpxDataStore) {
        this.appContext = context.getApplicationContext();
        this.apiService = apiService;
        this.sessionManager = sessionManager;
        this.gpxDataStore = gpxDataStore;
        this.mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.bytesCacheDir = new File(context.getFilesDir(), "hub_gpx_cache");
        if (!bytesCacheDir.exists()) bytesCacheDir.mkdirs();
        this.roadbookCacheDir = new File(context.getFilesDir(), "roadbook_hub");
        if (!roadbookCacheDir.exists()) roadbookCacheDir.mkdirs();
        this.moveRefusals = HubUploadRefusals.get(context);
    }

    public void setListener(SyncListener l) { this.listener = l; }

    // While no store is set, the metadata mirror update is skipped in each sync and mirror-based
    // lookups answer empty.
    public void setGpxFileStore(HubGpxFileStore store) { this.gpxFileStore = store; }

    public void setCollectedShareStore(CollectedShareStore store) { this.collectedShareStore = store; }

    public void setCollectedShareListener(CollectedShareListener l) { this.collectedShareListener = l; }

    public void setEndedEventShares(EndedEventShares endedEventShares) { this.endedEventShares = endedEventShares; }

    // Supplies file ids used by an event day; heldElsewhereIds adds them to the ids the community
    // planner must not drop.
    public void setEventDayFileIds(Supplier<Set<String>> supplier) { this.eventDayFileIds = supplier; }

    // False whenever no ended-event source is set or the token is null or empty, so shares are
    // only treated as ended when the source says so.
    private boolean isEndedEventShare(@androidx.annotation.Nullable String shareToken,
                                      @androidx.annotation.Nullable String lastKnownFileId) {
        EndedEventShares ended = endedEventShares;
        return ended != null && shareToken != null && !shareToken.isEmpty()
                && ended.isEnded(shareToken, lastKnownFileId);
    }

    public void setRoadbookHotSwapHook(RoadbookHotSwapHook hook) { this.roadbookHotSwapHook = hook; }

    public boolean isSyncing() { return syncing.get(); }

    public long getLastSyncTimeMs() { return prefs.getLong(KEY_LAST_SYNC, 0); }

    private void saveLastSyncTime() {
        prefs.edit().putLong(KEY_LAST_SYNC, System.currentTimeMillis()).apply();
    }

    public void sync() { syncInternal(false); }

    public void syncForceRefreshLoaded() { syncInternal(true); }

    public void setLicensed(boolean licensed) { this.licensed = licensed; }

    // Starts a pass when the manager is alive, the session token is valid, the rider is licensed
    // and no pass is running. The queued offline switches are read before they are replayed, so
    // the community planner still sees switches that the replay may clear from the store. On the
    // worker, the owned listing is kept apart from community files, and processSyncResult runs
    // before the community downloads are dispatched. It sets pendingDownloads and resets the gate,
    // so dispatching earlier would lose those downloads from the count.
    private void syncInternal(boolean force) {
        if (destroyed) return;
        if (!sessionManager.hasValidToken() || !licensed) return;
        if (!syncing.compareAndSet(false, true)) {
            Log.i(TAG, "sync(): in-flight, short-circuit (syncing=true) force=" + force
                    + " currentIsForce=" + currentSyncIsForce);
            // A forced refresh asked for during a plain sync runs once that sync completes.
            if (force && !currentSyncIsForce) {
                pendingForceRefresh.set(true);
            }
            return;
        }
        currentSyncIsForce = force;
        // A new pass gets a fresh 403 streak, so errors from an earlier sync cannot add up to a
        // false session expiry.
        consecutive403s.set(0);
        forbiddenBurstHandled = false;
        Log.d(TAG, "sync(): start force=" + force);
        Map<String, Boolean> pendingQueue = PendingToggleStore.getAllToggles(appContext);
        drainPendingShowOnMapQueue();

        SyncListener l = listener;
        if (l != null) l.onSyncStarted();

        boolean submitted = submitMetadata(() -> {
            try {
                List<HubGpxFile> allFiles = new ArrayList<>();
                List<HubFolder> allFolders = new ArrayList<>();
                boolean crawlComplete = crawlAllFolders(allFiles, allFolders);
                final List<HubGpxFile> ownedWire = new ArrayList<>(allFiles);

                List<HubGpxFile> communityFiles = new ArrayList<>();
                boolean communityComplete = fetchCommunityFilesBlocking(communityFiles);
                if (!communityFiles.isEmpty()) {
                    for (HubGpxFile cf : communityFiles) cf.setCommunity(true);
                    allFiles.addAll(communityFiles);
                }

                // The mirror is touched when something was listed or both listings completed; a
                // crawl that failed outright with nothing listed leaves the mirror as it was.
                if (gpxFileStore != null && (!allFiles.isEmpty() || (crawlComplete && communityComplete))) {
                    processMetadataSync(allFiles, allFolders, crawlComplete, communityComplete);
                }

                CommunitySyncPlanner.Plan collection = planCommunityCollection(
                        communityFiles, communityComplete, ownedWire, force, pendingQueue);
                applyCommunityRemovals(collection);
                processSyncResult(ownedWire, crawlComplete, force,
                        collection.downloadCount());
                dispatchCommunityReplaces(collection.replaces);
                dispatchCommunityLoads(collection.loadDownloads, collection.loadFromCache);
                // The access check only runs when both listings are complete, so ownership is
                // judged from the full set of the rider's files.
                if (crawlComplete && communityComplete) {
                    requestHubCopyAccessCheck("sync");
                }
            } catch (Exception e) {
                Log.e(TAG, "Metadata crawl error: " + e.getMessage(), e);
                checkSyncComplete();
            }
        });
        // A rejected submission never reaches checkSyncComplete, so the flags are cleared here
        // instead.
        if (!submitted) {
            syncing.set(false);
            currentSyncIsForce = false;
        }
    }

    // Returns false instead of throwing once destroy has begun or the executor has shut down, so
    // callers can undo their own state.
    private boolean submitMetadata(Runnable task) {
        if (destroyed || metadataExecutor.isShutdown()) return false;
        try {
            metadataExecutor.execute(task);
            return true;
        } catch (java.util.concurrent.RejectedExecutionException rejected) {
            Log.d(TAG, "submitMetadata: rejected post-shutdown (benign during teardown)");
            return false;
        }
    }

    // Breadth-first walk of the rider's folders; each listing waits up to 10 s for its answer.
    private boolean crawlAllFolders(List<HubGpxFile> allFiles, List<HubFolder> allFolders) {
        // LinkedList accepts the null that stands for the root folder, which ArrayDeque would
        // reject.
        Queue<Integer> folderQueue = new LinkedList<>();
        folderQueue.add(null);
        boolean allOk = true;

        while (!folderQueue.isEmpty()) {
            Integer folderId = folderQueue.poll();
            final Object lock = new Object();
            final boolean[] done = {false};
            final boolean[] ok = {false};
            final List<HubGpxFile>[] resultFiles = new List[]{null};
            final List<HubFolder>[] resultFolders = new List[]{null};

            apiService.fetchGpxList(folderId, null, null, true, new HubApiService.FolderListCallback() {
                @Override
                public void onSuccess(List folders, List files, List breadcrumb, Integer currentFolderId) {
                    resultFiles[0] = files;
                    resultFolders[0] = folders;
                    ok[0] = true;
                    synchronized (lock) { done[0] = true; lock.notify(); }
                }
                @Override
                public void onError(String error) {
                    Log.w(TAG, "Crawl folder " + folderId + " error: " + error);
                    synchronized (lock) { done[0] = true; lock.notify(); }
                }
            });

            synchronized (lock) {
                while (!done[0]) {
                    // After one 10 s wait without an answer the loop breaks and the folder counts
                    // as failed; an interrupt, as from destroy's shutdownNow, abandons the whole
                    // crawl and returns false.
                    try { lock.wait(10000); } catch (InterruptedException e) { return false; }
                    if (!done[0]) break;
                }
            }
            if (!ok[0]) allOk = false;

            if (resultFiles[0] != null) {
                String ownerFolder = folderId != null ? String.valueOf(folderId) : null;
                for (HubGpxFile f : resultFiles[0]) {
                    // Files listed without a folder id take the id of the folder they were listed
                    // in; root files keep null.
                    if (f.getFolderId() == null) f.setFolderId(ownerFolder);
                }
                allFiles.addAll(resultFiles[0]);
            }
            if (resultFolders[0] != null) {
                allFolders.addAll(resultFolders[0]);
                for (HubFolder sub : resultFolders[0]) {
                    folderQueue.add(sub.getId());
                }
            }
        }
        return allOk;
    }

    // Same blocking pattern as the folder crawl: one listing request, one 10 s wait. Any files
    // that arrived are appended even when the call reports failure, and only a success callback
    // returns true.
    private boolean fetchCommunityFilesBlocking(List<HubGpxFile> communityFiles) {
        final Object lock = new Object();
        final boolean[] done = {false};
        boolean[] ok = {false};
        final List<HubGpxFile>[] result = new List[]{null};

        apiService.loadCommunityCollection(true, new HubApiService.FolderListCallback() {
            @Override
            public void onSuccess(List folders, List files, List breadcrumb, Integer currentFolderId) {
                result[0] = files;
                ok[0] = true;
                synchronized (lock) { done[0] = true; lock.notify(); }
            }
            @Override
            public void onError(String error) {
                Log.w(TAG, "Community collection sync error: " + error);
                synchronized (lock) { done[0] = true; lock.notify(); }
            }
        });

        synchronized (lock) {
            while (!done[0]) {
                try { lock.wait(10000); } catch (InterruptedException e) { return false; }
                if (!done[0]) break;
            }
        }
        if (result[0] != null) communityFiles.addAll(result[0]);
        return ok[0];
    }

    // Updates the metadata mirror from the listing. A row is rewritten only when it is new locally
    // or the server's timestamp is newer. A community file with an unchanged timestamp is still
    // rewritten when its show-on-map differs from the mirror and no local switch is queued. For
    // owned files only the switch and folder are compared, and the differences are applied in bulk
    // instead of row by row. Stale files are removed only when both listings completed, and stale
    // folders only when the crawl did.
    private void processMetadataSync(List<HubGpxFile> allFiles, List<HubFolder> allFolders,
                                     boolean crawlComplete, boolean communityComplete) {
        Set<String> serverFileIds = new HashSet<>();
        Set<String> serverFolderIds = new HashSet<>();

        Set<String> nowShown = new HashSet<>();
        Set<String> nowHidden = new HashSet<>();
        Map<String, String> nowFolder = new HashMap<>();

        if (allFiles != null) {
            Map<String, Boolean> communityRows = null;
            Map<String, HubGpxFileStore.MirrorRow> mirror = null;
            for (HubGpxFile file : allFiles) {
                serverFileIds.add(file.getId());
                long serverMod = file.getUpdatedAtMillis();
                long localMod = gpxFileStore.getRemoteUpdatedAt(file.getId());
                boolean worthSaving = localMod == 0 || serverMod > localMod;
                if (!worthSaving && file.isCommunity() && file.getId() != null) {
                    // The community rows are read from the mirror once per pass, on the first
                    // community file that needs them.
                    if (communityRows == null) {
                        communityRows = new HashMap<>();
                        for (HubGpxFile cf : mirrorFiles(true)) {
                            if (cf != null && cf.getId() != null) {
                                communityRows.put(cf.getId(), cf.isShowOnMap());
                            }
                        }
                    }
                    Boolean cachedShow = communityRows.get(file.getId());
                    if (cachedShow != null && cachedShow != file.isShowOnMap()
                            && PendingToggleStore.getToggle(appContext, file.getId()) == null) {
                        worthSaving = true;
                    }
                }
                if (!worthSaving && !file.isCommunity() && file.getId() != null) {
                    // The mirror rows are fetched lazily and only once, for the first owned file
                    // that is not otherwise saved.
                    if (mirror == null) mirror = gpxFileStore.getMirrorRows();
                    HubGpxFileStore.MirrorRow row = mirror.get(file.getId());
                    if (row != null) {
                        // A queued local switch wins, so the mirror is not flipped back to the
                        // server's value while the rider's change is still being sent.
                        if (row.showOnMap != file.isShowOnMap()
                                && PendingToggleStore.getToggle(appContext, file.getId()) == null) {
                            (file.isShowOnMap() ? nowShown : nowHidden).add(file.getId());
                        }
                        if (!Objects.equals(row.folderId, file.getFolderId())) {
                            nowFolder.put(file.getId(), file.getFolderId());
                        }
                    }
                }
                if (worthSaving) gpxFileStore.upsertFileFromServer(toMirrorRow(file));
            }
        }
        if (!nowShown.isEmpty() || !nowHidden.isEmpty() || !nowFolder.isEmpty()) {
            gpxFileStore.setShowOnMap(nowShown, true);
            gpxFileStore.setShowOnMap(nowHidden, false);
            gpxFileStore.setFolderIds(nowFolder);
            Log.i(TAG, "Mirror caught up: " + (nowShown.size() + nowHidden.size())
                    + " Load to Map switch(es), " + nowFolder.size() + " folder move(s)");
        }
        if (allFolders != null) {
            for (HubFolder folder : allFolders) {
                serverFolderIds.add(String.valueOf(folder.getId()));
                gpxFileStore.upsertFolderFromServer(folder);
            }
        }

        // Moving stray recordings needs the full listing to know which files sit at the root.
        if (crawlComplete) healStrayRootRecordings(allFiles);

        if (crawlComplete && communityComplete) {
            int filesRemoved = gpxFileStore.removeFilesNotInServerIds(serverFileIds);
            if (filesRemoved > 0) Log.d(TAG, "Removed " + filesRemoved + " stale files");
        } else {
            Log.w(TAG, "Skipping stale-file removal — listing incomplete (crawlComplete="
                    + crawlComplete + " communityComplete=" + communityComplete
                    + "); cached rows preserved, next full sync will reconcile.");
        }
        if (crawlComplete) {
            int foldersRemoved = gpxFileStore.removeFoldersNotInServerIds(serverFolderIds);
            if (foldersRemoved > 0) Log.d(TAG, "Removed " + foldersRemoved + " stale folders");
        } else {
            Log.w(TAG, "Skipping stale-folder removal — crawl was partial; "
                    + "cached folders preserved, next full sync will reconcile.");
        }

        int fileCount = allFiles != null ? allFiles.size() : 0;
        int folderCount = allFolders != null ? allFolders.size() : 0;
        mainHandler.post(() -> {
            if (listener != null) listener.onMetadataSyncComplete(fileCount, folderCount);
        });
    }

    private void processSyncResult(List<HubGpxFile> serverFiles, boolean crawlComplete) {
        processSyncResult(serverFiles, crawlComplete, false, 0);
    }

    // Reconciles the loaded library with the owned listing and queues the downloads. The order is:
    // filter out local deletions, link migrated recordings, remove local files that the server
    // deleted or hid, drop stale local-only duplicates, sort each listed file into one of four
    // download plans, set pendingDownloads to the total, and start the work. Every counted
    // download must end in exactly one onDownloadFinished, or the pass never completes.
    private void processSyncResult(List<HubGpxFile> serverFiles, boolean crawlComplete,
                                   boolean force, int communityDownloadCount) {
        if (destroyed) return;
        if (gpxDataStore == null) {
            Log.w(TAG, "gpxDataStore is null, skipping sync");
            checkSyncComplete();
            return;
        }

        // Files deleted locally may still show in this listing; skip them and forget the ones no longer echoed.
        if (!recentlyDeletedIds.isEmpty() && serverFiles != null) {
            List<HubGpxFile> filtered = new ArrayList<>(serverFiles.size());
            Set<String> echoed = new HashSet<>();
            for (HubGpxFile f : serverFiles) {
                if (f == null) continue;
                String serverId = f.getId();
                if (serverId != null && recentlyDeletedIds.contains(serverId)) {
                    echoed.add(serverId);
                    continue;
                }
                filtered.add(f);
            }
            serverFiles = filtered;
            // Only ids still echoed stay in the set, so an id is forgotten as soon as a listing no
            // longer contains it.
            recentlyDeletedIds.retainAll(echoed);
        }
        Set<String> serverIds = new HashSet<>();
        Set<String> serverShownIds = new HashSet<>();
        if (serverFiles != null) {
            for (HubGpxFile f : serverFiles) {
                serverIds.add(f.getId());
                if (effectiveShowOnMap(f)) serverShownIds.add(f.getId());
            }
        }
        if (crawlComplete) {
            // Links migrated recordings before local files are collected, so a recording just
            // linked here counts as synced in the reconcile below.
            reconcileMigratedClassicRecordings(serverFiles);
        }

        List<GpxFile> localSynced = hubSyncedFiles();
        Set<String> localHubIds = new HashSet<>();
        for (GpxFile lf : localSynced) localHubIds.add(lf.getHubGpxId());

        if (crawlComplete) {
            for (GpxFile lf : localSynced) {
                // Community copies are left to the community planner, which compares them with the
                // community listing instead.
                if (lf.isHubCommunity()) continue;
                String hubId = lf.getHubGpxId();
                boolean stillOnServer = serverIds.contains(hubId);
                boolean hidden = stillOnServer && !serverShownIds.contains(hubId);

                // Recordings are kept while listed, and only deleted after missing from two listings in a row.
                if (lf.isRecording()) {
                    if (stillOnServer) {
                        recordingMissingOnceIds.remove(hubId);
                        continue;
                    } else if (recordingMissingOnceIds.add(hubId)) {

                        Log.d(TAG, "Recording missing on server (strike 1/2), deferring delete: "
                                + lf.getName() + " (hubId=" + hubId + ")");
                        continue;
                    } else {
                        recordingMissingOnceIds.remove(hubId);
                    }
                }
                // A file is removed when the server deleted it or shows it switched off; cached
                // bytes are deleted only in the first case, so a hidden file can later be reloaded
                // from cache.
                if (!stillOnServer || hidden) {
                    // Keeps a file the rider just switched on, because the listing may predate the
                    // server storing that switch.
                    if (isRecentlyToggledOn(hubId)) {

                        Log.d(TAG, "Reconcile: keeping recently toggled-on " + lf.getName()
                                + " (hubId=" + hubId + ") — show_on_map server push may not have committed yet");
                        continue;
                    }
                    Log.d(TAG, (stillOnServer ? "Removing show_on_map=false file: " : "Removing deleted file: ")
                            + lf.getName() + " (hubId=" + hubId + ")");
                    final String localId = lf.getId();
                    gpxDataStore.removeFile(localId);
                    if (!stillOnServer) deleteCachedBytes(hubId);

                    mainHandler.post(() -> {
                        if (listener != null) listener.onFileRemoved(localId);
                    });
                }
            }
        } else {
            Log.w(TAG, "Skipping local-file reconcile — crawl was partial (offline / network error). "
                    + "Cached files preserved; next full sync will reconcile.");
        }
        // Removes local-only files that duplicate a synced server file by name. A file is kept if
        // it is a recording, declined for sync, imported within the last hour, or differs in
        // counts. For example, a local "Alps Loop.gpx" imported two hours ago with 3 sections and
        // 4 waypoints is removed when the server title "alps loop" reports 3 sections and 4
        // waypoints. A negative age, meaning an import time in the future, is not protected by the
        // one-hour guard.
        if (crawlComplete && serverFiles != null && !serverFiles.isEmpty()) {
            Map<String, HubGpxFile> serverByName = new HashMap<>();
            for (HubGpxFile sf : serverFiles) {
                String title = sf.getTitle();
                if (title != null && !title.isEmpty()) {
                    serverByName.put(normaliseFilenameForMatch(title), sf);
                }
            }
            long nowMsForStale = System.currentTimeMillis();
            for (GpxFile lf : gpxDataStore.getAllFiles()) {
                if (lf == null) continue;
                if (lf.getHubGpxId() != null) continue;
                if (lf.isRecording()) continue;
                if (lf.isHubSyncDeclined()) continue;

                long ageMs = nowMsForStale - lf.getImportedAt();
                if (ageMs >= 0 && ageMs < STALE_DUPLICATE_AGE_GUARD_MS) continue;
                String localName = lf.getName();
                if (localName == null || localName.isEmpty()) continue;
                HubGpxFile matchedServerFile =
                        serverByName.get(normaliseFilenameForMatch(localName));
                if (matchedServerFile != null) {
                    if (!looksLikeSameFile(lf, matchedServerFile)) {
                        Log.d(TAG, "Keeping local-only file with a server name: " + localName
                                + " — different content (local "
                                + (lf.getTracks().size() + lf.getRoutes().size())
                                + " sections, " + lf.getWaypoints().size() + " waypoints)");
                        continue;
                    }
                    Log.w(TAG, "Removing stale local-only duplicate: " + localName
                            + " (localId=" + lf.getId() + ", ageMs=" + ageMs + ")"
                            + " — server already has a synced row for this name");
                    final String localId = lf.getId();
                    gpxDataStore.removeFile(localId);
                    mainHandler.post(() -> {
                        if (listener != null) listener.onFileRemoved(localId);
                    });
                }
            }
        }

        // Four plans: refetchIds replace a loaded file, cacheOnlyIds refill a missing cache for a
        // loaded file, importIds download a file not yet loaded, and cacheOnlyImportIds load a
        // shown file from its existing cache.
        Set<String> refetchIds = new LinkedHashSet<>();
        Set<String> cacheOnlyIds = new LinkedHashSet<>();
        Set<String> importIds = new LinkedHashSet<>();
        Set<String> cacheOnlyImportIds = new LinkedHashSet<>();

        // These counters only feed the summary log line.
        int nullId = 0, dupId = 0, notLocal = 0, alreadyCached = 0;

        if (serverFiles != null) {
            Set<String> serverDedup = new HashSet<>();
            for (HubGpxFile sf : serverFiles) {
                String serverHubGpxId = sf.getId();
                if (serverHubGpxId == null) { nullId++; continue; }
                if (!serverDedup.add(serverHubGpxId)) { dupId++; continue; }
                notLocal++;
                // A file not in the library is downloaded when it has no cache, even when hidden,
                // because downloadAndImport caches the bytes and only parses shown files. A file
                // that is already cached is loaded from cache only when shown.
                if (!localHubIds.contains(serverHubGpxId)) {

                    if (!hasCachedBytes(serverHubGpxId)) {
                        importIds.add(serverHubGpxId);
                    } else {
                        if (effectiveShowOnMap(sf)) {
                            cacheOnlyImportIds.add(serverHubGpxId);
                        }
                        alreadyCached++;
                    }
                } else {
                    GpxFile localMatch = findByHubGpxId(serverHubGpxId);
                    if (isLocalEditGuarded(localMatch)) {
                        Log.d(TAG, "  keep '" + sf.getTitle() + "' — local edit not on the HUB yet");
                        continue;
                    }
                    boolean importable = localMatch != null;
                    boolean localEditUnsynced = importable && localMatch.isHubEditUnsynced();
                    long serverMod = sf.getUpdatedAtMillis();
                    long localMod = importable ? localMatch.getServerModifiedAt() : 0L;
                    // A loaded recording without a server timestamp adopts the listing's, so its
                    // first sync after upload does not download a copy it already holds.
                    if (importable && localMatch.isRecording()
                            && localMod == 0 && serverMod > 0) {
                        localMatch.setServerModifiedAt(serverMod);
                        gpxDataStore.upsertFile(localMatch);
                        Log.d(TAG, "Recording baseline adopted (no re-download): "
                                + sf.getTitle() + " serverMod=" + serverMod);
                        localMod = serverMod;
                    }
                    // A forced sync skips a file only when both timestamps are positive and equal
                    // and the cache version is trustworthy. For example, serverMod 1000, localMod
                    // 1000 and a ".ver" of 1000 gives modsClaimSame, so nothing is fetched. With
                    // the sidecar missing, cacheSuspect is true and the forced refetch goes ahead.
                    // A file with unsent local edits is never force-refreshed.
                    boolean serverNewer = importable && serverMod > 0 && serverMod > localMod;
                    boolean cacheSuspect = importable && cacheProvenanceUnknown(serverHubGpxId);
                    boolean modsClaimSame = serverMod > 0 && localMod > 0
                            && serverMod == localMod && !cacheSuspect;
                    boolean forceRefresh = force && importable && !modsClaimSame
                            && !localEditUnsynced;
                    boolean countMismatch = importable && !localMatch.isRecording()
                            && !localEditUnsynced
                            && countsBackstopUnhealed(sf, localMatch);
                    Log.d(TAG, "  cmp '" + sf.getTitle() + "' serverMod=" + serverMod
                            + " localMod=" + localMod + " importable=" + importable
                            + " serverNewer=" + serverNewer + " forceRefresh=" + forceRefresh
                            + (force && modsClaimSame ? " (force-skipped: timestamps match)" : "")
                            + (cacheSuspect ? " (cache provenance unknown)" : "")
                            + (countMismatch ? " (counts mismatch)" : "")
                            + (localEditUnsynced ? " (local edit kept"
                            + (serverNewer ? ", HUB copy changed — replaced)" : ")") : "")
                            + " hasCache=" + hasCachedBytes(serverHubGpxId));
                    // The server version is recorded with every refetch, so a counts mismatch that
                    // survives the new download is not refetched again for the same version.
                    if (serverNewer || countMismatch || forceRefresh) {
                        refetchIds.add(serverHubGpxId);
                        countsRefetchAttempted.put(serverHubGpxId, serverMod);
                    } else if (importable && !hasCachedBytes(serverHubGpxId)) {
                        cacheOnlyIds.add(serverHubGpxId);
                    }
                }
            }
        }

        int totalDownloads = refetchIds.size() + cacheOnlyIds.size() + importIds.size();
        // Community downloads are counted here too, so the pass waits for both kinds before it
        // completes.
        pendingDownloads.set(totalDownloads + communityDownloadCount);
        // Clears any queue left from the previous pass before new work is added.
        resetDownloadGate();
        int totalCacheImports = cacheOnlyImportIds.size();
        Log.d(TAG, "processSyncResult: serverFiles=" + (serverFiles != null ? serverFiles.size() : 0)
                + " localSynced=" + localSynced.size()
                + " pendingDownloads=" + totalDownloads
                + " communityDownloads=" + communityDownloadCount
                + " cacheImports=" + totalCacheImports
                + " crawlComplete=" + crawlComplete
                + " [nullId=" + nullId + " dupId=" + dupId + " notLocal=" + notLocal + " alreadyCached=" + alreadyCached + "]");
        // With nothing owned to fetch, the pass ends at once, or else the community downloads
        // dispatched after this method end it through onDownloadFinished.
        if (totalDownloads == 0 && totalCacheImports == 0) {
            if (communityDownloadCount == 0) checkSyncComplete();
            return;
        }
        // Replacements are queued first, then imports, then cache refills; the gate starts work in
        // queue order, so updates to loaded files run before new downloads.
        if (serverFiles != null) {
            Set<String> seen = new HashSet<>();
            for (HubGpxFile hubFile : serverFiles) {
                String hubGpxId = hubFile.getId();
                if (hubGpxId != null && refetchIds.contains(hubGpxId) && seen.add(hubGpxId)) {
                    final HubGpxFile captured = hubFile;
                    GpxFile localMatch = findByHubGpxId(hubGpxId);
                    if (localMatch == null) {

                        Log.w(TAG, "Replace target vanished mid-pass, skipping: " + hubFile.getTitle());
                        // The slot was counted in pendingDownloads, so finishing it here keeps the
                        // total able to reach zero.
                        mainHandler.post(this::onDownloadFinished);
                        continue;
                    }
                    final GpxFile capturedMatch = localMatch;
                    Log.d(TAG, "Re-downloading (replace) " + captured.getTitle()
                            + " (server=" + captured.getUpdatedAtMillis()
                            + ", local=" + capturedMatch.getServerModifiedAt() + ")");
                    gateDownload(() -> downloadAndReplace(captured, capturedMatch));
                }
            }
        }
        if (serverFiles != null) {
            Set<String> seen = new HashSet<>();
            for (HubGpxFile hubFile : serverFiles) {
                String hubGpxId = hubFile.getId();
                if (hubGpxId == null || !seen.add(hubGpxId)) continue;
                if (importIds.contains(hubGpxId)) {
                    final HubGpxFile captured = hubFile;
                    gateDownload(() -> downloadAndImport(captured, false));
                } else if (cacheOnlyImportIds.contains(hubGpxId)) {
                    // Cache imports are not counted in pendingDownloads; they are queued on the
                    // metadata worker and run after this pass's task returns.
                    importFromCache(hubFile, null);
                }
            }
        }
        if (serverFiles != null) {
            Set<String> seen = new HashSet<>();
            for (HubGpxFile hubFile : serverFiles) {
                String hubGpxId = hubFile.getId();
                if (hubGpxId == null || !cacheOnlyIds.contains(hubGpxId) || !seen.add(hubGpxId)) continue;
                final HubGpxFile captured = hubFile;
                gateDownload(() -> downloadAndCacheOnly(captured));
            }
        }
        // Ends the pass here if every counted download has already reported back by this point.
        if (pendingDownloads.get() == 0) checkSyncComplete();
    }

    // Gathers everything CommunitySyncPlanner needs and returns its plan, building a fresh input
    // each pass. Queued switches from the start of the sync are overlaid with the store's current
    // ones, so a switch made during the crawl wins. Files held locally whose cache has no known
    // version are flagged as suspect. Ids the rider switched on recently are passed so the planner
    // can protect them.
    private CommunitySyncPlanner.Plan planCommunityCollection(
            List<HubGpxFile> listed, boolean listingComplete, List<HubGpxFile> ownedWire,
            boolean force, Map<String, Boolean> draftIntent) {
        if (destroyed || gpxDataStore == null) return new CommunitySyncPlanner.Plan();
        String riderKey = sessionManager.getUserId();
        CommunitySyncPlanner.Input in = new CommunitySyncPlanner.Input();
        in.riderId = riderKey;
        in.listing = listed;
        in.listingComplete = listingComplete;
        in.force = force;
        Map<String, Boolean> intent = new HashMap<>();
        if (draftIntent != null) intent.putAll(draftIntent);
        intent.putAll(PendingToggleStore.getAllToggles(appContext));
        in.pendingShow = intent;

        in.local = new ArrayList<>();
        Set<String> heldFileIds = new HashSet<>();
        Set<String> recentTouched = new HashSet<>();
        for (GpxFile lf : gpxDataStore.getAllFiles()) {
            if (lf == null || lf.getHubGpxId() == null) continue;
            in.local.add(CommunitySyncPlanner.LocalRow.of(lf));
            heldFileIds.add(lf.getHubGpxId());
            if (isRecentlyToggledOn(lf.getHubGpxId())) {
                recentTouched.add(lf.getHubGpxId());
            }
        }
        Set<String> owned = new HashSet<>();
        if (ownedWire != null) {
            for (HubGpxFile w : ownedWire) {
                if (w != null && w.getId() != null) owned.add(w.getId());
            }
        }
        in.ownedIds = owned;
        in.protectedIds = heldElsewhereIds();
        in.rememberedIds = readRememberedCollectionIds(riderKey);

        Set<String> cached = new HashSet<>();
        Set<String> suspect = new HashSet<>();
        if (listed != null) {
            for (HubGpxFile wire : listed) {
                String id = wire != null ? wire.getId() : null;
                if (id == null) continue;
                if (hasCachedBytes(id)) {
                    cached.add(id);
                    if (heldFileIds.contains(id) && readCachedBytesVersion(id) <= 0L) {
                        suspect.add(id);
                    }
                }
                if (isRecentlyToggledOn(id)) recentTouched.add(id);
            }
        }
        in.cachedIds = cached;
        in.provenanceUnknownIds = suspect;
        in.recentlyToggledOnIds = recentTouched;

        CommunitySyncPlanner.Plan plan = CommunitySyncPlanner.plan(in);
        if (!plan.isEmpty()) {
            Log.i(TAG, "CommunitySync: listed=" + (listed != null ? listed.size() : 0)
                    + " complete=" + listingComplete
                    + " load=" + plan.loadDownloads.size() + "+" + plan.loadFromCache.size()
                    + " cached replace=" + plan.replaces.size()
                    + " unload=" + plan.unloads.size()
                    + " drop=" + plan.drops.size()
                    + " marked=" + plan.adopt.size());
        }
        return plan;
    }

    // Ids that must survive community cleanup because a collected share or the event day still
    // uses them; a failing event-day supplier only logs and adds nothing.
    private java.util.Set<String> heldElsewhereIds() {
        Set<String> protectedIds = new HashSet<>();
        CollectedShareStore cs = collectedShareStore;
        if (cs != null) {
            for (CollectedShareStore.CollectedShare e : cs.getShares()) {
                if (e != null && e.isGpx() && e.fileId != null && !e.fileId.isEmpty()) {
                    protectedIds.add(e.fileId);
                }
            }
        }
        java.util.function.Supplier<java.util.Set<String>> day = eventDayFileIds;
        if (day != null) {
            try {
                java.util.Set<String> eventIds = day.get();
                if (eventIds != null) protectedIds.addAll(eventIds);
            } catch (RuntimeException e) {
                Log.w(TAG, "Event day file ids unavailable: " + e.getMessage());
            }
        }
        return protectedIds;
    }

    // Returns a fresh copy, because a set returned by SharedPreferences must not be modified by
    // the caller.
    private java.util.Set<String> readRememberedCollectionIds(String riderKey) {
        if (riderKey == null || riderKey.isEmpty()) return new HashSet<>();
        java.util.Set<String> raw = prefs.getStringSet(KEY_COMMUNITY_LISTED_PREFIX + riderKey, null);
        return raw == null ? new HashSet<>() : new HashSet<>(raw);
    }

    // An unchanged set is not rewritten. commit writes synchronously, which is acceptable because
    // this runs on the metadata worker.
    private void writeRememberedCollectionIds(String riderKey, java.util.Set<String> ids) {
        if (riderKey == null || riderKey.isEmpty() || ids == null) return;
        if (ids.equals(readRememberedCollectionIds(riderKey))) return;
        prefs.edit().putStringSet(KEY_COMMUNITY_LISTED_PREFIX + riderKey, new HashSet<>(ids)).commit();
    }

    // Carries out the non-download parts of the plan. Adopt marks an already loaded copy as a
    // collection copy, but skips rows whose hub id changed since planning. Unloads tell the
    // listener to take a copy off the map while keeping its bytes. Drops also delete the cached
    // bytes and any queued switch. The remembered id set is then stored for the next pass.
    private void applyCommunityRemovals(CommunitySyncPlanner.Plan plan) {
        if (destroyed || plan == null || gpxDataStore == null) return;

        for (CommunitySyncPlanner.LocalRow adopt : plan.adopt) {
            GpxFile lf = gpxDataStore.findById(adopt.localId);
            if (lf == null || lf.isHubCollectionCopy()) continue;

            if (adopt.hubId == null || !adopt.hubId.equals(lf.getHubGpxId())) continue;
            lf.setHubCollectionCopy(true);
            gpxDataStore.upsertFile(lf);
            Log.i(TAG, "CommunitySync: marked as a collection copy (loaded before the mark) " + adopt);
        }
        for (CommunitySyncPlanner.LocalRow unload : plan.unloads) {
            Log.i(TAG, "CommunitySync: unload (switched off on the HUB, bytes kept) " + unload);
            postCollectionCopyRemoved(unload, false);
        }
        for (CommunitySyncPlanner.LocalRow drop : plan.drops) {
            Log.i(TAG, "CommunitySync: drop (removed from the collection, bytes deleted) " + drop);
            deleteCachedBytes(drop.hubId);
            PendingToggleStore.removeToggle(appContext, drop.hubId);
            postCollectionCopyRemoved(drop, true);
        }

        if (plan.remembered != null) {
            writeRememberedCollectionIds(sessionManager.getUserId(), plan.remembered);
        }
    }

    // Values are read into locals before posting so the main-thread task does not depend on the
    // row object.
    private void postCollectionCopyRemoved(CommunitySyncPlanner.LocalRow row, boolean bytesDeleted) {
        final String localId = row.localId;
        final String hubId = row.hubId;
        mainHandler.post(() -> {
            SyncListener l = listener;
            if (l != null) l.onCollectionCopyRemoved(localId, hubId, bytesDeleted);
        });
    }

    // The downloads go through the gate, while the cache loads run on the metadata worker without
    // counting toward pendingDownloads. Setting show-on-map makes downloadAndImport parse the file
    // unless a queued local switch says off.
    private void dispatchCommunityLoads(List<HubGpxFile> loadDownloads, List<HubGpxFile> loadFromCache) {
        if (destroyed) return;
        for (HubGpxFile wire : loadDownloads) {
            Log.i(TAG, "CommunitySync: load (download) '" + wire.getTitle() + "' id=" + wire.getId());
            wire.setShowOnMap(true);
            gateDownload(() -> downloadAndImport(wire, true));
        }
        for (HubGpxFile wire : loadFromCache) {
            Log.i(TAG, "CommunitySync: load (cache) '" + wire.getTitle() + "' id=" + wire.getId());
            importFromCache(wire, null, true);
        }
    }

    private void dispatchCommunityReplaces(List<CommunitySyncPlanner.Replace> replaces) {
        if (replaces == null || replaces.isEmpty() || destroyed) return;
        for (CommunitySyncPlanner.Replace r : replaces) {
            GpxFile lf = gpxDataStore.findById(r.row.localId);
            // A row that was removed or relinked since planning still owes its counted slot, hence
            // the posted onDownloadFinished.
            if (lf == null || !r.file.getId().equals(lf.getHubGpxId())) {
                Log.w(TAG, "CommunitySync: replace target gone mid-pass, skipped " + r.row);
                mainHandler.post(this::onDownloadFinished);
                continue;
            }
            Log.i(TAG, "CommunitySync: replace " + (r.forced ? "(forced) " : "(updated on the HUB) ")
                    + r.row + " server=" + r.file.getUpdatedAtMillis()
                    + " local=" + lf.getServerModifiedAt());
            r.file.setShowOnMap(true);
            final HubGpxFile wire = r.file;
            gateDownload(() -> downloadAndReplace(wire, lf));
        }
    }

    // Gives parts without colour of their own the file's server colour. A track counts as coloured
    // when its creator or title is non-empty; a route when its colour or user colour is. Only
    // parts with neither take the server colour. A null, empty or "none" colour changes nothing.
    public static void applyHubMetadataColor(GpxFile gpxFile, @androidx.annotation.Nullable HubGpxFile hubFile) {
        if (gpxFile == null || hubFile == null) return;
        String hubColor = hubFile.getColor();
        if (hubColor == null || hubColor.isEmpty() || "none".equals(hubColor)) return;
        for (GpxTrack track : gpxFile.getTracks()) {
            boolean hasDeviceColor = track.getCreator() != null && !track.getCreator().isEmpty();
            boolean hasUserColor = track.getTitle() != null && !track.getTitle().isEmpty();
            if (!hasDeviceColor && !hasUserColor) {
                track.setCreator(hubColor);
            }
        }
        for (GpxRoute route : gpxFile.getRoutes()) {
            boolean hasDeviceColor = route.getColor() != null && !route.getColor().isEmpty();
            boolean hasUserColor = route.getUserColor() != null && !route.getUserColor().isEmpty();
            if (!hasDeviceColor && !hasUserColor) {
                route.setColor(hubColor);
            }
        }
    }

    // Downloads a file not yet in the library and, if it is shown, imports it. Known 404s and
    // files still refused as full are skipped unless the rider just switched them on. Bytes are
    // cached before the visibility check, so hidden files end up cached too. Each path, including
    // errors and refusals, posts onDownloadFinished exactly once so the pass count stays balanced.
    private void downloadAndImport(HubGpxFile hubFile, boolean collectionCopy) {
        if (hubFile != null && hubFile.getId() != null
                && missingOnServerIds.contains(hubFile.getId())) {
            Log.d(TAG, "Skipping known-missing GPX (server 404): " + hubFile.getTitle());
            mainHandler.post(this::onDownloadFinished);
            return;
        }
        if (hubFile != null && stillNoRoomFor(hubFile.getId())
                && !isRecentlyToggledOn(hubFile.getId())) {


            mainHandler.post(this::onDownloadFinished);
            return;
        }
        Log.d(TAG, "Downloading: " + hubFile.getTitle() + " (id=" + hubFile.getId() + ")");
        apiService.downloadGpxContent(hubFile.getId(), true, new HubApiService.StreamCallback() {
            @Override
            public void onSuccess(InputStream inputStream, String contentType) {
                try {
                    byte[] bytes = drainStream(inputStream);

                    writeCachedBytes(hubFile.getId(), bytes, hubFile.getUpdatedAtMillis());
                    if (!effectiveShowOnMap(hubFile)) {
                        mainHandler.post(() -> onDownloadFinished());
                        return;
                    }
                    GpxFile gpxFile = GpxParser.parseStream(new ByteArrayInputStream(bytes), hubFile.getTitle());
                    if (gpxFile != null) {
                        gpxFile.setHubGpxId(hubFile.getId());
                        gpxFile.setSyncedAccountId(sessionManager.getUserId());
                        gpxFile.setServerModifiedAt(hubFile.getUpdatedAtMillis());
                        stampHubCopyFlags(gpxFile, hubFile, collectionCopy);
                        if (hubFile.hasSignatureTrack()) {
                            gpxFile.setSignatureTrackId(hubFile.getSignatureTrackId());
                        }
                        applyHubMetadataColor(gpxFile, hubFile);
                        ColorOverrides.applyColorOverrides(appContext, gpxFile);

                        // Large files arrive hidden unless the rider just asked for them.
                        boolean autoHideLarge = isOversizedForAutoVisible(bytes.length, gpxFile);
                        // Read even for small files, so a stale intent is consumed instead of
                        // applying to a later oversized download.
                        boolean explicitLoad = consumeExplicitLoadIntent(hubFile.getId());
                        gpxFile.setVisible(!autoHideLarge || explicitLoad);
                        if (autoHideLarge) {
                            int totalPoints = gpxFile.countPoints();
                            // Oversized files are decimated whether hidden or explicitly shown,
                            // and the refusal check below judges the reduced point count.
                            int cjAll = GpxDecimator.decimateInPlace(gpxFile);
                            if (!explicitLoad) {
                                autoHiddenLargeFileNames.add(displayNameFor(gpxFile, hubFile));
                            }
                            Log.w(TAG, "Oversized: " + gpxFile.getName()
                                    + " bytes=" + bytes.length
                                    + " points=" + totalPoints
                                    + " → decimated " + cjAll
                                    + (explicitLoad
                                            ? " (explicitly requested — kept visible)" : " (auto-hidden)"));
                        }
                        final boolean refusedFull = refuseIfFull(gpxFile, hubFile);
                        if (refusedFull) {
                            mainHandler.post(() -> onDownloadFinished());
                            return;
                        }
                        // Removes local-only rows with the same name before the synced copy is
                        // stored, so the library does not hold both.
                        claimMatchingLocalOnlyRow(gpxFile, hubFile);
                        gpxDataStore.upsertFile(gpxFile);
                        Log.d(TAG, "Imported: " + gpxFile.getName() + " → " + gpxFile.getSummary());
                        mainHandler.post(() -> {
                            if (listener != null) listener.onFileImported(gpxFile);
                            onDownloadFinished();
                        });
                    } else {
                        Log.e(TAG, "Failed to parse downloaded GPX: " + hubFile.getTitle());
                        mainHandler.post(() -> onDownloadFinished());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error importing GPX: " + e.getMessage(), e);
                    mainHandler.post(() -> onDownloadFinished());
                }
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Download error for " + hubFile.getTitle() + ": " + error);
                // Only these two error texts mark a file missing for the session; other errors let
                // the next pass try again.
                if (error != null && hubFile.getId() != null
                        && (error.contains("404") || error.contains("path not found"))) {
                    missingOnServerIds.add(hubFile.getId());
                    Log.w(TAG, "Marking GPX missing-on-server (won't retry this session): "
                            + hubFile.getTitle());
                }
                checkForForbiddenBurst(error);
                mainHandler.post(() -> onDownloadFinished());
            }
        });
    }

    public void importFromCache(HubGpxFile hubFile, @androidx.annotation.Nullable ImportCallback onDone) {
        importFromCache(hubFile, onDone, false);
    }

    // Loads a file from its cached bytes on the metadata worker. The file's server timestamp comes
    // from the cache sidecar, not the listing, so stale or unknown bytes still compare older next
    // pass and get replaced. For example, a cache at version 1000 with the server at 2000 gives
    // localMod 1000, serverNewer, and a refetch. Unlike a download, the result is always set
    // visible, though oversized content is still decimated.
    public void importFromCache(HubGpxFile hubFile,
                                @androidx.annotation.Nullable ImportCallback onDone,
                                boolean collectionCopy) {
        if (hubFile == null || hubFile.getId() == null) {
            if (onDone != null) mainHandler.post(() -> onDone.onImported(null));
            return;
        }
        boolean submitted = submitMetadata(() -> {
            File cacheFile = cachedBytesFile(hubFile.getId());
            if (!cacheFile.exists() || cacheFile.length() == 0) {
                Log.w(TAG, "importFromCache: no cached bytes for " + hubFile.getId());
                if (onDone != null) mainHandler.post(() -> onDone.onImported(null));
                return;
            }
            if (stillNoRoomFor(hubFile.getId()) && !isRecentlyToggledOn(hubFile.getId())) {
                if (onDone != null) mainHandler.post(() -> onDone.onImported(null));
                return;
            }

            int byteCount;
            GpxFile gpxFile;
            long cacheLen = cacheFile.length();
            // Caches larger than 2 GiB are capped at Integer.MAX_VALUE, which is still far above
            // the oversize threshold.
            byteCount = (int) Math.min(cacheLen, Integer.MAX_VALUE);
            try (InputStream in = new BufferedInputStream(new FileInputStream(cacheFile), 32768)) {
                gpxFile = GpxParser.parseStream(in, hubFile.getTitle());
            } catch (Exception e) {
                Log.w(TAG, "importFromCache: read failed for " + hubFile.getId() + ": " + e.getMessage());
                if (onDone != null) mainHandler.post(() -> onDone.onImported(null));
                return;
            }
            if (gpxFile == null) {
                Log.e(TAG, "importFromCache: parse failed for " + hubFile.getId());
                if (onDone != null) mainHandler.post(() -> onDone.onImported(null));
                return;
            }
            gpxFile.setHubGpxId(hubFile.getId());
            gpxFile.setSyncedAccountId(sessionManager.getUserId());

            long cachedVersion = readCachedBytesVersion(hubFile.getId());
            gpxFile.setServerModifiedAt(cachedVersion);
            if (cachedVersion <= 0 || cachedVersion < hubFile.getUpdatedAtMillis()) {
                Log.d(TAG, "importFromCache: cached bytes for '" + hubFile.getTitle() + "' are "
                        + (cachedVersion <= 0 ? "of unknown vintage" : "stale")
                        + " (bytesVersion=" + cachedVersion
                        + ", serverMod=" + hubFile.getUpdatedAtMillis()
                        + ") — next sync pass will re-download");
            }
            gpxFile.setVisible(true);
            if (isOversizedForAutoVisible(byteCount, gpxFile)) {
                int totalPoints = gpxFile.countPoints();
                int cjAll = GpxDecimator.decimateInPlace(gpxFile);
                Log.w(TAG, "importFromCache: decimated oversized " + gpxFile.getName()
                        + " bytes=" + byteCount + " points=" + totalPoints
                        + " → " + cjAll);
            }
            stampHubCopyFlags(gpxFile, hubFile, collectionCopy);
            if (hubFile.hasSignatureTrack()) {
                gpxFile.setSignatureTrackId(hubFile.getSignatureTrackId());
            }
            applyHubMetadataColor(gpxFile, hubFile);
            ColorOverrides.applyColorOverrides(appContext, gpxFile);
            if (refuseIfFull(gpxFile, hubFile)) {
                if (onDone != null) mainHandler.post(() -> onDone.onImported(null));
                return;
            }

            claimMatchingLocalOnlyRow(gpxFile, hubFile);
            gpxDataStore.upsertFile(gpxFile);
            Log.d(TAG, "importFromCache: imported " + gpxFile.getName());
            mainHandler.post(() -> {
                if (listener != null) {
                    if (DEBUG_FORCE_AUTO_HIDE_SIMULATION) {
                        listener.onLargeFilesAutoHidden(
                                Collections.singletonList(displayNameFor(gpxFile, hubFile)));
                    }
                    listener.onFileImported(gpxFile);
                }
                if (onDone != null) onDone.onImported(gpxFile);
            });
        });
        if (!submitted && onDone != null) {
            mainHandler.post(() -> onDone.onImported(null));
        }
    }
    // A file is marked as a collection copy only when the caller asks for it and the server lists
    // it as community; for example, collectionCopy true with an owned file leaves the flag false.
    static void stampHubCopyFlags(GpxFile gpxFile, HubGpxFile hubFile, boolean collectionCopy) {
        gpxFile.setHubCommunity(hubFile.isCommunity());
        gpxFile.setHubCollectionCopy(collectionCopy && hubFile.isCommunity());
    }
    // Removes every local-only, non-recording row whose normalised name equals the synced file's.
    // Unlike the stale-duplicate pass in processSyncResult, no age or count check applies here.
    private void claimMatchingLocalOnlyRow(GpxFile parsed, HubGpxFile hubFile) {
        if (gpxDataStore == null || parsed == null) return;
        String parsedName = parsed.getName();
        if (parsedName == null || parsedName.isEmpty()) return;
        String decoded = normaliseFilenameForMatch(parsedName);
        List<String> toDelete = new ArrayList<>();
        for (GpxFile local : gpxDataStore.getAllFiles()) {
            if (local == null || local.getHubGpxId() != null) continue;
            if (local.isRecording()) continue;
            String localName = local.getName();
            if (localName == null || localName.isEmpty()) continue;
            if (decoded.equals(normaliseFilenameForMatch(localName))) {
                toDelete.add(local.getId());
            }
        }
        for (String localId : toDelete) {
            Log.d(TAG, "Claimed stale local-only row '" + parsedName
                    + "' (localId=" + localId + ") — superseded by synced HUB file " + hubFile.getId());
            gpxDataStore.removeFile(localId);
        }
    }
    // Run on the main thread once a pending migration reconcile has finished.
    private volatile Runnable migratedRecordingsReconciledCallback;

    public void setMigratedRecordingsReconciledCallback(Runnable cb) {
        this.migratedRecordingsReconciledCallback = cb;
    }

    // Runs only while a migration timestamp is pending. It links each local recording made before
    // that time, with no hub id and not for navigation or declined, to the server file with the
    // same normalised name. A link is skipped when counts contradict or another row already holds
    // that hub id. The timestamp is cleared afterwards even when nothing matched, so the pass runs
    // once and the callback releases the upload hold.
    private void reconcileMigratedClassicRecordings(@androidx.annotation.Nullable List<HubGpxFile> serverFiles) {
        long pendingTs = com.renvaren.dmdplayground.migration.MigrationChecker
                .getRecordingReconcileTimestamp(appContext);
        if (pendingTs <= 0) return;

        Map<String, HubGpxFile> serverByNormalisedName = new HashMap<>();
        if (serverFiles != null) {
            for (HubGpxFile sf : serverFiles) {
                if (sf == null || sf.getId() == null) continue;
                String title = sf.getTitle();
                if (title == null || title.isEmpty()) continue;
                String key = normaliseFilenameForMatch(title);

                // When several server titles normalise to the same key, the first one listed is
                // the one matched.
                serverByNormalisedName.putIfAbsent(key, sf);
            }
        }

        int linked = 0;
        int notMatched = 0;
        for (GpxFile local : gpxDataStore.getAllFiles()) {
            if (local == null) continue;
            if (!local.isRecording()) continue;
            if (local.getHubGpxId() != null) continue;
            if (local.isNavigation()) continue;
            if (local.isHubSyncDeclined()) continue;
            long importedAt = local.getImportedAt();
            if (importedAt <= 0 || importedAt > pendingTs) continue;
            String localName = local.getName();
            if (localName == null || localName.isEmpty()) {
                notMatched++;
                continue;
            }

            HubGpxFile matched = serverByNormalisedName.get(normaliseFilenameForMatch(localName));
            if (matched == null) {
                notMatched++;
                continue;
            }
            if (recordingCountsContradict(matched, local)) {
                Log.i(TAG, "Migrated recording '" + localName + "' name-matches server file "
                        + matched.getId() + " but the server's counts contradict the local "
                        + "content — NOT linking; it will upload as its own file");
                notMatched++;
                continue;
            }

            if (findByHubGpxId(matched.getId()) != null) {
                notMatched++;
                continue;
            }
            long serverMod = matched.getUpdatedAtMillis();
            if (serverMod > 0) local.setServerModifiedAt(serverMod);
            local.setHubGpxId(matched.getId());
            if (sessionManager != null) local.setSyncedAccountId(sessionManager.getUserId());
            String matchedFolder = matched.getFolderId();
            if (matchedFolder != null && !matchedFolder.isEmpty()) local.setFolderId(matchedFolder);
            gpxDataStore.upsertFile(local);
            linked++;
            Log.i(TAG, "Migrated recording '" + localName
                    + "' linked to existing server file " + matched.getId()
                    + " (serverMod=" + serverMod + ") — no re-upload");
        }

        com.renvaren.dmdplayground.migration.MigrationChecker
                .clearRecordingReconcileTimestamp(appContext);
        Log.i(TAG, "Classic recordings reconcile done: linked=" + linked
                + " keptLocal=" + notMatched + " — bulk upload hold released");
        Runnable cb = migratedRecordingsReconciledCallback;
        if (cb != null) {
            mainHandler.post(cb);
        }
    }

    // All-zero server counts say nothing and never contradict. Otherwise, for example, server 1
    // track + 0 routes and 0 waypoints against a local recording with 2 tracks contradicts.
    private static boolean recordingCountsContradict(HubGpxFile serverFile, GpxFile local) {
        int serverTracks = serverFile.getTracksCount();
        int serverRoutes = serverFile.getRoutesCount();
        int serverWaypoints = serverFile.getWaypointsCount();

        if (serverTracks <= 0 && serverRoutes <= 0 && serverWaypoints <= 0) return false;
        return serverTracks + serverRoutes != local.getTracks().size() + local.getRoutes().size()
                || serverWaypoints != local.getWaypoints().size();
    }

    // Stricter than the contradiction test: no counts means not the same, and a name the rider
    // chose is never treated as a server duplicate. For example, server 2 tracks, 1 route, 5
    // waypoints matches a local file with 3 sections and 5 waypoints.
    static boolean looksLikeSameFile(@androidx.annotation.Nullable GpxFile local,
                                     @androidx.annotation.Nullable HubGpxFile server) {
        if (local == null || server == null) return false;
        if (local.isNameChosenByRider()) return false;
        int serverItems = server.getTracksCount() + server.getRoutesCount();
        int serverWaypoints = server.getWaypointsCount();
        if (serverItems == 0 && serverWaypoints == 0) return false;
        return serverItems == local.getTracks().size() + local.getRoutes().size()
                && serverWaypoints == local.getWaypoints().size();
    }

    // Decodes the name, trims it, lowercases it with a fixed locale and strips one trailing
    // ".gpx"; for example " Alps Loop.GPX" becomes "alps loop".
    private static String normaliseFilenameForMatch(String name) {
        String s = com.renvaren.dmdplayground.utils.FileNameDecoder.decode(name).trim().toLowerCase(java.util.Locale.US);
        if (s.endsWith(".gpx")) return s.substring(0, s.length() - 4);
        return s;
    }
    // Carries disabled vias over to the fresh copy when a route's points are unchanged.
    private static void preserveLocalRouteCustomizations(@androidx.annotation.Nullable GpxFile local,
                                                         GpxFile fresh) {
        if (local == null || fresh == null) return;
        try {
            List<GpxRoute> localRoutes = local.getRoutes();
            List<GpxRoute> freshRoutes = fresh.getRoutes();
            if (localRoutes == null || freshRoutes == null) return;
            // Routes are paired by index; extra routes on either side are left alone.
            int n = Math.min(localRoutes.size(), freshRoutes.size());
            outer:
            for (int ri = 0; ri < n; ri++) {
                GpxRoute lr = localRoutes.get(ri);
                GpxRoute fr = freshRoutes.get(ri);
                if (lr == null || fr == null) continue;
                List<GpxPoint> lp = lr.getPoints();
                List<GpxPoint> fp = fr.getPoints();
                if (lp == null || fp == null) continue;
                // Only routes with the same number of points, all within 1e-6 degrees in latitude
                // and longitude, are treated as unchanged.
                if (lp.isEmpty() || lp.size() != fp.size()) continue;

                for (int i = 0; i < lp.size(); i++) {
                    GpxPoint a = lp.get(i), b = fp.get(i);
                    if (a == null || b == null) continue outer;
                    if (Math.abs(a.getLat() - b.getLat()) > 1e-6
                            || Math.abs(a.getLon() - b.getLon()) > 1e-6) continue outer;
                }
                int disabled = 0;
                for (int i = 0; i < lp.size(); i++) {
                    if (!lp.get(i).isEnabled()) {
                        fp.get(i).setEnabled(false);
                        disabled++;
                    }
                }
                if (disabled == 0) continue;
                // Calculated and instruction points are cleared so the route is recalculated with
                // the carried-over disabled vias.
                fr.setCalculatedPoints(null);
                fr.setInstructionPoints(null);
                Log.d(TAG, "Preserved " + disabled + " disabled via(s) across replace: '"
                        + fresh.getName() + "' route " + ri);
            }
        } catch (Throwable t) {
            Log.w(TAG, "preserveLocalRouteCustomizations failed: " + t.getMessage());
        }
    }

    // Re-downloads a loaded file and replaces the local row. The byte comparison runs before the
    // cache is overwritten, which lets the listener learn whether content changed. A recording is
    // parsed even when hidden, and keeps the recording flag and a folder. Visibility,
    // collection-copy and group-copy flags carry over from the old row. A hidden non-recording
    // file is only re-cached, and its row stays as it was.
    private void downloadAndReplace(HubGpxFile hubFile, GpxFile existingLocal) {
        Log.d(TAG, "Re-downloading updated file: " + hubFile.getTitle() + " (id=" + hubFile.getId() + ")");
        apiService.downloadGpxContent(hubFile.getId(), true, new HubApiService.StreamCallback() {
            @Override
            public void onSuccess(InputStream inputStream, String contentType) {
                try {
                    byte[] bytes = drainStream(inputStream);
                    boolean bytesChanged = bytesDifferFromCache(hubFile.getId(), bytes);

                    writeCachedBytes(hubFile.getId(), bytes, hubFile.getUpdatedAtMillis());
                    if (effectiveShowOnMap(hubFile) || existingLocal.isRecording()) {
                        GpxFile gpxFile = GpxParser.parseStream(new ByteArrayInputStream(bytes), hubFile.getTitle());
                        if (gpxFile != null) {
                            gpxFile.setHubGpxId(hubFile.getId());
                            gpxFile.setSyncedAccountId(sessionManager.getUserId());

                            gpxFile.setServerModifiedAt(hubFile.getUpdatedAtMillis());
                            if (existingLocal.isRecording()) {

                                gpxFile.setRecording(true);
                                String serverFolder = hubFile.getFolderId();
                                gpxFile.setFolderId(serverFolder != null ? serverFolder
                                        : existingLocal.getFolderId());
                            }
                            gpxFile.setHubCommunity(hubFile.isCommunity());
                            gpxFile.setHubCollectionCopy(existingLocal.isHubCollectionCopy()
                                    && hubFile.isCommunity());
                            gpxFile.setHubGroupCopy(existingLocal.isHubGroupCopy());
                            if (hubFile.hasSignatureTrack()) {
                                gpxFile.setSignatureTrackId(hubFile.getSignatureTrackId());
                            }
                            applyHubMetadataColor(gpxFile, hubFile);
                            ColorOverrides.applyColorOverrides(appContext, gpxFile);

                            boolean oversized = isOversizedForAutoVisible(bytes.length, gpxFile);
                            gpxFile.setVisible(existingLocal.isVisible());
                            if (oversized) {
                                int totalPoints = gpxFile.countPoints();
                                int cjAll = GpxDecimator.decimateInPlace(gpxFile);
                                Log.w(TAG, "Oversized on update (decimated, visibility preserved): "
                                        + gpxFile.getName()
                                        + " bytes=" + bytes.length
                                        + " points=" + totalPoints
                                        + " → " + cjAll);
                            }
                            // Runs after decimation, so only routes whose point lists still match
                            // one for one keep their disabled vias.
                            preserveLocalRouteCustomizations(existingLocal, gpxFile);
                            String oldId = existingLocal.getId();
                            gpxDataStore.replaceFile(oldId, gpxFile);
                            Log.d(TAG, "Updated: " + gpxFile.getName() + " (replaced " + oldId + ")");
                            mainHandler.post(() -> {
                                if (listener != null) listener.onFileUpdated(gpxFile, oldId, bytesChanged);
                                onDownloadFinished();
                            });
                            return;
                        } else {
                            Log.e(TAG, "Failed to parse updated GPX: " + hubFile.getTitle());
                        }
                    }
                    mainHandler.post(() -> onDownloadFinished());
                } catch (Exception e) {
                    Log.e(TAG, "Error replacing GPX: " + e.getMessage(), e);
                    mainHandler.post(() -> onDownloadFinished());
                }
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Download error for update " + hubFile.getTitle() + ": " + error);
                // Forgetting the attempt lets the counts backstop ask for this file again next
                // pass.
                countsRefetchAttempted.remove(hubFile.getId());
                checkForForbiddenBurst(error);
                mainHandler.post(() -> onDownloadFinished());
            }
        });
    }

    // Refills a missing cache for a file that is already loaded and never touches the library row.
    // A parse is not needed here, and an out-of-memory error while buffering is caught so the slot
    // is still released.
    private void downloadAndCacheOnly(HubGpxFile hubFile) {
        Log.d(TAG, "Refilling cache for: " + hubFile.getTitle() + " (id=" + hubFile.getId() + ")");
        apiService.downloadGpxContent(hubFile.getId(), true, new HubApiService.StreamCallback() {
            @Override
            public void onSuccess(InputStream inputStream, String contentType) {
                try {
                    byte[] bytes = drainStream(inputStream);
                    writeCachedBytes(hubFile.getId(), bytes, hubFile.getUpdatedAtMillis());
                    Log.d(TAG, "Refilled cache: " + hubFile.getTitle() + " (" + bytes.length + " bytes)");
                } catch (Exception e) {
                    Log.e(TAG, "Cache refill error for " + hubFile.getTitle() + ": " + e.getMessage(), e);
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "Cache refill skipped, not enough memory for " + hubFile.getTitle(), e);
                }
                mainHandler.post(() -> onDownloadFinished());
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Cache refill download error for " + hubFile.getTitle() + ": " + error);
                checkForForbiddenBurst(error);
                mainHandler.post(() -> onDownloadFinished());
            }
        });
    }

    // Several 403s in a row during one sync are treated as an expired session.
    private void checkForForbiddenBurst(@androidx.annotation.Nullable String error) {
        if (forbiddenBurstHandled) return;
        // Any other error, or none, resets the streak. For example, 403, 403, 500, 403 leaves the
        // count at 1, not 3.
        if (error == null || !error.contains("403")) {
            consecutive403s.set(0);
            return;
        }
        int n = consecutive403s.incrementAndGet();
        if (n >= FORBIDDEN_BURST_THRESHOLD) {
            forbiddenBurstHandled = true;
            Log.w(TAG, "Saw " + n + " consecutive 403s during sync — session is "
                    + "server-side-degraded, firing SessionExpiredBus to prompt re-login");
            try {
                com.renvaren.dmdplayground.utils.CrashReporter.breadcrumb(
                        "hubauth", "gpx_sync_403_burst: " + n + " consecutive 403s");
                org.json.JSONObject payload = new org.json.JSONObject();
                payload.put("path", "gpx_download");
                payload.put("http_code", 403);
                payload.put("error_code", "consecutive_403_burst");
                payload.put("fired_session_expired", true);
                com.renvaren.dmdplayground.utils.CrashReporter.writeHubAuthReport(
                        "gpx_sync_403_burst", payload);
            } catch (Throwable ignored) {}
            com.renvaren.dmdplayground.hub.SessionExpiredBus.fire();
        }
    }

    // Reads the whole stream into memory in 16 KiB steps and closes the stream, so callers hold
    // the complete file as one array.
    private static byte[] drainStream(InputStream inputStream) throws IOException {
        try (InputStream in = inputStream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    // Runs on the main thread through post; freeing the slot may start the next queued download
    // before the count is checked.
    private void onDownloadFinished() {
        releaseDownloadSlot();
        if (pendingDownloads.decrementAndGet() <= 0) checkSyncComplete();
    }

    private static final int MAX_CONCURRENT_SYNC_DOWNLOADS = 3;

    private void resetDownloadGate() {
        synchronized (downloadGateLock) {
            downloadGate.clear();
            downloadsInFlight = 0;
        }
    }

    // Queues the start action and pumps at once, so the download begins straight away when a slot
    // is free.
    private void gateDownload(Runnable startDownload) {
        synchronized (downloadGateLock) {
            downloadGate.add(startDownload);
        }
        pumpDownloadGate();
    }

    // Starts queued downloads until three are in flight or the queue is empty. The action runs
    // outside the lock, so a download that finishes and releases its slot on the same thread does
    // not re-enter a held lock. For example, with five queued, three start and two wait, and each
    // release starts one more.
    private void pumpDownloadGate() {
        while (true) {
            Runnable next;
            int inFlight;
            int waiting;
            synchronized (downloadGateLock) {
                if (downloadsInFlight >= MAX_CONCURRENT_SYNC_DOWNLOADS) return;
                next = downloadGate.poll();
                if (next == null) return;
                inFlight = ++downloadsInFlight;
                waiting = downloadGate.size();
            }
            Log.d(TAG, "Sync download gate: starting (" + inFlight
                    + " in flight, " + waiting + " waiting)");
            next.run();
        }
    }

    private void releaseDownloadSlot() {
        synchronized (downloadGateLock) {
            // Never drops below zero, so a finish that arrives after resetDownloadGate cannot make
            // the in-flight count negative.
            if (downloadsInFlight > 0) downloadsInFlight--;
        }
        pumpDownloadGate();
    }

    // compareAndSet lets the completion work run once per pass even when several paths reach this
    // method. The last sync time is saved, the auto-hidden names are handed over and cleared under
    // the list's lock, and the listener hears onSyncComplete. A forced refresh queued during the
    // pass is then posted as a new sync.
    private void checkSyncComplete() {
        if (syncing.compareAndSet(true, false)) {
            currentSyncIsForce = false;
            saveLastSyncTime();
            List<String> capturedLarge = null;
            final SyncListener l = listener;
            synchronized (autoHiddenLargeFileNames) {
                if (!autoHiddenLargeFileNames.isEmpty()) {
                    capturedLarge = new ArrayList<>(autoHiddenLargeFileNames);
                    autoHiddenLargeFileNames.clear();
                }
            }
            final List<String> capturedLargeFinal = capturedLarge;
            if (l != null && capturedLargeFinal != null) {
                mainHandler.post(() -> l.onLargeFilesAutoHidden(capturedLargeFinal));
            }
            if (l != null) {
                mainHandler.post(l::onSyncComplete);
            }
            if (pendingForceRefresh.compareAndSet(true, false)) {
                mainHandler.post(this::syncForceRefreshLoaded);
            }
        }
    }

    // Records that the rider switched a file off. The mirror row is updated first so lists reflect
    // it at once. Without a valid session the switch is only queued. A transient failure queues it
    // for the next sync's replay. A final HTTP answer drops it and asks for an access check
    // instead, since the rider may no longer see the file.
    public void markLocalFileUnloaded(String hubGpxId) {
        if (hubGpxId == null) return;
        Log.d(TAG, "Marking unloaded on server: hubGpxId=" + hubGpxId);
        if (gpxFileStore != null) {
            HubGpxFile stored = findInStore(hubGpxId);
            if (stored != null && stored.isShowOnMap()) {
                stored.setShowOnMap(false);
                gpxFileStore.upsertFileFromServer(toMirrorRow(stored));
            }
        }
        if (!sessionManager.hasValidToken()) {
            PendingToggleStore.putToggle(appContext, hubGpxId, false);
            return;
        }
        apiService.setFlagInBackground(hubGpxId, false, new HubApiService.StringCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "show_on_map set to false for: " + hubGpxId);
                PendingToggleStore.removeToggle(appContext, hubGpxId);
            }
            @Override
            public void onError(String error) {
                Log.e(TAG, "Failed to set show_on_map=false for " + hubGpxId + ": " + error);
                PendingToggleStore.putToggle(appContext, hubGpxId, false);
            }
            @Override
            public void onHttpError(int code, String error) {
                if (!HubCopyAccess.isFinalShowOnMapAnswer(code)) {
                    onError(error);
                    return;
                }
                Log.w(TAG, "show_on_map=false refused (HTTP " + code + "), not queued: " + hubGpxId);
                PendingToggleStore.removeToggle(appContext, hubGpxId);
                requestHubCopyAccessCheck("show_on_map " + code);
            }
        });
    }

    // Sends the switch-off for a copy in the way that fits where it came from. An owned file goes
    // through markLocalFileUnloaded. A community file that belongs to one or more collected shares
    // switches each of those shares off instead. A plain collection copy, or any file the mirror
    // lists as community, is queued and switched off. Anything else, such as a group-only copy,
    // sends nothing.
    public void markLocalCopyUnloaded(@androidx.annotation.Nullable GpxFile gpx) {
        if (gpx == null || !HubIds.isContentId(gpx.getHubGpxId())) return;
        String hubId = gpx.getHubGpxId();
        if (!gpx.isHubCommunity()) {
            markLocalFileUnloaded(hubId);
            return;
        }
        boolean sharedCopy = false;
        CollectedShareStore cs = collectedShareStore;
        if (cs != null) {
            for (CollectedShareStore.CollectedShare e : cs.getShares()) {
                if (e == null || !e.isGpx()) continue;
                if (!hubId.equals(e.fileId)) continue;
                if (e.shareToken == null || e.shareToken.isEmpty()) continue;
                sharedCopy = true;
                String token = e.shareToken;
                setCollectedShareWantLoaded(token, false);
                clearCollectedShareToggledOn(token);
                // The server call is skipped without a session or licence; the share's local
                // want-loaded flag already holds the change.
                if (sessionManager.hasValidToken() && licensed) {
                    apiService.setCollectedShowOnMap(token, false, new HubApiService.StringCallback() {
                        @Override
                        public void onSuccess(String response) {
                            Log.d(TAG, "Collected share unloaded on the server: token=" + token);
                        }
                        @Override
                        public void onError(String error) {
                            Log.w(TAG, "setCollectedShowOnMap(false) failed (will reconcile): " + error);
                        }
                    });
                }
            }
        }
        if (sharedCopy) return;
        boolean collectionOnly = gpx.isHubCollectionCopy() && !gpx.isHubGroupCopy();
        if (!collectionOnly && gpxFileStore != null) {
            for (HubGpxFile com : mirrorFiles(true)) {
                if (hubId.equals(com.getId())) {
                    collectionOnly = true;
                    break;
                }
            }
        }
        if (collectionOnly) {
            PendingToggleStore.putToggle(appContext, hubId, false);
            markLocalFileUnloaded(hubId);
        } else {

            Log.d(TAG, "Unloaded a HUB copy with no show_on_map of the rider's: " + hubId);
        }
    }

    // Queues the switch before sending it, so it survives a failed or offline call and is replayed
    // by the next sync. On success the queued entry is removed only if it still holds the same
    // value. For example, a later opposite tap is kept and replayed.
    public void setCommunityShowOnMap(String gpxId, boolean showOnMap) {
        if (!HubIds.isContentId(gpxId)) return;
        if (showOnMap) markRecentlyToggledOn(gpxId);
        else clearRecentlyToggledOn(gpxId);
        PendingToggleStore.putToggle(appContext, gpxId, showOnMap);
        if (!sessionManager.hasValidToken() || !licensed) return;
        apiService.setFlagInBackground(gpxId, showOnMap, new HubApiService.StringCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "CommunitySync: show_on_map=" + showOnMap + " sent for " + gpxId);
                Boolean queued = PendingToggleStore.getToggle(appContext, gpxId);
                if (queued == null || queued == showOnMap) {
                    PendingToggleStore.removeToggle(appContext, gpxId);
                }
            }
            @Override
            public void onError(String error) {
                Log.w(TAG, "CommunitySync: show_on_map=" + showOnMap + " not sent for " + gpxId
                        + " (queued for the next sync): " + error);
            }
            @Override
            public void onHttpError(int code, String error) {
                if (!HubCopyAccess.isFinalShowOnMapAnswer(code)) {
                    onError(error);
                    return;
                }
                Log.w(TAG, "CommunitySync: show_on_map=" + showOnMap + " refused (HTTP " + code
                        + "), not queued: " + gpxId);
                PendingToggleStore.removeToggle(appContext, gpxId);
                requestHubCopyAccessCheck("show_on_map " + code);
            }
        });
    }

    private volatile Supplier<Integer> recordingsFolderIdSupplier;

    public void setRecordingsFolderIdSupplier(Supplier<Integer> supplier) {
        this.recordingsFolderIdSupplier = supplier;
    }

    // Recordings that sit at the HUB root are moved into the recordings folder, once per session.
    private void healStrayRootRecordings(@androidx.annotation.Nullable List<HubGpxFile> mirror) {
        if (mirror == null || mirror.isEmpty() || apiService == null) return;

        Supplier<Integer> suppliedId = recordingsFolderIdSupplier;
        Integer targetFolderId = suppliedId != null ? suppliedId.get() : null;
        if (targetFolderId == null) return;
        for (HubGpxFile remote : mirror) {
            String hubId = remote.getId();
            if (hubId == null || hubId.isEmpty()) continue;
            String currentFolder = remote.getFolderId();
            if (currentFolder != null && !currentFolder.isEmpty()) continue;
            GpxFile local = findByHubGpxId(hubId);
            if (local == null || !local.isRecording()) continue;
            final String targetKey = String.valueOf(targetFolderId);
            if (moveRefusals.isRefused("move", hubId, targetKey)) continue;
            if (!recordingsMoveAttempted.add(hubId)) continue;
            Log.i(TAG, "Stray root recording '" + remote.getTitle()
                    + "' → moving into My Recordings (folder " + targetFolderId + ")");
            apiService.moveItem("file", hubId, targetFolderId, new HubApiService.StringCallback() {
                @Override
                public void onSuccess(String responseBody) {
                    remote.setFolderId(String.valueOf(targetFolderId));
                    if (gpxFileStore != null) gpxFileStore.upsertFileFromServer(toMirrorRow(remote));
                }
                @Override
                public void onHttpError(int statusCode, String errorBody) {
                    if (HubUploadRefusals.isFinalStatus(statusCode)) {
                        moveRefusals.record("move", hubId, targetKey,
                                "refused", statusCode, 0L,
                                System.currentTimeMillis());
                        Log.w(TAG, "Stray recording move refused (" + statusCode
                                + ") for " + hubId + ", not re-sent: " + errorBody);
                    } else {
                        onError(errorBody);
                    }
                }
                @Override
                public void onError(String error) {
                    Log.w(TAG, "Stray recording move failed for " + hubId + ": " + error);
                }
            });
        }
    }

    // The library row carrying this HUB id, or null.
    private GpxFile findByHubGpxId(String hubGpxId) {
        if (hubGpxId == null) return null;
        for (GpxFile f : gpxDataStore.getAllFiles()) if (hubGpxId.equals(f.getHubGpxId())) return f;
        return null;
    }

    // The library rows that carry a HUB id.
    private List<GpxFile> hubSyncedFiles() {
        List<GpxFile> out = new ArrayList<>();
        for (GpxFile f : gpxDataStore.getAllFiles()) {
            if (f.getHubGpxId() != null && !f.getHubGpxId().isEmpty()) out.add(f);
        }
        return out;
    }

    // The mirror (HubGpxFileStore) keeps its rows as GpxShare, the listing's twin: the shared
    // fields are copied across, the HUB id being the share's hub id.
    private static GpxShare toMirrorRow(HubGpxFile f) {
        GpxShare m = new GpxShare();
        m.setHubId(f.getId());
        m.setAccessExpires(f.getAccessExpires());
        m.setAllowDownload(f.isAllowDownload());
        m.setAllowIndex(f.isAllowIndex());
        m.setApproved(f.isApproved());
        m.setAvailableFrom(f.getAvailableFrom());
        m.setColor(f.getColor());
        m.setCommunity(f.isCommunity());
        m.setContinent(f.getContinent());
        m.setCountry(f.getCountry());
        m.setCreatedAt(f.getCreatedAt());
        m.setDescription(f.getDescription());
        m.setDifficulty(f.getDifficulty());
        m.setDistanceKm(f.getDistanceKm());
        m.setFirstPointLat(f.getFirstPointLat());
        m.setFirstPointLon(f.getFirstPointLon());
        m.setFolderId(f.getFolderId());
        m.setOffRoadPercentage(f.getOffRoadPercentage());
        m.setOwnerId(f.getOwnerId());
        m.setPublic(f.isPublic());
        m.setRegion(f.getRegion());
        m.setRoutesCount(f.getRoutesCount());
        m.setShareToken(f.getShareToken());
        m.setShowOnMap(f.isShowOnMap());
        m.setSignatureTrackId(f.getSignatureTrackId());
        m.setTags(f.getTags());
        m.setThumbnail(f.getThumbnail());
        m.setTitle(f.getTitle());
        m.setTracksCount(f.getTracksCount());
        m.setUpdatedAt(f.getUpdatedAt());
        m.setVehicleMax(f.getVehicleMax());
        m.setVehicleRidden(f.getVehicleRidden());
        m.setVehicles(f.getVehicles());
        m.setWarnings(f.getWarnings());
        m.setWaypointsCount(f.getWaypointsCount());
        return m;
    }

    // Reverse of toMirrorRow, building a listing-shaped file from a mirror row so mirror data can
    // pass through the same checks as the listing.
    private static HubGpxFile fromMirrorRow(GpxShare m) {
        HubGpxFile f = new HubGpxFile();
        f.setId(m.getHubId());
        f.setAccessExpires(m.getAccessExpires());
        f.setAllowDownload(m.isAllowDownload());
        f.setAllowIndex(m.isAllowIndex());
        f.setApproved(m.isApproved());
        f.setAvailableFrom(m.getAvailableFrom());
        f.setColor(m.getColor());
        f.setCommunity(m.isCommunity());
        f.setContinent(m.getContinent());
        f.setCountry(m.getCountry());
        f.setCreatedAt(m.getCreatedAt());
        f.setDescription(m.getDescription());
        f.setDifficulty(m.getDifficulty());
        f.setDistanceKm(m.getDistanceKm());
        f.setFirstPointLat(m.getFirstPointLat());
        f.setFirstPointLon(m.getFirstPointLon());
        f.setFolderId(m.getFolderId());
        f.setOffRoadPercentage(m.getOffRoadPercentage());
        f.setOwnerId(m.getOwnerId());
        f.setPublic(m.isPublic());
        f.setRegion(m.getRegion());
        f.setRoutesCount(m.getRoutesCount());
        f.setShareToken(m.getShareToken());
        f.setShowOnMap(m.isShowOnMap());
        f.setSignatureTrackId(m.getSignatureTrackId());
        f.setTags(m.getTags());
        f.setThumbnail(m.getThumbnail());
        f.setTitle(m.getTitle());
        f.setTracksCount(m.getTracksCount());
        f.setUpdatedAt(m.getUpdatedAt());
        f.setVehicleMax(m.getVehicleMaxType());
        f.setVehicleRidden(m.getVehicleRiddenType());
        f.setVehicles(m.getVehicles());
        f.setWarnings(m.getWarnings());
        f.setWaypointsCount(m.getWaypointsCount());
        return f;
    }

    // Callers check gpxFileStore first; rows that read back as null are skipped.
    private List<HubGpxFile> mirrorFiles(boolean communityOnly) {
        List<HubGpxFile> out = new ArrayList<>();
        for (GpxShare m : communityOnly ? gpxFileStore.getCommunityFiles() : gpxFileStore.getAllFiles()) {
            if (m != null) out.add(fromMirrorRow(m));
        }
        return out;
    }

    // A linear scan over a fresh copy of all mirror rows, converted each time it is called.
    private HubGpxFile findInStore(String hubGpxId) {
        if (gpxFileStore == null || hubGpxId == null) return null;
        for (HubGpxFile hf : mirrorFiles(false)) {
            if (hubGpxId.equals(hf.getId())) return hf;
        }
        return null;
    }

    // A queued offline switch wins over what the server last said.
    private boolean effectiveShowOnMap(HubGpxFile hubFile) {
        Boolean queued = PendingToggleStore.getToggle(appContext, hubFile.getId());
        return queued != null ? queued : hubFile.isShowOnMap();
    }

    // Replays each queued offline switch with its own server call. Ids that are not content ids
    // are dropped without a request. A success removes the entry only if it still holds the sent
    // value. Transient failures keep it for the next sync, and final HTTP answers drop it and ask
    // for an access check.
    private void drainPendingShowOnMapQueue() {
        Map<String, Boolean> queue = PendingToggleStore.getAllToggles(appContext);
        if (queue.isEmpty()) return;
        Log.i(TAG, "Draining " + queue.size() + " queued offline show_on_map push(es)");
        for (Map.Entry<String, Boolean> entry : queue.entrySet()) {
            final String serverId = entry.getKey();
            final boolean state = entry.getValue();
            if (!HubIds.isContentId(serverId)) {

                Log.i(TAG, "Queued show_on_map push for a non-HUB id, dropped: id=" + serverId);
                PendingToggleStore.removeToggle(appContext, serverId);
                continue;
            }
            apiService.setFlagInBackground(serverId, state, new HubApiService.StringCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.d(TAG, "Queued show_on_map push landed: id=" + serverId + " state=" + state);
                    Boolean queued = PendingToggleStore.getToggle(appContext, serverId);
                    if (queued == null || queued == state) {
                        PendingToggleStore.removeToggle(appContext, serverId);
                    }
                }
                @Override
                public void onError(String error) {
                    Log.w(TAG, "Queued show_on_map push failed (kept): id=" + serverId + " → " + error);
                }
                @Override
                public void onHttpError(int code, String error) {
                    if (!HubCopyAccess.isFinalShowOnMapAnswer(code)) {
                        onError(error);
                        return;
                    }
                    Log.i(TAG, "Queued show_on_map push refused (HTTP " + code
                            + "), dropped: id=" + serverId);
                    PendingToggleStore.removeToggle(appContext, serverId);
                    requestHubCopyAccessCheck("show_on_map " + code);
                }
            });
        }
    }

    // The check runs on the metadata worker, and an exception thrown inside it is logged instead
    // of ending the worker's task unnoticed.
    public void requestHubCopyAccessCheck(String reason) {
        submitMetadata(() -> {
            try {
                runHubCopyAccessCheck(reason);
            } catch (Throwable t) {
                Log.w(TAG, "HUB copy access check failed to start: " + t.getMessage());
            }
        });
    }

    // Asks the server whether the rider may still see copies of other riders' files held locally.
    // It needs a live, licensed session, a due interval, at least one candidate and a connection.
    // The cheap candidate test runs before the mirror is read for the rider's own ids. The
    // timestamp is stored before requests go out, so failing checks also wait for the next due
    // time. Ids are sent in chunks of 100, so 250 ids make requests of 100, 100 and 50.
    private void runHubCopyAccessCheck(String reason) {
        if (destroyed || !licensed || !sessionManager.hasValidToken()) return;
        String me = sessionManager.getUserId();
        if (me == null || me.isEmpty()) return;
        final long now = System.currentTimeMillis();
        long last = prefs.getLong(KEY_LAST_COPY_ACCESS_CHECK, 0L);
        if (!HubCopyAccess.due(last, now)) return;
        java.util.List<com.renvaren.dmdplayground.map.gpx.GpxFile> locals = gpxDataStore.getAllFiles();
        if (HubCopyAccess.checkableIds(locals, me, null).isEmpty()) return;

        Set<String> ownIds = HubCopyAccess.ownIds(
                gpxFileStore != null ? mirrorFiles(false) : null, me);
        List<String> checkIds = HubCopyAccess
                .checkableIds(locals, me, ownIds);
        if (checkIds.isEmpty() || !CheckInternetStatus
                .isConnected(appContext)) return;
        prefs.edit().putLong(KEY_LAST_COPY_ACCESS_CHECK, now).commit();
        Log.i(TAG, "Checking HUB access of " + checkIds.size() + " copy(ies) of other riders' files ("
                + reason + ")");
        for (List<String> chunk : HubCopyAccess
                .chunks(checkIds, 100)) {
            apiService.checkGpxAccess(chunk, new HubApiService.AccessCallback() {
                @Override
                public void onAccess(HubCopyAccess.Answer answer) {
                    // The answer is applied on the metadata worker so it is serialized with sync
                    // passes.
                    submitMetadata(() -> applyHubCopyAccess(me, ownIds, chunk, answer));
                }
                @Override
                public void onError(String error) {
                    Log.w(TAG, "HUB copy access check failed, nothing removed: " + error);
                }
            });
        }
    }

    // Acts on denied ids. An answer that arrives after the account changed is ignored. Each denied
    // id is checked again against the current library, because a file may have become the rider's
    // own since the request. Matching collected shares, cached bytes and queued switches are
    // removed, and the collected-share listener decides what to take off the map.
    private void applyHubCopyAccess(String me, Set<String> ownIds, List<String> sentIds,
                                    HubCopyAccess.Answer answer) {
        if (destroyed || !me.equals(sessionManager.getUserId())) return;

        List<String> denied = HubCopyAccess
                .deniedOf(sentIds, answer);
        if (denied.isEmpty()) {
            Log.d(TAG, "HUB copy access check: all " + sentIds.size() + " still allowed or unknown");
            return;
        }
        boolean sharesChanged = false;
        for (String hubId : denied) {
            GpxFile local = findByHubGpxId(hubId);
            if (local != null && !HubCopyAccess
                    .isCheckable(local, me, ownIds)) {
                continue;
            }
            CollectedShareStore cs = collectedShareStore;
            if (cs != null) {
                for (CollectedShareStore.CollectedShare e : cs.getShares()) {
                    if (e != null && e.isGpx() && hubId.equalsIgnoreCase(e.fileId)) {
                        removeCollectedShareLocally(e.shareToken);
                        sharesChanged = true;
                    }
                }
            }
            deleteCachedBytes(hubId);
            PendingToggleStore.removeToggle(appContext, hubId);
            Log.i(TAG, "HUB copy no longer the rider's to see, removed: " + hubId
                    + (local != null ? " '" + local.getName() + "'" : " (not on the map)"));
            mainHandler.post(() -> {
                CollectedShareListener cl = collectedShareListener;
                if (cl != null) cl.onHubCopyAccessLost(hubId);
            });
        }
        if (sharesChanged) notifyCollectedSharesChanged();
    }

    // Only enforces time windows and auto-loads from already stored shares; no network listing is
    // made.
    public void tickCollectedShares() {
        CollectedShareStore cs = collectedShareStore;
        if (cs == null || destroyed) return;
        submitMetadata(() -> {
            try {
                enforceCollectedShareWindows();
            } catch (Throwable t) {
                Log.w(TAG, "tickCollectedShares (enforce) failed: " + t.getMessage());
            }
        });
    }

    // Lists collected shares from the server and then enforces their windows. The flag keeps one
    // refresh queued or running at a time, and it is reset in finally, or at once when the task
    // could not be submitted. The access check only follows a successful GPX listing.
    public void refreshCollectedShares() {
        CollectedShareStore cs = collectedShareStore;
        if (cs == null || destroyed || !sessionManager.hasValidToken()) return;
        if (!collectedRefreshing.compareAndSet(false, true)) return;
        boolean submitted = submitMetadata(() -> {
            try {
                if (!licensed || !CheckInternetStatus.isConnected(appContext)) return;
                boolean crawlComplete = refreshCollectedShareWindows();
                enforceCollectedShareWindows();
                if (crawlComplete) requestHubCopyAccessCheck("collected shares");
            } catch (Throwable t) {
                Log.w(TAG, "refreshCollectedShares failed: " + t.getMessage());
            } finally {
                collectedRefreshing.set(false);
            }
        });
        if (!submitted) collectedRefreshing.set(false);
    }

    // Lists collected GPX and roadbook shares, merges each into the store, and fetches bytes that
    // are missing or older than the owner's version. Ended event shares still count as granted, so
    // they are not purged as revoked, but they are not merged. Revocation is run when at least one
    // listing succeeded, and the store is told which kinds were listed. The return value reflects
    // the GPX listing only.
    private boolean refreshCollectedShareWindows() {
        // Share windows are compared in epoch seconds taken from TrustedClock, not the device
        // clock alone.
        long nowSeconds = TrustedClock.nowMs() / 1000L;

        boolean crawlComplete = false;

        java.util.Set<String> grantedTokens = new java.util.HashSet<>();

        List<HubGpxFile> collectedGpx = new ArrayList<>();
        boolean gpxOk = fetchCollectedGpxBlocking(collectedGpx);
        if (gpxOk) {
            crawlComplete = true;
            for (HubGpxFile gf : collectedGpx) {
                if (gf == null || !gf.hasShareToken()) continue;
                grantedTokens.add(gf.getShareToken());
                if (isEndedEventShare(gf.getShareToken(), gf.getId())) continue;
                long ownerV = gf.getCollectedModifiedSeconds();
                CollectedShareStore.CollectedShare incoming = new CollectedShareStore.CollectedShare();
                incoming.fileType = "gpx";
                incoming.fileId = gf.getId();
                incoming.shareToken = gf.getShareToken();
                incoming.title = gf.getTitle();
                incoming.availableFrom = gf.getAvailableFrom();
                incoming.accessExpires = gf.getAccessExpires();

                incoming.wantLoaded = gf.isShowOnMap();
                // A share the rider tapped on in the last 30 s stays wanted even if the server
                // still reports it off.
                if (!incoming.wantLoaded && isCollectedShareRecentlyToggledOn(incoming.shareToken)) {
                    incoming.wantLoaded = true;
                }
                incoming.cachedBytesPath = cachedBytesFile(gf.getId()).getAbsolutePath();
                incoming.ownerVersion = ownerV;
                // The share is merged before the expiry test, so the store holds the latest window
                // even for shares that expire at once.
                CollectedShareStore.CollectedShare stored = collectedShareStore.merge(incoming);
                boolean alreadyExpired = incoming.isExpiredAt(nowSeconds);
                if (alreadyExpired) continue;
                if (!hasCachedBytes(gf.getId())) {
                    precacheGpxShareBytes(gf, ownerV);
                } else if (ownerV > 0 && stored != null
                        && ownerV > HubGpxFile.toEpochSeconds(stored.ownerVersion)) {
                    Log.d(TAG, "Collected GPX share owner-edited (server v=" + ownerV
                            + " > cached v=" + stored.ownerVersion
                            + "), re-downloading: id=" + gf.getId());
                    redownloadGpxShareBytes(gf, ownerV);
                }
            }
        }

        List<Roadbook> collectedRb = new ArrayList<>();
        boolean rbOk = fetchCollectedRoadbooksBlocking(collectedRb);
        if (rbOk) {
            crawlComplete = true;
            for (Roadbook rb : collectedRb) {
                if (rb == null || rb.getShareToken() == null || rb.getShareToken().isEmpty()) continue;
                grantedTokens.add(rb.getShareToken());
                if (isEndedEventShare(rb.getShareToken(), rb.getId())) continue;
                long ownerV = rb.getModified();
                CollectedShareStore.CollectedShare incoming = new CollectedShareStore.CollectedShare();
                incoming.fileType = "roadbook";
                incoming.fileId = rb.getId();
                incoming.shareToken = rb.getShareToken();
                incoming.title = rb.title;
                incoming.availableFrom = rb.getAvailableFrom();
                incoming.accessExpires = rb.getAccessExpires();
                incoming.cachedBytesPath = roadbookCacheFile(rb.getId()).getAbsolutePath();
                incoming.ownerVersion = ownerV;
                CollectedShareStore.CollectedShare stored = collectedShareStore.merge(incoming);
                if (incoming.isExpiredAt(nowSeconds)) continue;
                if (!roadbookCacheFile(rb.getId()).isFile()) {
                    precacheRoadbookShareBytes(rb, ownerV);
                } else if (ownerV > 0 && stored != null && ownerV > stored.ownerVersion) {
                    Log.d(TAG, "Collected roadbook share owner-edited (server v=" + ownerV
                            + " > cached v=" + stored.ownerVersion
                            + "), re-downloading: id=" + rb.getId());
                    redownloadRoadbookShareBytes(rb, ownerV);
                }
            }
        }

        if (crawlComplete) {
            List<CollectedShareStore.CollectedShare> revoked = collectedShareStore.drainShares(
                    grantedTokens, gpxOk, rbOk, nowSeconds);
            for (CollectedShareStore.CollectedShare rv : revoked) {
                Log.d(TAG, "Collected share revoked server-side, purged: token=" + rv.shareToken
                        + " type=" + rv.fileType);
                // Cached bytes are kept when another share still refers to the same file id, or
                // when the share had no file id.
                if (rv.fileId == null || collectedShareStore.findByFileId(rv.fileId) != null) {
                    continue;
                }
                deleteShareCache(rv);
                mainHandler.post(() -> {
                    CollectedShareListener cl = collectedShareListener;
                    if (cl != null) cl.onCollectedShareRevoked(rv);
                });
            }
        }
        EndedEventShares ended = endedEventShares;
        // The ended-event source only learns the full granted set when both listings succeeded; a
        // partial set could wrongly look like missing grants.
        if (gpxOk && rbOk && ended != null) {
            ended.onListed(grantedTokens);
        }
        notifyCollectedSharesChanged();
        return gpxOk;
    }

    // Walks every stored share once. Ended event shares are removed quietly, keeping bytes still
    // used by another share. Expired ones lose their cache and entry and the listener hears of the
    // expiry. A wanted, available GPX share that has cached bytes but is not in the library is
    // offered through onCollectedGpxAvailable.
    private void enforceCollectedShareWindows() {
        CollectedShareStore cs = collectedShareStore;
        if (cs == null) return;
        long nowSeconds = TrustedClock.nowMs() / 1000L;
        boolean changed = false;
        for (CollectedShareStore.CollectedShare entry : cs.getShares()) {
            if (entry == null || entry.shareToken == null) continue;
            if (isEndedEventShare(entry.shareToken, entry.fileId)) {
                cs.remove(entry.shareToken);
                if (cs.findByFileId(entry.fileId) == null) deleteShareCache(entry);
                changed = true;
                continue;
            }
            if (entry.isExpiredAt(nowSeconds)) {
                deleteShareCache(entry);
                cs.remove(entry.shareToken);
                mainHandler.post(() -> {
                    CollectedShareListener cl = collectedShareListener;
                    if (cl == null) return;
                    if (entry.isRoadbook()) cl.onCollectedRoadbookExpired(entry);
                    else cl.onCollectedGpxExpired(entry);
                });
                Log.d(TAG, "Collected share EXPIRED (local clock): token="
                        + entry.shareToken + " type=" + entry.fileType);
                changed = true;
                continue;
            }
            if (entry.isGpx() && entry.wantLoaded && entry.isAvailableAt(nowSeconds)
                    && hasCachedBytes(entry.fileId)) {
                boolean alreadyImported = gpxDataStore != null
                        && findByHubGpxId(entry.fileId) != null;
                if (alreadyImported) {
                    collectedGpxAutoLoadFails.remove(entry.fileId);
                    continue;
                }
                // Offers go out while fewer than three have been made. For example, counts 0, 1
                // and 2 each post an offer; at 3 the give-up is logged once and the count set to
                // 4; at 4 and above nothing happens.
                int fails = collectedGpxAutoLoadFails.getOrDefault(entry.fileId, 0);
                if (fails >= COLLECTED_AUTOLOAD_MAX_FAILS) {

                    if (fails == COLLECTED_AUTOLOAD_MAX_FAILS) {
                        collectedGpxAutoLoadFails.put(entry.fileId, fails + 1);
                        Log.w(TAG, "Collected GPX share auto-load gave up after "
                                + COLLECTED_AUTOLOAD_MAX_FAILS
                                + " failed attempts (likely corrupt cache): id=" + entry.fileId
                                + " — will retry after a re-download or restart");
                    }
                    continue;
                }
                collectedGpxAutoLoadFails.put(entry.fileId, fails + 1);
                mainHandler.post(() -> {
                                        CollectedShareListener cl = collectedShareListener;
                    // The ended check repeats on the main thread, because the share may have ended
                    // after this offer was queued.
                    if (cl != null && !isEndedEventShare(entry.shareToken, entry.fileId)) {
                        cl.onCollectedGpxAvailable(entry);
                    }
                });
            }
        }
        if (changed) notifyCollectedSharesChanged();
    }

    private void notifyCollectedSharesChanged() {
        mainHandler.post(() -> {
            CollectedShareListener cl = collectedShareListener;
            if (cl != null) cl.onCollectedSharesChanged();
        });
    }

    // Same single 10 s blocking wait as the folder crawl; true only when the success callback ran.
    private boolean fetchCollectedGpxBlocking(List<HubGpxFile> out) {
        final Object lock = new Object();
        final boolean[] done = {false};
        final boolean[] ok = {false};
        final List<HubGpxFile>[] result = new List[]{null};
        apiService.listCollectedGpx(true, new HubApiService.ListCallback() {
            @Override public void onSuccess(List files) {
                result[0] = files; ok[0] = true;
                synchronized (lock) { done[0] = true; lock.notify(); }
            }
            @Override public void onError(String error) {
                Log.w(TAG, "listCollectedGpx (window tick) error: " + error);
                synchronized (lock) { done[0] = true; lock.notify(); }
            }
        });
        synchronized (lock) {
            while (!done[0]) {
                try { lock.wait(10000); } catch (InterruptedException e) { return false; }
                if (!done[0]) break;
            }
        }
        if (result[0] != null) out.addAll(result[0]);
        return ok[0];
    }

    // Roadbook twin of fetchCollectedGpxBlocking, with the same timeout and failure rules.
    private boolean fetchCollectedRoadbooksBlocking(List<Roadbook> out) {
        final Object lock = new Object();
        final boolean[] done = {false};
        final boolean[] ok = {false};
        final List<Roadbook>[] result = new List[]{null};
        apiService.fetchCollectedRoadbooksOn(true, new HubApiService.ListWithExtrasCallback() {
            @Override public void onSuccess(List rbs) {
                result[0] = rbs; ok[0] = true;
                synchronized (lock) { done[0] = true; lock.notify(); }
            }
            @Override public void onError(String error) {
                Log.w(TAG, "listCollectedRoadbooks (window tick) error: " + error);
                synchronized (lock) { done[0] = true; lock.notify(); }
            }
        });
        synchronized (lock) {
            while (!done[0]) {
                try { lock.wait(10000); } catch (InterruptedException e) { return false; }
                if (!done[0]) break;
            }
        }
        if (result[0] != null) out.addAll(result[0]);
        return ok[0];
    }

    // Caches a collected GPX share's bytes for the first time. The sidecar records the file's
    // updated-at millis, while the owner version goes to the share store and drives later
    // re-download decisions. An empty body is ignored, and a successful cache also resets the
    // auto-load failure count.
    private void precacheGpxShareBytes(HubGpxFile gf, long ownerVersion) {
        final String fileId = gf.getId();
        final String token = gf.getShareToken();
        final long version = gf.getUpdatedAtMillis();
        if (fileId == null || fileId.isEmpty()) return;
        apiService.downloadGpxContent(fileId, true, new HubApiService.StreamCallback() {
            @Override public void onSuccess(InputStream in, String etag) {
                try {
                    byte[] bytes = drainStream(in);
                    if (bytes.length > 0) {
                        writeCachedBytes(fileId, bytes, version);
                        if (token != null && !token.isEmpty()) {
                            collectedShareStore.setOwnerVersion(token, ownerVersion);
                        }
                        collectedGpxAutoLoadFails.remove(fileId);
                        Log.d(TAG, "Pre-cached collected GPX share bytes: id=" + fileId
                                + " (" + bytes.length + " bytes, ownerV=" + ownerVersion + ")");
                        notifyCollectedSharesChanged();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "precacheGpxShareBytes drain failed for "
                            + fileId + ": " + e.getMessage());
                }
            }
            @Override public void onError(String error) {
                Log.w(TAG, "precacheGpxShareBytes failed for " + fileId + ": " + error
                        + " (will retry next online REFRESH)");
            }
        });
    }

    // Replaces a collected GPX share's cached bytes after the owner edited it, and swaps the
    // reparsed file in if it is loaded. The replacement is visible only if the old one was and the
    // new content is not oversized. It is marked as a community copy whether or not the share came
    // through the community listing.
    private void redownloadGpxShareBytes(HubGpxFile gf, long ownerVersion) {
        final String fileId = gf.getId();
        final String token = gf.getShareToken();
        final String title = gf.getTitle();
        final long version = gf.getUpdatedAtMillis();
        if (fileId == null || fileId.isEmpty()) return;
        apiService.downloadGpxContent(fileId, true, new HubApiService.StreamCallback() {
            @Override public void onSuccess(InputStream in, String etag) {
                try {
                    byte[] bytes = drainStream(in);
                    if (bytes.length == 0) {
                        Log.w(TAG, "redownloadGpxShareBytes: empty body for " + fileId);
                        return;
                    }
                    boolean changed = bytesDifferFromCache(fileId, bytes);
                    writeCachedBytes(fileId, bytes, version);
                    if (token != null && !token.isEmpty()) {
                        collectedShareStore.setOwnerVersion(token, ownerVersion);
                    }
                    collectedGpxAutoLoadFails.remove(fileId);
                    Log.d(TAG, "Re-downloaded collected GPX share: id=" + fileId
                            + " (" + bytes.length + " bytes, ownerV=" + ownerVersion + ")");
                    GpxFile local = findByHubGpxId(fileId);
                    if (local != null) {
                        GpxFile reparsed = GpxParser.parseStream(
                                new ByteArrayInputStream(bytes), title);
                        if (reparsed != null) {
                            reparsed.setHubGpxId(fileId);
                            reparsed.setSyncedAccountId(sessionManager.getUserId());

                            reparsed.setServerModifiedAt(version);

                            reparsed.setHubCommunity(true);
                            applyHubMetadataColor(reparsed, gf);
                            ColorOverrides.applyColorOverrides(appContext, reparsed);
                            boolean oversized = isOversizedForAutoVisible(bytes.length, reparsed);
                            boolean wasVisible = local.isVisible() && !oversized;
                            reparsed.setVisible(wasVisible);
                            if (oversized) GpxDecimator.decimateInPlace(reparsed);
                            String oldId = local.getId();
                            gpxDataStore.replaceFile(oldId, reparsed);
                            mainHandler.post(() -> {
                                if (listener != null) {
                                    listener.onFileUpdated(reparsed, oldId, changed);
                                }
                            });
                        }
                    }
                    notifyCollectedSharesChanged();
                } catch (Exception e) {
                    Log.w(TAG, "redownloadGpxShareBytes failed for "
                            + fileId + ": " + e.getMessage());
                }
            }
            @Override public void onError(String error) {
                Log.w(TAG, "redownloadGpxShareBytes net error for " + fileId + ": " + error
                        + " (will retry next online REFRESH)");
            }
        });
    }

    // Streams the roadbook straight to its cache file and syncs it to disk, so a later reader
    // finds complete bytes. A failure deletes the partial file, so the next refresh sees no cache
    // and tries again.
    private void precacheRoadbookShareBytes(Roadbook rb, long ownerVersion) {
        final String roadbookId = rb.getId();
        final String token = rb.getShareToken();
        if (roadbookId == null || roadbookId.isEmpty()) return;
        final java.io.File dest = roadbookCacheFile(roadbookId);
        apiService.downloadRoadbookContent(roadbookId, true, new HubApiService.StreamCallback() {
            @Override public void onSuccess(InputStream in, String etag) {
                try (InputStream src = in; java.io.FileOutputStream out = new java.io.FileOutputStream(dest)) {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = src.read(buf)) != -1) out.write(buf, 0, n);
                    out.flush();
                    out.getFD().sync();
                    if (token != null && !token.isEmpty()) {
                        collectedShareStore.setOwnerVersion(token, ownerVersion);
                    }
                    Log.d(TAG, "Pre-cached collected roadbook share bytes: id=" + roadbookId
                            + " (ownerV=" + ownerVersion + ")");
                    notifyCollectedSharesChanged();
                } catch (Exception e) {
                    Log.w(TAG, "precacheRoadbookShareBytes write failed for "
                            + roadbookId + ": " + e.getMessage());
                    if (dest.exists()) dest.delete();
                }
            }
            @Override public void onError(String error) {
                Log.w(TAG, "precacheRoadbookShareBytes failed for " + roadbookId + ": " + error
                        + " (will retry next online REFRESH)");
            }
        });
    }

    // Like the precache, but after a good write it records the new owner version and hands the
    // refreshed file to the hot-swap hook on the main thread. Nothing after the write runs when
    // the write failed.
    private void redownloadRoadbookShareBytes(Roadbook rb, long ownerVersion) {
        final String roadbookId = rb.getId();
        final String token = rb.getShareToken();
        if (roadbookId == null || roadbookId.isEmpty()) return;
        final java.io.File dest = roadbookCacheFile(roadbookId);
        apiService.downloadRoadbookContent(roadbookId, true, new HubApiService.StreamCallback() {
            @Override public void onSuccess(InputStream in, String etag) {
                boolean ok = false;
                try (InputStream src = in; java.io.FileOutputStream out = new java.io.FileOutputStream(dest)) {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = src.read(buf)) != -1) out.write(buf, 0, n);
                    out.flush();
                    out.getFD().sync();
                    ok = true;
                } catch (Exception e) {
                    Log.w(TAG, "redownloadRoadbookShareBytes write failed for "
                            + roadbookId + ": " + e.getMessage());
                    if (dest.exists()) dest.delete();
                }
                if (!ok) return;

                if (token != null && !token.isEmpty()) {
                    collectedShareStore.setOwnerVersion(token, ownerVersion);
                }
                Log.d(TAG, "Re-downloaded collected roadbook share: id=" + roadbookId
                        + " (ownerV=" + ownerVersion + ")");
                final RoadbookHotSwapHook hook = roadbookHotSwapHook;
                if (hook != null) {
                    mainHandler.post(() -> hook.onCollectedRoadbookUpdated(roadbookId, dest));
                }
                notifyCollectedSharesChanged();
            }
            @Override public void onError(String error) {
                Log.w(TAG, "redownloadRoadbookShareBytes net error for " + roadbookId + ": " + error
                        + " (will retry next online REFRESH)");
            }
        });
    }

    // Roadbook caches share the safe naming rule of GPX caches but live in their own directory, so
    // ids cannot collide across the two kinds.
    private File roadbookCacheFile(String roadbookId) {
        return new File(roadbookCacheDir, safeCacheName(roadbookId) + ".gpx");
    }

    // Returns the cached roadbook only when its file exists and is non-empty, and null otherwise.
    @androidx.annotation.Nullable
    public File getCachedRoadbookFile(@androidx.annotation.Nullable String roadbookId) {
        if (roadbookId == null || roadbookId.isEmpty()) return null;
        File f = roadbookCacheFile(roadbookId);
        return f.exists() && f.length() > 0 ? f : null;
    }

    @androidx.annotation.Nullable
    public CollectedShareStore.CollectedShare getCollectedShareByFileId(String fileId) {
        return collectedShareStore != null ? collectedShareStore.findByFileId(fileId) : null;
    }

    public void setCollectedShareWantLoaded(String shareToken, boolean wantLoaded) {
        if (collectedShareStore != null) collectedShareStore.setWantLoaded(shareToken, wantLoaded);
    }

    // Deletes the share's cached bytes, drops the entry and its recent-toggle mark, and returns
    // the removed entry so the caller can update the map; it returns null when nothing is stored.
    @androidx.annotation.Nullable
    public CollectedShareStore.CollectedShare removeCollectedShareLocally(
            @androidx.annotation.Nullable String shareToken) {
        if (collectedShareStore == null || shareToken == null || shareToken.isEmpty()) return null;
        CollectedShareStore.CollectedShare entry = collectedShareStore.getByToken(shareToken);
        if (entry != null) deleteShareCache(entry);
        collectedShareStore.remove(shareToken);
        clearCollectedShareToggledOn(shareToken);
        Log.d(TAG, "Collected share removed locally: token=" + shareToken
                + (entry != null ? " type=" + entry.fileType + " fileId=" + entry.fileId : " (no entry)"));
        return entry;
    }

    // Cached bytes are deleted only when no other stored share still points at the same file id.
    public void dropEndedEventShare(@androidx.annotation.Nullable String shareToken) {
        CollectedShareStore cs = collectedShareStore;
        if (cs == null || shareToken == null || shareToken.isEmpty()) return;
        CollectedShareStore.CollectedShare entry = cs.getByToken(shareToken);
        cs.remove(shareToken);
        clearCollectedShareToggledOn(shareToken);
        if (entry != null && cs.findByFileId(entry.fileId) == null) deleteShareCache(entry);
    }

    // GPX shares use the hub byte cache with its sidecar; roadbooks use their own cache file.
    private void deleteShareCache(CollectedShareStore.CollectedShare entry) {
        if (entry == null) return;
        if (!entry.isRoadbook()) {
            deleteCachedBytes(entry.fileId);
            return;
        }
        File f = roadbookCacheFile(entry.fileId);
        if (f.exists()) f.delete();
    }

    // Replaces any running schedule. The scheduler thread only posts to the main looper, so each
    // sync starts there, and the first run comes one interval after the call, not at once.
    public void startPeriodicSync(long intervalMs) {
        stopPeriodicSync();
        pollExecutor = Executors.newSingleThreadScheduledExecutor();
        pollFuture = pollExecutor.scheduleAtFixedRate(
                () -> mainHandler.post(periodicSyncRunnable),
                intervalMs, intervalMs, TimeUnit.MILLISECONDS);
        Log.d(TAG, "Periodic sync started: every " + intervalMs + "ms");
    }

    public void stopPeriodicSync() {
        if (pollFuture != null) { pollFuture.cancel(false); pollFuture = null; }
        if (pollExecutor != null) { pollExecutor.shutdownNow(); pollExecutor = null; }
        // Also drops a tick already posted to the main thread but not yet run.
        mainHandler.removeCallbacks(periodicSyncRunnable);
        Log.d(TAG, "Periodic sync stopped");
    }

    // Marks the manager dead before anything else, so new submissions and pending callbacks bail
    // out. shutdownNow interrupts a running worker task, which ends any blocking listing wait.
    // Listeners and hooks are released so posted tasks no longer reach the UI.
    public void destroy() {
        destroyed = true;
        stopPeriodicSync();
        syncing.set(false);
        metadataExecutor.shutdownNow();
        listener = null;
        collectedShareListener = null;
        roadbookHotSwapHook = null;
        localEditGuard = null;
        migratedRecordingsReconciledCallback = null;
        recordingsFolderIdSupplier = null;
        endedEventShares = null;
    }
}
