package com.melsatra.sdk.camera.core.model.capture

import insta360.messages.CaptureStateSubmode

/** What the camera is doing within a capture. */
object CameraCaptureStatus {

    /** The sub-states of the protocol's CaptureStateSubmode, in its order. */
    enum class SubStatus(val proto: CaptureStateSubmode) {
        NONE(CaptureStateSubmode.get_capture_state_submod_null),
        PAUSE(CaptureStateSubmode.get_capture_state_submod_pause),
        RECORD_SAVE(CaptureStateSubmode.get_capture_state_submod_record_save),
        PHOTO_SAVE(CaptureStateSubmode.get_capture_state_submod_photo_save),
        STARLAPSE_SYNTHESIS(CaptureStateSubmode.get_capture_state_submod_startlapse_synthesis),
        STARTING(CaptureStateSubmode.get_capture_state_submod_staring),
        RUNNING(CaptureStateSubmode.get_capture_state_submod_running),
        TRIMMING_START(CaptureStateSubmode.get_capture_state_submod_triming_start),
        PHOTO_CANCEL(CaptureStateSubmode.get_capture_state_submod_photo_cancel),
        RECORD_CANCEL(CaptureStateSubmode.get_capture_state_submod_record_cancel),
        PRE_RECORDING(CaptureStateSubmode.get_capture_state_submod_pre_recording),
        RUNNING_WITH_PRE_RECORD(CaptureStateSubmode.get_capture_state_submod_running_started_with_pre_record),
        EXPOSURE(CaptureStateSubmode.get_capture_state_submod_exposure),
        GIMBAL_PANO_SYNTHESIS(CaptureStateSubmode.get_capture_state_submod_photo_gimbal_pano_synthesis)
    }
}
