/*
 * Holds one GPX settings entry (name, description, icon and a SettingsTypes value). getView builds
 * the matching SettingsView subclass on its first call and keeps it for later calls. removeLayer
 * asks the kept view to remove itself, and clear drops the reference so the next getView builds a
 * new one. removeLayer must run before clear: after clear there is no view left to remove.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews.SettingsAutoWaypoint;
import com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews.SettingsDefaults;
import com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews.SettingsInstructions;
import com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews.SettingsLine;
import com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews.SettingsPOI;
import com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews.SettingsRoutes;
import com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews.SettingsStyleView;
import com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews.SettingsView;
import com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews.SettingsVisibilityView;
import com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews.SettingsWarnings;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.UiBoxes.LayoutInvisibleInterface;

public class GpxSettingsData {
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

    /**
     * Chooses which SettingsView subclass getView builds.
     */
    private final SettingsTypes mapLayerType;


    public GpxSettingsData(String layerName, String layerDescription, Drawable layerIcon, SettingsTypes layerType){
        this.layerName = layerName;
        this.layerDescription = layerDescription;
        this.layerIcon = layerIcon;
        this.mapLayerType = layerType;
    }

    /**
     * Each value maps to one SettingsView class in getView; only routes and style also receive the
     * LayoutInvisibleInterface.
     */
    public enum SettingsTypes{
        visibility, style, defaults,auto_poi,line_to_point, distance_waypoint, warnings, instruction, routes
    }

    /**
     * Cached after the first build: later getView calls return this same view and ignore their own
     * arguments, including a different container.
     */
    private SettingsView layerView;
    /**
     * The container and callback from the first call after construction or clear are the ones the
     * view is built with.
     */
    public View getView(MapInstance mapInstance, ViewGroup toAttachView, LayoutInvisibleInterface invisibleInterface){
        if(layerView==null){
            switch (mapLayerType){
                case routes:
                    layerView = new SettingsRoutes(mapInstance, toAttachView, invisibleInterface);
                    break;
                case style:
                    layerView = new SettingsStyleView(mapInstance, toAttachView, invisibleInterface);
                    break;
                case visibility:
                    layerView = new SettingsVisibilityView(mapInstance, toAttachView);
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
        // Returns the cached settings view's own view, on both the first call and later ones.
        return layerView.getView();
    }

    /**
     * Does nothing if no view has been built yet, or after clear.
     */
    public void removeLayer(){
        if(layerView!=null){
            layerView.removeView();
        }
    }

    /**
     * Drops only the reference; it does not detach anything, so call removeLayer first when the
     * view is attached.
     */
    public void clear(){
        layerView = null;
    }

}
