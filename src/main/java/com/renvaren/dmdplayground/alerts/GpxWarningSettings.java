/*
 * Holds per-profile switches and numeric choices for route alerts (waypoint proximity, away from
 * track, wrong direction, direct-line proximity) in the private "gpx_warnings" preferences file.
 * getBoolean and getInt look up the profile-scoped key, then the bare key for profile slot 0 only,
 * and then fall back to the default. Writes always go to the scoped key. Every int getter snaps
 * its stored value onto one of the fixed step arrays, so callers see only listed values even when
 * a setter saved an unlisted number.
 */
package com.renvaren.dmdplayground.alerts;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

public class GpxWarningSettings {

    /**
     * Allowed waypoint alert radii in metres. getWaypointProximityDistanceM rounds any stored
     * value to the nearest entry.
     */
    public static final int[] waypointDistanceSteps = new int[]{
            100, 250, 500, 1000, 2500, 5000
    };
    /**
     * Allowed repeat counts and repeat delays for the waypoint alert. The getters snap stored
     * values onto these arrays, while the setters save the raw value.
     */
    public static final int[] repeatCountSteps = new int[]{0, 1, 2};
    public static final int[] repeatDelaySteps = new int[]{5, 10, 30};
    /**
     * Far and near thresholds for direct-line proximity. These two are snapped both when saved and
     * when read.
     */
    public static final int[] farDistanceSteps = new int[]{500, 1000, 2000, 5000};
    public static final int[] nearDistanceSteps = new int[]{50, 100, 200, 300};

    public final Context appContext;
    public final SharedPreferences prefs;

    public GpxWarningSettings(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences("gpx_warnings", Context.MODE_PRIVATE);
    }

    public final boolean isDefaultProfile() {
        return ProfileManager.getInstance(appContext).getActiveSlot() == 0;
    }

    public final String profileKey(String key) {
        return ProfileManager.getInstance(appContext).scopedActiveKey(key);
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        String scopedKey = profileKey(key);
        if (prefs.contains(scopedKey)) return prefs.getBoolean(scopedKey, defaultValue);
        // The default profile still reads values stored under the unscoped key
        if (isDefaultProfile() && prefs.contains(key)) return prefs.getBoolean(key, defaultValue);
        return defaultValue;
    }

    /**
     * Uses the same lookup order as getBoolean: the scoped key, then the bare key on slot 0, then
     * the default.
     */
    public final int getInt(String key, int defaultValue) {
        String scopedKey = profileKey(key);
        if (prefs.contains(scopedKey)) return prefs.getInt(scopedKey, defaultValue);
        if (isDefaultProfile() && prefs.contains(key)) return prefs.getInt(key, defaultValue);
        return defaultValue;
    }

    public final void saveBoolean(String key, boolean value) {
        prefs.edit().putBoolean(profileKey(key), value).apply();
    }

    public final void saveInt(String key, int value) {
        prefs.edit().putInt(profileKey(key), value).apply();
    }

    /**
     * Returns the entry nearest to value, so options must hold at least one entry because
     * options[0] is read first. For example, 700 against farDistanceSteps is 200 from 500 and 300
     * from 1000, giving 500. The strict < keeps the earlier entry on a tie, so 750 also gives 500.
     */
    public static int closestValue(int value, int[] options) {
        int best = options[0];
        for (int option : options) {
            if (Math.abs(value - option) < Math.abs(value - best)) best = option;
        }
        return best;
    }

    public boolean isWaypointProximityEnabled() {
        return getBoolean("waypoint_proximity_enabled", false);
    }

    public void setWaypointProximityEnabled(boolean value) {
        saveBoolean("waypoint_proximity_enabled", value);
    }

    public boolean isWaypointProximityFlash() {
        return getBoolean("waypoint_proximity_flash", false);
    }

    public void setWaypointProximityFlash(boolean value) {
        saveBoolean("waypoint_proximity_flash", value);
    }

    /**
     * Performs the same nearest-step search as closestValue, written inline. The default of 250 is
     * itself a step. A stored 175 is 75 from both 100 and 250, and the strict < keeps 100.
     */
    public int getWaypointProximityDistanceM() {
        int value = getInt("waypoint_proximity_distance_m", 250);
        int best = waypointDistanceSteps[0];
        int bestDiff = Math.abs(value - best);
        for (int option : waypointDistanceSteps) {
            int diff = Math.abs(value - option);
            if (diff < bestDiff) { best = option; bestDiff = diff; }
        }
        return best;
    }

    /**
     * Saves the raw value unsnapped, so the stored number can differ from what the getter returns.
     */
    public void setWaypointProximityDistanceM(int value) {
        saveInt("waypoint_proximity_distance_m", value);
    }

    public boolean isWaypointProximityVoice() {
        return getBoolean("waypoint_proximity_voice", false);
    }

    public void setWaypointProximityVoice(boolean value) {
        saveBoolean("waypoint_proximity_voice", value);
    }

    public boolean isWaypointProximitySpeedo() {
        return getBoolean("waypoint_proximity_speedo", false);
    }

    public void setWaypointProximitySpeedo(boolean value) {
        saveBoolean("waypoint_proximity_speedo", value);
    }

    public int getWaypointProximityRepeat() {
        // Any stored count above 2 snaps to 2. For example, 5 is 3 from 2 and farther from 0 and
        // 1.
        return closestValue(getInt("waypoint_proximity_repeat", 0), repeatCountSteps);
    }

    public void setWaypointProximityRepeat(int value) {
        saveInt("waypoint_proximity_repeat", value);
    }

    public int getWaypointProximityRepeatDelayS() {
        // A stored 20 is 10 away from both 10 and 30, so the earlier entry, 10, is returned.
        return closestValue(getInt("waypoint_proximity_repeat_delay_s", 10), repeatDelaySteps);
    }

    public void setWaypointProximityRepeatDelayS(int value) {
        saveInt("waypoint_proximity_repeat_delay_s", value);
    }

    /**
     * Away-from-track and wrong-direction alerts default to enabled, and wrong-direction flash
     * also defaults to on.
     */
    public boolean isAwayFromTrackEnabled() {
        return getBoolean("away_from_track_enabled", true);
    }

    public void setAwayFromTrackEnabled(boolean value) {
        saveBoolean("away_from_track_enabled", value);
    }

    public boolean isAwayFromTrackFlash() {
        return getBoolean("away_from_track_flash", false);
    }

    public void setAwayFromTrackFlash(boolean value) {
        saveBoolean("away_from_track_flash", value);
    }

    public boolean isAwayFromTrackVoice() {
        return getBoolean("away_from_track_voice", false);
    }

    public void setAwayFromTrackVoice(boolean value) {
        saveBoolean("away_from_track_voice", value);
    }

    public boolean isAwayFromTrackSpeedo() {
        return getBoolean("away_from_track_speedo", false);
    }

    public void setAwayFromTrackSpeedo(boolean value) {
        saveBoolean("away_from_track_speedo", value);
    }

    public boolean isWrongDirectionEnabled() {
        return getBoolean("wrong_direction_enabled", true);
    }

    public void setWrongDirectionEnabled(boolean value) {
        saveBoolean("wrong_direction_enabled", value);
    }

    public boolean isWrongDirectionFlash() {
        return getBoolean("wrong_direction_flash", true);
    }

    public void setWrongDirectionFlash(boolean value) {
        saveBoolean("wrong_direction_flash", value);
    }

    public boolean isWrongDirectionVoice() {
        return getBoolean("wrong_direction_voice", false);
    }

    public void setWrongDirectionVoice(boolean value) {
        saveBoolean("wrong_direction_voice", value);
    }

    public boolean isWrongDirectionSpeedo() {
        return getBoolean("wrong_direction_speedo", false);
    }

    public void setWrongDirectionSpeedo(boolean value) {
        saveBoolean("wrong_direction_speedo", value);
    }

    /**
     * Direct-line proximity defaults to off, but its flash and voice options default to on once it
     * is enabled.
     */
    public boolean isDirectLineProximityEnabled() {
        return getBoolean("direct_line_proximity_enabled", false);
    }

    public void setDirectLineProximityEnabled(boolean value) {
        saveBoolean("direct_line_proximity_enabled", value);
    }

    public boolean isDirectLineProximityFlash() {
        return getBoolean("direct_line_proximity_flash", true);
    }

    public void setDirectLineProximityFlash(boolean value) {
        saveBoolean("direct_line_proximity_flash", value);
    }

    public boolean isDirectLineProximityVoice() {
        return getBoolean("direct_line_proximity_voice", true);
    }

    public void setDirectLineProximityVoice(boolean value) {
        saveBoolean("direct_line_proximity_voice", value);
    }

    public int getDirectLineProximityFarM() {
        return closestValue(getInt("direct_line_proximity_far_m", 1000), farDistanceSteps);
    }

    public void setDirectLineProximityFarM(int value) {
        // Snaps before saving, so the stored value is always a listed step. For example, 1400 is
        // 400 from 1000 and 600 from 2000, so 1000 is stored.
        saveInt("direct_line_proximity_far_m", closestValue(value, farDistanceSteps));
    }

    public int getDirectLineProximityNearM() {
        return closestValue(getInt("direct_line_proximity_near_m", 200), nearDistanceSteps);
    }

    public void setDirectLineProximityNearM(int value) {
        saveInt("direct_line_proximity_near_m", closestValue(value, nearDistanceSteps));
    }
}
