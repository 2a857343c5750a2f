package com.renvaren.dmd2_utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renvaren.dmd2_utils.interfaces.DownloadIdCheck;
import com.renvaren.dmd2_utils.interfaces.DownloadProgress;
import com.renvaren.fetch.fetch2.Download;
import com.renvaren.fetch.fetch2.Fetch;
import com.renvaren.fetch.fetch2.FetchConfiguration;
import com.renvaren.fetch.fetch2.FetchListener;
import com.renvaren.fetch.fetch2.NetworkType;
import com.renvaren.fetch.fetch2.Priority;
import com.renvaren.fetch.fetch2.Request;
import com.renvaren.fetch.fetch2core.DownloadBlock;

import java.io.File;
import java.util.List;

public class DownloadManager {


    String NameSpace;
    SharedPreferences preferences;
    Context context;
    private Fetch fetch;

    private final DownloadProgress progress;

    public enum DownloadState {
        queued,
        completed,
        downloading,
        paused,
        no_network,
        error,
        canceled,
        none
    }

    public DownloadManager(Context context, SharedPreferences preferences, String NameSpace, DownloadProgress progress)
    {
        this.context = context;
        this.preferences = preferences;
        this.NameSpace = NameSpace;
        this.progress = progress;
    }

    public Fetch getFetch()
    {
        // Rebuilt when missing or closed, so calls after ReleaseFetch get a fresh instance with
        // the same namespace and retry settings.
        if(fetch == null || fetch.isClosed()) {
            FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(context.getApplicationContext())
                    .setDownloadConcurrentLimit(3)
                    .setAutoRetryMaxAttempts(50)
                    .enableRetryOnNetworkGain(true)
                    .setNamespace(NameSpace)
                    .build();

            fetch = Fetch.Impl.getInstance(fetchConfiguration);
        }
        return fetch;
    }

    //Starts a download
    public void downloadRequest(String downloadUrl, String filePath, String downloadTag){

        // A failed delete is only logged and the download still goes ahead to the same path.
        File f= new File(filePath);
        //if the file exists, then deletes it.
        if(f.exists()) {
            if(!f.delete())
            {
                Log.v("DMD2","Failed to delete old file");
            }
        }

        //We will pass this id on later.
        final Request request = new Request(downloadUrl, filePath);

        // Attached before enqueue so that no event for this id is missed. The id is read from the
        // request before Fetch sees it.
        attachListener(request.getId(),downloadTag);

        request.setPriority(Priority.HIGH);
        request.setAutoRetryMaxAttempts(50);
        request.setNetworkType(NetworkType.ALL);
        request.setTag(downloadTag);

        getFetch().enqueue(request, updatedRequest -> {
            // The id and the queued state are persisted only once Fetch accepts the request. If
            // enqueueing fails, getDownloadID still returns the earlier id, or -1.
            saveDownloadID(downloadTag,request.getId());
            saveDownloadState(downloadTag,DownloadState.queued);
        }, error -> {
            //An error occurred enqueuing the request.
            progress.DownloadStatus(DownloadState.error);
            saveDownloadState(downloadTag,DownloadState.error);
        });
    }

    FetchListener fetchListener;

    //FetchListener is used to do things depending on the progress of the request.
    public void attachListener(int id, String downloadTag){

        // Each call replaces this field, so releaseListener can only remove the most recently
        // attached listener. Any earlier listener stays registered with Fetch until its download
        // completes, fails or is cancelled, or until close.
        fetchListener = new FetchListener() {

            @Override
            public void onQueued(Download download, boolean b) {
                //An item was queued.
            }

            @Override
            public void onWaitingNetwork(Download download) {

                //The network to this request was lost.
                if(id == download.getId()) {
                    saveDownloadState(downloadTag, DownloadState.no_network);
                    progress.DownloadStatus(DownloadState.no_network);
                }
            }

            @Override
            public void onCompleted(Download download) {
                //Request was completed
                if(id == download.getId()) {
                    saveDownloadState(downloadTag, DownloadState.completed);
                    getFetch().removeListener(this);
                    progress.DownloadStatus(DownloadState.completed);
                }
            }

            @Override
            public void onError(Download download, com.renvaren.fetch.fetch2.Error error, Throwable throwable) {
                //An error occurred on the request
                if(id == download.getId()) {
                    saveDownloadState(downloadTag, DownloadState.error);
                    progress.DownloadStatus(DownloadState.error);
                    getFetch().removeListener(this);
                }
            }

            @Override
            public void onProgress(Download download, long l, long l1) {

                //The download progress
                if(id == download.getId()) {
                    String downloadin = "( " + Conversions.bytes2String(download.getDownloaded()) + " / " + Conversions.bytes2String(download.getTotal()) + " - " + download.getProgress() + "% @ " + Conversions.bytes2String(download.getDownloadedBytesPerSecond()) + "/s )   ";
                    //Update download message
                    progress.DownloadMessage(downloadin);
                    //update download value
                    progress.DownloadProgressValue(download.getProgress());

                }
            }

            @Override
            public void onPaused(Download download) {
                //Request was paused
                if(id == download.getId()) {
                    saveDownloadState(downloadTag, DownloadState.paused);
                    progress.DownloadStatus(DownloadState.paused);
                }
            }

            @Override
            public void onResumed(Download download) {
                //Request was resumed
            }

            @Override
            public void onCancelled(Download download) {
                //Request was canceled
                if(id == download.getId()) {
                    saveDownloadState(downloadTag, DownloadState.canceled);
                    progress.DownloadStatus(DownloadState.canceled);

                    // Cancellation, completion and error each detach the listener.
                    getFetch().removeListener(this);
                }
            }
            @Override
            public void onRemoved(Download download) {
                //Request was removed
                if(id == download.getId()) {
                    // Removal is stored as an error but, unlike deletion, is not reported to
                    // progress.
                    saveDownloadState(downloadTag, DownloadState.error);
                }
            }

            @Override
            public void onDeleted(Download download) {
                //Request was deleted.
                if(id == download.getId()) {
                    saveDownloadState(downloadTag, DownloadState.error);
                    progress.DownloadStatus(DownloadState.error);

                }
            }

            @Override
            public void onAdded(Download download) {
                //Request was added, the listener is attached in downloadRequest instead.

            }

            @Override
            public void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int i) {

            }

            @Override
            public void onStarted(Download download, List<? extends DownloadBlock> list, int i) {
                //Request download has started
                if(id == download.getId()) {
                    // Total size is saved only when the download starts. Until then
                    // getDownloadSize returns -1.
                    saveDownloadSize(downloadTag,download.getTotal());
                }
            }
        };

        //Attached the listener
        getFetch().addListener(fetchListener);

    }

    /**
     * A listener from an earlier session may be gone, so one is attached for this id before
     * resuming.
     */
    public void resumeDownload(int id, String downloadTag)
    {
        attachListener(id,downloadTag);
        getFetch().resume(id);
    }

    //Cancels the download request
    public void cancelDownload(int id)
    {
        getFetch().cancel(id);
    }

    //Release the fetch lib
    public void ReleaseFetch()
    {
        try {
            // If Fetch is already closed, getFetch builds a new instance only to close it. Close
            // errors are only logged.
            getFetch().close();
        }catch (Exception e)
        {
            Log.v("DMD2",e.toString());
        }
    }

    //Removes the listener
    public void releaseListener()
    {
        if(fetchListener!=null)
        {
            try {
                getFetch().removeListener(fetchListener);
            }catch (Exception e)
            {
                Log.v("DMD2",e.toString());
            }
        }
    }

    //Save download id, to be able to pass if it is paused for resume or cancelation of the request.
    public void saveDownloadID(String downloadType, int value)
    {
        // Keys are the tag plus a suffix, e.g. "gpxImport_download_id". apply() writes in the
        // background.
        preferences.edit().putInt(downloadType+"_download_id",value).apply();
    }
    public int getDownloadID(String downloadType)
    {
        return preferences.getInt(downloadType+"_download_id",-1);
    }

    //Save download size
    public void saveDownloadSize(String downloadType, long value)
    {
        preferences.edit().putLong(downloadType+"_download_size",value).apply();
    }
    public long getDownloadSize(String downloadType)
    {
        return preferences.getLong(downloadType+"_download_size",-1);
    }

    //Save download state
    public void saveDownloadState(String downloadType, DownloadState downloadState)
    {
        preferences.edit().putString(downloadType+"_download_state",downloadState.name()).apply();
    }

    public DownloadState getDownloadState(String downloadType)
    {
        // Defaults to none. valueOf throws if the stored string is not a DownloadState name.
        return DownloadState.valueOf(preferences.getString(downloadType + "_download_state",DownloadState.none.name()));
    }

    //Save path to the downloaded file
    public void saveDownloadPath(String downloadType, String value)
    {
        preferences.edit().putString(downloadType+"_download_path",value).apply();
    }
    public String getDownloadPath(String downloadType)
    {
        return preferences.getString(downloadType+"_download_path","none");
    }

    //Gets the status of the saved download id from fetch, without needing an attached FetchListener.
    public void getDownloadStateByID(DownloadIdCheck downloaded, String downloadType) {

        // Without a saved id this queries -1. The callback receives Fetch's own status name, not a
        // DownloadState, or "NULL" when Fetch knows no such download.
        getFetch().getDownload(getDownloadID(downloadType), download -> {
            if (download != null) {
                downloaded.DownloadStatus(download.getStatus().name());
            }else
            {
                downloaded.DownloadStatus("NULL");
            }
        });
    }

}
