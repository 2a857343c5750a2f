package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.R;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages uploading locally recorded/imported GPX files to the DMD Hub, and replacing
 * already-uploaded files after a local save.
 *
 * Files without a folder of their own land in the user's "Imported" folder.
 */
public class HubGpxUploadManager {

    private static final String TAG = "HubGpxUploadManager";
    private static final String PREFS_NAME = "dmd_hub_upload_queue";
    private static final String KEY_PENDING_IDS = "pending_upload_ids";
    private static final String KEY_PENDING_REPLACE_IDS = "pending_replace_ids";
    private static final String KEY_IMPORTED_FOLDER_ID = "imported_folder_id";

    private static final long RETRY_DELAY_MS = 30_000; // 30s retry on failure

    /**
     * Listener for upload completion.
     */
    public interface UploadListener {
        /** Called when a file is successfully uploaded */
        void onUploadComplete(GpxFile file, String gpxId);
    }

    private final Context context;
    private final HubApiService apiService;
    private final HubSessionStore sessionManager;
    private final GpxDataStore gpxDataStore;
    private final SharedPreferences prefs;
    private final Handler mainHandler;
    private UploadListener uploadListener;
    private final AtomicBoolean processing = new AtomicBoolean(false);
    private final AtomicBoolean waitingForStore = new AtomicBoolean(false);
    private boolean networkAvailable = true;
    private Integer cachedImportedFolderId;
    /** Ids saved again after their queued replace was picked up for sending. */
    private final Set<String> resavedReplaceIds = ConcurrentHashMap.newKeySet();
    private final ExecutorService serializeExecutor =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "HubGpxSerialize");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });

    /**
     * Gate set by the host when the GPX feature is licensed. Toggled false while GPX is
     * locked to make the upload/replace queue inert. Defaults true.
     */
    private volatile boolean licensed = true;

    /**
     * Optional byte cache. When set, every successful GPX replace also populates it with
     * the bytes that were just sent, so the next open of the file can be served from disk.
     */
    private ByteCacheSink byteCacheSink;
    public interface ByteCacheSink {
        void cache(String gpxId, byte[] bytes, long serverModifiedAt);
    }

    /**
     * Notified when the HUB refuses an upload or replace of a file for good, so the
     * caller can react to it.
     */
    private RefusalListener refusalListener;
    public interface RefusalListener {
        /** The upload of the file with this local id was refused for good. */
        void onUploadRefused(String gpxId);
    }

    /**
     * Record of uploads and replaces the HUB refused for good, so the same bytes are
     * not offered again.
     */
    private final HubUploadRefusals refusals;

    public HubGpxUploadManager(Context context,
                                HubApiService apiService,
                                HubSessionStore sessionManager,
                                GpxDataStore gpxDataStore) {
        this.context = context;
        this.apiService = apiService;
        this.sessionManager = sessionManager;
        this.gpxDataStore = gpxDataStore;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.refusals = HubUploadRefusals.get(context);

        // Restore cachedImportedFolderId from prefs so upload works immediately after process restart
        int saved = prefs.getInt(KEY_IMPORTED_FOLDER_ID, -1);
        if (saved != -1) {
            this.cachedImportedFolderId = saved;
        }
    }

    public void setUploadListener(UploadListener listener) {
        this.uploadListener = listener;
    }

    public void setByteCacheSink(ByteCacheSink sink) { this.byteCacheSink = sink; }

    public void setRefusalListener(RefusalListener listener) { this.refusalListener = listener; }

    // ---- Enqueue & Process ----

    /**
     * Enqueue a locally recorded/imported file for upload to the Hub.
     */
    public void enqueueUpload(GpxFile file) {
        if (file == null || file.getId() == null) return;

        // Don't upload navigation or currently-recording files.
        if (file.isNavigation() || file.isRecording()) {
            Log.d(TAG, "Skipping enqueue — navigation/recording file: " + file.getName());
            return;
        }

        // Don't upload files that are already on the Hub
        if (file.getHubGpxId() != null) {
            Log.d(TAG, "Skipping enqueue — file already has hubGpxId: " + file.getName());
            return;
        }

        // A refused version is not re-queued: the HUB would refuse it again.
        if (refusals.isRefused("upload", file.getId(),
                HubUploadRefusals.versionOf(file))) {
            Log.d(TAG, "Skipping enqueue — the HUB refused this version: " + file.getName());
            return;
        }

        Set<String> pendingIds = getPendingIds();
        if (pendingIds.contains(file.getId())) {
            Log.d(TAG, "File already in upload queue: " + file.getName());
            return;
        }

        pendingIds.add(file.getId());
        // The set is saved before processing starts, so the entry survives a process restart even
        // if the upload never begins.
        savePendingIds(pendingIds);
        Log.d(TAG, "Enqueued file for upload: " + file.getName()
                + " (queue size: " + pendingIds.size() + ")");
        processQueue();
    }

    /**
     * Enqueue an already-uploaded file for a "Save" replace on the server.
     * The file must have a hubGpxId (already uploaded).
     */
    public void enqueueReplace(GpxFile file) {
        if (file == null || file.getId() == null || file.getHubGpxId() == null) return;

        // A fresh save is a new body, so a refusal recorded against the previous bytes
        // no longer describes what is being sent.
        refusals.clear("replace", file.getId());

        Set<String> replaceIds = getReplaceIds();
        // A repeat save clears the refusal above and marks the id saved again; the id stays queued once.
        if (replaceIds.contains(file.getId())) {
            resavedReplaceIds.add(file.getId());
            Log.d(TAG, "File already in replace queue: " + file.getName());
            return;
        }

        replaceIds.add(file.getId());
        saveReplaceIds(replaceIds);
        Log.d(TAG, "Enqueued file for replace: " + file.getName() + " (hubGpxId=" + file.getHubGpxId() + ")");
        processQueue();
    }

    /** True while this file is parked in the replace queue, or while a replace of it
     *  stands refused by the HUB. */
    public boolean hasPendingReplace(String fileId) {
        // A refused replace still counts as pending, so the file reads as not yet synced.
        return fileId != null
                && (getReplaceIds().contains(fileId)
                || refusals.find("replace", fileId) != null);
    }

    /**
     * Gate the upload/replace queues by license state. While unlicensed,
     * {@link #processQueue()} is a no-op; queued items are kept and drain on the next
     * processQueue after re-licensing.
     */
    public void setLicensed(boolean licensed) {
        this.licensed = licensed;
    }

    /**
     * Process the pending upload queue. Safe to call multiple times — only one
     * processing loop runs at a time. Also handles the replace queue.
     */
    public void processQueue() {
        if (!licensed) {
            // GPX is locked — park the queue, do nothing. It drains on the next
            // processQueue after re-licensing.
            return;
        }
        if (!sessionManager.hasValidToken()) {
            Log.d(TAG, "Not logged in — upload queue deferred");
            return;
        }

        // setNetworkAvailable never starts a drain, so the caller must call processQueue when the
        // network returns.
        if (!networkAvailable) {
            Log.d(TAG, "No network — upload queue deferred");
            return;
        }

        Set<String> pendingIds = getPendingIds();
        Set<String> replaceIds = getReplaceIds();
        if (pendingIds.isEmpty() && replaceIds.isEmpty()) {
            Log.d(TAG, "Upload and replace queues are empty");
            return;
        }
        // The queue walk looks files up in the data store, so wait until it is loaded
        // and re-run then. waitingForStore keeps only one such wait registered.
        if (gpxDataStore != null && !gpxDataStore.isCacheLoaded()) {
            // compareAndSet lets only the first caller during loading register a callback. Later
            // calls just return, and the single callback re-runs the whole gate chain once the
            // store is loaded.
            if (waitingForStore.compareAndSet(false, true)) {
                Log.d(TAG, "GPX store still loading — uploads wait for it");
                gpxDataStore.runWhenLoaded(() -> {
                    waitingForStore.set(false);
                    processQueue();
                });
            }
            return;
        }
        if (!processing.compareAndSet(false, true)) {
            Log.d(TAG, "Already processing upload queue");
            return;
        }

        Log.d(TAG, "Processing queues (uploads=" + pendingIds.size()
                + ", replaces=" + replaceIds.size() + ")");

        // Upload queue first
        if (!pendingIds.isEmpty()) {
            resolveImportedFolder();
        } else {
            processNextReplace();
        }
    }

    /**
     * Set whether the network is available. Does not start processing by itself.
     */
    public void setNetworkAvailable(boolean available) {
        this.networkAvailable = available;
    }

    /**
     * Clear the cached "Imported" folder ID. Call this when the user logs out or account changes.
     */
    public void clearCachedFolderId() {
        this.cachedImportedFolderId = null;
        prefs.edit().remove(KEY_IMPORTED_FOLDER_ID).apply();
    }

    /**
     * Check if there are pending uploads.
     */
    public boolean hasPendingUploads() {
        return !getPendingIds().isEmpty();
    }

    // ---- Internal ----

    private void resolveImportedFolder() {
        // The cached id is used without asking the server. A stale one is forgotten by the
        // folder-error check in finishUpload.
        if (cachedImportedFolderId != null) {
            Log.d(TAG, "Using cached Imported folder ID: " + cachedImportedFolderId);
            uploadNextFile(cachedImportedFolderId);
            return;
        }

        // Fetch all folders and find/create "Imported" at root level
        apiService.listMyGpx(null, null, new HubApiService.GpxListCallback() {
            @Override
            public void onSuccess(List<HubGpxFolder> folders, List<HubGpxFile> files,
                                   List<HubGpxBreadcrumb> breadcrumbs, Integer totalCount) {
                for (HubGpxFolder folder : folders) {
                    // Only the first root folder named exactly "Imported", case-sensitive, is
                    // matched.
                    if ("Imported".equals(folder.getName())) {
                        cachedImportedFolderId = folder.getId();
                        prefs.edit().putInt(KEY_IMPORTED_FOLDER_ID, folder.getId()).apply();
                        Log.d(TAG, "Found existing Imported folder: ID=" + folder.getId());
                        uploadNextFile(folder.getId());
                        return;
                    }
                }
                // Folder not found at root — create it
                Log.d(TAG, "Imported folder not found — creating...");
                createImportedFolder();
            }

            @Override
            public void onError(String message) {
                Log.e(TAG, "Failed to list root folder: " + message);
                retryLater();
            }
        });
    }

    private void createImportedFolder() {
        apiService.createFolderWithId("Imported", null, new HubApiService.CreateFolderCallback() {
            @Override
            public void onSuccess(int folderId, String parent) {
                // The folder exists but has no known id, so it is found by listing again instead
                // of being created twice.
                if (folderId == -1) {
                    // Server created but didn't return ID — re-list to find it
                    Log.w(TAG, "Created folder but no ID returned — re-listing...");
                    cachedImportedFolderId = null;
                    resolveImportedFolder();
                    return;
                }
                cachedImportedFolderId = folderId;
                prefs.edit().putInt(KEY_IMPORTED_FOLDER_ID, folderId).apply();
                Log.d(TAG, "Created Imported folder: ID=" + folderId);
                uploadNextFile(folderId);
            }

            @Override
            public void onError(String message) {
                Log.e(TAG, "Failed to create Imported folder: " + message);
                retryLater();
            }
        });
    }

    private void uploadNextFile(int importedFolderId) {
        // Files in a pending (not yet uploaded) local folder reference that folder only by
        // its negative local id — they cannot upload until the folder itself has a hub id.
        // Each pending file goes to its own stored folder; files without one go to
        // importedFolderId.
        Set<String> deferred = new HashSet<>();
        // The pending set is re-read from prefs on every pass, because refusals, cancels and new
        // enqueues change it between passes. The deferred set lives only for this call, so parked
        // files are looked at again on the next processQueue.
        while (true) {
            Set<String> pendingIds = getPendingIds();
            if (pendingIds.isEmpty()) {
                Log.d(TAG, "Upload queue complete — checking replace queue");
                processNextReplace();
                return;
            }

            String nextId = null;
            // HashSet iteration order decides which file goes next; uploads do not follow enqueue
            // order.
            for (String id : pendingIds) {
                if (!deferred.contains(id)) { nextId = id; break; }
            }
            if (nextId == null) {
                // Every remaining pending file is parked under a local (negative) folder —
                // waiting on folder upload to finish and rewrite those references.
                Log.d(TAG, "All remaining pending files deferred to pending local folders — waiting for folder upload");
                // Move on to the replace queue, which also ends this processing round.
                processNextReplace();
                return;
            }

            GpxFile file = gpxDataStore.getFileById(nextId);
            if (file == null) {
                // A file deleted locally is dropped from the queue without any server call.
                Log.w(TAG, "Pending file not found in data store — removing from queue: " + nextId);
                pendingIds.remove(nextId);
                savePendingIds(pendingIds);
                continue;
            }
            int targetFolderId = importedFolderId;
            String fileFolderId = file.getFolderId();
            if (fileFolderId != null && !fileFolderId.isEmpty()) {
                try {
                    // A negative id is a local folder not yet on the HUB and parks the file. Zero
                    // or positive becomes the target. A non-numeric id keeps importedFolderId.
                    int parsed = Integer.parseInt(fileFolderId);
                    if (parsed < 0) {
                        Log.d(TAG, "File " + file.getName() + " is in pending local folder "
                                + parsed + " — deferring upload until folder uploads");
                        deferred.add(nextId);
                        continue;
                    }
                    targetFolderId = parsed;
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Bad folder id on file " + file.getName() + ": " + fileFolderId + " — falling back to default");
                }
            }
            // This is checked again here because a file can gain a hubGpxId between enqueue and
            // drain.
            if (file.getHubGpxId() != null) {
                Log.d(TAG, "File already has hubGpxId — skipping: " + file.getName());
                pendingIds.remove(nextId);
                savePendingIds(pendingIds);
                continue;
            }
            if (refusals.isRefused("upload", nextId,
                    HubUploadRefusals.versionOf(file))) {
                Log.d(TAG, "HUB refused this version before — dropping from queue: " + file.getName());
                pendingIds.remove(nextId);
                savePendingIds(pendingIds);
                continue;
            }

            final int fileFolderTarget = targetFolderId;
            final String fileIdLocal = nextId;
            try {
                // Serialization runs on the background thread. finishUpload is posted back to the
                // main looper, so queue edits and API calls always start from the main thread.
                serializeExecutor.execute(() -> {
                    byte[] gpxBytes = safeToGpxBytes(file);
                    mainHandler.post(() -> finishUpload(fileIdLocal, file, gpxBytes, fileFolderTarget));
                });
            } catch (RejectedExecutionException e) {
                byte[] gpxBytes = safeToGpxBytes(file);
                finishUpload(fileIdLocal, file, gpxBytes, fileFolderTarget);
            }
            // Only one file is in flight at a time; the next pass is started from the upload
            // callback.
            return;
        }
    }

    private void finishUpload(String fileId, GpxFile file, byte[] gpxBytes, int folderId) {
        // A null result from safeToGpxBytes lands here too. A file that cannot be serialized is
        // dropped, not retried.
        if (gpxBytes == null || gpxBytes.length == 0) {
            Log.w(TAG, "Generated GPX is empty — removing from queue: " + file.getName());
            Set<String> pendingIds = getPendingIds();
            pendingIds.remove(fileId);
            savePendingIds(pendingIds);
            resolveImportedFolder();
            return;
        }

        // Cannot be fixed by waiting or retrying: refuse it now, so it is not the next
        // thing offered to the server.
        final String version = HubUploadRefusals.versionOf(file);
        // The local size check is recorded as a 413, the same as a server refusal. The same
        // version is then kept out of the queue by enqueueUpload and the loop.
        if (HubLimits.isGpxTooLarge(gpxBytes.length)) {
            refuse("upload", fileId, file, version,
                    413, null, gpxBytes.length);
            resolveImportedFolder();
            return;
        }

        String fileName = file.getName();
        if (fileName == null || fileName.isEmpty()) fileName = "imported.gpx";
        // For example, "Ride" becomes "Ride.gpx", and "Track.GPX" is kept as is.
        if (!fileName.toLowerCase().endsWith(".gpx")) fileName = fileName + ".gpx";

        Log.d(TAG, "Uploading file: " + fileName + " (" + gpxBytes.length + " bytes) to folder " + folderId);

        final String finalFileName = fileName;
        final long uploadedBytes = gpxBytes.length;

        apiService.uploadGpxFile(gpxBytes, finalFileName, folderId, new HubApiService.UploadCallback() {
            @Override
            public void onSuccess(String gpxId, long serverModifiedAt) {
                Log.d(TAG, "Upload success: " + file.getName() + " → gpxId=" + gpxId);
                // A success without a gpxId still takes the file off the queue, but leaves it
                // without a hubGpxId.
                if (gpxId != null) {
                    // Keep the server's modification time when the response carries one.
                    if (serverModifiedAt > 0) {
                        file.setServerModifiedAt(serverModifiedAt);
                    }
                    file.setHubGpxId(gpxId);
                    file.setSyncedAccountId(sessionManager.getUserId());
                    gpxDataStore.updateFile(file);

                    // Follow the file with any locally staged photos; the details are
                    // pushed once the primary photo is done.
                    uploadPhotosThenPushDetails(apiService, photoResolver, file.getId(), gpxId, file);

                    if (uploadListener != null) {
                        final GpxFile uploadedFile = file;
                        final String uploadedId = gpxId;
                        mainHandler.post(() -> uploadListener.onUploadComplete(uploadedFile, uploadedId));
                    }

                    // Set show_on_map = true for newly uploaded files
                    apiService.toggleShowOnMap(gpxId, true, new HubApiService.SimpleCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d(TAG, "show_on_map set to true for uploaded file: " + gpxId);
                        }
                        @Override
                        public void onError(String error) {
                            Log.w(TAG, "Failed to set show_on_map for " + gpxId + ": " + error);
                        }
                    });
                }

                // Remove from queue and continue
                Set<String> pendingIds = getPendingIds();
                pendingIds.remove(file.getId());
                savePendingIds(pendingIds);
                refusals.clear("upload", file.getId());

                resolveImportedFolder();
            }

            @Override
            public void onHttpError(int status, String message) {
                // Final statuses record a refusal and move on. Any other status falls through to
                // onError and a delayed retry of the whole queue, with the file still queued.
                if (HubUploadRefusals.isFinalStatus(status)) {
                    refuse("upload", fileId, file, version,
                            status, message, uploadedBytes);
                    resolveImportedFolder();
                    return;
                }
                onError(message);
            }

            @Override
            public void onError(String message) {
                Log.e(TAG, "Upload failed for " + file.getName() + ": " + message);
                // If folder ID is wrong, clear cache and retry
                if (message != null && (message.contains("folder") || message.contains("not found"))) {
                    Log.w(TAG, "Possible folder issue — clearing cache and retrying");
                    cachedImportedFolderId = null;
                    prefs.edit().remove(KEY_IMPORTED_FOLDER_ID).apply();
                }
                // The failed file stays at its place in the queue and is offered again after
                // RETRY_DELAY_MS.
                retryLater();
            }
        });
    }

    /**
     * Remember that the HUB refused these bytes for good, take the file out of its
     * queue, and say so on screen the first time.
     */
    private void refuse(String kind, String fileId, GpxFile file, String version,
                        int status, String message, long bytes) {
        String reason = HubUploadRefusals.reasonFor(status, message, bytes);
        Log.w(TAG, "HUB refused " + kind + " for good (" + status + ", " + reason + ", "
                + bytes + " bytes): " + file.getName() + " — not retried until it changes"
                + (message != null ? " [" + message + "]" : ""));

        // record returns true only the first time this version is refused, which keeps repeated
        // refusals from toasting again.
        boolean firstTime = refusals.record(kind, fileId, version, reason, status, bytes,
                System.currentTimeMillis());

        // Off the queue, or every drain would re-offer those exact bytes.
        if ("replace".equals(kind)) {
            Set<String> replaceIds = getReplaceIds();
            if (replaceIds.remove(fileId)) saveReplaceIds(replaceIds);
        } else {
            Set<String> pendingIds = getPendingIds();
            if (pendingIds.remove(fileId)) savePendingIds(pendingIds);
        }

        // Only toast the first time this refusal is recorded.
        if (firstTime) notifyRefused(context, kind, file.getName(), reason);

        // The listener hears every refusal, unlike the toast.
        if (refusalListener != null) {
            refusalListener.onUploadRefused(fileId);
        }
    }

    /**
     * Visible feedback for a refused Hub upload/replace.
     */
    public static void notifyRefused(Context context, String kind, String fileName, String reason) {
        // Only the reason "too_large" picks the size notice, which is given limitMb as its format
        // argument.
        boolean tooLarge = "too_large".equals(reason);
        boolean replace = "replace".equals(kind);
        Integer limitMb = 50;
        String message = replace
                ? tooLarge
                ? context.getString(R.string.hub_gpx_replace_too_large_notice, limitMb)
                : context.getString(R.string.hub_gpx_replace_refused_notice)
                : tooLarge
                ? context.getString(R.string.hub_gpx_upload_too_large_notice, limitMb)
                : context.getString(R.string.hub_gpx_upload_refused_notice);
        // A null file name is shown as an empty title.
        DMDApplication.popToast(fileName != null ? fileName : "", message);
    }

    /** Where a local photo for an uploaded GPX file can be found, so the upload path can
     *  follow the GPX file with it. */
    public interface LocalPhotoResolver {
        /** @param primary true for the cover photo, false for the secondary. A local file,
         *  or null when the user has no photo in that slot. */
        File resolveStagedPhoto(String gpxId, boolean primary);
    }

    private LocalPhotoResolver photoResolver;

    public void setLocalPhotoResolver(LocalPhotoResolver resolver) {
        this.photoResolver = resolver;
    }

    /**
     * Uploads the staged photos of a file, without anything waiting on the primary one.
     */
    public static void uploadPendingGpxPhotos(HubApiService api, LocalPhotoResolver photoResolver,
                                               String gpxId, String serverGpxId) {
        uploadPendingGpxPhotos(api, photoResolver, gpxId, serverGpxId, null);
    }

    /**
     * Uploads the staged primary and secondary photos of a local file to its server copy.
     * {@code afterPrimary} runs once the primary photo upload has finished (successfully
     * or not), or right away when there is no primary photo to upload.
     */
    public static void uploadPendingGpxPhotos(HubApiService api, LocalPhotoResolver photoResolver,
                                               String gpxId, String serverGpxId, Runnable afterPrimary) {
        if (api == null || photoResolver == null || gpxId == null || serverGpxId == null) {
            // Nothing to upload: whoever waits on afterPrimary must not wait forever.
            if (afterPrimary != null) afterPrimary.run();
            return;
        }
        // The flag is set once a primary upload is started; from then on the callback owns
        // afterPrimary. In every path afterPrimary runs exactly once.
        boolean firedPrimary = false;
        // primary first, then secondary
        for (boolean primary : new boolean[]{true, false}) {
            File f = photoResolver.resolveStagedPhoto(gpxId, primary);
            // A missing or zero-length staged photo counts as no photo in that slot.
            if (f == null || !f.exists() || f.length() <= 0) continue;
            byte[] bytes;
            try {
                bytes = readAllBytes(f);
            } catch (Exception e) {
                Log.w(TAG, "Could not read staged GPX photo " + f.getAbsolutePath() + ": " + e.getMessage());
                continue;
            }
            final boolean isPrimary = primary;
            if (isPrimary) firedPrimary = true;
            // Every staged photo is sent as "image/jpeg", whatever the file holds.
            api.uploadGpxImage(serverGpxId, bytes, f.getName(), "image/jpeg", primary, new HubApiService.ImageUploadCallback() {
                @Override
                public void onSuccess(String imageId) {
                    Log.d(TAG, "Uploaded staged GPX photo " + (isPrimary ? "primary" : "secondary")
                            + " for " + serverGpxId + " → " + imageId);
                    // The staged file is no longer needed once it is on the HUB.
                    f.delete();
                    if (isPrimary && afterPrimary != null) afterPrimary.run();
                }
                @Override
                public void onError(String message) {
                    Log.w(TAG, "Staged GPX photo upload failed for " + serverGpxId + ": " + message);
                    if (isPrimary && afterPrimary != null) afterPrimary.run();
                }
            });
        }
        // With no primary photo started, the details push runs right away, without waiting for the
        // secondary upload.
        if (!firedPrimary && afterPrimary != null) afterPrimary.run();
    }

    /**
     * {@link #uploadPendingGpxPhotos(HubApiService, LocalPhotoResolver, String, String, Runnable)}
     * with the detail push chained after the primary photo's upload.
     */
    public static void uploadPhotosThenPushDetails(HubApiService api, LocalPhotoResolver resolver,
                                                    String gpxId, String serverGpxId, GpxFile details) {
        uploadPendingGpxPhotos(api, resolver, gpxId, serverGpxId,
                () -> pushLocalDetails(api, serverGpxId, details));
    }

    public static void pushLocalDetails(HubApiService api, String gpxId, GpxFile file) {
        if (api == null || gpxId == null || file == null) return;
        JSONObject fields = localDetailsFields(file);
        // A null here means there is nothing to send, or JSON building failed; no request is made.
        if (fields == null) return;
        api.updateGpxDetails(gpxId, fields, new HubApiService.SimpleCallback() {
            @Override public void onSuccess(String r) {
                Log.d(TAG, "Pushed local details for " + gpxId + (r != null && !r.isEmpty() ? " — " + r : ""));
            }
            @Override public void onError(String message) {
                Log.w(TAG, "Failed to push local details for " + gpxId + ": " + message);
            }
        });
    }

    /** Build the detail-sync JSON from the user-facing GPX fields. Only meta is sent —
     *  the already-uploaded geometry is untouched. Returns null on JSON error, and when
     *  no meta field has a value; the title is only added alongside other meta. */
    static JSONObject localDetailsFields(GpxFile file) {
        JSONObject d = new JSONObject();
        boolean anyMeta = false;
        try {
            if (file.getDescription() != null) { d.put("description", file.getDescription()); anyMeta = true; }
            if (file.getWarnings() != null) { d.put("warnings", file.getWarnings()); anyMeta = true; }
            if (file.getTags() != null) { d.put("tags", file.getTags()); anyMeta = true; }
            // Only true is ever sent; a false is left out of the request.
            if (file.isPublic()) { d.put("is_public", true); anyMeta = true; }
            boolean hasDiff = file.getDifficulty() != null && !file.getDifficulty().isEmpty();
            // A negative percentage means unset, and zero is a real value.
            boolean hasOffRoad = file.getOffRoadPercentage() >= 0;
            if (file.getLabelsVersion() >= 2) {
                // Newer labels: ratings go out together, and only when there is a rating.
                if (hasDiff || hasOffRoad) {
                    // The difficulty may be null or empty here; -1 passes "no off-road value".
                    HubGpxFile.putRatings(d, file.getDifficulty(),
                            hasOffRoad ? file.getOffRoadPercentage() : -1);
                    anyMeta = true;
                }
            } else {
                // Older labels send any non-null difficulty, including an empty string.
                if (file.getDifficulty() != null) { d.put("difficulty", file.getDifficulty()); anyMeta = true; }
                if (hasOffRoad) { d.put("off_road_percentage", file.getOffRoadPercentage()); anyMeta = true; }
            }
            if (file.getContinent() != null) { d.put("continent", file.getContinent()); anyMeta = true; }
            if (file.getCountry() != null) { d.put("country", file.getCountry()); anyMeta = true; }
            if (file.getRegion() != null && !file.getRegion().isEmpty()) { d.put("region", file.getRegion()); anyMeta = true; }
            if (file.getYoutube() != null) { d.put("youtube", file.getYoutube()); anyMeta = true; }
            if (!file.getVehicles().isEmpty()) { d.put("vehicles", new JSONArray(file.getVehicles())); anyMeta = true; }
            if (file.getVehicleRidden() != null) { d.put("vehicle_ridden", file.getVehicleRidden()); anyMeta = true; }
            if (file.getVehicleMax() != null) { d.put("vehicle_max", file.getVehicleMax()); anyMeta = true; }
            if (!file.getBestTime().isEmpty()) {
                d.put("best_time", new JSONArray(file.getBestTime())); anyMeta = true;
            }
            // Title: included only together with other meta fields.
            boolean includeTitle = anyMeta && file.getName() != null && !file.getName().isEmpty();
            if (includeTitle) { d.put("title", file.getName()); anyMeta = true; }
        } catch (JSONException e) {
            return null;
        }
        return anyMeta ? d : null;
    }

    /** Pushes just the renamed title, with a hook fired once the server confirms it.
     *  Used to retire the {@code hubRenamePending} flag. */
    private static void pushRenamedTitle(HubApiService api, String gpxId, String name, final Runnable onConfirmed) {
        if (api == null || gpxId == null || name == null) return;
        String trimmed = name.trim();
        // For example, " Ride.GPX " becomes "Ride". Locale.US keeps the suffix check independent
        // of the device language.
        if (trimmed.toLowerCase(Locale.US).endsWith(".gpx")) {
            trimmed = trimmed.substring(0, trimmed.length() - 4).trim();
        }
        // A name that is blank or only ".gpx" sends nothing, so onConfirmed never runs and the
        // pending flag stays set.
        if (trimmed.isEmpty()) return;
        JSONObject d = new JSONObject();
        try { d.put("title", trimmed); } catch (JSONException e) { return; }
        final String sentName = trimmed;
        api.updateGpxDetails(gpxId, d, new HubApiService.SimpleCallback() {
            @Override public void onSuccess(String r) {
                Log.d(TAG, "Renamed on the HUB: " + gpxId + " -> " + sentName);
                if (onConfirmed != null) onConfirmed.run();
            }
            @Override public void onError(String message) {
                Log.w(TAG, "Rename push failed for " + gpxId + ": " + message);
            }
        });
    }

    private void processNextReplace() {
        Set<String> replaceIds = getReplaceIds();
        if (replaceIds.isEmpty()) {
            processing.set(false);
            Log.d(TAG, "All queues complete");
            return;
        }

        // The first item in HashSet order goes next, with no ordering guarantee.
        String nextId = replaceIds.iterator().next();
        GpxFile file = gpxDataStore.getFileById(nextId);
        // A missing file or one without a hubGpxId cannot be replaced. It is dropped, and the next
        // entry is tried at once, once per dropped entry.
        if (file == null || file.getHubGpxId() == null) {
            Log.w(TAG, "Replace file not found or missing hubGpxId — removing: " + nextId);
            replaceIds.remove(nextId);
            saveReplaceIds(replaceIds);
            processNextReplace();
            return;
        }

        resavedReplaceIds.remove(nextId);
        try {
            serializeExecutor.execute(() -> {
                byte[] gpxBytes = safeToGpxBytes(file);
                mainHandler.post(() -> finishReplace(nextId, file, gpxBytes));
            });
        } catch (RejectedExecutionException e) {
            // The executor is shut down, so the file is serialized inline on the calling thread.
            finishReplace(nextId, file, safeToGpxBytes(file));
        }
    }

    private void finishReplace(String fileId, GpxFile file, byte[] gpxBytes) {
        if (gpxBytes == null || gpxBytes.length == 0) {
            Log.w(TAG, "Generated GPX is empty for replace — removing: " + file.getName());
            Set<String> replaceIds = getReplaceIds();
            replaceIds.remove(fileId);
            saveReplaceIds(replaceIds);
            processNextReplace();
            return;
        }

        final String version = HubUploadRefusals.versionOf(file);
        if (HubLimits.isGpxTooLarge(gpxBytes.length)) {
            refuse("replace", fileId, file, version,
                    413, null, gpxBytes.length);
            processNextReplace();
            return;
        }

        String fileName = file.getName();
        if (fileName == null || fileName.isEmpty()) fileName = "replaced.gpx";
        if (!fileName.toLowerCase().endsWith(".gpx")) fileName = fileName + ".gpx";

        Log.d(TAG, "Replacing file on server: " + fileName + " (hubGpxId=" + file.getHubGpxId() + ")");

        final String finalFileName = fileName;
        final long uploadedBytes = gpxBytes.length;

        apiService.replaceGpxFile(gpxBytes, finalFileName, file.getHubGpxId(), new HubApiService.UploadCallback() {
            @Override
            public void onSuccess(String gpxId, long serverModifiedAt) {
                Log.d(TAG, "Replace success: " + file.getName() + " → gpxId=" + gpxId);
                // The HUB saved these bytes: clear the local unsynced flag, and only
                // re-stamp serverModifiedAt when the server actually returned one.
                boolean savedAgain = resavedReplaceIds.remove(file.getId());
                GpxFile fresh = gpxDataStore.getFileById(file.getId());
                // The file is written back only when there is something to change: a new server
                // time or an unsynced flag to clear.
                if (fresh != null && (serverModifiedAt > 0 || (!savedAgain && fresh.isHubEditUnsynced()))) {
                    if (serverModifiedAt > 0) {
                        fresh.setServerModifiedAt(serverModifiedAt);
                    }
                    if (!savedAgain) fresh.setHubEditUnsynced(false);
                    gpxDataStore.updateFile(fresh);
                }
                // The bytes just sent are what the server now holds; cache them only
                // once the server has acknowledged them.
                if (byteCacheSink != null && file.getHubGpxId() != null) {
                    byteCacheSink.cache(file.getHubGpxId(), gpxBytes, serverModifiedAt);
                }
                // Push a pending rename as well; the flag is cleared only once the
                // server has confirmed the title.
                if (fresh != null && fresh.isHubRenamePending() && fresh.getHubGpxId() != null) {
                    // This runs later, from the title callback. It updates the same fresh object,
                    // so the other fields are whatever that object held at that moment.
                    pushRenamedTitle(apiService, fresh.getHubGpxId(), fresh.getName(), () -> {
                        fresh.setHubRenamePending(false);
                        gpxDataStore.updateFile(fresh);
                    });
                }

                // Remove from queue and continue
                Set<String> replaceIds = getReplaceIds();
                if (!savedAgain) replaceIds.remove(file.getId());
                saveReplaceIds(replaceIds);
                refusals.clear("replace", file.getId());

                processNextReplace();
            }

            @Override
            public void onHttpError(int status, String message) {
                // Final statuses drop the file from the replace queue. Others keep it queued and
                // retry the whole queue after the delay.
                if (HubUploadRefusals.isFinalStatus(status)) {
                    refuse("replace", fileId, file, version,
                            status, message, uploadedBytes);
                    processNextReplace();
                    return;
                }
                onError(message);
            }

            @Override
            public void onError(String message) {
                Log.e(TAG, "Replace failed for " + file.getName() + ": " + message);
                retryLater();
            }
        });
    }

    private void retryLater() {
        // The lock is released before the delay, so a processQueue in between can start a new
        // round. The delayed call goes through every gate again.
        processing.set(false);
        mainHandler.postDelayed(this::processQueue, RETRY_DELAY_MS);
    }

    /**
     * Serialize to GPX bytes, but never let one bad file kill the serializer thread
     * via an uncaught exception.
     */
    private static byte[] safeToGpxBytes(GpxFile file) {
        try {
            return GpxWriter.toGpxBytes(file);
        } catch (Throwable t) {
            Log.e(TAG, "GPX serialize failed: " + (file != null ? file.getName() : "null"), t);
            return null;
        }
    }

    /**
     * Cancel upload for a specific file.
     */
    public void cancelUpload(String fileId) {
        Set<String> pendingIds = getPendingIds();
        if (pendingIds.remove(fileId)) {
            savePendingIds(pendingIds);
            Log.d(TAG, "Cancelled upload: id=" + fileId);
        }
        // An explicit cancel also ends a standing refusal.
        refusals.clear("upload", fileId);
    }

    public Set<String> getPendingIds() {
        Set<String> stored = prefs.getStringSet(KEY_PENDING_IDS, null);
        if (stored != null) {
            // Android's getStringSet result must not be modified, so callers always get a copy
            // they can edit and then save.
            return new HashSet<>(stored);
        }
        return new HashSet<>();
    }

    private void savePendingIds(Set<String> ids) {
        // A fresh copy is stored so later edits to the caller's set do not reach prefs.
        prefs.edit().putStringSet(KEY_PENDING_IDS, new HashSet<>(ids)).apply();
    }

    private Set<String> getReplaceIds() {
        Set<String> stored = prefs.getStringSet(KEY_PENDING_REPLACE_IDS, null);
        if (stored != null) {
            return new HashSet<>(stored);
        }
        return new HashSet<>();
    }

    private void saveReplaceIds(Set<String> ids) {
        prefs.edit().putStringSet(KEY_PENDING_REPLACE_IDS, new HashSet<>(ids)).apply();
    }

    /** Reads a whole file of up to 20 MiB; larger or empty files give an empty array. */
    private static byte[] readAllBytes(File file) throws IOException {
        long length = file.length();
        // The cap is 20 * 1024 * 1024 = 20,971,520 bytes. Beyond it, or at zero, an empty array is
        // returned without opening the file.
        if (length <= 0 || length > 20 * 1024 * 1024) {
            return new byte[0];
        }
        try (FileInputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream((int) length)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of file; it cannot return 0 here, since the buffer is never
            // empty.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
