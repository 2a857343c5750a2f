// Stand-in for the camera SDK's missing command driver com.melsatra.onecamera.OneDriver (outside code no registry
// serves). Each request gets the next sequence number and goes out over the link as (sequence, command, payload);
// replies are matched by that number. Gimbal requests carry the SDK's own PTZ payloads (fmgparser.ptz.msg.req).
// Only the members that the commands in the build call are here.
package com.melsatra.onecamera

import com.melsatra.fmg.FmgCommDelegate
import com.melsatra.fmg.fmgparser.ptz.msg.req.PtzDataReqMessage
import com.melsatra.fmg.fmgparser.ptz.msg.req.PtzEmptyReqMsg
import com.melsatra.fmg.fmgparser.ptz.msg.req.PtzMidcalReqMsg
import com.melsatra.fmg.fmgparser.ptz.msg.req.PtzSetActiveTimeReqMsg
import com.melsatra.fmg.fmgparser.ptz.msg.req.PtzSetAppStatusReqMsg
import com.melsatra.fmg.fmgparser.ptz.msg.req.PtzAiTrackerSettingsWriteReqMsg
import com.melsatra.fmg.fmgparser.ptz.msg.req.PtzButtonAbleReqMsg
import com.melsatra.fmg.fmgparser.ptz.msg.req.PtzRecModeReqMsg
import com.melsatra.fmg.response.model.FmgButtonAbleParams
import com.melsatra.fmg.response.model.FmgModel
import com.melsatra.camera.RequestOptions
import com.squareup.wire.Message
import insta360.messages.FunctionMode
import insta360.messages.FormatStorage
import insta360.messages.GetFile
import insta360.messages.GetFileExtra
import insta360.messages.GetFileFinish
import insta360.messages.GetFileInfoList
import insta360.messages.GetFileList
import insta360.messages.GetGyro
import insta360.messages.GetMultiPhotographyOptions
import insta360.messages.GetOptions
import insta360.messages.GetPhotographyOptions
import insta360.messages.IntervalRecInfo
import insta360.messages.MultiPhotographyOptionsType
import insta360.messages.OptionType
import insta360.messages.PhotographyOptionType
import insta360.messages.SensorDevice
import java.util.concurrent.atomic.AtomicInteger

open class OneDriver(private val link: Link) {

    /** The wire to the device: a camera over BLE/Wi-Fi/USB, or a gimbal over BLE. */
    fun interface Link {
        fun send(sequence: Int, command: String, payload: ByteArray)
    }

    private val sequence = AtomicInteger(0)

    @Volatile
    var isClosed = false
        private set

    private fun request(command: String, payload: ByteArray = ByteArray(0)): Int {
        check(!isClosed) { "driver closed" }
        val seq = sequence.incrementAndGet()
        link.send(seq, command, payload)
        return seq
    }

    /** A camera request carrying a Wire message: its name is the message's, its payload the encoded message. */
    private fun request(message: Message<*, *>): Int = request(message.javaClass.simpleName, message.encode())

    private fun ptz(command: String, message: PtzDataReqMessage = PtzEmptyReqMsg()): Long =
        request(command, message.packData()).toLong()

    private fun ptz(command: String, value: Int): Long = request(command, byteArrayOf(value.toByte())).toLong()

    /** Where the driver's notices go (the gimbal's answers and upgrade steps): kind, request id, code (0 done), data. */
    fun interface InfoListener {
        fun onInfo(type: Int, requestId: Long, code: Int, data: Any?)
    }

    @Volatile
    var infoListener: InfoListener? = null

    /** The gimbal link once connected: the gimbal requests it carries go to it, not out on the link by name. */
    @Volatile
    var fmgCommDelegate: FmgCommDelegate? = null

    fun driverInfoNotify(type: Int, requestId: Long, code: Number, data: Any?) {
        infoListener?.onInfo(type, requestId, code.toInt(), data)
    }

    /** A notice whose data carries its own request id. */
    fun driverInfoNotify(type: Int, code: Number, data: Any?) = driverInfoNotify(type, -1L, code, data)

    fun close() {
        isClosed = true
    }

    // Camera reads answered with a response of the same sequence number.
    fun getCloudStorageBindStatus() = request("GET_CLOUD_STORAGE_BIND_STATUS")
    fun getCloudStorageUploadStatus() = request("GET_CLOUD_STORAGE_UPLOAD_STATUS")
    fun getDarkEisStatus() = request("GET_DARK_EIS_STATUS")
    fun getEditInfoList() = request("GET_EDIT_INFO_LIST")
    fun getFirmwareVersionsInfo() = request("GET_FIRMWARE_VERSION_INFO")
    fun getFlowStateEnable() = request("GET_FLOW_STATE_ENABLE")
    fun getIntervalRecFeedbackCfg() = request("GET_INTERVAL_REC_FEEDBACK_CFG")
    fun getIntervalRecSceneCfg() = request("GET_INTERVAL_REC_SCENE_CFG")
    fun getIntervalRecStatus() = request("GET_INTERVAL_REC_STATUS")
    fun getPresetComposition() = request("GET_PRESET_COMPOSITION")
    fun getPtzTrackState() = request("GET_PTZ_TRACK_STATE")
    fun getQuickReaderStatus() = request("GET_QUICK_READER_STATUS")
    fun getSfrResult() = request("GET_SFR_RESULT")
    fun getSfrStatus() = request("GET_SFR_STATUS")

    fun formatStorage(request: FormatStorage) = request(request)
    fun getDownloadFileList(request: GetFileList) = request("GET_DOWNLOAD_FILE_LIST", request.encode())
    fun getFile(request: GetFile) = request(request)
    fun getFileExtra(request: GetFileExtra) = request(request)
    fun getFileFinish(request: GetFileFinish) = request(request)
    fun getFileInfoList(request: GetFileInfoList) = request(request)
    fun getFileList(request: GetFileList) = request(request)
    fun getFileListIncludeRecording(request: GetFileList) = request("GET_RECORDING_FILE", request.encode())
    fun getGyro(request: GetGyro) = request(request)
    fun getGyroAsync(request: GetGyro) = request(request)
    fun getIntervalRecCfg(request: IntervalRecInfo) = request("GET_INTERVAL_REC_CFG", request.encode())

    // Option reads: the numbers of the function mode and lens go out as the proto enums of the same number.
    fun getOptions(types: List<OptionType>) = request(GetOptions(option_types = types))
    fun getAllOption(types: List<OptionType>) = getOptions(types)
    fun getPhotographyOptions(functionMode: Int, types: List<PhotographyOptionType>?) =
        request(GetPhotographyOptions(function_mode = functionMode(functionMode), option_types = types.orEmpty()))
    fun getMultiVideo(functionMode: Int, sensorDevice: Int, types: List<MultiPhotographyOptionsType>?, options: RequestOptions?) =
        request(GetMultiPhotographyOptions(device = SensorDevice.fromValue(sensorDevice) ?: SensorDevice.SENSOR_DEVICE_UNKNOWN,
            function_mode = functionMode(functionMode), option_types = types.orEmpty()))
    fun getCaptureStatus(options: RequestOptions?) = request("GET_CURRENT_CAPTURE_STATUS")

    private fun functionMode(value: Int) = FunctionMode.fromValue(value) ?: FunctionMode.FUNCTION_MODE_NORMAL

    // Gimbal requests; each returns its request id.
    fun ptzAction(action: Short) = ptz("CMD_ACTION", action.toInt())
    fun ptzBackCenter() = ptz("CMD_BACK_CENTER")
    fun ptzClearAnalyticsData() = ptz("CMD_CLEAR_ETD")
    fun ptzClearBleAnalyticsData() = ptz("CMD_CLEAR_BLE_ETD")
    fun ptzGetActiveTime() = ptz("CMD_GET_ACTIVE_TIME")
    fun ptzGetAiTrackerDeviceInfo() = ptz("CMD_GET_AI_TRACKER_DEVICE_INFO")
    fun ptzGetAiTrackerSettings() = ptz("CMD_AI_TRACKER_SETTINGS_READ")
    fun ptzGetAllSettings() = ptz("CMD_SETTINGS_READ")
    fun ptzGetAnalyticsData() = ptz("CMD_GET_ETD")
    fun ptzGetBleAnalyticsData() = ptz("CMD_GET_BLE_ETD")
    fun ptzGetButtonEnableStates() = ptz("CMD_GET_BUTTON_ABLE")
    fun ptzGetDeviceInfo() = ptz("CMD_GET_DEVICE_INFO")
    fun ptzGetMidCal() = ptz("CMD_GET_MID_CAL")
    fun ptzGetTrackSensitivityMode() = ptz("CMD_GET_TRACK_SENSITIVITY")
    fun ptzGetUUID() = ptz("CMD_GET_UUID")
    fun ptzGetVerticalTrimDegree() = ptz("CMD_GET_VERTICAL_TRIM")
    fun ptzResetDefaultSettings() = ptz("CMD_RESET_DEFAULT_SETTINGS")
    fun ptzSetActiveTime(activeTime: Long) = ptz("CMD_SET_ACTIVE_TIME", PtzSetActiveTimeReqMsg(activeTime))
    fun ptzSetAppStatus(recording: Short, touch: Short) = ptz("CMD_SET_APP_STATUS", PtzSetAppStatusReqMsg(recording, touch))
    fun ptzSetCameraFacing(frame: Short) = ptz("CMD_SET_CAMERA_FACING", frame.toInt())
    fun ptzSetDwSrcEventState(enable: Boolean): Long = fmgCommDelegate?.let { gimbal ->
        sequence.incrementAndGet().toLong().also { gimbal.ptzSetDwSrcEventState(it, enable) }
    } ?: ptz("CMD_SET_DW_SRC_EVENT", if (enable) 1 else 0)
    fun ptzSetMidCal(euler: DoubleArray) = ptz("CMD_MID_CAL", PtzMidcalReqMsg(euler))
    fun ptzVibration() = ptz("CMD_VIBRATION")

    // Gimbal requests carrying the gimbal's own numbers (FmgModel), one byte each.
    private fun ptz(command: String, vararg values: FmgModel.DeviceValue) =
        request(command, ByteArray(values.size) { values[it].value.toByte() }).toLong()

    fun ptzBasketballA2G(mode: FmgModel.PtzBaksetballMode, state: FmgModel.PtzBaksetballState,
                         transition: FmgModel.PtzBaksetballTransition) = ptz("CMD_BASKETBALL_A2G", mode, state, transition)
    fun ptzGetRunControl(state: FmgModel.PtzGrfState) = ptz("CMD_GET_RUN_CONTROL", state)
    fun ptzEnableHandDrag(list: List<FmgModel.PtzHandDrag>) = ptz("CMD_ENABLE_HAND_DRAG", *list.toTypedArray())
    fun ptzDisableHandDrag(list: List<FmgModel.PtzHandDrag>) = ptz("CMD_DISABLE_HAND_DRAG", *list.toTypedArray())
    fun ptzRecModeInit(mode: FmgModel.PtzRecMode) = ptz("CMD_REC_MODE", PtzRecModeReqMsg(mode.value.toShort()))
    fun ptzSetButtonEnable(params: FmgButtonAbleParams) = ptz("CMD_BUTTON_ENABLE", PtzButtonAbleReqMsg(params.buttons))
    fun ptzSetButtonDisable(params: FmgButtonAbleParams) = ptz("CMD_BUTTON_DISABLE", PtzButtonAbleReqMsg(params.buttons))
    fun ptzAiTrackerStandbyMode(mode: FmgModel.PtzAiTrackerStandbyMode) = aiTracker("CMD_AI_TRACKER_STANDBY_MODE", mode)
    fun ptzAiTrackerOnePlamShoot(shoot: FmgModel.PtzAiTrackerOnePlamShoot) = aiTracker("CMD_AI_TRACKER_ONE_PALM_SHOOT", shoot)
    fun ptzAiTrackerAutoStandbyTime(time: FmgModel.PtzAiTrackerAutoStandbyTime) = aiTracker("CMD_AI_TRACKER_AUTO_STANDBY_TIME", time)
    private fun aiTracker(command: String, setting: FmgModel.DeviceValue) =
        ptz(command, PtzAiTrackerSettingsWriteReqMsg(setting.value.toByte()))

    fun cancelFmgUpgrade() { ptz("CMD_CANCEL_UPGRADE") }
    fun cancelFmgAITrackUpgrade() { ptz("CMD_CANCEL_AI_TRACK_UPGRADE") }
}
