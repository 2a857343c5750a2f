// Stand-in for the camera SDK's missing per-camera settings holder (DeviceCoreImpl.config; outside code no registry
// serves): what the camera last told of its own changes, as the SDK's OptionDelegateImpl hands them on from the
// camera's option notices.
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.camera.core.model.option.LanguageType
import com.melsatra.sdk.camera.core.model.option.PhotoSubMode
import com.melsatra.sdk.camera.core.model.option.VideoEncode
import com.melsatra.sdk.camera.core.model.option.VideoSubMode
import com.melsatra.sdk.camera.core.model.photography.RecordResolution
import insta360.messages.OffsetDetectedType

class CameraConfig {
    @Volatile var grid: Boolean? = null
    @Volatile var mute: Boolean? = null
    @Volatile var captureMode: PhotoSubMode? = null
    @Volatile var recordSubMode: VideoSubMode? = null
    @Volatile var recordEncode: VideoEncode? = null
    @Volatile var languageType: LanguageType? = null
    @Volatile var recordResolution: RecordResolution? = null
    @Volatile var recordBitrate: Int? = null
    @Volatile var mediaOffset: IntArray? = null
    @Volatile var mediaOffsetV2: String? = null
    @Volatile var originOffset: FloatArray? = null
    @Volatile var originOffsetV2: String? = null
    @Volatile var offsetDetectedType: OffsetDetectedType? = null
    @Volatile var rollingShutterTime: Double? = null
    @Volatile var sharpness: Int? = null

    fun updateGrid(value: Boolean) { grid = value }
    fun updateMuteState(value: Boolean) { mute = value }
    fun updateCaptureMode(value: PhotoSubMode) { captureMode = value }
    fun updateRecordSubMode(value: VideoSubMode) { recordSubMode = value }
    fun updateRecordEncode(value: VideoEncode) { recordEncode = value }
    fun updateCameraLanguageType(value: LanguageType) { languageType = value }
    fun updateRecordResolution(value: RecordResolution) { recordResolution = value }
    fun updateRecordBitrate(value: Int) { recordBitrate = value }
    fun updateMediaOffset(vararg value: Int) { mediaOffset = value }
    fun updateMediaOffsetv2(value: String) { mediaOffsetV2 = value }
    fun updateOriginOffset(vararg value: Float) { originOffset = value }
    fun updateOriginOffsetV2(value: String) { originOffsetV2 = value }
    fun updateOffsetDetectedType(value: OffsetDetectedType) { offsetDetectedType = value }
    fun updateRollingShutterTime(value: Double) { rollingShutterTime = value }
    fun updateSharpness(value: Int) { sharpness = value }
}
