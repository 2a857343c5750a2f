package com.renvaren.dmdplayground.map.offline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TransportInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.utils.HttpClientHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.IoExceptions;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Download-speed reporter.
 *
 * <p>Captures how fast each map download ran. Finished reports are not uploaded the instant
 * they are recorded: each report is appended to a small on-disk batch file and uploaded in
 * the background, at most once every 5 minutes unless an immediate upload is requested.
 * Pending reports therefore survive process death via the file and the upload never runs on
 * the thread that recorded them.
 *
 * <p>Reports are best-effort: network failures, storage errors or a rejecting server must
 * not disturb a download, so the tracking and upload entry points swallow their own errors.
 */
public abstract class DownloadSpeedReporter {

    private static final String TAG = "DownloadSpeedReport";

    /** Length of one throughput window inside a download. */
    private static final long REPORT_INTERVAL_MS = 10_000L;
    /** Minimum interval between background batch uploads (debounce). */
    private static final long UPLOAD_INTERVAL_MS = 5L * 60L * 1000L;
    /** Maximum reports kept in the pending file (newest kept). Bounds file + upload size. */
    private static final int MAX_PENDING_ENTRIES = 300;
    /** Maximum reports sent per upload request. */
    private static final int MAX_BATCH_PER_UPLOAD = 50;

    /**
     * init stores the application context here. While it is null, sampling, device info, network
     * info, recording and uploading all do nothing.
     */
    @SuppressLint("StaticFieldLeak")
    public static volatile Context appContext;
    public static volatile ExecutorService executor;
    /**
     * Time the last upload was scheduled, not completed. It is set before the task is submitted,
     * so further non-immediate requests inside the interval are dropped.
     */
    public static volatile long lastUploadMillis;
    /**
     * Guards every read-modify-write of the pending file and the lazy creation of the executor.
     */
    public static final Object LOCK = new Object();

    @SuppressLint("MissingPermission")
    public static void init(Context context) {
        try {
            appContext = context.getApplicationContext();
            // Reports deferred by a previous session should not wait a full interval.
            requestUpload(true);
        } catch (Throwable throwable) {
            Log.w(TAG, "init failed: " + throwable);
        }
    }

    // ---------------------------------------------------------------------------------
    // Tracking
    // ---------------------------------------------------------------------------------

    /** Per-download throughput tracker. */
    public static final class DownloadSample {
        public final String host;
        public final String file;
        public final String kind;
        public final boolean resumed;
        public final long offsetBytes;
        public final long expectedBytes;
        public final int httpStatus;
        public final String cfRay;
        public final String cfCacheStatus;
        public final JSONObject netStart;
        public final long startMillis;
        /**
         * Start of the open window. It advances in whole 10 s steps, so windows stay aligned to
         * startMillis.
         */
        public long windowStartMillis;
        public long windowBytes;
        public long bytesTransferred;
        public int windowCount;
        /**
         * Stays -1 until a window closes. toJson emits it only when windowCount > 0.
         */
        public double slowestMbps = -1;
        public String errorName;
        public boolean reported;

        public DownloadSample(String host, String file, String kind, boolean resumed, long offsetBytes,
                              long expectedBytes, int httpStatus, String cfRay, String cfCacheStatus,
                              JSONObject netStart, long startMillis) {
            this.host = host;
            this.file = file;
            this.kind = kind;
            this.resumed = resumed;
            this.offsetBytes = offsetBytes;
            this.expectedBytes = expectedBytes;
            this.httpStatus = httpStatus;
            this.cfRay = cfRay;
            this.cfCacheStatus = cfCacheStatus;
            this.netStart = netStart;
            this.startMillis = startMillis;
            this.windowStartMillis = startMillis;
        }

        /** Remember the first error; later ones are usually consequences of it. */
        public void recordError(Throwable throwable) {
            if (throwable != null && errorName == null) {
                errorName = throwable.getClass().getSimpleName();
            }
        }

        /**
         * Record this download's report (resolving its outcome by exit code) and request a
         * background upload. Only the first call records anything; no network I/O happens
         * on the calling thread.
         */
        public void finish(int code) {
            // The flag is set before the work, so a report that throws is not retried or recorded
            // by a later call.
            if (reported) return;
            reported = true;
            try {
                JSONObject report = toJson(outcomeName(code), System.currentTimeMillis(), networkInfo());
                addDeviceInfo(report);
                recordReport(report);
                requestUpload(false);
            } catch (Throwable throwable) {
                Log.w(TAG, "report not recorded: " + throwable);
            }
        }

        /**
         * Closes every full 10 s window that ended by nowMillis, then credits bytes to the open
         * window. A window with no traffic closes at 0 Mbps and can become the slowest. Example:
         * 12,500,000 bytes in one window gives 100,000,000 bits / 10 s = 10 Mbps.
         */
        public void addBytes(long bytes, long nowMillis) {
            long elapsed = nowMillis - windowStartMillis;
            while (elapsed >= REPORT_INTERVAL_MS) {
                double mbps = megabitsPerSecond(windowBytes, REPORT_INTERVAL_MS);
                if (slowestMbps < 0 || mbps < slowestMbps) {
                    slowestMbps = mbps;
                }
                windowCount++;
                windowStartMillis += REPORT_INTERVAL_MS;
                windowBytes = 0;
                elapsed = nowMillis - windowStartMillis;
            }
            // These bytes are credited after the catch-up loop, so they count only toward the
            // window containing nowMillis.
            bytesTransferred += bytes;
            windowBytes += bytes;
        }

        public JSONObject toJson(String outcome, long endMillis, JSONObject netEnd)
                throws JSONException {
            // At least 1 ms, so seconds and mbps are never derived from a zero or negative span.
            long durationMillis = Math.max(1, endMillis - startMillis);
            JSONObject json = new JSONObject();
            json.put("host", host);
            json.put("file", file);
            json.put("kind", kind);
            json.put("bytes", bytesTransferred);
            json.put("seconds", roundTo(durationMillis / 1000.0, 3));
            json.put("mbps", roundTo(megabitsPerSecond(bytesTransferred, durationMillis), 3));
            if (windowCount > 0) {
                json.put("slowest_window_mbps", roundTo(slowestMbps, 3));
            }
            json.put("resumed", resumed);
            if (resumed) {
                json.put("offset_bytes", offsetBytes);
            }
            if (expectedBytes > 0) {
                json.put("expected_bytes", expectedBytes);
            }
            json.put("outcome", outcome);
            if (errorName != null) {
                json.put("error", errorName);
            }
            json.put("http_status", httpStatus);
            if (cfRay != null) {
                json.put("cf_ray", cfRay);
            }
            if (cfCacheStatus != null) {
                json.put("cf_cache_status", cfCacheStatus);
            }
            if (netStart != null) {
                json.put("net_start", netStart);
            }
            if (netEnd != null) {
                json.put("net_end", netEnd);
            }
            // Unix seconds taken at serialization, independent of endMillis.
            json.put("at", System.currentTimeMillis() / 1000L);
            return json;
        }
    }

    /**
     * Returns null before init or if reading the connection throws, so callers must handle null. A
     * 206 marks the sample as resumed. An unknown or zero Content-Length is stored as -1, which
     * makes toJson omit expected_bytes.
     */
    @Nullable
    public static DownloadSample createSample(HttpURLConnection connection, String kind,
                                              long offsetBytes, int httpStatus) {
        if (appContext == null) return null;
        try {
            URL url = connection.getURL();
            long contentLength = connection.getContentLengthLong();
            return new DownloadSample(url.getHost(), cleanUrlPath(url.getPath()), kind,
                    httpStatus == HttpURLConnection.HTTP_PARTIAL, offsetBytes,
                    contentLength > 0 ? contentLength : -1,
                    httpStatus, trimHeader(connection.getHeaderField("cf-ray")),
                    trimHeader(connection.getHeaderField("cf-cache-status")),
                    networkInfo(), System.currentTimeMillis());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Maps a download exit code to the outcome name sent with the report. */
    @NonNull
    public static String outcomeName(int code) {
        // Any unlisted code, including negatives, maps to failed.
        switch (code) {
            case 0:
                return "ok";
            case 4:
                return "cancelled";
            case 6:
                return "waiting_wifi";
            case 1:
                return "failed_connection";
            default:
                return "failed";
        }
    }

    public static double megabitsPerSecond(long bytes, long millis) {
        // Example: 5,000,000 bytes over 4,000 ms is 40,000,000 bits / 4 s = 10 Mbps. A
        // non-positive span yields 0 instead of dividing by zero.
        if (millis <= 0) return 0;
        return (bytes * 8.0) / (millis / 1000.0) / 1_000_000.0;
    }

    public static double roundTo(double value, int decimals) {
        // Example: roundTo(3.14159, 3) gives 3142 / 1000 = 3.142.
        double factor = Math.pow(10, decimals);
        return Math.round(value * factor) / factor;
    }

    // ---------------------------------------------------------------------------------
    // Recording: the report goes straight into the on-disk batch file; no network here.
    // ---------------------------------------------------------------------------------

    /**
     * Append a finished report to the on-disk batch. Only does file I/O (no network).
     * Bounds the file to the newest {@link #MAX_PENDING_ENTRIES} reports.
     */
    public static void recordReport(@NonNull JSONObject report) throws IOException {
        File file = pendingFile();
        if (file == null) return;
        // Read, append, trim and rewrite all happen under LOCK, so a concurrent upload trim cannot
        // drop this entry.
        synchronized (LOCK) {
            List<String> entries = readLines(file);
            entries.add(report.toString());
            // Past 300 entries the oldest are discarded.
            writeLines(file, lastEntries(entries, MAX_PENDING_ENTRIES));
        }
    }

    /** The newest {@code max} entries of the batch (or all of them when there are fewer). */
    public static List<String> lastEntries(List<String> entries, int max) {
        // Returns the input list itself when it is small enough, otherwise a new copy of the tail.
        if (entries.size() <= max) {
            return entries;
        }
        return new ArrayList<>(entries.subList(entries.size() - max, entries.size()));
    }

    /** Static device/app/OS context for a report (constant across reports of one build). */
    @SuppressLint("HardwareIds")
    public static void addDeviceInfo(@NonNull JSONObject json) {
        putDeviceInfo(json);
    }

    @SuppressLint("HardwareIds")
    public static void putDeviceInfo(@NonNull JSONObject json) {
        // Nothing is added before init. Each field has its own try, so one failure leaves the
        // other fields in place.
        Context context = appContext;
        if (context == null) return;
        try {
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            json.put("app_id", context.getPackageName());
            String versionName = pi.versionName;
            json.put("app_version_name", versionName != null ? versionName : "");
            json.put("app_version_code", (int) pi.getLongVersionCode());
        } catch (Throwable ignored) {
        }
        try {
            json.put("build_flavor", "sideload");
        } catch (Throwable ignored) {
        }
        try {
            json.put("build_type", "release");
        } catch (Throwable ignored) {
        }
        try {
            json.put("os_version", Build.VERSION.RELEASE);
        } catch (Throwable ignored) {
        }
        try {
            json.put("sdk_int", Build.VERSION.SDK_INT);
        } catch (Throwable ignored) {
        }
        try {
            json.put("device_manufacturer", Build.MANUFACTURER);
        } catch (Throwable ignored) {
        }
        try {
            json.put("device_model", Build.MODEL);
        } catch (Throwable ignored) {
        }
    }

    @Nullable
    @SuppressLint("MissingPermission")
    public static JSONObject networkInfo() {
        Context context = appContext;
        if (context == null) return null;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            // No active network is reported as type none. Null is returned only when the lookup
            // itself fails.
            Network active = cm.getActiveNetwork();
            JSONObject json = new JSONObject();
            if (active == null) {
                json.put("type", "none");
                return json;
            }
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            if (caps == null) {
                json.put("type", "unknown");
                return json;
            }
            String type;
            // The first matching transport wins, so a network with both Wi-Fi and cellular is
            // reported as wifi. VPN is a separate flag on top of the type.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                type = "wifi";
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                type = "cellular";
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                type = "ethernet";
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                type = "bluetooth";
            } else {
                type = "other";
            }
            json.put("type", type);
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                json.put("vpn", true);
            }
            json.put("metered", cm.isActiveNetworkMetered());
            // Zero or negative bandwidth estimates are omitted.
            int linkDownKbps = caps.getLinkDownstreamBandwidthKbps();
            if (linkDownKbps > 0) {
                json.put("link_down_kbps", linkDownKbps);
            }
            // getTransportInfo exists from API 29 and getRxLinkSpeedMbps from API 30. Below API
            // 30, or when it reports nothing, the legacy link speed is used.
            if ("wifi".equals(type) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                TransportInfo transportInfo = caps.getTransportInfo();
                if (transportInfo instanceof WifiInfo) {
                    WifiInfo wifi = (WifiInfo) transportInfo;
                    int rxLinkMbps = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ? wifi.getRxLinkSpeedMbps() : -1;
                    if (rxLinkMbps <= 0) {
                        //noinspection deprecation
                        rxLinkMbps = wifi.getLinkSpeed();
                    }
                    if (rxLinkMbps > 0) {
                        json.put("wifi_link_mbps", rxLinkMbps);
                    }
                    int frequency = wifi.getFrequency();
                    if (frequency > 0) {
                        // Frequency is in MHz. For example 2437 gives 2.4, 5180 gives 5 and 5955
                        // gives 6.
                        json.put("wifi_band", frequency >= 5900 ? "6" : (frequency >= 4900 ? "5" : "2.4"));
                    }
                }
            }
            return json;
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    public static String trimHeader(@Nullable String value) {
        // Blank headers become null, so toJson omits them. Values are capped at 64 characters.
        if (value == null) return null;
        value = value.trim();
        if (value.isEmpty()) return null;
        return value.length() > 64 ? value.substring(0, 64) : value;
    }

    // ---------------------------------------------------------------------------------
    // Upload scheduling
    // ---------------------------------------------------------------------------------

    /**
     * Schedule a background upload of the pending batch, at most once per
     * {@link #UPLOAD_INTERVAL_MS} unless {@code immediate}. Cheap and non-blocking.
     */
    public static void requestUpload(boolean immediate) {
        long now = System.currentTimeMillis();
        // An immediate request skips the debounce but still updates lastUploadMillis, which
        // restarts the interval.
        if (!immediate && now - lastUploadMillis < UPLOAD_INTERVAL_MS) return;
        lastUploadMillis = now;
        ExecutorService exec = executor;
        // Double-checked creation. After the first call the volatile read avoids taking the lock.
        if (exec == null) {
            synchronized (LOCK) {
                if (executor == null) {
                    // A single thread runs uploads submitted here one at a time. As a daemon at
                    // minimum priority, it does not keep the process alive.
                    executor = Executors.newSingleThreadExecutor(r -> {
                        Thread thread = new Thread(r, TAG);
                        thread.setDaemon(true);
                        thread.setPriority(Thread.MIN_PRIORITY);
                        return thread;
                    });
                }
                exec = executor;
            }
        }
        try {
            // Submission failures are ignored; the reports stay on disk for the next request.
            exec.execute(DownloadSpeedReporter::uploadPending);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Upload the pending batch in chunks and trim what was sent. Only the leading entries that
     * still match the sent chunk are trimmed; if the queue's head changed in the meantime the
     * loop stops — duplicates are acceptable for aggregates, lost reports are not.
     */
    public static void uploadPending() {
        File file = pendingFile();
        if (file == null) return;
        try {
            while (true) {
                List<String> batch;
                // Only the snapshot is taken under LOCK. The POST runs outside the lock, so
                // recording is not blocked by network I/O.
                synchronized (LOCK) {
                    List<String> entries = readLines(file);
                    if (entries.isEmpty()) return;
                    batch = new ArrayList<>(entries.subList(0,
                            Math.min(MAX_BATCH_PER_UPLOAD, entries.size())));
                }
                JSONArray reports = new JSONArray();
                for (String line : batch) {
                    try {
                        reports.put(new JSONObject(line));
                    } catch (JSONException ignored) {
                    }
                }
                // If every line in the batch is unparsable, nothing is sent. The trim below still
                // removes those lines, so they cannot block the queue.
                if (reports.length() != 0) {
                    JSONObject json = new JSONObject();
                    json.put("reports", reports);
                    int status = postReport(json.toString());
                    if (status < 200 || status >= 500) {
                        // No response or server error: keep the batch for a later upload.
                        Log.d(TAG, "upload deferred (" + status + "), "
                                + batch.size() + " queued");
                        return;
                    }
                }
                // Any status from 200 to 499 ends this batch's retries: trim exactly this batch.
                synchronized (LOCK) {
                    List<String> entries = readLines(file);
                    int matched = 0;
                    while (matched < batch.size() && matched < entries.size()
                            && entries.get(matched).equals(batch.get(matched))) {
                        matched++;
                    }
                    // Only the matching prefix is removed, and entries appended meanwhile stay.
                    // The head changes only when recordReport drops the oldest entries past the
                    // cap.
                    writeLines(file, new ArrayList<>(entries.subList(matched, entries.size())));
                    if (matched < batch.size()) {
                        // The queue head changed under us; leave it for the next tick.
                        return;
                    }
                }
            }
        } catch (Throwable throwable) {
            Log.d(TAG, "upload failed: " + throwable);
        }
    }

    /** POST one batch. Returns the HTTP status, or 0 when no response could be read. */
    public static int postReport(String json) {
        try {
            // Any exception returns 0, which makes uploadPending keep the batch.
            try (Response response = HttpClientHolder.getClient().newCall(new Request.Builder()
                    .url("https://reports.example/api/download-report.php")
                    .header("User-Agent", "DMD-DownloadReport-Android/1.0")
                    .post(RequestBody.create(MediaType.get("application/json"), json))
                    .build()).execute()) {
                return response.code();
            }
        } catch (Throwable throwable) {
            return 0;
        }
    }

    // ---------------------------------------------------------------------------------
    // Pending-batch file (one JSON report per line)
    // ---------------------------------------------------------------------------------

    @Nullable
    public static File pendingFile() {
        // Null before init or when the directory cannot be created. Every caller then returns
        // without doing anything.
        Context context = appContext;
        if (context == null) return null;
        File dir = new File(context.getFilesDir(), "download_reports");
        if (!dir.exists() && !dir.mkdirs()) return null;
        return new File(dir, "pending.jsonl");
    }

    @NonNull
    public static List<String> readLines(@NonNull File file) throws IOException {
        List<String> lines = new ArrayList<>();
        if (!file.exists()) return lines;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped, so a trailing newline adds no empty entry.
                if (!line.trim().isEmpty()) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    /** Rewrite the whole batch file via a temp file and rename. */
    public static void writeLines(@NonNull File file, @NonNull List<String> lines)
            throws IOException {
        // The temp name is fixed, so callers must hold LOCK to keep two writers from sharing it.
        // Writing to a temp file and renaming leaves the previous file whole if writing stops
        // midway.
        File temporary = new File(file.getPath() + ".tmp");
        try (OutputStreamWriter writer = new OutputStreamWriter(
                new FileOutputStream(temporary), StandardCharsets.UTF_8)) {
            for (String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
        }
        // When the rename fails, the temp file is removed before failing.
        if (!temporary.renameTo(file)) {
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
            IoExceptions.throwIoException("rename failed");
        }
    }

    /** Strip query strings and leading '/' and keep at most the last 200 characters of the path. */
    @NonNull
    public static String cleanUrlPath(@Nullable String value) {
        // Example: /maps/eu/de.map?x=1 becomes maps/eu/de.map. Truncation keeps the tail, where
        // the file name is.
        if (value == null) return "";
        int queryIndex = value.indexOf('?');
        if (queryIndex >= 0) {
            value = value.substring(0, queryIndex);
        }
        while (value.startsWith("/")) {
            value = value.substring(1);
        }
        return value.length() > 200 ? value.substring(value.length() - 200) : value;
    }
}
