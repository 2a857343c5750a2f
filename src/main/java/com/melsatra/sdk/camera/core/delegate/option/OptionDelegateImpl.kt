/*
 * Keeps a cache of camera option values and serves it through suspending fetch calls, set calls
 * that report whether the camera accepted a write, and synchronous reads that return a Result
 * built from the cache. The coroutine started by init collects transport events. Option replies
 * are merged into optionCache and then resume the caller whose request id is a key in one of two
 * id-to-callback maps. Notify events push single values into the camera config instead. A fetch
 * sends a request, suspends until the matching reply or failure event, and then reads the merged
 * value back from the cache, so replies are only delivered to callers once init has run.
 */
package com.melsatra.sdk.camera.core.delegate.option

import com.melsatra.sdk.camera.core.DeviceContext
import com.melsatra.sdk.camera.core.delegate.BaseDelegate
import com.melsatra.sdk.camera.core.event.TransportEvent.ApplyOptionsNotify
import com.melsatra.sdk.camera.core.event.TransportEvent.NativeOptionsFailed
import com.melsatra.sdk.camera.core.event.TransportEvent.NativeOptionsReceived
import com.melsatra.sdk.camera.core.event.TransportEvent.NativeOptionsReceivedV2
import com.melsatra.sdk.camera.core.event.TransportEvent.NotifyOptionReceived
import com.melsatra.sdk.camera.core.event.TransportEvent.OptionsSendFailed
import com.melsatra.sdk.camera.core.event.TransportEvent.OptionsSent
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
import com.melsatra.sdk.common.callback.CoroutineCallback
import com.melsatra.sdk.common.callback.coroutineCallback
import com.melsatra.sdk.common.exception.CameraNotConnectedException
import com.melsatra.sdk.common.exception.CameraNotSupportException
import com.melsatra.sdk.common.exception.OptionValueNullException
import com.melsatra.sdk.common.kotlin.failure
import com.melsatra.sdk.common.kotlin.success
import com.melsatra.sdk.common.log.Logger

import insta360.messages.AiFeatureStatusItem
import insta360.messages.OffsetDetectedType
import insta360.messages.OptionType
import insta360.messages.Options
import insta360.messages.WindowCropInfo

import java.util.Collections
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One instance is bound to a single DeviceContext, whose scope runs both the event collector and
 * the coroutines that register request ids.
 */
internal class OptionDelegateImpl(context: DeviceContext) : BaseDelegate(context), OptionDelegate {

    companion object {
        /**
         * Passed as the timeout of fetchOptions only for the AI feature status list; every other
         * fetch uses the interface's default timeout.
         */
        private const val AI_VOICE_STATUS_TIMEOUT_MS = 10_000
        private const val TAG = "OptionDelegateImpl"
    }

    /**
     * Guards optionCallbackMap, both while a fetch registers its id and while a reply or failure
     * event removes it.
     */
    private val optionCallbackMutex = Mutex()
    /**
     * Maps each request id returned by transport.getOptions to the waiting fetch. Each entry is
     * removed by the first NativeOptionsReceived, NativeOptionsFailed or IS_SELFIE
     * NativeOptionsReceivedV2 event carrying that id.
     */
    private var optionCallbackMap: MutableMap<Long, CoroutineCallback<Options>> = mutableMapOf()
    private val callbackMutex = Mutex()
    /**
     * Same id-to-callback pattern for write requests, resolved by OptionsSent or
     * OptionsSendFailed.
     */
    private var callbackMap: MutableMap<Long, CoroutineCallback<Unit>> = mutableMapOf()
    private val optionCacheMutex = Mutex()
    /**
     * A synchronizedMap, so getOption can read it without suspending by holding the map's own
     * lock. Coroutine writers also take optionCacheMutex, which orders them with one another.
     */
    private var optionCache: MutableMap<OptionType, Any?> = Collections.synchronizedMap(mutableMapOf())
    /**
     * Kept outside optionCache with no OptionType key; it is written only by
     * updateHalfWindowCropInfo and read by halfWindowCropInfo.
     */
    private var cachedHalfWindowCropInfo: WindowCropInfo? = null

    /**
     * Starts the only event collector in this class. Every fetch and set relies on it to resume
     * its callback, so init must run before any request is made.
     */
    override fun init() {
        super.context.scope.launch {
            context.transport.events.collect {
                when (it) {
                    is NativeOptionsReceived -> {
                        // Set inside the lock but acted on after the lock is released and the
                        // caller is resumed, so the media delegate is refreshed only once the
                        // cache already holds the new crop info.
                        var cropInfoUpdated = false
                        // The cache is merged before the caller resumes, so it can read the values
                        // straight away.
                        optionCacheMutex.withLock {
                            optionCache.putAll(OptionMapper.options2Map(it.options))
                            Logger.d(TAG, "NativeOptionsReceived ==> ${it.options.map2List()}")
                            // The reply is keyed by each option type's valueString, which is why
                            // WINDOW_CROP_INFO is matched through that form.
                            if (it.options.containsKey(OptionType.WINDOW_CROP_INFO.valueString)) {
                                cropInfoUpdated = true
                            }
                        }
                        // The callback is removed under the lock but invoked outside it. An id
                        // with no entry, such as one dropped by release, is skipped by the safe
                        // call.
                        optionCallbackMutex.withLock { optionCallbackMap.remove(it.id) }?.success(it.options)
                        if (cropInfoUpdated) {
                            context.camera.mediaDelegate.updateCapturedPhotoWindowCropInfo()
                        }
                    }

                    is NativeOptionsFailed -> {
                        Logger.e(TAG, "NativeOptionsFailed ==> ${it.type}")
                        // Resumes the waiting fetch with a failure built from the event's type;
                        // the cache is left unchanged.
                        optionCallbackMutex.withLock { optionCallbackMap.remove(it.id) }?.fail(it.type)
                    }

                    is NativeOptionsReceivedV2 -> {
                        // Only IS_SELFIE is handled on this path. A V2 reply of any other type is
                        // ignored here, so its callback entry stays in the map.
                        if (it.type == OptionType.IS_SELFIE.valueInt) {
                            val selfieOptions = options {
                                type = OptionType.IS_SELFIE
                                // The raw value goes through toString and toBoolean: a value of
                                // true gives "true", which becomes true; a value of 1 gives "1",
                                // which becomes false; a null value leaves isSelfie null.
                                isSelfie = it.value?.toString()?.toBoolean()
                            }
                            // The value is merged through options2Map, as a normal reply is, so
                            // the cached IS_SELFIE read after the fetch resumes returns it.
                            optionCacheMutex.withLock { optionCache.putAll(OptionMapper.options2Map(selfieOptions)) }
                            optionCallbackMutex.withLock { optionCallbackMap.remove(it.id) }
                                ?.success(selfieOptions)
                        }
                    }

                    is NotifyOptionReceived -> {
                        // Notified values go to the camera config only and are not written to
                        // optionCache, so the cached reads below do not see them. Each cast
                        // assumes the event carries that option's model type; any other type
                        // throws inside the collector.
                        when (it.type) {
                            OptionType.ASSISTIVE_GRID -> {
                                context.camera.config.updateGrid(it.value as Boolean)
                            }

                            OptionType.MUTE -> {
                                context.camera.config.updateMuteState(it.value as Boolean)
                            }

                            OptionType.PHOTO_SUB_MODE -> {
                                context.camera.config.updateCaptureMode(it.value as PhotoSubMode)
                            }

                            OptionType.VIDEO_SUB_MODE -> {
                                context.camera.config.updateRecordSubMode(it.value as VideoSubMode)
                            }

                            OptionType.VIDEO_ENCODE_TYPE -> {
                                context.camera.config.updateRecordEncode(it.value as VideoEncode)
                            }

                            OptionType.CAMERA_LANGUAGE -> {
                                context.camera.config.updateCameraLanguageType(it.value as LanguageType)
                            }

                            OptionType.VIDEO_RESOLUTION -> {
                                context.camera.config.updateRecordResolution(it.value as RecordResolution)
                            }

                            OptionType.VIDEO_BITRATE -> {
                                context.camera.config.updateRecordBitrate(it.value as Int)
                            }

                            OptionType.MEDIA_OFFSET -> {
                                // The list is spread into varargs, so a value of [1, 2, 3] becomes
                                // updateMediaOffset(1, 2, 3).
                                @Suppress("UNCHECKED_CAST")
                                context.camera.config.updateMediaOffset(*(it.value as List<Int>).toIntArray())
                            }

                            OptionType.MEDIA_OFFSET_V2 -> {
                                @Suppress("UNCHECKED_CAST")
                                context.camera.config.updateMediaOffsetv2(it.value as String)
                            }

                            OptionType.ORIGIN_OFFSET -> {
                                // The float list is spread the same way, so [0.5, 1.0] becomes
                                // updateOriginOffset(0.5f, 1.0f).
                                @Suppress("UNCHECKED_CAST")
                                context.camera.config.updateOriginOffset(*(it.value as List<Float>).toFloatArray())
                            }

                            OptionType.ORIGIN_OFFSET_V2 -> {
                                @Suppress("UNCHECKED_CAST")
                                context.camera.config.updateOriginOffsetV2(it.value as String)
                            }

                            OptionType.OFFSET_DETECTED_TYPE -> {
                                context.camera.config.updateOffsetDetectedType(it.value as OffsetDetectedType)
                            }

                            OptionType.ROLLING_SHUTTER_TIME -> {
                                context.camera.config.updateRollingShutterTime(it.value as Double)
                            }

                            OptionType.SHARPNESS_GLOBAL -> {
                                context.camera.config.updateSharpness(it.value as Int)
                            }

                            else -> {}
                        }
                    }

                    is ApplyOptionsNotify -> {
                        // Only the first listed type is checked, and an empty types list makes
                        // this index throw.
                        if (it.types[0] == OptionType.WINDOW_CROP_INFO) {
                            context.camera.mediaDelegate.updateCapturedPhotoWindowCropInfo()
                        }
                    }

                    is OptionsSendFailed -> {
                        // Resolves the pending write with a failure built from the event's type.
                        callbackMutex.withLock { callbackMap.remove(it.id) }?.fail(it.type)
                    }

                    is OptionsSent -> {
                        // Resolves the pending write with success. The cache is not touched here,
                        // so cached reads keep the old value until a later fetch or
                        // updateOptionCache.
                        callbackMutex.withLock { callbackMap.remove(it.id) }?.success()
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * The result carries no option values. On success the cache has already been merged by the
     * collector, and the caller reads the values from it.
     */
    override suspend fun fetchOptions(
        types: List<OptionType>,
        fileType: Int,
        timeout: Int
    ): Result<Unit> = suspendCancellableCoroutine { cont ->
        Logger.d(TAG, "fetchOptions ==>$types")
        // result.map { } turns Result<Options> into Result<Unit> and keeps any failure unchanged.
        val call = coroutineCallback<Options> { result ->
            cont.resume(result.map { })
        }
        // Sent while the map is held, so its answer, looked up under the same lock, finds the callback.
        context.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Because the launch is UNDISPATCHED, this runs on the caller's thread at once and
            // reaches the lock without first waiting for a dispatch.
            optionCallbackMutex.withLock {
                // getOptions returns the request id that the reply event will carry. The id is
                // stored while the lock is still held, so the collector's remove under the same
                // lock cannot run before the entry exists.
                optionCallbackMap[context.transport.getOptions(types, fileType, timeout)] = call
            }
        }
    }

    /**
     * value!! throws NullPointerException before anything is sent, so setLensAccessoryInfo with a
     * null type throws instead of returning a failed Result.
     */
    private suspend fun setOption(type: OptionType, value: Any?): Result<Unit> {
        return setOptions(OptionMapper.mapTransform(type, value!!))
    }

    /**
     * Writes several options in one request. The type list and the converted options come from the
     * same map, so their keys match.
     */
    private suspend fun setOptions(value: Map<OptionType, Any?>): Result<Unit> =
        suspendCancellableCoroutine { cont ->
            val call = coroutineCallback<Unit> { result ->
                cont.resume(result)
            }
            // Sent while the map is held, as in fetchOptions.
            context.scope.launch(start = CoroutineStart.UNDISPATCHED) {
                // Same register-under-lock order as fetchOptions: OptionsSent and
                // OptionsSendFailed look up this id under callbackMutex.
                callbackMutex.withLock {
                    callbackMap[context.transport.setOptions(
                        value.keys.toList(),
                        OptionMapper.map2Options(value)
                    )] = call
                }
            }
        }

    /**
     * Holding the synchronizedMap's own lock keeps a putAll from running while optionTransform
     * reads the cache.
     */
    private fun getOption(type: OptionType): Any? {
        return synchronized(optionCache) { OptionMapper.optionTransform(type, optionCache) }
    }

    // ==================== Fetch APIs ====================
    override suspend fun fetchMediaTime(): Result<Long> = fetchOption(OptionType.MEDIA_TIME)
    /**
     * Every fetchX built on fetchOption returns the cached value only after a successful round
     * trip; a transport failure is returned as is.
     */
    override suspend fun fetchActivateTime(): Result<Long> = fetchOption(OptionType.ACTIVATE_TIME)

    /**
     * Fails with CameraNotConnectedException before sending anything when there is no camera
     * config. Otherwise it fetches the status list with the longer timeout and decodes it from the
     * cache.
     */
    override suspend fun fetchAiVoiceAssistantStatus(): Result<AiVoiceAssistantStatus> {
        if (context.cameraConfig == null) {
            return Result.failure(CameraNotConnectedException())
        }
        val fetchResult =
            fetchOptions(listOf(OptionType.AI_FEATURE_STATUS_LIST), timeout = AI_VOICE_STATUS_TIMEOUT_MS)
        fetchResult.onFailure { Logger.w(TAG, "fetchAiVoiceAssistantStatus failed: ${it.message}") }
        fetchResult.exceptionOrNull()?.let { return Result.failure(it) }
        return aiVoiceAssistantStatusFromCache()
    }

    // Fetches every sync group in turn and returns the first failure, if any
    override suspend fun fetchAllOptions(): Result<Unit> {
        // A null camera config counts as not connected and sends nothing.
        val syncOptionsGroups = context.cameraConfig?.syncOptionsGroups
            ?: return Result.failure(CameraNotConnectedException())
        // The flow is cold and runs one group at a time, and firstOrNull stops it at the first
        // failure. With groups A, B and C where B fails, A and B are sent, C is never requested,
        // and B's failure is returned. An empty group list returns success.
        return syncOptionsGroups.asFlow()
            .map { fetchOptions(it) }
            .filter { it.isFailure }
            .firstOrNull()
            ?: success(Unit)
    }

    override suspend fun fetchAssistiveGridEnable(): Result<Boolean> =
        fetchOption(OptionType.ASSISTIVE_GRID)

    override suspend fun fetchCameraLanguage(): Result<LanguageType> =
        fetchOption(OptionType.CAMERA_LANGUAGE)

    override suspend fun fetchExpectOutputType(): Result<ExpectOutputType?> =
        fetchOption(OptionType.EXPECT_OUTPUT_TYPE)

    override suspend fun fetchFirmwareRevision(): Result<String> =
        fetchOption(OptionType.FIRMWAREREVISION)

    override suspend fun fetchFocusSensor(): Result<FocusSensor?> =
        fetchOption(OptionType.INSTAPANO_FOCUS_SENSOR)

    override suspend fun fetchMute(): Result<Boolean> {
        return fetchOption<Boolean>(OptionType.MUTE).run {
            // When muteNegate is true the camera's value is inverted, so a reported true is
            // returned as false. Failures pass through unchanged.
            if (context.cameraConfig?.muteNegate() == true && isSuccess) {
                Result.success(!getOrThrow())
            } else {
                this
            }
        }
    }

    override suspend fun fetchPhotoSubMode(): Result<PhotoSubMode?> =
        fetchOption(OptionType.PHOTO_SUB_MODE)

    override suspend fun fetchSerialNumber(): Result<String> = fetchOption(OptionType.SERIAL_NUMBER)
    override suspend fun fetchSharpness(): Result<Int> = fetchOption(OptionType.SHARPNESS_GLOBAL)
    override suspend fun fetchStorageData(): Result<StorageData> = fetchOption(OptionType.STORAGE_STATE)

    /**
     * With inner storage support the list option is read. Otherwise the single STORAGE_STATE value
     * is wrapped in a one-element list.
     */
    override suspend fun fetchStorageDataList(): Result<List<StorageData>> =
        if (context.cameraConfig?.supportInnerStorage() == true) {
            fetchOption(OptionType.STORAGE_STATE_LIST)
        } else {
            fetchOption<StorageData>(OptionType.STORAGE_STATE).map {
                listOf(it)
            }
        }

    override suspend fun fetchBatteryData(): Result<BatteryData> = fetchOption(OptionType.BATTERY_INFO)
    override suspend fun fetchChargeBoxData(): Result<ChargeBoxData> = fetchOption(OptionType.CHARGEBOX_CONNECTED_STATUS)
    override suspend fun fetchVideoSubMode(): Result<VideoSubMode?> = fetchOption(OptionType.VIDEO_SUB_MODE)
    override suspend fun fetchUuid(): Result<String> = fetchOption(OptionType.UUID)
    override suspend fun fetchCameraType(): Result<CameraType> = fetchOption(OptionType.CAMERA_TYPE)
    override suspend fun fetchVideoEncodeType(): Result<VideoEncode?> = fetchOption(OptionType.VIDEO_ENCODE_TYPE)
    override suspend fun fetchVideoResolution(): Result<RecordResolution> = fetchOption(OptionType.VIDEO_RESOLUTION)
    override suspend fun fetchIsSelfie(): Result<Boolean> = fetchOption(OptionType.IS_SELFIE)
    override suspend fun fetchWiFiData(): Result<WiFiData> = fetchOption(OptionType.WIFI_INFO)
    override suspend fun fetchWiFiChannelList(): Result<WiFiChannel?> = fetchOption(OptionType.WIFI_CHANNEL_LIST)
    override suspend fun fetchVideoBitrate(): Result<Int> = fetchOption(OptionType.VIDEO_BITRATE)
    override suspend fun fetchMediaOffset(): Result<ArrayList<Int>> = fetchOption(OptionType.MEDIA_OFFSET)
    override suspend fun fetchMediaOffsetV2(): Result<String> = fetchOption(OptionType.MEDIA_OFFSET_V2)
    override suspend fun fetchMediaOffsetV3(): Result<Int> = fetchOption(OptionType.MEDIA_OFFSET_V3)
    override suspend fun fetchMediaOffsetV6(): Result<InstadataOffsetItem?> = fetchOption(OptionType.MEDIA_OFFSET_V6)
    override suspend fun fetchOriginOffset(): Result<ArrayList<Float>> = fetchOption(OptionType.ORIGIN_OFFSET)
    override suspend fun fetchOriginOffsetV2(): Result<String> = fetchOption(OptionType.ORIGIN_OFFSET_V2)
    override suspend fun fetchOriginOffsetV3(): Result<Int> = fetchOption(OptionType.ORIGIN_OFFSET_V3)
    override suspend fun fetchOffsetDetectedType(): Result<OffsetDetectedType?> = fetchOption(OptionType.OFFSET_DETECTED_TYPE)
    override suspend fun fetchOffsetState(): Result<OffsetStates?> = fetchOption(OptionType.OFFSET_STATES)
    override suspend fun fetchRollingShutterTime(): Result<Double> = fetchOption(OptionType.ROLLING_SHUTTER_TIME)
    override suspend fun fetchLensAccessoryInfo(mode: FunctionMode): Result<LensAccessoryInfo?> = fetchOption(
        OptionType.LENS_ACCESSORIES_INFO)
    override suspend fun fetchMainStorage(): Result<StorageData.FileLocation> {
        // A null camera config also fails this check, so a disconnected camera gets
        // CameraNotSupportException rather than CameraNotConnectedException.
        if (context.cameraConfig?.supportInnerStorage() != true) {
            return failure(CameraNotSupportException("the main storage function is only supported by X6 or cameras after X6"))
        }
        val fetchResult = fetchOptions(listOf(OptionType.CARD_LOCATION_LAST_UPDATE))
        fetchResult.exceptionOrNull()?.let { return Result.failure(it) }
        return mainStorageFromCache()
    }

    override suspend fun fetchInternalSplicingEnable(): Result<Boolean> =
        fetchOption(OptionType.INTERNAL_SPLICING)

    override suspend fun fetchFreeFrameGridEnable(): Result<Boolean> =
        fetchOption(OptionType.FREEFRAME_GRID)

    override suspend fun fetchDarkEisGlobalEnable(): Result<Boolean> =
        fetchOption(OptionType.DARK_EIS_ENABLE_GLOBAL)


    // ==================== Direct-read APIs ====================
    override val mediaTime: Result<Long>
        get() = requiredOption(OptionType.MEDIA_TIME)

    /**
     * These getters never talk to the camera. Each one returns OptionValueNullException until a
     * fetch or updateOptionCache has filled that option.
     */
    override val activateTime: Result<Long>
        get() = requiredOption(OptionType.ACTIVATE_TIME)

    override val aiVoiceAssistantStatus: Result<AiVoiceAssistantStatus>
        get() = aiVoiceAssistantStatusFromCache()

    override val assistiveGridEnable: Result<Boolean>
        get() = requiredOption(OptionType.ASSISTIVE_GRID)

    override val cameraLanguage: Result<LanguageType>
        get() = requiredOption(OptionType.CAMERA_LANGUAGE)

    override val expectOutputType: Result<ExpectOutputType?>
        get() = requiredOption(OptionType.EXPECT_OUTPUT_TYPE)

    override val firmwareRevision: Result<String>
        get() = requiredOption(OptionType.FIRMWAREREVISION)

    override val focusSensor: Result<FocusSensor?>
        get() = requiredOption(OptionType.INSTAPANO_FOCUS_SENSOR)

    /**
     * Applies the same muteNegate inversion as fetchMute, so cached and fetched reads agree.
     */
    override val mute: Result<Boolean>
        get() {
            return requiredOption<Boolean>(OptionType.MUTE).run {
                if (context.cameraConfig?.muteNegate() == true && isSuccess) {
                    Result.success(!getOrThrow())
                } else {
                    this
                }
            }
        }

    override val photoSubMode: Result<PhotoSubMode?>
        get() = requiredOption(OptionType.PHOTO_SUB_MODE)

    override val serialNumber: Result<String>
        get() = requiredOption(OptionType.SERIAL_NUMBER)

    override val sharpness: Result<Int>
        get() = requiredOption(OptionType.SHARPNESS_GLOBAL)

    override val storageData: Result<StorageData>
        get() = requiredOption(OptionType.STORAGE_STATE)

    /**
     * Same storage choice as fetchStorageDataList, but read from the cache only.
     */
    override val storageDataList: Result<List<StorageData>>
        get() = if (context.cameraConfig?.supportInnerStorage() == true) {
            requiredOption(OptionType.STORAGE_STATE_LIST)
        } else {
            requiredOption<StorageData>(OptionType.STORAGE_STATE).map {
                listOf(it)
            }
        }

    override val batteryData: Result<BatteryData>
        get() = requiredOption(OptionType.BATTERY_INFO)

    override val chargeBoxData: Result<ChargeBoxData>
        get() = requiredOption(OptionType.CHARGEBOX_CONNECTED_STATUS)

    override val videoSubMode: Result<VideoSubMode?>
        get() = requiredOption(OptionType.VIDEO_SUB_MODE)

    override val uuid: Result<String>
        get() = requiredOption(OptionType.UUID)

    override val cameraType: Result<CameraType>
        get() = requiredOption(OptionType.CAMERA_TYPE)

    override val videoEncodeType: Result<VideoEncode?>
        get() = requiredOption(OptionType.VIDEO_ENCODE_TYPE)

    override val videoResolution: Result<RecordResolution>
        get() = requiredOption(OptionType.VIDEO_RESOLUTION)

    override val isSelfie: Result<Boolean>
        get() = requiredOption(OptionType.IS_SELFIE)

    override val wiFiData: Result<WiFiData>
        get() = requiredOption(OptionType.WIFI_INFO)

    override val wiFiChannelList: Result<WiFiChannel?>
        get() = requiredOption(OptionType.WIFI_CHANNEL_LIST)

    override val videoBitrate: Result<Int>
        get() = requiredOption(OptionType.VIDEO_BITRATE)

    override val mediaOffset: Result<ArrayList<Int>>
        get() = requiredOption(OptionType.MEDIA_OFFSET)

    override val mediaOffsetV2: Result<String>
        get() = requiredOption(OptionType.MEDIA_OFFSET_V2)

    override val mediaOffsetV3: Result<Int>
        get() = requiredOption(OptionType.MEDIA_OFFSET_V3)

    override val mediaOffsetV6: Result<InstadataOffsetItem?>
        get() = requiredOption(OptionType.MEDIA_OFFSET_V6)

    override val originOffset: Result<ArrayList<Float>>
        get() = requiredOption(OptionType.ORIGIN_OFFSET)

    override val originOffsetV2: Result<String>
        get() = requiredOption(OptionType.ORIGIN_OFFSET_V2)

    override val originOffsetV3: Result<Int>
        get() = requiredOption(OptionType.ORIGIN_OFFSET_V3)

    override val offsetDetectedType: Result<OffsetDetectedType?>
        get() = requiredOption(OptionType.OFFSET_DETECTED_TYPE)

    override val offsetState: Result<OffsetStates?>
        get() = requiredOption(OptionType.OFFSET_STATES)

    override val rollingShutterTime: Result<Double>
        get() = requiredOption(OptionType.ROLLING_SHUTTER_TIME)

    override val windowCropInfo: Result<WindowCropInfo>
        get() = requiredOption(OptionType.WINDOW_CROP_INFO)

    /**
     * Fails with OptionValueNullException until updateHalfWindowCropInfo has been called, since no
     * option reply writes this field.
     */
    override val halfWindowCropInfo: Result<WindowCropInfo?>
        get() {
            cachedHalfWindowCropInfo?.let { cropInfo ->
                return success(cropInfo)
            }
            return Result.failure(OptionValueNullException("HALF_WINDOW_CROP_INFO"))
        }

    override val sensorInfo: Result<SensorInfo?>
        get() = requiredOption(OptionType.SENSOR_INFO)

    override fun getLensAccessoryInfo(
        mode: FunctionMode
    ): Result<LensAccessoryInfo?> = requiredOption(OptionType.LENS_ACCESSORIES_INFO)

    override val mainStorage: Result<StorageData.FileLocation>
        get() = mainStorageFromCache()

    override val internalSplicingEnable: Result<Boolean>
        get() = requiredOption(OptionType.INTERNAL_SPLICING)

    override val freeFrameGridEnable: Result<Boolean>
        get() = requiredOption(OptionType.FREEFRAME_GRID)

    override val darkEisGlobalEnable: Result<Boolean>
        get() = requiredOption(OptionType.DARK_EIS_ENABLE_GLOBAL)
    /**
     * Gives three distinct failures: no camera config, the status list missing from the cache, or
     * fromNative returning null, which is treated as the voice feature being unsupported.
     */
    private fun aiVoiceAssistantStatusFromCache(): Result<AiVoiceAssistantStatus> {
        if (context.cameraConfig == null) {
            return Result.failure(CameraNotConnectedException())
        }
        return AiVoiceAssistantStatus.fromNative(
            requiredOption<List<AiFeatureStatusItem>>(OptionType.AI_FEATURE_STATUS_LIST).getOrElse { return Result.failure(it) }
        )?.let(::success)
            ?: run {
                Logger.w(
                    TAG,
                    "getAiVoiceAssistantStatus: AI_FEATURE_TYPE_VOICE not reported, treat as unsupported"
                )
                Result.failure(CameraNotSupportException())
            }
    }

    /**
     * Checks support again so the direct mainStorage getter enforces the same rule as
     * fetchMainStorage.
     */
    private fun mainStorageFromCache(): Result<StorageData.FileLocation> {
        if (context.cameraConfig?.supportInnerStorage() != true) {
            return failure(CameraNotSupportException("the main storage function is only supported by X6 or cameras after X6"))
        }
        val cacheResult = requiredOption<StorageData.FileLocation>(OptionType.CARD_LOCATION_LAST_UPDATE)
        // onFailure is inline, so this return leaves mainStorageFromCache itself, and getOrThrow
        // below only runs on a success.
        cacheResult.onFailure { return Result.failure(it) }
        return asReportedMainStorage(cacheResult.getOrThrow())
    }

    // ==================== Set APIs ====================
    override suspend fun setAssistiveGridEnable(valuable: Boolean): Result<Unit> = setOption(OptionType.ASSISTIVE_GRID, valuable)
    /**
     * Each setter returns once the camera acknowledges the write; none of them updates
     * optionCache.
     */
    override suspend fun setPhotoSubMode(photoSubMode: PhotoSubMode): Result<Unit> = setOption(OptionType.PHOTO_SUB_MODE, photoSubMode)
    override suspend fun setVideoSubMode(videoSubMode: VideoSubMode): Result<Unit> = setOption(OptionType.VIDEO_SUB_MODE, videoSubMode)
    override suspend fun setCameraLanguage(languageType: LanguageType): Result<Unit> = setOption(OptionType.CAMERA_LANGUAGE, languageType)
    override suspend fun setVideoEncodeType(videoEncode: VideoEncode): Result<Unit> = setOption(OptionType.VIDEO_ENCODE_TYPE, videoEncode)
    override suspend fun setVideoResolution(resolution: RecordResolution): Result<Unit> = setOption(OptionType.VIDEO_RESOLUTION, resolution)
    override suspend fun setVideoBitrate(bitrate: Int): Result<Unit> = setOption(OptionType.VIDEO_BITRATE, bitrate)
    override suspend fun setSharpness(value: Int): Result<Unit> = setOption(OptionType.SHARPNESS_GLOBAL, value)
    /**
     * The inverse of the mapping in fetchMute. With muteNegate true, setMute(true) sends false, so
     * that a later fetchMute reads true again.
     */
    override suspend fun setMute(valuable: Boolean): Result<Unit> {
        return setOption(
            OptionType.MUTE,
            if (context.cameraConfig?.muteNegate() == true) {
                !valuable
            } else {
                valuable
            }
        )
    }

    override suspend fun setLocalTime(time: LocalTime): Result<Unit> = setOptions(
        mapOf(
            OptionType.LOCAL_TIME to time.timestamp,
            OptionType.TIME_ZONE to time.timeZone
        )
    )

    override suspend fun setActivateTime(value: Long): Result<Unit> = setOption(OptionType.ACTIVATE_TIME, value)
    override suspend fun setWiFiCountry(country: String): Result<Unit> = setOption(
        OptionType.WIFI_CHANNEL_LIST,
        WiFiChannel(country, emptyList())
    )
    override suspend fun setFocusSensor(focusSensor: FocusSensor): Result<Unit> = setOption(OptionType.INSTAPANO_FOCUS_SENSOR, focusSensor)
    override suspend fun setLensAccessoryInfo(
        mode: FunctionMode,
        type: LensAccessoryType?
    ): Result<Unit> = setOption(OptionType.LENS_ACCESSORIES_INFO, type)

    override suspend fun setExpectOutputType(outputType: ExpectOutputType): Result<Unit> = setOption(OptionType.EXPECT_OUTPUT_TYPE, outputType)
    override suspend fun setInternalSplicingEnable(enable: Boolean): Result<Unit> = setOption(OptionType.INTERNAL_SPLICING, enable)
    override suspend fun setFreeFrameGridEnable(enable: Boolean): Result<Unit> = setOption(OptionType.FREEFRAME_GRID, enable)
    override suspend fun setDarkEisGlobalEnable(enable: Boolean): Result<Unit> = setOption(OptionType.DARK_EIS_ENABLE_GLOBAL, enable)


    /**
     * Drops every pending callback without invoking it. Replies that arrive later for those ids
     * find no entry and are ignored. The option cache is kept.
     */
    override suspend fun release() {
        callbackMutex.withLock {
            callbackMap.clear()
        }
        optionCallbackMutex.withLock {
            optionCallbackMap.clear()
        }
    }

    /**
     * Lets other delegates write a value under the same mutex used to merge replies. A later
     * requiredOption for that type reads it, like any fetched value.
     */
    internal suspend fun updateOptionCache(type: OptionType, value: Any?) {
        optionCacheMutex.withLock {
            optionCache[type] = value
        }
    }

    /**
     * The only writer of cachedHalfWindowCropInfo.
     */
    internal suspend fun updateHalfWindowCropInfo(cropInfo: WindowCropInfo) {
        optionCacheMutex.withLock {
            cachedHalfWindowCropInfo = cropInfo
        }
    }

    /**
     * Only INNER and SD count as a reported location; any other FileLocation becomes an
     * OptionValueNullException.
     */
    private fun asReportedMainStorage(
        location: StorageData.FileLocation
    ): Result<StorageData.FileLocation> {
        if (location != StorageData.FileLocation.INNER && location != StorageData.FileLocation.SD) {
            return Result.failure(
                OptionValueNullException("main storage location is not reported by camera")
            )
        }
        return success(location)
    }

    /**
     * getOption returning null becomes a failure named after the type. Because T is erased, the
     * cast is not checked here, and a mismatched type throws ClassCastException only where the
     * caller uses the value.
     */
    private fun <T> requiredOption(type: OptionType): Result<T> {
        @Suppress("UNCHECKED_CAST")
        return getOption(type)?.let { success(it as T) }
            ?: Result.failure(OptionValueNullException(type.toString()))
    }

    /**
     * The value comes from the cache after the reply has been merged, not from the reply itself.
     * If the reply lacked this type, the result is whatever the cache already holds for it, or
     * OptionValueNullException.
     */
    private suspend fun <T> fetchOption(type: OptionType): Result<T> {
        val fetchResult = fetchOptions(listOf(type))
        fetchResult.exceptionOrNull()?.let { return Result.failure(it) }
        return requiredOption(type)
    }
}
