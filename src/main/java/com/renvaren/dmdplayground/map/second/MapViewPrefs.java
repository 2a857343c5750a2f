/*
 * Keeps the map view's zoom, its follow-or-fixed centre, its open flag, and an overlay frame and
 * dock ratio for each orientation, persisted to "second_map_prefs". Static helpers bound each
 * value to its range, and load passes every stored value through them, so missing or bad entries
 * fall back to defaults. saveExecutor is one daemon thread shared with LayerPrefs that runs
 * preference commits one at a time in the order queued; runOnMain goes through the same queue.
 */
package com.renvaren.dmdplayground.map.second;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MapViewPrefs {

    private static final String PREFS = "second_map_prefs";

    /**
     * A frame is {left, top, width, height} as screen fractions, one for landscape and one for
     * portrait. The defaults are cloned wherever they are used, so these arrays keep their values.
     */
    public static final float[] defaultLandFrame = {0.60f, 0.04f, 0.38f, 0.60f};
    public static final float[] defaultPortFrame = {0.36f, 0.03f, 0.62f, 0.40f};
    private static final float DEFAULT_DOCK_RATIO = 1f / 3f;

    /**
     * With a single thread, commits never overlap and run in the order queued. As a daemon thread
     * it does not keep the process alive.
     */
    public static final ExecutorService saveExecutor =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "second-map-prefs");
                t.setDaemon(true);
                return t;
            });

    /** Whether the VM heap limit is at least 384 MB. */
    public static boolean hasEnoughMemory() {
        return Runtime.getRuntime().maxMemory() >= 384L * 1024 * 1024;
    }

    /**
     * The post to the main looper happens only after every task queued on saveExecutor before it
     * has finished, so task runs after earlier saves have committed.
     */
    public static void runOnMain(Runnable task) {
        Handler main = new Handler(Looper.getMainLooper());
        saveExecutor.execute(() -> main.post(task));
    }

    public static float clampUnit(float value) {
        if (Float.isNaN(value)) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * NaN or infinity falls back to 1/3; any other value is bounded to [0.25, 0.5], so 0.9 gives
     * 0.5.
     */
    public static float clampDockRatio(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return DEFAULT_DOCK_RATIO;
        }
        return Math.max(0.25f, Math.min(0.5f, value));
    }

    public static int clampZoom(int value) {
        return Math.max(5, Math.min(18, value));
    }

    public static String frameToString(float[] frame) {
        return frame[0] + "," + frame[1] + "," + frame[2] + "," + frame[3];
    }

    /**
     * Returns a copy of fallback when the string is null, does not split into exactly four parts,
     * holds an unparsable number, or yields a width or height of 0 after clamping. For example
     * "0.5,0.1,1.7,0.3" gives {0.5, 0.1, 1.0, 0.3}, while "0.5,0.1,-2,0.3" clamps the width to 0
     * and falls back.
     */
    public static float[] parseFrame(String encoded, float[] fallback) {
        if (encoded == null) {
            return fallback.clone();
        }
        String[] parts = encoded.split(",");
        if (parts.length != 4) {
            return fallback.clone();
        }

        float[] frame = new float[4];
        for (int i = 0; i < 4; i++) {
            try {
                frame[i] = clampUnit(Float.parseFloat(parts[i]));
            } catch (NumberFormatException e) {
                return fallback.clone();
            }
        }

        if (frame[2] <= 0f || frame[3] <= 0f) {
            return fallback.clone();
        }
        return frame;
    }

    /**
     * These fields are public, so direct writes skip the clamping that the setters and load apply.
     */
    public int zoom = 11;
    public boolean follow = true;
    public double fixedLat = Double.NaN;
    public double fixedLon = Double.NaN;
    public float[] frameLand = defaultLandFrame.clone();
    public float[] framePort = defaultPortFrame.clone();
    public float dockLand = DEFAULT_DOCK_RATIO;
    public float dockPort = DEFAULT_DOCK_RATIO;
    public boolean open;

    /**
     * After clamping, a value within 0.025 of 1/3 or 0.5 snaps to it: 0.35 becomes 1/3, 0.48
     * becomes 0.5 and 0.4 is kept.
     */
    public static float snapDockRatio(float ratio) {
        float clamped = clampDockRatio(ratio);
        if (Math.abs(clamped - DEFAULT_DOCK_RATIO) <= 0.025f) {
            return DEFAULT_DOCK_RATIO;
        }
        if (Math.abs(clamped - 0.5f) <= 0.025f) {
            return 0.5f;
        }
        return clamped;
    }

    public float getDockRatio(boolean portrait) {
        return portrait ? dockPort : dockLand;
    }

    public void setDockRatio(boolean portrait, float ratio) {
        float clamped = clampDockRatio(ratio);
        if (portrait) {
            dockPort = clamped;
        } else {
            dockLand = clamped;
        }
    }

    public int getZoom() {
        return zoom;
    }

    /**
     * Returns the value actually stored, so 20 stores and returns 18.
     */
    public int setZoom(int newZoom) {
        this.zoom = clampZoom(newZoom);
        return zoom;
    }

    public boolean isFollowing() {
        return follow;
    }

    public void setFixedPosition(double latitude, double longitude) {
        follow = false;
        fixedLat = latitude;
        fixedLon = longitude;
    }

    public void enableFollow() {
        follow = true;
        fixedLat = Double.NaN;
        fixedLon = Double.NaN;
    }

    public double getFixedLat() {
        return fixedLat;
    }

    public double getFixedLon() {
        return fixedLon;
    }

    /**
     * NaN marks a coordinate as unset, so this is true only when following is off and both
     * coordinates are set.
     */
    public boolean hasFixedPosition() {
        return !follow && !Double.isNaN(fixedLat) && !Double.isNaN(fixedLon);
    }

    /**
     * Returns a copy, so a caller cannot change the stored frame.
     */
    public float[] getFrame(boolean portrait) {
        float[] frame = portrait ? framePort : frameLand;
        return frame.clone();
    }

    /**
     * Unlike parseFrame, this accepts a width or height of 0, but load replaces such a frame with
     * the default.
     */
    public void setFrame(boolean portrait, float left, float top, float width, float height) {
        float[] frame = {
                clampUnit(left),
                clampUnit(top),
                clampUnit(width),
                clampUnit(height)
        };
        if (portrait) {
            framePort = frame;
        } else {
            frameLand = frame;
        }
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    /**
     * Coordinates are stored as raw long bits because the store has no double type; this keeps
     * full precision and the NaN of an unset position.
     */
    public void save(Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("zoom", zoom)
                .putBoolean("follow", follow)
                .putLong("fixed_lat", Double.doubleToLongBits(fixedLat))
                .putLong("fixed_lon", Double.doubleToLongBits(fixedLon))
                .putBoolean("open", open)
                .putString("frame_land", frameToString(frameLand))
                .putString("frame_port", frameToString(framePort))
                .putFloat("dock_land", dockLand)
                .putFloat("dock_port", dockPort);
        saveExecutor.execute(edit::commit);
    }

    public static MapViewPrefs load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        MapViewPrefs result = new MapViewPrefs();
        result.zoom = clampZoom(prefs.getInt("zoom", 11));
        result.follow = prefs.getBoolean("follow", true);
        // A non-following state with a missing or NaN coordinate is turned back into following, so
        // a loaded fixed view always has a centre.
        if (!result.follow) {
            result.fixedLat = Double.longBitsToDouble(prefs.getLong("fixed_lat", Double.doubleToLongBits(Double.NaN)));
            result.fixedLon = Double.longBitsToDouble(prefs.getLong("fixed_lon", Double.doubleToLongBits(Double.NaN)));
            if (!result.hasFixedPosition()) {
                result.enableFollow();
            }
        }
        result.open = prefs.getBoolean("open", false);
        result.frameLand = parseFrame(prefs.getString("frame_land", null), defaultLandFrame);
        result.framePort = parseFrame(prefs.getString("frame_port", null), defaultPortFrame);
        result.dockLand = clampDockRatio(prefs.getFloat("dock_land", DEFAULT_DOCK_RATIO));
        result.dockPort = clampDockRatio(prefs.getFloat("dock_port", DEFAULT_DOCK_RATIO));
        return result;
    }
}
