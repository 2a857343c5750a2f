/*
 * Describes one row of the GPX settings list and builds the panel behind it on demand. The adapter
 * reads the name and icon for display, while getView creates the SettingsView subclass matching
 * the stored type, caches it and returns its view. removeLayer asks the cached panel to remove its
 * view, and clear drops the cache so the next getView builds a new panel.
 */
package com.renvaren.dmd2_map.UiBoxes.GPXBox;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.UiBoxes.GPXBox.SettingsViews.SettingsAutoWaypoint;
import com.renvaren.dmd2_map.UiBoxes.GPXBox.SettingsViews.SettingsDefaults;
import com.renvaren.dmd2_map.UiBoxes.GPXBox.SettingsViews.SettingsInstructions;
import com.renvaren.dmd2_map.UiBoxes.GPXBox.SettingsViews.SettingsLine;
import com.renvaren.dmd2_map.UiBoxes.GPXBox.SettingsViews.SettingsPOI;
import com.renvaren.dmd2_map.UiBoxes.GPXBox.SettingsViews.SettingsStyleView;
import com.renvaren.dmd2_map.UiBoxes.GPXBox.SettingsViews.SettingsView;
import com.renvaren.dmd2_map.UiBoxes.GPXBox.SettingsViews.SettingsVisibilityView;
import com.renvaren.dmd2_map.UiBoxes.GPXBox.SettingsViews.SettingsWarnings;
import com.renvaren.dmd2_map.UiBoxes.LayoutInvisibleInterface;

public class GpxSettingsData {
    /**
     * Each constant selects one SettingsView subclass in getView's switch, so a new constant needs
     * a new case there.
     */
    public enum SettingsTypes{
        visibility,
        style,
        defaults,
        auto_poi,
        line_to_point,
        distance_waypoint,
        warnings,
        instruction,
    }

    /**
     * Null until the first getView call and again after clear; otherwise reused by every later
     * getView call.
     */
    private SettingsView layerView;

    public String getLayerName() {
        return layerName;
    }

    private final String layerName;

    public String getLayerDescription() {
        return layerDescription;
    }

    private final String layerDescription;

    public Drawable getLayerIcon() {
        return layerIcon;
    }

    private final Drawable layerIcon;

    private final GpxSettingsData.SettingsTypes mapLayerType;

    public GpxSettingsData(String layerName, String layerDescription, Drawable layerIcon, SettingsTypes mapLayerType) {
        this.layerName = layerName;
        this.layerDescription = layerDescription;
        this.layerIcon = layerIcon;
        this.mapLayerType = mapLayerType;
    }

    /**
     * The arguments are used only when a panel is built, so later calls ignore a different
     * mapInstance or parent and return the cached panel's view. Only the style panel receives
     * visibilityInterface. A null type makes the switch throw a NullPointerException.
     */
    public View getView(MapInstance mapInstance, ViewGroup toAttachView, LayoutInvisibleInterface visibilityInterface){
        if(layerView ==null){
            switch (mapLayerType){
                case visibility:
                    layerView = new SettingsVisibilityView(mapInstance,toAttachView);
                    break;
                case style:
                    layerView = new SettingsStyleView(mapInstance,toAttachView,visibilityInterface);
                    break;
                case defaults:
                    layerView = new SettingsDefaults(mapInstance,toAttachView);
                    break;
                case auto_poi:
                    layerView = new SettingsPOI(mapInstance,toAttachView);
                    break;
                case line_to_point:
                    layerView = new SettingsLine(mapInstance,toAttachView);
                    break;
                case distance_waypoint:
                    layerView = new SettingsAutoWaypoint(mapInstance,toAttachView);
                    break;
                case warnings:
                    layerView = new SettingsWarnings(mapInstance,toAttachView);
                    break;
                case instruction:
                    layerView = new SettingsInstructions(mapInstance,toAttachView);
                    break;
            }

        }
        return layerView.getView();
    }

    /**
     * Keeps the cached panel, so a later getView returns the same instance.
     */
    public void removeLayer(){
        if(layerView !=null) {
            layerView.removeView();
        }
    }

    /**
     * Does not call removeView, so removal must go through removeLayer first; after clear,
     * removeLayer does nothing until getView runs again.
     */
    public void clear(){
        layerView=null;
    }
}
