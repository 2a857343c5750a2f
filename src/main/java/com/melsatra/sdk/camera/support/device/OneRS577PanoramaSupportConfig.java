/*
 * Supplies preview settings for one panorama capture path. buildPreviewParams uses the
 * capture-mode and recording flags to pick a record stream and a second, preview-sized stream,
 * leaning on inherited helpers for the lookup. The fit, stabilization and stitch getters return
 * fixed field values, while the gyro type is resolved on each call. Capture mode is tested before
 * recording, so when both flags are true the capture-mode branch wins.
 */
package com.melsatra.sdk.camera.support.device;

import com.melsatra.sdk.bridge.shared.preview.PreviewFitMode;
import com.melsatra.sdk.bridge.shared.preview.PreviewGyroType;
import com.melsatra.sdk.bridge.shared.preview.PreviewStabType;
import com.melsatra.sdk.bridge.shared.preview.PreviewStitchType;
import com.melsatra.sdk.camera.config.ICameraConfig;
import com.melsatra.sdk.camera.core.model.photography.StreamResolution;
import com.melsatra.sdk.camera.service.preview.PreviewParams;
import com.melsatra.sdk.camera.support.CameraRuntimeSnapshot;
import com.melsatra.sdk.camera.support.CaptureSupportConfig;

public final class OneRS577PanoramaSupportConfig extends CaptureSupportConfig {

    private final PreviewFitMode previewFitMode = PreviewFitMode.NONE;
    private final PreviewStabType previewStabType = PreviewStabType.STAB_STILL;
    private final PreviewStitchType previewStitchType = PreviewStitchType.NORMAL;

    public OneRS577PanoramaSupportConfig(ICameraConfig config, CameraRuntimeSnapshot snapshot) {
        super(config, snapshot);
    }

    @Override
    public PreviewParams buildPreviewParams(boolean isCameraInNormalCaptureMode, boolean isNormalRecording) {
        StreamResolution recordStream;
        if (isCameraInNormalCaptureMode) {
            // Capture mode asks the inherited helper with flags (true, false) and a 1920x960
            // default, then pairs the result with the 480x240 stream.
            recordStream = configuredFirstStream(true, false, StreamResolution.Companion.getSTREAM_1920_960_30FPS());
            return previewParams(recordStream, StreamResolution.Companion.getSTREAM_480_240_30FPS(), 0);
        }
        if (isNormalRecording) {
            // While recording, the 5760x2880 stream is used only when usableRecordStream returns
            // null.
            recordStream = usableRecordStream();
            return previewParams(
                    recordStream != null ? recordStream : StreamResolution.Companion.getSTREAM_5760_2880_30FPS(),
                    StreamResolution.Companion.getSTREAM_480_240_30FPS(),
                    1
            );
        }
        // When the camera is neither in capture mode nor recording, a null usable stream falls
        // back to 1440x720. The second stream is also 1440x720 here, not the 480x240 used by the
        // other two branches.
        recordStream = usableRecordStream();
        return previewParams(
                recordStream != null ? recordStream : StreamResolution.Companion.getSTREAM_1440_720_30FPS(),
                StreamResolution.Companion.getSTREAM_1440_720_30FPS(),
                1
        );
    }

    @Override
    public PreviewFitMode getPreviewFitMode() {
        return previewFitMode;
    }

    @Override
    public PreviewGyroType getPreviewGyroType() {
        // Unlike the other getters, this does not return a fixed field; it calls an inherited
        // resolver each time.
        return resolveOneRFisheyePreviewGyroType();
    }

    @Override
    public PreviewStabType getPreviewStabType() {
        return previewStabType;
    }

    @Override
    public PreviewStitchType getPreviewStitchType() {
        return previewStitchType;
    }
}
