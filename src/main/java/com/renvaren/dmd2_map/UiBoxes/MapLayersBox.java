/*
 * Switches the map layers UI between a root box and a map downloader, recording which one is
 * current in currentBoxType. toggle opens or closes the root box, but acts only in the root state.
 * goToMapDownload closes the root, switches to the downloader state and builds the downloader
 * once, starting at its continents list.
 */
package com.renvaren.dmd2_map.UiBoxes;

import android.view.ViewGroup;

import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.UiBoxes.MapLayers.MapDownloader.MapDownloader;
import com.renvaren.dmd2_map.UiBoxes.MapLayers.MapLayersInterface;
import com.renvaren.dmd2_map.UiBoxes.MapLayers.MapLayersRoot;

public class MapLayersBox implements MapLayersInterface {

    private final MapInstance mapInstance;
    private final ViewGroup toAttachBoxes;

    private MapLayersRoot mapLayersRoot;
    private layerBoxesTypes currentBoxType = layerBoxesTypes.root;
    private MapDownloader mapDownloader;


    public MapLayersBox(MapInstance mapInstance, ViewGroup toAttachBoxes) {

        this.mapInstance = mapInstance;
        this.toAttachBoxes = toAttachBoxes;
    }

    /**
     * When the downloader is open, closing drops it, returns to the root state and calls toggle,
     * which finds no root box and opens a new one.
     */
    @Override
    public void closeBox() {
        if (mapLayersRoot != null) {
            mapLayersRoot=null;
        }
        if (mapDownloader != null) {
            mapDownloader=null;
            currentBoxType=layerBoxesTypes.root;
            toggle();
        }
    }

    public void goToMapDownload() {

        if (mapLayersRoot != null) {
            mapLayersRoot.close();
            mapLayersRoot=null;
        }

        currentBoxType = layerBoxesTypes.downloader;

        if (mapDownloader == null) {
            mapDownloader = new MapDownloader(mapInstance,toAttachBoxes, this);
            mapDownloader.showContinents();
        }

    }

    public MapLayersRoot getMapLayersRoot() {
        return mapLayersRoot;
    }

    /**
     * Forwards the refresh only while the downloader exists; otherwise it does nothing.
     */
    public void notifyListUpdate() {
        if (mapDownloader!=null){
            mapDownloader.refreshList();
        }
    }


    public void toggle() {
        if (currentBoxType == layerBoxesTypes.root) {
            if (mapLayersRoot == null) {
                mapLayersRoot = new MapLayersRoot(this.mapInstance,this.toAttachBoxes, this);
                mapLayersRoot.show();
            }else{
                mapLayersRoot.close();
                mapLayersRoot=null;
            }
        }

    }


    private enum layerBoxesTypes{
        root,
        downloader
    }
}
