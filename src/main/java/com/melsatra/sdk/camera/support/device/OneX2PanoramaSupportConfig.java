/*
 * Supplies preview settings for a panorama capture path. buildPreviewParams maps the capture-mode
 * and recording flags to a record stream, always paired with the 480x240 second stream. The fit,
 * stabilization and gyro getters return fixed field values. Capture mode is tested first, so it
 * wins when both flags are true. No stitch getter is overridden here, so the stitch type comes
 * from the superclass.
 */
package com.melsatra.sdk.camera.support.device;

import com.melsatra.sdk.bridge.shared.preview.PreviewFitMode;
import com.melsatra.sdk.bridge.shared.preview.PreviewGyroType;
import com.melsatra.sdk.bridge.shared.preview.PreviewStabType;
import com.melsatra.sdk.camera.config.ICameraConfig;
import com.melsatra.sdk.camera.core.model.photography.StreamResolution;
import com.melsatra.sdk.camera.service.preview.PreviewParams;
import com.melsatra.sdk.camera.support.CameraRuntimeSnapshot;
import com.melsatra.sdk.camera.support.CaptureSupportConfig;

public final class OneX2PanoramaSupportConfig extends CaptureSupportConfig {

    private final PreviewFitMode previewFitMode = PreviewFitMode.NONE;
    private final PreviewStabType previewStabType = PreviewStabType.STAB_STILL;
    private final PreviewGyroType previewGyroType = PreviewGyroType.ONE_X2;

    public OneX2PanoramaSupportConfig(ICameraConfig config, CameraRuntimeSnapshot snapshot) {
        super(config, snapshot);
    }

    @Override
    public PreviewParams buildPreviewParams(boolean isCameraInNormalCaptureMode, boolean isNormalRecording) {
        StreamResolution recordStream;
        if (isCameraInNormalCaptureMode) {
            // Capture mode asks the inherited helper with flags (true, false) and a 1920x960
            // default.
            recordStream = configuredFirstStream(
                    true,
                    false,
                    StreamResolution.Companion.getSTREAM_1920_960_30FPS()
            );
            return previewParams(recordStream, StreamResolution.Companion.getSTREAM_480_240_30FPS(), 0);
        }
        if (isNormalRecording) {
            // Recording asks the same helper with the flags swapped to (false, true) and a
            // 5760x2880 default, and passes 1 rather than 0 as the last argument.
            recordStream = configuredFirstStream(
                    false,
                    true,
                    StreamResolution.Companion.getSTREAM_5760_2880_30FPS()
            );
            return previewParams(recordStream, StreamResolution.Companion.getSTREAM_480_240_30FPS(), 1);
        }
        // When the camera is neither capturing nor recording, no lookup is done: the streams are
        // fixed at 1440x720 and 480x240, and 0 is passed as in capture mode.
        return previewParams(StreamResolution.Companion.getSTREAM_1440_720_30FPS(), StreamResolution.Companion.getSTREAM_480_240_30FPS(), 0);
    }

    @Override
    public PreviewFitMode getPreviewFitMode() {
        return previewFitMode;
    }

    @Override
    public PreviewGyroType getPreviewGyroType() {
        // Returns a fixed constant rather than a value resolved on each call.
        return previewGyroType;
    }

    @Override
    public PreviewStabType getPreviewStabType() {
        return previewStabType;
    }

}
