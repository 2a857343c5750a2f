package com.renvaren.dmdplayground.map.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Single source of truth for where downloaded vector map files live on disk.
 *
 * <p>Two modes are supported:
 * <ul>
 *   <li><b>Internal</b> (default): {@code <app external files>/Maps}, or the app files dir when
 *       no external files dir is available.</li>
 *   <li><b>SD card</b>: {@code <sd-card-app-files>/Maps}. Falls back to internal when no usable
 *       card is mounted.</li>
 * </ul>
 */
public abstract class MapStorageLocator {

    public static final String MODE_INTERNAL = "internal";
    public static final String MODE_SD = "sd";

    private static final String PREFS = "DMDPlayground_Maps";
    public static final String KEY_STORAGE_MODE = "map_storage_mode";

    /** Process-wide cached resolved root. {@code null} until first resolution or when invalidated. */
    public static volatile CachedRoot currentRoot;

    /** How long a resolved root is served from the cache. */
    private static final long ROOT_CACHE_TTL_MS = 5_000;

    /**
     * True while a background refresh is queued or running, so the main thread starts at most one
     * at a time.
     */
    public static final AtomicBoolean refreshing = new AtomicBoolean(false);

    /**
     * Dedicated single-thread executor for background root refreshes, so an expired cache never
     * makes the main thread resolve the root itself.
     */
    public static final ExecutorService refreshExecutor = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread, so a queued refresh does not keep the process alive.
        Thread t = new Thread(r, "map-root-refresh");
        t.setDaemon(true);
        return t;
    });

    /**
     * Immutable snapshot of a resolved maps root and the moment it was computed. {@code mode} is
     * compared against the live setting on every read so a settings change mid-session takes
     * effect immediately (the call site notices the mismatch and refreshes synchronously once).
     */
    public static final class CachedRoot {
        public final File dir;
        public final String mode;
        /**
         * Taken from SystemClock.elapsedRealtime rather than wall-clock time, so clock changes do
         * not affect expiry.
         */
        public final long resolvedAtMillis;

        public CachedRoot(File dir, String mode, long resolvedAtMillis) {
            this.dir = dir;
            this.mode = mode;
            this.resolvedAtMillis = resolvedAtMillis;
        }
    }

    /**
     * Returns the current maps root directory. Never returns {@code null}.
     *
     * <p>The result is cached for {@link #ROOT_CACHE_TTL_MS} ms. Use {@link #clearRoot()} to drop
     * the cache immediately when settings change.
     *
     * <p>When the cached entry for the current mode has expired and the caller is on the main
     * thread, a single background refresh is started (via {@link #refreshExecutor}) and the stale
     * value is returned. Any other thread, or a missing cache / changed mode, resolves the root
     * synchronously.
     */
    @NonNull
    public static File getRoot(@NonNull Context context) {
        // The mode is read on every call. A cached entry for a different mode is ignored and the
        // root is resolved synchronously.
        String mode = getStorageMode(context);
        CachedRoot cached = currentRoot;
        if (cached != null && cached.mode.equals(mode)) {
            long age = SystemClock.elapsedRealtime() - cached.resolvedAtMillis;
            if (age < ROOT_CACHE_TTL_MS) {
                return cached.dir;
            }
            // TTL expired on the UI thread: spawn a background refresh unless one is already
            // running, and return the stale value immediately.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (refreshing.compareAndSet(false, true)) {
                    // The application context is captured so the queued task does not hold the
                    // caller's context.
                    Context appContext = context.getApplicationContext();
                    try {
                        refreshExecutor.execute(() -> {
                            try {
                                resolveRoot(appContext);
                            } catch (Throwable t) {
                                Log.w("MapStorageLocator", "root refresh failed: " + t.getMessage());
                            } finally {
                                // Cleared in finally, so a failed resolve does not block later
                                // refreshes.
                                refreshing.set(false);
                            }
                        });
                    } catch (Throwable t) {
                        // Executor rejected the task — drop the flag and keep using stale.
                        refreshing.set(false);
                    }
                }
                return cached.dir;
            }
        }
        // Off the main thread, with no cache or with a changed mode, this resolves synchronously
        // and may touch disk.
        return resolveRoot(context);
    }

    /** Internal-storage maps dir: {@code <app external files>/Maps} where available, else an app files fallback. */
    @NonNull
    public static File getInternalMapsDir(@NonNull Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        // Creation is best-effort: the path is returned whether or not mkdirs succeeds.
        File dir = new File(base, "Maps");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Returns the SD-card maps dir if a usable card is found, otherwise {@code null}.
     * Forces the directory to exist if creatable.
     */
    @Nullable
    public static File getSdMapsDir(@NonNull Context context) {
        File sdRoot = findSdRoot(context);
        if (sdRoot == null) return null;
        File dir = new File(sdRoot, "Maps");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** The currently selected storage mode. */
    @NonNull
    public static String getStorageMode(@NonNull Context context) {
        return getPrefs(context).getString(KEY_STORAGE_MODE, MODE_INTERNAL);
    }

    /**
     * True when SD mode is selected but {@code dir} is the internal maps dir, i.e. the root fell
     * back to internal storage.
     */
    public static boolean isInternalFallback(@NonNull Context context, @Nullable File dir) {
        if (dir != null && MODE_SD.equals(getStorageMode(context))) {
            File internal = getInternalMapsDir(context);
            // Absolute paths are compared, so two File objects built differently for the same
            // location still match.
            if (internal != null && internal.getAbsolutePath().equals(dir.getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }

    /** True for an existing directory whose path does not start with {@code /dev/null}. */
    public static boolean isUsableDir(@Nullable File dir) {
        if (dir == null) {
            return false;
        }
        if (dir.getAbsolutePath().startsWith("/dev/null")) {
            return false;
        }
        return dir.isDirectory();
    }

    /** True when the user has opted into the SD-card maps path. */
    public static boolean isSdMode(@NonNull Context context) {
        return MODE_SD.equals(getStorageMode(context));
    }

    /** True if a usable SD card path is currently mounted. */
    public static boolean hasSdCard(@NonNull Context context) {
        return findSdRoot(context) != null;
    }

    /** True when the user has SD mode selected but no usable card is mounted. */
    public static boolean isSdUnavailable(@NonNull Context context) {
        return isSdMode(context) && !hasSdCard(context);
    }

    /**
     * Sets the storage mode; anything other than {@link #MODE_SD} is stored as
     * {@link #MODE_INTERNAL}. Does not move existing files.
     *
     * <p>Invalidates {@link #currentRoot} so the next {@link #getRoot(Context)} call resolves
     * against the new mode.
     */
    public static void setStorageMode(@NonNull Context context, @NonNull String mode) {
        // Any unknown value is stored as internal. apply() writes asynchronously, but
        // SharedPreferences updates its in-memory copy at once, so the next getStorageMode already
        // sees the new mode.
        if (!MODE_SD.equals(mode)) mode = MODE_INTERNAL;
        getPrefs(context).edit().putString(KEY_STORAGE_MODE, mode).apply();
        // Cleared after the write, so the next getRoot resolves for the new mode instead of
        // serving the old directory.
        clearRoot();
    }

    /** Drop the cached resolved root. */
    public static void clearRoot() {
        currentRoot = null;
    }

    /**
     * Best-effort human-readable description of the primary external files dir and every
     * external files dir entry with its state, removable/emulated flags and writability.
     */
    @NonNull
    public static String describeVolumes(@NonNull Context context) {
        StringBuilder sb = new StringBuilder();
        try {
            File primary = context.getExternalFilesDir(null);
            sb.append("primary=").append(primary != null ? primary.getAbsolutePath() : "null");
            File[] external = context.getExternalFilesDirs(null);
            sb.append(", entries=").append(external != null ? external.length : 0);
            if (external != null) {
                for (int i = 0; i < external.length; i++) {
                    File f = external[i];
                    sb.append("\n  [").append(i).append("] ");
                    if (f == null) {
                        sb.append("null");
                        continue;
                    }
                    sb.append(f.getAbsolutePath());
                    String state = "err";
                    // Each probe has its own try, so a failing call prints err for that field only
                    // and the listing continues.
                    try { state = Environment.getExternalStorageState(f); } catch (Exception ignored) {}
                    sb.append(" state=").append(state);
                    try { sb.append(" removable=").append(Environment.isExternalStorageRemovable(f)); } catch (Exception ignored) { sb.append(" removable=err"); }
                    try { sb.append(" emulated=").append(Environment.isExternalStorageEmulated(f)); } catch (Exception ignored) { sb.append(" emulated=err"); }
                    try { sb.append(" canWrite=").append(f.canWrite()); } catch (Exception ignored) { sb.append(" canWrite=err"); }
                }
            }
        } catch (Exception e) {
            sb.append(" describeVolumes failed: ").append(e.getMessage());
        }
        return sb.toString();
    }

    /**
     * Finds the SD-card files dir (the {@code Android/data/.../files} dir on the card). Prefers the
     * first mounted, writable, removable and non-emulated secondary volume; otherwise the first
     * mounted, writable secondary volume. Returns {@code null} if there is none.
     */
    @Nullable
    public static File findSdRoot(@NonNull Context context) {
        try {
            File primary = context.getExternalFilesDir(null);
            File[] candidates = context.getExternalFilesDirs(null);
            if (candidates == null) return null;

            File bestRemovable = null;
            File bestAny = null;
            for (File f : candidates) {
                if (f == null) continue;
                // The primary external dir is skipped, so only secondary volumes qualify.
                if (primary != null && f.getAbsolutePath().equals(primary.getAbsolutePath())) continue;

                String state = null;
                try { state = Environment.getExternalStorageState(f); } catch (Exception ignored) {}
                if (!Environment.MEDIA_MOUNTED.equals(state)) continue;

                // Create the app dir on the volume so the write check below is meaningful.
                try {
                    if (!f.exists()) f.mkdirs();
                } catch (Exception ignored) {}
                if (!f.canWrite()) continue;

                try {
                    // The first removable, non-emulated volume wins at once. If this check throws,
                    // the volume can still become the fallback.
                    if (Environment.isExternalStorageRemovable(f) && !Environment.isExternalStorageEmulated(f)) {
                        bestRemovable = f;
                        break;
                    }
                } catch (Exception ignored) {}

                // Otherwise the first mounted, writable volume is kept as the fallback.
                if (bestAny == null) {
                    bestAny = f;
                }
            }
            return bestRemovable != null ? bestRemovable : bestAny;
        } catch (Exception e) {
            Log.w("MapStorageLocator", "getSdFilesDir failed: " + e.getMessage());
            return null;
        }
    }

    @NonNull
    public static SharedPreferences getPrefs(@NonNull Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Resolves the maps root for the current mode and caches it. In SD mode without a usable
     * card it falls back to the internal maps dir.
     */
    @NonNull
    public static File resolveRoot(@NonNull Context context) {
        String mode = getStorageMode(context);
        File root;
        if (MODE_SD.equals(mode)) {
            File sd = getSdMapsDir(context);
            if (sd != null) {
                root = sd;
            } else {
                Log.w("MapStorageLocator", "SD storage selected but no usable card mounted — falling back to internal");
                root = getInternalMapsDir(context);
            }
        } else {
            root = getInternalMapsDir(context);
        }
        // Every resolve caches the directory with the mode it was resolved for. An SD-mode
        // fallback to internal is therefore cached too and retried only after the 5 s TTL.
        currentRoot = new CachedRoot(root, mode, SystemClock.elapsedRealtime());
        return root;
    }
}
