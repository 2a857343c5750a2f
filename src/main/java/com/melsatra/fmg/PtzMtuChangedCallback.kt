/*
 * Handles the MTU request result during PTZ connection setup. On success it fixes the split write
 * size, then registers the extra upgrade channel through delegate.post and connects the PTZ
 * service.
 */
package com.melsatra.fmg

import com.melsatra.camera.listener.IFmgConnectSyncListener
import com.melsatra.inskmp.insble.BleLogCore
import com.melsatra.inskmp.insble.BleManagerCore
import com.melsatra.inskmp.insble.callback.BleMtuChangedCallbackCore
import com.melsatra.inskmp.insble.data.BleDeviceCore
import com.melsatra.inskmp.insble.exception.BleExceptionCore

class PtzMtuChangedCallback(
    private val syncListener: IFmgConnectSyncListener?,
    private val delegate: FmgCommDelegate,
    private val bleDevice: BleDeviceCore
) : BleMtuChangedCallbackCore() {
    override fun onMtuChanged(mtu: Int) {
        BleLogCore.i("ptzConnectSync onMtuChanged mtu:$mtu")
        // Fixed at 244 whatever mtu value is reported.
        BleManagerCore.setSplitWriteNum(244)
        delegate.post {
            delegate.registerExtraBleUpgrade(bleDevice, object : FmgCommDelegate.RegisterBleCallback {
                override fun onRegisterSuccess() {
                    delegate.connectPtzService(bleDevice, syncListener)
                }

                // A failed upgrade registration still proceeds to the PTZ connection, exactly as
                // success does.
                override fun onRegisterFailure(exception: BleExceptionCore) {
                    delegate.connectPtzService(bleDevice, syncListener)
                }
            })
        }
    }

    override fun onSetMTUFailure(exception: BleExceptionCore) {
        // MTU failure reports 106, and no registration or service connection follows.
        syncListener?.onSyncError(106)
    }
}
