/*
 * Supplies preview settings for one camera configuration. buildPreviewParams chooses a first
 * stream, a second stream and a trailing integer for three cases: photo preview, range present, or
 * neither. Fit mode and stabilization are fixed fields, while the gyro type comes from an
 * inherited resolver.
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

public final class OneRS283PanoramaSupportConfig extends CaptureSupportConfig {

    private final PreviewFitMode previewFitMode = PreviewFitMode.NONE;
    private final PreviewStabType previewStabType = PreviewStabType.STAB_STILL;

    public OneRS283PanoramaSupportConfig(ICameraConfig cameraConfig, CameraRuntimeSnapshot cameraRuntimeSnapshot) {
        super(cameraConfig, cameraRuntimeSnapshot);
    }

    @Override
    public PreviewParams buildPreviewParams(boolean isPhotoPreview, boolean isRangePresent) {
        // Photo preview is checked first, so it wins even when isRangePresent is also true.
        if (isPhotoPreview) {
            return previewParams(
                    configuredFirstStream(true, false, StreamResolution.Companion.getSTREAM_1920_960_30FPS()),
                    StreamResolution.Companion.getSTREAM_480_240_30FPS(),
                    0);
        }
        if (isRangePresent) {
            StreamResolution resolution = usableRecordStream();
            // A null from usableRecordStream falls back to 6400x3200 at 25 fps; a non-null stream
            // is passed through unchanged.
            return previewParams(resolution == null ? StreamResolution.Companion.getSTREAM_6400_3200_25FPS() : resolution, StreamResolution.Companion.getSTREAM_480_240_30FPS(), 1);
        }
        StreamResolution resolution = usableRecordStream();
        // Both streams default to 1440x720 at 30 fps here, but a usable record stream still
        // replaces the first.
        return previewParams(resolution == null ? StreamResolution.Companion.getSTREAM_1440_720_30FPS() : resolution, StreamResolution.Companion.getSTREAM_1440_720_30FPS(), 1);
    }

    @Override
    public PreviewFitMode getPreviewFitMode() {
        return previewFitMode;
    }

    @Override
    public PreviewGyroType getPreviewGyroType() {
        // The gyro type is resolved by the inherited helper on every call rather than held in a
        // field.
        return resolveOneRs283PanoramaPreviewGyroType();
    }

    @Override
    public PreviewStabType getPreviewStabType() {
        return previewStabType;
    }
}
