// Stand-in for the camera SDK's missing com.melsatra.utils.CLogUtils (outside code no registry serves): here only
// its callback, through which the camera link hands its log lines to the SDK's Logger.
package com.melsatra.utils

object CLogUtils {
    interface ILoggerCallback {
        fun onLogV(tag: String?, msg: String?)
        fun onLogD(tag: String?, msg: String?)
        fun onLogI(tag: String?, msg: String?)
        fun onLogW(tag: String?, msg: String?)
        fun onLogE(tag: String?, msg: String?)
        fun onLogFt(tag: String?, msg: String?)
    }
}
