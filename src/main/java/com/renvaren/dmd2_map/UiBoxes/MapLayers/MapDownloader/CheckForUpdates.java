/*
 * Counts maps stored on disk that the server offers with a different date, and collects the
 * routing .rd5 files those maps need but lack. It then reports both to a listener on the main
 * thread. The constructor starts the server fetch at once and passes itself as the callback, so a
 * caller only constructs the object and waits. ListReady scans the list on a new background
 * thread, flags each matching local record in memory and in the database, and posts the count
 * after 250 ms. When the missing-file list is nonempty, it posts that list after 500 ms.
 */
package com.renvaren.dmd2_map.UiBoxes.MapLayers.MapDownloader;

import android.os.Handler;
import android.os.Looper;

import com.renvaren.dmd2_map.MapInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CheckForUpdates implements MapListServerInterface {
    final MapUpdatesInterface listener;
    final MapInstance mapInstance;
    /**
     * Null until the scan finds a missing routing file or the getter runs first.
     */
    private List<String> missingCalcFiles;
    public interface MapUpdatesInterface {
        void availableMapUpdates(int updates);
        void missingCalcFiles(List<String> files);
    }

    /**
     * Never returns null. It creates and keeps an empty list when none exists, and the scan then
     * adds to that same instance.
     */
    public List<String> getMissingCalcFiles() {
        if (missingCalcFiles == null) {
            missingCalcFiles = new ArrayList<>();
        }
        return missingCalcFiles;
    }

    public CheckForUpdates(MapInstance mapInstance, MapUpdatesInterface listener){
        this.listener = listener;
        this.mapInstance = mapInstance;
        MapListServer mapListServer = new MapListServer();
        mapListServer.getServerList(mapInstance,this);
    }

    @Override
    public void ListReady(final List<MapDownloaderData> serverMapList) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int updates = 0;
            for (MapDownloaderData server: serverMapList) {
                // Maps without a file in the map folder are skipped, so they add neither updates
                // nor routing files.
                File mapFile = new File(mapInstance.getSourceManager().getMapPath()+server.getFileName());
                if(mapFile.exists()) {
                    if (server.updateAvailable()){
                        updates++;
                        if(server.getLocalEntity()!=null) {
                            server.getLocalEntity().setUpdateAvailable(true);
                            // The in-memory flag is set immediately, but the database write is
                            // only queued and may finish after the count is posted.
                            mapInstance.getDatabase().databaseWriteExecutor.execute(() -> mapInstance.getDatabase().daoDownloadedMaps().updateUpdate(server.getServerId(), true));
                        }
                    }

                    List<String> needed_cals = server.getCalcFiles();
                    if (!needed_cals.isEmpty()) {
                        for (String calc_file: needed_cals) {
                            // Grid names come without extension, e.g. E5_N45 is checked as
                            // E5_N45.rd5 and stored once, even when several maps need it.
                            File calcFile = new File(mapInstance.getSourceManager().getMapRoutingPath()+ calc_file+".rd5");
                            if (!calcFile.exists()) {
                                if (missingCalcFiles == null) missingCalcFiles = new ArrayList<>();
                                if (!missingCalcFiles.contains(calc_file+".rd5")) {
                                    missingCalcFiles.add(calc_file+".rd5");
                                }
                            }
                        }
                    }
                }
            }

            int finalUpdates = updates;
            // The count is posted even when it is zero, and it always comes 250 ms before the
            // missing-file list.
            handler.postDelayed(() -> listener.availableMapUpdates(finalUpdates), 250);
            if (missingCalcFiles != null && !missingCalcFiles.isEmpty()) {
                handler.postDelayed(() -> listener.missingCalcFiles(missingCalcFiles), 500);
            }
        }).start();


    }
    @Override
    public void error() {

    }
}
