package com.renvaren.dmdplayground.devices.camera.insta360

import android.app.Application
import android.bluetooth.le.ScanResult
import android.util.Log
import com.melsatra.inskmp.insble.BleManagerCore
import com.melsatra.inskmp.insble.callback.BleStopWakeupCallbackCore
import com.melsatra.inskmp.insble.data.BleDeviceCore
import com.melsatra.sdk.camera.InstaCameraSDK
import com.melsatra.sdk.camera.api.CameraDevice
import com.melsatra.sdk.camera.core.model.CameraType
import com.melsatra.sdk.camera.core.model.ConnectType
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.option.BatteryData
import com.melsatra.sdk.camera.core.model.option.SensorMode
import com.melsatra.sdk.camera.core.model.option.StorageData
import com.melsatra.sdk.common.callback.Callback
import com.melsatra.sdk.common.log.LogLevel
import com.clj.fastble.data.BleDevice
import com.renvaren.dmdplayground.utils.BtUtils
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Bridges the Insta360 SDK's suspend API to plain callbacks. All async work runs on [scope]
 * (main dispatcher) and reports back through [Done] / [Value].
 */
object Insta360SdkBridge {

    private const val TAG = "INSTA360-SDK"

    /** Completion callback for BLE/command work: null on success, the SDK throwable otherwise. */
    interface Done {
        fun onDone(error: Throwable?)
    }

    /** Result callback: the value on success (null on failure) and the error, if any. */
    interface Value<T> {
        fun onResult(value: T?, error: Throwable?)
    }

    /**
     * SupervisorJob keeps one failed job from cancelling the others. The Main dispatcher means
     * every callback runs on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @Volatile
    private var initialised = false

    /** Initialise the SDK once. Throws if Bluetooth is off. */
    @JvmStatic
    @Synchronized
    @Throws(IOException::class)
    fun ensureInit(app: Application) {
        if (initialised) return
        // check raises IllegalStateException and leaves initialised false, so a call after
        // Bluetooth is turned on retries.
        check(BtUtils.isEnabled(app)) { "Bluetooth is off — SDK not started" }
        InstaCameraSDK.init(app) {
            cacheDir = File(app.cacheDir, "insta360").absolutePath
            fileDir = File(app.filesDir, "insta360").absolutePath
            logLevel = LogLevel.WARN
        }
        // Set only after init returns, so a failed init leaves the flag false and the next call
        // tries again.
        initialised = true
        Log.d(TAG, "Insta360 SDK initialised")
    }

    /** Map an Android [ScanResult] to the SDK [BleDeviceCore]; scan-record fields may be null. */
    @JvmStatic
    fun bleDeviceFrom(result: ScanResult): BleDeviceCore {
        val record = result.scanRecord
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
        // Only the scanned BleDevice is passed; the remaining constructor arguments are null.
        return BleDeviceCore(bleDevice, null, null, null, null, null, null, null)
    }

    /** A fresh BLE camera instance. */
    @JvmStatic
    fun newBleCamera(): CameraDevice = CameraDevice.get(ConnectType.BLE)

    /** Connect a hinted BLE device. */
    @JvmStatic
    fun connect(device: CameraDevice, hint: BleDeviceCore, done: Done) {
        device.connectBle(hint, true, object : Callback<Unit> {
            override fun onSuccess(value: Unit) = done.onDone(null)
            override fun onThrowable(throwable: Throwable) = done.onDone(throwable)
        })
    }

    /** Read the lens type once, logging if it is unreadable. Every job calls this first. */
    private suspend fun primeLens(device: CameraDevice) {
        // A failed read is only logged, never thrown, so the job goes on.
        device.capture.lensType.getValue().onFailure { Log.w(TAG, "lens type unreadable: ${it.message}") }
    }

    /**
     * Make [lens] the active lens. No-op when it is null, already active or not supported;
     * otherwise awaits the switch.
     */
    private suspend fun applyLens(device: CameraDevice, lens: SensorMode?) {
        lens ?: return
        val param = device.capture.lensType
        // If the current lens can't be read, this comparison fails and the switch is still
        // attempted.
        if (param.getValue().getOrNull() == lens) return
        // An unreadable supported list skips the switch silently instead of failing.
        if (param.getSupported().getOrNull()?.contains(lens) != true) return
        // A rejected switch throws here and reaches the callback as the error.
        param.setValue(lens).getOrThrow()
    }

    /** Supported function modes, trimmed to those that support capture. */
    private suspend fun supportedModes(device: CameraDevice): List<FunctionMode> =
        device.capture.functionMode.getSupported()
            .onFailure { Log.w(TAG, "supported modes unreadable: ${it.message}") }
            .getOrNull().orEmpty()
            .filter { it.isCaptureSupported }

    /** Apply [lens] and report the capture-supported modes afterwards. */
    @JvmStatic
    fun setLens(device: CameraDevice, lens: SensorMode, cb: Value<List<FunctionMode>>) {
        scope.launch {
            // Every failure, including a thrown getOrThrow, lands here, so the callback fires
            // exactly once per launch.
            val r = runCatching {
                primeLens(device)
                applyLens(device, lens)
                supportedModes(device)
            }
            cb.onResult(r.getOrNull(), r.exceptionOrNull())
        }
    }

    /** Read battery, storage, identity, mode and lens state in one job and report a [Snapshot]. */
    @JvmStatic
    fun readSnapshot(device: CameraDevice, cb: Value<Snapshot>) {
        scope.launch {
            val r = runCatching {
                primeLens(device)
                val system = device.system
                val functionMode = device.capture.functionMode
                // Each field uses getOrNull, so one unreadable value falls back to its default
                // (-1, false, null, "") instead of failing the whole snapshot.
                val battery = system.batteryData.getOrNull()
                Snapshot(
                    batteryPercent = battery?.let { batteryPercent(it) } ?: -1,
                    charging = battery?.isCharging ?: false,
                    storage = pickStorage(system.storageDataList.getOrNull()),
                    firmware = system.firmwareRevision.getOrNull().orEmpty(),
                    serial = system.serialNumber.getOrNull().orEmpty(),
                    cameraType = system.cameraType.getOrNull()
                        ?.takeIf { it != CameraType.UNKNOWN }?.type.orEmpty(),
                    currentMode = functionMode.getValue().getOrNull(),
                    supportedModes = supportedModes(device),
                    working = device.capture.isWorking(),
                    // UNKNOWN is the enum's catch-all, not a real lens.
                    supportedLenses = device.capture.lensType.getSupported().getOrNull().orEmpty()
                        .filter { it != SensorMode.UNKNOWN },
                    currentLens = device.capture.lensType.getValue().getOrNull(),
                )
            }
            cb.onResult(r.getOrNull(), r.exceptionOrNull())
        }
    }

    /**
     * Apply the requested lens and mode; for VIDEO_NORMAL also set HDR to [hdr] when the camera
     * supports it. Callback value is whether HDR is supported, or null for any other mode.
     */
    @JvmStatic
    fun applyMode(
        device: CameraDevice,
        lens: SensorMode?,
        mode: FunctionMode,
        hdr: Boolean,
        cb: Value<Boolean>
    ) {
        scope.launch {
            val r = runCatching {
                primeLens(device)
                applyLens(device, lens)

                val function = device.capture.functionMode
                // Set only when the mode differs. An unreadable current mode counts as different,
                // so the set is tried.
                mode.takeIf { function.getValue().getOrNull() != it }
                    ?.let { function.setValue(it).getOrThrow() }

                if (mode == FunctionMode.VIDEO_NORMAL) {
                    val hdrParam = device.capture.hdrSwitch
                    // HDR counts as supported only if true is among the allowed values. An
                    // unreadable list means unsupported.
                    val supported = hdrParam.getSupported().getOrNull()?.contains(true) == true
                    // An unreadable current HDR value still leads to a set attempt.
                    if (supported && hdrParam.getValue().getOrNull() != hdr) {
                        hdrParam.setValue(hdr).getOrThrow()
                    }
                    supported
                } else null
            }
            cb.onResult(r.getOrNull(), r.exceptionOrNull())
        }
    }

    /** Start filming; [done] receives the failure, if any. */
    @JvmStatic
    fun startCapture(device: CameraDevice, done: Done) {
        scope.launch {
            val r = runCatching { device.capture.startCapture(null) }
            done.onDone(r.exceptionOrNull())
        }
    }

    /** Stop filming; [done] receives the failure, if any. */
    @JvmStatic
    fun stopCapture(device: CameraDevice, done: Done) {
        scope.launch {
            val r = runCatching { device.capture.stopCapture(null) }
            done.onDone(r.exceptionOrNull())
        }
    }

    /** Stop the camera's wake-up advertising. Failures are only logged. */
    @JvmStatic
    fun stopWakeUp() {
        // Both synchronous throws and the error callback are only logged, so callers never see a
        // failure.
        try {
            BleManagerCore.stopWakeupAdvertise(object : BleStopWakeupCallbackCore {
                override fun stopWakeupError(errorCode: Int) {
                    Log.w(TAG, "stop wake-up advertise failed: $errorCode")
                }
                override fun stopWakeupSuccess() = Unit
            })
        } catch (t: Throwable) {
            Log.w(TAG, "stop wake-up advertise threw: ${t.message}")
        }
    }

    /** Look up the SDK camera type for a stored type string. */
    @JvmStatic
    fun cameraTypeFor(stored: String?): CameraType = CameraType.getForType(stored)

    /** Battery level as a percentage of its scale, clamped to 0..100. */
    @JvmStatic
    fun batteryPercent(battery: BatteryData): Int {
        val scale = battery.scale
        val level = battery.level
        // Integer arithmetic truncates, so level 2 of scale 3 gives 66, and level 3 of scale 4
        // gives 75. With a zero or negative scale, the level is taken as a percentage already.
        return (if (scale > 0) level * 100 / scale else level).coerceIn(0, 100)
    }

    /** Prefer the SD-card storage entry, else the first one; null for a null or empty list. */
    @JvmStatic
    fun pickStorage(list: List<StorageData>?): Storage? {
        if (list.isNullOrEmpty()) return null
        // Falls back to the first entry when no entry is on the SD card.
        val sd = list.firstOrNull { it.fileLocation == StorageData.FileLocation.SD } ?: list[0]
        // Only the NO_CARD state marks the card absent; every other state counts as present.
        return Storage(sd.free, sd.total, sd.state != StorageData.State.NO_CARD)
    }

    /**
     * Immutable snapshot of the camera state. [batteryPercent] is -1 and [storage] null when the
     * SDK read failed.
     */
    class Snapshot(
        @JvmField val batteryPercent: Int,
        @JvmField val charging: Boolean,
        @JvmField val storage: Storage?,
        @JvmField val firmware: String,
        @JvmField val serial: String,
        @JvmField val cameraType: String,
        @JvmField val currentMode: FunctionMode?,
        @JvmField val supportedModes: List<FunctionMode>,
        @JvmField val working: Boolean,
        @JvmField val supportedLenses: List<SensorMode>,
        @JvmField val currentLens: SensorMode?,
    )

    /** Immutable storage block. */
    class Storage(
        @JvmField val freeBytes: Long,
        @JvmField val totalBytes: Long,
        @JvmField val cardPresent: Boolean
    )
}
