/*
 * Feeds the camera's event flow into the service's listener dispatch; invoke suspends while
 * collection runs.
 */
package com.melsatra.sdk.camera.service.system

import com.melsatra.sdk.camera.core.DeviceCore

class CameraSystemServiceEventsCollection(
    private val camera: DeviceCore,
    private val service: CameraSystemService
) {
    suspend operator fun invoke() {
        camera.events.collect(CameraSystemServiceEventCollector(service))
    }
}
