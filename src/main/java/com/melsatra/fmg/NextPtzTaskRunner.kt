/*
 * Runs one PTZ request task by calling its execute method once.
 */
package com.melsatra.fmg

@Suppress("ClassName")
internal class NextPtzTaskRunner(
    private val requestTask: FmgCommDelegate.PtzRequestTask
) {
    suspend operator fun invoke() {
        requestTask.execute()
    }
}
