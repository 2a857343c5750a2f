/*
 * Maps each lens choice to an SDK sensor mode and a label string resource, and converts back from
 * either an SDK mode or a stored constant name, returning null for null or unmatched input.
 */
package com.renvaren.dmdplayground.devices.camera.insta360;

import androidx.annotation.Nullable;

import com.melsatra.sdk.camera.core.model.option.SensorMode;
import com.renvaren.dmdplayground.R;

public enum Insta360Lens {
    LENS_360  (SensorMode.ALL,   R.string.devices_insta360_lens_360),
    FRONT     (SensorMode.FRONT, R.string.devices_insta360_lens_front),
    REAR      (SensorMode.REAR,  R.string.devices_insta360_lens_rear);

    public final SensorMode sdkMode;
    public final int labelRes;

    Insta360Lens(SensorMode sdkMode, int labelRes) {
        this.sdkMode = sdkMode;
        this.labelRes = labelRes;
    }

    @Nullable
    public static Insta360Lens fromSdk(@Nullable SensorMode mode) {
        if (mode == null) return null;
        for (Insta360Lens l : values()) {
            if (l.sdkMode == mode) return l;
        }
        return null;
    }

    @Nullable
    public static Insta360Lens fromStored(@Nullable String name) {
        if (name == null) return null;
        // The match is exact and case-sensitive, so a stored "front" yields null while "FRONT"
        // yields FRONT.
        try { return valueOf(name); } catch (IllegalArgumentException e) { return null; }
    }
}
