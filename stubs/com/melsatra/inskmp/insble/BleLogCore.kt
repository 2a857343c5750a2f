// Stand-in for the camera SDK's missing BLE log helper com.melsatra.inskmp.insble.BleLogCore (outside code no
// registry serves): forwards to android.util.Log under the tag "InsBle".
package com.melsatra.inskmp.insble

object BleLogCore {
    private const val TAG = "InsBle"
    fun d(msg: String) { android.util.Log.d(TAG, msg) }
    fun i(msg: String) { android.util.Log.i(TAG, msg) }
    fun w(msg: String) { android.util.Log.w(TAG, msg) }
    fun e(msg: String) { android.util.Log.e(TAG, msg) }
}
