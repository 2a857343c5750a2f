package com.renvaren.dmdplayground.recording;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubFolder;
import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.hub.HubUploadManager;
import com.renvaren.dmdplayground.hub.LargeFileCheck;
import com.renvaren.dmdplayground.hub.HubUploadRefusals;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxWriter;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.utils.BackgroundPrefsWriter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload queue for GPX recordings.
 *
 * Recordings saved to local GPX storage are enqueued here.
 * This uploader processes the queue: generates GPX XML, uploads to HUB,
 * links the HUB ID to the local GpxFile, and auto-organizes into subfolders
 * according to the user's OrganizeMode setting.
 *
 * Queue semantics:
 * - Persisted in SharedPreferences (survives app restart)
 * - Processes one at a time
 * - Requires HUB login — deferred (logged) if not logged in
 * - Retries failed uploads after a delay
 * - Removes entry immediately on success
 * - Organize mode is read fresh per-upload from SharedPreferences (picks up settings changes)
 */
public class RecordingUploader {

    /**
     * Package-visible so the callback classes in this package log under the same tag.
     */
    static final String TAG = "HubGpxRecUpload";

    private static final String KEY_FOLDER_ID = "my_recordings_folder_id";
    private static final String KEY_SUBFOLDER_CACHE_JSON = "recording_subfolder_cache";

    private final Context context;
    final HubApiService hubApi;
    final HubSessionStore authManager;
    private final SharedPreferences prefs;
    final GpxDataStore gpxStore;
    final Handler mainHandler;
    final HubUploadRefusals refusalStore;

    /**
     * Guard so we don't re-enter processQueue while already processing.
     */
    private final AtomicBoolean processing = new AtomicBoolean(false);

    /**
     * Guard so only one "wait for the store, then process" callback is pending.
     */
    private final AtomicBoolean storeLoadWaiting = new AtomicBoolean(false);

    /**
     * Recordings deferred during the current pass because their folder is still local-only.
     */
    private final Set<String> deferredIds = Collections.synchronizedSet(new HashSet<>());

    /**
     * Folder the current pass routed to, before any per-recording HUB folder override.
     */
    volatile int routedFolderId;

    /**
     * Cached pending queue. Guarded by {@link #lock}.
     */
    private final Object lock = new Object();
    private Set<String> pendingIds;

    /**
     * Cached folder IDs. Guarded by {@link #lock}.
     */
    private Integer folderId;
    private String subfolderCacheJson;   // cached JSONObject string

    /**
     * Callback for status updates (queue complete).
     */
    StatusListener statusListener;

    /**
     * Whether the user is online. When false, the upload cycle is deferred entirely
     * rather than starting doomed HUB work — see setOnline / processQueue.
     */
    private boolean online = true;

    /**
     * Kill switch. When false, processQueue does nothing – the queue keeps
     * its entries untouched but nothing uploads or lists the HUB.
     */
    private volatile boolean enabled = true;

    /**
     * Notified when the HUB refuses a recording for good.
     */
    private HubUploadManager.RefusalListener refusalListener;

    /**
     * Provider handed to HubUploadManager after a successful upload.
     */
    HubUploadManager.StagedPhotoProvider uploadCallback;

    /**
     * Optional listener for when a file is uploaded and saved locally.
     * Called from the upload callback thread — implementations should post to main thread
     * for UI updates.
     */
    UploadSavedListener uploadListener;

    // ========== Interfaces ==========

    public interface StatusListener {
        void onUploaded(String localFileId, String hubGpxId);
        void onQueueComplete();
    }

    public interface UploadSavedListener {
        /** Called on the upload callback thread after a recording is uploaded and saved locally. */
        void onUploadSaved(String localFileId, byte[] gpxBytes, long bytesUploaded);
    }

    /**
     * Create a new RecordingUploader.
     *
     * @param context   App context for SharedPreferences
     * @param hubApi    HUB API service for uploading GPX
     * @param authManager Auth manager for login check
     * @param gpxStore  The GPX file store — files are updated in-place after upload,
     *                  no re-scan of the whole store required
     */
    public RecordingUploader(Context context, HubApiService hubApi,
                             HubSessionStore authManager, GpxDataStore gpxStore) {
        this.context = context;
        this.hubApi = hubApi;
        this.authManager = authManager;
        this.gpxStore = gpxStore;
        // The queue, the cached My Recordings folder ID and the subfolder cache all live in this
        // one preferences file.
        this.prefs = context.getSharedPreferences("dmd_hub_recording_upload_queue", Context.MODE_PRIVATE);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.refusalStore = HubUploadRefusals.get(context);

        // Restore cached folder ID from previous session
        int savedFolderId = prefs.getInt(KEY_FOLDER_ID, -1);
        if (savedFolderId != -1) {
            folderId = savedFolderId;
        }
    }

    // ========== Public API ==========

    /**
     * Enqueue a recording for HUB upload.
     * Only enqueues recordings that have an ID.
     */
    public void enqueueRecording(GpxFile file) {
        // The queue holds IDs, not files; each ID is looked up in the GPX store again when its
        // turn comes.
        if (file == null || file.getId() == null || !file.isRecording()) return;
        if (file.getHubGpxId() != null) {
            Log.d(TAG, "Skipping — file already has hubGpxId: " + file.getName());
            return;
        }
        // A refusal is keyed by file ID plus fingerprint, so a recording whose fingerprint has
        // changed can be queued again.
        if (refusalStore.isRefused(
                "upload", file.getId(), HubUploadRefusals.versionOf(file))) {
            Log.d(TAG, "Skipping — the HUB refused this version: " + file.getName());
            return;
        }
        Set<String> queue = loadQueue();
        if (queue.contains(file.getId())) {
            Log.d(TAG, "File already in recording upload queue: " + file.getName());
            return;
        }
        // loadQueue hands back a copy, so this add only takes effect through saveQueue.
        queue.add(file.getId());
        saveQueue(queue);
        Log.d(TAG, "Enqueued recording for upload: " + file.getName() + " (queue: " + queue.size() + ")");
        // If a pass is already running this call returns at once; the running pass still sees the
        // new ID because uploadNext reloads the queue on every step.
        processQueue();
    }

    /**
     * Process all pending recording uploads in the queue.
     */
    public void processQueue() {
        // Each early return leaves the persisted queue as it is, so deferred entries wait for a
        // later processQueue call.
        if (!enabled) {
            return;
        }
        if (!authManager.hasValidToken()) {
            Log.d(TAG, "Not logged in — recording upload deferred");
            return;
        }
        // Offline: defer the whole cycle instead of listing/creating folders and
        // firing uploads that can only fail.
        if (!online) {
            Log.d(TAG, "No network — recording upload deferred");
            return;
        }
        Set<String> queue = loadQueue();
        if (queue.isEmpty()) {
            return;
        }

        // Wait for the GPX store before touching the queue; once it is loaded
        // the queue is processed again from the top.
        GpxDataStore store = gpxStore;
        // This wait must come before the processing flag is taken: uploadNext resolves IDs with
        // findById, and removes any ID it cannot find from the queue.
        if (store != null && !store.isCacheLoaded()) {
            // compareAndSet keeps repeated calls during loading to a single runWhenLoaded
            // callback.
            if (storeLoadWaiting.compareAndSet(false, true)) {
                Log.d(TAG, "GPX store still loading — recording uploads wait for it");
                store.runWhenLoaded(() -> {
                    storeLoadWaiting.set(false);
                    processQueue();
                });
            }
            return;
        }

        // The flag is cleared again in uploadNext (when the pass ends or every entry is deferred)
        // and in scheduleRetry.
        if (!processing.compareAndSet(false, true)) {
            Log.d(TAG, "Already processing recording upload queue");
            return;
        }

        Log.d(TAG, "Processing recording upload queue (" + queue.size() + " pending)");

        // Find or create My Recordings folder, then route to subfolder
        findOrCreateRecordingsFolder();
    }

    /**
     * Load the pending queue from SharedPreferences.
     */
    public Set<String> loadQueue() {
        synchronized (lock) {
            if (pendingIds == null) {
                // The set from getStringSet is copied before use, so later edits never touch the
                // instance SharedPreferences returned.
                Set<String> saved = prefs.getStringSet("pending_recording_ids", null);
                pendingIds = saved != null ? new HashSet<>(saved) : new HashSet<>();
            }
            // Return a copy so callers can mutate safely
            return new HashSet<>(pendingIds);
        }
    }

    /**
     * Persist the pending queue to SharedPreferences.
     */
    void saveQueue(Set<String> queue) {
        synchronized (lock) {
            // The in-memory copy changes at once, so loadQueue sees the new queue before the
            // background commit finishes.
            pendingIds = new HashSet<>(queue);
            BackgroundPrefsWriter.commitInBackground(
                    prefs.edit().putStringSet("pending_recording_ids", new HashSet<>(queue)));
        }
    }

    /**
     * Clear cached folder IDs.
     */
    public void clearCache() {
        synchronized (lock) {
            folderId = null;
            // Set to "{}" rather than null, so getCachedSubfolders does not reload the old entries
            // from prefs before the background removal lands.
            subfolderCacheJson = "{}";
            BackgroundPrefsWriter.commitInBackground(prefs.edit()
                    .remove(KEY_FOLDER_ID)
                    .remove(KEY_SUBFOLDER_CACHE_JSON));
        }
    }

    public void setUploadListener(UploadSavedListener listener) {
        this.uploadListener = listener;
    }

    /** Kill switch — see {@link #enabled}. */
    public void setEnabled(boolean enabled) {
        // Turning it back on does not start a pass; the next processQueue call does.
        this.enabled = enabled;
    }

    /**
     * Register the provider passed to HubUploadManager after each successful upload.
     */
    public void setUploadCallback(HubUploadManager.StagedPhotoProvider callback) {
        this.uploadCallback = callback;
    }

    /**
     * Whether the user is online. While offline, processQueue defers the upload cycle.
     */
    public void setOnline(boolean online) {
        // Coming back online does not start a pass by itself; the next processQueue call does.
        this.online = online;
    }

    /** Listener notified when the HUB refuses a recording for good. */
    public void setRefusalListener(HubUploadManager.RefusalListener listener) {
        this.refusalListener = listener;
    }

    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * Clear cached folder IDs.
     */
    public void reset() {
        clearCache();
    }

    /**
     * Get the cached My Recordings folder ID (or null if not yet found).
     */
    public Integer getFolderId() {
        return folderId;
    }

    // ========== Internal: Folder management ==========

    /**
     * Find or create the "My Recordings" folder on HUB.
     * Uses listGpxFiles(null, null) to check root for an existing folder.
     */
    private void findOrCreateRecordingsFolder() {
        // The cached ID is used without asking the HUB; if it has gone stale, a matching upload
        // error clears the cache and the retry lists the root again.
        if (folderId != null) {
            Log.d(TAG, "Using cached My Recordings folder ID: " + folderId);
            routeToFolder(folderId);
            return;
        }

        hubApi.listGpxFiles(null, null, new HubApiService.FolderListCallback() {
            @Override
            public void onSuccess(List folders, List files, List trails, Integer totalStorage) {
                // Look for existing "My Recordings" folder at root
                for (HubFolder folder : (List<HubFolder>) folders) {
                    // Only an exact, case-sensitive "My Recordings" at root matches; the first
                    // match wins.
                    if ("My Recordings".equals(folder.getName())) {
                        folderId = folder.getId();
                        BackgroundPrefsWriter.commitInBackground(prefs.edit().putInt(KEY_FOLDER_ID, folder.getId()));
                        Log.d(TAG, "Found My Recordings folder: ID=" + folder.getId());
                        routeToFolder(folder.getId());
                        return;
                    }
                }
                // Not found — create it
                Log.d(TAG, "My Recordings folder not found — creating...");
                createMyRecordingsFolder();
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Failed to list root: " + error);
                scheduleRetry();
            }
        });
    }

    /**
     * Create the "My Recordings" folder at root level.
     */
    private void createMyRecordingsFolder() {
        hubApi.createFolderWithId("My Recordings", null,
                new HubApiService.IdMessageCallback() {
                    @Override
                    public void onSuccess(int id, String message) {
                        // -1 means creation returned no ID. folderId is cleared so the call below
                        // lists the root and finds the new folder by name instead of reusing a
                        // cached ID.
                        if (id == -1) {
                            Log.w(TAG, "Created folder but no ID returned — re-listing...");
                            folderId = null;
                            findOrCreateRecordingsFolder();
                            return;
                        }
                        folderId = id;
                        BackgroundPrefsWriter.commitInBackground(prefs.edit().putInt(KEY_FOLDER_ID, id));
                        Log.d(TAG, "Created My Recordings folder: ID=" + id);
                        routeToFolder(id);
                    }

                    @Override
                    public void onError(String error) {
                        Log.e(TAG, "Failed to create My Recordings folder: " + error);
                        scheduleRetry();
                    }
                });
    }

    /**
     * Route the recording into the appropriate subfolder based on organize mode.
     * Reads the current organize mode fresh each time so settings changes are picked up.
     */
    private void routeToFolder(int recordingsFolderId) {
        GpxRecordingManager.OrganizeMode mode = getOrganizeMode();
        // Routing happens once per pass, so every recording in the pass shares this target unless
        // its own HUB folder ID overrides it in uploadNext.
        if (mode == GpxRecordingManager.OrganizeMode.NONE) {
            // No organizing — upload directly to My Recordings
            Log.d(TAG, "Organize=NONE — uploading to My Recordings (id=" + recordingsFolderId + ")");
            uploadNext(recordingsFolderId);
            return;
        }

        // Organize mode is active — find or create the subfolder named for it.
        String subfolderName = subfolderName(mode);
        Log.d(TAG, "Organize=" + mode + " — routing into subfolder \"" + subfolderName + "\" under My Recordings (id=" + recordingsFolderId + ")");
        findOrCreateSubfolder(recordingsFolderId, subfolderName);
    }

    /**
     * Get the organize mode fresh from SharedPreferences (picks up settings changes).
     * Reads the profile-scoped key from "gpx_recording_state", falling back to the
     * unscoped key for profile slot 0.
     */
    private GpxRecordingManager.OrganizeMode getOrganizeMode() {
        SharedPreferences recordingPrefs = context.getSharedPreferences("gpx_recording_state", Context.MODE_PRIVATE);
        ProfileManager pm = ProfileManager.getInstance(context);
        String key = pm.scopedActiveKey("organize_mode");
        String name;
        // The profile-scoped key wins; the unscoped key is read only for slot 0; anything else
        // counts as NONE.
        if (recordingPrefs.contains(key)) {
            name = recordingPrefs.getString(key, "NONE");
        } else if (pm.getActiveSlot() == 0 && recordingPrefs.contains("organize_mode")) {
            name = recordingPrefs.getString("organize_mode", "NONE");
        } else {
            name = "NONE";
        }
        Log.d(TAG, "getOrganizeMode: key=" + key + " → " + name);
        try {
            // An unknown stored name falls back to NONE instead of throwing.
            return GpxRecordingManager.OrganizeMode.valueOf(name);
        } catch (IllegalArgumentException e) {
            return GpxRecordingManager.OrganizeMode.NONE;
        }
    }

    /**
     * Build the subfolder name for the given organize mode.
     * Returns an empty string for modes other than MONTHLY and YEARLY.
     */
    private String subfolderName(GpxRecordingManager.OrganizeMode mode) {
        // Uses the current time in the device time zone when uploading, not when recording, so a
        // recording uploaded later is filed under the upload period.
        Calendar cal = Calendar.getInstance();
        switch (mode) {
            case MONTHLY:
                // Locale.US keeps the digits ASCII on any device: a four-digit year, a dash, then
                // a two-digit month.
                return new SimpleDateFormat("yyyy-MM", Locale.US).format(cal.getTime());
            case YEARLY:
                return String.valueOf(cal.get(Calendar.YEAR));
            default:
                return "";
        }
    }

    /**
     * Find or create a dated subfolder under My Recordings.
     * Caches the result so subsequent uploads don't re-list.
     */
    private void findOrCreateSubfolder(int parentFolderId, String name) {
        // Check cache first
        Integer cachedSubfolder = findCachedSubfolderId(parentFolderId, name);
        if (cachedSubfolder != null) {
            uploadNext(cachedSubfolder);
            return;
        }

        // List children of parent to check for existing subfolder
        hubApi.listGpxFiles(parentFolderId, null, new SubfolderListCallback(this, name, parentFolderId));
    }

    /**
     * Cache a subfolder ID under its parent ID and name.
     */
    void cacheSubfolderId(int parentId, String name, int id) {
        // The parent ID is part of the key, so the same subfolder name under a different My
        // Recordings folder gets its own entry.
        String cacheKey = parentId + ":" + name;
        synchronized (lock) {
            try {
                // Read, change and write happen under one lock so concurrent caches do not lose
                // each other's entries; a malformed stored string means nothing new is cached.
                JSONObject cache = new JSONObject(getCachedSubfolders());
                cache.put(cacheKey, id);
                subfolderCacheJson = cache.toString();
                BackgroundPrefsWriter.commitInBackground(prefs.edit()
                        .putString(KEY_SUBFOLDER_CACHE_JSON, subfolderCacheJson));
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Look up a cached subfolder ID.
     */
    private Integer findCachedSubfolderId(int parentId, String name) {
        String json = getCachedSubfolders();
        String cacheKey = parentId + ":" + name;
        try {
            JSONObject cache = new JSONObject(json);
            if (cache.has(cacheKey)) return cache.getInt(cacheKey);
        } catch (JSONException ignored) { }
        // Also reached when the cached JSON is malformed, which counts as a miss and sends the
        // caller to the HUB listing.
        return null;
    }

    /**
     * Get the cached subfolder map as a JSON string.
     */
    private String getCachedSubfolders() {
        synchronized (lock) {
            if (subfolderCacheJson == null) {
                subfolderCacheJson = prefs.getString(KEY_SUBFOLDER_CACHE_JSON, "{}");
            }
            return subfolderCacheJson;
        }
    }

    // ========== Internal: Upload processing ==========

    /**
     * Process the next entry in the upload queue.
     */
    void uploadNext(int targetFolderId) {
        // Reloaded on every step so entries enqueued or cancelled during the pass are seen.
        Set<String> queue = loadQueue();
        if (queue.isEmpty()) {
            processing.set(false);
            deferredIds.clear();
            Log.d(TAG, "Recording upload queue complete");
            if (statusListener != null) {
                mainHandler.post(() -> statusListener.onQueueComplete());
            }
            return;
        }

        // Take the next entry not already deferred in this pass
        String gpxFileId = null;
        // HashSet order is unspecified, so recordings are not uploaded in the order they were
        // enqueued.
        for (String id : queue) {
            if (!deferredIds.contains(id)) {
                gpxFileId = id;
                break;
            }
        }
        // Every remaining ID is deferred: the pass ends without onQueueComplete and the entries
        // stay queued for a later processQueue call.
        if (gpxFileId == null) {
            // Every remaining recording waits for its folder
            deferredIds.clear();
            processing.set(false);
            return;
        }
        GpxFile file = gpxStore.findById(gpxFileId);

        // A queued ID whose file is no longer in the store is dropped rather than retried.
        if (file == null) {
            Log.w(TAG, "Pending recording not found — removing: " + gpxFileId);
            queue.remove(gpxFileId);
            saveQueue(queue);
            // Each skipped entry recurses once, so the depth grows with the number of consecutive
            // skips.
            uploadNext(targetFolderId);
            return;
        }

        // Verify the file hasn't been uploaded since it was enqueued
        if (file.getHubGpxId() != null) {
            Log.d(TAG, "Recording already has hubGpxId — skipping: " + file.getName());
            queue.remove(gpxFileId);
            saveQueue(queue);
            uploadNext(targetFolderId);
            return;
        }

        // Don't resend a version the HUB refused for good.
        if (refusalStore.isRefused(
                "upload", gpxFileId, HubUploadRefusals.versionOf(file))) {
            Log.d(TAG, "HUB refused this version before — dropping from queue: "
                    + file.getName());
            queue.remove(gpxFileId);
            saveQueue(queue);
            uploadNext(targetFolderId);
            return;
        }

        // A recording filed into a local (negative-id) folder must not be
        // uploaded yet — wait until its folder has a HUB id.
        routedFolderId = targetFolderId;
        String fileFolder = file.getFolderId();
        // Folder IDs are strings. Negative means a local folder not yet on the HUB. A non-negative
        // ID replaces the routed target, bypassing organize mode. An unparsable ID keeps the
        // routed target.
        if (fileFolder != null && !fileFolder.isEmpty()) {
            try {
                int parsed = Integer.parseInt(fileFolder);
                if (parsed < 0) {
                    Log.d(TAG, "Recording " + file.getName()
                            + " is in pending local folder " + parsed + " — deferring");
                    // Skip this recording for the rest of the pass and try the next one,
                    // so a deferred recording doesn't stall unrelated uploads behind it.
                    deferredIds.add(gpxFileId);
                    queue.remove(gpxFileId);
                    queue.add(gpxFileId);
                    saveQueue(queue);
                    // With only this entry left there is nothing else to try, so the pass ends and
                    // the entry stays queued.
                    if (queue.size() > 1) {
                        uploadNext(targetFolderId);
                    } else {
                        processing.set(false);
                    }
                    return;
                }
                // For example, a recording already filed in HUB folder 57 uploads to 57, even when
                // this pass routed to a dated subfolder.
                targetFolderId = parsed;
            } catch (NumberFormatException e) {
                Log.w(TAG, "Bad folder id on recording " + file.getName() + ": " + fileFolder);
            }
        }

        final int finalTargetFolderId = targetFolderId;
        // Serialising runs on a new thread so a long recording does not block the main thread;
        // generateAndUpload and everything after it run on the main thread.
        final String pendingFileId = gpxFileId;

        // Serialise off the main thread, then continue on the main thread.
        new Thread(() -> {
            byte[] gpxBytes;
            try {
                // Only OutOfMemoryError is caught here; null bytes make generateAndUpload drop the
                // entry.
                gpxBytes = GpxWriter.toGpxBytes(file);
            } catch (OutOfMemoryError oom) {
                // Too large to serialise: continue with null bytes, which drops it from the queue.
                Log.e(TAG, "Recording too large to serialise for upload — leaving the queue: "
                        + file.getName(), oom);
                gpxBytes = null;
            }
            final byte[] finalBytes = gpxBytes;
            mainHandler.post(() -> generateAndUpload(file, pendingFileId, finalTargetFolderId, finalBytes));
        }, "GpxUploadSerialise").start();
    }

    /**
     * Finish a recording upload once its GPX XML has been generated.
     *
     * @param genBytes the generated GPX bytes, or {@code null} if generation failed
     *                 (OOM) — a null or empty result removes the file from the queue
     *                 and the queue moves on.
     */
    private void generateAndUpload(GpxFile file, String gpxFileId, int targetFolderId, byte[] genBytes) {
        Set<String> queue = loadQueue();
        // Cancelled while its bytes were serialised: skip it and go on.
        if (!queue.contains(gpxFileId)) {
            Log.d(TAG, "Recording no longer queued — skipping: " + file.getName());
            uploadNext(routedFolderId);
            return;
        }

        // Null and zero-length output are treated alike: the entry leaves the queue.
        if (genBytes != null && genBytes.length != 0) {
            byte[] gpxBytes = genBytes;
            String fingerprint = HubUploadRefusals.versionOf(file);

            // Large-file gate: record a refusal (as 413) instead of uploading,
            // drop it from the queue and continue.
            if (LargeFileCheck.isLarge(gpxBytes.length)) {
                if (gpxStore != null) gpxStore.scheduleSweep();
                recordRefusal(gpxFileId, file, fingerprint, 413, null, gpxBytes.length);
                uploadNext(routedFolderId);
                return;
            }

            // Fall back to a default name and make sure it ends in .gpx
            String name = file.getName();
            if (name == null || name.isEmpty()) name = "recording.gpx";
            // For example, "Ride" becomes "Ride.gpx", while "ride.GPX" is kept as it is.
            if (!name.toLowerCase().endsWith(".gpx")) name = name + ".gpx";

            Log.d(TAG, "Uploading recording: " + name + " (" + gpxBytes.length + " bytes) to folder " + targetFolderId);

            final String fileName = name;
            final long uploadedSize = gpxBytes.length;
            hubApi.uploadGpx(gpxBytes, fileName, targetFolderId,
                    new RecordingUploadCallback(this, file, gpxBytes, targetFolderId, gpxFileId, fingerprint, uploadedSize));
        } else {
            // Nothing generated — remove from the queue and continue.
            Log.w(TAG, "Generated GPX is empty — removing: " + file.getName());
            queue.remove(gpxFileId);
            saveQueue(queue);
            uploadNext(routedFolderId);
        }
    }

    /**
     * Treat a permanent HUB rejection as "handled" — persist it, drop it
     * from this queue, notify once. No backoff: nothing local changed, so
     * retrying with this fingerprint can only return the same refusal.
     */
    void recordRefusal(String gpxFileId, GpxFile file, String fingerprint,
                       int httpCode, String body, long fileSizeBytes) {
        String reason = HubUploadRefusals.reasonFor(httpCode, body, fileSizeBytes);
        Log.w(TAG, "HUB refused recording for good (" + httpCode + ", " + reason + ", "
                + fileSizeBytes + " bytes): " + file.getName()
                + " — not retried until it changes"
                + (body != null ? " [" + body + "]" : ""));
        // The toast appears only when first is true; refusalListener is notified on every refusal.
        boolean first = refusalStore.record(
                "upload", gpxFileId, fingerprint, reason,
                httpCode, fileSizeBytes, System.currentTimeMillis());

        Set<String> queue = loadQueue();
        // The ID may already be gone, for example after a cancel; the queue is saved only when
        // something was removed.
        if (queue.remove(gpxFileId)) saveQueue(queue);

        if (first) {
            HubUploadManager.showRefusalToast(
                    context, "upload", file.getName(), reason);
        }
        if (refusalListener != null) refusalListener.onRefused(gpxFileId);
    }

    /**
     * Schedule a retry after a delay. Re-processes the queue entirely.
     */
    void scheduleRetry() {
        // The guard is released at once, so an enqueue during the 30-second wait (30000 ms) can
        // start a pass before the delayed call runs; that call then finds processing set and
        // returns.
        processing.set(false);
        mainHandler.postDelayed(this::processQueue, 30000L);
    }

    /**
     * Cancel a pending upload for the given file ID.
     */
    public void cancelUpload(String gpxFileId) {
        Set<String> queue = loadQueue();
        if (queue.remove(gpxFileId)) {
            saveQueue(queue);
            Log.d(TAG, "Cancelled recording upload: id=" + gpxFileId);
        }
        // Any refusal is cleared even when the ID was not queued, so the same version can be
        // enqueued again.
        refusalStore.clear("upload", gpxFileId);
    }
}
