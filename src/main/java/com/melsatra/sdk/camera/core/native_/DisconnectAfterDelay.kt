/*
 * Suspends the calling coroutine for 20 ms and does nothing else.
 */
package com.melsatra.sdk.camera.core.native_

import kotlinx.coroutines.delay

internal suspend fun disconnectAfterDelay() {
    delay(20)
}
