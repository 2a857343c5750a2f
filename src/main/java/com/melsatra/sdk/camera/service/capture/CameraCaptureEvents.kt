/*
 * Runs for as long as the device's event flow keeps emitting, handling events one at a time in the
 * collecting coroutine. Each capture count, time, sub-status and lifecycle event becomes the
 * matching listener callback, passed the event's function mode and payload; any other event type
 * is ignored. Listeners are read through captureStatusMutex, so code that registers them must use
 * that same mutex. Only Working does more than notify: it first pushes the function mode's native
 * value to the manager.
 */
package com.melsatra.sdk.camera.service.capture

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.event.DeviceEvent
import kotlinx.coroutines.sync.withLock

// Forwards capture events of the device to a snapshot of the registered listeners.
internal suspend fun collectCaptureEvents(camera: DeviceCore, service: CameraCaptureService) {
    // collect suspends the caller until the flow ends, and a listener that blocks delays every
    // later event.
    camera.events.collect { event ->
        when (event) {
            is DeviceEvent.CaptureCountChanged -> {
                // The list is copied under the lock and the callbacks run after it is released, so
                // a listener can add or remove listeners without waiting on the non-reentrant
                // mutex.
                val listeners = service.captureStatusMutex.withLock { service.captureStatusListeners.toList() }
                listeners.forEach {
                    it.onCaptureCountChanged(event.functionMode, event.captureCount)
                }
            }
            is DeviceEvent.CaptureTimeChanged -> {
                val listeners = service.captureStatusMutex.withLock { service.captureStatusListeners.toList() }
                listeners.forEach {
                    it.onCaptureTimeChanged(event.functionMode, event.captureTime)
                }
            }
            is DeviceEvent.CaptureStatusEvent.SubStatusChanged -> {
                val listeners = service.captureStatusMutex.withLock { service.captureStatusListeners.toList() }
                listeners.forEach {
                    it.onCaptureSubStatusChanged(event.functionMode, event.subStatus)
                }
            }
            is DeviceEvent.CaptureStatusEvent.Starting -> {
                val listeners = service.captureStatusMutex.withLock { service.captureStatusListeners.toList() }
                listeners.forEach {
                    it.onCaptureStarting(event.functionMode)
                }
            }
            is DeviceEvent.CaptureStatusEvent.Working -> {
                // The manager is set before listeners hear of Working; if requireManager fails,
                // the mode is not set, but listeners are still notified.
                service.requireManager().onSuccess { manager ->
                    manager.setFunctionMode(event.functionMode.nativeValue)
                }
                val listeners = service.captureStatusMutex.withLock { service.captureStatusListeners.toList() }
                listeners.forEach {
                    it.onCaptureWorking(event.functionMode)
                }
            }
            is DeviceEvent.CaptureStatusEvent.Stopping -> {
                val listeners = service.captureStatusMutex.withLock { service.captureStatusListeners.toList() }
                listeners.forEach {
                    it.onCaptureStopping(event.functionMode)
                }
            }
            is DeviceEvent.CaptureStatusEvent.Finished -> {
                val listeners = service.captureStatusMutex.withLock { service.captureStatusListeners.toList() }
                listeners.forEach {
                    it.onCaptureFinish(event.functionMode, event.filePaths)
                }
            }
            is DeviceEvent.CaptureStatusEvent.Error -> {
                val listeners = service.captureStatusMutex.withLock { service.captureStatusListeners.toList() }
                listeners.forEach {
                    it.onCaptureError(event.functionMode, event.throwable)
                }
            }
            else -> {}
        }
    }
}
