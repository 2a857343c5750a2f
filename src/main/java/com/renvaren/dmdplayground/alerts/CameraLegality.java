package com.renvaren.dmdplayground.alerts;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps speed-camera data OFF in countries whose law forbids radar-warning
 * features. The gate is seeded from the device region and refined from
 * reverse-geocoded location fixes; a country change only takes effect after
 * two agreeing fixes.
 *
 * <p>Override: a rider who explicitly ACCEPTS personal responsibility gets
 * cameras in restricted countries too (persisted).
 */
public class CameraLegality {

    private static final String TAG = "CameraLegalityGate";

    /** Countries where cameras are gated (ISO 3166 alpha-2). */
    public static final Set<String> RESTRICTED_COUNTRIES =
            new LinkedHashSet<>(Arrays.asList("DE", "CH", "FR"));

    // ---- Legality state ----
    // Seeded from the device region; true when no region is known.
    public static volatile boolean camerasAllowed = defaultCameraAllowed();
    /** Last reverse-geocoded country. */
    public String reverseGeocodedCountry;
    /** Cached Geocoder.isPresent() result; null until first checked. */
    public static volatile Boolean geocoderAvailable;
    public volatile boolean geocodeInFlight;
    public volatile String pendingCountry;
    public double lastLat = Double.NaN, lastLon = Double.NaN;
    public long lastFixMs;
    public volatile long retryAfterMs;

    public final android.content.Context context;

    /** Acceptance cache — null until first read, volatile for cross-thread safety. */
    public static volatile Boolean cachedAccepted = null;

    /** Single-thread executor for prefs writes — off the main thread. */
    public static final java.util.concurrent.ExecutorService prefsExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "CameraLegalityPrefs");
                t.setDaemon(true);
                return t;
            });

    public CameraLegality(android.content.Context context) {
        // Application context, since it outlives any Activity and is used from the geocode thread.
        this.context = context.getApplicationContext();
        // Seed the gate from the device region so the first alert decisions
        // already respect it.
        String region = java.util.Locale.getDefault().getCountry();
        if (region != null && !region.isEmpty()) {
            reverseGeocodedCountry = region.toUpperCase(Locale.US);
            // Writes the shared static flag, so every new instance re-seeds the gate from the
            // device region and replaces any country an earlier instance confirmed.
            camerasAllowed = !RESTRICTED_COUNTRIES.contains(reverseGeocodedCountry);
        }
    }

    // ---- Static query and state methods ----

    public static boolean camerasEnabled(Context context) {
        // Camera gate state -- restricted regions and rider acceptance
        return camerasAllowed || loadAcceptance(context);
    }

    // ---- Acceptance state ----

    public static void setAccepted(Context context, boolean accepted) {
        // Update acceptance cache and persist to prefs
        cachedAccepted = accepted;
        SharedPreferences.Editor e = prefs(context).edit()
                .putBoolean("cameras_in_restricted_countries", accepted);
        // The acceptance time is stored only on accept; turning it off leaves the earlier
        // timestamp in place.
        if (accepted) {
            e.putLong("cameras_in_restricted_countries_accepted_ms",
                    System.currentTimeMillis());
        }
        // The cache is updated first so readers see the new value at once. Commit runs on the
        // single prefs thread, so writes land in call order.
        prefsExecutor.execute(e::commit);
        Log.i(TAG, accepted
                ? "rider ACCEPTED responsibility: speed cameras on in restricted countries "
                        + RESTRICTED_COUNTRIES
                : "rider turned speed cameras in restricted countries back off");
    }

    public static String restrictedCountryNames(Context context) {
        // Build a localized, comma-separated list of the restricted countries
        java.util.Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        java.util.List<String> names = new java.util.ArrayList<>(RESTRICTED_COUNTRIES.size());
        for (String iso : RESTRICTED_COUNTRIES) {
            // Builds a region-only locale so the ISO code is shown as a country name in the UI
            // language.
            names.add(new java.util.Locale.Builder().setRegion(iso).build()
                    .getDisplayCountry(locale));
        }
        return String.join(", ", names);
    }

    public static boolean defaultCameraAllowed() {
        // Compute default camera allowance from Locale settings
        String country = java.util.Locale.getDefault().getCountry();
        if (country != null && !country.isEmpty()) {
            // Locale.US keeps upper-casing independent of the device language.
            return !RESTRICTED_COUNTRIES.contains(country.toUpperCase(Locale.US));
        }
        return true;
    }

    // ---- Location-based geofence ----

    public void onLocation(double la, double lo) {
        // Debounce geocode queries: only once per 10 minutes or 25 km+
        long now = System.currentTimeMillis();
        // 10 * 60 * 1000 = 600,000 ms. lastFixMs starts at 0, so the first fix is always due.
        boolean dueByTime = now - lastFixMs > 10 * 60 * 1000L;
        boolean dueByDistance = Double.isNaN(lastLat)
                || distanceMeters(la, lo, lastLat, lastLon) > 25_000.0;
        if (!(dueByTime || dueByDistance)) return;
        if (geocodeInFlight) return;
        // retryAfterMs holds the time of the last failure and is 0 when there is none. Retries
        // wait 60,000 ms after it.
        if (retryAfterMs != 0L && now - retryAfterMs < 60_000L) return;  // 1-min failure backoff
        if (Boolean.FALSE.equals(geocoderAvailable)) return; // no backend here
        // Also rejects NaN, since every comparison with NaN is false.
        if (!(la >= -90 && la <= 90 && lo >= -180 && lo <= 180)) return;
        // Set before the thread starts so later fixes return early until the finally block clears
        // it.
        geocodeInFlight = true;
        new Thread(() -> {
            try {
                if (geocoderAvailable == null) {
                    // Cached statically, so a missing backend stops geocoding for every instance
                    // in this process.
                    geocoderAvailable = Geocoder.isPresent();
                }
                if (!geocoderAvailable) {
                    Log.i(TAG, "no geocoder backend — keeping the device-region seed");
                    return;
                }
                java.util.List<Address> hits =
                        new Geocoder(context, java.util.Locale.US).getFromLocation(la, lo, 1);
                if (hits == null || hits.isEmpty()) {
                    // An empty result counts as a failure. lastFixMs stays put, so the next fix
                    // after the backoff tries again.
                    retryAfterMs = System.currentTimeMillis();
                    return;
                }
                String code = hits.get(0).getCountryCode();
                if (code != null && !code.isEmpty()) {
                    code = code.toUpperCase(java.util.Locale.US);
                    reverseGeocodedCountry = code;
                    boolean restricted = RESTRICTED_COUNTRIES.contains(code);
                    boolean wantsCameras = !restricted;
                    if (wantsCameras != camerasAllowed) {
                        // Require two agreeing geocodes before any flip.
                        if (!code.equals(pendingCountry)) {
                            pendingCountry = code;
                            Log.i(TAG, "reverse-geocode says " + code
                                    + " (would flip cameras "
                                    + (wantsCameras ? "ON" : "OFF")
                                    + ") — holding for a second agreeing fix");
                        } else {
                            pendingCountry = null;
                            camerasAllowed = wantsCameras;
                            Log.i(TAG, "confirmed " + code + " — country "
                                    + (restricted ? "blocks" : "allows") + " cameras");
                        }
                    } else {
                        // A fix that agrees with the current state drops any parked country, so an
                        // isolated disagreement never counts toward a later flip.
                        pendingCountry = null;
                    }
                }
                // Recorded even when the address has no country code, so that fix still resets the
                // debounce.
                lastLat = la;
                lastLon = lo;
                lastFixMs = System.currentTimeMillis();
                retryAfterMs = 0L;
            } catch (IOException | IllegalArgumentException e) {
                Log.w(TAG, "reverse-geocode failed (keeping last country): " + e.getMessage());
                retryAfterMs = System.currentTimeMillis();  // back off before retrying
            } finally {
                // Runs on every exit, including the early return when no backend exists.
                geocodeInFlight = false;
            }
        }, "CameraLegalityGeocode").start();
    }

    // ---- Helpers ----

    public static boolean loadAcceptance(Context context) {
        // Load acceptance cache or read from prefs
        Boolean v = cachedAccepted;
        if (v == null) {
            // Defaults to false: without a stored choice, restricted countries keep cameras off.
            v = prefs(context).getBoolean("cameras_in_restricted_countries", false);
            cachedAccepted = v;
        }
        return v;
    }

    public static double distanceMeters(double la1, double lo1, double la2, double lo2) {
        // Compute haversine distance between two lat/lon points
        double dLa = Math.toRadians(la2 - la1), dLo = Math.toRadians(lo2 - lo1);
        double a = Math.sin(dLa / 2) * Math.sin(dLa / 2)
                + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2))
                * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        // 12,742,000 m is twice the 6,371 km mean Earth radius, and 2R·atan2 gives the haversine
        // distance. One degree of latitude comes out near 111 km.
        return 12_742_000 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));  // Earth diameter m
    }

    public static android.content.SharedPreferences prefs(Context context) {
        // Get SharedPreferences for camera legality settings
        return context.getApplicationContext()
                .getSharedPreferences("camera_legality", Context.MODE_PRIVATE);
    }
}
