package com.melsatra.sdk.camera.core.delegate.capture

import com.melsatra.sdk.camera.core.event.TransportEvent
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.capture.CameraCaptureStatus
import com.melsatra.sdk.camera.core.model.capture.CaptureStatus
import insta360.messages.Video
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaptureDelegateImplKtTest {

    @Test
    fun stoppedRecordingGivesTheSavedVideoOrNoPath() {
        assertEquals(listOf("/DCIM/VID_1.insv"),
            CaptureDelegateImplKt.resolveRecordVideoFilePaths(TransportEvent.RecordVideoEvent(Video(uri = "/DCIM/VID_1.insv"))))
        assertEquals(listOf(null), CaptureDelegateImplKt.resolveRecordVideoFilePaths(TransportEvent.RecordVideoEvent(Video(uri = ""))))
        assertEquals(listOf(null), CaptureDelegateImplKt.resolveTimelapseFilePaths(TransportEvent.TimelapseEvent(null)))
    }

    @Test
    fun whetherACaptureWaitsForItsFinishNotice() {
        assertTrue(CaptureDelegateImplKt.shouldNotCaptureNotifyFinish(FunctionMode.NONE, false, true))
        assertFalse(CaptureDelegateImplKt.shouldNotCaptureNotifyFinish(FunctionMode.VIDEO_NORMAL, true, true))
        assertTrue(CaptureDelegateImplKt.shouldNotCaptureNotifyFinish(FunctionMode.PHOTO_INTERVAL, true, false))
        assertTrue(CaptureDelegateImplKt.shouldNotCaptureNotifyFinish(FunctionMode.PHOTO_NORMAL, true, true))
        assertFalse(CaptureDelegateImplKt.shouldNotCaptureNotifyFinish(FunctionMode.PHOTO_NORMAL, false, true))
        assertTrue(CaptureDelegateImplKt.isStaleRecordSaveNotify(CaptureStatus.IDLE, CameraCaptureStatus.SubStatus.RECORD_SAVE))
        assertFalse(CaptureDelegateImplKt.isStaleRecordSaveNotify(CaptureStatus.WORKING, CameraCaptureStatus.SubStatus.RECORD_SAVE))
    }
}
