package com.melsatra.sdk.camera.core

import com.melsatra.sdk.camera.core.model.option.SensorMode
import com.melsatra.sdk.common.callback.CallbackBuilder
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestCallbackTest {

    @Test
    fun aRequestsFirstAnswerResumesItsCallerAndLaterAnswersAreDropped() = runBlocking {
        val lens = suspendCancellableCoroutine { continuation ->
            val answer = CallbackBuilder<SensorMode>().also { FetchSensorModeCallback(continuation)(it) }
            answer.onSuccess(SensorMode.nativeOf(2))
            answer.onThrowable(IllegalStateException("late"))
        }
        val files = suspendCancellableCoroutine { continuation ->
            val answer = CallbackBuilder<Pair<*, *>>().also { ListMediaFilesCall(continuation)(it) }
            answer.onSuccess(Pair(listOf("/DCIM/VID_1.insv"), 1))
            answer.onSuccess(Pair(emptyList<String>(), 0))
        }
        val failed = runCatching {
            suspendCancellableCoroutine { continuation ->
                val answer = CallbackBuilder<Unit>().also { FormatStorageCall(continuation)(it) }
                answer.onThrowable(IllegalStateException("card busy"))
                answer.onSuccess(Unit)
            }
        }

        assertEquals(SensorMode.REAR, lens)
        assertEquals(Pair(listOf("/DCIM/VID_1.insv"), 1), files)
        assertTrue(failed.exceptionOrNull() is IllegalStateException)
        assertEquals("card busy", failed.exceptionOrNull()!!.message)
    }
}
