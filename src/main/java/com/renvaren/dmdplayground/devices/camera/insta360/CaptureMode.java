/*
 * Lists the capture modes the app offers, each bound to one SDK function mode, and answers
 * questions about a mode by asking that function mode. Lookups go both ways: an identity search
 * from a function mode, or a persisted constant name with a fallback the caller chooses for null
 * or unknown names. all() and values() give the same order, video modes first and then photo
 * modes.
 */
package com.renvaren.dmdplayground.devices.camera.insta360;

import com.melsatra.sdk.camera.core.model.ControlMode;
import com.melsatra.sdk.camera.core.model.FunctionMode;

public enum CaptureMode {
    RECORD_NORMAL(FunctionMode.VIDEO_NORMAL),
    HDR_RECORD(FunctionMode.VIDEO_HDR),
    TIMELAPSE(FunctionMode.VIDEO_TIMELAPSE),
    TIME_SHIFT(FunctionMode.VIDEO_TIMESHIFT),
    BULLETTIME(FunctionMode.VIDEO_BULLET_TIME),
    LOOPER_RECORDING(FunctionMode.VIDEO_LOOP_RECORDING),
    SUPER_RECORD(FunctionMode.VIDEO_SUPER),
    SLOW_MOTION(FunctionMode.VIDEO_SLOW_MOTION),
    SELFIE_RECORD(FunctionMode.VIDEO_SELFIE),
    PURE_RECORD(FunctionMode.VIDEO_PURE),
    CAPTURE_NORMAL(FunctionMode.PHOTO_NORMAL),
    HDR_CAPTURE(FunctionMode.PHOTO_HDR),
    NIGHT_SCENE(FunctionMode.PHOTO_NIGHT),
    BURST(FunctionMode.PHOTO_BURST),
    INTERVAL_SHOOTING(FunctionMode.PHOTO_INTERVAL),
    STARLAPSE_SHOOTING(FunctionMode.PHOTO_STARLAPSE);

    public final FunctionMode functionMode;

    CaptureMode(FunctionMode functionMode) {
        this.functionMode = functionMode;
    }

    /**
     * Builds a new array on every call, so changes made by a caller never reach the enum.
     */
    public static CaptureMode[] all() {
        return new CaptureMode[]{
                RECORD_NORMAL,
                HDR_RECORD,
                TIMELAPSE,
                TIME_SHIFT,
                BULLETTIME,
                LOOPER_RECORDING,
                SUPER_RECORD,
                SLOW_MOTION,
                SELFIE_RECORD,
                PURE_RECORD,
                CAPTURE_NORMAL,
                HDR_CAPTURE,
                NIGHT_SCENE,
                BURST,
                INTERVAL_SHOOTING,
                STARLAPSE_SHOOTING
        };
    }

    public static CaptureMode fromFunctionMode(FunctionMode mode) {
        if (mode == null) {
            return null;
        }
        for (CaptureMode captureMode : values()) {
            if (captureMode.functionMode == mode) {
                return captureMode;
            }
        }
        return null;
    }

    public static CaptureMode fromName(String name, CaptureMode fallback) {
        if (name == null) {
            return fallback;
        }
        try {
            // valueOf is case-sensitive, so "burst" returns the fallback while "BURST" returns
            // BURST; the fallback may itself be null.
            return CaptureMode.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    public boolean isContinuous() {
        // Only modes the SDK marks as manual start with automatic stop count as non-continuous;
        // any other control mode, including a null one, makes this true.
        return functionMode.getControlMode() != ControlMode.MANUAL_START_AUTO_STOP;
    }

    public boolean supportsCapture() {
        return functionMode.isCaptureSupported();
    }
}
