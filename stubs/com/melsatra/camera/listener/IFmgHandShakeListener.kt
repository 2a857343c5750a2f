// Stand-in for the camera SDK's missing com.melsatra.camera.listener.IFmgHandShakeListener (outside code no registry
// serves): the outcome of the gimbal handshake.
package com.melsatra.camera.listener

interface IFmgHandShakeListener {
    fun onHandShakeSuccess()
    fun onHandShakeError(errorCode: Int)
}
