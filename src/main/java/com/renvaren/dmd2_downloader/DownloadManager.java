/*
 * Runs a persistent queue of file downloads stored in a Room database, one file at a time,
 * resuming with HTTP Range requests. Queue bookkeeping runs on the database write executor. Each
 * download runs on a single-thread scheduler that is shut down when the download ends, and
 * listener callbacks are posted to the main thread. After each download ends, checkQueue starts
 * the head of the reloaded queue, and while offline it re-checks every 5 s. onPause stops a
 * running transfer at its next read and cancels pending re-checks, and onResume restarts from the
 * stored queue.
 */
package com.renvaren.dmd2_downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.room.Room;

import com.renvaren.dmd2_downloader.RoomDB.DB;
import com.renvaren.dmd2_downloader.RoomDB.EntityFileDownload;
import com.renvaren.dmd2_downloader.RoomDB.Migrations;
import com.renvaren.dmd2_utils.CheckInternetStatus;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.HttpsURLConnection;

public class DownloadManager {
    /**
     * Set on the database executor once the stored queue has been read. onResume does nothing
     * before then.
     */
    boolean dbLoaded=false;

    private final Handler mainThreadHandler;
    /**
     * Time of the last progress notification. It is shared across downloads and limits updates to
     * one per 500 ms.
     */
    private long progressTime=0L;

    private ScheduledExecutorService scheduler;
    /**
     * True from the moment a download task is handed to the scheduler until that task has ended.
     */
    private volatile boolean downloadActive;
    private Runnable taskCalculations;

    /**
     * Filled with dependent values by abortDownload. The copy-on-write list lets the download
     * thread test it while other threads add or remove entries.
     */
    private volatile List<String> abortedURLs;
    /**
     * In-memory copy of the stored rows, replaced by a fresh getAllFiles read after each insert or
     * delete. Index 0 is the next file to download.
     */
    private List<EntityFileDownload> downloadQueue;
    private List<DownloadListener> downloadListeners;

    /**
     * Main-thread handler used only for delayed queue re-checks, so
     * removeCallbacksAndMessages(null) cancels every pending re-check without touching other
     * posts.
     */
    private final Handler delayedProcessList;
    /**
     * Cleared on pause. The download loop reads it between chunks to stop, and delayed re-checks
     * read it before running.
     */
    private volatile boolean runDownloads;

    private DownloadGlobalListener downloadGlobalListener;

    private final DB db;
    public DB getDatabase(){
        return db;
    }

    private final Context context;

    public DownloadManager(Context context){
        this.context=context;
        mainThreadHandler= new Handler(Looper.getMainLooper());
        delayedProcessList = new Handler(Looper.getMainLooper());
        // The database keeps the queue across restarts, and both migrations are registered so that
        // older schema versions still open.
        db = Room.databaseBuilder(context, DB.class, "dmd2_downloader_database").
                addMigrations(Migrations.MIGRATION_1_2).
                addMigrations(Migrations.MIGRATION_2_3).
                build();
        runDownloads=true;
        // The queue loads off the main thread, so the field may still be null until dbLoaded is
        // set.
        db.databaseWriteExecutor.execute(() -> {
            downloadQueue=db.daoFileDownload().getAllFiles();
            dbLoaded=true;
        });
    }

    public void addGlobalListener(DownloadGlobalListener downloadGlobalListener){
        this.downloadGlobalListener=downloadGlobalListener;
    }

    public void removeGlobalListener(){
        this.downloadGlobalListener=null;
    }

    /**
     * Resumes only when the queue load has finished and something is queued.
     */
    public void onResume(){
        runDownloads=true;
        db.databaseWriteExecutor.execute(() -> {
            if (dbLoaded) {
                if (downloadQueue != null && !downloadQueue.isEmpty()) {
                    resumeDownloads();
                }
            }
        });
    }

    public void onPause(){
        runDownloads=false;
        pauseDownloads();
    }

    /**
     * If the queue has not loaded yet, a new empty list is stored in the field and returned.
     */
    public List<EntityFileDownload> getDownloadQueue(){
        if (downloadQueue==null){
            downloadQueue=new ArrayList<>();
        }
        return downloadQueue;
    }

    /**
     * shutdown lets the running task continue. That task then sees runDownloads false at its next
     * read and breaks out, leaving the row and the partial file for a later resume.
     */
    private void pauseDownloads() {
        if (delayedProcessList!=null) {
            delayedProcessList.removeCallbacksAndMessages(null);
        }
        runDownloads=false;
        if (scheduler != null) {
            if (!scheduler.isShutdown()) {
                scheduler.shutdown();
            }
        }
    }

    public void resumeDownloads(){
        runDownloads=true;
        checkQueue();
    }

    /**
     * Runs entirely on the database executor. A URL that already has a stored row is ignored, so
     * it is never queued twice and no queue check is made for it.
     */
    public void addDownloadToQueue(String dependent, String url,String path, String type, long size){
        db.databaseWriteExecutor.execute(() -> {
                    // A new request for a dependent cancels an earlier abort of it.
                    if (abortedURLs!=null && !abortedURLs.isEmpty()){
                        abortedURLs.remove(dependent);
                    }

                    if (downloadListeners!=null && !downloadListeners.isEmpty()){
                        for (DownloadListener downloadListener:downloadListeners){
                            mainThreadHandler.post(() -> {
                                if (downloadListener!=null){
                                    // Listeners first see an in-queue message at 1 percent for
                                    // this dependent.
                                    downloadListener.downloading(dependent, context.getString(R.string.download_manager_active_download_in_queue), 1);
                                }
                            });
                        }
                    }

        // Any file already at a non-.rd5 path is deleted so the download starts from zero. A .rd5
        // file is left in place here.
        if (!path.contains(".rd5")) {
            File oldDownload = new File(path);
            if (oldDownload.exists()) {
                oldDownload.delete();
            }
        }

        List<EntityFileDownload> listDownloads=db.daoFileDownload().getFileByURL(url);
        if (listDownloads==null || listDownloads.isEmpty()){
            EntityFileDownload entityFileDownload=new EntityFileDownload(url);

            entityFileDownload.setPath(path);
            entityFileDownload.setDependent(dependent);
            entityFileDownload.setType(type);
            entityFileDownload.setSize(size);
            entityFileDownload.setProgress(0);

            db.daoFileDownload().insert(entityFileDownload);
            downloadQueue=db.daoFileDownload().getAllFiles();

            checkQueue();
        }
        });
    }

    /**
     * Online, if a download is active or its scheduler has not been shut down, only the global
     * count is refreshed; otherwise the first queued row is started. Offline, every queued row is
     * reported as waiting at 0 percent and a re-check is scheduled 5 s later.
     */
    private void checkQueue(){
        db.databaseWriteExecutor.execute(() -> {
                    if (CheckInternetStatus.isConnected(context)) {
                        if (downloadActive || (scheduler != null && !scheduler.isShutdown())) {
                            notifyGlobal();
                        } else {
                            if (downloadQueue != null && !downloadQueue.isEmpty()) {
                                processDownload(downloadQueue.get(0));
                            }
                        }
                    } else {
                        if (downloadQueue != null && !downloadQueue.isEmpty()) {
                            for (EntityFileDownload downloadFile:downloadQueue){
                                notifyDownload(downloadFile, downloadFile.getDependent(), 0, true, false);
                            }
                        }
                        if (delayedProcessList != null) {
                            // Clears any earlier pending re-check so that at most one is waiting.
                            delayedProcessList.removeCallbacksAndMessages(null);
                            delayedProcessList.postDelayed(() -> {
                                if (runDownloads) {
                                    checkQueue();
                                }
                            }, 5000);
                        }
                    }
    });
    }

    private ScheduledExecutorService getExecutor(){
        if (scheduler==null || scheduler.isShutdown()){
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        return scheduler;
    }

    /**
     * downloadActive is set before the task is submitted, so a checkQueue that runs in between
     * sees a busy queue and does not start a second download.
     */
    private void processDownload(EntityFileDownload entityFileDownload){
        downloadActive=true;
        taskCalculations =() -> startDownload(entityFileDownload);
        getExecutor().execute(taskCalculations);
    }

     private void notifyGlobal(){
         // Reports the number of queued rows, not a percentage. With three rows queued the
         // listener receives 3, and it receives 0 when the queue is empty or not loaded.
         db.databaseWriteExecutor.execute(() -> mainThreadHandler.post(() -> {
             if (downloadGlobalListener!=null){
                 if (downloadQueue!=null && !downloadQueue.isEmpty()){
                     downloadGlobalListener.setGlobalProgress(downloadQueue.size());
                 }else {
                     downloadGlobalListener.setGlobalProgress(0);
                 }
             }
         }));
     }

    private void notifyUpdateList(){
        db.databaseWriteExecutor.execute(() -> mainThreadHandler.post(() -> {
            if (downloadGlobalListener!=null){
                downloadGlobalListener.notifyDataChange();
            }
        }));
    }

    /**
     * Records the abort only when the queue is non-empty. The row is deleted at once, but a
     * running transfer stops only when its read loop finds the dependent here, and only for a
     * non-.rd5 path.
     */
    public void abortDownload(String dependent, String url){
        db.databaseWriteExecutor.execute(() -> {
            if (downloadQueue!=null && !downloadQueue.isEmpty()){
                if (abortedURLs==null){
                    abortedURLs=new CopyOnWriteArrayList<>();
                }
                abortedURLs.add(dependent);
                db.daoFileDownload().deleteByUrl(url);
            }
        });
    }

    /**
     * ackComplete is posted before the row is deleted. The list-change callback is sent only for
     * the "map" type.
     */
    private void downloadSuccess(EntityFileDownload entityFileDownload){
        db.databaseWriteExecutor.execute(() -> {
            mainThreadHandler.post(() -> {
                if (downloadGlobalListener!=null) {
                    downloadGlobalListener.ackComplete(entityFileDownload.getType(),entityFileDownload.getUrl(),entityFileDownload.getPath());
                }
            });
            db.daoFileDownload().deleteByUrl(entityFileDownload.getUrl());
            downloadQueue=db.daoFileDownload().getAllFiles();

            if (entityFileDownload.getType().equals("map")) {
                notifyUpdateList();
            }
        });
    }

    /**
     * Used for aborted and malformed downloads. It deletes the row and, for a non-.rd5 path, the
     * partial file, then notifies listeners and looks for the next download.
     */
    private void removeDownloadFromQueue(EntityFileDownload entity){
    db.databaseWriteExecutor.execute(() -> {
        db.daoFileDownload().deleteByUrl(entity.getUrl());

        downloadQueue=db.daoFileDownload().getAllFiles();
        if (abortedURLs!=null && !abortedURLs.isEmpty()){
            abortedURLs.remove(entity.getUrl());
        }

        if (!entity.getPath().contains(".rd5")) {
            File partialDownload = new File(entity.getPath());
            partialDownload.delete();
        }

        notifyUpdateList();
        checkQueue();
    });
    }

    private void startDownload(EntityFileDownload entityFileDownload) {
        // An aborted .rd5 download is dropped here, before any connection is made.
        if (abortedURLs!=null && abortedURLs.contains(entityFileDownload.getDependent()) && entityFileDownload.getPath().contains(".rd5")){
            removeDownloadFromQueue(entityFileDownload);
            scheduler.shutdown();
            downloadActive=false;
            return;
        }

        boolean downloadFailed = false;
        URL urlFile = null;
        try {
            urlFile = new URL(entityFileDownload.getUrl());
        } catch (MalformedURLException ignored) {
        }
        if (urlFile != null) {
            HttpsURLConnection urlConnection = null;
            // If the connection cannot be opened, downloadFailed stays false, so the row stays
            // queued and checkQueue runs at once rather than after 5 s.
            try {
                urlConnection = (HttpsURLConnection) urlFile.openConnection();
            } catch (IOException e) {
                Log.v("DMD2", "HttpsURLConnection exception: " + e.getMessage());
            }
            if (urlConnection != null) {
                File downloadedFile = new File(entityFileDownload.getPath());
                // Resume from the length already on disk
                if (!downloadedFile.exists()) {
                    urlConnection.setRequestProperty("Range", "bytes=" + 0 + "-");
                } else {
                    // An existing .rd5 file is deleted first, so its length below is 0 and the
                    // request starts at byte 0. Other files resume from their length, for example
                    // 4000 bytes on disk gives "bytes=4000-".
                    if (downloadedFile.getPath().contains(".rd5")){
                        downloadedFile.delete();
                    }
                    long d = downloadedFile.length();
                    urlConnection.setRequestProperty("Range", "bytes=" + d + "-");
                }
                boolean downloadingFile=true;
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setUseCaches(false);
                notifyGlobal();
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    //--Get Size of the file you want to download,get it using contentLength value from urlConnection --
                    long size = urlConnection.getContentLength();
                    long downloaded = 0;
                    // With a 206 response the content length covers only the remaining bytes, so
                    // the bytes on disk are added back. For example, 4000 bytes on disk and 6000
                    // remaining give a size of 10000, with downloaded starting at 4000. A 200
                    // response starts the count at 0, and a missing length falls back to the size
                    // stored with the row.
                    boolean partial = urlConnection.getResponseCode() == HttpsURLConnection.HTTP_PARTIAL;
                    if (size == -1) {
                        size = entityFileDownload.getSize();
                    } else {
                        if (partial && downloadedFile.length() > 0) {
                            size = size + downloadedFile.length();
                        }
                    }
                    if (partial && downloadedFile.length() > 0) {
                        downloaded = downloadedFile.length();
                    }
                    is = urlConnection.getInputStream();
                    // Opened in append mode for a partial response so the received bytes follow
                    // those already on disk; a full response overwrites the file.
                    fos = new FileOutputStream(entityFileDownload.getPath(), partial);
                    byte[] buffer = new byte[1024];
                    int len;

                    while ((len = is.read(buffer)) != -1) {
                        // For a non-.rd5 path an abort deletes the row and the partial file and
                        // ends the loop without success. For a .rd5 path the loop keeps going, and
                        // its progress updates carry the cannot-abort flag.
                        if (abortedURLs!=null && (abortedURLs.contains(entityFileDownload.getDependent()))){
                            if (!entityFileDownload.getPath().contains(".rd5")){
                                Log.v("MapDownloaderManager","Got URL in aborted: "+downloadedFile.getAbsolutePath());
                                removeDownloadFromQueue(entityFileDownload);
                                downloadingFile=false;
                                break;
                            }
                        }
                        // On pause the loop ends, the row stays queued, and the bytes already
                        // written remain on disk for a Range resume.
                        if (!runDownloads){
                            downloadingFile=false;
                            break;
                        }

                        fos.write(buffer, 0, len);
                        downloaded = downloaded + len;
                        // Percent of the total: in the example above, after one 1024-byte chunk
                        // downloaded is 5024 and progress is (int)(5024 * 0.01) = 50.
                        int progress123 = (int) (downloaded * (100d / (double) size));
                        // The progress stored on the entity object is updated only at these
                        // throttled moments.
                        if (System.currentTimeMillis()-progressTime>500) {
                            progressTime=System.currentTimeMillis();
                            entityFileDownload.setProgress(downloaded);
                            notifyDownload(entityFileDownload, downloadedFile.getName(), progress123, false, abortedURLs!=null && abortedURLs.contains(entityFileDownload.getDependent()) && entityFileDownload.getPath().contains(".rd5"));
                        }
                    }
                    fos.close();
                    is.close();

                    // Only a loop that reached end of stream counts as success. Aborted or paused
                    // transfers skip the 100 percent report and downloadSuccess.
                    if (downloadingFile) {
                        notifyDownload(entityFileDownload, downloadedFile.getName(), 100, false, false);
                        downloadSuccess(entityFileDownload);
                    }

                    notifyGlobal();
                }catch (Exception e){
                    // Only a name-resolution failure is reported, as waiting. On any exception the
                    // entry stays queued and the checkQueue call below starts it again after 5 s.
                    downloadFailed = true;
                    Log.v("DMD2", "Download exception: " + e.getMessage());
                    if (e.getMessage()!=null && e.getMessage().contains("Unable to resolve")){
                        notifyDownload(entityFileDownload, downloadedFile.getName(), 0, true,false);
                    }
                } finally {
                    closeQuietly(fos);
                    closeQuietly(is);
                    urlConnection.disconnect();
                }
            }else{
                notifyUpdateList();
                notifyError();
            }
        }else{
            notifyUpdateList();
            notifyError();
            removeDownloadFromQueue(entityFileDownload);
        }
        // Each run shuts its own scheduler down, so getExecutor builds a new one for the next
        // download. downloadActive is cleared after that, so checkQueue sees the queue as idle.
        scheduler.shutdown();
        downloadActive=false;
        // When paused nothing is scheduled, and onResume restarts the queue.
        if (runDownloads){
            if (downloadFailed) {
                delayedProcessList.postDelayed(() -> {
                    if (runDownloads) {
                        checkQueue();
                    }
                }, 5000);
            } else {
                checkQueue();
            }
        }
    }

    /**
     * Used in finally because on the normal path the streams are already closed, and on failure
     * they may never have been opened.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Listener list changes are made on the database executor, where the list is also read. A
     * listener that is already registered is not added again.
     */
    public void addDownloadManagerListener(DownloadListener downloadListener) {
        db.databaseWriteExecutor.execute(() -> {
            if (downloadListeners==null){
                downloadListeners =new ArrayList<>();
            }
            if (!downloadListeners.contains(downloadListener)){
                downloadListeners.add(downloadListener);
            }
        });
    }

    public void removeDownloadManagerListener(DownloadListener downloadListener) {
        db.databaseWriteExecutor.execute(() -> {
            if (downloadListeners!=null && !downloadListeners.isEmpty()){
                downloadListeners.remove(downloadListener);
            }
        });
    }

    public void clearAllDownloadListeners(){
        db.databaseWriteExecutor.execute(() -> {
            if (downloadListeners!=null && !downloadListeners.isEmpty()) {
                downloadListeners.clear();
            }
        });
    }

    /**
     * aborting takes priority over waiting. Otherwise the text is the file name with the percent,
     * for example "map.zip - 50%". Each listener gets its own main-thread post.
     */
    public void notifyDownload(EntityFileDownload downloadFile, String fileName, int progress123, boolean waiting, boolean aborting){
        db.databaseWriteExecutor.execute(() -> {
        if (downloadListeners!=null && !downloadListeners.isEmpty()){
            for (DownloadListener downloadListener: downloadListeners) {
                mainThreadHandler.post(() -> {
                    if (downloadListener!=null){
                        if (aborting) {
                            downloadListener.downloading(downloadFile.getDependent(), context.getString(R.string.download_manager_active_download_cannot_abort), progress123);
                        } else if (waiting) {
                            downloadListener.downloading(downloadFile.getDependent(), context.getString(R.string.download_manager_active_download_no_net_waiting), progress123);
                        }else{
                            downloadListener.downloading(downloadFile.getDependent(), fileName + " - " + progress123 + "%", progress123);
                        }
                    }
                });
            }
        }
        });
    }

    private void notifyError(){
    }
}
