// Stand-in for the camera SDK's missing com.melsatra.sdk.camera.service.capture.CameraCaptureService (outside code
// no registry serves): the camera's capture service, here its capture status listeners and its attribute catalog.
// While its scope lives it collects the camera's events through the SDK's collectCaptureEvents.
package com.melsatra.sdk.camera.service.capture

import com.melsatra.sdk.camera.api.param.listener.CaptureStatusListener
import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.service.capture.json.CameraAttributeManager
import com.melsatra.sdk.common.exception.InvalidStateException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class CameraCaptureService(camera: DeviceCore, scope: CoroutineScope) {

    val captureStatusMutex = Mutex()
    val captureStatusListeners: MutableList<CaptureStatusListener> = CopyOnWriteArrayList()

    /** The camera's attribute catalog, once one is loaded. */
    @Volatile
    var manager: CameraAttributeManager? = null

    init {
        scope.launch { collectCaptureEvents(camera, this@CameraCaptureService) }
    }

    fun requireManager(): Result<CameraAttributeManager> =
        manager?.let { Result.success(it) } ?: Result.failure(InvalidStateException("camera attribute catalog not loaded"))

    fun registerCaptureStatusListener(listener: CaptureStatusListener) {
        captureStatusListeners.add(listener)
    }
}
