// Stand-in for the camera SDK's missing com.melsatra.sdk.camera.core.DeviceContext (outside code no registry
// serves): what one camera's parts share: its link, its scope, the camera, its events and, once its model is known,
// its config.
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.camera.config.ICameraConfig
import com.melsatra.sdk.camera.core.event.DeviceEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

class DeviceContext(val transport: UnifiedTransport, val scope: CoroutineScope, val camera: DeviceCoreImpl) {
    @Volatile
    var cameraConfig: ICameraConfig? = null
    val events = MutableSharedFlow<DeviceEvent>(extraBufferCapacity = 64)
}
