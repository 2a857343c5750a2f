/*
 * Maps each selectable camera lens to the SDK sensor mode it drives and to a string resource for
 * its label. It can also look a lens up from a sensor mode or from a stored constant name; both
 * lookups return null instead of throwing when nothing matches.
 */
package com.renvaren.dmdplayground.devices.camera.insta360;

import com.melsatra.sdk.camera.core.model.option.SensorMode;
import com.renvaren.dmdplayground.ResourceIds2;

public enum CameraLens {
    LENS_360(SensorMode.ALL, ResourceIds2.insta360Lens360),
    FRONT(SensorMode.FRONT, ResourceIds2.insta360LensFront),
    REAR(SensorMode.REAR, ResourceIds2.insta360LensRear);

    public final SensorMode sensorMode;
    public final int labelRes;

    CameraLens(SensorMode sensorMode, int labelRes) {
        this.sensorMode = sensorMode;
        this.labelRes = labelRes;
    }

    /**
     * Returns a new array on every call, in declaration order, so a caller may change it freely.
     */
    public static CameraLens[] all() {
        return new CameraLens[]{LENS_360, FRONT, REAR};
    }

    public static CameraLens fromSensorMode(SensorMode mode) {
        if (mode == null) {
            return null;
        }
        for (CameraLens lens : values()) {
            if (lens.sensorMode == mode) {
                return lens;
            }
        }
        return null;
    }

    public static CameraLens fromName(String name) {
        if (name == null) {
            return null;
        }
        try {
            return CameraLens.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
