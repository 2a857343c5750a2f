/*
 * Holds one entry of the map layers menu: its name, description, icon and a layer type that
 * selects which settings panel it opens. getView creates the matching LayerView on first use,
 * caches it and returns that panel's view; later calls reuse the cached LayerView. removeLayer
 * detaches the panel and drops it, while clear drops it without detaching. In both cases the next
 * getView builds a new panel.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.UiBoxes.LayoutInvisibleInterface;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews.AutoZoom;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews.BaseMapLayerView;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews.BuildingsLayerView;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews.FireAlerts;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews.HillShadingLayer;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews.LabelsLayerView;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews.LayerView;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews.MapUpdates;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews.MyLocationIconLayerView;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews.OnlineLayerToggle;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews.POIsPriorityView;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews.SpeedCameras;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews.ThemeSelectLayer;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews.TopoAdvancedOptions;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews.UserInterface;

public class MapLayersRootData {
    public String getLayerName() {
        return layerName;
    }

    public String getLayerDescription() {
        return layerDescription;
    }

    public Drawable getLayerIcon() {
        return layerIcon;
    }

    private final String layerName;
    private final String layerDescription;
    private final Drawable layerIcon;


    /**
     * Fixed at construction; it picks the LayerView class built in getView.
     */
    private final MapLayerTypes mapLayerType;

    /**
     * The strings and icon are stored as given; no panel is built until getView.
     */
    public MapLayersRootData(String layerName, String layerDescription, Drawable layerIcon, MapLayerTypes mapLayerType) {
        this.layerName = layerName;
        this.layerDescription = layerDescription;
        this.layerIcon = layerIcon;
        this.mapLayerType = mapLayerType;
    }

    /**
     * Each constant has its own case in getView; a new constant needs a case there, or getView
     * leaves layerView null and the return line throws NullPointerException.
     */
    public enum MapLayerTypes{
        base_map,
        buildings,
        labels,
        poi_highlight,
        theme,
        topo_options,
        hillshading,
        mylocationicon,
        online_layers,
        speed_camera,
        ui,
        auto_zoom,
        map_updates,
        firealerts
    }

    /**
     * Cached panel for this entry; null until the first getView and again after removeLayer or
     * clear.
     */
    private LayerView layerView;

    /**
     * visibilityInterface is passed on only to the labels, hill shading and location icon panels;
     * the others take just the map instance and the container. A null mapLayerType makes the
     * switch throw NullPointerException.
     */
    public View getView(MapInstance mapInstance, ViewGroup toAttachLayer, LayoutInvisibleInterface visibilityInterface)
    {
        if (layerView ==null)
        {
            switch (mapLayerType)
            {
                case base_map:
                {
                    layerView = new BaseMapLayerView(mapInstance,toAttachLayer);
                    break;
                }
                case buildings:
                {
                    layerView = new BuildingsLayerView(mapInstance,toAttachLayer);
                    break;
                }
                case firealerts:
                {
                    layerView = new FireAlerts(mapInstance,toAttachLayer);
                    break;
                }
                case ui:
                {
                    layerView = new UserInterface(mapInstance,toAttachLayer);
                    break;
                }
                case theme:
                {
                    layerView = new ThemeSelectLayer(mapInstance,toAttachLayer);
                    break;
                }
                case labels:
                {
                    layerView = new LabelsLayerView(mapInstance,toAttachLayer,visibilityInterface);
                    break;
                }
                case map_updates:
                {
                    layerView = new MapUpdates(mapInstance,toAttachLayer);
                    break;
                }
                case auto_zoom:
                {
                    layerView = new AutoZoom(mapInstance,toAttachLayer);
                    break;
                }
                case hillshading:
                {
                    layerView = new HillShadingLayer(mapInstance,toAttachLayer, visibilityInterface);
                    break;
                }
                case mylocationicon:
                {
                    layerView = new MyLocationIconLayerView(mapInstance,toAttachLayer, visibilityInterface);
                    break;
                }
                case online_layers:
                {
                    layerView = new OnlineLayerToggle(mapInstance,toAttachLayer);
                    break;
                }
                case poi_highlight:
                {
                    layerView = new POIsPriorityView(mapInstance,toAttachLayer);
                    break;
                }
                case speed_camera:
                {
                    layerView = new SpeedCameras(mapInstance,toAttachLayer);
                    break;
                }
                case topo_options:
                {
                    layerView = new TopoAdvancedOptions(mapInstance,toAttachLayer);
                    break;
                }
            }
        }
        // May return null: BaseMapLayerView returns null when no layout inflater is available, and
        // the LayerView stays cached, so a later call retries its inflation.
        return layerView.getView();
    }
    public void removeLayer()
    {
        if (layerView!=null)
        {
            // Lets the panel detach its own view from the container before the reference is
            // dropped.
            layerView.removeView();
        }
        layerView = null;

    }
    public void clear()
    {
        // Drops the panel without detaching it, leaving any view it added still in the container;
        // removeLayer is the call that also removes the view.
        layerView = null;
    }

}
