/*
 * Describes one entry of the layers menu (name, description, icon and type) and creates the
 * matching panel the first time one is asked for. getView chooses a LayerView subclass from the
 * enum, caches it, and delegates to its getView. removeLayer detaches the cached panel but keeps
 * it. clear drops the cached panel so that the next getView builds a new one.
 */
package com.renvaren.dmd2_map.UiBoxes.MapLayers;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.UiBoxes.LayoutInvisibleInterface;
import com.renvaren.dmd2_map.UiBoxes.MapLayers.LayersViews.BaseMapLayerView;
import com.renvaren.dmd2_map.UiBoxes.MapLayers.LayersViews.BuildingsLayerView;
import com.renvaren.dmd2_map.UiBoxes.MapLayers.LayersViews.HillShadingLayer;
import com.renvaren.dmd2_map.UiBoxes.MapLayers.LayersViews.LabelsLayerView;
import com.renvaren.dmd2_map.UiBoxes.MapLayers.LayersViews.LayerView;
import com.renvaren.dmd2_map.UiBoxes.MapLayers.LayersViews.MyLocationIconLayerView;
import com.renvaren.dmd2_map.UiBoxes.MapLayers.LayersViews.POIsPriorityView;
import com.renvaren.dmd2_map.UiBoxes.MapLayers.LayersViews.RoutingView;
import com.renvaren.dmd2_map.UiBoxes.MapLayers.LayersViews.ThemeSelectLayer;
import com.renvaren.dmd2_map.UiBoxes.MapLayers.LayersViews.TopoAdvancedOptions;

public class MapLayersRootData {

    /**
     * Each constant has its own case in getView; a new constant needs a case there too, or
     * layerView stays null and getView fails.
     */
    public enum MapLayerTypes {base_map,buildings,labels,poi_highlight,theme,topo_options,hillshading, mylocationicon,routing_options}

    private final String layerName;
    private final String layerDescription;
    private final Drawable layerIcon;


    private final MapLayerTypes mapLayerType;

    /**
     * Created on the first getView call and reused until clear() is called.
     */
    private LayerView layerView;



    public String getLayerName(){
        return layerName;
    }
    public String getLayerDescription(){
        return layerDescription;
    }
    public Drawable getLayerIcon(){
        return layerIcon;
    }

    public MapLayersRootData(String layerName, String layerDescription, Drawable layerIcon,MapLayerTypes mapLayerType) {
        this.layerName = layerName;
        this.layerDescription = layerDescription;
        this.layerIcon = layerIcon;
        this.mapLayerType = mapLayerType;
    }


    /**
     * The MapInstance, container and visibility interface are used only when the panel is created;
     * on later calls they are ignored until clear() has run. The buildings, base-map,
     * points-of-interest, theme and topographic panels are not given the visibility interface.
     */
    public View getView(MapInstance mapInstance, ViewGroup toAttachView, LayoutInvisibleInterface visibilityInterface){
        if (layerView==null) {
            switch (mapLayerType) {
                case base_map:
                    layerView = new BaseMapLayerView(mapInstance, toAttachView);
                    break;
                case buildings:
                    layerView = new BuildingsLayerView(mapInstance, toAttachView);
                    break;
                case labels:
                    layerView = new LabelsLayerView(mapInstance, toAttachView, visibilityInterface);
                    break;
                case poi_highlight:
                    layerView = new POIsPriorityView(mapInstance, toAttachView);
                    break;
                case routing_options:
                    layerView = new RoutingView(mapInstance, toAttachView, visibilityInterface);
                    break;
                case theme:
                    layerView = new ThemeSelectLayer(mapInstance, toAttachView);
                    break;
                case topo_options:
                    layerView = new TopoAdvancedOptions(mapInstance,toAttachView);
                    break;
                case hillshading:
                    layerView = new HillShadingLayer(mapInstance,toAttachView, visibilityInterface);
                    break;
                case mylocationicon:
                    layerView = new MyLocationIconLayerView(mapInstance,toAttachView, visibilityInterface);
                    break;
            }
        }
        // Each call delegates to the cached panel's getView, which for the base map also resets
        // its spinner and reloads its list.
        return layerView.getView();

    }

    /**
     * Does nothing if no panel has been created yet.
     */
    public void removeLayer(){
        if (layerView!=null){
            layerView.removeView();
        }
    }

    public void clear(){
        // Drops the reference without detaching the view, so removeLayer should run first if the
        // panel is still shown.
        layerView=null;
    }
}
