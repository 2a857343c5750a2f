/*
 * Keeps a persisted set of local location ids and uploads them to the server one at a time. After
 * each upload it moves that place's staged photos to the new server id and uploads them too.
 * triggerUpload checks the enabled flag, login and connectivity, then runs processPendingUploads
 * through the store's background runner. That method retries staged photos, takes the
 * uploadInProgress guard and starts a chain in which each createLocation callback calls uploadNext
 * for the following id until the set is empty. Failed requests schedule a single retry on the main
 * looper 30 seconds later, and photo files are deleted only after their upload succeeds.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.utils.ImageCompressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads native (local:-prefixed) locations to the server. On success, calls
 * HubLocationStore.upgradeLocalToServer() to swap the item's id from local: to
 * the server-assigned id.
 *
 * Pending IDs are persisted to SharedPreferences so uploads survive app restarts.
 */
public class LocationUploadQueue {

    private static final String PREFS_NAME = "dmd_hub_location_upload_queue";
    private static final String KEY_PENDING_IDS = "pending_location_ids";
    /**
     * Delay before a failed location or photo request re-runs triggerUpload; scheduleRetryPost
     * keeps only the latest such retry pending.
     */
    private static final long RETRY_DELAY_MS = 30_000;

    private final Context context;
    private final HubApiService api;
    private final HubSessionStore session;
    private final HubLocationStore locationDb;
    private final SharedPreferences prefs;
    private final Handler mainHandler;

    /**
     * Set from the moment processPendingUploads starts a chain until uploadNext finds the queue
     * empty or a create request fails, so a second trigger cannot start a parallel chain while a
     * createLocation callback is still due.
     */
    private final AtomicBoolean uploadInProgress = new AtomicBoolean(false);
    /** Paths of staged photo files whose upload request has not yet completed. */
    private final Set<String> photosInFlight = ConcurrentHashMap.newKeySet();
    /**
     * Starts as true, so only a change from offline to online in setOnline starts an upload by
     * itself.
     */
    private boolean online = true;
    /**
     * Checked only in triggerUpload; turning it off stops new attempts but not a chain or photo
     * upload already running.
     */
    private volatile boolean enabled = true;

    private UploadListener listener;

    /**
     * A single instance, so removeCallbacks in scheduleRetryPost can find and replace an earlier
     * pending retry.
     */
    private final Runnable retryRunnable = this::triggerUpload;

    public interface UploadListener {
        /** Called after a location has been uploaded (upgraded to server ID). */
        void onLocationUploaded(String localId, String serverId);

        /** Called after ANY photo has been uploaded to the server (primary OR secondary). */
        void onPhotoUploaded();

        /** Called when all pending uploads are done. */
        void onQueueDrained();
    }

    public LocationUploadQueue(
            Context context,
            HubApiService api,
            HubSessionStore session,
            HubLocationStore locationDb) {
        this.context = context;
        this.api = api;
        this.session = session;
        this.locationDb = locationDb;
        // The constructor reads no queue state and sends nothing; work starts only with
        // enqueueLocation, setOnline or triggerUpload.
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    /**
     * Enqueue a location for upload.
     *
     * @param localId the "local:"-prefixed identifier of the new location
     */
    public void enqueueLocation(String localId) {
        // Ids without the local: prefix are ignored, and null is rejected before startsWith can
        // throw.
        if (localId == null || !localId.startsWith("local:")) return;

        Set<String> ids = loadPendingIds();
        if (ids.add(localId)) {
            savePendingIds(ids);
            Log.d("HubLocUpload", "Enqueued location for upload: " + localId + " (queue=" + ids.size() + ")");
        }
        // Runs even when the id was already queued, so enqueuing again also acts as a retry.
        triggerUpload();
    }

    /**
     * Seed the pending queue from the locations the store reports as pending upload.
     */
    public void seedFromStore() {
        if (locationDb == null) return;
        List<Place> pending = locationDb.getPendingUploads();
        if (pending.isEmpty()) return;

        // Adds the store's pending ids without removing any; null or already queued ids are
        // skipped, and prefs are written only when something new was added.
        Set<String> ids = loadPendingIds();
        int added = 0;
        for (Place p : pending) {
            if (p.getId() != null && ids.add(p.getId())) {
                added++;
            }
        }
        if (added > 0) {
            savePendingIds(ids);
            Log.d("HubLocUpload", "Seeded " + added + " pending locations from store");
        }
    }

    /** Runs {@link #seedFromStore()} on a background thread. */
    public void seedFromStoreAsync() {
        // Lets a caller avoid blocking on the store query; a failure is only logged and leaves the
        // queue as it was.
        new Thread(() -> {
            try {
                seedFromStore();
            } catch (Exception e) {
                Log.w("HubLocUpload", "Async seedFromStore failed: " + e.getMessage());
            }
        }, "HubLocSeed").start();
    }

    /**
     * Call when connectivity changes. Triggers upload attempt when coming back online.
     */
    public void setOnline(boolean online) {
        // Computed before the field is overwritten, so only an offline-to-online change triggers
        // an upload and repeated true calls do nothing.
        boolean wasOffline = !this.online;
        this.online = online;
        if (online && wasOffline) {
            triggerUpload();
        }
    }

    /**
     * Load pending upload IDs from SharedPreferences.
     */
    public Set<String> loadPendingIds() {
        // Returns a new copy because a set returned by getStringSet must not be modified; callers
        // change the copy and write it back with savePendingIds.
        return new HashSet<>(
                prefs.getStringSet(KEY_PENDING_IDS, new HashSet<>()));
    }

    private void savePendingIds(Set<String> ids) {
        // apply updates the in-memory prefs at once and writes to disk later, so the next
        // loadPendingIds already sees the new set.
        prefs.edit().putStringSet(KEY_PENDING_IDS, ids).apply();
    }

    /**
     * Trigger an upload attempt. Safe to call multiple times — only one upload
     * runs at a time via the AtomicBoolean guard.
     */
    public void triggerUpload() {
        // Checks run in the order enabled, login, connectivity; a failed check returns without
        // scheduling a retry.
        if (!enabled) {
            return;
        }
        if (!session.hasValidToken()) {
            Log.d("HubLocUpload", "Not logged in — location upload deferred");
            return;
        }
        if (!online) {
            Log.d("HubLocUpload", "Offline — location upload deferred");
            return;
        }
        // Runs on the store's background runner when a store exists, otherwise on the calling
        // thread.
        runWithStore(this::processPendingUploads);
    }

    private void processPendingUploads() {
        // Retry staged photos first — they can upload independently even if location data fails
        retryStagedPhotos();

        // The photo retry above runs even while a chain is active; only location creation is
        // single-flight.
        if (!uploadInProgress.compareAndSet(false, true)) return;

        try {
            seedFromStore();
            uploadNext(false);
        } finally {
            // When ids remain, uploadNext has handed one to createLocation, and that request's
            // callback either continues the chain or clears the guard on error.
            if (loadPendingIds().isEmpty()) {
                uploadInProgress.set(false);
            }
        }
    }

    private void uploadNext(boolean fromCompletion) {
        // fromCompletion is true only when called after a create request returned, so
        // onQueueDrained fires after real uploads and not for an idle trigger.
        Set<String> pending = loadPendingIds();
        if (pending.isEmpty()) {
            uploadInProgress.set(false);
            if (fromCompletion) {
                mainHandler.post(() -> {
                    if (listener != null) listener.onQueueDrained();
                });
            } else {
                Log.d("HubLocUpload", "Location upload queue empty");
            }
            return;
        }

        // The id comes from HashSet iteration order, so ids are not taken in the order they were
        // enqueued.
        String localId = pending.iterator().next();
        // Each recursive call below first removes one id, so the recursion ends once the set is
        // empty.
        Place place = locationDb.getByServerId(localId);
        if (place == null) {
            // Not in DB anymore (deleted?) — remove from queue
            pending.remove(localId);
            savePendingIds(pending);
            uploadNext(fromCompletion);
            return;
        }

        try {
            JSONObject payload = buildPayload(place);
            String userId = session.getUserId();
            // userId is captured now, so the callback upgrades the row with the user who sent the
            // request even if the session changes before the reply arrives.
            api.createLocation(payload, new LocationUploadCallback(this, localId, userId));
        } catch (Exception e) {
            Log.e("HubLocUpload", "Build payload failed for " + localId + ": " + e.getMessage(), e);
            // Remove from queue so we don't infinite-retry
            Set<String> ids = loadPendingIds();
            ids.remove(localId);
            savePendingIds(ids);
            uploadNext(fromCompletion);
        }
    }

    /**
     * Re-attempt uploading staged photos that previously failed.
     */
    public void retryStagedPhotos() {
        // Needs an API, a token and connectivity; here the staging directory is only read, never
        // created.
        if (api == null || !api.hasAuthToken() || !online) return;

        File stagingDir = getStagingDir();
        if (stagingDir == null) return;

        File[] files = stagingDir.listFiles();
        if (files == null) return;

        for (File f : files) {
            // stagedPhotoFileName turns local:7 into local_7_primary.jpg, so the local_ skip also
            // holds back photos of places not yet created until migrateStagedPhotos renames them
            // to the server id.
            String name = f.getName();
            // Skip temp screenshots (local_) — only retry registered location photos
            if (name.startsWith("local_")) continue;

            String photoId;
            boolean primary;
            // Example: 42_secondary.jpg gives photoId 42 and primary false; a name with neither
            // suffix is ignored.
            if (name.endsWith("_primary.jpg")) {
                photoId = name.substring(0, name.length() - "_primary.jpg".length());
                primary = true;
            } else if (name.endsWith("_secondary.jpg")) {
                photoId = name.substring(0, name.length() - "_secondary.jpg".length());
                primary = false;
            } else {
                continue;
            }

            uploadStagedPhoto(photoId, primary, f);
        }
    }

    /**
     * Only removes the id from the persisted set; a create request already sent for it still
     * completes, and its callback upgrades the place.
     */
    public void cancelUpload(String localId) {
        if (localId == null) return;
        Set<String> ids = loadPendingIds();
        if (ids.remove(localId)) {
            savePendingIds(ids);
            Log.d("HubLocUpload", "Cancelled location upload: id=" + localId);
        }
    }

    /** Number of photo files still staged on disk. */
    public int countStagedPhotos() {
        File dir = getStagingDir();
        if (dir == null) return 0;

        File[] files = dir.listFiles();
        if (files == null) return 0;

        // Counts every file with a photo suffix, including the local_ files that retryStagedPhotos
        // skips.
        int count = 0;
        for (File f : files) {
            String name = f.getName();
            if (name.endsWith("_primary.jpg") || name.endsWith("_secondary.jpg")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Optional strings are sent only when non-null and lists only when non-empty, while latitude,
     * longitude, public and show_on_map are always present; a JSONException propagates to
     * uploadNext, which drops the id.
     */
    private JSONObject buildPayload(Place place) throws JSONException {
        JSONObject json = new JSONObject();

        // client_token carries the local id only while the place is still local.
        if (place.isLocal()) json.put("client_token", place.getId());
        if (place.getTitle() != null) json.put("title", place.getTitle());
        if (place.getDescription() != null) json.put("description", place.getDescription());
        if (place.getShortDescription() != null) json.put("short_description", place.getShortDescription());
        if (place.getWarnings() != null) json.put("warnings", place.getWarnings());
        json.put("latitude", place.getLatitude());
        json.put("longitude", place.getLongitude());
        if (place.getRawMainCategory() != null) json.put("main_category", place.getRawMainCategory());
        if (place.getGround() != null) json.put("ground", place.getGround());
        if (place.getCrowded() != null) json.put("crowded", place.getCrowded());
        if (place.getCountry() != null) json.put("country", place.getCountry());
        if (place.getContinent() != null) json.put("continent", place.getContinent());
        if (place.getAddress() != null) json.put("address", place.getAddress());
        if (place.getRegion() != null) json.put("region", place.getRegion());
        if (place.getTags() != null) json.put("tags", place.getTags());
        if (place.getPhone() != null) json.put("phone", place.getPhone());
        if (place.getWebsite() != null) json.put("website", place.getWebsite());
        if (place.getYoutube() != null) json.put("youtube", place.getYoutube());

        if (place.getPhotos() != null) json.put("youtubes", new JSONArray(place.getPhotos()));
        if (place.getCategories() != null && !place.getCategories().isEmpty())
            json.put("category", new JSONArray(place.getCategories()));
        if (place.getBestTimes() != null && !place.getBestTimes().isEmpty())
            json.put("best_time", new JSONArray(place.getBestTimes()));
        List<String> vehicles = place.getVehicles();
        if (vehicles != null && !vehicles.isEmpty()) {
            json.put("vehicle", new JSONArray(vehicles));
        }
        json.put("public", place.isPublic());
        json.put("show_on_map", place.isShowOnMap());

        return json;
    }

    private void scheduleRetryPost() {
        // Removing the earlier callback first collapses repeated failures into one retry, timed
        // from the latest failure.
        mainHandler.removeCallbacks(retryRunnable);
        mainHandler.postDelayed(retryRunnable, RETRY_DELAY_MS);
    }

    // ------------------------------------------------------------------
    // Staged photo uploads — File I/O + HTTP POST
    // ------------------------------------------------------------------

    private static final String STAGED_DIR_PREFIX = "pending_location_images";

    private File getStagingDir() {
        File dir = new File(context.getFilesDir(), STAGED_DIR_PREFIX);
        // Null when the directory was never created, which callers treat as nothing staged; only
        // stagePhotos creates it.
        return dir.exists() ? dir : null;
    }

    /**
     * Upload staged photos for a newly assigned server id. Migrates the staging
     * files from localId → serverId, then uploads them.
     */
    private void migrateStagedPhotos(String localId, String serverId) {
        File dir = getStagingDir();
        if (dir == null) return;

        // Example: localId local:7 and serverId 42 move local_7_primary.jpg to 42_primary.jpg.
        File primaryOld = new File(dir, stagedPhotoFileName(localId, true));
        File secondaryOld = new File(dir, stagedPhotoFileName(localId, false));
        File primaryNew = new File(dir, photoFileName(serverId, true));
        File secondaryNew = new File(dir, photoFileName(serverId, false));

        // A rename is skipped when the server-named file already exists, and that existing file is
        // uploaded as it is.
        if (primaryOld.exists() && !primaryNew.exists()) primaryOld.renameTo(primaryNew);
        if (secondaryOld.exists() && !secondaryNew.exists()) secondaryOld.renameTo(secondaryNew);

        // Upload the migrated (serverId-keyed) files
        uploadStagedPhoto(serverId, true, primaryNew);
        // uploadStagedPhoto returns at once when a slot has no file, so a place with one staged
        // photo or none passes through here unchanged.
        uploadStagedPhoto(serverId, false, secondaryNew);
    }

    /** Read staged photo bytes, shrink if large, upload via API. Skips if file missing. */
    private void uploadStagedPhoto(String locationId, boolean primary, File f) {
        // Missing or empty files are skipped, which lets migrateStagedPhotos call this for both
        // slots.
        if (!f.exists() || f.length() == 0) return;
        // Keyed by absolute path, so a retry pass does not resend a file whose earlier request has
        // not answered; the entry is removed by the callback or by the catch below.
        if (!photosInFlight.add(f.getAbsolutePath())) return;
        try {
            byte[] original = readFileBytes(f);
            byte[] shrunk = ImageCompressor.shrinkForUpload(original);
            // The shrunk bytes are used only when they are non-null and strictly smaller than the
            // file.
            byte[] imageData = (shrunk != null && shrunk.length < original.length) ? shrunk : original;
            api.uploadLocationImage(locationId, imageData, primary, new PhotoUploadCallback(this, f, primary, locationId));
        } catch (Exception e) {
            photosInFlight.remove(f.getAbsolutePath());
            Log.w("HubLocUpload", "Read pending photo failed: " + e.getMessage());
        }
    }

    /** Stages a waiting place's photos (primary, secondary; null for none) where the upload takes them from. */
    public static void stagePhotos(Context context, String localId, byte[][] images) {
        File staged = new File(context.getFilesDir(), STAGED_DIR_PREFIX);
        // images[0] is the primary photo and images[1] the secondary, so the array needs at least
        // two slots; null slots are skipped, and the directory is created on the first write.
        for (int i = 0; i < 2; i++) {
            if (images[i] == null || (!staged.isDirectory() && !staged.mkdirs())) continue;
            // The file name comes from the local id, overwrites any earlier file of that name, and
            // a write failure skips only that photo.
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(staged, stagedPhotoFileName(localId, i == 0)))) {
                out.write(images[i]);
            } catch (java.io.IOException e) {
                Log.w("HubLocUpload", "photo not staged: " + e.getMessage());
            }
        }
    }

    private static String stagedPhotoFileName(String localId, boolean primary) {
        // Only the colon is replaced; photoFileName keeps server ids unchanged.
        return localId.replace(':', '_') + (primary ? "_primary.jpg" : "_secondary.jpg");
    }

    private static String photoFileName(String locationId, boolean primary) {
        return locationId + (primary ? "_primary.jpg" : "_secondary.jpg");
    }

    private static byte[] readFileBytes(File f) throws IOException {
        try (FileInputStream fis = new FileInputStream(f);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // Reads in 16 KB chunks into memory, so the whole photo is held as one array before
            // shrinking.
            byte[] buf = new byte[16384];
            int n;
            while ((n = fis.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        }
    }

    private void runWithStore(Runnable block) {
        if (locationDb != null) {
            locationDb.runInBackground(block);
        } else {
            block.run();
        }
    }

    /**
     * One instance per createLocation request, carrying the local id and the user id captured when
     * the request was sent.
     */
    private static final class LocationUploadCallback implements HubApiService.ControlCallback {
        private final LocationUploadQueue owner;
        private final String localId;
        private final String userId;

        LocationUploadCallback(LocationUploadQueue owner, String localId, String userId) {
            this.owner = owner;
            this.localId = localId;
            this.userId = userId;
        }

        @Override
        public void onSuccess(final String serverId) {
            // The row is upgraded and dequeued first, photos move only once the server id is
            // known, and uploadNext(true) continues the chain while uploadInProgress stays set.
            owner.runWithStore(() -> {
                owner.locationDb.upgradeLocalToServer(localId, serverId, userId);

                Set<String> ids = owner.loadPendingIds();
                ids.remove(localId);
                owner.savePendingIds(ids);

                Log.i("HubLocUpload", "Uploaded location " + localId + " → " + serverId);

                owner.migrateStagedPhotos(localId, serverId);

                owner.mainHandler.post(() -> {
                    if (owner.listener != null) {
                        owner.listener.onLocationUploaded(localId, serverId);
                    }
                });

                owner.uploadNext(true);
            });
        }

        @Override
        public void onCancel() {
            // Create succeeded server-side but returned no location id. Dequeue so
            // the next processPendingUploads() does NOT re-create the same location
            // (which would duplicate it on the server).
            Log.w("HubLocUpload", "Create for " + localId
                    + " returned no id — the row is on the server; dequeued so a retry cannot duplicate it");
            Set<String> ids = owner.loadPendingIds();
            ids.remove(localId);
            owner.savePendingIds(ids);
            // Continues the chain on the store runner with the guard still set, as onSuccess does.
            owner.runWithStore(() -> owner.uploadNext(true));
        }

        @Override
        public void onError(String error) {
            Log.w("HubLocUpload", "Upload failed for " + localId + ": " + error + " — will retry in 30s");
            // Clears the guard so the delayed retry or any other trigger can start a new chain;
            // the id stays queued.
            owner.uploadInProgress.set(false);
            owner.scheduleRetryPost();
        }
    }

    private static final class PhotoUploadCallback implements HubApiService.TextCallback {
        private final LocationUploadQueue owner;
        private final File file;
        private final boolean primary;
        /**
         * Holds the id passed to uploadLocationImage, which is the server id for migrated or
         * retried photos.
         */
        private final String localId;

        PhotoUploadCallback(LocationUploadQueue owner, File f, boolean primary, String locationId) {
            this.file = f;
            this.primary = primary;
            this.localId = locationId;
            this.owner = owner;
        }

        @Override
        public void onSuccess(String message) {
            // The file is deleted before its path leaves photosInFlight, so a concurrent retry
            // pass finds no file instead of resending it.
            file.delete();
            owner.photosInFlight.remove(file.getAbsolutePath());
            Log.i("HubLocUpload", "Uploaded " + (primary ? "primary" : "secondary")
                    + " photo for " + localId);

            // Checked here to skip posting when there is no listener, and again inside the post
            // because the listener may be replaced before it runs.
            if (owner.listener != null) {
                owner.mainHandler.post(() -> {
                    if (owner.listener != null) owner.listener.onPhotoUploaded();
                });
            }
        }

        @Override
        public void onError(String error) {
            Log.w("HubLocUpload", "Photo upload failed for " + localId
                    + " (" + (primary ? "primary" : "secondary") + "): " + error
                    + " — staged on disk for retry");
            // The file stays on disk, and freeing its path lets the retry, which reaches
            // retryStagedPhotos through triggerUpload, send it again.
            owner.photosInFlight.remove(file.getAbsolutePath());
            owner.scheduleRetryPost();
        }
    }
}
