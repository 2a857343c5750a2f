/*
 * Routes device events to the matching listener lists held by CameraSystemService. Battery-low and
 * battery updates go to the battery listeners, while charge-box, storage and temperature updates
 * go to their own lists. Each list is guarded by its own mutex on the service, and any other event
 * type is ignored.
 */
package com.melsatra.sdk.camera.service.system

import com.melsatra.sdk.camera.api.param.listener.BatteryListener
import com.melsatra.sdk.camera.api.param.listener.ChargeBoxStatusListener
import com.melsatra.sdk.camera.api.param.listener.StorageStateListener
import com.melsatra.sdk.camera.api.param.listener.TemperatureListener
import com.melsatra.sdk.camera.core.event.DeviceEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

class CameraSystemServiceEventCollector(
    private val service: CameraSystemService
) : FlowCollector<DeviceEvent> {
    // Listener lists are copied while holding the mutex; callbacks run after it is released.
    override suspend fun emit(value: DeviceEvent) {
        // Callbacks run one after another in the collecting coroutine, so a slow listener delays
        // delivery of later events to every listener.
        when (value) {
            // The snapshot means listeners added or removed during dispatch only affect later
            // events. Because the mutex is released before the callbacks run, a listener that
            // locks the same mutex does not block.
            DeviceEvent.BatteryLowEvent -> service.batteryMutex.withLock { service.batteryListeners.toList() }
                .forEach { listener: BatteryListener -> listener.onLowBatteryWarning() }

            is DeviceEvent.BatteryUpdateEvent -> service.batteryMutex.withLock { service.batteryListeners.toList() }
                .forEach { listener: BatteryListener -> listener.onBatteryLevelChange(value.batteryData) }

            is DeviceEvent.ChargeBoxUpdateEvent -> service.chargeBoxStatusMutex.withLock { service.chargeBoxStatusListener.toList() }
                .forEach { listener: ChargeBoxStatusListener -> listener.onChargeBoxStatusChange(value.chargeBoxData) }

            is DeviceEvent.StorageUpdateEvent -> service.storageStatusMutex.withLock { service.storageStatusListeners.toList() }
                .forEach { listener: StorageStateListener -> listener.onStorageStateListChanged(value.storageDataList) }

            is DeviceEvent.TemperatureEvent -> service.temperatureMutex.withLock { service.temperatureListeners.toList() }
                .forEach { listener: TemperatureListener -> listener.onTemperatureUpdate(value.tempState) }

            else -> {}
        }
    }
}
