// Stand-in for the camera SDK's missing com.melsatra.sdk.camera.service.system.CameraSystemService (outside code no
// registry serves): the camera's system service, here its listeners. While its scope lives it collects the camera's
// events through the SDK's CameraSystemServiceEventsCollection, which hands each to the listeners of its kind.
package com.melsatra.sdk.camera.service.system

import com.melsatra.sdk.camera.api.param.listener.BatteryListener
import com.melsatra.sdk.camera.api.param.listener.ChargeBoxStatusListener
import com.melsatra.sdk.camera.api.param.listener.StorageStateListener
import com.melsatra.sdk.camera.api.param.listener.TemperatureListener
import com.melsatra.sdk.camera.core.DeviceCore
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class CameraSystemService(camera: DeviceCore, scope: CoroutineScope) {

    val batteryMutex = Mutex()
    val batteryListeners: MutableList<BatteryListener> = CopyOnWriteArrayList()
    val chargeBoxStatusMutex = Mutex()
    val chargeBoxStatusListener: MutableList<ChargeBoxStatusListener> = CopyOnWriteArrayList()
    val storageStatusMutex = Mutex()
    val storageStatusListeners: MutableList<StorageStateListener> = CopyOnWriteArrayList()
    val temperatureMutex = Mutex()
    val temperatureListeners: MutableList<TemperatureListener> = CopyOnWriteArrayList()

    init {
        scope.launch { CameraSystemServiceEventsCollection(camera, this@CameraSystemService)() }
    }

    fun registerBatteryListener(listener: BatteryListener) {
        batteryListeners.add(listener)
    }

    fun registerStorageStatusListener(listener: StorageStateListener) {
        storageStatusListeners.add(listener)
    }
}
