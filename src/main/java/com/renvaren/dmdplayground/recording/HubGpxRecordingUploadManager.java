package com.renvaren.dmdplayground.recording;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.ModulesManager;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubGpxBreadcrumb;
import com.renvaren.dmdplayground.hub.HubGpxFile;
import com.renvaren.dmdplayground.hub.HubGpxFolder;
import com.renvaren.dmdplayground.hub.HubGpxUploadManager;
import com.renvaren.dmdplayground.hub.HubLimits;
import com.renvaren.dmdplayground.hub.HubSessionManager;
import com.renvaren.dmdplayground.hub.HubUploadRefusals;
import com.renvaren.dmdplayground.hub.signature.CenterlineSampler;
import com.renvaren.dmdplayground.hub.signature.PersonalProgressTracker;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxWriter;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background manager that uploads recorded GPX files to the user's hub
 * account.
 *
 * <p>Separate from {@link com.renvaren.dmdplayground.hub.HubGpxUploadManager}.
 * It targets a "My Recordings" folder on the hub, creating it if it does
 * not exist, and can route uploads into monthly or yearly subfolders.
 *
 * <p>Uses SharedPreferences for persistent queue storage so pending uploads
 * survive app restarts.
 */
public class HubGpxRecordingUploadManager {

    private static final String TAG = "HubGpxRecUpload";

    private static final String PREFS_NAME = "dmd_hub_recording_upload_queue";
    private static final String KEY_PENDING_IDS = "pending_recording_ids";
    private static final String KEY_RECORDINGS_FOLDER_ID = "my_recordings_folder_id";
    /** Subfolder cache: JSON map of "parentId:folderName" → folderId */
    private static final String KEY_SUBFOLDER_CACHE = "recording_subfolder_cache";

    /**
     * 30 seconds between a failed pass and its retry.
     */
    private static final long RETRY_DELAY_MS = 30_000;

    /** Callback interface for upload completion events. */
    public interface UploadListener {
        /** Called after a single file is successfully uploaded, with the local GPX file id. */
        void onUploadComplete(String fileId, String gpxId);
        /** Called when all pending uploads have been processed. */
        void onAllUploadsComplete();
    }

    private final Context context;
    private final HubApiService apiService;
    private final HubSessionManager sessionManager;
    private final GpxDataStore gpxDataStore;
    private final SharedPreferences prefs;
    private final Handler mainHandler;

    private final HubUploadRefusals refusals;

    private final AtomicBoolean processing = new AtomicBoolean(false);
    private final AtomicBoolean waitingForStore = new AtomicBoolean(false);

    /// Ids set aside during the current pass because their local folder
    /// is not on the hub yet.
    private final Set<String> deferredIds = new HashSet<>();

    /// Folder the current pass routed to, before any per-recording hub
    /// folder override.
    private volatile int routedFolderId;

    /** Receives the uploaded bytes for caching. Set via setter. */
    public interface ByteCacheSink {
        void cache(String hubGpxId, byte[] gpxBytes, long serverModifiedAt);
    }

    /// Resolves local photos for the hub photo upload. Set via
    /// setLocalPhotoResolver().
    private HubGpxUploadManager.LocalPhotoResolver photoResolver;

    private HubGpxUploadManager.RefusalListener refusalListener;

    private UploadListener uploadListener;
    private ByteCacheSink byteCacheSink;
    private boolean networkAvailable = true;

    /// Plan entitlements. When false, the queue pauses and keeps its
    /// pending ids.
    private volatile boolean licensed = true;

    /// Cached folder ID so we don't hit the list endpoint every time.
    /// Initialized from SharedPreferences in the constructor.
    private Integer cachedRecordingsFolderId;

    public HubGpxRecordingUploadManager(Context context,
                                        HubApiService apiService,
                                        HubSessionManager sessionManager,
                                        GpxDataStore gpxDataStore) {
        this.context = context;
        this.apiService = apiService;
        this.sessionManager = sessionManager;
        this.gpxDataStore = gpxDataStore;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.refusals = HubUploadRefusals.get(context);

        // Restore the cached folder ID from SharedPreferences so we don't
        // need an API round-trip after app restart.
        int saved = prefs.getInt(KEY_RECORDINGS_FOLDER_ID, -1);
        // -1 marks "not stored", so a stored folder id of -1 would be read as absent.
        if (saved != -1) {
            cachedRecordingsFolderId = saved;
        }
    }

    /** Register a listener to be notified when uploads complete. */
    public void setUploadListener(UploadListener listener) {
        this.uploadListener = listener;
    }

    /** Wire a local-photo resolver. */
    public void setLocalPhotoResolver(HubGpxUploadManager.LocalPhotoResolver resolver) {
        this.photoResolver = resolver;
    }

    /** Wire a sink that caches the uploaded bytes. */
    public void setByteCacheSink(ByteCacheSink sink) {
        this.byteCacheSink = sink;
    }

    /// Listen for permanent server refusals of an upload.
    public void setRefusalListener(HubGpxUploadManager.RefusalListener listener) {
        this.refusalListener = listener;
    }

    /**
     * Enqueue a recorded GPX file for upload to the hub.
     *
     * Skips files without a valid id or that are not marked as recordings.
     *
     * @param file The recorded GPX file to upload
     */
    public void enqueueUpload(GpxFile file) {
        if (file == null || file.getId() == null) return;
        if (!file.isRecording()) {
            return;
        }
        // Skip already-synced files
        if (file.getHubGpxId() != null) {
            Log.d(TAG, "Skipping — file already has hubGpxId: " + file.getName());
            return;
        }
        // Skip a version the HUB already refused.
        if (refusals.isRefused("upload", file.getId(),
                HubUploadRefusals.versionOf(file))) {
            Log.d(TAG, "Skipping — the HUB refused this version: " + file.getName());
            return;
        }

        Set<String> pending = getPendingIds();
        if (pending.contains(file.getId())) {
            Log.d(TAG, "File already in recording upload queue: " + file.getName());
            return;
        }

        pending.add(file.getId());
        savePendingIds(pending);
        Log.d(TAG, "Enqueued recording for upload: " + file.getName()
                + " (queue: " + pending.size() + ")");

        // If a pass is already running, this call returns early. The running chain still picks up
        // the new id, because uploadNextFile reads the queue from preferences each time.
        processQueue();
    }

    /**
     * Pause or resume the upload queue for plan entitlements. Going
     * unlicensed keeps the pending ids queued but stops work;
     * processQueue resumes on new calls.
     */
    public void setLicensed(boolean licensed) {
        // licensed is checked only when a pass starts. A pass chain already running keeps
        // uploading until it ends.
        this.licensed = licensed;
    }

    /**
     * Process the upload queue. Resolves the "My Recordings" folder on the
     * hub (creating it if needed) then uploads each pending file.
     */
    public void processQueue() {
        // The processing flag is taken last, after every early return, so a deferred call never
        // leaves it set.
        if (!licensed) {
            // Leave the pending ids queued, but make zero attempts.
            return;
        }
        if (!sessionManager.isLoggedIn()) {
            Log.d(TAG, "Not logged in — recording upload deferred");
            return;
        }
        if (!networkAvailable) {
            Log.d(TAG, "No network — recording upload deferred");
            return;
        }

        Set<String> pending = getPendingIds();
        if (pending.isEmpty()) return;
        // File bytes only exist once the store has loaded — wait for that
        // instead of dropping the queue.
        if (gpxDataStore != null && !gpxDataStore.isCacheLoaded()) {
            // Only the first call made while the store is loading registers a callback. Later
            // calls return without queueing more, so exactly one pass starts once the store has
            // loaded.
            if (waitingForStore.compareAndSet(false, true)) {
                Log.d(TAG, "GPX store still loading — recording uploads wait for it");
                gpxDataStore.runWhenLoaded(() -> {
                    waitingForStore.set(false);
                    processQueue();
                });
            }
            return;
        }
        // Every exit of a pass chain must set processing back to false: the empty queue, the
        // deferred-only end, and retryLater all do. A path that returns without this would block
        // every later pass until the app restarts.
        if (!processing.compareAndSet(false, true)) {
            Log.d(TAG, "Already processing recording upload queue");
            return;
        }

        Log.d(TAG, "Processing recording upload queue (" + pending.size() + " pending)");
        // Deferrals last only one pass, so a recording whose local folder has since reached the
        // hub gets another try.
        deferredIds.clear();

        // Resolve destination folder (use cached or fetch)
        resolveRecordingsFolder();
    }

    public void setNetworkAvailable(boolean available) {
        this.networkAvailable = available;
    }

    /** Clears the cached recordings folder ID and the subfolder cache. */
    public void clearCachedFolderId() {
        // The next pass lists the root and the parent folder again instead of using stored ids.
        cachedRecordingsFolderId = null;
        prefs.edit()
                .remove(KEY_RECORDINGS_FOLDER_ID)
                .remove(KEY_SUBFOLDER_CACHE)
                .apply();
    }

    public boolean hasPendingUploads() {
        return !getPendingIds().isEmpty();
    }

    /** Returns this user's "My Recordings" folder ID, or null if not yet resolved. */
    public Integer getRecordingsFolderId() {
        return cachedRecordingsFolderId;
    }

    /**
     * Cancel a pending upload for a recording file.
     * Removes it from the queue so processQueue() will skip it.
     *
     * @param fileId The recording's GpxFile id
     */
    public void cancelUpload(String fileId) {
        Set<String> pending = getPendingIds();
        if (pending.remove(fileId)) {
            savePendingIds(pending);
            Log.d(TAG, "Cancelled recording upload: id=" + fileId);
        }
        // Also clear any refusal recorded for this id.
        refusals.clear("upload", fileId);
    }

    /**
     * Returns a copy of the pending-upload file ids.
     */
    public Set<String> getPendingIds() {
        Set<String> stored = prefs.getStringSet(KEY_PENDING_IDS, null);
        // The set returned by getStringSet must not be modified, so callers always get a fresh
        // copy they may change.
        return stored != null ? new HashSet<>(stored) : new HashSet<>();
    }

    // ─── Internal ────────────────────────────────────────────────────────

    /**
     * Resolve the "My Recordings" folder on the hub. If the folder doesn't
     * exist it is created automatically.
     */
    private void resolveRecordingsFolder() {
        if (cachedRecordingsFolderId != null) {
            Log.d(TAG, "Using cached My Recordings folder ID: " + cachedRecordingsFolderId);
            resolveSubfolderAndUpload(cachedRecordingsFolderId);
            return;
        }

        // Fetch root folder listing to find "My Recordings"
        apiService.listMyGpx(null, null, new HubApiService.GpxListCallback() {
            @Override
            public void onSuccess(List<HubGpxFolder> folders, List<HubGpxFile> files,
                                  List<HubGpxBreadcrumb> breadcrumbs, Integer currentFolderId) {
                // Look through folders for "My Recordings"
                for (HubGpxFolder folder : folders) {
                    // The match is on the exact name, and the first folder with that name wins.
                    if ("My Recordings".equals(folder.getName())) {
                        cachedRecordingsFolderId = folder.getId();
                        // Persisted so that a restart skips the root listing.
                        prefs.edit().putInt(KEY_RECORDINGS_FOLDER_ID, folder.getId()).apply();
                        Log.d(TAG, "Found My Recordings folder: ID=" + folder.getId());
                        resolveSubfolderAndUpload(folder.getId());
                        return;
                    }
                }

                // Folder not found — create it
                Log.d(TAG, "My Recordings folder not found — creating...");
                createRecordingsFolder();
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Failed to list root: " + error);
                retryLater();
            }
        });
    }

    /**
     * Create the "My Recordings" folder via the folder API, then start uploading.
     */
    private void createRecordingsFolder() {
        apiService.createFolderWithId("My Recordings", null, new HubApiService.CreateFolderCallback() {
            @Override
            public void onSuccess(int folderId, String folderName) {
                // -1 means the server created the folder but gave no id. Listing the root again
                // should then find it by name.
                if (folderId == -1) {
                    // Server didn't return the ID — re-list to find it
                    Log.w(TAG, "Created folder but no ID returned — re-listing...");
                    cachedRecordingsFolderId = null;
                    resolveRecordingsFolder();
                    return;
                }
                cachedRecordingsFolderId = folderId;
                prefs.edit().putInt(KEY_RECORDINGS_FOLDER_ID, folderId).apply();
                Log.d(TAG, "Created My Recordings folder: ID=" + folderId);
                resolveSubfolderAndUpload(folderId);
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Failed to create My Recordings folder: " + error);
                retryLater();
            }
        });
    }

    // ─── Subfolder resolution for organize mode ────────────────────────────

    /**
     * Resolve the upload destination based on the organize mode.
     *
     * <ul>
     *   <li>{@code NONE} — upload directly to the "My Recordings" folder.</li>
     *   <li>{@code MONTHLY} / {@code YEARLY} — upload into a subfolder
     *       ("yyyy-MM" or "yyyy") under "My Recordings", creating it
     *       if needed.</li>
     * </ul>
     *
     * @param parentFolderId The "My Recordings" folder ID.
     */
    private void resolveSubfolderAndUpload(int parentFolderId) {
        // The mode is read again on every pass, so a changed setting applies from the next pass.
        GpxRecordingManager.OrganizeMode mode = getOrganizeMode();
        if (mode == GpxRecordingManager.OrganizeMode.NONE) {
            Log.d(TAG, "Organize=NONE — uploading to My Recordings (id=" + parentFolderId + ")");
            uploadNextFile(parentFolderId);
            return;
        }

        String subfolderName = getSubfolderName(mode);
        Log.d(TAG, "Organize=" + mode + " — routing into subfolder \""
                + subfolderName + "\" under My Recordings (id=" + parentFolderId + ")");

        // Check the cache for a previous subfolder with this name
        Integer cachedSubfolderId = getCachedSubfolderId(parentFolderId, subfolderName);
        // Cached subfolder ids are not checked against the server. A stale id is only dropped
        // after an upload error that matches the folder check in onError.
        if (cachedSubfolderId != null) {
            uploadNextFile(cachedSubfolderId);
            return;
        }

        // List the parent folder to check if the subfolder already exists
        apiService.listMyGpx(parentFolderId, null, new HubApiService.GpxListCallback() {
            @Override
            public void onSuccess(List<HubGpxFolder> folders, List<HubGpxFile> files,
                                  List<HubGpxBreadcrumb> breadcrumbs, Integer currentFolderId) {
                for (HubGpxFolder folder : folders) {
                    if (subfolderName.equals(folder.getName())) {
                        // Subfolder already exists — cache and upload
                        cacheSubfolderId(parentFolderId, subfolderName, folder.getId());
                        uploadNextFile(folder.getId());
                        return;
                    }
                }

                // Create the subfolder
                apiService.createFolderWithId(subfolderName, parentFolderId,
                        new HubApiService.CreateFolderCallback() {
                    @Override
                    public void onSuccess(int folderId, String folderName) {
                        if (folderId != -1) {
                            cacheSubfolderId(parentFolderId, subfolderName, folderId);
                        }
                        // When no id is returned, this upload goes to the parent, and nothing is
                        // cached, so the next pass lists the parent again.
                        uploadNextFile(folderId != -1 ? folderId : parentFolderId);
                    }
                    @Override
                    public void onError(String error) {
                        // Can't create subfolder — fall back to parent
                        Log.w(TAG, "Failed to create subfolder, uploading to parent: " + error);
                        // A failed create still uploads, into "My Recordings" itself.
                        uploadNextFile(parentFolderId);
                    }
                });
            }

            @Override
            public void onError(String error) {
                // Can't list subfolders — fall back to uploading to parent
                Log.w(TAG, "Failed to list subfolders, uploading to parent: " + error);
                uploadNextFile(parentFolderId);
            }
        });
    }

    /**
     * Compute the current subfolder name from the active organize mode.
     * MONTHLY → "yyyy-MM", YEARLY → "yyyy", NONE → "".
     */
    private String getSubfolderName(GpxRecordingManager.OrganizeMode mode) {
        Calendar calendar = Calendar.getInstance();
        switch (mode) {
            case MONTHLY:
                return new SimpleDateFormat("yyyy-MM",
                        Locale.US).format(calendar.getTime());
            case YEARLY:
                // The subfolder comes from the current clock when the pass starts, not from the
                // recording's own time. Every file in one pass goes into the same month or year
                // folder. Locale.US keeps the digits in "yyyy-MM" ASCII whatever the device locale
                // is.
                return String.valueOf(calendar.get(Calendar.YEAR));
            default:
                return "";
        }
    }

    /**
     * Read the organize mode from the recording state preferences.
     *
     * <p>Profile-aware: the organize mode is stored per profile slot, so
     * this reads the active-slot key via {@link ProfileManager}.
     */
    private GpxRecordingManager.OrganizeMode getOrganizeMode() {
        SharedPreferences statePrefs = context.getSharedPreferences("gpx_recording_state",
                Context.MODE_PRIVATE);
        ProfileManager pm = ProfileManager.getInstance(context);
        String key = pm.scopedActiveKey("organize_mode");
        String mode;
        // Lookup order: the active profile key, then the flat key for slot 0 only, then NONE.
        if (statePrefs.contains(key)) {
            mode = statePrefs.getString(key,
                    GpxRecordingManager.OrganizeMode.NONE.name());
        } else if (pm.getActiveSlot() == 0
                && statePrefs.contains("organize_mode")) {
            // Slot 0 falls back to the flat, unprofiled key.
            mode = statePrefs.getString("organize_mode",
                    GpxRecordingManager.OrganizeMode.NONE.name());
        } else {
            mode = GpxRecordingManager.OrganizeMode.NONE.name();
        }
        Log.d(TAG, "getOrganizeMode: key=" + key + " → " + mode);
        try {
            return GpxRecordingManager.OrganizeMode.valueOf(mode);
        } catch (IllegalArgumentException e) {
            return GpxRecordingManager.OrganizeMode.NONE;
        }
    }

    private Integer getCachedSubfolderId(int parentFolderId, String subfolderName) {
        String json = prefs.getString(KEY_SUBFOLDER_CACHE, "{}");
        // The key combines parent and name, so the same month name under a different "My
        // Recordings" id is cached separately. For example, parent 42 with a yearly folder gives
        // "42:" followed by the year.
        String key = parentFolderId + ":" + subfolderName;
        try {
            JSONObject obj = new JSONObject(json);
            if (obj.has(key)) {
                return obj.getInt(key);
            }
        } catch (JSONException ignored) {}
        return null;
    }

    private void cacheSubfolderId(int parentFolderId, String subfolderName, int subfolderId) {
        String json = prefs.getString(KEY_SUBFOLDER_CACHE, "{}");
        String key = parentFolderId + ":" + subfolderName;
        try {
            JSONObject obj = new JSONObject(json);
            obj.put(key, subfolderId);
            prefs.edit().putString(KEY_SUBFOLDER_CACHE, obj.toString()).apply();
        } catch (JSONException ignored) {}
    }

    /**
     * Upload the next pending recording to the hub, then chain to the next.
     */
    private void uploadNextFile(int recordingsFolderId) {
        Set<String> pending = getPendingIds();

        // Posted so that the listener always runs on the main thread.
        if (pending.isEmpty()) {
            processing.set(false);
            Log.d(TAG, "Recording upload queue complete");
            if (uploadListener != null) {
                mainHandler.post(() -> uploadListener.onAllUploadsComplete());
            }
            return;
        }

        // Pull the next file from the queue, skipping ones set aside in this pass
        String fileId = null;
        for (String id : pending) {
            if (!deferredIds.contains(id)) {
                fileId = id;
                break;
            }
        }
        // Every remaining id was deferred in this pass. The pass ends without onAllUploadsComplete
        // and without a retry, so these ids wait for the next processQueue call.
        if (fileId == null) {
            // Only deferred recordings are left — end this pass
            processing.set(false);
            return;
        }

        // A recording no longer in the store cannot be serialised, so its id is dropped for good.
        GpxFile file = gpxDataStore.getFileById(fileId);
        if (file == null) {
            Log.w(TAG, "Pending recording not found — removing: " + fileId);
            pending.remove(fileId);
            savePendingIds(pending);
            uploadNextFile(recordingsFolderId);
            return;
        }

        // Already synced by another path
        if (file.getHubGpxId() != null) {
            Log.d(TAG, "Recording already has hubGpxId — skipping: " + file.getName());
            pending.remove(fileId);
            savePendingIds(pending);
            uploadNextFile(recordingsFolderId);
            return;
        }

        // Already refused at this exact version. Drop it rather than send
        // a doomed request.
        if (refusals.isRefused("upload", fileId,
                HubUploadRefusals.versionOf(file))) {
            Log.d(TAG, "HUB refused this version before — dropping from queue: "
                    + file.getName());
            pending.remove(fileId);
            savePendingIds(pending);
            uploadNextFile(recordingsFolderId);
            return;
        }

        // A non-negative local folderId names the server folder to upload
        // into. Negative ids are local-only folders pending their own
        // upload, so such recordings wait.
        int targetFolderId = recordingsFolderId;
        routedFolderId = recordingsFolderId;
        String folderIdStr = file.getFolderId();
        if (folderIdStr != null && !folderIdStr.isEmpty()) {
            try {
                int parsed = Integer.parseInt(folderIdStr);
                if (parsed < 0) {
                    Log.d(TAG, "Recording " + file.getName()
                            + " is in pending local folder " + parsed
                            + " — deferring");
                    // This leaves the id in the persisted queue, so the recording is not lost.
                    // Because the queue is a HashSet, its order is not defined, so what stops this
                    // pass from picking the id again is deferredIds, not its place in the set.
                    pending.remove(fileId);
                    pending.add(fileId);
                    savePendingIds(pending);
                    deferredIds.add(fileId);
                    uploadNextFile(recordingsFolderId);
                    return;
                }
                targetFolderId = parsed;
            } catch (NumberFormatException e) {
                Log.w(TAG, "Bad folder id on recording " + file.getName()
                        + ": " + folderIdStr);
            }
        }

        final int currentFolderId = targetFolderId;
        final String currentFileId = fileId;

        // Generate GPX on a background thread
        new Thread(() -> {
            byte[] gpxBytes;
            try {
                gpxBytes = GpxWriter.toGpxBytes(file);
            } catch (OutOfMemoryError oom) {
                Log.e(TAG, "Recording too large to serialise for upload — leaving the queue: "
                        + file.getName(), oom);
                gpxBytes = null;
            }
            final byte[] gpxBytesFinal = gpxBytes;
            mainHandler.post(() -> continueUploadWithBytes(file, currentFileId, currentFolderId,
                    gpxBytesFinal));
        }, "GpxUploadSerialise").start();
    }

    private void continueUploadWithBytes(GpxFile file, String fileId, int currentFolderId,
                                          byte[] gpxBytes) {
        // Read the queue again because it may have changed while the bytes were serialised on the
        // other thread, for example through cancelUpload or enqueueUpload.
        Set<String> pending = getPendingIds(); // re-read on main thread
        if (!pending.contains(fileId)) {
            Log.d(TAG, "Recording no longer queued — skipping: " + file.getName());
            uploadNextFile(routedFolderId);
            return;
        }
        if (gpxBytes == null || gpxBytes.length == 0) {
            Log.w(TAG, "Generated GPX is empty — removing: " + file.getName());
            pending.remove(fileId);
            savePendingIds(pending);
            uploadNextFile(routedFolderId);
            return;
        }

        // Skip before touching the network: it cannot be uploaded, and the
        // queue must show that here rather than follow a request.
        final String refusedVersion = HubUploadRefusals.versionOf(file);
        // An oversized file is treated as a permanent refusal with status 413 and no network call.
        // The same file version is then skipped by both enqueueUpload and uploadNextFile until it
        // changes.
        if (HubLimits.isGpxTooLarge(gpxBytes.length)) {
            if (gpxDataStore != null) {
                gpxDataStore.releaseHiddenGeometry();
            }
            refuse(fileId, file, refusedVersion, 413, null,
                    gpxBytes.length);
            uploadNextFile(routedFolderId);
            return;
        }

        String gpxName = file.getName();
        if (gpxName == null || gpxName.isEmpty()) {
            gpxName = "recording.gpx";
        }
        // Examples: null or "" becomes "recording.gpx", "Ride" becomes "Ride.gpx", and "Ride.GPX"
        // stays as it is.
        if (!gpxName.toLowerCase().endsWith(".gpx")) {
            gpxName += ".gpx";
        }

        final String uploadName = gpxName;
        final long uploadedBytes = gpxBytes.length;
        Log.d(TAG, "Uploading recording: " + uploadName + " (" + gpxBytes.length
                + " bytes) to folder " + currentFolderId);

        apiService.uploadGpxFile(gpxBytes, uploadName, currentFolderId,
                new HubApiService.UploadCallback() {
                    @Override
                    public void onSuccess(String gpxId, long serverModifiedAt) {
                        Log.d(TAG, "Upload success: " + file.getName() + " → gpxId=" + gpxId);

                        // Free hidden geometry held by the store.
                        if (gpxDataStore != null) {
                            gpxDataStore.releaseHiddenGeometry();
                        }

                        // Mark the uploaded recording as completed in the
                        // personal progress tracker.
                        if (gpxId != null && !gpxId.isEmpty()) {
                            // Progress marking is wrapped so that any failure there cannot break
                            // the upload chain.
                            try {
                                ModulesManager mm = DMDApplication.getModulesManager();
                                PersonalProgressTracker ppt =
                                        mm != null ? mm.getPersonalProgressTracker() : null;
                                if (ppt != null) {
                                    ppt.markCompleted(
                                            PersonalProgressTracker.keyForHubGpxId(gpxId),
                                            file.getName(),
                                            CenterlineSampler.snapshotPointLists(file),
                                            0L, 0L);
                                }
                            } catch (Throwable t) {
                                Log.w(TAG, "progress mark failed for " + gpxId + ": " + t.getMessage());
                            }
                        }

                        // With a null gpxId the file is not marked as synced, yet it is still
                        // removed from the queue below and reported through onUploadComplete.
                        if (gpxId != null) {
                            // Record the server clock when the server
                            // returned one.
                            if (serverModifiedAt > 0) {
                                file.setServerModifiedAt(serverModifiedAt);
                            }
                            file.setHubGpxId(gpxId);
                            file.setSyncedAccountId(sessionManager.getUserId());
                            if (byteCacheSink != null) {
                                // The sink gets serverModifiedAt as returned, even when it is not
                                // positive and was not stored on the file.
                                byteCacheSink.cache(gpxId, gpxBytes, serverModifiedAt);
                            }
                            // Persist the folder id the file was uploaded to.
                            file.setFolderId(String.valueOf(currentFolderId));
                            gpxDataStore.updateFile(file);

                            Log.d(TAG, "Recording uploaded: " + file.getName() + " → gpxId="
                                    + gpxId + ", placed in folder id=" + currentFolderId
                                    + " (local folderId synced)");

                            HubGpxUploadManager.uploadPhotosThenPushDetails(
                                    apiService, photoResolver, file.getId(), gpxId, file);

                            // Sync map visibility with the local visible flag.
                            boolean visible = file.isVisible();
                            apiService.toggleShowOnMap(gpxId, visible,
                                    new HubApiService.SimpleCallback() {
                                @Override
                                public void onSuccess(String message) {
                                    Log.d(TAG, "show_on_map=" + visible
                                            + " set for recording: " + gpxId);
                                }
                                @Override
                                public void onError(String error) {
                                    Log.w(TAG, "Failed to set show_on_map for "
                                            + gpxId + ": " + error);
                                }
                            });
                        }

                        // Remove from queue and notify before chaining to
                        // the next upload, so the caller's onUploadComplete()
                        // runs before any onAllUploadsComplete() from the
                        // chained call.
                        Set<String> current = getPendingIds();
                        current.remove(file.getId());
                        savePendingIds(current);
                        // A success replaces any earlier refusal of this file.
                        refusals.clear("upload", file.getId());

                        if (uploadListener != null) {
                            final String uploadedFileId = file.getId();
                            mainHandler.post(() -> uploadListener.onUploadComplete(
                                    uploadedFileId, gpxId));
                        }

                        uploadNextFile(routedFolderId);
                    }

                    @Override
                    public void onHttpError(int httpCode, String message) {
                        // Non-final statuses go through onError: the file stays queued and the
                        // whole pass is retried later. Final statuses are recorded as refusals,
                        // and the chain moves on to the next file.
                        if (!HubUploadRefusals.isFinalStatus(httpCode)) {
                            onError(message); // transient — retry
                            return;
                        }
                        if (gpxDataStore != null) {
                            gpxDataStore.releaseHiddenGeometry();
                        }
                        refuse(fileId, file, refusedVersion, httpCode, message,
                                uploadedBytes);
                        uploadNextFile(routedFolderId);
                    }

                    @Override
                    public void onError(String error) {
                        Log.e(TAG, "Upload failed for " + file.getName() + ": " + error);

                        // The folder may have been deleted on the server — clear cache
                        if (error != null && (error.contains("folder") || error.contains("not found"))) {
                            Log.w(TAG, "Possible folder issue — clearing cache");
                            cachedRecordingsFolderId = null;
                            prefs.edit()
                                    .remove(KEY_RECORDINGS_FOLDER_ID)
                                    .remove(KEY_SUBFOLDER_CACHE)
                                    .apply();
                        }

                        // The file stays in the queue. The retry starts a whole new pass,
                        // including folder resolution, after RETRY_DELAY_MS.
                        retryLater();
                    }
                });
    }

    /// The HUB permanently refused this version: remember it, take the
    /// recording out of the queue, and tell the user the first time.
    private void refuse(String fileId, GpxFile file, String version, int status,
                        String message, long bytes) {
        String reason = HubUploadRefusals.reasonFor(status, message, bytes);
        Log.w(TAG,
                "HUB refused recording for good (" + status + ", " + reason
                        + ", " + bytes + " bytes): " + file.getName()
                        + " — not retried until it changes"
                        + (message != null ? " [" + message + "]" : ""));
        // record reports whether this refusal is new. The user notification appears only the first
        // time, while the listener is called on every refusal.
        boolean firstTime = refusals.record("upload",
                fileId, version, reason, status, bytes, System.currentTimeMillis());
        Set<String> current = getPendingIds();
        if (current.remove(fileId)) {
            savePendingIds(current);
        }
        if (firstTime) {
            HubGpxUploadManager.notifyRefused(
                    context, "upload", file.getName(), reason);
        }
        HubGpxUploadManager.RefusalListener listener =
                refusalListener;
        if (listener != null) {
            listener.onUploadRefused(fileId);
        }
    }

    /**
     * Retry after a delay on the main thread.
     */
    private void retryLater() {
        // processing is reset before the delayed call is posted. The retry, or any other
        // processQueue call made in the meantime, can then start a pass.
        processing.set(false);
        mainHandler.postDelayed(this::processQueue, RETRY_DELAY_MS);
    }

    private void savePendingIds(Set<String> ids) {
        // A new set is stored so later changes to the caller's set cannot change what the
        // preferences hold.
        prefs.edit().putStringSet(KEY_PENDING_IDS, new HashSet<>(ids)).apply();
    }
}
