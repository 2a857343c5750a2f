/*
 * Describes each home-screen widget type for the picker. Static lookups turn a WidgetType into a
 * localized title, long title and description, a list of panels it may occupy, and a preview
 * drawable that varies by panel. Two switches convert between types and the integer ids the dialog
 * hands to the widget preferences. A WidgetData instance runs the text and panel lookups once in
 * its constructor and keeps the results; only the preview is resolved on demand, because it
 * depends on the target panel.
 */
package com.renvaren.dmd2launcher.NEW.Home.WidgetPickerDialog;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the picker list: the localized strings and compatible panels for a single
 * WidgetType, all fixed when the object is built.
 */
public class WidgetData {
    private final String shortName;
    private final String longName;
    private final String description;
    private final WidgetType widgetType;
    private final List<WidgetPanels> compatibleSlots;

    /**
     * Maps a type to its short title string resource; none matches no case, falls out of the
     * switch and gets the empty string below.
     */
    public static String getWidgetShortName(Context context,WidgetType widgetType){
        switch (widgetType){
            case trip:
                return context.getString(R.string.trip_widget_title);
            case speed:
                return context.getString(R.string.speed_widget_title);
            case apps:
                return context.getString(R.string.apps_widget_title);
            case media_control:
                return context.getString(R.string.media_widget_title);
            case numeric_gps_obd:
                return context.getString(R.string.numeric_values_widget_title);
            case heading:
                return context.getString(R.string.heading_widget_title);
            case map:
                return context.getString(R.string.map_widget_title);
            case obd_rpm:
                return context.getString(R.string.obd_rpm_widget_title);

        }
        return "";
    }

    /**
     * Same mapping as getWidgetShortName but to the long title, which the picker adapter shows as
     * the row label; none yields "".
     */
    public static String getWidgetLongName(Context context,WidgetType widgetType){
        switch (widgetType){
            case trip:
                return context.getString(R.string.trip_widget_title_long);
            case speed:
                return context.getString(R.string.speed_widget_title_long);
            case apps:
                return context.getString(R.string.apps_widget_title_long);
            case media_control:
                return context.getString(R.string.media_widget_title_long);
            case numeric_gps_obd:
                return context.getString(R.string.numeric_values_widget_title_long);
            case heading:
                return context.getString(R.string.heading_widget_title_long);
            case map:
                return context.getString(R.string.map_widget_title_long);
            case obd_rpm:
                return context.getString(R.string.obd_rpm_widget_title_long);

        }
        return "";
    }

    /**
     * Same pattern for the description shown under the preview in the dialog; none yields "".
     */
    public static String getWidgetDescription(Context context,WidgetType widgetType){
        switch (widgetType){
            case trip:
                return context.getString(R.string.trip_widget_description);
            case speed:
                return context.getString(R.string.speed_widget_description);
            case apps:
                return context.getString(R.string.apps_widget_description);
            case media_control:
                return context.getString(R.string.media_widget_description);
            case numeric_gps_obd:
                return context.getString(R.string.numeric_values_widget_description);
            case heading:
                return context.getString(R.string.heading_widget_description);
            case map:
                return context.getString(R.string.map_widget_description);
            case obd_rpm:
                return context.getString(R.string.obd_rpm_widget_description);

        }
        return "";
    }

    /**
     * Builds a fresh list on every call, in the order of the add calls below. none matches no case
     * and gets an empty list, so a none widget counts as incompatible with every panel.
     */
    public static List<WidgetPanels> getCompatibleSlotsList(WidgetType widgetType) {
        List<WidgetPanels> compatibleSlots = new ArrayList<>();
        switch (widgetType){
            // speed fits every panel except bottom.
            case speed:
                compatibleSlots.add(WidgetPanels.left_panel);
                compatibleSlots.add(WidgetPanels.right_panel);
                compatibleSlots.add(WidgetPanels.center_top);
                compatibleSlots.add(WidgetPanels.center_bottom);
                break;
            // These three fall through to one body and are the only types allowed in all five
            // panels.
            case apps:
            case media_control:
            case numeric_gps_obd:
                compatibleSlots.add(WidgetPanels.left_panel);
                compatibleSlots.add(WidgetPanels.right_panel);
                compatibleSlots.add(WidgetPanels.center_top);
                compatibleSlots.add(WidgetPanels.center_bottom);
                compatibleSlots.add(WidgetPanels.bottom);
                break;
            // trip fits everything except center_bottom.
            case trip:
                compatibleSlots.add(WidgetPanels.left_panel);
                compatibleSlots.add(WidgetPanels.right_panel);
                compatibleSlots.add(WidgetPanels.center_top);
                compatibleSlots.add(WidgetPanels.bottom);
                break;
            case heading:
                compatibleSlots.add(WidgetPanels.left_panel);
                compatibleSlots.add(WidgetPanels.right_panel);
                compatibleSlots.add(WidgetPanels.center_top);
                break;
            // obd_rpm is limited to the bottom strip and map to the left panel.
            case obd_rpm:
                compatibleSlots.add(WidgetPanels.bottom);
                break;
            case map:
                compatibleSlots.add(WidgetPanels.left_panel);
                break;

        }
        return compatibleSlots;
    }


    /**
     * Picks a preview by type and, for trip, apps and media_control, by slot shape. For example,
     * trip in bottom gives the wide image, trip in center_top the rectangle, and trip in
     * left_panel, right_panel or center_bottom the square.
     */
    public static Drawable getWidgetPreview(Context context,WidgetType widgetType, WidgetData.WidgetPanels slot){
        switch (widgetType){
            case trip:
                if(slot==WidgetPanels.bottom) {
                    return AppCompatResources.getDrawable(context,R.drawable.main_widgets_trip_preview_rectangle_wide);
                }
                else if(slot==WidgetPanels.center_top){
                    return AppCompatResources.getDrawable(context,R.drawable.main_widgets_trip_preview_rectangle);
                }
                else {
                    return AppCompatResources.getDrawable(context,R.drawable.main_widgets_trip_preview_square);
                }
            case apps:
                if(slot==WidgetPanels.center_top) {
                    return AppCompatResources.getDrawable(context,R.drawable.main_widgets_apps_preview_rectangle);
                }
                else if(slot==WidgetPanels.center_bottom) {
                    return AppCompatResources.getDrawable(context,R.drawable.main_widgets_apps_preview_rectangle_small);
                }
                else if(slot==WidgetPanels.bottom) {
                    return AppCompatResources.getDrawable(context,R.drawable.main_widgets_apps_preview_rectangle_wide);
                }
                else {
                    return AppCompatResources.getDrawable(context,R.drawable.main_widgets_apps_preview_square);
                }
            case media_control:
                if(slot==WidgetPanels.center_top) {
                    return AppCompatResources.getDrawable(context,R.drawable.main_widgets_media_preview_rectangle);
                }
                else if(slot==WidgetPanels.center_bottom) {
                    return AppCompatResources.getDrawable(context,R.drawable.main_widgets_media_preview_rectangle_small);
                }
                else if(slot==WidgetPanels.bottom) {
                    return AppCompatResources.getDrawable(context,R.drawable.main_widgets_media_preview_rectangle_wide);
                }
                else {
                    return AppCompatResources.getDrawable(context,R.drawable.main_widgets_media_preview_square);
                }
            // These types use one image whatever the slot.
            case numeric_gps_obd:
                return AppCompatResources.getDrawable(context,R.drawable.main_widgets_numeric_rectangle_small);
            case speed:
                return AppCompatResources.getDrawable(context,R.drawable.main_widgets_speed_preview_rectangle);
            case heading:
                return AppCompatResources.getDrawable(context,R.drawable.main_widgets_heading_preview_square);
            case map:
                return AppCompatResources.getDrawable(context,R.drawable.main_widgets_map_preview);
            case obd_rpm:
                return AppCompatResources.getDrawable(context,R.drawable.main_widgets_obd_rpm_rectangle_wide);

        }
        // Reached only for none, which falls back to the map preview instead of returning null.
        return AppCompatResources.getDrawable(context,R.drawable.main_widgets_map_preview);
    }

    /**
     * Converts a stored integer id back to a type and must stay the inverse of
     * getWidgetTypeIdByType, for example 3 gives obd_rpm, which maps back to 3. Any id outside
     * 0..7, such as 8 or -1, gives none.
     */
    public static WidgetType getWidgetTypeById(int gridWidgetType) {
        switch (gridWidgetType){
            case 1:
                return WidgetType.map;
            case 2:
                return WidgetType.trip;
            case 3:
                return WidgetType.obd_rpm;
            case 4:
                return WidgetType.apps;
            case 5:
                return WidgetType.numeric_gps_obd;
            case 6:
                return WidgetType.heading;
            case 7:
                return WidgetType.media_control;
            case 0:
                return WidgetType.speed;
            default:
                return WidgetType.none;

        }
    }

    /**
     * none shares id 0 with speed, so the round trip is lossy:
     * getWidgetTypeById(getWidgetTypeIdByType(none)) returns speed.
     */
    public static int getWidgetTypeIdByType(WidgetType widgetType){
            switch (widgetType) {
                case trip:
                    return 2;
                case apps:
                    return 4;
                case media_control:
                    return 7;
                case numeric_gps_obd:
                    return 5;
                case speed:
                    return 0;
                case heading:
                    return 6;
                case map:
                    return 1;
                case obd_rpm:
                    return 3;
                case none:
                default:
                    return 0;
            }
    }


    public String getShortName() {
        return shortName;
    }

    public String getLongName() {
        return longName;
    }

    public String getDescription() {
        return description;
    }

    public WidgetType getWidgetType(){return widgetType;}

    /**
     * Returns the stored list itself, so a caller that adds to or removes from it changes which
     * panels this widget is treated as fitting.
     */
    public List<WidgetPanels> getCompatibleSlots(){
        return compatibleSlots;
    }

    /**
     * All text is resolved from the given context's resources at construction, so a WidgetData
     * keeps the strings that were current when it was created.
     */
    public  WidgetData(Context context,WidgetType widgetType){
        this.shortName = getWidgetShortName(context,widgetType);
        this.longName = getWidgetLongName(context,widgetType);
        this.description = getWidgetDescription(context,widgetType);
        this.compatibleSlots = getCompatibleSlotsList(widgetType);
        this.widgetType = widgetType;
    }

    /**
     * The persisted ids come from the explicit switches above and not from ordinal(), so
     * reordering or inserting constants here leaves those ids unchanged.
     */
    public enum WidgetType{
        none,
        speed,
        map,
        trip,
        apps,
        heading,
        obd_rpm,
        numeric_gps_obd,
        media_control
    }

    /**
     * Target areas a widget can be placed in; the dialog passes a slot number along with
     * left_panel and right_panel only.
     */
    public enum WidgetPanels{
        left_panel,
        right_panel,
        center_top,
        center_bottom,
        bottom
    }

}
