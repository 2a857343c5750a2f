/*
 * Holds only a private logging tag constant and defines no behavior.
 */
package com.melsatra.sdk.camera.service.capture.param.enums;

public final class PanoExposureModeCameraParamKt {

    private static final String TAG = "PanoExposureMode";
}
