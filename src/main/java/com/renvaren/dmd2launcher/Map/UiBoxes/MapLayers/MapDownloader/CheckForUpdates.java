/*
 * Checks the server map list against maps already on the device, then reports how many need
 * updating and whether any downloads were left unfinished. Construction starts the fetch at once
 * when the device is online, passing itself to MapListServer as the MapListServerInterface
 * callback. ListReady scans the list on a new thread and flags outdated local entries both in
 * memory and in the database. It then posts its results to the main looper: pending resumes after
 * 250 ms and the update count after 500 ms, so the resume callback is scheduled to run first.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.MapDownloader;

import android.os.Handler;
import android.os.Looper;

import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Utils.CheckInternetStatus;

import java.io.File;
import java.util.List;

public class CheckForUpdates implements MapListServerInterface {
    final MapUpdatesInterface listener;
    final MapInstance mapInstance;

    public interface MapUpdatesInterface{
        void availableMapUpdates(final List<MapDownloaderData> serverMapList, int updateCount);
        void pendingDownloadsToResume(final List<MapDownloaderData> serverMapList);

    }

    public CheckForUpdates(MapInstance mapInstance, final MapUpdatesInterface listener){
        this.listener = listener;
        this.mapInstance = mapInstance;
        // When offline nothing is fetched, and this class never calls the listener.
        if (CheckInternetStatus. isConnected(mapInstance.getContext())){
            MapListServer serverList = new MapListServer();
            serverList.getServerList(mapInstance,CheckForUpdates.this);
        }
    }

    @Override
    public void ListReady(final List<MapDownloaderData> serverMapList) {
        Handler handler_ui = new Handler(Looper.getMainLooper());
        Thread mythread = new Thread (()-> {
            // The whole scan is skipped while the map screen isn't resumed, so neither listener
            // callback fires.
            if(mapInstance!=null && mapInstance.isResumed) {
                Thread.currentThread().setName("ListReady");
                int updateAvailable = 0;
                boolean requiresResume=false;

                for (MapDownloaderData data : serverMapList) {
                    File fileToDownload = new File(mapInstance.getSourceManager().getMapPath() + data.getFileName());
                    // Only entries whose file already exists in the map folder count as updates.
                    if (fileToDownload.exists()) {
                        if(data.updateAvailable()) {
                            updateAvailable++;
                            if(data.getLocalEntity()!=null) {
                                data.getLocalEntity().setUpdateAvailable(true);
                                // The flag is set on the in-memory entity at once, but the
                                // database row is written later by the database write executor on
                                // another thread.
                                mapInstance.getDatabase().databaseWriteExecutor.execute( ()->mapInstance.getDatabase().daoDownloadedMaps().updateUpdate(data.getServerId(), true));
                            }
                        }
                    }
                    // Resume detection doesn't depend on the file check: any entry whose local
                    // entity is still marked as downloading triggers it.
                    if (data.getLocalEntity()!=null && data.getLocalEntity().getDownloading()){
                        requiresResume = true;
                    }
                }
                int finalUpdateAvailable = updateAvailable;
                handler_ui.postDelayed(() -> {
                    listener.availableMapUpdates(serverMapList, finalUpdateAvailable);
                },500);
                if (requiresResume) {
                    handler_ui.postDelayed(() -> listener.pendingDownloadsToResume(serverMapList), 250);
                }

            }
        });
        mythread.start();

    }

    @Override
    public void error() {

    }

}
