// Stand-in for the camera SDK's missing com.melsatra.sdk.camera.core.event.DeviceEvent (outside code no registry
// serves): what a connected camera reports to the SDK's services (battery, storage, temperature, charging box and
// the capture cycle, the link dropping, live stream and authorization results). Only the events that the code in
// the build emits or collects are here.
package com.melsatra.sdk.camera.core.event

import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.capture.CameraCaptureStatus
import com.melsatra.sdk.camera.core.model.option.BatteryData
import com.melsatra.sdk.camera.core.model.option.ChargeBoxData
import com.melsatra.sdk.camera.core.model.option.StorageData
import com.melsatra.sdk.camera.core.model.ConnectType
import com.melsatra.sdk.camera.service.preview.PreviewStatus
import insta360.messages.AuthorizationOperationType
import insta360.messages.NotificationAuthorizationResult
import insta360.messages.NotificationCameraPostureUpdate
import insta360.messages.TemperatureState
import insta360.messages.WindowCropInfo

sealed class DeviceEvent {
    data object BatteryLowEvent : DeviceEvent()
    data class BatteryUpdateEvent(val batteryData: BatteryData) : DeviceEvent()
    data class ChargeBoxUpdateEvent(val chargeBoxData: ChargeBoxData) : DeviceEvent()
    data class StorageUpdateEvent(val storageDataList: List<StorageData>) : DeviceEvent()
    data class TemperatureEvent(val tempState: TemperatureState) : DeviceEvent()
    data class CaptureCountChanged(val functionMode: FunctionMode, val captureCount: Int) : DeviceEvent()
    data class DisconnectedEvent(val connectType: ConnectType, val throwable: Throwable?) : DeviceEvent()
    data class LiveViewBeginRotateEvent(val cameraPostureUpdate: NotificationCameraPostureUpdate) : DeviceEvent()
    data class LiveStreamEvent(val status: PreviewStatus, val windowCropInfo: WindowCropInfo? = null) : DeviceEvent()
    data class AuthorizationResultEvent(
        val operationType: AuthorizationOperationType,
        val result: NotificationAuthorizationResult.AuthorizationResult
    ) : DeviceEvent()
    data class CaptureTimeChanged(val functionMode: FunctionMode, val captureTime: Long) : DeviceEvent()

    sealed class CaptureStatusEvent : DeviceEvent() {
        abstract val functionMode: FunctionMode

        data class SubStatusChanged(override val functionMode: FunctionMode, val subStatus: CameraCaptureStatus.SubStatus) :
            CaptureStatusEvent()
        data class Starting(override val functionMode: FunctionMode) : CaptureStatusEvent()
        data class Working(override val functionMode: FunctionMode) : CaptureStatusEvent()
        data class Stopping(override val functionMode: FunctionMode) : CaptureStatusEvent()
        data class Finished(override val functionMode: FunctionMode, val filePaths: List<String>) : CaptureStatusEvent()
        data class Error(override val functionMode: FunctionMode, val throwable: Throwable) : CaptureStatusEvent()
    }
}
