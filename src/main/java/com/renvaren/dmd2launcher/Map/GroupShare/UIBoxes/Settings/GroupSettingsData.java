/*
 * Describes one entry of the group settings menu (name, description, icon and type) and lazily
 * builds the settings panel for that type. getView creates the matching LayerView once and keeps
 * it. removeLayer detaches that panel's view from its container but keeps the panel cached, and
 * clear drops it so the next getView builds a new panel.
 */
package com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes.Settings;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews.LayerView;

public class GroupSettingsData {

    private final String layerName;
    private final String layerDescription;
    private final Drawable layerIcon;
    private final GroupSettingsTypes mapLayerType;
    /**
     * Created on the first getView call and reused until clear() sets it back to null.
     */
    private LayerView view;

    public String getLayerName() {
        return layerName;
    }

    public String getLayerDescription() {
        return layerDescription;
    }

    public Drawable getLayerIcon() {
        return layerIcon;
    }

    public GroupSettingsData(String layerName,
                             String layerDescription,
                             Drawable layerIcon,
                             GroupSettingsTypes layerType) {
        this.layerName = layerName;
        this.layerDescription = layerDescription;
        this.layerIcon = layerIcon;
        this.mapLayerType = layerType;
    }

    /**
     * The MapInstance and container are used only when the panel is first created; later calls
     * with other arguments still return the cached panel's view.
     */
    public View getView(MapInstance mapInstance, ViewGroup toAttachView){
        if (view == null){
            // The type picks the panel class: map_visuals, help_warnings, timeout_warnings and
            // load_group_data each map to their own LayerView.
            switch (mapLayerType){
                case map_visuals:
                    view = new GroupSettingsVisuals(mapInstance, toAttachView);
                    break;
                case help_warnings:
                    view = new GroupSettingHelp(mapInstance, toAttachView);
                    break;
                case timeout_warnings:
                    view = new GroupSettingsTimeout(mapInstance, toAttachView);
                    break;
                case distance_warnings:
                    break;
                case load_group_data:
                    view = new GroupSettingsGPX(mapInstance, toAttachView);
                    break;
            }
        }
        return view.getView();
    }

    public void removeLayer(){
        if (view!=null){
            view.removeView();
        }
    }

    public void clear() {
        this.view = null;
    }

    public enum GroupSettingsTypes{
        map_visuals,
        help_warnings,
        timeout_warnings,
        distance_warnings,
        load_group_data
    }

}
