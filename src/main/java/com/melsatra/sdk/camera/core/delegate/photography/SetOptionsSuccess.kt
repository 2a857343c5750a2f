/*
 * Handles a confirmed option write by merging the sent values into the cached options for that
 * FunctionMode, then resuming the caller.
 */
package com.melsatra.sdk.camera.core.delegate.photography

import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.common.kotlin.success
import insta360.messages.PhotographyOptionType
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.resume

internal class SetOptionsSuccess(
    val continuation: CancellableContinuation<Result<Unit>>,
    val delegate: PhotographyOptionDelegateImpl,
    val functionMode: FunctionMode,
    val photographyOptions: Map<PhotographyOptionType, Any>,
) {
    suspend operator fun invoke() {
        // An inactive continuation leaves the cache untouched as well.
        if (!continuation.isActive) return

        // Only a mode that already has a cache entry is updated. A missing entry is not created
        // here.
        delegate.photographyOptionCacheMutex.withLock {
            // 更新缓存
            delegate.photographyOptionCache[functionMode]?.putAll(photographyOptions)
        }

        continuation.resume(success(Unit))
    }
}
