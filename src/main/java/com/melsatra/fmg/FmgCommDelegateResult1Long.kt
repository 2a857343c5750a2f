/*
 * Identity step that hands back the Long it receives, unchanged.
 */
package com.melsatra.fmg

@Suppress("ClassName")
internal class FmgCommDelegateResult1Long() {
    suspend operator fun invoke(result: Long): Long = result
}
