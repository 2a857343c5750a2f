/*
 * Keeps the app's local location rows in two-way sync with a remote proxy over HTTP, and mirrors
 * the user's favorited locations into the same table. getServerData queues one task that runs
 * these steps in order: a purge if the account changed, local de-duplication, fetching the server
 * list, merging it into the DAO, removing rows gone from the server, pushing dirty and local-only
 * rows, and the favorites pass. The client and destroyed fields and the activeCalls queue are
 * shared by every request helper: execBody and execResult register each call so onDestroy can
 * cancel it, and they throw once destroyed is set. A sync or favorite update must assign client
 * before any request is built, because newCall dereferences it.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager.MyLocations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityLocations;
import com.renvaren.dmd2launcher.Utility.HubHttpClient;
import com.renvaren.dmd2launcher.Utils.CheckInternetStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationsSync {

    /**
     * The private preferences file and key hold the user id of the last sync, which getServerData
     * compares with the current login to detect an account switch.
     */
    private static final String TAG = "LocationsSync";
    private static final String PREFS_NAME = "LocationsSync";
    private static final String PREF_KEY_LAST_SYNC_USER_ID = "last_sync_user_id";

    // Production endpoints
    private static final String HUB_BASE_URL = "https://images.example";
    /**
     * Every list, get, create, update, delete and favorites request goes to locations_proxy.php
     * under this base, with the operation named in the action query parameter.
     */
    private static final String PROXY_BASE_URL = "https://sync.example/api";

    /**
     * These strings are stored in each row's pending_action. Comparisons use equalsIgnoreCase, so
     * the case of the stored value does not change routing. ACTION_NONE marks a row that has
     * nothing to push.
     */
    private static final String ACTION_DELETE = "DELETE";
    private static final String ACTION_CREATE = "CREATE";
    private static final String ACTION_NONE = "NONE";

    /**
     * Set only by onDestroy and never reset. execBody and execResult check it before executing, so
     * this instance cannot make requests again after destroy.
     */
    private boolean destroyed = false;

    // Track active calls so onDestroy can cancel them immediately.
    private final ConcurrentLinkedQueue<Call> activeCalls = new ConcurrentLinkedQueue<>();

    /**
     * Stays null until getServerData or updateFavoriteShowOnMap assigns the shared HubHttpClient
     * instance. cacheImageForOffline does not use this field and builds its own OkHttpClient.
     */
    private OkHttpClient client;
    private final MapInstance mapInstance;

    /**
     * Does no I/O. Syncing starts only from onResume or from a direct call to getServerData.
     */
    public LocationsSync(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
    }

    // ------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------

    public void onResume() {

        // A sync is only queued when the user is logged in and the device reports a connection.
        // Otherwise resuming does nothing.
        if (mapInstance.getGroupManager().getWebApiManager().isLoggedIn() && CheckInternetStatus.isConnected(mapInstance.getContext())){
            getServerData();
        }
    }

    public void onPause() {}

    /**
     * Sets destroyed first, so requests that start after this point are rejected in execBody and
     * execResult. It then cancels the calls already tracked.
     */
    public void onDestroy() {
        destroyed = true;

        try {
            // Cancel everything we know about first; do this defensively.
            for (Call call : new ArrayList<>(activeCalls)) {
                try {
                    if (call != null && !call.isCanceled()) call.cancel();
                } catch (Throwable ignored) {}
            }
            activeCalls.clear();
        } catch (Throwable ignored) {}

        // Each cleanup step has its own try, so one failure does not skip the later ones. The null
        // checks cover a destroy before any sync created the client, and the shared app-wide
        // client is left untouched for its other users.
        try {
            if (client != null && client != HubHttpClient.getInstance()) {
                client.dispatcher().cancelAll();
            }
        } catch (Throwable ignored) {}

        try {
            if (client != null && client != HubHttpClient.getInstance()) {
                client.connectionPool().evictAll();
            }
        } catch (Throwable ignored) {}

        try {
            if (client != null && client != HubHttpClient.getInstance() && client.cache() != null) {
                client.cache().close();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Registers the call before it runs so onDestroy can cancel it. Every caller has to remove it
     * from activeCalls in a finally block.
     */
    private Call newCall(Request request) {
        Call call = client.newCall(request);
        activeCalls.add(call);
        return call;
    }

    /**
     * Returns the whole body as a string only for a 2xx response. Any other status becomes an
     * IOException that carries the code, and the finally block unregisters the call on both paths.
     */
    private String execBody(Request request) throws IOException {
        Call call = newCall(request);

        // If we’re already destroyed, cancel now and don’t execute.
        if (destroyed && !call.isCanceled()) call.cancel();
        // The destroyed case is reported as an IOException, so callers handle it with their
        // existing network-failure catch blocks and the current sync step stops.
        if (destroyed) throw new IOException("Destroyed");

        try (Response resp = call.execute()) {
            if (!resp.isSuccessful()) {
                throw new IOException("HTTP " + resp.code());
            }
            return resp.body().string();
        } finally {
            activeCalls.remove(call);
        }
    }

    /**
     * Unlike execBody, a non-2xx status does not throw here. The code and body are returned so
     * each caller decides: createRemote and updateRemote throw, while deleteRemote treats 404 as
     * success. A null body becomes "".
     */
    private HttpResult execResult(Request request) throws IOException {
        Call call = newCall(request);

        if (destroyed && !call.isCanceled()) call.cancel();
        if (destroyed) throw new IOException("Destroyed");

        try (Response resp = call.execute()) {
            int code = resp.code();
            ResponseBody b = resp.body();
            String body = b != null ? b.string() : "";
            return new HttpResult(code, body);
        } finally {
            activeCalls.remove(call);
        }
    }

    /**
     * Builds the Authorization header value for every proxy request from the token that is
     * currently saved, so each request picks up the latest login.
     */
    private String getBearerToken() {
        return "Bearer " + mapInstance.getGroupManager().getWebApiManager().getSavedUserToken();
    }

    /**
     * Returns null if the context or the preferences cannot be obtained. Both callers treat null
     * as "nothing stored".
     */
    private SharedPreferences prefs() {
        try {
            return mapInstance.getContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the stored id trimmed, or "" when it is missing or cannot be read. getServerData
     * reads "" as "no previous user" and skips the purge.
     */
    private String getLastSyncUserId() {
        try {
            SharedPreferences p = prefs();
            if (p == null) return "";
            return nullToEmpty(p.getString(PREF_KEY_LAST_SYNC_USER_ID, "")).trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * A null id is stored as "". apply() updates the in-memory preferences at once and writes to
     * disk asynchronously.
     */
    private void setLastSyncUserId(String userId) {
        try {
            SharedPreferences p = prefs();
            if (p == null) return;
            p.edit().putString(PREF_KEY_LAST_SYNC_USER_ID, nullToEmpty(userId).trim()).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Wipes every local location row, including dirty edits that were never pushed, and then
     * reloads the map. Each step has its own try, so a failed delete still lets the reload run.
     */
    private void purgeLocalLocationsForPreviousUser(String oldUserId, String newUserId) {
        try {
            Log.v(TAG, "User changed for LocationsSync. previous='" + oldUserId + "' new='" + newUserId + "' => purging local locations only");
        } catch (Throwable ignored) {
        }

        try {
            mapInstance.getDatabase().daoEntityLocations().deleteAll();
        } catch (Throwable err) {
            Log.v(TAG, "Local purge failed (DAO deleteAll missing?) err=" + err);
        }

        try {
            mapInstance.getDatabase().daoEntityLocations().purgeDeletedSynced();
        } catch (Throwable ignored) {
        }

        // Reload UI/map from DB
        try {
            mapInstance.getLocationsManager().getMyLocationsManager().loadLocationsToMap();
        } catch (Throwable ignored) {
        }
    }

    // ------------------------------------------------------------
    // SYNC ENTRY POINT
    // ------------------------------------------------------------

    public void getServerData() {
        // Trimmed so it compares equal to the value setLastSyncUserId stores. An empty id returns
        // before any background work is queued.
        String userId = nullToEmpty(mapInstance.getGroupManager().getWebApiManager().getSavedUserId()).trim();
        Log.v(TAG,"Get Locations for user id: "+userId);
        if (userId.isEmpty()) return;

        // Every sync step runs inside this one task, in the order below. Each step reads the
        // database state left by the step before it.
        mapInstance.runInSingleThread_3(() -> {

                    // If the active account changed, our local DB mirror must not carry over locations.
                    try {
                        String lastUser = getLastSyncUserId();
                        // First run with nothing stored: the id is just recorded, with no purge.
                        // Example: stored "A" and current "B" purges all rows and then stores "B".
                        // Stored "B" and current "B" does nothing.
                        if (!lastUser.isEmpty() && !lastUser.equals(userId)) {
                            purgeLocalLocationsForPreviousUser(lastUser, userId);
                        }
                        // Runs even when the purge partly failed, so the purge is not repeated on
                        // the next sync for the same user.
                        setLastSyncUserId(userId);
                    } catch (Throwable err) {
                        Log.v(TAG, "Account switch check failed: " + err);
                    }
                    // Must happen before fetchRemoteLocations, because newCall calls
                    // client.newCall and would fail while client is still null.
                    if (client == null){
                        client = HubHttpClient.getInstance();
                    }

                    // If older data had $oid in server_id/favorite_original_id, normalize it so updates/deletes can target the correct Mongo _id.
                    try {
                        // Runs before the merge so that getByServerId lookups during the merge
                        // meet one normalized row per server id rather than several duplicates.
                        dedupeLocalLocationsByServerId();
                    } catch (Throwable err) {
                        Log.v(TAG, "Local dedupe failed: " + err);
                    }

                    try {
                        Log.v(TAG,"We got locations from server");
                        // If the list request or the JSON parsing fails, the IOException jumps to
                        // the outer catch. The merge, the removal, the push and the favorites pass
                        // are all skipped for this run.
                        JSONArray remoteArr = fetchRemoteLocations();

                        // The merge and the removal step both use this same remoteArr, so they
                        // work from one snapshot of the server list.
                        mergeRemoteIntoLocal(remoteArr);

                        // Remove locations that were deleted on server
                        try {
                            removeRemotelyDeletedLocations(remoteArr);
                        } catch (Throwable err) {
                            Log.v(TAG, "Remote deletion check failed: " + err);
                        }

                        // Runs after the merge, so rows the merge has just changed are pushed in
                        // their merged state. Failures on single rows are caught inside
                        // pushLocalChanges and do not stop this task.
                        pushLocalChanges();

                        try {
                            // Runs only after the push step, so it sees the sync state that
                            // markSynced left on rows whose delete went through.
                            mapInstance.getDatabase().daoEntityLocations().purgeDeletedSynced();
                        } catch (Throwable ex) {
                            Log.v(TAG,"Sync error 1: "+ex);
                        }

                        // Also sync favorite locations separately
                        try {
                            syncFavoriteLocations();
                        } catch (Throwable err) {
                            Log.v(TAG, "Favorite locations sync error: " + err);
                        }

                    } catch (Exception e) {
                        Log.v(TAG,"Sync error 2: "+e);
                    }
                }
        );
    }

    // ------------------------------------------------------------
    // FETCH REMOTE
    // ------------------------------------------------------------

    private JSONArray fetchRemoteLocations() throws IOException {
        Log.v(TAG,"fetchRemoteLocations called");
        // The list action takes no id. The server's answer depends only on the bearer token sent.
        String url = PROXY_BASE_URL + "/locations_proxy.php?action=list";

        Request req = new Request.Builder()
                .url(url)
                .header("Authorization", getBearerToken())
                .get()
                .build();

        String raw = execBody(req);
        try {
            // The body has to be a top-level JSON array. Any other shape becomes an IOException,
            // which aborts the rest of this sync run.
            return new JSONArray(raw);
        } catch (JSONException e) {
            throw new IOException("List body is not a JSON array", e);
        }
    }

    // ------------------------------------------------------------
    // MERGE REMOTE -> LOCAL
    // ------------------------------------------------------------

    private void mergeRemoteIntoLocal(JSONArray remoteArr) {
        // For each remote object with an _id, the merge picks one case: insert a new clean row,
        // overwrite a clean row when the server copy is newer, keep a pending local delete, or
        // flag a conflict on a dirty row. The map is reloaded once at the end if anything changed.
        Log.v(TAG,"mergeRemoteIntoLocal called");
        long now = System.currentTimeMillis();
        boolean changed = false;

        for (int i = 0; i < remoteArr.length(); i++) {
            // Entries in the array that are not JSON objects are skipped.
            JSONObject obj = remoteArr.optJSONObject(i);
            if (obj == null) continue;

            // extractId accepts a plain string, a {"$oid": ...} object, or a string holding that
            // object. Entries with no usable id are skipped.
            String serverId = extractId(obj, "_id");
            if (serverId.isEmpty()) continue;

            // A missing _modified gives 0. Example: 1700000000 seconds becomes 1700000000000 ms,
            // and a value already in ms is kept as it is.
            long modifiedMs = safeEpochSecondsToMs(obj.optLong("_modified", 0L));

            EntityLocations local = null;
            try {
                // A failed lookup leaves local null, so the remote object takes the new-row path
                // below.
                local = mapInstance.getDatabase().daoEntityLocations().getByServerId(serverId);
            } catch (Throwable ignored) {
            }

            if (local == null) {
                // New remote location → insert as clean cached row
                EntityLocations insert = entityFromRemote(obj);
                insert.setServer_id(serverId);
                insert.setRemote_updated_at(modifiedMs);
                // Uses the server's modification time when it is known, otherwise the current
                // time, so isNewerLocationRecord has a real value to compare.
                insert.setLocal_updated_at(modifiedMs>0?modifiedMs:now);
                insert.setLast_synced_at(now);



                // The new row is written clean, with no pending action, so pushLocalChanges does
                // not send it back to the server.
                insert.setIs_dirty(false);
                insert.setPending_action(ACTION_NONE);
                insert.setIs_deleted(false);
                insert.setDeleted_at(0L);
                insert.setHas_conflict(false);

                mapInstance.getDatabase().daoEntityLocations().insert(insert);
                mapInstance.getLocationsManager().getMyLocationsManager().notifyMyLocationsDialog();
                changed = true;
                continue;
            }

            // The clean branch below accepts server data only when its stamp is strictly newer.
            // Example: stored remote stamp 1000 and incoming 2000 means overwrite; incoming 1000
            // means skip. A clean local tombstone is revived by this overwrite.
            boolean localDirty = safeBool(local.getIs_dirty());
            boolean localDeleted = safeBool(local.getIs_deleted());
            long localUpdated = local.getLocal_updated_at();
            long localRemoteStamp = local.getRemote_updated_at();

            // Clean local -> accept server
            if (!localDirty) {

                // If locally we have a tombstone but marked not dirty, treat as stale/clean deletion
                // and replace with server data.

                if (modifiedMs > localRemoteStamp) {
                    Log.v(TAG,"Updating from remote!!!!: "+local.getTitle());
                    EntityLocations updated = entityFromRemote(obj);
                    // Reuses the local primary key and server id so the row written by insert
                    // carries the existing identity, not a new one.
                    updated.id = local.id;
                    updated.setServer_id(serverId);

                    updated.setIs_dirty(false);
                    updated.setPending_action(ACTION_NONE);

                    updated.setIs_deleted(false);
                    updated.setDeleted_at(0L);
                    updated.setHas_conflict(false);

                    updated.setRemote_updated_at(modifiedMs);
                    // Unlike the new-row path, local_updated_at becomes the current time here, not
                    // the server's stamp.
                    updated.setLocal_updated_at(now);
                    updated.setLast_synced_at(now);
                    mapInstance.getDatabase().daoEntityLocations().insert(updated);
                    mapInstance.getLocationsManager().getMyLocationsManager().notifyMyLocationsDialog();
                    changed = true;
                }
                continue;
            }

            // Dirty + dirty-delete (pending_action=DELETE) means "we intend to delete this".
            // Do NOT let incoming list polling resurrect it or overwrite the tombstone.
            // Keep waiting for the delete push to succeed/fail.
            if (localDeleted && ACTION_DELETE.equalsIgnoreCase(nullToEmpty(local.getPending_action()))) {
                // A pending local delete is never overwritten by the list. Example: local edit
                // time 5000 and remote stamp 8000 sets the conflict flag but keeps the tombstone.
                // The push step still sends the delete.
                if (localUpdated < modifiedMs) {
                    // Remote moved ahead; keep local tombstone but flag conflict so we don't get stuck silently.
                    try {
                        mapInstance.getDatabase().daoEntityLocations().setConflict(local.getId(), true);
                    } catch (Throwable ignored) {
                    }
                }
                continue;
            }

            // Dirty + remote newer => conflict
            if (modifiedMs > 0 && modifiedMs > localRemoteStamp) {
                // The row is dirty and the server has changed since the stamp last recorded, so
                // the conflict flag is set whether or not the content is replaced below.
                try {
                    mapInstance.getDatabase().daoEntityLocations().setConflict(local.getId(), true);
                } catch (Throwable ignored) {
                }

                // Conflict should overwrite local "synced" metadata to match remote,
                // but keep the edited fields dirty so the app remains a cached mirror.
                if (modifiedMs > localUpdated) {

                    // Content is replaced only if the server stamp is also later than the local
                    // edit time. Example: remote stamp 1000, local edit 3000, incoming 2000 only
                    // sets the flag; incoming 4000 writes the server fields. The row stays dirty,
                    // so the next push sends these server fields back.
                    EntityLocations updated = entityFromRemote(obj);
                    updated.id = local.id;
                    updated.setServer_id(serverId);

                    // Keep dirty local edits dirty
                    updated.setIs_dirty(true);
                    // The stored action is kept, so a pending CREATE or edit still takes the same
                    // route in pushLocalChanges.
                    updated.setPending_action(nullToEmpty(local.getPending_action()));

                    // Keep local deletion mark
                    updated.setIs_deleted(localDeleted);
                    updated.setDeleted_at(local.getDeleted_at());

                    updated.setHas_conflict(true);

                    // Update server timestamp, keep local timestamps

                    updated.setRemote_updated_at(modifiedMs);
                    // The old last-sync and local edit times are kept, so later comparisons
                    // against localUpdated still use the user's edit time.
                    updated.setLast_synced_at(local.getLast_synced_at());
                    updated.setLocal_updated_at(localUpdated);
                    mapInstance.getDatabase().daoEntityLocations().insert(updated);
                    changed = true;
                }
            }
        }

        // The map is reloaded once after the loop rather than once per row. The dialog was
        // notified separately at each insert or clean update.
        if (changed) {
            try {
                mapInstance.getLocationsManager().getMyLocationsManager().loadLocationsToMap();
            } catch (Throwable ignored) {
            }
        }
    }

    // ------------------------------------------------------------
    // REMOVE REMOTELY DELETED LOCATIONS
    // ------------------------------------------------------------
    /**
     * Compares the remote list with our local not-deleted locations
     * and removes any synced, clean, non-favorite location that no
     * longer exists on the server.
     */
    private void removeRemotelyDeletedLocations(JSONArray remoteArr) {
        // Build a set of server IDs that still exist on the server
        Set<String> remoteServerIds = new HashSet<>();
        // Ids are read with the same extractId as the merge, so they match server_id values that
        // dedupe has normalized.
        for (int i = 0; i < remoteArr.length(); i++) {
            JSONObject obj = remoteArr.optJSONObject(i);
            if (obj == null) continue;
            String serverId = extractId(obj, "_id");
            if (!serverId.isEmpty()) {
                remoteServerIds.add(serverId);
            }
        }

        // Find local locations that have server_id but are NOT in remote list

        List<EntityLocations> allLocal = mapInstance.getDatabase().daoEntityLocations().getAllLocationsNotDeleted();
        // A null query result means nothing is removed in this run.
        if (allLocal == null) return;

        boolean removed = false;
        for (EntityLocations localLoc : allLocal) {
            if (localLoc == null) continue;

            String serverId = nullToEmpty(localLoc.getServer_id()).trim();
            if (serverId.isEmpty()) continue; // Local-only, not from server

            // An empty remoteArr leaves this set empty, so every clean, non-favorite row with a
            // server_id is deleted locally. A list body that is not a JSON array never gets
            // here, since fetchRemoteLocations throws for it.
            if (remoteServerIds.contains(serverId)) continue; // Still exists on server

            // Skip locations that have local modifications (dirty = user edited)
            if (safeBool(localLoc.getIs_dirty())) continue;

            // Skip favorites - those are managed separately
            if (localLoc.getIs_favorite()) continue;

            // This location no longer exists on the server - delete locally
            Log.v(TAG, "removeRemotelyDeletedLocations: location '" + localLoc.getTitle() + "' (id=" + localLoc.getId() + " server_id=" + serverId + ") deleted on server, removing locally");
            // A hard delete by local id. It leaves no tombstone and makes no server call, because
            // the server no longer has the record.
            mapInstance.getDatabase().daoEntityLocations().deleteById(localLoc.getId());
            removed = true;
        }

        if (removed) {
            try {
                mapInstance.getLocationsManager().getMyLocationsManager().notifyMyLocationsDialog();
                mapInstance.getLocationsManager().getMyLocationsManager().loadLocationsToMap();
            } catch (Throwable ignored) {
            }
        }
    }

    // ------------------------------------------------------------
    // PUSH LOCAL -> SERVER
    // ------------------------------------------------------------

    private void pushLocalChanges() {
        // Rows are collected from the dirty and local-only queries, and each row is routed by its
        // pending_action: DELETE goes to deleteRemote or a local delete, CREATE goes to
        // createRemote, and anything else goes to updateRemote. Only successful rows are marked
        // synced. Failed rows keep their state and are retried on a later sync.
        Log.v(TAG,"pushLocalChanges called!");
        long now = System.currentTimeMillis();

        // Each query has its own try, so if one of them fails the rows from the other are still
        // pushed.
        List<EntityLocations> dirty = null;
        try {
            dirty=mapInstance.getDatabase().daoEntityLocations().getDirtyLocations();

        }catch (Throwable ignored){
        }
        List<EntityLocations> allLocal = null;
        try {
            allLocal=mapInstance.getDatabase().daoEntityLocations().getLocalOnlyLocations();
            if (allLocal!=null){
                Log.v(TAG,"Local Only Found: "+allLocal.size());
            }else{
                Log.v(TAG,"Local Only Empty");
            }
        }catch (Throwable ignored){}

        // Combine both lists (dirty items + items needing sync)
        LinkedHashMap<Long, EntityLocations> toPush = new LinkedHashMap<>();

        // Keyed by local id, so a row returned by both queries is pushed once. A later put keeps
        // the first insertion position but stores the local-only copy of the row.
        if (dirty != null) {
            for (EntityLocations e : dirty) {
                if (e != null) toPush.put(e.getId(), e);
            }
        }
        if (allLocal != null) {
            for (EntityLocations e : allLocal) {
                Log.v(TAG,"Local Location Only Found: "+e.getTitle());
                if (e != null) toPush.put(e.getId(), e);
            }
        }

        // Nothing to push ends the step with no network calls.
        if (toPush.isEmpty()) return;

        for (EntityLocations loc : toPush.values()) {
            if (loc == null) continue;

            // A null action becomes "", which goes to the update branch unless the server_id check
            // below turns it into CREATE.
            String action = nullToEmpty(loc.getPending_action());

            // Mark locations with no server_id as CREATE (they were never synced)
            if (isEmpty(loc.getServer_id()) && !ACTION_DELETE.equalsIgnoreCase(action)) {
                // A row with no server_id that is not being deleted is always sent as CREATE. The
                // flag is only written when the row was clean. A dirty row keeps its stored action
                // in the database but is still created in this run.
                try {
                    if (!loc.getIs_dirty()) {
                        mapInstance.getDatabase().daoEntityLocations().markDirty(loc.getId(), true, ACTION_CREATE, now);
                        loc.setIs_dirty(true);
                        loc.setPending_action(ACTION_CREATE);
                    }
                } catch (Throwable ignored) {}
                action = ACTION_CREATE;
            }

            try {
                // DELETE rules:
                // - DELETE and never synced (no server_id) => local hard delete, do not call server.
                // - Otherwise DELETE => server delete (404 counts as success). On success => mark synced.
                if (ACTION_DELETE.equalsIgnoreCase(action)) {
                    // A row that was never synced and is marked for deletion only exists locally,
                    // so it is hard-deleted and no request is made.
                    if (isEmpty(loc.getServer_id())) {
                        mapInstance.getDatabase().daoEntityLocations().deleteById(loc.getId());
                        continue;
                    }

                    // deleteRemote returns false instead of throwing. On false the row stays a
                    // dirty tombstone and the delete is retried on the next sync.
                    boolean ok = deleteRemote(loc.getServer_id());
                    if (ok) {
                        // Both timestamp arguments get the current time, because a delete response
                        // carries no server modification stamp.
                        mapInstance.getDatabase().daoEntityLocations().markSynced(
                                loc.getId(), loc.getServer_id(), now, now
                        );
                    }

                    continue;
                }

                JSONObject synced = null;

                if (ACTION_CREATE.equalsIgnoreCase(action)) {
                    // createRemote returns null when the response holds no JSON object, and then
                    // the row stays dirty so the create is retried.
                    synced = createRemote(loc);
                    if (synced != null) {
                        String newServerId = extractId(synced, "_id");
                        // If the response has no _id, the row's existing server_id is used, which
                        // is empty for a row that has never been synced.
                        if (newServerId.isEmpty()) newServerId = loc.getServer_id(); // fallback
                        // The server's _modified is used when present, so the next merge does not
                        // see this row's own write as newer.
                        long serverMs = safeEpochSecondsToMs(synced.optLong("_modified", 0L));
                        mapInstance.getDatabase().daoEntityLocations().markSynced(loc.getId(), newServerId, serverMs > 0 ? serverMs : now, now);
                    }
                } else {
                    // Default: treat as edit
                    synced = updateRemote(loc.getServer_id(), loc);
                    if (synced != null) {
                        long serverMs = safeEpochSecondsToMs(synced.optLong("_modified", 0L));
                        mapInstance.getDatabase().daoEntityLocations().markSynced(loc.getId(), loc.getServer_id(), serverMs > 0 ? serverMs : now, now);
                    }
                }

            } catch (Throwable err) {
                // The catch is per row, so one failed create or update only logs. The remaining
                // rows are still pushed.
                Log.v(TAG,"Push failed for id="+loc.getId() + " server_id="+loc.getServer_id() + " action="+action + " err="+err);
            }
        }
    }

    // ------------------------------------------------------------
    // DEDUPE (local-only safety, same server_id)
    // ------------------------------------------------------------

    private void dedupeLocalLocationsByServerId() {
        // Works in two passes over one list: first it rewrites server ids that contain $oid to the
        // bare id, then it keeps one row per server_id and deletes the rest.
        List<EntityLocations> all = mapInstance.getDatabase().daoEntityLocations().getAllLocations();
        if (all == null || all.isEmpty()) return;

        // Normalize existing $oid values so they match server_id keys

        for (EntityLocations e : all) {
            if (e == null) continue;

            String sid = nullToEmpty(e.getServer_id()).trim();
            // Only values containing $oid are parsed. A value that does not parse as a JSON object
            // stays as it is.
            if (sid.contains("$oid")) {
                String cleaned = cleanOidString(sid);
                if (!cleaned.equals(sid)) {
                    Log.v(TAG,"Fixing $oid server_id: " + sid + " -> " + cleaned);
                    try {
                        // The in-memory entity is updated as well, so the grouping pass below uses
                        // the cleaned key without reading the table again.
                        mapInstance.getDatabase().daoEntityLocations().updateServerId(e.getId(), cleaned);
                        e.setServer_id(cleaned);
                    } catch (Throwable ignored2) {
                    }
                }
            }

            String favororiginal = nullToEmpty(e.getFavorite_original_id()).trim();
            if (favororiginal.contains("$oid")){
                String cleaned = cleanOidString(favororiginal);
                if (!cleaned.equals(favororiginal)){
                    try{
                        e.setFavorite_original_id(cleaned);
                        // favorite_original_id is persisted by writing back the whole entity, with
                        // the server_id already cleaned above.
                        mapInstance.getDatabase().daoEntityLocations().insert(e);
                    }catch (Throwable ignored){}
                }
            }

        }

        // Now group by server_id only

        HashMap<String, EntityLocations> winner = new HashMap<>();
        // Rows are grouped by their trimmed server_id, and rows with an empty server_id are never
        // treated as duplicates.
        ArrayList<Long> deleteIds = new ArrayList<>();

        for (EntityLocations e : all) {
            if (e == null) continue;

            String key = nullToEmpty(e.getServer_id()).trim();
            if (key.isEmpty()) continue;

            EntityLocations w = winner.get(key);
            if (w == null) {
                winner.put(key, e);
                continue;
            }

            // Keep the newest local representation and delete the rest.
            if (isNewerLocationRecord(e, w)) {
                // The row that loses is queued for deletion. Example: two rows with server_id X
                // and local edit times 100 and 200 keep the 200 row and delete the 100 row.
                deleteIds.add(w.getId());
                winner.put(key, e);
            } else {
                deleteIds.add(e.getId());
            }
        }

        if (deleteIds.isEmpty()) return;

        int deleted = 0;
        for (Long id : deleteIds) {
            // Deletes one row at a time by local id. The count is logged and decides whether the
            // UI is refreshed.
            if (id == null) continue;
            mapInstance.getDatabase().daoEntityLocations().deleteById(id);
            deleted++;
        }

        Log.v(TAG,"Local de-dupe complete. Deleted duplicates="+deleted);

        if (deleted > 0) {
            try {
                mapInstance.getLocationsManager().getMyLocationsManager().loadLocationsToMap();
                mapInstance.getLocationsManager().getMyLocationsManager().notifyMyLocationsDialog();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns the non-empty inner $oid when the value parses as a JSON object, for example
     * {"$oid":"abc"} becomes abc. Null, empty or unparsable values are returned unchanged.
     */
    private static String cleanOidString(String val) {
        if (val == null || val.isEmpty()) return val;
        if (val.contains("$oid")) {
            try {
                JSONObject jo = new JSONObject(val);
                String inner = jo.optString("$oid", "").trim();
                if (!inner.isEmpty()) return inner;
            } catch (JSONException ignored) {}
        }
        return val;
    }

    /**
     * Compares local edit time, then remote stamp, then last sync time, and finally the local id;
     * the larger value wins. Example: with all three times equal, ids 7 and 9 make row 9 the newer
     * one. Two distinct rows can never tie.
     */
    private static boolean isNewerLocationRecord(EntityLocations a, EntityLocations b) {
        if (a == null) return false;
        if (b == null) return true;

        long aLocal = safeLong(a.getLocal_updated_at());
        long bLocal = safeLong(b.getLocal_updated_at());
        if (aLocal != bLocal) return aLocal > bLocal;

        long aRemote = safeLong(a.getRemote_updated_at());
        long bRemote = safeLong(b.getRemote_updated_at());
        if (aRemote != bRemote) return aRemote > bRemote;

        long aSynced = safeLong(a.getLast_synced_at());
        long bSynced = safeLong(b.getLast_synced_at());
        if (aSynced != bSynced) return aSynced > bSynced;

        return a.getId() > b.getId();
    }

    // ------------------------------------------------------------
    // REMOTE CRUD
    // ------------------------------------------------------------

    private JSONObject createRemote(EntityLocations loc) throws IOException, JSONException {
        // The payload's owner is the currently saved user id, not a value stored on the row.
        JSONObject payload = payloadFromEntity(loc);

// Fail fast if the owner is missing
        String owner = payload.optString("owner", "").trim();
        // Fails before any request is made. pushLocalChanges catches the IOException, so the row
        // stays dirty and is retried once a user id is saved.
        if (owner.isEmpty()) {
            Log.v(TAG, "ERROR: createRemote aborted - missing owner. localId="
                    + loc.getId() + " title='" + loc.getTitle() + "'"
                    + " payload=" + truncateForLog(payload.toString(), 1000));
            throw new IOException("Missing owner");
        }

// Wrap in data block for the proxy
        JSONObject body = wrapData(payload);

        // The JSON is wrapped as {"data": ...} before sending, and the same wrapping is used for
        // update and favorite_update.
        RequestBody rb = RequestBody.create(
                body.toString(),
                MediaType.parse("application/json; charset=utf-8")
        );

        Request req = new Request.Builder()
                .url(PROXY_BASE_URL + "/locations_proxy.php?action=create")
                .post(rb)
                .addHeader("Authorization", getBearerToken())
                .addHeader("Content-Type", "application/json")
                .build();

        Log.v(TAG, "createRemote POST url=" + (PROXY_BASE_URL + "/locations_proxy.php?action=create")
                + " localId=" + loc.getId()
                + " title='" + loc.getTitle() + "'");

        Log.v(TAG, "createRemote body=" + truncateForLog(body.toString(), 1400));

        HttpResult res = execResult(req);

        // A non-2xx status throws with up to 300 characters of the body. The longer 2000-character
        // excerpt only goes to the log.
        if (res.code < 200 || res.code >= 300) {
            Log.v(TAG, "createRemote FAILED code=" + res.code
                    + " url=" + (PROXY_BASE_URL + "/locations_proxy.php?action=create")
                    + " resp=" + truncateForLog(res.body, 2000));
            throw new IOException("HTTP " + res.code + " body=" + truncateForLog(res.body, 300));
        }

        // An object response is returned as is. Otherwise the first element of an array is used.
        // An empty array, unparsable text, or a first element that is not an object gives null.
        try {
            return new JSONObject(res.body);
        } catch (JSONException ignored) {
            JSONArray arr = toArrayOrEmpty(res.body);
            return arr.length() > 0 ? arr.optJSONObject(0) : null;
        }
    }


    /**
     * Sends the same payload as create with _id added. An empty server id returns null without a
     * request.
     */
    private JSONObject updateRemote(String serverId, EntityLocations loc) throws IOException, JSONException {
        // Update: same payload with _id set
        if (isEmpty(serverId)) return null;

        JSONObject payload = payloadFromEntity(loc);
        payload.put("_id", serverId);

        JSONObject body = wrapData(payload);

        RequestBody rb = RequestBody.create(body.toString(), MediaType.parse("application/json; charset=utf-8"));
        Request req = new Request.Builder()
                .url(PROXY_BASE_URL + "/locations_proxy.php?action=update")
                .post(rb)
                .addHeader("Authorization", getBearerToken())
                .addHeader("Content-Type", "application/json")
                .build();

        Log.v(TAG, "updateRemote POST url=" + (PROXY_BASE_URL + "/locations_proxy.php?action=update")
                + " serverId=" + serverId
                + " localId=" + loc.getId()
                + " title='" + loc.getTitle() + "'");

        Log.v(TAG, "updateRemote body=" + truncateForLog(body.toString(), 1400));

        HttpResult res = execResult(req);
        if (res.code < 200 || res.code >= 300) {
            Log.v(TAG, "updateRemote FAILED code=" + res.code
                    + " url=" + (PROXY_BASE_URL + "/locations_proxy.php?action=update")
                    + " serverId=" + serverId
                    + " resp=" + truncateForLog(res.body, 2000));
            throw new IOException("HTTP " + res.code + " body=" + truncateForLog(res.body, 300));
        }

        // A 2xx response that is not a JSON object throws JSONException. The push loop catches it,
        // so the row stays dirty.
        return new JSONObject(res.body);
    }

    /**
     * Sends a GET with the id in the query string. It never throws: every failure is logged and
     * reported as false, and 404 counts as success because the record is already gone.
     */
    private boolean deleteRemote(String serverId) {
        if (isEmpty(serverId)) return false;

        String url = PROXY_BASE_URL + "/locations_proxy.php?action=delete&id=" + serverId;

        Request req = new Request.Builder()
                .url(url)
                .header("Authorization", getBearerToken())
                .get()
                .build();

        try {
            Log.v(TAG, "deleteRemote url=" + url + " server_id=" + serverId);

            HttpResult res = execResult(req);

            // Treat 404 as success (already gone server-side)
            if (res.code == 404) {
                Log.v(TAG, "deleteRemote: 404 (already gone) server_id=" + serverId);
                return true;
            }

            if (res.code < 200 || res.code >= 300) {
                Log.v(TAG, "deleteRemote FAILED code=" + res.code
                        + " url=" + url
                        + " server_id=" + serverId
                        + " resp=" + truncateForLog(res.body, 2000));
                return false;
            }

            Log.v(TAG, "deleteRemote OK code=" + res.code + " server_id=" + serverId);
            return true;
        } catch (Throwable err) {
            Log.v(TAG, "deleteRemote EXCEPTION url=" + url + " server_id=" + serverId + " err=" + err);
            return false;
        }
    }

    /**
     * Holds the status code and the body text. The body is never null, so callers can truncate or
     * parse it directly.
     */
    private static final class HttpResult {
        final int code;
        final String body;
        HttpResult(int code, String body) {
            this.code = code;
            this.body = body == null ? "" : body;
        }
    }


    // ------------------------------------------------------------
    // MAPPING HELPERS
    // ------------------------------------------------------------

    private EntityLocations entityFromRemote(JSONObject obj) {
        // Builds a fresh entity with content fields only. Callers must set id, server id,
        // timestamps and sync flags afterwards.
        EntityLocations loc = new EntityLocations();

        loc.setTitle(obj.optString("title", ""));
        loc.setDescription(obj.optString("short_description", ""));

        loc.setPublic(obj.optBoolean("public", false));
        loc.setApproved(obj.optBoolean("approved", false));
        loc.setShowOnMap(obj.optBoolean("show_on_map", false));

        loc.setContinent(obj.optString("continent", ""));
        loc.setCountry(obj.optString("country", ""));

        // The list-like fields (category, tags, ground, crowded, best_time, vehicle) may arrive as
        // arrays or strings, and both forms are stored as a comma-separated string.
        loc.setCategory(jsonValueToCsv(obj.opt("category")));
        loc.setMain_category(obj.optString("main_category", ""));
        loc.setTags(jsonValueToCsv(obj.opt("tags")));

        loc.setGround(jsonValueToCsv(obj.opt("ground")));
        loc.setCrowded(jsonValueToCsv(obj.opt("crowded")));
        loc.setBest_time(jsonValueToCsv(obj.opt("best_time")));
        loc.setVehicle(jsonValueToCsv(obj.opt("vehicle")));

        loc.setAddress(obj.optString("address", ""));
        loc.setWebsite(obj.optString("website", ""));
        loc.setPhone(obj.optString("phone", ""));
        loc.setWarnings(obj.optString("warnings", ""));

        loc.setImage1_url(obj.optString("image1_url", ""));
        loc.setImage2_url(obj.optString("image2_url", ""));
        // Only image1 is downloaded, synchronously, on the sync thread. A failure is ignored and
        // the entity is still built. cacheImageForOffline skips files it already has.
        try {
            String abs = toHubAbsoluteUrl(loc.getImage1_url());
            if (abs != null && !abs.trim().isEmpty()) {
                cacheImageForOffline(abs);
            }
        } catch (Throwable ignored) {
        }
        // The isNull check turns an explicit JSON null into an empty string.
        loc.setYoutube(obj.isNull("youtube") ? "" : obj.optString("youtube", ""));

        loc.setGrid1(obj.optString("grid1", ""));
        loc.setGrid2(obj.optString("grid2", ""));
        loc.setGrid3(obj.optString("grid3", ""));
        loc.setGrid4(obj.optString("grid4", ""));

        // A missing or malformed coordinates value leaves the latitude and longitude at 0.0.
        double[] lalo = parseLatLon(obj.optString("coordinates", ""));
        loc.setLatitude(lalo[0]);
        loc.setLongitude(lalo[1]);

        return loc;
    }


    /**
     * The reverse of entityFromRemote. Null strings are sent as "" and the CSV list fields are
     * turned back into JSON arrays.
     */
    private JSONObject payloadFromEntity(EntityLocations e) throws JSONException {
        JSONObject j = new JSONObject();

        // Owner = logged-in user id
        String ownerId = "";
        try {
            ownerId = mapInstance.getGroupManager().getWebApiManager().getSavedUserId();
        } catch (Throwable ignored) {
        }
        // The owner is read fresh on every call. A read failure or a null id sends "", which
        // createRemote rejects.
        j.put("owner", (ownerId != null ? ownerId : "").trim());

        j.put("title", nullToEmpty(e.getTitle()));
        j.put("short_description", nullToEmpty(e.getDescription()));

        j.put("public", safeBool(e.getPublic()));
        j.put("approved", safeBool(e.getApproved()));
        j.put("show_on_map", safeBool(e.getShowOnMap()));

        j.put("continent", nullToEmpty(e.getContinent()));
        j.put("country", nullToEmpty(e.getCountry()));

        // Arrays from CSV (trim, drop empties).
        j.put("category", csvToJsonArray(e.getCategory()));
        j.put("main_category", nullToEmpty(e.getMain_category()));
        j.put("tags", csvToJsonArray(e.getTags()));

        // ground and crowded are sent as the stored string, whereas category, tags, best_time and
        // vehicle are sent as arrays.
        j.put("ground", nullToEmpty(e.getGround()));
        j.put("crowded", nullToEmpty(e.getCrowded()));
        j.put("best_time", csvToJsonArray(e.getBest_time()));
        j.put("vehicle", csvToJsonArray(e.getVehicle()));

        // coordinates is exactly "lat, lon"
        j.put("coordinates", formatLatLon(e.getLatitude(), e.getLongitude()));

        j.put("address", nullToEmpty(e.getAddress()));
        j.put("website", nullToEmpty(e.getWebsite()));
        j.put("phone", nullToEmpty(e.getPhone()));
        j.put("warnings", nullToEmpty(e.getWarnings()));

        // image/url strings and youtube must be non-null (empty => "")
        j.put("image1_url", nullToEmpty(e.getImage1_url()));
        j.put("image2_url", nullToEmpty(e.getImage2_url()));
        j.put("youtube", nullToEmpty(e.getYoutube()));

        j.put("grid1", nullToEmpty(e.getGrid1()));
        j.put("grid2", nullToEmpty(e.getGrid2()));
        j.put("grid3", nullToEmpty(e.getGrid3()));
        j.put("grid4", nullToEmpty(e.getGrid4()));

        return j;
    }

    /**
     * Returns {"data": payload}. The put cannot fail for a non-null key, so the catch only covers
     * the checked exception.
     */
    private static JSONObject wrapData(JSONObject data) {
        JSONObject j = new JSONObject();
        try {
            j.put("data", data);
        } catch (JSONException ignored) {
        }
        return j;
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static boolean safeBool(boolean b) {
        return b;
    }

    private static long safeLong(long v) {
        return v;
    }

    /**
     * Example: 1700000000 becomes 1700000000000, and 1700000000000 is above 1e11 so it is kept as
     * it is. Zero or negative gives 0 ("unknown"), which never counts as newer in the strict
     * comparisons.
     */
    private static long safeEpochSecondsToMs(long secondsMaybe) {
        if (secondsMaybe <= 0L) return 0L;

        // If server already sends millis, keep it.
        // If it sends seconds, convert.
        // Anything big enough to be "ms" (> 1e11) is treated as ms.
        if (secondsMaybe > 100000000000L) return secondsMaybe;

        return secondsMaybe * 1000L;
    }


    /**
     * Uses Double's default text form. Example: 48.1 and 11.5 become "48.1, 11.5", the format
     * parseLatLon reads back.
     */
    private static String formatLatLon(double lat, double lon) {
        return lat + ", " + lon;
    }

    /**
     * Only the first two comma parts are used, and each is parsed on its own. Example: "48.1,11.5"
     * gives {48.1, 11.5}, "x, 11.5" gives {0.0, 11.5}, and "abc" gives {0.0, 0.0}.
     */
    private static double[] parseLatLon(String raw) {
        double[] out = new double[]{0.0, 0.0};
        if (raw == null) return out;

        // Expected "lat, lon"; tolerate spaces or missing space after comma
        String[] parts = raw.split(",");
        if (parts.length < 2) return out;

        try {
            out[0] = Double.parseDouble(parts[0].trim());
        } catch (Throwable ignored) {
        }
        try {
            out[1] = Double.parseDouble(parts[1].trim());
        } catch (Throwable ignored) {
        }

        return out;
    }

    /**
     * Text that is not a valid JSON array gives an empty array instead of an exception.
     */
    public static JSONArray toArrayOrEmpty(String json) {
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Example: ["a", " b", ""] becomes "a, b". Empty items are dropped, and a non-array value is
     * passed through String.valueOf.
     */
    private static String jsonValueToCsv(Object value) {
        if (value == null || value == JSONObject.NULL) return "";

        // If it's already a JSONArray, flatten into comma string.
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.length(); i++) {
                String s = arr.optString(i, "");
                s = (s == null ? "" : s.trim());
                if (s.isEmpty()) continue;
                if (sb.length() > 0) sb.append(", ");
                sb.append(s);
            }
            return sb.toString();
        }

        // Otherwise pass through as string
        return String.valueOf(value);
    }

    /**
     * Example: "a, b,,c" becomes ["a","b","c"], and null gives an empty array.
     */
    private static JSONArray csvToJsonArray(String csv) {
        JSONArray arr = new JSONArray();
        if (csv == null) return arr;

        String[] parts = csv.split(",");
        for (String p : parts) {
            if (p == null) continue;
            String s = p.trim();
            if (s.isEmpty()) continue;
            arr.put(s);
        }
        return arr;
    }


    /**
     * Whitespace-only counts as empty, which is what decides whether a row has ever been synced.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Example: {"_id":{"$oid":"x1"}} and {"_id":"{\"$oid\":\"x1\"}"} both give x1, and
     * {"_id":"x1"} gives x1. A missing key gives "", and other value types give their toString.
     */
    static String extractId(JSONObject obj, String key) {
        if (obj == null || key == null) return "";
        Object v = obj.opt(key);
        if (v == null) return "";

        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.startsWith("{")) {
                try {
                    JSONObject j = new JSONObject(s);
                    String oid = j.optString("$oid", "").trim();
                    if (!oid.isEmpty()) return oid;
                } catch (JSONException ignored) {
                }
            }
            return s;
        }

        if (v instanceof JSONObject) {
            JSONObject jo = (JSONObject) v;
            String oid = jo.optString("$oid", "").trim();
            if (!oid.isEmpty()) return oid;
            return v.toString();
        }

        return v.toString();
    }

    /**
     * Example: 1500 characters with a limit of 1000 gives the first 1000 characters followed by
     * "…(1500)".
     */
    private static String truncateForLog(String s, int maxLen) {
        if (s == null) return "";
        if (s.length() <= maxLen) return s;
        return s.substring(0, maxLen) + "…(" + s.length() + ")";
    }

    /**
     * Creates a location_images folder under the app cache directory. It returns null if there is
     * no context or if creating the folder fails.
     */
    private File getLocationImageCacheDir() {
        try {
            Context ctx = (mapInstance != null) ? mapInstance.getContext() : null;
            if (ctx == null) return null;

            File dir = new File(ctx.getCacheDir(), "location_images");
            if (!dir.exists()) dir.mkdirs();
            return dir;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The file name comes from String.hashCode of the trimmed URL, so a given URL always maps to
     * the same img_<hash>.bin file.
     */
    private File getCachedImageFileForUrl(String absoluteUrl) {
        if (absoluteUrl == null) return null;
        String u = absoluteUrl.trim();
        if (u.isEmpty()) return null;

        File dir = getLocationImageCacheDir();
        if (dir == null) return null;

        int h = u.hashCode();
        return new File(dir, "img_" + h + ".bin");
    }

    /**
     * Anything starting with "http" is taken as absolute. Any other non-empty value is appended to
     * HUB_BASE_URL. Blank or null gives "".
     */
    private String toHubAbsoluteUrl(String imageUrlField) {
        if (imageUrlField == null) return "";
        String s = imageUrlField.trim();
        if (s.isEmpty()) return "";

        if (s.startsWith("http")) return s;

        return HUB_BASE_URL + s;
    }

    /**
     * Uses a new OkHttpClient for each download. These calls are not added to activeCalls, so
     * onDestroy does not cancel them.
     */
    private void cacheImageForOffline(String absoluteUrl) {
        try {
            if (absoluteUrl == null) return;
            String u = absoluteUrl.trim();
            if (u.isEmpty()) return;

            File out = getCachedImageFileForUrl(u);
            if (out == null) return;

            // Already exists and looks non-empty => skip
            if (out.exists() && out.length() > 0) return;

            // The download only runs when no non-empty cached file exists, so each image is
            // fetched at most once while its file stays in the cache.
            OkHttpClient cli = new OkHttpClient();
            Request req = new Request.Builder().url(u).get().build();

            try (Response resp = cli.newCall(req).execute()) {
                if (!resp.isSuccessful() || resp.body() == null) return;

                byte[] bytes = resp.body().bytes();
                if (bytes == null || bytes.length == 0) return;

                // The whole body is written in one go. Non-2xx, missing or empty responses return
                // before the file is opened.
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    fos.write(bytes);
                    fos.flush();
                }
            }
        } catch (Throwable t) {
            try {
                Log.v(TAG, "cacheImageForOffline failed: " + t);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Fetches the user's favorite records, then fetches the full location for each original id,
     * and inserts or updates a local favorite row. Local favorites that were not seen are deleted
     * at the end.
     */
    private void syncFavoriteLocations() {
        Log.v(TAG, "syncFavoriteLocations called");

        String userId = nullToEmpty(mapInstance.getGroupManager().getWebApiManager().getSavedUserId()).trim();
        if (userId.isEmpty()) {
            Log.v(TAG, "No user ID, skipping favorite locations sync");
            return;
        }

        try {
            // Step 1: Fetch favorite records
            JSONArray favRecords = fetchFavoriteRecords(userId);
            // An empty list runs the cleanup with an empty set, which deletes every local favorite
            // that has a favorite_original_id.
            if (favRecords == null || favRecords.length() == 0) {
                Log.v(TAG, "No favorite locations found for user");
                // Clean up any locally cached favorites that are no longer in the server list
                cleanupRemovedFavorites(new HashSet<>());
                return;
            }

            Log.v(TAG, "Found " + favRecords.length() + " favorite records");

            // Track which original_ids we've seen for cleanup
            Set<String> seenOriginalIds = new HashSet<>();

            long now = System.currentTimeMillis();
            boolean changed = false;

            // Step 2: For each favorite record, fetch the actual location data
            for (int i = 0; i < favRecords.length(); i++) {
                JSONObject favObj = favRecords.optJSONObject(i);
                if (favObj == null) continue;

                String favoriteId = extractId(favObj, "_id");
                String originalId = extractId(favObj, "original_id");
                boolean favShowOnMap = favObj.optBoolean("show_on_map", false);

                if (originalId.isEmpty()) continue;

                // The id is recorded before the ownership and fetch checks, so a favorite skipped
                // below is still protected from cleanup.
                seenOriginalIds.add(originalId);

                // Existing local favorite for this original id, if any
                EntityLocations local = null;
                try {
                    local = mapInstance.getDatabase().daoEntityLocations().getByFavoriteOriginalId(originalId);
                } catch (Throwable ignored) {}

                // Protect locations owned by this user from being saved as favorites:
                // skip if it's stored as a regular (non-favorite) location
                EntityLocations ownedByUser = null;
                try {
                    ownedByUser = mapInstance.getDatabase().daoEntityLocations().getByServerId(originalId);
                } catch (Throwable ignored) {}

                // A non-favorite row with this server id is the user's own location. Skipping it
                // avoids a second row with the same server_id.
                if (ownedByUser != null && !ownedByUser.getIs_favorite()) {
                    Log.v(TAG, "Skipping favorite " + originalId + " - user owns this location");
                    continue;
                }

                // Step 3: Fetch the actual location data
                JSONObject locData = fetchLocationById(originalId);
                // If fetching the location fails, only this favorite is skipped. Its id is already
                // recorded, so any cached copy is kept.
                if (locData == null) {
                    Log.v(TAG, "Could not fetch location data for favorite: " + originalId);
                    continue;
                }

                // Step 4: Merge into local database
                if (local != null) {
                    // Existing favorite - check if update needed
                    long remoteModified = safeEpochSecondsToMs(locData.optLong("_modified", 0L));
                    long localModified = local.getRemote_updated_at();

                    // Uses the same strictly-newer rule as the main merge. Otherwise only
                    // show_on_map is checked and updated.
                    if (remoteModified > localModified) {
                        // Update local with remote data
                        EntityLocations updated = entityFromRemote(locData);
                        updated.id = local.id;
                        updated.setServer_id(originalId);
                        updated.setIs_favorite(true);
                        updated.setFavorite_id(favoriteId);
                        updated.setFavorite_original_id(originalId);
                        updated.setShowOnMap(favShowOnMap);
                        updated.setRemote_updated_at(remoteModified);
                        updated.setLocal_updated_at(now);
                        updated.setLast_synced_at(now);
                        updated.setIs_dirty(false);
                        updated.setPending_action(ACTION_NONE);
                        updated.setIs_deleted(false);
                        updated.setHas_conflict(false);
                        mapInstance.getDatabase().daoEntityLocations().insert(updated);
                        changed = true;
                    } else if (local.getShowOnMap() != favShowOnMap) {
                        // Just update show_on_map if changed
                        mapInstance.getDatabase().daoEntityLocations().updateShowOnMap(local.getId(), favShowOnMap);
                        changed = true;
                    }
                } else {
                    // New favorite - insert into local database
                    EntityLocations insert = entityFromRemote(locData);
                    insert.setServer_id(originalId);

                    // A missing _modified stores 0, so any later positive server stamp counts as
                    // newer and replaces the row.
                    insert.setRemote_updated_at(safeEpochSecondsToMs(locData.optLong("_modified", 0L)));
                    insert.setLocal_updated_at(now);
                    insert.setLast_synced_at(now);
                    insert.setIs_dirty(false);
                    insert.setPending_action(ACTION_NONE);
                    insert.setIs_deleted(false);
                    insert.setHas_conflict(false);
                    insert.setIs_favorite(true);
                    insert.setFavorite_id(favoriteId);
                    insert.setFavorite_original_id(originalId);
                    insert.setShowOnMap(favShowOnMap);
                    mapInstance.getDatabase().daoEntityLocations().insert(insert);
                    Log.v(TAG, "Added favorite location: " + insert.getTitle());
                    changed = true;
                }
            }

            // Step 5: Clean up locally cached favorites that are no longer in server list
            cleanupRemovedFavorites(seenOriginalIds);

            // The dialog and map refresh only when an insert or update happened. Deletions done by
            // the cleanup do not set this flag.
            if (changed) {
                mapInstance.getLocationsManager().getMyLocationsManager().notifyMyLocationsDialog();
                mapInstance.getLocationsManager().getMyLocationsManager().loadLocationsToMap();
            }

        } catch (Throwable err) {
            // A failure while fetching the records lands here before the cleanup runs, so cached
            // favorites survive a network error.
            Log.v(TAG, "syncFavoriteLocations error: " + err);
        }
    }

    /**
     * The request carries only the bearer token. The userId parameter is not part of the URL.
     */
    private JSONArray fetchFavoriteRecords(String userId) throws IOException {
        String url = PROXY_BASE_URL + "/locations_proxy.php?action=favorites_list";

        Request req = new Request.Builder()
            .url(url)
            .header("Authorization", getBearerToken())
            .get()
            .build();

        Log.v(TAG, "Fetching favorite records");
        String raw = execBody(req);
        try {
            // A body that is not a JSON array becomes an IOException, which syncFavoriteLocations
            // catches.
            return new JSONArray(raw);
        } catch (JSONException e) {
            throw new IOException("Favorites body is not a JSON array", e);
        }
    }

    /**
     * Never throws. Any request failure, a blank body or a non-object body gives null, which the
     * caller skips.
     */
    private JSONObject fetchLocationById(String locationId) {
        try {
            String url = PROXY_BASE_URL + "/locations_proxy.php?action=get&id=" + locationId;

            Request req = new Request.Builder()
                .url(url)
                .header("Authorization", getBearerToken())
                .get()
                .build();

            String raw = execBody(req);
            if (raw == null || raw.trim().isEmpty()) return null;

            return new JSONObject(raw);
        } catch (Throwable err) {
            Log.v(TAG, "fetchLocationById error for " + locationId + ": " + err);
            return null;
        }
    }

    /**
     * Sends the show_on_map change on runInBackgroundSlowMulti, separate from the sync task, and
     * does not touch the local database. It also assigns the shared client if it is still null.
     */
    public void updateFavoriteShowOnMap(String favoriteId, boolean showOnMap) {
        if (isEmpty(favoriteId)) return;

        mapInstance.runInBackgroundSlowMulti(()->{
                try {
                    if (client == null) {
                        client = HubHttpClient.getInstance();
                    }

                    JSONObject payload = new JSONObject();
                    payload.put("_id", favoriteId);
                    payload.put("show_on_map", showOnMap);

                    JSONObject body = wrapData(payload);

                    RequestBody rb = RequestBody.create(
                        body.toString(),
                        MediaType.parse("application/json; charset=utf-8")
                    );

                    Request req = new Request.Builder()
                        .url(PROXY_BASE_URL + "/locations_proxy.php?action=favorite_update")
                        .post(rb)
                        .addHeader("Authorization", getBearerToken())
                        .addHeader("Content-Type", "application/json")
                        .build();

                    Log.v(TAG, "updateFavoriteShowOnMap POST favoriteId=" + favoriteId + " show_on_map=" + showOnMap);

                    HttpResult res = execResult(req);

                    // The result is only logged. A failure is not retried and is not recorded on
                    // the local row.
                    if (res.code >= 200 && res.code < 300) {
                        Log.v(TAG, "updateFavoriteShowOnMap OK for " + favoriteId);
                    } else {
                        Log.v(TAG, "updateFavoriteShowOnMap FAILED code=" + res.code + " resp=" + truncateForLog(res.body, 500));
                    }

                } catch (Throwable err) {
                    Log.v(TAG, "updateFavoriteShowOnMap error: " + err);
                }
            }
        );
    }

    /**
     * Deletes any local favorite whose favorite_original_id is not in the given set. Rows with a
     * null original id are kept, and any exception ends the loop with a log entry.
     */
    private void cleanupRemovedFavorites(Set<String> seenOriginalIds) {
        try {
            // Get all local favorites that are no longer in the server list
            List<EntityLocations> allFavorites = mapInstance.getDatabase().daoEntityLocations().getAllFavoriteLocations();
            if (allFavorites == null || allFavorites.isEmpty()) return;

            for (EntityLocations fav : allFavorites) {
                String originalId = fav.getFavorite_original_id();
                if (originalId != null && !seenOriginalIds.contains(originalId)) {
                    // This location is no longer a server-side favorite, remove it entirely
                    Log.v(TAG, "Removing unfavorited location: " + fav.getTitle());
                    mapInstance.getDatabase().daoEntityLocations().deleteById(fav.getId());
                }
            }
        } catch (Throwable err) {
            Log.v(TAG, "cleanupRemovedFavorites error: " + err);
        }
    }
}
