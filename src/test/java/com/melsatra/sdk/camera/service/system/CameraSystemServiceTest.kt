package com.melsatra.sdk.camera.service.system

import com.melsatra.sdk.camera.api.param.listener.BatteryListener
import com.melsatra.sdk.camera.api.param.listener.StorageStateListener
import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.event.DeviceEvent
import com.melsatra.sdk.camera.core.model.option.BatteryData
import com.melsatra.sdk.camera.core.model.option.StorageData
import insta360.messages.BatteryInfo
import insta360.messages.CardLocation
import insta360.messages.CardState
import insta360.messages.StorageState
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraSystemServiceTest {

    @Test
    fun liveBatteryAndStorageNoticesReachTheRegisteredListeners() = runBlocking {
        val events = MutableSharedFlow<DeviceEvent>()
        val camera = object : DeviceCore { override val events = events }
        val scope = CoroutineScope(Dispatchers.Default)
        val service = CameraSystemService(camera, scope)
        val heard = Collections.synchronizedList(mutableListOf<String>())
        service.registerBatteryListener(object : BatteryListener {
            override fun onBatteryLevelChange(batteryData: BatteryData) {
                heard.add("battery ${batteryData.level}/${batteryData.scale} charging=${batteryData.isCharging}")
            }
            override fun onLowBatteryWarning() { heard.add("low") }
        })
        service.registerStorageStatusListener(object : StorageStateListener {
            override fun onStorageStateListChanged(storageDataList: List<StorageData>) {
                heard.add("storage ${storageDataList.map { "${it.fileLocation} ${it.state} ${it.free}" }}")
            }
        })

        withTimeout(5_000) { while (events.subscriptionCount.value == 0) delay(10) }
        events.emit(DeviceEvent.BatteryUpdateEvent(BatteryData.nativeOf(
            BatteryInfo(power_type = BatteryInfo.PowerType.ADAPTER_, battery_level = 3, battery_scale = 4))))
        events.emit(DeviceEvent.BatteryLowEvent)
        events.emit(DeviceEvent.StorageUpdateEvent(listOf(StorageData.nativeOf(
            StorageState(card_state = CardState.STOR_CS_NOCARD, location = CardLocation.STOR_CL_CAMERA_SD)))))
        withTimeout(5_000) { while (heard.size < 3) delay(10) }
        scope.cancel()

        assertEquals(listOf("battery 3/4 charging=true", "low", "storage [SD NO_CARD 0]"), heard.toList())
    }
}
