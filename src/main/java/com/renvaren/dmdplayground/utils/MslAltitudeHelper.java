package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.location.Location;
import android.location.altitude.AltitudeConverter;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * {@link Location#getAltitude()} returns HAE — height above the WGS84
 * ellipsoid. This helper converts it to MSL (mean sea level / geoid)
 * when possible and returns HAE otherwise:
 *
 *   1. API 34+ system path — {@code Location.getMslAltitudeMeters()},
 *      or an {@link AltitudeConverter} when called
 *      off the main thread.
 *   2. Otherwise — interpolate the bundled EGM96 global geoid grid
 *      (assets/egm96-15.gtx) and subtract the geoid height from the
 *      ellipsoid altitude. The grid is parsed once and cached
 *      statically for the process lifetime.
 *   3. Last resort — return HAE as-is.
 */
public abstract class MslAltitudeHelper {

    /** System-path only: cached converter (first call builds one). */
    public static volatile Object converterCache;

    /**
     * Set once on LinkageError and never cleared, so the system path is skipped for the rest of
     * the process.
     */
    public static volatile boolean systemMslUnsupported;
    public static volatile boolean loggedFallback;
    /**
     * Set after the first load attempt whether it succeeded or not. A failed load is not retried.
     */
    public static volatile boolean gridAttempted;
    public static volatile EgmGrid grid;
    /**
     * Only the application context is stored, so this static field does not hold on to an
     * activity.
     */
    public static volatile Context appContext;
    public static volatile boolean preloadRunning;
    public static final Object preloadLock = new Object();

    /**
     * Call once with any context (the app context is retained) to
     * start loading the geoid grid on a background thread.
     */
    public static void init(Context context) {
        if (context == null) return;
        appContext = context.getApplicationContext();
        startPreload();
    }

    public static Double getMslAltitude(Location location) {
        // Null only when there is no altitude. Otherwise the result is at worst the raw HAE.
        if (location == null || !location.hasAltitude()) return null;

        if (Build.VERSION.SDK_INT >= 34 && !systemMslUnsupported) {
            try {
                if (location.hasMslAltitude()) {
                    double msl = location.getMslAltitudeMeters();
                    if (isPlausibleAltitude(msl)) return msl;
                }
                // The system converter may block, so it is only used
                // off the main thread; otherwise fall through to the
                // offline grid.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    Double systemMsl = getSystemMslAltitude(location);
                    if (systemMsl != null && isPlausibleAltitude(systemMsl)) return systemMsl;
                }
            } catch (LinkageError e) {
                systemMslUnsupported = true;
                Log.w("MslAltitude", "System MSL API missing despite SDK " + Build.VERSION.SDK_INT
                        + " — using the bundled EGM96 grid from now on: " + e);
            }
        }

        Double geoidHeight = interpolateGeoidHeight(location.getLatitude(), location.getLongitude());
        if (geoidHeight != null) {
            if (!loggedFallback) {
                loggedFallback = true;
                Log.i("MslAltitude", "System MSL altitude unavailable on this device (API "
                        + Build.VERSION.SDK_INT + "); using bundled EGM96 grid for tier-3 lookup.");
            }
            // MSL = HAE − geoid height, e.g. 100 m HAE with a 30 m geoid height gives 70 m.
            double msl = location.getAltitude() - geoidHeight;
            if (isPlausibleAltitude(msl)) return msl;
        }
        return location.getAltitude();
    }

    public static double getAltitudeMeters(Location location) {
        Double msl = getMslAltitude(location);
        if (msl != null) return msl;
        if (location != null && location.hasAltitude()) return location.getAltitude();
        // 0.0 only when the location is null or has no altitude.
        return 0.0;
    }

    /**
     * Inclusive range from -500 m to 8500 m. Values outside it fall through to the next tier.
     */
    public static boolean isPlausibleAltitude(double meters) {
        // Rejects values outside a plausible terrain range.
        return meters >= -500.0 && meters <= 8500.0;
    }

    // ------------------------------------------------ system (API 34+)

    public static Double getSystemMslAltitude(Location location) {
        Context context = appContext;
        if (context == null) return null;
        AltitudeConverter converter = (AltitudeConverter) converterCache;
        if (converter == null) {
            // Built on first use and then reused through converterCache.
            converter = new AltitudeConverter();
            converterCache = converter;
        }
        try {
            // Writes the MSL fields into the location itself, which the return line then reads.
            converter.addMslAltitudeToLocation(context, location);
        } catch (IOException e) {
            // No geoid data available — caller falls through to the
            // offline grid.
            return null;
        }
        return location.hasMslAltitude() ? location.getMslAltitudeMeters() : null;
    }

    // ------------------------------------------------- offline EGM96

    public static void startPreload() {
        if (appContext == null) return;
        // The lock only guards the flag, so at most one preload thread is started at a time.
        synchronized (preloadLock) {
            if (preloadRunning) return;
            preloadRunning = true;
        }
        Thread thread = new Thread(() -> {
            try {
                loadGrid();
            } catch (Throwable t) {
                // A failed preload only leaves the grid unset.
            }
            // Cleared even after a failure so a later startPreload can run again. loadGrid itself
            // returns early once gridAttempted is set.
            preloadRunning = false;
        }, "MslGridPreload");
        // Daemon, so it does not keep the process alive. Minimum priority keeps it behind other
        // work.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static EgmGrid loadGrid() {
        EgmGrid existing = grid;
        if (existing != null) return existing;
        if (gridAttempted) return null;
        Context context = appContext;
        if (context == null) return null;
        // grid is re-read under the lock so concurrent callers parse the asset only once.
        synchronized (MslAltitudeHelper.class) {
            existing = grid;
            if (existing != null) return existing;

            EgmGrid loaded = null;
            try (InputStream raw = context.getAssets().open("egm96-15.gtx");
                 DataInputStream in = new DataInputStream(raw)) {
                // Layout read here: four doubles, two ints, then rows × columns floats, all
                // big-endian as DataInputStream reads them.
                double originLat = in.readDouble();
                double originLon = in.readDouble();
                double latStep = in.readDouble();
                double lonStep = in.readDouble();
                int rows = in.readInt();
                int columns = in.readInt();
                // Bilinear interpolation needs at least two rows and two columns.
                if (rows < 2 || columns < 2 || rows > 100000 || columns > 100000) {
                    throw new IOException("Implausible GTX grid dimensions: "
                            + rows + "×" + columns);
                }
                float[] samples = new float[rows * columns];
                // Read big-endian floats in batches of 65536 (256 KB).
                byte[] buffer = new byte[65536 * 4];
                for (int written = 0; written < samples.length; ) {
                    int batch = Math.min(65536, samples.length - written);
                    // readFully throws EOFException, an IOException, on a truncated asset, so no
                    // grid is stored.
                    in.readFully(buffer, 0, batch * 4);
                    ByteBuffer wrapped = ByteBuffer.wrap(buffer, 0, batch * 4)
                            .order(ByteOrder.BIG_ENDIAN);
                    // The same buffer is reused for each batch. `written` is the target offset in
                    // samples.
                    wrapped.asFloatBuffer().get(samples, written, batch);
                    written += batch;
                }
                loaded = new EgmGrid(originLat, originLon, latStep, lonStep,
                        rows, columns, samples);
                Log.i("MslAltitude", String.format(
                        "EGM96 grid loaded — %d×%d cells, %.2f MB",
                        rows, columns, samples.length * 4 / 1024.0 / 1024.0));
            } catch (IOException e) {
                Log.w("MslAltitude", "EGM96 grid asset missing or unreadable — "
                        + "MSL altitude will fall back to ellipsoidal on pre-Android-13 "
                        + "devices", e);
            } catch (Exception e) {
                Log.w("MslAltitude", "EGM96 grid load failed", e);
            }
            if (loaded != null) grid = loaded;
            // Set on failure too, which stops later calls from reloading.
            gridAttempted = true;
            return loaded;
        }
    }

    /**
     * Bilinear geoid-height (metres) at the given coordinate, or null
     * if the grid isn't ready yet. Assumes a global grid: longitude
     * wraps, latitude clamps. The return value is the ABSOLUTE geoid
     * height of the point (same reference surface as HAE) — subtract
     * it from the ellipsoid altitude to get MSL.
     *
     * Never triggers a synchronous asset load from a caller off the
     * main thread: if the background preload hasn't finished yet this
     * returns null and the caller reports HAE.
     */
    public static Double interpolateGeoidHeight(double latitude, double longitude) {
        EgmGrid cached = grid;
        if (cached == null) {
            // On the main thread a missing grid is loaded synchronously, so the first call there
            // can block on asset I/O.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                cached = loadGrid();
            } else {
                // Kick the background preload and report null until the
                // grid is ready.
                if (!gridAttempted && !preloadRunning) startPreload();
                return null;
            }
        }
        if (cached == null) return null;
        EgmGrid g = cached;

        // Latitude is clamped to the span from the first to the last grid row.
        double lat = Math.max(g.originLat, Math.min(g.originLat + (g.rows - 1) * g.latStep, latitude));
        // The span covers the full circle, e.g. 1440 columns × 0.25° = 360°.
        double lonSpan = g.columns * g.lonStep;
        double lon = longitude;
        while (lon < g.originLon) lon += lonSpan;
        while (lon >= g.originLon + lonSpan) lon -= lonSpan;

        double fy = (lat - g.originLat) / g.latStep;
        double fx = (lon - g.originLon) / g.lonStep;
        int y0 = (int) Math.floor(fy);
        int x0 = (int) Math.floor(fx);
        // Capped at rows − 2 so y1 stays in range. At the top edge ty reaches 1.
        y0 = Math.max(0, Math.min(y0, g.rows - 2));
        // x1 wraps to column 0, so the last column interpolates across the seam.
        x0 = Math.max(0, Math.min(x0, g.columns - 1));
        int x1 = (x0 + 1) % g.columns;
        int y1 = y0 + 1;
        // Fractions within the cell, e.g. fx = 10.4 gives x0 = 10 and tx = 0.4.
        double tx = fx - x0;
        double ty = fy - y0;

        float[] s = g.samples;
        double v00 = s[y0 * g.columns + x0], v01 = s[y0 * g.columns + x1];
        double v10 = s[y1 * g.columns + x0], v11 = s[y1 * g.columns + x1];
        // Interpolates along longitude in both rows, then between the rows by ty.
        double top = v00 + (v01 - v00) * tx;
        double bottom = v10 + (v11 - v10) * tx;
        return top + (bottom - top) * ty;
    }

    /** Inverts a main-thread flag: true when the caller is off the main thread. */
    public static boolean isOffMainThread(boolean onMainThread) {
        return !onMainThread;
    }

    /** Immutable parsed copy of the on-disk GTX header + cell data. */
    public static final class EgmGrid {
        public final double originLat;
        public final double originLon;
        public final double latStep;
        public final double lonStep;
        public final int rows;
        public final int columns;
        public final float[] samples;   // row-major: [row * columns + column]

        public EgmGrid(double originLat, double originLon, double latStep, double lonStep,
                int rows, int columns, float[] samples) {
            this.originLat = originLat;
            this.originLon = originLon;
            this.latStep = latStep;
            this.lonStep = lonStep;
            this.rows = rows;
            this.columns = columns;
            this.samples = samples;
        }
    }
}
