/*
 * Routes transport replies to pending callbacks by requestId. Get-option events use
 * photographyCallbackMap under photographyCallbackMutex, and set-option events use callbackMap
 * under callbackMutex. Each callback is removed from its map under the lock and invoked after the
 * lock is released.
 */
package com.melsatra.sdk.camera.core.delegate.photography

import com.melsatra.sdk.camera.core.event.TransportEvent
import com.melsatra.sdk.common.callback.CoroutineCallback
import insta360.messages.PhotographyOptions
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

class InitEventCollector(
    private val delegate: PhotographyOptionDelegateImpl,
) : FlowCollector<TransportEvent> {
    override suspend fun emit(value: TransportEvent) {
        when (value) {
            is TransportEvent.GetPhotographyOptionEvent.Success -> {
                // The callback is removed inside the lock, so a second event with the same
                // requestId finds nothing and returns. Unknown ids are ignored the same way.
                val callback = delegate.photographyCallbackMutex.withLock {
                    delegate.photographyCallbackMap.remove(value.requestId)
                } ?: return

                // The cast assumes that get requests register callbacks typed for
                // PhotographyOptions.
                @Suppress("UNCHECKED_CAST")
                (callback as CoroutineCallback<PhotographyOptions>).onSuccess(value.photographyOptions)
            }

            is TransportEvent.GetPhotographyOptionEvent.Failed -> {
                val callback = delegate.photographyCallbackMutex.withLock {
                    delegate.photographyCallbackMap.remove(value.requestId)
                } ?: return

                @Suppress("UNCHECKED_CAST")
                (callback as CoroutineCallback<PhotographyOptions>).onThrowable(value.throwable)
            }

            is TransportEvent.SetPhotographyOptionEvent.Success -> {
                val callback = delegate.callbackMutex.withLock {
                    delegate.callbackMap.remove(value.requestId)
                } ?: return

                // Set requests carry no payload, so Unit is delivered.
                @Suppress("UNCHECKED_CAST")
                (callback as CoroutineCallback<Unit>).onSuccess(Unit)
            }

            is TransportEvent.SetPhotographyOptionEvent.Failed -> {
                val callback = delegate.callbackMutex.withLock {
                    delegate.callbackMap.remove(value.requestId)
                } ?: return
                @Suppress("UNCHECKED_CAST")
                (callback as CoroutineCallback<Unit>).onThrowable(value.throwable)
            }

            else -> Unit
        }
    }
}
