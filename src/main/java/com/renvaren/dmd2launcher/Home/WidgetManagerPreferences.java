/*
 * Keeps the home screen's widget layout choices in shared preferences reached through
 * PreferencesHelper. These are the slot shown by each side panel, the widget type saved for each
 * numbered slot of the left and right panels, and the widget types for the center top, center
 * bottom and bottom areas. Side panel positions are read once in the constructor and kept in
 * fields. Side panel types are reread from preferences on every call. The three single-area types
 * are read lazily on first get and then cached, and each of their setters writes preferences and
 * refreshes the cache together.
 */
package com.renvaren.dmd2launcher.Home;

import com.renvaren.dmd2launcher.Utility.PreferencesHelper;

public class WidgetManagerPreferences {
    private int rightWidgetPosition;
    private int leftWidgetPosition;
    private final PreferencesHelper preferencesHelper;
    private WidgetData.WidgetType centerTopWidget;
    private WidgetData.WidgetType centerBottomWidget;
    private WidgetData.WidgetType bottomWidget;

    /**
     * Both positions default to 1 when nothing has been saved under their keys.
     */
    public WidgetManagerPreferences(PreferencesHelper preferencesHelper) {
        this.preferencesHelper = preferencesHelper;
        rightWidgetPosition = preferencesHelper.getPreferences().getInt("right_widget_panel_position",1);
        leftWidgetPosition = preferencesHelper.getPreferences().getInt("left_widget_panel_position",1);
    }

    public int getRightWidgetPosition() {
        return rightWidgetPosition;
    }

    /**
     * The field is updated alongside the write, so getRightWidgetPosition returns the new value at
     * once without rereading preferences, even though apply() commits to disk asynchronously.
     */
    public void setRightWidgetPosition(int widgetPosition) {
        this.rightWidgetPosition = widgetPosition;
        preferencesHelper.getPreferences().edit().putInt("right_widget_panel_position",widgetPosition).apply();
    }
    /**
     * Each slot has its own key, "main_right_widget_" plus the position, and its own default id.
     * For example, position 2 with nothing saved reads id 12. Any position outside 1 to 3 falls
     * through to default 4. WidgetData.getWidgetTypeById maps the id to a type.
     */
    public WidgetData.WidgetType getRightWidgetType(int position){
        if(position==1){
            return WidgetData.getWidgetTypeById(preferencesHelper.getPreferences().getInt("main_right_widget_"+position, 2));
        }else if(position==2){
           return WidgetData.getWidgetTypeById(preferencesHelper.getPreferences().getInt("main_right_widget_"+position, 12));
        }else if(position==3){
            return WidgetData.getWidgetTypeById(preferencesHelper.getPreferences().getInt("main_right_widget_"+position, 5));
        }
        return WidgetData.getWidgetTypeById(preferencesHelper.getPreferences().getInt("main_right_widget_"+position, 4));
    }
    /**
     * Takes a raw widget id rather than a type and only writes preferences. There is no cache to
     * refresh, because getRightWidgetType always rereads.
     */
    public void setRightWidgetType(int widget,int position){
        preferencesHelper.getPreferences().edit().putInt("main_right_widget_"+position,widget).apply();
    }



    public int getLeftWidgetPosition() {
        return leftWidgetPosition;
    }

    public void setLeftWidgetPosition(int leftWidgetPosition) {
        this.leftWidgetPosition = leftWidgetPosition;
        preferencesHelper.getPreferences().edit().putInt("left_widget_panel_position",leftWidgetPosition).apply();
    }
    /**
     * Same scheme as the right panel, with keys "main_left_widget_" plus the position. Position 1
     * and any position outside 1 to 3 both default to id 1.
     */
    public WidgetData.WidgetType getLeftWidgetType(int position){
        if(position==1){
            return WidgetData.getWidgetTypeById(preferencesHelper.getPreferences().getInt("main_left_widget_"+position, 1));
        }else if(position==2){
            return WidgetData.getWidgetTypeById(preferencesHelper.getPreferences().getInt("main_left_widget_"+position, 4));
        }else if(position==3){
            return WidgetData.getWidgetTypeById(preferencesHelper.getPreferences().getInt("main_left_widget_"+position, 8));
        }
        return WidgetData.getWidgetTypeById(preferencesHelper.getPreferences().getInt("main_left_widget_"+position, 1));
    }
    public void setLeftWidgetType(int widget,int position){
        preferencesHelper.getPreferences().edit().putInt("main_left_widget_"+position,widget).apply();
    }



    /**
     * A null field means "not loaded yet". The saved id (default 0) is read once, and later calls
     * return the cached type. Changes therefore show only when made through
     * setCenterTopWidgetType.
     */
    public WidgetData.WidgetType getCenterTopWidgetType(){
        if(centerTopWidget == null){
            centerTopWidget = WidgetData.getWidgetTypeById(preferencesHelper.getPreferences().getInt("main_center_top_widget",0));
        }
        return centerTopWidget;
    }
    /**
     * Writes preferences and the cached field together, so the getter matches what was just saved.
     */
    public void setCenterTopWidgetType(int widget){
        preferencesHelper.getPreferences().edit().putInt("main_center_top_widget",widget).apply();
        centerTopWidget = WidgetData.getWidgetTypeById(widget);
    }

    /**
     * Same lazy cache as the center top widget, with default id 4.
     */
    public WidgetData.WidgetType getCenterBottomWidgetType(){
        if(centerBottomWidget == null){
            centerBottomWidget = WidgetData.getWidgetTypeById(preferencesHelper.getPreferences().getInt("main_center_bottom_widget",4));
        }
        return centerBottomWidget;
    }
    public void setCenterBottomWidgetType(int widget){
        preferencesHelper.getPreferences().edit().putInt("main_center_bottom_widget",widget).apply();
        centerBottomWidget = WidgetData.getWidgetTypeById(widget);
    }





    /**
     * Same lazy cache, with default id 3.
     */
    public WidgetData.WidgetType getBottomWidgetType(){
        if(bottomWidget == null){
            bottomWidget = WidgetData.getWidgetTypeById(preferencesHelper.getPreferences().getInt("main_bottom_widget",3));
        }
        return bottomWidget;
    }
    public void setBottomWidgetType(int widget){
        preferencesHelper.getPreferences().edit().putInt("main_bottom_widget",widget).apply();
        bottomWidget = WidgetData.getWidgetTypeById(widget);
    }

}
