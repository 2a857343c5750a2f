/*
 * Exposes a camera SDK as static calls that set it up, connect over BLE, read status, change
 * capture settings, set the camera clock and send GPS. init runs the SDK setup only once, guarded
 * by a flag and a Bluetooth check. A platform scan result is wrapped by toConnectParams and handed
 * to connect along with a CameraDevice from createCamera. Every later device call launches a
 * coroutine on the shared main-thread scope. Each one wraps its SDK calls in runCatching and
 * reports back through a single callback, passing either a result or an error.
 */
package com.renvaren.dmdplayground.devices.camera.insta360

import android.app.Application
import android.bluetooth.le.ScanResult
import android.util.Log
import com.melsatra.inskmp.insble.BleManagerCore
import com.melsatra.inskmp.insble.callback.BleStopWakeupCallbackCore
import com.melsatra.inskmp.insble.data.BleDeviceCore
import com.melsatra.sdk.camera.InstaCameraConfig
import com.melsatra.sdk.camera.InstaCameraSDK
import com.melsatra.sdk.camera.api.CameraDevice
import com.melsatra.sdk.camera.api.param.gps.GpsInfo
import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.CameraType
import com.melsatra.sdk.camera.core.model.ConnectType
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.option.BatteryData
import com.melsatra.sdk.camera.core.model.option.LocalTime
import com.melsatra.sdk.camera.core.model.option.SensorMode
import com.melsatra.sdk.camera.core.model.option.StorageData
import com.melsatra.sdk.common.callback.Callback
import com.melsatra.sdk.common.log.LogLevel
import com.clj.fastble.data.BleDevice
import com.renvaren.dmdplayground.utils.BluetoothUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File
import java.lang.reflect.Method

/**
 * Bridge to the Insta360 SDK: initialisation, BLE connection, status reads,
 * capture settings and GPS.
 */
internal object Insta360Sdk {

    /**
     * Snapshot built by fetchStatus. A battery that cannot be read shows as -1. Firmware, serial
     * or type that cannot be read show as empty strings. Lists of modes that cannot be read come
     * through as empty.
     */
    class CameraStatus(
        @JvmField val batteryLevel: Int,
        @JvmField val charging: Boolean,
        @JvmField val storage: StorageInfo?,
        @JvmField val firmware: String,
        @JvmField val serial: String,
        @JvmField val type: String,
        @JvmField val functionMode: FunctionMode?,
        @JvmField val modes: List<FunctionMode>,
        @JvmField val recording: Boolean,
        @JvmField val lensModes: List<SensorMode>,
        @JvmField val sensorMode: SensorMode?
    ) {
        /** The camera's model name, as its type reports it. */
        @JvmField val cameraName: String = type
    }

    /**
     * sdCardPresent is false only when the chosen entry's state is NO_CARD. Any other state,
     * including one not yet known, counts as present.
     */
    class StorageInfo(@JvmField val freeSpace: Long, @JvmField val totalSpace: Long, @JvmField val sdCardPresent: Boolean)

    /**
     * Error is null on success, but the result can still be null then. For example, setCaptureMode
     * returns null for any mode other than VIDEO_NORMAL.
     */
    fun interface ResultCallback<T> {
        fun onResult(result: T?, error: Throwable?)
    }

    /**
     * A null error signals success.
     */
    fun interface ErrorCallback {
        fun onError(error: Throwable?)
    }

    /**
     * Set only after InstaCameraSDK.init returns. If the Bluetooth check or the SDK throws, the
     * flag stays false and the next init call tries again.
     */
    @Volatile
    private var initialized = false

    @JvmStatic
    fun configure(application: Application, config: InstaCameraConfig) {
        // Cache and file directories are subfolders of the app's private cache and files
        // directories.
        config.setCacheDir(File(application.cacheDir, "insta360").absolutePath)
        config.setFileDir(File(application.filesDir, "insta360").absolutePath)
        config.setLogLevel(LogLevel.WARN)
    }


    /**
     * Initialise the Insta360 SDK singleton. Safe to call more than
     * once. Refuses if Bluetooth is off.
     */
    @JvmStatic
    @Synchronized
    fun init(application: Application) {
        if (initialized) return
        // Checked before the SDK is touched, so a refusal leaves nothing half started.
        if (!BluetoothUtils.isBluetoothEnabled(application)) {
            throw IllegalStateException("Bluetooth is off — SDK not started")
        }
        // The SDK hands back its config object, which configure fills in before setup goes on.
        InstaCameraSDK.init(application) { configure(application, it) }
        initialized = true
        Log.d("INSTA360-SDK", "Insta360 SDK initialised")
    }

    @JvmStatic
    fun createCamera(): CameraDevice = CameraDevice.get(ConnectType.BLE)

    @JvmStatic
    fun cameraTypeOf(type: String?): CameraType = CameraType.getForType(type)

    /** Wraps a platform scan result in the SDK's BLE device type. */
    @JvmStatic
    fun toConnectParams(result: ScanResult): BleDeviceCore {
        // scanRecord can be null. In that case the name, raw bytes, manufacturer data and service
        // UUIDs are all passed as null.
        val record = result.scanRecord
        // The timestamp given is the time of wrapping, not the time the scan result arrived.
        val bleDevice = BleDevice(
            result.device,
            record?.deviceName,
            result.rssi,
            record?.bytes,
            System.currentTimeMillis(),
            record?.manufacturerSpecificData,
            record?.serviceUuids,
            false
        )
        return BleDeviceCore(bleDevice, null, null, null, null, null, null, null)
    }

    @JvmStatic
    fun connect(device: CameraDevice, core: BleDeviceCore, callback: ErrorCallback) {
        // On success the callback receives onError(null); on failure it receives the throwable.
        // Success and failure share one callback shape.
        device.connectBle(core, true, object : Callback<Unit> {
            override fun onSuccess(result: Unit) {
                callback.onError(null)
            }

            override fun onThrowable(throwable: Throwable) {
                callback.onError(throwable)
            }
        })
    }

    /** Stop wake-on-BLE advertising. */
    @JvmStatic
    fun stopWakeUp() {
        // Any throwable from the SDK call is logged and swallowed. Failures reported by the SDK's
        // callback are only logged, so the caller never hears of them.
        try {
            BleManagerCore.stopWakeupAdvertise(object : BleStopWakeupCallbackCore() {
                override fun stopWakeupSuccess() {}
                override fun stopWakeupError(errorCode: Int) {
                    Log.w("INSTA360-SDK", "stop wake-up advertise failed: $errorCode")
                }
            })
        } catch (t: Throwable) {
            Log.w("INSTA360-SDK", "stop wake-up advertise threw: ${t.message}")
        }
    }

    /** Battery level as a percentage clamped to 0..100; without a scale the level is taken as is. */
    @JvmStatic
    fun batteryLevelOf(data: BatteryData): Int {
        val scale = data.scale
        val level = data.level
        // The result is a percentage by integer division, clamped. Level 37 with scale 50 gives
        // 74. Level 1 with scale 3 gives 33. Scale 0 with level 120 gives 100.
        return (if (scale > 0) level * 100 / scale else level).coerceIn(0, 100)
    }

    @JvmStatic
    fun storageInfoOf(list: List<StorageData>?): StorageInfo? {
        if (list.isNullOrEmpty()) return null
        // Prefers the first SD-card entry. With no SD entry, the first entry in the list is used.
        val sd = list.firstOrNull { it.fileLocation == StorageData.FileLocation.SD } ?: list[0]
        return StorageInfo(sd.free, sd.total, sd.state != StorageData.State.NO_CARD)
    }

    @JvmStatic
    fun fetchStatus(device: CameraDevice, callback: ResultCallback<CameraStatus>) {
        // The callback runs on the main thread, after the caller has returned.
        scope.launch {
            // Most reads use getOrNull, so a single unreadable value becomes a default instead of
            // failing the whole status. Only an exception thrown outside those results reaches the
            // callback as an error.
            val result = runCatching {
                checkLensType(device)
                val system = device.system
                val capture = device.capture
                val battery = system.getBatteryData().getOrNull()
                val percent = battery?.let(::batteryLevelOf) ?: -1
                val charging = battery?.isCharging == true
                val storage = storageInfoOf(system.getStorageDataList().getOrNull())
                val firmware = system.getFirmwareRevision().getOrNull().orEmpty()
                val serial = system.getSerialNumber().getOrNull().orEmpty()
                // UNKNOWN is turned into an empty string, the same as a failed read.
                val type = system.getCameraType().getOrNull()
                    ?.takeIf { it != CameraType.UNKNOWN }?.type.orEmpty()
                CameraStatus(
                    percent,
                    charging,
                    storage,
                    firmware,
                    serial,
                    type,
                    capture.functionMode.getValue().getOrNull(),
                    supportedFunctionModes(device),
                    capture.isWorking(),
                    capture.lensType.getSupported().getOrNull()
                        ?.filter { it != SensorMode.UNKNOWN }.orEmpty(),
                    capture.lensType.getValue().getOrNull()
                )
            }
            callback.onResult(result.getOrNull(), result.exceptionOrNull())
        }
    }

    /**
     * Sets the lens type when it differs from the current one and the
     * camera lists it as supported. A null lens type does nothing.
     */
    private suspend fun setLensType(device: CameraDevice, lensType: SensorMode?) {
        if (lensType == null) return
        val option = device.capture.lensType
        // An unreadable current value counts as different, so the lookup of supported values goes
        // ahead.
        if (option.getValue().getOrNull() == lensType) return
        // Skips silently when the supported list cannot be read or does not contain the requested
        // type.
        val supported = option.getSupported().getOrNull() ?: return
        if (!supported.contains(lensType)) return
        // getOrThrow pushes a failed write into the caller's runCatching, which then reports it as
        // the callback's error.
        option.setValue(lensType).getOrThrow()
    }

    /** Reads the lens type once and logs when it cannot be read. */
    private suspend fun checkLensType(device: CameraDevice) {
        // The value read here is thrown away; the call only logs a failed read.
        device.capture.lensType.getValue()
            .onFailure { Log.w("INSTA360-SDK", "lens type unreadable: ${it.message}") }
    }

    private suspend fun supportedFunctionModes(device: CameraDevice): List<FunctionMode> {
        val option = device.capture.functionMode
        // A failed read is logged and becomes an empty list. Modes without capture support are
        // dropped.
        return option.getSupported()
            .onFailure { Log.w("INSTA360-SDK", "supported modes unreadable: ${it.message}") }
            .getOrNull().orEmpty()
            .filter { it.isCaptureSupported }
    }

    @JvmStatic
    fun setCaptureMode(
        device: CameraDevice,
        lensType: SensorMode?,
        functionMode: FunctionMode,
        hdr: Boolean,
        callback: ResultCallback<Boolean>
    ) {
        scope.launch {
            val result = runCatching {
                checkLensType(device)
                // Lens type before the function mode.
                setLensType(device, lensType)
                val option = device.capture.functionMode
                // Writes only when the value differs, so an unreadable current value also leads to
                // a write.
                if (option.getValue().getOrNull() != functionMode) {
                    option.setValue(functionMode).getOrThrow()
                }
                // HDR is handled only for VIDEO_NORMAL. The block's value, true or false depending
                // on whether HDR is supported, becomes the callback result.
                if (functionMode == FunctionMode.VIDEO_NORMAL) {
                    val hdrOption = device.capture.hdrSwitch
                    // HDR counts as supported only if true is among its supported values.
                    val supportsHdr = hdrOption.getSupported().getOrNull()?.contains(true) == true
                    // Asks for HDR off only when the camera offers HDR; otherwise the hdr argument
                    // is ignored.
                    if (supportsHdr && hdrOption.getValue().getOrNull() != hdr) {
                        hdrOption.setValue(hdr).getOrThrow()
                    }
                    supportsHdr
                } else null
            }
            callback.onResult(result.getOrNull(), result.exceptionOrNull())
        }
    }

    @JvmStatic
    fun applyLensMode(device: CameraDevice, lensType: SensorMode, callback: ResultCallback<List<FunctionMode>>) {
        scope.launch {
            val result = runCatching {
                checkLensType(device)
                // The returned modes are read after the lens change, so they reflect the new lens.
                setLensType(device, lensType)
                supportedFunctionModes(device)
            }
            callback.onResult(result.getOrNull(), result.exceptionOrNull())
        }
    }

    @JvmStatic
    fun setCameraTime(device: CameraDevice, epochSeconds: Long, zoneOffset: Int, callback: ErrorCallback) {
        scope.launch {
            val result = runCatching {
                // A failed write is thrown and reaches the callback as its error.
                device.system.setLocalTime(LocalTime(epochSeconds, zoneOffset)).getOrThrow()
            }
            callback.onError(result.exceptionOrNull())
        }
    }

    /**
     * Sends one GPS sample: as raw data through the DeviceCore when it can
     * be reached, otherwise as a GpsInfo through the capture.
     */
    @JvmStatic
    fun pushGps(device: CameraDevice, gps: GpsSampleFilter.GpsSample, callback: ErrorCallback) {
        scope.launch {
            val result = runCatching {
                // Returns null after any earlier reflection failure, which sends every later
                // sample down the fallback path.
                val core = findDeviceCore(device.capture)
                if (core != null) {
                    // The raw bytes come from GpsSampleFilter.toBytes and go straight to the core.
                    core.setGpsData(GpsSampleFilter.toBytes(gps))
                } else {
                    device.capture.setGpsInfo(gps.toGpsInfo()!!)
                }
            }
            callback.onError(result.exceptionOrNull())
        }
    }

    @JvmStatic
    fun startCapture(device: CameraDevice, gpsAtStart: GpsSampleFilter.GpsSample?, callback: ErrorCallback) {
        scope.launch {
            val result = runCatching {
                // A null start sample is passed as a null GpsInfo.
                device.capture.startCapture(gpsAtStart.toGpsInfo())
            }
            callback.onError(result.exceptionOrNull())
        }
    }

    @JvmStatic
    fun stopCapture(device: CameraDevice, gpsAtStop: GpsSampleFilter.GpsSample?, callback: ErrorCallback) {
        scope.launch {
            val result = runCatching {
                device.capture.stopCapture(gpsAtStop.toGpsInfo())
            }
            callback.onError(result.exceptionOrNull())
        }
    }

    /**
     * Once set it is never cleared, so the reflection path stays off for the life of the process.
     */
    @Volatile
    private var reflectionFailed = false

    @Volatile
    private var getCameraMethod: Method? = null

    /**
     * Reaches the capture's DeviceCore through its getCamera() method,
     * found once by reflection and cached. If it cannot be reached the
     * lookup is switched off for good and GPS goes through setGpsInfo,
     * without speed and heading.
     */
    private fun findDeviceCore(capture: Any): DeviceCore? {
        if (reflectionFailed) return null
        return try {
            // Uses the cached method when there is one. Otherwise it searches once and marks the
            // method accessible so a non-public getCamera can be called.
            val method = getCameraMethod ?: findGetCamera(capture.javaClass)?.also {
                it.isAccessible = true
                getCameraMethod = it
            } ?: run {
                reflectionFailed = true
                Log.w("INSTA360-SDK", "SDK capture has no getCamera(): GPS goes without speed and heading")
                return null
            }
            // If the call returns something other than a DeviceCore, the result is null but the
            // failure flag is not set, so the next call tries again.
            method.invoke(capture) as? DeviceCore
        } catch (t: Throwable) {
            // Any throwable, including one from inside getCamera, turns the lookup off for good.
            reflectionFailed = true
            Log.w("INSTA360-SDK", "SDK DeviceCore unreachable (${t.javaClass.simpleName}): GPS goes without speed and heading")
            null
        }
    }

    /**
     * The first method named getCamera on this class or on any class behind
     * it that takes no arguments and returns a DeviceCore.
     */
    private fun findGetCamera(start: Class<*>): Method? {
        var clazz: Class<*>? = start
        while (clazz != null) {
            // declaredMethods is used so that non-public methods are found. Checking the return
            // type keeps out any unrelated getCamera.
            clazz.declaredMethods.firstOrNull {
                it.name == "getCamera" &&
                    it.parameterTypes.isEmpty() &&
                    DeviceCore::class.java.isAssignableFrom(it.returnType)
            }?.let { return it }
            // Walks the superclass chain up to Object. Interfaces are not searched.
            clazz = clazz.superclass
        }
        return null
    }

    /**
     * SupervisorJob keeps one failed job from cancelling the scope and with it every later call.
     * The Main dispatcher means every callback runs on the main thread (the client and its views
     * take them there, as with the older bridge).
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Keeps latitude, longitude, altitude and timestamp from the sample. A null sample gives null.
     */
    private fun GpsSampleFilter.GpsSample?.toGpsInfo(): GpsInfo? =
        this?.let { GpsInfo(latitude, longitude, altitude, timestamp) }
}
