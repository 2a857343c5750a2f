/*
 * Keeps six locally stored profile slots in step with their copies on the HUB account, using one
 * bundle request per sync round. Local edits arrive through SharedPreferences change listeners and
 * ProfileManager callbacks. They bump per-slot edit counters and change stamps, then schedule a
 * debounced syncNow on the main Handler, while a repeating poll fetches the server version and
 * starts a round only when it moved. Each round collects changed bundles and tombstones, sends
 * them through ProfileSyncApi, and hands the response to applyResult on one worker thread, which
 * echoes, settles, keeps, merges or adopts each slot. All bookkeeping lives under per-slot keys in
 * the "profile_sync" preferences plus one merge-base file per slot, and the applyingResult flag
 * and pendingApplies counter stop the manager's own writes from being counted as user edits.
 */
package com.renvaren.dmdplayground.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.hub.ProfileSyncApi;
import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.migration.MigrationChecker;
import com.renvaren.dmdplayground.utils.BackgroundPrefsWriter;
import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.ElapsedTimer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The per-slot HUB profile sync coordinator. Owns:
 *   - debounced push on local edits (1000ms)
 *   - 60s version poll
 *   - bundle sync on startup / resume / version mismatch
 *   - photo upload on change, download when the server's photo differs
 *
 * Usually obtained through {@link #getInstance(Context)}.
 */
public final class ProfileSyncManager implements ProfileManager.Listener {

    private static final String TAG = "ProfileSyncCoord";

    // SharedPreferences keys
    private static final String PREFS_NAME = "profile_sync";
    /**
     * Server version from the latest applied round. It is passed as the base of the next bundle
     * request, and poll and resume compare fetched versions against it; 0 means no round has been
     * applied yet.
     */
    private static final String KEY_LAST_SEEN_VERSION = "last_seen_version";

    /**
     * Bounds every per-slot array and loop, so valid slots are 0 to 5; slotOfKey returns -1 for
     * larger numbers and applyResult skips them.
     */
    private static final int SLOT_COUNT = 6;

    // Timing constants
    private static final long PUSH_DEBOUNCE_MS = 1000L;
    /**
     * Delay between version fetches; the poll runnable re-posts itself with this delay each time
     * it runs while running is true.
     */
    private static final long POLL_INTERVAL_MS = 60L * 1000L;

    /** Pref files that are neither observed for edits nor compared when
     *  deciding whether a device bundle matches the HUB copy. */
    public static final java.util.Set<String> EXCLUDED_PREF_FILES = new java.util.HashSet<>(
            java.util.Arrays.asList("TripData", "FuelSimulator"));

    /**
     * Volatile so the unlocked first read in getInstanceWithAccount sees a fully built manager
     * once another thread has published it.
     */
    @Nullable private static volatile ProfileSyncManager instance;

    /**
     * applyResult passes its count of changed slots as the argument, whatever the parameter is
     * called; the delivery is posted to the main handler and any exception from it is caught and
     * logged.
     */
    public interface SyncListener {
        /** Fired on the main thread when an apply round changed slots and
         *  reloaded the active profile, never for the first apply round
         *  after the listener was set. */
        void onApplied(int keptLocalEdits);
    }

    /**
     * On failure message carries the reason; on success syncRound passes the number of bundles it
     * sent as text, and forceDownload passes null.
     */
    public interface ResultCallback {
        void onResult(boolean success, @Nullable String message);
    }

    /**
     * Per-slot sync state, built from stamps and bundle hashes. Advisory
     * only; building it changes nothing.
     */
    public static final class SlotStatus {
        public final int slotId;
        @NonNull public final String displayName;
        public final boolean localExists;
        public final boolean hubExists;
        /** True when the HUB copy is a tombstone. */
        public final boolean hubDeleted;
        /** Later of this device's last local change and its last confirmed push. */
        public final long localStamp;
        /** The HUB's stored stamp. */
        public final long hubStamp;
        @NonNull public final SyncState state;

        public SlotStatus(int slotId, @NonNull String displayName, boolean localExists,
                          boolean hubExists, boolean hubDeleted, long localStamp, long hubStamp,
                          @NonNull SyncState state) {
            this.slotId = slotId;
            this.displayName = displayName;
            this.localExists = localExists;
            this.hubExists = hubExists;
            this.hubDeleted = hubDeleted;
            this.localStamp = localStamp;
            this.hubStamp = hubStamp;
            this.state = state;
        }
    }

    /**
     * Assigned only in buildSyncPlan, which tests the cases in a fixed order so earlier states
     * win; a slot with neither a local profile nor a live HUB copy gets no state at all.
     */
    public enum SyncState {
        /**
         * Chosen when both sides hash equal after the excluded pref files are removed, whatever
         * the stamps say.
         */
        IN_SYNC,
        /** This device changed the slot since the last confirmed push. */
        DEVICE_NEWER,
        /** HUB stamp is newer than this device's last confirmed push. */
        HUB_NEWER,
        /** Both sides moved since the last confirmed push. */
        BOTH_CHANGED,
        /** Exists here, not on the account. */
        DEVICE_ONLY,
        /** Exists on the account, not on this device. */
        HUB_ONLY,
        /** The HUB holds a tombstone; this device still has it. */
        HUB_DELETED
    }

    /** Result of a lightweight {@link #probeBundles} round. */
    public static final class SyncPlan {
        @NonNull public final List<SlotStatus> slots;
        /**
         * Largest localStamp among slots that exist on this device; 0 when none do.
         */
        public final long latestLocalStamp;
        public final long latestHubStamp;
        /**
         * Counts slots that are configured here and not waiting for a tombstone upload.
         */
        public final int localCount;
        /**
         * Counts slots whose HUB copy exists and is not a tombstone.
         */
        public final int hubCount;
        /** Epoch ms of the last completed manual sync, 0 if none yet on this install. */
        public final long lastManualSyncAt;

        public SyncPlan(@NonNull List<SlotStatus> slots, long latestLocalStamp, long latestHubStamp,
                        int localCount, int hubCount, long lastManualSyncAt) {
            this.slots = slots;
            this.latestLocalStamp = latestLocalStamp;
            this.latestHubStamp = latestHubStamp;
            this.localCount = localCount;
            this.hubCount = hubCount;
            this.lastManualSyncAt = lastManualSyncAt;
        }
    }

    /**
     * onSnapshot is posted to the main thread; onError is forwarded straight from the API
     * callback, with no thread hop.
     */
    public interface SnapshotCallback {
        void onSnapshot(@NonNull SyncPlan plan);
        void onError(@NonNull String reason);
    }

    /**
     * Fired (on the main thread) when a held sync probe finds that the
     * account already holds live profile bundles. The listener is expected
     * to call {@link #resolveMigrationKeepDevice()} or
     * {@link #resolveMigrationUseHub()}.
     */
    public interface MigrationConflictListener {
        /**
         * hubSlots holds only live bundles that carry a slot id; classicMigrationPending is true
         * when the hold came from MigrationChecker rather than from the first-login check.
         */
        void onMigrationConflict(@NonNull java.util.List<JSONObject> hubSlots,
                                 boolean classicMigrationPending);
    }

    /** Single worker thread for sync bookkeeping and apply work. */
    private final java.util.concurrent.ExecutorService syncExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                // One named thread, so applyResult, pending-edit stamping, change stamps and photo
                // writes run one at a time in the order they were queued.
                Thread t = new Thread(r, "ProfileSyncApply");
                // A daemon thread does not keep the JVM alive at exit.
                t.setDaemon(true);
                return t;
            });

    private final android.content.Context appContext;
    private final SharedPreferences prefs;
    /**
     * A stored token is the precondition for every network path; without one, rounds are skipped
     * or callbacks report "not logged in".
     */
    private final HubSessionStore account;
    private final ProfileSyncApi hubClient;
    private final ProfileManager profileStore;
    /**
     * The poll and the push debounce run on this handler, as do listener notifications and the
     * decrement that closes an apply round.
     */
    private final Handler mainHandler;

    // Re-entrancy guard. Set while server data is written into the profile
    // so the change callbacks that flow out of it don't count as user edits
    // and re-trigger a push.
    private volatile boolean applyingResult = false;
    // Thread that last raised applyingResult; only its own profile saves are skipped as apply
    // echoes.
    private volatile Thread applyingThread;
    // SharedPreferences change callbacks are delivered on the main thread,
    // possibly after applyingResult has been cleared again. Each apply round
    // increments this counter; the main handler decrements it in a post()
    // that runs after any callbacks queued during the round. onPrefChanged()
    // treats a non-zero count the same as applyingResult.
    private final java.util.concurrent.atomic.AtomicInteger pendingApplies =
            new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Per-slot counter incremented on every local edit. Snapshotted when a
     * round starts and compared in applyResult to detect edits made while
     * the round was in flight.
     */
    private final java.util.concurrent.atomic.AtomicLongArray slotEditCounters =
            new java.util.concurrent.atomic.AtomicLongArray(SLOT_COUNT);
    /** Consecutive "keep local" decisions per slot; reset once the slot settles or is edited again. */
    private final int[] slotRetryCounts = new int[SLOT_COUNT];
    /** {@link #slotEditCounters} value the retry count applies to. */
    private final long[] lastRetryStamps = new long[SLOT_COUNT];
    /** Hash of each slot's saved merge base; null until first read from disk. */
    private final String[] baseHashes = new String[SLOT_COUNT];
    /** Registered change listeners, by pref file name. */
    private final Map<String, SharedPreferences.OnSharedPreferenceChangeListener> prefListeners =
            new HashMap<>();

    // While false, edits are observed but not pushed.
    private volatile boolean running = false;

    // One-shot initialize() guard.
    private boolean initialized = false;

    @Nullable private volatile SyncListener syncListener;
    /**
     * Set after every apply round. onApplied fires only when it was already true, so the first
     * round after setSyncListener clears it stays silent.
     */
    private volatile boolean listenerNotified = false;

    /** The probe snapshot is parked here so the rider's choice applies the
     *  same bundles that were found, not a re-fetch. */
    @Nullable private volatile MigrationConflictListener migrationListener;
    /**
     * Cleared by both resolve methods and by a probe that finds no live bundles, so a stale
     * snapshot is not reused.
     */
    @Nullable private volatile ProfileSyncApi.SyncResult migrationSnapshot;

    /** Null -> resolve lazily from SharedPreferences. */
    @Nullable private volatile Boolean manualOnly;

    /** Trigger of the current round, recorded with each sync decision. */
    private volatile String lastTrigger = "";

    public ProfileSyncManager(android.content.Context context,
                              @Nullable HubSessionStore account) {
        appContext = context;
        prefs = appContext.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        // Without a supplied store, a new one is built on the same context; ProfileSyncApi is then
        // built on whichever store is kept.
        if (account == null) {
            account = new HubSessionStore(appContext);
        }
        this.account = account;
        hubClient = new ProfileSyncApi(appContext, account);
        profileStore = ProfileManager.getInstance(appContext);
        mainHandler = new Handler(Looper.getMainLooper());

        // Adds the manual-only flag and the recent decision history to crash state through
        // addDiagnostics.
        CrashReporter.addStateSnapshotter(this::addDiagnostics);
    }

    @NonNull
    public static ProfileSyncManager getInstance(@NonNull android.content.Context context) {
        // Uses the default session store; it only matters if this call is the one that creates the
        // manager.
        return getInstanceWithAccount(context, null);
    }

    /**
     * Overload with an explicit session store. It is only used when this
     * call constructs the instance; an existing instance keeps its own.
     */
    @NonNull
    public static ProfileSyncManager getInstanceWithAccount(@NonNull android.content.Context context,
                                                  @Nullable HubSessionStore account) {
        // Double-checked locking: the volatile read skips the lock once the manager exists, and
        // the second read inside the lock stops two racing threads from each building one. The
        // application context is stored, not the caller's context.
        ProfileSyncManager i = instance;
        if (i == null) {
            synchronized (ProfileSyncManager.class) {
                i = instance;
                if (i == null) {
                    i = new ProfileSyncManager(context.getApplicationContext(), account);
                    instance = i;
                }
            }
        }
        return i;
    }

    /** May be null if the manager hasn't been created yet. */
    @Nullable
    public static ProfileSyncManager peekInstance() {
        return instance;
    }

    /**
     * One-time setup: register the ProfileManager listener and the pref
     * file listeners. Safe to call repeatedly; only the first call does
     * anything.
     */
    public synchronized void initialize() {
        if (initialized) return;
        initialized = true;
        // From here on every profile save reaches onProfileEdited, including those made by apply
        // rounds, which that method filters.
        profileStore.addListener(this);
        // shutdown undoes both registrations and clears initialized, so a later initialize
        // registers them again.
        registerPrefListeners();
    }

    /** Start polling + observing. */
    public synchronized void start() {
        if (running) return;
        // Raised before initialize, so listeners registered in the same call already see running
        // as true and can schedule pushes.
        running = true;
        initialize();
        // Queues signature computation for all six slots on the worker ahead of the first round.
        prefetchAllSlots();
        if (isManualOnly()) {
            // Manual-only: no automatic round; edits are still observed.
            Log.i(TAG, "start(): manual sync only \u2014 no startup round");
            return;
        }
        // Poll first, then an immediate round; syncNow itself returns early when logged out or
        // while a migration or first-login hold applies.
        schedulePoll();
        syncNow("startup");
    }

    /** Stop syncing; edits keep being observed. */
    public synchronized void stop() {
        if (!running) return;
        running = false;
        // Drops any pending debounced push. While stopped, onPrefChanged still counts and stamps
        // edits, but nothing is scheduled until running is true again.
        mainHandler.removeCallbacks(pushRunnable);
        if (pollRunnable != null) {
            mainHandler.removeCallbacks(pollRunnable);
            pollRunnable = null;
        }
        Log.i(TAG, "stopSync(): licence off \u2014 observing edits only");
    }

    /** Cancel polling and detach every observer. */
    public synchronized void shutdown() {
        if (pollRunnable != null) {
            mainHandler.removeCallbacks(pollRunnable);
            pollRunnable = null;
        }
        profileStore.removeListener(this);
        for (Map.Entry<String, SharedPreferences.OnSharedPreferenceChangeListener> entry
                : prefListeners.entrySet()) {
            appContext.getSharedPreferences(entry.getKey(), android.content.Context.MODE_PRIVATE)
                    .unregisterOnSharedPreferenceChangeListener(entry.getValue());
        }
        prefListeners.clear();
        // Both flags are reset, so a later start() registers listeners afresh and runs a startup
        // round.
        running = false;
        initialized = false;
    }

    /** Cancel pending poll timer; observers stay attached. */
    public synchronized void cancelPoll() {
        if (pollRunnable != null) {
            mainHandler.removeCallbacks(pollRunnable);
            pollRunnable = null;
        }
    }

    /** Begin polling again, the counterpart to {@link #cancelPoll}. In
     *  manual-only mode only the pref listeners are re-registered. */
    public synchronized void resume() {
        if (!running) return;
        // Manual-only mode re-attaches listeners but starts no fetch or poll;
        // registerPrefListeners skips files already held in prefListeners, so repeat calls add
        // nothing.
        if (isManualOnly()) {
            registerPrefListeners();
            return;
        }
        // If HUB has moved since the last round, take a full round.
        if (account.hasStoredToken()) {
            // Asynchronous check: a round starts only for a positive server version different from
            // the stored one, e.g. stored 41 and server 42 starts a round, server 0 does not.
            // running is checked again because stop may run before the reply.
            hubClient.fetchVersion((version, reason) -> {
                if (running && version > 0
                        && version != prefs.getLong(KEY_LAST_SEEN_VERSION, 0L)) {
                    syncNow("resume-version-mismatch");
                }
            });
        }
        registerPrefListeners();
        // schedulePoll removes the previous poll runnable first, so calling resume after start
        // leaves a single poll chain.
        schedulePoll();
    }

    // ---------------------------------------------------------------
    // Sync rounds (bundle sync)
    // ---------------------------------------------------------------
    //
    // One bundle request per round. Triggered on app start, the 60s
    // version poll, and the pref-change debounce.

    private Runnable pollRunnable;
    /**
     * One shared instance, so removeCallbacks can cancel a pending debounce. The reason is read
     * when the runnable runs, so only the latest schedulePush reason is used.
     */
    private final Runnable pushRunnable = () -> {
        if (running) syncNow(this.pendingPushReason);
    };
    /**
     * Overwritten by every schedulePush, so a burst of edits reports only the reason of the last
     * one.
     */
    private String pendingPushReason = "";

    /** 60s poll: a single version fetch; full rounds only on a change. */
    private void schedulePoll() {
        // Cancels the old runnable before building a new one, so repeated calls never leave two
        // poll chains running.
        if (pollRunnable != null) mainHandler.removeCallbacks(pollRunnable);
        if (isManualOnly()) {
            pollRunnable = null;
            return;
        }
        // Each run fetches the version if logged in and then re-posts itself, whatever the fetch
        // outcome; the chain ends when running is false or the runnable is removed.
        pollRunnable = () -> {
            if (!running) return;
            if (account.hasStoredToken()) {
                hubClient.fetchVersion((version, reason) -> {
                    if (running && version > 0
                            && version != prefs.getLong(KEY_LAST_SEEN_VERSION, 0L)) {
                        syncNow("poll-version-mismatch");
                    }
                });
            }
            mainHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
        };
        mainHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }

    /** Debounced push after the last local edit. */
    private void schedulePush(@NonNull String reason, long delayMs) {
        if (isManualOnly()) {
            // Edits are still recorded; the next manual round folds them in.
            Log.d(TAG, "push(" + reason + ") deferred \u2014 manual sync only");
            return;
        }
        // Removing and re-posting restarts the delay. Edits 300 ms apart keep pushing the round
        // back, and it fires 1000 ms after the last one.
        mainHandler.removeCallbacks(pushRunnable);
        pendingPushReason = reason;
        mainHandler.postDelayed(pushRunnable, delayMs);
    }

    private void schedulePushNow(@NonNull String reason) {
        // Debounce a burst of settings changes inside one UI gesture.
        schedulePush(reason, PUSH_DEBOUNCE_MS);
    }

    /** User toggle for manual-only sync, cached after the first read. */
    public boolean isManualOnly() {
        // The volatile is read once into a local, so a concurrent setManualOnly cannot change it
        // between the null check and the return.
        Boolean m = manualOnly;
        if (m == null) {
            // With the key absent, sync is automatic.
            m = prefs.getBoolean("manual_only", false);
            manualOnly = m;
        }
        return m;
    }

    /**
     * Flip the manual-only toggle. ON stops the automatic push debounce and
     * the version poll; OFF re-arms polling and runs one catch-up round.
     * Persisted on the sync worker.
     */
    public void setManualOnly(boolean on) {
        // The cache is updated first, so isManualOnly returns the new value at once, before the
        // commit on the worker has finished.
        manualOnly = on;
        syncExecutor.execute(() -> prefs.edit().putBoolean("manual_only", on).commit());
        Log.i(TAG, "manual sync only = " + on);
        // Switching on cancels both timers. Later edits still change local hashes, so the next
        // manual round's collectDirtyBundles finds those slots dirty.
        if (on) {
            mainHandler.removeCallbacks(pushRunnable);
            if (pollRunnable != null) {
                mainHandler.removeCallbacks(pollRunnable);
                pollRunnable = null;
            }
        } else if (running) {
            schedulePoll();
            syncNow("manual-only-off");
        }
    }

    /** Wire (or clear) the migration-conflict listener. Main-thread fired. */
    public void setMigrationListener(@Nullable MigrationConflictListener listener) {
        migrationListener = listener;
    }

    /** Wire (or clear) the apply-complete listener. Main-thread fired. */
    public void setSyncListener(@Nullable SyncListener listener) {
        // Only a non-null listener resets listenerNotified; clearing the listener leaves the flag
        // as it was.
        if (listener != null) {
            listenerNotified = false;
        }
        syncListener = listener;
    }

    // ---------------------------------------------------------------
    // Core sync round (bundle push/pull)
    // ---------------------------------------------------------------

    public void syncNow(String reason) {
        // Recorded before the guards, so every recorded decision names the most recent trigger,
        // even when that call itself was skipped.
        lastTrigger = reason != null ? reason : "";
        if (!account.hasStoredToken()) {
            Log.d(TAG, "syncNow(" + reason + ") skipped \u2014 not logged in");
            return;
        }
        // In manual-only mode only reasons beginning with "manual" get through, e.g.
        // "poll-version-mismatch" is dropped. syncRound, the manual path, does not pass through
        // this check.
        if (isManualOnly() && !reason.startsWith("manual")) {
            Log.d(TAG, "syncNow(" + reason + ") skipped \u2014 manual sync only");
            return;
        }
        // Both holds replace the round with a probe that uploads nothing. The probe calls syncNow
        // again once the account shows no live bundles.
        if (MigrationChecker.isProfileConflictPending(appContext)) {
            holdForMigrationProbe(reason, true);
            return;
        }
        if (isFirstLoginHold()) {
            holdForMigrationProbe(reason, false);
            return;
        }
        // The version of the last applied round becomes this request's base.
        long lastVersion = prefs.getLong(KEY_LAST_SEEN_VERSION, 0L);
        // The counters are captured before bundles are collected, so an edit that lands during
        // collection also counts as made during the round.
        long[] editSnapshot = new long[SLOT_COUNT];
        for (int s = 0; s < SLOT_COUNT; s++) {
            editSnapshot[s] = slotEditCounters.get(s);
        }
        // applyResult prunes pending edits stamped at or before this time for slots the server
        // accepted as sent; later edits survive.
        long roundStartedAt = System.currentTimeMillis();
        // Collecting can also start photo uploads through maybeUploadPhoto, whether or not any
        // bundle turns out dirty.
        List<JSONObject> dirty = collectDirtyBundles();
        Map<Integer, JSONObject> pushedBundles = new HashMap<>();
        Map<Integer, Long> pushedStamps = new HashMap<>();
        Map<Integer, String> pushedHashes = new HashMap<>();
        Set<Integer> pushedTombstones = new HashSet<>();
        // Indexes what is sent, by slot. Every entry records its stamp; live bundles also record
        // their full hash and the bundle itself, which become the stored hash and merge base if
        // the server accepts them unchanged. Tombstones record only a stamp.
        for (JSONObject bundle : dirty) {
            int slot = bundle.optInt("slotId", -1);
            if (slot < 0) {
                continue;
            }
            pushedStamps.put(slot, bundle.optLong("updatedAt", 0L));
            if (bundle.optBoolean("deleted", false)) {
                pushedTombstones.add(slot);
                continue;
            }
            pushedHashes.put(slot, ProfileBundle.computeHash(bundle));
            pushedBundles.put(slot, bundle);
            // Remembers the stamp plus settings hash, so a later response carrying this same
            // content can be recognised as this device's own upload.
            recordUploadAttempt(slot, bundle.optLong("updatedAt", 0L), ProfileBundle.computeHashWithoutPhotoSig(bundle));
        }
        Log.d(TAG, "syncNow(" + reason + "): lastVersion=" + lastVersion + ", dirtyBundles=" + dirty.size());
        // The response is applied on the worker, not in the network callback. A failure only logs,
        // leaving hashes and stamps untouched, so the next trigger sends the same dirty slots
        // again.
        hubClient.syncBundles(lastVersion, dirty, new ProfileSyncApi.SyncCallback() {
            @Override
            public void onSuccess(ProfileSyncApi.SyncResult result) {
                syncExecutor.execute(() -> applyResult(result, pushedStamps, pushedHashes,
                        pushedTombstones, editSnapshot, roundStartedAt, pushedBundles));
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "syncNow(" + reason + ") failed: " + error);
            }
        });
    }

    /** Manual round; reports the number of pushed bundles on success. */
    private void syncRound(String reason, ResultCallback callback) {
        lastTrigger = reason != null ? reason : "";
        // Unlike syncNow, this path skips the manual-only, migration and first-login checks, so a
        // forced upload sends even while a hold would otherwise apply.
        if (!account.hasStoredToken()) {
            callback.onResult(false, "not logged in");
            return;
        }
        long lastVersion = prefs.getLong(KEY_LAST_SEEN_VERSION, 0L);
        long[] editSnapshot = new long[SLOT_COUNT];
        for (int s = 0; s < SLOT_COUNT; s++) {
            editSnapshot[s] = slotEditCounters.get(s);
        }
        long roundStartedAt = System.currentTimeMillis();
        List<JSONObject> dirty = collectDirtyBundles();
        Map<Integer, Long> pushedStamps = new HashMap<>();
        Map<Integer, String> pushedHashes = new HashMap<>();
        Map<Integer, JSONObject> pushedBundles = new HashMap<>();
        Set<Integer> pushedTombstones = new HashSet<>();
        for (JSONObject bundle : dirty) {
            int slot = bundle.optInt("slotId", -1);
            if (slot < 0) {
                continue;
            }
            pushedStamps.put(slot, bundle.optLong("updatedAt", 0L));
            if (bundle.optBoolean("deleted", false)) {
                pushedTombstones.add(slot);
                continue;
            }
            pushedHashes.put(slot, ProfileBundle.computeHash(bundle));
            pushedBundles.put(slot, bundle);
            recordUploadAttempt(slot, bundle.optLong("updatedAt", 0L), ProfileBundle.computeHashWithoutPhotoSig(bundle));
        }
        Log.i(TAG, "syncRound(" + reason + "): dirtyBundles=" + dirty.size());
        // Taken before the call; the success message is this number as text, tombstones included,
        // e.g. "3".
        int dirtyCount = dirty.size();
        hubClient.syncBundles(lastVersion, dirty, new ProfileSyncApi.SyncCallback() {
            @Override
            public void onSuccess(ProfileSyncApi.SyncResult result) {
                syncExecutor.execute(() -> {
                    applyResult(result, pushedStamps, pushedHashes, pushedTombstones,
                            editSnapshot, roundStartedAt, pushedBundles);
                    // Written after applyResult returns; buildSyncPlan reports it as
                    // lastManualSyncAt.
                    prefs.edit().putLong("last_manual_sync_at", System.currentTimeMillis()).commit();
                    // Success is posted to the main thread; the onError branch below calls the
                    // callback directly from the API callback.
                    mainHandler.post(() -> callback.onResult(true, Integer.toString(dirtyCount)));
                });
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "syncRound(" + reason + ") failed: " + error);
                callback.onResult(false, error);
            }
        });
    }

    /** Fetch the account's bundles and compare them with this device, pushing nothing. */
    public void probeBundles(SnapshotCallback callback) {
        if (!account.hasStoredToken()) {
            callback.onError("not logged in");
            return;
        }
        // Base version 0 with nothing to send. The plan is built on the worker because it reads
        // local bundles and photo signatures.
        hubClient.syncBundles(0L, new ArrayList<>(), new ProfileSyncApi.SyncCallback() {
            @Override
            public void onSuccess(ProfileSyncApi.SyncResult result) {
                syncExecutor.execute(() -> {
                    SyncPlan plan = buildSyncPlan(result);
                    mainHandler.post(() -> callback.onSnapshot(plan));
                });
            }

            @Override
            public void onError(String reason) {
                callback.onError(reason);
            }
        });
    }

    /** Replace this device's slots with the account's copies. */
    public void forceDownload(ResultCallback callback) {
        if (!account.hasStoredToken()) {
            callback.onResult(false, "not logged in");
            return;
        }
        // Drops a queued debounced push so it does not run between the fetch and the apply.
        mainHandler.removeCallbacks(pushRunnable);
        hubClient.syncBundles(0L, new ArrayList<>(), new ProfileSyncApi.SyncCallback() {
            @Override
            public void onSuccess(ProfileSyncApi.SyncResult result) {
                // applySnapshot clears each returned slot's stored hash, so no slot is skipped as
                // an echo, and then runs applyResult with no pushed slots. The manual-sync time is
                // written in the background before success is reported.
                applySnapshot(result, "Force Sync download", () -> {
                    BackgroundPrefsWriter.commitInBackground(prefs.edit()
                            .putLong("last_manual_sync_at", System.currentTimeMillis()));
                    callback.onResult(true, null);
                });
            }

            @Override
            public void onError(String reason) {
                callback.onResult(false, reason);
            }
        });
    }

    /** Mark every local slot dirty and push them in a manual round. */
    public void forceUpload(ResultCallback callback) {
        if (!account.hasStoredToken()) {
            callback.onResult(false, "not logged in");
            return;
        }
        mainHandler.removeCallbacks(pushRunnable);
        hubClient.syncBundles(0L, new ArrayList<>(), new ProfileSyncApi.SyncCallback() {
            @Override
            public void onSuccess(ProfileSyncApi.SyncResult result) {
                syncExecutor.execute(() -> {
                    // forceDirtySlots removes stored hashes so every configured slot is collected
                    // as dirty. It also raises last_push_at to any newer HUB stamp, so those
                    // pushes carry that stamp as lastKnownServerAt.
                    forceDirtySlots(result, "Force Sync upload");
                    // The manual round starts from the main thread 600 ms later and reports
                    // through the same callback.
                    mainHandler.postDelayed(() -> syncRound("manual-upload", callback), 600L);
                });
            }

            @Override
            public void onError(String reason) {
                callback.onResult(false, reason);
            }
        });
    }

    /** Queue a tombstone upload for a slot the rider deleted. */
    public void markSlotDeleted(int slot) {
        // Out-of-range slots and a logged-out state record nothing. The stored time becomes the
        // tombstone's updatedAt, and collectDirtyBundles sends it only once the slot's profile
        // reads as unconfigured.
        if (slot >= 0 && slot < SLOT_COUNT && account.hasStoredToken()) {
            prefs.edit().putLong("pending_delete_slot_" + slot, System.currentTimeMillis()).commit();
            schedulePushNow("local-delete-" + slot);
        }
    }

    /** Apply one round's server response. Runs on {@link #syncExecutor}. */
    private void applyResult(ProfileSyncApi.SyncResult result, Map<Integer, Long> pushedStamps,
                             Map<Integer, String> pushedHashes, Set<Integer> pushedTombstones,
                             @Nullable long[] editSnapshot, long roundStartedAt,
                             @Nullable Map<Integer, JSONObject> pushedBundles) {
        Log.d(TAG, "applyResult: serverSlots=" + result.bundles.size() + ", version=" + result.version);
        // Stored before any slot work, so a round that throws partway still advances the base
        // version.
        prefs.edit().putLong(KEY_LAST_SEEN_VERSION, result.version).commit();
        // Raised before any write. applyingResult with applyingThread lets onProfileEdited ignore
        // this worker's own saves, and pendingApplies covers pref callbacks that the main thread
        // delivers later.
        applyingResult = true; applyingThread = Thread.currentThread();
        pendingApplies.incrementAndGet();
        final int changedSlots;
        final boolean activeReloaded;
        try {
            // Sections applied to the active slot, gathered for one scoped reload at the end
            // instead of one per bundle.
            Set<String> reloadSections = new LinkedHashSet<>();
            int activeSlot = profileStore.getActiveSlot();
            // Longest re-push delay any slot asks for; one debounced push at the end covers them
            // all.
            long repushDelay = 0L;
            int changed = 0;
            boolean activeWiped = false;
            for (JSONObject bundle : result.bundles) {
                int slot = bundle.optInt("slotId", -1);
                // Ids outside 0 to 5 are skipped here, although the server-slot set built below
                // still records any non-negative id.
                if (slot < 0 || slot >= SLOT_COUNT) {
                    continue;
                }
                if (bundle.optBoolean("deleted", false)) {
                    long serverAt = bundle.optLong("updatedAt", 0L);
                    // A delete marker means this device sent the tombstone. Only its bookkeeping
                    // is dropped, no local data is touched, and the server stamp is kept as the
                    // last push.
                    if (prefs.getLong("pending_delete_slot_" + slot, 0L) != 0L) {
                        // Our own tombstone came back.
                        prefs.edit().remove("bundle_hash_slot_" + slot)
                                .remove("photo_sig_slot_" + slot)
                                .remove("pending_delete_slot_" + slot)
                                .remove("in_sync_at_slot_" + slot)
                                .putLong("last_push_at_slot_" + slot, serverAt).commit();
                        clearSlotBaseline(slot);
                    } else if (profileStore.getProfile(slot).isConfigured()
                            || !prefs.getString("bundle_hash_slot_" + slot, "").isEmpty()
                            || prefs.getLong("last_push_at_slot_" + slot, 0L) != serverAt) {
                        Log.d(TAG, "applyResult: slot " + slot
                                + " tombstoned by server \u2014 wiping local copy");
                        ProfileBundle.clearSlot(appContext, slot);
                        prefs.edit().remove("bundle_hash_slot_" + slot)
                                .remove("photo_sig_slot_" + slot)
                                .remove("in_sync_at_slot_" + slot)
                                .putLong("last_push_at_slot_" + slot, serverAt).commit();
                        clearSlotBaseline(slot);
                        // Wiping the active slot makes the end of the round do a full reload
                        // instead of a scoped one.
                        if (slot == activeSlot) {
                            activeWiped = true;
                        }
                        changed++;
                    }
                    continue;
                }
                String storedHash = prefs.getString("bundle_hash_slot_" + slot, "");
                String serverHash = ProfileBundle.computeHash(bundle);
                // Equal to the hash stored at the last sync, so the server holds what this device
                // last agreed on. Only stamps and the base are updated; nothing is applied.
                if (serverHash.equals(storedHash)) {
                    // Echo of what this device last synced.
                    long serverAt = bundle.optLong("updatedAt", 0L);
                    SharedPreferences.Editor editor;
                    // in_sync_at is written only the first time. Math.max(1, ...) keeps it
                    // non-zero, so a server stamp of 0 still marks the slot as synced.
                    if (prefs.getLong("in_sync_at_slot_" + slot, 0L) == 0L) {
                        editor = prefs.edit()
                                .putLong("in_sync_at_slot_" + slot, Math.max(1L, serverAt));
                    } else {
                        editor = null;
                    }
                    // A newer server stamp on identical content is acknowledged. If this slot was
                    // also sent this round, a push is scheduled at least 1000 ms later.
                    if (isNewer(prefs.getLong("last_push_at_slot_" + slot, 0L), serverAt)) {
                        if (editor == null) {
                            editor = prefs.edit();
                        }
                        editor.putLong("last_push_at_slot_" + slot, serverAt);
                        repushDelay = pushedStamps.containsKey(slot) ? Math.max(repushDelay, 1000L) : repushDelay;
                        Log.i(TAG, "applyResult: slot " + slot
                                + " server echo with a newer stamp \u2014 acking updatedAt=" + serverAt);
                    }
                    if (editor != null) {
                        editor.commit();
                    }
                    // saveBase skips the disk write when the cached base hash already equals
                    // serverHash.
                    saveBase(slot, bundle, serverHash);
                    continue;
                }
                long serverAt = bundle.optLong("updatedAt", 0L);
                String localPhotoSig = computePhotoSig(slot);
                // Local bundle built with a zero stamp and the current photo signature, for
                // comparison only.
                JSONObject local = ProfileBundle.collect(appContext, slot, 0L, localPhotoSig);
                // Pending edits are all dropped here because nothing is left to merge.
                if (serverHash.equals(ProfileBundle.computeHash(local))) {
                    // Same content already on this device: just record it as synced.
                    prefs.edit().putString("bundle_hash_slot_" + slot, serverHash)
                            .putLong("last_push_at_slot_" + slot, serverAt)
                            .putLong("in_sync_at_slot_" + slot, Math.max(1L, serverAt))
                            .remove("pending_delete_slot_" + slot).commit();
                    slotRetryCounts[slot] = 0;
                    prunePendingEdits(slot, Long.MAX_VALUE);
                    saveBase(slot, bundle, serverHash);
                    continue;
                }
                // Every normal round passes a snapshot with one entry per slot, so this is true
                // for each slot there, whether or not it was sent; it is false only for
                // applySnapshot, which passes null.
                boolean pushedThisRound = editSnapshot != null && slot < editSnapshot.length;
                // Photo signature left out, so the decision can tell a photo-only difference from
                // a settings difference.
                String serverSettingsHash = ProfileBundle.computeHashWithoutPhotoSig(bundle);
                boolean sameSettings = serverSettingsHash.equals(ProfileBundle.computeHashWithoutPhotoSig(local));
                long editCount = slotEditCounters.get(slot);
                // Counter moved since the snapshot, e.g. 7 at the start and 8 now, so the slot was
                // edited while the request was in flight.
                boolean editedDuringRound = pushedThisRound && editCount != editSnapshot[slot];
                Long pushedStamp = pushedStamps.get(slot);
                // The server's stamp differs from the positive stamp this device sent, e.g. sent
                // 2000 and the server returns 2500.
                boolean serverOverwroteOurPush = pushedThisRound && pushedStamp != null
                        && pushedStamp > 0L && pushedStamp.longValue() != serverAt;
                // Server stamp and settings hash match one of the last four uploads recorded for
                // this slot.
                boolean serverHasOurAttempt = pushedThisRound && wasUploadAttempted(slot, serverAt, serverSettingsHash);
                boolean everInSync = prefs.getLong("in_sync_at_slot_" + slot, 0L) > 0L;
                long localChangedAt = prefs.getLong("local_changed_at_slot_" + slot, 0L);
                // The stored retry count belongs to an earlier edit state; a new edit restarts
                // counting from zero.
                if (editCount != lastRetryStamps[slot]) {
                    slotRetryCounts[slot] = 0;
                }
                // Anything other than KEEP_LOCAL and SETTLE_PHOTO falls through to applying the
                // server copy, possibly merged with pending edits.
                ProfileSyncDecision decision = ProfileSyncDecision.decide(pushedThisRound, sameSettings, everInSync,
                        serverHasOurAttempt, editedDuringRound, serverOverwroteOurPush, localChangedAt,
                        serverAt, slotRetryCounts[slot]);
                long lastPushAt = prefs.getLong("last_push_at_slot_" + slot, 0L);
                // The server stamp is recorded as the last push without taking its content, so the
                // re-push carries it as lastKnownServerAt. The retry count and the edit counter it
                // belongs to are saved for the next decision.
                if (decision.action == ProfileSyncDecision.DecisionAction.KEEP_LOCAL) {
                    slotRetryCounts[slot]++;
                    lastRetryStamps[slot] = editCount;
                    recordSyncDecision(slot, decision.reason, serverAt, lastPushAt, null);
                    prefs.edit().putLong("last_push_at_slot_" + slot, serverAt).commit();
                    Log.i(TAG, "applyResult: slot " + slot + " " + decision.reason
                            + " \u2014 keeping local content, acking server updatedAt=" + serverAt
                            + ", re-pushing in " + decision.retryDelayMs + " ms (keep "
                            + slotRetryCounts[slot] + " of 3)");
                    repushDelay = Math.max(repushDelay, decision.retryDelayMs);
                    continue;
                }
                slotRetryCounts[slot] = 0;
                // Settings already agree: the server hash is recorded as synced and only the photo
                // is reconciled, and the slot counts as changed only if syncPhoto acted.
                if (decision.action == ProfileSyncDecision.DecisionAction.SETTLE_PHOTO) {
                    prefs.edit().putString("bundle_hash_slot_" + slot, serverHash)
                            .putLong("last_push_at_slot_" + slot, serverAt)
                            .putLong("in_sync_at_slot_" + slot, Math.max(1L, serverAt))
                            .remove("pending_delete_slot_" + slot).commit();
                    prunePendingEdits(slot, Long.MAX_VALUE);
                    saveBase(slot, bundle, serverHash);
                    boolean photoSynced = syncPhoto(slot, bundle.optString("photoSig", ""), localPhotoSig);
                    Log.i(TAG, "applyResult: slot " + slot
                            + " differs from the server only in its photo \u2014 settled"
                            + (photoSynced ? ", photo synced" : ""));
                    if (photoSynced) {
                        changed++;
                    }
                    continue;
                }
                JSONObject toApply;
                PendingEditMerger.Result merge;
                // Pending edits are merged only in normal rounds and not for adopted_no_baseline
                // or adopted_conflict_limit; those take the server bundle as it is.
                if (pushedThisRound && (!"adopted_no_baseline".equals(decision.reason)
                        && !"adopted_conflict_limit".equals(decision.reason))) {
                    Map<String, Long> pendingEdits = loadPendingEdits(slot);
                    if (!pendingEdits.isEmpty()) {
                        // Re-apply edits made here on top of the server's copy.
                        merge = PendingEditMerger.merge(bundle, local, loadBase(slot), pendingEdits, serverAt);
                        if (!merge.serverWonKeys.isEmpty()) {
                            dropPendingEdits(slot, merge.serverWonKeys);
                        }
                        toApply = merge.merged;
                        // A null merge result falls back to the plain server copy.
                        if (toApply == null) {
                            toApply = bundle;
                        }
                    } else {
                        toApply = bundle;
                        merge = null;
                    }
                } else {
                    toApply = bundle;
                    merge = null;
                }
                // Identity check: true only when the merger returned a different object, which
                // decides the log, the re-push and whether pending edits survive.
                boolean keptLocalEdits = toApply != bundle;
                ProfileBundle.ApplyResult applied = ProfileBundle.applyBundle(appContext, toApply);
                // A failed apply skips all bookkeeping for the slot, leaving its hash, stamps and
                // base as they were.
                if (!applied.success) {
                    continue;
                }
                Set<String> appliedSections = applied.appliedKeys;
                if (appliedSections != null && !appliedSections.isEmpty()) {
                    // Writer details for this slot come from the response, keyed by the slot
                    // number as text, and go into the diagnostic entry.
                    JSONObject writer = result.writers.optJSONObject(String.valueOf(slot));
                    String why = keptLocalEdits ? decision.reason + "_kept_local_edits" : decision.reason;
                    recordSyncDecision(slot, "adopted", serverAt, lastPushAt, appliedSections, writer, why);
                }
                // With kept local edits, the pending edits stay and a push is scheduled at least
                // 1000 ms later; otherwise every pending edit is dropped.
                if (keptLocalEdits) {
                    Log.i(TAG, "applyResult: slot " + slot + " " + decision.reason
                            + " \u2014 took the server's copy but kept " + merge.keptKeys.size()
                            + " setting(s) changed here: " + merge.keptKeys
                            + (merge.serverWonKeys.isEmpty() ? "" : "; server's later change won for "
                            + merge.serverWonKeys));
                    repushDelay = Math.max(repushDelay, 1000L);
                } else {
                    prunePendingEdits(slot, Long.MAX_VALUE);
                }
                // The base and stored hash are the server copy even after a merge, so merged local
                // content hashes differently and collectDirtyBundles sends it next round.
                saveBase(slot, bundle, serverHash);
                prefs.edit().putString("bundle_hash_slot_" + slot, serverHash)
                        .putLong("last_push_at_slot_" + slot, serverAt)
                        .putLong("in_sync_at_slot_" + slot, Math.max(1L, serverAt))
                        .remove("pending_delete_slot_" + slot).commit();
                boolean photoSynced = syncPhoto(slot, bundle.optString("photoSig", ""), localPhotoSig);
                // Counts toward changedSlots when any section was written or a photo action
                // started.
                if (!applied.appliedKeys.isEmpty() || photoSynced) {
                    changed++;
                }
                // Only the active slot's applied sections feed the scoped reload.
                if (slot == activeSlot) {
                    reloadSections.addAll(applied.appliedKeys);
                }
            }
            // Every slot id the server returned, tombstones included; pushed slots absent from it
            // are treated as accepted below.
            Set<Integer> serverSlots = new HashSet<>();
            for (JSONObject bundle : result.bundles) {
                int slot = bundle.optInt("slotId", -1);
                if (slot >= 0) {
                    serverSlots.add(slot);
                }
            }
            changedSlots = changed;
            // Pushed slots the server did not send back were accepted as-is.
            for (Map.Entry<Integer, Long> entry : pushedStamps.entrySet()) {
                Integer key = entry.getKey();
                int slot = key;
                long stamp = entry.getValue();
                // A zero stamp means the sent bundle had no updatedAt, so nothing is acknowledged
                // for it.
                if (!serverSlots.contains(key) && stamp > 0L) {
                    if (pushedTombstones.contains(key)) {
                        prefs.edit().remove("bundle_hash_slot_" + slot)
                                .remove("photo_sig_slot_" + slot)
                                .remove("pending_delete_slot_" + slot)
                                .remove("in_sync_at_slot_" + slot)
                                .putLong("last_push_at_slot_" + slot, stamp).commit();
                        Log.d(TAG, "applyResult: slot " + slot + " tombstone upload acked by server");
                    } else {
                        String hash = pushedHashes.get(key);
                        SharedPreferences.Editor editor = prefs.edit()
                                .putLong("last_push_at_slot_" + slot, stamp)
                                .putLong("in_sync_at_slot_" + slot, stamp);
                        if (hash != null && !hash.isEmpty()) {
                            editor.putString("bundle_hash_slot_" + slot, hash);
                        }
                        editor.commit();
                        if (slot < slotRetryCounts.length) {
                            slotRetryCounts[slot] = 0;
                        }
                        prunePendingEdits(slot, roundStartedAt);
                        JSONObject pushed;
                        if (pushedBundles != null) {
                            pushed = pushedBundles.get(key);
                        } else {
                            pushed = null;
                        }
                        if (pushed != null && hash != null) {
                            saveBase(slot, pushed, hash);
                        }
                    }
                }
            }
            // A wiped active slot takes precedence, with a full reload instead of a scoped
            // notification.
            activeReloaded = activeWiped || !reloadSections.isEmpty();
            if (activeWiped) {
                profileStore.reloadActiveSlot();
            } else if (!reloadSections.isEmpty()) {
                Log.d(TAG, "applyResult: scoped reload for sections=" + reloadSections);
                profileStore.notifySectionsChanged(reloadSections);
            }
            if (repushDelay > 0L) {
                // Runs from the worker; schedulePush only logs and returns in manual-only mode.
                schedulePush("edit-preserved-during-sync", repushDelay);
            }
        } finally {
            applyingResult = false;
            // Queued behind any pref callbacks this round already caused, so they still see a
            // non-zero count when they run.
            mainHandler.post(pendingApplies::decrementAndGet);
        }
        // Worked case: the first round after setSyncListener finds the flag false and stays
        // silent. A later round that changes two slots and reloads the active one posts
        // onApplied(2).
        boolean appliedBefore = listenerNotified;
        listenerNotified = true;
        if (changedSlots > 0 && activeReloaded && appliedBefore) {
            SyncListener listener = syncListener;
            if (listener != null) {
                mainHandler.post(() -> {
                    try {
                        listener.onApplied(changedSlots);
                    } catch (Throwable t) {
                        Log.w(TAG, "SyncListener threw: " + t.getMessage());
                    }
                });
            }
        }
    }

    /** Apply a fetched snapshot as the device's state, then re-apply the
     *  active slot on the main thread and run {@code done}. */
    private void applySnapshot(ProfileSyncApi.SyncResult result, String label, @Nullable Runnable done) {
        // Everything runs on the worker, so it is ordered after any round already queued there.
        syncExecutor.execute(() -> {
            SharedPreferences.Editor editor = prefs.edit();
            for (JSONObject bundle : result.bundles) {
                int slot = bundle.optInt("slotId", -1);
                if (slot < 0) {
                    continue;
                }
                // Removing stored hashes rules out echo matches. For live slots the acked photo
                // signature is set to the local one, so syncPhoto will not upload the local photo:
                // it downloads the server's, or deletes the local one when the server has none.
                editor.remove("bundle_hash_slot_" + slot);
                if (!bundle.optBoolean("deleted", false)) {
                    editor.putString("photo_sig_slot_" + slot, computePhotoSig(slot));
                }
            }
            editor.commit();
            // A null snapshot and empty maps mean no slot counts as pushed; the Long.MAX_VALUE
            // round start is never read because there is nothing to acknowledge.
            applyResult(result, new HashMap<>(), new HashMap<>(), new HashSet<>(), null,
                    Long.MAX_VALUE, new HashMap<>());
            int activeSlot = profileStore.getActiveSlot();
            JSONObject activeBundle = null;
            // The active slot's live bundle, if any, is re-applied on the main thread after the
            // worker pass.
            for (JSONObject bundle : result.bundles) {
                if (bundle.optInt("slotId", -1) == activeSlot && !bundle.optBoolean("deleted", false)) {
                    activeBundle = bundle;
                    break;
                }
            }
            JSONObject activeServerBundle = activeBundle;
            mainHandler.post(() -> {
                if (activeServerBundle != null) {
                    // The guard marks the main thread as the applying thread, so onProfileEdited
                    // ignores saves made during this re-apply.
                    applyingResult = true; applyingThread = Thread.currentThread();
                    try {
                        ProfileBundle.ApplyResult applied =
                                ProfileBundle.applyBundle(appContext, activeServerBundle);
                        if (applied.success && !applied.appliedKeys.isEmpty()) {
                            Log.i(TAG, label + ": re-asserted " + applied.appliedKeys
                                    + " on the active slot (live-writer race repaired)");
                        }
                        Set<String> sections = new LinkedHashSet<>();
                        // TripData is always named in the notification, although it is excluded
                        // from observation and comparison.
                        sections.add("TripData");
                        if (applied.success) {
                            sections.addAll(applied.appliedKeys);
                        }
                        profileStore.notifySectionsChanged(sections);
                    } catch (Throwable t) {
                        Log.w(TAG, label + " active-slot re-assert failed: " + t.getMessage());
                    } finally {
                        applyingResult = false;
                    }
                }
                // done runs even when the active slot had no live bundle or the re-apply threw.
                if (done != null) {
                    done.run();
                }
            });
        });
    }

    /** Build the dirty bundles (and tombstones) to send in the next round. */
    private List<JSONObject> collectDirtyBundles() {
        List<JSONObject> dirty = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            Profile profile = profileStore.getProfile(slot);
            long pendingDeleteAt = prefs.getLong("pending_delete_slot_" + slot, 0L);
            // A pending delete is sent as a tombstone only once the profile is unconfigured. While
            // it is still configured, the slot is sent neither as a tombstone nor as a bundle.
            if (pendingDeleteAt > 0L) {
                if (!profile.isConfigured()) {
                    dirty.add(ProfileBundle.tombstoneEnvelope(slot, pendingDeleteAt));
                }
            } else if (profile.isConfigured()) {
                String photoSig = computePhotoSig(slot);
                // The photo upload starts here, independent of whether the bundle turns out dirty.
                maybeUploadPhoto(slot, photoSig);
                long lastPushAt = prefs.getLong("last_push_at_slot_" + slot, 0L);
                // The bundle is first stamped with the last acknowledged server time, or now when
                // there is none, and is restamped below only if it is dirty.
                JSONObject bundle = ProfileBundle.collect(appContext, slot,
                        lastPushAt > 0L ? lastPushAt : now, photoSig);
                String hash = ProfileBundle.computeHash(bundle);
                String storedHash = prefs.getString("bundle_hash_slot_" + slot, "");
                if (!hash.equals(storedHash) && !storedHash.isEmpty()
                        && ProfileBundle.computeRawHash(bundle).equals(storedHash)) {
                    // Stored hash was made the old way; same content.
                    prefs.edit().putString("bundle_hash_slot_" + slot, hash).commit();
                    storedHash = hash;
                }
                // A dirty bundle gets now as updatedAt and the last acknowledged stamp as
                // lastKnownServerAt, e.g. last push 5000 at time 9000 sends updatedAt 9000 and
                // lastKnownServerAt 5000.
                if (!hash.equals(storedHash)) {
                    try {
                        bundle.put("updatedAt", now);
                        bundle.put("lastKnownServerAt", lastPushAt);
                    } catch (JSONException ignored) {
                    }
                    dirty.add(bundle);
                }
            }
        }
        return dirty;
    }

    /** Compare every slot with the account's copy by stamps and hashes. */
    private SyncPlan buildSyncPlan(ProfileSyncApi.SyncResult result) {
        Map<Integer, JSONObject> hubBySlot = new HashMap<>();
        for (JSONObject bundle : result.bundles) {
            int slot = bundle.optInt("slotId", -1);
            if (slot >= 0) {
                hubBySlot.put(slot, bundle);
            }
        }
        List<SlotStatus> slots = new ArrayList<>();
        long now = System.currentTimeMillis();
        long latestLocalStamp = 0L;
        long latestHubStamp = 0L;
        int localCount = 0;
        int hubCount = 0;
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            Profile profile = profileStore.getProfile(slot);
            // A slot waiting for a tombstone upload counts as absent here.
            boolean pendingDelete = prefs.getLong("pending_delete_slot_" + slot, 0L) > 0L;
            boolean localExists = profile.isConfigured() && !pendingDelete;
            JSONObject hub = hubBySlot.get(slot);
            boolean hubDeleted = hub != null && hub.optBoolean("deleted", false);
            boolean hubExists = hub != null && !hubDeleted;
            long hubStamp = hub != null ? hub.optLong("updatedAt", 0L) : 0L;
            if (localExists || hubExists) {
                long lastPushAt = prefs.getLong("last_push_at_slot_" + slot, 0L);
                long localChangedAt = prefs.getLong("local_changed_at_slot_" + slot, 0L);
                long localStamp = Math.max(localChangedAt, lastPushAt);
                boolean localChanged;
                boolean sameContent;
                if (localExists) {
                    String photoSig = computePhotoSig(slot);
                    JSONObject local = ProfileBundle.collect(appContext, slot,
                            lastPushAt > 0L ? lastPushAt : now, photoSig);
                    // Local counts as changed unless its last change is no later than the last
                    // push and its current hash equals the stored one, e.g. a change at 8000 after
                    // a push at 7000 counts even with equal hashes.
                    localChanged = !(localChangedAt <= lastPushAt && ProfileBundle.computeHash(local)
                            .equals(prefs.getString("bundle_hash_slot_" + slot, "")));
                    // Both sides drop the excluded pref files before hashing, so differences only
                    // there still read as in sync.
                    sameContent = hubExists && hashWithoutExcluded(local).equals(hashWithoutExcluded(hub));
                } else {
                    sameContent = false;
                    localChanged = false;
                }
                // HUB counts as changed when its stamp is past this device's last acknowledged
                // push.
                boolean hubChanged = hubExists && hubStamp > lastPushAt;
                // Order of tests: missing locally, tombstoned, missing on HUB, same content, then
                // the change flags, e.g. a local change plus a HUB stamp past the last push gives
                // BOTH_CHANGED.
                SyncState state = !localExists ? SyncState.HUB_ONLY
                        : hubDeleted ? SyncState.HUB_DELETED
                        : !hubExists ? SyncState.DEVICE_ONLY
                        : sameContent ? SyncState.IN_SYNC
                        : localChanged && hubChanged ? SyncState.BOTH_CHANGED
                        : localChanged ? SyncState.DEVICE_NEWER
                        : hubChanged ? SyncState.HUB_NEWER
                        : hubStamp > localStamp ? SyncState.HUB_NEWER : SyncState.DEVICE_NEWER;
                // hub is non-null here, because a slot missing locally only gets this far when
                // hubExists is true.
                String displayName = localExists ? profile.getName() : hub.optString("displayName", "");
                slots.add(new SlotStatus(slot, displayName, localExists, hubExists, hubDeleted,
                        localStamp, hubStamp, state));
                if (localExists) {
                    localCount++;
                    latestLocalStamp = Math.max(latestLocalStamp, localStamp);
                }
                if (hubExists) {
                    hubCount++;
                    latestHubStamp = Math.max(latestHubStamp, hubStamp);
                }
            }
        }
        return new SyncPlan(slots, latestLocalStamp, latestHubStamp, localCount, hubCount,
                prefs.getLong("last_manual_sync_at", 0L));
    }

    /** Bundle hash with the excluded pref files left out. */
    private static String hashWithoutExcluded(JSONObject bundle) {
        try {
            // Works on a parsed copy so the caller's bundle keeps its keys; a parse failure falls
            // back to hashing the bundle unchanged.
            JSONObject copy = new JSONObject(bundle.toString());
            JSONObject bundlePrefs = copy.optJSONObject("prefs");
            if (bundlePrefs != null) {
                for (String fileName : EXCLUDED_PREF_FILES) {
                    bundlePrefs.remove(fileName);
                }
            }
            return ProfileBundle.computeHash(copy);
        } catch (JSONException e) {
            return ProfileBundle.computeHash(bundle);
        }
    }

    /** Mark every existing local slot as needing a push, adopting newer server stamps. */
    private void forceDirtySlots(ProfileSyncApi.SyncResult result, String label) {
        Map<Integer, Long> hubStamps = new HashMap<>();
        for (JSONObject bundle : result.bundles) {
            int slot = bundle.optInt("slotId", -1);
            if (slot >= 0) {
                hubStamps.put(slot, bundle.optLong("updatedAt", 0L));
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        int count = 0;
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            // Only configured slots without a pending delete are forced; other slots keep their
            // bookkeeping.
            if (profileStore.getProfile(slot).isConfigured()
                    && prefs.getLong("pending_delete_slot_" + slot, 0L) <= 0L) {
                Long hubStamp = hubStamps.get(slot);
                long lastPushAt = prefs.getLong("last_push_at_slot_" + slot, 0L);
                // Adopts a newer HUB stamp, e.g. last push 4000 and HUB 6000 becomes 6000, so the
                // push names the HUB's stamp as lastKnownServerAt.
                if (hubStamp != null && hubStamp > lastPushAt) {
                    editor.putLong("last_push_at_slot_" + slot, hubStamp);
                    lastPushAt = hubStamp;
                }
                // A non-zero in_sync_at marks each slot as having been in sync once; removing the
                // hash makes collectDirtyBundles send it.
                editor.putLong("in_sync_at_slot_" + slot, Math.max(1L, lastPushAt));
                editor.remove("bundle_hash_slot_" + slot);
                count++;
            }
        }
        editor.commit();
        Log.i(TAG, label + ": " + count + " slot(s) forced dirty");
    }

    // ---------------------------------------------------------------
    // Migration / first-login hold
    // ---------------------------------------------------------------

    /** True while the first login with this device's own profiles has not been settled. */
    private boolean isFirstLoginHold() {
        // Once settled, this never holds again on this install.
        if (prefs.getBoolean("first_login_choice_settled", false)) {
            return false;
        }
        boolean anyInSync = false;
        boolean hasLocalData = false;
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            if (prefs.getLong("in_sync_at_slot_" + slot, 0L) > 0L) {
                anyInSync = true;
            }
            // && binds before ||, so slot 0 counts as local data only through its change stamp,
            // while any other slot also counts when configured.
            if (prefs.getLong("local_changed_at_slot_" + slot, 0L) > 0L
                    || slot > 0 && profileStore.getProfile(slot).isConfigured()) {
                hasLocalData = true;
            }
        }
        return ProfileSyncDecision.shouldHoldFirstLogin(false, prefs.getLong(KEY_LAST_SEEN_VERSION, 0L),
                anyInSync, hasLocalData);
    }

    private void holdForMigrationProbe(String reason, boolean migrationPending) {
        Log.i(TAG, "syncNow(" + reason + ") held \u2014 "
                + (migrationPending ? "classic migration pending" : "first login with this device's own profiles")
                + "; probing HUB for existing profile bundles");
        // Base 0 and an empty list, so no bundle is uploaded while sync is held.
        hubClient.syncBundles(0L, new ArrayList<>(), new ProfileSyncApi.SyncCallback() {
            @Override
            public void onSuccess(ProfileSyncApi.SyncResult result) {
                List<JSONObject> liveBundles = new ArrayList<>();
                for (JSONObject bundle : result.bundles) {
                    // Tombstones and entries without a slot id don't count as a conflict.
                    if (bundle.optBoolean("deleted", false) || bundle.optInt("slotId", -1) < 0) {
                        continue;
                    }
                    liveBundles.add(bundle);
                }
                if (liveBundles.isEmpty()) {
                    Log.i(TAG, "Migration probe: account has no live profile bundles \u2014 resuming normal sync (migrated data becomes the first upload)");
                    // With both holds cleared, the repeated syncNow runs as a normal round under a
                    // reason ending in "-post-probe".
                    settleFirstLoginChoice();
                    migrationSnapshot = null;
                    syncNow(reason + "-post-probe");
                    return;
                }
                Log.i(TAG, "Migration probe: account already holds " + liveBundles.size()
                        + " live profile bundle(s) \u2014 holding sync and asking the rider");
                // Kept even when no listener is wired; nothing is settled then, so the next
                // trigger probes again and replaces it.
                migrationSnapshot = result;
                MigrationConflictListener listener = migrationListener;
                if (listener != null) {
                    mainHandler.post(() -> {
                        try {
                            listener.onMigrationConflict(liveBundles, migrationPending);
                        } catch (Throwable t) {
                            Log.w(TAG, "MigrationConflictListener threw: " + t.getMessage());
                        }
                    });
                    return;
                }
                Log.w(TAG, "Migration conflict found but no listener wired \u2014 will re-offer on the next sync trigger");
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "Migration probe failed (" + error + ") \u2014 sync stays held; next trigger re-probes");
            }
        });
    }

    private void settleFirstLoginChoice() {
        MigrationChecker.clearProfileConflictPending(appContext);
        // apply() writes in the background but updates the in-memory preferences at once, so an
        // immediate isFirstLoginHold already reads true.
        prefs.edit().putBoolean("first_login_choice_settled", true).apply();
    }

    public void resolveMigrationKeepDevice() {
        ProfileSyncApi.SyncResult snapshot = migrationSnapshot;
        Log.i(TAG, "Migration conflict resolved: KEEP DEVICE \u2014 migrated data will replace the HUB account's bundles");
        migrationSnapshot = null;
        // Forcing runs on the worker; settling and the round follow on the main thread, so syncNow
        // collects the forced slots. Without a snapshot, nothing is forced and the round sends
        // only what is already dirty.
        syncExecutor.execute(() -> {
            if (snapshot != null) {
                forceDirtySlots(snapshot, "Migration keep-device");
            }
            mainHandler.post(() -> {
                settleFirstLoginChoice();
                syncNow("migration-conflict-keep-device");
            });
        });
    }

    public void resolveMigrationUseHub() {
        ProfileSyncApi.SyncResult snapshot = migrationSnapshot;
        Log.i(TAG, "Migration conflict resolved: USE HUB \u2014 server bundles replace this device's migrated profile data");
        migrationSnapshot = null;
        if (snapshot == null) {
            Log.w(TAG, "USE HUB chosen but probe snapshot missing \u2014 falling back to a normal sync round");
            settleFirstLoginChoice();
            syncNow("migration-conflict-use-hub-fallback");
            return;
        }
        // Settling waits until the snapshot is applied and the active slot re-applied, so the
        // follow-up round cannot be held again.
        applySnapshot(snapshot, "USE HUB", () -> {
            settleFirstLoginChoice();
            syncNow("migration-conflict-use-hub");
        });
    }

    // ---------------------------------------------------------------
    // Photos
    // ---------------------------------------------------------------

    private String computePhotoSig(int slot) {
        Profile profile = profileStore.getProfile(slot);
        // No photo path gives an empty signature, the same value used when computing fails; an
        // empty signature is never uploaded.
        if (profile.getPhotoPath() == null) {
            return "";
        }
        File file = new File(profile.getPhotoPath());
        try {
            return PhotoSigCache.shared().sigOf(file);
        } catch (Exception e) {
            Log.w(TAG, "computePhotoSig(" + slot + ") failed: " + e.getMessage());
            return "";
        }
    }

    private void prefetchPhotoSig(int slot) {
        try {
            // A rejected task is ignored; the signature is computed on demand later.
            syncExecutor.execute(() -> computePhotoSig(slot));
        } catch (RejectedExecutionException ignored) {
        }
    }

    /** Warm the photo signature of every slot on the worker thread. */
    private void prefetchAllSlots() {
        try {
            syncExecutor.execute(() -> {
                for (int slot = 0; slot < SLOT_COUNT; slot++) {
                    computePhotoSig(slot);
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /** Upload the slot's photo when its signature differs from the last acked one. */
    private void maybeUploadPhoto(int slot, String photoSig) {
        // Uploads only a non-empty signature that differs from the last acked one, and only when
        // the photo file exists and is not empty.
        if (photoSig != null && !photoSig.isEmpty()
                && !photoSig.equals(prefs.getString("photo_sig_slot_" + slot, ""))) {
            File file = profileStore.photoFile(slot);
            if (file != null && file.exists() && file.length() != 0L) {
                hubClient.uploadPhoto(slot, file, new ProfileSyncApi.PhotoUploadCallback() {
                    @Override
                    public void onUploaded(String ackedSig) {
                        // Prefers the signature the server acknowledged, falling back to the one
                        // computed here; it is stored on the worker.
                        String sig = ackedSig == null || ackedSig.isEmpty() ? photoSig : ackedSig;
                        syncExecutor.execute(() -> {
                            prefs.edit().putString("photo_sig_slot_" + slot, sig).commit();
                            Log.d(TAG, "maybeUploadPhoto(" + slot + ") ok \u2014 sig acked");
                        });
                    }

                    @Override
                    public void onError(String reason) {
                        // photo_sig is left unchanged, so the next collectDirtyBundles sees the
                        // mismatch and uploads again.
                        Log.w(TAG, "maybeUploadPhoto(" + slot + ") failed: " + reason + " \u2014 will retry next sync");
                    }
                });
            }
        }
    }

    /**
     * Reconcile the slot's photo with the server's signature. Returns false
     * when both already match.
     */
    private boolean syncPhoto(int slot, String serverSig, String localSig) {
        if (serverSig.equals(localSig)) {
            return false;
        }
        String ackedSig = prefs.getString("photo_sig_slot_" + slot, "");
        // The local photo wins when it changed since the last ack, e.g. local sigA, acked sigB and
        // server sigC uploads sigA.
        if (!localSig.isEmpty() && !localSig.equals(ackedSig)) {
            // The local photo changed since the last upload.
            maybeUploadPhoto(slot, localSig);
        } else if (serverSig.isEmpty()) {
            File file = profileStore.photoFile(slot);
            if (file.exists()) {
                file.delete();
            }
            prefs.edit().putString("photo_sig_slot_" + slot, "").commit();
        } else {
            // Otherwise the server photo is fetched; it is written later on the worker.
            downloadPhoto(slot, serverSig);
        }
        // True means some reconciliation was started, not that it finished.
        return true;
    }

    private void downloadPhoto(int slot, String serverSig) {
        hubClient.downloadPhoto(slot, new ProfileSyncApi.PhotoDownloadCallback() {
            @Override
            public void onError(String reason) {
                Log.w(TAG, "pullPhoto(" + slot + ") failed: " + reason);
            }

            @Override
            public void onDownloaded(byte[] bytes) {
                // Handed to the worker, so the file write is ordered with applyResult and other
                // bookkeeping.
                syncExecutor.execute(() -> applyDownloadedPhoto(slot, serverSig, bytes));
            }
        });
    }

    private void applyDownloadedPhoto(int slot, String serverSig, byte[] bytes) {
        // An empty download is treated like a server with no photo, unless the local photo changed
        // since its ack; then it is uploaded instead.
        if (bytes.length == 0) {
            String localSig = computePhotoSig(slot);
            String ackedSig = prefs.getString("photo_sig_slot_" + slot, "");
            if (!localSig.isEmpty() && !localSig.equals(ackedSig)) {
                maybeUploadPhoto(slot, localSig);
                return;
            }
            File file = profileStore.photoFile(slot);
            if (file.exists()) {
                file.delete();
            }
            prefs.edit().putString("photo_sig_slot_" + slot, "").commit();
            return;
        }
        File file = profileStore.photoFile(slot);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            Log.w(TAG, "pullPhoto(" + slot + ") write failed: " + e.getMessage());
            return;
        } finally {
            // The cache entry is dropped even when the write fails, so the next signature is
            // computed from whatever the file now holds.
            PhotoSigCache.shared().invalidate(file.getAbsolutePath());
        }
        // The profile is saved again under the apply guard so onProfileEdited skips it; only name,
        // vehicle and photo path are carried into the new Profile.
        applyingResult = true; applyingThread = Thread.currentThread();
        try {
            Profile current = profileStore.getProfile(slot);
            Profile updated = new Profile(slot);
            updated.setName(current.getName());
            updated.setVehicle(current.getVehicle());
            updated.setPhotoPath(file.getAbsolutePath());
            profileStore.saveProfile(updated);
        } finally {
            applyingResult = false;
        }
        // Reached only after a successful write and save; the server signature becomes the acked
        // one, so the next syncPhoto sees local and server match.
        prefs.edit().putString("photo_sig_slot_" + slot, serverSig).commit();
    }

    // ---------------------------------------------------------------
    // Merge base (last bundle both sides agreed on)
    // ---------------------------------------------------------------

    private File baseFile(int slot) {
        // One JSON file per slot, in a profile_sync_base folder under the app's files directory.
        return new File(new File(appContext.getFilesDir(), "profile_sync_base"), "slot_" + slot + ".json");
    }

    /** Atomically write the slot's merge base unless it already holds {@code hash}. */
    private void saveBase(int slot, JSONObject bundle, String hash) {
        if (slot >= 0 && slot < baseHashes.length && bundle != null) {
            // The cached hash is filled from disk once per slot; a missing or unreadable base
            // caches as empty.
            if (baseHashes[slot] == null) {
                JSONObject existing = loadBase(slot);
                baseHashes[slot] = existing != null ? ProfileBundle.computeHash(existing) : "";
            }
            // A null hash always writes; the hash is then computed from the bundle after the
            // rename.
            if (hash == null || !hash.equals(baseHashes[slot])) {
                File file = baseFile(slot);
                // Written to a .tmp file, flushed to disk, then renamed over the target, so a
                // crash leaves either the old base or the new one in place.
                File tmp = new File(file.getPath() + ".tmp");
                try {
                    File parent = file.getParentFile();
                    if (parent == null || parent.isDirectory() || parent.mkdirs()) {
                        try (FileOutputStream out = new FileOutputStream(tmp)) {
                            out.write(bundle.toString().getBytes(StandardCharsets.UTF_8));
                            out.getFD().sync();
                        }
                        // A failed rename deletes the temp file and keeps the old cached hash, so
                        // the next save tries again.
                        if (!tmp.renameTo(file)) {
                            tmp.delete();
                            return;
                        }
                        baseHashes[slot] = hash == null ? ProfileBundle.computeHash(bundle) : hash;
                    }
                } catch (Exception e) {
                    tmp.delete();
                    Log.w(TAG, "saveBase(" + slot + ") failed: " + e.getMessage());
                }
            }
        }
    }

    @Nullable
    private JSONObject loadBase(int slot) {
        File file = baseFile(slot);
        if (!file.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // Reads the whole file, stopping early at end of stream; any read or parse failure
            // returns null, which callers treat as no base.
            int length = (int) file.length();
            byte[] data = new byte[length];
            int total;
            int read;
            for (total = 0; total < length; total += read) {
                read = in.read(data, total, length - total);
                if (read < 0) {
                    break;
                }
            }
            return new JSONObject(new String(data, 0, total, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private void clearSlotBaseline(int slot) {
        // Pending edits are all dropped, and the cached hash becomes empty rather than null, so
        // the next saveBase does not read the deleted file.
        prunePendingEdits(slot, Long.MAX_VALUE);
        if (slot >= 0 && slot < baseHashes.length) {
            baseFile(slot).delete();
            baseHashes[slot] = "";
        }
    }

    // ---------------------------------------------------------------
    // Pending edits (per-setting edit stamps, per slot)
    // ---------------------------------------------------------------

    private JSONObject loadPendingEditsJson(int slot) {
        try {
            // A missing key or corrupt JSON yields an empty object.
            return new JSONObject(prefs.getString("pending_edits_slot_" + slot, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private Map<String, Long> loadPendingEdits(int slot) {
        Map<String, Long> edits = new LinkedHashMap<>();
        // Maps each edit key built by PendingEditMerger.editKey to the time that setting was last
        // edited; empty when nothing is recorded.
        if (prefs.contains("pending_edits_slot_" + slot)) {
            JSONObject json = loadPendingEditsJson(slot);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                edits.put(key, json.optLong(key, 0L));
            }
        }
        return edits;
    }

    /** Drop pending edits stamped at or before {@code upTo}; MAX_VALUE drops all. */
    private void prunePendingEdits(int slot, long upTo) {
        if (!prefs.contains("pending_edits_slot_" + slot)) {
            return;
        }
        // Long.MAX_VALUE removes the whole entry without parsing it.
        if (upTo == Long.MAX_VALUE) {
            prefs.edit().remove("pending_edits_slot_" + slot).commit();
            return;
        }
        JSONObject edits = loadPendingEditsJson(slot);
        List<String> covered = new ArrayList<>();
        Iterator<String> keys = edits.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Inclusive bound, e.g. upTo 9000 drops an edit stamped 9000 and keeps one stamped
            // 9001.
            if (edits.optLong(key, 0L) <= upTo) {
                covered.add(key);
            }
        }
        for (String key : covered) {
            edits.remove(key);
        }
        // An emptied map removes the key, so contains() is false for slots with nothing pending.
        if (edits.length() == 0) {
            prefs.edit().remove("pending_edits_slot_" + slot).commit();
            return;
        }
        prefs.edit().putString("pending_edits_slot_" + slot, edits.toString()).commit();
    }

    private void dropPendingEdits(int slot, Collection<String> keys) {
        // Removes the given keys; keys not present are ignored, and an emptied map removes the
        // pref entry.
        JSONObject edits = loadPendingEditsJson(slot);
        for (String key : keys) {
            edits.remove(key);
        }
        if (edits.length() == 0) {
            prefs.edit().remove("pending_edits_slot_" + slot).commit();
            return;
        }
        prefs.edit().putString("pending_edits_slot_" + slot, edits.toString()).commit();
    }

    /** Stamp an edited setting; keeps at most 200 entries, evicting the oldest. */
    private void recordPendingEdit(int slot, String fileName, String key) {
        if (slot >= 0 && slot < SLOT_COUNT && !key.isEmpty()) {
            // The time is taken on the calling thread before queuing, so a slow worker cannot push
            // the stamp past a round's start and keep it from being pruned.
            long now = System.currentTimeMillis();
            syncExecutor.execute(() -> {
                try {
                    JSONObject edits = loadPendingEditsJson(slot);
                    edits.put(PendingEditMerger.editKey(fileName, key), now);
                    // Above 200 entries, a linear scan removes the lowest-stamped key each pass,
                    // e.g. adding a 201st entry drops the oldest one.
                    while (edits.length() > 200) {
                        Iterator<String> keys = edits.keys();
                        String oldestKey = null;
                        long oldestAt = Long.MAX_VALUE;
                        while (keys.hasNext()) {
                            String candidate = keys.next();
                            long at = edits.optLong(candidate, 0L);
                            if (at < oldestAt) {
                                oldestKey = candidate;
                                oldestAt = at;
                            }
                        }
                        if (oldestKey == null) {
                            break;
                        }
                        edits.remove(oldestKey);
                    }
                    prefs.edit().putString("pending_edits_slot_" + slot, edits.toString()).commit();
                } catch (Throwable t) {
                    Log.w(TAG, "recordPendingEdit failed: " + t.getMessage());
                }
            });
        }
    }

    // ---------------------------------------------------------------
    // Upload attempts (last 4 "updatedAt:settingsHash" per slot)
    // ---------------------------------------------------------------

    private void recordUploadAttempt(int slot, long updatedAt, String settingsHash) {
        if (updatedAt > 0L && settingsHash != null && !settingsHash.isEmpty()) {
            String attempt = updatedAt + ":" + settingsHash;
            String stored = prefs.getString("upload_attempts_slot_" + slot, "");
            List<String> attempts = new ArrayList<>();
            if (!stored.isEmpty()) {
                attempts.addAll(Arrays.asList(stored.split(",")));
            }
            // Removing first moves a repeated attempt to the end instead of duplicating it; the
            // oldest entries beyond four are then dropped from the front.
            attempts.remove(attempt);
            attempts.add(attempt);
            while (attempts.size() > 4) {
                attempts.remove(0);
            }
            // apply() updates the in-memory value at once, so wasUploadAttempted sees it in the
            // same round.
            prefs.edit().putString("upload_attempts_slot_" + slot, TextUtils.join(",", attempts)).apply();
        }
    }

    private boolean wasUploadAttempted(int slot, long updatedAt, String settingsHash) {
        return containsUploadAttempt(prefs.getString("upload_attempts_slot_" + slot, ""), updatedAt, settingsHash);
    }

    private static boolean containsUploadAttempt(String attempts, long updatedAt, String settingsHash) {
        // Exact match on "stamp:hash"; an empty list, an empty hash or a non-positive stamp never
        // matches.
        if (attempts != null && !attempts.isEmpty() && updatedAt > 0L
                && settingsHash != null && !settingsHash.isEmpty()) {
            String attempt = updatedAt + ":" + settingsHash;
            for (String entry : attempts.split(",")) {
                if (attempt.equals(entry)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isNewer(long storedStamp, long serverStamp) {
        // Strictly greater, so equal stamps are not newer.
        return serverStamp > storedStamp;
    }

    // ---------------------------------------------------------------
    // Sync decision history (diagnostics)
    // ---------------------------------------------------------------

    private void recordSyncDecision(int slot, String decision, long serverAt, long lastKnownServerAt,
                                    @Nullable Set<String> sections) {
        recordSyncDecision(slot, decision, serverAt, lastKnownServerAt, sections, null);
    }

    private void recordSyncDecision(int slot, String decision, long serverAt, long lastKnownServerAt,
                                    @Nullable Set<String> sections, @Nullable JSONObject writer) {
        recordSyncDecision(slot, decision, serverAt, lastKnownServerAt, sections, writer, null);
    }

    /** Keep the 12 most recent decisions in {@code sync_decisions}. */
    private void recordSyncDecision(int slot, String decision, long serverAt, long lastKnownServerAt,
                                    @Nullable Set<String> sections, @Nullable JSONObject writer,
                                    @Nullable String why) {
        try {
            long now = System.currentTimeMillis();
            JSONObject entry = new JSONObject();
            // why is stored only when it differs from decision.
            if (why != null && !why.equals(decision)) {
                entry.put("why", why);
            }
            if (writer != null) {
                String deviceId = CrashReporter.getDeviceId();
                entry.put("writer_client", writer.optString("client", ""));
                entry.put("writer_model", writer.optString("model", ""));
                entry.put("writer_app", writer.optString("app", ""));
                entry.put("writer_device", writer.optString("device", ""));
                // writer_is_this_device needs a non-empty local device id equal to the writer's;
                // writer_is_this_app also needs the writer's client string to match the fixed
                // value.
                entry.put("writer_is_this_device",
                        !deviceId.isEmpty() && deviceId.equals(writer.optString("device", "")));
                entry.put("writer_is_this_app",
                        !deviceId.isEmpty() && deviceId.equals(writer.optString("device", ""))
                        && "dmd2stable".equals(writer.optString("client", "")));
            }
            entry.put("at", now);
            entry.put("slot", slot);
            entry.put("active", slot == profileStore.getActiveSlot());
            entry.put("decision", decision);
            entry.put("trigger", lastTrigger);
            entry.put("server_at", serverAt);
            // Whole seconds since the server stamp, or -1 when that stamp is 0.
            entry.put("server_copy_age_s", serverAt > 0L ? (now - serverAt) / 1000L : -1L);
            entry.put("last_known_server_at", lastKnownServerAt);
            long localChangedAt = prefs.getLong("local_changed_at_slot_" + slot, 0L);
            entry.put("local_changed_at", localChangedAt);
            // Positive when the local edit is later, e.g. 65000 ms later gives 65; 0 when either
            // stamp is missing.
            entry.put("local_edit_newer_by_s",
                    localChangedAt > 0L && serverAt > 0L ? (localChangedAt - serverAt) / 1000L : 0L);
            if (sections != null && !sections.isEmpty()) {
                entry.put("sections", new JSONArray(new TreeSet<>(sections)));
            }
            // The new entry is put first and older ones are copied behind it until 12 fit, so the
            // oldest fall off the end.
            BackgroundPrefsWriter.runInBackground(() -> {
                JSONArray history;
                try {
                    history = new JSONArray(prefs.getString("sync_decisions", "[]"));
                } catch (Exception e) {
                    history = new JSONArray();
                }
                JSONArray updated = new JSONArray();
                updated.put(entry);
                for (int i = 0; i < history.length() && updated.length() < 12; i++) {
                    updated.put(history.opt(i));
                }
                prefs.edit().putString("sync_decisions", updated.toString()).commit();
            });
            if ("adopted".equals(decision)) {
                // Report adoptions at most once every 6 hours per slot.
                String reportedKey = "psync_reported_at_slot_" + slot;
                // The last report time defaults to 0, so a slot's first adoption is reported;
                // later ones wait until the interval has passed.
                if (now - prefs.getLong(reportedKey, 0L) > 21600000L) {
                    BackgroundPrefsWriter.commitInBackground(prefs.edit().putLong(reportedKey, now));
                    CrashReporter.reportSyncDecision(decision, entry);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "recordSyncDecision failed: " + t.getMessage());
        }
    }

    private void addDiagnostics(JSONObject state) throws JSONException {
        // Runs when CrashReporter gathers state; a corrupt decision history makes it throw
        // JSONException.
        state.put("profile_sync_manual_only", isManualOnly());
        state.put("profile_sync_recent", new JSONArray(prefs.getString("sync_decisions", "[]")));
    }

    // ---------------------------------------------------------------
    // Local edit observation
    // ---------------------------------------------------------------

    private void registerPrefListeners() {
        for (String fileName : ProfileBundle.allPrefFiles(appContext)) {
            // Excluded files and files already registered are skipped, so another call only picks
            // up pref files that are new.
            if (EXCLUDED_PREF_FILES.contains(fileName) || prefListeners.containsKey(fileName)) {
                continue;
            }
            SharedPreferences.OnSharedPreferenceChangeListener listener =
                    (changedPrefs, key) -> onPrefChanged(fileName, key);
            // SharedPreferences keeps its change listeners by weak reference, so this map is also
            // what keeps each listener reachable.
            prefListeners.put(fileName, listener);
            appContext.getSharedPreferences(fileName, android.content.Context.MODE_PRIVATE)
                    .registerOnSharedPreferenceChangeListener(listener);
        }
    }

    /** A null key means the file was cleared, which touches every slot. */
    private void onPrefChanged(String fileName, String key) {
        // Changes during an apply round, or before its queued decrement has run, are not counted
        // as edits.
        if (!applyingResult && pendingApplies.get() <= 0) {
            int slot = slotOfKey(key);
            // Only per-slot keys or a file clear count; ignored keys and any change more than 30
            // seconds after the rider's last touch are dropped.
            if ((key == null || slot >= 0) && !ProfileBundle.isSkippedPrefKey(fileName, key)
                    && ElapsedTimer.isWithin(30000L)) {
                if (key == null) {
                    for (int s = 0; s < SLOT_COUNT; s++) {
                        slotEditCounters.incrementAndGet(s);
                    }
                } else {
                    slotEditCounters.incrementAndGet(slot);
                    // The slot suffix is stripped to get the setting name, e.g. key "x:p2" records
                    // "x" for slot 2.
                    recordPendingEdit(slot, fileName, key.substring(0, key.lastIndexOf(":p")));
                }
                // -1 stamps every slot, matching a cleared file.
                stampLocalChange(key == null ? -1 : slot);
                // While stopped, the edit is still counted and stamped, but no push is scheduled.
                if (running) {
                    schedulePushNow("settings-" + fileName);
                }
            }
        }
    }

    /** Slot number from a per-slot key ending in ":p<slot>", or -1. */
    private static int slotOfKey(String key) {
        // Parses the digits after the last ":p". A non-digit, an empty suffix or a value of 6 or
        // more gives -1, e.g. "a:p3" gives 3, "a:p12" and "a:px" give -1.
        if (key == null) {
            return -1;
        }
        int index = key.lastIndexOf(":p");
        if (index >= 0) {
            index += 2;
            if (index < key.length()) {
                int slot = 0;
                for (; index < key.length(); index++) {
                    char ch = key.charAt(index);
                    if (ch < '0' || ch > '9') {
                        return -1;
                    }
                    slot = slot * 10 + (ch - '0');
                }
                if (slot < SLOT_COUNT) {
                    return slot;
                }
            }
        }
        return -1;
    }

    /** Stamp the slot (or every slot for a negative value) as locally changed now. */
    private void stampLocalChange(int slot) {
        // Time taken before queuing, so the stamp reflects the edit rather than when the worker
        // runs.
        long now = System.currentTimeMillis();
        syncExecutor.execute(() -> {
            SharedPreferences.Editor editor = prefs.edit();
            if (slot < 0) {
                for (int s = 0; s < SLOT_COUNT; s++) {
                    editor.putLong("local_changed_at_slot_" + s, now);
                }
            } else {
                editor.putLong("local_changed_at_slot_" + slot, now);
            }
            editor.commit();
        });
    }

    /**
     * Switching the active slot counts as no edit and triggers no sync.
     */
    @Override
    public void onActiveProfileChanged(int oldSlot, int newSlot) {
    }

    @Override
    public void onProfileEdited(int slot) {
        // Profile saves made by the thread running an apply are not counted as edits.
        if (applyingResult && applyingThread == Thread.currentThread()) {
            return;
        }
        if (running) {
            // A save that leaves the slot configured cancels its pending delete, so no tombstone
            // is sent for it.
            if (prefs.getLong("pending_delete_slot_" + slot, 0L) != 0L && profileStore.getProfile(slot).isConfigured()) {
                prefs.edit().remove("pending_delete_slot_" + slot).commit();
            }
            slotEditCounters.incrementAndGet(slot);
            stampLocalChange(slot);
            // Queues a photo signature computation for the edited slot ahead of the debounced
            // push.
            prefetchPhotoSig(slot);
            schedulePushNow("profile-edit-" + slot);
            return;
        }
        // While stopped, the edit counter and push are skipped; ProfileSyncDecision decides
        // whether to stamp, given whether the last touch was within 30 seconds.
        if (ProfileSyncDecision.shouldStampWhileStopped(false, ElapsedTimer.isWithin(30000L))) {
            stampLocalChange(slot);
        }
    }
}
