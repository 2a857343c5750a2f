/*
 * Resumes the upgrade steps once a BLE registration finishes. On failure it reports OTA error 15,
 * and on success it starts ptzUpdateReset one second later.
 */
package com.melsatra.fmg

import com.melsatra.inskmp.insble.exception.BleExceptionCore

internal class RegisterStepCallback(private val delegate: FmgCommDelegate, private val requestId: Long) :
    FmgCommDelegate.RegisterBleCallback {

    override fun onRegisterSuccess() {
        if (delegate.mFmgUpgradeStepCallback == null) {
            return
        }

        // The step callback is read again when the delayed block runs, so it must still be set at
        // that point or the !! throws.
        delegate.postDelayed(1000) { delegate.ptzUpdateReset(requestId, delegate.mFmgUpgradeStepCallback!!) }
    }

    override fun onRegisterFailure(result: BleExceptionCore) {
        delegate.notifyOTAError(requestId, 15)
    }
}
