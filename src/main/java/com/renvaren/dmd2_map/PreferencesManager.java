/*
 * Wraps two SharedPreferences stores behind typed getters and setters. One is a private map store
 * that the class opens itself, and the other is an app store handed in by the caller. Map layers,
 * POI, track, routing, camera and last-position values are read from and written to the map store;
 * the app store is only read here. Every setter writes with apply(), so the new value is visible
 * to the next read at once while the disk write happens in the background. Some size defaults
 * depend on the R.bool.isTablet resource, and doubles are kept as long bit patterns because
 * SharedPreferences has no double type.
 */
package com.renvaren.dmd2_map;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds no cached values. Each getter reads its store on every call, so a change made through any
 * editor on the same store shows up on the next call.
 */
public class PreferencesManager {

    /**
     * Kept only for resource lookups: the isTablet flag picks device-specific defaults in several
     * size getters.
     */
    private final Context context;
    /**
     * Opened in the constructor with MODE_PRIVATE. It backs every map, track, routing and position
     * setting.
     */
    private final SharedPreferences mapPreferences;
    /**
     * Supplied by the caller and only read here; there are no setters for its keys in this class.
     */
    private final SharedPreferences appPreferences;

    /**
     * The map store name is the package name plus "_map_preferences", so package p gives
     * "p_map_preferences". Android returns one shared instance per name within a process, so
     * several managers built from the same Context see the same map values.
     */
    public PreferencesManager(Context context, SharedPreferences preferences) {
        this.context = context;
        appPreferences = preferences;
        mapPreferences = context.getSharedPreferences(context.getPackageName() + "_map_preferences", Context.MODE_PRIVATE);
    }

    public SharedPreferences getMapPreferences() {
        return mapPreferences;
    }

    public SharedPreferences getAppPreferences() {
        return appPreferences;
    }

    /**
     * Defaults to true when the key is absent. The key text must stay exactly as written, or
     * stored choices are no longer found and the default comes back.
     */
    public boolean get3dBuildingsLayer() {
        return getMapPreferences().getBoolean("3DBuildings", true);
    }

    public void set3dBuildingsLayer(boolean state) {
        getMapPreferences().edit().putBoolean("3DBuildings", state).apply();
    }

    /**
     * Read and stored independently of the 3DBuildings flag; nothing here makes shadows depend on
     * buildings being enabled.
     */
    public boolean get3dBuildingsLayerShadows() {
        return getMapPreferences().getBoolean("3DBuildingsShadows", false);
    }

    public void set3dBuildingsLayerShadows(boolean state) {
        getMapPreferences().edit().putBoolean("3DBuildingsShadows", state).apply();
    }

    public void setHillShading(boolean state) {
        getMapPreferences().edit().putBoolean("HillShading", state).apply();
    }

    public boolean getHillShading() {
        return getMapPreferences().getBoolean("HillShading", false);
    }

    /**
     * The value is returned as stored, with no clamping to any range.
     */
    public float getHillShadingTransparency() {
        // Default to 0.3 if not set
        return getMapPreferences().getFloat("hillshading_transparency", 0.3f);
    }

    public void setHillShadingTransparency(float transparency) {
        getMapPreferences().edit().putFloat("hillshading_transparency", transparency).apply();
    }

    public void setOnlineTile(boolean state) {
        getMapPreferences().edit().putBoolean("OnlineTile", state).apply();
    }

    public boolean getOnlineTile() {
        return getMapPreferences().getBoolean("OnlineTile", false);
    }

    /**
     * The tablet check runs on every call, but it only picks the fallback. Unset, a phone gets 1.2
     * and a tablet gets 1.5. Once setMapScale has stored a value, that value is returned on both
     * kinds of device.
     */
    public float getMapScale() {
        if (!context.getResources().getBoolean(R.bool.isTablet))
            return getMapPreferences().getFloat("map_scale", 1.2f);
        else
            return getMapPreferences().getFloat("map_scale", 1.5f);
    }

    public void setMapScale(float scale) {
        getMapPreferences().edit().putFloat("map_scale", scale).apply();
    }

    public boolean getLabelsLayers() {
        return getMapPreferences().getBoolean("Labels", true);
    }

    public void setLabelsLayers(boolean state) {
        getMapPreferences().edit().putBoolean("Labels", state).apply();
    }

    /**
     * Same pattern as getMapScale. Unset, the fallback is 0.85 on phones and 0.9 on tablets; any
     * stored labels_scale overrides both.
     */
    public float getLabelsScale() {
        if (!context.getResources().getBoolean(R.bool.isTablet))
        return getMapPreferences().getFloat("labels_scale", 0.85f);
    else
            return getMapPreferences().getFloat("labels_scale", 0.9f);
    }

    public void setLabelsScale(float scale) {
        getMapPreferences().edit().putFloat("labels_scale", scale).apply();
    }

    public boolean getPoiLayers() {
        return getMapPreferences().getBoolean("poi_icons", true);
    }

    public void setPoiLayers(boolean state) {
        getMapPreferences().edit().putBoolean("poi_icons", state).apply();
    }

    /**
     * Uses one default of 1.65 for every device, with no tablet switch.
     */
    public float getPoiScale() {
        return getMapPreferences().getFloat("poi_scale", 1.65f);
    }

    public void setPoiScale(float scale) {
        getMapPreferences().edit().putFloat("poi_scale", scale).apply();
    }

    /**
     * Unlike the other size defaults, the phone fallback is larger here: 6 on phones and 5 on
     * tablets, until a value is stored.
     */
    public float getLocationIconScale() {
        if (!context.getResources().getBoolean(R.bool.isTablet))
            return getMapPreferences().getFloat("location_icon_scale", 6f);
        else
            return getMapPreferences().getFloat("location_icon_scale", 5f);
    }

    public void setLocationIconScale(float scale) {
        getMapPreferences().edit().putFloat("location_icon_scale", scale).apply();
    }

    /**
     * Uses the same map store as the icon scale but is a separate key, so the two can be changed
     * independently.
     */
    public void setLocationIconPrecision(boolean state) {
        getMapPreferences().edit().putBoolean("location_icon_precision", state).apply();
    }

    public boolean getLocationIconPrecision() {
        return getMapPreferences().getBoolean("location_icon_precision", true);
    }

    /**
     * Among the POI priority flags only fuel defaults to true; every other priority key below
     * defaults to false until set.
     */
    public boolean getPoiPriorityFuel() {
        return getMapPreferences().getBoolean("poi_priority_fuel", true);
    }

    public void setPoiPriorityFuel(boolean state) {
        getMapPreferences().edit().putBoolean("poi_priority_fuel", state).apply();
    }

    public boolean getPoiPriorityHospital() {
        return getMapPreferences().getBoolean("poi_priority_hospital", false);
    }

    public void setPoiPriorityHospital(boolean state) {
        getMapPreferences().edit().putBoolean("poi_priority_hospital", state).apply();
    }

    public boolean getPoiPriorityPeaks() {
        return getMapPreferences().getBoolean("poi_priority_peaks", false);
    }

    public void setPoiPriorityPeaks(boolean state) {
        getMapPreferences().edit().putBoolean("poi_priority_peaks", state).apply();
    }

    public boolean getPoiPriorityParking() {
        return getMapPreferences().getBoolean("poi_priority_parking", false);
    }

    public void setPoiPriorityParking(boolean state) {
        getMapPreferences().edit().putBoolean("poi_priority_parking", state).apply();
    }

    public boolean getPoiPriorityRestaurant() {
        return getMapPreferences().getBoolean("poi_priority_restaurant", false);
    }

    public void setPoiPriorityRestaurant(boolean state) {
        getMapPreferences().edit().putBoolean("poi_priority_restaurant", state).apply();
    }

    public boolean getPoiPriorityCafe() {
        return getMapPreferences().getBoolean("poi_priority_cafe", false);
    }

    public void setPoiPriorityCafe(boolean state) {
        getMapPreferences().edit().putBoolean("poi_priority_cafe", state).apply();
    }

    public boolean getPoiPriorityPub() {
        return getMapPreferences().getBoolean("poi_priority_pub", false);
    }

    public void setPoiPriorityPub(boolean state) {
        getMapPreferences().edit().putBoolean("poi_priority_pub", state).apply();
    }

    public boolean getPoiPriorityHotel() {
        return getMapPreferences().getBoolean("poi_priority_hotel", false);
    }

    public void setPoiPriorityHotel(boolean state) {
        getMapPreferences().edit().putBoolean("poi_priority_hotel", state).apply();
    }

    public boolean getPoiPriorityHostel() {
        return getMapPreferences().getBoolean("poi_priority_hostel", false);
    }

    public void setPoiPriorityHostel(boolean state) {
        getMapPreferences().edit().putBoolean("poi_priority_hostel", state).apply();
    }

    public boolean getPoiPriorityCamping() {
        return getMapPreferences().getBoolean("poi_priority_camping", false);
    }

    public void setPoiPriorityCamping(boolean state) {
        getMapPreferences().edit().putBoolean("poi_priority_camping", state).apply();
    }

    public boolean getPoiPrioritySuperMarket() {
        return getMapPreferences().getBoolean("poi_priority_supermarket", false);
    }

    public void setPoiPrioritySuperMarket(boolean state) {
        getMapPreferences().edit().putBoolean("poi_priority_supermarket", state).apply();
    }

    public boolean getPoiPriorityAttraction() {
        return getMapPreferences().getBoolean("poi_priority_attraction", false);
    }

    public void setPoiPriorityAttraction(boolean state) {
        getMapPreferences().edit().putBoolean("poi_priority_attraction", state).apply();
    }

    public boolean getPoiPriorityViewPoint() {
        return getMapPreferences().getBoolean("poi_priority_viewpoint", false);
    }

    public void setPoiPriorityViewPoint(boolean state) {
        getMapPreferences().edit().putBoolean("poi_priority_viewpoint", state).apply();
    }

    public boolean getPoiPriorityAtm() {
        return getMapPreferences().getBoolean("poi_priority_atm", false);
    }

    public void setPoiPriorityAtm(boolean state) {
        getMapPreferences().edit().putBoolean("poi_priority_atm", state).apply();
    }

    public boolean getPoiPriorityBank() {
        return getMapPreferences().getBoolean("poi_priority_bank", false);
    }

    public void setPoiPriorityBank(boolean state) {
        getMapPreferences().edit().putBoolean("poi_priority_bank", state).apply();
    }

    public boolean getPoiPriorityMonument() {
        return getMapPreferences().getBoolean("poi_priority_monument", false);
    }

    public void setPoiPriorityMonument(boolean state) {
        getMapPreferences().edit().putBoolean("poi_priority_monument", state).apply();
    }

    public boolean getPoiPriorityGates() {
        return getMapPreferences().getBoolean("poi_priority_gates", false);
    }

    public void setPoiPriorityGates(boolean state) {
        getMapPreferences().edit().putBoolean("poi_priority_gates", state).apply();
    }

    public boolean getPoiPriorityWater() {
        return getMapPreferences().getBoolean("poi_priority_water", false);
    }

    public void setPoiPriorityWater(boolean state) {
        getMapPreferences().edit().putBoolean("poi_priority_water", state).apply();
    }

    public boolean getPoiPriorityToilets() {
        return getMapPreferences().getBoolean("poi_priority_toilets", false);
    }

    public void setPoiPriorityToilets(boolean state) {
        getMapPreferences().edit().putBoolean("poi_priority_toilets", state).apply();
    }

    public boolean getPoiPriorityBorderControl() {
        return getMapPreferences().getBoolean("poi_priority_bordercontrol", false);
    }

    public void setPoiPriorityBorderControl(boolean state) {
        getMapPreferences().edit().putBoolean("poi_priority_bordercontrol", state).apply();
    }

    /**
     * Returns whatever string was stored, with no check against known theme names. The default is
     * "topo_light".
     */
    public String getMapTheme() {
        return getMapPreferences().getString("MapTheme", "topo_light");
    }

    public void setMapTheme(String theme) {
        getMapPreferences().edit().putString("MapTheme", theme).apply();
    }

    /**
     * Stored as an int under a key separate from MapTheme, so theme and style are changed
     * independently. The default is 0.
     */
    public int getMapStyle() {
        return getMapPreferences().getInt("MapThemeStyle", 0);
    }

    public void setMapStyle(int style) {
        getMapPreferences().edit().putInt("MapThemeStyle", style).apply();
    }

    /**
     * The getter reads the key "topo_burn_contrast" and the setter writes the same key, default
     * false.
     */
    public boolean getTopoBurnDevice() {
        return getMapPreferences().getBoolean("topo_burn_contrast", false);
    }

    public void setTopoBurnDevice(boolean state) {
        getMapPreferences().edit().putBoolean("topo_burn_contrast", state).apply();
    }

    public boolean getTopoHighContrast() {
        return getMapPreferences().getBoolean("topo_high_contrast", false);
    }

    public void setTopoHighContrast(boolean state) {
        getMapPreferences().edit().putBoolean("topo_high_contrast", state).apply();
    }

    /**
     * Contour lines and the motorway toggle below default to true; the other topo flags default to
     * false.
     */
    public boolean getTopoContourLines() {
        return getMapPreferences().getBoolean("topo_contour_line", true);
    }

    public void setTopoContourLines(boolean state) {
        getMapPreferences().edit().putBoolean("topo_contour_line", state).apply();
    }

    public boolean getTopoUnpavedHighlight() {
        return getMapPreferences().getBoolean("topo_unpaved_highlight", false);
    }

    public void setTopoUnpavedHighlight(boolean state) {
        getMapPreferences().edit().putBoolean("topo_unpaved_highlight", state).apply();
    }

    public boolean getTopoShowMotorWay() {
        return getMapPreferences().getBoolean("topo_show_motorway", true);
    }

    public void setTopoShowMotorWay(boolean state) {
        getMapPreferences().edit().putBoolean("topo_show_motorway", state).apply();
    }

    /**
     * Returns a constant true and does not consult the map store.
     */
    public boolean getTopoShowPrimary() {
        return true;
    }

    public void setTopoShowPrimary(boolean state) {
        getMapPreferences().edit().putBoolean("topo_show_primary", state).apply();
    }

    /**
     * Returns a constant true and does not consult the map store.
     */
    public boolean getTopoShowSecondary() {
        return true;
    }

    public void setTopoShowSecondary(boolean state) {
        getMapPreferences().edit().putBoolean("topo_show_secondary", state).apply();
    }

    /**
     * Returned as stored, with 18.0 when absent; no limits are applied here.
     */
    public float getZoomLevel() {
        return getMapPreferences().getFloat("map_zoom_level", 18.0f);
    }

    public void setZoomLevel(float zoom) {
        getMapPreferences().edit().putFloat("map_zoom_level", zoom).apply();
    }

    /**
     * Returned as stored, with 35.0 when absent; no limits are applied here.
     */
    public float getTilt() {
        return getMapPreferences().getFloat("map_tilt_level", 35.0f);
    }

    public void setTilt(float tilt) {
        getMapPreferences().edit().putFloat("map_tilt_level", tilt).apply();
    }


    /**
     * An int mode with default 2; the meaning of each number is defined by the callers.
     */
    public int getFollowLocationState() {
        return getMapPreferences().getInt("map_follow_location_state", 2);
    }

    public void setFollowLocationState(int state) {
        getMapPreferences().edit().putInt("map_follow_location_state", state).apply();
    }

    /**
     * Decoded through getDouble. An absent key and a stored 0.0 both read back as 0.0, so the two
     * cases cannot be told apart here.
     */
    public double getLastKnownLat() {
        return getDouble(getMapPreferences(), "last_known_lat", 0);
    }

    /**
     * Latitude and longitude go through separate editors and separate apply() calls, so they are
     * two independent writes rather than one atomic pair.
     */
    public void setLastKnownLat(double lat) {
        putDouble(getMapPreferences().edit(), "last_known_lat", lat);
    }

    public double getLastKnownLng() {
        return getDouble(getMapPreferences(), "last_known_lng", 0);
    }

    public void setLastKnownLng(double lng) {
        putDouble(getMapPreferences().edit(), "last_known_lng", lng);
    }

    /**
     * Stores the exact IEEE 754 bits as a long, so the round trip loses no precision. For example,
     * 1.0 is stored as the long 0x3FF0000000000000 and decodes back to exactly 1.0.
     */
    private static void putDouble(final SharedPreferences.Editor edit, final String key,
                                  final double value) {
        edit.putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    /**
     * The default is converted to bits and back, so a default of 0 comes back as 0.0. If the key
     * was ever written as a type other than long, getLong throws ClassCastException instead of
     * returning the default.
     */
    private static double getDouble(final SharedPreferences prefs, final String key,
                                    final double defaultValue) {
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(defaultValue)));
    }

    //gpx settings
    public boolean getShowTrack() {
        // The getter and setShowTracks share the key "show_tracks", even though their names differ
        // in number. The default is true.
        return getMapPreferences().getBoolean("show_tracks", true);
    }

    public void setShowTracks(boolean state) {
        getMapPreferences().edit().putBoolean("show_tracks", state).apply();
    }

    public boolean getShowTrackArrows() {
        return getMapPreferences().getBoolean("show_tracks_arrows", true);
    }

    public void setShowTrackArrows(boolean state) {
        getMapPreferences().edit().putBoolean("show_tracks_arrows", state).apply();
    }

    public boolean getShowWaypoints() {
        return getMapPreferences().getBoolean("show_waypoints", true);
    }

    public void setShowWaypoints(boolean state) {
        getMapPreferences().edit().putBoolean("show_waypoints", state).apply();
    }

    public boolean getShowWaypointsTitles() {
        return getMapPreferences().getBoolean("show_waypoints_titles", true);
    }

    public void setShowWaypointsTitles(boolean state) {
        getMapPreferences().edit().putBoolean("show_waypoints_titles", state).apply();
    }

    /**
     * Defaults to true, unlike most of the boolean track flags that follow.
     */
    public boolean getHideWaypointsLowZoom() {
        return getMapPreferences().getBoolean("hide_waypoints_low_zoom", true);
    }

    public void setHideWaypointsLowZoom(boolean state) {
        getMapPreferences().edit().putBoolean("hide_waypoints_low_zoom", state).apply();
    }

    /**
     * Unset, the width is 5.5 on phones and 7 on tablets; a stored value wins on either device.
     */
    public float getTrackWidth() {
        if (!context.getResources().getBoolean(R.bool.isTablet))
            return getMapPreferences().getFloat("track_width", 5.5f);
        else
            return getMapPreferences().getFloat("track_width", 7f);
    }

    public void setTrackWidth(float value) {
        getMapPreferences().edit().putFloat("track_width", value).apply();
    }

    /**
     * Stored and returned without clamping; the default of 1.0 is used when absent.
     */
    public float getTrackTransparency() {
        return getMapPreferences().getFloat("track_transparency", 1.0f);
    }

    public void setTrackTransparency(float value) {
        getMapPreferences().edit().putFloat("track_transparency", value).apply();
    }

    /**
     * Unset, the arrow size is 2.7 on phones and 4 on tablets; a stored value wins on either
     * device.
     */
    public float getTrackArrowSize() {
        if (!context.getResources().getBoolean(R.bool.isTablet))
            return getMapPreferences().getFloat("track_arrow_size", 2.7f);
        else
            return getMapPreferences().getFloat("track_arrow_size", 4f);
    }

    public void setTrackArrowSize(float value) {
        getMapPreferences().edit().putFloat("track_arrow_size", value).apply();
    }

    /**
     * Unset, the waypoint size is 0.59 on phones and 0.65 on tablets; a stored value wins on
     * either device.
     */
    public float getWaypointSize() {
        if (!context.getResources().getBoolean(R.bool.isTablet))
            return getMapPreferences().getFloat("waypoint_size", 0.59f);
        else
            return getMapPreferences().getFloat("waypoint_size", 0.65f);
    }

    public void setWaypointSize(float value) {
        getMapPreferences().edit().putFloat("waypoint_size", value).apply();
    }

    /**
     * This flag and the overwrite_user_color flag below are separate keys, both defaulting to
     * false; nothing here makes them exclusive of each other.
     */
    public boolean getOverwriteFileColor() {
        return getMapPreferences().getBoolean("overwrite_file_color", false);
    }

    public void setOverwriteFileColor(boolean state) {
        getMapPreferences().edit().putBoolean("overwrite_file_color", state).apply();
    }

    public boolean getOverwriteUserColor() {
        return getMapPreferences().getBoolean("overwrite_user_color", false);
    }

    public void setOverwriteUserColor(boolean state) {
        getMapPreferences().edit().putBoolean("overwrite_user_color", state).apply();
    }

    /**
     * Stored as an int with default 1 and no range check.
     */
    public int getDefaultTrackColor() {
        return getMapPreferences().getInt("default_track_color", 1);
    }

    public void setDefaultTrackColor(int color) {
        getMapPreferences().edit().putInt("default_track_color", color).apply();
    }

    public boolean getAutoLoadPoiOnTrack() {
        return getMapPreferences().getBoolean("auto_load_poi_on_track", false);
    }

    public void setAutoLoadPoiOnTrack(boolean state) {
        getMapPreferences().edit().putBoolean("auto_load_poi_on_track", state).apply();
    }

    public boolean getShowLineToTrack() {
        return getMapPreferences().getBoolean("gpx_show_line_to_track", true);
    }

    public void setShowLineToTrack(boolean state) {
        getMapPreferences().edit().putBoolean("gpx_show_line_to_track", state).apply();
    }

    public boolean getShowAutoDistanceWaypoint() {
        return getMapPreferences().getBoolean("gpx_auto_waypoint", false);
    }

    public void setShowAutoDistanceWaypoint(boolean state) {
        getMapPreferences().edit().putBoolean("gpx_auto_waypoint", state).apply();
    }

    public boolean getShowStartEndWaypoint() {
        return getMapPreferences().getBoolean("gpx_start_end_waypoint", false);
    }

    public void setShowStartEndWaypoint(boolean state) {
        getMapPreferences().edit().putBoolean("gpx_start_end_waypoint", state).apply();
    }

    /**
     * An int with default 3; the unit is not defined in this class, and the value is not checked
     * for zero or negative numbers.
     */
    public int getShowAutoDistanceInterval() {
        return getMapPreferences().getInt("gpx_auto_waypoint_distance", 3);
    }

    public void setShowAutoDistanceInterval(int value) {
        getMapPreferences().edit().putInt("gpx_auto_waypoint_distance", value).apply();
    }

    public boolean getShowWrongDirectionWarning() {
        return getMapPreferences().getBoolean("gpx_warning_wrong_direction", false);
    }

    public void setShowWrongDirectionWarning(boolean state) {
        getMapPreferences().edit().putBoolean("gpx_warning_wrong_direction", state).apply();
    }

    /**
     * The only warning flag here that defaults to true; wrong-direction, screen-flash and voice
     * warnings default to false.
     */
    public boolean getShowAwayFromTrackWarning() {
        return getMapPreferences().getBoolean("gpx_warning_away_from_track", true);
    }

    public void setShowAwayFromTrackWarning(boolean state) {
        getMapPreferences().edit().putBoolean("gpx_warning_away_from_track", state).apply();
    }

    public boolean getShowScreenFlashWarning() {
        return getMapPreferences().getBoolean("gpx_warning_screen_flash", false);
    }

    public void setShowScreenFlashWarning(boolean state) {
        getMapPreferences().edit().putBoolean("gpx_warning_screen_flash", state).apply();
    }

    public boolean getPlayVoiceWarning() {
        return getMapPreferences().getBoolean("gpx_warning_play_voice", false);
    }

    public void setPlayVoiceWarning(boolean state) {
        getMapPreferences().edit().putBoolean("gpx_warning_play_voice", state).apply();
    }

    /**
     * The master instruction flag defaults to true, while its flash and voice variants below
     * default to false.
     */
    public boolean getGPXInstructions() {
        return getMapPreferences().getBoolean("gpx_instructions_enable", true);
    }

    public void setGPXInstructions(boolean state) {
        getMapPreferences().edit().putBoolean("gpx_instructions_enable", state).apply();
    }

    public boolean getGPXInstructionsFlash() {
        return getMapPreferences().getBoolean("gpx_instructions_enable_flash", false);
    }

    public void setGPXInstructionsFlash(boolean state) {
        getMapPreferences().edit().putBoolean("gpx_instructions_enable_flash", state).apply();
    }

    public boolean getGPXInstructionsVoice() {
        return getMapPreferences().getBoolean("gpx_instructions_enable_voice", false);
    }

    public void setGPXInstructionsVoice(boolean state) {
        getMapPreferences().edit().putBoolean("gpx_instructions_enable_voice", state).apply();
    }

    /**
     * Read-only here with default true; no setter for "ScaleBar" exists in this class.
     */
    public boolean getScaleBarLayer() {
        return getMapPreferences().getBoolean("ScaleBar", true);
    }


    //App settings
    public boolean getUseMiles() {
        // Read from the app store, with no setter in this class; this and the getters after it
        // depend on whatever fills that store.
        return getAppPreferences().getBoolean("mph",false);
    }
    public boolean getUseSdCard() { return getAppPreferences().getBoolean("use_sd_card_storage", false);}
    /**
     * The path and the use_sd_card_storage flag are separate keys, so the flag can be true while
     * the path is still unset.
     */
    public String getSdCardPath() { return getAppPreferences().getString("sd_card_storage_path", "");}
    public boolean getAutoZoom() { return getAppPreferences().getBoolean("map_auto_zoom", false);}
    public boolean getAutoTilt() { return getAppPreferences().getBoolean("map_auto_tilt", false);}
    public boolean getAutoNavOnly() { return getAppPreferences().getBoolean("map_auto_only_nav", false);}
    /**
     * Sits among the app getters but reads and writes the map store, and unlike its neighbours it
     * has a setter.
     */
    public float getZoomMulti() {return getMapPreferences().getFloat("zoom_multi", 1.0f);}
    public void setZoomMulti(float multi) {getMapPreferences().edit().putFloat("zoom_multi", multi).apply();}
    public boolean getShowStreetNAme() {return getAppPreferences().getBoolean("map_street_name", true);}
    public boolean getLockDisablesTouch() {return getAppPreferences().getBoolean("map_lock_disables_touch", true);}
    public boolean getAutoLockOnMove() {return getAppPreferences().getBoolean("map_lock_on_move", false);}
    public boolean getAutoUnlockOnStop() {return getAppPreferences().getBoolean("map_unlock_on_stop", false);}
    /**
     * The mode is kept as a string and parsed on every call. For example, "2" returns 2, while a
     * non-numeric stored value makes Integer.parseInt throw NumberFormatException.
     */
    public int getMapLanguageMode() {return Integer.parseInt(getAppPreferences().getString("map_language_mode", "0"));}
    /**
     * Reads the field directly instead of calling getAppPreferences(); it is the same app store
     * either way.
     */
    public boolean isClock24h() {return appPreferences.getBoolean("24h_clock", false);}
    public boolean getNavAskExternalApp(){return getAppPreferences().getBoolean("map_nav_ask_dmd_external",true);}
    public boolean getNavUseVoice(){return getAppPreferences().getBoolean("map_nav_enable_voice",true);}
    public boolean getControllerPanningMode(){return getAppPreferences().getBoolean("map_disable_pan_mode_spot_selector",false);}
    public boolean getTelegramIntegration(){return getAppPreferences().getBoolean("enable_telegram_location_sharing",false);}
    /**
     * The group id is returned as a raw string with default "0" and is not parsed into a number
     * here.
     */
    public String getTelegramGroupId(){return getAppPreferences().getString("telegram_group_id","0");}
    public String getTelegramNickname(){return getAppPreferences().getString("my_telegram_nick","JohnDoe");}

    public boolean getShowCalcWaypoint() { return getAppPreferences().getBoolean("map_nav_show_waypoint",true);}

    /**
     * The default of 6 applies to every device; unlike the track width, there is no tablet switch.
     */
    public float getRoutingSize() {
        return getMapPreferences().getFloat("routing_line_size", 6f);
    }
    public void setRoutingSize(float value) {getMapPreferences().edit().putFloat("routing_line_size", value).apply();}
    public float getRoutingTransparency() {return getMapPreferences().getFloat("routing_line_opacity", 1.0f);}
    public void setRoutingTransparency(float value) {getMapPreferences().edit().putFloat("routing_line_opacity", value).apply();}
    public float getRoutingArrowsSize() {return getMapPreferences().getFloat("routing_arrow_size", 6f);}
    public void setRoutingArrowsSize(float value) {getMapPreferences().edit().putFloat("routing_arrow_size", value).apply();}
    public float getRoutingWaypointSize() {return getMapPreferences().getFloat("routing_waypoint_size", 1.0f);}
    public void setRoutingWaypointSize(float value) {getMapPreferences().edit().putFloat("routing_waypoint_size", value).apply();}

    /**
     * Parsed from a string each call: the default "250" gives 250, and any non-numeric stored text
     * throws NumberFormatException.
     */
    public int getRoutingRecalDistance() { return Integer.parseInt(getAppPreferences().getString("recalculation_distance", "250"));}
    /**
     * An int with default 0, stored in the map store under "route_profile".
     */
    public int getProfileMode() {return getMapPreferences().getInt("route_profile", 0);}
    public void setProfileMode(int profile) {getMapPreferences().edit().putInt("route_profile",profile).apply();}
    public boolean getAvoidTolls() {return getMapPreferences().getBoolean("route_avoid_tolls", false);}
    public void setAvoidTolls(boolean state) {getMapPreferences().edit().putBoolean("route_avoid_tolls", state).apply();}
    public boolean getAvoidMotorways() {return getMapPreferences().getBoolean("route_avoid_motorways", false);}
    public void setAvoidMotorways(boolean state) {getMapPreferences().edit().putBoolean("route_avoid_motorways", state).apply();}
    /**
     * The key keeps the spelling "route_offroad_dificulty"; changing it would leave stored values
     * behind and make reads fall back to 0.
     */
    public int getOffRoadDifficulty() {return getMapPreferences().getInt("route_offroad_dificulty", 0);}
    public void setOffRoadDifficulty(int profile) {getMapPreferences().edit().putInt("route_offroad_dificulty", profile).apply();}

    /**
     * Uses keys separate from route_profile and route_avoid_*, so changing the current choices
     * never alters these recorded values.
     */
    public int getLastCalculatedProfile() {return getMapPreferences().getInt("last_calculated_profile", 0);}
    public void setLastCalculatedProfile(int profile) {getMapPreferences().edit().putInt("last_calculated_profile", profile).apply();}
    public void setLastAvoidTolls(boolean state) {getMapPreferences().edit().putBoolean("route_last_avoid_tolls", state).apply();}
    public void setLastAvoidMotorways(boolean state) {getMapPreferences().edit().putBoolean("route_last_avoid_motorways", state).apply();}
    /**
     * Uses the same long-bit encoding as the last known position. An unset value reads back as
     * 0.0, and latitude and longitude are written as independent applies.
     */
    public double getLastKnownCalculatedLat() {return getDouble(getMapPreferences(), "last_known_calculated_lat", 0);}
    public void setLastKnownCalculatedLat(double lat) {putDouble(getMapPreferences().edit(), "last_known_calculated_lat", lat);}
    public double getLastKnownCalculatedLng() {return getDouble(getMapPreferences(), "last_known_calculated_lng", 0);}
    public void setLastKnownCalculatedLng(double lng) {putDouble(getMapPreferences().edit(), "last_known_calculated_lng", lng);}



}
