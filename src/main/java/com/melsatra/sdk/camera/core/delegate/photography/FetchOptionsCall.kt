/*
 * Turns a fetch reply into cache updates and resumes the suspended caller. The success path maps
 * the received PhotographyOptions down to the requested types and drops null values. It merges the
 * rest into the delegate's per-FunctionMode cache while holding photographyOptionCacheMutex, then
 * resumes with success. The throwable path only resumes with the failure.
 */
package com.melsatra.sdk.camera.core.delegate.photography

import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.common.callback.CoroutineCallbackBuilder
import com.melsatra.sdk.common.log.Logger
import insta360.messages.PhotographyOptionType
import insta360.messages.PhotographyOptions
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.resume

internal class FetchOptionsCall(
    val continuation: CancellableContinuation<Result<Unit>>,
    val photographyOptionList: List<PhotographyOptionType>,
    val delegate: PhotographyOptionDelegateImpl,
    val functionMode: FunctionMode,
) : (CoroutineCallbackBuilder<PhotographyOptions>) -> Unit {
    override fun invoke(builder: CoroutineCallbackBuilder<PhotographyOptions>) {
        builder.success {
            // Skips the work when the continuation is no longer active, for example after
            // cancellation or an earlier resume.
            if (!continuation.isActive) return@success

            val result = PhotographyOptionMapper.photographyOptions2Map(
                photographyOptionList,
                it
            )

            // Null values are dropped, so {A to 1, B to null} becomes {A to 1}.
            val newCache = mutableMapOf<PhotographyOptionType, Any>().also { map ->
                result.forEach { (key, value) -> if (value != null) map[key] = value }
            }

            delegate.photographyOptionCacheMutex.withLock {
                Logger.d(
                    "PhotographyOptionDelegateImpl",
                    "fetchPhotographyOptions, functionMode=$functionMode  newCache=$newCache"
                )
                // Merging into an existing map keeps cached types that were not part of this
                // fetch.
                if (delegate.photographyOptionCache.containsKey(functionMode)) {
                    delegate.photographyOptionCache[functionMode]?.putAll(
                        newCache
                    )
                } else {
                    delegate.photographyOptionCache[functionMode] =
                        newCache.toMutableMap()
                }
            }

            // Resumes only after the lock is released, so the caller finds the cache already
            // updated.
            continuation.resume(Result.success(Unit))
        }
        builder.throwable {
            if (!continuation.isActive) return@throwable
            continuation.resume(Result.failure(it))
        }
    }
}
