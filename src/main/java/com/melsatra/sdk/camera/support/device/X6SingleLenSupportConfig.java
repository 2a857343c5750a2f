/*
 * Supplies preview settings for one capture device used through a single lens, with most choices
 * keyed on the snapshot's current function mode, which is read fresh on each call. VIDEO_SELFIE,
 * PHOTO_NORMAL and VIDEO_SUPER form a special group: fit mode is FIT_10 for all three and COVER
 * for any other mode. File type and render model split that group further, with selfie on its own
 * and the other two together, and every remaining mode falls to the flat case. Stabilization
 * instead depends on the inherited flow-state check.
 */
package com.melsatra.sdk.camera.support.device;

import com.melsatra.sdk.bridge.shared.preview.PreviewFileType;
import com.melsatra.sdk.bridge.shared.preview.PreviewFitMode;
import com.melsatra.sdk.bridge.shared.preview.PreviewGyroType;
import com.melsatra.sdk.bridge.shared.preview.PreviewRenderModel;
import com.melsatra.sdk.bridge.shared.preview.PreviewStabType;
import com.melsatra.sdk.bridge.shared.preview.PreviewStitchType;
import com.melsatra.sdk.camera.config.ICameraConfig;
import com.melsatra.sdk.camera.core.model.FunctionMode;
import com.melsatra.sdk.camera.support.CameraRuntimeSnapshot;
import com.melsatra.sdk.camera.support.CaptureSupportConfig;

public final class X6SingleLenSupportConfig extends CaptureSupportConfig {
    private final boolean isDynamicAlphaSupported;
    /**
     * This field is not final and is never assigned here, so the blend-with-fisheye-mask query
     * reports the default false.
     */
    private boolean isBlendUsingFisheyeMaskSupported;
    private final boolean isSupportUpFlowV2;
    private final PreviewStitchType previewStitchType = PreviewStitchType.OPTICAL_FLOW;

    public X6SingleLenSupportConfig(ICameraConfig config, CameraRuntimeSnapshot snapshot) {
        super(config, snapshot);
        this.isDynamicAlphaSupported = true;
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
        // For example, PHOTO_NORMAL fails the second inequality, so the whole test is false and
        // FIT_10 is returned. A mode outside the three passes all three tests and gets COVER.
        if (this.getSnapshot().getFunctionMode() != FunctionMode.VIDEO_SELFIE && this.getSnapshot().getFunctionMode() != FunctionMode.PHOTO_NORMAL && this.getSnapshot().getFunctionMode() != FunctionMode.VIDEO_SUPER) {
            return PreviewFitMode.COVER;
        }
        return PreviewFitMode.FIT_10;
    }

    @Override
    public PreviewStitchType getPreviewStitchType() {
        return this.previewStitchType;
    }

    @Override
    public PreviewGyroType getPreviewGyroType() {
        return this.resolveX3FamilyPreviewGyroType();
    }

    @Override
    public PreviewFileType getPreviewFileType() {
        if (this.getSnapshot().getFunctionMode() == FunctionMode.VIDEO_SELFIE) {
            return PreviewFileType.SPECIAL_SELFIE;
        } else {
            // PHOTO_NORMAL or VIDEO_SUPER gives FISH_EYE; any other non-selfie mode gives
            // UNPANORAMA.
            return this.getSnapshot().getFunctionMode() != FunctionMode.PHOTO_NORMAL && this.getSnapshot().getFunctionMode() != FunctionMode.VIDEO_SUPER ? PreviewFileType.UNPANORAMA : PreviewFileType.FISH_EYE;
        }
    }

    @Override
    public PreviewRenderModel getPreviewRenderModelType() {
        if (this.getSnapshot().getFunctionMode() == FunctionMode.VIDEO_SELFIE) {
            return PreviewRenderModel.SPHERE_STITCH;
        } else {
            // This mirrors the file type choice: fisheye files pair with SPHERE_FISHEYE_DEWARP,
            // unpanorama files pair with PLANE, and selfie pairs with SPHERE_STITCH.
            return this.getSnapshot().getFunctionMode() != FunctionMode.PHOTO_NORMAL && this.getSnapshot().getFunctionMode() != FunctionMode.VIDEO_SUPER ? PreviewRenderModel.PLANE : PreviewRenderModel.SPHERE_FISHEYE_DEWARP;
        }
    }

    @Override
    public PreviewStabType getPreviewStabType() {
        // When the inherited flow state is on for preview, stabilization is turned off; otherwise
        // it is full directional.
        return this.isFlowStateEnabledForPreview() ? PreviewStabType.STAB_OFF : PreviewStabType.STAB_FULL_DIRECTIONAL;
    }
}
