/*
 * Stores, for each remote name, the key code that triggers each KeyAction, together with related
 * settings: double-tap actions, the touch-lock long-press behaviour, joystick mode and the
 * resume-follow delay. Each remote gets its own SharedPreferences file named from its sanitized
 * name. Every key in that file is further scoped through ProfileManager for the active profile,
 * and reads fall back to unscoped keys when the active slot is 0. The constructor runs
 * migrateDefaults, which fills in default assignments and stamps a defaults version;
 * resetToDefaults clears everything and runs it again. Static helpers classify remote names and
 * turn key codes into display labels.
 */
package com.renvaren.dmdplayground.devices.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.Locale;

public class RemoteKeymap {

    /**
     * Chooses what the touch-lock long-press does; prefValue is the string stored for it.
     */
    public enum LongPressAction {
        TOUCH_LOCK("touch_lock"),
        BACK_LOCATIONS("back_locations");

        public final String prefValue;

        LongPressAction(String prefValue) {
            this.prefValue = prefValue;
        }

        /**
         * Null or an unknown string gives TOUCH_LOCK, so a missing setting reads as TOUCH_LOCK.
         */
        public static LongPressAction fromPrefValue(String prefValue) {
            for (LongPressAction action : values()) {
                if (action.prefValue.equals(prefValue)) {
                    return action;
                }
            }
            return TOUCH_LOCK;
        }

        public static LongPressAction[] allValues() {
            return new LongPressAction[]{TOUCH_LOCK, BACK_LOCATIONS};
        }
    }

    /**
     * prefKey is the unscoped preference name. The group decides which actions must have distinct
     * keys in assignKey and which actions findAction searches.
     */
    public enum KeyAction {
        LONG_PRESS_MENU("long_press_menu", "Long Press - Section Menu Focus", KeyAction.GROUP_SPECIAL),
        LONG_PRESS_CANCEL("long_press_cancel", "Long Press - Remote Menu", KeyAction.GROUP_SPECIAL),
        LONG_PRESS_TOUCH_LOCK("long_press_touch_lock", "Long Press - Touch Lock", KeyAction.GROUP_SPECIAL),
        MAP_FOLLOW_TOGGLE("map_follow_toggle", "Map Follow Toggle", KeyAction.GROUP_MAP),
        MAP_CANCEL_NAV("map_cancel_nav", "Back / Locations", KeyAction.GROUP_MAP),
        MAP_ZOOM_IN("map_zoom_in", "Map Zoom In", KeyAction.GROUP_MAP),
        MAP_ZOOM_OUT("map_zoom_out", "Map Zoom Out", KeyAction.GROUP_MAP),
        MAP_PAN_UP("map_pan_up", "Map Pan Up", KeyAction.GROUP_MAP),
        MAP_PAN_DOWN("map_pan_down", "Map Pan Down", KeyAction.GROUP_MAP),
        MAP_PAN_LEFT("map_pan_left", "Map Pan Left", KeyAction.GROUP_MAP),
        MAP_PAN_RIGHT("map_pan_right", "Map Pan Right", KeyAction.GROUP_MAP);

        /**
         * The three long-press actions are GROUP_SPECIAL and all map actions are GROUP_MAP, so one
         * code can hold one action from each group.
         */
        public static final int GROUP_MAP = 2;
        public static final int GROUP_SPECIAL = 1;

        public final String prefKey;
        public final String label;
        public final int group;

        KeyAction(String prefKey, String label, int group) {
            this.prefKey = prefKey;
            this.label = label;
            this.group = group;
        }

        public static KeyAction[] allActions() {
            return new KeyAction[]{
                    LONG_PRESS_MENU, LONG_PRESS_CANCEL, LONG_PRESS_TOUCH_LOCK,
                    MAP_FOLLOW_TOGGLE, MAP_CANCEL_NAV,
                    MAP_ZOOM_IN, MAP_ZOOM_OUT,
                    MAP_PAN_UP, MAP_PAN_DOWN, MAP_PAN_LEFT, MAP_PAN_RIGHT
            };
        }
    }

    public final SharedPreferences prefs;
    public final Context appContext;
    public final String remoteName;
    /**
     * Base file name, used on its own when the remote name is null or empty.
     */
    private static final String PREFS_SELECTED_REMOTE = "remote_keymap";
    private static final String PREF_JOYSTICK_MODE = "joystick_mode";
    private static final String PREF_DOUBLE_TAP_ACTION_PREFIX = "double_tap_action_";
    /**
     * These equal doubleTapPrefKey(1) and doubleTapPrefKey(2); resetToDefaults clears them through
     * these names.
     */
    private static final String PREF_DOUBLE_TAP_ACTION_P1 = "double_tap_action_1";
    private static final String PREF_DOUBLE_TAP_ACTION_P2 = "double_tap_action_2";
    private static final String PREF_LONG_PRESS_TOUCH_LOCK_ACTION = "long_press_touch_lock_action";

    // Resume follow-mode after pan settings (per remote)
    private static final String PREF_RESUME_FOLLOW_AFTER_PAN = "resume_follow_after_pan";
    private static final String PREF_RESUME_FOLLOW_AFTER_PAN_SECONDS = "resume_follow_after_pan_seconds";
    /**
     * The only accepted resume-follow delays in seconds; validFollowDelay turns any other value
     * into 10.
     */
    public static final int[] FOLLOW_DELAY_OPTIONS = {5, 10, 15, 30, 60};

    /**
     * Stamped by migrateDefaults. A stored value below CURRENT_DEFAULTS_VERSION makes it run
     * again. The older boolean marker below is read as version 1.
     */
    private static final String PREF_DEFAULTS_VERSION = "__defaults_version__";
    private static final String PREF_DEFAULTS_WRITTEN = "__defaults_written__";
    private static final int CURRENT_DEFAULTS_VERSION = 3;

    /**
     * Keeps the application context rather than the one passed in, so the keymap's lifetime is not
     * tied to it.
     */
    public RemoteKeymap(Context context, String remoteName) {
        this.appContext = context.getApplicationContext();
        this.remoteName = remoteName;
        this.prefs = appContext.getSharedPreferences(keymapPrefsName(remoteName), Context.MODE_PRIVATE);
        migrateDefaults();
    }

    // -- Constants --

    public static final String REMOTE_1 = "Remote 1";
    public static final String REMOTE_2 = "Remote 2";
    public static final String REMOTE_3 = "Remote 3";
    public static final String REMOTE_4 = "Remote 4";
    public static final String BMW_SYNC = "BMW Sync";

    public static final String LEGACY_BMW_SYNC = "BMW Sync Box";
    public static final String SILVERFOX_H1 = "SilverFox H1";
    public static final String SILVERFOX_C1 = "SilverFox C1";
    public static final String GENERIC_REMOTE = "Generic Remote Controller";

    // -- Utility / Static Methods --

    public static String keymapPrefsName(String remoteName) {
        if (remoteName == null || remoteName.isEmpty()) {
            return PREFS_SELECTED_REMOTE;
        }
        return PREFS_SELECTED_REMOTE + "_" + sanitizeName(remoteName);
    }

    /**
     * Example: 15 is kept, while 20, 0 or a negative value all give 10.
     */
    public static int validFollowDelay(int seconds) {
        for (int option : FOLLOW_DELAY_OPTIONS) {
            if (option == seconds) return seconds;
        }
        return 10;
    }

    /**
     * Maps the legacy remote name to its current form; every other name, null included, is
     * returned unchanged.
     */
    public static String normalizeRemoteName(String remoteName) {
        return LEGACY_BMW_SYNC.equals(remoteName) ? BMW_SYNC : remoteName;
    }

    /**
     * Example: 2 gives "double_tap_action_2". The result is unscoped, so callers pass it through
     * the getters or prefKey.
     */
    public static String doubleTapPrefKey(int longPressKind) {
        return PREF_DOUBLE_TAP_ACTION_PREFIX + longPressKind;
    }

    public static String keyCodeLabel(int keyCode) {
        // The -999 and <=0 checks come before the switch, so the switch only sees positive codes.
        if (keyCode == -999) return "360° Joystick";
        if (keyCode <= 0) return "Not Set";
        switch (keyCode) {
            case android.view.KeyEvent.KEYCODE_DPAD_LEFT: return "DPAD Left";
            case android.view.KeyEvent.KEYCODE_DPAD_RIGHT: return "DPAD Right";
            case android.view.KeyEvent.KEYCODE_DPAD_UP: return "DPAD Up";
            case android.view.KeyEvent.KEYCODE_DPAD_DOWN: return "DPAD Down";
            case android.view.KeyEvent.KEYCODE_DPAD_CENTER: return "DPAD Center";
            case android.view.KeyEvent.KEYCODE_MENU: return "Menu";
            case android.view.KeyEvent.KEYCODE_ZOOM_IN: return "Zoom In";
            case android.view.KeyEvent.KEYCODE_ZOOM_OUT: return "Zoom Out";
            case android.view.KeyEvent.KEYCODE_VOLUME_DOWN: return "Volume Down";
            case android.view.KeyEvent.KEYCODE_VOLUME_UP: return "Volume Up";
            case 136: return "Zoom In";
            case 137: return "Zoom Out";
            case 291: return "Button P1";
            case 292: return "Button P2";
            case 293: return "Button P3";
            case 294: return "Button P4";
            case 295: return "Lock Button";
            case 66: return "Button 1";
            case 111: return "Button 2";
            default: {
                // Fallback for codes not listed: the library name loses its "KEYCODE_" prefix and
                // underscores become spaces, so KEYCODE_PAGE_UP becomes "PAGE UP". A string
                // without the prefix is used as it is.
                String full = android.view.KeyEvent.keyCodeToString(keyCode);
                String prefix = "KEYCODE_";
                String label = full.startsWith(prefix) ? full.substring(prefix.length()) : full;
                return label.replace("_", " ");
            }
        }
    }

    /**
     * Example: "Remote 1" gives false because it has a default keymap, "Remote 3" gives false, and
     * "Remote 2" or any unlisted name gives true.
     */
    public static boolean supportsJoystick(String remoteName) {
        return !hasDefaultKeymap(remoteName)
                && !REMOTE_3.equals(remoteName);
    }

    public static boolean hasMapKeys(String remoteName) {
        return REMOTE_1.equals(remoteName)
                || REMOTE_2.equals(remoteName)
                || REMOTE_3.equals(remoteName)
                || REMOTE_4.equals(remoteName)
                || LEGACY_BMW_SYNC.equals(remoteName);
    }

    /**
     * Lists the remotes that get the full default set, pan keys included, in migrateDefaults.
     * GENERIC_REMOTE is listed, but migrateDefaults returns before using this for it.
     */
    public static boolean hasDefaultKeymap(String remoteName) {
        return REMOTE_1.equals(remoteName)
                || LEGACY_BMW_SYNC.equals(remoteName)
                || SILVERFOX_H1.equals(remoteName)
                || SILVERFOX_C1.equals(remoteName)
                || GENERIC_REMOTE.equals(remoteName);
    }

    /**
     * Trace: for GENERIC_REMOTE, LONG_PRESS_CANCEL is unavailable and LONG_PRESS_TOUCH_LOCK is
     * available. For every other name, LONG_PRESS_TOUCH_LOCK is unavailable and all other actions
     * are available.
     */
    public static boolean isActionAvailable(String remoteName, KeyAction action) {
        boolean generic = GENERIC_REMOTE.equals(remoteName);
        return !(generic && action == KeyAction.LONG_PRESS_CANCEL)
                && (generic || action != KeyAction.LONG_PRESS_TOUCH_LOCK);
    }

    public static boolean isGenericRemote(String remoteName) {
        return GENERIC_REMOTE.equals(remoteName);
    }

    public static boolean isMapPanAction(KeyAction action) {
        return action == KeyAction.MAP_PAN_UP
                || action == KeyAction.MAP_PAN_DOWN
                || action == KeyAction.MAP_PAN_LEFT
                || action == KeyAction.MAP_PAN_RIGHT;
    }

    public static boolean isStandardRemote(String remoteName) {
        return REMOTE_1.equals(remoteName)
                || REMOTE_2.equals(remoteName)
                || REMOTE_3.equals(remoteName)
                || REMOTE_4.equals(remoteName)
                || LEGACY_BMW_SYNC.equals(remoteName);
    }

    /** Returns the remote name */
    public String getRemoteName() {
        return remoteName;
    }

    /**
     * Every char outside ASCII letters, digits and '_' becomes '_', then the result is lowercased
     * with Locale.ROOT so it does not depend on the device locale. Example: "Remote 1" becomes
     * "remote_1".
     */
    public static String sanitizeName(String name) {
        StringBuilder out = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '_') {
                out.append(c);
            } else {
                out.append('_');
            }
        }
        return out.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Lookup order: the profile-scoped key, then the unscoped legacy key (only in slot 0), then
     * the default. The int and string getters below follow the same order.
     */
    public final boolean getBooleanPref(String key, boolean defaultValue) {
        String scopedKey = prefKey(key);
        if (prefs.contains(scopedKey)) {
            return prefs.getBoolean(scopedKey, defaultValue);
        }
        if (useLegacyPrefs() && prefs.contains(key)) {
            return prefs.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    public final int getIntPref(String key, int defaultValue) {
        String scopedKey = prefKey(key);
        if (prefs.contains(scopedKey)) {
            return prefs.getInt(scopedKey, defaultValue);
        }
        if (useLegacyPrefs() && prefs.contains(key)) {
            return prefs.getInt(key, defaultValue);
        }
        return defaultValue;
    }

    public final String getStringPref(String key, String defaultValue) {
        String scopedKey = prefKey(key);
        if (prefs.contains(scopedKey)) {
            return prefs.getString(scopedKey, defaultValue);
        }
        if (useLegacyPrefs() && prefs.contains(key)) {
            return prefs.getString(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * In slot 0 the unscoped key is removed too. Otherwise the getters would fall back to the old
     * legacy value after a removal.
     */
    public final void removePref(SharedPreferences.Editor editor, String key) {
        editor.remove(prefKey(key));
        if (useLegacyPrefs()) {
            editor.remove(key);
        }
    }

    /**
     * Removing both version markers makes migrateDefaults see version 0 and write the defaults
     * again. apply updates the in-memory preferences at once, so migrateDefaults already reads the
     * cleared values.
     */
    public void resetToDefaults() {
        SharedPreferences.Editor editor = prefs.edit();
        for (KeyAction action : KeyAction.values()) {
            removePref(editor, action.prefKey);
        }
        removePref(editor, PREF_DOUBLE_TAP_ACTION_P1);
        removePref(editor, PREF_DOUBLE_TAP_ACTION_P2);
        removePref(editor, PREF_LONG_PRESS_TOUCH_LOCK_ACTION);
        removePref(editor, PREF_RESUME_FOLLOW_AFTER_PAN);
        removePref(editor, PREF_RESUME_FOLLOW_AFTER_PAN_SECONDS);
        removePref(editor, PREF_JOYSTICK_MODE);
        removePref(editor, PREF_DEFAULTS_VERSION);
        removePref(editor, PREF_DEFAULTS_WRITTEN);
        editor.apply();
        migrateDefaults();
    }

    /**
     * Only kinds 1 and 2 are stored, matching the handler's LP_MENU and LP_CANCEL. A null or empty
     * action removes the setting, and any other value is written to the scoped key only.
     */
    public void setDoubleTapAction(int longPressKind, String act) {
        if (longPressKind != 1 && longPressKind != 2) return;
        SharedPreferences.Editor editor = prefs.edit();
        String key = doubleTapPrefKey(longPressKind);
        if (act == null || act.isEmpty()) {
            removePref(editor, key);
        } else {
            editor.putString(prefKey(key), act);
        }
        editor.apply();
    }

    /**
     * Ignored for remotes without joystick support; isJoystickMode returns false for those anyway.
     */
    public void setJoystickMode(boolean enabled) {
        if (!isJoystickSupported()) return;
        prefs.edit().putBoolean(prefKey(PREF_JOYSTICK_MODE), enabled).apply();
    }

    public void setLongPressTouchLockAction(LongPressAction action) {
        // A null action is stored as TOUCH_LOCK.
        LongPressAction safeAction = action != null ? action : LongPressAction.TOUCH_LOCK;
        prefs.edit().putString(prefKey(PREF_LONG_PRESS_TOUCH_LOCK_ACTION), safeAction.prefValue).apply();
    }

    // -- Instance Methods --

    public void assignKey(KeyAction action, int keyCode) {
        SharedPreferences.Editor editor = prefs.edit();
        for (KeyAction existing : KeyAction.values()) {
            if (existing != action && existing.group == action.group && getKeyCode(existing) == keyCode) {
                editor.putInt(prefKey(existing.prefKey), -1);
            }
        }
        editor.putInt(prefKey(action.prefKey), keyCode);
        editor.apply();
    }

    public void clearKey(KeyAction action) {
        // Writes -1 instead of removing the key, so getIntPref finds the scoped entry and does not
        // fall back to a legacy value.
        prefs.edit().putInt(prefKey(action.prefKey), -1).apply();
    }

    /**
     * Returns the first match in declaration order within the group, or null when none matches.
     */
    public KeyAction findAction(int keyCode, int group) {
        for (KeyAction action : KeyAction.values()) {
            if (action.group == group && getKeyCode(action) == keyCode) {
                return action;
            }
        }
        return null;
    }

    public int getKeyCode(KeyAction action) {
        return getIntPref(action.prefKey, -1);
    }

    /**
     * Checks actions in both groups; any code above 0 counts as mapped.
     */
    public boolean hasAnyKeyMapped() {
        for (KeyAction action : KeyAction.values()) {
            if (getKeyCode(action) > 0) return true;
        }
        return false;
    }

    public String getDoubleTapAction(int longPressKind) {
        // Kinds other than 1 and 2, a missing value and an empty string all give null.
        if (longPressKind != 1 && longPressKind != 2) return null;
        String act = getStringPref(doubleTapPrefKey(longPressKind), null);
        return (act != null && !act.isEmpty()) ? act : null;
    }

    public LongPressAction getLongPressTouchLockAction() {
        return LongPressAction.fromPrefValue(getStringPref(PREF_LONG_PRESS_TOUCH_LOCK_ACTION, null));
    }

    public boolean isActionAvailableForRemote(KeyAction action) {
        return isActionAvailable(remoteName, action);
    }

    public boolean isJoystickMode() {
        // With no stored value, the default equals isJoystickSupported, so supported remotes start
        // with joystick mode on.
        if (!isJoystickSupported()) return false;
        return getBooleanPref(PREF_JOYSTICK_MODE, defaultJoystickMode());
    }

    public boolean isJoystickSupported() {
        return supportsJoystick(remoteName);
    }

    public void setResumeFollowAfterPan(boolean enabled) {
        prefs.edit().putBoolean(prefKey(PREF_RESUME_FOLLOW_AFTER_PAN), enabled).apply();
    }

    public void setResumeFollowDelay(int seconds) {
        prefs.edit().putInt(prefKey(PREF_RESUME_FOLLOW_AFTER_PAN_SECONDS),
                validFollowDelay(seconds)).apply();
    }

    public boolean isResumeFollowAfterPan() {
        return getBooleanPref(PREF_RESUME_FOLLOW_AFTER_PAN, false);
    }

    public int getResumeFollowDelay() {
        // Validated again on read, so a value stored by other code still ends up among
        // FOLLOW_DELAY_OPTIONS.
        return validFollowDelay(getIntPref(PREF_RESUME_FOLLOW_AFTER_PAN_SECONDS, 10));
    }

    public final void migrateDefaults() {
        int version = getIntPref(PREF_DEFAULTS_VERSION, 0);
        // A store with only the older boolean marker is treated as version 1.
        if (version == 0 && getBooleanPref(PREF_DEFAULTS_WRITTEN, false)) {
            version = 1;
        }
        if (version >= CURRENT_DEFAULTS_VERSION) return;

        // GENERIC_REMOTE never gets default keys. A store at version 2 has all its key assignments
        // removed, while versions 0 and 1 keep theirs; all then get the version stamp.
        if (GENERIC_REMOTE.equals(remoteName)) {
            SharedPreferences.Editor editor = prefs.edit();
            if (version >= 2) {
                for (KeyAction action : KeyAction.values()) {
                    removePref(editor, action.prefKey);
                }
            }
            editor.putInt(prefKey(PREF_DEFAULTS_VERSION), CURRENT_DEFAULTS_VERSION);
            removePref(editor, PREF_DEFAULTS_WRITTEN);
            editor.apply();
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // putDefaultKey fills only unset actions, so assignments the user already made survive the
        // migration.
        if (hasDefaultKeymap(remoteName)) {
            putDefaultKey(editor, KeyAction.LONG_PRESS_MENU, KeyEvent.KEYCODE_ENTER);
            putDefaultKey(editor, KeyAction.LONG_PRESS_CANCEL, KeyEvent.KEYCODE_ESCAPE);
            putDefaultKey(editor, KeyAction.MAP_FOLLOW_TOGGLE, KeyEvent.KEYCODE_ENTER);
            putDefaultKey(editor, KeyAction.MAP_CANCEL_NAV, KeyEvent.KEYCODE_ESCAPE);
            putDefaultKey(editor, KeyAction.MAP_ZOOM_IN, KeyEvent.KEYCODE_F6);
            putDefaultKey(editor, KeyAction.MAP_ZOOM_OUT, KeyEvent.KEYCODE_F7);
            putDefaultKey(editor, KeyAction.MAP_PAN_UP, KeyEvent.KEYCODE_DPAD_UP);
            putDefaultKey(editor, KeyAction.MAP_PAN_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
            putDefaultKey(editor, KeyAction.MAP_PAN_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
            putDefaultKey(editor, KeyAction.MAP_PAN_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);

            // Written only on the first migration. For these remotes defaultJoystickMode gives
            // false, since supportsJoystick excludes remotes with a default keymap.
            if (version == 0) {
                editor.putBoolean(prefKey(PREF_JOYSTICK_MODE), defaultJoystickMode());
            }
        } else if (REMOTE_2.equals(remoteName) || REMOTE_4.equals(remoteName)) {
            putDefaultKey(editor, KeyAction.LONG_PRESS_MENU, KeyEvent.KEYCODE_ENTER);
            putDefaultKey(editor, KeyAction.LONG_PRESS_CANCEL, KeyEvent.KEYCODE_ESCAPE);
            putDefaultKey(editor, KeyAction.MAP_FOLLOW_TOGGLE, KeyEvent.KEYCODE_ENTER);
            putDefaultKey(editor, KeyAction.MAP_CANCEL_NAV, KeyEvent.KEYCODE_ESCAPE);
            putDefaultKey(editor, KeyAction.MAP_ZOOM_IN, KeyEvent.KEYCODE_F6);
            putDefaultKey(editor, KeyAction.MAP_ZOOM_OUT, KeyEvent.KEYCODE_F7);
        }

        // After this, the next construction returns at the version check without touching any key.
        editor.putInt(prefKey(PREF_DEFAULTS_VERSION), CURRENT_DEFAULTS_VERSION);
        removePref(editor, PREF_DEFAULTS_WRITTEN);
        editor.apply();
    }

    public final boolean defaultJoystickMode() {
        return isJoystickSupported();
    }

    public final void putDefaultKey(SharedPreferences.Editor editor, KeyAction action, int keyCode) {
        // Reads through getIntPref, including the legacy fallback in slot 0, so a legacy
        // assignment counts as set. The default is written to the scoped key.
        if (getIntPref(action.prefKey, -1) <= 0) {
            editor.putInt(prefKey(action.prefKey), keyCode);
        }
    }

    public final boolean useLegacyPrefs() {
        // Slot 0 is the only profile whose reads fall back to unscoped keys.
        return ProfileManager.getInstance(appContext).getActiveSlot() == 0;
    }

    public final String prefKey(String key) {
        // Every stored key goes through ProfileManager.scopedActiveKey for the active profile.
        // Switching profiles therefore switches which entries in the same file are read and
        // written.
        return ProfileManager.getInstance(appContext).scopedActiveKey(key);
    }
}
