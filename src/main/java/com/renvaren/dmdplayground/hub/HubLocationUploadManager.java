package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Durable offline upload queue for user-created locations.
 *
 * Locations created offline get a {@code local:} id and are queued. The manager:
 * - Uploads to the server when online and authenticated
 * - Normalizes local IDs to server IDs after success
 * - Schedules a delayed retry on per-item failure
 */
public class HubLocationUploadManager {

    private static final String TAG = "HubLocUpload";
    private static final String PREFS_NAME = "dmd_hub_location_upload_queue";
    private static final String KEY_PENDING_IDS = "pending_location_ids";
    /**
     * A failed create or photo upload waits 30 s before the queue is drained again; retryLater
     * keeps at most one such retry pending.
     */
    private static final long RETRY_DELAY_MS = 30_000;
    /**
     * Guards the create chain so only one location is in flight at a time. drainQueue sets it, and
     * it is cleared when the queue is found empty or a create fails.
     */
    private final AtomicBoolean processing = new AtomicBoolean(false);

    private final Context context;
    private final HubApiService apiService;
    private final HubSessionStore sessionManager;
    private final HubLocationStore locationStore;
    private final SharedPreferences prefs;
    private final Handler mainHandler;
    /**
     * Starts true so uploads are not deferred before the first network report arrives.
     */
    private boolean networkAvailable = true;
    /**
     * Volatile because setLicensed and processQueue may run on different threads.
     */
    private volatile boolean licensed = true;
    private UploadListener uploadListener;

    /**
     * Listener for upload events, delivered on the main thread.
     */
    public interface UploadListener {
        default void onUploadComplete(String localId, String serverId) {}
        /** Fired after the upload queue drains empty following an upload. */
        default void onAllUploadsComplete() {}
        /** Fired when a staged photo has been uploaded to the server. */
        default void onPendingPhotoUploaded() {}
    }

    /**
     * Kept as a single instance so removeCallbacks in retryLater can find and replace a retry that
     * is already scheduled.
     */
    private final Runnable retryRunnable = this::processQueue;

    public HubLocationUploadManager(Context context, HubApiService apiService,
                                     HubSessionStore sessionManager,
                                     HubLocationStore locationStore) {
        this.context = context;
        this.apiService = apiService;
        this.sessionManager = sessionManager;
        this.locationStore = locationStore;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void setUploadListener(UploadListener listener) {
        this.uploadListener = listener;
    }

    /**
     * Notify that network state changed. If network becomes available, immediately process the queue.
     */
    public void setNetworkAvailable(boolean available) {
        // Only a change from offline to online starts a drain. Repeated "available" reports do
        // nothing.
        boolean wasOffline = !networkAvailable;
        this.networkAvailable = available;
        if (available && wasOffline) {
            processQueue();
        }
    }

    /**
     * Enqueue a location for upload. Only {@code local:} ids are accepted.
     */
    public void enqueueUpload(String localId) {
        // Null ids and ids without the prefix are ignored, so server ids never enter the queue.
        if (localId == null || !localId.startsWith("local:")) return;
        Set<String> pending = getPendingIds();
        // A duplicate id leaves prefs untouched but still triggers processQueue.
        if (pending.add(localId)) {
            savePendingIds(pending);
            Log.d(TAG, "Enqueued location for upload: " + localId + " (queue=" + pending.size() + ")");
        }
        processQueue();
    }

    /**
     * Remove an item from the upload queue.
     */
    public void cancelUpload(String localId) {
        if (localId == null) return;
        Set<String> pending = getPendingIds();
        // Only the stored set changes here. A create already in flight for this id still completes
        // and runs its callback.
        if (pending.remove(localId)) {
            savePendingIds(pending);
            Log.d(TAG, "Cancelled location upload: id=" + localId);
        }
    }

    /**
     * Rebuild the queue from the durable {@link HubLocationStore} so pending
     * uploads survive a process restart. Idempotent: it only adds the ids the
     * prefs queue is missing, never removing anything. Synchronous and
     * blocking — see {@link #seedFromStoreAsync()}.
     */
    public void seedFromStore() {
        if (locationStore == null) return;
        List<HubLocation> pendingless = locationStore.getPendingUploads();
        if (pendingless.isEmpty()) return;
        Set<String> pending = getPendingIds();
        int added = 0;
        for (HubLocation loc : pendingless) {
            // Null ids are skipped. add() is false for ids already queued, so only new ids are
            // counted.
            if (loc.getId() != null && pending.add(loc.getId())) added++;
        }
        if (added > 0) {
            savePendingIds(pending);
            Log.d(TAG, "Seeded " + added + " pending locations from store");
        }
    }

    /** Runs {@link #seedFromStore()} on a background thread. */
    public void seedFromStoreAsync() {
        new Thread(() -> {
            try { seedFromStore(); } catch (Exception e) {
                Log.w(TAG, "Async seedFromStore failed: " + e.getMessage());
            }
        }, "HubLocSeed").start();
    }

    /** Set the licensed flag. Uploads are blocked until the device is licensed. */
    public void setLicensed(boolean licensed) {
        this.licensed = licensed;
    }

    /**
     * Trigger processing of the upload queue.
     * Safe to call multiple times — only one processing run is active at a time.
     *
     * The drain runs off the main thread (via the location store's executor)
     * since it touches the store and SharedPreferences.
     */
    public void processQueue() {
        // Without a license nothing is uploaded.
        if (!licensed) {
            return;
        }
        if (!sessionManager.hasValidToken()) {
            Log.d(TAG, "Not logged in — location upload deferred");
            return;
        }
        if (!networkAvailable) {
            Log.d(TAG, "Offline — location upload deferred");
            return;
        }
        // The gate checks run on the caller's thread; only the drain moves off it.
        runOffMain(this::drainQueue);
    }

    private void drainQueue() {
        // Location items and their images are independent queues — always
        // flush staged photos first so they're not trapped behind a location
        // item that can't be retried yet.
        retryPendingPhotos();
        // Photo retries run before this guard, so they still happen while a create chain holds the
        // flag.
        if (!processing.compareAndSet(false, true)) return;
        try {
            seedFromStore();
            processNext(false);
        } finally {
            // While an upload is in flight the flag stays set; its callback clears it.
            if (getPendingIds().isEmpty()) {
                processing.set(false);
            }
        }
    }

    /** Run on the store's background executor when there is a store, else inline. */
    private void runOffMain(Runnable r) {
        if (locationStore != null) locationStore.runInBackground(r);
        else r.run();
    }

    /**
     * Process the next queued location in the upload queue.
     * @param fromCallback true when invoked after an upload callback; an empty
     *        queue then notifies the listener that all uploads are complete.
     */
    private void processNext(boolean fromCallback) {
        // This is a copy, so every removal must be written back with savePendingIds.
        Set<String> pending = getPendingIds();
        if (pending.isEmpty()) {
            processing.set(false);
            if (fromCallback) {
                // Only the cue delivery hops to the UI thread.
                mainHandler.post(() -> {
                    if (uploadListener != null) uploadListener.onAllUploadsComplete();
                });
            } else {
                Log.d(TAG, "Location upload queue empty");
            }
            return;
        }

        // HashSet order, so items are not uploaded first-in first-out.
        String localId = pending.iterator().next();
        HubLocation loc = locationStore.getByServerId(localId);
        // An id with no stored location is dropped, and the next one is tried in the same call.
        if (loc == null) {
            pending.remove(localId);
            savePendingIds(pending);
            processNext(fromCallback);
            return;
        }

        // Build the create payload
        try {
            JSONObject payload = buildCreatePayload(loc);

            // Captured before the request, so the upgrade is tied to the account that sent it.
            String accountId = sessionManager.getUserId();
            apiService.createLocation(payload, new HubApiService.CreateLocationCallback() {
                @Override
                public void onSuccess(String serverId) {
                    // The callback may resume on a network thread; keep store
                    // and SharedPreferences work off the UI thread. The id is
                    // dropped from the queue only on success.
                    runOffMain(() -> {
                        locationStore.upgradeLocalToServer(localId, serverId, accountId);
                        Set<String> remaining = getPendingIds();
                        remaining.remove(localId);
                        savePendingIds(remaining);
                        Log.i(TAG, "Uploaded location " + localId + " → " + serverId);

                        // Upload pending photos: local id → new server id.
                        uploadPendingPhotos(localId, serverId);

                        // Notify listener on the main thread
                        mainHandler.post(() -> {
                            if (uploadListener != null) {
                                uploadListener.onUploadComplete(localId, serverId);
                            }
                        });

                        // The chain continues with the flag still set; it is cleared only when the
                        // queue empties or a create fails.
                        processNext(true);
                    });
                }

                @Override
                public void onCreatedWithoutId() {
                    // The create committed server-side but no id came back, so
                    // the location cannot be normalized to a server id here.
                    // Drop it from the queue: re-posting would create a
                    // duplicate row.
                    Log.w(TAG, "Create for " + localId
                            + " returned no id — the row is on the server; "
                            + "dequeued so a retry cannot duplicate it");
                    // This runs on the callback's thread, before the hop below.
                    Set<String> remaining = getPendingIds();
                    remaining.remove(localId);
                    savePendingIds(remaining);
                    // off the caller's thread in case this resumes on a network thread
                    runOffMain(() -> processNext(true));
                }

                @Override
                public void onError(String error) {
                    Log.w(TAG, "Upload failed for " + localId + ": " + error + " — will retry in 30s");
                    // Stop processing on per-item failure — schedule a single retry.
                    processing.set(false);
                    retryLater();
                    // Do NOT remove from pending or recurse
                }
            });
        } catch (Exception e) {
            // A payload that cannot be built is dropped for good, not retried, so one bad item
            // cannot block the queue.
            Log.e(TAG, "Build payload failed for " + localId + ": " + e.getMessage(), e);
            Set<String> p = getPendingIds();
            p.remove(localId);
            savePendingIds(p);
            processNext(fromCallback);
        }
    }

    private JSONObject buildCreatePayload(HubLocation loc) throws Exception {
        JSONObject payload = new JSONObject();

        // Idempotency token: retries re-send the same token, which equals the
        // local id. Only queued (local:) locations carry one.
        if (loc.isLocalOnly()) {
            // A resent create carries the same local id, so the server can tell it is a repeat.
            payload.put("client_token", loc.getId());
        }

        if (loc.getTitle() != null) payload.put("title", loc.getTitle());
        if (loc.getDescription() != null) payload.put("description", loc.getDescription());
        if (loc.getShortDescription() != null) payload.put("short_description", loc.getShortDescription());
        if (loc.getWarnings() != null) payload.put("warnings", loc.getWarnings());
        // Coordinates and the two flags below are always sent. Other fields are left out when
        // null, never sent as JSON null.
        payload.put("latitude", loc.getLatitude());
        payload.put("longitude", loc.getLongitude());
        if (loc.getMainCategory() != null) payload.put("main_category", loc.getMainCategory());
        if (loc.getGround() != null) payload.put("ground", loc.getGround());
        if (loc.getCrowded() != null) payload.put("crowded", loc.getCrowded());
        if (loc.getCountry() != null) payload.put("country", loc.getCountry());
        if (loc.getContinent() != null) payload.put("continent", loc.getContinent());
        if (loc.getAddress() != null) payload.put("address", loc.getAddress());
        if (loc.getRegion() != null) payload.put("region", loc.getRegion());
        if (loc.getTags() != null) payload.put("tags", loc.getTags());
        if (loc.getPhone() != null) payload.put("phone", loc.getPhone());
        if (loc.getWebsite() != null) payload.put("website", loc.getWebsite());
        if (loc.getYoutube() != null) payload.put("youtube", loc.getYoutube());

        // Empty lists are left out, just like null ones.
        if (loc.getCategory() != null && !loc.getCategory().isEmpty()) {
            payload.put("category", new JSONArray(loc.getCategory()));
        }
        if (loc.getBestTime() != null && !loc.getBestTime().isEmpty()) {
            payload.put("best_time", new JSONArray(loc.getBestTime()));
        }
        // Field key is "vehicle" (singular)
        List<String> vehicleList = loc.getVehicleList();
        if (vehicleList != null && !vehicleList.isEmpty()) {
            payload.put("vehicle", new JSONArray(vehicleList));
        }

        payload.put("public", loc.isPublic());
        payload.put("show_on_map", loc.isShowOnMap());

        return payload;
    }

    public Set<String> getPendingIds() {
        // The set from getStringSet must not be modified, so callers get a mutable copy.
        return new HashSet<>(prefs.getStringSet(KEY_PENDING_IDS, new HashSet<>()));
    }

    /** Count staged location photos awaiting upload (primary + secondary). */
    public int countPendingPhotoFiles() {
        File dir = pendingImagesDir();
        if (dir == null) return 0;
        File[] files = dir.listFiles();
        if (files == null) return 0;
        int n = 0;
        for (File f : files) {
            String name = f.getName();
            // Counts both staging names, local_ files as well as server-id files.
            if (name.endsWith("_primary.jpg") || name.endsWith("_secondary.jpg")) n++;
        }
        return n;
    }

    private void savePendingIds(Set<String> ids) {
        // apply() updates the in-memory prefs at once, so the next getPendingIds sees this set
        // even before it reaches disk.
        prefs.edit().putStringSet(KEY_PENDING_IDS, ids).apply();
    }

    private static final String PENDING_IMAGES_DIR = "pending_location_images";

    /**
     * Upload locally-staged primary + secondary images for a newly-created
     * location. On success the corresponding disk file is deleted. Called after
     * {@link HubApiService.CreateLocationCallback#onSuccess} returns the server-assigned
     * id. The staged local-id image files are first renamed to the server-id filename.
     */
    private void uploadPendingPhotos(String localId, String serverId) {
        File dir = pendingImagesDir();
        if (dir == null) return;
        File localPrimary   = new File(dir, safeImageFilename(localId, true));
        File localSecondary = new File(dir, safeImageFilename(localId, false));
        File serverPrimary   = new File(dir, serverImageFilename(serverId, true));
        File serverSecondary = new File(dir, serverImageFilename(serverId, false));
        // Promote staged files to the server-id name.
        if (localPrimary.exists() && !serverPrimary.exists()) localPrimary.renameTo(serverPrimary);
        if (localSecondary.exists() && !serverSecondary.exists()) localSecondary.renameTo(serverSecondary);

        // Both are attempted every time; attemptPhotoUpload returns early when a file is missing.
        attemptPhotoUpload(serverId, true, serverPrimary);
        attemptPhotoUpload(serverId, false, serverSecondary);
    }

    private void attemptPhotoUpload(String serverId, boolean primary, File src) {
        // Missing or zero-length files are skipped and left where they are.
        if (!src.exists() || src.length() == 0) return;
        try {
            byte[] jpeg = readFileBytes(src);
            apiService.uploadLocationImage(serverId, jpeg, primary, new HubApiService.ImageUploadCallback() {
                @Override
                public void onSuccess(String url) {
                    // Deleting the file is what removes it from the photo queue.
                    src.delete();
                    Log.i(TAG, "Uploaded " + (primary ? "primary" : "secondary") + " photo for " + serverId);
                    // A staged image now lives server-side: tell views.
                    if (uploadListener != null) {
                        mainHandler.post(() -> {
                            if (uploadListener != null) uploadListener.onPendingPhotoUploaded();
                        });
                    }
                }
                @Override
                public void onError(String error) {
                    // Leave the file on disk — retried on the next queue drain.
                    Log.w(TAG, "Photo upload failed for " + serverId + " (" +
                            (primary ? "primary" : "secondary") + "): " + error +
                            " — staged on disk for retry");
                    // Shares the location retry runnable, so photo and location failures schedule
                    // a single retry.
                    retryLater();
                }
            });
        } catch (Exception e) {
            // A read failure only logs; the file stays for the next drain.
            Log.w(TAG, "Read pending photo failed: " + e.getMessage());
        }
    }

    /**
     * Drain of staged location photos named {@code <serverId>_primary.jpg} /
     * {@code _secondary.jpg}: these are still pending because an earlier
     * upload didn't complete, so they are re-attempted now. Files staged under
     * a local id ({@code local_...}) are skipped. Does nothing without an auth
     * token or network.
     *
     * The file itself is the durable queue entry — no in-memory list is
     * maintained. A successful upload deletes the file.
     */
    public void retryPendingPhotos() {
        if (apiService == null || !apiService.hasAuthToken()) return;
        if (!networkAvailable) return;
        File dir = pendingImagesDir();
        if (dir == null) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = f.getName();
            // Skip local-id staging files — those are handled by
            // uploadPendingPhotos once the place is created; the local id
            // is not a valid server id.
            if (name.startsWith("local_")) continue;
            String targetId;
            boolean primary;
            if (name.endsWith("_primary.jpg")) {
                // For "123_primary.jpg", targetId is "123".
                targetId = name.substring(0, name.length() - "_primary.jpg".length());
                primary = true;
            } else if (name.endsWith("_secondary.jpg")) {
                targetId = name.substring(0, name.length() - "_secondary.jpg".length());
                primary = false;
            } else {
                continue;
            }
            attemptPhotoUpload(targetId, primary, f);
        }
    }

    private void retryLater() {
        // Removing first keeps at most one retry pending. Each new failure pushes it a further 30
        // s out.
        mainHandler.removeCallbacks(retryRunnable);
        mainHandler.postDelayed(retryRunnable, RETRY_DELAY_MS);
    }

    private File pendingImagesDir() {
        File dir = new File(context.getFilesDir(), PENDING_IMAGES_DIR);
        // The directory is never created here. When it is absent, every caller treats that as
        // nothing staged.
        return dir.exists() ? dir : null;
    }

    private static String serverImageFilename(String serverId, boolean primary) {
        return serverId + (primary ? "_primary.jpg" : "_secondary.jpg");
    }

    private static byte[] readFileBytes(File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    static String safeImageFilename(String localId, boolean primary) {
        // For "local:abc" this gives "local_abc_primary.jpg". Only ':' is replaced, and the name
        // then carries the local_ prefix that retryPendingPhotos skips.
        return localId.replace(':', '_') + (primary ? "_primary.jpg" : "_secondary.jpg");
    }
}
