/*
 * Supplies the default, IO and main coroutine dispatchers through one injectable interface.
 */
package com.melsatra.sdk.common.kotlin;

import kotlinx.coroutines.CoroutineDispatcher;

public interface DispatcherProvider {
    CoroutineDispatcher getDefault();

    CoroutineDispatcher getIo();

    CoroutineDispatcher getMain();
}
