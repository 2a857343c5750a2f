/*
 * Prompts for, downloads and installs an APK, driven by a remote JSON record that holds "version",
 * "changes" and "apkurl". notInstalled asks the user whether to install and, on yes, runs
 * checkForControllerUpdate. That method fetches the record with Volley and, when the version
 * counts as new, ensures install permission and hands the URL to startApkDownload, either at once
 * or after a yes/no dialog. startApkDownload opens the URL in a browser or calls downloadApk,
 * which enqueues a DownloadManager job, polls it to update a progress dialog and registers a
 * receiver that calls installUpdate once the file exists. When offline, the two pending flags
 * record what to retry, and onResume replays them.
 */
package com.renvaren.dmd2launcher.Utility;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.renvaren.dmd2_utils.CheckInternetStatus;
import com.renvaren.dmd2_utils.Information;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ControllerUpdateCheck {

    private final ModulesController modulesController;

    /**
     * Set when notInstalled runs without a connection; onResume checks it before the update flag,
     * so a pending install prompt wins over a pending update check.
     */
    private boolean pendingControllerInstall=false;
    /**
     * Set when checkForControllerUpdate runs offline, and cleared as soon as a connected check
     * starts.
     */
    private boolean pendingControllerUpdate=false;

    public ControllerUpdateCheck(ModulesController modulesController){
        this.modulesController=modulesController;
    }

    public void notInstalled(){
        if (CheckInternetStatus.isConnected(modulesController.getActivity())){
            // Both flags are cleared before the prompt is shown, so a later onResume does not show
            // it again.
            pendingControllerUpdate=false;
            pendingControllerInstall=false;

            dialogOutput dialogOutputs = s -> {
                modulesController.getDialogManager().closeDialog();
                if(s.equals(modulesController.getActivity().getString(R.string.yes))){
                    // Passing "1" as the current version means any non-empty published version
                    // other than "1" and the excluded literal counts as new; false skips the
                    // changelog dialog and goes straight to the permission check and download.
                    checkForControllerUpdate("1",false);
                }
            };

            modulesController.getDialogManager().twoButtonDialog(dialogOutputs, modulesController.getActivity().getString(R.string.controller_dialog_title), modulesController.getActivity().getString(R.string.controller_dialog_message), modulesController.getActivity().getString(R.string.yes), modulesController.getActivity().getString(R.string.no), AppCompatResources.getDrawable(modulesController.getActivity(),R.drawable.ic_launcher_foreground),true);

        }else{
            pendingControllerInstall=true;
        }
    }

    /**
     * controllerVer is used only in the update branch; the install branch ignores it and always
     * compares against "1".
     */
    public void onResume(String controllerVer){
        if(pendingControllerInstall){
            notInstalled();
        }
        else if(pendingControllerUpdate){
            checkForControllerUpdate(controllerVer,true);
        }
    }


    public void checkForControllerUpdate(String controllerVer, boolean showMessage){
        if(CheckInternetStatus.isConnected(modulesController.getActivity())){
            // Cleared before the request is sent; the error listener is empty, so a failed request
            // is not retried by onResume.
            pendingControllerUpdate=false;
            String url="https://updates.example/api/singletons/get/remote1appver?token=YOUR_API_TOKEN";
            // The changelog dialog is posted through this main-looper Handler from inside the
            // response callback.
            Handler handler=new Handler(Looper.getMainLooper());
            Thread thread= new Thread(() -> {
                RequestQueue queue = Volley.newRequestQueue(modulesController.getContext());
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        response -> {
                            try{
                                JSONObject jsonObject = new JSONObject(response);
                                // getString throws JSONException when a key is missing; the empty
                                // catch then drops the whole response, so a missing "version",
                                // "changes" or "apkurl" means no update.
                                String ver= String.valueOf(jsonObject.getString("version"));
                                String changes= String.valueOf(jsonObject.getString("changes"));
                                String apkUrl= String.valueOf(jsonObject.getString("apkurl"));
                                // The version is new only if it is non-empty, differs from
                                // controllerVer and differs from the fixed literal. Example:
                                // installed "2.1", published "2.2" gives an update; published
                                // "2.1" or "" does nothing.
                                if((!ver.equals(""))&&(!ver.equals(controllerVer))&&(!ver.equals("3.00062"))) {
                                    //New Version
                                    if(showMessage){
                                        handler.post(() -> {

                                            dialogOutput dialogOutputs = s -> {
                                                modulesController.getDialogManager().closeDialog();
                                                if(s.equals(modulesController.getActivity().getString(R.string.yes))){
                                                    try{
                                                        // From Android 8 the app needs the unknown-sources
                                                        // permission. Without it, the system settings screen
                                                        // is opened with request code 12341 and no download
                                                        // starts in this branch. Below Android 8, or if the
                                                        // check throws, the download starts directly.
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            if (!modulesController.getActivity().getPackageManager().canRequestPackageInstalls()) {
                                                                modulesController.getActivity().startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", modulesController.getActivity().getPackageName()))), 12341);
                                                            }
                                                            else{
                                                                startApkDownload(apkUrl);
                                                            }
                                                        }
                                                        else {
                                                            startApkDownload(apkUrl);
                                                        }
                                                    }catch (Exception e){
                                                        startApkDownload(apkUrl);
                                                    }

                                                }
                                            };

                                            // The published change text is appended to the dialog
                                            // message after a single space.
                                            modulesController.getDialogManager().twoButtonDialog(dialogOutputs, modulesController.getActivity().getString(R.string.controller_app_update_dialogue_title), modulesController.getActivity().getString(R.string.controller_app_update_dialogue_message) + " " + changes, modulesController.getActivity().getString(R.string.yes), modulesController.getActivity().getString(R.string.no), AppCompatResources.getDrawable(modulesController.getActivity(),R.drawable.ic_launcher_foreground),true);

                                        });
                                    }
                                    else{

                                        // Same permission-then-download path as the dialog's yes
                                        // branch, run without asking.
                                        try{
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                if (!modulesController.getActivity().getPackageManager().canRequestPackageInstalls()) {
                                                    modulesController.getActivity().startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", modulesController.getActivity().getPackageName()))), 12341);
                                                }
                                                else{
                                                    startApkDownload(apkUrl);
                                                }
                                            }
                                            else {
                                                startApkDownload(apkUrl);
                                            }
                                        }catch (Exception e){
                                            startApkDownload(apkUrl);
                                        }

                                    }
                                }
                            } catch (JSONException ignored) {
                            }
                        }, error -> {
                });
                queue.add(stringRequest);
            });
            thread.start();
        }
        else{
            // Offline: remembered so that onResume runs the check again with the version it is
            // given.
            pendingControllerUpdate=true;
        }
    }

    private void startApkDownload(String url){

        try{
            // Non-DMD2 devices that cannot install packages get the link opened in a browser instead
            if (!Information.isDMD2Device(modulesController.getContext()) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !modulesController.getActivity().getPackageManager().canRequestPackageInstalls())){
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                modulesController.getActivity().startActivity(intent);
            }
            else{
                downloadApk(url);
            }
        }
        catch (Exception e){
            try{
                if (modulesController.getActivity().getPackageManager().getPackageInfo("com.renvaren.wireddevices", 0)!=null){

                    try {
                        // getLaunchIntentForPackage can return null; any resulting failure to
                        // start it is swallowed.
                        Intent launchIntent = modulesController.getContext().getPackageManager().getLaunchIntentForPackage("com.renvaren.wireddevices");
                        modulesController.getActivity().startActivity(launchIntent);
                    }
                    catch (Exception ignored){
                    }
                }
                else{
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    modulesController.getActivity().startActivity(intent);
                }
            }catch (Exception ignored){
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                modulesController.getActivity().startActivity(intent);
            }
        }

    }


    public void installUpdate(){
        String path= modulesController.getActivity().getExternalFilesDir(null)+"/controller.apk";
        // The FileProvider authority is the package name plus ".provider", and the installer
        // receives a content URI rather than a file path; getUriForFile throws if no provider with
        // that authority covers the external files directory.
        Uri uri = FileProvider.getUriForFile(modulesController.getActivity(),
                modulesController.getActivity().getPackageName() + ".provider", new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The read grant lets the package installer open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        modulesController.getActivity().startActivity(intent);

    }

    private  void downloadApk(String url){
        // Any earlier copy is removed first, so the receiver's existence check and installUpdate
        // only find a file written by this download.
        String path= modulesController.getActivity().getExternalFilesDir(null).getAbsoluteFile()+"/controller.apk";
        File apkFile = new File(path);
        if (apkFile.exists()){
            if (!apkFile.delete()) {
                Log.v("DMD2","Failed to download old apk file");
            }
        }

        Uri uri=Uri.parse(url);
        DownloadManager downloadManager=(DownloadManager)modulesController.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request=new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle("controller.apk");
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);
        request.setRequiresCharging(false);
        request.setRequiresDeviceIdle(false);
        request.setVisibleInDownloadsUi(true);
        // The empty directory type together with the "controller.apk" name is the file that the
        // receiver checks and installUpdate opens.
        request.setDestinationInExternalFilesDir(modulesController.getActivity(),"","controller.apk");
        request.allowScanningByMediaScanner();

        // requestID ties both the polling thread and the completion receiver to this one download.
        long requestID=downloadManager.enqueue(request);

        Handler handler=new Handler(Looper.getMainLooper());

        // Hide only closes the dialog; the download and polling go on, and later progress posts
        // still call updateMessage.
        dialogOutput dialogOutputs = s -> modulesController.getDialogManager().closeDialog();
        modulesController.getDialogManager().oneButtonDialog(dialogOutputs, modulesController.getContext().getString(R.string.controller_dialog_download_title), modulesController.getContext().getString(R.string.controller_app_update_download_progress), modulesController.getContext().getString(R.string.hide),AppCompatResources.getDrawable(modulesController.getContext(),R.drawable.ic_launcher_foreground),true,true);

        // Polls the download status and updates the progress dialog until it finishes or fails
        Thread thread= new Thread(() -> {
            boolean running=true;
            while (running) {
                try {
                    // Each pass, roughly every 250 ms, re-queries the single row for this download
                    // id.
                    DownloadManager.Query query = new DownloadManager.Query().setFilterById(requestID);

                    try (Cursor cursor = downloadManager.query(query)) {
                        if (cursor.moveToFirst()) {
                            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            switch (downloadStatus) {
                                case DownloadManager.STATUS_RUNNING:
                                    final long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                    // A negative total means the size is not known yet, so a wait
                                    // message is shown instead of a percentage.
                                    if (totalBytes >= 0) {
                                        final long downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                        // Multiplying before dividing keeps integer precision:
                                        // 3,500,000 of 7,000,000 bytes gives 350,000,000 /
                                        // 7,000,000 = 50.
                                        int progress = (int) ((downloadedBytes * 100L) / totalBytes);
                                        handler.post(() -> modulesController.getDialogManager().updateMessage(modulesController.getContext().getString(R.string.app_update_download_progress)+" "+progress+"%"));

                                    }
                                    else {
                                        handler.post(() -> modulesController.getDialogManager().updateMessage(modulesController.getContext().getString(R.string.map_layers_downloader_wait_until_finished)));
                                    }
                                    break;
                                // Both success and failure end polling and close the dialog;
                                // pending or paused statuses match no case, and the loop keeps
                                // polling.
                                case DownloadManager.STATUS_SUCCESSFUL:
                                case DownloadManager.STATUS_FAILED:
                                    running = false;
                                    handler.post(() -> modulesController.getDialogManager().closeDialog());
                                    break;
                            }
                        }
                        else {
                            // No row for the id ends polling and closes the dialog.
                            running = false;
                            handler.post(() -> modulesController.getDialogManager().closeDialog());
                        }
                    }
                    catch (Exception ignored){
                        // A query error stops polling; the dialog is not closed here.
                        running = false;
                    }

                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                catch (Exception ignored){
                }
            }
        });
        thread.start();

        BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ACTION_DOWNLOAD_COMPLETE reaches every registered receiver for any download id,
                // so ids other than this request are ignored.
                long receivedID=intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
                if (requestID==receivedID){
                    // Unregistering on the first matching broadcast means each downloadApk call
                    // installs at most once. The existence check is needed because the broadcast
                    // is also sent for failed downloads.
                    modulesController.getActivity().unregisterReceiver(this);
                    String path= modulesController.getActivity().getExternalFilesDir(null)+"/controller.apk";
                    File apkFile = new File(path);
                    if (apkFile.exists()){
                        installUpdate();
                    }
                }
            }
        };

        // Android 13 added the registerReceiver overload that takes an export flag, and apps
        // targeting newer SDKs must pass one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            modulesController.getActivity().registerReceiver(broadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),Context.RECEIVER_EXPORTED);
        }
        else {
            modulesController.getActivity().registerReceiver(broadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }



}
