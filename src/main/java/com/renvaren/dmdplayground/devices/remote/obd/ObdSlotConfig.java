package com.renvaren.dmdplayground.devices.remote.obd;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidDefinition;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidTable;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * User-customizable PID slot configuration.
 * Allows users to reassign which PIDs appear in which slots of each view type.
 *
 * View Types:
 *   - ROW (5 slots)
 *   - DETAIL (10 slots)
 *   - FULL (16 slots)
 */
public final class ObdSlotConfig {

    /** SharedPreferences name for user config */
    private static final String GROUP = "obd_user_config";

    /** Key prefix for slot assignments */
    private static final String SLOT_KEY = "slots.";

    /** Default PIDs for the ROW view. */
    public static final String[] rowPids = {
            "rpm",
            "coolant_temp",
            "throttle_pos",
            "battery_voltage",
            "intake_air_temp"};

    /** Default PIDs for the DETAIL view. */
    public static final String[] detailPids = {
            "rpm",
            "coolant_temp",
            "throttle_pos",
            "battery_voltage",
            "intake_air_temp",
            "fuel_level",
            "engine_load",
            "oil_temp",
            "ambient_temp",
            "vehicle_speed"};

    /** Default PIDs for the FULL view. */
    public static final String[] fullPids = {
            "rpm",
            "coolant_temp",
            "throttle_pos",
            "battery_voltage",
            "intake_air_temp",
            "fuel_level",
            "engine_load",
            "maf",
            "oil_temp",
            "ambient_temp",
            "timing_advance",
            "map",
            "vehicle_speed",
            "lambda",
            "stft_bank1",
            "barometric"};

    /** View type with its slot count */
    public enum SlotSize {
        /**
         * Each count must equal the length of the matching default array, since getPid indexes
         * that array by slotIndex.
         */
        ROW("row", 5),
        DETAIL("detail", 10),
        FULL("full", 16);

        public final String key;
        public final int count;

        SlotSize(String key, int count) {
            this.key = key;
            this.count = count;
        }

        public static SlotSize[] all() {
            return new SlotSize[]{ROW, DETAIL, FULL};
        }
    }

    public final Context context;
    public final SharedPreferences prefs;

    public ObdSlotConfig(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(GROUP, Context.MODE_PRIVATE);
    }

    /**
     * Reassign a PID to a specific slot.
     * @param size The slot view type (ROW, DETAIL, FULL)
     * @param slotIndex The slot index within that view type (0-based)
     * @param pid The PID to assign (or null to reset to default)
     */
    public void setPid(SlotSize size, int slotIndex, PidDefinition pid) {
        // Out-of-range indexes are ignored silently.
        if (slotIndex < 0 || slotIndex >= size.count) return;
        // Locked slots always show their default, so an assignment is never stored for them.
        if (isFixedSlot(size, slotIndex)) return; // Skip locked slots
        
        String key = slotKey(size, slotIndex);
        SharedPreferences.Editor editor = prefs.edit();
        if (pid == null) {
            // In shared mode the unscoped key is also removed. Otherwise getSavedPid would fall
            // back to it and the reset would not take effect.
            editor.remove(resolveKey(key));
            if (usesSharedPrefs()) {
                editor.remove(key);
            }
        } else {
            // Only the scoped key is written. It is checked first, so it shadows any older
            // unscoped value.
            editor.putString(resolveKey(key), pid.key);
        }
        editor.apply();
    }

    /**
     * Get the PID assigned to a specific slot, falling back to the view's default.
     * @return PidDefinition for the slot, or null if the index is out of range or the key is unknown.
     */
    public PidDefinition getPid(SlotSize size, int slotIndex) {
        if (slotIndex < 0 || slotIndex >= size.count) return null;
        if (isFixedSlot(size, slotIndex)) {
            return PidTable.findDefinitionByName(defaultPids(size)[slotIndex]);
        }
        
        String key = slotKey(size, slotIndex);
        String storedKey = getSavedPid(key);
        // An unassigned slot takes the default at the same index. A stored key missing from
        // PidTable yields null, not the default.
        if (storedKey == null) storedKey = defaultPids(size)[slotIndex];
        return PidTable.findDefinitionByName(storedKey);
    }

    /**
     * Get the PID key saved for a slot preference key.
     * @return The PID key string, or null if not assigned.
     * Looks up the profile-scoped key first; in shared mode falls back to the unscoped key.
     */
    public final String getSavedPid(String key) {
        String resolvedKey = resolveKey(key);
        if (prefs.contains(resolvedKey)) {
            return prefs.getString(resolvedKey, null);
        }
        // Unscoped keys are consulted only in shared mode.
        if (usesSharedPrefs() && prefs.contains(key)) {
            return prefs.getString(key, null);
        }
        return null;
    }

    public final String slotKey(SlotSize size, int slotIndex) {
        // Example: DETAIL, index 3 gives "slots.detail.3".
        return SLOT_KEY + size.key + "." + slotIndex;
    }

    public final boolean usesSharedPrefs() {
        // Profile slot 0 is treated as the shared/default mode.
        return ProfileManager.getInstance(context).getActiveSlot() == 0;
    }

    public final String[] defaultPids(SlotSize size) {
        switch (size) {
            case ROW:
                return rowPids;
            case DETAIL:
                return detailPids;
            case FULL:
                return fullPids;
            default:
                return new String[0];
        }
    }

    public final String resolveKey(String key) {
        return ProfileManager.getInstance(context).scopedActiveKey(key);
    }

    /**
     * This is true for the leading slotCount(size) indexes: index 0 in ROW and DETAIL, none in
     * FULL.
     */
    public boolean isFixedSlot(SlotSize size, int slotIndex) {
        return isValidIndex(size, slotIndex);
    }

    public static boolean isValidIndex(SlotSize size, int slotIndex) {
        // Bounded by slotCount, the locked-slot count, not by size.count.
        return slotIndex >= 0 && slotIndex < slotCount(size);
    }

    /** Number of leading locked slots: the first slot in ROW and DETAIL, none in FULL. */
    public static int slotCount(SlotSize size) {
        switch (size) {
            case ROW:
            case DETAIL:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Build the list of PIDs shown in a view type, combining user overrides with defaults.
     * Adds relative_throttle when throttle_pos is present.
     */
    public List<PidDefinition> getPids(SlotSize size) {
        // LinkedHashSet keeps slot order and drops duplicates, so a PID placed in two slots
        // appears once.
        Set<String> pidNames = new LinkedHashSet<>();
        collectPids(size, pidNames);

        // relative_throttle goes after the slot PIDs, at most once.
        if (pidNames.contains("throttle_pos"))
            pidNames.add("relative_throttle");

        return resolvePids(pidNames);
    }

    public final void collectPids(SlotSize size, Set<String> pidNames) {
        for (int i = 0; i < size.count; i++) {
            PidDefinition pid = getPid(size, i);
            if (pid != null) {
                pidNames.add(pid.key);
            }
        }
    }

    public static List<PidDefinition> resolvePids(Set<String> pidNames) {
        List<PidDefinition> pids = new ArrayList<>(pidNames.size());
        for (String name : pidNames) {
            PidDefinition pid = PidTable.findDefinitionByName(name);
            // Names unknown to PidTable are skipped.
            if (pid != null) pids.add(pid);
        }
        return pids;
    }

    /**
     * Clear all slot assignments for the active profile. Shared/default mode also clears the
     * legacy unscoped slot keys.
     */
    public void clearSlots() {
        SharedPreferences.Editor editor = prefs.edit();
        // Decided once before the loop, so every slot is cleared under the same mode.
        boolean clearLegacy = usesSharedPrefs();
        for (SlotSize size : SlotSize.all()) {
            for (int i = 0; i < size.count; i++) {
                editor.remove(resolveKey(slotKey(size, i)));
                if (clearLegacy) {
                    editor.remove(slotKey(size, i));
                }
            }
        }
        editor.apply();
    }
}
