package com.renvaren.dmdplayground.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.utils.CrashReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the saved Bluetooth devices of the active profile slot. reload() rebuilds the list from
 * prefs. Every mutator except repairAddresses() writes it back through persist().
 */
public class DeviceStore {
    public enum DeviceType { IPHONE, REMOTE_CONTROLLER, OBD2, CAN_CABLE, DMD_TPMS, DJI_CAMERA, INSTA360_CAMERA, GOPRO_CAMERA, FUEL_SIMULATOR, DMD_POWERBOX, MAINTENANCE }

    // Read and written through the active profile's slot-scoped key.
    public final SharedPreferences prefs;
    public final Context appContext;
    public boolean hadParseErrors = false; // Set when reload() skips any malformed entries.

    public static class SavedDevice {
        public final DeviceType type;
        public final String name;
        /** Address the platform dials: the live bonded match for an OBD dongle, otherwise the saved address. */
        public final String address;
        /** The address as saved. Equals {@link #address} unless an OBD dongle was re-resolved to another bonded address. */
        public final String savedAddress;
        /** Flag carried over when this entry is rebuilt. */
        public boolean adjusted;
        public SavedDevice(DeviceType type, String name, String address) {
            this(type, name, address, address);
        }

        public SavedDevice(DeviceType type, String name, String address, String savedAddress) {
            this.type = type;
            this.name = name;
            this.address = address;
            this.savedAddress = savedAddress != null ? savedAddress : address;
            this.adjusted = false;
        }
    }

    /**
     * Kept in the order of the saved JSON array, and new entries are appended. getDevices() hands
     * out a copy of the list, but the entries in it are shared.
     */
    public final List<SavedDevice> devices = new ArrayList<>();

    public DeviceStore(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences("DeviceStore", Context.MODE_PRIVATE);
        // reload() goes through storageKey(), which uses appContext, so both fields must be
        // assigned before this call.
        reload();
    }

    /**
     * The active profile's slot-scoped key for the saved devices list. Resolved per
     * operation, not cached, so a slot switch is picked up immediately.
     */
    public final String storageKey() {
        return ProfileManager.getInstance(appContext).scopedActiveKey(STORAGE_KEY);
    }

    public boolean hasParseErrors() { return hadParseErrors; }

    public SavedDevice findByAddress(String address) {
        if (address == null) return null;
        for (SavedDevice d : devices) {
            // Compares against the dialled address, case-sensitively. An OBD entry that was
            // re-resolved is not found under its saved address.
            if (address.equals(d.address)) return d;
        }
        return null;
    }

    public SavedDevice findByName(String name) {
        if (name == null || name.isEmpty()) return null;
        for (SavedDevice d : devices) {
            if (name.equals(d.name)) return d;
        }
        return null;
    }

    public SavedDevice findByType(DeviceType type) {
        for (SavedDevice d : devices) {
            // Returns the first entry of this type in list order. Use findAllByType() to get all
            // of them.
            if (d.type == type) return d;
        }
        return null;
    }

    public List<SavedDevice> getDevices() {
        return new ArrayList<>(devices);
    }

    public List<SavedDevice> findAllByType(DeviceType type) {
        List<SavedDevice> result = new ArrayList<>();
        for (SavedDevice d : devices) {
            if (d.type == type) result.add(d);
        }
        return result;
    }

    /**
     * Find a specific remote controller by its device name, scanning all
     * REMOTE_CONTROLLER entries. Mirrors {@link #findByAddress}.
     *
     * Safe to call with a null/empty name: returns null rather than scanning.
     * An unknown name is equally a null return.
     */
    public SavedDevice findRemoteControllerByName(String name) {
        if (name == null || name.isEmpty()) return null;
        for (SavedDevice d : devices) {
            if (d.type == DeviceType.REMOTE_CONTROLLER && name.equals(d.name)) return d;
        }
        return null;
    }

    public boolean hasType(DeviceType type) {
        return findByType(type) != null;
    }

    /**
     * True when {@code address} is already saved in a profile OTHER than the active
     * one. Scans the whole prefs file, so it stays correct no matter which slot is active.
     */
    public boolean isAddressSavedInOtherProfile(String address) {
        if (address == null) return false;
        String active = storageKey();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            String key = e.getKey();
            // Skipping the active key means the active profile's own list never counts as "other".
            if (key.equals(active)) continue;
            // The legacy bare "devices" key belongs to profile 0: skip it when profile 0
            // is active or already has its own "devices:p0" value.
            boolean bare = STORAGE_KEY.equals(key);
            // Only the bare "devices" key and the "devices:p<slot>" keys hold device lists. Any
            // other key in the file is ignored.
            if (!bare && !key.startsWith("devices:p")) continue;
            if (bare && ("devices:p0".equals(active) || prefs.contains("devices:p0"))) continue;
            Object v = e.getValue();
            if (!(v instanceof String)) continue;
            try {
                JSONArray arr = new JSONArray((String) v);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    // Matches case-insensitively against the address exactly as stored. That is
                    // the saved address, not a resolved one.
                    if (obj != null && address.equalsIgnoreCase(obj.optString("address"))) {
                        return true;
                    }
                }
            } catch (Exception ex) {
                // Fail closed: an unreadable saved list counts as holding the address.
                Log.w(TAG, "isAddressSavedInOtherProfile: unreadable " + key, ex);
                return true;
            }
        }
        return false;
    }

    public final void reload() {
        // Clearing first means a failed parse leaves an empty list, never the entries of the
        // previously active slot.
        devices.clear();
        hadParseErrors = false;
        String key = storageKey();
        int slot = ProfileManager.getInstance(appContext).getActiveSlot();
        // An explicit slot-scoped value takes precedence; profile 0 falls back to the
        // legacy bare "devices" key.
        String raw;
        if (prefs.contains(key)) {
            raw = prefs.getString(key, "[]");
        } else if (slot == 0) {
            raw = prefs.getString(STORAGE_KEY, "[]");
        } else {
            // A non-zero slot with no stored value starts empty. It never inherits profile 0's
            // legacy list.
            raw = "[]";
        }

        // Read the bonded set once. Null means "could not read"; buildDevice then leaves
        // every address exactly as saved.
        List<BondedDevice> bonded = readBondedDevices();

        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                try {
                    JSONObject obj = arr.getJSONObject(i);
                    // valueOf throws IllegalArgumentException for a name outside DeviceType. A
                    // missing field throws JSONException. Either one skips only this entry.
                    DeviceType type = DeviceType.valueOf(obj.getString("type"));
                    String name = obj.getString("name");
                    String address = obj.getString("address");
                    devices.add(buildDevice(type, name, address, bonded));
                } catch (IllegalArgumentException e) {
                    // Unknown DeviceType
                    hadParseErrors = true;
                    Log.w(TAG, "Skipping device entry with unknown type at index " + i + ": " + e.getMessage());
                } catch (Exception e) {
                    hadParseErrors = true;
                    Log.w(TAG, "Skipping malformed device entry at index " + i + ": " + e.getMessage());
                }
            }
        } catch (Exception e) {
            // Unparseable blob: flag the error and leave the list empty.
            hadParseErrors = true;
            // The raw blob is logged in full here, so its contents end up in the log.
            Log.e(TAG, "Failed to parse devices JSON; treating list as empty. raw=" + raw, e);
        }
    }

    /**
     * For an OBD dongle, the bonded address to dial: the saved address while it is still
     * bonded, otherwise the single bonded device carrying the saved name. Any other type,
     * an unread bonded set, a blank name or an ambiguous name match keeps the saved address.
     */
    public static String resolvePairedAddress(DeviceType type, String name, String address,
                                              List<BondedDevice> bonded) {
        // Only OBD2 entries are ever re-resolved. Everything else is dialled at its saved address.
        if (type != DeviceType.OBD2 || address == null || bonded == null) return address;
        for (BondedDevice b : bonded) {
            // While the saved address is still bonded, it is kept exactly as saved, including its
            // letter case.
            if (b.address != null && b.address.equalsIgnoreCase(address)) return address;
        }
        if (name == null || name.trim().isEmpty()) return address;
        String match = null;
        for (BondedDevice b : bonded) {
            if (b.address == null) continue;
            // Names are compared trimmed and case-sensitively. Bonded devices without a name never
            // match.
            if (b.name == null || !b.name.trim().equals(name.trim())) continue;
            // Two bonded devices sharing the saved name under different addresses are ambiguous,
            // so the saved address stays. For example, saved "OBDII" at A with bonded {B "OBDII"}
            // gives B. With bonded {B "OBDII", C "OBDII"} it gives A. A repeated identical address
            // is not ambiguous.
            if (match != null && !match.equalsIgnoreCase(b.address)) return address;
            match = b.address;
        }
        return match != null ? match : address;
    }

    /**
     * Build one saved entry, already resolved to what this unit is actually paired to.
     */
    public final SavedDevice buildDevice(DeviceType type, String name, String address, List<BondedDevice> bonded) {
        String resolved = resolvePairedAddress(type, name, address, bonded);
        // The comparison ignores case, so only a real switch of device is logged and recorded as a
        // breadcrumb.
        if (!resolved.equalsIgnoreCase(address)) {
            Log.i(TAG, "Saved " + type + " " + name + " (" + address + ") is not paired on this unit;" +
                    " using its own " + resolved + " (#2326)");
            CrashReporter.addBreadcrumb("obd", "saved dongle " + name + " not paired here; dialling this unit's own one");
        }
        // The original address is kept as savedAddress, so persist() writes it back instead of
        // this unit's own bonded address.
        return new SavedDevice(type, name, resolved, address);
    }

    /**
     * Re-resolve every saved address against the current bonded set, in memory only.
     *
     * Returns true when anything changed.
     */
    public boolean repairAddresses() {
        List<BondedDevice> bonded = readBondedDevices();
        if (bonded == null) return false; // Nothing to resolve against; change nothing.
        boolean changed = false;
        for (int i = 0; i < devices.size(); i++) {
            SavedDevice d = devices.get(i);
            // Resolving from savedAddress rather than address lets an entry return to its saved
            // address once that address is bonded again.
            SavedDevice fresh = buildDevice(d.type, d.name, d.savedAddress, bonded);
            // An entry is replaced only when its dialled address changes, and the adjusted flag
            // carries over. Nothing is written to prefs here.
            if (!fresh.address.equals(d.address)) {
                fresh.adjusted = d.adjusted;
                devices.set(i, fresh);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Public re-read hook for callers that change the underlying SharedPreferences
     * out-of-band, so the in-memory list does not go stale.
     */
    public void refresh() {
        reload();
    }

    public void removeByAddress(String address) {
        // Matches the dialled address, and persists even when nothing was removed.
        devices.removeIf(d -> d.address.equals(address));
        persist();
    }

    public void addDevice(SavedDevice device) {
        // Deduplicate by address
        for (SavedDevice d : devices) {
            // Deduplicates on the dialled address, case-sensitively. A duplicate is dropped
            // silently and nothing is written.
            if (d.address.equals(device.address)) return;
        }
        devices.add(device);
        persist();
    }

    /**
     * Remove every saved entry with the given name, regardless of address.
     * A null name is a no-op; nothing is written when nothing was removed.
     */
    public void removeByName(String name) {
        if (name == null) return;
        if (devices.removeIf(d -> name.equals(d.name))) {
            persist();
        }
    }

    /**
     * Rename the entry with the given address, keeping its addresses. The name is
     * trimmed; a blank name changes nothing. Persists through the active profile slot.
     *
     * @return the updated entry, or null when no entry matched the address
     */
    public SavedDevice renameDevice(String address, String newName) {
        if (address == null || newName == null) return null;
        String trimmed = newName.trim();
        if (trimmed.isEmpty()) return null;
        for (int i = 0; i < devices.size(); i++) {
            SavedDevice d = devices.get(i);
            if (!address.equals(d.address)) continue;
            // Same name as before: the existing entry is returned and nothing is written.
            if (trimmed.equals(d.name)) return d;
            // Both addresses carry over, so the stored address is unchanged after persist().
            SavedDevice renamed = new SavedDevice(d.type, trimmed, d.address, d.savedAddress);
            renamed.adjusted = d.adjusted;
            devices.set(i, renamed);
            persist();
            return renamed;
        }
        return null;
    }

    public final void persist() {
        try {
            JSONArray arr = new JSONArray();
            for (SavedDevice d : devices) {
                JSONObject obj = new JSONObject();
                obj.put("type", d.type.name());
                obj.put("name", d.name);
                // Write the saved (not resolved) address.
                obj.put("address", d.savedAddress);
                arr.put(obj);
            }
            // The key is looked up at write time, so the list lands under whichever slot is active
            // at that moment. apply() writes asynchronously.
            prefs.edit().putString(storageKey(), arr.toString()).apply();
        } catch (Exception e) {
            Log.e(TAG, "Failed to persist devices JSON (size=" + devices.size() + ")", e);
        }
    }

    private static final String STORAGE_KEY = "devices"; // Base key; also profile 0's legacy key.
    private static final String TAG = "DeviceStore";

    /** The currently bonded Bluetooth devices, or null when they cannot be read. */
    public final List<BondedDevice> readBondedDevices() {
        try {
            // From API 31, reading bonded devices needs the BLUETOOTH_CONNECT runtime permission.
            // Below that, no check is made.
            if (Build.VERSION.SDK_INT >= 31
                    && appContext.checkSelfPermission("android.permission.BLUETOOTH_CONNECT")
                    != PackageManager.PERMISSION_GRANTED) {
                // Not granted: leave everything as saved.
                return null;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // No default adapter, for example hardware without Bluetooth, counts as "could not
            // read".
            if (adapter == null) return null;
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded == null) return null;
            List<BondedDevice> result = new ArrayList<>();
            for (BluetoothDevice d : bonded) {
                // getName() may return null. resolvePairedAddress skips bonded entries without a
                // name.
                result.add(new BondedDevice(d.getAddress(), d.getName()));
            }
            return result;
        } catch (SecurityException | IllegalStateException e) {
            // Treat as unknown.
            Log.w(TAG, "readBonded: " + e.getMessage());
            return null;
        }
    }

    public static final class BondedDevice {
        public final String address;
        public final String name;

        public BondedDevice(String address, String name) {
            this.address = address;
            this.name = name;
        }
    }
}
