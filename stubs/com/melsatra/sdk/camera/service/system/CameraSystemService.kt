// Stand-in for the camera SDK's missing com.melsatra.sdk.camera.service.system.CameraSystemService (outside code no
// registry serves): the camera's system service: battery, storage, firmware, serial, model and clock, each read
// fresh from the camera, and its listeners, which it feeds while its scope lives through the SDK's
// CameraSystemServiceEventsCollection.
package com.melsatra.sdk.camera.service.system

import com.melsatra.sdk.camera.api.param.listener.BatteryListener
import com.melsatra.sdk.camera.api.param.listener.ChargeBoxStatusListener
import com.melsatra.sdk.camera.api.param.listener.StorageStateListener
import com.melsatra.sdk.camera.api.param.listener.TemperatureListener
import com.melsatra.sdk.camera.core.DeviceCoreImpl
import com.melsatra.sdk.camera.core.model.CameraType
import com.melsatra.sdk.camera.core.model.option.BatteryData
import com.melsatra.sdk.camera.core.model.option.LocalTime
import com.melsatra.sdk.camera.core.model.option.StorageData
import com.melsatra.sdk.common.exception.CameraNotConnectedException
import com.melsatra.sdk.camera.core.delegate.option.OptionDelegateImpl
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class CameraSystemService(private val core: DeviceCoreImpl, scope: CoroutineScope) {

    val batteryMutex = Mutex()
    val batteryListeners: MutableList<BatteryListener> = CopyOnWriteArrayList()
    val chargeBoxStatusMutex = Mutex()
    val chargeBoxStatusListener: MutableList<ChargeBoxStatusListener> = CopyOnWriteArrayList()
    val storageStatusMutex = Mutex()
    val storageStatusListeners: MutableList<StorageStateListener> = CopyOnWriteArrayList()
    val temperatureMutex = Mutex()
    val temperatureListeners: MutableList<TemperatureListener> = CopyOnWriteArrayList()

    init {
        scope.launch { CameraSystemServiceEventsCollection(core, this@CameraSystemService)() }
    }

    fun registerBatteryListener(listener: BatteryListener) {
        batteryListeners.add(listener)
    }

    fun registerStorageStatusListener(listener: StorageStateListener) {
        storageStatusListeners.add(listener)
    }

    /** Each call goes to the SDK's option delegate while the camera is connected. */
    private suspend fun <T> ifConnected(call: suspend OptionDelegateImpl.() -> Result<T>): Result<T> =
        if (core.isConnected) core.optionDelegate.call() else Result.failure(CameraNotConnectedException())

    suspend fun getBatteryData(): Result<BatteryData> = ifConnected { fetchBatteryData() }
    suspend fun getFirmwareRevision(): Result<String> = ifConnected { fetchFirmwareRevision() }
    suspend fun getSerialNumber(): Result<String> = ifConnected { fetchSerialNumber() }
    suspend fun getCameraType(): Result<CameraType> = ifConnected { fetchCameraType() }
    suspend fun getStorageDataList(): Result<List<StorageData>> = ifConnected { fetchStorageDataList() }
    suspend fun setLocalTime(time: LocalTime): Result<Unit> = ifConnected { setLocalTime(time) }
}
