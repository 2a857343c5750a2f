package com.renvaren.dmdplayground.hub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.widget.ImageView;

import com.renvaren.dmdplayground.utils.CrashReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lightweight image loader for the Hub screens. Backed by an LruCache, an
 * optional disk cache and a small executor pool.
 *
 * <p>{@link #load} sets the view's {@code tag} to the effective cache key; a
 * callback only writes if the view is still tagged with that exact key, so
 * a recycled view can't be given the wrong image.
 * <p>Use {@link #getInstance()} for the process-wide shared cache.
 */
public class ImageLoader {

    private static final String DISK_CACHE_SUBDIR = "image_cache";

    /** Decode ceiling (long edge) for the plain {@link #load} path. */
    static final int DEFAULT_MAX_EDGE = 2048;

    /** Decode ceiling (short edge) for the circular path. */
    static final int CIRCLE_MAX_EDGE = 1024;

    /**
     * Total-pixel ceiling for a decoded bitmap. The per-edge sample only bounds
     * one dimension at a time; this adds extra halving for very large sources.
     */
    static final long MAX_PIXELS = 16_000_000L;

    /** Source images past this edge get a breadcrumb in the crash log. */
    private static final int LARGE_SOURCE_EDGE = 4096;

    private final LruCache<String, Bitmap> cache;
    /**
     * Four worker threads shared by every request of the process-wide instance; they are never
     * shut down.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Cache key -> the views waiting on that fetch, so requests for the same
     *  key share one fetch and decode. */
    private final Map<String, List<WeakReference<ImageView>>> waiting = new HashMap<>();

    /** Disk cache directory. Lazily created via {@link #initDiskCache}. */
    private volatile File diskCacheDir;

    public interface BitmapCallback {
        void onLoaded(Bitmap bitmap);
    }

    private static ImageLoader instance;

    /** Process-wide shared instance. */
    public static synchronized ImageLoader getInstance() {
        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    private ImageLoader() {
        // Units are KiB so they match sizeOf. Example: a 256 MiB heap gives 262144 KiB, so the
        // cache is 32768 KiB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8; // 12.5% of available heap (dynamic)
        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // This must use the same unit as the max size. Bitmaps under 1 KiB count as zero.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /** Current size of the in-memory cache, in KiB. */
    public int cacheKb() {
        try { return cache.size(); } catch (Throwable t) { return -1; }
    }

    /** Max in-memory cache budget in KiB. */
    public int cacheMaxKb() {
        try { return cache.maxSize(); } catch (Throwable t) { return -1; }
    }

    /**
     * Wire up the on-disk cache. Safe to call multiple times — only the first
     * successful call takes effect.
     */
    public synchronized void initDiskCache(android.content.Context context) {
        // A failed mkdirs leaves the field null, so a later call may try again.
        if (diskCacheDir != null || context == null) return;
        File dir = new File(context.getApplicationContext().getCacheDir(), DISK_CACHE_SUBDIR);
        if (!dir.exists() && !dir.mkdirs()) {
            android.util.Log.w(TAG, "Failed to create disk cache dir " + dir);
            return;
        }
        this.diskCacheDir = dir;
    }

    /** Drop every file the disk cache holds. */
    public void clearDiskCache() {
        File dir = diskCacheDir;
        if (dir == null || !dir.exists()) return;
        File[] children = dir.listFiles();
        if (children == null) return;
        int removed = 0;
        for (File f : children) {
            // Only plain files are deleted; subdirectories are left in place.
            if (f.isFile() && f.delete()) removed++;
        }
        android.util.Log.d(TAG, "clearDiskCache — deleted " + removed);
    }

    /**
     * Cache key for a URL: the URL with its signing query parameters
     * (token, expires, signature, sig, auth_key) removed, so a re-signed URL
     * for the same image maps to the same cache slot.
     */
    public static String stableKey(String url) {
        // Example: "h/a.jpg?w=200&token=x&Sig=y" becomes "h/a.jpg?w=200". Names are compared
        // case-insensitively and kept values are copied verbatim.
        if (url == null) return null;
        int q = url.indexOf('?');
        if (q < 0) return url;
        StringBuilder out = new StringBuilder(url.length());
        out.append(url, 0, q);
        boolean firstKept = true;
        for (String kv : url.substring(q + 1).split("&")) {
            int eq = kv.indexOf('=');
            String name = (eq >= 0 ? kv.substring(0, eq) : kv).toLowerCase(Locale.ROOT);
            switch (name) {
                case "token":
                case "expires":
                case "signature":
                case "sig":
                case "auth_key":
                    break;         // rides the URL, never the key
                default:
                    // The first kept pair gets '?'. When every pair is stripped, the key has no
                    // '?' at all.
                    out.append(firstKept ? '?' : '&').append(kv);
                    firstKept = false;
            }
        }
        return out.toString();
    }

    /** Stable per-URL file under the disk cache; null when the cache isn't ready. */
    private File diskFileFor(String url) {
        File dir = diskCacheDir;
        if (dir == null || url == null) return null;
        // Hash avoids filesystem-illegal characters from arbitrary URL paths.
        return new File(dir, "img_" + stableKey(url).hashCode() + ".bin");
    }

    private Bitmap readDisk(String url) {
        File f = diskFileFor(url);
        if (f == null || !f.exists() || f.length() == 0) return null;
        try (FileInputStream fis = new FileInputStream(f)) {
            return decodeBounded(readStream(fis), DEFAULT_MAX_EDGE, false, 0, url);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Power-of-two {@code inSampleSize} that brings the chosen edge down to no
     * more than {@code maxEdge} (no edge limit when {@code maxEdge <= 0}) and
     * the pixel count under {@link #MAX_PIXELS}. Pure int math.
     */
    static int sampleSizeFor(int width, int height, int maxEdge, boolean shorterEdge) {
        // Example for 8000x6000 with a 2048 long-edge limit: 8000, 4000, then 2000, so the sample
        // is 4. 2000x1500 is 3M pixels, under the pixel cap.
        if (width <= 0 || height <= 0) return 1;
        int edge = shorterEdge ? Math.min(width, height) : Math.max(width, height);
        int sample = 1;
        while (maxEdge > 0 && edge / sample > maxEdge) sample *= 2;
        while (((long) (width / sample)) * (height / sample) > MAX_PIXELS) sample *= 2;
        return sample;
    }

    /**
     * Power-of-two sample so the decoded width is at most twice
     * {@code targetPx}; 1 when {@code targetPx <= 0}.
     */
    static int widthSampleFor(int naturalWidth, int targetPx) {
        if (targetPx <= 0) return 1;
        int sample = 1;
        while (naturalWidth / sample > targetPx * 2) sample *= 2;
        return sample;
    }

    /** Decode {@code bytes}, never materialising more than {@link #MAX_PIXELS}
     *  nor beyond ~2x {@code targetPx} wide. Large sources are breadcrumbed. */
    private static Bitmap decodeBounded(byte[] bytes, int maxEdge, boolean shorterEdge,
                                        int targetPx, String url) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only pass allocates no pixels. Undecodable data leaves the sizes non-positive,
        // and null is returned.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;   // don't even try

        int w = bounds.outWidth;
        int h = bounds.outHeight;
        int sample = sampleSizeFor(w, h, maxEdge, shorterEdge);
        int widthSample = widthSampleFor(w, targetPx);
        // The larger sample wins, so the most restrictive of the edge, pixel and width bounds
        // applies.
        sample = Math.max(sample, widthSample);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;

        if (w > LARGE_SOURCE_EDGE || h > LARGE_SOURCE_EDGE) {
            CrashReporter.breadcrumb("image",
                    "large source " + w + "x" + h + " sampled 1/" + sample + " " + stableKey(url));
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
    }

    private void writeDisk(String url, byte[] bytes) {
        File f = diskFileFor(url);
        if (f == null || bytes == null || bytes.length == 0) return;
        File tmp = null;
        try {
            tmp = File.createTempFile(f.getName(), ".tmp", f.getParentFile());
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(bytes);
            }
            if (!tmp.renameTo(f)) tmp.delete();
        } catch (Exception ignore) {
            // Remove a partially written file so it isn't served later.
            if (tmp != null && tmp.exists()) tmp.delete();
        }
    }

    /** Disk cache first, then network; null on failure. */
    private byte[] fetchBytes(String url) {
        File f = diskFileFor(url);
        if (f != null && f.exists() && f.length() > 0) {
            try (FileInputStream fis = new FileInputStream(f)) {
                return readStream(fis);
            } catch (Exception ignore) {
                // Unreadable cache entry — fall through to network fetch.
            }
        }
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Accept", "image/webp,image/apng,image/*,*/*;q=0.8");
            conn.connect();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            byte[] bytes;
            try (InputStream raw = conn.getInputStream()) {
                bytes = readStream(raw);
            }
            // Bytes reach the disk only after a complete read; a read error throws first and
            // nothing is written.
            BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, probe);
            if (probe.outWidth > 0 && probe.outHeight > 0) writeDisk(url, bytes);
            return bytes;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // Failed-fetch backoff, keyed by the same effective cache key as the bitmap.
    private static final long FAILED_RETRY_MS = 60_000;
    /**
     * This map is written on executor threads and read on callers' threads, hence the concurrent
     * map.
     */
    private final java.util.Map<String, Long> failedUntil = new java.util.concurrent.ConcurrentHashMap<>();

    /** Fetch, decode and crop {@code url} to a circle, and invoke
     *  {@code callback.onLoaded(bmp)} on the main thread when done. On failure
     *  the callback is not invoked. Uses the in-memory and on-disk caches. */
    public void loadCircularBitmap(String url, BitmapCallback callback) {
        if (url == null || url.isEmpty() || callback == null) return;
        // This path has no backoff and no coalescing. A cache hit is still posted, so the callback
        // always runs later on the main thread.
        String key = stableKey(url) + "_circle";

        Bitmap cached = cache.get(key);
        if (cached != null) {
            mainHandler.post(() -> callback.onLoaded(cached));
            return;
        }

        executor.execute(() -> {
            byte[] bytes = fetchBytes(url);
            if (bytes == null) return;
            Bitmap avatar = decodeBounded(bytes, CIRCLE_MAX_EDGE, true, 0, url);
            if (avatar == null) return;
            Bitmap circular = cropCircle(avatar);
            cache.put(key, circular);
            // The source is recycled once drawn; only the cropped copy is cached and handed out.
            if (avatar != circular) {
                avatar.recycle();
            }
            mainHandler.post(() -> callback.onLoaded(circular));
        });
    }

    /**
     * Load a URL into an ImageView, using cache if available.
     * Convenience overload: targetPx=0, decoded up to {@link #DEFAULT_MAX_EDGE}.
     */
    public void load(String url, ImageView imageView) {
        load(url, imageView, /*targetPx=*/0);
    }

    /**
     * Load a URL into an ImageView, using cache if available, decoding at a
     * width near {@code targetPx} instead of the full source resolution.
     * 0 = decode up to {@link #DEFAULT_MAX_EDGE}.
     */
    public void load(String url, ImageView imageView, int targetPx) {
        if (url == null || url.isEmpty()) {
            if (imageView != null) imageView.setTag(null);
            return;
        }
        String key = targetPx > 0 ? stableKey(url) + "_w" + targetPx : stableKey(url);
        // The tag is set before the cache check, so an older in-flight fetch for this view no
        // longer matches and cannot overwrite it.
        imageView.setTag(key);

        Bitmap cached = cache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        // A positive targetPx turns off the edge limit; the width sample and the pixel cap still
        // bound the decode.
        fetchInto(url, key, imageView, bytes -> decodeBounded(bytes, targetPx > 0 ? 0 : DEFAULT_MAX_EDGE,
                false, targetPx, url));
    }

    /**
     * Load {@code url} and display it as a circular bitmap. Same cache
     * plumbing as {@link #load}; the cropped bitmap is cached under a
     * "_circle" key so it doesn't collide with the non-circular one.
     */
    public void loadCircular(String url, ImageView imageView) {
        if (url == null || url.isEmpty()) {
            if (imageView != null) imageView.setTag(null);
            return;
        }
        String key = stableKey(url) + "_circle";
        imageView.setTag(key);

        Bitmap cached = cache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        fetchInto(url, key, imageView, bytes -> {
            Bitmap avatar = decodeBounded(bytes, CIRCLE_MAX_EDGE, true, 0, url);
            if (avatar == null) return null;
            Bitmap circular = cropCircle(avatar);
            if (avatar != circular) avatar.recycle();
            return circular;
        });
    }

    /** Shared fetch plumbing: cache check is the caller's, this owns backoff +
     *  coalescing + the executor. */
    private void fetchInto(String url, String key, ImageView imageView,
                           java.util.function.Function<byte[], Bitmap> decode) {
        // Failed before and still inside the backoff window — leave the view as is.
        Long retryAfter = failedUntil.get(key);
        // Once the window has passed, the entry is dropped and this call fetches again.
        if (retryAfter != null) {
            if (SystemClock.elapsedRealtime() < retryAfter) return;
            failedUntil.remove(key);
        }

        // Coalesce: if another view is already fetching this key, just queue behind it.
        synchronized (waiting) {
            List<WeakReference<ImageView>> pending = waiting.get(key);
            if (pending != null) {
                pending.removeIf(r -> r.get() == null);
                pending.add(new WeakReference<>(imageView));
                return;
            }
            List<WeakReference<ImageView>> created = new ArrayList<>();
            created.add(new WeakReference<>(imageView));
            waiting.put(key, created);
        }

        executor.execute(() -> {
            Bitmap result = null;
            try {
                byte[] bytes = fetchBytes(url);
                if (bytes != null) result = decode.apply(bytes);
            } catch (Throwable t) {
                // Record the failure and release the waiters before propagating.
                failedUntil.put(key, SystemClock.elapsedRealtime() + FAILED_RETRY_MS);
                synchronized (waiting) {
                    waiting.remove(key);
                }
                throw t;
            }

            if (result != null) {
                cache.put(key, result);
            } else {
                // A null from either the network or the decoder starts the same 60 s backoff;
                // views keep what they show.
                failedUntil.put(key, SystemClock.elapsedRealtime() + FAILED_RETRY_MS);
            }

            List<WeakReference<ImageView>> pending;
            synchronized (waiting) {
                // Removed under the lock before posting, so any request after this point starts a
                // fresh fetch instead of joining a finished one.
                pending = waiting.remove(key);
            }
            // On failure the waiters are simply dropped; none of them is told.
            if (result == null || pending == null) return;

            final Bitmap loaded = result;
            mainHandler.post(() -> {
                for (WeakReference<ImageView> ref : pending) {
                    ImageView view = ref.get();
                    // The tag check is what stops a recycled view taking an image
                    // that isn't its own.
                    if (view != null && key.equals(view.getTag())) {
                        view.setImageBitmap(loaded);
                    }
                }
            });
        });
    }

    private static Bitmap cropCircle(Bitmap source) {
        // Example: 300x200 gives a 200x200 output and an x offset of -50, cutting 50 px from each
        // side.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float r = size / 2f;
        // The opaque circle is drawn first as the mask; SRC_IN then keeps source pixels only where
        // it is, so the two steps must stay in this order.
        canvas.drawCircle(r, r, r, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Center-crop source so a non-square avatar still fills the circle.
        int xOffset = -(source.getWidth()  - size) / 2;
        int yOffset = -(source.getHeight() - size) / 2;
        canvas.drawBitmap(source, xOffset, yOffset, paint);
        return output;
    }

    private static byte[] readStream(InputStream is) throws Exception {
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = is.read(buf)) != -1) baos.write(buf, 0, len);
        return baos.toByteArray();
    }

    private static final String TAG = "ImageLoader";
}
