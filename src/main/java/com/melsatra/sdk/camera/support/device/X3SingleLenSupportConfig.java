/*
 * Chooses preview streams and rendering settings for a single-lens device from the runtime
 * snapshot. It reads the function mode, the orientation of the current record resolution and
 * whether the flow state is enabled for preview. buildPreviewParams picks the secondary stream
 * first. It then returns early for either preview flag, then for VIDEO_SELFIE, and otherwise picks
 * the main stream from flow state and orientation. The file-type and fit-mode getters check
 * VIDEO_SELFIE before flow state, the same order buildPreviewParams uses, while the stitch and
 * stab types are fixed.
 */
package com.melsatra.sdk.camera.support.device;

import com.melsatra.sdk.bridge.shared.preview.PreviewFileType;
import com.melsatra.sdk.bridge.shared.preview.PreviewFitMode;
import com.melsatra.sdk.bridge.shared.preview.PreviewGyroType;
import com.melsatra.sdk.bridge.shared.preview.PreviewStabType;
import com.melsatra.sdk.bridge.shared.preview.PreviewStitchType;
import com.melsatra.sdk.camera.config.ICameraConfig;
import com.melsatra.sdk.camera.core.model.FunctionMode;
import com.melsatra.sdk.camera.core.model.photography.RecordResolution;
import com.melsatra.sdk.camera.core.model.photography.StreamResolution;
import com.melsatra.sdk.camera.service.preview.PreviewParams;
import com.melsatra.sdk.camera.support.CameraRuntimeSnapshot;
import com.melsatra.sdk.camera.support.CaptureSupportConfig;

public final class X3SingleLenSupportConfig extends CaptureSupportConfig {
    private final PreviewStitchType previewStitchType = PreviewStitchType.OPTICAL_FLOW;
    private final PreviewStabType previewStabType = PreviewStabType.STAB_FULL_DIRECTIONAL;

    public X3SingleLenSupportConfig(ICameraConfig cameraConfig, CameraRuntimeSnapshot snapshot) {
        super(cameraConfig, snapshot);
    }

    @Override
    public PreviewParams buildPreviewParams(boolean preview720P, boolean preview1080P) {
        boolean previewStitchEnabled = isFlowStateEnabledForPreview();
        StreamResolution recordStream = currentRecordStream();
        RecordResolution recordResolution = getSnapshot().getCurrentRecordResolution();
        // Portrait only when width is strictly less than height: 1080x1920 is portrait, while
        // 1920x1080, a square size or a null resolution all take the landscape path.
        boolean portrait = recordResolution != null && recordResolution.getWidth() < recordResolution.getHeight();
        StreamResolution previewStitchStream;
        // The secondary stream is square 368x368 when flow is off, otherwise 360x640 or 640x360 to
        // match the orientation; the selfie branch below ignores it.
        if (!previewStitchEnabled) {
            previewStitchStream = StreamResolution.Companion.getSTREAM_368_368_30FPS();
        } else if (portrait) {
            previewStitchStream = StreamResolution.Companion.getSTREAM_360_640_30FPS();
        } else {
            previewStitchStream = StreamResolution.Companion.getSTREAM_640_360_30FPS();
        }

        // preview720P is checked first, so if both flags are true this branch wins; a null record
        // stream falls back to 1920x1080 here but 3840x2160 in the next branch, and the third
        // argument is 0 here versus 1 there.
        if (preview720P) {
            if (recordStream == null) {
                recordStream = StreamResolution.Companion.getSTREAM_1920_1080_30FPS();
            }
            return previewParams(recordStream, previewStitchStream, 0);
        } else if (preview1080P) {
            if (recordStream == null) {
                recordStream = StreamResolution.Companion.getSTREAM_3840_2160_30FPS();
            }
            return previewParams(recordStream, previewStitchStream, 1);
        }

        // VIDEO_SELFIE skips the flow and orientation choice and uses its own pair, 2880x720 and
        // 480x240.
        if (getSnapshot().getFunctionMode() == FunctionMode.VIDEO_SELFIE) {
            return previewParams(
                    StreamResolution.Companion.getSTREAM_2880_720_30FPS(),
                    StreamResolution.Companion.getSTREAM_480_240_30FPS(),
                    0
            );
        }

        // Every main stream here keeps a 1152 edge: 1152x1152 when flow is off, 648x1152 for
        // portrait, 1152x648 otherwise.
        if (!previewStitchEnabled) {
            return previewParams(
                    StreamResolution.Companion.getSTREAM_1152_1152_30FPS(),
                    previewStitchStream,
                    0
            );
        } else {
            if (portrait) {
                return previewParams(
                        StreamResolution.Companion.getSTREAM_648_1152_30FPS(),
                        previewStitchStream,
                        0
                );
            } else {
                return previewParams(
                        StreamResolution.Companion.getSTREAM_1152_648_30FPS(),
                        previewStitchStream,
                        0
                );
            }
        }
    }

    @Override
    public PreviewFileType getPreviewFileType() {
        // VIDEO_SELFIE is tested before flow state, so selfie mode yields SPECIAL_SELFIE even when
        // flow is enabled.
        if (getSnapshot().getFunctionMode() == FunctionMode.VIDEO_SELFIE) {
            return PreviewFileType.SPECIAL_SELFIE;
        }
        if (isFlowStateEnabledForPreview()) {
            return PreviewFileType.UNPANORAMA;
        }
        return PreviewFileType.FISH_EYE;
    }

    @Override
    public PreviewFitMode getPreviewFitMode() {
        if (getSnapshot().getFunctionMode() == FunctionMode.VIDEO_SELFIE) {
            return PreviewFitMode.NONE;
        }
        if (isFlowStateEnabledForPreview()) {
            return PreviewFitMode.FILL;
        }
        return PreviewFitMode.CONTAIN;
    }

    @Override
    public PreviewGyroType getPreviewGyroType() {
        // VIDEO_SELFIE returns before the isSelfie check, so only other modes with isSelfie true
        // get X3_Z180.
        if (getSnapshot().getFunctionMode() == FunctionMode.VIDEO_SELFIE) {
            return PreviewGyroType.X3_FISHEYE;
        }
        if (getSnapshot().isSelfie()) {
            return PreviewGyroType.X3_Z180;
        }
        return PreviewGyroType.X3_FISHEYE;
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
