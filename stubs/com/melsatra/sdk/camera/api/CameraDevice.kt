// Stand-in for the camera SDK's missing public entry com.melsatra.sdk.camera.api.CameraDevice (outside code no
// registry serves): one camera as the app drives it. It connects over the BLE manager's link, hands the link's
// events to the SDK's TransportEventHandler through its core, wakes a sleeping camera, tells its disconnect
// listeners when a connected link drops, and offers the camera's system and capture services and the requests the
// SDK's call adapters wait on (files, card, Wi-Fi, authorization, gyro).
package com.melsatra.sdk.camera.api

import com.melsatra.inskmp.insble.BleManagerCore
import com.melsatra.inskmp.insble.data.BleDeviceCore
import com.melsatra.sdk.camera.api.param.listener.BleWakeUpListener
import com.melsatra.sdk.camera.api.param.listener.DisconnectListener
import com.melsatra.sdk.camera.core.CalibrateGyroCallback
import com.melsatra.sdk.camera.core.CancelAuthorizationCallback
import com.melsatra.sdk.camera.core.CheckAuthorizationCallback
import com.melsatra.sdk.camera.core.CloseCameraWiFiCallback
import com.melsatra.sdk.camera.core.DeleteMediaFilesCallback
import com.melsatra.sdk.camera.core.DeviceCoreImpl
import com.melsatra.sdk.camera.core.FormatStorageCall
import com.melsatra.sdk.camera.core.GetFileInfoListCall
import com.melsatra.sdk.camera.core.OpenCameraWiFiCall
import com.melsatra.sdk.camera.core.ListMediaFilesCall
import com.melsatra.sdk.camera.core.listMediaFiles
import com.melsatra.sdk.camera.core.event.DeviceEvent
import com.melsatra.sdk.camera.core.model.CameraType
import com.melsatra.sdk.camera.core.model.authorization.AuthorizationStatus
import com.melsatra.sdk.camera.core.model.option.StorageData
import com.melsatra.sdk.camera.core.model.ConnectType
import com.melsatra.sdk.camera.core.model.file.FileInfo
import com.melsatra.sdk.camera.core.model.file.MediaFileType
import com.melsatra.sdk.camera.core.native_.BleWakeUpCallback
import com.melsatra.sdk.camera.service.capture.CameraCaptureService
import com.melsatra.sdk.camera.service.system.CameraSystemService
import com.melsatra.sdk.common.callback.Callback
import com.melsatra.sdk.common.callback.CallbackBuilder
import com.melsatra.sdk.common.exception.CameraNotConnectedException
import insta360.messages.CardLocation
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class CameraDevice private constructor(val connectType: ConnectType) {

    private val core = DeviceCoreImpl(connectType)
    private val disconnectListeners = CopyOnWriteArrayList<DisconnectListener>()

    @Volatile
    private var released = false

    val system = CameraSystemService(core, core.context.scope)
    val capture = CameraCaptureService(core, core.context.scope)

    val isConnected: Boolean get() = core.isConnected

    init {
        core.context.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            core.events.collect { event ->
                if (event is DeviceEvent.DisconnectedEvent) disconnectListeners.forEach { it.onDisconnect(event.throwable) }
            }
        }
    }

    /** Connects to a scanned camera; the callback hears once the camera's model is known and supported, or why not. */
    fun connectBle(device: BleDeviceCore, autoConnect: Boolean, callback: Callback<Unit>) {
        check(connectType == ConnectType.BLE) { "a $connectType device does not connect over BLE" }
        val link = runCatching { BleManagerCore.connect(device) }.getOrElse { return callback.onThrowable(it) }
        core.connect(link, callback)
    }

    /** Advertises the wake-up call that a sleeping camera of this model, whose serial ends so, answers. */
    fun bleWakeUp(cameraType: CameraType, serialSuffix: String, listener: BleWakeUpListener?) {
        BleManagerCore.startWakeupAdvertise(cameraType, serialSuffix, BleWakeUpCallback(listener))
    }

    /**
     * One page of the camera's media files (the recording under way too, if asked): their paths on the camera and
     * how many there are in all.
     */
    suspend fun listMediaFiles(includeRecording: Boolean, type: MediaFileType, start: Int, limit: Int): Pair<*, *> {
        if (!isConnected) throw CameraNotConnectedException()
        return suspendCancellableCoroutine { continuation ->
            val call = CallbackBuilder<Pair<*, *>>().also { ListMediaFilesCall(continuation)(it) }
            core.context.scope.launch { core.listMediaFiles(includeRecording, type, start, limit, call) }
        }
    }

    /** Deletes these files from the camera; fails naming those it still holds. */
    suspend fun deleteFiles(uris: List<String>): Unit = core.ask(::DeleteMediaFilesCallback) { deleteFiles(uris) }

    /** The files on the camera's card (or inner storage), each with the extra data the camera keeps of it. */
    suspend fun getFileInfoList(location: StorageData.FileLocation): List<FileInfo> =
        core.ask(::GetFileInfoListCall) { getFileInfoList(cardOf(location)) }

    /** Erases the camera's card (or inner storage) and all its files. */
    suspend fun formatStorage(location: StorageData.FileLocation): Unit = core.ask(::FormatStorageCall) { formatStorage(cardOf(location)) }

    private fun cardOf(location: StorageData.FileLocation) =
        if (location == StorageData.FileLocation.INNER) CardLocation.STOR_CL_CAMERA_INNER else CardLocation.STOR_CL_CAMERA_SD

    suspend fun openCameraWifi(): Unit = core.ask(::OpenCameraWiFiCall) { openCameraWifi() }

    suspend fun closeCameraWifi(): Unit = core.ask(::CloseCameraWiFiCallback) { closeCameraWifi() }

    /** Whether the camera lets this phone, known to it by the app id given at connect, control it. */
    suspend fun checkAuthorization(): AuthorizationStatus =
        core.ask(::CheckAuthorizationCallback) { checkAuthorization(core.createAppId()) }

    /** Gives up this phone's control of the camera. */
    suspend fun cancelAuthorization(): Unit = core.ask(::CancelAuthorizationCallback) { cancelAuthorization(core.createAppId()) }

    suspend fun calibrateGyro(): Unit = core.ask(::CalibrateGyroCallback) { calibrateGyro() }

    fun registerDisconnectListener(listener: DisconnectListener) {
        disconnectListeners.add(listener)
    }

    /** Drops the link and stops the device; get gives a new one after this. */
    fun release() {
        released = true
        core.release()
    }

    companion object {
        private val devices = mutableMapOf<ConnectType, CameraDevice>()

        /** The device of this link type, made anew once the last one was released. */
        @JvmStatic
        @Synchronized
        fun get(connectType: ConnectType): CameraDevice =
            devices[connectType]?.takeUnless { it.released } ?: CameraDevice(connectType).also { devices[connectType] = it }
    }
}
