package com.renvaren.dmd2_map;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2_map.DataTypes.Poi;
import com.renvaren.dmd2_map.utils.GpxUtils;
import com.renvaren.dmd2_map.utils.PoiUtils;
import com.renvaren.dmd2_utils.Screen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Keeps the current POI collection and shows it as one marker layer, created lazily, with an icon
 * for each POI's main category. setPoiCollection replaces every marker. moveLayerToTop and
 * setPoiState act only once the layer exists.
 */
public class PoiLoader {
    private final MapInstance mapInstance;
    private ItemizedLayer poiItemizedMarkers;

    private Collection<Poi> poiCollection;

    public PoiLoader(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
    }


    public ItemizedLayer getPoiItemizedMarkers() {
        // Created on first use and added to the map hidden, so setPoiState(true) is needed to show
        // it.
        if(poiItemizedMarkers ==null){
            Bitmap bitmap= new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getActivity(), com.renvaren.gpxparser.R.drawable.gpx_pin_other)));
            MarkerSymbol symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            poiItemizedMarkers = new ItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), symbol, mapInstance);
            mapInstance.getMapView().map().layers().add(poiItemizedMarkers);
            poiItemizedMarkers.setEnabled(false);
        }
        return poiItemizedMarkers;
    }

    public Collection<Poi> getPoiCollection() {
        return poiCollection;
    }

    public void setPoiCollection(Collection<Poi> poiCollection) {
        // Clearing first keeps repeated calls from stacking duplicate markers.
        getPoiItemizedMarkers().removeAllItems();
        // generateMapPoi adds a marker as a side effect and returns the POI unchanged. Markers are
        // added one at a time in input order, and the stored list keeps the input order.
        this.poiCollection = poiCollection.stream().map(this::generateMapPoi).collect(Collectors.toList());
        mapInstance.getMapView().map().updateMap();
        // Lifts the location marker above the newly filled POI layer.
        mapInstance.getMapLoader().putMyLocationOnTop();
    }

    private Poi generateMapPoi(Poi p){
        MarkerItem markerItem = new MarkerItem(p.getTitle(), p.getDescription(), p.getLocation());
        Bitmap bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getActivity(), PoiUtils.ReturnDrawablePOI(p.getMainCategory()))));

        // Sponsored POIs divide the screen scale factor by 4 instead of 5, so their markers are
        // drawn larger than regular ones.
        if(p.getSponsor()){
            bitmap.scaleTo(Screen.getScreenScaleFactor(mapInstance.getActivity())/4,Screen.getScreenScaleFactor(mapInstance.getActivity())/4);
        }else{
            bitmap.scaleTo(Screen.getScreenScaleFactor(mapInstance.getActivity())/5,Screen.getScreenScaleFactor(mapInstance.getActivity())/5);
        }
        markerItem.setMarker(new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true));
        getPoiItemizedMarkers().addItem(markerItem);
        return p;
    }

    public void moveLayerToTop(){
        if(mapInstance != null) {
            if (poiItemizedMarkers != null) {
                // Removing and re-adding the layer moves it to the end of the layer list, which is
                // drawn last and so appears on top.
                mapInstance.getMapView().map().layers().remove(poiItemizedMarkers);
                mapInstance.getMapView().map().layers().add(poiItemizedMarkers);
            }
        }
    }
    /**
     * Has no effect before the layer exists. No map update is requested here, so the change shows
     * on the next redraw.
     */
    public void setPoiState(boolean state) {
        if(poiItemizedMarkers != null){
            poiItemizedMarkers.setEnabled(state);
        }
    }
}
