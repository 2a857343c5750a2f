package com.melsatra.sdk.camera.core.delegate.option

import com.melsatra.sdk.camera.core.DeviceCoreImpl
import com.melsatra.sdk.camera.core.model.ConnectType
import com.melsatra.sdk.common.callback.Callback
import com.melsatra.sdk.common.exception.CameraNotSupportException
import com.melsatra.sdk.common.exception.OptionValueNullException
import insta360.messages.OptionType
import insta360.messages.PhotoSubMode
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.camera.StandInCamera

/** The camera's options through the SDK's own OptionDelegateImpl, on a stand-in camera (an X5). */
@RunWith(RobolectricTestRunner::class)
class OptionDelegateImplTest {

    private val core = DeviceCoreImpl(ConnectType.BLE)
    private val camera = StandInCamera()

    @After
    fun release() = core.release()

    private fun connected(): OptionDelegateImpl = runBlocking {
        val done = CompletableDeferred<Unit>()
        core.connect(camera, object : Callback<Unit> {
            override fun onSuccess(value: Unit) { done.complete(Unit) }
            override fun onThrowable(throwable: Throwable) { done.completeExceptionally(throwable) }
        })
        withTimeout(10_000) { done.await() }
        core.optionDelegate
    }

    @Test
    fun anOptionSetOnTheCameraIsReadBackAndMuteIsKeptInvertedAsTheModelWants() = runBlocking {
        val options = connected()

        options.setMute(true).getOrThrow()
        options.setPhotoSubMode(PhotoSubMode.PHOTO_HDR).getOrThrow()

        assertEquals(false, camera.setting(OptionType.MUTE))
        assertEquals(true, options.fetchMute().getOrThrow())
        assertEquals(PhotoSubMode.PHOTO_HDR, options.fetchPhotoSubMode().getOrThrow())
        assertEquals(true, options.mute.getOrThrow())
    }

    @Test
    fun anOptionTheCameraDoesNotReportAndMainStorageOnACardOnlyModelFail() = runBlocking {
        val options = connected()

        val absent = options.fetchSharpness().exceptionOrNull()
        assertTrue(absent is OptionValueNullException)
        assertEquals(OptionType.SHARPNESS_GLOBAL.toString(), (absent as OptionValueNullException).optionKey)
        assertTrue(options.fetchMainStorage().exceptionOrNull() is CameraNotSupportException)
    }
}
