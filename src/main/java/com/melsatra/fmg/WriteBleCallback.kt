/*
 * Bridges a BLE write callback to a suspended coroutine. The first failure, or the final success,
 * records the outcome in the delegate's write result and resumes the continuation with that value.
 * A shared flag keeps any later callback from resuming it a second time.
 */
package com.melsatra.fmg

import com.melsatra.common.Log
import com.melsatra.inskmp.insble.callback.BleWriteCallbackCore
import com.melsatra.inskmp.insble.exception.BleExceptionCore
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class WriteBleCallback(
    private val isResumed: Ref.ObjectRef<AtomicBoolean>,
    private val delegate: FmgCommDelegate,
    private val continuation: Continuation<Boolean>
) : BleWriteCallbackCore() {
    override fun onWriteFailure(exception: BleExceptionCore) {
        Log.d(FmgCommDelegate.TAG, "write error $exception")
        // The continuation may only be resumed once
        if (!isResumed.element.get()) {
            isResumed.element.set(true)
            delegate.mWriteBleResult.set(false)
            continuation.resume(delegate.mWriteBleResult.get())
        }
    }

    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
        Log.d(
            FmgCommDelegate.TAG,
            "write success current:$current total:$total justWrite: ${justWrite?.let { it.toHexString() }}"
        )
        // Success resumes only on the last chunk: with total 3 it resumes when current reaches 3,
        // while a write with total 1 resumes at once.
        if (total <= 1 || current >= total) {
            if (!isResumed.element.get()) {
                isResumed.element.set(true)
                delegate.mWriteBleResult.set(true)
                continuation.resume(delegate.mWriteBleResult.get())
            }
        }
    }
}
