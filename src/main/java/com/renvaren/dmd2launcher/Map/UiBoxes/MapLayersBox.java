/*
 * Opens and closes two dialogs in the instance's dialogs container: a layers root panel and a map
 * downloader. toggle opens the root panel or closes whatever is open. goToMapDownload replaces the
 * root panel with the downloader, which calls back through MapLayersInterface to step back or
 * close. Once destroyed, no new dialogs open.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes;

import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.MapDownloader.MapDownloader;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.MapLayersInterface;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.MapLayersRoot;

public class MapLayersBox implements MapLayersInterface {

    private MapDownloader mapDownloader;
    private MapLayersRoot mapLayersRoot;
    /**
     * Set only by destroy; it makes goToMapDownload, toggle and repeated destroy calls do nothing.
     */
    private boolean destroyed = false;
    private final MapInstance mapInstance;

    public MapLayersBox(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
    }

    public MapDownloader getMapDownloader() {
        return mapDownloader;
    }

    public boolean isMapDownloaderVisible() {
        return mapDownloader != null && mapDownloader.getCountryList() != null;
    }

    public void goToMapDownload() {
        if (destroyed) {
            return;
        }
        if (mapLayersRoot != null) {
            mapLayersRoot.close();
            mapLayersRoot = null;
        }
        // An already open downloader is kept, so calling this again does not reset it to the
        // continent list.
        if (mapDownloader == null) {
            mapDownloader = new MapDownloader(mapInstance, mapInstance.getDialogsContainer(), this);
            mapDownloader.showContinents();
        }
    }

    @Override
    public void closeRootBox() {
        if (mapDownloader != null) {
            mapDownloader.close();
            mapDownloader = null;
        }
        if (mapLayersRoot != null) {
            mapLayersRoot.close();
            mapLayersRoot = null;
        }
    }

    @Override
    public void returnToRootBox() {
        if (mapDownloader != null) {
            mapDownloader.close();
            mapDownloader = null;
            // Reopens the root panel only if a downloader was actually open.
            toggle();
        }
    }

    @Override
    public void returnToContinent() {
        // An open downloader steps back from a country to continents; with none open, a new one
        // starts at continents.
        if (mapDownloader != null) {
            mapDownloader.closeCountry();
        } else {
            goToMapDownload();
        }
    }

    public MapLayersRoot getMapLayersRoot() {
        return mapLayersRoot;
    }

    public void toggle() {
        if (destroyed || !mapInstance.isResumed) {
            return;
        }

        // Without a dialogs container nothing can be shown, so the else branch closes any open
        // dialogs instead.
        if (mapLayersRoot == null && mapInstance.getDialogsContainer() != null) {
            mapLayersRoot = new MapLayersRoot(mapInstance, mapInstance.getDialogsContainer(), this);
            mapLayersRoot.show();

        } else {
            closeRootBox();
        }
    }

    public void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        // Each close is caught separately, so one failing still lets the other run and both
        // references get cleared.
        try {
            if (mapDownloader != null) {
                mapDownloader.close();
            }
        } catch (Exception ignored) {
        }
        mapDownloader = null;

        try {
            if (mapLayersRoot != null) {
                mapLayersRoot.close();
            }
        } catch (Exception ignored) {
        }
        mapLayersRoot = null;
    }

    public boolean isMapLayersVisible() {
        return mapLayersRoot != null;
    }
}
