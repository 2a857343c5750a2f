package com.renvaren.dmdplayground.profile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Remembers which profile slot to switch to when a Bluetooth device connects
 * or disconnects, keyed by the device address.
 */
public final class ProfileStore {

    public final SharedPreferences prefs;

    /**
     * Uses the application context, so the store keeps no reference to the caller's context.
     */
    public ProfileStore(Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences("auto_profile_switch", Context.MODE_PRIVATE);
    }

    /** The slot saved for this device and direction, or -1. */
    public int slotOf(String address, boolean connected) {
        if (address == null) return -1;
        // Addresses are upper-cased in the key, so case differences still find the saved slot.
        return prefs.getInt(keyFor(connected, address), -1);
    }

    /** The device name saved with its slot, or null. */
    public String nameOf(String address) {
        if (address == null) return null;
        // One name per address, shared by the connect and disconnect entries.
        return prefs.getString("n:" + normalize(address), null);
    }

    /** Saves the slot, and also remembers the device name when one is given. */
    public void save(String address, boolean connected, int slot, String name) {
        if (address == null) return;
        SharedPreferences.Editor editor = prefs.edit()
                .putInt(keyFor(connected, address), slot);
        // A null or empty name leaves any saved name in place.
        if (name != null && !name.isEmpty()) {
            editor.putString("n:" + normalize(address), name);
        }
        editor.apply();
    }

    /** True if any device has a slot saved. */
    public boolean hasEntries() {
        // Name entries alone do not count; only "c:" and "d:" slot entries do.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("c:") || key.startsWith("d:")) return true;
        }
        return false;
    }

    public void clear(String address, boolean connected) {
        if (address == null) return;
        SharedPreferences.Editor editor = prefs.edit()
                .remove(keyFor(connected, address));
        // Only forget the name if no slot is saved for the other direction.
        int otherSlot = slotOf(address, !connected);
        if (otherSlot < 0) {
            editor.remove("n:" + normalize(address));
        }
        editor.apply();
    }

    /** The addresses with this slot saved for the given direction, sorted. */
    public List<String> keysForSlot(int slot, boolean connected) {
        String prefix = connected ? "c:" : "d:";
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            String key = e.getKey();
            if (!key.startsWith(prefix)) continue;
            // Entries of another type under the prefix are skipped rather than failing the cast.
            if (!(e.getValue() instanceof Integer)) continue;
            if ((Integer) e.getValue() != slot) continue;
            // Returned addresses are in their upper-cased stored form and sort lexically.
            out.add(key.substring(prefix.length()));
        }
        Collections.sort(out);
        return out;
    }

    public static String keyFor(boolean connected, String address) {
        // "c:" for connecting, "d:" for disconnecting, followed by the upper-cased address.
        return (connected ? "c:" : "d:") + normalize(address);
    }

    public static String normalize(String address) {
        return address.toUpperCase(Locale.ROOT);
    }
}
