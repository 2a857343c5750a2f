/*
 * Keeps the catalogue of quick-action keys and each profile's quick-action settings in the
 * "quick_actions" SharedPreferences file. Static members list the known keys, turn a key into a
 * label (localized resource, saved camera name or fixed English text) and rebuild a saved action
 * order so that every catalogue key appears. Instances read and write the action order, hidden
 * actions, family order, per-family entry order and hidden families through profile-scoped keys;
 * the legacy unscoped key is read only for the default profile. The constructor runs
 * applyDefaults, whose one-shot migrations are each guarded by a boolean flag, so they finish
 * before callers read anything. Every setter reads the current value, edits a copy and writes it
 * back with apply().
 */
package com.renvaren.dmdplayground.devices.remote;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.devices.DeviceStore;
import com.renvaren.dmdplayground.map.second.MapViewPrefs;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class QuickActionStore {

    /**
     * Catalogue order doubles as the default order; parseActionOrder uses each key's index here to
     * decide where a missing key is reinserted.
     */
    public static final String[] quickActionKeys = {"pt_avisos_no_ride","pt_avisos_danger_map","cat_avisos_closures","cat_avisos_danger_map","vic_avisos_danger_map","toggle_screen_touch","toggle_bottom_menu","quick_save_location","voice_note","rider_report","improve_map","toggle_auto_zoom","toggle_follow","gpx_recorder","trip_switch","trip_reset","toggle_nav_voice","toggle_map_theme","toggle_user_speed","toggle_esri_satellite","toggle_map_layer","media_next","media_play_pause","go_to_device_home","switch_app","close_dmd2","toggle_app_theme","toggle_precipitation","toggle_second_map","toggle_hillshading","toggle_offline_content","toggle_distance_circles"};
    /**
     * Seeded into a profile's "hidden" set by applyDefaults, and only when that profile has no
     * hidden set yet.
     */
    public static final String[] defaultHiddenKeys = {"toggle_hillshading","toggle_offline_content","toggle_distance_circles"};

    public static final String[] fixedActionKeys = {"fixed_finish_navigation","fixed_change_routing_profile","fixed_invert_direction","fixed_skip_next_route_point","fixed_help_me","fixed_view_active_group","fixed_bmw_sensor_details","fixed_tenere_abs","fixed_dji_record","fixed_insta360_record","fixed_record_all_cameras","fixed_toggle_map_home","fixed_toggle_map_devices","fixed_toggle_map_roadbook"};

    private static final String CAMERA_RECORD_PREFIX = "camera_record:";

    /**
     * A null address gives the bare prefix, which cameraIdFromKey then maps to an empty id.
     */
    public static String toCameraRecordKey(String deviceAddress) {
        return CAMERA_RECORD_PREFIX + (deviceAddress != null ? deviceAddress : "");
    }

    public static boolean isCameraRecordKey(String key) {
        return key != null && key.startsWith(CAMERA_RECORD_PREFIX);
    }

    /** True for the regional warning-service actions. */
    public static boolean isAvisosAction(String key) {
        if (key == null) return false;
        switch (key) {
            case "pt_avisos_danger_map":
            case "pt_avisos_no_ride":
            case "cat_avisos_danger_map":
            case "cat_avisos_closures":
            case "vic_avisos_danger_map":
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns null for null or non-camera keys; otherwise the text after the prefix, e.g.
     * "camera_record:cam1" gives "cam1".
     */
    public static String cameraIdFromKey(String key) {
        if (!isCameraRecordKey(key)) return null;
        return key.substring(CAMERA_RECORD_PREFIX.length());
    }

    /**
     * Camera keys are handled before the switch; action must be non-null, because switching on a
     * null String throws NullPointerException. Keys with no case, such as "trip_switch", return
     * the key itself.
     */
    public static String getActionLabel(String action) {
        if (isCameraRecordKey(action)) return "Record \u00b7 " + cameraIdFromKey(action);
        switch (action) {
            case "fixed_finish_navigation": return "Finish Active Navigation";
            case "fixed_change_routing_profile": return "Change Routing Profile";
            case "fixed_invert_direction": return "Invert Route/Track Direction";
            case "fixed_skip_next_route_point": return "Skip Next Route Point";
            case "fixed_help_me": return "Help Me / I'm OK";
            case "fixed_bmw_sensor_details": return "BMW Sensor Details";
            case "fixed_tenere_abs": return "Ténéré ABS On / Off";
            case "fixed_dji_record": return "Start/Stop All DJI Cameras";
            case "fixed_insta360_record": return "Start/Stop All Insta360 Cameras";
            case "fixed_record_all_cameras": return "Start/Stop Record All Cameras";
            case "fixed_toggle_map_home": return "Map ↔ Home";
            case "fixed_toggle_map_devices": return "Map ↔ Devices";
            case "fixed_toggle_map_roadbook": return "Map ↔ Roadbook";
            case "toggle_screen_touch": return "Screen Touch";
            case "toggle_bottom_menu": return "Bottom Menu";
            case "quick_save_location": return "Quick Save Location";
            case "voice_note": return "Voice Note Here";
            case "rider_report": return "Report a Hazard";
            case "improve_map": return "Improve the Map";
            case "toggle_auto_zoom": return "Auto Zoom";
            case "toggle_follow": return "Toggle Follow";
            case "gpx_recorder": return "GPX Recorder";
            case "toggle_nav_voice": return "Nav Voice";
            case "toggle_map_theme": return "Map Theme";
            case "toggle_user_speed": return "User Speed Warn";
            case "toggle_esri_satellite": return "ESRI Satellite";
            case "media_next": return "Next Song";
            case "media_play_pause": return "Play / Pause";
            case "go_to_device_home": return "Go to Device Home";
            case "close_dmd2": return "Close DMD2";
            case "toggle_precipitation": return "Precipitation";
            case "toggle_second_map": return "Second Map";
            case "toggle_tilt_map": return "Tilt Map";
            case "toggle_hillshading": return "Hillshading";
            case "toggle_offline_content": return "Offline Content";
            case "toggle_distance_circles": return "Distance Circles";
            default: return action;
        }
    }

    /**
     * Label for display: a localized string where one exists, the saved camera name for camera
     * record actions, else the fixed English label.
     */
    public static String getDisplayLabel(String action, Context context) {
        // A resource label wins over everything else; camera keys have no resource id here, so
        // they reach the lookup below.
        if (context != null) {
            int resId = getLabelResId(action);
            if (resId != 0) return context.getString(resId);
        }
        // Searches the saved DJI, Insta360 and GoPro devices for an address equal to the camera
        // id, and the first match wins; a null or empty name falls back to the id. No match, or
        // any exception during the lookup, gives the forgotten-camera label. With a null context
        // this block is skipped and getActionLabel returns "Record · <id>".
        if (isCameraRecordKey(action) && context != null) {
            String cameraId = cameraIdFromKey(action);
            try {
                DeviceStore registry = new DeviceStore(context);
                DeviceStore.DeviceType[] cameraTypes = {DeviceStore.DeviceType.DJI_CAMERA,
                        DeviceStore.DeviceType.INSTA360_CAMERA,
                        DeviceStore.DeviceType.GOPRO_CAMERA};
                for (DeviceStore.DeviceType type : cameraTypes) {
                    for (DeviceStore.SavedDevice device : registry.findAllByType(type)) {
                        String id = device.address;
                        if (id != null && id.equals(cameraId)) {
                            String name = device.name;
                            return "Record \u00b7 " + (name != null && !name.isEmpty() ? name : cameraId);
                        }
                    }
                }
            } catch (Exception ignored) {}
            return "Record \u00b7 (forgotten camera)";
        }
        return getActionLabel(action);
    }

    /**
     * 0 means no localized string, which getDisplayLabel takes as the signal to fall back.
     */
    public static int getLabelResId(String action) {
        if (action == null) return 0;
        switch (action) {
            case "pt_avisos_no_ride": return ResourceIds2.quick_pt_info_no_ride;
            case "cat_avisos_danger_map": return ResourceIds2.quick_cat_info_incidents;
            case "cat_avisos_closures": return ResourceIds2.quick_cat_cierres;
            case "vic_avisos_danger_map": return ResourceIds2.quick_vic_info_incidents;
            case "pt_avisos_danger_map": return ResourceIds2.quick_pt_danger_map;
            case "voice_note": return ResourceIds2.quick_voice_note;
            case "rider_report": return ResourceIds2.quick_rider_report;
            case "improve_map": return ResourceIds2.quick_improve_map;
            case "trip_switch": return ResourceIds2.quick_trip_switch;
            case "trip_reset": return ResourceIds2.quick_trip_reset;
            case "close_dmd2": return ResourceIds2.quick_close_dmd2;
            case "switch_app": return ResourceIds2.quick_switch_app;
            case "toggle_map_layer": return ResourceIds2.quick_map_layer;
            case "toggle_second_map": return ResourceIds2.quick_second_map;
            case "toggle_app_theme": return ResourceIds2.quick_app_theme;
            case "toggle_bottom_menu": return ResourceIds2.quick_bottom_menu;
            case "toggle_follow": return ResourceIds2.quick_toggle_follow;
            case "fixed_view_active_group": return ResourceIds2.quick_view_active_group;
            default: return 0;
        }
    }

    public static List<String> getFixedActions() {
        // The list is a fixed-size view backed by the array: set() writes through to
        // fixedActionKeys, and add or remove throw.
        return Arrays.asList(fixedActionKeys);
    }

    /**
     * Works on a copy, so the caller's list is untouched; List.remove(Object) drops only the first
     * occurrence of each key.
     */
    public static List<String> filterActions(List<String> actions, boolean includeSecondMap, boolean includeSwitchApp) {
        List<String> result = new ArrayList<>(actions);
        if (!includeSecondMap) result.remove("toggle_second_map");
        if (!includeSwitchApp) result.remove("switch_app");
        return result;
    }

    public static boolean isWiredDevicesInstalled(Context context) {
        if (context == null) return false;
        try {
            // getPackageInfo throws when the package is not installed, and the catch turns that
            // into false.
            context.getPackageManager().getPackageInfo("com.renvaren.wireddevices", 0);
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Saved entries keep their saved order, including unknown keys and duplicates. Each catalogue
     * key missing from the saved list is inserted right after the nearest earlier catalogue key
     * that is present, or appended if there is none. E.g. saved ["toggle_follow"]:
     * "pt_avisos_no_ride" has no earlier key, so it goes to the end (index 1), and
     * "pt_avisos_danger_map" then goes to index 2, right after it.
     */
    public static List<String> parseActionOrder(String json) {
        if (json != null) {
            try {
                JSONArray arr = new JSONArray(json);
                List<String> order = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) order.add(arr.getString(i));
                for (int i = 0; i < quickActionKeys.length; i++) {
                    String k = quickActionKeys[i];
                    if (!order.contains(k)) {
                        int insertAt = order.size();
                        for (int j = i - 1; j >= 0; j--) {
                            int prevIdx = order.indexOf(quickActionKeys[j]);
                            if (prevIdx >= 0) { insertAt = prevIdx + 1; break; }
                        }
                        order.add(insertAt, k);
                    }
                }
                // Only the first occurrence is removed, and this runs after the catalogue merge.
                order.remove("toggle_tilt_map");
                return order;
            } catch (JSONException e) {}
        }
        // Null or unparsable JSON gives the full catalogue in its declared order.
        List<String> order = new ArrayList<>();
        for (String k : quickActionKeys) order.add(k);
        return order;
    }

    /**
     * One file shared by all profiles; entries are told apart only by the keys that scopedKey
     * produces.
     */
    public final SharedPreferences prefs;
    /** Application context; used to resolve the active profile. */
    public final Context appContext;

    /**
     * Runs applyDefaults on every construction; after the first run its flags make each step
     * return early.
     */
    public QuickActionStore(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("quick_actions", Context.MODE_PRIVATE);
        applyDefaults();
    }

    // ===== Per-profile scoping =====
    // Settings are stored under keys scoped to the active profile; the default profile falls back
    // to the legacy unscoped key.
    public final String scopedKey(String key) {
        // Resolved against the profile that is active at call time, so a profile switch between a
        // read and a write sends them to different keys.
        return ProfileManager.getInstance(appContext).scopedActiveKey(key);
    }

    /**
     * Strictly profile-relative read: the profile's own key wins; else the legacy unscoped value
     * (only for the default profile); else the caller's default.
     */
    public final String getScopedString(String key, String def) {
        String sk = scopedKey(key);
        if (prefs.contains(sk)) return prefs.getString(sk, def);
        // The unscoped fallback applies only to slot 0, so other profiles never inherit legacy
        // values.
        if (isDefaultProfile() && prefs.contains(key)) return prefs.getString(key, def);
        return def;
    }

    public final boolean getScopedBoolean(String key, boolean def) {
        String sk = scopedKey(key);
        if (prefs.contains(sk)) return prefs.getBoolean(sk, def);
        if (isDefaultProfile() && prefs.contains(key)) return prefs.getBoolean(key, def);
        return def;
    }

    public final java.util.Set<String> getScopedStringSet(String key, java.util.Set<String> def) {
        String sk = scopedKey(key);
        // The set returned here belongs to SharedPreferences; getHiddenFamilies and
        // getHiddenActions wrap it in a new HashSet before anyone edits it.
        if (prefs.contains(sk)) return prefs.getStringSet(sk, def);
        if (isDefaultProfile() && prefs.contains(key)) return prefs.getStringSet(key, def);
        return def;
    }

    /** True if the key exists for the active profile, or unscoped for the default profile. */
    public final boolean hasScopedKey(String key) {
        String sk = scopedKey(key);
        if (prefs.contains(sk)) return true;
        return isDefaultProfile() && prefs.contains(key);
    }

    /**
     * Slot 0 is the default profile, the only one allowed to read unscoped legacy keys.
     */
    public final boolean isDefaultProfile() {
        return ProfileManager.getInstance(appContext).getActiveSlot() == 0;
    }

    /**
     * Both migrations run first on every call. The defaults block runs once per profile, gated by
     * defaults_applied_v3, and migrateImproveMap runs on both paths.
     */
    public final void applyDefaults() {
        migratePrecipitation();
        migrateCaptureSplit();
        if (getScopedBoolean("defaults_applied_v3", false)) {
            migrateImproveMap();
            return;
        }
        SharedPreferences.Editor e = prefs.edit();
        // Write the default hidden set only when this profile has none yet.
        if (!hasScopedKey("hidden")) {
            java.util.Set<String> def = new java.util.HashSet<>();
            for (String k : defaultHiddenKeys) def.add(k);
            e.putStringSet(scopedKey("hidden"), def);
        }
        // Written in the same editor as the seeded hidden set, so both are applied together.
        e.putBoolean(scopedKey("defaults_applied_v3"), true);
        e.apply();
        migrateImproveMap();
    }

    /** One-shot un-hide of the Improve the Map action. */
    public final void migrateImproveMap() {
        // "hidden" is rewritten only if improve_map was in it, while the flag is always set; if
        // the user hides the action again later, it stays hidden.
        if (getScopedBoolean("improve_map_shown_v2", false)) return;
        Set<String> hidden = getHiddenActions();
        SharedPreferences.Editor e = prefs.edit();
        if (hidden.remove("improve_map")) e.putStringSet(scopedKey("hidden"), hidden);
        e.putBoolean(scopedKey("improve_map_shown_v2"), true).apply();
    }

    /** One-shot un-hide of the precipitation toggle. */
    public final void migratePrecipitation() {
        if (getScopedBoolean("unhide_precip_v4", false)) return;
        Set<String> hidden = getHiddenActions();
        SharedPreferences.Editor e = prefs.edit();
        // Same pattern as migrateImproveMap: this un-hides at most once per profile.
        if (hidden.remove("toggle_precipitation")) e.putStringSet(scopedKey("hidden"), hidden);
        e.putBoolean(scopedKey("unhide_precip_v4"), true).apply();
    }

    /** Family ids in their saved order, completed with any missing ones. */
    public List<String> getFamilyOrder() {
        // Saved ids are deduplicated. Malformed JSON keeps whatever was read before the error, and
        // the missing groups are then appended.
        List<String> order = new ArrayList<>();
        String json = getScopedString("family_order", null);
        if (json != null) {
            try {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    String f = arr.getString(i);
                    if (!order.contains(f)) order.add(f);
                }
            } catch (JSONException ignored) {}
        }
        // Append any missing families.
        for (String f : RemoteButtonMap.GROUPS) if (!order.contains(f)) order.add(f);
        // Drops saved ids that are not in RemoteButtonMap.groups(), including stale ones left
        // behind by renames.
        order.retainAll(RemoteButtonMap.groups());
        return order;
    }

    public List<String> getActionOrder() {
        // No saved "order" gives the catalogue order, because parseActionOrder handles null.
        return parseActionOrder(getScopedString("order", null));
    }

    public final Set<String> getHiddenFamilies() {
        return new HashSet<>(getScopedStringSet("hidden_families", new HashSet<>()));
    }

    public final Set<String> getHiddenActions() {
        return new HashSet<>(getScopedStringSet("hidden", new HashSet<>()));
    }

    /**
     * A negative delta moves the key earlier, e.g. [a,b,c] with c and -1 gives [a,c,b]. A missing
     * key or a target outside the list changes nothing and writes nothing. The result goes through
     * saveFamilyEntries, which merges back saved entries absent from the given list.
     */
    public void moveActionInEntries(String family, List<String> entries, String actionKey, int delta) {
        List<String> list = new ArrayList<>(entries);
        int idx = list.indexOf(actionKey);
        if (idx < 0) return;
        int newIdx = idx + delta;
        if (newIdx < 0 || newIdx >= list.size()) return;
        list.remove(idx);
        list.add(newIdx, actionKey);
        saveFamilyEntries(family, list);
    }

    public void saveFamilyOrder(List<String> order) {
        JSONArray arr = new JSONArray();
        for (String k : order) arr.put(k);
        prefs.edit().putString(scopedKey("family_order"), arr.toString()).apply();
    }

    /**
     * Operates on getFamilyOrder, so the key here is a family id; the same bounds rules as
     * moveActionInEntries apply.
     */
    public void moveActionInOrder(String key, int delta) {
        List<String> order = getFamilyOrder();
        int idx = order.indexOf(key);
        if (idx < 0) return;
        int newIdx = idx + delta;
        if (newIdx < 0 || newIdx >= order.size()) return;
        order.remove(idx);
        order.add(newIdx, key);
        saveFamilyOrder(order);
    }

    public List<String> getVisibleActions() {
        // Drops the second-map action when MapViewPrefs reports too little memory, and switch_app
        // when the companion package is missing; the hidden set is not applied here.
        return filterActions(getActionOrder(), MapViewPrefs.hasEnoughMemory(), isWiredDevicesInstalled(appContext));
    }

    public List<String> getShownActions() {
        // Applies the hidden set but not the memory or package filters of getVisibleActions.
        List<String> order = getActionOrder();
        Set<String> hidden = getHiddenActions();
        if (hidden.isEmpty()) return order;
        List<String> result = new ArrayList<>();
        for (String k : order) if (!hidden.contains(k)) result.add(k);
        return result;
    }

    public boolean isActionHidden(String key) {
        return getHiddenActions().contains(key);
    }

    public boolean isFamilyHidden(String familyId) {
        return getHiddenFamilies().contains(familyId);
    }

    /**
     * Orders the entries of one family by its saved order. Saved keys that were not delivered are
     * dropped; delivered entries missing from a saved order are appended in the delivered order.
     */
    public List<String> sortByFamilyOrder(String familyId, List<String> delivered) {
        // E.g. saved [b,a,x] with delivered [a,b,c]: x is not delivered and is dropped, giving
        // [b,a], then c is appended, giving [b,a,c].
        List<String> ordered = getFamilyEntries(familyId);
        if (ordered.isEmpty()) return new ArrayList<>(delivered);
        List<String> result = new ArrayList<>(delivered.size());
        for (String k : ordered) if (delivered.contains(k) && !result.contains(k)) result.add(k);
        for (String k : delivered) if (!result.contains(k)) result.add(k);
        return result;
    }

    /** Ordered entries of one family (by its list-group key). Empty = no saved order => caller falls back. */
    public final List<String> getFamilyEntries(String groupKey) {
        // Malformed JSON yields whatever entries were read before the error.
        List<String> list = new ArrayList<>();
        String json = getScopedString("family_entries_" + groupKey, null);
        if (json != null) {
            try {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) list.add(arr.getString(i));
            } catch (JSONException ignored) {}
        }
        return list;
    }

    /**
     * Saves the current on-screen order for the given (filtered) entries of one family, keeping any
     * previously-saved entries that are no longer in the filtered set.
     */
    public void saveFamilyEntries(String groupKey, List<String> orderedVisible) {
        // E.g. saved [a,b,c,d] with visible [c,a]: b follows a, giving [c,a,b], then d follows c,
        // giving [c,d,a,b]. Hidden entries therefore keep their positions relative to the others
        // across saves.
        List<String> merged = new ArrayList<>(orderedVisible);
        List<String> existing = getFamilyEntries(groupKey);
        for (int i = 0; i < existing.size(); i++) {
            String k = existing.get(i);
            if (merged.contains(k)) continue;
            int insertAt = merged.size();
            // Anchor an entry back near the slot it held before: just after the nearest earlier
            // previously-saved entry that is still present in the merged list.
            for (int j = i - 1; j >= 0; j--) {
                int prevIdx = merged.indexOf(existing.get(j));
                if (prevIdx >= 0) { insertAt = prevIdx + 1; break; }
            }
            merged.add(insertAt, k);
        }
        JSONArray arr = new JSONArray();
        for (String k : merged) arr.put(k);
        prefs.edit().putString(scopedKey("family_entries_" + groupKey), arr.toString()).apply();
    }

    public void setFamilyHidden(String familyId, boolean hidden) {
        // Edits the copy from getHiddenFamilies and then stores it under the scoped key, which
        // also creates a profile's own entry the first time.
        Set<String> set = getHiddenFamilies();
        if (hidden) set.add(familyId); else set.remove(familyId);
        prefs.edit().putStringSet(scopedKey("hidden_families"), set).apply();
    }

    public void setActionHidden(String key, boolean hidden) {
        // Same read-copy-write as setFamilyHidden; once written, the active profile stops using
        // the legacy unscoped set.
        Set<String> set = getHiddenActions();
        if (hidden) set.add(key); else set.remove(key);
        prefs.edit().putStringSet(scopedKey("hidden"), set).apply();
    }

    /** Memory of the last map-layer choice. */
    public void setMapLayerMemory(String value) {
        // Null is stored as "", so getMapLayerMemory returns null only when nothing was ever
        // saved.
        prefs.edit().putString(scopedKey("map_layer_toggle_memory"), value != null ? value : "").apply();
    }

    public String getMapLayerMemory() {
        return getScopedString("map_layer_toggle_memory", null);
    }

    /** Package for the Switch App action ("" = none), scoped per profile. */
    public void setSwitchAppPackage(String packageName) {
        prefs.edit().putString(scopedKey("switch_app_pkg"), packageName != null ? packageName : "").apply();
    }

    public String getSwitchAppPackage() {
        // Returns "" both when nothing is saved and when no app was chosen.
        String v = getScopedString("switch_app_pkg", "");
        return v != null ? v : "";
    }

    /**
     * One-shot: moves the former "capture" family's order position, hidden state and entries to
     * the "save" family.
     */
    public final void migrateCaptureSplit() {
        // Runs once per profile. The family order JSON is edited as text, replacing the quoted
        // "capture" id with "save"; if "save" was already present, getFamilyOrder later drops the
        // duplicate. A hidden capture family makes save hidden. Capture entries are copied over
        // any existing save entries and remain under the old key.
        if (getScopedBoolean("capture_split_v5", false)) return;
        SharedPreferences.Editor e = prefs.edit();
        String order = getScopedString("family_order", null);
        if (order != null && order.contains("\"capture\"")) {
            e.putString(scopedKey("family_order"), order.replace("\"capture\"", "\"save\""));
        }
        Set<String> hidden = getHiddenFamilies();
        if (hidden.remove("capture")) {
            hidden.add("save");
            e.putStringSet(scopedKey("hidden_families"), hidden);
        }
        String capEntries = getScopedString("family_entries_capture", null);
        if (capEntries != null) e.putString(scopedKey("family_entries_save"), capEntries);
        e.putBoolean(scopedKey("capture_split_v5"), true).apply();
    }
}
