// Stand-in for the camera SDK's missing com.melsatra.camera.listener.IReconnectCallback (outside code no registry
// serves): asked by the camera link whether to reopen a dropped socket, and told when it did.
package com.melsatra.camera.listener

interface IReconnectCallback {
    fun needReconnectSocket(): Boolean
    fun onReconnectSocketSuccess()
}
