package com.renvaren.dmd2launcher.Map.GpxManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityLoadedGPX;
import com.renvaren.dmd2launcher.Map.RoomDB.EntitySyncedGPX;
import com.renvaren.dmd2launcher.Utility.HubHttpClient;
import com.renvaren.dmd2launcher.Utils.CheckInternetStatus;
import com.renvaren.dmd2launcher.Utils.GpxCrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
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

/**
 * Handles two-way GPX sync with the server API:
 * - Downloads GPX files marked show_on_map: true
 * - Downloads GPX from shared gpxshares
 * - Loads/unloads GPX files on map
 * - Tracks sync state in local database
 */
public class GpxSync {

    private static final String TAG = "GpxSync";

    private static final String PROXY_BASE_URL = "https://portal.tracksite.example/api";
    private static final String HUB_HOST = "portal.tracksite.example";
    private static final String STORAGE_HOST = "files.mapstore.example";

    private static final String PREFS_NAME = "GpxSync";
    private static final String PREF_KEY_LAST_SYNC_USER_ID = "last_sync_user_id";

    private OkHttpClient client;

    private final MapInstance mapInstance;
    private volatile boolean destroyed = false;

    // Set when the last share fetch did not complete, so shared records are kept rather than removed.
    private volatile boolean sharesIncomplete = false;

    /**
     * Written from the sync worker and drained by onDestroy, hence a concurrent queue.
     */
    private final ConcurrentLinkedQueue<Call> activeCalls = new ConcurrentLinkedQueue<>();

    // Cache of file paths from shared gpxshares (to identify them as shared)
    private final Set<String> sharedGpxPaths = Collections.synchronizedSet(new HashSet<>());

    private String getBearerToken() {
        String token = mapInstance.getGroupManager().getWebApiManager().getSavedUserToken();
        return "Bearer " + token;
    }

    // ── Callback interface ────────────────────────────────────────────────────

    public interface RemoteGpxCallback {
        void onSuccess(List<RemoteGpxFile> files);
        void onError(String message);
    }

    /**
     * Represents a remote GPX file from either the user's own collection or the shared gpxshares collection.
     */
    public static class RemoteGpxFile {
        /**
         * For shared entries this is the share's file_id and may be "".
         */
        public final String id;           // GPX file ID (file_id for shares)
        public final String title;
        public final String shareId;       // _id from gpxshares collection (null if owned)
        public final boolean isShared;      // true if from gpxshares, false if owned
        public final boolean showOnMap;    // current show_on_map state
        public final String sharedBy;      // owner_name if shared
        public final double distance;
        public final int tracksCount;
        public final int routesCount;
        public final int waypointsCount;
        public final String fileType;      // "type" field, "unknown" if missing
        public final String color;
        public final String vehicle;
        public final String difficulty;
        public final String tags;

        public RemoteGpxFile(String id, String title, String shareId, boolean isShared,
                             boolean showOnMap, String sharedBy,
                             double distance, int tracksCount, int routesCount, int waypointsCount,
                             String fileType, String color, String vehicle, String difficulty, String tags) {
            this.id = id;
            this.title = title;
            this.shareId = shareId;
            this.isShared = isShared;
            this.showOnMap = showOnMap;
            this.sharedBy = sharedBy;
            this.distance = distance;
            this.tracksCount = tracksCount;
            this.routesCount = routesCount;
            this.waypointsCount = waypointsCount;
            this.fileType = fileType;
            this.color = color;
            this.vehicle = vehicle;
            this.difficulty = difficulty;
            this.tags = tags;
        }

        /**
         * The short forms leave color, vehicle, difficulty and tags null; the shortest also zeroes
         * the stats and sets type to "unknown".
         */
        public RemoteGpxFile(String id, String title, String shareId, boolean isShared,
                             boolean showOnMap, String sharedBy,
                             double distance, int tracksCount, int routesCount, int waypointsCount,
                             String fileType) {
            this(id, title, shareId, isShared, showOnMap, sharedBy, distance, tracksCount, routesCount, waypointsCount, fileType, null, null, null, null);
        }

        public RemoteGpxFile(String id, String title, String shareId, boolean isShared, boolean showOnMap, String sharedBy) {
            this(id, title, shareId, isShared, showOnMap, sharedBy, 0, 0, 0, 0, "unknown");
        }
    }

    // ── Constructor ──────────────────────────────────────────────────────────

    public GpxSync(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    public void onResume() {
        // Syncs only when logged in and online; otherwise resume does nothing.
        if (!mapInstance.getGroupManager().getWebApiManager().isLoggedIn()) return;
        if (!CheckInternetStatus.isConnected(mapInstance.getContext())) return;

        syncGpxFiles();
    }

    public void onPause() {
    }

    /**
     * Cancels tracked calls and then everything on the client's dispatcher, evicts pooled
     * connections, and closes the cache. Each step is wrapped separately so one failure does not
     * skip the rest. Setting destroyed first makes queued work and later execBody calls stop.
     */
    public void onDestroy() {
        destroyed = true;

        try {
            for (Call c : new ArrayList<>(activeCalls)) {
                if (c != null) {
                    try {
                        if (!c.isCanceled()) c.cancel();
                    } catch (Throwable ignored) {}
                }
            }
            activeCalls.clear();
        } catch (Throwable ignored) {}

        // The shared HubHttpClient instance is left untouched for its other users.
        try {
            if (client != null && client != HubHttpClient.getInstance()) client.dispatcher().cancelAll();
        } catch (Throwable ignored) {}

        try {
            if (client != null && client != HubHttpClient.getInstance()) client.connectionPool().evictAll();
        } catch (Throwable ignored) {}

        try {
            if (client != null && client != HubHttpClient.getInstance() && client.cache() != null) client.cache().close();
        } catch (Throwable ignored) {}
    }


    /**
     * Returns null instead of throwing when the context cannot supply prefs. Callers treat that as
     * "no stored user".
     */
    private SharedPreferences prefs() {
        try {
            return mapInstance.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Any failure reads as "", which syncGpxFiles treats as a first run and so skips the
     * account-switch purge.
     */
    private String getLastSyncUserId() {
        try {
            final SharedPreferences p = prefs();
            if (p == null) return "";
            return nullToEmpty(p.getString(PREF_KEY_LAST_SYNC_USER_ID, "")).trim();
        } catch (Throwable ignores) {
            return "";
        }
    }

    private void setLastSyncUserId(String userId) {
        try {
            final SharedPreferences p = prefs();
            if (p == null) return;
            p.edit().putString(PREF_KEY_LAST_SYNC_USER_ID, nullToEmpty(userId).trim()).apply();
        } catch (Throwable ignores) {
        }
    }


    // ── Main Sync Logic ──────────────────────────────────────────────────────

    public void syncGpxFiles() {
    	// With no saved user id, no sync is queued at all. All the work below runs on
    	// runInSingleThread_3.
    	final String userId = nullToEmpty(mapInstance.getGroupManager().getWebApiManager().getSavedUserId()).trim();
    	Log.v("GpxSync", "Syncing GPX files for user: " + userId);
    	if (userId.isEmpty()) return;

    	mapInstance.runInSingleThread_3(() -> {
    		if (destroyed) return;

    		// ── Account switch handling ──
    		try {
    			final String prevUser = getLastSyncUserId();
    			// An empty previous id means no account has been recorded yet. That happens on the
    			// first sync, or when prefs could not be read, and in that case nothing is purged.
    			if (!prevUser.isEmpty() && !prevUser.equals(userId)) {
    				purgeLocalGpxForPreviousUser(prevUser, userId);
    			}
    			// The new id is stored even when the purge hit an error, so a failed purge is not
    			// retried on later syncs.
    			setLastSyncUserId(userId);
    		} catch (Throwable t) {
    			Log.v("GpxSync", "Account switch check failed: " + t);
    		}
    		
    		// Rebuild sharedGpxPaths cache from database so we always know
    		// which files are shared from gpxshares (survives app restarts)
    		try {
    			// The cache is cleared before rebuilding, so paths of records that the query no
    			// longer returns drop out. Between this point and the end of the loop,
    			// isSharedGpxFile can answer false for shared files.
    			sharedGpxPaths.clear();
    			List<EntitySyncedGPX> allSynced = mapInstance.getDatabase().daoEntitySyncedGPX().getLoadedGpx();
    			if (allSynced != null) {
    				for (EntitySyncedGPX g : allSynced) {
    					if (g.getShare_id() != null && !g.getShare_id().isEmpty()) {
    						String path = g.getLocal_file_path();
    						if (path != null && !path.isEmpty()) {
    							sharedGpxPaths.add(path);
    						}
    					}
    				}
    			}
    		} catch (Throwable t) {
    			Log.v("GpxSync", "Failed to rebuild shared paths cache: " + t);
    		}
    		
    		// ── Re-encrypt any shared GPX files that are unencrypted (.gpx → .gpxe) ──
    		try {
    			List<EntitySyncedGPX> allSyncedForMigration = mapInstance.getDatabase().daoEntitySyncedGPX().getAllNotDeleted();
    			if (allSyncedForMigration != null) {
    				for (EntitySyncedGPX g : allSyncedForMigration) {
    					if (g.getShare_id() == null || g.getShare_id().isEmpty()) continue; // Only shared files
    					
    					String path = g.getLocal_file_path();
    					if (path == null || path.isEmpty()) continue;
    					// Only paths ending exactly in .gpx are migrated. Paths already ending in
    					// .gpxe, or with any other suffix, are left alone.
    					if (!path.endsWith(".gpx")) continue; // Already .gpxe or other extension
    					
    					File gpxFile = new File(path);
    					if (!gpxFile.exists()) continue;
    					
    					// Steps run in a fixed order: write .gpxe, repoint the loaded-GPX row,
    					// repoint the synced record, update the cache, then delete the plain file.
    					// A failure before the delete leaves the .gpx file and its record in
    					// place, so the next sync tries the migration again.
    					try {
    						// Read plain bytes
    						byte[] plainBytes = readFileBytes(gpxFile);
    						
    						// Encrypt
    						byte[] encBytes = GpxCrypt.encrypt(plainBytes);
    						if (encBytes == null) continue; // Encryption failed, skip
    						
    						// Write encrypted file with .gpxe extension
    						String newPath = path.substring(0, path.length() - 4) + ".gpxe";
    						// Swaps the last four characters: /data/x/trip.gpx becomes
    						// /data/x/trip.gpxe.
    						File encFile = new File(newPath);
    						try (FileOutputStream fos = new FileOutputStream(encFile)) {
    							fos.write(encBytes);
    							fos.flush();
    						}
    						
    						// Update DB path
    						mapInstance.getDatabase().daoEntityLoadedGPX().editPath(path, newPath);
    						
    						// Update EntitySyncedGPX with new path
    						g.setLocal_file_path(newPath);
    						mapInstance.getDatabase().daoEntitySyncedGPX().insert(g);
    						
    						// Update sharedGpxPaths cache
    						sharedGpxPaths.remove(path);
    						sharedGpxPaths.add(newPath);
    						
    						// Delete old plain file
    						gpxFile.delete();
    						
    						Log.v("GpxSync", "Migrated shared GPX to encrypted: " + newPath);
    					} catch (Exception e) {
    						Log.v("GpxSync", "Failed to migrate shared GPX: " + path + " - " + e.getMessage());
    						// Continue with other files
    					}
    				}
    			}
    		} catch (Throwable t) {
    			Log.v("GpxSync", "Shared GPX migration failed: " + t);
    			// Continue with sync even if migration fails
    		}
    		
    		if (client == null) {
    			client = HubHttpClient.getInstance();
    		}

    		// An HTTP failure on the owned list throws out of this block before processing, so
    		// nothing local is removed. Errors in the share list are caught inside its fetch and
    		// only shrink the merged result.
    		try {
    			// ── 1) Fetch list of GPX files that should be shown on map (from user's collection) ──
    			JSONArray remoteGpxListRaw = fetchRemoteGpxFiles(userId);
    			Log.v("GpxSync", "Fetched " + remoteGpxListRaw.length() + " GPX files from user's collection");

    			// ── 1b) Fetch and merge GPX from shared favorite locations ──
    			JSONArray sharedGpxList = fetchFavoriteLocationGpxFiles(userId);
    			Log.v("GpxSync", "Fetched " + sharedGpxList.length() + " GPX files from favorite locations");

    			// ── 1c) Merge both lists ──
    			JSONArray remoteGpxList = mergeJsonArrays(remoteGpxListRaw, sharedGpxList);
    			Log.v("GpxSync", "Total GPX files to process: " + remoteGpxList.length());

    			// ── 2) Process each remote GPX ──
    			processRemoteGpxFiles(remoteGpxList, userId);

    		} catch (Exception e) {
    			Log.v("GpxSync", "Sync error: " + e.getMessage());
    		}
    	});
    }

    /**
     * Removes every synced record, unloads each from the map, and deletes its file, whoever owns
     * it. It runs before the cache rebuild and migration, so those steps only see the new user's
     * records.
     */
    private void purgeLocalGpxForPreviousUser(String prevUserId, String newUserId) {
    	Log.v("GpxSync", "User changed. previous='" + prevUserId + "' new='" + newUserId + "' => purging local synced GPX");
    	try {
    		List<EntitySyncedGPX> all = mapInstance.getDatabase().daoEntitySyncedGPX().getAll();
    		if (all != null) {
    			for (EntitySyncedGPX g : all) {
    				unloadGpxFromMap(g);
    				if (g.getLocal_file_path() != null && !g.getLocal_file_path().isEmpty()) {
    					File f = new File(g.getLocal_file_path());
    					if (f.exists()) f.delete();
    				}
    			}
    		}
    		mapInstance.getDatabase().daoEntitySyncedGPX().deleteAll();
    		
    		// Clear shared paths cache since all files are deleted for the new user
    		sharedGpxPaths.clear();
    	} catch (Throwable t) {
    		Log.v("GpxSync", "Purge failed: " + t);
    	}
    }

    // ── Fetch Remote GPX List ────────────────────────────────────────────────

    private JSONArray fetchRemoteGpxFiles(String userId) throws IOException {
        Request req = new Request.Builder()
                .url(PROXY_BASE_URL + "/gpx_proxy.php?action=list")
                .header("Authorization", getBearerToken())
                .get()
                .build();

        String body = execBody(req);
        return toArrayOrEmpty(body);
    }

    /**
     * Fetch GPX files shared with this user (gpxshares) via gpx_proxy.php?action=shares_list.
     * Shares with show_on_map=false are returned as minimal entries so they get unloaded;
     * for the others the full GPX file is fetched by file_id using gpx_proxy.php?action=get&id=[file_id].
     */
    private JSONArray fetchFavoriteLocationGpxFiles(String userId) {
        // Always returns an array, possibly partial. Errors are logged and never thrown; any
        // failure sets sharesIncomplete so shared records are not removed.
        sharesIncomplete = false;
        JSONArray result = new JSONArray();
        try {
            // Step 1: Fetch list of shares
            String sharesUrl = PROXY_BASE_URL + "/gpx_proxy.php?action=shares_list";
            Log.v("GpxSync", "[FAV-DEBUG] Fetching gpxshares URL: " + sharesUrl);
            Request sharesReq = new Request.Builder()
                    .url(sharesUrl)
                    .header("Authorization", getBearerToken())
                    .get()
                    .build();

            String sharesBody = execBody(sharesReq);
            Log.v("GpxSync", "[FAV-DEBUG] gpxshares response length: " + (sharesBody != null ? sharesBody.length() : "null"));
            JSONArray sharesArray = toArrayOrEmpty(sharesBody);

            Log.v("GpxSync", "[FAV-DEBUG] Parsed " + sharesArray.length() + " gpxshares for user");

            // Step 2: For each share with show_on_map=true, fetch the actual GPX file
            for (int i = 0; i < sharesArray.length(); i++) {
                if (destroyed) break;

                JSONObject share = sharesArray.optJSONObject(i);
                if (share == null) continue;

                String fileId = extractId(share, "file_id");
                String shareId = extractId(share, "_id");
                boolean showOnMap = share.optBoolean("show_on_map", false);

                Log.v("GpxSync", "[FAV-DEBUG] Share " + i + " file_id='" + fileId + "' shareId='" + shareId + "' show_on_map=" + showOnMap);

                // Shares without a file id cannot be matched to a local record and are skipped
                // entirely.
                if (fileId.isEmpty()) continue;

                // If show_on_map is false, include with show_on_map=false so it gets unloaded
                if (!showOnMap) {
                    // A hidden share becomes a stub keyed by file_id so that processRemoteGpxFiles
                    // finds the existing record by server id and unloads it. The stub also keeps
                    // that id in remoteIds so the record is not deleted.
                    JSONObject minimalObj = new JSONObject();
                    minimalObj.put("_id", fileId);
                    minimalObj.put("show_on_map", false);
                    minimalObj.put("_from_share", true);
                    minimalObj.put("_share_id", shareId);
                    minimalObj.put("title", share.optString("title", ""));
                    result.put(minimalObj);
                    Log.v("GpxSync", "[FAV-DEBUG] Added share GPX (unload): file_id=" + fileId);
                    continue;
                }

                // If show_on_map is true, fetch the full GPX file
                try {
                    // A share that is shown is fetched as the full file object, and its own
                    // show_on_map is overwritten with true. Visibility for shares is decided by
                    // the share entry, not by the file. If this throws or returns null, only this
                    // share is skipped.
                    JSONObject gpxFile = fetchGpxFileById(fileId);
                    if (gpxFile != null) {
                        // Enforce show_on_map=true for gpxshares entries.
                        gpxFile.put("show_on_map", true);
                        // Mark as from a share
                        gpxFile.put("_from_share", true);
                        // createLocalGpxRecord and updateLocalGpxRecord read `_share_id`. A
                        // non-empty share id is what marks a record as shared, which means
                        // encrypted on save and tracked in sharedGpxPaths. `_from_share` is only
                        // logged.
                        gpxFile.put("_share_id", shareId);
                        result.put(gpxFile);
                        Log.v("GpxSync", "[FAV-DEBUG] Added share GPX (show): " + gpxFile.optString("title", "no-title"));
                    }
                } catch (Exception e) {
                    sharesIncomplete = true;
                    Log.v("GpxSync", "[FAV-DEBUG] Failed to fetch GPX for share file_id=" + fileId + ": " + e.getMessage());
                }
            }
        } catch (Exception e) {
            sharesIncomplete = true;
            Log.v("GpxSync", "[FAV-DEBUG] Error fetching gpxshares: " + e.getMessage());
            e.printStackTrace();
        }
        Log.v("GpxSync", "[FAV-DEBUG] Returning " + result.length() + " GPX files from shares");
        return result;
    }

    /**
     * Fetch a single GPX file by ID from the API.
     */
    private JSONObject fetchGpxFileById(String gpxId) throws IOException {
        // The id is appended to the query string as is. An HTTP failure is rethrown; an empty or
        // non-object body returns null.
        String url = PROXY_BASE_URL + "/gpx_proxy.php?action=get&id=" + gpxId;
        Log.v("GpxSync", "[FAV-DEBUG] fetchGpxFileById URL: " + url);
        Request req = new Request.Builder()
                .url(url)
                .header("Authorization", getBearerToken())
                .get()
                .build();

        String body;
        try {
            body = execBody(req);
        } catch (IOException e) {
            Log.v("GpxSync", "[FAV-DEBUG] fetchGpxFileById HTTP error for gpxId=" + gpxId + ": " + e.getMessage());
            throw e;
        }
        Log.v("GpxSync", "[FAV-DEBUG] fetchGpxFileById response length: " + (body != null ? body.length() : "null"));
        Log.v("GpxSync", "[FAV-DEBUG] fetchGpxFileById raw response: " + (body != null ? body.substring(0, Math.min(500, body.length())) : "null"));

        if (body == null || body.isEmpty()) {
            Log.v("GpxSync", "[FAV-DEBUG] fetchGpxFileById empty response for gpxId=" + gpxId);
            return null;
        }

        try {
            JSONObject result = new JSONObject(body);
            Log.v("GpxSync", "[FAV-DEBUG] fetchGpxFileById parsed JSON keys: " + result.keys().toString());
            Log.v("GpxSync", "[FAV-DEBUG] fetchGpxFileById title: " + result.optString("title", "no-title"));
            Log.v("GpxSync", "[FAV-DEBUG] fetchGpxFileById file_path: " + result.optString("file_path", "no-file_path"));
            Log.v("GpxSync", "[FAV-DEBUG] fetchGpxFileById file: " + result.optString("file", "no-file"));
            Log.v("GpxSync", "[FAV-DEBUG] fetchGpxFileById owner: " + result.optString("owner", "no-owner"));
            return result;
        } catch (JSONException e) {
            Log.v("GpxSync", "[FAV-DEBUG] fetchGpxFileById JSON parse error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Merge two JSON arrays, avoiding duplicates by GPX ID.
     */
    private JSONArray mergeJsonArrays(JSONArray arr1, JSONArray arr2) {
        // Owned entries come first, so when the same id appears in both lists, the owned object is
        // kept and the share's `_share_id` and forced show_on_map are dropped. Entries with an
        // empty id are discarded, and so are repeats of an id within a single array.
        JSONArray result = new JSONArray();
        Set<String> seenIds = new HashSet<>();

        // Add all items from arr1
        for (int i = 0; i < arr1.length(); i++) {
            JSONObject obj = arr1.optJSONObject(i);
            if (obj == null) continue;
            String id = extractId(obj, "_id");
            if (!id.isEmpty() && !seenIds.contains(id)) {
                seenIds.add(id);
                result.put(obj);
            }
        }

        // Add items from arr2 that aren't duplicates
        for (int i = 0; i < arr2.length(); i++) {
            JSONObject obj = arr2.optJSONObject(i);
            if (obj == null) continue;
            String id = extractId(obj, "_id");
            if (!id.isEmpty() && !seenIds.contains(id)) {
                seenIds.add(id);
                result.put(obj);
            }
        }

        return result;
    }

    // ── Process Remote Files ─────────────────────────────────────────────────

    private void processRemoteGpxFiles(JSONArray remoteList, String userId) {
        // Hidden entries and entries without a local record never download; only show_on_map=true
        // entries create or refresh records.
        if (destroyed) return;

        long now = System.currentTimeMillis();
        Set<String> remoteIds = new HashSet<>();

        Log.v("GpxSync", "[FAV-DEBUG] processRemoteGpxFiles: processing " + remoteList.length() + " GPX files");

        for (int i = 0; i < remoteList.length(); i++) {
            if (destroyed) return;

            JSONObject obj = remoteList.optJSONObject(i);
            if (obj == null) {
                Log.v("GpxSync", "[FAV-DEBUG] processRemoteGpxFiles: item " + i + " is null");
                continue;
            }

            String serverId = extractId(obj, "_id");
            Log.v("GpxSync", "[FAV-DEBUG] processRemoteGpxFiles: item " + i + " serverId=" + serverId + " fromShare=" + obj.optBoolean("_from_share", false));
            if (serverId.isEmpty()) {
                Log.v("GpxSync", "[FAV-DEBUG] processRemoteGpxFiles: item " + i + " has empty serverId, skipping");
                continue;
            }

            // Hidden entries are added as well, so show_on_map=false only unloads a file. It never
            // reaches the deletion pass below.
            remoteIds.add(serverId);

            boolean showOnMap = obj.optBoolean("show_on_map", false);
            Log.v("GpxSync", "[FAV-DEBUG] processRemoteGpxFiles: item " + i + " showOnMap=" + showOnMap + " title=" + obj.optString("title", "no-title"));
            // Stored in the same milliseconds scale as remote_updated_at, so the needsUpdate
            // comparison is consistent.
            long remoteModifiedMs = safeEpochSecondsToMs(obj.optLong("_modified", 0));

            // Check if we have this GPX locally
            EntitySyncedGPX local = null;
            try {
                local = mapInstance.getDatabase().daoEntitySyncedGPX().getByServerId(serverId);
            } catch (Throwable ignored) {}

            if (showOnMap) {
                // This file should be on the map
                if (local == null) {
                    // New GPX - download and load
                    Log.v("GpxSync", "[FAV-DEBUG] processRemoteGpxFiles: NEW GPX - creating local record for serverId=" + serverId);
                    // The record is inserted before the download. If the download fails, the row
                    // stays with no local path and is_loaded false. The next sync then takes the
                    // "not loaded, file missing" branch and retries.
                    local = createLocalGpxRecord(obj, userId, now);
                    downloadAndLoadGpx(local);
                } else {
                    // Existing GPX - check if needs update
                    boolean needsUpdate = remoteModifiedMs > local.getRemote_updated_at();
                    boolean wasDeleted = local.getIs_deleted();

                    Log.v("GpxSync", "[FAV-DEBUG] processRemoteGpxFiles: EXISTING GPX serverId=" + serverId + " needsUpdate=" + needsUpdate + " wasDeleted=" + wasDeleted + " isLoaded=" + local.getIs_loaded());

                    // A deleted-flagged record or a newer remote `_modified` (both in
                    // milliseconds) forces a fresh download, even when a file is already on disk.
                    if (needsUpdate || wasDeleted) {
                        Log.v("GpxSync", "[FAV-DEBUG] processRemoteGpxFiles: UPDATING GPX serverId=" + serverId);
                        // Update local record and re-download
                        updateLocalGpxRecord(local, obj, now);
                        downloadAndLoadGpx(local);
                    } else if (!local.getIs_loaded()) {
                        String localPath = local.getLocal_file_path();
                        boolean fileExists = localPath != null && !localPath.isEmpty() && new File(localPath).exists();
                        Log.v("GpxSync", "[FAV-DEBUG] processRemoteGpxFiles: NOT LOADED GPX serverId=" + serverId + " localPath=" + localPath + " fileExists=" + fileExists);
                        if (fileExists) {
                            // File exists but not loaded - load it
                            Log.v("GpxSync", "[FAV-DEBUG] processRemoteGpxFiles: File exists, loading serverId=" + serverId);
                            loadGpxOnMap(local);
                        } else {
                            // File doesn't exist - update record and download
                            Log.v("GpxSync", "[FAV-DEBUG] processRemoteGpxFiles: File missing, updating record and downloading serverId=" + serverId);
                            updateLocalGpxRecord(local, obj, now);
                            downloadAndLoadGpx(local);
                        }
                    } else {
                        // File is marked as loaded - verify it actually exists and is loaded
                        String localPath = local.getLocal_file_path();
                        boolean fileExists = localPath != null && !localPath.isEmpty() && new File(localPath).exists();
                        boolean actuallyLoaded = fileExists && isGpxFileActuallyLoaded(localPath);
                        
                        Log.v("GpxSync", "[FAV-DEBUG] processRemoteGpxFiles: Verifying GPX serverId=" + serverId + " fileExists=" + fileExists + " actuallyLoaded=" + actuallyLoaded);
                        
                        if (!fileExists) {
                            // File was deleted from storage - update local record to match reality
                            Log.v("GpxSync", "[FAV-DEBUG] processRemoteGpxFiles: Local file missing, updating record and re-downloading serverId=" + serverId);
                            updateLocalGpxRecord(local, obj, now);
                            downloadAndLoadGpx(local);
                        } else if (!actuallyLoaded) {
                            // File exists but isn't actually loaded in GpxManager - reload it
                            Log.v("GpxSync", "[FAV-DEBUG] processRemoteGpxFiles: File exists but not loaded, reloading serverId=" + serverId);
                            loadGpxOnMap(local);
                        } else {
                            // File exists and is actually loaded - nothing to do
                            Log.v("GpxSync", "[FAV-DEBUG] processRemoteGpxFiles: GPX verified and loaded, nothing to do for serverId=" + serverId);
                        }
                    }
                }
            } else {
                // This file should not be on the map - unload if currently loaded
                if (local != null) {
                    Log.v("GpxSync", "[FAV-DEBUG] processRemoteGpxFiles: show_on_map=false, unloading serverId=" + serverId + " isLoaded=" + local.getIs_loaded());
                    unloadGpxFromMap(local);
                    // The record and its file are kept; only the map layer and the show_on_map
                    // flag change. Re-enabling on the server then reloads from disk without
                    // downloading.
                    mapInstance.getDatabase().daoEntitySyncedGPX().setShowOnMap(serverId, false);
                } else {
                    Log.v("GpxSync", "[FAV-DEBUG] processRemoteGpxFiles: show_on_map=false but no local record for serverId=" + serverId);
                }
            }
        }

        // Check for deleted files (exist locally but not on remote)
        try {
            // Every local record whose server id was not in this run's list is unloaded, has its
            // file deleted, and loses its row. Shares that were skipped in
            // fetchFavoriteLocationGpxFiles are absent from the list, so their records are removed
            // here too. Those are shares with an empty file_id or a null result. When a share
            // fetch failed, records with a share id are kept until a complete sync.
            // A list parsed as empty by toArrayOrEmpty removes every owned record.
            List<EntitySyncedGPX> allLocal = mapInstance.getDatabase().daoEntitySyncedGPX().getAll();
            if (allLocal != null) {
                for (EntitySyncedGPX g : allLocal) {
                    boolean keepShared = sharesIncomplete && g.getShare_id() != null && !g.getShare_id().isEmpty();
                    if (!remoteIds.contains(g.getServer_id()) && !keepShared) {
                        Log.v("GpxSync", "GPX deleted on server: " + g.getTitle());
                        unloadGpxFromMap(g);
                        // Delete local file
                        if (g.getLocal_file_path() != null && !g.getLocal_file_path().isEmpty()) {
                            File file = new File(g.getLocal_file_path());
                            if (file.exists()) file.delete();
                        }
                        // Delete from database
                        mapInstance.getDatabase().daoEntitySyncedGPX().deleteById(g.getId());
                    }
                }
            }
        } catch (Throwable t) {
            Log.v("GpxSync", "Error checking for deleted GPX: " + t);
        }
    }

    // ── Local GPX Record Management ──────────────────────────────────────────

    private EntitySyncedGPX createLocalGpxRecord(JSONObject obj, String userId, long now) {
        // The record starts with is_loaded false; it only becomes true once loadGpxOnMap confirms
        // the load.
        Log.v("GpxSync", "[FAV-DEBUG] createLocalGpxRecord: creating from JSON obj, keys=" + obj.keys().toString());
        Log.v("GpxSync", "[FAV-DEBUG] createLocalGpxRecord: _id=" + extractId(obj, "_id"));
        Log.v("GpxSync", "[FAV-DEBUG] createLocalGpxRecord: title=" + obj.optString("title", ""));
        Log.v("GpxSync", "[FAV-DEBUG] createLocalGpxRecord: file_path=" + obj.optString("file_path", ""));
        Log.v("GpxSync", "[FAV-DEBUG] createLocalGpxRecord: file=" + obj.optString("file", ""));
        Log.v("GpxSync", "[FAV-DEBUG] createLocalGpxRecord: owner=" + obj.optString("owner", ""));
        Log.v("GpxSync", "[FAV-DEBUG] createLocalGpxRecord: userId param=" + userId);
        
        EntitySyncedGPX entity = new EntitySyncedGPX();
        entity.setServer_id(extractId(obj, "_id"));
        entity.setTitle(obj.optString("title", "Untitled"));
        entity.setRemote_file_path(obj.optString("file_path", ""));
        entity.setRemote_file_name(obj.optString("file", ""));
        entity.setShow_on_map(obj.optBoolean("show_on_map", false));
        entity.setRemote_updated_at(safeEpochSecondsToMs(obj.optLong("_modified", 0)));
        entity.setLocal_updated_at(now);
        entity.setLast_synced_at(now);
        entity.setIs_deleted(false);
        entity.setIs_loaded(false);
        // Store owner_id - use from JSON if available, otherwise use passed userId
        String owner = obj.optString("owner", "");
        // Shared files carry their real owner, which the fallback download URL needs. When owner
        // is absent, the syncing user is assumed.
        String finalOwnerId = owner.isEmpty() ? userId : owner;
        entity.setOwner_id(finalOwnerId);
        Log.v("GpxSync", "[FAV-DEBUG] createLocalGpxRecord: using ownerId=" + finalOwnerId);

        // Additional metadata
        entity.setColor(obj.optString("color", ""));
        entity.setGpx_length_km((float) obj.optDouble("gpx_length_km", 0.0));
        entity.setGpx_tracks_count(obj.optInt("gpx_tracks_count", 0));
        entity.setGpx_routes_count(obj.optInt("gpx_routes_count", 0));
        entity.setGpx_waypoints_count(obj.optInt("gpx_waypoints_count", 0));
        String shareId = obj.optString("_share_id", "");
        entity.setShare_id(shareId);
        Log.v("GpxSync", "[FAV-DEBUG] createLocalGpxRecord: share_id=" + shareId);

        // The returned row id is stored on the entity so that later setLoaded and deleteById calls
        // address this row.
        long id = mapInstance.getDatabase().daoEntitySyncedGPX().insert(entity);
        entity.id = id;

        Log.v("GpxSync", "[FAV-DEBUG] createLocalGpxRecord: SUCCESS - Created local GPX record: " + entity.getTitle() + " (server_id=" + entity.getServer_id() + ", localId=" + id + ", share_id=" + shareId + ")");
        return entity;
    }

    private void updateLocalGpxRecord(EntitySyncedGPX entity, JSONObject obj, long now) {
        entity.setTitle(obj.optString("title", entity.getTitle()));
        // file_path and file reset to "" when missing, unlike title, color and the counts, which
        // keep their stored values. owner and share id are only overwritten by non-empty values,
        // so a share id once set is kept.
        entity.setRemote_file_path(obj.optString("file_path", ""));
        entity.setRemote_file_name(obj.optString("file", ""));
        entity.setShow_on_map(obj.optBoolean("show_on_map", false));
        entity.setRemote_updated_at(safeEpochSecondsToMs(obj.optLong("_modified", 0)));
        entity.setLocal_updated_at(now);
        entity.setIs_deleted(false);

        // Update metadata
        entity.setColor(obj.optString("color", entity.getColor()));
        entity.setGpx_length_km((float) obj.optDouble("gpx_length_km", entity.getGpx_length_km()));
        entity.setGpx_tracks_count(obj.optInt("gpx_tracks_count", entity.getGpx_tracks_count()));
        entity.setGpx_routes_count(obj.optInt("gpx_routes_count", entity.getGpx_routes_count()));
        entity.setGpx_waypoints_count(obj.optInt("gpx_waypoints_count", entity.getGpx_waypoints_count()));
        // Update owner_id if present in remote object
        String owner = obj.optString("owner", "");
        if (!owner.isEmpty()) {
            entity.setOwner_id(owner);
        }
        // Update share_id if present in remote object
        String shareId = obj.optString("_share_id", "");
        if (!shareId.isEmpty()) {
            entity.setShare_id(shareId);
        }
        // Note: is_loaded will be updated when file is actually loaded/unloaded on map

        mapInstance.getDatabase().daoEntitySyncedGPX().insert(entity);
        Log.v("GpxSync", "Updated local GPX record: " + entity.getTitle() + " (owner_id=" + entity.getOwner_id() + ", share_id=" + entity.getShare_id() + ")");
    }

    // ── Download and Load GPX ────────────────────────────────────────────────

    private void downloadAndLoadGpx(EntitySyncedGPX entity) {
        // Does nothing after destroy. A URL that cannot be built, or a failed download, leaves the
        // record unchanged apart from any unload already done.
        if (destroyed) return;

        Log.v("GpxSync", "[FAV-DEBUG] downloadAndLoadGpx: starting for title=" + entity.getTitle() + " serverId=" + entity.getServer_id());
        Log.v("GpxSync", "[FAV-DEBUG] downloadAndLoadGpx: remote_file_path=" + entity.getRemote_file_path());
        Log.v("GpxSync", "[FAV-DEBUG] downloadAndLoadGpx: remote_file_name=" + entity.getRemote_file_name());
        Log.v("GpxSync", "[FAV-DEBUG] downloadAndLoadGpx: owner_id=" + entity.getOwner_id());

        try {
            // First, unload from map if already loaded
            if (entity.getIs_loaded()) {
                // Unloads first so the map does not keep the old layer while the file at the same
                // path is replaced.
                unloadGpxFromMap(entity);
            }

            // Build download URL
            String downloadUrl = buildGpxDownloadUrl(entity);
            Log.v("GpxSync", "[FAV-DEBUG] downloadAndLoadGpx: FULL DOWNLOAD URL=" + downloadUrl);
            if (downloadUrl == null || downloadUrl.isEmpty()) {
                Log.v("GpxSync", "[FAV-DEBUG] downloadAndLoadGpx: No download URL for GPX: " + entity.getTitle());
                return;
            }

            // Download file
            Log.v("GpxSync", "Downloading GPX: " + entity.getTitle() + " from " + downloadUrl);
            // Any record with a share id is saved encrypted as .gpxe; owned files stay as plain
            // .gpx.
            boolean isShared = entity.getShare_id() != null && !entity.getShare_id().isEmpty();
            File downloadedFile = downloadGpxFile(downloadUrl, entity.getTitle(), entity.getServer_id(), isShared);

            // The local path is saved before loading so that a failed load still records where the
            // file is.
            if (downloadedFile != null && downloadedFile.exists()) {
                // Save file path
                entity.setLocal_file_path(downloadedFile.getAbsolutePath());
                entity.setLast_synced_at(System.currentTimeMillis());
                mapInstance.getDatabase().daoEntitySyncedGPX().insert(entity);

                // Load on map
                loadGpxOnMap(entity);
            } else {
                Log.v("GpxSync", "Failed to download GPX: " + entity.getTitle());
            }

        } catch (Exception e) {
            Log.v("GpxSync", "Error downloading GPX: " + e.getMessage());
        }
    }

    /**
     * Build the download URL for a GPX file.
     * Absolute URLs are only accepted from trusted hosts; relative paths get the storage host prepended.
     */
    private String buildGpxDownloadUrl(EntitySyncedGPX entity) {
        Log.v("GpxSync", "[FAV-DEBUG] buildGpxDownloadUrl: remote_file_path=" + entity.getRemote_file_path() + " remote_file_name=" + entity.getRemote_file_name() + " owner_id=" + entity.getOwner_id());
        
        String filePath = entity.getRemote_file_path();
        if (filePath != null && !filePath.isEmpty()) {
            if (filePath.startsWith("http")) {
                // Validate the absolute URL against trusted hosts
                try {
                    URL parsedUrl = new URL(filePath);
                    String host = parsedUrl.getHost();
                    // Only hosts under these domains, or equal to them, are downloaded from.
                    // Anything else returns null, and the caller then skips the file without
                    // changing its record.
                    if (host == null || !(host.endsWith(".portal.tracksite.example") || host.equals("portal.tracksite.example") ||
                        host.endsWith(".tracksite.example") || host.equals("tracksite.example") ||
                        host.endsWith(".mapstore.example") || host.equals("mapstore.example"))) {
                        Log.w(TAG, "Blocked GPX download from untrusted host: " + host);
                        return null;
                    }
                } catch (MalformedURLException e) {
                    Log.w(TAG, "Malformed GPX download URL: " + filePath);
                    return null;
                }
            } else {
                // Relative path — prepend storage host
                filePath = "https://" + STORAGE_HOST + filePath;
            }
            Log.v("GpxSync", "[FAV-DEBUG] buildGpxDownloadUrl: using file_path, URL=" + filePath);
            return filePath;
        }
        
        // Fallback: construct URL from owner_id + remote_file_name
        String filename = entity.getRemote_file_name();
        String ownerId = entity.getOwner_id();
        if (filename != null && !filename.isEmpty() && ownerId != null && !ownerId.isEmpty()) {
            // Used only when file_path is empty. It needs both owner_id and the file name, and
            // owner_id falls back to the syncing user when the server omits owner.
            String fallbackUrl = "https://" + STORAGE_HOST + "/storage/users/" + ownerId + "/gpx_files/" + filename;
            Log.v("GpxSync", "[FAV-DEBUG] buildGpxDownloadUrl: using owner+file, URL=" + fallbackUrl);
            return fallbackUrl;
        }
        
        Log.v("GpxSync", "[FAV-DEBUG] buildGpxDownloadUrl: FAILED - could not build URL");
        return null;
    }

    private File downloadGpxFile(String url, String title, String serverId, boolean encryptOnSave) {
        Call c = null;
        try {
            // Create cache directory if needed
            File cacheDir = new File(mapInstance.getContext().getFilesDir(), "synced_gpx");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            // Create safe filename
            String safeTitle = sanitizeFilename(title);
            // A title that sanitises to "" falls back to gpx_ plus the server id.
            if (safeTitle.isEmpty()) safeTitle = "gpx_" + serverId;
            // Use .gpxe extension for encrypted files (shared GPX)
            String extension = encryptOnSave ? ".gpxe" : ".gpx";
            // The file name depends on the sanitised title and the extension. When another
            // record's file already has that name, the server id is added, so records whose
            // titles sanitise the same do not share a file.
            File file = new File(cacheDir, safeTitle + extension);
            EntitySyncedGPX own = mapInstance.getDatabase().daoEntitySyncedGPX().getByServerId(serverId);
            if (file.exists() && (own == null || !file.getAbsolutePath().equals(own.getLocal_file_path()))) {
                file = new File(cacheDir, safeTitle + "_" + sanitizeFilename(serverId) + extension);
            }

            // Download
            Request req = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            // The download request carries no Authorization header, unlike the API calls. The call
            // is tracked so onDestroy can cancel it.
            c = enqueueCall(req);
            try (Response resp = c.execute()) {
                Log.v("GpxSync", "[FAV-DEBUG] Download response: HTTP " + resp.code() + " contentType=" + resp.header("Content-Type"));
                if (!resp.isSuccessful()) {
                    Log.v("GpxSync", "[FAV-DEBUG] Download failed: HTTP " + resp.code());
                    return null;
                }
                if (resp.body() == null) {
                    Log.v("GpxSync", "[FAV-DEBUG] Download failed: response body is null");
                    return null;
                }
                
                // Read downloaded bytes
                byte[] content = resp.body().bytes();
                Log.v("GpxSync", "[FAV-DEBUG] Downloaded " + content.length + " bytes");
                
                // Peek at first 100 bytes to check if it looks like GPX XML
                String preview = new String(content, 0, Math.min(100, content.length), "UTF-8");
                // Only the first 100 bytes are inspected. An HTML error page is rejected, but
                // content that merely lacks an XML or gpx tag is still saved.
                Log.v("GpxSync", "[FAV-DEBUG] Content preview: " + preview.replace("\n", " ").substring(0, Math.min(100, preview.length())));
                
                // Check if content looks like HTML (error page)
                if (preview.toLowerCase().contains("<html")) {
                    Log.v("GpxSync", "[FAV-DEBUG] ERROR: Downloaded content is HTML, not GPX! URL may be incorrect.");
                    return null;
                }
                
                // Check if content looks like GPX XML
                if (!preview.contains("<?xml") && !preview.toLowerCase().contains("<gpx")) {
                    Log.v("GpxSync", "[FAV-DEBUG] WARNING: Downloaded content doesn't look like GPX XML");
                }
                
                // Write to file using FileOutputStream
                if (encryptOnSave) {
                    byte[] encryptedContent = GpxCrypt.encrypt(content);
                    if (encryptedContent == null) {
                        Log.v("GpxSync", "[FAV-DEBUG] ERROR: Encryption failed, writing plain file");
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            fos.write(content);
                            fos.flush();
                        }
                    } else {
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            fos.write(encryptedContent);
                            fos.flush();
                        }
                    }
                } else {
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write(content);
                        fos.flush();
                    }
                }
                Log.v("GpxSync", "[FAV-DEBUG] Downloaded GPX to: " + file.getAbsolutePath());
            }

            return file;

        } catch (Exception e) {
            Log.v("GpxSync", "Download exception: " + e.getMessage());
            return null;
        } finally {
            // Removes the call from tracking on every exit path, including the HTTP error and
            // exception returns.
            if (c != null) activeCalls.remove(c);
        }
    }

    // ── Map Load/Unload ──────────────────────────────────────────────────────

    private void loadGpxOnMap(EntitySyncedGPX entity) {
        if (destroyed) return;

        Log.v("GpxSync", "[FAV-DEBUG] loadGpxOnMap: starting for title=" + entity.getTitle() + " serverId=" + entity.getServer_id());
        
        String filePath = entity.getLocal_file_path();
        Log.v("GpxSync", "[FAV-DEBUG] loadGpxOnMap: localPath=" + filePath);
        if (filePath == null || filePath.isEmpty()) {
            Log.v("GpxSync", "[FAV-DEBUG] loadGpxOnMap: localPath is empty, cannot load");
            return;
        }

        File gpxFile = new File(filePath);
        if (!gpxFile.exists()) {
            Log.v("GpxSync", "[FAV-DEBUG] loadGpxOnMap: GPX file not found: " + filePath);
            return;
        }
        Log.v("GpxSync", "[FAV-DEBUG] loadGpxOnMap: file exists, size=" + gpxFile.length() + " bytes");

        // Check if file is actually loaded in GpxManager (not just in database)
        boolean actuallyLoaded = isGpxFileActuallyLoaded(filePath);
        
        // The loaded-GPX table, not the synced record's is_loaded flag, decides whether loadGpx is
        // called. This avoids loading the same file twice and repairs a stale flag.
        if (actuallyLoaded) {
            Log.v("GpxSync", "[FAV-DEBUG] loadGpxOnMap: File already loaded in GpxManager, skipping loadGpx call");
            // File is already loaded in GpxManager, just ensure database flag is set correctly
            mapInstance.getDatabase().daoEntitySyncedGPX().setLoaded(entity.getId(), true);
            entity.setIs_loaded(true);
            // Add to shared cache if this is a shared file
            if (entity.getShare_id() != null && !entity.getShare_id().isEmpty()) {
                sharedGpxPaths.add(filePath);
            }
            return;
        }

        try {
            GpxFile.gpxType type = GpxFile.gpxType.userFile;
            
            Log.v("GpxSync", "[FAV-DEBUG] loadGpxOnMap: calling GpxManager.loadGpx()");
            // Shared .gpxe files are loaded with the same type as plain ones.
            mapInstance.getGpxManager().loadGpx(gpxFile, type, false, false);
            
            // Update loaded status based on actual GpxManager state
            actuallyLoaded = isGpxFileActuallyLoaded(filePath);
            // Success is judged only by the path appearing in the loaded-GPX table after loadGpx
            // returns. A file loadGpx silently rejects is recorded as not loaded and retried on
            // the next sync.
            Log.v("GpxSync", "[FAV-DEBUG] loadGpxOnMap: actuallyLoaded=" + actuallyLoaded);
            if (actuallyLoaded) {
                mapInstance.getDatabase().daoEntitySyncedGPX().setLoaded(entity.getId(), true);
                entity.setIs_loaded(true);
                // Add to shared cache if this is a shared file
                if (entity.getShare_id() != null && !entity.getShare_id().isEmpty()) {
                    sharedGpxPaths.add(filePath);
                }
                Log.v("GpxSync", "[FAV-DEBUG] loadGpxOnMap: SUCCESS - Loaded GPX on map: " + entity.getTitle());
            } else {
                // loadGpx was called but file didn't load (GPXManager rejected it)
                mapInstance.getDatabase().daoEntitySyncedGPX().setLoaded(entity.getId(), false);
                entity.setIs_loaded(false);
                Log.v("GpxSync", "[FAV-DEBUG] loadGpxOnMap: FAILED - GPX not actually loaded: " + entity.getTitle());
            }

        } catch (Exception e) {
            Log.v("GpxSync", "[FAV-DEBUG] loadGpxOnMap: ERROR loading GPX on map: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void unloadGpxFromMap(EntitySyncedGPX entity) {
        if (destroyed) return;

        String filePath = entity.getLocal_file_path();
        if (filePath == null || filePath.isEmpty()) return;

        File gpxFile = new File(filePath);
        // Unload from GpxManager only if the file still exists
        try {
            // The database flag and the cache are cleared even when the file is already gone. When
            // destroyed, or when the path is empty, nothing changes and is_loaded keeps its old
            // value.
            if (gpxFile.exists()) {
                mapInstance.getGpxManager().unloadGpx(gpxFile);
            }
            // Always update database and clear cache, even if file doesn't exist anymore
            mapInstance.getDatabase().daoEntitySyncedGPX().setLoaded(entity.getId(), false);
            entity.setIs_loaded(false);
            // Remove from shared cache
            sharedGpxPaths.remove(filePath);
            Log.v("GpxSync", "Unloaded GPX from map: " + entity.getTitle());
        } catch (Exception e) {
            Log.v("GpxSync", "Error unloading GPX from map: " + e.getMessage());
        }
    }

    // ── Helper Methods ───────────────────────────────────────────────────────

    private Call enqueueCall(Request req) {
        // Requires client to be set; every path that reaches here first assigns it from
        // HubHttpClient.getInstance().
        Call c = client.newCall(req);
        activeCalls.add(c);
        return c;
    }

    /**
     * The call is registered before the destroyed check so that a concurrent onDestroy can cancel
     * it. A non-2xx status throws IOException carrying the code, and a missing body returns "".
     */
    private String execBody(Request req) throws IOException {
        Call c = enqueueCall(req);
        if (destroyed && !c.isCanceled()) {
            c.cancel();
        }
        if (destroyed) throw new IOException("Destroyed");

        try (Response resp = c.execute()) {
            if (!resp.isSuccessful()) throw new IOException("HTTP " + resp.code());
            ResponseBody rb = resp.body();
            return rb != null ? rb.string() : "";
        } finally {
            activeCalls.remove(c);
        }
    }

    /**
     * A null body, malformed JSON, or a JSON object instead of an array all yield an empty array,
     * never an exception.
     */
    private static JSONArray toArrayOrEmpty(String body) {
        try {
            return new JSONArray(body);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Normalises an id that may arrive in three forms: a plain string, a string holding a JSON
     * object, or a JSONObject. A `$oid` field wins when present. For example, the string
     * {"$oid":"65a1"} and the object {"$oid":"65a1"} both yield "65a1". A missing key or null
     * object gives "", and callers treat "" as "no id".
     */
    static String extractId(JSONObject obj, String key) {
        if (obj == null || key == null) return "";
        Object v = obj.opt(key);
        if (v == null) return "";
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.startsWith("{")) {
                try {
                    JSONObject inner = new JSONObject(s);
                    String oid = inner.optString("$oid", "").trim();
                    if (!oid.isEmpty()) return oid;
                } catch (JSONException ignore) {}
            }
            return s;
        }
        if (v instanceof JSONObject) {
            String oid = ((JSONObject) v).optString("$oid", "").trim();
            if (!oid.isEmpty()) return oid;
            return v.toString();
        }
        return v.toString();
    }

    private static byte[] readFileBytes(File f) throws IOException {
        // The buffer is sized from the file length at open time and filled until full or EOF.
        byte[] buf = new byte[(int) f.length()];
        try (FileInputStream fis = new FileInputStream(f)) {
            int off = 0, r;
            while (off < buf.length && (r = fis.read(buf, off, buf.length - off)) != -1) {
                off += r;
            }
        }
        return buf;
    }

    private static String sanitizeFilename(String name) {
        if (name == null || name.isEmpty()) return "";
        // Characters that are illegal in file names become "_". Then runs of underscores and
        // whitespace collapse to a single "_", and edge underscores are stripped. For example,
        // "My: Trip / 1" becomes "My_Trip_1". The result is capped at 100 characters.
        String s = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        s = s.replaceAll("[_\\s]+", "_");
        s = s.replaceAll("^_+|_+$", "");
        if (s.length() > 100) s = s.substring(0, 100);
        return s.trim();
    }

    /**
     * Check if a GPX file is actually loaded in GpxManager.
     * This is more reliable than just checking the database flag.
     */
    private boolean isGpxFileActuallyLoaded(String filePath) {
        if (filePath == null || filePath.isEmpty()) return false;
        try {
            // Paths are compared after getAbsolutePath only. Symlinks and ".." segments are not
            // resolved, so two spellings of the same file do not match.
            String normalizedPath = new File(filePath).getAbsolutePath();
            Log.v("GpxSync", "[FAV-DEBUG] isGpxFileActuallyLoaded: checking path=" + normalizedPath);
            List<EntityLoadedGPX> loaded = mapInstance.getDatabase().daoEntityLoadedGPX().getAllGPX();
            if (loaded != null) {
                for (EntityLoadedGPX e : loaded) {
                    String ePath = e.getPath();
                    if (ePath != null) {
                        String normalizedEPath = new File(ePath).getAbsolutePath();
                        if (normalizedPath.equals(normalizedEPath)) {
                            Log.v("GpxSync", "[FAV-DEBUG] isGpxFileActuallyLoaded: FOUND match");
                            return true;
                        }
                    }
                }
            }
            Log.v("GpxSync", "[FAV-DEBUG] isGpxFileActuallyLoaded: NOT found in " + (loaded != null ? loaded.size() : 0) + " loaded files");
        } catch (Exception e) {
            Log.v("GpxSync", "Error checking if GPX is loaded: " + e.getMessage());
        }
        return false;
    }

    /**
     * Check if a GPX file is from sync (stored in the synced_gpx directory).
     */
    public boolean isSyncedGpxFile(String filePath) {
        if (filePath == null || filePath.isEmpty()) return false;
        try {
            // Get the synced_gpx directory path
            File syncedGpxDir = new File(mapInstance.getContext().getFilesDir(), "synced_gpx");
            // This is a plain string-prefix test against the synced_gpx directory path. A null or
            // empty path is never synced.
            String syncedGpxPath = syncedGpxDir.getAbsolutePath();
            // Check if file is in synced_gpx directory
            return filePath.startsWith(syncedGpxPath);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Check if a GPX file is from a share (gpxshares).
     */
    public boolean isSharedGpxFile(String filePath) {
        // This is an exact string match against the in-memory cache. The cache is filled by the
        // last sync and by loads of shared files, so it is empty until the first sync after start.
        if (filePath == null) return false;
        // Check if this filePath is in the shared paths cache
        // This cache is populated during sync when processing gpxshares
        return sharedGpxPaths.contains(filePath);
    }

    /**
     * Get sync metadata for a GPX file given its local file path.
     * Returns null if the GPX is not a synced GPX file.
     */
    public EntitySyncedGPX getSyncedGpxByFilePath(String filePath) {
        if (filePath == null || filePath.isEmpty()) return null;
        try {
            // Query all synced GPX and find by path
            List<EntitySyncedGPX> all = mapInstance.getDatabase().daoEntitySyncedGPX().getAll();
            if (all != null) {
                for (EntitySyncedGPX gpx : all) {
                    // Matches by exact string equality with the stored path and returns the first
                    // match. A file renamed by the .gpxe migration is only found under its new
                    // path.
                    if (filePath.equals(gpx.getLocal_file_path())) {
                        return gpx;
                    }
                }
            }
        } catch (Exception e) {
            Log.v("GpxSync", "Error getting synced GPX by path: " + e.getMessage());
        }
        return null;
    }

    /**
     * Delete a synced GPX file:
     * 1. Set show_on_map: false on server
     * 2. Delete local file
     * 3. Delete from local sync database
     */
    public void deleteSyncedGpx(String filePath, Runnable onComplete) {
        if (filePath == null || filePath.isEmpty()) {
            // With no path, onComplete runs immediately on the calling thread. Every other outcome
            // posts it to the main thread after the work.
            if (onComplete != null) onComplete.run();
            return;
        }

        mapInstance.runInSingleThread_3(() -> {
            try {
                EntitySyncedGPX gpx = getSyncedGpxByFilePath(filePath);
                if (gpx == null) {
                    Log.v("GpxSync", "Synced GPX not found for path: " + filePath);
                    if (onComplete != null) mapInstance.getMainThreadHandler().post(onComplete);
                    return;
                }

                String serverId = gpx.getServer_id();
                String shareId = gpx.getShare_id();
                // The update helpers below log errors and never throw, so the local file and row
                // are removed even when the server still has show_on_map true. A later sync would
                // then download the file again.
                Log.v("GpxSync", "Deleting synced GPX: " + gpx.getTitle() + " (server_id=" + serverId + ", share_id=" + shareId + ")");

                // Step 1: Update server - set show_on_map: false
                if (shareId != null && !shareId.isEmpty()) {
                    // This is a shared file - update the gpxshares share_id
                    updateShowOnMapOnGpxShare(shareId, false);
                } else if (serverId != null && !serverId.isEmpty()) {
                    // This is an owned file - update the root GPX server_id
                    updateShowOnMapOnServer(serverId, false);
                }

                // Step 2: Delete local file
                File localFile = new File(filePath);
                if (localFile.exists()) {
                    localFile.delete();
                }

                // Step 3: Delete from local sync database
                mapInstance.getDatabase().daoEntitySyncedGPX().deleteById(gpx.getId());

                Log.v("GpxSync", "Synced GPX deleted successfully: " + gpx.getTitle());

            } catch (Exception e) {
                Log.v("GpxSync", "Error deleting synced GPX: " + e.getMessage());
            }

            if (onComplete != null) {
                mapInstance.getMainThreadHandler().post(onComplete);
            }
        });
    }

    /**
     * Update show_on_map status on the server for an owned GPX file
     * (update_visibility with the root GPX _id).
     */
    private void updateShowOnMapOnServer(String serverId, boolean showOnMap) {
        if (serverId == null || serverId.isEmpty()) return;
        
        if (client == null) {
            client = HubHttpClient.getInstance();
        }

        try {
            // The request body has the shape {"data":{"_id":serverId,"show_on_map":bool}}.
            // Failures are only logged, so the caller cannot tell whether the server accepted the
            // change.
            JSONObject data = new JSONObject();
            data.put("_id", serverId);
            data.put("show_on_map", showOnMap);

            JSONObject postBody = new JSONObject();
            postBody.put("data", data);

            RequestBody body = RequestBody.create(postBody.toString(), MediaType.parse("application/json; charset=utf-8"));
            Request req = new Request.Builder()
                    .url(PROXY_BASE_URL + "/gpx_proxy.php?action=update_visibility")
                    .post(body)
                    .header("Authorization", getBearerToken())
                    .header("Content-Type", "application/json")
                    .build();

            Log.v("GpxSync", "Updating show_on_map=" + showOnMap + " for server_id=" + serverId);
            String response = execBody(req);
            Log.v("GpxSync", "Update show_on_map response: " + response);

        } catch (Exception e) {
            Log.v("GpxSync", "Error updating show_on_map on server: " + e.getMessage());
        }
    }

    /**
     * Update show_on_map status on the gpxshares collection for a share.
     * This is used for shared GPX files where show_on_map is stored in gpxshares.
     */
    private void updateShowOnMapOnGpxShare(String shareId, boolean showOnMap) {
        if (shareId == null || shareId.isEmpty()) return;
        
        if (client == null) {
            client = HubHttpClient.getInstance();
        }

        try {
            // This is the same body shape as the owned-file update, but `_id` here is the share
            // id, not the file id.
            JSONObject data = new JSONObject();
            data.put("_id", shareId);
            data.put("show_on_map", showOnMap);

            JSONObject postBody = new JSONObject();
            postBody.put("data", data);

            RequestBody body = RequestBody.create(postBody.toString(), MediaType.parse("application/json; charset=utf-8"));
            Request req = new Request.Builder()
                    .url(PROXY_BASE_URL + "/gpx_proxy.php?action=update_share_visibility")
                    .post(body)
                    .header("Authorization", getBearerToken())
                    .header("Content-Type", "application/json")
                    .build();

            Log.v("GpxSync", "Updating show_on_map=" + showOnMap + " for gpxshare share_id=" + shareId);
            String response = execBody(req);
            Log.v("GpxSync", "Update gpxshare show_on_map response: " + response);

        } catch (Exception e) {
            Log.v("GpxSync", "Error updating show_on_map on gpxshare: " + e.getMessage());
        }
    }

    // ── Remote GPX listing (for Import UI) ────────────────────────────────────

    /**
     * Fetch ALL GPX files from user's main collection (from gpx API).
     * These are the files in the user's own GPX storage.
     */
    public void fetchAllMyGpxFiles(RemoteGpxCallback callback) {
        // "Not logged in" is reported synchronously on the calling thread. Success and other
        // errors are posted to the main thread.
        final String userId = nullToEmpty(mapInstance.getGroupManager().getWebApiManager().getSavedUserId()).trim();
        if (userId.isEmpty()) {
            if (callback != null) callback.onError("Not logged in");
            return;
        }

        mapInstance.runInSingleThread_3(() -> {
            // After destroy the task returns without invoking the callback.
            if (destroyed) return;
            if (client == null) client = HubHttpClient.getInstance();

            try {
                // Fetch list of files - GET /api/gpx_proxy.php?action=list
                Request filesReq = new Request.Builder()
                        .url(PROXY_BASE_URL + "/gpx_proxy.php?action=list")
                        .header("Authorization", getBearerToken())
                        .get()
                        .build();

                JSONArray filesArr = toArrayOrEmpty(execBody(filesReq));
                List<RemoteGpxFile> result = new ArrayList<>();

                for (int i = 0; i < filesArr.length(); i++) {
                    JSONObject obj = filesArr.optJSONObject(i);
                    if (obj == null) continue;

                    String id = extractId(obj, "_id");
                    String title = obj.optString("title", "Untitled");
                    boolean showOnMap = obj.optBoolean("show_on_map", false);
                    double distance = obj.optDouble("distance", 0.0);
                    int tracksCount = obj.optInt("tracks_count", 0);
                    int routesCount = obj.optInt("routes_count", 0);
                    int waypointsCount = obj.optInt("waypoints_count", 0);
                    String fileType = obj.optString("type", "unknown");
                    String color = obj.optString("color", null);
                    String vehicle = obj.optString("vehicle", null);
                    String difficulty = obj.optString("difficulty", null);
                    String tags = obj.optString("tags", null);

                    // Entries without an id are dropped. The stats keys here (distance,
                    // tracks_count) differ from those used by sync (gpx_length_km,
                    // gpx_tracks_count).
                    if (!id.isEmpty()) {
                        result.add(new RemoteGpxFile(
                                id, title, null, false, showOnMap, null,
                                distance, tracksCount, routesCount, waypointsCount, fileType,
                                color, vehicle, difficulty, tags
                        ));
                    }
                }

                if (callback != null) {
                    mapInstance.getMainThreadHandler().post(() -> callback.onSuccess(result));
                }

            } catch (Exception e) {
                Log.v("GpxSync", "Error fetching my GPX files: " + e.getMessage());
                if (callback != null) {
                    mapInstance.getMainThreadHandler().post(() -> callback.onError(e.getMessage()));
                }
            }
        });
    }

    /**
     * Fetch ALL GPX files shared with this user (from gpxshares API).
     * These are files shared by other users.
     */
    public void fetchAllSharedGpxFiles(RemoteGpxCallback callback) {
        final String userId = nullToEmpty(mapInstance.getGroupManager().getWebApiManager().getSavedUserId()).trim();
        if (userId.isEmpty()) {
            if (callback != null) callback.onError("Not logged in");
            return;
        }

        mapInstance.runInSingleThread_3(() -> {
            if (destroyed) return;
            if (client == null) client = HubHttpClient.getInstance();

            try {
                // Fetch list of shares - GET /api/gpx_proxy.php?action=shares_list
                Request sharesReq = new Request.Builder()
                        .url(PROXY_BASE_URL + "/gpx_proxy.php?action=shares_list")
                        .header("Authorization", getBearerToken())
                        .get()
                        .build();

                JSONArray sharesArr = toArrayOrEmpty(execBody(sharesReq));
                List<RemoteGpxFile> result = new ArrayList<>();

                for (int i = 0; i < sharesArr.length(); i++) {
                    JSONObject obj = sharesArr.optJSONObject(i);
                    if (obj == null) continue;

                    String shareId = extractId(obj, "_id");
                    String fileId = extractId(obj, "file_id");
                    String title = obj.optString("title", "");
                    boolean showOnMap = obj.optBoolean("show_on_map", false);
                    String sharedBy = obj.optString("owner_name", "");

                    // Initialize with defaults from shares_list response
                    double distance = obj.optDouble("distance", 0.0);
                    int tracksCount = obj.optInt("tracks_count", 0);
                    int routesCount = obj.optInt("routes_count", 0);
                    int waypointsCount = obj.optInt("waypoints_count", 0);
                    String fileType = obj.optString("type", "unknown");
                    String color = obj.optString("color", null);
                    String vehicle = obj.optString("vehicle", null);
                    String difficulty = obj.optString("difficulty", null);
                    String tags = obj.optString("tags", null);

                    // If we don't have the title, fetch full file details from gpx_proxy.php?action=get
                    if (title.isEmpty() && !fileId.isEmpty()) {
                        // The extra fetch happens only for shares listed without a title. Zero
                        // counts, a zero distance, "unknown" type and null text fields count as
                        // missing and are filled from the file details.
                        try {
                            JSONObject fileDetails = fetchGpxFileById(fileId);
                            if (fileDetails != null) {
                                title = fileDetails.optString("title", "Untitled");
                                // If we didn't get stats from shares_list, use full file details
                                if (distance == 0.0) distance = fileDetails.optDouble("distance", 0.0);
                                if (tracksCount == 0) tracksCount = fileDetails.optInt("tracks_count", 0);
                                if (routesCount == 0) routesCount = fileDetails.optInt("routes_count", 0);
                                if (waypointsCount == 0) waypointsCount = fileDetails.optInt("waypoints_count", 0);
                                if (fileType.equals("unknown")) fileType = fileDetails.optString("type", "unknown");
                                if (color == null) color = fileDetails.optString("color", null);
                                if (vehicle == null) vehicle = fileDetails.optString("vehicle", null);
                                if (difficulty == null) difficulty = fileDetails.optString("difficulty", null);
                                if (tags == null) tags = fileDetails.optString("tags", null);
                            }
                        } catch (Exception e) {
                            // Ignore - use defaults from shares_list
                        }
                    }

                    // Default title if still empty
                    if (title.isEmpty()) title = "Shared GPX";

                    // Shares are keyed by share id. The id field carries file_id, which can be "".
                    if (!shareId.isEmpty()) {
                        result.add(new RemoteGpxFile(
                                fileId, title, shareId, true, showOnMap, sharedBy,
                                distance, tracksCount, routesCount, waypointsCount, fileType,
                                color, vehicle, difficulty, tags
                        ));
                    }
                }

                if (callback != null) {
                    mapInstance.getMainThreadHandler().post(() -> callback.onSuccess(result));
                }

            } catch (Exception e) {
                Log.v("GpxSync", "Error fetching shared GPX files: " + e.getMessage());
                if (callback != null) {
                    mapInstance.getMainThreadHandler().post(() -> callback.onError(e.getMessage()));
                }
            }
        });
    }

    /**
     * Import a remote GPX file to local device.
     * Sets show_on_map: true on server and downloads the file.
     * For shared GPX files, updates the gpxshares share collection.
     */
    public void importRemoteGpxFile(RemoteGpxFile remoteFile, Runnable onComplete, Runnable onError) {
        if (remoteFile == null) {
            if (onError != null) mapInstance.getMainThreadHandler().post(onError);
            return;
        }

        mapInstance.runInSingleThread_3(() -> {
            // After destroy, neither onComplete nor onError runs.
            if (destroyed) return;

            try {
                // Step 1: Update show_on_map on server
                if (remoteFile.isShared && remoteFile.shareId != null && !remoteFile.shareId.isEmpty()) {
                    // This is a shared GPX - update gpxshares collection
                    updateShowOnMapOnGpxShare(remoteFile.shareId, true);
                } else if (remoteFile.id != null && !remoteFile.id.isEmpty()) {
                    // This is an owned GPX - update root GPX collection
                    updateShowOnMapOnServer(remoteFile.id, true);
                }

                // Step 2: Trigger sync to download the file
                // The sync will pick up this file since show_on_map is now true
                final String userId = nullToEmpty(mapInstance.getGroupManager().getWebApiManager().getSavedUserId()).trim();
                // This runs the fetch, merge and process steps inline on this worker instead of
                // queuing syncGpxFiles, skipping the account-switch and migration steps. An HTTP
                // failure on the owned list reports onError even though the visibility update was
                // already sent.
                if (!userId.isEmpty()) {
                    if (client == null) client = HubHttpClient.getInstance();
                    // Fetch both user's collection and shared GPX
                    JSONArray remoteGpxListRaw = fetchRemoteGpxFiles(userId);
                    JSONArray sharedGpxList = fetchFavoriteLocationGpxFiles(userId);
                    JSONArray remoteGpxList = mergeJsonArrays(remoteGpxListRaw, sharedGpxList);
                    processRemoteGpxFiles(remoteGpxList, userId);
                }

                if (onComplete != null) {
                    mapInstance.getMainThreadHandler().post(onComplete);
                }

            } catch (Exception e) {
                Log.v("GpxSync", "Error importing remote GPX file: " + e.getMessage());
                if (onError != null) {
                    mapInstance.getMainThreadHandler().post(onError);
                }
            }
        });
    }

    /**
     * Check if a remote file is already loaded locally.
     */
    public boolean isRemoteFileLoaded(RemoteGpxFile remoteFile) {
        if (remoteFile == null) return false;

        try {
            List<EntitySyncedGPX> allSynced = mapInstance.getDatabase().daoEntitySyncedGPX().getAll();
            if (allSynced != null) {
                for (EntitySyncedGPX local : allSynced) {
                    // Check by share_id for shared files
                    if (remoteFile.isShared && remoteFile.shareId != null) {
                        // Shared files are matched only by share id, and the first matching record
                        // decides the result.
                        if (remoteFile.shareId.equals(local.getShare_id())) {
                            return local.getIs_loaded();
                        }
                    } else {
                        // Check by server_id for owned files
                        // But exclude files downloaded from gpxshares (they have shareId)
                        if (remoteFile.id != null && remoteFile.id.equals(local.getServer_id())) {
                            // Only match if this is actually an owned file (no share_id)
                            String localShareId = local.getShare_id();
                            // A record with a share id is never reported as the owned copy, even
                            // when its server id equals this file's id.
                            if (localShareId == null || localShareId.isEmpty()) {
                                return local.getIs_loaded();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.v("GpxSync", "Error checking if file is loaded: " + e.getMessage());
        }

        return false;
    }

    /**
     * Converts a server `_modified` value to milliseconds. Zero or negative means "unknown" and
     * maps to 0. Values above 100_000_000_000 are taken as already in milliseconds and pass
     * through unchanged. Smaller values are treated as seconds, so 1_700_000_000 becomes
     * 1_700_000_000_000.
     */
    private static long safeEpochSecondsToMs(long v) {
        if (v <= 0) return 0L;
        if (v > 100_000_000_000L) return v;
        return v * 1000L;
    }
}
