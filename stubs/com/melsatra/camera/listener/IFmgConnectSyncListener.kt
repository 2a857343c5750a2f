// Stand-in for the camera SDK's missing com.melsatra.camera.listener.IFmgConnectSyncListener (outside code no
// registry serves): told when the gimbal link is ready (MTU, registrations and handshake done) or why it is not.
package com.melsatra.camera.listener

interface IFmgConnectSyncListener {
    fun onSyncSuccess()
    fun onSyncError(errorCode: Int)
}
