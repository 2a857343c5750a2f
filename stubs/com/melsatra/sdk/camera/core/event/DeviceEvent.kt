// Stand-in for the camera SDK's missing com.melsatra.sdk.camera.core.event.DeviceEvent (outside code no registry
// serves): what a connected camera reports to the SDK's services (battery, storage, temperature, charging box and
// the capture cycle). Only the events that the services in the build collect are here.
package com.melsatra.sdk.camera.core.event

import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.capture.CameraCaptureStatus
import com.melsatra.sdk.camera.core.model.option.BatteryData
import com.melsatra.sdk.camera.core.model.option.ChargeBoxData
import com.melsatra.sdk.camera.core.model.option.StorageData
import insta360.messages.TemperatureState

sealed class DeviceEvent {
    data object BatteryLowEvent : DeviceEvent()
    data class BatteryUpdateEvent(val batteryData: BatteryData) : DeviceEvent()
    data class ChargeBoxUpdateEvent(val chargeBoxData: ChargeBoxData) : DeviceEvent()
    data class StorageUpdateEvent(val storageDataList: List<StorageData>) : DeviceEvent()
    data class TemperatureEvent(val tempState: TemperatureState) : DeviceEvent()
    data class CaptureCountChanged(val functionMode: FunctionMode, val captureCount: Int) : DeviceEvent()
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
