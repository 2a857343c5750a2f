package com.melsatra.sdk.camera.core.native_

import com.melsatra.sdk.camera.api.param.listener.BleWakeUpListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BleWakeUpCallbackTest {

    @Test
    fun theWakeUpAdvertsOutcomeReachesTheAppsListener() {
        val heard = mutableListOf<String>()
        val callback = BleWakeUpCallback(object : BleWakeUpListener {
            override fun onWakeUpSuccess() { heard.add("awake") }
            override fun onWakeUpError(code: Int) { heard.add("error $code") }
        })

        callback.wakeupSuccess()
        callback.wakeupError(3)
        BleWakeUpCallback(null).wakeupError(4)

        assertEquals(listOf("awake", "error 3"), heard)
    }
}
