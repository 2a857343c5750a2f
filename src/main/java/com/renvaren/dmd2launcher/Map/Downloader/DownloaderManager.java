/*
 * Runs a one-at-a-time download queue for offline map packages on a single scheduler thread,
 * fetching each entry's companion files (points of interest, routing segments, an optional
 * speed-camera track) before the map file itself. addNewFile, resume and abortDownload post their
 * work to that thread. runQueue takes the head entry, asks isFileDownloaded for each file's state,
 * calls downloadFile where needed, then drops the entry and reschedules itself two seconds later
 * until the list is empty. Each transfer streams into a "_temp" file beside its destination, so it
 * can resume with an HTTP Range request, and is renamed or handed to the source manager only once
 * complete. The transfer loop reads queRunning, so stop and onDestroy end a download between
 * chunks, and failures surface as one error dialog at a time, with later ones held in
 * pendingErrors.
 */
package com.renvaren.dmd2launcher.Map.Downloader;

import android.graphics.drawable.Drawable;
import android.os.StatFs;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.MapDownloader.MapDownloaderData;
import com.renvaren.dmd2launcher.Map.utils.MapFilesUtils;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.CheckInternetStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public class DownloaderManager {
    /**
     * One worker thread, so queue passes, additions and removals posted through runInThread run
     * strictly in order and never overlap.
     */
    public ScheduledExecutorService downloadScheduler;
    private final MapInstance mapInstance;
    /**
     * Static, so it is shared by every instance: true while runQueue is working on an entry, false
     * once the queue empties, the manager is destroyed, or a pass starts after a stop.
     */
    public static boolean DOWNLOADS_ACTIVE=false;
    /**
     * Created lazily by addNewFile. Index 0 is always the entry being processed, and entries are
     * matched by equals for duplicate checks and removal.
     */
    private List<MapDownloaderData> queDownloads;
    /**
     * Volatile because the download loop polls it between chunks. Clearing it makes downloadFile
     * stop and keeps runQueue from removing the head entry or rescheduling itself.
     */
    private volatile boolean queRunning=false;

    /**
     * Set once by onDestroy. Queue passes and dialogs check it and do nothing afterwards.
     */
    private volatile boolean destroyed = false;
    /**
     * The error dialog currently on screen, or null. A non-null value makes new errors wait in
     * pendingErrors instead of opening a second dialog.
     */
    private DMDDialog mapDownloadErrorDialog=null;
    /**
     * Errors raised while a dialog is open, shown first-in first-out as each dialog is dismissed.
     */
    private List<PendingErrors> pendingErrors;
    public DownloaderManager (MapInstance mapInstance) {
        this.mapInstance = mapInstance;
        downloadScheduler = Executors.newSingleThreadScheduledExecutor();
    }
    /**
     * Schedules the task on the download thread after msec milliseconds. If the executor is
     * already shut down, the task is silently dropped. Any Throwable from the task is caught and
     * logged, so one failing pass does not kill the scheduler thread.
     */
    public void runInThread(final Runnable runnable, int msec) {
        if (!downloadScheduler.isTerminated() && !downloadScheduler.isShutdown()) {
            downloadScheduler.schedule(() -> {
                try {
                    runnable.run();
                } catch (Throwable e) {
                    // Some exceptions carry no message, so the class name is logged instead.
                    String errorString = (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName();
                    Log.v("DMD2", "DOWNLOAD MANAGER Exception 1: " + errorString);
                    StringBuilder bug = new StringBuilder(errorString +"\n");
                    StackTraceElement[] stackTraceElements = e.getStackTrace();
                    for (StackTraceElement stack : stackTraceElements) {
                        bug.append(stack.toString()).append("\n");
                    }
                }
            }, msec, TimeUnit.MILLISECONDS);
        }
    }
    /**
     * Only clears the flag. A running download notices it at its next read and returns without
     * removing its entry, so resume can continue it later.
     */
    public void stop() {
        queRunning = false;
    }
    /**
     * Runs on the scheduler thread, so it cannot start a second runQueue pass while one is already
     * executing there.
     */
    public void resume() {
        runInThread(() -> {
            if(queDownloads !=null && !queDownloads.isEmpty() && !queRunning) {
                queRunning = true;
                runQueue();
            }
        },0);
    }

    /**
     * Reads the list directly without posting to the scheduler, so an addition still waiting there
     * is not yet visible.
     */
    public boolean isInQueue(MapDownloaderData mapData) {
        if (queDownloads == null || queDownloads.isEmpty()) {
            return false;
        }

        return queDownloads.contains(mapData);
    }
    public boolean isQueueEmpty() {
        return queDownloads == null || queDownloads.isEmpty();
    }
    /**
     * Adding and starting happen in one scheduler task. Because runQueue handles a whole entry
     * synchronously in that task, later additions are applied only after the current pass returns.
     */
    public void addNewFile(MapDownloaderData mapToDownload) {
        runInThread(() -> {
            if (queDownloads == null) {
                queDownloads = new ArrayList<>();
            }
            // Re-adding a map that is already queued is a no-op, so retry from the error dialog
            // cannot duplicate an entry.
            if (!queDownloads.contains(mapToDownload)) {
                queDownloads.add(mapToDownload);
            }
            // Starts the queue only when idle. When it is already running, the new entry is
            // reached through the self-rescheduling in runQueue.
            if (!queRunning) {
                queRunning = true;
                runQueue();
            }
        },0);
    }
    /**
     * Used to restart work recorded in the database: maps whose local entity is still flagged as
     * downloading are queued again, and the first map found with an update pending triggers
     * doMapUpdate for the whole list. Nothing happens while the queue is already running.
     */
    public void resumeDownloads(List<MapDownloaderData> serverMaps) {
        if(!queRunning) {
            for (MapDownloaderData serverMap : serverMaps) {
                if(serverMap.getLocalEntity()!=null){
                    if (serverMap.getLocalEntity().getDownloading()) {
                        if (queDownloads == null || !queDownloads.contains(serverMap)) {
                            addNewFile(serverMap);
                        }
                    } else if (serverMap.getLocalEntity().getUpdateAvailable()) {
                        // doMapUpdate scans the entire list, so it may be called several times
                        // here. The downloading flag it sets prevents maps from being queued
                        // twice.
                        doMapUpdate(serverMaps);
                    }
                }
            }
        }
    }

    /**
     * Queues every map that has an update available and is not already downloading. This requires
     * the auto-update preference, and when the Wi-Fi-only preference is on, a Wi-Fi connection as
     * well.
     */
    public void doMapUpdate(List<MapDownloaderData> serverMaps){
        if(mapInstance.getPreferencesManagerMap().getMapAutoUpdate()) {
            if(!mapInstance.getPreferencesManagerMap().getMapAutoUpdateWifiOnly() || CheckInternetStatus.isConnectedWifi(mapInstance.getContext())){
                for (MapDownloaderData serverMap : serverMaps) {
                    if (serverMap.getLocalEntity() != null && !serverMap.getLocalEntity().getDownloading() && serverMap.getLocalEntity().getUpdateAvailable()) {
                        if (queDownloads == null || !queDownloads.contains(serverMap)) {
                            // The in-memory flags are set before queuing because addNewFile adds
                            // to the list asynchronously. A repeated call would otherwise pass the
                            // contains check and queue the same map again.
                            serverMap.getLocalEntity().setDownloading(true);
                            serverMap.getLocalEntity().setUpdating(true);
                            // The database flags are written on the database executor rather than
                            // this thread, so they can lag the in-memory state briefly.
                            mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
                                mapInstance.getDatabase().daoDownloadedMaps().updateDownloading(serverMap.getLocalEntity().getId(),true);
                                mapInstance.getDatabase().daoDownloadedMaps().updateUpdating(serverMap.getLocalEntity().getId(),true);
                            });
                            addNewFile(serverMap);
                        }
                    }
                }
            }
        }
    }
    /**
     * Builds the ordered file list for one entry and requires a non-null local entity. The map
     * file is always last, so its completion in runQueue marks the entry finished only after the
     * companion files are handled.
     */
    private List<DownloaderFile> getFilesToDownload(MapDownloaderData mapData){
        List<DownloaderFile> files= new ArrayList<>();

        // The points-of-interest file sits beside the map: both URL and destination swap the
        // "oam.osm.map" suffix for "oam.osm.poi", for example Foo_oam.osm.map becomes
        // Foo_oam.osm.poi.
        String url = mapData.getLocalEntity().getUrl().replace("oam.osm.map","oam.osm.poi");
        String fileDestination = (mapInstance.getSourceManager().getMapPath() + mapData.getFileName()).replace("oam.osm.map","oam.osm.poi");
        files.add(new DownloaderFile(url, fileDestination));

        if(!mapData.getCalcFiles().isEmpty()){
            for(String calcFile: mapData.getCalcFiles()){
                // Each routing segment name becomes a ".rd5" URL. Spaces and newlines are stripped
                // from the URL only, while the destination keeps the name as given.
                url = "https://cdn.example/routing/"+calcFile+".rd5";
                url = url.replace(" ","").replace("\n","");
                fileDestination = mapInstance.getSourceManager().getMapRoutingPath()+calcFile+".rd5";
                files.add(new DownloaderFile(url, fileDestination));
            }
        }
        // The default speed-camera file is derived from the map URL and file name like the POI
        // file. The continents listed below replace it with one shared regional file.
        if(MapFilesUtils.gotSpeedCamera(mapData.getLocalEntity().getUrl())){
            url = mapData.getLocalEntity().getUrl().replace("oam.osm.map","speed_camera.gpx");
            fileDestination = (mapInstance.getSourceManager().getMapPath() + mapData.getFileName()).replace("oam.osm.map","speed_camera.gpx");

            Log.v("DMDDataUsage","Checking Continent: "+mapData.getLocalEntity().getContinent());

            // For South America only maps whose URL contains "Brasil" get the regional file. Other
            // South American maps, and continents not listed, keep the per-map default.
            switch (mapData.getLocalEntity().getContinent()) {
                case "USA" -> {
                    url = MapFilesUtils.getUSASpeedCameraURL();
                    fileDestination = mapInstance.getSourceManager().getMapPath() + "USA_speed_camera.gpx";
                }
                case "Canada" -> {
                    url = MapFilesUtils.getCanadaSpeedCameraURL();
                    fileDestination = mapInstance.getSourceManager().getMapPath() + "Canada_speed_camera.gpx";
                }
                case "South America", "SouthAmerica" -> {
                    if(mapData.getLocalEntity().getUrl().contains("Brasil")) {
                        url = MapFilesUtils.getBrasilSpeedCameraURL();
                        fileDestination = mapInstance.getSourceManager().getMapPath() + "Brasil_speed_camera.gpx";
                    }
                }
                case "Oceania" -> {
                    url = MapFilesUtils.getOceaniaSpeedCameraURL();
                    fileDestination = mapInstance.getSourceManager().getMapPath() + "Oceania_speed_camera.gpx";
                }
                case "Russia" -> {
                    url = MapFilesUtils.getRussiaSpeedCameraURL();
                    fileDestination = mapInstance.getSourceManager().getMapPath() + "Russia_speed_camera.gpx";
                }
            }
            files.add(new DownloaderFile(url, fileDestination));
         }
        // The map file itself, downloaded from the entry's own URL to the map directory.
        files.add(new DownloaderFile(mapData.getUrl(), mapInstance.getSourceManager().getMapPath()+mapData.getFileName()));
         return files;
    }
    /**
     * Processes the head entry's files in order, then schedules the next pass in 2000 ms. Each
     * pass ends in one of three ways: the entry is removed, the entry is kept because the queue
     * was stopped, or, when the list is empty, both activity flags are cleared.
     */
    private void runQueue(){
        if(!destroyed && queRunning) {
            // Dereferences queDownloads, so passes are only started after addNewFile or resume has
            // seen a non-empty list.
            if (!queDownloads.isEmpty()) {
                boolean removeFromQueue = false;
                DOWNLOADS_ACTIVE = true;
                // The list is rebuilt on every pass from the entry's current URL, file name and
                // routing files.
                List<DownloaderFile> downloadFiles = getFilesToDownload(queDownloads.get(0));
                for (DownloaderFile downloaderFile : downloadFiles) {
                    // States from isFileDownloaded: 0 means fetch, 1 means up to date, 3 means the
                    // server check failed, and 4 means not enough space.
                    int state = isFileDownloaded(downloaderFile.url, new File(downloaderFile.localFilePath));
                    Log.v("DMDDataUsage","File State: "+state);
                    Log.v("DOWNLOADFILEADDED", "Starting: " + downloaderFile.url);

                    boolean stopProcessing = false;
                    switch (state) {
                        // downloadFile results: 0 bad URL, 1 no connection, 2 exception during
                        // transfer, 3 queue stopped, 4 aborted by the user, 5 success. Results 0
                        // to 2 each raise the matching dialog error and drop the entry.
                        case 0: {
                            int result = downloadFile(queDownloads.get(0), downloaderFile.url, downloaderFile.localFilePath);
                            Log.v("DMDDataUsage", "Download Finish with code: " + result);
                            // Dropping the entry on failure lets the queue move on. The dialog's
                            // retry button re-adds it through addNewFile.
                            if (result == 0) {
                                Log.v("DMDDataUsage", "Download Exception - Bad URL!");
                                showErrorDialog(queDownloads.get(0), 0);
                                removeFromQueue = true;
                                stopProcessing = true;
                            } else if (result == 1) {
                                Log.v("DMDDataUsage", "Download Exception - Bad Connection!");
                                showErrorDialog(queDownloads.get(0), 1);
                                removeFromQueue = true;
                                stopProcessing = true;
                            } else if (result == 2) {
                                Log.v("DMDDataUsage", "Download Exception - Should try again!");
                                showErrorDialog(queDownloads.get(0), 2);
                                removeFromQueue = true;
                                stopProcessing = true;
                            } else if (result == 3) {
                                // queue was stopped while downloading
                                stopProcessing = true;
                            } else if (result == 4) {
                                // An abort has already reset the entry's state in abortDownload
                                // and downloadFile, so only the visible list row needs refreshing
                                // before the entry is removed.
                                if (mapInstance.getUiManager().isMapDownloadVisible()) {
                                    MapDownloaderData localFile = queDownloads.get(0);
                                    mapInstance.getMainThreadHandler().post(() -> {
                                        if (mapInstance.getUiManager().isMapDownloadVisible()) {
                                            mapInstance.getUiManager().getMapLayersBox().getMapDownloader().getCountryList().updateList(localFile, true);
                                        }
                                    });
                                }
                                removeFromQueue = true;
                                stopProcessing = true;
                            } else if (result == 5 && downloaderFile.url.contains(".map")) {
                                if (queDownloads.get(0).getLocalEntity() != null) {
                                    queDownloads.get(0).getLocalEntity().setDate(queDownloads.get(0).getDate());
                                    queDownloads.get(0).getLocalEntity().setUpdateAvailable(false);
                                    queDownloads.get(0).getLocalEntity().setUpdating(false);
                                    queDownloads.get(0).getLocalEntity().setDownloading(false);
                                    queDownloads.get(0).setDownloadProgress(0);
                                    queDownloads.get(0).setDownloadMessage("");
                                }

                                // These database calls run on the download thread itself, not on
                                // the database executor.
                                mapInstance.getDatabase().daoDownloadedMaps().updateUpdate(queDownloads.get(0).getServerId(), false);
                                mapInstance.getDatabase().daoDownloadedMaps().updateDownloading(queDownloads.get(0).getServerId(), false);
                                mapInstance.getDatabase().daoDownloadedMaps().updateUpdating(queDownloads.get(0).getServerId(), false);
                                mapInstance.getDatabase().daoDownloadedMaps().updateDate(queDownloads.get(0).getServerId(), queDownloads.get(0).getDate());
                                if (mapInstance.getUiManager().isMapDownloadVisible()) {
                                    MapDownloaderData localFile = queDownloads.get(0);
                                    mapInstance.getMainThreadHandler().post(() -> {
                                        if (mapInstance.getUiManager().isMapDownloadVisible()) {
                                            mapInstance.getUiManager().getMapLayersBox().getMapDownloader().getCountryList().updateList(localFile, true);
                                        }
                                    });
                                }
                                removeFromQueue = true;
                            }
                            break;
                        }
                        // Up to date on the server check: for the map file this finalises the
                        // entry exactly as a fresh download would. A companion file that is
                        // current is simply skipped.
                        case 1:
                            if (downloaderFile.url.contains(".map")) {
                                if (queDownloads.get(0).getLocalEntity() != null) {
                                    queDownloads.get(0).getLocalEntity().setUpdateAvailable(false);
                                    queDownloads.get(0).getLocalEntity().setUpdating(false);
                                    queDownloads.get(0).getLocalEntity().setDownloading(false);
                                    queDownloads.get(0).getLocalEntity().setDate(queDownloads.get(0).getDate());

                                }
                                queDownloads.get(0).setDownloadProgress(0);
                                queDownloads.get(0).setDownloadMessage("");

                                mapInstance.getDatabase().daoDownloadedMaps().updateUpdate(queDownloads.get(0).getServerId(), false);
                                mapInstance.getDatabase().daoDownloadedMaps().updateDownloading(queDownloads.get(0).getServerId(), false);
                                mapInstance.getDatabase().daoDownloadedMaps().updateUpdating(queDownloads.get(0).getServerId(), false);
                                mapInstance.getDatabase().daoDownloadedMaps().updateDate(queDownloads.get(0).getServerId(), queDownloads.get(0).getDate());
                                if (mapInstance.getUiManager().isMapDownloadVisible()) {
                                    MapDownloaderData localFile = queDownloads.get(0);
                                    mapInstance.getMainThreadHandler().post(() -> {
                                        if (mapInstance.getUiManager().isMapDownloadVisible()) {
                                            mapInstance.getUiManager().getMapLayersBox().getMapDownloader().getCountryList().updateList(localFile, true);
                                        }
                                    });
                                }
                                removeFromQueue = true;
                            }
                            break;
                        // A failed server check is shown as dialog error 4 (the verification
                        // text), and the entry is dropped.
                        case 3:
                            showErrorDialog(queDownloads.get(0), 4);
                            removeFromQueue = true;
                            stopProcessing = true;
                            break;

                        // Insufficient space is shown as dialog error 3 (the no-space text).
                        case 4:
                            showErrorDialog(queDownloads.get(0), 3);
                            removeFromQueue = true;
                            stopProcessing = true;
                            break;
                    }
                    // Remaining files of the entry are skipped once one file has failed, been
                    // aborted or been stopped.
                    if (stopProcessing)
                        break;
                }
                // After a stop the head entry stays queued, so resume restarts it, and
                // downloadFile then continues from its temp file.
                if (removeFromQueue && queRunning) {
                    queDownloads.remove(0);
                }
                // A stopped queue is not rescheduled. A later resume or addNewFile starts a new
                // pass.
                if (queRunning) {
                    runInThread(this::runQueue, 2000);
                }
            } else {
                // The queue drains itself: queRunning returns to false so the next addNewFile
                // starts a fresh pass.
                DOWNLOADS_ACTIVE = false;
                queRunning = false;
            }
        }
        else
        {
            DOWNLOADS_ACTIVE = false;
        }
    }

    /**
     * Shows one three-button error dialog at a time (retry, abort, postpone). Error codes 0 to 4
     * select the reason text, and any other code leaves the text empty.
     */
    private void showErrorDialog(MapDownloaderData mapFile, int error)
    {
        if(destroyed)
            return;

        // The field is only assigned inside the posted block, so two calls made before it runs
        // both post. The close step at the top of that block then replaces the earlier dialog with
        // the later one.
        if(mapDownloadErrorDialog == null) {
            mapInstance.getMainThreadHandler().post(() -> {
                if(destroyed)
                    return;
                if (mapInstance.getContext() == null)
                    return;

                String text="";
                if(error == 0)
                {
                    text = mapInstance.getContext().getString(R.string.map_downloader_error_reason_bad_url);
                }
                else if(error == 1){
                    text = mapInstance.getContext().getString(R.string.map_downloader_error_reason_bad_no_con);
                }
                else if(error == 2){
                    text = mapInstance.getContext().getString(R.string.map_downloader_error_reason_exception);
                }
                else if(error == 3){
                    text = mapInstance.getContext().getString(R.string.map_downloader_error_reason_no_space);
                }
                else if(error == 4){
                    text = mapInstance.getContext().getString(R.string.map_downloader_error_reason_no_verify);
                }

                // Closing here keeps at most one error dialog alive, even when two posts race as
                // described above.
                if(mapDownloadErrorDialog!=null) {
                    mapDownloadErrorDialog.close();
                    mapDownloadErrorDialog = null;
                }

                // Every button first closes and forgets the dialog so the next pending error can
                // open a new one.
                dialogOutput aDialogOutput = s -> {

                    if(mapDownloadErrorDialog!=null) {
                        mapDownloadErrorDialog.close();
                        mapDownloadErrorDialog = null;
                    }

                    // Buttons are told apart by comparing their label text with the same string
                    // resources used to create them.
                    if(s.equals(mapInstance.getContext().getString(R.string.abort)))
                    {
                        if(mapFile!=null)
                            abortDownload(mapFile);
                    }
                    else if(s.equals(mapInstance.getContext().getString(R.string.map_downloader_error_reason_retry))){
                        addNewFile(mapFile);
                    }else{
                        mapInstance.getMainThreadHandler().post(() -> {
                            if (mapInstance.getUiManager().isMapDownloadVisible()) {
                                mapInstance.getUiManager().getMapLayersBox().getMapDownloader().getCountryList().updateList(mapFile, true);
                            }
                        });
                    }
                    // Pending errors are replayed one by one: each dismissal shows exactly the
                    // next queued error.
                    if(pendingErrors !=null && !pendingErrors.isEmpty()){
                        MapDownloaderData nextFile = pendingErrors.get(0).mapFile;
                        int nextError = pendingErrors.get(0).error;
                        pendingErrors.remove(0);
                        showErrorDialog(nextFile, nextError);
                    }
                };
                Drawable icon = AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_layers_downloader_download_icon);
                // The message is prefixed with the map's country so that queued errors for
                // different maps can be told apart.
                mapDownloadErrorDialog  = mapInstance.getUiManager().getDialogManager().threeButtonDialog(aDialogOutput,null, mapInstance.getContext().getResources().getString(R.string.map_downloader_error_title), mapFile.getCountry() + " - " + text, mapInstance.getContext().getResources().getString(R.string.map_downloader_error_reason_retry),mapInstance.getContext().getResources().getString(R.string.abort),mapInstance.getContext().getResources().getString(R.string.map_downloader_error_reason_postpone), icon, true);

            });
        }
        else
        {
            // Reached while a dialog is already open. The error waits here until that dialog is
            // dismissed.
            if(pendingErrors == null)
                pendingErrors = new ArrayList<>();

            pendingErrors.add(new PendingErrors(mapFile, error));
        }
    }

    /**
     * Cancels a map whether it is downloading or only queued: it flags the entry for the transfer
     * loop, resets its database state, removes it from the queue and deletes its partial files.
     */
    public void abortDownload(MapDownloaderData mapToDownload){
        if(!destroyed) {
            if (mapToDownload != null) {
                // The transfer loop polls this flag on each chunk and answers it by deleting its
                // temp file and returning result 4.
                mapToDownload.setAbortDownload(true);
                mapToDownload.setDownloadProgress(0);
                mapToDownload.setDownloadMessage("");
                // The file list is built before removeEntity below, because getFilesToDownload
                // needs the local entity to derive the file paths.
                List<DownloaderFile> downloadFiles = mapToDownload.getLocalEntity() != null ? getFilesToDownload(mapToDownload) : new ArrayList<>();
                if(mapToDownload.getLocalEntity()!=null) {
                    boolean updating = mapToDownload.getLocalEntity().getUpdating();
                    mapToDownload.getLocalEntity().setDownloading(false);
                    mapToDownload.getLocalEntity().setUpdating(false);

                    String id = mapToDownload.getServerId();
                    // A first-time download leaves nothing usable, so its database row and entity
                    // are removed. An update keeps the existing map and only clears the
                    // downloading flag.
                    if (!updating) {
                        mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
                            mapInstance.getDatabase().daoDownloadedMaps().deleteById(id);

                        });
                        mapToDownload.removeEntity();
                    } else {
                        mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
                            mapInstance.getDatabase().daoDownloadedMaps().updateDownloading(id, false);
                        });
                    }
                }
                mapInstance.getMainThreadHandler().post(() -> {
                    if (mapInstance.getUiManager().isMapDownloadVisible()) {
                        mapInstance.getUiManager().getMapLayersBox().getMapDownloader().getCountryList().updateList(mapToDownload, true);
                    }
                });
                mapInstance.getMainThreadHandler().post(() -> {
                    if (mapInstance.getUiManager().isMapDownloadVisible()) {
                        mapInstance.getUiManager().getMapLayersBox().getMapDownloader().getCountryList().updateList(mapToDownload, true);
                    }
                });
                // Removal runs on the scheduler thread, so while a pass is executing it waits
                // until that pass has finished with the entry.
                runInThread(() -> {
                    if (queDownloads != null && !queDownloads.isEmpty())
                        queDownloads.remove(mapToDownload);
                    for (DownloaderFile downloaderFile : downloadFiles) {
                        // Only the "_temp" partial files are removed. Completed files already
                        // renamed to their destinations stay on disk.
                        File file = new File(downloaderFile.localFilePath + "_temp");
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    mapInstance.getMainThreadHandler().post(() -> {
                        if (mapInstance.getUiManager().isMapDownloadVisible()) {
                            mapInstance.getUiManager().getMapLayersBox().getMapDownloader().getCountryList().updateList(mapToDownload, true);
                        }
                    });
                }, 0);
            }
        }
    }
    /**
     * Decides whether a file must be fetched. A missing file returns 0 without any network call.
     * Otherwise a HEAD request compares the server copy with the local file and returns 1 when
     * current, 0 when it should be fetched, 4 when it will not fit, or 3 when the check fails.
     */
    private int isFileDownloaded(String url, File localFile)
    {
        if (localFile!=null) {
            if (localFile.exists()) {
                HttpsURLConnection con = null;
                try {
                    URL u = new URL(url);
                    try {
                        con =
                                (HttpsURLConnection) u.openConnection();
                        con.setReadTimeout(10000);
                        con.setConnectTimeout(10000);
                        con.setUseCaches(false);
                        con.setInstanceFollowRedirects(true);
                        con.setRequestMethod("HEAD"); // HEAD Request: ONLY get header!
                        con.setRequestProperty("X-DMD-Key", "YOUR_API_KEY");
                        try {
                            // The timestamps are formatted to a date without time and parsed back,
                            // so only calendar days are compared. A server copy changed at 10:00
                            // and a local file written at 18:00 on the same day count as equal.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE dd MMM yyyy", Locale.UK);
                            String servertime = dateFormat.format(con.getLastModified());
                            String localtime = dateFormat.format(localFile.lastModified());
                            Date serverDate = dateFormat.parse(servertime);
                            Date localDate = dateFormat.parse(localtime);
                            if (serverDate != null && localDate != null) {
                                boolean serverTimeIsNewer = serverDate.after(localDate);
                                // A differing length also forces a fetch. An unknown length of -1
                                // never matches a real file, so such files are treated as changed.
                                if (serverTimeIsNewer || con.getContentLengthLong() != localFile.length()) {
                                    StatFs stat = new StatFs(mapInstance.getSourceManager().getMapPath());
                                    // Free space is free blocks times block size. For example,
                                    // 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes.
                                    long availableBytes = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
                                    File tempFile = new File(localFile.getAbsolutePath() + "_temp");
                                    // The whole server length is compared with free space,
                                    // ignoring any bytes already held in the temp file.
                                    if (con.getContentLengthLong() > availableBytes) {
                                        if (tempFile.exists()) {
                                            tempFile.delete();
                                        }
                                        return 4;
                                    } else {
                                        // A partial file dated before the server copy's day was
                                        // started against older content, so it is deleted and the
                                        // download restarts from zero rather than appending to
                                        // stale data.
                                        if (tempFile.exists()) {
                                            Date tempDate = dateFormat.parse(dateFormat.format(tempFile.lastModified()));
                                            if (serverDate.after(tempDate)) {
                                                // partial download is older than the server copy
                                                tempFile.delete();
                                            }
                                        }
                                        return 0;
                                    }
                                } else {
                                    // The file is current, so any leftover partial download is
                                    // discarded.
                                    File tempFile = new File(localFile.getAbsolutePath() + "_temp");
                                    if (tempFile.exists())
                                        tempFile.delete();
                                    return 1;
                                }
                            }
                            // Reached when a parsed date is null. It is reported the same way as a
                            // failed request.
                            return 3;
                        } catch (ParseException e) {
                            return 3;

                        }

                    } catch (IOException e) {
                        Log.v("DMDDataUsage", "exception: " + e.getMessage());
                        return 3;
                    } finally {
                        if (con != null) {
                            con.disconnect();
                        }
                    }
                } catch (MalformedURLException ignored) {
                    return 3;
                }
            }
        }
        // Also covers a null file, which is treated as not downloaded.
        return 0;
    }
    /**
     * Streams one URL into fileDestination + "_temp", resuming from an existing partial file, then
     * moves the result into place. The integer result is interpreted by runQueue: 0 bad URL, 1 no
     * connection, 2 exception, 3 queue stopped, 4 aborted, 5 success.
     */
    private int downloadFile(MapDownloaderData mapData, String downloadfile, String fileDestination) {
        HttpsURLConnection con = null;
        URL u = null;
        try {
            u = new URL(downloadfile);
        } catch (MalformedURLException ignored) {

        }
        // A malformed URL leaves u null and falls through to return 0.
        if (u != null) {
            try {
                con =
                        (HttpsURLConnection) u.openConnection();
            } catch (IOException e) {
                Log.v("DMDDataUsage","HttpsURLConnection exception: "+e.getMessage());
            }

            if (con != null) {
                long downloaded = 0;
                int retval = 0;
                try {
                    File file = new File(fileDestination+"_temp");
                    // No partial file exists, so the whole file is requested.
                    if (!file.exists()){
                        Log.v("DMDDataUsage","Temp File Exists: " + file.getName());
                        con.setRequestProperty("Range", "bytes=0-"); // starts download from scratch
                    }
                    else if (file.length() < mapData.getSize()) {
                        downloaded = file.length(); // initial size
                        con.setRequestProperty("Range", "bytes=" + downloaded + "-"); // continue download from last byte

                    } else {
                        // A partial file that is already the expected size or larger cannot be
                        // resumed safely against it, so it is deleted and the download starts
                        // over.
                        Log.v("DMDDataUsage","File had the same size");
                        file.delete();
                        con.setRequestProperty("Range", "bytes=0-"); // starts download from scratch
                    }

                    con.setDoInput(true);
                    con.setDoOutput(false);
                    con.setReadTimeout(10000);
                    con.setConnectTimeout(10000);
                    con.setUseCaches(false);
                    con.setInstanceFollowRedirects(true);
                    con.setRequestProperty("X-DMD-Key", "YOUR_API_KEY");

                    // Reading the length opens the connection, so the request headers above must
                    // all be set before this line.
                    long fileSize = con.getContentLengthLong();
                    // A server that ignores Range answers 200 with the whole file, which then
                    // replaces the partial one instead of following it.
                    boolean partial = con.getResponseCode() == HttpsURLConnection.HTTP_PARTIAL;
                    // With a 200 answer the file is rewritten from the start: the counter restarts
                    // and the stream below opens without append.
                    if (!partial)
                        downloaded = 0;
                    // Progress total: the entry's known size if the server gives no length, or the
                    // remaining length plus the bytes already on disk when resuming. For example,
                    // 70 MB remaining plus 30 MB on disk gives 100 MB.
                    if(fileSize <=0)
                        fileSize = mapData.getSize();
                    else if(partial && file.length()>0)
                        fileSize = fileSize + file.length();

                    int bytesRead;
                    byte[] bytes = new byte[8192];
                    // 1 MiB, used both for the throttle limit and for the MB/s figure.
                    long mbInBytes = 1048576;
                    double updateFrequency = 2000.0;
                    // Starting at 0 makes the first chunk always trigger a progress update.
                    long lastUpdate = 0;
                    long lastDownloadedForUpdate = 0;
                    long bytesDownloadedSinceCheck = 0;
                    long checkWindow = System.currentTimeMillis();

                    // streams are closed automatically
                    try (InputStream inputStream = con.getInputStream();
                         FileOutputStream fos = new FileOutputStream(file.getPath(), partial)) {
                        // Each chunk checks for abort first, then for a stopped queue, then
                        // throttles, and only then writes, so an aborted or stopped chunk is never
                        // written.
                        while ((bytesRead = inputStream.read(bytes)) != -1) {
                            // Abort deletes the partial file and clears the flag so the entry can
                            // be queued again cleanly, then exits the loop with retval 1, which is
                            // returned as 4.
                            if (mapData.getAbortDownload()) {
                                if (!file.delete())
                                    Log.v("DMD2", "Failed to delete file: " + file.getAbsolutePath());

                                if (queDownloads.get(0).getLocalEntity() != null)
                                    mapData.getLocalEntity().setDownloading(false);

                                mapData.setDownloadProgress(0);
                                mapData.setDownloadMessage("");
                                mapData.setAbortDownload(false);
                                retval = 1;
                                break;
                            }

                            // A stopped queue keeps the partial file so the next pass can resume
                            // from it. retval 2 is returned as 3.
                            if (!queRunning) {
                                Log.v("DMDDataUsage", "Stopping download since queue was stopped");
                                retval = 2;
                                break;
                            }

                            // unlicensed downloads are throttled to about 4 MB per second
                            if (!mapInstance.getLicensed()) {
                                // Throttle window of one second: if more than 4 MiB (4,194,304
                                // bytes) arrive before it ends, the thread sleeps for the rest of
                                // it. For example, 4.2 MiB after 300 ms sleeps 700 ms, and then a
                                // new window starts.
                                bytesDownloadedSinceCheck += bytesRead;
                                long now = System.currentTimeMillis();
                                long elapsed = now - checkWindow;
                                if (elapsed < 1000 && bytesDownloadedSinceCheck > 4 * mbInBytes) {
                                    long sleepTime = 1000 - elapsed;
                                    if (sleepTime > 0) {
                                        try {
                                            Thread.sleep(sleepTime);
                                        } catch (InterruptedException ignored) {
                                        }
                                    }
                                    checkWindow = System.currentTimeMillis();
                                    bytesDownloadedSinceCheck = 0;
                                } else if (elapsed >= 1000) {
                                    checkWindow = now;
                                    bytesDownloadedSinceCheck = 0;
                                }
                            }

                            fos.write(bytes, 0, bytesRead);
                            downloaded += bytesRead;

                            long currentTime = System.currentTimeMillis();
                            // The UI is refreshed at most every 2000 ms, not per chunk.
                            if (currentTime - lastUpdate > updateFrequency) {
                                // Percentage of the total from above. For example, 50 MB of 100 MB
                                // gives 50, and an unknown total gives 0.
                                int downloadProgress = (int) Math.round(((fileSize > 0) ? (downloaded * 100.00) / fileSize : 0.00));
                                double currentTimeInSeconds = (currentTime - lastUpdate) / 1000.0;
                                // Speed is the MiB written since the last update divided by the
                                // seconds elapsed, with a 1 ms floor so the divisor cannot be
                                // zero.
                                double bytesReadMBPerSecond = ((double) (downloaded - lastDownloadedForUpdate)) / mbInBytes / Math.max(0.001, currentTimeInSeconds);

                                mapData.setDownloadProgress(downloadProgress);
                                String sName = file.getName().replace("_temp", "").replace(".gpx", "");
                                mapData.setDownloadMessage(downloadProgress + "% " + sName + " @ " + String.format(Locale.US, "%.2f MB/s", bytesReadMBPerSecond));

                                if (mapInstance.getUiManager().isMapDownloadVisible()) {
                                    MapDownloaderData localMap = queDownloads.get(0);
                                    mapInstance.getMainThreadHandler().post(() -> {
                                        if (mapInstance.getUiManager().isMapDownloadVisible()) {
                                            mapInstance.getUiManager().getMapLayersBox().getMapDownloader().getCountryList().updateList(localMap, false);
                                        }
                                    });
                                }
                                lastDownloadedForUpdate = downloaded;
                                lastUpdate = currentTime;
                            }
                        }
                    } finally {
                        try {
                            con.disconnect();
                        } catch (Exception ignored) {
                        }
                    }

                    // Completed transfer: the temp file becomes the real file.
                    if (retval == 0) {
                        if (fileDestination.contains(".map")) {
                            File destinationFile = new File(fileDestination);
                            // For a map that is already on disk and loaded, the source manager
                            // swaps in the new file. A new map is marked loaded, renamed and
                            // registered. A map that exists but is not loaded is simply
                            // overwritten.
                            if (destinationFile.exists() && mapData.getLocalEntity().getLoad()) {
                                mapInstance.getSourceManager().updateMapFile(file, fileDestination, downloadfile);
                            } else if (!destinationFile.exists()) {
                                mapData.getLocalEntity().setLoad(true);
                                mapInstance.getDatabase().daoDownloadedMaps().updateLoad(queDownloads.get(0).getServerId(), true);
                                file.renameTo(destinationFile);
                                mapInstance.getSourceManager().loadAdditionalMap(destinationFile, downloadfile);
                            } else {
                                destinationFile.delete();
                                file.renameTo(destinationFile);
                            }
                        } else {
                            Log.v("DMDDataUsage", "Renaming file: " + file.getAbsolutePath());
                            Log.v("DMDDataUsage", "To new name: " + fileDestination);
                            // Companion files replace any previous copy: delete, then rename the
                            // temp file over it.
                            File plainFile = new File(fileDestination);
                            plainFile.delete();
                            if (!file.renameTo(plainFile)) {
                                Log.v("DMDDataUsage", "Failed to rename: " + file);
                            }
                        }
                        // Success is reported even when the rename fails, which is only logged.
                        return 5;
                    }
                    // retval 1 is the user abort from the loop.
                    if (retval == 1) {
                        return 4;
                    }
                    // The only other value left is 2, meaning the queue was stopped.
                    return 3;

                } catch (Exception e) {
                    // Any failure while connecting, streaming or finishing becomes 2 and keeps the
                    // partial file for a later resume.
                    Log.v("DMDDataUsage", "Exception: " + e.getMessage());
                    if (con != null) {
                        try { con.disconnect(); } catch (Exception ignored) {}
                    }
                    return 2;
                }
            } else {
                // The URL parsed but the connection could not be opened.
                return 1;
            }
        }
        return 0;
    }
    /**
     * Idempotent shutdown: stops the queue, drops dialog state and interrupts the scheduler.
     * runInThread must not be called afterwards, because the scheduler field is set to null.
     */
    public void onDestroy() {
        if (destroyed) return;
        destroyed = true;
        queRunning = false;
        DOWNLOADS_ACTIVE = false;

        try {
            if (mapDownloadErrorDialog != null) mapDownloadErrorDialog.close();
        } catch (Exception ignored) {}
        mapDownloadErrorDialog = null;

        try {
            if (pendingErrors != null) pendingErrors.clear();
        } catch (Exception ignored) {}
        pendingErrors = null;

        try {
            // shutdownNow interrupts the worker. A download asleep in the throttle wakes and
            // continues, then stops at its next queue check.
            if (downloadScheduler != null) downloadScheduler.shutdownNow();
        } catch (Exception ignored) {}
        downloadScheduler = null;
    }

}
