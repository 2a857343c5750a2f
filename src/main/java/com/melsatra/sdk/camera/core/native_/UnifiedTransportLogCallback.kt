/*
 * Routes log lines from CLogUtils into the SDK Logger, one method per level, and drops any call
 * whose tag or message is null.
 */
package com.melsatra.sdk.camera.core.native_

import com.melsatra.sdk.common.log.Logger
import com.melsatra.utils.CLogUtils

internal class UnifiedTransportLogCallback : CLogUtils.ILoggerCallback {
    override fun onLogD(tag: String?, msg: String?) {
        // listOfNotNull keeps only non-null items, so size 2 means both are present, which keeps
        // the !! below from throwing.
        if (listOfNotNull(tag, msg).size == 2) {
            Logger.d(tag!!, msg!!)
        }
    }

    override fun onLogE(tag: String?, msg: String?) {
        if (listOfNotNull(tag, msg).size == 2) {
            Logger.e(tag!!, msg!!)
        }
    }

    /**
     * Ft-level messages are written at error level.
     */
    override fun onLogFt(tag: String?, msg: String?) {
        if (listOfNotNull(tag, msg).size == 2) {
            Logger.e(tag!!, msg!!)
        }
    }

    override fun onLogI(tag: String?, msg: String?) {
        if (listOfNotNull(tag, msg).size == 2) {
            Logger.i(tag!!, msg!!)
        }
    }

    override fun onLogV(tag: String?, msg: String?) {
        if (listOfNotNull(tag, msg).size == 2) {
            Logger.v(tag!!, msg!!)
        }
    }

    override fun onLogW(tag: String?, msg: String?) {
        if (listOfNotNull(tag, msg).size == 2) {
            Logger.w(tag!!, msg!!)
        }
    }

}
