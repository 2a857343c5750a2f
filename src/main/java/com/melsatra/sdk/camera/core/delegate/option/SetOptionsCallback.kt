/*
 * Builds the success and failure handlers for a set-options request, resuming a suspended
 * coroutine with a Result once the reply arrives.
 */
package com.melsatra.sdk.camera.core.delegate.option

import com.melsatra.sdk.common.callback.CoroutineCallbackBuilder
import com.melsatra.sdk.common.kotlin.failure
import com.melsatra.sdk.common.kotlin.success
import insta360.messages.OptionType
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.resume

class SetOptionsCallback(
    private val continuation: CancellableContinuation<Result<Unit>>,
    private val impl: OptionDelegateImpl,
    private val options: Map<OptionType, Any>,
) : (CoroutineCallbackBuilder<Unit>) -> Unit {
    override fun invoke(builder: CoroutineCallbackBuilder<Unit>) {
        builder.apply {
            success {
                // 续体已不再活跃时直接返回
                if (!continuation.isActive) return@success
                // 同步参数到 cache
                impl.optionCacheMutex.withLock {
                    impl.optionCache.putAll(options)
                }
                continuation.resume(success(Unit))
            }
            throwable { e ->
                if (continuation.isActive) {
                    continuation.resume(failure(e))
                }
            }
        }
    }
}
