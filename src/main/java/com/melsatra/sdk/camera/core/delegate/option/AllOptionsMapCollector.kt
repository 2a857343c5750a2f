/*
 * Sits between a flow of option lists and a downstream collector, suspending on fetchOptions for
 * each list before passing its outcome on.
 */
package com.melsatra.sdk.camera.core.delegate.option

import insta360.messages.OptionType
import kotlinx.coroutines.flow.FlowCollector

// Fetches each incoming option list and emits the boxed Result.
internal class AllOptionsMapCollector<T>(
    private val downstream: FlowCollector<Any?>,
    private val optionDelegate: OptionDelegateImpl,
) : FlowCollector<T?> {

    override suspend fun emit(value: T?) {
        // A null or non-list value fails this cast and ends the collection with an exception.
        val optionList = value as List<OptionType>
        val result = optionDelegate.fetchOptions(optionList)
        downstream.emit(result)
    }
}
