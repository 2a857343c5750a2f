// Stand-in for the camera SDK's missing log helper com.melsatra.common.Log (outside code no registry serves):
// forwards to android.util.Log.
package com.melsatra.common

object Log {
    fun d(tag: String, msg: String) { android.util.Log.d(tag, msg) }
    fun e(tag: String, msg: String) { android.util.Log.e(tag, msg) }
}
