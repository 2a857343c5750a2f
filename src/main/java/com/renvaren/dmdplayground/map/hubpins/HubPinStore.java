package com.renvaren.dmdplayground.map.hubpins;

import java.io.File;
import java.util.List;

/**
 * Per-category disk cache + silent refresh of hub pins.
 *
 * - the list is cached per category on disk and served instantly
 * - a sync reads the hub's "for_map" data of the category in one compact request
 */
public final class HubPinStore {

    private static final String TAG = "HubPinStore";

    public interface Callback {
        void onLoaded(HubPinCategory category, List<HubPin> pins, boolean fromServer);
    }

    /**
     * The age check uses the file's lastModified. writeFile only touches the file after an
     * accepted server answer, so the 6 hours count from the last good sync.
     */
    private static final long CACHE_FRESH_MS = 6L * 60L * 60L * 1000L;       // a cache fresher than this fires no background sync
    private static final long RETRY_EMPTY_MS = 10L * 60L * 1000L;            // retry cooldown while a cached answer exists
    private static final long RETRY_FULL_MS  = 30_000L;                      // retry cooldown with no cached answer yet

    /**
     * Every refresh runs in order on this one low-priority thread, so lastFetchTimes is only read
     * and written here. runInBackground uses the same thread, so overlay filter builds wait in
     * line behind a running fetch.
     */
    public static final java.util.concurrent.ExecutorService executor =
        java.util.concurrent.Executors.newSingleThreadExecutor(new java.util.concurrent.ThreadFactory() {
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "HubPinStore");
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
        });
    public static final android.os.Handler mainHandler =
        new android.os.Handler(android.os.Looper.getMainLooper());

    public static void runInBackground(Runnable r) { executor.execute(r); }
    public static void runOnMain(Runnable r) { mainHandler.post(r); }

    public static String readFile(File f) {
        // Any read error gives an empty string instead of an exception.
        try { return new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8); }
        catch (Exception e) { return ""; }
    }

    public static void writeFile(File f, String content) {
        // Atomic write via a .tmp file so a crash mid-write never leaves a truncated cache.
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp)) {
            fos.write(content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Not fatal: the data works this session, only the disk cache is lost.
            android.util.Log.w(TAG, "keep failed: " + e.getMessage());
            return;
        }
        // If the rename fails, the temp file is deleted and the previous cache file stays as it
        // was.
        if (!tmp.renameTo(f)) tmp.delete();
    }

    public final android.content.Context appContext;
    public final com.renvaren.dmdplayground.hub.HubApiService hubApi;
    // Last for_map fetch attempt per category (ms), indexed by HubPinCategory ordinal.
    public final long[] lastFetchTimes = new long[HubPinCategory.values().length];

    public HubPinStore(android.content.Context context,
                       com.renvaren.dmdplayground.hub.HubApiService hubApi) {
        // Only the application context is kept, not the one passed in.
        this.appContext = context.getApplicationContext();
        this.hubApi = hubApi;
    }

    // --- Cache files ---

    public final File fileFor(HubPinCategory category) {
        File dir = new File(appContext.getFilesDir(), "hub_pins");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return new File(dir, category.key + ".json");
    }

    // --- Sync ---

    /**
     * Refreshes a category without interrupting the user: the cached list is
     * delivered first, then a sync runs only when there is no cache, the cache is
     * older than 6h, or the refresh is forced.
     */
    public void refresh(HubPinCategory category, boolean force, Callback callback) {
        executor.execute(() -> {
            File file = fileFor(category);
            final boolean haveCache = file.exists() && file.length() > 0L;
            // The cached list is delivered before any network work. The callback can therefore
            // fire twice: first with fromServer false, then with true.
            if (haveCache) {
                List<HubPin> cached = HubPin.fromJsonArray(category, readFile(file));
                mainHandler.post(() -> callback.onLoaded(category, cached, false));
            }

            long now = System.currentTimeMillis();
            boolean cacheFresh = haveCache && (now - file.lastModified()) <= CACHE_FRESH_MS;
            if (cacheFresh && !force) return; // a fresh cache is enough -> no API call

            // Client-side cooldown per category: 30 s with no cache yet, 10 min with a cache.
            long cooldownMs = haveCache ? RETRY_EMPTY_MS : RETRY_FULL_MS;
            if (now - lastFetchTimes[category.ordinal()] < cooldownMs && !force) return;
            // The time is stamped before the request, so a failed or rejected answer also starts
            // the cooldown. The array starts at 0, so the first call for a category always passes.
            lastFetchTimes[category.ordinal()] = now;

            // One single compact read through the hub.
            if (hubApi == null) return;
            try {
                String json = hubApi.getForMapData(category.key);
                if (HubPin.hasMore(json)) {
                    // A server state without the for_map read yet - keep cache, fire no rebuild.
                    android.util.Log.w(TAG, category.key + ": the server has no for_map read yet");
                    return;
                }
                List<HubPin> fresh = HubPin.fromJsonArray(category, json);
                // An empty result without an "items" key is not a valid answer: keep the cache.
                if (fresh.isEmpty() && !json.contains("\"items\"")) {
                    android.util.Log.w(TAG, category.key + ": no items in the answer");
                    return;
                }
                // The file is written before the callback is posted, so its mtime already marks
                // this sync.
                writeFile(file, json);
                android.util.Log.d(TAG, category.key + ": " + fresh.size() + " pins from the HUB");
                mainHandler.post(() -> callback.onLoaded(category, fresh, true));
            } catch (Exception e) {
                android.util.Log.w(TAG, category.key + " read failed: " + e.getMessage());
            }
        });
    }


}
