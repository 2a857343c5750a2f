// Stand-in for the capture part of the camera SDK's missing core (its CaptureDelegateImpl; outside code no
// registry serves). It keeps the camera's capture state, starts and stops a capture with the command the function
// mode takes (TakePicture for a photo, StartTimelapse for a timelapse mode, else StartCapture), and reports the
// capture cycle (Starting, Working, Stopping, Finished with the saved files, or Error) on the camera's events.
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.camera.core.delegate.capture.CaptureDelegateImplKt
import com.melsatra.sdk.camera.core.event.DeviceEvent
import com.melsatra.sdk.camera.core.event.TransportEvent
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.FunctionType
import com.melsatra.sdk.camera.core.model.capture.CaptureStatus
import com.melsatra.sdk.common.exception.InvalidModeException
import com.melsatra.sdk.common.exception.InvalidStateException
import insta360.messages.CameraCaptureState
import insta360.messages.CameraCaptureStatus
import insta360.messages.GetCurrentCaptureStatusResp
import insta360.messages.TakePictureResponse

class DeviceCapture(private val core: DeviceCoreImpl) {

    @Volatile
    var status: CaptureStatus = CaptureStatus.IDLE
        private set

    /** The mode of the capture under way, NONE when idle. */
    @Volatile
    var workingMode: FunctionMode = FunctionMode.NONE
        private set

    private suspend fun emit(event: DeviceEvent) = core.context.events.emit(event)

    /** Asks the camera whether it is capturing, as after a (re)connect. */
    suspend fun syncCaptureStatus(): Result<Unit> =
        core.call<ByteArray> { getCaptureStatus() }.map { payload ->
            val state = GetCurrentCaptureStatusResp.ADAPTER.decode(payload).status?.state ?: CameraCaptureState.NOT_CAPTURE
            status = if (state == CameraCaptureState.NOT_CAPTURE) CaptureStatus.IDLE else CaptureStatus.WORKING
        }

    suspend fun startCapture(mode: FunctionMode): Result<Unit> {
        if (status != CaptureStatus.IDLE) return Result.failure(InvalidStateException("capture already $status"))
        if (!mode.isCaptureSupported) return Result.failure(InvalidModeException(mode.name, "no capture in this mode"))
        status = CaptureStatus.STARTING
        workingMode = mode
        emit(DeviceEvent.CaptureStatusEvent.Starting(mode))
        val sent = when {
            mode.functionType == FunctionType.PHOTO && mode.timelapseMode == null -> core.call<ByteArray> { takePicture() }
            mode.timelapseMode != null -> core.call { startTimelapse(mode.timelapseMode) }
            else -> core.call { startCapture(mode.captureMode!!) }
        }
        return sent.fold({ payload ->
            if (mode.functionType == FunctionType.PHOTO && mode.timelapseMode == null) {
                // A photo is done once the camera answers with where it saved it.
                emit(DeviceEvent.CaptureStatusEvent.Working(mode))
                val image = TakePictureResponse.ADAPTER.decode(payload).image
                finish(mode, listOfNotNull(image?.uri?.takeIf { it.isNotEmpty() }))
            } else {
                status = CaptureStatus.WORKING
                emit(DeviceEvent.CaptureStatusEvent.Working(mode))
            }
            Result.success(Unit)
        }, { error ->
            fail(mode, error)
            Result.failure(error)
        })
    }

    /** Stops the capture under way; it finishes when the camera says where it saved the video. */
    suspend fun stopCapture(): Result<Unit> {
        val mode = workingMode
        if (status != CaptureStatus.WORKING) return Result.failure(InvalidStateException("no capture to stop ($status)"))
        status = CaptureStatus.STOPPING
        emit(DeviceEvent.CaptureStatusEvent.Stopping(mode))
        val sent = if (mode.timelapseMode != null) core.call<ByteArray> { stopTimelapse(mode.timelapseMode) }
        else core.call { stopCapture() }
        return sent.map { }.onFailure { fail(mode, it) }
    }

    internal suspend fun onCaptureStopped(event: TransportEvent.RecordVideoEvent) {
        if (status == CaptureStatus.IDLE) return
        finish(workingMode, CaptureDelegateImplKt.resolveRecordVideoFilePaths(event).filterNotNull())
    }

    /** The camera's running count and time of the capture under way. */
    internal suspend fun onStatus(capture: CameraCaptureStatus) {
        if (status != CaptureStatus.WORKING) return
        emit(DeviceEvent.CaptureTimeChanged(workingMode, capture.capture_time.toLong()))
        if (capture.capture_nums > 0) emit(DeviceEvent.CaptureCountChanged(workingMode, capture.capture_nums))
    }

    private suspend fun finish(mode: FunctionMode, files: List<String>) {
        status = CaptureStatus.IDLE
        workingMode = FunctionMode.NONE
        emit(DeviceEvent.CaptureStatusEvent.Finished(mode, files))
    }

    private suspend fun fail(mode: FunctionMode, error: Throwable) {
        status = CaptureStatus.IDLE
        workingMode = FunctionMode.NONE
        emit(DeviceEvent.CaptureStatusEvent.Error(mode, error))
    }
}
