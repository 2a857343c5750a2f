package com.renvaren.dmdplayground.riderreports;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.profile.ProfileManager;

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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton for rider reports. It keeps a persistent outbox of create, vote and undo actions,
 * drained on one io thread, and a tile cache filled by a two-thread pool. It shows optimistic
 * "local:" reports until the server confirms them. Listeners always run on the main thread.
 */
public final class RiderReportsManager {

    private static final String TAG = "RiderReports";
    private static final String ACTION_CREATE = "create";
    private static final String ACTION_VOTE = "vote";
    private static final String ACTION_UNDO = "undo";

    /**
     * Reports live 12 hours (43,200,000 ms). Placeholders expire this long after their queue time,
     * and own server reports count as recent for this long.
     */
    private static final long EVENT_TTL_MS    = 12L * 60L * 60L * 1000L;
    /**
     * A tile whose fetch failed is skipped for 30 s before another attempt.
     */
    private static final long RETRY_MS        = 30L * 1000L;
    /**
     * Outbox backoff doubles per consecutive failure: 30, 60, 120, 240, 480 s. From the sixth
     * failure on, 30 s << 5 = 960 s is capped at 900 s.
     */
    private static final long BACKOFF_BASE_MS = 30L * 1000L;
    private static final long BACKOFF_MAX_MS  = 15L * 60L * 1000L;

    public static volatile RiderReportsManager instance;

    public final Context appContext;
    public final RiderReportsDb store;
    public final ReportApiClient apiClient = new ReportApiClient();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Outbox work runs here one task at a time. The sending flag and the failure count are plain
     * fields read and written without locks, so keep outbox calls on this executor.
     */
    public final ExecutorService ioExecutor =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "rider-reports"));
    /**
     * Two tile fetches may run at once; loadingTiles stops both from fetching the same key.
     */
    public final ExecutorService tileExecutor =
            Executors.newFixedThreadPool(2, r -> new Thread(r, "rider-reports-tiles"));

    public final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    /** tile key -> cached tile. */
    public final Map<String, CachedTile> tileCache = new ConcurrentHashMap<>();
    /**
     * Tile key -> time of the last failed fetch; the entry is cleared when a fetch succeeds.
     */
    public final Map<String, Long> tileRetryAt = new ConcurrentHashMap<>();
    /**
     * Keys with a fetch in progress. When add() returns false, another worker already owns the
     * key.
     */
    public final Set<String> loadingTiles =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** reportId -> epoch ms; "mine" set hydrated from DB. */
    public final Map<String, Long> reportCreatedAt = new ConcurrentHashMap<>();
    /** outbox row id -> server-assigned report id, set after a successful create. */
    public final Map<Long, String> queueIdToReportId = new ConcurrentHashMap<>();
    /**
     * Optimistic local-only reports, keyed by outbox row id. Rebuilt from the queued
     * creates at startup and removed once their outbox row is dequeued.
     */
    public final Map<Long, RiderReport> localReports = new ConcurrentHashMap<>();
    /**
     * Server-assigned report id -> the optimistic local report's id ("local:<uuid>"),
     * recorded after a create confirms so an undo of the local id reaches the server report.
     */
    public final Map<String, String> localIdByServerId = new ConcurrentHashMap<>();
    /** Supplies the signed-in rider's token; read from ioExecutor. */
    public volatile TokenProvider tokenProvider;

    public boolean sending;
    public int failureCount;
    public volatile long backoffUntil;
    public List<String> tileKeys = Collections.emptyList();
    public long lastTileSync = -1L;

    /** Supplies the signed-in rider's API token. */
    public interface TokenProvider {
        String getToken();
    }

    /** Called on the main thread with the outbox row id (-1 when queuing failed). */
    public interface SubmitCallback {
        void onSubmitted(long outboxId);
    }

    public enum SendOutcome { OK, DROP, RETRY_LATER }

    public RiderReportsManager(Context appContext) {
        this.appContext = appContext;
        this.store = new RiderReportsDb(appContext);
        // Startup work runs on the io thread. A failure is only logged, which can leave the maps
        // partly filled.
        ioExecutor.execute(() -> {
            try {
                long now = System.currentTimeMillis();
                store.purgeExpired(now);
                reportCreatedAt.putAll(store.getMineTimestamps());
                for (RiderReportsDb.OutboxItem item : store.getOutbox()) {
                    // Only creates get a placeholder; votes and undos act on reports that already
                    // exist.
                    if (!ACTION_CREATE.equals(item.kind)) continue;
                    // The row's own queue time is used, so a placeholder keeps its original expiry
                    // across restarts.
                    RiderReport optimistic = buildLocalReport(new JSONObject(item.body), item.createdMs);
                    if (optimistic != null) localReports.put(item.id, optimistic);
                }
                if (!localReports.isEmpty()) notifyListeners();
            } catch (Exception e) {
                Log.w(TAG, "startup: " + e.getMessage());
            }
        });
    }

    // ---- Send outcome & parsing ----------------------------------------------

    public static SendOutcome classifyResponse(ReportApiClient.ApiResponse r) {
        // Success needs HTTP 200 plus success:true in the body. A 200 carrying an error body
        // therefore ends up as DROP.
        if (r.isSuccess()) return SendOutcome.OK;
        // Status 0 is how ReportApiClient reports a network failure.
        if (r.statusCode == 0 || r.statusCode == 401 || r.statusCode == 403 || r.statusCode >= 500) {
            return SendOutcome.RETRY_LATER;   // offline / session / server trouble: replay later
        }
        if (r.statusCode == 429 && !"daily_cap".equals(r.errorCode())) {
            return SendOutcome.RETRY_LATER;   // rate limited: wait it out
        }
        return SendOutcome.DROP;              // daily cap and other client errors: a replay can't succeed
    }

    /**
     * Entries that are not objects or fail to parse are skipped, so the list can be shorter than
     * the array.
     */
    public static List<RiderReport> parseReports(JSONArray arr) {
        List<RiderReport> out = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            RiderReport r = RiderReport.fromJson(arr.optJSONObject(i));
            if (r != null) out.add(r);
        }
        return out;
    }

    /** Builds the optimistic "local:<uuid>" report shown for a queued create; null if it can't be parsed. */
    public static RiderReport buildLocalReport(JSONObject body, long createdMs) {
        try {
            // Works on a copy, so the placeholder fields never reach the queued request body.
            JSONObject json = new JSONObject(body.toString());
            // The "local:" prefix is what isOwnReport, isRecentlyCreated and undoNow test for.
            json.put("id", "local:" + body.optString("client_uuid"));
            json.put("created", createdMs);
            // A caller-supplied observed time is kept; otherwise the queue time is used.
            if (!json.has("observed")) {
                json.put("observed", createdMs);
            }
            json.put("expires", createdMs + EVENT_TTL_MS);
            json.put("src", body.optString("source", "bike"));
            if (body.has("vehicle")) {
                json.put("veh", body.optString("vehicle"));
            }
            return RiderReport.fromJson(json);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- Instance & wiring ---------------------------------------------------

    public static RiderReportsManager getInstance(Context ctx) {
        // Double-checked locking on the volatile field. The application context is stored so the
        // singleton never holds an Activity.
        RiderReportsManager inst = instance;
        if (inst == null) {
            synchronized (RiderReportsManager.class) {
                inst = instance;
                if (inst == null) {
                    inst = new RiderReportsManager(ctx.getApplicationContext());
                    instance = inst;
                }
            }
        }
        return inst;
    }

    /**
     * A runnable registered twice still runs only once per notification.
     */
    public void addListener(Runnable l) { listeners.addIfAbsent(l); }
    public void removeListener(Runnable l) { listeners.remove(l); }

    public void setTokenProvider(TokenProvider provider) {
        this.tokenProvider = provider;
    }

    /** Drops {@code provider} if it is still the one registered. */
    public void clearTokenProvider(TokenProvider provider) {
        // Compared by identity, so an old provider clearing itself cannot remove a newer one.
        if (provider != null && this.tokenProvider == provider) {
            this.tokenProvider = null;
        }
    }

    public final SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return appContext.getSharedPreferences("rider_reports", 0);
    }

    /** Profile-scoped preference key; the plain key when the profile can't be resolved. */
    public final String prefKey(String key) {
        try {
            return ProfileManager.getInstance(appContext).scopedActiveKey(key);
        } catch (Exception e) {
            return key;
        }
    }

    public boolean isLayerEnabled() {
        // Defaults to true, so the layer shows until the rider turns it off for the profile.
        return prefs().getBoolean(prefKey("layer_enabled"), true);
    }

    public void setLayerEnabled(boolean enabled) {
        prefs().edit().putBoolean(prefKey("layer_enabled"), enabled).apply();
        notifyListeners();
    }

    public boolean isRecentlyCreated(String reportId) {
        if (reportId != null && reportId.startsWith("local:")) return true; // still in flight
        Long at = reportId != null ? reportCreatedAt.get(reportId) : null;
        // For server reports, the 12 h window starts when the create was confirmed, not when it
        // was queued.
        return at != null && (System.currentTimeMillis() - at) < EVENT_TTL_MS;
    }

    public boolean isOwnReport(String reportId) {
        return reportId != null && (reportId.startsWith("local:") || reportCreatedAt.containsKey(reportId));
    }

    /**
     * The local id ("local:<uuid>") of the optimistic report that became server
     * report {@code serverId}, or null.
     */
    public String resolveLocalId(String serverId) {
        return serverId != null ? localIdByServerId.get(serverId) : null;
    }

    /**
     * Returns the fetch time of the stalest tile. It returns 0 when any key is uncached or keys is
     * empty, which forces a refresh.
     */
    public long oldestTileTime(Collection<String> keys) {
        long oldest = Long.MAX_VALUE;
        for (String key : keys) {
            CachedTile cached = tileCache.get(key);
            if (cached == null) return 0L;   // an uncached tile is older than anything
            oldest = Math.min(oldest, cached.fetchedAt);
        }
        return oldest == Long.MAX_VALUE ? 0L : oldest;
    }

    // ---- Map ingredient ------------------------------------------------------

    /** Active (un-expired) cached reports on the given tiles, de-duplicated by id. */
    public List<RiderReport> reportsForTiles(Collection<String> keys) {
        List<RiderReport> out = new ArrayList<>();
        if (keys == null) return out;
        long now = System.currentTimeMillis();
        // A report cached in several tiles is listed once.
        Set<String> seen = new HashSet<>();
        for (String key : keys) {
            CachedTile tile = tileCache.get(key);
            if (tile == null) continue;
            for (RiderReport report : tile.reports) {
                if (report.isActiveAt(now) && seen.add(report.id)) out.add(report);
            }
        }
        // Overlay not-yet-confirmed optimistic local reports.
        for (RiderReport local : localReports.values()) {
            // A placeholder is placed by its own position and shows only if that tile is among the
            // keys.
            String key = RouteGeometry.tileKey(RouteGeometry.lonToTileX(local.lon),
                    RouteGeometry.latToTileY(local.lat));
            if (keys.contains(key) && local.isActiveAt(now) && seen.add(local.id)) out.add(local);
        }
        return out;
    }

    /**
     * Fetch whatever tiles of {@code keys} have nothing cached or are older than
     * {@code maxAgeMs}. A tile that just failed backs off by {@code RETRY_MS} instead
     * of being retried on every call. Off the main thread; one batch notification when
     * anything changed.
     */
    public void loadTiles(List<String> keys, long maxAgeMs) {
        if (keys == null || keys.isEmpty()) return;
        // Copied so the caller can change its list after this returns.
        final List<String> request = new ArrayList<>(keys);
        tileExecutor.execute(() -> {
            long now = System.currentTimeMillis();
            boolean changed = false;
            boolean fetchFailed = false;
            for (String key : request) {
                CachedTile existing = tileCache.get(key);
                // On a memory miss the stored copy is loaded first; if it is stale it is still
                // refetched below.
                if (existing == null) {
                    CachedTile cached = loadTileFromStore(key);
                    if (cached != null) {
                        tileCache.put(key, cached);
                        existing = cached;
                        changed = true;
                    }
                }
                // A maxAgeMs of 0 or less always refetches, subject to the retry gate.
                if (existing != null && (now - existing.fetchedAt) < maxAgeMs) continue;
                Long lastTry = tileRetryAt.get(key);
                if (lastTry != null && (now - lastTry) < RETRY_MS) continue;
                if (!loadingTiles.add(key)) continue;   // already being fetched
                try {
                    fetchFailed |= !fetchTile(key);
                    changed = true;
                } finally {
                    // Frees the key even if fetchTile throws, so later calls can try it again.
                    loadingTiles.remove(key);
                }
            }
            // Notify only when something was loaded or attempted.
            if (changed || fetchFailed) notifyListeners();
        });
    }

    /**
     * row[0] is the reports JSON text and row[1] the fetch time. A missing or unreadable row
     * returns null, so the caller fetches from the network.
     */
    public final CachedTile loadTileFromStore(String key) {
        try {
            Object[] row = store.getCachedTile(key);
            if (row == null) return null;
            return new CachedTile(parseReports(new JSONArray((String) row[0])), (Long) row[1]);
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns false when the tile could not be fetched (network / server error). */
    public final boolean fetchTile(String key) {
        int[] xy = RouteGeometry.parseTileKey(key);
        ReportApiClient.ApiResponse resp = apiClient.fetchTile(xy[0], xy[1]);
        if (!resp.isSuccess()) {
            // The previously cached tile stays in place; only the retry gate is set.
            tileRetryAt.put(key, System.currentTimeMillis());
            return false;
        }
        tileRetryAt.remove(key);
        JSONArray arr = resp.body.optJSONArray("reports");
        // A success without a reports array caches an empty tile, which then counts as fresh.
        if (arr == null) arr = new JSONArray();
        long now = System.currentTimeMillis();
        // The memory cache is updated first, so a failed write only loses the tile across a
        // restart.
        synchronized (tileCache) {
            tileCache.put(key, new CachedTile(parseReports(arr), now));
        }
        try {
            store.putTile(key, arr.toString(), now);
        } catch (Exception e) {
            Log.w(TAG, "saveTile: " + e.getMessage());
        }
        return true;
    }

    // ---- Drain / reconcile ---------------------------------------------------

    /** Drain the outbox now. */
    public void refresh() {
        // flushQueue assumes it runs on the io thread.
        ioExecutor.execute(this::flushQueue);
    }

    public final void flushQueue() {
        // Skipped while a drain is running or during backoff; nothing here reschedules it.
        if (sending || System.currentTimeMillis() < backoffUntil) return;
        TokenProvider tp = tokenProvider;
        String token = tp != null ? tp.getToken() : null;
        if (token == null || token.isEmpty()) return;   // signed out: keep queued, no call

        sending = true;
        boolean changed = false;
        try {
            // Items go in store order, and one RETRY_LATER stops the batch, so later items wait
            // behind it.
            for (RiderReportsDb.OutboxItem item : store.getOutbox()) {
                JSONObject body = new JSONObject(item.body);
                ReportApiClient.ApiResponse resp = apiClient.postReport(body, token);
                SendOutcome outcome = classifyResponse(resp);
                if (outcome == SendOutcome.RETRY_LATER) {
                    store.recordAttemptFailure(item.id,
                            "http " + resp.statusCode + " " + resp.errorCode());
                    failureCount++;
                    // For example, a third consecutive failure gives 30 s << 2 = 120 s.
                    long delay = Math.min(BACKOFF_MAX_MS, BACKOFF_BASE_MS << Math.min(5, failureCount - 1));
                    backoffUntil = System.currentTimeMillis() + delay;
                    return;   // session / offline / rate limit: stop the batch, replay later
                }
                store.deleteOutbox(item.id);   // confirmed OK, or a permanent reject
                // The placeholder is dropped on both OK and DROP. On OK the server's copy replaces
                // it through mergeReport.
                RiderReport localOptimistic = localReports.remove(item.id); // server-reconciled
                if (localOptimistic != null) changed = true;
                if (outcome == SendOutcome.DROP) {
                    Log.w(TAG, item.kind + " dropped: http " + resp.statusCode + " " + resp.errorCode());
                    if (ACTION_VOTE.equals(item.kind) && resp.body != null) {   // a rejected vote may carry the report
                        changed |= mergeReport(resp.body.optJSONObject("report"));
                    }
                    continue;
                }
                changed |= handleSendResponse(item, body, resp.body);
                // Record the real server id -> optimistic id so an undo of the
                // local-only placeholder reaches the server report.
                String remoteId = localOptimistic != null ? queueIdToReportId.get(item.id) : null;
                if (remoteId != null) localIdByServerId.put(remoteId, localOptimistic.id);
            }
            // Only a pass with no RETRY_LATER resets the backoff.
            failureCount = 0;
            backoffUntil = 0L;
        } catch (Exception e) {
            Log.w(TAG, "send: " + e.getMessage());
        } finally {
            sending = false;
            if (changed) notifyListeners();
        }
    }

    /** Returns true when the state changed and listeners should refresh. */
    public final boolean handleSendResponse(RiderReportsDb.OutboxItem item, JSONObject reqBody,
                                            JSONObject respBody) {
        if (ACTION_UNDO.equals(item.kind)) {
            // The report is removed by the id that was sent, not by anything in the response.
            removeReportFromTiles(reqBody.optString("report_id"));
            return true;
        }
        // respBody is non-null here, because only an OK outcome gets this far and isSuccess
        // requires a body.
        JSONObject reportJson = respBody.optJSONObject("report");
        if (ACTION_CREATE.equals(item.kind)) {
            RiderReport created = RiderReport.fromJson(reportJson);
            if (created != null) {
                boolean merged = respBody.optBoolean("merged", false);
                boolean existing = respBody.optBoolean("existing", false);
                if (!merged || existing) {   // a create merged into another report is not "mine"
                    long now = System.currentTimeMillis();
                    // Timestamped at confirmation, not at queue time.
                    reportCreatedAt.put(created.id, now);
                    store.insertMine(created.id, reqBody.optString("client_uuid"), created.type, now);
                }
                // Remember which report this queue entry became.
                queueIdToReportId.put(item.id, created.id);
            }
        }
        // Creates and votes both patch the returned report into the tile cache.
        return mergeReport(reportJson);
    }

    /** Patch one report (send response or rejected vote) into its tile cache. */
    public final boolean mergeReport(JSONObject json) {
        RiderReport fresh = RiderReport.fromJson(json);
        if (fresh == null) return false;
        // An inactive report is removed from every cached tile instead of being patched in.
        if (!fresh.isActiveAt(System.currentTimeMillis())) {
            return removeReportFromTiles(fresh.id);   // no longer active: drop it from the tiles
        }
        String key = RouteGeometry.tileKey(RouteGeometry.lonToTileX(fresh.lon),
                RouteGeometry.latToTileY(fresh.lat));
        synchronized (tileCache) {
            CachedTile tile = tileCache.get(key);
            // Lists inside CachedTile are copied, not edited in place, so readers holding the old tile
            // are unaffected.
            List<RiderReport> reports = new ArrayList<>(tile != null ? tile.reports : Collections.<RiderReport>emptyList());
            // Walks backwards so remove(i) skips no entries.
            for (int i = reports.size() - 1; i >= 0; i--) {
                if (reports.get(i).id.equals(fresh.id)) reports.remove(i);
            }
            reports.add(fresh);
            // The tile's fetch time is kept. A tile that was never fetched gets 0, so loadTiles still
            // treats it as stale.
            tileCache.put(key, new CachedTile(reports, tile != null ? tile.fetchedAt : 0L));
        }
        return true;
    }

    public final boolean removeReportFromTiles(String reportId) {
        if (reportId == null) return false;
        boolean changed = false;
        // Iterates a snapshot because entries are replaced in the loop. Every tile is searched
        // because only the id is known.
        synchronized (tileCache) {
            for (Map.Entry<String, CachedTile> e : new HashMap<>(tileCache).entrySet()) {
                List<RiderReport> reports = new ArrayList<>(e.getValue().reports);
                if (reports.removeIf(r -> reportId.equals(r.id))) {
                    tileCache.put(e.getKey(), new CachedTile(reports, e.getValue().fetchedAt));
                    changed = true;
                }
            }
        }
        return changed;
    }

    // ---- Rider actions (enqueue, optimistic UI, drain) -----------------------

    /** Queues a new report, shows it optimistically and tries to send it; errors are only logged. */
    public void submitReport(JSONObject body, SubmitCallback cb) {
        ioExecutor.execute(() -> {
            long id = -1L;
            try {
                // This edits the caller's JSONObject in place.
                body.put("action", ACTION_CREATE);
                body.put("client_uuid", UUID.randomUUID().toString());
                long now = System.currentTimeMillis();
                id = store.enqueueOutbox(ACTION_CREATE, body.toString(), now);
                // Only a positive row id gets a placeholder.
                RiderReport optimistic = id > 0 ? buildLocalReport(body, now) : null;
                if (optimistic != null) {
                    localReports.put(id, optimistic);
                    notifyListeners();
                }
            } catch (Exception e) {
                Log.w(TAG, "submit: " + e.getMessage());
            }
            final long outboxId = id;
            // The callback receives -1 when queuing threw.
            if (cb != null) mainHandler.post(() -> cb.onSubmitted(outboxId));
            // Flushes even after a failure, so earlier queued items still drain.
            flushQueue();
        });
    }

    /**
     * Withdraws a submitted report by its outbox row id: drops it while still queued,
     * otherwise undoes the server report it became.
     */
    public void undoSubmission(long outboxId) {
        ioExecutor.execute(() -> {
            // The drain runs on this same thread, so a row still present here has not been sent
            // yet.
            if (outboxId > 0L && store.deleteOutbox(outboxId)) {
                if (localReports.remove(outboxId) != null) {
                    notifyListeners();
                }
            } else {
                // This mapping lives only in memory, so it covers only creates confirmed since
                // this instance started.
                String reportId = queueIdToReportId.remove(outboxId);
                if (reportId != null) undoNow(reportId);
            }
        });
    }

    public void vote(String reportId, String vote, double lat, double lon, String vehicle) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("action", ACTION_VOTE)
                        .put("report_id", reportId)
                        .put("vote", vote);
                // A NaN coordinate means no position; lat and lon are always sent together.
                if (!Double.isNaN(lat) && !Double.isNaN(lon)) body.put("lat", lat).put("lon", lon);
                if (vehicle != null && !vehicle.isEmpty()) body.put("vehicle", vehicle);
                body.put("observed", System.currentTimeMillis());
                store.enqueueOutbox(ACTION_VOTE, body.toString(), System.currentTimeMillis());
            } catch (Exception e) {
                Log.w(TAG, "vote: " + e.getMessage());
            }
            flushQueue();
        });
    }

    public void undo(String reportId) {
        ioExecutor.execute(() -> undoNow(reportId));
    }

    /** Background-thread body of {@link #undo}; a local id drops its queued create or resolves to its server id. */
    public final void undoNow(String reportId) {
        if (reportId != null && reportId.startsWith("local:")) {
            // Still-local report: drop the optimistic entry together with its queued create.
            for (Map.Entry<Long, RiderReport> e : localReports.entrySet()) {
                // The placeholder goes only if its queued create could still be deleted.
                if (reportId.equals(e.getValue().id) && store.deleteOutbox(e.getKey())) {
                    localReports.remove(e.getKey());
                    notifyListeners();
                    return;
                }
            }
            // Otherwise undo the server report this local id was confirmed as.
            for (Map.Entry<String, String> mapping : localIdByServerId.entrySet()) {
                if (reportId.equals(mapping.getValue())) {
                    // A server id has no "local:" prefix, so this recursion is at most one level
                    // deep.
                    undoNow(mapping.getKey());
                    return;
                }
            }
            return;
        }
        try {
            JSONObject body = new JSONObject()
                    .put("action", ACTION_UNDO)
                    .put("report_id", reportId);
            // The undo is queued and local state is cleared at once, before the server answers.
            store.enqueueOutbox(ACTION_UNDO, body.toString(), System.currentTimeMillis());
            removeReportFromTiles(reportId);
            reportCreatedAt.remove(reportId);
            store.deleteMine(reportId);
            notifyListeners();
        } catch (Exception e) {
            Log.w(TAG, "undo: " + e.getMessage());
        }
        flushQueue();
    }

    public final void notifyListeners() {
        // Listeners run on the main thread, and one that throws does not stop the rest.
        mainHandler.post(() -> {
            for (Runnable l : listeners) {
                try {
                    l.run();
                } catch (Exception e) {
                    Log.w(TAG, "listener: " + e.getMessage());
                }
            }
        });
    }

    /**
     * A snapshot of one tile. It is replaced, never edited, whenever its reports change.
     */
    public static final class CachedTile {
        public final List<RiderReport> reports;
        public final long fetchedAt;
        public CachedTile(List<RiderReport> reports, long fetchedAt) {
            this.reports = reports;
            this.fetchedAt = fetchedAt;
        }
    }
}
