/*
 * Describes one settings entry with its name, description, icon and type, and owns the settings
 * view for that type. getView builds the view on its first call, picking the SettingsView subclass
 * from the type, and returns that same instance on later calls. removeLayer detaches the view, and
 * clear drops it so the next getView builds a new one.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager.Settings;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews.SettingsView;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.UiBoxes.LayoutInvisibleInterface;

public class LocationSettingsData {


    public String getLayerName(){
        return layerName;
    }

    public String getLayerDescription(){
        return layerDescription;
    }

    public Drawable getLayerIcon(){
        return layerIcon;
    }

    private final String layerName;
    private final String layerDescription;
    private final Drawable layerIcon;
    private final SettingsTypes mapLayerType;
    private SettingsView layerView;

    public LocationSettingsData(String layerName, String layerDescription, Drawable layerIcon, SettingsTypes mapLayerType) {
        this.layerName = layerName;
        this.layerDescription = layerDescription;
        this.layerIcon = layerIcon;
        this.mapLayerType = mapLayerType;
    }

    public View getView(MapInstance mapInstance, ViewGroup toAttachView, LayoutInvisibleInterface visibilityInterface){
        // Built once per entry: the toAttachView and visibilityInterface given on later calls are
        // ignored, because the cached view keeps the ones it was created with.
        if (layerView==null){
            switch (mapLayerType){

                case my_locations_visibility:
                    layerView=new SettingsMyLocationVisibility(mapInstance,toAttachView,visibilityInterface);
                    break;

                case hub_sync:
                    layerView=new SettingsHUBSync(mapInstance,toAttachView,visibilityInterface);
                    break;

            }
        }
        return layerView.getView();
    }

    public void removeLayer() {
        // Does nothing if the view was never built.
        if (layerView!=null) layerView.removeView();
    }

    public void clear() {
        layerView =null;
    }

    public enum SettingsTypes {
        my_locations_visibility,
        hub_sync
    }
}
