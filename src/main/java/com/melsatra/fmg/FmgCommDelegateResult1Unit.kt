/*
 * Completes with null, giving callers a result that carries no data.
 */
package com.melsatra.fmg

@Suppress("ClassName")
internal class FmgCommDelegateResult1Unit() {
    suspend operator fun invoke(): Nothing? = null
}
