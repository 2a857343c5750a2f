/*
 * Re-runs the given PTZ request task by suspending on its execute call.
 */
package com.melsatra.fmg

internal suspend fun triggerCurrentTaskAgain(requestTask: FmgCommDelegate.PtzRequestTask) {
    requestTask.execute()
}
