// Stand-in for the camera SDK's missing com.melsatra.sdk.camera.core.event.TransportEvent (outside code no registry
// serves): what the camera link (UnifiedTransport) reports. Answers to a request carry its requestId; the rest are
// the link's state and the camera's notifications. Only the kinds that the code in the build reads are here.
package com.melsatra.sdk.camera.core.event

import com.melsatra.sdk.camera.core.model.ConnectType
import com.melsatra.sdk.camera.core.model.authorization.AuthorizationStatus
import com.melsatra.sdk.camera.core.model.file.FileInfo
import com.melsatra.sdk.camera.core.model.option.StorageData
import com.melsatra.inskmp.insble.data.BleDeviceCore
import insta360.messages.AuthorizationOperationType
import insta360.messages.CameraCaptureStatus
import insta360.messages.NotificationAuthorizationResult
import insta360.messages.NotificationCameraPostureUpdate
import insta360.messages.OptionType
import insta360.messages.Options
import insta360.messages.SensorDevice
import insta360.messages.TemperatureState
import insta360.messages.Video
import insta360.messages.WindowCropInfo

sealed class TransportEvent {

    sealed class ConnectionEvent : TransportEvent() {
        data class Connected(val connectType: ConnectType) : ConnectionEvent()
        data class Disconnected(val connectType: ConnectType, val throwable: Throwable?) : ConnectionEvent()
        data class Failed(val throwable: Throwable) : ConnectionEvent()
    }

    sealed class ScanEvent : TransportEvent() {
        data object Started : ScanEvent()
        data class Scanning(val bleDevice: BleDeviceCore) : ScanEvent()
        data object Finished : ScanEvent()
        data class Failed(val throwable: Throwable) : ScanEvent()
    }

    /** The answer to one request: Success with what the camera gave back, or Failed with why. */
    sealed class Answer : TransportEvent() {
        abstract val requestId: Long
    }

    data class NativeOptionsReceived(val id: Long, val options: Options) : TransportEvent()
    data class NativeOptionsFailed(val id: Long, val type: Throwable) : TransportEvent()
    data class OptionsSent(val id: Long) : TransportEvent()
    data class OptionsSendFailed(val id: Long, val type: Throwable) : TransportEvent()
    /** One option answered by itself (type: its number) rather than in an Options message. */
    data class NativeOptionsReceivedV2(val id: Long, val type: Int, val value: Any?) : TransportEvent()
    /** The camera changed one of its options by itself. */
    data class NotifyOptionReceived(val type: OptionType, val value: Any?) : TransportEvent()
    /** The camera applied these options. */
    data class ApplyOptionsNotify(val types: List<OptionType>) : TransportEvent()

    /** A request with no answer kind of its own: the camera's reply payload, still encoded. */
    sealed class CommandEvent : Answer() {
        data class Success(override val requestId: Long, val payload: ByteArray) : CommandEvent()
        data class Failed(override val requestId: Long, val throwable: Throwable) : CommandEvent()
    }

    sealed class GetSensorModeEvent : Answer() {
        data class Success(override val requestId: Long, val sensorDevice: SensorDevice) : GetSensorModeEvent()
        data class Failed(override val requestId: Long, val throwable: Throwable) : GetSensorModeEvent()
    }

    sealed class SetSensorModeEvent : Answer() {
        data class Success(override val requestId: Long) : SetSensorModeEvent()
        data class Failed(override val requestId: Long, val throwable: Throwable) : SetSensorModeEvent()
    }

    sealed class GetMediaFileListEvent : Answer() {
        data class Success(override val requestId: Long, val uri: List<String>, val count: Int) : GetMediaFileListEvent()
        data class Failed(override val requestId: Long, val throwable: Throwable) : GetMediaFileListEvent()
    }

    sealed class DeleteMediaFileListEvent : Answer() {
        data class Success(override val requestId: Long) : DeleteMediaFileListEvent()
        data class Failed(override val requestId: Long, val throwable: Throwable) : DeleteMediaFileListEvent()
    }

    sealed class GetCameraFileListEvent : Answer() {
        data class Success(override val requestId: Long, val filePath: String, val version: Int) : GetCameraFileListEvent()
        data class Failed(override val requestId: Long, val throwable: Throwable) : GetCameraFileListEvent()
    }

    sealed class GetFileInfoEvent : Answer() {
        data class Success(override val requestId: Long, val fileInfoList: List<FileInfo>) : GetFileInfoEvent()
        data class Failed(override val requestId: Long, val throwable: Throwable) : GetFileInfoEvent()
    }

    sealed class CheckAuthorizationEvent : Answer() {
        data class Success(override val requestId: Long, val status: AuthorizationStatus) : CheckAuthorizationEvent()
        data class Failed(override val requestId: Long, val throwable: Throwable) : CheckAuthorizationEvent()
    }

    sealed class PackCameraLogFileEvent : Answer() {
        data class Success(override val requestId: Long, val filePath: String) : PackCameraLogFileEvent()
        data class Failed(override val requestId: Long, val throwable: Throwable) : PackCameraLogFileEvent()
    }

    // Requests whose success carries nothing.
    sealed class SwitchWifiChannelEvent : Answer() {
        data class Success(override val requestId: Long) : SwitchWifiChannelEvent()
        data class Failed(override val requestId: Long, val throwable: Throwable) : SwitchWifiChannelEvent()
    }
    sealed class ResetCameraWiFiEvent : Answer() {
        data class Success(override val requestId: Long) : ResetCameraWiFiEvent()
        data class Failed(override val requestId: Long, val throwable: Throwable) : ResetCameraWiFiEvent()
    }
    sealed class OpenCameraWiFiEvent : Answer() {
        data class Success(override val requestId: Long) : OpenCameraWiFiEvent()
        data class Failed(override val requestId: Long, val throwable: Throwable) : OpenCameraWiFiEvent()
    }
    sealed class CloseCameraWiFiEvent : Answer() {
        data class Success(override val requestId: Long) : CloseCameraWiFiEvent()
        data class Failed(override val requestId: Long, val throwable: Throwable) : CloseCameraWiFiEvent()
    }
    sealed class SetWifiModeEvent : Answer() {
        data class Success(override val requestId: Long) : SetWifiModeEvent()
        data class Failed(override val requestId: Long, val throwable: Throwable) : SetWifiModeEvent()
    }
    sealed class CalibrateGyroEvent : Answer() {
        data class Success(override val requestId: Long) : CalibrateGyroEvent()
        data class Failed(override val requestId: Long, val throwable: Throwable) : CalibrateGyroEvent()
    }
    sealed class SetLockScreenStateEvent : Answer() {
        data class Success(override val requestId: Long) : SetLockScreenStateEvent()
        data class Failed(override val requestId: Long, val throwable: Throwable) : SetLockScreenStateEvent()
    }
    sealed class EraseSdCardEvent : Answer() {
        data class Success(override val requestId: Long) : EraseSdCardEvent()
        data class Failed(override val requestId: Long, val throwable: Throwable) : EraseSdCardEvent()
    }
    sealed class FormatStorageEvent : Answer() {
        data class Success(override val requestId: Long) : FormatStorageEvent()
        data class Failed(override val requestId: Long, val throwable: Throwable) : FormatStorageEvent()
    }
    sealed class SetMainStorageEvent : Answer() {
        data class Success(override val requestId: Long) : SetMainStorageEvent()
        data class Failed(override val requestId: Long, val throwable: Throwable) : SetMainStorageEvent()
    }
    sealed class AuthorizationCommandEvent : Answer() {
        data class Success(override val requestId: Long) : AuthorizationCommandEvent()
        data class Failed(override val requestId: Long, val throwable: Throwable) : AuthorizationCommandEvent()
    }

    // The camera's notifications.
    data object BatteryLowEvent : TransportEvent()
    data object BatteryUpdateEvent : TransportEvent()
    data object ChargeBoxConnectStatusUpdateEvent : TransportEvent()
    data object ChargeBoxBatteryUpdateEvent : TransportEvent()
    data class MainStorageChangedEvent(val location: StorageData.FileLocation) : TransportEvent()
    data class CameraCaptureStatusNotifyEvent(val status: CameraCaptureStatus) : TransportEvent()
    data class TemperatureEvent(val tempState: TemperatureState) : TransportEvent()
    data class LiveViewBeginRotateEvent(val cameraPostureUpdate: NotificationCameraPostureUpdate) : TransportEvent()
    data class NotifyAuthorizationEvent(
        val operationType: AuthorizationOperationType,
        val result: NotificationAuthorizationResult.AuthorizationResult
    ) : TransportEvent()
    data class RecordVideoEvent(val video: Video?) : TransportEvent()
    data class TimelapseEvent(val video: Video?) : TransportEvent()

    sealed class StorageEvent : TransportEvent() {
        data object Full : StorageEvent()
        data object Update : StorageEvent()
    }

    sealed class LiveStreamEvent : TransportEvent() {
        data object Success : LiveStreamEvent()
        data object Failed : LiveStreamEvent()
        data object Stopped : LiveStreamEvent()
        data class ParamsUpdate(val windowCropInfo: WindowCropInfo?, val halfWindowCropInfo: WindowCropInfo) :
            LiveStreamEvent()
    }
}
