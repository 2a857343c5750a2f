/*
 * Keeps the latest SensorReading per sensor ID and announces each put to registered listeners.
 * Record access locks on the store, but listeners are called after the lock is released.
 */
package com.renvaren.dmdplayground.devices.tpms;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Thread-safe store of the most recent reading per sensor.
 */
public final class TpmsStore {

    public interface StoreListener {
        void onReading(SensorReading reading);
        default void onClear() {}
    }

    /**
     * Guarded by the store's monitor through synchronized blocks and methods.
     */
    public final Map<String, SensorReading> records = new HashMap<>();
    public final CopyOnWriteArraySet<StoreListener> listeners = new CopyOnWriteArraySet<>();

    /** May be called on BLE threads. Listener-side hops to main if needed. */
    public void put(SensorReading reading) {
        if (reading == null) return;
        synchronized (this) {
            records.put(reading.sensorId, reading);
        }
        // Listeners run on the caller's thread, such as TpmsHub's scanner callback thread.
        for (StoreListener l : listeners) {
            l.onReading(reading);
        }
    }

    public synchronized SensorReading get(String sensorId) {
        return records.get(sensorId);
    }

    /**
     * remove and clear do not notify listeners.
     */
    public synchronized void remove(String sensorId) {
        records.remove(sensorId);
    }

    public synchronized void clear() {
        records.clear();
    }

    public void addListener(StoreListener l) {
        if (l != null) listeners.add(l);
    }

    public void removeListener(StoreListener l) {
        if (l != null) listeners.remove(l);
    }

    public void notifyClear() {
        // Only signals listeners; records is left unchanged.
        for (StoreListener l : listeners) {
            l.onClear();
        }
    }
}
