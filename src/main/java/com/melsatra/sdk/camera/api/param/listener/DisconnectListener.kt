package com.melsatra.sdk.camera.api.param.listener

/** Told when a connected camera's link drops; throwable is the cause the link gave, if any. */
fun interface DisconnectListener {
    fun onDisconnect(throwable: Throwable?)
}
