package com.renvaren.dmdplayground.map.hubpins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.LruCache;

import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.HttpClientHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.content.ContextCompat;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Loads server thumbnails for the photo-style pins and renders each one as a
 * round, white-ringed marker symbol. Thumbnails are cached on disk, symbols in
 * memory (LRU).
 */
public final class HubPinPhotos {

    public interface Callback { void onLoaded(String url, MarkerSymbol symbol); }

    public static HubPinPhotos instance;

    /** Thumbnail downloads are capped at 1 MiB. */
    private static final long MAX_THUMB_BYTES = 1024 * 1024;

    /**
     * Wraps the application context so the singleton does not hold an Activity.
     */
    public static synchronized HubPinPhotos getInstance(Context context) {
        if (instance == null) {
            instance = new HubPinPhotos(context.getApplicationContext());
        }
        return instance;
    }

    // Bitmap work runs off the main thread.
    public final ExecutorService executor = Executors.newFixedThreadPool(2, run -> {
        Thread thread = new Thread(run, "HubPinPhotos");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });
    public final Set inFlight = new HashSet();
    public final Set failed = new HashSet();
    public final File cacheDir;
    public final Context context;
    /** Set by the first load; the disk cache is trimmed only before that one. */
    public boolean requestPending;

    /**
     * The 4 MiB budget counts every entry as thumbSize() squared times 4 bytes (ARGB_8888). At 108
     * px that is 46,656 bytes, about 89 symbols.
     */
    public final LruCache memoryCache = new LruCache<String, MarkerSymbol>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, MarkerSymbol value) {
            int size = thumbSize();
            return size * size * 4;
        }
    };

    public HubPinPhotos(Context context) {
        this.context = context;
        cacheDir = new File(new File(context.getFilesDir(), "hub_pins"), "thumbs");
    }

    /** Symbol for one pin, or null while it is not loaded. */
    public MarkerSymbol getCached(String url, int sizeDp) {
        return url != null ? (MarkerSymbol) memoryCache.get(cacheKey(url, sizeDp)) : null;
    }

    /** True when a load attempt is already running or failed (no further spawns). */
    public boolean isPending(String url, int sizeDp) {
        String key = cacheKey(url, sizeDp);
        return inFlight.contains(key) || failed.contains(key);
    }

    /**
     * Loads and projects the pin photo. A cached symbol is delivered at once;
     * otherwise the callback fires on the main thread (symbol == null on failure,
     * so callers can fall back to an icon). Pending or failed requests are not
     * repeated.
     */
    public void load(String url, int sizeDp, boolean fullBleed, Callback callback) {
        if (url == null) {
            return;
        }
        String key = cacheKey(url, sizeDp);
        // Nothing in this class removes keys from failed, so a failed url/size pair is not retried
        // for the life of this instance.
        if (inFlight.contains(key) || failed.contains(key)) {
            return;
        }
        MarkerSymbol cached = (MarkerSymbol) memoryCache.get(key);
        if (cached != null) {
            callback.onLoaded(url, cached);
            return;
        }
        // The key is marked in flight before queuing, so a second call for the same key returns
        // early.
        inFlight.add(key);
        boolean firstOfBurst = !requestPending;
        requestPending = true;
        executor.execute(() -> {
            // The disk size check runs only before the first load.
            if (firstOfBurst) {
                trimDiskCache();
            }
            Bitmap photo = loadThumbnail(url);
            Bitmap badge = photo != null ? makeRoundBadge(photo, sizeDp, fullBleed) : null;
            // The photo is only the shader source, so it is recycled once the badge exists.
            if (photo != null) {
                photo.recycle();
            }
            MarkerSymbol symbol = badge != null ? new MarkerSymbol(new AndroidBitmap(badge), MarkerSymbol.HotspotPlace.CENTER, true) : null;
            MainThread.post(() -> {
                // Cache and bookkeeping are updated before the callback, so a callback calling
                // getCached or isPending sees the result.
                inFlight.remove(key);
                if (symbol != null) {
                    memoryCache.put(key, symbol);
                } else {
                    failed.add(key);
                }
                callback.onLoaded(url, symbol);
            });
        });
    }

    /** Server thumbnail: disk copy first, then download + store. */
    public final Bitmap loadThumbnail(String url) {
        // The disk file is keyed by URL only; every size is rendered from the same 112 px square.
        File file = new File(cacheDir, fileName(url));
        if (file.exists() && file.length() > 0) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null) {
                // Touching the modification time makes trimDiskCache drop the least recently used
                // files first.
                file.setLastModified(System.currentTimeMillis()); // LRU
                return bitmap;
            }
            file.delete(); // corrupted
        }
        byte[] bytes = downloadBytes(url);
        if (bytes == null) {
            return null;
        }
        Bitmap bitmap = decodeSquare(bytes, 112);
        if (bitmap == null) {
            return null;
        }
        saveToDisk(file, bitmap);
        return bitmap;
    }

    public static byte[] downloadBytes(String url) {
        try {
            Request req = new Request.Builder().url(url).build();
            Response res = HttpClientHolder.getClient().newCall(req).execute();
            try {
                ResponseBody body = res.body();
                if (!res.isSuccessful() || body == null || body.contentLength() > MAX_THUMB_BYTES) {
                    return null;
                }
                // The read array is checked against the 1 MiB cap again. Any exception becomes
                // null, which load records as failed.
                byte[] bytes = body.bytes();
                return bytes.length > MAX_THUMB_BYTES ? null : bytes;
            } finally {
                res.close();
            }
        } catch (Exception e) {
            Log.d("HubPinPhotos", "thumbnail failed: " + e.getMessage());
            return null;
        }
    }

    /** Decodes, center-crops and scales the photo to an exact size x size bitmap. */
    public static Bitmap decodeSquare(byte[] bytes, int size) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // For example, 1000x800 with target 112 gives sample 4 (250x200), keeping the short side
        // at or above the target.
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, size);
        Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (source == null) {
            return null;
        }
        int sourceSide = Math.min(source.getWidth(), source.getHeight());
        float scale = (float) size / sourceSide;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Centre crop: taking 250x200 to 112 scales by 0.56 to 140x112, shifting -14 px
        // horizontally and 0 vertically.
        matrix.postTranslate(-(source.getWidth() * scale - size) / 2f, -(source.getHeight() * scale - size) / 2f);
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        source.recycle();
        return out;
    }

    public static int sampleSize(int width, int height, int target) {
        int sample = 1;
        // Doubles only while the next step still leaves the short side at or above target.
        while (Math.min(width, height) / (sample * 2) >= target) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Renders the round badge: a semi-transparent shadow disc, a white ring, the
     * photo clipped to a circle and, when an icon is given, the type icon in the
     * bottom-right corner (on a small white disc unless it covers the photo).
     */
    public final Bitmap makeRoundBadge(Bitmap photo, int iconRes, boolean iconOverPhoto) {
        int size = thumbSize();
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        int stroke = Math.max(2, DisplayUtils.getScaledPx(2));
        int iconSize = Math.round(size * 0.44f);
        // The photo disc leaves room for a quarter of the corner icon.
        float radius = (size - 0.25f * iconSize) / 2f - stroke;
        float cx = radius + stroke;
        float cy = cx;

        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(0x55000000);
        // The shadow is drawn first and shifted down by half a stroke, so it shows only below the
        // ring's lower edge.
        canvas.drawCircle(cx, cy + stroke / 2f, radius + stroke, shadowPaint);

        Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius + stroke, ringPaint);

        BitmapShader shader = new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix(); // photo is 2*radius wide: scale + anchor
        // Scaling by width alone fits both axes because decodeSquare yields square photos.
        float scale = (2 * radius) / photo.getWidth();
        matrix.setScale(scale, scale);
        matrix.postTranslate(cx - radius, cy - radius);
        shader.setLocalMatrix(matrix);
        Paint photoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        photoPaint.setShader(shader);
        canvas.drawCircle(cx, cy, radius, photoPaint);

        Drawable icon = iconRes != 0 ? ContextCompat.getDrawable(context, iconRes) : null;
        if (icon != null) {
            int offset = size - iconSize;
            if (!iconOverPhoto) {
                float iconCx = offset + iconSize / 2f;
                canvas.drawCircle(iconCx, iconCx, iconSize / 2f, ringPaint);
                int inset = Math.round(iconSize * 0.12f);
                // The icon is inset 12% and raised by half the inset inside its white disc.
                icon.setBounds(offset + inset, offset + inset / 2, size - inset, size - inset - inset / 2);
            } else {
                icon.setBounds(offset, offset, size, size);
            }
            icon.draw(canvas);
        }
        return out;
    }

    public final void saveToDisk(File file, Bitmap bitmap) {
        cacheDir.mkdirs();
        // Write to a temp file first, then rename it into place.
        File tmp = new File(cacheDir, file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (Exception e) {
            tmp.delete();
            return;
        }
        // The final name only ever holds a complete JPEG. On a failed write or rename the temp
        // file is deleted, and the next load downloads again.
        if (!tmp.renameTo(file)) {
            tmp.delete();
        }
    }

    // Thumbnail cache budget: oldest files dropped down to TARGET when LIMIT is
    // exceeded (accessed files get "touched", so the logic behaves like LRU).
    private static final long THUMB_CACHE_LIMIT_BYTES = 20L * 1024 * 1024;
    private static final long THUMB_CACHE_TARGET_BYTES = 15L * 1024 * 1024;

    public final void trimDiskCache() {
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        if (size <= THUMB_CACHE_LIMIT_BYTES) {
            return;
        }
        // Files are deleted oldest first until the total is at or under 15 MiB; a 22 MiB cache
        // loses about 7 MiB. Temp files count toward the total.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File file : files) {
            if (size <= THUMB_CACHE_TARGET_BYTES) {
                break;
            }
            size -= file.length();
            file.delete();
        }
    }

    public static String cacheKey(String url, int sizeDp) {
        // Size leads the key so one URL at different sizes gets separate symbols.
        return sizeDp + "|" + url;
    }

    public static String fileName(String url) {
        try {
            // The name is 40 hex characters of SHA-1 plus ".jpg". The hashCode fallback applies
            // only if the digest or charset is unavailable.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.append(".jpg").toString();
        } catch (Exception e) {
            return Integer.toHexString(url.hashCode()) + ".jpg";
        }
    }

    public static int thumbSize() {
        return DisplayUtils.getScaledPx(36);
    }
}
