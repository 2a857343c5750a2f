// Stand-in for a camera and its gimbal (devices): the far end of the SDK's links. As the gimbal and command driver's
// far end (OneDriver.Link) it takes every request frame in the order sent. As the camera (a UnifiedTransport link,
// reached through the BLE manager's radio) it answers each framed request with the Wire answer of the protocol's
// messages from its own state (options, mode, lens, HDR, capture, files and card, Wi-Fi, consent, gyro, GPS), refuses what it can't do with an
// error status, and sends notifications (battery, storage, capture status, capture stopped) as its state changes.
package standin.camera

import com.melsatra.inskmp.insble.BleManagerCore
import com.melsatra.inskmp.insble.data.BleDeviceCore
import com.melsatra.onecamera.OneDriver
import com.melsatra.onedriver.packet.Packet
import com.melsatra.sdk.camera.core.UnifiedTransport
import com.melsatra.sdk.camera.core.delegate.option.OptionMapper
import com.melsatra.sdk.camera.core.delegate.photography.PhotographyOptionMapper
import com.melsatra.sdk.camera.core.model.CameraType
import com.squareup.wire.Message
import insta360.messages.BatteryInfo
import insta360.messages.CameraCaptureState
import insta360.messages.CameraCaptureStatus
import insta360.messages.CardLocation
import insta360.messages.CancelAuthorization
import insta360.messages.CardState
import insta360.messages.CheckAuthorization
import insta360.messages.CheckAuthorizationResp
import insta360.messages.DeleteFiles
import insta360.messages.DeleteFilesResp
import insta360.messages.FileInfo
import insta360.messages.FileInfo_List
import insta360.messages.FormatStorage
import insta360.messages.FunctionMode
import insta360.messages.GetActiveSensorDeviceResp
import insta360.messages.GetCurrentCaptureStatusResp
import insta360.messages.GetFileInfoList
import insta360.messages.GetFileList
import insta360.messages.GetFileListResp
import insta360.messages.GetOptions
import insta360.messages.GetOptionsResp
import insta360.messages.GetPhotographyOptions
import insta360.messages.GetPhotographyOptionsResp
import insta360.messages.GetSyncCaptureModeResp
import insta360.messages.MessageCode
import insta360.messages.NotificationBatteryUpdate
import insta360.messages.NotificationCaptureStopped
import insta360.messages.OpenCameraWifiResp
import insta360.messages.OptionType
import insta360.messages.Photo
import insta360.messages.PhotographyOptionType
import insta360.messages.SensorDevice
import insta360.messages.SetActiveSensorDevice
import insta360.messages.SetOptions
import insta360.messages.SetOptionsResp
import insta360.messages.SetPhotographyOptions
import insta360.messages.SetSyncCaptureMode
import insta360.messages.StorageState
import insta360.messages.SyncCaptureMode
import insta360.messages.TakePictureResponse
import insta360.messages.UploadGps
import insta360.messages.Video
import java.io.IOException
import java.util.concurrent.Executors

class StandInCamera(
    val cameraType: CameraType = CameraType.X5,
    val serialNumber: String = "IXSE42A7K2Q9",
    val firmware: String = "1.0.4"
) : OneDriver.Link, UnifiedTransport.Link, BleManagerCore.Radio {

    class Frame(val sequence: Int, val command: String, val payload: ByteArray)

    /** Every frame OneDriver sent, in order. */
    val received: MutableList<Frame> = java.util.Collections.synchronizedList(mutableListOf())

    override fun send(sequence: Int, command: String, payload: ByteArray) {
        received.add(Frame(sequence, command, payload))
    }

    // The camera's state.
    @Volatile var asleep = false
    @Volatile var answering = true
    var battery = BatteryInfo(power_type = BatteryInfo.PowerType.BATTERY, battery_level = 80, battery_scale = 100)
        private set
    var storage = StorageState(card_state = CardState.STOR_CS_PASS, free_space = 48_000_000_000L,
        total_space = 64_000_000_000L, location = CardLocation.STOR_CL_CAMERA_SD)
        private set
    var syncMode = SyncCaptureMode.SYNC_MODE_NORMAL_VIDEO
        private set
    var sensor = SensorDevice.SENSOR_DEVICE_ALL
        private set
    var localTime = 0L
        private set
    var timeZone = 0
        private set
    var appId = ""
        private set
    var capturing = CameraCaptureState.NOT_CAPTURE
        private set
    var wifiOpen = false
        private set
    var gyroCalibrations = 0
        private set
    /** What the camera answers the phone it was given the app id of (until it cancels); any other phone is unauthorized. */
    var authorization = CheckAuthorizationResp.AuthorizationStatus.AUTHORIZED
        private set
    private val hdr = mutableMapOf<FunctionMode, Boolean>()
    /** The other options as the phone last set them (mute, bitrate, sub-modes, ...). */
    private val settings = java.util.Collections.synchronizedMap(mutableMapOf<OptionType, Any?>())
    fun setting(type: OptionType): Any? = settings[type]
    val files: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val gpsRecords: MutableList<ByteArray> = java.util.Collections.synchronizedList(mutableListOf())

    fun hdrOf(mode: FunctionMode): Boolean = hdr[mode] ?: false

    private val worker = Executors.newSingleThreadExecutor { Thread(it, "stand-in camera").apply { isDaemon = true } }
    @Volatile private var receiver: UnifiedTransport.Receiver? = null
    private var notices = 0

    // As the radio: this one camera is in range.
    override fun connect(device: BleDeviceCore): UnifiedTransport.Link {
        if (asleep) throw IOException("no answer from ${device.name ?: "the camera"}: asleep")
        return this
    }

    override fun wakeUp(cameraType: CameraType, serialSuffix: String): Boolean {
        if (cameraType != this.cameraType || !serialNumber.endsWith(serialSuffix)) return false
        asleep = false
        return true
    }

    // As the camera's end of the link.
    override fun open(receiver: UnifiedTransport.Receiver) {
        if (asleep) throw IOException("camera asleep")
        this.receiver = receiver
    }

    override fun write(frame: ByteArray) {
        worker.execute { if (answering) handle(Packet.decode(frame)) }
    }

    override fun close() {
        receiver = null
    }

    /** The camera drops the link on its own, as when it powers off. */
    fun powerOff() {
        worker.execute {
            val current = receiver ?: return@execute
            receiver = null
            asleep = true
            current.onClosed(IOException("camera powered off"))
        }
    }

    fun setBattery(level: Int, charging: Boolean) = worker.execute {
        battery = battery.copy(battery_level = level,
            power_type = if (charging) BatteryInfo.PowerType.ADAPTER_ else BatteryInfo.PowerType.BATTERY)
        notify(MessageCode.CAMERA_NOTIFICATION_BATTERY_UPDATE, NotificationBatteryUpdate(battery_status = battery))
        if (level * 100 / battery.battery_scale <= LOW_BATTERY_PERCENT && !charging) {
            notify(MessageCode.CAMERA_NOTIFICATION_BATTERY_LOW, null)
        }
    }

    fun setStorage(state: StorageState) = worker.execute {
        storage = state
        notify(MessageCode.CAMERA_NOTIFICATION_STORAGE_UPDATE, null)
    }

    /** Seconds pass while capturing: the camera reports its running capture time. */
    fun elapse(seconds: Int) = worker.execute {
        if (capturing != CameraCaptureState.NOT_CAPTURE) {
            notify(MessageCode.CAMERA_NOTIFICATION_CURRENT_CAPTURE_STATUS, CameraCaptureStatus(state = capturing, capture_time = seconds))
        }
    }

    private fun notify(code: MessageCode, message: Message<*, *>?) {
        receiver?.onFrame(Packet(code.value, ++notices, Packet.STATUS_NONE, message?.encode() ?: ByteArray(0)).encode())
    }

    private fun answer(request: Packet, message: Message<*, *>?, ok: Boolean = true) {
        val status = if (ok) Packet.STATUS_OK else Packet.STATUS_ERROR
        receiver?.onFrame(Packet(request.code, request.sequence, status, message?.encode() ?: ByteArray(0)).encode())
    }

    private fun options(types: List<OptionType>): Map<OptionType, Any?> = types.associateWith {
        when (it) {
            OptionType.CAMERA_TYPE -> cameraType.type
            OptionType.SERIAL_NUMBER -> serialNumber
            OptionType.FIRMWAREREVISION -> firmware
            OptionType.BATTERY_INFO -> battery
            OptionType.STORAGE_STATE -> storage
            OptionType.STORAGE_STATE_LIST -> listOf(storage)
            OptionType.LOCAL_TIME -> localTime
            OptionType.TIME_ZONE -> timeZone
            else -> settings[it]
        }
    }.filterValues { it != null }

    private fun handle(request: Packet) {
        val payload = request.payload
        when (MessageCode.fromValue(request.code)) {
            MessageCode.PHONE_COMMAND_GET_OPTIONS -> {
                val types = GetOptions.ADAPTER.decode(payload).option_types
                answer(request, GetOptionsResp(option_types = types, value_ = OptionMapper.map2Options(options(types))))
            }
            MessageCode.PHONE_COMMAND_SET_OPTIONS -> {
                val set = SetOptions.ADAPTER.decode(payload)
                val values = set.value_?.let { OptionMapper.options2Map(it) }.orEmpty()
                (values[OptionType.LOCAL_TIME] as Long?)?.let { localTime = it }
                (values[OptionType.TIME_ZONE] as Int?)?.let { timeZone = it }
                settings.putAll(values - listOf(OptionType.LOCAL_TIME, OptionType.TIME_ZONE))
                answer(request, SetOptionsResp(option_types = set.option_types))
            }
            MessageCode.PHONE_COMMAND_SET_APPID -> {
                appId = insta360.messages.SetAppid.ADAPTER.decode(payload).appid
                answer(request, null)
            }
            MessageCode.PHONE_COMMAND_GET_CURRENT_CAPTURE_STATUS ->
                answer(request, GetCurrentCaptureStatusResp(status = CameraCaptureStatus(state = capturing)))
            MessageCode.PHONE_COMMAND_GET_SYNC_CAPTURE_MODE -> answer(request, GetSyncCaptureModeResp(capture_mode = syncMode))
            MessageCode.PHONE_COMMAND_SET_SYNC_CAPTURE_MODE -> {
                val mode = SetSyncCaptureMode.ADAPTER.decode(payload).capture_mode
                val ok = capturing == CameraCaptureState.NOT_CAPTURE && mode != SyncCaptureMode.SYNC_MODE_UNKNOWN
                if (ok) syncMode = mode
                answer(request, null, ok)
            }
            MessageCode.PHONE_COMMAND_GET_ACTIVE_SENSOR -> answer(request, GetActiveSensorDeviceResp(device = sensor))
            MessageCode.PHONE_COMMAND_SET_ACTIVE_SENSOR -> {
                val device = SetActiveSensorDevice.ADAPTER.decode(payload).device
                val ok = device != SensorDevice.SENSOR_DEVICE_UNKNOWN && capturing == CameraCaptureState.NOT_CAPTURE
                if (ok) sensor = device
                answer(request, null, ok)
            }
            MessageCode.PHONE_COMMAND_GET_PHOTOGRAPHY_OPTIONS -> {
                val get = GetPhotographyOptions.ADAPTER.decode(payload)
                val values = get.option_types.associateWith<PhotographyOptionType, Any?> {
                    if (it == PhotographyOptionType.HDR_SWITCH_STATUS) hdrOf(get.function_mode) else null
                }
                answer(request, GetPhotographyOptionsResp(option_types = get.option_types,
                    value_ = PhotographyOptionMapper.map2PhotographyOptions(values)))
            }
            MessageCode.PHONE_COMMAND_SET_PHOTOGRAPHY_OPTIONS -> {
                val set = SetPhotographyOptions.ADAPTER.decode(payload)
                val values = set.value_?.let { PhotographyOptionMapper.photographyOptions2Map(set.option_types, it) }.orEmpty()
                (values[PhotographyOptionType.HDR_SWITCH_STATUS] as Boolean?)?.let { hdr[set.function_mode] = it }
                answer(request, null)
            }
            MessageCode.PHONE_COMMAND_START_CAPTURE -> start(request, CameraCaptureState.NORMAL_CAPTURE)
            MessageCode.PHONE_COMMAND_START_TIMELAPSE -> start(request, CameraCaptureState.TIMELAPSE_CAPTURE)
            MessageCode.PHONE_COMMAND_STOP_CAPTURE, MessageCode.PHONE_COMMAND_STOP_TIMELAPSE -> {
                if (capturing == CameraCaptureState.NOT_CAPTURE) return answer(request, null, false)
                capturing = CameraCaptureState.NOT_CAPTURE
                val video = "/DCIM/Camera01/VID_${files.size + 1}.insv".also { files.add(it) }
                answer(request, null)
                notify(MessageCode.CAMERA_NOTIFICATION_CAPTURE_STOPPED, NotificationCaptureStopped(video = Video(uri = video)))
            }
            MessageCode.PHONE_COMMAND_TAKE_PICTURE -> {
                if (capturing != CameraCaptureState.NOT_CAPTURE || storage.card_state != CardState.STOR_CS_PASS) {
                    return answer(request, null, false)
                }
                val image = "/DCIM/Camera01/IMG_${files.size + 1}.insp".also { files.add(it) }
                answer(request, TakePictureResponse(image = Photo(uri = image)))
            }
            MessageCode.PHONE_COMMAND_UPLOAD_GPS -> {
                gpsRecords.add(UploadGps.ADAPTER.decode(payload).gps.toByteArray())
                answer(request, null)
            }
            MessageCode.PHONE_COMMAND_GET_FILE_LIST -> {
                val get = GetFileList.ADAPTER.decode(payload)
                val page = files.toList().drop(get.start).take(get.limit)
                answer(request, GetFileListResp(uri = page, total_count = files.size))
            }
            MessageCode.PHONE_COMMAND_GET_FILEINFO_LIST -> {
                val location = GetFileInfoList.ADAPTER.decode(payload).cardLocation
                val held = if (location == storage.location) files.toList() else emptyList()
                answer(request, FileInfo_List(file_info = held.map { FileInfo(file_path = it) },
                    cardLocation = location.value))
            }
            MessageCode.PHONE_COMMAND_DELETE_FILES ->
                answer(request, DeleteFilesResp(fail_uri = DeleteFiles.ADAPTER.decode(payload).uri.filterNot { files.remove(it) }))
            MessageCode.PHONE_COMMAND_FORMAT_STORAGE -> {
                val location = FormatStorage.ADAPTER.decode(payload).location
                if (capturing != CameraCaptureState.NOT_CAPTURE || location != storage.location ||
                    storage.card_state == CardState.STOR_CS_NOCARD) return answer(request, null, false)
                files.clear()
                storage = storage.copy(card_state = CardState.STOR_CS_PASS, free_space = storage.total_space)
                answer(request, null)
                notify(MessageCode.CAMERA_NOTIFICATION_STORAGE_UPDATE, null)
            }
            MessageCode.PHONE_COMMAND_OPEN_CAMERA_WIFI -> {
                wifiOpen = true
                answer(request, OpenCameraWifiResp())
            }
            MessageCode.PHONE_COMMAND_CLOSE_CAMERA_WIFI -> {
                wifiOpen = false
                answer(request, null)
            }
            MessageCode.PHONE_COMMAND_CHECK_AUTHORIZATION -> {
                val known = CheckAuthorization.ADAPTER.decode(payload).id == appId
                answer(request, CheckAuthorizationResp(authorization_status =
                    if (known) authorization else CheckAuthorizationResp.AuthorizationStatus.UNAUTHORIZED))
            }
            MessageCode.PHONE_COMMAND_CANCEL_AUTHORIZATION -> {
                if (CancelAuthorization.ADAPTER.decode(payload).id != appId) return answer(request, null, false)
                authorization = CheckAuthorizationResp.AuthorizationStatus.UNAUTHORIZED
                answer(request, null)
            }
            MessageCode.PHONE_COMMAND_CALIBRATE_GYRO -> {
                val ok = capturing == CameraCaptureState.NOT_CAPTURE
                if (ok) gyroCalibrations++
                answer(request, null, ok)
            }
            else -> answer(request, null, false)
        }
    }

    private fun start(request: Packet, state: CameraCaptureState) {
        if (capturing != CameraCaptureState.NOT_CAPTURE || storage.card_state != CardState.STOR_CS_PASS) {
            return answer(request, null, false)
        }
        capturing = state
        answer(request, null)
    }

    private companion object {
        const val LOW_BATTERY_PERCENT = 10
    }
}
