package com.melsatra.sdk.camera.service.preview

import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.photography.StreamResolution
import com.melsatra.sdk.camera.service.preview.CameraPreviewServiceKt.defaultPreviewParams
import com.melsatra.sdk.camera.service.preview.CameraPreviewServiceKt.isValidPreviewStatusTransition
import com.melsatra.sdk.camera.service.preview.CameraPreviewServiceKt.resolvePreviewRecordingState
import com.melsatra.sdk.camera.service.preview.CameraPreviewServiceKt.selectPreviewStream
import com.melsatra.sdk.camera.service.preview.PreviewStatus.IDLE
import com.melsatra.sdk.camera.service.preview.PreviewStatus.OPENED
import com.melsatra.sdk.camera.service.preview.PreviewStatus.OPENING
import com.melsatra.sdk.camera.service.preview.PreviewStatus.PARAMS_CHANGED
import com.melsatra.sdk.camera.service.preview.PreviewStatus.STOPPING
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraPreviewServiceTest {

    @Test
    fun previewStatusMovesOnlyAlongTheLiveStreamCycle() {
        listOf(IDLE to OPENING, OPENING to OPENED, OPENED to PARAMS_CHANGED, PARAMS_CHANGED to PARAMS_CHANGED,
            PARAMS_CHANGED to OPENED, OPENED to STOPPING, STOPPING to IDLE, STOPPING to OPENING)
            .forEach { (from, to) -> assertTrue("$from -> $to", isValidPreviewStatusTransition(from, to)) }
        listOf(IDLE to OPENED, OPENING to IDLE, IDLE to STOPPING, OPENED to OPENED, OPENING to PARAMS_CHANGED)
            .forEach { (from, to) -> assertFalse("$from -> $to", isValidPreviewStatusTransition(from, to)) }
    }

    @Test
    fun previewPicksItsStreamAndScreenRecordingCountsOnlyInRecordingModes() {
        val params = defaultPreviewParams()
        assertEquals(StreamResolution.STREAM_1280_960_30FPS, selectPreviewStream(params))
        params.previewNum = 1
        assertEquals(StreamResolution.STREAM_424_240_15FPS, selectPreviewStream(params))

        assertTrue(resolvePreviewRecordingState(FunctionMode.VIDEO_NORMAL, true))
        assertFalse(resolvePreviewRecordingState(FunctionMode.VIDEO_LIVE, true))
        assertFalse(resolvePreviewRecordingState(FunctionMode.PHOTO_NORMAL, true))
        assertFalse(resolvePreviewRecordingState(FunctionMode.VIDEO_NORMAL, false))
    }
}
