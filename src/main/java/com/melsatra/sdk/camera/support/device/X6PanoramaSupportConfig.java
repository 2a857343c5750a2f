/*
 * Supplies the preview settings for one capture device in panorama use, as a CaptureSupportConfig
 * subclass whose camera config and runtime snapshot both go to the superclass. Fit mode, stitch
 * type, gyro type and the three feature flags are fixed in the constructor, and their getters just
 * return them. The file type and stabilization type are worked out on every call from the
 * snapshot's current function mode, so they follow mode changes without a new object.
 */
package com.melsatra.sdk.camera.support.device;

import com.melsatra.sdk.bridge.shared.preview.PreviewFileType;
import com.melsatra.sdk.bridge.shared.preview.PreviewFitMode;
import com.melsatra.sdk.bridge.shared.preview.PreviewGyroType;
import com.melsatra.sdk.bridge.shared.preview.PreviewStabType;
import com.melsatra.sdk.bridge.shared.preview.PreviewStitchType;
import com.melsatra.sdk.camera.config.ICameraConfig;
import com.melsatra.sdk.camera.core.model.FunctionMode;
import com.melsatra.sdk.camera.support.CameraRuntimeSnapshot;
import com.melsatra.sdk.camera.support.CaptureSupportConfig;

public final class X6PanoramaSupportConfig extends CaptureSupportConfig {
    private final boolean isDynamicAlphaSupported;
    private final boolean isBlendUsingFisheyeMaskSupported;
    private final boolean isSupportUpFlowV2;
    private final PreviewFitMode previewFitMode;
    private final PreviewStitchType previewStitchType;
    private final PreviewGyroType previewGyroType;

    public X6PanoramaSupportConfig(ICameraConfig config, CameraRuntimeSnapshot snapshot) {
        super(config, snapshot);
        // These six values are the same for every instance; no constructor argument affects them.
        this.previewFitMode = PreviewFitMode.FIT_10;
        this.previewStitchType = PreviewStitchType.OPTICAL_FLOW;
        this.previewGyroType = PreviewGyroType.X3_FISHEYE;
        this.isDynamicAlphaSupported = true;
        this.isBlendUsingFisheyeMaskSupported = true;
        this.isSupportUpFlowV2 = true;
    }

    @Override
    public boolean isDynamicAlphaSupported() {
        return this.isDynamicAlphaSupported;
    }

    @Override
    public boolean isBlendUsingFisheyeMaskSupported() {
        return this.isBlendUsingFisheyeMaskSupported;
    }

    @Override
    public boolean isSupportUpFlowV2() {
        return this.isSupportUpFlowV2;
    }

    @Override
    public PreviewFitMode getPreviewFitMode() {
        return this.previewFitMode;
    }

    @Override
    public PreviewStitchType getPreviewStitchType() {
        return this.previewStitchType;
    }

    @Override
    public PreviewGyroType getPreviewGyroType() {
        return this.previewGyroType;
    }

    @Override
    public PreviewFileType getPreviewFileType() {
        // Bullet-time video gets SPECIAL_SELFIE. Every other mode gets VR360, including a null
        // mode, since the test uses ==.
        return getSnapshot().getFunctionMode() == FunctionMode.VIDEO_BULLET_TIME ? PreviewFileType.SPECIAL_SELFIE : PreviewFileType.VR360;
    }

    @Override
    public PreviewStabType getPreviewStabType() {
        // This uses the same mode test as the file type: bullet time gets full directional
        // stabilization and all other modes get STAB_STILL.
        return getSnapshot().getFunctionMode() == FunctionMode.VIDEO_BULLET_TIME ? PreviewStabType.STAB_FULL_DIRECTIONAL : PreviewStabType.STAB_STILL;
    }
}
