package com.renvaren.dmdplayground.riderreports;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Facade + engine for the rider-reports feature. Reports are cached per map tile (memory + disk) and fetched on
 * demand; expired reports are filtered out by {@link #reportsIn}.
 * <p>
 * Writes (create, vote, undo) are queued in the store first and then sent with the bearer token from the
 * {@link TokenSource}; failed sends back off and are retried by {@link #kick()} or the next write. Own submissions are
 * remembered so the map can offer Undo for {@link #UNDO_WINDOW_MS}.
 * <p>
 * Threading - state-changing work runs on one background worker, tile downloads on a small pool; every listener
 * callback is posted to the main thread. Requests go out via {@link RiderReportsApi}.
 */
public final class RiderReports {

    private static final String TAG = "RiderReports";
    public static final String LOCAL_PREFIX = "local:";
    public static final long TILE_FRESH_MS = 3 * 60 * 1000L;
    /** Own reports are treated as "still undoable" for this long after a confirmed submission. */
    public static final long UNDO_WINDOW_MS = 12 * 60 * 60 * 1000L;
    /** Show a waiting (offline) report on the map for at most this long. */
    static final long PROVISIONAL_LIFE_MS = 12 * 60 * 60 * 1000L;
    private static final long TILE_RETRY_MS = 30 * 1000L;

    private static final String PREFS = "rider_reports";
    private static final String KEY_LAYER = "layer_enabled";

    /** Supplies the bearer token used for writes; null or empty means not signed in. */
    public interface TokenSource {
        @Nullable
        String token();
    }

    /** Called on the main thread with the id of the queued create, or -1 if queuing failed. */
    public interface SubmitCallback {
        void onQueued(long pendingId);
    }

    /**
     * Volatile so the double-checked read in get() sees a fully constructed instance.
     */
    private static volatile RiderReports instance;

    /** Process-wide instance. */
    @NonNull
    public static RiderReports get(@NonNull Context context) {
        RiderReports local = instance;
        if (local == null) {
            synchronized (RiderReports.class) {
                local = instance;
                if (local == null) {
                    // Application context, so the process-wide instance never holds on to an
                    // Activity.
                    local = new RiderReports(context.getApplicationContext());
                    instance = local;
                }
            }
        }
        return local;
    }

    private final Context app;
    private final RiderReportsApi api = new RiderReportsApi();
    private final RiderReportsDb store;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single thread: store writes, the send loop and the sending flag are only touched here, so
     * queued commands run in order and sendNow never overlaps itself.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r ->
            new Thread(r, "rider-reports"));
    /** Tile downloads run on their own small pool. */
    private final ExecutorService tilesIo = Executors.newFixedThreadPool(2, r ->
            new Thread(r, "rider-reports-tiles"));
    private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();

    /**
     * Tiles are replaced whole, never edited in place, so a thread iterating a tile's list never
     * sees it change.
     */
    private final Map<String, Tile> tiles = new ConcurrentHashMap<>();
    /**
     * tile key -> wall time of the last failed fetch, used for the TILE_RETRY_MS back-off.
     */
    private final Map<String, Long> failedAt = new ConcurrentHashMap<>();
    /**
     * Keys being fetched right now; stops both pool threads from fetching the same tile at once.
     */
    private final Set<String> inFlight = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** server reportId -> accepted wall time (local undo authorization) */
    private final Map<String, Long> mine = new ConcurrentHashMap<>();
    /** pending create id -> server report id (identity of my provisional once sent) */
    private final Map<Long, String> sentLocal = new ConcurrentHashMap<>();
    /** offline creates still waiting, shown as provisional map markers */
    private final Map<Long, RiderReport> waiting = new ConcurrentHashMap<>();
    /** server report id -> local: id of the provisional it replaced */
    private final Map<String, String> aliases = new ConcurrentHashMap<>();

    private volatile TokenSource tokenSource;
    /**
     * Only read and written on the worker thread.
     */
    private boolean sending;
    private int sendFailures;
    /**
     * Wall time before which sendNow does nothing; 0 means send at once.
     */
    private volatile long nextSendAt;

    /**
     * Guarded by the debugReports monitor.
     */
    private List<RiderReport> debugCache = Collections.emptyList();
    /**
     * -1 forces the first call to read the file, because a missing file yields a modification time
     * of 0.
     */
    private long debugCacheModified = -1L;

    private RiderReports(@NonNull Context app) {
        this.app = app;
        this.store = new RiderReportsDb(app);
        // Queued on the worker first, so restored state is in place before any later submit or
        // undo runs.
        worker.execute(() -> {
            try {
                // Prune first so expired rows are not restored.
                store.purgeExpired(System.currentTimeMillis());
                mine.putAll(store.getMineTimestamps());
                for (RiderReportsDb.OutboxItem creation : store.getOutbox()) {
                    // Only creates become map markers; votes and undos stay queued without one.
                    if (!"create".equals(creation.kind)) {
                        continue;
                    }
                    RiderReport provisional = provisional(new JSONObject(creation.body), creation.createdMs);
                    if (provisional != null) {
                        waiting.put(creation.id, provisional);
                    }
                }
                if (!waiting.isEmpty()) {
                    notifyChanged();
                }
            } catch (Exception e) {
                Log.w(TAG, "startup: " + e.getMessage());
            }
        });
    }

    /**
     * Builds the map marker for a queued create. The id is local: plus the body's client_uuid, so
     * the same create keeps the same id after a restart. It expires PROVISIONAL_LIFE_MS after
     * creation; null when the report can't be parsed.
     */
    static RiderReport provisional(JSONObject body, long createdMs) {
        try {
            // Works on a copy so the queued body stays as it is.
            JSONObject copy = new JSONObject(body.toString());
            copy.put("id", LOCAL_PREFIX + body.optString("client_uuid"));
            copy.put("created", createdMs);
            if (!copy.has("observed")) {
                copy.put("observed", createdMs);
            }
            copy.put("expires", createdMs + PROVISIONAL_LIFE_MS);
            copy.put("src", body.optString("source", "bike"));
            if (body.has("vehicle")) {
                copy.put("veh", body.optString("vehicle"));
            }
            return RiderReport.fromJson(copy);
        } catch (Exception ignore) {
            return null;
        }
    }

    /** The local: id of the provisional this server report replaced, or null. */
    @Nullable
    public String localAliasOf(@Nullable String reportId) {
        return reportId != null ? aliases.get(reportId) : null;
    }

    // -------------------------------------------------------------------------------------
    // configuration
    // -------------------------------------------------------------------------------------

    public void setTokenSource(@Nullable TokenSource source) {
        this.tokenSource = source;
    }

    public void clearTokenSource(@Nullable TokenSource source) {
        // Only the registered source may clear itself, so an old owner can't unset a newer one.
        if (source != null && this.tokenSource == source) {
            this.tokenSource = null;
        }
    }

    /** Layer switch, stored per profile; default on. */
    public boolean isLayerEnabled() {
        return prefs().getBoolean(profileKey(KEY_LAYER), true);
    }

    public void setLayerEnabled(boolean enabled) {
        prefs().edit().putBoolean(profileKey(KEY_LAYER), enabled).apply();
        notifyChanged();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String profileKey(String base) {
        try {
            // The key is scoped to the active profile; if that lookup throws, the unscoped key is
            // used.
            return ProfileManager.getInstance(app).scopedActiveKey(base);
        } catch (Exception e) {
            return base;
        }
    }

    public void addListener(@NonNull Runnable listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(@NonNull Runnable listener) {
        listeners.remove(listener);
    }

    private void notifyChanged() {
        // Posted, so listeners always run on the main thread whatever thread changed the state.
        main.post(() -> {
            for (Runnable listener : listeners) {
                // One throwing listener must not stop the rest.
                try {
                    listener.run();
                } catch (Exception e) {
                    Log.w(TAG, "listener: " + e.getMessage());
                }
            }
        });
    }

    // -------------------------------------------------------------------------------------
    // tile cache
    // -------------------------------------------------------------------------------------

    /**
     * Make sure these tiles no older than {@code maxAgeMs} are loaded (disk first, then server). Failed tiles are
     * retried at most every {@link #TILE_RETRY_MS}. Listeners are notified when a tile was loaded or a fetch failed.
     */
    public void ensureTiles(@Nullable List<String> keys, long maxAgeMs) {
        if (keys == null || keys.isEmpty()) {
            return;
        }
        // Copied now; the caller's list may change before the pool runs the task.
        List<String> wanted = new ArrayList<>(keys);
        tilesIo.execute(() -> {
            long now = System.currentTimeMillis();
            boolean changed = false;
            boolean failed = false;
            for (String key : wanted) {
                Tile tile = tiles.get(key);
                if (tile == null) {
                    // A disk copy goes into memory even when stale, so there is something to show
                    // while the server fetch runs.
                    tile = loadFromDisk(key);
                    if (tile != null) {
                        tiles.put(key, tile);
                        changed = true;
                    }
                }
                // A tile created by applyReport without a fetch has fetchedMs 0 and is always
                // refetched here.
                if (tile != null && now - tile.fetchedMs < maxAgeMs) {
                    continue;
                }
                Long lastFailure = failedAt.get(key);
                if (lastFailure != null && now - lastFailure < TILE_RETRY_MS) {
                    continue;
                }
                // add returns false when another thread is already fetching this key.
                if (!inFlight.add(key)) {
                    continue;
                }
                try {
                    if (fetchTile(key)) {
                        changed = true;
                    } else {
                        failed = true;
                    }
                } finally {
                    inFlight.remove(key);
                }
            }
            // A failed fetch notifies too, so the UI can react to it.
            if (changed || failed) {
                notifyChanged();
            }
        });
    }

    @Nullable
    private Tile loadFromDisk(String key) {
        try {
            Object[] cached = store.getCachedTile(key);
            if (cached == null) {
                return null;
            }
            // The stored entry is [json text, fetched wall time]; any other shape throws and
            // counts as no disk copy.
            return new Tile(parseReports(new JSONArray((String) cached[0])), (long) cached[1]);
        } catch (Exception ignore) {
            return null;
        }
    }

    private boolean fetchTile(String key) {
        int[] xy = RiderReportGeo.parseKey(key);
        RiderReportsApi.Result result = api.tile(xy[0], xy[1]);
        if (!result.ok()) {
            failedAt.put(key, System.currentTimeMillis());
            return false;
        }
        failedAt.remove(key);
        JSONArray reports = result.body.optJSONArray("reports");
        // A success without a reports array is kept as an empty, fresh tile.
        if (reports == null) {
            reports = new JSONArray();
        }
        long now = System.currentTimeMillis();
        // Memory is updated before the disk write, so a failing save still leaves the fresh tile
        // in use.
        tiles.put(key, new Tile(parseReports(reports), now));
        try {
            store.putTile(key, reports.toString(), now);
        } catch (Exception e) {
            Log.w(TAG, "saveTile: " + e.getMessage());
        }
        return true;
    }

    private static List<RiderReport> parseReports(JSONArray reports) {
        List<RiderReport> out = new ArrayList<>(reports.length());
        for (int i = 0; i < reports.length(); i++) {
            // Unparseable entries are skipped rather than failing the tile.
            RiderReport report = RiderReport.fromJson(reports.optJSONObject(i));
            if (report != null) {
                out.add(report);
            }
        }
        return out;
    }

    /** Active reports in these tiles plus waiting provisional ones, de-duplicated; expired ones are dropped here. */
    @NonNull
    public List<RiderReport> reportsIn(@Nullable Collection<String> keys) {
        List<RiderReport> out = new ArrayList<>();
        if (keys == null) {
            return out;
        }
        long now = System.currentTimeMillis();
        Set<String> seen = new HashSet<>();
        for (String key : keys) {
            Tile tile = tiles.get(key);
            if (tile == null) {
                continue;
            }
            for (RiderReport report : tile.reports) {
                // The same report can sit in more than one tile; seen keeps the first copy.
                if (report.isActiveAt(now) && seen.add(report.id)) {
                    out.add(report);
                }
            }
        }
        // pending offline creates appear immediately as provisional markers
        for (RiderReport provisional : waiting.values()) {
            // A provisional counts only for the tile its own position falls in.
            if (keys.contains(RiderReportGeo.key(RiderReportGeo.tileX(provisional.lon),
                    RiderReportGeo.tileY(provisional.lat)))
                    && provisional.isActiveAt(now) && seen.add(provisional.id)) {
                out.add(provisional);
            }
        }
        return out;
    }

    /**
     * Test reports read from {@code rider_reports_debug.json} in the external files dir, re-read only when the file's
     * modification time changes.
     */
    @NonNull
    private synchronized List<RiderReport> debugReports() {
        try {
            File dir = app.getExternalFilesDir(null);
            File file = dir != null ? new File(dir, "rider_reports_debug.json") : null;
            // No dir, no file or a directory all give 0, which means an empty list.
            long modified = file != null && file.isFile() ? file.lastModified() : 0L;
            if (modified == debugCacheModified) {
                return debugCache;
            }
            // Stored before parsing, so a broken file is not re-read until its modification time
            // changes.
            debugCacheModified = modified;
            if (modified == 0L) {
                debugCache = Collections.emptyList();
            } else {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                debugCache = parseReports(new JSONArray(text));
                Log.d(TAG, "debug reports loaded: " + debugCache.size());
            }
        } catch (Exception e) {
            debugCache = Collections.emptyList();
            Log.w(TAG, "debug reports: " + e.getMessage());
        }
        return debugCache;
    }

    /** When the loaded report snapshot covering these tiles was fetched (0 if any tile is missing / no tiles). */
    public long oldestLoadMs(@NonNull Collection<String> keys) {
        // Example: tiles fetched at 1000 and 4000 give 1000. An empty key list leaves MAX_VALUE
        // and returns 0, and a tile merged in by applyReport without a fetch makes the result 0 as
        // well.
        long oldest = Long.MAX_VALUE;
        for (String key : keys) {
            Tile tile = tiles.get(key);
            if (tile == null) {
                return 0L;
            }
            oldest = Math.min(oldest, tile.fetchedMs);
        }
        return oldest == Long.MAX_VALUE ? 0L : oldest;
    }

    // -------------------------------------------------------------------------------------
    // undo authorization
    // -------------------------------------------------------------------------------------

    public boolean isMine(@Nullable String reportId) {
        // Any local: id is own; a server id counts only once recorded in mine.
        return reportId != null && (reportId.startsWith(LOCAL_PREFIX) || mine.containsKey(reportId));
    }

    /** An offline provisional, or a confirmed own report younger than {@link #UNDO_WINDOW_MS}. */
    public boolean canUndo(@Nullable String reportId) {
        if (reportId != null && reportId.startsWith(LOCAL_PREFIX)) {
            return true;
        }
        Long accepted = reportId != null ? mine.get(reportId) : null;
        // Example: a report accepted 13 hours ago is past the 12-hour window, so false while
        // isMine stays true.
        return accepted != null && System.currentTimeMillis() - accepted < UNDO_WINDOW_MS;
    }

    // -------------------------------------------------------------------------------------
    // commands
    // -------------------------------------------------------------------------------------

    /** Queue a create and try to send it right away. */
    public void submit(@NonNull JSONObject body, @Nullable SubmitCallback callback) {
        worker.execute(() -> {
            long queuedId = -1L;
            try {
                body.put("action", "create");
                // Set before enqueue so every retry sends the same client_uuid and the marker id
                // stays stable.
                body.put("client_uuid", UUID.randomUUID().toString());
                long createdMs = System.currentTimeMillis();
                queuedId = store.enqueueOutbox("create", body.toString(), createdMs);
                // A non-positive id means the row was not stored; no marker is shown then.
                if (queuedId > 0L) {
                    RiderReport provisional = provisional(body, createdMs);
                    if (provisional != null) {
                        waiting.put(queuedId, provisional);
                        notifyChanged();
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "submit: " + e.getMessage());
            }
            // The callback runs even when queuing failed, with -1.
            if (callback != null) {
                long result = queuedId;
                main.post(() -> callback.onQueued(result));
            }
            // Drains everything due in the queue, not only this create.
            sendNow();
        });
    }

    /** Undo by pending row - either an offline create still waiting, or a sent one remembered by this client. */
    public void undo(long pendingId) {
        worker.execute(() -> {
            // removePending succeeding means the create had not been sent yet; dropping the row is
            // enough.
            if (pendingId > 0L && store.deleteOutbox(pendingId)) {
                if (waiting.remove(pendingId) != null) {
                    notifyChanged();
                }
                return;
            }
            // Otherwise the create was already sent; removing the mapping makes a second undo of
            // the same row a no-op.
            String reportId = sentLocal.remove(pendingId);
            if (reportId != null) {
                queueUndo(reportId);
            }
        });
    }

    /** Undo by report id, e.g. a map marker's. */
    public void undoReport(@NonNull String reportId) {
        worker.execute(() -> queueUndo(reportId));
    }

    private void queueUndo(String reportId) {
        if (reportId != null && reportId.startsWith(LOCAL_PREFIX)) {
            // an offline create that never reached the server: kill it instead of undoing
            for (Map.Entry<Long, RiderReport> entry : waiting.entrySet()) {
                // Only a row still in the store is removed; if a send already removed it, the loop
                // goes on to the aliases.
                if (reportId.equals(entry.getValue().id) && store.deleteOutbox(entry.getKey())) {
                    waiting.remove(entry.getKey());
                    notifyChanged();
                    return;
                }
            }
            // already sent: undo the server report it became
            for (Map.Entry<String, String> entry : aliases.entrySet()) {
                if (reportId.equals(entry.getValue())) {
                    queueUndo(entry.getKey());
                    return;
                }
            }
            return;
        }
        try {
            JSONObject body = new JSONObject()
                    .put("action", "undo")
                    .put("report_id", reportId);
            store.enqueueOutbox("undo", body.toString(), System.currentTimeMillis());
            // Removed from the map and from mine at queue time, before the server confirms;
            // applySuccess removes it again on success.
            removeFromTiles(reportId);
            mine.remove(reportId);
            store.deleteMine(reportId);
            notifyChanged();
        } catch (Exception e) {
            Log.w(TAG, "undo: " + e.getMessage());
        }
        sendNow();
    }

    public void vote(@NonNull String reportId, @NonNull String vote, double lat, double lon, @Nullable String vehicle) {
        worker.execute(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("action", "vote")
                        .put("report_id", reportId)
                        .put("vote", vote);
                // NaN means no position; lat and lon are sent together or not at all.
                if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                    body.put("lat", lat).put("lon", lon);
                }
                if (vehicle != null && !vehicle.isEmpty()) {
                    body.put("vehicle", vehicle);
                }
                body.put("observed", System.currentTimeMillis());
                store.enqueueOutbox("vote", body.toString(), System.currentTimeMillis());
            } catch (Exception e) {
                Log.w(TAG, "vote: " + e.getMessage());
            }
            sendNow();
        });
    }

    /** Re-drain the pending queue; no-op when nothing is due. */
    public void kick() {
        worker.execute(this::sendNow);
    }

    /** Number of pending items not yet confirmed to the server; main-thread callback. */
    public void pendingCount(@NonNull IntConsumer consumer) {
        worker.execute(() -> {
            int count;
            try {
                count = store.getOutbox().size();
            } catch (Exception e) {
                count = 0;
            }
            int result = count;
            main.post(() -> consumer.accept(result));
        });
    }

    private void sendNow() {
        // Backing off or already sending: leave the queue for kick() or the next write.
        if (sending || System.currentTimeMillis() < nextSendAt) {
            return;
        }
        TokenSource source = this.tokenSource;
        String token = source != null ? source.token() : null;
        if (token == null || token.isEmpty()) {
            return; // keep the queue; kick() retries once signed in
        }
        sending = true;
        boolean changed = false;
        try {
            // Items go out in store order; the loop stops at the first one to retry, so later
            // items never overtake it.
            for (RiderReportsDb.OutboxItem pending : store.getOutbox()) {
                JSONObject body = new JSONObject(pending.body);
                RiderReportsApi.Result result = api.post(body, token);
                switch (outcomeOf(result)) {
                    case OK:
                        store.deleteOutbox(pending.id);
                        RiderReport provisional = waiting.remove(pending.id);
                        changed |= provisional != null;
                        // applySuccess fills sentLocal for a create, so the alias lookup below
                        // must come after it.
                        changed |= applySuccess(pending, body, result.body);
                        if (provisional != null) {
                            String sentId = sentLocal.get(pending.id);
                            if (sentId != null) {
                                // Lets localAliasOf map the server report back to the marker id
                                // the map showed before.
                                aliases.put(sentId, provisional.id);
                            }
                        }
                        break;
                    case RETRY_LATER:
                        store.recordAttemptFailure(pending.id, "http " + result.code + " " + result.errorCode());
                        sendFailures++;
                        // Back-off doubles from 30 s: failure 1 -> 30 s, 2 -> 60 s, 5 -> 480 s;
                        // from failure 6 on, 30 s << 5 is 960 s, capped at 900 s.
                        nextSendAt = System.currentTimeMillis()
                                + Math.min(15 * 60 * 1000L, 30 * 1000L * (1L << Math.min(5, sendFailures - 1)));
                        // Returning skips the counter reset below; finally still clears sending
                        // and notifies.
                        return;
                    case DROP:
                    default:
                        store.deleteOutbox(pending.id);
                        changed |= waiting.remove(pending.id) != null;
                        Log.w(TAG, pending.kind + " dropped: http " + result.code + " " + result.errorCode());
                        if ("vote".equals(pending.kind) && result.body != null) {
                            // a rejected vote may still carry the report - align local state with it
                            changed |= applyReport(result.body.optJSONObject("report"));
                        }
                        break;
                }
            }
            // Reached only when the whole queue was handled, so the back-off starts over.
            sendFailures = 0;
            nextSendAt = 0L;
        } catch (Exception e) {
            // An exception leaves the back-off unchanged; unsent items stay queued for the next
            // attempt.
            Log.w(TAG, "send: " + e.getMessage());
        } finally {
            sending = false;
            if (changed) {
                notifyChanged();
            }
        }
    }

    enum Outcome { OK, DROP, RETRY_LATER }

    static Outcome outcomeOf(RiderReportsApi.Result result) {
        if (result.ok()) {
            return Outcome.OK;
        }
        // 0 is a network failure, 401/403 wait for a valid token, 5xx is a server fault; all keep
        // the item for a retry.
        if (result.code == 0 || result.code == 401 || result.code == 403 || result.code >= 500) {
            return Outcome.RETRY_LATER;
        }
        if (result.code == 429 && !"daily_cap".equals(result.errorCode())) {
            // rate limited but not the daily cap: try again later
            return Outcome.RETRY_LATER;
        }
        // Everything else is dropped: the daily cap, other 4xx, and a 200 whose body lacks success
        // true.
        return Outcome.DROP;
    }

    private boolean applySuccess(RiderReportsDb.OutboxItem pending, JSONObject body, JSONObject response) {
        if ("undo".equals(pending.kind)) {
            removeFromTiles(body.optString("report_id"));
            return true;
        }
        JSONObject report = response.optJSONObject("report");
        if ("create".equals(pending.kind)) {
            RiderReport created = RiderReport.fromJson(report);
            if (created != null) {
                boolean merged = response.optBoolean("merged", false);
                boolean idempotentReplay = response.optBoolean("existing", false);
                // A merge into another report is not own, unless the server marks this as a replay
                // of an earlier create.
                if (!merged || idempotentReplay) {
                    // a genuinely own submission (a merge just bumped somebody's report)
                    long now = System.currentTimeMillis();
                    mine.put(created.id, now);
                    store.insertMine(created.id, body.optString("client_uuid"), created.type, now);
                }
                // Recorded even for a merge, so undo(pendingId) can still reach the report.
                sentLocal.put(pending.id, created.id);
            }
        }
        return applyReport(report);
    }

    /** Merge a server report object into the tile where its position belongs. */
    private boolean applyReport(@Nullable JSONObject json) {
        RiderReport report = RiderReport.fromJson(json);
        if (report == null) {
            return false;
        }
        if (!report.isActiveAt(System.currentTimeMillis())) {
            // a response may already carry an expired report: drop any local copy mirroring it
            return removeFromTiles(report.id);
        }
        String key = RiderReportGeo.key(RiderReportGeo.tileX(report.lon), RiderReportGeo.tileY(report.lat));
        tiles.compute(key, (k, tile) -> {
            // Works on a copy; a tile not yet loaded is created with fetchedMs 0 so ensureTiles still
            // fetches it.
            List<RiderReport> updated = new ArrayList<>(tile != null ? tile.reports : Collections.emptyList());
            // Backwards so a removal doesn't shift indexes not yet visited.
            for (int i = updated.size() - 1; i >= 0; i--) {
                if (updated.get(i).id.equals(report.id)) {
                    updated.remove(i);
                }
            }
            updated.add(report);
            return new Tile(updated, tile != null ? tile.fetchedMs : 0L);
        });
        return true;
    }

    private boolean removeFromTiles(String reportId) {
        if (reportId == null) {
            return false;
        }
        boolean removed = false;
        // Iterates a snapshot so concurrent tile updates don't disturb the loop.
        for (Map.Entry<String, Tile> entry : new HashMap<>(tiles).entrySet()) {
            List<RiderReport> copy = new ArrayList<>(entry.getValue().reports);
            if (copy.removeIf(report -> reportId.equals(report.id))) {
                // Removed from the tile as it is now, so a fetch stored meanwhile is kept.
                tiles.computeIfPresent(entry.getKey(), (k, tile) -> {
                    List<RiderReport> kept = new ArrayList<>(tile.reports);
                    kept.removeIf(report -> reportId.equals(report.id));
                    return new Tile(kept, tile.fetchedMs);
                });
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Immutable snapshot of one tile: its reports and the wall time they were fetched, 0 if never
     * fetched.
     */
    private static final class Tile {
        final List<RiderReport> reports;
        final long fetchedMs;

        Tile(List<RiderReport> reports, long fetchedMs) {
            this.reports = reports;
            this.fetchedMs = fetchedMs;
        }
    }
}
