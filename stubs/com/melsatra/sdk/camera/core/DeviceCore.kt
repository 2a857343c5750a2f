// Stand-in for the camera SDK's missing com.melsatra.sdk.camera.core.DeviceCore (outside code no registry serves):
// one connected camera as the SDK's services see it. Only the members that the code in the build uses are here:
// the stream of the camera's events, and the raw GPS record the app pushes while recording.
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.camera.core.event.DeviceEvent
import kotlinx.coroutines.flow.Flow

interface DeviceCore {
    val events: Flow<DeviceEvent>

    /** Sends one GPS record as the camera takes it (UploadGps); throws when the camera refuses it. */
    suspend fun setGpsData(data: ByteArray) {
        throw UnsupportedOperationException("this camera takes no GPS")
    }
}
