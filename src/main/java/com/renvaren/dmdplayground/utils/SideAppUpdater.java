package com.renvaren.dmdplayground.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Request;

/**
 * SideAppUpdater checks for silent updates of side-loaded APKs using
 * a small background worker thread:
 * <ul>
 *   <li>Reads version metadata from the {@code apps_proxy.php} feed.</li>
 *   <li>Compares the upstream version against the installed
 *       {@link PackageInfo#versionName}.</li>
 *   <li>When a newer version is available, downloads the APK to
 *       {@code ExternalFilesDir} and hands it to the Topicon
 *       PackageInstaller Proxy via a custom
 *       {@code hk.topicon.utility.packageinstallerproxy.UPDATE}
 *       intent.</li>
 * </ul>
 *
 * <p>Silent install relies on the PackageInstaller Proxy package being
 * present on the device. Where it is absent,
 * {@link #isSilentInstallSupported(Context)} returns false and the
 * auto-update path is skipped.</p>
 */
public final class SideAppUpdater {

    private static final String TAG = "SideAppUpdater";

    /** Single-thread executor to keep updates off the UI thread. */
    public final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "SideAppUpdater");
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    private static final long INSTALL_MAX_WAIT_MS  = 20_000L;

    public static volatile SideAppUpdater INSTANCE;

    public static SideAppUpdater getInstance() {
        if (INSTANCE == null) {
            synchronized (SideAppUpdater.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SideAppUpdater();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Kicks off an update cycle in the background, provided the
     * installer proxy is present on this device.
     */
    public void checkForUpdates(final Context context) {
        if (context == null) {
            return;
        }
        final Context appCtx = context.getApplicationContext();

        if (!isSilentInstallSupported(appCtx)) {
            Log.i(TAG, "Silent install not supported on this device — skipping");
            return;
        }

        EXECUTOR.execute(() -> {
            try {
                runUpdateCycle(appCtx);
            } catch (Throwable t) {
                Log.e(TAG, "Update cycle error: " + t.getMessage(), t);
            }
        });
    }

    /**
     * Detects the presence of the Topicon installer proxy package, which
     * is what makes silent install possible.
     */
    public static boolean isSilentInstallSupported(final Context context) {
        if (context == null) {
            return false;
        }
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo("hk.topicon.utility.packageinstallerproxy", 0);
            return info != null;
        } catch (PackageManager.NameNotFoundException nnf) {
            return false;
        } catch (Exception e) {
            Log.w(TAG, "isSilentInstallSupported probe error: " + e.getMessage());
            return false;
        }
    }

    /** Per-app download + install targets, mapped from the upstream JSON keys. */
    public enum AppTarget {
        LORA("com.renvaren.dmdLora", "lora.apk",
                "lora_version", "lora_apk_url",
                false, true),
        BUTTONS("com.renvaren.wireddevices", "controller.apk",
                "buttons_version", "buttons_apk_url",
                false, false),
        AUTO_OFF("com.renvaren.auto_off", "auto_off.apk",
                "auto_off_version", "auto_off_apk_url",
                false, false),
        SOS("com.renvaren.advsos", "sos.apk",
                "sos_version", "sos_apk_url",
                false, false),
        MINILAUNCHER("com.dmdnavigation.minilauncher",
                "minilauncher.apk",
                "minilauncher_version",
                "minilauncher_apk_url",
                true, true);

        public final String packageName;
        public final String apkName;
        public final String versionKey;
        public final String apkUrlKey;
        /** True when the URL field holds the full download URL, false when it holds a JSON object with a "path". */
        public final boolean directUrl;
        public final boolean installIfMissing;

        AppTarget(String packageName, String apkName, String versionKey,
                  String apkUrlKey, boolean directUrl, boolean installIfMissing) {
            this.packageName      = packageName;
            this.apkName          = apkName;
            this.versionKey       = versionKey;
            this.apkUrlKey        = apkUrlKey;
            this.directUrl        = directUrl;
            this.installIfMissing = installIfMissing;
        }
    }

    /** Top-level cycle: fetch metadata, loop apps, update each. */
    public final void runUpdateCycle(final Context context) {
        JSONObject json = fetchMetadata();
        if (json == null) {
            Log.w(TAG, "Metadata fetch failed — aborting cycle");
            return;
        }
        for (AppTarget target : AppTarget.values()) {
            try {
                processApp(context, target, json);
            } catch (Throwable t) {
                Log.w(TAG, "[" + target.name() + "] processing error: " + t.getMessage(), t);
            }
        }
    }

    /** Per-app version compare and (if needed) download + install. */
    public final void processApp(final Context context, final AppTarget target, final JSONObject json) {
        String upstreamVersion = json.optString(target.versionKey, "");
        String apkField        = json.optString(target.apkUrlKey, "");
        if (upstreamVersion.isEmpty() || apkField.isEmpty()) {
            Log.i(TAG, "[" + target.name() + "] missing version / url field — skipping");
            return;
        }

        String apkUrl;
        if (target.directUrl) {
            apkUrl = apkField;
        } else {
            try {
                JSONObject ref = new JSONObject(apkField);
                String path = ref.optString("path", "");
                if (path.isEmpty()) {
                    Log.i(TAG, "[" + target.name() + "] empty path — skipping");
                    return;
                }
                apkUrl = "https://api.sideapps.example/storage/uploads" + path;
            } catch (Exception e) {
                Log.w(TAG, "[" + target.name() + "] apk_url JSON parse error: " + e.getMessage());
                return;
            }
        }

        String installed = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(target.packageName, 0);
            installed = info.versionName;
        } catch (PackageManager.NameNotFoundException nnf) {
            // not installed
        } catch (Exception e) {
            Log.w(TAG, "[" + target.name() + "] getPackageInfo error: " + e.getMessage());
            return;
        }

        boolean shouldDownload;
        String reason;

        if (installed == null) {
            shouldDownload = target.installIfMissing;
            reason = shouldDownload ? "fresh install" : "not installed (skip)";
        } else {
            shouldDownload = isNewerVersion(upstreamVersion, installed);
            reason = shouldDownload
                    ? "update " + installed + " → " + upstreamVersion
                    : "up to date at " + installed
                            + (upstreamVersion.equals(installed) ? "" : " (feed offers older " + upstreamVersion + ")");
        }

        Log.i(TAG, "[" + target.name() + "] " + reason);
        if (!shouldDownload) {
            return;
        }

        // Wait for the Wi-Fi-only rule before downloading; a download
        // dropped because the device went onto mobile data is retried.
        while (true) {
            if (!waitForWifi(context, target)) {
                return;
            }
            File apkFile = downloadApk(context, target, apkUrl);
            if (apkFile == null && WifiOnlyPrefs.isWifiOnlyBlocking(context)) {
                continue;
            }
            if (apkFile != null) {
                installWithRetry(context, target, apkFile, upstreamVersion);
            }
            return;
        }
    }

    /**
     * True when {@code candidate} is a newer version than {@code installed}.
     * Versions without a dot are compared as numbers, everything else
     * (1.10 is newer than 1.9) part by part.
     */
    public static boolean isNewerVersion(String candidate, String installed) {
        if (candidate == null || installed == null) {
            return false;
        }
        String a = candidate.trim();
        String b = installed.trim();
        if (a.isEmpty() || b.isEmpty()) {
            return false;
        }
        if (a.equals(b)) {
            return false;
        }
        if (countDots(a) == 0 && countDots(b) == 0) {
            try {
                double da = Double.parseDouble(a);
                double db = Double.parseDouble(b);
                return da > db;
            } catch (NumberFormatException ignore) {
                // fall back to the part-by-part comparison
            }
        }
        Integer cmp = compareVersions(a, b);
        return cmp != null && cmp > 0;
    }

    /**
     * Compares dot-separated numeric versions part by part, missing parts
     * counting as 0. Returns -1, 0 or 1, or null if a part isn't a number.
     */
    public static Integer compareVersions(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        int max = Math.max(partsA.length, partsB.length);
        for (int i = 0; i < max; i++) {
            long va;
            long vb;
            try {
                va = i < partsA.length ? Long.parseLong(partsA[i].trim()) : 0L;
                vb = i < partsB.length ? Long.parseLong(partsB[i].trim()) : 0L;
            } catch (NumberFormatException e) {
                return null;
            }
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    /** Number of '.' characters in the string. */
    public static int countDots(String s) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '.') {
                count++;
            }
        }
        return count;
    }

    /**
     * Downloads the APK with OkHttp into {@code getExternalFilesDir(null)}.
     * The file output and the response are closed on every path. Returns
     * the downloaded file or null on any error.
     */
    public final File downloadApk(final Context context, final AppTarget target, final String url) {
        File out = context.getExternalFilesDir(null);
        if (out == null) {
            Log.w(TAG, "[" + target.name() + "] no external files dir — skipping");
            return null;
        }
        File file = new File(out, target.apkName);
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "[" + target.name() + "] could not delete old " + file.getName());
        }

        OkHttpClient client = HttpClientHolder.newClientBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .callTimeout(0, TimeUnit.MILLISECONDS)
                .build();

        Request request = new Request.Builder().url(url).build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.w(TAG, "[" + target.name() + "] download HTTP " + response.code());
                return null;
            }
            final ResponseBody body = response.body();
            if (body == null) {
                return null;
            }
            long total = 0;
            try (InputStream in = body.byteStream(); FileOutputStream fos = new FileOutputStream(file)) {
                byte[] buf = new byte[16 * 1024];
                int read;
                long startedAt = System.currentTimeMillis();
                while ((read = in.read(buf)) > 0) {
                    long now = System.currentTimeMillis();
                    if (now - startedAt >= 2_000L) {
                        startedAt = now;
                        if (WifiOnlyPrefs.isWifiOnlyBlocking(context)) {
                            Log.i(TAG, "[" + target.name() + "] on mobile data, dropping the partial APK");
                            fos.close();
                            file.delete();
                            return null;
                        }
                    }
                    fos.write(buf, 0, read);
                    total += read;
                }
                Log.i(TAG, "[" + target.name() + "] downloaded " + total + " bytes → " + file.getName());
            }
            return file;
        } catch (Exception e) {
            Log.w(TAG, "[" + target.name() + "] download error: " + e.getMessage());
            if (file.exists()) {
                file.delete();
            }
            return null;
        }
    }

    /**
     * Returns true once it's OK to download (the Wi-Fi-only rule no longer
     * blocks), polling every 30 s. False if the thread is interrupted.
     */
    public final boolean waitForWifi(final Context context, final AppTarget target) {
        if (!WifiOnlyPrefs.isWifiOnlyBlocking(context)) return true;
        Log.i(TAG, "[" + target.name() + "] Wi-Fi only: waiting for Wi-Fi");
        while (WifiOnlyPrefs.isWifiOnlyBlocking(context)) {
            try {
                Thread.sleep(30_000L);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        Log.i(TAG, "[" + target.name() + "] Wi-Fi back, downloading");
        return true;
    }

    /**
     * Hands one APK to the Topicon installer proxy, waits for the new
     * version to show up, then re-dispatches once if it didn't.
     */
    public final void installWithRetry(final Context context, final AppTarget target,
                                       final File apkFile, final String wantVersion) {
        waitForOtherInstalls(context, target);
        installViaProxy(context, apkFile);
        if (waitForInstall(context, target, wantVersion)) {
            return;
        }
        Log.w(TAG, "[" + target.name() + "] not installed after the first hand-off — retrying once");
        waitForOtherInstalls(context, target);

        if (apkFile.exists()) {
            installViaProxy(context, apkFile);
            if (waitForInstall(context, target, wantVersion)) {
                Log.i(TAG, "[" + target.name() + "] landed on the second hand-off");
            } else {
                Log.w(TAG, "[" + target.name() + "] still not at " + wantVersion
                        + " after two hand-offs — next launch tries again");
            }
        }
    }

    /**
     * Waits until the target package reports wantVersion. Resolves the
     * moment the install lands, gives up after INSTALL_MAX_WAIT_MS.
     */
    public static boolean waitForInstall(final Context context, final AppTarget target,
                                         final String wantVersion) {
        long deadline = System.currentTimeMillis() + INSTALL_MAX_WAIT_MS;
        while (System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(1_000L);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return false;
            }
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(target.packageName, 0);
                if (info != null && wantVersion.equals(info.versionName)) {
                    Log.i(TAG, "[" + target.name() + "] verified installed " + wantVersion);
                    return true;
                }
            } catch (PackageManager.NameNotFoundException ignore) {
            } catch (Exception e) {
                Log.w(TAG, "[" + target.name() + "] verify error: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Waits up to 90 s for another open install session to finish before
     * handing over. Returns right away when none is open.
     */
    public static void waitForOtherInstalls(final Context context, final AppTarget target) {
        long deadline = System.currentTimeMillis() + 90_000L;
        boolean waited = false;
        while (hasPendingInstall(context)) {
            if (System.currentTimeMillis() >= deadline) {
                Log.w(TAG, "[" + target.name() + "] another install still open after 90 s — handing over anyway");
                break;
            }
            waited = true;
            try {
                Thread.sleep(1_000L);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        if (waited) {
            try {
                Thread.sleep(2_000L);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            Log.i(TAG, "[" + target.name() + "] waited for another install to finish");
        }
    }

    /**
     * True if some non-staged PackageInstaller session belongs to the
     * proxy or has no installer set.
     */
    public static boolean hasPendingInstall(final Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInstaller installer = pm.getPackageInstaller();
            List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
            for (PackageInstaller.SessionInfo s : sessions) {
                if (isProxyInstaller(s.getInstallerPackageName(),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && s.isStaged())) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "install session probe error: " + e.getMessage());
        }
        return false;
    }

    /**
     * True for a non-staged session whose installer is empty or the
     * installer proxy.
     */
    public static boolean isProxyInstaller(String installerPackage, boolean isStaged) {
        if (isStaged) {
            return false;
        }
        return installerPackage == null
                || installerPackage.isEmpty()
                || "hk.topicon.utility.packageinstallerproxy".equals(installerPackage);
    }

    /**
     * Sends a custom intent to the Topicon installer proxy service. The
     * StrictMode VmPolicy is relaxed for the call so the file:// URI can
     * be handed over, then restored.
     */
    public final void installViaProxy(final Context context, final File apkFile) {
        if (apkFile == null || !apkFile.exists()) {
            return;
        }
        StrictMode.VmPolicy prev = StrictMode.getVmPolicy();
        try {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            Intent intent = new Intent("hk.topicon.utility.packageinstallerproxy.UPDATE",
                    Uri.fromFile(apkFile));
            intent.setComponent(new ComponentName(
                    "hk.topicon.utility.packageinstallerproxy",
                    "hk.topicon.utility.packageinstallerproxy.PackageInstallerService"));
            intent.putExtra("grant_permission", true);
            context.startService(intent);
            Log.i(TAG, "Dispatched " + apkFile.getName() + " to Topicon proxy");
        } catch (Exception e) {
            Log.e(TAG, "installViaProxy error for " + apkFile.getName() + ": " + e.getMessage(), e);
        } finally {
            StrictMode.setVmPolicy(prev);
        }
    }

    /** Fetches and parses {@code apps_proxy.php}. Null on any error. */
    public final JSONObject fetchMetadata() {
        OkHttpClient client = HttpClientHolder.getClient();
        Request request = new Request.Builder()
                .url("https://app.sideapps.example/api/apps_proxy.php")
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.w(TAG, "apps_proxy.php returned " + response.code());
                return null;
            }
            final ResponseBody body = response.body();
            if (body == null) {
                return null;
            }
            return new JSONObject(body.string());
        } catch (Exception e) {
            Log.w(TAG, "fetchMetadata error: " + e.getMessage());
            return null;
        }
    }
}
