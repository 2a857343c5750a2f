package com.renvaren.dmdplayground.devices.camera.insta360;

import androidx.annotation.Nullable;

import com.melsatra.sdk.camera.core.model.ControlMode;
import com.melsatra.sdk.camera.core.model.FunctionMode;

/**
 * Each constant wraps one SDK function mode. The constant names are what gets persisted and parsed
 * back by fromStored.
 */
public enum Insta360Mode {
    RECORD_NORMAL       (FunctionMode.VIDEO_NORMAL),
    HDR_RECORD          (FunctionMode.VIDEO_HDR),
    TIMELAPSE           (FunctionMode.VIDEO_TIMELAPSE),
    TIME_SHIFT          (FunctionMode.VIDEO_TIMESHIFT),
    BULLETTIME          (FunctionMode.VIDEO_BULLET_TIME),
    LOOPER_RECORDING    (FunctionMode.VIDEO_LOOP_RECORDING),
    SUPER_RECORD        (FunctionMode.VIDEO_SUPER),
    SLOW_MOTION         (FunctionMode.VIDEO_SLOW_MOTION),
    SELFIE_RECORD       (FunctionMode.VIDEO_SELFIE),
    PURE_RECORD         (FunctionMode.VIDEO_PURE),
    CAPTURE_NORMAL      (FunctionMode.PHOTO_NORMAL),
    HDR_CAPTURE         (FunctionMode.PHOTO_HDR),
    NIGHT_SCENE         (FunctionMode.PHOTO_NIGHT),
    BURST               (FunctionMode.PHOTO_BURST),
    INTERVAL_SHOOTING   (FunctionMode.PHOTO_INTERVAL),
    STARLAPSE_SHOOTING  (FunctionMode.PHOTO_STARLAPSE);

    /** The SDK constant backing this mode. */
    public final FunctionMode sdkMode;

    Insta360Mode(FunctionMode sdkMode) {
        this.sdkMode = sdkMode;
    }

    /**
     * Returns {@code true} if this mode keeps running until it is stopped,
     * i.e. the SDK's control mode for it is anything other than
     * {@link ControlMode#MANUAL_START_AUTO_STOP}.
     */
    public boolean isContinuous() {
        // Any control mode other than MANUAL_START_AUTO_STOP counts as continuous, including
        // values this enum never names.
        return sdkMode.getControlMode() != ControlMode.MANUAL_START_AUTO_STOP;
    }

    /**
     * Returns true if the SDK reports that its {@link FunctionMode} supports
     * capture.
     */
    public boolean isSdkCaptureSupported() {
        return sdkMode.isCaptureSupported();
    }

    /** Maps an SDK {@link FunctionMode} back to the corresponding enum, or null. */
    @Nullable
    public static Insta360Mode fromSdk(@Nullable FunctionMode mode) {
        // Returns null for an SDK mode that has no constant here, so callers must handle unmapped
        // camera modes.
        if (mode == null) return null;
        for (Insta360Mode m : values()) {
            if (m.sdkMode == mode) return m;
        }
        return null;
    }

    /**
     * Parses a stored enum name, returning {@code fallback} when the name is
     * null or doesn't match any constant.
     */
    @Nullable
    public static Insta360Mode fromStored(@Nullable String name, @Nullable Insta360Mode fallback) {
        if (name == null) return fallback;
        // Renaming a constant turns previously stored names into the fallback rather than an
        // error.
        try { return valueOf(name); } catch (IllegalArgumentException e) { return fallback; }
    }
}
