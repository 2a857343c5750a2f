/*
 * Configures a callback builder so that a finished option fetch either writes the mapped options
 * into the delegate's cache and then resumes the waiting continuation, or resumes it with the
 * error. The cache is written under the delegate's mutex before the resume, so the caller sees the
 * new entries once it continues.
 */
package com.melsatra.sdk.camera.core.delegate.option

import com.melsatra.sdk.common.callback.CoroutineCallbackBuilder
import insta360.messages.OptionType
import insta360.messages.Options
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.sync.withLock

internal class FetchOptionsCallback(
    private val continuation: CancellableContinuation<Unit>,
    private val optionList: List<OptionType>,
    private val impl: OptionDelegateImpl,
) : (CoroutineCallbackBuilder<Options>) -> Unit {
    override fun invoke(builder: CoroutineCallbackBuilder<Options>) {
        builder.success {
            // Does nothing once the continuation is cancelled or already resumed, so it is never
            // resumed twice.
            if (!continuation.isActive) return@success
            val map = OptionMapper.options2Map(optionList, it)
            impl.optionCacheMutex.withLock {
                impl.optionCache.putAll(map)
            }
            continuation.resumeWith(Result.success(Unit))
        }
        builder.throwable {
            if (!continuation.isActive) return@throwable
            continuation.resumeWith(Result.failure(it))
        }
    }
}
