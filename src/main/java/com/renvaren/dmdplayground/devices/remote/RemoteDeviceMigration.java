package com.renvaren.dmdplayground.devices.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renvaren.dmdplayground.devices.DeviceStore;
import com.renvaren.dmdplayground.profile.ProfileManager;

import org.json.JSONArray;
import org.json.JSONObject;

// One-shot migration of the retired "SilverFox H1" / "SilverFox C1" remote keymaps and paired-device
// entries onto the "Generic Remote Controller".
//
//   1. For each profile slot, the first SilverFox keymap (in SILVERFOX_MODELS order) that holds
//      bindings is copied into the Generic keymap, unless the Generic keymap already has bindings for
//      that slot. The SilverFox keymaps themselves are left untouched.
//   2. The persisted paired-device lists get their SilverFox entries replaced by a single
//      "Generic Remote Controller" entry, or dropped if one is already paired.
//
// A preference flag makes sure it only runs once.
public abstract class RemoteDeviceMigration {

    private static final String TAG = "SilverFoxMigration";

    // One-shot guard.
    private static final String FLAG_PREFS = "remote_device_migration";
    private static final String FLAG_KEY = "silverfox_to_generic_v1";

    // The retired per-model display names, checked in this order.
    public static final String[] SILVERFOX_MODELS = {
            "SilverFox H1",
            "SilverFox C1"
    };

    // Run the migration once per install. Safe to call repeatedly — after the first run (successful
    // or not) it is a no-op.
    public static void runMigration(Context context) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        SharedPreferences flags = appContext.getSharedPreferences(FLAG_PREFS, Context.MODE_PRIVATE);
        if (flags.getBoolean(FLAG_KEY, false)) {
            return; // already migrated
        }
        try {
            // Keymaps are migrated for profile slots 0 to 5. The default scope (-1) exists only in
            // the device store.
            for (int slot = 0; slot < 6; slot++) {
                migrateSlot(appContext, slot);
            }
            rewriteDeviceStore(appContext);
        } catch (Throwable error) {
            Log.e(TAG, "SilverFox → Generic migration failed", error);
        }
        // The flag is set even after a failure, so a partly failed run is never retried.
        flags.edit().putBoolean(FLAG_KEY, true).apply();
    }

    // ── Keymaps ──────────────────────────────────────────────────────────────────────────────────────

    public static void migrateSlot(Context context, int slot) {
        String generic = "Generic Remote Controller";
        SharedPreferences genericPrefs =
                context.getSharedPreferences(RemoteKeymap.keymapPrefsName(generic), Context.MODE_PRIVATE);
        // This is evaluated once before any copy, so a copy made in this call does not count as a
        // rider customisation.
        boolean genericCustomised = hasAnyBinding(genericPrefs, slot);

        boolean migrated = false;
        for (String model : SILVERFOX_MODELS) {
            SharedPreferences src =
                    context.getSharedPreferences(RemoteKeymap.keymapPrefsName(model), Context.MODE_PRIVATE);
            if (!hasAnyBinding(src, slot)) {
                continue;
            }

            // Only the first SilverFox keymap with bindings is copied, and only into a Generic slot
            // without bindings; any other is logged and left where it is.
            if (genericCustomised || migrated) {
                Log.w(TAG, "Slot " + slot + ": " + model + " bindings NOT copied — "
                        + (genericCustomised
                        ? "a rider-customised Generic keymap already exists"
                        : "the other SilverFox model was migrated first")
                        + ". Left untouched in " + RemoteKeymap.keymapPrefsName(model));
                continue;
            }

            SharedPreferences.Editor editor = genericPrefs.edit();
            int copied = 0;
            for (RemoteKeymap.KeyAction action : RemoteKeymap.KeyAction.values()) {
                if (RemoteKeymap.isActionAvailable(generic, action)) {
                    // Only actions the Generic remote supports are copied. Values of 0 or less
                    // count as unbound.
                    int bindings = readBinding(src, action.prefKey, slot, -1);
                    if (bindings > 0) {
                        // The value is always written under the scoped key, even when the source
                        // had only the unscoped slot-0 key.
                        editor.putInt(bindingKey(action.prefKey, slot), bindings); // stored under the scoped key
                        copied++;
                    }
                }
            }
            // hasAnyBinding applies the same filter, so a model that got this far always copies at
            // least one binding.
            if (copied > 0) {
                // Also record the defaults version for this Generic slot.
                editor.putInt(bindingKey("__defaults_version__", slot), 3);
                editor.apply();
                Log.d(TAG, "Slot " + slot + ": copied " + copied + " binding(s) from " + model
                        + " onto Generic Remote Controller");
                migrated = true;
            }
        }
    }

    // True if `prefs` holds at least one configured (>0) binding for `slot` among the actions the
    // Generic Remote Controller supports.
    public static boolean hasAnyBinding(SharedPreferences prefs, int slot) {
        for (RemoteKeymap.KeyAction action : RemoteKeymap.KeyAction.values()) {
            if (RemoteKeymap.isActionAvailable("Generic Remote Controller", action)
                    && readBinding(prefs, action.prefKey, slot, -1) > 0) {
                return true;
            }
        }
        return false;
    }

    // Reads the slot-scoped binding, falling back to the unscoped key for slot 0.
    public static int readBinding(SharedPreferences prefs, String prefKey, int slot, int fallback) {
        String scoped = bindingKey(prefKey, slot);
        // The scoped key wins. Slot 0 also accepts the unscoped key.
        if (prefs.contains(scoped)) {
            return prefs.getInt(scoped, fallback);
        }
        if (slot == 0 && prefs.contains(prefKey)) {
            return prefs.getInt(prefKey, fallback);
        }
        return fallback;
    }

    // ── Device store ─────────────────────────────────────────────────────────────────────────────────

    // Rewrite the persisted paired-device list for the default profile (slot -1) and every profile slot,
    // replacing each SilverFox entry with a single "Generic Remote Controller" entry unless one is
    // already present.
    public static void rewriteDeviceStore(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DeviceStore", Context.MODE_PRIVATE);
        for (int scope = -1; scope < 6; scope++) {
            // The default profile uses the plain "devices" key, and profile slots use the scoped
            // key.
            String key = scope < 0
                    ? "devices"
                    : ProfileManager.scopedKey("devices", scope);
            if (!prefs.contains(key)) {
                continue; // this scope has no persisted list to rewrite
            }
            // A key that is present but holds an empty string is left as it is.
            String saved = prefs.getString(key, null);
            if (saved == null || saved.isEmpty()) {
                continue;
            }
            String rewritten = rewriteDeviceList(saved, key);
            // null means no SilverFox entry was found or the JSON could not be parsed. In both
            // cases the stored value is kept.
            if (rewritten != null) {
                prefs.edit().putString(key, rewritten).apply();
            }
        }
    }

    // Pure JSON transform: returns the rewritten store, or null for no change. Drops every SilverFox
    // entry and adds one type=REMOTE_CONTROLLER / name="Generic Remote Controller" entry, unless a
    // Generic Remote Controller is already in the list.
    public static String rewriteDeviceList(String json, String key) {
        try {
            JSONArray old = new JSONArray(json);
            boolean genericPresent = false;
            boolean silverFoxPresent = false;
            for (int i = 0; i < old.length(); i++) {
                // Elements that are not objects are skipped here and left out of the rewritten
                // list.
                JSONObject entry = old.optJSONObject(i);
                if (entry == null) {
                    continue;
                }
                // An entry with no name reads as "", which is never a SilverFox.
                String name = entry.optString("name", "");
                if ("Generic Remote Controller".equals(name)) {
                    genericPresent = true;
                }
                if (isSilverFox(name)) {
                    silverFoxPresent = true;
                }
            }
            if (!silverFoxPresent) {
                return null; // nothing to migrate in this list
            }
            JSONArray replaced = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                JSONObject entry = old.optJSONObject(i);
                if (entry == null) {
                    continue;
                }
                String name = entry.optString("name", "");
                if (!isSilverFox(name)) {
                    replaced.put(entry);
                } else if (!genericPresent) {
                    // First SilverFox seen: swap in the single generic controller.
                    JSONObject generic = new JSONObject();
                    generic.put("type", DeviceStore.DeviceType.REMOTE_CONTROLLER.name());
                    generic.put("name", "Generic Remote Controller");
                    // The address is a fixed string derived from the generic name.
                    generic.put("address", "remote_Generic Remote Controller");
                    replaced.put(generic);
                    // After the first swap, every later SilverFox entry is dropped, so the list
                    // holds exactly one generic.
                    genericPresent = true;
                    Log.d(TAG, key + ": " + name + " → Generic Remote Controller");
                } else {
                    // A generic is already paired; drop the stale SilverFox entry.
                    Log.w(TAG, key + ": dropped stale " + name + " entry (a Generic Remote Controller is already paired)");
                }
            }
            return replaced.toString();
        } catch (Throwable error) {
            Log.e(TAG, "Could not rewrite device list for " + key, error);
            return null;
        }
    }

    public static boolean isSilverFox(String name) {
        for (String model : SILVERFOX_MODELS) {
            if (model.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static String bindingKey(String prefKey, int slot) {
        return ProfileManager.scopedKey(prefKey, slot);
    }
}
