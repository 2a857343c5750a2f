package com.renvaren.dmdplayground.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.hub.HubSessionManager;
import com.renvaren.dmdplayground.hub.ProfileSyncApi;
import com.renvaren.dmdplayground.migration.ClassicDataMigrator;
import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.RiderInput;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLongArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Orchestrates the two-way rider-profile sync with the HUB.
 *
 * <ul>
 *   <li><b>Push triggers</b> — local profile edits (ProfileManager listener),
 *       debounced settings edits near a rider action, app resume and a 60 s
 *       poll while foregrounded (both only on a server version change), and
 *       once on start(). Each round sends one request with the last known
 *       server version and the dirty bundles.</li>
 *   <li><b>Apply</b> — server slot bundles are applied via
 *       {@link ProfileBundle#apply} on a single-threaded executor (never the
 *       main thread).</li>
 *   <li><b>Delete</b> — {@link #onLocalSlotDeleted} stores a pending-delete
 *       marker and the slot is pushed as a tombstone; an interrupted push
 *       retries from the persisted marker.</li>
 *   <li><b>Photos</b> — photo signatures come from the shared
 *       {@link PhotoSigCache}; photo bytes are uploaded/downloaded separately
 *       when the signatures differ.</li>
 * </ul>
 */
public final class ProfileSyncCoordinator implements ProfileManager.ProfileChangeListener {

    private static final String TAG = "ProfileSyncCoord";

    /** Apply round landed real server changes on the active slot (first apply excluded). */
    public interface SyncListener {
        void onServerChangesApplied(int slotsChanged);
    }

    /** Live fallback poll interval while foregrounded. */
    private static final long POLL_INTERVAL_MS = 60_000L;
    private static final long PUSH_DEBOUNCE_MS = 1_000L;

    // Persisted orchestration state.
    private static final String COORD_PREFS = "profile_sync";
    private static final String K_LAST_VERSION = "last_seen_version";
    private static final String K_BUNDLE_HASH_PREFIX = "bundle_hash_slot_"; // + slotId -> last synced content hash
    private static final String K_PHOTO_SIG_PREFIX = "photo_sig_slot_";      // + slotId -> acked photo sig
    private static final String K_PENDING_DELETE_PREFIX = "pending_delete_slot_"; // + slotId -> deletedAt ms
    /** Ring of recently-uploaded content hashes per slot ("updatedAt:hash" comma-separated): tells us which server echoes are OUR writes. */
    private static final String K_ATTEMPTS_PREFIX = "upload_attempts_slot_"; // + slotId
    private static final int ATTEMPTS_REMEMBERED = 4;
    /** The server updatedAt last acknowledged for this slot. */
    private static final String K_LAST_PUSH_AT_PREFIX = "last_push_at_slot_"; // + slotId
    /** Force-Sync-only mode: skip the startup round, the resume version probe and the 60 s live poll. */
    private static final String K_MANUAL_ONLY = "manual_only";
    /** Stamp of the last completed manual round (upload or download). */
    private static final String K_LAST_MANUAL_SYNC_AT = "last_manual_sync_at";
    private static final int SLOT_COUNT = 6;

    // Settings-edit push triggers fire only near a real rider action.
    private static final long RIDER_EDIT_WINDOW_MS = 30_000L;

    // Per-slot local change ledger and in-sync anchor (see SyncDecision).
    private static final long SEC_MS = 1000L;
    private static final String K_LOCAL_CHANGED_AT_PREFIX = "local_changed_at_slot_"; // stamped by markLocalChanged
    private static final String K_IN_SYNC_AT_PREFIX = "in_sync_at_slot_";             // anchor stamped when a slot is in sync with the server

    // Sync-decision history (newest first), included in crash-report
    // snapshots. Pure observation; nothing here feeds behavior.
    private static final String K_SYNC_DECISIONS = "sync_decisions";
    private static final int SYNC_DECISIONS_KEPT = 12;

    /** Device-local prefs that are NOT rider profile content — pref-change push triggers must ignore them. */
    private static final Set<String> PUSH_TRIGGER_EXCLUDED_FILES = new HashSet<>(Arrays.asList(
            "TripData", "FuelSimulator"));

    private static volatile ProfileSyncCoordinator instance;

    /** The instance if one was already created; never creates one. */
    @androidx.annotation.Nullable
    public static ProfileSyncCoordinator peekInstance() { return instance; }

    public static ProfileSyncCoordinator getInstance(Context ctx) {
        return getInstance(ctx, null);
    }

    public static ProfileSyncCoordinator getInstance(Context ctx, @Nullable HubSessionManager session) {
        // Double-checked locking on the volatile field. Only the first caller's context and
        // session are used; later arguments are ignored.
        ProfileSyncCoordinator local = instance;
        if (local == null) {
            synchronized (ProfileSyncCoordinator.class) {
                local = instance;
                if (local == null) {
                    instance = local = new ProfileSyncCoordinator(ctx.getApplicationContext(), session);
                }
            }
        }
        return local;
    }

    private final Context appContext;
    private final SharedPreferences coordPrefs;
    private final HubSessionManager session;
    private final ProfileSyncApi api;
    private final ProfileManager pm;
    private final Handler mainHandler;
    private final Map<String, SharedPreferences.OnSharedPreferenceChangeListener> settingsListeners = new HashMap<>();
    private boolean started = false;
    private Runnable pollTick;

    private ProfileSyncCoordinator(Context ctx, @Nullable HubSessionManager session) {
        this.appContext = ctx;
        this.coordPrefs = ctx.getSharedPreferences(COORD_PREFS, Context.MODE_PRIVATE);
        this.session = session != null ? session : new HubSessionManager(ctx);
        this.api = new ProfileSyncApi(ctx, this.session);
        this.pm = ProfileManager.getInstance(ctx);
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Decision history rides every crash-report snapshot.
        CrashReporter.registerSnapshotter(this::snapshotSyncHistory);
    }

    /** Surfaces classic-install migration conflicts to the GUI. */
    private volatile MigrationConflictListener migrationConflictListener;
    /** False until the first apply round after a listener was set has finished; that round stays silent. */
    private volatile boolean firstApplyComplete = false;
    private volatile SyncListener syncListener;

    public void setMigrationConflictListener(@Nullable MigrationConflictListener l) {
        this.migrationConflictListener = l;
    }

    /** Wire the "server changes applied" hook. Re-arms the first-apply swallow so the NEXT apply batch is treated as the launch reconcile (silent), after which every round notifies. */
    public void setSyncListener(@Nullable SyncListener l) {
        // Passing null does not re-arm the silent first apply; it only removes the listener.
        if (l != null) firstApplyComplete = false; // fresh screen arms → the next apply is the launch reconcile
        this.syncListener = l;
    }

    /**
     * Records a reconcile decision into the bounded history (newest first)
     * that crash-report snapshots include.
     */
    private void recordSyncDecision(int slot, String decision, long serverAt,
                                    long knownServerAt, Set<String> sections) {
        recordSyncDecision(slot, decision, serverAt, knownServerAt, sections, null);
    }

    private void recordSyncDecision(int slot, String decision, long serverAt,
                                    long knownServerAt, Set<String> sections,
                                    @Nullable JSONObject bundle) {
        recordSyncDecision(slot, decision, serverAt, knownServerAt, sections, bundle, null);
    }

    private void recordSyncDecision(int slot, String decision, long serverAt,
                                    long knownServerAt, Set<String> sections,
                                    @Nullable JSONObject bundle, @Nullable String why) {
        try {
            final long now = System.currentTimeMillis();
            JSONObject rec = new JSONObject();
            // Exact decision reason (SyncDecision.why) when it differs from the coarse decision.
            if (why != null && !why.equals(decision)) rec.put("why", why);
            if (bundle != null) {
                String myDevice = CrashReporter.deviceIdShortHash();
                rec.put("writer_client", bundle.optString("client", ""));
                rec.put("writer_model", bundle.optString("model", ""));
                rec.put("writer_app", bundle.optString("app", ""));
                rec.put("writer_device", bundle.optString("device", ""));
                rec.put("writer_is_this_device", !myDevice.isEmpty() && myDevice.equals(bundle.optString("device", "")));
                rec.put("writer_is_this_app",
                        !myDevice.isEmpty() && myDevice.equals(bundle.optString("device", ""))
                                && "dmd2stable".equals(bundle.optString("client", "")));
            }
            rec.put("at", now);
            rec.put("slot", slot);
            rec.put("active", slot == pm.getActiveSlot());
            rec.put("decision", decision);
            rec.put("trigger", lastRoundTrigger);
            rec.put("server_at", serverAt);
            rec.put("server_copy_age_s", serverAt > 0 ? (now - serverAt) / SEC_MS : -1);
            rec.put("last_known_server_at", knownServerAt);    // what was known of the server before this round
            long localChangedAt = coordPrefs.getLong(K_LOCAL_CHANGED_AT_PREFIX + slot, 0L);
            rec.put("local_changed_at", localChangedAt);
            // How long THIS device's last edit postdates the compared-against server snapshot (0 = not newer).
            rec.put("local_edit_newer_by_s", (localChangedAt > 0 && serverAt > 0) ? (localChangedAt - serverAt) / SEC_MS : 0L);
            if (sections != null && !sections.isEmpty()) rec.put("sections", new JSONArray(new TreeSet<>(sections)));
            // The lock is the interned key string, so every recorder shares one monitor for this
            // read-modify-write.
            synchronized (K_SYNC_DECISIONS) {
                JSONArray prior;
                try { prior = new JSONArray(coordPrefs.getString(K_SYNC_DECISIONS, "[]")); }
                catch (Exception e) { prior = new JSONArray(); }
                JSONArray out = new JSONArray();
                out.put(rec);
                // Newest first: the new record is prepended and older ones are kept until
                // SYNC_DECISIONS_KEPT (12), so the 13th-oldest drops off.
                for (int i = 0; i < prior.length() && out.length() < SYNC_DECISIONS_KEPT; i++) {
                    out.put(prior.opt(i));
                }
                coordPrefs.edit().putString(K_SYNC_DECISIONS, out.toString()).apply();
            }
            // At most one report per slot every 6 h.
            if ("adopted".equals(decision)) {
                String stamp = "psync_reported_at_slot_" + slot;
                // 6 * 60 * 60 * 1000 = 21,600,000 ms. The stamp is written before the report, so a
                // failing report still waits out the window.
                if (now - coordPrefs.getLong(stamp, 0L) > 6 * 60 * 60 * 1000L) {
                    coordPrefs.edit().putLong(stamp, now).apply();
                    CrashReporter.writeProfileSyncReport(decision, rec);
                }
            }
        } catch (Throwable t) {
            android.util.Log.w(TAG, "recordSyncDecision failed: " + t.getMessage());
        }
    }

    private void snapshotSyncHistory(JSONObject out) throws Exception {
        out.put("profile_sync_manual_only", isManualOnly());
        out.put("profile_sync_recent", new JSONArray(coordPrefs.getString(K_SYNC_DECISIONS, "[]")));
    }

    /** Call once at processor start: subscribe to local changes + pref edits and fire the first round. */
    public synchronized void start() {
        // Idempotent until destroy() resets started. The listeners are wired before the first
        // round, so edits made during that round are seen.
        if (started) return;
        started = true;
        pm.addListener(this);
        registerSettingsListeners();
        warmPhotoSigs(); // off-main: every slot's photo sig ready before the first push
        // Manual sync only: no startup round.
        if (isManualOnly()) {
            android.util.Log.i(TAG, "start(): manual sync only — no startup round");
        } else {
            syncNow("startup");
        }
    }

    /** Stop live polling when the app goes to the background. */
    public synchronized void onPause() {
        if (pollTick != null) { mainHandler.removeCallbacks(pollTick); pollTick = null; }
    }

    /** App foregrounded: cheap version check; full round only if the server version changed. */
    public synchronized void onResume() {
        if (!started) return;
        if (isManualOnly()) {
            // No version probe and no poll; settings listeners stay registered.
            registerSettingsListeners();
            return;
        }
        if (session.hasStoredToken()) {
            api.fetchVersion((serverVersion, err) -> {
                // Only a positive version that differs from the last one seen starts a round. A
                // failed probe reports no positive version and does nothing.
                if (serverVersion > 0
                        && serverVersion != coordPrefs.getLong(K_LAST_VERSION, 0L)) {
                    syncNow("resume-version-mismatch");
                }
            });
        }
        registerSettingsListeners();
        schedulePoll();
    }

    /** Stop everything (processor stop / app teardown). */
    public synchronized void destroy() {
        if (pollTick != null) { mainHandler.removeCallbacks(pollTick); pollTick = null; }
        pm.removeListener(this);
        for (Map.Entry<String, SharedPreferences.OnSharedPreferenceChangeListener> e : settingsListeners.entrySet()) {
            appContext.getSharedPreferences(e.getKey(), Context.MODE_PRIVATE)
                    .unregisterOnSharedPreferenceChangeListener(e.getValue());
        }
        settingsListeners.clear();
        // The apply executor is left running, so a later start() can reuse it.
        started = false;
    }

    // ── ProfileManager.ProfileChangeListener (local edits) ───────────────────

    @Override
    public void onActiveProfileChanged(int newSlotId, int oldSlotId) {
    }

    @Override
    public void onProfileEdited(int slotId) {
        // Saves made by the thread running a server apply or photo download are not local edits
        // and must not be pushed back.
        if (applying && applyingThread == Thread.currentThread()) return;
        // A local edit that leaves a pending-delete slot configured is a
        // re-create — clear the stale tombstone marker.
        if (coordPrefs.getLong(K_PENDING_DELETE_PREFIX + slotId, 0L) != 0L
                && pm.getProfile(slotId).isConfigured()) {
            coordPrefs.edit().remove(K_PENDING_DELETE_PREFIX + slotId).commit();
        }
        // Bump the slot's edit generation so applyResult can tell that an
        // edit landed after the round collected its bundles.
        localEditGen.incrementAndGet(slotId);
        markLocalChanged(slotId);
        warmPhotoSig(slotId); // off-main: the next round's photoSig is a cache read
        schedulePushDebounced("profile-edit-" + slotId);
    }

    /** A local slot was deleted: remember it and push a tombstone. */
    public void onLocalSlotDeleted(int slotId) {
        // Out-of-range slots and logged-out sessions leave no marker, so nothing is queued for
        // upload later.
        if (slotId < 0 || slotId >= SLOT_COUNT || !session.hasStoredToken()) return;
        // The marker is committed synchronously. A push interrupted after this still finds it and
        // sends the tombstone on a later round.
        coordPrefs.edit().putLong(K_PENDING_DELETE_PREFIX + slotId, System.currentTimeMillis()).commit();
        schedulePushDebounced("local-delete-" + slotId);
    }

    // ── Settings pref edits ───────────────────────────────────────────────────

    private void registerSettingsListeners() {
        for (String prefsName : ProfileBundle.localProfilePrefsFiles(appContext)) {
            if (PUSH_TRIGGER_EXCLUDED_FILES.contains(prefsName) || settingsListeners.containsKey(prefsName)) continue;
            SharedPreferences sp = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            final String name = prefsName;
            SharedPreferences.OnSharedPreferenceChangeListener l = (p, key) -> onSyncedPrefChanged(name, key);
            settingsListeners.put(prefsName, l);
            sp.registerOnSharedPreferenceChangeListener(l);
        }
    }

    private void onSyncedPrefChanged(String prefsName, @Nullable String key) {
        // Writes caused by applying server changes are not local edits.
        if (applying || applyEchoWindow.get() > 0) return;
        final int slot = slotFromKey(key); // -1 = a global / legacy unsuffixed key
        // A key with no slot suffix is global and triggers nothing. Only a null key, a whole-file
        // clear, gets past this with slot -1.
        if (key != null && slot < 0) return;                     // unsuffixed key: not per-slot profile content
        if (ProfileBundle.isDeviceLocalStoredKey(prefsName, key)) return; // device-local keys never trigger a rider push
        // Only a change near a real rider action counts; background writers
        // never trigger a push.
        final boolean nearRiderAction = RiderInput.recent(RIDER_EDIT_WINDOW_MS);
        // A change counts only within RIDER_EDIT_WINDOW_MS (30 s) of recorded rider input; writes
        // from background writers outside that window are dropped.
        if (!nearRiderAction) return;
        if (key == null) {
            // A null key bumps every slot's generation and local-changed stamp, since any slot's
            // content may be gone.
            for (int s = 0; s < SLOT_COUNT; s++) localEditGen.incrementAndGet(s); // key removal: treat every slot as edited
        } else {
            localEditGen.incrementAndGet(slot);
        }
        markLocalChanged(key == null ? -1 : slot);
        schedulePushDebounced("settings-" + prefsName);
    }

    /** Slot index from a ":p<n>" key suffix; -1 for a null, slotless or out-of-range key. */
    private static int slotFromKey(@Nullable String key) {
        if (key == null) return -1;
        // Takes the suffix after the last ":p". "speed:p3" gives 3; "speed:p12" gives -1 because
        // 12 >= SLOT_COUNT; "speed:p" and "speed:p3x" also give -1.
        int colon = key.lastIndexOf(":p");
        if (colon >= 0 && colon + 2 < key.length()) {
            int v = 0;
            for (int i = colon + 2; i < key.length(); i++) {
                char c = key.charAt(i);
                if (c < '0' || c > '9') return -1;
                v = v * 10 + (c - '0');
            }
            if (v < SLOT_COUNT) return v;
        }
        return -1; // legacy unsuffixed key
    }

    // ── Push ──────────────────────────────────────────────────────────────────

    private String debouncedReason = "";
    private final Runnable debouncedPush = () -> syncNow(debouncedReason);

    /** What triggered the current round — stamped on decision records. Observed, not behavior. */
    private volatile String lastRoundTrigger = "";

    /**
     * Runs one sync round: collects local dirty bundles, sends them with the
     * last known server version and applies the server's response.
     */
    public void syncNow(String reason) {
        lastRoundTrigger = reason != null ? reason : "";
        if (!session.hasStoredToken()) {
            android.util.Log.d(TAG, "syncNow(" + reason + ") skipped — not logged in");
            return;
        }
        // Manual-only mode lets only manual rounds through.
        if (isManualOnly() && !reason.startsWith("manual")) {
            android.util.Log.d(TAG, "syncNow(" + reason + ") skipped — manual sync only");
            return;
        }
        // Classic-install migration conflict pending: hold sync and probe the
        // HUB instead; the probe self-resolves when the account is empty.
        if (ClassicDataMigrator.isProfileConflictPending(appContext)) {
            probeMigrationConflict(reason);
            return;
        }
        // Capture order matters: the generations are read before collecting. An edit that arrives
        // while the round is collecting, uploading or applying then shows up as a generation
        // mismatch in applyResult.
        final long knownVersion = coordPrefs.getLong(K_LAST_VERSION, 0L);
        // Snapshot the edit generations BEFORE collecting: an edit landing
        // while we build/upload/apply bumps them, so applyResult keeps the
        // fresh local content instead of overwriting it.
        final long[] capturedGen = new long[SLOT_COUNT];
        for (int s = 0; s < SLOT_COUNT; s++) {
            capturedGen[s] = localEditGen.get(s);
        }
        List<JSONObject> dirty = collectDirtyBundles();
        final Map<Integer, Long> uploadedUpdatedAt = new HashMap<>();
        final Map<Integer, String> uploadedHash = new HashMap<>();
        final Set<Integer> uploadedTombstones = new HashSet<>();
        for (JSONObject b : dirty) {
            int slotId = b.optInt("slotId", -1);
            if (slotId < 0) continue;
            uploadedUpdatedAt.put(slotId, b.optLong("updatedAt", 0L));
            // Tombstones get an updatedAt entry but no hash. In applyResult an unechoed tombstone
            // clears the slot's sync state instead of anchoring a hash.
            if (b.optBoolean("deleted", false)) {
                uploadedTombstones.add(slotId); // tombstones carry no content hash
            } else {
                uploadedHash.put(slotId, ProfileBundle.contentHash(b));
                // Remember this attempt so an interrupted round's eventual server
                // echo is recognized as OUR write when it comes back.
                rememberAttempt(slotId, b.optLong("updatedAt", 0L), ProfileBundle.contentHashIgnoringPhoto(b));
            }
        }
        android.util.Log.d(TAG, "syncNow(" + reason + "): lastVersion=" + knownVersion
                + ", dirtyBundles=" + dirty.size());
        api.syncBundles(knownVersion, dirty, new ProfileSyncApi.SyncCallback() {
            @Override public void onSuccess(ProfileSyncApi.SyncResult r) {
                // The response is applied on the single apply thread, so rounds never interleave,
                // whatever thread the callback arrives on.
                applyExecutor.execute(() -> applyResult(r, uploadedUpdatedAt, uploadedHash, uploadedTombstones, capturedGen));
            }
            @Override public void onFailure(String err) {
                // Soft-fail: log only. Next trigger retries.
                android.util.Log.w(TAG, "syncNow(" + reason + ") failed: " + err);
            }
        });
    }

    private void schedulePushDebounced(String reason) {
        schedulePushAfter(reason, PUSH_DEBOUNCE_MS);
    }

    /** (Re)schedules the single debounced push round; skipped in manual-only mode. */
    private void schedulePushAfter(String reason, long delayMs) {
        if (isManualOnly()) {
            Log.d(TAG, "push(" + reason + ") deferred — manual sync only");
            return;
        }
        // Only one debounced push is ever pending. Each new trigger restarts the 1 s wait, and the
        // last trigger's reason is the one reported.
        mainHandler.removeCallbacks(debouncedPush);
        this.debouncedReason = reason;
        mainHandler.postDelayed(debouncedPush, delayMs);
    }

    /** Live poll: every POLL_INTERVAL_MS, start a round when the server version changed. */
    private void schedulePoll() {
        if (pollTick != null) mainHandler.removeCallbacks(pollTick);
        if (isManualOnly()) {
            pollTick = null;
            return;
        }
        // The tick re-posts itself whether or not a session exists. onPause, destroy and
        // setManualOnly(true) are what stop it.
        pollTick = () -> {
            if (session.hasStoredToken()) {
                api.fetchVersion((serverVersion, err) -> {
                    if (serverVersion > 0
                            && serverVersion != coordPrefs.getLong(K_LAST_VERSION, 0L)) {
                        syncNow("poll-version-mismatch");
                    }
                });
            }
            mainHandler.postDelayed(pollTick, POLL_INTERVAL_MS);
        };
        mainHandler.postDelayed(pollTick, POLL_INTERVAL_MS);
    }

    /** Server snapshot from the last migration-conflict probe; used by USE HUB. */
    private volatile ProfileSyncApi.SyncResult lastConflictProbe;

    /**
     * Fetches the account's server bundles while a classic-install migration
     * conflict is pending. Live bundles are handed to the
     * {@link MigrationConflictListener}; an empty account clears the conflict
     * and resumes sync. A failure leaves the conflict for the next trigger.
     */
    private void probeMigrationConflict(final String reason) {
        android.util.Log.i(TAG, "syncNow(" + reason + ") held — classic migration pending; probing HUB for existing profile bundles");
        // Version 0 with no bundles uploads nothing, and the response carries the account's slot
        // bundles.
        api.syncBundles(0L, new ArrayList<>(), new ProfileSyncApi.SyncCallback() {
            @Override public void onSuccess(ProfileSyncApi.SyncResult r) {
                List<JSONObject> live = new ArrayList<>();
                for (JSONObject b : r.serverSlots) {
                    // Tombstones and bundles without a slot id do not count as live account
                    // content.
                    if (!b.optBoolean("deleted", false) && b.optInt("slotId", -1) >= 0) live.add(b);
                }
                if (live.isEmpty()) {
                    // Nothing live upstream: the migrated local data becomes
                    // the account's content. Clear the marker and resume sync.
                    android.util.Log.i(TAG, "Migration probe: account has no live profile bundles — resuming normal sync (migrated data becomes the first upload)");
                    ClassicDataMigrator.clearProfileConflictPending(appContext);
                    lastConflictProbe = null;
                    syncNow(reason + "-post-probe");
                    return;
                }
                android.util.Log.i(TAG, "Migration probe: account already holds " + live.size() + " live profile bundle(s) — holding sync and asking the rider");
                // Kept so USE HUB can apply exactly what the rider was shown, without fetching
                // again.
                lastConflictProbe = r; // snapshot kept for USE HUB
                MigrationConflictListener l = migrationConflictListener;
                if (l != null) {
                    mainHandler.post(() -> {
                        try { l.onMigrationProfileConflict(live); }
                        catch (Throwable t) { android.util.Log.w(TAG, "MigrationConflictListener threw: " + t.getMessage()); }
                    });
                } else {
                    android.util.Log.w(TAG, "Migration conflict found but no listener wired — will re-offer on the next sync trigger");
                }
            }
            @Override public void onFailure(String err) {
                // Stay held; the next trigger re-probes.
                android.util.Log.w(TAG, "Migration probe failed (" + err + ") — sync stays held; next trigger re-probes");
            }
        });
    }

    /** Resolve = USE HUB: the bundles from the probe round replace the
     *  device's migrated profile data, then sync resumes. Without a probe
     *  snapshot, falls back to a normal sync round. */
    public void resolveMigrationConflictUseHub() {
        final ProfileSyncApi.SyncResult probe = lastConflictProbe;
        android.util.Log.i(TAG, "Migration conflict resolved: USE HUB — server bundles replace this device's migrated profile data");
        lastConflictProbe = null;
        if (probe == null) {
            android.util.Log.w(TAG, "USE HUB chosen but probe snapshot missing — falling back to a normal sync round");
            ClassicDataMigrator.clearProfileConflictPending(appContext);
            syncNow("migration-conflict-use-hub-fallback");
            return;
        }
        // The conflict marker is cleared only after the snapshot is applied. Clearing it first
        // would let syncNow run a normal round against unapplied data.
        applyServerSnapshot(probe, "USE HUB", () -> {
            ClassicDataMigrator.clearProfileConflictPending(appContext);
            syncNow("migration-conflict-use-hub");
        });
    }

    /** Resolve = KEEP DEVICE: the configured slots are forced dirty so the
     *  next round uploads the migrated data over the account's bundles. */
    public void resolveMigrationConflictKeepDevice() {
        final ProfileSyncApi.SyncResult probe = lastConflictProbe;
        android.util.Log.i(TAG, "Migration conflict resolved: KEEP DEVICE — migrated data will replace the HUB account's bundles");
        lastConflictProbe = null;
        applyExecutor.execute(() -> {
            if (probe != null) forceDeviceCopies(probe, "Migration keep-device");
            // The marker is cleared on the main thread after the slots were forced dirty, and
            // before syncNow. With the marker still set, syncNow would probe again instead of
            // uploading.
            mainHandler.post(() -> {
                ClassicDataMigrator.clearProfileConflictPending(appContext);
                // Resume normal sync — this round uploads the dirtied slots.
                syncNow("migration-conflict-keep-device");
            });
        });
    }

    /**
     * Applies a server snapshot wholesale: forgets the stored hashes of the
     * server's slots so applyResult adopts every live bundle, then re-applies
     * the active slot's bundle on the main thread and notifies its sections.
     * {@code onDone} runs on the main thread afterwards.
     */
    private void applyServerSnapshot(
            ProfileSyncApi.SyncResult r, String kind, @Nullable Runnable onDone) {
        applyExecutor.execute(() -> {
            // With the stored hashes removed, no server bundle matches a known hash, so
            // applyResult compares and may adopt every live slot.
            SharedPreferences.Editor se = coordPrefs.edit();
            for (JSONObject sb : r.serverSlots) {
                int sid = sb.optInt("slotId", -1);
                if (sid >= 0) se.remove(K_BUNDLE_HASH_PREFIX + sid);
            }
            se.commit();
            // No upload maps and null generations: applyResult treats every slot as not our round.
            applyResult(r, new HashMap<>(), new HashMap<>(), new HashSet<>(), null);
            // A live writer can re-assert local values after the per-slot
            // compare; re-apply the active slot from the server bundle.
            final int activeSlot = pm.getActiveSlot();
            JSONObject activeBundle = null;
            for (JSONObject sb : r.serverSlots) {
                if (sb.optInt("slotId", -1) == activeSlot && !sb.optBoolean("deleted", false)) {
                    activeBundle = sb;
                    break;
                }
            }
            final JSONObject activeBundleF = activeBundle;
            mainHandler.post(() -> {
                if (activeBundleF != null) {
                    applying = true; applyingThread = Thread.currentThread();
                    try {
                        ProfileBundle.ApplyOutcome ao =
                                ProfileBundle.apply(appContext, activeBundleF);
                        if (ao.ok && !ao.changedSections.isEmpty()) {
                            android.util.Log.i(TAG, kind + ": re-asserted "
                                    + ao.changedSections + " on the active slot (live-writer race repaired)");
                        }
                        // TripData is always part of the forced notify.
                        Set<String> all = new java.util.LinkedHashSet<>();
                        all.add("TripData");
                        if (ao.ok) all.addAll(ao.changedSections);
                        pm.notifySectionsChanged(all); // forced
                    } catch (Throwable t) {
                        android.util.Log.w(TAG, kind + " active-slot re-assert failed: " + t.getMessage());
                    } finally {
                        applying = false;
                    }
                }
                // onDone runs even when the server had no live bundle for the active slot.
                if (onDone != null) onDone.run();
            });
        });
    }

    /** Receives the live server bundles (on the main thread) when a migration conflict is found. */
    public interface MigrationConflictListener {
        void onMigrationProfileConflict(List<JSONObject> serverSlots);
    }

    /**
     * Forces the device copies to win: every configured, non-pending-delete
     * slot gets its last-push stamp raised to the server's updatedAt, an
     * in-sync anchor and a cleared bundle hash, so the next round uploads it.
     */
    private void forceDeviceCopies(ProfileSyncApi.SyncResult r, String kind) {
        Map<Integer, Long> serverUpdatedAt = new HashMap<>();
        for (JSONObject sb : r.serverSlots) {
            int sid = sb.optInt("slotId", -1);
            if (sid >= 0) serverUpdatedAt.put(sid, sb.optLong("updatedAt", 0L));
        }
        SharedPreferences.Editor ne = coordPrefs.edit();
        int forced = 0;
        for (int s = 0; s < SLOT_COUNT; s++) {
            if (!pm.getProfile(s).isConfigured()) continue;
            if (coordPrefs.getLong(K_PENDING_DELETE_PREFIX + s, 0L) > 0L) continue;
            Long su = serverUpdatedAt.get(s);
            long mine = coordPrefs.getLong(K_LAST_PUSH_AT_PREFIX + s, 0L);
            // The last-push stamp is raised to the server copy's updatedAt, so the next upload
            // names that copy as lastKnownServerAt. Example: server 9000, stored 7000 becomes
            // 9000.
            if (su != null && su > mine) { ne.putLong(K_LAST_PUSH_AT_PREFIX + s, su); mine = su; }
            // max(1, ...) keeps the anchor positive even for a slot never pushed and absent on the
            // server.
            ne.putLong(K_IN_SYNC_AT_PREFIX + s, Math.max(1L, mine));
            ne.remove(K_BUNDLE_HASH_PREFIX + s); // force a diff → the push pass uploads it
            forced++;
        }
        ne.commit();
        android.util.Log.i(TAG, kind + ": " + forced + " slot(s) forced dirty");
    }

    /** Manual-only toggle (Force Sync screen). Turning it on cancels pending
     *  automatic work (debounced push + live poll); turning it off restarts
     *  the poll and runs one round. */
    public void setManualOnly(boolean manual) {
        // The cache is set before the async write, so isManualOnly() reflects the new value at
        // once even though prefs lag.
        manualOnlyCache = manual; // callers see the new value immediately
        applyExecutor.execute(() -> coordPrefs.edit().putBoolean(K_MANUAL_ONLY, manual).commit());
        android.util.Log.i(TAG, "manual sync only = " + manual);
        if (manual) {
            mainHandler.removeCallbacks(debouncedPush);
            if (pollTick != null) { mainHandler.removeCallbacks(pollTick); pollTick = null; }
        } else if (started) {
            schedulePoll();
            syncNow("manual-only-off");   // one fresh round on leaving manual mode
        }
    }

    /** Cached manual-only flag; read from prefs on first use. */
    @Nullable private volatile Boolean manualOnlyCache;

    public boolean isManualOnly() {
        Boolean v = manualOnlyCache;
        if (v == null) {
            v = coordPrefs.getBoolean(K_MANUAL_ONLY, false);
            manualOnlyCache = v;
        }
        return v;
    }

    /** Timestamp of the last completed manual round (0 = never). */
    public long getLastManualSyncAt() { return coordPrefs.getLong(K_LAST_MANUAL_SYNC_AT, 0L); }

    /** Comparison verdict: which side holds the newer version of a slot. */
    public enum SlotVerdict { IN_SYNC, DEVICE_NEWER, HUB_NEWER, BOTH_CHANGED, DEVICE_ONLY, HUB_ONLY, HUB_DELETED }

    /** One slot row in the device-vs-hub comparison. deviceAt/hubAt = effective change timestamps (0 = absent). */
    public static final class SlotStatus {
        public final int slot; public final String name;
        public final boolean onDevice, onHub, hubDeleted;
        public final long deviceAt, hubAt;
        public final SlotVerdict verdict;
        SlotStatus(int slot, String name, boolean onDevice, boolean onHub, boolean hubDeleted,
                   long deviceAt, long hubAt, SlotVerdict verdict) {
            this.slot = slot; this.name = name; this.onDevice = onDevice; this.onHub = onHub;
            this.hubDeleted = hubDeleted; this.deviceAt = deviceAt; this.hubAt = hubAt; this.verdict = verdict;
        }
    }

    /** Device-vs-hub snapshot for the sync status screen. */
    public static final class Comparison {
        public final List<SlotStatus> slots;       // every slot that exists on either side
        public final long deviceAt, hubAt;        // newest change across device profiles / hub bundles
        public final int deviceCount, hubCount;
        public final long lastManualSyncAt;        // 0 = never
        Comparison(List<SlotStatus> slots, long deviceAt, long hubAt, int deviceCount, int hubCount, long lastManualSyncAt) {
            this.slots = slots; this.deviceAt = deviceAt; this.hubAt = hubAt;
            this.deviceCount = deviceCount; this.hubCount = hubCount; this.lastManualSyncAt = lastManualSyncAt;
        }
    }

    public interface CompareCallback {
        void onResult(Comparison comparison);
        void onFailure(String error);
    }

    /** Fetches the account's bundles (no upload) and compares them with the
     *  device's slots; the result is posted to the main thread. */
    public void compareWithHub(final CompareCallback cb) {
        if (!session.hasStoredToken()) { cb.onFailure("not logged in"); return; }
        api.syncBundles(0L, new ArrayList<>(), new ProfileSyncApi.SyncCallback() {
            @Override public void onSuccess(ProfileSyncApi.SyncResult r) {
                applyExecutor.execute(() -> {
                    Comparison c = buildComparison(r);
                    mainHandler.post(() -> cb.onResult(c));
                });
            }
            @Override public void onFailure(String err) { cb.onFailure(err); }
        });
    }

    /** Builds the per-slot comparison on the apply executor. The device-side
     *  timestamp is max(localChangedAt, lastPushAt). */
    private Comparison buildComparison(ProfileSyncApi.SyncResult r) {
        Map<Integer, JSONObject> server = new HashMap<>();
        for (JSONObject sb : r.serverSlots) {
            int sid = sb.optInt("slotId", -1);
            if (sid >= 0) server.put(sid, sb);
        }
        List<SlotStatus> rows = new ArrayList<>();
        long newestDevice = 0L, newestHub = 0L;
        int deviceCount = 0, hubCount = 0;
        long now = System.currentTimeMillis();
        for (int s = 0; s < SLOT_COUNT; s++) {
            Profile p = pm.getProfile(s);
            boolean hasDevice = p.isConfigured()
                    && coordPrefs.getLong(K_PENDING_DELETE_PREFIX + s, 0L) <= 0L; // pending-delete != locally present
            JSONObject st = server.get(s);
            boolean hubDeleted = st != null && st.optBoolean("deleted", false);
            boolean hasHub = st != null && !hubDeleted;
            long sHub = st != null ? st.optLong("updatedAt", 0L) : 0L;
            if (!hasDevice && !hasHub) continue;                              // slot absent on both = not a row
            long lastPush = coordPrefs.getLong(K_LAST_PUSH_AT_PREFIX + s, 0L);
            long localChangedAt = coordPrefs.getLong(K_LOCAL_CHANGED_AT_PREFIX + s, 0L);
            long lastChanged = Math.max(localChangedAt, lastPush);
            boolean deviceChanged;
            boolean inSync;
            if (hasDevice) {
                JSONObject local = ProfileBundle.collect(appContext, s,
                        lastPush > 0 ? lastPush : now, computePhotoSig(s));
                // Changed locally when edited after the last push or the content hash moved.
                deviceChanged = !(localChangedAt <= lastPush
                        && ProfileBundle.contentHash(local).equals(coordPrefs.getString(K_BUNDLE_HASH_PREFIX + s, "")));
                // In-sync ignores the TripData and FuelSimulator files, so device-local
                // differences do not mark the slot as out of sync.
                inSync = hasHub && settingsHash(local).equals(settingsHash(st));
            } else {
                inSync = false;
                deviceChanged = false;
            }
            boolean hubChanged = hasHub && sHub > lastPush;
            SlotVerdict v;
            if (!hasDevice) v = SlotVerdict.HUB_ONLY;                         // present on the hub, not here
            else if (hubDeleted) v = SlotVerdict.HUB_DELETED;                 // present here, deleted on the hub
            else if (!hasHub) v = SlotVerdict.DEVICE_ONLY;                    // never on the hub
            else if (inSync) v = SlotVerdict.IN_SYNC;
            else if (deviceChanged && hubChanged) v = SlotVerdict.BOTH_CHANGED;
            else if (deviceChanged) v = SlotVerdict.DEVICE_NEWER;
            else if (hubChanged) v = SlotVerdict.HUB_NEWER;
            else v = sHub > lastChanged ? SlotVerdict.HUB_NEWER : SlotVerdict.DEVICE_NEWER;
            String name = hasDevice ? p.getDisplayName() : st.optString("displayName", "");
            rows.add(new SlotStatus(s, name, hasDevice, hasHub, hubDeleted, lastChanged, sHub, v));
            if (hasDevice) { deviceCount++; newestDevice = Math.max(newestDevice, lastChanged); }
            if (hasHub) { hubCount++; newestHub = Math.max(newestHub, sHub); }
        }
        return new Comparison(rows, newestDevice, newestHub, deviceCount, hubCount,
                coordPrefs.getLong(K_LAST_MANUAL_SYNC_AT, 0L));
    }

    // Content hash without the push-trigger-excluded prefs files.
    private static String settingsHash(JSONObject bundle) {
        try {
            // Works on a copy (serialized and re-parsed), so the caller's bundle keeps its
            // excluded files.
            JSONObject c = new JSONObject(bundle.toString());
            JSONObject prefs = c.optJSONObject("prefs");
            if (prefs != null) { for (String f : PUSH_TRIGGER_EXCLUDED_FILES) prefs.remove(f); }
            return ProfileBundle.contentHash(c);
        } catch (JSONException e) { return ProfileBundle.contentHash(bundle); }
    }

    public interface ManualSyncCallback {
        void onFinished(boolean success, String message);
    }

    /** Manual Upload: forces every configured slot dirty, then runs one sync
     *  round that uploads them. */
    public void manualUpload(final ManualSyncCallback cb) {
        if (!session.hasStoredToken()) { cb.onFinished(false, "not logged in"); return; }
        // Any queued automatic push is cancelled before this round.
        mainHandler.removeCallbacks(debouncedPush); // this round supersedes any queued automatic push
        api.syncBundles(0L, new ArrayList<>(), new ProfileSyncApi.SyncCallback() {
            @Override public void onSuccess(ProfileSyncApi.SyncResult r) {
                applyExecutor.execute(() -> {
                    // forceDeviceCopies reads the fetched server updatedAt values, so the upload
                    // names the account's current copies as known.
                    forceDeviceCopies(r, "Force Sync upload");
                    // The slots are already committed dirty when the upload round is posted, 600
                    // ms later, on the main thread.
                    mainHandler.postDelayed(() -> syncRound("manual-upload", cb), 600);
                });
            }
            @Override public void onFailure(String err) { cb.onFinished(false, err); }
        });
    }

    /** Manual Download: applies the account's bundles wholesale and stamps the
     *  last manual sync time. */
    public void manualDownload(final ManualSyncCallback cb) {
        if (!session.hasStoredToken()) { cb.onFinished(false, "not logged in"); return; }
        mainHandler.removeCallbacks(debouncedPush);
        api.syncBundles(0L, new ArrayList<>(), new ProfileSyncApi.SyncCallback() {
            @Override public void onSuccess(ProfileSyncApi.SyncResult r) {
                applyServerSnapshot(r, "Force Sync download", () -> {
                    coordPrefs.edit().putLong(K_LAST_MANUAL_SYNC_AT, System.currentTimeMillis()).apply();
                    cb.onFinished(true, null);
                });
            }
            @Override public void onFailure(String err) { cb.onFinished(false, err); }
        });
    }

    /** One full sync round reported via the callback (message = number of
     *  uploaded bundles); stamps the last manual sync time. */
    private void syncRound(String reason, ManualSyncCallback cb) {
        // Unlike syncNow, this round does not check manual-only mode or a pending migration
        // conflict.
        lastRoundTrigger = reason != null ? reason : "";
        if (!session.hasStoredToken()) { cb.onFinished(false, "not logged in"); return; }
        final long knownVersion = coordPrefs.getLong(K_LAST_VERSION, 0L);
        final long[] capturedGen = new long[SLOT_COUNT];
        for (int s = 0; s < SLOT_COUNT; s++) capturedGen[s] = localEditGen.get(s);
        List<JSONObject> dirty = collectDirtyBundles();
        final Map<Integer, Long> uploadedUpdatedAt = new HashMap<>();
        final Map<Integer, String> uploadedHash = new HashMap<>();
        final Set<Integer> uploadedTombstones = new HashSet<>();
        for (JSONObject b : dirty) {
            int slotId = b.optInt("slotId", -1);
            if (slotId < 0) continue;
            uploadedUpdatedAt.put(slotId, b.optLong("updatedAt", 0L));
            if (b.optBoolean("deleted", false)) uploadedTombstones.add(slotId);
            else {
                uploadedHash.put(slotId, ProfileBundle.contentHash(b));
                rememberAttempt(slotId, b.optLong("updatedAt", 0L), ProfileBundle.contentHashIgnoringPhoto(b));
            }
        }
        android.util.Log.i(TAG, "syncRound(" + reason + "): dirtyBundles=" + dirty.size());
        // The reported count is the number of bundles sent, tombstones included, not the number
        // the server accepted.
        final int uploaded = dirty.size();
        api.syncBundles(knownVersion, dirty, new ProfileSyncApi.SyncCallback() {
            @Override public void onSuccess(ProfileSyncApi.SyncResult r) {
                applyExecutor.execute(() -> {
                    applyResult(r, uploadedUpdatedAt, uploadedHash, uploadedTombstones, capturedGen);
                    // The manual-sync stamp is written after apply and before the callback, so the
                    // callback sees the new time.
                    coordPrefs.edit().putLong(K_LAST_MANUAL_SYNC_AT, System.currentTimeMillis()).commit();
                    mainHandler.post(() -> cb.onFinished(true, Integer.toString(uploaded)));
                });
            }
            @Override public void onFailure(String err) {
                android.util.Log.w(TAG, "syncRound(" + reason + ") failed: " + err);
                cb.onFinished(false, err);
            }
        });
    }

    /** Collects bundles for upload: a configured slot whose content hash
     *  differs from the last synced hash, and a tombstone for each unconfigured
     *  pending-delete slot. */
    private List<JSONObject> collectDirtyBundles() {
        List<JSONObject> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int s = 0; s < SLOT_COUNT; s++) {
            Profile p = pm.getProfile(s);
            long pendingDelete = coordPrefs.getLong(K_PENDING_DELETE_PREFIX + s, 0L);
            // A slot with a pending-delete stamp is shipped as a tombstone only while it is still
            // unconfigured. A configured one is skipped entirely here, neither tombstone nor
            // content, until onProfileEdited clears the marker.
            if (pendingDelete > 0) {
                // A pending-delete slot that is configured again is not
                // shipped as a tombstone.
                if (p.isConfigured()) continue;
                out.add(ProfileBundle.tombstoneEnvelope(s, pendingDelete));
            } else if (p.isConfigured()) {
                String photoSig = computePhotoSig(s);
                // The photo upload is started on its own path, before and independently of whether
                // the bundle itself turns out dirty.
                maybeUploadPhoto(s, photoSig);
                long lastPush = coordPrefs.getLong(K_LAST_PUSH_AT_PREFIX + s, 0L);
                // The bundle's timestamp is the last acked server updatedAt, or now for a slot
                // never pushed.
                JSONObject candidate = ProfileBundle.collect(appContext, s,
                        lastPush > 0 ? lastPush : now, photoSig);
                String hash = ProfileBundle.contentHash(candidate);
                String lastHash = coordPrefs.getString(K_BUNDLE_HASH_PREFIX + s, "");
                // A stored hash that equals the layout-counting hash of the
                // same content is re-anchored in place instead of uploading.
                if (!hash.equals(lastHash) && !lastHash.isEmpty()
                        && ProfileBundle.contentHashCountingLayout(candidate).equals(lastHash)) {
                    coordPrefs.edit().putString(K_BUNDLE_HASH_PREFIX + s, hash).commit();
                    lastHash = hash;
                }
                if (!hash.equals(lastHash)) {
                    // Dirty bundles carry now as updatedAt and the last acked server updatedAt as
                    // lastKnownServerAt. A failed put leaves the bundle queued with the collected
                    // values.
                    try { candidate.put("updatedAt", now); candidate.put("lastKnownServerAt", lastPush); }
                    catch (JSONException ignored) { /* ignore */ }
                    out.add(candidate);
                }
            }
        }
        return out;
    }

    // ── Echo-ack record (recent upload attempts per slot) ─────────────────────
    // Remember the last 4 uploads per slot so a server echo of OUR write is recognized as such
    // even when an interrupted round skipped its post-push bookkeeping. Format
    // "updatedAt:contentHashIgnoringPhoto" so a photo-sig refresh doesn't break recognition.

    private void rememberAttempt(int slotId, long updatedAt, String hashIgnoringPhoto) {
        // Entries with no timestamp or no hash are never stored, and attemptListed never matches
        // them.
        if (updatedAt <= 0 || hashIgnoringPhoto == null || hashIgnoringPhoto.isEmpty()) return;
        String key = updatedAt + ":" + hashIgnoringPhoto;
        String raw = coordPrefs.getString(K_ATTEMPTS_PREFIX + slotId, "");
        List<String> ring = new ArrayList<>();
        if (!raw.isEmpty()) ring.addAll(Arrays.asList(raw.split(",")));
        // Re-adding an existing key moves it to the newest position instead of duplicating it; the
        // oldest entries are dropped past 4. Example entry: "5000:h1".
        ring.remove(key);
        ring.add(key);
        while (ring.size() > ATTEMPTS_REMEMBERED) ring.remove(0);
        coordPrefs.edit().putString(K_ATTEMPTS_PREFIX + slotId, TextUtils.join(",", ring)).apply();
    }

    private boolean wasOwnAttempt(int slotId, long updatedAt, String hashIgnoringPhoto) {
        return attemptListed(coordPrefs.getString(K_ATTEMPTS_PREFIX + slotId, ""), updatedAt, hashIgnoringPhoto);
    }

    /** Pure (no Android deps). */
    static boolean attemptListed(String record, long updatedAt, String hashIgnoringPhoto) {
        if (record == null || record.isEmpty() || updatedAt <= 0
                || hashIgnoringPhoto == null || hashIgnoringPhoto.isEmpty()) return false;
        String key = updatedAt + ":" + hashIgnoringPhoto;
        for (String e : record.split(",")) {
            // Only an exact "updatedAt:hash" match counts. The same content at another updatedAt
            // is not an own attempt.
            if (key.equals(e)) return true;
        }
        return false;
    }

    /** The slot photo's signature via the shared PhotoSigCache; empty when
     *  the slot has no photo or the read fails. */
    private String computePhotoSig(int slot) {
        Profile p = pm.getProfile(slot);
        // A slot with no photo path gets an empty signature, and so does a failed read.
        if (p.getPhotoPath() == null) return "";
        File f = new File(p.getPhotoPath());
        try {
            return PhotoSigCache.shared().sigOf(f);
        } catch (Exception e) {
            android.util.Log.w(TAG, "computePhotoSig(" + slot + ") failed: " + e.getMessage());
            return "";
        }
    }

    /** Warm every slot's photo sig on the apply executor. */
    private void warmPhotoSigs() {
        try {
            applyExecutor.execute(() -> {
                for (int s = 0; s < SLOT_COUNT; s++) computePhotoSig(s);
            });
        } catch (RejectedExecutionException ignored) { /* process closing */ }
    }

    /** Off-main refresh of ONE slot's sig after a local profile edit. */
    private void warmPhotoSig(int slot) {
        try { applyExecutor.execute(() -> computePhotoSig(slot)); }
        catch (RejectedExecutionException ignored) { /* closing */ }
    }

    /** Reconciles the slot photo with the server's photo sig. Returns false
     *  when the signatures already match. */
    private boolean syncPhotoFromServer(int slotId, String serverSig, String localSig) {
        // Returns true when a reconcile was started or done, even if the upload or download later
        // fails.
        if (serverSig.equals(localSig)) return false;
        String ackedSig = coordPrefs.getString(K_PHOTO_SIG_PREFIX + slotId, "");
        // A local photo that differs from the acked signature wins: it is uploaded instead of
        // replaced with the server's.
        if (!localSig.isEmpty() && !localSig.equals(ackedSig)) {
            // Local photo not acknowledged yet: upload it.
            maybeUploadPhoto(slotId, localSig);
        } else if (serverSig.isEmpty()) {
            // Photo removed on the server.
            File photo = pm.photoFile(slotId);
            if (photo.exists()) photo.delete();
            coordPrefs.edit().putString(K_PHOTO_SIG_PREFIX + slotId, "").commit();
        } else {
            pullPhoto(slotId, serverSig);
        }
        return true;
    }

    /** Uploads the slot photo when its sig differs from the last acked one. */
    private void maybeUploadPhoto(int slotId, String localSig) {
        if (localSig == null || localSig.isEmpty()
                || localSig.equals(coordPrefs.getString(K_PHOTO_SIG_PREFIX + slotId, ""))) return;
        File photo = pm.photoFile(slotId);
        if (photo == null || !photo.exists() || photo.length() == 0L) return;
        api.uploadPhoto(slotId, photo, new ProfileSyncApi.PhotoUploadCallback() {
            @Override public void onSuccess(String serverSig) {
                // A blank server signature means the local signature is acked.
                String acked = serverSig == null || serverSig.isEmpty() ? localSig : serverSig;
                applyExecutor.execute(() -> {
                    coordPrefs.edit().putString(K_PHOTO_SIG_PREFIX + slotId, acked).commit();
                    Log.d(TAG, "maybeUploadPhoto(" + slotId + ") ok — sig acked");
                });
            }
            @Override public void onFailure(String err) {
                Log.w(TAG, "maybeUploadPhoto(" + slotId + ") failed: " + err + " — will retry next sync");
            }
        });
    }

    private void pullPhoto(int slotId, String expectedSig) {
        api.downloadPhoto(slotId, new ProfileSyncApi.PhotoDownloadCallback() {
            @Override public void onSuccess(byte[] bytes) {
                applyExecutor.execute(() -> applyDownloadedPhoto(slotId, expectedSig, bytes));
            }
            @Override public void onFailure(String err) {
                Log.w(TAG, "pullPhoto(" + slotId + ") failed: " + err);
            }
        });
    }

    /** Writes a downloaded photo into the slot. An empty download means the
     *  server has no photo: an unacked local photo is uploaded instead,
     *  otherwise the local photo is removed. */
    private void applyDownloadedPhoto(int slotId, String sig, byte[] bytes) {
        // An empty download means the server has no photo. An unacked local photo is uploaded
        // instead of deleted.
        if (bytes.length == 0) {
            String localSig = computePhotoSig(slotId);
            String ackedSig = coordPrefs.getString(K_PHOTO_SIG_PREFIX + slotId, "");
            if (!localSig.isEmpty() && !localSig.equals(ackedSig)) {
                maybeUploadPhoto(slotId, localSig);
                return;
            }
            File photo = pm.photoFile(slotId);
            if (photo.exists()) photo.delete();
            coordPrefs.edit().putString(K_PHOTO_SIG_PREFIX + slotId, "").commit();
            return;
        }
        File photo = pm.photoFile(slotId);
        try {
            try (FileOutputStream out = new FileOutputStream(photo)) {
                out.write(bytes);
            }
        } catch (IOException e) {
            Log.w(TAG, "pullPhoto(" + slotId + ") write failed: " + e.getMessage());
            return;
        } finally {
            // The cached signature is dropped even when the write fails, so a half-written file is
            // re-read rather than served stale.
            PhotoSigCache.shared().invalidate(photo.getAbsolutePath());
        }
        // The profile save re-points the slot at the downloaded file without being taken for a
        // local edit.
        applying = true; applyingThread = Thread.currentThread();
        try {
            Profile current = pm.getProfile(slotId);
            Profile updated = new Profile(slotId);
            updated.setDisplayName(current.getDisplayName());
            updated.setVehicleName(current.getVehicleName());
            updated.setPhotoPath(photo.getAbsolutePath());
            pm.saveProfile(updated);
        } finally {
            applying = false;
        }
        // The signature is acked only after the file write and profile save succeed. A failed
        // write returns early, and the next round retries.
        coordPrefs.edit().putString(K_PHOTO_SIG_PREFIX + slotId, sig).commit();
    }

    // Single-thread executor: serializes applyResult and the other sync
    // bookkeeping so concurrent triggers queue instead of interleaving.
    private final ExecutorService applyExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ProfileSyncApply");
        t.setDaemon(true);
        return t;
    });

    // Applying server changes re-saves ProfileManager slots and prefs, which
    // would look like local edits; guard so we never echo a server apply back
    // as an upload.
    private volatile boolean applying = false;
    // Thread that last raised applying; only its own saves are skipped as apply echoes.
    private volatile Thread applyingThread;
    // Apply rounds whose pref-change callbacks may still be queued on the main thread.
    private final AtomicInteger applyEchoWindow = new AtomicInteger();

    /** Per-slot counter bumped only by local edits (settings pref writes +
     *  profile saves). Compared against the values captured at collect time,
     *  so an edit landing mid-round is detected. */
    private final AtomicLongArray localEditGen = new AtomicLongArray(SLOT_COUNT);

    /** Consecutive keep-local decisions per slot, fed to SyncDecision. */
    private final int[] keepStreak = new int[SLOT_COUNT];

    /** Edit generation at each slot's last keep-local; a newer edit resets the streak. */
    private final long[] editGenAtLastKeep = new long[SLOT_COUNT];

    /**
     * Applies a server response on the apply executor: wipes tombstoned
     * slots, decides per live slot whether to adopt the server bundle or keep
     * local content, acknowledges uploads the server did not return, reloads
     * the active slot when it changed and notifies the SyncListener.
     */
    private void applyResult(ProfileSyncApi.SyncResult r, Map<Integer, Long> uploadedUpdatedAt,
                             Map<Integer, String> uploadedHash, Set<Integer> uploadedTombstones,
                             @Nullable long[] capturedGen) {
        Log.d(TAG, "applyResult: serverSlots=" + r.serverSlots.size() + ", version=" + r.version);
        // The new server version is committed before any slot is applied. A resume or poll probe
        // that sees the same version then starts no round, even while this apply is still running.
        coordPrefs.edit().putLong(K_LAST_VERSION, r.version).commit();
        applying = true; applyingThread = Thread.currentThread();
        // Counts open apply rounds for onSyncedPrefChanged. It stays raised until the main thread
        // has drained the pref callbacks this round queued; the applying flag alone is cleared
        // before those callbacks run.
        applyEchoWindow.incrementAndGet();
        int changedSlots = 0;
        boolean activeReloaded;
        try {
            Set<String> activeSections = new LinkedHashSet<>();
            final int activeSlot = pm.getActiveSlot();
            long repushDelayMs = 0L;
            boolean activeWiped = false;
            for (JSONObject sb : r.serverSlots) {
                int slotId = sb.optInt("slotId", -1);
                if (slotId < 0 || slotId >= SLOT_COUNT) continue;
                if (sb.optBoolean("deleted", false)) {
                    long deletedAt = sb.optLong("updatedAt", 0L);
                    // The server returned a tombstone and this device has a pending delete, so
                    // this is our own delete coming back. Only the sync state is cleared; the
                    // local slot was already removed when the delete was made.
                    if (coordPrefs.getLong(K_PENDING_DELETE_PREFIX + slotId, 0L) != 0L) {
                        // Our own delete came back: clear the slot's sync state.
                        coordPrefs.edit().remove(K_BUNDLE_HASH_PREFIX + slotId)
                                .remove(K_PHOTO_SIG_PREFIX + slotId)
                                .remove(K_PENDING_DELETE_PREFIX + slotId)
                                .remove(K_IN_SYNC_AT_PREFIX + slotId)
                                .putLong(K_LAST_PUSH_AT_PREFIX + slotId, deletedAt).commit();
                    } else if (pm.getProfile(slotId).isConfigured()
                            || !coordPrefs.getString(K_BUNDLE_HASH_PREFIX + slotId, "").isEmpty()
                            || coordPrefs.getLong(K_LAST_PUSH_AT_PREFIX + slotId, 0L) != deletedAt) {
                        Log.d(TAG, "applyResult: slot " + slotId + " tombstoned by server — wiping local copy");
                        ProfileBundle.wipeLocalSlot(appContext, slotId);
                        coordPrefs.edit().remove(K_BUNDLE_HASH_PREFIX + slotId)
                                .remove(K_PHOTO_SIG_PREFIX + slotId)
                                .remove(K_IN_SYNC_AT_PREFIX + slotId)
                                .putLong(K_LAST_PUSH_AT_PREFIX + slotId, deletedAt).commit();
                        if (slotId == activeSlot) activeWiped = true;
                        changedSlots++;
                    }
                    continue;
                }
                String knownHash = coordPrefs.getString(K_BUNDLE_HASH_PREFIX + slotId, "");
                String serverHash = ProfileBundle.contentHash(sb);
                if (serverHash.equals(knownHash)) {
                    // The hash already matches, so nothing is applied. The in-sync anchor is
                    // stamped only if it was never set, and max(1, ...) keeps it above 0 even when
                    // the server sends updatedAt 0, because "ever in sync" means "> 0".
                    if (coordPrefs.getLong(K_IN_SYNC_AT_PREFIX + slotId, 0L) == 0L) {
                        coordPrefs.edit().putLong(K_IN_SYNC_AT_PREFIX + slotId,
                                Math.max(1L, sb.optLong("updatedAt", 0L))).commit();
                    }
                    continue;
                }
                long serverAt = sb.optLong("updatedAt", 0L);
                String localPhotoSig = computePhotoSig(slotId);
                JSONObject local = ProfileBundle.collect(appContext, slotId, 0L, localPhotoSig);
                // Local content already equals the server copy, for example when the same edit was
                // made on two devices. Anchor hash, push stamp and in-sync time, and drop any
                // pending delete; nothing needs applying.
                if (serverHash.equals(ProfileBundle.contentHash(local))) {
                    // Same content on both sides: just anchor it.
                    coordPrefs.edit().putString(K_BUNDLE_HASH_PREFIX + slotId, serverHash)
                            .putLong(K_LAST_PUSH_AT_PREFIX + slotId, serverAt)
                            .putLong(K_IN_SYNC_AT_PREFIX + slotId, Math.max(1L, serverAt))
                            .remove(K_PENDING_DELETE_PREFIX + slotId).commit();
                    keepStreak[slotId] = 0;
                    continue;
                }
                // Own-round facts are only known when the caller captured edit generations.
                // applyServerSnapshot passes null, so every slot there is decided as not our
                // round, with no race or echo checks.
                boolean ownRound = capturedGen != null && slotId < capturedGen.length;
                String serverHashNoPhoto = ProfileBundle.contentHashIgnoringPhoto(sb);
                boolean sameIgnoringPhoto = serverHashNoPhoto.equals(ProfileBundle.contentHashIgnoringPhoto(local));
                long gen = localEditGen.get(slotId);
                // An edit landed between collecting bundles and now. The local content is newer
                // than what was uploaded, and SyncDecision must not let the server copy overwrite
                // it.
                boolean editRaced = ownRound && gen != capturedGen[slotId];
                Long uploadedAt = uploadedUpdatedAt.get(slotId);
                // This round uploaded the slot, but the server answered with a different
                // updatedAt, so another writer's copy replaced ours.
                boolean superseded = ownRound && uploadedAt != null && uploadedAt > 0L && uploadedAt != serverAt;
                // Looks up the "updatedAt:hash" ring, ignoring the photo. This recognizes the
                // server echoing one of our last four uploads, even when the round that sent it
                // never finished its bookkeeping.
                boolean ownEcho = ownRound && wasOwnAttempt(slotId, serverAt, serverHashNoPhoto);
                boolean everInSync = coordPrefs.getLong(K_IN_SYNC_AT_PREFIX + slotId, 0L) > 0L;
                long localChangedAt = coordPrefs.getLong(K_LOCAL_CHANGED_AT_PREFIX + slotId, 0L);
                // Any edit since the last keep-local restarts the streak. Only consecutive keeps
                // with no new edit in between are counted.
                if (gen != editGenAtLastKeep[slotId]) keepStreak[slotId] = 0;
                SyncDecision decision = SyncDecision.decide(ownRound, sameIgnoringPhoto, everInSync, ownEcho,
                        editRaced, superseded, localChangedAt, serverAt, keepStreak[slotId]);
                long knownServerAt = coordPrefs.getLong(K_LAST_PUSH_AT_PREFIX + slotId, 0L);
                // Keep-local still acks the server's updatedAt as the last push. The re-push then
                // carries this server copy as lastKnownServerAt, and the local content is neither
                // applied nor anchored by hash.
                if (decision.action == SyncDecision.Action.KEEP_LOCAL) {
                    keepStreak[slotId]++;
                    editGenAtLastKeep[slotId] = gen;
                    recordSyncDecision(slotId, decision.why, serverAt, knownServerAt, null);
                    coordPrefs.edit().putLong(K_LAST_PUSH_AT_PREFIX + slotId, serverAt).commit();
                    Log.i(TAG, "applyResult: slot " + slotId + " " + decision.why
                            + " — keeping local content, acking server updatedAt=" + serverAt
                            + ", re-pushing in " + decision.repushDelayMs + " ms (keep "
                            + keepStreak[slotId] + " of 3)");
                    // Several slots may ask for a re-push; one debounced round with the longest
                    // requested delay covers them all.
                    repushDelayMs = Math.max(repushDelayMs, decision.repushDelayMs);
                    continue;
                }
                keepStreak[slotId] = 0;
                // The content differs only by photo. The server hash is anchored first, then just
                // the photo file is reconciled.
                if (decision.action == SyncDecision.Action.SETTLE_PHOTO) {
                    coordPrefs.edit().putString(K_BUNDLE_HASH_PREFIX + slotId, serverHash)
                            .putLong(K_LAST_PUSH_AT_PREFIX + slotId, serverAt)
                            .putLong(K_IN_SYNC_AT_PREFIX + slotId, Math.max(1L, serverAt))
                            .remove(K_PENDING_DELETE_PREFIX + slotId).commit();
                    boolean photoSynced = syncPhotoFromServer(slotId, sb.optString("photoSig", ""), localPhotoSig);
                    Log.i(TAG, "applyResult: slot " + slotId
                            + " differs from the server only in its photo — settled"
                            + (photoSynced ? ", photo synced" : ""));
                    if (photoSynced) changedSlots++;
                    continue;
                }
                ProfileBundle.ApplyOutcome outcome = ProfileBundle.apply(appContext, sb);
                // A failed apply anchors nothing, so the next round sees the same hash difference
                // and tries again.
                if (!outcome.ok) continue;
                if (outcome.changedSections != null && !outcome.changedSections.isEmpty()) {
                    recordSyncDecision(slotId, "adopted", serverAt, knownServerAt, outcome.changedSections,
                            r.writers.optJSONObject(String.valueOf(slotId)), decision.why);
                }
                coordPrefs.edit().putString(K_BUNDLE_HASH_PREFIX + slotId, serverHash)
                        .putLong(K_LAST_PUSH_AT_PREFIX + slotId, serverAt)
                        .putLong(K_IN_SYNC_AT_PREFIX + slotId, Math.max(1L, serverAt))
                        .remove(K_PENDING_DELETE_PREFIX + slotId).commit();
                boolean photoSynced = syncPhotoFromServer(slotId, sb.optString("photoSig", ""), localPhotoSig);
                if (!outcome.changedSections.isEmpty() || photoSynced) changedSlots++;
                if (slotId == activeSlot) activeSections.addAll(outcome.changedSections);
            }

            // Uploaded slots the server did not return were accepted as sent.
            Set<Integer> serverSlotIds = new HashSet<>();
            for (JSONObject sb : r.serverSlots) {
                int sid = sb.optInt("slotId", -1);
                if (sid >= 0) serverSlotIds.add(sid);
            }
            for (Map.Entry<Integer, Long> e : uploadedUpdatedAt.entrySet()) {
                int slotId = e.getKey();
                long at = e.getValue();
                // A slot we uploaded that the server did not echo counts as accepted as sent. A
                // slot the server did return was already decided in the loop above. Entries with
                // updatedAt <= 0 are skipped.
                if (serverSlotIds.contains(slotId) || at <= 0L) continue;
                if (uploadedTombstones.contains(slotId)) {
                    coordPrefs.edit().remove(K_BUNDLE_HASH_PREFIX + slotId)
                            .remove(K_PHOTO_SIG_PREFIX + slotId)
                            .remove(K_PENDING_DELETE_PREFIX + slotId)
                            .remove(K_IN_SYNC_AT_PREFIX + slotId)
                            .putLong(K_LAST_PUSH_AT_PREFIX + slotId, at).commit();
                    Log.d(TAG, "applyResult: slot " + slotId + " tombstone upload acked by server");
                    continue;
                }
                String hash = uploadedHash.get(slotId);
                SharedPreferences.Editor ed = coordPrefs.edit()
                        .putLong(K_LAST_PUSH_AT_PREFIX + slotId, at)
                        .putLong(K_IN_SYNC_AT_PREFIX + slotId, at);
                if (hash != null && !hash.isEmpty()) ed.putString(K_BUNDLE_HASH_PREFIX + slotId, hash);
                ed.commit();
                if (slotId < keepStreak.length) keepStreak[slotId] = 0;
            }

            // The listener is notified only when the active slot was wiped or had sections
            // changed. Changes to inactive slots alone stay silent.
            activeReloaded = activeWiped || !activeSections.isEmpty();
            if (activeWiped) {
                pm.reloadActiveSlot();
            } else if (!activeSections.isEmpty()) {
                Log.d(TAG, "applyResult: scoped reload for sections=" + activeSections);
                pm.notifySectionsChanged(activeSections);
            }
            if (repushDelayMs > 0L) schedulePushAfter("edit-preserved-during-sync", repushDelayMs);
        } finally {
            applying = false;
            // The decrement is posted to the main thread, not done here. SharedPreferences change
            // callbacks for the commits above are delivered on the main thread, so any already
            // queued behind this post still see applyEchoWindow > 0 and are not taken for rider
            // edits.
            mainHandler.post(() -> applyEchoWindow.decrementAndGet());
        }
        // The first apply after setSyncListener(non-null) stays silent, so the launch reconcile
        // does not raise a notice. Every later round that meets the conditions notifies.
        boolean wasFirstApplyComplete = firstApplyComplete;
        firstApplyComplete = true;
        if (changedSlots > 0 && activeReloaded && wasFirstApplyComplete) {
            SyncListener l = syncListener;
            if (l != null) {
                final int changed = changedSlots;
                mainHandler.post(() -> {
                    try { l.onServerChangesApplied(changed); }
                    catch (Throwable t) { Log.w(TAG, "SyncListener threw: " + t.getMessage()); }
                });
            }
        }
    }

    private void markLocalChanged(int slot) {
        long now = System.currentTimeMillis();
        // The stamp is taken on the caller's thread at edit time; only the prefs write is queued
        // on the apply thread. A slot below 0 stamps all SLOT_COUNT slots.
        applyExecutor.execute(() -> {
            SharedPreferences.Editor e = coordPrefs.edit();
            if (slot < 0) { // whole-file (global) change → every slot
                for (int s = 0; s < SLOT_COUNT; s++) e.putLong(K_LOCAL_CHANGED_AT_PREFIX + s, now);
            } else {
                e.putLong(K_LOCAL_CHANGED_AT_PREFIX + slot, now);
            }
            e.commit();
        });
    }

}
