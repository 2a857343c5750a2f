// Stand-in for the option part of the camera SDK's missing core (its OptionDelegateImpl is in the tree but needs
// the whole OptionDelegate surface; outside code no registry serves). It asks the camera for options through the
// transport, keeps what the answers carry in a cache (merged, so an option not asked for keeps its value), and sets
// options; each call ends with the answer to its own request id.
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.camera.core.delegate.option.OptionMapper
import com.melsatra.sdk.camera.core.event.TransportEvent
import com.melsatra.sdk.camera.core.model.option.StorageData
import com.melsatra.sdk.common.exception.OptionValueNullException
import insta360.messages.OptionType
import insta360.messages.WindowCropInfo
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DeviceOptions(private val context: DeviceContext) {

    private val cacheMutex = Mutex()
    private val cache = mutableMapOf<OptionType, Any?>()
    private val waitingMutex = Mutex()
    private val waiting = mutableMapOf<Long, CompletableDeferred<Result<Unit>>>()

    @Volatile
    var halfWindowCropInfo: WindowCropInfo? = null
        private set

    init {
        context.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            context.transport.events.collect { event ->
                when (event) {
                    is TransportEvent.NativeOptionsReceived -> {
                        val values = OptionMapper.options2Map(event.options)
                        cacheMutex.withLock { cache.putAll(values) }
                        answer(event.id, Result.success(Unit))
                    }
                    is TransportEvent.NativeOptionsFailed -> answer(event.id, Result.failure(event.type))
                    is TransportEvent.OptionsSent -> answer(event.id, Result.success(Unit))
                    is TransportEvent.OptionsSendFailed -> answer(event.id, Result.failure(event.type))
                    else -> {}
                }
            }
        }
    }

    private suspend fun answer(id: Long, result: Result<Unit>) {
        waitingMutex.withLock { waiting.remove(id) }?.complete(result)
    }

    /** The request is registered under its id before any answer to it can be looked up. */
    private suspend fun await(send: () -> Long): Result<Unit> {
        val done = CompletableDeferred<Result<Unit>>()
        waitingMutex.withLock { waiting[send()] = done }
        return done.await()
    }

    suspend fun fetchOptions(
        types: List<OptionType>,
        fileType: Int = 0,
        timeout: Int = UnifiedTransport.DEFAULT_TIMEOUT_MS.toInt()
    ): Result<Unit> = await { context.transport.getOptions(types, fileType, timeout) }

    suspend fun setOptions(values: Map<OptionType, Any?>): Result<Unit> =
        await { context.transport.setOptions(values.keys.toList(), OptionMapper.map2Options(values)) }
            .onSuccess { cacheMutex.withLock { cache.putAll(values) } }

    /** The cached value as the SDK's model gives it; an absent one fails naming its type. */
    suspend fun <T> cached(type: OptionType): Result<T> {
        val value = cacheMutex.withLock { OptionMapper.optionTransform(type, cache) }
        @Suppress("UNCHECKED_CAST")
        return value?.let { Result.success(it as T) } ?: Result.failure(OptionValueNullException(type.toString(), "not reported by the camera"))
    }

    suspend fun <T> fetch(type: OptionType): Result<T> = fetchOptions(listOf(type)).fold({ cached(type) }, { Result.failure(it) })

    /** Cameras with inner storage report each storage; the others their card only. */
    suspend fun fetchStorageDataList(): Result<List<StorageData>> =
        if (context.cameraConfig?.supportInnerStorage() == true) {
            fetch(OptionType.STORAGE_STATE_LIST)
        } else {
            fetch<StorageData>(OptionType.STORAGE_STATE).map { listOf(it) }
        }

    suspend fun updateOptionCache(type: OptionType, value: Any?) {
        cacheMutex.withLock { cache[type] = value }
    }

    suspend fun updateHalfWindowCropInfo(cropInfo: WindowCropInfo) {
        halfWindowCropInfo = cropInfo
    }
}
