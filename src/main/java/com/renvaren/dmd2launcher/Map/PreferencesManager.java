/*
 * Gives map code typed, defaulted access to settings held in two SharedPreferences stores: a
 * per-profile map store that the constructor opens from the package name and a profile name, and
 * an app store that the caller passes in. Stored settings are read at call time with a fallback
 * default, so a value written through any reference to the same store shows up on the next read.
 * Several float getters clamp the stored value on read, and three scale getters pick their default
 * from a tablet resource flag and device checks. Setters write unclamped values via apply().
 * Doubles go through two private long-bit helpers.
 */
package com.renvaren.dmd2launcher.Map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Information;

/**
 * Instances hold only store references and no copies of values. Two instances built with the same
 * profile name therefore read and write the same map file and see each other's changes. Which
 * store a key lives in matters: moving a key from one store to the other would make earlier saved
 * values unreadable through this class.
 */
public class PreferencesManager {

    /**
     * Kept only to read the isTablet resource flag and to run the device checks in getMapScale,
     * getLabelsScale and getPoiScale.
     */
    private final Context context;

    /**
     * Used exactly as passed in. This class never keys it by profile, so values under it do not
     * change when a different profile name is used.
     */
    private final SharedPreferences appPreferences;
    /**
     * Opened once in the constructor, so every map-store getter and setter on this instance works
     * on that one file.
     */
    private final SharedPreferences mapPreferences;

    /**
     * Builds the file name as package name, an underscore, the profile name, an underscore and
     * "map_preferences". For example, profile "touring" gives "<package>_touring_map_preferences".
     * An equal profile name reopens the same file, and a different one gives an empty store whose
     * reads fall back to the defaults below. Because Android returns one shared instance per file
     * name within a process, instances built with the same profile name share in-memory state.
     */
    public PreferencesManager(Context context, SharedPreferences appPreferences, String preferencesProfileName) {
        this.context = context;
        this.appPreferences = appPreferences;
        mapPreferences = context.getSharedPreferences(context.getPackageName() + "_" + preferencesProfileName + "_" + "map_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Callers that read keys straight from this store get the raw stored value, without the
     * clamping that getters such as getMapScale or getWaypointSize apply.
     */
    public SharedPreferences getMapPreferences() {
        return mapPreferences;
    }

    public SharedPreferences getAppPreferences() {
        return appPreferences;
    }

    ///////////////////////////////
    //      General Settings
    //////////////////////////////

    public boolean getSpeedCameras() {
        // Defaults like this true apply only while the key is absent. Reading never writes the
        // default back, so changing a default here changes the result for every user who never
        // toggled the setting.
        return getMapPreferences().getBoolean("speed_camera_info", true);
    }

    public void setSpeedCameras(boolean state) {
        // Each setter opens its own editor and calls apply(). The in-memory value updates at once,
        // so the next getter call sees it, while the disk write finishes in the background.
        // Several setters in a row make separate writes rather than one batch.
        getMapPreferences().edit().putBoolean("speed_camera_info", state).apply();
    }

    public boolean getSpeedCameraWarning() {
        return getMapPreferences().getBoolean("speed_camera_warning", true);
    }

    public void setSpeedCameraWarning(boolean state) {
        getMapPreferences().edit().putBoolean("speed_camera_warning", state).apply();
    }

    public boolean getSpeedCameraVoiceWarning() {
        return getMapPreferences().getBoolean("speed_camera_voice_warning", true);
    }

    public void setSpeedCameraVoiceWarning(boolean state) {
        getMapPreferences().edit().putBoolean("speed_camera_voice_warning", state).apply();
    }

    public boolean getSpeedCameraBlinkWarning() {
        // Unlike the other speed-camera options, which default to true, the blink warning defaults
        // to false.
        return getMapPreferences().getBoolean("speed_camera_blink_warning", false);
    }

    public void setSpeedCameraBlinkWarning(boolean state) {
        getMapPreferences().edit().putBoolean("speed_camera_blink_warning", state).apply();
    }

    //fire alerts
    public boolean getFireAlerts() {
        // The fire-alert sub-options below are separate keys and are read without consulting
        // fire_alert_system. Turning this off therefore leaves their saved values unchanged for
        // when it is turned back on.
        return getMapPreferences().getBoolean("fire_alert_system", true);
    }

    public void setFireAlerts(boolean state) {
        getMapPreferences().edit().putBoolean("fire_alert_system", state).apply();
    }

    public boolean getFireAlertsMapIcon() {
        return getMapPreferences().getBoolean("fire_alert_map_icon", true);
    }

    public void setFireAlertsMapIcon(boolean state) {
        getMapPreferences().edit().putBoolean("fire_alert_map_icon", state).apply();
    }

    public boolean getFireAlertsDangerAreas() {
        return getMapPreferences().getBoolean("fire_alert_map_areas", true);
    }

    public void setFireAlertsDangerAreas(boolean state) {
        getMapPreferences().edit().putBoolean("fire_alert_map_areas", state).apply();
    }

    public boolean getFireAlertsProximityAlert() {
        return getMapPreferences().getBoolean("fire_alert_proximity_alert", true);
    }

    public void setFireAlertsProximityAlert(boolean state) {
        getMapPreferences().edit().putBoolean("fire_alert_proximity_alert", state).apply();
    }

    public boolean getFireAlertsProximityAlertVoice() {
        return getMapPreferences().getBoolean("fire_alert_proximity_alert_voice", true);
    }

    public void setFireAlertsProximityAlertVoice(boolean state) {
        getMapPreferences().edit().putBoolean("fire_alert_proximity_alert_voice", state).apply();
    }

    public boolean getFireAlertsProximityFlash() {
        // The flash option is the only fire-alert setting that defaults to false.
        return getMapPreferences().getBoolean("fire_alert_proximity_alert_flash", false);
    }

    public void setFireAlertsProximityFlash(boolean state) {
        getMapPreferences().edit().putBoolean("fire_alert_proximity_alert_flash", state).apply();
    }

    //shadows
    public boolean get3dBuildingsLayer() {
        // The key strings, including capitalised ones like "3DBuildings", are what is stored on
        // disk. Renaming one means values saved under the old name are no longer found and the
        // default is returned.
        return getMapPreferences().getBoolean("3DBuildings", true);
    }

    public void set3dBuildingsLayer(boolean state) {
        getMapPreferences().edit().putBoolean("3DBuildings", state).apply();
    }

    public boolean get3dBuildingsLayerShadows() {
        // Read independently of "3DBuildings", so this can report true while the buildings layer
        // itself is off.
        return getMapPreferences().getBoolean("3DBuildingsShadows", true);
    }

    public void set3dBuildingsLayerShadows(boolean state) {
        getMapPreferences().edit().putBoolean("3DBuildingsShadows", state).apply();
    }

    public void setHillShading(boolean state) {
        getMapPreferences().edit().putBoolean("HillShading", state).apply();
    }

    public boolean getHillShading() {
        // Hill shading starts off when the key is absent, unlike the 3D building layers, which
        // default to true.
        return getMapPreferences().getBoolean("HillShading", false);
    }

    public float getHillShadingTransparency() {
        // Caps the value at 0.3 with no lower bound. For example, a stored 0.5 returns 0.3, a
        // stored 0.2 returns 0.2, and an absent key returns the default 0.1. The store is read
        // twice, once for the comparison and once for the value.
        return getMapPreferences().getFloat("hillshading_transparency", 0.1f) > 0.3f ? 0.3f : getMapPreferences().getFloat("hillshading_transparency", 0.1f);
    }

    public void setHillShadingTransparency(float transparency) {
        // Stores the value as given. A stored value above 0.3 stays on disk and is only reported
        // as 0.3 by the getter.
        getMapPreferences().edit().putFloat("hillshading_transparency", transparency).apply();
    }

    //Scale
    public float getMapScale() {
        // The larger defaults apply only when the isTablet resource is true and
        // Information.isDMD2Device also passes. Within that branch, a device name containing
        // "t781" (compared in lower case) keeps the 1.4 default, and any other device gets 1.5.
        if (context.getResources().getBoolean(R.bool.isTablet) && Information.isDMD2Device(context)) {
            if (Information.getDeviceName().toLowerCase().contains("t781")) {
                // Clamps to the range 1 to 4. For example, a stored 0.5 returns 1, a stored 5
                // returns 4, a stored 2.2 returns 2.2, and an absent key returns the branch
                // default. Each comparison re-reads the store with that same default.
                return (getMapPreferences().getFloat("map_scale", 1.4f) < 1f) ? 1f : ((getMapPreferences().getFloat("map_scale", 1.4f) > 4f) ? 4f : getMapPreferences().getFloat("map_scale", 1.4f));
            } else {
                return (getMapPreferences().getFloat("map_scale", 1.5f) < 1) ? 1f : ((getMapPreferences().getFloat("map_scale", 1.5f) > 4f) ? 4f : getMapPreferences().getFloat("map_scale", 1.5f));
            }
        }
        // All other devices use the 1.4 default and the same 1 to 4 clamp.
        return (getMapPreferences().getFloat("map_scale", 1.4f) < 1) ? 1f : ((getMapPreferences().getFloat("map_scale", 1.4f) > 4f) ? 4f : getMapPreferences().getFloat("map_scale", 1.4f));
    }

    public void setMapScale(float scale) {
        // Unclamped. Out-of-range values are kept and only limited when getMapScale reads them.
        getMapPreferences().edit().putFloat("map_scale", scale).apply();
    }

    public boolean getLabelsLayers() {
        return getMapPreferences().getBoolean("Labels", true);
    }

    public void setLabelsLayers(boolean state) {
        getMapPreferences().edit().putBoolean("Labels", state).apply();
    }

    public float getLabelsScale() {
        // Uses the same device split as getMapScale, but with defaults of 1.0 for names containing
        // "t781", 0.9 for other matching tablets and 0.8 elsewhere. Every branch clamps to the
        // range 0.8 to 1.3. For example, a stored 1.5 returns 1.3, and an absent key on a
        // non-tablet returns 0.8, which sits exactly on the lower bound.
        if (context.getResources().getBoolean(R.bool.isTablet) && Information.isDMD2Device(context)) {
            if (Information.getDeviceName().toLowerCase().contains("t781")) {
                return (getMapPreferences().getFloat("labels_scale", 1f) < 0.8) ? 0.8f : ((getMapPreferences().getFloat("labels_scale", 1f) > 1.3) ? 1.3f : getMapPreferences().getFloat("labels_scale", 1f));
            } else {
                return (getMapPreferences().getFloat("labels_scale", 0.9f) < 0.8) ? 0.8f : ((getMapPreferences().getFloat("labels_scale", 0.9f) > 1.3) ? 1.3f : getMapPreferences().getFloat("labels_scale", 0.9f));
            }
        } else {
            // The float is compared against the double literals 0.8 and 1.3. A stored 0.8f widens
            // to slightly above 0.8, so it passes through as itself rather than being replaced.
            return (getMapPreferences().getFloat("labels_scale", 0.8f) < 0.8) ? 0.8f : ((getMapPreferences().getFloat("labels_scale", 0.8f) > 1.3) ? 1.3f : getMapPreferences().getFloat("labels_scale", 0.8f));
        }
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

    public float getPoiScale() {
        // Only the tablet flag and isDMD2Device decide the default here (1.6, otherwise 1.4); the
        // device name is not checked. Results are clamped to the range 1.35 to 2.3, so a stored
        // 1.0 returns 1.35 and a stored 3 returns 2.3.
        if (context.getResources().getBoolean(R.bool.isTablet) && Information.isDMD2Device(context)) {
            return (getMapPreferences().getFloat("poi_scale", 1.6f) < 1.35f) ? 1.35f : ((getMapPreferences().getFloat("poi_scale", 1.6f) > 2.3f) ? 2.3f : getMapPreferences().getFloat("poi_scale", 1.6f));
        } else {
            return (getMapPreferences().getFloat("poi_scale", 1.4f) < 1.35f) ? 1.35f : ((getMapPreferences().getFloat("poi_scale", 1.4f) > 2.3f) ? 2.3f : getMapPreferences().getFloat("poi_scale", 1.4f));
        }
    }

    public void setPoiScale(float scale) {
        getMapPreferences().edit().putFloat("poi_scale", scale).apply();
    }

    public float getLocationIconScale() {
        // Returns the stored float, or 5 when absent, with no clamping. This key is separate from
        // my_location_icon_size, which getMyLocationIconSize clamps.
        return getMapPreferences().getFloat("location_icon_scale", 5);
    }

    public void setLocationIconScale(float scale) {
        getMapPreferences().edit().putFloat("location_icon_scale", scale).apply();
    }

    public boolean getPoiPriorityFuel() {
        // Each POI category has its own boolean key. Fuel is the only one that defaults to true;
        // all the categories that follow default to false.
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

    public boolean getPoiPriorityPicnic() {
        return getMapPreferences().getBoolean("poi_priority_picnic", false);
    }

    public void setPoiPriorityPicnic(boolean state) {
        getMapPreferences().edit().putBoolean("poi_priority_picnic", state).apply();
    }

    public boolean getPoiPrioritySwimming() {
        return getMapPreferences().getBoolean("poi_priority_swimming", false);
    }

    public void setPoiPrioritySwimming(boolean state) {
        getMapPreferences().edit().putBoolean("poi_priority_swimming", state).apply();
    }

    ///////////////////////////
    //      Themes
    //////////////////////////
    public String getMapTheme() {
        // Returns whatever string was stored, with no check against known themes. "topo_light" is
        // used only when the key is absent.
        return getMapPreferences().getString("MapTheme", "topo_light");
    }

    public void setMapTheme(String theme) {
        getMapPreferences().edit().putString("MapTheme", theme).apply();
    }

    public int getMapStyle() {
        // Stored as an int under "MapThemeStyle", next to the "MapTheme" string. The two are read
        // and written independently, and the int defaults to 3.
        return getMapPreferences().getInt("MapThemeStyle", 3);
    }

    public void setMapStyle(int style) {
        getMapPreferences().edit().putInt("MapThemeStyle", style).apply();
    }

    public boolean getTopoBurnDevice() {
        // The topo toggles are plain independent booleans. Contour lines and motorways default to
        // true; burn contrast, high contrast and the unpaved highlight default to false.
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

    public boolean getTopoShowPrimary() {
        return true;
    }

    public boolean getTopoShowSecondary() {
        return true;
    }

    /////////////////////////////////
    //      Online Layers
    /////////////////////////////////
    public int getEnabledOnlineLayer() {
        // Returns the stored int, or 0 when absent. Writes go through setEnabledSOnlineLayer under
        // the same "active_online_layer" key.
        return getMapPreferences().getInt("active_online_layer", 0);
    }

    public void setEnabledSOnlineLayer(int value) {
        getMapPreferences().edit().putInt("active_online_layer", value).apply();
    }

    public boolean getEnableSatView() {
        // Satellite view defaults to true, while the OS UK and the three weather layers default to
        // false. Each is its own key and is read independently.
        return getMapPreferences().getBoolean("online_layers_sat_view", true);
    }

    public void setEnableSatView(boolean state) {
        getMapPreferences().edit().putBoolean("online_layers_sat_view", state).apply();
    }

    public boolean getEnableOsUK() {
        return getMapPreferences().getBoolean("online_layers_os_uk", false);
    }

    public void setEnableOsUK(boolean state) {
        getMapPreferences().edit().putBoolean("online_layers_os_uk", state).apply();
    }

    public boolean getEnableWeatherRain() {
        return getMapPreferences().getBoolean("online_layers_weather_rain", false);
    }

    public void setEnableWeatherRain(boolean state) {
        getMapPreferences().edit().putBoolean("online_layers_weather_rain", state).apply();
    }

    public boolean getEnableWeatherWind() {
        return getMapPreferences().getBoolean("online_layers_weather_wind", false);
    }

    public void setEnableWeatherWind(boolean state) {
        getMapPreferences().edit().putBoolean("online_layers_weather_wind", state).apply();
    }

    public boolean getEnableWeatherTemp() {
        return getMapPreferences().getBoolean("online_layers_weather_temp", false);
    }

    public void setEnableWeatherTemp(boolean state) {
        getMapPreferences().edit().putBoolean("online_layers_weather_temp", state).apply();
    }

    //Map Settings
    public boolean getMapAutoUpdate() {
        return false;
    }

    public float getZoomLevel() {
        // Zoom and tilt are stored as floats with defaults of 18 and 35, and neither getter
        // clamps. The stored value is returned as last written.
        return getMapPreferences().getFloat("map_zoom_level", 18);
    }

    public void setZoomLevel(float zoom) {
        getMapPreferences().edit().putFloat("map_zoom_level", zoom).apply();
    }

    public float getTilt() {
        return getMapPreferences().getFloat("map_tilt_level", 35);
    }

    public void setTilt(float tilt) {
        getMapPreferences().edit().putFloat("map_tilt_level", tilt).apply();
    }

    public int getFollowLocationState() {
        // Returns the stored int, or 2 when absent. No range is checked here.
        return getMapPreferences().getInt("map_follow_location_state", 2);
    }

    public void setFollowLocationState(int state) {
        getMapPreferences().edit().putInt("map_follow_location_state", state).apply();
    }

    public boolean getDisableFollowPause() {
        // Defaults to false, so the pause behaviour stays enabled until this is set to true.
        return getMapPreferences().getBoolean("follow_pause_disabled", false);
    }

    public void setDisableFollowPause(boolean state) {
        getMapPreferences().edit().putBoolean("follow_pause_disabled", state).apply();
    }

    //Map Location
    public boolean getShowOnMapNewLocationDefault() {
        // The location-display booleans below all default to true.
        return getMapPreferences().getBoolean("show_on_map_new_locations_default", true);
    }

    public void setShowOnMapNewLocationDefault(boolean state) {
        getMapPreferences().edit().putBoolean("show_on_map_new_locations_default", state).apply();
    }

    public boolean getShowLocationIconTitle() {
        return getMapPreferences().getBoolean("show_my_location_icon_title", true);
    }

    public void setShowLocationIconTitle(boolean state) {
        getMapPreferences().edit().putBoolean("show_my_location_icon_title", state).apply();
    }

    public boolean getShowLocationPhoto() {
        return getMapPreferences().getBoolean("show_my_location_photo_icon", true);
    }

    public void setShowLocationPhoto(boolean state) {
        getMapPreferences().edit().putBoolean("show_my_location_photo_icon", state).apply();
    }

    public float getMyLocationIconSize() {
        // Values below 0.4 are raised to 0.4, and an absent key returns 0.55. For example, a
        // stored 0.3 returns 0.4, and a stored 0.8 returns 0.8.
        return (getMapPreferences().getFloat("my_location_icon_size", 0.55f) < 0.4f) ? 0.4f : ((getMapPreferences().getFloat("my_location_icon_size", 0.55f) > 1.2f) ? 1.0f : getMapPreferences().getFloat("my_location_icon_size", 0.55f));
    }

    public void setMyLocationIconSize(float value) {
        getMapPreferences().edit().putFloat("my_location_icon_size", value).apply();
    }


    //HUB public locations
    public boolean getShowHubPublicLocation() {
        // Public locations show by default. Their photo defaults to false and their title to true;
        // each is its own key.
        return getMapPreferences().getBoolean("show_hub_public_locations", true);
    }

    public void setShowHubPublicLocation(boolean state) {
        getMapPreferences().edit().putBoolean("show_hub_public_locations", state).apply();
    }

    public boolean getShowHUBLocationPhoto() {
        return getMapPreferences().getBoolean("hub_public_show_photo", false);
    }

    public void setShowHUBLocationPhoto(boolean state) {
        getMapPreferences().edit().putBoolean("hub_public_show_photo", state).apply();
    }

    public boolean getShowHUBLocationTitle() {
        return getMapPreferences().getBoolean("hub_public_show_title", true);
    }

    public void setShowHUBLocationTitle(boolean state) {
        getMapPreferences().edit().putBoolean("hub_public_show_title", state).apply();
    }

    public float getHUBLocationIconSize() {
        // Uses the same lower clamp of 0.4 as getMyLocationIconSize, but under its own key with a
        // default of 0.5. For example, a stored 0.2 returns 0.4.
        return (getMapPreferences().getFloat("hub_location_icon_size", 0.5f) < 0.4f) ? 0.4f : ((getMapPreferences().getFloat("hub_location_icon_size", 0.5f) > 1.2f) ? 1.0f : getMapPreferences().getFloat("hub_location_icon_size", 0.5f));
    }

    public void setHUBLocationIconSize(float value) {
        getMapPreferences().edit().putFloat("hub_location_icon_size", value).apply();
    }

    ///////////////////////////////
    ///     Locked GPX
    //////////////////////////////
    public String getLockedProgressGPXfile() {
        // These three string settings are kept in the app store, not the profile map store. The
        // empty string returned when a key is absent comes straight from the default here.
        return getAppPreferences().getString("locked_progress_gpx", "");
    }

    public void setLockedProgressGPXfile(String filePath) {
        // Writes the given path string as is, with no check that it names an existing file.
        getAppPreferences().edit().putString("locked_progress_gpx", filePath).apply();
    }

    public String getLockedProgressGPXTrack() {
        return getAppPreferences().getString("locked_progress_gpx_track", "");
    }

    public void setLockedProgressGPXTrack(String filePath) {
        getAppPreferences().edit().putString("locked_progress_gpx_track", filePath).apply();
    }

    public String getActiveGoRoute() {
        return getAppPreferences().getString("active_go_route", "");
    }

    public void setActiveGoRoute(String filePath) {
        getAppPreferences().edit().putString("active_go_route", filePath).apply();
    }

    //GPX Settings
    public boolean getShowTrack() {
        // getShowTrack and setShowTracks differ in name but share the "show_tracks" key.
        return getMapPreferences().getBoolean("show_tracks", true);
    }

    public void setShowTracks(boolean state) {
        getMapPreferences().edit().putBoolean("show_tracks", state).apply();
    }

    public boolean getShowTrackProgress() {
        return true;
    }

    public boolean getShowTrackArrows() {
        // Arrows, waypoints, waypoint titles and hiding waypoints at low zoom all default to true
        // and are stored independently of "show_tracks".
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

    public boolean getHideWaypointsLowZoom() {
        return getMapPreferences().getBoolean("hide_waypoints_low_zoom", true);
    }

    public void setHideWaypointsLowZoom(boolean state) {
        getMapPreferences().edit().putBoolean("hide_waypoints_low_zoom", state).apply();
    }

    public float getTrackWidth() {
        // Values below 4 return 4, and values above 18 return 18. For example, an absent key
        // passes both checks and the final read returns the default 7, while a stored 2 returns 4.
        return (getMapPreferences().getFloat("track_width", 7) < 4) ? 4 : ((getMapPreferences().getFloat("track_width", 5.5f) > 18) ? 18 : getMapPreferences().getFloat("track_width", 7));
    }

    public void setTrackWidth(float value) {
        getMapPreferences().edit().putFloat("track_width", value).apply();
    }

    public float getTrackTransparency() {
        // Returns the stored float, or 1.0 when absent, with no clamping, unlike the width and
        // arrow-size getters around it.
        return getMapPreferences().getFloat("track_transparency", 1.0f);
    }

    public void setTrackTransparency(float value) {
        getMapPreferences().edit().putFloat("track_transparency", value).apply();
    }

    public float getTrackArrowSize() {
        // Clamps to the range 2.5 to 8, with a default of 4. For example, a stored 1 returns 2.5
        // and a stored 10 returns 8.
        return (getMapPreferences().getFloat("track_arrow_size", 4) < 2.5f) ? 2.5f : ((getMapPreferences().getFloat("track_arrow_size", 4) > 8) ? 8 : getMapPreferences().getFloat("track_arrow_size", 4));
    }

    public void setTrackArrowSize(float value) {
        getMapPreferences().edit().putFloat("track_arrow_size", value).apply();
    }

    public float getWaypointSize() {
        // Clamps to the range 0.5 to 1.2, with a default of 0.6. For example, a stored 0.3 returns
        // 0.5 and a stored 2 returns 1.2.
        return (getMapPreferences().getFloat("waypoint_size", 0.6f) < 0.5f) ? 0.5f : ((getMapPreferences().getFloat("waypoint_size", 0.6f) > 1.2f) ? 1.2f : getMapPreferences().getFloat("waypoint_size", 0.6f));
    }

    public void setWaypointSize(float value) {
        getMapPreferences().edit().putFloat("waypoint_size", value).apply();
    }

    public boolean getOverwriteFileColor() {
        // The two overwrite-colour flags are separate keys, and both default to false.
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

    public int getDefaultTrackColor() {
        // Returns the stored int, or 1 when absent, as the default track colour value. No range is
        // checked here.
        return getMapPreferences().getInt("default_track_color", 1);
    }

    public void setDefaultTrackColor(int color) {
        getMapPreferences().edit().putInt("default_track_color", color).apply();
    }

    //GPX Warnings
    public boolean getAutoLoadPoiOnTrack() {
        // Loading POI along a track and drawing a line to the track default to true.
        return getMapPreferences().getBoolean("auto_load_poi_on_track", true);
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

    public int getShowAutoDistanceInterval() {
        // Returns the stored int interval, or 4 when absent, with no clamping. It is read
        // independently of the gpx_auto_waypoint flag.
        return getMapPreferences().getInt("gpx_auto_waypoint_distance", 4);
    }

    public void setShowAutoDistanceInterval(int value) {
        getMapPreferences().edit().putInt("gpx_auto_waypoint_distance", value).apply();
    }

    public boolean getShowWrongDirectionWarning() {
        // The wrong-direction and away-from-track warnings default to true. Waypoint proximity,
        // screen flash and voice default to false.
        return getMapPreferences().getBoolean("gpx_warning_wrong_direction", true);
    }

    public void setShowWrongDirectionWarning(boolean state) {
        getMapPreferences().edit().putBoolean("gpx_warning_wrong_direction", state).apply();
    }

    public boolean getShowAwayFromTrackWarning() {
        return getMapPreferences().getBoolean("gpx_warning_away_from_track", true);
    }

    public void setShowAwayFromTrackWarning(boolean state) {
        getMapPreferences().edit().putBoolean("gpx_warning_away_from_track", state).apply();
    }

    public boolean getShowWaypointTrackProximity() {
        return getMapPreferences().getBoolean("gpx_warning_waypoint_track_proximity", false);
    }

    public void setShowWaypointTrackProximity(boolean state) {
        getMapPreferences().edit().putBoolean("gpx_warning_waypoint_track_proximity", state).apply();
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

    //Turns Instructions
    public boolean getGPXInstructions() {
        // Each instruction option is its own key and defaults to false. None of these getters
        // consults "gpx_instructions_enable".
        return getMapPreferences().getBoolean("gpx_instructions_enable", false);
    }

    public void setGPXInstructions(boolean state) {
        getMapPreferences().edit().putBoolean("gpx_instructions_enable", state).apply();
    }

    public boolean getGPXAngleText() {
        return getMapPreferences().getBoolean("gpx_instructions_angle_text_enable", false);
    }

    public void setGPXAngleText(boolean state) {
        getMapPreferences().edit().putBoolean("gpx_instructions_angle_text_enable", state).apply();
    }

    public boolean getGPXInstructionsTurnByTurn() {
        return getMapPreferences().getBoolean("gpx_instructions_tbt_enable", false);
    }

    public void setGPXInstructionsTurnByTurn(boolean state) {
        getMapPreferences().edit().putBoolean("gpx_instructions_tbt_enable", state).apply();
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

    //Route Settings
    public boolean getShowRoutesInstructionsIcons() {
        return getMapPreferences().getBoolean("gpx_routes_show_instructions", true);
    }

    public void setShowRoutesInstructionsIcons(boolean state) {
        getMapPreferences().edit().putBoolean("gpx_routes_show_instructions", state).apply();
    }

    public float getRouteInstructionSize() {
        // Clamps to the range 0.5 to 1.2, with a default of 0.6, the same bounds as
        // getWaypointSize but under its own key.
        return (getMapPreferences().getFloat("gpx_route_instruction_size", 0.6f) < 0.5f) ? 0.5f : ((getMapPreferences().getFloat("gpx_route_instruction_size", 0.6f) > 1.2f) ? 1.2f : getMapPreferences().getFloat("gpx_route_instruction_size", 0.6f));
    }

    public void setRouteInstructionSize(float value) {
        getMapPreferences().edit().putFloat("gpx_route_instruction_size", value).apply();
    }

    public boolean getRoutesScreenFlash() {
        // Screen flash defaults to false here, while voice, recalculation and hiding the route on
        // finish default to true.
        return getMapPreferences().getBoolean("gpx_routes_screen_flash", false);
    }

    public void setRoutesScreenFlash(boolean state) {
        getMapPreferences().edit().putBoolean("gpx_routes_screen_flash", state).apply();
    }

    public boolean getRoutesPlayVoice() {
        return getMapPreferences().getBoolean("gpx_routes_play_voice", true);
    }

    public void setRoutesPlayVoice(boolean state) {
        getMapPreferences().edit().putBoolean("gpx_routes_play_voice", state).apply();
    }

    public boolean getAskExternalApp() {
        return getMapPreferences().getBoolean("gpx_routes_ask_external_app", false);
    }

    public void setAskExternalApp(boolean state) {
        getMapPreferences().edit().putBoolean("gpx_routes_ask_external_app", state).apply();
    }

    public boolean getRecalculateRoutes() {
        return getMapPreferences().getBoolean("gpx_routes_recalculate", true);
    }

    public void setRecalculateRoutes(boolean state) {
        getMapPreferences().edit().putBoolean("gpx_routes_recalculate", state).apply();
    }

    public boolean getHideRouteOnFinish() {
        return getMapPreferences().getBoolean("gpx_routes_hide_on_finish", true);
    }

    public void setHideRouteOnFinish(boolean state) {
        getMapPreferences().edit().putBoolean("gpx_routes_hide_on_finish", state).apply();
    }

    //Ruler
    public boolean getScaleBarLayer() {
        // The scale bar layer is on unless a false value has been stored.
        return getMapPreferences().getBoolean("ScaleBar", true);
    }

    public void setScaleBarLayer(boolean state) {
        getMapPreferences().edit().putBoolean("ScaleBar", state).apply();
    }

    //Widgets
    public boolean getUseMiles() {
        // Read from the app store under the key "mph". There is no matching setter in this class.
        return getAppPreferences().getBoolean("mph", false);
    }

    public boolean getShowMapWidgets() {
        return getAppPreferences().getBoolean("map_show_widgets", true);
    }

    public void setMapAutoUpdate(boolean value) {
        getMapPreferences().edit().putBoolean("map_file_auto_update", value).apply();
    }

    public boolean getMapAutoUpdateWifiOnly() {
        // Defaults to true when the key is absent.
        return getMapPreferences().getBoolean("map_file_auto_update_wifi", true);
    }

    public void setMapAutoUpdateWifiOnly(boolean value) {
        getMapPreferences().edit().putBoolean("map_file_auto_update_wifi", value).apply();
    }

    public boolean getAutoZoom() {
        // Auto zoom, auto tilt and the bearing sensor each default to false and are stored
        // independently.
        return getMapPreferences().getBoolean("map_auto_zoom", false);
    }

    public void setAutoZoom(boolean value) {
        getMapPreferences().edit().putBoolean("map_auto_zoom", value).apply();
    }

    public boolean getAutoTilt() {
        return getMapPreferences().getBoolean("map_auto_tilt", false);
    }

    public void setAutoTilt(boolean value) {
        getMapPreferences().edit().putBoolean("map_auto_tilt", value).apply();
    }

    public boolean getBearingSensor() {
        return getMapPreferences().getBoolean("map_bearing_sensor", false);
    }

    public void setBearingSensor(boolean value) {
        getMapPreferences().edit().putBoolean("map_bearing_sensor", value).apply();
    }

    public float getZoomMulti() {
        // Returns the stored multiplier, or 1.0 when absent, with no clamping.
        return getMapPreferences().getFloat("zoom_multi", 1.0f);
    }

    public void setZoomMulti(float multi) {
        getMapPreferences().edit().putFloat("zoom_multi", multi).apply();
    }

    public boolean getShowStreetNAme() {
        return getMapPreferences().getBoolean("map_street_name", true);
    }

    public void setShowStreetNAme(boolean state) {
        getMapPreferences().edit().putBoolean("map_street_name", state).apply();
    }

    public boolean getHideWidgetTitles() {
        // Widget titles and zoom buttons are kept in the app store, so their values do not depend
        // on the profile used to build this instance.
        return getAppPreferences().getBoolean("hide_widget_labels", false);
    }

    public void setHideWidgetTitles(boolean state) {
        getAppPreferences().edit().putBoolean("hide_widget_labels", state).apply();
    }

    public boolean getHideZoomButtons() {
        return getAppPreferences().getBoolean("hide_zoom_buttons", false);
    }

    public void setHideZoomButtons(boolean state) {
        getAppPreferences().edit().putBoolean("hide_zoom_buttons", state).apply();
    }

    public int getMapLanguageMode() {
        // The mode is stored as a string and parsed on read. The setter writes the decimal form,
        // so round trips work. Reading it with getInt would throw ClassCastException, because
        // SharedPreferences getters reject a key stored as a different type. A stored string that
        // is not an integer makes parseInt throw NumberFormatException.
        return Integer.parseInt(getMapPreferences().getString("map_language_mode", "0"));
    }

    public void setMapLanguageMode(int mode) {
        // Writes the int as a string, for example 2 becomes "2", to keep the string type that
        // getMapLanguageMode expects.
        getMapPreferences().edit().putString("map_language_mode", "" + mode).apply();
    }

    public int getOnlineExtraLayer() {
        // Follows the same string-stored int scheme as the language mode. It returns 0 when
        // absent, and parseInt throws on a non-numeric string.
        return Integer.parseInt(getMapPreferences().getString("map_online_extra_layer", "0"));
    }

    public void setOnlineExtraLayer(int mode) {
        // Stored as a decimal string so that getOnlineExtraLayer can parse it back.
        getMapPreferences().edit().putString("map_online_extra_layer", "" + mode).apply();
    }

    /////////////////////
    //Controller
    ////////////////////
    public boolean isClock24h() {
        // Reads the field directly rather than through getAppPreferences(); both give the same
        // store.
        return appPreferences.getBoolean("24h_clock", false);
    }

    public boolean getControllerAdvancedDisablePanning() {
        return appPreferences.getBoolean("ControllerDisablePanningTarget", false);
    }

    public boolean getControllerDoubleTap() {
        return appPreferences.getBoolean("ControllerDoubleTap", false);
    }

    public boolean getControllerPanningMode() {
        return false;
    }

    public boolean getLockDisablesTouch() {
        return true;
    }


    ///////////////////
    //Group
    ///////////////////
    public boolean getShowGroupUserIcon() {
        // The group icon and its title default to true. Each is its own key.
        return getMapPreferences().getBoolean("group_show_user_icon", true);
    }

    public void setShowGroupUserIcon(boolean state) {
        getMapPreferences().edit().putBoolean("group_show_user_icon", state).apply();
    }

    public float getGroupIconSize() {
        // Returns the stored float, or 0.6 when absent, with no clamping, unlike the waypoint and
        // location icon size getters.
        return getMapPreferences().getFloat("group_user_icon_size", 0.6f);
    }

    public void setGroupIconSize(float scale) {
        getMapPreferences().edit().putFloat("group_user_icon_size", scale).apply();
    }

    public boolean getShowUserIconText() {
        return getMapPreferences().getBoolean("group_show_user_icon_title", true);
    }

    public void setShowUserIconText(boolean state) {
        getMapPreferences().edit().putBoolean("group_show_user_icon_title", state).apply();
    }


    //Help
    public boolean getHelpFlashScreen() {
        // The help alert's flash, red button and voice options are separate keys, and all default
        // to true.
        return getMapPreferences().getBoolean("group_help_flash_screen", true);
    }

    public void setHelpFlashScreen(boolean state) {
        getMapPreferences().edit().putBoolean("group_help_flash_screen", state).apply();
    }

    public boolean getHelpRedButton() {
        return getMapPreferences().getBoolean("group_help_red_button", true);
    }

    public void setHelpRedButton(boolean state) {
        getMapPreferences().edit().putBoolean("group_help_red_button", state).apply();
    }

    public boolean getHelpPlayVoice() {
        return getMapPreferences().getBoolean("group_help_play_voice", true);
    }

    public void setHelpPlayVoice(boolean state) {
        getMapPreferences().edit().putBoolean("group_help_play_voice", state).apply();
    }

    //Timeout Screen
    public boolean getTimeOutFlashScreen() {
        // getTimeOutFlashScreen and setTimeOutScreen share the "group_timeout_flash_screen" key.
        // Timeout voice defaults to false, unlike the help voice option.
        return getMapPreferences().getBoolean("group_timeout_flash_screen", true);
    }

    public void setTimeOutScreen(boolean state) {
        getMapPreferences().edit().putBoolean("group_timeout_flash_screen", state).apply();
    }

    public boolean getTimeOutOrangeButton() {
        return getMapPreferences().getBoolean("group_timeout_orange_button", true);
    }

    public void setTimeOutOrangeButton(boolean state) {
        getMapPreferences().edit().putBoolean("group_timeout_orange_button", state).apply();
    }

    public boolean getTimeOutPlayVoice() {
        return getMapPreferences().getBoolean("group_timeout_play_voice", false);
    }

    public void setTimeOutPlayVoice(boolean state) {
        getMapPreferences().edit().putBoolean("group_timeout_play_voice", state).apply();
    }

    //GPX Sync
    public boolean getLoadGroupGPX() {
        // Returns false on API levels below 26 whatever is stored, and short-circuit evaluation
        // then skips reading the preference. On 26 and above, the stored value is returned, or
        // true when absent.
        return Build.VERSION.SDK_INT >= 26 && getMapPreferences().getBoolean("group_gpx_sync", true);
    }

    public void setLoadGroupGPX(boolean state) {
        getMapPreferences().edit().putBoolean("group_gpx_sync", state).apply();
    }

    public boolean getLoadGroupGPXWarning() {
        // Read independently of group_gpx_sync, and not subject to the API-level check in
        // getLoadGroupGPX.
        return getMapPreferences().getBoolean("group_gpx_sync_warning", false);
    }

    public void setLoadGroupGPXWarning(boolean state) {
        getMapPreferences().edit().putBoolean("group_gpx_sync_warning", state).apply();
    }

    ///////////////////////////////
    //      Routing
    //////////////////////////////

    public boolean getNavAskExternalApp(){return getAppPreferences().getBoolean("map_nav_ask_dmd_external",true);}
    /**
     * The navigation flags and recalculation distance live in the app store, while line sizes,
     * profile and avoid options live in the map store. Each call site must use the store that its
     * getter reads.
     */
    public boolean getNavUseVoice(){return getAppPreferences().getBoolean("map_nav_enable_voice",true);}

    public boolean getShowCalcWaypoint() { return getAppPreferences().getBoolean("map_nav_show_waypoint",true);}

    public float getRoutingSize() {
        // Routing line size, opacity, arrow size and waypoint size are returned as stored, with no
        // clamping. Their defaults are 6, 1.0, 6 and 1.0.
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
     * The distance is kept as a string, default "250", and parsed on read, so a stored string that
     * is not an integer makes parseInt throw NumberFormatException. Reading it with getInt instead
     * would throw ClassCastException.
     */
    public int getRoutingRecalDistance() { return Integer.parseInt(getAppPreferences().getString("recalculation_distance", "250"));}
    /**
     * Returns the stored profile int, or 0 when absent. The avoid-tolls and avoid-motorways flags
     * default to false.
     */
    public int getProfileMode() {return getMapPreferences().getInt("route_profile", 0);}
    public void setProfileMode(int profile) {getMapPreferences().edit().putInt("route_profile",profile).apply();}
    public boolean getAvoidTolls() {return getMapPreferences().getBoolean("route_avoid_tolls", false);}
    public void setAvoidTolls(boolean state) {getMapPreferences().edit().putBoolean("route_avoid_tolls", state).apply();}
    public boolean getAvoidMotorways() {return getMapPreferences().getBoolean("route_avoid_motorways", false);}
    public void setAvoidMotorways(boolean state) {getMapPreferences().edit().putBoolean("route_avoid_motorways", state).apply();}
    public int getOffRoadDifficulty() {return getMapPreferences().getInt("route_offroad_dificulty", 0);}
    public void setOffRoadDifficulty(int profile) {getMapPreferences().edit().putInt("route_offroad_dificulty", profile).apply();}

    /**
     * Keys prefixed with "last" are separate from the live route settings above. Writing one of
     * them leaves route_profile and the avoid flags unchanged.
     */
    public int getLastCalculatedProfile() {return getMapPreferences().getInt("last_calculated_profile", 0);}
    public void setLastCalculatedProfile(int profile) {getMapPreferences().edit().putInt("last_calculated_profile", profile).apply();}
    public void setLastAvoidTolls(boolean state) {getMapPreferences().edit().putBoolean("route_last_avoid_tolls", state).apply();}
    public void setLastAvoidMotorways(boolean state) {getMapPreferences().edit().putBoolean("route_last_avoid_motorways", state).apply();}
    /**
     * The coordinates are stored as long bit patterns through getDouble and putDouble, so they
     * keep full double precision. An absent key returns 0.0.
     */
    public double getLastKnownCalculatedLat() {return getDouble(getMapPreferences(), "last_known_calculated_lat", 0);}
    /**
     * Latitude and longitude are written by separate calls, each with its own editor and apply(),
     * so they are two independent writes.
     */
    public void setLastKnownCalculatedLat(double lat) {putDouble(getMapPreferences().edit(), "last_known_calculated_lat", lat);}
    public double getLastKnownCalculatedLng() {return getDouble(getMapPreferences(), "last_known_calculated_lng", 0);}
    public void setLastKnownCalculatedLng(double lng) {putDouble(getMapPreferences().edit(), "last_known_calculated_lng", lng);}

    public void setNavAskExternalApp(boolean state) {getAppPreferences().edit().putBoolean("map_nav_ask_dmd_external", state).apply();}
    public void setNavUseVoice(boolean state) {getAppPreferences().edit().putBoolean("map_nav_enable_voice", state).apply();}
    public boolean getMuteMusicOnVoice() {return getAppPreferences().getBoolean("map_nav_mute_music_on_voice", false);}
    public void setMuteMusicOnVoice(boolean state) {getAppPreferences().edit().putBoolean("map_nav_mute_music_on_voice", state).apply();}
    /** Stores one of map_settings_navigation_recalculation_distance_values, read back by getRoutingRecalDistance. */
    public void setRoutingRecalDistance(String value) {getAppPreferences().edit().putString("recalculation_distance", value).apply();}

    /**
     * SharedPreferences has no double type, so the value is stored as its 64-bit pattern with
     * putLong. putFloat would lose precision. Because the key then holds a long, reading it with
     * getFloat would throw ClassCastException. This helper calls apply() itself, so callers pass a
     * fresh editor and do not apply it again.
     */
    private static void putDouble(final SharedPreferences.Editor edit, final String key,
                                  final double value) {
        edit.putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    private static double getDouble(final SharedPreferences prefs, final String key,
                                    final double defaultValue) {
        // Reverses putDouble by turning the stored long back into a double. The default is encoded
        // with doubleToLongBits so that an absent key decodes to exactly the default. For example,
        // a default of 0 becomes 0L and decodes back to 0.0.
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(defaultValue)));
    }
}
