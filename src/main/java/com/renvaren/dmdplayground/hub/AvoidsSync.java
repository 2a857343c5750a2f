/*
 * Keeps the local avoid-zone store in step with the hub server for the signed-in user. Store
 * changes restart a 1.5 s timer on the main thread. When it fires, a sync runs on a single daemon
 * thread, so syncs never overlap. Each sync first pushes pending local edits one by one, then
 * pulls remote changes: either the whole list or only those since the stored revision. stop
 * detaches the store listener and shuts the thread down.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.map.avoids.AvoidStore;
import com.renvaren.dmdplayground.map.avoids.AvoidZone;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvoidsSync {

    private static final String TAG = "MyAvoidsSync";

    public final HubApiService api;
    public final HubSessionStore session;
    public final AvoidStore store;

    public final ExecutorService syncExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "my-avoids-sync");
        t.setDaemon(true);
        return t;
    });
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending delayed post of the same
     * object.
     */
    public final Runnable syncRunnable = this::triggerSync;

    /**
     * Volatile because stop may set it on a different thread from the sync thread that reads it.
     */
    public volatile boolean stopped = false;

    public AvoidsSync(Context ctx, HubApiService api, HubSessionStore session) {
        this.api = api;
        this.session = session;
        this.store = AvoidStore.getInstance(ctx);
        store.setChangeListener(this::onStoreChanged);
    }

    /**
     * False once stopped or while no token is stored; the skip log in runSync tells these cases
     * apart.
     */
    public final boolean canSync() {
        return !stopped && api != null && session != null && session.hasStoredToken();
    }

    /**
     * stopped is set first, so a running push loop exits before its next item and later
     * triggerSync calls return early. shutdownNow also tries to interrupt a sync in progress.
     */
    public void stop() {
        stopped = true;
        mainHandler.removeCallbacks(syncRunnable);
        store.setChangeListener(null);
        syncExecutor.shutdownNow();
    }

    /**
     * Removing and then reposting makes a burst of changes produce one sync 1.5 s after the last
     * change. Example: edits at 0 s and 1 s lead to a single sync at 2.5 s.
     */
    public void onStoreChanged() {
        mainHandler.removeCallbacks(syncRunnable);
        mainHandler.postDelayed(syncRunnable, 1500L);
    }

    public void triggerSync() {
        if (stopped) return;
        try {
            // The catch covers stop shutting down the executor between the stopped check and this
            // call.
            syncExecutor.execute(this::runSync);
        } catch (RejectedExecutionException e) {
            // executor already shut down
        }
    }

    public final void runSync() {
        if (!canSync()) {
            Log.d(TAG, "sync skipped: " + (stopped ? "destroyed" : api == null ? "no api"
                    : session == null ? "no session" : "signed out"));
            return;
        }
        try {
            String userId = session.getUserId();
            String owner = store.getOwner();
            // When the store's owner differs from the signed-in user, pending edits are not pushed
            // and the pull below is forced to fetch the full list.
            boolean ownerChanged = owner != null && userId != null && !owner.equals(userId);
            if (!ownerChanged) {
                // A push cut short by a 401, a 5xx or stop also skips the pull.
                if (!pushLocal()) return;
            }
            pullRemote(userId, ownerChanged);
        } catch (Exception e) {
            Log.w(TAG, "sync failed: " + e.getMessage());
        }
    }

    public final boolean pushLocal() throws UnsupportedEncodingException, JSONException {
        List<AvoidZone> pending = store.getPendingItems();
        for (AvoidZone it : pending) {
            if (stopped) return false;
            HubApiService.HttpResult res;
            // Deletions send the URL-encoded id plus the local updatedAt as a query parameter;
            // other items are posted whole as {"item": wire JSON}.
            if (it.deleted) {
                String path = "/route-avoids/" + URLEncoder.encode(it.id, "UTF-8")
                        + "?updated_at=" + it.updatedAt;
                res = api.sendRequest("DELETE", path, null);
            } else {
                JSONObject body = new JSONObject().put("item", it.toWireJson());
                res = api.sendRequest("POST", "/route-avoids", body);
            }
            // On 401 or any 5xx the loop stops without acknowledging, so this item and the ones
            // after it stay pending for a later sync.
            if (res.statusCode == 401 || res.statusCode >= 500) {
                Log.w(TAG, "push " + it.id + " -> " + res.statusCode + ", later");
                return false;
            }
            // A stale reply means the server's version wins. It overwrites the local item, or
            // removes it when the server reports it deleted.
            if (res.body.optBoolean("stale", false)) {
                AvoidZone serverVersion = res.body.optBoolean("deleted", false)
                        ? null : AvoidZone.fromJson(res.body.optJSONObject("item"));
                store.setItem(it.id, serverVersion);
            } else {
                // Any other refusal is logged and still acknowledged, so that item is not sent
                // again.
                if (!res.isSuccess()) {
                    Log.w(TAG, "push " + it.id + " refused " + res.statusCode + ": "
                            + res.body.optString("error", ""));
                }
                store.acknowledgeSync(it);
            }
        }
        return true;
    }

    public final void pullRemote(String onlyIfUser, boolean accountSwitched) {
        long rev = store.getRev();
        long age = System.currentTimeMillis() - store.getFullPullMs();
        // a full list is fetched at least every 30 days
        boolean needFull = accountSwitched || rev <= 0 || age > 2592000000L;
        // A full list is also fetched after an account switch or while the stored revision is 0 or
        // below. Otherwise only changes since rev are requested, e.g. /route-avoids?since=42.
        String path = needFull ? "/route-avoids" : "/route-avoids?since=" + rev;
        HubApiService.HttpResult res = api.sendRequest("GET", path, null);
        if (!res.isSuccess()) {
            Log.w(TAG, "pull -> " + res.statusCode + " " + res.body.optString("error", ""));
            return;
        }
        List<AvoidZone> items = new ArrayList<>();
        JSONArray arr = res.body.optJSONArray("items");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                // Entries that do not parse are skipped rather than failing the pull.
                AvoidZone z = AvoidZone.fromJson(arr.optJSONObject(i));
                if (z != null) items.add(z);
            }
        }
        List<String> deleted = new ArrayList<>();
        JSONArray da = res.body.optJSONArray("deleted");
        if (da != null) {
            for (int i = 0; i < da.length(); i++) deleted.add(da.optString(i));
        }
        // The new revision is the server's rev, or the current one if the reply lacks it. userId
        // goes along as onlyIfUser, and needFull is passed as whether this was a full list.
        store.applyRemote(onlyIfUser, items, deleted,
                res.body.optLong("rev", rev), needFull);
        // Logs only when something arrived or a full list was fetched, so empty incremental pulls
        // stay quiet.
        if (!items.isEmpty() || !deleted.isEmpty() || needFull) {
            Log.d(TAG, "pulled " + (needFull ? "list" : "since " + rev) + ": "
                    + items.size() + " item(s), " + deleted.size() + " removed, now "
                    + store.getActiveItems().size());
        }
    }
}
