package com.renvaren.dmdplayground.alerts;

import android.hardware.lights.LightsRequest;

/**
 * Returns a new LightsRequest.Builder on each call. LedBlinker uses it to send colour requests.
 */
public abstract class LightsRequestBuilders {
    public static LightsRequest.Builder newBuilder() {
        return new LightsRequest.Builder();
    }
}
