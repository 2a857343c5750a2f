/*
 * Holds one automatically loaded point-of-interest category: its icon, name, enum type, category
 * ids and a settings id, plus an enabled flag and a display position that are mirrored in
 * SharedPreferences. The constructor reads both stored values once. setState and setOrder write
 * the preference and then update the in-memory field. The getters therefore only see changes made
 * through this object or present when it was built.
 */
package com.renvaren.dmd2_map.UiBoxes.GPXBox.SettingsViews;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import java.util.List;

public class POIsTypes {
    private final Drawable icon;
    private final String name;
    private final types poiType;
    private final List<String> poiCatIds;
    private final int settingsId;
    private boolean loadState;
    private int displayOrder;

    public Drawable getIcon(){
        return icon;
    }

    public String getName(){
        return name;
    }

    public types getPoiType(){
        return poiType;
    }

    public List<String> getPOICatIds(){
        return poiCatIds;
    }

    public POIsTypes(Drawable icon,String name, types poiType,int settingsId,SharedPreferences preferences,List<String> poiCatIds){
        this.icon=icon;
        this.name=name;
        this.poiType=poiType;
        this.settingsId=settingsId;
        this.poiCatIds=poiCatIds;
        // The key is "AutoPoi_" plus the settings id, so two categories with the same settingsId
        // would share one stored flag. A missing key means disabled.
        loadState=preferences.getBoolean("AutoPoi_"+settingsId,false);
        // With no stored order, the position defaults to settingsId-1; for example, settingsId 3
        // starts at position 2.
        displayOrder=preferences.getInt("AutoPoi_"+settingsId+"_order",settingsId-1);
    }

    public void setState(SharedPreferences preferences,boolean state){
        // apply() writes in the background, but the field below is set at once, so getState
        // reflects the new value immediately.
        preferences.edit().putBoolean("AutoPoi_"+settingsId,state).apply();
        this.loadState=state;
    }

    public boolean getState(){
        return  loadState;
    }



    public void setOrder(SharedPreferences preferences,int state){
        preferences.edit().putInt("AutoPoi_"+settingsId+"_order",state).apply();
        this.displayOrder=state;
    }
    public int getOrder(){
        return  displayOrder;
    }

    public enum types{
        gas, restaurant,caffe,accommodation,convenience_store,camping,view_point,motorcycle_repair,car_repair,parking_place,
        historic,hospital,drink_water,rv_parking,border_control
    }




}
