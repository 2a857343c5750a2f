/*
 * Advances the PTZ firmware upgrade after a step succeeds: each FmgUpgradeStep starts the next
 * request in the order RESET, SHAKE_HAND, UPDATE_INFO, UPDATING, UPDATED, REBOOT, and every step
 * shares the delegate's step callback. The steps that read part data first check that the
 * delegate's upgrade bean belongs to this requestId. If it does not, they report an OTA error
 * using the response frame as the code. After REBOOT the flow either hands off to the extra-BLE
 * upgrade or moves on to the next part.
 */
package com.melsatra.fmg

import com.melsatra.fmg.fmgparser.ptz.PtzDataPacket
import com.melsatra.inskmp.insble.BleLogCore

internal class StepSuccessTask(
    private val state: FmgCommDelegate.FmgUpgradeStep,
    private val responseDataPacket: PtzDataPacket,
    private val delegate: FmgCommDelegate,
    private val requestId: Long
) : suspend () -> Unit {

    override suspend fun invoke() {
        BleLogCore.d("onFmgUpgradeStepSuccess state = ${state.name}, frame = ${FmgCommDelegate.formatValueToHex(responseDataPacket.frame)}")
        when (state) {
            FmgCommDelegate.FmgUpgradeStep.RESET -> {
                delegate.ptzUpdateHandShakeStep1(requestId, delegate.mFmgUpgradeStepCallback!!)
            }
            FmgCommDelegate.FmgUpgradeStep.SHAKE_HAND -> {
                val bean = delegate.mFmgUpgradeBean
                // A missing bean, or one that belongs to another request, stops the flow here so
                // that no data from a different upgrade is sent.
                if (bean != null && bean.requestId == requestId) {
                    val buf = bean.getOTAFileDataByIndex(delegate.indexPackage)
                    delegate.ptzUpdateInfo(requestId, buf, delegate.mFmgUpgradeStepCallback!!)
                } else {
                    delegate.notifyOTAError(requestId, responseDataPacket.frame.toInt())
                }
            }
            FmgCommDelegate.FmgUpgradeStep.UPDATE_INFO -> {
                val bean = delegate.mFmgUpgradeBean
                if (bean != null && bean.requestId == requestId) {
                    val buf = bean.getOTAFileDataByIndex(delegate.indexPackage)!!
                    delegate.ptzUpdating(requestId, buf, 0, delegate.mFmgUpgradeStepCallback!!)
                } else {
                    delegate.notifyOTAError(requestId, responseDataPacket.frame.toInt())
                }
            }
            FmgCommDelegate.FmgUpgradeStep.UPDATING -> {
                delegate.ptzUpdated(requestId, delegate.mFmgUpgradeStepCallback!!)
            }
            FmgCommDelegate.FmgUpgradeStep.UPDATED -> {
                delegate.ptzUpdateReboot(requestId, delegate.mFmgUpgradeStepCallback!!)
            }
            FmgCommDelegate.FmgUpgradeStep.REBOOT -> {
                val bean = delegate.mFmgUpgradeBean
                if (bean != null && bean.requestId == requestId) {
                    // The extra-BLE upgrade always takes the OTA file data at index 1, whatever
                    // indexPackage is.
                    if (bean.isWriteExtraBleOTA) {
                        val buf = bean.getOTAFileDataByIndex(1)!!
                        delegate.startExtraBleUpgrade(requestId, buf)
                    } else {
                        // Clearing the write characteristic and then bumping indexPackage makes
                        // the next round use the following part. For example, with upgradePartSize
                        // 2, moving from index 0 to 1 restarts the steps, and moving from 1 to 2
                        // reports success.
                        delegate.mPtzWriteCharacteristic = null
                        delegate.indexPackage++
                        // More parts left: re-register the PTZ characteristic and start over with the next part
                        if (delegate.indexPackage < bean.upgradePartSize) {
                            delegate.registerPtzBle(
                                delegate.mBleDevice,
                                RegisterStepCallback(
                                    delegate,
                                    requestId
                                )
                            )
                        } else {
                            delegate.notifyOTASuccess(requestId)
                        }
                    }
                } else {
                    delegate.notifyOTAError(requestId, responseDataPacket.frame.toInt())
                }
            }
        }
    }
}
