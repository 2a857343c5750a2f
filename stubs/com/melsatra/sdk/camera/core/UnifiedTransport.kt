// Stand-in for the camera SDK's missing transport (the "UnifiedTransport" behind DeviceContext.transport; outside
// code no registry serves). It frames each request as a Packet over a Link (BLE, Wi-Fi or USB in the SDK; a
// stand-in camera here), gives it a request id (its sequence number), and reports everything on one events flow:
// the link's state, each answer matched to its request id (a failed status or no answer within the timeout fails
// it), and the camera's notifications.
package com.melsatra.sdk.camera.core

import com.melsatra.onedriver.packet.Packet
import com.melsatra.sdk.camera.core.event.TransportEvent
import com.melsatra.sdk.camera.core.model.ConnectType
import com.melsatra.sdk.common.exception.CameraNotConnectedException
import com.melsatra.sdk.common.log.Logger
import com.squareup.wire.Message
import com.melsatra.sdk.camera.core.model.authorization.AuthorizationStatus
import com.melsatra.sdk.camera.core.model.file.FileInfo
import insta360.messages.CalibrateGyro
import insta360.messages.CancelAuthorization
import insta360.messages.CameraCaptureStatus
import insta360.messages.CardLocation
import insta360.messages.CheckAuthorization
import insta360.messages.CheckAuthorizationResp
import insta360.messages.CloseCameraWifi
import insta360.messages.DeleteFiles
import insta360.messages.DeleteFilesResp
import insta360.messages.FileInfo_List
import insta360.messages.FormatStorage
import insta360.messages.OpenCameraWifi
import insta360.messages.CaptureMode
import insta360.messages.GetFileInfoList
import insta360.messages.GetFileList
import insta360.messages.GetFileListResp
import insta360.messages.GetOptions
import insta360.messages.GetOptionsResp
import insta360.messages.GetActiveSensorDeviceResp
import insta360.messages.GetPhotographyOptions
import insta360.messages.MediaType
import insta360.messages.MessageCode
import insta360.messages.NotificationCaptureStopped
import insta360.messages.OptionType
import insta360.messages.Options
import insta360.messages.PhotographyOptionType
import insta360.messages.PhotographyOptions
import insta360.messages.SensorDevice
import insta360.messages.SetActiveSensorDevice
import insta360.messages.SetAppid
import insta360.messages.SetOptions
import insta360.messages.SetPhotographyOptions
import insta360.messages.SetSyncCaptureMode
import insta360.messages.StartCapture
import insta360.messages.StartTimelapse
import insta360.messages.StopTimelapse
import insta360.messages.SyncCaptureMode
import insta360.messages.TakePicture
import insta360.messages.TimelapseMode
import insta360.messages.UploadGps
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import okio.ByteString.Companion.toByteString
import insta360.messages.FunctionMode as ProtoFunctionMode

class UnifiedTransport(val connectType: ConnectType, private val scope: CoroutineScope) {

    /** The wire to one camera: frames out, and frames in to the receiver given at open. */
    interface Link {
        fun open(receiver: Receiver)
        fun write(frame: ByteArray)
        fun close()
    }

    interface Receiver {
        fun onFrame(frame: ByteArray)
        fun onClosed(cause: Throwable?)
    }

    /** A request's answer to report: from the camera's answer frame, or from why it got none. */
    private class Pending(val answer: (Packet?, Throwable?) -> TransportEvent, val timeout: Job)

    private val _events = MutableSharedFlow<TransportEvent>(extraBufferCapacity = 256)
    val events: SharedFlow<TransportEvent> = _events
    private val sequence = AtomicInteger()
    private val pending = ConcurrentHashMap<Int, Pending>()

    @Volatile
    private var link: Link? = null

    val isOpen: Boolean get() = link != null

    fun connect(link: Link) {
        runCatching {
            link.open(object : Receiver {
                override fun onFrame(frame: ByteArray) = receive(frame)
                override fun onClosed(cause: Throwable?) = closed(cause)
            })
        }.onSuccess {
            this.link = link
            emit(TransportEvent.ConnectionEvent.Connected(connectType))
        }.onFailure { emit(TransportEvent.ConnectionEvent.Failed(it)) }
    }

    fun disconnect() {
        link?.close()
        closed(null)
    }

    private fun closed(cause: Throwable?) {
        if (link == null) return
        link = null
        // Requests still waiting will get no answer now (a snapshot: an answer may remove one meanwhile).
        ArrayList(pending.keys).forEach { seq -> pending.remove(seq)?.let { finish(it, null, CameraNotConnectedException()) } }
        emit(TransportEvent.ConnectionEvent.Disconnected(connectType, cause))
    }

    private fun emit(event: TransportEvent) {
        if (!_events.tryEmit(event)) scope.launch { _events.emit(event) }
    }

    private fun finish(request: Pending, packet: Packet?, error: Throwable?) {
        request.timeout.cancel()
        emit(request.answer(packet, error))
    }

    /** Sends one request; its answer, or its failure, comes on events under the id returned. */
    private fun request(
        code: MessageCode,
        message: Message<*, *>?,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        answer: (id: Long, Packet?, Throwable?) -> TransportEvent
    ): Long {
        val seq = sequence.incrementAndGet()
        val id = seq.toLong()
        val current = link
        if (current == null) {
            scope.launch { _events.emit(answer(id, null, CameraNotConnectedException())) }
            return id
        }
        val timeout = scope.launch {
            delay(timeoutMs)
            pending.remove(seq)?.let { emit(answer(id, null, TimeoutException("no answer to ${code.name} in $timeoutMs ms"))) }
        }
        pending[seq] = Pending({ packet, error -> answer(id, packet, error) }, timeout)
        current.write(Packet(code.value, seq, Packet.STATUS_NONE, message?.encode() ?: ByteArray(0)).encode())
        return id
    }

    private fun receive(frame: ByteArray) {
        val packet = runCatching { Packet.decode(frame) }
            .onFailure { Logger.w(TAG, "dropped a frame: ${it.message}") }.getOrNull() ?: return
        if (packet.isAnswer) {
            val request = pending.remove(packet.sequence) ?: return
            if (packet.isOk) finish(request, packet, null)
            else finish(request, null, CameraCommandException(packet.code, packet.status))
        } else {
            notification(packet)?.let(::emit)
        }
    }

    /** The camera's notifications that the SDK acts on; the others are dropped. */
    private fun notification(packet: Packet): TransportEvent? = when (MessageCode.fromValue(packet.code)) {
        MessageCode.CAMERA_NOTIFICATION_BATTERY_UPDATE -> TransportEvent.BatteryUpdateEvent
        MessageCode.CAMERA_NOTIFICATION_BATTERY_LOW -> TransportEvent.BatteryLowEvent
        MessageCode.CAMERA_NOTIFICATION_STORAGE_UPDATE -> TransportEvent.StorageEvent.Update
        MessageCode.CAMERA_NOTIFICATION_STORAGE_FULL -> TransportEvent.StorageEvent.Full
        MessageCode.CAMERA_NOTIFICATION_CHARGE_BOX_BATTERY_UPDATE -> TransportEvent.ChargeBoxBatteryUpdateEvent
        MessageCode.CAMERA_NOTIFICATION_CHARGE_BOX_CONNECT_STATUS -> TransportEvent.ChargeBoxConnectStatusUpdateEvent
        MessageCode.CAMERA_NOTIFICATION_CURRENT_CAPTURE_STATUS ->
            TransportEvent.CameraCaptureStatusNotifyEvent(CameraCaptureStatus.ADAPTER.decode(packet.payload))
        MessageCode.CAMERA_NOTIFICATION_CAPTURE_STOPPED ->
            TransportEvent.RecordVideoEvent(NotificationCaptureStopped.ADAPTER.decode(packet.payload).video)
        else -> null
    }

    private fun command(code: MessageCode, message: Message<*, *>?, timeoutMs: Long = DEFAULT_TIMEOUT_MS) =
        request(code, message, timeoutMs) { id, packet, error ->
            if (packet != null) TransportEvent.CommandEvent.Success(id, packet.payload)
            else TransportEvent.CommandEvent.Failed(id, error!!)
        }

    // Options.
    fun getOptions(types: List<OptionType>, fileType: Int = 0, timeout: Int = DEFAULT_TIMEOUT_MS.toInt()): Long =
        request(MessageCode.PHONE_COMMAND_GET_OPTIONS, GetOptions(option_types = types), timeout.toLong()) { id, packet, error ->
            if (packet != null) {
                TransportEvent.NativeOptionsReceived(id, GetOptionsResp.ADAPTER.decode(packet.payload).value_ ?: Options())
            } else {
                TransportEvent.NativeOptionsFailed(id, error!!)
            }
        }

    fun setOptions(keys: List<OptionType>, options: Options): Long =
        request(MessageCode.PHONE_COMMAND_SET_OPTIONS, SetOptions(value_ = options, option_types = keys)) { id, packet, error ->
            if (packet != null) TransportEvent.OptionsSent(id) else TransportEvent.OptionsSendFailed(id, error!!)
        }

    fun getPhotographyOptions(mode: ProtoFunctionMode, types: List<PhotographyOptionType>): Long =
        command(MessageCode.PHONE_COMMAND_GET_PHOTOGRAPHY_OPTIONS, GetPhotographyOptions(function_mode = mode, option_types = types))

    fun setPhotographyOptions(mode: ProtoFunctionMode, types: List<PhotographyOptionType>, options: PhotographyOptions): Long =
        command(MessageCode.PHONE_COMMAND_SET_PHOTOGRAPHY_OPTIONS,
            SetPhotographyOptions(value_ = options, function_mode = mode, option_types = types))

    fun setAppid(appId: String): Long = command(MessageCode.PHONE_COMMAND_SET_APPID, SetAppid(appid = appId))

    // Mode and lens.
    fun setSyncCaptureMode(mode: SyncCaptureMode): Long =
        command(MessageCode.PHONE_COMMAND_SET_SYNC_CAPTURE_MODE, SetSyncCaptureMode(capture_mode = mode))

    fun getSyncCaptureMode(): Long = command(MessageCode.PHONE_COMMAND_GET_SYNC_CAPTURE_MODE, null)

    fun getActiveSensor(): Long = request(MessageCode.PHONE_COMMAND_GET_ACTIVE_SENSOR, null) { id, packet, error ->
        if (packet != null) {
            TransportEvent.GetSensorModeEvent.Success(id, GetActiveSensorDeviceResp.ADAPTER.decode(packet.payload).device)
        } else {
            TransportEvent.GetSensorModeEvent.Failed(id, error!!)
        }
    }

    fun setActiveSensor(device: SensorDevice): Long =
        request(MessageCode.PHONE_COMMAND_SET_ACTIVE_SENSOR, SetActiveSensorDevice(device = device)) { id, packet, error ->
            if (packet != null) TransportEvent.SetSensorModeEvent.Success(id) else TransportEvent.SetSensorModeEvent.Failed(id, error!!)
        }

    // Capture.
    fun getCaptureStatus(): Long = command(MessageCode.PHONE_COMMAND_GET_CURRENT_CAPTURE_STATUS, null)
    fun startCapture(mode: CaptureMode): Long = command(MessageCode.PHONE_COMMAND_START_CAPTURE, StartCapture(mode = mode))
    fun stopCapture(): Long = command(MessageCode.PHONE_COMMAND_STOP_CAPTURE, null)
    fun takePicture(): Long = command(MessageCode.PHONE_COMMAND_TAKE_PICTURE, TakePicture())
    fun startTimelapse(mode: TimelapseMode): Long =
        command(MessageCode.PHONE_COMMAND_START_TIMELAPSE, StartTimelapse(mode = mode))
    fun stopTimelapse(mode: TimelapseMode): Long = command(MessageCode.PHONE_COMMAND_STOP_TIMELAPSE, StopTimelapse(mode = mode))
    fun uploadGps(record: ByteArray): Long = command(MessageCode.PHONE_COMMAND_UPLOAD_GPS, UploadGps(gps = record.toByteString()))

    // Files.
    fun getMediaFileList(mediaFileType: MediaType, pageStart: Int, pageSize: Int): Long =
        fileList(MessageCode.PHONE_COMMAND_GET_FILE_LIST, mediaFileType, pageStart, pageSize)

    fun getMediaFileListIncludeRecording(mediaFileType: MediaType, pageStart: Int, pageSize: Int): Long =
        fileList(MessageCode.PHONE_COMMAND_GET_RECORDING_FILE, mediaFileType, pageStart, pageSize)

    private fun fileList(code: MessageCode, type: MediaType, start: Int, limit: Int): Long =
        request(code, GetFileList(media_type = type, start = start, limit = limit)) { id, packet, error ->
            if (packet != null) {
                val resp = GetFileListResp.ADAPTER.decode(packet.payload)
                TransportEvent.GetMediaFileListEvent.Success(id, resp.uri, resp.total_count)
            } else {
                TransportEvent.GetMediaFileListEvent.Failed(id, error!!)
            }
        }

    // Files and card, the camera's Wi-Fi, its consent, its gyro: each answer comes as its own kind of event.
    fun deleteFiles(uris: List<String>): Long =
        request(MessageCode.PHONE_COMMAND_DELETE_FILES, DeleteFiles(uri = uris)) { id, packet, error ->
            val kept = packet?.let { DeleteFilesResp.ADAPTER.decode(it.payload).fail_uri }.orEmpty()
            when {
                packet == null -> TransportEvent.DeleteMediaFileListEvent.Failed(id, error!!)
                kept.isNotEmpty() -> TransportEvent.DeleteMediaFileListEvent.Failed(id, IOException("not deleted: $kept"))
                else -> TransportEvent.DeleteMediaFileListEvent.Success(id)
            }
        }

    fun getFileInfoList(location: CardLocation): Long =
        request(MessageCode.PHONE_COMMAND_GET_FILEINFO_LIST, GetFileInfoList(location)) { id, packet, error ->
            if (packet != null) {
                TransportEvent.GetFileInfoEvent.Success(id,
                    FileInfo_List.ADAPTER.decode(packet.payload).file_info.map { FileInfo(it.file_path, it.metadata.toByteArray()) })
            } else {
                TransportEvent.GetFileInfoEvent.Failed(id, error!!)
            }
        }

    fun formatStorage(location: CardLocation): Long =
        request(MessageCode.PHONE_COMMAND_FORMAT_STORAGE, FormatStorage(location = location)) { id, packet, error ->
            if (packet != null) TransportEvent.FormatStorageEvent.Success(id) else TransportEvent.FormatStorageEvent.Failed(id, error!!)
        }

    fun openCameraWifi(): Long = request(MessageCode.PHONE_COMMAND_OPEN_CAMERA_WIFI, OpenCameraWifi()) { id, packet, error ->
        if (packet != null) TransportEvent.OpenCameraWiFiEvent.Success(id) else TransportEvent.OpenCameraWiFiEvent.Failed(id, error!!)
    }

    fun closeCameraWifi(): Long = request(MessageCode.PHONE_COMMAND_CLOSE_CAMERA_WIFI, CloseCameraWifi()) { id, packet, error ->
        if (packet != null) TransportEvent.CloseCameraWiFiEvent.Success(id) else TransportEvent.CloseCameraWiFiEvent.Failed(id, error!!)
    }

    fun checkAuthorization(appId: String): Long =
        request(MessageCode.PHONE_COMMAND_CHECK_AUTHORIZATION, CheckAuthorization(id = appId)) { id, packet, error ->
            val status = packet?.let {
                AuthorizationStatus.nativeOf(CheckAuthorizationResp.ADAPTER.decode(it.payload).authorization_status.value)
            }
            if (status != null) TransportEvent.CheckAuthorizationEvent.Success(id, status)
            else TransportEvent.CheckAuthorizationEvent.Failed(id, error ?: IOException("unknown authorization status"))
        }

    fun cancelAuthorization(appId: String): Long =
        request(MessageCode.PHONE_COMMAND_CANCEL_AUTHORIZATION, CancelAuthorization(id = appId)) { id, packet, error ->
            if (packet != null) TransportEvent.AuthorizationCommandEvent.Success(id)
            else TransportEvent.AuthorizationCommandEvent.Failed(id, error!!)
        }

    fun calibrateGyro(): Long = request(MessageCode.PHONE_COMMAND_CALIBRATE_GYRO, CalibrateGyro()) { id, packet, error ->
        if (packet != null) TransportEvent.CalibrateGyroEvent.Success(id) else TransportEvent.CalibrateGyroEvent.Failed(id, error!!)
    }

    /** The camera refused a request: its message code and the status it answered with. */
    class CameraCommandException(val code: Int, val status: Int) :
        Exception("camera refused ${MessageCode.fromValue(code)?.name ?: code}: status $status")

    companion object {
        private const val TAG = "UnifiedTransport"
        const val DEFAULT_TIMEOUT_MS = 10_000L
    }
}
