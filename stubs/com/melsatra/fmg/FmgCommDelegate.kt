// Stand-in for the camera SDK's missing gimbal link com.melsatra.fmg.FmgCommDelegate (outside code no registry
// serves). It holds what the SDK's own pieces of it (the fmg callbacks and tasks) share: the connect sequence (MTU,
// the extra OTA characteristic, the PTZ characteristic, handshake, heartbeat), one PTZ request at a time answered by
// the gimbal's next notified packet (or a frame of 0 when none comes in time), the event-log reads, the reset to
// defaults and the firmware upgrade steps; results go to the driver's notices. Its tasks run one at a time on one
// thread, as the pieces take for granted. The gimbal is a device: its GATT is whatever Gatt the delegate is given.
package com.melsatra.fmg

import com.melsatra.camera.listener.IFmgConnectSyncListener
import com.melsatra.camera.listener.IFmgHandShakeListener
import com.melsatra.fmg.fmgparser.ota.ExtraBleUpgradeResultParser
import com.melsatra.fmg.fmgparser.ota.OtaFirmwarePacketPack
import com.melsatra.fmg.fmgparser.ota.OtaStatus
import com.melsatra.fmg.fmgparser.ptz.PtzDataPacket
import com.melsatra.fmg.fmgparser.ptz.msg.req.PtzShakeHandReqMsg
import com.melsatra.fmg.response.FmgGetAnalyticsDataResp
import com.melsatra.fmg.response.FmgOTACompleteResp
import com.melsatra.fmg.response.FmgOTAProgressChangedResp
import com.melsatra.fmg.response.model.FmgAnalyticsParams
import com.melsatra.fmg.response.model.FmgBleAnalyticsParams
import com.melsatra.inskmp.insble.BleLogCore
import com.melsatra.inskmp.insble.callback.BleIndicateCallbackCore
import com.melsatra.inskmp.insble.callback.BleMtuChangedCallbackCore
import com.melsatra.inskmp.insble.callback.BleNotifyCallbackCore
import com.melsatra.inskmp.insble.callback.BleWriteCallbackCore
import com.melsatra.inskmp.insble.data.BleDeviceCore
import com.melsatra.inskmp.insble.exception.BleExceptionCore
import com.melsatra.onecamera.OneDriver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref

class FmgCommDelegate(val mOneDriver: OneDriver, private val gatt: Gatt) {

    /** The gimbal's GATT as the SDK's BLE core reaches it. */
    interface Gatt {
        fun setMtu(device: BleDeviceCore, mtu: Int, callback: BleMtuChangedCallbackCore)
        fun notify(device: BleDeviceCore, characteristic: String, callback: BleNotifyCallbackCore)
        fun indicate(device: BleDeviceCore, characteristic: String, callback: BleIndicateCallbackCore)
        fun write(device: BleDeviceCore, characteristic: String, data: ByteArray, callback: BleWriteCallbackCore)
    }

    fun interface IRequestCallback {
        fun onRequestCallback(requestId: Long, packet: PtzDataPacket)
    }

    interface RegisterBleCallback {
        fun onRegisterSuccess()
        fun onRegisterFailure(exception: BleExceptionCore)
    }

    enum class FmgUpgradeStep { RESET, SHAKE_HAND, UPDATE_INFO, UPDATING, UPDATED, REBOOT }

    interface FmgUpgradeStepCallback {
        fun onFmgUpgradeStepSuccess(step: FmgUpgradeStep, requestId: Long, packet: PtzDataPacket)
    }

    /** One PTZ request: written to the gimbal; its answer, or a frame of 0, goes to the callback. */
    inner class PtzRequestTask(val requestId: Long, val packet: PtzDataPacket, val callback: IRequestCallback) {
        suspend fun execute() {
            val characteristic = mPtzWriteCharacteristic
            if (characteristic == null || !writeBle(characteristic, packet.pack())) {
                mSerialTask.answer(this, PtzDataPacket(packet.cmd, 0))
            }
        }
    }

    /** The PTZ requests waiting, and the one the gimbal is answering. */
    inner class SerialTask {
        private val waiting = ArrayDeque<PtzRequestTask>()
        private var current: PtzRequestTask? = null

        suspend fun add(task: PtzRequestTask) {
            waiting.add(task)
            if (current == null) next()
        }

        private suspend fun next() {
            val task = waiting.removeFirstOrNull() ?: return
            current = task
            postDelayed(REQUEST_TIMEOUT_MS) { answer(task, PtzDataPacket(task.packet.cmd, 0)) }
            NextPtzTaskRunner(task).invoke()
        }

        /** The answer to the task asked: a late answer, or one when nothing is asked, is dropped. */
        suspend fun answer(task: PtzRequestTask?, packet: PtzDataPacket) {
            if (task == null || task !== current) return
            current = null
            task.callback.onRequestCallback(task.requestId, packet)
            next()
        }

        fun current() = current
    }

    private val executor = Executors.newSingleThreadExecutor { Thread(it, TAG).apply { isDaemon = true } }
    private val scope = CoroutineScope(SupervisorJob() + executor.asCoroutineDispatcher())
    private val mSerialTask = SerialTask()
    private var heartBeat: Job? = null

    val mWriteBleResult = AtomicBoolean(false)
    var mBleDevice: BleDeviceCore? = null
    var mPtzWriteCharacteristic: String? = null
    var mFmgUpgradeBean: FmgUpgradeBean? = null
    var mFmgUpgradeStepCallback: FmgUpgradeStepCallback? = null
    var indexPackage = 0

    fun post(task: suspend () -> Unit) {
        scope.launch { task() }
    }

    fun postDelayed(delayMillis: Long, task: suspend () -> Unit) {
        scope.launch { delay(delayMillis); task() }
    }

    fun close() {
        scope.cancel()
        executor.shutdown()
    }

    // Connect: MTU, then the extra OTA characteristic, then the PTZ one, then the handshake (PtzMtuChangedCallback on).
    fun ptzConnectSync(device: BleDeviceCore, syncListener: IFmgConnectSyncListener?) {
        mBleDevice = device
        gatt.setMtu(device, MTU, PtzMtuChangedCallback(syncListener, this, device))
    }

    fun registerExtraBleUpgrade(device: BleDeviceCore, callback: RegisterBleCallback) =
        gatt.indicate(device, EXTRA_OTA_CHARACTERISTIC, RegisterExtraBleUpgradeCallback(callback, this))

    fun connectPtzService(device: BleDeviceCore, syncListener: IFmgConnectSyncListener?) =
        registerPtzBle(device, PtzConnectRegisterCallback(this, syncListener))

    fun registerPtzBle(device: BleDeviceCore?, callback: RegisterBleCallback) {
        val delegate = this
        gatt.notify(device ?: return callback.onRegisterFailure(BleExceptionCore(0, "no gimbal")), PTZ_NOTIFY_CHARACTERISTIC,
            object : BleNotifyCallbackCore() {
                override fun onNotifySuccess() {
                    mPtzWriteCharacteristic = PTZ_WRITE_CHARACTERISTIC
                    callback.onRegisterSuccess()
                }

                override fun onNotifyFailure(exception: BleExceptionCore) = callback.onRegisterFailure(exception)

                override fun onCharacteristicChanged(data: ByteArray) {
                    post { NotifyPtzCharacteristicChanged(data, delegate).invoke() }
                }
            })
    }

    fun ptzHandShake(listener: IFmgHandShakeListener) =
        request(PtzDataPacket(PtzDataPacket.CMD_SHAKE_HAND, 0, PtzShakeHandReqMsg(PROTOCOL, PHONE_BRAND, BPS).packData()), 0) { _, packet ->
            if (packet.frame.toInt() == PtzDataPacket.FRAME_DONE) listener.onHandShakeSuccess() else listener.onHandShakeError(packet.frame.toInt())
        }

    /** A heartbeat every HEART_BEAT_MS while the link lasts; one the gimbal doesn't answer is logged. */
    fun ptzStartHeartBeat() {
        heartBeat?.cancel()
        heartBeat = scope.launch {
            while (isActive) {
                delay(HEART_BEAT_MS)
                request(PtzDataPacket(PtzDataPacket.CMD_HEART_BEAT, 0), 0) { _, packet ->
                    if (packet.frame.toInt() != PtzDataPacket.FRAME_DONE) BleLogCore.w("ptz heartbeat missed, frame = ${formatValueToHex(packet.frame)}")
                }
            }
        }
    }

    private fun request(packet: PtzDataPacket, requestId: Long, callback: IRequestCallback) =
        post { mSerialTask.add(PtzRequestTask(requestId, packet, callback)) }

    /** A PTZ notification: the answer to the request being asked. */
    suspend fun onPtzResponse(data: ByteArray) {
        val packet = PtzDataPacket.parse(data) ?: return BleLogCore.e("ptz packet invalid, ${data.size} bytes")
        mSerialTask.answer(mSerialTask.current(), packet)
    }

    private suspend fun writeBle(characteristic: String, data: ByteArray): Boolean {
        val device = mBleDevice ?: return false
        return suspendCoroutine { continuation ->
            val isResumed = Ref.ObjectRef<AtomicBoolean>().apply { element = AtomicBoolean(false) }
            gatt.write(device, characteristic, data, WriteBleCallback(isResumed, this, continuation))
        }
    }

    fun onRequestError(type: Int, code: Short, data: Any?) = mOneDriver.driverInfoNotify(type, code, data)

    // Requests the driver hands over.
    fun ptzSetDwSrcEventState(requestId: Long, enable: Boolean) = request(PtzDataPacket(PtzDataPacket.CMD_SET_DW_SRC_EVENT, 0,
        byteArrayOf(if (enable) 1 else 0)), requestId, DwSrcEventStateCallback(enable, this))

    // Settings.
    fun ptzResetDefaultSettings(requestId: Long) {
        val packet = PtzDataPacket(PtzDataPacket.CMD_RESET_DEFAULT_SETTINGS, 0)
        request(packet, requestId, PtzResetDefaultSettingsCallback(packet, this))
    }

    // The event log, one kind after another (the callbacks chain them), one page per request.
    fun ptzGetAnalyticsData(requestId: Long) = ptzGetEtdItemFastPowerOn(requestId, FmgAnalyticsParams(ANALYTICS_EVENTS), 0)

    private fun etd(cmd: Short, kind: Int, requestId: Long, startIndex: Int, callback: IRequestCallback) =
        request(PtzDataPacket(cmd, 0, byteArrayOf(kind.toByte(), startIndex.toByte(), (startIndex shr 8).toByte())), requestId, callback)

    private fun etd(kind: Int, requestId: Long, startIndex: Int, callback: IRequestCallback) =
        etd(PtzDataPacket.CMD_GET_ETD, kind, requestId, startIndex, callback)

    fun ptzGetEtdItemFastPowerOn(requestId: Long, params: FmgAnalyticsParams, startIndex: Int) =
        etd(PtzDataPacket.ETD_FAST_POWER_ON, requestId, startIndex, PtzGetEtdItemFastPowerOnCallback(startIndex, params, this))
    fun ptzGetEtdItemKeyPowerOn(requestId: Long, params: FmgAnalyticsParams, startIndex: Int) =
        etd(PtzDataPacket.ETD_KEY_POWER_ON, requestId, startIndex, PtzGetEtdItemKeyPowerOnCallback(startIndex, params, this))
    fun ptzGetEtdItemFastPowerOff(requestId: Long, params: FmgAnalyticsParams, startIndex: Int) =
        etd(PtzDataPacket.ETD_FAST_POWER_OFF, requestId, startIndex, PtzGetEtdItemFastPowerOffCallback(startIndex, params, this))
    fun ptzGetEtdItemKeyPowerOff(requestId: Long, params: FmgAnalyticsParams, startIndex: Int) =
        etd(PtzDataPacket.ETD_KEY_POWER_OFF, requestId, startIndex, PtzGetEtdItemKeyPowerOffCallback(startIndex, params, this))
    fun ptzGetEtdItemForcePowerOff(requestId: Long, params: FmgAnalyticsParams, startIndex: Int) =
        etd(PtzDataPacket.ETD_FORCE_POWER_OFF, requestId, startIndex, PtzGetEtdItemForcePowerOffCallback(startIndex, params, this))
    fun ptzGetEtdItemErrorState(requestId: Long, params: FmgAnalyticsParams, startIndex: Int) =
        etd(PtzDataPacket.ETD_ERROR_STATE, requestId, startIndex, PtzGetEtdItemErrorStateCallback(startIndex, params, this))
    fun ptzGetEtdItemCfState(requestId: Long, params: FmgAnalyticsParams, startIndex: Int) =
        etd(PtzDataPacket.ETD_CF, requestId, startIndex, PtzGetEtdItemCfStateCallback(startIndex, params, this))
    fun ptzGetEtdItemYaw360State(requestId: Long, params: FmgAnalyticsParams, startIndex: Int) =
        etd(PtzDataPacket.ETD_YAW_360, requestId, startIndex, PtzGetEtdItemYaw360StateCallback(startIndex, params, this))

    /** The BLE event log (quick starts), delivered once read. */
    fun ptzGetBleAnalyticsData(requestId: Long) = ptzGetEtdBleQuickStart(requestId, FmgBleAnalyticsParams(ANALYTICS_EVENTS), 0)

    fun ptzGetEtdBleQuickStart(requestId: Long, params: FmgBleAnalyticsParams, startIndex: Int) =
        etd(PtzDataPacket.CMD_GET_BLE_ETD, PtzDataPacket.ETD_BLE_QUICK_START, requestId, startIndex,
            PtzGetEtdBleQuickStartCallback({ mOneDriver.driverInfoNotify(INFO_BLE_ANALYTICS, requestId, 0,
                FmgGetAnalyticsDataResp(requestId, null, params)) }, startIndex, params, this))

    // Firmware upgrade: each step is one request; its acknowledgement (frame 0x80) starts the next (StepSuccessTask).
    private fun step(cmd: Short, step: FmgUpgradeStep, requestId: Long, callback: FmgUpgradeStepCallback?, payload: ByteArray = ByteArray(0)) =
        request(PtzDataPacket(cmd, 0, payload), requestId) { id, packet ->
            if (packet.frame.toInt() == PtzDataPacket.FRAME_DONE) callback?.onFmgUpgradeStepSuccess(step, id, packet)
            else notifyOTAError(id, packet.frame.toInt())
        }

    fun ptzUpdateReset(requestId: Long, callback: FmgUpgradeStepCallback?) =
        step(PtzDataPacket.CMD_UPDATE_RESET, FmgUpgradeStep.RESET, requestId, callback)
    fun ptzUpdateHandShakeStep1(requestId: Long, callback: FmgUpgradeStepCallback) =
        step(PtzDataPacket.CMD_UPDATE_SHAKE_HAND, FmgUpgradeStep.SHAKE_HAND, requestId, callback)
    fun ptzUpdateInfo(requestId: Long, part: ByteArray?, callback: FmgUpgradeStepCallback) =
        step(PtzDataPacket.CMD_UPDATE_INFO, FmgUpgradeStep.UPDATE_INFO, requestId, callback, uint32(part?.size ?: 0))
    fun ptzUpdated(requestId: Long, callback: FmgUpgradeStepCallback) =
        step(PtzDataPacket.CMD_UPDATED, FmgUpgradeStep.UPDATED, requestId, callback)
    fun ptzUpdateReboot(requestId: Long, callback: FmgUpgradeStepCallback) =
        step(PtzDataPacket.CMD_UPDATE_REBOOT, FmgUpgradeStep.REBOOT, requestId, callback)

    /** The part from offset on, UPDATE_CHUNK bytes a request; progress after each, UPDATING done after the last. */
    fun ptzUpdating(requestId: Long, part: ByteArray, offset: Int, callback: FmgUpgradeStepCallback) {
        val chunk = part.copyOfRange(offset, minOf(offset + UPDATE_CHUNK, part.size))
        request(PtzDataPacket(PtzDataPacket.CMD_UPDATING, 0, uint32(offset) + chunk), requestId) { id, packet ->
            if (packet.frame.toInt() != PtzDataPacket.FRAME_DONE) return@request notifyOTAError(id, packet.frame.toInt())
            mFmgUpgradeBean?.addUploadedDataSize(chunk.size)
            notifyOTAProgressChanged(id)
            if (offset + chunk.size < part.size) ptzUpdating(id, part, offset + chunk.size, callback)
            else callback.onFmgUpgradeStepSuccess(FmgUpgradeStep.UPDATING, id, packet)
        }
    }

    /** The extra BLE firmware, in packets on the extra OTA characteristic; the gimbal indicates the result. */
    fun startExtraBleUpgrade(requestId: Long, firmware: ByteArray) {
        val bean = mFmgUpgradeBean ?: return notifyOTAError(requestId, OtaStatus.OTA_FLOW_ERR.toInt())
        OtaFirmwarePacketPack.pack(firmware, UPDATE_CHUNK, ExtraBleFirmwarePacketListener(this, bean, requestId))
    }

    suspend fun writeExtraBleData(requestId: Long, data: ByteArray) {
        if (!writeBle(EXTRA_OTA_CHARACTERISTIC, data)) notifyOTAError(requestId, OtaStatus.OTA_RESPONSE_ERR.toInt())
    }

    fun onExtraBleUpgradeNotify(data: ByteArray?) {
        val requestId = mFmgUpgradeBean?.requestId ?: return
        ExtraBleUpgradeResultParser.INSTANCE.parse(data ?: return, object : ExtraBleUpgradeResultParser.IOtaParseCallback {
            override fun onUpdateSuccess() = notifyOTASuccess(requestId)
            override fun onUpdateFail(status: Short) = notifyOTAError(requestId, status.toInt())
            override fun onParserError() = BleLogCore.e("extra ble upgrade result invalid")
        })
    }

    fun notifyOTAProgressChanged(requestId: Long) = mOneDriver.driverInfoNotify(INFO_OTA, requestId, 0,
        FmgOTAProgressChangedResp(requestId, mFmgUpgradeBean?.progress ?: 0f))

    fun notifyOTASuccess(requestId: Long) = mOneDriver.driverInfoNotify(INFO_OTA, requestId, 0, FmgOTACompleteResp(requestId, 0))

    fun notifyOTAError(requestId: Long, errorCode: Int) =
        mOneDriver.driverInfoNotify(INFO_OTA, requestId, errorCode, FmgOTACompleteResp(requestId, errorCode))

    private fun uint32(value: Int) = byteArrayOf(value.toByte(), (value shr 8).toByte(), (value shr 16).toByte(), (value shr 24).toByte())

    companion object {
        const val TAG = "FmgCommDelegate"

        // No file gives the gimbal's characteristics or the numbers of these notices: the stand-in gimbal's.
        const val PTZ_NOTIFY_CHARACTERISTIC = "ptz-notify"
        const val PTZ_WRITE_CHARACTERISTIC = "ptz-write"
        const val EXTRA_OTA_CHARACTERISTIC = "extra-ota"
        const val INFO_OTA = 1030
        const val INFO_BLE_ANALYTICS = 1026

        const val MTU = 247
        const val REQUEST_TIMEOUT_MS = 3_000L
        const val HEART_BEAT_MS = 2_000L
        const val UPDATE_CHUNK = 200
        const val ANALYTICS_EVENTS = 32
        private const val PROTOCOL: Short = 1
        private const val PHONE_BRAND: Short = 0
        private const val BPS = 0L

        @JvmStatic
        fun formatValueToHex(value: Short) = "0x%02X".format(value.toInt() and 0xFFFF)
    }
}

/** The task that handles one acknowledged upgrade step. */
internal fun fmgUpgradeStepSuccess(step: FmgCommDelegate.FmgUpgradeStep, packet: PtzDataPacket, delegate: FmgCommDelegate,
                                   requestId: Long): suspend () -> Unit = StepSuccessTask(step, packet, delegate, requestId)
