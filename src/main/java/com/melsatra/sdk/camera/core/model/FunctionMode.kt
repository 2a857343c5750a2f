package com.melsatra.sdk.camera.core.model

import insta360.messages.CaptureMode
import insta360.messages.SyncCaptureMode
import insta360.messages.TimelapseMode
import insta360.messages.FunctionMode as ProtoFunctionMode

/**
 * The camera's capture modes, each with its numbers in the protocol's messages: proto is the
 * insta360.messages.FunctionMode (nativeValue its number), sync the mode SetSyncCaptureMode selects on the camera,
 * and what starts it: a StartCapture mode, a StartTimelapse mode, or for photos TakePicture. A null stands where the
 * messages have no member for the mode (bullet time has no FunctionMode; live stream is no capture).
 */
enum class FunctionMode(
    val proto: ProtoFunctionMode?,
    val functionType: FunctionType,
    val sync: SyncCaptureMode? = null,
    val captureMode: CaptureMode? = null,
    val timelapseMode: TimelapseMode? = null
) : BaseEnum {
    NONE(null, FunctionType.NONE),
    PHOTO_NORMAL(ProtoFunctionMode.FUNCTION_MODE_NORMAL_IMAGE, FunctionType.PHOTO, SyncCaptureMode.SYNC_MODE_NORMAL_IMAGE),
    PHOTO_HDR(ProtoFunctionMode.FUNCTION_MODE_HDR_IMAGE, FunctionType.PHOTO, SyncCaptureMode.SYNC_MODE_HDR_IMAGE),
    PHOTO_NIGHT(ProtoFunctionMode.FUNCTION_MODE_AEB_NIGHT_IMAGE, FunctionType.PHOTO, SyncCaptureMode.SYNC_MODE_AEB_NIGHT_PHOTO),
    PHOTO_BURST(ProtoFunctionMode.FUNCTION_MODE_BURST, FunctionType.PHOTO, SyncCaptureMode.SYNC_MODE_BURST_PHOTO),
    PHOTO_INTERVAL(ProtoFunctionMode.FUNCTION_MODE_INTERVAL_SHOOTING, FunctionType.PHOTO,
        SyncCaptureMode.SYNC_MODE_INTERVAL_IMAGE, timelapseMode = TimelapseMode.TIMELAPSE_INTERVAL_SHOOTING),
    PHOTO_STARLAPSE(ProtoFunctionMode.FUNCTION_MODE_STARLAPSE_IMAGE, FunctionType.PHOTO,
        timelapseMode = TimelapseMode.TIMELAPSE_STARLAPSE_SHOOTING),
    VIDEO_NORMAL(ProtoFunctionMode.FUNCTION_MODE_NORMAL_VIDEO, FunctionType.VIDEO, SyncCaptureMode.SYNC_MODE_NORMAL_VIDEO,
        CaptureMode.Capture_MODE_NORMAL),
    VIDEO_HDR(ProtoFunctionMode.FUNCTION_MODE_HDR_VIDEO, FunctionType.VIDEO, SyncCaptureMode.SYNC_MODE_HDR_VIDEO,
        CaptureMode.Capture_MODE_HDR),
    VIDEO_LIVE(ProtoFunctionMode.FUNCTION_MODE_LIVE_STREAM, FunctionType.VIDEO),
    VIDEO_SELFIE(ProtoFunctionMode.FUNCTION_MODE_SELFIE_VIDEO, FunctionType.VIDEO, captureMode = CaptureMode.Capture_MODE_SELFIE),
    VIDEO_SUPER(ProtoFunctionMode.FUNCTION_MODE_SUPER_VIDEO, FunctionType.VIDEO, captureMode = CaptureMode.Capture_MODE_SUPER_VIDEO),
    VIDEO_BULLET_TIME(null, FunctionType.VIDEO, SyncCaptureMode.SYNC_MODE_BULLETTIME_VIDEO, CaptureMode.Capture_MODE_BULLETTIME),
    VIDEO_LOOP_RECORDING(ProtoFunctionMode.FUNCTION_MODE_LOOP_RECORDING_VIDEO, FunctionType.VIDEO,
        captureMode = CaptureMode.Capture_MODE_LOOPRECORDING),
    VIDEO_TIMESHIFT(ProtoFunctionMode.FUNCTION_MODE_TIMESHIFT, FunctionType.VIDEO, SyncCaptureMode.SYNC_MODE_TIMESHIFT_VIDEO,
        CaptureMode.Capture_MODE_TIMESHIFT),
    VIDEO_TIMELAPSE(ProtoFunctionMode.FUNCTION_MODE_STATIC_TIMELAPSE, FunctionType.VIDEO,
        SyncCaptureMode.SYNC_MODE_TIMELAPSE_VIDEO, timelapseMode = TimelapseMode.STATIC_TIMELAPSE_VIDEO),
    VIDEO_SLOW_MOTION(ProtoFunctionMode.FUNCTION_MODE_SLOWMOTION_VIDEO, FunctionType.VIDEO,
        captureMode = CaptureMode.Capture_MODE_SLOWMOTION),
    VIDEO_PURE(ProtoFunctionMode.FUNCTION_MODE_PURE_VIDEO, FunctionType.VIDEO, captureMode = CaptureMode.Capture_MODE_PURE_VIDEO);

    override val nativeValue: Int get() = proto?.value ?: -1

    /** Whether a capture can be started in this mode: a photo, or a mode with a start command. */
    val isCaptureSupported: Boolean
        get() = functionType == FunctionType.PHOTO || captureMode != null || timelapseMode != null

    /** A single photo ends by itself; video and interval or starlapse shooting run until stopped. */
    val controlMode: ControlMode
        get() = if (functionType == FunctionType.PHOTO && timelapseMode == null) ControlMode.MANUAL_START_AUTO_STOP
        else ControlMode.MANUAL_START_MANUAL_STOP

    companion object {
        /** A protocol number no mode stands for reads as NONE. */
        @JvmStatic
        fun nativeOf(value: Int): FunctionMode = entries.find { it.nativeValue == value } ?: NONE

        /** The mode SetSyncCaptureMode/GetSyncCaptureMode name; one no mode has reads as NONE. */
        @JvmStatic
        fun syncOf(mode: SyncCaptureMode): FunctionMode = entries.find { it.sync == mode } ?: NONE
    }
}
