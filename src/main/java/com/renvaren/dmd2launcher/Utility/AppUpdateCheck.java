/*
 * Checks a remote JSON endpoint for a newer app version and, if one is offered, walks the user
 * through downloading and installing the APK. checkForDMD2Update fetches the version info and
 * shows a yes/no dialog. Yes either sends the user to the unknown-sources settings page or calls
 * startApkDownload. That method enqueues a DownloadManager job into a fixed file, polls progress
 * into a dialog, and registers a one-shot completion receiver. Once the download succeeds and the
 * archive carries this app's own package name, installUpdate hands the file to the system
 * installer through a FileProvider URI.
 */
package com.renvaren.dmd2launcher.Utility;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.renvaren.dmd2_dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2_utils.Information;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateCheck {
    private final ModulesController modulesController;

    public AppUpdateCheck(ModulesController modulesController) {
        this.modulesController = modulesController;
    }
    
    /**
     * Runs asynchronously and returns at once. No dialog appears when the request fails, the JSON
     * is malformed, the version is empty, or it equals the compared literal.
     */
    public void checkForDMD2Update()
    {
        // All dialog work is posted here, because DialogManager calls touch views and must run on
        // the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        Thread checkForUpdate = new Thread(()->{
            RequestQueue queue = Volley.newRequestQueue(modulesController.getContext());
            StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://db2.example/api/singletons/get/dmd2ver?token=YOUR_API_TOKEN",
                    response -> {

                        try {
                            // "version", "changes" and "apkurl" must all be present. A missing key
                            // throws JSONException, which is only logged, so no prompt is shown.
                            JSONObject jsonObject = new JSONObject(response);
                            String version = jsonObject.getString("version");
                            String changes = jsonObject.getString("changes");
                            String apkUrl = jsonObject.getString("apkurl");

                            // On devices where Information.isDMD2Device is true, the fixed URL
                            // below replaces the URL from the response.
                            if(Information.isDMD2Device(modulesController.getContext()))
                            {
                                //MDT devices always download the dedicated build
                                apkUrl = "https://www.dmd.example/DMD2-MDT.apk";
                            }

                            if (!version.isEmpty()) {
                                // Plain string inequality, not a version ordering: any non-empty
                                // value other than this literal triggers the prompt.
                                if (!version.equals("3.00062")) {
                                    // Copied into a final local, because apkUrl is reassigned
                                    // above and lambdas may only capture effectively final
                                    // variables.
                                    final String finalApkUrl = apkUrl;
                                    handler.post(()->{
                                        modulesController.getDialogManager().closeDialog();

                                            dialogOutput output = selection -> {
                                                modulesController.getDialogManager().closeDialog();
                                                // The dialog returns the button text, so the choice
                                                // is detected by comparing it with the localized
                                                // "yes" string.
                                                if(selection.equals(modulesController.getActivity().getString(R.string.yes)))
                                                {
                                                    try {
                                                        // From API 26 an app needs the per-app
                                                        // install-unknown-sources permission. Without it the
                                                        // settings page opens and nothing is downloaded on
                                                        // this pass.
                                                        if(Build.VERSION.SDK_INT >= 26 && !modulesController.getActivity().getPackageManager().canRequestPackageInstalls())
                                                        {
                                                            modulesController.getActivity().startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", modulesController.getActivity().getPackageName()))), 1234);

                                                        }
                                                        else
                                                            startApkDownload(finalApkUrl);

                                                    }catch (Exception e)
                                                    {
                                                        // If the permission check throws, the download
                                                        // starts anyway.
                                                        startApkDownload(finalApkUrl);
                                                    }
                                                }
                                            };

                                            modulesController.getDialogManager().twoButtonDialog(output, modulesController.getActivity().getString(R.string.app_update_title),modulesController.getActivity().getString(R.string.app_update_message)+" "+changes,modulesController.getActivity().getString(R.string.yes),modulesController.getActivity().getString(R.string.no), AppCompatResources.getDrawable(modulesController.getActivity(), R.drawable.global_icon_update),true);
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            Log.v("DMD2", "JSONException: "+e.getMessage());
                        }
                    },
                    error -> {
                    });
            queue.add(stringRequest);


        });
        checkForUpdate.start();

    }
    private void startApkDownload(String apkUrl)
    {
        // Any earlier dmd2.apk is deleted first, so the new download can use the same fixed name
        // that the completion receiver and installUpdate read later.
        File apkFile = new File(modulesController.getActivity().getExternalFilesDir( null).getAbsoluteFile()+"/"+"dmd2.apk");
        if(apkFile.exists())
        {
            if(!apkFile.delete())
                Log.v("DMD2","Failed to download old apk file");
            else
                Log.v("DMD2","old apk file deleted");
        }

        Uri uri = Uri.parse(apkUrl);
        DownloadManager downloadManager = (DownloadManager) modulesController.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle("dmd2.apk");
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);
        request.setRequiresCharging(false);
        request.setRequiresDeviceIdle(false);
        // An empty subdirectory places the file directly in the app's external files directory,
        // the same path built in the lines above and in installUpdate.
        request.setDestinationInExternalFilesDir(modulesController.getActivity(), "", "dmd2.apk");
        request.allowScanningByMediaScanner();
        // The returned ID ties together the polling loop, the completion check and the broadcast
        // filter below.
        final long requestID = downloadManager.enqueue(request);

        final Handler handler = new Handler(Looper.getMainLooper());

        modulesController.getDialogManager().closeDialog();
        dialogOutput output = selection -> modulesController.getDialogManager().closeDialog();
        modulesController.getDialogManager().oneButtonDialog(output, modulesController.getContext().getString(R.string.app_update_download_notification), this.modulesController.getContext().getString(R.string.app_update_download_progress),modulesController.getContext().getString(R.string.hide), AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.ic_launcher_foreground),true,true);

        // Polls every 250 ms and posts each progress percentage to the open dialog until the job
        // reaches a final status or disappears.
        new Thread(()->{
            boolean runningDownload = true;
            while (runningDownload) {
                try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(requestID))) {
                    if (cursor.moveToFirst()) {
                        int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        switch (downloadStatus) {
                            case DownloadManager.STATUS_RUNNING:
                                long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                // The total is unknown (not positive) early in a download, so no
                                // percentage is shown until the size is known.
                                if (totalBytes > 0L) {
                                    long downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                    // Multiplied before dividing, in long, so the result is not
                                    // truncated to 0. For example 3,000,000 of 12,000,000 bytes
                                    // gives 25.
                                    final int downloadProgress = (int) (downloadedBytes * 100L / totalBytes);
                                    handler.post(()->{
                                        modulesController.getDialogManager().updateMessage( modulesController.getContext().getString(R.string.app_update_download_progress)+" "+downloadProgress+"%");

                                    });
                                }
                                break;
                            // Success and failure both end polling and close the progress dialog.
                            // Pending and paused keep polling.
                            case DownloadManager.STATUS_SUCCESSFUL:
                            case DownloadManager.STATUS_FAILED:
                                runningDownload = false;
                                handler.post(()->{
                                    modulesController.getDialogManager().closeDialog();
                                });
                                break;
                        }
                    } else {
                        // No row means the job was removed, for example cancelled, so polling
                        // stops.
                        runningDownload = false;
                        handler.post(()->{
                            modulesController.getDialogManager().closeDialog();
                        });
                    }
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
        }).start();

            BroadcastReceiver onComplete=new BroadcastReceiver() {
                public void onReceive(Context ctxt, Intent intent) {

                    long downloadID = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                    // ACTION_DOWNLOAD_COMPLETE fires for every download, so broadcasts for other
                    // IDs are skipped without unregistering.
                    if(requestID != downloadID)
                        return;
                    // Unregistered on the first matching broadcast, so the install step runs at
                    // most once per download.
                    modulesController.getActivity().unregisterReceiver(this);
                    // The broadcast is also sent for failed downloads, so the status is checked
                    // again before installing.
                    if(isDownloadSuccessful(downloadManager, requestID)) {
                        File fileName = new File(modulesController.getActivity().getExternalFilesDir( null)+"/"+"dmd2.apk");
                        // Installs only a file that parses as an APK and declares this app's
                        // package name.
                        if (fileName.exists() && isOwnPackageArchive(fileName)) {
                            installUpdate();
                        }
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= 33) {
                modulesController.getActivity().registerReceiver(onComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),Context.RECEIVER_EXPORTED);
            } else {
                modulesController.getActivity().registerReceiver(onComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
    }

    private boolean isDownloadSuccessful(DownloadManager downloadManager, long requestID)
    {
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(requestID))) {
            // A null cursor, a missing row or any status other than successful all give false.
            return cursor != null && cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
        }
    }

    private boolean isOwnPackageArchive(File apkFile)
    {
        // getPackageArchiveInfo returns null for a file that cannot be parsed as a package, which
        // the line below turns into false.
        PackageInfo info = modulesController.getActivity().getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
        return info != null && modulesController.getActivity().getPackageName().equals(info.packageName);
    }

    public void installUpdate()
    {
        // The view model's "superDestroy" action runs before the installer activity starts.
        modulesController.getViewModel().doAction("superDestroy");

        String fileName = modulesController.getActivity().getExternalFilesDir( null)+"/"+"dmd2.apk";
        // The authority must match the FileProvider declared under packageName + ".provider", or
        // getUriForFile throws.
        Uri fileUri = FileProvider.getUriForFile(modulesController.getActivity(), modulesController.getActivity().getPackageName()+".provider", new File(fileName));
        Intent promptInstall = new Intent(Intent.ACTION_VIEW);
        // The grant lets the installer read the content URI, which it cannot open with the app's
        // own file access.
        promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This MIME type routes the VIEW intent to the system package installer.
        promptInstall.setDataAndType(fileUri, "application/vnd.android.package-archive");
        modulesController.getActivity().startActivity(promptInstall);
    }

}
