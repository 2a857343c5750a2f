/*
 * Combines the outcomes of many separate camera setting queries into one capture support config.
 * Each outcome arrives as an Object that yn1 inspects for a Throwable. The first failure among
 * mode, type, GRC mode and screen rotation is returned at once, while other failed values are
 * replaced by defaults. The remaining values and the supplied record resolution go into a
 * CameraRuntimeSnapshot, which CaptureSupportConfigFactory turns into the returned config.
 */
package com.melsatra.sdk.camera.provider;

import com.melsatra.sdk.camera.config.ICameraConfig;
import com.melsatra.sdk.camera.core.model.CameraType;
import com.melsatra.sdk.camera.core.model.FunctionMode;
import com.melsatra.sdk.camera.core.model.photography.RecordResolution;
import com.melsatra.sdk.camera.support.CameraRuntimeSnapshot;
import com.melsatra.sdk.camera.support.CaptureSupportConfigFactory;

import insta360.messages.Sensor;
import insta360.messages.WindowCropInfo;

import unnamed.yn1;
import unnamed.zn1;

public final class CameraModuleProviderImplKt {
    /**
     * Builds the capture support config from the individual query results.
     * Mode, type, GRC mode and screen rotation must have succeeded; the other values fall back to defaults.
     */
    public static final Object createCameraSupportConfig(final ICameraConfig config, final Object modeResult, final Object typeResult, final Object screenRotationEnableResult, final RecordResolution recordResolution, final Object vrmResult, final Object resolutionResult, final Object photoQualityResult, final Object timeSpanRecordResolutionResult, final Object timeSpanRecordFrameRateResult, final Object unusedResult, final Object otherUnusedResult, final Object exposureSecondResult, final Object selfTimerSecondResult, final Object grcModeEnableResult, final Object windowCropInfoFrontResult, final Object windowCropInfoBackResult, final Object currentSensorResult) {
        // Boxed as an Integer so it passes the Number cast below; a failed exposure or self-timer
        // query yields 0.
        final Object defaultSeconds = 0;
        // Throws NullPointerException for a null config before any query outcome is examined.
        config.getClass();
        // Checks run in the order mode, type, GRC mode, screen rotation, so if type and GRC mode
        // both failed, only the type error is returned.
        final Throwable modeError = yn1.f(modeResult);
        if (modeError != null) {
            return yn1.c(zn1.a(modeError));
        }
        final FunctionMode mode = (FunctionMode) modeResult;
        final Throwable typeError = yn1.f(typeResult);
        if (typeError != null) {
            return yn1.c(zn1.a(typeError));
        }
        final CameraType type = (CameraType) typeResult;
        final Throwable grcModeError = yn1.f(grcModeEnableResult);
        if (grcModeError != null) {
            return yn1.c(zn1.a(grcModeError));
        }
        final boolean grcModeEnable = (Boolean) grcModeEnableResult;
        // Unlike the three checks above, this one tests yn1.i and returns the original outcome
        // object itself when the test fails.
        if (!yn1.i(screenRotationEnableResult)) {
            return yn1.c(screenRotationEnableResult);
        }
        final boolean screenRotationEnable = (Boolean) screenRotationEnableResult;
        // An outcome carrying a Throwable is replaced by "", so a failed query for any of these
        // five strings still yields a snapshot.
        final String vrm = (String) (yn1.f(vrmResult) == null ? vrmResult : "");
        final String resolution = (String) (yn1.f(resolutionResult) == null ? resolutionResult : "");
        final String photoQuality = (String) (yn1.f(photoQualityResult) == null ? photoQualityResult : "");
        final String timeSpanRecordResolution = (String) (yn1.f(timeSpanRecordResolutionResult) == null ? timeSpanRecordResolutionResult : "");
        final String timeSpanRecordFrameRate = (String) (yn1.f(timeSpanRecordFrameRateResult) == null ? timeSpanRecordFrameRateResult : "");
        final int exposureSecond = ((Number) (yn1.f(exposureSecondResult) == null ? exposureSecondResult : defaultSeconds)).intValue();
        final int selfTimerSecond = ((Number) (yn1.f(selfTimerSecondResult) == null ? selfTimerSecondResult : defaultSeconds)).intValue();
        // Crop info and sensor are tested with yn1.h instead of yn1.f and become null when it is
        // true, so the snapshot may hold null in these three fields.
        final WindowCropInfo windowCropInfoFront = (WindowCropInfo) (yn1.h(windowCropInfoFrontResult) ? null : windowCropInfoFrontResult);
        final WindowCropInfo windowCropInfoBack = (WindowCropInfo) (yn1.h(windowCropInfoBackResult) ? null : windowCropInfoBackResult);
        final Sensor currentSensor = (Sensor) (!yn1.h(currentSensorResult) ? currentSensorResult : null);
        // The record resolution is passed through without any check, and the snapshot takes type
        // before mode.
        final CameraRuntimeSnapshot runtime = new CameraRuntimeSnapshot(type, mode, recordResolution, vrm, resolution, photoQuality, timeSpanRecordResolution, timeSpanRecordFrameRate, exposureSecond, selfTimerSecond, grcModeEnable, screenRotationEnable, windowCropInfoFront, windowCropInfoBack, currentSensor);
        return yn1.c(CaptureSupportConfigFactory.INSTANCE.create(config, runtime));
    }
}
