/*
 * Downloads images by URL into a folder on disk, keeps decoded bitmaps in a memory LRU, and hands
 * results to the main thread. download writes each response to a temp file and renames it into
 * place only after size and image-bounds checks. A 404 leaves a marker file so the URL is skipped
 * from then on, and any other failure sets a 60-second back-off. prefetch, loadAsync and display
 * all run download on a shared four-thread pool, then decode with loadBitmap or loadCircleBitmap.
 * The back-off map, pending set, pool and counter are static, so every instance shares them.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import com.renvaren.dmdplayground.utils.HttpClientHolder;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LocationImageCache {

    /**
     * Called synchronously on whichever thread ran download, once per newly stored file; a
     * throwing listener is logged and does not stop the others.
     */
    public interface CacheListener {
        void onCached(String url);
    }

    public final CopyOnWriteArrayList<CacheListener> listeners =
            new CopyOnWriteArrayList<>();

    public void addListener(CacheListener l) {
        // Null and already-registered listeners are ignored, so each listener hears about a stored
        // file once.
        if (l != null && !listeners.contains(l)) listeners.add(l);
    }
    public void removeListener(CacheListener l) { listeners.remove(l); }

    /**
     * Maps a cache file's absolute path to an elapsedRealtime deadline; that clock counts from
     * boot and ignores wall-clock changes, so a back-off cannot be skipped by changing the time.
     */
    public static final Map<String, Long> retryAfter = new java.util.concurrent.ConcurrentHashMap<>();
    private static final long RETRY_DELAY_MS = 60_000;

    public void download(String url) {
        if (url == null || url.isEmpty()) return;
        File file = fileFor(url);
        // Any non-empty file counts as a complete image, which is why partial data never lands
        // under this name.
        if (file.exists() && file.length() > 0) return;

        File missMarker = missMarkerFor(url);
        // A marker from an earlier 404 blocks the URL until clearAll deletes it.
        if (missMarker.exists()) return;

        // The absolute path is the same key that prefetch and loadBitmap use for back-off.
        String key = file.getAbsolutePath();
        if (isInBackoff(key)) return;

        Request request;
        // OkHttp's builder throws IllegalArgumentException for URLs that are not http or https, so
        // such a URL is only rejected again once its 60 seconds have passed.
        try {
            request = new Request.Builder()
                    .url(url)
                    .header("Accept", "image/*")
                    .build();
        } catch (IllegalArgumentException e) {
            android.util.Log.w(TAG, "Not an http(s) URL: " + url);
            retryAfter.put(key, SystemClock.elapsedRealtime() + RETRY_DELAY_MS);
            return;
        }

        // Only a stored image or a 404 clears the back-off; every other outcome retries later.
        boolean failed = true;
        File tmp = null;
        try {
            try (Response response = HttpClientHolder.getClient().newCall(request).execute()) {
                ResponseBody body = response.body();

                // contentLength is -1 when the server sends no length, so only a declared oversize
                // is refused here; the copy loop checks the real byte count.
                if (response.code() == 200
                        && body != null && body.contentLength() > MAX_CACHE_SIZE_BYTES) {
                    android.util.Log.w(TAG, "Too large (" + body.contentLength() + " B): " + url);
                } else if (response.code() == 200 && body != null) {
                    if (!cacheDir.exists()) cacheDir.mkdirs();

                    // The temp file sits in the cache folder, so the later rename stays on one
                    // filesystem. Concurrent downloads of the same URL each get their own temp
                    // name.
                    tmp = File.createTempFile("dl_", ".part", cacheDir);
                    long total = 0;
                    try (InputStream in = body.byteStream();
                         FileOutputStream out = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            total += n;
                            // The chunk that crosses the limit is not written, and total then
                            // exceeds the maximum. For example, a 16777217-byte stream ends with
                            // total 16777217, and the check below rejects it.
                            if (total > MAX_CACHE_SIZE_BYTES) break;
                            out.write(buf, 0, n);
                        }
                    }

                    // A failed rename is logged as "Not an image" and leaves failed true, so the
                    // URL backs off.
                    if (total <= MAX_CACHE_SIZE_BYTES
                            && isValidImage(tmp) && tmp.renameTo(file)) {
                        failed = false;
                        cachedCount.incrementAndGet();

                        android.util.Log.d(TAG, "Cached: " + file.getName()
                                + " (" + file.length() + " bytes)");
                        // CopyOnWriteArrayList iterates over a snapshot, so listeners may add or
                        // remove listeners during the callback.
                        for (CacheListener l : listeners) {
                            try { l.onCached(url); }
                            catch (Throwable t) {
                                android.util.Log.w(TAG, "Cached listener failed: " + t.getMessage());
                            }
                        }
                    } else {
                        if (total > MAX_CACHE_SIZE_BYTES) {
                            android.util.Log.w(TAG, "Too large: " + url);
                        } else {
                            android.util.Log.w(TAG, "Not an image: " + url);
                        }
                    }
                } else if (response.code() != 404) {
                    android.util.Log.w(TAG, "HTTP " + response.code() + " for: " + url);
                } else {
                    // Even if the marker can't be created, the back-off is cleared, so a later
                    // call simply fetches again.
                    try { missMarker.createNewFile(); } catch (Exception ignored) {}
                    failed = false;
                }
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "Cache failed: " + e.getMessage());
        } finally {
            // The nested finally updates the back-off even if the delete throws. After a
            // successful rename tmp no longer exists, so nothing is deleted.
            try {
                if (tmp != null && tmp.exists()) tmp.delete();
            } finally {
                if (failed) retryAfter.put(key, SystemClock.elapsedRealtime() + RETRY_DELAY_MS);
                else        retryAfter.remove(key);
            }
        }
    }

    public static final java.util.concurrent.ExecutorService executor =
            Executors.newFixedThreadPool(4);
    /**
     * Holds the absolute paths of downloads queued by prefetch; loadAsync and display don't
     * consult it.
     */
    public static final java.util.Set<String> pendingDownloads =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    public void prefetch(String url) {
        if (url == null || url.isEmpty()) return;

        File file = fileFor(url);
        if ((file.exists() && file.length() > 0) || missMarkerFor(url).exists()) return;

        String key = file.getAbsolutePath();
        if (isInBackoff(key)) return;
        // add is atomic and returns false when the same file is already queued or running. The
        // finally below frees the key even if download throws.
        if (!pendingDownloads.add(key)) return;
        executor.execute(() -> {
            try { download(url); }
            finally { pendingDownloads.remove(key); }
        });
    }

    public static boolean isInBackoff(String key) {
        Long t = retryAfter.get(key);
        return t != null && android.os.SystemClock.elapsedRealtime() < t;
    }

    /**
     * The callback runs on the main thread with null when download or decoding failed. A null or
     * empty URL calls back at once, on the caller's thread. The memory cache is not used.
     */
    public void loadAsync(String url, int maxSize, BitmapCallback callback) {
        if (callback == null) return;
        if (url == null || url.isEmpty()) {
            callback.onLoaded(null);
            return;
        }

        executor.execute(() -> {
            download(url);
            Bitmap bitmap = loadBitmap(url, maxSize);
            new android.os.Handler(android.os.Looper.getMainLooper())
                    .post(() -> callback.onLoaded(bitmap));
        });
    }

    public interface BitmapCallback {
        void onLoaded(Bitmap bitmap);
    }
    
    private static final String TAG = "LocationImageCache";

    /**
     * 16 MiB, that is 16777216 bytes.
     */
    private static final long MAX_CACHE_SIZE_BYTES = 16L * 1024 * 1024;
    public static final AtomicLong cachedCount = new AtomicLong(0);

    public final File cacheDir;
    public final LruCache<String, Bitmap> memoryCache;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public LocationImageCache(Context context) {
        this(context, "location_images");
    }

    public LocationImageCache(Context context, String subDir) {
        // Folders other than "location_images" go under the cache dir, which Android may clear
        // when storage runs low.
        String folder = (subDir == null || subDir.isEmpty()) ? "location_images" : subDir;
        // "location_images" lives in the files dir, other folders in the cache dir.
        File root = "location_images".equals(folder)
                ? context.getFilesDir() : context.getCacheDir();
        cacheDir = new File(root, folder);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // Sizes are in KiB, matching sizeOf below. For example, a 256 MiB heap is 262144 KiB,
        // giving a 16384 KiB cache; the floor is 2048 KiB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = Math.max(2048, maxMemory / 16);

        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Integer division, so a bitmap under 1 KiB weighs 0.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    // ── Public API ─────────────────────────────────────────────────────────

    public static long getCachedCount() {
        return cachedCount.get();
    }

    public boolean isCached(String url) {
        if (url == null || url.isEmpty()) return false;
        File file = fileFor(url);
        return file.exists() && file.length() > 0;
    }

    // ── Display methods ────────────────────────────────────────────────────

    public void display(String imageUrl, int size, ImageView imageView, int placeholder) {
        if (imageView == null) return;

        if (imageUrl == null || imageUrl.isEmpty()) {
            imageView.setTag(null);
            if (placeholder != 0) imageView.setImageResource(placeholder);
            return;
        }

        // Putting the size in the key caches each size separately. The tag stored on the view lets
        // the result be checked against later rebinding.
        String tag = ImageLoader.stableKey(imageUrl) + "_c" + size;
        imageView.setTag(tag);

        Bitmap cached = memoryCache.get(tag);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        if (placeholder != 0) {
            imageView.setImageResource(placeholder);
        }

        WeakReference<ImageView> ref = new WeakReference<>(imageView);
        executor.execute(() -> {
            // The weak reference keeps a queued task from holding the view alive; if the view has
            // been collected before the task starts, nothing is downloaded.
            ImageView target = ref.get();
            if (target == null) return;

            download(imageUrl);
            Bitmap bitmap = loadCircleBitmap(imageUrl, size);
            // On failure the placeholder stays.
            if (bitmap == null) return;

            memoryCache.put(tag, bitmap);
            mainHandler.post(() -> {
                ImageView view = ref.get();
                // If the view was rebound to another URL or size meanwhile, its tag differs and
                // the bitmap is dropped, though it stays in the memory cache.
                if (view != null && tag.equals(view.getTag())) {
                    view.setImageBitmap(bitmap);
                }
            });
        });
    }

    // ── Internal helpers ───────────────────────────────────────────────────

    public final File fileFor(String url) {
        // hashCode may be negative, giving names such as img_-42.bin.
        return new File(cacheDir, "img_" + url.hashCode() + ".bin");
    }

    public final File missMarkerFor(String url) {
        return new File(cacheDir, "miss_" + url.hashCode() + ".404");
    }

    public static boolean isValidImage(File file) {
        android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        // BitmapFactory leaves outWidth and outHeight at -1 when it can't read the header.
        return opts.outWidth > 0 && opts.outHeight > 0;
    }

    // ── Bitmap loading ─────────────────────────────────────────────────────

    public Bitmap loadBitmap(String url, int maxSize) {
        if (url == null || url.isEmpty()) return null;

        File file = fileFor(url);
        if (!file.exists() || file.length() == 0) return null;

        try {
            android.graphics.BitmapFactory.Options opts =
                    new android.graphics.BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), opts);

            // An unreadable file is deleted and backed off under the same key download uses, so it
            // isn't fetched again for 60 seconds.
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                android.util.Log.w(TAG, "Not an image, discarded: " + file.getName());
                file.delete();
                retryAfter.put(file.getAbsolutePath(),
                        android.os.SystemClock.elapsedRealtime() + RETRY_DELAY_MS);
                return null;
            }

            // The scale doubles until both sides fit within maxSize. For 3000x2000 with maxSize
            // 500 it goes 1, 2, 4, then 8, giving 375x250. A maxSize of 0 or less decodes at full
            // size.
            int scale = 1;
            if (maxSize > 0) {
                while ((opts.outWidth / scale) > maxSize
                        || (opts.outHeight / scale) > maxSize) {
                    scale *= 2;
                }
            }

            opts.inJustDecodeBounds = false;
            opts.inSampleSize = scale;
            return android.graphics.BitmapFactory
                    .decodeFile(file.getAbsolutePath(), opts);
        } catch (Exception e) {
            android.util.Log.w(TAG, "Decode failed: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Crops the centre square, scales it to size x size (this may enlarge it), then masks it to a
     * circle. For example, 375x250 crops at x=62 to 250x250.
     */
    public Bitmap loadCircleBitmap(String url, int size) {
        Bitmap source = loadBitmap(url, size);
        if (source == null) return null;

        int w = source.getWidth();
        int h = source.getHeight();
        int edge = Math.min(w, h);
        int x = (w - edge) / 2;
        int y = (h - edge) / 2;

        Bitmap square = Bitmap.createBitmap(source, x, y, edge, edge);
        // createBitmap and createScaledBitmap may return their input unchanged, so the input is
        // recycled only when a new bitmap was made.
        if (square != source) source.recycle();

        Bitmap scaled = Bitmap.createScaledBitmap(square, size, size, true);
        if (scaled != square) square.recycle();

        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(out);
        android.graphics.Paint paint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);

        float r = size / 2f;
        // The opaque circle is the mask; SRC_IN keeps bitmap pixels only where it is drawn, and
        // ARGB_8888 keeps the corners transparent.
        canvas.drawCircle(r, r, r, paint);
        paint.setXfermode(new android.graphics.PorterDuffXfermode(
                android.graphics.PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaled, 0, 0, paint);
        scaled.recycle();
        return out;
    }

    /**
     * Deletes every plain file in the folder, including 404 markers and leftover .part files;
     * retryAfter and cachedCount are not changed.
     */
    public void clearAll() {
        memoryCache.evictAll();
        if (cacheDir != null && cacheDir.exists()) {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                int deleted = 0;
                for (File f : files) {
                    if (f.isFile() && f.delete()) deleted++;
                }
                android.util.Log.d(TAG, "clearAll — deleted " + deleted + " cached image(s)");
            }
        }
    }
}
