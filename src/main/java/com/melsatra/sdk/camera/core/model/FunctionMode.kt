package com.melsatra.sdk.camera.core.model

import insta360.messages.FunctionMode as ProtoFunctionMode

/**
 * The camera's capture modes; nativeValue is the number of the protocol's insta360.messages.FunctionMode.
 */
enum class FunctionMode(val proto: ProtoFunctionMode?, val functionType: FunctionType) : BaseEnum {
    NONE(null, FunctionType.NONE),
    PHOTO_NORMAL(ProtoFunctionMode.FUNCTION_MODE_NORMAL_IMAGE, FunctionType.PHOTO),
    PHOTO_HDR(ProtoFunctionMode.FUNCTION_MODE_HDR_IMAGE, FunctionType.PHOTO),
    PHOTO_NIGHT(ProtoFunctionMode.FUNCTION_MODE_AEB_NIGHT_IMAGE, FunctionType.PHOTO),
    PHOTO_BURST(ProtoFunctionMode.FUNCTION_MODE_BURST, FunctionType.PHOTO),
    PHOTO_INTERVAL(ProtoFunctionMode.FUNCTION_MODE_INTERVAL_SHOOTING, FunctionType.PHOTO),
    PHOTO_STARLAPSE(ProtoFunctionMode.FUNCTION_MODE_STARLAPSE_IMAGE, FunctionType.PHOTO),
    VIDEO_NORMAL(ProtoFunctionMode.FUNCTION_MODE_NORMAL_VIDEO, FunctionType.VIDEO),
    VIDEO_HDR(ProtoFunctionMode.FUNCTION_MODE_HDR_VIDEO, FunctionType.VIDEO),
    VIDEO_LIVE(ProtoFunctionMode.FUNCTION_MODE_LIVE_STREAM, FunctionType.VIDEO),
    VIDEO_SELFIE(ProtoFunctionMode.FUNCTION_MODE_SELFIE_VIDEO, FunctionType.VIDEO),
    VIDEO_SUPER(ProtoFunctionMode.FUNCTION_MODE_SUPER_VIDEO, FunctionType.VIDEO),
    VIDEO_BULLET_TIME(ProtoFunctionMode.FUNCTION_MODE_HIGH_FRAME_RATE, FunctionType.VIDEO),
    VIDEO_LOOP_RECORDING(ProtoFunctionMode.FUNCTION_MODE_LOOP_RECORDING_VIDEO, FunctionType.VIDEO),
    VIDEO_TIMESHIFT(ProtoFunctionMode.FUNCTION_MODE_TIMESHIFT, FunctionType.VIDEO),
    VIDEO_TIMELAPSE(ProtoFunctionMode.FUNCTION_MODE_STATIC_TIMELAPSE, FunctionType.VIDEO),
    VIDEO_SLOW_MOTION(ProtoFunctionMode.FUNCTION_MODE_SLOWMOTION_VIDEO, FunctionType.VIDEO),
    VIDEO_PURE(ProtoFunctionMode.FUNCTION_MODE_PURE_VIDEO, FunctionType.VIDEO);

    override val nativeValue: Int get() = proto?.value ?: -1

    companion object {
        /** A protocol number no mode stands for reads as NONE. */
        @JvmStatic
        fun nativeOf(value: Int): FunctionMode = entries.find { it.nativeValue == value } ?: NONE
    }
}
