/*
 * Wraps one process-wide Fetch download engine in a lazily created singleton and turns finished
 * downloads into file-open callbacks. StartDownloadInstance or AddFetchListener must run before
 * DownloadURL or GenerateRequest can queue anything, because they build the engine and register an
 * internal listener. When a download completes, its tag (pdf, gpx or png) and the saved file path
 * go to the DownloadManagerInterface set through setListener. DestroyDownloadManager closes the
 * engine and clears the shared fields, so a later start builds a new one.
 */
package com.renvaren.dmd2launcher.Global.Classes;

import android.content.Context;
import android.util.Log;

import com.renvaren.fetch.fetch2.Download;
import com.renvaren.fetch.fetch2.Fetch;
import com.renvaren.fetch.fetch2.FetchConfiguration;
import com.renvaren.fetch.fetch2.FetchListener;
import com.renvaren.fetch.fetch2.NetworkType;
import com.renvaren.fetch.fetch2.Priority;
import com.renvaren.fetch.fetch2.Request;
import com.renvaren.fetch.fetch2core.DownloadBlock;

import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.Objects;

import okhttp3.OkHttpClient;

public class DownloadsInstance  {

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile  DownloadsInstance sSoleInstance;

    OkHttpClient okHttpClient = null;
    Fetch fetch = null;
    FetchListener fetchListener = null;
    /**
     * Receives completed pdf, gpx and png downloads. It must be set before such a download
     * completes, because onCompleted calls it without a null check.
     */
    private DownloadManagerInterface DownloadInterface;
    public void setListener(DownloadManagerInterface _listener){
        DownloadInterface= _listener;
    }
    private DownloadsInstance(){
        // Rejects a second construction, such as one made by reflection, once the singleton
        // exists.
        if (sSoleInstance != null){
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }
    public static DownloadsInstance getInstance() {
        if (sSoleInstance == null){ //if there is no instance available... create new one
            synchronized (DownloadsInstance.class) {
                // Checked again under the class lock so that two threads that both saw null create
                // only one instance.
                if (sSoleInstance == null) sSoleInstance = new DownloadsInstance();
            }
        }
        return sSoleInstance;
    }


    public void StartDownloadInstance(Context context){
        // Runs only while no engine exists, so repeated calls keep the first configuration and
        // never register the internal listener twice. The engine allows 2 downloads at once,
        // retries up to 50 times and retries when the network returns.
        if (fetch==null) {
            FetchConfiguration fetch2Configuration = new FetchConfiguration.Builder(context)
                    .setDownloadConcurrentLimit(2)
                    .enableRetryOnNetworkGain(true)
                    .setAutoRetryMaxAttempts(50)
                    .build();
            fetch = Fetch.Impl.getInstance(fetch2Configuration);
            fetchListener = new FetchListener() {
                @Override
                public void onWaitingNetwork(@NotNull Download download) {

                }

                @Override
                public void onQueued(@NotNull Download download, boolean b) {

                }

                @Override
                public void onCompleted(@NotNull Download download) {
                    // Objects.equals tolerates a null tag. Tags other than these three produce no
                    // callback.
                    if (Objects.equals(download.getTag(), "pdf")){
                        DownloadInterface.OpenFile("pdf", download.getFile());
                    }else if (Objects.equals(download.getTag(), "gpx")){
                        DownloadInterface.OpenFile("gpx", download.getFile());
                    }else if (Objects.equals(download.getTag(), "png")){
                        DownloadInterface.OpenFile("png", download.getFile());
                    }
                }

                @Override
                public void onError(@NotNull Download download, @NotNull com.renvaren.fetch.fetch2.Error error, @org.jetbrains.annotations.Nullable Throwable throwable) {

                }

                @Override
                public void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int i) {

                }

                @Override
                public void onStarted(@NotNull Download download, @NotNull List<? extends DownloadBlock> list, int i) {

                }

                @Override
                public void onProgress(@NotNull Download download, long l, long l1) {


                }

                @Override
                public void onPaused(@NotNull Download download) {

                }

                @Override
                public void onResumed(@NotNull Download download) {

                }

                @Override
                public void onCancelled(@NotNull Download download) {
                    // A cancelled download is deleted by its id straight away, so both
                    // CancelDownloadById and CancelDownloadByRequest end in deletion.
                    fetch.delete(download.getId());
                }

                @Override
                public void onRemoved(@NotNull Download download) {

                }

                @Override
                public void onDeleted(@NotNull Download download) {

                }

                @Override
                public void onAdded(@NotNull Download download) {

                }
            };
            fetch.addListener(fetchListener);
        }
    }

    public void AddFetchListener(Context context, FetchListener Listener){
        // Starts the engine lazily, so a listener can be added before anything else has used the
        // downloader.
        if (sSoleInstance == null || fetch == null) {
            StartDownloadInstance(context);
        }
        fetch.addListener(Listener);
    }

    public void RemoveFetchListener(FetchListener Listener){
        if (sSoleInstance != null) {
            if (fetch != null) {
                fetch.removeListener(Listener);
            }
        }
    }
    public void DestroyDownloadManager(){
        if (sSoleInstance!=null){
            if (fetch!=null){
                // Removes only the internal listener; listeners added through AddFetchListener are
                // not removed here. The fields are cleared only after close returns, so if close
                // throws they keep their values and the error is only logged.
                try {
                    fetch.removeListener(fetchListener);
                    fetch.close();
                    fetch = null;
                    okHttpClient = null;
                    fetchListener = null;
                } catch (Exception e) {
                    Log.v("DMD2", e.toString());
                }
            }
        }
    }



    /**
     * Queues the same high-priority, any-network request as DownloadURL but returns it, so the
     * caller can later pass it to CancelDownloadByRequest. Unlike DownloadURL, it does not check
     * that the engine was started.
     */
    public Request GenerateRequest(String url , String filepath, String tag){
        final Request request = new Request(url, filepath);
        request.setPriority(Priority.HIGH);
        request.setAutoRetryMaxAttempts(50);
        request.setNetworkType(NetworkType.ALL);
        request.setTag(tag);
        fetch.enqueue(request, this::onAddedRequest, this::onRequestError);
        return request;
    }
    public void DownloadURL(String url , String filepath, String tag){
        // Without a started engine the call returns silently and nothing is queued.
        if (sSoleInstance == null || fetch == null) {
            return;
        }
        final Request request = new Request(url, filepath);
        request.setPriority(Priority.HIGH);
        request.setAutoRetryMaxAttempts(50);
        request.setNetworkType(NetworkType.ALL);
        request.setTag(tag);
        fetch.enqueue(request, this::onAddedRequest, this::onRequestError);
    }
    public void CancelDownloadByRequest(Request request){
        if (fetch != null) {
            fetch.cancel(request.getId());
        }
    }
    public void CancelDownloadById(int ID){
        if (fetch != null) {
            fetch.cancel(ID);
        }
    }

    /**
     * Success and failure callbacks passed to enqueue. They take no action, so outcomes are seen
     * only through the registered FetchListener instances.
     */
    private void onAddedRequest(Request request) {

    }
    private void onRequestError(com.renvaren.fetch.fetch2.Error error) {

    }

    /**
     * Callback for completed tagged downloads: type is the tag and filepath is the downloaded
     * file.
     */
    public interface DownloadManagerInterface{
        void OpenFile(String type, String filepath);
    }
}
