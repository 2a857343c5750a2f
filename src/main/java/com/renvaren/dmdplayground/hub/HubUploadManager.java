package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HubUploadManager {

    public interface UploadedBytesListener {
        /**
         * Called after both uploads and replaces, with the exact bytes sent and the HUB's
         * modification time, which is 0 or less when none was returned.
         */
        void onUploaded(String gpxId, byte[] bytes, long modifiedAt);
    }

    /**
     * Called on every refusal, not only the first one for a version.
     */
    public interface RefusalListener { void onRefused(String fileId); }

    public interface ReplacedListener { void onReplaced(String fileId); }

    /**
     * Notified on the main thread after an upload gives a file its HUB id.
     */
    public interface GpxIdListener { void onGpxIdAssigned(GpxFile file, String gpxId); }

    /**
     * Reads staged photo files for the queued upload of a GPX: {@code isPrimary} picks
     * which one. A null/missing file means "no staged photo" for that slot.
     */
    public interface StagedPhotoProvider { File stagedFileFor(String itemKey, boolean isPrimary); }

    /**
     * Renames a file on the HUB. The name is trimmed and a trailing ".gpx" is stripped;
     * empty after that → no-op. The optional callback runs after the HUB accepted the
     * rename. Null-tolerant.
     */
    private static void renameOnHub(HubApiService hubClient, String gpxId,
                                    String newName, Runnable onSuccess) {
        if (hubClient == null || gpxId == null || newName == null) {
            return;
        }
        String title = newName.trim();
        // The name is trimmed before stripping, so " Ride.GPX " becomes "Ride". The 4 is the
        // length of ".gpx", and the match is case-insensitive.
        if (title.toLowerCase(Locale.US).endsWith(".gpx")) {
            title = title.substring(0, title.length() - 4).trim();
        }
        // A name that was only ".gpx" or whitespace pushes nothing.
        if (title.isEmpty()) {
            return;
        }
        JSONObject update = new JSONObject();
        try {
            update.put("title", title);
        } catch (JSONException e) {
            return;
        }
        final String newTitle = title;
        hubClient.updateGpxDetailsWithResult(gpxId, update, new HubApiService.StringCallback() {
            @Override
            public void onSuccess(String message) {
                Log.d("HubGpxUploadManager", "Renamed on the HUB: " + gpxId + " -> " + newTitle);
                if (onSuccess != null) {
                    onSuccess.run();
                }
            }

            @Override
            public void onError(String error) {
                Log.w("HubGpxUploadManager", "Rename push failed for " + gpxId + ": " + error);
            }
        });
    }

    /**
     * Builds the details JSON pushed to the HUB for a file, or null when the file has
     * no details worth pushing. The title is only included alongside other details.
     */
    public static JSONObject buildDetailsJson(GpxFile file) {
        JSONObject details = new JSONObject();
        try {
            boolean hasDetails = false;
            if (file.getDescription() != null) {
                details.put("description", file.getDescription());
                hasDetails = true;
            }
            if (file.getWarnings() != null) {
                details.put("warnings", file.getWarnings());
                hasDetails = true;
            }
            if (file.getTags() != null) {
                details.put("tags", file.getTags());
                hasDetails = true;
            }
            if (file.isPublic()) {
                details.put("is_public", true);
                hasDetails = true;
            }
            boolean hasDifficulty = file.getDifficulty() != null && !file.getDifficulty().isEmpty();
            // A negative off-road percentage means unset, while 0 is a real value and is sent.
            boolean hasOffRoad = file.getOffRoadPercentage() >= 0;
            // Details version 2 and later send difficulty and off-road share as one combined
            // rating. Older files send them as separate fields.
            if (file.getLabelsVersion() >= 2) {
                if (hasDifficulty || hasOffRoad) {
                    HubGpxFile.putRatings(details, file.getDifficulty(),
                            hasOffRoad ? file.getOffRoadPercentage() : -1);
                    hasDetails = true;
                }
            } else {
                // Here only null is checked, so an empty difficulty string is still sent.
                if (file.getDifficulty() != null) {
                    details.put("difficulty", file.getDifficulty());
                    hasDetails = true;
                }
                if (hasOffRoad) {
                    details.put("off_road_percentage", file.getOffRoadPercentage());
                    hasDetails = true;
                }
            }
            if (file.getContinent() != null) {
                details.put("continent", file.getContinent());
                hasDetails = true;
            }
            if (file.getCountry() != null) {
                details.put("country", file.getCountry());
                hasDetails = true;
            }
            if (file.getRegion() != null && !file.getRegion().isEmpty()) {
                details.put("region", file.getRegion());
                hasDetails = true;
            }
            if (file.getYoutube() != null) {
                details.put("youtube", file.getYoutube());
                hasDetails = true;
            }
            if (!file.getVehicles().isEmpty()) {
                details.put("vehicles", new JSONArray(file.getVehicles()));
                hasDetails = true;
            }
            if (file.getVehicleRidden() != null) {
                details.put("vehicle_ridden", file.getVehicleRidden());
                hasDetails = true;
            }
            if (file.getVehicleMax() != null) {
                details.put("vehicle_max", file.getVehicleMax());
                hasDetails = true;
            }
            if (!file.getBestTimes().isEmpty()) {
                details.put("best_time", new JSONArray(file.getBestTimes()));
                hasDetails = true;
            }
            // The title alone never makes details worth pushing; it rides along only with other
            // fields.
            if (hasDetails && file.getName() != null && !file.getName().isEmpty()) {
                details.put("title", file.getName());
            }
            if (hasDetails) {
                return details;
            }
        } catch (JSONException e) {
            // Fall through: nothing to push
        }
        return null;
    }

    /** Pushes the file's local details to its HUB copy. Null-tolerant. */
    public static void pushLocalDetails(HubApiService hubClient, String gpxId, GpxFile file) {
        if (hubClient == null || gpxId == null || file == null) {
            return;
        }
        JSONObject details = buildDetailsJson(file);
        if (details == null) {
            return;
        }
        hubClient.updateGpxDetailsWithResult(gpxId, details, new HubApiService.StringCallback() {
            @Override
            public void onSuccess(String message) {
                Log.d("HubGpxUploadManager", "Pushed local details for " + gpxId
                        + (message != null && !message.isEmpty() ? " \u2014 " + message : ""));
            }

            @Override
            public void onError(String error) {
                Log.w("HubGpxUploadManager", "Failed to push local details for " + gpxId + ": " + error);
            }
        });
    }

    /** Reads a whole file; empty files and files over 20 MB give an empty array. */
    public static byte[] readFileBytes(File file) throws IOException {
        long length = file.length();
        // The limit 20971520 is 20 × 1024 × 1024 bytes (20 MB). Because of this bound, the cast of
        // the length to int below cannot overflow.
        if (length <= 0L || length > 20971520L) {
            return new byte[0];
        }
        try (FileInputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream((int) length)) {
            byte[] buffer = new byte[8192];
            int read;
            // read() returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * Uploads the staged primary and secondary photos of a GPX. {@code onDone} runs once
     * the primary photo upload finished (either way), or right away when no primary
     * photo upload was started.
     */
    public static void uploadStagedPhotos(HubApiService hubClient, StagedPhotoProvider photoProvider,
                                          String itemKey, String gpxId, Runnable onDone) {
        if (hubClient == null || photoProvider == null || itemKey == null || gpxId == null) {
            // onDone still runs when arguments are missing, so a chained details push is never
            // skipped by this step.
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        boolean primaryStarted = false;
        // The primary photo is handled first. onDone is tied to the primary upload only; the
        // secondary upload's outcome is never waited for.
        for (boolean isPrimary : new boolean[]{true, false}) {
            File photo = photoProvider.stagedFileFor(itemKey, isPrimary);
            if (photo == null || !photo.exists() || photo.length() <= 0L) {
                continue;
            }
            byte[] bytes;
            try {
                bytes = readFileBytes(photo);
                // The primary flag is set only after the read succeeds. If the read fails, onDone
                // still runs at the end instead of waiting for a callback that never comes.
                if (isPrimary) {
                    primaryStarted = true;
                }
            } catch (Exception e) {
                Log.w("HubGpxUploadManager", "Could not read staged GPX photo "
                        + photo.getAbsolutePath() + ": " + e.getMessage());
                continue;
            }
            hubClient.uploadGpxImageByFlag(gpxId, bytes, photo.getName(), "image/jpeg", isPrimary,
                    new HubApiService.TextCallback() {
                        @Override
                        public void onSuccess(String url) {
                            Log.d("HubGpxUploadManager", "Uploaded staged GPX photo "
                                    + (isPrimary ? "primary" : "secondary")
                                    + " for " + gpxId + " \u2192 " + url);
                            // A staged photo is deleted only after a successful upload, so a
                            // failed one stays staged.
                            photo.delete();
                            if (isPrimary && onDone != null) {
                                onDone.run();
                            }
                        }

                        @Override
                        public void onError(String error) {
                            Log.w("HubGpxUploadManager", "Staged GPX photo upload failed for "
                                    + gpxId + ": " + error);
                            if (isPrimary && onDone != null) {
                                onDone.run();
                            }
                        }
                    });
        }
        // With no primary upload started, onDone runs synchronously, before any secondary
        // callback.
        if (!primaryStarted && onDone != null) {
            onDone.run();
        }
    }

    /** Uploads the staged photos, then pushes the file's local details. */
    public static void uploadStagedPhotosThenDetails(HubApiService hubClient, StagedPhotoProvider photoProvider,
                                                     String itemKey, String gpxId, GpxFile file) {
        // Details are pushed only after the primary photo upload ends, whether it succeeded or
        // failed.
        uploadStagedPhotos(hubClient, photoProvider, itemKey, gpxId,
                () -> pushLocalDetails(hubClient, gpxId, file));
    }

    private final Context context;
    private final HubApiService hubClient;
    private final HubSessionStore authSession;
    private final GpxDataStore gpxStore;
    private final SharedPreferences prefs;
    private final Handler mainHandler;

    /**
     * Dedicated single worker for GPX serialization. The network dispatch is posted
     * back to the main thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "HubGpxSerialize");
        // As a daemon thread, the worker does not keep the process alive. Its lower priority keeps
        // serialization behind foreground work.
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    /** Controls whether queue processing starts. */
    private volatile boolean enabled = true;

    private final AtomicBoolean uploadActive = new AtomicBoolean(false);
    /** True while a processQueues() call is deferred waiting for the GPX store to finish loading. */
    private final AtomicBoolean storeWaitPending = new AtomicBoolean(false);
    private final HubUploadRefusals refusalStore;
    private boolean networkAvailable = true;
    private UploadedBytesListener uploadedBytesListener;
    private RefusalListener refusalListener;
    private ReplacedListener replacedListener;
    private GpxIdListener gpxIdListener;
    private StagedPhotoProvider stagedPhotoProvider;

    /** Cached folder ID for the "Imported" HUB folder. */
    private Integer importedFolderId;

    public HubUploadManager(Context context,
                            HubApiService hubClient,
                            HubSessionStore authSession,
                            GpxDataStore gpxStore) {
        this.context = context;
        this.hubClient = hubClient;
        this.authSession = authSession;
        this.gpxStore = gpxStore;
        this.prefs = context.getSharedPreferences("dmd_hub_upload_queue", Context.MODE_PRIVATE);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.refusalStore = HubUploadRefusals.get(context);

        // Restore cached folder ID
        int cachedFolderId = prefs.getInt("imported_folder_id", -1);
        if (cachedFolderId != -1) {
            this.importedFolderId = cachedFolderId;
        }
    }

    /** Records whether the network is available; without it queue processing is deferred. */
    public void setNetworkAvailable(boolean available) {
        networkAvailable = available;
    }

    public void setRefusalListener(RefusalListener l) { this.refusalListener = l; }

    public void setReplacedListener(ReplacedListener l) { this.replacedListener = l; }

    public void setGpxIdListener(GpxIdListener l) { this.gpxIdListener = l; }

    public void setStagedPhotoProvider(StagedPhotoProvider p) { this.stagedPhotoProvider = p; }

    public void setUploadedBytesListener(UploadedBytesListener l) { this.uploadedBytesListener = l; }

    /** Serializes a file to GPX bytes on the calling thread; null on failure. */
    public static byte[] serializeGpx(GpxFile file) {
        try {
            return GpxWriter.toGpxBytes(file);
        } catch (Throwable t) {
            Log.e("HubGpxUploadManager", "GPX serialize failed: "
                    + (file != null ? file.getName() : "null"), t);
            return null;
        }
    }

    /**
     * Enable or disable queue processing.
     * When disabled, enqueue still records IDs but processing never starts.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Enqueues a file for upload to the HUB.
     * If file has hubGpxId, it is skipped.
     *
     * @param file GpxFile to enqueue
     */
    public void enqueueUpload(GpxFile file) {
        if (file == null || file.getId() == null) {
            return;
        }
        // Navigation / recording files are never uploaded
        if (file.isNavigation() || file.isRecording()) {
            Log.d("HubGpxUploadManager",
                    "Skipping enqueue \u2014 navigation/recording file: " + file.getName());
            return;
        }
        // Skip if already has hubGpxId
        if (file.getHubGpxId() != null) {
            Log.d("HubGpxUploadManager", "Skipping enqueue \u2014 file already has hubGpxId: " + file.getName());
            return;
        }
        // Skip if the HUB refused this exact version before:
        // only a content change (the file's fingerprint changes) re-enables the upload
        if (refusalStore.isRefused("upload", file.getId(),
                HubUploadRefusals.versionOf(file))) {
            Log.d("HubGpxUploadManager",
                    "Skipping enqueue \u2014 the HUB refused this version: " + file.getName());
            return;
        }
        Set<String> pendingIds = getPendingUploadIds();
        if (pendingIds.contains(file.getId())) {
            Log.d("HubGpxUploadManager", "File already in upload queue: " + file.getName());
            return;
        }
        pendingIds.add(file.getId());
        savePendingUploadIds(pendingIds);
        Log.d("HubGpxUploadManager", "Enqueued file for upload: " + file.getName()
                + " (queue size: " + pendingIds.size() + ")");
        processQueues();
    }

    /**
     * Enqueues a GPX file for in-place replacement on the HUB.
     * File must have hubGpxId set. Replace queue is processed after upload queue.
     *
     * @param file GpxFile to enqueue for replace
     */
    public void enqueueReplace(GpxFile file) {
        if (file == null || file.getId() == null || file.getHubGpxId() == null) {
            return;  // Need hubGpxId for replace
        }
        // A locally-edited file is worth retrying, even after an earlier HUB refusal
        refusalStore.clear("replace", file.getId());
        Set<String> pendingIds = getPendingReplaceIds();
        if (pendingIds.contains(file.getId())) {
            Log.d("HubGpxUploadManager", "File already in replace queue: " + file.getName());
            return;
        }
        pendingIds.add(file.getId());
        savePendingReplaceIds(pendingIds);
        Log.d("HubGpxUploadManager", "Enqueued file for replace: " + file.getName()
                + " (hubGpxId=" + file.getHubGpxId() + ")");
        processQueues();
    }

    /** Whether this file's local changes are not yet known to be on the HUB
     *  (queued for replace, or a replace was refused). */
    public boolean isReplacePending(String fileId) {
        if (fileId == null) return false;
        // A recorded replace refusal counts as pending, because those local changes never reached
        // the HUB.
        return getPendingReplaceIds().contains(fileId)
                || refusalStore.find("replace", fileId) != null;
    }

    /**
     * Main entry point for queue processing. Called after each enqueue and on retry.
     * No-op if queue is disabled, already processing, or both queues are empty.
     */
    public void processQueues() {
        if (!enabled) return;

        // A deferral schedules nothing. Processing resumes only when processQueues() is called
        // again.
        if (!authSession.hasValidToken()) {
            Log.d("HubGpxUploadManager", "Not logged in \u2014 upload queue deferred");
            return;
        }
        if (!networkAvailable) {
            Log.d("HubGpxUploadManager", "No network \u2014 upload queue deferred");
            return;
        }

        Set<String> uploadPending = getPendingUploadIds();
        Set<String> replacePending = getPendingReplaceIds();

        if (uploadPending.isEmpty() && replacePending.isEmpty()) {
            Log.d("HubGpxUploadManager", "Upload and replace queues are empty");
            return;
        }

        // Wait until the GPX store has finished loading; the load callback re-enters here
        if (gpxStore != null && !gpxStore.isCacheLoaded()) {
            // Only the first call made while the store loads registers a runWhenLoaded callback.
            // Later calls see the flag set and just return, so the store triggers a single
            // re-entry no matter how often processQueues() ran meanwhile.
            if (storeWaitPending.compareAndSet(false, true)) {
                Log.d("HubGpxUploadManager", "GPX store still loading \u2014 uploads wait for it");
                gpxStore.runWhenLoaded(() -> {
                    storeWaitPending.set(false);
                    processQueues();
                });
            }
            return;
        }

        // Only one pass runs at a time. The flag is cleared only when the replace queue drains in
        // processReplaceQueue() or in scheduleRetry(). Any other call that arrives while it is set
        // returns here, and the running pass picks up newly enqueued IDs because it re-reads the
        // queues from preferences.
        if (!uploadActive.compareAndSet(false, true)) {
            // Already processing
            Log.d("HubGpxUploadManager", "Already processing upload queue");
            return;
        }

        Log.d("HubGpxUploadManager", "Processing queues (uploads=" + uploadPending.size()
                + ", replaces=" + replacePending.size() + ")");

        // Uploads run first; the upload path hands over to the replace queue once the upload queue
        // is empty.
        if (!uploadPending.isEmpty()) {
            // Start with upload queue, then process replace queue
            findImportedFolder();
        } else {
            processReplaceQueue();
        }
    }

    /**
     * Finds the "Imported" HUB folder: uses the cached ID, else lists the root folder
     * and creates the folder if it is missing.
     */
    private void findImportedFolder() {
        if (importedFolderId != null) {
            // Use cached ID
            Log.d("HubGpxUploadManager", "Using cached Imported folder ID: " + importedFolderId);
            processUploadQueue(importedFolderId);
            return;
        }

        // List root folder to find "Imported"
        hubClient.listGpxFiles(null, null, new HubApiService.FolderListCallback() {
            @Override
            public void onSuccess(List folders, List files, List styles, Integer parentId) {
                // The callback delivers a raw List, and folder entries are cast to HubFolder here.
                for (HubFolder folder : (List<HubFolder>) folders) {
                    if ("Imported".equals(folder.getName())) {
                        importedFolderId = folder.getId();
                        prefs.edit().putInt("imported_folder_id", folder.getId()).apply();
                        Log.d("HubGpxUploadManager", "Found existing Imported folder: ID=" + folder.getId());
                        processUploadQueue(folder.getId());
                        return;
                    }
                }

                // Folder not found — create it
                Log.d("HubGpxUploadManager", "Imported folder not found \u2014 creating...");
                createImportedFolder();
            }

            @Override
            public void onError(String error) {
                Log.e("HubGpxUploadManager", "Failed to list root folder: " + error);
                scheduleRetry();
            }
        });
    }

    /**
     * Creates the "Imported" folder on the HUB, taking the folder ID from the create response.
     */
    private void createImportedFolder() {
        hubClient.createFolderWithId("Imported", null, new HubApiService.IdMessageCallback() {
            @Override
            public void onSuccess(int id, String message) {
                // This callback carries the create result: -1 means the HUB returned no ID, and
                // any other value is the new folder's ID, which is cached and used.
                if (id == -1) {
                    // No ID returned — fall back to listing
                    Log.w("HubGpxUploadManager", "Created folder but no ID returned \u2014 re-listing...");
                    importedFolderId = null;
                    findImportedFolder();
                    return;
                }
                importedFolderId = id;
                prefs.edit().putInt("imported_folder_id", id).apply();
                Log.d("HubGpxUploadManager", "Created Imported folder: ID=" + id);
                processUploadQueue(id);
            }

            @Override
            public void onError(String error) {
                Log.e("HubGpxUploadManager", "Failed to create Imported folder: " + error);
                scheduleRetry();
            }
        });
    }

    /**
     * Processes the upload queue one file at a time.
     */
    private void processUploadQueue(int folderId) {
        // IDs already deferred this pass, so the same pending-folder file is not picked again
        Set<String> deferredIds = new HashSet<>();
        while (true) {
            // The queue is re-read from preferences on every step, because callbacks and enqueue
            // calls change it between steps. The returned set is a copy, so edits count only once
            // saved.
            Set<String> uploadPending = getPendingUploadIds();

            if (uploadPending.isEmpty()) {
                Log.d("HubGpxUploadManager", "Upload queue complete \u2014 checking replace queue");
                processReplaceQueue();
                return;
            }

            String fileId = null;
            for (String id : uploadPending) {
                // The pick order is whatever the HashSet iterates first, not enqueue order.
                if (!deferredIds.contains(id)) { fileId = id; break; }
            }
            // Every remaining ID was deferred in this pass, so the pass moves on to the replace
            // queue, which clears the active flag once it drains.
            if (fileId == null) {
                Log.d("HubGpxUploadManager", "All remaining pending files deferred to pending local folders \u2014 waiting for folder upload");
                processReplaceQueue();
                return;
            }

            GpxFile file = gpxStore.findById(fileId);
            // A queued ID with no file in the store is dropped for good.
            if (file == null) {
                Log.w("HubGpxUploadManager", "Pending file not found in data store \u2014 removing from queue: " + fileId);
                uploadPending.remove(fileId);
                savePendingUploadIds(uploadPending);
                continue;
            }

            // A file with its own folder id uploads into that folder; a negative id is a
            // local folder not yet on the HUB, so the file waits for it
            int targetFolderId = folderId;
            String rawFolderId = file.getFolderId();
            if (rawFolderId != null && !rawFolderId.isEmpty()) {
                try {
                    int fid = Integer.parseInt(rawFolderId);
                    // A negative folder ID marks a local folder not yet on the HUB. The file is
                    // skipped for this pass only, and is picked up on a later pass once the folder
                    // has an ID.
                    if (fid < 0) {
                        Log.d("HubGpxUploadManager", "File " + file.getName()
                                + " is in pending local folder " + fid
                                + " \u2014 deferring upload until folder uploads");
                        deferredIds.add(fileId);
                        continue;
                    }
                    // A non-negative folder ID on the file overrides the Imported folder as the
                    // upload target.
                    targetFolderId = fid;
                } catch (NumberFormatException e) {
                    Log.w("HubGpxUploadManager",
                        "Bad folder id on file " + file.getName() + ": "
                            + rawFolderId + " \u2014 falling back to default");
                }
            }

            // Skip if the file already has a hubGpxId
            if (file.getHubGpxId() != null) {
                Log.d("HubGpxUploadManager", "File already has hubGpxId \u2014 skipping: " + file.getName());
                uploadPending.remove(fileId);
                savePendingUploadIds(uploadPending);
                continue;
            }

            // HUB refused this version before: drop it from the queue
            if (refusalStore.isRefused("upload", fileId,
                    HubUploadRefusals.versionOf(file))) {
                Log.d("HubGpxUploadManager", "HUB refused this version before \u2014 dropping from queue: " + file.getName());
                uploadPending.remove(fileId);
                savePendingUploadIds(uploadPending);
                continue;
            }

            try {
                final String queuedId = fileId;
                final int uploadFolderId = targetFolderId;
                // GPX serialization runs on the single worker thread, and the network call is
                // posted back to the main thread. If the executor rejects the task, the fallback
                // below serializes and uploads on the calling thread instead.
                executor.execute(() -> {
                    byte[] gpxBytes = serializeGpx(file);
                    mainHandler.post(() -> uploadToFolder(queuedId, file, gpxBytes, uploadFolderId));
                });
            } catch (RejectedExecutionException e) {
                uploadToFolder(fileId, file, serializeGpx(file), targetFolderId);
            }
            // Only one file is dispatched per call. Each outcome of uploadToFolder() calls
            // processUploadQueue() again or schedules a retry, so at most one upload is in flight.
            return;
        }
    }

    /**
     * Processes the replace queue one file at a time.
     * Only handles files with hubGpxId set.
     */
    private void processReplaceQueue() {
        Set<String> replacePending = getPendingReplaceIds();

        if (replacePending.isEmpty()) {
            uploadActive.set(false);
            Log.d("HubGpxUploadManager", "All queues complete");
            return;
        }

        // The HashSet order is arbitrary, so replaces run in no particular order.
        String fileId = replacePending.iterator().next();
        GpxFile file = gpxStore.findById(fileId);

        if (file == null || file.getHubGpxId() == null) {
            Log.w("HubGpxUploadManager", "Replace file not found or missing hubGpxId \u2014 removing: " + fileId);
            replacePending.remove(fileId);
            savePendingReplaceIds(replacePending);
            // Each dropped entry recurses once, until a usable file is found or the queue is
            // empty.
            processReplaceQueue();
            return;
        }

        try {
            executor.execute(() -> {
                byte[] gpxBytes = serializeGpx(file);
                mainHandler.post(() -> replaceOnServer(fileId, file, gpxBytes));
            });
        } catch (RejectedExecutionException e) {
            replaceOnServer(fileId, file, serializeGpx(file));
        }
    }

    /**
     * Replaces the file in-place on the server with gpxBytes already built on the worker.
     */
    private void replaceOnServer(String fileId, GpxFile file, byte[] gpxBytes) {
        // Empty serialization output drops the entry without recording a refusal, so re-enqueueing
        // the file tries again.
        if (gpxBytes == null || gpxBytes.length == 0) {
            Log.w("HubGpxUploadManager", "Generated GPX is empty for replace \u2014 removing: " + file.getName());
            Set<String> replacePending = getPendingReplaceIds();
            replacePending.remove(fileId);
            savePendingReplaceIds(replacePending);
            processReplaceQueue();
            return;
        }

        final String fingerprint = HubUploadRefusals.versionOf(file);
        // Oversized output is refused locally with code 413, exactly as if the HUB had refused it,
        // so the same fingerprint keeps this version out of the queue.
        if (LargeFileCheck.isLarge(gpxBytes.length)) {
            recordRefusal("replace", fileId, file, fingerprint,
                    413, null, gpxBytes.length);
            processReplaceQueue();
            return;
        }

        String fileName = file.getName();
        if (fileName == null || fileName.isEmpty()) {
            fileName = "replaced.gpx";
        }
        if (!fileName.toLowerCase().endsWith(".gpx")) {
            fileName = fileName + ".gpx";
        }

        Log.d("HubGpxUploadManager", "Replacing file on server: " + fileName + " (hubGpxId=" + file.getHubGpxId() + ")");

        final long replaceByteSize = gpxBytes.length;
        hubClient.replaceGpx(gpxBytes, fileName, file.getHubGpxId(), new HubApiService.UploadCallback() {
            @Override
            public void onSuccess(String hubGpxId, long serverModifiedAt) {
                Log.d("HubGpxUploadManager", "Replace success: " + file.getName() + " \u2192 gpxId=" + hubGpxId);
                // Stamp the HUB's modification time on the live file and clear its unsynced-edit flag
                GpxFile live = gpxStore.findById(file.getId());
                // The live copy is written back only when there is a server time to stamp or an
                // unsynced flag to clear, which avoids a needless upsert.
                if (live != null && (serverModifiedAt > 0L || live.isHubEditUnsynced())) {
                    if (serverModifiedAt > 0L) {
                        live.setServerModifiedAt(serverModifiedAt);
                    }
                    live.setHubEditUnsynced(false);
                    gpxStore.upsertFile(live);
                }
                // This uses the ID captured on the queued file, not the one in the response. Both
                // refer to the copy that was replaced in place.
                if (uploadedBytesListener != null && file.getHubGpxId() != null) {
                    uploadedBytesListener.onUploaded(file.getHubGpxId(), gpxBytes, serverModifiedAt);
                }

                // A pending rename is pushed now; the flag is cleared once the HUB accepted it
                if (live != null && live.isHubRenamePending() && live.getHubGpxId() != null) {
                    renameOnHub(hubClient, live.getHubGpxId(), live.getName(), () -> {
                        live.setHubRenamePending(false);
                        gpxStore.upsertFile(live);
                    });
                }
                Set<String> replacePending = getPendingReplaceIds();
                replacePending.remove(file.getId());
                savePendingReplaceIds(replacePending);
                // A successful replace supersedes any earlier refusal for this file
                refusalStore.clear("replace", file.getId());
                if (replacedListener != null) {
                    String identity = file.getId();
                    // Posted to the main thread. The file ID is captured now for the listener.
                    mainHandler.post(() -> replacedListener.onReplaced(identity));
                }
                processReplaceQueue();
            }

            @Override
            public void onHttpError(int responseCode, String errorMessage) {
                // Permanent refusals are recorded against this file version and the queue moves
                // on. Any other HTTP code is treated like a network error and retried after a
                // delay.
                if (HubUploadRefusals.isFinalStatus(responseCode)) {
                    recordRefusal("replace", fileId, file, fingerprint,
                            responseCode, errorMessage, replaceByteSize);
                    processReplaceQueue();
                } else {
                    onError(errorMessage);
                }
            }

            @Override
            public void onError(String error) {
                Log.e("HubGpxUploadManager", "Replace failed for " + file.getName() + ": " + error);
                scheduleRetry();
            }
        });
    }

    /**
     * Uploads gpxBytes already built on the worker to the HUB folder.
     */
    private void uploadToFolder(String fileId, GpxFile file, byte[] gpxBytes, int folderId) {
        if (gpxBytes == null || gpxBytes.length == 0) {
            Log.w("HubGpxUploadManager", "Generated GPX is empty \u2014 removing from queue: " + file.getName());
            Set<String> uploadPending = getPendingUploadIds();
            uploadPending.remove(fileId);
            savePendingUploadIds(uploadPending);
            findImportedFolder();
            return;
        }

        final String fingerprint = HubUploadRefusals.versionOf(file);
        // As with replace, an oversized file is recorded as a 413 refusal without contacting the
        // HUB, and the queue continues.
        if (LargeFileCheck.isLarge(gpxBytes.length)) {
            recordRefusal("upload", fileId, file, fingerprint,
                    413, null, gpxBytes.length);
            findImportedFolder();
            return;
        }

        String fileName = file.getName();
        if (fileName == null || fileName.isEmpty()) {
            fileName = "imported.gpx";
        }
        if (!fileName.toLowerCase().endsWith(".gpx")) {
            fileName = fileName + ".gpx";
        }

        Log.d("HubGpxUploadManager", "Uploading file: " + fileName
            + " (" + gpxBytes.length + " bytes) to folder " + folderId);
        final long byteSize = gpxBytes.length;

        hubClient.uploadGpx(gpxBytes, fileName, folderId, new HubApiService.UploadCallback() {
            @Override
            public void onSuccess(String hubGpxId, long serverModifiedAt) {
                Log.d("HubGpxUploadManager", "Upload success: " + file.getName() + " \u2192 gpxId=" + hubGpxId);
                // The file leaves the upload queue even when no ID comes back. It is then not
                // retried, and no photos, details or flag are pushed for it.
                if (hubGpxId != null) {
                    // Stamp the HUB's modification time, the HUB id and the account on the file
                    if (serverModifiedAt > 0L) {
                        file.setServerModifiedAt(serverModifiedAt);
                    }
                    file.setHubGpxId(hubGpxId);
                    file.setSyncedAccountId(authSession.getUserId());
                    gpxStore.upsertFile(file);
                    if (uploadedBytesListener != null) {
                        uploadedBytesListener.onUploaded(hubGpxId, gpxBytes, serverModifiedAt);
                    }
                    uploadStagedPhotosThenDetails(hubClient, stagedPhotoProvider, file.getId(),
                            hubGpxId, file);
                    if (gpxIdListener != null) {
                        // Posted to the main thread, which is the thread GpxIdListener promises.
                        mainHandler.post(() -> gpxIdListener.onGpxIdAssigned(file, hubGpxId));
                    }

                    // Newly uploaded files are made visible (show_on_map=true) on the HUB
                    hubClient.setFlag(hubGpxId, true, new HubApiService.StringCallback() {
                        @Override
                        public void onSuccess(String message) {
                            Log.d("HubGpxUploadManager", "show_on_map set to true for uploaded file: " + hubGpxId);
                        }

                        @Override
                        public void onError(String error) {
                            Log.w("HubGpxUploadManager", "Failed to set show_on_map for " + hubGpxId + ": " + error);
                        }
                    });
                }

                Set<String> uploadPending = getPendingUploadIds();
                uploadPending.remove(file.getId());
                savePendingUploadIds(uploadPending);
                // A successful upload clears any earlier upload refusal for this file.
                refusalStore.clear("upload", file.getId());
                findImportedFolder();
            }

            @Override
            public void onHttpError(int responseCode, String errorMessage) {
                if (HubUploadRefusals.isFinalStatus(responseCode)) {
                    recordRefusal("upload", fileId, file, fingerprint,
                            responseCode, errorMessage, byteSize);
                    findImportedFolder();
                } else {
                    onError(errorMessage);
                }
            }

            @Override
            public void onError(String error) {
                Log.e("HubGpxUploadManager", "Upload failed for " + file.getName() + ": " + error);
                // If folder-related error, clear cached folder ID to re-lookup/recreate next time
                if (error != null && (error.contains("folder") || error.contains("not found"))) {
                    Log.w("HubGpxUploadManager", "Possible folder issue \u2014 clearing cache and retrying");
                    importedFolderId = null;
                    prefs.edit().remove("imported_folder_id").apply();
                }
                scheduleRetry();
            }
        });
    }

    /** Records the refusal, removes the file from its queue and, on the first refusal
     *  of this version only, tells the user why the HUB rejected it.
     *  No retry is scheduled: the recorded fingerprint keeps this version out of the queues. */
    private void recordRefusal(String kind, String fileId, GpxFile file,
                               String version, int httpCode, String serverMessage,
                               long byteSize) {
        String reason = HubUploadRefusals.reasonFor(httpCode, serverMessage, byteSize);
        Log.w("HubGpxUploadManager", "HUB refused " + kind + " for good (" + httpCode
                + ", " + reason + ", " + byteSize + " bytes): " + file.getName()
                + " \u2014 not retried until it changes"
                + (serverMessage != null ? " [" + serverMessage + "]" : ""));
        // Per recordRefusal's contract, this returns true only for the first refusal of this
        // version, so the user sees the toast once. The listener below fires every time.
        boolean first = refusalStore.record(kind, fileId, version, reason,
                httpCode, byteSize, System.currentTimeMillis());
        if ("replace".equals(kind)) {
            Set<String> pending = getPendingReplaceIds();
            if (pending.remove(fileId)) {
                savePendingReplaceIds(pending);
            }
        } else {
            Set<String> pending = getPendingUploadIds();
            if (pending.remove(fileId)) {
                savePendingUploadIds(pending);
            }
        }
        if (first) showRefusalToast(context, kind, file.getName(), reason);
        if (refusalListener != null) refusalListener.onRefused(fileId);
    }

    /** The user-facing report of a HUB refusal. {@code name} may be null. */
    public static void showRefusalToast(Context context, String kind,
                                 String name, String reason) {
        // 50 is the megabyte figure passed into the "too large" message.
        Integer maxMegabytes = 50;
        boolean tooLarge = "too_large".equals(reason);
        String msg;
        if ("replace".equals(kind)) {
            msg = tooLarge
                    ? context.getString(ResourceIds2.replaceRefusedTooLarge, maxMegabytes)
                    : context.getString(ResourceIds2.replaceRefused);
        } else {
            msg = tooLarge
                    ? context.getString(ResourceIds2.uploadRefusedTooLarge, maxMegabytes)
                    : context.getString(ResourceIds2.uploadRefused);
        }
        // A null name is shown as an empty string.
        DMDApplication.notifyUser(name == null ? "" : name, msg);
    }

    private void scheduleRetry() {
        // The active flag is cleared before the delay so that an enqueue arriving in the meantime
        // can start a pass right away.
        uploadActive.set(false);
        // Retry after 30 seconds
        mainHandler.postDelayed(this::processQueues, 30_000L);
    }

    public Set<String> getPendingUploadIds() {
        Set<String> ids = prefs.getStringSet("pending_upload_ids", null);
        // The set from SharedPreferences must not be modified, so callers always get a mutable
        // copy. A missing key gives an empty set.
        return ids != null ? new HashSet<>(ids) : new HashSet<>();
    }

    /**
     * Removes one file from the upload queue and clears any upload refusal recorded for it.
     */
    public void cancelUpload(String qKey) {
        Set<String> ids = getPendingUploadIds();
        if (ids.remove(qKey)) {
            savePendingUploadIds(ids);
            Log.d("HubGpxUploadManager", "Cancelled upload: id=" + qKey);
        }
        // This refusal is cleared even when the ID was not queued, so a refused file can be
        // enqueued again.
        refusalStore.clear("upload", qKey);
    }

    /**
     * Clears the cached "Imported" folder ID so the next processQueues()
     * looks it up again by listing the HUB root ({@link #findImportedFolder}).
     */
    public void clearImportedFolderCache() {
        // The persisted value is removed too, so a restart does not restore the stale ID.
        this.importedFolderId = null;
        prefs.edit().remove("imported_folder_id").apply();
    }

    private Set<String> getPendingReplaceIds() {
        Set<String> ids = prefs.getStringSet("pending_replace_ids", null);
        return ids != null ? new HashSet<>(ids) : new HashSet<>();
    }

    private void savePendingUploadIds(Set<String> ids) {
        // A fresh copy is stored so later edits to the caller's set never reach the preferences
        // instance.
        prefs.edit().putStringSet("pending_upload_ids", new HashSet<>(ids)).apply();
    }

    private void savePendingReplaceIds(Set<String> ids) {
        prefs.edit().putStringSet("pending_replace_ids", new HashSet<>(ids)).apply();
    }
}
