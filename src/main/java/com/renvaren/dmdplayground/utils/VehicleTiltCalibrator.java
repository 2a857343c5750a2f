package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Surface;

/**
 * Calibrates on-vehicle tilt (front/back and side/side) by measuring gravity in device
 * coordinates and building a reference frame from it.
 */
public class VehicleTiltCalibrator {

    private static final String PREFS = "vehicle_tilt_frame";
    private static final String KEY_SET = "frame_set";
    private static final String KEY_UP = "u0";
    private static final String KEY_FWD = "f0";

    /** Stored frames whose up vector has an X component above this are rejected. */
    private static final float STEEP_X = 0.7f;

    /**
     * Unit vectors of the calibrated frame, where crossAxis = forward × up. They are meaningful
     * only while frameReady is true.
     */
    public final float[] up      = new float[3];
    public final float[] forward = new float[3];
    public final float[] crossAxis = new float[3];
    public boolean frameReady = false;
    public boolean prefixKeys = false;
    public int rotation = Surface.ROTATION_0;
    /**
     * Scratch buffer overwritten by every reading, so concurrent calls on one instance interfere.
     */
    public final float[] deviceVector = new float[3];

    /** @return true when the X component exceeds {@link #STEEP_X}. */
    public static boolean isSteepX(float[] gravityDevice) {
        return Math.abs(gravityDevice[0]) > STEEP_X;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Only x and y are remapped and z passes through. For example, ROTATION_90 turns (1, 2, 3)
     * into (2, -1, 3).
     */
    public static void rotateForDisplay(float x, float y, float z, int rotation, float[] out) {
        switch (rotation) {
            case Surface.ROTATION_90:
                out[0] = y;
                out[1] = -x;
                break;
            case Surface.ROTATION_180:
                out[0] = -x;
                out[1] = -y;
                break;
            case Surface.ROTATION_270:
                out[0] = -y;
                out[1] = x;
                break;
            case Surface.ROTATION_0:
            default:
                out[0] = x;
                out[1] = y;
                break;
        }
        out[2] = z;
    }

    /** Captures the current reading as level; a near-zero reading is ignored. */
    public void calibrateFrame(float ax, float ay, float az) {
        // Remap the reading to the current display rotation.
        rotateForDisplay(ax, ay, az, rotation, deviceVector);
        float gx = deviceVector[0], gy = deviceVector[1], gz = deviceVector[2];
        float len = (float) Math.sqrt(gx * gx + gy * gy + gz * gz);
        // A zero-length reading would otherwise divide by zero below.
        if (len < 1e-6f) return;

        up[0] = gx / len; up[1] = gy / len; up[2] = gz / len;

        // helper = +Y or -Z, whichever is less parallel to up; fwd = normalize(helper - up*(helper.up))
        float hx, hy, hz;
        // Choosing the axis less parallel to up keeps the projection at least about 0.707 long, so
        // flen cannot be near zero. For example, up=(0, 0.6, 0.8) picks +Y, dot=0.6, and
        // forward=(0, 0.8, -0.6).
        if (Math.abs(up[2]) > Math.abs(up[1])) { hx = 0; hy = 1; hz = 0; }
        else                                   { hx = 0; hy = 0; hz = -1; }

        float dot = hx * up[0] + hy * up[1] + hz * up[2];
        forward[0] = hx - dot * up[0];
        forward[1] = hy - dot * up[1];
        forward[2] = hz - dot * up[2];
        float flen = (float) Math.sqrt(forward[0] * forward[0]
                + forward[1] * forward[1] + forward[2] * forward[2]);
        forward[0] /= flen; forward[1] /= flen; forward[2] /= flen;

        computeCrossAxis();
        frameReady = true;
    }

    /**
     * With unit, orthogonal forward and up, the result is also unit length.
     */
    public final void computeCrossAxis() {
        crossAxis[0] = forward[1] * up[2] - forward[2] * up[1];
        crossAxis[1] = forward[2] * up[0] - forward[0] * up[2];
        crossAxis[2] = forward[0] * up[1] - forward[1] * up[0];
    }

    public boolean isCalibrated() {
        return frameReady;
    }

    /** @return true when this calibrator keeps its frame under "p_"-prefixed keys. */
    public boolean usesKeyPrefix() {
        return prefixKeys;
    }

    /** Selects whether frame keys get the "p_" prefix. */
    public void setPrefixKeys(boolean prefix) {
        this.prefixKeys = prefix;
    }

    /** @param raw key name; returned with a "p_" prefix when prefixing is on. */
    public final String prefixKey(String raw) {
        return prefixKeys ? "p_" + raw : raw;
    }

    /**
     * @return front/back angle in degrees relative to the calibrated frame.
     */
    public float getPitchDegrees(float ax, float ay, float az) {
        if (!frameReady) return 0f;
        rotateForDisplay(ax, ay, az, rotation, deviceVector);
        float gx = deviceVector[0], gy = deviceVector[1], gz = deviceVector[2];
        float fDot = forward[0] * gx + forward[1] * gy + forward[2] * gz;
        float uDot = up[0] * gx + up[1] * gy + up[2] * gz;
        // The result is 0° at the calibrated pose and lies in (-180, 180]. Gravity leaning toward
        // forward gives a negative angle.
        return (float) Math.toDegrees(Math.atan2(-fDot, uDot));
    }

    /** @return side/side angle in degrees relative to the calibrated frame. */
    public float getRollDegrees(float ax, float ay, float az) {
        if (!frameReady) return 0f;
        rotateForDisplay(ax, ay, az, rotation, deviceVector);
        float gx = deviceVector[0], gy = deviceVector[1], gz = deviceVector[2];
        float sDot = crossAxis[0] * gx + crossAxis[1] * gy + crossAxis[2] * gz;
        float uDot = up[0] * gx + up[1] * gy + up[2] * gz;
        // Same convention as pitch, measured along crossAxis instead of forward.
        return (float) Math.toDegrees(Math.atan2(-sDot, uDot));
    }

    public void invalidateFrame() {
        frameReady = false;
    }

    public void saveFrame(Context ctx) {
        // Only up and forward are stored, and crossAxis is rebuilt on restore. Nothing is written
        // before calibration.
        if (!frameReady) return;
        SharedPreferences.Editor e =
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        e.putBoolean(prefixKey(KEY_SET), true);
        for (int i = 0; i < 3; i++) {
            e.putFloat(prefixKey(KEY_UP + i), up[i]);
            e.putFloat(prefixKey(KEY_FWD + i), forward[i]);
        }
        e.commit();
    }

    public boolean restoreFrame(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The "p_" prefix lets two independent frames share one preferences file.
        if (!prefs.getBoolean(prefixKey(KEY_SET), false)) return false;
        float[] u = new float[3];
        float[] f = new float[3];
        for (int i = 0; i < 3; i++) {
            u[i] = prefs.getFloat(prefixKey(KEY_UP + i), 0f);
            f[i] = prefs.getFloat(prefixKey(KEY_FWD + i), 0f);
        }
        // Only up's X component is checked. On rejection the current frame fields and frameReady
        // are left unchanged.
        if (isSteepX(u)) return false;
        System.arraycopy(u, 0, up, 0, 3);
        System.arraycopy(f, 0, forward, 0, 3);
        computeCrossAxis();
        frameReady = true;
        return true;
    }

    public boolean loadFrameOrReset(Context ctx, boolean prefixKeys) {
        // The prefix must be set before restoring so the matching keys are read.
        setPrefixKeys(prefixKeys);
        if (restoreFrame(ctx)) return true;
        invalidateFrame();
        return false;
    }

    public void setRotation(int surfaceRotation) {
        this.rotation = surfaceRotation;
    }
}
