/*
 * Keeps the device's map layers in step with the hub account, running one sync pass at a time on a
 * single daemon worker. Each pass (runSync) first drains the local outbox of create, update,
 * delete and order ops, then pulls the account's layers, either all of them or only changes since
 * the stored revision. It then imports entries from the older /custom-layers list and pulls again
 * if any landed, pushes held-back credentials, and hands off to the GeoPDF and library fetches.
 * Passes start from requestSync, from scheduleSync after a 1.5 s debounce on the main looper, or
 * from the periodic scheduler, and shutdown stops all three. Listener, host and detect callbacks
 * are posted to the main thread, except host.isReady, which canSync calls on the worker.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.map.layers.Credentials;
import com.renvaren.dmdplayground.map.layers.LayerLibrary;
import com.renvaren.dmdplayground.map.layers.LayerSecretStore;
import com.renvaren.dmdplayground.map.layers.LayerSpec;
import com.renvaren.dmdplayground.map.layers.LayerStore;
import com.renvaren.dmdplayground.map.layers.LayerSyncSupport;
import com.renvaren.dmdplayground.map.layers.TileUrls;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayerSync {
    /**
     * Receives the outcome of a pass on the main thread: onDone after a pass that got through,
     * onError with the IOException message when the network stopped it; other exceptions are only
     * logged and reach neither method.
     */
    public interface SyncListener {
        void onDone();

        void onError(String message);
    }

    /**
     * Implemented by the map's owner: isReady gates every pass through canSync, onMapped reports a
     * local id replaced by the account's copy, and onPush gets the newly pulled ids that
     * pullLayers selected.
     */
    public interface SyncHost {
        void onMapped(String localKey, String layerId);

        void onPush(List<String> addedIds);

        boolean isReady();
    }

    /**
     * Outcome of detectLayer, delivered on the main thread; onError receives null when there is no
     * usable message.
     */
    public interface DetectCallback {
        void onResult(JSONObject suggestion);

        void onError(String message);
    }

    private static final String TAG = "CustomLayerSync";
    private static final String PATH_LAYERS = "/map-layers";
    private static final String PATH_IMPORT = "/map-layers/import";
    private static final String PATH_ORDER = "/map-layers/order";
    private static final String PATH_DETECT = "/map-layers/detect";
    // cap on legacy layer imports per sync run
    private static final int MAX_CREATES_PER_RUN = 25;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Context appContext;
    /**
     * One worker serialises sync passes and detect requests, so runSync, processQueue and the
     * handlers never overlap; daemon so the thread does not keep the process alive.
     */
    public final ExecutorService syncExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "map-layer-sync");
        thread.setDaemon(true);
        return thread;
    });
    public final HubApiService account;
    public final SyncHost host;
    public final HubSessionStore session;
    public final LayerStore layerStore;
    public final LayerSecretStore tileStore;

    /**
     * Stays false until a full pull succeeds; until then runSync keeps asking for a full pull
     * instead of a delta.
     */
    public volatile boolean fullPullDone;
    /**
     * Set once by shutdown and never cleared; requestSync, canSync and detectLayer all check it.
     */
    public volatile boolean stopped;
    /**
     * Remote ids listed at the start of processQueue when the outbox holds a create, otherwise
     * null; handleCreate uses it to skip creates the server already has.
     */
    public Set<String> createdIds;
    public SyncListener listener;
    public ScheduledExecutorService scheduler;
    public ScheduledFuture<?> scheduledTask;

    public LayerSync(Context context, HubApiService account, SyncHost host, HubSessionStore session) {
        // Holds the application context so this long-lived object does not keep an Activity alive.
        this.appContext = context.getApplicationContext();
        this.account = account;
        this.host = host;
        this.session = session;
        this.layerStore = LayerStore.getInstance(context);
        this.tileStore = LayerSecretStore.getInstance(context);
    }

    /**
     * Example: 401, 429, 500 and 503 give true; 400 and 404 give false, so handleCreate treats
     * those replies as a final answer.
     */
    public static boolean isRetryableStatus(int statusCode) {
        return statusCode == 401 || statusCode == 429 || statusCode >= 500;
    }

    /**
     * Leaves 503 out so callers can test it separately; pullLayers aborts the pass on a refused
     * status but only skips the pull on 503.
     */
    public static boolean isRefusedStatus(int statusCode) {
        // retryable statuses, minus 503
        return statusCode == 401 || statusCode == 429
                || (statusCode >= 500 && statusCode != 503);
    }

    /**
     * A reply can succeed at HTTP level and still carry a non-empty errors array; handleCreate and
     * importCustomLayers use this to spot per-layer failures inside a 2xx reply.
     */
    public static boolean hasErrors(HubApiService.HttpResult result) {
        JSONArray errors = result.body.optJSONArray("errors");
        return errors != null && errors.length() > 0;
    }

    /**
     * True when the legacy entry has a non-empty apiKey or authPass; authUser alone does not
     * count.
     */
    public static boolean hasCredentials(JSONObject tile) {
        return !tile.optString("apiKey", "").isEmpty()
                || !tile.optString("authPass", "").isEmpty();
    }

    /**
     * Looks for the exact id in the imported array; a missing array or an unlisted id means this
     * layer was not created.
     */
    public static boolean wasImported(HubApiService.HttpResult result, String layerId) {
        JSONArray imported = result.body.optJSONArray("imported");
        if (imported == null) return false;
        for (int index = 0; index < imported.length(); index++) {
            if (layerId.equals(imported.optString(index))) return true;
        }
        return false;
    }

    /**
     * Builds the auth metadata kept in the pending-secret map: the spec's mode, or none for a null
     * spec, plus param when set; pushAuth sends it as auth and pullLayers copies it onto merged
     * layers.
     */
    public static JSONObject authJson(LayerSpec spec) {
        JSONObject object = new JSONObject();
        try {
            object.put("mode", spec == null ? "none" : spec.authMode);
            if (spec != null && spec.authParam != null) {
                object.put("param", spec.authParam);
            }
        } catch (JSONException ignored) {
        }
        return object;
    }

    /**
     * Prefers the first errors entry's error text (empty if that entry has none), then a top-level
     * error, then the status, e.g. "HTTP 400".
     */
    public static String errorMessage(HubApiService.HttpResult result) {
        JSONArray errors = result.body.optJSONArray("errors");
        JSONObject first = errors != null ? errors.optJSONObject(0) : null;
        if (first != null) {
            return first.optString("error", "");
        }
        return result.body.optString("error", "HTTP " + result.statusCode);
    }

    /**
     * URLEncoder uses form encoding, so a space in an id becomes +; if encoding throws, the raw
     * value is used.
     */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception ex) {
            return value;
        }
    }

    public void setListener(SyncListener listener) {
        this.listener = listener;
    }

    public boolean isSessionReady() {
        return session != null && session.hasStoredToken();
    }

    /**
     * Replaces any running schedule; the first tick comes intervalMs after start and each later
     * one intervalMs after the previous requestSync returns, which is at once since it only
     * enqueues a pass.
     */
    public void startPeriodic(long intervalMs) {
        stopPeriodic();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduledTask = scheduler.scheduleWithFixedDelay(this::requestSync,
                intervalMs, intervalMs, TimeUnit.MILLISECONDS);
    }

    /**
     * cancel(false) lets a tick already inside requestSync finish; shutdownNow then discards the
     * scheduler, so startPeriodic must always build a new one.
     */
    public void stopPeriodic() {
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
            scheduledTask = null;
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /**
     * Sets stopped first so any tick or posted runnable that still fires is turned away;
     * shutdownNow interrupts a running pass and drops queued passes and detect requests, and the
     * executor cannot be reused afterwards.
     */
    public void shutdown() {
        stopped = true;
        stopPeriodic();
        mainHandler.removeCallbacks(syncRunnable);
        syncExecutor.shutdownNow();
    }

    /**
     * Callable from any thread; requests queue on the single worker and each runs its own runSync
     * in turn.
     */
    public void requestSync() {
        if (stopped) return;
        syncExecutor.execute(this::runSync);
    }

    /**
     * Debounces on the main looper: each call pushes the run back, so a burst of calls gives one
     * requestSync 1.5 s after the last one.
     */
    public void scheduleSync() {
        mainHandler.removeCallbacks(syncRunnable);
        mainHandler.postDelayed(syncRunnable, 1500);
    }

    /**
     * A single shared instance, so removeCallbacks in scheduleSync and shutdown can find the copy
     * already posted.
     */
    public final Runnable syncRunnable = this::requestSync;

    /**
     * The outbox goes first so local edits reach the server before pullLayers merges remote state;
     * only the first pull may notify the host. An IOException ends the pass and goes to onError,
     * GeoPDF runtime failures are logged and the pass continues, and any other exception is only
     * logged.
     */
    public final void runSync() {
        if (!canSync()) return;
        try {
            if (!processQueue()) return; // offline: queue intact
            // Full when no full pull has succeeded yet or the stored revision is 0; otherwise a
            // delta since that revision.
            pullLayers(!fullPullDone || layerStore.getRevision() == 0, true);
            // legacy list — pull again when anything was imported from it
            if (importCustomLayers()) {
                pullLayers(false, false);
            }
            pushAuth();
            // GeoPDF sync
            try {
                GeoPdfHubSync.syncMaps(appContext, account);
            } catch (RuntimeException ex) {
                Log.w(TAG, "GeoPDF sync failed", ex);
            }
            LayerLibrary.fetchLibrary(appContext);
            if (listener != null) {
                mainHandler.post(() -> listener.onDone());
            }
        } catch (IOException ex) {
            Log.d(TAG, "sync stopped (network): " + ex.getMessage());
            if (listener != null) {
                mainHandler.post(() -> listener.onError(ex.getMessage()));
            }
        } catch (Exception ex) {
            Log.e(TAG, "sync failed", ex);
        }
    }

    // processes every outbox op; false = stopped early with the op left queued
    public final boolean processQueue() throws IOException {
        // Works on a snapshot of the outbox; an op is removed only after its handler reports done,
        // so a stop leaves that op and all later ones queued in order.
        List<LayerSyncSupport.SyncOp> ops = layerStore.getOutbox();
        // Reset each pass so handleCreate never relies on ids listed in an earlier pass.
        createdIds = null;
        // One listing covers every create in the pass; if it fails, fetchRemoteIds throws and no
        // op runs.
        for (LayerSyncSupport.SyncOp op : ops) {
            if ("create".equals(op.op)) {
                // fetch once per pass to detect imports that were actually applied
                createdIds = fetchRemoteIds();
                break;
            }
        }
        for (LayerSyncSupport.SyncOp op : ops) {
            // Re-checked per op so a shutdown, a lost token or a host that is no longer ready
            // halts the loop between requests.
            if (!canSync()) return false;
            boolean done;
            switch (op.op) {
                case "create":
                    done = handleCreate(op);
                    break;
                case "update":
                    done = handleUpdate(op);
                    break;
                case "delete":
                    done = handleDelete(op);
                    break;
                case "order":
                    done = handleOrder(op);
                    break;
                default:
                    done = true; // unknown op: drop it
                    break;
            }
            if (!done) return false; // stop on 503/offline, keep op queued
            layerStore.removeFromOutbox(op);
        }
        return true;
    }

    /**
     * Returns true to drop the op and false to keep it queued. In order: a missing local layer or
     * an id already on the account is dropped, a retryable status keeps the op, import errors with
     * a secret trigger a retry without it, then an imported layer is reported, a skipped one is
     * mapped to the account's copy, and anything else becomes local-only.
     */
    public final boolean handleCreate(LayerSyncSupport.SyncOp op) throws IOException {
        LayerSpec local = layerStore.getLayer(op.id);
        if (local == null) return true; // deleted before synced
        Set<String> beforeIds = createdIds;
        if (beforeIds != null && beforeIds.contains(op.id)) return true; // already exists
        Credentials secret = op.withSecret ? tileStore.readSecret(op.id) : null;
        HubApiService.HttpResult result = importLayer(op.layer, op.id, secret);
        if (isRetryableStatus(result.statusCode)) return false;
        // import errors with a secret attached: retry without it and
        // push the secret later once the layer exists
        if (result.isSuccess() && hasErrors(result) && secret != null) {
            result = importLayer(op.layer, op.id, null);
            if (isRetryableStatus(result.statusCode)) return false;
            if (result.isSuccess() && wasImported(result, op.id)) {
                // The secret stays on the device with its auth metadata queued; pushAuth sends it
                // with a PUT later in the same pass.
                layerStore.putSecretPending(op.id, authJson(local));
                reportLayer(local, secret, false);
                return true;
            }
        }
        // applied: the layer exists on the account now
        if (result.isSuccess() && wasImported(result, op.id)) {
            reportLayer(local, secret, false);
            return true;
        }
        // skipped: the account already has these tiles under another name
        if (result.isSuccess() && result.body.optInt("skipped", 0) > 0) {
            mapToExisting(local);
            return true;
        }
        // hard refusal: keep it visible but on this device only
        String message = errorMessage(result);
        local.localOnly = true;
        local.localNote = message;
        layerStore.saveLayer(local);
        Log.w(TAG, "layer kept on this device only: " + message);
        return true;
    }

    /**
     * Returns false only for a refused status or 503 after the optional retry; a 400 or 404 drops
     * the edit.
     */
    public final boolean handleUpdate(LayerSyncSupport.SyncOp op) throws IOException {
        if (layerStore.getLayer(op.id) == null) return true; // deleted locally
        Credentials secret = op.withSecret ? tileStore.readSecret(op.id) : null;
        HubApiService.HttpResult result = putLayer(op.id, op.layer, secret);
        if (result.statusCode == 503 && secret != null) {
            // 503 with a secret: send the layer without it, the secret follows later
            layerStore.putSecretPending(op.id, authJson(layerStore.getLayer(op.id)));
            result = putLayer(op.id, op.layer, null);
        }
        if (isRefusedStatus(result.statusCode)) return false;
        if (result.statusCode == 503) return false; // retry later
        return true; // anything else: drop rather than stall the queue
    }

    /**
     * Any status other than refused or 503, 404 included, counts as deleted: the held secret entry
     * is cleared and the legacy list gets the removal through a bare spec carrying only the id.
     */
    public final boolean handleDelete(LayerSyncSupport.SyncOp op) throws IOException {
        HubApiService.HttpResult result = account.layersRequest("DELETE",
                PATH_LAYERS + "/" + urlEncode(op.id), null);
        if (isRefusedStatus(result.statusCode)) return false;
        if (result.statusCode == 503) return false; // retry later
        // gone — drop any held credentials
        layerStore.putSecretPending(op.id, null);
        LayerSpec victim = new LayerSpec();
        victim.id = op.id;
        reportLayer(victim, null, true);
        return true;
    }

    /**
     * Sends the whole id order in one POST, an empty array when ids is null; a JSON error surfaces
     * as IOException so runSync treats it like a network failure.
     */
    public final boolean handleOrder(LayerSyncSupport.SyncOp op) throws IOException {
        try {
            JSONObject body = new JSONObject();
            body.put("ids", new JSONArray(op.ids == null ? new ArrayList<>() : op.ids));
            HubApiService.HttpResult result = account.layersRequest("POST", PATH_ORDER, body);
            return !isRefusedStatus(result.statusCode) && result.statusCode != 503;
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
    }

    // pushes held credentials for layers that only have them on this device
    public final void pushAuth() throws IOException {
        // An entry is cleared after a reply that is neither refused nor 503, or when its secret or
        // layer is gone; the first refused or 503 reply ends the loop and leaves that entry and
        // any later ones for the next pass.
        Map<String, JSONObject> pending = layerStore.getSecretPending();
        for (Map.Entry<String, JSONObject> entry : pending.entrySet()) {
            String layerId = entry.getKey();
            Credentials secret = tileStore.readSecret(layerId);
            if (secret == null || layerStore.getLayer(layerId) == null) {
                layerStore.putSecretPending(layerId, null);
                continue;
            }
            JSONObject patch = new JSONObject();
            try {
                patch.put("auth", entry.getValue());
            } catch (JSONException ignored) {
            }
            // The layer patch carries only auth, and the secret goes alongside it in the same
            // body.
            HubApiService.HttpResult result = putLayer(layerId, patch, secret);
            if (result.statusCode == 503 || isRefusedStatus(result.statusCode)) return;
            layerStore.putSecretPending(layerId, null);
        }
    }

    // returns whether anything was actually imported
    public final boolean importCustomLayers() throws IOException {
        // Any non-success reply skips the legacy import quietly instead of failing the pass.
        HubApiService.HttpResult result = account.layersRequest("GET",
                "/custom-layers", null);
        if (!result.isSuccess()) return false;
        JSONArray legacy = result.body.optJSONArray("layers");
        if (legacy == null || legacy.length() == 0) return false;
        // seen holds ids decided in earlier passes; ids with a delete waiting in the outbox are
        // never imported back.
        Set<String> seen = layerStore.getLegacySeen();
        Set<String> deleted = LayerSyncSupport.collectDeletedIds(layerStore.getOutbox());
        List<String> markSeen = new ArrayList<>();
        boolean anythingImported = false;
        try {
            int attempts = 0;
            for (int index = 0; index < legacy.length(); index++) {
                JSONObject entry = legacy.optJSONObject(index);
                String id = entry != null ? entry.optString("id", "") : "";
                if (id.isEmpty() || seen.contains(id)) continue;
                if (layerStore.getLayer(id) != null || deleted.contains(id)) {
                    markSeen.add(id);
                    continue;
                }
                // With 30 new ids, 25 are posted and the other 5 stay unmarked for a later pass.
                if (attempts++ >= MAX_CREATES_PER_RUN) break;
                JSONObject body = new JSONObject().put("layers", new JSONArray().put(entry));
                result = account.layersRequest("POST", PATH_IMPORT, body);
                // refused or unavailable: stop; ids decided so far are still recorded
                if (isRefusedStatus(result.statusCode) || result.statusCode == 503) return anythingImported;
                // import errors on a layer with credentials: retry it without them
                // and keep the secret on this device
                if (result.isSuccess() && hasErrors(result) && hasCredentials(entry)) {
                    // Parsed before stripping so the credentials can go to the device store once
                    // the stripped copy is imported.
                    TileUrls.ParsedLayer tile = TileUrls.parseLayer(entry);
                    JSONObject stripped = new JSONObject(entry.toString());
                    stripped.remove("keyName");
                    stripped.remove("apiKey");
                    stripped.remove("authUser");
                    stripped.remove("authPass");
                    result = account.layersRequest("POST", PATH_IMPORT,
                            new JSONObject().put("layers", new JSONArray().put(stripped)));
                    if (isRefusedStatus(result.statusCode) || result.statusCode == 503) return anythingImported;
                    if (result.isSuccess() && wasImported(result, id)
                            && tile.credentials != null) {
                        tileStore.writeSecret(id, tile.credentials);
                        layerStore.putSecretPending(id, authJson(tile.layer));
                    }
                }
                // Counts as imported whenever the reply lists any id, without matching it to this
                // entry.
                if (result.isSuccess() && result.body.optJSONArray("imported") != null
                        && result.body.optJSONArray("imported").length() > 0) {
                    anythingImported = true;
                }
                // Reached after non-refused failures too, e.g. a 400, so such an entry is not
                // offered again.
                markSeen.add(id);
            }
        } catch (JSONException ex) {
            throw new IOException(ex);
        } finally {
            // Runs on early returns and JSON errors as well, so ids decided before a stop are not
            // examined again.
            if (!markSeen.isEmpty()) {
                layerStore.addLegacySeen(markSeen);
            }
        }
        return anythingImported;
    }

    /**
     * A full pull sends no since parameter and sets fullPullDone; a delta sends the stored
     * revision and may notify the host.
     */
    public final void pullLayers(boolean full, boolean notify) throws IOException {
        long revision = layerStore.getRevision();
        String path = PATH_LAYERS + (full ? "" : "?since=" + revision);
        HubApiService.HttpResult result = account.layersRequest("GET", path, null);
        // A 404 or refused status aborts the whole pass via IOException; 503 and other failures
        // return with the revision unchanged.
        if (!result.isSuccess()) {
            if (isRefusedStatus(result.statusCode) || result.statusCode == 404) {
                throw new IOException("pull refused (" + result.statusCode + ")");
            }
            return; // retryable: keep the revision, try again later
        }
        JSONArray layers = result.body.optJSONArray("layers");
        JSONArray deleted = result.body.optJSONArray("deleted");
        // Layers with queued local ops or held secrets keep their device credentials; their pulled
        // secret and auth are ignored.
        Set<String> locallyDirty = layerStore.getOutboxIds();
        Map<String, JSONObject> pending = layerStore.getSecretPending();
        // a pulled secret is adopted only for layers that came down clean
        for (int i = 0; layers != null && i < layers.length(); i++) {
            JSONObject entry = layers.optJSONObject(i);
            String layerId = entry != null ? entry.optString("id", "") : "";
            if (layerId.isEmpty() || locallyDirty.contains(layerId)
                    || pending.containsKey(layerId)) continue;
            JSONObject secret = entry.optJSONObject("secret");
            // A pulled secret overwrites the stored one; without one, only an auth mode of none,
            // or no auth object, clears it, so a layer with auth but no secret keeps its device
            // secret.
            if (secret != null) {
                tileStore.writeSecret(layerId, Credentials.fromJson(secret));
            } else if ("none".equals(entry.optJSONObject("auth") != null
                    ? entry.optJSONObject("auth").optString("mode", "none") : "none")) {
                // no auth: clear any stored secret
                tileStore.writeSecret(layerId, null);
            }
        }
        LayerSyncSupport.MergeResult merge = LayerSyncSupport.mergeLayers(layerStore.getLayers(),
                layers, deleted, full, locallyDirty);
        // Merged specs whose secret is still pending take the pending mode and param and are
        // flagged hasSecret; an empty pending param keeps the merged one.
        for (LayerSpec merged : merge.layers) {
            JSONObject meta = pending.get(merged.id);
            if (meta == null) continue;
            merged.authMode = meta.optString("mode", merged.authMode);
            String param = meta.optString("param", "");
            merged.authParam = param.isEmpty() ? merged.authParam : param;
            merged.hasSecret = true;
        }
        layerStore.replaceLayers(merge.layers);
        // Without a rev in the reply the old revision stays, so the next delta asks from the same
        // point.
        layerStore.setRevision(result.body.optLong("rev", revision));
        layerStore.setProxy(result.body.optJSONObject("proxy"));
        // Secrets of layers the merge removed are deleted from the device store.
        for (String removed : merge.removedIds) {
            tileStore.writeSecret(removed, null);
        }
        // A full pull never reaches the host, even with notify set, so the first pass after
        // startup sends no onPush.
        if (full) {
            fullPullDone = true;
            return;
        }
        if (notify && !merge.addedIds.isEmpty()) {
            List<String> pushOnDevice = new ArrayList<>();
            for (LayerSpec layer : merge.layers) {
                // Only added layers with dmd2Enabled and an id starting with ml_ are handed to the
                // host.
                if (merge.addedIds.contains(layer.id) && layer.dmd2Enabled
                        && layer.id.startsWith("ml_")) {
                    pushOnDevice.add(layer.id);
                }
            }
            if (!pushOnDevice.isEmpty()) {
                mainHandler.post(() -> host.onPush(pushOnDevice));
            }
        }
    }

    /**
     * Wraps the layer (an empty object when null) and the optional secret into one PUT; used for
     * queued updates and by pushAuth.
     */
    public final HubApiService.HttpResult putLayer(String layerId, JSONObject layer,
                                                   Credentials secret) throws IOException {
        try {
            JSONObject body = new JSONObject();
            body.put("layer", layer != null ? layer : new JSONObject());
            if (secret != null) {
                body.put("secret", secret.toJson());
            }
            return account.layersRequest("PUT", PATH_LAYERS + "/" + urlEncode(layerId), body);
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Copies the layer through its JSON text before stamping, so op.layer stays unchanged and a
     * retry without the secret starts from the same data; the forced id is what wasImported then
     * looks for.
     */
    public final HubApiService.HttpResult importLayer(JSONObject layer, String forcedId,
                                                      Credentials secret) throws IOException {
        try {
            JSONObject stamped = new JSONObject(layer.toString());
            stamped.put("id", forcedId);
            if (secret != null) {
                stamped.put("secret", secret.toJson());
            }
            JSONObject body = new JSONObject();
            body.put("layers", new JSONArray().put(stamped));
            return account.layersRequest("POST", PATH_IMPORT, body);
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Unlike pullLayers, any non-success here throws, so a failed listing stops processQueue
     * before any create runs.
     */
    public final Set<String> fetchRemoteIds() throws IOException {
        HubApiService.HttpResult result = account.layersRequest("GET", PATH_LAYERS, null);
        if (!result.isSuccess()) {
            throw new IOException("list unavailable (" + result.statusCode + ")");
        }
        Set<String> ids = new HashSet<>();
        JSONArray layers = result.body.optJSONArray("layers");
        for (int i = 0; layers != null && i < layers.length(); i++) {
            JSONObject entry = layers.optJSONObject(i);
            if (entry != null && !entry.optString("id", "").isEmpty()) {
                ids.add(entry.optString("id"));
            }
        }
        return ids;
    }

    // skipped import: adopt the account's existing layer with the same tiles
    public final void mapToExisting(LayerSpec added) throws IOException {
        HubApiService.HttpResult result = account.layersRequest("GET", PATH_LAYERS, null);
        if (!result.isSuccess()) {
            throw new IOException("list unavailable (" + result.statusCode + ")");
        }
        // Matched by TileUrls.cacheKey: the first remote layer with a non-null id and the same key
        // wins, but finding the added id anywhere in the list ends the method with nothing
        // changed.
        String addedSignature = TileUrls.cacheKey(added);
        LayerSpec match = null;
        JSONArray layers = result.body.optJSONArray("layers");
        for (int i = 0; layers != null && i < layers.length(); i++) {
            LayerSpec remote = LayerSpec.fromJson(layers.optJSONObject(i));
            if (added.id.equals(remote.id)) {
                // the added layer is already on the account
                return;
            }
            if (match == null && remote.id != null
                    && addedSignature.equals(TileUrls.cacheKey(remote))) {
                match = remote;
            }
        }
        if (match == null) {
            // no copy with the same tiles: keep it on this device only
            added.localOnly = true;
            added.localNote = null;
            layerStore.saveLayer(added);
            return;
        }
        String oldId = added.id;
        String newId = match.id;
        // The matched spec keeps the added layer's cacheKey as its cacheId.
        match.cacheId = added.cacheKey();
        // the added layer's credentials only survive when the server's copy has none
        Credentials carried = tileStore.readSecret(newId);
        if (carried == null) {
            tileStore.moveSecret(oldId, newId);
        } else {
            tileStore.writeSecret(oldId, null);
        }
        // The old layer is replaced first and its id marked seen so importCustomLayers never
        // brings it back; the host is told last, on the main thread.
        layerStore.removeLayer(oldId);
        layerStore.saveLayer(match);
        layerStore.addLegacySeen(Collections.singletonList(oldId));
        mainHandler.post(() -> host.onMapped(oldId, newId));
        Log.i(TAG, "add mapped onto the account's copy of the same tiles");
    }

    // tells the connector's legacy list about a layer change
    public final void reportLayer(LayerSpec layer, Credentials secret, boolean deleted) {
        try {
            JSONObject body = new JSONObject();
            body.put("layers", deleted ? new JSONArray()
                    : new JSONArray().put(LayerSyncSupport.toTileJson(layer, secret)));
            body.put("deleted", deleted ? new JSONArray().put(layer.id) : new JSONArray());
            account.layersRequest("POST", "/custom-layers", body);
            if (!deleted) {
                layerStore.addLegacySeen(Collections.singletonList(layer.id));
            }
        } catch (Exception ex) {
            Log.d(TAG, "legacy list not told: " + ex.getMessage());
        }
    }

    /**
     * Runs on the sync worker, so it waits behind any running pass. Only status 200 gives a
     * result; other statuses pass the reply's error text, or null when it is empty, and any
     * exception also gives null.
     */
    public void detectLayer(String input, JSONObject options, DetectCallback callback) {
        if (stopped || account == null || !isSessionReady()) {
            mainHandler.post(() -> callback.onError(null));
            return;
        }
        syncExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("input", input);
                if (options != null) body.put("options", options);
                HubApiService.HttpResult result = account.layersRequest("POST", PATH_DETECT, body);
                if (result.statusCode == 200) {
                    mainHandler.post(() -> callback.onResult(result.body));
                } else {
                    String message = result.body.optString("error", "");
                    mainHandler.post(() -> callback.onError(message.isEmpty() ? null : message));
                }
            } catch (Exception ex) {
                mainHandler.post(() -> callback.onError(null));
            }
        });
    }

    /**
     * Checked at the start of runSync and before each outbox op; host.isReady is called here on
     * the worker thread.
     */
    public final boolean canSync() {
        return !stopped && account != null && isSessionReady() && host != null && host.isReady();
    }

}
