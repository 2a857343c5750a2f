/*
 * Maps remote action keys to a display group, and each group to a theme colour, an icon and a
 * title resource; keys also map directly to their own icon. A caller typically takes a key through
 * groupOf, then passes the resulting group string to groupDescRes, groupIconRes or groupTitleRes.
 * Every lookup is a pure static switch with no shared state, and every one maps null or an
 * unlisted value to the "system" result, so callers never receive an error. groupOf returns only
 * strings found in GROUPS, so its output is always a valid input for the group lookups.
 */
package com.renvaren.dmdplayground.devices.remote;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.renvaren.dmdplayground.ResourceIds;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.ThemeManager;

import java.util.Arrays;
import java.util.List;

/**
 * Metadata for remote action keys: group, colours, icon and label.
 *
 * <p>{@link #groupOf} is the single top-level taxonomy (safety / navigation /
 * devices / save / map / media / trip / system). Accessors are static.
 */
public abstract class RemoteButtonMap {

    /** The group keys. */
    public static final String[] GROUPS = {
            "safety", "navigation", "devices", "save", "map", "media", "trip", "system"
    };

    /**
     * The groups — {@link #groupOf} only ever emits these.
     */
    public static List<String> groups() {
        // Arrays.asList wraps GROUPS without copying, so the list is fixed-size: add and remove
        // throw, and set writes through to the shared static array. The order matches GROUPS.
        return Arrays.asList(GROUPS);
    }

    /**
     * Theme colour for a group.
     */
    @ColorInt
    public static int groupDescRes(String group) {
        // A null group gets the same teal as "system" and any unlisted group, so callers can pass
        // groupOf's result or a raw string without checking it first.
        if (group == null) return ThemeManager.getTealColor();
        switch (group) {
            case "save": return ThemeManager.getPinkColor();
            case "safety": return ThemeManager.getOrangeColor();
            case "map": return ThemeManager.getLinkColor();
            case "trip": return ThemeManager.getGreenColor();
            case "media": return ThemeManager.getProgressColor();
            case "devices": return ThemeManager.getTertiaryColor();
            case "navigation": return ThemeManager.getYellowColor();
            // "system" falls through to default, so it returns exactly what an unknown group does.
            // Giving "system" its own colour needs its own return here.
            case "system":
            default: return ThemeManager.getTealColor();
        }
    }

    /**
     * Top-level group of an action key. Unknown keys fall into
     * {@code system}.
     */
    public static String groupOf(@Nullable String key) {
        // Null keys take the same "system" group as unknown keys.
        if (key == null) return "system";
        // This check runs before the switch, so any key it accepts is grouped as "devices"
        // whatever case it might otherwise match. It keeps camera-record keys consistent with
        // actionLabelRes, which gives them one shared icon.
        if (QuickActionStore.isCameraRecordKey(key)) return "devices";
        switch (key) {
            case "pt_avisos_danger_map":
            case "cat_avisos_danger_map":
            case "vic_avisos_danger_map":
            case "pt_avisos_no_ride":
            case "cat_avisos_closures":
            case "rider_report":
            case "fixed_help_me":
            case "fixed_view_active_group":
            case "toggle_user_speed":
                // Example: groupOf("rider_report") reaches this return and yields "safety".
                // groupDescRes then maps that to the orange colour.
                return "safety";
            case "toggle_map_layer":
            case "toggle_map_theme":
            case "toggle_follow":
            case "toggle_auto_zoom":
            case "toggle_distance_circles":
            case "toggle_hillshading":
            case "toggle_precipitation":
            case "toggle_esri_satellite":
            case "toggle_second_map":
            case "toggle_offline_content":
            case "toggle_tilt_map":
                return "map";
            case "fixed_change_routing_profile":
            case "fixed_skip_next_route_point":
            case "fixed_finish_navigation":
            case "fixed_invert_direction":
            case "toggle_nav_voice":
                return "navigation";
            case "entry_recorder_add_waypoint":
            case "entry_recorder_new_track":
            case "gpx_recorder":
            case "voice_note":
            case "quick_save_location":
            case "improve_map":
                return "save";
            case "media_play_pause":
            case "media_next":
                return "media";
            case "trip_switch":
            case "trip_reset":
                return "trip";
            // These named recording keys are listed separately from the isCameraRecordKey check
            // above; both paths end in "devices".
            case "fixed_record_all_cameras":
            case "fixed_dji_record":
            case "fixed_insta360_record":
            case "fixed_bmw_sensor_details":
            case "fixed_tenere_abs":
                return "devices";
            // The keys listed from here fall through to default together with every unlisted key.
            // Removing one of these labels changes no result. A newly added key with no case of
            // its own lands in "system".
            case "switch_app":
            case "close_dmd2":
            case "toggle_screen_touch":
            case "fixed_toggle_map_home":
            case "fixed_toggle_map_roadbook":
            case "fixed_toggle_map_devices":
            case "go_to_device_home":
            case "toggle_app_theme":
            case "toggle_bottom_menu":
            default:
                return "system";
        }
    }

    /**
     * Icon for each action key.
     */
    @DrawableRes
    public static int actionLabelRes(String key) {
        // Null returns the generic system icon, the same one the default branch gives unknown
        // keys.
        if (key == null) return ResourceIds.ic_system;
        // Camera-record keys share one icon.
        if (QuickActionStore.isCameraRecordKey(key)) return ResourceIds.ic_camera_record;
        switch (key) {
            case "switch_app":                  return ResourceIds.ic_switch_app;
            case "close_dmd2":                  return ResourceIds.ic_close_app;
            case "toggle_screen_touch":         return ResourceIds.ic_screen_touch;
            // The three map-toggle keys share the switch-app icon with "switch_app" rather than
            // having their own.
            case "fixed_toggle_map_home":
            case "fixed_toggle_map_roadbook":
            case "fixed_toggle_map_devices":    return ResourceIds.ic_switch_app;
            case "go_to_device_home":           return ResourceIds.ic_device_home;
            case "toggle_app_theme":            return ResourceIds.ic_app_theme;
            case "toggle_bottom_menu":          return ResourceIds.ic_bottom_menu;
            case "pt_avisos_danger_map":
            case "cat_avisos_danger_map":
            case "vic_avisos_danger_map":       return ResourceIds.ic_danger_map;
            case "pt_avisos_no_ride":
            case "cat_avisos_closures":         return ResourceIds.ic_closures;
            case "toggle_map_layer":
            // The satellite toggle reuses the map-layer icon, so the two keys look the same in the
            // UI.
            case "toggle_esri_satellite":       return ResourceIds.ic_map_layer;
            case "toggle_map_theme":            return ResourceIds.ic_map_theme;
            case "toggle_follow":               return ResourceIds.ic_follow;
            case "toggle_auto_zoom":            return ResourceIds.ic_auto_zoom;
            case "toggle_distance_circles":     return ResourceIds.ic_distance_circles;
            case "toggle_hillshading":          return ResourceIds.ic_hillshading;
            case "toggle_precipitation":        return ResourceIds.ic_precipitation;
            case "toggle_second_map":           return ResourceIds.ic_second_map;
            case "toggle_offline_content":      return ResourceIds.ic_offline_content;
            case "toggle_tilt_map":             return ResourceIds.ic_tilt_map;
            case "improve_map":                 return ResourceIds.ic_improve_map;
            case "fixed_change_routing_profile":return ResourceIds.ic_routing_profile;
            case "fixed_skip_next_route_point": return ResourceIds.ic_skip_route_point;
            case "fixed_finish_navigation":     return ResourceIds.ic_finish_navigation;
            case "fixed_invert_direction":      return ResourceIds.ic_invert_direction;
            case "toggle_nav_voice":            return ResourceIds.ic_nav_voice;
            case "entry_recorder_add_waypoint": return ResourceIds.ic_add_waypoint;
            case "entry_recorder_new_track":    return ResourceIds.ic_new_track;
            case "gpx_recorder":                return ResourceIds.ic_gpx_recorder;
            case "voice_note":                  return ResourceIds.ic_voice_note;
            case "quick_save_location":         return ResourceIds.ic_quick_save_location;
            case "media_play_pause":            return ResourceIds.ic_play_pause;
            case "media_next":                  return ResourceIds.ic_media_next;
            case "trip_switch":                 return ResourceIds.ic_trip_switch;
            case "trip_reset":                  return ResourceIds.ic_trip_reset;
            // These three keys share ic_record_cameras, which is separate from the
            // ic_camera_record icon used by keys the camera-record check accepts.
            case "fixed_record_all_cameras":
            case "fixed_dji_record":
            case "fixed_insta360_record":       return ResourceIds.ic_record_cameras;
            // This key returns the same icon as "toggle_follow".
            case "fixed_bmw_sensor_details":    return ResourceIds.ic_follow;
            case "fixed_tenere_abs":            return ResourceIds.ic_tenere_abs;
            case "toggle_user_speed":           return ResourceIds.ic_user_speed;
            case "rider_report":                return ResourceIds.ic_rider_report;
            case "fixed_help_me":               return ResourceIds.ic_help_me;
            case "fixed_view_active_group":     return ResourceIds.ic_active_group;
            // An unlisted key gets ic_system, which is also the icon groupIconRes returns for the
            // "system" group.
            default:                            return ResourceIds.ic_system;
        }
    }

    /** Icon for a group. */
    @DrawableRes
    public static int groupIconRes(String group) {
        // Null, "system" and any unlisted group all return ic_system.
        if (group == null) return ResourceIds.ic_system;
        switch (group) {
            case "system":     return ResourceIds.ic_system;
            case "safety":     return ResourceIds.ic_group_safety;
            case "navigation": return ResourceIds.ic_group_navigation;
            case "devices":    return ResourceIds.ic_group_devices;
            case "save":       return ResourceIds.ic_group_save;
            case "map":        return ResourceIds.ic_group_map;
            case "media":      return ResourceIds.ic_group_media;
            case "trip":       return ResourceIds.ic_group_trip;
            default:           return ResourceIds.ic_system;
        }
    }

    /** Title resource for a group. */
    @StringRes
    public static int groupTitleRes(String group) {
        // A null group gets the default title, as do "system" and any unlisted group. The group
        // lookups therefore all treat an unknown group as "system".
        if (group == null) return ResourceIds2.remote_group_title_default;
        switch (group) {
            case "system":     return ResourceIds2.remote_group_title_default;
            case "safety":     return ResourceIds2.remote_group_title_safety;
            case "navigation": return ResourceIds2.remote_group_title_navigation;
            case "devices":    return ResourceIds2.remote_group_title_devices;
            case "save":       return ResourceIds2.remote_group_title_save;
            case "map":        return ResourceIds2.remote_group_title_map;
            case "media":      return ResourceIds2.remote_group_title_media;
            case "trip":       return ResourceIds2.remote_group_title_trip;
            // An unlisted group that is not in GROUPS still gets the default title here instead of
            // an error, matching the colour and icon fallbacks.
            default:           return ResourceIds2.remote_group_title_default;
        }
    }
}
