package com.renvaren.dmdplayground.alerts;

import android.hardware.lights.LightState;

/**
 * Returns a new LightState.Builder on each call. LedBlinker uses it to build colour states.
 */
public abstract class LightStateBuilders {
    public static LightState.Builder newBuilder() {
        return new LightState.Builder();
    }
}
