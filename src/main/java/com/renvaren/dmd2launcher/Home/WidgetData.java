/*
 * Describes each kind of home-screen widget and connects the ways it is looked up. The constructor
 * fills an immutable metadata record by calling the static lookups: localized short name, long
 * name and description from string resources, plus the panels the widget may sit in. Other static
 * methods choose a preview drawable for a type in a given panel and build the live Widget for a
 * type in a panel. getWidgetTypeById and getWidgetTypeIdByType convert between enum constants and
 * fixed integer ids. getWidgetList builds the catalog of pickable types through the controller's
 * context.
 */
package com.renvaren.dmd2launcher.Home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Home.Widgets.Apps.AppsWidget;
import com.renvaren.dmd2launcher.Home.Widgets.BigClock;
import com.renvaren.dmd2launcher.Home.Widgets.EmptySlot;
import com.renvaren.dmd2launcher.Home.Widgets.FavLocations;
import com.renvaren.dmd2launcher.Home.Widgets.FuelBar;
import com.renvaren.dmd2launcher.Home.Widgets.Heading;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.NumericGpsObd;
import com.renvaren.dmd2launcher.Home.Widgets.MapActivityProgress;
import com.renvaren.dmd2launcher.Home.Widgets.MapEmpty;
import com.renvaren.dmd2launcher.Home.Widgets.MediaControl;
import com.renvaren.dmd2launcher.Home.Widgets.NotificationList.NotificationList;
import com.renvaren.dmd2launcher.Home.Widgets.Odometer;
import com.renvaren.dmd2launcher.Home.Widgets.PowerBox;
import com.renvaren.dmd2launcher.Home.Widgets.RpmBar;
import com.renvaren.dmd2launcher.Home.Widgets.Speed;
import com.renvaren.dmd2launcher.Home.Widgets.SystemWidgets.SystemWidget;
import com.renvaren.dmd2launcher.Home.Widgets.TPMS;
import com.renvaren.dmd2launcher.Home.Widgets.Trip;
import com.renvaren.dmd2launcher.Home.Widgets.Widget;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable display record for one WidgetType. Every field is resolved once in the constructor, so
 * a later locale change is not reflected until a new instance is built.
 */
public class WidgetData {

    /**
     * The integer ids used elsewhere come from the explicit switches in getWidgetTypeById and
     * getWidgetTypeIdByType, not from ordinal(), so reordering these constants does not renumber
     * them. none is the fallback for unknown ids: it has empty strings, no compatible slots, the
     * map preview and no live widget.
     */
    public enum WidgetType {
        none, speed, map, trip, apps, heading, obd_rpm, numeric_gps_obd, media_control, notification_list, system, clock, map_activity, odometer, fav_locations, tpms, powerbox, obd_fuel, empty
    }

    /**
     * getCompatibleSlotsList only ever returns left_panel, right_panel, center_top, center_bottom
     * and bottom. apps_favorites, roadbook and map_widgets never appear in any slot list built
     * here.
     */
    public enum WidgetPanels {
        left_panel, right_panel, center_top, center_bottom, bottom, apps_favorites, roadbook, map_widgets
    }

    private final String shortName;
    private final String longName;
    private final String description;
    /**
     * A fresh ArrayList built per instance by getCompatibleSlotsList. Its order is the insertion
     * order of that method's branch, not the enum order.
     */
    private final List<WidgetPanels> compatibleSlots;
    private final WidgetType widgetType;

    public String getShortName() {
        return shortName;
    }

    public String getLongName() {
        return longName;
    }

    public String getDescription() {
        return description;
    }

    public WidgetType getWidgetType() {
        return widgetType;
    }


    /**
     * Returns the stored list itself rather than a copy, so a caller that adds or removes entries
     * changes what this instance reports afterwards.
     */
    public List<WidgetPanels> getCompatibleSlots() {
        return compatibleSlots;
    }

    /**
     * Needs a Context that can resolve string resources, because all three text lookups run
     * immediately. For none the strings come back empty and the slot list has no entries, and
     * construction still succeeds.
     */
    public WidgetData(Context context, WidgetType widgetType) {
        shortName = getWidgetShortName(context, widgetType);
        longName = getWidgetLongName(context, widgetType);
        description = getWidgetDescription(context, widgetType);
        compatibleSlots = getCompatibleSlotsList(widgetType);
        this.widgetType = widgetType;
    }

    /**
     * Each of the 18 concrete types maps to its own title resource. Only none falls out of the
     * switch and gets an empty string.
     */
    public static String getWidgetShortName(Context context, WidgetType widgetType) {
        switch (widgetType) {
            case speed:
                return context.getString(R.string.home_widget_speed_title);
            case map:
                return context.getString(R.string.home_widget_map_title);
            case trip:
                return context.getString(R.string.home_widget_trip_title);
            case apps:
                return context.getString(R.string.home_widget_apps_title);
            case heading:
                return context.getString(R.string.home_widget_heading_title);
            case obd_rpm:
                return context.getString(R.string.home_widget_obd_rpm_title);
            case numeric_gps_obd:
                return context.getString(R.string.home_widget_numeric_values_title);
            case media_control:
                return context.getString(R.string.home_widget_media_title);
            case notification_list:
                return context.getString(R.string.home_widget_notifications_list_title);
            case clock:
                return context.getString(R.string.home_widget_big_clock_title);
            case map_activity:
                return context.getString(R.string.home_widget_map_progress_title);
            case system:
                return context.getString(R.string.home_widget_system_title);
            case odometer:
                return context.getString(R.string.home_widget_odo_title);
            case fav_locations:
                return context.getString(R.string.home_widget_places_title);
            case tpms:
                return context.getString(R.string.home_widget_tpms_title);
            case powerbox:
                return context.getString(R.string.home_widget_powerbox_title);
            case obd_fuel:
                return context.getString(R.string.home_widget_obd_fuel);
            case empty:
                return context.getString(R.string.home_widget_empty_title);
        }
        // Reached only for none, since every other constant returns inside the switch.
        return "";
    }

    /**
     * Mirrors getWidgetShortName but reads the longer title resources. A type added to the enum
     * must be added here too, or it silently gets an empty long name.
     */
    public static String getWidgetLongName(Context context, WidgetType widgetType) {
        switch (widgetType) {
            case speed:
                return context.getString(R.string.home_widget_speed_title_long);
            case map:
                return context.getString(R.string.home_widget_map_title_long);
            case trip:
                return context.getString(R.string.home_widget_trip_title_long);
            case apps:
                return context.getString(R.string.home_widget_apps_title_long);
            case heading:
                return context.getString(R.string.home_widget_heading_title_long);
            case obd_rpm:
                return context.getString(R.string.home_widget_obd_rpm_title_long);
            case numeric_gps_obd:
                return context.getString(R.string.home_widget_numeric_values_title_long);
            case media_control:
                return context.getString(R.string.home_widget_media_title_long);
            case notification_list:
                return context.getString(R.string.home_widget_notifications_list_title_long);
            case clock:
                return context.getString(R.string.home_widget_big_clock_title_long);
            case map_activity:
                return context.getString(R.string.home_widget_map_progress_title_long);
            case system:
                return context.getString(R.string.home_widget_system_title_long);
            case odometer:
                return context.getString(R.string.home_widget_odo_title_long);
            case fav_locations:
                return context.getString(R.string.home_widget_places_title_long);
            case tpms:
                return context.getString(R.string.home_widget_tpms_title_long);
            case powerbox:
                return context.getString(R.string.home_widget_powerbox_title_long);
            case obd_fuel:
                return context.getString(R.string.home_widget_obd_fuel_long);
            case empty:
                return context.getString(R.string.home_widget_empty_title_long);
        }
        // Reached only for none.
        return "";
    }

    /**
     * Same case coverage as the two name lookups. fav_locations reads a description resource whose
     * name is built on its title key rather than on the pattern the other types follow.
     */
    public static String getWidgetDescription(Context context, WidgetType widgetType) {
        switch (widgetType) {
            case speed:
                return context.getString(R.string.home_widget_speed_description);
            case map:
                return context.getString(R.string.home_widget_map_description);
            case trip:
                return context.getString(R.string.home_widget_trip_description);
            case apps:
                return context.getString(R.string.home_widget_apps_description);
            case heading:
                return context.getString(R.string.home_widget_heading_description);
            case obd_rpm:
                return context.getString(R.string.home_widget_obd_rpm_description);
            case numeric_gps_obd:
                return context.getString(R.string.home_widget_numeric_values_description);
            case media_control:
                return context.getString(R.string.home_widget_media_description);
            case notification_list:
                return context.getString(R.string.home_widget_notifications_list_description);
            case clock:
                return context.getString(R.string.home_widget_big_clock_description);
            case map_activity:
                return context.getString(R.string.home_widget_map_progress_description);
            case system:
                return context.getString(R.string.home_widget_system_description);
            case odometer:
                return context.getString(R.string.home_widget_odo_description);
            case fav_locations:
                return context.getString(R.string.home_widget_places_title_description);
            case tpms:
                return context.getString(R.string.home_widget_tpms_description);
            case powerbox:
                return context.getString(R.string.home_widget_powerbox_description);
            case obd_fuel:
                return context.getString(R.string.home_widget_obd_fuel_description);
            case empty:
                return context.getString(R.string.home_widget_empty_description);
        }
        // Reached only for none.
        return "";
    }

    /**
     * Builds a new list on each call, grouping types by the exact set of panels they support. For
     * example, trip yields [left_panel, right_panel, center_top, bottom], and map yields only
     * [left_panel]. Each branch returns immediately, so one type never picks up another group's
     * panels.
     */
    public static List<WidgetPanels> getCompatibleSlotsList(WidgetType widgetType) {
        List<WidgetPanels> compatibleSlots = new ArrayList<>();
        switch (widgetType) {
            case map:
                compatibleSlots.add(WidgetPanels.left_panel);
                return compatibleSlots;

            // These three types are bottom-only, which is why their previews and live widgets
            // below ignore the panel.
            case empty:
            case obd_rpm:
            case obd_fuel:
                compatibleSlots.add(WidgetPanels.bottom);
                return compatibleSlots;
            case speed:
            case system:
                compatibleSlots.add(WidgetPanels.left_panel);
                compatibleSlots.add(WidgetPanels.right_panel);
                compatibleSlots.add(WidgetPanels.center_top);
                compatibleSlots.add(WidgetPanels.center_bottom);
                return compatibleSlots;
            case trip:
                compatibleSlots.add(WidgetPanels.left_panel);
                compatibleSlots.add(WidgetPanels.right_panel);
                compatibleSlots.add(WidgetPanels.center_top);
                compatibleSlots.add(WidgetPanels.bottom);
                return compatibleSlots;
            // The odometer is limited to the two center slots.
            case odometer:
                compatibleSlots.add(WidgetPanels.center_top);
                compatibleSlots.add(WidgetPanels.center_bottom);
                return compatibleSlots;
            case apps:
            case numeric_gps_obd:
            case media_control:
            case clock:
            case fav_locations:
                compatibleSlots.add(WidgetPanels.left_panel);
                compatibleSlots.add(WidgetPanels.right_panel);
                compatibleSlots.add(WidgetPanels.center_top);
                compatibleSlots.add(WidgetPanels.center_bottom);
                compatibleSlots.add(WidgetPanels.bottom);
                return compatibleSlots;
            // map_activity shares this group, so it has slots and names even though getWidgetList
            // does not offer it.
            case heading:
            case map_activity:
            case notification_list:
                compatibleSlots.add(WidgetPanels.left_panel);
                compatibleSlots.add(WidgetPanels.right_panel);
                compatibleSlots.add(WidgetPanels.center_top);
                return compatibleSlots;
            // Same four panels as speed and system, inserted in a different order, which matters
            // only to code that relies on list order.
            case tpms:
                compatibleSlots.add(WidgetPanels.center_top);
                compatibleSlots.add(WidgetPanels.center_bottom);
                compatibleSlots.add(WidgetPanels.left_panel);
                compatibleSlots.add(WidgetPanels.right_panel);
                return compatibleSlots;
            case powerbox:
                compatibleSlots.add(WidgetPanels.left_panel);
                compatibleSlots.add(WidgetPanels.right_panel);
                compatibleSlots.add(WidgetPanels.bottom);
                return compatibleSlots;
        }

        // Reached only for none, which therefore gets an empty list.
        return compatibleSlots;
    }

    /**
     * Picks a preview image sized for the panel: usually a rectangle for center_top, a small
     * rectangle for center_bottom, a wide rectangle for bottom, and a square for the side panels.
     * The panel is compared by identity against each constant, and any panel not named in a branch
     * falls into that branch's last else. The result comes from AppCompatResources.getDrawable,
     * which is declared nullable.
     */
    public static Drawable getWidgetPreview(Context context, WidgetType widgetType, WidgetPanels panelType) {

        switch (widgetType) {
            case speed:
                // For example, speed in left_panel or right_panel matches neither center slot and
                // gets the square image.
                if (panelType == WidgetPanels.center_top) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_speed_preview_rectangle);
                } else if (panelType == WidgetPanels.center_bottom) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_speed_preview_rectangle_small);
                } else {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_speed_preview_square);
                }

            // One preview for every panel; map_activity's slots are left, right and center_top.
            case map_activity:
                return AppCompatResources.getDrawable(context, R.drawable.home_widgets_map_progress_preview_square);
            case trip:
                // trip is the only type here whose wide image is chosen for bottom ahead of
                // checking center_top. The order does not matter because the tests are mutually
                // exclusive.
                if (panelType == WidgetPanels.bottom) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_trip_preview_rectangle_wide);
                } else if (panelType == WidgetPanels.center_top) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_trip_preview_rectangle);
                } else {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_trip_preview_square);
                }
            case odometer:
                if (panelType == WidgetPanels.center_top) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_odo_rectangle);
                } else if (panelType == WidgetPanels.center_bottom) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_odo_rectangle_small);
                } else if (panelType == WidgetPanels.bottom) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_powerbox_rectangle_wide);
                } else {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_powerbox_preview_square);
                }
            case apps:
                if (panelType == WidgetPanels.center_top) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_apps_preview_rectangle);
                } else if (panelType == WidgetPanels.center_bottom) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_apps_preview_rectangle_small);
                } else if (panelType == WidgetPanels.bottom) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_apps_preview_rectangle_wide);
                } else {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_apps_preview_square);
                }
            case numeric_gps_obd:
                if (panelType == WidgetPanels.center_top) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_numeric_preview_rectangle);
                } else if (panelType == WidgetPanels.center_bottom) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_numeric_rectangle_small);
                } else if (panelType == WidgetPanels.bottom) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_numeric_rectangle_wide);
                } else {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_numeric_rectangle_square);
                }
            case media_control:
                if (panelType == WidgetPanels.center_top) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_media_preview_rectangle);
                } else if (panelType == WidgetPanels.center_bottom) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_media_preview_rectangle_small);
                } else if (panelType == WidgetPanels.bottom) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_media_preview_rectangle_wide);
                } else {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_media_preview_square);
                }
            // heading and notification_list have no center_bottom or bottom slot, so only
            // center_top needs a distinct image.
            case heading:
                if (panelType == WidgetPanels.center_top) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_heading_preview_rectangle);
                } else {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_heading_preview_square);
                }
            // Bottom-only type (see getCompatibleSlotsList), so the panel is not consulted.
            case obd_rpm:
                return AppCompatResources.getDrawable(context, R.drawable.home_widgets_obd_rpm_rectangle_wide);
            case notification_list:
                if (panelType == WidgetPanels.center_top) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_notification_list_preview_rectangle);
                } else {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_notification_list_preview_square);
                }
            case system:
                if (panelType == WidgetPanels.center_top) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_system_preview_rectangle);
                } else if (panelType == WidgetPanels.center_bottom) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_system_preview_rectangle_small);
                } else {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_system_preview_square);
                }
            case clock:
                if (panelType == WidgetPanels.center_top) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_clock_rectangle);
                } else if (panelType == WidgetPanels.center_bottom) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_clock_rectangle_small);
                } else if (panelType == WidgetPanels.bottom) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_clock_rectangle_wide);
                } else {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_clock_square);
                }
            case fav_locations:
                if (panelType == WidgetPanels.center_top) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_places_preview_rectangle);
                } else if (panelType == WidgetPanels.center_bottom) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_places_preview_rectangle_small);
                } else if (panelType == WidgetPanels.bottom) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_places_preview_rectangle_wide);
                } else {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_places_preview_square);
                }
            case tpms:
                if (panelType == WidgetPanels.center_top) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_tpms_preview_square);
                }else if (panelType == WidgetPanels.center_bottom) {
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_tpms_rectangle_small);
                }else{
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_tpms_preview_square);
                }
            // powerbox supports left, right and bottom, so everything except bottom takes the
            // square image.
            case powerbox:
                if (panelType == WidgetPanels.bottom){
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_powerbox_rectangle_wide);
                }else{
                    return AppCompatResources.getDrawable(context, R.drawable.home_widgets_powerbox_preview_square);
                }
            // obd_fuel and empty are bottom-only, so each has a single wide image.
            case obd_fuel:
                return AppCompatResources.getDrawable(context, R.drawable.home_widgets_obd_fuel_rectangle_wide);
            case empty:
                return AppCompatResources.getDrawable(context, R.drawable.home_widgets_empty_rectangle_wide);
        }
        // Reached by map, which has no case of its own, and by none. Both get the map preview
        // regardless of panel.
        return AppCompatResources.getDrawable(context, R.drawable.home_widgets_map_preview);
    }

    /**
     * Returns 17 entries, one per type except none and map_activity, in the order added below.
     * Each constructor call resolves its strings immediately, so the controller's context must be
     * usable when this runs. A new list and new records are built on every call.
     */
    public static List<WidgetData> getWidgetList(ModulesController controller) {

        List<WidgetData> widgets = new ArrayList<>();

        widgets.add(new WidgetData(controller.getContext(), WidgetType.speed));
        widgets.add(new WidgetData(controller.getContext(), WidgetType.map));
        widgets.add(new WidgetData(controller.getContext(), WidgetType.trip));
        widgets.add(new WidgetData(controller.getContext(), WidgetType.apps));
        widgets.add(new WidgetData(controller.getContext(), WidgetType.media_control));
        widgets.add(new WidgetData(controller.getContext(), WidgetType.numeric_gps_obd));
        widgets.add(new WidgetData(controller.getContext(), WidgetType.heading));
        widgets.add(new WidgetData(controller.getContext(), WidgetType.obd_rpm));
        widgets.add(new WidgetData(controller.getContext(), WidgetType.notification_list));
        widgets.add(new WidgetData(controller.getContext(), WidgetType.system));
        widgets.add(new WidgetData(controller.getContext(), WidgetType.clock));
        widgets.add(new WidgetData(controller.getContext(), WidgetType.odometer));
        widgets.add(new WidgetData(controller.getContext(), WidgetType.fav_locations));
        widgets.add(new WidgetData(controller.getContext(), WidgetType.tpms));
        widgets.add(new WidgetData(controller.getContext(), WidgetType.powerbox));
        widgets.add(new WidgetData(controller.getContext(), WidgetType.obd_fuel));
        widgets.add(new WidgetData(controller.getContext(), WidgetType.empty));

        return widgets;

    }

    /**
     * Converts a stored integer id to a type. Ids run 0 through 18, with 11 unassigned. Any value
     * outside the table, including 11 or a negative number, returns none rather than throwing; for
     * example, 13 gives empty and 11 gives none.
     */
    public static WidgetType getWidgetTypeById(int widgetType) {
        switch (widgetType) {
            case 0:
                return WidgetType.speed;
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
            case 8:
                return WidgetType.notification_list;
            case 9:
                return WidgetType.system;
            case 10:
                return WidgetType.clock;
            case 12:
                return WidgetType.map_activity;
            case 13:
                return WidgetType.empty;
            case 14:
                return WidgetType.odometer;
            case 15:
                return WidgetType.fav_locations;
            case 16:
                return WidgetType.tpms;
            case 17:
                return WidgetType.powerbox;
            case 18:
                return WidgetType.obd_fuel;
            default:
                return WidgetType.none;
        }
    }

    /**
     * Inverse of getWidgetTypeById for every assigned id. Both switches must change together, or a
     * type saved as one number will load back as another.
     */
    public static int getWidgetTypeIdByType(WidgetType widgetType){

        switch (widgetType) {
            case speed:
                return 0;
            case map:
                return 1;
            case trip:
                return 2;
            case obd_rpm:
                return 3;
            case apps:
                return 4;
            case numeric_gps_obd:
                return 5;
            case heading:
                return 6;
            case media_control:
                return 7;
            case notification_list:
                return 8;
            case system:
                return 9;
            case clock:
                return 10;

            case map_activity:
                return 12;

            case empty:
                return 13;

            case odometer:
                return 14;

            case fav_locations:
                return 15;
            case tpms:
                return 16;
            case powerbox:
                return 17;
            case obd_fuel:
                return 18;
            // Reached only for none. It returns 0, the id of speed, so
            // getWidgetTypeById(getWidgetTypeIdByType(none)) gives speed rather than none.
            default:
                return 0;
        }
    }

    /**
     * Builds the live widget for a type placed in a panel. position is passed only to the apps,
     * numeric, system and places widgets. map receives neither the container nor the panel,
     * and empty only the panel.
     */
    public static Widget getWidgetByPrefValue(ModulesController modulesController, WidgetType widgetType, WidgetPanels widgetPanel, int position, View widgetsContainer) {
        // Each call constructs a new widget instance, so calling twice for the same slot yields
        // two independent widgets.
        switch (widgetType) {
            case map:
                return new MapEmpty(modulesController);
            case speed:
                return new Speed(modulesController, widgetsContainer, widgetPanel);
            case trip:
                return new Trip(modulesController, widgetsContainer, widgetPanel);
            case apps:
                return new AppsWidget(modulesController, widgetsContainer, widgetPanel, position);
            // heading receives the container but never the panel or position; the panel only
            // selects the UI mode.
            case heading:
                // Portrait center_top slot uses the compact roadbook layout
                if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape) || widgetPanel != WidgetPanels.center_top) {
                    // For example, a portrait heading in right_panel still takes this full branch,
                    // because only the center_top slot in portrait switches layout.
                    return new Heading(modulesController, widgetsContainer, Heading.heading_ui_mode.full);
                } else {
                    return new Heading(modulesController, widgetsContainer, Heading.heading_ui_mode.roadbook_short);
                }
            // obd_rpm and obd_fuel are bottom-only, so their constructors take no panel argument.
            case obd_rpm:
                return new RpmBar(modulesController, widgetsContainer);
            case numeric_gps_obd:
                return new NumericGpsObd(modulesController, widgetsContainer, widgetPanel, position);
            case media_control:
                return new MediaControl(modulesController, widgetsContainer, widgetPanel);
            case notification_list:
                return new NotificationList(modulesController, widgetsContainer, widgetPanel);
            case system:
                return new SystemWidget(modulesController, widgetsContainer, widgetPanel, position);
            case clock:
                return new BigClock(modulesController, widgetsContainer, widgetPanel);
            case map_activity:
                return new MapActivityProgress(modulesController, widgetsContainer, widgetPanel);
            case odometer:
                return new Odometer(modulesController, widgetsContainer, widgetPanel);
            case fav_locations:
                return new FavLocations(modulesController, widgetsContainer, widgetPanel, position);
            case tpms:
                return new TPMS(modulesController, widgetsContainer, widgetPanel);
            case powerbox:
                return new PowerBox(modulesController, widgetsContainer, widgetPanel);
            case obd_fuel:
                return new FuelBar(modulesController, widgetsContainer);
            // EmptySlot is the only widget built without the shared container.
            case empty:
                return new EmptySlot(modulesController, widgetPanel);
        }
        // Reached only for none, so a caller passing the result of an unknown id must handle null.
        return null;
    }

}
