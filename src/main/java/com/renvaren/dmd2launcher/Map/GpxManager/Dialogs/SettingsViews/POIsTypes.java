/*
 * Holds one point-of-interest category's display data (icon, name, enum kind and category id list)
 * together with two user settings, an enabled flag and a display position. Both settings are read
 * from SharedPreferences when the object is built and written back by the setters. They are keyed
 * by settingsId, as "AutoPoi_<id>" and "AutoPoi_<id>_order", so two instances with the same id
 * share stored values. Each setter saves with apply() and then updates the in-memory copy, so the
 * getters return the new value at once.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import java.util.List;

public class POIsTypes {
    private final Drawable icon;
    private final String name;
    private final types poiType;
    private final int settingsId;
    /**
     * The list passed to the constructor is kept by reference and returned as is by getPOICatIds.
     */
    private final List<String> poiCatIds;
    private boolean loadState;
    private int displayOrder;


    public Drawable getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public types getPoiType() {
        return poiType;
    }

    public List<String> getPOICatIds() {
        return poiCatIds;
    }

    public POIsTypes(Drawable image, String name, types poiType, int settingsId, SharedPreferences preferences, List<String> catIds, boolean defaultEnable) {
        this.icon = image;
        this.name = name;
        this.poiType = poiType;
        this.settingsId = settingsId;
        this.poiCatIds = catIds;
        // defaultEnable is used only while no value has been saved for this id.
        this.loadState = preferences.getBoolean("AutoPoi_" + settingsId, defaultEnable);
        // Until an order is saved, ids map to zero-based positions; for example, settingsId 3
        // starts at position 2.
        this.displayOrder = preferences.getInt("AutoPoi_" + settingsId + "_order", settingsId - 1);
    }

    public void setState(SharedPreferences preferences, boolean state) {
        preferences.edit().putBoolean("AutoPoi_" + settingsId, state).apply();
        loadState = state;
    }

    public boolean getState() {
        return loadState;
    }

    public void setOrder(SharedPreferences preferences, int order) {
        preferences.edit().putInt("AutoPoi_" + settingsId + "_order", order).apply();
        displayOrder = order;
    }

    public int getOrder() {
        return displayOrder;
    }

    /**
     * Kind of point of interest, stored per instance as poiType.
     */
    public enum types {
        gas,
        restaurant,
        caffe,
        accommodation,
        convenience_store,
        camping,
        view_point,
        motorcycle_repair,
        car_repair,
        parking_place,
        historic,
        hospital,
        drink_water,
        rv_parking,
        border_control,
        pic_nic_area,
        peaks,
        swimming
    }
}
