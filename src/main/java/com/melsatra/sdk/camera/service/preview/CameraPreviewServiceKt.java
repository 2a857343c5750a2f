/*
 * Holds top-level preview helpers: a transition check for the preview state machine, stream
 * selection from PreviewParams, the default PreviewParams, and a rule for whether preview
 * recording applies.
 */
package com.melsatra.sdk.camera.service.preview;

import com.melsatra.sdk.camera.core.model.FunctionMode;
import com.melsatra.sdk.camera.core.model.FunctionType;
import com.melsatra.sdk.camera.core.model.photography.StreamResolution;


public final class CameraPreviewServiceKt {

    public static final boolean isValidPreviewStatusTransition(PreviewStatus previewStatus,
            PreviewStatus previewStatus2) {
        // Switches on the target state and lists which current states may reach it; for example
        // OPENED to PARAMS_CHANGED and PARAMS_CHANGED to itself pass, while IDLE to OPENED fails
        // because opening must go through OPENING first.
        switch (previewStatus2) {
            case IDLE:
                if (previewStatus == PreviewStatus.STOPPING || previewStatus == PreviewStatus.OPENED) {
                    return true;
                }
                return false;
            case OPENING:
                if (previewStatus == PreviewStatus.IDLE || previewStatus == PreviewStatus.STOPPING) {
                    return true;
                }
                return false;
            case OPENED:
                if (previewStatus == PreviewStatus.OPENING || previewStatus == PreviewStatus.PARAMS_CHANGED) {
                    return true;
                }
                return false;
            case STOPPING:
                if (previewStatus == PreviewStatus.OPENING || previewStatus == PreviewStatus.OPENED || previewStatus == PreviewStatus.PARAMS_CHANGED) {
                    return true;
                }
                return false;
            case PARAMS_CHANGED:
                if (previewStatus == PreviewStatus.OPENED || previewStatus == PreviewStatus.PARAMS_CHANGED) {
                    return true;
                }
                return false;
            default:
                throw new kotlin.NoWhenBranchMatchedException();
        }
    }

    public static final StreamResolution selectPreviewStream(PreviewParams previewParams) {
        // A previewNum of 0 picks the first stream; any other value, negative included, picks the
        // second.
        if (previewParams.getPreviewNum() == 0) {
            return previewParams.getFirstStream();
        }
        return previewParams.getSecondStream();
    }

    public static final PreviewParams defaultPreviewParams() {
        // With previewNum 0, selectPreviewStream on these defaults returns the 1280x960 30 fps
        // stream.
        return new PreviewParams(StreamResolution.Companion.getSTREAM_1280_960_30FPS(),
                StreamResolution.Companion.getSTREAM_424_240_15FPS(), 0);
    }

    public static final boolean resolvePreviewRecordingState(FunctionMode isPreviewRecording,
            boolean isScreenRecording) {
        // True only when screen recording is on and the mode is of VIDEO type but is not
        // VIDEO_LIVE; a non-video mode or the live mode gives false whatever the flag says.
        return isScreenRecording && isPreviewRecording.getFunctionType() == FunctionType.VIDEO
                && isPreviewRecording != FunctionMode.VIDEO_LIVE;
    }
}
