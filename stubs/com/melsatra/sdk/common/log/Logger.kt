// Stand-in for the camera SDK's missing com.melsatra.sdk.common.log.Logger (outside code no registry serves):
// writes to android.util.Log the messages at or above the level that InstaCameraSDK.init sets.
package com.melsatra.sdk.common.log

object Logger {
    @Volatile
    var level: LogLevel = LogLevel.INFO

    private fun log(at: LogLevel, tag: String, msg: String) {
        if (at < level) return
        when (at) {
            LogLevel.VERBOSE -> android.util.Log.v(tag, msg)
            LogLevel.DEBUG -> android.util.Log.d(tag, msg)
            LogLevel.INFO -> android.util.Log.i(tag, msg)
            LogLevel.WARN -> android.util.Log.w(tag, msg)
            LogLevel.ERROR -> android.util.Log.e(tag, msg)
        }
    }

    fun v(tag: String, msg: String) = log(LogLevel.VERBOSE, tag, msg)
    fun d(tag: String, msg: String) = log(LogLevel.DEBUG, tag, msg)
    fun i(tag: String, msg: String) = log(LogLevel.INFO, tag, msg)
    fun w(tag: String, msg: String) = log(LogLevel.WARN, tag, msg)
    fun e(tag: String, msg: String) = log(LogLevel.ERROR, tag, msg)
}
