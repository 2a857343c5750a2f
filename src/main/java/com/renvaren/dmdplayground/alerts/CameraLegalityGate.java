package com.renvaren.dmdplayground.alerts;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decides whether speed-camera alerts may run, based on the rider's current country.
 * Cameras are blocked in the {@link #BLOCKED} countries.
 *
 * The country is seeded from the device locale and then followed by reverse-geocoding
 * the device's position, at most every 10 minutes or after 25 km of movement.
 *
 * A geocode result that would flip the gate must be seen on two consecutive lookups
 * before it takes effect; a result agreeing with the current state cancels any pending
 * flip.
 *
 * A rider can explicitly accept responsibility for using cameras in restricted countries
 * ({@link #setRestrictedCountriesOverride}); this only opens the gate, it never closes it.
 */
public class CameraLegalityGate {

    private static final String TAG = "CameraLegalityGate";

    /** Countries where speed-camera alerts are blocked. */
    private static final Set<String> BLOCKED =
            new LinkedHashSet<>(Arrays.asList("DE", "CH", "FR"));

    /** Seeded from the device region at class init, before any caller can ask. */
    private static volatile boolean countryAllowsCameras = seedAllowedFromDeviceRegion();

    /** Background executor for the synchronous commit of the override preference. */
    private static final ExecutorService PREFS_IO =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "CameraLegalityPrefs");
                t.setDaemon(true);
                return t;
            });

    /**
     * Runs during static init. A locale without a country leaves cameras allowed.
     */
    private static boolean seedAllowedFromDeviceRegion() {
        String c = java.util.Locale.getDefault().getCountry();
        return c == null || c.isEmpty() || !BLOCKED.contains(c.toUpperCase(java.util.Locale.US));
    }

    /**
     * True when the current country allows cameras or the rider has accepted the
     * restricted-countries override.
     */
    public static boolean camerasAllowed(Context context) {
        // The override can only widen the gate; with it off, the country alone decides.
        return countryAllowsCameras || isRestrictedCountriesOverrideOn(context);
    }

    private static final String KEY_OVERRIDE = "cameras_in_restricted_countries";
    private static final String KEY_OVERRIDE_ACCEPTED_MS = "cameras_in_restricted_countries_accepted_ms";
    private static final String PREFS_NAME = "camera_legality";

    /**
     * Null until first read. After that the cached value wins, so edits to the preference made
     * other than through setRestrictedCountriesOverride are not seen.
     */
    private static volatile Boolean overrideOn;

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Whether the rider has explicitly accepted the legal risk of using camera alerts in
     * the countries where they are banned. Defaults OFF.
     */
    public static boolean isRestrictedCountriesOverrideOn(Context c) {
        Boolean cached = overrideOn;
        if (cached != null) return cached;
        boolean onDisk = prefs(c).getBoolean(KEY_OVERRIDE, false);
        overrideOn = onDisk;
        return onDisk;
    }

    /**
     * Persist the acceptance (or its withdrawal). The in-memory {@link #overrideOn} is
     * updated immediately; the write is committed on {@link #PREFS_IO}.
     */
    public static void setRestrictedCountriesOverride(Context c, boolean on) {
        // Set before the background commit so camerasAllowed reflects the change at once, while
        // the disk write may still be queued.
        overrideOn = on;
        android.content.SharedPreferences.Editor edit =
                prefs(c).edit().putBoolean(KEY_OVERRIDE, on);
        if (on) {
            edit.putLong(KEY_OVERRIDE_ACCEPTED_MS, System.currentTimeMillis());
        }
        // The single-thread executor commits edits in call order, so a quick on-then-off ends on
        // disk as off.
        PREFS_IO.execute(edit::commit);
        Log.i(TAG, on
                ? "rider ACCEPTED responsibility: speed cameras on in restricted countries "
                + BLOCKED
                : "rider turned speed cameras in restricted countries back off");
    }

    /**
     * The restricted countries as rider-facing names in the app's current locale, e.g.
     * "Germany, Switzerland, France". Derived from {@link #BLOCKED} so the rider copy
     * never drifts from the actual blocked set.
     */
    public static String restrictedCountryNames(Context c) {
        // Only the first configured locale is used for the names.
        java.util.Locale locale = c.getResources().getConfiguration().getLocales().get(0);
        java.util.List<String> names = new ArrayList<>(BLOCKED.size());
        for (String iso : BLOCKED) {
            names.add(new java.util.Locale.Builder().setRegion(iso).build()
                    .getDisplayCountry(locale));
        }
        return String.join(", ", names);
    }

    private final Context context;

    /** In-flight guard so a burst of fixes can't stack geocoder calls. */
    private volatile boolean geocodeInFlight = false;

    /** Country of a geocode result that would flip the gate, awaiting a second agreeing result. */
    private volatile String pendingFlipCountry = null;

    /** Last position we geocoded successfully. */
    private double lastGeocodeLat = Double.NaN;
    private double lastGeocodeLon = Double.NaN;
    private long   lastGeocodeMs  = 0;

    /**
     * When a geocode last returned no result or threw. Failures don't move the last
     * geocoded position; a new attempt waits at least {@link #FAILURE_RETRY_MS}.
     */
    private volatile long lastGeocodeFailMs = 0;
    private static final long FAILURE_RETRY_MS = 60_000L;

    /** Re-check country at least this often, or after this much movement. */
    private static final long   REFRESH_AGE_MS = 10 * 60_000L;
    private static final double REFRESH_MOVE_M = 25_000;

    /** Last country we could establish (null = not established). */
    private String currentCountry = null;

    public CameraLegalityGate(Context appContext) {
        this.context = appContext.getApplicationContext();

        // Seed the country from the device locale until a geocode result is available.
        String isoCode = java.util.Locale.getDefault().getCountry();
        // Each new gate re-seeds the shared static flag from the locale, replacing a result that
        // an earlier gate confirmed by geocoding.
        if (isoCode != null && !isoCode.isEmpty()) {
            currentCountry = isoCode.toUpperCase(java.util.Locale.US);
            countryAllowsCameras = !BLOCKED.contains(currentCountry);
        }
    }

    /**
     * Feed the device's current fix. Cheap and throttled: the geocode runs on a background
     * thread and only when enough time has passed or the rider has moved far enough since
     * the last lookup. Safe to call on every fix.
     */
    public void update(double lat, double lon) {
        if (!Geocoder.isPresent()) return;
        // Geocoder rejects out-of-range coordinates (NaN fails these checks too).
        if (!(lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180)) return;
        long now = System.currentTimeMillis();
        // lastGeocodeMs starts at 0, so the first fix always counts as aged.
        boolean aged  = now - lastGeocodeMs > REFRESH_AGE_MS;
        boolean moved = Double.isNaN(lastGeocodeLat)
                || haversineM(lat, lon, lastGeocodeLat, lastGeocodeLon) > REFRESH_MOVE_M;
        // After a failure, wait FAILURE_RETRY_MS before trying again.
        boolean retryAllowed = lastGeocodeFailMs == 0 || now - lastGeocodeFailMs >= FAILURE_RETRY_MS;
        // A lookup needs age or movement, no failure in the last 60 s, and no lookup already
        // running.
        if (!(aged || moved) || !retryAllowed
                || geocodeInFlight) return;

        geocodeInFlight = true;
        new Thread(() -> {
            try {
                // One result is requested, and only its country code is used.
                List<Address> results = new Geocoder(context, Locale.US)
                        .getFromLocation(lat, lon, 1);
                if (results != null && !results.isEmpty()) {
                    String iso = results.get(0).getCountryCode();
                    if (iso != null && !iso.isEmpty()) {
                        String code = iso.toUpperCase(Locale.US);
                        // The country is recorded at once, even while the gate change is still
                        // held for confirmation.
                        currentCountry = code;
                        boolean nowBlocked = BLOCKED.contains(code);
                        // The gate's new desired state per this one reading.
                        boolean desiredAllow = !nowBlocked;
                        // Confirmation matches the country code, not the outcome. With cameras
                        // allowed, DE then FR leaves FR pending, and only a second consecutive FR
                        // closes the gate.
                        if (desiredAllow != countryAllowsCameras) {
                            // Would FLIP the gate — demand a SECOND agreeing sighting.
                            if (!code.equals(pendingFlipCountry)) {
                                pendingFlipCountry = code;
                                Log.i(TAG, "reverse-geocode says " + code
                                        + " (would flip cameras " + (desiredAllow ? "ON" : "OFF")
                                        + ") — holding for a second agreeing fix");
                            } else {
                                pendingFlipCountry = null;
                                countryAllowsCameras = desiredAllow;
                                Log.i(TAG, "confirmed " + code
                                        + " — country " + (nowBlocked ? "blocks" : "allows")
                                        + " cameras");
                            }
                        } else {
                            pendingFlipCountry = null; // agrees: pending flip cancelled
                        }
                    }
                    // Anchor the throttle at this position.
                    lastGeocodeLat = lat;
                    // A result without a country code still anchors the throttle. The next attempt
                    // then waits for 10 minutes or 25 km rather than 60 s.
                    lastGeocodeLon = lon;
                    lastGeocodeMs  = System.currentTimeMillis();
                    lastGeocodeFailMs = 0;
                } else {
                    // No result: record the failure time instead of anchoring the position.
                    lastGeocodeFailMs = System.currentTimeMillis();
                }
            } catch (IOException | IllegalArgumentException e) {
                // Offline / no backend / bad coordinate — keep the current state.
                Log.w(TAG, "reverse-geocode failed (keeping last country): "
                        + e.getMessage());
                // A thrown failure leaves the last position and time untouched, so the next fix
                // retries once the 60 s back-off ends.
                lastGeocodeFailMs = System.currentTimeMillis();
            } finally {
                // In finally so that any exception, including ones not caught above, frees the
                // next lookup.
                geocodeInFlight = false;
            }
        }, "CameraLegalityGeocode").start();
    }

    /** Great-circle distance in metres. */
    private static double haversineM(double lat1, double lon1, double lat2, double lon2) {
        // Mean Earth radius in metres. One degree of latitude is about 111.2 km, so the 25 km
        // threshold is roughly 0.22°.
        final double R = 6_371_000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon/2) * Math.sin(dLon/2);
        return R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
