// Stand-in for the camera SDK's missing com.melsatra.sdk.camera.core.DeviceCore (outside code no registry serves):
// one connected camera as the SDK's services see it. Only the member that the services in the build use is here:
// the stream of the camera's events.
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.camera.core.event.DeviceEvent
import kotlinx.coroutines.flow.Flow

interface DeviceCore {
    val events: Flow<DeviceEvent>
}
