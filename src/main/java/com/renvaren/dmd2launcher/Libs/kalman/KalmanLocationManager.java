package com.renvaren.dmd2launcher.Libs.kalman;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Location updates smoothed by a Kalman filter. The providers feed fixes into the filter; every
 * filter period the filter's estimate goes to the listener as a location of provider "kalman".
 * With forwardProviderUpdates the providers' own fixes reach the listener as well.
 */
public class KalmanLocationManager {

    public enum UseProvider { GPS, NET, GPS_AND_NET }

    public static final String KALMAN_PROVIDER = "kalman";

    /** Growth of the position variance while no fix comes, in m^2 per second. */
    private static final double PROCESS_NOISE = 3.0;

    private final LocationManager locationManager;
    private final Map<LocationListener, Filter> filters = new HashMap<>();

    public KalmanLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public void requestLocationUpdates(UseProvider useProvider, long minTimeFilter, long minTimeGpsProvider,
                                       long minTimeNetProvider, LocationListener listener, boolean forwardProviderUpdates) {
        removeUpdates(listener);
        Filter filter = new Filter(listener, minTimeFilter, forwardProviderUpdates);
        filters.put(listener, filter);
        if (useProvider != UseProvider.NET && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeGpsProvider, 0, filter, Looper.getMainLooper());
        if (useProvider != UseProvider.GPS && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeNetProvider, 0, filter, Looper.getMainLooper());
        filter.start();
    }

    public void removeUpdates(LocationListener listener) {
        Filter filter = filters.remove(listener);
        if (filter != null) {
            locationManager.removeUpdates(filter);
            filter.stop();
        }
    }

    /** One filter a listener: position in degrees, its variance in m^2. */
    static class Filter implements LocationListener, Runnable {
        private final LocationListener listener;
        private final long period;
        private final boolean forward;
        private final Handler handler = new Handler(Looper.getMainLooper());
        double latitude, longitude, variance = -1;
        private long lastTime;
        private Location lastFix;

        Filter(LocationListener listener, long period, boolean forward) {
            this.listener = listener;
            this.period = period;
            this.forward = forward;
        }

        void start() { handler.postDelayed(this, period); }

        void stop() { handler.removeCallbacks(this); }

        private void predict(long now) {
            variance += PROCESS_NOISE * (now - lastTime) / 1000.0;
            lastTime = now;
        }

        /** Folds a fix in: the gain weighs the estimate's variance against the fix's accuracy. */
        void update(Location fix, long now) {
            double measured = Math.max(fix.getAccuracy(), 1f);
            measured *= measured;
            if (variance < 0) {
                latitude = fix.getLatitude();
                longitude = fix.getLongitude();
                variance = measured;
                lastTime = now;
                return;
            }
            predict(now);
            double gain = variance / (variance + measured);
            latitude += gain * (fix.getLatitude() - latitude);
            longitude += gain * (fix.getLongitude() - longitude);
            variance = (1 - gain) * variance;
        }

        @Override
        public void onLocationChanged(@NonNull Location location) {
            update(location, System.currentTimeMillis());
            lastFix = location;
            if (forward)
                listener.onLocationChanged(location);
        }

        @Override
        public void run() {
            if (variance >= 0) {
                predict(System.currentTimeMillis());
                Location estimate = new Location(KALMAN_PROVIDER);
                estimate.setLatitude(latitude);
                estimate.setLongitude(longitude);
                estimate.setAccuracy((float) Math.sqrt(variance));
                estimate.setTime(System.currentTimeMillis());
                if (lastFix.hasAltitude()) estimate.setAltitude(lastFix.getAltitude());
                if (lastFix.hasSpeed()) estimate.setSpeed(lastFix.getSpeed());
                if (lastFix.hasBearing()) estimate.setBearing(lastFix.getBearing());
                listener.onLocationChanged(estimate);
            }
            handler.postDelayed(this, period);
        }

        @Override public void onProviderEnabled(@NonNull String provider) { listener.onProviderEnabled(provider); }

        @Override public void onProviderDisabled(@NonNull String provider) { listener.onProviderDisabled(provider); }
    }
}
