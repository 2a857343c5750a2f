/*
 * Identity step that returns the same serial task instance it was given.
 */
package com.melsatra.fmg

@Suppress("ClassName")
internal class FmgCommDelegateResult1Task() {
    suspend operator fun invoke(serialTask: FmgCommDelegate.SerialTask): FmgCommDelegate.SerialTask {
        return serialTask
    }
}
