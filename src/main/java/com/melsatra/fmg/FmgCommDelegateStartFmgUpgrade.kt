/*
 * Starts a PTZ firmware upgrade by storing the upgrade parameters on the delegate and rejecting
 * invalid input with OTA error 224. Otherwise it installs a step callback that posts each
 * successful step to fmgUpgradeStepSuccess, and begins the sequence with a reset request.
 */
package com.melsatra.fmg

import com.melsatra.fmg.FmgCommDelegate.FmgUpgradeStep
import com.melsatra.fmg.FmgCommDelegate.FmgUpgradeStepCallback
import com.melsatra.fmg.fmgparser.ptz.PtzDataPacket
import com.melsatra.inskmp.insble.BleLogCore

internal fun FmgCommDelegate.startFmgUpgradeSteps(
    requestId: Long,
    fileData: ByteArray,
    writeWithoutResponse: Boolean,
    mtu: Int,
    writeExtraBleOTA: Boolean
) {
    BleLogCore.d("start FMG upgrade, requestId = $requestId")
    // Copies the file bytes so that later changes to the caller's array cannot alter the stored
    // upgrade data.
    mFmgUpgradeBean = FmgUpgradeBean(requestId, fileData.copyOf(), writeWithoutResponse, mtu, writeExtraBleOTA)
    if (!mFmgUpgradeBean!!.isValid) {
        notifyOTAError(requestId, 224)
        return
    }
    mFmgUpgradeStepCallback = object : FmgUpgradeStepCallback {
        override fun onFmgUpgradeStepSuccess(
            step: FmgUpgradeStep,
            requestId: Long,
            packet: PtzDataPacket
        ) {
            post(
                fmgUpgradeStepSuccess(
                    step = step,
                    packet = packet,
                    delegate = this@startFmgUpgradeSteps,
                    requestId = requestId
                )
            )
        }
    }
    ptzUpdateReset(requestId, mFmgUpgradeStepCallback)
}
