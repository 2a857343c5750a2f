/*
 * Supplies mostly fixed preview settings for a panorama device. buildPreviewParams ignores both
 * flags and always requests a 1152x1152 stream with a 368x368 stream and 0. Only the file type and
 * stab type read the snapshot, and both switch on VIDEO_BULLET_TIME. The other getters return
 * constant fields, and the three capability checks report true.
 */
package com.melsatra.sdk.camera.support.device;

import com.melsatra.sdk.bridge.shared.preview.PreviewFileType;
import com.melsatra.sdk.bridge.shared.preview.PreviewFitMode;
import com.melsatra.sdk.bridge.shared.preview.PreviewGyroType;
import com.melsatra.sdk.bridge.shared.preview.PreviewStabType;
import com.melsatra.sdk.bridge.shared.preview.PreviewStitchType;
import com.melsatra.sdk.camera.config.ICameraConfig;
import com.melsatra.sdk.camera.core.model.FunctionMode;
import com.melsatra.sdk.camera.core.model.photography.StreamResolution;
import com.melsatra.sdk.camera.service.preview.PreviewParams;
import com.melsatra.sdk.camera.support.CameraRuntimeSnapshot;
import com.melsatra.sdk.camera.support.CaptureSupportConfig;

public final class X5PanoramaSupportConfig extends CaptureSupportConfig {
    private final boolean isDynamicAlphaSupported = true;
    private final boolean isBlendUsingFisheyeMaskSupported = true;
    private final boolean isSupportUpFlowV2 = true;
    private final PreviewFitMode previewFitMode = PreviewFitMode.FIT_10;
    private final PreviewStitchType previewStitchType = PreviewStitchType.OPTICAL_FLOW;
    private final PreviewGyroType previewGyroType = PreviewGyroType.X3_FISHEYE;

    public X5PanoramaSupportConfig(ICameraConfig cameraConfig, CameraRuntimeSnapshot snapshot) {
        super(cameraConfig, snapshot);
    }

    @Override
    public boolean isDynamicAlphaSupported() {
        return isDynamicAlphaSupported;
    }

    @Override
    public boolean isBlendUsingFisheyeMaskSupported() {
        return isBlendUsingFisheyeMaskSupported;
    }

    @Override
    public boolean isSupportUpFlowV2() {
        return isSupportUpFlowV2;
    }

    @Override
    public PreviewParams buildPreviewParams(boolean preview1080, boolean preview4k) {
        return previewParams(
                StreamResolution.Companion.getSTREAM_1152_1152_30FPS(),
                StreamResolution.Companion.getSTREAM_368_368_30FPS(),
                0
        );
    }

    @Override
    public PreviewFileType getPreviewFileType() {
        // Only VIDEO_BULLET_TIME gives SPECIAL_SELFIE; every other mode, including a null one
        // since this is a reference comparison, gives VR360.
        if (getSnapshot().getFunctionMode() == FunctionMode.VIDEO_BULLET_TIME) {
            return PreviewFileType.SPECIAL_SELFIE;
        }
        return PreviewFileType.VR360;
    }

    @Override
    public PreviewFitMode getPreviewFitMode() {
        return previewFitMode;
    }

    @Override
    public PreviewGyroType getPreviewGyroType() {
        return previewGyroType;
    }

    @Override
    public PreviewStabType getPreviewStabType() {
        // Uses the same mode test as getPreviewFileType, so bullet time pairs SPECIAL_SELFIE with
        // STAB_FULL_DIRECTIONAL and every other mode pairs VR360 with STAB_STILL.
        if (getSnapshot().getFunctionMode() == FunctionMode.VIDEO_BULLET_TIME) {
            return PreviewStabType.STAB_FULL_DIRECTIONAL;
        }
        return PreviewStabType.STAB_STILL;
    }

    @Override
    public PreviewStitchType getPreviewStitchType() {
        return previewStitchType;
    }
}
