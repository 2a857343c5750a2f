/*
 * Checks a remote endpoint for newer builds of this launcher and several companion apps, downloads
 * the chosen APKs through DownloadManager, and hands each finished file to an installer.
 * checkForDMD2Update fetches one JSON document on a worker thread, then either offers a beta or
 * stable launcher update in a two-button dialog or, when neither applies, runs the per-app check
 * methods. Each check compares a remote version with the installed package's versionName and may
 * call a start...Download method, which enqueues the download and registers a one-shot completion
 * receiver that installs the file and unregisters itself. The receiver and dialog fields are
 * shared state, and onDestroy(Context) closes the dialogs and unregisters whatever receivers are
 * still held.
 */
package com.renvaren.dmd2launcher.Utility;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Information;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class AppsUpdate {
    /**
     * Action of the explicit intent that installAPKUpdate sends to the service named by PROXY; the
     * downloaded file's Uri travels as the intent data.
     */
    private static final String ACTION_INSTALL = "hk.topicon.utility.packageinstallerproxy.UPDATE";
    private static final ComponentName PROXY = new ComponentName("hk.topicon.utility.packageinstallerproxy", "hk.topicon.utility.packageinstallerproxy.PackageInstallerService");
    /**
     * Extra set to true on every intent built by installAPKUpdate.
     */
    public static final String GRANT_PERMISSION_KEY = "grant_permission";

    /**
     * Each receiver field holds the completion receiver of the latest download of its kind, until
     * that receiver fires and clears itself or onDestroy clears it; null means none is held.
     */
    private BroadcastReceiver controllerDownloadReceiver = null;
    private BroadcastReceiver autoOffDownloadReceiver = null;
    private BroadcastReceiver loraDownloadReceiver = null;
    private BroadcastReceiver sosDownloadReceiver = null;
    private BroadcastReceiver dmd2DownloadReceiver = null;

    /**
     * Held so a repeated check, a dialog callback or onDestroy can close the prompt still on
     * screen; reset to null each time it is closed.
     */
    private DMDDialog dmdUpdateDialog = null;
    /**
     * Download progress dialog; the polling thread changes its message and closes it only through
     * posts to the main-thread handler.
     */
    private DMDDialog progressDialog = null;

    /**
     * Enqueues a download of downloadURL to controller.apk in the app's external files directory
     * and registers a receiver that installs the file once DownloadManager reports this download
     * finished.
     */
    private void startControllerApkDownload(final ModulesController modulesController, String downloadURL) {
        // An old file is removed first so the fixed path the receiver checks can only hold the
        // file of this download.
        File checkFile = new File(modulesController.getContext().getExternalFilesDir(null) + "/controller.apk");
        if (checkFile.exists()) {
            checkFile.delete();
        }

        Uri downloadUri = Uri.parse(downloadURL);
        DownloadManager mdDownloadManager = (DownloadManager) modulesController.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(
                downloadUri);
        // Visible notification and no metered, roaming, charging or idle limits, so the download
        // can start on any connection at any time.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle("controller.apk");
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);
        request.setRequiresCharging(false);
        request.setRequiresDeviceIdle(false);
        request.setVisibleInDownloadsUi(true);
        // The destination name must match the name the receiver and installAPKUpdate rebuild; a
        // mismatch would make the exists() check fail and skip the install.
        request.setDestinationInExternalFilesDir(modulesController.getContext(), "", "controller.apk");
        request.allowScanningByMediaScanner();
        // The id returned here is what the receiver matches; it is final so the anonymous receiver
        // can capture it.
        final long requestID = mdDownloadManager.enqueue(request);

        controllerDownloadReceiver =new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without the id extra yields -1.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // Completion broadcasts for every other download, including ones started by other
                // apps or other methods here, are ignored.
                if (requestID == id) {

                    File file = new File(context.getExternalFilesDir(null) + "/controller.apk");

                    // The install only runs when a file sits at the expected path; otherwise the
                    // receiver still unregisters.
                    if (file.exists()) {
                        installAPKUpdate(modulesController, "controller.apk");
                    }

                    // Unregistering from inside onReceive makes the receiver one-shot; the
                    // exception is swallowed because onDestroy may already have removed it.
                    try {
                        context.unregisterReceiver(this);
                    } catch (Exception ignored) {

                    }

                    // The field is cleared only while it still refers to this receiver, so a newer
                    // receiver stored by a later call is kept.
                    if (controllerDownloadReceiver == this) {
                        controllerDownloadReceiver = null;
                    }

                }
            }
        };

        // Android 13 and later use the registerReceiver overload that takes a flags value; earlier
        // versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            modulesController.getContext().registerReceiver(controllerDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),2);
        } else {
            modulesController.getContext().registerReceiver(controllerDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }


    }

    /**
     * Same flow as startControllerApkDownload, for auto_off.apk and the autoOffDownloadReceiver
     * field.
     */
    private void startAutoOffApkDownload(final ModulesController modulesController, String downloadURL) {
        // Deleting first keeps the receiver's exists() check tied to this download.
        File checkFile = new File(modulesController.getContext().getExternalFilesDir(null) + "/auto_off.apk");
        if (checkFile.exists()) {
            checkFile.delete();
        }

        Uri downloadUri = Uri.parse(downloadURL);
        DownloadManager mdDownloadManager = (DownloadManager) modulesController.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(
                downloadUri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle("auto_off.apk");
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);
        request.setRequiresCharging(false);
        request.setRequiresDeviceIdle(false);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalFilesDir(modulesController.getContext(), "", "auto_off.apk");
        request.allowScanningByMediaScanner();
        final long requestID = mdDownloadManager.enqueue(request);

        // Matches only its own request id, installs auto_off.apk if present, then unregisters and
        // clears the field.
        autoOffDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                if (requestID == id) {

                    File file = new File(context.getExternalFilesDir(null) + "/auto_off.apk");

                    if (file.exists()) {
                        installAPKUpdate(modulesController, "auto_off.apk");
                    }

                    try {
                        context.unregisterReceiver(this);
                    } catch (Exception ignored) {

                    }

                    // A receiver from a later call is left in the field untouched.
                    if (autoOffDownloadReceiver == this) {
                        autoOffDownloadReceiver = null;
                    }

                }
            }
        };

        // Flags overload on Android 13 and later, plain overload before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            modulesController.getContext().registerReceiver(autoOffDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),2);
        } else {
            modulesController.getContext().registerReceiver(autoOffDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }


    }

    /**
     * Same flow as startControllerApkDownload, for lora.apk and the loraDownloadReceiver field.
     */
    private void startLoRaApkDownload(final ModulesController modulesController, String downloadURL) {
        // Removes any earlier lora.apk so the fixed path holds only this download.
        File checkFile = new File(modulesController.getContext().getExternalFilesDir(null) + "/lora.apk");
        if (checkFile.exists()) {
            checkFile.delete();
        }

        Uri downloadUri = Uri.parse(downloadURL);
        DownloadManager mdDownloadManager = (DownloadManager) modulesController.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(
                downloadUri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle("lora.apk");
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);
        request.setRequiresCharging(false);
        request.setRequiresDeviceIdle(false);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalFilesDir(modulesController.getContext(), "", "lora.apk");
        request.allowScanningByMediaScanner();
        final long requestID = mdDownloadManager.enqueue(request);

        // One-shot receiver: acts only on the id from enqueue, installs lora.apk if the file
        // exists, then unregisters itself.
        loraDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                if (requestID == id) {

                    File file = new File(context.getExternalFilesDir(null) + "/lora.apk");

                    if (file.exists()) {
                        installAPKUpdate(modulesController, "lora.apk");
                    }

                    try {
                        context.unregisterReceiver(this);
                    } catch (Exception ignored) {

                    }

                    // Cleared only while the field still points at this receiver.
                    if (loraDownloadReceiver == this) {
                        loraDownloadReceiver = null;
                    }

                }
            }
        };

        // Flags overload on Android 13 and later, plain overload before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            modulesController.getContext().registerReceiver(loraDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),2);
        } else {
            modulesController.getContext().registerReceiver(loraDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }


    }

    /**
     * Same flow as startControllerApkDownload, for sos.apk and the sosDownloadReceiver field.
     */
    private void startSOSApkDownload(final ModulesController modulesController, String downloadURL) {
        // Removes any earlier sos.apk so the fixed path holds only this download.
        File checkFile = new File(modulesController.getContext().getExternalFilesDir(null) + "/sos.apk");
        if (checkFile.exists()) {
            checkFile.delete();
        }

        Uri downloadUri = Uri.parse(downloadURL);
        DownloadManager mdDownloadManager = (DownloadManager) modulesController.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(
                downloadUri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle("sos.apk");
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);
        request.setRequiresCharging(false);
        request.setRequiresDeviceIdle(false);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalFilesDir(modulesController.getContext(), "", "sos.apk");
        request.allowScanningByMediaScanner();
        final long requestID = mdDownloadManager.enqueue(request);

        // One-shot receiver: acts only on the id from enqueue, installs sos.apk if the file
        // exists, then unregisters itself.
        sosDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                if (requestID == id) {

                    File file = new File(context.getExternalFilesDir(null) + "/sos.apk");

                    if (file.exists()) {
                        installAPKUpdate(modulesController, "sos.apk");
                    }

                    try {
                        context.unregisterReceiver(this);
                    } catch (Exception ignored) {

                    }

                    // Cleared only while the field still points at this receiver.
                    if (sosDownloadReceiver == this) {
                        sosDownloadReceiver = null;
                    }

                }
            }
        };

        // Flags overload on Android 13 and later, plain overload before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            modulesController.getContext().registerReceiver(sosDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),2);
        } else {
            modulesController.getContext().registerReceiver(sosDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }


    }

    /**
     * Rebuilds the path from appName, so appName must be the bare file name used as the download
     * destination, such as "sos.apk". It sends the file's Uri to the service named by PROXY with
     * GRANT_PERMISSION_KEY set to true and returns right after startService; no result comes back
     * to this class.
     */
    public void installAPKUpdate(ModulesController modulesController, String appName) {
        File file = new File(modulesController.getContext().getExternalFilesDir(null) + "/" + appName);
        // A plain file Uri is sent here, unlike installDMD2Update, which wraps the file through
        // FileProvider.
        Uri fileUri = Uri.fromFile(file);

        Intent i = new Intent(ACTION_INSTALL, fileUri);
        i.setComponent(PROXY);
        i.putExtra(GRANT_PERMISSION_KEY, true);
        modulesController.getContext().startService(i);
    }

    /**
     * Updates the companion app behind controller.apk. Nothing happens unless
     * Information.isDMD2Device accepts the device and the package queried below is installed; an
     * empty remoteVersion also means no download.
     */
    private void checkRemoteVersion(ModulesController modulesController, String remoteVersion, String remoteChanges, String url) {
        boolean isDmd2Integrated = Information.isDMD2Device(modulesController.getContext());

        if (isDmd2Integrated) {
            boolean apkInstalled = false;
            PackageInfo packageInfo = null;

            try {
                // getPackageInfo throws when the package is not installed; the catch leaves
                // apkInstalled false, so the download is skipped.
                packageInfo = modulesController.getContext().getPackageManager().getPackageInfo("com.renvaren.wireddevices", 0);
                if (packageInfo != null) {
                    apkInstalled = true;
                }

            } catch (Exception ignored) {

            }

            if (apkInstalled) {
                String versionName = packageInfo.versionName;

                // Only string equality is tested: remote "1.4" against installed "1.3" downloads,
                // "1.3" against "1.3" does nothing, and remote "1.2" against "1.3" also downloads
                // because it differs.
                if (!remoteVersion.isEmpty() && !remoteVersion.equals(versionName)) {
                    startControllerApkDownload(modulesController, url);
                }

            }

        }
    }

    /**
     * Same check as checkRemoteVersion for the LoRa package, except that a missing package also
     * triggers a download.
     */
    private void checkLoraVersion(ModulesController modulesController, String remoteVersion, String remoteChanges, String url) {
        boolean isDmd2Integrated = Information.isDMD2Device(modulesController.getContext());

        if (isDmd2Integrated) {
            boolean apkInstalled = false;
            PackageInfo packageInfo = null;

            try {
                // A missing package throws, leaving apkInstalled false and reaching the else
                // branch below.
                packageInfo = modulesController.getContext().getPackageManager().getPackageInfo("com.renvaren.dmdLora", 0);
                if (packageInfo != null) {
                    apkInstalled = true;
                }

            } catch (Exception ignored) {

            }

            if (apkInstalled) {
                String versionName = packageInfo.versionName;

                if (!remoteVersion.isEmpty() && !remoteVersion.equals(versionName)) {
                    startLoRaApkDownload(modulesController, url);
                }
            } else {
                // Not installed: lora.apk is fetched whatever remoteVersion holds, even an empty
                // string.
                startLoRaApkDownload(modulesController, url);
            }


        }
    }

    /**
     * Same rules as checkRemoteVersion for the auto-off package: download only when installed and
     * the non-empty remote version differs.
     */
    private void checkAutoOffVersion(ModulesController modulesController, String remoteVersion, String remoteChanges, String url) {
        boolean isDmd2Integrated = Information.isDMD2Device(modulesController.getContext());

        if (isDmd2Integrated) {
            boolean apkInstalled = false;
            PackageInfo packageInfo = null;

            try {
                packageInfo = modulesController.getContext().getPackageManager().getPackageInfo("com.renvaren.auto_off", 0);
                if (packageInfo != null) {
                    apkInstalled = true;
                }

            } catch (Exception ignored) {

            }

            if (apkInstalled) {
                String versionName = packageInfo.versionName;

                if (!remoteVersion.isEmpty() && !remoteVersion.equals(versionName)) {
                    startAutoOffApkDownload(modulesController, url);
                }
            }

        }
    }

    /**
     * Same rules as checkRemoteVersion for the SOS package: download only when installed and the
     * non-empty remote version differs.
     */
    private void checkSOSVersion(ModulesController modulesController, String remoteVersion, String remoteChanges, String url) {
        boolean isDmd2Integrated = Information.isDMD2Device(modulesController.getContext());

        if (isDmd2Integrated) {
            boolean apkInstalled = false;
            PackageInfo packageInfo = null;

            try {
                packageInfo = modulesController.getContext().getPackageManager().getPackageInfo("com.renvaren.advsos", 0);
                if (packageInfo != null) {
                    apkInstalled = true;
                }

            } catch (Exception ignored) {

            }

            if (apkInstalled) {
                String versionName = packageInfo.versionName;

                if (!remoteVersion.isEmpty() && !remoteVersion.equals(versionName)) {
                    startSOSApkDownload(modulesController, url);
                }
            }

        }
    }

    /**
     * Fetches the update document once and decides among three outcomes: offer a beta launcher
     * update, offer a stable launcher update, or report no update and run the companion checks.
     * Network and parsing run on a worker thread; every dialog or toast is posted to the
     * main-thread handler. isManualCheck only controls whether the up-to-date toast is shown.
     */
    public void checkForDMD2Update(ModulesController modulesController, boolean isManualCheck) {
        // Closes any prompt left by an earlier check before a new one may replace it.
        modulesController.getMainThreadHandler().post(() -> {
            if (dmdUpdateDialog != null) {
                dmdUpdateDialog.close();
                dmdUpdateDialog = null;
            }
        });
        // Current launcher version; parsed as a double below once "-beta" is removed, so it must
        // stay a plain decimal number.
        String appVersion = "3.00276";

        // Everything in this lambda runs off the main thread, which is why UI work inside is
        // posted back.
        modulesController.runMultiThread(() -> {
            Thread.currentThread().setName("checkForDMD2Update");
            OkHttpClient client = HubHttpClient.getInstance();
            String url = "https://app.updates-portal.example/api/apps_proxy.php";

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            // try-with-resources closes the response whatever path is taken.
            try (Response response = client.newCall(request).execute()) {
                if (response.body() != null) {
                    // The body is read before the status code is checked; a non-200 response only
                    // logs.
                    String responseString = response.body().string();
                    int responseCode = response.code();

                    if (responseCode == 200) {

                        try {

                            // Every getString throws when its key is missing, so one absent field
                            // skips all checks below and ends in the logging catch.
                            JSONObject jsonObject = new JSONObject(responseString);
                            String dmd2Version = jsonObject.getString("dmd2_version");
                            String dmd2Changes = jsonObject.getString("dmd2_changes");
                            // Each *_apk_url value is a JSON object encoded as a string; its
                            // "path" is appended to the storage prefix to form the download URL.
                            String dmd2Url = "https://api.updates-portal.example/storage/uploads" + (new JSONObject(jsonObject.getString("dmd2_apk_url")).getString("path"));

                            String buttonsVersion = jsonObject.getString("buttons_version");
                            String buttonsChanges = jsonObject.getString("buttons_changes");
                            String buttonsApkUrl = jsonObject.getString("buttons_apk_url");

                            String loraVersion = jsonObject.getString("lora_version");
                            String loraChanges = jsonObject.getString("lora_changes");
                            String loraApkUrl = jsonObject.getString("lora_apk_url");
                            String loraUrl = "https://api.updates-portal.example/storage/uploads" + (new JSONObject(loraApkUrl).getString("path"));

                            String autoOffVersion = jsonObject.getString("auto_off_version");
                            String autoOffChanges = jsonObject.getString("auto_off_changes");
                            String autoOffApkUrl = jsonObject.getString("auto_off_apk_url");

                            String sosVersion = jsonObject.getString("sos_version");
                            String sosChanges = jsonObject.getString("sos_changes");
                            String sosApkUrl = jsonObject.getString("sos_apk_url");

                            String buttonsUrl = "https://api.updates-portal.example/storage/uploads" + (new JSONObject(buttonsApkUrl).getString("path"));
                            String autoOffUrl = "https://api.updates-portal.example/storage/uploads" + (new JSONObject(autoOffApkUrl).getString("path"));
                            String sosUrl = "https://api.updates-portal.example/storage/uploads" + (new JSONObject(sosApkUrl).getString("path"));

                            // Check for beta updates
                            String currentVersion = appVersion.replace("-beta", "");
                            // Beta versions may carry a "-beta" suffix, stripped before parsing; a
                            // value that still is not a number throws and is logged like a JSON
                            // error.
                            String dmd2BetaVersion = jsonObject.getString("dmd2_beta_version");

                            dmd2BetaVersion = dmd2BetaVersion.replace("-beta", "");
                            // Versions compare as decimal numbers: "3.00276" becomes 3.00276.
                            double currentVersionDouble = Double.parseDouble(currentVersion);
                            double dmd2BetaVersionDouble = Double.parseDouble(dmd2BetaVersion);
                            double dmd2VersionDouble = Double.parseDouble(dmd2Version);

                            // The beta wins only when the user enabled beta updates and it is
                            // newer than both the stable release and the running build. Example:
                            // current 3.00276, stable 3.00270, beta 3.00280 offers the beta; beta
                            // 3.00275 falls through to the stable check.
                            if (modulesController.getPreferencesHelper().getBetaUpdates() && (dmd2BetaVersionDouble > dmd2VersionDouble && dmd2BetaVersionDouble > currentVersionDouble)) {
                                String betaChanges = jsonObject.getString("dmd2_beta_changes");
                                String betaApkUrl = jsonObject.getString("dmd2_beta_apk_url");
                                String dmdBetaUrl = "https://api.updates-portal.example/storage/uploads" + (new JSONObject(betaApkUrl).getString("path"));

                                // Offer the beta update
                                modulesController.getMainThreadHandler().post(() -> {
                                    // Both buttons close the prompt; only an answer equal to the
                                    // localized yes string starts the beta download, any other
                                    // answer just dismisses it.
                                    dialogOutput output = input -> {
                                        if (dmdUpdateDialog != null) {
                                            dmdUpdateDialog.close();
                                            dmdUpdateDialog = null;
                                        }
                                        if (input.equals(modulesController.getContext().getString(R.string.yes))) {
                                            startDMD2UpdateDownload(modulesController, dmdBetaUrl);
                                        }
                                    };

                                    String updateInfo = modulesController.getContext().getString(R.string.app_update_message)+"BETA Channel: " + betaChanges;

                                    // Stored so the next check, another callback or onDestroy can
                                    // close it.
                                    dmdUpdateDialog = modulesController.getDialogManager().twoButtonDialog(output,
                                            modulesController.getContext().getString(R.string.app_update_title),
                                            updateInfo,
                                            modulesController.getContext().getString(R.string.yes),
                                            modulesController.getContext().getString(R.string.later),
                                            AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_update), true);
                                });
                            // Normal update
                            } else {

                                // Stable update only when the published version is strictly
                                // greater; equal or older counts as up to date.
                                if (currentVersionDouble < dmd2VersionDouble) {

                                    modulesController.getMainThreadHandler().post(() -> {
                                        // As for the beta prompt: both buttons close it, and only
                                        // the yes answer starts the download from the stable URL.
                                        dialogOutput output = input -> {
                                            if (dmdUpdateDialog != null) {
                                                dmdUpdateDialog.close();
                                                dmdUpdateDialog = null;

                                            }

                                            if (input.equals(modulesController.getContext().getString(R.string.yes))) {
                                                startDMD2UpdateDownload(modulesController, dmd2Url);
                                            }

                                        };

                                        String updateInfo = modulesController.getContext().getString(R.string.app_update_message) + " " + dmd2Changes;

                                        // Stored in the same field as the beta prompt; only one of
                                        // the two is ever shown per check.
                                        dmdUpdateDialog = modulesController.getDialogManager().twoButtonDialog(output,
                                                modulesController.getContext().getString(R.string.app_update_title),
                                                updateInfo,
                                                modulesController.getContext().getString(R.string.yes),
                                                modulesController.getContext().getString(R.string.later),
                                                AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_update), true);
                                    });

                                } else {
                                    // The toast appears only for manual checks, so automatic
                                    // checks stay silent when nothing is new.
                                    if (isManualCheck) {
                                        modulesController.getMainThreadHandler().post(() -> {
                                            Toast.makeText(modulesController.getContext(), modulesController.getContext().getString(R.string.app_update_download_check_no_update), Toast.LENGTH_SHORT).show();
                                        });

                                    }

                                    // Companion apps are checked only when no launcher update was
                                    // offered; each check may start its own download, and several
                                    // can run at once.
                                    checkRemoteVersion(modulesController, buttonsVersion, buttonsChanges, buttonsUrl);

                                    // Device-name list that gates the LoRa check; some entries
                                    // require an exact name, others match a substring.
                                    if (Information.getDeviceName().equals("DMD2-MDT865") ||
                                            Information.getDeviceName().contains("mdt865") ||
                                            Information.getDeviceName().contains("mdt880") ||
                                            Information.getDeviceName().equals("DMD-T865") ||
                                            Information.getDeviceName().equals("T865") ||
                                            Information.getDeviceName().equals("T880") ||
                                            Information.getDeviceName().equals("topicon T880") ||
                                            Information.getDeviceName().equals("T781") ||
                                            Information.getDeviceName().contains("mdt781")) {
                                        checkLoraVersion(modulesController, loraVersion, loraChanges, loraUrl);
                                    }
                                    // Auto-off and SOS are checked on every device, subject to
                                    // their own isDMD2Device and installed-package tests.
                                    checkAutoOffVersion(modulesController, autoOffVersion, autoOffChanges, autoOffUrl);
                                    checkSOSVersion(modulesController, sosVersion, sosChanges, sosUrl);

                                }

                            }




                        } catch (Exception ex) {
                            // Catches JSON, number-format and any other failure from parsing or
                            // the checks; it is only logged, with no message to the user.
                            Log.v("DMDUpdateCheck", ex.toString());
                        }

                    } else {
                        Log.v("DMDUpdateCheck", "Bad response code");
                    }

                }

            } catch (IOException e) {
                // Network failures from execute() or reading the body are only logged.
                Log.v("DMDUpdateCheck", e.toString());
            }

        }, 0);
    }

    /**
     * Starts the launcher download, shows a progress dialog fed by a polling thread, and registers
     * a one-shot receiver that calls installDMD2Update when this download completes. Called from
     * the update prompt's yes answer.
     */
    private void startDMD2UpdateDownload(final ModulesController modulesController, String downloadURL) {

        // A progress dialog from an earlier download is closed before a new one takes the field.
        if (progressDialog != null) {
            progressDialog.close();
            progressDialog = null;
        }
        // Same path the receiver and installDMD2Update rebuild; deleting first keeps the exists()
        // check tied to this download.
        File checkFile = new File(modulesController.getContext().getExternalFilesDir(null).getAbsolutePath() + "/dmd2.apk");
        if (checkFile.exists()) {
            checkFile.delete();
        }

        Uri downloadUri = Uri.parse(downloadURL);
        DownloadManager mdDownloadManager = (DownloadManager) modulesController.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle("dmd2.apk");
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);
        request.setRequiresCharging(false);
        request.setRequiresDeviceIdle(false);
        request.setDestinationInExternalFilesDir(modulesController.getContext(), "", "dmd2.apk");
        request.allowScanningByMediaScanner();
        // The id drives both the polling query and the receiver's match.
        final long requestID = mdDownloadManager.enqueue(request);

        // The Hide button only closes the dialog; the download continues and the receiver still
        // installs the file.
        dialogOutput output = input -> {
            if (progressDialog != null) {
                progressDialog.close();
                progressDialog = null;
            }

        };

        progressDialog = modulesController.getDialogManager().oneButtonDialog(output,
                modulesController.getContext().getString(R.string.app_update_download_notification),
                modulesController.getContext().getString(R.string.app_update_download_progress),
                modulesController.getContext().getString(R.string.hide),
                AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.ic_launcher_foreground), true);

        // Poll the download status and show the progress percentage until it finishes
        modulesController.runMultiThread(() -> {
            boolean downloadComplete = false;

            while (!downloadComplete) {
                // Each pass opens a new cursor and try-with-resources closes it before the next
                // query.
                try (Cursor cursor = mdDownloadManager.query(
                        new DownloadManager.Query().setFilterById(requestID))) {
                    // No row for the id, for example after the download was removed, ends polling
                    // and closes the dialog.
                    if (cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                        // Statuses without a case, such as pending or paused, leave
                        // downloadComplete false, so polling continues.
                        switch (status) {
                            case DownloadManager.STATUS_RUNNING:
                                long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                // An unknown total size is skipped so the division below never
                                // divides by zero.
                                if (totalBytes > 0) {
                                    long downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                    // Multiplying by 100 as a long before dividing keeps
                                    // precision: 512000 of 2048000 bytes gives 51200000 / 2048000
                                    // = 25.
                                    final int percentToShow = (int) ((downloadedBytes * 100L) / totalBytes);

                                    // The dialog is touched only on the main thread, and the null
                                    // check covers the user having pressed Hide.
                                    modulesController.getMainThreadHandler().post(() -> {
                                        if (progressDialog != null) {
                                            progressDialog.setMessage(modulesController.getContext().getString(R.string.app_update_download_progress) + " " + percentToShow + "%");
                                        }
                                    });
                                }
                                break;

                            // Success and failure both end polling and close the dialog; whether
                            // anything installs is left to the receiver's file check.
                            case DownloadManager.STATUS_SUCCESSFUL:
                            case DownloadManager.STATUS_FAILED:
                                downloadComplete = true;
                                modulesController.getMainThreadHandler().post(() -> {
                                    if (progressDialog != null) {
                                        progressDialog.close();
                                        progressDialog = null;
                                    }
                                });
                                break;
                        }
                    } else {
                        downloadComplete = true;
                        modulesController.getMainThreadHandler().post(() -> {
                            if (progressDialog != null) {
                                progressDialog.close();
                                progressDialog = null;
                            }
                        });
                    }
                }
            }
        }, 0);

        // One-shot receiver for this download id; installs through installDMD2Update when dmd2.apk
        // exists, then unregisters and clears the field if it still holds this receiver.
        dmd2DownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                if (requestID == id) {
                    File file = new File(context.getExternalFilesDir(null) + "/dmd2.apk");

                    if (file.exists()) {
                        installDMD2Update(modulesController);
                    }

                    try {
                        context.unregisterReceiver(this);
                    } catch (Exception ignored) {

                    }

                    // A receiver from a later call is left in the field.
                    if (dmd2DownloadReceiver == this) {
                        dmd2DownloadReceiver = null;
                    }

                }
            }
        };

        // Flags overload on Android 13 and later, plain overload before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            modulesController.getContext().registerReceiver(dmd2DownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),2);
        } else {
            modulesController.getContext().registerReceiver(dmd2DownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

    }

    /**
     * Opens the system package installer for dmd2.apk. On Android 8.0 and later it first needs the
     * install-unknown-apps permission; without it, it asks the view model to request it and
     * returns, leaving the file in place for a later call.
     */
    public void installDMD2Update(ModulesController modulesController) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!modulesController.getContext().getPackageManager().canRequestPackageInstalls()) {
                modulesController.getViewModel().doAction("request_app_install_permission2");
                return;
            }
        }

        String path = modulesController.getContext().getExternalFilesDir(null) + "/dmd2.apk";

        File checkFile = new File(path);
        // No file means nothing happens and no error is shown.
        if (checkFile.exists()) {
            // FileProvider only serves the file when a provider with the authority packageName +
            // ".provider" is declared and its paths cover the external files directory; otherwise
            // getUriForFile throws.
            Uri apkURI = FileProvider.getUriForFile(modulesController.getContext(), modulesController.getContext().getPackageName() + ".provider", new File(path));

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The URI grants let the installer open the content Uri; FLAG_ACTIVITY_NEW_TASK is
            // needed because the context may not be an activity.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
            modulesController.getContext().startActivity(intent);
        }
    }

    /**
     * With no Context, the dialogs are closed and all references dropped, but registered receivers
     * are not unregistered.
     */
    public void onDestroy() {
        onDestroy(null);
    }

    /**
     * Closes both dialogs, unregisters every receiver still held when a Context is given, and
     * clears all fields.
     */
    public void onDestroy(Context context) {
        if (dmdUpdateDialog != null) {
            dmdUpdateDialog.close();
            dmdUpdateDialog = null;
        }

        if (progressDialog != null) {
            progressDialog.close();
            progressDialog = null;
        }

        // Context can be null; receivers are only unregistered when the
        // caller provided a valid Context.
        if (context != null) {
            // Each unregister has its own try so a receiver that is already gone, or belongs to
            // another context, does not stop the rest.
            try {
                if (controllerDownloadReceiver != null) {
                    context.unregisterReceiver(controllerDownloadReceiver);
                }
            } catch (Exception ignored) { }
            try {
                if (autoOffDownloadReceiver != null) {
                    context.unregisterReceiver(autoOffDownloadReceiver);
                }
            } catch (Exception ignored) { }
            try {
                if (loraDownloadReceiver != null) {
                    context.unregisterReceiver(loraDownloadReceiver);
                }
            } catch (Exception ignored) { }
            try {
                if (sosDownloadReceiver != null) {
                    context.unregisterReceiver(sosDownloadReceiver);
                }
            } catch (Exception ignored) { }
            try {
                if (dmd2DownloadReceiver != null) {
                    context.unregisterReceiver(dmd2DownloadReceiver);
                }
            } catch (Exception ignored) { }
        }

        // Fields are cleared whether or not unregistering ran or succeeded, so a later onDestroy
        // does not touch these receivers again.
        controllerDownloadReceiver = null;
        autoOffDownloadReceiver = null;
        loraDownloadReceiver = null;
        sosDownloadReceiver = null;
        dmd2DownloadReceiver = null;
        dmdUpdateDialog = null;
        progressDialog = null;
    }
}
