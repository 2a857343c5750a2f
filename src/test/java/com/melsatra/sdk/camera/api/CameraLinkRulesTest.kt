package com.melsatra.sdk.camera.api

import com.melsatra.inskmp.insble.BleManagerCore
import com.melsatra.inskmp.insble.data.BleDeviceCore
import com.melsatra.sdk.camera.core.UnifiedTransport
import com.melsatra.sdk.camera.core.model.ConnectType
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.option.SensorMode
import com.melsatra.sdk.common.callback.Callback
import com.melsatra.sdk.common.exception.CameraTypeGetFailedException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.camera.StandInCamera

/** How requests and answers meet on the camera link: by request id, with a camera's refusal and its silence. */
@RunWith(RobolectricTestRunner::class)
class CameraLinkRulesTest {

    private val device = CameraDevice.get(ConnectType.BLE)

    @After
    fun release() {
        device.release()
        BleManagerCore.radio = null
    }

    private suspend fun connect(camera: StandInCamera): Result<Unit> {
        BleManagerCore.radio = camera
        val done = CompletableDeferred<Result<Unit>>()
        device.connectBle(BleDeviceCore(null, "Insta360 X5", null, null, null, null, null, null), false, object : Callback<Unit> {
            override fun onSuccess(value: Unit) { done.complete(Result.success(Unit)) }
            override fun onThrowable(throwable: Throwable) { done.complete(Result.failure(throwable)) }
        })
        return withTimeout(20_000) { done.await() }
    }

    @Test
    fun answersInFlightTogetherReachEachTheirOwnRequest() = runBlocking {
        connect(StandInCamera(serialNumber = "IXSE00000001")).getOrThrow()

        val lens = async { device.capture.lensType.getValue() }
        val serial = async { device.system.getSerialNumber() }
        val mode = async { device.capture.functionMode.getValue() }
        val battery = async { device.system.getBatteryData() }

        assertEquals(SensorMode.ALL, lens.await().getOrThrow())
        assertEquals("IXSE00000001", serial.await().getOrThrow())
        assertEquals(FunctionMode.VIDEO_NORMAL, mode.await().getOrThrow())
        assertEquals(80, battery.await().getOrThrow().level)
    }

    @Test
    fun aRefusedRequestFailsWithTheCamerasStatus() = runBlocking {
        connect(StandInCamera()).getOrThrow()
        device.capture.startCapture(null)

        val refused = device.capture.functionMode.setValue(FunctionMode.PHOTO_NORMAL).exceptionOrNull()

        assertTrue(refused is UnifiedTransport.CameraCommandException)
        assertEquals(500, (refused as UnifiedTransport.CameraCommandException).status)
        assertEquals(FunctionMode.VIDEO_NORMAL, device.capture.functionMode.getValue().getOrThrow())
    }

    @Test
    fun aCameraThatNeverAnswersFailsTheConnectOnceTheHandshakeTimesOut() = runBlocking {
        val camera = StandInCamera().apply { answering = false }

        val failure = connect(camera).exceptionOrNull()

        assertTrue(failure is CameraTypeGetFailedException)
        assertTrue(!device.isConnected)
    }
}
