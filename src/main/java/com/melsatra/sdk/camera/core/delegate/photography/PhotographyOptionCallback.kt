/*
 * Configures a CoroutineCallbackBuilder with a success handler and a failure handler that share
 * one Continuation<Unit>. Only the success handler also receives the delegate, function mode and
 * option map.
 */
package com.melsatra.sdk.camera.core.delegate.photography

import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.common.callback.CoroutineCallbackBuilder
import insta360.messages.PhotographyOptionType
import kotlin.coroutines.Continuation

/**
 * Because the class is itself a function type, an instance can be passed wherever a builder lambda
 * is expected.
 */
internal class PhotographyOptionCallback(
    private val continuation: Continuation<Unit>,
    private val delegate: PhotographyOptionDelegateImpl,
    private val functionMode: FunctionMode,
    private val photographyOptions: Map<PhotographyOptionType, Any>,
) : (CoroutineCallbackBuilder<Unit>) -> Unit {

    override fun invoke(builder: CoroutineCallbackBuilder<Unit>) {
        builder.success(
            PhotographyOptionSuccess(
                continuation,
                delegate,
                functionMode,
                photographyOptions,
            )
        )
        builder.throwable(
            PhotographyOptionFailure(continuation)
        )
    }
}
