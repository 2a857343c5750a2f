package com.renvaren.dmdplayground.alerts;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

/**
 * Rider-alert toggles and thresholds, stored in the "map_warnings" prefs.
 *
 * <p>All reads and writes are profile-scoped via {@link ProfileManager#scopedActiveKey};
 * the default profile also falls back to the legacy unscoped keys.
 */
public class MapWarningSettings {

    /** Clamp band for the coolant alarm. */
    public static final int COOLANT_ALARM_MIN_C = 60;
    public static final int COOLANT_ALARM_MAX_C = 150;

    public final Context context;
    public final SharedPreferences prefs;

    public MapWarningSettings(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("map_warnings", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        // Runs on every construction and returns at once after the marker key is written.
        migrateMasterSpeed();
    }

    /** Snapshot for the hot alert path (avoid repeated pref reads). */
    public static final class SpeedSettingsSnapshot {
        /**
         * Active profile slot this snapshot was built for.
         */
        public final int profileMode;
        public final boolean speed1Active;
        public final boolean speed2Active;
        public final int speed1Limit;
        public final int speed2Limit;

        public SpeedSettingsSnapshot(int profileMode, boolean speed1Active, boolean speed2Active,
                                     int speed1Limit, int speed2Limit) {
            this.profileMode = profileMode;
            this.speed1Active = speed1Active;
            this.speed2Active = speed2Active;
            this.speed1Limit = speed1Limit;
            this.speed2Limit = speed2Limit;
        }
    }

    /** Allowed speedcam-alert tolerance presets (percent); the getter snaps to the nearest one. */
    public static final int[] speedcamToleranceOptions = {0, 5, 10, 20};

    // Cleared by the prefs listener and by every write; rebuilt on the next read.
    public volatile SpeedSettingsSnapshot cachedSnapshot;
    // Guards building and storing the snapshot against a concurrent clear.
    private final Object snapshotLock = new Object();
    /**
     * SharedPreferences keeps change listeners only weakly, so this field holds the one registered
     * in the constructor for the life of this object. Any key change in any profile drops the
     * snapshot.
     */
    public final android.content.SharedPreferences.OnSharedPreferenceChangeListener
            prefsListener = (p, key) -> invalidateSnapshot();

    private void invalidateSnapshot() {
        synchronized (snapshotLock) {
            cachedSnapshot = null;
        }
    }

    // ---- Shared ----

    public boolean isOnewayCheck() {
        return getFlag("oneway_check", true);
    }

    public void setOnewayCheck(boolean on) {
        // Set one-way route checking on or off
        putFlag("oneway_check", on);
    }

    // ---- Route warnings group ----

    public boolean isSpeedcamShow() {
        return getFlag("speedcam_show", true);
    }

    public void setSpeedcamShow(boolean on) {
        putFlag("speedcam_show", on);
    }

    public boolean isSpeedcamFlash() {
        return getFlag("speedcam_flash", true);
    }

    public void setSpeedcamFlash(boolean on) {
        putFlag("speedcam_flash", on);
    }

    public boolean isSpeedcamVoice() {
        return getFlag("speedcam_voice", true);
    }

    public void setSpeedcamVoice(boolean on) {
        putFlag("speedcam_voice", on);
    }

    /** Only warn when speeding past the camera limit. Default off. */
    public boolean isSpeedcamOnlySpeeding() {
        return getFlag("speedcam_only_speeding", false);
    }

    public void setSpeedcamOnlySpeeding(boolean on) {
        putFlag("speedcam_only_speeding", on);
    }

    /** Speed-camera tolerance in percent, snapped to the nearest of {@link #speedcamToleranceOptions}. */
    public int getSpeedcamTolerance() {
        // Example: a stored 7 gives 5. A stored 15 is equally far from 10 and 20 and gives 10,
        // because the strict comparison keeps the earlier option. Values below 0 give 0, and
        // values above 20 give 20.
        int stored = getInt("speedcam_tolerance_pct", 0);
        int best = speedcamToleranceOptions[0];
        for (int option : speedcamToleranceOptions) {
            if (Math.abs(stored - option) < Math.abs(stored - best)) best = option;
        }
        return best;
    }

    public void setSpeedcamTolerance(int pct) {
        // Stored as given; snapping happens on read.
        putInt("speedcam_tolerance_pct", pct);
    }

    public boolean isSpeedShow() {
        return getFlag("speed_show", true);
    }

    public void setSpeedShow(boolean on) {
        putFlag("speed_show", on);
    }

    public boolean isSpeedFlash() {
        return getFlag("speed_flash", false);
    }

    public void setSpeedFlash(boolean on) {
        putFlag("speed_flash", on);
    }

    public boolean isSpeedVoice() {
        return getFlag("speed_voice", false);
    }

    public void setSpeedVoice(boolean on) {
        putFlag("speed_voice", on);
    }

    // ---- User configurable speed alerts ----

    public boolean isUserSpeed1Enabled() {
        return getFlag("user_speed1_enabled", false);
    }

    public boolean isUserSpeed1Flash() {
        return getFlag("user_speed1_flash", true);
    }

    public boolean isUserSpeed1Voice() {
        return getFlag("user_speed1_voice", false);
    }

    public boolean isUserSpeed2Enabled() {
        return getFlag("user_speed2_enabled", false);
    }

    public boolean isUserSpeed2Flash() {
        return getFlag("user_speed2_flash", true);
    }

    public boolean isUserSpeed2Voice() {
        return getFlag("user_speed2_voice", false);
    }

    // ---- Speed limit values (active profile only) ----

    public boolean isUserSpeedAlerting(int user) {
        // Answered from the cached snapshot.
        SpeedSettingsSnapshot s = currentSnapshot();
        // Any slot other than 1 or 2 is never alerting.
        if (user == 1) return s.speed1Active;
        if (user == 2) return s.speed2Active;
        return false;
    }

    /** One-time conversion of the old unscoped master switch: if it was off,
     *  both slots are switched off and their previous flags parked as "last
     *  enabled" so re-enabling the group restores them. */
    public final void migrateMasterSpeed() {
        // Works on the legacy unscoped keys directly, not through profileKey. The marker is
        // written even when no legacy key exists, so this runs once.
        if (prefs.getBoolean("user_speed_master_migrated_v2", false)) return;
        if (prefs.contains("user_speed_master_enabled")) {   // legacy global key, default true
            if (!prefs.getBoolean("user_speed_master_enabled", true)) {
                boolean s1 = prefs.getBoolean("user_speed1_enabled", false);
                boolean s2 = prefs.getBoolean("user_speed2_enabled", false);
                // When both slots were already off, nothing is parked, and re-enabling the group
                // then turns slot 1 on.
                if (s1 || s2) {
                    prefs.edit()
                            .putBoolean("user_speed1_last_enabled", s1)
                            .putBoolean("user_speed2_last_enabled", s2)
                            .putBoolean("user_speed1_enabled", false)
                            .putBoolean("user_speed2_enabled", false)
                            .apply();
                }
            }
        }
        prefs.edit().putBoolean("user_speed_master_migrated_v2", true).apply();
    }

    public boolean isAnyUserSpeedEnabled() {
        return isUserSpeed1Enabled() || isUserSpeed2Enabled();
    }

    // ---- Navigation group ----

    public boolean isNavMidReminder() {
        return getFlag("nav_mid_reminder", false);
    }

    public void setNavMidReminder(boolean on) {
        putFlag("nav_mid_reminder", on);
    }

    /** {@code nav_flash} (default on). */
    public boolean isNavFlash() {
        return getFlag("nav_flash", true);
    }

    public void setNavFlash(boolean value) {
        putFlag("nav_flash", value);
    }

    // ---- Route warnings ----

    /** {@code rider_reports_route} (default on). */
    public boolean isRiderReportsRoute() {
        return getFlag("rider_reports_route", true);
    }

    public void setRiderReportsRoute(boolean enabled) {
        putFlag("rider_reports_route", enabled);
    }

    /** {@code route_weather} (default on) — the weather warning line. */
    public boolean isRouteWeather() {
        return getFlag("route_weather", true);
    }

    public void setRouteWeather(boolean enabled) {
        putFlag("route_weather", enabled);
    }

    /** {@code route_fires} (default on) — the fire warning line. */
    public boolean isRouteFires() {
        return getFlag("route_fires", true);
    }

    public void setRouteFires(boolean enabled) {
        putFlag("route_fires", enabled);
    }

    /** Group switch for both user speed slots. */
    public void setUserSpeedMaster(boolean enabled) {
        // Read before any write, because the off branch parks these values. getFlag may return
        // legacy unscoped values, but writes go only to scoped keys.
        boolean previousSlot1 = getFlag("user_speed1_enabled", false);
        boolean previousSlot2 = getFlag("user_speed2_enabled", false);
        if (enabled) {
            // Re-enabling the group restores the flags the user had before
            // turning it off; if both were off, slot 1 resumes enabled.
            boolean savedSlot1 = getFlag("user_speed1_last_enabled", false);
            boolean savedSlot2 = getFlag("user_speed2_last_enabled", false);
            if (!savedSlot1 && !savedSlot2) savedSlot1 = true;
            prefs.edit()
                    .putBoolean(profileKey("user_speed1_enabled"), savedSlot1)
                    .putBoolean(profileKey("user_speed2_enabled"), savedSlot2)
                    .apply();
        } else {
            // Turning off clears the flags but remembers them for re-enable.
            prefs.edit()
                    .putBoolean(profileKey("user_speed1_last_enabled"), previousSlot1)
                    .putBoolean(profileKey("user_speed2_last_enabled"), previousSlot2)
                    .putBoolean(profileKey("user_speed1_enabled"), false)
                    .putBoolean(profileKey("user_speed2_enabled"), false)
                    .apply();
        }
        // These edits bypass putFlag, so the snapshot is dropped here.
        invalidateSnapshot();
    }

    /**
     * Does not touch the parked "last enabled" flags that setUserSpeedMaster restores.
     */
    public void setUserSpeed1Enabled(boolean enabled) {
        putFlag("user_speed1_enabled", enabled);
    }

    public void setUserSpeed1Flash(boolean on) {
        putFlag("user_speed1_flash", on);
    }

    public void setUserSpeed1Voice(boolean on) {
        putFlag("user_speed1_voice", on);
    }

    public void setUserSpeed2Enabled(boolean enabled) {
        putFlag("user_speed2_enabled", enabled);
    }

    public void setUserSpeed2Flash(boolean on) {
        putFlag("user_speed2_flash", on);
    }

    public int getUserSpeed1Limit() {
        return currentSnapshot().speed1Limit;
    }

    public int getUserSpeed2Limit() {
        return currentSnapshot().speed2Limit;
    }

    public void setUserSpeed1Limit(int kph) {
        // Not clamped; any int is stored.
        putInt("user_speed1_limit", kph);
    }

    public void setUserSpeed2Voice(boolean on) {
        putFlag("user_speed2_voice", on);
    }

    public void setUserSpeed2Limit(int kph) {
        putInt("user_speed2_limit", kph);
    }

    // ---- Battery ----

    public boolean isBatteryWarn() {
        // Determine if battery warning is enabled
        return getFlag("battery_warn", true);
    }

    public void setBatteryFlash(boolean on) {
        // Set battery warning flash on or off
        putFlag("battery_flash", on);
    }

    public boolean isBatteryFlash() {
        // Determine if battery warning flash is enabled
        return getFlag("battery_flash", true);
    }

    public void setBatteryVoice(boolean on) {
        // Set battery warning voice on or off
        putFlag("battery_voice", on);
    }

    public boolean isBatteryVoice() {
        // Determine if battery warning voice is enabled
        return getFlag("battery_voice", false);
    }

    public void setBatteryWarn(boolean on) {
        // Set battery warning on or off
        putFlag("battery_warn", on);
    }

    // ---- Coolant ----

    public boolean isCoolantFlash() {
        // Determine if coolant temperature alarm flash is enabled
        return getFlag("coolant_flash", true);
    }

    public boolean isCoolantVoice() {
        return getFlag("coolant_voice", true);
    }

    public void setCoolantFlash(boolean on) {
        // Set coolant temperature alarm flash on or off
        putFlag("coolant_flash", on);
    }

    public void setCoolantLimitC(int celsius) {
        // Set coolant temperature alarm threshold in Celsius
        putInt("coolant_limit_c", clampCoolantC(celsius));
    }

    public void setCoolantVoice(boolean on) {
        // Set coolant temperature alarm voice on or off
        putFlag("coolant_voice", on);
    }

    public boolean isCoolantWarn() {
        // Determine if coolant temperature alarm is enabled
        return getFlag("coolant_warn", true);
    }

    public void setCoolantWarn(boolean on) {
        // Set coolant temperature alarm on or off
        putFlag("coolant_warn", on);
    }

    public int getCoolantLimitC() {
        // Get coolant temperature alarm threshold in Celsius (clamped)
        return clampCoolantC(getInt("coolant_limit_c", 110));
    }

    // ---- Group ----

    public void setGroupFarM(int meters) {
        // Set distance for the "far away" group alarm
        putInt("group_far_m", Math.max(500, Math.min(100000, meters)));
    }

    public int getGroupFarM() {
        // Get distance for the "far away" group alarm
        return Math.max(500, Math.min(100000, getInt("group_far_m", 5000)));
    }

    public boolean isGroupFarWarn() {
        // Determine if "far away" group alarm is enabled
        return getFlag("group_far_warn", false);
    }

    public void setGroupFarWarn(boolean on) {
        // Set "far away" group alarm on or off
        putFlag("group_far_warn", on);
    }

    public final boolean isUserSpeedActive(int user) {
        // A slot is active when it is enabled and at least one of its channels is on
        if (user == 1) {
            // An enabled slot with both flash and voice off counts as inactive.
            if (!isUserSpeed1Enabled()) return false;
            return isUserSpeed1Flash() || isUserSpeed1Voice();
        }
        if (user == 2) {
            if (!isUserSpeed2Enabled()) return false;
            return isUserSpeed2Flash() || isUserSpeed2Voice();
        }
        return false;
    }

    public int getGroupOfflineMin() {
        // Get minutes offline before group offline alarm
        return Math.max(1, Math.min(60, getInt("group_offline_min", 5)));
    }

    public void setGroupOfflineMin(int minutes) {
        putInt("group_offline_min", Math.max(1, Math.min(60, minutes)));
    }

    public int getGroupTrailM() {
        // Get maximum trail length in meters for group trails
        return Math.max(1000, Math.min(50000, getInt("group_trail_m", 5000)));
    }

    public boolean isGroupOfflineWarn() {
        // Determine if group offline alarm is enabled
        return getFlag("group_offline_warn", false);
    }

    public void setGroupOfflineWarn(boolean on) {
        // Set group offline alarm on or off
        putFlag("group_offline_warn", on);
    }

    public boolean isGroupHeadOnWarn() {
        // Determine if group head-on warning is enabled
        return getFlag("group_head_on_warn", false);
    }

    public void setGroupHeadOnWarn(boolean on) {
        // Set group head-on warning on or off
        putFlag("group_head_on_warn", on);
    }

    public boolean isGroupTrails() {
        // Determine if group trails are enabled
        return getFlag("group_trails", false);
    }

    public void setGroupTrails(boolean on) {
        // Set group trails on or off
        putFlag("group_trails", on);
    }

    public void setGroupTrailM(int meters) {
        // Set maximum trail length in meters for group trails
        putInt("group_trail_m", Math.max(1000, Math.min(50000, meters)));
    }

    public boolean isGroupWarnFlash() {
        // Determine if group warning flash is enabled
        return getFlag("group_warn_flash", true);
    }

    public void setGroupWarnFlash(boolean on) {
        // Set group warning flash on or off
        putFlag("group_warn_flash", on);
    }

    /** Voice lines for group warnings. */
    public boolean isGroupWarnVoice() {
        // Determine if group warning voice line is enabled
        return getFlag("group_warn_voice", false);
    }

    public void setGroupWarnVoice(boolean on) {
        // Set group warning voice line on or off
        putFlag("group_warn_voice", on);
    }

    // ---- Internals ----

    public static int clampCoolantC(int celsius) {
        // Clamp coolant temperature alarm threshold to valid range
        return Math.max(COOLANT_ALARM_MIN_C, Math.min(COOLANT_ALARM_MAX_C, celsius));
    }

    public final String profileKey(String base) {
        // Get profile-scoped key for a preference
        return ProfileManager.getInstance(context).scopedActiveKey(base);
    }

    public final boolean isDefaultProfile() {
        // Determine if the active profile is the default one
        return ProfileManager.getInstance(context).getActiveSlot() == 0;
    }

    public final boolean getFlag(String base, boolean fallback) {
        // Profile-scoped value as set; the legacy UNSCOPED key applies ONLY to
        // the default profile.
        String profileKey = profileKey(base);
        // An explicit profile value wins, including a stored false over a legacy true. Only slot 0
        // sees the unscoped legacy key; other profiles get the fallback.
        if (prefs.contains(profileKey)) return prefs.getBoolean(profileKey, fallback);
        if (isDefaultProfile() && prefs.contains(base)) return prefs.getBoolean(base, fallback);
        return fallback;
    }

    public final void putFlag(String base, boolean value) {
        // Save a boolean preference to profile-scoped key
        prefs.edit().putBoolean(profileKey(base), value).apply();
        // Cleared on every write, even for keys the snapshot does not hold.
        invalidateSnapshot();
    }

    public final int getInt(String base, int fallback) {
        // Profile-scoped value as set; the legacy UNSCOPED key applies ONLY to
        // the default profile — see getFlag
        String profileKey = profileKey(base);
        // Same lookup order as getFlag.
        if (prefs.contains(profileKey)) return prefs.getInt(profileKey, fallback);
        if (isDefaultProfile() && prefs.contains(base)) return prefs.getInt(base, fallback);
        return fallback;
    }

    public final void putInt(String base, int value) {
        // Save an integer preference to profile-scoped key
        prefs.edit().putInt(profileKey(base), value).apply();
        invalidateSnapshot();
    }

    /** Hot alert path: return the cached snapshot if it matches the active
     *  profile, else build a fresh one from prefs. */
    public final SpeedSettingsSnapshot currentSnapshot() {
        // The snapshot is tied to the active slot, so a profile switch rebuilds it even when no
        // pref changed.
        int pMode = ProfileManager.getInstance(context).getActiveSlot();
        // Read once into a local so the check and the return use the same object.
        SpeedSettingsSnapshot c = cachedSnapshot;
        if (c != null && c.profileMode == pMode) return c;
        // Defaults are 100 and 130 km/h. A slot is active only when it is enabled with flash or
        // voice on.
        synchronized (snapshotLock) {
            SpeedSettingsSnapshot fresh = new SpeedSettingsSnapshot(
                    pMode,
                    isUserSpeedActive(1),
                    isUserSpeedActive(2),
                    getInt("user_speed1_limit", 100),
                    getInt("user_speed2_limit", 130)
            );
            cachedSnapshot = fresh;
            return fresh;
        }
    }
}
