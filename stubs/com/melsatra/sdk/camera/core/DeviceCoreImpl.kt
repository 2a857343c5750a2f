// Stand-in for the camera SDK's missing com.melsatra.sdk.camera.core.DeviceCoreImpl (outside code no registry
// serves): one camera over one transport. The SDK's own TransportEventHandler (in the tree) handles the link's
// events on it; this holds what that handler and the SDK's core extensions (FetchCameraType, ListMediaFiles) use:
// the shared context, the request-id callback map, the connect callback, the SDK's option delegate, the capture
// part, the camera's reported settings (config) and its captured photos' crop (mediaDelegate), and the
// battery and storage follow-ups. Answers with no kind of their own (CommandEvent) complete their callback here.
package com.melsatra.sdk.camera.core

import com.melsatra.inskmp.insble.data.BleDeviceCore
import com.melsatra.sdk.camera.core.callback.BleScanCallback
import com.melsatra.sdk.camera.core.delegate.option.OptionDelegateImpl
import com.melsatra.sdk.camera.core.event.DeviceEvent
import com.melsatra.sdk.camera.core.event.TransportEvent
import com.melsatra.sdk.camera.core.model.CameraType
import com.melsatra.sdk.camera.core.model.ConnectType
import com.melsatra.sdk.camera.core.model.option.StorageData
import com.melsatra.sdk.common.callback.Callback
import com.melsatra.sdk.common.callback.CallbackBuilder
import insta360.messages.OptionType
import java.util.UUID
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DeviceCoreImpl(val connectType: ConnectType) : DeviceCore {

    // One coroutine at a time, as the SDK's handler takes for granted: it keeps the connect callback and the
    // connected flag in plain fields, and its refused-model branch disconnects before it fails the callback, so
    // the Disconnected that follows must not run beside it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    val context = DeviceContext(UnifiedTransport(connectType, scope), scope, this)
    val config = CameraConfig()
    val mediaDelegate = MediaDelegate(this)
    internal val optionDelegate = OptionDelegateImpl(context).apply { init() }
    val captureDelegate = DeviceCapture(this)

    internal val callbackMutex = Mutex()
    internal val callbackMap: MutableMap<Long, Any> = mutableMapOf()
    internal var connectCallback: Callback<Unit>? = null
    internal var bleScanCallback: BleScanCallback? = null
    internal val bleDeviceList: MutableList<BleDeviceCore> = mutableListOf()
    internal var batteryCheckJob: Job? = null
    private val appId = UUID.randomUUID().toString()

    @Volatile
    internal var _isConnected = false
    val isConnected: Boolean get() = _isConnected

    override val events: Flow<DeviceEvent> get() = context.events

    init {
        context.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            context.transport.events.collect { event ->
                when (event) {
                    is TransportEvent.CommandEvent.Success -> answer(event.requestId) { it.onSuccess(event.payload) }
                    is TransportEvent.CommandEvent.Failed -> answer(event.requestId) { it.onThrowable(event.throwable) }
                    is TransportEvent.RecordVideoEvent -> captureDelegate.onCaptureStopped(event)
                    is TransportEvent.CameraCaptureStatusNotifyEvent -> captureDelegate.onStatus(event.status)
                    else -> {}
                }
            }
        }
        context.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            context.transport.events.collect(TransportEventCollector(this@DeviceCoreImpl))
        }
    }

    private suspend fun answer(id: Long, block: (Callback<Any>) -> Unit) {
        @Suppress("UNCHECKED_CAST")
        val callback = callbackMutex.withLock { callbackMap.remove(id) } as? Callback<Any>
        callback?.let(block)
    }

    /**
     * Sends one request and waits for its answer. The callback is put under the request id while the map is held,
     * so the handler, which takes the map to look it up, always finds it.
     */
    internal suspend fun <T> call(send: UnifiedTransport.() -> Long): Result<T> {
        val answer = CompletableDeferred<Result<T>>()
        callbackMutex.withLock {
            callbackMap[context.transport.send()] = object : Callback<T> {
                override fun onSuccess(value: T) {
                    answer.complete(Result.success(value))
                }

                override fun onThrowable(throwable: Throwable) {
                    answer.complete(Result.failure(throwable))
                }
            }
        }
        return answer.await()
    }

    /**
     * Sends one request whose answer the SDK's handler takes out of the callback map, and waits for it there: the
     * callback is what the SDK's call adapter (FormatStorageCall, CalibrateGyroCallback, ...) makes of the caller.
     */
    internal suspend fun <T> ask(adapter: (CancellableContinuation<T>) -> (CallbackBuilder<T>) -> Unit,
                                 send: UnifiedTransport.() -> Long): T = suspendCancellableCoroutine { continuation ->
        val callback = CallbackBuilder<T>().also(adapter(continuation))
        context.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            callbackMutex.withLock { callbackMap[context.transport.send()] = callback }
        }
    }

    fun connect(link: UnifiedTransport.Link, callback: Callback<Unit>) {
        connectCallback = callback
        context.transport.connect(link)
    }

    fun disconnect() {
        context.transport.disconnect()
    }

    fun release() {
        disconnect()
        context.scope.launch { disconnectAfterDelayThenCancel() }
    }

    private suspend fun disconnectAfterDelayThenCancel() {
        com.melsatra.sdk.camera.core.native_.disconnectAfterDelay()
        context.scope.cancel()
    }

    /** The link is usable once it is open; the camera answers from then on. */
    internal suspend fun awaitConnectionStable() {
        while (!context.transport.isOpen) delay(50)
    }

    internal suspend fun fetchOptions(types: List<OptionType>, fileType: Int, timeout: Int): Result<Unit> =
        optionDelegate.fetchOptions(types, fileType, timeout)

    internal suspend fun getCameraType(): Result<CameraType> =
        fetchCameraType().fold({ optionDelegate.cameraType }, { Result.failure(it) })

    internal fun createAppId(): String = appId

    /** Battery news: the camera's current battery is read and handed on. */
    internal suspend fun onBatteryUpdate() {
        optionDelegate.fetchBatteryData()
            .onSuccess { context.events.emit(DeviceEvent.BatteryUpdateEvent(it)) }
    }

    /** Reads the battery once a minute while connected, so listeners hear of a drain the camera does not notify. */
    internal fun startBatteryCheckTask() {
        batteryCheckJob?.cancel()
        batteryCheckJob = context.scope.launch {
            while (isActive && _isConnected) {
                delay(BATTERY_CHECK_MS)
                onBatteryUpdate()
            }
        }
    }

    /** A Wi-Fi link to a low-power camera is kept awake by asking for its battery now and then. */
    internal suspend fun startLowPowerModeKeepAlive() {
        while (_isConnected) {
            delay(KEEP_ALIVE_MS)
            optionDelegate.fetchOptions(listOf(OptionType.BATTERY_INFO))
        }
    }

    internal suspend fun applyMainStorageChanged(location: StorageData.FileLocation) {
        optionDelegate.updateOptionCache(OptionType.CARD_LOCATION_LAST_UPDATE, location)
    }

    /** Only a Wi-Fi Aware link registers a host resolver, and this core opens none. */
    internal fun unregisterAwareDnsIfNeeded() {}

    override suspend fun setGpsData(data: ByteArray) {
        call<ByteArray> { uploadGps(data) }.getOrThrow()
    }

    private companion object {
        const val BATTERY_CHECK_MS = 60_000L
        const val KEEP_ALIVE_MS = 5_000L
    }
}
