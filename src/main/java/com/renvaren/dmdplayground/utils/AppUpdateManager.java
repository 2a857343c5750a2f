package com.renvaren.dmdplayground.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import androidx.core.content.ContextCompat;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Checks for app updates via the update server and installs them.
 *
 * Install routes, in order:
 *   1. packageinstallerproxy — hands the APK file to the proxy helper, when the
 *      device has it.
 *   2. PackageInstaller session — commit() shows the confirm UI, launched from
 *      inside the app.
 *   3. ACTION_VIEW — opens the system installer.
 */
public class AppUpdateManager {

    private static final String TAG = "AppUpdateManager";

    /** Topicon helper that installs from an APK file. */
    private static final String PROXY_PKG = "hk.topicon.utility.packageinstallerproxy";
    private static final String PROXY_SVC = "hk.topicon.utility.packageinstallerproxy.PackageInstallerService";
    private static final String PROXY_ACTION = PROXY_PKG + ".UPDATE";

    /** Private action for the install-session status broadcast (route 2). */
    private static final String INSTALL_STATUS_ACTION = "com.renvaren.dmdplayground.INSTALL_STATUS";

    public interface CheckCallback {
        void onUpdateAvailable(String version);
        void onUpToDate();
        void onError(String message);
    }

    public interface DownloadListener {
        void onProgress(int percent);
        void onDownloaded();
        /** Download is done and an installer route has accepted the APK. */
        void onReadyToInstall();
        /** Wi-Fi Only is active and we are on mobile data: the download is waiting for Wi-Fi. */
        void onWaitingForWifi();
        void onError(String message);
        void onCancelled();
    }

    public final Context context;
    public final ExecutorService executor;
    public final Handler mainHandler;

    public String latestVersion;
    public String apkUrl;
    public volatile boolean cancelled = false;
    public BroadcastReceiver installReceiver;

    public AppUpdateManager(Context context) {
        this.context = context;
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * When "Wi-Fi Only" is on and we are not on Wi-Fi, a download must not start on
     * mobile data. Blocks — so call it only from the download worker thread — until
     * Wi-Fi is back, the setting is turned off, or the download is cancelled.
     *
     * @return true to carry on, false if the wait was cancelled (the caller must
     *         stop without touching the network).
     */
    public final boolean waitForWifi(DownloadListener listener) {
        if (!WifiOnlyPrefs.isWifiOnlyBlocking(context)) return true;
        Log.i(TAG, "Wi-Fi only: on mobile data, waiting for Wi-Fi");
        mainHandler.post(listener::onWaitingForWifi);
        while (WifiOnlyPrefs.isWifiOnlyBlocking(context)) {
            if (cancelled) return false;
            try {
                Thread.sleep(2_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        Log.i(TAG, "Wi-Fi back, starting the APK download");
        return true;
    }

    /**
     * Poll until the installed {@code versionName} equals {@code expected}.
     * Synchronous — it runs on the download worker thread.
     *
     * @return true once the device reports {@code expected}; false if it did not
     *         arrive within {@code timeoutMs}, the wait was interrupted, or there is
     *         nothing to verify against.
     */
    public final boolean awaitInstalled(String expected, long timeoutMs) {
        if (expected == null || expected.isEmpty()) return false;
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(1_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            if (expected.equals(getCurrentVersion())) {
                Log.i(TAG, "install: verified " + expected + " is installed");
                return true;
            }
        }
        Log.w(TAG, "install: still not at " + expected + " after " + timeoutMs
                + "ms — the proxy did not apply the update, falling through");
        return false;
    }

    /**
     * Ask the update server whether a newer app release exists.
     */
    public void checkForUpdate(CheckCallback callback) {
        executor.execute(() -> {
            try {
                Request request = new Request.Builder()
                        .url("https://app.updates.example/api/apps_proxy.php")
                        .header("User-Agent", "DMD2-Next-Android/1.0")
                        .get()
                        .build();

                OkHttpClient client = HttpClientHolder.newClientBuilder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build();
                try (Response response = client.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        reportError(callback, "Server returned " + response.code());
                        return;
                    }

                    ResponseBody body = response.body();
                    if (body == null) {
                        reportError(callback, "Empty response");
                        return;
                    }

                    JSONObject json = new JSONObject(body.string());

                    // Check if update data is configured on the server
                    if (json.isNull("dmd2_stable_version") || json.isNull("dmd2_stable_apk_url")) {
                        Log.d(TAG, "No update data configured on server");
                        mainHandler.post(callback::onUpToDate);
                        return;
                    }

                    String serverVersion = json.getString("dmd2_stable_version");
                    String serverApkUrl = json.getString("dmd2_stable_apk_url");

                    if (serverVersion.isEmpty() || serverApkUrl.isEmpty()) {
                        Log.d(TAG, "Empty version or APK URL");
                        mainHandler.post(callback::onUpToDate);
                        return;
                    }

                    String currentVersion = getCurrentVersion();
                    Log.d(TAG, "Current: " + currentVersion + ", Server: " + serverVersion);

                    if (isNewerVersion(serverVersion, currentVersion)) {
                        this.latestVersion = serverVersion;
                        this.apkUrl = serverApkUrl;
                        mainHandler.post(() -> callback.onUpdateAvailable(serverVersion));
                    } else {
                        mainHandler.post(callback::onUpToDate);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Update check failed", e);
                reportError(callback, e.getMessage());
            }
        });
    }

    /**
     * Download the APK and hand it to the first install route that accepts it.
     *
     * When "Wi-Fi Only" is on and we are on mobile data, the download waits for
     * Wi-Fi before the request; if the connection drops to mobile data mid-stream,
     * the download restarts once Wi-Fi comes back.
     */
    public void downloadApk(DownloadListener listener) {
        if (apkUrl == null || apkUrl.isEmpty()) {
            mainHandler.post(() -> listener.onError("No APK URL available"));
            return;
        }

        cancelled = false;
        executor.execute(() -> {
            File outputFile = null;
            boolean externalStorage = false;
            try {
                // Prefer external storage — the proxy cannot read app-private cache.
                File externalDir = context.getExternalFilesDir(null);
                externalStorage = externalDir != null;
                File base = externalStorage ? externalDir : context.getCacheDir();
                File updateDir = new File(base, "updates");
                if (!updateDir.exists()) updateDir.mkdirs();

                // Remove old APKs
                File[] old = updateDir.listFiles();
                if (old != null) {
                    for (File f : old) f.delete();
                }

                String fileName = "dmd2next-" + latestVersion + ".apk";
                outputFile = new File(updateDir, fileName);

                OkHttpClient client = HttpClientHolder.newClientBuilder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(300, TimeUnit.SECONDS)
                        .writeTimeout(0, TimeUnit.MILLISECONDS)
                        .build();

                Request request = new Request.Builder()
                        .url(apkUrl)
                        .header("User-Agent", "DMD2-Next-Android/1.0")
                        .get()
                        .build();

                while (true) {
                    if (!waitForWifi(listener)) {
                        mainHandler.post(listener::onCancelled);
                        return;
                    }

                    boolean restart = false;
                    try (Response response = client.newCall(request).execute()) {
                        if (!response.isSuccessful()) {
                            reportDownloadError(listener, "Download failed: " + response.code());
                            return;
                        }

                        ResponseBody body = response.body();
                        if (body == null) {
                            reportDownloadError(listener, "Empty download response");
                            return;
                        }

                        long contentLength = body.contentLength();
                        long nextWifiCheck = System.currentTimeMillis();
                        try (InputStream in = body.byteStream();
                             FileOutputStream out = new FileOutputStream(outputFile)) {
                            byte[] buffer = new byte[8192];
                            long total = 0;
                            int read;
                            int lastPercent = -1;

                            while ((read = in.read(buffer)) != -1) {
                                if (cancelled) {
                                    Log.d(TAG, "Download cancelled by user");
                                    out.close();
                                    //noinspection ResultOfMethodCallIgnored
                                    outputFile.delete();
                                    mainHandler.post(listener::onCancelled);
                                    return;
                                }

                                // Wi-Fi Only: a dropped link must stop the download
                                // before the first mobile-data byte is written.
                                long checkNow = System.currentTimeMillis();
                                if (checkNow - nextWifiCheck >= 2_000) {
                                    nextWifiCheck = checkNow;
                                    if (WifiOnlyPrefs.isWifiOnlyBlocking(context)) {
                                        Log.i(TAG, "Wi-Fi only: on mobile data, restarting the APK on Wi-Fi");
                                        restart = true;
                                        break;
                                    }
                                }

                                out.write(buffer, 0, read);
                                total += read;

                                if (contentLength > 0) {
                                    int percent = (int) (total * 100 / contentLength);
                                    if (percent != lastPercent) {
                                        lastPercent = percent;
                                        mainHandler.post(() -> listener.onProgress(percent));
                                    }
                                }
                            }

                            out.flush();
                        }
                    }
                    if (!restart) break;
                    // Networks changed mid-download: the loop starts the APK over,
                    // waiting for Wi-Fi first if we are still on mobile data.
                }
                Log.d(TAG, "APK downloaded: " + outputFile.getAbsolutePath()
                        + " (" + outputFile.length() + " bytes)");

                mainHandler.post(listener::onDownloaded);

                if (installApk(outputFile, externalStorage)) {
                    mainHandler.post(listener::onReadyToInstall);
                } else {
                    Log.e(TAG, "install: every route refused " + outputFile.getName());
                    reportDownloadError(listener, "install_refused");
                }

            } catch (Exception e) {
                Log.e(TAG, "Download failed", e);
                if (outputFile != null && outputFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    outputFile.delete();
                }
                reportDownloadError(listener, e.getMessage());
            }
        });
    }

    /**
     * Get the current installed version name.
     */
    public final String getCurrentVersion() {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, "Failed to get version", e);
            return "0";
        }
    }

    /**
     * Compare version strings (simple semantic versioning).
     * @return true if serverVersion is newer than currentVersion
     */
    public static boolean isNewerVersion(String serverVersion, String currentVersion) {
        if (serverVersion == null || currentVersion == null) return false;

        String clean1 = serverVersion.replaceAll("[^0-9.]", "");
        String clean2 = currentVersion.replaceAll("[^0-9.]", "");
        String[] parts1 = clean1.split("\\.");
        String[] parts2 = clean2.split("\\.");

        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            int p1 = i < parts1.length ? parseVersionPart(parts1[i]) : 0;
            int p2 = i < parts2.length ? parseVersionPart(parts2[i]) : 0;

            if (p1 > p2) return true;
            if (p1 < p2) return false;
        }
        return false;
    }

    public static int parseVersionPart(String part) {
        try { return Integer.parseInt(part); } catch (NumberFormatException e) { return 0; }
    }

    public final void reportError(CheckCallback callback, String message) {
        mainHandler.post(() -> callback.onError(message));
    }

    public final void reportDownloadError(DownloadListener listener, String message) {
        mainHandler.post(() -> listener.onError(message));
    }

    /**
     * Install a downloaded APK. Tries the proxy first (when the device has it),
     * then a PackageInstaller session, then the system installer.
     *
     * @param fromExternalStorage whether {@code apk} is on shared storage — the
     *        only place the proxy can reach. App-private cache is not.
     * @return true if an install route accepted the APK; false if every route was
     *         refused or failed.
     */
    public final boolean installApk(File apk, boolean fromExternalStorage) {
        if (installViaProxy(apk, fromExternalStorage)) return true;
        if (installViaSession(apk)) return true;
        return installViaViewIntent(apk);
    }

    /**
     * Hand the APK to the Topicon packageinstallerproxy helper.
     *
     * @return true only when the new version reads back as installed within the
     *         wait; otherwise the caller falls through to the session installer.
     */
    public final boolean installViaProxy(File apk, boolean fromExternalStorage) {
        if (!SideAppUpdater.isSilentInstallSupported(context)) return false;

        // The proxy installs from a file path it must be able to read; only an
        // external-storage file qualifies.
        if (!fromExternalStorage) {
            Log.w(TAG, "install: APK is in private cache — the proxy cannot read it,"
                    + " skipping to the session installer");
            return false;
        }

        StrictMode.VmPolicy previousPolicy = StrictMode.getVmPolicy();
        boolean fired = false;
        try {
            // A file:// URI would trip StrictMode, so it is relaxed for the hand-off.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

            Intent proxy = new Intent(PROXY_ACTION, Uri.fromFile(apk));
            proxy.setComponent(new ComponentName(PROXY_PKG, PROXY_SVC));
            proxy.putExtra("grant_permission", true);
            context.startService(proxy);
            fired = true;
            Log.i(TAG, "install: handed " + apk.getName() + " to the Topicon proxy");
        } catch (Throwable t) {
            Log.w(TAG, "install: proxy hand-off failed (" + t.getMessage()
                    + ") — falling through", t);
        } finally {
            StrictMode.setVmPolicy(previousPolicy);
        }
        if (!fired) return false;

        // startService() says nothing about whether the install happened, so only
        // the device reporting the new version counts as success.
        return awaitInstalled(latestVersion, 20_000);
    }

    /**
     * Install via a PackageInstaller session. The confirmation dialog is
     * launched from inside the app by the install-status receiver.
     */
    public final boolean installViaSession(File apk) {
        // null until creation succeeds — the cleanup must not touch a session
        // that was never made.
        PackageInstaller.Session session = null;
        int sessionId = -1;
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());
            sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);

            try (OutputStream out = session.openWrite("dmd2", 0, apk.length());
                 InputStream in = new FileInputStream(apk)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                session.fsync(out);
            }

            registerInstallReceiver();

            Intent status = new Intent(INSTALL_STATUS_ACTION).setPackage(context.getPackageName());
            PendingIntent statusIntent = PendingIntent.getBroadcast(context, sessionId, status,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            session.commit(statusIntent.getIntentSender());
            Log.i(TAG, "install: committed session " + sessionId + " for " + apk.getName());
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "install: session install failed before commit (" + t.getMessage()
                    + ") — falling back to the view intent", t);
            // A session that failed before or during commit is abandoned.
            if (session != null) {
                try { session.abandon(); } catch (Throwable ignored) {}
            }
            return false;
        } finally {
            if (session != null) {
                try { session.close(); } catch (Throwable ignored) {}
            }
        }
    }

    public final boolean installViaViewIntent(File apk) {
        // Last resort: open the APK via ACTION_VIEW through the app's
        // FileProvider so the system installer handles it.
        try {
            Uri apkUri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", apk);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Log.i(TAG, "install: opened the system installer for " + apk.getName());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "install: no route left for " + apk.getName(), e);
            return false;
        }
    }

    public final void registerInstallReceiver() {
        if (installReceiver != null) return;

        installReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                switch (status) {
                    case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                        // The installer needs the user's confirmation: show it.
                        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (confirm != null) {
                            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                getContext(AppUpdateManager.this).startActivity(confirm);
                            } catch (Exception e) {
                                Log.e(TAG, "install: confirm UI failed", e);
                            }
                        }
                        break;
                    }
                    case PackageInstaller.STATUS_SUCCESS:
                        Log.i(TAG, "install: session succeeded");
                        break;
                    default: {
                        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                        Log.e(TAG, "install: session failed status="
                                + status + " " + message);
                        break;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(INSTALL_STATUS_ACTION);
        // 4 = receiver not exported
        ContextCompat.registerReceiver(context, installReceiver, filter, 4);
    }

    public static Context getContext(AppUpdateManager manager) {
        return manager.context;
    }

    public static boolean negate(boolean value) {
        return !value;
    }

    public void shutdown() {
        executor.shutdown();
        // The install-status receiver is intentionally left registered.
    }

}
