/*
 * Declines socket reconnection by returning false; the success callback is an empty no-op.
 */
package com.melsatra.sdk.camera.core.native_

import com.melsatra.camera.listener.IReconnectCallback

internal class ReconnectCallback : IReconnectCallback {
    override fun needReconnectSocket(): Boolean {
        return false
    }

    override fun onReconnectSocketSuccess() {

    }
}
