package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class GpxDataStore {


    private static final String PREFS_NAME  = "DMDPlayground_GPX";
    private static final String KEY_FILES   = "gpx_files";
    /** Single-file library from before the per-entry split. */
    private static final String LEGACY_STORE_FILE_NAME = "gpx_files.json";
    private static final String LEGACY_STORE_TEMP_FILE_NAME = "gpx_files.json.tmp";

    /**
     * A shared immutable list. Code that may add to a returned id list must copy it first, as
     * appendId does.
     */
    public static final List EMPTY = Collections.emptyList();

    public final SharedPreferences prefs;

    public final File storeFile;

    public final File tempStoreFile;

    /** File-per-entry library under {@code gpx_store/}. */
    public final GpxStoreLayout fileStore;

    /**
     * Library cache. Populated lazily by {@link #ensureCacheLoaded} or eagerly via
     * {@link #preload}. Mutations run against this list and {@link #persistChanges} writes
     * them to disk on the IO executor.
     */
    public volatile List<GpxFile> cachedFiles;

    /** Set once {@link #cachedFiles} has been populated from disk. */
    public volatile boolean cacheLoaded = false;

    /** Guards {@link #cachedFiles}. */
    public final Object lock = new Object();

    /** Single-thread executor so writes are serialized and never overlap. */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    /** Used for executing callbacks on the main (UI) thread. */
    public final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Set by close(). Every later callback post and sweep schedule checks it.
     */
    public volatile boolean closed = false;

    /** Optional listener told about ids that were removed or replaced. */
    public SurfaceCache changeListener;

    /**
     * Per-id version counter. Each {@link #persistChanges} call increments the counter for
     * every id it touches (and for the dropped ids) before the IO is dispatched. The IO
     * runnable captures the post-increment token; when it's about to write/delete, it
     * re-reads the live counter and skips the work if a newer mutation has since arrived.
     */
    public final java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.atomic.AtomicInteger> writeCounters = new java.util.concurrent.ConcurrentHashMap<>();

    /** Per-id token of the last entry write that reached disk. */
    public final java.util.concurrent.ConcurrentHashMap<String, Integer> savedTokens = new java.util.concurrent.ConcurrentHashMap<>();


    public GpxDataStore(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        File root = context.getFilesDir();
        this.storeFile = new File(root, LEGACY_STORE_FILE_NAME);
        this.tempStoreFile = new File(root, LEGACY_STORE_TEMP_FILE_NAME);
        this.fileStore = new GpxStoreLayout(root);
        // Loader handed to makeDormant. It reads a file's entry back from the store by id.
        this.pointReleaser = s -> fileStore.getEntry(s);
    }

    /**
     * Loads the cache on the IO executor (if not loaded yet), runs a sleep sweep and then
     * posts {@code after} to the main thread unless the store was closed.
     */
    public void preload(Runnable after) {
        ioExecutor.execute(() -> {

            // The load happens under the lock so it cannot race ensureCacheLoaded on another
            // thread. Whichever runs first loads, and the other sees cacheLoaded.
            synchronized (lock) {

                if (!cacheLoaded) {
                    cachedFiles = loadFiles();
                    cacheLoaded = true;
                }
            }

            try {

                // The sweep is best-effort. A failure is logged and must not stop after from being
                // posted.
                sleepHiddenRecordings();
            } catch (RuntimeException e) {
                android.util.Log.w("GpxDataStore", "sleep sweep failed", e);
            } // best-effort
            // closed is checked both before posting and on the main thread, because close() can
            // run between the post and its execution.
            if (after != null && !closed) mainHandler.post(() -> { if(closed)return;after.run();});
        });
    }

    /** Number of points held by the file; 0 for null. */
    public static long pointCount(GpxFile file) {
        if (file == null) return 0;
        return file.countAllPoints();
    }

    /** Reports whether the cache has been loaded. */
    public boolean isCacheLoaded() { return cacheLoaded; }

    /**
     * Returns a copy of all files.
     * <p>
     * <b>Main-thread safety:</b> if {@link #preload} hasn't finished yet, this returns an
     * empty list (it will NOT trigger a synchronous load on the main thread).
     */
    public List<GpxFile> getAllFiles() {
        // On the main thread before preload finishes, this returns an empty list rather than
        // loading from disk and stalling the UI.
        if (Looper.myLooper() == Looper.getMainLooper() && !cacheLoaded) {
            Log.w("GpxDataStore", "getAllFiles called on main thread before preload finished \u2014 returning empty snapshot (cache will populate when preload completes)");
            return new ArrayList();
        }
        synchronized (lock) {
            ensureCacheLoaded();
            // Callers get a copy, so their changes never reach the cache.
            return new ArrayList<>(cachedFiles); // return a copy to prevent outside modification
        }
    }

    /** Returns the first non-navigation file with the given hub GPX id, or null. */
    public GpxFile findByName(String name) {
        if (name == null) return null;
        synchronized (lock) {
            ensureCacheLoaded();
            for (GpxFile f : cachedFiles) {
                if (f.isNavigation()) continue;
                if (name.equals(f.getHubGpxId())) return f;
            }
            return null;
        }
    }

    /** Returns the file with the given ID, or null if not found. */
    public GpxFile findById(String id) {
        synchronized (lock) {
            ensureCacheLoaded();
            for (GpxFile f : cachedFiles) {
                if (f.getId() != null && f.getId().equals(id)) return f;
            }
            return null;
        }
    }

    /** Returns the first file whose user-friendly title equals {@code title}, or null. */
    public GpxFile findByTitle(String title) {
        if (title == null) return null;
        synchronized (lock) {
            ensureCacheLoaded();
            for (GpxFile f : cachedFiles) {
                if (title.equals(f.getName())) return f;
            }
            return null;
        }
    }

    /** Returns every non-navigation file that has a hub GPX id. */
    public List<GpxFile> listNamed() {
        synchronized (lock) {
            ensureCacheLoaded();
            List<GpxFile> result = new ArrayList<>();
            for (GpxFile f : cachedFiles) {
                if (f.isNavigation()) continue;
                if (f.getHubGpxId() == null) continue;
                result.add(f);
            }
            return result;
        }
    }

    /**
     * Walks the library once and returns
     * {files, tracks, routes, total points, points of the largest file}.
     */
    public static int[] computeStats(List<GpxFile> files) {
        if (files == null) return new int[]{0, 0, 0, 0, 0};

        int fileCount = 0, trackCount = 0, routeCount = 0, totalPoints = 0, largest = 0;
        for (GpxFile f : files) {
            if (f == null) continue;
            fileCount++;
            // Dormant files are counted from their stored totals. Walking getTracks() here would
            // wake the file. Example: two tracks with segments of 3+4 and 5 points plus a 2-point
            // route give tracks 2, routes 1, points 14.
            if (f.isDormant()) {

                trackCount += f.getTrackCount();
                routeCount += f.getRouteCount();
                int pts = f.countPoints();
                totalPoints += pts;
                if (pts > largest) largest = pts;
                continue;
            }
            int pts = 0;
            if (f.getTracks() != null) {
                for (GpxTrack t : f.getTracks()) {
                    // A track with null segments is not counted as a track at all.
                    if (t == null || t.getSegments() == null) continue;
                    trackCount++;
                    for (List seg : t.getSegments()) {
                        if (seg != null) pts += seg.size();
                    }
                }
            }
            if (f.getRoutes() != null) {
                for (GpxRoute r : f.getRoutes()) {
                    if (r == null || r.getPoints() == null) continue;
                    routeCount++;
                    pts += r.getPoints().size();
                }
            }
            totalPoints += pts;
            if (pts > largest) largest = pts;
        }
        return new int[]{fileCount, trackCount, routeCount, totalPoints, largest};
    }
    /** Loads the cache synchronously if it hasn't been loaded yet. Call while holding {@link #lock}. */
    public final void ensureCacheLoaded() {
        // The caller must hold lock. The load runs in place even on the main thread and is only
        // logged there.
        if (!cacheLoaded) {
            // A load on the main thread means preload() did not finish first.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                android.util.Log.w("GpxDataStore", "ensureCacheLoaded() called on main thread before preload() finished! This may cause a UI stall.", new Throwable("stack trace"));
            }
            cachedFiles = loadFiles();
            cacheLoaded = true;
        }
    }

    /**
     * Queues the given entry writes and deletions, and optionally an index rewrite of the
     * current cache, on the IO executor.
     */
    public final void persistChanges(List<GpxFile> changed, List<String> deleted, boolean groupActiveWrite) {
        // Lists are copied so the caller can change them after this returns without affecting the
        // queued IO.
        List<GpxFile> save = (changed   != null && !changed.isEmpty())? new ArrayList<>(changed)   : Collections.emptyList();
        List<String> del  = (deleted != null && !deleted.isEmpty())? new ArrayList<>(deleted) : EMPTY;
        // Nothing to write and no index rewrite requested, so no task is queued.
        if (!groupActiveWrite && save.isEmpty() && del.isEmpty()) return;

        // Snapshot the cache + assign version tokens synchronously so the IO task below
        // never reads the live list.
        final List<GpxFile> cacheSnapshot = groupActiveWrite ? new ArrayList<>(cachedFiles) : null;
        // One token per saved file, then one per deleted id, in that order. The IO task below
        // reads them back in the same order, so both loops must keep this layout.
        final int[] saveTokens = new int[save.size() + del.size()];
        int ti = 0;
        for (GpxFile f : save) {
            saveTokens[ti++] = nextWriteToken(f == null ? null : f.getId());
        }
        for (String id : del) {
            saveTokens[ti++] = nextWriteToken(id);
        }

        // Each index-rewriting call takes a new sequence number. Only the task holding the latest
        // number writes its snapshot, because any later queued snapshot reflects newer membership
        // and order.
        final int dirSeq = groupActiveWrite ? writeSequence.incrementAndGet() : 0;

        runWriteAsync(() -> {

            int tok = 0;

            for (GpxFile f : save) {
                // Read the token before the null-id check: tokens were handed out in list order,
                // so skipping this read would shift every later file and deletion onto the wrong
                // token.
                int myToken = saveTokens[tok++];
                if (f == null || f.getId() == null) continue;

                // Don't write anything if a NEWER mutation has already been queued for this id.
                // Its own persistChanges call (with its own snapshot) is responsible for the
                // final state on disk.
                if (!isTokenCurrent(f.getId(), myToken)) continue;
                // The token is recorded only when the write succeeds. After a failed write the
                // saved token falls behind the counter, so isWriteStillValid stays false and the
                // sweep keeps the file's points in memory.
                if (fileStore.writeEntry(f)) {
                    savedTokens.put(f.getId(), myToken);
                }
            }

            // Drop entry files. A stale token must not delete a file that a newer write
            // has put back.
            for (String id : del) {
                int myToken = saveTokens[tok++];
                // Guarded by the same token check as writes. A queued delete whose id was saved
                // again afterwards leaves the newer entry file in place.
                if (isTokenCurrent(id, myToken)) fileStore.delete(id);
            }

            // Only the latest queued index snapshot is written.
            if (cacheSnapshot != null && dirSeq == writeSequence.get()) {
                fileStore.writeIndex(cacheSnapshot);
            }

            // Only the saved tokens of deleted ids are forgotten. Their counters stay, so an older
            // queued write for the same id still sees that it is outdated.
            for (String id : del) {

                savedTokens.remove(id);
            }
            // A finished write can make an entry releasable, so every batch ends with a sweep on
            // this same executor.
            sleepHiddenRecordings();
        });
    }

    /** True if the entry exists on disk AND no newer mutation has been queued for it
     *  since its last successful write. */
    public final boolean isWriteStillValid(final String id) {
        if (id == null || !fileStore.hasEntry(id)) return false;
        final java.util.concurrent.atomic.AtomicInteger counter = writeCounters.get(id);
        // An id that was never versioned has had no write queued in this session, so its file on
        // disk is taken as current.
        if (counter == null) return true;
        final Integer saved = savedTokens.get(id);
        // Example: counter 3, saved token 2. Write #3 is still queued or failed, so the entry on
        // disk is stale and this returns false.
        return saved != null && saved == counter.get();
    }

    /** Clears the lock flags of every file and persists the files that changed. */
    public void clearActive() {
        synchronized (lock) {
            ensureCacheLoaded();
            List<GpxFile> changed = new ArrayList<>(2);
            if (clearAllFlags(changed)) {
                // false: only lock flags changed, so file membership and order are the same and
                // the index is not rewritten.
                persistChanges(changed, null, false);
            }
        }
    }
    /** Single source of truth for "should this GPX entry be put to sleep". */
    public static boolean isSleepCandidate(GpxFile f) {
        // Group-active files are never put to sleep, whatever their visibility.
        return f != null && f.isRecording()
                && !f.isVisible() && !f.isNavigation()
                && !isGroupActive(f);
    }
    /** Tells whether slope counting is on; defaults to false. */
    public volatile java.util.function.BooleanSupplier slopeCountedSupplier = () -> false;

    public void setSlopeCountedSupplier(java.util.function.BooleanSupplier supplier) {
        slopeCountedSupplier = supplier != null ? supplier : () -> false;
    }

    public boolean isSlopeCounted() {
        try {
            return slopeCountedSupplier.getAsBoolean();
        } catch (Throwable t) {
            // Any failure of the supplier counts as "slope not counted".
            return false;
        }
    }

    /** Weighted point total across the resident library. */
    public long totalWeightedPoints() {
        // The reference is read once. Before the first load it is null and this returns 0 without
        // triggering a load.
        List<GpxFile> files = cachedFiles;
        if (files == null) return 0;
        boolean slope = isSlopeCounted();
        long total = 0;
        synchronized (lock) {
            for (GpxFile f : files) {
                if (f == null) continue;
                total += ResourceMath.estimateBytes(pointCount(f),
                        f.countEnabledPoints(), f.getDistanceKm(), slope);
            }
        }
        return total;
    }
    /**
     * Puts hidden recordings to sleep, releasing their points. Files accessed within the
     * lease are skipped and a later sweep is scheduled for them.
     */
    public final void sleepHiddenRecordings() {
        List<GpxFile> files = cachedFiles;
        // Points are only released while the file-per-entry store is in place, since a dormant
        // file reloads them through pointReleaser from that store.
        if (files == null || !fileStore.hasIndex()) return;
        ArrayList<GpxFile> snapshot;
        synchronized (lock) {
            snapshot = new ArrayList<>(files);
        }
        long now = SystemClock.uptimeMillis();
        boolean cacheTargetsPending = false;
        int slept = 0;
        long released = 0;
        for (GpxFile f : snapshot) {
            // Only hidden, non-navigation, non-group-active recordings are released, and a file
            // that is already dormant is not released twice.
            if (!isSleepCandidate(f) || f.isDormant()) continue;
            // a recently accessed file is revisited after the lease lapses
            if (f.getLastAccess() > 0 && now - f.getLastAccess() < SLEEP_LEASE_MS) {
                cacheTargetsPending = true;
                continue;
            }
            // only entries whose latest write reached disk can be released
            if (!isWriteStillValid(f.getId())) continue;
            // Count before makeDormant, because afterwards the points are gone and the count would
            // be 0.
            int pts = f.countPoints();
            if (f.makeDormant(pointReleaser)) { slept++; released += pts; }
        }
        if (slept > 0) Log.i(TAG, "Hidden recordings put to sleep: " + slept
                + " (" + released + " points released)");
        // sleepScheduled keeps repeated sweeps from stacking delayed callbacks. The 22 000 ms
        // delay is longer than the 20 000 ms lease, so every file skipped now has lapsed by the
        // time the next sweep runs.
        if (cacheTargetsPending && !sleepScheduled && !closed) {
            sleepScheduled = true;
            // Posted on the main handler so close() can drop it with removeCallbacksAndMessages.
            // The sweep itself then runs on the IO executor.
            mainHandler.postDelayed(() -> {
                sleepScheduled = false;
                scheduleSweep();
            }, 22000L);
        }
    }
    private static final String TAG = "GpxDataStore";
    private static final long SLEEP_LEASE_MS = 20_000;
    public volatile boolean sleepScheduled = false;

    public void scheduleSweep() {
        if (closed) return;
        // Runs on the IO executor so the sweep never overlaps a write batch.
        runWriteAsync(this::sleepHiddenRecordings);
    }

    public final AtomicInteger writeSequence = new AtomicInteger();
    public final GpxFile.GpxFileLoader pointReleaser;

    public static boolean isGroupActive(GpxFile f) {
        // A dirty file counts as group-active, as does any id with the group_active: prefix. Such
        // files are kept out of the stored library.
        return f != null && (f.isDirty()
                || (f.getId() != null && f.getId().startsWith("group_active:")));
    }
    public final boolean isTokenCurrent(String id, int myToken) {
        if (id == null) return false;
        java.util.concurrent.atomic.AtomicInteger counter = writeCounters.get(id);
        // No counter means nothing was ever queued for this id, so any token counts as current.
        return counter == null || counter.get() == myToken;
    }
    /**
     * Increments the version counter for {@code id} and returns the new token. The IO
     * task captures this token; before writing it rechecks the live counter and skips
     * the write if a newer mutation has since been requested.
     * <p>
     * Null ids are not versioned (returns 0).
     */
    public final int nextWriteToken(String id) {
        // Tokens start at 1 per id. The 0 returned for a null id is never compared, because the IO
        // task skips null ids.
        if (id == null) return 0;
        return writeCounters
                .computeIfAbsent(id, k -> new java.util.concurrent.atomic.AtomicInteger())
                .incrementAndGet();
    }
    /** Percentage of the point budget used by the resident library. */
    public int pointsOverBudget() {
        return ResourceMath.percentUsed(totalWeightedPoints(), ResourceMath.defaultCacheSize());
    }
    /**
     * Invokes {@code op} on the IO executor and swallows any failure, so a failed store
     * write never takes down its caller.
     */
    public final void runWriteAsync(final Runnable op) {
        try {
            ioExecutor.execute(() -> {
                try {
                    op.run();
                } catch (OutOfMemoryError oom) {
                    android.util.Log.e("GpxDataStore", "OOM during a GPX store write \u2014 abandoning it.", oom);
                } catch (Throwable t) {
                    android.util.Log.e("GpxDataStore", "GPX store write failed: " + t.getMessage());
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // executor already shut down
        }
    }

    /**
     * Runs {@code after} on the main thread once the store cache has loaded: right away
     * when it is already loaded, otherwise after a load on the IO executor. No-op after
     * {@link #close()}.
     */
    public void runWhenLoaded(final Runnable after) {
        // Nothing is scheduled once closed or when there is nothing to run.
        if (after == null || closed) return;
        final Runnable onMain = () -> mainHandler.post(() -> {
            if (!closed) after.run();
        });
        // Already loaded: after is posted to the main thread and does not wait behind queued
        // writes.
        if (cacheLoaded) {
            onMain.run();
            return;
        }
        try {
            // If the load throws, cacheLoaded stays false and after is never run.
            ioExecutor.execute(() -> {
                try {
                    synchronized (lock) {
                        ensureCacheLoaded();
                    }
                } catch (Throwable t) {
                    android.util.Log.w("GpxDataStore", "runWhenLoaded: store load failed \u2014 " + t);
                }
                // Only fire once the cache actually loaded and the store is still open.
                if (cacheLoaded && !closed) onMain.run();
            });
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
        }
    }


    /** Snapshot of the active group. */
    public static final class ActiveGroupState {
        /** id of the locked file. */
        public final String fileId;
        /** true when no selected element was kept. */
        public final boolean needsReset;
        /** name of the kept track or route; null if none. */
        public final String selectedName;
        /** true = the selection is a route, false = a track. */
        public final boolean selectedIsRoute;

        public ActiveGroupState(String fileId, boolean needsReset, String selectedName, boolean selectedIsRoute) {
            this.fileId = fileId;
            this.needsReset = needsReset;
            this.selectedName = selectedName;
            this.selectedIsRoute = selectedIsRoute;
        }
    }

    /**
     * Captures the state of the first visible locked file, keeping its first highlighted
     * locked track or enabled locked route and clearing its other element locks. Lock
     * flags on every other file are cleared. Changed files are persisted.
     *
     * @return the captured state, or null when no visible file is locked
     */
    public ActiveGroupState findActiveGroup() {
        synchronized (lock) {
            ensureCacheLoaded();
            ActiveGroupState result = null;
            List<GpxFile> changed = new ArrayList<>(2);
            for (GpxFile file : cachedFiles) {
                if (file == null || !file.isProgressLocked()) continue;
                // Only the first visible locked file is captured. Every other locked file, visible
                // or not, has its flags cleared.
                if (result == null && file.isVisible()) {
                    String name = null;
                    boolean isRoute = false;
                    boolean manual = false;
                    boolean cleared = false;
                    // manual carries over from tracks to routes. Once a highlighted track is kept,
                    // every locked route of that file is unlocked, so at most one element stays
                    // locked.
                    for (GpxTrack t : file.getTracks()) {
                        if (t == null || !t.isLocked()) continue;
                        if (!manual && t.isVisible()) {
                            name = t.getName();
                            manual = true;
                        } else {
                            t.setLocked(false);
                            cleared = true;
                        }
                    }
                    for (GpxRoute r : file.getRoutes()) {
                        if (r == null || !r.isProgressLocked()) continue;
                        if (!manual && r.isVisible()) {
                            name = r.getName();
                            isRoute = true;
                            manual = true;
                        } else {
                            r.setProgressLocked(false);
                            cleared = true;
                        }
                    }
                    if (cleared) {
                        changed.add(file);
                    }
                    result = new ActiveGroupState(file.getId(), !manual, name, isRoute);
                } else if (clearFileFlags(file)) {
                    // Stray flags on a non-active file: clear, never restore.
                    changed.add(file);
                }
            }
            if (!changed.isEmpty()) {
                persistChanges(changed, null, false);
            }
            return result;
        }
    }

    /**
     * Clears all lock flags, then locks the file {@code fileId} and, unless
     * {@code fileOnly}, its track or route named {@code elementName}. Persists the changes.
     *
     * @param fileId      id of the file to lock; null or empty = just clear all locks
     * @param fileOnly    true = lock the file without an element
     * @param elementName name of the track/route to lock
     * @param isRoute     true if {@code elementName} is a route, false if it's a track
     */
    public void setActiveGroup(String fileId, boolean fileOnly, String elementName, boolean isRoute) {
        synchronized (lock) {
            ensureCacheLoaded();
            List<GpxFile> changed = new ArrayList<>(2);
            // Every file whose flags were cleared is already in changed. The file locked below is
            // added only if it is not there yet.
            clearAllFlags(changed);
            if (fileId != null && !fileId.isEmpty()) {
                for (GpxFile file : cachedFiles) {
                    if (file == null || file.getId() == null || !file.getId().equals(fileId)) continue;
                    file.setProgressLocked(true);
                    if (!changed.contains(file)) {
                        changed.add(file);
                    }
                    if (!fileOnly && elementName != null && !elementName.isEmpty()) {
                        if (isRoute) {
                            for (GpxRoute route : file.getRoutes()) {
                                if (route != null && elementName.equals(route.getName())) {
                                    route.setProgressLocked(true);
                                    break;
                                }
                            }
                        } else {
                            for (GpxTrack track : file.getTracks()) {
                                if (track != null && elementName.equals(track.getName())) {
                                    track.setLocked(true);
                                    break;
                                }
                            }
                        }
                    }
                    // Only the first file with a matching id is locked, and only its first
                    // matching element.
                    break;
                }
            }
            // With nothing changed and no index rewrite, persistChanges returns without queuing
            // work.
            persistChanges(changed, null, false);
        }
    }

    /**
     * Stores {@code file} at the head of the library, replacing the entry with the same id.
     * Group-active files are refused.
     */
    public void saveFile(GpxFile g) {
        if (g == null) return;
        // Group-active files are refused. A group-active id must never reach the stored library.
        if (!isGroupActive(g)) {
            synchronized (lock) {
                ensureCacheLoaded();
                // The old copy under the same id is removed first so the head insert cannot leave
                // two entries with one id.
                cachedFiles.removeIf(f -> f.getId() != null && f.getId().equals(g.getId()));
                // Entries with the same hub id are superseded by this save; their
                // calculated routes are copied over first.
                List<String> dropped = removeDuplicateFiles(g);
                cachedFiles.add(0, g);
                // true: the head insert changes order, so the index is rewritten. Files dropped as
                // duplicates have their entries deleted.
                persistChanges(Collections.singletonList(g), dropped, true);
            }
        } else {
            android.util.Log.w("GpxDataStore",
                    "Refusing to persist group-active file in gpxDataStore: id=" + g.getId()
                            + " name=" + g.getName()
                            + " \u2014 overlay is managed in memory by GpxMapLayerManager");
        }
    }

    /**
     * Replaces the stored file with the same id, or appends it. Group-active files only
     * persist their overrides.
     */
    public void upsertFile(final GpxFile g) {
        if (g == null) return;
        if (isGroupActive(g)) {
            // Group-active files persist only their display overrides, kept in the preferences.
            saveGroupOverrides(g);
            if (g.getId() != null && g.getId().startsWith("group_active:")) {
                // Group-active rows must never be stored: remove any that is found and
                // delete its entry.
                synchronized (lock) {
                    // Only an already loaded cache is searched. This path never triggers a load.
                    if (cacheLoaded && cachedFiles != null
                            && cachedFiles.removeIf(f -> f != null && f.getId() != null
                            && f.getId().equals(g.getId()))) {
                        android.util.Log.i("GpxDataStore",
                                "updateFile: opportunistic cleanup of leaked group-active row id=" + g.getId());
                        persistChanges(null, singletonOrEmpty(g.getId()), true);
                    }
                }
            }
            return;
        }

        synchronized (lock) {
            ensureCacheLoaded();
            for (int i = 0; i < cachedFiles.size(); i++) {
                if (cachedFiles.get(i).getId() != null && cachedFiles.get(i).getId().equals(g.getId())) {
                    cachedFiles.set(i, g);
                    // An in-place replace keeps membership and order, so only the entry is written
                    // and the index is left alone.
                    persistChanges(Collections.singletonList(g), null, false);
                    return;
                }
            }
            cachedFiles.add(g);
            // An append changes membership, so the index is rewritten as well.
            persistChanges(Collections.singletonList(g), null, true);
        }
    }

    /** Removes the file with the given id and deletes its entry. */
    public void removeFile(String id) {
        synchronized (lock) {
            ensureCacheLoaded();
            cachedFiles.removeIf(f -> f.getId() != null && f.getId().equals(id));
            // A null id deletes nothing, but the index is still rewritten.
            persistChanges(null, singletonOrEmpty(id), true);
        }
        // The listener is called after the lock is released.
        SurfaceCache listener = this.changeListener;
        if (listener != null) {
            listener.deleteForFile(id);
        }
    }

    /**
     * Replaces the file stored under {@code oldId} with {@code file}, carrying over
     * reversal, calculated routes and cached metadata. Adds it at the head when
     * {@code oldId} is not found.
     */
    public void replaceFile(String oldId, GpxFile file) {
        synchronized (lock) {
            ensureCacheLoaded();
            for (int i = 0; i < cachedFiles.size(); i++) {
                GpxFile existing = cachedFiles.get(i);
                if (existing.getId() != null && existing.getId().equals(oldId)) {
                    // The previous file's reversal, calculations and metadata are carried over
                    // before the old file leaves the list.
                    copyReversal(file, existing);
                    copyCalculatedRoutes(file, existing);
                    copyCachedMetadata(file, existing);
                    cachedFiles.set(i, file);
                    // Duplicates are removed after the set, and this file is excluded from them by
                    // identity and by id.
                    List<String> dropped = removeDuplicateFiles(file);
                    // a changed id also drops the entry under the old id
                    List<String> deleted = oldId != null && !oldId.equals(file.getId())
                            ? appendId(dropped, oldId) : dropped;
                    persistChanges(singletonFile(file), deleted, true);
                    SurfaceCache listener = this.changeListener;
                    if (listener != null) {
                        // The listener is told about the old id, which is the one that no longer
                        // refers to this object.
                        listener.deleteForFile(oldId);
                    }
                    return;
                }
            }
            // oldId was not found, so this behaves like saveFile: it inserts at the head and drops
            // hub-id duplicates.
            List<String> dropped = removeDuplicateFiles(file);
            cachedFiles.add(0, file);
            persistChanges(singletonFile(file), dropped, true);
        }
    }

    /**
     * Reorders the listed files among the positions they already occupy, in the order of
     * {@code ids}. Unknown ids are ignored.
     */
    public void reorderFiles(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        synchronized (lock) {
            ensureCacheLoaded();
            // With two cached files sharing an id, the map keeps the later one.
            Map<String, GpxFile> byId = new HashMap<>();
            for (GpxFile f : cachedFiles) {
                if (f.getId() != null) {
                    byId.put(f.getId(), f);
                }
            }
            // The set keeps the first occurrence of each id, so repeated ids in the request are
            // moved once.
            LinkedHashSet<String> wanted = new LinkedHashSet<>();
            for (String id : ids) {
                if (id != null && byId.containsKey(id)) {
                    wanted.add(id);
                }
            }
            List<Integer> slots = new ArrayList<>();
            for (int i = 0; i < cachedFiles.size(); i++) {
                if (wanted.contains(cachedFiles.get(i).getId())) {
                    slots.add(i);
                }
            }
            // The counts differ only when an id occupies several slots. The reorder is then
            // abandoned and nothing is written.
            if (slots.size() != wanted.size()) {
                return;
            }
            boolean moved = false;
            int next = 0;
            // Example: cache [A,B,C,D], ids [D,B]: slots are 1 and 3, giving [A,D,C,B]. Files not
            // listed keep their positions.
            for (String id : wanted) {
                int slot = slots.get(next++);
                GpxFile f = byId.get(id);
                if (cachedFiles.get(slot) != f) {
                    cachedFiles.set(slot, f);
                    moved = true;
                }
            }
            if (moved) {
                // Only order changed, so no entries are written, just the index.
                persistChanges(null, null, true);
            }
        }
    }

    /** The files' ids in the library's order (the order reorderFiles leaves). */
    public List<String> getOrderedIds() {
        List<String> ids = new ArrayList<>();
        for (GpxFile f : getAllFiles()) ids.add(f.getId());
        return ids;
    }

    /**
     * Removes other recording-free, non-navigation files that share {@code file}'s hub id,
     * after copying their calculated routes into {@code file}.
     *
     * @return ids of the removed files
     */
    public final List<String> removeDuplicateFiles(GpxFile file) {
        if (file == null) {
            return EMPTY;
        }
        String hubId = file.getHubGpxId();
        if (hubId == null) {
            return EMPTY;
        }
        // Recordings and navigation files are never merged or dropped as duplicates.
        if (file.isRecording() || file.isNavigation()) {
            return EMPTY;
        }
        String id = file.getId();
        // Routes are copied before the duplicates leave the list, because afterwards they cannot
        // be reached.
        adoptCalculatedRoutes(file, hubId, id);
        List<String> removed = new ArrayList<>(0);
        // Mutates cachedFiles, so the caller must hold lock.
        cachedFiles.removeIf(other -> {
            boolean duplicate = other != null && other != file
                    && (id == null || !id.equals(other.getId()))
                    && !other.isRecording() && !other.isNavigation()
                    && hubId.equals(other.getHubGpxId());
            // A duplicate with a null id is removed from the cache but is not reported, so no
            // entry file is deleted for it.
            if (duplicate && other.getId() != null) {
                removed.add(other.getId());
            }
            return duplicate;
        });
        return removed;
    }

    /**
     * Copies calculated routes from every duplicate of {@code file} (same hub id) when
     * {@code file} has an uncalculated route.
     */
    public final void adoptCalculatedRoutes(GpxFile file, String hubId, String id) {
        // Without an uncalculated route there is nothing to adopt, and the duplicates are not
        // scanned.
        if (file.getRoutes() == null || file.getRoutes().isEmpty()) {
            return;
        }
        boolean needsCalculation = false;
        for (GpxRoute route : file.getRoutes()) {
            if (route != null && !route.hasCalculatedRoute()) {
                needsCalculation = true;
                break;
            }
        }
        if (!needsCalculation) {
            return;
        }
        for (GpxFile other : cachedFiles) {
            if (other != null && other != file && (id == null || !id.equals(other.getId()))
                    && !other.isRecording() && !other.isNavigation()
                    && hubId.equals(other.getHubGpxId())) {
                copyCalculatedRoutes(file, other);
            }
        }
    }

    public void mergeCalculatedRoutes(GpxFile target, GpxFile source) {
        copyCalculatedRoutes(target, source);
    }

    /**
     * For every uncalculated route of {@code target}, copies the calculation of a matching
     * calculated route of {@code source} (same name and points, compatible profile).
     */
    public final void copyCalculatedRoutes(GpxFile target, GpxFile source) {
        if (target == null || source == null || source == target || target.getRoutes() == null
                || target.getRoutes().isEmpty() || source.getRoutes() == null) {
            return;
        }
        for (GpxRoute route : target.getRoutes()) {
            if (route == null || route.hasCalculatedRoute()) {
                continue;
            }
            for (GpxRoute calculated : source.getRoutes()) {
                if (calculated != null && calculated.hasCalculatedRoute() && sameRouteGeometry(calculated, route)) {
                    String profile = RouteCandidate.normalizeProfile(route.getRoutingProfile());
                    String calculatedProfile = RouteCandidate.normalizeProfile(calculated.getRoutingProfile());
                    // Profiles conflict only when both are set and differ. A missing profile on
                    // either side matches anything.
                    if (profile != null && calculatedProfile != null && !profile.equals(calculatedProfile)) {
                        continue;
                    }
                    route.setCalculatedPoints(calculated.getCalculatedPoints());
                    route.setInstructionPoints(calculated.getInstructionPoints());
                    route.setRouterTotalTimeSec(calculated.getRouterTotalTimeSec(), calculated.getRouterTimeModel());
                    route.setCalcFailed(false);
                    route.setCalcFailReason(null);
                    // The first matching calculated route wins.
                    break;
                }
            }
        }
    }

    /** True when both routes have the same key and the same points (within 1e-6 degrees). */
    public static boolean sameRouteGeometry(GpxRoute a, GpxRoute b) {
        if (a == null || b == null) {
            return false;
        }
        // The route keys must match exactly before the points are compared.
        if (!Objects.equals(a.getName(), b.getName())) {
            return false;
        }
        List<GpxPoint> pointsA = a.getPoints();
        List<GpxPoint> pointsB = b.getPoints();
        if (pointsA == null || pointsB == null || pointsA.size() != pointsB.size()) {
            return false;
        }
        for (int i = 0; i < pointsA.size(); i++) {
            GpxPoint pa = pointsA.get(i);
            GpxPoint pb = pointsB.get(i);
            // The tolerance is per coordinate. Example: latitudes differing by 0.0000005 match,
            // and by 0.000002 do not.
            if (pa == null || pb == null || Math.abs(pa.getLat() - pb.getLat()) > 1e-06
                    || Math.abs(pa.getLon() - pb.getLon()) > 1e-06) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies {@code previous}'s reversal to {@code file} when only {@code previous} was
     * reversed: reverses route points and drops their calculations.
     */
    public static void copyReversal(GpxFile file, GpxFile previous) {
        // Applied only when previous is reversed and file is not, so repeating the copy does not
        // flip the file back.
        if (file == null || previous == null || file == previous || !previous.isInverted() || file.isInverted()) {
            return;
        }
        file.setInverted(true);
        if (file.getTracks() != null) {
            for (GpxTrack track : file.getTracks()) {
                if (track != null) {
                    // Tracks only take the flag, and their points keep their order.
                    track.setHighlighted(true);
                }
            }
        }
        if (file.getRoutes() != null) {
            for (GpxRoute route : file.getRoutes()) {
                if (route != null && !route.isReversed()) {
                    route.setReversed(true);
                    List<GpxPoint> points = route.getPoints();
                    if (points != null) {
                        // Route points are reversed in place. Any calculation was made for the
                        // other direction, so it is dropped.
                        Collections.reverse(points);
                    }
                    route.setCalculatedPoints(null);
                    route.setInstructionPoints(null);
                }
            }
        }
    }

    /** Copies cached metadata from {@code previous} where {@code file} has none. */
    public static void copyCachedMetadata(GpxFile file, GpxFile previous) {
        if (file == null || previous == null || file == previous) {
            return;
        }
        if (file.cachedBounds == null && previous.cachedBounds != null) {
            file.cachedBounds = previous.cachedBounds;
        }
        if (file.elevationStats == null && previous.elevationStats != null) {
            file.elevationStats = previous.elevationStats;
        }
    }

    /** Clears the lock flags of every file; changed files are added to {@code changed}. */
    public final boolean clearAllFlags(List<GpxFile> changed) {
        boolean any = false;
        for (GpxFile file : cachedFiles) {
            if (file == null) {
                continue;
            }
            if (clearFileFlags(file)) {
                if (changed != null) {
                    changed.add(file);
                }
                any = true;
            }
        }
        return any;
    }

    /** Clears the file's lock flag and, when hydrated, its tracks' and routes' locks. */
    public final boolean clearFileFlags(GpxFile file) {
        boolean cleared = false;
        if (file.isProgressLocked()) {
            file.setProgressLocked(false);
            cleared = true;
        }
        // A non-hydrated file only loses its file-level flag. Its tracks and routes are left
        // untouched so this pass does not load them.
        if (file.isDormant()) {
            return cleared;
        }
        for (GpxTrack track : file.getTracks()) {
            if (track != null && track.isLocked()) {
                track.setLocked(false);
                cleared = true;
            }
        }
        for (GpxRoute route : file.getRoutes()) {
            if (route != null && route.isProgressLocked()) {
                route.setProgressLocked(false);
                cleared = true;
            }
        }
        return cleared;
    }

    /** Stores the per-element display overrides of a group-active file in the preferences. */
    public void saveGroupOverrides(GpxFile file) {
        if (!isGroupActive(file) || file.getId() == null) {
            return;
        }
        try {
            JSONObject root = new JSONObject();
            JSONArray tracks = new JSONArray();
            // Overrides are stored by position in each list, with no names.
            for (GpxTrack track : file.getTracks()) {
                JSONObject entry = new JSONObject();
                entry.put("v", track.isVisible());
                entry.put("r", track.isHighlighted());
                if (track.getTitle() != null) {
                    entry.put("c", track.getTitle());
                }
                tracks.put(entry);
            }
            JSONArray routes = new JSONArray();
            for (GpxRoute route : file.getRoutes()) {
                JSONObject entry = new JSONObject();
                entry.put("v", route.isVisible());
                entry.put("r", route.isReversed());
                if (route.getColor() != null) {
                    entry.put("c", route.getColor());
                }
                routes.put(entry);
            }
            JSONArray waypoints = new JSONArray();
            for (TrackWaypoint waypoint : file.getWaypoints()) {
                JSONObject entry = new JSONObject();
                entry.put("v", waypoint.isEnabled());
                entry.put("pr", waypoint.isSelected());
                entry.put("nc", waypoint.isHighlighted());
                entry.put("nd", waypoint.getThreshold());
                if (waypoint.getLabel() != null) {
                    entry.put("nm", waypoint.getLabel());
                }
                waypoints.put(entry);
            }
            root.put("tracks", tracks);
            root.put("routes", routes);
            root.put("waypoints", waypoints);
            // apply() writes the preferences asynchronously.
            prefs.edit().putString("group_overrides:" + file.getId(), root.toString()).apply();
        } catch (JSONException e) {
            Log.w("GpxDataStore", "saveGroupActiveOverrides failed: " + e.getMessage());
        }
    }

    /**
     * Applies overrides stored by {@link #saveGroupOverrides}; a list is only applied when
     * its size matches the file's.
     */
    public void applyGroupOverrides(GpxFile file) {
        if (!isGroupActive(file) || file.getId() == null) {
            return;
        }
        String json = prefs.getString("group_overrides:" + file.getId(), null);
        if (json == null) {
            return;
        }
        try {
            JSONObject root = new JSONObject(json);
            JSONArray tracks = root.optJSONArray("tracks");
            // Overrides are applied by index, so a list is skipped whole when its length no longer
            // matches the file's.
            if (tracks != null && tracks.length() == file.getTracks().size()) {
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject entry = tracks.optJSONObject(i);
                    if (entry != null) {
                        GpxTrack track = file.getTracks().get(i);
                        // Missing keys fall back to visible, not reversed, and alerts off.
                        track.setVisible(entry.optBoolean("v", true));
                        track.setHighlighted(entry.optBoolean("r", false));
                        if (entry.has("c")) {
                            track.setTitle(entry.optString("c", null));
                        }
                    }
                }
            }
            JSONArray routes = root.optJSONArray("routes");
            if (routes != null && routes.length() == file.getRoutes().size()) {
                for (int i = 0; i < routes.length(); i++) {
                    JSONObject entry = routes.optJSONObject(i);
                    if (entry != null) {
                        GpxRoute route = file.getRoutes().get(i);
                        route.setVisible(entry.optBoolean("v", true));
                        route.setReversed(entry.optBoolean("r", false));
                        if (entry.has("c")) {
                            route.setColor(entry.optString("c", null));
                        }
                    }
                }
            }
            JSONArray waypoints = root.optJSONArray("waypoints");
            if (waypoints != null && waypoints.length() == file.getWaypoints().size()) {
                for (int i = 0; i < waypoints.length(); i++) {
                    JSONObject entry = waypoints.optJSONObject(i);
                    if (entry != null) {
                        TrackWaypoint waypoint = file.getWaypoints().get(i);
                        waypoint.setEnabled(entry.optBoolean("v", true));
                        waypoint.setSelected(entry.optBoolean("pr", false));
                        waypoint.setHighlighted(entry.optBoolean("nc", false));
                        // A missing distance keeps the waypoint's current value.
                        waypoint.setThreshold(entry.optInt("nd", waypoint.getThreshold()));
                        if (entry.has("nm")) {
                            waypoint.setLabel(entry.optString("nm", null));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.w("GpxDataStore", "applyGroupActiveOverrides failed: " + e.getMessage());
        }
    }

    /**
     * Wakes a dormant file on a background thread and then posts {@code after} to the main
     * thread; otherwise posts {@code after} directly.
     */
    public void wakeFile(GpxFile file, Runnable after) {
        if (file != null && file.isDormant()) {
            // Waking reads the entry from disk, so it runs on its own thread rather than the main
            // thread or the write executor.
            new Thread(() -> {
                // touching the tracks hydrates the dormant file
                file.getTracks();
                if (after != null && !closed) {
                    mainHandler.post(after);
                }
            }, "GpxWake").start();
            return;
        }
        // When the file is not dormant, after is still posted rather than run inline, so it always
        // runs on the main thread.
        if (after != null) {
            mainHandler.post(after);
        }
    }

    /**
     * True when {@code file} fits in the point budget next to the resident library, or is
     * already part of it (same id or hub id).
     */
    public boolean canFit(GpxFile file) {
        if (file == null) {
            return true;
        }
        List<GpxFile> files = cachedFiles;
        if (files == null) {
            return true;
        }
        boolean slope = isSlopeCounted();
        long total;
        synchronized (lock) {
            total = 0L;
            for (GpxFile f : files) {
                if (f == null) {
                    continue;
                }
                // && binds tighter than ||, so this reads "same id, or same non-null hub id". A
                // match means the file's points are already counted in the budget.
                if (f.getId() != null && f.getId().equals(file.getId())
                        || f.getHubGpxId() != null && f.getHubGpxId().equals(file.getHubGpxId())) {
                    // Returns while still holding the lock. Nothing else is pending at this point.
                    return true;
                }
                total += ResourceMath.estimateBytes(pointCount(f), f.countEnabledPoints(), f.getDistanceKm(), slope);
            }
        }
        // The candidate is weighed with the same slope setting as the library total so the two
        // estimates are comparable.
        return ResourceMath.fitsWithin(total,
                ResourceMath.estimateBytes(pointCount(file), file.countEnabledPoints(), file.getDistanceKm(), slope),
                ResourceMath.defaultCacheSize());
    }

    /** Total point count of the resident library. */
    public long totalResidentPoints() {
        List<GpxFile> files = cachedFiles;
        long total = 0L;
        if (files == null) {
            return 0L;
        }
        synchronized (lock) {
            for (GpxFile f : files) {
                total += pointCount(f);
            }
        }
        return total;
    }

    /** Adds store statistics to {@code out}. */
    public void writeDiagnostics(JSONObject out) {
        try {
            // Read without the lock. The figures are a best-effort snapshot and any failure is
            // swallowed.
            List<GpxFile> files = cachedFiles;
            int[] stats = computeStats(files);
            out.put("gpx_store_files", stats[0]);
            out.put("gpx_store_cached", files != null);
            out.put("gpx_store_tracks", stats[1]);
            out.put("gpx_store_routes", stats[2]);
            out.put("gpx_store_points_total", stats[3]);
            out.put("gpx_store_largest_file_points", stats[4]);
            out.put("gpx_store_budget_points", ResourceMath.defaultCacheSize());
            long resident = 0L;
            int dormant = 0;
            long drawn = 0L;
            if (files != null) {
                for (GpxFile f : files) {
                    if (f == null) {
                        continue;
                    }
                    if (f.isDormant()) {
                        dormant++;
                    }
                    resident += f.countAllPoints();
                    drawn += f.countEnabledPoints();
                }
            }
            out.put("gpx_store_dormant_files", dormant);
            out.put("gpx_store_points_resident", resident);
            out.put("gpx_store_points_drawn", drawn);
            out.put("gpx_store_slope_counted", isSlopeCounted());
            out.put("gpx_store_entry_writes", fileStore.writeCount);
            out.put("gpx_store_index_writes", fileStore.indexWriteCount);
            out.put("gpx_store_full_writes", fileStore.saveCount);
            out.put("gpx_store_last_save_ms", fileStore.lastWriteMillis);
            out.put("gpx_store_last_save_kb", fileStore.lastWriteLength / 1024L);
        } catch (Throwable ignored) {
        }
    }

    public void close() {
        // The flag is set first so tasks already running see it before posting callbacks.
        closed = true;
        // This drops pending callback posts, including a delayed sweep.
        mainHandler.removeCallbacksAndMessages(null);
        // shutdown() refuses new work but lets queued writes finish.
        ioExecutor.shutdown();
    }

    public void setChangeListener(SurfaceCache listener) {
        this.changeListener = listener;
    }

    /**
     * Loads the library from {@code gpx_store/}; otherwise migrates it from the legacy
     * file or the preferences.
     */
    public final List<GpxFile> loadFiles() {
        // Once the per-entry index exists it is the only source. The legacy file is only cleaned
        // up here.
        if (fileStore.hasIndex()) {
            List<GpxFile> files = fileStore.listEntries();
            deleteLegacyStoreFile();
            return files;
        }
        // Recovers an interrupted legacy save: a temp file is promoted only when the main file is
        // missing or empty.
        if ((!storeFile.exists() || storeFile.length() == 0L) && tempStoreFile.exists()
                && tempStoreFile.length() > 0L && tempStoreFile.renameTo(storeFile)) {
            Log.w("GpxDataStore", "Recovered " + storeFile.getName() + " from tmp");
        }
        List<GpxFile> files;
        if (storeFile.exists()) {
            files = readLegacyStoreFile();
        } else {
            String json = prefs.getString(KEY_FILES, null);
            if (json == null || json.isEmpty() || "[]".equals(json)) {
                prefs.edit().remove(KEY_FILES).apply();
                // An empty library is still written to gpx_store/ and the preferences key is
                // dropped.
                fileStore.saveAll(new ArrayList<>());
                return new ArrayList<>();
            }
            files = parseFilesJson(json);
        }
        // The preferences copy is removed only after a successful write. If the write fails, the
        // next load migrates again from the same source.
        if (fileStore.saveAll(files)) {
            prefs.edit().remove(KEY_FILES).apply();
            Log.i("GpxDataStore", "Migrated " + files.size() + " GPX entries into gpx_store/");
            return files;
        }
        Log.e("GpxDataStore", "Could not write gpx_store/ \u2014 the library was NOT migrated");
        // On failure the parsed files are still served from memory for this session.
        return files;
    }

    /**
     * Streams the legacy single-file library. Unparseable entries are quarantined and
     * skipped; on failure the entries read so far are returned.
     */
    public final List<GpxFile> readLegacyStoreFile() {
        List<GpxFile> files = new ArrayList<>();
        int quarantined = 0;
        try (FileInputStream stream = new FileInputStream(storeFile);
             InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
             BufferedReader buffered = new BufferedReader(reader, 65536);
             JsonReader json = new JsonReader(buffered)) {
            // Lenient parsing tolerates minor JSON deviations in the legacy file.
            json.setLenient(true);
            // A top level that is not an array yields an empty list.
            if (json.peek() == JsonToken.BEGIN_ARRAY) {
                json.beginArray();
                while (json.hasNext()) {
                    JSONObject object = null;
                    Throwable error;
                    try {
                        object = readJsonObject(json);
                        files.add(GpxFile.fromJson(object));
                        continue;
                    } catch (Throwable t) {
                        error = t;
                    }
                    // Only an object read completely can be quarantined. A read that failed midway
                    // leaves nothing to preserve.
                    if (object != null) {
                        quarantineEntry(object);
                        quarantined++;
                    }
                    Log.w("GpxDataStore", "Skipping unparseable GPX entry"
                            + (object != null ? " (quarantined)" : "") + ": " + error.getMessage());
                    // An attempt to move past the bad entry. If it fails, the loop continues and
                    // the outer catch ends the read.
                    try {
                        if (object == null) json.skipValue();
                    } catch (Exception ignored) {
                    }
                }
                json.endArray();
            }
        } catch (Exception e) {
            Log.e("GpxDataStore", "Failed to read GPX files from " + storeFile.getName() + ": " + e.getMessage());
        } catch (OutOfMemoryError e) {
            Log.e("GpxDataStore", "OOM during streaming read; returning partial list size=" + files.size(), e);
        }
        if (quarantined > 0) {
            Log.e("GpxDataStore", "GPX store load dropped " + quarantined + " entr"
                    + (quarantined == 1 ? "y" : "ies") + " (kept " + files.size()
                    + ") \u2014 raw JSON preserved in gpx_files_quarantine.jsonl. If this fires right after an app update, a GpxFile schema change broke fromJson for existing rows.");
        }
        return files;
    }

    /** Parses a JSON array of files; on error returns the files parsed so far. */
    public final List<GpxFile> parseFilesJson(String json) {
        List<GpxFile> files = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // One bad entry ends the parse, and only the entries before it are kept.
                files.add(GpxFile.fromJson(array.getJSONObject(i)));
            }
            return files;
        } catch (JSONException e) {
            Log.e("GpxDataStore", "Failed to parse GPX JSON: " + e.getMessage());
            return files;
        }
    }

    /** Appends the raw entry to {@code gpx_files_quarantine.jsonl} unless that file is over 24 MB. */
    public final void quarantineEntry(JSONObject entry) {
        try {
            File file = new File(storeFile.getParentFile(), "gpx_files_quarantine.jsonl");
            // 25 165 824 bytes is 24 × 1024 × 1024. The cap is checked before appending, so the
            // file can exceed it by one entry.
            if (file.length() > 25165824L) {
                Log.w("GpxDataStore", "Quarantine file over size cap \u2014 entry not preserved");
                return;
            }
            try (FileOutputStream stream = new FileOutputStream(file, true)) {
                stream.write(entry.toString().getBytes(StandardCharsets.UTF_8));
                stream.write('\n');
            }
        } catch (Throwable e) {
            Log.w("GpxDataStore", "quarantineEntry failed: " + e.getMessage());
        }
    }

    /** Deletes the legacy single-file library once it is at least 14 days old. */
    public final void deleteLegacyStoreFile() {
        try {
            // 1 209 600 000 ms is 14 × 24 × 3 600 × 1 000, so the file must not have been modified
            // for 14 days.
            if (storeFile.isFile() && System.currentTimeMillis() - storeFile.lastModified() >= 1209600000L) {
                long kb = storeFile.length() / 1024L;
                if (storeFile.delete()) {
                    Log.i("GpxDataStore", "Removed the pre-split gpx_files.json (" + kb + " kB)");
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public static JSONArray readJsonArray(JsonReader reader) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        reader.beginArray();
        while (reader.hasNext()) {
            array.put(readJsonValue(reader));
        }
        reader.endArray();
        return array;
    }

    public static JSONObject readJsonObject(JsonReader reader) throws IOException, JSONException {
        JSONObject object = new JSONObject();
        reader.beginObject();
        while (reader.hasNext()) {
            object.put(reader.nextName(), readJsonValue(reader));
        }
        reader.endObject();
        return object;
    }

    /** Reads the next JSON value; integral numbers become Long, other numbers Double. */
    public static Object readJsonValue(JsonReader reader) throws IOException, JSONException {
        JsonToken token = reader.peek();
        switch (token) {
            case BEGIN_OBJECT:
                return readJsonObject(reader);
            case BEGIN_ARRAY:
                return readJsonArray(reader);
            case STRING:
                return reader.nextString();
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.nextNull();
                return JSONObject.NULL;
            case NUMBER: {
                String text = reader.nextString();
                Object value = text;
                // Example: "42" becomes Long 42, and "1.5" or "1e3" become Double.
                if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
                    try {
                        return Long.parseLong(text);
                    } catch (NumberFormatException ignored) {
                    }
                }
                // Integers too large for a long, such as "99999999999999999999", fall through to
                // Double. Text neither type accepts is returned as the String.
                try {
                    value = Double.parseDouble(text);
                } catch (NumberFormatException ignored) {
                }
                return value;
            }
            // Any other token yields null.
            default:
                Log.w("GpxDataStore", "Unexpected JSON token: " + token);
                return null;
        }
    }

    public static List<GpxFile> singletonFile(GpxFile file) {
        return Collections.singletonList(file);
    }

    public static List<String> singletonOrEmpty(String id) {
        if (id == null) {
            return EMPTY;
        }
        return Collections.singletonList(id);
    }

    /** Returns a copy of {@code ids} with {@code id} appended when it is not null. */
    public static List<String> appendId(List<String> ids, String id) {
        // Always builds a new list, because the ids passed in may be the immutable EMPTY or a
        // singleton.
        int capacity = (ids == null ? 0 : ids.size()) + 1;
        List<String> result = new ArrayList<>(capacity);
        if (ids != null) {
            result.addAll(ids);
        }
        if (id != null) {
            result.add(id);
        }
        return result;
    }


}
