package com.renvaren.dmdplayground.devices.remote.obd;

import android.os.Handler;
import android.os.Looper;

import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdResponseParser.ResponseStatus;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidDefinition;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A thread-safe store of the latest {@link ObdReading} per PID plus the set of
 * PID names the ECU supports. Listeners are notified on the main thread; late
 * listeners read a snapshot from the getters.
 */
public final class ObdDataHub {

    /** Callbacks are posted to the main thread. */
    public interface ObdDataListener {
        /** Called for every stored reading. */
        void onReading(ObdReading reading);
        /** The confirmed PID support set changed. */
        default void onNamesChanged(Set<String> names) { }
        /** The store was cleared. */
        default void onCleared() { }
    }

    public final ConcurrentHashMap<String, ObdReading> readings = new ConcurrentHashMap<>();
    public final Set<String> supportedNames = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * A copy-on-write set lets a listener add or remove listeners during dispatch without a
     * concurrent-modification failure.
     */
    public final CopyOnWriteArraySet<ObdDataListener> listeners = new CopyOnWriteArraySet<>();
    public final Handler handler = new Handler(Looper.getMainLooper());

    /** True if {@code key} serves a request for {@code requested}; a throttle request also accepts the relative throttle. */
    public static boolean keyMatches(String requested, String key) {
        if (requested == null || key == null) return false;
        if (requested.equals(key)) return true;
        // The match works one way only. A relative_throttle request does not accept throttle_pos.
        return "throttle_pos".equals(requested) && "relative_throttle".equals(key);
    }

    public void addListener(ObdDataListener l) { if (l != null) listeners.add(l); }

    public void removeListener(ObdDataListener l) { listeners.remove(l); }

    public void storeReading(ObdReading reading) {
        if (reading == null || reading.protocol == null) return;
        // The newest reading per key replaces the older one.
        readings.put(reading.protocol.key, reading);
        notifyReading(reading);
    }

    /** Store a reading from raw response data (poller hand-off). */
    public void recordValue(PidDefinition pid, float displayed, int[] rawBytes) {
        storeReading(new ObdReading(pid, displayed, rawBytes,
                System.currentTimeMillis(), ResponseStatus.OK));
    }

    public ObdReading getReading(String key) {
        ObdReading r = readings.get(key);
        // A missing key yields ObdReading.empty(null) rather than null.
        return r != null ? r : ObdReading.empty(null);
    }

    /** A valid relative throttle reading if there is one, else the {@code throttle_pos} reading. */
    public ObdReading bestThrottle() {
        ObdReading rel = readings.get("relative_throttle");
        // An invalid relative reading falls back to throttle_pos.
        if (rel != null && rel.isValid()) return rel;
        return getReading("throttle_pos");
    }

    /**
     * Resolve a channel name to the reading a consumer should show: the
     * calibrated best throttle for {@code throttle_pos}, the store entry for
     * everything else.
     */
    public ObdReading resolve(String key) {
        if ("throttle_pos".equals(key)) {
            // Only throttle_pos is calibrated. Every other key is returned as stored.
            return ThrottleCalibration.applyCalibration(bestThrottle());
        }
        return getReading(key);
    }

    /** Replace the confirmed PID support set. */
    public void setNames(Set<String> names) {
        supportedNames.clear();
        if (names != null) supportedNames.addAll(names);
        // The set is copied before posting, so listeners see it as it was at this call and not
        // after later edits.
        Set<String> snapshot = new HashSet<>(supportedNames);
        handler.post(() -> {
            for (ObdDataListener l : listeners) l.onNamesChanged(snapshot);
        });
    }

    /** Merge newly-discovered PID names without discarding the existing ones. */
    public void addNames(Set<String> names) {
        if (names == null || names.isEmpty()) return;
        // If nothing new was added, no listener is notified.
        if (!supportedNames.addAll(names)) return;
        Set<String> snapshot = new HashSet<>(supportedNames);
        handler.post(() -> {
            for (ObdDataListener l : listeners) l.onNamesChanged(snapshot);
        });
    }

    /**
     * This is a read-only view, so it reflects later changes to the set.
     */
    public Set<String> names() { return Collections.unmodifiableSet(supportedNames); }

    public boolean hasName(String name) { return supportedNames.contains(name); }

    /** Drop all readings and support info. */
    public void clear() {
        // The store is cleared at once, while listeners hear of it later on the main thread.
        readings.clear();
        supportedNames.clear();
        handler.post(() -> {
            for (ObdDataListener l : listeners) {
                // A throwing listener does not keep the others from being called.
                try { l.onCleared(); } catch (Throwable ignored) { }
            }
        });
    }

    public final void notifyReading(ObdReading reading) {
        handler.post(() -> {
            for (ObdDataListener l : listeners) {
                try { l.onReading(reading); } catch (Throwable ignored) { }
            }
        });
    }

    /** Store OK readings for the first {@code bytesPerChannel} definitions, skipping nulls. */
    public void storeAll(PidDefinition[] defs, float[] values, int bytesPerChannel) {
        if (defs == null || values == null || bytesPerChannel <= 0) return;
        long now = System.currentTimeMillis();
        java.util.ArrayList<ObdReading> stored = new java.util.ArrayList<>(bytesPerChannel);
        // The arrays defs and values must each hold at least bytesPerChannel entries.
        for (int i = 0; i < bytesPerChannel; i++) {
            if (defs[i] == null) continue;
            ObdReading r = new ObdReading(defs[i], values[i], null, now, ResponseStatus.OK);
            // Readings are written directly instead of through storeReading, so all of them share
            // one post.
            readings.put(defs[i].key, r);
            stored.add(r);
        }
        if (stored.isEmpty()) return;
        // All stored readings go to listeners in one main-thread hand-off.
        handler.post(() -> {
            for (ObdReading r : stored) {
                for (ObdDataListener l : listeners) {
                    try { l.onReading(r); } catch (Throwable ignored) { }
                }
            }
        });
    }
}
