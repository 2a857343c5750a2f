/*
 * Keeps one KalmanLooper per location listener, each built from the shared modules controller and
 * a map instance. requestLocationUpdates replaces any looper already held for that listener,
 * removeUpdates closes and drops one, and onDestroy closes them all and empties the map. Once
 * onDestroy has run, new requests return without effect, so the manager cannot be reused.
 */
package com.renvaren.dmd2launcher.Map.KalmanLocation;

import android.location.LocationListener;

import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.ModulesController;

import java.util.HashMap;
import java.util.Map;

public class KalmanLocationManager {

    private final ModulesController modulesController;
    /**
     * Keyed by the listener object itself, so each listener has at most one looper at a time.
     */
    private final Map<LocationListener, KalmanLooper> mListener2Thread;

    /**
     * Set once by onDestroy and never reset.
     */
    private volatile boolean destroyed = false;

    public KalmanLocationManager(ModulesController modulesController) {
        this.modulesController = modulesController;
        mListener2Thread = new HashMap<>();
    }

    public void requestLocationUpdates(LocationListener listener, MapInstance mapInstance) {
        if (destroyed) {
            return;
        }

        if (listener == null) {
            throw new IllegalArgumentException("listener can't be null");
        }
        // Closing the old looper first keeps it from being left running after put replaces it in
        // the map.
        if (mListener2Thread.containsKey(listener)) {
            removeUpdates(listener);
        }
        KalmanLooper mThread = new KalmanLooper(listener, modulesController, mapInstance);
        mListener2Thread.put(listener, mThread);
    }

    public void removeUpdates(LocationListener listener) {
        KalmanLooper thread = mListener2Thread.remove(listener);
        // Removing a listener that was never registered does nothing.
        if (thread == null) return;
        thread.close();
    }

    public void onDestroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        try {
            // Each close is guarded on its own, so one failing looper does not stop the rest from
            // closing.
            for (KalmanLooper kalmanLooper : mListener2Thread.values()) {
                if (kalmanLooper != null) {
                    try {
                        kalmanLooper.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        } catch (Exception ignore) {

        }
        try {
            mListener2Thread.clear();
        } catch (Exception ignore) {

        }


    }
}
