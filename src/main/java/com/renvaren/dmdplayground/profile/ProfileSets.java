package com.renvaren.dmdplayground.profile;

import java.util.Set;

/**
 * The preference files a profile holds, grouped by what they cover.
 */
public abstract class ProfileSets {

    private static final String REMOTE_PREFIX = "remote_keymap";

    /**
     * Listed in WARNINGS, so containsOther never counts it as another file.
     */
    private static final String IDENTITY_KEY = "__identity__";

    /**
     * "obd_user_config" is in both HOME and DEVICE, so either group matches it.
     */
    public static final Set HOME = ImmutableSet3.of("HomeSettings", "obd_user_config", "home_obd_config");
    public static final Set DEVICE = ImmutableSet7.of("DeviceStore", "obd_user_config", "tpms_sensors", "camera_prefs",
            "PowerBoxPrefs", "FuelSimulator", "Maintenance");
    public static final Set MAP = SetOf8.of("road_zoom_prefs", "road_colour_prefs", "poi_zoom_prefs",
            "label_zoom_prefs", "map_scale_prefs", "map_overlays", "online_layers", "auto_poi");
    public static final Set TRIP_FILES = SetOf3.of("TripData", "unit_utils_prefs", "display_utils_prefs");
    public static final Set WARNINGS = SetOf5.of("gpx_warnings", "gpx_rerouting", "map_warnings", "fuel_warnings",
            IDENTITY_KEY);
    public static final Set APP = SetOf6.of("DMDPlayground", "AdventureSettings", "routing_profile_prefs",
            "quick_actions", "gpx_recording_state", "bmw_sync_box");

    /**
     * True when {@code names} holds anything outside the home, device, map,
     * trip and warning groups that is not a remote keymap.
     */
    public static boolean containsOther(Set names) {
        // A non-String element throws ClassCastException here. An empty set returns false.
        for (String name : (Set<String>) names) {
            // Any name starting with the remote keymap prefix matches, whatever follows it.
            if (name.startsWith(REMOTE_PREFIX) || HOME.contains(name) || DEVICE.contains(name)
                    || MAP.contains(name) || TRIP_FILES.contains(name) || WARNINGS.contains(name)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /** True when any of {@code names} is in {@code group}. */
    public static boolean containsAny(Set names, Set group) {
        for (String name : (Set<String>) names) {
            if (group.contains(name)) return true;
        }
        return false;
    }

    /**
     * True for any device-group file or any remote keymap.
     */
    public static boolean containsDeviceSettings(Set names) {
        for (String name : (Set<String>) names) {
            if (DEVICE.contains(name)) return true;
            if (name.startsWith(REMOTE_PREFIX)) return true;
        }
        return false;
    }

    /** True when the routing profile's file is among {@code names}. */
    public static boolean affectsRouting(Set names) {
        return names.contains("routing_profile_prefs");
    }

    /** True when any map file is among {@code names}. */
    public static boolean affectsMap(Set names) {
        return containsAny(names, MAP);
    }
}
