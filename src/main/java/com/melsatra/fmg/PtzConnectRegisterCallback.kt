/*
 * Continues PTZ connection setup once notification registration completes. On success it waits one
 * second, runs the handshake, and only a successful handshake reports sync success and starts the
 * heartbeat.
 */
package com.melsatra.fmg

import com.melsatra.camera.listener.IFmgConnectSyncListener
import com.melsatra.camera.listener.IFmgHandShakeListener
import com.melsatra.inskmp.insble.BleLogCore
import com.melsatra.inskmp.insble.exception.BleExceptionCore

@Suppress("ClassName")
internal class PtzConnectRegisterCallback(
    private val delegate: FmgCommDelegate,
    private val syncListener: IFmgConnectSyncListener?
) : FmgCommDelegate.RegisterBleCallback {
    override fun onRegisterFailure(exception: BleExceptionCore) {
        BleLogCore.d("Ptz notify error $exception")
        // Registration failure ends the sequence with error 105, and no handshake is attempted.
        syncListener?.onSyncError(105)
    }

    override fun onRegisterSuccess() {
        delegate.postDelayed(1000L) {
            delegate.ptzHandShake(object : IFmgHandShakeListener {
                override fun onHandShakeError(errorCode: Int) {
                    // Handshake failure reports 108, and the heartbeat is never started on this
                    // path.
                    syncListener?.onSyncError(108)
                }

                override fun onHandShakeSuccess() {
                    syncListener?.onSyncSuccess()
                    delegate.ptzStartHeartBeat()
                }
            })
        }
    }
}
