/*
 * Keeps a persistent set of local (negative) folder ids that still need to be created on the hub,
 * and uploads them one at a time. The set is stored as strings in SharedPreferences, so it
 * survives restarts; enqueueFolder and seedPending add to it. tryUpload starts a chain when the
 * queue is enabled, logged in, holds an API token and is online. Each step picks a folder whose
 * local parent is not itself pending, creates it through HubApiService, swaps the local id for the
 * server id in HubGpxFileStore, drops it from the set and moves on. The uploading flag allows one
 * chain at a time; a failure ends the chain and schedules a retry.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Queues locally-created folders (ids < 0) for upload to the hub.
 */
public class FolderUploadQueue {

    /**
     * Delay before tryUpload runs again after a failed create.
     */
    private static final long RETRY_DELAY_MS = 30_000;
    private static final String KEY_PENDING_IDS = "pending_folder_ids";
    private static final String PREFS_NAME = "dmd_hub_folder_upload_queue";
    private static final String TAG = "HubGpxFolderUpload";

    public interface FolderUploadListener {
        void onQueueEmpty();
        void onFolderUploaded(int localFolderId, int serverFolderId);
    }

    private final Context context;
    private final HubApiService api;
    private final HubSessionStore session;
    private final HubGpxFileStore store;
    private final SharedPreferences prefs;
    private final Handler handler;
    /**
     * True while a chain runs; the compareAndSet in tryUpload sets it, and it is cleared only when
     * the chain ends (empty set, all blocked, or error), so tryUpload during a request returns at
     * once.
     */
    private final AtomicBoolean uploading = new AtomicBoolean(false);
    private FolderUploadListener listener;

    /**
     * Starts true, so a first setOnline(true) does not start an upload; only an offline-to-online
     * change does.
     */
    private boolean online = true;

    /**
     * When false, tryUpload returns at once, but a chain already running still finishes and goes
     * on to the next folder after each success.
     */
    private volatile boolean enabled = true;

    public FolderUploadQueue(Context context, HubApiService api, HubSessionStore session,
                             HubGpxFileStore store) {
        this.context = context;
        this.api = api;
        this.session = session;
        this.store = store;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Main-looper handler: listener calls and retries run on the main thread, whatever thread
        // the API callback arrives on.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void setListener(FolderUploadListener listener) {
        this.listener = listener;
    }

    public void setOnline(boolean isOnline) {
        boolean wasOffline = !this.online;
        this.online = isOnline;
        // Example: true, false, true calls tryUpload once, on the third call; repeated true calls
        // do nothing.
        if (isOnline && wasOffline) tryUpload();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void enqueueFolder(int folderId) {
        // Non-negative ids are server ids and are never queued.
        if (folderId >= 0) return;
        Set<String> ids = loadPendingIds();
        // A duplicate id leaves the stored set untouched, but tryUpload still runs below.
        if (ids.add(String.valueOf(folderId))) {
            savePendingIds(ids);
            Log.d(TAG, "Enqueued folder for upload: id=" + folderId
                    + " (queue=" + ids.size() + ")");
        }
        tryUpload();
    }

    /**
     * Removes a folder id from the pending set if present.
     */
    public void cancelFolder(int folderId) {
        // Only drops the stored id; a create request already sent for this folder still completes.
        Set<String> ids = loadPendingIds();
        if (ids.remove(String.valueOf(folderId))) {
            savePendingIds(ids);
            Log.d(TAG, "Cancelled folder upload: id=" + folderId);
        }
    }

    public void seedPending() {
        // Merges folders the store lists as pending into the stored set; only ids not already
        // present are counted.
        if (store == null) return;
        List<HubFolder> pending = store.getPendingFolderUploads();
        if (pending.isEmpty()) return;

        Set<String> ids = loadPendingIds();
        int added = 0;
        for (HubFolder f : pending) {
            if (ids.add(String.valueOf(f.getId()))) added++;
        }
        if (added > 0) {
            savePendingIds(ids);
            Log.d(TAG, "Seeded " + added + " pending folders from store");
        }
    }

    // ── Upload logic ───────────────────────────────────────────────

    public void tryUpload() {
        // Every guard returns before the uploading flag is taken, so a deferred call leaves
        // nothing to clear; a later enqueue, setOnline or retry tries again.
        if (!enabled) return;
        if (session == null || !session.hasValidToken()) {
            Log.d(TAG, "Not logged in — folder upload deferred");
            return;
        }
        if (api == null || !api.hasAuthToken()) return;
        if (!online) {
            Log.d(TAG, "Offline — folder upload deferred");
            return;
        }
        // Only one caller wins while a chain is active.
        if (!uploading.compareAndSet(false, true)) return;

        seedPending();

        processQueue(false);
    }

    /**
     * Sends one folder per call and recurses from the success callback until the set is empty, so
     * uploading stays true across the whole chain. The argument is false from tryUpload and true
     * after a success; on an empty set, true posts onQueueEmpty and false only logs. The listener
     * therefore hears of an empty queue only after an upload in this chain.
     */
    private void processQueue(boolean clearFailureCounts) {
        Set<String> ids = loadPendingIds();
        if (ids.isEmpty()) {
            uploading.set(false);
            if (clearFailureCounts) {
                handler.post(() -> { if (listener != null) listener.onQueueEmpty(); });
            } else {
                Log.d(TAG, "Folder upload queue empty");
            }
            return;
        }

        // Collect all pending local ids so we can detect blocked parents
        Set<Integer> pendingLocalIds = new HashSet<>();
        // Non-numeric entries are skipped here and in the walk below, but stay in the stored set.
        for (String idStr : ids) {
            try { pendingLocalIds.add(Integer.parseInt(idStr)); }
            catch (NumberFormatException ignored) {}
        }

        // Walk the queue, skipping any folder whose pending local parent is still in queue
        HubFolder folder = null;
        int localId = -1;
        // HashSet order is unspecified, so which unblocked folder goes first is not fixed.
        for (String idStr : ids) {
            int id;
            try { id = Integer.parseInt(idStr); } catch (NumberFormatException e) { continue; }
            HubFolder f = findFolder(id);
            if (f == null) {
                // Folder no longer in the store — remove stale entry and start over
                ids.remove(idStr);
                savePendingIds(ids);
                processQueue(clearFailureCounts);
                // Returning right after the removal stops iteration over the set that was just
                // changed.
                return;
            }
            Integer parentId = f.getParentId();
            // Example: pending {-1, -2}, with -2 under parent -1: -2 is skipped and -1 is sent;
            // once -1 leaves the set, a later pass no longer blocks -2.
            if (parentId != null && parentId < 0 && pendingLocalIds.contains(parentId)) {
                // Parent is also pending and still waiting to sync — skip this one
                continue;
            }
            folder = f;
            localId = id;
            break;
        }
        if (folder == null) {
            // Every pending folder is blocked by a pending parent.
            Log.w(TAG, "All pending folders blocked by pending parents — bailing");
            // No retry is posted here; the chain resumes only on the next tryUpload call. Example:
            // -1 under -2 and -2 under -1 block each other while both stay in the set.
            uploading.set(false);
            return;
        }
        // Final copy needed for use inside the anonymous callback.
        final int finalLocalId = localId;

        // A local (negative) parent id is never sent; it falls back to root.
        Integer parentId = sanitizeParent(folder.getParentId());
        // Only this folder is in flight; the next one starts from onSuccess.
        api.createFolderWithId(folder.getName(), parentId, new HubApiService.IdMessageCallback() {
            @Override
            public void onSuccess(int serverFolderId, String folderName) {
                int resolvedId = finalLocalId;
                store.upgradeLocalFolderToServer(resolvedId, serverFolderId);
                store.remapFolderIdReferences(resolvedId, serverFolderId);

                // Reloaded instead of reusing ids, so folders enqueued during the request are
                // kept.
                Set<String> updated = loadPendingIds();
                updated.remove(String.valueOf(resolvedId));
                savePendingIds(updated);

                Log.i(TAG, "Uploaded folder " + resolvedId + " → " + serverFolderId);

                if (listener != null) {
                    // Posted to the main thread through the handler.
                    handler.post(() -> listener.onFolderUploaded(resolvedId, serverFolderId));
                }

                // Process next
                processQueue(true);
            }

            @Override
            public void onError(String message) {
                // All errors: retry in 30s
                Log.w(TAG, "Folder upload failed for " + finalLocalId + ": " + message
                        + " — will retry in 30s");
                // Clearing the flag before scheduling lets the retry's tryUpload take it again;
                // the failed id stays in the set.
                uploading.set(false);
                postRetry();
            }
        });
    }

    /**
     * Returns {@code parentId} unchanged when it is a server id (>= 0); a
     * local (negative) id is logged and replaced by {@code null} (root).
     */
    private Integer sanitizeParent(Integer parentId) {
        // Example: null gives null (root), 7 gives 7, -3 gives null with a warning. The walk holds
        // back children of pending parents, so a negative id here belongs to a local parent that
        // is not in the set.
        if (parentId == null) return null;
        if (parentId >= 0) return parentId;
        Log.w(TAG, "Unexpected pending parent at dispatch time: " + parentId
                + " — falling back to root");
        return null;
    }

    /**
     * Searches only the store's pending uploads, so a folder the store no longer lists as pending
     * reads as missing and processQueue drops its entry as stale.
     */
    private HubFolder findFolder(int localId) {
        if (store == null) return null;
        for (HubFolder f : store.getPendingFolderUploads()) {
            if (f.getId() == localId) return f;
        }
        return null;
    }

    // ── Retry ──────────────────────────────────────────────────────

    private void postRetry() {
        // Cancel any previous retry before posting a new one.
        handler.removeCallbacks(retryTask);
        // After 30 000 ms, tryUpload runs on the main thread and starts a new chain if its guards
        // pass.
        handler.postDelayed(retryTask, RETRY_DELAY_MS);
    }

    /**
     * A single Runnable instance, so removeCallbacks can match the earlier post.
     */
    private final Runnable retryTask = this::tryUpload;

    // ── Storage ──────────────────────────────────────────────────

    public Set<String> loadPendingIds() {
        // The set returned by getStringSet must not be modified, so a copy is returned; every
        // change is written back through savePendingIds.
        return new HashSet<>(prefs.getStringSet(KEY_PENDING_IDS, Collections.emptySet()));
    }

    private void savePendingIds(Set<String> ids) {
        // apply() writes to disk in the background, but later loadPendingIds calls in this process
        // already see the new set.
        prefs.edit().putStringSet(KEY_PENDING_IDS, ids).apply();
    }
}
