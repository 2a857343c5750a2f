package com.melsatra.sdk.camera

import com.cyvenor.basethread.InsThreadManager
import com.cyvenor.basethread.InsThreadPoolType
import com.melsatra.sdk.common.log.LogLevel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InstaCameraSDKTest {

    @Test
    fun initGivesTheSdkItsContextFoldersAndThreadPools() {
        val app = RuntimeEnvironment.getApplication()

        InstaCameraSDK.init(app) { it.fileDir = "/tmp/cam"; it.logLevel = LogLevel.WARN }

        assertEquals(app.externalCacheDir!!.absolutePath, InstaCameraSDK.config.cacheDir)
        assertEquals("/tmp/cam", InstaCameraSDK.config.fileDir)
        val ran = CountDownLatch(1)
        InsThreadManager.execute({ ran.countDown() }, InsThreadPoolType.CpuIntensive.INSTANCE, "camera", null)
        assertTrue(ran.await(5, TimeUnit.SECONDS))
    }
}
