/*
 * Builds a DispatcherProvider backed by the standard kotlinx.coroutines dispatchers. Each call
 * returns a new provider, but the dispatchers are captured once when it is created, so its getters
 * keep returning those same objects.
 */
package com.melsatra.sdk.common.kotlin;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.MainCoroutineDispatcher;

public final class CoroutineExt_androidKt {
    public static final DispatcherProvider getDispatcherProvider() {
        return new DispatcherProvider() {
            // Dispatchers.getMain() needs a main dispatcher implementation, such as the Android
            // one, on the classpath; without one, using this dispatcher fails.
            private final MainCoroutineDispatcher main = Dispatchers.getMain();
            private final CoroutineDispatcher io = Dispatchers.getIO();
            private final CoroutineDispatcher default_ = Dispatchers.getDefault();

            @Override // com.melsatra.sdk.common.kotlin.DispatcherProvider
            public MainCoroutineDispatcher getMain() {
                return this.main;
            }

            @Override // com.melsatra.sdk.common.kotlin.DispatcherProvider
            public CoroutineDispatcher getDefault() {
                return this.default_;
            }

            @Override // com.melsatra.sdk.common.kotlin.DispatcherProvider
            public CoroutineDispatcher getIo() {
                return this.io;
            }
        };
    }
}
