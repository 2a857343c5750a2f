// Stand-in for the camera SDK's missing com.melsatra.sdk.camera.service.capture.CameraCaptureService (outside code
// no registry serves): the camera's capture service: its function mode, lens and HDR settings, starting and
// stopping a capture, GPS for the camera, and its capture status listeners, which it feeds while its scope lives
// through the SDK's collectCaptureEvents.
package com.melsatra.sdk.camera.service.capture

import com.melsatra.sdk.camera.api.param.gps.GpsInfo
import com.melsatra.sdk.camera.api.param.listener.CaptureStatusListener
import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.DeviceCoreImpl
import com.melsatra.sdk.camera.core.delegate.photography.PhotographyOptionMapper
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.FunctionType
import com.melsatra.sdk.camera.core.model.capture.CaptureStatus
import com.melsatra.sdk.camera.core.model.option.SensorMode
import com.melsatra.sdk.camera.service.capture.json.CameraAttributeManager
import com.melsatra.sdk.common.exception.CameraNotConnectedException
import com.melsatra.sdk.common.exception.InvalidModeException
import com.melsatra.sdk.common.exception.InvalidStateException
import insta360.messages.GetPhotographyOptionsResp
import insta360.messages.GetSyncCaptureModeResp
import insta360.messages.PhotographyOptionType
import insta360.messages.SensorDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class CameraCaptureService(private val core: DeviceCoreImpl, scope: CoroutineScope) {

    val captureStatusMutex = Mutex()
    val captureStatusListeners: MutableList<CaptureStatusListener> = CopyOnWriteArrayList()

    /** The camera's attribute catalog, once one is loaded. */
    @Volatile
    var manager: CameraAttributeManager? = null

    /** The camera this service drives (the app reaches it to push raw GPS records). */
    val camera: DeviceCore get() = core

    @Volatile
    private var currentMode: FunctionMode? = null

    init {
        scope.launch { collectCaptureEvents(core, this@CameraCaptureService) }
    }

    fun requireManager(): Result<CameraAttributeManager> =
        manager?.let { Result.success(it) } ?: Result.failure(InvalidStateException("camera attribute catalog not loaded"))

    fun registerCaptureStatusListener(listener: CaptureStatusListener) {
        captureStatusListeners.add(listener)
    }

    private fun connected(): Result<Unit> =
        if (core.isConnected) Result.success(Unit) else Result.failure(CameraNotConnectedException())

    /** The camera's mode, as SetSyncCaptureMode/GetSyncCaptureMode select it; modes without one can't be chosen. */
    val functionMode = CaptureOption(
        read = {
            connected().fold({ core.call<ByteArray> { getSyncCaptureMode() } }, { Result.failure(it) })
                .map { FunctionMode.syncOf(GetSyncCaptureModeResp.ADAPTER.decode(it).capture_mode).also { m -> currentMode = m } }
        },
        supported = { connected().map { FunctionMode.entries.filter { it.sync != null } } },
        write = { mode ->
            core.call<ByteArray> { setSyncCaptureMode(mode.sync!!) }.map { currentMode = mode }
        }
    )

    /** The active lens; a model whose lens can't be read offers no choice. */
    val lensType = CaptureOption(
        read = { connected().fold({ core.call<SensorMode> { getActiveSensor() } }, { Result.failure(it) }) },
        supported = {
            connected().map {
                if (core.context.cameraConfig?.supportFetchCameraSensorMode() == true) {
                    listOf(SensorMode.ALL, SensorMode.FRONT, SensorMode.REAR)
                } else {
                    emptyList()
                }
            }
        },
        write = { lens ->
            core.call<Unit> { setActiveSensor(SensorDevice.fromValue(lens.nativeValue) ?: SensorDevice.SENSOR_DEVICE_UNKNOWN) }
        }
    )

    /** HDR of the current video mode, a photography option of that mode. */
    val hdrSwitch = CaptureOption(
        read = {
            videoMode().fold({ mode ->
                core.call<ByteArray> { getPhotographyOptions(mode.proto!!, listOf(PhotographyOptionType.HDR_SWITCH_STATUS)) }
                    .map { payload ->
                        val options = GetPhotographyOptionsResp.ADAPTER.decode(payload).value_
                        options?.let {
                            PhotographyOptionMapper.photographyOptions2Map(listOf(PhotographyOptionType.HDR_SWITCH_STATUS), it)
                        }?.get(PhotographyOptionType.HDR_SWITCH_STATUS) as Boolean? ?: false
                    }
            }, { Result.failure(it) })
        },
        supported = { videoMode().map { listOf(false, true) } },
        write = { on ->
            videoMode().fold({ mode ->
                val types = listOf(PhotographyOptionType.HDR_SWITCH_STATUS)
                core.call<ByteArray> {
                    setPhotographyOptions(mode.proto!!, types,
                        PhotographyOptionMapper.map2PhotographyOptions(mapOf(PhotographyOptionType.HDR_SWITCH_STATUS to on)))
                }.map { }
            }, { Result.failure(it) })
        }
    )

    private suspend fun mode(): Result<FunctionMode> =
        currentMode?.let { Result.success(it) } ?: functionMode.getValue()

    private suspend fun videoMode(): Result<FunctionMode> = mode().mapCatching {
        if (it.functionType != FunctionType.VIDEO || it.proto == null) throw InvalidModeException(it.name, "no HDR in this mode")
        it
    }

    fun isWorking(): Boolean = core.captureDelegate.status != CaptureStatus.IDLE

    /** Starts a capture in the camera's mode, with the phone's position first when given; throws when refused. */
    suspend fun startCapture(gpsInfo: GpsInfo?) {
        connected().getOrThrow()
        if (gpsInfo != null) setGpsInfo(gpsInfo)
        core.captureDelegate.startCapture(mode().getOrThrow()).getOrThrow()
    }

    suspend fun stopCapture(gpsInfo: GpsInfo?) {
        connected().getOrThrow()
        if (gpsInfo != null) setGpsInfo(gpsInfo)
        core.captureDelegate.stopCapture().getOrThrow()
    }

    /** Sends a position as the camera's GPS record, with no speed or heading. */
    suspend fun setGpsInfo(gpsInfo: GpsInfo) {
        core.setGpsData(gpsRecord(gpsInfo))
    }

    companion object {
        /**
         * The camera's 53-byte GPS record, little-endian: whole seconds (8), milliseconds (2), 'A' for a valid fix,
         * latitude magnitude (8) and 'N'/'S', longitude magnitude (8) and 'E'/'W', speed (8), heading (8), altitude (8).
         */
        @JvmStatic
        fun gpsRecord(gps: GpsInfo, speed: Double = 0.0, bearing: Double = 0.0): ByteArray =
            ByteBuffer.allocate(53).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(gps.timestamp / 1000).putShort((gps.timestamp % 1000).toShort()).put('A'.code.toByte())
                .putDouble(Math.abs(gps.latitude)).put((if (gps.latitude >= 0) 'N' else 'S').code.toByte())
                .putDouble(Math.abs(gps.longitude)).put((if (gps.longitude >= 0) 'E' else 'W').code.toByte())
                .putDouble(speed).putDouble(bearing).putDouble(gps.altitude)
                .array()
    }
}
