package com.renvaren.dmdplayground.devices.camera;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Normalized (upper-case) device-name set guarded by this object's monitor.
 */
public final class DeviceNameSet {

    /**
     * Holds upper-cased names only. Callers that touch this set directly must synchronize on this
     * object.
     */
    public final Set<String> names = new HashSet<>();

    public synchronized void clear() {
        names.clear();
    }

    public synchronized boolean isEmpty() {
        return names.isEmpty();
    }

    /**
     * Adds {@code name} (normalized) unless {@code remove} or not
     * {@code persist}; otherwise removes it. Empty names are ignored.
     */
    public synchronized void updateName(String name, boolean remove, boolean persist) {
        if (name == null || name.isEmpty()) return;
        // Locale.ROOT makes case folding independent of the device locale, so "dji" and "DJI" land
        // on the same entry.
        final String upper = name.toUpperCase(Locale.ROOT);
        if (remove || !persist) {
            names.remove(upper);
        } else {
            names.add(upper);
        }
    }

    public synchronized boolean removeName(String name) {
        if (name == null || name.isEmpty()) return false;
        return names.remove(name.toUpperCase(Locale.ROOT));
    }
}
