/*
 * Supplies single-lens preview settings. buildPreviewParams always pairs its chosen first stream
 * with a 424x240 15 fps second stream. The inherited isFlowStateEnabledForPreview flag drives the
 * non-range stream choice, the fit mode and the file type, so one flag value keeps all three
 * consistent. The stitch, stabilization and gyro types are constant fields.
 */
package com.melsatra.sdk.camera.support.device;

import com.melsatra.sdk.bridge.shared.preview.PreviewFileType;
import com.melsatra.sdk.bridge.shared.preview.PreviewFitMode;
import com.melsatra.sdk.bridge.shared.preview.PreviewGyroType;
import com.melsatra.sdk.bridge.shared.preview.PreviewStabType;
import com.melsatra.sdk.bridge.shared.preview.PreviewStitchType;
import com.melsatra.sdk.camera.config.ICameraConfig;
import com.melsatra.sdk.camera.core.model.photography.StreamResolution;
import com.melsatra.sdk.camera.service.preview.PreviewParams;
import com.melsatra.sdk.camera.support.CameraRuntimeSnapshot;
import com.melsatra.sdk.camera.support.CaptureSupportConfig;

public final class OneRS283SingleLenSupportConfig extends CaptureSupportConfig {

    private final PreviewStitchType previewStitchType = PreviewStitchType.NORMAL;
    private final PreviewStabType previewStabType = PreviewStabType.STAB_FREE_FOOTAGE;
    private final PreviewGyroType previewGyroType = PreviewGyroType.ONE_R_WIDE;

    public OneRS283SingleLenSupportConfig(ICameraConfig cameraConfig, CameraRuntimeSnapshot cameraRuntimeSnapshot) {
        super(cameraConfig, cameraRuntimeSnapshot);
    }

    @Override
    public PreviewParams buildPreviewParams(boolean isPhotoPreview, boolean isRangePresent) {
        // Photo preview takes precedence over isRangePresent, and it passes the flags true, false
        // to configuredFirstStream with 1920x1080.
        if (isPhotoPreview) {
            return previewParams(
                    configuredFirstStream(true, false, StreamResolution.Companion.getSTREAM_1920_1080_30FPS()),
                    StreamResolution.Companion.getSTREAM_424_240_15FPS(),
                    0);
        }
        if (isRangePresent) {
            // The range case passes the flags false, true with 5312x2988 and is the only branch
            // here whose trailing argument is 1.
            return previewParams(
                    configuredFirstStream(false, true, StreamResolution.Companion.getSTREAM_5312_2988_30FPS()),
                    StreamResolution.Companion.getSTREAM_424_240_15FPS(),
                    1);
        } else {
            // With the flag set, the 1760x990 stream is used, matching FILL and UNPANORAMA below.
            // With it clear, the 1152x768 stream is used, matching CONTAIN and WIDE_ANGLE.
            if (isFlowStateEnabledForPreview()) {
                return previewParams(StreamResolution.Companion.getSTREAM_1760_990_30FPS(), StreamResolution.Companion.getSTREAM_424_240_15FPS(), 0);
            }
            return previewParams(StreamResolution.Companion.getSTREAM_1152_768_30FPS(), StreamResolution.Companion.getSTREAM_424_240_15FPS(), 0);
        }
    }

    @Override
    public PreviewFitMode getPreviewFitMode() {
        // This reads the same flag as buildPreviewParams, so fit mode changes along with the
        // chosen preview stream.
        if (isFlowStateEnabledForPreview()) {
            return PreviewFitMode.FILL;
        }
        return PreviewFitMode.CONTAIN;
    }

    @Override
    public PreviewFileType getPreviewFileType() {
        // The file type follows the flag too, so a flowstate preview reports UNPANORAMA instead of
        // WIDE_ANGLE.
        if (isFlowStateEnabledForPreview()) {
            return PreviewFileType.UNPANORAMA;
        }
        return PreviewFileType.WIDE_ANGLE;
    }

    @Override
    public PreviewGyroType getPreviewGyroType() {
        return previewGyroType;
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
