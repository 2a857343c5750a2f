/*
 * Routes option replies from the transport event stream to the callbacks that pending requests
 * registered on the delegate. Get replies use the option callback map and its mutex, and set
 * replies use the general callback map and its mutex. Each callback is removed under its lock and
 * invoked after the lock is released.
 */
package com.melsatra.sdk.camera.core.delegate.option

import com.melsatra.sdk.camera.core.event.TransportEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

/**
 * 处理事件流
 */
class OptionEventCollector(
    private val impl: OptionDelegateImpl
) : FlowCollector<TransportEvent> {

    override suspend fun emit(event: TransportEvent) {
        when (event) {
            is TransportEvent.GetOptionEvent.Success -> {
                impl.optionCallbackMutex.withLock {
                    // Removing before invoking means a repeated or unknown request id finds no
                    // callback and is dropped.
                    impl.optionCallbackMap.remove(event.requestId)
                }?.onSuccess(event.options)
            }

            is TransportEvent.GetOptionEvent.Failed -> {
                impl.optionCallbackMutex.withLock {
                    impl.optionCallbackMap.remove(event.requestId)
                }?.onThrowable(event.throwable)
            }

            is TransportEvent.SetOptionEvent.Success -> {
                impl.callbackMutex.withLock {
                    impl.callbackMap.remove(event.requestId)
                }?.onSuccess(Unit)
            }

            is TransportEvent.SetOptionEvent.Failed -> {
                impl.callbackMutex.withLock {
                    impl.callbackMap.remove(event.requestId)
                }?.onThrowable(event.throwable)
            }

            else -> {}
        }
    }
}
