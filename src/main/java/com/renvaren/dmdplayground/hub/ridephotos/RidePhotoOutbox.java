package com.renvaren.dmdplayground.hub.ridephotos;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.ridephotos.RidePhotoUpload.UploadResult;
import com.renvaren.dmdplayground.utils.ImageCompressor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The phone's store-and-forward queue for ride photos.
 *
 * Photos wait on disk in a {@link PhotoQueue} and go to the hub one at a time, oldest first,
 * whenever a sender is set, it reports a connection and the option is enabled. A photo leaves the
 * queue once the hub accepted or refused it; otherwise it is tried again later.
 *
 * Disk work runs on a single worker thread; the sending state and the listeners live on the main
 * thread. Everything reads the outbox through {@link #addListener}.
 */
public final class RidePhotoOutbox {

    private static final String TAG = "RidePhotoOutbox";

    /**
     * This wait applies both when sending is not possible and after an attempt that asked for a
     * retry.
     */
    private static final long RIDE_PHOTO_RETRY_DELAY_MS = 60_000L;

    /** Called on the main thread after every change, and once after start-up. */
    public interface ChangeListener {
        void onChanged();
    }

    /** Tells whether a photo was queued. */
    public interface SaveCallback {
        void onSaved(boolean ok);
    }

    public static volatile RidePhotoOutbox instance;

    /**
     * Double-checked locking: volatile makes the unlocked first read see a fully built outbox. The
     * application context keeps the singleton from holding an activity.
     */
    public static RidePhotoOutbox getInstance(Context context) {
        RidePhotoOutbox cached = instance;
        if (cached != null) return cached;
        synchronized (RidePhotoOutbox.class) {
            if (instance == null) {
                instance = new RidePhotoOutbox(context.getApplicationContext());
            }
            return instance;
        }
    }

    // The on-disk queue; its methods are synchronized.
    public final PhotoQueue store;

    // Written by the worker, read on any thread.
    public volatile int pendingCount;

    // Main-thread state: the sender and its connected / enabled checks.
    public HubApiService sender;
    /**
     * Until start() sets real checks, "not connected" makes sendNext only schedule retries.
     */
    public BooleanSupplier connectedCheck = () -> false;
    public BooleanSupplier enabledCheck = () -> true;

    public boolean busy;
    public boolean networkWatched;

    public final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

    /** Refusal messages for the user. In memory only. */
    public final List<String> refusals = new ArrayList<>();

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** One worker thread: all disk work, and at most one photo being prepared at a time. */
    public final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "RidePhotoOutbox");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    /**
     * One Runnable instance, so removeCallbacks can cancel a pending retry before another is
     * posted.
     */
    public final Runnable retryTask = this::sendNext;

    public RidePhotoOutbox(Context appContext) {
        this.context = appContext;
        this.store = new PhotoQueue(new File(appContext.getFilesDir(), "ride_photos"));
        // Count whatever was left over from a previous run.
        worker.execute(() -> {
            pendingCount = store.size();
            notifyListeners();
        });
    }

    // -------------------------------------------------------------------------------------
    // Entry point
    // -------------------------------------------------------------------------------------

    /**
     * Queues a freshly taken photo: the original goes to the gallery, a compressed copy into the
     * queue. Runs on the worker; the callback gets the result on the main thread.
     *
     * @param jpeg    the freshly captured original.
     * @param takenAt capture time in ms.
     */
    public void addPhoto(byte[] jpeg, long takenAt, double lat, double lon,
                         SaveCallback callback) {
        worker.execute(() -> {
            boolean queued = false;
            try {
                // Compressed copy for the upload.
                byte[] forUpload = ImageCompressor.shrinkForUpload(jpeg);
                if (forUpload != null) {
                    // The gallery keeps the original; the queue keeps the compressed copy.
                    saveToGallery(jpeg, takenAt);
                    RidePhoto photo = new RidePhoto(UUID.randomUUID().toString(),
                            takenAt, lat, lon);
                    queued = store.enqueue(photo, forUpload);
                    pendingCount = store.size();
                }
            } catch (OutOfMemoryError | RuntimeException e) {
                // A broken frame is logged and not queued.
                Log.w(TAG, "Ride photo not kept: " + e);
            }
            boolean result = queued;
            mainHandler.post(() -> {
                notifyListeners();
                if (callback != null) callback.onSaved(result);
                // Sending starts right away; sendNext returns by itself when busy or nothing is
                // pending.
                sendNext();
            });
        });
    }

    /** The queued JPEG of a photo. */
    public File fileFor(RidePhoto photo) {
        return store.fileFor(photo);
    }

    /** Everything queued, oldest capture first. */
    public List<RidePhoto> queuedPhotos() {
        return store.snapshot();
    }

    /**
     * Hands the outbox a sender and its checks. Re-calling is safe; photos queued before that
     * start going up on their own.
     */
    public void start(HubApiService newSender,
                      BooleanSupplier connectedCheck,
                      BooleanSupplier enabledCheck) {
        this.sender = newSender;
        // Passing null keeps the check that was set before.
        if (connectedCheck != null) this.connectedCheck = connectedCheck;
        if (enabledCheck != null) this.enabledCheck = enabledCheck;
        watchNetwork();
        mainHandler.post(this::sendNext);
    }

    /** Gives the sender back; only the sender that is currently set is released. */
    public void stop(HubApiService ownedSender) {
        // A stale owner calling stop after another start cannot clear the newer sender.
        if (ownedSender == null || sender != ownedSender) return;
        sender = null;
        // Back to the defaults, so sendNext only schedules retries until the next start.
        connectedCheck = () -> false;
        enabledCheck = () -> true;
    }

    /** Tries again as soon as a network becomes available. */
    public final void watchNetwork() {
        // Registered once per outbox and never unregistered, so repeated start calls add no
        // further callbacks.
        if (networkWatched) return;
        networkWatched = true;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // This runs off the main thread; sendNext reposts itself to the main
                        // thread.
                        if (pendingCount > 0) sendNext();
                    }
                });
            }
        } catch (RuntimeException e) {
            // Without the watch the retry timer still drains the queue.
            Log.w(TAG, "No network watch: " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------------------
    // Sending
    // -------------------------------------------------------------------------------------

    /** One photo at a time, main thread. When it cannot send now, it tries again later. */
    public void sendNext() {
        // busy, sender and the checks are main-thread state, so calls from other threads hop over
        // first.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::sendNext);
            return;
        }
        // Any pending retry is cancelled first so at most one is ever scheduled.
        mainHandler.removeCallbacks(retryTask);
        // busy means one photo is in flight; further calls wait until applyResult clears it.
        if (busy || pendingCount == 0) return;
        if (sender == null || !connectedCheck.getAsBoolean() || !enabledCheck.getAsBoolean()) {
            // No sender, no connection or switched off: try again later.
            mainHandler.postDelayed(retryTask, RIDE_PHOTO_RETRY_DELAY_MS);
            return;
        }
        // Set before the worker reads the file, so a second sendNext in between cannot start a
        // second upload.
        busy = true;
        notifyListeners();
        worker.execute(() -> {
            // Oldest queued photo first.
            RidePhoto next = store.peek();
            byte[] bytes = null;
            if (next != null) {
                try {
                    bytes = Files.readAllBytes(fileFor(next).toPath());
                } catch (IOException e) {
                    // An unreadable file cannot be sent again; it is dropped instead of retried.
                    Log.w(TAG, "Ride photo unreadable, dropped: " + e.getMessage());
                }
            }
            final byte[] finalBytes = bytes;
            // next may be null if a discard emptied the queue meanwhile; sendPhoto then only
            // clears busy.
            mainHandler.post(() -> sendPhoto(next, finalBytes));
        });
    }

    public final void sendPhoto(RidePhoto photo, byte[] bytes) {
        // The queue was emptied between the count check and the read: nothing to send, just
        // release busy.
        if (photo == null) {
            busy = false;
            notifyListeners();
            return;
        }
        if (bytes == null || bytes.length == 0) {
            // A photo that cannot be sent must not loop: REFUSED takes it out of the queue and
            // surfaces it to the user.
            applyResult(photo, UploadResult.REFUSED, null);
            return;
        }
        if (sender == null) {
            // The sender was released meanwhile: release busy; sendNext schedules a retry.
            busy = false;
            notifyListeners();
            sendNext();
            return;
        }
        sender.uploadRidePhoto(photo, bytes, new HubApiService.DownloadCallback2() {
            @Override
            public void onSuccess(String path) {
                Log.d(TAG, "Ride photo sent"
                        + (path != null ? " onto " + path : ", waits for its recording"));
                applyResult(photo, UploadResult.DONE, null);
            }

            @Override
            public void onDetailedResult(String message, int code, boolean refusable) {
                // The answer is already a failure here; refusable and the code decide between
                // REFUSED and RETRY.
                UploadResult result = RidePhotoUpload.resultFor(false, code, refusable);
                Log.w(TAG, "Ride photo " + result + " [" + code + "]: " + message);
                applyResult(photo, result, message);
            }
        });
    }

    // -------------------------------------------------------------------------------------
    // Answers and discarding
    // -------------------------------------------------------------------------------------

    public List<String> getRefusals() {
        // A copy, so callers cannot change the list.
        return new ArrayList<>(refusals);
    }

    public void clearRefusals() {
        if (refusals.isEmpty()) return;
        refusals.clear();
        notifyListeners();
    }

    /** Removes a photo and its file from the queue. */
    public void discardPhoto(RidePhoto photo, Runnable afterRemoved) {
        worker.execute(() -> {
            store.remove(photo.id);
            pendingCount = store.size();
            mainHandler.post(() -> {
                notifyListeners();
                if (afterRemoved != null) afterRemoved.run();
            });
        });
    }

    // -------------------------------------------------------------------------------------
    // Gallery and observation
    // -------------------------------------------------------------------------------------

    /** Copies the original frame to Pictures/DMD2 in the gallery. */
    public final void saveToGallery(byte[] jpeg, long takenAt) {
        // Before Android 10 no gallery copy is written at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || jpeg == null) {
            // RELATIVE_PATH and IS_PENDING need Android 10.
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME,
                "DMD2_ride_" + fmt.format(new Date(takenAt)) + ".jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/DMD2");
        values.put(MediaStore.MediaColumns.DATE_TAKEN, takenAt);
        // The entry stays pending until the bytes are written, and only then is it cleared below.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Images.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri == null) return;
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) throw new IOException("no stream");
                out.write(jpeg);
            }
            values = new ContentValues();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        } catch (IOException | RuntimeException e) {
            // Only the gallery copy is lost; the queued upload is unaffected.
            if (uri != null) try {
                resolver.delete(uri, null, null);
            } catch (RuntimeException ignored) {
            }
            Log.w(TAG, "Gallery copy failed: " + e.getMessage());
        }
    }

    public void addListener(ChangeListener listener) {
        // The same listener is never added twice.
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isEnabled() {
        return enabledCheck.getAsBoolean();
    }

    public HubApiService getSender() {
        return sender;
    }

    /** A sender is set and reports a connection. */
    public boolean canSend() {
        return sender != null && connectedCheck.getAsBoolean();
    }

    /** Listeners are always called on the main thread; a failing one is logged. */
    public final void notifyListeners() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::notifyListeners);
            return;
        }
        // Iterating the copy-on-write list lets a listener remove itself inside onChanged.
        for (ChangeListener listener : listeners) {
            try {
                listener.onChanged();
            } catch (RuntimeException e) {
                Log.w(TAG, "listener", e);
            }
        }
    }

    public final void applyResult(RidePhoto photo, UploadResult result, String message) {
        if (result == UploadResult.REFUSED) {
            // The refusal is recorded at once on the main thread, with the generic text when the
            // hub sent no message.
            refusals.add(message != null && !message.isEmpty()
                    ? message : context.getString(ResourceIds2.ridePhotoRefused));
        }
        worker.execute(() -> {
            // A retry keeps the photo and counts the failure; anything else removes it.
            if (result == UploadResult.RETRY) {
                store.markFailed(photo.id, message);
            } else {
                store.remove(photo.id);
            }
            pendingCount = store.size();
            mainHandler.post(() -> {
                // busy is cleared only after the store is updated, so the next sendNext sees the
                // new head of the queue.
                busy = false;
                notifyListeners();
                // After RETRY the full delay passes before the next attempt, so a failing head
                // photo is not retried in a tight loop. Other outcomes move on to the next photo
                // at once.
                if (result == UploadResult.RETRY) {
                    mainHandler.postDelayed(retryTask, RIDE_PHOTO_RETRY_DELAY_MS);
                } else {
                    sendNext();
                }
            });
        });
    }

    /**
     * No location gives Long.MAX_VALUE, so any age limit rejects it.
     */
    public static long ageMillis(Location location) {
        if (location == null) return Long.MAX_VALUE;
        long fixNanos = location.getElapsedRealtimeNanos();
        // The elapsed-realtime clock is preferred because wall-clock changes do not move it. For
        // example, a 5_000_000_000 ns difference gives 5000 ms. getTime is the fallback when the
        // fix has no elapsed time.
        if (fixNanos > 0) {
            return (SystemClock.elapsedRealtimeNanos() - fixNanos) / 1_000_000L;
        }
        return System.currentTimeMillis() - location.getTime();
    }
}
