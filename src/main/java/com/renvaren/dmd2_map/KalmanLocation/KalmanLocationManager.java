/*
 * Keeps one KalmanLooper per LocationListener. Requesting updates starts a new looper for that
 * listener and closes any earlier one first; removing updates closes the looper and forgets it.
 */
package com.renvaren.dmd2_map.KalmanLocation;

import android.location.LocationListener;

import com.renvaren.dmd2_location.LocationServiceManager;
import com.renvaren.dmd2_map.MapInstance;

import java.util.HashMap;
import java.util.Map;

public class KalmanLocationManager {
    private final LocationServiceManager locationServiceManager;

    /**
     * Each key owns exactly one running looper, and an entry leaves the map before its looper is
     * closed.
     */
    private final Map<LocationListener, KalmanLooper> mListener2Thread;

    public KalmanLocationManager(LocationServiceManager locationServiceManager) {
        this.locationServiceManager = locationServiceManager;
        mListener2Thread = new HashMap<>();
    }

    public void requestLocationUpdates(LocationListener listener, MapInstance mapInstance) {
        if (listener == null) {
            throw new IllegalArgumentException("listener can't be null");
        }
        if (mListener2Thread.containsKey(listener)) {
            removeUpdates(listener);
        }
        KalmanLooper looper = new KalmanLooper(listener,locationServiceManager,mapInstance);
        mListener2Thread.put(listener, looper);
    }


    public void removeUpdates(LocationListener listener) {
        KalmanLooper looper = mListener2Thread.remove(listener);
        // A listener that is unknown or already removed is ignored.
        if (looper == null) return;
        looper.close();
    }


}
