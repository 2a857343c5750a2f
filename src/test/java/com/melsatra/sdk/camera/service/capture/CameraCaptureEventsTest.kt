package com.melsatra.sdk.camera.service.capture

import com.melsatra.sdk.camera.api.param.listener.CaptureStatusListener
import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.event.DeviceEvent
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.capture.CameraCaptureStatus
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
class CameraCaptureEventsTest {

    @Test
    fun recordingProgressReachesTheCaptureStatusListenersInOrder() = runBlocking {
        val events = MutableSharedFlow<DeviceEvent>()
        val camera = object : DeviceCore { override val events = events }
        val scope = CoroutineScope(Dispatchers.Default)
        val service = CameraCaptureService(camera, scope)
        val heard = Collections.synchronizedList(mutableListOf<String>())
        service.registerCaptureStatusListener(object : CaptureStatusListener {
            override fun onCaptureStarting(functionMode: FunctionMode) { heard.add("starting $functionMode") }
            override fun onCaptureWorking(functionMode: FunctionMode) { heard.add("working") }
            override fun onCaptureStopping(functionMode: FunctionMode) { heard.add("stopping") }
            override fun onCaptureFinish(functionMode: FunctionMode, filePaths: List<String>) { heard.add("finished $filePaths") }
            override fun onCaptureError(functionMode: FunctionMode, throwable: Throwable) { heard.add("error") }
            override fun onCaptureTimeChanged(functionMode: FunctionMode, captureTime: Long) { heard.add("time $captureTime") }
            override fun onCaptureCountChanged(functionMode: FunctionMode, captureCount: Int) { heard.add("count $captureCount") }
            override fun onCaptureSubStatusChanged(functionMode: FunctionMode, subStatus: CameraCaptureStatus.SubStatus) {
                heard.add("sub $subStatus")
            }
        })

        withTimeout(5_000) { while (events.subscriptionCount.value == 0) delay(10) }
        val mode = FunctionMode.VIDEO_NORMAL
        // No attribute catalog is loaded: Working still reaches the listeners.
        listOf(DeviceEvent.CaptureStatusEvent.Starting(mode), DeviceEvent.CaptureStatusEvent.Working(mode),
            DeviceEvent.CaptureTimeChanged(mode, 2), DeviceEvent.CaptureStatusEvent.Stopping(mode),
            DeviceEvent.CaptureStatusEvent.SubStatusChanged(mode, CameraCaptureStatus.SubStatus.RECORD_SAVE),
            DeviceEvent.CaptureStatusEvent.Finished(mode, listOf("/DCIM/VID_1.insv"))).forEach { events.emit(it) }
        withTimeout(5_000) { while (heard.size < 6) delay(10) }
        scope.cancel()

        assertEquals(listOf("starting VIDEO_NORMAL", "working", "time 2", "stopping", "sub RECORD_SAVE",
            "finished [/DCIM/VID_1.insv]"), heard.toList())
    }
}
