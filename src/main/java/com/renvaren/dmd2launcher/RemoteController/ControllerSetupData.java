/*
 * Describes one settings category in the controller setup list: its label, description, icon and
 * type, plus a ControllerSettings object for that type that is built lazily. getView builds the
 * object on first call, passing the container it gets, and returns its view. removeLayer and
 * setKey forward to that object and do nothing until it exists. clear drops it, so the next
 * getView builds a new one.
 */
package com.renvaren.dmd2launcher.RemoteController;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.RemoteController.ControllerSettings.ControllerAdvancedSettings;
import com.renvaren.dmd2launcher.RemoteController.ControllerSettings.ControllerGlobalSettings;
import com.renvaren.dmd2launcher.RemoteController.ControllerSettings.ControllerHomeSettings;
import com.renvaren.dmd2launcher.RemoteController.ControllerSettings.ControllerMapSettings;
import com.renvaren.dmd2launcher.RemoteController.ControllerSettings.ControllerMenusSettings;
import com.renvaren.dmd2launcher.RemoteController.ControllerSettings.ControllerRoadbookSettings;
import com.renvaren.dmd2launcher.RemoteController.ControllerSettings.ControllerSettings;

public class ControllerSetupData {
    /**
     * There is one value per category, and getView maps each value to its own ControllerSettings
     * subclass.
     */
    public enum SettingsTypes{
        global,
        menus_dialogs,
        home,
        map,
        roadbook,
        advanced
    }
    private final   String layerName;
    private final   String layerDescription;
    private final   Drawable layerIcon;
    private final SettingsTypes mapLayerType;
    /**
     * Null until the first getView call, and null again after clear().
     */
    private ControllerSettings layerView;

    public String getLayerName() {
        return layerName;
    }

    public String getLayerDescription() {
        return layerDescription;
    }

    public Drawable getLayerIcon() {
        return layerIcon;
    }

    public ControllerSetupData( String layerName, String layerDescription, Drawable layerIcon, SettingsTypes settingType) {
        this.layerName = layerName;
        this.layerDescription = layerDescription;
        this.layerIcon = layerIcon;
        this.mapLayerType = settingType;
    }

    public View getView(ModulesController modulesController, ViewGroup toAttachView){
        // The container is used only when the object is built. Later calls return the cached
        // object's view whatever container they pass.
        if(layerView==null) {
            // A null settingType given to the constructor makes this switch throw a
            // NullPointerException.
            switch (mapLayerType) {
                case global:
                    layerView = new ControllerGlobalSettings(modulesController, toAttachView);
                    break;
                case menus_dialogs:
                    layerView = new ControllerMenusSettings(modulesController, toAttachView);
                    break;
                case home:
                    layerView = new ControllerHomeSettings(modulesController, toAttachView);
                    break;
                case map:
                    layerView = new ControllerMapSettings(modulesController, toAttachView);
                    break;
                case roadbook:
                    layerView = new ControllerRoadbookSettings(modulesController, toAttachView);
                    break;
                case advanced:
                    layerView = new ControllerAdvancedSettings(modulesController, toAttachView);
                    break;
            }
        }
        return layerView.getView();
    }

    public void removeLayer() {
        if(layerView!=null) {
            layerView.removeView();
        }
    }

    public void setKey(int pressCode) {
        if(layerView!=null) {
            layerView.setKey(pressCode);
        }
    }
    /**
     * This does not remove the view from its parent, so call removeLayer first, as the close
     * button does.
     */
    public void clear(){
        layerView=null;
    }

}
