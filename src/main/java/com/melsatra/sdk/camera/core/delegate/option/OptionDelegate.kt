package com.melsatra.sdk.camera.core.delegate.option

import com.melsatra.sdk.camera.core.UnifiedTransport
import com.melsatra.sdk.camera.core.model.CameraType
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.option.AiVoiceAssistantStatus
import com.melsatra.sdk.camera.core.model.option.BatteryData
import com.melsatra.sdk.camera.core.model.option.ChargeBoxData
import com.melsatra.sdk.camera.core.model.option.ExpectOutputType
import com.melsatra.sdk.camera.core.model.option.FocusSensor
import com.melsatra.sdk.camera.core.model.option.InstadataOffsetItem
import com.melsatra.sdk.camera.core.model.option.LanguageType
import com.melsatra.sdk.camera.core.model.option.LensAccessoryInfo
import com.melsatra.sdk.camera.core.model.option.LocalTime
import com.melsatra.sdk.camera.core.model.option.OffsetStates
import com.melsatra.sdk.camera.core.model.option.PhotoSubMode
import com.melsatra.sdk.camera.core.model.option.SensorInfo
import com.melsatra.sdk.camera.core.model.option.StorageData
import com.melsatra.sdk.camera.core.model.option.VideoEncode
import com.melsatra.sdk.camera.core.model.option.VideoSubMode
import com.melsatra.sdk.camera.core.model.option.WiFiChannel
import com.melsatra.sdk.camera.core.model.option.WiFiData
import com.melsatra.sdk.camera.core.model.photography.LensAccessoryType
import com.melsatra.sdk.camera.core.model.photography.RecordResolution
import insta360.messages.OffsetDetectedType
import insta360.messages.OptionType
import insta360.messages.WindowCropInfo

/**
 * The camera's options as the SDK offers them (OptionDelegateImpl): fetch* asks the camera and then reads what it
 * answered, the properties read what was last answered, set* sends a value and ends with the camera's answer.
 */
internal interface OptionDelegate {
    suspend fun fetchOptions(types: List<OptionType>, fileType: Int = 0, timeout: Int = UnifiedTransport.DEFAULT_TIMEOUT_MS.toInt()): Result<Unit>
    suspend fun fetchMediaTime(): Result<Long>
    suspend fun fetchActivateTime(): Result<Long>
    suspend fun fetchAiVoiceAssistantStatus(): Result<AiVoiceAssistantStatus>
    suspend fun fetchAllOptions(): Result<Unit>
    suspend fun fetchAssistiveGridEnable(): Result<Boolean>
    suspend fun fetchCameraLanguage(): Result<LanguageType>
    suspend fun fetchExpectOutputType(): Result<ExpectOutputType?>
    suspend fun fetchFirmwareRevision(): Result<String>
    suspend fun fetchFocusSensor(): Result<FocusSensor?>
    suspend fun fetchMute(): Result<Boolean>
    suspend fun fetchPhotoSubMode(): Result<PhotoSubMode?>
    suspend fun fetchSerialNumber(): Result<String>
    suspend fun fetchSharpness(): Result<Int>
    suspend fun fetchStorageData(): Result<StorageData>
    suspend fun fetchStorageDataList(): Result<List<StorageData>>
    suspend fun fetchBatteryData(): Result<BatteryData>
    suspend fun fetchChargeBoxData(): Result<ChargeBoxData>
    suspend fun fetchVideoSubMode(): Result<VideoSubMode?>
    suspend fun fetchUuid(): Result<String>
    suspend fun fetchCameraType(): Result<CameraType>
    suspend fun fetchVideoEncodeType(): Result<VideoEncode?>
    suspend fun fetchVideoResolution(): Result<RecordResolution>
    suspend fun fetchIsSelfie(): Result<Boolean>
    suspend fun fetchWiFiData(): Result<WiFiData>
    suspend fun fetchWiFiChannelList(): Result<WiFiChannel?>
    suspend fun fetchVideoBitrate(): Result<Int>
    suspend fun fetchMediaOffset(): Result<ArrayList<Int>>
    suspend fun fetchMediaOffsetV2(): Result<String>
    suspend fun fetchMediaOffsetV3(): Result<Int>
    suspend fun fetchMediaOffsetV6(): Result<InstadataOffsetItem?>
    suspend fun fetchOriginOffset(): Result<ArrayList<Float>>
    suspend fun fetchOriginOffsetV2(): Result<String>
    suspend fun fetchOriginOffsetV3(): Result<Int>
    suspend fun fetchOffsetDetectedType(): Result<OffsetDetectedType?>
    suspend fun fetchOffsetState(): Result<OffsetStates?>
    suspend fun fetchRollingShutterTime(): Result<Double>
    suspend fun fetchLensAccessoryInfo(mode: FunctionMode): Result<LensAccessoryInfo?>
    suspend fun fetchMainStorage(): Result<StorageData.FileLocation>
    suspend fun fetchInternalSplicingEnable(): Result<Boolean>
    suspend fun fetchFreeFrameGridEnable(): Result<Boolean>
    suspend fun fetchDarkEisGlobalEnable(): Result<Boolean>
    val mediaTime: Result<Long>
    val activateTime: Result<Long>
    val aiVoiceAssistantStatus: Result<AiVoiceAssistantStatus>
    val assistiveGridEnable: Result<Boolean>
    val cameraLanguage: Result<LanguageType>
    val expectOutputType: Result<ExpectOutputType?>
    val firmwareRevision: Result<String>
    val focusSensor: Result<FocusSensor?>
    val mute: Result<Boolean>
    val photoSubMode: Result<PhotoSubMode?>
    val serialNumber: Result<String>
    val sharpness: Result<Int>
    val storageData: Result<StorageData>
    val storageDataList: Result<List<StorageData>>
    val batteryData: Result<BatteryData>
    val chargeBoxData: Result<ChargeBoxData>
    val videoSubMode: Result<VideoSubMode?>
    val uuid: Result<String>
    val cameraType: Result<CameraType>
    val videoEncodeType: Result<VideoEncode?>
    val videoResolution: Result<RecordResolution>
    val isSelfie: Result<Boolean>
    val wiFiData: Result<WiFiData>
    val wiFiChannelList: Result<WiFiChannel?>
    val videoBitrate: Result<Int>
    val mediaOffset: Result<ArrayList<Int>>
    val mediaOffsetV2: Result<String>
    val mediaOffsetV3: Result<Int>
    val mediaOffsetV6: Result<InstadataOffsetItem?>
    val originOffset: Result<ArrayList<Float>>
    val originOffsetV2: Result<String>
    val originOffsetV3: Result<Int>
    val offsetDetectedType: Result<OffsetDetectedType?>
    val offsetState: Result<OffsetStates?>
    val rollingShutterTime: Result<Double>
    val windowCropInfo: Result<WindowCropInfo>
    val halfWindowCropInfo: Result<WindowCropInfo?>
    val sensorInfo: Result<SensorInfo?>
    fun getLensAccessoryInfo(mode: FunctionMode): Result<LensAccessoryInfo?>
    val mainStorage: Result<StorageData.FileLocation>
    val internalSplicingEnable: Result<Boolean>
    val freeFrameGridEnable: Result<Boolean>
    val darkEisGlobalEnable: Result<Boolean>
    suspend fun setAssistiveGridEnable(valuable: Boolean): Result<Unit>
    suspend fun setPhotoSubMode(photoSubMode: PhotoSubMode): Result<Unit>
    suspend fun setVideoSubMode(videoSubMode: VideoSubMode): Result<Unit>
    suspend fun setCameraLanguage(languageType: LanguageType): Result<Unit>
    suspend fun setVideoEncodeType(videoEncode: VideoEncode): Result<Unit>
    suspend fun setVideoResolution(resolution: RecordResolution): Result<Unit>
    suspend fun setVideoBitrate(bitrate: Int): Result<Unit>
    suspend fun setSharpness(value: Int): Result<Unit>
    suspend fun setMute(valuable: Boolean): Result<Unit>
    suspend fun setLocalTime(time: LocalTime): Result<Unit>
    suspend fun setActivateTime(value: Long): Result<Unit>
    suspend fun setWiFiCountry(country: String): Result<Unit>
    suspend fun setFocusSensor(focusSensor: FocusSensor): Result<Unit>
    suspend fun setLensAccessoryInfo(mode: FunctionMode, type: LensAccessoryType?): Result<Unit>
    suspend fun setExpectOutputType(outputType: ExpectOutputType): Result<Unit>
    suspend fun setInternalSplicingEnable(enable: Boolean): Result<Unit>
    suspend fun setFreeFrameGridEnable(enable: Boolean): Result<Unit>
    suspend fun setDarkEisGlobalEnable(enable: Boolean): Result<Unit>

    suspend fun release()
}
