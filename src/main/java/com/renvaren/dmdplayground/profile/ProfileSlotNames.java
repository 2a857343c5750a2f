package com.renvaren.dmdplayground.profile;

import android.content.Context;

import com.renvaren.dmdplayground.ResourceIds2;

import java.util.Locale;

/**
 * Static helpers that turn profile slot data into the display strings shown
 * for each slot.
 */
public abstract class ProfileSlotNames {

    /** Number of profile slots read by {@link #displayName}. */
    private static final int SLOT_COUNT = 6;

    /**
     * How a profile slot's display name should be rendered, based solely on
     * how that name compares to the OTHER slots' names.
     */
    public enum NameMatch { PLAIN, VEHICLE, NUMBER }

    /** Classifies a slot by how its name compares to every other slot's name. */
    public static NameMatch classifyName(int slot, String[] names, String[] vehicles) {
        String name = normalizeName(names[slot]);
        // A blank or null name never needs disambiguation, so several unnamed slots never count as
        // each other's duplicates.
        if (name.isEmpty()) return NameMatch.PLAIN;
        String vehicle = normalizeName(itemOrNull(vehicles, slot));
        boolean hasDupe = false;
        boolean sameVehicle = false;
        for (int i = 0; i < names.length; i++) {
            if (i == slot) continue;
            // The comparison ignores case and surrounding spaces, so "Track" and " track " count
            // as the same name.
            if (!name.equals(normalizeName(names[i]))) continue;
            hasDupe = true;
            // Any one duplicate with the same non-empty vehicle means the vehicle label cannot
            // tell them apart. That alone forces NUMBER.
            if (!vehicle.isEmpty() && vehicle.equals(normalizeName(itemOrNull(vehicles, i)))) {
                sameVehicle = true;
            }
        }
        if (!hasDupe) return NameMatch.PLAIN;
        // Example: slots 0 and 2 are both "Track". Vehicles "R1" and "R1" give NUMBER. "R1" and
        // "MT" give VEHICLE. If slot 2 has no vehicle, slot 2 gets NUMBER and slot 0 gets VEHICLE.
        if (vehicle.isEmpty() || sameVehicle) return NameMatch.NUMBER;
        return NameMatch.VEHICLE;
    }

    /**
     * Display name for one slot, disambiguated by vehicle or by slot number
     * only when another slot shares the same name. Returns an empty string
     * for an out-of-range or unnamed slot.
     */
    public static String displayName(Context context, int slot) {
        ProfileManager manager = ProfileManager.getInstance(context);
        String[] names = new String[SLOT_COUNT];
        String[] vehicles = new String[SLOT_COUNT];
        for (int i = 0; i < SLOT_COUNT; i++) {
            Profile profile = manager.getProfile(i);
            // Unnamed slots stay null so they match nothing, and asking for such a slot returns
            // "".
            names[i] = profile.hasName() ? profile.getName() : null;
            vehicles[i] = profile.getVehicle();
        }
        // All slots are loaded first because classification compares against every other slot.
        if (slot < 0 || slot >= SLOT_COUNT || names[slot] == null) return "";
        String name = names[slot].trim();
        return switch (classifyName(slot, names, vehicles)) {
            // VEHICLE is only returned when this slot's vehicle is non-blank, so trimming it here
            // cannot see null.
            case VEHICLE -> context.getString(ResourceIds2.profile_name_vehicle, name, vehicles[slot].trim());
            // The number shown is 1-based, so slot 0 displays as 1.
            case NUMBER -> context.getString(ResourceIds2.profile_name_numbered, name, slot + 1);
            default -> name;
        };
    }

    /** Returns {@code values[index]}, or null when the array is null or too short. */
    public static String itemOrNull(String[] values, int index) {
        return values == null || index >= values.length ? null : values[index];
    }

    /** Trims and lowercases a possibly-null/blank name for case-insensitive comparison. */
    public static String normalizeName(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }
}
