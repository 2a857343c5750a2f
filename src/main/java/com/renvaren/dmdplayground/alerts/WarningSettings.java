/*
 * Stores per-profile alert toggles and two user speed-limit slots in one private SharedPreferences
 * file. Every read tries the active profile's scoped key, then, for slot 0 only, the unscoped key,
 * then a default; every write goes to the scoped key. Both slots' limits and active flags are
 * cached in an immutable snapshot that is rebuilt lazily. Writes through this class clear the
 * snapshot, a change listener clears it for any other writer of the file, and a change of active
 * slot forces a rebuild. Each construction runs a one-time migration of the legacy master switch
 * before any getter is used.
 */
package com.renvaren.dmdplayground.alerts;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

public class WarningSettings {

    public static final String KEY_NAV_FLASH      = "nav_flash";
    public static final String KEY_SPEED_FLASH    = "speed_flash";
    public static final String KEY_SPEED_VOICE    = "speed_voice";
    public static final String KEY_SPEED_SHOW     = "speed_show";
    public static final String KEY_SPEEDCAM_FLASH = "speedcam_flash";
    public static final String KEY_SPEEDCAM_VOICE = "speedcam_voice";
    public static final String KEY_SPEEDCAM_SHOW  = "speedcam_show";
    // Whether crowd-reported cameras along the route ahead are used.
    public static final String KEY_RIDER_REPORTS_ROUTE = "rider_reports_route";
    // Whether the route-ahead weather / fire data is used.
    public static final String KEY_ROUTE_WEATHER = "route_weather";
    public static final String KEY_ROUTE_FIRES   = "route_fires";
    // Battery / charging voltage alert. Default on; voice defaults off.
    public static final String KEY_BATTERY_WARN  = "battery_warn";
    public static final String KEY_BATTERY_FLASH = "battery_flash";
    public static final String KEY_BATTERY_VOICE = "battery_voice";

    // Legacy master switch key; the master state is now derived from the two slots.
    public static final String KEY_USER_MASTER_ENABLED = "user_speed_master_enabled";
    /**
     * These base names are passed through k() by every getter and setter; only
     * migrateMasterCoupling() reads and writes them unscoped.
     */
    public static final String KEY_USER1_ENABLED = "user_speed1_enabled";
    public static final String KEY_USER1_LIMIT_KMH = "user_speed1_limit";
    public static final String KEY_USER1_FLASH = "user_speed1_flash";
    public static final String KEY_USER1_VOICE = "user_speed1_voice";
    public static final String KEY_USER2_ENABLED = "user_speed2_enabled";
    public static final String KEY_USER2_LIMIT_KMH = "user_speed2_limit";
    public static final String KEY_USER2_FLASH = "user_speed2_flash";
    public static final String KEY_USER2_VOICE = "user_speed2_voice";
    // Each slot's ON/OFF saved when the master was last turned OFF,
    // so the master can restore the slot states instead of forcing both on.
    public static final String KEY_USER1_LAST_ENABLED = "user_speed1_last_enabled";
    public static final String KEY_USER2_LAST_ENABLED = "user_speed2_last_enabled";
    // One-time flag for migrateMasterCoupling().
    private static final String KEY_MASTER_MIGRATED_V2 = "user_speed_master_migrated_v2";

    /**
     * One file holds every profile's values, told apart only by the key scoping in k().
     */
    private static final String PREFS_NAME = "map_warnings";

    // Defaults
    private static final boolean DEFAULT_NAV_FLASH           = true;   // turn-by-turn flashes
    private static final boolean DEFAULT_SPEED_FLASH         = false;  // speed limit off by default
    private static final boolean DEFAULT_SPEED_VOICE         = false;
    private static final boolean DEFAULT_SPEED_SHOW          = true;
    private static final boolean DEFAULT_SPEEDCAM_FLASH      = true;
    private static final boolean DEFAULT_SPEEDCAM_VOICE      = true;
    private static final boolean DEFAULT_SPEEDCAM_SHOW       = true;

    /**
     * Limits are in km/h: slot 1 defaults to 100 and slot 2 to 130 when neither a scoped nor a
     * usable flat key exists.
     */
    private static final int  DEFAULT_USER1_LIMIT = 100;
    private static final int  DEFAULT_USER2_LIMIT = 130;
    private static final boolean DEFAULT_USER_ENABLED = false;
    // Per-user-limit warnings default to icon-only (flash on, voice off).
    private static final boolean DEFAULT_USER_FLASH = true;
    private static final boolean DEFAULT_USER_VOICE = false;

    private final SharedPreferences prefs;
    private final Context appContext;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so an
     * inline lambda could be collected and stop clearing the cache.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener cacheInvalidator =
            (p, k) -> userSpeedSnapshot = null;

    /**
     * Per-slot user-speed facts, cached keyed by the active slot id and invalidated on
     * any write (this class's setters directly, external writers via
     * {@link #cacheInvalidator}).
     */
    private static final class UserSpeedSnapshot {
        /**
         * The profile slot these values were read for; userSpeedSnapshot() compares it with the
         * current slot to decide whether to rebuild.
         */
        final int slotId;
        final boolean slot1Active, slot2Active;
        final int slot1LimitKmh, slot2LimitKmh;
        UserSpeedSnapshot(int slotId, boolean u1, boolean u2, int lim1, int lim2) {
            this.slotId = slotId; slot1Active = u1; slot2Active = u2;
            slot1LimitKmh = lim1; slot2LimitKmh = lim2;
        }
    }
    /**
     * Volatile so that a null stored by a setter or by the listener thread is seen by the next
     * reader on any thread.
     */
    private volatile UserSpeedSnapshot userSpeedSnapshot;

    public WarningSettings(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(cacheInvalidator);
        migrateMasterCoupling();
    }

    /** Snapshot for the current profile slot, recomputed only after a slot change or write. */
    private UserSpeedSnapshot userSpeedSnapshot() {
        // Checking the slot on every call catches a profile switch even when no key in this file
        // changed, so the listener never fired.
        int slotId = ProfileManager
                .getInstance(appContext).getActiveSlot();
        UserSpeedSnapshot s = userSpeedSnapshot;
        if (s == null || s.slotId != slotId) {
            // The rebuild goes through readBool and readInt, so cached values follow the same
            // scoped-then-flat-then-default order as the direct getters.
            s = new UserSpeedSnapshot(slotId,
                    computeUserSpeedActive(1), computeUserSpeedActive(2),
                    readInt(KEY_USER1_LIMIT_KMH, DEFAULT_USER1_LIMIT),
                    readInt(KEY_USER2_LIMIT_KMH, DEFAULT_USER2_LIMIT));
            userSpeedSnapshot = s;
        }
        return s;
    }

    /**
     * Profile-scoped I/O. Every read is: the active profile's own key first
     * (writes are always profile-scoped), else — slot 0 ONLY — the flat key
     * from before profiles existed.
     */
    private String k(String base) {
        // Maps a base key to the active profile's key; the key format is decided by
        // ProfileManager.
        return ProfileManager
                .getInstance(appContext).scopedActiveKey(base);
    }

    private boolean isSlotZero() {
        return ProfileManager
                .getInstance(appContext).getActiveSlot() == 0;
    }

    /**
     * Example: with nav_flash stored flat as false and no scoped key, slot 0 returns false, while
     * slot 2 returns the default true.
     */
    private boolean readBool(String base, boolean def) {
        String k = k(base);
        if (prefs.contains(k)) return prefs.getBoolean(k, def);
        if (isSlotZero() && prefs.contains(base)) return prefs.getBoolean(base, def);
        return def;
    }

    /**
     * Same lookup order as readBool; used here only for the two speed limits.
     */
    private int readInt(String base, int def) {
        String k = k(base);
        if (prefs.contains(k)) return prefs.getInt(k, def);
        if (isSlotZero() && prefs.contains(base)) return prefs.getInt(base, def);
        return def;
    }

    /**
     * apply() updates the in-memory map at once and writes to disk later, so the next read already
     * sees the value; the snapshot is cleared here rather than waiting for the listener callback.
     */
    private void writeBool(String base, boolean value) {
        prefs.edit().putBoolean(k(base), value).apply();
        userSpeedSnapshot = null;
    }

    private void writeInt(String base, int value) {
        prefs.edit().putInt(k(base), value).apply();
        userSpeedSnapshot = null;
    }

    /**
     * One-time migration: if the legacy master switch was stored OFF while a slot was ON,
     * save the slot states as last-enabled and switch both slots OFF.
     */
    private void migrateMasterCoupling() {
        // The flag is a flat key, so the migration runs once for the whole file, not once per
        // profile.
        if (prefs.getBoolean(KEY_MASTER_MIGRATED_V2, false)) return;
        // Only a stored false counts; an absent master key means there is nothing to migrate.
        if (prefs.contains(KEY_USER_MASTER_ENABLED)
                && !prefs.getBoolean(KEY_USER_MASTER_ENABLED, true)) {
            boolean s1 = prefs.getBoolean(KEY_USER1_ENABLED, DEFAULT_USER_ENABLED);
            boolean s2 = prefs.getBoolean(KEY_USER2_ENABLED, DEFAULT_USER_ENABLED);
            // If both slots were already off, the derived master is already off and there are no
            // states worth saving.
            if (s1 || s2) {
                prefs.edit()
                        .putBoolean(KEY_USER1_LAST_ENABLED, s1)
                        .putBoolean(KEY_USER2_LAST_ENABLED, s2)
                        .putBoolean(KEY_USER1_ENABLED, false)
                        .putBoolean(KEY_USER2_ENABLED, false)
                        .apply();
            }
        }
        // Set even when nothing changed, so later constructions return at the first check.
        prefs.edit().putBoolean(KEY_MASTER_MIGRATED_V2, true).apply();
    }

    // --- Nav alerts ---
    public boolean isNavFlashEnabled()    { return readBool(KEY_NAV_FLASH, DEFAULT_NAV_FLASH); }
    public void setNavFlashEnabled(boolean enabled) { writeBool(KEY_NAV_FLASH, enabled); }

    // --- Speed limit ---
    public boolean isSpeedFlashEnabled()  { return readBool(KEY_SPEED_FLASH, DEFAULT_SPEED_FLASH); }
    public void setSpeedFlashEnabled(boolean enabled) { writeBool(KEY_SPEED_FLASH, enabled); }

    public boolean isSpeedVoiceEnabled()  { return readBool(KEY_SPEED_VOICE, DEFAULT_SPEED_VOICE); }
    public void setSpeedVoiceEnabled(boolean enabled) { writeBool(KEY_SPEED_VOICE, enabled); }

    public boolean isSpeedShowEnabled()   { return readBool(KEY_SPEED_SHOW, DEFAULT_SPEED_SHOW); }
    public void setSpeedShowEnabled(boolean enabled) { writeBool(KEY_SPEED_SHOW, enabled); }

    // --- Speed camera ---
    public boolean isSpeedCamFlashEnabled()  { return readBool(KEY_SPEEDCAM_FLASH, DEFAULT_SPEEDCAM_FLASH); }
    public void setSpeedCamFlashEnabled(boolean enabled) { writeBool(KEY_SPEEDCAM_FLASH, enabled); }

    public boolean isSpeedCamVoiceEnabled()  { return readBool(KEY_SPEEDCAM_VOICE, DEFAULT_SPEEDCAM_VOICE); }
    public void setSpeedCamVoiceEnabled(boolean enabled) { writeBool(KEY_SPEEDCAM_VOICE, enabled); }

    public boolean isSpeedCamShowEnabled()   { return readBool(KEY_SPEEDCAM_SHOW, DEFAULT_SPEEDCAM_SHOW); }
    public void setSpeedCamShowEnabled(boolean enabled) { writeBool(KEY_SPEEDCAM_SHOW, enabled); }

    // --- Crowd-reported route cameras ---
    public boolean isRiderReportsRouteEnabled() { return readBool(KEY_RIDER_REPORTS_ROUTE, true); }
    public void setRiderReportsRouteEnabled(boolean enabled) { writeBool(KEY_RIDER_REPORTS_ROUTE, enabled); }

    // --- Route-ahead data ---
    public boolean isRouteWeatherEnabled() { return readBool(KEY_ROUTE_WEATHER, true); }
    public void setRouteWeatherEnabled(boolean enabled) { writeBool(KEY_ROUTE_WEATHER, enabled); }

    public boolean isRouteFiresEnabled() { return readBool(KEY_ROUTE_FIRES, true); }
    public void setRouteFiresEnabled(boolean enabled) { writeBool(KEY_ROUTE_FIRES, enabled); }

    // --- Battery / charging warning ---
    public boolean isBatteryWarningEnabled()       { return readBool(KEY_BATTERY_WARN, true); }
    public void setBatteryWarningEnabled(boolean e){ writeBool(KEY_BATTERY_WARN, e); }

    public boolean isBatteryFlashEnabled()         { return readBool(KEY_BATTERY_FLASH, true); }
    public void setBatteryFlashEnabled(boolean e)  { writeBool(KEY_BATTERY_FLASH, e); }

    public boolean isBatteryVoiceEnabled()         { return readBool(KEY_BATTERY_VOICE, false); }
    public void setBatteryVoiceEnabled(boolean e)  { writeBool(KEY_BATTERY_VOICE, e); }

    // --- User 1/2 (each a custom limit + flash/voice) ---
    public boolean isUserSpeedMasterEnabled() { return isUserSpeed1Enabled() || isUserSpeed2Enabled(); }

    /** ON restores the slot states saved when the master was last turned OFF
     *  (slot 1 if none was on); OFF saves the current states and disables both. */
    public void setUserSpeedMasterEnabled(boolean enabled) {
        if (enabled) {
            // readBool lets slot 0 fall back to the flat last-enabled keys, which is where the
            // migration stored them.
            boolean s1 = readBool(KEY_USER1_LAST_ENABLED, false);
            boolean s2 = readBool(KEY_USER2_LAST_ENABLED, false);
            // Example: both saved states false gives slot 1 on and slot 2 off, so
            // isUserSpeedMasterEnabled() reads true right after being turned on.
            if (!s1 && !s2) s1 = true; // never restore into a both-OFF state
            // One editor writes both slots together instead of two writeBool calls, so a reader
            // never sees only one slot changed.
            prefs.edit()
                    .putBoolean(k(KEY_USER1_ENABLED), s1)
                    .putBoolean(k(KEY_USER2_ENABLED), s2)
                    .apply();
        } else {
            // The current states are read before apply() runs, so the saved last-enabled values
            // are the ones from before both slots are turned off.
            prefs.edit()
                    .putBoolean(k(KEY_USER1_LAST_ENABLED), isUserSpeed1Enabled())
                    .putBoolean(k(KEY_USER2_LAST_ENABLED), isUserSpeed2Enabled())
                    .putBoolean(k(KEY_USER1_ENABLED), false)
                    .putBoolean(k(KEY_USER2_ENABLED), false)
                    .apply();
        }
        // These writes bypass writeBool, so the snapshot has to be cleared here too.
        userSpeedSnapshot = null;
    }

    public boolean isUserSpeed1Enabled() { return readBool(KEY_USER1_ENABLED, DEFAULT_USER_ENABLED); }
    public void setUserSpeed1Enabled(boolean enabled) { writeBool(KEY_USER1_ENABLED, enabled); }
    /**
     * The limit comes from the cached snapshot, while the enabled, flash and voice getters read
     * the preferences directly each time.
     */
    public int getUserSpeed1LimitKmh() { return userSpeedSnapshot().slot1LimitKmh; }
    public void setUserSpeed1LimitKmh(int limitKmh) { writeInt(KEY_USER1_LIMIT_KMH, limitKmh); }
    public boolean isUserSpeed1FlashEnabled() { return readBool(KEY_USER1_FLASH, DEFAULT_USER_FLASH); }
    public void setUserSpeed1FlashEnabled(boolean enabled) { writeBool(KEY_USER1_FLASH, enabled); }
    public boolean isUserSpeed1VoiceEnabled() { return readBool(KEY_USER1_VOICE, DEFAULT_USER_VOICE); }
    public void setUserSpeed1VoiceEnabled(boolean enabled) { writeBool(KEY_USER1_VOICE, enabled); }

    public boolean isUserSpeed2Enabled() { return readBool(KEY_USER2_ENABLED, DEFAULT_USER_ENABLED); }
    public void setUserSpeed2Enabled(boolean enabled) { writeBool(KEY_USER2_ENABLED, enabled); }
    public int getUserSpeed2LimitKmh() { return userSpeedSnapshot().slot2LimitKmh; }
    public void setUserSpeed2LimitKmh(int limitKmh) { writeInt(KEY_USER2_LIMIT_KMH, limitKmh); }
    public boolean isUserSpeed2FlashEnabled() { return readBool(KEY_USER2_FLASH, DEFAULT_USER_FLASH); }
    public void setUserSpeed2FlashEnabled(boolean enabled) { writeBool(KEY_USER2_FLASH, enabled); }
    public boolean isUserSpeed2VoiceEnabled() { return readBool(KEY_USER2_VOICE, DEFAULT_USER_VOICE); }
    public void setUserSpeed2VoiceEnabled(boolean enabled) { writeBool(KEY_USER2_VOICE, enabled); }

    /** True when this slot is enabled and has a flash and/or voice alert behind it. */
    public boolean isUserSpeedActive(int slot) {
        // A slot number other than 1 or 2 returns false without error.
        UserSpeedSnapshot s = userSpeedSnapshot();
        if (slot == 1) return s.slot1Active;
        if (slot == 2) return s.slot2Active;
        return false;
    }

    /** The read-through computation that fills the snapshot. */
    private boolean computeUserSpeedActive(int slot) {
        // A slot counts as active only if it is enabled and at least one of flash or voice is on;
        // for example, enabled with both off gives false.
        if (slot == 1) {
            if (!isUserSpeed1Enabled()) return false;
            return isUserSpeed1FlashEnabled() || isUserSpeed1VoiceEnabled();
        }
        if (slot == 2) {
            if (!isUserSpeed2Enabled()) return false;
            return isUserSpeed2FlashEnabled() || isUserSpeed2VoiceEnabled();
        }
        return false;
    }

}
