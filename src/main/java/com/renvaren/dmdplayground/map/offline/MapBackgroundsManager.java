/*
 * Downloads one MBTiles backgrounds file into the app's maps directory, and keeps its on/off flag
 * and opacity in shared preferences. download runs runDownload on a single daemon worker thread.
 * The worker writes into a "_temp" sibling, asking with an HTTP Range request for only the missing
 * bytes when that file already has some. It then checks the temp file for size and an SQLite
 * header and renames it over the live file. The volatile downloading, abortRequested and
 * lastProgress fields are written by the worker and read by callers, and every Listener callback
 * is posted to the main looper.
 */
package com.renvaren.dmdplayground.map.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.utils.AppIntegrity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads and manages the single world backgrounds MBTiles file.
 */
public class MapBackgroundsManager {

    private static final String TAG = "MapBackgroundsManager";

    public static final boolean FEATURE_ENABLED = false;

    public static final float MIN_ALPHA = 0.1f;
    public static final float MAX_ALPHA = 1.0f;
    public static final float DEFAULT_ALPHA = 0.6f;

    private static final String PREFS_NAME = "DMDPlayground";
    private static final String KEY_ENABLED = "world_backgrounds_enabled";
    private static final String KEY_ALPHA = "world_backgrounds_alpha";

    public static final String FILENAME = "world_backgrounds.mbtiles";
    private static final String DOWNLOAD_URL =
            "https://downloads.example/New/backgrounds/world_backgrounds.mbtiles";

    private static final int MAX_REDIRECTS = 3;
    private static final int PROGRESS_INTERVAL_MS = 500;
    /**
     * Extra room demanded beyond the bytes still to fetch: 50 MiB, so 300 MiB remaining needs at
     * least 350 MiB usable.
     */
    private static final long FREE_SPACE_MARGIN = 50L * 1024 * 1024;
    /**
     * Files under 1 MiB count neither as downloaded nor as a valid finished download.
     */
    private static final long MIN_VALID_BYTES = 1024 * 1024;
    public static final String REASON_ABORTED = "aborted";

    /**
     * Callbacks always arrive on the main thread. onProgress gets 0 to 99 during the copy. onError
     * gets a short reason: "redirect", "no_space", "invalid_file", "swap_failed", "exception",
     * REASON_ABORTED, or "http_" plus the status code.
     */
    public interface Listener {
        void onProgress(int percent);
        void onComplete(File file);
        void onError(String reason);
    }

    private final Context context;
    private final Handler mainHandler;
    private final ExecutorService executor;
    private volatile boolean downloading = false;
    private volatile boolean abortRequested = false;
    private volatile int lastProgress = 0;

    /**
     * Stores the application context rather than the one passed in; one named daemon thread runs
     * downloads one after another.
     */
    public MapBackgroundsManager(Context context) {
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "BackgroundsDownload");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Creates the maps directory under internal files storage as a side effect, so callers can
     * write to the returned path directly.
     */
    public static File getFile(Context context) {
        File dir = new File(context.getFilesDir(), "maps");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, FILENAME);
    }

    /**
     * Defaults to true when nothing is stored.
     */
    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_ENABLED, true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    /**
     * Clamps on read as well as on write, so a stored value outside 0.1..1.0 still comes back in
     * range, e.g. 1.5 becomes 1.0 and 0.05 becomes 0.1.
     */
    public static float getAlpha(Context context) {
        float a = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getFloat(KEY_ALPHA, DEFAULT_ALPHA);
        return Math.max(MIN_ALPHA, Math.min(MAX_ALPHA, a));
    }

    public static void setAlpha(Context context, float alpha) {
        float a = Math.max(MIN_ALPHA, Math.min(MAX_ALPHA, alpha));
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putFloat(KEY_ALPHA, a).apply();
    }

    public boolean isDownloaded() {
        File f = getFile(context);
        return f.exists() && f.length() >= MIN_VALID_BYTES;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public int getLastProgress() {
        return lastProgress;
    }

    public long getSizeBytes() {
        return getFile(context).length();
    }

    /**
     * Only raises the flag; the worker notices it after its next read returns, reports
     * REASON_ABORTED and leaves the partial temp file, so a later download resumes from it.
     */
    public void cancel() {
        if (downloading) {
            abortRequested = true;
        }
    }

    /**
     * Refuses while a download is running, because the worker may still be writing the temp file.
     * Removes the partial temp file too, and resets the enabled flag to true once the live file is
     * gone.
     */
    public boolean delete() {
        if (downloading) {
            return false;
        }
        File f = getFile(context);
        File temp = tempFile(f);
        if (temp.exists()) {
            temp.delete();
        }
        boolean deleted = !f.exists() || f.delete();
        if (deleted) {
            setEnabled(context, true);
        }
        return deleted;
    }

    /**
     * Ignored while a download is running. The flag is set on the caller's thread before the task
     * is queued, so a second call right after returns at once; it is cleared in finally even when
     * runDownload throws.
     */
    public void download(final Listener listener) {
        if (downloading) return;
        downloading = true;
        abortRequested = false;
        lastProgress = 0;
        executor.execute(() -> {
            try {
                runDownload(listener);
            } finally {
                downloading = false;
            }
        });
    }

    private static File tempFile(File target) {
        return new File(target.getAbsolutePath() + "_temp");
    }

    private void runDownload(Listener listener) {
        File target = getFile(context);
        File temp = tempFile(target);
        HttpURLConnection conn = null;
        try {
            // Bytes already in the temp file from an earlier aborted or failed run are requested
            // with a Range header instead of being fetched again.
            long resumeFrom = temp.exists() ? temp.length() : 0L;
            String urlStr = DOWNLOAD_URL;
            int redirects = 0;
            while (true) {
                // Each hop, including redirect targets, is passed through DownloadToken.sign
                // before the request is built.
                URL u = new URL(DownloadToken.sign(urlStr));
                conn = (HttpURLConnection) u.openConnection();
                AppIntegrity.prepare(conn);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                if (resumeFrom > 0) {
                    conn.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
                }
                int code = conn.getResponseCode();
                // Redirects that reach this point are followed by hand; the fourth one, or one
                // without a Location header, ends the download with "redirect".
                if (code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER
                        || code == 307 || code == 308) {
                    String location = conn.getHeaderField("Location");
                    conn.disconnect();
                    if (location == null || ++redirects > MAX_REDIRECTS) {
                        postError(listener, "redirect");
                        return;
                    }
                    urlStr = location;
                    continue;
                }
                // A 200 means the server sent the whole file despite any Range header, so the temp
                // file is overwritten instead of appended to.
                if (code == HttpURLConnection.HTTP_OK) {
                    resumeFrom = 0;
                } else if (code == 416 && resumeFrom > 0) {
                    // The temp file already reaches the end of the remote file, so it is dropped
                    // and the file is fetched again from the start.
                    conn.disconnect();
                    temp.delete();
                    resumeFrom = 0;
                    continue;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    // Any status other than 200, 206 or a resumable 416 ends here, e.g. a 404 is
                    // reported as "http_404".
                    if (code == HttpURLConnection.HTTP_FORBIDDEN) DownloadToken.invalidate();
                    postError(listener, "http_" + code);
                    return;
                }
                break;
            }

            // For a 206 the content length covers only the remaining bytes, so the resume offset
            // is added back: 40 MiB on disk plus 60 MiB sent gives 100 MiB total. An unknown
            // length leaves totalBytes at -1, which turns off both the space check and progress.
            long contentLength = conn.getContentLengthLong();
            long totalBytes = contentLength > 0 ? contentLength + resumeFrom : -1L;
            File parent = target.getParentFile();
            // Zero free space is treated as unknown and skips the check.
            long free = parent != null ? parent.getUsableSpace() : 0L;
            if (totalBytes > 0 && free > 0 && free < totalBytes - resumeFrom + FREE_SPACE_MARGIN) {
                postError(listener, "no_space");
                return;
            }

            boolean append = resumeFrom > 0;
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(temp, append)) {
                byte[] buffer = new byte[8192];
                long downloaded = resumeFrom;
                int bytesRead;
                long lastEmit = 0;
                while ((bytesRead = in.read(buffer)) != -1) {
                    if (abortRequested) {
                        postError(listener, REASON_ABORTED);
                        return;
                    }
                    out.write(buffer, 0, bytesRead);
                    downloaded += bytesRead;
                    long now = System.currentTimeMillis();
                    // Progress is emitted at most every 500 ms and capped at 99, so 100 is set
                    // only once the file is in place; 75 MiB of 100 MiB gives 75.
                    if (totalBytes > 0 && now - lastEmit >= PROGRESS_INTERVAL_MS) {
                        lastEmit = now;
                        lastProgress = Math.min((int) ((downloaded * 100L) / totalBytes), 99);
                        postProgress(listener, lastProgress);
                    }
                }
                out.flush();
            }

            // Checks the whole temp file, resumed bytes included, and deletes it on failure so the
            // next attempt starts from zero instead of resuming bad data.
            if (temp.length() < MIN_VALID_BYTES || !looksLikeSqlite(temp)) {
                temp.delete();
                postError(listener, "invalid_file");
                return;
            }
            if (target.exists() && !target.delete()) {
                postError(listener, "swap_failed");
                return;
            }
            if (!temp.renameTo(target)) {
                postError(listener, "swap_failed");
                return;
            }
            lastProgress = 100;
            Log.i(TAG, "World backgrounds downloaded: " + target.length() + " bytes");
            mainHandler.post(() -> listener.onComplete(target));
        } catch (Exception e) {
            Log.e(TAG, "Backgrounds download failed: " + e.getMessage(), e);
            postError(listener, "exception");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads the first 15 bytes; a shorter file makes readFully throw and counts as not SQLite.
     */
    private static boolean looksLikeSqlite(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[15];
            raf.readFully(header);
            return new String(header, StandardCharsets.US_ASCII)
                    .startsWith("SQLite format 3");
        } catch (Exception e) {
            return false;
        }
    }

    private void postProgress(Listener l, int p) {
        mainHandler.post(() -> l.onProgress(p));
    }

    private void postError(Listener l, String reason) {
        mainHandler.post(() -> l.onError(reason));
    }
}
